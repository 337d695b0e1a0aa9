/*
 * Checks shot flight and hits on the shots level and on the shipped level. keepOnly removes every
 * sprite except the player and one id, so the player's scan has only that sprite to lock on to.
 * fireAt then taps fire once and waits 20 ticks before the test reads the kept sprite's isAlive or
 * attrs. The shots level puts crates at ids 1 to 3, enemies at 4 to 7, a focus at 8 and a platform
 * at 9.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

/** Shots: where they fly, what they hit, and what a spent target leaves. */
public class ShotTest extends Harness {
    /** Loads the level with only the sprite of the id (0 none) kept and lets the player scan. */
    private static Sprite keepOnly(String level, int id) throws Exception {
        Character p = load(level);
        Sprite kept = null;
        for (int i = 0; i < GameEngine.spriteCount; i++) {
            Sprite s = GameEngine.sprites[i];
            if (s.id == id) {
                kept = s;
            } else if (s != p) {
                s.remove();
            }
        }
        // Two ticks give the player time to scan and take the kept sprite as its target.
        ticks(2);
        return kept;
    }

    /** Locks on to the sprite of the id, fires once and lets the shots fly. */
    private static Sprite fireAt(int id) throws Exception {
        Sprite kept = keepOnly("/shots.txt", id);
        assertSame(kept, GameEngine.player.target);
        tap(gameKey(FIRE));
        ticks(20);
        return kept;
    }

    @Test
    public void shotFromTheStartFliesUnderTheWallRowToTheEastWall() throws Exception {
        keepOnly("/level.txt", 0);
        press(gameKey(FIRE));
        Sprite shot = null;
        // A shot is looked for by kind for up to six ticks while fire is held.
        for (int t = 0; t < 6 && shot == null; t++) {
            GameEngine.tick();
            for (int i = 0; i < GameEngine.spriteCount; i++) {
                if (GameEngine.sprites[i].kind == Sprite.SHOT) {
                    shot = GameEngine.sprites[i];
                }
            }
        }
        release(gameKey(FIRE));
        for (int t = 0; t < 60 && shot.isAlive(); t++) {
            GameEngine.tick();
        }
        // The shot flies until it dies, for at most 60 ticks, and must stop in tile column 29.
        assertEquals("stopped by the east wall", 29, (shot.x >> 8) / 11);
    }

    @Test
    public void shotAimedAtACrateOrAnEnemyHitsItOnAnyRow() throws Exception {
        for (int id = 1; id <= 3; id++) {
            assertFalse("crate " + id + " broken", fireAt(id).isAlive());
        }
        for (int id = 4; id <= 7; id++) {
            // An enemy counts as hit when attrs[9] is below 3.
            assertTrue("enemy " + id + " hurt", fireAt(id).attrs[9] < 3);
        }
    }

    @Test
    public void shotHitsAFocusAndAPlatformInItsWay() throws Exception {
        assertEquals(0, fireAt(8).attrs[1]);
        Sprite platform = keepOnly("/shots.txt", 9);
        // The platform is not taken as a target, yet the shot still hurts it on its path.
        assertNull(GameEngine.player.target);
        tap(gameKey(FIRE));
        ticks(20);
        assertTrue(platform.attrs[2] < 3);
    }

    @Test
    public void spentFocusIsRetiredAndDrawsNoSpecial() throws Exception {
        Sprite focus = fireAt(8);
        Character p = GameEngine.player;
        assertFalse(focus.isAlive());
        assertNull(p.target);
        tap(Canvas.KEY_STAR);
        // After the focus is spent, the star key leaves attrs[11] at 2.
        assertEquals(2, p.attrs[11]);
    }
}
