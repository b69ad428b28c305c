/*
 * Walks the man through the mode cursor: '3' moves it forward and '1' back, both wrapping, and
 * fire commits the chosen mode. Each mode changes the man's stance and moves: 14, with walk 7 and
 * an action that shakes the screen, or 11, with attack 12. Committing mode 0 returns him to
 * standing state 1 with activeMode 0.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ManModesTest
{
    /**
     * Waits only for the cursor; the mode changes when fire commits it.
     */
    private static void select(int key, int mode)
    {
        Emulator.press(key);
        Emulator.waitFor("mode cursor " + mode, () -> MainCanvas.selectedOption == mode);
    }

    @Test
    public void cursorAndFireCommitTheModes()
    {
        Emulator.toPlay(false);
        Car man = Emulator.object(0);
        Emulator.waitFor("the man on the floor", () -> man.state == 1 && man.downTile == 3);
        select('3', 1);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("stance 14", () -> man.state == 14);
        // hold keeps '6' down until released, so the walk lasts across frames.
        Emulator.hold('6');
        Emulator.waitFor("walk 7", () -> man.state == 7);
        Emulator.release('6');
        Emulator.waitFor("stance 14", () -> man.state == 14);
        Emulator.press('5');
        // Action state 5 sets Level.shake above 0, and the man then goes back to stance 14.
        Emulator.waitFor("the action shaking the screen", () -> man.state == 5 && Level.shake > 0);
        Emulator.waitFor("stance 14", () -> man.state == 14);
        select('3', 2);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("stance 11", () -> man.state == 11);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("attack 12", () -> man.state == 12);
        Emulator.waitFor("stance 11", () -> man.state == 11);
        // From 2, '3' wraps to 0; '1' then steps back from 0 through 2 and 1 to 0.
        select('3', 0);
        select('1', 2);
        select('1', 1);
        select('1', 0);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("stand 1", () -> man.state == 1);
        assertEquals(0, MainCanvas.activeMode);
    }
}
