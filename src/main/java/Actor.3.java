class Actor implements GameConstants, KeyMap, LevelTable {
   int typeId;
   int state;
   short[] attributes;
   int startX;
   int startY;
   int depth;
   int nodeIndex = -1;
   int lastIndex = -1;
   int layer;
   int barX;
   int barY;
   private int ammo;
   private int maxHealth2;
   public int velX;
   public int offsetY;
   public int verticalOffset;
   public int anchorY;
   public int hitLimit;
   int forceLevel;
   /**
    * -1 means no pending override. Any other value replaces the action chosen in updateAnimation
    * and setAction.
    */
   private int healthPercent = -1;
   int lastState = -1;
   int angle = -1;
   int hitCount;
   int cooldown2;
   boolean active;
   private boolean showEffect;
   private boolean hidden;
   int stance;
   public int bounceX;
   public Actor parent;
   public Actor attached;
   static boolean paused = false;
   static boolean enabled = true;
   /**
    * Heads of five actor lists; each list continues through the layerLists entry with the same
    * index.
    */
   static Actor[] actorLists = new Actor[5];
   int actionTimer;
   int animTimer;
   int maxHealth = 400;
   int health;
   int score2;
   int attackCount;
   int lastAction = -1;
   private int animIndex = -1;
   /**
    * Bit n selects actor kind n for findTarget. It is zeroed at the end of every call.
    */
   public static long collisionMask = 0L;
   private static long collisionMask2 = 0L;
   public int mode = 0;
   public int[] slots = {0, 0, 0, 0, 0, 0, 0, 0};
   /**
    * findTarget tests every candidate against this rectangle.
    */
   static int[] buttonState = new int[4];
   Body body;
   private int startOffset;
   private int respawnX;
   private int respawnY;
   public static int[] sharedTable;
   private static int[] signTable = {128, -128, 128, -128};
   private static Actor cachedActor;
   int[] bounds = new int[4];
   int[] boundingBox = new int[4];
   Actor[] layerLists = new Actor[5];
   private Actor[] childList = new Actor[5];
   int kind;
   int flags;
   Animator animator;

   public final void updateAnimation() {
      boolean flag = false;
      this.actionTimer += GameCanvas.frameDelta;
      this.animTimer += GameCanvas.frameDelta;
      this.maxHealth += GameCanvas.frameDelta;
      this.health += GameCanvas.frameDelta;
      this.score2 += GameCanvas.frameDelta;
      // With a row and a nonzero column 2, the action ends once actionTimer reaches that value;
      // otherwise the end depends on animator.running().
      if (this.animIndex != -1 && this.getAnimValue(2) != 0) {
         flag = this.actionTimer >= this.getAnimValue(2);
      } else if (this.animator != null && this.animator.running()) {
         flag = true;
      }

      // A pending healthPercent takes priority over the row's follow-up in column 4. A follow-up
      // of -1 means the action continues.
      if (flag && this.healthPercent != -1) {
         executeAction(this.healthPercent);
      } else if (flag && this.animIndex != -1 && this.getAnimValue(4) != -1) {
         executeAction(this.getAnimValue(4));
      }

   }

   final int getAnimValue(int index) {
      // Columns of a row: 0 is the action id matched in setAction, 1 the animation code, 2 the
      // limit compared with actionTimer, 3 the value passed to setSpeed, 4 the follow-up action or
      // -1. lastAction and animIndex must both be other than -1 here, or the index throws.
      return GameCanvas.collisionTiles[lastAction][animIndex][index];
   }

   /**
    * While this runs, state still holds the outgoing action, because setAction replaces it only
    * further down. The kind 1 checks rely on that.
    */
   final void executeAction(int action) {
      if (this.kind == 1) {
         if (isMoveCode(action)) {
            this.addStateFlag(2097152);
         }

         // Flag 2097152 survives a change from state 2 to action 3. Any other non-move action
         // clears it together with anchorY and hitLimit.
         if (!isMoveCode(action) && (action != 3 || this.state != 2)) {
            this.removeStateFlag(2097152);
            this.anchorY = 0;
            this.hitLimit = 0;
         }

         if (action != 134) {
            this.removeStateFlag(4194304);
         }

         if (action == 3 && this.state != 119 || action == 101 || isMoveCode(action)) {
            GameCanvas.player.startOffset = this.startY;
         }
         // Player.scene is created on first need and reused after that.
         if (this.active && this.kind == 1 && GameCanvas.freeNodes[GameCanvas.player.lastIndex + 3] == 3) {
            if (Player.scene == null) {
               Player.scene = new Animator(GameCanvas.sprites[25], 0, 0);
            }

            if (Player.scene.running()) {
               GameCanvas.player.respawnX = GameCanvas.toPixel(GameCanvas.angleTable[GameCanvas.player.nodeIndex + 4]);
               GameCanvas.player.respawnY = GameCanvas.toPixel(GameCanvas.angleTable[GameCanvas.player.nodeIndex + 5]);
               Player.scene.setAnimation(0, 1);
               if (action != 113 && action != 121 && this.state != 113 && this.state != 121) {
                  GameCanvas.playMusic(35);
               }
            }
         }

         if (!GameCanvas.autoScroll && GameCanvas.player.isVisible() && this.kind == 1) {
            Actor cur = actorLists[1];

            Animator anim;
            // initCoords runs before the loop so player.boundingBox is current for every overlap
            // test. The loop walks actorLists[1] through layerLists[1].
            for(GameCanvas.player.initCoords(); cur != null; cur = cur.layerLists[1]) {
               if (cur.kind == 9 && (anim = cur.animator).currentAnim == 10) {
                  int[] box = cur.boundingBox;
                  cur.fillBounds(box);
                  if (rectsOverlap(cur.transformCoords(box), GameCanvas.player.boundingBox)) {
                     cur.animator.setAnimation(12, 1);
                  }
               }
            }
         }
      }

      // Clearing healthPercent first makes setAction use the given action; updateAnimation already
      // passes the pending value in as that action.
      this.healthPercent = -1;
      this.setAction(action);
      int flip;
      if (this.animIndex != -1) {
         int animCode = this.getAnimValue(1);
         // A change from a walk state into state 5 uses animation code 22 instead of the row's
         // code.
         if (this.kind == 1 && isWalkCode(this.lastState) && this.state == 5) {
            animCode = 22;
         }

         // flip is -1 when column 2 is non-negative and either nonzero or paired with no
         // follow-up; otherwise it is 1.
         if ((this.getAnimValue(2) != 0 || this.getAnimValue(4) == -1) && this.getAnimValue(2) >= 0) {
            flip = -1;
         } else {
            flip = 1;
         }

         // -2 sets flag bit 8 without starting an animation. While bit 8 is set, every code except
         // -1 is passed on.
         if (animCode == -2) {
            this.flags |= 8;
         } else if ((this.flags & 8) != 0 && animCode != -1) {
            this.emitOpcode(animCode, flip);
         } else if (animCode == -3) {
            this.flags &= -9;
         } else if (animCode != -4) {
            this.emitOpcode(animCode, flip);
         }
      }

      // State -2 ends the actor through finish(true). The parent bookkeeping applies only when no
      // row matched -2.
      if (this.state == -2) {
         if (this.animIndex == -1) {
            this.flags |= 8;
            if ((this.kind == 14 || this.kind == 25 || this.kind == 54 || this.kind == 16 || this.kind == 33 && this.mode == 3) && this.parent != null) {
               // The parent's attackCount drops once per removed child of these kinds and never
               // goes below 0.
               --this.parent.attackCount;
               if (this.parent.attackCount < 0) {
                  this.parent.attackCount = 0;
               }
            }
         }

         finish(true);
      }

   }

   /**
    * This must list the same codes as isMoveCode; it is isMoveCode applied to state.
    */
   public final boolean isSpecialMove() {
      if (this.state == 131 || this.state == 132 || this.state == 133 || this.state == 134 || this.state == 136 || this.state == 128) {
         return true;
      }

      return false;
   }

   public static boolean isMoveCode(int code) {
      if (code == 131 || code == 132 || code == 133 || code == 134 || code == 136 || code == 128) {
         return true;
      }

      return false;
   }

   public final boolean isWalking() {
      return isWalkCode(this.state);
   }

   public static boolean isWalkCode(int code) {
      if (code == 2 || code == 3 || code == 135) {
         return true;
      }

      return false;
   }

   public final boolean isDuckCode() {
      int state1;
      if ((state1 = this.state) != 123 && state1 != 125 && state1 != 124 && state1 != 115 && state1 != 116 && state1 != 117 && state1 != 141) {
         return false;
      }

      return true;
   }

   private void emitOpcode(int action, int flip) {
      // This must run before setAnimation below, because it compares against the animation still
      // playing. If that animation stays, the offsets are stored with 8 fractional bits (3 becomes
      // 768); a switch resets both to 0.
      if (this.hasStateFlag(256)) {
         Animator anim;
         int xOffset;
         int yOffset;
         if (action != (anim = this.animator).currentAnim) {
            this.ammo = 0;
            this.maxHealth2 = 0;
         } else {
            this.ammo = (xOffset = this.computeOffsetX()) << 8;
            this.maxHealth2 = (yOffset = this.computeOffsetY()) << 8;
         }
      }

      if (this.kind == 1) {
         if (this.kind == 1 && !paused) {
            // When not paused, a bounceX above 5 is cut to 3 outside these states, and the next
            // check does the same for 113. So only 119, 115, 116, 136 and 120 keep 6 for their own
            // end frame.
            if (this.bounceX > 5 && this.state != 119 && this.state != 115 && this.state != 116 && this.state != 136 && this.state != 113 && this.state != 120) {
               this.bounceX = 3;
            }

            if (this.bounceX > 5 && this.state == 113) {
               this.bounceX = 3;
            }
         }

         // sub is a local copy; the branches below remap it without touching bounceX.
         int sub = this.bounceX;
         if (this.state == 113) {
            if (this.stance == 1) {
               if (this.bounceX == 3) {
                  this.animator.setAnimation(95, flip);
               } else if (this.bounceX == 2 || this.bounceX == 1) {
                  this.animator.setAnimation(96, flip);
               } else if (this.bounceX != 4 && this.bounceX != 5) {
                  this.animator.setAnimation(97 - this.bounceX, flip);
               } else {
                  this.animator.setAnimation(98, flip);
               }
            } else if (this.bounceX == 3) {
               this.animator.setAnimation(39, flip);
            } else if (this.bounceX != 4 && this.bounceX != 5) {
               this.animator.setAnimation(42 - this.bounceX, flip);
            } else {
               this.animator.setAnimation(43, flip);
            }
         } else if (this.state == 0 && paused) {
            if (this.stance == 1) {
               if (this.bounceX == 3) {
                  this.animator.setAnimation(95, flip);
               } else if (this.bounceX != 2 && this.bounceX != 1) {
                  this.animator.setAnimation(97 - this.bounceX, flip);
               } else {
                  this.animator.setAnimation(96, flip);
               }
            } else if (this.bounceX == 3) {
               this.animator.setAnimation(39, flip);
            } else {
               this.animator.setAnimation(42 - this.bounceX, flip);
            }
         } else if (this.state == 106 && paused) {
            this.animator.setAnimation(106, flip);
         } else if (this.state == 121 && this.stance == 1) {
            this.animator.setAnimation(95, flip);
         } else if (this.state == 107 && paused) {
            this.animator.setAnimation(104, flip);
         } else if (this.state == 108 && paused) {
            this.animator.setAnimation(108, flip);
         } else {
            if (this.state == 119) {
               if (this.bounceX == 5) {
                  sub = 4;
               }

               if (this.stance == 1) {
                  if (this.bounceX == 6) {
                     this.animator.setAnimation(106, flip);
                  } else if (this.bounceX == 1 || this.bounceX == 2) {
                     this.animator.setAnimation(103, flip);
                  } else {
                     // For example, bounceX 3 gives 104, and 5 (mapped to sub 4) gives 105.
                     this.animator.setAnimation(102 + sub - 1, flip);
                  }
               } else if (this.bounceX == 6) {
                  this.animator.setAnimation(52, flip);
               } else if (this.bounceX == 1 || this.bounceX == 2) {
                  this.animator.setAnimation(91, flip);
               } else {
                  // For example, bounceX 3 gives 50, and 4 or 5 gives 51.
                  this.animator.setAnimation(47 + sub, flip);
               }
            } else if (this.state == 115) {
               // bounceX 2, 3 and 4 or 5 map to 1, 2 and 3, so 4 or 5 gives animation 114 in
               // stance 1 and 60 otherwise.
               if (this.bounceX == 2) {
                  sub = 1;
               } else if (this.bounceX == 3) {
                  sub = 2;
               } else if (this.bounceX == 4 || this.bounceX == 5) {
                  sub = 3;
               }

               if (this.stance == 1) {
                  if (this.bounceX == 6) {
                     this.animator.setAnimation(115, flip);
                  } else {
                     this.animator.setAnimation(111 + sub, flip);
                  }
               } else if (this.bounceX == 6) {
                  this.animator.setAnimation(61, flip);
               } else {
                  this.animator.setAnimation(57 + sub, flip);
               }
            } else if (this.state == 116) {
               if (this.stance == 1) {
                  // With a parent of kind 10 in state 7, the end frame is used regardless of
                  // bounceX and the method returns early.
                  if (GameCanvas.player.parent != null && GameCanvas.player.parent.kind == 10 && ((Actor)GameCanvas.player.parent).state == 7) {
                     this.animator.setAnimation(115, flip);
                     return;
                  }

                  if (this.bounceX == 2) {
                     sub = 1;
                  } else if (this.bounceX == 3) {
                     sub = 2;
                  } else if (this.bounceX == 4 || this.bounceX == 5) {
                     sub = 3;
                  }

                  if (this.bounceX == 6) {
                     this.animator.setAnimation(115, flip);
                  } else {
                     this.animator.setAnimation(111 + sub, flip);
                  }
               } else {
                  if (GameCanvas.player.parent != null && GameCanvas.player.parent.kind == 10 && ((Actor)GameCanvas.player.parent).state == 7) {
                     this.animator.setAnimation(61, flip);
                     return;
                  }

                  if (this.bounceX == 2) {
                     sub = 1;
                  } else if (this.bounceX == 3) {
                     sub = 2;
                  } else if (this.bounceX == 4 || this.bounceX == 5) {
                     sub = 3;
                  }

                  if (this.bounceX == 6) {
                     this.animator.setAnimation(61, flip);
                  } else {
                     this.animator.setAnimation(57 + sub, flip);
                  }
               }
            } else if (paused && this.state == 123) {
               // This remaps the field rather than sub, so the reduced bounceX stays on the actor
               // after this call. The same holds for states 141 and 132.
               if (this.bounceX == 2) {
                  this.bounceX = 1;
               } else if (this.bounceX == 3) {
                  this.bounceX = 2;
               } else if (this.bounceX == 4 || this.bounceX == 5) {
                  this.bounceX = 3;
               }

               if (this.stance == 1) {
                  if (this.bounceX == 6) {
                     this.animator.setAnimation(115, 1);
                  } else {
                     this.animator.setAnimation(111 + this.bounceX, 1);
                  }
               } else if (this.bounceX == 6) {
                  this.animator.setAnimation(61, 1);
               } else {
                  this.animator.setAnimation(57 + this.bounceX, 1);
               }
            } else if (paused && this.state == 141) {
               if (this.stance == 1) {
                  if (GameCanvas.player.parent != null && GameCanvas.player.parent.kind == 10 && GameCanvas.player.parent.attributes[9] == 1) {
                     this.animator.setAnimation(115, flip);
                     return;
                  }

                  if (this.bounceX == 2) {
                     this.bounceX = 1;
                  } else if (this.bounceX == 3) {
                     this.bounceX = 2;
                  } else if (this.bounceX == 4 || this.bounceX == 5) {
                     this.bounceX = 3;
                  }

                  if (this.bounceX == 6) {
                     this.animator.setAnimation(115, 1);
                  } else {
                     this.animator.setAnimation(111 + this.bounceX, 1);
                  }
               } else {
                  if (GameCanvas.player.parent != null && GameCanvas.player.parent.kind == 10 && GameCanvas.player.parent.attributes[9] == 1) {
                     this.animator.setAnimation(61, flip);
                     return;
                  }

                  if (this.bounceX == 2) {
                     this.bounceX = 1;
                  } else if (this.bounceX == 3) {
                     this.bounceX = 2;
                  } else if (this.bounceX == 4 || this.bounceX == 5) {
                     this.bounceX = 3;
                  }

                  if (this.bounceX == 6) {
                     this.animator.setAnimation(61, 1);
                  } else {
                     this.animator.setAnimation(57 + this.bounceX, 1);
                  }
               }
            } else if (paused && this.state == 132) {
               if (this.bounceX == 2) {
                  this.bounceX = 1;
               } else if (this.bounceX == 3) {
                  this.bounceX = 2;
               } else if (this.bounceX == 4 || this.bounceX == 5) {
                  this.bounceX = 3;
               }

               if (this.stance == 1) {
                  if (this.bounceX == 6) {
                     this.animator.setAnimation(120, 1);
                  } else {
                     this.animator.setAnimation(116 + this.bounceX, 1);
                  }
               } else if (this.bounceX == 6) {
                  this.animator.setAnimation(66, 1);
               } else {
                  this.animator.setAnimation(62 + this.bounceX, 1);
               }
            } else if (this.state == 136) {
               if (this.bounceX == 5) {
                  sub = 4;
               } else if (this.bounceX == 2) {
                  sub = 1;
               } else if (this.bounceX == 3) {
                  sub = 2;
               } else if (this.bounceX == 4 || this.bounceX == 5) {
                  sub = 3;
               }

               if (this.stance == 1) {
                  if (this.bounceX == 6) {
                     this.animator.setAnimation(120, flip);
                  } else {
                     this.animator.setAnimation(116 + sub, flip);
                  }
               } else if (this.bounceX == 6) {
                  this.animator.setAnimation(66, flip);
               } else {
                  this.animator.setAnimation(62 + sub, flip);
               }
            } else if ((this.state == 3 || this.state == 2) && paused) {
               if (this.bounceX == 5) {
                  sub = 4;
               }

               if (this.stance == 1) {
                  if (this.bounceX == 6) {
                     this.animator.setAnimation(106, 1);
                  } else if (this.bounceX == 1 && this.bounceX == 2) {
                     this.animator.setAnimation(103, 1);
                  } else {
                     this.animator.setAnimation(102 + sub, 1);
                  }
               } else if (this.bounceX == 6) {
                  this.animator.setAnimation(52, 1);
               } else if (this.bounceX == 1 && this.bounceX == 2) {
                  this.animator.setAnimation(91, 1);
               } else {
                  this.animator.setAnimation(47 + sub, 1);
               }
            } else if (this.state == 1 && paused) {
               if (this.stance == 1) {
                  this.animator.setAnimation(107, flip);
               } else {
                  this.animator.setAnimation(53, flip);
               }
            } else if (this.state == 114) {
               if (this.stance == 1) {
                  if (this.bounceX == 3) {
                     this.animator.setAnimation(95, flip);
                  } else {
                     this.animator.setAnimation(97 - this.bounceX, flip);
                  }
               } else if (this.bounceX == 3) {
                  this.animator.setAnimation(39, flip);
               } else {
                  this.animator.setAnimation(42 - this.bounceX, flip);
               }
            } else if (this.state != 118 && (this.state != 102 || !paused)) {
               if (this.state == 117) {
                  if (this.stance == 1) {
                     this.animator.setAnimation(111, flip);
                  } else {
                     this.animator.setAnimation(57, flip);
                  }
               } else if (this.state == 111) {
                  this.animator.setAnimation(5, flip);
               } else {
                  this.animator.setAnimation(action, flip);
               }
            } else {
               // Here bounceX is capped at 3 on the actor itself.
               if (this.state == 102 && paused) {
                  flip = 1;
               }

               if (this.bounceX > 3) {
                  this.bounceX = 3;
               }

               if (this.stance == 1) {
                  if (this.bounceX == 3) {
                     this.animator.setAnimation(99, flip);
                  } else if (this.bounceX != 1 && this.bounceX != 2) {
                     this.animator.setAnimation(101, flip);
                  } else {
                     this.animator.setAnimation(100, flip);
                  }
               } else if (this.bounceX == 3) {
                  this.animator.setAnimation(44, flip);
               } else if (this.bounceX != 1 && this.bounceX != 2) {
                  this.animator.setAnimation(46, flip);
               } else {
                  this.animator.setAnimation(45, flip);
               }
            }
         }
      } else if (this.kind == 25) {
         // For kind 25, cooldown2 == 1 selects the animation three ids further on, so 4 becomes 7.
         if (this.cooldown2 == 1) {
            action += 3;
         }
         this.animator.setAnimation(action, flip);
      } else {
         this.animator.setAnimation(action, flip);
      }

   }

   public final void setAction(int newAction) {
      // Event 18 reports the outgoing state before anything changes, and event 10 at the end
      // reports the new one.
      fireEvent(18, this.state);
      this.actionTimer = 0;
      if (this.healthPercent != -1) {
         newAction = this.healthPercent;
      }

      int target = newAction;
      Actor cur = this;
      int idx = -1;
      if (this.lastAction != -1) {
         // The first row whose column 0 equals the target wins. No match, or lastAction -1, leaves
         // animIndex at -1 and speed at 0.
         for(int k = 0; k < GameCanvas.collisionTiles[cur.lastAction].length; ++k) {
            if (GameCanvas.collisionTiles[cur.lastAction][k][0] == target) {
               idx = k;
               break;
            }
         }
      }

      this.animIndex = idx;
      int speed;
      if (this.animIndex != -1) {
         // The speed is stored with 8 fractional bits, so 2 becomes 512.
         this.setSpeed((speed = this.getAnimValue(3)) << 8);
      } else {
         this.setSpeed(0);
      }

      this.lastState = this.state;
      this.state = newAction;
      fireEvent(10, newAction);
   }

   /**
    * This skips events, row lookup and setSpeed, so animIndex and the speed still belong to the
    * previous action.
    */
   public final void setActionFast(int newAction) {
      this.actionTimer = 0;
      this.lastState = this.state;
      this.state = newAction;
   }

   public final void updateFacing() {
      int dirIdx;
      // With forceLevel >= 0 the actor turns by angle toward the player. Otherwise velX keeps its
      // magnitude and takes its sign from the player's side. At equal x the actor ends up
      // unflipped.
      if (this.forceLevel >= 0) {
         if (GameCanvas.player.startX < this.startX) {
            this.angle = GameCanvas.angleHalf;
         } else {
            this.angle = 0;
         }

         if ((dirIdx = this.angle % GameCanvas.anglePeriod) <= GameCanvas.angleThreeQuarter && dirIdx >= GameCanvas.angleQuarter) {
            setFlipped(true);
         } else {
            this.setFlipped(false);
         }
      } else if (GameCanvas.player.startX < this.startX) {
         int dir;
         this.velX = -Math.abs(dir = this.velX);
         this.setFlipped(true);
      } else {
         int dir;
         this.velX = Math.abs(dir = this.velX);
         this.setFlipped(false);
      }

   }

   public final boolean isFacingAway() {
      // Equal x counts as neither side, so this returns false.
      if (GameCanvas.player.startX < this.startX && this.isFlipped() || GameCanvas.player.startX > this.startX && !this.isFlipped()) {
         return true;
      }

      return false;
   }

   public final void aimAtPlayer() {
      int x = this.startX;
      int y = this.startY;
      int angleVal;
      // This aims at the horizontal centre of the player's box and at boundingBox[1]. The
      // atan2Fixed result is scaled by 360/256 to degrees (64 becomes 90), which setHeading
      // converts back to angle units.
      setHeading(angleVal = GameCanvas.atan2Fixed((GameCanvas.player.boundingBox[0] + GameCanvas.player.boundingBox[2]) / 2 - x, GameCanvas.player.boundingBox[1] - y) * 360 / 256);
      this.setVelocity(this.forceLevel, this.angle);
   }

   public final void faceTarget(Actor target) {
      if (target.startX < this.startX) {
         this.setFlipped(true);
      } else {
         this.setFlipped(false);
      }

   }

   public final boolean canSee(Actor other) {
      // This is the same side test as isFacingAway and succeeds at once.
      if (other.startX < this.startX && this.isFlipped() || other.startX > this.startX && !this.isFlipped()) {
         return true;
      }

      // Only an edge strictly inside this box counts; matching edges do not.
      if ((other.boundingBox[0] > this.boundingBox[0] && other.boundingBox[0] < this.boundingBox[2] || other.boundingBox[2] > this.boundingBox[0] && other.boundingBox[2] < this.boundingBox[2])) {
         int dx;
         int dy;
         int angleDeg;
         int sector;
         // + binds tighter than >>, so dy is the midpoint of rows 1 and 3 of the other box. Only
         // sectors 0 and 6 count.
         if ((sector = Player.angleToSector(angleDeg = (dx = GameCanvas.atan2Fixed(other.startX - this.startX, this.boundingBox[1] - (dy = other.boundingBox[1] + other.boundingBox[3] >> 1))) * 360 >> 8)) == 0 || sector == 6) {
            return true;
         }
      }

      return false;
   }

   public final void setHeading(int heading) {
      // For example, 90 degrees becomes angleFull / 4, rounded down by integer division.
      this.angle = heading * GameCanvas.angleFull / 360;
      if (this.angle <= GameCanvas.angleThreeQuarter && this.angle >= GameCanvas.angleQuarter) {
         this.setFlipped(true);
      } else {
         setFlipped(false);
      }

   }

   public final Actor findTarget(int eventType) {
      Actor found = null;
      this.refreshHitBox();

      Actor cur = actorLists[3];
      // next is read first so the continue branches can skip an actor without losing the rest of
      // the chain. The chain starts at actorLists[3] and runs through layerLists[3].
      while (cur != null) {
         Actor next = cur.layerLists[3];
         int[] box = new int[]{0, 0, 0, 0};
         // only kinds whose bit is set in collisionMask are tested
         if (cur.kind < 64 && (1L << cur.kind & collisionMask) != 0L && cur != this) {
            switch(cur.kind) {
            case 33:
               if (cur.hasStateFlag(Integer.MIN_VALUE)) {
                  cur = next;
                  continue;
               }

               // Kind 33 is first tested on part 2 with its own event, then box is replaced by
               // part 1 for the shared test below, so one call can send it two events.
               cur.fillPartBounds(box, 2);
               cur.offsetBounds(box);
               if (rectsOverlap(box, buttonState)) {
                  cur.handleEvent(this, 0, this.startX, this.startY, eventType);
               }

               cur.fillPartBounds(box, 1);
               cur.offsetBounds(box);
               break;
            case 37:
               cur.fillPartBounds(box, 0);
               cur.offsetBounds(box);
               // Kind 37 is tested only when its part 0 box is wider or taller than 512: 600 by
               // 100 is tested, 512 by 512 is skipped.
               if (box[2] - box[0] <= 512 && box[3] - box[1] <= 512) {
                  cur = next;
                  continue;
               }
               break;
            case 41:
               if (cur.hitCount <= 0) {
                  cur = next;
                  continue;
               }

               cur.computeFrameBounds(box, 0);
               cur.offsetBounds(box);
               break;
            case 49:
               cur = next;
               continue;
            case 54:
               if (cur.hitCount <= 0) {
                  cur = next;
                  continue;
               }

               cur.computeFrameBounds(box, 0);
               cur.offsetBounds(box);
               break;
            default:
               cur.initCoords();
               box = cur.transformCoords(cur.bounds);
            }

            if (cur.kind < 64 && (1L << cur.kind & collisionMask) != 0L) {
               if (cur != this && rectsOverlap(box, buttonState)) {
                  // Overlapping actors in states 20 to 22, in state -2 or with flag bit 8 get no
                  // event and are not returned.
                  if (cur.isJumping() || cur.state == -2 || cur.hasStateFlag(8)) {
                     cur = next;
                     continue;
                  }

                  cur.handleEvent(this, 0, this.startX, this.startY, eventType);
                  // Every overlapping actor gets handleEvent, but only the last one in list order
                  // is returned.
                  found = cur;
               }
            }
         }

         cur = next;
      }

      // Both masks are zeroed before the only return, so callers must set collisionMask again
      // before each call; with a zero mask nothing is tested and null is returned.
      collisionMask2 = 0L;
      collisionMask = 0L;
      return found;
   }

   /**
    * Both arrays need at least four entries; they are passed on in index order.
    */
   static boolean rectsOverlap(int[] boxA, int[] boxB) {
      return GameCanvas.rectsOverlap(boxA[0], boxA[1], boxA[2], boxA[3], boxB[0], boxB[1], boxB[2], boxB[3]);
   }

   public final boolean isJumping() {
      if (this.state != 20 && this.state != 21 && this.state != 22) {
         return false;
      }

      return true;
   }

   // fixed-point approximation of sqrt(dx * dx + dy * dy)
   public static int approxDistance(int dx, int dy) {
      if (dx < 0) {
         dx = -dx;
      }

      if (dy < 0) {
         dy = -dy;
      }

      int small;
      int big;
      if (dx < dy) {
         small = dx;
         big = dy;
      } else {
         small = dy;
         big = dx;
      }

      // This expands to (246 * big + 102 * small) >> 8, about 0.96 * big + 0.40 * small. For dx 3
      // and dy 4 it gives (984 + 306) >> 8 = 1290 >> 8 = 5. The shift by 8 overflows int once the
      // larger magnitude reaches 2^23.
      return (big << 8) + (big << 3) - (big << 4) - (big << 1) + (small << 7) - (small << 5) + (small << 3) - (small << 1) >> 8;
   }

   public final void setVerticalOffset(int offset) {
      // offset * 3 >> 2 is three quarters, rounded toward negative infinity: 100 gives 75 and -5
      // gives -4.
      this.verticalOffset = this.applyHeadingSign(offset * 3 >> 2);
   }

   public final int applyHeadingSign(int value) {
      // Adding anglePeriod keeps the dividend non-negative for angles down to -anglePeriod. Java's
      // % keeps the sign of the dividend, and angle starts at -1.
      if ((this.angle + GameCanvas.anglePeriod) % GameCanvas.angleHalf <= GameCanvas.angleQuarter) {
         return value;
      } else {
         return -value;
      }
   }
}
