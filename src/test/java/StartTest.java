import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest
{
    @Test
    public void startReachesTheSoundQuestion()
    {
        Emulator.boot();
        Emulator.waitFor("the sound question", () -> MainCanvas.appState == 5 && MainCanvas.menuPage == 0);
        assertEquals(5, MainCanvas.appState);
    }
}
