/*
 * Runs the game as a MIDlet: the constructor builds the MainCanvas, startApp shows it on each
 * start, and destroyApp releases the display before signalling destruction.
 */
import javax.microedition.midlet.MIDlet;

public class cMIDlet extends MIDlet {
    static MainCanvas game;

    static cMIDlet instance;

    public cMIDlet() {
        instance = this;
        game = new MainCanvas();
    }

    public void destroyApp(boolean unconditional) {
        MainCanvas.releaseDisplay();
        notifyDestroyed();
    }

    public void pauseApp() {
    }

    public void startApp() {
        game.showCanvas();
    }
}
