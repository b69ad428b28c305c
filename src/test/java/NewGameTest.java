/*
 * Starts a new game from the main menu, checks map height 27 and story 0, scrolls the story with
 * the left soft key until it reaches story 1, then skips to play with health 100.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NewGameTest
{
    @Test
    public void storyScrollsAndSkips()
    {
        Emulator.toMainMenu(false);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("the story", () -> MainCanvas.appState == 7 && MainCanvas.introRunning && MainCanvas.stateSubStep > 1);
        assertEquals(27, MainCanvas.mapHeight);
        assertEquals(0, MainCanvas.storyIndex);
        Emulator.press(Emulator.LEFT_SOFT);
        // One left soft press scrolls the text by two lines.
        Emulator.waitFor("two lines on", () -> MainCanvas.textScrollOffset == 2);
        // The number of presses to reach the next story depends on its length, so the test presses
        // until the index changes.
        while (MainCanvas.storyIndex == 0)
        {
            Emulator.press(Emulator.LEFT_SOFT);
        }
        assertEquals(1, MainCanvas.storyIndex);
        assertTrue(MainCanvas.introRunning);
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitFor("play", () -> !MainCanvas.introRunning);
        assertEquals(100, MainCanvas.health);
    }
}
