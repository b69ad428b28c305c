/*
 * Boots the game, waits for the first page of the sound question, then sets a 20-tick input lock
 * and times how long the game takes to count it down to zero.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest
{
    @Test
    public void startReachesTheSoundQuestion()
    {
        Emulator.boot();
        Emulator.waitFor("the sound question", () -> MainCanvas.appState == 5 && MainCanvas.menuPage == 0);
        assertEquals(5, MainCanvas.appState);
        // Each frame, however quickly it paints, lasts at least 70 ms.
        Emulator.between(() -> MainCanvas.inputLockTicks = 20);
        long start = System.currentTimeMillis();
        Emulator.waitFor("20 frames", () -> MainCanvas.inputLockTicks == 0);
        // Only 19 full frames are required, since the first tick may fall partway through a frame
        // that began before the timer started.
        assertTrue(System.currentTimeMillis() - start >= 19 * 70);
    }
}
