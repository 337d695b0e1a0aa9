/*
 * Walks into the talk level's events frame by frame, a tick then a paint, and reads DialogPlayer's
 * private fields by reflection: startIndex for the line shown, visible, next for the chained
 * second speaker, markerPanel, lineWidth, sprite, widths and scrollOffset. A type 2 event opens a
 * conversation that freezes play through GameEngine.effects, unless timed; a type 3 event starts a
 * bubble over a sprite.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import javax.microedition.lcdui.Image;
import org.junit.Test;

/** The conversation and the speech bubble. */
public class DialogTest extends Harness {
    /**
     * Created on the first frame and shared by the tests; the bubble test reads its pixels.
     */
    private static Image screen;

    /** A private field of a dialog, or a static one when dialog is null. */
    private static Object field(DialogPlayer dialog, String name) throws Exception {
        Field f = DialogPlayer.class.getDeclaredField(name);
        f.setAccessible(true);
        // Field.get ignores its argument for a static field, so null reads markerPanel and
        // lineWidth.
        return f.get(dialog);
    }

    private static DialogPlayer chain() throws Exception {
        // The panel of the second speaker, null until the conversation chains to it.
        return (DialogPlayer) field(GameEngine.rootDialog, "next");
    }

    /** The line a panel shows and whether it shows. */
    private static String showing(DialogPlayer d) throws Exception {
        // Gives strings such as "1" or "1 hidden".
        return field(d, "startIndex") + (((Boolean) field(d, "visible")).booleanValue() ? "" : " hidden");
    }

    /** One frame of the loop: a tick and a paint. */
    private static void frame() {
        GameEngine.tick();
        if (screen == null) {
            screen = Image.createImage(176, 220);
        }
        engine.paint(screen.getGraphics());
    }

    /** Presses fire until the root dialog's line or its chain changes; returns the presses. */
    private static int fireUntilItMoves() throws Exception {
        // Root and chain together, so a change in either counts; it gives up after seven taps.
        String before = showing(GameEngine.rootDialog) + (chain() == null ? "" : showing(chain()));
        for (int i = 1; i < 8; i++) {
            tap(gameKey(FIRE));
            frame();
            String now = showing(GameEngine.rootDialog) + (chain() == null ? "" : showing(chain()));
            if (!now.equals(before)) {
                return i;
            }
        }
        fail("the conversation did not move on");
        // fail always throws; the return only satisfies the compiler.
        return 0;
    }

    @Test
    public void conversationFreezesPlayChainsToASecondSpeakerAndCloses() throws Exception {
        Character p = load("/talk.txt");
        ticks(1);
        press(gameKey(RIGHT));
        // At most ten frames for the walk to reach the event and start the root dialog.
        for (int i = 0; i < 10 && !GameEngine.rootDialog.isInitialized(); i++) {
            frame();
        }
        assertTrue(GameEngine.effects.isShowing());
        int x = p.x;
        frame();
        frame();
        assertEquals("play is frozen", x, p.x);
        release(gameKey(RIGHT));
        assertEquals("0", showing(GameEngine.rootDialog));
        assertEquals(1, ((DrawBuffer) field(null, "markerPanel")).getCurrent());
        fireUntilItMoves();
        assertEquals("1", showing(GameEngine.rootDialog));
        fireUntilItMoves();
        assertEquals("1 hidden", showing(GameEngine.rootDialog));
        assertEquals("2", showing(chain()));
        fireUntilItMoves();
        assertEquals("3", showing(chain()));
        fireUntilItMoves();
        assertEquals("back to the root", "4", showing(GameEngine.rootDialog));
        assertEquals("3 hidden", showing(chain()));
        assertTrue(GameEngine.effects.isShowing());
        fireUntilItMoves();
        frame();
        // The last fire closes the conversation; the effects go a frame later, and the next event
        // on the path starts its bubble.
        assertFalse(GameEngine.effects.isShowing());
        assertNotNull("the bubble on the tile follows", field(GameEngine.rootDialog, "sprite"));
        press(gameKey(RIGHT));
        frame();
        assertTrue("play resumes", p.x > x);
    }

    @Test
    public void conversationPausesTheGameBehindItUntilItCloses() throws Exception {
        Character p = load("/talk.txt");
        Sprite platform = GameEngine.sprites[1];
        ticks(1);
        press(gameKey(RIGHT));
        for (int i = 0; i < 10 && !GameEngine.rootDialog.isInitialized(); i++) {
            frame();
        }
        release(gameKey(RIGHT));
        int x = platform.x;
        // Lane key -6 would normally move lane 2 to lane 3.
        tap(-6);
        frame();
        assertEquals("the platform waits", x, platform.x);
        assertEquals("the lane key waits", 2, p.lane);
        assertNull("the bubble on the tile waits", field(GameEngine.rootDialog, "sprite"));
        assertTrue(GameEngine.effects.isShowing());
    }

    @Test
    public void timedPanelStepsByItselfWithoutPausing() throws Exception {
        load("/talk.txt");
        // The sixth value of the first event is the last argument that runEvent gives
        // rootDialog.start; a nonzero value makes the panel step by time without freezing play,
        // and setting events[2][2] to -1 retires the third event, since hasEventAt skips type -1.
        GameEngine.events[0][5] = 20;
        GameEngine.events[2][2] = -1;
        ticks(1);
        press(gameKey(RIGHT));
        for (int i = 0; i < 10 && !GameEngine.rootDialog.isInitialized(); i++) {
            frame();
        }
        release(gameKey(RIGHT));
        assertFalse(GameEngine.effects.isShowing());
        assertEquals("0", showing(GameEngine.rootDialog));
        for (int i = 0; i < 100 && showing(GameEngine.rootDialog).equals("0"); i++) {
            frame();
        }
        assertEquals("stepped by its timer", "1", showing(GameEngine.rootDialog));
    }

    @Test
    public void bubbleShowsOverItsSpriteScrollsMovesOnAndGoes() throws Exception {
        Character p = load("/talk.txt");
        Sprite speaker = GameEngine.sprites[0];
        // The middle of tile row 2, (22 + 5) << 8, puts the walk on the bubble's event.
        p.y = 2 * 11 + 5 << 8;
        ticks(1);
        press(gameKey(RIGHT));
        for (int i = 0; i < 10 && !GameEngine.rootDialog.isInitialized(); i++) {
            frame();
        }
        release(gameKey(RIGHT));
        assertFalse("bubbles do not freeze play", GameEngine.effects.isShowing());
        assertSame(speaker, field(GameEngine.rootDialog, "sprite"));
        int width = ((Integer) field(null, "lineWidth")).intValue();
        int left = speaker.drawX - width / 2;
        // The bubble top is the higher of 50 pixels or the sprite's height plus 23 above its feet,
        // and the text starts 23 below; a 30-pixel speaker gives drawY - 53 + 23, that is drawY -
        // 30.
        int top = Math.min(speaker.drawY - 50, speaker.drawY - (speaker.height >> 8) - 23) + 23;
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, left + 1, top + 11, 1, 1);
        assertEquals("the bubble is drawn over the sprite", 0xffffff, rgb[0] & 0xffffff);
        short[] rows = (short[]) field(GameEngine.rootDialog, "widths");
        assertTrue("line 5 wraps to more than two rows", rows[0] > 2);
        for (int i = 0; i < 15; i++) {
            frame();
        }
        assertEquals(2, ((Integer) field(GameEngine.rootDialog, "scrollOffset")).intValue());
        for (int i = 0; i < 15 * (rows[0] / 2); i++) {
            frame();
        }
        assertEquals(6, ((Integer) field(GameEngine.rootDialog, "startIndex")).intValue());
        for (int i = 0; i < 16; i++) {
            frame();
        }
        // After 16 more frames the last line has ended and the bubble is gone.
        assertFalse("gone after the last line", GameEngine.rootDialog.isInitialized());
    }
}
