/*
 * Starts play and places the man on the barrier floor until he is hurt, then on the raised floor
 * by the switch, where barrier 15 is in state 1 and switch 17 in state 2. After '0' hands control
 * to the robot, object 1, a shot fired facing left must turn the switch to state 1 and clear flag
 * 3 on barriers 15 and 16.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SwitchTest
{
    @Test
    public void barriersHurtUntilTheRobotsShotTurnsTheSwitch()
    {
        Emulator.toPlay(false);
        Car man = Emulator.object(0);
        // State 1 on tile type 3, the floor type that tileTypeAt gives, is taken as the man
        // standing on the floor before he is moved.
        Emulator.waitFor("the man on the floor", () -> man.state == 1 && man.downTile == 3);
        // the floor under the barriers has its top at y 600
        Emulator.place(man, 1062, 599);
        Emulator.waitFor("a hurt from barrier 15", () -> MainCanvas.health < 100);
        // the raised floor under the switch has its top at y 576
        Emulator.place(man, 990, 575);
        Emulator.waitFor("the man standing", () -> man.state == 1);
        // The objects are fetched only after this wait sees all three non-null.
        Emulator.waitFor("switch and barriers on screen", () -> Emulator.object(15) != null && Emulator.object(16) != null && Emulator.object(17) != null);
        Car barrier = Emulator.object(15);
        Car switched = Emulator.object(17);
        assertEquals(1, barrier.state);
        assertEquals(2, switched.state);
        Emulator.press('0');
        Car robot = Emulator.object(1);
        // Control, the robot's state and the scroll lock must all settle before the left press, so
        // the press turns the robot.
        Emulator.waitFor("the robot as player", () -> MainCanvas.playerIndex == 1 && robot.state == 0 && !MainCanvas.scrollLocked);
        Emulator.press(Emulator.LEFT);
        Emulator.waitFor("facing left", () -> robot.flags[0]);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("the switch turned", () -> switched.state == 1);
        // Flag 3 cleared on both barriers, objects 15 and 16, is what marks them as off.
        Emulator.waitFor("the barriers off", () -> !barrier.flags[3] && !Emulator.object(16).flags[3]);
    }
}
