/*
 * Opens menu item 3 (command 3) and moves through help pages 0 to 2 with down, left soft, fire, up
 * and '2', checking each page index, then leaves for the menu with the right soft key.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HelpTest
{
    /**
     * The message counts pages from 1, so level 0 shows as "page 1"; stateSubStep above 1 means
     * the new page has been drawn in.
     */
    private static void page(int key, int level)
    {
        Emulator.press(key);
        Emulator.waitFor("page " + (level + 1), () -> MainCanvas.helpPage == level && MainCanvas.stateSubStep > 1);
    }

    @Test
    public void threePagesForwardAndBackThenTheMenu()
    {
        Emulator.toMainMenu(false);
        Emulator.slide(Emulator.RIGHT, 2);
        Emulator.slide(Emulator.RIGHT, 3);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("the help pages", () -> MainCanvas.appState == 11 && MainCanvas.stateSubStep > 1);
        assertEquals(3, MainCanvas.lastMenuCommand);
        page(Emulator.DOWN, 1);
        page(Emulator.LEFT_SOFT, 2);
        // Fire on the last page, index 2, leaves it where it is.
        page(Emulator.FIRE, 2);
        page(Emulator.UP, 1);
        page('2', 0);
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitFor("the menu", () -> MainCanvas.appState == 5);
    }
}
