/*
 * Sends the man into a barrier with health 10 until the pause state shows mission failed. The
 * right soft key restarts the map with full health and the story, and the left soft key returns to
 * the main menu with the flag cleared.
 */
import org.junit.Test;

public class MissionFailedTest
{
    private static void failInBarrier()
    {
        Car man = Emulator.object(0);
        Emulator.waitFor("the man on the floor", () -> man.state == 1 && man.downTile == 3);
        // Health is set on the event thread, between frames, so the game loop never sees a
        // half-done change.
        Emulator.between(() -> MainCanvas.health = 10);
        Emulator.place(man, 1062, 599);
        Emulator.waitFor("mission failed", () -> MainCanvas.appState == 9 && MainCanvas.missionFailed);
    }

    @Test
    public void rightSoftRestartsAndLeftSoftLeaves()
    {
        Emulator.toPlay(false);
        failInBarrier();
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitFor("the map restarted", () -> MainCanvas.appState == 7 && MainCanvas.health == 100 && MainCanvas.introRunning);
        Emulator.waitFor("the story", () -> MainCanvas.stateSubStep > 1);
        Emulator.press(Emulator.RIGHT_SOFT);
        // After the restart the man is back at x 40.
        Emulator.waitFor("play", () -> !MainCanvas.introRunning && Emulator.object(0).posX == 40 << 8);
        failInBarrier();
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.waitFor("the main menu", () -> MainCanvas.appState == 5 && !MainCanvas.missionFailed);
    }
}
