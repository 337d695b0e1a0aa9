/*
 * Checks the fight level: attacks spend the count in attrs[9], a reload refills it from the
 * reserve in attrs[10], soft keys -6 and -7 change lanes with values from Character.laneTable,
 * fire next to an enemy grabs it, the star key spends a special from attrs[11] and the pound key
 * moves the lock-on. Both helpers scan the sprite array, where removed sprites stay until
 * replaced, so shots counts only live ones.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

/** Attack, grab, reload, lanes, the special and the lock-on. */
public class CombatTest extends Harness {
    /**
     * Linear search by id; null when no sprite has it.
     */
    private static Sprite sprite(int id) {
        for (int i = 0; i < GameEngine.spriteCount; i++) {
            if (GameEngine.sprites[i].id == id) {
                return GameEngine.sprites[i];
            }
        }
        return null;
    }

    private static int shots() {
        int n = 0;
        for (int i = 0; i < GameEngine.spriteCount; i++) {
            if (GameEngine.sprites[i].kind == Sprite.SHOT && GameEngine.sprites[i].isAlive()) {
                n++;
            }
        }
        return n;
    }

    private static Character fight() throws Exception {
        Character p = load("/fight.txt");
        // Two ticks let the player pick its first target before any key is read.
        ticks(2);
        return p;
    }

    @Test
    public void attackSpendsTheCostAndItsShotHurtsTheTarget() throws Exception {
        Character p = fight();
        Sprite enemy = sprite(1);
        assertSame(enemy, p.target);
        press(gameKey(FIRE));
        ticks(1);
        assertEquals(3, p.state);
        assertEquals(9, p.getAnimation());
        // One attack spends one of the 12 in the count.
        assertEquals(11, p.attrs[9]);
        release(gameKey(FIRE));
        ticks(2);
        assertEquals(1, shots());
        ticks(10);
        // Two ticks after the attack one shot is out; ten ticks later it has hit, taking the enemy
        // from 3 to 2 and removing itself, and the player is back in state 1.
        assertEquals(2, enemy.attrs[9]);
        assertEquals(0, shots());
        assertEquals(1, p.state);
    }

    @Test
    public void holdingFireChainsAttacksUntilTheTargetIsSpent() throws Exception {
        Character p = fight();
        Sprite enemy = sprite(1);
        press(gameKey(FIRE));
        ticks(30);
        assertFalse(enemy.isAlive());
        // Held fire chains attacks: three hits remove an enemy of 3, so at least three of the 12
        // are spent.
        assertTrue(p.attrs[9] <= 9);
        release(gameKey(FIRE));
        ticks(20);
        assertNotSame(enemy, p.target);
    }

    @Test
    public void withoutATargetTheShotFliesAhead() throws Exception {
        Character p = fight();
        sprite(1).remove();
        p.setFacingLeft(true);
        ticks(1);
        // A removed target is dropped and nothing else stands in front while the player faces
        // left.
        assertNull(p.target);
        tap(gameKey(FIRE));
        ticks(2);
        Sprite shot = GameEngine.sprites[GameEngine.spriteCount - 1];
        assertEquals(Sprite.SHOT, shot.kind);
        assertTrue(shot.speedX < 0);
        // With no target the shot goes straight ahead in the facing direction, with no vertical
        // speed.
        assertEquals(0, shot.speedY);
    }

    @Test
    public void noCountNoAttack() throws Exception {
        Character p = fight();
        p.attrs[9] = 0;
        p.attrs[10] = 0;
        tap(gameKey(FIRE));
        // With both count and reserve at zero, fire neither attacks nor starts a reload (state
        // 17).
        assertEquals(1, p.state);
        assertEquals(0, p.attrs[9]);
        assertEquals(0, p.attrs[10]);
        ticks(5);
        assertEquals(0, shots());
        assertEquals(1, p.state);
    }

    @Test
    public void fireNextToAnEnemyGrabsItForFree() throws Exception {
        Character p = fight();
        Sprite enemy = sprite(1);
        // 15 pixels ahead is within grab reach; the grab costs nothing from the count and adds one
        // to counters[3].
        enemy.x = p.x + (15 << 8);
        ticks(1);
        int grabs = GameEngine.counters[3];
        tap(gameKey(FIRE));
        assertEquals(20, p.state);
        assertEquals(18, p.getAnimation());
        assertEquals(21, enemy.state);
        assertEquals(12, p.attrs[9]);
        assertEquals(grabs + 1, GameEngine.counters[3]);
        ticks(10);
        assertEquals(1, p.state);
    }

    @Test
    public void emptyCountReloadsFromTheReserve() throws Exception {
        Character p = fight();
        p.attrs[9] = 0;
        ticks(1);
        // An empty count starts a reload at once, with the overlay set to hudSprites[4].
        assertEquals(17, p.state);
        assertSame(GameEngine.hudSprites[4], p.overlay.getImage());
        ticks(29);
        assertEquals(17, p.state);
        ticks(1);
        assertEquals(1, p.state);
        // The reload lasts 30 ticks in state 17; the reserve of 30 gives 12 to the count and keeps
        // 18.
        assertEquals(12, p.attrs[9]);
        assertEquals(18, p.attrs[10]);
        assertNull(p.overlay);
    }

    @Test
    public void reserveSmallerThanTheGapMovesInWholeAndThenBothStayEmpty() throws Exception {
        Character p = fight();
        p.attrs[9] = 0;
        p.attrs[10] = 5;
        ticks(31);
        // A reserve of 5, below the gap of 12, moves in whole: count 5, reserve 0; once both are
        // empty the player stays in state 1 instead of reloading.
        assertEquals(5, p.attrs[9]);
        assertEquals(0, p.attrs[10]);
        p.attrs[9] = 0;
        ticks(1);
        assertEquals(1, p.state);
        assertEquals(0, p.attrs[9]);
        assertEquals(0, p.attrs[10]);
    }

    @Test
    public void lane1LocksSwitchingAndItsReserveOfMinusOneNeverRunsOut() throws Exception {
        Character p = fight();
        // Three lane-key taps, each given 10 ticks for the indicator to clear, end on lane 1.
        for (int i = 0; i < 3; i++) {
            tap(-6);
            ticks(10);
        }
        assertEquals(1, p.lane);
        assertEquals(-1, p.attrs[10]);
        tap(-6);
        tap(-7);
        assertEquals(1, p.lane);
        p.attrs[9] = 0;
        // Lane 1's reload takes laneTable[9] ticks and fills to laneTable[7], while its reserve of
        // -1 stays unchanged; neither soft key leaves lane 1.
        ticks(1 + Character.laneTable[9]);
        assertEquals(Character.laneTable[7], p.attrs[9]);
        assertEquals(-1, p.attrs[10]);
    }

    @Test
    public void laneKeySelectsTheNextLaneAndTheSwapKeyGoesBack() throws Exception {
        Character p = fight();
        p.attrs[9] = 7;
        tap(-6);
        assertEquals(3, p.lane);
        assertEquals(2, p.prevLane);
        // Lane 3 takes its count from laneTable[21] and its reserve from laneTable[25].
        assertEquals(Character.laneTable[21], p.attrs[9]);
        assertEquals(Character.laneTable[25], p.attrs[10]);
        assertNotNull(GameEngine.laneIndicator);
        tap(-7);
        // While the lane indicator shows, the swap key is ignored.
        assertEquals("the swap waits for the indicator", 3, p.lane);
        ticks(10);
        assertNull(GameEngine.laneIndicator);
        tap(-7);
        assertEquals(2, p.lane);
        assertEquals(3, p.prevLane);
        assertEquals(7, p.attrs[9]);
        // Swapping back to lane 2 restores its count of 7, and attrs[17] keeps lane 3's count.
        assertEquals(Character.laneTable[21], p.attrs[17]);
    }

    @Test
    public void brokenCrateLeavesABoxThatAddsLane2sReserve() throws Exception {
        Character p = fight();
        Sprite crate = sprite(2);
        crate.hurt(1);
        assertFalse(crate.isAlive());
        Sprite box = GameEngine.sprites[GameEngine.spriteCount - 1];
        assertEquals(3, box.kind);
        box.x = p.x + (20 << 8);
        box.y = p.y;
        ticks(1);
        press(gameKey(RIGHT));
        ticks(6);
        assertFalse(box.isAlive());
        // Walking onto the box removes it and adds laneTable[18] to lane 2's reserve of 30.
        assertEquals(30 + Character.laneTable[18], p.attrs[10]);
    }

    @Test
    public void specialSpendsOneAndFiresAtTheTarget() throws Exception {
        Character p = fight();
        Sprite enemy = sprite(1);
        tap(Canvas.KEY_STAR);
        assertEquals(39, p.state);
        // The special starts state 39 with animation 65 and spends one of the two specials; with
        // none left the star key does nothing.
        assertEquals(1, p.attrs[11]);
        assertEquals(65, p.getAnimation());
        ticks(12);
        assertEquals(1, p.state);
        assertTrue(enemy.attrs[9] < 3);
        p.attrs[11] = 0;
        tap(Canvas.KEY_STAR);
        assertEquals(1, p.state);
    }

    @Test
    public void lockOnKeepsTheNearestInFrontAndMovesToTheNext() throws Exception {
        Character p = fight();
        Sprite near = sprite(1);
        Sprite far = GameEngine.spawnSprite(near.x + (30 << 8), near.y, 1, 0);
        far.attrs[9] = 3;
        Sprite behind = GameEngine.spawnSprite(p.x - (20 << 8), p.y, 1, 0);
        behind.attrs[9] = 3;
        sprite(2).remove();
        // The crate is removed so that only enemies compete for the lock-on.
        ticks(1);
        assertSame(near, p.target);
        tap(Canvas.KEY_POUND);
        assertSame(far, p.target);
        far.remove();
        ticks(2);
        assertSame(near, p.target);
        near.remove();
        ticks(1);
        // The enemy behind is never taken because canTarget accepts only sprites on the side the
        // player faces.
        assertNull("removed targets drop, and the one behind is not taken", p.target);
    }

    @Test
    public void aCrowdOfMoreThanEightInReachKeepsTheNearest() throws Exception {
        Character p = fight();
        Sprite near = sprite(1);
        for (int i = 1; i <= 9; i++) {
            // i << 10 is i * 4 pixels, so nine more enemies stand packed beyond the nearest, ten
            // in all.
            GameEngine.spawnSprite(near.x + (i << 10), near.y, 1, 0).attrs[9] = 3;
        }
        ticks(1);
        assertSame(near, p.target);
    }
}
