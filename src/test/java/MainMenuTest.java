import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MainMenuTest
{
    private static void slide(int key, int item)
    {
        Emulator.press(key);
        Emulator.waitFor("item " + item, () -> MainCanvas.selectedItem == item && MainCanvas.slideTicks == 0);
    }

    @Test
    public void itemsSlideAndFireTogglesSound()
    {
        Emulator.toMainMenu(true);
        assertTrue(MainCanvas.soundOn);
        slide(Emulator.RIGHT, 2);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("sound off", () -> !MainCanvas.soundOn);
        assertEquals("\u5173\u95ed", MainCanvas.soundLabel);
        slide(Emulator.LEFT, 1);
        slide('4', 5);
        slide('6', 1);
        slide('8', 2);
        slide('2', 1);
        assertFalse(MainCanvas.soundOn);
    }
}
