import java.util.function.BooleanSupplier;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Boots cMIDlet in MicroEmulator's Headless mode inside the test JVM (one MIDlet per JVM, as
 * surefire forks one JVM per test class), and presses keys through the display as the host does.
 */
final class Emulator
{
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    private static boolean booted;

    /**
     * The system class loader lets the test read the game's statics.
     */
    static synchronized void boot()
    {
        if (!booted)
        {
            booted = true;
            Headless.main(new String[] {"--appclassloader", "system", "cMIDlet"});
        }
    }

    static DisplayAccess display()
    {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /**
     * Waits up to 60 s for the condition.
     */
    static void waitFor(String what, BooleanSupplier condition)
    {
        long end = System.currentTimeMillis() + 60000;

        while (!condition.getAsBoolean())
        {
            if (System.currentTimeMillis() > end)
            {
                throw new AssertionError("timed out waiting for " + what);
            }

            Thread.yield();
        }
    }

    /**
     * Holds the key until a frame has seen it, then lets it go.
     */
    static void press(int key)
    {
        hold(key);
        release(key);
    }

    static void hold(int key)
    {
        int bit = bit(key);
        waitFor("input unlocked", () -> MainCanvas.inputLockTicks == 0 && (MainCanvas.keyPrevBits & bit) == 0);
        display().keyPressed(key);
        waitFor("a frame to see key " + key, () -> (MainCanvas.keyPrevBits & bit) != 0);
    }

    static void release(int key)
    {
        int bit = bit(key);
        display().keyReleased(key);
        waitFor("key " + key + " released", () -> (MainCanvas.keyHeldBits & bit) == 0);
    }

    private static int bit(int key)
    {
        return key >= 48 ? 1 << (key - 48) : 1024 << (-1 - key);
    }

    /**
     * Boots and answers the sound question, then waits for the main menu.
     */
    static void toMainMenu(boolean sound)
    {
        boot();
        waitFor("the sound question", () -> MainCanvas.appState == 5 && MainCanvas.menuPage == 0);
        press(sound ? LEFT_SOFT : RIGHT_SOFT);
        waitFor("the main menu", () -> MainCanvas.appState == 5 && MainCanvas.menuPage == 1 && MainCanvas.slideTicks == 0);
    }
}
