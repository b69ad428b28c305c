/*
 * Tests Level directly, with no emulator: the object pool's allocate and release, the pool running
 * out, saveState freeing a dropped object's slot, isVisible's inclusive edges, and the private
 * clampDelta method through reflection.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Test;

public class LevelTest
{
    @Test
    public void poolAllocatesReleasesAndRunsOut()
    {
        new Level();
        Car first = Level.allocate(7);
        Car second = Level.allocate(8);
        assertNotSame(first, second);
        // Releasing id 7 frees first's slot; releasing 42, which was never allocated, must leave
        // that free slot for the next allocate to reuse.
        Level.release(7);
        Level.release(42);
        assertSame(first, Level.allocate(9));

        // These allocations take every remaining slot, so allocate(100) then finds none and
        // returns null.
        for (int i = 2; i < 100; i++)
        {
            assertTrue(Level.allocate(i) != null);
        }

        assertNull(Level.allocate(100));

        // Restoring the snapshot frees the dropped object's own slot.
        new Level();
        MainCanvas.mapIndex = 0;
        // Map 0 gets six objects and empty byte records, so saveState has a snapshot to restore,
        // and slot 5 holds a pooled object.
        Level.objectCount[0] = 6;
        Level.levelObjects[0] = new Car[6];
        Level.records[0] = Level.savedRecords[0] = new byte[0];
        Car dropped = Level.levelObjects[0][5] = Level.allocate(5);
        Level.saveState(false);
        assertNull(Level.levelObjects[0][5]);
        assertSame(dropped, Level.allocate(4));
    }

    @Test
    public void visibleWhenTheBoxTouchesTheViewEdgesIncluded()
    {
        Level level = new Level();
        MainCanvas.mapIndex = 0;
        // Box: left 300, top 400, right 320, bottom 410.
        Level.objectBoxes[0] = new int[][] {{300, 400, 320, 410}};
        // Across these asserts, x is accepted from 124 to 320 and y from 192 to 410, with both
        // ends included and one past either end rejected.
        assertTrue(level.isVisible(320, 410, 0));
        assertFalse(level.isVisible(321, 410, 0));
        assertFalse(level.isVisible(320, 411, 0));
        assertTrue(level.isVisible(124, 192, 0));
        assertFalse(level.isVisible(123, 192, 0));
        assertFalse(level.isVisible(124, 191, 0));
    }

    @Test
    public void cameraStepsAreEasedAgainstTheSpeed() throws Exception
    {
        Method clamp = Level.class.getDeclaredMethod("clampDelta", int.class, int.class);
        clamp.setAccessible(true);
        // Pairs of step and speed: 20 against 3 gives 5, 5 against 3 gives 4, and 3 against 5
        // stays 3; negative steps and speeds keep their sign.
        assertEquals(5, clamp.invoke(null, 20, 3));
        assertEquals(4, clamp.invoke(null, 5, 3));
        assertEquals(3, clamp.invoke(null, 3, 5));
        assertEquals(-4, clamp.invoke(null, -40, 0));
        assertEquals(2, clamp.invoke(null, 10, -3));
        assertEquals(-6, clamp.invoke(null, -12, -4));
    }
}
