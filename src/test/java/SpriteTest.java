/*
 * Checks Sprite.load against a hand-built record and against the bundled animation file, and
 * checks that turned pieces draw the image turned on a screen image. load returns the number of
 * bytes it read, which the tests compare to the record length and to the file size. getFramePart
 * and getFrameTicks give -1 past the end of a sequence or for a sequence that does not exist.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

import org.junit.Test;

import com.nokia.mid.ui.DirectUtils;

public class SpriteTest
{
    @Test
    public void loadCountsItsBytesAndReadsOffsetsFromTheRecordLength() throws Exception
    {
        byte[] record =
        {
            0, 30, 0, 1, 1, 2, 3, 4,                    // image 30, one rectangle
            0, 1, 9, 1, 0, 0, -5, -6, 1, 2, 3, 4, 5, 6, 7, 8, // one part: an unused byte, one piece, two boxes
            0, 2,                                       // two sequences
            12, 2, 0, 3, 1, 4, 0, 1, 0, -1, -1, 2, 0,   // length 12, 2 pairs: three offsets
            4, 1, 0, 9, 0, 0,                           // length 4, 1 pair: no offsets; a byte left unread
        };
        Sprite sprite = new Sprite();
        // The final byte lies beyond the second sequence's length of 4, so load reads one byte
        // fewer than the array holds.
        assertEquals(record.length - 1, sprite.load(new ByteArrayInputStream(record)));
        assertEquals(30, sprite.kind);
        // parts[0] takes the piece's four bytes 0, 0, -5, -6, kept signed.
        assertEquals(-5, sprite.parts[0][2]);
        assertEquals(8, sprite.boxes[7]);
        // The first sequence's 12 bytes are the pair count 2, the pairs 0,3 and 1,4, a 0 that goes
        // into no offset, and three big-endian shorts: 1,0 gives 256, -1,-1 gives -1 (signed), and
        // 2,0 gives 512.
        assertEquals(256, sprite.offsets[0]);
        assertEquals(-1, sprite.offsets[1]);
        assertEquals(512, sprite.offsets[2]);
        // The second sequence's length of 4 leaves one byte after its count and pair, too few for
        // a short, so it adds no offset, and offsets[3] is 0.
        assertEquals(0, sprite.offsets[3]);
        // Pairs are read as (part, ticks), so the second pair 1,4 of sequence 0 gives part 1 and 4
        // ticks.
        assertEquals(1, sprite.getFramePart(0, 1));
        assertEquals(4, sprite.getFrameTicks(0, 1));
        // Frame 2 is past the two pairs of sequence 0, and sequence 2 is past the two sequences,
        // so both lookups give -1.
        assertEquals(-1, sprite.getFrameTicks(0, 2));
        assertEquals(-1, sprite.getFramePart(2, 0));
    }

    @Test
    public void animationFileGivesEveryKindItsImageAndStates() throws Exception
    {
        int[] states = {20, 14, 12, 2, 6, 6, 3, 3, 1, 1};
        InputStream in = Sprite.class.getResourceAsStream("/a.bin");
        // available() on the freshly opened stream is taken as the whole file size, which the
        // summed load results must match exactly.
        int size = in.available();
        // The file starts with a two-byte big-endian count of sprite kinds, hence read starts at
        // 2.
        assertEquals(states.length, MainCanvas.readUnsignedShort(in));
        int read = 2;

        for (int kind = 0; kind < states.length; kind++)
        {
            Sprite sprite = new Sprite();
            read += sprite.load(in);
            // Every kind uses an image numbered 28 to 32, and counts has one entry per animation
            // state, each with at least one frame.
            assertTrue(sprite.kind >= 28 && sprite.kind <= 32);
            assertEquals(states[kind], sprite.counts.length);

            for (int state = 0; state < states[kind]; state++)
            {
                assertTrue(sprite.counts[state] > 0);
            }
        }

        assertEquals(size, read);
    }

    @Test
    public void turnedPiecesDrawTheImageTurned()
    {
        Emulator.boot();
        Emulator.waitFor("the sound question", () -> MainCanvas.appState == 5);
        Sprite sprite = new Sprite();
        // A 2x1 opaque strip, red on the left and blue on the right, serves as the sprite's one
        // rectangle.
        sprite.image = Image.createRGBImage(new int[] {0xff0000, 0x0000ff}, 2, 1, false);
        sprite.rects = new byte[] {0, 0, 2, 1};
        // transform 4 turns the red-blue strip clockwise, 7 counter-clockwise
        sprite.parts = new byte[][] {{0, 4, 0, 0}, {0, 7, 0, 0}};
        Image screen = Image.createImage(176, 208);
        int[] turned = new int[4];
        Emulator.between(() ->
        {
            MainCanvas.activeGraphics = screen.getGraphics();
            MainCanvas.dg = DirectUtils.getDirectGraphics(MainCanvas.activeGraphics);
            // The last argument picks the part: part 0 uses transform 4 and part 1 uses transform
            // 7.
            sprite.draw(10, 10, false, false, 0);
            sprite.draw(20, 10, false, false, 1);
            MainCanvas.activeGraphics = null;
        });
        // Each read takes the 1x2 column where a turned piece lands: x 9, y 10 to 11 for the piece
        // drawn at 10,10, and x 20, y 8 to 9 for the piece drawn at 20,10.
        screen.getRGB(turned, 0, 1, 9, 10, 1, 2);
        screen.getRGB(turned, 2, 1, 20, 8, 1, 2);
        // Masking drops the alpha byte; clockwise puts red above blue, and counter-clockwise puts
        // blue above red.
        assertEquals(0xff0000, turned[0] & 0xffffff);
        assertEquals(0x0000ff, turned[1] & 0xffffff);
        assertEquals(0x0000ff, turned[2] & 0xffffff);
        assertEquals(0xff0000, turned[3] & 0xffffff);
    }
}
