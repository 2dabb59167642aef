/**
 * Game object: position, velocity, animation, collision boxes and the
 * per-kind update behaviour of actors placed in the level.
 */
class Actor
 implements GameConstants, KeyMap, LevelTable
{
	/** Skill / variant selector */
	public int mode = 0;

	/** Collision detection box */
	public int[] hitBox = {0,0, 0,0, 0,0, 0,0 };
	/** Bounding box used by attached parts (x1, y1, x2, y2) */
	public int[] boundsBox = {0,0, 0,0 };

	/** Wait counter before the next activation */
	public int cooldown3;
	/** Remaining active time */
	public int ammo2;
	private int step = 0;
	private int range = 0;
	private int offset = 0;
	private static int[] signTable = { 0x80, -0x80, 0x80, -0x80 };
	private static final short[] directionSigns = { 1, 1, -1, -1 };
	private static Actor cachedPlayer;
	private static Actor anchorUnit;

	/** Bounds box relative to the position */
	int[] bounds = new int[4];
	/** Absolute coordinates of the bounding box */
	int[] boundingBox = new int[4];

	private static int[] probeBox  = new int[4];
	private int attackRange;
	/** Serial id of the object this actor stands on */
	int actionB = -1;
	int lockedSerial = -1;
	int lockedDir;
	Actor[] layerLists =new Actor[5];
	/** Type */
	int kind;
	int anchorOffsetX;
	int anchorOffsetY;
	int flags;

	/** Animator */
	Animator animator;
	int animFrame;
	/** X coordinate */
	int posX;
	/** Y coordinate */
	int posY;
	/** Serial id, used to look the object up */
	int animFrame2;
	/** Current action state */
	int state;
	short[] attributes;
	int active2;
	/** X position at spawn */
	int delay;
	/** Y position at spawn */
	int layer;
	int auxValue;

	/** Horizontal velocity */
	public int velX;
	/** Vertical velocity */
	public int velY;
	int barX;
	int barY;

	public int deltaX;
	public int deltaY;

	boolean active = false;
	private boolean statusFlag;
	int[] extraInts;

	int attackCount = 0;

	public int offsetX;
	public int offsetY;
	public int angle2;
	public int anchorY;

	public int hitLimit;
	public int height;

	public int extentY;

	int forceLevel;
	public Actor parent;
	int lastState = -1;

	public Actor attached;
	int angle = -1;
	int cooldown = 0;

	int phase;

	int damageAccum;
	int hitCount;
	int hitLimit2;
	int lastHitTick;
	int cooldown2;

	static boolean paused = false;
	static Actor[] actorLists = new Actor[5];

	int lastSubType = -1;

	public static long collisionMask2 = 0L;

	private int minHP;
	private int maxHealth2;

	int actionTimer;
	int health = 0;

    /**
     * Spawns an enemy when the player is inside this spawner's bounds and
     * the spawn counter has passed its threshold.
     */
    private void trySpawn()
    {
        // Leaving the bounds restarts the spawn counter from zero unless state flag 128 is set.
        if (!pointInRect(GameCanvas.player.posX, ((Actor)GameCanvas.player).posY, transformCoords(bounds)) && !hasStateFlag(128))
        {
            health = 0;
        }
        else
        {
			// The spawn threshold comes from attributes[10] by default. Rule 11 makes the first
			// spawn fire at once (threshold -1), then uses attributes[12], with every third spawn
			// back on attributes[10]. Example: attackCount 0, 1, 2, 3 gives -1, [12], [12], [10].
			// Otherwise, when attributes[12] is below attributes[10], a random value between them
			// is drawn.
			int triggerHealth = attributes[10];

			if (attributes[11] == 11)
				triggerHealth = (attackCount == 0) ? -1 : ((attackCount % 3 != 0) ? attributes[12] : attributes[10]);
			else if (attributes[12] < attributes[10])
				triggerHealth = GameCanvas.randomRange(attributes[12], attributes[10]);
            // Spawn once the counter passes the threshold and the spawn limit is not reached
            if (health > triggerHealth && attackCount < attributes[9])
            {
            	short spawnRule   = attributes[11];
				short spawnType   = attributes[8];
				boolean spawnFromLeft = GameCanvas.player.isFlipped();
				boolean lockOnSpawn = attributes[14] == 1;

                int spawnType2 = 0;
                // Maps the spawn rule to a creation case. Rules up to 3, and rule 12, give 1.
                // Rules 4, 5, 9 and 13 give 2. Rule 11 gives 4. Rules 6, 7, 10 and any rule of 14
                // or more stay 0.
                if (spawnRule == 8)
                {
                    spawnType2 = 3;
                }
                else if (spawnRule <= 3)
                {
                    spawnType2 = 1;
                }
                else if (spawnRule == 12)
                {
                    spawnType2 = 1;
                }
                else if (spawnRule > 5 && spawnRule != 9 && spawnRule != 13)
                {
                    if (spawnRule == 10)
                    {
                        spawnType2 = 0;
                    }
                    else if (spawnRule == 11)
                    {
                        spawnType2 = 4;
                    }
                }
                else
                {
                    spawnType2 = 2;
                }

                // While the player actor is in state 1 with attributes[8] == 5, enemies always
                // come from the right.
                if (GameCanvas.playerActor != null && ((Actor)GameCanvas.playerActor).state == 1 && GameCanvas.playerActor.attributes[8] == 5)
                    spawnFromLeft = false;

                Actor enemy = null;
				switch (spawnType2)
				{
					case 0:
						if (spawnType == 3)
						{
							enemy = GameCanvas.createObject(57, 24, posX, posY);
							if (spawnRule == 10)
							{
								enemy.phase = 2;
							}
							else
							{
								// Rule 6 gives phase 0, rule 7 gives phase 1, and rule 10 is set
								// to phase 2 above. Phase 1 doubles lastHitTick and copies it into
								// hitCount.
								enemy.phase = spawnRule - 6;
							}
							if (enemy.phase == 1)
							{
								enemy.cooldown2 = 1;
								enemy.lastHitTick = enemy.lastHitTick << 1;
								enemy.hitCount = enemy.lastHitTick;
							}
							enemy.animator.play(8, -1);
							break;
						}
						enemy = GameCanvas.createObject(25, 14, posX, posY);

						if (spawnRule == 10)
						{
							enemy.phase = 2;
						}
						else
						{
							enemy.phase = spawnRule - 6;
						}
						if (enemy.phase == 1)
						{
							enemy.cooldown2 = 1;
							enemy.animator.play(3, -1);
							enemy.lastHitTick = enemy.lastHitTick << 1;
							enemy.hitCount = enemy.lastHitTick;
						}
					break;
					case 1:
						enemy = GameCanvas.createObject(14, 12, posX, posY);
						enemy.phase = spawnRule;
						if (spawnRule == 12)
						{
						    enemy.phase = 4;
						    enemy.mode = attributes[13];
						}
						GameCanvas.playMusic(-1);
						break;
					case 2:
						enemy = GameCanvas.createObject(16, 13, posX, posY);
						if (spawnRule == 4)
							enemy.attributes[7] = 2;
						else if (spawnRule == 5)
							enemy.attributes[7] = 1;
						else if (spawnRule == 9)
							enemy.attributes[7] = 3;
						else if (spawnRule == 13)
							enemy.attributes[7] = 4;
					break;
					case 4:
					{
						// createObject(33, ...) must return an Enemy here, or the cast fails.
						Enemy part = (Enemy)GameCanvas.createObject(33, 16, posX, posY);
						part.animator.play(16, -1);
						part.mode = 3;
						part.initCoords();
						part.attached = part.createLinkedPart();
						part.boundsBox[0] = posX;
						part.boundsBox[1] = posY;
						// attributes[6] and [7] are a width and height in pixels, shifted to fixed
						// point. The box starts at this spawner's position.
						part.boundsBox[2] = posX + (attributes[6] << 8);
						part.boundsBox[3] = posY + (attributes[7] << 8);
						enemy = part;
						break;
					}
					default:
						break;
				}

				if (enemy != null)
                {
                    // Place the enemy just outside the screen on the facing side
                    if (spawnFromLeft)
                    {
                        // Positions are fixed point with 8 fractional bits, while cameraX is in
                        // pixels and the view is 800 pixels wide. Example: cameraX 100 puts the
                        // enemy its own width left of 25600.
                        enemy.posX = (GameCanvas.cameraX << 8) - (enemy.bounds[2] - enemy.bounds[0]);
                    }
                    else
                    {
                        enemy.posX = ((GameCanvas.cameraX + 800) << 8) + (enemy.bounds[2] - enemy.bounds[0]);
                    }
                    enemy.posY  = ((Actor)GameCanvas.player).posY;
                    switch (spawnType)
                    {
                        case 0:
							// On the floor
							enemy.posY  = ((Actor)GameCanvas.player).posY - (enemy.bounds[3] - enemy.bounds[1]);
                        break;
                        case 1: // Random height
                        {
							int disH = GameCanvas.toPixel(enemy.bounds[3] - enemy.bounds[1]);
							int tmpY = GameCanvas.randomRange(
								GameCanvas.cameraY2 + disH/2,
								GameCanvas.cameraY2 + 240);
							enemy.posY = tmpY << 8;
						}
						break;
						case 2: // At the player's height
						{
							int disH = (
								  GameCanvas.player.bounds[3]
								- GameCanvas.player.bounds[1]
                                 ) >> 1;
							enemy.posY = GameCanvas.player.boundingBox[1] + disH;
						}
						break;
						case 3: // Above the screen
						{
							int tmpX = GameCanvas.randomRange(
								GameCanvas.cameraX,
								GameCanvas.cameraX + 800);
							enemy.posX = tmpX << 8;
                            enemy.posY = (GameCanvas.cameraY2 << 8) - (enemy.bounds[3] - enemy.bounds[1]);
							// Kind 57 keeps a screen-relative x offset in barX, and is held 65
							// pixels below the camera top instead.
							if (enemy.kind == 57)
							{
								enemy.barX = enemy.posX - (GameCanvas.cameraX << 8);
								enemy.posY = (GameCanvas.cameraY2 + 65) << 8;
							}
						}
						break;
						default:
						break;
					}
					if (spawnType2 == 2 || spawnType2 == 4)
					{
						enemy.resetFrame();
						if (spawnType2 == 4)
						{
							// The enemy is placed half its width right of this spawner's box, and
							// its attached part is moved with it.
							enemy.posX = this.boundingBox[2] + (enemy.bounds[2] - enemy.bounds[0])/2;
                            enemy.posY = enemy.boundsBox[3] - (GameCanvas.player.bounds[3] - GameCanvas.player.bounds[1]);
							enemy.attached.posX = enemy.posX;
							enemy.attached.posY = enemy.posY;
						}
					}
					// Records the spawn position, as the field comments describe.
					enemy.delay = enemy.posX;
                    enemy.layer = enemy.posY;

					// Reset the counter
					health = 0;
					attackCount++;
                    enemy.parent = this;
					if (attackCount > attributes[9])
						attackCount = attributes[9];

					if (lockOnSpawn)
					{
                    	enemy.addStateFlag(1048576);
                    	enemy.setLocked(true);
						enemy.initCoords();
					}
                }
            }
        }
    }

    /**
     * Creates an effect object at this actor (or at the player while auto-scrolling).
     */
    public final Actor spawnProjectile(boolean dontMove, int frame)
    {
		// Callers must handle null, which is returned while paused for the player.
		if (GameCanvas.paused && this == GameCanvas.player) return null;
        Actor data = GameCanvas.createObject(50, 8, 0, 0);
        int anim = GameCanvas.randomRange(0, 3);
        data.animator.frame = frame;
        data.animator.play(anim, 1);
        data.setFlipped(dontMove);

		if (GameCanvas.autoScroll)
		    data.moveTo(GameCanvas.player.posX, ((Actor)GameCanvas.player).active2);
		else
	    	data.moveTo(posX, posY - Tuning.spawnOffsetY);
    	return data;
    }

	private void updateAlert()
    {
		// State 0 waits for another layer-3 actor's position inside this box, then 1 plays once, 2
		// holds while the target still collides, and 3 returns to 0.
		if(animator.state == 0)
		{
			Actor data = actorLists[3];
			Actor last = this;
			boolean isHit = false;
			while(data != null)
			{
				Actor next = data.layerLists[3];
				if(data != last)
				{
					if(pointInRect(data.posX, data.posY, last.transformCoords(last.bounds)))
					{
						isHit = true;
						break;
					}
				}

				data = next;
			}
			if(isHit)
			{
				animator.play(1,1);
				// Wake up the linked objects
				for (int i = 0; i < 3; i++)
				{
					// attributes[7..9] hold serial ids of up to three linked objects. Only kind 34
					// reacts.
					int key = attributes[i + 7];
					Actor ene = GameCanvas.findSpriteById(key);
					if (ene != null &&
						ene.kind == 34
						)
					{
						if(ene.animator.state == 0)
						{
							ene.animator.play(1,1);
						}
						else if(ene.animator.state == 2)
						{
							ene.animator.play(3,1);
						}
					}
				}

			}
		}
		else if(animator.state == 1)
		{
			if(animator.isFinished()) animator.play(2,1);
		}
		else if(animator.state == 2)
		{
			if(!collidesWithTarget()) animator.play(3,1);
		}
		else if(animator.state == 3)
		{
			if(animator.isFinished()) animator.play(0,-1);
		}
	}
	private void attackNearby()
    {
		int animState = animator.state;
		// Contact damages only in animation states 1 to 3. Jumping actors, state -2 and flag 8 are
		// skipped.
		if(animState > 0 && animState < 4)
		{
			Actor ene = actorLists[3];
			Actor last = this;
			while(ene != null)
			{
				Actor next = ene.layerLists[3];
				if(ene != last)
				{
					if(rectsOverlap(
						ene.transformCoords(ene.bounds),
						last.transformCoords(last.bounds))
						)
					{
						if(!(
							ene.isJumping() ||
							ene.state == -2 ||
							ene.hasStateFlag(8)
							))
						{
							if (ene.kind == 1)
		    				{
			    				// The player takes a third of maxHealth2 and kind 11 a third of
			    				// its lastHitTick, truncated. Example: maxHealth2 300 gives 100.
			    				// All others take 200.
			    				ene.handleEvent(last, 0, posX, posY, ((Actor)GameCanvas.player).maxHealth2/3);
		    				}
		    				else
							if (ene.kind == 11)
		    				{
			    				ene.handleEvent(last, 0, posX, posY, ((Enemy)ene).lastHitTick/3);
		    				}
		    				else
		    				{
								ene.handleEvent(last, 0, posX, posY, 200);
							}
						}
					}
				}

				ene = next;
			}

		}
		if(animState == 1)
		{
			if(animator.isFinished()) animator.play(2,1);
		}
		else if(animState == 3)
		{
			if(animator.isFinished()) animator.play(0,-1);
		}
	}

	/**
	 * Item box processing: opens on contact with the player
	 * (or once the player passes it while auto-scrolling).
	 */
	private void checkActivate()
    {
		if(animator.state == 0)
		{
			// Without auto-scroll, the box opens on player contact unless the player has flag
			// 0x8000000. With auto-scroll, it opens once the player's active2 passes
			// attributes[3].
			if((collidesWithTarget() && (GameCanvas.player.flags & 0x8000000) == 0 && !GameCanvas.autoScroll)
		 || (GameCanvas.autoScroll && ((Actor)GameCanvas.player).active2 > attributes[3]))
			{
				animator.play(1,1);
                GameCanvas.playMusic(37);
				GameCanvas.writeSaveData(this.animFrame2);
			}
		}
		else if(animator.state == 1)
		{
			if(animator.isFinished()) animator.play(2,-1);
		}

	}

	private void updateAction()
    {
		if (animator == null) return;
		animator.frame = animFrame;
		// Loop processing of animation
		if(animator.state == 12)
		{
			if(animator.isFinished()) animator.play(10,-1);
		}
	}

	private void updateWalk()
	{
		switch(state)
		{
			case 0:
				removeStateFlag(8);
				break;
			case 3:
				if(animator.isFinished())
				{
					state = 4;
					addStateFlag(8);
					// Stop the player standing on this object
					if(GameCanvas.player.actionB == animFrame2)
					{
						GameCanvas.player.deltaY = GameCanvas.player.velY = 0;
					}
				}
				break;
			case 4:
				// The countdowns subtract frameDelta, so they can end below zero. State 4 ends
				// only once ammo2 goes negative.
				if(ammo2 >= 0)
				{
					ammo2 -= GameCanvas.frameDelta;
				}
				else
				{
					removeStateFlag(8);
					state = 0;
					if(mode == 1)
					{
						animator.play(7,-1);
					}
					else
					{
						animator.play(4,-1);
					}
					cooldown3 = attributes[7];
					ammo2 = attributes[9];
				}
				break;
			case 5:
				if(cooldown3 > 0)
				{
					cooldown3 -= GameCanvas.frameDelta;
				}
				else
				{
					state = 3;
					if(mode == 1)
					{
						animator.play(8,1);
					}
					else
					{
						animator.play(5,1);
					}
					GameCanvas.playMusic(-1);
				}
				break;
			default:
				break;
		}
	}
	private void updatePatrol()
	{
        offset = posY - (attributes[3] << 8);
		switch(state)
		{
			// Waiting until visible
			case 0:
				if(GameCanvas.intersectsView(boundingBox))
				{
					state  = 1;
					GameCanvas.startShake(2);
				}
				break;
			// Moving up
			case 1:
				if(!GameCanvas.intersectsView(boundingBox))
				{
					state = 0;
					GameCanvas.startShake(0);
				}
				else
				{
					GameCanvas.startShake(2);
				}
				// The move below still runs in the tick the platform leaves the view.
				if(offset <= -range)
				{
					step =  attributes[7];
					state = 3;

				}
				else
				{
					// The step per tick is 2*frameDelta*(range/step), using integer division. step
					// is reloaded from attributes[7] at each turn. The platform swings between
					// base-range and base+range, where the base is attributes[3] pixels.
					int add = (GameCanvas.frameDelta<<1)*(range / step);
					posY -= add;

					// Carry the player standing on it
					if(GameCanvas.player.actionB == animFrame2)
					{
						((Actor)GameCanvas.player).posY -= add;
					}
				}
			break;
			// Moving down
			case 3:
				if(!GameCanvas.intersectsView(boundingBox))
				{
					state = 0;
					GameCanvas.startShake(0);
				}
				else
				{
					GameCanvas.startShake(2);
				}
				if(offset >= range)
				{
					step =  attributes[7];
					state = 1;
				}
				else
				{
					int add = (GameCanvas.frameDelta<<1)*(range / step);
					posY += add;

					// Carry the player standing on it
					if(GameCanvas.player.actionB == animFrame2)
					{
						((Actor)GameCanvas.player).posY += add;
					}
				}
				break;
			default:
				break;
		}
	}
	private void updateChase()
	{
		if(GameCanvas.boss == null){this.deactivate(true);return;}

	    collisionMask2 = 2L;
		this.findTarget(20);
		if(state == 0)
		{
			// Move around the inside of the boss area, turning at each wall
			if(velX < 0)
			{
				if((posX >> SHIFT) < Enemy.bounds[0])
				{
					posX = Enemy.bounds[0] << SHIFT;
					velX = 0;
					velY = -Enemy.fastSpeed;
				}
				else
				if((posX >> SHIFT) < Enemy.bounds[0] + 80)
				{
					offsetY = -1800 << SHIFT;
				}
			}
			if(velY < 0)
			{
				phase = 1;
				if((posY >> SHIFT) < Enemy.bounds[1])
				{
					posY = Enemy.bounds[1] << SHIFT;
					velY = 0;
					velX = Enemy.fastSpeed;
				}
				else
				if((posY >> SHIFT) < Enemy.bounds[1] + 80)
				{
					offsetX = 1800 << SHIFT;
				}
			}
			if(velX > 0)
			{
				if((posX >> SHIFT) > Enemy.bounds[2])
				{
					posX = Enemy.bounds[2] << SHIFT;
					velX = 0;
					velY = Enemy.fastSpeed;
				}
				else
				if((posX >> SHIFT) > Enemy.bounds[2] - 80)
				{
					offsetY = 1800 << SHIFT;
				}
			}
			if(velY > 0)
			{
				if(posY > ((Actor)GameCanvas.boss).posY - Tuning.topMargin)
				{
					posY = ((Actor)GameCanvas.boss).posY - Tuning.topMargin;
					velY = 0;
					velX = -Enemy.fastSpeed;
				}
				else
				if((posY >> SHIFT) > Enemy.bounds[3] - 80)
				{
					offsetX = -1800 << SHIFT;
				}
			}

			// The boss overlap counts only after the actor has gone up once (phase 1).
			if(phase == 1)
		    if(rectsOverlap(this.transformCoords(bounds), GameCanvas.boss.transformCoords(GameCanvas.boss.bounds)))
		    {
				parent.phase = 7;
				deactivate(true);
				return;
			}

		}
		else
		{
			if(isBlocked(0))
			{
				if(phase == 0)
				{
					velX = 0;
					phase = 1;
					// State 2 sets bit 1 in the parent's phase, and any other state sets bit 2.
					parent.phase |= (state == 2) ? 1 : 2;
					return;
				}
				else if(phase == 1)
				{
					if(
						(velX < 0 && posX > GameCanvas.cameraX<<SHIFT)
					||  (velX > 0 && posX < GameCanvas.cameraX<<SHIFT)
					)
					{
						// Generate a chain
						if(attached == null)
						{
							attached = GameCanvas.createObject(6, 24, (GameCanvas.cameraX+800)<<SHIFT, ((Actor)parent).posY);
							attached.animator.play(35, -1);
						}

					}
					else if (velX != 0)
					{
						deactivate(true);

						// Clears whichever of the parent's two links refers to this actor.
						if(parent.parent == this)	parent.parent = null;
						else                        parent.attached = null;
						parent.phase |= (state == 2) ? 1 : 2;
						return;
					}
				}
			}
			else
			{
				// Delete chains
				if(attached != null)
				{
					attached.deactivate(true);
					attached = null;
				}
			}
		}
	}
	private static void processCarriers()
	{
		Actor data = actorLists[3], data2;
		while(data != null)
		{
			// The next link is read first because the loop relinks parents.
			data2 = data.layerLists[3];

			if(data.kind != 39)
			{
				data = data2;
				continue;
			}

			int key = data.attributes[7];
			Actor ene = GameCanvas.findSpriteById(key);
			if (ene != null)
			{
				ene.lastSubType = data.lastSubType;

				// Hand the carried actor over to the linked object
				ene.parent = data.parent;
				data.parent = null;

				if (ene.parent != null)
				{
					ene.parent.parent = ene;
					// The handed-over actor is placed at the camera plus its anchor offsets, in
					// fixed point.
					ene.parent.posX = (GameCanvas.cameraX + ene.parent.anchorOffsetX)<<8;
					ene.parent.posY = (GameCanvas.cameraY2 + ene.parent.anchorOffsetY)<<8;
				}
				if(data.animator.state == 1)
					ene.animator.play(1,1);
			}

			data = data2;
		}
		GameCanvas.updateSprites();
	}

	private void resetPosition()
	{
		switch(phase)
		{
			case 0:
				if(GameCanvas.currentLevel == -1)
				{
					animator.originX = 0;
					animator.originY = 480;

					posX = GameCanvas.cameraX<<8;
					posY = (GameCanvas.cameraY2 + 480)<<8;
				}
				break;
			// Follow the player
			case 1:
				posX  = GameCanvas.player.posX;
				posY = ((Actor)GameCanvas.player).posY - Tuning.topMargin - Tuning.dropGap;
				barX    =   GameCanvas.toPixel(  GameCanvas.player.posX - Tuning.leftMargin) - 10 - GameCanvas.cameraX;
				barY    =   GameCanvas.toPixel(  ((Actor)GameCanvas.player).posY - Tuning.topMargin   ) - GameCanvas.cameraY2;

				break;
			default:
				break;
		}
	}
	private void updateEndSequence()
	{
		animator.frame = animFrame;

		this.posX = GameCanvas.player.posX;
		this.posY = ((Actor)GameCanvas.player).posY;

		if(animator.state == 22 && animator.isFinished())
		{
			animator.play(23,1);
			Actor self = this;
			Actor data = actorLists[3];
			// Hit every eligible actor
			while(data != null)
			{
				// Blocked-free non-player actors with hitCount > 0 are hit. Otherwise only kind 7
				// with phase > 0, or kind 28 while this actor's state is 0, are hit.
				if (!data.isBlocked(0) &&
					data.kind != 1 &&
					data.hitCount > 0)
				{
					data.handleEvent(self, 0, self.posX, self.posY, 100);
					data = data.layerLists[3];
					continue;
				}
				if (data.kind == 7 && data.phase > 0)
				{
					data.handleEvent(self, 0, self.posX, self.posY, 100);
				}
				else if (data.kind == 28 && self.state == 0)
				{
					data.handleEvent(self, 0, self.posX, self.posY, 100);
				}
				data = data.layerLists[3];
			}
			// Returning here keeps the state-23 check from running in the same tick.
			return;
		}
		if(animator.state == 23 && animator.isFinished())
		{
			executeAction(-2);
			Player.thrown = false;
		}
	}


    final void updateTargeting()
    {
        Actor zn1;
		int ll;
		// The locked target is tried first with its stored direction. A serial of 0 or less counts
		// as no lock.
		if(lockedSerial > 0
			&& (zn1 = GameCanvas.findSpriteById(lockedSerial)) != null
			&& (ll = getAttackRange(zn1)) != 0
			&& zn1 != this)
		{
			tryLinkTo(zn1, ll, lockedDir);
		}
		for(zn1 = actorLists[3]; zn1 != null; zn1 = zn1.layerLists[3])
		{
			if ((ll = getAttackRange(zn1)) != 0 && zn1 != this)
				tryLinkTo(zn1, ll, -1);
		}
    }

    /** True when the angle lies within 30 degrees of the horizontal axis. */
    private static boolean isFacingAway(int tx, int id)
    {
		int w = 30*GameCanvas.fullAngle / 360;

		int ty;
		// Masking with fullAngle-1 wraps the angle only if fullAngle is a power of two. The result
		// is true when the wrapped angle lies within w of 0, of angleHalf, or of anglePeriod.
		// Example: fullAngle 1024 gives w = 30*1024/360 = 85.
		if(((ty = tx & (GameCanvas.fullAngle-1)) > w && ty < GameCanvas.angleHalf - w)
			|| (ty > GameCanvas.angleHalf + w && ty < GameCanvas.anglePeriod - w))
			return false;

		return true;
    }

	private void updateHitTargets()
    {
		initCoords();
		for (Actor ene = actorLists[1]; ene != null; ene = ene.layerLists[1]) {
			if(ene.kind == 2)
			{
				int rowIndex = ene.attributes[7];
				int[] xOffs = GameCanvas.shotX[rowIndex];
				// This returns from the whole method, so actors after a short row are not scanned
				// this tick.
				if(xOffs.length < 4) return;

				int rowFlags = GameCanvas.rowOffsets[rowIndex];
			    if((rowFlags & 0x60) == 0) continue;
				for(int i = 0; i < xOffs.length; i += 2)
				{
					if(pointInRect( xOffs[i] + ene.posX
						, xOffs[i + 1] + ene.posY
						, this.transformCoords(bounds)))
					{
						// Bit 0x20 records the hit in slots 0 and 1 and clears flag 1<<17. Any
						// other row that passed the 0x60 test uses slots 2 and 3 and sets the
						// flag.
						if((rowFlags & 0x20)!=0)
						{
							extraInts[0] = ene.animFrame2;
							// shotX rows hold (x, y) pairs, and i>>1 is the pair index. Pairs 0
							// and 1 both store 0. extraInts must hold at least four entries.
							extraInts[1] = Math.max(0, (i >> 1) - 1);
							ene.removeStateFlag(1 << 17);
						}
						else
						{
							extraInts[2] = ene.animFrame2;
							extraInts[3] = Math.max(0, (i >> 1) - 1);
							ene.addStateFlag(1 << 17);
						}
						break;
					}
				}
			}
		}
    }

	public final void attachToTarget(int i2, int i, boolean cc)
	{
		Actor ene;
    	if((ene=findActor(i2, 1)) == null) return;	// If the target is not found, cancel
    	int selData1 = ene.attributes[7];
		int rowFlags = GameCanvas.rowOffsets[selData1];

		// & binds tighter than |, so this keeps rowFlags without its low four bits, then adds
		// 0x10000 and 8. Example: 0x8023 becomes 0x18028.
		int rr2 = 0x10000 | rowFlags & ~0xf | 8;
		// Without bit 0x8000 nothing is changed.
		if((rowFlags & 0x8000)==0)
			return;
		setAction(ene.animFrame2, rr2, i);

		deltaY = 0;

	    updateBounds();
	    // cc places this actor right of the target, otherwise left of it, with the box edge flush.
	    if(cc) posX = ene.posX + Math.abs(bounds[0]);
	    else
	    posX = ene.posX - Math.abs(bounds[2]);
	    if((GameCanvas.player.anchorY != 0)) posY = GameCanvas.player.anchorY - bounds[1];
	    clampPosition();
	}

    public final void shootAt(int i2, int i)
	{
		Actor ene;
    	if((ene=findActor(i2, 1)) == null) return;	// If the target is not found, cancel

		int selData1 = ene.attributes[7];
		int rr2 = 0x10000 | GameCanvas.rowOffsets[selData1] & ~0xf | 8;

		setAction(ene.animFrame2, rr2, i);

		this.posY -= 60 << 8;

		this.deltaX = 0;
		this.deltaY += 120 << 8;

	    updateBounds();
	    trySlide(this, ene,  i);
	    clampPosition();
	}

	private int getAttackRange(Actor zn1)
	{
		// The player links to targets with flag 1<<14 at range 10 for kind 32, otherwise 15, and
		// the range is stored on the target. A return of 0 means no link.
		if(kind == 1 && zn1.hasStateFlag(1 << 14))
		{
		    if (zn1.kind == 32)
		    zn1.attackRange = 10;
		    else
			zn1.attackRange = 15;
		    return zn1.attackRange;
		}
		else
		if (this.hasStateFlag(1 << 10) && zn1.kind == 2)
		return 13;
		return 0;
	}
}
