/*
 * Tracks a viewport (position and size) that is kept inside a bounds rectangle, plus one scratch
 * rectangle used for visibility tests. World coordinates map to screen coordinates by subtracting
 * the view position and adding a fixed screen offset. setPosition and clampMove both keep the view
 * inside the bounds. placeAnchored fills the scratch rectangle from an anchor point and tests it
 * against the current view.
 */
package unnamed;

public final class Camera {
	public int offsetX;
	public int offsetY;
	public int x;
	public int y;
	public int width;
	public int height;
	public int boundsX;
	public int boundsY;
	public int boundsWidth;
	public int boundsHeight;
	public SpriteDrawer target;
	public int rectLeft;
	public int rectRight;
	public int rectTop;
	public int rectBottom;

	public Camera() {
	}

	public final int toScreenX(int worldX) {
		// Worked case: worldX 100, x 40 and offsetX 8 give screen x 68.
		return worldX - x + offsetX;
	}

	public final int toScreenY(int worldY) {
		return worldY - y + offsetY;
	}

	public final void setSize(int newWidth, int newHeight) {
		width = newWidth;
		height = newHeight;
	}

	public final void setPosition(int newX, int newY) {
		x = newX;
		y = newY;
		// Moving by zero only applies the clamp, so a new position outside the bounds snaps back
		// to the nearest edge.
		clampMove(0, 0);
	}

	public final void setOffset(int newOffsetX, int newOffsetY) {
		offsetX = newOffsetX;
		offsetY = newOffsetY;
	}

	public final void setBounds(int bx, int by, int bw, int bh) {
		boundsX = bx;
		boundsY = by;
		boundsWidth = bw;
		boundsHeight = bh;
	}

	public final void setRect(int left, int top, int w, int h) {
		rectLeft = left;
		// Right and bottom are exclusive edges: left 10 with w 5 gives right 15.
		rectRight = left + w;
		rectTop = top;
		rectBottom = top + h;
	}

	// anchors 4-7 are rotated, so width and height swap
	public final boolean placeAnchored(int anchorX, int anchorY, int w, int h, int anchor) {
		// Anchors 0 to 3 choose which corner sits at the anchor point; for example, anchor 3 with
		// anchorX 50 and w 10 gives left 40. Any other anchor value keeps the rectangle from the
		// previous call.
		switch (anchor) {
		case 0:
			setRect(anchorX, anchorY, w, h);
			break;
		case 1:
			setRect(anchorX, anchorY - h, w, h);
			break;
		case 2:
			setRect(anchorX - w, anchorY, w, h);
			break;
		case 3:
			setRect(anchorX - w, anchorY - h, w, h);
			break;
		case 4:
			setRect(anchorX, anchorY, h, w);
			break;
		case 5:
			setRect(anchorX - h, anchorY, h, w);
			break;
		case 6:
			setRect(anchorX, anchorY - w, h, w);
			break;
		case 7:
			setRect(anchorX - h, anchorY - w, h, w);
			break;
		}
		return ArrayUtil.overlaps(rectLeft, rectTop, rectRight, rectBottom, x, y, x
				+ width, y + height);
	}

	public final void clampMove(int dx, int dy) {
		// Reaching either edge snaps to it. For example, boundsX 0, boundsWidth 320, width 240, x
		// 70 and dx 20 give 330 >= 320, so x becomes 80.
		if (x + dx <= boundsX) {
			x = boundsX;
		} else if (x + dx + width >= boundsX + boundsWidth) {
			x = boundsX + boundsWidth - width;
		} else {
			x += dx;
		}
		if (y + dy <= boundsY) {
			y = boundsY;
		} else if (y + dy + height >= boundsY + boundsHeight) {
			y = boundsY + boundsHeight - height;
		} else {
			y += dy;
		}
	}
}
