import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** Starts the game: creates the GameEngine canvas, makes it current and runs its loop. */
public final class GameMIDlet extends MIDlet {
    GameEngine engine;

    protected void startApp() {
        if (engine == null) {
            engine = new GameEngine(this);
        }
        Display.getDisplay(this).setCurrent(engine);
        engine.start();
    }

    protected void pauseApp() {
        engine.stop();
    }

    protected void destroyApp(boolean unconditional) {
        engine.stop();
    }
}
