import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. It builds the canvas once, which loads every table, and makes it current; the
 * canvas starts its own game thread when it is shown. An exit comes from the canvas itself,
 * which calls notifyDestroyed on its game thread after a screen asks for it.
 */
public class GameAppBase extends MIDlet {
    private GameScreen2 canvas;

    public GameAppBase() {
    }

    protected void startApp() {
        // After a pause the same canvas is shown again; its showNotify resumes the loop.
        if (this.canvas == null) {
            this.canvas = new GameScreen2(this);
        }
        Display.getDisplay(this).setCurrent(this.canvas);
    }

    protected void pauseApp() {
        // hideNotify already pauses the game and stops the sound.
    }

    protected void destroyApp(boolean unconditional) {
        if (this.canvas != null) {
            this.canvas.stopThread();
            if (GameScreen2.game != null) {
                GameScreen2.game.stopAllPlayers();
            }
        }
    }
}
