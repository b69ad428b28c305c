import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Boots cMIDlet in MicroEmulator's Headless mode inside the test JVM (one MIDlet per JVM, as
 * surefire forks one JVM per test class), and presses keys on the canvas as the host does. It
 * reads the game's statics by reflection, so it serves a MIDlet from either class loader.
 */
final class Emulator
{
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    private static boolean booted;

    /**
     * The system class loader lets the test read the game's statics directly.
     */
    static void boot()
    {
        start("--appclassloader", "system", "cMIDlet");
    }

    /**
     * MicroEmulator's own MIDlet class loader, as the README's start uses: the game's classes are
     * then other classes than the test's, reached through get and invoke.
     */
    static void bootInOwnLoader()
    {
        start("--appclasspath", "target/classes", "cMIDlet");
    }

    private static synchronized void start(String... args)
    {
        if (!booted)
        {
            booted = true;
            Headless.main(args);
        }
    }

    static Class<?> gameClass(String name)
    {
        try
        {
            return Class.forName(name, true, MIDletBridge.getCurrentMIDlet().getClass().getClassLoader());
        }
        catch (ClassNotFoundException e)
        {
            throw new AssertionError(e);
        }
    }

    /**
     * A static field of the game's class.
     */
    static Object field(String className, String name)
    {
        try
        {
            Field field = gameClass(className).getDeclaredField(name);
            field.setAccessible(true);
            return field.get(null);
        }
        catch (ReflectiveOperationException e)
        {
            throw new AssertionError(e);
        }
    }

    /**
     * A static int, short, byte or boolean (as 1 or 0) of MainCanvas.
     */
    static int get(String name)
    {
        Object value = field("MainCanvas", name);
        return value instanceof Boolean ? ((Boolean) value ? 1 : 0) : ((Number) value).intValue();
    }

    static Object invoke(Object target, String method, Object... args)
    {
        try
        {
            for (java.lang.reflect.Method candidate : target.getClass().getMethods())
            {
                if (candidate.getName().equals(method) && candidate.getParameterCount() == args.length)
                {
                    return candidate.invoke(target, args);
                }
            }

            throw new AssertionError("no method " + method);
        }
        catch (ReflectiveOperationException e)
        {
            throw new AssertionError(e);
        }
    }

    static Displayable canvas()
    {
        return MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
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
                throw new AssertionError("timed out waiting for " + what + " (appState " + get("appState")
                        + ", paused " + get("paused") + ", inputLockTicks " + get("inputLockTicks") + ")");
            }

            Thread.yield();
        }
    }

    /**
     * Runs r on the display's event thread, between frames, and waits for it.
     */
    static void between(Runnable r)
    {
        AtomicBoolean done = new AtomicBoolean();
        Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(() ->
        {
            r.run();
            done.set(true);
        });
        waitFor("the event thread", done::get);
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
            waitFor("input unlocked", () -> get("inputLockTicks") == 0 && (get("keyPrevBits") & bit) == 0);
            between(() ->
            {
                invoke(canvas(), "keyPressed", key);
                taken.set((get("keyHeldBits") & bit) != 0);
            });
        }

        waitFor("a frame to see key " + key, () -> (get("keyPrevBits") & bit) != 0 || (get("keyHeldBits") & bit) == 0);
    }

    static void release(int key)
    {
        int bit = bit(key);
        between(() -> invoke(canvas(), "keyReleased", key));
        waitFor("key " + key + " released", () -> (get("keyHeldBits") & bit) == 0);
    }

    private static int bit(int key)
    {
        return key >= 48 ? 1 << (key - 48) : 1024 << (-1 - key);
    }

    /**
     * Presses the key on the main menu and waits for the slide to end on item.
     */
    static void slide(int key, int item)
    {
        press(key);
        waitFor("item " + item, () -> get("selectedItem") == item && get("slideTicks") == 0);
    }

    /**
     * Boots (unless booted) and answers the sound question, then waits for the main menu.
     */
    static void toMainMenu(boolean sound)
    {
        boot();
        waitFor("the sound question", () -> get("appState") == 5 && get("menuPage") == 0);
        press(sound ? LEFT_SOFT : RIGHT_SOFT);
        waitFor("the main menu", () -> get("appState") == 5 && get("menuPage") == 1 && get("slideTicks") == 0);
    }

    /**
     * From the main menu, starts a new game and skips the story.
     */
    static void toPlay(boolean sound)
    {
        toMainMenu(sound);
        press(FIRE);
        waitFor("the story", () -> get("appState") == 7 && get("introRunning") == 1 && get("stateSubStep") > 1);
        press(RIGHT_SOFT);
        waitFor("play", () -> get("introRunning") == 0);
    }

    static Car object(int index)
    {
        return Level.levelObjects[0][index];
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
            Level.moveCamera(true, object(MainCanvas.playerIndex));
        });
    }
}
