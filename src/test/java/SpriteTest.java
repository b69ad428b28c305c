import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.junit.Test;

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
        assertEquals(record.length - 1, sprite.load(new ByteArrayInputStream(record)));
        assertEquals(30, sprite.kind);
        assertEquals(-5, sprite.parts[0][2]);
        assertEquals(8, sprite.boxes[7]);
        assertEquals(256, sprite.offsets[0]);
        assertEquals(-1, sprite.offsets[1]);
        assertEquals(512, sprite.offsets[2]);
        assertEquals(0, sprite.offsets[3]);
        assertEquals(1, sprite.getEvenValue(0, 1));
        assertEquals(4, sprite.getOddValue(0, 1));
        assertEquals(-1, sprite.getOddValue(0, 2));
        assertEquals(-1, sprite.getEvenValue(2, 0));
    }

    @Test
    public void animationFileGivesEveryKindItsImageAndStates() throws Exception
    {
        int[] states = {20, 14, 12, 2, 6, 6, 3, 3, 1, 1};
        InputStream in = Sprite.class.getResourceAsStream("/a.bin");
        int size = in.available();
        assertEquals(states.length, MainCanvas.readMapCount(in));
        int read = 2;

        for (int kind = 0; kind < states.length; kind++)
        {
            Sprite sprite = new Sprite();
            read += sprite.load(in);
            assertTrue(sprite.kind >= 28 && sprite.kind <= 32);
            assertEquals(states[kind], sprite.counts.length);

            for (int state = 0; state < states[kind]; state++)
            {
                assertTrue(sprite.counts[state] > 0);
            }
        }

        assertEquals(size, read);
    }
}
