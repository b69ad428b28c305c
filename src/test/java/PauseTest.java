/*
 * Runs every pause screen item. Fire on item 1 resumes play, item 3 turns sound on, and item 4
 * opens help, which returns to the pause screen. Item 2 goes back to the main menu with item 1
 * selected, and item 5 ends the game with appState 0 and no mission failed. Visiting the about
 * page first leaves lastMenuCommand at 4, so the check after help from the pause screen shows that
 * help changed it.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class PauseTest
{
    /**
     * Waits for the selection only, not for any action.
     */
    private static void choose(int key, int item)
    {
        Emulator.press(key);
        Emulator.waitFor("item " + item, () -> MainCanvas.selectedItem == item);
    }

    private static void pause()
    {
        // The left soft key in play opens the pause screen on item 1, with 5 items enabled.
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.waitFor("the pause screen", () -> MainCanvas.appState == 9 && MainCanvas.selectedItem == 1 && MainCanvas.enabledItemCount == 5);
    }

    /**
     * From the main menu on 开始游戏, starts a new game and skips the story.
     */
    private static void newGame()
    {
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("the story", () -> MainCanvas.appState == 7 && MainCanvas.introRunning && MainCanvas.stateSubStep > 1);
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitFor("play", () -> !MainCanvas.introRunning);
    }

    @Test
    public void pauseItemsEachDoTheirJob()
    {
        Emulator.toMainMenu(false);
        Emulator.slide(Emulator.LEFT, 5);
        Emulator.slide(Emulator.LEFT, 4);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("the about page", () -> MainCanvas.appState == 11 && MainCanvas.lastMenuCommand == 4);
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitFor("the menu", () -> MainCanvas.appState == 5);
        // Right from item 4 reaches 5 and then 1, the new game item.
        Emulator.slide(Emulator.RIGHT, 5);
        Emulator.slide(Emulator.RIGHT, 1);
        newGame();
        pause();
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("back in play", () -> MainCanvas.appState == 7);
        pause();
        choose(Emulator.DOWN, 2);
        choose(Emulator.DOWN, 3);
        Emulator.press(Emulator.FIRE);
        // Sound starts off here, because toMainMenu(false) answered no, so item 3 turns it on.
        Emulator.waitFor("sound on", () -> MainCanvas.soundOn);
        choose('8', 4);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("help", () -> MainCanvas.appState == 11 && MainCanvas.stateSubStep > 1);
        assertNotEquals(4, MainCanvas.lastMenuCommand);
        Emulator.press(Emulator.DOWN);
        Emulator.waitFor("page 2/3", () -> MainCanvas.helpPage == 1 && MainCanvas.stateSubStep > 1);
        Emulator.press(Emulator.DOWN);
        Emulator.waitFor("page 3/3", () -> MainCanvas.helpPage == 2 && MainCanvas.stateSubStep > 1);
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitFor("the pause screen again", () -> MainCanvas.appState == 9);
        // From 4, up goes to 3 and '2' to 2.
        choose(Emulator.UP, 3);
        choose('2', 2);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("the main menu", () -> MainCanvas.appState == 5 && MainCanvas.selectedItem == 1);
        newGame();
        pause();
        // Up from item 1 wraps to item 5.
        choose(Emulator.UP, 5);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("the game ended", () -> MainCanvas.appState == 0);
        assertFalse(MainCanvas.missionFailed);
    }
}
