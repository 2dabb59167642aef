/**
 * Drives a set of enemy kinds through per-frame state machines. tick runs each frame: it advances
 * the sprite and action timers, dispatches on type to inline logic or to a per-kind update method,
 * and finally lowers the hit cooldown. handleEvent receives hits and turn-round notices, and
 * applies per-kind armour, immunity windows and death transitions. onEvent supplies per-action
 * setup (group 10), timed callbacks (group 18) and spawn-time health and damage (group 3). Static
 * fields are shared by all instances: the waypoint list and arena used by the bosses, the orbit
 * radius that kind-14 orbiters shrink, and the damage tally that ends boss recovery early.
 * Positions and speeds are fixed-point values scaled by GameConstants.shift, and a frame moves an
 * actor by velX / ticksPerSecond.
 */
public final class Enemy extends Actor {
    /**
     * Set to true by updateWorm the first time a kind-25 body meets the view. Nothing in this
     * class sets it back to false.
     */
    private boolean wasOnScreen;
    /**
     * Reused as a small counter by several kinds. It is the kind-11 aiming countdown in phase 37
     * and the aim-line step in phases 44 and 45. For kind 45 it is the walk timer in state 100 and
     * the fan count in state 103, which state 105 later reads to choose a teleport.
     */
    private int stateTimer;
    /**
     * Hit invulnerability window. handleEvent accepts damage only while it is negative, and tick
     * lowers it by frameDelta every frame. Hits on kinds 13, 14, 17 and 25 raise it to 300. The
     * starting -1 lets the first hit land, and a type-49 source resets it to -1, so such a hit is
     * never blocked by it.
     */
    private int cooldown = -1;
    /**
     * Kind-11 hit spark, with this actor as its parent. handleEvent creates a new one only while
     * this field is null.
     */
    public Actor hitEffect;
    /**
     * Ground dash speed in fixed point. The variant-5 lane run (phase 43) and the kind-45 walk
     * (state 100) use it.
     */
    private static int dashSpeed = 100 << GameConstants.shift;
    /**
     * Kind-11 lunge speed for animation 92. Variant 4 doubles it.
     */
    private static int lungeSpeed = 300 << GameConstants.shift;
    /**
     * Charge speed for kind-11 phase 49 and kind-45 state 104.
     */
    public static final int fastSpeed = 600 << GameConstants.shift;
    /**
     * Number of x,y pairs in use in waypoints. randomWaypoint scans indices 0 to pathCount - 1,
     * and kind-11 phase 50 draws an index with randomRange(0, pathCount).
     */
    public static int pathCount;
    /**
     * Flat pixel list with two entries per point: point i is waypoints[2i], waypoints[2i + 1],
     * shifted up by GameConstants.shift when copied into a position. Forty entries hold up to
     * twenty points. Kind 45 also reads points 0 and 1 directly.
     */
    public static short[] waypoints = new short[40];
    /**
     * Arena in pixels: [0] left wall, [1] upper line, [2] right wall, [3] floor line. X clamping
     * against [0] and [2] is skipped when the two are equal. [3] is the landing height for jumps,
     * dormant bosses and ambush teleports.
     */
    public static short[] bossArea = new short[4];
    /**
     * Static, so every kind-11 actor shares one tally. handleEvent adds each accepted hit on a
     * variant with attributes[7] of 3 or more. Recovery (phases 5 and 33) ends early once the
     * tally reaches 120, and each entry into recovery sets it back to 0.
     */
    private static int damageTaken;
    /**
     * Number of valid entries in shotTargetX and shotTargetY. It is at most 5, because both arrays
     * hold five.
     */
    private int shotTargetCount;
    /**
     * World x of each pending shot's aim point. Phase 37 fills it and phase 38 fires at it.
     */
    private int[] shotTargetX = new int[5];
    /**
     * World y of each pending aim point. It holds the player's feet height, and fireAimedShot
     * itself subtracts 28 px.
     */
    private int[] shotTargetY = new int[5];
    /**
     * End point of the line drawOverlay draws, in world fixed point. The line starts 58 px above
     * this actor's feet.
     */
    private int targetX;
    private int targetY;
    /**
     * Phase entered when a fade in phase 50 or 51 finishes. A value of 20 makes the fade-out end
     * in death.
     */
    private int nextState;
    /**
     * Effect actor shown during a fade. Phase 50 or 51 creates it once, then releases it and
     * clears this field when the fade ends.
     */
    private Actor fadeEffect;
    /**
     * Left end of the variant-5 dash lane, in fixed point.
     */
    private static int laneMin = 6467 << GameConstants.shift;
    /**
     * Middle stop of the variant-5 lane. The player's side of this line decides which end a
     * variant-5 teleport picks.
     */
    private static int laneMid = 6547 << GameConstants.shift;
    /**
     * Right end of the variant-5 dash lane.
     */
    private static int laneMax = 6627 << GameConstants.shift;
    /**
     * How far the reach box extends past the body's front edge, for the proximity checks of kind
     * 11 and kind 45.
     */
    private static int reachMargin = 40 << GameConstants.shift;
    /**
     * Orbit radius shared by every kind-14 actor. Phase 3 starts orbiting inside it. Each orbiter
     * lowers it by Tuning.rangeShrink whenever its own shotTimer passes 3000, so several orbiters
     * shrink it together.
     */
    public static int chaseRange;
    /**
     * Kind-14 orbit direction. It takes the sign of velX on entering move 2 and toggles once the
     * actor is attackRange past the player.
     */
    private boolean movingRight;
    /**
     * Index of the next kind-37 rotating shot, from 0 to 11. It resets after the twelfth shot.
     */
    private int spawnCount = 0;
    /** Kind 13: spawns so far in the current burst (actionTimer is the action timer). */
    private int burstCount;
    /**
     * Base delay unit for kinds 16 and 37. Two units come before a flying guard shoots and twelve
     * pass between its shots. For kind 37, one unit passes between rotating shots and thirty
     * between volleys; each drop also starts with a cooldownTimer of thirty units.
     */
    private int cooldownBase = 100;
    /**
     * Seed for the kind-37 death bursts. It is set from the clock, then scaled by 3/4 after each
     * burst so each reseed gives a new random position.
     */
    private static long lastTime;
    /** Bee flight-path index into GameCanvas.flightPaths[mode], 2 per point. */
    private int pathIndex;
    /** Kind 45: phase a teleport re-enters, 100 (air) or 12 (ground). */
    private int teleportTarget;
    /** Set by onEvent group 10/3 for kinds 8, 16, 25; never read. */
    private int soundId;
    /** Kind 41: ms until a dead sentry rebuilds. */
    private int respawnDelay;

    /** Clears vertical speed and both accelerations; velX is kept. */
    private void resetVelocity() {
        this.velY = 0;
        this.accelX = 0;
        this.accelY = 0;
    }

    /** On screen: the wall-bump sound plays only then. */
    private boolean isOnScreen() {
        return GameCanvas.intersectsView(this.boundingBox);
    }

    /** Kind 16, state 161: the guard drops straight down from its patrol line. */
    private void startDrop() {
        // angleQuarter moves toward larger y, which is the bottom of the view. Kind 53's fall and
        // the mode-2 guard bob also use it that way. setVelocities applies travelSpeed along this
        // heading.
        this.moveAngle = GameCanvas.angleQuarter;
        this.setVelocities(this.travelSpeed, 0, this.moveAngle);
    }

    /** Actor.trySpawn, after it changed attributes[7] or mode: redo the mode-dependent setup. */
    final void reapplySetup() {
        if (this.type == 16) {
            // Kind 16 reads its pattern from mode everywhere else, so the attribute is copied in
            // before the setup runs.
            this.mode = this.attributes[7];
        }
        // onEvent group 3 reloads health, damage and per-kind setup, and sets state to 0. The
        // executeAction call that follows therefore reads the state after that reset and restarts
        // action 0.
        this.onEvent(3, this.type);
        this.executeAction(this.state);
    }

    /**
     * Per-frame update. The sprite and the action timers are advanced first, then type selects the
     * behaviour: inline state machines for kinds 11, 13, 14, 17, 53 and 57, and helper methods for
     * kinds 8, 16, 25, 33, 37, 41, 45 and 48. Other kinds get only the timers. The hit cooldown is
     * lowered at the very end for every kind, including kinds that never set it.
     */
    public final void tick() {
        this.updateSprite();
        this.updateActionTimers();
        switch (this.type) {
            case 8: {
                this.updateHover();
                break;
            }
            case 11: {
                this.travelSpeed = -1;
                // Unless flag MIN_VALUE is set or attributes[7] is 5, flag 4096 is cleared at the start
                // of every frame. Phases 34 and 35 set it again while airborne.
                if (!this.hasStateFlag(Integer.MIN_VALUE) && this.attributes[7] != 5) {
                    this.removeStateFlag(4096);
                }
                // No vertical acceleration is kept between frames. Jumps set velY directly in
                // phase 34, and the landing test in phase 35 ends the fall.
                this.accelY = 0;
                // targetTypeMask is static and is read by findTarget, so each caller sets it just
                // before its own search. Kinds 45 and 8 set the same value.
                Actor.targetTypeMask = 2L;
                // Only the jump descent (35) and the close-range strike (32) search for a target
                // each frame.
                if (this.state == 35 || this.state == 32) {
                    this.findTarget(20);
                }
                // Proximity interrupt. When attributes[7] is 0–2, and the actor is in the idle, aiming
                // or recovery phases, a player inside the reach box cancels the current move and
                // triggers the close-range attack (phase 32, anim 91).
                if (!this.hasStateFlag(Integer.MIN_VALUE) && (this.attributes[7] != 3 && this.attributes[7] != 4 && this.attributes[7] != 5)
                        && (this.state == 12 || this.state == 37 || this.state == 38 || this.state == 33)) {
                    // The reach box is this actor's bounds in world coordinates, widened only on
                    // the side it faces. A flipped actor faces toward smaller x; the patrol code
                    // elsewhere sets flipped when it heads that way.
                    int[] reach = this.transformCoords(this.bounds);
                    if (this.isFlipped()) {
                        reach[0] -= reachMargin;
                    } else {
                        reach[2] += reachMargin;
                    }
                    if (Actor.rectsOverlap(reach, GameCanvas.player.transformCoords(GameCanvas.player.bounds))) {
                        // Only variants below 3 own a targeting marker in attached, so only they
                        // clear it here.
                        if (this.attached != null && this.attributes[7] < 3) {
                            this.attached.release(true);
                            this.attached = null;
                        }
                        // Phase 32 with animation 91 is the stationary strike. Phase 32 hands over
                        // to recovery (33) when that animation ends.
                        this.setAction(32);
                        this.animator.play(91, 1);
                    }
                }
                switch (this.state) {
                    case 0: {
                        // Dormant until the body enters the view. attributes[7] >= 3 marks a boss
                        // variant, which takes the boss slot.
                        if (GameCanvas.intersectsView(this.boundingBox) && !this.hasStateFlag(Integer.MIN_VALUE)) {
                            if (this.attributes[7] >= 3) {
                                GameCanvas.boss = this;
                            }
                            if (this.attributes[7] == 5) {
                                this.setAction(43);
                                this.animator.play(111, -1);
                                // Variant 5 builds a kind-11 companion at its own position and
                                // links the two both ways: this.parent is the companion, and the
                                // companion's parent is this actor. Phase 47 makes the companion
                                // follow and release itself once this actor loses flag 33554432.
                                // hasActiveCompanion treats the companion as inactive while it
                                // carries flag 8.
                                this.parent = GameCanvas.createObject(11, 9, this.posX, this.posY);
                                this.parent.paletteIndex = 2;
                                this.parent.animator.palette = this.parent.paletteIndex;
                                this.parent.state = 47;
                                this.parent.parent = this;
                            } else {
                                if (this.attributes[7] == 4) {
                                    // Variant 4 starts with phase 1, so its first decision in
                                    // phase 12 is not forced into a platform hop.
                                    this.phase = 1;
                                }
                                this.executeAction(12);
                            }
                        }
                        break;
                    }
                    case 5:
                    case 33: {
                        // Recovery waits on animation 0. It ends when that animation finishes or,
                        // while it still plays, once damageTaken reaches 120. If any other
                        // animation is current, it never ends here. Example: three hits of 40
                        // during recovery bring damageTaken to 120 and end it at once.
                        if (!this.animator.isDone() && damageTaken < 120 || this.animator.current != 0) {
                            break;
                        }
                        if (this.attributes[7] < 3) {
                            // Small variants return straight to idle, and actionTimer 0 restarts
                            // the wait of phase 12.
                            this.setAction(12);
                            this.animator.play(0, -1);
                            this.actionTimer = 0;
                            break;
                        }
                        // Boss variants (attributes[7] >= 3) leave recovery by fading out into phase
                        // 50. damageTaken is reset so the next recovery starts counting from zero.
                        this.startFade(16, true);
                        this.setAction(50);
                        damageTaken = 0;
                        break;
                    }
                    case 12: {
                        this.resetVelocity();
                        // The threshold is 15 frames' worth of actionTimer, so the idle pause
                        // scales with frameDelta.
                        if (this.actionTimer > 15 * GameCanvas.frameDelta) {
                            if (this.attributes[7] < 3) {
                                this.shotTargetCount = 1;
                                // An off-screen small variant restarts its idle wait instead of
                                // aiming. On screen it enters aim phase 37 with a 10-tick
                                // countdown.
                                if (!GameCanvas.intersectsView(this.transformCoords(this.bounds))) {
                                    this.setAction(12);
                                    this.animator.play(0, -1);
                                    this.actionTimer = 0;
                                } else {
                                    this.setAction(37);
                                    GameCanvas.playSoundOnce(30);
                                    this.stateTimer = 10;
                                }
                            } else if (this.attributes[7] == 5) {
                                // Variant 5 fades in at the lane end on the far side of laneMid
                                // from the player, then charges in phase 49 by way of nextState.
                                // Example: a player left of laneMid makes the actor appear at
                                // laneMax.
                                this.startFade(16, false);
                                this.setAction(51);
                                this.animator.play(110, -1);
                                this.nextState = 49;
                                this.removeStateFlag(8);
                                if (GameCanvas.player.posX < laneMid) {
                                    this.posX = laneMax;
                                } else {
                                    this.posX = laneMin;
                                }
                                this.resetVelocity();
                            } else if (this.attributes[7] == 4) {
                                // Variant 4 chooses among aimed volley (0), lunge (1) and platform
                                // hop (2). A player far below forces the volley. phase 0 (the
                                // previous move was not a hop) forces a hop.
                                int choice = GameCanvas.randomRange(0, 2);
                                // posY grows toward the bottom of the view, so a difference above
                                // verticalRange means the player is well below.
                                if (GameCanvas.player.posY - this.posY > GameConstants.verticalRange) {
                                    choice = 0;
                                } else if (this.phase == 0) {
                                    choice = 2;
                                }
                                // Choice 0 aims a volley, 1 starts a lunge with windup animation
                                // 90, and any other value hops. phase records whether this move
                                // was a hop.
                                if (choice == 0) {
                                    this.setAction(37);
                                    this.stateTimer = 10;
                                    this.phase = 0;
                                } else if (choice == 1) {
                                    this.setAction(31);
                                    this.animator.play(90, 1);
                                    this.phase = 0;
                                } else {
                                    this.setAction(39);
                                    GameCanvas.playSoundOnce(28);
                                    // pick the lowest active platform (kind 39)
                                    Actor node = Actor.actorLists[3];
                                    Actor lowest = null;
                                    int maxY = 0;
                                    while (node != null) {
                                        Actor next = node.nextInList[3];
                                        if (node.type == 39 && !node.hasStateFlag(8)) {
                                            if (node.posY >= maxY) {
                                                maxY = node.posY;
                                                lowest = node;
                                            }
                                        }
                                        node = next;
                                    }
                                    // Subtraction binds before >>, so this is the pixel distance
                                    // to the platform. Under 400 px, or with no platform left, plays
                                    // the short hop animation, otherwise the long one.
                                    if (lowest == null || Math.abs(lowest.posX - this.posX >> GameConstants.shift) < 400) {
                                        this.animator.play(101, 1);
                                    } else {
                                        this.animator.play(102, 1);
                                    }
                                    this.phase = 1;
                                }
                            } else if (!this.hasStateFlag(536870912) && GameCanvas.player.posY + Tuning.standHeight >= bossArea[3] << GameConstants.shift) {
                                // hasRoomBehindPlayer picks the side behind the player's facing.
                                // Without room, the actor appears on the side the player faces.
                                // Example: a player facing toward larger x, with room, puts the
                                // actor at the player's x minus 40 px.
                                if (hasRoomBehindPlayer()) {
                                    if (!GameCanvas.player.isFlipped()) {
                                        this.posX = GameCanvas.player.posX - (40 << GameConstants.shift);
                                    } else {
                                        this.posX = GameCanvas.player.posX + (40 << GameConstants.shift);
                                    }
                                } else if (GameCanvas.player.isFlipped()) {
                                    this.posX = GameCanvas.player.posX - (40 << GameConstants.shift);
                                } else {
                                    this.posX = GameCanvas.player.posX + (40 << GameConstants.shift);
                                }
                                this.posY = bossArea[3] << GameConstants.shift;
                                this.startFade(16, false);
                                this.setAction(51);
                                // Phase 51 finishes the fade-in and then enters 31 with a windup
                                // animation chosen by level.
                                this.nextState = 31;
                            } else {
                                // On level 0 the choice stays 0, the jump. Elsewhere 0 jumps and 1
                                // aims. Any other value starts nothing, so phase 12 stays with
                                // actionTimer already past its threshold and rolls again next
                                // frame.
                                int choice = 0;
                                if (GameCanvas.currentLevel > 0) {
                                    choice = GameCanvas.randomRange(0, 2);
                                }
                                if (choice == 0) {
                                    this.setAction(34);
                                    this.animator.play(14, 1);
                                } else if (choice == 1) {
                                    this.setAction(37);
                                    GameCanvas.playSoundOnce(30);
                                    this.stateTimer = 10;
                                }
                            }
                        }
                        break;
                    }
                    case 20: {
                        GameCanvas.startShake(0);
                        // While the death animation plays, a boss sets the defeat flags every
                        // frame and its marker in attached is released.
                        if (GameCanvas.boss == this) {
                            GameCanvas.bossDefeated = true;
                            Actor.paused = false;
                            Actor.victoryPending = true;
                        }
                        if (this.attached != null) {
                            this.attached.release(true);
                            this.attached = null;
                        }
                        // When the death animation ends, flag 128 is cleared and the actor is
                        // released. The boss slot is freed only if it still points at this actor.
                        if (this.animator.isDone()) {
                            this.removeStateFlag(128);
                            this.setAction(0);
                            this.release(true);
                            if (GameCanvas.boss == this) {
                                GameCanvas.boss = null;
                            }
                        }
                        break;
                    }
                    case 31: {
                        this.resetVelocity();
                        // Windup 89 leads to the stationary strike 91. Windup 90 leads to lunge
                        // 92, which moves toward the player's side at lungeSpeed, doubled for
                        // variant 4.
                        if (this.animator.isDone()) {
                            this.setAction(32);
                            if (this.animator.current == 89) {
                                GameCanvas.playSoundOnce(18);
                                this.animator.play(91, 1);
                            } else {
                                GameCanvas.playSoundOnce(28);
                                this.animator.play(92, 1);
                                this.phase = 0;
                                int factor = 1;
                                if (this.attributes[7] == 4) {
                                    factor = 2;
                                }
                                if (this.posX < GameCanvas.player.posX) {
                                    this.velX = lungeSpeed * factor;
                                } else {
                                    this.velX = -lungeSpeed * factor;
                                }
                            }
                        }
                        break;
                    }
                    case 32: {
                        if (this.animator.current == 91) {
                            this.resetVelocity();
                            // Strike sounds play on frames 4 and 8 of animation 91.
                            if (this.animator.frame == 4 || this.animator.frame == 8) {
                                GameCanvas.playSoundOnce(18);
                            }
                            // When the strike ends, recovery starts and the shared damage tally
                            // restarts from 0.
                            if (this.animator.isDone()) {
                                this.setAction(33);
                                this.animator.play(0, 1);
                                damageTaken = 0;
                            }
                            break;
                        }
                        if (this.animator.current == 92) {
                            // The lunge is clamped to the arena walls when the arena has width.
                            // velX is not cleared, so the actor stays pinned at the wall until the
                            // animation ends.
                            if (bossArea[0] != bossArea[2]) {
                                if (this.posX >> GameConstants.shift >= bossArea[2]) {
                                    this.posX = bossArea[2] << GameConstants.shift;
                                } else if (this.posX >> GameConstants.shift <= bossArea[0]) {
                                    this.posX = bossArea[0] << GameConstants.shift;
                                }
                            }
                            if (this.animator.isDone()) {
                                // Below a third of its health, variant 4 turns round once and
                                // lunges back. phase 1 marks that the second lunge has been used.
                                if (this.attributes[7] == 4 && this.health < this.maxHealth / 3 && this.phase == 0) {
                                    this.phase = 1;
                                    this.setFlipped(!this.isFlipped());
                                    this.velX = -this.velX;
                                    this.animator.play(92, 1);
                                } else {
                                    // After the lunge, recovery starts with velX cleared and phase
                                    // 0.
                                    this.setAction(33);
                                    this.animator.play(0, 1);
                                    damageTaken = 0;
                                    this.velX = 0;
                                    this.phase = 0;
                                }
                            }
                        }
                        break;
                    }
                    case 34: {
                        // Horizontal flight stops at the player's x. Once the actor passes that x
                        // in its direction of travel, it snaps onto it and drops velX.
                        if (this.velX < 0 && this.posX < GameCanvas.player.posX || this.velX > 0 && this.posX > GameCanvas.player.posX) {
                            this.posX = GameCanvas.player.posX;
                            this.velX = 0;
                        }
                        if (this.animator.isDone()) {
                            // Jump sequence: crouch 14, launch 15, then 97 and 16. Any other
                            // finished animation starts the slam.
                            switch (this.animator.current) {
                                case 14: {
                                    int dx = GameCanvas.player.posX - this.posX;
                                    this.addStateFlag(4096);
                                    this.travelSpeed = -1;
                                    // A frame moves velX / ticksPerSecond, which here equals dx /
                                    // 5, so the gap closes in five frames. Example: a player 100
                                    // px away gives 20 px per frame.
                                    this.velX = dx * GameCanvas.ticksPerSecond / 5;
                                    // Unary minus binds before <<, so this is -300 px per second
                                    // in fixed point, a launch toward smaller y.
                                    this.velY = -300 << GameConstants.shift;
                                    this.animator.play(15, 1);
                                    GameCanvas.playSoundOnce(18);
                                    break;
                                }
                                case 15: {
                                    this.animator.play(97, 1);
                                    break;
                                }
                                case 97: {
                                    this.animator.play(16, 1);
                                    break;
                                }
                                default: {
                                    // Slam: horizontal motion stops and the actor falls at 300 px
                                    // per second in phase 35, keeping flag 4096.
                                    this.velX = 0;
                                    this.setAction(35);
                                    this.addStateFlag(4096);
                                    this.animator.play(93, 1);
                                    GameCanvas.playSoundOnce(28);
                                    this.velY = 300 << GameConstants.shift;
                                    break;
                                }
                            }
                        }
                        break;
                    }
                    case 35: {
                        this.addStateFlag(4096);
                        boolean landed;
                        // Landing clamps posY to the floor line. Shake 2 runs while the slam
                        // animation finishes, then shake 0 and recovery follow.
                        if (this.posY >= bossArea[3] << GameConstants.shift) {
                            this.posY = bossArea[3] << GameConstants.shift;
                            landed = true;
                        } else {
                            landed = false;
                        }
                        if (landed) {
                            GameCanvas.startShake(2);
                            if (this.animator.isDone()) {
                                this.removeStateFlag(4096);
                                this.setAction(33);
                                damageTaken = 0;
                                this.velY = 0;
                                this.animator.play(0, 1);
                                GameCanvas.startShake(0);
                            }
                        }
                        break;
                    }
                    case 37: {
                        // The countdown is in frames, not time: 10 frames whatever frameDelta is.
                        this.stateTimer--;
                        if (this.stateTimer <= 0) {
                            this.setAction(38);
                            this.animator.play(4, 1);
                            // Every variant except 4 fires one shot at the player's current feet
                            // and starts animation 3 on the marker.
                            if (this.attributes[7] != 4) {
                                GameCanvas.playSoundOnce(-1);
                                this.shotTargetCount = 1;
                                this.shotTargetX[0] = GameCanvas.player.posX;
                                this.shotTargetY[0] = GameCanvas.player.posY;
                                if (this.attached != null) {
                                    this.attached.animator.play(3, 1);
                                }
                                break;
                            }
                            // Variant 4 fires several shots. Difficulty 1 gives 1 or 3, other
                            // difficulties 3 or 5; the larger count applies below a third of
                            // health.
                            if (this.health < this.maxHealth / 3) {
                                this.shotTargetCount = GameCanvas.difficulty == 1 ? 3 : 5;
                            } else {
                                this.shotTargetCount = GameCanvas.difficulty == 1 ? 1 : 3;
                            }
                            for (int i = 0; i < this.shotTargetCount; i++) {
                                // The view is cut into shotTargetCount equal slices, and one x is
                                // drawn inside each slice, so the shots spread across the width.
                                // Example: a width of 240 and 3 shots give slices from cameraX to
                                // +80, +80 to +160 and +160 to +240 px.
                                this.shotTargetX[i] = GameCanvas.randomRange(GameCanvas.cameraX + i * GameCanvas.SCREEN_WIDTH / this.shotTargetCount, GameCanvas.cameraX + (i + 1) * GameCanvas.SCREEN_WIDTH / this.shotTargetCount) << GameConstants.shift;
                                this.shotTargetY[i] = GameCanvas.player.posY;
                            }
                            break;
                        }
                        // The aim point tracks 28 px above the player's feet, and the marker in
                        // attached follows it.
                        if (this.attributes[7] != 4) {
                            this.targetX = GameCanvas.player.posX;
                            this.targetY = GameCanvas.player.posY - (28 << GameConstants.shift);
                            if (this.attached == null) {
                                // The marker is created on the first aiming frame with
                                // displayLevel 100. It is released when the volley fires or a
                                // proximity strike interrupts the aim.
                                this.attached = GameCanvas.createObject(24, 30, this.targetX, this.targetY);
                                this.attached.displayLevel = 100;
                                this.attached.animator.play(0, -1);
                                break;
                            }
                            this.attached.posX = this.targetX;
                            this.attached.posY = this.targetY;
                            break;
                        }
                        // Variant 4's aim line sweeps across the view. After the decrement
                        // stateTimer runs from 9 down to 1, so targetX moves from 20 to 180 px
                        // right of the view's left edge in 20 px steps, and drawOverlay draws it.
                        this.targetX = GameCanvas.cameraX << GameConstants.shift;
                        this.targetX += (10 - this.stateTimer) * (20 << GameConstants.shift);
                        this.targetY = GameCanvas.player.posY - (28 << GameConstants.shift);
                        break;
                    }
                    case 38: {
                        // When throw animation 4 ends, one shot flies from this actor's position
                        // to each stored aim point. Recovery then starts and the marker is
                        // released.
                        if (this.animator.isDone()) {
                            GameCanvas.playSoundOnce(29);
                            for (int i = 0; i < this.shotTargetCount; i++) {
                                this.fireAimedShot(3, 30, 5, this.shotTargetX[i], this.shotTargetY[i], this.posX, this.posY);
                            }
                            this.setAction(33);
                            this.animator.play(0, 1);
                            if (this.attached != null) {
                                this.attached.release(true);
                                this.attached = null;
                            }
                        }
                        break;
                    }
                    case 39: {
                        if (this.animator.isDone()) {
                            // The hop lands on a random reachable waypoint. Phase 1 stops the next
                            // decision from forcing another hop.
                            int index = this.randomWaypoint();
                            this.posX = waypoints[index << 1] << GameConstants.shift;
                            this.posY = waypoints[(index << 1) + 1] << GameConstants.shift;
                            this.setAction(12);
                            this.animator.play(0, -1);
                            this.phase = 1;
                        }
                        break;
                    }
                    case 43: {
                        // Velocity is set from facing every frame, and stateTimer 0 prepares the
                        // step counter of phase 44.
                        this.velX = this.isFlipped() ? -dashSpeed : dashSpeed;
                        this.stateTimer = 0;
                        // Reaching either end clamps the actor to it and stops it. phase 1 then
                        // makes the next dash leave in the other direction.
                        if (this.posX <= laneMin && this.velX < 0) {
                            this.posX = laneMin;
                            this.velX = 0;
                            this.setAction(44);
                            // phase 1 marks that the stop was at an end, so phases 45 and 46 turn
                            // the actor round before the next dash.
                            this.phase = 1;
                            this.animator.play(119, -1);
                            break;
                        }
                        if (this.posX >= laneMax && this.velX > 0) {
                            this.posX = laneMax;
                            this.velX = 0;
                            this.setAction(44);
                            this.phase = 1;
                            this.animator.play(119, -1);
                            break;
                        }
                        // The middle stop looks at the next step, posX + velX / ticksPerSecond,
                        // and stops if that step would cross laneMid. phase stays 0 here, so the
                        // next dash keeps the same direction. Example: 4 px left of the middle
                        // with a 6 px step stops exactly on it.
                        if (this.posX < laneMid && this.posX + this.velX / GameCanvas.ticksPerSecond > laneMid
                                || this.posX > laneMid && this.posX + this.velX / GameCanvas.ticksPerSecond < laneMid) {
                            this.posX = laneMid;
                            this.velX = 0;
                            this.setAction(44);
                            this.animator.play(119, -1);
                        }
                        break;
                    }
                    case 44: {
                        // Every two frames' worth of actionTimer the aim step advances. At step 5
                        // volley phase 45 starts with stateTimer -1, so its first increment gives
                        // 0.
                        if (this.actionTimer >= 2 * GameCanvas.frameDelta) {
                            this.stateTimer++;
                            this.actionTimer = 0;
                            if (this.stateTimer == 5) {
                                this.setAction(45);
                                this.stateTimer = -1;
                                this.animator.play(113, -1);
                            }
                        }
                        // Steps 0 to 4 point the aim line, at the 58 px muzzle height, to the left
                        // view edge, up-left, straight up to the view top, up-right, and to the
                        // right edge. On the diagonals the rise equals the horizontal distance.
                        if (this.stateTimer == 0) {
                            this.targetX = GameCanvas.cameraX << GameConstants.shift;
                            this.targetY = this.posY - (58 << GameConstants.shift);
                            break;
                        }
                        if (this.stateTimer == 1) {
                            this.targetX = GameCanvas.cameraX << GameConstants.shift;
                            this.targetY = this.posY - (58 << GameConstants.shift) - (this.posX - this.targetX);
                            break;
                        }
                        if (this.stateTimer == 2) {
                            this.targetX = this.posX;
                            this.targetY = GameCanvas.cameraY << GameConstants.shift;
                            break;
                        }
                        if (this.stateTimer == 3) {
                            // Addition binds before <<, so this is cameraX + SCREEN_WIDTH in fixed
                            // point, the right edge of the view.
                            this.targetX = GameCanvas.cameraX + GameCanvas.SCREEN_WIDTH << GameConstants.shift;
                            this.targetY = this.posY - (58 << GameConstants.shift) - (-this.posX + this.targetX);
                            break;
                        }
                        if (this.stateTimer == 4) {
                            this.targetX = GameCanvas.cameraX + GameCanvas.SCREEN_WIDTH << GameConstants.shift;
                            this.targetY = this.posY - (58 << GameConstants.shift);
                        }
                        break;
                    }
                    case 45: {
                        // Each five frames' worth of time raises stateTimer and fires one shot.
                        // Values 0 to 4 fire at 180, 225, 270, 315 and 0 degrees, in the same
                        // order as the aim line of phase 44. From 5 on actionTimer is no longer
                        // reset, so the next dash starts once it reaches 20 frames' worth.
                        if (this.actionTimer >= 5 * GameCanvas.frameDelta) {
                            this.stateTimer++;
                            if (this.stateTimer >= 5) {
                                if (this.actionTimer >= 20 * GameCanvas.frameDelta) {
                                    this.setAction(43);
                                    this.animator.play(111, -1);
                                    this.stateTimer = 0;
                                    if (this.phase == 1) {
                                        this.setFlipped(!this.isFlipped());
                                    }
                                    this.phase = 0;
                                }
                            } else {
                                this.actionTimer = 0;
                                GameCanvas.playSoundOnce(29);
                                this.shotTargetCount = 1;
                                if (this.stateTimer == 0) {
                                    this.fireAngledShot(3, 30, 5, 180, this.posX, this.posY);
                                } else if (this.stateTimer == 1) {
                                    this.fireAngledShot(3, 30, 5, 225, this.posX, this.posY);
                                } else if (this.stateTimer == 2) {
                                    this.fireAngledShot(3, 30, 5, 270, this.posX, this.posY);
                                } else if (this.stateTimer == 3) {
                                    this.fireAngledShot(3, 30, 5, 315, this.posX, this.posY);
                                } else if (this.stateTimer == 4) {
                                    this.fireAngledShot(3, 30, 5, 0, this.posX, this.posY);
                                }
                            }
                        }
                        break;
                    }
                    case 46: {
                        // Flag 8 on the companion holds while the hit reaction plays. hasActiveCompanion
                        // treats a companion with flag 8 as inactive.
                        this.parent.addStateFlag(8);
                        // The first time health drops below half, six level objects (looked up by
                        // id) are destroyed and the actor fades into a new cycle. findActorById must
                        // return non-null for each of them.
                        if (this.health < this.maxHealth / 2) {
                            this.setAction(48);
                            this.animator.play(121, 1);
                            GameCanvas.findActorById(147).release(true);
                            GameCanvas.findActorById(152).release(true);
                            GameCanvas.findActorById(75).release(true);
                            GameCanvas.findActorById(39).release(true);
                            GameCanvas.findActorById(27).release(true);
                            GameCanvas.findActorById(28).release(true);
                        }
                        // If health stays at half or more, the end of hit animation 120 clears the
                        // companion's flag and resumes the dash. The actor turns round first if
                        // the last stop was at a lane end.
                        if (this.animator.isDone()) {
                            this.parent.removeStateFlag(8);
                            this.setAction(43);
                            this.animator.play(111, -1);
                            this.stateTimer = 0;
                            if (this.phase == 1) {
                                this.setFlipped(!this.isFlipped());
                            }
                            this.phase = 0;
                        }
                        break;
                    }
                    case 47: {
                        // Phase 47 belongs to helper actors: the variant-5 companion and the fade
                        // effects. Each follows its parent's position and releases itself when the
                        // parent no longer has flag 33554432.
                        if (!this.parent.hasStateFlag(33554432)) {
                            this.release(true);
                            break;
                        }
                        this.posX = this.parent.posX;
                        this.posY = this.parent.posY;
                        break;
                    }
                    case 48: {
                        // After break animation 121 the actor fades out and returns in phase 12.
                        if (this.animator.isDone()) {
                            this.startFade(16, true);
                            this.setAction(50);
                            this.animator.play(110, -1);
                            this.nextState = 12;
                        }
                        break;
                    }
                    case 49: {
                        // isLaunching is true while animation 122 plays, and the screen shakes
                        // only then.
                        this.findTarget(20);
                        if (this.isLaunching()) {
                            GameCanvas.startShake(2);
                        } else {
                            GameCanvas.startShake(0);
                        }
                        if (bossArea[0] != bossArea[2]) {
                            if (this.posX >> GameConstants.shift >= bossArea[2]) {
                                this.posX = bossArea[2] << GameConstants.shift;
                            } else if (this.posX >> GameConstants.shift <= bossArea[0]) {
                                this.posX = bossArea[0] << GameConstants.shift;
                            }
                        }
                        if (this.animator.isDone()) {
                            // The charge runs 122, then 116, then 117. When 117 starts, the actor
                            // charges toward the player's side at fastSpeed. When 117 ends, it
                            // fades out and returns to phase 12.
                            if (this.animator.current == 122) {
                                this.resetVelocity();
                                this.animator.play(116, 1);
                            } else if (this.animator.current == 116) {
                                this.resetVelocity();
                                GameCanvas.playSoundOnce(28);
                                this.animator.play(117, 1);
                                this.velX = this.posX > GameCanvas.player.posX ? -fastSpeed : fastSpeed;
                            } else if (this.animator.current == 117) {
                                this.startFade(16, true);
                                this.setAction(50);
                                this.animator.play(110, -1);
                                this.nextState = 12;
                                this.velX = 0;
                            }
                        }
                        break;
                    }
                    case 50: {
                        // The effect is created once per fade, and the sound plays on that first
                        // frame only.
                        if (this.fadeEffect == null) {
                            this.fadeEffect = GameCanvas.createObject(11, 9, this.posX, this.posY);
                            this.fadeEffect.animator.play(109, -1);
                            this.fadeEffect.parent = this;
                            this.fadeEffect.state = 47;
                            GameCanvas.playSoundOnce(-1);
                        }
                        // When the fade ends, nextState 20 goes straight to death. Otherwise the
                        // fade is stopped and the variant chooses where the actor reappears.
                        if (this.isFadeDone()) {
                            this.fadeEffect.release(true);
                            this.fadeEffect = null;
                            if (this.nextState == 20) {
                                this.setAction(this.nextState);
                            } else {
                                this.stopFade();
                                // Variant 4 reappears on a random reachable waypoint in the idle
                                // phase.
                                if (this.attributes[7] == 4) {
                                    int index = this.randomWaypoint();
                                    this.posX = waypoints[index << 1] << GameConstants.shift;
                                    this.posY = waypoints[(index << 1) + 1] << GameConstants.shift;
                                    this.setAction(12);
                                    this.animator.play(0, -1);
                                } else if (this.attributes[7] == 5) {
                                    // Variant 5 puts back flag 8, which phase 12 removed before
                                    // the charge, when it returns to idle.
                                    if (this.nextState == 12) {
                                        this.addStateFlag(8);
                                    }
                                    this.setAction(this.nextState);
                                    this.animator.play(0, -1);
                                } else if (this.hasStateFlag(536870912) && GameCanvas.player.isOnGround()
                                        && (GameCanvas.currentLevel > 0 || GameCanvas.currentLevel == 0 && GameCanvas.player.posY + Tuning.standHeight > bossArea[3] << GameConstants.shift)) {
                                    this.removeStateFlag(536870912);
                                    if (hasRoomBehindPlayer()) {
                                        if (!GameCanvas.player.isFlipped()) {
                                            this.posX = GameCanvas.player.posX - (40 << GameConstants.shift);
                                        } else {
                                            this.posX = GameCanvas.player.posX + (40 << GameConstants.shift);
                                        }
                                    } else if (GameCanvas.player.isFlipped()) {
                                        this.posX = GameCanvas.player.posX - (40 << GameConstants.shift);
                                    } else {
                                        this.posX = GameCanvas.player.posX + (40 << GameConstants.shift);
                                    }
                                    // Unlike the ambush in phase 12, this one uses the player's
                                    // own y rather than the floor line.
                                    this.posY = GameCanvas.player.posY;
                                    this.startFade(16, false);
                                    this.setAction(51);
                                    this.nextState = 31;
                                } else {
                                    this.addStateFlag(536870912);
                                    // This draw uses randomRange over 0 to pathCount, without the
                                    // reachability filter of randomWaypoint.
                                    int index = GameCanvas.randomRange(0, pathCount);
                                    this.posX = waypoints[index << 1] << GameConstants.shift;
                                    this.posY = waypoints[(index << 1) + 1] << GameConstants.shift;
                                    this.startFade(16, false);
                                    this.setAction(51);
                                    this.nextState = 12;
                                    this.animator.play(0, -1);
                                }
                            }
                        }
                        break;
                    }
                    case 51: {
                        if (this.fadeEffect == null) {
                            this.fadeEffect = GameCanvas.createObject(11, 9, this.posX, this.posY);
                            this.fadeEffect.animator.play(109, -1);
                            this.fadeEffect.parent = this;
                            this.fadeEffect.state = 47;
                            GameCanvas.playSoundOnce(-1);
                        }
                        // When the fade-in ends, velocity is cleared and nextState starts. Phases
                        // 31 and 49 also get their opening animation here.
                        if (this.isFadeDone()) {
                            this.fadeEffect.release(true);
                            this.fadeEffect = null;
                            this.resetVelocity();
                            this.setAction(this.nextState);
                            if (this.nextState == 31) {
                                // Windup choice: level 0 always plays 89, which leads to the
                                // strike. Level 1 plays 90, the lunge, only at or below
                                // bossArea[1], and 89 above it. Other levels always play 90.
                                if (GameCanvas.currentLevel != 0 && (GameCanvas.currentLevel != 1 || this.posY >= bossArea[1] << GameConstants.shift)) {
                                    this.animator.play(90, 1);
                                } else {
                                    this.animator.play(89, 1);
                                }
                            } else if (this.nextState == 49) {
                                this.animator.play(122, 1);
                            }
                        }
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            case 13: {
                // animator.flip is forced to 0 every frame, so the hit phase holds it at 1 only
                // for its first frames.
                this.animator.flip = 0;
                switch (this.state) {
                    case 0: {
                        // Spawning pauses while isOffScreen(37) reports the spawner off screen.
                        if (!this.isOffScreen(37)) {
                            // Spawn animation 3 plays once. When it finishes, idle animation 0
                            // starts again.
                            if (this.animator.current == 3 && this.animator.isDone()) {
                                this.animator.play(0, -1);
                            }
                            // With attributes[10] set, spawns come in bursts of attributes[10]. Each spawn
                            // needs the timer to reach attributes[7] + 500, then the timer rewinds to
                            // attributes[7], so spawns within a burst are 500 apart. After a burst the
                            // timer resets to 0 for the full attributes[7] wait.
                            if (this.attributes[10] != 0) {
                                // childCount caps the spawner's lifetime output at 10.
                                if (this.spawnTimer >= this.attributes[7] && this.childCount < 10) {
                                    if (this.spawnTimer >= this.attributes[7] + 500) {
                                        // Arguments come from the spawner's attributes: [9] is the
                                        // minion mode, [8] the minion kind (0 or 1), [11] the
                                        // parameter, and [13] equal to 1 sets spawnMinion's fall
                                        // flag.
                                        this.spawnMinion(this.attributes[9], this.attributes[8], this.attributes[11], this.posX, this.posY, this.attributes[13] == 1);
                                        if (this.animator.current == 0) {
                                            this.animator.play(3, 1);
                                        }
                                        ++this.burstCount;
                                        ++this.childCount;
                                        this.spawnTimer = this.attributes[7];
                                    }
                                    // Example with attributes[7] 2000 and [10] 3: three spawns
                                    // come 500 apart, each when the timer reaches 2500. The timer
                                    // then drops to 0, so the next burst starts 2500 later.
                                    if (this.burstCount >= this.attributes[10]) {
                                        this.burstCount = 0;
                                        this.spawnTimer = 0;
                                    }
                                }
                            } else if (this.spawnTimer >= this.attributes[7] && this.childCount < 10) {
                                // Without bursts, each spawn needs the full attributes[7] wait and
                                // resets the timer to 0.
                                this.spawnMinion(this.attributes[9], this.attributes[8], this.attributes[11], this.posX, this.posY, this.attributes[13] == 1);
                                if (this.animator.current == 0) {
                                    this.animator.play(3, 1);
                                }
                                this.spawnTimer = 0;
                                ++this.childCount;
                                if (this.childCount > 10) {
                                    this.childCount = 10;
                                }
                            }
                        }
                        break;
                    }
                    case 5: {
                        // For the first two frames' worth of the hit phase animator.flip is 1.
                        // When the hit animation ends, the spawner returns to state 0.
                        if (this.actionTimer < 2 * GameCanvas.frameDelta) {
                            this.animator.flip = 1;
                        }
                        if (this.animator.isDone()) {
                            this.setAction(0);
                        }
                        break;
                    }
                    case 20: {
                        // Death clears flag 16384 and shakes while the death animation plays. At
                        // its end the spawner is removed and the shake stops.
                        this.removeStateFlag(16384);
                        GameCanvas.startShake(2);
                        if (this.animator.isDone()) {
                            this.executeAction(-2);
                            GameCanvas.startShake(0);
                        }
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            case 14: {
                // The drawing flip value is copied from paletteIndex every frame.
                this.animator.flip = this.paletteIndex;
                // Out-of-range phase only builds a discarded message. It has no other effect.
                if (this.phase >= 5 || this.phase < 0) {
                    new StringBuffer().append("Bee AI error, m_AI: ").append(this.phase);
                }
                // Facing follows the player, with alignMargin of dead zone, so it does not flicker
                // while level with the player.
                if (this.posX <= GameCanvas.player.posX - Tuning.alignMargin) {
                    this.setFlipped(false);
                } else if (this.posX >= GameCanvas.player.posX + Tuning.alignMargin) {
                    this.setFlipped(true);
                }
                // Touching the player is a suicide attack. The player takes 10 damage, the death
                // burst plays, and state 20 is set directly, skipping action setup. State 20
                // removes the actor when the burst ends.
                if (this.state != 20 && this.state != -2 && Actor.rectsOverlap(this.transformCoords(this.bounds), GameCanvas.player.transformCoords(GameCanvas.player.bounds))) {
                    GameCanvas.player.handleEvent(this, 0, 0, 0, 10);
                    this.playDeathBurst();
                    this.state = 20;
                    GameCanvas.playSoundOnce(23);
                }
                switch (this.state) {
                    case 0: {
                        // On the first frame action 1 is executed once, so its setup runs.
                        this.executeAction(1);
                        break;
                    }
                    case 1: {
                        if (this.phase != 3 && this.phase != 1) {
                            if (this.phase == 0) {
                                // In phase 0 with a hover offset set at spawn, the bee first
                                // moves vertically to barY, then flies horizontally toward the
                                // player.
                                if (this.hoverOffset != 0 && this.barY != 0) {
                                    // Arrival at barY is detected as passing it in the direction
                                    // of velY, so a step that overshoots in one frame still
                                    // counts.
                                    if (this.velY > 0 && this.posY >= this.barY || this.velY < 0 && this.posY <= this.barY) {
                                        if (this.posX > GameCanvas.player.posX) {
                                            this.velX = -Tuning.flySpeed;
                                        } else {
                                            this.velX = Tuning.flySpeed;
                                        }
                                        this.velY = 0;
                                        // Move 4 is straight flight. The actor keeps this velocity
                                        // until move 4 removes it once isOffScreen(400) reports
                                        // it.
                                        this.setActionFast(4);
                                        break;
                                    }
                                    if (this.posY > this.barY) {
                                        this.velY = -Tuning.flySpeed;
                                        break;
                                    }
                                    this.velY = Tuning.flySpeed;
                                    break;
                                }
                                // Otherwise the target height depends on the player's pose.
                                // Standing aims at head height, crouching at mid-body, and
                                // grounded aims a quarter height off boundingBox[1], in a direction
                                // set by the player's attributes[7].
                                int playerHeight = GameCanvas.player.bounds[3] - GameCanvas.player.bounds[1];
                                int aimY = GameCanvas.player.posY - playerHeight;
                                if (GameCanvas.player.isDuckCode()) {
                                    aimY = GameCanvas.player.boundingBox[1] + (playerHeight >> 1);
                                } else if (GameCanvas.player.isOnGround() && !GameCanvas.player.isRising()) {
                                    if (GameCanvas.player.attributes[7] == 0) {
                                        aimY = GameCanvas.player.boundingBox[1] + (playerHeight >> 2);
                                    } else {
                                        aimY = GameCanvas.player.boundingBox[1] - (playerHeight >> 2);
                                    }
                                }
                                if (this.velY > 0 && this.posY >= aimY || this.velY < 0 && this.posY <= aimY) {
                                    if (this.posX > GameCanvas.player.posX) {
                                        this.velX = -Tuning.flySpeed;
                                    } else {
                                        this.velX = Tuning.flySpeed;
                                    }
                                    this.velY = 0;
                                    this.setActionFast(4);
                                    break;
                                }
                                if (this.posY > aimY) {
                                    this.velY = -Tuning.flySpeed;
                                    break;
                                }
                                this.velY = Tuning.flySpeed;
                                break;
                            }
                            // Phase 2 dives toward the player's side using diveSpeed and
                            // diveAccel. In move 4 the dive becomes a bob around originY.
                            if (this.phase == 2) {
                                if (this.posX > GameCanvas.player.posX) {
                                    this.velX = -Tuning.flySpeed;
                                } else {
                                    this.velX = Tuning.flySpeed;
                                }
                                this.velY = Tuning.diveSpeed;
                                this.accelY = Tuning.diveAccel;
                                this.setActionFast(4);
                                break;
                            }
                            if (this.phase == 4) {
                                // phase 4 follows the path at flightPaths[mode], a flat list
                                // of x,y pixel offsets from the camera. The shift here is a
                                // literal 8.
                                this.barX = GameCanvas.cameraX + GameCanvas.flightPaths[this.mode][this.pathIndex] << GameConstants.shift;
                                this.barY = GameCanvas.cameraY + GameCanvas.flightPaths[this.mode][this.pathIndex + 1] << GameConstants.shift;
                                int destX = this.barX;
                                int destY = this.barY;
                                int stepSpeed = 2 * Tuning.flySpeed;
                                // atan2Fixed returns an angle in units of fullAngle, and * 360 /
                                // fullAngle converts it to degrees for setHeading. setVelocity
                                // then applies twice the fly speed along the resulting moveAngle.
                                this.setHeading(GameCanvas.atan2Fixed(destX - this.posX, destY - this.posY) * 360 / GameCanvas.fullAngle);
                                this.setVelocity(stepSpeed, this.moveAngle);
                                // velocityDisplacement gives one frame's step. When the remaining
                                // gap on an axis is no larger than that step, the position snaps
                                // onto the node, so the actor never circles it.
                                int stepX = Actor.velocityDisplacement(this.velX);
                                int stepY = Actor.velocityDisplacement(this.velY);
                                int nextX = this.posX + stepX;
                                int nextY = this.posY + stepY;
                                // snap onto the path node when the next step would reach it
                                if (Math.abs(destX - nextX) <= Math.abs(stepX)) {
                                    this.posX = destX;
                                }
                                if (Math.abs(destY - nextY) <= Math.abs(stepY)) {
                                    this.posY = destY;
                                }
                                if (this.posX == destX && this.posY == destY) {
                                    // Each path entry is an x,y pair, so the index moves by two
                                    // per node.
                                    this.pathIndex += 2;
                                    // When the path ends, the bee hovers in place (move 3) and
                                    // switches to phase 1, attacking on approach.
                                    if (this.pathIndex >= GameCanvas.flightPaths[this.mode].length) {
                                        this.reset();
                                        this.setActionFast(3);
                                        this.phase = 1;
                                    }
                                }
                            }
                            break;
                        }
                        // phases 1 and 3 drift toward the player at half speed.
                        if (this.posX >= GameCanvas.player.posX + Tuning.alignMargin) {
                            this.velX = -(Tuning.flySpeed >> 1);
                        } else if (this.posX <= GameCanvas.player.posX - Tuning.alignMargin) {
                            this.velX = Tuning.flySpeed >> 1;
                        }
                        if (this.posY > GameCanvas.player.boundingBox[1]) {
                            this.velY = -(Tuning.flySpeed >> 1);
                        } else {
                            this.velY = Tuning.flySpeed >> 1;
                        }
                        if (this.phase == 3) {
                            // phase 3 starts orbiting (move 2) once inside the shared chaseRange.
                            if (Actor.approxDistance(this.posX - GameCanvas.player.posX, this.posY - GameCanvas.player.posY) <= Enemy.chaseRange) {
                                this.setActionFast(2);
                                if (this.velX >= 0) {
                                    this.movingRight = true;
                                } else {
                                    this.movingRight = false;
                                }
                                this.velY = 0;
                            }
                            break;
                        }
                        // Within attackRange, phase 1 hovers in move 3 and dives once the hover
                        // time is up.
                        if (this.phase == 1 && Actor.approxDistance(this.posX - GameCanvas.player.posX, this.posY - GameCanvas.player.posY) <= Tuning.attackRange) {
                            this.reset();
                            this.setActionFast(3);
                        }
                        break;
                    }
                    case 2: {
                        // movingRight flips once the actor is attackRange past the player on its
                        // side of travel.
                        if (this.movingRight) {
                            this.velX = Tuning.flySpeed;
                            if (this.posX > GameCanvas.player.posX && this.posX - GameCanvas.player.posX >= Tuning.attackRange) {
                                this.movingRight = false;
                            }
                        } else {
                            this.velX = -Tuning.flySpeed;
                            if (this.posX < GameCanvas.player.posX && GameCanvas.player.posX - this.posX >= Tuning.attackRange) {
                                this.movingRight = true;
                            }
                        }
                        // Subtraction binds before >>, so this is half the player's height. The
                        // orbit centre sits that far above the player's position.
                        int halfHeight = GameCanvas.player.bounds[3] - GameCanvas.player.bounds[1] >> 1;
                        // tangential velocity for circling around the player
                        int radius = Enemy.chaseRange;
                        // Offsets are scaled by 64 before dividing by the radius, which keeps six
                        // fraction bits; the >> 6 below removes them. The tangent swaps the axes,
                        // so the velocity is perpendicular to the offset. Example: directly above
                        // the player at the radius, dyScaled / radius is 64, tangentX equals
                        // flySpeed and tangentY is 0, so the actor moves sideways at full speed.
                        int dxScaled = Math.abs(this.posX - GameCanvas.player.posX) << 6;
                        int dyScaled = Math.abs(this.posY - GameCanvas.player.posY) << 6;
                        // A radius of 0 or less would make the divisions below fail or flip sign,
                        // so it is raised to 1.
                        if (radius <= 0) {
                            radius = 1;
                        }
                        int ratioX = dxScaled / radius;
                        int tangentX = Tuning.flySpeed * (dyScaled / radius) >> 6;
                        int tangentY = Tuning.flySpeed * ratioX >> 6;
                        if (this.posY <= GameCanvas.player.posY) {
                            this.velX = tangentX;
                        } else {
                            this.velX = -tangentX;
                        }
                        if (this.posX <= GameCanvas.player.posX) {
                            this.velY = -tangentY;
                        } else {
                            this.velY = tangentY;
                        }
                        // Outside the radius, measured from the player's mid-height point, the
                        // orbit gives way to a straight return at full speed on both axes.
                        if (Actor.approxDistance(this.posX - GameCanvas.player.posX, this.posY - (GameCanvas.player.posY - halfHeight)) > Enemy.chaseRange) {
                            if (this.posX >= GameCanvas.player.posX) {
                                this.velX = -Tuning.flySpeed;
                            } else if (this.posX <= GameCanvas.player.posX) {
                                this.velX = Tuning.flySpeed;
                            }
                            if (this.posY > GameCanvas.player.posY - halfHeight) {
                                this.velY = -Tuning.flySpeed;
                            } else {
                                this.velY = Tuning.flySpeed;
                            }
                        }
                        // Adding the player's velocity keeps the orbit centred on a moving player.
                        this.velX += GameCanvas.player.velX;
                        this.velY += GameCanvas.player.velY;
                        // Every time shotTimer passes 3000 the shared radius shrinks, which
                        // tightens the orbit for all orbiters.
                        if (this.shotTimer > 3000) {
                            this.shotTimer = 0;
                            Enemy.chaseRange -= Tuning.rangeShrink;
                        }
                        break;
                    }
                    case 3: {
                        // Hovers for 1500 before diving. phase 1 aims the dive at the player's
                        // body top.
                        if (this.actionTimer > 1500) {
                            // Only phase 1 re-aims, at the top of the player's box. Other phases
                            // enter move 4 with whatever velocity they already have.
                            if (this.phase == 1) {
                                this.setHeading(GameCanvas.atan2Fixed(GameCanvas.player.posX - this.posX, GameCanvas.player.boundingBox[1] - this.posY) * 360 / GameCanvas.fullAngle);
                                this.travelSpeed = Tuning.flySpeed;
                                this.setVelocity(this.travelSpeed, this.moveAngle);
                            }
                            this.setActionFast(4);
                        }
                        break;
                    }
                    case 4: {
                        // In flight, facing follows the sign of velX.
                        if (this.velX >= 0) {
                            this.setFlipped(false);
                        } else {
                            this.setFlipped(true);
                        }
                        if (this.phase == 2) {
                            // phase 2 oscillates vertically around originY by flipping the sign
                            // of accelY.
                            if (this.posY >= this.originY) {
                                this.accelY = -Tuning.diveAccel;
                            } else if (this.posY <= this.originY) {
                                this.accelY = Tuning.diveAccel;
                            }
                        }
                        // Flying 400 beyond the view removes the actor through action -2.
                        if (this.isOffScreen(400)) {
                            this.executeAction(-2);
                        }
                        break;
                    }
                    case 5: {
                        // After a hit has set state 5, the actor resumes move 1 directly, without
                        // running action setup.
                        this.state = 1;
                        break;
                    }
                    case 20: {
                        if (this.animator.isDone()) {
                            this.executeAction(-2);
                        }
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            case 16: {
                this.updateGuard();
                break;
            }
            case 17: {
                // Contact damage equals damage, as loaded from the difficulty table.
                if (this.state != 20 && this.state != -2 && Actor.rectsOverlap(this.transformCoords(this.bounds), GameCanvas.player.transformCoords(GameCanvas.player.bounds))) {
                    GameCanvas.player.handleEvent(this, 0, 0, 0, this.damage);
                }
                switch (this.state) {
                    case 0: {
                        // While idle, the actor faces the player.
                        if (this.posX <= GameCanvas.player.posX) {
                            this.setFlipped(false);
                            break;
                        }
                        this.setFlipped(true);
                        break;
                    }
                    case 5: {
                        // After a hit sets state 5, each landing runs the next action: 6, then 7,
                        // then back to 0. The hop velocities in onEvent belong to action code 5.
                        if (this.isOnGround()) {
                            this.executeAction(6);
                        }
                        break;
                    }
                    case 6: {
                        if (this.isOnGround()) {
                            this.executeAction(7);
                        }
                        break;
                    }
                    case 7: {
                        if (this.isOnGround()) {
                            this.executeAction(0);
                        }
                        break;
                    }
                    case 8: {
                        // State 8 returns at once to the state saved in prevState.
                        this.state = this.prevState;
                        break;
                    }
                    case 20: {
                        if (this.animator.isDone()) {
                            this.executeAction(-2);
                        }
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            case 25: {
                this.updateWorm();
                break;
            }
            case 33: {
                this.updateBee();
                break;
            }
            case 37: {
                this.updateQueen();
                break;
            }
            case 41: {
                this.updateSentry();
                break;
            }
            case 45: {
                this.updateBoss();
                break;
            }
            case 48: {
                this.updateDiver();
                break;
            }
            case 53: {
                switch (this.state) {
                    case 0: {
                        // On the first frame the rock starts falling at fallSpeed toward larger y
                        // and enters state 3 directly, without action setup.
                        this.state = 3;
                        this.travelSpeed = Tuning.fallSpeed;
                        this.moveAngle = GameCanvas.angleQuarter;
                        this.setVelocities(this.travelSpeed, 0, this.moveAngle);
                        break;
                    }
                    case 3: {
                        // Touching the player costs the player 5 damage and breaks the rock: state
                        // 20 with animation 7.
                        if (Actor.rectsOverlap(this.boundingBox, GameCanvas.player.boundingBox)) {
                            GameCanvas.player.handleEvent(this, 0, 0, 0, 5);
                            this.state = 20;
                            this.animator.play(7, 1);
                            GameCanvas.playSoundOnce(33);
                        }
                        // Once below the view bottom and off screen, the rock is removed.
                        if (this.posY > GameCanvas.viewBounds[3] && this.isOffScreen(0)) {
                            this.executeAction(-2);
                        }
                        break;
                    }
                    case 20: {
                        if (this.animator.isDone()) {
                            this.executeAction(-2);
                        }
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            case 57: {
                // Addition binds before <<, so the spawner stays 65 px below the view top and
                // moves with the camera.
                this.posY = GameCanvas.cameraY + 65 << GameConstants.shift;
                // After 1000 of actionTimer in state 0, it spawns one kind-25 actor and removes
                // itself.
                if (this.state == 0 && this.actionTimer > 1000) {
                    Actor worm = GameCanvas.createObject(25, 14, this.posX, this.posY);
                    // The new actor inherits phase. Phase 1 gets variant 1, animation 3 and
                    // doubled health.
                    worm.phase = this.phase;
                    if (worm.phase == 1) {
                        worm.variant = 1;
                        worm.animator.play(3, -1);
                        // phase 1 worms are the armoured variant with doubled health.
                        worm.maxHealth <<= 1;
                        worm.health = worm.maxHealth;
                    }
                    worm.posX = this.posX;
                    // The new actor is placed its own height above the view top, so it drops into
                    // view from above.
                    worm.posY = (GameCanvas.cameraY << GameConstants.shift) - (worm.bounds[3] - worm.bounds[1]);
                    // parent is copied from the spawner. When it is non-null, updateWorm's
                    // off-screen removal applies to the new actor.
                    worm.parent = this.parent;
                    this.executeAction(-2);
                }
                break;
            }
            default:
                break;
        }
        this.cooldown -= GameCanvas.frameDelta;
    }

    /**
     * Receives notices from other actors. Action 0 is a hit worth amount, and action 43 turns
     * kinds 33 and 25 round. Actions 4 and 7, and any others, are ignored, and refX and refY are
     * not read. A hit passes the block checks, gets a per-kind reaction that may return early,
     * loses health in common code, gets hurt or death handling and knockback, and finally spends a
     * type-49 source unless its subKind is 4.
     */
    public final void handleEvent(Actor source, int action, int refX, int refY, int amount) {
        if (action != 4 && action != 7) {
            if (action == 0) {
                // Flag 268435456 blocks all hits. onEvent group 18 code 10 clears it.
                if (this.hasStateFlag(268435456)) {
                    return;
                }
                // A type-49 source clears the cooldown, so the check below never blocks it.
                if (source.type == 49) {
                    this.cooldown = -1;
                }
                // States 20 to 22 are dying states here. Hits in them, or inside the cooldown, are
                // ignored.
                if ((this.state < 20 || this.state > 22) && this.cooldown < 0) {
                    // Health before this hit, so a kill is scored only when this hit takes health
                    // from positive to zero.
                    int healthBefore = this.health;
                    switch (this.type) {
                        case 11: {
                            // A dormant kind 11 (flag MIN_VALUE) takes no damage. It still spends
                            // a type-49 shot whose subKind is not 4 and that is not already dying.
                            if (this.hasStateFlag(Integer.MIN_VALUE)) {
                                if (source.type == 49 && source.subKind != 4 && source.state != 20) {
                                    source.executeAction(20);
                                    source.reset();
                                }
                                return;
                            }
                            // Variant 5 answers a subKind-2 shot only with hit reaction 46, taking
                            // no damage. Other hits hurt it only during phase 46 or charge 49.
                            if (this.attributes[7] == 5) {
                                if (source.type == 49 && source.subKind == 2) {
                                    this.state = 46;
                                    this.animator.play(120, 1);
                                    this.velX = 0;
                                    return;
                                }
                                if (this.state != 46 && this.state != 49) {
                                    return;
                                }
                            }
                            // Fades (50, 51), the slam descent (35) and the hop (39) ignore hits
                            // entirely.
                            if (this.state != 50 && this.state != 51 && this.state != 35 && this.state != 39) {
                                if (this.attributes[7] >= 3) {
                                    damageTaken += amount;
                                }
                                if (this.hitEffect == null) {
                                    // The spark appears standHeight above posY with a random
                                    // animation starting at 99, flipped opposite to the source.
                                    this.hitEffect = GameCanvas.createObject(50, 9, this.posX, this.posY - Tuning.standHeight);
                                    this.hitEffect.animator.play(99 + GameCanvas.randomRange(0, 2), 1);
                                    this.hitEffect.parent = this;
                                    this.hitEffect.setFlipped(!source.isFlipped());
                                }
                                // The break leads to the common health loss after this switch.
                                break;
                            }
                            return;
                        }
                        case 13: {
                            // Kind 13 enters hit phase 5 with animation 1 and 300 of cooldown.
                            this.setAction(5);
                            this.animator.play(1, 1);
                            this.cooldown = 300;
                            break;
                        }
                        case 14: {
                            this.setAction(5);
                            this.cooldown = 300;
                            break;
                        }
                        case 16: {
                            // Guards ignore hits while dormant (0), flinching (166) or bursting
                            // (167). Modes below 3 flinch. A hit effect is attached and follows
                            // the guard during the flinch, and a type-49 shot is removed outright.
                            if (this.state != 0 && this.state != 167 && this.state != 166) {
                                if (this.mode < 3) {
                                    this.executeAction(166);
                                }
                                this.attached = this.spawnHitEffect(this.isFlipped(), 1);
                                if (this.attached != null) {
                                    this.attached.setPosition(this.posX, this.posY);
                                }
                                if (source.type == 49) {
                                    source.executeAction(-2);
                                }
                            }
                            break;
                        }
                        case 17: {
                            // prevState keeps the interrupted state so that state 8 can return to
                            // it.
                            this.prevState = this.state;
                            this.state = 5;
                            this.cooldown = 300;
                            break;
                        }
                        case 25: {
                            this.executeAction(5);
                            this.cooldown = 300;
                            break;
                        }
                        case 33: {
                            // Kind 33 splits a hit by box. Box 1 is the weak spot and loses
                            // health. Box 2 is the armour: it spawns a spark at one of its edges
                            // and loses armour. Box 1 wins when both overlap Actor.hitRect.
                            if (this.state != 0 && this.state != 4 && !this.hasStateFlag(Integer.MIN_VALUE)) {
                                int[] healthBox = new int[]{0, 0, 0, 0};
                                int[] armorBox = new int[]{0, 0, 0, 0};
                                this.fillBoundsAt(healthBox, 1);
                                this.transformBounds(healthBox);
                                this.fillBoundsAt(armorBox, 2);
                                this.transformBounds(armorBox);
                                if (Actor.rectsOverlap(healthBox, Actor.hitRect)) {
                                    this.health -= amount;
                                    break;
                                }
                                if (Actor.rectsOverlap(armorBox, Actor.hitRect) && this.armor > 0) {
                                    Actor spawnedAct;
                                    if ((spawnedAct = this.spawnHitEffect(!this.isFlipped(), 1)) != null) {
                                        spawnedAct.posX = this.isFlipped() ? armorBox[2] : armorBox[0];
                                        spawnedAct.posY = (armorBox[1] + armorBox[3]) / 2;
                                    }
                                    this.armor -= amount;
                                    // When mode-1 armour breaks, animation 9 plays and the exposed
                                    // spot is marked. Mode 4 loses health on armour hits too.
                                    if (this.armor <= 0 && this.mode == 1) {
                                        this.animator.play(9, 1);
                                        this.showTargetMarker();
                                    }
                                    if (this.mode == 4) {
                                        this.health -= amount;
                                    }
                                }
                            }
                            break;
                        }
                        case 37: {
                            // Kind 37 only blinks here. Its health loss comes from the common
                            // subtraction below.
                            if (this.state != 0 && this.state != 20) {
                                this.startBlink();
                            }
                            break;
                        }
                        case 41: {
                            // Sentries with attributes[7] 1 are invulnerable. Source subKind values 10 and 11
                            // cannot hurt them either.
                            if (this.attributes[7] == 1) {
                                return;
                            }
                            if (source.subKind == 10) {
                                return;
                            }
                            if (source.subKind == 11) {
                                return;
                            }
                            this.health -= amount;
                            break;
                        }
                        case 45: {
                            // While a block effect sits in parent, kind 45 takes no damage and
                            // spends the shot.
                            if (this.parent != null) {
                                if (source.type == 49 && source.subKind != 4 && source.state != 20) {
                                    source.executeAction(20);
                                    source.reset();
                                }
                                return;
                            }
                            // Teleport states 105 and 106 and the downward volley 102 ignore hits.
                            if (this.state != 105 && this.state != 106 && this.state != 102) {
                                // Facing the player blocks a hit unless the source is type 59. The
                                // boss plays block animation 124 as a new parent effect, spends
                                // the shot and takes no damage. The block lasts until that
                                // animation ends, when updateBoss releases the effect.
                                if (source.type != 59 && (this.posX < GameCanvas.player.posX && !this.isFlipped() || this.posX > GameCanvas.player.posX && this.isFlipped())) {
                                    this.parent = GameCanvas.createObject(11, 9, this.posX, this.posY);
                                    this.parent.animator.play(124, 1);
                                    this.parent.setFlipped(this.isFlipped());
                                    this.parent.animator.flip = 2;
                                    if (source.type == 49 && source.subKind != 4 && source.state != 20) {
                                        source.executeAction(20);
                                        source.reset();
                                    }
                                    return;
                                }
                                break;
                            }
                            return;
                        }
                        case 46:
                        case 47: {
                            // Kinds 46 and 47 blink unless dying. Their health loss comes from the
                            // common subtraction.
                            if (this.state != 20) {
                                this.startBlink();
                            }
                            break;
                        }
                        case 53: {
                            // A falling rock (state 3) breaks when hit.
                            if (this.state == 3) {
                                this.state = 20;
                                this.animator.play(7, 1);
                                GameCanvas.playSoundOnce(33);
                            }
                            break;
                        }
                        case 54: {
                            this.health -= amount;
                            break;
                        }
                        default:
                            break;
                    }
                    // Kind 33 already took its box damage above, so the common loss applies to it
                    // only for a type-59 source.
                    if (this.type != 33 || source.type == 59) {
                        this.health -= amount;
                    }
                    if (this.health > 0) {
                        // A surviving target reports its kind to GameCanvas. Kind 20 also restarts
                        // animation 1.
                        GameCanvas.onEnemyHurt(this.type);
                        if (this.type == 20) {
                            this.animator.play(1, -1);
                        }
                    } else {
                        // Health is held at 0 after a kill, never negative.
                        this.health = 0;
                        // Kind 45 death: state 20 with animation 7, plus an attached effect.
                        // updateBoss waits for that effect to finish before releasing the boss.
                        if (this.type == 45) {
                            GameCanvas.playSoundOnce(27);
                            this.setAction(20);
                            this.animator.play(7, 1);
                            this.attached = GameCanvas.createObject(24, 30, this.posX, this.posY);
                            this.attached.animator.play(9, 1);
                        } else if (11 == this.type) {
                            GameCanvas.playSoundOnce(27);
                            // The attributes[7] 0 variant dies through a fade (phase 50 with nextState
                            // 20) rather than directly.
                            if (this.attributes[7] == 0) {
                                this.startFade(16, true);
                                this.setAction(50);
                                this.animator.play(0, 1, true);
                                this.nextState = 20;
                                if (this.attached != null) {
                                    this.attached.release(true);
                                    this.attached = null;
                                }
                            } else {
                                this.setAction(20);
                                this.animator.play(7, 1);
                            }
                        } else if (13 == this.type) {
                            this.setAction(20);
                            this.animator.play(2, 1);
                            this.playDeathBurst();
                        } else if (14 == this.type) {
                            this.setAction(20);
                            this.animator.play(1, 1);
                            this.playDeathBurst();
                        } else if (17 == this.type) {
                            this.executeAction(20);
                        } else if (25 == this.type) {
                            this.executeAction(20);
                            if (this.variant == 1) {
                                this.animator.play(4, 1);
                            }
                            this.playDeathBurst();
                        } else if (this.type == 16 && this.mode >= 3) {
                            this.state = 20;
                            this.animator.play(8, 1);
                            this.cooldownTimer = 0;
                            this.playDeathBurst();
                            GameCanvas.playSoundOnce(23);
                        }
                        // Every kill awards one bonus point, whatever the kind; a guard still
                        // flinching at zero health is not killed again.
                        if (healthBefore > 0) {
                            GameCanvas.score++;
                        }
                    }
                    // Knockback: a hit from the player (type 1) in state 111, or from a subKind-4
                    // shot, pushes kinds in group 3 along the source's facing by Tuning.knockback.
                    if ((source.type == 1 && source.state == 111 || source.type == 49 && source.subKind == 4) && this.isTypeInGroup(3)) {
                        this.velX = source.applyFlip(Tuning.knockback);
                    }
                    // Any other type-49 shot that is not already dying is spent with action 20 and
                    // reset. SubKind-4 shots are not spent here.
                    if (source.type == 49 && source.subKind != 4 && source.state != 20) {
                        source.executeAction(20);
                        source.reset();
                        return;
                    }
                }
            } else if (action == 43) {
                if (this.type == 33) {
                    // Kind 33 turns round on action 43 unless it is dormant (0), dead (4) or in
                    // mode 2 or 3. It swaps facing and heading (0 or angleHalf) for itself and its
                    // companion, and restores speed 7680.
                    if (this.state != 0 && this.state != 4 && this.mode != 3 && this.mode != 2) {
                        if (this.isFlipped()) {
                            this.setFlipped(false);
                            if (this.parent != null) {
                                this.parent.setFlipped(false);
                            }
                            this.moveAngle = 0;
                        } else {
                            this.setFlipped(true);
                            if (this.parent != null) {
                                this.parent.setFlipped(true);
                            }
                            this.moveAngle = GameCanvas.angleHalf;
                        }
                        this.setSpeed(7680);
                        if (this.isOnScreen()) {
                            GameCanvas.playSoundOnce(-1);
                            return;
                        }
                    }
                } else if (this.type == 25) {
                    // A crawling kind 25 (state 11) reverses at crawlSpeed. A dashing (13) or
                    // sliding (15) one returns to state 0.
                    if (this.state == 11) {
                        if (this.velX < 0) {
                            this.setFlipped(false);
                            this.velX = Tuning.crawlSpeed;
                            return;
                        }
                        this.setFlipped(true);
                        this.velX = -Tuning.crawlSpeed;
                        return;
                    }
                    if (this.state == 13 || this.state == 15) {
                        this.executeAction(0);
                    }
                }
            }
        }
    }

    /**
     * Setup hook, run after the base class. Group 10 sets up the action given in code; the codes
     * match action numbers that this class passes to executeAction, such as 160 to 166 for kind
     * 16. Group 18 handles timed callbacks. Group 3 handles spawn: state 0, health and damage from
     * the difficulty table, then per-kind overrides. Kind 8 refreshes soundId for every group-10
     * code.
     */
    public final void onEvent(int group, int code) {
        super.onEvent(group, code);
        if (group == 10) {
            switch (this.type) {
                case 8: {
                    this.soundId = Actor.identity(1);
                    break;
                }
                default:
                    break;
            }
            switch (code) {
                case 0: {
                    if (this.type == 25) {
                        this.animator.play(0, -1);
                        return;
                    }
                    if (this.type == 13) {
                        // Kind 13's idle animation number comes from attributes[6].
                        this.animator.play(this.attributes[6], -1);
                        return;
                    }
                    if (this.type == 53) {
                        this.animator.play(6, -1);
                        return;
                    }
                    if (this.type == 16) {
                        // Guard idle animation: 0 for modes below 3, 6 for flying modes 3 and 4.
                        if (this.mode < 3) {
                            this.animator.play(0, -1);
                            return;
                        }
                        this.animator.play(6, -1);
                        return;
                    }
                    break;
                }
                case 4: {
                    return;
                }
                case 5: {
                    // Kind 17 hops toward the player with hopSpeedX and hopSpeedY and faces the
                    // hop direction.
                    if (this.type == 17) {
                        if (this.posX <= GameCanvas.player.posX) {
                            this.velX = Tuning.hopSpeedX;
                            this.setFlipped(false);
                        } else {
                            this.velX = -Tuning.hopSpeedX;
                            this.setFlipped(true);
                        }
                        this.velY = Tuning.hopSpeedY;
                        return;
                    }
                    break;
                }
                case 7: {
                    this.reset();
                    return;
                }
                case 15: {
                    // Code 15 starts a slide for any kind. Vertical speed goes through setSpeedY,
                    // armor is reused as the slide push with the heading's sign, and flag 32768
                    // marks the slide until group 18 code 15 clears it. updateWorm's state 15
                    // reads armor the same way.
                    this.setSpeedY(this.velY);
                    this.armor = this.applyHeadingSign(Tuning.swayKick);
                    this.addStateFlag(32768);
                    break;
                }
                case 20: {
                    // Death setup (code 20) does nothing here for kind 1. Kind 13 bursts with
                    // sound 22, kind 53 plays animation 7, kind 25 bursts (with an effect in phase
                    // 2), and kinds 14 and 18 play sound 23.
                    if (this.type != 1) {
                        if (this.type == 13) {
                            this.animator.play(2, 1);
                            this.playDeathBurst();
                            GameCanvas.playSoundOnce(22);
                            return;
                        }
                        if (this.type == 53) {
                            this.animator.play(7, 1);
                            return;
                        }
                        if (this.type == 25) {
                            if (this.phase == 2) {
                                this.emitEffect(14, 0, false, 0, 0, 0);
                            }
                            this.playDeathBurst();
                            // A kind-25 death sound plays only in view: 23 when health is gone, 33
                            // otherwise, such as a fall below the world.
                            if (GameCanvas.intersectsView(this.boundingBox)) {
                                if (this.health <= 0) {
                                    GameCanvas.playSoundOnce(23);
                                    return;
                                }
                                GameCanvas.playSoundOnce(33);
                                return;
                            }
                            break;
                        }
                        if (this.type != 14 && this.type != 18) {
                            break;
                        }
                        GameCanvas.playSoundOnce(23);
                        return;
                    }
                    break;
                }
                case 160: {
                    // Code 160 sends the guard along angleHalf, toward smaller x, and restarts
                    // cooldownTimer from attributes[12]. updateGuard does not let it drop while
                    // that timer is above 0.
                    this.moveAngle = GameCanvas.angleHalf;
                    this.setVelocities(this.travelSpeed, 0, this.moveAngle);
                    this.cooldownTimer = this.attributes[12];
                    return;
                }
                case 161: {
                    if (this.type == 16) {
                        this.startDrop();
                        return;
                    }
                    break;
                }
                case 162: {
                    if (this.type == 16) {
                        // Mode 0 rebounds diagonally at 225 or 315 degrees, by the player's side,
                        // with a constant acceleration along angleThreeQuarter, the heading toward
                        // smaller y. Other modes move horizontally at heading 0 or 180, by the
                        // player's side.
                        if (this.mode == 0) {
                            if (GameCanvas.player.posX < this.posX) {
                                this.setHeading(225);
                            } else {
                                this.setHeading(315);
                            }
                            this.setVelocity(this.travelSpeed, this.moveAngle);
                            this.setAcceleration(25600, GameCanvas.angleThreeQuarter);
                            return;
                        }
                        if (GameCanvas.player.posX < this.posX) {
                            this.setHeading(0);
                        } else {
                            this.setHeading(180);
                        }
                        this.setVelocity(this.travelSpeed, this.moveAngle);
                        return;
                    }
                    break;
                }
                case 163: {
                    if (this.type == 16) {
                        // Code 163 rises along angleThreeQuarter.
                        this.moveAngle = GameCanvas.angleThreeQuarter;
                        this.setVelocities(this.travelSpeed, 0, this.moveAngle);
                        return;
                    }
                    break;
                }
                case 164: {
                    if (this.type == 16) {
                        // Code 164 faces the player and moves toward it horizontally; 500 is
                        // passed as the second argument of setVelocities.
                        if (this.posX <= GameCanvas.player.posX) {
                            this.moveAngle = 0;
                            this.setFlipped(false);
                        } else {
                            this.moveAngle = GameCanvas.angleHalf;
                            this.setFlipped(true);
                        }
                        this.setVelocities(this.travelSpeed, 500, this.moveAngle);
                        return;
                    }
                    break;
                }
                case 165: {
                    if (this.type == 16) {
                        // Code 165 moves toward larger y.
                        this.moveAngle = GameCanvas.angleQuarter;
                        this.setVelocities(this.travelSpeed, 0, this.moveAngle);
                        return;
                    }
                    break;
                }
                case 166: {
                    if (this.type == 16) {
                        // Code 166 needs no setup for guards; the flinch itself runs in
                        // updateGuard.
                        return;
                    }
                    break;
                }
                default:
                    break;
            }
            return;
        }
        if (group == 18) {
            switch (code) {
                case 10: {
                    // Group 18 code 10 lifts the hit-block flag and launches at launchSpeed:
                    // horizontally in phase 1, vertically otherwise.
                    this.removeStateFlag(268435456);
                    if (this.phase == 1) {
                        this.velX = Tuning.launchSpeed;
                        return;
                    }
                    this.velY = Tuning.launchSpeed;
                    return;
                }
                case 13: {
                    // Code 13 restarts lungeTimer. A phase-2 kind 25 needs 2000 or more on it
                    // before lunging.
                    this.lungeTimer = 0;
                    break;
                }
                case 15: {
                    // Code 15 removes the slide mark set by group 10 code 15.
                    this.removeStateFlag(32768);
                    return;
                }
                case 20: {
                    return;
                }
                default:
                    break;
            }
            return;
        }
        if (group == 3) {
            // Spawn resets state to 0, then reads the difficulty table, whose rows are kind,
            // health and damage. The loops do not stop at a match, so the last matching row wins.
            // A row health of 0 or less keeps the current health. Difficulty 1 uses easyTable; any
            // other value uses hardTable.
            this.state = 0;
            if (GameCanvas.difficulty == 1) {
                for (int i = 0; i < LevelData.easyTable.length; ++i) {
                    if (LevelData.easyTable[i][0] == this.type) {
                        if (LevelData.easyTable[i][1] > 0) {
                            this.health = this.maxHealth = LevelData.easyTable[i][1];
                        }
                        this.damage = LevelData.easyTable[i][2];
                    }
                }
            } else {
                for (int i = 0; i < LevelData.hardTable.length; ++i) {
                    if (LevelData.hardTable[i][0] == this.type) {
                        if (LevelData.hardTable[i][1] > 0) {
                            this.health = this.maxHealth = LevelData.hardTable[i][1];
                        }
                        this.damage = LevelData.hardTable[i][2];
                    }
                }
            }
            switch (this.type) {
                case 11: {
                    if (!this.hasStateFlag(Integer.MIN_VALUE)) {
                        // Small kind-11 variants get a fixed 150 health. Boss variants take
                        // attributes[8] and claim the boss slot.
                        if (this.attributes[7] < 3) {
                            this.maxHealth = 150;
                            this.health = 150;
                            return;
                        }
                        this.health = this.maxHealth = this.attributes[8];
                        GameCanvas.boss = this;
                        // Variant 5 also draws with palette 2.
                        if (this.attributes[7] == 5) {
                            this.paletteIndex = 2;
                            this.animator.palette = this.paletteIndex;
                            return;
                        }
                    }
                    break;
                }
                case 13: {
                    // A spawner's health comes from attributes[12] unless that is -1.
                    if (this.attributes[12] != -1) {
                        this.health = this.maxHealth = this.attributes[12];
                        return;
                    }
                    break;
                }
                case 14: {
                    if (this.animator != null) {
                        this.animator.play(0, -1);
                        return;
                    }
                    break;
                }
                case 16: {
                    // Guards: flying modes 3 and 4 get 100 health, others 50. maxHealth stays as
                    // the table set it.
                    this.soundId = Actor.identity(2);
                    if (this.mode >= 3) {
                        this.health = 100;
                        return;
                    }
                    this.health = 50;
                    return;
                }
                case 25: {
                    this.soundId = Actor.identity(3);
                    if (GameCanvas.currentLevel == -1) {
                        // Worm health doubles on stage -1 and again for phase 1, so it can be 4x.
                        this.maxHealth <<= 1;
                    }
                    if (this.phase == 1) {
                        this.maxHealth <<= 1;
                    }
                    this.health = this.maxHealth;
                    return;
                }
                case 33: {
                    // Mode 4 gets 200 health and 200 armour; other modes get 300 health and 100
                    // armour. Mode 4 armour hits also cost health, so its armour and health drain
                    // together.
                    if (this.mode == 4) {
                        this.maxHealth = 200;
                        this.armor = 200;
                        this.health = 200;
                        return;
                    }
                    this.maxHealth = 300;
                    this.health = 300;
                    this.armor = 100;
                    return;
                }
                case 37: {
                    // Kind 37 gets 500 health; the break leaves the switch with no further work.
                    this.maxHealth = 500;
                    this.health = 500;
                    break;
                }
                case 45: {
                    // Kind 45 reads its health from attributes[7], claims the boss slot, and draws
                    // with palette 2 through animator.flip.
                    this.health = this.maxHealth = this.attributes[7];
                    this.paletteIndex = 2;
                    this.animator.flip = this.paletteIndex;
                    GameCanvas.boss = this;
                    return;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Factory: a new Enemy is filled from the template record for kind and linked into actor list
     * 1 before it is returned. The second argument is not read.
     */
    public static Actor spawn(int kind, int unused, short[] record) {
        Enemy e = new Enemy();
        e.initFromTemplate(kind, record);
        Actor.linkToList(e, 1);
        return e;
    }

    /**
     * True when parent is a kind-11 companion without flag 8, the flag that kind-11 phase 46 sets
     * while its hit reaction plays.
     */
    public final boolean hasActiveCompanion() {
        if (this.parent == null) return false;
        if (this.parent.type != 11) return false;
        if (this.parent.hasStateFlag(8)) return false;
        return true;
    }

    /**
     * True only during animation 122 of phase 49, the start of the charge.
     */
    public final boolean isLaunching() {
        if (this.state != 49) return false;
        if (this.animator.current != 122) return false;
        return true;
    }

    /**
     * Picks a random waypoint in two passes. The first keeps points within the view's vertical
     * span that pass the reachability test with the height check. If none pass, the second pass
     * drops the height check. Indices are stored as bytes, which fits pathCount up to 127. If both
     * passes find nothing and pathCount is above zero, every entry of candidates is still 0, so
     * waypoint 0 is returned.
     */
    private int randomWaypoint() {
        // maxY is the view's bottom edge in pixels, the same units as waypoints.
        int maxY = GameCanvas.SCREEN_HEIGHT + GameCanvas.cameraY;
        byte[] candidates = new byte[pathCount];
        int found = -1;
        for (byte index = 0; index < pathCount; index++) {
            if (Enemy.waypoints[(index << 1) + 1] <= maxY && Enemy.waypoints[(index << 1) + 1] >= GameCanvas.cameraY && Enemy.isWaypointReachable(index, true)) {
                candidates[found + 1] = index;
                found++;
            }
        }
        if (found == -1) {
            found = 0;
            for (byte index = 0; index < pathCount; index++) {
                if (Enemy.waypoints[(index << 1) + 1] <= maxY && Enemy.waypoints[(index << 1) + 1] >= GameCanvas.cameraY && Enemy.isWaypointReachable(index, false)) {
                    candidates[found++] = index;
                }
            }
        }
        return candidates[GameCanvas.randomRange(0, found)];
    }

    /**
     * A waypoint counts when it lies inside the current bounds of some kind-39 platform without
     * flag 8, and is more than horizontalRange from the player in x. With checkY set, it must also
     * be less than verticalRange from the player in y. The next node is read before testing, and
     * the walk stays on list 3.
     */
    private static boolean isWaypointReachable(int waypointIdx, boolean checkY) {
        Actor act = Actor.actorLists[3];
        while (act != null) {
            Actor nextAct = act.nextInList[3];
            if (act.type != 39) {
                act = nextAct;
                continue;
            }
            int pointX = Enemy.waypoints[waypointIdx << 1] << GameConstants.shift;
            int pointY = Enemy.waypoints[(waypointIdx << 1) + 1] << GameConstants.shift;
            if (Actor.pointInRect(pointX, pointY, act.transformCoords(act.fillBounds(new int[4]))) && !act.hasStateFlag(8) && Math.abs(pointX - GameCanvas.player.posX) > GameConstants.horizontalRange
                    && (!checkY || Math.abs(pointY - GameCanvas.player.posY) < GameConstants.verticalRange)) {
                return true;
            }
            act = nextAct;
        }
        return false;
    }

    /**
     * Shots start 58 px above the feet, which is the muzzle height. They aim 28 px above the
     * target's feet. The +90 converts the atan2Fixed angle into setVelocityFromAngle's angle convention.
     */
    private void fireAimedShot(int shotKind, int shotLayer, int anim, int aimX, int aimY, int fromX, int fromY) {
        // The shot is created at the origin and then moved by setPosition. originX and originY are
        // stored in pixels.
        Actor shot = GameCanvas.createObject(49, 30, 0, 0);
        shot.animator.play(anim, -1);
        shot.subKind = 3;
        shot.setPosition(fromX, fromY - (58 << GameConstants.shift));
        int toX = aimX >> GameConstants.shift;
        int toY = aimY >> GameConstants.shift;
        int originX = fromX >> GameConstants.shift;
        int originY = fromY >> GameConstants.shift;
        originY -= 58;
        toY -= 28;
        shot.originX = originX;
        shot.originY = originY;
        // Converts to degrees before the offset. Example: if atan2Fixed returns a quarter of
        // fullAngle, angle becomes 90, then 180 after the +90.
        int angle = GameCanvas.atan2Fixed(toX - originX, toY - originY) * 360 / GameCanvas.fullAngle;
        angle += 90;
        // Every aimed shot uses Tuning.shotSpeed. parent links the shot to its shooter, and
        // initCoords runs once the velocity is set.
        shot.setVelocityFromAngle(false, angle, angle, Tuning.shotSpeed);
        shot.parent = this;
        shot.initCoords();
    }

    /**
     * Fires one shot at a fixed angle in degrees, with the same +90 conversion as fireAimedShot.
     * The shot starts 58 px above fromY, its recorded origin is 150 px above fromY in pixels, and
     * it plays animation 5.
     */
    private void fireAngledShot(int shotKind, int shotLayer, int anim, int angle, int fromX, int fromY) {
        Actor shot = GameCanvas.createObject(49, 30, 0, 0);
        shot.animator.play(5, -1);
        shot.subKind = 3;
        shot.setPosition(fromX, fromY - (58 << GameConstants.shift));
        int originX = fromX >> GameConstants.shift;
        int originY = (fromY >> GameConstants.shift) - 150;
        shot.originX = originX;
        shot.originY = originY;
        angle += 90;
        shot.setVelocityFromAngle(false, angle, angle, Tuning.shotSpeed);
        shot.parent = this;
        shot.initCoords();
    }

    /**
     * Draws the line from 58 px above this actor's screen position to targetX, targetY converted
     * to screen space. It is three one-pixel lines, one above and one below the middle, each in
     * its own colour. Nothing is drawn until actionTimer reaches one frame's worth.
     */
    final void drawOverlay() {
        if (this.actionTimer < GameCanvas.frameDelta) {
            return;
        }
        int endX = GameCanvas.toPixel(this.targetX) - GameCanvas.cameraX;
        int endY = GameCanvas.toPixel(this.targetY) - GameCanvas.cameraY;
        GameCanvas.screenGraphics.setColor(-4973026);
        GameCanvas.screenGraphics.drawLine(this.screenPosX, this.screenPosY - 58, endX, endY);
        GameCanvas.screenGraphics.setColor(-2343876);
        GameCanvas.screenGraphics.drawLine(this.screenPosX, this.screenPosY - 58 - 1, endX, endY - 1);
        GameCanvas.screenGraphics.setColor(-7864320);
        GameCanvas.screenGraphics.drawLine(this.screenPosX, this.screenPosY - 58 + 1, endX, endY + 1);
    }

    /**
     * Room behind the player means the player is more than 40 px from the wall behind them: the
     * right wall for a flipped player, the left wall otherwise. Subtraction binds before <<.
     * Example: right wall at 600 and a flipped player at 570 px gives no room, since 570 is not
     * below 560.
     */
    private static boolean hasRoomBehindPlayer() {
        if (GameCanvas.player.isFlipped() && GameCanvas.player.posX < bossArea[2] - 40 << GameConstants.shift) {
            return true;
        }
        if (!GameCanvas.player.isFlipped() && GameCanvas.player.posX > bossArea[0] + 40 << GameConstants.shift) {
            return true;
        }
        return false;
    }

    /**
     * Kind-45 boss. Once seen it idles in 12, which leads to a dash (100) or a turn first. From
     * the dash it strikes or shoots (101), charges at the walls (104) or teleports (105, 106).
     * Aerial teleports lead to the downward volley (102) or the fans (103), and ground teleports
     * lead back to the dash or the charge. Below a third of health, idling always ends in a
     * teleport. parent holds the block effect from handleEvent and follows the boss until its
     * animation ends.
     */
    private void updateBoss() {
        this.travelSpeed = -1;
        this.accelY = 0;
        Actor.targetTypeMask = 2L;
        if (this.state != 20) {
            this.findTarget(20);
        }
        switch (this.state) {
            case 0: {
                // While dormant the boss is held on the floor line. Once seen it idles with
                // animation 123.
                this.posY = bossArea[3] << GameConstants.shift;
                if (GameCanvas.intersectsView(this.boundingBox)) {
                    this.setAction(12);
                    this.animator.play(123, -1);
                }
                break;
            }
            case 12: {
                // The boss slot is claimed on every idle frame.
                GameCanvas.boss = this;
                // Below a third of health, idle always ends in a fade-out teleport after 20
                // frames.
                if (this.health < this.maxHealth / 3) {
                    if (this.actionTimer > 20 * GameCanvas.frameDelta) {
                        this.startFade(16, true);
                        this.setAction(105);
                        GameCanvas.playSoundOnce(-1);
                    }
                    break;
                }
                // Turn animation 135: when it ends the boss flips facing and dashes toward the
                // player.
                if (this.animator.current == 135) {
                    if (this.animator.isDone()) {
                        this.setAction(100);
                        this.animator.play(125, -1);
                        this.velX = this.posX < GameCanvas.player.posX ? dashSpeed : -dashSpeed;
                        this.setFlipped(!this.isFlipped());
                    }
                    break;
                }
                if (this.actionTimer > 15 * GameCanvas.frameDelta) {
                    // After 15 frames the boss decides. If it is above the floor line, after an
                    // aerial teleport, it teleports again. If it faces away from the player it
                    // turns first; otherwise it dashes toward the player.
                    if (this.posY < bossArea[3] << GameConstants.shift) {
                        this.startFade(16, true);
                        this.setAction(105);
                        GameCanvas.playSoundOnce(-1);
                        break;
                    }
                    if (this.posX < GameCanvas.player.posX && this.isFlipped() || this.posX > GameCanvas.player.posX && !this.isFlipped()) {
                        this.animator.play(135, 1);
                        break;
                    }
                    this.setAction(100);
                    this.animator.play(125, -1);
                    this.velX = this.posX < GameCanvas.player.posX ? dashSpeed : -dashSpeed;
                }
                break;
            }
            case 20: {
                GameCanvas.startShake(0);
                if (this.animator.isDone()) {
                    // Once the death animation ends, the defeat flags are set and finishStage runs
                    // on each following frame. The boss is released only after its attached effect
                    // has finished too.
                    if (GameCanvas.boss == this) {
                        GameCanvas.bossDefeated = true;
                        Actor.paused = false;
                        Actor.victoryPending = true;
                    }
                    if (this.attached != null && this.attached.animator.isDone()) {
                        this.attached = null;
                        this.release(true);
                    }
                    GameCanvas.finishStage();
                }
                break;
            }
            case 100: {
                // stateTimer accumulates frameDelta, so the walk decides after 60 frames' worth of
                // time.
                this.stateTimer += GameCanvas.frameDelta;
                if (this.stateTimer > 60 * GameCanvas.frameDelta) {
                    this.stateTimer = 0;
                    // Above two thirds of health, a roll of 0 charges (104) and anything else
                    // fires an aimed shot (101, animation 136). At or below two thirds, a roll of
                    // 0 charges and anything else teleports. Example: maxHealth 300 gives a
                    // threshold of 600 / 3 = 200.
                    if (this.health > (this.maxHealth << 1) / 3) {
                        if (GameCanvas.randomRange(0, 2) == 0) {
                            this.setAction(104);
                            this.animator.play(127, 1);
                            break;
                        }
                        this.resetVelocity();
                        this.setAction(101);
                        this.animator.play(136, 1);
                        this.velX = 0;
                        break;
                    }
                    if (GameCanvas.randomRange(0, 2) != 0) {
                        this.startFade(16, true);
                        this.animator.play(123, -1);
                        this.setAction(105);
                        GameCanvas.playSoundOnce(-1);
                        this.velX = 0;
                        break;
                    }
                    this.setAction(104);
                    this.animator.play(127, 1);
                    break;
                }
                // With the player inside the forward reach, the walk becomes a melee strike: state
                // 101 with animation 126.
                int[] reach = this.transformCoords(this.bounds);
                if (this.isFlipped()) {
                    reach[0] -= reachMargin;
                } else {
                    reach[2] += reachMargin;
                }
                if (Actor.rectsOverlap(reach, GameCanvas.player.transformCoords(GameCanvas.player.bounds))) {
                    this.setAction(101);
                    GameCanvas.playSoundOnce(18);
                    this.animator.play(126, 1);
                    this.velX = 0;
                    break;
                }
                if (bossArea[0] != bossArea[2]) {
                    // A wall stops the walk and switches to animation 123 while staying in state
                    // 100, so the decision timer keeps running.
                    if (this.posX >> GameConstants.shift >= bossArea[2] && this.velX >= 0) {
                        this.posX = bossArea[2] << GameConstants.shift;
                        this.velX = 0;
                        this.animator.play(123, 1);
                        break;
                    }
                    if (this.posX >> GameConstants.shift <= bossArea[0] && this.velX <= 0) {
                        this.posX = bossArea[0] << GameConstants.shift;
                        this.velX = 0;
                        this.animator.play(123, 1);
                    }
                }
                break;
            }
            case 101: {
                if (this.animator.isDone()) {
                    // Shot windup 136 fires one aimed shot at the player and plays 137. Any other
                    // finished animation returns to idle.
                    if (this.animator.current == 136) {
                        GameCanvas.playSoundOnce(29);
                        this.animator.play(137, 1);
                        this.fireAimedShot(3, 30, 5, GameCanvas.player.posX, GameCanvas.player.posY, this.posX, this.posY);
                        break;
                    }
                    this.setAction(12);
                    this.animator.play(123, -1);
                }
                break;
            }
            case 102: {
                if (this.animator.isDone()) {
                    // Downward volley: 134, then 131. At the end of 131, three shots aim at the
                    // bottom of the view at x offsets of -400, 0 and +400 px. A nonzero roll
                    // returns to idle; 0 repeats the volley.
                    if (this.animator.current == 134) {
                        this.animator.play(131, 1);
                        break;
                    }
                    if (this.animator.current == 131) {
                        GameCanvas.playSoundOnce(29);
                        for (int i = 0; i < 3; i++) {
                            this.fireAimedShot(3, 30, 4, this.posX + (400 * (i - 1) << GameConstants.shift), GameCanvas.cameraY + GameCanvas.SCREEN_HEIGHT << GameConstants.shift, this.posX, this.posY);
                        }
                        if (GameCanvas.randomRange(0, 4) != 0) {
                            this.setAction(12);
                            this.animator.play(134, -1);
                            break;
                        }
                        this.animator.play(134, 1);
                    }
                }
                break;
            }
            case 103: {
                // Fan attack: when 132 ends, nine shots fan out 10 degrees apart, starting at 0 or
                // 180 degrees by facing. Each end of 133 fires another fan while stateTimer is
                // below 3, giving four fans in all. stateTimer is left at 3 for state 105.
                if (this.animator.current == 132) {
                    if (this.animator.isDone()) {
                        this.animator.play(133, 1);
                        GameCanvas.playSoundOnce(29);
                        int baseAngle = this.isFlipped() ? 180 : 0;
                        int step = this.isFlipped() ? -10 : 10;
                        this.stateTimer = 0;
                        for (int i = 0; i < 9; i++) {
                            this.fireAngledShot(3, 30, 5, baseAngle + i * step, this.posX, this.posY);
                        }
                    }
                    break;
                }
                if (this.animator.current == 133 && this.animator.isDone()) {
                    if (this.stateTimer < 3) {
                        int baseAngle = this.isFlipped() ? 180 : 0;
                        int step = this.isFlipped() ? -10 : 10;
                        for (int i = 0; i < 9; i++) {
                            this.fireAngledShot(3, 30, 5, baseAngle + i * step, this.posX, this.posY);
                        }
                        this.stateTimer++;
                        this.animator.play(133, 1, true);
                        break;
                    }
                    this.setAction(12);
                    this.animator.play(0, -1);
                    this.stateTimer = 3;
                }
                break;
            }
            case 104: {
                if (this.animator.current == 129) {
                    // Rebound animation 129 shakes the screen. At its end the boss turns, reverses
                    // velX, sets phase 1 and charges again with 128.
                    GameCanvas.startShake(2);
                    if (this.animator.isDone()) {
                        this.setFlipped(!this.isFlipped());
                        this.velX = -this.velX;
                        this.phase = 1;
                        this.animator.play(128, 1);
                        GameCanvas.startShake(0);
                    }
                    break;
                }
                if (this.animator.current == 127) {
                    // Windup 127 launches at fastSpeed opposite to the current facing, then turns
                    // to face the direction of travel.
                    if (this.animator.isDone()) {
                        GameCanvas.playSoundOnce(28);
                        this.animator.play(128, 1);
                        this.velX = !this.isFlipped() ? -fastSpeed : fastSpeed;
                        this.setFlipped(this.velX < 0);
                        this.phase = 0;
                    }
                    break;
                }
                boolean hitWall = false;
                if (bossArea[0] != bossArea[2]) {
                    if (this.posX >> GameConstants.shift >= bossArea[2] && this.velX >= 0) {
                        this.posX = bossArea[2] << GameConstants.shift;
                        hitWall = true;
                    } else if (this.posX >> GameConstants.shift <= bossArea[0] && this.velX <= 0) {
                        this.posX = bossArea[0] << GameConstants.shift;
                        hitWall = true;
                    }
                }
                if (hitWall) {
                    // Hitting the wall stuns a stunnable player. On the first impact (phase 0)
                    // the boss rebounds, and on the second it recovers.
                    if (GameCanvas.player.canBeStunned()) {
                        GameCanvas.player.executeAction(3);
                    }
                    if (this.phase == 0) {
                        this.animator.play(129, 1);
                        break;
                    }
                    GameCanvas.startShake(0);
                    // After the second impact, animation 128 ends into 130, and the end of 130
                    // returns to idle.
                    if (this.animator.isDone()) {
                        if (this.animator.current == 128) {
                            this.animator.play(130, 1);
                            break;
                        }
                        this.setAction(12);
                        this.animator.play(123, -1);
                    }
                }
                break;
            }
            case 105: {
                if (this.isFadeDone()) {
                    // Below a third of health, prevState is chosen from stateTimer. A value of 3
                    // or more, left by the fan attack, means a ground ambush (12); otherwise the
                    // aerial spot (100). Above a third, prevState keeps its current value.
                    if (this.health < this.maxHealth / 3) {
                        this.resetVelocity();
                        this.setAction(106);
                        this.startFade(16, false);
                        if (this.stateTimer >= 3) {
                            this.prevState = 12;
                        } else {
                            this.prevState = 100;
                        }
                    }
                    if (this.prevState == 100) {
                        // Aerial spot: above a third of health, a fixed point 400 px right of and
                        // 180 px below the view's top-left corner. Below it, waypoint 0 when the
                        // player is left of cameraX + 400 px, else waypoint 1.
                        if (this.health > this.maxHealth / 3) {
                            this.posX = GameCanvas.cameraX + 400 << GameConstants.shift;
                            this.posY = GameCanvas.cameraY + 180 << GameConstants.shift;
                        } else {
                            int side = 1;
                            if (GameCanvas.player.posX < GameCanvas.cameraX + 400 << GameConstants.shift) {
                                side = 0;
                            }
                            this.posX = waypoints[side << 1] << GameConstants.shift;
                            this.posY = waypoints[(side << 1) + 1] << GameConstants.shift;
                        }
                        this.teleportTarget = 100;
                    } else if (this.prevState == 12) {
                        this.teleportTarget = 12;
                        // Ground ambush: on the floor line, 40 px from the player, behind them
                        // when hasRoomBehindPlayer allows.
                        this.posY = bossArea[3] << GameConstants.shift;
                        if (hasRoomBehindPlayer()) {
                            if (!GameCanvas.player.isFlipped()) {
                                this.posX = GameCanvas.player.posX - (40 << GameConstants.shift);
                            } else {
                                this.posX = GameCanvas.player.posX + (40 << GameConstants.shift);
                            }
                        } else if (GameCanvas.player.isFlipped()) {
                            this.posX = GameCanvas.player.posX - (40 << GameConstants.shift);
                        } else {
                            this.posX = GameCanvas.player.posX + (40 << GameConstants.shift);
                        }
                    }
                    // Either way the boss fades back in through state 106.
                    this.resetVelocity();
                    this.setAction(106);
                    GameCanvas.playSoundOnce(-1);
                    this.startFade(16, false);
                }
                break;
            }
            case 106: {
                if (this.isFadeDone()) {
                    if (this.teleportTarget == 100) {
                        this.stateTimer = 0;
                        // Sitting exactly on the fixed point marks the first aerial spot, which
                        // leads to the downward volley. A waypoint spot leads to the fan attack.
                        if (this.posX == GameCanvas.cameraX + 400 << GameConstants.shift) {
                            this.setAction(102);
                            this.animator.play(134, 1);
                            break;
                        }
                        this.setAction(103);
                        this.animator.play(132, 1);
                        break;
                    }
                    if (this.teleportTarget == 12) {
                        this.stateTimer = 0;
                        // After a ground ambush the boss charges when below a third of health,
                        // else it dashes. resetVelocity keeps the velX just set.
                        if (this.health < this.maxHealth / 3) {
                            this.setAction(104);
                            this.animator.play(127, 1);
                            break;
                        }
                        this.setAction(100);
                        this.animator.play(125, -1);
                        this.velX = this.posX < GameCanvas.player.posX ? dashSpeed : -dashSpeed;
                        this.resetVelocity();
                    }
                }
                break;
            }
            default:
                break;
        }
        // parent is the block effect created in handleEvent. It tracks the boss and is released
        // when its animation ends, which also ends the block.
        if (this.parent != null) {
            this.parent.posX = this.posX;
            this.parent.posY = this.posY;
            if (this.parent.animator.isDone()) {
                this.parent.release(true);
                this.parent = null;
            }
        }
    }

    /**
     * Kind-33 behaviour, chosen by mode. Mode 2 sits still. Mode 0 moves with a companion, spawns
     * mode-6 minions, hurts through box 3 and holds the boss slot while visible. Mode 1 is a
     * stationary boss that alternates minion spawns with rock formations while armour lasts, then
     * only drops rocks. Mode 3 moves with its companion until past the left patrol edge. Mode 4
     * patrols between its box edges, spawning mode-7 minions.
     */
    private void updateBee() {
        this.animator.palette = this.paletteIndex;
        if (this.mode == 0 || this.mode == 2) {
            switch (this.state) {
                case 0: {
                    // Mode 2 stays still with animation 18. Its sound plays unless flag 128 is
                    // set, the flag ensureCompanion gives to companions.
                    if (this.mode == 2) {
                        this.setSpeed(0);
                        this.animator.play(18, -1);
                        this.state = 1;
                        if (!this.hasStateFlag(128)) {
                            GameCanvas.playSoundOnce(-1);
                            return;
                        }
                        break;
                    }
                    // Mode 0 moves at 7680 and gains a companion unless flag MIN_VALUE is set.
                    this.travelSpeed = 7680;
                    this.resetVelocity();
                    this.setSpeed(7680);
                    this.animator.play(0, -1);
                    this.state = 1;
                    if (!this.hasStateFlag(Integer.MIN_VALUE)) {
                        this.ensureCompanion();
                        return;
                    }
                    break;
                }
                case 1:
                case 2:
                case 3: {
                    if (this.mode != 2 && !this.hasStateFlag(Integer.MIN_VALUE)) {
                        if (this.parent != null) {
                            // The companion follows this actor's position.
                            this.parent.posX = this.posX;
                            this.parent.posY = this.posY;
                        }
                        // Spawn cycle: once cooldownTimer runs out, state 2 plays animation 2. At
                        // its end one minion (kind 1, mode 6, so phase 0) appears at an x edge of
                        // box 2 chosen by facing, and attributes[7] restarts the wait. Spawning
                        // goes on while childCount is 5 or less, so six spawns starting from 0.
                        if (this.cooldownTimer > 0) {
                            this.cooldownTimer -= GameCanvas.frameDelta;
                        } else if (this.childCount <= 5) {
                            if (this.state == 1) {
                                this.state = 2;
                                this.animator.play(2, 1);
                            } else if (this.state == 2 && this.animator.isDone()) {
                                int[] mouth = new int[]{0, 0, 0, 0};
                                this.fillBoundsAt(mouth, 2);
                                this.transformBounds(mouth);
                                this.spawnMinion(6, 1, 0, this.isFlipped() ? mouth[2] : mouth[0], (mouth[1] + mouth[3]) / 2, false);
                                this.childCount++;
                                this.state = 1;
                                this.cooldownTimer = this.attributes[7];
                            }
                        }
                        // A finished animation falls back to 4 once armour is gone (state 3), or
                        // to 0 otherwise.
                        if (this.animator.isDone()) {
                            if (this.state == 3) {
                                this.animator.play(4, -1);
                            } else {
                                this.animator.play(0, -1);
                            }
                        }
                        // Box 3 is the contact box. It damages the player for 5 unless the player
                        // is in state 5.
                        int[] contact = new int[]{0, 0, 0, 0};
                        this.fillBoundsAt(contact, 3);
                        this.transformBounds(contact);
                        if (Actor.rectsOverlap(contact, GameCanvas.player.boundingBox) && GameCanvas.player.state != 5) {
                            GameCanvas.player.handleEvent(this, 0, 0, 0, 5);
                        }
                        // Death: state 4 with animation 10. The companion is removed and the
                        // marker is shown.
                        if (this.health <= 0) {
                            this.state = 4;
                            GameCanvas.playSoundOnce(33);
                            this.animator.play(10, 1);
                            this.parent.executeAction(-2);
                            this.showTargetMarker();
                        } else if (this.armor <= 0 && this.state == 1) {
                            this.animator.play(3, 1);
                            this.state = 3;
                            this.showTargetMarker();
                        }
                        // The boss slot is held while visible and cleared otherwise.
                        if (GameCanvas.intersectsView(this.boundingBox)) {
                            GameCanvas.boss = this;
                            return;
                        }
                        GameCanvas.boss = null;
                        return;
                    }
                    break;
                }
                case 4: {
                    // After the death animation the actor fades, and state 5 removes it when the
                    // fade ends.
                    if (this.animator.isDone()) {
                        this.startFade(16, true);
                        this.state = 5;
                        this.parent = null;
                        this.setVelocity(0, 0);
                        return;
                    }
                    break;
                }
                case 5: {
                    if (this.isFadeDone()) {
                        this.executeAction(-2);
                    }
                    break;
                }
                default:
                    break;
            }
            return;
        }
        if (this.mode == 1) {
            switch (this.state) {
                case 0: {
                    // Mode 1 wakes when seen and starts its spawn wait in state 9.
                    if (GameCanvas.intersectsView(this.boundingBox)) {
                        this.resetVelocity();
                        this.animator.play(5, -1);
                        this.state = 9;
                        this.deathTimer = 0;
                        GameCanvas.boss = this;
                        GameCanvas.playSoundOnce(-1);
                    }
                    break;
                }
                case 4: {
                    if (this.animator.isDone()) {
                        GameCanvas.boss = null;
                        this.startFade(16, true);
                        this.state = 5;
                    }
                    break;
                }
                case 5: {
                    if (this.isFadeDone()) {
                        this.executeAction(-2);
                    }
                    break;
                }
                case 6: {
                    // State 6 waits, then plays rock windup 7.
                    if (this.cooldownTimer > 0) {
                        this.cooldownTimer -= GameCanvas.frameDelta;
                        break;
                    }
                    this.animator.play(7, 1);
                    this.state = 7;
                    break;
                }
                case 7: {
                    if (this.animator.isDone()) {
                        int playerWidth = GameCanvas.player.boundingBox[2] - GameCanvas.player.boundingBox[0];
                        int playerHeight = GameCanvas.player.boundingBox[3] - GameCanvas.player.boundingBox[1];
                        int topY = GameCanvas.viewBounds[1];
                        // Formations cycle through attackPattern with a modulo, unlike
                        // chooseNextPhase, which wraps on a 0 entry.
                        int formation = this.attackPattern[this.combo];
                        this.combo++;
                        this.combo %= this.attackPattern.length;
                        int startX = GameCanvas.player.posX;
                        if (formation == 1) {
                            // zig-zag column of falling rocks
                            int stepX = playerWidth << 1;
                            // Example of formation 1, with sx of two player widths and sy of 1.5
                            // player heights: rocks start at (0,0), (sx,-sy), (2sx,-2sy),
                            // (sx,-3sy) and (0,-4sy), relative to the player's x and the view top.
                            // All fall at the same speed, so the higher ones land later, in
                            // sequence.
                            int stepY = playerHeight * 3 / 2;
                            GameCanvas.createObject(53, 30, startX, topY);
                            int x2 = startX + stepX;
                            int y2 = topY - stepY;
                            GameCanvas.createObject(53, 30, x2, y2);
                            int x3 = x2 + stepX;
                            int y3 = y2 - stepY;
                            GameCanvas.createObject(53, 30, x3, y3);
                            int x4 = x3 - stepX;
                            int y4 = y3 - stepY;
                            GameCanvas.createObject(53, 30, x4, y4);
                            GameCanvas.createObject(53, 30, x4 - stepX, y4 - stepY);
                        } else if (formation == 2) {
                            // row of three with a second, staggered row above
                            int stepX = playerWidth * 3;
                            // Formation 2: three rocks on the view top at 0, 3w and 6w, and two
                            // more 1.75 player heights higher at 4.5w and 1.5w. Any other
                            // formation value drops nothing, but the sound still plays.
                            int stepY = playerHeight * 7 / 4;
                            GameCanvas.createObject(53, 30, startX, topY);
                            int x2 = startX + stepX;
                            GameCanvas.createObject(53, 30, x2, topY);
                            int x3 = x2 + stepX;
                            GameCanvas.createObject(53, 30, x3, topY);
                            int x4 = x3 - stepX / 2;
                            int y4 = topY - stepY;
                            GameCanvas.createObject(53, 30, x4, y4);
                            GameCanvas.createObject(53, 30, x4 - stepX, y4);
                        }
                        GameCanvas.playSoundOnce(33);
                        // While armor remains, the next move is a minion spawn after attributes[7].
                        // Once armor is gone it waits 1.75x attributes[7] and drops rocks again.
                        if (this.armor > 0) {
                            this.animator.play(5, -1);
                            this.state = 9;
                            this.deathTimer = 0;
                            this.cooldownTimer = this.attributes[7];
                            break;
                        }
                        this.animator.play(6, -1);
                        this.state = 6;
                        this.cooldownTimer = this.attributes[7] * 7 / 4;
                    }
                    break;
                }
                case 8: {
                    if (this.animator.isDone()) {
                        // State 8 spawns one minion (kind 1, mode 7, phase 1 with doubled health)
                        // at the bottom of box 2. It then waits half of attributes[7] in state 6
                        // before the rocks.
                        int[] mouth = new int[]{0, 0, 0, 0};
                        this.fillBoundsAt(mouth, 2);
                        this.transformBounds(mouth);
                        this.spawnMinion(7, 1, 0, this.isFlipped() ? mouth[2] : mouth[0], mouth[3], false);
                        this.animator.play(6, -1);
                        this.state = 6;
                        this.cooldownTimer = this.attributes[7] / 2;
                    }
                    break;
                }
                case 9: {
                    // State 9 waits, then plays spawn windup 8.
                    if (this.cooldownTimer > 0) {
                        this.cooldownTimer -= GameCanvas.frameDelta;
                        break;
                    }
                    this.animator.play(8, 1);
                    this.state = 8;
                    break;
                }
                default:
                    break;
            }
            // Alive checks: death starts state 4 with animation 11. On level 4 the boss slot is
            // claimed only while the player targets this actor; on other levels it is claimed
            // every frame.
            if (this.state != 4 && this.state != 5 && this.state != -2) {
                if (this.health <= 0) {
                    this.state = 4;
                    GameCanvas.playSoundOnce(33);
                    this.animator.play(11, 1);
                    this.showTargetMarker();
                    return;
                }
                if (GameCanvas.currentLevel != 4) {
                    GameCanvas.boss = this;
                    return;
                }
                if (GameCanvas.player.isTargeting(this)) {
                    GameCanvas.boss = this;
                    return;
                }
            }
        } else {
            if (this.mode == 3) {
                switch (this.state) {
                    case 0: {
                        // Mode 3 waits until flag 33554432, 128 or MIN_VALUE is set.
                        if (!this.hasStateFlag(33554432) && !this.hasStateFlag(128) && !this.hasStateFlag(Integer.MIN_VALUE)) {
                            break;
                        }
                        this.travelSpeed = 7680;
                        this.resetVelocity();
                        this.setSpeed(7680);
                        this.animator.play(16, -1);
                        this.state = 1;
                        if (!this.hasStateFlag(Integer.MIN_VALUE)) {
                            // ensureCompanion returns parent, so attached and parent refer to the
                            // same companion here.
                            this.attached = this.ensureCompanion();
                        }
                        if (this.attached != null && this.attached.animator != null) {
                            this.attached.animator.play(17, -1);
                        }
                        if (this.animator.current != 17) {
                            GameCanvas.playSoundOnce(-1);
                            return;
                        }
                        break;
                    }
                    case 1: {
                        // A dormant actor showing animation 17 neither moves nor moves its
                        // companion.
                        if (this.hasStateFlag(Integer.MIN_VALUE) && this.animator.current == 17) {
                            break;
                        }
                        this.initCoords();
                        if (this.attached != null) {
                            this.attached.posX = this.posX;
                            this.attached.posY = this.posY;
                        }
                        // Pattern 3 leaves once past the left patrol edge. Its attached companion
                        // must exist at that point.
                        if (this.posX < this.boundsBox[0]) {
                            this.executeAction(-2);
                            this.attached.executeAction(-2);
                        }
                        break;
                    }
                    default:
                        break;
                }
                return;
            }
            if (this.mode == 4) {
                switch (this.state) {
                    case 0: {
                        if (GameCanvas.intersectsView(this.boundingBox)) {
                            this.state = 1;
                            this.animator.play(15, -1);
                            this.travelSpeed = Tuning.patrolSpeed;
                            this.resetVelocity();
                            this.setVelocities(this.travelSpeed, 0, this.moveAngle);
                            GameCanvas.playSoundOnce(-1);
                            GameCanvas.boss = this;
                        }
                        break;
                    }
                    case 1: {
                        // Pattern 4 bounces between boundsBox[0] and boundsBox[2].
                        if (this.posX < this.boundsBox[0]) {
                            this.moveAngle = 0;
                            this.setFlipped(false);
                            this.setVelocity(this.travelSpeed, this.moveAngle);
                        } else if (this.posX > this.boundsBox[2]) {
                            this.moveAngle = GameCanvas.angleHalf;
                            this.setFlipped(true);
                            this.setVelocity(this.travelSpeed, this.moveAngle);
                        }
                        // When cooldownTimer runs out, one minion (kind 1, mode 7) spawns while
                        // childCount is 5 or less, and attributes[7] restarts the wait.
                        if (this.cooldownTimer > 0) {
                            this.cooldownTimer -= GameCanvas.frameDelta;
                            break;
                        }
                        if (this.childCount <= 5) {
                            int[] mouth = new int[]{0, 0, 0, 0};
                            this.fillBoundsAt(mouth, 2);
                            this.transformBounds(mouth);
                            this.spawnMinion(7, 1, 0, this.isFlipped() ? mouth[2] : mouth[0], (mouth[1] + mouth[3]) / 2, false);
                            this.childCount++;
                            this.cooldownTimer = this.attributes[7];
                        }
                        break;
                    }
                    case 4: {
                        if (this.animator.isDone()) {
                            this.executeAction(-2);
                        }
                        break;
                    }
                    default:
                        break;
                }
                // Mode 4 death: state 4 with animation 11, the marker, and flag 4096. State 4
                // removes the actor when the animation is done.
                if (this.health <= 0 && this.state != 4) {
                    this.state = 4;
                    GameCanvas.playSoundOnce(33);
                    this.animator.play(11, 1);
                    this.showTargetMarker();
                    this.addStateFlag(4096);
                }
            }
        }
    }

    /**
     * Creates the kind-33 companion once, at this actor's position: sprite set 16, displayLevel
     * 50, state 1, flag 128. Later calls return the same object.
     */
    public final Actor ensureCompanion() {
        if (this.parent == null) {
            this.parent = GameCanvas.createObject(33, 16, this.posX, this.posY);
            this.parent.animator.play(1, -1);
            this.parent.displayLevel = 50;
            this.parent.state = 1;
            this.parent.addStateFlag(128);
        }
        return this.parent;
    }

    /**
     * Spawns a marker effect at the centre of a box: the whole body (box 0, animation 11) in death
     * state 4, or box 2 (animation 1) when mode 0 is in state 3 or mode 1 has lost its armour.
     */
    private void showTargetMarker() {
        int[] box = new int[]{0, 0, 0, 0};
        int anim = 1;
        if (this.state == 4) {
            this.fillBoundsAt(box, 0);
            this.transformBounds(box);
            anim = 11;
        } else if (this.mode == 0 && this.state == 3 || this.mode == 1 && this.armor <= 0) {
            this.fillBoundsAt(box, 2);
            this.transformBounds(box);
        }
        Enemy.spawnEffect(55, 30, anim, (box[0] + box[2]) / 2, (box[1] + box[3]) / 2, 1);
    }

    /**
     * minionKind 0 spawns a bee (kind 14) and minionKind 1 a worm (kind 25). minionMode sets the bee's phase
     * (12 maps to path mode 4), or the worm's phase as minionMode-6 (10 maps to 2). Any other variant
     * leaves minion null.
     */
    private void spawnMinion(int minionMode, int minionKind, int minionParam, int spawnX, int spawnY, boolean fall) {
        Actor minion = null;
        switch (minionKind) {
            case 0: {
                minion = GameCanvas.createObject(14, 12, spawnX, spawnY);
                minion.phase = minionMode;
                // Mode 12 becomes phase 4, the path follower.
                if (minionMode == 12) {
                    minion.phase = 4;
                }
                if (minion.phase == 0) {
                    // Phase 0 with a parameter heads vertically to barY, offset from this
                    // spawner's y. Without one it heads for the player's y minus the player's
                    // height.
                    if (minionParam != 0) {
                        minion.hoverOffset = minionParam << GameConstants.shift;
                        minion.barY = this.posY + minion.hoverOffset;
                        if (minion.posY > minion.barY) {
                            minion.velY = -Tuning.flySpeed;
                        } else {
                            minion.velY = Tuning.flySpeed;
                        }
                    } else if (minion.posY > GameCanvas.player.posY - (GameCanvas.player.bounds[3] - GameCanvas.player.bounds[1])) {
                        minion.velY = -Tuning.flySpeed;
                    } else {
                        minion.velY = Tuning.flySpeed;
                    }
                } else if (minion.phase == 2) {
                    if (minion.posX > GameCanvas.player.posX) {
                        minion.velX = -Tuning.flySpeed;
                    } else {
                        minion.velX = Tuning.flySpeed;
                    }
                    minion.velY = Tuning.diveSpeed;
                } else if (minion.phase == 4) {
                    if (minion.posX > GameCanvas.player.posX) {
                        minion.velX = -Tuning.flySpeed;
                    } else {
                        minion.velX = Tuning.flySpeed;
                    }
                    minion.velY = Tuning.diveSpeed;
                    minion.accelY = -Tuning.diveAccel;
                    // For path-following bees, minionParam selects the flight path.
                    minion.mode = minionParam;
                }
                GameCanvas.playSoundOnce(-1);
                break;
            }
            case 1: {
                minion = GameCanvas.createObject(25, 14, spawnX, spawnY);
                // The phase is the mode minus 6, so mode 6 gives 0 and mode 7 gives 1; mode 10 is
                // mapped to 2.
                if (minionMode == 10) {
                    minion.phase = 2;
                } else {
                    minion.phase = minionMode - 6;
                }
                if (minion.phase == 1) {
                    minion.variant = 1;
                    minion.animator.play(3, -1);
                    // Phase 1 doubles maxHealth and starts at full health.
                    minion.maxHealth <<= 1;
                    minion.health = minion.maxHealth;
                }
                break;
            }
            default:
                break;
        }
        // originY records the spawn height, the centre of the phase-2 bob. parent ties the minion
        // to this spawner, which turns on the off-screen removal that updateWorm and updateGuard
        // apply to actors with a parent.
        minion.originY = minion.posY;
        minion.parent = this;
        if (fall) {
            // With fall set, the minion gets flag 1048576 and is locked in place. updateWorm
            // clears both when the kind-25 actor reaches the player's x.
            minion.addStateFlag(1048576);
            minion.setLocked(true);
            minion.initCoords();
        }
    }

    /**
     * Kind-16 behaviour by mode. Mode 0 patrols a box and drops on a player inside it; after a hit
     * it rebounds, and after a miss it rises back. Modes 1 and 2 sweep across the view or bob
     * vertically, hurting on contact. Modes 3 and 4 fly a patrol, stop to fire two shots, then
     * patrol again. Modes below 3 flinch in 166 and burst in 167, modes 3 and 4 die in state 20,
     * and a guard with a parent is removed 240 off screen.
     */
    private void updateGuard() {
        if (this.mode == 0) {
            switch (this.state) {
                case 0: {
                    if (GameCanvas.intersectsView(this.boundingBox)) {
                        // When seen, the guard starts patrol action 160.
                        this.executeAction(160);
                        GameCanvas.playSoundOnce(-1);
                    }
                    break;
                }
                case 160: {
                    this.initCoords();
                    // Contact with the guard's body costs the player 5.
                    if (Actor.rectsOverlap(GameCanvas.player.boundingBox, this.boundingBox)) {
                        GameCanvas.player.handleEvent(this, 0, 0, 0, 5);
                    }
                    // A drop needs all three: the player on the ground or active, the player
                    // inside boundsBox, and cooldownTimer run out. Otherwise the guard patrols,
                    // turning at the box's x edges.
                    if (!GameCanvas.player.isOnGround() && !GameCanvas.player.active || !Actor.rectsOverlap(this.boundsBox, GameCanvas.player.boundingBox) || this.cooldownTimer > 0) {
                        if (this.posX > this.boundsBox[2]) {
                            this.moveAngle = GameCanvas.angleHalf;
                            this.setFlipped(true);
                            this.setVelocity(this.travelSpeed, this.moveAngle);
                        } else if (this.posX < this.boundsBox[0]) {
                            this.moveAngle = 0;
                            this.setFlipped(false);
                            this.setVelocity(this.travelSpeed, this.moveAngle);
                        }
                    } else {
                        this.executeAction(161);
                        GameCanvas.playSoundOnce(-1);
                    }
                    if (this.cooldownTimer > 0) {
                        this.cooldownTimer -= GameCanvas.frameDelta;
                    }
                    break;
                }
                case 161: {
                    // The drop tests the static Actor.hitRect, which is read here right after
                    // updateBoundsSlot.
                    this.updateBoundsSlot();
                    // shrink the player's box to its upper third
                    int[] checkBox = new int[4];
                    System.arraycopy(GameCanvas.player.boundingBox, 0, checkBox, 0, 4);
                    checkBox[3] = checkBox[1] + (checkBox[3] - checkBox[1]) / 3;
                    // A hit on that top third starts rebound 162 and costs the player 5. Example:
                    // a player box from y 100 to 160 is tested from 100 to 120.
                    if (Actor.rectsOverlap(checkBox, Actor.hitRect)) {
                        this.executeAction(162);
                        GameCanvas.player.handleEvent(this, 0, 0, 0, 5);
                        break;
                    }
                    // The drop continues while the guard is above the bottom of that top third and
                    // is either above the player's top or still within the patrol's x range.
                    // Otherwise it gives up and rises (163).
                    if (this.posY <= checkBox[3] && (this.posY <= GameCanvas.player.boundingBox[1] || this.posX >= this.boundsBox[0] && this.posX <= this.boundsBox[2])) {
                        break;
                    }
                    this.executeAction(163);
                    break;
                }
                case 162: {
                    // The rebound ends once back above the box top. Leaving the x range clears the
                    // acceleration through resetVelocity and keeps the current heading.
                    if (this.posY < this.boundsBox[1]) {
                        this.executeAction(160);
                        break;
                    }
                    if (this.posX > this.boundsBox[2]) {
                        this.resetVelocity();
                        this.setVelocity(this.travelSpeed, this.moveAngle);
                        break;
                    }
                    if (this.posX < this.boundsBox[0]) {
                        this.resetVelocity();
                        this.setVelocity(this.travelSpeed, this.moveAngle);
                    }
                    break;
                }
                case 163: {
                    // Rising ends once above the box top, and patrol resumes.
                    if (this.posY < this.boundsBox[1]) {
                        this.executeAction(160);
                    }
                    break;
                }
                case 166: {
                    // After the flinch animation, a dead guard bursts (167). Others return to
                    // patrol if they were not dropping, rising or rebounding, and rise otherwise.
                    // The hit effect tracks the guard until it is removed (state -2).
                    if (this.animator != null && this.animator.isDone()) {
                        if (this.health <= 0) {
                            this.state = 167;
                            this.playDeathBurst();
                            GameCanvas.playSoundOnce(23);
                        } else if (this.prevState != 161 && this.prevState != 163 && this.prevState != 162) {
                            this.executeAction(160);
                        } else {
                            this.executeAction(163);
                        }
                        this.attached = null;
                    }
                    if (this.attached != null && this.attached.state != -2) {
                        this.attached.setPosition(this.posX, this.posY);
                    }
                    break;
                }
                case 167: {
                    if (this.animator != null && this.animator.isDone()) {
                        this.executeAction(-2);
                    }
                    break;
                }
                default:
                    break;
            }
        } else if (this.mode != 1 && this.mode != 2) {
            if (this.mode == 3 || this.mode == 4) {
                switch (this.state) {
                    case 0: {
                        // Flying guards wake when seen, when flagged, or when owned by a parent.
                        if (!GameCanvas.intersectsView(this.boundingBox) && !this.hasStateFlag(33554432) && !this.hasStateFlag(128) && this.parent == null) {
                            break;
                        }
                        this.travelSpeed = 200 << GameConstants.shift;
                        this.resetVelocity();
                        if (this.mode == 4) {
                            // Mode 4 patrols horizontally in state 3, in a band 11520 tall ending
                            // at its start height. Mode 3 heads along angleQuarter * 3 / 2 in
                            // state 1.
                            this.state = 3;
                            this.boundsBox[1] = this.posY - 11520;
                            this.boundsBox[3] = this.posY;
                        } else {
                            this.state = 1;
                            this.moveAngle = GameCanvas.angleQuarter * 3 / 2;
                        }
                        this.setVelocity(this.travelSpeed, this.moveAngle);
                        this.animator.play(6, -1);
                        this.cooldownTimer = this.attributes[12];
                        GameCanvas.playSoundOnce(-1);
                        break;
                    }
                    case 1:
                    case 3: {
                        // cooldownTimer is the patrol time before the guard stops to shoot.
                        if (this.cooldownTimer >= 0) {
                            this.cooldownTimer -= GameCanvas.frameDelta;
                            if (this.state == 3) {
                                // Mode 4 bounces between the view edges and copies them into
                                // boundsBox, so the clamp after shooting uses the view.
                                this.boundsBox[0] = GameCanvas.viewBounds[0];
                                this.boundsBox[2] = GameCanvas.viewBounds[2];
                                if (this.posX < GameCanvas.viewBounds[0]) {
                                    this.moveAngle = 0;
                                    this.setFlipped(false);
                                } else if (this.posX > GameCanvas.viewBounds[2]) {
                                    this.moveAngle = GameCanvas.angleHalf;
                                    this.setFlipped(true);
                                }
                                this.setVelocity(this.travelSpeed, this.moveAngle);
                                break;
                            }
                            if (!Actor.pointInRect(this.posX, this.posY, this.boundsBox)) {
                                // Mode 3 turns by a quarter angle on leaving its box, wrapped into
                                // 0 to anglePeriod. It faces toward smaller x while the heading
                                // lies from angleQuarter to angleThreeQuarter.
                                this.moveAngle -= GameCanvas.angleQuarter;
                                if (this.moveAngle < 0) {
                                    this.moveAngle += GameCanvas.anglePeriod;
                                }
                                this.setVelocity(this.travelSpeed, this.moveAngle);
                                if (this.moveAngle <= GameCanvas.angleThreeQuarter && this.moveAngle >= GameCanvas.angleQuarter) {
                                    this.setFlipped(true);
                                    break;
                                }
                                this.setFlipped(false);
                            }
                            break;
                        }
                        // When the patrol time is over: state 2 with animation 7, facing the
                        // player, a wait of two cooldownBase, and two shots counted in deathTimer.
                        this.state = 2;
                        this.animator.play(7, -1);
                        this.faceTarget(GameCanvas.player);
                        this.cooldownTimer = this.cooldownBase << 1;
                        this.deathTimer = 2;
                        this.setSpeed(0);
                        break;
                    }
                    case 2: {
                        if (this.cooldownTimer >= 0) {
                            this.cooldownTimer -= GameCanvas.frameDelta;
                            break;
                        }
                        if (this.deathTimer > 0) {
                            this.faceTarget(GameCanvas.player);
                            this.initCoords();
                            // The muzzle is the lower front corner of the box, chosen by facing.
                            int muzzleX = this.isFlipped() ? this.boundingBox[0] : this.boundingBox[2];
                            int muzzleY = this.boundingBox[3];
                            int angle = this.moveAngle + GameCanvas.angleQuarter;
                            GameCanvas.playSoundOnce(29);
                            // The shot's velocity is replaced by the vector to the top centre of
                            // the player, times 3 when dy is below 7680, times 2 below 23040, else
                            // times 1. A frame moves velX / ticksPerSecond, so the shot covers the
                            // gap in about a third, a half or one second. Example: dx 9000 and dy
                            // 5000 give 27000 and 15000.
                            Actor shot = this.spawnChild(9, 30, 5, angle, angle, muzzleX, muzzleY, false, GameCanvas.player, Tuning.bulletSpeed);
                            int px = (GameCanvas.player.boundingBox[0] + GameCanvas.player.boundingBox[2]) / 2;
                            int py = GameCanvas.player.boundingBox[1];
                            int dx = px - muzzleX;
                            int dy = py - muzzleY;
                            if (dy < 7680) {
                                dx *= 3;
                                dy *= 3;
                            } else if (dy < 23040) {
                                dx <<= 1;
                                dy <<= 1;
                            }
                            shot.velX = dx;
                            shot.velY = dy;
                            // The next shot comes after twelve cooldownBase.
                            this.cooldownTimer = this.cooldownBase * 12;
                            --this.deathTimer;
                            break;
                        }
                        // After both shots the guard returns to patrol with animation 6, and
                        // cooldownTimer restarts from attributes[12]. Its position is first
                        // clamped into boundsBox, so the patrol restarts inside the box.
                        this.travelSpeed = 200 << GameConstants.shift;
                        if (this.mode == 4) {
                            this.state = 3;
                            this.resetVelocity();
                        } else {
                            this.state = 1;
                            this.moveAngle = GameCanvas.angleQuarter * 3 / 2;
                        }
                        this.animator.play(6, -1);
                        int[] patrolBox = this.boundsBox;
                        if (!Actor.pointInRect(this.posX, this.posY, patrolBox)) {
                            if (this.posX < patrolBox[0]) {
                                this.posX = patrolBox[0];
                            } else if (this.posX > patrolBox[2]) {
                                this.posX = patrolBox[2];
                            }
                            if (this.posY < patrolBox[1]) {
                                this.posY = patrolBox[1];
                            } else if (this.posY > patrolBox[3]) {
                                this.posY = patrolBox[3];
                            }
                        }
                        this.setVelocity(this.travelSpeed, this.moveAngle);
                        this.cooldownTimer = this.attributes[12];
                        break;
                    }
                    case 20: {
                        if (this.animator != null && this.animator.isDone()) {
                            this.executeAction(-2);
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
        } else {
            switch (this.state) {
                case 0: {
                    if (GameCanvas.intersectsView(this.boundingBox)) {
                        // Mode 1 starts the sweep (164) with flag 1024; mode 2 starts the bob
                        // (165).
                        if (this.mode == 1) {
                            this.executeAction(164);
                            this.addStateFlag(1024);
                        } else if (this.mode == 2) {
                            this.executeAction(165);
                        }
                        GameCanvas.playSoundOnce(-1);
                    }
                    break;
                }
                case 160: {
                    this.updateBoundsSlot();
                    if (Actor.rectsOverlap(GameCanvas.player.boundingBox, Actor.hitRect)) {
                        GameCanvas.player.handleEvent(this, 0, 0, 0, 5);
                    }
                    // Near the left view edge, 7680 inside it, the sweep turns toward larger x.
                    // Action 164 runs first, then facing and velocity are set again after its
                    // setup.
                    if (this.posX < GameCanvas.viewBounds[0] + 7680) {
                        this.executeAction(164);
                        this.setFlipped(false);
                        this.moveAngle = 0;
                        this.setVelocities(this.travelSpeed, 500 << GameConstants.shift, this.moveAngle);
                    }
                    break;
                }
                case 164: {
                    this.updateBoundsSlot();
                    if (Actor.rectsOverlap(GameCanvas.player.boundingBox, Actor.hitRect)) {
                        GameCanvas.player.handleEvent(this, 0, 0, 0, 5);
                        // After hitting the player, the edge test waits for the next frame.
                        break;
                    }
                    // Near the right view edge the sweep turns toward smaller x and enters state
                    // 160 directly.
                    if (this.posX > GameCanvas.viewBounds[2] - 7680) {
                        this.setFlipped(true);
                        this.moveAngle = GameCanvas.angleHalf;
                        this.setVelocities(this.travelSpeed, 0, this.moveAngle);
                        this.animator.play(0, -1);
                        this.state = 160;
                    }
                    break;
                }
                case 165: {
                    this.updateBoundsSlot();
                    if (Actor.rectsOverlap(GameCanvas.player.boundingBox, Actor.hitRect)) {
                        GameCanvas.player.handleEvent(this, 0, 0, 0, 5);
                    }
                    // The bob runs between boundsBox[1] and boundsBox[3].
                    if (this.posY < this.boundsBox[1]) {
                        this.moveAngle = GameCanvas.angleQuarter;
                        this.setVelocities(this.travelSpeed, 0, this.moveAngle);
                        break;
                    }
                    if (this.posY > this.boundsBox[3]) {
                        this.moveAngle = GameCanvas.angleThreeQuarter;
                        this.setVelocities(this.travelSpeed, 0, this.moveAngle);
                    }
                    break;
                }
                case 166: {
                    if (this.animator != null && this.animator.isDone()) {
                        // At the end of the flinch, a dead guard bursts (167). Others return to
                        // the sweep or bob recorded in prevState, with its speeds, or to 160 by
                        // default.
                        if (this.health <= 0) {
                            this.state = 167;
                            this.playDeathBurst();
                            GameCanvas.playSoundOnce(23);
                        } else if (this.prevState == 164) {
                            this.state = 164;
                            this.animator.play(1, -1);
                            this.setVelocities(200 << GameConstants.shift, 500 << GameConstants.shift, this.moveAngle);
                        } else if (this.prevState == 165) {
                            this.state = 165;
                            this.animator.play(0, -1);
                            this.setVelocities(25600, 0, this.moveAngle);
                        } else {
                            this.state = 160;
                            this.animator.play(0, -1);
                            this.setVelocities(25600, 0, this.moveAngle);
                        }
                        this.attached = null;
                    }
                    if (this.attached != null && this.attached.state != -2) {
                        this.attached.setPosition(this.posX, this.posY);
                    }
                    break;
                }
                case 167: {
                    if (this.animator != null && this.animator.isDone()) {
                        this.executeAction(-2);
                    }
                    break;
                }
                default:
                    break;
            }
        }
        // Guards spawned with a parent are removed once 240 off screen.
        if (this.parent != null && this.isOffScreen(240)) {
            this.executeAction(-2);
        }
    }

    /**
     * Kind-25 behaviour. Alive actors keep flag 4096; dead ones drop it and the cling flag and
     * reset motion. Each frame it checks for a fall out of the world and contact damage, then runs
     * its state. State 0 falls or starts the crawl, 11 crawls or clings and drops on the player,
     * 12 and 13 are the phase-2 windup and dash, 15 slides on slopes, and 20 removes it after the
     * death animation. initCoords refreshes the position at the end.
     */
    private void updateWorm() {
        if (this.phase > 2 || this.phase < 0) {
            new StringBuffer().append("Worm AI error, m_AI: ").append(this.phase);
        }
        if (this.state != 20 && this.state != -2) {
            this.addStateFlag(4096);
            // attributes[9] 1 worms cling to a surface (flag 1048576, solid) until they drop onto the
            // player: setupAction sets the flag once, and the drop in state 11 clears it for good.
        } else {
            this.removeStateFlag(4096);
            this.removeStateFlag(1048576);
            this.reset();
        }
        this.animator.palette = this.paletteIndex;
        // Below worldBottom in fixed point plus 120, the actor dies through action 20.
        if (this.state != 20 && this.boundingBox[1] > (GameCanvas.worldBottom << GameConstants.shift) + 120) {
            this.executeAction(20);
        }
        if (this.state != 20 && this.state != -2 && Actor.rectsOverlap(this.transformCoords(this.bounds), GameCanvas.player.transformCoords(GameCanvas.player.bounds))) {
            GameCanvas.player.handleEvent(this, 0, 0, 0, this.damage);
        }
        if (GameCanvas.intersectsView(this.boundingBox) && !this.wasOnScreen) {
            this.wasOnScreen = true;
        }
        switch (this.state) {
            case 0: {
                // Facing follows the player before anything else.
                if (this.posX <= GameCanvas.player.posX) {
                    this.setFlipped(false);
                } else if (this.posX >= GameCanvas.player.posX) {
                    this.setFlipped(true);
                }
                // Airborne and not clinging, it shows the falling animation: 5 for variant 1, 2
                // otherwise.
                if (!this.isOnGround() && !this.hasStateFlag(1048576)) {
                    if (this.variant == 1) {
                        if (this.animator.current != 5) {
                            this.animator.play(5, -1);
                        }
                        break;
                    }
                    if (this.animator.current != 2) {
                        this.animator.play(2, -1);
                    }
                    break;
                }
                // On the ground or clinging, it starts crawling toward the player; variant 1 plays
                // animation 3.
                this.executeAction(11);
                if (this.variant == 1) {
                    this.animator.play(3, -1);
                }
                if (this.posX <= GameCanvas.player.posX) {
                    this.setFlipped(false);
                    this.velX = Tuning.crawlSpeed;
                    break;
                }
                if (this.posX >= GameCanvas.player.posX) {
                    this.setFlipped(true);
                    this.velX = -Tuning.crawlSpeed;
                }
                break;
            }
            case 5: {
                if (this.actionTimer < 2 * GameCanvas.frameDelta) {
                    this.animator.palette = 1;
                }
                this.executeAction(0);
                break;
            }
            case 11: {
                // Phase 0 moves only while clinging: it chases at four times crawlSpeed outside
                // alignMargin. Once its x lies inside the player's box it lets go, moves down half
                // its height, clears the cling flag, unlocks, and returns to state 0 to fall.
                if (this.phase != 1 && this.phase != 2) {
                    if (this.hasStateFlag(1048576)) {
                        if (this.posX >= GameCanvas.player.posX + Tuning.alignMargin) {
                            this.velX = -(Tuning.crawlSpeed << 2);
                        } else if (this.posX <= GameCanvas.player.posX - Tuning.alignMargin) {
                            this.velX = Tuning.crawlSpeed << 2;
                        }
                        if (this.velX < 0) {
                            this.setFlipped(true);
                        } else {
                            this.setFlipped(false);
                        }
                        if (this.posX > GameCanvas.player.boundingBox[0] && this.posX < GameCanvas.player.boundingBox[2]) {
                            this.executeAction(0);
                            this.removeStateFlag(1048576);
                            this.setLocked(false);
                            this.posY += this.bounds[3] - this.bounds[1] >> 1;
                            this.initCoords();
                            this.velX = 0;
                        }
                    }
                } else {
                    if (this.hasStateFlag(1048576)) {
                        if (this.posX >= GameCanvas.player.posX + Tuning.alignMargin) {
                            this.velX = -(Tuning.crawlSpeed << 2);
                        } else if (this.posX <= GameCanvas.player.posX - Tuning.alignMargin) {
                            this.velX = Tuning.crawlSpeed << 2;
                        }
                        if (this.velX < 0) {
                            this.setFlipped(true);
                        } else {
                            this.setFlipped(false);
                        }
                        if (this.posX > GameCanvas.player.boundingBox[0] && this.posX < GameCanvas.player.boundingBox[2]) {
                            this.executeAction(0);
                            this.removeStateFlag(1048576);
                            this.setLocked(false);
                            this.posY += this.bounds[3] - this.bounds[1] >> 1;
                            this.initCoords();
                            this.velX = 0;
                        }
                    } else {
                        // On the ground it crawls toward the player at crawlSpeed, with
                        // alignMargin of dead zone.
                        if (this.posX >= GameCanvas.player.posX + Tuning.alignMargin) {
                            this.velX = -Tuning.crawlSpeed;
                        } else if (this.posX <= GameCanvas.player.posX - Tuning.alignMargin) {
                            this.velX = Tuning.crawlSpeed;
                        }
                        if (this.velX < 0) {
                            this.setFlipped(true);
                        } else {
                            this.setFlipped(false);
                        }
                    }
                    // On a surface angle between 20 and 90 whose sign matches the facing, it
                    // starts sliding (action 15).
                    if (Math.abs(this.moveAngle) > 20 && Math.abs(this.moveAngle) < 90) {
                        if (this.moveAngle > 0 && !this.isFlipped() || this.moveAngle < 0 && this.isFlipped()) {
                            this.executeAction(15);
                        }
                    } else if (this.phase == 2 && this.isOnGround() && this.lungeTimer >= 2000 && Math.abs(this.posX - GameCanvas.player.posX) < Tuning.lungeRange
                            && Math.abs(this.posY - GameCanvas.player.posY) < 30720) {
                        this.executeAction(12);
                    }
                }
                if (this.parent != null && this.isOffScreen(240)) {
                    this.executeAction(-2);
                }
                break;
            }
            case 12: {
                if (this.phase == 2) {
                    // The windup holds the actor still with reset each frame. After 1000 of
                    // actionTimer it dashes (13) in its facing at wormDashSpeed and records
                    // originX for the distance check.
                    this.reset();
                    if (this.actionTimer > 1000) {
                        this.executeAction(13);
                        this.velX = this.isFlipped() ? -Tuning.wormDashSpeed : Tuning.wormDashSpeed;
                        this.originX = this.posX;
                    }
                    // Touching the player during windup or dash kills the actor.
                    if (Actor.rectsOverlap(this.transformCoords(this.bounds), GameCanvas.player.transformCoords(GameCanvas.player.bounds))) {
                        this.executeAction(20);
                    }
                }
                if (this.parent != null && this.isOffScreen(240)) {
                    this.executeAction(-2);
                }
                break;
            }
            case 13: {
                if (this.phase == 2) {
                    // The lunge ends on the ground once lungeDistance has been covered from
                    // originX.
                    if (this.isOnGround() && Math.abs(this.posX - this.originX) > Tuning.lungeDistance) {
                        this.executeAction(0);
                    }
                    if (Actor.rectsOverlap(this.transformCoords(this.bounds), GameCanvas.player.transformCoords(GameCanvas.player.bounds))) {
                        this.executeAction(20);
                    }
                }
                if (this.parent != null && this.isOffScreen(240)) {
                    this.executeAction(-2);
                }
                break;
            }
            case 15: {
                // Facing follows the slide direction.
                if (this.velX >= 0) {
                    this.setFlipped(false);
                } else {
                    this.setFlipped(true);
                }
                // On flat ground armor opposes slideSpeed at swayReturn. slideSpeed changes by
                // armor * frameDelta / 1000 per frame, and the slide ends once slideSpeed shares
                // armor's sign. Example with frameDelta 50, swayReturn 1000 and slideSpeed 320: it
                // drops 50 per frame, reaching 20 after six frames, then -30, which shares armor's
                // sign and stops.
                if (Math.abs(this.moveAngle) <= 20) {
                    if (this.slideSpeed > 0) {
                        this.armor = -Tuning.swayReturn;
                    } else if (this.slideSpeed < 0) {
                        this.armor = Tuning.swayReturn;
                    }
                    this.slideSpeed += this.armor * GameCanvas.frameDelta / 1000;
                    if (GameCanvas.sameSign(this.slideSpeed, this.armor)) {
                        this.armor = 0;
                        this.slideSpeed = 0;
                        this.executeAction(0);
                    }
                } else {
                    // On a slope the push is swayForce with the heading's sign, and slideSpeed is
                    // clamped to plus or minus maxSway.
                    this.armor = this.applyHeadingSign(Tuning.swayForce);
                    this.slideSpeed += this.armor * GameCanvas.frameDelta / 1000;
                    if (this.slideSpeed > 0 && this.slideSpeed > Tuning.maxSway) {
                        this.slideSpeed = Tuning.maxSway;
                    } else if (this.slideSpeed < 0 && Math.abs(this.slideSpeed) > Tuning.maxSway) {
                        this.slideSpeed = -Tuning.maxSway;
                    }
                }
                if (this.parent != null && this.isOffScreen(240)) {
                    this.executeAction(-2);
                }
                break;
            }
            case 20: {
                if (this.animator.isDone()) {
                    this.executeAction(-2);
                }
                break;
            }
            default:
                break;
        }
        this.initCoords();
    }

    /**
     * Switches to the shared sprite set 30 and plays the one-shot death burst. The burst is
     * drawn with palette 1 on stage 6. Collision and motion stop.
     */
    public final void playDeathBurst() {
        int animId = 13;
        // Kinds 11, 33, 16 and 48 use burst animation 14, others 13. updateSentry checks for
        // animation 13 to know the burst is over.
        if (this.type == 11 || this.type == 33 || this.type == 16 || this.type == 48) {
            animId = 14;
        }
        if (this.animator != null) {
            this.animator.setSpriteSheet(GameCanvas.sprites[30]);
            if (GameCanvas.currentLevel == 6) {
                this.animator.palette = 1;
            } else {
                this.animator.palette = 0;
            }
            this.animator.play(animId, 1, true);
            this.removeStateFlag(4096);
            this.removeStateFlag(1048576);
            this.reset();
        }
    }

    /**
     * Kind-37 behaviour. It wakes when the player is within 3840 of its x, takes a 400 px patrol
     * centred there and claims the boss slot. chooseNextPhase then picks attacks from
     * attackPattern: a wait and animation (2, then 1) leading to a 12-shot rotating spray (4), a
     * four-drop release (5), or two triple-shot volleys (6). Death is checked in state 4; state 20
     * plays sounds and removes the actor once off screen. The end of each frame sets the drift.
     */
    private void updateQueen() {
        int[] temp = new int[]{0, 0, 0, 0};
        switch (this.state) {
            case 0: {
                if (GameCanvas.player.posX >= this.posX - 3840 && GameCanvas.player.posX <= this.posX + 3840) {
                    this.chooseNextPhase();
                    // Each side gets (400 << shift) / 2, so the patrol is 400 px wide.
                    this.boundsBox[0] = this.posX - (400 << GameConstants.shift) / 2;
                    this.boundsBox[2] = this.posX + (400 << GameConstants.shift) / 2;
                    this.moveAngle = 0;
                    this.cooldownTimer = 0;
                    GameCanvas.boss = this;
                }
                break;
            }
            case 1: {
                // When animation 1 ends, state 4 starts with animation 2, and the first shot comes
                // after cooldownBase.
                if (this.animator.isDone()) {
                    this.prevState = this.state;
                    this.state = 4;
                    this.animator.play(2, -1);
                    this.cooldownTimer = this.cooldownBase;
                }
                break;
            }
            case 2: {
                // State 2 waits out cooldownTimer, then plays animation 1.
                if (this.cooldownTimer >= 0) {
                    this.cooldownTimer -= GameCanvas.frameDelta;
                    break;
                }
                this.prevState = this.state;
                this.state = 1;
                this.animator.play(1, 1);
                break;
            }
            case 4: {
                if (this.cooldownTimer >= 0) {
                    this.cooldownTimer -= GameCanvas.frameDelta;
                } else {
                    this.updateBoundsSlot();
                    // Shots start at the centre of Actor.hitRect, read right after
                    // updateBoundsSlot.
                    int cx = (Actor.hitRect[0] + Actor.hitRect[2]) / 2;
                    int cy = (Actor.hitRect[1] + Actor.hitRect[3]) / 2;
                    // The angle steps 30 degrees from 135, so shots 0 to 11 cover 135 to 465, a
                    // full turn. After twelve shots the next attack is chosen and the count
                    // resets.
                    int angle = 135 + this.spawnCount * 30;
                    Actor shot = this.spawnChild(6, 21, 6, angle, angle, cx, cy, false, GameCanvas.player, Tuning.bulletSpeed * 3 / 2);
                    shot.paletteIndex = 0;
                    shot.animator.flip = 0;
                    ++this.spawnCount;
                    this.cooldownTimer = this.cooldownBase;
                    if (this.spawnCount >= 12) {
                        this.chooseNextPhase();
                        this.spawnCount = 0;
                        this.animator.play(0, -1);
                    }
                    GameCanvas.playSoundOnce(36);
                }
                // Death: state 20 with animation 7 and five bursts at random points in the body,
                // reseeded from lastTime before each. Three more bursts appear at box 0's centre,
                // box 3's left middle and box 1's right middle.
                if (this.health <= 0) {
                    this.state = 20;
                    this.animator.play(7, -1);
                    int[] point = new int[]{0, 0};
                    this.cooldownTimer = 0;
                    Enemy.lastTime = System.currentTimeMillis();
                    for (int i = 0; i < 5; i++) {
                        this.initCoords();
                        GameCanvas.seedRandom(Enemy.lastTime);
                        int rx = GameCanvas.randomRange(this.boundingBox[0], this.boundingBox[2]);
                        int ry = GameCanvas.randomRange(this.boundingBox[1], this.boundingBox[3]);
                        // Each pass scales the seed by 3/4 for a new draw. Example: 1000, then
                        // 750, then 562.
                        Enemy.lastTime = Enemy.lastTime * 3L / 4L;
                        Enemy.spawnEffect(55, 30, 9, rx, ry, -1);
                    }
                    this.computeTargetPoint(0, 0, point);
                    Enemy.spawnEffect(55, 30, 10, point[0], point[1], -1);
                    this.computeTargetPoint(3, 1, point);
                    Enemy.spawnEffect(55, 30, 10, point[0], point[1], -1);
                    this.computeTargetPoint(1, 2, point);
                    Enemy.spawnEffect(55, 30, 10, point[0], point[1], -1);
                    GameCanvas.playSoundOnce(33);
                }
                break;
            }
            case 5: {
                // The first drops start at box 1's lower left corner; the second drop of each row
                // uses the right edge. The second row uses box 2 the same way, four drops in all.
                // Each moves at bulletSpeed along moveAngle with this actor's acceleration, has
                // its parent set, and starts with cooldownTimer thirty cooldownBase.
                this.fillBoundsAt(temp, 1);
                this.transformBounds(temp);
                int dropX = temp[0];
                int dropY = temp[3];
                if (this.cooldownTimer >= 0) {
                    this.cooldownTimer -= GameCanvas.frameDelta;
                    break;
                }
                for (int row = 0; row < 2; row++) {
                    for (int col = 0; col < 2; col++) {
                        Actor drop = this.spawnChild(7, 21, 3, 180, 180, dropX, dropY, false, GameCanvas.player, 0);
                        drop.paletteIndex = 0;
                        drop.animator.flip = 0;
                        drop.state = 1;
                        drop.cooldownTimer = this.cooldownBase * 30;
                        drop.parent = this;
                        drop.setVelocity(Tuning.bulletSpeed, this.moveAngle);
                        drop.accelX = this.accelX;
                        drop.accelY = this.accelY;
                        dropX = temp[2];
                    }
                    this.fillBoundsAt(temp, 2);
                    this.transformBounds(temp);
                    dropX = temp[0];
                    dropY = temp[3];
                }
                GameCanvas.playSoundOnce(30);
                this.chooseNextPhase();
                break;
            }
            case 6: {
                this.fillBoundsAt(temp, 3);
                this.transformBounds(temp);
                // Volleys come from box 3's bottom centre, then box 4's. Each fires three shots at
                // 180, 200 and 160 degrees at twice bulletSpeed.
                int dropX = (temp[0] + temp[2]) / 2;
                int dropY = temp[3];
                if (this.cooldownTimer >= 0) {
                    this.cooldownTimer -= GameCanvas.frameDelta;
                    break;
                }
                for (int row = 0; row < 2; row++) {
                    int angle = 180;
                    for (int col = 0; col < 3; col++) {
                        if (col == 1) {
                            angle = 200;
                        } else if (col == 2) {
                            angle = 160;
                        }
                        Actor shot = this.spawnChild(8, 21, 6, angle, angle, dropX, dropY, false, GameCanvas.player, Tuning.bulletSpeed << 1);
                        shot.paletteIndex = 0;
                        shot.animator.flip = 0;
                    }
                    this.fillBoundsAt(temp, 4);
                    this.transformBounds(temp);
                    dropX = (temp[0] + temp[2]) / 2;
                    dropY = temp[3];
                }
                // chooseNextPhase sets deathTimer to 1, so the volleys run at 1 to 0 and 0 to -1.
                // That gives two volleys thirty cooldownBase apart, then the next attack.
                --this.deathTimer;
                this.cooldownTimer = this.cooldownBase * 30;
                if (this.deathTimer < 0) {
                    this.chooseNextPhase();
                }
                break;
            }
            case 20: {
                // While dying, sound 33 repeats every cooldownBase.
                if (this.cooldownTimer > 0) {
                    this.cooldownTimer -= GameCanvas.frameDelta;
                } else {
                    this.cooldownTimer = this.cooldownBase;
                    GameCanvas.playSoundOnce(33);
                }
                if (this.isOffScreen(0)) {
                    this.executeAction(-2);
                    GameCanvas.boss = null;
                }
                break;
            }
            default:
                break;
        }
        // While in the patrol attacks (after 5, or during 6), the queen drifts between patrol
        // edges with a attributes[11] vertical component. Otherwise it stays still, or sinks at
        // floatSpeed while dying.
        if (this.prevState != 5 && this.state != 6) {
            if (this.state == 20) {
                this.setVelocities(Tuning.floatSpeed, 0, GameCanvas.angleThreeQuarter);
                return;
            }
            this.setVelocities(0, 0, 0);
        } else {
            // During the patrol attacks the drift reverses at the patrol edges. Past the right
            // edge it uses negative speed and negated drift; past the left edge, positive ones.
            // Between the edges the velocity stays as set.
            short verticalDrift = this.attributes[11];
            if (this.posX > this.boundsBox[2]) {
                this.moveAngle = GameCanvas.angleHalf;
                this.setVelocities(-Tuning.floatSpeed, -verticalDrift << GameConstants.shift, 0);
                return;
            }
            if (this.posX < this.boundsBox[0]) {
                this.moveAngle = 0;
                this.setVelocities(Tuning.floatSpeed, verticalDrift << GameConstants.shift, this.moveAngle);
                return;
            }
        }
    }

    /**
     * Reads the next attack from attackPattern. A 0 in the entry after it wraps the index to the
     * start. 1 spawns (state 2, after attributes[8]), 2 drops (5, after attributes[9]) and 3 fans (6, after
     * attributes[10]).
     */
    private void chooseNextPhase() {
        int nextAttack = this.attackPattern[this.combo];
        ++this.combo;
        // The 0 test reads the entry after the one used, so attackPattern needs a 0 after its last
        // attack to keep combo inside the array.
        if (this.attackPattern[this.combo] == 0) {
            this.combo = 0;
        }
        // prevState keeps the state being left, so the drift rule can see that a drop (5) just
        // ended.
        this.prevState = this.state;
        switch (nextAttack) {
            case 1: {
                this.state = 2;
                this.cooldownTimer = this.attributes[8];
                break;
            }
            case 2: {
                this.state = 5;
                this.cooldownTimer = this.attributes[9];
                break;
            }
            case 3: {
                this.deathTimer = 1;
                this.state = 6;
                this.cooldownTimer = this.attributes[10];
                break;
            }
            default:
                break;
        }
        // Same drift rule as the end of updateQueen: it moves after drops or during volleys, and
        // stays still otherwise.
        if (this.prevState != 5 && this.state != 6) {
            this.setVelocities(0, 0, 0);
            return;
        }
        short verticalDrift = this.attributes[11];
        this.setVelocities(Tuning.floatSpeed, verticalDrift << GameConstants.shift, this.moveAngle);
    }

    /**
     * Creates a kind-55 effect on sprite set 30 at sx, sy and passes anim and loops to play. The
     * effect moves at floatSpeed along angleThreeQuarter, toward smaller y. id and freq are not
     * read.
     */
    private static Actor spawnEffect(int id, int freq, int anim, int sx, int sy, int loops) {
        Actor effect = GameCanvas.createObject(55, 30, sx, sy);
        effect.animator.play(anim, loops);
        effect.setVelocities(Tuning.floatSpeed, 0, GameCanvas.angleThreeQuarter);
        return effect;
    }

    /**
     * Writes a point of box section, in world space, into result. Edge 1 gives the left middle,
     * edge 2 the right middle, and any other value the centre.
     */
    private void computeTargetPoint(int section, int edge, int[] result) {
        int[] sb = new int[]{0, 0, 0, 0};
        this.fillBoundsAt(sb, section);
        this.transformBounds(sb);
        int bx;
        int by;
        if (edge == 1) {
            bx = sb[0];
            by = (sb[1] + sb[3]) / 2;
        } else if (edge == 2) {
            bx = sb[2];
            by = (sb[1] + sb[3]) / 2;
        } else {
            bx = (sb[0] + sb[2]) / 2;
            by = (sb[1] + sb[3]) / 2;
        }
        result[0] = bx;
        result[1] = by;
    }

    /**
     * Kind-8 behaviour. Outside state 0, contact costs the player 5 times difficulty. State 0
     * waits out deathTimer, then every attributes[10] runs attack action 170. In 170 the attack
     * box hurts the player, and a sound plays on animation frame 6 while visible.
     */
    private void updateHover() {
        this.travelSpeed = -1;
        Actor.targetTypeMask = 2L;
        this.animator.palette = this.paletteIndex;
        this.initCoords();
        if (this.state != 0 && Actor.rectsOverlap(this.transformCoords(this.bounds), GameCanvas.player.transformCoords(GameCanvas.player.bounds))) {
            GameCanvas.player.handleEvent(this, 0, 0, 0, 5 * GameCanvas.difficulty);
        }
        int[] attackBox = new int[4];
        switch (this.state) {
            case 0: {
                if (GameCanvas.intersectsView(this.boundingBox)) {
                    // While visible, action 0 is executed again every frame.
                    this.executeAction(0);
                }
                if (this.deathTimer > 0) {
                    this.deathTimer -= GameCanvas.frameDelta;
                    return;
                }
                // attributes[10] > 0 gives a periodic attack. deathTimer is the initial delay and
                // cooldownTimer the repeat interval.
                if (this.attributes[10] > 0) {
                    if (this.cooldownTimer > 0) {
                        this.cooldownTimer -= GameCanvas.frameDelta;
                        return;
                    }
                    this.cooldownTimer = this.attributes[10];
                    this.executeAction(170);
                    return;
                }
                break;
            }
            case 170: {
                this.fillBounds(attackBox);
                GameCanvas.player.initCoords();
                // A frame above 5 and below 7 means only frame 6.
                if (GameCanvas.intersectsView(this.boundingBox) && this.animator.frame > 5 && this.animator.frame < 7) {
                    GameCanvas.playSoundOnce(39);
                }
                if (Actor.rectsOverlap(GameCanvas.player.transformCoords(GameCanvas.player.bounds), this.transformCoords(attackBox))) {
                    GameCanvas.player.handleEvent(this, 0, 0, 0, 5 * GameCanvas.difficulty);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Kind-41 behaviour. State 0 waits out startDelay, then counts fireDelay only while near the
     * view, and fires by entering state 1 with animation 3. A destroyed sentry bursts.
     * attributes[16] then chooses state 4, which releases it after the burst, or state 3, which
     * rebuilds it after respawnDelay.
     */
    private void updateSentry() {
        this.animator.palette = this.paletteIndex;
        switch (this.state) {
            case 0: {
                if (this.startDelay > 0) {
                    this.startDelay -= GameCanvas.frameDelta;
                    break;
                }
                if (this.attributes[9] > 0) {
                    if (this.fireDelay > 0) {
                        this.initCoords();
                        // fireDelay counts down only while the box is within 60 of the view.
                        if (GameCanvas.isNearView(this.boundingBox, 60)) {
                            this.fireDelay -= GameCanvas.frameDelta;
                        }
                        break;
                    }
                    this.fireDelay = this.attributes[9];
                    this.state = 1;
                    this.animator.play(3, 1);
                }
                break;
            }
            case 1: {
                int angle = 0;
                // The direction comes from rotationDeg for 90, 180 and 270; any other rotation
                // fires at 0.
                if (this.rotationDeg == 90) {
                    angle += 90;
                } else if (this.rotationDeg == 180) {
                    angle = 180;
                } else if (this.rotationDeg == 270) {
                    angle = 270;
                }
                // fireMode 0 emits event 10 straight along the angle. fireMode 1 emits event 11 60
                // degrees off it: -60 for an odd fireIndex, +60 otherwise.
                if (this.fireMode == 0) {
                    this.emitEvent(10, angle, false);
                } else if (this.fireMode == 1) {
                    this.emitEvent(11, angle + (this.fireIndex % 2 == 1 ? -1 : 1) * 60, false);
                }
                // When animation 3 ends, the sentry returns to state 0.
                if (this.animator.isDone() && this.animator.current == 3) {
                    this.state = 0;
                }
                break;
            }
            case 3: {
                // Animation 13 is playDeathBurst's burst for this kind. After it, respawnDelay
                // counts down, then sprite set 5 returns with rebuild animation 4. The end of 4
                // restores idle and full health.
                if (this.animator.isDone() && this.animator.current == 13) {
                    if (this.respawnDelay > 0) {
                        this.respawnDelay -= GameCanvas.frameDelta;
                    } else {
                        this.animator.setSpriteSheet(GameCanvas.sprites[5]);
                        this.animator.play(4, 1);
                    }
                }
                if (this.animator.isDone() && this.animator.current == 4) {
                    this.animator.play(2, -1);
                    this.state = 0;
                    this.health = this.maxHealth;
                }
                break;
            }
            case 4: {
                if (this.animator.isDone() && this.animator.current == 13) {
                    this.release(true);
                }
                break;
            }
            default:
                break;
        }
        // The check is skipped in states 3 and 4, so the burst does not restart.
        if (this.health <= 0 && this.state != 4 && this.state != 3) {
            this.playDeathBurst();
            // attributes[16] 0 means the sentry stays dead. Otherwise it sets the respawn delay.
            if (this.attributes[16] == 0) {
                this.state = 4;
                return;
            }
            this.respawnDelay = this.attributes[16];
            this.state = 3;
        }
    }

    /**
     * Kind-48 behaviour. It wakes when seen and then repeats: wait (1), launch three discs (2),
     * wait (3), charge across the view (4). Each crossing ends past the view edge with a turn and
     * a drop of a third of the screen. Once below the view it climbs back two thirds and moves
     * slowly (5) until it reaches a band near the right edge. Death is checked at the end of every
     * frame.
     */
    private void updateDiver() {
        int[] zoneBox = new int[]{0, 0, 0, 0};
        switch (this.state) {
            case 0: {
                if (GameCanvas.intersectsView(this.boundingBox)) {
                    this.state = 1;
                    this.animator.play(16, -1);
                    this.resetVelocity();
                    this.originX = this.posX;
                    this.originY = this.posY;
                    GameCanvas.boss = this;
                }
                break;
            }
            case 1: {
                if (this.cooldownTimer > 0) {
                    this.cooldownTimer -= GameCanvas.frameDelta;
                    break;
                }
                this.state = 2;
                this.animator.play(17, 1);
                break;
            }
            case 2: {
                if (this.animator.isDone()) {
                    int launchX = this.boundingBox[0];
                    int launchY = this.boundingBox[1];
                    // Three discs leave the box's top-left corner at a, a - angleHalf / 4 and a +
                    // angleHalf / 4. Here a is angleHalf plus a random amount up to a sixth of
                    // angleHalf.
                    int startA = GameCanvas.angleHalf + GameCanvas.randomRange(0, GameCanvas.angleHalf / 6);
                    for (int n = 0; n < 3; n++) {
                        this.spawnChild(9, 30, 5, startA, startA, launchX, launchY, false, GameCanvas.player, Tuning.discSpeed);
                        if (n == 0) {
                            startA -= GameCanvas.angleHalf / 4;
                        } else if (n == 1) {
                            startA += GameCanvas.angleHalf / 2;
                        }
                    }
                    this.state = 3;
                    this.animator.play(18, -1);
                    // After attributes[9] it charges at chargeSpeed along moveAngle.
                    this.cooldownTimer = this.attributes[9];
                }
                break;
            }
            case 3: {
                if (this.cooldownTimer > 0) {
                    this.cooldownTimer -= GameCanvas.frameDelta;
                    break;
                }
                this.state = 4;
                this.animator.play(19, -1);
                this.travelSpeed = Tuning.chargeSpeed;
                this.setVelocities(this.travelSpeed, 0, this.moveAngle);
                break;
            }
            case 4: {
                this.updateBoundsSlot();
                // A contact hit skips the turn test for that frame.
                if (Actor.rectsOverlap(GameCanvas.player.boundingBox, Actor.hitRect) && GameCanvas.player.state != 5) {
                    GameCanvas.player.handleEvent(this, 0, 0, 0, this.damage);
                    break;
                }
                // At 15360 beyond the view edge in its travel direction it turns by angleHalf,
                // wrapped by anglePeriod, and faces by heading.
                if (this.posX < GameCanvas.viewBounds[0] - 15360 && this.isFlipped() || this.posX > GameCanvas.viewBounds[2] + 15360 && !this.isFlipped()) {
                    this.moveAngle = (this.moveAngle + GameCanvas.angleHalf) % GameCanvas.anglePeriod;
                    if (this.moveAngle <= GameCanvas.angleThreeQuarter && this.moveAngle >= GameCanvas.angleQuarter) {
                        this.setFlipped(true);
                    } else {
                        this.setFlipped(false);
                    }
                    // Each pass moves the actor a third of the screen height lower. Past the view
                    // bottom it climbs back two thirds and moves at a third of travelSpeed, and
                    // cooldownTimer set to attributes[8] becomes the next wait in state 1.
                    // Example: a height of 240 drops 80 px per pass and climbs 160.
                    this.posY += (GameCanvas.SCREEN_HEIGHT << GameConstants.shift) / 3;
                    if (this.posY > GameCanvas.viewBounds[3]) {
                        this.posY -= (GameCanvas.SCREEN_HEIGHT << GameConstants.shift << 1) / 3;
                        this.state = 5;
                        this.animator.play(15, -1);
                        this.cooldownTimer = this.attributes[8];
                        this.resetVelocity();
                        this.setVelocities(this.travelSpeed / 3, 0, this.moveAngle);
                    } else {
                        this.state = 3;
                        this.animator.play(18, -1);
                        this.cooldownTimer = this.attributes[9];
                    }
                    // updateBounds refreshes the box after the position jump.
                    this.updateBounds();
                }
                break;
            }
            case 5: {
                zoneBox[0] = GameCanvas.viewBounds[2] - 3840 - 15360;
                zoneBox[1] = GameCanvas.viewBounds[1];
                zoneBox[2] = GameCanvas.viewBounds[2] + 3840 - 15360;
                zoneBox[3] = GameCanvas.viewBounds[3];
                if (Actor.pointInRect(this.posX, this.posY, zoneBox)) {
                    this.state = 1;
                    this.animator.play(16, -1);
                    this.setSpeed(0);
                }
                break;
            }
            case 20: {
                if (this.animator.isDone()) {
                    this.executeAction(-2);
                }
                break;
            }
            default:
                break;
        }
        // Death: state 20 with animation 0 and the burst. State 20 removes the actor when the
        // animation ends.
        if (this.health <= 0 && this.state != 20) {
            this.state = 20;
            this.animator.play(0, 1);
            this.playDeathBurst();
        }
    }
}
