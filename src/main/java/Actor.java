import javax.microedition.lcdui.Graphics;

class Actor implements GameConstants, KeyMap, LevelTable
{
	int serialId;
	int state;
	short[] attributes;
	int posX;
	int posY;
	int scrollDepth;
	int prevX, prevY;
	int group = -1;
	int nodeLink = -1;
	int nodeIndex = -1;
	int originX;
	int originY;
	int barX;
	int barY;
	int clipLeft, clipTop;
	int clipRight;
	int clipBottom;
	private int frameOffsetX;
	private int frameOffsetY;
	public int deltaX;
	public int deltaY;
	
	public int velX, velY, velocity = 0;
	public int accelX, accelY;	//acceleration applied to the velocity of this object
	public int slideSpeed;
	public int armor;
	public int climbTopY;
	public int climbBottomY;
	public int rideOffsetX;
	public int rideOffsetY;
	int travelSpeed;
	private int pendingAction = -1;
	int prevState = -1, moveAngle = -1;
	int idleWidth = 0;
	int phase;
	int idleHeight;
	int health;
	/** Kind 41: ms until the next shot, kept apart from health. */
	int fireDelay;
	int frameIdx0;
	int maxHealth;
	int damage;
	int variant;
	
	boolean active;
	private boolean showEffect;
	private boolean blinking;
	private boolean completed;
	private int blinkPhase;
	private int fadeFrames;
	private int fadeLevel;
	private int fadeStep;
	int displayLevel;
	private int updatePriority;
	int weapon;
	public int aimSector;
	public int aimLimit;
	int aimAngle;
	
	public Actor parent, attached;
		
	static boolean paused = false;
	static boolean soundEnabled = true;
	
	static Actor[] actorLists = new Actor[5];
	
	int actionTimer;
	int shotTimer;
	int comboTimer = 400;
	int spawnTimer, lungeTimer, childCount, homeTimer;
	int actionTableId = -1;
	private int actionRow = -1;
	int subKind = -1;
	
	public static long targetTypeMask = 0L;
	private static long collisionMask22 = 0L;
	
	public int mode = 0;
	public int[] attackPattern = {0, 0, 0, 0, 0, 0, 0, 0};
	public int combo = 0;
	
	static int[] hitRect = new int[4];
	public int[] boundsBox = {0, 0, 0, 0};
	
	private int lastTouchId;
	private int touchTimer;
	private boolean touchRepeated;
	
	GameState playback;
	
	public int cooldownTimer;
	public int deathTimer;
	private int lastSpawn;
	int pauseTimer;
	private static int defaultLayerIndex = 0;
	public int rotationDeg;
	public int startDelay;
	private int savedX, savedY;
	private int childMinY;
	private int childMaxY;
	private int minX, maxX, minY, maxY;
	int limitTimer;
	private int savedVelX, savedVelY;
	public int fireIndex;
	public int defaultLayer;
	public int fireMode;
	public int shotCount;
	private int zoneLeft, zoneRight, zoneTop, zoneBottom;
		
	public static int textFrames;
	private static int textId;
	public static int[] letterDelays;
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
	/** The link range that getContactMask stores on a target. */
	private int linkRange;
		
	private int stateBits;	
	
	int contactFlags;
	int contactId = -1;
	int groundId = -1;
	int pathTarget = -1;
	int savedStateBits;
	int lockedSerial = -1;
	int lockedSegment;

	
	private static int[] messageQueue = new int[20];
	private static int queueSize = 0;
	static int recursionDepth = 0;
	
	public static Actor activeTarget = null;
	
	private int dodgeRule = 0;
	private int hitPhase = 0;
	
	int side = 0;
	private int bulletMode = 0;
	private int stageTimer = 0;
	private int aimOffset = 0;
	private static int baseSpeed = (75 << shift);
	private int stateTimer = 0;
	private static int turnSpeed = (10 << shift);
	private static int actionTick = 0;
	private static int effectRow = 0;

	private static int effectsLeft = 0;
	private static int[][] effectColumns = 
		{
				{50, 50, 50, 50, 50, 190, 190, 190, 190, 190},
				{50, 85, 120, 155, 190, 50, 85, 120, 155, 190},
				{100, 75, 50, 75, 100, 140, 165, 190, 165, 140},
				{60, 95, 140, 95, 50, 180, 180, 180, 180, 180},
				{60, 60, 60, 60, 60, 180, 145, 100, 145, 180},				
		};
	
	private static int[] effectHeights = 
		{
				160, 120, 80, 50, 40
		};
	
	Actor[] nextInList = new Actor[5];
	private Actor[] prevInList = new Actor[5];
	private boolean[] linked = new boolean[5];
	
	int type;
	int screenPosX, screenPosY;
	int flags;
	private int extraFlags;
	private int shadowHeight = -1;	
	int[] extraInts;
	int paletteIndex;	
	
	Animator animator;
	
	static void updateAnimators(int dt)
	{
		for (Actor i = actorLists[3];i != null;)
		{
			// Same rule as in updateAll: the next link is read before updateSprite can unlink this
			// actor.
			Actor next = i.nextInList[3];			
			
			if (i.animator != null)
			{
				i.updateSprite();
			}		
			
			i = next;
		}
	}
	
	static void updateAll(int unused)
	{		
		Actor next;
		
		//force the player to update its location first
		if (!GameCanvas.autoScroll)
		{
			GameCanvas.player.beginFrame();
		}
						
		for (Actor i = actorLists[3]; i != null; i = next)
		{
			// The next actor is read before this one is processed, because tick or release can
			// unlink it from list 3, which sets its nextInList[3] to null and would end the walk
			// early.
			next = i.nextInList[3];
			
			// The actor needs 0x2000000, which enable sets, and must not have 0x40000000. While
			// black bars are shown, only type 49 (the type spawnChild creates) and, in
			// auto-scroll, type 6 keep updating. Fade and blink below still run for every actor.
			if ((i.flags & 0x40000000) == 0 && (i.flags & 0x2000000) != 0
					&& (!GameCanvas.blackBars || i.type == 49 || GameCanvas.autoScroll && i.type == 6))
			{
				// updatePriority thresholds: below 10000 the actor moves and is clamped, and below 200 it
				// can also take part in overlap resolution. 10000 itself only ticks, and 10001 and
				// above skip all three.
				if (i.updatePriority < 10000)
				{
					if (!i.hasStateFlag(2048))
					{
						int accelYNext = Tuning.gravity;
					
						if (i.hasStateFlag(4096))
						{
							switch (i.type)
							{
							case 1:
								accelYNext = Tuning.playerGravity;
							 
								if (GameCanvas.autoScroll && GameCanvas.player.isOnGround())
								{
									accelYNext = 0;
									i.velY = 0;
									i.posY = 0;
								}
							
								i.removeStateFlag(8192);						
							break;

							default:
							break;
							}
							
							i.accelY = accelYNext;
						}
						
						// Flag 1048576 applies the negated value even when flag 4096 did not
						// replace it.
						if (i.hasStateFlag(1048576))
						{
							i.accelY = -accelYNext;
						}
						
						if (i.type == 1)
						{
							GameCanvas.player.updateVelocity();
						}
						
						else
						{
							if (i.accelX != 0)
							{
								i.accelerateX(i.accelX);
								// Displacement is v*t plus a*dt*dt/2, with the acceleration term
								// divided by 1000 twice and truncated at each step. With
								// frameDelta 20, an accelX below 5000 adds nothing: 4999*400>>1
								// is 999800, which becomes 999 and then 0. The product
								// accelX*frameDelta*frameDelta is plain int math and can overflow
								// for large values.
								i.deltaX = GameCanvas.multiplyFixed(i.velX, GameCanvas.frameSeconds) + (i.accelX * GameCanvas.frameDelta * GameCanvas.frameDelta >> 1) / 1000 / 1000;					
							}
							
							else
							{						
								i.deltaX = GameCanvas.multiplyFixed(i.velX, GameCanvas.frameSeconds);	//displacement
							}
							
							if (i.hasStateFlag(32768))
							{
								int deltaX = frameDisplacement(i.slideSpeed, i.armor);
								i.deltaX += deltaX;						
							}
							
							if (i.accelY != 0)
							{
								i.accelerateY(i.accelY);
								// Same formula as for X, with the same truncation and overflow
								// rule.
								i.deltaY = GameCanvas.multiplyFixed(i.velY, GameCanvas.frameSeconds) + (i.accelY * GameCanvas.frameDelta * GameCanvas.frameDelta >> 1) / 1000 / 1000;					
							}
							
							else
							{
								i.deltaY = GameCanvas.multiplyFixed(i.velY, GameCanvas.frameSeconds);
							}
						}
										
						if (i.hasStateFlag(256))
						{
							// x and y are pixels shifted into the 8-bit fixed point used by
							// positions. frameOffsetX and frameOffsetY are subtracted in that same unit.
							int x = i.computeOffsetX();
							i.deltaX += (x << shift) - i.frameOffsetX;
							
							int y = i.computeOffsetY();
							i.deltaY += (y << shift) - i.frameOffsetY;
							
							new StringBuffer().append(i.frameOffsetX >> shift).append(", ").append(i.computeOffsetX());
						}
							
						i.updateBounds();
					}
				}
				
				if (i.hasStateFlag(17408) && !i.hasStateFlag(2048) && i.updatePriority < 200)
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
						i.collectContacts();
						resolved = i.resolveOverlaps();
						Actor.recursionDepth++;
							
					} while (resolved);
				}
				
				if (i.updatePriority < 10000)
				{
					i.advancePhysics();
				}
				
				if (i.updatePriority < 10001)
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
				// A blink lasts three updates. Phase 0 tints red and sets palette to paletteCount,
				// phase 1 tints orange one layer lower, and phase 2 restores palette to paletteIndex
				// and stops. This needs a non-null animator, as does the fade above.
				if ((i.blinkPhase % 3) == 0)
				{
					/*shade object*/
					i.animator.sprite.tintPalette(76, i.paletteIndex, 0xffff0000, i.animator.sprite.paletteCount - 1, true); /* set RED to color */
					i.animator.palette = i.animator.sprite.paletteCount;
				}
				
				else if (i.blinkPhase == 1)
				{				
					i.animator.sprite.tintPalette(51, i.paletteIndex, 0xffff9b00, i.animator.sprite.paletteCount - 1, true);	
					i.animator.palette = i.animator.sprite.paletteCount - 1;
				}
								
				else
				{					
					i.animator.palette = i.paletteIndex;
					i.blinking = false;
				}
				
				i.blinkPhase++;
			}
		}
		
		// checkGoalReached runs only while sprites[12] is loaded.
		if (GameCanvas.sprites[12] != null)
		{
			checkGoalReached();			
		}
	}
	
	static void drawAll(int rendFlags)
	{
		// List 4 is in ascending display level, so higher levels draw later.
		for (Actor i = actorLists[4]; i != null; i = i.nextInList[4])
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
			if (index == 4 ? actor.getDisplayLevel() > itr.getDisplayLevel() : index == 3 ? actor.updatePriority > itr.updatePriority : true)
			{
				prev = itr;		
			}	
			
			else
			{				
				break;
			}
		
			itr = itr.nextInList[index];
		}		
		
		actor.prevInList[index] = prev;
		actor.nextInList[index] = itr;
		
		if (prev == null)
		{
			actorLists[index] = actor;		
		}
		
		else
		{
			prev.nextInList[index] = actor;
		}
		
		if (itr != null)
		{
			itr.prevInList[index] = actor;
		}		
	}
	
	private void unlinkFromList(int listIndex)
	{
		if (prevInList[listIndex] != null)
		{
			prevInList[listIndex].nextInList[listIndex] = nextInList[listIndex];
		}
		
		else
		{
			// With no previous link this actor was the head, so the head moves to the next actor.
			actorLists[listIndex] = nextInList[listIndex];
		}
		
		if (nextInList[listIndex] != null)
		{
			nextInList[listIndex].prevInList[listIndex] = prevInList[listIndex];
		}
				
		// linked is cleared so that unlinkAll skips lists this actor is no longer in.
		linked[listIndex] = false;		
		nextInList[listIndex] = null;
		prevInList[listIndex] = null;		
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
		for (Actor i = actorLists[1]; i != null; i = i.nextInList[1])
		{
			if (i.serialId == id)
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
		serialId = attributes[1];
		
		// Template coordinates are in pixels, and positions keep 8 fractional bits, so 10 becomes
		// 2560.
		posX = this.attributes[2] << shift;
		posY = this.attributes[3] << shift;
		
		flags = this.attributes[4];
		extraFlags = this.attributes[5];
		
		paletteIndex = 0;
		
		// In auto-scroll mode the template's Y goes unshifted into scrollDepth and posY starts at 0.
		// setPosition follows the same rule.
		if (GameCanvas.autoScroll)
		{			
			scrollDepth = this.attributes[3];			
			posY = 0;
		}
		
		frameOffsetX = 0;
		frameOffsetY = 0;
		
		createAnimator();
		
		switch (this.type)
		{
		case 1:
			if (GameCanvas.autoScroll)
			{
				GameCanvas.distanceTravelled = 0;
				scrollDepth = GameCanvas.toPixel(GameCanvas.distanceTravelled - Tuning.playerStartDepth);
				shadowHeight = 16 << shift;	
			}
			
			else
			{
				GameCanvas.distanceTravelled = scrollDepth;
				shadowHeight = 18 << shift;
			}	
			
			if (this.attributes[7] == 0 && !GameCanvas.finished ||
				this.attributes[7] == 1 && (GameCanvas.finished || (flags & 0x20) == 0))
			{
				GameCanvas.setFocus(this, true);
			}
							
			lastTouchId = -1;
			touchTimer = 0;
			touchRepeated = false;				
		break;
		
		case 14:
			originY = posY;
			phase = 3;
		break;
		
		case 19:
			if (GameCanvas.autoScroll)
			{
				shadowHeight = 16 << shift;
			}
		break;
		
		case 23:
			dodgeRule = attributes[8];
			hitPhase = attributes[9];
		break;
		
		case 25:
			originY = posY;
			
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
			
			variant = this.attributes[8];
		break;
		
		case 26:		
			side = attributes[8];
			bulletMode = attributes[9];
			shadowHeight = 16 << shift;
			
			switch (bulletMode)
			{
			case 0:
			break;
			
			case 1:
				aimOffset = GameCanvas.toPixel(Tuning.lowHoverHeight);
			break;
			
			case 2:
				aimOffset = GameCanvas.toPixel(Tuning.highHoverHeight);
			break;
			}
		break;	
		
		case 29:
			short[] followerData = attributes;

			group = GameCanvas.spawnFollowers(followerData, 2);
			
			posX = followerData[2] << shift;
			posY = followerData[3] << shift;
			
			flags = 0;
			extraFlags = 0;				
			// This writes into the template array itself, so any later use of the same array sees
			// zero flags.
			followerData[4] = 0x0;
			followerData[5] = 0x0;
		break;
		
		case 30:
			if (GameCanvas.autoScroll)
			{
				scrollDepth = GameCanvas.toPixel(GameCanvas.distanceTravelled - Tuning.kind30StartDepth);
				shadowHeight = 16 << shift;
			}
		break;
		
		case 38:
			step = this.attributes[7];
			range = this.attributes[8] << shift;			
		break;
		
		case 41:
			startDelay = this.attributes[10];
			savedX = this.attributes[11];
			// savedY and childMaxY are start plus length, so each pair spans a range. spawnChild
			// uses the savedX pair for 0 and 180 degrees and the anchor pair for 90 and 270.
			savedY = this.attributes[11] + this.attributes[13];
			childMinY = this.attributes[12];
			childMaxY = this.attributes[12] + this.attributes[14];
			health = maxHealth = fireDelay = this.attributes[15];
			fireMode = this.attributes[8];
			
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
		int i = GameCanvas.getTableValue(type, 0);
		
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
			i = GameCanvas.getTableValue(11, 0);
		}
		
		if (i >= 0)
		{
			sprite = GameCanvas.sprites[i];
			// Bit i of usedSprites is set for the chosen sprite. A long shift uses only the low six
			// bits of i, so indexes from 64 upward reuse earlier bits.
			GameCanvas.usedSprites |= 1L << i;
		}
		
		// Type 29 never gets an animator, even when a sprite is found.
		if (sprite != null && type != 29)
		{
			animator = new Animator(sprite, GameCanvas.toPixel(posX), GameCanvas.toPixel(posY));			
			animator.flip = attributes[4] & 0x7;
						
			if (type == 23)
			{
				playback = new GameState(false);
			}
						
			if (attributes.length > 6 && animator != null)
			{
				animator.play(attributes[6], -1);
			}
		}		
		
		return sprite;
	}
	
	final void release(boolean remove)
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
		
		if (remove)
		{			
			flags |= 0x4000000;
			flags &= ~0x80;
			
			handleEvent(this, 8, 0, 0, 0);
			
			if ((flags & 0x80000000) != 0)
			{
				GameCanvas.removeActor(this);
			}
		}
		
		if (type != 3 || attributes[8] != 2 || (flags & 0x2000000) == 0)
		{
			flags &= ~0x2000000;
		}
		
		if (type == 39)
		{
			subKind = 0;
			parent = null;
			removeStateFlag(8);
			// Type 39 needs a non-null animator here.
			animator.play(0, -1);
		}
	}
	
	public final void updateScreenPosition()
	{
		//update just the animator
		int targetX = GameCanvas.toPixel(posX);
		int targetY = GameCanvas.toPixel(posY);
		
		// This converts world fixed point to screen pixels. screenPosX and screenPosY keep the result for
		// adjustLock, which reverses it.
		targetX -= GameCanvas.cameraX;
		targetY -= GameCanvas.cameraY;
		
		if (hasStateFlag(256))
		{
			targetX -= GameCanvas.toPixel(frameOffsetX);
			targetY -= GameCanvas.toPixel(frameOffsetY);
		}
		
		animator.x = targetX;
		animator.y = targetY;
		screenPosX = targetX;
		screenPosY = targetY;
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
		// back into world fixed point. For example, screenPosX 500 with scale 150 gives 350, which is
		// clamped to 400, and with cameraX 1000 posX becomes 1400 << 8 = 358400.
		screenPosX -= scale;
		
		if (screenPosX <= 400)
		{
			screenPosX = 400;
		}
		
		screenPosY -= scale;
		
		if (screenPosY <= 240)
		{
			screenPosY = 240;
		}
		
		int localX = screenPosX;
		int localY = screenPosY;
		
		if (hasStateFlag(256))
		{
			localX += GameCanvas.toPixel(frameOffsetX);
			localY += GameCanvas.toPixel(frameOffsetY);
		}
		
		posX = (localX + GameCanvas.cameraX) << shift;
		posY = (localY + GameCanvas.cameraY) << shift;	
	}
	
	public final void setPosition(int x, int y)
	{
		posX = x;
		
		if (GameCanvas.autoScroll)
		{
			scrollDepth = y;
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
				
			if (type == 11 && GameCanvas.currentLevel != 0)
			{
				addStateFlag(128);
			}
			
			if (type == 3 || type == 33 || type == 48 || (type == 21 && attributes[11] == 11) || type == 58 || type == 59)
			{
				addStateFlag(128);
			}
		}
	}
	
	public final void emitEvent(int eventType, int angle, boolean left)
	{
		int spriteId;
		
		switch (eventType)
		{
		case 10:
		case 11:
		case 12:
			spriteId = 5;
		break;
		
		default:
			spriteId = 26;
		break;
		}
		
		int locX = posX;
		int locY = posY;
		
		if (animator != null)
		{
			shiftBounds(drawBounds);
			
			if (drawBounds != null)
			{
				// An empty box, with left equal to right, spawns nothing. fireIndex counts event 11
				// only when the box is not empty.
				if (drawBounds[0] != drawBounds[2])
				{
					if (eventType == 11)
					{
						//increase hit counter
						fireIndex++;				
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
		
		// spriteId goes through spawnChild to createObject, and angle fills both minAngle and
		// maxAngle.
		spawnChild(eventType, spriteId, 0, angle, angle, locX, locY, false, GameCanvas.player, Tuning.effectSpeed);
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
		
		spawnChild(14, 30, 9, 0, 0, locX, locY, false, GameCanvas.player, 0);
	}
	
	public final Actor spawnChild(int effectType, int spriteId, int animation, int minAngle, int maxAngle, int spawnX, int spawnY, boolean reverseFacing, Actor target, int speed)
	{		
		Actor child;
		
		if (effectType == 10)
		{
			child = GameCanvas.createObject(49, spriteId, 0, 0);
			GameCanvas.playSoundOnce(40);
		}
		
		else if (effectType == 11)
		{
			child = GameCanvas.createObject(49, spriteId, 0, 0);
			child.limitTimer = 1000;
			child.minX = -1;
			child.maxX = -1;
			child.minY = -1;
			child.maxY = -1;
		}
		
		else
		{
			child = GameCanvas.createObject(49, spriteId, 0, 0);
		}
		
		//record the effect type
		child.subKind = effectType;		
		
		// Facing is toggled only for the spawn, so the child takes the opposite facing, and it is
		// toggled back below.
		if (reverseFacing)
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
		
		child.setPosition(spawnX, spawnY);
		child.originX = spawnX;
		child.originY = spawnY;
		
		//record the position of the given actor
		child.barX = target.posX;
		child.barY = target.posY;
		
		boolean flipX = isFlipped();
		
		// Effect type 1 never mirrors its velocity.
		if (effectType == 1)
		{
			flipX = false;
		}
		
		child.setVelocityFromAngle(flipX, minAngle, maxAngle, speed);
					
		child.parent = this;
		
		//restore the facing toggled above
		if (reverseFacing)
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
			child.displayLevel = 80;
			break;
				
		case 10:
			child.animator.palette = defaultLayerIndex;
		break;
		
		case 11:
			child.animator.palette = defaultLayerIndex;
			
			if (rotationDeg == 0 || rotationDeg == 180)
			{
				child.minX = child.originX + (savedX << shift);
				child.maxX = child.originX + (savedY << shift);
			}
			
			else if (rotationDeg == 90 || rotationDeg == 270)
			{
				child.minY = child.originY + (childMinY << shift);
				child.maxY = child.originY + (childMaxY << shift);
			}
			
		break;
		
		case 12:
			child.animator.palette = defaultLayerIndex;
		break;
		}
		
		// Types 7 and 14 pass 1 as the second animation argument, and all others pass -1.
		if (effectType != 7 && effectType != 14)
		{
			child.animator.play(animation, -1);
		}
		
		else
		{
			child.animator.play(animation, 1);
		}
		
		child.initCoords();
		
		return child;		
	}
	
	public final void setVelocityFromAngle(boolean flipX, int minAngle, int maxAngle, int scale)
	{
		//angle assumes direction right is 0
		int angle;
		
		if (maxAngle == minAngle)
		{
			angle = maxAngle;
		}
		
		else
		{
			angle = GameCanvas.randomAngle(minAngle, maxAngle);
		}
		
		if (angle < 0)
		{
			angle += 360;
		}
		
		// This maps degrees onto 256 steps per turn, so 90 gives 64 and 270 gives 192. Adding 360
		// once only lifts angles down to -360.
		int index = (angle << 8) / 360;
					
		// X reads cosFixed a quarter turn away from Y, velY is negated, and both are scaled by
		// scale/256.
		velX = GameCanvas.cosFixed(GameCanvas.angleQuarter - index) * scale / 256;
		velY = -GameCanvas.cosFixed((angle << 8) / 360) * scale / 256;
		
		if (flipX)
		{
			velX = -velX;
		}
	}

  void tick()
  {
    // Actors without bit 0x2000000 do nothing this frame, not even the sprite update.
    if((flags & 0x2000000) == 0)
      return;
    if(animator != null)
      updateSprite();
    // Timers (actionTimer, spawnTimer ...) and action-table follow-ups, as Player.tick and Enemy.tick do.
    updateActionTimers();
    switch(type)
    {
    case 3:
      // scripted trigger, action chosen by attributes[8]
      switch(attributes[8])
      {
      case 0:
        // The prompt is re-shown every frame while this trigger is active. Acceptance is consumed
        // here, so it leads to game state 20 only once.
        GameCanvas.promptVisible = true;
        if(GameCanvas.promptAccepted)
        {
          GameCanvas.promptAccepted = false;
          GameCanvas.promptVisible = false;
          GameCanvas.queueState(20);
        }
        break;

      case 1:
      {
        Actor spawner = GameCanvas.createObject(52, 24, 0, 0);
        spawner.subKind = attributes[9];
        spawner.group = attributes[10];
        spawner.hitPhase = attributes[5];
        spawner.actionTimer = 0;
        spawner.phase = 0;
        // The trigger disables itself right after creating the spawner, so each trigger makes at
        // most one.
        release(true);
        break;
      }

      case 2:
      {
        // Event 30 goes to boundingBox[0] when attributes[9] is 0 and boundingBox[2] otherwise. State 3 counts
        // only when not coming from state 132.
        if((GameCanvas.player.state == 133 || GameCanvas.player.state == 3 && GameCanvas.player.prevState != 132)
            && GameCanvas.player.touchesBox(transformCoords(bounds), attributes[9] == 0, true))
          GameCanvas.player.handleEvent(this, 30, boundingBox[attributes[9] == 0 ? 0 : 2], boundingBox[1], 0);
        if(GameCanvas.player.prevState == 1 && GameCanvas.player.state == 3 && GameCanvas.player.velY <= Tuning.maxGrabSpeed
            && GameCanvas.player.touchesBox(transformCoords(bounds), attributes[9] == 0, false))
        {
          int destX = GameCanvas.toPixel(boundingBox[attributes[9] == 0 ? 2 : 0]) - GameCanvas.cameraX;
          int destY = GameCanvas.toPixel(boundingBox[3]) - GameCanvas.cameraY;
          System.out.println("destX: " + destX + "   destY: " + destY);
          Actor ledge;
          int grabTargetX;
          if((ledge = findById(extraInts[2], 1)) != null)
          {
            short ledgeType = ledge.attributes[7];
            int gap;
            // Ledge types with bit 0x8000 in GameCanvas.shapeFlags use a fixed gap of 7680 and also
            // copy extraInts[5] and extraInts[6] into the player's grab point. All other ledges use
            // Tuning.ledgeGap.
            if((GameCanvas.shapeFlags[ledgeType] & 0x8000) != 0)
            {
              gap = 7680;
              GameCanvas.player.climbTopY = extraInts[5];
              GameCanvas.player.climbBottomY = extraInts[6];
            } else
              gap = Tuning.ledgeGap;
            // The grab point sits on the ledge's near side: extraInts[4] plus or minus the player's
            // bound on that side and the gap. Math.abs keeps the offset correct whatever sign the
            // bound is stored with. For example, extraInts[4] 10000, bounds[0] -2560 and gap 7680 give
            // 20240 when attributes[9] is 0.
            if(attributes[9] == 0)
              grabTargetX = extraInts[4] + Math.abs(GameCanvas.player.bounds[0]) + gap;
            else
              grabTargetX = extraInts[4] - Math.abs(GameCanvas.player.bounds[2]) - gap;
          } else
            grabTargetX = boundingBox[attributes[9] == 0 ? 2 : 0];
          GameCanvas.player.handleEvent(this, 41, grabTargetX, boundingBox[1] + Tuning.ledgeOffsetY, 0);
        }
        break;
      }

      case 3:
        if(pointInRect(GameCanvas.player.posX, GameCanvas.player.posY, transformCoords(bounds)))
          GameCanvas.player.handleEvent(this, 31, 0, 0, 0);
        break;

      case 4:
        if(pointInRect(GameCanvas.player.posX, GameCanvas.player.posY, transformCoords(bounds)))
          GameCanvas.player.handleEvent(this, 33, 0, boundingBox[1], 0);
        break;

      case 5:
      {
        if(rectsOverlap(GameCanvas.player.transformCoords(GameCanvas.player.bounds), transformCoords(bounds)))
        {
          // extraInts[4] latches at 1 after a swap and clears only when the player leaves the area.
          // This allows one swap per entry.
          if(extraInts[4] != 1)
          {
            Actor held;
            // A swap needs the player to be holding the actor named by extraInts[0], in state 1 and
            // moving horizontally.
            if((held = findById(extraInts[0], 1)) != null && held.serialId == GameCanvas.player.groundId && GameCanvas.player.state == 1
                && GameCanvas.player.velX != 0)
            {
              extraInts[4] = 1;
              Actor first = findById(extraInts[0], 1);
              Actor second = findById(extraInts[2], 1);
              int firstParam = extraInts[1];
              int secondParam = extraInts[3];
              if(first != null && second != null)
              {
                // Flag 131072 passes from the second end to the first. The ids and their
                // parameters then trade places, and the player is reattached to the new extraInts[0].
                first.addStateFlag(131072);
                second.removeStateFlag(131072);
                // swap the two linked ends
                extraInts[2] = first.serialId;
                extraInts[0] = second.serialId;
                extraInts[3] = firstParam;
                extraInts[1] = secondParam;
                GameCanvas.player.dropOntoPath(extraInts[0], extraInts[1]);
              }
            }
          }
        } else
          extraInts[4] = 0;
        break;
      }

      case 6:
        if(type == 1)
        {
          if(rectsOverlap(GameCanvas.player.boundingBox, boundingBox))
          {
            zoneLeft = GameCanvas.toPixel(boundingBox[0]);
            zoneRight = GameCanvas.toPixel(boundingBox[2]);
            zoneTop = GameCanvas.toPixel(boundingBox[1]);
            zoneBottom = GameCanvas.toPixel(boundingBox[3]);
            GameCanvas.player.inZone = true;
          } else
            GameCanvas.player.inZone = false;
        }
        break;

      case 7:
        if(state == 0)
        {
          if(pointInRect(GameCanvas.player.posX, GameCanvas.player.posY, transformCoords(bounds)))
            executeAction(1);
        } else
        if(state == 1 && GameCanvas.player.posX > boundingBox[2])
          GameCanvas.player.posX = boundingBox[2];
        break;

      case 8:
        if(rectsOverlap(GameCanvas.player.transformCoords(GameCanvas.player.bounds), transformCoords(bounds)))
        {
          GameCanvas.cameraX += attributes[9];
          GameCanvas.cameraY += attributes[10];
          GameCanvas.targetCameraX += attributes[9];
          GameCanvas.targetCameraY += attributes[10];
          // World position is (camera + screen) << 8, so the player keeps the same spot on screen
          // across the camera jump. For example, camera 100 and screenPosX 50 give posX 38400.
          // fallStartY is reset as well, so the jump does not count as a fall.
          GameCanvas.player.posX = (GameCanvas.cameraX + GameCanvas.player.screenPosX) << shift;
          GameCanvas.player.posY = (GameCanvas.cameraY + GameCanvas.player.screenPosY) << shift;
          GameCanvas.player.fallStartY = GameCanvas.player.posY;
          if(GameCanvas.boss != null)
          {
            GameCanvas.boss.posX = (GameCanvas.cameraX + GameCanvas.boss.screenPosX) << shift;
            GameCanvas.boss.posY = (GameCanvas.cameraY + GameCanvas.boss.screenPosY) << shift;
          }
          if(animator != null)
            updateScreenPosition();
        }
        break;

      case 11:
        // One toggle per entry: phase latches at 1 while the player stays in the area.
        if(rectsOverlap(GameCanvas.player.transformCoords(GameCanvas.player.bounds), transformCoords(bounds)))
        {
          if(phase == 0 && (activeTarget = GameCanvas.findActorById(attributes[9])) != null && activeTarget.type == 3 && activeTarget.attributes[8] == 5)
            activeTarget.toggleSwitch();
          phase = 1;
        } else
          phase = 0;
        break;

      case 12:
        if(state == 0)
        {
          GameCanvas.creditsText = GameCanvas.insertValue(GameCanvas.getString(74), GameCanvas.midlet.getAppProperty("MIDlet-Version"));
          GameCanvas.fonts[1].setStyle(0);
          GameCanvas.creditsLines = GameCanvas.fonts[1].wrapText(GameCanvas.creditsText, 780, false);
          // Credits start at y 448 and rise 2 pixels per frame until they are fully above the top.
          // With 10 lines of height 20 the block is 210 high, which gives (448+210)/2 = 329
          // frames.
          GameCanvas.creditsY = 448;
          // creditsLines[0] is used as the line count. Each line takes the font's line height plus 1.
          GameCanvas.creditsHeight = GameCanvas.creditsLines[0] * (GameCanvas.fonts[1].getLineHeight() + 1);
          executeAction(1);
        } else
        if(state == 1)
        {
          if(GameCanvas.creditsY > -GameCanvas.creditsHeight)
            GameCanvas.creditsY -= 2;
          else
          {
            executeAction(-2);
            GameCanvas.setLevel(attributes[9]);
            GameCanvas.setEntrance(attributes[10]);
          }
        }
        break;

      case 13:
        if(GameCanvas.gameMode == 2)
        {
          // In game mode 2 a dialog trigger removes itself without showing anything.
          executeAction(-2);
          break;
        }
        if(state == 0)
        {
          GameCanvas.dialogId = attributes[9];
          muted = attributes[10] == 1;
          GameCanvas.queueState(27);
          executeAction(-2);
        }
        break;

      case 14:
        if(state == 0)
        {
          textFrames = 0;
          short stringId = attributes[9];
          textId = stringId;
          int length;
          // One delay per character of string attributes[9], each drawn by GameCanvas.randomRange(5,
          // 10).
          letterDelays = new int[length = GameCanvas.getString(stringId).length()];
          for(int i = 0; i < length; i++)
            letterDelays[i] = GameCanvas.randomRange(5, 10);
          executeAction(1);
        }
        // Nothing in this block advances textFrames in state 1. It moves on once textFrames exceeds
        // 10.
        if(state == 1 && textFrames > 10)
        {
          textFrames = 0;
          executeAction(3);
        }
        if(state == 3)
        {
          // State 3 raises every delay by one per frame and ends after 11 frames. letterDelays is
          // null afterwards, so readers must check for null.
          for(int i = 0; i < letterDelays.length; i++)
            letterDelays[i]++;
          if(++textFrames > 10)
          {
            executeAction(-2);
            letterDelays = null;
          }
        }
        break;

      case 16:
        GameCanvas.cameraMode = 4;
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
          if((GameCanvas.focusActor.flags & 0x40000000) == 0 && collidesWithTarget())
          {
            triggered = true;
            // attributes[5] equal to 1 selects release(false) instead of release(true).
            if(attributes[5] == 1)
            {
              release(false);
              break;
            }
            release(true);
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
            if((other = GameCanvas.findActorById(attributes[i + 10])) != null && (other.type != 1 || GameCanvas.player.hp > 0)
                && pointInRect(other.posX, other.posY, transformCoords(bounds)))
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
            release(true);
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
            if((otherId = attributes[i + 10]) > 0 && (other = GameCanvas.findActorById(otherId)) != null
                && (other.flags & 0x80000000) == 0 && (other.flags & 0x4000000) == 0)
              allGone = false;
          }
          // Same countdown as in case 1, but it drops only on frames where every listed actor is
          // gone.
          if(allGone && --attributes[9] < 0)
          {
            triggered = true;
            release(true);
          }
          break;
        }

        case 5:
          triggered = true;
          if(attributes[5] == 1)
          {
            release(false);
            break;
          }
          release(true);
          break;

        case 7:
          if((GameCanvas.focusActor.flags & 0x40000000) == 0 && collidesWithTarget() && GameCanvas.player.isOnGround())
          {
            triggered = true;
            release(true);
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
              GameCanvas.removeItem(targetId);
            else
            if(action != 8 && action != 5)
            {
              if(action == 9)
              {
                Actor target = GameCanvas.findActorById(attributes[13]);
                if(attributes[14] == 0)
                {
                  GameCanvas.playSoundOnce(28);
                  target.state = 1;
                } else
                if(attributes[14] == 6)
                  target.state = 3;
                else
                {
                  target.state = 2;
                  // The effect is held in statics, so a later trigger replaces a pending one.
                  effectRow = attributes[14];
                  actionTick = 0;
                  effectsLeft = 10;
                }
              } else
              {
                Actor activated;
                // Action 2 passes true to GameCanvas.activate. Any actor it returns is marked with
                // flag 0x20.
                if((activated = GameCanvas.activate(targetId, action == 2)) != null)
                  activated.flags |= 0x20;
              }
            }
          }
          if(action == 8)
            GameCanvas.setHeading(attributes[13]);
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
          // Arming needs the camera target free of bit 0x40000000 and at or past boundingBox[1]
          // vertically.
          if((GameCanvas.focusActor.flags & 0x40000000) == 0 && collidesWithTarget() && GameCanvas.focusActor.posY >= boundingBox[1])
          {
            // Only one camera trigger is active at a time. The previous one is put back to state 0
            // before this one takes over.
            if(GameCanvas.cameraTrigger != null)
            {
              GameCanvas.cameraTrigger.executeAction(0);
              GameCanvas.cameraTrigger = null;
              GameCanvas.cameraMode = 2;
            }
            GameCanvas.cameraTrigger = this;
            state = 1;
            handleEvent(this, 19, 0, 0, 0);
            if(cameraType == 6)
            {
              if(GameCanvas.currentLevel == -1)
              {
                Actor marker = GameCanvas.createObject(58, 30, 0, 0);
                marker.phase = 0;
                marker.animator.play(10, -1);
                marker.posX = (GameCanvas.cameraX + 10) << shift;
                marker.posY = (GameCanvas.cameraY + 240) << shift;
                GameCanvas.cameraMarker = marker;
              }
            } else
            if(cameraType == 5)
            {
              GameCanvas.targetCameraX = attributes[2];
              GameCanvas.targetCameraY = attributes[3];
            }
          }
          // phase is reset on every frame in state 0, so the pass count of types 5 and 6 always
          // starts from 0.
          phase = 0;
          break;

        case 1:
        {
          // Types 4, 5 and 6 stay active after the target leaves the area. The others release the
          // camera when it leaves, but send event 20 only if they still own GameCanvas.cameraTrigger.
          if(cameraType != 4 && cameraType != 5 && cameraType != 6 && !collidesWithTarget())
          {
            if(GameCanvas.cameraTrigger == this)
            {
              GameCanvas.cameraTrigger = null;
              GameCanvas.cameraMode = 2;
              handleEvent(this, 20, 0, 0, 0);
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
            Actor watched = GameCanvas.findActorById(attributes[11]);
            if((watched.flags & 0x2000000) == 0 || (watched.flags & 0xc000000) != 0)
            {
              GameCanvas.cameraTrigger = null;
              GameCanvas.cameraMode = 2;
              executeAction(0);
              handleEvent(this, 20, 0, 0, 0);
              release(false);
              break;
            }
            Actor target = GameCanvas.focusActor;
            int dx = GameCanvas.toPixel(watched.posX - target.posX);
            int dy = GameCanvas.toPixel(watched.posY - target.posY);
            // Within 770 by 390 pixels of the watched actor, the target is framed on the side away
            // from it. Target pixel - 770 when dx is negative, target pixel - 30 otherwise. In
            // both cases the target is 330 pixels below the top edge, before the attributes[9] and
            // attributes[10] offsets.
            if(Math.abs(dx) <= 770 && Math.abs(dy) <= 390)
            {
              if(dx < 0)
              {
                int targetPixelX = GameCanvas.toPixel(target.posX);
                int targetPixelY = GameCanvas.toPixel(target.posY);
                GameCanvas.targetCameraX = targetPixelX - GameCanvas.SCREEN_WIDTH + 30 + attributes[9];
                GameCanvas.targetCameraY = targetPixelY - GameCanvas.FOLLOW_Y + attributes[10];
                GameCanvas.cameraMode = 2;
              } else
              {
                int targetPixelX = GameCanvas.toPixel(target.posX);
                int targetPixelY = GameCanvas.toPixel(target.posY);
                GameCanvas.targetCameraX = targetPixelX - 30 + attributes[9];
                GameCanvas.targetCameraY = targetPixelY - GameCanvas.FOLLOW_Y + attributes[10];
                GameCanvas.cameraMode = 2;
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
                if((angle = GameCanvas.atan2Fixed(dx, dy)) <= 224 && angle >= 32)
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
              int centerX = GameCanvas.toPixel(target.posX) + (dx >> 1);
              int targetPixelY = GameCanvas.toPixel(target.posY);
              GameCanvas.targetCameraX = centerX - 400 + attributes[9];
              GameCanvas.targetCameraY = targetPixelY - GameCanvas.FOLLOW_Y + attributes[10];
              GameCanvas.cameraMode = 2;
            }
            int[] playerArea = GameCanvas.player.transformCoords(GameCanvas.player.bounds);
            // After aiming, the live camera is clamped so the player's box stays at least 15
            // pixels inside the 800-pixel view. The left check breaks early, so only one side
            // applies per frame.
            if(GameCanvas.cameraX > GameCanvas.toPixel(playerArea[0]) - 15)
            {
              GameCanvas.cameraX = GameCanvas.toPixel(playerArea[0]) - 15;
              break;
            }
            if(GameCanvas.cameraX < GameCanvas.toPixel(playerArea[2]) - GameCanvas.SCREEN_WIDTH + 15)
              GameCanvas.cameraX = GameCanvas.toPixel(playerArea[2]) - GameCanvas.SCREEN_WIDTH + 15;
            break;
          }

          case 5:
          {
            GameCanvas.player.scrollDelay = attributes[9];
            if(GameCanvas.player.hasStateFlag(32768) && !GameCanvas.player.cameraLocked)
            {
              GameCanvas.targetCameraX = attributes[2];
              GameCanvas.targetCameraY = attributes[3];
              GameCanvas.cameraX = GameCanvas.targetCameraX;
              GameCanvas.cameraY = GameCanvas.targetCameraY;
              posX = GameCanvas.cameraX << shift;
              posY = GameCanvas.cameraY << shift;
              GameCanvas.player.savedCameraX = GameCanvas.targetCameraX;
              GameCanvas.player.savedCameraY = GameCanvas.targetCameraY;
              GameCanvas.player.cameraLocked = true;
              GameCanvas.scrollStepX = GameCanvas.player.scrollDelay;
              GameCanvas.scrollStepY = GameCanvas.player.scrollDelay;
            }
            addStateFlag(128);
            short repeats = attributes[12];
            short limitX = attributes[5];
            // Once the camera passes attributes[5]: a repeats value of 0 rewinds to the saved
            // camera until the watched actor is gone. Otherwise each pass increments phase, and
            // the pass that makes phase exceed repeats ends the trigger. With repeats 2, the third
            // pass ends it.
            if(GameCanvas.cameraX > limitX)
            {
              if(repeats == 0)
              {
                Actor watched = GameCanvas.findActorById(attributes[11]);
                if((watched.flags & 0x2000000) == 0 || (watched.flags & 0xc000000) != 0)
                {
                  GameCanvas.cameraTrigger = null;
                  GameCanvas.cameraMode = 2;
                  executeAction(0);
                  handleEvent(this, 20, 0, 0, 0);
                  release(true);
                  GameCanvas.scrollStepX = 0;
                  GameCanvas.scrollStepY = 0;
                  GameCanvas.player.cameraLocked = false;
                  GameCanvas.player.scrollDelay = 0;
                  break;
                }
                GameCanvas.player.reset();
                GameCanvas.targetCameraX = GameCanvas.cameraX = GameCanvas.player.savedCameraX;
                GameCanvas.targetCameraY = GameCanvas.cameraY = GameCanvas.player.savedCameraY;
                resetCameraTarget();
                break;
              }
              phase++;
              if(phase > repeats)
              {
                GameCanvas.cameraTrigger = null;
                GameCanvas.cameraMode = 2;
                executeAction(0);
                handleEvent(this, 20, 0, 0, 0);
                release(true);
                break;
              }
              GameCanvas.player.reset();
              GameCanvas.targetCameraX = GameCanvas.cameraX = GameCanvas.player.savedCameraX;
              GameCanvas.targetCameraY = GameCanvas.cameraY = GameCanvas.player.savedCameraY;
              resetCameraTarget();
            }
            break;
          }

          case 6:
          {
            short scrollStep = attributes[9];
            if(GameCanvas.player.isOnGround() && !GameCanvas.player.cameraLocked)
            {
              GameCanvas.targetCameraX = attributes[2];
              GameCanvas.player.savedCameraX = GameCanvas.targetCameraX;
              GameCanvas.player.savedCameraY = GameCanvas.targetCameraY;
              GameCanvas.player.cameraLocked = true;
            }
            addStateFlag(128);
            short repeats = attributes[12];
            short limitX = attributes[5];
            // Type 6 scrolls targetCameraX by attributes[9] every frame and takes the lock only
            // once the player is on the ground.
            GameCanvas.targetCameraX += scrollStep;
            GameCanvas.startShake(0);
            if(GameCanvas.cameraX > limitX)
            {
              if(repeats == 0)
              {
                Actor watched = GameCanvas.findActorById(attributes[11]);
                if((watched.flags & 0x2000000) == 0 || (watched.flags & 0xc000000) != 0)
                {
                  GameCanvas.cameraTrigger = null;
                  GameCanvas.cameraMode = 2;
                  executeAction(-2);
                  handleEvent(this, 20, 0, 0, 0);
                  release(true);
                  GameCanvas.player.cameraLocked = false;
                  GameCanvas.startShake(0);
                  if(GameCanvas.cameraMarker != null)
                  {
                    GameCanvas.cameraMarker.executeAction(-2);
                    GameCanvas.cameraMarker = null;
                  }
                  break;
                }
                GameCanvas.player.reset();
                GameCanvas.targetCameraX = GameCanvas.cameraX = GameCanvas.player.savedCameraX;
                GameCanvas.targetCameraY = GameCanvas.cameraY = GameCanvas.player.savedCameraY;
                resetCameraTarget();
                break;
              }
              phase++;
              if(phase <= repeats)
              {
                GameCanvas.player.reset();
                GameCanvas.targetCameraX = GameCanvas.cameraX = GameCanvas.player.savedCameraX;
                GameCanvas.targetCameraY = GameCanvas.cameraY = GameCanvas.player.savedCameraY;
                resetCameraTarget();
                break;
              }
              // Type 6 removes itself and any marker it made in state 0. Other camera types return
              // to state 0 instead.
              GameCanvas.cameraTrigger = null;
              GameCanvas.cameraMode = 2;
              executeAction(-2);
              handleEvent(this, 20, 0, 0, 0);
              release(true);
              GameCanvas.player.cameraLocked = false;
              GameCanvas.player.scrollDelay = 0;
              GameCanvas.startShake(0);
              if(GameCanvas.cameraMarker != null)
              {
                GameCanvas.cameraMarker.executeAction(-2);
                GameCanvas.cameraMarker = null;
              }
            }
            break;
          }

          default:
          {
            Actor watched = GameCanvas.findActorById(attributes[11]);
            if(watched != null && ((watched.flags & 0x2000000) == 0 || (watched.flags & 0xc000000) != 0))
            {
              GameCanvas.cameraTrigger = null;
              GameCanvas.cameraMode = 2;
              executeAction(0);
              handleEvent(this, 20, 0, 0, 0);
              release(true);
              break;
            }
            // The camera is reset first, then offset by attributes[9] and attributes[10], then
            // clamped. For example, with bit 4 and an area right edge at pixel 2000, a target of
            // 1500 becomes 1200.
            GameCanvas.resetCamera();
            GameCanvas.targetCameraX += attributes[9];
            GameCanvas.targetCameraY += attributes[10];
            // clampMask bits: 1 left, 2 top, 4 right, 8 bottom
            if((clampMask & 1) != 0 && GameCanvas.targetCameraX < GameCanvas.toPixel(area[0]))
              GameCanvas.targetCameraX = GameCanvas.toPixel(area[0]);
            if((clampMask & 4) != 0 && GameCanvas.targetCameraX > GameCanvas.toPixel(area[2]) - GameCanvas.SCREEN_WIDTH)
              GameCanvas.targetCameraX = GameCanvas.toPixel(area[2]) - GameCanvas.SCREEN_WIDTH;
            if((clampMask & 2) != 0 && GameCanvas.targetCameraY < GameCanvas.toPixel(area[1]))
              GameCanvas.targetCameraY = GameCanvas.toPixel(area[1]);
            if((clampMask & 8) != 0 && GameCanvas.targetCameraY > GameCanvas.toPixel(area[3]) - GameCanvas.SCREEN_HEIGHT)
              GameCanvas.targetCameraY = GameCanvas.toPixel(area[3]) - GameCanvas.SCREEN_HEIGHT;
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
      if(GameCanvas.gameMode == 2 && animator.current >= 6 && animator.current <= 13)
        executeAction(-2);
      if(GameCanvas.autoScroll)
      {
        // In demo mode scrollDepth holds the scroll position in pixels. The actor is shown once the
        // player's scrollDepth passes attributes[3]+attributes[8] and removed attributes[10] pixels
        // later.
        scrollDepth = GameCanvas.toPixel(GameCanvas.distanceTravelled);
        if(GameCanvas.player.scrollDepth > attributes[3] + attributes[8])
          enable();
        else
          release(false);
        if(GameCanvas.player.scrollDepth > attributes[3] + attributes[8] + attributes[10])
          executeAction(-2);
      } else
      if(collidesWithTarget())
        phase = 1;
      else
        phase = -1;
      if(animator.current == 0)
      {
        // drawBounds is static scratch, built in fixed point from attributes[7..10] offset by
        // attributes[2] and attributes[3].
        drawBounds[0] = (attributes[7] + attributes[2]) << shift;
        drawBounds[1] = (attributes[8] + attributes[3]) << shift;
        drawBounds[2] = (attributes[9] << shift) + drawBounds[0];
        drawBounds[3] = (attributes[10] << shift) + drawBounds[1];
        if(pointInRect(GameCanvas.player.posX, GameCanvas.player.posY, drawBounds))
          animator.play(1, -1);
      }
      return;

    case 7:
      if(attributes[7] != 1 && attributes[7] == 2)
      {
        animator.palette = paletteIndex;
        if(animator.current == 1)
          startBlink();
        if(phase <= 0 && animator.isDone())
        {
          release(true);
          return;
        }
        if(animator.isDone())
          animator.play(0, -1);
      }
      return;

    case 9:
      updateAction();
      return;

    case 10:
    {
      Actor rider = GameCanvas.player;
      switch(state)
      {
      case 0:
      {
        Actor linked;
        if((linked = GameCanvas.findActorById(attributes[8])) != null)
        {
          linked.setPosition(posX, linked.posY);
          setActionFast(1);
        }
        break;
      }

      case 1:
        // A rider that is airborne and not on animation frame 34 is picked up on contact.
        if(!rider.isOnGround() && rider.animator.current != 34 && rectsOverlap(transformCoords(bounds), rider.transformCoords(rider.bounds)))
        {
          GameCanvas.player.parent = this;
          rider.executeAction(141);
          // + binds tighter than >>, so this is the midpoint of the left and right bounds. The
          // rider is centred on the car and stands on its bottom edge.
          rider.posX = posX + (bounds[0] + bounds[2] >> 1);
          rider.posY = posY + bounds[3];
          animator.play(1, 1);
          setActionFast(2);
        }
        break;

      case 2:
        // attributes[9] of 0 runs the car automatically. Any other value gives manual control in
        // state 7.
        if(attributes[9] == 0)
        {
          setActionFast(3);
          GameCanvas.playSoundOnce(34);
        } else
          setActionFast(7);
        animator.play(0, -1);
        break;

      case 3:
        if(stepTowardsTarget(false, true, true))
        {
          setActionFast(4);
          rider.reset();
        }
        rider.posX = posX + (bounds[0] + bounds[2] >> 1);
        rider.posY = posY + bounds[3];
        break;

      case 4:
        animator.play(0, -1);
        setActionFast(6);
        break;

      case 5:
        if(stepTowardsTarget(false, true, true))
          setActionFast(4);
        break;

      case 7:
      {
        velY = 0;
        int speed = 200 << GameConstants.shift;
        // Key 2 moves down and key 1 up. Down wins when both are held.
        if(GameCanvas.isKeyDown(2))
          velY = speed;
        else
        if(GameCanvas.isKeyDown(1))
          velY = -speed;
        if(GameCanvas.isKeyPressed(1) || GameCanvas.isKeyPressed(2))
          GameCanvas.playSoundOnce(34);
        // The sign of attributes[7] gives the direction of the far end from attributes[3]. Only
        // the far end releases the rider (action 3) and moves to state 6. The near end just stops
        // the car.
        if(attributes[7] < 0)
        {
          if(velY > 0 && posY >= attributes[3] << GameConstants.shift)
          {
            velY = 0;
            posY = attributes[3] << GameConstants.shift;
          } else
          if(velY < 0 && posY <= (attributes[3] + attributes[7]) << GameConstants.shift)
          {
            velY = 0;
            posY = (attributes[3] + attributes[7]) << GameConstants.shift;
            GameCanvas.player.executeAction(3);
            state = 6;
          }
        } else
        if(attributes[7] > 0)
        {
          if(velY > 0 && posY >= (attributes[3] + attributes[7]) << GameConstants.shift)
          {
            velY = 0;
            posY = (attributes[3] + attributes[7]) << GameConstants.shift;
            GameCanvas.player.executeAction(3);
            state = 6;
            GameCanvas.player.posY += Tuning.ladderExitOffset;
            return;
          }
          if(velY < 0 && posY <= attributes[3] << GameConstants.shift)
          {
            velY = 0;
            posY = attributes[3] << GameConstants.shift;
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
      if(GameCanvas.player.hp > 0)
      {
        if(state == 0)
        {
          if(GameCanvas.autoScroll)
          {
            int[] area = new int[4];
            // In demo mode the pickup area comes from attributes[7..10] plus the animator offset,
            // not from bounds.
            area[0] = (attributes[7] << shift) + (animator.x << shift);
            area[1] = (attributes[8] << shift) + (animator.y << shift);
            area[2] = area[0] + (attributes[9] << shift);
            area[3] = area[1] + (attributes[10] << shift);
            if(collidesWith(area))
              state = stageRun;
            return;
          }
          if(rectsOverlap(transformCoords(bounds), GameCanvas.player.transformCoords(GameCanvas.player.bounds)))
          {
            state = stageRun;
            return;
          }
        } else
        {
          // The item is told apart by animation frame: 1 adds a coin, 13 adds ten and 3 heals 50.
          // state moves to stageEnd in the same frame, so the reward is given once.
          if(state == stageRun)
          {
            if(animator.current == 1)
            {
              GameCanvas.coins++;
              GameCanvas.playSoundOnce(11);
            } else
            if(animator.current == 13)
            {
              GameCanvas.coins += 10;
              GameCanvas.playSoundOnce(11);
            } else
            if(animator.current == 3)
            {
              GameCanvas.player.addHealth(50);
              GameCanvas.playSoundOnce(11);
            }
            state = stageEnd;
            animator.play(2, 1);
            velY = 0;
            velX = 0;
            return;
          }
          if(state == stageEnd && animator.isDone())
            release(true);
        }
      }
      return;

    case 21:
      trySpawn();
      return;

    case 23:
      checkAttackPenalty();
      return;

    case 24:
      if(GameCanvas.autoScroll)
      {
        updateSequence();
        return;
      }
      if(animator.isDone())
      {
        // Finishing on frames 1, 11 or 9 removes the actor. Frame 12 chains into 11 and starts the
        // parent's animation, so parent must be set.
        if(animator.current != 1 && animator.current != 11 && animator.current != 9)
        {
          if(animator.current == 12)
          {
            GameCanvas.playSoundOnce(33);
            animator.play(11, 1);
            parent.animator.play(1, 1);
          }
          return;
        }
        release(true);
      }
      return;

    case 26:
      if(GameCanvas.autoScroll)
        updateAttackState();
      // Kind 26 exists only in auto-scroll levels; elsewhere it does nothing.
      return;

    case 28:
      switch(state)
      {
      case 0:
        break;

      case 3:
      case 4:
        if(rectsOverlap(GameCanvas.player.boundingBox, boundingBox))
        {
          GameCanvas.player.weapon = attributes[7];
          executeAction(-2);
          GameCanvas.playSoundOnce(38);
        }
        break;

      case 5:
        if(animator.isDone())
        {
          state = 3;
          animator.play(10 + attributes[7], -1);
          addStateFlag(4096);
          addStateFlag(1024);
        }
        advancePhysics();
        break;

      default:
        break;
      }
      return;

    case 29:
      GameCanvas.moveFollowers();
      return;

    case 30:
      updateApproach();
      return;

    case 31:
      checkActivate();
      return;

    case 32:
      updateWalk();
      return;

    case 34:
      attackNearby();
      return;

    case 35:
      updateAlert();
      return;

    case 36:
      updateState();
      return;

    case 38:
      updatePatrol();
      return;

    case 39:
      if(subKind == 1)
      {
        if(animator.current == 1 && animator.isDone())
        {
          subKind = 0;
          parent = null;
          addStateFlag(8);
        }
      } else
      if(GameCanvas.boss != null && GameCanvas.boss.state == 39)
      {
        int[] reach = GameCanvas.boss.transformCoords(GameCanvas.boss.bounds);
        int bossOffsetX = GameCanvas.boss.animator.sprite.getOffsetX(GameCanvas.boss.animator.current, GameCanvas.boss.animator.frame);
        int bossOffsetY = GameCanvas.boss.animator.sprite.getOffsetY(GameCanvas.boss.animator.current, GameCanvas.boss.animator.frame);
        // The boss's reach box is shifted by the current animation offset and mirrored when
        // it faces away.
        if(GameCanvas.boss.isFacingAway())
        {
          reach[0] -= bossOffsetX << GameConstants.shift;
          reach[2] -= bossOffsetX << GameConstants.shift;
        } else
        {
          reach[0] += bossOffsetX << GameConstants.shift;
          reach[2] += bossOffsetX << GameConstants.shift;
        }
        reach[1] += bossOffsetY << GameConstants.shift;
        reach[3] += bossOffsetY << GameConstants.shift;
        int[] own = transformCoords(fillBounds(new int[4]));
        // A grab needs this actor to be below the boss. The new grab effect and this actor
        // point at each other through parent.
        if(posY > GameCanvas.boss.posY && rectsOverlap(reach, own))
        {
          subKind = 1;
          Actor grabbed = GameCanvas.createObject(24, 30, posX, posY);
          grabbed.animator.play(12, 1);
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
        if(animator.isDone())
        {
          state = 0;
          animator.play(0, 1);
          cooldownTimer = attributes[7];
        }
        break;

      case 5:
        if(cooldownTimer > 0)
        {
          // timer counts down by GameCanvas.frameDelta and may end below zero.
          cooldownTimer -= GameCanvas.frameDelta;
          break;
        }
        state = 3;
        animator.play(1, 1);
        GameCanvas.playSoundOnce(34);
        break;

      default:
        break;
      }
      return;

    case 49:
      // projectile, behaviour chosen by mode
      if(state != 20)
      {
        switch(subKind)
        {
        case 0:
          // targetTypeMask is static and shared by all projectiles, so each mode sets it right
          // before findTarget to match this projectile.
          targetTypeMask = 99622496878684544L;
          findTarget(damage);
          if(isOffScreen(0))
          {
            executeAction(-2);
            return;
          }
          break;

        case 3:
          if(parent.type == 1)
          {
            targetTypeMask = 99622496878684544L;
            findTarget(damage);
            if(isOffScreen(0))
            {
              executeAction(-2);
              return;
            }
            break;
          }
          targetTypeMask = 2L;
          findTarget(10);
          break;

        case 4:
          targetTypeMask = 99622496878684544L;
          findTarget(damage);
          if(animator.isDone())
            executeAction(-2);
          break;

        case 5:
          targetTypeMask = 99622496878684544L;
          findTarget(100);
          if(animator.isDone())
            executeAction(-2);
          break;

        case 6:
        case 8:
        case 9:
          targetTypeMask = 2L;
          findTarget(10);
          if(isOffScreen(0))
          {
            executeAction(-2);
            return;
          }
          break;

        case 7:
          targetTypeMask = 2L;
          findTarget(10);
          if(state == 1 && animator.isDone())
          {
            state = 4;
            animator.play(4, -1);
          } else
          if(state == 4)
          {
            if(cooldownTimer > 0)
              cooldownTimer -= GameCanvas.frameDelta;
            else
            {
              state = 20;
              animator.play(5, 1);
            }
          } else
          if(state == 20 && animator.isDone())
          {
            executeAction(-2);
            return;
          }
          if(parent != null)
          {
            travelSpeed = parent.travelSpeed;
            velX = parent.velX;
            velY = parent.velY;
            accelX = parent.accelX;
            accelY = parent.accelY;
          }
          break;

        case 10:
          targetTypeMask = 2L;
          findTarget(15);
          break;

        case 11:
          targetTypeMask = 2L;
          findTarget(15);
          // Limits are applied only while limitTimer is nonzero. Mode 12 resets limitTimer to 0 on
          // resume, so a projectile pauses at a limit at most once. A minX of -1 means no
          // horizontal limit, and a minY of -1 means no vertical one.
          if(limitTimer != 0)
          {
            if(minX != -1)
            {
              if(posX < minX)
                posX = minX;
              else
              if(posX > maxX)
                posX = maxX;
              if(posX != minX && posX != maxX)
                break;
              // On reaching a horizontal limit, the vertical speed is kept so mode 12 can restore
              // it once the cooldown has counted down by GameCanvas.frameDelta.
              savedVelY = velY;
              reset();
              limitTimer = 1000;
              subKind = 12;
              break;
            }
            if(minY != -1)
            {
              if(posY < minY)
                posY = minY;
              else
              if(posY > maxY)
                posY = maxY;
              if(posY != minY && posY != maxY)
                break;
              savedVelX = velX;
              reset();
              subKind = 12;
              limitTimer = 1000;
            }
          }
          break;

        case 12:
          limitTimer -= GameCanvas.frameDelta;
          if(limitTimer < 0)
          {
            if(minX != -1)
              velY = savedVelY;
            else
            if(minY != -1)
              velX = savedVelX;
            limitTimer = 0;
            subKind = 11;
          }
          break;

        case 14:
          targetTypeMask = 2L;
          findTarget(10);
          if(animator.isDone())
            executeAction(-2);
          break;

        case 15:
        case 16:
          targetTypeMask = 2L;
          findTarget(10);
          break;

        default:
          break;
        }
      } else
      {
        if(3 == subKind && animator.current == 9)
        {
          // For a player-owned projectile in mode 3, damage follows the current weapon level from
          // LevelTable.attackPower.
          if(parent.type == 1)
          {
            targetTypeMask = 99622496878684544L;
            findTarget(LevelTable.attackPower[Player.laserLevel]);
          } else
          {
            GameCanvas.startShake(2);
            if(animator.isDone())
              GameCanvas.startShake(0);
          }
        } else
        if(5 == subKind)
        {
          targetTypeMask = 99622496878684544L;
          findTarget(100);
        } else
        if(1 == subKind)
        {
          targetTypeMask = 2L;
          findTarget(10);
        }
        if(animator.isDone())
          executeAction(-2);
      }
      // Every projectile, whatever its mode, is also removed when isOffScreen passes. The argument
      // is 400 with no parent and 1600 with one.
      if(isOffScreen(parent == null ? 400 : 1600))
        executeAction(-2);
      return;

    case 50:
      if(animator.isDone())
      {
        if(parent != null && parent.type == 11)
          ((Enemy) parent).hitEffect = null;
        executeAction(-2);
      }
      return;

    case 52:
      updateIdle();
      return;

    case 55:
      if(animator.isDone() || isOffScreen(0))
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

   public final void updateActionTimers() {
      boolean actionEnded = false;
      this.actionTimer += GameCanvas.frameDelta;
      this.shotTimer += GameCanvas.frameDelta;
      this.comboTimer += GameCanvas.frameDelta;
      this.spawnTimer += GameCanvas.frameDelta;
      this.lungeTimer += GameCanvas.frameDelta;
      // With a row and a nonzero column 2, the action ends once actionTimer reaches that value;
      // otherwise the end depends on animator.isDone().
      if (this.actionRow != -1 && this.getAnimValue(2) != 0) {
         actionEnded = this.actionTimer >= this.getAnimValue(2);
      } else if (this.animator != null && this.animator.isDone()) {
         actionEnded = true;
      }

      // A pendingAction value takes priority over the row's follow-up in column 4. A follow-up
      // of -1 means the action continues.
      if (actionEnded && this.pendingAction != -1) {
         executeAction(this.pendingAction);
      } else if (actionEnded && this.actionRow != -1 && this.getAnimValue(4) != -1) {
         executeAction(this.getAnimValue(4));
      }

   }

   final int getAnimValue(int index) {
      // Columns of a row: 0 is the action id matched in setAction, 1 the animation code, 2 the
      // limit compared with actionTimer, 3 the value passed to setSpeed, 4 the follow-up action or
      // -1. actionTableId and actionRow must both be other than -1 here, or the index throws.
      return GameCanvas.actionTables[actionTableId][actionRow][index];
   }

   /**
    * While this runs, state still holds the outgoing action, because setAction replaces it only
    * further down. The kind 1 checks rely on that.
    */
   final void executeAction(int action) {
      if (this.type == 1) {
         if (isMoveCode(action)) {
            this.addStateFlag(2097152);
         }

         // Flag 2097152 survives a change from state 2 to action 3. Any other non-move action
         // clears it together with climbTopY and climbBottomY.
         if (!isMoveCode(action) && (action != 3 || this.state != 2)) {
            this.removeStateFlag(2097152);
            this.climbTopY = 0;
            this.climbBottomY = 0;
         }

         if (action != 134) {
            this.removeStateFlag(4194304);
         }

         if (action == 3 && this.state != 119 || action == 101 || isMoveCode(action)) {
            GameCanvas.player.fallStartY = this.posY;
         }
         // Player.scene is created on first need and reused after that.
         if (this.active && this.type == 1 && GameCanvas.pathNodes[GameCanvas.player.nodeIndex + 3] == 3) {
            if (Player.scene == null) {
               Player.scene = new Animator(GameCanvas.sprites[25], 0, 0);
            }

            if (Player.scene.isDone()) {
               ((Actor) GameCanvas.player).savedX = GameCanvas.toPixel(GameCanvas.pathSlots[GameCanvas.player.nodeLink + 4]);
               ((Actor) GameCanvas.player).savedY = GameCanvas.toPixel(GameCanvas.pathSlots[GameCanvas.player.nodeLink + 5]);
               Player.scene.play(0, 1);
               if (action != 113 && action != 121 && this.state != 113 && this.state != 121) {
                  GameCanvas.playSoundOnce(35);
               }
            }
         }

         if (!GameCanvas.autoScroll && GameCanvas.player.isOnGround() && this.type == 1) {
            Actor cur = actorLists[1];

            // initCoords runs before the loop so player.boundingBox is current for every overlap
            // test. The loop walks actorLists[1] through nextInList[1].
            for(GameCanvas.player.initCoords(); cur != null; cur = cur.nextInList[1]) {
               if (cur.type == 9 && cur.animator.current == 10) {
                  int[] box = cur.boundingBox;
                  cur.fillBounds(box);
                  if (rectsOverlap(cur.transformCoords(box), GameCanvas.player.boundingBox)) {
                     cur.animator.play(12, 1);
                  }
               }
            }
         }
      }

      // Clearing pendingAction first makes setAction use the given action; updateActionTimers already
      // passes the pending value in as that action.
      this.pendingAction = -1;
      this.setAction(action);
      int loops;
      if (this.actionRow != -1) {
         int animCode = this.getAnimValue(1);
         // A change from a walk state into state 5 uses animation code 22 instead of the row's
         // code.
         if (this.type == 1 && isWalkCode(this.prevState) && this.state == 5) {
            animCode = 22;
         }

         // loops is -1 when column 2 is non-negative and either nonzero or paired with no
         // follow-up; otherwise it is 1.
         if ((this.getAnimValue(2) != 0 || this.getAnimValue(4) == -1) && this.getAnimValue(2) >= 0) {
            loops = -1;
         } else {
            loops = 1;
         }

         // -2 sets flag bit 8 without starting an animation. While bit 8 is set, every code except
         // -1 is passed on.
         if (animCode == -2) {
            this.flags |= 8;
         } else if ((this.flags & 8) != 0 && animCode != -1) {
            this.playAnimCode(animCode, loops);
         } else if (animCode == -3) {
            this.flags &= -9;
         } else if (animCode != -4) {
            this.playAnimCode(animCode, loops);
         }
      }

      // State -2 ends the actor through release(true). The parent bookkeeping applies only when no
      // row matched -2.
      if (this.state == -2) {
         if (this.actionRow == -1) {
            this.flags |= 8;
            if ((this.type == 14 || this.type == 25 || this.type == 54 || this.type == 16 || this.type == 33 && this.mode == 3) && this.parent != null) {
               // The parent's childCount drops once per removed child of these kinds and never
               // goes below 0.
               --this.parent.childCount;
               if (this.parent.childCount < 0) {
                  this.parent.childCount = 0;
               }
            }
         }

         release(true);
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
      if (this.state != 123 && this.state != 125 && this.state != 124 && this.state != 115 && this.state != 116 && this.state != 117 && this.state != 141) {
         return false;
      }

      return true;
   }

   private void playAnimCode(int animCode, int loops) {
      // This must run before animator.play below, because it compares against the animation still
      // playing. If that animation stays, the offsets are stored with 8 fractional bits (3 becomes
      // 768); a switch resets both to 0.
      if (this.hasStateFlag(256)) {
         if (animCode != this.animator.current) {
            this.frameOffsetX = 0;
            this.frameOffsetY = 0;
         } else {
            this.frameOffsetX = this.computeOffsetX() << shift;
            this.frameOffsetY = this.computeOffsetY() << shift;
         }
      }

      if (this.type == 1) {
         if (this.type == 1 && !paused) {
            // When not paused, an aimSector above 5 is cut to 3 outside these states, and the next
            // check does the same for 113. So only 119, 115, 116, 136 and 120 keep 6 for their own
            // end frame.
            if (this.aimSector > 5 && this.state != 119 && this.state != 115 && this.state != 116 && this.state != 136 && this.state != 113 && this.state != 120) {
               this.aimSector = 3;
            }

            if (this.aimSector > 5 && this.state == 113) {
               this.aimSector = 3;
            }
         }

         // sub is a local copy; the branches below remap it without touching aimSector.
         int sub = this.aimSector;
         if (this.state == 113) {
            if (this.weapon == 1) {
               if (this.aimSector == 3) {
                  this.animator.play(95, loops);
               } else if (this.aimSector == 2 || this.aimSector == 1) {
                  this.animator.play(96, loops);
               } else if (this.aimSector != 4 && this.aimSector != 5) {
                  this.animator.play(97 - this.aimSector, loops);
               } else {
                  this.animator.play(98, loops);
               }
            } else if (this.aimSector == 3) {
               this.animator.play(39, loops);
            } else if (this.aimSector != 4 && this.aimSector != 5) {
               this.animator.play(42 - this.aimSector, loops);
            } else {
               this.animator.play(43, loops);
            }
         } else if (this.state == 0 && paused) {
            if (this.weapon == 1) {
               if (this.aimSector == 3) {
                  this.animator.play(95, loops);
               } else if (this.aimSector != 2 && this.aimSector != 1) {
                  this.animator.play(97 - this.aimSector, loops);
               } else {
                  this.animator.play(96, loops);
               }
            } else if (this.aimSector == 3) {
               this.animator.play(39, loops);
            } else {
               this.animator.play(42 - this.aimSector, loops);
            }
         } else if (this.state == 106 && paused) {
            this.animator.play(106, loops);
         } else if (this.state == 121 && this.weapon == 1) {
            this.animator.play(95, loops);
         } else if (this.state == 107 && paused) {
            this.animator.play(104, loops);
         } else if (this.state == 108 && paused) {
            this.animator.play(108, loops);
         } else {
            if (this.state == 119) {
               if (this.aimSector == 5) {
                  sub = 4;
               }

               if (this.weapon == 1) {
                  if (this.aimSector == 6) {
                     this.animator.play(106, loops);
                  } else if (this.aimSector == 1 || this.aimSector == 2) {
                     this.animator.play(103, loops);
                  } else {
                     // For example, aimSector 3 gives 104, and 5 (mapped to sub 4) gives 105.
                     this.animator.play(102 + sub - 1, loops);
                  }
               } else if (this.aimSector == 6) {
                  this.animator.play(52, loops);
               } else if (this.aimSector == 1 || this.aimSector == 2) {
                  this.animator.play(91, loops);
               } else {
                  // For example, aimSector 3 gives 50, and 4 or 5 gives 51.
                  this.animator.play(47 + sub, loops);
               }
            } else if (this.state == 115) {
               // aimSector 2, 3 and 4 or 5 map to 1, 2 and 3, so 4 or 5 gives animation 114 in
               // stance 1 and 60 otherwise.
               if (this.aimSector == 2) {
                  sub = 1;
               } else if (this.aimSector == 3) {
                  sub = 2;
               } else if (this.aimSector == 4 || this.aimSector == 5) {
                  sub = 3;
               }

               if (this.weapon == 1) {
                  if (this.aimSector == 6) {
                     this.animator.play(115, loops);
                  } else {
                     this.animator.play(111 + sub, loops);
                  }
               } else if (this.aimSector == 6) {
                  this.animator.play(61, loops);
               } else {
                  this.animator.play(57 + sub, loops);
               }
            } else if (this.state == 116) {
               if (this.weapon == 1) {
                  // With a parent of kind 10 in state 7, the end frame is used regardless of
                  // aimSector and the method returns early.
                  if (GameCanvas.player.parent != null && GameCanvas.player.parent.type == 10 && GameCanvas.player.parent.state == 7) {
                     this.animator.play(115, loops);
                     return;
                  }

                  if (this.aimSector == 2) {
                     sub = 1;
                  } else if (this.aimSector == 3) {
                     sub = 2;
                  } else if (this.aimSector == 4 || this.aimSector == 5) {
                     sub = 3;
                  }

                  if (this.aimSector == 6) {
                     this.animator.play(115, loops);
                  } else {
                     this.animator.play(111 + sub, loops);
                  }
               } else {
                  if (GameCanvas.player.parent != null && GameCanvas.player.parent.type == 10 && GameCanvas.player.parent.state == 7) {
                     this.animator.play(61, loops);
                     return;
                  }

                  if (this.aimSector == 2) {
                     sub = 1;
                  } else if (this.aimSector == 3) {
                     sub = 2;
                  } else if (this.aimSector == 4 || this.aimSector == 5) {
                     sub = 3;
                  }

                  if (this.aimSector == 6) {
                     this.animator.play(61, loops);
                  } else {
                     this.animator.play(57 + sub, loops);
                  }
               }
            } else if (paused && this.state == 123) {
               // This remaps the field rather than sub, so the reduced aimSector stays on the actor
               // after this call. The same holds for states 141 and 132.
               if (this.aimSector == 2) {
                  this.aimSector = 1;
               } else if (this.aimSector == 3) {
                  this.aimSector = 2;
               } else if (this.aimSector == 4 || this.aimSector == 5) {
                  this.aimSector = 3;
               }

               if (this.weapon == 1) {
                  if (this.aimSector == 6) {
                     this.animator.play(115, 1);
                  } else {
                     this.animator.play(111 + this.aimSector, 1);
                  }
               } else if (this.aimSector == 6) {
                  this.animator.play(61, 1);
               } else {
                  this.animator.play(57 + this.aimSector, 1);
               }
            } else if (paused && this.state == 141) {
               if (this.weapon == 1) {
                  if (GameCanvas.player.parent != null && GameCanvas.player.parent.type == 10 && GameCanvas.player.parent.attributes[9] == 1) {
                     this.animator.play(115, loops);
                     return;
                  }

                  if (this.aimSector == 2) {
                     this.aimSector = 1;
                  } else if (this.aimSector == 3) {
                     this.aimSector = 2;
                  } else if (this.aimSector == 4 || this.aimSector == 5) {
                     this.aimSector = 3;
                  }

                  if (this.aimSector == 6) {
                     this.animator.play(115, 1);
                  } else {
                     this.animator.play(111 + this.aimSector, 1);
                  }
               } else {
                  if (GameCanvas.player.parent != null && GameCanvas.player.parent.type == 10 && GameCanvas.player.parent.attributes[9] == 1) {
                     this.animator.play(61, loops);
                     return;
                  }

                  if (this.aimSector == 2) {
                     this.aimSector = 1;
                  } else if (this.aimSector == 3) {
                     this.aimSector = 2;
                  } else if (this.aimSector == 4 || this.aimSector == 5) {
                     this.aimSector = 3;
                  }

                  if (this.aimSector == 6) {
                     this.animator.play(61, 1);
                  } else {
                     this.animator.play(57 + this.aimSector, 1);
                  }
               }
            } else if (paused && this.state == 132) {
               if (this.aimSector == 2) {
                  this.aimSector = 1;
               } else if (this.aimSector == 3) {
                  this.aimSector = 2;
               } else if (this.aimSector == 4 || this.aimSector == 5) {
                  this.aimSector = 3;
               }

               if (this.weapon == 1) {
                  if (this.aimSector == 6) {
                     this.animator.play(120, 1);
                  } else {
                     this.animator.play(116 + this.aimSector, 1);
                  }
               } else if (this.aimSector == 6) {
                  this.animator.play(66, 1);
               } else {
                  this.animator.play(62 + this.aimSector, 1);
               }
            } else if (this.state == 136) {
               if (this.aimSector == 5) {
                  sub = 4;
               } else if (this.aimSector == 2) {
                  sub = 1;
               } else if (this.aimSector == 3) {
                  sub = 2;
               } else if (this.aimSector == 4 || this.aimSector == 5) {
                  sub = 3;
               }

               if (this.weapon == 1) {
                  if (this.aimSector == 6) {
                     this.animator.play(120, loops);
                  } else {
                     this.animator.play(116 + sub, loops);
                  }
               } else if (this.aimSector == 6) {
                  this.animator.play(66, loops);
               } else {
                  this.animator.play(62 + sub, loops);
               }
            } else if ((this.state == 3 || this.state == 2) && paused) {
               if (this.aimSector == 5) {
                  sub = 4;
               }

               if (this.weapon == 1) {
                  if (this.aimSector == 6) {
                     this.animator.play(106, 1);
                  } else if (this.aimSector == 1 && this.aimSector == 2) {
                     this.animator.play(103, 1);
                  } else {
                     this.animator.play(102 + sub, 1);
                  }
               } else if (this.aimSector == 6) {
                  this.animator.play(52, 1);
               } else if (this.aimSector == 1 && this.aimSector == 2) {
                  this.animator.play(91, 1);
               } else {
                  this.animator.play(47 + sub, 1);
               }
            } else if (this.state == 1 && paused) {
               if (this.weapon == 1) {
                  this.animator.play(107, loops);
               } else {
                  this.animator.play(53, loops);
               }
            } else if (this.state == 114) {
               if (this.weapon == 1) {
                  if (this.aimSector == 3) {
                     this.animator.play(95, loops);
                  } else {
                     this.animator.play(97 - this.aimSector, loops);
                  }
               } else if (this.aimSector == 3) {
                  this.animator.play(39, loops);
               } else {
                  this.animator.play(42 - this.aimSector, loops);
               }
            } else if (this.state != 118 && (this.state != 102 || !paused)) {
               if (this.state == 117) {
                  if (this.weapon == 1) {
                     this.animator.play(111, loops);
                  } else {
                     this.animator.play(57, loops);
                  }
               } else if (this.state == 111) {
                  this.animator.play(5, loops);
               } else {
                  this.animator.play(animCode, loops);
               }
            } else {
               // Here aimSector is capped at 3 on the actor itself.
               if (this.state == 102 && paused) {
                  loops = 1;
               }

               if (this.aimSector > 3) {
                  this.aimSector = 3;
               }

               if (this.weapon == 1) {
                  if (this.aimSector == 3) {
                     this.animator.play(99, loops);
                  } else if (this.aimSector != 1 && this.aimSector != 2) {
                     this.animator.play(101, loops);
                  } else {
                     this.animator.play(100, loops);
                  }
               } else if (this.aimSector == 3) {
                  this.animator.play(44, loops);
               } else if (this.aimSector != 1 && this.aimSector != 2) {
                  this.animator.play(46, loops);
               } else {
                  this.animator.play(45, loops);
               }
            }
         }
      } else if (this.type == 25) {
         // For kind 25, variant == 1 selects the animation three ids further on, so 4 becomes 7.
         if (this.variant == 1) {
            animCode += 3;
         }
         this.animator.play(animCode, loops);
      } else {
         this.animator.play(animCode, loops);
      }

   }

   public final void setAction(int newAction) {
      // Event 18 reports the outgoing state before anything changes, and event 10 at the end
      // reports the new one.
      onEvent(18, this.state);
      this.actionTimer = 0;
      if (this.pendingAction != -1) {
         newAction = this.pendingAction;
      }

      int idx = -1;
      if (this.actionTableId != -1) {
         // The first row whose column 0 equals the target wins. No match, or actionTableId -1, leaves
         // actionRow at -1 and speed at 0.
         for(int k = 0; k < GameCanvas.actionTables[this.actionTableId].length; ++k) {
            if (GameCanvas.actionTables[this.actionTableId][k][0] == newAction) {
               idx = k;
               break;
            }
         }
      }

      this.actionRow = idx;
      if (this.actionRow != -1) {
         // The speed is stored with 8 fractional bits, so 2 becomes 512.
         this.setSpeed(this.getAnimValue(3) << shift);
      } else {
         this.setSpeed(0);
      }

      this.prevState = this.state;
      this.state = newAction;
      onEvent(10, newAction);
   }

   /**
    * This skips events, row lookup and setSpeed, so actionTimer and the speed still belong to the
    * previous action.
    */
   public final void setActionFast(int newAction) {
      this.actionTimer = 0;
      this.prevState = this.state;
      this.state = newAction;
   }

   public final void updateFacing() {
      int dirIdx;
      // With travelSpeed >= 0 the actor turns by angle toward the player. Otherwise velX keeps its
      // magnitude and takes its sign from the player's side. At equal x the actor ends up
      // unflipped.
      if (this.travelSpeed >= 0) {
         if (GameCanvas.player.posX < this.posX) {
            this.moveAngle = GameCanvas.angleHalf;
         } else {
            this.moveAngle = 0;
         }

         if ((dirIdx = this.moveAngle % GameCanvas.anglePeriod) <= GameCanvas.angleThreeQuarter && dirIdx >= GameCanvas.angleQuarter) {
            setFlipped(true);
         } else {
            this.setFlipped(false);
         }
      } else if (GameCanvas.player.posX < this.posX) {
         this.velX = -Math.abs(this.velX);
         this.setFlipped(true);
      } else {
         this.velX = Math.abs(this.velX);
         this.setFlipped(false);
      }

   }

   public final boolean isFacingAway() {
      // Equal x counts as neither side, so this returns false.
      if (GameCanvas.player.posX < this.posX && this.isFlipped() || GameCanvas.player.posX > this.posX && !this.isFlipped()) {
         return true;
      }

      return false;
   }

   public final void aimAtPlayer() {
      // This aims at the horizontal centre of the player's box and at boundingBox[1]. The
      // atan2Fixed result is scaled by 360/256 to degrees (64 becomes 90), which setHeading
      // converts back to angle units.
      setHeading(GameCanvas.atan2Fixed((GameCanvas.player.boundingBox[0] + GameCanvas.player.boundingBox[2]) / 2 - this.posX, GameCanvas.player.boundingBox[1] - this.posY) * 360 / GameCanvas.fullAngle);
      this.setVelocity(this.travelSpeed, this.moveAngle);
   }

   public final void faceTarget(Actor target) {
      if (target.posX < this.posX) {
         this.setFlipped(true);
      } else {
         this.setFlipped(false);
      }

   }

   public final boolean canSee(Actor other) {
      // This is the same side test as isFacingAway and succeeds at once.
      if (other.posX < this.posX && this.isFlipped() || other.posX > this.posX && !this.isFlipped()) {
         return true;
      }

      // Only an edge strictly inside this box counts; matching edges do not.
      if ((other.boundingBox[0] > this.boundingBox[0] && other.boundingBox[0] < this.boundingBox[2] || other.boundingBox[2] > this.boundingBox[0] && other.boundingBox[2] < this.boundingBox[2])) {
         int sector;
         // + binds tighter than >>, so the other box's midpoint is that of rows 1 and 3. Only
         // sectors 0 and 6 count.
         if ((sector = Player.angleToSector(GameCanvas.atan2Fixed(other.posX - this.posX, this.boundingBox[1] - (other.boundingBox[1] + other.boundingBox[3] >> 1)) * 360 >> 8)) == 0 || sector == 6) {
            return true;
         }
      }

      return false;
   }

   public final void setHeading(int heading) {
      // For example, 90 degrees becomes fullAngle / 4, rounded down by integer division.
      this.moveAngle = heading * GameCanvas.fullAngle / 360;
      if (this.moveAngle <= GameCanvas.angleThreeQuarter && this.moveAngle >= GameCanvas.angleQuarter) {
         this.setFlipped(true);
      } else {
         setFlipped(false);
      }

   }

   public final Actor findTarget(int hitDamage) {
      Actor found = null;
      this.updateBoundsSlot();

      Actor cur = actorLists[3];
      // next is read first so the continue branches can skip an actor without losing the rest of
      // the chain. The chain starts at actorLists[3] and runs through nextInList[3].
      while (cur != null) {
         Actor next = cur.nextInList[3];
         int[] box = new int[]{0, 0, 0, 0};
         // only kinds whose bit is set in targetTypeMask are tested
         if (cur.type < 64 && (1L << cur.type & targetTypeMask) != 0L && cur != this) {
            switch(cur.type) {
            case 33:
               if (cur.hasStateFlag(Integer.MIN_VALUE)) {
                  cur = next;
                  continue;
               }

               // Kind 33 is first tested on part 2 with its own event, then box is replaced by
               // part 1 for the shared test below, so one call can send it two events.
               cur.fillBoundsAt(box, 2);
               cur.transformBounds(box);
               if (rectsOverlap(box, hitRect)) {
                  cur.handleEvent(this, 0, this.posX, this.posY, hitDamage);
               }

               cur.fillBoundsAt(box, 1);
               cur.transformBounds(box);
               break;
            case 37:
               cur.fillBoundsAt(box, 0);
               cur.transformBounds(box);
               // Kind 37 is tested only when its part 0 box is wider or taller than 512: 600 by
               // 100 is tested, 512 by 512 is skipped.
               if (box[2] - box[0] <= 512 && box[3] - box[1] <= 512) {
                  cur = next;
                  continue;
               }
               break;
            case 41:
               if (cur.health <= 0) {
                  cur = next;
                  continue;
               }

               cur.computeFrameBounds(box, 0);
               cur.transformBounds(box);
               break;
            case 49:
               cur = next;
               continue;
            case 54:
               if (cur.health <= 0) {
                  cur = next;
                  continue;
               }

               cur.computeFrameBounds(box, 0);
               cur.transformBounds(box);
               break;
            default:
               cur.initCoords();
               box = cur.transformCoords(cur.bounds);
            }

            if (cur.type < 64 && (1L << cur.type & targetTypeMask) != 0L) {
               if (cur != this && rectsOverlap(box, hitRect)) {
                  // Overlapping actors in states 20 to 22, in state -2 or with flag bit 8 get no
                  // event and are not returned.
                  if (cur.isJumping() || cur.state == -2 || cur.hasStateFlag(8)) {
                     cur = next;
                     continue;
                  }

                  cur.handleEvent(this, 0, this.posX, this.posY, hitDamage);
                  // Every overlapping actor gets handleEvent, but only the last one in list order
                  // is returned.
                  found = cur;
               }
            }
         }

         cur = next;
      }

      // Both masks are zeroed before the only return, so callers must set targetTypeMask again
      // before each call; with a zero mask nothing is tested and null is returned.
      collisionMask22 = 0L;
      targetTypeMask = 0L;
      return found;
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
      this.slideSpeed = this.applyHeadingSign(offset * 3 >> 2);
   }

   public final int applyHeadingSign(int value) {
      // Adding anglePeriod keeps the dividend non-negative for angles down to -anglePeriod. Java's
      // % keeps the sign of the dividend, and angle starts at -1.
      if ((this.moveAngle + GameCanvas.anglePeriod) % GameCanvas.angleHalf <= GameCanvas.angleQuarter) {
         return value;
      } else {
         return -value;
      }
   }

    /**
     * Walks group list 4 through nextInList[4] and returns the qualifying actor nearest the cursor
     * tile. For kind 1 this also updates aimAngle, barX and barY along the way.
     */
    public final Actor findNearestTarget() {
        Actor best = null, cand;
        int bestDist = 0, dist;

        cand = actorLists[4];
        while (cand != null) {
            // Kinds 64 and above never pass the mask check
            if (cand.state != 20
                    && (cand.type < 64
                    ? ((1L << cand.type) & targetTypeMask) != 0L
                    : ((1L << (cand.type - 64)) & 0L) != 0L)) {
                if (type == 1) {
                    // Every candidate that passes the mask gets its angle computed here, and
                    // computeAimAngle also writes barX and barY, so after the loop those fields
                    // hold the last candidate examined, not necessarily the one returned.
                    aimAngle = computeAimAngle(cand);
                    // Restrict the aim angle while the player is attacking
                    if (type == 1 && GameCanvas.player.isAttacking() && aimLimit != -1) {
                        // With aimLimit 0, only angles 0 to 22 or 338 and above survive, which is
                        // 22 degrees either side of 0. Any other value accepts -16 up to aimLimit +
                        // 22, and -1 turns the check off.
                        if (aimLimit == 0) {
                            if (aimAngle > 22 && aimAngle < 338) {
                                // Each skip must advance cand before continue, or the loop would
                                // visit the same actor forever.
                                cand = cand.nextInList[4];
                                continue;
                            }
                        } else {
                            if (aimAngle > aimLimit + 22 || aimAngle < -16) {
                                cand = cand.nextInList[4];
                                continue;
                            }
                        }
                    }
                }
                int dx, dy;
                // Distance from the cursor, shifted by the aim offset in some player states
                if (type == 1 && GameCanvas.player.isOnGround()) {
                    // The cursor point moves down by aimOffset while airborne and up by it once
                    // finished; otherwise it is used as is.
                    dx = GameCanvas.focusActor.posX - cand.posX;
                    dy = GameCanvas.focusActor.posY + Tuning.aimOffset - cand.posY;
                    dist = approxDistance(dx, dy);
                } else if (type == 1 && GameCanvas.finished) {
                    dx = GameCanvas.focusActor.posX - cand.posX;
                    dy = GameCanvas.focusActor.posY - Tuning.aimOffset - cand.posY;
                    dist = approxDistance(dx, dy);
                } else {
                    dx = GameCanvas.focusActor.posX - cand.posX;
                    dy = GameCanvas.focusActor.posY - cand.posY;
                    dist = approxDistance(dx, dy);
                }
                // Visibility check
                if (type == 1) {
                    // Kind 37 is never dropped here. Other candidates that cannot be seen are kept
                    // only when the angle is 76 to 104 or the actor is in a move state.
                    if (cand.type != 37
                            && !canSee(cand)
                            && (aimAngle <= 75 || aimAngle >= 105)
                            && !isMoveCode(state)) {
                        cand = cand.nextInList[4];
                        continue;
                    }
                    // In a move state the rule flips, and candidates that can be seen are skipped.
                    if (isMoveCode(state) && canSee(cand)) {
                        cand = cand.nextInList[4];
                        continue;
                    }
                    Actor t = cand;
                    // Skip targets that cannot be aimed at in their current state
                    if ((cand.type == 11
                            && GameCanvas.boss != null
                            && GameCanvas.boss.hasActiveCompanion())
                            || ((t.type == 33)
                                    && (t.mode == 3 || t.mode == 2))
                            || ((t.type == 33
                            && t.parent == null
                            && t.mode != 4))
                            || ((t.type == 8
                            && t.attributes[8] == 1))
                            || ((t.type == 41
                            && t.attributes[7] == 1))
                            || ((t.type == 13
                            && t.attributes[12] == -1))
                            || ((t.type == 28
                            && t.state == 4))
                    ) {
                        cand = cand.nextInList[4];
                        continue;
                    }
                }
                if (best == null) {
                    best = cand;
                    bestDist = dist;
                } else if (dist < bestDist) {
                    bestDist = dist;
                    best = cand;
                }

            }
            cand = cand.nextInList[4];
        }

        return best;
    }

    public final int computeAimAngle(Actor target) {
        if (target == null) return 0;

        int targetMidY, originOffsetY, aimOriginY, angle;

        // Addition binds tighter than the shift, so this is the midpoint of top and bottom: a box
        // from 40 to 80 gives 60.
        targetMidY = target.boundingBox[1] + target.boundingBox[3] >> 1;
        originOffsetY = Tuning.aimSpeed;
        if (GameCanvas.player.isRising()) originOffsetY = Tuning.aimSpeed >> 1;
        else if (GameCanvas.player.isGrabbing() || GameCanvas.player.isSlashState())
            originOffsetY = Tuning.aimSpeed << 1;
        // This assignment comes last, so it overrides the rising and grabbing values with a
        // doubled, negated offset.
        if (this.attributes[7] == 1) originOffsetY = -(Tuning.aimSpeed << 1);

        // originOffsetY is an offset added to this actor's top edge, not a coordinate of the target.
        aimOriginY = this.boundingBox[1] + originOffsetY;
        // Kind 33 is aimed at its top edge instead of its middle.
        if (target.type == 33) {
            targetMidY = target.boundingBox[1];
        }

        angle = GameCanvas.atan2Fixed
                (target.posX - this.posX, aimOriginY - targetMidY);
        // The multiplication happens before the shift, so 64 becomes 64 * 360 >> 8 = 90 and 128
        // becomes 180.
        angle = angle * 360 >> 8; // 0-255 > 0-360 degrees

        // Snap to horizontal near the horizon in these player states
        if (this.attributes[7] == 0
                && (GameCanvas.player.isRising()
                || GameCanvas.player.isGrabbing()
                || GameCanvas.player.isSlashState())) {
            // Angles 1 to 44 snap to 0 and 136 to 179 snap to 180; 0, 45 and 180 are left alone.
            if (angle < 45 && angle > 0) angle = 0;
            else if (angle > 135 && angle < 180) angle = 180;
        }
        // State 113 clamps the angle range
        if (this.state == 113) {
            // 215 to 224 becomes 225 and 316 to 330 becomes 315, so nothing inside those bands is
            // returned in state 113.
            if (angle >= 215 && angle < 225) angle = 225;
            else if (angle > 315 && angle <= 330) angle = 315;
        }
        this.barX = target.posX;
        this.barY = targetMidY;
        return angle;
    }

    /**
     * Results go to the static hitRect, shared by all actors, so each call overwrites the box
     * left by the previous actor.
     */
    void updateBoundsSlot() {
        if (hitRect == null) hitRect = new int[4];
        switch (type) {
            case 49:
                // Kind 49 needs a non-null parent here.
                if (parent.type == 1) {
                    fillClippedBounds(hitRect);
                    transformBounds(hitRect);
                } else {
                    transformCollisionBounds();
                }
                break;
            default:
                transformCollisionBounds();
                break;
        }

        // A box without width or height counts as no hitbox
        if (hitRect[0] == hitRect[2]
                || hitRect[1] == hitRect[3]) {
            hitRect[0] = hitRect[1] = hitRect[2] = hitRect[3] = 0;
        }
    }

    /**
     * With no animator or no frames, hitRect keeps whatever the previous call left in it.
     */
    private void transformCollisionBounds() {
        if (this.animator != null && this.animator.sprite.rectStarts != null) {
            transformBounds(fillBoundsAt(hitRect, 0));
        }
    }

    final int[] fillBounds(int[] buffer) {
        return fillBoundsAt(buffer, 0);
    }

    /**
     * With no animator or a negative animator.current the buffer comes back untouched; both paths
     * return the same array.
     */
    final int[] fillBoundsAt(int[] buffer, int partIndex) {
        boolean visible;
        if (this.animator == null) {
            visible = false;
        } else {
            Animator a = this.animator;
            if (a.current < 0) {
                visible = false;
            } else {
                computeFrameBounds(buffer, partIndex);
                visible = true;
            }
        }
        if (!visible) {
            return buffer;
        }
        return buffer;
    }

    final int[] fillClippedBounds(int[] buffer) {
        int i = 0;
        boolean visible;
        if (this.animator == null) {
            visible = false;
        } else {
            Animator a = this.animator;
            if (a.current < 0) {
                visible = false;
            } else {
                computeClippedBounds(buffer, 0);
                visible = true;
            }
        }
        if (!visible) {
            return buffer;
        }
        return buffer;
    }

    public final boolean isTypeInGroup(int group) {
        long mask = 0L;
        switch (group) {
            case 0: mask = 8623652992L; break;
            case 1: mask = 15122579857536L; break;
            case 2: mask = 9570157831815298L; break;
            case 3: mask = 33767424L; break;
            case 4: mask = 18858823490011138L; break;
        }
        // Kinds 64 and above test bit kind - 64 of the same mask, so kind 65 answers the same as
        // kind 1. An unlisted group leaves the mask at 0, so the answer is false.
        if (type < 64) {
            return ((1L << type) & mask) != 0L;
        }
        return ((1L << (type - 64)) & mask) != 0L;
    }

    public final void setupAction() {

        // Actor type categories — each adds a class flag
        if (isTypeInGroup(0)) addStateFlag(4096);
        if (isTypeInGroup(2)) addStateFlag(1024);
        if (isTypeInGroup(1)
                && (type != 13 || this.attributes[12] != -1)) {
            addStateFlag(16384);
        }

        this.displayLevel = 50;

        switch (type) {
            case 1: {
                if (GameCanvas.gameState != 18) {
                    if (GameCanvas.gameState != 16) {
                        // difficulty 1 gives 4 lives and 2 gives 3. Stage 16 keeps the current
                        // count, and stage 18 skips the whole block.
                        Player.lives = 4 - (GameCanvas.difficulty - 1);
                    }
                    Player.comboWindow = GameCanvas.difficulty == 1 ? 1500 : 1000;
                    this.weapon = GameCanvas.keptWeapon;
                    GameCanvas.player.lastHp = 100;
                }
                if (this.type == 1) {
                    if (this.attributes[7] == 1) {
                        GameCanvas.player.maxHp = 100;
                        GameCanvas.player.lastHp = GameCanvas.player.hp = GameCanvas.player.maxHp;
                    } else {
                        // Each shield level adds 30, so level 2 gives 160.
                        GameCanvas.player.maxHp = 100 + Player.shieldLevel * 30;
                        GameCanvas.player.lastHp = GameCanvas.player.hp = GameCanvas.player.maxHp;
                    }
                }
                if (GameCanvas.autoScroll) {
                    executeAction(151);
                }
                this.displayLevel = this.type == 1 ? 60 : 59;
                break;
            }
            case 3: {
                if (this.attributes[8] == 5) {
                    this.extraInts = new int[5];
                    findSwitchPathEnds();
                } else if (this.attributes[8] == 2) {
                    this.extraInts = new int[7];
                    // Coordinates are set up before the search because it tests points against
                    // this.bounds.
                    initCoords();
                    short pathId;
                    Actor other = actorLists[1];

                    search:
                    for (;
                         other != null;
                         other = other.nextInList[1]) {

                        if (other.type != 2 || !other.isExtraFlagSet(2)) {
                            continue;
                        }
                        int[] framePoints = GameCanvas.shapePoints[(pathId = other.attributes[7])];
                        // A path with fewer than two points ends the scan over all remaining
                        // actors, not just this one.
                        if (framePoints.length < 4) break;
                        int pathFlags = GameCanvas.shapeFlags[pathId];
                        // framePoints holds x,y pairs relative to the owner's position; di steps
                        // over pairs, so di >> 1 is the point index.
                        for (int di = 0; di < framePoints.length; di += 2) {
                            int nextY = 0, prevY = 0;
                            int candX = framePoints[di] + other.posX;
                            int candY = framePoints[di + 1] + other.posY;

                            if ((pathFlags & 0x200) == 0
                                    && pointInRect(candX, candY,
                                    transformCoords(this.bounds))) {
                                // Segment after this point
                                if (di != framePoints.length - 2) {
                                    // (di + di + 2) >> 2 is the segment that starts at this point:
                                    // di 4 gives segment 2.
                                    int segmentAngle = GameCanvas.shapeAngles[other.attributes[7]][di + di + 2 >> 2]
                                            & (GameCanvas.fullAngle - 1);
                                    // A facing-away segment fills slots 0 and 1; any other fills
                                    // slots 2 to 5 with the matching point, and slot 6 takes the
                                    // higher neighbour Y when flag 0x8000 is set.
                                    if (isNearHorizontal(segmentAngle, 30)) {
                                        this.extraInts[0] = other.serialId;
                                        this.extraInts[1] = di >> 1;
                                    } else {
                                        this.extraInts[2] = other.serialId;
                                        this.extraInts[3] = di >> 1;
                                        this.extraInts[4] = candX;
                                        this.extraInts[5] = candY;
                                        if ((pathFlags & 0x8000) != 0) {
                                            if (di + 3 < framePoints.length) {
                                                nextY = framePoints[di + 3] + other.posY;
                                            }
                                            if (di - 1 >= 0) {
                                                prevY = framePoints[di - 1] + other.posY;
                                            }
                                            this.extraInts[6] = Math.max(nextY, prevY);
                                        }
                                    }
                                }
                                // Segment before this point
                                if (di != 0) {
                                    // (di + di - 2) >> 2 is the segment that ends at this point:
                                    // di 4 gives segment 1.
                                    int segmentAngle = GameCanvas.shapeAngles[other.attributes[7]][di + di - 2 >> 2]
                                            & (GameCanvas.fullAngle - 1);
                                    if (isNearHorizontal(segmentAngle, 30)) {
                                        this.extraInts[0] = other.serialId;
                                        this.extraInts[1] = di - 2 >> 1;
                                    } else {
                                        this.extraInts[2] = other.serialId;
                                        this.extraInts[3] = di - 2 >> 1;
                                        this.extraInts[4] = candX;
                                        this.extraInts[5] = candY;
                                        if ((pathFlags & 0x8000) != 0) {
                                            if (di + 3 < framePoints.length) {
                                                nextY = framePoints[di + 3] + other.posY;
                                            }
                                            if (di - 1 >= 0) {
                                                prevY = framePoints[di - 1] + other.posY;
                                            }
                                            this.extraInts[6] = Math.max(nextY, prevY);
                                        }
                                    }
                                }
                                // The search stops only once both owner slots are nonzero, so an
                                // owner whose serialId is 0 never counts as found.
                                if (this.extraInts[0] != 0
                                        && this.extraInts[2] != 0)
                                    break search;
                            }
                        }
                    }
                } else if (this.attributes[8] == 10) {
                    // Waypoints are stored as x,y pairs at 2 * pathCount, so the third one lands
                    // at indices 4 and 5.
                    Enemy.waypoints[Enemy.pathCount << 1] = this.attributes[2];
                    Enemy.waypoints[(Enemy.pathCount << 1) + 1] = this.attributes[3];
                    Enemy.pathCount++;
                } else if (this.attributes[8] == 9) {
                    Enemy.bossArea[0] = this.attributes[2];
                    Enemy.bossArea[1] = this.attributes[3];
                    // The box is stored as left, top, right, bottom, with the width from
                    // attributes[6] and the height from attributes[7], truncated to short.
                    Enemy.bossArea[2] = (short) (this.attributes[2] + this.attributes[6]);
                    Enemy.bossArea[3] = (short) (this.attributes[3] + this.attributes[7]);
                }
                break;
            }
            case 7: {
                addStateFlag(262144);
                if (this.attributes[7] == 2) {
                    this.phase = this.attributes[5];
                }
                this.displayLevel = 1;
                break;
            }
            case 8: {
                this.displayLevel = 50;
                this.deathTimer = this.attributes[9];
                this.cooldownTimer = this.attributes[10];
                break;
            }
            case 9: {
                if (this.attributes[7] == 1) {
                    this.displayLevel = 100;
                } else this.displayLevel = 0;
                break;
            }
            case 13: {
                if (this.attributes[12] == -1) {
                    addStateFlag(268435456);
                } else {
                    addStateFlag(262144);
                }
                break;
            }
            case 16: {
                this.displayLevel = 51;
                this.mode = this.attributes[7];
                // Offsets are shifted left by 8 before being added. attributes[8] of 2 and
                // attributes[10] of 3 put the left edge 512 and the right edge 1280 past posX.
                this.boundsBox[0] = this.posX + (this.attributes[8] << shift);
                this.boundsBox[1] = this.posY + (this.attributes[9] << shift);
                this.boundsBox[2] = this.posX + ((this.attributes[8] + this.attributes[10]) << shift);
                this.boundsBox[3] = this.posY + ((this.attributes[9] + this.attributes[11]) << shift);
                break;
            }
            case 19: {
                this.displayLevel = 100;
                break;
            }
            case 24: {
                this.deathTimer = this.attributes[8];
                this.cooldownTimer = this.attributes[9];
                this.lastSpawn = this.attributes[10];

                if (this.attributes[11] > 0)
                    this.pauseTimer = GameCanvas.frameDelta * 3;
                break;
            }
            case 25: {
                if (this.attributes != null && this.attributes[9] == 1) {
                    addStateFlag(1048576);
                    setLocked(true);
                }
                break;
            }
            case 27: {
                this.displayLevel = 0;
                break;
            }
            case 29: {
                this.animator = null;
                break;
            }
            case 32: {
                addStateFlag(262144);
                this.mode = this.attributes[8];
                this.cooldownTimer = this.attributes[7];
                this.deathTimer = this.attributes[9];
                if (this.animator != null && this.mode == 1) {
                    this.animator.play(7, -1);
                }
                break;
            }
            case 33: {
                displayLevel = 70;

                // Unpacking is skipped when the Integer.MIN_VALUE flag is set, so attackPattern and
                // boundsBox keep their earlier contents. The mode checks below still run.
                if (!hasStateFlag(Integer.MIN_VALUE)) {
                    this.cooldownTimer = this.attributes[7];
                    this.mode = this.attributes[8];

                    // Unpack 4-bit values from attributes[9] and attributes[10]
                    int nibbles = this.attributes[9];
                    int j = 0;
                    // Nibbles are read low first, so 0x0321 yields 1, 2, 3. Each value stops once
                    // the rest is zero, so high zero nibbles are not stored and a negative value
                    // yields nothing. Two non-negative shorts give at most eight nibbles, which
                    // fits attackPattern.
                    for (int i = 0; i < 2; i++) {
                        while (nibbles > 0) {
                            attackPattern[j++] = nibbles & 0xf;
                            nibbles >>= 4;
                        }
                        nibbles = this.attributes[10];
                    }

                    // Bounds from attributes[11..14]
                    this.boundsBox[0] = this.posX + (this.attributes[11] << shift);
                    this.boundsBox[1] = this.posY + (this.attributes[12] << shift);
                    this.boundsBox[2] = this.posX + ((this.attributes[11] + this.attributes[13]) << shift);
                    this.boundsBox[3] = this.posY + ((this.attributes[12] + this.attributes[14]) << shift);

                }

                // Mode 4 takes back group flags added at the top, so it must stay after them.
                if (mode == 4) {
                    removeStateFlag(4096);
                    removeStateFlag(1024);
                }
                if (mode == 3) {
                    addStateFlag(262144);
                    addStateFlag(16384);
                }
                break;
            }
            case 37: {
                // Unpack decimal digits from attributes[7]
                int digits = this.attributes[7];
                int j = 0;
                while (digits > 0) {
                    this.attackPattern[j++] = digits % 10;
                    digits /= 10;
                }
                break;
            }
            case 38: {
                addStateFlag(262144);
                break;
            }
            case 39: {
                addStateFlag(262144);
                this.displayLevel = 0;
                break;
            }
            case 40: {
                addStateFlag(262144);
                this.cooldownTimer = this.attributes[7];
                break;
            }
            case 48: {
                this.health = this.maxHealth = this.attributes[7];
                this.cooldownTimer = this.attributes[8];
                break;
            }
            case 49: {
                this.displayLevel = 60;
                break;
            }
            case 53:
            case 55: {
                this.displayLevel = 80;
                break;
            }
            case 58: {
                if (this.animator != null && this.variant == 24) {
                    this.displayLevel = 100;
                } else this.displayLevel = 59;
                break;
            }
            case 59: {
                if (this.animator != null) {
                    this.animator.play(22, 1);
                }
                this.displayLevel = 59;
                break;
            }
        }

        // Pick variant animation based on current level
        if (this.animator != null) {
            switch (this.type) {
                default: {
                    this.paletteIndex = 0;
                    break;
                }
                case 8: {
                    if (GameCanvas.currentLevel == -1) {
                        this.paletteIndex = 1;
                    } else {
                        this.paletteIndex = 0;
                    }
                    break;
                }
                case 9: {
                    if (GameCanvas.currentLevel == 4) {
                        this.paletteIndex = 1;
                    } else {
                        this.paletteIndex = 0;
                    }
                    break;
                }
                case 11: {
                    if (GameCanvas.currentLevel == 6) {
                        this.paletteIndex = 1;
                    } else {
                        this.paletteIndex = 0;
                    }
                    break;
                }
                case 14: {
                    if (GameCanvas.currentLevel == 6 || GameCanvas.currentLevel == -1) {
                        this.paletteIndex = 1;
                    } else {
                        this.paletteIndex = 0;
                    }
                    break;
                }
                case 16: {
                    if (GameCanvas.currentLevel == 6) {
                        this.paletteIndex = 2;
                    } else {
                        this.paletteIndex = 0;
                    }
                    break;
                }
                case 24:
                case 53:
                case 55:
                case 59: {
                    if (GameCanvas.currentLevel == 6) {
                        this.paletteIndex = 1;
                    } else {
                        this.paletteIndex = 0;
                    }
                    break;
                }
                case 25: {
                    if (GameCanvas.currentLevel == 6) {
                        this.paletteIndex = 5;
                    } else if (GameCanvas.currentLevel == -1) {
                        this.paletteIndex = 4;
                    } else if (GameCanvas.currentLevel == 4) {
                        this.paletteIndex = 3;
                    } else {
                        this.paletteIndex = 0;
                    }
                    break;
                }
                case 23: {
                    // Set up the scaled playback of this actor's current animation
                    GameState cache = playback;
                    // Kind 23 needs playback to be non-null. loops is forced to 1, so loopsLeft
                    // starts at 1.
                    cache.finished = false;
                    cache.spriteId = 29;
                    cache.animId = this.animator.current;
                    cache.elapsed = 0;
                    cache.duration = 10000;
                    cache.loops = 0;
                    if (cache.loops == 0) {
                        cache.loops = 1;
                    }
                    cache.loopsLeft = cache.loops;
                    break;
                }
                case 33: {
                    if (GameCanvas.currentLevel == 6) {
                        this.paletteIndex = 4;
                    } else if (GameCanvas.currentLevel == 4) {
                        this.paletteIndex = 1;
                    } else {
                        this.paletteIndex = 0;
                    }
                    break;
                }
                case 34: {
                    if (GameCanvas.currentLevel == 6) {
                        this.paletteIndex = 2;
                        this.animator.palette = 2;
                    } else if (GameCanvas.paused) {
                        this.paletteIndex = 1;
                        this.animator.palette = 1;
                    }
                    if (GameCanvas.paused && this.attributes[6] >= 4) {
                        this.animator.play(-1, -1);
                    }
                    break;
                }
                case 37: {
                    this.paletteIndex = 0;
                    break;
                }
                case 41: {
                    if (GameCanvas.currentLevel == -1) {
                        this.paletteIndex = 2;
                    } else {
                        this.paletteIndex = 0;
                    }
                    // This is a static, so the last kind 41 actor set up decides it for every
                    // actor.
                    defaultLayerIndex = this.paletteIndex;
                    break;
                }
                case 49: {
                    if (GameCanvas.currentLevel == 6) {
                        this.paletteIndex = 1;
                    } else {
                        this.paletteIndex = 0;
                    }
                    break;
                }
            }
            // Reset frame counter and apply initial animation
            this.animator.frame = 0;
            this.animator.elapsed = 0;
            // Assigned after the per-kind switch, so animator.palette always ends up equal to paletteIndex,
            // including for kind 34.
            this.animator.palette = this.paletteIndex;

            // Runs only when an animator exists, so actionTableId for kinds 8 and 24 is set only
            // then.
            onEvent(3, this.type);
            executeAction(this.state);
        }
        // Look up the per-kind value in the update priority table
        this.updatePriority = 50;
        for (int i = 0; i < OpcodeTable.priorities.length; i += 2) {
            if (OpcodeTable.priorities[i] == this.type) {
                this.updatePriority = OpcodeTable.priorities[i + 1];
                break;
            }
        }
        // Runs last, after every per-kind change to position and bounds.
        initCoords();
    }

    /* -- on Action Event ----------------------------------- */
    public void onEvent(int event, int sub) {
        if (event == 10) {
            switch (sub) {
                case 20:
                    if (type == 49) {
                        // Only kind 49 reacts to sub 20, and subKind picks the response.
                        // Values not listed do nothing.
                        if (subKind == 0) {
                            animator.play(8, 1, true);
                        } else if (subKind == 3) {
                            animator.setSpriteSheet(GameCanvas.sprites[30]);
                            if (blinking) {
                                animator.play(8, 1, true);
                            } else {
                                // While attacking, animation 8 wins. Otherwise laser level 1 picks
                                // 19, level 2 picks 20, and any other level picks 18.
                                if (Player.laserLevel == 1) {
                                    animator.play(19, 1, true);
                                } else if (Player.laserLevel == 2) {
                                    animator.play(20, 1, true);
                                } else {
                                    animator.play(18, 1, true);
                                }
                            }
                        } else if (subKind == 5) {
                            removeStateFlag(8);
                            animator.setSpriteSheet(GameCanvas.sprites[30]);

                            animator.play(1, 1, true);
                        } else if (subKind == 6 || subKind == 8) {
                            animator.setSpriteSheet(GameCanvas.sprites[30]);
                            animator.palette = 1;
                            animator.play(1, 1);
                            GameCanvas.playSoundOnce(33);
                        } else if (subKind == 9) {
                            animator.play(9, 1);
                        } else if (subKind == 16) {
                            executeAction(-2);
                        } else if (subKind == 10) {
                            animator.play(1, 1);
                        } else if (subKind == 11) {
                            animator.play(1, 1);
                        } else if (subKind == 12) {
                            animator.play(1, 1);
                        } else if (subKind == 14) {
                            executeAction(-2);
                        }
                    }
                    break;
            }
        } else if (event == 3) {
            switch (type) {
                case 1: {
                    actionTableId = 0;
                    break;
                }
                case 16: {
                    actionTableId = 2;
                    break;
                }
                case 25: {
                    actionTableId = 3;
                    break;
                }
                case 8: {
                    actionTableId = 1;
                    break;
                }
                case 24: {
                    actionTableId = 4;
                    break;
                }
            }
        } else if (event == 18) {
            switch (type) {
                case 8: {
                    actionTableId = 1;
                    break;
                }
                case 24: {
                    actionTableId = 4;
                    break;
                }
            }

        }
    }

    public void handleEvent(Actor other, int eventId, int refX, int refY, int damage) {
        if (eventId == 7) {
            if (type == 5) {
                executeAction(0);
                if (GameCanvas.cameraTrigger == this) {
                    // The player actor sends itself event 20 and leaves player control. The camera
                    // switches to mode 2 and nothing below runs.
                    handleEvent(this, 20, 0, 0, 0);
                    GameCanvas.cameraTrigger = null;
                    GameCanvas.cameraMode = 2;
                    return;
                }
            }
        } else if (eventId == 6) {
            if (type == 39) {
                animator.play(0, -1);
            }
            if (GameCanvas.autoScroll && type == 24) {
                if (state == 0 && deathTimer > 0) {
                    posX = GameCanvas.player.posX;
                    scrollDepth = GameCanvas.player.scrollDepth;
                }
                if (lastSpawn > 0) {
                    addStateFlag(8);
                }
            }
            if (!GameCanvas.autoScroll && type == 19 && !hasStateFlag(Integer.MIN_VALUE)) {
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
                        Actor copy;
                        copy = GameCanvas.createObject(19, 27, localX, localY);
                        copy.animator.play(1, -1);

                        // Copy attributes
                        copy.attributes = new short[attributes.length];
                        for (int k = 0; k < copy.attributes.length; k++) {
                            copy.attributes[k] = attributes[k];
                        }
                        copy.initCoords();
                    }
                    localY += attributes[14] << shift;
                }
            }
        } else if (eventId == 0) {
            if (type == 7) {
                Animator anim;
                anim = animator;
                if (anim.current == 0) {
                    phase -= damage;
                    actionTimer = 0;
                    // Damage counts only while animation index 0 is showing. At 0 or below, the
                    // music stops and every id in attributes[8..10] is triggered; negative ids
                    // mark empty slots.
                    if (phase <= 0) {
                        GameCanvas.playSoundOnce(-1);
                        animator.play(2, 1);
                        for (int slot = 0; slot < 3; slot++) {
                            if (attributes[slot + 8] >= 0) {
                                Actor target;
                                target = GameCanvas.findActorById(attributes[slot + 8]);
                                if (target.type == 18) {
                                    target.state = 20;
                                    ((Enemy) target).playDeathBurst();
                                } else {
                                    target.executeAction(20);
                                }
                            }
                        }
                    } else {
                        animator.play(1, 1);
                    }
                }
            } else if (type == 8) {
                // Hits from subtype 10 are ignored entirely, including the kind-49 reaction below.
                if (other.subKind == 10) {
                    return;
                }
                executeAction(171);
            } else if (type == 28 && state == 0) {
                animator.play(9, 1);
                state = 5;
            }

            // A kind-49 hitter is reset and sent action 20 unless it is subtype 4 or already in
            // state 20. A kind-28 target in state 4 spares it.
            if (other.type == 49 && other.subKind != 4 && other.state != 20) {
                if (type == 28 && state == 4) {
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
        if (touchRepeated && lastTouchId == id) {
            return lastTouchId;
        }
        return -1;
    }

    public final void updateTouch() {
        int key = GameCanvas.firstPressedKey();
        touchRepeated = false;

        // Count up to 520 ms
        touchTimer += GameCanvas.frameDelta;
        // With frameDelta 40, a repeat is still accepted on the 13th frame (energy 520), and the
        // 14th frame (560) clears lastTouchId.
        if (touchTimer <= 520) {
            // if any key pressed, test for conditions to set pressed
            if (key != -1) {
                // if the first pressed key same as last
                if (lastTouchId == key) {
                    touchRepeated = true;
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
                touchTimer = 0;
                lastTouchId = key;
            }
        }
    }

    public final boolean canMoveLeft() {
        if (nodeLink <= -1) {
            return false;
        }
        int node = GameCanvas.pathSlots[nodeLink];
        short neighbor = GameCanvas.pathNodes[node + 10];
        // True only when this actor's +1 link is the node's left neighbour (pathNodes[node + 10])
        // and its gap has closed to 0.
        if (GameCanvas.pathSlots[nodeLink + 1] == neighbor && GameCanvas.pathSlots[nodeLink + 3] == 0) {
            return true;
        } else {
            return false;
        }
    }

    public final boolean canMoveRight() {
        // Callers must ensure nodeIndex is not -1, since unlike canMoveLeft this method has no
        // guard.
        int node = GameCanvas.pathSlots[nodeLink];
        short neighbor = GameCanvas.pathNodes[node + 11];
        if (GameCanvas.pathSlots[nodeLink + 2] == neighbor && GameCanvas.pathSlots[neighbor + 3] == 0) {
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

            int node = GameCanvas.pathSlots[nodeLink];
            short left = GameCanvas.pathNodes[node + 10];
            short right = GameCanvas.pathNodes[node + 11];
            short cell = GameCanvas.pathNodes[node];
            if (velX < 0) {
                posY = GameCanvas.pathSlots[left + 5];
            } else if (velX > 0) {
                posY = GameCanvas.pathSlots[right + 5];
            }
            // This is the cell Y minus 2 pixels, shifted into the 8-bit fixed point used by posX
            // and posY.
            int rise = GameCanvas.nodeCells[cell + 1] - 2;
            posY += rise << shift;
            active = false;

            // Free the node
            GameCanvas.freeNode(nodeLink);
            // Both indices are cleared so updatePosition and canMoveLeft treat the actor as off
            // the path.
            nodeLink = -1;
            nodeIndex = -1;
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
        if (GameCanvas.pathSlots[nodeLink + 2] < 0) {
            return;
        }

        int nodeA, nodeB, dist, slot;
        // The links are read before moving so the end check below can tell which neighbour was
        // just passed.
        nodeA = GameCanvas.pathSlots[nodeLink + 1];
        nodeB = GameCanvas.pathSlots[nodeLink + 2];
        int node = -1;
        if (amount < 0) {
            dist = -amount;
            // amount is a speed per second. With amount 200 and frameDelta 50 the step is 10,
            // while amount 15 at the same delta truncates to 0.
            int step = dist * GameCanvas.frameDelta / 1000;
            int owner, rest;

            // Check if step exceeds distance
            slot = (this.nodeLink) + 3;
            // Moving toward the +1 side shrinks this actor's own gap and grows the +2 neighbour's
            // gap by the same step, so the sum of gaps on the list never changes.
            if (step > GameCanvas.pathSlots[slot]) {
                // Transfer excess to another node
                owner = GameCanvas.pathSlots[this.nodeLink + 2];
                int next;
                rest = step - GameCanvas.pathSlots[slot];
                GameCanvas.pathSlots[owner + 3] += GameCanvas.pathSlots[slot];

                int cur = GameCanvas.pathSlots[this.nodeLink + 1];
                // Check if node exists
                if ((next = GameCanvas.pathSlots[cur + 1]) == -1) {
                    // With no node beyond cur, this actor stops right at cur and the unused rest
                    // is dropped.
                    GameCanvas.pathSlots[slot] = 0;
                } else {
                    // Reorganize nodes
                    int tail = cur + 3;
                    // Passing cur swaps the two list entries. The order becomes owner, cur, this
                    // actor, next, and cur's old gap is split into rest before this actor and the
                    // remainder after it. Only one neighbour is passed per call.
                    GameCanvas.pathSlots[slot] = GameCanvas.pathSlots[tail] - rest;
                    GameCanvas.pathSlots[tail] = rest;
                    GameCanvas.pathSlots[owner + 1] = cur;
                    GameCanvas.pathSlots[cur + 2] = owner;
                    GameCanvas.pathSlots[this.nodeLink + 1] = next;
                    GameCanvas.pathSlots[this.nodeLink + 2] = cur;
                    GameCanvas.pathSlots[next + 2] = this.nodeLink;
                    GameCanvas.pathSlots[cur + 1] = this.nodeLink;
                }
            } else {
                owner = GameCanvas.pathSlots[this.nodeLink + 2];
                GameCanvas.pathSlots[owner + 3] += step;
                GameCanvas.pathSlots[slot] -= step;
            }

            // Invert angle
            if (moveAngle == 0) {
                moveAngle ^= 1;
            }
        } else {
            dist = amount;
            int step = dist * GameCanvas.frameDelta / 1000;
            int prev;
            int owner;
            int rest;

            // The gap stored at +3 runs from a node to its +1 link. Moving toward the +2 side
            // therefore spends the owner's gap (owner to this actor) and adds it to this actor's
            // own gap.
            slot = (owner = GameCanvas.pathSlots[this.nodeLink + 2]) + 3;
            if (step > GameCanvas.pathSlots[slot]) {
                rest = step - GameCanvas.pathSlots[slot];
                if ((prev = GameCanvas.pathSlots[owner + 2]) == -1) {
                    // With no node before the owner, this actor stops at the owner and the excess
                    // rest is dropped.
                    GameCanvas.pathSlots[this.nodeLink + 3] += GameCanvas.pathSlots[slot];
                    GameCanvas.pathSlots[slot] = 0;
                } else {
                    int ownSlot = this.nodeLink + 3;
                    GameCanvas.pathSlots[slot] += GameCanvas.pathSlots[ownSlot];
                    int prevSlot = prev + 3;
                    // The order becomes prev, this actor, owner, cur. The owner's gap absorbs this
                    // actor's old gap, and prev's gap gives up rest.
                    GameCanvas.pathSlots[ownSlot] = rest;
                    GameCanvas.pathSlots[prevSlot] -= rest;
                    int cur = GameCanvas.pathSlots[this.nodeLink + 1];
                    GameCanvas.pathSlots[cur + 2] = owner;
                    GameCanvas.pathSlots[owner + 1] = cur;
                    GameCanvas.pathSlots[this.nodeLink + 1] = owner;
                    GameCanvas.pathSlots[this.nodeLink + 2] = prev;
                    GameCanvas.pathSlots[owner + 2] = this.nodeLink;
                    GameCanvas.pathSlots[prev + 1] = this.nodeLink;
                }
            } else {
                GameCanvas.pathSlots[this.nodeLink + 3] += step;
                GameCanvas.pathSlots[slot] -= step;
            }

            // Invert angle
            if (moveAngle == 1) {
                moveAngle ^= 1;
            }
        }
        node = GameCanvas.pathSlots[nodeLink];
        short marker;

        // This fires when pathNodes[node + 9] is -1, or when, on a transitional node, node marker has
        // moved from one side of this actor to the other. dir is 1 when marker was the +1 link before
        // the move.
        if ((marker = GameCanvas.pathNodes[node + 9]) == -1 || (GameCanvas.isTransitional(node) && (nodeA == marker && GameCanvas.pathSlots[nodeLink + 2] == marker || nodeB == marker && GameCanvas.pathSlots[nodeLink + 1] == marker))) {
            int dir;
            if (nodeA == marker) {
                dir = 1;
            } else {
                dir = 0;
            }
            GameCanvas.giveWay(node, marker, dir);
            executeAction(3);
        }
    }

    final void updatePosition() {
        // Check if there is a path allocated
        if (nodeLink == -1) {
            return;
        }

        int node = GameCanvas.pathSlots[nodeLink];
        short nodeBase = GameCanvas.pathNodes[node];
        // Cell coordinates are whole pixels. Shifting by 8 matches the fixed point of the path
        // offsets stored at +4 and +5.
        int baseX = GameCanvas.nodeCells[nodeBase] << shift;
        int baseY = GameCanvas.nodeCells[nodeBase + 1] << shift;

        // The old position is saved first so prevX and prevY hold the previous frame's value.
        prevX = posX;
        prevY = posY;
        posX = baseX + GameCanvas.pathSlots[nodeLink + 4];
        posY = baseY + GameCanvas.pathSlots[nodeLink + 5];
        if (active) {
            accelY = 0;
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
            if (this.type == 26) {
                if (state == 3) {
                    scrollDepth = GameCanvas.player.scrollDepth;
                }
            }
            // Negative positions are converted by magnitude and then negated, so both signs round
            // the same way.
            int screenX = (posX > 0) ? GameCanvas.toPixel(posX) : -GameCanvas.toPixel(-posX);
            int screenY = (posY > 0) ? GameCanvas.toPixel(posY) : -GameCanvas.toPixel(-posY);
            level = scrollDepth - (GameCanvas.distanceTravelled >> shift);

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

            switch (type) {
                case 1:
                    screenX -= GameCanvas.cameraX + 400;
                    screenY = scale * (345 - (GameCanvas.cameraY + 180)) / 50;
                    size -= 40;
                    break;
                case 30:
                    screenX -= (GameCanvas.cameraX + 400);
                    screenY = scale * (345 - (GameCanvas.cameraY + 180)) / 50;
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

                    if (type == 24) {
                        if (state == 3) {
                            size -= 30;
                        }
                    }
                    screenX = (scale * (screenX - ((GameCanvas.cameraX + 400))) / 50);
                    screenY = (scale * ((-screenY) + 345 - (GameCanvas.cameraY + 180)) / 50);
                    if (type == 6) {
                        size = 150;
                        screenX = (GameCanvas.toPixel(posX) - ((GameCanvas.cameraX + 400)));
                        screenY = 240 - (GameCanvas.cameraY + 180);
                    }
                    if (type == 19) {
                        screenY -= GameCanvas.toPixel(Tuning.pickupHeight);
                    }
                    break;
                default:
                    size = 100;
                    break;
            }

            if (type == 24) {
                if (state == 1 || state == 3) {
                    Actor owner;
                    owner = GameCanvas.findActorById(attributes[11]);
                    // The line is drawn only while pauseTimer runs, cooldownTimer is spent and the
                    // actor named by attributes[11] exists. It runs from hitRect[0..1] to the
                    // centre of the transformed bounds.
                    if (pauseTimer > 0 && cooldownTimer <= 0 && owner != null) {
                        owner.updateBoundsSlot();

                        int pixelX0 = GameCanvas.toPixel(hitRect[0]);
                        int pixelY0 = GameCanvas.toPixel(hitRect[1]);
                        int[] coords = transformCoords(bounds);
                        Graphics g = GameCanvas.screenGraphics;
                        int centerX = GameCanvas.toPixel((coords[0] + coords[2]) / 2);
                        int centerY = GameCanvas.toPixel((coords[1] + coords[3]) / 2);
                        int color = 0xFFFF0000;
                        GameCanvas.drawGradientLine(g, pixelX0, pixelY0, centerX, centerY, color, 255, 255);
                    }
                }
            }
            if (type == 26) {
                screenX -= (GameCanvas.cameraX + 400);
                if (state == 0) {
                    return;
                } else if (state == 1) {
                    size = 50;
                    screenY -= GameCanvas.cameraY + 180;
                }
                if (state == 3) {
                    screenY = (scale * ((-screenY) + 345 - (GameCanvas.cameraY + 180)) / 50) - aimOffset;
                    size = 100;
                }

            }

            x = screenX + GameCanvas.cameraX + 400;
            y = screenY + GameCanvas.cameraY + 180;
            // Anything under 10 percent is not drawn. The cap at 500 bounds both sprite and shadow
            // size.
            if (size < 10) {
                return;
            }
            if (size > 500) {
                size = 500;
            }

            // Shadow under the actor
            switch (type) {
                case 30:
                case 19:
                case 26:
                case 1:

                    int w = GameCanvas.toPixel(bounds[2] - bounds[0]) + 10;
                    int h = GameCanvas.toPixel(shadowHeight);
                    int shadowY = y;

                    if (type == 19) {
                        w = 20;
                        shadowY += GameCanvas.toPixel(Tuning.pickupHeight);
                    }
                    if (type == 26) {
                        w = 40;
                        shadowY += aimOffset;
                        if (aimOffset == GameCanvas.toPixel(Tuning.smallShadowHeight)) {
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
                    GameCanvas.drawCircle(GameCanvas.screenGraphics, x - GameCanvas.cameraX - w / 2, shadowY - GameCanvas.cameraY - h / 2, w, h, 0x5A000000);
                    break;
                default:
                    break;
            }

            GameCanvas.setFlag(11, false);

            animator.alpha = size;

            if (type == 23) {
                animator.x = x - GameCanvas.cameraX;
                animator.y = y - GameCanvas.cameraY;

                GameState gs = playback;
                if (!gs.finished) {
                    SpriteCache.setDrawState(0, false, gs.blendAlpha);
                    SpriteCache.drawSprite(gs.spriteId, gs.animId, size, x - GameCanvas.cameraX, y - GameCanvas.cameraY, 0, gs.elapsed, gs.duration, gs.reverse);
                    SpriteCache.reset();
                }
            } else {
                animator.x = x - GameCanvas.cameraX;
                animator.y = y - GameCanvas.cameraY;
                animator.render();
            }

            GameCanvas.effectFlags &= ~0x1de0;

            return;
        } else {
            // Normal game rendering
            switch (type) {
                case 3:
                    if (attributes[8] == 12) {
                        if (state == 1) {
                            GameCanvas.fonts[1].drawText(GameCanvas.screenGraphics, GameCanvas.creditsText, GameCanvas.creditsLines, 400, GameCanvas.creditsY, 0x0, 999, Graphics.HCENTER | Graphics.TOP, -1);
                        }
                    }
                    if (attributes[8] == 14) {
                        if (state == 1) {
                            // The text shows on 5 of every 10 frames, and textFrames counts the
                            // frames it was drawn.
                            if (GameCanvas.frameCounter % 10 < 5) {
                                GameCanvas.drawText(GameCanvas.getString(textId).toUpperCase(), 2, 400, 240, state);
                                textFrames++;
                            }
                        } else if (state == 3) {
                            GameCanvas.drawText(GameCanvas.getString(textId).toUpperCase(), 2, 400, 240, state);
                        }
                    }

                    break;
                case 10: {
                    Actor linkedActor;
                    int tileHeight = 13;
                    int fullTiles;

                    this.updateScreenPosition();
                    this.animator.render();

                    int actorId = this.attributes[8];

                    linkedActor = GameCanvas.findActorById(actorId);
                    if (linkedActor != null) {
                        linkedActor.updateScreenPosition();

                        // Clamping keeps diff non-negative, so the tile loop never runs backwards.
                        if (this.screenPosY < linkedActor.screenPosY) {
                            this.screenPosY = linkedActor.screenPosY;
                        }

                        // Draw a column of tiles between the linked actor and this one
                        int diff = this.screenPosY - linkedActor.screenPosY;
                        // For example, diff 30 gives fullTiles = 2 full 13-pixel tiles and remainder 4, so the
                        // last piece uses frame 18 - 4 = 14.
                        fullTiles = diff / tileHeight;
                        int remainder = diff % tileHeight;

                        for (int i = 1; i <= fullTiles; i++) {
                            int ly;
                            // Tiles whose top is at -13 or less are skipped.
                            if ((ly = this.screenPosY - (i * tileHeight)) > -tileHeight) {
                                animator.sprite.draw(GameCanvas.screenGraphics, 2, 0, this.screenPosX, ly, 0, 0, 0);
                            }
                        }

                        this.animator.sprite.paint(GameCanvas.screenGraphics, 18 - remainder, linkedActor.screenPosX, linkedActor.screenPosY, 0, 0, 0);
                    }
                }
                break;
                case 29:
                    GameCanvas.drawFollowers(GameCanvas.cameraX, GameCanvas.cameraY);
                    break;
                default:
                    if (type == 6 && phase < 0) {
                        return;
                    }
                    if (animator != null) {
                        updateScreenPosition();

                        if (showEffect) {
                            GameCanvas.setFlag(10, false);
                        }
                        animator.render();
                        if (this.type == 1) {

                            if (GameCanvas.player.showAim) {
                                this.animator.sprite.getAnimBounds(drawBounds, this.animator.current, this.animator.frame, GameCanvas.toPixel(this.posX), GameCanvas.toPixel(this.posY), this.animator.flip);
                                drawBounds[2] = this.maxX;
                                drawBounds[0] = this.minX;
                                drawBounds[1] = this.minY;
                                drawBounds[3] = this.maxY;
                            }
                        }
                    }

                    if (type == 1 && Player.scene != null) {
                        Player.scene.x = ((Actor) GameCanvas.player).savedX - GameCanvas.cameraX;
                        Player.scene.y = ((Actor) GameCanvas.player).savedY - GameCanvas.cameraY;
                        Player.scene.advanceFrame(GameCanvas.frameDelta);
                        Player.scene.render();
                    }
                    // Draw the health bar
                    if (type == 58) {
                        // Red part
                        if (phase == 1) {
                            GameCanvas.screenGraphics.setColor(0xFF0000);
                            GameCanvas.drawRect(barX, barY, 10, 40);

                            // Green part
                            GameCanvas.screenGraphics.setColor(0x00FF00);
                            // struggleMeter 0..100 maps onto a 40-pixel bar filled from the
                            // bottom. For example, 75 gives fillY = barY + 10 and height 30.
                            int fillY = barY + ((100 - GameCanvas.player.struggleMeter) * 40 / 100);
                            int h = (GameCanvas.player.struggleMeter * 40 / 100);
                            GameCanvas.fillRect(GameCanvas.screenGraphics, barX, fillY, 10, h);
                        }
                        animator.render();
                    }
                    if (type == 11 && (state == 37 || state == 38 || state == 44) && (!(attributes[7] == 4 && state == 38))) {
                        ((Enemy) this).drawOverlay();
                    }
                    break;

            }

            if (isOnGround()) {
                switch (type) {
                    case 1:

                        int w, h;

                        w = GameCanvas.toPixel(bounds[2] - bounds[0]) + 25;
                        h = GameCanvas.toPixel(shadowHeight);
                        if (w < 2) {
                            w = 2;
                        }
                        if (h < 1) {
                            h = 1;
                        }
                        // The width is the bounds width in pixels plus 25, at least 2x1. No shadow
                        // is drawn during a special move.
                        if (!isSpecialMove()) {
                            GameCanvas.drawCircle(GameCanvas.screenGraphics, screenPosX - w / 2, screenPosY - h / 2, w, h, 0x5A000000);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Depth is scrollDepth while auto-scrolling, otherwise displayLevel.
     */
    private int getDisplayLevel() {
        return GameCanvas.autoScroll ? scrollDepth : (displayLevel);
    }

    // Shifts the flagged actors of layer 3 by the global offset plus their own offset
    static void moveAllByOffset() {
        // The successor is read before the body so the walk continues from the original next
        // actor.
        for (Actor e = actorLists[3]; e != null; ) {
            Actor next = e.nextInList[3];
            // Only actors with flag 0x40000000 clear, 0x2000000 set, hasStateFlag(4) and updatePriority under
            // 10000 move. The offsets are pixels, shifted into fixed point.
            if ((e.flags & 0x40000000) == 0 && (e.flags & 0x2000000) != 0 && e.hasStateFlag(4) && e.updatePriority < 10000) {
                e.posX += (GameCanvas.cameraMoveX + e.rideOffsetX) << shift;
                e.posY += (GameCanvas.cameraMoveY + e.rideOffsetY) << shift;
                e.initCoords();
            }
            e = next;
        }
    }

    /**
     * Moves every flagged actor on layer 3 back to its
     * {@code screenPosX, screenPosY} position, converted to world space
     * by adding the current camera offsets.
     */
    private static void snapAllToHome() {
        for (Actor actor = actorLists[3]; actor != null; ) {
            Actor next = actor.nextInList[3];
            if ((actor.flags & 0x40000000) == 0 && (actor.flags & 0x2000000) != 0 && actor.hasStateFlag(4) && actor.updatePriority < 10000) {
                actor.posX = (GameCanvas.cameraX + actor.screenPosX) << shift;
                actor.posY = (GameCanvas.cameraY + actor.screenPosY) << shift;
                actor.initCoords();
            }
            actor = next;
        }
    }

    /** Set when a kind-11 or kind-45 boss dies; loadLevel clears it. */
    static boolean victoryPending;
    /** Enemy.spawnMinion: a bee's vertical goal offset from its spawner, 8.8. */
    int hoverOffset;

    /**
     * Kind 3 with attributes[8] == 5: swaps which linked path end is open, as case 5 does, but
     * without reattaching the player. Flag 1 << 17 marks the closed end (see findSwitchPathEnds).
     */
    final void toggleSwitch() {
        Actor first = findById(extraInts[0], 1);
        Actor second = findById(extraInts[2], 1);
        if (first == null || second == null)
            return;
        first.addStateFlag(131072);
        second.removeStateFlag(131072);
        int id = extraInts[0], param = extraInts[1];
        extraInts[0] = extraInts[2];
        extraInts[1] = extraInts[3];
        extraInts[2] = id;
        extraInts[3] = param;
    }

    /**
     * True while the current action row hides the sprite on purpose (animation code -2 sets
     * flag 8), so Player.updateFlash must leave that bit alone.
     */
    final boolean isBlinkLocked() {
        return actionRow != -1 && getAnimValue(1) == -2;
    }

    /**
     * Camera-lock triggers, after rewinding the camera to savedCameraX/Y: the player, the
     * boss and the screen-anchored actors keep their screen spots (as kind 3 / 8 does).
     */
    private static void resetCameraTarget() {
        Player p = GameCanvas.player;
        p.posX = (GameCanvas.cameraX + p.screenPosX) << shift;
        p.posY = (GameCanvas.cameraY + p.screenPosY) << shift;
        p.fallStartY = p.posY;
        if (GameCanvas.boss != null) {
            GameCanvas.boss.posX = (GameCanvas.cameraX + GameCanvas.boss.screenPosX) << shift;
            GameCanvas.boss.posY = (GameCanvas.cameraY + GameCanvas.boss.screenPosY) << shift;
        }
        snapAllToHome();
    }

    private void updateIdle() {
        animator.play(0x19 + subKind, -1);
        // Presses less than 400 apart count toward hitPhase, and a slower press resets the count.
        // Every press restarts actionTimer.
        if (GameCanvas.isKeyPressed(1)) {
            if (actionTimer < 400) {
                phase++;
                if (phase >= hitPhase) {
                    GameCanvas.claimFollowers(group);
                    release(true);
                }
            } else {
                phase = 0;
            }
            actionTimer = 0;
        }
        // Follows the player, raised by Tuning.spawnOffsetY.
        posX = GameCanvas.player.posX;
        posY = GameCanvas.player.posY - (Tuning.spawnOffsetY);
    }

    /**
     * Spawns an enemy when the player is inside this spawner's bounds and
     * the spawn counter has passed its threshold.
     */
    private void trySpawn()
    {
        // Leaving the bounds restarts the spawn counter from zero unless state flag 128 is set.
        if (!pointInRect(GameCanvas.player.posX, GameCanvas.player.posY, transformCoords(bounds)) && !hasStateFlag(128))
        {
            spawnTimer = 0;
        }
        else
        {
			// The spawn threshold comes from attributes[10] by default. Rule 11 makes the first
			// spawn fire at once (threshold -1), then uses attributes[12], with every third spawn
			// back on attributes[10]. Example: childCount 0, 1, 2, 3 gives -1, [12], [12], [10].
			// Otherwise, when attributes[12] is below attributes[10], a random value between them
			// is drawn.
			int spawnThreshold = attributes[10];

			if (attributes[11] == 11)
				spawnThreshold = (childCount == 0) ? -1 : ((childCount % 3 != 0) ? attributes[12] : attributes[10]);
			else if (attributes[12] < attributes[10])
				spawnThreshold = GameCanvas.randomRange(attributes[12], attributes[10]);
            // Spawn once the counter passes the threshold and the spawn limit is not reached
            if (spawnTimer > spawnThreshold && childCount < attributes[9])
            {
            	short spawnRule   = attributes[11];
				short placement   = attributes[8];
				boolean spawnFromLeft = GameCanvas.player.isFlipped();
				boolean lockOnSpawn = attributes[14] == 1;

                int spawnCase = 0;
                // Maps the spawn rule to a creation case. Rules up to 3, and rule 12, give 1.
                // Rules 4, 5, 9 and 13 give 2. Rule 11 gives 4. Rules 6, 7, 10 and any rule of 14
                // or more stay 0.
                if (spawnRule == 8)
                {
                    spawnCase = 3;
                }
                else if (spawnRule <= 3)
                {
                    spawnCase = 1;
                }
                else if (spawnRule == 12)
                {
                    spawnCase = 1;
                }
                else if (spawnRule > 5 && spawnRule != 9 && spawnRule != 13)
                {
                    if (spawnRule == 10)
                    {
                        spawnCase = 0;
                    }
                    else if (spawnRule == 11)
                    {
                        spawnCase = 4;
                    }
                }
                else
                {
                    spawnCase = 2;
                }

                // While the player actor is in state 1 with attributes[8] == 5, enemies always
                // come from the right.
                if (GameCanvas.cameraTrigger != null && GameCanvas.cameraTrigger.state == 1 && GameCanvas.cameraTrigger.attributes[8] == 5)
                    spawnFromLeft = false;

                Actor enemy = null;
				switch (spawnCase)
				{
					case 0:
						if (placement == 3)
						{
							enemy = GameCanvas.createObject(57, 24, posX, posY);
							if (spawnRule == 10)
							{
								enemy.phase = 2;
							}
							else
							{
								// Rule 6 gives phase 0, rule 7 gives phase 1, and rule 10 is set
								// to phase 2 above. Phase 1 doubles maxHealth and copies it into
								// health.
								enemy.phase = spawnRule - 6;
							}
							if (enemy.phase == 1)
							{
								enemy.variant = 1;
								enemy.maxHealth = enemy.maxHealth << 1;
								enemy.health = enemy.maxHealth;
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
							enemy.variant = 1;
							enemy.animator.play(3, -1);
							enemy.maxHealth = enemy.maxHealth << 1;
							enemy.health = enemy.maxHealth;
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
						GameCanvas.playSoundOnce(-1);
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
						part.attached = part.ensureCompanion();
						part.boundsBox[0] = posX;
						part.boundsBox[1] = posY;
						// attributes[6] and [7] are a width and height in pixels, shifted to fixed
						// point. The box starts at this spawner's position.
						part.boundsBox[2] = posX + (attributes[6] << shift);
						part.boundsBox[3] = posY + (attributes[7] << shift);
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
                        enemy.posX = (GameCanvas.cameraX << shift) - (enemy.bounds[2] - enemy.bounds[0]);
                    }
                    else
                    {
                        enemy.posX = ((GameCanvas.cameraX + GameCanvas.SCREEN_WIDTH) << shift) + (enemy.bounds[2] - enemy.bounds[0]);
                    }
                    enemy.posY  = GameCanvas.player.posY;
                    switch (placement)
                    {
                        case 0:
							// On the floor
							enemy.posY  = GameCanvas.player.posY - (enemy.bounds[3] - enemy.bounds[1]);
                        break;
                        case 1: // Random height
                        {
							int enemyHeight = GameCanvas.toPixel(enemy.bounds[3] - enemy.bounds[1]);
							enemy.posY = GameCanvas.randomRange(
								GameCanvas.cameraY + enemyHeight/2,
								GameCanvas.cameraY + 240) << shift;
						}
						break;
						case 2: // At the player's height
						{
							int halfPlayerHeight = (
								  GameCanvas.player.bounds[3]
								- GameCanvas.player.bounds[1]
                                 ) >> 1;
							enemy.posY = GameCanvas.player.boundingBox[1] + halfPlayerHeight;
						}
						break;
						case 3: // Above the screen
						{
							enemy.posX = GameCanvas.randomRange(
								GameCanvas.cameraX,
								GameCanvas.cameraX + GameCanvas.SCREEN_WIDTH) << shift;
                            enemy.posY = (GameCanvas.cameraY << shift) - (enemy.bounds[3] - enemy.bounds[1]);
							// Kind 57 keeps a screen-relative x offset in barX, and is held 65
							// pixels below the camera top instead.
							if (enemy.type == 57)
							{
								enemy.barX = enemy.posX - (GameCanvas.cameraX << shift);
								enemy.posY = (GameCanvas.cameraY + 65) << shift;
							}
						}
						break;
						default:
						break;
					}
					if (spawnCase == 2 || spawnCase == 4)
					{
						((Enemy) enemy).reapplySetup();
						if (spawnCase == 4)
						{
							// The enemy is placed half its width right of this spawner's box, and
							// its attached part is moved with it.
							enemy.posX = this.boundingBox[2] + (enemy.bounds[2] - enemy.bounds[0])/2;
                            enemy.posY = enemy.boundsBox[3] - (GameCanvas.player.bounds[3] - GameCanvas.player.bounds[1]);
							enemy.attached.posX = enemy.posX;
							enemy.attached.posY = enemy.posY;
						}
					}
					// Records the spawn position in originX and originY.
					enemy.originX = enemy.posX;
                    enemy.originY = enemy.posY;

					// Reset the counter
					spawnTimer = 0;
					childCount++;
                    enemy.parent = this;
					if (childCount > attributes[9])
						childCount = attributes[9];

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
    public final Actor spawnHitEffect(boolean flipped, int palette)
    {
		// Callers must handle null, which is returned while paused for the player.
		if (GameCanvas.paused && this == GameCanvas.player) return null;
        Actor effect = GameCanvas.createObject(50, 8, 0, 0);
        int anim = GameCanvas.randomRange(0, 3);
        effect.animator.palette = palette;
        effect.animator.play(anim, 1);
        effect.setFlipped(flipped);

		if (GameCanvas.autoScroll)
		    effect.setPosition(GameCanvas.player.posX, GameCanvas.player.scrollDepth);
		else
	    	effect.setPosition(posX, posY - Tuning.spawnOffsetY);
    	return effect;
    }

	private void updateAlert()
    {
		// State 0 waits for another layer-3 actor's position inside this box, then 1 plays once, 2
		// holds while the target still collides, and 3 returns to 0.
		if(animator.current == 0)
		{
			Actor other = actorLists[3];
			boolean isHit = false;
			while(other != null)
			{
				Actor next = other.nextInList[3];
				if(other != this)
				{
					if(pointInRect(other.posX, other.posY, this.transformCoords(this.bounds)))
					{
						isHit = true;
						break;
					}
				}

				other = next;
			}
			if(isHit)
			{
				animator.play(1,1);
				// Wake up the linked objects
				for (int i = 0; i < 3; i++)
				{
					// attributes[7..9] hold serial ids of up to three linked objects. Only kind 34
					// reacts.
					Actor ene = GameCanvas.findActorById(attributes[i + 7]);
					if (ene != null &&
						ene.type == 34
						)
					{
						if(ene.animator.current == 0)
						{
							ene.animator.play(1,1);
						}
						else if(ene.animator.current == 2)
						{
							ene.animator.play(3,1);
						}
					}
				}

			}
		}
		else if(animator.current == 1)
		{
			if(animator.isDone()) animator.play(2,1);
		}
		else if(animator.current == 2)
		{
			if(!collidesWithTarget()) animator.play(3,1);
		}
		else if(animator.current == 3)
		{
			if(animator.isDone()) animator.play(0,-1);
		}
	}

	private void attackNearby()
    {
		int animState = animator.current;
		// Contact damages only in animation states 1 to 3. Jumping actors, state -2 and flag 8 are
		// skipped.
		if(animState > 0 && animState < 4)
		{
			Actor ene = actorLists[3];
			while(ene != null)
			{
				Actor next = ene.nextInList[3];
				if(ene != this)
				{
					if(rectsOverlap(
						ene.transformCoords(ene.bounds),
						this.transformCoords(this.bounds))
						)
					{
						if(!(
							ene.isJumping() ||
							ene.state == -2 ||
							ene.hasStateFlag(8)
							))
						{
							if (ene.type == 1)
		    				{
			    				// The player takes a third of its maxHp and kind 11 a third of
			    				// its maxHealth, truncated. Example: maxHp 130 gives 43.
			    				// All others take 200.
			    				ene.handleEvent(this, 0, posX, posY, GameCanvas.player.maxHp/3);
		    				}
		    				else
							if (ene.type == 11)
		    				{
			    				ene.handleEvent(this, 0, posX, posY, ene.maxHealth/3);
		    				}
		    				else
		    				{
								ene.handleEvent(this, 0, posX, posY, 200);
							}
						}
					}
				}

				ene = next;
			}

		}
		if(animState == 1)
		{
			if(animator.isDone()) animator.play(2,1);
		}
		else if(animState == 3)
		{
			if(animator.isDone()) animator.play(0,-1);
		}
	}

	/**
	 * Item box processing: opens on contact with the player
	 * (or once the player passes it while auto-scrolling).
	 */
	private void checkActivate()
    {
		if(animator.current == 0)
		{
			// Without auto-scroll, the box opens on player contact unless the player has flag
			// 0x8000000. With auto-scroll, it opens once the player's scrollDepth passes
			// attributes[3].
			if((collidesWithTarget() && (GameCanvas.player.flags & 0x8000000) == 0 && !GameCanvas.autoScroll)
		 || (GameCanvas.autoScroll && GameCanvas.player.scrollDepth > attributes[3]))
			{
				animator.play(1,1);
                GameCanvas.playSoundOnce(37);
				GameCanvas.openItemBox(this.serialId);
			}
		}
		else if(animator.current == 1)
		{
			if(animator.isDone()) animator.play(2,-1);
		}

	}

	private void updateAction()
    {
		if (animator == null) return;
		animator.palette = paletteIndex;
		// Loop processing of animation
		if(animator.current == 12)
		{
			if(animator.isDone()) animator.play(10,-1);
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
				if(animator.isDone())
				{
					state = 4;
					addStateFlag(8);
					// Stop the player standing on this object
					if(GameCanvas.player.groundId == serialId)
					{
						GameCanvas.player.deltaY = GameCanvas.player.velY = 0;
					}
				}
				break;
			case 4:
				// The countdowns subtract frameDelta, so they can end below zero. State 4 ends
				// only once deathTimer goes negative.
				if(deathTimer >= 0)
				{
					deathTimer -= GameCanvas.frameDelta;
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
					cooldownTimer = attributes[7];
					deathTimer = attributes[9];
				}
				break;
			case 5:
				if(cooldownTimer > 0)
				{
					cooldownTimer -= GameCanvas.frameDelta;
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
					GameCanvas.playSoundOnce(-1);
				}
				break;
			default:
				break;
		}
	}

	private void updatePatrol()
	{
        rangeStep = posY - (attributes[3] << shift);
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
				if(rangeStep <= -range)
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
					if(GameCanvas.player.groundId == serialId)
					{
						GameCanvas.player.posY -= add;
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
				if(rangeStep >= range)
				{
					step =  attributes[7];
					state = 1;
				}
				else
				{
					int add = (GameCanvas.frameDelta<<1)*(range / step);
					posY += add;

					// Carry the player standing on it
					if(GameCanvas.player.groundId == serialId)
					{
						GameCanvas.player.posY += add;
					}
				}
				break;
			default:
				break;
		}
	}

	private void updateChase()
	{
		if(GameCanvas.boss == null){this.release(true);return;}

	    targetTypeMask = 2L;
		this.findTarget(20);
		if(state == 0)
		{
			// Move around the inside of the boss area, turning at each wall
			if(velX < 0)
			{
				if((posX >> shift) < Enemy.bossArea[0])
				{
					posX = Enemy.bossArea[0] << shift;
					velX = 0;
					velY = -Enemy.fastSpeed;
				}
				else
				if((posX >> shift) < Enemy.bossArea[0] + 80)
				{
					accelY = -1800 << shift;
				}
			}
			if(velY < 0)
			{
				phase = 1;
				if((posY >> shift) < Enemy.bossArea[1])
				{
					posY = Enemy.bossArea[1] << shift;
					velY = 0;
					velX = Enemy.fastSpeed;
				}
				else
				if((posY >> shift) < Enemy.bossArea[1] + 80)
				{
					accelX = 1800 << shift;
				}
			}
			if(velX > 0)
			{
				if((posX >> shift) > Enemy.bossArea[2])
				{
					posX = Enemy.bossArea[2] << shift;
					velX = 0;
					velY = Enemy.fastSpeed;
				}
				else
				if((posX >> shift) > Enemy.bossArea[2] - 80)
				{
					accelY = 1800 << shift;
				}
			}
			if(velY > 0)
			{
				if(posY > GameCanvas.boss.posY - Tuning.topMargin)
				{
					posY = GameCanvas.boss.posY - Tuning.topMargin;
					velY = 0;
					velX = -Enemy.fastSpeed;
				}
				else
				if((posY >> shift) > Enemy.bossArea[3] - 80)
				{
					accelX = -1800 << shift;
				}
			}

			// The boss overlap counts only after the actor has gone up once (phase 1).
			if(phase == 1)
		    if(rectsOverlap(this.transformCoords(bounds), GameCanvas.boss.transformCoords(GameCanvas.boss.bounds)))
		    {
				parent.phase = 7;
				release(true);
				return;
			}

		}
		else
		{
			if(isOffScreen(0))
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
						(velX < 0 && posX > GameCanvas.cameraX<<shift)
					||  (velX > 0 && posX < GameCanvas.cameraX<<shift)
					)
					{
						// Generate a chain
						if(attached == null)
						{
							attached = GameCanvas.createObject(6, 24, (GameCanvas.cameraX+GameCanvas.SCREEN_WIDTH)<<shift, parent.posY);
							attached.animator.play(35, -1);
						}

					}
					else if (velX != 0)
					{
						release(true);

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
					attached.release(true);
					attached = null;
				}
			}
		}
	}

	private static void processCarriers()
	{
		Actor cur = actorLists[3], next;
		while(cur != null)
		{
			// The next link is read first because the loop relinks parents.
			next = cur.nextInList[3];

			if(cur.type != 39)
			{
				cur = next;
				continue;
			}

			Actor ene = GameCanvas.findActorById(cur.attributes[7]);
			if (ene != null)
			{
				ene.subKind = cur.subKind;

				// Hand the carried actor over to the linked object
				ene.parent = cur.parent;
				cur.parent = null;

				if (ene.parent != null)
				{
					ene.parent.parent = ene;
					// The handed-over actor is placed at the camera plus its anchor offsets, in
					// fixed point.
					ene.parent.posX = (GameCanvas.cameraX + ene.parent.screenPosX) << shift;
					ene.parent.posY = (GameCanvas.cameraY + ene.parent.screenPosY) << shift;
				}
				if(cur.animator.current == 1)
					ene.animator.play(1,1);
			}

			cur = next;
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
					animator.x = 0;
					animator.y = GameCanvas.SCREEN_HEIGHT;

					posX = GameCanvas.cameraX << shift;
					posY = (GameCanvas.cameraY + GameCanvas.SCREEN_HEIGHT) << shift;
				}
				break;
			// Follow the player
			case 1:
				posX  = GameCanvas.player.posX;
				posY = GameCanvas.player.posY - Tuning.topMargin - Tuning.dropGap;
				barX    =   GameCanvas.toPixel(  GameCanvas.player.posX - Tuning.leftMargin) - 10 - GameCanvas.cameraX;
				barY    =   GameCanvas.toPixel(  GameCanvas.player.posY - Tuning.topMargin   ) - GameCanvas.cameraY;

				break;
			default:
				break;
		}
	}

	private void updateEndSequence()
	{
		animator.palette = paletteIndex;

		this.posX = GameCanvas.player.posX;
		this.posY = GameCanvas.player.posY;

		if(animator.current == 22 && animator.isDone())
		{
			animator.play(23,1);
			Actor other = actorLists[3];
			// Hit every eligible actor
			while(other != null)
			{
				// Blocked-free non-player actors with health > 0 are hit. Otherwise only kind 7
				// with phase > 0, or kind 28 while this actor's state is 0, are hit.
				if (!other.isOffScreen(0) &&
					other.type != 1 &&
					other.health > 0)
				{
					other.handleEvent(this, 0, this.posX, this.posY, 100);
					other = other.nextInList[3];
					continue;
				}
				if (other.type == 7 && other.phase > 0)
				{
					other.handleEvent(this, 0, this.posX, this.posY, 100);
				}
				else if (other.type == 28 && this.state == 0)
				{
					other.handleEvent(this, 0, this.posX, this.posY, 100);
				}
				other = other.nextInList[3];
			}
			// Returning here keeps the state-23 check from running in the same tick.
			return;
		}
		if(animator.current == 23 && animator.isDone())
		{
			executeAction(-2);
			Player.thrown = false;
		}
	}

    final void collectContacts()
    {
        Actor other;
		int contactMask;
		// The locked target is tried first with its stored direction. A serial of 0 or less counts
		// as no lock.
		if(lockedSerial > 0
			&& (other = GameCanvas.findActorById(lockedSerial)) != null
			&& (contactMask = getContactMask(other)) != 0
			&& other != this)
		{
			tryLinkTo(other, contactMask, lockedSegment);
		}
		for(other = actorLists[3]; other != null; other = other.nextInList[3])
		{
			if ((contactMask = getContactMask(other)) != 0 && other != this)
				tryLinkTo(other, contactMask, -1);
		}
    }

    /** True when the angle lies within 30 degrees of the horizontal axis. */
    private static boolean isNearHorizontal(int angle, int id)
    {
		int tolerance = 30*GameCanvas.fullAngle / 360;

		int wrapped;
		// Masking with fullAngle-1 wraps the angle only if fullAngle is a power of two. The result
		// is true when the wrapped angle lies within tolerance of 0, of angleHalf, or of anglePeriod.
		// Example: fullAngle 1024 gives tolerance = 30*1024/360 = 85.
		if(((wrapped = angle & (GameCanvas.fullAngle-1)) > tolerance && wrapped < GameCanvas.angleHalf - tolerance)
			|| (wrapped > GameCanvas.angleHalf + tolerance && wrapped < GameCanvas.anglePeriod - tolerance))
			return false;

		return true;
    }

	private void findSwitchPathEnds()
    {
		initCoords();
		for (Actor ene = actorLists[1]; ene != null; ene = ene.nextInList[1]) {
			if(ene.type == 2)
			{
				int rowIndex = ene.attributes[7];
				int[] xOffs = GameCanvas.shapePoints[rowIndex];
				// This returns from the whole method, so actors after a short row are not scanned
				// this tick.
				if(xOffs.length < 4) return;

				int rowFlags = GameCanvas.shapeFlags[rowIndex];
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
							extraInts[0] = ene.serialId;
							// shapePoints rows hold (x, y) pairs, and i>>1 is the pair index. Pairs 0
							// and 1 both store 0. extraInts must hold at least four entries.
							extraInts[1] = Math.max(0, (i >> 1) - 1);
							ene.removeStateFlag(1 << 17);
						}
						else
						{
							extraInts[2] = ene.serialId;
							extraInts[3] = Math.max(0, (i >> 1) - 1);
							ene.addStateFlag(1 << 17);
						}
						break;
					}
				}
			}
		}
    }

	public final void attachToTarget(int pathActorId, int segment, boolean placeRight)
	{
		Actor ene;
    	if((ene=findById(pathActorId, 1)) == null) return;	// If the target is not found, cancel
    	int pathId = ene.attributes[7];
		int rowFlags = GameCanvas.shapeFlags[pathId];

		// & binds tighter than |, so this keeps rowFlags without its low four bits, then adds
		// 0x10000 and 8. Example: 0x8023 becomes 0x18028.
		int contactBits = 0x10000 | rowFlags & ~0xf | 8;
		// Without bit 0x8000 nothing is changed.
		if((rowFlags & 0x8000)==0)
			return;
		setContact(ene.serialId, contactBits, segment);

		deltaY = 0;

	    updateBounds();
	    // placeRight places this actor right of the target, otherwise left of it, with the box edge flush.
	    if(placeRight) posX = ene.posX + Math.abs(bounds[0]);
	    else
	    posX = ene.posX - Math.abs(bounds[2]);
	    if((GameCanvas.player.climbTopY != 0)) posY = GameCanvas.player.climbTopY - bounds[1];
	    advancePhysics();
	}

    public final void dropOntoPath(int pathActorId, int segment)
	{
		Actor ene;
    	if((ene=findById(pathActorId, 1)) == null) return;	// If the target is not found, cancel

		int pathId = ene.attributes[7];
		int contactBits = 0x10000 | GameCanvas.shapeFlags[pathId] & ~0xf | 8;

		setContact(ene.serialId, contactBits, segment);

		this.posY -= 60 << shift;

		this.deltaX = 0;
		this.deltaY += 120 << shift;

	    updateBounds();
	    trySlide(this, ene,  segment);
	    advancePhysics();
	}

	private int getContactMask(Actor other)
	{
		// The player links to targets with flag 1<<14 at range 10 for kind 32, otherwise 15, and
		// the range is stored on the target. A return of 0 means no link.
		if(type == 1 && other.hasStateFlag(1 << 14))
		{
		    if (other.type == 32)
		    other.linkRange = 10;
		    else
			other.linkRange = 15;
		    return other.linkRange;
		}
		else
		if (this.hasStateFlag(1 << 10) && other.type == 2)
		return 13;
		return 0;
	}

    public boolean tryPushUnit(Actor pusher, Actor actor, int segment) {
        boolean didPush = false;
        short pathId = actor.attributes[7];
        int[] rows;
        if ((rows = GameCanvas.shapePoints[pathId]).length < 4) {
            return false;
        }
        int rowFlags = GameCanvas.shapeFlags[pathId];
        // & binds tighter than |, so this is the segment-contact bit plus the row flags with their
        // low four bits cleared for the direction bits 0x1 to 0x8 added later.
        int params = 0x10000 | rowFlags & ~0xf;
        int off = segment << 1;
        int lx = rows[off];
        int ly = rows[off + 1];
        int rx = rows[off + 2];
        int ry = rows[off + 3];
        int edgeY = pusher.posY;
        int canPush = 0;
        int pushExtY = 0;
        boolean pathIntersect = false;
        int pushY = 0;
        int left = boundingBox[0];
        int right = boundingBox[2];
        // Only a box moving down can be pushed. The test line is its bottom edge, from left to
        // right at boundingBox[3].
        if (deltaY > 0) {
            edgeY = pushY = boundingBox[3];
            canPush = 1;
        }
        // With off = 2p, (4p + 2) >> 2 is p, so the angle table holds one entry per segment; p = 3
        // reads entry 3. The mask wraps into the circle only if fullAngle is a power of two.
        int pathAngle = GameCanvas.shapeAngles[actor.attributes[7]][off + off + 2 >> 2] & GameCanvas.fullAngle - 1;
        // Twenty degrees in table units, e.g. 20 * 256 / 360 = 14 with a 256-unit circle.
        int angleTolerance = 20 * GameCanvas.fullAngle / 360;
        // Segments within the tolerance of a quarter or three quarters of a turn never push, and
        // neither do rows with flag 0x100.
        if (pathAngle > GameCanvas.angleQuarter - angleTolerance && pathAngle < GameCanvas.angleQuarter + angleTolerance) {
            canPush = 0;
        } else if (pathAngle > GameCanvas.angleThreeQuarter - angleTolerance && pathAngle < GameCanvas.angleThreeQuarter + angleTolerance) {
            canPush = 0;
        }
        if ((rowFlags & 0x100) != 0) {
            canPush = 0;
        }
        if (canPush != 0) {
            int px = actor.posX;
            int py = actor.posY;
            if (GameCanvas.segmentHit(px + lx, py + ly, px + rx, py + ry, left, edgeY, right, pushY) == 1) {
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
                    int answer = pusher.checkCollision(actor, 5, pushParams, rx - lx, ry - ly, true);
                    // Shifts deltaY so the box bottom lands at that endpoint's height.
                    deltaY += pushExtY - edgeY;
                    updateBounds();
                    if (answer != 5) {
                        pusher.setContact(actor.serialId, pushParams, segment);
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
                int actorId = messageQueue[c] >> 17;
                int entryFlags = messageQueue[c] & 0xfffff;
                Actor dstActor;
                if ((dstActor = GameCanvas.findActorById(actorId)) == null) {
                    c += dir;
                    continue;
                }
                // Entries whose actor is gone are skipped above. An entry only acts while both
                // boxes still overlap at this point of the walk.
                if (rectsOverlap(boundingBox, dstActor.boundingBox)) {
                    if ((entryFlags & 0x10000) != 0) {
                        int pAnchorIndex = messageQueue[c] & 0x1f;
                        trySlide(this, dstActor, pAnchorIndex);
                        tryPushUnit(this, dstActor, pAnchorIndex);
                    } else if ((entryFlags & 0x2000) != 0) {
                        int deltaVX = deltaX - dstActor.deltaX;
                        int deltaVY = deltaY - dstActor.deltaY;
                        int resultX = 0;
                        int resultY = 0;
                        int reaction = 0;
                        // These pick this box's leading edge from relative motion: 2 or 3 (right,
                        // bottom) when moving right or down, 0 or 1 otherwise.
                        int sideX = deltaVX >= 0 ? 2 : 0;
                        int sideY = deltaVY >= 0 ? 3 : 1;
                        if (deltaVY != 0 && (entryFlags & (0xa | 0x600)) != 0) {
                            // This is the gap from our leading edge to the facing edge of the
                            // other box, with cornerSign keeping one unit clear. E.g. our
                            // bottom at 1000 and their top at 1300 give 1300 - 1000 - 1 = 299.
                            resultY = dstActor.boundingBox[4 - sideY] - (posY + bounds[sideY]) + cornerSign[sideY];
                            if ((Math.abs(deltaVY) >= Math.abs(resultY) || Math.abs(dstActor.deltaY) >= Math.abs(resultY))
                                    && (deltaY >= 0 || dstActor.boundingBox[3] <= boundingBox[1]
                                    || Math.abs(deltaVY) - Math.abs(resultY) <= 1000 && dstActor.type != 32
                                    || prevState == 103)) {
                                reaction = deltaVY >= 0 ? 0x2 | 0x200 : 0x8 | 0x400;
                            }
                        }
                        if (deltaVX != 0 && (entryFlags & (0x5 | 0x1800)) != 0) {
                            // Same for x: 2 - sideX pairs our right edge with their left edge and
                            // the reverse.
                            resultX = dstActor.boundingBox[2 - sideX] - (posX + bounds[sideX]) + cornerSign[sideX];
                            boolean attach = false;
                            if (Math.abs(deltaVX) < Math.abs(resultX) && Math.abs(dstActor.deltaX) < Math.abs(resultX)) {
                                if ((reaction & 0xa) == 0 && GameCanvas.sameSign(posX - dstActor.posX, resultX)) {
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
                        int reactionFlags = entryFlags & reaction;
                        int newDeltaX = deltaX;
                        int newDeltaY = deltaY;
                        if ((reactionFlags & 0xa) != 0) {
                            newDeltaY = resultY;
                        } else if ((reactionFlags & 0x5) != 0) {
                            newDeltaX = resultX;
                        }
                        computeBounds(newDeltaX, newDeltaY, false);
                        // The horizontal bit is re-expressed by facing: 0x1 when flipped and
                        // leading right, or unflipped and leading left; 0x4 otherwise.
                        if ((reactionFlags & 0x5) != 0) {
                            int mask = reactionFlags & ~5;
                            if (isFlipped() ? sideX == 2 : sideX == 0) {
                                reactionFlags = mask | 0x1;
                            } else {
                                reactionFlags = mask | 0x4;
                            }
                        }
                        int collide;
                        // An answer of 4 leaves the original deltas in place; any other answer
                        // keeps the corrected ones.
                        if ((collide = checkCollision(dstActor, 1, 0x2000 | reactionFlags, 0, 0, true)) != 4) {
                            deltaX = newDeltaX;
                            deltaY = newDeltaY;
                            if (dstActor.type == 38) {
                                velY = GameCanvas.divideFixed(deltaY, GameCanvas.frameSeconds);
                            }
                            // Bit 8 (moving up into the other box) zeroes vertical speed unless
                            // the answer was 3. Bit 2 (landing) sets state flag 0x2000.
                            if (collide != 3 && (reactionFlags & 8) != 0) {
                                setSpeedY(0);
                            }
                            if ((reactionFlags & 2) != 0) {
                                addStateFlag(0x2000);
                                updateBounds();
                            }
                            setContact(dstActor.serialId, 0x2000 | reactionFlags, 0);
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

    boolean trySlide(Actor mover, Actor host, int segment) {
        short pathId = host.attributes[7];
        int[] rows;
        if ((rows = GameCanvas.shapePoints[pathId]).length < 4) {
            return false;
        }
        int rowFlags = GameCanvas.shapeFlags[pathId];
        int params = 0x10000 | rowFlags & ~0xf;
        int segOff = segment << 1;
        int lx = rows[segOff];
        int ly = rows[segOff + 1];
        int rx = rows[segOff + 2];
        int ry = rows[segOff + 3];
        int relDeltaY = deltaY - host.deltaY;
        int side = 0;
        // Sides 0 to 3 are the box corners: outX runs 0,2,0,2 and outY runs 3,3,1,1. So sides 0
        // and 1 are bottom corners (axis 0) and 2 and 3 top corners, which row flag 0x10 skips.
        while (side < 4) {
            int axis = side >= 2 ? 1 : 0;
            boolean isBottomCorner = axis == 0;
            boolean steep = false;
            int outX = (side & 1) << 1;
            int outY = 3 - (side & 2);
            boolean useLeft = outX == 0;
            boolean useRight = !useLeft;
            if (axis == 0 || (rowFlags & 0x10) == 0) {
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
                int hit = GameCanvas.segmentHit(lx + host.posX, ly + host.posY, rx + host.posX, ry + host.posY, ax, ay, bx, by);
                if (hit == 1) {
                    int slope = GameCanvas.shapeAngles[host.attributes[7]][segOff + segOff + 2 >> 2] & GameCanvas.fullAngle - 1;
                    int slopeTolerance = 20 * GameCanvas.fullAngle / 360;
                    // Top corners get 40 degrees of tolerance instead of 20.
                    if (axis != 0) {
                        slopeTolerance = 40 * GameCanvas.fullAngle / 360;
                    }
                    if (slope > GameCanvas.angleQuarter - slopeTolerance && slope < GameCanvas.angleQuarter + slopeTolerance) {
                        steep = true;
                    } else if (slope > GameCanvas.angleThreeQuarter - slopeTolerance && slope < GameCanvas.angleThreeQuarter + slopeTolerance) {
                        steep = true;
                    }
                    if ((rowFlags & 0x100) != 0) {
                        steep = false;
                    }
                    if (steep) {
                        int slopeThreshold = ay + mover.deltaY - GameCanvas.interpY;
                        int slopeAngle = orientSlopeAngle(slope, 0, slopeThreshold);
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
                            mover.deltaX = GameCanvas.interpX - ax + GameCanvas.multiplyFixed(256, GameCanvas.cosFixed(slopeAngle));
                            mover.deltaY = GameCanvas.interpY - ay + GameCanvas.multiplyFixed(256, GameCanvas.cosFixed(GameCanvas.angleQuarter - slopeAngle));
                            // Nudges x 128 units away from the hit: +128 for left corners, -128
                            // for right.
                            mover.deltaX += cornerX[side];
                        } else if (collide == 7) {
                            if (useRight && velX > 0 || useLeft && velX < 0) {
                                if (mover.type == 1 && collide == 7) {
                                    int low = Math.abs(host.posY + ly);
                                    int high = Math.abs(host.posY + ry);
                                    if (mover.type == 1) {
                                        GameCanvas.player.climbTopY = Math.min(low, high);
                                        GameCanvas.player.climbBottomY = Math.max(low, high);
                                        if (boundingBox[1] >= GameCanvas.player.climbTopY
                                                && (GameCanvas.player.isFlipped() && GameCanvas.player.velX < 0 || !GameCanvas.player.isFlipped() && GameCanvas.player.velX > 0)) {
                                            GameCanvas.player.handleEvent(this, 40, 0, boundingBox[1], 0);
                                        }
                                    }
                                }
                                mover.deltaX = GameCanvas.interpX - ax + GameCanvas.multiplyFixed(slopeThreshold, GameCanvas.cosFixed(slopeAngle));
                                mover.deltaY = GameCanvas.interpY - ay + GameCanvas.multiplyFixed(slopeThreshold, GameCanvas.cosFixed(GameCanvas.angleQuarter - slopeAngle));
                                mover.deltaX += cornerX[side];
                            }
                        } else if (collide != 4) {
                            mover.deltaX = GameCanvas.interpX - ax + GameCanvas.multiplyFixed(slopeThreshold, GameCanvas.cosFixed(slopeAngle));
                            mover.deltaY = GameCanvas.interpY - ay + GameCanvas.multiplyFixed(slopeThreshold, GameCanvas.cosFixed(GameCanvas.angleQuarter - slopeAngle));
                            mover.deltaX += cornerX[side];
                        }
                        handleEvent(this, 43, 0, 0, 0);
                        updateGlobalBounds();
                    } else {
                        // With row flag 0x10 the segment is ignored while moving up relative to
                        // the host, unless pathTarget is set.
                        if ((rowFlags & 0x10) != 0 && relDeltaY < 0 && pathTarget < 0) {
                            side++;
                            continue;
                        }
                        int slideThreshold = ax + mover.deltaX - GameCanvas.interpX;
                        int slideAngle = orientSlopeAngle(slope, slideThreshold, 0);
                        // Top corners are placed at the hit point without sliding along the slope.
                        if (!isBottomCorner) {
                            slideThreshold = 0;
                        }
                        int targetSlideX = GameCanvas.interpX - ax + GameCanvas.multiplyFixed(slideThreshold, GameCanvas.cosFixed(slideAngle));
                        int targetSlideY = GameCanvas.interpY - ay + GameCanvas.multiplyFixed(slideThreshold, GameCanvas.cosFixed(GameCanvas.angleQuarter - slideAngle));
                        if (isBottomCorner) {
                            params |= 0x8;
                        } else {
                            params |= 0x2;
                        }
                        // Lifts bottom corners by 128 and lowers top corners by 128 after contact.
                        int cornerSlideY = targetSlideY + cornerY[side];
                        mover.computeBounds(targetSlideX, cornerSlideY, false);
                        int collide = mover.checkCollision(host, 5, params, rx - lx, ry - ly, true);
                        if (collide == 6) {
                            targetSlideX = GameCanvas.interpX - ax + GameCanvas.multiplyFixed(256, GameCanvas.cosFixed(slideAngle));
                            targetSlideY = GameCanvas.interpY - ay + GameCanvas.multiplyFixed(256, GameCanvas.cosFixed(GameCanvas.angleQuarter - slideAngle));
                            cornerSlideY = targetSlideY + cornerY[side];
                            mover.computeBounds(targetSlideX, cornerSlideY, false);
                            updateGlobalBounds();
                        } else if (collide != 3 && collide != 4) {
                            if (isBottomCorner) {
                                if (velY > 0) {
                                    mover.setSpeedY(0);
                                }
                            } else if (velY < 0) {
                                mover.setSpeedY(0);
                            }
                        }
                        if (collide != 4) {
                            if (mover.type == 1 && mover.state == 134) {
                                removeStateFlag(2097152);
                                mover.executeAction(0);
                            }
                            mover.deltaX = targetSlideX;
                            mover.deltaY = cornerSlideY;
                            mover.updateBounds();
                            if (collide != 5) {
                                mover.setContact(host.serialId, params, segment);
                            }
                            // Angles between a quarter and three quarters are turned by half a
                            // circle. The stored angle is then the same whichever way the
                            // segment's points run.
                            if (slope >= GameCanvas.angleQuarter && slope <= GameCanvas.angleThreeQuarter) {
                                mover.moveAngle = slope - GameCanvas.angleHalf;
                            } else {
                                mover.moveAngle = slope;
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
        if (isOnGround()) {
            int force = velX * GameCanvas.tanFixed(moveAngle) >> 8;
            // velX times the tangent, scaled down by 256; only a positive result is added.
            if (force > 0) {
                velY += force;
            }
        }
    }

    /**
     * While not visible and linked to a kind 2 platform, tries to carry the actor past the end of
     * segment lockedSegment. It moves onto the neighbouring segment, or onto another platform whose
     * path starts or ends at the same world point.
     */
    public final boolean tryAttachToPath() {
        if (!isOnGround()) {
            if (pathTarget >= 0) {
                int attachedWaypoint = -1;
                Actor attachedPathActor = findById(pathTarget, 1);
                pendingActor = attachedPathActor;
                if (attachedPathActor != null && attachedPathActor.type == 2) {
                    pendingIndex = pendingActor.attributes[7];
                    scratch = GameCanvas.shapePoints[pendingIndex];
                    if (scratch.length < 4) {
                        return false;
                    }
                    tempX = lockedSegment << 1;
                    tempY = scratch[tempX];
                    tempW = scratch[tempX + 1];
                    tempH = scratch[tempX + 2];
                    tempFlags = scratch[tempX + 3];
                    int prevPointX = 0;
                    int nextPointX = 0;
                    boolean hasPrevWaypoint = lockedSegment >= 1;
                    // Segment lockedSegment spans points lockedSegment and lockedSegment+1; a next one exists
                    // only if a further point follows.
                    boolean hasNextWaypoint = tempX + 4 < scratch.length;
                    if (hasPrevWaypoint) {
                        prevPointX = scratch[tempX - 2];
                    }
                    if (hasNextWaypoint) {
                        nextPointX = scratch[tempX + 4];
                    }
                    if (deltaX > 0) {
                        if (tempY < tempH) {
                            if (!hasNextWaypoint) {
                                if (findPathAnchor(pendingActor.serialId,
                                        pendingActor.posX + tempH,
                                        pendingActor.posY + tempFlags, true)) {
                                    attachedWaypoint = lastActorIndex;
                                    attachedPathActor = lastActor;
                                }
                            } else if (tempH < nextPointX) {
                                attachedWaypoint = lockedSegment + 1;
                            }
                        } else if (tempY > tempH) {
                            if (!hasPrevWaypoint) {
                                if (findPathAnchor(pendingActor.serialId,
                                        pendingActor.posX + tempY,
                                        pendingActor.posY + tempW, false)) {
                                    attachedWaypoint = lastActorIndex;
                                    attachedPathActor = lastActor;
                                }
                            } else if (prevPointX > tempY) {
                                attachedWaypoint = lockedSegment - 1;
                            }
                        }
                    } else if (deltaX < 0) {
                        if (tempY > tempH) {
                            if (!hasNextWaypoint) {
                                if (findPathAnchor(pendingActor.serialId,
                                        pendingActor.posX + tempH,
                                        pendingActor.posY + tempFlags, true)) {
                                    attachedWaypoint = lastActorIndex;
                                    attachedPathActor = lastActor;
                                }
                            } else if (tempH > nextPointX) {
                                attachedWaypoint = lockedSegment + 1;
                            }
                        } else if (tempY < tempH) {
                            if (!hasPrevWaypoint) {
                                if (findPathAnchor(pendingActor.serialId,
                                        pendingActor.posX + tempY,
                                        pendingActor.posY + tempW, false)) {
                                    attachedWaypoint = lastActorIndex;
                                    attachedPathActor = lastActor;
                                }
                            } else if (prevPointX < tempY) {
                                attachedWaypoint = lockedSegment - 1;
                            }
                        }
                    }
                    if (attachedWaypoint != -1) {
                        int oldDeltaY = deltaY;
                        int oldDeltaX = deltaX;
                        int oldPosY = posY;
                        // The probe starts 15360 above and sweeps 30720 down with no x motion, so
                        // it crosses the new segment. Position and deltas are restored when
                        // isOnGround is still false afterwards.
                        int lift = 15360 + 15360;
                        posY -= 15360;
                        deltaX = 0;
                        deltaY += lift;
                        updateBounds();
                        trySlide(this, attachedPathActor, attachedWaypoint);
                        if (isOnGround()) {
                            advancePhysics();
                            return true;
                        }
                        posY = oldPosY;
                        deltaX = oldDeltaX;
                        deltaY = oldDeltaY;
                    }
                }
            }
        }
        return false;
    }

    /**
     * chaseRange becomes fullChaseRange only if no kind 14 actor in list 3 has phase 3 and state 2; the
     * list is walked through nextInList[3].
     */
    private static void checkGoalReached() {
        Actor fish = actorLists[3];
        while (fish != null) {
            Actor next = fish.nextInList[3];
            if (fish.type == 14 && fish.phase == 3 && fish.state == 2) {
                return;
            }
            fish = next;
        }
        Enemy.chaseRange = Tuning.fullChaseRange;
    }

    /**
     * Results go out through static lastActorIndex and lastActor, so read them right after a true
     * return. The search ends with false at the first platform that can't be found or has under
     * four values.
     */
    private boolean findPathAnchor(int targetActorId, int anchorX, int anchorY, boolean topToBottom) {
        for (int actIdx = 0; actIdx < GameCanvas.actorCount - 1; actIdx++) {
            if (GameCanvas.actors[actIdx].type == 2 && (targetActorId != GameCanvas.actors[actIdx].serialId)) {
                pendingActor = findById(GameCanvas.actors[actIdx].serialId, 1);
                if (pendingActor == null) {
                    return false;
                }
                pendingIndex = pendingActor.attributes[7];
                scratch = GameCanvas.shapePoints[pendingIndex];
                if (scratch.length < 4) {
                    return false;
                }
                int testWP;
                if (topToBottom) {
                    testWP = 0;
                    tempX = 0;
                    tempY = scratch[tempX];
                    tempW = scratch[tempX + 1];
                } else {
                    // Reads the last point: 8 values make 4 points, testWP becomes 2 and indices 6
                    // and 7 are read.
                    int numWP = scratch.length >> 1;
                    testWP = numWP - 2;
                    tempX = testWP << 1;
                    tempY = scratch[tempX + 2];
                    tempW = scratch[tempX + 3];
                }
                if (pendingActor.posX + tempY == anchorX && pendingActor.posY + tempW == anchorY) {
                    lastActorIndex = testWP;
                    lastActor = pendingActor;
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
    private static int orientSlopeAngle(int angle, int dx, int dy) {
        // Acts only when exactly one of dx and dy is nonzero; otherwise only angleOffset is added.
        // dx > 0 raises angles strictly between a quarter and three quarters by half a circle, and
        // dx < 0 lowers them. dy > 0 raises angles at or above half a circle, and dy < 0 lowers
        // them. Nothing wraps the result, so with a 256-unit circle dx > 0 turns 100 into 228.
        int result = angle;
        if (dy == 0) {
            if (dx > 0) {
                if (angle > GameCanvas.angleQuarter && angle < GameCanvas.angleThreeQuarter) {
                    result = angle + GameCanvas.angleHalf;
                }
            } else if (dx < 0) {
                if (angle < GameCanvas.angleQuarter || angle > GameCanvas.angleThreeQuarter) {
                    result = angle + GameCanvas.angleHalf;
                }
                result -= GameCanvas.angleHalf;
            }
        }
        if (dx == 0) {
            if (dy > 0) {
                if (result >= GameCanvas.angleHalf) {
                    result += GameCanvas.angleHalf;
                }
            } else if (dy < 0) {
                if (result < GameCanvas.angleHalf) {
                    result += GameCanvas.angleHalf;
                }
                result -= GameCanvas.angleHalf;
            }
        }
        return result + GameCanvas.angleOffset;
    }

    public final void setSpeed(int speed) {
        // A negative speed is only stored; velX and velY keep their values.
        if (speed >= 0) {
            setVelocity(speed, moveAngle);
            return;
        }
        this.travelSpeed = speed;
    }

    public final void setVelocity(int speed, int angle) {
        travelSpeed = speed;
        // velY uses the sine of angleQuarter - angle, the cosine, and >> 8 divides the product by
        // 256. E.g. speed 512 with a sine value of 128 gives 256.
        velX = speed * GameCanvas.cosFixed(angle) >> 8;
        velY = speed * GameCanvas.cosFixed(GameCanvas.angleQuarter - angle) >> 8;
    }

    public final void setAcceleration(int accel, int angle) {
        accelX = accel * GameCanvas.cosFixed(angle) >> 8;
        accelY = accel * GameCanvas.cosFixed(GameCanvas.angleQuarter - angle) >> 8;
    }

    public final void setVelocities(int speed, int accel, int angle) {
        setVelocity(speed, angle);
        setAcceleration(accel, angle);
    }

    public final boolean isOffScreen(int margin) {
        if (animator != null && animator.current >= 0) {
            transformBounds(fillBoundsAt(drawBounds, 0));
        }
        // Screen rectangle grown by the given amount on every side.
        for (int i = 0; i < 4; i++) {
            // ((i / 2) << 1) - 1 is -1 for i = 0 and 1 and +1 for 2 and 3. So left and top move
            // out by margin << 8 in one direction and right and bottom in the other; margin 2 gives
            // 512.
            probeBox[i] = GameCanvas.viewBounds[i] + (((i / 2) << 1) - 1) * (margin << shift);
        }
        return !rectsOverlap(probeBox, drawBounds);
    }

    private boolean tryLinkTo(Actor other, int contactMask, int segmentIndex) {
        if (rectsOverlap(boundingBox, other.boundingBox)) {
            if (other.type == 2) {
                Actor platform;
                Actor rider;
                // When both are platforms, this one is taken as the platform.
                if (type == 2) {
                    platform = this;
                    rider = other;
                } else {
                    rider = this;
                    platform = other;
                }
                if (segmentIndex == -1) {
                    int[] riderBox = rider.boundingBox;
                    Actor host = platform;
                    boolean hit = false;
                    int pathId = host.attributes[7];
                    // (length - 2) >> 1 is the segment count: 8 values make 4 points and 3
                    // segments. With |= every segment is tested, and each hit may queue its own
                    // entry.
                    for (int i = (GameCanvas.shapePoints[pathId].length - 2) >> 1, s = 0; s < i; s++) {
                        hit |= this.collidesWithSegment(riderBox, host, s);
                    }
                    return hit;
                }
                return collidesWithSegment(rider.boundingBox, platform, segmentIndex);
            }
            // A box contact with a non-platform is queued with bit 0x2000.
            addRecentId(0x2000 | other.serialId << 17 | contactMask);
            return true;
        }
        return false;
    }

    private boolean collidesWithSegment(int[] box, Actor host, int segmentIndex) {
        int pathId = host.attributes[7];
        int[] rows = GameCanvas.shapePoints[pathId];
        int off = segmentIndex << 1;
        if (off + 4 > rows.length) {
            return false;
        }
        int x0 = host.posX + rows[off];
        int y0 = host.posY + rows[off + 1];
        int x1 = host.posX + rows[off + 2];
        int y1 = host.posY + rows[off + 3];
        // The endpoints are widened by the host's delta so the segment's whole sweep is covered,
        // then swapped so each pair runs low to high.
        if (host.deltaX >= 0) {
            x1 += host.deltaX;
        } else {
            x0 += host.deltaX;
        }
        if (host.deltaY >= 0) {
            y1 += host.deltaY;
        } else {
            y0 += host.deltaY;
        }
        if (x0 > x1) {
            int mid = x1;
            x1 = x0;
            x0 = mid;
        }
        if (y0 > y1) {
            int mid = y1;
            y1 = y0;
            y0 = mid;
        }
        boolean hit = rectOverlapsBounds(box, x0, y0, x1, y1);
        if (hit) {
            int entry = 0x10000 | host.serialId << 17 | segmentIndex;
            // No entry is queued when contactId already holds this host's id, yet the hit still
            // returns true.
            if (contactId != host.serialId) {
                addRecentId(entry);
            }
            return true;
        }
        return false;
    }

    // Moves to the parent's x for a moment and tests the nearly vertical segments of kind-2 actors.
    public final void processHits() {
        Actor other;
        other = actorLists[3];
        // The real x is kept and restored at the end, so the trial move to the parent's x never
        // persists.
        int realX = posX;
        posX = parent.posX;
        // deltaX holds the offset from the parent's x back to the real position during the tests.
        // It is cleared again on exit.
        deltaX = realX - posX;
        for (; other != null;) {
            if (other.type == 2) {
                int pathId = other.attributes[7];
                int[] points = GameCanvas.shapePoints[pathId];
                if (points.length >= 4) {
                    // Two entries are left out and the rest are taken as pairs, so 10 entries give
                    // (10 - 2) >> 1 = 4 segments.
                    int segmentCount = points.length - 2 >> 1;
                    // This is a 20-degree tolerance in table units. With a resolution of 1024 it
                    // is 20480 / 360 = 56.
                    int tolerance = (20 * GameCanvas.fullAngle) / 360;
                    for (int segment = 0; segment < segmentCount; segment++) {
                        int pointOffset = segment << 1;
                        
                        int segmentAngle;
                        // (4l + 2) >> 2 equals segment, so this reads one angle per segment. The mask
                        // keeps the angle within one turn only if the resolution is a power of
                        // two. Segments within the tolerance of a quarter or three-quarter turn
                        // count as near vertical.
                        if ((segmentAngle = GameCanvas.shapeAngles[other.attributes[7]][pointOffset + pointOffset + 2 >> 2] & GameCanvas.fullAngle - 1) > GameCanvas.angleQuarter - tolerance && segmentAngle < GameCanvas.angleQuarter + tolerance || segmentAngle > GameCanvas.angleThreeQuarter - tolerance && segmentAngle < GameCanvas.angleThreeQuarter + tolerance) {
                            trySlide(this, other, segment);
                        }
                        
                    }
                    
                }
            }
            other = other.nextInList[3];
        }
        
        posX = realX;
        deltaX = 0;
    }

    /**
     * Boxes are [left, top, right, bottom] with inclusive edges, so touching boxes overlap. A box
     * of zero width never overlaps, but zero height is not tested.
     */
    static boolean rectsOverlap(int boxA[], int boxB[]) {
        if (boxA[2] - boxA[0] == 0) {
            return false;
        }
        if (boxB[2] - boxB[0] == 0) {
            return false;
        }
        if (boxA[2] < boxB[0]) {
            return false;
        }
        if (boxA[0] > boxB[2]) {
            return false;
        }
        if (boxA[3] < boxB[1]) {
            return false;
        }
        if (boxA[1] > boxB[3]) {
            return false;
        }
        return true;
    }

    // Check if rect overlaps the given bounds
    static boolean rectOverlapsBounds(int box[], int xMin, int yMin, int xMax, int yMax) {
        if (box[2] < xMin) return false;
        if (box[0] > xMax) return false;
        if (box[3] < yMin) return false;
        if (box[1] > yMax) return false;
        return true;
    }

    /**
     * All four edges are inclusive, so a point on the border is inside.
     */
    static boolean pointInRect(int x, int y, int r[]) {
        if (x < r[0]) {
            return false;
        }
        if (x > r[2]) {
            return false;
        }
        if (y < r[1]) {
            return false;
        }
        if (y > r[3]) {
            return false;
        }
        return true;
    }

    final void updateBounds() {
        computeBounds(deltaX, deltaY, false);
    }

    /**
     * The box is the local bounds moved to the actor, then stretched toward the direction of
     * motion so it covers the whole sweep. Local bounds -10..10 at posX 100 with deltaX -5 give
     * 85..110. A zero delta stretches nothing.
     */
    private void computeBounds(int dx, int dy, boolean flag) {
        // Empty bounds give an all-zero box, which rectsOverlap then rejects for its zero width.
        if (bounds[2] - bounds[0] == 0 || bounds[3] - bounds[1] == 0) {
            boundingBox[0] = 0;
            boundingBox[1] = 0;
            boundingBox[2] = 0;
            boundingBox[3] = 0;
            return;
        }
        boundingBox[0] = bounds[0] + posX;
        // Under auto scroll the vertical origin is scrollDepth << 8, not posY.
        boundingBox[1] = bounds[1] + (GameCanvas.autoScroll ? scrollDepth << shift : posY);
        boundingBox[2] = bounds[2] + posX;
        boundingBox[3] = bounds[3] + (GameCanvas.autoScroll ? scrollDepth << shift : posY);
        int xEdge = 0;
        int yEdge = 1;
        if (dx >= 0) {
            xEdge = 2;
        }
        if (dy >= 0) {
            yEdge = 3;
        }
        boundingBox[xEdge] += dx;
        boundingBox[yEdge] += dy;
    }

    private void setContactSegment(int segment) {
        // The mask clears bit 16 and the old index before the new index goes in from bit 17. The
        // index must fit in 15 signed bits.
        contactFlags &= 65535;
        contactFlags |= segment << 17;
    }

    final int getContactSegment() {
        return contactFlags >> 17;
    }

    private void addContactFlags(int bits) {
        contactFlags |= bits;
    }

    final void setContact(int actorId, int bits, int segment) {
        // With 0x2000 set, flag bits 2 and 8 trade places.
        if ((bits & 0x2000) != 0) {
            int swappedBits = 0;
            // Bits 0x200 through 0x1000 are cleared before the swap.
            bits &= 0xffffe1ff;

            if ((bits & 2) != 0) {
                swappedBits = 8;
                bits &= -3;
            }

            if ((bits & 8) != 0) {
                swappedBits |= 2;
                bits &= -9;
            }

            bits |= swappedBits;
        }

        // 0x16000 is 0x10000 | 0x4000 | 0x2000. Any of them together with bit 8 makes actorId the
        // groundId and stores the full flags and index at once.
        if ((bits & 0x16000) != 0 && (bits & 8) != 0) {
            groundId = actorId;
            addContactFlags(bits);
            setContactSegment(segment);
        }

        // A groundId of 0 or less counts as none here. Once a groundId is held, later calls add
        // only the low four flag bits and leave the index alone.
        if (groundId <= 0) {
            addContactFlags(bits);
            setContactSegment(segment);
        } else {
            addContactFlags(bits & 0xf);
        }

        contactId = actorId;
    }

    public final boolean isOnGround() {
        if (GameCanvas.autoScroll) {
            // With auto scroll only the pixel row of the next position matters: 0 or more counts
            // as visible.
            if (GameCanvas.toPixel(posY + velY + accelY) < 0) {
                return false;
            } else {
                return true;
            }
        }
        // Otherwise state flag 0x400 is required, together with a groundId of 0 or more.
        if (hasStateFlag(0x400) && groundId >= 0) {
            return true;
        }
        return false;
    }

    public final void snapToGround() {
        // Tests a downward move against interactive actors; the old deltas come back when the test fails.
        int savedDeltaX;
        int savedDeltaY;
        savedDeltaX = deltaX;
        savedDeltaY = deltaY;
        deltaX = 0;
        // 30720 is 120 << 8, the same scale as the << 8 positions used elsewhere here.
        deltaY += 30720;
        updateBounds();
        // This saves contactFlags, contactId and groundId and then clears them, so the probe below
        // starts with no link and its result alone decides isOnGround.
        snapshotState();
        for (Actor other = actorLists[1]; other != null; other = other.nextInList[1]) {
            if (other.type != 2) {
                continue;
            }
            int contactMask;
            if ((contactMask = getContactMask(other)) != 0 && other != this) {
                tryLinkTo(other, contactMask, -1);
            }
        }

        resolveOverlaps();
        if (isOnGround()) {
            advancePhysics();
            return;
        } else {
            // The old deltas come back only on failure; on success advancePhysics runs with the
            // probe's deltas still set.
            deltaX = savedDeltaX;
            deltaY = savedDeltaY;
            return;
        }
    }

    public final void snapshotState() {
        // Each snapshot empties the recent-id list.
        queueSize = 0;
        Actor support;
        // If the groundId actor carries flag bits 0xc000000, contactId is dropped before saving, so
        // lockedSerial becomes -1.
        if ((support = GameCanvas.findActorById(groundId)) != null && (support.flags & 0xc000000) != 0) {
            contactId = -1;
        }
        lockedSerial = contactId;
        // This is the same value getContactSegment returns.
        lockedSegment = contactFlags >> 17;
        savedStateBits = contactFlags;
        pathTarget = groundId;
        contactFlags = 0;
        contactId = -1;
        groundId = -1;
    }

    private static void addRecentId(int i) {
        for (int j = queueSize - 1; j >= 0; j--) {
            if (messageQueue[j] == i) {
                return;
            }
        }

        // At most 19 ids are kept, and a new id past that is dropped without notice. A repeated id
        // is stored once.
        if (queueSize < 19) {
            messageQueue[queueSize++] = i;
        }
    }

    /**
     * The default result is 1; the other codes returned are 4, 5, 6 and 7. Bit 8 of contactBits, or 128 or
     * 0x1000, sets flag1. Bit 2 sets flag2. Bits 1 or 4 set sideContact.
     */
    public final int checkCollision(Actor other, int contactKind, int contactBits, int segDx, int segDy, boolean flag) {
        
        boolean flag1 = (contactBits & 8) != 0;
        boolean flag2 = (contactBits & 2) != 0;
        boolean sideContact = (contactBits & 5) != 0;
        if ((contactBits & 128) != 0 || (contactBits & 0x1000) != 0) {
            flag1 = true;
        }
        switch (type) {
        case 1:
            // States 20 to 22 ignore every contact.
            if (state >= 20 && state <= 22) {
                return 1;
            }
            switch (contactKind) {
            case 1:
                if (type == 1 && flag2 && other.hasStateFlag(0x40000)) {
                    if (state == 3) {
                        // Energy strictly between 450 and 750 costs half of maxHp. Above half
                        // health this gives action 5 with a flash of 1000, otherwise action 0x14.
                        // Above 750 it costs all of maxHp. Energy of 450 or less, or exactly 750,
                        // gives action 0x65. With maxHp 100, hp 60 and energy 500: 60 > 50, so 50
                        // is taken and action 5 follows.
                        if (GameCanvas.player.fallDistance > 450 && GameCanvas.player.fallDistance < 750) {
                            if (GameCanvas.player.hp > GameCanvas.player.maxHp >> 1) {
                                GameCanvas.player.addHealth(-(GameCanvas.player.maxHp >> 1));
                                executeAction(5);
                                GameCanvas.player.flashTimer = 1000;
                            } else {
                                GameCanvas.player.addHealth(-(GameCanvas.player.maxHp >> 1));
                                executeAction(0x14);
                            }
                        } else if (GameCanvas.player.fallDistance > 750) {
                            executeAction(0x14);
                            GameCanvas.player.addHealth(-GameCanvas.player.maxHp);
                        } else {
                            executeAction(0x65);
                        }
                    } else if (state == 119) {
                        // The same rule as for state 3 applies, except that energy of exactly 750
                        // or at most 450 does nothing.
                        if (GameCanvas.player.fallDistance > 450 && GameCanvas.player.fallDistance < 750) {
                            if (GameCanvas.player.hp > GameCanvas.player.maxHp >> 1) {
                                GameCanvas.player.addHealth(-(GameCanvas.player.maxHp >> 1));
                                executeAction(5);
                                GameCanvas.player.flashTimer = 1000;
                            } else {
                                GameCanvas.player.addHealth(-(GameCanvas.player.maxHp >> 1));
                                executeAction(0x14);
                            }
                        } else if (GameCanvas.player.fallDistance > 750) {
                            executeAction(0x14);
                            GameCanvas.player.addHealth(-GameCanvas.player.maxHp);
                        }
                    }
                    if (other != null && other.type == 32) {
                        // A kind 32 or 40 contact at state 0 starts its animation and moves to
                        // state 5 only once.
                        if (other.state == 0) {
                            if (other.mode == 1) {
                                other.animator.play(9, -1);
                            } else {
                                other.animator.play(6, -1);
                            }

                            other.state = 5;
                        }
                        if (other.hasStateFlag(8)) {
                            return 4;
                        }
                    }
                    if (other != null && other.type == 39 && other.hasStateFlag(8)) {
                        return 4;
                    }
                    if (other != null && other.type == 40) {
                        if (other.state == 0) {
                            other.animator.play(2, -1);
                            other.state = 5;
                        } else {
                            if (other.state == 3) {
                                return 4;
                            }
                        }
                    }
                    if (other != null && other.type == 33) {
                        // The player takes on the horizontal speed of a kind 33 contact.
                        GameCanvas.player.velX = other.velX;
                    }
                    return 1;
                }
                if (type == 1 && ((contactBits & 8) != 0 || sideContact)) {
                    if (other != null && (other.type == 32 || other.type == 39 || other.type == 40)) {
                        return 4;
                    }
                    if (state == 0 && prevState == 103 || state == 121 && prevState == 104) {
                        executeAction(0x68);
                        return 4;
                    }
                }
                return 1;

            case 5:
                if (other.hasStateFlag(0x20000)) {
                    return 4;
                }
                // This is set on every path past the 0x20000 test.
                activeTarget = GameCanvas.findActorById(groundId);
                if ((contactBits & 0x100) != 0) {
                    if (flag2) {
                        return 4;
                    } else {
                        return 5;
                    }
                }
                if ((contactBits & 0x8000) != 0) {
                    // Code 7 comes only while velX points the way the actor faces.
                    if (isFlipped() && velX < 0 || !isFlipped() && velX > 0) {
                        return 7;
                    } else {
                        return 1;
                    }
                }
                // This gives one-way sides. 0x400 blocks a positive deltaX and 0x800 a negative
                // one, only for side contacts and only while 0x200 is clear.
                if ((contactBits & 0x200) == 0 && ((contactBits & 0x400) != 0 || (contactBits & 0x800) != 0) && sideContact
                        && (deltaX < 0 && (contactBits & 0x800) != 0 || deltaX > 0 && (contactBits & 0x400) != 0)) {
                    return 4;
                }
                if ((contactBits & 0x80) != 0 && type == 1) {
                    if (flag1) {
                        handleEvent(other, 0, 0, 0, 10);
                    } else
                    if (sideContact) {
                    	handleEvent(other, 0, 0, 0, 10);
                        if (state != 5) {
                            executeAction(5);
                            setSpeedY(Tuning.hurtLift);
                        }
                    }
                    if ((contactBits & 0x80) == 0 || type != 1) {
                        return 5;
                    }
                } else if ((contactBits & 0x1000) != 0 && type == 1) {
                    if (flag1 && state != 20) {
                        executeAction(0x14);
                    }
                    if ((contactBits & 0x1000) == 0 || type != 1) {
                        return 5;
                    }
                } else if ((contactBits & 0x200) != 0 && flag1 && type == 1) {
                    boolean sliding = state == 106 || state == 107 || state == 108 || state == 120;
                    if (!sliding) {
                        executeAction(0x6a);
                    }
                }
                if (flag1) {
                    if (state == 3) {
                        if (type == 1) {
                            if (GameCanvas.player.fallDistance > 450 && GameCanvas.player.fallDistance < 750) {
                                if (GameCanvas.player.hp > GameCanvas.player.maxHp >> 1) {
                                    GameCanvas.player.addHealth(-(GameCanvas.player.maxHp >> 1));
                                    executeAction(5);
                                    GameCanvas.player.flashTimer = 1000;
                                } else {
                                    GameCanvas.player.addHealth(-(GameCanvas.player.maxHp >> 1));
                                    executeAction(0x14);
                                }
                            } else if (GameCanvas.player.fallDistance > 750) {
                                executeAction(0x14);
                                GameCanvas.player.addHealth(-GameCanvas.player.maxHp);
                            } else {
                                executeAction(0x65);
                            }
                        }
                        return 1;
                    }
                    if (state == 119) {
                        if (GameCanvas.player.fallDistance > 450 && GameCanvas.player.fallDistance < 750) {
                            if (GameCanvas.player.hp > GameCanvas.player.maxHp >> 1) {
                                GameCanvas.player.addHealth(-(GameCanvas.player.maxHp >> 1));
                                executeAction(5);
                                GameCanvas.player.flashTimer = 1000;
                            } else {
                                GameCanvas.player.addHealth(-(GameCanvas.player.maxHp >> 1));
                                executeAction(0x14);
                            }
                        } else if (GameCanvas.player.fallDistance > 750) {
                            executeAction(0x14);
                            GameCanvas.player.addHealth(-GameCanvas.player.maxHp);
                        }

                        return 1;
                    }
                    if (state == 148) {
                        executeAction(0x95);
                        return 1;
                    }
                    // The timer is set only when no path target was saved.
                    if (hasStateFlag(0x8000) && pathTarget < 0 && type == 1) {
                        GameCanvas.player.pauseTimer = Tuning.jumpSpeed;
                    }
                    return 1;
                }
                if (sideContact) {
                    if ((state == 1 || state == 129) && type == 1) {
                        Player.dashHeld = true;
                    }
                    if (isOnGround() && activeTarget.isExtraFlagSet(2) && deltaY < 0) {
                        return 6;
                    }
                    return 1;
                }
                if (flag2 && (state == 0 && prevState == 103 || state == 121 && prevState == 104 || !paused && state == 104)) {
                    executeAction(0x68);
                    return 4;
                }
                return 1;

            default:
                return 1;
            }

        case 16:
            if (state == 164 || state == 160) {
                // This turns the angle by half a circle. With a circle of 360, angle 0 becomes 180
                // and the sprite flips; 180 becomes 0 and it unflips.
                moveAngle = (moveAngle + GameCanvas.angleHalf) % GameCanvas.anglePeriod;
                if (moveAngle == GameCanvas.angleHalf) {
                    setFlipped(true);
                } else {
                    setFlipped(false);
                }
                animator.play(0, -1);
                state = 160;
                setVelocities(travelSpeed, 0, moveAngle);
            }
            break;

        case 25:
            if ((contactBits & 0x80) != 0 || (contactBits & 0x1000) != 0) {
                if (state != 20) {
                    executeAction(0x14);
                }
            }
            break;

        case 28:
            // This fires once: state 3 moves to 4 and flag 0x1000 is removed, so later contacts do
            // nothing here.
            if (state == 3) {
                state = 4;
                removeStateFlag(0x1000);
            }
            break;

        case 33:
            if (mode == 3) {
                if ((contactBits & 1) != 0 || (contactBits & 4) != 0) {
                    return 4;
                }
            }
            break;

        case 49:
        case 53:
            // Bit 0x10 gives code 4 when the parent is kind 1, or for a kind 49 of sub type 9 or
            // 3.
            if (parent != null && (parent.type == 1 || type == 49 && (subKind == 9 || subKind == 3)) && (contactBits & 0x10) != 0) {
                return 4;
            }
            if (state != 20) {
                if (subKind == 9 || type == 53) {
                    GameCanvas.playSoundOnce(33);
                }
                else if (subKind == 3 && (parent.type != 1 || parent.type == 1
                        && parent.attributes[7] == 1)) {
                    GameCanvas.playSoundOnce(33);
                }
                completed = true;

                // Sub type 0 is pushed forward by the width of its bounds, in the facing
                // direction.
                if (subKind == 0) {
                    int width;
                    width = Math.abs(bounds[2] - bounds[0]);
                    posX += isFlipped() ? -width : width;
                }
                executeAction(0x14);
            }
            // Code 6 is returned even when already in state 20.
            return 6;

        default:
            break;
        }
        return 1;
    }

    // Steers vertically toward the row (attributes[3] + attributes[7]) << 8.
    private boolean stepTowardsTarget(boolean flag, boolean flag1, boolean flag2) {
        boolean steerY = true;
        boolean steerX = false;
        int speed = 200 << shift;
        if (attributes[7] < 0) {
            velY = -speed;
        } else {
            velY = speed;
        }
        if (velY == 0 && velX == 0) {
            return false;
        }
        // posX is the x target, so dx is always 0 and only vertical steering happens.
        int targetX = posX;
        // The shift applies to the sum: (attributes[3] + attributes[7]) << 8.
        int targetY = attributes[3] + attributes[7] << shift;
        boolean useY = steerY;
        boolean useX = steerX;
        int tolerance;
        tolerance = speed >> 1;
        int dx = targetX - posX;
        int dy = targetY - posY;
        int absDx = useX ? dx : 0;
        int absDy = useY ? dy : 0;
        absDx = Math.abs(absDx);
        absDy = Math.abs(absDy);
        // Approximate length of the (absDx, absDy) vector
        int dist = absDx < absDy ? absDx : absDy;
        // This is max + 5/16 of min. For 300 and 400 it gives 700 - 150 - 75 + 18 = 493, against a
        // true 500.
        dist = absDx + absDy - (dist >> 1) - (dist >> 2) + (dist >> 4);
        if (Math.abs(dy) <= tolerance) {
            velY = 0;
            velX = 0;
            if (useX) {
                posX = targetX;
            }
            if (useY) {
                posY = targetY;
            }
            return true;
        }
        if (dx != 0 && useX) {
            velX = GameCanvas.divideFixed(GameCanvas.multiplyFixed(speed, dx), dist);
        }
        if (dy != 0 && useY) {
            // With no x part, dist equals |dy|, and |dy| is above tolerance here, so the division never
            // sees zero.
            velY = GameCanvas.divideFixed(GameCanvas.multiplyFixed(speed, dy), dist);
        }
        return false;
    }

    private void checkAttackPenalty() {
        // 159 is the hit reaction given below, so a player already in it is not hit again.
        if (GameCanvas.player.state == 159) {
            return;
        }

        if (dodgeRule == 0 && animator.current == 5) {
            // The player loses all of maxHp when this actor's scrollDepth is below the player's while
            // the player is airborne and alive.
            if (scrollDepth < GameCanvas.player.scrollDepth && GameCanvas.player.airborne && GameCanvas.player.hp > 0) {
                GameCanvas.player.executeAction(159);
                GameCanvas.player.spawnHitEffect(GameCanvas.player.isFlipped(), 0);
                GameCanvas.player.addHealth(-GameCanvas.player.maxHp);
            }
        }
        
        boolean testCollision;
        testCollision = collidesWithPlayer();
        if (testCollision) {
            // dodgeRule picks the dodge: 0 spares no state, 1 spares player state 157, and 2
            // spares states 153 to 155. Damage is 10 per difficulty, so 30 at difficulty 3.
            switch (dodgeRule) {
            case 0:
                GameCanvas.player.executeAction(159);
                GameCanvas.player.spawnHitEffect(GameCanvas.player.isFlipped(), 0);
                GameCanvas.player.addHealth(-(10 * GameCanvas.difficulty));
                break;

            case 1:
                if (GameCanvas.player.state != 157) {
                    GameCanvas.player.executeAction(159);
                    GameCanvas.player.spawnHitEffect(GameCanvas.player.isFlipped(), 0);
                    GameCanvas.player.addHealth(-(10 * GameCanvas.difficulty));
                }
                break;

            case 2:
                if (GameCanvas.player.state != 153 && GameCanvas.player.state != 154 && GameCanvas.player.state != 155) {
                    GameCanvas.player.executeAction(159);
                    GameCanvas.player.spawnHitEffect(GameCanvas.player.isFlipped(), 0);
                    GameCanvas.player.addHealth(-(10 * GameCanvas.difficulty));
                }
                break;
            }
        }

    }

    private void updateAttackState() {
        switch (state) {
        case 0:
            if (bulletMode == 0) {
                Actor sprite = GameCanvas.findActorById(attributes[10]);
                sprite.updateBoundsSlot();
                // Bullet mode 0 starts at hitRect[0], hitRect[1], with scrollDepth 10 above
                // that of the sprite named by attributes[10].
                posX = hitRect[0];
                posY = hitRect[1];
                scrollDepth = sprite.scrollDepth + 10;
                state = 1;
                
                // Side 0 moves with positive velX and side 1 with negative, both at twice
                // baseSpeed.
                if (side == 0) {
                    velX = baseSpeed << 1;
                }
                if (side == 1) {
                    velX = -baseSpeed << 1;
                }
            }
            else {
                state = 2;
                stageTimer = 0;
                if (side == 0) {
                    // -12800 is -50 << 8, so the two sides start at -50 and 850 in << 8 units.
                    posX = -12800;
                }
                if (side == 1) {
                    posX = 850 << shift;
                }
            }
            break;

        case 1:
            // Leaving the span -50..850 (in << 8 units) ends the run in state 4, which does
            // nothing more.
            if (posX < -12800 || posX > 850 << shift) {
                state = 4;
            }
            break;

        case 2:
            // An attributes[11] of 0 launches at once; stageTimer was set to 0 on entering this
            // state.
            if (stageTimer >= attributes[11] || attributes[11] == 0) {
                if (side == 0) {
                    velX = baseSpeed << 1;
                    posX = -12800;
                }
                if (side == 1) {
                    velX = -baseSpeed << 1;
                    posX = 850 << shift;
                }
                state = 3;
                posY = 0;
                break;
            }
            stageTimer += GameCanvas.frameDelta;
            break;

        case 3:
            // The exit span widens to -100..900 in << 8 units.
            if (posX < -25600 || posX > 900 << shift) {
                state = 4;
                break;
            }
            scrollDepth = GameCanvas.player.scrollDepth;
            if (GameCanvas.player.state == 159) {
                break;
            }
            boolean testCollision;
            testCollision = collidesWithPlayer();
            if (testCollision) {
                switch (bulletMode) {
                case 0:
                    GameCanvas.player.executeAction(159);
                    GameCanvas.player.spawnHitEffect(GameCanvas.player.isFlipped(), 0);
                    GameCanvas.player.addHealth(-(10 * GameCanvas.difficulty));
                    break;

                case 1:
                    if (GameCanvas.player.state != 157) {
                        GameCanvas.player.executeAction(159);
                        GameCanvas.player.spawnHitEffect(GameCanvas.player.isFlipped(), 0);
                        GameCanvas.player.addHealth(-(10 * GameCanvas.difficulty));
                    }
                    break;

                case 2:
                    // Only states 153 and 154 dodge here.
                    if (GameCanvas.player.state != 153 && GameCanvas.player.state != 154) {
                        GameCanvas.player.executeAction(159);
                        GameCanvas.player.spawnHitEffect(GameCanvas.player.isFlipped(), 0);
                        GameCanvas.player.addHealth(-(10 * GameCanvas.difficulty));
                    }
                    break;
                }
            }
            break;

        case 4:
            break;
        }
    }

    private void updateSequence() {
        switch (state) {
        case 0:
            if (deathTimer == attributes[8]) {
                GameCanvas.playSoundOnce(-1);
            }
            // While the stun runs nothing else happens; flag 8 is dropped when it expires.
            if (lastSpawn > 0) {
                lastSpawn -= GameCanvas.frameDelta;
                if (lastSpawn <= 0) {
                    removeStateFlag(0x8);
                }
                break;
            }
            // deathTimer counts down by frame time while the actor follows the player's x. When it runs
            // out, action 1 starts.
            if (deathTimer > 0) {
                deathTimer -= GameCanvas.frameDelta;
                posX = GameCanvas.player.posX;
            } else {
                GameCanvas.playSoundOnce(30);
                executeAction(1);
            }
            scrollDepth = GameCanvas.player.scrollDepth;
            break;

        case 1:
            // cooldownTimer runs out first, then pauseTimer, and only then does action 2 start.
            if (cooldownTimer > 0) {
                cooldownTimer -= GameCanvas.frameDelta;
            } else if (pauseTimer > 0) {
                pauseTimer -= GameCanvas.frameDelta;
            } else {
                GameCanvas.playSoundOnce(33);
                executeAction(2);
            }
            scrollDepth = GameCanvas.player.scrollDepth;
            break;

        case 2:
            if (GameCanvas.player.state != 161 && GameCanvas.player.state != 162) {
                updateBoundsSlot();
                // The player is hit only when their scrollDepth is 1 to 19 above this actor's and
                // their x lies strictly between hitRect[0] and hitRect[2].
                if ( (GameCanvas.player.scrollDepth - scrollDepth) > 0 && (GameCanvas.player.scrollDepth - scrollDepth) < 20 && GameCanvas.player.posX > hitRect[0] && GameCanvas.player.posX < hitRect[2] && GameCanvas.player.state != 159) {
                    GameCanvas.player.spawnHitEffect(GameCanvas.player.isFlipped(), 0);
                    GameCanvas.player.addHealth(-(10 * GameCanvas.difficulty));
                    GameCanvas.player.executeAction(159);
                }
            }
            break;

        case 3:
             // scrollDepth advances on every pass, including during the cooldown.
             scrollDepth += GameCanvas.toPixel(GameCanvas.travelStep);
            if (cooldownTimer > 0) {
                cooldownTimer -= GameCanvas.frameDelta;
                break;
            }
            if (pauseTimer > 0) {
                pauseTimer -= GameCanvas.frameDelta;
            } else {
                GameCanvas.playSoundOnce(33);
                executeAction(2);
            }
            break;
        }
    }

   private void updateApproach() {
      Actor player = GameCanvas.player;
      switch(this.state) {
      case 0:
         // State 0 only arms state 1 once the gap is under 30 and otherwise waits; it adds no
         // movement of its own.
         if (this.scrollDepth - player.scrollDepth < 30) {
            this.state = 1;
         }
      default:
         break;
      case 1:
         if (this.scrollDepth - player.scrollDepth < -10) {
            GameCanvas.player.marked = true;
            this.state = 4;
         } else if (GameCanvas.isKeyDown(1)) {
            GameCanvas.player.marked = false;
            int dy = this.scrollDepth - player.scrollDepth;
            player.velocity = (dy << shift) / 5;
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
         if (Math.abs(player.posX - (tx << shift)) < 512) {
            player.posX = GameCanvas.cameraX + 400 << shift;
            player.velX = 0;
         } else {
            player.velX = ((GameCanvas.cameraX + 400 << shift) - player.posX) / 5;
         }

         this.stateTimer -= GameCanvas.frameDelta;
         if (GameCanvas.toPixel(GameCanvas.distanceTravelled - Tuning.farStop) - player.scrollDepth > 0 && this.stateTimer > 0) {
            if (GameCanvas.distanceTravelled - (player.scrollDepth << shift) - Tuning.farStop > 7000) {
               GameCanvas.playSoundOnce(-1);
            }

            // This spreads the remaining distance over the time left so the player arrives as the
            // timer runs out. For example, 2560 units (10 px) left, 1000 ms left and a 50 ms frame
            // give a velocity of 128, half a pixel.
            player.velocity = GameCanvas.frameDelta * (GameCanvas.distanceTravelled - Tuning.farStop - (player.scrollDepth << shift)) / this.stateTimer;
         } else {
            player.scrollDepth = GameCanvas.toPixel(GameCanvas.distanceTravelled - Tuning.farStop);
            player.velocity = 0;
            player.executeAction(162);
            this.stateTimer = 1500;
            this.state = 3;
         }
         break;
      case 3:
         this.stateTimer -= GameCanvas.frameDelta;
         if (GameCanvas.toPixel(GameCanvas.distanceTravelled - Tuning.nearStop) - player.scrollDepth < 0 && this.stateTimer > 0) {
            player.velocity = GameCanvas.frameDelta * (GameCanvas.distanceTravelled - Tuning.nearStop - (player.scrollDepth << shift)) / this.stateTimer;
         } else {
            player.scrollDepth = GameCanvas.toPixel(GameCanvas.distanceTravelled - Tuning.nearStop);
            player.velocity = 0;
            this.state = 4;
         }
      }

   }

   private void updateState() {
      // velocity is in 1/256 pixel units, so it is converted before being added to the
      // pixel-valued scrollDepth.
      this.scrollDepth += GameCanvas.toPixel(GameCanvas.travelStep + this.velocity);
      Actor player = GameCanvas.player;
      // This is an exact equality test, and it only fires because the other states snap scrollDepth
      // onto this stop value.
      if (GameCanvas.player.scrollDepth == GameCanvas.toPixel(GameCanvas.distanceTravelled - Tuning.nearStop)) {
         GameCanvas.hudLeft.play(0, -1);
         GameCanvas.hudRight.play(1, -1);
      }

      if (this.state != 1 && this.state != 4) {
         if (this.state == 5) {
            if (player.scrollDepth > GameCanvas.toPixel(GameCanvas.distanceTravelled - Tuning.nearStop)) {
               player.velocity = -Tuning.forwardSpeed / 2;
            } else {
               player.scrollDepth = GameCanvas.toPixel(GameCanvas.distanceTravelled - Tuning.nearStop);
               player.velocity = 0;
            }
         }
      } else {
         if (player.scrollDepth > GameCanvas.toPixel(GameCanvas.distanceTravelled - Tuning.nearStop)) {
            player.velocity = -Tuning.forwardSpeed / 4;
         }

         if (GameCanvas.isKeyDown(5)) {
            player.velocity += Tuning.forwardSpeed;
            GameCanvas.hudLeft.play(2, -1);
            GameCanvas.hudRight.play(3, -1);
         }

         // Upward velocity is clamped at farStop, so repeated key 5 presses cannot carry the
         // player past it.
         if (player.scrollDepth > GameCanvas.toPixel(GameCanvas.distanceTravelled - Tuning.farStop) && player.velocity > 0) {
            player.scrollDepth = GameCanvas.toPixel(GameCanvas.distanceTravelled - Tuning.farStop);
            player.velocity = 0;
         }
      }

      switch(this.state) {
      case 0:
         actionTick = 1500;
         if (this.animator.current != 0) {
            this.animator.play(0, -1);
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
         if (Math.abs(this.posX - (tx << shift)) < 512) {
            this.posX = GameCanvas.cameraX + 400 << shift;
            this.velX = 0;
         } else {
            this.velX = ((GameCanvas.cameraX + 400 << shift) - this.posX) / 5;
         }

         actionTick -= GameCanvas.frameDelta;
         if (GameCanvas.toPixel(GameCanvas.distanceTravelled - Tuning.nearStop) - this.scrollDepth > 0 && actionTick > 0) {
            // Same time-based easing as the player approach: remaining fixed-point distance times
            // frameDelta divided by the remaining actionTick.
            this.velocity = GameCanvas.frameDelta * (GameCanvas.distanceTravelled - Tuning.nearStop - (this.scrollDepth << shift)) / actionTick;
            this.animator.play(1, -1);
            return;
         }

         this.scrollDepth = GameCanvas.toPixel(GameCanvas.distanceTravelled - Tuning.nearStop);
         this.velocity = 0;
         this.state = 4;
         this.animator.play(2, 1);
         if (player.scrollDepth < GameCanvas.toPixel(GameCanvas.distanceTravelled - Tuning.strikeDepth)) {
            GameCanvas.player.executeAction(159);
            GameCanvas.player.spawnHitEffect(GameCanvas.player.isFlipped(), 0);
            GameCanvas.player.addHealth(-20 * GameCanvas.difficulty);
            return;
         }
         break;
      case 2:
         if (effectRow != 0) {
            actionTick += GameCanvas.frameDelta;
            int column;
            // One effect is spawned every 300 ms of accumulated frameDelta. The timer restarts
            // from 0 each time rather than carrying the excess over.
            if (actionTick > 300) {
               --effectsLeft;
               actionTick = 0;
               // Counting effectsLeft down from 9 to 0 walks effectHeights forward and then back. At
               // 9 to 5 it reads entries 0 to 4, and at 4 to 0 it reads entries 4 to 0, so the
               // delays rise and then fall. effectsLeft must not exceed 10 on entry, or 9 -
               // effectsLeft goes negative.
               if (effectsLeft > effectHeights.length - 1) {
                  column = Math.abs(effectsLeft - 9);
                  // column runs from 0 (effectsLeft 9) to 9 (effectsLeft 0), so each effectColumns row
                  // used here needs at least 10 entries, and effectRow must be 1 or more.
                  this.spawnEffect(effectColumns[effectRow - 1][column], effectHeights[9 - effectsLeft]);
               } else {
                  column = Math.abs(effectsLeft - 9);
                  this.spawnEffect(effectColumns[effectRow - 1][column], effectHeights[effectsLeft]);
               }
            }

            if (effectsLeft == 0) {
               this.state = 0;
               return;
            }
         }
         break;
      case 3:
         this.scrollDepth -= 5;
         break;
      case 4:
         GameCanvas.playSoundOnce(18);
         if (player.scrollDepth < GameCanvas.toPixel(GameCanvas.distanceTravelled - Tuning.strikeDepth)) {
            if (GameCanvas.player.state == 159) {
               break;
            }

            GameCanvas.player.executeAction(159);
            GameCanvas.player.spawnHitEffect(GameCanvas.player.isFlipped(), 0);
            GameCanvas.player.addHealth(-20 * GameCanvas.difficulty);
         }

         if (this.animator.isDone()) {
            this.animator.play(3, -1);
            actionTick = 1500;
            this.state = 5;
            return;
         }
         break;
      case 5:
         actionTick -= GameCanvas.frameDelta;
         if (GameCanvas.toPixel(GameCanvas.distanceTravelled - Tuning.topStop) - this.scrollDepth < 0 && actionTick > 0) {
            this.velocity = GameCanvas.frameDelta * (GameCanvas.distanceTravelled - Tuning.topStop - (this.scrollDepth << shift)) / actionTick;
            this.animator.play(3, -1);
            return;
         }

         this.scrollDepth = GameCanvas.toPixel(GameCanvas.distanceTravelled - Tuning.topStop);
         this.velocity = 0;
         this.state = 0;
         player.scrollDepth = GameCanvas.toPixel(GameCanvas.distanceTravelled - Tuning.nearStop);
         player.velocity = 0;
         return;
      default:
         break;
      }

   }

   private void spawnEffect(int x, int offset) {
      // x is a pixel column converted to fixed point. The vertical position is offset pixels above
      // the current travelled distance.
      Actor effect = GameCanvas.createObject(24, 30, x << shift, GameCanvas.toPixel(GameCanvas.distanceTravelled) - offset);
      effect.cooldownTimer = 3000;
      effect.attributes[11] = (short)this.serialId;
      // The attack timer is three frames' worth of the current frame time.
      effect.pauseTimer = GameCanvas.frameDelta * 3;
   }

   private boolean collidesWithPlayer() {
      return this.collidesWith(this.transformCoords(this.bounds));
   }

   private boolean collidesWith(int[] box) {
      int[] playerBox = GameCanvas.player.transformCoords(GameCanvas.player.bounds);
      int threshold = 0;
      switch(this.type) {
      case 19:
         threshold = Tuning.pickupDepthReach;
         break;
      case 23:
         threshold = Tuning.obstacleDepthReach;
         break;
      case 26:
         return this.rectsOverlap(playerBox, box);
      }

      // Kind 26 returned earlier and skips this range check. Kinds other than 19 and 23 keep a
      // threshold of 0.
      if (Math.abs(this.scrollDepth - GameCanvas.player.scrollDepth) > GameCanvas.toPixel(threshold)) {
         return false;
      } else if (this.type != 26 && this.type != 19) {
         // Narrow both boxes vertically before the overlap test
         box[1] = (box[1] + box[3]) / 2;
         // Only the bottom third of the player's box is kept. For example, a top of 0 and a bottom
         // of 30 moves the top to 20.
         playerBox[1] += (playerBox[3] - playerBox[1] << 1) / 3;
         return this.rectsOverlap(playerBox, box);
      } else {
         return this.rectsOverlap(playerBox, box);
      }
   }

   public static Actor create(int id, int kind, short[] attributes) {
      Actor actor = new Actor();
      actor.initFromTemplate(id, attributes);
      linkToList(actor, 1);
      return actor;
   }

   public final boolean applyConstraints() {
      int oldPos;
      if (GameCanvas.cameraTrigger != null && GameCanvas.cameraTrigger.attributes[8] == 4) {
         // attributes[12] bits of the camera trigger select which edges confine this actor: 1
         // left, 4 right, 2 top, 8 bottom. A horizontal push returns true at once. Vertical pushes
         // fall through to the scrolling logic.
         if ((GameCanvas.cameraTrigger.attributes[12] & 1) != 0 && this.boundingBox[0] < GameCanvas.cameraTrigger.boundingBox[0]) {
            oldPos = this.posX;
            this.posX = oldPos + (GameCanvas.cameraTrigger.boundingBox[0] - this.boundingBox[0]);
            return true;
         }

         if ((GameCanvas.cameraTrigger.attributes[12] & 4) != 0 && this.boundingBox[2] > GameCanvas.cameraTrigger.boundingBox[2]) {
            oldPos = this.posX;
            this.posX = oldPos + (GameCanvas.cameraTrigger.boundingBox[2] - this.boundingBox[2]);
            return true;
         }

         if ((GameCanvas.cameraTrigger.attributes[12] & 2) != 0 && this.boundingBox[1] < GameCanvas.cameraTrigger.boundingBox[1]) {
            oldPos = this.posY;
            this.posY = oldPos + (GameCanvas.cameraTrigger.boundingBox[1] - this.boundingBox[1]);
         }

         if ((GameCanvas.cameraTrigger.attributes[12] & 8) != 0 && this.boundingBox[3] > GameCanvas.cameraTrigger.boundingBox[3]) {
            oldPos = this.posY;
            this.posY = oldPos + (GameCanvas.cameraTrigger.boundingBox[3] - this.boundingBox[3]);
         }
      }

      // The ground offset grows by lookAheadStepX per call while its magnitude is under maxLookAheadX. It can
      // overshoot the limit by at most one step.
      if (this.velX != 0 && Math.abs(GameCanvas.lookAheadX) < Tuning.maxLookAheadX) {
         GameCanvas.lookAheadX += this.velX > 0 ? Tuning.lookAheadStepX : -Tuning.lookAheadStepX;
      }

      if (this.velY != 0) {
         if (Math.abs(GameCanvas.lookAheadY) < Tuning.maxLookAheadY) {
            GameCanvas.lookAheadY += this.velY < 0 ? Tuning.lookAheadStepY : -Tuning.lookAheadStepY;
         }

         // The vertical ground offset is never left negative.
         if (GameCanvas.lookAheadY < 0) {
            GameCanvas.lookAheadY = 0;
         }
      }

      if (this.isOnGround()) {
         if (this.isFlipped() && GameCanvas.lookAheadX > 0 || !this.isFlipped() && GameCanvas.lookAheadX < 0) {
            GameCanvas.lookAheadX = 0;
            GameCanvas.cameraVelX = 0;
         }

         GameCanvas.lookAheadY = 0;
      }

      if (GameCanvas.player.isSpecialMove() || GameCanvas.cameraTrigger != null && GameCanvas.cameraTrigger.attributes[9] != 0) {
         GameCanvas.lookAheadX = 0;
      }

      return false;
   }

   private boolean collidesWithTarget() {
      if (GameCanvas.autoScroll) {
         return this.pointInRect(GameCanvas.focusActor.posX, GameCanvas.focusActor.scrollDepth << shift, this.transformCoords(this.bounds));
      } else {
         return this.pointInRect(GameCanvas.focusActor.posX, GameCanvas.focusActor.posY, this.transformCoords(this.bounds));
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
         // In auto-scroll mode the Y slot holds scrollDepth instead of posY, so autoScroll must have
         // the same value when the buffer is read back.
         if (GameCanvas.autoScroll) {
            GameCanvas.writeInt(buffer, pos, this.scrollDepth);
         } else {
            GameCanvas.writeInt(buffer, pos, this.posY);
         }

         pos += 4;
         GameCanvas.writeShort(buffer, pos, (short)this.moveAngle);
         pos += 2;
         if (this.animator != null) {
            GameCanvas.writeShort(buffer, pos, (short)this.animator.current);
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
            this.scrollDepth = GameCanvas.readInt(buffer, pos);
         } else {
            this.posY = GameCanvas.readInt(buffer, pos);
         }

         pos += 4;
         this.moveAngle = GameCanvas.readShort(buffer, pos);
         pos += 2;
         // The stored animation index is skipped, not read. Only the low three bits of the saved
         // flags restore the flip mask.
         if (this.animator != null) {
            try {
               this.animator.flip = savedFlags & 7;
            } catch (Exception e) {
               e.printStackTrace();
            }

            pos += 2;
         }

         // enable() runs only when bit 0x2000000 is set and bit 0x4000000 is clear in the saved
         // flags.
         if ((savedFlags & 67108864) == 0) {
            this.flags = savedFlags;
            if ((this.flags & 33554432) != 0) {
               this.flags &= 0xfdffffff;
               this.enable();
            }
         } else {
            this.flags = savedFlags;
         }
         return pos;
      }
   }

   final void updateSprite() {
      int pmx;
      int pmy;
      if (this.hasStateFlag(256)) {
         pmx = this.computeOffsetX();
         this.frameOffsetX = pmx << shift;
         pmy = this.computeOffsetY();
         this.frameOffsetY = pmy << shift;
      }

      GameState gs;
      if (GameCanvas.autoScroll) {
         switch(this.type) {
         case 22:
            // Kind 22 stays frozen on its current frame until the player has come within
            // reachLimit of it.
            if (this.scrollDepth > GameCanvas.player.scrollDepth - GameCanvas.toPixel(Tuning.reachLimit)) {
               return;
            }
         default:
            this.animator.advanceFrame(GameCanvas.frameDelta);
            break;
         case 23:
            if (this.scrollDepth <= GameCanvas.toPixel(GameCanvas.distanceTravelled - Tuning.topStop) && this.dodgeRule != 0 && this.hitPhase == 1) {
               this.animator.advanceFrame(GameCanvas.frameDelta);
               gs = this.playback;
               if (!gs.finished) {
                  gs.elapsed += GameCanvas.frameDelta;
                  // elapsed overflows once per duration. Each overflow steps loopsLeft down
                  // until it reaches 1, then finishes the playback and clears elapsed. loopsLeft -1
                  // keeps cycling without ever finishing.
                  if (gs.elapsed > gs.duration && gs.loopsLeft > 1) {
                     gs.elapsed -= gs.duration;
                     --gs.loopsLeft;
                  } else if (gs.elapsed > gs.duration && gs.loopsLeft == 1) {
                     gs.finished = true;
                     gs.elapsed = 0;
                  } else if (gs.elapsed > gs.duration && gs.loopsLeft == -1) {
                     gs.elapsed -= gs.duration;
                  }
               }
            }
         }
      } else {
         this.animator.advanceFrame(GameCanvas.frameDelta);
      }

   }

   final void computeRectBounds(int sequenceId, int[] rect) {
      this.animator.sprite.getCollisionRect(this.animator.current, this.animator.frame, 0, rect, this.animator.flip);
      rect[0] += this.computeOffsetX();
      rect[1] += this.computeOffsetY();
      // The frame gives x, y, width and height. These become absolute right and bottom edges
      // before everything is scaled to 8.8 fixed point.
      rect[2] += rect[0];
      rect[3] += rect[1];

      for(int i = 0; i < 4; ++i) {
         rect[i] = rect[i] << shift;
      }

   }

   final int[] shiftBounds(int[] rect) {
      if (this.animator != null && this.animator.current >= 0) {
         int start = this.animator.sprite.getAnimFrame(this.animator.current, this.animator.frame);
         int frameRef = this.animator.frame + this.animator.sprite.frameBase[this.animator.current];
         this.animator.sprite.getBounds(rect, start, 0, 0, 0);
         int x = rect[0];
         int y = rect[1];
         int w = rect[2] - rect[0];
         int h = rect[3] - rect[1];
         // Each transform applies only when the actor's flip bit differs from the frame's own bit.
         // Bit 2 is vertical flip, 4 is a 90-degree swap of axes and size, 1 is horizontal flip,
         // and the order matters.
         if ((this.animator.flip & 2 ^ this.animator.sprite.frameFlags[frameRef] & 2) != 0) {
            y = -(y + h);
         }

         int tmp;
         if ((this.animator.flip & 4 ^ this.animator.sprite.frameFlags[frameRef] & 4) != 0) {
            tmp = x;
            x = -(y + h);
            y = tmp;
            tmp = w;
            w = h;
            h = tmp;
         }

         if ((this.animator.flip & 1 ^ this.animator.sprite.frameFlags[frameRef] & 1) != 0) {
            // For example, x 2 and width 6 mirror to x -8, so the box spans -8 to -2.
            x = -(x + w);
         }

         // drawBounds is static and shared by every actor. Each call overwrites it.
         drawBounds[0] = x;
         drawBounds[1] = y;
         drawBounds[2] = drawBounds[0] + w;
         drawBounds[3] = drawBounds[1] + h;

         for(int i = 0; i < 4; ++i) {
            rect[i] = drawBounds[i] << shift;
         }

         return rect;
      } else {
         // Returns null when there is no animator or no sequence is set.
         return null;
      }
   }

   private void computeFrameBounds(int[] rect, int partIndex) {
      int frameRef = this.animator.sprite.frameBase[this.animator.current] + this.animator.frame;
      // The low byte of the frame id plus the top two bits of the frame flags (moved to bits 8-9)
      // give up to 1024 ids. For example, id 5 with flags 0x40 gives 261.
      int frameId = this.animator.sprite.frameIds[frameRef] & 255 | (this.animator.sprite.frameFlags[frameRef] & 192) << 2;
      int fallbackPos = frameId << 2;
      short bX = 0;
      short bY = 0;
      int bW = 0;
      int bH = 0;
      int entryPos = this.animator.sprite.rectStarts[frameId];
      int end = this.animator.sprite.rectStarts[frameId + 1];
      int count = end - entryPos;
      // partIndex picks an entry inside the frame's range. Past the end it falls back to the
      // first entry.
      if (entryPos + partIndex < end) {
         entryPos += partIndex;
      }

      // Each entry holds four values: x, y, width, height.
      entryPos <<= 2;
      // Sprite flag 1024 selects the 16-bit tables. Otherwise the 8-bit tables are used, with
      // width and height read unsigned.
      if ((this.animator.sprite.spriteFlags & 1024) == 0) {
         if (this.animator.sprite.rectBytes != null && count > 0) {
            try {
               bX = this.animator.sprite.rectBytes[entryPos++];
               bY = this.animator.sprite.rectBytes[entryPos++];
               bW = this.animator.sprite.rectBytes[entryPos++] & 255;
               bH = this.animator.sprite.rectBytes[entryPos] & 255;
            } catch (Exception e) {
               e.printStackTrace();
            }
         } else {
            bX = this.animator.sprite.fallbackBytes[fallbackPos++];
            bY = this.animator.sprite.fallbackBytes[fallbackPos++];
            bW = this.animator.sprite.fallbackBytes[fallbackPos++] & 255;
            bH = this.animator.sprite.fallbackBytes[fallbackPos] & 255;
         }
      } else if (this.animator.sprite.rectShorts != null && count > 0) {
         bX = this.animator.sprite.rectShorts[entryPos++];
         bY = this.animator.sprite.rectShorts[entryPos++];
         bW = this.animator.sprite.rectShorts[entryPos++] & '\uffff';
         bH = this.animator.sprite.rectShorts[entryPos] & '\uffff';
      } else {
         bX = this.animator.sprite.fallbackShorts[fallbackPos++];
         bY = this.animator.sprite.fallbackShorts[fallbackPos++];
         bW = this.animator.sprite.fallbackShorts[fallbackPos++] & '\uffff';
         bH = this.animator.sprite.fallbackShorts[fallbackPos] & '\uffff';
      }

      int edgeY = bY + this.animator.sprite.getOffsetY(frameRef);
      int edgeX = bX + this.animator.sprite.getOffsetX(frameRef);
      int tmp;
      if ((this.animator.flip & 2 ^ this.animator.sprite.frameFlags[frameRef] & 2) != 0) {
         edgeY = -(edgeY + bH);
      }

      if ((this.animator.flip & 4 ^ this.animator.sprite.frameFlags[frameRef] & 4) != 0) {
         tmp = edgeX;
         edgeX = -(edgeY + bH);
         edgeY = tmp;
         tmp = bW;
         bW = bH;
         bH = tmp;
      }

      if ((this.animator.flip & 1 ^ this.animator.sprite.frameFlags[frameRef] & 1) != 0) {
         edgeX = -(edgeX + bW);
      }

      drawBounds[0] = edgeX;
      drawBounds[1] = edgeY;
      drawBounds[2] = drawBounds[0] + bW;
      drawBounds[3] = drawBounds[1] + bH;
      rect[0] = drawBounds[0] << shift;
      rect[1] = drawBounds[1] << shift;
      rect[2] = drawBounds[2] << shift;
      rect[3] = drawBounds[3] << shift;
   }

   private void computeClippedBounds(int[] rect, int partIndex) {
      int frameRef = this.animator.sprite.frameBase[this.animator.current] + this.animator.frame;
      int frameId = this.animator.sprite.frameIds[frameRef] & 255 | (this.animator.sprite.frameFlags[frameRef] & 192) << 2;
      short bX = 0;
      short bY = 0;
      int bW = 0;
      int bH = 0;
      int entryPos = this.animator.sprite.rectStarts[frameId];
      int end = this.animator.sprite.rectStarts[frameId + 1];
      int count = end - entryPos;
      // Unlike computeFrameBounds, an out-of-range entry yields an empty box at the origin, with
      // no fallback table. A missing pixel table leaves zero offsets.
      if (entryPos + partIndex < end) {
         entryPos = entryPos + partIndex << 2;
         if ((this.animator.sprite.spriteFlags & 1024) == 0) {
            if (this.animator.sprite.rectBytes != null && count > 0) {
               try {
                  bX = this.animator.sprite.rectBytes[entryPos++];
                  bY = this.animator.sprite.rectBytes[entryPos++];
                  bW = this.animator.sprite.rectBytes[entryPos++] & 255;
                  bH = this.animator.sprite.rectBytes[entryPos] & 255;
               } catch (Exception e) {
                  e.printStackTrace();
               }
            }
         } else if (this.animator.sprite.rectShorts != null && count > 0) {
            bX = this.animator.sprite.rectShorts[entryPos++];
            bY = this.animator.sprite.rectShorts[entryPos++];
            bW = this.animator.sprite.rectShorts[entryPos++] & '\uffff';
            bH = this.animator.sprite.rectShorts[entryPos] & '\uffff';
         }

         int edgeY = bY + this.animator.sprite.getOffsetY(frameRef);
         int edgeX = bX + this.animator.sprite.getOffsetX(frameRef);
         // Only horizontal and vertical flips are applied here. The axis-swap bit 4 is not
         // handled.
         if ((this.animator.flip & 1 ^ this.animator.sprite.frameFlags[frameRef] & 1) != 0) {
            edgeX = 0 + (edgeX + bW);
         } else {
            edgeX = 0 - edgeX;
         }

         if ((this.animator.flip & 2 ^ this.animator.sprite.frameFlags[frameRef] & 2) != 0) {
            edgeY = 0 + (edgeY + bH);
         } else {
            edgeY = 0 - edgeY;
         }

         drawBounds[0] = -edgeX;
         drawBounds[1] = -edgeY;
         drawBounds[2] = drawBounds[0] + bW;
         drawBounds[3] = drawBounds[1] + bH;
         rect[0] = drawBounds[0] << shift;
         rect[1] = drawBounds[1] << shift;
         rect[2] = drawBounds[2] << shift;
         rect[3] = drawBounds[3] << shift;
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
      this.slideSpeed = 0;
      this.accelY = 0;
      this.accelX = 0;
      this.velY = 0;
      this.velX = 0;
   }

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
            if(this.type == 1)
            {
                // relX is in screen pixels relative to the camera. Kind 1 may stay within 170..630
                // and kind 30 within 200..600. Outside that range X reverts and Y keeps its move.
                int relX = GameCanvas.toPixel(this.posX) - GameCanvas.cameraX;
                if(relX > 630 || relX < 170)
                    this.posX = this.prevX;
            }
            if(this.type == 30)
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

    final boolean hasStateFlag(int mask)
    {
        if((this.stateBits & mask) != 0)
            return true;
        return false;
    }

    private boolean isExtraFlagSet(int arg1)
    {
        if((this.extraFlags & 2) != 0)
            return true;
        return false;
    }

    final void addStateFlag(int mask)
    {
        this.stateBits |= mask;
    }

    final void removeStateFlag(int mask)
    {
        this.stateBits &= ~mask;
    }

    public final boolean isFlipped()
    {
        if((this.animator.flip & 1) != 0)
            return true;
        else
            return false;
    }

    public final void setFlipped(boolean flipped)
    {
        // Bit 1 of animator.flip is the facing flag read by isFlipped, applyFlip, clampSpeedX and
        // computeOffsetX. Bit 2 is set by setLocked.
        if(flipped)
            this.animator.flip |= 1;
        else
            this.animator.flip &= ~1;
    }

    public final void setLocked(boolean locked)
    {
        if(locked)
            this.animator.flip |= 2;
        else
            this.animator.flip &= ~2;
    }

    final void setSpeedX(int speed)
    {
        if(this.velX != speed)
            this.velX = speed;
    }

    final void setSpeedY(int speed)
    {
        if(this.velY != speed)
            this.velY = speed;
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

    static int frameDisplacement(int velocity, int accel)
    {
        // Displacement over one frame: a fixed-point velocity term plus half the acceleration
        // times frameDelta squared, scaled down by 1000 twice. For example, accel = 2000 and
        // frameDelta = 50 gives 2000*50*50 = 5,000,000, halved to 2,500,000, then 2 after both
        // divisions.
        return GameCanvas.multiplyFixed(velocity, GameCanvas.frameSeconds) + ((accel  * GameCanvas.frameDelta * GameCanvas.frameDelta) >> 1) / 1000 / 1000;
    }

    static int velocityDisplacement(int velocity)
    {
        return GameCanvas.multiplyFixed(velocity, GameCanvas.frameSeconds);
    }

    public final int applyFlip(int value)
    {
        if((this.animator.flip & 1) != 0)
            return -value;
        else
            return value;
    }

    public final void clampSpeedX(int maxSpeed)
    {
        // Speed is capped only in the facing direction. Unflipped limits positive velX and flipped
        // limits negative velX, and movement the other way is left alone.
        if((this.animator.flip & 1) == 0 && this.velX > maxSpeed)
            this.velX = maxSpeed;
        else if((this.animator.flip & 1) != 0 && this.velX < -maxSpeed)
            this.velX = -maxSpeed;
    }

    private int computeOffsetX()
    {
        if(this.animator.sprite != null && this.animator.current != -1)
        {
            // The sprite's offset table gives the first entry for the frame, and animator.frame
            // selects within it. Flipping mirrors only the X offset. With no sprite or animator.current
            // -1 the result is 0.
            int index = this.animator.sprite.frameBase[this.animator.current] + this.animator.frame;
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
        if(this.animator.sprite != null && this.animator.current != -1)
        {
            int index = this.animator.sprite.frameBase[this.animator.current] + this.animator.frame;
            return this.animator.sprite.getOffsetY(index);
        } else
        {
            return 0;
        }
    }

    final int[] transformCoords(int[] localBox)
    {
        if(localBox != null)
        {
            int startX = localBox[0];
            int endX = localBox[2];
            if(GameCanvas.autoScroll)
                if(this.animator != null && this.type != 31)
                {
                    // stage and phase are shifted left by 8 into the same fixed-point units as the
                    // box. A scale of -1 is treated as 100%. For example, an edge of 512 at 150%
                    // becomes 768 before the origin is added.
                    int originX = this.animator.x << shift;
                    int originY = this.animator.y << shift;
                    int scalePercent = this.animator.getScalePercent();
                    if(scalePercent == -1)
                        scalePercent = 100;
                    int scaledStartX;
                    int scaledEndX;
                    int scaledStartY;
                    int scaledEndY;
                    if(this.type == 23)
                    {
                        // Kind 23 scales by a per-frame factor out of 256, so 256 leaves the box
                        // unchanged and 128 halves it.
                        scaledStartX = (startX * SpriteCache.scaleFactors[SpriteCache.scaleIndex]) / 256;
                        scaledEndX = (endX * SpriteCache.scaleFactors[SpriteCache.scaleIndex]) / 256;
                        scaledStartY = (localBox[1] * SpriteCache.scaleFactors[SpriteCache.scaleIndex]) / 256;
                        scaledEndY = (localBox[3] * SpriteCache.scaleFactors[SpriteCache.scaleIndex]) / 256;
                    } else
                    {
                        scaledStartX = (startX * scalePercent) / 100;
                        scaledEndX = (endX * scalePercent) / 100;
                        scaledStartY = (localBox[1] * scalePercent) / 100;
                        scaledEndY = (localBox[3] * scalePercent) / 100;
                    }
                    this.boundingBox[0] = originX + scaledStartX;
                    this.boundingBox[1] = originY + scaledStartY;
                    this.boundingBox[2] = originX + scaledEndX;
                    this.boundingBox[3] = originY + scaledEndY;
                } else
                {
                    this.boundingBox[0] = this.posX + startX;
                    // Here the vertical origin comes from scrollDepth, not posY.
                    this.boundingBox[1] = (this.scrollDepth << shift) + localBox[1];
                    this.boundingBox[2] = this.posX + endX;
                    this.boundingBox[3] = (this.scrollDepth << shift) + localBox[3];
                }
            else
            {
                this.boundingBox[0] = this.posX + startX;
                this.boundingBox[1] = this.posY + localBox[1];
                this.boundingBox[2] = this.posX + endX;
                this.boundingBox[3] = this.posY + localBox[3];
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
     * This writes the result back into box and returns that same array. box must be non-null
     * with at least 4 entries.
     */
    final int[] transformBounds(int[] box)
    {
        if(GameCanvas.autoScroll)
            if(this.animator != null)
            {
                int originX = this.animator.x << shift;
                int originY = this.animator.y << shift;
                int scalePercent = this.animator.getScalePercent();
                if(scalePercent == -1)
                    scalePercent = 100;
                int scaledStartX = (box[0] * scalePercent) / 100;
                int scaledEndX = (box[2] * scalePercent) / 100;
                int scaledStartY = (box[1] * scalePercent) / 100;
                int scaledEndY = (box[3] * scalePercent) / 100;
                box[0] = originX + scaledStartX;
                box[1] = originY + scaledStartY;
                box[2] = originX + scaledEndX;
                box[3] = originY + scaledEndY;
            } else
            {
                box[0] = this.posX + box[0];
                box[1] = (this.scrollDepth << shift) + box[1];
                box[2] = this.posX + box[2];
                box[3] = (this.scrollDepth << shift) + box[3];
            }
        else
        {
            box[0] = this.posX + box[0];
            box[1] = this.posY + box[1];
            box[2] = this.posX + box[2];
            box[3] = this.posY + box[3];
        }
        return box;
    }

    void initCoords()
    {
        if(this.type == 2)
        {
            // Kind 2 reads its origin from attributes 8 and 9 and its size from attributes 10 and
            // 11, all in whole units shifted into fixed point. For example, attributes[8] = 3 with
            // attributes[10] = 4 spans 768..1792.
            this.bounds[0] = this.attributes[8] << shift;
            this.bounds[1] = this.attributes[9] << shift;
            this.bounds[2] = (this.attributes[8] + this.attributes[10]) << shift;
            this.bounds[3] = (this.attributes[9] + this.attributes[11]) << shift;
        } else
        if(this.type == 3 || this.type == 4 || this.type == 5)
        {
            this.bounds[0] = 0 << GameConstants.shift;
            this.bounds[1] = 0 << GameConstants.shift;
            this.bounds[2] = this.attributes[6] << shift;
            this.bounds[3] = this.attributes[7] << shift;
        } else
        if(this.type == 21)
        {
            this.bounds[0] = 0;
            this.bounds[1] = 0;
            this.bounds[2] = this.attributes[6] << shift;
            this.bounds[3] = this.attributes[7] << shift;
        } else
        if(this.type == 6 || this.type == 31 || this.type == 19)
        {
            // When attributes is null, bounds keeps its previous values.
            if(this.attributes != null)
            {
                this.bounds[0] = this.attributes[7] << shift;
                this.bounds[1] = this.attributes[8] << shift;
                this.bounds[2] = (this.attributes[7] + this.attributes[9]) << shift;
                this.bounds[3] = (this.attributes[8] + this.attributes[10]) << shift;
            }
        } else
        if(this.type == 7 || this.type == 14 || this.type == 17 || this.type == 25 || this.type == 8 || this.type == 16 || this.type == 12 || this.type == 32 || this.type == 40 || this.type == 39 || this.type == 43 || this.type == 38 || this.type == 46 || this.type == 47)
        {
            fillBoundsAt(this.bounds, 0);
        } else
        if(this.type == 33 || this.type == 49 && this.subKind == 7)
            fillBoundsAt(this.bounds, 0);
        else
            shiftBounds(this.bounds);
        // The top edge is raised after the bounds are set, so this applies on top of whichever
        // branch ran.
        if(this.type == 7 && this.attributes[7] == 0)
            this.bounds[1] -= Layout.boxTopRaise;
        updateBounds();
    }
}
