/*
 * Plays the man through his moves: walk right and left with the camera following, look down, jump,
 * flight on '2' and a landing, then a fall off a ledge. The checks use pixel positions shifted
 * left by 8, because posX and posY hold eight fraction bits.
 */
import org.junit.Test;

public class ManTest
{
    @Test
    public void manWalksLooksDownJumpsFliesAndFallsOffALedge()
    {
        Emulator.toPlay(false);
        Car man = Emulator.object(0);
        // The floor is at pixel y 623, so the man stands at 623 << 8.
        Emulator.waitFor("the man on the floor", () -> man.state == 1 && man.posY == 623 << 8);
        int x = man.posX;
        Emulator.hold(Emulator.RIGHT);
        // More than 120 pixels of walking must also scroll the camera past 0.
        Emulator.waitFor("a walk to the right with the camera", () -> man.state == 2 && man.posX > x + (120 << 8) && Level.cameraX > 0);
        Emulator.release(Emulator.RIGHT);
        Emulator.waitFor("a stop", () -> man.state == 1);
        int cameraX = Level.cameraX;
        Emulator.hold('4');
        // flags[0] marks facing left, and the camera must move more than 20 pixels back.
        Emulator.waitFor("a walk to the left with the camera", () -> man.flags[0] && Level.cameraX < cameraX - 20);
        Emulator.release('4');
        Emulator.waitFor("a stop", () -> man.state == 1);
        Emulator.hold(Emulator.DOWN);
        // Holding down raises the man's camera lead to 34.
        Emulator.waitFor("a look down", () -> man.cameraLeadY == 34);
        Emulator.release(Emulator.DOWN);
        Emulator.press(Emulator.UP);
        // Jump state 13, more than 13 pixels above the floor.
        Emulator.waitFor("a jump", () -> man.state == 13 && man.posY < 610 << 8);
        Emulator.press('2');
        Emulator.waitFor("flight", () -> man.posY < 580 << 8);
        Emulator.waitFor("landing", () -> man.state == 1 && man.posY == 623 << 8);
        // the ledge under decoration 7: columns 5, row 22, top at y 528
        Emulator.place(man, 135, 527);
        Emulator.hold(Emulator.RIGHT);
        // Either fall state counts, 17 or 18.
        Emulator.waitFor("a fall off the ledge", () -> man.state == 17 || man.state == 18);
        Emulator.release(Emulator.RIGHT);
        Emulator.waitFor("landing", () -> man.state == 1 && man.posY == 623 << 8);
    }
}
