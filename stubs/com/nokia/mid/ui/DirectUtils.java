// Stand-in for the Nokia UI API (com.nokia.mid.ui), which no registry serves: only what the game calls.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils
{
    /**
     * A DirectGraphics that draws on g through MIDP 2.0 calls.
     */
    public static DirectGraphics getDirectGraphics(final Graphics g)
    {
        return new DirectGraphics()
        {
            public void drawImage(Image image, int x, int y, int anchor, int manipulation)
            {
                int transform = Sprite.TRANS_NONE;

                if (manipulation == FLIP_HORIZONTAL)
                {
                    transform = Sprite.TRANS_MIRROR;
                }
                else if (manipulation == FLIP_VERTICAL)
                {
                    transform = Sprite.TRANS_MIRROR_ROT180;
                }
                else if (manipulation == ROTATE_180)
                {
                    transform = Sprite.TRANS_ROT180;
                }
                // MIDP's transforms turn clockwise, and mirror before they turn.
                else if (manipulation == ROTATE_90)
                {
                    transform = Sprite.TRANS_ROT270;
                }
                else if (manipulation == ROTATE_270)
                {
                    transform = Sprite.TRANS_ROT90;
                }
                else if (manipulation == (FLIP_VERTICAL | ROTATE_90))
                {
                    transform = Sprite.TRANS_MIRROR_ROT270;
                }
                else if (manipulation == (FLIP_HORIZONTAL | ROTATE_90))
                {
                    transform = Sprite.TRANS_MIRROR_ROT90;
                }

                // The anchor argument is ignored, and the image is always placed by its top-left
                // corner, whereas Nokia's drawImage honours the anchor.
                g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, Graphics.TOP | Graphics.LEFT);
            }

            public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int count, int argb)
            {
                int left = Integer.MAX_VALUE;
                int top = Integer.MAX_VALUE;
                int right = Integer.MIN_VALUE;
                int bottom = Integer.MIN_VALUE;

                for (int i = 0; i < count; i++)
                {
                    left = Math.min(left, xPoints[xOffset + i]);
                    right = Math.max(right, xPoints[xOffset + i]);
                    top = Math.min(top, yPoints[yOffset + i]);
                    bottom = Math.max(bottom, yPoints[yOffset + i]);
                }

                int width = right - left;
                int height = bottom - top;

                if (width <= 0 || height <= 0)
                {
                    return;
                }

                // Each pixel whose centre lies inside the polygon (even-odd rule) takes the colour;
                // the rest stay clear, and drawing the image blends it by its alpha.
                int[] pixels = new int[width * height];

                for (int row = 0; row < height; row++)
                {
                    double py = top + row + 0.5;

                    for (int col = 0; col < width; col++)
                    {
                        double px = left + col + 0.5;
                        boolean inside = false;

                        for (int i = 0, j = count - 1; i < count; j = i++)
                        {
                            int xi = xPoints[xOffset + i];
                            int yi = yPoints[yOffset + i];
                            int xj = xPoints[xOffset + j];
                            int yj = yPoints[yOffset + j];

                            if ((yi > py) != (yj > py) && px < xi + (py - yi) * (xj - xi) / (yj - yi))
                            {
                                inside = !inside;
                            }
                        }

                        if (inside)
                        {
                            pixels[row * width + col] = argb;
                        }
                    }
                }

                g.drawImage(Image.createRGBImage(pixels, width, height, true), left, top, Graphics.TOP | Graphics.LEFT);
            }
        };
    }
}
