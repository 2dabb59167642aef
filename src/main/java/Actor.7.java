class Actor implements GameConstants, KeyMap, LevelTable {
    int animFrame2;
    int state;
    short[] attributes;
    int posX;
    int posY;
    int posZ;
    int linkedId = -1;
    int timer;
    int width;
    int height;
    int frameNumber;
    public int deltaX;
    public int deltaY;
    public int velX;
    public int velY;
    public int offsetX;
    public int offsetY;
    public int offsetZ;
    public int anchorY;
    public int hitLimit;
    int speed;
    private int pendingState = -1;
    int lastState = -1;
    int angle = -1;
    int phase;
    int ownerId;
    static boolean paused = false;
    static Actor[] actorLists = new Actor[5];
    int counter;
    public int[] hitBox = {0, 0, 0, 0, 0, 0, 0, 0};
    private static int spawnCount = 0;
    private static int[] signTable = {128, -128, 128, -128};
    private static int[] offsetYTable = {-128, -128, 128, 128};
    private static final short[] directionSigns = {1, 1, -1, -1};
    private static Actor cachedPlayer;
    private static int pendingIndex;
    private static Actor anchorUnit;
    private static int anchorType;
    private static int[] anchorPath;
    private static int anchorStep;
    private static int anchorX1;
    private static int anchorY1;
    private static int anchorX2;
    private static int anchorY22;
    int[] bounds = new int[4];
    int[] boundingBox = new int[4];
    static int[] drawBounds = new int[4];
    private static int[] probeBox = new int[4];
    int[] outputCoords = new int[4];
    int actionA = -1;
    int pathTarget = -1;
    int lockedDir;
    // Each entry packs an actor id (bits 17 and up) with contact flags.
    private static int[] messageQueue = new int[20];
    private static int queueSize = 0;
    static int recursionDepth = 0;
    public static Actor activeTarget = null;
    Actor[] layerLists = new Actor[5];
    int kind;
    Animator animator;

    public boolean tryPushUnit(Actor pusher, Actor actor, int pAnchorIndex) {
        boolean didPush = false;
        short attr = actor.attributes[7];
        int[] rows;
        if ((rows = World.frameX[attr]).length < 4) {
            return false;
        }
        int data = World.rowOffsets[attr];
        // & binds tighter than |, so this is the segment-contact bit plus the row data with its
        // low four bits cleared for the direction bits 0x1 to 0x8 added later.
        int params = 0x10000 | data & ~0xf;
        int off = pAnchorIndex << 1;
        int lx = rows[off];
        int ly = rows[off + 1];
        int rx = rows[off + 2];
        int ry = rows[off + 3];
        int actorMode = pusher.posY;
        int pathAttached = 0;
        int pushExtY = 0;
        boolean pathIntersect = false;
        int pushY = 0;
        int left = boundingBox[0];
        int right = boundingBox[2];
        // Only a box moving down can be pushed. The test line is its bottom edge, from left to
        // right at boundingBox[3].
        if (deltaY > 0) {
            actorMode = pushY = boundingBox[3];
            pathAttached = 1;
        }
        // With off = 2p, (4p + 2) >> 2 is p, so the angle table holds one entry per segment; p = 3
        // reads entry 3. The mask wraps into the circle only if angleRange is a power of two.
        int pathAngle = World.frameAngles[actor.attributes[7]][off + off + 2 >> 2] & World.angleRange - 1;
        // Twenty degrees in table units, e.g. 20 * 256 / 360 = 14 with a 256-unit circle.
        int angleTolerance = 20 * World.angleRange / 360;
        // Segments within the tolerance of a quarter or three quarters of a turn never push, and
        // neither do rows with flag 0x100.
        if (pathAngle > World.angleQuarter - angleTolerance && pathAngle < World.angleQuarter + angleTolerance) {
            pathAttached = 0;
        } else if (pathAngle > World.angleThreeQuarter - angleTolerance && pathAngle < World.angleThreeQuarter + angleTolerance) {
            pathAttached = 0;
        }
        if ((data & 0x100) != 0) {
            pathAttached = 0;
        }
        if (pathAttached != 0) {
            int px = actor.posX;
            int py = actor.posY;
            if (World.segmentHit(px + lx, py + ly, px + rx, py + ry, left, actorMode, right, pushY) == 1) {
                // Only an endpoint inside the box counts, and the first endpoint is checked first.
                if (pointInRect(px + lx, py + ly, boundingBox)) {
                    pathIntersect = true;
                    pushExtY = py + ly;
                } else if (pointInRect(px + rx, py + ry, boundingBox)) {
                    pathIntersect = true;
                    pushExtY = py + ry;
                }
                if (pathIntersect) {
                    int pushParams = params | 0x8;
                    int newParam = pusher.checkCollision(actor, 5, pushParams, rx - lx, ry - ly, true);
                    // Shifts deltaY so the box bottom lands at that endpoint's height.
                    deltaY += pushExtY - actorMode;
                    updateBounds();
                    if (newParam != 5) {
                        pusher.setAction(actor.animFrame2, pushParams, pAnchorIndex);
                    }
                    didPush = true;
                }
            }
        }
        return didPush;
    }

    // Walks the queue forward once, then backward once.
    final boolean resolveOverlaps() {
        int dir = 1;
        int c = 0;
        for (int pass = 0; pass < 2; pass++) {
            while (c >= 0 && c < queueSize) {
                // Bits 17 and up hold the actor id. 0x10000 marks a segment contact and 0x2000 a
                // box contact, with the segment index in the low five bits.
                int actorSlot = messageQueue[c] >> 17;
                int attr = messageQueue[c] & 0xfffff;
                Actor dstActor;
                if ((dstActor = World.findSpriteById(actorSlot)) == null) {
                    c += dir;
                    continue;
                }
                // Entries whose actor is gone are skipped above. An entry only acts while both
                // boxes still overlap at this point of the walk.
                if (rectsOverlap(boundingBox, dstActor.boundingBox)) {
                    if ((attr & 0x10000) != 0) {
                        int pAnchorIndex = messageQueue[c] & 0x1f;
                        trySlide(this, dstActor, pAnchorIndex);
                        tryPushUnit(this, dstActor, pAnchorIndex);
                    } else if ((attr & 0x2000) != 0) {
                        int deltaVX = deltaX - dstActor.deltaX;
                        int deltaVY = deltaY - dstActor.deltaY;
                        int resultX = 0;
                        int resultY = 0;
                        int reaction = 0;
                        // These pick this box's leading edge from relative motion: 2 or 3 (right,
                        // bottom) when moving right or down, 0 or 1 otherwise.
                        int sideX = deltaVX >= 0 ? 2 : 0;
                        int sideY = deltaVY >= 0 ? 3 : 1;
                        if (deltaVY != 0 && (attr & 0xa | 0x600) != 0) {
                            // This is the gap from our leading edge to the facing edge of the
                            // other box, with directionSigns keeping one unit clear. E.g. our
                            // bottom at 1000 and their top at 1300 give 1300 - 1000 - 1 = 299.
                            resultY = dstActor.boundingBox[4 - sideY] - (posY + bounds[sideY]) + directionSigns[sideY];
                            if ((Math.abs(deltaVY) >= Math.abs(resultY) || Math.abs(dstActor.deltaY) >= Math.abs(resultY))
                                    && (deltaY >= 0 || dstActor.boundingBox[3] <= boundingBox[1]
                                    || Math.abs(deltaVY) - Math.abs(resultY) <= 1000 && dstActor.kind != 32
                                    || lastState == 103)) {
                                reaction = deltaVY >= 0 ? 0x2 | 0x200 : 0x8 | 0x400;
                            }
                        }
                        if (deltaVX != 0 && (attr & 0x5 | 0x1800) != 0) {
                            // Same for x: 2 - sideX pairs our right edge with their left edge and
                            // the reverse.
                            resultX = dstActor.boundingBox[2 - sideX] - (posX + bounds[sideX]) + directionSigns[sideX];
                            boolean attach = false;
                            if (Math.abs(deltaVX) < Math.abs(resultX) && Math.abs(dstActor.deltaX) < Math.abs(resultX)) {
                                if ((reaction & 0xa) == 0 && World.sameSign(posX - dstActor.posX, resultX)) {
                                    attach = true;
                                }
                            } else {
                                attach = true;
                            }
                            if (attach) {
                                if (dstActor.hasStateFlag(1) ? sideX == 0 : sideX == 2) {
                                    reaction |= 0x1000 | 0x1;
                                } else {
                                    reaction |= 0x800 | 0x4;
                                }
                            }
                        }
                        // Only reactions the queued entry allowed survive, and a vertical reaction
                        // wins over a horizontal one.
                        int handleX = attr & reaction;
                        int newSpeedX = deltaX;
                        int newSpeedY = deltaY;
                        if ((handleX & 0xa) != 0) {
                            newSpeedY = resultY;
                        } else if ((handleX & 0x5) != 0) {
                            newSpeedX = resultX;
                        }
                        computeBounds(newSpeedX, newSpeedY, false);
                        // The horizontal bit is re-expressed by facing: 0x1 when flipped and
                        // leading right, or unflipped and leading left; 0x4 otherwise.
                        if ((handleX & 0x5) != 0) {
                            int mask = handleX & ~5;
                            if (isFlipped() ? sideX == 2 : sideX == 0) {
                                handleX = mask | 0x1;
                            } else {
                                handleX = mask | 0x4;
                            }
                        }
                        int collide;
                        // An answer of 4 leaves the original deltas in place; any other answer
                        // keeps the corrected ones.
                        if ((collide = checkCollision(dstActor, 1, 0x2000 | handleX, 0, 0, true)) != 4) {
                            deltaX = newSpeedX;
                            deltaY = newSpeedY;
                            if (dstActor.kind == 38) {
                                velY = World.divideFixed(deltaY, World.fixedScale);
                            }
                            // Bit 8 (moving up into the other box) zeroes vertical speed unless
                            // the answer was 3. Bit 2 (landing) sets state flag 0x2000.
                            if (collide != 3 && (handleX & 8) != 0) {
                                setSpeedY(0);
                            }
                            if ((handleX & 2) != 0) {
                                addStateFlag(0x2000);
                                updateBounds();
                            }
                            setAction(dstActor.animFrame2, 0x2000 | handleX, 0);
                        }
                        updateBounds();
                    }
                }
                c += dir;
            }
            // The forward pass ends with c at queueSize, and this decrement makes it queueSize-1.
            // So the last entry is handled twice in a row before the backward pass walks down to
            // index 0.
            c--;
            dir = -dir;
        }
        return false;
    }

    boolean trySlide(Actor mover, Actor host, int param) {
        short hostAttr = host.attributes[7];
        int[] rows;
        if ((rows = World.frameX[hostAttr]).length < 4) {
            return false;
        }
        int data = World.rowOffsets[hostAttr];
        int params = 0x10000 | data & ~0xf;
        int segOff = param << 1;
        int lx = rows[segOff];
        int ly = rows[segOff + 1];
        int rx = rows[segOff + 2];
        int ry = rows[segOff + 3];
        int dv = deltaY - host.deltaY;
        int side = 0;
        // Sides 0 to 3 are the box corners: outX runs 0,2,0,2 and outY runs 3,3,1,1. So sides 0
        // and 1 are bottom corners (axis 0) and 2 and 3 top corners, which row flag 0x10 skips.
        while (side < 4) {
            int axis = side >= 2 ? 1 : 0;
            boolean fromLeft = axis == 0;
            boolean above = false;
            int outX = (side & 1) << 1;
            int outY = 3 - (side & 2);
            boolean useLeft = outX == 0;
            boolean useRight = !useLeft;
            if (axis == 0 || (data & 0x10) == 0) {
                int ax = mover.posX + mover.bounds[outX];
                int ay = mover.posY + mover.bounds[outY];
                int bx = ax + mover.deltaX;
                // Each corner sweeps from its position to position plus this move. A moving host
                // shifts only the start, so its motion is folded into the sweep.
                int by = ay + mover.deltaY;
                boolean relativeMove = (host.deltaX != 0) || (host.deltaY != 0);
                if (relativeMove) {
                    ax += host.deltaX;
                    ay += host.deltaY;
                }
                int hit = World.segmentHit(lx + host.posX, ly + host.posY, rx + host.posX, ry + host.posY, ax, ay, bx, by);
                if (hit == 1) {
                    int slope = World.frameAngles[host.attributes[7]][segOff + segOff + 2 >> 2] & World.angleRange - 1;
                    int slopeTolerance = 20 * World.angleRange / 360;
                    // Top corners get 40 degrees of tolerance instead of 20.
                    if (axis != 0) {
                        slopeTolerance = 40 * World.angleRange / 360;
                    }
                    if (slope > World.angleQuarter - slopeTolerance && slope < World.angleQuarter + slopeTolerance) {
                        above = true;
                    } else if (slope > World.angleThreeQuarter - slopeTolerance && slope < World.angleThreeQuarter + slopeTolerance) {
                        above = true;
                    }
                    if ((data & 0x100) != 0) {
                        above = false;
                    }
                    if (above) {
                        int slopeThreshold = ay + mover.deltaY - World.interpY;
                        int slopeAngle = wrapCoordinate(slope, 0, slopeThreshold);
                        if (mover.isFlipped() ? useRight : useLeft) {
                            params |= 0x1;
                        } else {
                            params |= 0x4;
                        }
                        mover.updateBounds();
                        int collide = mover.checkCollision(host, 5, params, rx - lx, ry - ly, true);
                        // Answer 6 places the corner a fixed 256 units along the slope instead of
                        // the remaining distance.
                        if (collide == 6) {
                            mover.deltaX = World.interpX - ax + World.multiplyFixed(256, World.sinFixed(slopeAngle));
                            mover.deltaY = World.interpY - ay + World.multiplyFixed(256, World.sinFixed(World.angleQuarter - slopeAngle));
                            // Nudges x 128 units away from the hit: +128 for left corners, -128
                            // for right.
                            mover.deltaX += signTable[side];
                        } else if (collide == 7) {
                            if (useRight && velX > 0 || useLeft && velX < 0) {
                                if (mover.kind == 1 && collide == 7) {
                                    int low = Math.abs(host.posY + ly);
                                    int high = Math.abs(host.posY + ry);
                                    if (mover.kind == 1) {
                                        World.player.anchorY = Math.min(low, high);
                                        World.player.hitLimit = Math.max(low, high);
                                        if (outputCoords[1] >= World.player.anchorY
                                                && (World.player.isFlipped() && World.player.velX < 0 || !World.player.isFlipped() && World.player.velX > 0)) {
                                            World.player.handleEvent(this, 40, 0, outputCoords[1], 0);
                                        }
                                    }
                                }
                                mover.deltaX = World.interpX - ax + World.multiplyFixed(slopeThreshold, World.sinFixed(slopeAngle));
                                mover.deltaY = World.interpY - ay + World.multiplyFixed(slopeThreshold, World.sinFixed(World.angleQuarter - slopeAngle));
                                mover.deltaX += signTable[side];
                            }
                        } else if (collide != 4) {
                            mover.deltaX = World.interpX - ax + World.multiplyFixed(slopeThreshold, World.sinFixed(slopeAngle));
                            mover.deltaY = World.interpY - ay + World.multiplyFixed(slopeThreshold, World.sinFixed(World.angleQuarter - slopeAngle));
                            mover.deltaX += signTable[side];
                        }
                        handleEvent(this, 43, 0, 0, 0);
                        updateGlobalBounds();
                    } else {
                        // With row flag 0x10 the segment is ignored while moving up relative to
                        // the host, unless pathTarget is set.
                        if ((data & 0x10) != 0 && dv < 0 && pathTarget < 0) {
                            side++;
                            continue;
                        }
                        int slideThreshold = ax + mover.deltaX - World.interpX;
                        int slideAngle = wrapCoordinate(slope, slideThreshold, 0);
                        // Top corners are placed at the hit point without sliding along the slope.
                        if (!fromLeft) {
                            slideThreshold = 0;
                        }
                        int targetSlideX = World.interpX - ax + World.multiplyFixed(slideThreshold, World.sinFixed(slideAngle));
                        int targetSlideY = World.interpY - ay + World.multiplyFixed(slideThreshold, World.sinFixed(World.angleQuarter - slideAngle));
                        if (fromLeft) {
                            params |= 0x8;
                        } else {
                            params |= 0x2;
                        }
                        // Lifts bottom corners by 128 and lowers top corners by 128 after contact.
                        int targetSlideY_c = targetSlideY + offsetYTable[side];
                        mover.computeBounds(targetSlideX, targetSlideY_c, false);
                        int collide = mover.checkCollision(host, 5, params, rx - lx, ry - ly, true);
                        if (collide == 6) {
                            targetSlideX = World.interpX - ax + World.multiplyFixed(256, World.sinFixed(slideAngle));
                            targetSlideY = World.interpY - ay + World.multiplyFixed(256, World.sinFixed(World.angleQuarter - slideAngle));
                            targetSlideY_c = targetSlideY + offsetYTable[side];
                            mover.computeBounds(targetSlideX, targetSlideY_c, false);
                            updateGlobalBounds();
                        } else if (collide != 3 && collide != 4) {
                            if (fromLeft) {
                                if (velY > 0) {
                                    mover.setSpeedY(0);
                                }
                            } else if (velY < 0) {
                                mover.setSpeedY(0);
                            }
                        }
                        if (collide != 4) {
                            if (mover.kind == 1 && mover.state == 134) {
                                removeStateFlag(2097152);
                                mover.executeAction(0);
                            }
                            mover.deltaX = targetSlideX;
                            mover.deltaY = targetSlideY_c;
                            mover.updateBounds();
                            if (collide != 5) {
                                mover.setAction(host.animFrame2, params, param);
                            }
                            // Angles between a quarter and three quarters are turned by half a
                            // circle. The stored angle is then the same whichever way the
                            // segment's points run.
                            if (slope >= World.angleQuarter && slope <= World.angleThreeQuarter) {
                                mover.angle = slope - World.angleHalf;
                            } else {
                                mover.angle = slope;
                            }
                        }
                    }
                    mover.updateBounds();
                }
            }
            side++;
        }
        return false;
    }

    public void applyGravity() {
        if (isVisible()) {
            int force = velX * World.tanFixed(angle) >> 8;
            // velX times the tangent, scaled down by 256; only a positive result is added.
            if (force > 0) {
                velY += force;
            }
        }
    }

    /**
     * While not visible and linked to a kind 2 platform, tries to carry the actor past the end of
     * segment lockedDir. It moves onto the neighbouring segment, or onto another platform whose
     * path starts or ends at the same world point.
     */
    public final boolean tryAttachToPath() {
        if (!isVisible()) {
            if (pathTarget >= 0) {
                int attachedWaypoint = -1;
                Actor attachedPathActor = findActor(pathTarget, 1);
                anchorUnit = attachedPathActor;
                if (attachedPathActor != null && attachedPathActor.kind == 2) {
                    anchorType = anchorUnit.attributes[7];
                    anchorPath = World.frameX[anchorType];
                    if (anchorPath.length < 4) {
                        return false;
                    }
                    anchorStep = lockedDir << 1;
                    anchorX1 = anchorPath[anchorStep];
                    anchorY1 = anchorPath[anchorStep + 1];
                    anchorX2 = anchorPath[anchorStep + 2];
                    anchorY22 = anchorPath[anchorStep + 3];
                    int prevNode = 0;
                    int nextNode = 0;
                    boolean hasPrevWaypoint = lockedDir >= 1;
                    // Segment lockedDir spans points lockedDir and lockedDir+1; a next one exists
                    // only if a further point follows.
                    boolean hasNextWaypoint = anchorStep + 4 < anchorPath.length;
                    if (hasPrevWaypoint) {
                        prevNode = anchorPath[anchorStep - 2];
                    }
                    if (hasNextWaypoint) {
                        nextNode = anchorPath[anchorStep + 4];
                    }
                    if (deltaX > 0) {
                        if (anchorX1 < anchorX2) {
                            if (!hasNextWaypoint) {
                                if (findPathAnchor(anchorUnit.animFrame2,
                                        anchorUnit.posX + anchorX2,
                                        anchorUnit.posY + anchorY22, true)) {
                                    attachedWaypoint = pendingIndex;
                                    attachedPathActor = cachedPlayer;
                                }
                            } else if (anchorX2 < nextNode) {
                                attachedWaypoint = lockedDir + 1;
                            }
                        } else if (anchorX1 > anchorX2) {
                            if (!hasPrevWaypoint) {
                                if (findPathAnchor(anchorUnit.animFrame2,
                                        anchorUnit.posX + anchorX1,
                                        anchorUnit.posY + anchorY1, false)) {
                                    attachedWaypoint = pendingIndex;
                                    attachedPathActor = cachedPlayer;
                                }
                            } else if (prevNode > anchorX1) {
                                attachedWaypoint = lockedDir - 1;
                            }
                        }
                    } else if (deltaX < 0) {
                        if (anchorX1 > anchorX2 && anchorX2 > nextNode) {
                            if (!hasNextWaypoint) {
                                if (findPathAnchor(anchorUnit.animFrame2,
                                        anchorUnit.posX + anchorX2,
                                        anchorUnit.posY + anchorY22, true)) {
                                    attachedWaypoint = pendingIndex;
                                    attachedPathActor = cachedPlayer;
                                }
                            } else if (anchorX2 > nextNode) {
                                attachedWaypoint = lockedDir + 1;
                            }
                        } else if (anchorX1 < anchorX2) {
                            if (!hasPrevWaypoint) {
                                if (findPathAnchor(anchorUnit.animFrame2,
                                        anchorUnit.posX + anchorX1,
                                        anchorUnit.posY + anchorY1, false)) {
                                    attachedWaypoint = pendingIndex;
                                    attachedPathActor = cachedPlayer;
                                }
                            } else if (prevNode < anchorX1) {
                                attachedWaypoint = lockedDir - 1;
                            }
                        }
                    }
                    if (attachedWaypoint != -1) {
                        int cvy = deltaY;
                        int cdx = deltaX;
                        int cy = posY;
                        // The probe starts 15360 above and sweeps 30720 down with no x motion, so
                        // it crosses the new segment. Position and deltas are restored when
                        // isVisible is still false afterwards.
                        int lift = 15360 + 15360;
                        posY -= 15360;
                        deltaX = 0;
                        deltaY += lift;
                        updateBounds();
                        trySlide(this, attachedPathActor, attachedWaypoint);
                        if (isVisible()) {
                            clampPosition();
                            return true;
                        }
                        posY = cy;
                        deltaX = cdx;
                        deltaY = cvy;
                    }
                }
            }
        }
        return false;
    }

    /**
     * chaseRange becomes modeIdle only if no kind 14 actor in list 3 has phase 3 and state 2; the
     * list is walked through layerLists[3].
     */
    private static void checkGoalReached() {
        Actor fish = actorLists[3];
        while (fish != null) {
            Actor next = fish.layerLists[3];
            if (fish.kind == 14 && fish.phase == 3 && fish.state == 2) {
                return;
            }
            fish = next;
        }
        Enemy.chaseRange = Tuning.modeIdle;
    }

    /**
     * Results go out through static pendingIndex and cachedPlayer, so read them right after a true
     * return. The search ends with false at the first platform that can't be found or has under
     * four values.
     */
    private boolean findPathAnchor(int targetActorId, int anchorX, int anchorY, boolean topToBottom) {
        for (int actIdx = 0; actIdx < World.actorCount - 1; actIdx++) {
            if (World.actors[actIdx].kind == 2 && (targetActorId != World.actors[actIdx].animFrame2)) {
                anchorUnit = findActor(World.actors[actIdx].animFrame2, 1);
                if (anchorUnit == null) {
                    return false;
                }
                anchorType = anchorUnit.attributes[7];
                anchorPath = World.frameX[anchorType];
                if (anchorPath.length < 4) {
                    return false;
                }
                int testWP;
                if (topToBottom) {
                    testWP = 0;
                    anchorStep = 0;
                    anchorX1 = anchorPath[anchorStep];
                    anchorY1 = anchorPath[anchorStep + 1];
                } else {
                    // Reads the last point: 8 values make 4 points, testWP becomes 2 and indices 6
                    // and 7 are read.
                    int numWP = anchorPath.length >> 1;
                    testWP = numWP - 2;
                    anchorStep = testWP << 1;
                    anchorX1 = anchorPath[anchorStep + 2];
                    anchorY1 = anchorPath[anchorStep + 3];
                }
                if (anchorUnit.posX + anchorX1 == anchorX && anchorUnit.posY + anchorY1 == anchorY) {
                    pendingIndex = testWP;
                    cachedPlayer = anchorUnit;
                    return true;
                }
            }
        }
        return false;
    }

    // Grows the shared draw bounds by one edge of this actor's box at a time.
    private boolean updateGlobalBounds() {
        // Past depth 4 the bounds are left as they are.
        if (recursionDepth > 4) {
            return false;
        }
        if (boundingBox[0] < drawBounds[0]) {
            drawBounds[0] = boundingBox[0];
            return true;
        }
        if (boundingBox[2] > drawBounds[2]) {
            drawBounds[2] = boundingBox[2];
            return true;
        }
        if (boundingBox[1] < drawBounds[1]) {
            drawBounds[1] = boundingBox[1];
            return true;
        }
        if (boundingBox[3] > drawBounds[3]) {
            drawBounds[3] = boundingBox[3];
            return true;
        }
        return false;
    }

    // Turns a slope angle by half a circle depending on the sign of the movement.
    private static int wrapCoordinate(int angle, int dx, int dy) {
        // Acts only when exactly one of dx and dy is nonzero; otherwise only angleOffset is added.
        // dx > 0 raises angles strictly between a quarter and three quarters by half a circle, and
        // dx < 0 lowers them. dy > 0 raises angles at or above half a circle, and dy < 0 lowers
        // them. Nothing wraps the result, so with a 256-unit circle dx > 0 turns 100 into 228.
        int result = angle;
        if (dy == 0) {
            if (dx > 0) {
                if (angle > World.angleQuarter && angle < World.angleThreeQuarter) {
                    result = angle + World.angleHalf;
                }
            } else if (dx < 0) {
                if (angle < World.angleQuarter || angle > World.angleThreeQuarter) {
                    result = angle + World.angleHalf;
                }
                result -= World.angleHalf;
            }
        }
        if (dx == 0) {
            if (dy > 0) {
                if (result >= World.angleHalf) {
                    result += World.angleHalf;
                }
            } else if (dy < 0) {
                if (result < World.angleHalf) {
                    result += World.angleHalf;
                }
                result -= World.angleHalf;
            }
        }
        return result + World.angleOffset;
    }

    public final void setSpeed(int speed) {
        // A negative speed is only stored; velX and velY keep their values.
        if (speed >= 0) {
            setVelocity(speed, angle);
            return;
        }
        this.speed = speed;
    }

    public final void setVelocity(int speedX, int angle) {
        speed = speedX;
        // velY uses the sine of angleQuarter - angle, the cosine, and >> 8 divides the product by
        // 256. E.g. speed 512 with a sine value of 128 gives 256.
        velX = speedX * World.sinFixed(angle) >> 8;
        velY = speedX * World.sinFixed(World.angleQuarter - angle) >> 8;
    }

    public final void setAltVelocity(int speedX, int angle) {
        offsetX = speedX * World.sinFixed(angle) >> 8;
        offsetY = speedX * World.sinFixed(World.angleQuarter - angle) >> 8;
    }

    public final void setVelocities(int speedX, int speedY, int angle) {
        setVelocity(speedX, angle);
        setAltVelocity(speedY, angle);
    }

    public final boolean isBlocked(int speed) {
        if (animator != null && animator.frame >= 0) {
            applyBounds(offsetBounds(drawBounds, 0));
        }
        // Screen rectangle grown by the given amount on every side.
        for (int i = 0; i < 4; i++) {
            // ((i / 2) << 1) - 1 is -1 for i = 0 and 1 and +1 for 2 and 3. So left and top move
            // out by speed << 8 in one direction and right and bottom in the other; speed 2 gives
            // 512.
            probeBox[i] = World.screenCoords[i] + (((i / 2) << 1) - 1) * (speed << 8);
        }
        return !probeHitsBounds(probeBox, drawBounds);
    }

    private boolean tryLinkTo(Actor other, int segment, int param) {
        if (rectsOverlap(boundingBox, other.boundingBox)) {
            if (other.kind == 2) {
                Actor platform;
                Actor rider;
                // When both are platforms, this one is taken as the platform.
                if (kind == 2) {
                    platform = this;
                    rider = other;
                } else {
                    rider = this;
                    platform = other;
                }
                if (param == -1) {
                    int[] bounds = rider.boundingBox;
                    Actor host = platform;
                    Actor self = this;
                    boolean hit = false;
                    int attr = host.attributes[7];
                    // (length - 2) >> 1 is the segment count: 8 values make 4 points and 3
                    // segments. With |= every segment is tested, and each hit may queue its own
                    // entry.
                    for (int i = (World.frameX[attr].length - 2) >> 1, s = 0; s < i; s++) {
                        hit |= self.collidesWithSegment(bounds, host, s);
                    }
                    return hit;
                }
                return collidesWithSegment(rider.boundingBox, platform, param);
            }
            // A box contact with a non-platform is queued with bit 0x2000.
            addRecentId(0x2000 | other.animFrame2 << 17 | segment);
            return true;
        }
        return false;
    }

    private boolean collidesWithSegment(int[] bounds, Actor host, int param) {
        int attr = host.attributes[7];
        int[] rows = World.frameX[attr];
        int off = param << 1;
        if (off + 4 > rows.length) {
            return false;
        }
        int left = host.posX + rows[off];
        int right = host.posY + rows[off + 1];
        int bottom = host.posX + rows[off + 2];
        int top = host.posY + rows[off + 3];
        // The endpoints are widened by the host's delta so the segment's whole sweep is covered,
        // then swapped so each pair runs low to high.
        if (host.deltaX >= 0) {
            bottom += host.deltaX;
        } else {
            left += host.deltaX;
        }
        if (host.deltaY >= 0) {
            top += host.deltaY;
        } else {
            right += host.deltaY;
        }
        if (left > bottom) {
            int mid = bottom;
            bottom = left;
            left = mid;
        }
        if (right > top) {
            int mid = top;
            top = right;
            right = mid;
        }
        boolean hit = rectContainsBounds(bounds, left, right, bottom, top);
        if (hit) {
            int entry = 0x10000 | host.animFrame2 << 17 | param;
            // No entry is queued when actionA already holds this host's id, yet the hit still
            // returns true.
            if (actionA != host.animFrame2) {
                addRecentId(entry);
            }
            return true;
        }
        return false;
    }
}
