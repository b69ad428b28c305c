/*
 * Goes to the main menu answering no to the sound question. It then checks that sound is off, the
 * sound label is set, and loading left ten sprites, a 50-tile-wide map and 24-pixel-wide tiles.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class SoundQuestionTest
{
    @Test
    public void noTurnsSoundOffAndLoadingReachesTheMenu()
    {
        Emulator.toMainMenu(false);
        assertFalse(MainCanvas.soundOn);
        assertEquals("\u5173\u95ed", MainCanvas.soundLabel);
        assertEquals(10, Level.sprites.length);
        assertEquals(50, MainCanvas.mapWidth);
        assertEquals(24, MainCanvas.tileImages[0].getWidth() / MainCanvas.tilesPerRow);
    }
}
