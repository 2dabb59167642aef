import javax.microedition.lcdui.Graphics;

// Base class for game objects; handles normal and auto-scroll game logic

class Actor implements GameConstants, KeyMap, LevelTable {
    int animFrame2;
    int state;
    short[] attributes;
    int posX; // Position X
    int posY; // Position Y

    int active2;
    int prevX;
    int prevY;
    int group = -1;
    int nodeIndex = -1;
    int lastIndex = -1;
    int delay;
    int layer;
    int barX;
    int barY;
    int clipTop;
    public int deltaX;
    public int velX;
    public int velY;
    public int offsetX;
    public int offsetY;
    public int angle2;
    public int armor;
    public int anchorY;
    public int height;
    public int extentY;

    private int healthPercent = -1; // Health percentage for health bar
    int angle = -1; // Direction along the path
    int phase;
    boolean active; // Active state

    private boolean showEffect;
    private boolean attacking;

    int cachedValue; // Depth value when not auto-scrolling
    private int age;
    public Actor parent;
    public Actor attached;
    static boolean paused = false;
    static boolean soundEnabled = true;
    static Actor[] actorLists = new Actor[5]; // Head of each layer list
    int actionTimer;
    int lastSubType = -1;
    static int[] buttonState = new int[4];
    public int[] boundsBox = {0, 0, 0, 0};
    private int lastTouchId; // Last touched key ID
    private int energy; // Time since the last touch changed
    private boolean hovered; // Same key touched again in time

    GameState colliderList;
    public int cooldown3;
    public int ammo2;
    private int stunTimer;
    private int attackTimer;
    private int anchorX;
    private int anchorY2;
    private int labelOffsetX;
    private int labelOffsetY;
    private int frameIdx0;
    private int frameIdx2;
    private int frameIdx1;
    private int bitmask;
    public static int blinkCount; // Blink counter
    private static int messageId; // Message ID

    public static boolean flagSet;

    private static Actor anchorUnit;
    int[] bounds = new int[4];
    static int[] drawBounds = new int[4];
    private static int[] messageQueue = new int[20];

    public static Actor activeTarget = null;

    private int hitPhase = 0;

    private int bulletMode = 0;
    private int aimOffset = 0;

    Actor[] layerLists = new Actor[5];     // Next actor in each layer list
    private Actor[] childList = new Actor[5];
    int kind; // Kind of actor
    int anchorOffsetX;
    int anchorOffsetY;
    int flags; // Various flags
    private int rangeLimit = -1;
    int[] extraInts;
    Animator animator; // Sprite manager for rendering

    public void handleEvent(Actor other, int eventId, int param1, int param2, int damage) {
        if (eventId == 7) {
            if (kind == 5) {
                executeAction(0);
                if (GameCanvas.playerActor == this) {
                    // The player actor sends itself event 20 and leaves player control. The camera
                    // switches to mode 2 and nothing below runs.
                    handleEvent(this, 20, 0, 0, 0);
                    GameCanvas.playerActor = null;
                    GameCanvas.cameraMode = 2;
                    return;
                }
            }
        } else if (eventId == 6) {
            if (kind == 39) {
                animator.setAnim(0, -1);
            }
            if (GameCanvas.autoScroll && kind == 24) {
                if (state == 0 && ammo2 > 0) {
                    posX = GameCanvas.player.posX;
                    active2 = ((Actor) GameCanvas.player).active2;
                }
                if (stunTimer > 0) {
                    addStateFlag(8);
                }
            }
            if (!GameCanvas.autoScroll && kind == 19 && !hasStateFlag(Integer.MIN_VALUE)) {
                // Spawn a grid of copies of this object

                int localX = posX;
                int localY = posY;

                // Builds attributes[11] rows by attributes[12] columns. Each copy moves by
                // attributes[13] + attributes[16] in X and attributes[15] in Y, plus
                // attributes[14] in Y per row. localX is not reset between rows, so X keeps
                // growing across rows.
                for (int row = 0; row < attributes[11]; row++) {
                    for (int col = 0; col < attributes[12]; col++) {
                        int nextX = localX + (attributes[13] << shift);
                        localY += attributes[15] << shift;
                        localX = nextX + (attributes[16] << shift);
                        Actor rock;
                        rock = GameCanvas.createObject(19, 27, localX, localY);
                        rock.animator.setAnim(1, -1);

                        // Copy attributes
                        rock.attributes = new short[attributes.length];
                        for (int k = 0; k < rock.attributes.length; k++) {
                            rock.attributes[k] = attributes[k];
                        }
                        rock.initCoords();
                    }
                    localY += attributes[14] << shift;
                }
            }
        } else if (eventId == 0) {
            if (kind == 7) {
                Animator enemy;
                enemy = animator;
                if (enemy.index == 0) {
                    phase -= damage;
                    actionTimer = 0;
                    // Damage counts only while animation index 0 is showing. At 0 or below, the
                    // music stops and every id in attributes[8..10] is triggered; negative ids
                    // mark empty slots.
                    if (phase <= 0) {
                        GameCanvas.playMusic(-1);
                        animator.setAnim(2, 1);
                        for (int slot = 0; slot < 3; slot++) {
                            if (attributes[slot + 8] >= 0) {
                                Actor target;
                                target = GameCanvas.findSpriteById(attributes[slot + 8]);
                                if (target.kind == 18) {
                                    target.state = 20;
                                    ((Enemy) target).playDeathAnimation();
                                } else {
                                    target.executeAction(20);
                                }
                            }
                        }
                    } else {
                        animator.setAnim(1, 1);
                    }
                }
            } else if (kind == 8) {
                // Hits from subtype 10 are ignored entirely, including the kind-49 reaction below.
                if (other.lastSubType == 10) {
                    return;
                }
                executeAction(171);
            } else if (kind == 28 && state == 0) {
                animator.setAnim(9, 1);
                state = 5;
            }

            // A kind-49 hitter is reset and sent action 20 unless it is subtype 4 or already in
            // state 20. A kind-28 target in state 4 spares it.
            if (other.kind == 49 && other.lastSubType != 4 && other.state != 20) {
                if (kind == 28 && state == 4) {
                    return;
                }
                other.reset();
                other.executeAction(20);
            }
        }
    }

    static int identity(int value) {
        return value;
    }

    public final int getTouchedId(int id) {
        // Returns the id only if it was touched again within the repeat time, else -1
        if (hovered && lastTouchId == id) {
            return lastTouchId;
        }
        return -1;
    }

    public final void updateTouch() {
        int key = GameCanvas.firstPressedKey();
        hovered = false;

        // Count up to 520 ms
        energy += GameCanvas.frameDelta;
        // With frameDelta 40, a repeat is still accepted on the 13th frame (energy 520), and the
        // 14th frame (560) clears lastTouchId.
        if (energy <= 520) {
            // if any key pressed, test for conditions to set pressed
            if (key != -1) {
                // if the first pressed key same as last
                if (lastTouchId == key) {
                    hovered = true;
                }
            }
        } else {
            // Reset last touch id
            lastTouchId = -1;
        }

        // if last touch is not the same and key is pressed
        if (lastTouchId != key) {
            if (key != -1) {
                // Different touch, reset energy
                energy = 0;
                lastTouchId = key;
            }
        }
    }

    public final boolean canMoveLeft() {
        if (nodeIndex <= -1) {
            return false;
        }
        int node = GameCanvas.angleTable[nodeIndex];
        short neighbor = GameCanvas.freeNodes[node + 10];
        // True only when this actor's +1 link is the node's left neighbour (freeNodes[node + 10])
        // and its gap has closed to 0.
        if (GameCanvas.angleTable[nodeIndex + 1] == neighbor && GameCanvas.angleTable[nodeIndex + 3] == 0) {
            return true;
        } else {
            return false;
        }
    }

    public final boolean canMoveRight() {
        // Callers must ensure nodeIndex is not -1, since unlike canMoveLeft this method has no
        // guard.
        int node = GameCanvas.angleTable[nodeIndex];
        short neighbor = GameCanvas.freeNodes[node + 11];
        if (GameCanvas.angleTable[nodeIndex + 2] == neighbor && GameCanvas.angleTable[neighbor + 3] == 0) {
            return true;
        } else {
            return false;
        }
    } // End canMoveRight()

    /**
     * Leaves the path when the end in the direction of the horizontal velocity
     * has been reached, and frees the path node.
     */
    public final boolean advanceAlongPath() {
        // With velX 0 either end qualifies. posY is then not reloaded from a neighbour, and only
        // the rise below is added.
        if ((velX <= 0 && canMoveLeft()) || (velX >= 0 && canMoveRight())) {

            int node = GameCanvas.angleTable[nodeIndex];
            short left = GameCanvas.freeNodes[node + 10];
            short right = GameCanvas.freeNodes[node + 11];
            short cell = GameCanvas.freeNodes[node];
            if (velX < 0) {
                posY = GameCanvas.angleTable[left + 5];
            } else if (velX > 0) {
                posY = GameCanvas.angleTable[right + 5];
            }
            // This is the cell Y minus 2 pixels, shifted into the 8-bit fixed point used by posX
            // and posY.
            int rise = GameCanvas.cellHeads[cell + 1] - 2;
            posY += rise << 8;
            active = false;

            // Free the node
            GameCanvas.freeNode(nodeIndex);
            // Both indices are cleared so updatePosition and canMoveLeft treat the actor as off
            // the path.
            nodeIndex = -1;
            lastIndex = -1;
            return true;
        }

        return false;
    }

    // Moves the actor along its path, passing neighbouring path nodes when the step exceeds the gap
    final void shiftOnPath(int amount) {
        if (amount == 0) {
            return;
        }

        // Both directions write the gap of the +2 link, so without a +2 link there is nothing to
        // move against.
        if (GameCanvas.angleTable[nodeIndex + 2] < 0) {
            return;
        }

        int nodeA, nodeB, dist, slot;
        // The links are read before moving so the end check below can tell which neighbour was
        // just passed.
        nodeA = GameCanvas.angleTable[nodeIndex + 1];
        nodeB = GameCanvas.angleTable[nodeIndex + 2];
        int node = -1;
        if (amount < 0) {
            dist = -amount;
            Actor self = this;
            Actor temp = self;
            // amount is a speed per second. With amount 200 and frameDelta 50 the step is 10,
            // while amount 15 at the same delta truncates to 0.
            int step = dist * GameCanvas.frameDelta / 1000;
            int owner, rest;

            // Check if step exceeds distance
            slot = (self.nodeIndex) + 3;
            // Moving toward the +1 side shrinks this actor's own gap and grows the +2 neighbour's
            // gap by the same step, so the sum of gaps on the list never changes.
            if (step > GameCanvas.angleTable[slot]) {
                // Transfer excess to another node
                owner = GameCanvas.angleTable[self.nodeIndex + 2];
                int next;
                rest = step - GameCanvas.angleTable[slot];
                GameCanvas.angleTable[owner + 3] += GameCanvas.angleTable[slot];

                int cur = GameCanvas.angleTable[temp.nodeIndex + 1];
                // Check if node exists
                if ((next = GameCanvas.angleTable[cur + 1]) == -1) {
                    // With no node beyond cur, this actor stops right at cur and the unused rest
                    // is dropped.
                    GameCanvas.angleTable[slot] = 0;
                } else {
                    // Reorganize nodes
                    int tail = cur + 3;
                    // Passing cur swaps the two list entries. The order becomes owner, cur, this
                    // actor, next, and cur's old gap is split into rest before this actor and the
                    // remainder after it. Only one neighbour is passed per call.
                    GameCanvas.angleTable[slot] = GameCanvas.angleTable[tail] - rest;
                    GameCanvas.angleTable[tail] = rest;
                    GameCanvas.angleTable[owner + 1] = cur;
                    GameCanvas.angleTable[cur + 2] = owner;
                    GameCanvas.angleTable[temp.nodeIndex + 1] = next;
                    GameCanvas.angleTable[temp.nodeIndex + 2] = cur;
                    GameCanvas.angleTable[next + 2] = temp.nodeIndex;
                    GameCanvas.angleTable[cur + 1] = temp.nodeIndex;
                }
            } else {
                owner = GameCanvas.angleTable[self.nodeIndex + 2];
                GameCanvas.angleTable[owner + 3] += step;
                GameCanvas.angleTable[slot] -= step;
            }

            // Invert angle
            if (angle == 0) {
                angle ^= 1;
            }
        } else {
            dist = amount;
            Actor self = this;
            Actor temp = self;
            int step = dist * GameCanvas.frameDelta / 1000;
            int prev;
            int owner;
            int rest;

            // The gap stored at +3 runs from a node to its +1 link. Moving toward the +2 side
            // therefore spends the owner's gap (owner to this actor) and adds it to this actor's
            // own gap.
            slot = (owner = GameCanvas.angleTable[self.nodeIndex + 2]) + 3;
            if (step > GameCanvas.angleTable[slot]) {
                rest = step - GameCanvas.angleTable[slot];
                if ((prev = GameCanvas.angleTable[owner + 2]) == -1) {
                    // With no node before the owner, this actor stops at the owner and the excess
                    // rest is dropped.
                    GameCanvas.angleTable[temp.nodeIndex + 3] += GameCanvas.angleTable[slot];
                    GameCanvas.angleTable[slot] = 0;
                } else {
                    int ownSlot = temp.nodeIndex + 3;
                    GameCanvas.angleTable[slot] += GameCanvas.angleTable[ownSlot];
                    int prevSlot = prev + 3;
                    // The order becomes prev, this actor, owner, cur. The owner's gap absorbs this
                    // actor's old gap, and prev's gap gives up rest.
                    GameCanvas.angleTable[ownSlot] = rest;
                    GameCanvas.angleTable[prevSlot] -= rest;
                    int cur = GameCanvas.angleTable[temp.nodeIndex + 1];
                    GameCanvas.angleTable[cur + 2] = owner;
                    GameCanvas.angleTable[owner + 1] = cur;
                    GameCanvas.angleTable[temp.nodeIndex + 1] = owner;
                    GameCanvas.angleTable[temp.nodeIndex + 2] = prev;
                    GameCanvas.angleTable[owner + 2] = temp.nodeIndex;
                    GameCanvas.angleTable[prev + 1] = temp.nodeIndex;
                }
            } else {
                GameCanvas.angleTable[temp.nodeIndex + 3] += step;
                GameCanvas.angleTable[slot] -= step;
            }

            // Invert angle
            if (angle == 1) {
                angle ^= 1;
            }
        }
        node = GameCanvas.angleTable[nodeIndex];
        short sh;

        // This fires when freeNodes[node + 9] is -1, or when, on a transitional node, node sh has
        // moved from one side of this actor to the other. dir is 1 when sh was the +1 link before
        // the move.
        if ((sh = GameCanvas.freeNodes[node + 9]) == -1 || (GameCanvas.isTransitional(node) && (nodeA == sh && GameCanvas.angleTable[nodeIndex + 2] == sh || nodeB == sh && GameCanvas.angleTable[nodeIndex + 1] == sh))) {
            int dir;
            if (nodeA == sh) {
                dir = 1;
            } else {
                dir = 0;
            }
            GameCanvas.resetUnit(node, sh, dir);
            executeAction(3);
        }
    }

    final void updatePosition() {
        // Check if there is a path allocated
        if (nodeIndex == -1) {
            return;
        }

        int node = GameCanvas.angleTable[nodeIndex];
        short nodeBase = GameCanvas.freeNodes[node];
        short cellX;
        // Cell coordinates are whole pixels. Shifting by 8 matches the fixed point of the path
        // offsets stored at +4 and +5.
        int baseX = (cellX = GameCanvas.cellHeads[nodeBase]) << 8;
        short cellY;
        int baseY = (cellY = GameCanvas.cellHeads[nodeBase + 1]) << 8;

        // The old position is saved first so prevX and prevY hold the previous frame's value.
        prevX = posX;
        prevY = posY;
        posX = baseX + GameCanvas.angleTable[nodeIndex + 4];
        posY = baseY + GameCanvas.angleTable[nodeIndex + 5];
        if (active) {
            offsetY = 0;
            velY = 0;
            // 512 is 2 pixels in the 8-bit fixed point. Velocity and offset are zeroed so no
            // vertical motion carries over.
            posY -= 512;
        }
    }

    // Renders the actor; when auto-scrolling it is scaled by its depth
    public final void draw() {
        int level;
        int size;
        int scale;

        int x;
        int y;

        if (GameCanvas.autoScroll) {
            if (animator == null) {
                return;
            }
            if (this.kind == 26) {
                if (state == 3) {
                    active2 = ((Actor) GameCanvas.player).active2;
                }
            }
            // Negative positions are converted by magnitude and then negated, so both signs round
            // the same way.
            int screenX = (posX > 0) ? GameCanvas.toPixel(posX) : -GameCanvas.toPixel(-posX);
            int screenY = (posY > 0) ? GameCanvas.toPixel(posY) : -GameCanvas.toPixel(-posY);
            level = active2 - (GameCanvas.distanceTravelled >> shift);

            scale = 0;
            if (level != 0) {
                // Perspective scale from the depth difference
                scale = 90 * (level - 375) * 100 / (level * -345) / 2;
            }
            // Only results of -10 or below are drawn, so positive scales are dropped too. For
            // level -100: 90*(-475)*100 = -4275000, divided by 34500 gives -123, halved -61, so
            // scale becomes 61 and size (61*8)/3 = 162. Level 500 gives -3 and is dropped. Level 0
            // leaves scale 0 and is not drawn.
            if (scale > -10) {
                return;
            }
            if (scale < 0) {
                scale = -scale;
            }

            // size works as a percentage. Shadow widths are multiplied by it and divided by 100,
            // and it is stored as the animator alpha.
            size = ((scale << 1) << 2) / 3;

            switch (kind) {
                case 1:
                    screenX -= GameCanvas.cameraX + 400;
                    screenY = scale * (345 - (GameCanvas.cameraY2 + 180)) / 50;
                    size -= 40;
                    break;
                case 30:
                    screenX -= (GameCanvas.cameraX + 400);
                    screenY = scale * (345 - (GameCanvas.cameraY2 + 180)) / 50;
                    size += 30;
                    break;
                case 6:
                case 19:
                case 51:
                case 22:
                case 36:

                case 24:
                case 23:
                case 31:
                case 50:

                    if (kind == 24) {
                        if (state == 3) {
                            size -= 30;
                        }
                    }
                    screenX = (scale * (screenX - ((GameCanvas.cameraX + 400))) / 50);
                    screenY = (scale * ((-screenY) + 345 - (GameCanvas.cameraY2 + 180)) / 50);
                    if (kind == 6) {
                        size = 150;
                        screenX = (GameCanvas.toPixel(posX) - ((GameCanvas.cameraX + 400)));
                        screenY = 240 - (GameCanvas.cameraY2 + 180);
                    }
                    if (kind == 19) {
                        screenY -= GameCanvas.toPixel(Tuning.hudOffsetX);
                    }
                    break;
                default:
                    size = 100;
                    break;
            }

            if (kind == 24) {
                if (state == 1 || state == 3) {
                    Actor owner;
                    owner = GameCanvas.findSpriteById(attributes[11]);
                    // The line is drawn only while attackTimer runs, cooldown3 is spent and the
                    // actor named by attributes[11] exists. It runs from buttonState[0..1] to the
                    // centre of the transformed bounds.
                    if (attackTimer > 0 && cooldown3 <= 0 && owner != null) {
                        owner.resetCycle();

                        int pixelX0 = GameCanvas.toPixel(buttonState[0]);
                        int pixelY0 = GameCanvas.toPixel(buttonState[1]);
                        int[] coords = transformCoords(bounds);
                        Graphics g = GameCanvas.screenGraphics;
                        int centerX = GameCanvas.toPixel((coords[0] + coords[2]) / 2);
                        int centerY = GameCanvas.toPixel((coords[1] + coords[3]) / 2);
                        int color = 0xFFFF0000;
                        GameCanvas.drawGradientLine(g, pixelX0, pixelY0, centerX, centerY, color, 255, 255);
                    }
                }
            }
            if (kind == 26) {
                screenX -= (GameCanvas.cameraX + 400);
                if (state == 0) {
                    return;
                } else if (state == 1) {
                    size = 50;
                    screenY -= GameCanvas.cameraY2 + 180;
                }
                if (state == 3) {
                    screenY = (scale * ((-screenY) + 345 - (GameCanvas.cameraY2 + 180)) / 50) - aimOffset;
                    size = 100;
                }

            }

            x = screenX + GameCanvas.cameraX + 400;
            y = screenY + GameCanvas.cameraY2 + 180;
            // Anything under 10 percent is not drawn. The cap at 500 bounds both sprite and shadow
            // size.
            if (size < 10) {
                return;
            }
            if (size > 500) {
                size = 500;
            }

            // Shadow under the actor
            switch (kind) {
                case 30:
                case 19:
                case 26:
                case 1:

                    int w = GameCanvas.toPixel(bounds[2] - bounds[0]) + 10;
                    int h = GameCanvas.toPixel(rangeLimit);
                    int shadowY = y;

                    if (kind == 19) {
                        w = 20;
                        shadowY += GameCanvas.toPixel(Tuning.hudOffsetX);
                    }
                    if (kind == 26) {
                        w = 40;
                        shadowY += aimOffset;
                        if (aimOffset == GameCanvas.toPixel(Tuning.hudOffsetY)) {
                            w = 20;
                            h /= 2;

                        }
                        // With bulletMode 0, a kind-26 actor gets no shadow.
                        if (bulletMode == 0) {
                            break;
                        }
                    }
                    w = (w * size) / 100;
                    h = (h * size) / 100;
                    // A minimum of 2x1 pixels keeps the shadow visible at small sizes.
                    if (w < 2) {
                        w = 2;
                    }
                    if (h < 1) {
                        h = 1;
                    }
                    GameCanvas.drawCircle(GameCanvas.screenGraphics, x - GameCanvas.cameraX - w / 2, shadowY - GameCanvas.cameraY2 - h / 2, w, h, 0x5A000000);
                    break;
                default:
                    break;
            }

            GameCanvas.setFlag(11, false);

            Animator temp = animator;
            temp.alpha = size;

            if (kind == 23) {
                animator.screenX = x - GameCanvas.cameraX;
                animator.screenY = y - GameCanvas.cameraY2;

                GameState gs = colliderList;
                if (!gs.enabled) {
                    SpriteCache.setPalette(0, false, gs.target);
                    SpriteCache.drawSprite(gs.selectedIndex, gs.lastIndex, size, x - GameCanvas.cameraX, y - GameCanvas.cameraY2, 0, gs.count, gs.timer, gs.active);
                    SpriteCache.reset();
                }
            } else {
                animator.screenX = x - GameCanvas.cameraX;
                animator.screenY = y - GameCanvas.cameraY2;
                animator.render();
            }

            GameCanvas.effectFlags &= ~0x1de0;

            return;
        } else {
            // Normal game rendering
            switch (kind) {
                case 3:
                    if (attributes[8] == 12) {
                        if (state == 1) {
                            Sprite lm = GameCanvas.fonts[1];
                            Graphics g = GameCanvas.screenGraphics;
                            String s = GameCanvas.archiveName;
                            short[] u = GameCanvas.shapes;
                            int v = GameCanvas.frameStep;
                            lm.drawText(g, s, u, 400, v, 0x0, 999, 17, -1);
                        }
                    }
                    if (attributes[8] == 14) {
                        if (state == 1) {
                            // The text shows on 5 of every 10 frames, and blinkCount counts the
                            // frames it was drawn.
                            if (GameCanvas.frameCounter % 10 < 5) {
                                int local0 = messageId;
                                GameCanvas.drawText(GameCanvas.getString2(local0).toUpperCase(), 2, 400, 240, state);
                                blinkCount++;
                            }
                        } else if (state == 3) {
                            int local0 = messageId;
                            GameCanvas.drawText(GameCanvas.getString2(local0).toUpperCase(), 2, 400, 240, state);
                        }
                    }

                    break;
                case 10: {
                    Actor self = this;
                    Actor lf1;
                    int steps1 = 13;
                    int j;

                    self.refreshState();
                    self.animator.render();

                    int actorId = self.attributes[8];

                    lf1 = GameCanvas.findSpriteById(actorId);
                    if (lf1 != null) {
                        lf1.refreshState();

                        // Clamping keeps diff non-negative, so the tile loop never runs backwards.
                        if (self.anchorOffsetY < lf1.anchorOffsetY) {
                            self.anchorOffsetY = lf1.anchorOffsetY;
                        }

                        // Draw a column of tiles between the linked actor and this one
                        int diff = self.anchorOffsetY - lf1.anchorOffsetY;
                        // For example, diff 30 gives j = 2 full 13-pixel tiles and max 4, so the
                        // last piece uses frame 18 - 4 = 14.
                        j = diff / steps1;
                        int max = diff % steps1;

                        for (int i = 1; i <= j; i++) {
                            int anchorXCopy = self.anchorOffsetX;
                            int ly;
                            // Tiles whose top is at -13 or less are skipped.
                            if ((ly = self.anchorOffsetY - (i * steps1)) > -steps1) {
                                animator.running.draw(GameCanvas.screenGraphics, 2, 0, anchorXCopy, ly, 0, 0, 0);
                            }
                        }

                        self.animator.running.draw(GameCanvas.screenGraphics, (18 - max), lf1.anchorOffsetX, lf1.anchorOffsetY, 0, 0, 0);
                    }
                }
                break;
                case 29:
                    GameCanvas.drawEntries(GameCanvas.cameraX, GameCanvas.cameraY2);
                    break;
                default:
                    if (kind == 6 && phase < 0) {
                        return;
                    }
                    if (animator != null) {
                        refreshState();

                        if (showEffect) {
                            GameCanvas.setFlag(10, false);
                        }
                        animator.render();
                        if (this.kind == 1) {
                            Actor lf = this;

                            if (GameCanvas.player.showAim) {
                                lf.animator.running.draw(drawBounds, lf.animator.index, lf.animator.mode, GameCanvas.toPixel(lf.posX), GameCanvas.toPixel(lf.posY), lf.animator.flip);
                                drawBounds[2] = lf.frameIdx2;
                                drawBounds[0] = lf.frameIdx0;
                                drawBounds[1] = lf.frameIdx1;
                                drawBounds[3] = lf.bitmask;
                            }
                        }
                    }

                    if (kind == 1 && Player.scene != null) {
                        Animator b1 = Player.scene;
                        int sceneX = GameCanvas.player.anchorX - GameCanvas.cameraX;
                        int sceneY = GameCanvas.player.anchorY2 - GameCanvas.cameraY2;
                        int x2 = sceneX;
                        Animator ll = b1;
                        b1.screenX = x2;
                        ll.screenY = sceneY;
                        Player.scene.update(GameCanvas.frameDelta);
                        Player.scene.render();
                    }
                    // Draw the health bar
                    if (kind == 58) {
                        // Red part
                        if (phase == 1) {
                            GameCanvas.screenGraphics.setColor(0xFF0000);
                            GameCanvas.drawRect(barX, barY, 10, 40);

                            // Green part
                            GameCanvas.screenGraphics.setColor(0x00FF00);
                            int barXLocal = barX;
                            // healthPercent 0..100 maps onto a 40-pixel bar filled from the
                            // bottom. For example, 75 gives fillY = barY + 10 and height 30.
                            int fillY = barY + ((100 - GameCanvas.player.healthPercent) * 40 / 100);
                            int h = (GameCanvas.player.healthPercent * 40 / 100);
                            GameCanvas.fillRect(GameCanvas.screenGraphics, barXLocal, fillY, 10, h);
                        }
                        animator.render();
                    }
                    if (kind == 11 && (state == 37 || state == 38 || state == 44) && (!(attributes[7] == 4 && state == 38))) {
                        ((Enemy) this).drawAimLine();
                    }
                    break;

            }

            if (isVisible()) {
                switch (kind) {
                    case 1:

                        int w, h;
                        int ay = anchorOffsetY;

                        w = GameCanvas.toPixel(bounds[2] - bounds[0]) + 25;
                        h = GameCanvas.toPixel(rangeLimit);
                        if (w < 2) {
                            w = 2;
                        }
                        if (h < 1) {
                            h = 1;
                        }
                        // The width is the bounds width in pixels plus 25, at least 2x1. No shadow
                        // is drawn during a special move.
                        if (!isSpecialMove()) {
                            GameCanvas.drawCircle(GameCanvas.screenGraphics, anchorOffsetX - w / 2, ay - h / 2, w, h, 0x5A000000);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Depth is active2 while auto-scrolling, otherwise cachedValue.
     */
    private int getDisplayLevel() {
        return GameCanvas.autoScroll ? active2 : (cachedValue);
    }

    // Shifts the flagged actors of layer 3 by the global offset plus their own offset
    static void moveAllByOffset() {
        // The successor is read before the body so the walk continues from the original next
        // actor.
        for (Actor e = actorLists[3]; e != null; ) {
            Actor t = e.layerLists[3];
            // Only actors with flag 0x40000000 clear, 0x2000000 set, hasFlag(4) and age under
            // 10000 move. The offsets are pixels, shifted into fixed point.
            if ((e.flags & 0x40000000) == 0 && (e.flags & 0x2000000) != 0 && e.hasFlag(4) && e.age < 10000) {
                e.posX += (GameCanvas.collectedCount + e.height) << 8;
                e.posY += (GameCanvas.followVelY + e.extentY) << 8;
                e.initCoords();
            }
            e = t;
        }
    }

    /**
     * Moves every flagged actor on layer 3 back to its
     * {@code anchorOffsetX, anchorOffsetY} position, converted to world space
     * by adding the current camera offsets.
     */
    private static void snapAllToHome() {
        for (Actor lf1 = actorLists[3]; lf1 != null; ) {
            Actor te = lf1.layerLists[3];
            if ((lf1.flags & 0x40000000) == 0 && (lf1.flags & 0x2000000) != 0 && lf1.hasFlag(4) && lf1.age < 10000) {
                lf1.posX = (GameCanvas.cameraX + lf1.anchorOffsetX) << 8;
                lf1.posY = (GameCanvas.cameraY2 + lf1.anchorOffsetY) << 8;
                lf1.initCoords();
            }
            lf1 = te;
        }
    }

    private void updateIdle() {
        animator.setAnim(0x19 + lastSubType, -1);
        // Presses less than 400 apart count toward hitPhase, and a slower press resets the count.
        // Every press restarts actionTimer.
        if (GameCanvas.isKeyPressed(1)) {
            if (actionTimer < 400) {
                phase++;
                if (phase >= hitPhase) {
                    GameCanvas.claimObject(group);
                    setActive(true);
                }
            } else {
                phase = 0;
            }
            actionTimer = 0;
        }
        // Follows the player, raised by Tuning.spawnOffsetY.
        posX = GameCanvas.player.posX;
        posY = ((Actor) GameCanvas.player).posY - (Tuning.spawnOffsetY);
    }


}
