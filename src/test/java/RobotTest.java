/*
 * Switches control from the man to the robot with '0' and back. Moving control hands flags[3] from
 * one object to the other, and both switches must leave scrolling unlocked. The robot walks (state
 * 1), crouches on '8' (5), crawls (4), stands on up (0) and fires object 3, which travels more
 * than 40 pixels ahead and stops at a wall.
 */
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class RobotTest
{
    @Test
    public void manBecomesTheRobotThatWalksCrawlsFiresAndTurnsBack()
    {
        Emulator.toPlay(false);
        Car man = Emulator.object(0);
        Car robot = Emulator.object(1);
        Car shot = Emulator.object(3);
        Emulator.waitFor("the man on the floor", () -> man.state == 1 && man.downTile == 3);
        Emulator.press('0');
        // Control has moved once playerIndex is 1, the robot has flags[3] set and stands idle in
        // state 0.
        Emulator.waitFor("the robot as player", () -> MainCanvas.playerIndex == 1 && robot.flags[3] && robot.state == 0 && !MainCanvas.scrollLocked);
        assertFalse(man.flags[3]);
        int x = robot.posX;
        Emulator.hold(Emulator.RIGHT);
        Emulator.waitFor("a walk", () -> robot.state == 1 && robot.posX > x + (30 << 8));
        Emulator.release(Emulator.RIGHT);
        Emulator.waitFor("idle", () -> robot.state == 0);
        Emulator.press('8');
        Emulator.waitFor("crouched", () -> robot.state == 5);
        int crouchX = robot.posX;
        Emulator.hold(Emulator.RIGHT);
        // Crawl state 4 must cover more than 10 pixels from the crouch.
        Emulator.waitFor("a crawl", () -> robot.state == 4 && robot.posX > crouchX + (10 << 8));
        Emulator.release(Emulator.RIGHT);
        Emulator.waitFor("crouched", () -> robot.state == 5);
        Emulator.press(Emulator.UP);
        Emulator.waitFor("standing", () -> robot.state == 0);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("the shot flying", () -> shot.flags[3] && shot.posX > robot.posX + (40 << 8));
        // The shot's flags[3] clears when the wall stops it.
        Emulator.waitFor("the shot stopped by a wall", () -> !shot.flags[3]);
        Emulator.press('0');
        Emulator.waitFor("the man as player", () -> MainCanvas.playerIndex == 0 && man.flags[3] && man.state == 1 && !MainCanvas.scrollLocked);
        assertFalse(robot.flags[3]);
    }
}
