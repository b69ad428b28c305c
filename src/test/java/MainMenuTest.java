/*
 * Starts with sound on, fires on item 2 to turn it off and change the label, then checks that the
 * arrow keys and the digit keys slide the menu and that sound stays off.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MainMenuTest
{
    @Test
    public void itemsSlideAndFireTogglesSound()
    {
        Emulator.toMainMenu(true);
        assertTrue(MainCanvas.soundOn);
        Emulator.slide(Emulator.RIGHT, 2);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("sound off", () -> !MainCanvas.soundOn);
        assertEquals("\u5173\u95ed", MainCanvas.soundLabel);
        Emulator.slide(Emulator.LEFT, 1);
        // '4' steps left and wraps from item 1 to 5, '6' steps right back to 1, '8' goes forward
        // to 2 and '2' back to 1.
        Emulator.slide('4', 5);
        Emulator.slide('6', 1);
        Emulator.slide('8', 2);
        Emulator.slide('2', 1);
        assertFalse(MainCanvas.soundOn);
    }
}
