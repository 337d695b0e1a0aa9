import javax.microedition.lcdui.Canvas;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet once in MicroEmulator (Headless), stops its loop and lets a test drive the
 * engine tick by tick with the canvas's own key events.
 */
abstract class Harness {
    static GameEngine engine;

    static void start() throws Exception {
        if (engine == null) {
            Headless.main(new String[] {"--appclassloader", "system", "GameMIDlet"});
            GameMIDlet midlet = (GameMIDlet) MIDletBridge.getCurrentMIDlet();
            midlet.pauseApp();
            midlet.engine.loop.join();
            engine = midlet.engine;
        }
    }

    /** Starts the MIDlet and loads a level of the tests' resources (or the shipped one). */
    static Character load(String level) throws Exception {
        start();
        GameEngine.loadLevel(level);
        return GameEngine.player;
    }

    static void ticks(int n) {
        for (int i = 0; i < n; i++) {
            GameEngine.tick();
        }
    }

    /** Ticks until the player is in the state, at most n ticks; fails otherwise. */
    static void until(Character p, int state, int n) {
        for (int i = 0; i < n && p.state != state; i++) {
            GameEngine.tick();
        }
        org.junit.Assert.assertEquals(state, p.state);
    }

    static void press(int keyCode) {
        engine.keyPressed(keyCode);
    }

    static void release(int keyCode) {
        engine.keyReleased(keyCode);
    }

    /** Presses the key for one tick and lets it go. */
    static void tap(int keyCode) {
        press(keyCode);
        GameEngine.tick();
        release(keyCode);
    }

    static int gameKey(int action) {
        return engine.getKeyCode(action);
    }

    static int tileX(Sprite s) {
        return (s.x >> 8) / 11;
    }

    static int tileY(Sprite s) {
        return (s.y >> 8) / 11;
    }

    static final int UP = Canvas.UP;
    static final int DOWN = Canvas.DOWN;
    static final int LEFT = Canvas.LEFT;
    static final int RIGHT = Canvas.RIGHT;
    static final int FIRE = Canvas.FIRE;
}
