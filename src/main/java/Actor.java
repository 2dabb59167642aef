class Actor implements GameConstants, KeyMap, LevelTable
{
	int animFrame2;
	int rangeTop;
	short[] attributes;
	int posX;
	int posY;
	int active2;
	int rangeRight, rangeBottom;
	int group = -1;
	int nodeLink = -1;
	int nodeIndex = -1;
	int delay;
	int layer;
	int barX;
	int barY;
	int targetLeft, targetTop;
	int jumpDir;
	int jumpX;
	private int ammo;
	private int maxHealth2;
	public int deltaX;
	public int deltaY;
	
	public int velX, velY, velocity = 0;
	public int offsetX, offsetY;	//acceleration applied to the velocity of this object
	public int angle2;
	public int armor;
	public int moveSpeed;
	public int jumpSpeed;
	public int resultSaved;
	public int jumpCount;
	int attackRange;
	private int lastSubType = -1;
	int checkpointIndex2 = -1, checkpointIndex3 = -1;
	int idleWidth = 0;
	int phase;
	int idleHeight;
	int cycleCount;
	int frameIdx0;
	int cycleReset;
	int frameIdx1;
	int cooldown2;
	
	boolean active;
	private boolean showEffect;
	private boolean blinking;
	private boolean completed;
	private int blinkPhase;
	private int fadeFrames;
	private int fadeLevel;
	private int fadeStep;
	int cachedValue;
	private int zOrder;
	int frameIdx2;
	public int labelOffsetX;
	public int labelOffsetY;
	private int bitmask;
	
	public Actor parent, attached;
		
	static boolean paused = false;
	static boolean soundEnabled = true;
	
	static Actor[] actorLists = new Actor[5];
	
	int animIndex;
	int index2;
	int spriteWidth = 400;
	int homeX, homeY, homeDir, homeTimer;
	int lastTarget = -1;
	private int lastEvent = -1;
	int pastSubType = -1;
	
	public static long collisionMask2 = 0L;
	private static long collisionMask22 = 0L;
	
	public int mode = 0;
	public int[] hitBox = {0, 0, 0, 0, 0, 0, 0, 0};
	public int combo = 0;
	
	static int[] buttonState = new int[4];
	public int[] boundsBox = {0, 0, 0, 0};
	
	private int aimX;
	private int aimY;
	private boolean hovered;
	
	GameState colliderList;
	
	public int bounceCount;
	public int deathTimer;
	private int lastSpawn;
	private int pauseTimer;
	private static int defaultLayerIndex = 0;
	public int rotationDeg;
	public int warpPos;
	private int savedX, savedY;
	private int anchorTop;
	private int anchorX;
	private int anchorY2, maxX, minY, maxY;
	private int lifeTime;
	private int extentX, extentY;
	public int hitTotal;
	public int defaultLayer;
	public int anchorXOrigin;
	public int shotCount;
	private int trailX, trailY, trailDX, trailDY;
		
	public static int totalSpawned;
	private static int soundPlayed;
	public static int[] charOffsets;
	public static boolean muted;
	
	private static int stageIdle = 0;
	private static int stageRun = 1;
	private static int stageEnd = 2;
	private int step = 0;
	private int range = 0;
	private int rangeStep = 0;
	
	private static int[] cornerX = {128, -128, 128, -128};
	private static int[] cornerY = {-128, -128, 128, 128};
	private static final short[] cornerSign = {1, 1, -1, -1};
	
	private static Actor lastActor;
	private static int lastActorIndex;
	private static Actor pendingActor;
	private static int pendingIndex;
	private static int[] scratch;
	private static int tempX, tempY, tempW, tempH, tempFlags;
	
	//bounding boxes
	int[] bounds = new int[4];
	int[] boundingBox = new int[4];	
	static int[] drawBounds = new int[4];	
	private static int[] probeBox = new int[4];
	int[] outputCoords = new int[4];
		
	private int stateBits;	
	
	int actionState;
	int actionA = -1;
	int actionB = -1;
	int pathTarget = -1;
	int savedStateBits;
	int lockedSerial = -1;
	int lockedDir;

	
	private static int[] messageQueue = new int[20];
	private static int queueSize = 0;
	static int recursionDepth = 0;
	
	public static Actor activeTarget = null;
	
	private int hitCount2 = 0;
	private int hitPhase = 0;
	
	int side = 0;
	private int bulletMode = 0;
	private int stageTimer = 0;
	private int aimOffset = 0;
	private static int baseSpeed = (75 << FIXED_BIT_SHIFT);
	private int stateTimer = 0;
	private static int turnSpeed = (10 << FIXED_BIT_SHIFT);
	private static int actionTick = 0;
	private static int comboIndex = 0;

	private static int actionLimit = 0;
	private static int[][] trigTable = 
		{
				{50, 50, 50, 50, 50, 190, 190, 190, 190, 190},
				{50, 85, 120, 155, 190, 50, 85, 120, 155, 190},
				{100, 75, 50, 75, 100, 140, 165, 190, 165, 140},
				{60, 95, 140, 95, 50, 180, 180, 180, 180, 180},
				{60, 60, 60, 60, 60, 180, 145, 100, 145, 180},				
		};
	
	private static int[] shakeMode = 
		{
				160, 120, 80, 50, 40
		};
	
	Actor[] layerLists = new Actor[5];
	private Actor[] childList = new Actor[5];
	private boolean[] linked = new boolean[5];
	
	int type;
	int lockX, lockY;
	int flags;
	private int extraFlags;
	private int rangeLimit = -1;	
	int[] extraInts;
	int animFrame;	
	
	Animator animator;
	
	static void updateAnimators(int dt)
	{
		for (Actor i = actorLists[3];i != null;)
		{
			// Same rule as in updateAll: the next link is read before updateSprite can unlink this
			// actor.
			Actor actor = i.layerLists[3];			
			
			if (i.animator != null)
			{
				i.updateSprite();
			}		
			
			i = actor;
		}
	}
	
	static void updateAll(int unused)
	{		
		Actor itr;
		
		//force the player to update its location first
		if (!GameEngine.autoScroll)
		{
			GameEngine.player.updateStatus();
		}
						
		for (Actor i = actorLists[3]; i != null; i = itr)
		{
			// The next actor is read before this one is processed, because tick or release can
			// unlink it from list 3, which sets its layerLists[3] to null and would end the walk
			// early.
			itr = i.layerLists[3];
			
			// The actor needs 0x2000000, which enable sets, and must not have 0x40000000. While
			// black bars are shown, only type 49 (the type spawnChild creates) and, in
			// auto-scroll, type 6 keep updating. Fade and blink below still run for every actor.
			if ((i.flags & 0x40000000) == 0 && (i.flags & 0x2000000) != 0
					&& (!GameEngine.blackBars || i.type == 49 || GameEngine.autoScroll && i.type == 6))
			{
				// zOrder thresholds: below 10000 the actor moves and is clamped, and below 200 it
				// can also take part in overlap resolution. 10000 itself only ticks, and 10001 and
				// above skip all three.
				if (i.zOrder < 10000)
				{
					if (!i.hasStateFlag(2048))
					{
						int fYNext = Tuning.resultSaved;
					
						if (i.hasStateFlag(4096))
						{
							switch (i.type)
							{
							case 1:
								fYNext = Tuning.wasNew;
							 
								if (GameEngine.autoScroll && GameEngine.player.isVisible())
								{
									fYNext = 0;
									i.velY = 0;
									i.posY = 0;
								}
							
								i.removeStateFlag(8192);						
							break;

							default:
							break;
							}
							
							i.offsetY = fYNext;
						}
						
						// Flag 1048576 applies the negated value even when flag 4096 did not
						// replace it.
						if (i.hasStateFlag(1048576))
						{
							i.offsetY = -fYNext;
						}
						
						if (i.type == 1)
						{
							GameEngine.player.updateSpeed();
						}
						
						else
						{
							if (i.offsetX != 0)
							{
								i.accelerateX(i.offsetX);
								// Displacement is v*t plus a*dt*dt/2, with the acceleration term
								// divided by 1000 twice and truncated at each step. With
								// frameDelta 20, an offsetX below 5000 adds nothing: 4999*400>>1
								// is 999800, which becomes 999 and then 0. The product
								// offsetX*frameDelta*frameDelta is plain int math and can overflow
								// for large values.
								i.deltaX = GameEngine.multiplyFixed(i.velX, GameEngine.tickDuration) + (i.offsetX * GameEngine.frameDelta * GameEngine.frameDelta >> 1) / 1000 / 1000;					
							}
							
							else
							{						
								i.deltaX = GameEngine.multiplyFixed(i.velX, GameEngine.tickDuration);	//displacement
							}
							
							if (i.hasStateFlag(32768))
							{
								int deltaX = computeDistance(i.angle2, i.armor);
								i.deltaX += deltaX;						
							}
							
							if (i.offsetY != 0)
							{
								i.accelerateY(i.offsetY);
								// Same formula as for X, with the same truncation and overflow
								// rule.
								i.deltaY = GameEngine.multiplyFixed(i.velY, GameEngine.tickDuration) + (i.offsetY * GameEngine.frameDelta * GameEngine.frameDelta >> 1) / 1000 / 1000;					
							}
							
							else
							{
								i.deltaY = GameEngine.multiplyFixed(i.velY, GameEngine.tickDuration);
							}
						}
										
						if (i.hasStateFlag(256))
						{
							// x and y are pixels shifted into the 8-bit fixed point used by
							// positions. ammo and maxHealth2 are subtracted in that same unit.
							int x = i.computeOffsetX();
							i.deltaX += (x << 8) - i.ammo;
							
							int y = i.computeOffsetY();
							i.deltaY += (y << 8) - i.maxHealth2;
							
							new StringBuffer().append(i.ammo >> 8).append(", ").append(i.computeOffsetX());
						}
							
						i.updateBounds();
					}
				}
				
				if (i.hasStateFlag(17408) && !i.hasStateFlag(2048) && i.zOrder < 200)
				{	
					// drawBounds is a shared static buffer. Here it takes a copy of this frame's
					// box from before overlap resolution.
					System.arraycopy(i.boundingBox, 0, Actor.drawBounds, 0, i.boundingBox.length);
					
					i.snapshotState();
					
					// recursionDepth counts the passes for this actor. The loop repeats for as
					// long as resolveOverlaps returns true.
					Actor.recursionDepth = 0;
					
					boolean resolved;
			
					do
					{
						i.updateTargeting();
						resolved = i.resolveOverlaps();
						Actor.recursionDepth++;
							
					} while (resolved);
				}
				
				if (i.zOrder < 10000)
				{
					i.clampPosition();
				}
				
				if (i.zOrder < 10001)
				{
					i.tick();	
				}
			}
			
			if (i.showEffect)
			{
				i.fadeFrames--;				
				i.fadeLevel +=  i.fadeStep;
				
				// A level outside 0..255 ends the fade, but only the upper end restores alpha to
				// -1. fadeFrames can reach 0 one update earlier, so isFadeDone may report true
				// while the level is still being applied.
				if (i.fadeLevel < 0 || i.fadeLevel > 255)
				{
					i.showEffect = false;
					i.fadeFrames = 0;
					
					if (i.fadeLevel >= 255)
					{
						i.animator.alpha = -1;						
					}
				}
				
				else
				{
					i.animator.alpha = i.fadeLevel;
				}
			}
			
			if (i.blinking)
			{
				// A blink lasts three updates. Phase 0 tints red and sets zIndex to layerCount,
				// phase 1 tints orange one layer lower, and phase 2 restores zIndex to animFrame
				// and stops. This needs a non-null animator, as does the fade above.
				if ((i.blinkPhase % 3) == 0)
				{
					/*shade object*/
					i.animator.running.setColor(76, i.animFrame, 0xffff0000, i.animator.running.layerCount - 1, true); /* set RED to color */
					i.animator.zIndex = i.animator.running.layerCount;
				}
				
				else if (i.blinkPhase == 1)
				{				
					i.animator.running.setColor(51, i.animFrame, 0xffff9b00, i.animator.running.layerCount - 1, true);	
					i.animator.zIndex = i.animator.running.layerCount - 1;
				}
								
				else
				{					
					i.animator.zIndex = i.animFrame;
					i.blinking = false;
				}
				
				i.blinkPhase++;
			}
		}
		
		// checkGoalReached runs only while sprites[12] is loaded.
		if (GameEngine.sprites[12] != null)
		{
			checkGoalReached();			
		}
	}
	
	static void drawAll(int rendFlags)
	{
		// List 4 is in ascending display level, so higher levels draw later.
		for (Actor i = actorLists[4]; i != null; i = i.layerLists[4])
		{
			i.draw();
		}		
	}
	
	static void runAllLayers()
	{		
		for (int i = 0; i < actorLists.length; i++)
		{
			drainLayer(i);
		}		
	}
	
	static void drainLayer(int index)
	{
		// Each unlink moves the head forward, so the loop ends once the list is empty.
		while (actorLists[index] != null)
		{
			actorLists[index].unlinkFromList(index);
		}
	}
	
	static void linkToList(Actor actor, int index)
	{
		actor.linked[index] = true;
		
		Actor prev = null;
		Actor itr = actorLists[index];
				
		while (itr != null)
		{
			//list 4 is sorted by display level, list 3 by z-order
			if (index == 4 ? actor.getDisplayLevel() > itr.getDisplayLevel() : index == 3 ? actor.zOrder > itr.zOrder : true)
			{
				prev = itr;		
			}	
			
			else
			{				
				break;
			}
		
			itr = itr.layerLists[index];
		}		
		
		actor.childList[index] = prev;
		actor.layerLists[index] = itr;
		
		if (prev == null)
		{
			actorLists[index] = actor;		
		}
		
		else
		{
			prev.layerLists[index] = actor;
		}
		
		if (itr != null)
		{
			itr.childList[index] = actor;
		}		
	}
	
	private void unlinkFromList(int listIndex)
	{
		if (childList[listIndex] != null)
		{
			childList[listIndex].layerLists[listIndex] = layerLists[listIndex];
		}
		
		else
		{
			// With no previous link this actor was the head, so the head moves to the next actor.
			actorLists[listIndex] = layerLists[listIndex];
		}
		
		if (layerLists[listIndex] != null)
		{
			layerLists[listIndex].childList[listIndex] = childList[listIndex];
		}
				
		// linked is cleared so that unlinkAll skips lists this actor is no longer in.
		linked[listIndex] = false;		
		layerLists[listIndex] = null;
		childList[listIndex] = null;		
	}
	
	final void unlinkAll()
	{
		for (int i = 0; i < linked.length; i++)
		{
			if (linked[i])
			{
				unlinkFromList(i);
			}
		}
	}
		
	private static Actor findById(int id, int key)
	{
		// Only list 1 is searched and key is not used. The first match wins, and the result is
		// null when there is none.
		for (Actor i = actorLists[1]; i != null; i = i.layerLists[1])
		{
			if (i.animFrame2 == id)
			{
				return i;
			}
		}
		
		return null;
	}
	
	public final void initFromTemplate(int type, short[] attrib)
	{
		this.type = type;		
		this.attributes = attrib;
		
		// The template needs at least six entries. Indexes 1 to 5 are read unconditionally and
		// index 6 only if present, while the type cases read further indexes, up to 15 for type
		// 41.
		animFrame2 = attributes[1];
		
		// Template coordinates are in pixels, and positions keep 8 fractional bits, so 10 becomes
		// 2560.
		posX = this.attributes[2] << 8;
		posY = this.attributes[3] << 8;
		
		flags = this.attributes[4];
		extraFlags = this.attributes[5];
		
		animFrame = 0;
		
		// In auto-scroll mode the template's Y goes unshifted into active2 and posY starts at 0.
		// setPosition follows the same rule.
		if (GameEngine.autoScroll)
		{			
			active2 = this.attributes[3];			
			posY = 0;
		}
		
		ammo = 0;
		maxHealth2 = 0;
		
		createAnimator();
		
		switch (this.type)
		{
		case 1:
			if (GameEngine.autoScroll)
			{
				GameEngine.distanceTravelled = 0;
				active2 = GameEngine.toPixel(GameEngine.distanceTravelled - Tuning.anchorRight);
				rangeLimit = 16 << FIXED_BIT_SHIFT;	
			}
			
			else
			{
				GameEngine.distanceTravelled = active2;
				rangeLimit = 18 << FIXED_BIT_SHIFT;
			}	
			
			if (this.attributes[7] == 0 && !GameEngine.finished ||
				this.attributes[7] == 1 && (GameEngine.finished || (flags & 0x20) == 0))
			{
				GameEngine.setFocus(this, true);
			}
							
			aimX = -1;
			aimY = 0;
			hovered = false;				
		break;
		
		case 14:
			layer = posY;
			phase = 3;
		break;
		
		case 19:
			if (GameEngine.autoScroll)
			{
				rangeLimit = 16 << FIXED_BIT_SHIFT;
			}
		break;
		
		case 23:
			hitCount2 = attributes[8];
			hitPhase = attributes[9];
		break;
		
		case 25:
			layer = posY;
			
			if (this.attributes[7] == 10)
			{
				phase = 2;
			}
			
			else
			{
				// An attributes[7] of 10 maps to phase 2, the same phase as 8. Other values give
				// the value minus 6, so 9 gives 3.
				phase = this.attributes[7] - 6;
			}
			
			cooldown2 = this.attributes[8];
		break;
		
		case 26:		
			side = attributes[8];
			bulletMode = attributes[9];
			rangeLimit = 16 << FIXED_BIT_SHIFT;
			
			switch (bulletMode)
			{
			case 0:
			break;
			
			case 1:
				aimOffset = GameEngine.toPixel(Tuning.spawnFlag);
			break;
			
			case 2:
				aimOffset = GameEngine.toPixel(Tuning.wobbleA);
			break;
			}
		break;	
		
		case 29:
			short[] followerData = attributes;

			group = GameEngine.spawnFromTemplate(followerData, 2);
			
			posX = followerData[2] << 8;
			posY = followerData[3] << 8;
			
			flags = 0;
			extraFlags = 0;				
			// This writes into the template array itself, so any later use of the same array sees
			// zero flags.
			followerData[4] = 0x0;
			followerData[5] = 0x0;
		break;
		
		case 30:
			if (GameEngine.autoScroll)
			{
				active2 = GameEngine.toPixel(GameEngine.distanceTravelled - Tuning.anchorTop);
				rangeLimit = 16 << FIXED_BIT_SHIFT;
			}
		break;
		
		case 38:
			step = this.attributes[7];
			range = this.attributes[8] << 8;			
		break;
		
		case 41:
			warpPos = this.attributes[10];
			savedX = this.attributes[11];
			// savedY and anchorX are start plus length, so each pair spans a range. spawnChild
			// uses the savedX pair for 0 and 180 degrees and the anchor pair for 90 and 270.
			savedY = this.attributes[11] + this.attributes[13];
			anchorTop = this.attributes[12];
			anchorX = this.attributes[12] + this.attributes[14];
			cycleCount = cycleReset = this.attributes[15];
			anchorXOrigin = this.attributes[8];
			
			// Only 0, 4, 2 and 6 set a rotation. Any other value leaves rotationDeg as it was.
			if (extraFlags == 0)
			{
				rotationDeg = 0;
			}
			
			else if (extraFlags == 4)
			{
				rotationDeg = 90;
			}
			
			else if (extraFlags == 2)
			{
				rotationDeg = 180;
			}
			
			else if (extraFlags == 6)
			{
				rotationDeg = 270;
			}
		break;
		
		default:
		break;
		}
	}	
		
	final Sprite createAnimator()
	{
		Sprite sprite = null;
		int i = GameEngine.getTableValue(type, 0);
		
		if (type == 20)
		{
			i += attributes[7];
		}
		
		if (type == 28)
		{
			i = 0x1b;
		}
		
		if (type == 1 && attributes[7] == 1)
		{
			i = GameEngine.getTableValue(11, 0);
		}
		
		if (i >= 0)
		{
			sprite = GameEngine.sprites[i];
			// Bit i of frameTime is set for the chosen sprite. A long shift uses only the low six
			// bits of i, so indexes from 64 upward reuse earlier bits.
			GameEngine.frameTime |= 1L << i;
		}
		
		// Type 29 never gets an animator, even when a sprite is found.
		if (sprite != null && type != 29)
		{
			animator = new Animator(sprite, GameEngine.toPixel(posX), GameEngine.toPixel(posY));			
			animator.flipBits = attributes[4] & 0x7;
						
			if (type == 23)
			{
				colliderList = new GameState(false);
			}
						
			if (attributes.length > 6 && animator != null)
			{
				animator.setAnimation(attributes[6], -1);
			}
		}		
		
		return sprite;
	}
	
	final void release(boolean push)
	{
		if ((flags & 0x2000000) != 0 || (flags & 0x80) != 0)
		{
			handleEvent(this, 7, 0, 0, 0);
			
			// attributes[8] is only read when type is 3. A type 3 actor with attributes[8] of 2
			// stays in list 3 here, and below it keeps 0x2000000 if it had it.
			if (type != 3 || attributes[8] != 2 || (flags & 0x2000000) == 0 && (flags & 0x80) == 0)
			{
				unlinkFromList(3);
			}
		}
		
		if (push)
		{			
			flags |= 0x4000000;
			flags &= ~0x80;
			
			handleEvent(this, 8, 0, 0, 0);
			
			if ((flags & 0x80000000) != 0)
			{
				GameEngine.removeSprite(this);
			}
		}
		
		if (type != 3 || attributes[8] != 2 || (flags & 0x2000000) == 0)
		{
			flags &= ~0x2000000;
		}
		
		if (type == 39)
		{
			pastSubType = 0;
			parent = null;
			removeStateFlag(8);
			// Type 39 needs a non-null animator here.
			animator.setAnimation(0, -1);
		}
	}
	
	public final void updateScreenPosition()
	{
		//update just the animator
		int targetX = GameEngine.toPixel(posX);
		int targetY = GameEngine.toPixel(posY);
		
		// This converts world fixed point to screen pixels. lockX and lockY keep the result for
		// adjustLock, which reverses it.
		targetX -= GameEngine.cameraX;
		targetY -= GameEngine.cameraY2;
		
		if (hasStateFlag(256))
		{
			targetX -= GameEngine.toPixel(ammo);
			targetY -= GameEngine.toPixel(maxHealth2);
		}
		
		animator.x = targetX;
		animator.y = targetY;
		lockX = targetX;
		lockY = targetY;
	}
	
	public final void startFade(int frames, boolean in)
	{
		fadeFrames = frames;
		
		if (in)
		{
			// frames must be above zero, or this divides by zero. With frames 10 the step is 25.
			// Fading out runs 25, 50 ... 250, then 275 ends the effect and resets alpha to -1.
			// Fading in runs 230 ... 5, then -20 ends it with alpha left at 5.
			fadeStep = -(255 / frames);
			fadeLevel = 255;
		}
		
		else
		{
			fadeStep = 255 / frames;
			fadeLevel = 0;
		}
		
		showEffect = true;
	}
	
	public final void stopFade()
	{
		showEffect = false;
		fadeFrames = 0;
		fadeLevel = 0;
		
		if (animator != null)
		{
			animator.alpha = -1;
		}
	}
	
	public final void startBlink()
	{
		// A blink that is already running is not restarted.
		if (!blinking)
		{
			blinking = true;
			blinkPhase = 0;
		}
	}
	
	public final boolean isFadeDone()
	{
		if (showEffect)
		{
			if (fadeFrames > 0)
			{
				return false;
			}
		}
		
		return true;
	}
	
	public final void adjustLock(int x, int y, int scale)
	{
		// x and y are not used. The screen lock is clamped to at least 400 by 240 and then turned
		// back into world fixed point. For example, lockX 500 with scale 150 gives 350, which is
		// clamped to 400, and with cameraX 1000 posX becomes 1400 << 8 = 358400.
		lockX -= scale;
		
		if (lockX <= 400)
		{
			lockX = 400;
		}
		
		lockY -= scale;
		
		if (lockY <= 240)
		{
			lockY = 240;
		}
		
		int localX = lockX;
		int localY = lockY;
		
		if (hasStateFlag(256))
		{
			localX += GameEngine.toPixel(ammo);
			localY += GameEngine.toPixel(maxHealth2);
		}
		
		posX = (localX + GameEngine.cameraX) << 8;
		posY = (localY + GameEngine.cameraY2) << 8;	
	}
	
	public final void setPosition(int x, int y)
	{
		posX = x;
		
		if (GameEngine.autoScroll)
		{
			active2 = y;
		}
		
		else
		{
			posY = y;
		}
	}
	
	public final void alignTo(Actor target, boolean alignX, boolean mirror, boolean alignFoot)
	{
		int h = target.bounds[3];
		
		if (alignFoot)
		{
			// Shift binds looser than plus, so this is the midpoint of the target's bounds 1 and
			// 3.
			h = target.bounds[1] + target.bounds[3] >> 1;
		}
		
		// This is the midpoint of this actor's own bounds, added to the target's X. alignX and
		// mirror are not read.
		posX = target.posX + (bounds[0] + bounds[2] >> 1);
		posY = target.posY + h;
	}
	
	final void enable()
	{
		// Skips actors that are already enabled (0x2000000) or carry 0x8000000. Linking an enabled
		// actor into list 3 a second time would corrupt that list.
		if ((flags & 0xa000000) == 0)
		{
			flags |= 0x2000000;
			flags &= ~0x4000000;
			
			linkToList(this, 3);
			
			if ((flags & 0x400) != 0)
			{
				if (this instanceof Actor)
				{
					flags &= ~0x20;
				}
			}
			
			handleEvent(this, 6, 0, 0, 0);
				
			if (type == 11 && GameEngine.currentLevel != 0)
			{
				addStateFlag(128);
			}
			
			if (type == 3 || type == 33 || type == 48 || (type == 21 && attributes[11] == 11) || type == 58 || type == 59)
			{
				addStateFlag(128);
			}
		}
	}
	
	public final void emitEvent(int eventType, int width, boolean left)
	{
		int actionType;
		
		switch (eventType)
		{
		case 10:
		case 11:
		case 12:
			actionType = 5;
		break;
		
		default:
			actionType = 26;
		break;
		}
		
		int locX = posX;
		int locY = posY;
		
		if (animator != null)
		{
			shiftBounds(drawBounds);
			
			if (drawBounds != null)
			{
				// An empty box, with left equal to right, spawns nothing. hitTotal counts event 11
				// only when the box is not empty.
				if (drawBounds[0] != drawBounds[2])
				{
					if (eventType == 11)
					{
						//increase hit counter
						hitTotal++;				
					}
					
					locX += drawBounds[0];
					locY += drawBounds[1];
				}
				
				else
				{
					return;
				}
			}
		}
		
		// actionType lands in spawnChild's width parameter, which goes to createObject. width
		// fills both direction and subType.
		spawnChild(eventType, actionType, 0, width, width, locX, locY, false, GameEngine.player, Tuning.effectSpeed);
	}
	
	public final void emitEffect(int effectType, int width, boolean left, int x, int y, int z)
	{
		int locX = posX;
		int locY = posY;
		
		if (animator != null)
		{
			shiftBounds(drawBounds);
			
			if (drawBounds != null)
			{				
				locX += drawBounds[0];
				locY += drawBounds[1];
			}
		}
		
		spawnChild(14, 30, 9, 0, 0, locX, locY, false, GameEngine.player, 0);
	}
	
	public final Actor spawnChild(int effectType, int width, int depth, int direction, int subType, int posX, int posY, boolean direction2, Actor grandparent, int id)
	{		
		Actor child;
		
		if (effectType == 10)
		{
			child = GameEngine.createObject(49, width, 0, 0);
			GameEngine.playMusic(40);
		}
		
		else if (effectType == 11)
		{
			child = GameEngine.createObject(49, width, 0, 0);
			child.lifeTime = 1000;
			child.anchorY2 = -1;
			child.maxX = -1;
			child.minY = -1;
			child.maxY = -1;
		}
		
		else
		{
			child = GameEngine.createObject(49, width, 0, 0);
		}
		
		//record the effect type
		child.pastSubType = effectType;		
		
		// Facing is toggled only for the spawn, so the child takes the opposite facing, and it is
		// toggled back below.
		if (direction2)
		{
			if (isFlipped())
			{
				setFlipped(false);
			}
			
			else
			{
				setFlipped(true);
			}
		}
		
		//transfer facing
		if (isFlipped())
		{
			child.setFlipped(true);
		}
		
		else
		{
			child.setFlipped(false);
		}
		
		child.setPosition(posX, posY);
		child.delay = posX;
		child.layer = posY;
		
		//record the position of the given actor
		child.barX = grandparent.posX;
		child.barY = grandparent.posY;
		
		boolean flipX = isFlipped();
		
		// Effect type 1 never mirrors its velocity.
		if (effectType == 1)
		{
			flipX = false;
		}
		
		child.setVelocityFromAngle(flipX, direction, subType, id);
					
		child.parent = this;
		
		//restore the facing toggled above
		if (direction2)
		{
			if (isFlipped())
			{
				setFlipped(false);
			}
			
			else
			{
				setFlipped(true);
			}
		}
		
		switch (effectType)
		{
		case 9:
			child.cachedValue = 80;
			break;
				
		case 10:
			child.animator.zIndex = defaultLayerIndex;
		break;
		
		case 11:
			child.animator.zIndex = defaultLayerIndex;
			
			if (rotationDeg == 0 || rotationDeg == 180)
			{
				child.anchorY2 = child.delay + (savedX << 8);
				child.maxX = child.delay + (savedY << 8);
			}
			
			else if (rotationDeg == 90 || rotationDeg == 270)
			{
				child.minY = child.layer + (anchorTop << 8);
				child.maxY = child.layer + (anchorX << 8);
			}
			
		break;
		
		case 12:
			child.animator.zIndex = defaultLayerIndex;
		break;
		}
		
		// Types 7 and 14 pass 1 as the second animation argument, and all others pass -1.
		if (effectType != 7 && effectType != 14)
		{
			child.animator.setAnimation(depth, -1);
		}
		
		else
		{
			child.animator.setAnimation(depth, 1);
		}
		
		child.initCoords();
		
		return child;		
	}
	
	public final void setVelocityFromAngle(boolean flipX, int flip, int direction, int scale)
	{
		//angle assumes direction right is 0
		int angle;
		
		if (direction == flip)
		{
			angle = direction;
		}
		
		else
		{
			angle = GameEngine.angleBetween(flip, direction);
		}
		
		if (angle < 0)
		{
			angle += 360;
		}
		
		// This maps degrees onto 256 steps per turn, so 90 gives 64 and 270 gives 192. Adding 360
		// once only lifts angles down to -360.
		int index = (angle << 8) / 360;
					
		// X reads sinFixed a quarter turn away from Y, velY is negated, and both are scaled by
		// scale/256.
		velX = GameEngine.sinFixed(GameEngine.angleQuarter - index) * scale / 256;
		velY = -GameEngine.sinFixed((angle << 8) / 360) * scale / 256;
		
		if (flipX)
		{
			velX = -velX;
		}
	}
}
