/*
 * Tracks a scrolling window over a world area: posX and posY place it, toLocalX and toLocalY turn
 * world coordinates into window coordinates, anchorAndCheck tests whether an anchored rectangle
 * touches the window, and clampPosition keeps the window inside the min and max bounds.
 */
package unnamed;

public final class Viewport {

	private int left, right, top, bottom;

	public FightUnit	container;
	public int posX, posY;
	private int originX;
	public int originY;

	public int width, height;
	public int maxWidth, maxHeight;
	public int minX, minY;
	
	/**
	 * Example: posX 100, originX 10 and world x 150 give a window x of 60.
	 */
	public final int toLocalX(final int coord) {
		return (coord - posX + originX);
	}

	public final int toLocalY(final int coord) {
		return (coord - posY + originY);
	}
	
	public final void reset(final int thex, final int they)
	{
		posX = thex;
		posY = they;
		clampPosition(0,0);
	}

	public final void resetOrigin(final int theOriginX, final int theOriginY)
	{
		originX = theOriginX;
		originY = theOriginY;
	}
	
	private void setRect(final int x, final int y, final int w, final int h) {
		this.left = x;
		this.right = x + w;
		this.top = y;
		this.bottom = y + h;
	}
	
	/**
	 * Example: anchor 3 with x 50, y 40, w 10, h 8 gives left 40, top 32, right 50, bottom 40; an
	 * anchor outside 0..7 reuses the rectangle from the previous call.
	 */
	public final boolean anchorAndCheck(final int x, final int y, final int w, final int h, final int anchor) {
		// anchors 4..7 use the rectangle with width and height swapped
		switch (anchor) {
			case 0:
				setRect(x, y, w, h);
				break;
			case 1:
				setRect(x, y - h, w, h);
				break;
			case 2:
				setRect(x - w, y, w, h);
				break;
			case 3:
				setRect(x - w, y - h, w, h);
				break;
				
			case 4:
				setRect(x, y, h, w);
				break;
			case 5:
				setRect(x - h, y, h, w);
				break;
			case 6:
				setRect(x, y - w, h, w);
				break;
			case 7:
				setRect(x - h, y - w, h, w);
				break;
		}
		
		return Registry.rectsOverlap(left, top, right, bottom, posX, posY, posX + width, posY + height);
	}
	
	public final void clampPosition(final int theMinWidth, final int theMinHeight)
	{
		//---------- left
		if(posX <= minX)
		{
			posX = minX;
		}
		else if(posX + width >= minX + maxWidth)
		{
			// Example: minX 0, maxWidth 320, width 240 and posX 100 would end at 340, so posX
			// becomes 80 and the right edge sits on 320.
			posX = (minX + maxWidth) - width;
		}
		posX = posX;
		//---------- top
		if(posY <= minY)
		{
			posY = minY;
		}
		else if(posY + height >= minY + maxHeight)
		{
			posY = (minY + maxHeight) - height;
		}
		posY = posY;
	}
}
