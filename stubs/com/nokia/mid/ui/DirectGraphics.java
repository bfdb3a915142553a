// Stand-in for the Nokia phone API (com.nokia.mid.ui), which no registry serves: draws through
// the MIDP Graphics it wraps. MIDP's Graphics has no alpha, so the alpha byte of an ARGB colour
// is dropped and the colour is drawn opaque.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics
{
	private static final int FLIP_HORIZONTAL = 8192;

	private final Graphics graphics;

	DirectGraphics(Graphics graphics)
	{
		this.graphics = graphics;
	}

	/**
	 * manipulation 0 draws the image as it is, FLIP_HORIZONTAL draws it mirrored.
	 */
	public void drawImage(Image image, int x, int y, int anchor, int manipulation)
	{
		if (manipulation == FLIP_HORIZONTAL)
		{
			this.graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), Sprite.TRANS_MIRROR, x, y, anchor);
		}
		else
		{
			this.graphics.drawImage(image, x, y, anchor);
		}
	}

	public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argbColor)
	{
		this.setARGBColor(argbColor);
		this.graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
	}

	public void setARGBColor(int argbColor)
	{
		this.graphics.setColor(argbColor & 0xFFFFFF);
	}
}
