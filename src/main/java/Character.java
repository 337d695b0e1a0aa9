/**
 * Updates a key-driven sprite once per tick. tick first does shared work: it advances animations,
 * applies contact damage, scans for a lock-on target, regenerates health and handles reloads. It
 * then runs a large switch on state, where each case reads held keys, sets speeds and animations
 * and picks the next state. Movement runs through moveStep and moveTo, which use 8.8 fixed point
 * on an 11-pixel tile grid, snap to tile centres and handle ladder exits and diagonal steps.
 * Attacks spend attrs[9], refilled from a reserve in attrs[10] using laneTable rows chosen by
 * lane, and startAttack and finishAttack save and restore returnState. State 18 hands control to
 * the aiming camera in updateCamera and updateAim, and several static fields (targetCount, toggle,
 * hitCooldown, focus, deltaX, deltaY) are shared by every instance.
 */
final class Character extends Sprite {

    /**
     * Pixel limits for left, top, right and bottom that canMove compares the body box against;
     * because the array is static, every instance shares the values that reset writes.
     */
    public static int[] edgeLimits = new int[4];
    Sprite target;
    /**
     * Candidates gathered each tick by the target scan in tick; updateTargets only reads indices
     * below targetCount, and the scan nulls every entry before refilling.
     */
    private Sprite targets[];
    private static int maxTargets = 8;
    /**
     * Static count of filled entries in targets; the scan zeroes it before refilling, so it
     * reflects whichever instance scanned last.
     */
    public static int targetCount = 0;
    boolean active;
    boolean holdTurn;
    boolean ready;
    /**
     * Flips on each attack frame that has an attack box in state 3, so spawnShot runs on every
     * second such frame; it is static and so shared by all instances.
     */
    private static boolean toggle = true;
    /**
     * tryTurn sets this to 1 or 2 to record which vertical side moveTo should nudge toward when
     * the way ahead is blocked; tick clears it outside states 2, 41 and 43.
     */
    private int sideMemory;
    /**
     * Row of laneTable in use, or -1 for none; prevLane is the row whose count and reserve are
     * stashed in attrs[17] and attrs[18] by setLane.
     */
    int lane;
    int prevLane;
    /**
     * Step direction code: 1 moves toward negative y, 2 toward negative x, 3 toward positive y and
     * 4 toward positive x, as the speed signs in state 1 show; 0 means no step is under way.
     */
    public int facing;
    public int turnDir;
    /**
     * Compared against zero before a backward step into state 10; the shown code only zeroes it or
     * increments it in that state.
     */
    private int waitTicks;
    public boolean moved;
    public boolean hurt;
    public int stepTimer;
    public int idleTimer;
    private int cooldown;
    /**
     * Flat table with seven ints per lane. Offset 0 is the cap for attrs[9], 2 is the reload
     * countdown put in attrs[13], 3 is the cost of one attack and 4 is the reserve loaded into
     * attrs[10]. Lane 2, for example, reads indices 14 through 20.
     */
    static int[] laneTable;
    /**
     * Offsets left by the last aimAngle call, from the given point to that sprite's aim
     * point; targetScore reads them as they stand, whatever sprite it is scoring.
     */
    private static int deltaX = 0;
    private static int deltaY = 0;
    /**
     * Holds the angle that aimAngle returns, in the units of GameEngine's angle table;
     * startAttack and setState convert it back to degrees to pick a frame.
     */
    private int targetAngle;
    /**
     * Angle of the last attack, passed to spawnShot as the shot direction in states 3 and 72.
     */
    private int attackAngle;
    /**
     * Thirteen animation ids for standing attacks, one per 30-degree step from 0 through 360;
     * ladderAttackFrames is the matching table used when the attack starts from state 4.
     */
    private static int attackFrames[] = {
        9, 10, 38, 39, 38, 10, 9, 11, 36, 37, 
        36, 11, 9
    };
    private static int ladderAttackFrames[] = {
        12, 12, 16, 17, 16, 12, 12, 13, 14, 15, 
        14, 13, 12
    };
    /**
     * Seven animation ids for the special started by setState(39), one per 60-degree step from 0
     * through 360.
     */
    private static int specialFrames[] = {
        65, 66, 66, 65, 64, 64, 65
    };
    /**
     * Static delay before health regenerates; takeHit sets it to 30, and tick counts it down only
     * while health is below its maximum.
     */
    private static int hitCooldown = 0;
    /**
     * Static flag set the first time takeHit reaches its default reaction, which also starts
     * warnTimer at 6; the flag is never cleared here.
     */
    static boolean warned = false;
    static int warnTimer = 0;
    /**
     * Phase of updateCamera: 0 free look, 1 leave aiming, 2 recoil after a shot, 3 pan toward the
     * target, 4 free look with lock-on; exitAim sets -1.
     */
    private int aimState;
    public int aimTicks;
    public boolean busy;
    /**
     * Step of the lock-on shot in updateAim: -1 none, 0 acquiring, 1 spawn projectile, 2
     * projectile in flight, 3 resolve the result.
     */
    public int pendingState;
    private Sprite projectile;
    /**
     * Camera velocity in pixels per tick, added straight to GameEngine.cameraX2 and cameraY by
     * state 38 and updateCamera.
     */
    private int velX;
    private int velY;
    /**
     * Tick counter shared by the drift phase and the recoil phase of updateCamera.
     */
    private int stepCount;
    private int jitterX;
    private int jitterY;
    /**
     * Cursor in the same pixel space as cameraX2, set to the view point (cameraX2 + 64, cameraY +
     * 74) and raised 23 pixels.
     */
    private int cursorX;
    private int cursorY;
    /**
     * Static sprite locked by updateAim; focusTicks counts how long it has stayed within range,
     * capped at 10.
     */
    private static Sprite focus = null;
    public static int focusTicks = 0;

    /**
     * Starts with no lane (-1), no pending lock-on shot (-1), ready and active, and all timers and
     * velocities at zero.
     */
    public Character() {
        active = true;
        holdTurn = false;
        ready = true;
        sideMemory = 0;
        lane = -1;
        prevLane = -1;
        facing = 0;
        turnDir = 0;
        waitTicks = 0;
        moved = false;
        hurt = false;
        stepTimer = 0;
        idleTimer = 0;
        cooldown = 0;
        aimTicks = 0;
        busy = false;
        pendingState = -1;
        velX = 0;
        velY = 0;
        stepCount = 0;
        jitterX = 0;
        jitterY = 0;
        cursorX = 0;
        cursorY = 0;
        targets = new Sprite[maxTargets];
    }

    /**
     * Restores the movement box and anchor fields. edgeLimits left and top go to 0 and right and
     * bottom to the camera bounds. attrs[6] and attrs[7] take the current position as the point
     * that state 16 snaps back to, and the step counter in attrs[8] is cleared.
     */
    public final void reset() {
        edgeLimits[0] = 0;
        edgeLimits[1] = 0;
        edgeLimits[2] = GameEngine.cameraBounds[2];
        edgeLimits[3] = GameEngine.cameraBounds[3];
        attrs[5] = 0;
        attrs[6] = x;
        attrs[7] = y;
        attrs[8] = 0;
        active = true;
    }

    /**
     * Loads a fresh cap and reserve for the current lane from laneTable into attrs[9] and
     * attrs[10]; with lane -1 both are left alone. It always sets attrs[11] on GameEngine.player
     * to 2, even when called on another instance.
     */
    private void syncLane() {
        if (lane != -1) {
            attrs[9] = laneTable[lane * 7];
            attrs[10] = laneTable[lane * 7 + 4];
            GameEngine.needsHudA = true;
        }
        GameEngine.player.attrs[11] = 2;
    }

    /**
     * True while any key in mask 16416 is held; the movement states use it to call startAttack.
     */
    private static boolean isFireHeld() {
        if (GameEngine.isKeyHeld(16416)) {
            return true;
        }
        return false;
    }

    /**
     * Runs one update: shared per-tick work first, then the state switch, then endUpdate. Cases
     * that return early skip endUpdate, and so do the returns for a showing effect and a failed
     * canUpdate. The nearby flag makes the whole update depend on canUpdate.
     */
    public final void tick(boolean nearby) {
        beginUpdate();
        // Animation clock. When rate limiting is on it is divided by repeatDelay, so with a delay
        // of 2 a value of 10 advances animations by 5.
        int tick = GameEngine.cameraTick;
        if (GameEngine.rateLimited) {
            tick /= GameEngine.repeatDelay;
        }
        if (focusObject != null) {
            focusObject.advance(tick);
        }
        if (overlay != null) {
            overlay.advance(tick);
        }
        // While GameEngine.effects is showing, only an aiming sprite keeps running; everything
        // below, including endUpdate, is skipped.
        if (GameEngine.effects != null && GameEngine.effects.isShowing() && !isBusy()) {
            return;
        }
        // While ready is false, the key mask 16350 is released every tick, so held movement input
        // is dropped.
        if (!ready) {
            GameEngine.releaseKey(16350);
        }
        // cooldown counts down to zero and stays there; takeHit ignores hits while it is positive.
        cooldown--;
        if (cooldown <= 0) {
            cooldown = 0;
        }
        if (effect != null) {
            effect.update();
            if (!effect.isAlive()) {
                effect = null;
            }
        }
        if (nearby) {
            if (!canUpdate()) {
                return;
            }
        }
        if (attrs[5] != 0) {
            attrs[5] = 0;
        }
        // Reload check. With the count and the reserve both empty (and the lane not 1), both are
        // zeroed. With only the count empty in an ordinary, non-aiming state, the reload starts.
        if (lane != -1) {
            if (attrs[10] <= 0 && attrs[9] <= 0 && lane != 1) {
                attrs[10] = (attrs[9] = 0);
            } else if (attrs[9] <= 0 && state != 0 && state != 17 && state != 3 && state != 20 && state != 19 && state != 11 && state != 53 && state != 58 && state != 59 && !isBusy()) {
                GameEngine.playSound(9);
                // States 41 and 43 refill at once; every other state stops, remembers where to
                // return and waits out the reload in state 17.
                if (state == 41 || state == 43) {
                    // Refill rule, also used by state 17. If the reserve fits in the gap to the
                    // cap, it is moved across whole; otherwise the count is filled to the cap and
                    // the gap is taken from the reserve. A reserve of -1 is never reduced, so it
                    // refills without limit. With cap 12, count 0 and reserve 30, the result is
                    // count 12 and reserve 18.
                    if (attrs[10] <= laneTable[lane * 7] - attrs[9] && attrs[10] != -1) {
                        attrs[9] += attrs[10];
                        attrs[10] = 0;
                    } else {
                        if (attrs[10] != -1) {
                            attrs[10] -= laneTable[lane * 7] - attrs[9];
                        }
                        attrs[9] = laneTable[lane * 7];
                    }
                    GameEngine.needsHudA = true;
                } else {
                    speedX = 0;
                    speedY = 0;
                    // From state 4 the reload plays animation 5 and returns to 4; from any other
                    // state it plays animation 0 and returns to 1.
                    if (state == 4) {
                        setAnimation(5, -1);
                        returnState = 4;
                    } else {
                        setAnimation(0, -1);
                        returnState = 1;
                    }
                    setState(17);
                }
                // The reload overlay reuses the existing DrawBuffer when there is one, swapping
                // its image only when it differs.
                if (overlay == null) {
                    overlay = new DrawBuffer(GameEngine.hudSprites[4], drawX, drawY);
                } else if (overlay.getImage() != GameEngine.hudSprites[4]) {
                    overlay.setImage(GameEngine.hudSprites[4]);
                }
                updateDrawPosition();
                overlay.setPosition(drawX, drawY);
                overlay.play(16, 1);
                // Reload length in ticks, counted down by state 17.
                attrs[13] = laneTable[7 * lane + 2];
            }
        }
        // Contact damage: in the states not listed, touching one of the listed nearby sprite types
        // hurts once, then sets that sprite's state to 2 so it cannot hit again.
        if (!GameEngine.shadowsEnabled && state != 9 && state != 19 && state != 20 && state != 39 && state != 40 && state != 24 && state != 18 && state != 26 && state != 28 && state != 30 && state != 29 && state != 71) {
            for (int i = 0; i < GameEngine.nearbyCount && GameEngine.nearbyObjects[i] != null; i++) {
                if (GameEngine.nearbyObjects[i].attrs[0] == 1 || GameEngine.nearbyObjects[i].attrs[0] == 15 || GameEngine.nearbyObjects[i].attrs[0] == 8 || GameEngine.nearbyObjects[i].attrs[0] == 9 || GameEngine.nearbyObjects[i].attrs[0] == 5 || GameEngine.nearbyObjects[i].attrs[0] == 10 || GameEngine.nearbyObjects[i].attrs[0] == 12) {
                    // Skips sprites standing higher than the player when their heightLimited flag
                    // is set.
                    if (GameEngine.nearbyObjects[i].height > height && GameEngine.nearbyObjects[i].heightLimited) {
                        continue;
                    }
                    computeBox(0);
                    if (GameEngine.nearbyObjects[i].state != 2 && GameEngine.hitsBox(GameEngine.nearbyObjects[i], hitBox)) {
                        int index = GameEngine.nearbyObjects[i].attrs[0];
                        // Damage comes from Sprite.damageFor on the sprite's attrs[0] type and is
                        // passed with id 0, so takeHit uses its default reaction.
                        takeHit(GameEngine.nearbyObjects[i], Sprite.damageFor(index), 0);
                        GameEngine.nearbyObjects[i].state = 2;
                    }
                }
            }
        }
        // Targets are scanned while aiming, or in any state except 0, 8, 18 and 58. Otherwise the
        // target is dropped, except in state 18, where it is kept.
        boolean selectTarget = isBusy() || !(state == 0 || state == 8 || state == 18 || state == 58);
        if (selectTarget) {
            // Drops the current target when its flag 0x8000 is set, when it is kind 1 with
            // attrs[9] used up, or when it is kind 11 with attrs[1] used up.
            if (target != null && ((target.flags & 0x8000) != 0 || target.kind == 1 && target.attrs[9] <= 0 || target.kind == 11 && target.attrs[1] <= 0)) {
                target = null;
            }
            for (int i = 0; i < targets.length; i++) {
                targets[i] = null;
            }
            targetCount = 0;
            // Scan radius is 121 normally and 55 while aiming; while aiming, distances are
            // measured from the camera aim point instead of the player.
            int threshold = 121;
            if (isBusy()) {
                threshold = 55;
            }
            for (int i = 0; i < GameEngine.activeSpriteCount; i++) {
                if (GameEngine.activeSprites[i] != null) {
                    Sprite target = GameEngine.activeSprites[i];
                    int distance;
                    if (isBusy()) {
                        int targetX = (GameEngine.cameraX2 + 64) << 8;
                        int targetY = (GameEngine.cameraY + 74) << 8;
                        distance = GameEngine.distanceBetween(target.x, target.y, targetX, targetY);
                    } else {
                        distance = GameEngine.objectDistance(target, this);
                    }
                    // Kind 1 counts only when it is inside the view and not in the excluded
                    // conditions; kinds 19, 11, 12 and 5 count under the conditions given.
                    boolean isElite = target.kind == 1 && GameEngine.boxesOverlap(target.bounds, GameEngine.viewBounds) && target.attrs[35] != 2 && target.state != 7 && (target.flags & 0x20) == 0;
                    boolean isSpecial = (target.kind == 19 && target.focusObject != null && target.attrs[0] == 9 && target.getAnimation() == 0 && speedX == 0 && speedY == 0) || (target.kind == 11 && target.attrs[23] == 1) || target.kind == 12 || target.kind == 5;
                    // Sprites other than enemies count when they are close enough
                    boolean inReach = target.kind != 1 && distance <= 22;
                    // A sprite is skipped if it passes neither test, is excluded, or cannot be
                    // locked on; a non-kind-1 sprite within 22 still passes that last check.
                    if ((!isElite && !isSpecial) || Sprite.isExcluded(target) || (!canLockOn(target) && !inReach)) {
                        continue;
                    }
                    // targetScore returns -1 when the sprite is outside the radius or outside the
                    // arc; otherwise the sprite joins the list while it has room.
                    int score = targetScore(GameEngine.activeSprites[i], threshold);
                    if (score != -1 && targetCount < targets.length) {
                        targets[targetCount++] = GameEngine.activeSprites[i];
                    }
                }
            }
            updateTargets();
        } else if (state != 18) {
            target = null;
        }
        // Key 32768 swaps back to the stashed lane through setLane type 1, which returns early
        // when nothing is stashed.
        if (GameEngine.wasKeyPressed(32768) && GameEngine.laneIndicator == null) {
            setLane(prevLane, 1);
        }
        // Health regeneration: attrs[2] climbs by one per tick toward attrs[1] once hitCooldown
        // has run out. After takeHit sets the delay to 30, the post-decrement compares 30 down to
        // 0 without regenerating, so the first point comes on the 32nd tick. In state 72 the delay
        // keeps running but no health is gained.
        if (attrs[2] < attrs[1] && hitCooldown-- < 0) {
            if (GameEngine.player.state != 72) {
                attrs[2]++;
                GameEngine.needsNote = true;
            }
        } else if (attrs[2] >= attrs[1]) {
            // Clamps health to the maximum once it has reached or passed it.
            attrs[2] = attrs[1];
        }
        refresh();
        // sideMemory only survives through walking and states 41 and 43.
        if (super.state != 2 && super.state != 41 && super.state != 43) {
            sideMemory = 0;
        }
        // Riding a kind 5 platform moves the sprite by the platform's speed each tick.
        if (platform != null && platform.kind == 5) {
            x += platform.speedX;
            y += platform.speedY;
        }
        switch (super.state) {
            // State 0 initialises: it resets anchors and limits, takes lane 2 and its table
            // values, then goes idle.
            case 0:
                reset();
                lane = 2;
                syncLane();
                super.state = 1;
                setAnimation(0, -1);
                ready = true;
                active = true;
                break;
            case 1:
                // Standing height is 12800, which is 50 pixels, against 5120 on ladders.
                height = 12800;
                // Animation 7 is a one-tile step: 2816 is 11 pixels, one tile, spread over the
                // animation, so a length of 8 gives 352 per tick. When the step ends, the sprite
                // stands still with facing cleared.
                if (getAnimation() == 7) {
                    switch (facing) {
                        case 1:
                            speedY = -(2816 / animLength());
                            break;
                        case 2:
                            speedX = -(2816 / animLength());
                            break;
                        case 3:
                            speedY = 2816 / animLength();
                            break;
                        case 4:
                            speedX = 2816 / animLength();
                            break;
                        default:
                            break;
                    }
                    y += speedY;
                    if (focusObject.isFinished()) {
                        setAnimation(0, -1);
                        facing = 0;
                        speedY = 0;
                        speedX = 0;
                    } else {
                        moveStep();
                    }
                }
                // Animations 60 and 62 block all input in this state.
                if (getAnimation() == 62 || getAnimation() == 60) {
                    break;
                }
                // Starting to walk needs a floor tile underfoot. Each held direction resets
                // waitTicks and turns the sprite. Holding the way opposite to flag bit 0, with a
                // target and a negative waitTicks, picks the backward animation 2. Either way the
                // state then becomes 2.
                if (GameEngine.isKeyHeld(16350) && getAnimation() != 7) {
                    scanTiles();
                    boolean step = false;
                    boolean backward = (flags & 1) != 0;
                    if (Sprite.isFloor(tiles[8])) {
                        if (GameEngine.isKeyHeld(4112)) {
                            if (target != null && waitTicks < 0 && !backward) {
                                step = true;
                                super.state = 10;
                                waitTicks = 0;
                            } else {
                                if (waitTicks >= 0) {
                                    waitTicks = 0;
                                }
                                setFacingLeft(true);
                            }
                        }
                        if (GameEngine.isKeyHeld(8256)) {
                            if (target != null && waitTicks < 0 && backward) {
                                step = true;
                                super.state = 10;
                                waitTicks = 0;
                            } else {
                                if (waitTicks >= 0) {
                                    waitTicks = 0;
                                }
                                setFacingLeft(false);
                            }
                        }
                        if (GameEngine.isKeyHeld(130)) {
                            if (waitTicks >= 0) {
                                waitTicks = 0;
                            }
                            setFacingLeft(true);
                        }
                        if (GameEngine.isKeyHeld(520)) {
                            if (waitTicks >= 0) {
                                waitTicks = 0;
                            }
                            setFacingLeft(false);
                        }
                        setAnimation(step ? 2 : 3, -1);
                        super.state = 2;
                    }
                }
                if (isFireHeld()) {
                    speedX = (speedY = 0);
                    startAttack(1);
                    break;
                }
                // Key 262144 starts the special when a target is within 88 and attrs[11] is above
                // zero; otherwise key 1 begins an action from state 1.
                if (GameEngine.wasKeyPressed(262144)) {
                    if (target != null && isInRange(target)) {
                        if (attrs[11] > 0) {
                            startSpecial();
                        }
                    }
                } else if (GameEngine.wasKeyPressed(1)) {
                    beginAction(1);
                }
                // falls through into the walking step
            case 2:
                // Walking: 50-pixel height, vertical speed 1024, horizontal speed 1280 from
                // tryTurn, and an animation chosen from the held keys.
                if (getAnimation() != 62 && getAnimation() != 60) {
                    height = 12800;
                    if (GameEngine.isKeyHeld(16350)) {
                        scanTiles();
                        if (Sprite.isFloor(tiles[8])) {
                            speedX = 0;
                            speedY = 0;
                            // The walk animation: 3 by default, or whatever tryTurn returns (2 for a
                            // backward step, 3 otherwise).
                            int anim = 3;
                            if (GameEngine.isKeyHeld(1028)) {
                                speedY = -1024;
                                if (hurt) {
                                    anim = 3;
                                }
                            }
                            if (GameEngine.isKeyHeld(2304)) {
                                speedY = 1024;
                                if (hurt) {
                                    anim = 3;
                                }
                            }
                            if (GameEngine.isKeyHeld(4112)) {
                                anim = tryTurn(true, true, 1280);
                            }
                            if (GameEngine.isKeyHeld(8256)) {
                                anim = tryTurn(false, true, 1280);
                            }
                            // These key masks combine a vertical speed with a turn that skips the
                            // backward-step check, because move is passed as false.
                            if (GameEngine.isKeyHeld(2)) {
                                speedY = -1024;
                                tryTurn(true, false, 1280);
                            }
                            if (GameEngine.isKeyHeld(128)) {
                                speedY = 1024;
                                tryTurn(true, false, 1280);
                            }
                            if (GameEngine.isKeyHeld(8)) {
                                speedY = -1024;
                                tryTurn(false, false, 1280);
                            }
                            if (GameEngine.isKeyHeld(512)) {
                                speedY = 1024;
                                tryTurn(false, false, 1280);
                            }
                            // With no lane, the walk animation 3 becomes 69.
                            if (GameEngine.player.lane == -1 && anim == 3) {
                                anim = 69;
                            }
                            setAnimation(anim, -1);
                            moveStep();
                        }
                    } else {
                        // Releasing movement stops the sprite and returns it to idle, unless one
                        // of the listed turn or blocking animations is playing.
                        speedX = 0;
                        speedY = 0;
                        if (getAnimation() != 60 && getAnimation() != 62 && getAnimation() != 65 && getAnimation() != 64 && getAnimation() != 66) {
                            setAnimation(0, -1);
                            super.state = 1;
                        }
                    }
                    if (isFireHeld()) {
                        speedX = 0;
                        speedY = 0;
                        startAttack(1);
                    } else if (GameEngine.wasKeyPressed(1)) {
                        beginAction(1);
                    }
                }
                break;
            case 3:
                // Animation 0 or 5 in state 3 sends the sprite straight back to state 1 or 4;
                // these returns skip endUpdate.
                if (getAnimation() == 0) {
                    super.state = 1;
                    return;
                } else if (getAnimation() == 5) {
                    super.state = 4;
                    return;
                }
                // At the end of the attack animation, holding 16416 with attrs[9] left chains
                // another attack with arg 3, which keeps the earlier returnState. Otherwise,
                // letting go of 16350 ends the attack, while holding it keeps the input for the
                // next tick.
                if (focusObject.isFinished()) {
                    if (isFireHeld() && attrs[9] > 0) {
                        startAttack(3);
                        break;
                    }
                    if (!GameEngine.isKeyHeld(16350)) {
                        finishAttack();
                    } else {
                        GameEngine.keepInput();
                    }
                    break;
                } else {
                    // Shots spawn only on frames whose attack box has a nonzero corner, aimed
                    // along attackAngle from the box's first corner.
                    boolean hasAttackPoint = attackBox[1] != 0 || attackBox[3] != 0 || attackBox[0] != 0 || attackBox[2] != 0;
                    if (!hasAttackPoint) {
                        break;
                    }
                    // fires on every second frame of the attack
                    if (toggle) {
                        GameEngine.spawnShot(0, attackAngle, attackBox[0], attackBox[1], power, x, y, 0);
                        toggle = false;
                    } else {
                        toggle = true;
                    }
                }
                break;
            case 4:
                // Ladder idle: tiles[8] is the tile underfoot, and code 1 steps off upward at
                // once.
                scanTiles();
                if (tiles[8] == 1) {
                    setAnimation(7, 1);
                    super.state = 1;
                    facing = 1;
                    return;
                }
                height = 5120;
                if (getAnimation() == 4 || getAnimation() == 5) {
                    speedX = 0;
                    speedY = 0;
                }
                if ((getAnimation() == 4 || getAnimation() == 59) && focusObject.isFinished()) {
                    setAnimation(5, -1);
                }
                if (GameEngine.isKeyHeld(16350) && getAnimation() != 4 && getAnimation() != 24 && Sprite.isFloor(tiles[8])) {
                    // Tile coordinates: position is 8.8 fixed point and tiles are 11 pixels wide,
                    // so an x of 14080 is pixel 55, which is tile 5.
                    int mx = (x >> 8) / 11;
                    int my = (y >> 8) / 11;
                    // Tile code 4 pairs with mask 1038 and the tile above, 5 with 2944 and the
                    // tile below, 6 with 4242 and the tile to the left, and 7 with 8776 and the
                    // tile to the right. Pushing the paired way steps off through animation 7 when
                    // that tile is floor, and otherwise stays in state 4.
                    if (GameEngine.isKeyHeld(1038) && tiles[8] == 4) {
                        if (Sprite.isFloor(GameEngine.getTileValue(mx, my - 1))) {
                            setAnimation(7, 1);
                            super.state = 1;
                            facing = 1;
                            return;
                        } else {
                            setAnimation(5, -1);
                            super.state = 4;
                            return;
                        }
                    } else if (GameEngine.isKeyHeld(2944) && tiles[8] == 5) {
                        if (Sprite.isFloor(GameEngine.getTileValue(mx, my + 1))) {
                            setAnimation(7, 1);
                            super.state = 1;
                            facing = 3;
                            return;
                        } else {
                            setAnimation(5, -1);
                            super.state = 4;
                            return;
                        }
                    } else if (GameEngine.isKeyHeld(4242)) {
                        setFacingLeft(true);
                        if (tiles[8] == 6) {
                            if (Sprite.isFloor(GameEngine.getTileValue(mx - 1, my))) {
                                setAnimation(7, 1);
                                super.state = 1;
                                facing = 2;
                                return;
                            } else {
                                setAnimation(5, -1);
                                super.state = 4;
                                return;
                            }
                        }
                    }
                    if (GameEngine.isKeyHeld(8776)) {
                        setFacingLeft(false);
                        if (tiles[8] == 7) {
                            if (Sprite.isFloor(GameEngine.getTileValue(mx + 1, my))) {
                                setAnimation(7, 1);
                                super.state = 1;
                                facing = 4;
                                return;
                            } else {
                                setAnimation(5, -1);
                                super.state = 4;
                                return;
                            }
                        }
                    }
                    // Any other held input starts climbing in state 5.
                    setAnimation(6, -1);
                    super.state = 5;
                }
                if (isFireHeld()) {
                    speedX = (speedY = 0);
                    startAttack(4);
                } else if (GameEngine.wasKeyPressed(1)) {
                    beginAction(4);
                } else if (GameEngine.wasKeyPressed(262144) && target != null && isInRange(target)) {
                    if (attrs[11] > 0) {
                        startSpecial();
                    }
                }
                break;
            case 5:
                // Climbing moves 512 per tick along y and 768 along x, with the same end-tile
                // checks as state 4.
                height = 5120;
                if (GameEngine.isKeyHeld(16350)) {
                    scanTiles();
                    if (Sprite.isFloor(tiles[8])) {
                        speedX = 0;
                        speedY = 0;
                        int mx = (x >> 8) / 11;
                        int my = (y >> 8) / 11;
                        if (GameEngine.isKeyHeld(1038)) {
                            if (tiles[8] == 4) {
                                if (Sprite.isFloor(GameEngine.getTileValue(mx, my - 1))) {
                                    setAnimation(7, 1);
                                    super.state = 1;
                                    facing = 1;
                                    return;
                                } else {
                                    setAnimation(5, -1);
                                    super.state = 4;
                                    return;
                                }
                            } else if (tiles[8] != 5) {
                                speedY = -512;
                            }
                        }
                        if (GameEngine.isKeyHeld(2944)) {
                            if (tiles[8] == 5) {
                                if (Sprite.isFloor(GameEngine.getTileValue(mx, my + 1))) {
                                    setAnimation(7, 1);
                                    super.state = 1;
                                    facing = 3;
                                    return;
                                } else {
                                    setAnimation(5, -1);
                                    super.state = 4;
                                    return;
                                }
                            } else if (tiles[8] != 4) {
                                speedY = 512;
                            }
                        }
                        if (GameEngine.isKeyHeld(4242)) {
                            setFacingLeft(true);
                            if (tiles[8] == 6) {
                                if (Sprite.isFloor(GameEngine.getTileValue(mx - 1, my))) {
                                    setAnimation(7, 1);
                                    super.state = 1;
                                    facing = 2;
                                    return;
                                } else {
                                    setAnimation(5, -1);
                                    super.state = 4;
                                    return;
                                }
                            } else if (tiles[8] == 7) {
                                speedX = (speedY = 0);
                                setAnimation(26, 1);
                                super.state = 13;
                                return;
                            }
                            speedX = -768;
                        }
                        if (GameEngine.isKeyHeld(8776)) {
                            setFacingLeft(false);
                            if (tiles[8] == 7) {
                                if (Sprite.isFloor(GameEngine.getTileValue(mx + 1, my))) {
                                    setAnimation(7, 1);
                                    super.state = 1;
                                    facing = 4;
                                    return;
                                } else {
                                    setAnimation(5, -1);
                                    super.state = 4;
                                    return;
                                }
                            } else if (tiles[8] == 6) {
                                speedX = (speedY = 0);
                                setAnimation(26, 1);
                                super.state = 13;
                                return;
                            }
                            speedX = 768;
                        }
                        setAnimation(6, -1);
                        moveStep();
                    }
                    // Reaching tile code 1 while climbing steps off.
                    if (tiles[8] == 1) {
                        setAnimation(7, 1);
                        super.state = 1;
                        return;
                    }
                } else {
                    speedX = (speedY = 0);
                    setAnimation(5, -1);
                    super.state = 4;
                }
                if (isFireHeld()) {
                    speedX = (speedY = 0);
                    startAttack(4);
                } else if (GameEngine.wasKeyPressed(1)) {
                    beginAction(4);
                }
                break;
            case 6:
                // States 6 and 7 hold the sprite on a ladder side: holding the direction that
                // matches facing stays in state 6, and anything else drops to state 7.
                if ((facing == 3 && GameEngine.isKeyHeld(2944)) || (facing == 1 && GameEngine.isKeyHeld(1038)) || (facing == 2 && GameEngine.isKeyHeld(4242)) || (facing == 4 && GameEngine.isKeyHeld(8776))) {
                    if (focusObject.isFinished()) {
                        // When attrs[3] is not -1, it is an animation to play and attrs[4] is the
                        // bit index of the key that triggers it. The single bits 4, 256, 16 and 64
                        // are widened to masks 1028, 2304, 4112 and 8256, so attrs[4] of 2 gives
                        // bit 4 and then mask 1028. moveTo sets attrs[3] to -1 when entering state
                        // 6.
                        if (attrs[3] != -1) {
                            int key = 1 << attrs[4];
                            if (key == 4) {
                                key = 1028;
                            } else if (key == 256) {
                                key = 2304;
                            } else if (key == 16) {
                                key = 4112;
                            } else if (key == 64) {
                                key = 8256;
                            }
                            if (GameEngine.isKeyHeld(key)) {
                                setAnimation(attrs[3], 1);
                                GameEngine.playSound(13);
                                super.state = 12;
                                return;
                            }
                        } else if ((facing == 2 && GameEngine.isKeyHeld(4242)) || (facing == 4 && GameEngine.isKeyHeld(8776))) {
                            setAnimation(7, 1);
                            super.state = 1;
                        } else {
                            setAnimation(26, 1);
                        }
                    }
                    scanTiles();
                    // An event at the current position runs on every tick spent in this state.
                    if (hasEventAt(-1, x, y)) {
                        runEvent();
                    }
                } else {
                    setAnimation(26, -1);
                    super.state = 7;
                }
                if (isFireHeld()) {
                    speedX = (speedY = 0);
                    startAttack(7);
                } else if (GameEngine.wasKeyPressed(1)) {
                    beginAction(7);
                }
                break;
            case 7:
                if (hasEventAt(-1, x, y)) {
                    runEvent();
                }
                if (attrs[3] != -1) {
                    int key = 1 << attrs[4];
                    if (key == 4) {
                        key = 1028;
                    } else if (key == 256) {
                        key = 2304;
                    } else if (key == 16) {
                        key = 4112;
                    } else if (key == 64) {
                        key = 8256;
                    }
                    if (GameEngine.isKeyHeld(key)) {
                        setAnimation(attrs[3], 1);
                        GameEngine.playSound(13);
                        super.state = 12;
                        return;
                    }
                }
                if (GameEngine.isKeyHeld(16350)) {
                    if ((facing == 3 && GameEngine.isKeyHeld(2944)) || (facing == 1 && GameEngine.isKeyHeld(1038)) || (facing == 2 && GameEngine.isKeyHeld(4242)) || (facing == 4 && GameEngine.isKeyHeld(8776))) {
                        setAnimation(7, 1);
                        super.state = 1;
                    } else {
                        setAnimation(6, -1);
                        super.state = 5;
                        return;
                    }
                } else {
                    setAnimation(26, -1);
                }
                if (isFireHeld()) {
                    speedX = (speedY = 0);
                    startAttack(7);
                } else if (GameEngine.wasKeyPressed(1)) {
                    beginAction(7);
                }
                break;
            case 8:
                // State 8 follows a successful tryCross; frame 3 of the animation plays sound 11.
                if (focusObject.getFrame() == 3) {
                    GameEngine.playSound(11);
                }
                if (focusObject.isFinished()) {
                    GameEngine.lastAction = 8;
                    // Animation 24, the sideways crossing, shifts x by 11264, which is 44 pixels
                    // or four tiles, and animation 25 shifts y by 8448, three tiles, up for
                    // facing 1 and down for facing 3: the distances tryCross checked for floor.
                    if (getAnimation() == 24) {
                        if ((flags & 1) != 0) {
                            x -= 11264;
                        } else {
                            x += 11264;
                        }
                    } else if (getAnimation() == 25) {
                        y += facing == 1 ? -8448 : 8448;
                    }
                    scanTiles();
                    // Off a ladder, holding 16350 with the key that matches facing 2 or 4
                    // continues walking; holdTurn chooses setState(2) over setting the state
                    // directly. Any other key, or facing 1 or 3, stands idle.
                    if (!isOnLadder()) {
                        if (GameEngine.isKeyHeld(16350)) {
                            switch (facing) {
                                case 2:
                                    if (GameEngine.isKeyHeld(4112)) {
                                        if (holdTurn) {
                                            setState(2);
                                            return;
                                        }
                                        setAnimation(1, -1);
                                        super.state = 2;
                                        return;
                                    }
                                    setAnimation(0, -1);
                                    super.state = 1;
                                    return;
                                case 4:
                                    if (GameEngine.isKeyHeld(8256)) {
                                        if (holdTurn) {
                                            setState(2);
                                            return;
                                        }
                                        setAnimation(1, -1);
                                        super.state = 2;
                                        return;
                                    }
                                default:
                                    setAnimation(0, -1);
                                    super.state = 1;
                                    return;
                            }
                        } else {
                            setAnimation(0, -1);
                            super.state = 1;
                            return;
                        }
                    } else {
                        setAnimation(5, -1);
                        super.state = 4;
                    }
                }
                break;
            case 9:
                // Hurt recoil keeps moving by its speed until the animation ends, then settles on
                // the ladder or the ground.
                if (focusObject.isFinished()) {
                    speedX = 0;
                    speedY = 0;
                    scanTiles();
                    if (isOnLadder()) {
                        setAnimation(5, -1);
                        super.state = 4;
                    } else {
                        setAnimation(0, -1);
                        super.state = 1;
                    }
                    break;
                } else {
                    moveStep();
                    break;
                }
            case 10:
                // Backward step: it continues while 12368 is held and waitTicks is negative, and
                // otherwise returns to idle; waitTicks counts the ticks spent here.
                if (GameEngine.isKeyHeld(12368)) {
                    if (waitTicks < 0) {
                        if (GameEngine.isKeyHeld(4112)) {
                            speedX = -1024;
                        } else if (GameEngine.isKeyHeld(8256)) {
                            speedX = 1024;
                        }
                        setAnimation(2, -1);
                        moveStep();
                    } else {
                        speedX = 0;
                        speedY = 0;
                        setAnimation(0, -1);
                        super.state = 1;
                    }
                    waitTicks++;
                } else {
                    speedX = 0;
                    speedY = 0;
                    setAnimation(0, -1);
                    super.state = 1;
                }
                break;
            case 12:
                // Animation 55 slides 1024 per tick in the direction given by flag bit 0 until it
                // ends.
                if (getAnimation() == 55 && !focusObject.isFinished()) {
                    speedX = 1024;
                    if ((flags & 1) != 0) {
                        speedX = -1024;
                    }
                    moveStep();
                }
                if (focusObject.isFinished()) {
                    speedX = 0;
                    speedY = 0;
                    scanTiles();
                    if (isOnLadder()) {
                        setAnimation(5, -1);
                        super.state = 4;
                    } else {
                        setAnimation(0, -1);
                        super.state = 1;
                    }
                    break;
                }
                break;
            case 13:
                // State 13 waits for the current animation; then a held direction whose far tile
                // is code 3 calls tryCross, and success moves to state 8.
                if (GameEngine.isKeyHeld(16350)) {
                    boolean crossed = false;
                    if (focusObject.isFinished()) {
                        scanFarTiles();
                        if (GameEngine.isKeyHeld(8256)) {
                            if (tiles[11] == 3) {
                                crossed = tryCross(4);
                            }
                        } else if (GameEngine.isKeyHeld(1028)) {
                            if (tiles[9] == 3) {
                                crossed = tryCross(1);
                            }
                        } else if (GameEngine.isKeyHeld(4112)) {
                            if (tiles[10] == 3) {
                                crossed = tryCross(2);
                            }
                        } else if (GameEngine.isKeyHeld(2304) && tiles[12] == 3) {
                            crossed = tryCross(3);
                        }
                        if (crossed) {
                            super.state = 8;
                            return;
                        }
                        setAnimation(26, 1);
                    }
                } else if (!GameEngine.wasKeyPressed(32) && !GameEngine.wasKeyPressed(64) && !GameEngine.isKeyHeld(16350)) {
                    setAnimation(5, -1);
                    super.state = 4;
                }
                break;
            case 16:
                // State 16 waits ten ticks, counted in attrs[8], then snaps to the goal in
                // attrs[6] and attrs[7] set by startMove or reset, and picks the next state from
                // the tile.
                setAnimation(6, -1);
                attrs[8]++;
                if (attrs[8] >= 10) {
                    scanTiles();
                    x = attrs[6];
                    y = attrs[7];
                    speedX = 0;
                    speedY = 0;
                    if (isOnLadder()) {
                        if (GameEngine.isKeyHeld(16350)) {
                            setAnimation(6, -1);
                            super.state = 5;
                        } else {
                            setAnimation(5, -1);
                            super.state = 4;
                        }
                    } else {
                        setAnimation(0, -1);
                        super.state = 1;
                    }
                    attrs[8] = 0;
                    break;
                }
                break;
            case 17:
                // Reload countdown on attrs[13]. Once it goes below zero the refill rule runs, the
                // saved returnState is restored through finishAttack, and the overlay is dropped.
                attrs[13]--;
                if (attrs[13] >= 0) {
                    break;
                }
                if (attrs[10] <= laneTable[lane * 7] - attrs[9] && attrs[10] != -1) {
                    attrs[9] += attrs[10];
                    attrs[10] = 0;
                } else {
                    if (attrs[10] != -1) {
                        attrs[10] -= laneTable[lane * 7] - attrs[9];
                    }
                    attrs[9] = laneTable[lane * 7];
                }
                GameEngine.needsHudA = true;
                finishAttack();
                overlay = null;
                break;
            case 18:
                if (busy) {
                    updateCamera();
                }
                break;
            case 19:
                speedX = 0;
                speedY = 0;
                accelX = 0;
                accelY = 0;
                // State 19 is final, because setState refuses to leave it; the game resumes when
                // its animation ends.
                if (focusObject.isFinished()) {
                    GameEngine.resumeGame();
                }
                break;
            case 20:
                // Frame 3 of animation 18 on the player plays sound 31.
                if (GameEngine.player.focusObject.getCurrent() == 18 && GameEngine.player.focusObject.getFrame() == 3) {
                    GameEngine.playSound(31);
                }
                if (focusObject.isFinished() || getAnimation() == 0) {
                    super.state = 1;
                    setAnimation(0, -1);
                }
                break;
            case 23:
                // turnDir picks the way into state 24: 1 goes straight to animation 45, 2 and 4
                // wait for animation 42 to finish, and any other value starts animation 44 at
                // once.
                if (turnDir == 1) {
                    super.state = 24;
                    setAnimation(45, 1);
                } else if (turnDir == 2 || turnDir == 4) {
                    if (getAnimation() == 42 && focusObject.isFinished()) {
                        refresh();
                        super.state = 24;
                        setAnimation(44, 1);
                    }
                } else {
                    refresh();
                    super.state = 24;
                    setAnimation(44, 1);
                }
                break;
            case 24:
                // Except for turnDir 1, the sprite moves 1792 per tick forward. On finishing over
                // floor it enters state 12; otherwise it falls in state 29.
                if (turnDir != 1) {
                    if ((flags & 1) != 0) {
                        speedX = -1792;
                    } else {
                        speedX = 1792;
                    }
                }
                if (focusObject.isFinished()) {
                    scanTiles();
                    if (Sprite.isFloor(tiles[8])) {
                        speedX = 0;
                        speedY = 0;
                        setAnimation(55, 1);
                        super.state = 12;
                    } else {
                        super.state = 29;
                        setAnimation(52, -1);
                    }
                }
                break;
            case 25:
                if (focusObject.isFinished()) {
                    GameEngine.lastAction = 16;
                    scanTiles();
                    if (isOnLadder()) {
                        setAnimation(5, -1);
                        super.state = 4;
                    } else {
                        GameEngine.playSound(13);
                        setAnimation(55, 1);
                        super.state = 12;
                    }
                }
                // Runs on every tick of state 25, not only on landing.
                GameEngine.setViewMode(1);
                break;
            case 26:
                if (focusObject.isFinished()) {
                    super.state = 27;
                    int frame = 47;
                    if (getAnimation() == 53) {
                        frame = 54;
                    }
                    setAnimation(frame, -1);
                }
                break;
            case 27:
                // State 27 lasts a single tick before state 28.
                super.state = 28;
                setAnimation(49, 1);
                break;
            case 28:
                // power is set to 20 on frame 2 of this animation.
                if (getFrame() == 2) {
                    power = 20;
                }
                if (focusObject.isFinished()) {
                    GameEngine.lastAction = 32;
                    if (isFacingLeft()) {
                        // 4096 is 16 pixels.
                        x -= 4096;
                    } else {
                        x += 4096;
                    }
                    int mx = (x >> 8) / 11;
                    int my = (y >> 8) / 11;
                    // snap onto a floor row next to the landing tile
                    if (!Sprite.isFloor(GameEngine.getTileValue(mx, my))) {
                        if (Sprite.isFloor(GameEngine.getTileValue(mx, my + 1))) {
                            y = (my + 1) * 11 + 5 << 8;
                        } else if (Sprite.isFloor(GameEngine.getTileValue(mx, my - 1))) {
                            y = (my - 1) * 11 + 5 << 8;
                        }
                    }
                    super.state = 1;
                    setAnimation(0, -1);
                }
                break;
            case 29:
                // Falling: gravity of 512 per tick until tiles[8] is floor; then all motion stops
                // and landing state 25 begins.
                accelY = 512;
                scanTiles();
                if (Sprite.isFloor(tiles[8])) {
                    speedX = (speedY = (accelX = (accelY = 0)));
                    super.state = 25;
                    setAnimation(46, 1);
                    GameEngine.setViewMode(1);
                }
                break;
            case 30:
                if (focusObject.isFinished()) {
                    // Moves down and forward by 2816 each, one tile, then falls.
                    y += 2816;
                    if (isFacingLeft()) {
                        x -= 2816;
                    } else {
                        x += 2816;
                    }
                    super.state = 29;
                    setAnimation(52, -1);
                }
                break;
            case 34:
                // States 34 and 35 stand and move at fixed speeds; only the first held direction,
                // in the order shown, applies.
                speedX = 0;
                if (GameEngine.isKeyHeld(16350)) {
                    super.state = 35;
                    setAnimation(3, -1);
                }
                if (isFireHeld()) {
                    speedX = (speedY = 0);
                    startAttack(34);
                } else if (GameEngine.wasKeyPressed(1)) {
                    beginAction(34);
                }
                break;
            case 35:
                if (GameEngine.isKeyHeld(16350)) {
                    speedX = (speedY = 0);
                    if (GameEngine.isKeyHeld(4112)) {
                        speedX = -1280;
                        setFacingLeft(true);
                    } else if (GameEngine.isKeyHeld(8256)) {
                        speedX = 1280;
                        setFacingLeft(false);
                    } else if (GameEngine.isKeyHeld(1028)) {
                        speedY = -1024;
                    } else if (GameEngine.isKeyHeld(2304)) {
                        speedY = 1024;
                    }
                    setAnimation(3, -1);
                } else {
                    speedX = (speedY = 0);
                    super.state = 34;
                    setAnimation(0, -1);
                }
                if (isFireHeld()) {
                    speedX = (speedY = 0);
                    startAttack(34);
                } else if (GameEngine.wasKeyPressed(1)) {
                    beginAction(34);
                }
                break;
            case 38:
                // In state 38 the camera coasts, its velocity halved each tick (6, 3, 1, 0),
                // whenever input is blocked, an effect is showing, the mode is 8 or a projectile
                // is out.
                if (!GameEngine.isKeyHeld(16350) || GameEngine.inputLocked || (GameEngine.effects != null && GameEngine.effects.isShowing()) || GameEngine.getMode() == 8 || projectile != null) {
                    velX /= 2;
                    velY /= 2;
                } else {
                    readKeys();
                }
                GameEngine.cameraX2 += velX;
                GameEngine.cameraY += velY;
                // A fresh press of 16416, with nothing pending and no AnimationPlayer running,
                // starts aiming through beginAction(38).
                if (!GameEngine.inputLocked && (GameEngine.effects == null || GameEngine.effects != null && !GameEngine.effects.isShowing()) && GameEngine.getMode() != 8 && GameEngine.wasKeyPressed(16416) && pendingState == -1 && !AnimationPlayer.playing) {
                    beginAction(38);
                }
                if (pendingState != -1) {
                    updateAim();
                }
                break;
            case 39:
            case 40:
                // States 39 and 40 fire while the attack box is active, at the target's position
                // or 64 pixels ahead when there is no target; when the animation ends they return
                // to the ladder or idle.
                if (focusObject.isFinished()) {
                    if (isOnLadder()) {
                        setState(4);
                    } else {
                        setState(1);
                    }
                    GameEngine.needsHudA = true;
                    break;
                }
                computeBox(2);
                boolean hasAttackPoint = attackBox[1] != 0 || attackBox[3] != 0 || attackBox[0] != 0 || attackBox[2] != 0;
                if (!hasAttackPoint) {
                    break;
                }
                GameEngine.playSound(8);
                if (target != null) {
                    fireAt(8, target.x, target.y);
                } else {
                    int forwardX = 64;
                    if (isFacingLeft()) {
                        forwardX = -64;
                    }
                    fireAt(8, x + (forwardX << 8), y);
                }
                break;
            case 50:
                boolean immediate = focusObject.isFinished();
                if (immediate) {
                    speedX = 0;
                    speedY = 0;
                    setState(1);
                    // After this recoil the player ignores hits for 32 ticks, unless a cooldown is
                    // already running.
                    setIdleCooldown(32);
                }
                moveStep();
                break;
            case 71:
                speedY = 0;
                speedX = 0;
                boolean done = focusObject.isFinished();
                if (done || getAnimation() != 67) {
                    setState(1);
                }
                break;
            case 72:
                // State 72 drives the gfx sprite's crosshair at gfx.attrs[18] and attrs[19]; its x
                // is first shifted by the camera's x value in fixed point.
                gfx.attrs[18] += GameEngine.cameraX << 8;
                if (GameEngine.isKeyHeld(16350)) {
                    int initX = gfx.attrs[18];
                    int initY = gfx.attrs[19];
                    // Each held direction moves the crosshair by 3328, which is 13 pixels. It is
                    // then clamped 7 pixels inside the view bounds, with an extra 23 pixels at the
                    // top.
                    if (GameEngine.isKeyHeld(8776)) {
                        initX += 3328;
                    }
                    if (GameEngine.isKeyHeld(4242)) {
                        initX -= 3328;
                    }
                    if (GameEngine.isKeyHeld(1038)) {
                        initY -= 3328;
                    }
                    if (GameEngine.isKeyHeld(2944)) {
                        initY += 3328;
                    }
                    int clampedX = GameEngine.clamp(initX, GameEngine.viewBounds[0] + 1792, GameEngine.viewBounds[2] - 1792);
                    int clampedY = GameEngine.clamp(initY, GameEngine.viewBounds[1] + 5888 + 1792, GameEngine.viewBounds[3] - 1792);
                    gfx.attrs[18] = clampedX;
                    gfx.attrs[19] = clampedY;
                    gfx.x = x;
                    gfx.y = y;
                }
                int gfxAnim = 10;
                // From gfx animation 5 onward, every frame with an attack box fires a shot from
                // the box toward the crosshair, and the angle is kept in attackAngle.
                if (gfx.focusObject.getCurrent() >= 5) {
                    gfx.computeBox(2);
                    if (gfx.attackBox != null && gfx.attackBox[0] != 0 && gfx.attackBox[1] != 0) {
                        attackAngle = GameEngine.arcAngle(gfx.attrs[18] - gfx.attackBox[0], gfx.attrs[19] - gfx.attackBox[1] - 5888);
                        GameEngine.spawnShot(0, attackAngle, gfx.attackBox[0], gfx.attackBox[1], power, gfx.x, gfx.y, 0);
                    }
                }
                gfx.computeBox(1);
                // Animation 10 stays when the crosshair is inside the body box or within 5 pixels
                // of the view's left edge. Otherwise 5 to 8 are chosen by quadrant: beyond 120
                // pixels from the left gives 5 or 6, nearer gives 7 or 8. The first of each pair
                // is used when the crosshair is below the box middle, (top + bottom) >> 1.
                if (gfx.bodyBox != null && !GameEngine.pointInRect(gfx.attrs[18], gfx.attrs[19] - 5888, gfx.bodyBox[0], gfx.bodyBox[1], gfx.bodyBox[2], gfx.bodyBox[3] - 5120) && gfx.attrs[18] > GameEngine.viewBounds[0] + 1280) {
                    if (gfx.attrs[18] > GameEngine.viewBounds[0] + 30720) {
                        if ((gfx.attrs[19] - 5888) > gfx.bodyBox[1] + gfx.bodyBox[3] >> 1) {
                            gfxAnim = 5;
                        } else {
                            gfxAnim = 6;
                        }
                    } else if ((gfx.attrs[19] - 5888) > gfx.bodyBox[1] + gfx.bodyBox[3] >> 1) {
                        gfxAnim = 7;
                    } else {
                        gfxAnim = 8;
                    }
                }
                if (gfx.focusObject.getCurrent() != gfxAnim) {
                    gfx.setAnimation(gfxAnim, -1);
                }
                break;
            case 73:
                // After animation 70 ends, the sprite jumps 6912 (27 pixels) forward and lands in
                // state 12.
                if (focusObject.isFinished() && focusObject.getCurrent() == 70) {
                    if (isFacingLeft()) {
                        x -= 6912;
                    } else {
                        x += 6912;
                    }
                    setAnimation(55, 1);
                    GameEngine.setViewMode(1);
                    super.state = 12;
                }
                // This call runs after the one above in the same tick, so view mode 4 is what
                // stays set.
                GameEngine.setViewMode(4);
                break;
            default:
                break;
        }
        endUpdate();
    }

    /**
     * Adds lane 2's table reserve to whichever reserve belongs to lane 2: attrs[10] when lane 2 is
     * current, attrs[18] when it is stashed. A reserve of -1 is left alone. Returns true whenever
     * lane 2 is current or stashed, even if nothing was added.
     */
    public final boolean tryBoost(int num) {
        if (2 == lane || 2 == prevLane) {
            if (GameEngine.player.attrs[10] != -1 && 2 == lane) {
                GameEngine.player.attrs[10] += laneTable[lane * 7 + 4];
            } else if (GameEngine.player.attrs[18] != -1 && 2 == prevLane) {
                GameEngine.player.attrs[18] += laneTable[prevLane * 7 + 4];
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Switches lane only when neither lane is 1 and the state is one of those listed. Type 0
     * stashes the current count and reserve in attrs[17] and attrs[18] the first time, then loads
     * table values for the new lane through syncLane on GameEngine.player. Type 1 swaps the
     * current and stashed values and returns when nothing is stashed.
     */
    public final void setLane(int num, int type) {
        if (lane == 1 || prevLane == 1 || state != 4 && state != 1 && state != 2 && state != 3 && state != 71 && state != 34 && state != 35 && state != 6 && state != 7) {
            return;
        }
        switch (type) {
            case 0:
                if (prevLane == -1) {
                    prevLane = lane;
                    attrs[17] = attrs[9];
                    attrs[18] = attrs[10];
                }
                lane = num;
                GameEngine.player.syncLane();
                break;
            case 1:
                if (prevLane == -1) {
                    return;
                }
                prevLane = lane;
                lane = num;
                // Swap example: with current values 5 and 10 and stashed values 12 and 30, the
                // current pair becomes 12 and 30 and the stash becomes 5 and 10.
                int temp = attrs[17];
                int temp2 = attrs[18];
                attrs[17] = attrs[9];
                attrs[18] = attrs[10];
                attrs[9] = temp;
                attrs[10] = temp2;
                break;
        }
        boolean autoMove = false;
        if (GameEngine.laneIndicator == null) {
            GameEngine.laneIndicator = new DrawBuffer(GameEngine.hudSprites[8], 0, 0);
        }
        // Lane 1 resets to animation 0; lane 2 plays animation 58, or 59 on a ladder.
        switch (num) {
            case 1:
                setAnimation(0, -1);
                break;
            case 2:
                autoMove = true;
                break;
        }
        GameEngine.playSound(9);
        if (autoMove) {
            if (isOnLadder()) {
                setAnimation(59, 1);
            } else {
                setAnimation(58, 1);
            }
        }
        GameEngine.laneIndicator.play(0, 1);
        GameEngine.needsHudA = true;
    }

    /**
     * Sets the state and its starting animation. The call is ignored while in state 19, so this
     * method cannot leave that state.
     */
    public final void setState(int state) {
        if (super.state == 19) {
            return;
        }
        switch (state) {
            case 1:
                setAnimation(0, -1);
                break;
            case 2:
                setAnimation(1, -1);
                break;
            case 4:
                setAnimation(5, -1);
                break;
            case 17:
                speedX = (speedY = (accelX = (accelY = 0)));
                scanTiles();
                if (isOnLadder()) {
                    setAnimation(59, 1);
                } else {
                    setAnimation(58, 1);
                }
                break;
            case 19:
                setAnimation(23, 1);
                break;
            case 29:
                setAnimation(52, -1);
                break;
            case 39:
            case 40:
                speedX = (speedY = (accelX = (accelY = 0)));
                int frame = 57;
                if (state == 39) {
                    // The special spends one attrs[11], floored at zero.
                    attrs[11]--;
                    if (attrs[11] <= 0) {
                        attrs[11] = 0;
                    }
                    // The stored angle picks one of seven frames in 60-degree steps, rounding to
                    // the nearest: 200 degrees gives (200 + 30) / 60 = 3, which is animation 65.
                    int angle = GameEngine.tableToDegrees(targetAngle);
                    int facing = (angle + 30) / 60;
                    frame = specialFrames[facing];
                    GameEngine.needsMenu = true;
                }
                setAnimation(frame, 1);
                break;
            case 71:
                setAnimation(67, 1);
                break;
        }
        super.state = state;
    }

    /**
     * Moves horizontally and then vertically in two moveTo passes, each started from the position
     * held before either pass; a pass runs only when its axis has speed or acceleration.
     */
    private void moveStep() {
        int nextX = x;
        int nextY = y;
        if (speedX != 0 || accelX != 0) {
            moveTo(nextX, nextY, speedX, 0, accelX, 0, true);
        }
        if (speedY != 0 || accelY != 0) {
            moveTo(nextX, nextY, 0, speedY, 0, accelY, false);
        }
    }

    /**
     * Applies motion, then handles ladder entry in state 2 and ladder exits and diagonal steps in
     * state 5. It then applies edge and tile blocking and the sideMemory nudge, and writes speeds
     * and accelerations back. Finally x and y are set to newX and newY, which are the position
     * passed in unless a snap replaced them.
     */
    private void moveTo(int newX, int newY, int velX, int velY, int acceleX, int acceleY, boolean horizontal) {
        // scanTiles returns the code of the tile under the sprite; it decides the ladder exits
        // below.
        int tileUnder = scanTiles();
        applyMotion(acceleX, acceleY, velX, velY);
        updateDrawPosition();
        focusObject.setPosition(drawX, drawY);
        scanFarTiles();
        boolean snapped = false;
        // Walking onto a ladder snaps to the tile centre, stops, and enters state 4 with animation
        // 4; snapped makes the vertical values get written even in the horizontal pass.
        if (super.state == 2) {
            boolean onLadder = isOnLadder();
            if (onLadder) {
                int mapX = (x >> 8) / 11;
                int mapY = (y >> 8) / 11;
                // Because << binds after +, tile 3 gives (3 * 11 + 5) << 8 = 9728, which is pixel
                // 38, the tile centre.
                newX = mapX * 11 + 5 << 8;
                newY = mapY * 11 + 5 << 8;
                velX = velY = (acceleX = (acceleY = 0));
                setAnimation(4, 1);
                super.state = 4;
                facing = 0;
                snapped = true;
            }
        } else if (super.state == 5) {
            // Climbing looks one tile ahead, in the direction of the signs of the speeds.
            int mapX = (newX >> 8) / 11;
            int mapY = (newY >> 8) / 11;
            int deltaX = 0;
            int deltaY = 0;
            if (velX > 0) {
                deltaX = 1;
            } else if (velX < 0) {
                deltaX = -1;
            }
            if (velY > 0) {
                deltaY = 1;
            } else if (velY < 0) {
                deltaY = -1;
            }
            // A next tile of code 1, or code 8 and above, stops the climb at the tile centre. On
            // an end tile, the matching direction steps off to state 1, while a direction across
            // it enters state 6 with animation 26.
            if (GameEngine.getTileValue(mapX + deltaX, mapY + deltaY) == 1 || GameEngine.getTileValue(mapX + deltaX, mapY + deltaY) >= 8 || GameEngine.getTileValue(mapX + deltaX, mapY + deltaY) >= 10) {
                newX = mapX * 11 + 5 << 8;
                newY = mapY * 11 + 5 << 8;
                switch (tileUnder) {
                    case 4:
                    case 5:
                        if (velY < 0 && tileUnder == 4) {
                            velX = (velY = (acceleX = (acceleY = 0)));
                            setAnimation(7, 1);
                            facing = 1;
                            super.state = 1;
                        } else if (velY > 0 && tileUnder == 5) {
                            velX = (velY = (acceleX = (acceleY = 0)));
                            setAnimation(7, 1);
                            facing = 3;
                            super.state = 1;
                        } else if (velX != 0) {
                            if (velX < 0) {
                                facing = 2;
                            } else if (velX > 0) {
                                facing = 4;
                            }
                            velX = (velY = (acceleX = (acceleY = 0)));
                            setAnimation(26, 1);
                            super.state = 6;
                            attrs[3] = -1;
                        }
                        break;
                    case 6:
                    case 7:
                        if (velX < 0 && tileUnder == 6) {
                            velX = (velY = (acceleX = (acceleY = 0)));
                            setAnimation(7, 1);
                            facing = 2;
                            super.state = 1;
                        } else if (velX > 0 && tileUnder == 7) {
                            velX = (velY = (acceleX = (acceleY = 0)));
                            setAnimation(7, 1);
                            facing = 4;
                            super.state = 1;
                        } else if (velY != 0) {
                            if (velY < 0) {
                                facing = 1;
                            } else if (velY > 0) {
                                facing = 3;
                            }
                            velX = (velY = (acceleX = (acceleY = 0)));
                            setAnimation(26, 1);
                            super.state = 6;
                            attrs[3] = -1;
                        }
                        break;
                }
            }
            // On a code 6 or 7 tile, moving vertically toward a tile of code 2, 3 or 8 and above
            // steps diagonally through startMove when the listed neighbour is 10 (for 6) or 9 (for
            // 7).
            if (GameEngine.getTileValue(mapX + deltaX, mapY + deltaY) == 3 || GameEngine.getTileValue(mapX + deltaX, mapY + deltaY) == 2 || GameEngine.getTileValue(mapX + deltaX, mapY + deltaY) >= 8 || GameEngine.getTileValue(mapX + deltaX, mapY + deltaY) >= 10) {
                if (tileUnder == 6) {
                    if (deltaY == -1 && GameEngine.getTileValue(mapX - 1, mapY) == 10) {
                        startMove(-1, -1, newX, newY, mapX, mapY);
                        return;
                    } else if (deltaY == 1 && GameEngine.getTileValue(mapX, mapY + 1) == 10) {
                        startMove(1, 1, newX, newY, mapX, mapY);
                        return;
                    }
                } else if (tileUnder == 7) {
                    if (deltaY == -1 && GameEngine.getTileValue(mapX, mapY - 1) == 9) {
                        startMove(-1, -1, newX, newY, mapX, mapY);
                        return;
                    } else if (deltaY == 1 && GameEngine.getTileValue(mapX + 1, mapY) == 9) {
                        startMove(1, 1, newX, newY, mapX, mapY);
                        return;
                    }
                }
            }
        }
        // Blocking reads the speedX and speedY fields, not this pass's parameters; a blocked axis
        // loses its speed and acceleration. canMove indices are 0 left, 1 up, 2 right and 3 down.
        if ((speedX <= 0 || canMove(2)) && (speedX >= 0 || canMove(0))) {
        } else {
            velX = (acceleX = 0);
        }
        if ((speedY <= 0 || canMove(3)) && (speedY >= 0 || canMove(1))) {
        } else {
            velY = (acceleY = 0);
        }
        int mapX = (newX >> 8) / 11;
        int mapY = (newY >> 8) / 11;
        boolean blocked = false;
        // sideMemory nudge: in the horizontal pass, if the tile on the remembered side is not code
        // 0, 2 or 3, a vertical speed of 1024 toward it is prepared; it is written below only when
        // speedY is zero.
        if (horizontal && !snapped) {
            if (sideMemory == 1) {
                blocked = !isWalkable(GameEngine.getTileValue(mapX, mapY - 1));
                if (blocked) {
                    velY = -1024;
                    blocked = true;
                }
            } else if (sideMemory == 2) {
                blocked = !isWalkable(GameEngine.getTileValue(mapX, mapY + 1));
                if (blocked) {
                    velY = 1024;
                    blocked = true;
                }
            }
        }
        if (horizontal) {
            speedX = velX;
            accelX = acceleX;
        }
        // Vertical values are written in the vertical pass, after a ladder snap, or for the nudge.
        if (!horizontal || blocked && speedY == 0 || snapped) {
            speedY = velY;
            accelY = acceleY;
        }
        x = newX;
        y = newY;
    }

    /**
     * Sets up a diagonal move. The goal is the centre of the tile dx, dy away, stored in attrs[6]
     * and attrs[7], and the speeds are one tenth of the distance, the same ten steps that state 16
     * counts. From tile (3, 4) with dx = dy = -1, the goal is tile (2, 3), pixels (27, 38).
     */
    private void startMove(int dx, int dy, int newX, int newY, int mapX, int mapY) {
        attrs[6] = (mapX + dx) * 11 + 5 << 8;
        attrs[7] = (mapY + dy) * 11 + 5 << 8;
        speedX = (attrs[6] - newX) / 10;
        speedY = (attrs[7] - newY) / 10;
        x = newX;
        y = newY;
        attrs[8] = 0;
        super.state = 16;
    }

    /**
     * Checks a crossing in direction 1 (up), 2 (left), 3 (down) or 4 (right). The adjacent tile
     * must be code 3, and the tile 3 rows or 4 columns away must be floor. On success the sprite
     * faces that way, plays animation 24 (sideways) or 25 (vertical) and stores the direction in
     * facing.
     */
    private boolean tryCross(int direction) {
        int fx = (x >> 8) / 11;
        int fy = (y >> 8) / 11;
        int checkX = 0;
        int checkY = 0;
        int moveX = 0;
        int moveY = 0;
        int anim = 24;
        switch (direction) {
            case 1:
                checkX = 0;
                checkY = -1;
                moveX = 0;
                moveY = -3;
                anim = 25;
                break;
            case 2:
                checkX = -1;
                checkY = 0;
                moveX = -4;
                moveY = 0;
                break;
            case 3:
                checkX = 0;
                checkY = 1;
                moveX = 0;
                moveY = 3;
                anim = 25;
                break;
            case 4:
                checkX = 1;
                checkY = 0;
                moveX = 4;
                moveY = 0;
                break;
        }
        if (GameEngine.getTileValue(fx + checkX, fy + checkY) == 3 && Sprite.isFloor(GameEngine.getTileValue(fx + moveX, fy + moveY))) {
            if (direction == 4) {
                setFacingLeft(false);
            } else if (direction == 2) {
                setFacingLeft(true);
            }
            setAnimation(anim, 1);
            this.facing = direction;
            return true;
        }
        return false;
    }

    /**
     * True only for tile codes 0, 2 and 3, the same codes canMove treats as blocking; tryTurn and
     * moveTo use it to find those tiles above and below.
     */
    private static boolean isWalkable(int tile) {
        if (tile == 3 || tile == 2 || tile == 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Sets walking speed 1280 in the chosen direction (turn true means negative x), faces that way
     * and returns animation 3. It instead starts a backward step of 1024 in state 10 and returns 2
     * when all of these hold: a target is set, waitTicks is negative, move is true and the
     * direction opposes flag bit 0.
     */
    private int tryTurn(boolean turn, boolean move, int speed) {
        boolean requiresTurn = false;
        boolean backward = (flags & 1) != 0;
        if ((turn && !backward) || (!turn && backward)) {
            requiresTurn = true;
        }
        if (target != null && waitTicks < 0 && requiresTurn && move) {
            if (turn) {
                speedX = -1024;
            } else {
                speedX = 1024;
            }
            super.state = 10;
            waitTicks = 0;
            return 2;
        }
        if (waitTicks >= 0) {
            waitTicks = 0;
        }
        if (turn) {
            speedX = -1280;
        } else {
            speedX = 1280;
        }
        setFacingLeft(turn);
        // The probe column is taken 5 pixels ahead on the walking side, and the tile beyond it is
        // read.
        int mapX = ((x >> 8) + 5) / 11;
        int mapY = (y >> 8) / 11;
        if (turn) {
            mapX = ((x >> 8) - 5) / 11;
        }
        int ahead = turn ? GameEngine.getTileValue(mapX - 1, mapY) : GameEngine.getTileValue(mapX + 1, mapY);
        // remember on which side the nearest walkable row lies
        if (sideMemory == 0 && isWalkable(ahead)) {
            // Counts rows up, then down, to the first tile of code 0, 2 or 3 within two rows,
            // using 3 when there is none. A nearer or equal one above gives sideMemory 2, so
            // moveTo nudges down; a nearer one below gives 1, so it nudges up. Up 1 and down 2
            // gives 2.
            int up = 3;
            for (int i = 1; i <= 2; i++) {
                if (isWalkable(GameEngine.getTileValue(mapX, mapY - i))) {
                    up = i;
                    break;
                }
            }
            int down = 3;
            if (sideMemory == 0) {
                for (int i = 1; i <= 2; i++) {
                    if (isWalkable(GameEngine.getTileValue(mapX, mapY + i))) {
                        down = i;
                        break;
                    }
                }
            }
            if (up <= down) {
                sideMemory = 2;
            } else if (up > down) {
                sideMemory = 1;
            }
        } else if (!isWalkable(ahead)) {
            sideMemory = 0;
        }
        return 3;
    }

    /**
     * Returns false when the body box has reached edgeLimits on that side, with the top using
     * bounds instead; the comparisons are in pixels. Left and right then test tiles[0] or
     * tiles[2]; up tests tiles[1], [4] and [5], and down tests tiles[3], [6] and [7]. Codes 0, 2
     * and 3 block, except that a code 3 in a side slot passes when the middle slot is 6 or 7. With
     * tiles[3] = 6, tiles[6] = 3 and tiles[7] = 1, moving down passes; with tiles[3] = 1 it does
     * not.
     */
    final boolean canMove(int index) {
        switch (index) {
            case 0:
                if (bodyBox[0] >> 8 <= edgeLimits[0]) {
                    return false;
                }
                break;
            case 1:
                if (bounds[1] >> 8 <= edgeLimits[1]) {
                    return false;
                }
                break;
            case 2:
                if (bodyBox[2] >> 8 >= edgeLimits[2]) {
                    return false;
                }
                break;
            case 3:
                if (bodyBox[3] >> 8 >= edgeLimits[3]) {
                    return false;
                }
                break;
        }
        if (index == 1) {
            if (tiles[1] != 0 && tiles[1] != 2 && tiles[1] != 3 && tiles[4] != 0 && tiles[4] != 2 && (tiles[4] != 3 || (tiles[4] == 3 && (tiles[1] == 6 || tiles[1] == 7))) && tiles[5] != 0 && tiles[5] != 2 && (tiles[5] != 3 || (tiles[5] == 3 && (tiles[1] == 6 || tiles[1] == 7)))) {
                return true;
            } else {
                return false;
            }
        } else if (index == 3) {
            if (tiles[3] != 0 && tiles[3] != 2 && tiles[3] != 3 && tiles[6] != 0 && tiles[6] != 2 && (tiles[6] != 3 || (tiles[6] == 3 && (tiles[3] == 6 || tiles[3] == 7))) && tiles[7] != 0 && tiles[7] != 2 && (tiles[7] != 3 || (tiles[7] == 3 && (tiles[3] == 6 || tiles[3] == 7)))) {
                return true;
            } else {
                return false;
            }
        } else if (tiles[index] == 0 || tiles[index] == 2 || tiles[index] == 3) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * True when the sprite is within 88 in objectDistance units; used to gate the special.
     */
    private boolean isInRange(Sprite sprite) {
        if (GameEngine.objectDistance(sprite, this) > 88) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * While aiming, every candidate can be locked on; otherwise canTarget decides.
     */
    private boolean canLockOn(Sprite sprite) {
        if (isBusy()) {
            return true;
        } else {
            return canTarget(sprite);
        }
    }

    // Distance to the sprite, or -1 when it is too far or outside the aiming arc.
    private int targetScore(Sprite sprite, int score) {
        // While aiming, distance is measured from the view's aim point, (cameraX2 + 64, cameraY +
        // 74) in fixed point.
        int posX = x;
        int posY = y;
        if (isBusy()) {
            posX = (GameEngine.cameraX2 + 64) << 8;
            posY = (GameEngine.cameraY + 74) << 8;
        }
        int distance = GameEngine.distanceBetween(sprite.x, sprite.y, posX, posY);
        if (distance > score) {
            return -1;
        }
        // The arc test uses the static deltaX and deltaY left by the last aimAngle call, not
        // offsets to this sprite, and it is skipped while aiming.
        int threshold = GameEngine.degreesToTable(180);
        int angle = 0;
        if (!isBusy()) {
            angle = GameEngine.arcAngle(GameEngine.absValue(deltaX), GameEngine.absValue(deltaY));
            if (angle > threshold) {
                return -1;
            }
        }
        return distance;
    }

    // Angle from the given point to the sprite's aim point; also stores the offsets used.
    private static int aimAngle(Sprite sprite, int compareX, int compareY) {
        // Aim-point lift by kind: 30 pixels for kind 4, 20 for kind 21, 16 for kind 12, half the
        // bounds height for kind 19 with attrs[0] 9. For kind 1 it is a share of height set by
        // attrs[11]: with height 12800 and attrs[11] 75, the lift is 3200.
        int offset = 0;
        if (sprite.kind == 4) {
            offset = 30 << 8;
        }
        if (sprite.kind == 1) {
            if (sprite.attrs[11] > 0 && sprite.attrs[11] != 100) {
                offset = sprite.height * (100 - sprite.attrs[11]) / 100;
            }
        } else if (sprite.kind == 21) {
            offset = 20 << 8;
        } else if (sprite.kind == 12) {
            offset = 16 << 8;
        } else if (sprite.kind == 19 && sprite.attrs[0] == 9) {
            offset = sprite.bounds[3] - sprite.bounds[1] >> 1;
        }
        deltaX = sprite.x - compareX;
        deltaY = sprite.y - (compareY - offset);
        return GameEngine.arcAngle(deltaX, deltaY);
    }

    /**
     * Keeps, swaps or picks the lock-on target from targets below targetCount, then refreshes
     * targetAngle with the angle to it.
     */
    private void updateTargets() {
        if (target != null) {
            if (!canLockOn(target)) {
                target = null;
            }
            if (targetCount < 1) {
                target = null;
            }
            // While aiming, this prefers sprites with attrs[0] 9 and attrs[1] 0, taking the
            // nearest of those to the aim point, and otherwise the nearest of the rest; the
            // current target is the starting best.
            if (isBusy() && targetCount > 0) {
                int threshold = -1;
                int playerX = (GameEngine.cameraX2 + 64) << 8;
                int playerY = (GameEngine.cameraY + 74) << 8;
                int score = GameEngine.distanceBetween(playerX, playerY, target.x, target.y);
                Sprite best = target;
                for (int i = 0; i < targetCount; i++) {
                    int curScore = GameEngine.distanceBetween(playerX, playerY, targets[i].x, targets[i].y);
                    if (targets[i].attrs[0] == 9 && targets[i].attrs[1] == 0) {
                        if (best.attrs[0] != 9 || best.attrs[1] != 0) {
                            score = curScore;
                            threshold = i;
                            best = targets[i];
                        } else if (curScore < score) {
                            score = curScore;
                            threshold = i;
                            best = targets[i];
                        }
                    } else if (curScore < score && (best.attrs[0] != 9 || best.attrs[1] != 0)) {
                        score = curScore;
                        threshold = i;
                        best = targets[i];
                    }
                }
                if (threshold != -1) {
                    target = targets[threshold];
                }
            } else if (target != null && targetCount > 1 && GameEngine.wasKeyPressed(524288)) {
                int threshold = -1;
                int score = 121;
                int curScore = GameEngine.distanceBetween(x, y, target.x, target.y);
                for (int i = 0; i < targetCount; i++) {
                    if (targets[i] != null && targets[i].id != target.id) {
                        int otherScore = GameEngine.distanceBetween(x, y, targets[i].x, targets[i].y);
                        if (otherScore >= curScore && score > otherScore) {
                            score = otherScore;
                            threshold = i;
                        }
                    }
                }
                if (score == 121) {
                    int limit = 121;
                    // The limit passed to targetScore shrinks to each accepted distance, and a
                    // rejection sets it to -1, which rejects every later sprite; the last accepted
                    // index wins.
                    for (int i = 0; i < targetCount; i++) {
                        if (targets[i] != null && canLockOn(targets[i])) {
                            limit = targetScore(targets[i], limit);
                            if (limit != -1) {
                                threshold = i;
                            }
                        }
                    }
                }
                if (threshold == -1) {
                    target = null;
                } else {
                    target = targets[threshold];
                }
            }
            if (target != null) {
                targetAngle = aimAngle(target, x, y);
            }
        }
        // With no target left, one is picked by the same shrinking-limit scan, starting from 121.
        if (targetCount != 0 && target == null) {
            int limit = 121;
            int threshold = -1;
            for (int i = 0; i < targetCount; i++) {
                if (targets[i] != null && canLockOn(targets[i])) {
                    limit = targetScore(targets[i], limit);
                    if (limit != -1) {
                        threshold = i;
                    }
                }
            }
            if (threshold == -1) {
                target = null;
            } else {
                target = targets[threshold];
                targetAngle = aimAngle(target, x, y);
            }
        }
    }

    /**
     * Does nothing while active is false; otherwise setState(39) spends attrs[11] and picks the
     * frame.
     */
    private void startSpecial() {
        if (!active) {
            return;
        }
        setState(39);
    }

    /**
     * Enters state 3 and records where to return; arg 3, a chained attack, keeps the previous
     * returnState. With no target it fires at 0 degrees, or 180 when flag bit 0 is set. A kind 1
     * target within 22, from states 1, 2 or 4, is grabbed instead: the sprite enters state 20 at
     * no cost. An empty attrs[9] sends the sprite back to returnState.
     */
    private void startAttack(int arg) {
        if (!active) {
            return;
        }
        super.state = 3;
        height = 12800;
        if (arg != 3) {
            returnState = arg;
        }
        int cost = 0;
        if (lane != -1) {
            // Cost per attack comes from the lane's row and is also passed as setAnimation's
            // second argument.
            cost = laneTable[7 * lane + 3];
        }
        if (target == null) {
            if (attrs[9] <= 0) {
                super.state = returnState;
                return;
            }
            if (returnState == 4) {
                setAnimation(12, cost);
            } else {
                setAnimation(9, cost);
            }
            targetAngle = GameEngine.degreesToTable(0);
            if ((flags & 1) != 0) {
                targetAngle = GameEngine.degreesToTable(180);
            }
        } else {
            int targetProximity = GameEngine.objectDistance(target, this);
            if (target.kind == 1 && target.state != 31 && targetProximity <= 22 && (returnState == 1 || returnState == 2 || returnState == 4)) {
                speedX = (speedY = 0);
                if (!canTarget(target)) {
                    if (isFacingLeft()) {
                        setFacingLeft(false);
                    } else {
                        setFacingLeft(true);
                    }
                }
                setAnimation(18, 1);
                super.state = 20;
                target.state = 21;
                GameEngine.counters[3]++;
                return;
            }
            if (attrs[9] <= 0) {
                super.state = returnState;
                return;
            }
            int angle = GameEngine.tableToDegrees(targetAngle);
            // The angle picks one of thirteen frames in 30-degree steps: 100 degrees gives (100 +
            // 15) / 30 = 3, which is animation 39 standing or 17 from state 4.
            int facing = (angle + 15) / 30;
            if (returnState == 4) {
                setAnimation(ladderAttackFrames[facing], cost);
            } else {
                setAnimation(attackFrames[facing], cost);
            }
            Sprite.hitFlash = 2;
        }
        // The attack angle becomes the shot direction for state 3, and one attack's cost is taken
        // from attrs[9].
        attackAngle = targetAngle;
        attrs[9] -= cost;
        GameEngine.needsHudA = true;
    }

    /**
     * Returns to returnState (1 when it is unset) with that state's resting animation, then clears
     * returnState to -1. Going back to idle also drops a kind 104 platform.
     */
    private void finishAttack() {
        if (returnState < 0) {
            returnState = 1;
        }
        switch (returnState) {
            case 1:
                setAnimation(0, -1);
                if (platform != null && platform.kind == 104) {
                    platform = null;
                }
                break;
            case 4:
                setAnimation(5, -1);
                break;
            case 7:
                setAnimation(26, -1);
                break;
            case 34:
                setAnimation(0, -1);
                break;
        }
        super.state = returnState;
        returnState = -1;
    }

    /**
     * Applies damage and picks a reaction by id. Hits are ignored while shadowsEnabled is set,
     * during cooldown, in states 9 and 19, in state 18 unless the player's gfx is kind 20, and
     * while aiming. Every accepted hit pauses regeneration for 30 ticks through hitCooldown.
     */
    final void takeHit(Sprite attacker, int damage, int id) {
        if (GameEngine.shadowsEnabled) {
            return;
        }
        if (cooldown > 0) {
            return;
        }
        if (super.state == 9 || super.state == 19 || (super.state == 18 && (GameEngine.player.gfx == null || GameEngine.player.gfx.kind != 20)) || isBusy()) {
            return;
        }
        GameEngine.vibrate(5);
        hitCooldown = 30;
        GameEngine.playSound(18);
        GameEngine.flashDamage();
        // State 72 halves the damage, rounding down, so 7 becomes 3.
        if (GameEngine.player.state == 72) {
            damage >>= 1;
        }
        attrs[2] -= damage;
        GameEngine.needsNote = true;
        // id 5 empties health whatever the damage.
        if (id == 5) {
            attrs[2] = 0;
        }
        if (attrs[2] <= 0) {
            attrs[2] = 0;
            setState(19);
            GameEngine.onPlayerDeath();
            return;
        }
        // There is no reaction in states 8, 11, 13, 17 and 18. Ids 2, 3, 7 and 8 play recoil
        // animation 21 in state 9, and id 2 also turns toward the attacker.
        if (super.state != 8 && super.state != 11 && super.state != 13 && super.state != 17 && super.state != 18) {
            int tile;
            switch (id) {
                case 2:
                    if (attacker.x < x) {
                        setFacingLeft(true);
                    } else {
                        setFacingLeft(false);
                    }
                    setAnimation(21, 1);
                    super.state = 9;
                    break;
                case 3:
                    setAnimation(21, 1);
                    super.state = 9;
                    break;
                case 7:
                    setAnimation(21, 1);
                    super.state = 9;
                    break;
                case 8:
                    setAnimation(21, 1);
                    super.state = 9;
                    break;
                // id 9 pushes vertically away from the attacker with an acceleration of 1792,
                // unless the tile 16 pixels that way is code 0, 2 or 3; kind 5 attackers always
                // push downward.
                case 9: {
                    int mx = x >> 8;
                    int my = y >> 8;
                    if (attacker.y > y && attacker.kind != 5) {
                        tile = GameEngine.getTileValueScaled(mx, my - 16);
                        if (tile == 0 || tile == 3 || tile == 2) {
                            break;
                        }
                        accelY = -1792;
                        break;
                    }
                    tile = GameEngine.getTileValueScaled(mx, my + 16);
                    if (tile == 0 || tile == 3 || tile == 2) {
                        break;
                    }
                    accelY = 1792;
                    break;
                }
                default:
                    if (!warned) {
                        warned = true;
                        warnTimer = 6;
                    }
                    // A kind 2 attacker whose attrs[3] is negative while the player faces left, or
                    // positive while the player faces right, flips flag bit 0 and drops the
                    // target.
                    if (attacker != null && attacker.kind == 2) {
                        if ((attacker.attrs[3] < 0 && isFacingLeft()) || (attacker.attrs[3] > 0 && !isFacingLeft())) {
                            target = null;
                            flags ^= 1;
                        }
                    }
                    break;
            }
        }
        // In state 18 a short 5-tick immunity follows, unless one is already running.
        if (super.state == 18) {
            setIdleCooldown(5);
        }
    }

    /**
     * Stops movement and records arg as returnState (except 18); arg 38 also enters aiming.
     */
    private void beginAction(int arg) {
        if (!active) {
            return;
        }
        speedX = (speedY = 0);
        if (arg != 18) {
            returnState = arg;
        }
        if (arg == 38) {
            beginAim();
        }
    }

    /**
     * Sets camera velocity to 6 pixels per tick for each held direction. A later check wins, so
     * with both horizontal masks held x gets +6. Axes with no key held keep their old velocity.
     */
    private void readKeys() {
        if (GameEngine.isKeyHeld(4242)) {
            velX = -6;
        }
        if (GameEngine.isKeyHeld(8776)) {
            velX = 6;
        }
        if (GameEngine.isKeyHeld(1038)) {
            velY = -6;
        }
        if (GameEngine.isKeyHeld(2944)) {
            velY = 6;
        }
    }

    /**
     * Runs the aimState machine; tick calls it on each tick of state 18 while busy is set.
     */
    private void updateCamera() {
        switch (aimState) {
            case 0:
                // Key 1 or mode 8 leaves aiming on the next tick through aimState 1.
                if (!GameEngine.wasKeyPressed(1) && GameEngine.getMode() != 8) {
                    if (GameEngine.isKeyHeld(16350)) {
                        stepCount = (jitterY = (jitterX = 0));
                        readKeys();
                    } else {
                        // With no direction held, velocity decays and a small drift runs. Its
                        // signs flip whenever stepCount is zero, and jitterY is scaled by
                        // randomBetween(1, 3). It is applied every fourth frame, jitterX to y and
                        // jitterY to x.
                        if (stepCount == 0) {
                            jitterX = jitterX <= 0 ? 1 : -1;
                            jitterY = jitterY <= 0 ? 1 : -1;
                            jitterY *= GameEngine.randomBetween(1, 3);
                        }
                        stepCount++;
                        velX /= 2;
                        velY /= 2;
                    }
                    GameEngine.cameraX2 += velX;
                    GameEngine.cameraY += velY;
                    if (GameEngine.frameCounter % 4 == 0) {
                        GameEngine.cameraY += jitterX;
                        GameEngine.cameraX2 += jitterY;
                        if (stepCount > 5) {
                            stepCount = 0;
                        }
                    }
                    // Holding 16416 shoots at the cursor, 23 pixels above the aim point, and
                    // starts recoil state 2.
                    if (GameEngine.isKeyHeld(16416)) {
                        aimState = 2;
                        GameEngine.playSound(7);
                        cursorX = GameEngine.cameraX2 + 64;
                        cursorY = GameEngine.cameraY + 74;
                        cursorY -= 23;
                        for (int i = 0; i < GameEngine.auxCount; i++) {
                            Sprite target = GameEngine.auxSprites[i];
                            if (target.kind == 1 && !Sprite.isDefeated(target)) {
                                int pointX = cursorX << 8;
                                int pointY = cursorY << 8;
                                target.computeBox(0);
                                target.computeBox(1);
                                int hitArea[] = target.hitBox;
                                hitArea[3] = target.bodyBox[3];
                                // Hit zones split the box height at 30 and 60 percent. For a top
                                // of 1000 and a bottom of 2000, lower is 1300 and upper 1600, so a
                                // point at 1250 is zone 0, 1450 is zone 1 and 1800 is zone 2. The
                                // box bottom comes from bodyBox[3], written into the hitBox array
                                // itself.
                                int range = hitArea[3] - hitArea[1];
                                int lower = hitArea[1] + range * 3 / 10;
                                int upper = hitArea[1] + range * 6 / 10;
                                int outer = hitArea[1] + range;
                                // zone 0..2 from top to bottom, 4 when outside
                                int zone = 4;
                                if (GameEngine.pointInBox(pointX, pointY, hitArea)) {
                                    if (pointY < lower) {
                                        zone = 0;
                                    } else if (pointY >= lower && pointY <= upper) {
                                        zone = 1;
                                    } else if (pointY > upper && pointY <= outer) {
                                        zone = 2;
                                    } else {
                                        zone = 4;
                                    }
                                }
                                if (zone != 4) {
                                    target.receiveHit(zone);
                                } else {
                                    // A miss grows the target's bounds by 22 pixels on every side,
                                    // in place, and a cursor inside the grown bounds sets
                                    // hitFlash.
                                    target.bounds[0] -= 5632;
                                    target.bounds[1] -= 5632;
                                    target.bounds[2] += 5632;
                                    target.bounds[3] += 5632;
                                    if (GameEngine.pointInBox(cursorX << 8, cursorY << 8, target.bounds)) {
                                        Sprite.hitFlash = 2;
                                    }
                                }
                            } else if (target.kind == 19 && target.attrs[0] == 9 && target.attrs[1] == 0) {
                                // A kind 19 sprite with attrs[0] 9 and attrs[1] 0 under the cursor
                                // is removed and replaced by a new kind 3 sprite, which takes the
                                // player's two low flag bits.
                                if (GameEngine.pointInBox(cursorX << 8, cursorY << 8, target.bounds)) {
                                    target.remove();
                                    Sprite box = GameEngine.spawnSprite(target.x, target.y, 3, 0);
                                    if (box != null) {
                                        box.flags = GameEngine.player.flags & 3;
                                    }
                                }
                            }
                        }
                        // Recoil start: state 2 then moves the camera by -5 for three ticks and +3
                        // for three, and returns to state 0 on the seventh tick, a net shift of
                        // -6.
                        jitterX = -5;
                        stepCount = 0;
                    }
                } else {
                    aimState = 1;
                }
                break;
            case 1:
                exitAim();
                break;
            case 2:
                if (GameEngine.wasKeyPressed(1)) {
                    aimState = 1;
                    return;
                }
                stepCount++;
                if (stepCount > 3) {
                    jitterX = 3;
                }
                if (stepCount > 6) {
                    aimState = 0;
                } else {
                    GameEngine.cameraY += jitterX;
                }
                break;
            case 3: {
                // Pans the aim point toward the target's aim height at 5 pixels per axis per tick,
                // until both axes are within 5 pixels or distanceBetween reports 6 or less. It
                // then goes to free look, or to lock-on state 4 with the target as focus when a
                // shot is pending.
                int pointX = (GameEngine.cameraX2 + 64) << 8;
                int pointY = (GameEngine.cameraY + 74) << 8;
                int cameraX = 5;
                int cameraY = 5;
                if (target != null) {
                    int targetX = target.x;
                    // Aim height starts 23 pixels below target.y and is raised 11 pixels for a
                    // sprite with attrs[0] 9 and attrs[1] 0, or 22 pixels for any other.
                    int targetY = target.y + 5888;
                    if (target.attrs[0] == 9 && target.attrs[1] == 0) {
                        targetY -= 2816;
                    } else {
                        targetY -= 5632;
                    }
                    int targetDist = GameEngine.distanceBetween(pointX, pointY, targetX, targetY);
                    int xDir = (pointX - targetX) >> 8;
                    int yDir = (pointY - targetY) >> 8;
                    if (GameEngine.absValue(xDir) <= 5) {
                        cameraX = 0;
                    } else if (xDir > 0) {
                        cameraX = -5;
                    }
                    if (GameEngine.absValue(yDir) <= 5) {
                        cameraY = 0;
                    } else if (yDir > 0) {
                        cameraY = -5;
                    }
                    if (targetDist > 6 && (cameraX != 0 || cameraY != 0)) {
                        GameEngine.cameraX2 += cameraX;
                        GameEngine.cameraY += cameraY;
                        return;
                    } else if (pendingState == -1) {
                        aimState = 0;
                        return;
                    } else {
                        focusTicks = 0;
                        if (target != null) {
                            focus = target;
                        } else {
                            focus = null;
                        }
                        aimState = 4;
                        return;
                    }
                } else if (pendingState == -1) {
                    aimState = 0;
                    return;
                } else {
                    focusTicks = 0;
                    if (target != null) {
                        focus = target;
                    } else {
                        focus = null;
                    }
                    aimState = 4;
                    return;
                }
            }
            // Lock-on free look: the same movement as state 0, with updateAim running every tick;
            // key 1 or mode 8 toggles between exitAim and beginAim.
            case 4:
                if (GameEngine.wasKeyPressed(1) || GameEngine.getMode() == 8) {
                    if (busy) {
                        exitAim();
                    } else {
                        beginAim();
                    }
                }
                if (GameEngine.isKeyHeld(16350)) {
                    stepCount = (jitterY = (jitterX = 0));
                    readKeys();
                } else {
                    if (stepCount == 0) {
                        jitterX = jitterX <= 0 ? 1 : -1;
                        jitterY = jitterY <= 0 ? 1 : -1;
                        jitterY *= GameEngine.randomBetween(1, 3);
                    }
                    stepCount++;
                    velX /= 2;
                    velY /= 2;
                }
                GameEngine.cameraX2 += velX;
                GameEngine.cameraY += velY;
                updateAim();
                break;
        }
    }

    /**
     * Leaves aiming: it restores view mode 7 unless the mode is 8, returns to the saved state
     * through finishAttack, clears busy and sets needsStatus and needsRefresh.
     */
    final void exitAim() {
        if (GameEngine.getMode() != 8) {
            GameEngine.setViewMode(7);
        }
        finishAttack();
        aimState = -1;
        busy = false;
        GameEngine.needsStatus = true;
        GameEngine.needsRefresh = true;
    }

    /**
     * Steps a lock-on shot through pendingState 0 to 3, returning to 0 after each shot unless the
     * focus is out of health.
     */
    private void updateAim() {
        switch (pendingState) {
            case 0:
                GameEngine.player.ready = true;
                // Lock range is 30 in state 38 and 15 otherwise. The focus is dropped once it is
                // farther than the range, and target becomes the focus once it comes nearer than
                // the range.
                int range = 30;
                if (super.state != 38) {
                    range = 15;
                }
                if (focus != null) {
                    cursorX = GameEngine.cameraX2 + 64;
                    cursorY = GameEngine.cameraY + 74;
                    cursorY -= 23;
                    int d = GameEngine.distanceBetween(cursorX << 8, cursorY << 8, focus.x, focus.y);
                    if (d > range) {
                        focus = null;
                        focusTicks = 0;
                    }
                } else if (target != null) {
                    cursorX = GameEngine.cameraX2 + 64;
                    cursorY = GameEngine.cameraY + 74;
                    cursorY -= 23;
                    int d = GameEngine.distanceBetween(cursorX << 8, cursorY << 8, target.x, target.y);
                    if (d < range) {
                        focus = target;
                        focusTicks = 0;
                    }
                }
                // After ten ticks held in range, a press of 16416 fires and sets pendingState 1; a
                // kind 11 focus also plays action 2 and enters state 4 with attrs[5] at 30.
                if (focus != null) {
                    focusTicks++;
                    if (focusTicks >= 10) {
                        focusTicks = 10;
                        if (GameEngine.wasKeyPressed(16416)) {
                            GameEngine.playSound(22);
                            pendingState = 1;
                            if (focus.kind == 11) {
                                focus.playAction(2, 1);
                                focus.attrs[5] = 30;
                                focus.state = 4;
                            }
                        }
                    }
                }
                break;
            case 1:
                focusTicks = 0;
                // The projectile starts at screenX(0) and 109 + screenY(0), moved 10 pixels left
                // and up, with attrs[3] at 200. Without a projectile the step stays at 1.
                projectile = GameEngine.spawnSprite((DrawBuffer.screenX(0) << 8) - 10 * 256, (110 + DrawBuffer.screenY(0) - 1 << 8) - 10 * 256, 3, 21);
                if (projectile != null) {
                    pendingState = 2;
                    projectile.attrs[3] = 200;
                }
                break;
            case 2:
                // attrs[3] drops by 10 per tick until it reaches 80, twelve steps from 200.
                if (projectile.attrs[3] > 80) {
                    projectile.attrs[3] -= 10;
                }
                // When the projectile animation ends, it is removed and an effect appears 23
                // pixels below the focus's y.
                if (projectile.focusObject.isFinished()) {
                    projectile.remove();
                    projectile = null;
                    GameEngine.spawnEffect(focus.x, focus.y + 5888, -1, false, false, false, 0);
                    pendingState = 3;
                }
                break;
            case 3:
                if (projectile != null) {
                    projectile.remove();
                    projectile = null;
                }
                boolean dead = false;
                // Health is read from attrs[1] for kind 11 and from attrs[2] for kind 5; other
                // kinds never count as defeated here.
                if (focus.kind == 11 || focus.kind == 5) {
                    int index = 1;
                    if (focus.kind == 5) {
                        index = 2;
                    }
                    if (focus.attrs[index] <= 0) {
                        focus.attrs[index] = 0;
                        dead = true;
                    }
                }
                if (dead) {
                    pendingState = -1;
                    focus = null;
                    returnState = -1;
                    if (super.state == 38) {
                        exitAim();
                    } else {
                        setState(1);
                    }
                } else {
                    pendingState = 0;
                }
                break;
        }
    }

    /**
     * Aiming means state 38 or the busy flag; contact damage, target scanning, attacks and takeHit
     * all check this.
     */
    final boolean isBusy() {
        if (super.state == 38 || busy) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Acts on GameEngine.player, not on an instance. A new cooldown is set only when the current
     * one has run out, so asking for 32 while 5 remains keeps 5.
     */
    static void setIdleCooldown(int cooldown) {
        if (GameEngine.player.cooldown <= 0 && cooldown > 0) {
            GameEngine.player.cooldown = cooldown;
        }
    }

    /**
     * Enters state 18 with busy set and view mode 7. aimState becomes 3 to pan to the target when
     * there is one, otherwise 0, or 4 when a lock-on shot is pending.
     */
    private void beginAim() {
        busy = true;
        GameEngine.setViewMode(7);
        if (target == null) {
            if (pendingState == -1) {
                aimState = 0;
            } else {
                aimState = 4;
            }
        } else {
            aimState = 3;
        }
        super.state = 18;
        GameEngine.needsRedraw = true;
    }

}
