// Stand-in for the handset's Nokia UI API (not served by any registry): draws through the MIDP 2
// Graphics it wraps.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics
{
	private final Graphics graphics;

	DirectGraphics(Graphics graphics)
	{
		this.graphics = graphics;
	}

	/**
	 * Manipulation 0 draws the image as it is; 8192 draws the whole image mirrored left to right
	 * at the same place.
	 */
	public void drawImage(Image image, int x, int y, int anchor, int manipulation)
	{
		// Any other manipulation, even 8192 combined with more flags, draws unchanged here, unlike
		// Nokia's flips and rotations.
		int transform = manipulation == 8192 ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE;
		graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
	}
}
