/**
 * Runs the player actor. Each frame, tick reads input, runs a large switch on super.state, then
 * handles ladder, slide and climb contact, aiming and firing, jumping, gravity, screen limits and
 * the final death check, in that order. State changes go through executeAction. onEvent (kind 10)
 * reacts to each new state by setting velocities, sounds and flags, then rebuilds the collision
 * box with initCoords. handleEvent takes hits and contact messages from other actors and sets the
 * slide (0x8000), ladder (0x10000) and climb (0x200000) flags. beginFrame clears the slide and
 * ladder flags again at the start of the next frame. Weapon levels, grenades, movesRestricted and
 * several other flags are static and shared with the rest of the game.
 */
public final class Player extends Actor implements GameConstants {
    /**
     * Current health. addHealth keeps it between 0 and maxHp. tick sends the player to state 20 at
     * the end of any frame in which it is 0 or less, and onEvent sets it to 0 directly for states
     * 20 and 21.
     */
    int hp;
    int maxHp;
    /**
     * Struggle bar for state 139. onEvent sets it to 50 when the struggle marker is created. Each
     * fire press adds 10, and each frame without one takes 1 away. Going above 100 frees the
     * player to state 0; draining to 0 drops into hurt state 5.
     */
    int struggleMeter;
    /**
     * In this class it is only read as a gate: fire held during a grab or slash state starts the
     * firing state when comboWindow is above 0 or weapon is above 0.
     */
    public static int comboWindow = 1500;
    public static int counter;
    public static int lives = 4;
    /**
     * Extra shots for the default weapon in fireWeapon. At 1 a second bullet leaves from the
     * bottom-right corner of the fire rectangle. At 2 or more a third leaves from the right edge
     * at mid height. It also indexes WeaponTables.spreadValues for the damage of kind-0 bullets.
     */
    public static int spreadLevel = 0;
    /**
     * Indexes WeaponTables.rapidValues for kind-4 bullet damage. At 2 or more it lowers the kind-4
     * shot delay in spawnBullet from 400 to 266 ms.
     */
    public static int rapidLevel = 0;
    /**
     * For weapon 2, selects the bullet animation: 9 at level 0, 10 at level 1, 11 at 2 or more. It
     * also indexes WeaponTables.laserValues for kind-3 damage.
     */
    public static int laserLevel = 0;
    public static int shieldLevel = 0;
    /**
     * Copied from hp at the start of each normal tick, after the debug free-move early return.
     * onEvent kind 3 value 1 copies it back into hp.
     */
    public int lastHp;
    /**
     * Return point stored from refX by messages 30 and 41. onEvent kind 18 values 127 and 128 move
     * the player back to it.
     */
    private int savedX;
    /**
     * Also serves as the ladder top. beginFrame sets it to Integer.MAX_VALUE while the ladder flag
     * from the last frame is still set. Messages 33 and 40 then lower it to the smallest refY +
     * footOffset seen this frame. In the ladder branch, tick keeps posY no smaller than savedY -
     * footOffset.
     */
    private int savedY;
    /**
     * Pixels between posY and fallStartY, refreshed in states 3 and 119 through
     * GameCanvas.toPixel. In state 3, a value above 450 switches to falling animation 17 unless
     * paused.
     */
    public int fallDistance = 0;
    public int fallStartY = 0;
    /**
     * Score waiting to be added. tick moves it into GameCanvas.score and clears it on any frame
     * without an active mode-5 camera trigger.
     */
    public int pendingScore;
    public boolean dead = false;
    public int extraValue = 0;
    public int extraCount = 0;
    public int extraTotal = 0;
    /**
     * Shared restriction flag set by setMovesRestricted. When true, tick skips the ladder, slide,
     * climb and aim/fire blocks. State 105 uses airSpeedLeft instead of airSpeedRight, diagonal
     * jumps use runSpeed instead of sprintSpeed, and down input no longer crouches.
     */
    public static boolean movesRestricted;
    /**
     * Cleared near the end of every tick, so it only counts in the frame in which something else
     * sets it. While set, holding key 3 or 4 keeps the player in the ladder-climb and climb-up
     * branches, the same as the up keys.
     */
    public static boolean dashHeld;
    /**
     * Set when a grenade is thrown. While it stays set, tick throws no further grenade and
     * handleEvent ignores damage messages.
     */
    public static boolean thrown;
    /**
     * Grenade count. Each throw by key 17 spends one, and no throw happens at 0.
     */
    public static int grenades = 2;
    public static Animator scene;
    public int startX;
    public int startY;
    boolean airborne = false;
    /**
     * Debug free-move toggle. While on, tick only moves the player by arrow keys, and handleEvent
     * ignores every message.
     */
    private static boolean debugFreeMove = false;
    /**
     * Blocks negative addHealth calls and makes handleEvent drop damage messages.
     */
    public static boolean invincible = false;
    public static Actor target = null;
    /**
     * Fire gate for the grab, slash and ladder firing states. tick sets it back to true on any
     * frame in which key 5 is up.
     */
    private static boolean canAct = true;
    /**
     * Last result of findNearestTarget, refreshed while aiming and on entering attack states.
     * isTargeting compares against it, and onEvent kind 18 values 113, 115 and 116 clear it.
     */
    private Actor nearestEnemy = null;
    /**
     * Milliseconds left of the post-hit blink, or negative when idle. Hits set it to 1000, and
     * updateFlash counts it down. While it is 0 or more, handleEvent ignores most further hits;
     * ladder and move states accept them again once it drops below 500.
     */
    public int flashTimer = -1;
    /**
     * Milliseconds key 5 has been held in ladder or air firing states. It resets to 0 when the key
     * is released.
     */
    private int chargeTime;
    /**
     * Counts frames with jump input in ground and slide states, and resets to 0 in every other
     * state.
     */
    private int jumpInputFrames;
    /**
     * Key matched by the last successful readJumpInput: 1, 6, 7 or 9.
     */
    private int lastInput;
    /**
     * Sprint flag. A diagonal jump sets it when moves are not restricted, and so does an up-jump
     * made while key 3 or 4 is held. It selects sprintSpeed in updateRunSpeed and adds
     * runJumpAccel when updateJump starts a jump.
     */
    private boolean running;
    /**
     * Milliseconds before updateRunSpeed starts steering in the air. Jump states set it to 0. The
     * first call then only subtracts the frame time, so steering begins one frame later. For
     * example, 0 minus a 50 ms frame gives -50, and the next call sets the speed.
     */
    private int cooldown;
    /**
     * Set when a jump starts from a slide state. While set, updateJump sets the player unflipped
     * every frame. Entering state 101 or 106 clears it.
     */
    private boolean jumpedFromSlide;
    public boolean marked;
    /** Set with the facing flag and on setup (setMovesRestricted, onEvent 3); never read. */
    int lastMove;
    /** Written by the kind-3 zone trigger (Actor.tick, kind 3); never read. */
    boolean inZone;
    /** Camera-lock triggers (kind 5, camera types 5 and 6). */
    int scrollDelay;
    boolean cameraLocked;
    int savedCameraX, savedCameraY;
    /** Debug: draw the aim box (Actor.draw, kind 1). */
    boolean showAim;

    /** Holding fire: state 119, entered by handleAirFire while key 5 is down. */
    final boolean isCharging() {
        return super.state == 119;
    }

    final void addScore(int points) {
        GameCanvas.score += points;
    }

    /** A wall slam of the kind-45 boss knocks a clinging player off. */
    final boolean canBeStunned() {
        return isClinging();
    }

    /** The player's current aim target is a (the kind-33 boss slot on stage 4). */
    final boolean isTargeting(Actor a) {
        return nearestEnemy == a;
    }

    /**
     * Must run at the start of a frame, before collision messages arrive. The ladder top is reset
     * only if the ladder flag is still set from the last frame, so messages 33 and 40 can rebuild
     * it from scratch.
     */
    final void beginFrame() {
        if (hasStateFlag(0x10000)) {
            savedY = Integer.MAX_VALUE;
        }
        // Clears the ladder (0x10000) and slide (0x8000) contact flags and the ride flag 4.
        // Collision messages and the type-5 ride set them again during this frame.
        removeStateFlag(0x18004);
        // One-off adjustment: in game state 7, on the first level frame, a grounded player with
        // contact flag 0x10 and the boss in state 104 is moved 512 units down.
        if (GameCanvas.gameState == 7 && GameCanvas.levelFrames == 1 && isOnGround() && (contactFlags & 0x10) != 0 && GameCanvas.boss != null && GameCanvas.boss.state == 104) {
            super.posY += 512;
        }
    }

    /**
     * Knock values add to speed through accelerateX and friction. The slide speed slideSpeed feeds deltaX
     * only when no cameraTrigger exists.
     */
    public final void updateVelocity() {
        // Slide drift is computed first but added last, so slide motion stacks on top of the
        // player's own velocity. It is skipped while any camera trigger exists.
        int driftStep = 0;
        if (GameCanvas.cameraTrigger == null) {
            driftStep = frameDisplacement(slideSpeed, armor);
        }
        // With an acceleration the velocity is advanced first, and the frame displacement uses
        // both values. Without one, displacement comes from velocity alone. The vertical axis
        // below follows the same rule.
        if (accelX != 0) {
            accelerateX(accelX);
            deltaX = frameDisplacement(velX, accelX);
        } else {
            deltaX = velocityDisplacement(velX);
        }
        deltaX += driftStep;
        if (accelY != 0) {
            accelerateY(accelY);
            deltaY = frameDisplacement(velY, accelY);
            return;
        }
        deltaY = velocityDisplacement(velY);
    }

    final void initCoords() {
        // The previous top is kept so that an upward growth of the box can be tested and undone.
        int oldTop = bounds[1];
        // Width is always 2 * halfWidth centred on posX. Only the vertical extent depends on
        // state. A clinging box hangs below posY (0 to hangHeight), and rising, state 2, state 128
        // and the default boxes rise above it.
        bounds[0] = -Tuning.halfWidth;
        bounds[2] = Tuning.halfWidth;
        if (isClinging()) {
            bounds[1] = 0;
            bounds[3] = Tuning.hangHeight;
        } else if (isRising()) {
            bounds[1] = -Tuning.jumpBoxHeight;
            bounds[3] = 0;
        } else if (state == 2) {
            bounds[1] = -Tuning.hangHeight;
            bounds[3] = 0;
        } else if (state == 109 && this.animator.current == 19) {
            // States 109 and 110 take their box from the current animation frame, but only during
            // animations 19 and 38.
            fillBoundsAt(bounds, 0);
        } else if (state == 110 && this.animator.current == 38) {
            fillClippedBounds(bounds);
        } else if (state == 128) {
            bounds[1] = -Tuning.rideBoxHeight;
            bounds[3] = 0;
        } else {
            bounds[1] = -Tuning.footOffset;
            bounds[3] = 0;
        }
        int newTop = bounds[1];
        int savedMoveX = this.deltaX;
        int savedMoveY = this.deltaY;
        // growing upwards: test whether the taller box fits before keeping it
        if (state != 109 && !isClingingState(prevState) && newTop < oldTop) {
            // During the trial the old top stays in place, so the collision pass sees the current
            // box while deltaY carries the player up by the growth.
            bounds[1] = oldTop;
            // The trial moves the player up by exactly the growth. For example, an old top of
            // -4000 and a new top of -6000 give deltaY = -2000.
            this.deltaY = newTop - oldTop;
            int blocked = 0;
            updateBounds();
            // drawBounds receives a copy of the refreshed boundingBox before the pass runs.
            System.arraycopy(boundingBox, 0, drawBounds, 0, boundingBox.length);
            // Contact and path fields are saved so that a successful trial can be undone
            // completely.
            int savedContactId = this.contactId;
            int savedPathTarget = this.pathTarget;
            int savedLockedSerial = this.lockedSerial;
            int savedLockedSegment = this.lockedSegment;
            int savedCollision = this.contactFlags;
            int savedContact = this.savedStateBits;
            int savedGrab = this.groundId;
            snapshotState();
            boolean again;
            // Collision resolution repeats until resolveOverlaps reports nothing left to resolve.
            // recursionDepth counts the passes.
            do {
                collectContacts();
                again = resolveOverlaps();
                recursionDepth++;
            } while (again);
            // The resolver changing deltaY at all means something above stopped the rise.
            if (this.deltaY != newTop - oldTop) {
                blocked = 1;
            }
            // A blocked grow keeps the old top and returns without restoring deltaX, deltaY or the
            // contact fields, so the trial's results stay in effect for this frame. A box whose
            // new top is 0 is kept even when blocked.
            if (blocked != 0 && bounds[1] != 0) {
                bounds[1] = oldTop;
                return;
            }
            // The taller box fits. It is kept, and movement and contact fields go back to their
            // pre-trial values, so the trial leaves no effect apart from the new top.
            bounds[1] = newTop;
            this.deltaX = savedMoveX;
            this.deltaY = savedMoveY;
            this.contactId = savedContactId;
            this.pathTarget = savedPathTarget;
            this.lockedSerial = savedLockedSerial;
            this.lockedSegment = savedLockedSegment;
            this.contactFlags = savedCollision;
            this.savedStateBits = savedContact;
            this.groundId = savedGrab;
        }
    }

    public final void tick() {
        // The sprite update runs before any input or state logic this frame.
        updateSprite();
        if (type == 1 && GameCanvas.checkCheatCodes()) {
            GameCanvas.hasContinued = true;
            GameCanvas.queueState(20);
        }
        // A key-17 press throws a grenade unless one has already been thrown or auto-scroll is on.
        // It spawns object 59 at the player's position, spends one grenade and plays sound 33.
        if (grenades > 0 && GameCanvas.isKeyPressed(17) && !thrown && !GameCanvas.autoScroll) {
            thrown = true;
            GameCanvas.createObject(59, 30, posX, super.posY);
            grenades--;
            GameCanvas.playSoundOnce(33);
        }
        if (type == 1 && (GameCanvas.isKeyReleased(17) && GameCanvas.cheatEnabled || GameCanvas.showDebugInfo)) {
            GameCanvas.showDebugInfo = false;
            // The assignment flips the flag and tests the new value. Turning free move on runs
            // action 0 and clears flag 0x1000.
            if (debugFreeMove = !debugFreeMove) {
                executeAction(0);
                removeStateFlag(0x1000);
            }
        }
        if (debugFreeMove) {
            // reset() runs every frame. Then at most one key moves the player by 7679 units,
            // checked in the order key 3 (left), 4 (right), 1 (up), 2 (down). No other tick logic
            // runs.
            reset();
            if (GameCanvas.isKeyDown(3)) {
                this.posX -= 7679;
                return;
            }
            if (GameCanvas.isKeyDown(4)) {
                this.posX += 7679;
                return;
            }
            if (GameCanvas.isKeyDown(1)) {
                this.posY -= 7679;
                return;
            }
            if (GameCanvas.isKeyDown(2)) {
                this.posY += 7679;
            }
            return;
        }
        // Flag 0x1000 is set at the start of each normal frame. States that hold the player in
        // place, such as 127, 131, 132, 141 and ladder climbing, remove it again before the frame
        // ends.
        addStateFlag(0x1000);
        lastHp = hp;
        updateActionTimers();
        // Auto-scroll uses a reduced control scheme. Key 3 or 4 turns the player and creeps with
        // startRun, a few states get their own handling, and the hp check runs before returning.
        // The normal state machine below is skipped.
        if (GameCanvas.autoScroll) {
            if (GameCanvas.isKeyDown(3)) {
                if (!isFlipped()) {
                    setFlipped(true);
                }
                startRun();
            } else if (GameCanvas.isKeyDown(4)) {
                if (isFlipped()) {
                    setFlipped(false);
                }
                startRun();
            }
            if (GameCanvas.stageCleared) {
                GameCanvas.victoryDone = true;
                return;
            }
            switch (super.state) {
                case 20:
                    GameCanvas.queueState(16);
                    break;
                case 21:
                    // Waits until actionTimer reaches 2000 ms in state 21, then drains all health
                    // and enters the death state 20.
                    if (actionTimer >= 2000) {
                        addHealth(-hp);
                        executeAction(20);
                    }
                    break;
                case 151: {
                    // Idle under auto-scroll: key 3 or 4 runs, key 1 turns unflipped and blocks,
                    // and no key calls stopMoving.
                    if (GameCanvas.isKeyDown(3)) {
                        if (!this.isFlipped()) {
                            this.setFlipped(true);
                        }
                        this.startRun();
                        break;
                    }
                    if (GameCanvas.isKeyDown(4)) {
                        if (this.isFlipped()) {
                            this.setFlipped(false);
                        }
                        this.startRun();
                        break;
                    }
                    if (GameCanvas.isKeyDown(1)) {
                        if (this.isFlipped()) {
                            this.setFlipped(false);
                        }
                        this.startBlock();
                        break;
                    }
                    this.stopMoving();
                    break;
                }
                case 152: {
                    // Landing from state 152 goes back to the idle state 151.
                    if (isOnGround() && this.state != 151) {
                        this.executeAction(151);
                    }
                    break;
                }
                case 153:
                case 154:
                    startBlock();
                    break;
                case 157: {
                    // In state 157, a horizontal key leaves the state alone. Otherwise key 1
                    // blocks, and no key calls stopMoving.
                    if (!GameCanvas.isKeyDown(3) && !GameCanvas.isKeyDown(4)) {
                        if (GameCanvas.isKeyDown(1)) {
                            if (this.isFlipped()) {
                                this.setFlipped(false);
                            }
                            this.startBlock();
                            break;
                        }
                        this.stopMoving();
                    }
                    break;
                }
                default:
                    break;
            }
            if (hp <= 0) {
                executeAction(20);
            }
            return;
        }
        if (type == 1 && GameCanvas.isKeyReleased(16)) {
            // A key-16 release flips soundEnabled and sets paused to its opposite. When paused
            // turns on, the current state's pose animation is restarted. Weapon 1 uses the higher
            // animation numbers and other weapons the lower ones, and state 0 first moves to 121.
            paused = !(soundEnabled = !soundEnabled);
            if (paused) {
                int anim = this.animator.current;
                if (this.state == 0) {
                    this.executeAction(121);
                    if (this.weapon == 1) {
                        this.animator.play(95, -1);
                    }
                } else if (this.state == 102) {
                    if (this.weapon == 1) {
                        if (anim != 99) {
                            this.animator.play(99, 1);
                        }
                    } else if (anim != 44) {
                        this.animator.play(44, 1);
                    }
                } else if (this.isCharging()) {
                    if (this.weapon == 1) {
                        if (anim != 104) {
                            this.animator.play(104, 1);
                        }
                    } else if (anim != 50) {
                        this.animator.play(50, 1);
                    }
                } else if (this.state == 123) {
                    if (this.weapon == 1) {
                        if (anim != 111) {
                            this.animator.play(113, 1);
                        }
                    } else if (anim != 57) {
                        this.animator.play(59, 1);
                    }
                } else if (this.state == 141) {
                    if (this.weapon == 1) {
                        // While hanging, a type-10 parent with attributes[9] equal to 1 selects
                        // the alternate hang pose, 115 or 61.
                        if (GameCanvas.player.parent != null && GameCanvas.player.parent.type == 10 && GameCanvas.player.parent.attributes[9] == 1) {
                            if (anim != 115) {
                                this.animator.play(115, 1);
                            }
                        } else if (anim != 113) {
                            this.animator.play(113, 1);
                        }
                    } else if (GameCanvas.player.parent != null && GameCanvas.player.parent.type == 10 && GameCanvas.player.parent.attributes[9] == 1) {
                        if (anim != 61) {
                            this.animator.play(61, 1);
                        }
                    } else if (anim != 59) {
                        this.animator.play(59, 1);
                    }
                } else if (this.state == 132) {
                    if (this.weapon == 1) {
                        if (anim != 118) {
                            this.animator.play(118, 1);
                        }
                    } else if (anim != 64) {
                        this.animator.play(64, 1);
                    }
                } else if (this.isSliding() && anim != 106) {
                    this.animator.play(106, -1);
                }
            }
        }
        switch (super.state) {
            case 0:
            case 101:
                // In state 0, stageCleared goes to state 122 and skips the rest of this frame.
                if (super.state == 0 && GameCanvas.stageCleared) {
                    executeAction(122);
                    return;
                }
                if (type == 1) {
                    handleGroundInput();
                }
                // While attached to a path, position follows it, and path slot 9 advances by
                // stepMillis / 8. For example, 40 ms gives 5.
                if (active) {
                    updatePosition();
                    GameCanvas.pathSlots[nodeLink + 9] += GameCanvas.stepMillis / 8;
                }
                break;
            case 1:
                if (type == 1) {
                    // Walk speed is set again every frame in the facing direction, then clamped to
                    // Tuning.walkSpeed, or to Speeds.walk for a non-player type.
                    velX = applyFlip(Tuning.walkSpeed);
                }
                if (type == 1) {
                    handleGroundInput();
                }
                clampSpeedX(type == 1 ? Tuning.walkSpeed : Speeds.walk);
                break;
            case 2:
                if (type == 1) {
                    // The rise ends in the falling state 3 once velY is no longer negative. A jump
                    // also detaches the player from any path node.
                    if (velY >= 0) {
                        executeAction(3);
                    }
                    if (active) {
                        active = false;
                        GameCanvas.freeNode(nodeLink);
                        nodeLink = -1;
                        GameCanvas.player.nodeIndex = -1;
                    }
                    readFacingInput(true, false);
                    updateRunSpeed();
                }
                break;
            case 3:
                if (type == 1) {
                    readFacingInput(true, false);
                    updateRunSpeed();
                    // Falling accumulates the pixel distance since fallStartY. Air steering comes
                    // from readFacingInput and updateRunSpeed.
                    fallDistance = GameCanvas.toPixel(super.posY - fallStartY);
                }
                break;
            case 5:
            case 116:
                if (type == 1) {
                    // Hurt and state 116 steer while airborne. On the ground, motion is reset once
                    // the animation passes frame 4. When the animation finishes, the player
                    // returns to falling if the previous state was a move code, and to idle 0
                    // otherwise.
                    if (!isOnGround()) {
                        readFacingInput(true, false);
                        updateRunSpeed();
                    } else if (this.animator.frame > 4) {
                        reset();
                    }
                    if (this.animator != null && this.animator.isDone()) {
                        if (isWalkCode(prevState)) {
                            executeAction(3);
                            break;
                        }
                        executeAction(0);
                    }
                }
                break;
            case 20:
                // Dying: once off screen, flag 0x1000 is cleared and motion is reset. The blink is
                // stopped, and the end of the death animation queues game state 17.
                if (isOffScreen(0)) {
                    removeStateFlag(0x1000);
                    reset();
                }
                removeStateFlag(8);
                flashTimer = -1;
                if (this.animator.isDone()) {
                    GameCanvas.queueState(17);
                }
                break;
            case 21:
                if (actionTimer >= 2000) {
                    addHealth(-hp);
                    executeAction(20);
                }
                break;
            case 102:
            case 104:
                if (type == 1) {
                    readFacingInput(false, true);
                    handleAirInput();
                }
                break;
            case 105:
                velX = applyFlip(movesRestricted ? Tuning.airSpeedLeft : Tuning.airSpeedRight);
                if (type == 1) {
                    handleAirInput();
                }
                clampSpeedX(movesRestricted ? Tuning.airSpeedLeft : Tuning.airSpeedRight);
                break;
            case 106:
            case 107:
            case 108: {
                addStateFlag(0x8000);
                Actor slideSurface;
                // A missing grab target keeps the state unchanged. A slide surface that is not of
                // type 2, or has no 0x200 row flag, ends the grab.
                if ((slideSurface = GameCanvas.findActorById(groundId)) != null) {
                    if (slideSurface.type != 2) {
                        executeAction(0);
                    } else {
                        short kind = slideSurface.attributes[7];
                        if ((GameCanvas.shapeFlags[kind] & 0x200) == 0) {
                            executeAction(0);
                        }
                    }
                    // Whenever the grab surface is found, the player is set unflipped, even when
                    // the grab has just ended.
                    setFlipped(false);
                }
                break;
            }
            case 109:
            case 110:
                // Grab states 109 and 110 rebuild the box every frame because their box follows
                // the animation frame.
                initCoords();
                break;
            case 111: {
                if (active) {
                    updatePosition();
                    GameCanvas.pathSlots[nodeLink + 9] += GameCanvas.stepMillis / 8;
                }
                // State 111 keeps following its path and searches for a target with findTarget(10)
                // using the player's type mask.
                targetTypeMask = 99622496878684544L;
                findTarget(10);
                break;
            }
            case 113:
                if (type == 1 && active) {
                    updatePosition();
                    GameCanvas.pathSlots[nodeLink + 9] += GameCanvas.stepMillis / 8;
                }
                break;
            case 119:
                if (type == 1) {
                    fallDistance = GameCanvas.toPixel(super.posY - fallStartY);
                }
                break;
            case 120: {
                addStateFlag(0x8000);
                Actor slideSurface;
                if ((slideSurface = GameCanvas.findActorById(groundId)) != null) {
                    if (slideSurface.type != 2) {
                        executeAction(0);
                    } else {
                        short kind = slideSurface.attributes[7];
                        if ((GameCanvas.shapeFlags[kind] & 0x200) == 0) {
                            executeAction(0);
                        }
                    }
                    setFlipped(false);
                }
                break;
            }
            case 121:
                if (type == 1) {
                    if (GameCanvas.stageCleared) {
                        executeAction(122);
                        return;
                    }
                    handleGroundInput();
                }
                if (active) {
                    updatePosition();
                    GameCanvas.pathSlots[nodeLink + 9] += GameCanvas.stepMillis / 8;
                }
                break;
            case 122: {
                // Victory sequence. When animation 0 ends, animation 89 plays with sound 38. When
                // 89 ends, victoryDone is set. The return keeps all later tick logic from running.
                if (this.animator.current == 0 && this.animator.isDone()) {
                    this.animator.play(89, 1);
                    GameCanvas.playSoundOnce(38);
                    return;
                }
                if (this.animator.current == 89 && this.animator.isDone()) {
                    GameCanvas.victoryDone = true;
                }
                return;
            }
            case 123:
            case 124:
            case 125:
                if (type == 1 && active) {
                    // On a path, the clinging speed is applied in the facing direction every
                    // frame. The clamp after the key handling limits it to clingSpeed in every
                    // case.
                    velX = applyFlip(Tuning.clingSpeed);
                }
                if (type == 1) {
                    // A key 3 or 4 matching the facing starts the move state 125; an opposite key
                    // only turns. With no horizontal key and no down key (2, 13, 15), motion stops
                    // and state 123 holds. A down key drops into the fall state and releases the
                    // path node.
                    if (GameCanvas.isKeyDown(3)) {
                        if (this.isFlipped()) {
                            if (this.state != 125) {
                                this.executeAction(125);
                            }
                        } else {
                            this.setFlipped(true);
                        }
                    } else if (GameCanvas.isKeyDown(4)) {
                        if (!this.isFlipped()) {
                            if (this.state != 125) {
                                this.executeAction(125);
                            }
                        } else {
                            this.setFlipped(false);
                        }
                    } else if (!GameCanvas.isKeyDown(2) && !GameCanvas.isKeyDown(13) && !GameCanvas.isKeyDown(15)) {
                        this.reset();
                        if (this.state != 123) {
                            this.executeAction(123);
                        }
                    } else {
                        this.executeAction(3);
                        if (this.active) {
                            this.active = false;
                            GameCanvas.freeNode(this.nodeLink);
                            this.nodeIndex = -1;
                            this.nodeLink = -1;
                        }
                    }
                    // Trial step along the path by velX. It is kept only when neither canMoveLeft
                    // nor canMoveRight holds. Otherwise the shift and both slot updates are
                    // reversed by the same amounts, and the player falls off the path.
                    if (this.active && GameCanvas.pathSlots[this.nodeLink + 2] >= 0) {
                        this.updatePosition();
                        this.shiftOnPath(this.velX);
                        GameCanvas.pathSlots[this.nodeLink + 8] += this.velX;
                        GameCanvas.pathSlots[this.nodeLink + 9] += GameCanvas.stepMillis / 8;
                        if (!this.canMoveLeft() && !this.canMoveRight()) {
                            if (this.active && !this.advanceAlongPath()) {}
                        } else {
                            this.shiftOnPath(-this.velX);
                            GameCanvas.pathSlots[this.nodeLink + 8] -= this.velX;
                            GameCanvas.pathSlots[this.nodeLink + 9] -= GameCanvas.stepMillis / 8;
                            this.executeAction(3);
                            if (this.active) {
                                this.active = false;
                                GameCanvas.freeNode(this.nodeLink);
                                this.nodeIndex = -1;
                                this.nodeLink = -1;
                            }
                        }
                    }
                }
                clampSpeedX(Tuning.clingSpeed);
                break;
            case 127:
                removeStateFlag(0x1000);
                // Holding state 127 clears flag 0x1000 and zeroes vertical speed and acceleration
                // every frame.
                accelY = 0;
                velY = 0;
                break;
            case 130:
                // Ladder standing: a horizontal key sets walk speed, and facing follows the sign
                // of velX. velX of 0 keeps the facing.
                if (readFacingInput(true, false)) {
                    setSpeedX(applyFlip(Tuning.walkSpeed));
                }
                if (velX != 0) {
                    setFlipped(velX <= 0);
                }
                break;
            case 131:
                removeStateFlag(0x1000);
                // States 131 and 132 freeze the player: every motion component is zeroed each
                // frame.
                deltaY = 0;
                accelY = 0;
                velY = 0;
                this.deltaX = 0;
                accelX = 0;
                velX = 0;
                break;
            case 132:
                removeStateFlag(0x1000);
                deltaY = 0;
                accelY = 0;
                velY = 0;
                this.deltaX = 0;
                accelX = 0;
                velX = 0;
                break;
            case 135:
                // The leap-off acceleration from state 135 lasts until actionTimer passes 1000 ms.
                if (accelX != 0 && actionTimer > 1000) {
                    accelX = 0;
                }
                break;
            case 139:
                // Each fire press fills the struggle bar; it drains while the player waits.
                if (GameCanvas.isKeyPressed(5)) {
                    struggleMeter += 10;
                    this.animator.play(94, 1);
                    GameCanvas.playSoundOnce(-1);
                } else {
                    if (this.animator.current == 94 && this.animator.isDone()) {
                        this.animator.play(93, -1);
                    }
                    if (struggleMeter > 0) {
                        struggleMeter--;
                    } else {
                        executeAction(5);
                    }
                }
                if (struggleMeter > 100) {
                    executeAction(0);
                }
                break;
            case 141:
                removeStateFlag(0x1000);
                if (type == 1) {
                    // Hanging from a parent in state 4 or 6: key 7 or 9 jumps off diagonally, at
                    // sprint speed unless moves are restricted, and key 2 or 14 drops by
                    // dropOffset. Keys 3 or 10 then set flipped, and 4 or 12 unflipped.
                    if (parent.state == 4 || parent.state == 6) {
                        if (!GameCanvas.isKeyPressed(7) && !GameCanvas.isKeyPressed(9)) {
                            if (GameCanvas.isKeyPressed(2) || GameCanvas.isKeyPressed(14)) {
                                executeAction(3);
                                super.posY += Tuning.dropOffset;
                            }
                        } else {
                            executeAction(2);
                            running = false;
                            int jumpInput;
                            if ((jumpInput = readJumpInput()) == 7) {
                                setFlipped(true);
                                if (!movesRestricted) {
                                    velX = applyFlip(Tuning.sprintSpeed);
                                    this.animator.play(15, -1);
                                    running = true;
                                } else {
                                    velX = applyFlip(Tuning.runSpeed);
                                }
                            } else if (jumpInput == 9) {
                                setFlipped(false);
                                if (!movesRestricted) {
                                    velX = applyFlip(Tuning.sprintSpeed);
                                    this.animator.play(15, -1);
                                    running = true;
                                } else {
                                    velX = applyFlip(Tuning.runSpeed);
                                }
                            }
                        }
                    }
                    if (!GameCanvas.isKeyPressed(3) && !GameCanvas.isKeyPressed(10)) {
                        if (!GameCanvas.isKeyPressed(4) && !GameCanvas.isKeyPressed(12)) {
                            break;
                        }
                        setFlipped(false);
                        break;
                    }
                    setFlipped(true);
                }
                break;
            default:
                break;
        }
        // Dying states 20 to 22 stop here, skipping ladder, aim, fire, jump, gravity and the final
        // hp check.
        if (super.state >= 20 && super.state <= 22) {
            return;
        }
        if (!movesRestricted) {
            // Without ladder contact, the ladder states 129 and 130 fall back to idle 0.
            if (!hasStateFlag(0x10000)) {
                if (this.state == 129 || this.state == 130) {
                    this.executeAction(0);
                }
            } else if (!GameCanvas.isKeyDown(1) && !GameCanvas.isKeyDown(7) && !GameCanvas.isKeyDown(9) && (!dashHeld || !GameCanvas.isKeyDown(3) && !GameCanvas.isKeyDown(4))) {
                // On a ladder with no up or diagonal key pressed, a standing or falling player
                // with velY of 0 or more becomes ladder-stand 130. On the ground, facing is taken
                // from moveAngle folded into a half-turn and compared with a quarter-turn; a
                // horizontal key then walks.
                if ((this.state == 0 || this.state == 3 || this.state == 129 || this.state == 130) && this.velY >= 0) {
                    this.executeAction(130);
                    if (this.readFacingInput(true, false)) {
                        this.setSpeedX(this.applyFlip(Tuning.runSpeed));
                    } else {
                        this.setSpeedX(0);
                    }
                    if (this.isOnGround()) {
                        this.setFlipped((this.moveAngle + GameCanvas.anglePeriod) % GameCanvas.angleHalf > GameCanvas.angleQuarter);
                        if (this.readFacingInput(true, false)) {
                            this.executeAction(1);
                        }
                    }
                }
            } else {
                // Climbing enters 129 when not already there, when flashTimer is not positive, or
                // when sameSign holds for velY and accelY. A hit blink with opposing velY and
                // accelY therefore does not restart the climb.
                if (this.state != 129 || this.flashTimer <= 0 || this.flashTimer >= 0 && GameCanvas.sameSign(this.velY, this.accelY)) {
                    this.executeAction(129);
                }
                this.removeStateFlag(0x1000);
                if (this.readFacingInput(true, false)) {
                    this.setSpeedX(this.applyFlip(Tuning.ladderWalkSpeed));
                } else {
                    this.setSpeedX(0);
                }
                if (this.posY + Tuning.footOffset <= this.savedY) {
                    this.deltaY = 0;
                    this.accelY = 0;
                    this.velY = 0;
                    this.posY = this.savedY - Tuning.footOffset;
                }
            }
            if (hasStateFlag(0x8000)) {
                // With slide contact and no key 3, 4, 10 or 12, state 106 is entered unless in 106
                // or 120. Key 4 or 12 enters 108 while the box's right edge is still on screen.
                // Key 3 or 10 enters 107 while the left edge is on screen. Shifting by
                // GameConstants.shift converts camera pixels to world units.
                if (!GameCanvas.isKeyDown(3) && !GameCanvas.isKeyDown(10)) {
                    if (!GameCanvas.isKeyDown(4) && !GameCanvas.isKeyDown(12)) {
                        if (this.state != 106 && this.state != 120) {
                            this.executeAction(106);
                        }
                    } else if (this.boundingBox[2] <= (GameCanvas.cameraX + GameCanvas.SCREEN_WIDTH) << GameConstants.shift && this.state != 108) {
                        this.executeAction(108);
                    }
                } else if (this.boundingBox[0] >= GameCanvas.cameraX << GameConstants.shift && this.state != 107) {
                    this.executeAction(107);
                }
            }
            if (GameCanvas.cameraTrigger != null && GameCanvas.cameraTrigger.state == 1 && GameCanvas.cameraTrigger.attributes[8] == 5) {
                if (this.hasStateFlag(0x8000)) {
                    // Flag 4: Actor.moveAllByOffset carries the rider with the camera's step plus
                    // the offsets below.
                    this.addStateFlag(4);
                    this.reset();
                    // Riding the mode-5 trigger: state 107 offsets the ride by -6 unless the box
                    // is at the left camera edge or the scroll edge. State 108 offsets by +6
                    // unless it is within 100 pixels of the right edge. Any other state rides
                    // without offset.
                    if (this.state == 107) {
                        this.rideOffsetY = -6;
                        this.rideOffsetX = -6;
                        if (this.boundingBox[0] <= GameCanvas.cameraX << GameConstants.shift || this.boundingBox[0] <= (GameCanvas.cameraX + GameCanvas.cameraTrigger.attributes[10]) << GameConstants.shift) {
                            this.rideOffsetY = 0;
                            this.rideOffsetX = 0;
                        }
                    } else if (this.state == 108) {
                        this.rideOffsetY = 6;
                        this.rideOffsetX = 6;
                        if (this.boundingBox[2] >= (GameCanvas.cameraX + GameCanvas.SCREEN_WIDTH - 100) << GameConstants.shift) {
                            this.rideOffsetY = 0;
                            this.rideOffsetX = 0;
                        }
                    } else {
                        this.rideOffsetY = 0;
                        this.rideOffsetX = 0;
                    }
                }
            } else {
                if (this.pendingScore != 0) {
                    GameCanvas.player.addScore(this.pendingScore);
                    this.pendingScore = 0;
                }
                if (this.hasStateFlag(0x8000)) {
                    // Only slide states and 101, 111, 113 and 114 build up slide speed. Other
                    // states touching a slide surface lose it at once.
                    if (!this.isSliding() && this.state != 101 && this.state != 111 && this.state != 113 && this.state != 114) {
                        this.slideSpeed = 0;
                        this.armor = 0;
                    } else {
                        this.armor = this.applyHeadingSign(Tuning.slideAccel);
                        // armor is per second, scaled by the frame time in ms. For example, 2000
                        // * 50 / 1000 adds 100.
                        this.slideSpeed += this.armor * GameCanvas.frameDelta / 1000;
                        if (this.slideSpeed > 0 && this.slideSpeed > Tuning.maxSlideSpeed) {
                            this.slideSpeed = Tuning.maxSlideSpeed;
                        } else if (this.slideSpeed < 0 && Math.abs(this.slideSpeed) > Tuning.maxSlideSpeed) {
                            this.slideSpeed = -Tuning.maxSlideSpeed;
                        }
                        // While sliding, speed is held at least at minSlideSpeed and its sign is
                        // kept. A slideSpeed of exactly 0 becomes -minSlideSpeed.
                        if (Math.abs(this.slideSpeed) < Tuning.minSlideSpeed) {
                            this.slideSpeed = this.slideSpeed > 0 ? Tuning.minSlideSpeed : -Tuning.minSlideSpeed;
                        }
                    }
                    // After the clamps, state 107 halves the slide speed and 108 multiplies it by
                    // 1.5 every frame. For example, 400 becomes 200 or 600.
                    if (this.state == 107) {
                        this.slideSpeed >>= 1;
                    } else if (this.state == 108) {
                        this.slideSpeed = this.slideSpeed * 3 >> 1;
                    }
                } else {
                    // Off a slide surface, friction opposes the current speed. When the speed
                    // crosses zero, both are cleared. For example, speed 30 with friction 1000 and
                    // a 50 ms frame gives 30 - 50 = -20, the same sign as -1000, so both become 0.
                    if (this.slideSpeed > 0) {
                        this.armor = -Tuning.slideFriction;
                    } else if (this.slideSpeed < 0) {
                        this.armor = Tuning.slideFriction;
                    }
                    this.slideSpeed += this.armor * GameCanvas.frameDelta / 1000;
                    if (GameCanvas.sameSign(this.slideSpeed, this.armor)) {
                        this.armor = 0;
                        this.slideSpeed = 0;
                    }
                }
            }
            if (type == 1) {
                // Without the climb flag, move-code states fall back to idle 0.
                if (!hasStateFlag(0x200000)) {
                    if (isMoveCode(this.state)) {
                        this.executeAction(0);
                    }
                } else if (this.state != 128) {
                    // A launching boss or a cleared stage forces the climber into the fall state.
                    if ((GameCanvas.boss != null && GameCanvas.boss.isLaunching() || GameCanvas.stageCleared) && this.state != 3) {
                        this.executeAction(3);
                    } else {
                        if (!isMoveCode(this.state)) {
                            this.executeAction(131);
                        }
                        this.removeStateFlag(0x1000);
                        this.deltaY = 0;
                        this.accelY = 0;
                        this.velY = 0;
                        // While climbing, fire keys 11 and 5 suppress all climb movement input.
                        // The player keeps hanging still in 131.
                        if (!GameCanvas.isKeyDown(11) && !GameCanvas.isKeyDown(5)) {
                            if (!GameCanvas.isKeyDown(1) && !GameCanvas.isKeyDown(8) && (!this.isFlipped() || !GameCanvas.isKeyDown(3) && !GameCanvas.isKeyDown(7))
                                    && (this.isFlipped() || !GameCanvas.isKeyDown(4) && !GameCanvas.isKeyDown(9)) && (!dashHeld || !GameCanvas.isKeyDown(3) && !GameCanvas.isKeyDown(4))) {
                                if (!GameCanvas.isKeyPressed(2) && !GameCanvas.isKeyPressed(14)) {
                                    if (!GameCanvas.isKeyDown(2) && !GameCanvas.isKeyDown(14)) {
                                        // A press on a key pointing away from the facing leaps off
                                        // the wall. The player enters 135, turns, and gets run
                                        // speed, dodgeAccel pushing the same way and
                                        // shortJumpSpeed upward, and the climb flag is removed.
                                        if (this.isFlipped() && (GameCanvas.isKeyPressed(4) || GameCanvas.isKeyPressed(12) || GameCanvas.isKeyPressed(9))
                                                || !this.isFlipped() && (GameCanvas.isKeyPressed(3) || GameCanvas.isKeyPressed(10) || GameCanvas.isKeyPressed(7))) {
                                            this.executeAction(135);
                                            if (this.isFlipped()) {
                                                this.setFlipped(false);
                                            } else {
                                                this.setFlipped(true);
                                            }
                                            this.velX = this.applyFlip(Tuning.runSpeed);
                                            this.accelX = this.applyFlip(Tuning.dodgeAccel);
                                            this.velY = Tuning.shortJumpSpeed;
                                            this.removeStateFlag(0x200000);
                                        } else if (this.state != 132 && !this.isHeavyAttack()) {
                                            this.executeAction(132);
                                        }
                                    } else {
                                        if (this.state != 134 || this.flashTimer <= 0 || this.flashTimer >= 0 && GameCanvas.sameSign(this.velY, this.accelY)) {
                                            // Outside state 134, reaching climbBottomY ends the
                                            // climb as a fall instead of entering the descent.
                                            if (this.state != 134 && this.boundingBox[3] >= this.climbBottomY) {
                                                this.deltaY = 0;
                                                this.accelY = 0;
                                                this.velY = 0;
                                                this.executeAction(3);
                                                this.removeStateFlag(0x200000);
                                            } else {
                                                this.executeAction(134);
                                                if (this.getTouchedId(2) != -1 || this.getTouchedId(14) != -1) {
                                                    this.addStateFlag(0x400000);
                                                }
                                            }
                                        }
                                        // Flag 0x400000 doubles the descent speed. For example, a
                                        // climbSpeed of 300 gives -300 normally and -600 with the
                                        // flag, with animation 28.
                                        this.velY = -Tuning.climbSpeed;
                                        if (this.hasStateFlag(0x400000)) {
                                            this.velY = -(2 * Tuning.climbSpeed);
                                            this.animator.play(28, -1);
                                        }
                                        this.setSpeedX(0);
                                        // climbBottomY of 0 means no lower limit.
                                        if (this.boundingBox[3] >= this.climbBottomY && this.climbBottomY != 0) {
                                            if (this.hasStateFlag(0x400000)) {
                                                this.removeStateFlag(0x400000);
                                                this.animator.play(27, -1);
                                            }
                                            this.deltaY = 0;
                                            this.accelY = 0;
                                            this.velY = 0;
                                            this.posY = this.climbBottomY;
                                        }
                                    }
                                } else if (this.boundingBox[3] >= this.climbBottomY) {
                                    this.deltaY = 0;
                                    this.accelY = 0;
                                    this.velY = 0;
                                    this.executeAction(3);
                                    this.removeStateFlag(0x200000);
                                }
                            } else {
                                if (this.state != 133 || this.flashTimer <= 0 || this.flashTimer >= 0 && GameCanvas.sameSign(this.velY, this.accelY)) {
                                    this.executeAction(133);
                                }
                                // Climbing up uses climbSpeed with the sign opposite to the
                                // descent.
                                this.velY = Tuning.climbSpeed;
                                this.setSpeedX(0);
                                // climbTopY of 0 means no upper limit. At the top, the box is placed
                                // so its top edge sits on climbTopY.
                                if (this.boundingBox[1] <= this.climbTopY && this.climbTopY != 0) {
                                    this.deltaY = 0;
                                    this.accelY = 0;
                                    this.velY = 0;
                                    this.posY = this.climbTopY + (this.boundingBox[3] - this.boundingBox[1]);
                                }
                            }
                        }
                    }
                }
            }
        }
        tryAttachToPath();
        // Cleared every frame after the ladder and climb checks that read it.
        dashHeld = false;
        if (type == 1 || active) {
            // Only the unattached, airborne case does anything here. States 139 and 142 and
            // auto-scroll are excluded.
            if (!active && !this.isOnGround() && !GameCanvas.autoScroll && this.state != 139 && this.state != 142) {
                if (!this.active && !this.isClinging() && this.state != 127 && this.state != 109 && this.state != 110
                        && this.state != 145 && this.state != 126 && this.state != 8) {
                    // Outside the listed states, and when not jumping, the player drops into the
                    // fall state 3. A hurt state 5 still rising with negative velY keeps its
                    // state.
                    if (!this.isOnGround() && this.state != 130 && this.state != 129 && !isMoveCode(this.state) && this.state != 2
                            && this.state != 135 && (this.state != 5 || this.velY >= 0) && !this.isDodgeState()) {
                        if (!(this.state != 2 && this.state != 129 && !isMoveCode(this.state) ? this.isJumping() : false)) {
                            if (this.state != 3 && !isMoveCode(this.state) && this.state != 119 && this.state != 104) {
                                this.executeAction(3);
                            }
                            if (this.state == 3 && this.fallDistance > 450 && this.animator.current != 17 && !paused) {
                                this.animator.play(17, -1);
                            }
                        }
                    }
                } else if (this.state == 110) {
                    // State 110 holds still until the last two frames of its animation, then
                    // gravity resumes. With 8 frames, frames 0 to 5 hold.
                    if (this.animator.frame < this.animator.frameCount() - 2) {
                        this.removeStateFlag(0x1000);
                        this.accelY = 0;
                        this.velY = 0;
                    }
                } else {
                    this.removeStateFlag(0x1000);
                    this.accelY = 0;
                    this.velY = 0;
                }
                // Terminal fall speed, which the hurt state 5 is allowed to exceed.
                if (this.velY > Tuning.maxFallSpeed && this.state != 5) {
                    this.velY = Tuning.maxFallSpeed;
                }
                // In forced-scroll mode 5, the player is clamped between the scroll edge (cameraX
                // plus cameraTrigger.attributes[10]) and 100 pixels before the right screen edge.
                if (GameCanvas.cameraTrigger != null && GameCanvas.cameraTrigger.state == 1 && GameCanvas.cameraTrigger.attributes[8] == 5) {
                    if (this.boundingBox[0] > GameCanvas.cameraX << GameConstants.shift && this.boundingBox[0] > (GameCanvas.cameraX + GameCanvas.cameraTrigger.attributes[10]) << GameConstants.shift
                            || this.velX >= 0 && this.accelX >= 0) {
                        if (this.boundingBox[2] >= (GameCanvas.cameraX + GameCanvas.SCREEN_WIDTH - 100) << GameConstants.shift && (this.velX > 0 || this.accelX > 0)) {
                            this.deltaX = 0;
                            this.accelX = 0;
                            this.velX = 0;
                            // Placed so the box's right edge sits exactly on the limit, since the
                            // box extends halfWidth to each side of posX.
                            this.posX = ((GameCanvas.cameraX + GameCanvas.SCREEN_WIDTH - 100) << GameConstants.shift) - Tuning.halfWidth;
                        }
                    } else {
                        this.deltaX = 0;
                        this.accelX = 0;
                        this.velX = 0;
                        this.posX = ((GameCanvas.cameraX + GameCanvas.cameraTrigger.attributes[10]) << GameConstants.shift) + Tuning.halfWidth;
                    }
                }
            }
        }
        if (!movesRestricted) {
            if (!hasStateFlag(0x10000) && this.state != 109 && this.state != 110 && this.state != 145 && this.state != 8
                    && this.state != 126) {
                if (!isHurtState(this.state) && this.state != 150 && this.state != 139 && this.state != 140) {
                    if (this.type == 1) {
                        // Aim is rebuilt in attacking, ladder, charging, grabbing, slashing,
                        // sliding, 136 and 102 states. States 113 and 118 are excluded unless
                        // paused.
                        if ((this.state != 113 && this.state != 118 || paused) && (this.isAttacking() || this.isLadderState() || this.isCharging()
                                || this.isGrabbing() || this.isSlashState() || this.isSliding() || this.state == 136 || this.state == 102)) {
                            this.aimAngle = -1;
                            if (this.aimAngle == -1) {
                                targetTypeMask = 99622496878684544L;
                                this.nearestEnemy = this.findNearestTarget();
                                if (this.nearestEnemy != null) {
                                    if (this.state == 111) {
                                        // Angle from the horizontal offset and the difference of
                                        // the two box centres, converted from 256 steps per turn
                                        // to degrees. For example, a result of 64 gives 64 * 360
                                        // >> 8 = 90.
                                        this.aimAngle = GameCanvas.atan2Fixed(this.nearestEnemy.posX - this.posX,
                                                this.boundingBox[1] + this.boundingBox[3] - (this.nearestEnemy.boundingBox[1] + this.nearestEnemy.boundingBox[3]) >> 1) * 360
                                                >> 8;
                                    } else {
                                        this.aimAngle = this.computeAimAngle(this.nearestEnemy);
                                    }
                                } else {
                                    this.aimAngle = 0;
                                }
                            }
                            this.aimSector = angleToSector(this.aimAngle);
                        }
                    }
                    // Runs while airborne, or while on a path whose node type at offset 3 is not
                    // 3.
                    if (!this.isOnGround() && (!this.active || GameCanvas.pathNodes[GameCanvas.player.nodeIndex + 3] != 3)) {
                        if (this.isGrabbing()) {
                            if (this.active) {
                                this.updatePosition();
                                GameCanvas.pathSlots[this.nodeLink + 9] += GameCanvas.stepMillis / 8;
                            }
                            if (canAct) {
                                if (paused) {
                                    if (this.state == 123) {
                                        // Sectors fold into three pose steps: 1 and 2 become 1, 3
                                        // becomes 2, 4 and 5 become 3, and 0 stays 0. The pose is
                                        // 57 plus the step, or 61 for sector 6. For example,
                                        // sector 3 gives 59.
                                        int sector = this.aimSector;
                                        if (this.aimSector != 1 && this.aimSector != 2) {
                                            if (this.aimSector == 3) {
                                                sector = 2;
                                            } else if (this.aimSector == 4 || this.aimSector == 5) {
                                                sector = 3;
                                            }
                                        } else {
                                            sector = 1;
                                        }
                                        int anim;
                                        if (this.aimSector == 6) {
                                            anim = 61;
                                        } else {
                                            anim = sector + 57;
                                        }
                                        if (this.animator.isDone()) {
                                            this.animator.play(anim, 1);
                                        }
                                        // Advances the animation to just before its end, so the
                                        // aimed pose shows at once.
                                        this.animator.elapsed += this.animator.duration() - 1;
                                    }
                                } else if (GameCanvas.isKeyDown(5) && (comboWindow > 0 || this.weapon > 0)) {
                                    this.executeAction(115);
                                    this.readFacingInput(true, true);
                                } else if (this.state == 115) {
                                    this.executeAction(123);
                                    this.animator.elapsed += this.animator.duration() - 1;
                                }
                            }
                            if (!GameCanvas.isKeyDown(5)) {
                                canAct = true;
                            }
                        } else if (this.isSlashState()) {
                            if (canAct) {
                                if (paused) {
                                    if (this.state == 141) {
                                        // Same sector folding as grabbing, but the slash pose
                                        // advances by one frame's time instead of jumping to its
                                        // end.
                                        int sector = this.aimSector;
                                        if (this.aimSector != 1 && this.aimSector != 2) {
                                            if (this.aimSector == 3) {
                                                sector = 2;
                                            } else if (this.aimSector == 4 || this.aimSector == 5) {
                                                sector = 3;
                                            }
                                        } else {
                                            sector = 1;
                                        }
                                        int anim;
                                        if (this.aimSector == 6) {
                                            anim = 61;
                                        } else {
                                            anim = sector + 57;
                                        }
                                        if (this.animator.isDone()) {
                                            this.animator.play(anim, 1);
                                        }
                                        this.animator.elapsed += GameCanvas.frameDelta;
                                    }
                                } else if (GameCanvas.isKeyDown(5) && (comboWindow > 0 || this.weapon > 0)) {
                                    this.executeAction(116);
                                    this.animator.elapsed += this.animator.duration() - 1;
                                } else if (this.state == 116) {
                                    this.executeAction(141);
                                }
                            }
                            if (!GameCanvas.isKeyDown(5)) {
                                canAct = true;
                            }
                        } else if (this.isLadderState()) {
                            if (paused) {
                                if (this.state == 132) {
                                    // Ladder poses use base 62, so sector 3 gives 64, and 66 for
                                    // sector 6. Holding fire charges chargeTime and enters 136
                                    // unless a heavy attack is running.
                                    int sector = this.aimSector;
                                    if (this.aimSector != 1 && this.aimSector != 2) {
                                        if (this.aimSector == 3) {
                                            sector = 2;
                                        } else if (this.aimSector == 4 || this.aimSector == 5) {
                                            sector = 3;
                                        }
                                    } else {
                                        sector = 1;
                                    }
                                    int anim;
                                    if (this.aimSector == 6) {
                                        anim = 66;
                                    } else {
                                        anim = sector + 62;
                                    }
                                    if (this.animator.isDone()) {
                                        this.animator.play(anim, 1);
                                    }
                                    this.animator.elapsed += GameCanvas.frameDelta;
                                    new StringBuffer().append("s_targetIndex1: ").append(this.aimSector);
                                }
                            } else if (GameCanvas.isKeyDown(5)) {
                                this.chargeTime += GameCanvas.frameDelta;
                                if (canAct && !this.isHeavyAttack() && this.state != 136) {
                                    this.executeAction(136);
                                }
                            } else {
                                this.chargeTime = 0;
                                canAct = true;
                            }
                        } else {
                            // Any other airborne state hands firing to handleAirFire.
                            this.handleAirFire();
                        }
                    } else if (this.type == 1) {
                        if (paused) {
                            if (this.state == 102) {
                                if (this.weapon == 1) {
                                    int anim = 99;
                                    // Paused in state 102, the aim pose is chosen from the sector
                                    // clamped to at most 3. Sectors 1 and 2 give 100 or 45, sector
                                    // 0 gives 101 or 46, and sector 3 gives 99 or 44, with the
                                    // first of each pair for weapon 1. The pose restarts whenever
                                    // it differs from the one playing.
                                    if (this.aimSector > 3) {
                                        this.aimSector = 3;
                                    }
                                    if (this.aimSector != 1 && this.aimSector != 2) {
                                        if (this.aimSector == 0) {
                                            anim = 101;
                                        }
                                    } else {
                                        anim = 100;
                                    }
                                    if (this.animator.isDone() || this.animator.current < 99 || this.animator.current > 101
                                            || this.animator.current != anim) {
                                        this.animator.play(anim, 1, true);
                                    }
                                } else {
                                    int anim = 44;
                                    if (this.aimSector > 3) {
                                        this.aimSector = 3;
                                    }
                                    if (this.aimSector != 1 && this.aimSector != 2) {
                                        if (this.aimSector == 0) {
                                            anim = 46;
                                        }
                                    } else {
                                        anim = 45;
                                    }
                                    if (this.animator.isDone() || this.animator.current < 44 || this.animator.current > 46
                                            || this.animator.current != anim) {
                                        this.animator.play(anim, 1, true);
                                    }
                                }
                            }
                        } else if (GameCanvas.isKeyDown(5)) {
                            targetTypeMask = 99622496878684544L;
                            this.nearestEnemy = this.findNearestTarget();
                            int distLeft = 0;
                            int distRight = 0;
                            if (this.nearestEnemy != null) {
                                // Horizontal distance to the enemy is the smaller of the gaps from
                                // posX to the enemy's left and right box edges.
                                distLeft = Math.abs(this.nearestEnemy.boundingBox[0] - this.posX);
                                distRight = Math.abs(this.nearestEnemy.boundingBox[2] - this.posX);
                            }
                            int min = Math.min(distLeft, distRight);
                            // Melee needs attributes[7] equal to 1, an enemy other than type 33
                            // within meleeRange, either of its top or bottom edges strictly inside
                            // the player's vertical span, and the enemy in front. In front means
                            // to the right when unflipped and to the left otherwise.
                            if (this.attributes[7] == 1 && this.nearestEnemy != null && this.nearestEnemy.type != 33 && min < Tuning.meleeRange && (this.nearestEnemy.boundingBox[1]
                                    > this.boundingBox[1] && this.nearestEnemy.boundingBox[1] < this.boundingBox[3]
                                    || this.nearestEnemy.boundingBox[3] > this.boundingBox[1] && this.nearestEnemy.boundingBox[3] < this.boundingBox[3])
                                    && (this.nearestEnemy.posX > this.posX && !this.isFlipped() || this.nearestEnemy.posX <= this.posX && this.isFlipped())) {
                                if (this.isRising() && this.state != 112) {
                                    this.executeAction(118);
                                }
                                if (!this.isRising() && this.state != 111) {
                                    this.executeAction(111);
                                }
                            } else if (this.state != 103 && this.isRising() && this.state != 118) {
                                this.executeAction(118);
                            } else if (this.isSliding() && this.state != 120) {
                                this.executeAction(120);
                            } else if (!this.isRising() && !this.isSliding() && this.state != 113) {
                                this.executeAction(113);
                            }
                        }
                    }
                }
            }
        }
        if (type == 1) {
            // Shooting runs before the jump check, so a shot fired this frame uses the state from
            // before any jump starts.
            updateShooting();
            updateJump();
        }
        applyGravity();
        if (type == 1) {
            applyConstraints();
            checkOutOfBounds();
        }
        updateFlash();
        if (hp <= 0) {
            executeAction(20);
        }
    }

    private boolean startRun() {
        // Creeps at a third of walk speed in the facing direction. For example, walkSpeed 900
        // gives 300. The clamp then limits it to walk speed.
        velX = applyFlip(Tuning.walkSpeed / 3);
        clampSpeedX(type == 1 ? Tuning.walkSpeed : Speeds.walk);
        return true;
    }

    private boolean startBlock() {
        // Enters block state 153 on the ground unless already in 153, 154 or 155. Always reports
        // success.
        if (isOnGround() && super.state != 153 && super.state != 154 && super.state != 155) {
            executeAction(153);
        }
        return true;
    }

    private boolean stopMoving() {
        // Stops horizontal motion. On the ground, down input crouches into 156 unless in 157; key
        // 14 without the climb flag also sets flipped. No down input returns to 158 unless in 151.
        // The result tells whether the player was on the ground.
        velX = 0;
        if (isOnGround()) {
            int downInput = readDownInput();
            if (!movesRestricted && downInput != -1) {
                if (!hasStateFlag(0x200000) && GameCanvas.isKeyDown(14)) {
                    this.setFlipped(true);
                }
                if (super.state != 157) {
                    executeAction(156);
                }
            } else if (super.state != 151) {
                executeAction(158);
            }
            return true;
        }
        return false;
    }

    private boolean handleGroundInput() {
        // A key matching the facing walks. A key against the facing only turns this frame, and the
        // rest of the method runs.
        if (GameCanvas.isKeyDown(3)) {
            if (isFlipped()) {
                return walk();
            }
            setFlipped(true);
        } else if (GameCanvas.isKeyDown(4)) {
            if (!isFlipped()) {
                return walk();
            }
            setFlipped(false);
        }
        // On a path, position follows it, and the idle state is chosen: 121 while paused, 0
        // otherwise. State 101 is left alone.
        if (active) {
            this.updatePosition();
            GameCanvas.pathSlots[this.nodeLink + 9] += GameCanvas.stepMillis / 8;
            if (paused) {
                if (this.state != 121 && this.state != 101) {
                    this.executeAction(121);
                }
            } else if (this.state != 0 && this.state != 101) {
                this.executeAction(0);
            }
        }
        if (this.isOnGround()) {
            int downInput = readDownInput();
            // On the ground, down input crouches into 104. Without it, the same idle choice as on
            // a path applies. Returns whether the player is on the ground.
            if (!movesRestricted && downInput != -1) {
                this.readFacingInput(false, true);
                this.executeAction(104);
            } else if (paused) {
                if (this.state != 121 && this.state != 101) {
                    this.executeAction(121);
                }
            } else if (this.state != 0 && this.state != 101) {
                this.executeAction(0);
            }
            return true;
        }
        return false;
    }

    private boolean walk() {
        // Enters walk state 1. On a path, the player is also moved along it by velX, with path
        // slots 8 and 9 updated. The result is always true.
        if (isOnGround()) {
            if (super.state != 1) {
                executeAction(1);
            }
        } else if (active) {
            if (super.state != 1) {
                executeAction(1);
            }
            if (GameCanvas.pathSlots[nodeLink + 2] < 0) {
                return true;
            }
            updatePosition();
            shiftOnPath(velX);
            GameCanvas.pathSlots[nodeLink + 8] += velX;
            GameCanvas.pathSlots[nodeLink + 9] += GameCanvas.stepMillis / 8;
            if (active && !advanceAlongPath()) {
                return true;
            }
        }
        return true;
    }

    /**
     * stageCleared forces state 103 and returns false. Otherwise a direction matching the facing moves
     * in the air.
     */
    private boolean handleAirInput() {
        if (GameCanvas.stageCleared) {
            if (super.state != 103) {
                executeAction(103);
            }
            return false;
        }
        // Keys 13 and 15 steer in the air as well as 3 and 4. A key against the facing only turns.
        if (GameCanvas.isKeyDown(3) || GameCanvas.isKeyDown(13)) {
            if (isFlipped()) {
                return startAirMove();
            }
            setFlipped(true);
        } else if (GameCanvas.isKeyDown(4) || GameCanvas.isKeyDown(15)) {
            if (!isFlipped()) {
                return startAirMove();
            }
            setFlipped(false);
        }
        if (isOnGround()) {
            // On the ground, jump input while in 102 moves on to state 103.
            if (this.readJumpInput() != -1 && this.state == 102) {
                this.executeAction(103);
            }
            return true;
        }
        return false;
    }

    private boolean startAirMove() {
        // Enters the air-move state 105 only when standing on the ground and not already in it.
        if (isOnGround() && super.state != 105) {
            executeAction(105);
        }
        return true;
    }

    public final void addHealth(int amount) {
        // Invincibility blocks only damage. Cheat mode blocks every change, healing included. For
        // example, hp 3 with -5 becomes 0, and hp 8 with +5 and maxHp 10 becomes 10.
        if (invincible && amount < 0) {
            return;
        }
        if (GameCanvas.cheatEnabled) {
            return;
        }
        hp = hp + amount;
        if (hp < 0) {
            hp = 0;
            return;
        }
        if (hp > maxHp) {
            hp = maxHp;
        }
    }

    private void applyKnockback(Actor source) {
        // Knockback applies while dodging, or on the ground unless the player's ground object is
        // type 38. Airborne non-dodging hits get none.
        if (!isDodgeState() && (!isOnGround() || groundId > 0 && GameCanvas.findActorById(GameCanvas.player.groundId).type == 38)) {
            return;
        }
        switch (source.type) {
            case 11:
            case 45:
                // Types 11 and 45 push twice as hard as the second group. The push always points
                // away from the source; a source at the same posX counts as being on the right.
                if (source.posX >= posX) {
                    velX = -2 * Tuning.knockbackX;
                    setFlipped(false);
                } else {
                    velX = 2 * Tuning.knockbackX;
                    setFlipped(true);
                }
                if (velX != 0) {
                    // accelX opposes velX, so the push slows down over time.
                    accelX = velX > 0 ? -Tuning.knockbackY : Tuning.knockbackY;
                }
                break;
            case 14:
            case 17:
            case 25:
            case 49:
                if (source.posX >= posX) {
                    velX = -Tuning.knockbackX;
                    setFlipped(false);
                } else {
                    velX = Tuning.knockbackX;
                    setFlipped(true);
                }
                if (velX != 0) {
                    accelX = velX > 0 ? -Tuning.knockbackY : Tuning.knockbackY;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Fire origin is the posX/posY position offset by the frame's fire rectangle. The first point
     * is the top-left corner and the second is the bottom-right. A zero-width rectangle fires
     * nothing.
     */
    private void fireWeapon(int anim, int baseAngle, int spread) {
        int fireX = this.posX;
        int fireY = super.posY;
        int fireEndX = this.posX;
        int fireEndY = super.posY;
        int bulletKind = 0;
        // Weapons 1 and 2 fire straight, with spread 0. The default weapon keeps the caller's
        // spread, so bullets are spread between baseAngle - spread and baseAngle + spread.
        if (type == 1) {
            switch (weapon) {
                case 1:
                    bulletKind = 4;
                    spread = 0;
                    break;
                case 2:
                    bulletKind = 3;
                    spread = 0;
                    break;
                default:
                    bulletKind = 0;
                    break;
            }
        }
        if (animator != null) {
            // shiftBounds fills drawBounds with the current frame's fire rectangle relative to
            // posX and posY.
            shiftBounds(drawBounds);
            if (drawBounds != null) {
                int left = drawBounds[0];
                int top = drawBounds[1];
                int right = drawBounds[2];
                int bottom = drawBounds[3];
                fireX += left;
                fireEndX += right;
                fireY += top;
                fireEndY += bottom;
            }
        }
        if (drawBounds[2] != drawBounds[0]) {
            // With attributes[7] equal to 1, a single bullet of the weapon's kind is fired, and
            // spawnBullet's 200 ms limit applies.
            if (attributes[7] == 1 && type == 1) {
                spawnBullet(bulletKind, anim, baseAngle - spread, baseAngle + spread, fireX, fireY, Tuning.bulletSpeed);
                return;
            }
            if (type == 1) {
                switch (weapon) {
                    case 1:
                        spawnBullet(4, anim, baseAngle, baseAngle, fireX, fireY, Tuning.bulletSpeed);
                        return;
                    case 2:
                        spawnBullet(3, anim, baseAngle, baseAngle, fireX, fireY, Tuning.bulletSpeed);
                        return;
                    default:
                        // The default weapon's whole volley is rate-limited to one per 150 ms
                        // through shotTimer.
                        if (shotTimer < 150) {
                            return;
                        }
                        shotTimer = 0;
                        spawnBullet(0, anim, baseAngle - spread, baseAngle + spread, fireX, fireY, Tuning.bulletSpeed);
                        if (spreadLevel > 0) {
                            spawnBullet(0, anim, baseAngle - spread, baseAngle + spread, fireEndX, fireEndY, Tuning.bulletSpeed);
                        }
                        if (spreadLevel >= 2) {
                            spawnBullet(0, anim, baseAngle - spread, baseAngle + spread, fireEndX, fireEndY + fireY >> 1, Tuning.bulletSpeed);
                        }
                        break;
                }
            }
        }
    }

    /**
     * Each weapon kind has its own rate limit, read from shotTimer: 200 ms, or 400 ms for kind 4
     * (266 ms at rapidLevel 2 or more). A call inside the limit returns null and spawns nothing.
     */
    private Actor spawnBullet(int weaponKind, int anim, int minAngle, int maxAngle, int fromX, int fromY, int speed) {
        int sound = 13;
        // Sound 13 is the default. Weapon kind 4 gets bullet speed 0 and sound 41, and kind 3 and
        // attributes[7] mode get sound 29.
        if (attributes[7] == 1 && type == 1) {
            if (shotTimer < 200) {
                return null;
            }
            shotTimer = 0;
            sound = 29;
        } else if (weaponKind == 4) {
            speed = 0;
            int delay = 400;
            if (rapidLevel >= 2) {
                delay = 266;
            }
            if (shotTimer < delay) {
                return null;
            }
            shotTimer = 0;
            sound = 41;
        } else if (weaponKind == 3) {
            if (shotTimer < 200) {
                return null;
            }
            shotTimer = 0;
            sound = 29;
        }
        if (weapon == 2) {
            if (laserLevel == 1) {
                anim = 10;
            } else if (laserLevel >= 2) {
                anim = 11;
            } else {
                anim = 9;
            }
        }
        // Bullets are created as object type 49. The animation and the damage table depend on the
        // weapon kind.
        Actor bullet = GameCanvas.createObject(49, 26, 0, 0);
        if (weaponKind == 4) {
            bullet.animator.play(anim, 1);
            bullet.damage = WeaponTables.rapidValues[rapidLevel];
        } else if (weaponKind == 3) {
            bullet.animator.play(anim, -1);
            bullet.damage = WeaponTables.laserValues[laserLevel];
        } else {
            bullet.animator.play(anim, -1);
            bullet.damage = WeaponTables.spreadValues[spreadLevel];
        }
        GameCanvas.playSound(0, sound, false);
        bullet.subKind = weaponKind;
        // In move-code states the player's facing is flipped while the bullet is set up and
        // flipped back afterwards, so the bullet takes the opposite facing.
        if (isMoveCode(super.state)) {
            if (isFlipped()) {
                setFlipped(false);
            } else {
                setFlipped(true);
            }
        }
        if (isFlipped()) {
            bullet.setFlipped(true);
        } else {
            bullet.setFlipped(false);
        }
        // Angles strictly between 90 and 270 lock the bullet, except for laser kind 3.
        if (minAngle > 90 && minAngle < 270 && bullet.subKind != 3) {
            bullet.setLocked(true);
        } else {
            bullet.setLocked(false);
        }
        bullet.setPosition(fromX, fromY);
        bullet.originX = fromX;
        bullet.originY = fromY;
        bullet.setVelocityFromAngle(isFlipped(), minAngle, maxAngle, speed);
        // The bullet inherits the player's horizontal velocity on top of its aimed speed.
        bullet.velX += velX;
        bullet.parent = this;
        bullet.initCoords();
        if (isMoveCode(super.state)) {
            if (isFlipped()) {
                setFlipped(false);
            } else {
                setFlipped(true);
            }
        }
        // The bullet ticks at once so it moves this frame. Kinds 0 and 3 also resolve their hits
        // immediately.
        bullet.tick();
        if (weaponKind == 0 || weaponKind == 3) {
            bullet.processHits();
        }
        return bullet;
    }

    private void updateShooting() {
        // attributes[7] equal to 1 forces weapon 2. A type-10 parent in state 7 forces sector 6.
        if (attributes[7] == 1) {
            weapon = 2;
        }
        if (this.parent != null && this.parent.type == 10 && this.parent.state == 7) {
            aimSector = 6;
        }
        // A combo timer under 400 forces paused on. soundEnabled decides when it turns off again.
        if (comboTimer < 400) {
            paused = true;
        } else if (soundEnabled) {
            paused = false;
        }
        shoot: {
            // Paused in 121, key 1 steps the pose up one animation (combo +10 per frame), and
            // releasing it steps back down towards 39. Weapon 1 uses 95 to 97 in place of 39 to
            // 42.
            if (paused && super.state == 121) {
                int anim;
                if ((anim = this.animator.current) == 90) {
                    anim = 41;
                }
                if (GameCanvas.isKeyDown(1)) {
                    combo += 10;
                    if (anim != 39 && (weapon != 1 || anim != 95)) {
                        if (this.animator.isDone() && (weapon != 1 && anim != 42 || weapon == 1 && anim != 97)) {
                            this.animator.play(anim + 1, 1);
                            shotTimer = 400;
                            combo = 0;
                        }
                    } else {
                        if (weapon == 1) {
                            this.animator.play(96, 1);
                        } else {
                            this.animator.play(anim + 1, 1);
                        }
                        shotTimer = 400;
                        combo = 0;
                    }
                    if ((anim == 42 || weapon == 1 && anim == 97) && this.animator.isDone()) {
                        if (weapon == 1) {
                            this.animator.play(97, 1);
                        } else {
                            this.animator.play(42, 1);
                        }
                        if (!GameCanvas.frozen) {
                            this.animator.elapsed += GameCanvas.frameDelta;
                        }
                        combo = 0;
                    }
                    // combo is kept within -15..15.
                    if (combo > 15) {
                        combo = 15;
                    }
                } else if (weapon != 1 && anim != 39 || weapon == 1 && anim != 39) {
                    combo -= 10;
                    if (weapon == 1) {
                        if (anim == 97) {
                            this.animator.play(96, 1);
                            shotTimer = 400;
                        } else if (anim == 96 && this.animator.isDone()) {
                            this.animator.play(95, -1);
                            shotTimer = 400;
                        }
                    } else {
                        if (anim == 42) {
                            this.animator.play(anim - 1, 1);
                            combo = 0;
                        } else if (this.animator.isDone() && anim - 1 != 39) {
                            this.animator.play(anim - 1, 1);
                            combo = 0;
                        }
                        if (anim - 1 == 39 && this.animator.isDone()) {
                            this.animator.play(39, -1);
                            combo = 0;
                        }
                    }
                    if (combo < -15) {
                        combo = -15;
                    }
                }
                int shownAnim;
                if ((shownAnim = this.animator.current) == 90) {
                    shownAnim = 41;
                } else if (shownAnim == 96) {
                    shownAnim = 41;
                    if (weapon != 1) {
                        this.animator.play(41, 1);
                    }
                } else if (shownAnim == 97) {
                    shownAnim = 42;
                    if (weapon != 1) {
                        this.animator.play(42, 1);
                    }
                } else if (shownAnim == 95) {
                    shownAnim = 39;
                    if (weapon != 1) {
                        this.animator.play(39, -1);
                    }
                }
                // The shown pose sets the step below 42 and the fire angle. For example, 41 gives
                // step 1, frame 6 and 30 degrees, and 39 gives step 3, frame 3 and 90 degrees. For
                // weapon 1 the step is capped at 2, so 39 fires at 60 degrees with frame 0.
                int step = 42 - shownAnim;
                int frameAnim;
                if (weapon == 1) {
                    if ((step = 42 - shownAnim) >= 3) {
                        step = 2;
                    }
                    frameAnim = 2 - step;
                } else if (step <= 1) {
                    frameAnim = 7 - step;
                } else {
                    frameAnim = 4 - step + 2;
                }
                int fireAngle;
                if ((fireAngle = step * 30) < 0) {
                    fireAngle = 0;
                }
                fireWeapon(frameAnim, fireAngle, 10);
            } else {
                aim: {
                    // States 115, 116, 119, 136, 120 and 118, and paused hang, air, ladder or
                    // slide states, skip to the sector-based fire below. Only 113, or a paused
                    // state 0 or 1, fires with the standing rules here. Every other state does not
                    // fire.
                    if (super.state != 115 && super.state != 116 && super.state != 119 && super.state != 136 && super.state != 120
                            && super.state != 118) {
                        if (paused) {
                            if (super.state == 123 || super.state == 137 || super.state == 132 || super.state == 2 || super.state == 102
                                    || super.state == 3 || super.state == 141) {
                                break aim;
                            }
                            if (isSlideState(super.state)) {
                                break aim;
                            }
                        }
                        if (super.state != 113 && (!paused || super.state != 0 && super.state != 1)) {
                            break shoot;
                        }
                        int frameAnim = 0;
                        // Paused, or sector 4, clamps to sector 3. Sectors 4 and 5 fire at 135
                        // degrees instead of 30 per sector.
                        if (paused || aimSector == 4) {
                            aimSector = 3;
                        }
                        if (weapon == 1) {
                            if (aimSector == 0) {
                                frameAnim = 2 - aimSector;
                            } else if (aimSector != 1 && aimSector != 2) {
                                if (aimSector == 3) {
                                    frameAnim = 0;
                                } else if (aimSector == 4 || aimSector == 5) {
                                    frameAnim = 1;
                                }
                            } else {
                                frameAnim = 1;
                            }
                        } else if (aimSector != 0 && aimSector != 1) {
                            if (aimSector != 2 && aimSector != 3) {
                                if (aimSector == 4 || aimSector == 5) {
                                    frameAnim = 5;
                                }
                            } else {
                                frameAnim = 4 - aimSector + 2;
                            }
                        } else {
                            frameAnim = 7 - aimSector;
                        }
                        int fireAngle = 30 * aimSector;
                        if (aimSector == 4 || aimSector == 5) {
                            fireAngle = 135;
                        }
                        fireWeapon(frameAnim, fireAngle, 10);
                        break shoot;
                    }
                }
                int frameAnim = 0;
                // Weapon 1 uses frames 0 to 2, with 2 for sectors 0 and 6. Other weapons use 7 -
                // sector for 0 and 1, 6 - sector for 2 and 3, 4 for sector 4, and sector + 1 for 5
                // and 6.
                if (weapon == 1) {
                    if (aimSector != 0 && aimSector != 6) {
                        if (aimSector != 1 && aimSector != 2 && aimSector != 4 && aimSector != 5) {
                            if (aimSector == 3) {
                                frameAnim = 0;
                            }
                        } else {
                            frameAnim = 1;
                        }
                    } else {
                        frameAnim = 2;
                    }
                } else if (aimSector != 0 && aimSector != 1) {
                    if (aimSector != 2 && aimSector != 3) {
                        if (aimSector == 4) {
                            frameAnim = 4;
                        } else if (aimSector == 5 || aimSector == 6) {
                            frameAnim = 7 + aimSector - 6;
                        }
                    } else {
                        frameAnim = 4 - aimSector + 2;
                    }
                } else {
                    frameAnim = 7 - aimSector;
                }
                // States 118, and paused 102, in sectors 1 and 2 with attributes[7] equal to 0
                // fire at 45 degrees. States 116, and paused 141, fire at 180 when hanging from a
                // type-10 parent in state 7.
                if (super.state != 116 && (!paused || super.state != 141)) {
                    if (super.state != 118 && (!paused || super.state != 102)) {
                        fireWeapon(frameAnim, 30 * aimSector, 10);
                    } else if (aimSector != 1 && aimSector != 2 || attributes[7] != 0) {
                        fireWeapon(frameAnim, 30 * aimSector, 10);
                    } else {
                        fireWeapon(frameAnim, 45, 10);
                    }
                } else if (this.parent != null && this.parent.type == 10 && this.parent.state == 7) {
                    fireWeapon(frameAnim, 180, 10);
                } else {
                    fireWeapon(frameAnim, 30 * aimSector, 10);
                }
            }
        }
        // At the last frame of a pose animation, unpaused, the next animation comes from
        // getAnimValue(1). It plays once when value 2 is negative, or when it is 0 and value 4 is
        // not -1; otherwise it loops.
        if (!paused && (super.state == 0 || super.state == 1 || super.state == 102 || isCharging() || super.state == 123 || super.state == 141
                || super.state == 132 || super.state == 106 || super.state == 107 || super.state == 108)
                && this.animator.frame == this.animator.frameCount() - 1) {
            int nextAnim = getAnimValue(1);
            int loop;
            if (getAnimValue(2) == 0 && getAnimValue(4) != -1 || getAnimValue(2) < 0) {
                loop = 1;
            } else {
                loop = -1;
            }
            this.animator.play(nextAnim, loop);
        }
    }

    private void handleAirFire() {
        if (paused) {
            // Paused in the air, sector 5 is folded into 4. The pose is 47 plus the sector, or 52
            // for sector 6, and restarts when finished or outside 47 to 52.
            if (super.state == 2 || super.state == 3) {
                if (aimSector == 5) {
                    aimSector = 4;
                }
                int anim;
                if (aimSector == 6) {
                    anim = 52;
                } else {
                    anim = 47 + aimSector;
                }
                if (this.animator.isDone() || this.animator.current < 47 || this.animator.current > 52) {
                    this.animator.play(anim, 1);
                    return;
                }
            }
        } else if (GameCanvas.isKeyDown(5) && super.state != 110) {
            chargeTime += GameCanvas.frameDelta;
            if (super.state != 119) {
                executeAction(119);
                this.animator.elapsed += GameCanvas.frameDelta;
                return;
            }
        } else {
            chargeTime = 0;
        }
    }

    /**
     * Sends the player to the death state on falling below the level (worldBottom in pixels, plus a
     * 120 margin) or below a 480-pixel screen in camera mode 4. In forced-scroll mode 6, touching
     * the left camera edge is also fatal.
     */
    private boolean checkOutOfBounds() {
        if (GameCanvas.cameraTrigger == null) {
            if (boundingBox[1] > (GameCanvas.worldBottom << GameConstants.shift) + 120) {
                executeAction(20);
                return true;
            }
        } else if (GameCanvas.cameraTrigger != null && GameCanvas.cameraTrigger.state == 1 && GameCanvas.cameraTrigger.attributes[8] == 6) {
            // In mode 6, touching the left camera edge pins the player there and kills. Reaching
            // the right edge while moving right only pins the player.
            if (boundingBox[0] <= GameCanvas.cameraX << GameConstants.shift) {
                deltaX = 0;
                accelX = 0;
                velX = 0;
                posX = (GameCanvas.cameraX << GameConstants.shift) + Tuning.halfWidth;
                executeAction(20);
            } else if (boundingBox[2] >= (GameCanvas.cameraX + GameCanvas.SCREEN_WIDTH) << GameConstants.shift && (velX > 0 || accelX > 0)) {
                posX = ((GameCanvas.cameraX + GameCanvas.SCREEN_WIDTH) << GameConstants.shift) - Tuning.halfWidth;
            }
        }
        // Camera mode 4 is checked in addition, so falling below the camera's screen bottom kills
        // in any trigger mode.
        if (GameCanvas.cameraMode == 4 && boundingBox[1] > (GameCanvas.SCREEN_HEIGHT + GameCanvas.cameraY) << GameConstants.shift) {
            executeAction(20);
            return true;
        }
        return false;
    }

    private void updateJump() {
        int current = super.state;
        // Jumps start from idle, walk, 101, 121 and slide states. The jump speed depends on
        // attributes[7], and running adds runJumpAccel in the facing direction.
        if (current == 0 || current == 1 || current == 101 || current == 121 || isSlideState(current)) {
            int jumpInput = readJumpInput();
            // A jump starts on any jump input while jumpInputFrames is not negative. jumpInputFrames counts
            // frames with jump input in ground states and resets to 0 elsewhere.
            if (jumpInputFrames >= 0) {
                if (jumpInput != -1) {
                    startJump(jumpInput);
                    if (attributes[7] == 0) {
                        velY = Tuning.jumpSpeed;
                    } else {
                        velY = Tuning.altJumpSpeed;
                    }
                    if (running) {
                        accelX = applyFlip(Tuning.runJumpAccel);
                    }
                }
            } else if (jumpInputFrames >= 0 && GameCanvas.isKeyHeld(lastInput)) {
                startJump(lastInput);
                if (lastInput != 0) {
                    if (attributes[7] == 0) {
                        velY = Tuning.shortJumpSpeed;
                    } else {
                        velY = Tuning.altShortJumpSpeed;
                    }
                    if (jumpInput != 1) {
                        accelX = applyFlip(Tuning.holdJumpAccel);
                    }
                }
            }
            if (jumpInput != -1) {
                jumpInputFrames++;
            }
        } else {
            jumpInputFrames = 0;
        }
        // A jump from a slide sets the player unflipped every frame until jumpedFromSlide is
        // cleared.
        if (jumpedFromSlide) {
            setFlipped(false);
        }
    }

    /**
     * Returns 1 for up (key 1, or key 6 while paused), 7 or 9 for the diagonals, and -1 for none.
     * lastInput keeps the key that was matched. While paused, up on the ground returns -1.
     */
    private int readJumpInput() {
        int input = -1;
        if (GameCanvas.isKeyPressed(1) || GameCanvas.isKeyDown(1)) {
            if (paused && !isRising()) {
                return -1;
            }
            input = 1;
            lastInput = 1;
        } else if (paused && (GameCanvas.isKeyPressed(6) || GameCanvas.isKeyDown(6))) {
            input = 1;
            lastInput = 6;
        } else if (GameCanvas.isKeyPressed(7) || GameCanvas.isKeyDown(7)) {
            input = 7;
            lastInput = 7;
        } else if (GameCanvas.isKeyPressed(9) || GameCanvas.isKeyDown(9)) {
            input = 9;
            lastInput = 9;
        }
        return input;
    }

    private static int readDownInput() {
        // Returns 1 for key 2, and 13 or 15 for those keys, or -1. Under auto-scroll only key 2
        // counts.
        int input = -1;
        if (GameCanvas.isKeyPressed(2) || GameCanvas.isKeyDown(2)) {
            input = 1;
        } else if (GameCanvas.autoScroll) {
            return -1;
        } else if (GameCanvas.isKeyPressed(13) || GameCanvas.isKeyDown(13)) {
            input = 13;
        } else if (GameCanvas.isKeyPressed(15) || GameCanvas.isKeyDown(15)) {
            input = 15;
        }
        return input;
    }

    private void updateRunSpeed() {
        // Steering waits out the cooldown. Then keys 3, 4, 7 or 9 set run or sprint speed, and no
        // key stops horizontal motion.
        if (cooldown >= 0) {
            cooldown -= GameCanvas.frameDelta;
            return;
        }
        if (!GameCanvas.isKeyDown(3) && !GameCanvas.isKeyDown(4) && !GameCanvas.isKeyDown(7) && !GameCanvas.isKeyDown(9)) {
            setSpeedX(0);
        } else {
            setSpeedX(applyFlip(running ? Tuning.sprintSpeed : Tuning.runSpeed));
        }
        // A running fall shows animation 17 unless moves are restricted or paused.
        if (super.state == 3 && running && !movesRestricted && !paused) {
            animator.play(17, -1);
        }
    }

    private void startJump(int input) {
        // Enters the jump state 2 and clears running. Key 7 sets flipped and key 9 unflipped, each
        // at sprint speed unless moves are restricted. A plain up jump with key 3 or 4 held marks
        // the jump as running.
        if (input == 1 || input == 7 || input == 9) {
            executeAction(2);
            running = false;
            if (input == 7) {
                setFlipped(true);
                if (!movesRestricted) {
                    velX = applyFlip(Tuning.sprintSpeed);
                    if (!paused) {
                        animator.play(15, -1);
                    }
                    running = true;
                } else {
                    velX = applyFlip(Tuning.runSpeed);
                }
            } else if (input == 9) {
                setFlipped(false);
                if (!movesRestricted) {
                    velX = applyFlip(Tuning.sprintSpeed);
                    if (!paused) {
                        animator.play(15, -1);
                    }
                    running = true;
                } else {
                    velX = applyFlip(Tuning.runSpeed);
                }
            } else if (input == 1 && (GameCanvas.isKeyDown(3) || GameCanvas.isKeyDown(4))) {
                running = true;
            }
        }
    }

    // moves the player next to (ownerX, ownerY), stepping sideways off any blocking wall object
    private void placeBeside(int ownerX, int ownerY) {
        // Starts from the centre of the hitRect bottom edge, then scans actor list 1 for type-2
        // objects with row flag 0x2000 (side 1) or 0x4000 (side 2). Objects with neither are
        // skipped.
        updateBoundsSlot();
        int centerX = Actor.hitRect[0] + Actor.hitRect[2] >> 1;
        int bottom = Actor.hitRect[3];
        Actor other = null;
        while (true) {
            if (other == null) {
                other = Actor.actorLists[1];
            } else {
                other = other.nextInList[1];
            }
            if (other == null) {
                posX = centerX;
                super.posY = bottom;
                return;
            }
            if (other.type == 2) {
                short kind = other.attributes[7];
                int side;
                if ((GameCanvas.shapeFlags[kind] & 0x2000) != 0) {
                    side = 1;
                } else {
                    if ((GameCanvas.shapeFlags[kind] & 0x4000) == 0) {
                        continue;
                    }
                    side = 2;
                }
                int[] box = GameCanvas.shapePoints[kind];
                int slot = getContactSegment() << 1;
                int left = box[slot];
                int top = box[slot + 1];
                int right = box[slot + 2];
                int boxBottom = box[slot + 3];
                // centerX moves half the hitRect width toward the chosen side for each wall object
                // tested, and these shifts accumulate across objects. For example, a width of 2048
                // adds or subtracts 1024.
                centerX += side == 1 ? Actor.hitRect[2] - Actor.hitRect[0] >> 1 : -(Actor.hitRect[2] - Actor.hitRect[0]) >> 1;
                // When the line from the owner to the probe crosses the wall segment, probeX steps
                // 256 units away until it no longer crosses. The player then lands half a box
                // width beyond that. With no crossing wall, the player lands at centerX.
                if (GameCanvas.segmentHit(ownerX, ownerY, centerX, bottom, left + other.posX, top + other.posY, right + other.posX, boxBottom + other.posY) == 1) {
                    int probeX = centerX;
                    do {
                        probeX += side == 1 ? -256 : 256;
                    } while (GameCanvas.segmentHit(ownerX, ownerY, probeX, bottom, left + other.posX, top + other.posY, right + other.posX, boxBottom + other.posY) == 1);
                    posX = probeX + (side == 1 ? -(Actor.hitRect[2] - Actor.hitRect[0] >> 1) : Actor.hitRect[2] - Actor.hitRect[0] >> 1);
                    super.posY = bottom;
                    return;
                }
            }
        }
    }

    private boolean readFacingInput(boolean allowDiagonal, boolean allowJump) {
        // The climb flag blocks facing input entirely. Keys 3, 7 (with allowDiagonal) and 13 (with
        // allowJump) set flipped; 4, 9 and 15 clear it. Returns whether a direction was read.
        if (hasStateFlag(0x200000)) {
            return false;
        }
        if (GameCanvas.isKeyDown(3) || (allowDiagonal && GameCanvas.isKeyDown(7)) || (allowJump && GameCanvas.isKeyDown(13))) {
            setFlipped(true);
            return true;
        }
        if (GameCanvas.isKeyDown(4) || (allowDiagonal && GameCanvas.isKeyDown(9)) || (allowJump && GameCanvas.isKeyDown(15))) {
            setFlipped(false);
            return true;
        }
        return false;
    }

    public final boolean touchesBox(int[] box, boolean fromLeft, boolean vertical) {
        // In vertical mode, a box on the facing side is ignored. In horizontal mode, the caller's
        // box is widened by edgeMargin on one side for the test and restored before every return.
        if (vertical) {
            if (fromLeft && !isFlipped() || !fromLeft && isFlipped()) {
                return false;
            }
        } else if (!fromLeft) {
            box[0] = box[0] - Tuning.edgeMargin;
        } else {
            box[2] = box[2] + Tuning.edgeMargin;
        }
        if (!Actor.rectsOverlap(boundingBox, box)) {
            if (!vertical) {
                if (!fromLeft) {
                    box[0] = box[0] + Tuning.edgeMargin;
                } else {
                    box[2] = box[2] - Tuning.edgeMargin;
                }
            }
            return false;
        }
        // Probes a one-unit-tall strip at the next frame's horizontal span, level with the box top
        // in vertical mode or the box bottom otherwise.
        int left = posX + bounds[0];
        int right = posX + bounds[2];
        int nextLeft = left + deltaX;
        int nextRight = right + deltaX;
        int edgeY;
        int edgeBelow = (edgeY = super.posY + bounds[vertical ? 1 : 3]) + 1;
        int margin = 0;
        if (!vertical) {
            margin = Tuning.edgeMargin;
        }
        boolean touching = Actor.rectOverlapsBounds(box, nextLeft, edgeY, nextRight, edgeBelow);
        // While airborne, horizontal speed is cut when the box already overlaps the edge within
        // the margin.
        if (fromLeft && boundingBox[0] < box[2] + margin && !isOnGround()) {
            velX = 0;
        } else if (!fromLeft && boundingBox[2] > box[0] - margin && !isOnGround()) {
            velX = 0;
        }
        if (!vertical) {
            if (!fromLeft) {
                box[0] = box[0] + Tuning.edgeMargin;
            } else {
                box[2] = box[2] - Tuning.edgeMargin;
            }
        }
        return touching;
    }

    public final void applyGravity() {
        // On a slope, the part of horizontal and slide speed pointing downhill is added to velY,
        // and only when positive. For example, velX 512 with tanFixed 128 adds 512 * 128 >> 8 =
        // 256.
        if (isOnGround() && super.state != 2 && super.state != 129 && !isMoveCode(super.state)) {
            if ((velX * GameCanvas.tanFixed(moveAngle) >> 8) > 0) {
                velY += (velX * GameCanvas.tanFixed(moveAngle) >> 8);
            }
            if ((slideSpeed * GameCanvas.tanFixed(moveAngle) >> 8) > 0) {
                velY += (slideSpeed * GameCanvas.tanFixed(moveAngle) >> 8);
            }
        }
    }

    public static Actor create(int id, int extra, short[] attrs) {
        Player player;
        (player = new Player()).initFromTemplate(id, attrs);
        // Linking into actor list 1 makes the player visible to scans of that list, such as the
        // one in placeBeside.
        Actor.linkToList(player, 1);
        return player;
    }

    public final void setMovesRestricted(boolean left) {
        Player.movesRestricted = left;
        lastMove = Actor.identity(0);
    }

    public final boolean isAttacking() {
        int current;
        // Attack states are 113, 116, 117, 118, 119 and 120. updateBoundsSlot narrows the hitRect
        // for them, and aiming runs in them.
        if ((current = super.state) != 116 && current != 117 && current != 120 && current != 113 && current != 118 && current != 119) {
            return false;
        }
        return true;
    }

    private boolean isSliding() {
        return isSlideState(super.state);
    }

    private static boolean isSlideState(int value) {
        if (value == 106 || value == 107 || value == 108 || value == 120) {
            return true;
        }
        return false;
    }

    private boolean isHeavyAttack() {
        if (super.state != 111 && super.state != 136) {
            return false;
        }
        return true;
    }

    private static boolean isHurtState(int value) {
        if (value == 5 || value == 8 || value == 147 || value == 148 || value == 149) {
            return true;
        }
        return false;
    }

    public final boolean isRising() {
        int current;
        if ((current = super.state) != 102 && current != 103 && current != 104 && current != 105 && current != 118 && current != 112) {
            return false;
        }
        return true;
    }

    public final boolean isClinging() {
        if (isGrabbingState(super.state) || isSlashingState(super.state)) {
            return true;
        }
        return false;
    }

    private boolean isClingingState(int value) {
        if (isGrabbingState(value) || isSlashingState(value)) {
            return true;
        }
        return false;
    }

    public final boolean isSlashState() {
        return isSlashingState(super.state);
    }

    private static boolean isSlashingState(int value) {
        if (value == 137 || value == 138 || value == 141 || value == 116 || value == 117) {
            return true;
        }
        return false;
    }

    private static boolean isGrabbingState(int value) {
        if (value >= 123 && value <= 125 || value == 115) {
            return true;
        }
        return false;
    }

    public final boolean isGrabbing() {
        return isGrabbingState(super.state);
    }

    private boolean isDodgeState() {
        int current;
        if ((current = super.state) != 147 && current != 148 && current != 149) {
            return false;
        }
        return true;
    }

    private boolean isLadderState() {
        int current;
        if ((current = super.state) != 131 && current != 132 && current != 133 && current != 134 && current != 136) {
            return false;
        }
        return true;
    }

    public static int angleToSector(int degrees) {
        // Folds an angle into seven sectors, 0 to 6, symmetric about the horizontal. For example,
        // 90 gives (0 + 15) / 30 = 0, 0 and 180 give 3, 45 gives 2, and 270 gives 6.
        return (Math.abs(180 - (degrees + 90) % 360) + 15) / 30;
    }

    public final void onEvent(int kind, int value) {
        super.onEvent(kind, value);
        if (kind == 10) {
            switch (value) {
                case 0:
                    // Entering idle while paused moves on to 121. A struggle marker in phase 1 is
                    // dismissed with action -2 and cleared.
                    if (paused && type == 1) {
                        executeAction(121);
                    }
                    if (GameCanvas.struggleMarker != null && GameCanvas.struggleMarker.phase == 1) {
                        GameCanvas.struggleMarker.executeAction(-2);
                        GameCanvas.struggleMarker = null;
                    }
                    break;
                case 1:
                    setVelocity(applyFlip(type == 1 ? Tuning.walkSpeed : Speeds.walk), moveAngle);
                    break;
                case 2:
                    // A jump out of the hanging state 141 gets half the jump speed. Every jump
                    // resets cooldown so air steering starts after one frame.
                    if (prevState == 141) {
                        velY = Tuning.jumpSpeed >> 1;
                    } else {
                        velY = Tuning.jumpSpeed;
                    }
                    cooldown = 0;
                    if (isSlideState(prevState)) {
                        jumpedFromSlide = true;
                    }
                    GameCanvas.playSoundOnce(18);
                    break;
                case 5:
                    reset();
                    break;
                case 20:
                    // The death sound depends on attributes[7]. The death animation plays on the
                    // shared player and health drops to 0.
                    if (attributes[7] == 0) {
                        GameCanvas.playSoundOnce(10);
                    } else {
                        GameCanvas.playSoundOnce(27);
                    }
                    GameCanvas.player.animator.play(7, 1, true);
                    hp = 0;
                    break;
                case 21:
                    addStateFlag(8);
                    hp = 0;
                    break;
                case 101:
                    jumpedFromSlide = false;
                    break;
                case 105:
                    GameCanvas.playSoundOnce(15);
                    break;
                case 106:
                    handleEvent(this, 31, 0, 0, 0);
                    jumpedFromSlide = false;
                    if (prevState != 120) {
                        GameCanvas.playSoundOnce(17);
                    }
                    break;
                case 110:
                    GameCanvas.playSoundOnce(34);
                    break;
                case 111:
                case 113:
                case 115:
                case 116:
                case 118:
                case 119:
                case 120:
                    // Entering an attack state recomputes aim the same way tick does. The sector
                    // is stored only for the player when not paused, and state 113 folds sector 4
                    // into 3.
                    aimAngle = -1;
                    if (aimAngle == -1) {
                        targetTypeMask = 99622496878684544L;
                        nearestEnemy = findNearestTarget();
                        if (nearestEnemy != null) {
                            if (super.state == 111) {
                                aimAngle = GameCanvas.atan2Fixed(nearestEnemy.posX - posX, boundingBox[1] + boundingBox[3] - (nearestEnemy.boundingBox[1] + nearestEnemy.boundingBox[3]) >> 1) * 360
                                        >> 8;
                            } else {
                                aimAngle = computeAimAngle(nearestEnemy);
                            }
                        } else {
                            aimAngle = 0;
                        }
                    }
                    if (type == 1 && !paused) {
                        aimSector = angleToSector(aimAngle);
                    }
                    if (super.state == 113 && aimSector == 4) {
                        aimSector = 3;
                    }
                    if (isAttacking() && weapon >= 0) {
                        break;
                    }
                    if (nearestEnemy != null) {
                        if (isAttacking()) {}
                        break;
                    }
                    if (nearestEnemy == null && isAttacking()) {}
                    break;
                case 122:
                    animator.play(0, 1, true);
                    break;
                case 124:
                    reset();
                    // Shifts posY by the current box top before the box is rebuilt at the end of
                    // this event.
                    super.posY += bounds[1];
                    break;
                case 125:
                    addStateFlag(0x100);
                    if (prevState == 123) {
                        GameCanvas.playSoundOnce(-1);
                    }
                    break;
                case 126:
                    velX = applyFlip(Tuning.airSpeedRight);
                    break;
                case 127:
                    removeStateFlag(0x1000);
                    GameCanvas.playSoundOnce(-1);
                    break;
                case 128:
                    GameCanvas.playSoundOnce(-1);
                    break;
                case 129:
                    removeStateFlag(0x1000);
                    reset();
                    velY = Tuning.climbSpeed;
                    GameCanvas.playSoundOnce(-1);
                    break;
                case 131:
                    removeStateFlag(0x1000);
                    reset();
                    break;
                case 132:
                    removeStateFlag(0x1000);
                    reset();
                    break;
                case 133:
                case 134:
                    if (prevState != 132 && prevState != 131) {
                        break;
                    }
                    GameCanvas.playSoundOnce(-1);
                    break;
                case 135:
                    velY = Tuning.jumpSpeed;
                    cooldown = 0;
                    GameCanvas.playSoundOnce(18);
                    break;
                case 137:
                    removeStateFlag(0x400);
                    break;
                case 138:
                    super.posY += bounds[1];
                    removeStateFlag(0x400);
                    break;
                case 139:
                    if (GameCanvas.struggleMarker == null) {
                        (GameCanvas.struggleMarker = GameCanvas.createObject(58, 24, 0, 0)).animator.play(30, -1);
                        GameCanvas.struggleMarker.phase = 1;
                        struggleMeter = 50;
                    }
                    break;
                case 141:
                    removeStateFlag(0x1000);
                    break;
                case 142:
                    if (type == 1) {}
                    break;
                case 153:
                    GameCanvas.playSoundOnce(18);
                    break;
                case 156:
                    GameCanvas.playSoundOnce(17);
                    break;
                case 159:
                    GameCanvas.playSoundOnce(9);
                    break;
                case 160:
                    GameCanvas.playSoundOnce(18);
                    break;
                default:
                    break;
            }
            // A hang box spans posY to posY + hangHeight, and a standing box ends at posY. Adding
            // hangHeight on leaving a clinging state keeps the feet where the hang box bottom was.
            if (isClingingState(prevState) && !isClinging()) {
                super.posY += Tuning.hangHeight;
            }
            int current = super.state;
            // Every state not listed loses its motion on entry. Air, ladder, slide, move and walk
            // states keep their momentum.
            if (current != 2 && current != 3 && current != 129 && current != 119 && !isMoveCode(super.state) && current != 130 && current != 126
                    && current != 143 && current != 107 && current != 108 && current != 120 && current != 1) {
                reset();
            }
            // Runs after every state change, so the box always matches the new state, including
            // the growth test.
            initCoords();
            return;
        }
        if (kind == 3) {
            switch (value) {
                case 1:
                    // Restores hp from the player's saved lastHp.
                    hp = GameCanvas.player.lastHp;
                    lastMove = Actor.identity(0);
                    break;
                default:
                    break;
            }
            return;
        }
        if (kind == 18) {
            switch (value) {
                case 5:
                    reset();
                    break;
                case 106:
                    // Clears the slide contact flag and returns before any other handling.
                    removeStateFlag(0x8000);
                    return;
                case 109:
                    // Released from a grab or a throw: the player is placed beside its own
                    // position with placeBeside and given the matching release speed.
                    parent = null;
                    if (type == 1) {
                        placeBeside(GameCanvas.player.posX, GameCanvas.player.posY);
                        velY = Tuning.grabReleaseSpeed;
                        return;
                    }
                    break;
                case 110:
                    parent = null;
                    if (type == 1) {
                        placeBeside(GameCanvas.player.posX, GameCanvas.player.posY);
                        velY = Tuning.throwReleaseSpeed;
                        return;
                    }
                    break;
                case 113:
                case 115:
                case 116:
                    nearestEnemy = null;
                    return;
                case 125:
                    removeStateFlag(0x100);
                    return;
                case 126:
                    addStateFlag(0x400);
                    // Lifts the player by 7680 units and lets snapToGround settle it onto the
                    // floor below.
                    super.posY -= 7680;
                    snapToGround();
                    return;
                case 127:
                    // Returns to the point saved by message 30 or 41. Then either drops onto the
                    // parent's path, or attaches to the parent's target with facing from its
                    // attributes[9].
                    posX = savedX;
                    super.posY = savedY;
                    if (parent != null) {
                        dropOntoPath(parent.extraInts[0], parent.extraInts[1]);
                    }
                    parent = null;
                    return;
                case 128:
                    posX = savedX;
                    super.posY = savedY;
                    if (parent != null) {
                        attachToTarget(parent.extraInts[2], parent.extraInts[3], parent.attributes[9] == 0);
                        if (parent.attributes[9] == 0) {
                            setFlipped(true);
                        } else {
                            setFlipped(false);
                        }
                    }
                    parent = null;
                    return;
                case 137:
                case 138:
                    addStateFlag(0x400);
                    return;
                case 144:
                    // Marks the game as continued and queues game state 20.
                    GameCanvas.hasContinued = true;
                    GameCanvas.queueState(20);
                    addStateFlag(8);
                    return;
                default:
                    break;
            }
        }
    }

    private void updateFlash() {
        // Counts down only outside hurt states and blink locks. While time remains, flag 8 is set
        // on even frames and cleared on odd ones. For example, 1000 ms at 50 ms per frame blinks
        // for 20 frames.
        if (flashTimer >= 0 && !isHurtState(super.state) && !isBlinkLocked()) {
            flashTimer -= GameCanvas.frameDelta;
            if (flashTimer > 0 && GameCanvas.frameCounter % 2 == 0) {
                flags |= 8;
                return;
            }
            flags &= ~8;
            return;
        }
        if (!isBlinkLocked()) {
            flags &= ~8;
        }
    }

    public final void handleEvent(Actor source, int message, int refX, int refY, int amount) {
        if (debugFreeMove) {
            return;
        }
        if (message == 0) {
            if (invincible || thrown) {
                return;
            }
            if (super.state == 109 || super.state == 110) {
                return;
            }
            // Hits from type 2 objects skip the normal hit handling. They deal damage scaled by
            // GameCanvas.difficulty once per flash period, so a second hit within 1000 ms of flashTimer does
            // nothing.
            if (source != null && source.type == 2) {
                if (flashTimer < 0) {
                    if (GameCanvas.difficulty == 1) {
                        addHealth(-amount);
                    } else {
                        addHealth(-amount * GameCanvas.difficulty);
                    }
                    executeAction(5);
                    flashTimer = 1000;
                }
                return;
            }
            if (super.state == 145) {
                // A hit in state 145 unlinks the parent from its own parent.
                this.parent.parent = null;
            }
            // Hits land outside dying states when the blink is idle. Ladder and move states take
            // hits again once the blink is below 500 ms.
            if ((super.state < 20 || super.state > 22)
                    && (flashTimer < 0 || (super.state == 129 || isMoveCode(super.state) || super.state == 130) && flashTimer < 500)) {
                // While a dialog is open, an actor with flag 0x40000000 set takes no hits.
                if (GameCanvas.dialogOpen > 0 && (flags & 0x40000000) != 0) {
                    return;
                }
                if (!invincible) {
                    addHealth(-amount);
                    new StringBuffer().append("hp: ").append(hp);
                    if (hp > 0) {
                        if (attributes[7] == 0) {
                            GameCanvas.playSoundOnce(9);
                        } else {
                            GameCanvas.playSoundOnce(32);
                        }
                    }
                }
                // Special bullets: subKind 16 starts the struggle state 139 and sets its owner's
                // parent to state 5. subKind 15 deals the damage a second time and returns to
                // idle. Both bullets end at once, and the rest of the hit handling is skipped.
                if (source.type == 49 && (source.subKind == 15 || source.subKind == 16)) {
                    if (source.subKind == 16) {
                        executeAction(139);
                        source.parent.parent.state = 5;
                    } else if (source.subKind == 15) {
                        addHealth(-amount);
                        executeAction(0);
                        spawnHitEffect(source.isFlipped(), 0);
                    }
                    if (source.state != 20) {
                        source.executeAction(20);
                    }
                    return;
                }
                flashTimer = 1000;
                react: {
                    if (super.state == 145) {
                        executeAction(5);
                    } else if (super.state == 126) {
                        executeAction(5);
                    } else {
                        // Attacks from type 11 in animation 91 or type 45 in animation 126 send
                        // the player into dodge state 147 with knockback, except in slide and move
                        // states.
                        if (source.type == 11 && source.animator.current == 91 || source.type == 45 && source.animator.current == 126) {
                            if (!isSlideState(super.state) && !isMoveCode(super.state)) {
                                executeAction(147);
                                applyKnockback(source);
                                break react;
                            }
                        }
                        // Other hits on a grounded, non-rising, non-sliding player enter hurt
                        // state 5 with knockback. Airborne hits keep the current state.
                        if (isOnGround() && !isRising()) {
                            if (!isSlideState(super.state)) {
                                executeAction(5);
                                if (isOnGround()) {
                                    applyKnockback(source);
                                }
                            }
                        }
                    }
                }
                spawnHitEffect(source.isFlipped(), 0);
                if (source.type == 49 && (source.subKind == 3 || source.subKind == 9)) {
                    GameCanvas.playSoundOnce(33);
                }
                // Bullets other than subKinds 4 and 7 end on impact. A type-56 source has its
                // limitTimer reset.
                if (source.type == 49 && source.subKind != 4 && source.subKind != 7 && source.state != 20) {
                    source.executeAction(20);
                    source.reset();
                }
                if (source.type == 56) {
                    source.limitTimer = 0;
                    return;
                }
            }
        } else {
            if (message == 25) {
                // Message 25 returns to idle, or to 151 under auto-scroll.
                if (!GameCanvas.autoScroll) {
                    executeAction(0);
                    return;
                }
                executeAction(151);
                return;
            }
            if (message != 6) {
                if (message == 30) {
                    // Grabs the source when descending or climbing up in 133. The player is
                    // centred on the source's box with the top of its own box at the source's
                    // posY, and the return point comes from refX and refY.
                    if (super.state != 127 && (super.state == 133 || velY > 0)) {
                        Actor.activeTarget = GameCanvas.findActorById(groundId);
                        executeAction(127);
                        posX = source.posX + (source.bounds[0] + source.bounds[2] >> 1);
                        super.posY = source.posY - bounds[1];
                        this.savedX = refX;
                        this.savedY = refY;
                        this.parent = source;
                        return;
                    }
                } else {
                    if (message == 41) {
                        if (super.state == 128) {
                            return;
                        }
                        // Rides the source in state 128, facing from its attributes[9], with the
                        // climb flag set. Execution then falls through to the motion reset shared
                        // with message 40.
                        Actor.activeTarget = GameCanvas.findActorById(groundId);
                        this.parent = source;
                        if (this.parent.attributes[9] == 0) {
                            setFlipped(false);
                        } else {
                            setFlipped(true);
                        }
                        executeAction(128);
                        posX = source.posX + (source.bounds[0] + source.bounds[2] >> 1);
                        super.posY = source.posY + bounds[3];
                        this.savedX = refX;
                        this.savedY = refY;
                        addStateFlag(0x200000);
                    } else {
                        if (message == 34) {
                            // Lands on the source only when not rising, enters 138 and notifies
                            // the source with message 100.
                            if (velY >= 0) {
                                alignTo(source, false, false, false);
                                executeAction(138);
                                this.parent = source;
                                this.parent.handleEvent(GameCanvas.player, 100, 0, 0, 0);
                                return;
                            }
                            return;
                        }
                        if (message == 35) {
                            this.parent = null;
                            // Releases into the state given by amount. State 2 also gets
                            // releaseLift.
                            executeAction(amount);
                            if (amount == 2) {
                                setSpeedY(Tuning.releaseLift);
                                return;
                            }
                            return;
                        }
                        if (message == 36) {
                            // Being grabbed (109) or thrown (110) only happens from air states. A
                            // throw also copies the source's facing.
                            if (super.state != 2 && super.state != 3) {
                                return;
                            }
                            this.parent = source;
                            alignTo(source, false, false, true);
                            executeAction(109);
                            return;
                        }
                        if (message == 42) {
                            if (super.state != 2 && super.state != 119 && super.state != 3) {
                                return;
                            }
                            if (source.isFlipped()) {
                                setFlipped(true);
                            } else {
                                setFlipped(false);
                            }
                            this.parent = source;
                            alignTo(source, false, false, true);
                            executeAction(110);
                            return;
                        }
                        if (message == 37) {
                            executeAction(5);
                            GameCanvas.playSoundOnce(9);
                            // Push: hurt state 5 with speed, slide speed and slide acceleration
                            // directed away from the source. A player at or left of the source is
                            // pushed toward smaller X, for example.
                            setSpeedX(posX <= source.posX ? -Tuning.pushSpeed : Tuning.pushSpeed);
                            armor = posX <= source.posX ? Tuning.slideAccel : -Tuning.slideAccel;
                            slideSpeed = posX <= source.posX ? -Tuning.pushSpeed : Tuning.pushSpeed;
                            setSpeedY(Tuning.pushLift);
                            return;
                        }
                        if (message == 31) {
                            addStateFlag(0x8000);
                            return;
                        }
                        if (message == 33) {
                            // Ladder contact. The ladder top keeps the smallest refY + footOffset
                            // reported this frame.
                            addStateFlag(0x10000);
                            if (this.savedY > refY + Tuning.footOffset) {
                                this.savedY = refY + Tuning.footOffset;
                                return;
                            }
                            return;
                        }
                        if (message != 40) {
                            return;
                        }
                        // Climb contact enters 131 and updates the ladder top. Execution then
                        // falls through to the full motion reset.
                        addStateFlag(0x200000);
                        executeAction(131);
                        if (this.savedY > refY + Tuning.footOffset) {
                            this.savedY = refY + Tuning.footOffset;
                        }
                    }
                    deltaY = 0;
                    accelY = 0;
                    velY = 0;
                    deltaX = 0;
                    accelX = 0;
                    velX = 0;
                }
            }
        }
    }

    /**
     * Fills the shared static hitRect. Most states take the view's vertical extent, and
     * attacking states take only the half of the view in front of the player. The listed attack
     * and grab states use the current animation frame's box instead.
     */
    final void updateBoundsSlot() {
        if (Actor.hitRect == null) {
            // hitRect is shared by all actors and allocated on first use. In non-attacking states
            // its horizontal entries keep whatever the last call stored.
            Actor.hitRect = new int[4];
        }
        if (super.state != 111 && super.state != 109 && super.state != 110 && (!isAttacking() && super.state != 136 || type != 1)) {
            if (isAttacking()) {
                if (isFlipped()) {
                    Actor.hitRect[0] = GameCanvas.viewBounds[0];
                    Actor.hitRect[2] = posX;
                } else {
                    Actor.hitRect[0] = posX;
                    Actor.hitRect[2] = GameCanvas.viewBounds[2];
                }
            }
            Actor.hitRect[1] = GameCanvas.viewBounds[1];
            Actor.hitRect[3] = GameCanvas.viewBounds[3];
            return;
        }
        fillBoundsAt(Actor.hitRect, 0);
        transformBounds(Actor.hitRect);
    }

    /**
     * The base collision result is returned unchanged. The step check runs after it and only
     * adjusts deltaY.
     */
    final boolean trySlide(Actor mover, Actor platform, int slot) {
        boolean result = super.trySlide(mover, platform, slot);
        tryPushUnit(mover, platform, slot);
        return result;
    }

    public final boolean tryPushUnit(Actor mover, Actor platform, int slot) {
        boolean stepped = false;
        short kind = platform.attributes[7];
        int[] box;
        // Shapes with fewer than 4 points cannot form a segment and never step.
        if ((box = GameCanvas.shapePoints[kind]).length < 4) {
            return false;
        }
        int rowFlags = GameCanvas.shapeFlags[kind];
        // Flags reported for the contact: 0x10000 plus the row flags without their low four bits.
        int hitFlags = 0x10000 | rowFlags & ~0xf;
        int index = slot << 1;
        int x1 = box[index];
        int y1 = box[index + 1];
        int x2 = box[index + 2];
        int y2 = box[index + 3];
        int top = mover.posY;
        int check = 0;
        int contactY = 0;
        int found = 0;
        int bottom = 0;
        int left = boundingBox[0];
        int right = boundingBox[2];
        // The step test is made only while moving down. It uses the box bottom as a zero-height
        // probe line.
        if (deltaY > 0) {
            top = bottom = boundingBox[3];
            check = 1;
        }
        // The segment's angle is indexed by slot, since (index + index + 2) >> 2 equals slot. For
        // example, slot 3 gives (12 + 2) >> 2 = 3.
        int slopeAngle = GameCanvas.shapeAngles[platform.attributes[7]][index + index + 2 >> 2] & GameCanvas.fullAngle - 1;
        // Tolerance is 20 degrees in the game's angle units. For example, a fullAngle of 256 gives
        // 20 * 256 / 360 = 14.
        int tolerance = 20 * GameCanvas.fullAngle / 360;
        // steep (near vertical) segments are not stepped onto
        if (slopeAngle > GameCanvas.angleQuarter - tolerance && slopeAngle < GameCanvas.angleQuarter + tolerance) {
            check = 0;
        } else if (slopeAngle > GameCanvas.angleThreeQuarter - tolerance && slopeAngle < GameCanvas.angleThreeQuarter + tolerance) {
            check = 0;
        }
        // Row flag 0x100 disables stepping onto the segment.
        if ((rowFlags & 0x100) != 0) {
            check = 0;
        }
        if (check != 0 && GameCanvas.segmentHit(x1 + platform.posX, y1 + platform.posY, x2 + platform.posX, y2 + platform.posY, left, top, right, bottom) == 1) {
            // The contact height comes from whichever segment end lies inside the box, checking
            // the first point before the second. No end inside means no step.
            if (Actor.pointInRect(x1 + platform.posX, y1 + platform.posY, boundingBox)) {
                contactY = y1 + platform.posY;
                found = 1;
            } else if (Actor.pointInRect(x2 + platform.posX, y2 + platform.posY, boundingBox)) {
                contactY = y2 + platform.posY;
                found = 1;
            }
            if (found != 0) {
                int flags = hitFlags | 8;
                int hitResult = mover.checkCollision(platform, 5, flags, x2 - x1, y2 - y1, true);
                // deltaY is adjusted so the box bottom lands on the contact point. For example, a
                // bottom of 10000 and a contact of 9500 subtract 500.
                deltaY += contactY - top;
                updateBounds();
                // setContact is skipped when checkCollision reports 5.
                if (hitResult != 5) {
                    mover.setContact(platform.serialId, flags, slot);
                }
                stepped = true;
            }
        }
        return stepped;
    }
}
