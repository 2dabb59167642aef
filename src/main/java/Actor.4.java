class Actor implements GameConstants, KeyMap, LevelTable {

    int animFrame2;
    int state;                                      // animation state
    short[] attributes;                             // per-actor data words
    int posX;                                       // X position
    int posY;                                       // Y position
    int posZ;
    int targetIndex;
    int barX;                                       // X of the last aimed target
    int barY;                                       // Y of the last aimed target
    private int hp;
    private int maxHp;
    public int deltaX;
    public int deltaY;
    public int offsetY;
    int phase;
    int hitCount;
    int lastHitTick;
    int subKind;
    private boolean attacking;
    private int idleTimer;
    private int blinkTimer;
    int cachedValue;
    private int age;
    int slot;
    public int bounceY;
    private int lastSeen;                           // last computed aim angle
    public Actor attached;
    public Actor child;
    static Actor[] actorLists = new Actor[5];       // heads of the per-group actor lists
    int lastAction = -1;
    private int animIndex = -1;
    int lastSubType = -1;
    public static long collisionMask2 = 0L;
    public int mode = 0;
    public int[] hitBox =
            {0, 0, 0, 0, 0, 0, 0, 0};
    static int[] buttonState = new int[4];
    public int[] boundsBox = {0, 0, 0, 0};
    private int lastHp;
    GameState saveData;
    public int cooldown3_impl;
    public int cooldown2;
    private int stunTimer;
    private int attackTimer;
    private static int defaultLayerIndex = 0;
    public static boolean muted;
    private static int[] knockbackTime =
            {-128, -128, 128, 128};
    private static final short[] directionSigns =
            {1, 1, -1, -1};
    private static Actor linquid;
    private static int[] lastSeenPos;
    int[] bounds = new int[4];
    int[] boundingBox = new int[4];
    static int[] rank = new int[4];
    private static int[] equipped =
            new int[4];
    private static int[] bounds9Slice = new int[20];
    public static Actor activeTarget = null;
    private static int[] distanceSteps = {160, 120, 80, 50, 40};
    Actor[] layerLists = new Actor[5];              // next actor in each group list
    private Actor[] layerPrev = new Actor[5];
    private boolean[] inLayer = new boolean[5];
    int kind;                                       // actor type ID
    int kindParam;
    int[] extraInts;                                // additional state data
    int animFrame;
    Animator animator;                              // animation controller

    /**
     * Walks group list 4 through layerLists[4] and returns the qualifying actor nearest the cursor
     * tile. For kind 1 this also updates lastSeen, barX and barY along the way.
     */
    public final Actor findNearestTarget() {
        Actor best = null, cand;
        int bestDist = 0, dist;

        cand = actorLists[4];
        while (cand != null) {
            // Kinds 64 and above never pass the mask check
            if (cand.state != 20
                    && (cand.kind < 64
                    ? ((1L << cand.kind) & collisionMask2) != 0L
                    : ((1L << (cand.kind - 64)) & 0L) != 0L)) {
                if (kind == 1) {
                    // Every candidate that passes the mask gets its angle computed here, and
                    // computeAimAngle also writes barX and barY, so after the loop those fields
                    // hold the last candidate examined, not necessarily the one returned.
                    lastSeen = computeAimAngle(cand);
                    // Restrict the aim angle while the player is attacking
                    if (kind == 1 && GameCanvas.player.isAttacking() && bounceY != -1) {
                        // With bounceY 0, only angles 0 to 22 or 338 and above survive, which is
                        // 22 degrees either side of 0. Any other value accepts -16 up to bounceY +
                        // 22, and -1 turns the check off.
                        if (bounceY == 0) {
                            if (lastSeen > 22 && lastSeen < 338) {
                                // Each skip must advance cand before continue, or the loop would
                                // visit the same actor forever.
                                cand = cand.layerLists[4];
                                continue;
                            }
                        } else {
                            if (lastSeen > bounceY + 22 || lastSeen < -16) {
                                cand = cand.layerLists[4];
                                continue;
                            }
                        }
                    }
                }
                int dx, dy;
                // Distance from the cursor, shifted by the aim offset in some player states
                if (kind == 1 && GameCanvas.player.isAirborne()) {
                    // The cursor point moves down by aimOffset while airborne and up by it once
                    // finished; otherwise it is used as is.
                    dx = GameCanvas.cursorTile.posX - cand.posX;
                    dy = ((Actor) GameCanvas.cursorTile).posY + Tuning.aimOffset - cand.posY;
                    dist = approxDistance(dx, dy);
                } else if (kind == 1 && GameCanvas.finished) {
                    dx = GameCanvas.cursorTile.posX - cand.posX;
                    dy = ((Actor) GameCanvas.cursorTile).posY - Tuning.aimOffset - cand.posY;
                    dist = approxDistance(dx, dy);
                } else {
                    dx = GameCanvas.cursorTile.posX - cand.posX;
                    dy = ((Actor) GameCanvas.cursorTile).posY - cand.posY;
                    dist = approxDistance(dx, dy);
                }
                // Visibility check
                if (kind == 1) {
                    // Kind 37 is never dropped here. Other candidates that cannot be seen are kept
                    // only when the angle is 76 to 104 or the actor is in a move state.
                    if (cand.kind != 37
                            && !canSee(cand)
                            && (lastSeen <= 75 || lastSeen >= 105)
                            && !isMoveCode(state)) {
                        cand = cand.layerLists[4];
                        continue;
                    }
                    // In a move state the rule flips, and candidates that can be seen are skipped.
                    if (isMoveCode(state) && canSee(cand)) {
                        cand = cand.layerLists[4];
                        continue;
                    }
                    Actor t = cand;
                    // Skip targets that cannot be aimed at in their current state
                    if ((cand.kind == 11
                            && GameCanvas.boss != null
                            && GameCanvas.boss.isAttacking())
                            || ((t.kind == 33)
                                    && (t.mode == 3 || t.mode == 2))
                            || ((t.kind == 33
                            && t.attached == null
                            && t.mode != 4))
                            || ((t.kind == 8
                            && t.attributes[8] == 1))
                            || ((t.kind == 41
                            && t.attributes[7] == 1))
                            || ((t.kind == 13
                            && t.attributes[12] == -1))
                            || ((t.kind == 28
                            && t.state == 4))
                    ) {
                        cand = cand.layerLists[4];
                        continue;
                    }
                }
                if (best == null) {
                    best = cand;
                    bestDist = dist;
                } else if (dist < bestDist) {
                    bestDist = dist;
                    best = cand;
                }

            }
            cand = cand.layerLists[4];
        }

        return best;
    }

    public final int computeAimAngle(Actor target) {
        if (target == null) return 0;

        int sourceY, targetY, aimDY, angle;

        // Addition binds tighter than the shift, so this is the midpoint of top and bottom: a box
        // from 40 to 80 gives 60.
        sourceY = target.boundingBox[1] + target.boundingBox[3] >> 1;
        targetY = Tuning.aimSpeed;
        if (GameCanvas.player.isRising()) targetY = Tuning.aimSpeed >> 1;
        else if (GameCanvas.player.isGrabbing() || GameCanvas.player.isSlashState())
            targetY = Tuning.aimSpeed << 1;
        // This assignment comes last, so it overrides the rising and grabbing values with a
        // doubled, negated offset.
        if (this.attributes[7] == 1) targetY = -(Tuning.aimSpeed << 1);

        // targetY is an offset added to this actor's top edge, not a coordinate of the target.
        aimDY = this.boundingBox[1] + targetY;
        // Kind 33 is aimed at its top edge instead of its middle.
        if (target.kind == 33) {
            sourceY = target.boundingBox[1];
        }

        angle = GameCanvas.atan2Fixed
                (target.posX - this.posX, aimDY - sourceY);
        // The multiplication happens before the shift, so 64 becomes 64 * 360 >> 8 = 90 and 128
        // becomes 180.
        angle = angle * 360 >> 8; // 0-255 > 0-360 degrees

        // Snap to horizontal near the horizon in these player states
        if (this.attributes[7] == 0
                && (GameCanvas.player.isRising()
                || GameCanvas.player.isGrabbing()
                || GameCanvas.player.isSlashState())) {
            // Angles 1 to 44 snap to 0 and 136 to 179 snap to 180; 0, 45 and 180 are left alone.
            if (angle < 45 && angle > 0) angle = 0;
            else if (angle > 135 && angle < 180) angle = 180;
        }
        // State 113 clamps the angle range
        if (this.state == 113) {
            // 215 to 224 becomes 225 and 316 to 330 becomes 315, so nothing inside those bands is
            // returned in state 113.
            if (angle >= 215 && angle < 225) angle = 225;
            else if (angle > 315 && angle <= 330) angle = 315;
        }
        this.barX = target.posX;
        this.barY = sourceY;
        return angle;
    }

    /**
     * Results go to the static buttonState, shared by all actors, so each call overwrites the box
     * left by the previous actor.
     */
    void updateBoundsSlot() {
        if (buttonState == null) buttonState = new int[4];
        switch (kind) {
            case 49 -> {
                // Kind 49 needs a non-null attached here.
                if (attached.kind == 1) {
                    fillClippedBounds(buttonState);
                    transformCoordsInPlace(buttonState);
                } else {
                    transformCollisionBounds();
                }
            }
            default -> {
                transformCollisionBounds();
            }
        }

        // A box without width or height counts as no hitbox
        if (buttonState[0] == buttonState[2]
                || buttonState[1] == buttonState[3]) {
            buttonState[0] = buttonState[1] = buttonState[2] = buttonState[3] = 0;
        }
    }

    /**
     * With no animator or no frames, buttonState keeps whatever the previous call left in it.
     */
    private void transformCollisionBounds() {
        if (this.animator != null && this.animator.sprite.frames != null) {
            transformCoordsInPlace(fillBoundsAt(buttonState, 0));
        }
    }

    final int[] fillBounds(int[] buffer) {
        return fillBoundsAt(buffer, 0);
    }

    /**
     * With no animator or a negative animationIndex the buffer comes back untouched; both paths
     * return the same array.
     */
    final int[] fillBoundsAt(int[] buffer, int pos) {
        boolean visible;
        if (this.animator == null) {
            visible = false;
        } else {
            Animator a = this.animator;
            if (a.animationIndex < 0) {
                visible = false;
            } else {
                computeFrameBounds(buffer, pos);
                visible = true;
            }
        }
        if (!visible) {
            return buffer;
        }
        return buffer;
    }

    final int[] fillClippedBounds(int[] buffer) {
        int i = 0;
        boolean visible;
        if (this.animator == null) {
            visible = false;
        } else {
            Animator a = this.animator;
            if (a.animationIndex < 0) {
                visible = false;
            } else {
                computeClippedBounds(buffer, 0);
                visible = true;
            }
        }
        if (!visible) {
            return buffer;
        }
        return buffer;
    }

    public final boolean isInStateGroup(int group) {
        long mask = 0L;
        switch (group) {
            case 0 -> mask = 8623652992L;
            case 1 -> mask = 15122579857536L;
            case 2 -> mask = 9570157831815298L;
            case 3 -> mask = 33767424L;
            case 4 -> mask = 18858823490011138L;
        }
        // Kinds 64 and above test bit kind - 64 of the same mask, so kind 65 answers the same as
        // kind 1. An unlisted group leaves the mask at 0, so the answer is false.
        if (kind < 64) {
            return ((1L << kind) & mask) != 0L;
        }
        return ((1L << (kind - 64)) & mask) != 0L;
    }

    public final void setupAction() {

        // Actor type categories — each adds a class flag
        if (isInStateGroup(0)) addStateFlag(4096);
        if (isInStateGroup(2)) addStateFlag(1024);
        if (isInStateGroup(1)
                && (kind != 13 || this.attributes[12] != -1)) {
            addStateFlag(16384);
        }

        this.cachedValue = 50;

        switch (kind) {
            case 1: {
                if (GameCanvas.stage != 18) {
                    if (GameCanvas.stage != 16) {
                        // saveLevel 1 gives 4 lives and 2 gives 3. Stage 16 keeps the current
                        // count, and stage 18 skips the whole block.
                        Player.lives = 4 - (GameCanvas.saveLevel - 1);
                    }
                    Player.comboWindow = GameCanvas.saveLevel == 1 ? 1500 : 1000;
                    this.slot = GameCanvas.activeSlot;
                    GameCanvas.player.lastHp = 100;
                }
                if (this.kind == 1) {
                    if (this.attributes[7] == 1) {
                        GameCanvas.player.maxHp = 100;
                        GameCanvas.player.lastHp = GameCanvas.player.hp = GameCanvas.player.maxHp;
                    } else {
                        // Each shield level adds 30, so level 2 gives 160.
                        GameCanvas.player.maxHp = 100 + Player.shieldLevel * 30;
                        GameCanvas.player.lastHp = GameCanvas.player.hp = GameCanvas.player.maxHp;
                    }
                }
                if (GameCanvas.autoScroll) {
                    executeAction(151);
                }
                this.cachedValue = this.kind == 1 ? 60 : 59;
                break;
            }
            case 3: {
                if (this.attributes[8] == 5) {
                    this.extraInts = new int[5];
                    updateHitTargets();
                } else if (this.attributes[8] == 2) {
                    this.extraInts = new int[7];
                    // Coordinates are set up before the search because it tests points against
                    // this.bounds.
                    initCoords();
                    int nextY = 0, prevY = 0;
                    short tmp;
                    Actor other = actorLists[1];

                    for (;
                         other != null;
                         other = other.layerLists[1]) {

                        if (other.kind != 2 || !other.isExtraFlagSet(2)) {
                            continue;
                        }
                        int[] framePoints = GameCanvas.frameX[(tmp = other.attributes[7])];
                        // A path with fewer than two points ends the scan over all remaining
                        // actors, not just this one.
                        if (framePoints.length < 4) break;
                        int flags = GameCanvas.rowOffsets[tmp];
                        // framePoints holds x,y pairs relative to the owner's position; di steps
                        // over pairs, so di >> 1 is the point index.
                        for (int di = 0; di < framePoints.length; di += 2) {
                            int candX = framePoints[di] + other.posX;
                            int candY = framePoints[di + 1] + other.posY;

                            if ((flags & 0x200) == 0
                                    && pointInRect(candX, candY,
                                    transformCoords(this.bounds))) {
                                // Segment after this point
                                if (di != framePoints.length - 2) {
                                    // (di + di + 2) >> 2 is the segment that starts at this point:
                                    // di 4 gives segment 2.
                                    int a = GameCanvas.frameAngles[other.attributes[7]][di + di + 2 >> 2]
                                            & (GameCanvas.angleMask - 1);
                                    // A facing-away segment fills slots 0 and 1; any other fills
                                    // slots 2 to 5 with the matching point, and slot 6 takes the
                                    // higher neighbour Y when flag 0x8000 is set.
                                    if (isFacingAway(a, 30)) {
                                        this.extraInts[0] = other.animFrame2;
                                        this.extraInts[1] = di >> 1;
                                    } else {
                                        this.extraInts[2] = other.animFrame2;
                                        this.extraInts[3] = di >> 1;
                                        this.extraInts[4] = candX;
                                        this.extraInts[5] = candY;
                                        if ((flags & 0x8000) != 0) {
                                            if (di + 3 < framePoints.length) {
                                                nextY = framePoints[di + 3] + other.posY;
                                            }
                                            if (di - 1 >= 0) {
                                                prevY = framePoints[di - 1] + other.posY;
                                            }
                                            this.extraInts[6] = Math.max(nextY, prevY);
                                        }
                                    }
                                }
                                // Segment before this point
                                if (di != 0) {
                                    // (di + di - 2) >> 2 is the segment that ends at this point:
                                    // di 4 gives segment 1.
                                    int a = GameCanvas.frameAngles[other.attributes[7]][di + di - 2 >> 2]
                                            & (GameCanvas.angleMask - 1);
                                    if (isFacingAway(a, 30)) {
                                        this.extraInts[0] = other.animFrame2;
                                        this.extraInts[1] = di - 2 >> 1;
                                    } else {
                                        this.extraInts[2] = other.animFrame2;
                                        this.extraInts[3] = di - 2 >> 1;
                                        this.extraInts[4] = candX;
                                        this.extraInts[5] = candY;
                                        if ((flags & 0x8000) != 0) {
                                            if (di + 3 < framePoints.length) {
                                                nextY = framePoints[di + 3] + other.posY;
                                            }
                                            if (di - 1 >= 0) {
                                                prevY = framePoints[di - 1] + other.posY;
                                            }
                                            this.extraInts[6] = Math.max(nextY, prevY);
                                        }
                                    }
                                }
                                // The search stops only once both owner slots are nonzero, so an
                                // owner whose animFrame2 is 0 never counts as found.
                                if (this.extraInts[0] != 0
                                        && this.extraInts[2] != 0)
                                    break;
                            }
                        }
                    }
                } else if (this.attributes[8] == 10) {
                    // Waypoints are stored as x,y pairs at 2 * pathCount, so the third one lands
                    // at indices 4 and 5.
                    Enemy.waypoints[Enemy.pathCount << 1] = this.attributes[2];
                    Enemy.waypoints[(Enemy.pathCount << 1) + 1] = this.attributes[3];
                    Enemy.pathCount++;
                } else if (this.attributes[8] == 9) {
                    Enemy.bounds[0] = this.attributes[2];
                    Enemy.bounds[1] = this.attributes[3];
                    // The box is stored as left, top, right, bottom, with the width from
                    // attributes[6] and the height from attributes[7], truncated to short.
                    Enemy.bounds[2] = (short) (this.attributes[2] + this.attributes[6]);
                    Enemy.bounds[3] = (short) (this.attributes[3] + this.attributes[7]);
                }
                break;
            }
            case 7: {
                addStateFlag(262144);
                if (this.attributes[7] == 2) {
                    this.phase = this.attributes[5];
                }
                this.cachedValue = 1;
                break;
            }
            case 8: {
                this.cachedValue = 50;
                this.cooldown2 = this.attributes[9];
                this.cooldown3_impl = this.attributes[10];
                break;
            }
            case 9: {
                if (this.attributes[7] == 1) {
                    this.cachedValue = 100;
                } else this.cachedValue = 0;
                break;
            }
            case 13: {
                if (this.attributes[12] == -1) {
                    addStateFlag(268435456);
                } else {
                    addStateFlag(262144);
                }
                break;
            }
            case 16: {
                this.cachedValue = 51;
                this.mode = this.attributes[7];
                // Offsets are shifted left by 8 before being added. attributes[8] of 2 and
                // attributes[10] of 3 put the left edge 512 and the right edge 1280 past posX.
                this.boundsBox[0] = this.posX + (this.attributes[8] << 8);
                this.boundsBox[1] = this.posY + (this.attributes[9] << 8);
                this.boundsBox[2] = this.posX + ((this.attributes[8] + this.attributes[10]) << 8);
                this.boundsBox[3] = this.posY + ((this.attributes[9] + this.attributes[11]) << 8);
                break;
            }
            case 19: {
                this.cachedValue = 100;
                break;
            }
            case 24: {
                this.cooldown2 = this.attributes[8];
                this.cooldown3_impl = this.attributes[9];
                this.stunTimer = this.attributes[10];

                if (this.attributes[11] > 0)
                    this.attackTimer = GameCanvas.frameDelta * 3;
                break;
            }
            case 25: {
                if (this.attributes != null && this.attributes[9] == 1) {
                    addStateFlag(1048576);
                    setLocked(true);
                }
                break;
            }
            case 27: {
                this.cachedValue = 0;
                break;
            }
            case 29: {
                this.animator = null;
                break;
            }
            case 32: {
                addStateFlag(262144);
                this.mode = this.attributes[8];
                this.cooldown3_impl = this.attributes[7];
                this.cooldown2 = this.attributes[9];
                if (this.animator != null && this.mode == 1) {
                    this.animator.play(7, -1);
                }
                break;
            }
            case 33: {
                cachedValue = 70;

                // Unpacking is skipped when the Integer.MIN_VALUE flag is set, so hitBox and
                // boundsBox keep their earlier contents. The mode checks below still run.
                if (!hasStateFlag(Integer.MIN_VALUE)) {
                    this.cooldown3_impl = this.attributes[7];
                    this.mode = this.attributes[8];

                    // Unpack 4-bit values from attributes[9] and attributes[10]
                    int tmp_9 = this.attributes[9];
                    int tmp_10 = this.attributes[10];
                    int j = 0;
                    // Nibbles are read low first, so 0x0321 yields 1, 2, 3. Each value stops once
                    // the rest is zero, so high zero nibbles are not stored and a negative value
                    // yields nothing. Two non-negative shorts give at most eight nibbles, which
                    // fits hitBox.
                    for (int i = 0; i < 2; i++) {
                        while (tmp_9 > 0) {
                            hitBox[j++] = tmp_9 & 0xf;
                            tmp_9 >>= 4;
                        }
                        tmp_9 = tmp_10;
                    }

                    // Bounds from attributes[11..14]
                    this.boundsBox[0] = this.posX + (this.attributes[11] << 8);
                    this.boundsBox[1] = this.posY + (this.attributes[12] << 8);
                    this.boundsBox[2] = this.posX + ((this.attributes[11] + this.attributes[13]) << 8);
                    this.boundsBox[3] = this.posY + ((this.attributes[12] + this.attributes[14]) << 8);

                }

                // Mode 4 takes back group flags added at the top, so it must stay after them.
                if (mode == 4) {
                    removeStateFlag(4096);
                    removeStateFlag(1024);
                }
                if (mode == 3) {
                    addStateFlag(262144);
                    addStateFlag(16384);
                }
                break;
            }
            case 37: {
                // Unpack decimal digits from attributes[7]
                int tmp = this.attributes[7];
                int j = 0;
                while (tmp > 0) {
                    this.hitBox[j++] = tmp % 10;
                    tmp /= 10;
                }
                break;
            }
            case 38: {
                addStateFlag(262144);
                break;
            }
            case 39: {
                addStateFlag(262144);
                this.cachedValue = 0;
                break;
            }
            case 40: {
                addStateFlag(262144);
                this.cooldown3_impl = this.attributes[7];
                break;
            }
            case 48: {
                this.hitCount = this.lastHitTick = this.attributes[7];
                this.cooldown3_impl = this.attributes[8];
                break;
            }
            case 49: {
                this.cachedValue = 60;
                break;
            }
            case 53:
            case 55: {
                this.cachedValue = 80;
                break;
            }
            case 58: {
                if (this.animator != null && this.subKind == 24) {
                    this.cachedValue = 100;
                } else this.cachedValue = 59;
                break;
            }
            case 59: {
                if (this.animator != null) {
                    this.animator.play(22, 1);
                }
                this.cachedValue = 59;
                break;
            }
        }

        // Pick variant animation based on current level
        if (this.animator != null) {
            switch (this.kind) {
                default: {
                    this.animFrame = 0;
                    break;
                }
                case 8: {
                    if (GameCanvas.currentLevel == -1) {
                        this.animFrame = 1;
                    } else {
                        this.animFrame = 0;
                    }
                    break;
                }
                case 9: {
                    if (GameCanvas.currentLevel == 4) {
                        this.animFrame = 1;
                    } else {
                        this.animFrame = 0;
                    }
                    break;
                }
                case 11: {
                    if (GameCanvas.currentLevel == 6) {
                        this.animFrame = 1;
                    } else {
                        this.animFrame = 0;
                    }
                    break;
                }
                case 14: {
                    if (GameCanvas.currentLevel == 6 || GameCanvas.currentLevel == -1) {
                        this.animFrame = 1;
                    } else {
                        this.animFrame = 0;
                    }
                    break;
                }
                case 16: {
                    if (GameCanvas.currentLevel == 6) {
                        this.animFrame = 2;
                    } else {
                        this.animFrame = 0;
                    }
                    break;
                }
                case 24:
                case 53:
                case 55:
                case 59: {
                    if (GameCanvas.currentLevel == 6) {
                        this.animFrame = 1;
                    } else {
                        this.animFrame = 0;
                    }
                    break;
                }
                case 25: {
                    if (GameCanvas.currentLevel == 6) {
                        this.animFrame = 5;
                    } else if (GameCanvas.currentLevel == -1) {
                        this.animFrame = 4;
                    } else if (GameCanvas.currentLevel == 4) {
                        this.animFrame = 3;
                    } else {
                        this.animFrame = 0;
                    }
                    break;
                }
                case 23: {
                    // Set up the save data for this actor's current animation
                    GameState cache = saveData;
                    // Kind 23 needs saveData to be non-null. duration is forced to 1, so remaining
                    // starts at 1.
                    int val = this.animator.animationIndex;
                    cache.finished = false;
                    cache.type = 29;
                    cache.source = val;
                    cache.start = 0;
                    cache.end = 10000;
                    cache.duration = 0;
                    if (cache.duration == 0) {
                        cache.duration = 1;
                    }
                    cache.remaining = cache.duration;
                    break;
                }
                case 33: {
                    if (GameCanvas.currentLevel == 6) {
                        this.animFrame = 4;
                    } else if (GameCanvas.currentLevel == 4) {
                        this.animFrame = 1;
                    } else {
                        this.animFrame = 0;
                    }
                    break;
                }
                case 34: {
                    if (GameCanvas.currentLevel == 6) {
                        this.animFrame = 2;
                        this.animator.variant = 2;
                    } else if (GameCanvas.paused) {
                        this.animFrame = 1;
                        this.animator.variant = 1;
                    }
                    if (GameCanvas.paused && this.attributes[6] >= 4) {
                        this.animator.play(-1, -1);
                    }
                    break;
                }
                case 37: {
                    this.animFrame = 0;
                    break;
                }
                case 41: {
                    if (GameCanvas.currentLevel == -1) {
                        this.animFrame = 2;
                    } else {
                        this.animFrame = 0;
                    }
                    // This is a static, so the last kind 41 actor set up decides it for every
                    // actor.
                    defaultLayerIndex = this.animFrame;
                    break;
                }
                case 49: {
                    if (GameCanvas.currentLevel == 6) {
                        this.animFrame = 1;
                    } else {
                        this.animFrame = 0;
                    }
                    break;
                }
            }
            // Reset frame counter and apply initial animation
            this.animator.setAnimation(0);
            this.animator.frameCounter = 0;
            // Assigned after the per-kind switch, so variant always ends up equal to animFrame,
            // including for kind 34.
            this.animator.variant = this.animFrame;

            // Runs only when an animator exists, so lastAction for kinds 8 and 24 is set only
            // then.
            onEvent(3, this.kind);
            applyState(this.state);
        }
        // Look up the per-kind value in the opcode table
        this.age = 50;
        int opcodes_len = OpcodeTable.opcodes.length;
        for (int i = 0; i < opcodes_len; i += 2) {
            if (OpcodeTable.opcodes[i] == this.kind) {
                this.age = OpcodeTable.opcodes[i + 1];
                break;
            }
        }
        // Runs last, after every per-kind change to position and bounds.
        initCoords();
    }

    /* -- on Action Event ----------------------------------- */
    public void onEvent(int event, int sub) {
        if (event == 10) {
            switch (sub) {
                case 20:
                    if (kind == 49) {
                        // Only kind 49 reacts to sub 20, and lastSubType picks the response.
                        // Values not listed do nothing.
                        if (lastSubType == 0) {
                            animator.play(8, 1, true);
                        } else if (lastSubType == 3) {
                            animator.setSpriteSheet(GameCanvas.sprites[30]);
                            if (attacking) {
                                animator.play(8, 1, true);
                            } else {
                                // While attacking, animation 8 wins. Otherwise laser level 1 picks
                                // 19, level 2 picks 20, and any other level picks 18.
                                if (Player.laserLevel == 1) {
                                    animator.play(19, 1, true);
                                } else if (Player.laserLevel == 2) {
                                    animator.play(20, 1, true);
                                } else {
                                    animator.play(18, 1, true);
                                }
                            }
                        } else if (lastSubType == 5) {
                            removeStateFlag(8);
                            animator.setSpriteSheet(GameCanvas.sprites[30]);

                            animator.play(1, 1, true);
                        } else if (lastSubType == 6 || lastSubType == 8) {
                            animator.setSpriteSheet(GameCanvas.sprites[30]);
                            animator.variant = 1;
                            animator.play(1, 1);
                            GameCanvas.playMusic(33);
                        } else if (lastSubType == 9) {
                            animator.play(9, 1);
                        } else if (lastSubType == 16) {
                            executeAction(-2);
                        } else if (lastSubType == 10) {
                            animator.play(1, 1);
                        } else if (lastSubType == 11) {
                            animator.play(1, 1);
                        } else if (lastSubType == 12) {
                            animator.play(1, 1);
                        } else if (lastSubType == 14) {
                            executeAction(-2);
                        }
                    }
                    break;
            }
        } else if (event == 3) {
            switch (kind) {
                case 8: {
                    lastAction = 1;
                    break;
                }
                case 24: {
                    lastAction = 4;
                    break;
                }
            }
        } else if (event == 18) {
            switch (kind) {
                case 8: {
                    lastAction = 1;
                    break;
                }
                case 24: {
                    lastAction = 4;
                    break;
                }
            }

        }
    }
}
