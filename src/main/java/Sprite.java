import javax.microedition.lcdui.Graphics;

/**
 * Anything placed in the level: the player's base class, enemies, crates, boxes, platforms, the
 * mounted gun, shots and explosions. x and y are 8.8 fixed point at the sprite's feet; bounds,
 * hitBox, bodyBox and attackBox are {left, top, right, bottom} in fixed point, refreshed from the
 * current animation frame. Flag bit 0 is facing left, 0x8000 marks a removed sprite.
 */
class Sprite {
    static final int SHOT = 7;
    static final int EXPLOSION = 8;
    /** Ticks of the white flash that paint draws; an attack start or a near miss sets it. */
    static int hitFlash = 0;
    private static int nextId = 1;
    int id = nextId++;
    int kind;
    int state;
    int x;
    int y;
    int speedX;
    int speedY;
    int accelX;
    int accelY;
    int flags;
    int height;
    int width;
    boolean heightLimited;
    int power = 1;
    int returnState = -1;
    int drawX;
    int drawY;
    int[] attrs = new int[40];
    int[] tiles = new int[13];
    int[] bounds = new int[4];
    int[] hitBox = new int[4];
    int[] bodyBox = new int[4];
    int[] attackBox = new int[4];
    DrawBuffer focusObject;
    DrawBuffer overlay;
    Sprite effect;
    Sprite platform;
    Sprite gfx;
    private int event = -1;

    /** Damage of a harmful sprite's attrs[0] type; other types do none. */
    static int damageFor(int type) {
        switch (type) {
            case 1:
                return 2;
            case 5:
            case 10:
                return 3;
            case 8:
                return 4;
            case 9:
                return 1;
            case 12:
                return 6;
            case 15:
                return 10;
            default:
                return 0;
        }
    }

    /** Every code but the blocking 0, 2 and 3 can be stood on. */
    static boolean isFloor(int tile) {
        return tile != 0 && tile != 2 && tile != 3;
    }

    static boolean isExcluded(Sprite sprite) {
        return (sprite.flags & 0x8000) != 0;
    }

    static boolean isDefeated(Sprite sprite) {
        return sprite.kind == 1 && sprite.attrs[9] <= 0;
    }

    final boolean isAlive() {
        return !isExcluded(this);
    }

    final void remove() {
        flags |= 0x8000;
    }

    final boolean isFacingLeft() {
        return (flags & 1) != 0;
    }

    final void setFacingLeft(boolean left) {
        flags = left ? flags | 1 : flags & ~1;
    }

    /** A sprite is in front when it stands on the side the sprite faces. */
    final boolean canTarget(Sprite sprite) {
        return isFacingLeft() ? sprite.x <= x : sprite.x >= x;
    }

    /** Updates only what is not removed and lies within the view widened by four tiles. */
    final boolean canUpdate() {
        int[] view = GameEngine.viewBounds;
        int margin = 44 << 8;
        return isAlive() && bounds[2] >= view[0] - margin && bounds[0] <= view[2] + margin && bounds[3] >= view[1] - margin && bounds[1] <= view[3] + margin;
    }

    /** Plays anim unless it is already playing and not finished. */
    final void setAnimation(int anim, int loops) {
        if (focusObject == null) {
            focusObject = new DrawBuffer(GameEngine.sheets[kind], drawX, drawY);
        } else if (focusObject.getCurrent() == anim && !focusObject.isFinished()) {
            return;
        }
        focusObject.play(anim, loops);
        refresh();
    }

    /** Restarts anim even when it is playing. */
    final void playAction(int anim, int loops) {
        setAnimation(anim, loops);
        focusObject.play(anim, loops);
    }

    final int getAnimation() {
        return focusObject == null ? -1 : focusObject.getCurrent();
    }

    final int animLength() {
        return focusObject.length();
    }

    final int getFrame() {
        return focusObject.getFrame();
    }

    /** Screen position in the view, below the HUD bar. */
    final void updateDrawPosition() {
        drawX = (x >> 8) - GameEngine.cameraX2;
        drawY = (y >> 8) - GameEngine.cameraY;
    }

    final void beginUpdate() {
        updateDrawPosition();
        if (focusObject != null) {
            focusObject.setPosition(drawX, drawY);
        }
    }

    /** Applies acceleration to speed and speed to position, then refreshes the boxes. */
    final void endUpdate() {
        speedX += accelX;
        speedY += accelY;
        x += speedX;
        y += speedY;
        refresh();
        beginUpdate();
    }

    /** Moves by one step of the given motion; moveTo then tests the boxes at that place. */
    final void applyMotion(int accelX, int accelY, int speedX, int speedY) {
        x += speedX + accelX;
        y += speedY + accelY;
        refresh();
    }

    final void refresh() {
        int half = width << 7;
        bounds[0] = x - half;
        bounds[1] = y - height;
        bounds[2] = x + half;
        bounds[3] = y;
        computeBox(0);
        computeBox(1);
        computeBox(2);
    }

    /**
     * Box 0 (hit), 1 (body) or 2 (attack) from the current frame, mirrored when facing left.
     * Without one in the frame, the hit box is the bounds, the body box the footprint and the
     * attack box empty.
     */
    final void computeBox(int type) {
        int[] box = type == 0 ? hitBox : type == 1 ? bodyBox : attackBox;
        int[] rel = focusObject == null ? null : focusObject.frameBox(type);
        if (rel != null) {
            int left = rel[0];
            int right = rel[2];
            if (isFacingLeft()) {
                left = -rel[2];
                right = -rel[0];
            }
            box[0] = x + (left << 8);
            box[1] = y + (rel[1] << 8);
            box[2] = x + (right << 8);
            box[3] = y + (rel[3] << 8);
        } else if (type == 0) {
            System.arraycopy(bounds, 0, box, 0, 4);
        } else if (type == 1) {
            box[0] = x - 1024;
            box[1] = y - 768;
            box[2] = x + 1024;
            box[3] = y + 512;
        } else {
            box[0] = box[1] = box[2] = box[3] = 0;
        }
    }

    /**
     * Reads the tiles round the body box into tiles[0..8] (see Character.canMove) and returns the
     * one underfoot. The sides lie a walking step (1280, 5 pixels) beyond the box, and up and down
     * are read where this tick's sideways step takes the box, so that no step that canMove lets
     * through, diagonal ones included, ends inside a blocking tile.
     */
    final int scanTiles() {
        computeBox(1);
        int step = speedX >> 8;
        int left = bodyBox[0] >> 8;
        int top = (bodyBox[1] >> 8) - 5;
        int right = bodyBox[2] >> 8;
        int bottom = (bodyBox[3] >> 8) + 5;
        int px = x >> 8;
        int py = y >> 8;
        tiles[0] = GameEngine.getTileValueScaled(left - 5, py);
        tiles[1] = GameEngine.getTileValueScaled(px + step, top);
        tiles[2] = GameEngine.getTileValueScaled(right + 5, py);
        tiles[3] = GameEngine.getTileValueScaled(px + step, bottom);
        tiles[4] = GameEngine.getTileValueScaled(left + step, top);
        tiles[5] = GameEngine.getTileValueScaled(right + step, top);
        tiles[6] = GameEngine.getTileValueScaled(left + step, bottom);
        tiles[7] = GameEngine.getTileValueScaled(right + step, bottom);
        tiles[8] = GameEngine.getTileValueScaled(px, py);
        return tiles[8];
    }

    /** The four tiles next to the one underfoot: 9 up, 10 left, 11 right, 12 down. */
    final void scanFarTiles() {
        int mx = (x >> 8) / 11;
        int my = (y >> 8) / 11;
        tiles[9] = GameEngine.getTileValue(mx, my - 1);
        tiles[10] = GameEngine.getTileValue(mx - 1, my);
        tiles[11] = GameEngine.getTileValue(mx + 1, my);
        tiles[12] = GameEngine.getTileValue(mx, my + 1);
    }

    /** Crawl tiles 4 to 7, under the sprite where it stands now. */
    final boolean isOnLadder() {
        int tile = GameEngine.getTileValueScaled(x >> 8, y >> 8);
        return tile >= 4 && tile <= 7;
    }

    /** Finds a live event of the type (-1 any) on the tile at x, y, for runEvent. */
    final boolean hasEventAt(int type, int x, int y) {
        int mx = (x >> 8) / 11;
        int my = (y >> 8) / 11;
        for (int i = 0; i < GameEngine.eventCount; i++) {
            int[] e = GameEngine.events[i];
            if (e[0] == mx && e[1] == my && e[2] != -1 && (type == -1 || e[2] == type)) {
                event = i;
                return true;
            }
        }
        return false;
    }

    /**
     * Runs the event hasEventAt found: type 0 sets the key event (attrs[3] animation, attrs[4]
     * key bit), 1 puts the player in a state with an animation, 2 opens a conversation, 3 starts
     * a bubble over a sprite. All but key events run once.
     */
    final void runEvent() {
        int[] e = GameEngine.events[event];
        int type = e[2];
        if (type != 0) {
            e[2] = -1;
        }
        switch (type) {
            case 0:
                attrs[3] = e[3];
                attrs[4] = e[4];
                break;
            case 1: {
                Character player = (Character) this;
                speedX = speedY = accelX = accelY = 0;
                state = e[3];
                setAnimation(e[4], 1);
                if (state == 23) {
                    player.turnDir = e[5];
                } else if (state == 38) {
                    player.pendingState = e[5];
                } else if (state == 50) {
                    speedX = e[5];
                } else if (state == 72) {
                    gfx = GameEngine.spawnSprite(x, y, 20, 10);
                    gfx.attrs[18] = GameEngine.cameraX2 + 64 << 8;
                    gfx.attrs[19] = GameEngine.cameraY + 74 << 8;
                }
                break;
            }
            case 2:
                GameEngine.rootDialog.start(null, GameEngine.font, false, e[3], e[4], e[5]);
                break;
            case 3:
                for (int i = 0; i < GameEngine.spriteCount; i++) {
                    if (GameEngine.sprites[i].id == e[3]) {
                        GameEngine.rootDialog.start(GameEngine.sprites[i], GameEngine.font, false, e[4], e[5], 0);
                    }
                }
                break;
        }
    }

    /** Fires a shot from the attack box corner toward the point at the given speed. */
    final void fireAt(int speed, int tx, int ty) {
        int angle = GameEngine.arcAngle(tx - attackBox[0], ty - attackBox[1]);
        GameEngine.spawnShot(0, angle, attackBox[0], attackBox[1], power, x, y, speed);
    }

    /** A shot at the cursor in zone 0 (top) to 2 (bottom): the higher, the harder. */
    final void receiveHit(int zone) {
        hurt(3 - zone);
    }

    /**
     * Damage from a shot or an explosion: a kind 1 enemy loses attrs[9] and a kind 11 focus
     * attrs[1], each removed when spent; a crate breaks into a box; a kind 5 loses attrs[2].
     */
    final void hurt(int damage) {
        if (kind == 1) {
            attrs[9] -= damage;
            if (attrs[9] <= 0) {
                attrs[9] = 0;
                remove();
            }
        } else if (kind == 19) {
            remove();
            Sprite box = GameEngine.spawnSprite(x, y, 3, 0);
            box.flags = GameEngine.player.flags & 3;
        } else if (kind == 11) {
            attrs[1] -= damage;
            if (attrs[1] <= 0) {
                attrs[1] = 0;
                remove();
            }
        } else if (kind == 5) {
            attrs[2] -= damage;
        }
    }

    /**
     * One tick of a sprite other than the player: platforms turn at what they cannot stand on,
     * shots fly until they hit, leave the map or meet a wall, explosions end with their animation.
     */
    void update() {
        if (!canUpdate() && kind != SHOT) {
            return;
        }
        beginUpdate();
        if (focusObject != null) {
            focusObject.advance(GameEngine.cameraTick);
        }
        if (kind == 5 && speedX != 0) {
            // Two pixels past the edge: its own next step, and its rider's, carried from the edge.
            int ahead = (x >> 8) + (speedX > 0 ? width / 2 + 2 : -width / 2 - 2);
            if (!isFloor(GameEngine.getTileValueScaled(ahead, y >> 8))) {
                speedX = -speedX;
            }
        } else if (kind == EXPLOSION && focusObject.isFinished()) {
            remove();
        }
        endUpdate();
        if (kind == SHOT) {
            // It flies over the floor, its lift (attrs[1]) below it: a wall stops it only where
            // both its point and the point under it are wall.
            boolean wall = GameEngine.getTileValueScaled(x >> 8, y >> 8) == 2 && GameEngine.getTileValueScaled(x >> 8, y + attrs[1] >> 8) == 2;
            if (x < 0 || y < 0 || wall || (x >> 8) >= GameEngine.cameraBounds[2] || (y >> 8) >= GameEngine.cameraBounds[3]) {
                remove();
                return;
            }
            for (int i = 0; i < GameEngine.spriteCount; i++) {
                Sprite s = GameEngine.sprites[i];
                if ((s.kind == 1 || s.kind == 19 || s.kind == 11 || s.kind == 5) && s.isAlive() && GameEngine.pointInBox(x, y, s.hitBox)) {
                    s.hurt(power);
                    remove();
                    return;
                }
            }
        }
    }

    /** A plain filled shape: the sprite's bounds in its sheet's colour. */
    final void draw(Graphics g) {
        updateDrawPosition();
        g.setColor(focusObject == null ? 0xffffff : focusObject.colour());
        g.fillRect(drawX - width / 2, drawY - (height >> 8), width, height >> 8);
    }
}
