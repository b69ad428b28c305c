/*
 * Starts play, places the man on enemy 4's platform, and waits for the enemy to walk toward him
 * and hit him; health drops from 100 in whole tens. It then moves the mode cursor to 2, commits it
 * with fire, and fires until the enemy's flags[3] clears. The test expects play (appState 7) to go
 * on and the enemy to end in state 5.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class EnemyTest
{
    @Test
    public void enemyFacesPatrolsAndHitsTheManWhoKillsIt()
    {
        Emulator.toPlay(false);
        Car man = Emulator.object(0);
        Car enemy = Emulator.object(4);
        Emulator.waitFor("the man on the floor", () -> man.state == 1 && man.downTile == 3);
        // enemy 4's platform: columns 34 to 41, top at y 504
        Emulator.place(man, 840, 503);
        // Moving left means speedX is negative; flags[0] stays false here.
        Emulator.waitFor("the enemy patrolling toward the man", () -> enemy.state == 2 && !enemy.flags[0] && enemy.speedX < 0);
        Emulator.waitFor("a hit", () -> MainCanvas.health < 100);
        assertEquals(0, MainCanvas.health % 10);
        // Two presses of '3' step the mode cursor from 0 to 2.
        Emulator.press('3');
        Emulator.press('3');
        Emulator.waitFor("mode 2", () -> MainCanvas.selectedOption == 2);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("stance 11", () -> man.state == 11);
        // The loop also stops if play ends, so a lost game fails the asserts instead of pressing
        // forever.
        while (enemy.flags[3] && MainCanvas.appState == 7)
        {
            Emulator.press(Emulator.FIRE);
        }
        assertEquals(7, MainCanvas.appState);
        assertEquals(5, enemy.state);
    }
}
