import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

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
                throw new AssertionError("timed out waiting for " + what + " (appState " + MainCanvas.appState
                        + ", paused " + MainCanvas.paused + ", inputLockTicks " + MainCanvas.inputLockTicks + ")");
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

    /**
     * Presses the key on the event thread, as the host does, until the canvas takes it, then
     * waits for a frame to have seen it.
     */
    static void hold(int key)
    {
        int bit = bit(key);
        AtomicBoolean taken = new AtomicBoolean();

        while (!taken.get())
        {
            waitFor("input unlocked", () -> MainCanvas.inputLockTicks == 0 && (MainCanvas.keyPrevBits & bit) == 0);
            between(() ->
            {
                canvas().keyPressed(key);
                taken.set((MainCanvas.keyHeldBits & bit) != 0);
            });
        }

        waitFor("a frame to see key " + key, () -> (MainCanvas.keyPrevBits & bit) != 0 || (MainCanvas.keyHeldBits & bit) == 0);
    }

    static void release(int key)
    {
        int bit = bit(key);
        between(() -> canvas().keyReleased(key));
        waitFor("key " + key + " released", () -> (MainCanvas.keyHeldBits & bit) == 0);
    }

    static MainCanvas canvas()
    {
        return (MainCanvas) MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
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

    /**
     * From the main menu, starts a new game and skips the story.
     */
    static void toPlay()
    {
        toMainMenu(false);
        press(FIRE);
        waitFor("the story", () -> MainCanvas.appState == 7 && MainCanvas.introRunning && MainCanvas.stateSubStep > 1);
        press(RIGHT_SOFT);
        waitFor("play", () -> !MainCanvas.introRunning);
    }

    static Car object(int index)
    {
        return Level.levelObjects[0][index];
    }

    /**
     * Runs r on the display's event thread, between frames, and waits for it.
     */
    static void between(Runnable r)
    {
        AtomicBoolean done = new AtomicBoolean();
        Display.getDisplay(cMIDlet.instance).callSerially(() ->
        {
            r.run();
            done.set(true);
        });
        waitFor("the event thread", done::get);
    }

    /**
     * Sets a standing car's feet at pixel (x, y) and snaps the camera to the player.
     */
    static void place(Car car, int x, int y)
    {
        between(() ->
        {
            car.posX = x << 8;
            car.posY = y << 8;
            Level.moveCamera(true, object(MainCanvas.introFlip));
        });
    }
}
