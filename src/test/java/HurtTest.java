/*
 * Checks how the player takes damage on the hurt test level. Each test reloads the level through
 * hurt() and then either walks into the first sprite or calls takeHit directly, giving an
 * attacker, an amount and a reaction code. It then ticks the engine to watch the recoil,
 * regeneration, death or restart play out. All of the asserted state is static engine state that
 * persists between ticks: player, sprites, counters and inputLocked. Because of that, each check
 * reads it right after the call or tick that changed it.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;
import org.junit.Test;

/** Contact damage, takeHit's reactions, immunity, regeneration, death and resume. */
public class HurtTest extends Harness {
    /**
     * The first sprite of the hurt level is the attacker in most tests; the recoil test relies on
     * it standing east of the player.
     */
    private static Sprite enemy() {
        return GameEngine.sprites[0];
    }

    private static Character hurt() throws Exception {
        Character p = load("/hurt.txt");
        // One tick runs before any hit, so the player has left its load state when damage is
        // applied.
        ticks(1);
        return p;
    }

    @Test
    public void walkingIntoAHarmfulSpriteHurtsOnceAndFlashes() throws Exception {
        Character p = hurt();
        press(gameKey(RIGHT));
        ticks(12);
        release(gameKey(RIGHT));
        // Health starts at 10; the expected value goes through Sprite.damageFor(1) rather than a
        // literal, so it follows that formula.
        assertEquals(10 - Sprite.damageFor(1), p.attrs[2]);
        assertEquals(2, enemy().state);
        // Health is unchanged five ticks later, so the contact counts as a single hit.
        ticks(5);
        assertEquals(10 - Sprite.damageFor(1), p.attrs[2]);
    }

    @Test
    public void damageFlashIsPainted() throws Exception {
        Character p = hurt();
        p.takeHit(enemy(), 1, 0);
        Image screen = Image.createImage(176, 220);
        engine.paint(screen.getGraphics());
        int[] rgb = new int[1];
        // The pixel read is at x 0, 50 pixels below the HUD; alpha is masked off and pure red is
        // expected.
        screen.getRGB(rgb, 0, 1, 0, GameEngine.HUD_H + 50, 1, 1);
        assertEquals(0xff0000, rgb[0] & 0xffffff);
    }

    @Test
    public void healthComesBackAfterTheDelay() throws Exception {
        Character p = hurt();
        p.takeHit(enemy(), 3, 0);
        assertEquals(7, p.attrs[2]);
        // No health comes back for 31 ticks; the 32nd tick gives one point, and five more reach
        // 10, where it stops.
        ticks(31);
        assertEquals(7, p.attrs[2]);
        ticks(1);
        assertEquals(8, p.attrs[2]);
        ticks(5);
        assertEquals(10, p.attrs[2]);
        ticks(1);
        assertEquals(10, p.attrs[2]);
    }

    @Test
    public void heightLimitedSpritesMissACrawlingPlayer() throws Exception {
        Character p = hurt();
        p.x = enemy().x;
        p.y = enemy().y;
        p.state = 4;
        // 5120 is 20 pixels in the 8-bit fixed point used for positions.
        p.height = 5120;
        enemy().heightLimited = true;
        ticks(1);
        assertEquals(10, p.attrs[2]);
        enemy().heightLimited = false;
        ticks(1);
        // With the limit off, the same overlap costs two points, 10 to 8.
        assertEquals(8, p.attrs[2]);
    }

    @Test
    public void recoilReactionsTurnTowardTheAttacker() throws Exception {
        Character p = hurt();
        // Reaction 2 gives state 9 with animation 21 and turns the player toward the attacker.
        p.takeHit(enemy(), 1, 2);
        assertEquals(9, p.state);
        assertEquals(21, p.getAnimation());
        assertFalse("the attacker is to the east", p.isFacingLeft());
        p.takeHit(enemy(), 1, 3);
        assertEquals("no hit in the recoil", 9, p.attrs[2]);
        // After seven ticks the player is back in state 1; a later reaction 8 keeps the left
        // facing set just before it.
        ticks(7);
        assertEquals(1, p.state);
        p.setFacingLeft(true);
        p.takeHit(enemy(), 1, 8);
        assertEquals(9, p.state);
        assertTrue(p.isFacingLeft());
    }

    @Test
    public void id9PushesAwayUnlessATileBlocks() throws Exception {
        Character p = hurt();
        Sprite below = GameEngine.spawnSprite(p.x, p.y + (20 << 8), 1, 0);
        // The attacker is 20 pixels (20 << 8) below, so reaction 9 sets accelY to -1792, away from
        // it.
        p.takeHit(below, 1, 9);
        assertEquals(-1792, p.accelY);
        p.accelY = 0;
        // (1 * 11 + 5) << 8 = 4096 puts the player at the centre of tile row 1, under a wall.
        p.y = 1 * 11 + 5 << 8;
        Sprite under = GameEngine.spawnSprite(p.x, p.y + (20 << 8), 1, 0);
        p.takeHit(under, 1, 9);
        assertEquals("the wall above blocks the push", 0, p.accelY);
        under.kind = 5;
        p.takeHit(under, 1, 9);
        assertEquals("a kind 5 attacker pushes down", 1792, p.accelY);
    }

    @Test
    public void kind2AttackerFacingThePlayerTurnsItAndDropsTheTarget() throws Exception {
        Character p = hurt();
        // A second tick lets the player pick a target first, so the test can see it cleared.
        ticks(1);
        assertNotNull(p.target);
        Sprite hazard = GameEngine.spawnSprite(p.x, p.y, 2, 0);
        hazard.attrs[3] = 1;
        p.takeHit(hazard, 1, 0);
        assertNull(p.target);
        assertTrue(p.isFacingLeft());
        assertTrue(Character.warned);
    }

    @Test
    public void noReactionWhileCrossingAndHalfDamageAtTheGun() throws Exception {
        Character p = hurt();
        p.state = 13;
        p.takeHit(enemy(), 2, 3);
        assertEquals(13, p.state);
        // In state 13 the damage of 2 still lands (10 to 8) but the state is left alone.
        assertEquals(8, p.attrs[2]);
        p.state = 72;
        p.gfx = GameEngine.spawnSprite(p.x, p.y, 20, 10);
        p.takeHit(enemy(), 7, 0);
        // In state 72 with a gfx sprite, 7 damage costs only 3: 8 to 5.
        assertEquals(5, p.attrs[2]);
        ticks(40);
        assertEquals("no health comes back at the gun", 5, p.attrs[2]);
    }

    @Test
    public void atZeroThePlayerDiesAndTheGameResumes() throws Exception {
        Character p = hurt();
        int deaths = GameEngine.counters[0];
        // Reaction 5 drops health to 0 even though the amount is 1.
        p.takeHit(enemy(), 1, 5);
        assertEquals(0, p.attrs[2]);
        assertEquals(19, p.state);
        assertEquals(23, p.getAnimation());
        assertTrue(GameEngine.inputLocked);
        assertEquals(deaths + 1, GameEngine.counters[0]);
        press(gameKey(RIGHT));
        ticks(1);
        // With input locked, the held right key leaves speedX at 0.
        assertEquals(0, p.speedX);
        p.setState(1);
        assertEquals("state 19 is final", 19, p.state);
        // Nine more ticks after the death bring in a new player object at full health in state 0,
        // with input unlocked.
        ticks(9);
        Character fresh = GameEngine.player;
        assertNotSame(p, fresh);
        assertFalse(GameEngine.inputLocked);
        assertEquals(10, fresh.attrs[2]);
        assertEquals(0, fresh.state);
    }
}
