/**
 * Movement and layout constants. Lengths are pixels in 8.8 fixed point, speeds 8.8 pixels a
 * second and accelerations 8.8 pixels a second squared; positive y is down.
 */
interface Tuning {
	/**
	 * Every length, speed and acceleration below is whole pixels shifted left by S, so changing S
	 * rescales them all together. The sway and look-ahead numbers are not shifted.
	 */
	int S = GameConstants.shift;

	// gravity: of other actors, and of the player
	int gravity = 1200 << S;
	int playerGravity = 1800 << S;

	// the player's box
	int halfWidth = 12 << S;
	int footOffset = 56 << S;
	int hangHeight = 56 << S;
	int jumpBoxHeight = 32 << S;
	int rideBoxHeight = 48 << S;
	int edgeMargin = 4 << S;
	int dropOffset = 8 << S;

	// walking, running, climbing
	int walkSpeed = 150 << S;
	int runSpeed = 250 << S;
	int sprintSpeed = 320 << S;
	int airSpeedLeft = 60 << S;
	int airSpeedRight = 60 << S;
	int clingSpeed = 40 << S;
	int ladderWalkSpeed = 80 << S;
	/** Climbing up; negative, as velY is. */
	int climbSpeed = -100 << S;

	// jumping and falling: a jump rises 100 pixels (600 * 600 / 2 / 1800)
	int jumpSpeed = -600 << S;
	/**
	 * Unary minus binds before <<, so this is (-450) << S and stays negative. By the formula
	 * above, this jump rises about 56 pixels (450 * 450 / 2 / 1800).
	 */
	int shortJumpSpeed = -450 << S;
	/**
	 * By the same formula this rises about 117 pixels (650 * 650 / 2 / 1800), and the short one
	 * below about 64.
	 */
	int altJumpSpeed = -650 << S;
	int altShortJumpSpeed = -480 << S;
	int runJumpAccel = 80 << S;
	int holdJumpAccel = 40 << S;
	int maxFallSpeed = 700 << S;
	int maxGrabSpeed = 200 << S;

	// sliding
	int slideAccel = 600 << S;
	int slideFriction = 400 << S;
	int minSlideSpeed = 60 << S;
	int maxSlideSpeed = 300 << S;

	// hits, pushes and releases
	int knockbackX = 150 << S;
	int knockbackY = 100 << S;
	int dodgeAccel = 120 << S;
	int pushSpeed = 150 << S;
	int pushLift = -300 << S;
	int releaseLift = -300 << S;
	int grabReleaseSpeed = -250 << S;
	int throwReleaseSpeed = -350 << S;

	// shooting and aiming
	int meleeRange = 48 << S;
	int bulletSpeed = 500 << S;
	int effectSpeed = 200 << S;
	int aimSpeed = 24 << S;
	int aimOffset = 16 << S;

	// ledges and ladders
	int ledgeGap = 16 << S;
	int ledgeOffsetY = 0;
	int ladderExitOffset = -8 << S;

	// heights above an actor, and the HUD bar
	int topMargin = 80 << S;
	int dropGap = 16 << S;
	int leftMargin = 16 << S;
	int spawnOffsetY = 90 << S;
	int standHeight = 40 << S;

	// enemies
	int flySpeed = 120 << S;
	int crawlSpeed = 40 << S;
	int alignMargin = 24 << S;
	int floatSpeed = 60 << S;
	int diveSpeed = 300 << S;
	int diveAccel = 400 << S;
	int attackRange = 160 << S;
	int wormDashSpeed = 200 << S;
	int shotSpeed = 260 << S;
	int launchSpeed = 300 << S;
	int hopSpeedX = 120 << S;
	int hopSpeedY = -400 << S;
	int knockback = 150 << S;
	int fallSpeed = 250 << S;
	int patrolSpeed = 80 << S;
	int chargeSpeed = 350 << S;
	int discSpeed = 200 << S;
	int lungeRange = 120 << S;
	int lungeDistance = 160 << S;
	int hurtLift = -250 << S;
	int fullChaseRange = 200 << S;
	int rangeShrink = 20 << S;
	/**
	 * These four are plain numbers, not 8.8 values.
	 */
	int maxSway = 20;
	int swayReturn = 30;
	int swayKick = 40;
	int swayForce = 30;

	// the forward-scrolling section: depth offsets behind distanceTravelled, and the boost
	int nearStop = 200 << S;
	int farStop = 120 << S;
	int strikeDepth = 320 << S;
	int topStop = 160 << S;
	/**
	 * These alias nearStop and topStop, so moving either of those moves the start depth too.
	 */
	int playerStartDepth = nearStop;
	int kind30StartDepth = topStop;
	int reachLimit = 400 << S;
	int pickupDepthReach = 24 << S;
	int obstacleDepthReach = 24 << S;
	/** The boost, an 8.8 step a frame like player.velocity (GameCanvas.stepGame adds it to scrollDepth). */
	int forwardSpeed = 16 << S;
	int pickupHeight = 20 << S;
	int lowHoverHeight = 20 << S;
	int highHoverHeight = 40 << S;
	int smallShadowHeight = 20 << S;

	// camera look-ahead
	int lookAheadStepX = 4;
	int lookAheadStepY = 4;
	int maxLookAheadX = 80;
	int maxLookAheadY = 48;
}
