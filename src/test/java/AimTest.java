/*
 * Drives the aim level by key presses and ticks and checks the player's camera state 38, aiming in
 * mode 7, shot damage by cursor zone, the lock-on shots at a focus and the mounted gun of state
 * 72. Each test starts with enter, which walks the player onto a type 1 event; Sprite.runEvent
 * then sets the state and, for 38, pendingState, or, for 72, spawns the kind 20 gun in gfx.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import org.junit.Test;

/** The camera state, aiming, the lock-on shot and the mounted gun. */
public class AimTest extends Harness {
    /** Walks from the west onto the event of the row and returns the player in its state. */
    private static Character enter(int row, int state) throws Exception {
        Character p = load("/aim.txt");
        // The + binds before <<, so this is the middle of tile row `row` in 8.8 fixed point: row 5
        // gives (55 + 5) << 8, 60 pixels down.
        p.y = row * 11 + 5 << 8;
        ticks(1);
        press(gameKey(RIGHT));
        until(p, state, 10);
        release(gameKey(RIGHT));
        return p;
    }

    @Test
    public void cameraStateMovesTheCameraWithTheKeysAndCoasts() throws Exception {
        // While the right key is held, the camera gains 6 pixels a tick (18 over 3 ticks); after
        // release it coasts 3 and then 1 more, and the player stays in state 38.
        Character p = enter(5, 38);
        int x = GameEngine.cameraX2;
        press(gameKey(RIGHT));
        ticks(3);
        assertEquals(x + 18, GameEngine.cameraX2);
        release(gameKey(RIGHT));
        ticks(4);
        assertEquals(x + 18 + 3 + 1, GameEngine.cameraX2);
        assertEquals(38, p.state);
    }

    @Test
    public void fireAimsPansToTheTargetAndTheShotHurtsByZone() throws Exception {
        Character p = enter(5, 38);
        Sprite enemy = GameEngine.sprites[0];
        // Removing sprites[1], the crate, leaves the enemy as the only thing to aim at.
        GameEngine.sprites[1].remove();
        tap(gameKey(FIRE));
        assertEquals(18, p.state);
        assertTrue(p.busy);
        assertEquals(7, GameEngine.getMode());
        assertSame(enemy, p.target);
        ticks(12);
        // The cursor sits 64 pixels into the view, so this is its x in fixed point; panning must
        // bring it within 5 pixels of the enemy.
        int aimX = GameEngine.cameraX2 + 64 << 8;
        assertTrue(GameEngine.absValue(aimX - enemy.x) <= 5 << 8);
        Image screen = Image.createImage(176, 220);
        engine.paint(screen.getGraphics());
        int[] rgb = new int[1];
        // The cursor is drawn at view x 64, 51 rows below the HUD bar, and is white.
        screen.getRGB(rgb, 0, 1, 64, GameEngine.HUD_H + 51, 1, 1);
        assertEquals("the cursor", 0xffffff, rgb[0] & 0xffffff);
        GameEngine.cameraX2 = (enemy.x >> 8) - 64;
        // This puts the cursor 25 pixels above the enemy's feet, which is zone 1; receiveHit does
        // hurt(3 - 1), so 3 health becomes 1.
        GameEngine.cameraY = (enemy.y >> 8) - 25 - 51;
        tap(gameKey(FIRE));
        assertEquals("zone 1 takes two", 1, enemy.attrs[9]);
        int y = GameEngine.cameraY;
        ticks(3);
        // The recoil lifts the camera 15 pixels over three ticks.
        assertEquals("recoil", y - 15, GameEngine.cameraY);
        ticks(4);
        tap(Canvas.KEY_NUM0);
        ticks(1);
        assertEquals(38, p.state);
        assertFalse(p.busy);
    }

    @Test
    public void aShotAtACrateBreaksItIntoABoxAndANearMissFlashes() throws Exception {
        Character p = enter(5, 38);
        Sprite enemy = GameEngine.sprites[0];
        Sprite crate = GameEngine.sprites[1];
        tap(gameKey(FIRE));
        ticks(12);
        // Raising the camera 18 pixels makes the shot miss: the enemy keeps 3 and the near miss
        // sets hitFlash to 2.
        GameEngine.cameraY -= 18;
        Sprite.hitFlash = 0;
        tap(gameKey(FIRE));
        assertEquals(3, enemy.attrs[9]);
        assertEquals(2, Sprite.hitFlash);
        ticks(8);
        GameEngine.cameraX2 = (crate.x >> 8) - 64;
        GameEngine.cameraY = (crate.y >> 8) - 6 - 51;
        tap(gameKey(FIRE));
        // A kind 19 sprite hurt by a shot is removed and a kind 3 box is appended at its x, so it
        // is the last sprite.
        assertFalse(crate.isAlive());
        Sprite box = GameEngine.sprites[GameEngine.spriteCount - 1];
        assertEquals(3, box.kind);
        assertEquals(crate.x, box.x);
    }

    @Test
    public void lockOnShotDefeatsTheFocusAndEndsTheMode() throws Exception {
        Character p = enter(6, 38);
        Sprite focus = GameEngine.sprites[2];
        GameEngine.sprites[1].remove();
        assertEquals(0, p.pendingState);
        press(gameKey(RIGHT));
        ticks(12);
        release(gameKey(RIGHT));
        ticks(12);
        assertSame(focus, p.target);
        // Each shot moves pendingState from 0 to 1 at the tap and to 2 a tick later, and takes one
        // point of the focus's attrs[1]; it starts at 2, so the second shot removes the focus,
        // pendingState ends at -1 and the player is back in state 1.
        for (int shot = 0; shot < 2; shot++) {
            assertEquals(0, p.pendingState);
            tap(gameKey(FIRE));
            assertEquals(1, p.pendingState);
            assertEquals(4, focus.state);
            assertEquals(2, focus.getAnimation());
            ticks(1);
            assertEquals(2, p.pendingState);
            ticks(13);
            assertEquals(1 - shot, focus.attrs[1]);
            ticks(12);
        }
        assertEquals(-1, p.pendingState);
        assertEquals(1, p.state);
    }

    @Test
    public void mountedGunMovesItsCrosshairAndFiresAtIt() throws Exception {
        Character p = enter(7, 72);
        Sprite gun = p.gfx;
        assertEquals(20, gun.kind);
        int x = gun.attrs[18];
        press(gameKey(RIGHT));
        ticks(2);
        // The crosshair moves 3328 (13 pixels) a tick and stops 1792 (7 pixels) inside the view's
        // right edge.
        assertEquals(x + 2 * 3328, gun.attrs[18]);
        ticks(5);
        assertEquals(GameEngine.viewBounds[2] - 1792, gun.attrs[18]);
        release(gameKey(RIGHT));
        press(gameKey(DOWN));
        ticks(10);
        release(gameKey(DOWN));
        assertEquals(GameEngine.viewBounds[3] - 1792, gun.attrs[19]);
        int anim = gun.getAnimation();
        assertTrue(anim >= 5 && anim <= 8);
        int shots = 0;
        for (int i = 0; i < GameEngine.spriteCount; i++) {
            Sprite s = GameEngine.sprites[i];
            if (s.kind == Sprite.SHOT && s.isAlive()) {
                shots++;
                // With the crosshair held in the bottom right corner, every live shot flies right
                // and down.
                assertTrue("toward the crosshair", s.speedX > 0 && s.speedY > 0);
            }
        }
        assertTrue(shots > 0);
    }
}
