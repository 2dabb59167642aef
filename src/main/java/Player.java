public final class Player extends Actor implements GameConstants {
    int hp;
    int maxHp;
    int countdown;
    public static int comboWindow = 1500;
    public static int counter;
    public static int lives = 4;
    public static int spreadLevel = 0;
    public static int rapidLevel = 0;
    public static int laserLevel = 0;
    public static int shieldLevel = 0;
    public int lastHp;
    private int savedX;
    private int savedY;
    public int approachDist = 0;
    public int startOffset = 0;
    public int bonusPoints2;
    public boolean dead = false;
    public int extraValue = 0;
    public int extraCount = 0;
    public int extraTotal = 0;
    public static boolean facingLeft;
    public static boolean dashHeld;
    public static boolean thrown;
    public static int grenades = 2;
    public static Animator scene;
    public int startX;
    public int startY;
    boolean airborne = false;
    private static boolean pauseMenu = false;
    public static boolean invincible = false;
    public static Actor target = null;
    private static boolean canAct = true;
    private Actor nearestEnemy = null;
    public int flashTimer = -1;
    private int chargeTime;
    private int hitCount;
    private int lastInput;
    private boolean running;
    private int cooldown;
    private boolean guarding;
    public boolean marked;

    final void beginFrame() {
        // Flag 0x10000 marks ladder contact from the previous frame. Resetting savedY lets message
        // 33 record the highest ladder top again this frame.
        if (hasFlag(0x10000)) {
            savedY = Integer.MAX_VALUE;
        }
        // Clears the ladder (0x10000) and slide (0x8000) contact flags. Collision messages set
        // them again during this frame.
        clearFlag(0x18000);
        if (canvas.gameState == 7 && canvas.frameCounter2 == 1 && isAirborne() && (collisionFlags & 0x10) != 0 && canvas.boss != null && ((Actor) canvas.boss).state == 104) {
            super.y += 512;
        }
    }

    /**
     * Knock values add to speed through moveToward and friction. The slide speed velZ feeds moveX
     * only when no playerActor exists.
     */
    public final void updateVelocity() {
        int driftStep = 0;
        if (canvas.playerActor == null) {
            driftStep = moveToward(velZ, accelZ);
        }
        if (knockX != 0) {
            applyX(knockX);
            moveX = moveToward(velX, knockX);
        } else {
            moveX = friction(velX);
        }
        moveX += driftStep;
        if (knockY != 0) {
            applyY(knockY);
            moveY = moveToward(velY, knockY);
            return;
        }
        moveY = friction(velY);
    }

    /**
     * Sets the horizontal box from halfWidth and the vertical box per state. Hanging boxes reach
     * downward from the origin and all others reach upward.
     */
    final void updateBounds() {
        int oldTop = bounds[1];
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
        } else if (state == 109 && this.animator.currentAnim == 19) {
            getFrameBox(0, bounds);
        } else if (state == 110 && this.animator.currentAnim == 38) {
            getSlideBox(bounds);
        } else if (state == 128) {
            bounds[1] = -Tuning.rideBoxHeight;
            bounds[3] = 0;
        } else {
            bounds[1] = -Tuning.footOffset;
            bounds[3] = 0;
        }
        int newTop = bounds[1];
        int savedMoveX = this.moveX;
        int savedMoveY = this.moveY;
        // growing upwards: test whether the taller box fits before keeping it
        if (state != 109 && !isClingingState(prevState) && newTop < oldTop) {
            bounds[1] = oldTop;
            // The trial moves the player up by exactly the growth. For example, an old top of
            // -4000 and a new top of -6000 give moveY = -2000.
            this.moveY = newTop - oldTop;
            int blocked = 0;
            cacheState();
            System.arraycopy(bonusPoints, 0, rank, 0, bonusPoints.length);
            int savedTop = this.contactTop;
            int savedBottom = this.contactBottom;
            int savedRight = this.contactRight;
            int savedLeft = this.contactLeft;
            int savedCollision = this.collisionFlags;
            int savedContact = this.contactFlags;
            int savedGrab = this.grabTarget;
            prepareStep();
            boolean again;
            // Collision resolution repeats until resolveStep reports nothing left to resolve.
            // stepCount counts the passes.
            do {
                step();
                again = resolveStep();
                stepCount++;
            } while (again);
            // If resolution shortened the upward move, something above blocks the taller box.
            if (this.moveY != newTop - oldTop) {
                blocked = 1;
            }
            // A blocked grow keeps the old top and returns without restoring moveX, moveY or the
            // contact fields, so the trial's results stay in effect for this frame. A box whose
            // new top is 0 is kept even when blocked.
            if (blocked != 0 && bounds[1] != 0) {
                bounds[1] = oldTop;
                return;
            }
            // On success the taller box is kept and every field the trial touched is put back, so
            // the real move of this frame is not disturbed.
            bounds[1] = newTop;
            this.moveX = savedMoveX;
            this.moveY = savedMoveY;
            this.contactTop = savedTop;
            this.contactBottom = savedBottom;
            this.contactRight = savedRight;
            this.contactLeft = savedLeft;
            this.collisionFlags = savedCollision;
            this.contactFlags = savedContact;
            this.grabTarget = savedGrab;
        }
    }

    /**
     * Runs once per frame. It handles pause and auto-scroll modes, then per-state logic, ladders
     * and slides, climbing, ground checks, aiming and shooting, jumping, camera and death. The
     * order matters: shooting reads the aimSector set earlier in the same frame.
     */
    public final void update() {
        if (type == 1 && canvas.checkCheatCodes()) {
            canvas.hasContinued = true;
            canvas.queueState(20);
        }
        // Only one grenade can be out at a time. thrown is cleared elsewhere.
        if (grenades > 0 && canvas.isKeyPressed(17) && !thrown && !canvas.autoScroll) {
            thrown = true;
            canvas.createObject(59, 30, spriteX, super.y);
            grenades--;
            canvas.playMusic(33);
        }
        if (type == 1 && (canvas.isKeyReleased(17) && canvas.cheatEnabled || canvas.showDebugInfo)) {
            canvas.showDebugInfo = false;
            if (pauseMenu = !pauseMenu) {
                setState(0);
                clearFlag(0x1000);
            }
        }
        // The pause menu freezes physics and moves the player freely with the direction keys, one
        // step per frame.
        if (pauseMenu) {
            stopMotion();
            int offset = 0;
            Actor actor = this;
            if (canvas.isKeyDown(3)) {
                actor.spriteX -= 7679;
                return;
            }
            if (canvas.isKeyDown(4)) {
                actor.spriteX += 7679;
                return;
            }
            if (canvas.isKeyDown(1)) {
                actor.y -= 7679;
                return;
            }
            if (canvas.isKeyDown(2)) {
                actor.y += 7679;
            }
            return;
        }
        setFlag(0x1000);
        // lastHp keeps hp from the start of the frame, and kind 3 event 1 restores it.
        lastHp = hp;
        tick();
        // Auto-scroll mode uses its own reduced state set and returns before normal handling.
        if (canvas.autoScroll) {
            if (canvas.isKeyDown(3)) {
                if (!isFacingRight()) {
                    turnTo(true);
                }
                startRun();
            } else if (canvas.isKeyDown(4)) {
                if (isFacingRight()) {
                    turnTo(false);
                }
                startRun();
            }
            if (canvas.paused2) {
                canvas.active = true;
                return;
            }
            switch (super.state) {
                case 20:
                    canvas.queueState(16);
                    break;
                case 21:
                    // After 2000 ms in state 21, all remaining hp is removed and the death state
                    // follows.
                    if (stateAge >= 2000) {
                        addHealth(-hp);
                        setState(20);
                    }
                    break;
                case 151: {
                    Player self = this;
                    if (canvas.isKeyDown(3)) {
                        if (!self.isFacingRight()) {
                            self.turnTo(true);
                        }
                        self.startRun();
                        break;
                    }
                    if (canvas.isKeyDown(4)) {
                        if (self.isFacingRight()) {
                            self.turnTo(false);
                        }
                        self.startRun();
                        break;
                    }
                    if (canvas.isKeyDown(1)) {
                        if (self.isFacingRight()) {
                            self.turnTo(false);
                        }
                        self.startBlock();
                        break;
                    }
                    self.stopMoving();
                    break;
                }
                case 152: {
                    Actor actor = this;
                    if (isAirborne() && actor.state != 151) {
                        actor.setState(151);
                    }
                    break;
                }
                case 153:
                case 154:
                    startBlock();
                    break;
                case 157: {
                    Player self = this;
                    if (!canvas.isKeyDown(3) && !canvas.isKeyDown(4)) {
                        if (canvas.isKeyDown(1)) {
                            if (self.isFacingRight()) {
                                self.turnTo(false);
                            }
                            self.startBlock();
                            break;
                        }
                        self.stopMoving();
                    }
                    break;
                }
                default:
                    break;
            }
            if (hp <= 0) {
                setState(20);
            }
            return;
        }
        if (type == 1 && canvas.isKeyReleased(16)) {
            debugMode = !(toggleFlag = !toggleFlag);
            Player self = this;
            if (debugMode) {
                int anim = self.animator.currentAnim;
                if (self.state == 0) {
                    self.setState(121);
                    if (self.variant == 1) {
                        self.animator.play(95, -1);
                    }
                } else if (self.state == 102) {
                    if (self.variant == 1) {
                        if (anim != 99) {
                            self.animator.play(99, 1);
                        }
                    } else if (anim != 44) {
                        self.animator.play(44, 1);
                    }
                } else if (self.isCharging()) {
                    if (self.variant == 1) {
                        if (anim != 104) {
                            self.animator.play(104, 1);
                        }
                    } else if (anim != 50) {
                        self.animator.play(50, 1);
                    }
                } else if (self.state == 123) {
                    if (self.variant == 1) {
                        if (anim != 111) {
                            self.animator.play(113, 1);
                        }
                    } else if (anim != 57) {
                        self.animator.play(59, 1);
                    }
                } else if (self.state == 141) {
                    if (self.variant == 1) {
                        if (canvas.player.owner != null && canvas.player.owner.type == 10 && canvas.player.owner.attrs[9] == 1) {
                            if (anim != 115) {
                                self.animator.play(115, 1);
                            }
                        } else if (anim != 113) {
                            self.animator.play(113, 1);
                        }
                    } else if (canvas.player.owner != null && canvas.player.owner.type == 10 && canvas.player.owner.attrs[9] == 1) {
                        if (anim != 61) {
                            self.animator.play(61, 1);
                        }
                    } else if (anim != 59) {
                        self.animator.play(59, 1);
                    }
                } else if (self.state == 132) {
                    if (self.variant == 1) {
                        if (anim != 118) {
                            self.animator.play(118, 1);
                        }
                    } else if (anim != 64) {
                        self.animator.play(64, 1);
                    }
                } else if (self.isSliding() && anim != 106) {
                    self.animator.play(106, -1);
                }
            }
        }
        switch (super.state) {
            case 0:
            case 101:
                // In state 0, paused2 goes to state 122 and skips the rest of this frame.
                if (super.state == 0 && canvas.paused2) {
                    setState(122);
                    return;
                }
                if (type == 1) {
                    tryAttack();
                }
                if (attached) {
                    stepPhysics();
                    canvas.angleTable[slotIndex + 9] += canvas.tickCount / 8;
                }
                break;
            case 1:
                if (type == 1) {
                    velX = rollSpeed(Tuning.walkSpeed);
                }
                if (type == 1) {
                    tryAttack();
                }
                applyWalk(type == 1 ? Tuning.walkSpeed : Speeds.walk);
                break;
            case 2:
                if (type == 1) {
                    if (velY >= 0) {
                        setState(3);
                    }
                    if (attached) {
                        attached = false;
                        canvas.releaseSlot(slotIndex);
                        slotIndex = -1;
                        canvas.player.frameIdx = -1;
                    }
                    readFacingInput(true, false);
                    updateRunSpeed();
                }
                break;
            case 3:
                if (type == 1) {
                    readFacingInput(true, false);
                    updateRunSpeed();
                    approachDist = canvas.toPixel(super.y - startOffset);
                }
                break;
            case 5:
            case 116:
                if (type == 1) {
                    if (!isAirborne()) {
                        readFacingInput(true, false);
                        updateRunSpeed();
                    } else if (this.animator.frame > 4) {
                        stopMotion();
                    }
                    if (this.animator != null && this.animator.isDone()) {
                        if (isGroundState(prevState)) {
                            setState(3);
                            break;
                        }
                        setState(0);
                    }
                }
                break;
            case 20:
                if (canSlide(0)) {
                    clearFlag(0x1000);
                    stopMotion();
                }
                clearFlag(8);
                flashTimer = -1;
                if (this.animator.isDone()) {
                    canvas.queueState(17);
                }
                break;
            case 21:
                if (stateAge >= 2000) {
                    addHealth(-hp);
                    setState(20);
                }
                break;
            case 102:
            case 104:
                if (type == 1) {
                    readFacingInput(false, true);
                    tryJump();
                }
                break;
            case 105:
                velX = rollSpeed(facingLeft ? Tuning.accelLeft : Tuning.accelRight);
                if (type == 1) {
                    tryJump();
                }
                applyWalk(facingLeft ? Tuning.accelLeft : Tuning.accelRight);
                break;
            case 106:
            case 107:
            case 108: {
                setFlag(0x8000);
                Actor grabbed;
                // A missing grab target keeps the state unchanged. A grabbed object that is not of
                // type 2, or has no 0x200 row flag, ends the grab.
                if ((grabbed = canvas.findSpriteById(grabTarget)) != null) {
                    if (grabbed.type != 2) {
                        setState(0);
                    } else {
                        short kind = grabbed.attrs[7];
                        if ((canvas.rowOffsets[kind] & 0x200) == 0) {
                            setState(0);
                        }
                    }
                    turnTo(false);
                }
                break;
            }
            case 109:
            case 110:
                updateBounds();
                break;
            case 111: {
                if (attached) {
                    stepPhysics();
                    canvas.angleTable[slotIndex + 9] += canvas.tickCount / 8;
                }
                targetMask = 99622496878684544L;
                setFrameSlot(10);
                break;
            }
            case 113:
                if (type == 1 && attached) {
                    stepPhysics();
                    canvas.angleTable[slotIndex + 9] += canvas.tickCount / 8;
                }
                break;
            case 119:
                if (type == 1) {
                    approachDist = canvas.toPixel(super.y - startOffset);
                }
                break;
            case 120: {
                setFlag(0x8000);
                Actor grabbed;
                if ((grabbed = canvas.findSpriteById(grabTarget)) != null) {
                    if (grabbed.type != 2) {
                        setState(0);
                    } else {
                        short kind = grabbed.attrs[7];
                        if ((canvas.rowOffsets[kind] & 0x200) == 0) {
                            setState(0);
                        }
                    }
                    turnTo(false);
                }
                break;
            }
            case 121:
                if (type == 1) {
                    if (canvas.paused2) {
                        setState(122);
                        return;
                    }
                    tryAttack();
                }
                if (attached) {
                    stepPhysics();
                    canvas.angleTable[slotIndex + 9] += canvas.tickCount / 8;
                }
                break;
            case 122: {
                if (this.animator.currentAnim == 0 && this.animator.isDone()) {
                    this.animator.play(89, 1);
                    canvas.playMusic(38);
                    return;
                }
                if (this.animator.currentAnim == 89 && this.animator.isDone()) {
                    canvas.active = true;
                }
                return;
            }
            case 123:
            case 124:
            case 125:
                if (type == 1 && attached) {
                    velX = rollSpeed(Tuning.clingSpeed);
                }
                if (type == 1) {
                    Actor actor = this;
                    if (canvas.isKeyDown(3)) {
                        if (actor.isFacingRight()) {
                            if (actor.state != 125) {
                                actor.setState(125);
                            }
                        } else {
                            actor.turnTo(true);
                        }
                    } else if (canvas.isKeyDown(4)) {
                        if (!actor.isFacingRight()) {
                            if (actor.state != 125) {
                                actor.setState(125);
                            }
                        } else {
                            actor.turnTo(false);
                        }
                    } else if (!canvas.isKeyDown(2) && !canvas.isKeyDown(13) && !canvas.isKeyDown(15)) {
                        actor.stopMotion();
                        if (actor.state != 123) {
                            actor.setState(123);
                        }
                    } else {
                        actor.setState(3);
                        if (actor.attached) {
                            actor.attached = false;
                            canvas.releaseSlot(actor.slotIndex);
                            actor.frameIdx = -1;
                            actor.slotIndex = -1;
                        }
                    }
                    Actor mover = actor;
                    // A non-negative angle entry 2 marks the attached slot as movable. A blocked
                    // move is undone exactly and the player drops.
                    if (actor.attached && canvas.angleTable[mover.slotIndex + 2] >= 0) {
                        mover.stepPhysics();
                        mover.moveAttached(mover.velX);
                        canvas.angleTable[mover.slotIndex + 8] += mover.velX;
                        canvas.angleTable[mover.slotIndex + 9] += canvas.tickCount / 8;
                        if (!mover.isBlockedLeft() && !mover.isBlockedRight()) {
                            if (mover.attached && !mover.checkAttached()) {}
                        } else {
                            mover.moveAttached(-mover.velX);
                            canvas.angleTable[mover.slotIndex + 8] -= mover.velX;
                            canvas.angleTable[mover.slotIndex + 9] -= canvas.tickCount / 8;
                            mover.setState(3);
                            if (mover.attached) {
                                mover.attached = false;
                                canvas.releaseSlot(mover.slotIndex);
                                mover.frameIdx = -1;
                                mover.slotIndex = -1;
                            }
                        }
                    }
                }
                applyWalk(Tuning.clingSpeed);
                break;
            case 127:
                clearFlag(0x1000);
                knockY = 0;
                velY = 0;
                break;
            case 130:
                if (readFacingInput(true, false)) {
                    setRunSpeed(rollSpeed(Tuning.walkSpeed));
                }
                if (velX != 0) {
                    turnTo(velX <= 0);
                }
                break;
            case 131:
                clearFlag(0x1000);
                moveY = 0;
                knockY = 0;
                velY = 0;
                this.moveX = 0;
                knockX = 0;
                velX = 0;
                break;
            case 132:
                clearFlag(0x1000);
                moveY = 0;
                knockY = 0;
                velY = 0;
                this.moveX = 0;
                knockX = 0;
                velX = 0;
                break;
            case 135:
                if (knockX != 0 && stateAge > 1000) {
                    knockX = 0;
                }
                break;
            case 139:
                if (canvas.isKeyPressed(5)) {
                    countdown = countdown;
                    this.animator.play(94, 1);
                    canvas.playMusic(-1);
                } else {
                    if (this.animator.currentAnim == 94 && this.animator.isDone()) {
                        this.animator.play(93, -1);
                    }
                    if (countdown > 0) {
                        countdown = countdown;
                    } else {
                        setState(5);
                    }
                }
                if (countdown > 100) {
                    setState(0);
                }
                break;
            case 141:
                clearFlag(0x1000);
                if (type == 1) {
                    if (((Actor) owner).state == 4 || ((Actor) owner).state == 6) {
                        if (!canvas.isKeyPressed(7) && !canvas.isKeyPressed(9)) {
                            if (canvas.isKeyPressed(2) || canvas.isKeyPressed(14)) {
                                setState(3);
                                super.y += Tuning.dropOffset;
                            }
                        } else {
                            setState(2);
                            running = false;
                            int jumpInput;
                            if ((jumpInput = readAttackInput()) == 7) {
                                turnTo(true);
                                if (!facingLeft) {
                                    velX = rollSpeed(Tuning.sprintSpeed);
                                    this.animator.play(15, -1);
                                    running = true;
                                } else {
                                    velX = rollSpeed(Tuning.runSpeed);
                                }
                            } else if (jumpInput == 9) {
                                turnTo(false);
                                if (!facingLeft) {
                                    velX = rollSpeed(Tuning.sprintSpeed);
                                    this.animator.play(15, -1);
                                    running = true;
                                } else {
                                    velX = rollSpeed(Tuning.runSpeed);
                                }
                            }
                        }
                    }
                    if (!canvas.isKeyPressed(3) && !canvas.isKeyPressed(10)) {
                        if (!canvas.isKeyPressed(4) && !canvas.isKeyPressed(12)) {
                            break;
                        }
                        turnTo(false);
                        break;
                    }
                    turnTo(true);
                }
                break;
            default:
                break;
        }
        // The death states 20 to 22 skip all movement and input below.
        if (super.state >= 20 && super.state <= 22) {
            return;
        }
        if (!facingLeft) {
            Player self = this;
            if (!hasFlag(0x10000)) {
                if (self.state == 129 || self.state == 130) {
                    self.setState(0);
                }
            } else if (!canvas.isKeyDown(1) && !canvas.isKeyDown(7) && !canvas.isKeyDown(9) && (!dashHeld || !canvas.isKeyDown(3) && !canvas.isKeyDown(4))) {
                if ((self.state == 0 || self.state == 3 || self.state == 129 || self.state == 130) && self.velY >= 0) {
                    self.setState(130);
                    if (self.readFacingInput(true, false)) {
                        self.setRunSpeed(self.rollSpeed(Tuning.runSpeed));
                    } else {
                        self.setRunSpeed(0);
                    }
                    if (self.isAirborne()) {
                        // On the ground, facing follows the slope angle folded into a half turn.
                        self.turnTo((self.angle + canvas.anglePeriod) % canvas.angleHalf > canvas.angleQuarter);
                        if (self.readFacingInput(true, false)) {
                            self.setState(1);
                        }
                    }
                }
            } else {
                // State 129 is re-entered unless it is already active while blinking with speed
                // and knock of opposite signs. This lets the damage blink survive.
                if (self.state != 129 || self.flashTimer <= 0 || self.flashTimer >= 0 && canvas.sameSign(self.velY, self.knockY)) {
                    self.setState(129);
                }
                self.clearFlag(0x1000);
                if (self.readFacingInput(true, false)) {
                    self.setRunSpeed(self.rollSpeed(Tuning.ladderWalkSpeed));
                } else {
                    self.setRunSpeed(0);
                }
                // Keeps the feet from rising above the highest ladder top recorded this frame.
                if (self.y + Tuning.footOffset <= self.savedY) {
                    self.moveY = 0;
                    self.knockY = 0;
                    self.velY = 0;
                    self.y = self.savedY - Tuning.footOffset;
                }
            }
            Player mover = this;
            if (hasFlag(0x8000)) {
                if (!canvas.isKeyDown(3) && !canvas.isKeyDown(10)) {
                    if (!canvas.isKeyDown(4) && !canvas.isKeyDown(12)) {
                        if (mover.state != 106 && mover.state != 120) {
                            mover.setState(106);
                        }
                    } else if (mover.worldBox[2] <= (canvas.cameraX + 800) << 8 && mover.state != 108) {
                        mover.setState(108);
                    }
                } else if (mover.worldBox[0] >= canvas.cameraX << 8 && mover.state != 107) {
                    mover.setState(107);
                }
            }
            if (canvas.playerActor != null && ((Actor) canvas.playerActor).state == 1 && canvas.playerActor.attrs[8] == 5) {
                if (mover.hasFlag(0x8000)) {
                    mover.stopMotion();
                    if (mover.state == 107) {
                        mover.pushTargetX = -6;
                        mover.pushX = -6;
                        if (mover.worldBox[0] <= canvas.cameraX << 8 || mover.worldBox[0] <= (canvas.cameraX + canvas.playerActor.attrs[10]) << 8) {
                            mover.pushTargetX = 0;
                            mover.pushX = 0;
                        }
                    } else if (mover.state == 108) {
                        mover.pushTargetX = 6;
                        mover.pushX = 6;
                        if (mover.worldBox[2] >= (canvas.cameraX + 800 - 100) << 8) {
                            mover.pushTargetX = 0;
                            mover.pushX = 0;
                        }
                    } else {
                        mover.pushTargetX = 0;
                        mover.pushX = 0;
                    }
                }
            } else {
                if (mover.bonusPoints2 != 0) {
                    canvas.player.addScore(mover.bonusPoints2);
                    mover.bonusPoints2 = 0;
                }
                if (mover.hasFlag(0x8000)) {
                    if (!mover.isSliding() && mover.state != 101 && mover.state != 111 && mover.state != 113 && mover.state != 114) {
                        mover.velZ = 0;
                        mover.accelZ = 0;
                    } else {
                        mover.accelZ = mover.scaleSpeed(Tuning.slideAccel);
                        // accelZ is per second, scaled by the frame time in ms. For example, 2000
                        // * 50 / 1000 adds 100.
                        mover.velZ += mover.accelZ * canvas.frameDelta / 1000;
                        if (mover.velZ > 0 && mover.velZ > Tuning.maxSlideSpeed) {
                            mover.velZ = Tuning.maxSlideSpeed;
                        } else if (mover.velZ < 0 && Math.abs(mover.velZ) > Tuning.maxSlideSpeed) {
                            mover.velZ = -Tuning.maxSlideSpeed;
                        }
                        // While sliding, speed is held at least at minSlideSpeed and its sign is
                        // kept. A velZ of exactly 0 becomes -minSlideSpeed.
                        if (Math.abs(mover.velZ) < Tuning.minSlideSpeed) {
                            mover.velZ = mover.velZ > 0 ? Tuning.minSlideSpeed : -Tuning.minSlideSpeed;
                        }
                    }
                    if (mover.state == 107) {
                        // State 107 halves the slide speed and 108 multiplies it by 1.5 (for
                        // example, 400 * 3 >> 1 = 600).
                        mover.velZ >>= 1;
                    } else if (mover.state == 108) {
                        mover.velZ = mover.velZ * 3 >> 1;
                    }
                } else {
                    if (mover.velZ > 0) {
                        mover.accelZ = -Tuning.slideFriction;
                    } else if (mover.velZ < 0) {
                        mover.accelZ = Tuning.slideFriction;
                    }
                    mover.velZ += mover.accelZ * canvas.frameDelta / 1000;
                    // Once friction has pushed the speed past zero, the signs match and both
                    // values are zeroed, so friction cannot reverse the slide.
                    if (canvas.sameSign(mover.velZ, mover.accelZ)) {
                        mover.accelZ = 0;
                        mover.velZ = 0;
                    }
                }
            }
            if (type == 1) {
                Player climber = this;
                if (!hasFlag(0x200000)) {
                    if (isStanding(climber.state)) {
                        climber.setState(0);
                    }
                } else if (climber.state != 128) {
                    if ((canvas.boss != null && canvas.boss.isRising() || canvas.paused2) && climber.state != 3) {
                        climber.setState(3);
                    } else {
                        if (!isStanding(climber.state)) {
                            climber.setState(131);
                        }
                        climber.clearFlag(0x1000);
                        climber.moveY = 0;
                        climber.knockY = 0;
                        climber.velY = 0;
                        if (!canvas.isKeyDown(11) && !canvas.isKeyDown(5)) {
                            if (!canvas.isKeyDown(1) && !canvas.isKeyDown(8) && (!climber.isFacingRight() || !canvas.isKeyDown(3) && !canvas.isKeyDown(7))
                                    && (climber.isFacingRight() || !canvas.isKeyDown(4) && !canvas.isKeyDown(9)) && (!dashHeld || !canvas.isKeyDown(3) && !canvas.isKeyDown(4))) {
                                if (!canvas.isKeyPressed(2) && !canvas.isKeyPressed(14)) {
                                    if (!canvas.isKeyDown(2) && !canvas.isKeyDown(14)) {
                                        if (climber.isFacingRight() && (canvas.isKeyPressed(4) || canvas.isKeyPressed(12) || canvas.isKeyPressed(9))
                                                || !climber.isFacingRight() && (canvas.isKeyPressed(3) || canvas.isKeyPressed(10) || canvas.isKeyPressed(7))) {
                                            climber.setState(135);
                                            if (climber.isFacingRight()) {
                                                climber.turnTo(false);
                                            } else {
                                                climber.turnTo(true);
                                            }
                                            climber.velX = climber.rollSpeed(Tuning.runSpeed);
                                            climber.knockX = climber.rollSpeed(Tuning.dodgeAccel);
                                            climber.velY = Tuning.shortJumpSpeed;
                                            climber.clearFlag(0x200000);
                                        } else if (climber.state != 132 && !climber.isHeavyAttack()) {
                                            climber.setState(132);
                                        }
                                    } else {
                                        if (climber.state != 134 || climber.flashTimer <= 0 || climber.flashTimer >= 0 && canvas.sameSign(climber.velY, climber.knockY)) {
                                            // Climbing up past the ladder bottom lands the player
                                            // and releases the ladder. Otherwise the faster climb
                                            // (0x400000) is used when climb keys are bound.
                                            if (climber.state != 134 && climber.worldBox[3] >= climber.bounds2) {
                                                climber.moveY = 0;
                                                climber.knockY = 0;
                                                climber.velY = 0;
                                                climber.setState(3);
                                                climber.clearFlag(0x200000);
                                            } else {
                                                climber.setState(134);
                                                if (climber.canvasKey(2) != -1 || climber.canvasKey(14) != -1) {
                                                    climber.setFlag(0x400000);
                                                }
                                            }
                                        }
                                        climber.velY = -Tuning.climbSpeed;
                                        if (climber.hasFlag(0x400000)) {
                                            climber.velY = -(2 * Tuning.climbSpeed);
                                            climber.animator.play(28, -1);
                                        }
                                        climber.setRunSpeed(0);
                                        // bounds2 of 0 means no lower limit.
                                        if (climber.worldBox[3] >= climber.bounds2 && climber.bounds2 != 0) {
                                            if (climber.hasFlag(0x400000)) {
                                                climber.clearFlag(0x400000);
                                                climber.animator.play(27, -1);
                                            }
                                            climber.moveY = 0;
                                            climber.knockY = 0;
                                            climber.velY = 0;
                                            climber.y = climber.bounds2;
                                        }
                                    }
                                } else if (climber.worldBox[3] >= climber.bounds2) {
                                    climber.moveY = 0;
                                    climber.knockY = 0;
                                    climber.velY = 0;
                                    climber.setState(3);
                                    climber.clearFlag(0x200000);
                                }
                            } else {
                                if (climber.state != 133 || climber.flashTimer <= 0 || climber.flashTimer >= 0 && canvas.sameSign(climber.velY, climber.knockY)) {
                                    climber.setState(133);
                                }
                                climber.velY = Tuning.climbSpeed;
                                climber.setRunSpeed(0);
                                // bounds1 of 0 means no upper limit. At the top, the box is placed
                                // so its top edge sits on bounds1.
                                if (climber.worldBox[1] <= climber.bounds1 && climber.bounds1 != 0) {
                                    climber.moveY = 0;
                                    climber.knockY = 0;
                                    climber.velY = 0;
                                    climber.y = climber.bounds1 + (climber.worldBox[3] - climber.worldBox[1]);
                                }
                            }
                        }
                    }
                }
            }
        }
        updateMovement();
        dashHeld = false;
        if (type == 1 || attached) {
            Player self = this;
            // Ground handling skips attached, airborne and cutscene states.
            if (!attached && !self.isAirborne() && !canvas.autoScroll && self.state != 139 && self.state != 142) {
                if (!self.attached && !self.isClinging() && self.state != 127 && self.state != 109 && self.state != 110
                        && self.state != 145 && self.state != 126 && self.state != 8) {
                    if (!self.isAirborne() && self.state != 130 && self.state != 129 && !isStanding(self.state) && self.state != 2
                            && self.state != 135 && (self.state != 5 || self.velY >= 0) && !self.isDodgeState()) {
                        Actor actor = self;
                        if (!(self.state != 2 && actor.state != 129 && !isStanding(actor.state) ? actor.isFallingState() : false)) {
                            if (self.state != 3 && !isStanding(self.state) && self.state != 119 && self.state != 104) {
                                self.setState(3);
                            }
                            if (self.state == 3 && self.approachDist > 450 && self.animator.currentAnim != 17 && !debugMode) {
                                self.animator.play(17, -1);
                            }
                        }
                    }
                } else if (self.state == 110) {
                    if (self.animator.frame < self.animator.frameCount() - 2) {
                        self.clearFlag(0x1000);
                        self.knockY = 0;
                        self.velY = 0;
                    }
                } else {
                    self.clearFlag(0x1000);
                    self.knockY = 0;
                    self.velY = 0;
                }
                // Fall speed is capped except in the hurt state 5.
                if (self.velY > Tuning.maxFallSpeed && self.state != 5) {
                    self.velY = Tuning.maxFallSpeed;
                }
                // In forced-scroll mode 5, the player is clamped between the scroll edge (cameraX
                // plus attrs[10]) and 100 pixels before the right screen edge.
                if (canvas.playerActor != null && ((Actor) canvas.playerActor).state == 1 && canvas.playerActor.attrs[8] == 5) {
                    if (self.worldBox[0] > canvas.cameraX << 8 && self.worldBox[0] > (canvas.cameraX + canvas.playerActor.attrs[10]) << 8
                            || self.velX >= 0 && self.knockX >= 0) {
                        if (self.worldBox[2] >= (canvas.cameraX + 800 - 100) << 8 && (self.velX > 0 || self.knockX > 0)) {
                            self.moveX = 0;
                            self.knockX = 0;
                            self.velX = 0;
                            self.spriteX = ((canvas.cameraX + 800 - 100) << 8) - Tuning.halfWidth;
                        }
                    } else {
                        self.moveX = 0;
                        self.knockX = 0;
                        self.velX = 0;
                        self.spriteX = ((canvas.cameraX + canvas.playerActor.attrs[10]) << 8) + Tuning.halfWidth;
                    }
                }
            }
        }
        if (!facingLeft) {
            Player self = this;
            if (!hasFlag(0x10000) && self.state != 109 && self.state != 110 && self.state != 145 && self.state != 8
                    && self.state != 126) {
                Player shooter = self;
                if (!isIdleState(self.state) && self.state != 150 && self.state != 139 && self.state != 140) {
                    if (self.type == 1) {
                        Player aimer = self;
                        if ((self.state != 113 && aimer.state != 118 || debugMode) && (aimer.isAttacking() || aimer.isShootState() || aimer.isCharging()
                                || aimer.isGrabbing() || aimer.isSlashState() || aimer.isSliding() || aimer.state == 136 || aimer.state == 102)) {
                            // Resetting to -1 forces the target search below to run every frame.
                            self.thrownMark = -1;
                            if (self.thrownMark == -1) {
                                int stateBefore = self.state;
                                targetMask = 99622496878684544L;
                                self.nearestEnemy = self.findTarget();
                                if (self.nearestEnemy != null) {
                                    if (self.state == 111) {
                                        // atan2Fixed returns a 256-step angle, and *360>>8
                                        // converts it to degrees. For example, 64 becomes 90. The
                                        // vertical term compares the box midpoints.
                                        self.thrownMark = canvas.atan2Fixed(self.nearestEnemy.spriteX - self.spriteX,
                                                self.bonusPoints[1] + self.bonusPoints[3] - (self.nearestEnemy.bonusPoints[1] + self.nearestEnemy.bonusPoints[3]) >> 1) * 360
                                                >> 8;
                                    } else {
                                        self.thrownMark = self.angleTo(self.nearestEnemy);
                                    }
                                } else {
                                    self.thrownMark = 0;
                                }
                            }
                            self.aimSector = angleToSector(self.thrownMark);
                        }
                    }
                    if (!self.isAirborne() && (!self.attached || canvas.slotStates[canvas.player.frameIdx + 3] != 3)) {
                        if (self.isGrabbing()) {
                            Player grabber = self;
                            if (self.attached) {
                                grabber.stepPhysics();
                                canvas.angleTable[grabber.slotIndex + 9] += canvas.tickCount / 8;
                            }
                            if (canAct) {
                                if (debugMode) {
                                    if (grabber.state == 123) {
                                        int sector = grabber.aimSector;
                                        if (grabber.aimSector != 1 && grabber.aimSector != 2) {
                                            if (grabber.aimSector == 3) {
                                                sector = 2;
                                            } else if (grabber.aimSector == 4 || grabber.aimSector == 5) {
                                                sector = 3;
                                            }
                                        } else {
                                            sector = 1;
                                        }
                                        int anim;
                                        if (grabber.aimSector == 6) {
                                            anim = 61;
                                        } else {
                                            anim = sector + 57;
                                        }
                                        if (grabber.animator.isDone()) {
                                            grabber.animator.play(anim, 1);
                                        }
                                        // Advancing by the duration less one jumps the animation
                                        // to its last frame.
                                        grabber.animator.index += grabber.animator.duration() - 1;
                                    }
                                } else if (canvas.isKeyDown(5) && (comboWindow > 0 || grabber.variant > 0)) {
                                    grabber.setState(115);
                                    grabber.readFacingInput(true, true);
                                } else if (grabber.state == 115) {
                                    grabber.setState(123);
                                    grabber.animator.index += grabber.animator.duration() - 1;
                                }
                            }
                            if (!canvas.isKeyDown(5)) {
                                canAct = true;
                            }
                        } else if (self.isSlashState()) {
                            Actor actor = self;
                            if (canAct) {
                                if (debugMode) {
                                    if (actor.state == 141) {
                                        int sector = actor.aimSector;
                                        if (actor.aimSector != 1 && actor.aimSector != 2) {
                                            if (actor.aimSector == 3) {
                                                sector = 2;
                                            } else if (actor.aimSector == 4 || actor.aimSector == 5) {
                                                sector = 3;
                                            }
                                        } else {
                                            sector = 1;
                                        }
                                        int anim;
                                        if (actor.aimSector == 6) {
                                            anim = 61;
                                        } else {
                                            anim = sector + 57;
                                        }
                                        if (actor.animator.isDone()) {
                                            actor.animator.play(anim, 1);
                                        }
                                        actor.animator.index += canvas.frameDelta;
                                    }
                                } else if (canvas.isKeyDown(5) && (comboWindow > 0 || actor.variant > 0)) {
                                    actor.setState(116);
                                    actor.animator.index += actor.animator.duration() - 1;
                                } else if (actor.state == 116) {
                                    actor.setState(141);
                                }
                            }
                            if (!canvas.isKeyDown(5)) {
                                canAct = true;
                            }
                        } else if (self.isShootState()) {
                            Player charger = self;
                            if (debugMode) {
                                if (charger.state == 132) {
                                    int sector = charger.aimSector;
                                    if (charger.aimSector != 1 && charger.aimSector != 2) {
                                        if (charger.aimSector == 3) {
                                            sector = 2;
                                        } else if (charger.aimSector == 4 || charger.aimSector == 5) {
                                            sector = 3;
                                        }
                                    } else {
                                        sector = 1;
                                    }
                                    int anim;
                                    if (charger.aimSector == 6) {
                                        anim = 66;
                                    } else {
                                        anim = sector + 62;
                                    }
                                    if (charger.animator.isDone()) {
                                        charger.animator.play(anim, 1);
                                    }
                                    charger.animator.index += canvas.frameDelta;
                                    new StringBuffer().append("s_targetIndex1: ").append(charger.aimSector);
                                }
                            } else if (canvas.isKeyDown(5)) {
                                charger.chargeTime += canvas.frameDelta;
                                if (canAct && !charger.isHeavyAttack() && charger.state != 136) {
                                    charger.setState(136);
                                }
                            } else {
                                charger.chargeTime = 0;
                                canAct = true;
                            }
                        } else {
                            self.handleIdle();
                        }
                    } else if (self.type == 1) {
                        Player jumper = self;
                        if (debugMode) {
                            if (jumper.state == 102) {
                                if (jumper.variant == 1) {
                                    int anim = 99;
                                    if (jumper.aimSector > 3) {
                                        jumper.aimSector = 3;
                                    }
                                    if (jumper.aimSector != 1 && jumper.aimSector != 2) {
                                        if (jumper.aimSector == 0) {
                                            anim = 101;
                                        }
                                    } else {
                                        anim = 100;
                                    }
                                    if (jumper.animator.isDone() || jumper.animator.currentAnim < 99 || jumper.animator.currentAnim > 101
                                            || jumper.animator.currentAnim != anim) {
                                        jumper.animator.play(anim, 1, true);
                                    }
                                } else {
                                    int anim = 44;
                                    if (jumper.aimSector > 3) {
                                        jumper.aimSector = 3;
                                    }
                                    if (jumper.aimSector != 1 && jumper.aimSector != 2) {
                                        if (jumper.aimSector == 0) {
                                            anim = 46;
                                        }
                                    } else {
                                        anim = 45;
                                    }
                                    if (jumper.animator.isDone() || jumper.animator.currentAnim < 44 || jumper.animator.currentAnim > 46
                                            || jumper.animator.currentAnim != anim) {
                                        jumper.animator.play(anim, 1, true);
                                    }
                                }
                            }
                        } else if (canvas.isKeyDown(5)) {
                            targetMask = 99622496878684544L;
                            jumper.nearestEnemy = jumper.findTarget();
                            int distLeft = 0;
                            int distRight = 0;
                            if (jumper.nearestEnemy != null) {
                                distLeft = Math.abs(jumper.nearestEnemy.bonusPoints[0] - jumper.spriteX);
                                distRight = Math.abs(jumper.nearestEnemy.bonusPoints[2] - jumper.spriteX);
                            }
                            int right = distRight;
                            int left = distLeft;
                            int min = Math.min(distLeft, right);
                            if (jumper.attrs[7] == 1 && jumper.nearestEnemy != null && jumper.nearestEnemy.type != 33 && min < Tuning.meleeRange && (jumper.nearestEnemy.bonusPoints[1]
                                    > jumper.bonusPoints[1] && jumper.nearestEnemy.bonusPoints[1] < jumper.bonusPoints[3]
                                    || jumper.nearestEnemy.bonusPoints[3] > jumper.bonusPoints[1] && jumper.nearestEnemy.bonusPoints[3] < jumper.bonusPoints[3])
                                    && (jumper.nearestEnemy.spriteX > jumper.spriteX && !jumper.isFacingRight() || jumper.nearestEnemy.spriteX <= jumper.spriteX && jumper.isFacingRight())) {
                                if (jumper.isRising() && jumper.state != 112) {
                                    jumper.setState(118);
                                }
                                if (!jumper.isRising() && jumper.state != 111) {
                                    jumper.setState(111);
                                }
                            } else if (jumper.state != 103 && jumper.isRising() && jumper.state != 118) {
                                jumper.setState(118);
                            } else if (jumper.isSliding() && jumper.state != 120) {
                                jumper.setState(120);
                            } else if (!jumper.isRising() && !jumper.isSliding() && jumper.state != 113) {
                                jumper.setState(113);
                            }
                        }
                    }
                }
            }
        }
        if (type == 1) {
            updateShooting();
            updateJump();
        }
        applySlope();
        if (type == 1) {
            updateCamera();
            checkOutOfBounds();
        }
        updateFlash();
        if (hp <= 0) {
            setState(20);
        }
    }

    /**
     * A grounded run starts at a third of walk speed.
     */
    private boolean startRun() {
        velX = rollSpeed(Tuning.walkSpeed / 3);
        applyWalk(type == 1 ? Tuning.walkSpeed : Speeds.walk);
        return true;
    }

    private boolean startBlock() {
        if (isAirborne() && super.state != 153 && super.state != 154 && super.state != 155) {
            setState(153);
        }
        return true;
    }

    /**
     * Returns whether the player is grounded. Down input enters crouch (156) unless already in
     * 157, and otherwise goes to 158 unless already in 151.
     */
    private boolean stopMoving() {
        velX = 0;
        if (isAirborne()) {
            int chargeInput = readChargeInput();
            if (!facingLeft && chargeInput != -1) {
                int pending = 1;
                Actor actor = this;
                if (!hasFlag(0x200000) && canvas.isKeyDown(14)) {
                    actor.turnTo(true);
                }
                if (super.state != 157) {
                    setState(156);
                }
            } else if (super.state != 151) {
                setState(158);
            }
            return true;
        }
        return false;
    }

    /**
     * A direction matching the facing walks. An opposite direction turns first and the walk begins
     * on a later frame. Returns true on the ground.
     */
    private boolean tryAttack() {
        if (canvas.isKeyDown(3)) {
            if (isFacingRight()) {
                return walk();
            }
            turnTo(true);
        } else if (canvas.isKeyDown(4)) {
            if (!isFacingRight()) {
                return walk();
            }
            turnTo(false);
        }
        Player self = this;
        if (attached) {
            self.stepPhysics();
            canvas.angleTable[self.slotIndex + 9] += canvas.tickCount / 8;
            if (debugMode) {
                if (self.state != 121 && self.state != 101) {
                    self.setState(121);
                }
            } else if (self.state != 0 && self.state != 101) {
                self.setState(0);
            }
        }
        if (self.isAirborne()) {
            int chargeInput = readChargeInput();
            if (!facingLeft && chargeInput != -1) {
                self.readFacingInput(false, true);
                self.setState(104);
            } else if (debugMode) {
                if (self.state != 121 && self.state != 101) {
                    self.setState(121);
                }
            } else if (self.state != 0 && self.state != 101) {
                self.setState(0);
            }
            return true;
        }
        return false;
    }

    private boolean walk() {
        if (isAirborne()) {
            if (super.state != 1) {
                setState(1);
            }
        } else if (attached) {
            if (super.state != 1) {
                setState(1);
            }
            if (canvas.angleTable[slotIndex + 2] < 0) {
                return true;
            }
            stepPhysics();
            moveAttached(velX);
            canvas.angleTable[slotIndex + 8] += velX;
            canvas.angleTable[slotIndex + 9] += canvas.tickCount / 8;
            if (attached && !checkAttached()) {
                return true;
            }
        }
        return true;
    }

    /**
     * paused2 forces state 103 and returns false. Otherwise a direction matching the facing moves
     * in the air.
     */
    private boolean tryJump() {
        if (canvas.paused2) {
            if (super.state != 103) {
                setState(103);
            }
            return false;
        }
        if (canvas.isKeyDown(3) || canvas.isKeyDown(13)) {
            if (isFacingRight()) {
                return startAirMove();
            }
            turnTo(true);
        } else if (canvas.isKeyDown(4) || canvas.isKeyDown(15)) {
            if (!isFacingRight()) {
                return startAirMove();
            }
            turnTo(false);
        }
        Player self = this;
        if (isAirborne()) {
            if (self.readAttackInput() != -1 && self.state == 102) {
                self.setState(103);
            }
            return true;
        }
        return false;
    }

    private boolean startAirMove() {
        if (isAirborne() && super.state != 105) {
            setState(105);
        }
        return true;
    }

    /**
     * Adds amount to hp and clamps the result to the range 0..maxHp. Damage (negative amount) is
     * ignored while invincible, and every change, healing included, is ignored while cheatEnabled
     * is set.
     */
    public final void addHealth(int amount) {
        if (invincible && amount < 0) {
            return;
        }
        if (canvas.cheatEnabled) {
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

    /**
     * Knockback only applies in dodge states or on the ground, and not while grabbing an object of
     * type 38. Source types 11 and 45 push twice as far as 14, 17, 25 and 49.
     */
    private void applyKnockback(Actor source) {
        if (!isDodgeState() && (!isAirborne() || grabTarget > 0 && canvas.findSpriteById(canvas.player.grabTarget).type == 38)) {
            return;
        }
        switch (source.type) {
            case 11:
            case 45:
                if (source.spriteX >= spriteX) {
                    velX = -2 * Tuning.knockbackX;
                    turnTo(false);
                } else {
                    velX = 2 * Tuning.knockbackX;
                    turnTo(true);
                }
                if (velX != 0) {
                    // knockX opposes velX, so the push slows down over time.
                    knockX = velX > 0 ? -Tuning.knockbackY : Tuning.knockbackY;
                }
                break;
            case 14:
            case 17:
            case 25:
            case 49:
                if (source.spriteX >= spriteX) {
                    velX = -Tuning.knockbackX;
                    turnTo(false);
                } else {
                    velX = Tuning.knockbackX;
                    turnTo(true);
                }
                if (velX != 0) {
                    knockX = velX > 0 ? -Tuning.knockbackY : Tuning.knockbackY;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Fire origin is the spriteX/y position offset by the frame's fire rectangle. The first point
     * is the top-left corner and the second is the bottom-right. A zero-width rectangle fires
     * nothing.
     */
    private void fireWeapon(int anim, int baseAngle, int spread) {
        int fireX = this.spriteX;
        int fireY = super.y;
        int fireX2 = this.spriteX;
        int fireY2 = super.y;
        int bulletKind = 0;
        if (type == 1) {
            switch (variant) {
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
            getFireRect(rank);
            if (rank != null) {
                int left = rank[0];
                int top = rank[1];
                int right = rank[2];
                int bottom = rank[3];
                fireX += left;
                fireX2 += right;
                fireY += top;
                fireY2 += bottom;
            }
        }
        if (rank[2] != rank[0]) {
            if (attrs[7] == 1 && type == 1) {
                spawnBullet(bulletKind, anim, baseAngle - spread, baseAngle + spread, fireX, fireY, Tuning.bulletSpeed);
                return;
            }
            if (type == 1) {
                switch (variant) {
                    case 1:
                        spawnBullet(4, anim, baseAngle, baseAngle, fireX, fireY, Tuning.bulletSpeed);
                        return;
                    case 2:
                        spawnBullet(3, anim, baseAngle, baseAngle, fireX, fireY, Tuning.bulletSpeed);
                        return;
                    default:
                        // The default weapon fires at most once per 150 ms. The extra barrels at
                        // spreadLevel 1 and 2 share that same check.
                        if (attackTimer < 150) {
                            return;
                        }
                        attackTimer = 0;
                        spawnBullet(0, anim, baseAngle - spread, baseAngle + spread, fireX, fireY, Tuning.bulletSpeed);
                        if (spreadLevel > 0) {
                            spawnBullet(0, anim, baseAngle - spread, baseAngle + spread, fireX2, fireY2, Tuning.bulletSpeed);
                        }
                        if (spreadLevel >= 2) {
                            // The shift binds after the addition, so this is the midpoint of the
                            // two fire heights. For example, 1000 and 3000 give 2000.
                            spawnBullet(0, anim, baseAngle - spread, baseAngle + spread, fireX2, fireY2 + fireY >> 1, Tuning.bulletSpeed);
                        }
                        break;
                }
            }
        }
    }

    /**
     * Each weapon kind has its own rate limit, read from attackTimer: 200 ms, or 400 ms for kind 4
     * (266 ms at rapidLevel 2 or more). A call inside the limit returns null and spawns nothing.
     */
    private Actor spawnBullet(int weaponKind, int anim, int minAngle, int maxAngle, int posX, int posY, int speed) {
        int sound = 13;
        if (attrs[7] == 1 && type == 1) {
            if (attackTimer < 200) {
                return null;
            }
            attackTimer = 0;
            sound = 29;
        } else if (weaponKind == 4) {
            speed = 0;
            int delay = 400;
            if (rapidLevel >= 2) {
                delay = 266;
            }
            if (attackTimer < delay) {
                return null;
            }
            attackTimer = 0;
            sound = 41;
        } else if (weaponKind == 3) {
            if (attackTimer < 200) {
                return null;
            }
            attackTimer = 0;
            sound = 29;
        }
        if (variant == 2) {
            if (laserLevel == 1) {
                anim = 10;
            } else if (laserLevel >= 2) {
                anim = 11;
            } else {
                anim = 9;
            }
        }
        Actor bullet = canvas.createObject(49, 26, 0, 0);
        if (weaponKind == 4) {
            bullet.animator.play(anim, 1);
            // The level values index the weapon tables directly, so rapidLevel, laserLevel and
            // spreadLevel must stay within those tables' lengths.
            bullet.ownerLimit = WeaponTables.rapidValues[rapidLevel];
        } else if (weaponKind == 3) {
            bullet.animator.play(anim, -1);
            bullet.ownerLimit = WeaponTables.laserValues[laserLevel];
        } else {
            bullet.animator.play(anim, -1);
            bullet.ownerLimit = WeaponTables.spreadValues[spreadLevel];
        }
        canvas.playSound(0, sound, false);
        bullet.weaponKind = weaponKind;
        // A standing player is turned around before launch and turned back afterwards, so the
        // bullet sees the opposite facing.
        if (isStanding(super.state)) {
            if (isFacingRight()) {
                turnTo(false);
            } else {
                turnTo(true);
            }
        }
        if (isFacingRight()) {
            bullet.turnTo(true);
        } else {
            bullet.turnTo(false);
        }
        // Angles strictly between 90 and 270 point backwards. Laser bullets (kind 3) never flip.
        if (minAngle > 90 && minAngle < 270 && bullet.weaponKind != 3) {
            bullet.setOwnerFacing(true);
        } else {
            bullet.setOwnerFacing(false);
        }
        bullet.setPosition(posX, posY);
        bullet.originX = posX;
        bullet.originY = posY;
        bullet.launch(isFacingRight(), minAngle, maxAngle, speed);
        // The bullet inherits the shooter's horizontal speed.
        bullet.velX += velX;
        bullet.owner = this;
        bullet.updateBounds();
        if (isStanding(super.state)) {
            if (isFacingRight()) {
                turnTo(false);
            } else {
                turnTo(true);
            }
        }
        bullet.update();
        if (weaponKind == 0 || weaponKind == 3) {
            bullet.fire();
        }
        return bullet;
    }

    private void updateShooting() {
        if (attrs[7] == 1) {
            variant = 2;
        }
        if (this.owner != null && this.owner.type == 10 && ((Actor) this.owner).state == 7) {
            aimSector = 6;
        }
        // A combo timer under 400 forces debugMode on. toggleFlag decides when it turns off again.
        if (comboTimer < 400) {
            debugMode = true;
        } else if (toggleFlag) {
            debugMode = false;
        }
        shoot: {
            if (debugMode && super.state == 121) {
                int anim;
                if ((anim = this.animator.currentAnim) == 90) {
                    anim = 41;
                }
                if (canvas.isKeyDown(1)) {
                    comboWindow2 += 10;
                    if (anim != 39 && (variant != 1 || anim != 95)) {
                        if (this.animator.isDone() && (variant != 1 && anim != 42 || variant == 1 && anim != 97)) {
                            this.animator.play(anim + 1, 1);
                            attackTimer = 400;
                            comboWindow2 = 0;
                        }
                    } else {
                        if (variant == 1) {
                            this.animator.play(96, 1);
                        } else {
                            this.animator.play(anim + 1, 1);
                        }
                        attackTimer = 400;
                        comboWindow2 = 0;
                    }
                    if ((anim == 42 || variant == 1 && anim == 97) && this.animator.isDone()) {
                        if (variant == 1) {
                            this.animator.play(97, 1);
                        } else {
                            this.animator.play(42, 1);
                        }
                        if (!canvas.frozen) {
                            this.animator.index += canvas.frameDelta;
                        }
                        comboWindow2 = 0;
                    }
                    // comboWindow2 is kept within -15..15.
                    if (comboWindow2 > 15) {
                        comboWindow2 = 15;
                    }
                } else if (variant != 1 && anim != 39 || variant == 1 && anim != 39) {
                    comboWindow2 -= 10;
                    if (variant == 1) {
                        if (anim == 97) {
                            this.animator.play(96, 1);
                            attackTimer = 400;
                        } else if (anim == 96 && this.animator.isDone()) {
                            this.animator.play(95, -1);
                            attackTimer = 400;
                        }
                    } else {
                        if (anim == 42) {
                            this.animator.play(anim - 1, 1);
                            comboWindow2 = 0;
                        } else if (this.animator.isDone() && anim - 1 != 39) {
                            this.animator.play(anim - 1, 1);
                            comboWindow2 = 0;
                        }
                        if (anim - 1 == 39 && this.animator.isDone()) {
                            this.animator.play(39, -1);
                            comboWindow2 = 0;
                        }
                    }
                    if (comboWindow2 < -15) {
                        comboWindow2 = -15;
                    }
                }
                int shownAnim;
                if ((shownAnim = this.animator.currentAnim) == 90) {
                    shownAnim = 41;
                } else if (shownAnim == 96) {
                    shownAnim = 41;
                    if (variant != 1) {
                        this.animator.play(41, 1);
                    }
                } else if (shownAnim == 97) {
                    shownAnim = 42;
                    if (variant != 1) {
                        this.animator.play(42, 1);
                    }
                } else if (shownAnim == 95) {
                    shownAnim = 39;
                    if (variant != 1) {
                        this.animator.play(39, -1);
                    }
                }
                // Maps the shown animation to a step from the top animation. For example, anim 41
                // gives step 1 and a fire angle of 30.
                int step = 42 - shownAnim;
                int frameAnim;
                if (variant == 1) {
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
                // Animations above 42 would give a negative step. The angle is clamped to 0.
                if ((fireAngle = step * 30) < 0) {
                    fireAngle = 0;
                }
                fireWeapon(frameAnim, fireAngle, 10);
            } else {
                aim: {
                    if (super.state != 115 && super.state != 116 && super.state != 119 && super.state != 136 && super.state != 120
                            && super.state != 118) {
                        if (debugMode) {
                            if (super.state == 123 || super.state == 137 || super.state == 132 || super.state == 2 || super.state == 102
                                    || super.state == 3 || super.state == 141) {
                                break aim;
                            }
                            Player self = this;
                            if (isSlideState(super.state)) {
                                break aim;
                            }
                        }
                        if (super.state != 113 && (!debugMode || super.state != 0 && super.state != 1)) {
                            break shoot;
                        }
                        int frameAnim = 0;
                        if (debugMode || aimSector == 4) {
                            aimSector = 3;
                        }
                        if (variant == 1) {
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
                        // Sectors 4 and 5 both fire at 135 degrees instead of 120 or 150.
                        int fireAngle = 30 * aimSector;
                        if (aimSector == 4 || aimSector == 5) {
                            fireAngle = 135;
                        }
                        fireWeapon(frameAnim, fireAngle, 10);
                        break shoot;
                    }
                }
                int frameAnim = 0;
                if (variant == 1) {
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
                if (super.state != 116 && (!debugMode || super.state != 141)) {
                    if (super.state != 118 && (!debugMode || super.state != 102)) {
                        fireWeapon(frameAnim, 30 * aimSector, 10);
                    } else if (aimSector != 1 && aimSector != 2 || attrs[7] != 0) {
                        fireWeapon(frameAnim, 30 * aimSector, 10);
                    } else {
                        fireWeapon(frameAnim, 45, 10);
                    }
                } else if (this.owner != null && this.owner.type == 10 && ((Actor) this.owner).state == 7) {
                    fireWeapon(frameAnim, 180, 10);
                } else {
                    fireWeapon(frameAnim, 30 * aimSector, 10);
                }
            }
        }
        // At the last frame of a looping pose, the next animation comes from slot 1. It plays once
        // when slot 2 is negative, or when it is 0 and slot 4 is set.
        if (!debugMode && (super.state == 0 || super.state == 1 || super.state == 102 || isCharging() || super.state == 123 || super.state == 141
                || super.state == 132 || super.state == 106 || super.state == 107 || super.state == 108)
                && this.animator.frame == this.animator.frameCount() - 1) {
            int nextAnim = readSlot(1);
            int loop;
            if (readSlot(2) == 0 && readSlot(4) != -1 || readSlot(2) < 0) {
                loop = 1;
            } else {
                loop = -1;
            }
            this.animator.play(nextAnim, loop);
        }
    }

    private void handleIdle() {
        if (debugMode) {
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
                if (this.animator.isDone() || this.animator.currentAnim < 47 || this.animator.currentAnim > 52) {
                    this.animator.play(anim, 1);
                    return;
                }
            }
        } else if (canvas.isKeyDown(5) && super.state != 110) {
            chargeTime += canvas.frameDelta;
            if (super.state != 119) {
                setState(119);
                this.animator.index += canvas.frameDelta;
                return;
            }
        } else {
            chargeTime = 0;
        }
    }

    /**
     * Sends the player to the death state on falling below the level (coinCount in pixels, plus a
     * 120 margin) or below a 480-pixel screen in camera mode 4. In forced-scroll mode 6, touching
     * the left camera edge is also fatal.
     */
    private boolean checkOutOfBounds() {
        if (canvas.playerActor == null) {
            if (bonusPoints[1] > (canvas.coinCount << 8) + 120) {
                setState(20);
                return true;
            }
        } else if (canvas.playerActor != null && ((Actor) canvas.playerActor).state == 1 && canvas.playerActor.attrs[8] == 6) {
            // Camera coordinates are in pixels and world boxes in 1/256 units, hence the <<8.
            if (worldBox[0] <= canvas.cameraX << 8) {
                moveX = 0;
                knockX = 0;
                velX = 0;
                spriteX = (canvas.cameraX << 8) + Tuning.halfWidth;
                setState(20);
            } else if (worldBox[2] >= (canvas.cameraX + 800) << 8 && (velX > 0 || knockX > 0)) {
                spriteX = ((canvas.cameraX + 800) << 8) - Tuning.halfWidth;
            }
        }
        if (canvas.cameraMode == 4 && bonusPoints[1] > (480 + canvas.cameraY) << 8) {
            setState(20);
            return true;
        }
        return false;
    }

    private void updateJump() {
        int current = super.state;
        Player self = this;
        if (current == 0 || current == 1 || current == 101 || current == 121 || isSlideState(current)) {
            int jumpInput = readAttackInput();
            // A jump starts on any jump input while hitCount is not negative. hitCount counts
            // frames with jump input in ground states and resets to 0 elsewhere.
            if (hitCount >= 0) {
                if (jumpInput != -1) {
                    startJump(jumpInput);
                    if (attrs[7] == 0) {
                        velY = Tuning.jumpSpeed;
                    } else {
                        velY = Tuning.altJumpSpeed;
                    }
                    // A sprinting jump adds horizontal knock in the facing direction.
                    if (running) {
                        knockX = rollSpeed(Tuning.runJumpAccel);
                    }
                }
            } else if (hitCount >= 0 && canvas.isKeyHeld(lastInput)) {
                startJump(lastInput);
                if (lastInput != 0) {
                    if (attrs[7] == 0) {
                        velY = Tuning.shortJumpSpeed;
                    } else {
                        velY = Tuning.altShortJumpSpeed;
                    }
                    if (jumpInput != 1) {
                        knockX = rollSpeed(Tuning.holdJumpAccel);
                    }
                }
            }
            if (jumpInput != -1) {
                hitCount++;
            }
        } else {
            hitCount = 0;
        }
        if (guarding) {
            turnTo(false);
        }
    }

    /**
     * Returns 1 for up (key 1, or key 6 in debugMode), 7 or 9 for the diagonals, and -1 for none.
     * lastInput keeps the key that was matched. In debugMode, up on the ground returns -1.
     */
    private int readAttackInput() {
        int input = -1;
        if (canvas.isKeyPressed(1) || canvas.isKeyDown(1)) {
            if (debugMode && !isRising()) {
                return -1;
            }
            input = 1;
            lastInput = 1;
        } else if (debugMode && (canvas.isKeyPressed(6) || canvas.isKeyDown(6))) {
            input = 1;
            lastInput = 6;
        } else if (canvas.isKeyPressed(7) || canvas.isKeyDown(7)) {
            input = 7;
            lastInput = 7;
        } else if (canvas.isKeyPressed(9) || canvas.isKeyDown(9)) {
            input = 9;
            lastInput = 9;
        }
        return input;
    }

    /**
     * Returns 1 for down, 13 or 15 for its diagonals, and -1 for none. Diagonals are ignored in
     * auto-scroll mode.
     */
    private static int readChargeInput() {
        int input = -1;
        if (canvas.isKeyPressed(2) || canvas.isKeyDown(2)) {
            input = 1;
        } else if (canvas.autoScroll) {
            return -1;
        } else if (canvas.isKeyPressed(13) || canvas.isKeyDown(13)) {
            input = 13;
        } else if (canvas.isKeyPressed(15) || canvas.isKeyDown(15)) {
            input = 15;
        }
        return input;
    }

    /**
     * While cooldown is not negative it only counts down by the frame time. Speed input is read
     * again once it drops below 0.
     */
    private void updateRunSpeed() {
        if (cooldown >= 0) {
            cooldown -= canvas.frameDelta;
            return;
        }
        if (!canvas.isKeyDown(3) && !canvas.isKeyDown(4) && !canvas.isKeyDown(7) && !canvas.isKeyDown(9)) {
            setRunSpeed(0);
        } else {
            setRunSpeed(rollSpeed(running ? Tuning.sprintSpeed : Tuning.runSpeed));
        }
        if (super.state == 3 && running && !facingLeft && !debugMode) {
            animator.play(17, -1);
        }
    }

    /**
     * Only inputs 1, 7 and 9 start a jump. Diagonals set facing and speed, and an up jump while
     * holding a direction counts as running.
     */
    private void startJump(int input) {
        if (input == 1 || input == 7 || input == 9) {
            setState(2);
            running = false;
            if (input == 7) {
                turnTo(true);
                if (!facingLeft) {
                    velX = rollSpeed(Tuning.sprintSpeed);
                    if (!debugMode) {
                        animator.play(15, -1);
                    }
                    running = true;
                } else {
                    velX = rollSpeed(Tuning.runSpeed);
                }
            } else if (input == 9) {
                turnTo(false);
                if (!facingLeft) {
                    velX = rollSpeed(Tuning.sprintSpeed);
                    if (!debugMode) {
                        animator.play(15, -1);
                    }
                    running = true;
                } else {
                    velX = rollSpeed(Tuning.runSpeed);
                }
            } else if (input == 1 && (canvas.isKeyDown(3) || canvas.isKeyDown(4))) {
                running = true;
            }
        }
    }

    // moves the player next to (ownerX, ownerY), stepping sideways off any blocking wall object
    private void placeBeside(int ownerX, int ownerY) {
        computeBounds();
        int centerX = Actor.collisionBox[0] + Actor.collisionBox[2] >> 1;
        int bottom = Actor.collisionBox[3];
        Actor other = null;
        while (true) {
            if (other == null) {
                other = Actor.actorLists[1];
            } else {
                other = other.nextInList[1];
            }
            // If no wall overlaps, the player is placed at the collision box's centre and bottom.
            if (other == null) {
                spriteX = centerX;
                super.y = bottom;
                return;
            }
            if (other.type == 2) {
                short kind = other.attrs[7];
                int side;
                if ((canvas.rowOffsets[kind] & 0x2000) != 0) {
                    side = 1;
                } else {
                    if ((canvas.rowOffsets[kind] & 0x4000) == 0) {
                        continue;
                    }
                    side = 2;
                }
                int[] box = canvas.frameX[kind];
                int slot = findSlotIndex() << 1;
                int left = box[slot];
                int top = box[slot + 1];
                int right = box[slot + 2];
                int boxBottom = box[slot + 3];
                // Shifts the test point by half the collision width, toward +x for side 1 and
                // toward -x for side 2.
                centerX += side == 1 ? Actor.collisionBox[2] - Actor.collisionBox[0] >> 1 : -(Actor.collisionBox[2] - Actor.collisionBox[0]) >> 1;
                if (canvas.rectsOverlap(ownerX, ownerY, centerX, bottom, left + other.spriteX, top + other.y, right + other.spriteX, boxBottom + other.y) == 1) {
                    int probeX = centerX;
                    // Probes in steps of 256 until the probe no longer overlaps. The loop has no
                    // bound and only ends once a free spot exists on that side.
                    do {
                        probeX += side == 1 ? -256 : 256;
                    } while (canvas.rectsOverlap(ownerX, ownerY, probeX, bottom, left + other.spriteX, top + other.y, right + other.spriteX, boxBottom + other.y) == 1);
                    // Recentres the sprite half a width back from the free probe point.
                    spriteX = probeX + (side == 1 ? -(Actor.collisionBox[2] - Actor.collisionBox[0] >> 1) : Actor.collisionBox[2] - Actor.collisionBox[0] >> 1);
                    super.y = bottom;
                    return;
                }
            }
        }
    }

    /**
     * Returns whether a horizontal direction was held and sets facing from it. allowDiagonal and
     * allowJump add keys 7/9 and 13/15. Clinging (0x200000) blocks all turning.
     */
    private boolean readFacingInput(boolean allowDiagonal, boolean allowJump) {
        if (hasFlag(0x200000)) {
            return false;
        }
        if (canvas.isKeyDown(3) || (allowDiagonal && canvas.isKeyDown(7)) || (allowJump && canvas.isKeyDown(13))) {
            turnTo(true);
            return true;
        }
        if (canvas.isKeyDown(4) || (allowDiagonal && canvas.isKeyDown(9)) || (allowJump && canvas.isKeyDown(15))) {
            turnTo(false);
            return true;
        }
        return false;
    }

    public final boolean touchesBox(int[] box, boolean fromLeft, boolean vertical) {
        if (vertical) {
            if (fromLeft && !isFacingRight() || !fromLeft && isFacingRight()) {
                return false;
            }
        } else if (!fromLeft) {
            // Widened here and undone at the end. Any early return between the two points must
            // also restore box, or the caller's array stays widened.
            box[0] = box[0] - Tuning.edgeMargin;
        } else {
            box[2] = box[2] + Tuning.edgeMargin;
        }
        // Returns before the widening is undone. On this path box still carries the extra
        // edgeMargin.
        if (!Actor.overlaps(bonusPoints, box)) {
            return false;
        }
        int left = spriteX + bounds[0];
        int right = spriteX + bounds[2];
        int nextLeft = left + moveX;
        int nextRight = right + moveX;
        int edgeY;
        // Vertical mode tests the top edge (bounds[1]) and horizontal mode tests the foot line
        // (bounds[3]). edgeBelow makes the probe one unit tall.
        int edgeBelow = (edgeY = super.y + bounds[vertical ? 1 : 3]) + 1;
        int margin = 0;
        if (!vertical) {
            margin = Tuning.edgeMargin;
        }
        boolean touching = Actor.overlaps(box, nextLeft, edgeY, nextRight, edgeBelow);
        // Stops horizontal speed when the player already reaches into the box from that side,
        // within the margin, while grounded.
        if (fromLeft && bonusPoints[0] < box[2] + margin && !isAirborne()) {
            velX = 0;
        } else if (!fromLeft && bonusPoints[2] > box[0] - margin && !isAirborne()) {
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

    /**
     * On the ground, speed along a slope adds downward speed, and only positive contributions are
     * added.
     */
    public final void applySlope() {
        if (isAirborne() && super.state != 2 && super.state != 129 && !isStanding(super.state)) {
            if ((velX * canvas.tanFixed(angle) >> 8) > 0) {
                velY += (velX * canvas.tanFixed(angle) >> 8);
            }
            if ((velZ * canvas.tanFixed(angle) >> 8) > 0) {
                velY += (velZ * canvas.tanFixed(angle) >> 8);
            }
        }
    }

    /**
     * Creates and initialises a player and registers it in actor list 1.
     */
    public static Actor create(int id, int extra, short[] attrs) {
        Player player;
        (player = new Player()).init(id, attrs);
        Actor.register(player, 1);
        return player;
    }

    /**
     * Also records the clock time of the change.
     */
    public final void setFacingLeft(boolean left) {
        Player.facingLeft = left;
        lastMove = Actor.readClock(0);
    }

    public final boolean isAttacking() {
        int current;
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

    private static boolean isIdleState(int value) {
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

    private boolean isShootState() {
        int current;
        if ((current = super.state) != 131 && current != 132 && current != 133 && current != 134 && current != 136) {
            return false;
        }
        return true;
    }

    public static int angleToSector(int degrees) {
        // Maps an angle in degrees to a sector from 0 to 6, each 30 degrees wide and rounded to
        // the nearest sector by the +15. For example, 90 gives |180-180|+15 = 15, and 15/30 = 0. 0
        // gives |180-90|+15 = 105, so sector 3. 270 wraps to 0 and gives |180-0|+15 = 195, so
        // sector 6. Inputs below -90 leave a negative remainder from Java's %, and the result can
        // then go above 6 (for example, -180 gives 9).
        return (Math.abs(180 - (degrees + 90) % 360) + 15) / 30;
    }

    /**
     * Kind 10 is a state entry notice: value is the new state, and common handling (hang offset,
     * stopping, box update) follows the switch. Kind 3 restores hp on 1. Kind 18 handles release
     * and attach events.
     */
    public final void onEvent(int kind, int value) {
        if (kind == 10) {
            switch (value) {
                case 0:
                    if (debugMode && type == 1) {
                        setState(121);
                    }
                    if (canvas.pendingTarget != null && canvas.pendingTarget.marker == 1) {
                        canvas.pendingTarget.setState(-2);
                        canvas.pendingTarget = null;
                    }
                    break;
                case 1:
                    walkOnSlope(rollSpeed(type == 1 ? Tuning.walkSpeed : Speeds.walk), angle);
                    break;
                case 2:
                    if (prevState == 141) {
                        velY = Tuning.jumpSpeed >> 1;
                    } else {
                        velY = Tuning.jumpSpeed;
                    }
                    cooldown = 0;
                    if (isSlideState(prevState)) {
                        guarding = true;
                    }
                    canvas.playMusic(18);
                    break;
                case 5:
                    stopMotion();
                    break;
                case 20:
                    if (attrs[7] == 0) {
                        canvas.playMusic(10);
                    } else {
                        canvas.playMusic(27);
                    }
                    canvas.player.animator.play(7, 1, true);
                    hp = 0;
                    break;
                case 21:
                    setFlag(8);
                    hp = 0;
                    break;
                case 101:
                    guarding = false;
                    break;
                case 105:
                    canvas.playMusic(15);
                    break;
                case 106:
                    handleMessage(this, 31, 0, 0, 0);
                    guarding = false;
                    if (prevState != 120) {
                        canvas.playMusic(17);
                    }
                    break;
                case 110:
                    canvas.playMusic(34);
                    break;
                case 111:
                case 113:
                case 115:
                case 116:
                case 118:
                case 119:
                case 120:
                    // The target search is forced to run on entering any attack state.
                    thrownMark = -1;
                    if (thrownMark == -1) {
                        int stateBefore = super.state;
                        targetMask = 99622496878684544L;
                        nearestEnemy = findTarget();
                        if (nearestEnemy != null) {
                            if (super.state == 111) {
                                thrownMark = canvas.atan2Fixed(nearestEnemy.spriteX - spriteX, bonusPoints[1] + bonusPoints[3] - (nearestEnemy.bonusPoints[1] + nearestEnemy.bonusPoints[3]) >> 1) * 360
                                        >> 8;
                            } else {
                                thrownMark = angleTo(nearestEnemy);
                            }
                        } else {
                            thrownMark = 0;
                        }
                    }
                    if (type == 1 && !debugMode) {
                        aimSector = angleToSector(thrownMark);
                    }
                    // The ground attack (113) has no sector-4 pose, so sector 4 becomes 3.
                    if (super.state == 113 && aimSector == 4) {
                        aimSector = 3;
                    }
                    if (isAttacking() && variant >= 0) {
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
                    stopMotion();
                    super.y += bounds[1];
                    break;
                case 125:
                    setFlag(0x100);
                    if (prevState == 123) {
                        canvas.playMusic(-1);
                    }
                    break;
                case 126:
                    velX = rollSpeed(Tuning.accelRight);
                    break;
                case 127:
                    clearFlag(0x1000);
                    canvas.playMusic(-1);
                    break;
                case 128:
                    canvas.playMusic(-1);
                    break;
                case 129:
                    clearFlag(0x1000);
                    stopMotion();
                    velY = Tuning.climbSpeed;
                    canvas.playMusic(-1);
                    break;
                case 131:
                    clearFlag(0x1000);
                    stopMotion();
                    break;
                case 132:
                    clearFlag(0x1000);
                    stopMotion();
                    break;
                case 133:
                case 134:
                    if (prevState != 132 && prevState != 131) {
                        break;
                    }
                    canvas.playMusic(-1);
                    break;
                case 135:
                    velY = Tuning.jumpSpeed;
                    cooldown = 0;
                    canvas.playMusic(18);
                    break;
                case 137:
                    clearFlag(0x400);
                    break;
                case 138:
                    super.y += bounds[1];
                    clearFlag(0x400);
                    break;
                case 139:
                    if (canvas.pendingTarget == null) {
                        (canvas.pendingTarget = canvas.createObject(58, 24, 0, 0)).animator.play(30, -1);
                        canvas.pendingTarget.marker = 1;
                        countdown = 50;
                    }
                    break;
                case 141:
                    clearFlag(0x1000);
                    break;
                case 142:
                    if (type == 1) {}
                    break;
                case 153:
                    canvas.playMusic(18);
                    break;
                case 156:
                    canvas.playMusic(17);
                    break;
                case 159:
                    canvas.playMusic(9);
                    break;
                case 160:
                    canvas.playMusic(18);
                    break;
                default:
                    break;
            }
            // Leaving a hang or cling state drops the position by hangHeight to match the box
            // change in updateBounds.
            if (isClingingState(prevState) && !isClinging()) {
                super.y += Tuning.hangHeight;
            }
            int current = super.state;
            if (current != 2 && current != 3 && current != 129 && current != 119 && !isStanding(super.state) && current != 130 && current != 126
                    && current != 143 && current != 107 && current != 108 && current != 120 && current != 1) {
                stopMotion();
            }
            // Every state entry rebuilds the bounds, growing them upwards only if the space is
            // free.
            updateBounds();
            return;
        }
        if (kind == 3) {
            switch (value) {
                case 1:
                    hp = canvas.player.lastHp;
                    lastMove = Actor.readClock(0);
                    break;
                default:
                    break;
            }
            return;
        }
        if (kind == 18) {
            switch (value) {
                case 5:
                    stopMotion();
                    break;
                case 106:
                    clearFlag(0x8000);
                    return;
                case 109:
                    owner = null;
                    if (type == 1) {
                        placeBeside(canvas.player.spriteX, canvas.player.y);
                        velY = Tuning.grabReleaseSpeed;
                        return;
                    }
                    break;
                case 110:
                    owner = null;
                    if (type == 1) {
                        placeBeside(canvas.player.spriteX, canvas.player.y);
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
                    clearFlag(0x100);
                    return;
                case 126:
                    setFlag(0x400);
                    // Lifts the player up and then snaps down to the ground.
                    super.y -= 7680;
                    snapToGround();
                    return;
                case 127:
                    // Events 127 and 128 restore the position saved when grabbing.
                    spriteX = savedX;
                    super.y = savedY;
                    if (owner != null) {
                        moveTo(owner.screenCoords[0], owner.screenCoords[1]);
                    }
                    owner = null;
                    return;
                case 128:
                    spriteX = savedX;
                    super.y = savedY;
                    if (owner != null) {
                        placeAt(owner.screenCoords[2], owner.screenCoords[3], owner.attrs[9] == 0);
                        if (owner.attrs[9] == 0) {
                            turnTo(true);
                        } else {
                            turnTo(false);
                        }
                    }
                    owner = null;
                    return;
                case 137:
                case 138:
                    setFlag(0x400);
                    return;
                case 144:
                    canvas.hasContinued = true;
                    canvas.queueState(20);
                    setFlag(8);
                    return;
                default:
                    break;
            }
        }
    }

    /**
     * Counts down the blink time while active. The blink bit (8) is set on even frames only, which
     * makes the sprite flash. Blink-locked states keep their bit.
     */
    private void updateFlash() {
        if (flashTimer >= 0 && !isIdleState(super.state) && !isBlinkLocked()) {
            flashTimer -= canvas.frameDelta;
            if (flashTimer > 0 && canvas.frameCounter % 2 == 0) {
                statusFlags |= 8;
                return;
            }
            statusFlags &= ~8;
            return;
        }
        if (!isBlinkLocked()) {
            statusFlags &= ~8;
        }
    }

    /**
     * Message 0 is damage and is ignored while the pause menu is open, while invincible or a
     * grenade is out, and in states 109 and 110. Other message numbers attach, release or mark the
     * player.
     */
    public final void handleMessage(Actor source, int message, int refX, int refY, int amount) {
        if (pauseMenu) {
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
            // shakeMode once per flash period, so a second hit within 1000 ms of flashTimer does
            // nothing.
            if (source != null && source.type == 2) {
                if (flashTimer < 0) {
                    if (canvas.shakeMode == 1) {
                        addHealth(-amount);
                    } else {
                        addHealth(-amount * canvas.shakeMode);
                    }
                    setState(5);
                    flashTimer = 1000;
                }
                return;
            }
            if (super.state == 145) {
                this.owner.owner = null;
            }
            // Outside the death states, a new hit needs the flash period to have run out. In
            // standing or ladder states it is also accepted once fewer than 500 ms of the period
            // are left.
            if ((super.state < 20 || super.state > 22)
                    && (flashTimer < 0 || (super.state == 129 || isStanding(super.state) || super.state == 130) && flashTimer < 500)) {
                if (canvas.dialogOpen > 0 && (statusFlags & 0x40000000) != 0) {
                    return;
                }
                if (!invincible) {
                    addHealth(-amount);
                    new StringBuffer().append("hp: ").append(hp);
                    if (hp > 0) {
                        if (attrs[7] == 0) {
                            canvas.playMusic(9);
                        } else {
                            canvas.playMusic(32);
                        }
                    }
                }
                // Weapon kinds 15 and 16 end their projectile and return early. Kind 15 deducts
                // amount a second time on top of the deduction above.
                if (source.type == 49 && (source.weaponKind == 15 || source.weaponKind == 16)) {
                    if (source.weaponKind == 16) {
                        setState(139);
                        source.owner.owner.state = 5;
                    } else if (source.weaponKind == 15) {
                        addHealth(-amount);
                        setState(0);
                        knockBack(source.isFacingRight(), 0);
                    }
                    if (source.state != 20) {
                        source.setState(20);
                    }
                    return;
                }
                // Starts the 1000 ms blink and damage-immunity window that updateFlash counts
                // down.
                flashTimer = 1000;
                react: {
                    if (super.state == 145) {
                        setState(5);
                    } else if (super.state == 126) {
                        setState(5);
                    } else {
                        if (source.type == 11 && source.animator.currentAnim == 91 || source.type == 45 && source.animator.currentAnim == 126) {
                            Player self = this;
                            if (!isSlideState(super.state) && !isStanding(super.state)) {
                                setState(147);
                                applyKnockback(source);
                                break react;
                            }
                        }
                        if (isAirborne() && !isRising()) {
                            Player self = this;
                            if (!isSlideState(super.state)) {
                                setState(5);
                                if (isAirborne()) {
                                    applyKnockback(source);
                                }
                            }
                        }
                    }
                }
                knockBack(source.isFacingRight(), 0);
                if (source.type == 49 && (source.weaponKind == 3 || source.weaponKind == 9)) {
                    canvas.playMusic(33);
                }
                if (source.type == 49 && source.weaponKind != 4 && source.weaponKind != 7 && source.state != 20) {
                    source.setState(20);
                    source.stopMotion();
                }
                if (source.type == 56) {
                    source.lifetime = 0;
                    return;
                }
            }
        } else {
            if (message == 25) {
                if (!canvas.autoScroll) {
                    setState(0);
                    return;
                }
                setState(151);
                return;
            }
            if (message != 6) {
                if (message == 30) {
                    // Accepted only while falling or in state 133. Grabbing saves refX and refY so
                    // that event 127 can put the player back.
                    if (super.state != 127 && (super.state == 133 || velY > 0)) {
                        Actor.heldTarget = canvas.findSpriteById(grabTarget);
                        setState(127);
                        spriteX = source.spriteX + (source.bounds[0] + source.bounds[2] >> 1);
                        super.y = source.y - bounds[1];
                        this.savedX = refX;
                        this.savedY = refY;
                        this.owner = source;
                        return;
                    }
                } else {
                    if (message == 41) {
                        if (super.state == 128) {
                            return;
                        }
                        Actor.heldTarget = canvas.findSpriteById(grabTarget);
                        this.owner = source;
                        if (this.owner.attrs[9] == 0) {
                            turnTo(false);
                        } else {
                            turnTo(true);
                        }
                        setState(128);
                        spriteX = source.spriteX + (source.bounds[0] + source.bounds[2] >> 1);
                        super.y = source.y + bounds[3];
                        this.savedX = refX;
                        this.savedY = refY;
                        setFlag(0x200000);
                    } else {
                        if (message == 34) {
                            if (velY >= 0) {
                                attachTo(source, false, false, false);
                                setState(138);
                                this.owner = source;
                                this.owner.handleMessage(canvas.player, 100, 0, 0, 0);
                                return;
                            }
                            return;
                        }
                        if (message == 35) {
                            this.owner = null;
                            setState(amount);
                            if (amount == 2) {
                                applyImpulse(Tuning.releaseLift);
                                return;
                            }
                            return;
                        }
                        if (message == 36) {
                            if (super.state != 2 && super.state != 3) {
                                return;
                            }
                            this.owner = source;
                            attachTo(source, false, false, true);
                            setState(109);
                            return;
                        }
                        if (message == 42) {
                            if (super.state != 2 && super.state != 119 && super.state != 3) {
                                return;
                            }
                            if (source.isFacingRight()) {
                                turnTo(true);
                            } else {
                                turnTo(false);
                            }
                            this.owner = source;
                            attachTo(source, false, false, true);
                            setState(110);
                            return;
                        }
                        if (message == 37) {
                            setState(5);
                            canvas.playMusic(9);
                            setRunSpeed(spriteX <= source.spriteX ? -Tuning.pushSpeed : Tuning.pushSpeed);
                            accelZ = spriteX <= source.spriteX ? Tuning.slideAccel : -Tuning.slideAccel;
                            velZ = spriteX <= source.spriteX ? -Tuning.pushSpeed : Tuning.pushSpeed;
                            applyImpulse(Tuning.pushLift);
                            return;
                        }
                        if (message == 31) {
                            setFlag(0x8000);
                            return;
                        }
                        if (message == 33) {
                            setFlag(0x10000);
                            // savedY only moves upward (to smaller values). It holds the highest
                            // foot line reported this frame, and beginFrame resets it to
                            // Integer.MAX_VALUE.
                            if (this.savedY > refY + Tuning.footOffset) {
                                this.savedY = refY + Tuning.footOffset;
                                return;
                            }
                            return;
                        }
                        if (message != 40) {
                            return;
                        }
                        setFlag(0x200000);
                        setState(131);
                        if (this.savedY > refY + Tuning.footOffset) {
                            this.savedY = refY + Tuning.footOffset;
                        }
                    }
                    // Messages 41 and 40 fall through to here and stop all motion.
                    moveY = 0;
                    knockY = 0;
                    velY = 0;
                    moveX = 0;
                    knockX = 0;
                    velX = 0;
                }
            }
        }
    }

    /**
     * Fills the shared static collisionBox. Most states take the view's vertical extent, and
     * attacking states take only the half of the view in front of the player. The listed attack
     * and grab states use the current animation frame's box instead.
     */
    final void computeBounds() {
        // The box is created lazily and shared by all actors, so its contents are only valid until
        // the next call.
        if (Actor.collisionBox == null) {
            Actor.collisionBox = new int[4];
        }
        if (super.state != 111 && super.state != 109 && super.state != 110 && (!isAttacking() && super.state != 136 || type != 1)) {
            if (isAttacking()) {
                if (isFacingRight()) {
                    Actor.collisionBox[0] = canvas.viewBox[0];
                    Actor.collisionBox[2] = spriteX;
                } else {
                    Actor.collisionBox[0] = spriteX;
                    Actor.collisionBox[2] = canvas.viewBox[2];
                }
            }
            Actor.collisionBox[1] = canvas.viewBox[1];
            Actor.collisionBox[3] = canvas.viewBox[3];
            return;
        }
        getFrameBox(0, Actor.collisionBox);
        adjustBox(Actor.collisionBox);
    }

    /**
     * The base collision result is returned unchanged. The step check runs after it and only
     * adjusts moveY.
     */
    final boolean checkCollision(Actor mover, Actor platform, int slot) {
        boolean result = super.checkCollision(mover, platform, slot);
        checkStep(mover, platform, slot);
        return result;
    }

    public final boolean checkStep(Actor mover, Actor platform, int slot) {
        boolean stepped = false;
        short kind = platform.attrs[7];
        int[] box;
        if ((box = canvas.frameX[kind]).length < 4) {
            return false;
        }
        int rowFlags = canvas.rowOffsets[kind];
        int hitFlags = 0x10000 | rowFlags & ~0xf;
        int index = slot << 1;
        int x1 = box[index];
        int y1 = box[index + 1];
        int x2 = box[index + 2];
        int y2 = box[index + 3];
        int top = mover.y;
        int check = 0;
        int contactY = 0;
        int found = 0;
        int bottom = 0;
        int left = bonusPoints[0];
        int right = bonusPoints[2];
        // Only a falling mover is stepped. Otherwise check stays 0 and the step test is skipped.
        if (moveY > 0) {
            top = bottom = bonusPoints[3];
            check = 1;
        }
        // The segment index is derived from slot, and masking with fullAngle-1 wraps the angle
        // into one turn. This assumes fullAngle is a power of two.
        int slopeAngle = canvas.frameAngles[platform.attrs[7]][index + index + 2 >> 2] & canvas.fullAngle - 1;
        // The tolerance is 20 degrees in the table's angle units. For example, with fullAngle 256
        // it is 20*256/360 = 14 units.
        int tolerance = 20 * canvas.fullAngle / 360;
        // steep (near vertical) segments are not stepped onto
        if (slopeAngle > canvas.angleQuarter - tolerance && slopeAngle < canvas.angleQuarter + tolerance) {
            check = 0;
        } else if (slopeAngle > canvas.angleThreeQuarter - tolerance && slopeAngle < canvas.angleThreeQuarter + tolerance) {
            check = 0;
        }
        if ((rowFlags & 0x100) != 0) {
            check = 0;
        }
        // The mover's strip is the span from its bottom edge to bottom (which equals it), so only
        // segments crossing the foot line qualify.
        if (check != 0 && canvas.rectsOverlap(x1 + platform.spriteX, y1 + platform.y, x2 + platform.spriteX, y2 + platform.y, left, top, right, bottom) == 1) {
            // The contact height comes from whichever segment end lies inside the player's box,
            // checking the first end before the second.
            if (Actor.overlaps(x1 + platform.spriteX, y1 + platform.y, bonusPoints)) {
                contactY = y1 + platform.y;
                found = 1;
            } else if (Actor.overlaps(x2 + platform.spriteX, y2 + platform.y, bonusPoints)) {
                contactY = y2 + platform.y;
                found = 1;
            }
            if (found != 0) {
                int flags = hitFlags | 8;
                int hitResult = mover.hit(platform, 5, flags, x2 - x1, y2 - y1, true);
                // Moves the player by the difference between the segment end and the foot line, so
                // the feet land on that end.
                moveY += contactY - top;
                cacheState();
                // onHit is skipped when hit() reports 5.
                if (hitResult != 5) {
                    mover.onHit(platform.objectId, flags, slot);
                }
                stepped = true;
            }
        }
        return stepped;
    }
}
