import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class PauseTest
{
    private static void choose(int key, int item)
    {
        Emulator.press(key);
        Emulator.waitFor("item " + item, () -> MainCanvas.selectedItem == item);
    }

    private static void pause()
    {
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.waitFor("the pause screen", () -> MainCanvas.appState == 9 && MainCanvas.selectedItem == 1 && MainCanvas.subStateCounter == 5);
    }

    @Test
    public void pauseItemsEachDoTheirJob()
    {
        Emulator.toPlay(false);
        pause();
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("back in play", () -> MainCanvas.appState == 7);
        pause();
        choose(Emulator.DOWN, 2);
        choose(Emulator.DOWN, 3);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("sound on", () -> MainCanvas.soundOn);
        choose('8', 4);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("help", () -> MainCanvas.appState == 11);
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitFor("the pause screen again", () -> MainCanvas.appState == 9);
        choose(Emulator.UP, 3);
        choose('2', 2);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("the main menu", () -> MainCanvas.appState == 5 && MainCanvas.selectedItem == 1);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("the story", () -> MainCanvas.appState == 7 && MainCanvas.introRunning && MainCanvas.stateSubStep > 1);
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitFor("play", () -> !MainCanvas.introRunning);
        pause();
        choose(Emulator.UP, 5);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("the game ended", () -> MainCanvas.appState == 0);
        assertFalse(MainCanvas.missionFailed);
    }
}
