// Stand-in for the Nokia UI API (com.nokia.mid.ui), which no registry serves: only what the game calls.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics
{
    int FLIP_HORIZONTAL = 8192;
    int FLIP_VERTICAL = 16384;
    int ROTATE_90 = 90;
    int ROTATE_180 = 180;
    int ROTATE_270 = 270;

    /**
     * Draws the whole image, flipped or turned by manipulation, with its top-left at (x, y). The
     * rotations turn it counter-clockwise; a flip added to ROTATE_90 applies after the turn.
     */
    void drawImage(Image image, int x, int y, int anchor, int manipulation);

    /**
     * Fills the polygon, blending the colour over what is drawn by its alpha (argb's top byte).
     */
    void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int count, int argb);
}
