import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

public class InterruptionTest
{
    @Test
    public void hidingPausesAndShowingResumesOrPauses() throws Exception
    {
        // The game runs in MicroEmulator's own class loader, so its statics are read through
        // Emulator.get rather than through MainCanvas directly.
        Emulator.bootInOwnLoader();
        Emulator.toMainMenu(true);
        Emulator.waitFor("the menu music", () -> SoundTest.player(0).getState() == Player.STARTED);
        Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
        Displayable game = Emulator.canvas();
        // An empty canvas; making it current hides the game the way an incoming call would.
        Canvas call = new Canvas()
        {
            protected void paint(Graphics g)
            {
            }
        };
        display.setCurrent(call);
        // Hiding the game sets paused and stops the menu music, leaving its player PREFETCHED.
        Emulator.waitFor("the loops paused, the music stopped", () -> Emulator.get("paused") == 1 && SoundTest.player(0).getState() == Player.PREFETCHED);
        display.setCurrent(game);
        // Showing the game again clears paused and starts the music again.
        Emulator.waitFor("the menu music again", () -> Emulator.get("paused") == 0 && SoundTest.player(0).getState() == Player.STARTED);

        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("the story", () -> Emulator.get("appState") == 7 && Emulator.get("stateSubStep") > 1);
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitFor("play", () -> Emulator.get("introRunning") == 0);
        MIDletAccess midlet = MIDletBridge.getMIDletAccess();
        display.setCurrent(call);
        Emulator.waitFor("paused", () -> Emulator.get("paused") == 1);
        // pauseApp and then startApp while hidden bring the game canvas back, unpaused, on the
        // pause screen (appState 9) instead of in play.
        midlet.pauseApp();
        midlet.startApp();
        Emulator.waitFor("the canvas back on the pause screen", () -> Emulator.canvas() == game && Emulator.get("paused") == 0 && Emulator.get("appState") == 9);

        midlet.pauseApp();
        midlet.startApp();
        // An empty task on the event thread waits for the queued work to run, so the check below
        // sees the state after startApp.
        Emulator.between(() -> { });
        assertEquals(0, Emulator.get("paused"));
        // On the pause screen, down twice and then fire turns sound off.
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("sound off", () -> Emulator.get("soundOn") == 0);
        // Up and then fire leaves for the main menu, appState 5.
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("the main menu", () -> Emulator.get("appState") == 5);
        display.setCurrent(call);
        Emulator.waitFor("paused", () -> Emulator.get("paused") == 1);
        display.setCurrent(game);
        Emulator.waitFor("resumed", () -> Emulator.get("paused") == 0);
        Emulator.between(() -> { });
        // With sound off, hiding and showing again must not restart the music, so its player stays
        // PREFETCHED.
        assertEquals(Player.PREFETCHED, SoundTest.player(0).getState());
    }
}
