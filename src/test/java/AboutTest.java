/*
 * Slides the main menu left to item 5 and then 4, fires, and checks that the page opened records
 * command 4, stays on helpPage 0 after down, and goes back to menu state 5 on the right soft key.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AboutTest
{
    @Test
    public void aboutIsOnePageAndRightSoftReturns()
    {
        Emulator.toMainMenu(false);
        Emulator.slide(Emulator.LEFT, 5);
        Emulator.slide(Emulator.LEFT, 4);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("the about page", () -> MainCanvas.appState == 11 && MainCanvas.stateSubStep > 1);
        assertEquals(4, MainCanvas.lastMenuCommand);
        Emulator.press(Emulator.DOWN);
        // When keyPrevBits is 0, a frame has seen the down key go up, so the page check below runs
        // after the press was handled.
        Emulator.waitFor("a frame", () -> MainCanvas.keyPrevBits == 0);
        assertEquals(0, MainCanvas.helpPage);
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitFor("the menu", () -> MainCanvas.appState == 5);
    }
}
