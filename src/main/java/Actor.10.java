class Actor implements GameConstants, KeyMap, LevelTable {
    // tied to GameCanvas
    
    
    int kind;
    int state;
    short[] attributes;
    int layer;
    int barX;
    int barY;
    int clipLeft;
    int clipTop;
    int clipRight;
    int clipBottom;
    int posX;
    int posY;
    public int velX;
    public int velY;
    public int deltaX;
    public int deltaY;
    int prevX;
    int prevY;
    public int offsetY;
    int active2;
    int[] bounds=new int[4];
    
    Animator animator;
    int flags;
    private int extraFlags;
    private int bitmask;

    
    
    
   
    private void advancePhysics()
    {
        // The previous position is saved before moving so the band check below can undo only the
        // horizontal step.
        this.prevX = this.posX;
        this.prevY = this.posY;
        // With flag 0x800 set the actor stays put, and prevX/prevY still end up equal to the
        // position.
        if(!hasStateFlag(0x800))
        {
            this.posX += this.deltaX;
            this.posY += this.deltaY;
        }
        if(GameCanvas.autoScroll)
        {
            // keep these kinds inside a horizontal band of the screen
            if(this.kind == 1)
            {
                // relX is in screen pixels relative to the camera. Kind 1 may stay within 170..630
                // and kind 30 within 200..600. Outside that range X reverts and Y keeps its move.
                int relX = GameCanvas.toPixel(this.posX) - GameCanvas.cameraX;
                if(relX > 630 || relX < 170)
                    this.posX = this.prevX;
            }
            if(this.kind == 30)
            {
                int relX = GameCanvas.toPixel(this.posX) - GameCanvas.cameraX;
                if(relX > 600 || relX < 200)
                    this.posX = this.prevX;
            }
        }
        // The clip rectangle copies boundingBox as it stands. It is not recomputed here, so it
        // holds whatever the last transformCoords or transformBounds call left.
        this.clipLeft = this.boundingBox[0];
        this.clipTop = this.boundingBox[1];
        this.clipRight = this.boundingBox[2];
        this.clipBottom = this.boundingBox[3];
    }
    final boolean hasStateFlag(int arg1)
    {
        if((this.state & arg1) != 0)
            return true;
        return false;
    }
    
    private boolean isExtraFlagSet(int arg1)
    {
        if((this.extraFlags & 2) != 0)
            return true;
        return false;
    }
    final void addStateFlag(int arg1)
    {
        this.state |= arg1;
    }

    final void removeStateFlag(int arg1)
    {
        this.state &= ~arg1;
    }
    public final boolean isFlipped()
    {
        if((this.animator.flags & 1) != 0)
            return true;
        else
            return false;
    }

    public final void setFlipped(boolean flipped)
    {
        // Bit 1 of animator.flags is the facing flag read by isFlipped, applyFlip, clampSpeedX and
        // computeOffsetX. Bit 2 is set by setLocked.
        if(flipped)
            this.animator.flags |= 1;
        else
            this.animator.flags &= ~1;
    }

    public final void setLocked(boolean locked)
    {
        if(locked)
            this.animator.flags |= 2;
        else
            this.animator.flags &= ~2;
    }
    final void setSpeedX(int arg1)
    {
        if(this.velX != arg1)
            this.velX = arg1;
    }

 
    final void setSpeedY(int arg1)
    {
        if(this.velY != arg1)
            this.velY = arg1;
    }

    final void accelerateX(int accel)
    {
        // Multiplying before dividing keeps small steps from truncating to zero. For example,
        // accel 300 with frameDelta 40 adds 12, and accel 20 with frameDelta 40 adds 0.
        this.velX += accel  * GameCanvas.frameDelta / 1000;
    }

    final void accelerateY(int accel)
    {
        this.velY += accel * GameCanvas.frameDelta/ 1000;
    }

    static int elapsedSeconds(int arg0, int arg1)
    {
        int originalDirection = arg0;
        // Displacement over one frame: a fixed-point velocity term plus half the acceleration
        // times frameDelta squared, scaled down by 1000 twice. For example, arg1 = 2000 and
        // frameDelta = 50 gives 2000*50*50 = 5,000,000, halved to 2,500,000, then 2 after both
        // divisions.
        return GameCanvas.multiplyFixed(arg0, GameCanvas.holdFrameCount1) + ((arg1  * GameCanvas.frameDelta * GameCanvas.frameDelta) >> 1) / 1000 / 1000;
    }

    static int toGridUnits(int arg0)
    {
        return GameCanvas.multiplyFixed(arg0, GameCanvas.holdFrameCount1);
    }
    private static final short[] directionSigns = {
        1, 1, -1, -1
    };
    public final int applyFlip(int arg0)
    {
        if((this.animator.flags & 1) != 0)
            return -arg0;
        else
            return arg0;
    }
    public final void clampSpeedX(int maxSpeed)
    {
        // Speed is capped only in the facing direction. Unflipped limits positive velX and flipped
        // limits negative velX, and movement the other way is left alone.
        if((this.animator.flags & 1) == 0 && this.velX > maxSpeed)
            this.velX = maxSpeed;
        else if((this.animator.flags & 1) != 0 && this.velX < -maxSpeed)
            this.velX = -maxSpeed;
    }
    private int computeOffsetX()
    {
        if(this.animator.sprite != null && this.animator.frameIndex != -1)
        {
            // The sprite's offset table gives the first entry for the frame, and frameOffset
            // selects within it. Flipping mirrors only the X offset. With no sprite or frameIndex
            // -1 the result is 0.
            int index = this.animator.sprite.offsets[this.animator.frameIndex] + this.animator.frameOffset;
            if(isFlipped())
                return -this.animator.sprite.getOffsetX(index);
            else
                return this.animator.sprite.getOffsetX(index);
        } else
        {
            return 0;
        }
    }
    private int computeOffsetY()
    {
        if(this.animator.sprite != null && this.animator.frameIndex != -1)
        {
            int index = this.animator.sprite.offsets[this.animator.frameIndex] + this.animator.frameOffset;
            return this.animator.sprite.getOffsetY(index);
        } else
        {
            return 0;
        }
    }
    final int[] transformCoords(int[] arg0)
    {
        if(arg0 != null)
        {
            int startX = arg0[0];
            int endX = arg0[2];
            if(GameCanvas.autoScroll)
                if(this.animator != null && this.kind != 31)
                {
                    // stage and phase are shifted left by 8 into the same fixed-point units as the
                    // box. A scale of -1 is treated as 100%. For example, an edge of 512 at 150%
                    // becomes 768 before the origin is added.
                    int originX = this.animator.stage << 8;
                    int originY = this.animator.phase << 8;
                    int scalePercent = this.animator.getScalePercent();
                    if(scalePercent == -1)
                        scalePercent = 100;
                    int scaledStartX;
                    int scaledEndX;
                    int scaledStartY;
                    int scaledEndY;
                    if(this.kind == 23)
                    {
                        // Kind 23 scales by a per-frame factor out of 256, so 256 leaves the box
                        // unchanged and 128 halves it.
                        scaledStartX = (startX * SpriteCache.scaleFactors[SpriteCache.currentFrame]) / 256;
                        scaledEndX = (endX * SpriteCache.scaleFactors[SpriteCache.currentFrame]) / 256;
                        scaledStartY = (arg0[1] * SpriteCache.scaleFactors[SpriteCache.currentFrame]) / 256;
                        scaledEndY = (arg0[3] * SpriteCache.scaleFactors[SpriteCache.currentFrame]) / 256;
                    } else
                    {
                        scaledStartX = (startX * scalePercent) / 100;
                        scaledEndX = (endX * scalePercent) / 100;
                        scaledStartY = (arg0[1] * scalePercent) / 100;
                        scaledEndY = (arg0[3] * scalePercent) / 100;
                    }
                    this.boundingBox[0] = originX + scaledStartX;
                    this.boundingBox[1] = originY + scaledStartY;
                    this.boundingBox[2] = originX + scaledEndX;
                    this.boundingBox[3] = originY + scaledEndY;
                } else
                {
                    this.boundingBox[0] = this.posX + startX;
                    // Here the vertical origin comes from active2, not posY.
                    this.boundingBox[1] = (this.active2 << 8) + arg0[1];
                    this.boundingBox[2] = this.posX + endX;
                    this.boundingBox[3] = (this.active2 << 8) + arg0[3];
                }
            else
            {
                this.boundingBox[0] = this.posX + startX;
                this.boundingBox[1] = this.posY + arg0[1];
                this.boundingBox[2] = this.posX + endX;
                this.boundingBox[3] = this.posY + arg0[3];
            }
        } else
        {
            // A null box collapses to a single point at the position.
            this.boundingBox[0] = this.posX;
            this.boundingBox[1] = this.posY;
            this.boundingBox[2] = this.posX;
            this.boundingBox[3] = this.posY;
        }
        return this.boundingBox;
    }
    /**
     * This writes the result back into arg0 and returns that same array. arg0 must be non-null
     * with at least 4 entries.
     */
    final int[] transformBounds(int[] arg0)
    {
        if(GameCanvas.autoScroll)
            if(this.animator != null)
            {
                int originX = this.animator.stage << 8;
                int originY = this.animator.phase << 8;
                int scalePercent = this.animator.getScalePercent();
                if(scalePercent == -1)
                    scalePercent = 100;
                int scaledStartX = (arg0[0] * scalePercent) / 100;
                int scaledEndX = (arg0[2] * scalePercent) / 100;
                int scaledStartY = (arg0[1] * scalePercent) / 100;
                int scaledEndY = (arg0[3] * scalePercent) / 100;
                arg0[0] = originX + scaledStartX;
                arg0[1] = originY + scaledStartY;
                arg0[2] = originX + scaledEndX;
                arg0[3] = originY + scaledEndY;
            } else
            {
                arg0[0] = this.posX + arg0[0];
                arg0[1] = (this.active2 << 8) + arg0[1];
                arg0[2] = this.posX + arg0[2];
                arg0[3] = (this.active2 << 8) + arg0[3];
            }
        else
        {
            arg0[0] = this.posX + arg0[0];
            arg0[1] = this.posY + arg0[1];
            arg0[2] = this.posX + arg0[2];
            arg0[3] = this.posY + arg0[3];
        }
        return arg0;
    }
    void initCoords()
    {
        if(this.kind == 2)
        {
            // Kind 2 reads its origin from attributes 8 and 9 and its size from attributes 10 and
            // 11, all in whole units shifted into fixed point. For example, attributes[8] = 3 with
            // attributes[10] = 4 spans 768..1792.
            this.bounds[0] = this.attributes[8] << 8;
            this.bounds[1] = this.attributes[9] << 8;
            this.bounds[2] = (this.attributes[8] + this.attributes[10]) << 8;
            this.bounds[3] = (this.attributes[9] + this.attributes[11]) << 8;
        } else
        if(this.kind == 3 || this.kind == 4 || this.kind == 5)
        {
            this.bounds[0] = 0 << GameConstants.FIXED_SHIFT;
            this.bounds[1] = 0 << GameConstants.FIXED_SHIFT;
            this.bounds[2] = this.attributes[6] << 8;
            this.bounds[3] = this.attributes[7] << 8;
        } else
        if(this.kind == 21)
        {
            this.bounds[0] = 0;
            this.bounds[1] = 0;
            this.bounds[2] = this.attributes[6] << 8;
            this.bounds[3] = this.attributes[7] << 8;
        } else
        if(this.kind == 6 || this.kind == 31 || this.kind == 19)
        {
            // When attributes is null, bounds keeps its previous values.
            if(this.attributes != null)
            {
                this.bounds[0] = this.attributes[7] << 8;
                this.bounds[1] = this.attributes[8] << 8;
                this.bounds[2] = (this.attributes[7] + this.attributes[9]) << 8;
                this.bounds[3] = (this.attributes[8] + this.attributes[10]) << 8;
            }
        } else
        if(this.kind == 7 || this.kind == 14 || this.kind == 17 || this.kind == 25 || this.kind == 8 || this.kind == 16 || this.kind == 12 || this.kind == 32 || this.kind == 40 || this.kind == 39 || this.kind == 43 || this.kind == 38 || this.kind == 46 || this.kind == 47)
        {
            applyBounds(this.bounds, 0);
        } else
        if(this.kind == 33 || this.kind == 49 && this.lastSubType == 7)
            applyBounds(this.bounds, 0);
        else
            offsetBounds(this.bounds);
        // The top edge is raised after the bounds are set, so this applies on top of whichever
        // branch ran.
        if(this.kind == 7 && this.attributes[7] == 0)
            this.bounds[1] -= Layout.wobbleD;
        updateBounds();
    }
    int active;
    private Actor[] childList = new Actor[5];
    private static Actor anchorUnit;
    int[] outputCoords = new int[4];
    private static int[] signTable = {
        128, -128, 128, -128
    };
    int[] boundingBox = new int[4];
    int lastSubType = -1;
}
