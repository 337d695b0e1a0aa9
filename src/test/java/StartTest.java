/*
 * Covers the level start, HUD painting, walking and Waypoint. Paint tests draw into a 176 by 220
 * offscreen image and check single pixels, which shows which parts of the HUD are redrawn on each
 * paint. Parts of the HUD are redrawn only after GameEngine.needsNote or needsMenu is set, so a
 * test changes the player's attributes, paints, and checks that the pixel stays old until the flag
 * is raised. The walking tests hold arrow or number keys for a set count of ticks and check the
 * tile the wall stops the player on.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import org.junit.Test;

/** The start, the HUD, walking, and the waypoint. */
public class StartTest extends Harness {
    @Test
    public void startOpensTheLevelAndThePlayerStands() throws Exception {
        Character p = load("/level.txt");
        // Before the first tick the player stays in state 0; that tick moves it to state 1.
        assertEquals(0, p.state);
        assertTrue("sprites of the shipped level", GameEngine.spriteCount > 5);
        ticks(1);
        assertEquals(1, p.state);
        assertEquals(0, p.getAnimation());
        assertEquals(2, p.lane);
        // Lane 2 puts laneTable entries 14 and 18 into attrs 9 and 10.
        assertEquals(Character.laneTable[14], p.attrs[9]);
        assertEquals(Character.laneTable[18], p.attrs[10]);
        assertEquals(2, p.attrs[11]);
        assertEquals(GameEngine.cameraBounds[2], Character.edgeLimits[2]);
        // attrs[6] starts equal to the player's x.
        assertEquals(p.x, p.attrs[6]);
    }

    /** Reads the pixel at x, y of what paint draws. */
    private static int pixel(Image screen, int x, int y) {
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Alpha is dropped so the checks compare plain RGB.
        return rgb[0] & 0xffffff;
    }

    @Test
    public void hudShowsHealthCountAndSpecialsWhenFlagged() throws Exception {
        Character p = load("/walk.txt");
        ticks(1);
        Image screen = Image.createImage(176, 220);
        engine.paint(screen.getGraphics());
        assertEquals(0xe02020, pixel(screen, 45, 5));
        assertEquals(0x40c0ff, pixel(screen, 10, 16));
        assertEquals("no third special", 0x202020, pixel(screen, 17, 16));
        p.attrs[2] = 5;
        engine.paint(screen.getGraphics());
        // Without needsNote, the health bar keeps the colour it was last painted in.
        assertEquals("health is redrawn only when flagged", 0xe02020, pixel(screen, 45, 5));
        GameEngine.needsNote = true;
        p.attrs[11] = 3;
        engine.paint(screen.getGraphics());
        assertEquals(0xe02020, pixel(screen, 20, 5));
        // With needsNote set, the bar of health 5 ends before x 45, where the dark colour now
        // shows.
        assertEquals(0x500000, pixel(screen, 45, 5));
        // attrs[11] is already 3, but the third special appears only after needsMenu.
        assertEquals("specials wait for their flag", 0x202020, pixel(screen, 17, 16));
        GameEngine.needsMenu = true;
        engine.paint(screen.getGraphics());
        assertEquals(0x40c0ff, pixel(screen, 17, 16));
    }

    @Test
    public void startScreenShowsTheSpecialsWhenPaintedBeforeTheFirstTick() throws Exception {
        load("/walk.txt");
        Image screen = Image.createImage(176, 220);
        engine.paint(screen.getGraphics());
        ticks(1);
        // A paint before the first tick must not use up the specials' first draw.
        engine.paint(screen.getGraphics());
        assertEquals(0x40c0ff, pixel(screen, 10, 16));
    }

    @Test
    public void arrowsWalkUntilTheWallStopsThem() throws Exception {
        Character p = load("/walk.txt");
        ticks(1);
        press(gameKey(DOWN));
        ticks(15);
        assertEquals(2, p.state);
        assertEquals(7, tileY(p));
        release(gameKey(DOWN));
        ticks(1);
        assertEquals(1, p.state);
        press(gameKey(RIGHT));
        ticks(40);
        // Holding right for 40 ticks stops at column 10, facing right; holding left for 60 ticks
        // stops at column 1.
        assertEquals(10, tileX(p));
        assertFalse(p.isFacingLeft());
        release(gameKey(RIGHT));
        press(gameKey(LEFT));
        ticks(60);
        assertEquals(1, tileX(p));
        assertTrue(p.isFacingLeft());
    }

    @Test
    public void theWalkDownFromTheStartStopsAboveTheWall() throws Exception {
        Character p = load("/level.txt");
        ticks(1);
        press(gameKey(DOWN));
        ticks(40);
        assertEquals(8, tileY(p));
        // Row 9 starts at 9 * 11 = 99 pixels, so the feet stay above it.
        assertTrue("feet not in the wall", (p.y >> 8) < 99);
    }

    @Test
    public void mapEdgeStopsTheHead() throws Exception {
        Character p = load("/walk.txt");
        ticks(1);
        press(gameKey(UP));
        ticks(30);
        // bounds[1] is the head's top edge; it is kept at -5 pixels or below the map top.
        assertTrue("the head stays inside the map", p.bounds[1] >> 8 >= -5);
        assertTrue(p.y >> 8 < 56);
    }

    @Test
    public void numberKeysWalkDiagonally() throws Exception {
        Character p = load("/walk.txt");
        ticks(1);
        int x = p.x;
        int y = p.y;
        // KEY_NUM7 moves left and down and turns the player left; KEY_NUM3 then moves up and
        // right.
        press(Canvas.KEY_NUM7);
        ticks(4);
        assertTrue(p.x < x);
        assertTrue(p.y > y);
        assertTrue(p.isFacingLeft());
        release(Canvas.KEY_NUM7);
        press(Canvas.KEY_NUM3);
        ticks(8);
        assertTrue(p.y < y);
        assertFalse(p.isFacingLeft());
    }

    @Test
    public void sideNudgeSlidesRoundTheCorner() throws Exception {
        Character p = load("/walk.txt");
        // The player starts at the centre of row 4, level with a wall that hangs from above.
        p.y = 4 * 11 + 5 << 8;
        ticks(1);
        press(gameKey(RIGHT));
        ticks(40);
        assertTrue("past the hanging wall", tileX(p) > 6);
        assertTrue("slid down round it", tileY(p) >= 5);
    }

    @Test
    public void waypointPrintsWholeUnitsAndReleasesItsChain() {
        Waypoint a = new Waypoint(2560, 513);
        // 2560 >> 8 = 10 and 513 >> 8 = 2, so the fractional byte is dropped from the text.
        assertEquals("x:10 y:2", a.toString());
        Waypoint b = new Waypoint();
        Waypoint c = new Waypoint();
        a.parent = b;
        b.parent = c;
        // Releasing a's parent also clears b's, so the whole chain is let go.
        a.releaseParent();
        assertNull(a.parent);
        assertNull(b.parent);
    }
}
