/*
 * Runs the player through multi-step moves on the crawl, cross, vcross and moves levels. The
 * helpers place the player at a tile centre, (t * 11 + 5) << 8, then hold a key so that the
 * level's tiles and events start a move. until() then waits for each state of the move in turn;
 * between states the tests check animation numbers, facing and the landing tile or the exact
 * fixed-point distance moved. Keys stay pressed until a test releases them, so each test lets go
 * before it expects the player to settle back in state 1.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Crawling, crossing, the moves the level's events start, the stance. */
public class MoveTest extends Harness {
    /** Puts the player at the west end of a row of the moves level and walks it right. */
    private static Character walkInto(int row) throws Exception {
        Character p = load("/moves.txt");
        // Row 2 gives (2 * 11 + 5) << 8 = 6912, the centre of that tile row.
        p.y = row * 11 + 5 << 8;
        ticks(1);
        press(gameKey(RIGHT));
        // The right key is left held; the caller releases it once the move has started.
        return p;
    }

    /** Loads the level with the player moved to the centre of the tile. */
    private static Character loadAt(String level, int tx, int ty) throws Exception {
        // No tick runs here, so callers can change more state before the first tick.
        Character p = load(level);
        p.x = tx * 11 + 5 << 8;
        p.y = ty * 11 + 5 << 8;
        return p;
    }

    @Test
    public void crawlUpTheColumnAndStepOffAtItsEnd() throws Exception {
        Character p = load("/crawl.txt");
        ticks(1);
        press(gameKey(RIGHT));
        // Holding right reaches state 4 at column 3, with animation 4.
        until(p, 4, 20);
        assertEquals(3, tileX(p));
        assertEquals(4, p.getAnimation());
        release(gameKey(RIGHT));
        press(gameKey(UP));
        until(p, 5, 10);
        assertEquals(6, p.getAnimation());
        // The climb ends back in state 1 with animation 7 and facing 1, on row 4.
        until(p, 1, 60);
        assertEquals(7, p.getAnimation());
        assertEquals(1, p.facing);
        ticks(2);
        release(gameKey(UP));
        ticks(2);
        assertEquals(1, p.state);
        assertEquals("off the crawl tiles", 4, tileY(p));
        assertEquals(3, tileX(p));
    }

    @Test
    public void stepOffTheSideDoesNotCrouchAgain() throws Exception {
        Character p = loadAt("/crawl.txt", 3, 6);
        ticks(1);
        press(gameKey(LEFT));
        until(p, 4, 5);
        until(p, 1, 10);
        // For ten ticks after leaving the crawl to the side, state 4 must not come back.
        for (int i = 0; i < 10; i++) {
            GameEngine.tick();
            assertNotEquals("crouched again at " + tileX(p) + "," + tileY(p), 4, p.state);
        }
        assertTrue("walked on left", tileX(p) < 3);
    }

    @Test
    public void sideHoldPlaysTheKeyEventIntoState12() throws Exception {
        Character p = loadAt("/crawl.txt", 6, 8);
        ticks(1);
        press(gameKey(LEFT));
        until(p, 4, 30);
        until(p, 6, 20);
        assertEquals(2, p.facing);
        // The side hold goes from state 4 through state 6 (facing 2) to state 12 with animation
        // 55; letting go slides the player left.
        until(p, 12, 20);
        assertEquals(55, p.getAnimation());
        int x = p.x;
        release(gameKey(LEFT));
        until(p, 1, 20);
        assertTrue("slid left", p.x < x);
    }

    @Test
    public void crossJumpsTheGapToTheFloorBeyond() throws Exception {
        Character p = load("/cross.txt");
        ticks(1);
        press(gameKey(LEFT));
        until(p, 4, 20);
        // The cross runs through states 4, 13, 8 (animation 24) and 2, and ends on tile 2, 6.
        until(p, 13, 20);
        until(p, 8, 20);
        assertEquals(24, p.getAnimation());
        until(p, 2, 20);
        assertEquals(2, tileX(p));
        assertEquals(6, tileY(p));
    }

    /** Crosses from the crawl end over the gap in the direction of the key; returns the row. */
    private static int crossVertically(int key) throws Exception {
        // Each call reloads the level, so two calls in one test start from the same place.
        Character p = load("/vcross.txt");
        ticks(1);
        press(gameKey(LEFT));
        until(p, 13, 30);
        release(gameKey(LEFT));
        press(gameKey(key));
        until(p, 8, 20);
        assertEquals(25, p.getAnimation());
        until(p, 1, 20);
        release(gameKey(key));
        assertEquals(3, tileX(p));
        return tileY(p);
    }

    @Test
    public void crossUpAndDownLandsThreeRowsAway() throws Exception {
        // Up lands on row 2 and down on row 8, both in column 3.
        assertEquals(2, crossVertically(UP));
        assertEquals(8, crossVertically(DOWN));
    }

    @Test
    public void diagonalStepGoesUpAndAcross() throws Exception {
        Character p = loadAt("/cross.txt", 5, 3);
        ticks(1);
        press(gameKey(RIGHT));
        until(p, 4, 20);
        assertEquals(7, tileX(p));
        release(gameKey(RIGHT));
        press(gameKey(UP));
        // State 16, and ten ticks later the player stands one column left and on row 2.
        until(p, 16, 20);
        ticks(10);
        assertEquals(6, tileX(p));
        assertEquals(2, tileY(p));
    }

    @Test
    public void jumpEventJumpsForwardAndLands() throws Exception {
        Character p = walkInto(2);
        until(p, 23, 20);
        release(gameKey(RIGHT));
        // The jump event sets turnDir to 2, then goes through state 24 (animation 44) and state 12
        // (animation 55) to column 7 or beyond.
        assertEquals(2, p.turnDir);
        until(p, 24, 10);
        assertEquals(44, p.getAnimation());
        until(p, 12, 20);
        assertEquals(55, p.getAnimation());
        until(p, 1, 20);
        assertTrue(tileX(p) >= 7);
    }

    @Test
    public void dropFallsIntoThePitAndLands() throws Exception {
        Character p = walkInto(17);
        until(p, 30, 20);
        release(gameKey(RIGHT));
        until(p, 29, 10);
        assertEquals(52, p.getAnimation());
        until(p, 25, 20);
        // The drop goes 30, 29 (animation 52), then 25 on row 19 with vertical speed zeroed.
        assertEquals(19, tileY(p));
        assertEquals(0, p.speedY);
        until(p, 12, 10);
        until(p, 1, 20);
    }

    @Test
    public void climbOverMovesSixteenPixelsOn() throws Exception {
        Character p = walkInto(5);
        until(p, 26, 20);
        release(gameKey(RIGHT));
        int x = p.x;
        until(p, 27, 10);
        assertEquals(54, p.getAnimation());
        until(p, 28, 2);
        until(p, 1, 10);
        // 4096 is exactly 16 pixels in fixed point.
        assertEquals(x + 4096, p.x);
    }

    @Test
    public void longJumpMovesTwentySevenPixelsAndSlides() throws Exception {
        Character p = walkInto(8);
        until(p, 73, 20);
        release(gameKey(RIGHT));
        int x = p.x;
        until(p, 12, 10);
        // By state 12 the long jump has moved exactly 6912, which is 27 pixels.
        assertEquals(x + 6912, p.x);
        until(p, 1, 10);
    }

    @Test
    public void recoilMovesBackThenIgnoresHits() throws Exception {
        Character p = walkInto(11);
        until(p, 50, 20);
        release(gameKey(RIGHT));
        int x = p.x;
        until(p, 1, 10);
        assertTrue(p.x < x);
        // The player is its own attacker here; health staying at 10 shows the hit is ignored.
        p.takeHit(p, 3, 0);
        assertEquals(10, p.attrs[2]);
    }

    @Test
    public void state71PlaysItsAnimationAndReturns() throws Exception {
        Character p = walkInto(13);
        until(p, 71, 20);
        release(gameKey(RIGHT));
        ticks(1);
        // A tick after state 71 the animation is 67.
        assertEquals(67, p.getAnimation());
        until(p, 1, 10);
    }

    @Test
    public void stanceMovesAtFixedSpeedsAndAttacksReturnToIt() throws Exception {
        Character p = walkInto(15);
        until(p, 34, 20);
        // The stance goes from 34 to 35 on the next tick; a held right key then moves 1280, which
        // is 5 pixels, per tick.
        ticks(1);
        assertEquals(35, p.state);
        int x = p.x;
        ticks(1);
        assertEquals(x + 1280, p.x);
        release(gameKey(RIGHT));
        press(gameKey(DOWN));
        ticks(1);
        // Down sets speedY to 1024, 4 pixels a tick; releasing it returns to state 34, and fire
        // gives state 3 and then 34 again.
        assertEquals(1024, p.speedY);
        release(gameKey(DOWN));
        ticks(1);
        assertEquals(34, p.state);
        press(gameKey(FIRE));
        ticks(1);
        assertEquals(3, p.state);
        release(gameKey(FIRE));
        until(p, 34, 10);
    }

    @Test
    public void platformCarriesThePlayerWhileOnIt() throws Exception {
        Character p = loadAt("/moves.txt", 12, 3);
        // Two ticks let the player land on the platform; each of the next four ticks carries it
        // 256, one pixel.
        ticks(2);
        assertNotNull(p.platform);
        int x = p.x;
        ticks(4);
        assertEquals(x + 4 * 256, p.x);
        press(gameKey(DOWN));
        ticks(10);
        assertNull(p.platform);
    }

    @Test
    public void platformTurnsBeforeItsRiderMeetsTheWall() throws Exception {
        Character p = loadAt("/moves.txt", 13, 3);
        for (int i = 0; i < 80; i++) {
            GameEngine.tick();
            // Over 80 ticks the tile under the feet keeps the value 1, so the platform turns
            // before the wall.
            assertEquals("feet on the floor", 1, GameEngine.getTileValueScaled(p.x >> 8, p.y >> 8));
        }
    }
}
