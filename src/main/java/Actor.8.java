class Actor implements GameConstants, KeyMap, LevelTable {
    int state;      // current behavior state (patrol, attack, death, etc.)
    short[] attributes; // per-entity config table
    int posX;
    int posY;
    int active2;
    int lastIndex = -1;
    int barX;
    int barY;
    int cachedValue;
    private int hp;
    private int maxHp;
    public int deltaX;
    public int deltaY;
    public int velX;
    public int velY;
    public int offsetY;
    int forceLevel;
    int lastState = -1; // previous state before the most recent transition
    int angle = -1;
    int pendingCount;
    private boolean attacking;
    int cooldown2;
    int actionTimer;
    public Actor parent;
    static boolean paused = false;
    /**
     * These are the heads of five linked actor lists. An actor's arena[n] is its successor in list
     * n, so list 1 is walked through arena[1] and list 3 through arena[3].
     */
    static Actor[] actorLists = new Actor[5];
    int subState;
    int lastAction = -1;
    int lastSubType = -1;
    public int mode = 0;
    static int[] buttonState = new int[4];
    private int energy;
    public int cooldown3;
    public int ammo2;
    private int stunTimer;
    private int attackTimer;
    private int flashTimer;
    private static int[] cornerOffsets = {128, -128, 128, -128};
    private static final short[] cornerSigns = {1, 1, -1, -1};
    private static Actor storedActor;
    private static Actor storedTarget;
    private static int[] scratchValues;
    int[] bounds = new int[4];
    int[] boundingBox = new int[4];
    /**
     * The low 16 bits hold flags ORed in by addStateFlags. Bits 17 and up hold the index written
     * by setStateBits and read back with a sign-extending shift.
     */
    int skillState;
    int actionA = -1;
    int actionB = -1;
    int pathTarget = -1;
    int savedStateBits;
    int lockedSerial = -1;
    int lockedDir;
    private static int[] messageQueue = new int[20];
    private static int queueSize = 0;
    public static Actor activeTarget = null;
    private int hitCount2 = 0;
    int side = 0;
    private int bulletMode = 0;
    private int stageTimer = 0;
    private static int baseSpeed = 75 << shift;
    Actor[] arena = new Actor[5];
    public int kind; // actor kind/archetype id
    public int flags; // packed on/off + runtime flags
    Animator animator;

    // Moves to the parent's x for a moment and tests the nearly vertical segments of kind-2 actors.
    public final void processHits() {
        Actor pl;
        pl = actorLists[3];
        // The real x is kept and restored at the end, so the trial move to the parent's x never
        // persists.
        int i = posX;
        posX = parent.posX;
        // deltaX holds the offset from the parent's x back to the real position during the tests.
        // It is cleared again on exit.
        deltaX = i - posX;
        for (; pl != null;) {
            if (pl.kind == 2) {
                int i1 = pl.attributes[7];
                int ai[];
                ai = GameCanvas.dataDefs[i1];
                if (ai.length >= 4) {
                    // Two entries are left out and the rest are taken as pairs, so 10 entries give
                    // (10 - 2) >> 1 = 4 segments.
                    int j1 = ai.length - 2 >> 1;
                    // This is a 20-degree tolerance in table units. With a resolution of 1024 it
                    // is 20480 / 360 = 56.
                    int k = (20 * GameCanvas.mathTableResolution) / 360;
                    for (int l = 0; l < j1; l++) {
                        int i2 = l << 1;
                        
                        int i3;
                        // (4l + 2) >> 2 equals l, so this reads one angle per segment. The mask
                        // keeps the angle within one turn only if the resolution is a power of
                        // two. Segments within the tolerance of a quarter or three-quarter turn
                        // count as near vertical.
                        if ((i3 = GameCanvas.extraData[pl.attributes[7]][i2 + i2 + 2 >> 2] & GameCanvas.mathTableResolution - 1) > GameCanvas.mathTableQuarter - k && i3 < GameCanvas.mathTableQuarter + k || i3 > GameCanvas.mathTableThreeQuarters - k && i3 < GameCanvas.mathTableThreeQuarters + k) {
                            trySlide(this, pl, l);
                        }
                        
                    }
                    
                }
            }
            pl = pl.arena[3];
        }
        
        posX = i;
        deltaX = 0;
    }

    /**
     * Boxes are [left, top, right, bottom] with inclusive edges, so touching boxes overlap. A box
     * of zero width never overlaps, but zero height is not tested.
     */
    private static boolean rectsOverlap(int l[], int ai[]) {
        if (l[2] - l[0] == 0) {
            return false;
        }
        if (ai[2] - ai[0] == 0) {
            return false;
        }
        if (l[2] < ai[0]) {
            return false;
        }
        if (l[0] > ai[2]) {
            return false;
        }
        if (l[3] < ai[1]) {
            return false;
        }
        if (l[1] > ai[3]) {
            return false;
        }
        return true;
    }

    // Check if rect overlaps the given bounds
    static boolean rectContainsBounds(int r[], int xMin, int yMin, int xMax, int yMax) {
        if (r[2] < xMin) return false;
        if (r[0] > xMax) return false;
        if (r[3] < yMin) return false;
        if (r[1] > yMax) return false;
        return true;
    }

    /**
     * All four edges are inclusive, so a point on the border is inside.
     */
    static boolean pointInRect(int x, int y, int r[]) {
        if (x < r[0]) {
            return false;
        }
        if (x > r[2]) {
            return false;
        }
        if (y < r[1]) {
            return false;
        }
        if (y > r[3]) {
            return false;
        }
        return true;
    }

    final void updateBounds() {
        computeBounds(deltaX, deltaY, false);
    }

    /**
     * The box is the local bounds moved to the actor, then stretched toward the direction of
     * motion so it covers the whole sweep. Local bounds -10..10 at posX 100 with deltaX -5 give
     * 85..110. A zero delta stretches nothing.
     */
    private void computeBounds(int deltaX, int deltaY, boolean flag) {
        // Empty bounds give an all-zero box, which rectsOverlap then rejects for its zero width.
        if (bounds[2] - bounds[0] == 0 || bounds[3] - bounds[1] == 0) {
            boundingBox[0] = 0;
            boundingBox[1] = 0;
            boundingBox[2] = 0;
            boundingBox[3] = 0;
            return;
        }
        boundingBox[0] = bounds[0] + posX;
        // Under auto scroll the vertical origin is active2 << 8, not posY.
        boundingBox[1] = bounds[1] + (GameCanvas.autoScroll ? active2 << 8 : posY);
        boundingBox[2] = bounds[2] + posX;
        boundingBox[3] = bounds[3] + (GameCanvas.autoScroll ? active2 << 8 : posY);
        int j2 = 0;
        int k2 = 1;
        if (deltaX >= 0) {
            j2 = 2;
        }
        if (deltaY >= 0) {
            k2 = 3;
        }
        boundingBox[j2] += deltaX;
        boundingBox[k2] += deltaY;
    }

    private void setStateBits(int i) {
        // The mask clears bit 16 and the old index before the new index goes in from bit 17. The
        // index must fit in 15 signed bits.
        skillState &= 65535;
        skillState |= i << 17;
    }

    final int getStateIndex() {
        return skillState >> 17;
    }

    private void addStateFlags(int i) {
        skillState |= i;
    }

    final void setAction(int i, int j, int k) {
        // With 0x2000 set, flag bits 2 and 8 trade places.
        if ((j & 0x2000) != 0) {
            int i1 = 0;
            // Bits 0x200 through 0x1000 are cleared before the swap.
            j &= 0xffffe1ff;

            if ((j & 2) != 0) {
                i1 = 8;
                j &= -3;
            }

            if ((j & 8) != 0) {
                i1 |= 2;
                j &= -9;
            }

            j |= i1;
        }

        // 0x16000 is 0x10000 | 0x4000 | 0x2000. Any of them together with bit 8 makes i the
        // actionB and stores the full flags and index at once.
        if ((j & 0x16000) != 0 && (j & 8) != 0) {
            actionB = i;
            addStateFlags(j);
            setStateBits(k);
        }

        // An actionB of 0 or less counts as none here. Once an actionB is held, later calls add
        // only the low four flag bits and leave the index alone.
        if (actionB <= 0) {
            addStateFlags(j);
            setStateBits(k);
        } else {
            addStateFlags(j & 0xf);
        }

        actionA = i;
    }

    public final boolean isVisible() {
        if (GameCanvas.autoScroll) {
            // With auto scroll only the pixel row of the next position matters: 0 or more counts
            // as visible.
            if (GameCanvas.toPixel(posY + velY + offsetY) < 0) {
                return false;
            } else {
                return true;
            }
        }
        // Otherwise state flag 0x400 is required, together with an actionB of 0 or more.
        if (hasStateFlag(0x400) && actionB >= 0) {
            return true;
        }
        return false;
    }

    public final void advance() {
        // Tests a downward move against interactive actors; the old deltas come back when the test fails.
        int i;
        int j;
        i = deltaX;
        j = deltaY;
        deltaX = 0;
        // 30720 is 120 << 8, the same scale as the << 8 positions used elsewhere here.
        deltaY += 30720;
        updateBounds();
        // This saves skillState, actionA and actionB and then clears them, so the probe below
        // starts with no link and its result alone decides isVisible.
        snapshotState();
        for (Actor pl = actorLists[1]; pl != null; pl = pl.arena[1]) {
            if (pl.kind != 2) {
                continue;
            }
            int k;
            if ((k = getAttackRange(pl)) != 0 && pl != this) {
                tryLinkTo(pl, k, -1);
            }
        }

        resolveOverlaps();
        if (isVisible()) {
            clampPosition();
            return;
        } else {
            // The old deltas come back only on failure; on success clampPosition runs with the
            // probe's deltas still set.
            deltaX = i;
            deltaY = j;
            return;
        }
    }

    public final void snapshotState() {
        // Each snapshot empties the recent-id list.
        queueSize = 0;
        Actor pl;
        // If the actionB actor carries flag bits 0xc000000, actionA is dropped before saving, so
        // lockedSerial becomes -1.
        if ((pl = GameCanvas.findSpriteById(actionB)) != null && (pl.flags & 0xc000000) != 0) {
            actionA = -1;
        }
        lockedSerial = actionA;
        // This is the same value getStateIndex returns.
        lockedDir = skillState >> 17;
        savedStateBits = skillState;
        pathTarget = actionB;
        skillState = 0;
        actionA = -1;
        actionB = -1;
    }

    
    private static void addRecentId(int i) {
        for (int j = queueSize - 1; j >= 0; j--) {
            if (messageQueue[j] == i) {
                return;
            }
        }

        // At most 19 ids are kept, and a new id past that is dropped without notice. A repeated id
        // is stored once.
        if (queueSize < 19) {
            messageQueue[queueSize++] = i;
        }
    }

    
    /**
     * The default result is 1; the other codes returned are 4, 5, 6 and 7. Bit 8 of j, or 128 or
     * 0x1000, sets flag1. Bit 2 sets flag2. Bits 1 or 4 set flag3.
     */
    public final int checkCollision(Actor pl, int i, int j, int k, int l, boolean flag) {
        
        boolean flag1 = (j & 8) != 0;
        boolean flag2 = (j & 2) != 0;
        boolean flag3 = (j & 5) != 0;
        if ((j & 128) != 0 || (j & 0x1000) != 0) {
            flag1 = true;
        }
        switch (kind) {
        case 1: // '\001'
            // States 20 to 22 ignore every contact.
            if (state >= 20 && state <= 22) {
                return 1;
            }
            switch (i) {
            case 1: // '\001'
                if (kind == 1 && flag2 && pl.hasStateFlag(0x40000)) {
                    if (state == 3) {
                        // Energy strictly between 450 and 750 costs half of maxHp. Above half
                        // health this gives action 5 with a flash of 1000, otherwise action 0x14.
                        // Above 750 it costs all of maxHp. Energy of 450 or less, or exactly 750,
                        // gives action 0x65. With maxHp 100, hp 60 and energy 500: 60 > 50, so 50
                        // is taken and action 5 follows.
                        if (GameCanvas.player.energy > 450 && GameCanvas.player.energy < 750) {
                            if (GameCanvas.player.hp > GameCanvas.player.maxHp >> 1) {
                                GameCanvas.player.addHealth(-(GameCanvas.player.maxHp >> 1));
                                executeAction(5);
                                GameCanvas.player.flashTimer = 1000;
                            } else {
                                GameCanvas.player.addHealth(-(GameCanvas.player.maxHp >> 1));
                                executeAction(0x14);
                            }
                        } else if (GameCanvas.player.energy > 750) {
                            executeAction(0x14);
                            GameCanvas.player.addHealth(-GameCanvas.player.maxHp);
                        } else {
                            executeAction(0x65);
                        }
                    } else if (state == 119) {
                        // The same rule as for state 3 applies, except that energy of exactly 750
                        // or at most 450 does nothing.
                        if (GameCanvas.player.energy > 450 && GameCanvas.player.energy < 750) {
                            if (GameCanvas.player.hp > GameCanvas.player.maxHp >> 1) {
                                GameCanvas.player.addHealth(-(GameCanvas.player.maxHp >> 1));
                                executeAction(5);
                                GameCanvas.player.flashTimer = 1000;
                            } else {
                                GameCanvas.player.addHealth(-(GameCanvas.player.maxHp >> 1));
                                executeAction(0x14);
                            }
                        } else if (GameCanvas.player.energy > 750) {
                            executeAction(0x14);
                            GameCanvas.player.addHealth(-GameCanvas.player.maxHp);
                        }
                    }
                    if (pl != null && pl.kind == 32) {
                        // A kind 32 or 40 contact at state 0 starts its animation and moves to
                        // state 5 only once.
                        if (pl.state == 0) {
                            if (pl.mode == 1) {
                                pl.animator.play(9, -1);
                            } else {
                                pl.animator.play(6, -1);
                            }

                            pl.state = 5;
                        }
                        if (pl.hasStateFlag(8)) {
                            return 4;
                        }
                    }
                    if (pl != null && pl.kind == 39 && pl.hasStateFlag(8)) {
                        return 4;
                    }
                    if (pl != null && pl.kind == 40) {
                        if (pl.state == 0) {
                            pl.animator.play(2, -1);
                            pl.state = 5;
                        } else {
                            if (pl.state == 3) {
                                return 4;
                            }
                        }
                    }
                    if (pl != null && pl.kind == 33) {
                        // The player takes on the horizontal speed of a kind 33 contact.
                        GameCanvas.player.velX = pl.velX;
                    }
                    return 1;
                }
                if (kind == 1 && ((j & 8) != 0 || flag3)) {
                    if (pl != null && (pl.kind == 32 || pl.kind == 39 || pl.kind == 40)) {
                        return 4;
                    }
                    if (state == 0 && lastState == 103 || state == 121 && lastState == 104) {
                        executeAction(0x68);
                        return 4;
                    }
                }
                return 1;

            case 5: // '\005'
                if (pl.hasStateFlag(0x20000)) {
                    return 4;
                }
                // This is set on every path past the 0x20000 test.
                activeTarget = GameCanvas.findSpriteById(actionB);
                if ((j & 0x100) != 0) {
                    if (flag2) {
                        return 4;
                    } else {
                        return 5;
                    }
                }
                if ((j & 0x8000) != 0) {
                    // Code 7 comes only while velX points the way the actor faces.
                    if (isFlipped() && velX < 0 || !isFlipped() && velX > 0) {
                        return 7;
                    } else {
                        return 1;
                    }
                }
                // This gives one-way sides. 0x400 blocks a positive deltaX and 0x800 a negative
                // one, only for flag3 contacts and only while 0x200 is clear.
                if ((j & 0x200) == 0 && ((j & 0x400) != 0 || (j & 0x800) != 0) && flag3
                        && (deltaX < 0 && (j & 0x800) != 0 || deltaX > 0 && (j & 0x400) != 0)) {
                    return 4;
                }
                if ((j & 0x80) != 0 && kind == 1) {
                    if (flag1) {
                        handleEvent(pl, 0, 0, 0, 10);
                    } else
                    if (flag3) {
                    	handleEvent(pl, 0, 0, 0, 10);
                        if (state != 5) {
                            executeAction(5);
                            setSpeedY(Tuning.spawnIndex);
                        }
                    }
                    if ((j & 0x80) == 0 || kind != 1) {
                        return 5;
                    }
                } else if ((j & 0x1000) != 0 && kind == 1) {
                    if (flag1 && state != 20) {
                        executeAction(0x14);
                    }
                    if ((j & 0x1000) == 0 || kind != 1) {
                        return 5;
                    }
                } else if ((j & 0x200) != 0 && flag1 && kind == 1) {
                	int s = state;
                    boolean flag8 = s == 106 || s == 107 || s == 108 || s == 120;
                    if (!flag8) {
                        executeAction(0x6a);
                    }
                }
                if (flag1) {
                    if (state == 3) {
                        if (kind == 1) {
                            if (GameCanvas.player.energy > 450 && GameCanvas.player.energy < 750) {
                                if (GameCanvas.player.hp > GameCanvas.player.maxHp >> 1) {
                                    GameCanvas.player.addHealth(-(GameCanvas.player.maxHp >> 1));
                                    executeAction(5);
                                    GameCanvas.player.flashTimer = 1000;
                                } else {
                                    GameCanvas.player.addHealth(-(GameCanvas.player.maxHp >> 1));
                                    executeAction(0x14);
                                }
                            } else if (GameCanvas.player.energy > 750) {
                                executeAction(0x14);
                                GameCanvas.player.addHealth(-GameCanvas.player.maxHp);
                            } else {
                                executeAction(0x65);
                            }
                        }
                        return 1;
                    }
                    if (state == 119) {
                        if (GameCanvas.player.energy > 450 && GameCanvas.player.energy < 750) {
                            if (GameCanvas.player.hp > GameCanvas.player.maxHp >> 1) {
                                GameCanvas.player.addHealth(-(GameCanvas.player.maxHp >> 1));
                                executeAction(5);
                                GameCanvas.player.flashTimer = 1000;
                            } else {
                                GameCanvas.player.addHealth(-(GameCanvas.player.maxHp >> 1));
                                executeAction(0x14);
                            }
                        } else if (GameCanvas.player.energy > 750) {
                            executeAction(0x14);
                            GameCanvas.player.addHealth(-GameCanvas.player.maxHp);
                        }

                        return 1;
                    }
                    if (state == 148) {
                        executeAction(0x95);
                        return 1;
                    }
                    // The timer is set only when no path target was saved.
                    if (hasStateFlag(0x8000) && pathTarget < 0 && kind == 1) {
                        GameCanvas.player.attackTimer = Tuning.jumpSpeed;
                    }
                    return 1;
                }
                if (flag3) {
                    if ((state == 1 || state == 129) && kind == 1) {
                        Player.dashHeld = true;
                    }
                    if (isVisible() && activeTarget.isExtraFlagSet(2) && deltaY < 0) {
                        return 6;
                    }
                    return 1;
                }
                if (flag2 && (state == 0 && lastState == 103 || state == 121 && lastState == 104 || !paused && state == 104)) {
                    executeAction(0x68);
                    return 4;
                }
                return 1;

            default:
                return 1;
            }

        case 16: // '\020'
            if (state == 164 || state == 160) {
                // This turns the angle by half a circle. With a circle of 360, angle 0 becomes 180
                // and the sprite flips; 180 becomes 0 and it unflips.
                angle = (angle + GameCanvas.mathTableHalf) % GameCanvas.mathTableCircle;
                if (angle == GameCanvas.mathTableHalf) {
                    setFlipped(true);
                } else {
                    setFlipped(false);
                }
                animator.play(0, -1);
                state = 160;
                setVelocities(forceLevel, 0, angle);
            }
            break;

        case 25: // '\031'
            if ((j & 0x80) != 0 || (j & 0x1000) != 0) {
                if (state != 20) {
                    executeAction(0x14);
                }
            }
            break;

        case 28: // '\034'
            // This fires once: state 3 moves to 4 and flag 0x1000 is removed, so later contacts do
            // nothing here.
            if (state == 3) {
                state = 4;
                removeStateFlag(0x1000);
            }
            break;

        case 33: // '!'
            if (mode == 3) {
                if ((j & 1) != 0 || (j & 4) != 0) {
                    return 4;
                }
            }
            break;

        case 49: // '1'
        case 53: // '5'
            // Bit 0x10 gives code 4 when the parent is kind 1, or for a kind 49 of sub type 9 or
            // 3.
            if (parent != null && (parent.kind == 1 || kind == 49 && (lastSubType == 9 || lastSubType == 3)) && (j & 0x10) != 0) {
                return 4;
            }
            if (state != 20) {
                if (lastSubType == 9 || kind == 53) {
                    GameCanvas.playMusic(33);
                }
                else if (lastSubType == 3 && (parent.kind != 1 || parent.kind == 1
                        && parent.attributes[7] == 1)) {
                    GameCanvas.playMusic(33);
                }
                attacking = true;

                // Sub type 0 is pushed forward by the width of its bounds, in the facing
                // direction.
                if (lastSubType == 0) {
                    int i1;
                    i1 = Math.abs(bounds[2] - bounds[0]);
                    posX += isFlipped() ? -i1 : i1;
                }
                executeAction(0x14);
            }
            // Code 6 is returned even when already in state 20.
            return 6;

        default:
            break;
        }
        return 1;
    }

    // Steers vertically toward the row (attributes[3] + attributes[7]) << 8.
    private boolean stepTowardsTarget(boolean flag, boolean flag1, boolean flag2) {
        boolean flag4 = true;
        boolean flag3 = false;
        int i1 = 200 << shift;
        if (attributes[7] < 0) {
            velY = -i1;
        } else {
            velY = i1;
        }
        if (velY == 0 && velX == 0) {
            return false;
        }
        // posX is the x target, so dx is always 0 and only vertical steering happens.
        int k1 = posX;
        // The shift applies to the sum: (a3 + a7) << 8.
        int l1 = attributes[3] + attributes[7] << 8;
        boolean flag5 = flag4;
        boolean flag6 = flag3;
        int j1;
        j1 = i1 >> 1;
        int dx = k1 - posX;
        int dy = l1 - posY;
        int i2 = flag6 ? dx : 0;
        int j2 = flag5 ? dy : 0;
        i2 = Math.abs(i2);
        j2 = Math.abs(j2);
        // Approximate length of the (i2, j2) vector
        int k2 = i2 < j2 ? i2 : j2;
        // This is max + 5/16 of min. For 300 and 400 it gives 700 - 150 - 75 + 18 = 493, against a
        // true 500.
        k2 = i2 + j2 - (k2 >> 1) - (k2 >> 2) + (k2 >> 4);
        if (Math.abs(dy) <= j1) {
            velY = 0;
            velX = 0;
            if (flag6) {
                posX = k1;
            }
            if (flag5) {
                posY = l1;
            }
            return true;
        }
        if (dx != 0 && flag6) {
            velX = GameCanvas.divideFixed(GameCanvas.multiplyFixed(i1, dx), k2);
        }
        if (dy != 0 && flag5) {
            // With no x part, k2 equals |dy|, and |dy| is above j1 here, so the division never
            // sees zero.
            velY = GameCanvas.divideFixed(GameCanvas.multiplyFixed(i1, dy), k2);
        }
        return false;
    }
    
    private void checkAttackPenalty() {
        // 159 is the hit reaction given below, so a player already in it is not hit again.
        if (GameCanvas.player.state == 159) {
            return;
        }

        if (hitCount2 == 0 && animator.animId == 5) {
            // The player loses all of maxHp when this actor's active2 is below the player's while
            // the player is airborne and alive.
            if (active2 < GameCanvas.player.active2 && GameCanvas.player.airborne && GameCanvas.player.hp > 0) {
                GameCanvas.player.executeAction(159);
                GameCanvas.player.spawnProjectile(GameCanvas.player.isFlipped(), 0);
                GameCanvas.player.addHealth(-GameCanvas.player.maxHp);
            }
        }
        
        boolean testCollision;
        testCollision = collidesWithPlayer();
        if (testCollision) {
            // hitCount2 picks the dodge: 0 spares no state, 1 spares player state 157, and 2
            // spares states 153 to 155. Damage is 10 per saveLevel, so 30 at saveLevel 3.
            switch (hitCount2) {
            case 0: // '\0'
                GameCanvas.player.executeAction(159);
                GameCanvas.player.spawnProjectile(GameCanvas.player.isFlipped(), 0);
                GameCanvas.player.addHealth(-(10 * GameCanvas.saveLevel));
                break;

            case 1: // '\001'
                if (GameCanvas.player.state != 157) {
                    GameCanvas.player.executeAction(159);
                    GameCanvas.player.spawnProjectile(GameCanvas.player.isFlipped(), 0);
                    GameCanvas.player.addHealth(-(10 * GameCanvas.saveLevel));
                }
                break;

            case 2: // '\002'
                if (GameCanvas.player.state != 153 && GameCanvas.player.state != 154 && GameCanvas.player.state != 155) {
                    GameCanvas.player.executeAction(159);
                    GameCanvas.player.spawnProjectile(GameCanvas.player.isFlipped(), 0);
                    GameCanvas.player.addHealth(-(10 * GameCanvas.saveLevel));
                }
                break;
            }
        }

    }

    private void updateAttackState() {
        switch (state) {
        case 0: // '\0'
            if (bulletMode == 0) {
                Actor sprite = GameCanvas.findSpriteById(attributes[10]);
                sprite.resetState();
                // Bullet mode 0 starts at buttonState[0], buttonState[1], with active2 10 above
                // that of the sprite named by attributes[10].
                posX = buttonState[0];
                posY = buttonState[1];
                active2 = sprite.active2 + 10;
                state = 1;
                
                // Side 0 moves with positive velX and side 1 with negative, both at twice
                // baseSpeed.
                if (side == 0) {
                    velX = baseSpeed << 1;
                }
                if (side == 1) {
                    velX = -baseSpeed << 1;
                }
            }
            else {
                state = 2;
                stageTimer = 0;
                if (side == 0) {
                    // -12800 is -50 << 8, so the two sides start at -50 and 850 in << 8 units.
                    posX = -12800;
                }
                if (side == 1) {
                    posX = 850 << 8;
                }
            }
            break;

        case 1: // '\001'
            // Leaving the span -50..850 (in << 8 units) ends the run in state 4, which does
            // nothing more.
            if (posX < -12800 || posX > 850 << 8) {
                state = 4;
            }
            break;

        case 2: // '\002'
            // An attributes[11] of 0 launches at once; stageTimer was set to 0 on entering this
            // state.
            if (stageTimer < attributes[11] || attributes[11] == 0) {
                if (side == 0) {
                    velX = baseSpeed << 1;
                    posX = -12800;
                }
                if (side == 1) {
                    velX = -baseSpeed << 1;
                    posX = 850 << 8;
                }
                state = 3;
                posY = 0;
                break;
            }
            stageTimer += GameCanvas.frameDelta;
            break;

        case 3: // '\003'
            // The exit span widens to -100..900 in << 8 units.
            if (posX < -25600 || posX > 900 << 8) {
                state = 4;
                break;
            }
            active2 = GameCanvas.player.active2;
            if (GameCanvas.player.state == 159) {
                break;
            }
            boolean testCollision;
            testCollision = collidesWithPlayer();
            if (testCollision) {
                switch (bulletMode) {
                case 0: // '\0'
                    GameCanvas.player.executeAction(159);
                    GameCanvas.player.spawnProjectile(GameCanvas.player.isFlipped(), 0);
                    GameCanvas.player.addHealth(-(10 * GameCanvas.saveLevel));
                    break;

                case 1: // '\001'
                    if (GameCanvas.player.state != 157) {
                        GameCanvas.player.executeAction(159);
                        GameCanvas.player.spawnProjectile(GameCanvas.player.isFlipped(), 0);
                        GameCanvas.player.addHealth(-(10 * GameCanvas.saveLevel));
                    }
                    break;

                case 2: // '\002'
                    // Only states 153 and 154 dodge here.
                    if (GameCanvas.player.state != 153 && GameCanvas.player.state != 154) {
                        GameCanvas.player.executeAction(159);
                        GameCanvas.player.spawnProjectile(GameCanvas.player.isFlipped(), 0);
                        GameCanvas.player.addHealth(-(10 * GameCanvas.saveLevel));
                    }
                    break;
                }
            }
            break;

        case 4: // '\004'
            break;
        }
    }

    private void updateSequence() {
        switch (state) {
        case 0: // '\0'
            if (ammo2 == attributes[8]) {
                GameCanvas.playMusic(-1);
            }
            // While the stun runs nothing else happens; flag 8 is dropped when it expires.
            if (stunTimer > 0) {
                stunTimer -= GameCanvas.frameDelta;
                if (stunTimer <= 0) {
                    removeStateFlag(0x8);
                }
                break;
            }
            // ammo2 counts down by frame time while the actor follows the player's x. When it runs
            // out, action 1 starts.
            if (ammo2 > 0) {
                ammo2 -= GameCanvas.frameDelta;
                posX = GameCanvas.player.posX;
            } else {
                GameCanvas.playMusic(30);
                executeAction(1);
            }
            active2 = GameCanvas.player.active2;
            break;

        case 1: // '\001'
            // cooldown3 runs out first, then attackTimer, and only then does action 2 start.
            if (cooldown3 > 0) {
                cooldown3 -= GameCanvas.frameDelta;
            } else if (attackTimer > 0) {
                attackTimer -= GameCanvas.frameDelta;
            } else {
                GameCanvas.playMusic(33);
                executeAction(2);
            }
            active2 = GameCanvas.player.active2;
            break;

        case 2: // '\002'
            if (GameCanvas.player.state != 161 && GameCanvas.player.state != 162) {
                resetState();
                // The player is hit only when their active2 is 1 to 19 above this actor's and
                // their x lies strictly between buttonState[0] and buttonState[2].
                if ( (GameCanvas.player.active2 - active2) > 0 && (GameCanvas.player.active2 - active2) < 20 && GameCanvas.player.posX > buttonState[0] && GameCanvas.player.posX < buttonState[2] && GameCanvas.player.state != 159) {
                    GameCanvas.player.spawnProjectile(GameCanvas.player.isFlipped(), 0);
                    GameCanvas.player.addHealth(-(10 * GameCanvas.saveLevel));
                    GameCanvas.player.executeAction(159);
                }
            }
            break;

        case 3: // '\003'
             // active2 advances on every pass, including during the cooldown.
             active2 += GameCanvas.toPixel(GameCanvas.backgroundId);
            if (cooldown3 > 0) {
                cooldown3 -= GameCanvas.frameDelta;
                break;
            }
            if (attackTimer > 0) {
                attackTimer -= GameCanvas.frameDelta;
            } else {
                GameCanvas.playMusic(33);
                executeAction(2);
            }
            break;
        }
    }

}
