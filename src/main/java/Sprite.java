/*
 * Holds one sprite's data read from a binary stream and draws its parts from a shared image onto
 * MainCanvas.activeGraphics. load fills, in order, source rectangles, parts made of four-byte
 * pieces each with an eight-byte box, and animations of byte pairs with an anchor byte and 16-bit
 * offsets. selectImage must bind the image before draw runs; draw then places and clips each
 * piece, using Nokia DirectGraphics to mirror or turn it.
 */
import com.nokia.mid.ui.DirectGraphics;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite {
    int kind = -1;

    /**
     * Four unsigned bytes per source rectangle: x, y, width and height in the image.
     */
    byte[] rects;

    /**
     * Each piece takes four bytes: rectangle index, transform bits, then signed x and y offsets.
     */
    byte[][] parts;

    byte[] anchors;

    byte[] boxes;

    /**
     * Per animation, byte pairs; getFramePart returns the first of a pair and getFrameTicks the
     * second.
     */
    byte[][] frameIds;

    /**
     * Number of pairs in each animation, which bounds the index both getters accept.
     */
    byte[] counts;

    Image image;

    /**
     * Four slots per animation.
     */
    short[] offsets;

    /**
     * Returns -1 for an animation or pair index out of range; bytes are signed, so a stored 200
     * comes back as -56.
     */
    public int getFrameTicks(int i, int index) {
        if (i < 0 || i >= counts.length) {
            return -1;
        }
        if (index < 0 || index >= counts[i]) {
            return -1;
        }
        return frameIds[i][index * 2 + 1];
    }

    /**
     * Same bounds rules as getFrameTicks, returning the first byte of the pair.
     */
    public int getFramePart(int i, int index) {
        if (i < 0 || i >= counts.length) {
            return -1;
        }
        if (index < 0 || index >= counts[i]) {
            return -1;
        }

        return frameIds[i][index * 2];
    }

    /**
     * Kinds other than 28 to 32 keep the current image; the result is always true.
     */
    boolean selectImage() {
        switch (kind) {
            case 28:
                image = MainCanvas.robotImage;
                break;
            case 29:
                image = MainCanvas.manImage;
                break;
            case 30:
                image = MainCanvas.miscImage;
                break;
            case 31:
                image = MainCanvas.metalManImage;
                break;
            case 32:
                image = MainCanvas.impactImage;
                break;
        }
        return true;
    }

    /**
     * Returns the number of bytes consumed. Each readUnsignedShort call counts as two bytes and each
     * readByte as one.
     */
    public int load(InputStream in) throws Exception {
        int i = 0;
        int j = 0;
        int k = 0;
        int l = 0;
        int i1 = 0;
        int j1 = 0;
        kind = MainCanvas.readUnsignedShort(in);
        k += 2;
        j = MainCanvas.readUnsignedShort(in);
        k += 2;
        rects = new byte[j * 4];
        j1 = MainCanvas.readBytes(in, rects, 0, j * 4);
        k += j1;
        j = MainCanvas.readUnsignedShort(in);
        k += 2;
        boxes = new byte[j * 8];
        parts = new byte[j][];
        for (i = 0; i < j; i++) {
            // The first byte of a part record is read but not used.
            l = MainCanvas.readByte(in);
            i1 = MainCanvas.readByte(in);
            k += 2;
            parts[i] = new byte[i1 * 4];
            j1 = MainCanvas.readBytes(in, parts[i], 0, i1 * 4);
            k += j1;
            j1 = MainCanvas.readBytes(in, boxes, i * 8, 8);
            k += j1;
        }
        counts = new byte[j = MainCanvas.readUnsignedShort(in)];
        k += 2;
        frameIds = new byte[j][];
        anchors = new byte[j];
        offsets = new short[ j * 4 ];
        for (i = 0; i < j; i++) {
            // l counts the bytes after itself: the pair count, the pairs, the anchor and the
            // offsets.
            l = MainCanvas.readByte(in);
            i1 = MainCanvas.readByte(in);
            k += 2;
            counts[i] = (byte) i1;
            frameIds[i] = new byte[i1 * 2];
            j1 = MainCanvas.readBytes(in, frameIds[i], 0, i1 * 2);
            k += j1;
            anchors[i] = (byte) MainCanvas.readByte(in);
            k++;
            // remaining bytes of the record are 16-bit offsets
            int _i = (( l-1 )- i1*2 -1)/2;
            for(int _z=0; _z < _i; _z++){
                offsets[ (i*4) + _z] = (short)MainCanvas.readUnsignedShort(in);
                k += 2;
            }
        }
        return k;
    }

    /**
     * Draws every piece of part partIndex with its origin at (tX, tY) in screen pixels, mirrored
     * by the flip flags.
     */
    public void draw(int tX, int tY, boolean flipH, boolean flipV, int partIndex) {
        byte[] pd = parts[partIndex];
        int transform = 0;
        int x = 0;
        int y = 0;
        int w = 0;
        int h = 0;
        int i = 0;
        int manipulation = 0;

        int imageWidth = image.getWidth();
        int imageHeight = image.getHeight();

        for (int piece = 0; piece < pd.length; piece += 4) {
            // pd bytes are signed, but the rectangle index and the transform are masked to 0..255.
            i = (pd[piece] & 0xff) * 4;
            transform = pd[piece + 1] & 0xff;

            x = rects[i + 0] & 0xff;
            y = rects[i + 1] & 0xff;
            w = rects[i + 2] & 0xff;
            h = rects[i + 3] & 0xff;

            // A rectangle reaching past the image is trimmed, and one with nothing left is
            // skipped.
            if (x + w > imageWidth) {
                w = imageWidth - x;
            }
            if (y + h > imageHeight) {
                h = imageHeight - y;
            }
            if (w <= 0 || h <= 0) {
                continue;
            }

            int rX = tX;
            int rY = tY;

            // Mirroring the sprite negates the piece's offset and toggles its own mirror bit, so a
            // piece mirrored twice draws plain.
            if (flipH) {
                rX = tX - pd[piece + 2];
                transform ^= 1;
            } else {
                rX = tX + pd[piece + 2];
            }
            if (flipV) {
                rY = tY - pd[piece + 3];
                transform ^= 2;
            } else {
                rY = tY + pd[piece + 3];
            }

            int drawWidth = 0;
            int drawHeight = 0;

            // bit 4 swaps width and height of the drawn part
            if ((transform & 4) != 0) {
                drawWidth = h;
                drawHeight = w;
                // Mirrored pieces shift left or up by their drawn size; when width and height
                // swap, the left shift applies with the 1 bit clear instead of set.
                if ((transform & 1) == 0) {
                    rX -= drawWidth;
                }
                if ((transform & 2) != 0) {
                    rY -= drawHeight;
                }

            } else {
                drawWidth = w;
                drawHeight = h;
                if ((transform & 1) != 0) {
                    rX -= drawWidth;
                }
                if ((transform & 2) != 0) {
                    rY -= drawHeight;
                }
            }
            // The turns go counter-clockwise, and a flip added to them applies after the turn
            switch (transform) {
                case 1:
                    manipulation = DirectGraphics.FLIP_HORIZONTAL;
                        // DirectGraphics transforms the whole image, so x and y move to where the
                        // piece lands in the transformed image: at image width 64, a piece at x 10
                        // with width 16 sits at 64 - 10 - 16 = 38 once mirrored.
                        x = imageWidth - x - w;
                    break;

                case 2:
                    manipulation = DirectGraphics.FLIP_VERTICAL;
                        y = imageHeight - y - h;
                    break;

                case 3:
                    manipulation = DirectGraphics.ROTATE_180;
                        x = imageWidth - x - w;
                        y = imageHeight - y - h;
                    break;

                case 4: {
                    manipulation = DirectGraphics.ROTATE_270;
                        int a = x;
                        x = imageHeight - y - h;
                        y = a;
                    break;
                }

                case 5: {
                    manipulation = DirectGraphics.FLIP_VERTICAL + DirectGraphics.ROTATE_90;

                    int a = x;
                    x = y;
                    y = a;
                    break;
                }

                case 6: {
                    manipulation = DirectGraphics.FLIP_HORIZONTAL + DirectGraphics.ROTATE_90;
                    int a = x;
                    x = imageHeight - y - h;
                    y = imageWidth - a - w;
                    break;
                }

                case 7: {
                    manipulation = DirectGraphics.ROTATE_90;
                    int a = x;
                    x = y;
                    y = imageWidth - a - w;
                    break;
                }

                default:
                    manipulation = 0;
                    break;
            }

            // Pieces wholly above or below the 208-pixel view are skipped.
            if (rY + drawHeight < 0 || rY >= 208) {
                continue;
            }

            // A piece partly above the view is clipped to its visible rows: rY = -5 with height 20
            // leaves rows 0 to 14.
            if (rY < 0) {
                MainCanvas.activeGraphics.setClip(rX, 0, drawWidth,drawHeight - 0 + rY);
                MainCanvas.activeGraphics.clipRect(rX, 0, drawWidth,drawHeight - 0 + rY);
            } else if (rY + drawHeight > 208) {
                MainCanvas.activeGraphics.setClip(rX, rY, drawWidth,208 - rY);
                MainCanvas.activeGraphics.clipRect(rX, rY, drawWidth, 208 - rY);
            } else {
                MainCanvas.activeGraphics.setClip(rX, rY, drawWidth, drawHeight);
                MainCanvas.activeGraphics.clipRect(rX, rY, drawWidth, drawHeight);
            }

            // Drawing the image at (rX - x, rY - y) puts the piece's source corner at (rX, rY),
            // and the clip hides the rest of the image.
            if (manipulation == 0) {
                MainCanvas.activeGraphics.drawImage(image, rX - x, rY - y, Graphics.LEFT | Graphics.TOP);
            } else {
                MainCanvas.dg.drawImage(image, rX - x, rY - y, Graphics.LEFT | Graphics.TOP, manipulation);
            }
        }
    }
}
