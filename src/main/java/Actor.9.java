class Actor implements GameConstants, KeyMap, LevelTable {
   int animFrame2;
   int state;
   short[] attributes;
   int posX;
   int posY;
   int active2;
   int layer;
   int barX;
   int barY;
   private int ammo;
   private int maxHealth2;
   public int deltaX;
   public int velX;
   public int velY;
   public int velocity = 0;
   public int offsetX;
   public int offsetY;
   public int angle2;
   public int armor;
   int angle = -1;
   boolean active;
   public int bounceX;
   public int bounceY;
   public Actor attached;
   static boolean paused = false;
   static int[] buttonState = new int[4];
   GameState colliderList;
   public int cooldown3;
   private int attackTimer;
   private int savedY;
   private int anchorTop;
   private int anchorX;
   private int anchorY2;
   private int maxX;
   private int minY;
   private int maxY;
   private int pauseTimer;
   private static int[] signTable = new int[]{128, -128, 128, -128};
   private static Actor anchorUnit;
   private static int[] anchorPath;
   private static int anchorStep;
   int[] bounds = new int[4];
   int[] boundingBox = new int[4];
   static int[] drawBounds = new int[4];
   private static int[] probeBox = new int[4];
   private int hitCount2;
   private int hitPhase;
   private int stateTimer;
   private static int turnSpeed;
   private static int actionTick;
   private static int comboIndex;
   private static int actionLimit;
   private static int[] comboDelays;
   private Actor[] childList = new Actor[5];
   int kind;
   int flags;
   private int extraFlags;
   int[] extraInts;
   Animator animator;

   private void updateApproach() {
      Actor player = GameCanvas.player;
      switch(this.state) {
      case 0:
         // State 0 only arms state 1 once the gap is under 30 and otherwise waits; it adds no
         // movement of its own.
         if (this.active2 - player.active2 < 30) {
            this.state = 1;
         }
      default:
         break;
      case 1:
         if (this.active2 - player.active2 < -10) {
            GameCanvas.player.inputLocked = true;
            this.state = 4;
         } else if (GameCanvas.isKeyDown(1)) {
            GameCanvas.player.inputLocked = false;
            int dy = this.active2 - player.active2;
            player.velocity = (dy << 8) / 5;
            player.executeAction(160);
            this.stateTimer = 4500;
            this.state = 2;
            return;
         }
         break;
      case 2:
         int tx = GameCanvas.cameraX + 400;
         // 512 is two pixels in 8.8 fixed point. Within that distance the position snaps to the
         // target column instead of easing by a fifth of the gap each frame.
         if (Math.abs(this.posX - (tx << 8)) < 512) {
            player.posX = GameCanvas.cameraX + 400 << 8;
            player.velX = 0;
         } else {
            player.velX = ((GameCanvas.cameraX + 400 << 8) - player.posX) / 5;
         }

         this.stateTimer -= GameCanvas.frameDelta;
         if (GameCanvas.toPixel(GameCanvas.distanceTravelled - Tuning.farStop) - player.active2 > 0 && this.stateTimer > 0) {
            if (GameCanvas.distanceTravelled - (player.active2 << 8) - Tuning.farStop > 7000) {
               GameCanvas.playMusic(-1);
            }

            // This spreads the remaining distance over the time left so the player arrives as the
            // timer runs out. For example, 2560 units (10 px) left, 1000 ms left and a 50 ms frame
            // give a velocity of 128, half a pixel.
            player.velocity = GameCanvas.frameDelta * (GameCanvas.distanceTravelled - Tuning.farStop - (player.active2 << 8)) / this.stateTimer;
         } else {
            player.active2 = GameCanvas.toPixel(GameCanvas.distanceTravelled - Tuning.farStop);
            player.velocity = 0;
            player.executeAction(162);
            this.stateTimer = 1500;
            this.state = 3;
         }
         break;
      case 3:
         this.stateTimer -= GameCanvas.frameDelta;
         if (GameCanvas.toPixel(GameCanvas.distanceTravelled - Tuning.nearStop) - player.active2 < 0 && this.stateTimer > 0) {
            player.velocity = GameCanvas.frameDelta * (GameCanvas.distanceTravelled - Tuning.nearStop - (player.active2 << 8)) / this.stateTimer;
         } else {
            player.active2 = GameCanvas.toPixel(GameCanvas.distanceTravelled - Tuning.nearStop);
            player.velocity = 0;
            this.state = 4;
         }
      }

   }

   private void updateState() {
      // velocity is in 1/256 pixel units, so it is converted before being added to the
      // pixel-valued active2.
      this.active2 += GameCanvas.toPixel(GameCanvas.backgroundId + this.velocity);
      Actor player = GameCanvas.player;
      // This is an exact equality test, and it only fires because the other states snap active2
      // onto this stop value.
      if (GameCanvas.player.active2 == GameCanvas.toPixel(GameCanvas.distanceTravelled - Tuning.nearStop)) {
         GameCanvas.currentMenu.setIndex(0, -1);
         GameCanvas.levelTable.setIndex(1, -1);
      }

      if (this.state != 1 && this.state != 4) {
         if (this.state == 5) {
            if (player.active2 > GameCanvas.toPixel(GameCanvas.distanceTravelled - Tuning.nearStop)) {
               player.velocity = -Tuning.jumpSpeed / 2;
            } else {
               player.active2 = GameCanvas.toPixel(GameCanvas.distanceTravelled - Tuning.nearStop);
               player.velocity = 0;
            }
         }
      } else {
         if (player.active2 > GameCanvas.toPixel(GameCanvas.distanceTravelled - Tuning.nearStop)) {
            player.velocity = -Tuning.jumpSpeed / 4;
         }

         if (GameCanvas.isKeyDown(5)) {
            player.velocity += Tuning.jumpSpeed;
            GameCanvas.currentMenu.setIndex(2, -1);
            GameCanvas.levelTable.setIndex(3, -1);
         }

         // Upward velocity is clamped at farStop, so repeated key 5 presses cannot carry the
         // player past it.
         if (player.active2 > GameCanvas.toPixel(GameCanvas.distanceTravelled - Tuning.farStop) && player.velocity > 0) {
            player.active2 = GameCanvas.toPixel(GameCanvas.distanceTravelled - Tuning.farStop);
            player.velocity = 0;
         }
      }

      switch(this.state) {
      case 0:
         actionTick = 1500;
         if (this.animator.sequenceIndex != 0) {
            this.animator.setAnim(0, -1);
         }

         if (GameCanvas.isKeyDown(4) || GameCanvas.isKeyDown(2)) {
            this.velX = turnSpeed;
         }

         if (!GameCanvas.isKeyDown(3) && !GameCanvas.isKeyDown(1)) {
            break;
         }

         this.velX = -turnSpeed;
         return;
      case 1:
         int tx = GameCanvas.cameraX + 400;
         if (Math.abs(this.posX - (tx << 8)) < 512) {
            this.posX = GameCanvas.cameraX + 400 << 8;
            this.velX = 0;
         } else {
            this.velX = ((GameCanvas.cameraX + 400 << 8) - this.posX) / 5;
         }

         actionTick -= GameCanvas.frameDelta;
         if (GameCanvas.toPixel(GameCanvas.distanceTravelled - Tuning.nearStop) - this.active2 > 0 && actionTick > 0) {
            // Same time-based easing as the player approach: remaining fixed-point distance times
            // frameDelta divided by the remaining actionTick.
            this.velocity = GameCanvas.frameDelta * (GameCanvas.distanceTravelled - Tuning.nearStop - (this.active2 << 8)) / actionTick;
            this.animator.setAnim(1, -1);
            return;
         }

         this.active2 = GameCanvas.toPixel(GameCanvas.distanceTravelled - Tuning.nearStop);
         this.velocity = 0;
         this.state = 4;
         this.animator.setAnim(2, 1);
         if (player.active2 < GameCanvas.toPixel(GameCanvas.distanceTravelled - Tuning.leftStop)) {
            GameCanvas.player.executeAction(159);
            GameCanvas.player.spawnProjectile(GameCanvas.player.isFlipped(), 0);
            GameCanvas.player.knockBack(-20 * GameCanvas.saveLevel);
            return;
         }
         break;
      case 2:
         if (comboIndex != 0) {
            actionTick += GameCanvas.frameDelta;
            int idx2;
            // One effect is spawned every 300 ms of accumulated frameDelta. The timer restarts
            // from 0 each time rather than carrying the excess over.
            if (actionTick > 300) {
               --actionLimit;
               actionTick = 0;
               // Counting actionLimit down from 9 to 0 walks comboDelays forward and then back. At
               // 9 to 5 it reads entries 0 to 4, and at 4 to 0 it reads entries 4 to 0, so the
               // delays rise and then fall. actionLimit must not exceed 10 on entry, or 9 -
               // actionLimit goes negative.
               if (actionLimit > comboDelays.length - 1) {
                  idx2 = Math.abs(actionLimit - 9);
                  // idx2 runs from 0 (actionLimit 9) to 9 (actionLimit 0), so each trigTable row
                  // used here needs at least 10 entries, and comboIndex must be 1 or more.
                  this.spawnEffect(trigTable[comboIndex - 1][idx2], comboDelays[9 - actionLimit]);
               } else {
                  idx2 = Math.abs(actionLimit - 9);
                  this.spawnEffect(trigTable[comboIndex - 1][idx2], comboDelays[actionLimit]);
               }
            }

            if (actionLimit == 0) {
               this.state = 0;
               return;
            }
         }
         break;
      case 3:
         this.active2 -= 5;
         break;
      case 4:
         GameCanvas.playMusic(18);
         if (player.active2 < GameCanvas.toPixel(GameCanvas.cameraX + Tuning.leftStop)) {
            if (GameCanvas.player.state == 159) {
               break;
            }

            GameCanvas.player.executeAction(159);
            GameCanvas.player.spawnProjectile(GameCanvas.player.isFlipped(), 0);
            GameCanvas.player.knockBack(-20 * GameCanvas.saveLevel);
         }

         if (this.animator.isDone()) {
            this.animator.setAnim(3, -1);
            actionTick = 1500;
            this.state = 5;
            return;
         }
         break;
      case 5:
         actionTick -= GameCanvas.frameDelta;
         if (GameCanvas.toPixel(GameCanvas.distanceTravelled - Tuning.topStop) - this.active2 < 0 && actionTick > 0) {
            this.velocity = GameCanvas.frameDelta * (GameCanvas.distanceTravelled - Tuning.topStop - (this.active2 << 8)) / actionTick;
            this.animator.setAnim(3, -1);
            return;
         }

         this.active2 = GameCanvas.toPixel(GameCanvas.distanceTravelled - Tuning.topStop);
         this.velocity = 0;
         this.state = 0;
         player.active2 = GameCanvas.toPixel(GameCanvas.distanceTravelled - Tuning.nearStop);
         player.velocity = 0;
         return;
      default:
         break;
      }

   }

   private void spawnEffect(int x, int offset) {
      // x is a pixel column converted to fixed point. The vertical position is offset pixels above
      // the current travelled distance.
      Actor effect = GameCanvas.createObject(24, 30, x << 8, GameCanvas.toPixel(GameCanvas.distanceTravelled) - offset);
      effect.cooldown3 = 3000;
      effect.attributes[11] = (short)this.animFrame2;
      // The attack timer is three frames' worth of the current frame time.
      effect.attackTimer = GameCanvas.frameDelta * 3;
   }

   private boolean collidesWithPlayer() {
      return this.collidesWith(this.transformCoords(this.bounds));
   }

   private boolean collidesWith(int[] offsets) {
      int[] player = GameCanvas.player.transformCoords(GameCanvas.player.bounds);
      int threshold = 0;
      switch(this.kind) {
      case 19:
         threshold = Tuning.rangeA;
         break;
      case 23:
         threshold = Tuning.rangeB;
         break;
      case 26:
         return this.collidesWithRects(player, offsets);
      }

      // Kind 26 returned earlier and skips this range check. Kinds other than 19 and 23 keep a
      // threshold of 0.
      if (Math.abs(this.active2 - GameCanvas.player.active2) > GameCanvas.toPixel(threshold)) {
         return false;
      } else if (this.kind != 26 && this.kind != 19) {
         // Narrow both boxes vertically before the overlap test
         offsets[1] = (offsets[1] + offsets[3]) / 2;
         // Only the bottom third of the player box is kept. For example, a top of 0 and a bottom
         // of 30 moves the top to 20.
         player[1] += (player[3] - player[1] << 1) / 3;
         return this.collidesWithRects(player, offsets);
      } else {
         return this.collidesWithRects(player, offsets);
      }
   }

   public static Actor create(int id, int kind, short[] attributes) {
      Actor actor = new Actor();
      actor.init(id, attributes);
      registerActor(actor, 1);
      return actor;
   }

   public final boolean applyConstraints() {
      int container;
      if (GameCanvas.playerActor != null && GameCanvas.playerActor.attributes[8] == 4) {
         // attributes[12] bits of the container actor select which edges confine this actor: 1
         // left, 4 right, 2 top, 8 bottom. A horizontal push returns true at once. Vertical pushes
         // fall through to the scrolling logic.
         if ((GameCanvas.playerActor.attributes[12] & 1) != 0 && this.boundingBox[0] < GameCanvas.playerActor.boundingBox[0]) {
            container = this.posX;
            this.posX = container + (GameCanvas.playerActor.boundingBox[0] - this.boundingBox[0]);
            return true;
         }

         if ((GameCanvas.playerActor.attributes[12] & 4) != 0 && this.boundingBox[2] > GameCanvas.playerActor.boundingBox[2]) {
            container = this.posX;
            this.posX = container + (GameCanvas.playerActor.boundingBox[2] - this.boundingBox[2]);
            return true;
         }

         if ((GameCanvas.playerActor.attributes[12] & 2) != 0 && this.boundingBox[1] < GameCanvas.playerActor.boundingBox[1]) {
            container = this.posY;
            this.posY = container + (GameCanvas.playerActor.boundingBox[1] - this.boundingBox[1]);
         }

         if ((GameCanvas.playerActor.attributes[12] & 8) != 0 && this.boundingBox[3] > GameCanvas.playerActor.boundingBox[3]) {
            container = this.posY;
            this.posY = container + (GameCanvas.playerActor.boundingBox[3] - this.boundingBox[3]);
         }
      }

      // The ground offset grows by accelX per call while its magnitude is under maxVelX. It can
      // overshoot the limit by at most one step.
      if (this.velX != 0 && Math.abs(GameCanvas.groundOffsetX) < Tuning.maxVelX) {
         GameCanvas.groundOffsetX += this.velX > 0 ? Tuning.accelX : -Tuning.accelX;
      }

      if (this.velY != 0) {
         if (Math.abs(GameCanvas.groundOffsetY) < Tuning.maxVelY) {
            GameCanvas.groundOffsetY += this.velY < 0 ? Tuning.accelY : -Tuning.accelY;
         }

         // The vertical ground offset is never left negative.
         if (GameCanvas.groundOffsetY < 0) {
            GameCanvas.groundOffsetY = 0;
         }
      }

      if (this.isVisible()) {
         if (this.isFlipped() && GameCanvas.groundOffsetX > 0 || !this.isFlipped() && GameCanvas.groundOffsetX < 0) {
            GameCanvas.groundOffsetX = 0;
            GameCanvas.cameraVelX = 0;
         }

         GameCanvas.groundOffsetY = 0;
      }

      if (GameCanvas.player.isSpecialMove() || GameCanvas.playerActor != null && GameCanvas.playerActor.attributes[9] != 0) {
         GameCanvas.groundOffsetX = 0;
      }

      return false;
   }

   private boolean collidesWithTarget() {
      if (GameCanvas.autoScroll) {
         return this.pointInRect(GameCanvas.cursorTile.posX, GameCanvas.cursorTile.active2 << 8, this.transformCoords(this.bounds));
      } else {
         return this.pointInRect(GameCanvas.cursorTile.posX, GameCanvas.cursorTile.posY, this.transformCoords(this.bounds));
      }
   }

   // Writes flags, position and animation index; returns the offset after the written data.
   public final int writeState(byte[] buffer, int offset) {
      // An actor with the sign bit set in flags writes nothing and returns offset unchanged, so
      // its record takes no space.
      if ((this.flags & Integer.MIN_VALUE) != 0) {
         return offset;
      } else {
         this.removeStateFlag(128);
         // The record is four ints and one short, 18 bytes, plus a 2-byte animation index when an
         // animator exists (20 bytes). readState must consume the same layout.
         int pos = offset;
         GameCanvas.writeInt(buffer, offset, this.flags);
         pos += 4;
         GameCanvas.writeInt(buffer, pos, this.extraFlags);
         pos += 4;
         GameCanvas.writeInt(buffer, pos, this.posX);
         pos += 4;
         // In auto-scroll mode the Y slot holds active2 instead of posY, so autoScroll must have
         // the same value when the buffer is read back.
         if (GameCanvas.autoScroll) {
            GameCanvas.writeInt(buffer, pos, this.active2);
         } else {
            GameCanvas.writeInt(buffer, pos, this.posY);
         }

         pos += 4;
         GameCanvas.writeShort(buffer, pos, (short)this.angle);
         pos += 2;
         if (this.animator != null) {
            GameCanvas.writeShort(buffer, pos, (short)this.animator.sequenceIndex);
            pos += 2;
         }

         return pos;
      }
   }

   // Reads the data written by writeState; returns the offset after the read data.
   public final int readState(byte[] buffer, int offset) {
      // The sign bit must match the one seen at write time, or the reader and writer disagree on
      // whether the record exists and the offset drifts.
      if ((this.flags & Integer.MIN_VALUE) != 0) {
         return offset;
      } else {
         int pos = offset;
         int savedFlags = GameCanvas.readInt(buffer, offset);
         pos += 4;
         this.extraFlags = GameCanvas.readInt(buffer, pos);
         pos += 4;
         this.posX = GameCanvas.readInt(buffer, pos);
         pos += 4;
         if (GameCanvas.autoScroll) {
            this.active2 = GameCanvas.readInt(buffer, pos);
         } else {
            this.posY = GameCanvas.readInt(buffer, pos);
         }

         pos += 4;
         this.angle = GameCanvas.readShort(buffer, pos);
         pos += 2;
         // The stored animation index is skipped, not read. Only the low three bits of the saved
         // flags restore the flip mask.
         if (this.animator != null) {
            try {
               this.animator.flipMask = savedFlags & 7;
            } catch (Exception e) {
               e.printStackTrace();
            }

            pos += 2;
         }

         // resetFlags runs only when bit 0x2000000 is set and bit 0x4000000 is clear in the saved
         // flags.
         if ((savedFlags & 67108864) == 0) {
            this.flags = savedFlags;
            if ((this.flags & 33554432) != 0) {
               this.flags &= 0xfdffffff;
               this.resetFlags();
            }
         }

         this.flags = savedFlags;
         return pos;
      }
   }

   final void updateSprite() {
      int pmx;
      int pmy;
      if (this.hasStateFlag(256)) {
         pmx = this.computeOffsetX();
         this.ammo = pmx << 8;
         pmy = this.computeOffsetY();
         this.maxHealth2 = pmy << 8;
      }

      GameState gs;
      if (GameCanvas.autoScroll) {
         switch(this.kind) {
         case 22:
            // Kind 22 stays frozen on its current frame until the player has come within
            // reachLimit of it.
            if (this.active2 > GameCanvas.player.active2 - GameCanvas.toPixel(Tuning.reachLimit)) {
               return;
            }
         default:
            this.animator.advanceFrame(GameCanvas.frameDelta);
            break;
         case 23:
            if (this.active2 <= GameCanvas.toPixel(GameCanvas.distanceTravelled - Tuning.topStop) && this.hitCount2 != 0 && this.hitPhase == 1) {
               this.animator.advanceFrame(GameCanvas.frameDelta);
               gs = this.colliderList;
               int delta = GameCanvas.frameDelta;
               if (!gs.enabled) {
                  gs.count += delta;
                  // The count overflows once per timer period. Each overflow steps the level down
                  // until it reaches 1, then enables the state and clears the count. Level -1
                  // keeps cycling without ever enabling.
                  if (gs.count > gs.timer && gs.level > 1) {
                     gs.count -= gs.timer;
                     --gs.level;
                  } else if (gs.count > gs.timer && gs.level == 1) {
                     gs.enabled = true;
                     gs.count = 0;
                  } else if (gs.count > gs.timer && gs.level == -1) {
                     gs.count -= gs.timer;
                  }
               }
            }
         }
      } else {
         this.animator.advanceFrame(GameCanvas.frameDelta);
      }

   }

   final void computeBounds(int sequenceId, int[] rect) {
      this.animator.sprite.applyFrame(this.animator.sequenceIndex, this.animator.frameIndex, 0, rect, this.animator.flipMask);
      rect[0] += this.computeOffsetX();
      rect[1] += this.computeOffsetY();
      // The frame gives x, y, width and height. These become absolute right and bottom edges
      // before everything is scaled to 8.8 fixed point.
      rect[2] += rect[0];
      rect[3] += rect[1];

      for(int i = 0; i < 4; ++i) {
         rect[i] = rect[i] << 8;
      }

   }

   final int[] transformBounds(int[] rect) {
      if (this.animator != null && this.animator.sequenceIndex >= 0) {
         Sprite sprite = this.animator.sprite;
         int start = sprite.frameStart(this.animator.sequenceIndex, this.animator.frameIndex);
         int frameRef = this.animator.frameIndex + this.animator.sprite.frameBase[this.animator.sequenceIndex];
         this.animator.sprite.applyFrameTo(rect, start, 0, 0, 0);
         int x = rect[0];
         int y = rect[1];
         int w = rect[2] - rect[0];
         int h = rect[3] - rect[1];
         // Each transform applies only when the actor's flip bit differs from the frame's own bit.
         // Bit 2 is vertical flip, 4 is a 90-degree swap of axes and size, 1 is horizontal flip,
         // and the order matters.
         if ((this.animator.flipMask & 2 ^ this.animator.sprite.frameFlags[frameRef] & 2) != 0) {
            y = -(y + h);
         }

         int tmp;
         if ((this.animator.flipMask & 4 ^ this.animator.sprite.frameFlags[frameRef] & 4) != 0) {
            tmp = x;
            x = -(y + h);
            y = tmp;
            tmp = w;
            w = h;
            h = tmp;
         }

         if ((this.animator.flipMask & 1 ^ this.animator.sprite.frameFlags[frameRef] & 1) != 0) {
            // For example, x 2 and width 6 mirror to x -8, so the box spans -8 to -2.
            x = -(x + w);
         }

         // drawBounds is static and shared by every actor. Each call overwrites it.
         drawBounds[0] = x;
         drawBounds[1] = y;
         drawBounds[2] = drawBounds[0] + w;
         drawBounds[3] = drawBounds[1] + h;

         for(int i = 0; i < 4; ++i) {
            rect[i] = drawBounds[i] << 8;
         }

         return rect;
      } else {
         // Returns null when there is no animator or no sequence is set.
         return null;
      }
   }

   private void computeFrameBounds(int[] rect, int frameDelta) {
      int frameRef = this.animator.sprite.frameBase[this.animator.sequenceIndex] + this.animator.frameIndex;
      // The low byte of the frame id plus the top two bits of the frame flags (moved to bits 8-9)
      // give up to 1024 ids. For example, id 5 with flags 0x40 gives 261.
      int frameId = this.animator.sprite.frameIds[frameRef] & 255 | (this.animator.sprite.frameFlags[frameRef] & 192) << 2;
      int dO = frameId << 2;
      short bX = 0;
      short bY = 0;
      int bW = 0;
      int bH = 0;
      int v = this.animator.sprite.frameStarts[frameId];
      int end = this.animator.sprite.frameStarts[frameId + 1];
      int count = end - v;
      // frameDelta picks an entry inside the frame's range. Past the end it falls back to the
      // first entry.
      if (v + frameDelta < end) {
         v += frameDelta;
      }

      // Each entry holds four values: x, y, width, height.
      v <<= 2;
      // Sprite flag 1024 selects the 16-bit tables. Otherwise the 8-bit tables are used, with
      // width and height read unsigned.
      if ((this.animator.sprite.spriteFlags & 1024) == 0) {
         if (this.animator.sprite.pixelBytes != null && count > 0) {
            try {
               bX = this.animator.sprite.pixelBytes[v++];
               bY = this.animator.sprite.pixelBytes[v++];
               bW = this.animator.sprite.pixelBytes[v++] & 255;
               bH = this.animator.sprite.pixelBytes[v] & 255;
            } catch (Exception e) {
               e.printStackTrace();
            }
         } else {
            bX = this.animator.sprite.fallbackBytes[dO++];
            bY = this.animator.sprite.fallbackBytes[dO++];
            bW = this.animator.sprite.fallbackBytes[dO++] & 255;
            bH = this.animator.sprite.fallbackBytes[dO] & 255;
         }
      } else if (this.animator.sprite.pixelShorts != null && count > 0) {
         bX = this.animator.sprite.pixelShorts[v++];
         bY = this.animator.sprite.pixelShorts[v++];
         bW = this.animator.sprite.pixelShorts[v++] & '\uffff';
         bH = this.animator.sprite.pixelShorts[v] & '\uffff';
      } else {
         bX = this.animator.sprite.fallbackShorts[dO++];
         bY = this.animator.sprite.fallbackShorts[dO++];
         bW = this.animator.sprite.fallbackShorts[dO++] & '\uffff';
         bH = this.animator.sprite.fallbackShorts[dO] & '\uffff';
      }

      // The local names are crossed here: iy carries the horizontal edge and ends in
      // drawBounds[0], and ix carries the vertical one.
      int ix = bY + this.animator.sprite.baseX[frameRef];
      int iy = bX + this.animator.sprite.baseY[frameRef];
      int tmp;
      if ((this.animator.flipMask & 2 ^ this.animator.sprite.frameFlags[frameRef] & 2) != 0) {
         ix = -(ix + bH);
      }

      if ((this.animator.flipMask & 4 ^ this.animator.sprite.frameFlags[frameRef] & 4) != 0) {
         tmp = iy;
         iy = -(ix + bH);
         ix = tmp;
         tmp = bW;
         bW = bH;
         bH = tmp;
      }

      if ((this.animator.flipMask & 1 ^ this.animator.sprite.frameFlags[frameRef] & 1) != 0) {
         iy = -(iy + bW);
      }

      drawBounds[0] = iy;
      drawBounds[1] = ix;
      drawBounds[2] = drawBounds[0] + bW;
      drawBounds[3] = drawBounds[1] + bH;
      rect[0] = drawBounds[0] << 8;
      rect[1] = drawBounds[1] << 8;
      rect[2] = drawBounds[2] << 8;
      rect[3] = drawBounds[3] << 8;
   }

   private void computeClippedBounds(int[] rect, int frameDelta) {
      int frameRef = this.animator.sprite.frameBase[this.animator.sequenceIndex] + this.animator.frameIndex;
      int dO = this.animator.sprite.frameIds[frameRef] & 255 | (this.animator.sprite.frameFlags[frameRef] & 192) << 2;
      short bX = 0;
      short bY = 0;
      int bW = 0;
      int bH = 0;
      int v = this.animator.sprite.frameStarts[dO];
      int end = this.animator.sprite.frameStarts[dO + 1];
      int count = end - v;
      // Unlike computeFrameBounds, an out-of-range entry yields an empty box at the origin, with
      // no fallback table. A missing pixel table leaves zero offsets.
      if (v + frameDelta < end) {
         v = v + frameDelta << 2;
         if ((this.animator.sprite.spriteFlags & 1024) == 0) {
            if (this.animator.sprite.pixelBytes != null && count > 0) {
               try {
                  bX = this.animator.sprite.pixelBytes[v++];
                  bY = this.animator.sprite.pixelBytes[v++];
                  bW = this.animator.sprite.pixelBytes[v++] & 255;
                  bH = this.animator.sprite.pixelBytes[v] & 255;
               } catch (Exception e) {
                  e.printStackTrace();
               }
            }
         } else if (this.animator.sprite.pixelShorts != null && count > 0) {
            bX = this.animator.sprite.pixelShorts[v++];
            bY = this.animator.sprite.pixelShorts[v++];
            bW = this.animator.sprite.pixelShorts[v++] & '\uffff';
            bH = this.animator.sprite.pixelShorts[v] & '\uffff';
         }

         int ox = bY + this.animator.sprite.baseX[frameRef];
         int oy = bX + this.animator.sprite.baseY[frameRef];
         // Only horizontal and vertical flips are applied here. The axis-swap bit 4 is not
         // handled.
         if ((this.animator.flipMask & 1 ^ this.animator.sprite.frameFlags[frameRef] & 1) != 0) {
            oy = 0 + (oy + bW);
         } else {
            oy = 0 - oy;
         }

         if ((this.animator.flipMask & 2 ^ this.animator.sprite.frameFlags[frameRef] & 2) != 0) {
            ox = 0 + (ox + bH);
         } else {
            ox = 0 - ox;
         }

         drawBounds[0] = -oy;
         drawBounds[1] = -ox;
         drawBounds[2] = drawBounds[0] + bW;
         drawBounds[3] = drawBounds[1] + bH;
         rect[0] = drawBounds[0] << 8;
         rect[1] = drawBounds[1] << 8;
         rect[2] = drawBounds[2] << 8;
         rect[3] = drawBounds[3] << 8;
      } else {
         rect[0] = 0;
         rect[1] = 0;
         rect[2] = 0;
         rect[3] = 0;
      }

   }

   /**
    * Clears motion and angle fields only. Position is kept.
    */
   public final void reset() {
      this.armor = 0;
      this.angle2 = 0;
      this.offsetY = 0;
      this.offsetX = 0;
      this.velY = 0;
      this.velX = 0;
   }

   static {
      // turnSpeed is a fixed-point value scaled by GameConstants.shift.
      turnSpeed = 10 << GameConstants.shift;
      actionTick = 0;
      comboIndex = 0;
      actionLimit = 0;
      // Five delays are read forward and then backward over a ten-step combo in updateState.
      comboDelays = new int[]{160, 120, 80, 50, 40};
   }
}
