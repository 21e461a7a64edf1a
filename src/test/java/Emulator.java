import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;

/**
 * Boots the real MIDlet in MicroEmulator's headless mode (one per test JVM: surefire forks a JVM
 * for each test class) and drives its canvas with the key and pointer events a player gives.
 */
class Emulator {
    static GameScreen2 canvas;

    static synchronized GameScreen2 boot() throws Exception {
        if (canvas == null) {
            Thread host = new Thread(() -> org.microemu.app.Headless.main(new String[] {
                    "--appclassloader", "system", "--rms", "memory", "--resizableDevice", "640", "360",
                    "GameAppBase" }));
            host.setDaemon(true);
            host.start();
            waitFor(() -> {
                MIDlet midlet = MIDletBridge.getCurrentMIDlet();
                return midlet != null && Display.getDisplay(midlet).getCurrent() instanceof GameScreen2;
            }, 30000);
            canvas = (GameScreen2) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
        }
        return canvas;
    }

    /** Boots, then starts a new game from the title (confirm twice); returns once the map shows. */
    static GameScreen2 newGame() throws Exception {
        boot();
        assertTrue(waitFor(() -> GameScreen2.game instanceof MainScreen, 5000));
        press(-5);
        press(-5);
        assertTrue(waitFor(() -> GameScreen2.game == canvas.missions, 10000));
        return canvas;
    }

    /** Presses and releases a key, a few ticks apart, as a player's key press arrives. */
    static void press(int key) {
        canvas.keyPressed(key);
        ticks(3);
        canvas.keyReleased(key);
        ticks(3);
    }

    /** Holds a key down for the given number of ticks. */
    static void hold(int key, int count) {
        canvas.keyPressed(key);
        ticks(count);
        canvas.keyReleased(key);
        ticks(3);
    }

    static void tap(int x, int y) {
        canvas.pointerPressed(x, y);
        ticks(3);
        canvas.pointerReleased(x, y);
        ticks(3);
    }

    /** Waits for the game loop to run about this many ticks (25 a second). */
    static void ticks(int count) {
        try {
            Thread.sleep(40L * count);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    static boolean waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            if (condition.getAsBoolean()) {
                return true;
            }
            ticks(1);
        }
        return condition.getAsBoolean();
    }
}
