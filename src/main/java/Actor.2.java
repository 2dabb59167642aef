class Actor implements GameConstants, KeyMap, LevelTable
{
  int id;
  int state;
  short[] attributes;
  int posX;
  int posY;
  int clipState;
  int subMode = -1;
  int tag;
  int layer;
  int variant;
  int group;
  private int hp;
  public int points;
  public int velX;
  public int velY;
  public int accelX;
  public int accelY;
  public int targetX;
  public int grabX;
  public int grabY;
  public int targetY;
  public int range;
  int facing;
  int lastState = -1;
  int prevAnimation = -1;
  int hitCount = 0;
  int phase;
  int timeout;
  int duration;
  int distance;
  int direction;
  int damage;
  int power;
  boolean visible;
  private int holdTime;
  int bonus;
  int powerUp;
  public int spawnX;
  public int spawnY;
  private int blinkTimer;
  public Actor parent;
  public Actor nextActor;
  static boolean frozen = false;
  static boolean enabled = true;
  static Actor[] pool = new Actor[5];
  int counter;
  int mode = -1;
  public static long hurtsEnemyMask = 0L;
  public int[] slots = {0, 0, 0, 0, 0, 0, 0, 0};
  static int[] tmpRect = new int[4];
  public int timer;
  private int baseY;
  private static int globalTimer = 0;
  private int startX;
  private int startY;
  private int leftLimit;
  private int rightLimit;
  private int topLimit;
  private int bottomLimit;
  private int cooldown;
  private int savedVelX;
  private int savedVelY;
  private int zoneLeft;
  private int zoneRight;
  private int zoneTop;
  private int zoneBottom;
  public static int textTimer;
  private static int textId;
  public static int[] letterDelays;
  public static boolean dialogFlag;
  private static int collectState = 1;
  private static int vanishState = 2;
  private static int[] directionOffsets = {128, -128, 128, -128};
  private static final short[] directionSigns = {1, 1, -1, -1};
  private static Actor firstActor;
  private static Actor lastActor;
  int[] bounds = new int[4];
  int[] hitBox = new int[4];
  static int[] drawBounds = new int[4];
  private static int[] tempRect = new int[4];
  int[] zone = new int[4];
  int holdingId = -1;
  private static int[] buffer = new int[20];
  public static Actor lastFound = null;
  private int delay = 0;
  private static int effectTimer = 0;
  private static int pendingEffect = 0;
  private static int effectDuration = 0;
  private Actor[] children = new Actor[5];
  int kind;
  int screenX;
  int screenY;
  int flags;
  int[] links;
  int animFrame;
  Animator animator;

  void tick()
  {
    // Actors without bit 0x2000000 do nothing this frame, not even the sprite update.
    if((flags & 0x2000000) == 0)
      return;
    updateSprite();
    switch(kind)
    {
    case 3:
      // scripted trigger, action chosen by attributes[8]
      switch(attributes[8])
      {
      case 0:
        // The prompt is re-shown every frame while this trigger is active. Acceptance is consumed
        // here, so it leads to game state 20 only once.
        Engine.promptVisible = true;
        if(Engine.promptAccepted)
        {
          Engine.promptAccepted = false;
          Engine.promptVisible = false;
          Engine.setGameState(20);
        }
        break;

      case 1:
      {
        Actor spawner = Engine.createObject(52, 24, 0, 0);
        spawner.mode = attributes[9];
        spawner.subMode = attributes[10];
        spawner.delay = attributes[5];
        spawner.counter = 0;
        spawner.phase = 0;
        // The trigger disables itself right after creating the spawner, so each trigger makes at
        // most one.
        disable(true);
        break;
      }

      case 2:
      {
        // Event 30 goes to zone[0] when attributes[9] is 0 and zone[2] otherwise. State 3 counts
        // only when not coming from state 132.
        if((((Actor) Engine.player).state == 133 || ((Actor) Engine.player).state == 3 && Engine.player.lastState != 132)
            && Engine.player.canGrab(transformCoords(bounds), attributes[9] == 0, true))
          Engine.player.sendEvent(this, 30, zone[attributes[9] == 0 ? 0 : 2], zone[1], 0);
        if(Engine.player.lastState == 1 && ((Actor) Engine.player).state == 3 && Engine.player.velY <= Tuning.maxGrabSpeed
            && Engine.player.canGrab(transformCoords(bounds), attributes[9] == 0, false))
        {
          int destX = Engine.toPixel(zone[attributes[9] == 0 ? 2 : 0]) - Engine.cameraX;
          int destY = Engine.toPixel(zone[3]) - Engine.cameraY;
          System.out.println("destX: " + destX + "   destY: " + destY);
          Actor ledge;
          int grabTargetX;
          if((ledge = lookup(links[2], 1)) != null)
          {
            short type = ledge.attributes[7];
            int gap;
            // Ledge types with bit 0x8000 in Engine.objectFlags use a fixed gap of 7680 and also
            // copy links[5] and links[6] into the player's grab point. All other ledges use
            // Tuning.ledgeGap.
            if((Engine.objectFlags[type] & 0x8000) != 0)
            {
              gap = 7680;
              Engine.player.grabX = links[5];
              Engine.player.grabY = links[6];
            } else
              gap = Tuning.ledgeGap;
            // The grab point sits on the ledge's near side: links[4] plus or minus the player's
            // bound on that side and the gap. Math.abs keeps the offset correct whatever sign the
            // bound is stored with. For example, links[4] 10000, bounds[0] -2560 and gap 7680 give
            // 20240 when attributes[9] is 0.
            if(attributes[9] == 0)
              grabTargetX = links[4] + Math.abs(Engine.player.bounds[0]) + gap;
            else
              grabTargetX = links[4] - Math.abs(Engine.player.bounds[2]) - gap;
          } else
            grabTargetX = zone[attributes[9] == 0 ? 2 : 0];
          Engine.player.sendEvent(this, 41, grabTargetX, zone[1] + Tuning.ledgeOffsetY, 0);
        }
        break;
      }

      case 3:
        if(contains(Engine.player.posX, ((Actor) Engine.player).posY, transformCoords(bounds)))
          Engine.player.sendEvent(this, 31, 0, 0, 0);
        break;

      case 4:
        if(contains(Engine.player.posX, ((Actor) Engine.player).posY, transformCoords(bounds)))
          Engine.player.sendEvent(this, 33, 0, zone[1], 0);
        break;

      case 5:
      {
        if(intersects(Engine.player.transformCoords(Engine.player.bounds), transformCoords(bounds)))
        {
          // links[4] latches at 1 after a swap and clears only when the player leaves the area.
          // This allows one swap per entry.
          if(links[4] != 1)
          {
            Actor held;
            // A swap needs the player to be holding the actor named by links[0], in state 1 and
            // moving horizontally.
            if((held = lookup(links[0], 1)) != null && held.id == Engine.player.holdingId && ((Actor) Engine.player).state == 1
                && Engine.player.velX != 0)
            {
              links[4] = 1;
              Actor first = lookup(links[0], 1);
              Actor second = lookup(links[2], 1);
              int firstParam = links[1];
              int secondParam = links[3];
              if(first != null && second != null)
              {
                // Flag 131072 passes from the second end to the first. The ids and their
                // parameters then trade places, and the player is reattached to the new links[0].
                first.addStateFlag(131072);
                second.removeStateFlag(131072);
                // swap the two linked ends
                links[2] = first.id;
                links[0] = second.id;
                links[3] = firstParam;
                links[1] = secondParam;
                Engine.player.attachTo(links[0], links[1]);
              }
            }
          }
        } else
          links[4] = 0;
        break;
      }

      case 6:
        if(kind == 1)
        {
          if(intersects(Engine.player.hitBox, hitBox))
          {
            zoneLeft = Engine.toPixel(hitBox[0]);
            zoneRight = Engine.toPixel(hitBox[2]);
            zoneTop = Engine.toPixel(hitBox[1]);
            zoneBottom = Engine.toPixel(hitBox[3]);
            Engine.player.inZone = true;
          } else
            Engine.player.inZone = false;
        }
        break;

      case 7:
        if(state == 0)
        {
          if(contains(Engine.player.posX, ((Actor) Engine.player).posY, transformCoords(bounds)))
            executeAction(1);
        } else
        if(state == 1 && Engine.player.posX > hitBox[2])
          Engine.player.posX = hitBox[2];
        break;

      case 8:
        if(intersects(Engine.player.transformCoords(Engine.player.bounds), transformCoords(bounds)))
        {
          Engine.cameraX += attributes[9];
          Engine.cameraY += attributes[10];
          Engine.targetCameraX += attributes[9];
          Engine.targetCameraY += attributes[10];
          // World position is (camera + screen) << 8, so the player keeps the same spot on screen
          // across the camera jump. For example, camera 100 and screenX 50 give posX 38400.
          // lastPosY is reset as well, so the jump does not count as vertical movement.
          Engine.player.posX = (Engine.cameraX + Engine.player.screenX) << 8;
          ((Actor) Engine.player).posY = (Engine.cameraY + Engine.player.screenY) << 8;
          Engine.player.lastPosY = ((Actor) Engine.player).posY;
          if(Engine.companion != null)
          {
            Engine.companion.posX = (Engine.cameraX + Engine.companion.screenX) << 8;
            ((Actor) Engine.companion).posY = (Engine.cameraY + Engine.companion.screenY) << 8;
          }
          refreshPosition();
        }
        break;

      case 11:
        if(intersects(Engine.player.transformCoords(Engine.player.bounds), transformCoords(bounds))
            && (lastFound = Engine.findSpriteById(attributes[9])) != null && lastFound.kind == 3 && lastFound.attributes[8] == 5)
          lastFound.toggleSwitch();
        break;

      case 12:
        if(state == 0)
        {
          Engine.versionText = Engine.insertValue(Engine.versionText = Engine.getString(74), Engine.midlet.getAppProperty("MIDlet-Version"));
          Engine.fonts[1].setStyle(0);
          TextRenderer font = Engine.fonts[1];
          String text = Engine.versionText;
          Engine.textLines = font.wrapText(text, 780, false);
          // Credits start at y 448 and rise 2 pixels per frame until they are fully above the top.
          // With 10 lines of height 20 the block is 210 high, which gives (448+210)/2 = 329
          // frames.
          Engine.creditsY = 448;
          // textLines[0] is used as the line count. Each line takes the font's line height plus 1.
          Engine.creditsHeight = Engine.textLines[0] * (Engine.fonts[1].getLineHeight() + 1);
          executeAction(1);
        } else
        if(state == 1)
        {
          if(Engine.creditsY > -Engine.creditsHeight)
            Engine.creditsY -= 2;
          else
          {
            executeAction(-2);
            Engine.setLevel(attributes[9]);
            Engine.setEntrance(attributes[10]);
          }
        }
        break;

      case 13:
        if(Engine.gameMode == 2)
        {
          // In game mode 2 a dialog trigger removes itself without showing anything.
          executeAction(-2);
          break;
        }
        if(state == 0)
        {
          Engine.dialogId = attributes[9];
          dialogFlag = attributes[10] == 1;
          Engine.setGameState(27);
          executeAction(-2);
        }
        break;

      case 14:
        if(state == 0)
        {
          textTimer = 0;
          short text = attributes[9];
          textId = text;
          int length;
          // One delay per character of string attributes[9], each drawn by Engine.randomRange(5,
          // 10).
          letterDelays = new int[length = Engine.getString(text).length()];
          for(int i = 0; i < length; i++)
            letterDelays[i] = Engine.randomRange(5, 10);
          executeAction(1);
        }
        // Nothing in this block advances textTimer in state 1. It moves on once textTimer exceeds
        // 10.
        if(state == 1 && textTimer > 10)
        {
          textTimer = 0;
          executeAction(3);
        }
        if(state == 3)
        {
          // State 3 raises every delay by one per frame and ends after 11 frames. letterDelays is
          // null afterwards, so readers must check for null.
          for(int i = 0; i < letterDelays.length; i++)
            letterDelays[i]++;
          if(++textTimer > 10)
          {
            executeAction(-2);
            letterDelays = null;
          }
        }
        break;

      case 16:
        Engine.cameraMode = 4;
        break;

      default:
        break;
      }
      return;

    case 4:
    {
      if((flags & 0x2000000) != 0)
      {
        boolean triggered = false;
        switch(attributes[8])
        {
        case 0:
          if((Engine.cameraTarget.flags & 0x40000000) == 0 && collidesWithTarget())
          {
            triggered = true;
            // attributes[5] equal to 1 selects disable(false) instead of disable(true).
            if(attributes[5] == 1)
            {
              disable(false);
              break;
            }
            disable(true);
          }
          break;

        case 1:
        {
          boolean found = false;
          for(int i = 0; i < 3; i++)
          {
            Actor other;
            // The player counts only while alive. Other kinds count whenever they are inside the
            // area.
            if((other = Engine.findSpriteById(attributes[i + 10])) != null && (other.kind != 1 || Engine.player.health > 0)
                && contains(other.posX, other.posY, transformCoords(bounds)))
            {
              found = true;
              break;
            }
          }
          // attributes[9] is a countdown that drops only on frames where a listed actor is inside
          // the area, and it is never restored. A value of n fires on the (n+1)th such frame, so 2
          // fires on the third.
          if(found && --attributes[9] < 0)
          {
            triggered = true;
            disable(true);
          }
          break;
        }

        case 4:
        {
          boolean allGone = true;
          for(int i = 0; i < 3; i++)
          {
            short otherId;
            Actor other;
            // Ids of 0 or less are empty slots. A missing actor, or one with bit 0x80000000 or
            // 0x4000000 set, counts as gone.
            if((otherId = attributes[i + 10]) > 0 && (other = Engine.findSpriteById(otherId)) != null
                && (other.flags & 0x80000000) == 0 && (other.flags & 0x4000000) == 0)
              allGone = false;
          }
          // Same countdown as in case 1, but it drops only on frames where every listed actor is
          // gone.
          if(allGone && --attributes[9] < 0)
          {
            triggered = true;
            disable(true);
          }
          break;
        }

        case 5:
          triggered = true;
          if(attributes[5] == 1)
          {
            disable(false);
            break;
          }
          disable(true);
          break;

        case 7:
          if((Engine.cameraTarget.flags & 0x40000000) == 0 && collidesWithTarget() && Engine.player.isOnGround())
          {
            triggered = true;
            disable(true);
          }
          break;

        default:
          break;
        }
        if(triggered)
        {
          // attributes[16] is applied to each id in attributes[13..15]. Action 9 ignores the loop
          // id: it always targets attributes[13] and treats attributes[14] as a sub-mode. Actions
          // 8 and 5 do nothing per id, and 8 sets the heading once after the loop.
          short action = attributes[16];
          for(int i = 0; i < 3; i++)
          {
            short targetId = attributes[i + 13];
            if(action == 0)
              Engine.removeItem(targetId);
            else
            if(action != 8 && action != 5)
            {
              if(action == 9)
              {
                Actor target = Engine.findSpriteById(attributes[13]);
                if(attributes[14] == 0)
                {
                  Engine.playMusic(28);
                  target.state = 1;
                } else
                if(attributes[14] == 6)
                  target.state = 3;
                else
                {
                  target.state = 2;
                  // The effect is held in statics, so a later trigger replaces a pending one.
                  pendingEffect = attributes[14];
                  effectTimer = 0;
                  effectDuration = 10;
                }
              } else
              {
                Actor activated;
                // Action 2 passes true to Engine.activate. Any actor it returns is marked with
                // flag 0x20.
                if((activated = Engine.activate(targetId, action == 2)) != null)
                  activated.flags |= 0x20;
              }
            }
          }
          if(action == 8)
            Engine.setHeading(attributes[13]);
        }
      }
      return;
    }

    case 5:
    {
      // camera trigger
      if((flags & 0x2000000) != 0)
      {
        short cameraType = attributes[8];
        switch(state)
        {
        case 0:
          // Arming needs the camera target free of bit 0x40000000 and at or past zone[1]
          // vertically.
          if((Engine.cameraTarget.flags & 0x40000000) == 0 && collidesWithTarget() && ((Actor) Engine.cameraTarget).posY >= zone[1])
          {
            // Only one camera trigger is active at a time. The previous one is put back to state 0
            // before this one takes over.
            if(Engine.activeTrigger != null)
            {
              Engine.activeTrigger.executeAction(0);
              Engine.activeTrigger = null;
              Engine.cameraMode = 2;
            }
            Engine.activeTrigger = this;
            state = 1;
            sendEvent(this, 19, 0, 0, 0);
            if(cameraType == 6)
            {
              if(Engine.levelNumber == -1)
              {
                Actor marker = Engine.createObject(58, 30, 0, 0);
                marker.phase = 0;
                marker.animator.setItems(10, -1);
                marker.posX = (Engine.cameraX + 10) << 8;
                marker.posY = (Engine.cameraY + 240) << 8;
                Engine.cameraMarker = marker;
              }
            } else
            if(cameraType == 5)
            {
              Engine.targetCameraX = attributes[2];
              Engine.targetCameraY = attributes[3];
            }
          }
          // phase is reset on every frame in state 0, so the pass count of types 5 and 6 always
          // starts from 0.
          phase = 0;
          break;

        case 1:
        {
          // Types 4, 5 and 6 stay active after the target leaves the area. The others release the
          // camera when it leaves, but send event 20 only if they still own Engine.activeTrigger.
          if(cameraType != 4 && cameraType != 5 && cameraType != 6 && !collidesWithTarget())
          {
            if(Engine.activeTrigger == this)
            {
              Engine.activeTrigger = null;
              Engine.cameraMode = 2;
              sendEvent(this, 20, 0, 0, 0);
            }
            executeAction(0);
            break;
          }
          short clampMask = attributes[12];
          int[] area = transformCoords(bounds);
          switch(cameraType)
          {
          case 3:
          {
            Actor watched = Engine.findSpriteById(attributes[11]);
            if((watched.flags & 0x2000000) == 0 || (watched.flags & 0xc000000) != 0)
            {
              Engine.activeTrigger = null;
              Engine.cameraMode = 2;
              executeAction(0);
              sendEvent(this, 20, 0, 0, 0);
              disable(false);
              break;
            }
            Actor target = Engine.cameraTarget;
            int dx = Engine.toPixel(watched.posX - target.posX);
            int dy = Engine.toPixel(watched.posY - target.posY);
            // Within 770 by 390 pixels of the watched actor, the target is framed on the side away
            // from it. Target pixel - 770 when dx is negative, target pixel - 30 otherwise. In
            // both cases the target is 330 pixels below the top edge, before the attributes[9] and
            // attributes[10] offsets.
            if(Math.abs(dx) <= 770 && Math.abs(dy) <= 390)
            {
              if(dx < 0)
              {
                int targetPixelX = Engine.toPixel(target.posX);
                int targetPixelY = Engine.toPixel(target.posY);
                Engine.targetCameraX = targetPixelX - 800 + 30 + attributes[9];
                Engine.targetCameraY = targetPixelY - 240 - 90 + attributes[10];
                Engine.cameraMode = 2;
              } else
              {
                int targetPixelX = Engine.toPixel(target.posX);
                int targetPixelY = Engine.toPixel(target.posY);
                Engine.targetCameraX = targetPixelX - 30 + attributes[9];
                Engine.targetCameraY = targetPixelY - 240 - 90 + attributes[10];
                Engine.cameraMode = 2;
              }
            } else
            {
              // clip the offset to the screen edge along the direction to the watched actor
              if(dy == 0)
                dx = dx > 0 ? 770 : -770;
              else
              if(dx != 0)
              {
                int angle;
                if((angle = Engine.angle(dx, dy)) <= 224 && angle >= 32)
                {
                  if(angle > 160)
                    dx = dx * -390 / dy;
                  else
                  if(angle > 96)
                    dx = -770;
                  else
                    dx = dx * 390 / dy;
                } else
                  dx = 770;
              }
              int centerX = Engine.toPixel(target.posX) + (dx >> 1);
              int targetPixelY = Engine.toPixel(target.posY);
              Engine.targetCameraX = centerX - 400 + attributes[9];
              Engine.targetCameraY = targetPixelY - 240 - 90 + attributes[10];
              Engine.cameraMode = 2;
            }
            int[] playerArea = Engine.player.transformCoords(Engine.player.bounds);
            // After aiming, the live camera is clamped so the player's box stays at least 15
            // pixels inside the 800-pixel view. The left check breaks early, so only one side
            // applies per frame.
            if(Engine.cameraX > Engine.toPixel(playerArea[0]) - 15)
            {
              Engine.cameraX = Engine.toPixel(playerArea[0]) - 15;
              break;
            }
            if(Engine.cameraX < Engine.toPixel(playerArea[2]) - 800 + 15)
              Engine.cameraX = Engine.toPixel(playerArea[2]) - 800 + 15;
            break;
          }

          case 5:
          {
            Engine.player.scrollDelay = attributes[9];
            if(Engine.player.hasFlag(32768) && !Engine.player.cameraLocked)
            {
              Engine.targetCameraX = attributes[2];
              Engine.targetCameraY = attributes[3];
              Engine.cameraX = Engine.targetCameraX;
              Engine.cameraY = Engine.targetCameraY;
              posX = Engine.cameraX << 8;
              posY = Engine.cameraY << 8;
              Engine.player.savedCameraX = Engine.targetCameraX;
              Engine.player.savedCameraY = Engine.targetCameraY;
              Engine.player.cameraLocked = true;
              Engine.scrollDelayX = Engine.player.scrollDelay;
              Engine.scrollDelayY = Engine.player.scrollDelay;
            }
            addStateFlag(128);
            short repeats = attributes[12];
            short limitX = attributes[5];
            // Once the camera passes attributes[5]: a repeats value of 0 rewinds to the saved
            // camera until the watched actor is gone. Otherwise each pass increments phase, and
            // the pass that makes phase exceed repeats ends the trigger. With repeats 2, the third
            // pass ends it.
            if(Engine.cameraX > limitX)
            {
              if(repeats == 0)
              {
                Actor watched = Engine.findSpriteById(attributes[11]);
                if((watched.flags & 0x2000000) == 0 || (watched.flags & 0xc000000) != 0)
                {
                  Engine.activeTrigger = null;
                  Engine.cameraMode = 2;
                  executeAction(0);
                  sendEvent(this, 20, 0, 0, 0);
                  disable(true);
                  Engine.scrollDelayX = 0;
                  Engine.scrollDelayY = 0;
                  Engine.player.cameraLocked = false;
                  Engine.player.scrollDelay = 0;
                  break;
                }
                Engine.player.stopMoving();
                Engine.targetCameraX = Engine.cameraX = Engine.player.savedCameraX;
                Engine.targetCameraY = Engine.cameraY = Engine.player.savedCameraY;
                resetCameraTarget();
                break;
              }
              phase++;
              if(phase > repeats)
              {
                Engine.activeTrigger = null;
                Engine.cameraMode = 2;
                executeAction(0);
                sendEvent(this, 20, 0, 0, 0);
                disable(true);
                break;
              }
              Engine.player.stopMoving();
              Engine.targetCameraX = Engine.cameraX = Engine.player.savedCameraX;
              Engine.targetCameraY = Engine.cameraY = Engine.player.savedCameraY;
              resetCameraTarget();
            }
            break;
          }

          case 6:
          {
            short scrollStep = attributes[9];
            if(Engine.player.isOnGround() && !Engine.player.cameraLocked)
            {
              Engine.targetCameraX = attributes[2];
              Engine.player.savedCameraX = Engine.targetCameraX;
              Engine.player.savedCameraY = Engine.targetCameraY;
              Engine.player.cameraLocked = true;
            }
            addStateFlag(128);
            short repeats = attributes[12];
            short limitX = attributes[5];
            // Type 6 scrolls targetCameraX by attributes[9] every frame and takes the lock only
            // once the player is on the ground.
            Engine.targetCameraX += scrollStep;
            Engine.shake(0);
            if(Engine.cameraX > limitX)
            {
              if(repeats == 0)
              {
                Actor watched = Engine.findSpriteById(attributes[11]);
                if((watched.flags & 0x2000000) == 0 || (watched.flags & 0xc000000) != 0)
                {
                  Engine.activeTrigger = null;
                  Engine.cameraMode = 2;
                  executeAction(-2);
                  sendEvent(this, 20, 0, 0, 0);
                  disable(true);
                  Engine.player.cameraLocked = false;
                  Engine.shake(0);
                  if(Engine.cameraMarker != null)
                  {
                    Engine.cameraMarker.executeAction(-2);
                    Engine.cameraMarker = null;
                  }
                  break;
                }
                Engine.player.stopMoving();
                Engine.targetCameraX = Engine.cameraX = Engine.player.savedCameraX;
                Engine.targetCameraY = Engine.cameraY = Engine.player.savedCameraY;
                resetCameraTarget();
                break;
              }
              phase++;
              if(phase <= repeats)
              {
                Engine.player.stopMoving();
                Engine.targetCameraX = Engine.cameraX = Engine.player.savedCameraX;
                Engine.targetCameraY = Engine.cameraY = Engine.player.savedCameraY;
                resetCameraTarget();
                break;
              }
              // Type 6 removes itself and any marker it made in state 0. Other camera types return
              // to state 0 instead.
              Engine.activeTrigger = null;
              Engine.cameraMode = 2;
              executeAction(-2);
              sendEvent(this, 20, 0, 0, 0);
              disable(true);
              Engine.player.cameraLocked = false;
              Engine.player.scrollDelay = 0;
              Engine.shake(0);
              if(Engine.cameraMarker != null)
              {
                Engine.cameraMarker.executeAction(-2);
                Engine.cameraMarker = null;
              }
            }
            break;
          }

          default:
          {
            Actor watched = Engine.findSpriteById(attributes[11]);
            if(watched != null && ((watched.flags & 0x2000000) == 0 || (watched.flags & 0xc000000) != 0))
            {
              Engine.activeTrigger = null;
              Engine.cameraMode = 2;
              executeAction(0);
              sendEvent(this, 20, 0, 0, 0);
              disable(true);
              break;
            }
            // The camera is reset first, then offset by attributes[9] and attributes[10], then
            // clamped. For example, with bit 4 and an area right edge at pixel 2000, a target of
            // 1500 becomes 1200.
            Engine.resetCamera();
            Engine.targetCameraX += attributes[9];
            Engine.targetCameraY += attributes[10];
            // clampMask bits: 1 left, 2 top, 4 right, 8 bottom
            if((clampMask & 1) != 0 && Engine.targetCameraX < Engine.toPixel(area[0]))
              Engine.targetCameraX = Engine.toPixel(area[0]);
            if((clampMask & 4) != 0 && Engine.targetCameraX > Engine.toPixel(area[2]) - 800)
              Engine.targetCameraX = Engine.toPixel(area[2]) - 800;
            if((clampMask & 2) != 0 && Engine.targetCameraY < Engine.toPixel(area[1]))
              Engine.targetCameraY = Engine.toPixel(area[1]);
            if((clampMask & 8) != 0 && Engine.targetCameraY > Engine.toPixel(area[3]) - 480)
              Engine.targetCameraY = Engine.toPixel(area[3]) - 480;
            break;
          }
          }
          break;
        }

        default:
          break;
        }
      }
      return;
    }

    case 6:
      if(Engine.gameMode == 2 && animator.frame >= 6 && animator.frame <= 13)
        executeAction(-2);
      if(Engine.demoMode)
      {
        // In demo mode clipState holds the scroll position in pixels. The actor is shown once the
        // player's clipState passes attributes[3]+attributes[8] and removed attributes[10] pixels
        // later.
        clipState = Engine.toPixel(Engine.scrollPosition);
        if(((Actor) Engine.player).clipState > attributes[3] + attributes[8])
          enable();
        else
          disable(false);
        if(((Actor) Engine.player).clipState > attributes[3] + attributes[8] + attributes[10])
          executeAction(-2);
      } else
      if(collidesWithTarget())
        phase = 1;
      else
        phase = -1;
      if(animator.frame == 0)
      {
        // drawBounds is static scratch, built in fixed point from attributes[7..10] offset by
        // attributes[2] and attributes[3].
        drawBounds[0] = (attributes[7] + attributes[2]) << 8;
        drawBounds[1] = (attributes[8] + attributes[3]) << 8;
        drawBounds[2] = (attributes[9] << 8) + drawBounds[0];
        drawBounds[3] = (attributes[10] << 8) + drawBounds[1];
        if(contains(Engine.player.posX, ((Actor) Engine.player).posY, drawBounds))
          animator.setItems(1, -1);
      }
      return;

    case 7:
      if(attributes[7] != 1 && attributes[7] == 2)
      {
        animator.speed = animFrame;
        if(animator.frame == 1)
          updateFrame();
        if(phase <= 0 && animator.isFinished())
        {
          disable(true);
          return;
        }
        if(animator.isFinished())
          animator.setItems(0, -1);
      }
      return;

    case 9:
      updateAnimation();
      return;

    case 10:
    {
      Actor rider = Engine.player;
      switch(state)
      {
      case 0:
      {
        Actor linked;
        if((linked = Engine.findSpriteById(attributes[8])) != null)
        {
          linked.setPosition(posX, linked.posY);
          setStep(1);
        }
        break;
      }

      case 1:
        // A rider that is airborne and not on animation frame 34 is picked up on contact.
        if(!rider.isOnGround() && rider.animator.frame != 34 && intersects(transformCoords(bounds), rider.transformCoords(rider.bounds)))
        {
          Engine.player.parent = this;
          rider.executeAction(141);
          // + binds tighter than >>, so this is the midpoint of the left and right bounds. The
          // rider is centred on the car and stands on its bottom edge.
          rider.posX = posX + (bounds[0] + bounds[2] >> 1);
          rider.posY = posY + bounds[3];
          animator.setItems(1, 1);
          setStep(2);
        }
        break;

      case 2:
        // attributes[9] of 0 runs the car automatically. Any other value gives manual control in
        // state 7.
        if(attributes[9] == 0)
        {
          setStep(3);
          Engine.playMusic(34);
        } else
          setStep(7);
        animator.setItems(0, -1);
        break;

      case 3:
        if(stepTowardsTarget(false, true, true))
        {
          setStep(4);
          rider.stopMoving();
        }
        rider.posX = posX + (bounds[0] + bounds[2] >> 1);
        rider.posY = posY + bounds[3];
        break;

      case 4:
        animator.setItems(0, -1);
        setStep(6);
        break;

      case 5:
        if(stepTowardsTarget(false, true, true))
          setStep(4);
        break;

      case 7:
      {
        velY = 0;
        int speed = 200 << GameConstants.FIXED_SHIFT;
        // Key 2 moves down and key 1 up. Down wins when both are held.
        if(Engine.isKeyDown(2))
          velY = speed;
        else
        if(Engine.isKeyDown(1))
          velY = -speed;
        if(Engine.isKeyPressed(1) || Engine.isKeyPressed(2))
          Engine.playMusic(34);
        // The sign of attributes[7] gives the direction of the far end from attributes[3]. Only
        // the far end releases the rider (action 3) and moves to state 6. The near end just stops
        // the car.
        if(attributes[7] < 0)
        {
          if(velY > 0 && posY >= attributes[3] << GameConstants.FIXED_SHIFT)
          {
            velY = 0;
            posY = attributes[3] << GameConstants.FIXED_SHIFT;
          } else
          if(velY < 0 && posY <= (attributes[3] + attributes[7]) << GameConstants.FIXED_SHIFT)
          {
            velY = 0;
            posY = (attributes[3] + attributes[7]) << GameConstants.FIXED_SHIFT;
            Engine.player.executeAction(3);
            state = 6;
          }
        } else
        if(attributes[7] > 0)
        {
          if(velY > 0 && posY >= (attributes[3] + attributes[7]) << GameConstants.FIXED_SHIFT)
          {
            velY = 0;
            posY = (attributes[3] + attributes[7]) << GameConstants.FIXED_SHIFT;
            Engine.player.executeAction(3);
            state = 6;
            ((Actor) Engine.player).posY += Tuning.ladderExitOffset;
            return;
          }
          if(velY < 0 && posY <= attributes[3] << GameConstants.FIXED_SHIFT)
          {
            velY = 0;
            posY = attributes[3] << GameConstants.FIXED_SHIFT;
          }
        }
        rider.posX = posX + (bounds[0] + bounds[2] >> 1);
        rider.posY = posY + bounds[3];
        break;
      }

      default:
        break;
      }
      return;
    }

    case 19:
      // pickup
      if(Engine.player.health > 0)
      {
        if(state == 0)
        {
          if(Engine.demoMode)
          {
            int[] area = new int[4];
            // In demo mode the pickup area comes from attributes[7..10] plus the animator offset,
            // not from bounds.
            area[0] = (attributes[7] << 8) + (animator.x << 8);
            area[1] = (attributes[8] << 8) + (animator.y << 8);
            area[2] = area[0] + (attributes[9] << 8);
            area[3] = area[1] + (attributes[10] << 8);
            if(overlapsRect(area))
              state = collectState;
            return;
          }
          if(intersects(transformCoords(bounds), Engine.player.transformCoords(Engine.player.bounds)))
          {
            state = collectState;
            return;
          }
        } else
        {
          // The item is told apart by animation frame: 1 adds a coin, 13 adds ten and 3 heals 50.
          // state moves to vanishState in the same frame, so the reward is given once.
          if(state == collectState)
          {
            if(animator.frame == 1)
            {
              Engine.coins++;
              Engine.playMusic(11);
            } else
            if(animator.frame == 13)
            {
              Engine.coins += 10;
              Engine.playMusic(11);
            } else
            if(animator.frame == 3)
            {
              Engine.player.heal(50);
              Engine.playMusic(11);
            }
            state = vanishState;
            animator.setItems(2, 1);
            velY = 0;
            velX = 0;
            return;
          }
          if(state == vanishState && animator.isFinished())
            disable(true);
        }
      }
      return;

    case 21:
      updateBounds();
      return;

    case 23:
      updatePlatform();
      return;

    case 24:
      if(Engine.demoMode)
      {
        updateReturn();
        return;
      }
      if(animator.isFinished())
      {
        // Finishing on frames 1, 11 or 9 removes the actor. Frame 12 chains into 11 and starts the
        // parent's animation, so parent must be set.
        if(animator.frame != 1 && animator.frame != 11 && animator.frame != 9)
        {
          if(animator.frame == 12)
          {
            Engine.playMusic(33);
            animator.setItems(11, 1);
            parent.animator.setItems(1, 1);
          }
          return;
        }
        disable(true);
      }
      return;

    case 26:
      if(Engine.demoMode)
      {
        updateWalk();
        return;
      }
      updatePatrol();
      return;

    case 28:
      switch(state)
      {
      case 0:
        break;

      case 3:
      case 4:
        if(intersects(Engine.player.hitBox, hitBox))
        {
          Engine.player.powerUp = attributes[7];
          executeAction(-2);
          Engine.playMusic(38);
        }
        break;

      case 5:
        if(animator.isFinished())
        {
          state = 3;
          animator.setItems(10 + attributes[7], -1);
          addStateFlag(4096);
          addStateFlag(1024);
        }
        move();
        break;

      default:
        break;
      }
      return;

    case 29:
      Engine.advance();
      return;

    case 30:
      updateApproach();
      return;

    case 31:
      updateSwitch();
      return;

    case 32:
      updateDoor();
      return;

    case 34:
      updateAttackState();
      return;

    case 35:
      updateHazard();
      return;

    case 36:
      updateGuard();
      return;

    case 38:
      updateFlyer();
      return;

    case 39:
      if(mode == 1)
      {
        if(animator.frame == 1 && animator.isFinished())
        {
          mode = 0;
          parent = null;
          addStateFlag(8);
        }
      } else
      if(Engine.companion != null && ((Actor) Engine.companion).state == 39)
      {
        int[] reach = Engine.companion.transformCoords(Engine.companion.bounds);
        int offsetX = Engine.companion.animator.sequence.getOffsetX(Engine.companion.animator.frame, Engine.companion.animator.step);
        int offsetY = Engine.companion.animator.sequence.getOffsetY(Engine.companion.animator.frame, Engine.companion.animator.step);
        // The companion's reach box is shifted by the current animation offset and mirrored when
        // it faces away.
        if(Engine.companion.isFacingAway())
        {
          reach[0] -= offsetX << GameConstants.FIXED_SHIFT;
          reach[2] -= offsetX << GameConstants.FIXED_SHIFT;
        } else
        {
          reach[0] += offsetX << GameConstants.FIXED_SHIFT;
          reach[2] += offsetX << GameConstants.FIXED_SHIFT;
        }
        reach[1] += offsetY << GameConstants.FIXED_SHIFT;
        reach[3] += offsetY << GameConstants.FIXED_SHIFT;
        int[] own = transformCoords(fillBounds(new int[4]));
        // A grab needs this actor to be below the companion. The new grab effect and this actor
        // point at each other through parent.
        if(posY > ((Actor) Engine.companion).posY && intersects(reach, own))
        {
          mode = 1;
          Actor grabbed = Engine.createObject(24, 30, posX, posY);
          grabbed.animator.setItems(12, 1);
          parent = grabbed;
          parent.parent = this;
        }
      }
      return;

    case 40:
      switch(state)
      {
      case 0:
        break;

      case 3:
        if(animator.isFinished())
        {
          state = 0;
          animator.setItems(0, 1);
          timer = attributes[7];
        }
        break;

      case 5:
        if(timer > 0)
        {
          // timer counts down by Engine.frameDelta and may end below zero.
          timer -= Engine.frameDelta;
          break;
        }
        state = 3;
        animator.setItems(1, 1);
        Engine.playMusic(34);
        break;

      default:
        break;
      }
      return;

    case 49:
      // projectile, behaviour chosen by mode
      if(state != 20)
      {
        switch(mode)
        {
        case 0:
          // hurtsEnemyMask is static and shared by all projectiles, so each mode sets it right
          // before findTarget to match this projectile.
          hurtsEnemyMask = 99622496878684544L;
          findTarget(damage);
          if(isBlocked(0))
          {
            executeAction(-2);
            return;
          }
          break;

        case 3:
          if(parent.kind == 1)
          {
            hurtsEnemyMask = 99622496878684544L;
            findTarget(damage);
            if(isBlocked(0))
            {
              executeAction(-2);
              return;
            }
            break;
          }
          hurtsEnemyMask = 2L;
          findTarget(10);
          break;

        case 4:
          hurtsEnemyMask = 99622496878684544L;
          findTarget(damage);
          if(animator.isFinished())
            executeAction(-2);
          break;

        case 5:
          hurtsEnemyMask = 99622496878684544L;
          findTarget(100);
          if(animator.isFinished())
            executeAction(-2);
          break;

        case 6:
        case 8:
        case 9:
          hurtsEnemyMask = 2L;
          findTarget(10);
          if(isBlocked(0))
          {
            executeAction(-2);
            return;
          }
          break;

        case 7:
          hurtsEnemyMask = 2L;
          findTarget(10);
          if(state == 1 && animator.isFinished())
          {
            state = 4;
            animator.setItems(4, -1);
          } else
          if(state == 4)
          {
            if(timer > 0)
              timer -= Engine.frameDelta;
            else
            {
              state = 20;
              animator.setItems(5, 1);
            }
          } else
          if(state == 20 && animator.isFinished())
          {
            executeAction(-2);
            return;
          }
          if(parent != null)
          {
            facing = parent.facing;
            velX = parent.velX;
            velY = parent.velY;
            accelX = parent.accelX;
            accelY = parent.accelY;
          }
          break;

        case 10:
          hurtsEnemyMask = 2L;
          findTarget(15);
          break;

        case 11:
          hurtsEnemyMask = 2L;
          findTarget(15);
          // Limits are applied only while cooldown is nonzero. Mode 12 resets cooldown to 0 on
          // resume, so a projectile pauses at a limit at most once. A leftLimit of -1 means no
          // horizontal limit, and a topLimit of -1 means no vertical one.
          if(cooldown != 0)
          {
            if(leftLimit != -1)
            {
              if(posX < leftLimit)
                posX = leftLimit;
              else
              if(posX > rightLimit)
                posX = rightLimit;
              if(posX != leftLimit && posX != rightLimit)
                break;
              // On reaching a horizontal limit, the vertical speed is kept so mode 12 can restore
              // it once the cooldown has counted down by Engine.frameDelta.
              savedVelY = velY;
              stopMoving();
              cooldown = 1000;
              mode = 12;
              break;
            }
            if(topLimit != -1)
            {
              if(posY < topLimit)
                posY = topLimit;
              else
              if(posY > bottomLimit)
                posY = bottomLimit;
              if(posY != topLimit && posY != bottomLimit)
                break;
              savedVelX = velX;
              stopMoving();
              mode = 12;
              cooldown = 1000;
            }
          }
          break;

        case 12:
          cooldown -= Engine.frameDelta;
          if(cooldown < 0)
          {
            if(leftLimit != -1)
              velY = savedVelY;
            else
            if(topLimit != -1)
              velX = savedVelX;
            cooldown = 0;
            mode = 11;
          }
          break;

        case 14:
          hurtsEnemyMask = 2L;
          findTarget(10);
          if(animator.isFinished())
            executeAction(-2);
          break;

        case 15:
        case 16:
          hurtsEnemyMask = 2L;
          findTarget(10);
          break;

        default:
          break;
        }
      } else
      {
        if(3 == mode && animator.frame == 9)
        {
          // For a player-owned projectile in mode 3, damage follows the current weapon level from
          // LevelTable.attackPower.
          if(parent.kind == 1)
          {
            hurtsEnemyMask = 99622496878684544L;
            findTarget(LevelTable.attackPower[Player.weaponLevel]);
          } else
          {
            Engine.shake(2);
            if(animator.isFinished())
              Engine.shake(0);
          }
        } else
        if(5 == mode)
        {
          hurtsEnemyMask = 99622496878684544L;
          findTarget(100);
        } else
        if(1 == mode)
        {
          hurtsEnemyMask = 2L;
          findTarget(10);
        }
        if(animator.isFinished())
          executeAction(-2);
      }
      // Every projectile, whatever its mode, is also removed when isBlocked passes. The argument
      // is 400 with no parent and 1600 with one.
      if(isBlocked(parent == null ? 400 : 1600))
        executeAction(-2);
      return;

    case 50:
      if(animator.isFinished())
      {
        if(parent != null && parent.kind == 11)
          ((Launcher) parent).shot = null;
        executeAction(-2);
      }
      return;

    case 52:
      updateSpawner();
      return;

    case 55:
      if(animator.isFinished() || isBlocked(0))
        executeAction(-2);
      return;

    case 58:
      resetPosition();
      return;

    case 59:
      updateEndSequence();
      break;

    default:
      break;
    }
  }
}
