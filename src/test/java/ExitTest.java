/*
 * Fires on menu item 5 and gets a question with one enabled item; the right soft key returns to
 * item 5 with five items enabled. Firing twice then answers the question, which drops appState to
 * 0 and ends the MIDlet.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest
{
    @Test
    public void noReturnsToTheMenuAndYesEndsTheMidlet()
    {
        Emulator.toMainMenu(false);
        Emulator.slide(Emulator.LEFT, 5);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("the question", () -> MainCanvas.selectedItem == 0);
        assertEquals(1, MainCanvas.enabledItemCount);
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitFor("the menu on exit", () -> MainCanvas.selectedItem == 5 && MainCanvas.enabledItemCount == 5);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("the question", () -> MainCanvas.selectedItem == 0);
        Emulator.press(Emulator.FIRE);
        // Ended means the bridge's current MIDlet is no longer cMIDlet.instance.
        Emulator.waitFor("the MIDlet destroyed", () -> MainCanvas.appState == 0 && MIDletBridge.getCurrentMIDlet() != cMIDlet.instance);
    }
}
