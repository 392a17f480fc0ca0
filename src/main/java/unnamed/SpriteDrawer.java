/*
 * Draws images and image regions through an MIDP Graphics target, applying Sprite transforms and
 * choosing where the transformed pixels land. drawRegionTransformed and drawImage take screen
 * coordinates directly. The two clipped methods take world coordinates and first build a bounding
 * box from the position, transform and anchor. They test that box against the viewport rectangle
 * with ArrayUtil.overlaps, and only then convert the position with the viewport's toScreenX and
 * toScreenY. drawAlignedClipped hands its drawing to drawImage; both public fields are read by the
 * methods and must be assigned before the first call that uses them.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

// draws sprite elements at their position with transforms and anchors
public final class SpriteDrawer
{
	/**
	 * World-space rectangle (x, y, width, height) used both for the visibility tests and for
	 * converting world positions to screen positions; if it is null the clipped methods throw a
	 * NullPointerException.
	 */
	public Camera viewport;
	/**
	 * Target of every draw call, used directly or through drawImage.
	 */
	public Graphics graphics;
	
	// draws a region with a transform, shifting the position by the region size for some transforms
	public final void drawRegionTransformed(Image image, int x, int y, int width, int height, int transform,
																													int position_x, int position_y)
	{
		// The anchor is always TOP|LEFT, so each case moves the top-left corner to keep the given
		// point at a fixed corner of the drawn pixels. Example: a 16 by 8 region with TRANS_ROT90
		// at (100, 50) is drawn 8 wide and 16 tall with its top-left at (92, 50), so its right
		// edge sits at x 100. A transform outside the eight constants matches no case and draws
		// nothing.
		switch (transform)
		{
			case Sprite.TRANS_NONE:
				graphics.drawRegion(image, x, y, width, height, Sprite.TRANS_NONE, position_x, position_y,
													Graphics.TOP | Graphics.LEFT);
				return;
			case Sprite.TRANS_MIRROR_ROT180:
				graphics.drawRegion(image, x, y, width, height, Sprite.TRANS_MIRROR_ROT180, position_x, position_y - height,
													Graphics.TOP | Graphics.LEFT);
				return;
			case Sprite.TRANS_MIRROR:
				graphics.drawRegion(image, x, y, width, height, Sprite.TRANS_MIRROR, position_x - width, position_y,
													Graphics.TOP | Graphics.LEFT);
				return;
			case Sprite.TRANS_ROT180:
				graphics.drawRegion(image, x, y, width, height, Sprite.TRANS_ROT180, position_x - width,
													position_y - height, Graphics.TOP | Graphics.LEFT);
				return;
			// For this transform the position is passed through unchanged, as with TRANS_NONE.
			case Sprite.TRANS_MIRROR_ROT270:
				graphics.drawRegion(image, x, y, width, height, Sprite.TRANS_MIRROR_ROT270, position_x, position_y,
													Graphics.TOP | Graphics.LEFT);
				return;
			// From TRANS_MIRROR_ROT270 on, the drawn size is swapped, so horizontal shifts use
			// height and vertical shifts use width.
			case Sprite.TRANS_ROT90:
				graphics.drawRegion(image, x, y, width, height, Sprite.TRANS_ROT90, position_x - height,
													position_y, Graphics.TOP | Graphics.LEFT);
				return;
			case Sprite.TRANS_ROT270:
				graphics.drawRegion(image, x, y, width, height, Sprite.TRANS_ROT270, position_x,
														position_y - width, Graphics.TOP | Graphics.LEFT);
				return;
			case Sprite.TRANS_MIRROR_ROT90:
				graphics.drawRegion(image, x, y, width, height, Sprite.TRANS_MIRROR_ROT90, position_x - height,
														position_y - width, Graphics.TOP | Graphics.LEFT);
				return;
		}
	}
	
	// mirrors drawImage with transform
	public final void drawImage(Image image, int position_x, int position_y, int transform, int anchor)
	{
		// Untransformed images take the plain drawImage path; any other transform draws the whole
		// image as a region, because only drawRegion accepts a transform. The anchor is passed
		// unchanged to either call.
		if (transform == Sprite.TRANS_NONE)
		{
			graphics.drawImage(image, position_x, position_y, anchor);
			return;
		}
		
		graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, position_x, position_y,
															anchor);
	}
	
	// region drawing, skipped when outside the viewport
	public final void drawRegionClipped(Image image, int x, int y, int width, int height, int transform,
																											int position_x, int position_y, int anchor)
	{
		boolean in_viewport = false;
		
		// transforms below 4 keep width and height unswapped
		if (transform < Sprite.TRANS_MIRROR_ROT270)
		{
			// This box treats the position as the top-left corner whatever the anchor is; both
			// rectangles are passed as left, top, right, bottom.
			in_viewport = ArrayUtil.overlaps(position_x, position_y, position_x + width, position_y + height,
																			viewport.x, viewport.y, viewport.x + viewport.width,
																								viewport.y + viewport.height);
		}
		else if (transform == Sprite.TRANS_ROT90 && anchor == (Graphics.RIGHT | Graphics.VCENTER))
		{
			// Only this transform and anchor pair gets an anchored box: it reaches width to the
			// left of position_x and half of height above and below position_y, with height >> 1
			// rounding down, so a height of 9 gives 4 on each side.
			in_viewport = ArrayUtil.overlaps(position_x - width, position_y - (height >> 1), position_x,
																			position_y + (height >> 1), viewport.x, viewport.y,
																			viewport.x + viewport.width,
																			viewport.y + viewport.height);
		}
		else
		{
			// Every other case, including other anchors with TRANS_ROT90, is tested as a top-left
			// box with width and height swapped.
			in_viewport = ArrayUtil.overlaps(position_x, position_y, position_x + height, position_y + width,
																			viewport.x, viewport.y, viewport.x + viewport.width,
																			viewport.y + viewport.height);
		}
		
		if (in_viewport)
		{
			// The position is converted to screen space only after the test, so the test itself
			// works in the same world coordinates as the viewport fields.
			graphics.drawRegion(image, x, y, width, height, transform, viewport.toScreenX(position_x),
																viewport.toScreenY(position_y), anchor);
		}
	}
	
	// aligned image drawing, skipped when outside the viewport
	public final void drawAlignedClipped(Image image, int position_x, int position_y, int transform, int anchor)
	{
		// Stays false for an anchor not listed below when the transform is below
		// TRANS_MIRROR_ROT270, for example one using BASELINE, so such an image is never drawn.
		boolean in_viewport = false;
		
		// transforms below 4 keep width and height unswapped
		if (transform < Sprite.TRANS_MIRROR_ROT270)
		{
			// MIDP treats an anchor of 0 as TOP|LEFT, so both get the same box.
			if (anchor == (Graphics.TOP | Graphics.LEFT) || anchor == 0)
			{
				in_viewport = ArrayUtil.overlaps(position_x, position_y, position_x + image.getWidth(),
																						position_y + image.getHeight(), viewport.x, viewport.y,
																						viewport.x + viewport.width,
																								viewport.y + viewport.height);
			}
			else if (anchor == (Graphics.TOP | Graphics.HCENTER))
			{
				// Half widths use >> 1 and round down, so an image 15 wide at x 100 is tested over
				// 93 to 107.
				in_viewport = ArrayUtil.overlaps(position_x - (image.getWidth() >> 1), position_y,
																						position_x + (image.getWidth() >> 1),
																								position_y + image.getHeight(), viewport.x,
																								viewport.y, viewport.x + viewport.width,
																								viewport.y + viewport.height);
			}
			else if (anchor == (Graphics.TOP | Graphics.RIGHT))
			{
				in_viewport = ArrayUtil.overlaps(position_x - image.getWidth(), position_y, position_x,
																								position_y + image.getHeight(), viewport.x,
																								viewport.y, viewport.x + viewport.width,
																												viewport.y + viewport.height);
			}
			else if (anchor == (Graphics.LEFT | Graphics.VCENTER))
			{
				in_viewport = ArrayUtil.overlaps(position_x, position_y - (image.getHeight() >> 1),
																										position_x + image.getWidth(),
																										position_y + (image.getHeight() >> 1), viewport.x,
																										viewport.y,
																										viewport.x + viewport.width,
																										viewport.y + viewport.height);
			}
			else if (anchor == (Graphics.RIGHT | Graphics.VCENTER))
			{
				in_viewport = ArrayUtil.overlaps(position_x - image.getWidth(), position_y - (image.getHeight() >> 1),
																										position_x, position_y + (image.getHeight() >> 1),
																										viewport.x, viewport.y,
																										viewport.x + viewport.width,
																										viewport.y + viewport.height);
			}
			else if (anchor == (Graphics.BOTTOM | Graphics.LEFT))
			{
				in_viewport = ArrayUtil.overlaps(position_x, position_y - image.getHeight(),
																										position_x + image.getWidth(), position_y, viewport.x,
																										viewport.y,
																										viewport.x + viewport.width,
																										viewport.y + viewport.height);
			}
			else if (anchor == (Graphics.BOTTOM | Graphics.HCENTER))
			{
				in_viewport = ArrayUtil.overlaps(position_x - (image.getWidth() >> 1),
																										position_y - image.getHeight(),
																										position_x + (image.getWidth() >> 1), position_y,
																										viewport.x, viewport.y,
																										viewport.x + viewport.width,
																										viewport.y + viewport.height);
			}
			else if (anchor == (Graphics.BOTTOM | Graphics.RIGHT))
			{
				in_viewport = ArrayUtil.overlaps(position_x - image.getWidth(), position_y - image.getHeight(),
																										position_x, position_y, viewport.x, viewport.y,
																										viewport.x + viewport.width,
																										viewport.y + viewport.height);
			}
			else if (anchor == (Graphics.HCENTER | Graphics.VCENTER))
			{
				in_viewport = ArrayUtil.overlaps(position_x - (image.getWidth() >> 1), position_y - (image.getHeight() >> 1),
																																position_x + (image.getWidth() >> 1),
																																position_y + (image.getHeight() >> 1), viewport.x,
																																viewport.y, viewport.x + viewport.width,
																																viewport.y + viewport.height);
			}
		}
		else if (transform == Sprite.TRANS_ROT90)
		{
			// Under TRANS_ROT90 the drawn image is getHeight() wide and getWidth() tall, so these
			// two boxes use the swapped extents.
			if (anchor == (Graphics.BOTTOM | Graphics.HCENTER))
			{
				in_viewport = ArrayUtil.overlaps(position_x - (image.getHeight() >> 1),
																										position_y - image.getWidth(),
																										position_x + (image.getHeight() >> 1), position_y,
																										viewport.x, viewport.y,
																										viewport.x + viewport.width,
																										viewport.y + viewport.height);
			}
			else if (anchor == (Graphics.BOTTOM | Graphics.RIGHT))
			{
				in_viewport = ArrayUtil.overlaps(position_x - image.getHeight(),
																										position_y - image.getWidth(), position_x, position_y, viewport.x,
																										viewport.y,
																										viewport.x + viewport.width,
																										viewport.y + viewport.height);
			}
			else
			{
				// Any other anchor with TRANS_ROT90 gets a box reaching getWidth() to the left of
				// position_x and half of getHeight() above and below position_y.
				in_viewport = ArrayUtil.overlaps(position_x - image.getWidth(), position_y - (image.getHeight() >> 1),
																										position_x, position_y + (image.getHeight() >> 1),
																										viewport.x, viewport.y,
																										viewport.x + viewport.width,
																										viewport.y + viewport.height);
			}
		}
		else if (transform == Sprite.TRANS_ROT180 && anchor == (Graphics.BOTTOM | Graphics.LEFT))
		{
			in_viewport = ArrayUtil.overlaps(position_x, position_y - image.getHeight(),
																									position_x + image.getWidth(), position_y, viewport.x, viewport.y,
																									viewport.x + viewport.width, viewport.y + viewport.height);
		}
		else if (transform == Sprite.TRANS_ROT270 && anchor == (Graphics.TOP | Graphics.HCENTER))
		{
			// TRANS_ROT270 with TOP|HCENTER is centred horizontally on the swapped width
			// getHeight() and extends getWidth() downward.
			in_viewport = ArrayUtil.overlaps(position_x - (image.getHeight() >> 1), position_y,
																									position_x + (image.getHeight() >> 1),
																											position_y + image.getWidth(), viewport.x, viewport.y,
																									viewport.x + viewport.width, viewport.y + viewport.height);
		}
		else
		{
			// The remaining swapped transforms, and TRANS_ROT270 with other anchors, are tested as
			// a top-left box with swapped extents.
			in_viewport = ArrayUtil.overlaps(position_x, position_y, position_x + image.getHeight(),
																									position_y + image.getWidth(), viewport.x, viewport.y,
																									viewport.x + viewport.width, viewport.y + viewport.height);
		}
		
		if (in_viewport)
		{
			// drawImage receives screen coordinates and applies the anchor and transform itself,
			// so the box above only decides whether anything is drawn.
			drawImage(image, viewport.toScreenX(position_x), viewport.toScreenY(position_y),
														transform, anchor);
		}
	}
}
