import javax.microedition.lcdui.Graphics;

public final class Actor {

	public int[] position = new int[3];
	public int[] lastPosition = new int[3];
	public int faction;
	public int actionCode;
	public int[] stats;
	public int screenX;
	public int screenY;
	public int linkedIndex;
	public int flags;
	public int mode;
	public int elapsed;
	public int energy;
	public int speed;
	public int cooldown;
	public int phase;
	public int cooldown2;
	public int moveAccumulator;
	public static int ammo2;

	public static int[] tmpPos = new int[3];
	public static int[] rayEnd = new int[3];
	public static int[] edgeA = new int[2];
	public static int[] endPos = new int[2];
	public static int[] edgeB = new int[2];
	public static int[] edgeC = new int[2];
	public static int[] edgeD = new int[2];
	public static int[] edgeE = new int[2];
	public static int debugTick;
	public static int checkpoint;
	public static int stageIndex;
	public static Actor cachedActor;
	public int[] timers;
	public static int sharedCounter;
	public static int globalTimer;
	public static Actor fallbackRef;
	public static int savedState;
	public static int markerIndex;
	public static boolean hitRecently;
	public static int pendingCount;
	public static int currentContext = -1;
	public static int lastEvent;
	public static boolean bossAlive;
	public static boolean alive;
	public int[][] collisionShapes;
	public int[] velocity = new int[2];
	public boolean grounded;
	public static int activeIndex;
	public static int bossLevel;
	public static final int MAX_DIM = Math.max(240, 320) << 16;
	public static int[] pathState = new int[5];
	public int[] stats2;
	public static int activeFlag;
	public static int bossDelay;
	// Unit steps in 16.16 fixed point: right, left, down, up and the two upward diagonals
	public static final int[][] directionOffsets = {{65536,0},{-65536,0},{0,65536},{0,-65536},{69510,-69510},{-69510,-69510}};
	public boolean flipped;
	public static boolean armed;
	public static boolean isPlayerTurn;
	public static boolean secondaryActive;
	public boolean collidable;
	public static Actor[] activeEntities;
	public static int ammoTimer;
	public static boolean isBroken;
	public static int nextId;
	public static int pendingResult;
	public static Actor template;
	public static int tileShiftY;
	public static int frameCounter;
	public static int updateCounter;
	public static int viewOffset;

	public final void drawFacingRight(Graphics g) {
		// Only the right-facing draw records this faction into GameWorld.actorFactions.
		GameWorld.actorFactions[GameWorld.actorCount++] = this.faction;
		this.position[2] = 0;
		drawCurrentFrame(g);
	}

	// 205888 is PI in 16.16 fixed point
	public final void drawFacingLeft(Graphics g) {
		this.position[2] = 205888;
		drawCurrentFrame(g);
	}

	public final void setIdle2() {
		setAnimIndex(1);
	}

	public final void finishState() {
		setAnimIndex(2);
		if (this.linkedIndex > 0) {
			GameWorld.actorList[this.linkedIndex].die();
		}
	}

	public final boolean isInRange(int x, int y, int w, int h) {
		// The vertical test is one-sided: it passes only when y lies above this actor's position
		// by less than h plus its own half-height.
		boolean inY = y - this.position[1] < 0 ? -(y - this.position[1]) < h + this.stats[9] : false;
		if ((Math.abs(x - this.position[0]) < w + this.stats[8]) && (inY))
			return true;
		return false;
	}

	public final void activate() {
		this.flags |= 512;
		this.flags |= 0x10000;
		setAnimIndex(0);
	}

	/**
	 * Does nothing while in mode 1. Otherwise it clears bit 0x10000 after notifying the world.
	 */
	public final void deactivate() {
		if (isFalling())
			return;
		setAnimIndex(1);
		GameWorld.sendMessage(0, this.faction, 0);
		// -65537 is ~0x10000.
		this.flags &= -65537;
	}

	public final void setActive2(boolean active) {
		if (active) {
			setAnimIndex(0);
			this.flags |= 0x10000;
			return;
		}
		setAnimIndex(1);
		this.flags &= -65537;
	}

	public final boolean isFalling() {
		if (this.mode == 1)
			return true;
		return false;
	}

	public final void resetActive() {
		deactivate();
	}

	/**
	 * Example: a player half-width of 8 and an own half-width of 6 give a reach of 8 + 9 = 17.
	 */
	public final boolean isNearPlayer() {
		if ((distanceTo(GameWorld.player)) < (GameWorld.player.stats[8] + (this.stats[8] * 3 / 2))) {
			if (this.mode == 0)
				return true;
		}
		return false;
	}

	public final void stopMoving() {
		deactivate();
	}

	public final void setBounceFlag() {
		this.flags |= 2097152;
	}

	public final void checkHitPlayer(int dt) {
		Actor player = GameWorld.player;
		if ((Math.abs(player.position[0] - this.position[0])) > (player.stats[8] + this.stats[8])) {
			return;
		}
		if ((Math.abs((player.position[1] - player.stats[9]) - this.position[1])) > this.stats[8]) {
			return;
		}
		int angle = 0;
		switch (this.actionCode) {
			case 5:
				angle = 0;
				break;
			case 6:
				angle = 205888;
				break;
			default:
				break;
		}
		// 102944 is half of 205888, so the touch counts only when the player faces within a
		// quarter turn of this actor's direction.
		if ((GameWorld.angleDiff(GameWorld.player.position[2], angle)) < 102944) {
			activeIndex = this.faction;
		}
	}

	/**
	 * If no row matches actionCode, cooldown keeps its previous value.
	 */
	public final void findRouteIndex() {
		for (int i = 0; i < GameWorld.routeTable.length; i++) {
			if (GameWorld.routeTable[i][0] == this.actionCode) {
				this.cooldown = i;
				return;
			}
		}
	}

	public final void updateRoute(int dt) {
		// Routes spawn only while this actor lies within 240 by 320 of the camera. cooldown holds
		// the route row chosen by findRouteIndex.
		if ((!(((Math.abs(this.screenX - GameWorld.cameraX) <= 240) && (Math.abs(this.screenY - GameWorld.cameraY) <= 320)))))
			return;
		int[] route = GameWorld.routeTable[this.cooldown];
		if (this.elapsed > route[2]) {
			GameWorld.spawnAt(route[1], this.position, null);
			this.elapsed = 0;
		}
	}

	// Moves towards lastPosition and, when blocked, tries to slide along one of the direction offsets
	public final int computeRoute() {
		// rayEnd receives the part of the move that could not be done. Each direction offset is
		// tried as a slide of that remainder's projection, keeping the slide that leaves the least
		// distance blocked.
		int len = computePathLength(this.lastPosition, this.position, tmpPos);
		if (len <= 0) {
			return 0;
		}
		int oldY = this.position[1];
		GameWorld.clipSegment(rayEnd, this.position, tmpPos);
		GameWorld.copyVector(this.position, tmpPos);
		int hits = 0;
		int bestLen = Integer.MAX_VALUE;
		for (int i = 0; i < directionOffsets.length; i++) {
			int rLen = GameWorld.dotDistance(directionOffsets[i], rayEnd);
			if (rLen > 0) {
				GameWorld.setScaledOffset(edgeA, directionOffsets[i], rLen);
				GameWorld.addVectors(endPos, tmpPos, edgeA);
				int segLen = computePathLength(tmpPos, endPos, edgeA);
				if ((segLen < rLen) && (segLen < bestLen)) {
					// edgeA was just reused as the output of computePathLength, so it holds the
					// furthest clear point of this slide.
					GameWorld.copyVector(this.position, edgeA);
					bestLen = segLen;
					if (0 == segLen)
						break;
				}
			}
		}
		if (oldY != this.position[1]) {
			setSliding(oldY > this.position[1]);
		}
		// This is the flag from the last computePathLength call, which may be a slide attempt
		// rather than the main move.
		return activeFlag;
	}

	// Steps from 'from' to 'to'; returns the distance left at the first obstacle, or 0 if the way is clear
	public final int computePathLength(int[] from, int[] to, int[] out) {
		if ((from[0] == to[0]) && (from[1] == to[1]))
			return 0;
		int dist = GameWorld.hypot(from[0] - to[0], from[1] - to[1]);
		int step = 4;
		int min = Math.min(GameWorld.tileW, GameWorld.tileH);
		int steps = (dist + min - 1) / min * 4;
		if (null != out) {
			GameWorld.copyVector(out, from);
		}
		for (int i = 4; i <= steps; i += step) {
			GameWorld.interpolatePoint(edgeB, from, to, 0, steps, i);
			activeFlag = 0;
			if (GameWorld.isBlocked(edgeB[0], edgeB[1], this.stats[8], this.stats[9]))
				activeFlag = 1;
			if (0 == activeFlag) {
				// The sign bit is set only for the duration of the actor search and cleared right
				// after, so it must not be left set on any path through this loop.
				this.flags |= -2147483648;
				Actor other = GameWorld.findActorAt(edgeB[0], edgeB[1], this.stats[8], this.stats[9], 8, -2147483645);
				this.flags &= 2147483647;
				if (null != other) {
					// activeFlag ends as 0 for clear, 1 for a blocked tile, or 2 for another
					// actor, whose faction goes into bossDelay.
					bossDelay = other.faction;
					activeFlag = 2;
				}
			}
			// Reached with step 1 only after a coarse hit, so i - 1 is the last clear fine sample.
			// With 28 samples and dist 100, a hit at i = 9 leaves 100 - 8*100/28 = 72.
			if (0 != activeFlag)
				if (step == 1)
					return dist - (i - 1) * dist / steps;
				else {
					i -= step;
					step = 1;
				}
			else if (null != out) {
				GameWorld.copyVector(out, edgeB);
			}
		}
		return 0;
	}

	public final void markVisited() {
		this.flags |= 8192;
		if (0 != GameWorld.busyFlag)
			this.flags |= 4096;
		if (53 == this.actionCode)
			GameWorld.statCounters[2] += 1;
	}

	public final void updateAndInteract(int dt) {
		if (0 == GameWorld.busyFlag) {
			saveLastPosition();
			applyPhysics(dt);
			computeRoute();
			updateDrawPosition();
		}
		if (!(GameWorld.player.intersectsRect(this.position[0], this.position[1], this.stats[8], this.stats[9])))
			return;
		applyPickupEffect();
	}

	public final void applyPickupEffect() {
		if (GameWorld.eventPending) {
			GameWorld.fireEvent(0);
		}
		switch (this.actionCode) {
			case 13:
				GameWorld.player.smoothOther(this.energy);
				break;
			case 14:
			case 41:
				GameWorld.player.energy = Math.min(GameWorld.player.energy + this.energy, GameWorld.player.stats[6]);
				break;
			case 32:
				// ammo2 is capped at 12.
				if ((ammo2 + this.energy) < 12) {
					ammo2 += this.energy;
				}
				else ammo2 = 12;
				break;
			case 33:
				isBroken = true;
				break;
			case 53:
				GameWorld.statCounters[1] += 1;
		}
		// Bit 2 marks the pickup as used before it is disabled.
		this.flags |= 2;
		setEnabled(false);
	}

	public final void initVertical() {
		// 0x1000e08 is bits 0x1000000, 0x800, 0x400, 0x200 and 0x8.
		this.flags |= 0x1000e08;
		this.timers = new int[3];
		this.flipped = false;
		setAnimIndex(0);
		this.speed = 3;
		this.cooldown = 0;
		this.timers[0] = this.screenY;
		this.timers[2] = this.position[1];
		this.timers[1] = this.position[1];
	}

	public final boolean isPlayerNearby() {
		if (((distanceTo(GameWorld.player)) < GameWorld.player.stats[8] + this.stats[8]) && (1 != this.mode)) {
			return true;
		}
		return false;
	}

	public final void drawClipped(Graphics g) {
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		short frameW = GameWorld.frameWidth(GameWorld.frameTable[this.stats[1]][0][0]);
		short frameH = GameWorld.frameHeight(GameWorld.frameTable[this.stats[1]][0][0]);
		int pad2 = 0;
		// The clip height shrinks by cooldown, hiding the part of the frame below the baseline.
		g.clipRect(this.screenX - frameW / 2, this.timers[0] - frameH, frameW, frameH - this.cooldown);
		GameWorld.drawFrame(g, GameWorld.frameTable[this.stats[1]][0][0], this.screenX, this.timers[0] - this.cooldown);
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	public final void setMoving(boolean flag) {
		if (flag) {
			// These masks clear bits 0x200, 0x400, 0x800 and 0x1000000, the same bits set by the
			// else branch and initVertical.
			this.flags &= -513;
			this.flags &= -1025;
			this.flags &= -2049;
			this.flags &= -16777217;
			setAnimIndex(1);
			this.cooldown = 0;
		} else {
			this.flags |= 0x1000600;
			setAnimIndex(0);
		}
		this.flipped = true;
		this.flags |= 8;
	}

	/**
	 * timers[0] is the baseline screen y, and timers[1] is the moving 16.16 y. cooldown becomes
	 * how many pixels the bottom edge sits above the baseline. drawClipped uses cooldown to draw
	 * only the part above the baseline.
	 */
	public final void updateMovement(int dt) {
		if (this.flipped) {
			int edge = this.timers[1] + this.stats[9] >> 16;
			int half = this.stats[9] >> 16;
			this.cooldown = this.timers[0] - edge;
			// In mode 1 the actor rises until it has cleared twice its half-height. Otherwise it
			// sinks until its bottom reaches the baseline.
			if (this.mode == 1) {
				if ((this.timers[0] - edge >= 2 * half)) {
					this.flipped = false;
					this.flags &= -9;
				}
			} else if ((this.timers[0] - edge <= 0)) {
				this.flipped = false;
			}
			advanceMovement(dt);
			updateDrawPosition();
		}
	}

	/**
	 * speed * dt is shifted by 10 into 16.16. Example: speed 3 and dt 50 give 150 << 10 = 153600,
	 * about 2.3 pixels.
	 */
	public final void advanceMovement(int dt) {
		if (this.mode == 1) {
			this.timers[1] -= this.speed * dt << 10;
		} else
			this.timers[1] += this.speed * dt << 10;
	}

	public final void clearPending() {
		isPlayerTurn = false;
	}

	public final void setSpecialFlags() {
		this.flags |= 8;
		this.flags |= 0x400;
		this.flags |= 0x1000000;
		setAnimIndex(0);
	}

	public final void updateWait(int dt) {
		switch (this.mode) {
			case 1:
				if (this.elapsed >= GameWorld.stateDurations[this.stats[1] + this.mode]) {
					setAnimIndex(0);
					setEnabled(false);
				}
				break;
			default:
				break;
		}
	}

	public final void startShake() {
		setAnimIndex(1);
		GameWorld.shakeCamera(300, 5);
	}

	public final void enterNewState() {
		this.flags |= 0x1000c08;
		setAnimIndex(0);
	}

	public final void updateDelay(int dt) {
		switch (this.mode) {
			case 1:
				if (this.elapsed >= GameWorld.stateDurations[this.stats[1] + this.mode]) {
					setAnimIndex(0);
					setEnabled(false);
				}
				break;
			default:
				break;
		}
	}

	public final void startBounce() {
		setAnimIndex(1);
		GameWorld.shakeCamera(300, 5);
	}

	public final void initPlatform() {
		if (!advanceToNextPath()) {
			new StringBuffer().append("Platform_Init: InitRoute failed ").append(this.faction).toString();
		}
		// 66056 is 0x10208: bits 0x10000, 0x200 and 0x8.
		this.flags |= 66056;
		this.collidable = true;
	}

	public final void updateMoving(int dt) {
		saveLastPosition();
		if ((!(this.collidable)) && (this.grounded)) {
			setEnabled(false);
			GameWorld.resetSpawnCounter();
			hitAttachedActors();
			GameWorld.spawnProjectile(this.position, 3932160, 45875200, this.stats[7], this.stats[4], this.faction);
			return;
		}
		applyPhysics(dt);
		computeRoute();
		if (this.collidable) {
			restoreLastPosition();
		} else {
			hitAttachedActors();
		}
		// Only vertical movement is kept; x is always reset to its value before this update.
		this.position[0] = this.lastPosition[0];
		updateDrawPosition();
	}

	public final void hitAttachedActors() {
		for (int i = 0; i < GameWorld.actorList.length; i++) {
			Actor other = GameWorld.actorList[i];
			// Skips actors having any of bits 0x20b, and actors having neither of bits 0xc00.
			if ((0 != (other.flags & 0x20b)) || (0 == (other.flags & 0xc00))) {
				continue;
			}
			if (!(other.intersectsRect(this.position[0], this.position[1], this.stats[8], this.stats[9])))
				continue;
			other.damage(other.energy);
		}
	}

	public final void drawLinkedSprites(Graphics g) {
		if (isOnScreen()) {
			drawCurrentFrame(g);
		}
		if (this.collidable) {
			GameWorld.setActiveSprite(this.faction);
			endPos[0] = 0;
			endPos[1] = 0;
			GameWorld.readFrameOffset(currentFrameIndex(), 10, endPos, 0);
			edgeB[0] = 0;
			edgeB[1] = 0;
			GameWorld.readFrameOffset(currentFrameIndex(), 9, edgeB, 0);
			setAnimIndex(1);
			int frame = currentFrameIndex();
			short frameH = GameWorld.frameHeight(frame);
			int bottom = this.collisionShapes[(this.collisionShapes.length - 1)][1] >> 16;
			drawTiledSprite(g, frame, endPos[0] + this.screenX, endPos[1] + this.screenY, bottom, frameH);
			drawTiledSprite(g, frame, edgeB[0] + this.screenX, edgeB[1] + this.screenY, bottom, frameH);
			setAnimIndex(0);
		}
	}

	public final void drawLinkedSpritesAlt(Graphics g) {
		if (this.collidable) {
			edgeA[0] = 0;
			edgeA[1] = 0;
			GameWorld.readFrameOffset(currentFrameIndex(), 11, edgeA, 0);
			edgeC[0] = 0;
			edgeC[1] = 0;
			GameWorld.readFrameOffset(currentFrameIndex(), 12, edgeC, 0);
			setAnimIndex(1);
			int frame = currentFrameIndex();
			short frameH = GameWorld.frameHeight(frame);
			int bottom = this.collisionShapes[(this.collisionShapes.length - 1)][1] >> 16;
			drawTiledSprite(g, frame, edgeA[0] + this.screenX, edgeA[1] + this.screenY, bottom, frameH);
			drawTiledSprite(g, frame, edgeC[0] + this.screenX, edgeC[1] + this.screenY, bottom, frameH);
			setAnimIndex(0);
		}
	}

	// Draws the frame repeatedly upwards from y until it reaches top
	public final void drawTiledSprite(Graphics g, int frame, int x, int y, int top, int step) {
		for (int cy = y - step / 2; cy >= top + step / 2; cy -= step) {
			GameWorld.drawFrame(g, frame, x, cy);
		}
	}

	public final void onReleased(int key) {
		if (20 != key) {
			return;
		}
		this.collidable = false;
		GameWorld.removeActor(this);
	}

	public final boolean isTouching(int x, int y) {
		edgeA[0] = 0;
		edgeA[1] = 0;
		GameWorld.readFrameOffset(currentFrameIndex(), 9, edgeA, 0);
		endPos[0] = 0;
		endPos[1] = 0;
		GameWorld.readFrameOffset(currentFrameIndex(), 10, endPos, 0);
		edgeB[0] = 0;
		edgeB[1] = 0;
		GameWorld.readFrameOffset(currentFrameIndex(), 11, edgeB, 0);
		edgeC[0] = 0;
		edgeC[1] = 0;
		GameWorld.readFrameOffset(currentFrameIndex(), 12, edgeC, 0);
		if (!(isWithinSegment(x, y, edgeA)))
			if (!(isWithinSegment(x, y, endPos)))
				if (!(isWithinSegment(x, y, edgeB)))
					if (!(isWithinSegment(x, y, edgeC)))
						if (((Math.abs(x - this.position[0])) >= this.stats[8]) || ((Math.abs(y - this.position[1])) >= this.stats[9]))
							return false;
		return true;
	}

	public final boolean isWithinSegment(int x, int y, int[] pt) {
		if (!(this.collidable)) {
			return false;
		}
		// pt holds a pixel offset, shifted into 16.16. The segment spans from the last collision
		// shape's y down to the offset point.
		int top = (pt[1] << 16) + this.position[1] + this.stats[9];
		int bottom = this.collisionShapes[(this.collisionShapes.length - 1)][1];
		int left = (pt[0] << 16) + this.position[0];
		// 327680 is 5 pixels in 16.16 on either side of the segment's x.
		if ((x < left - 327680) || (x > left + 327680))
			return false;
		if ((y >= top) || (y <= bottom))
			return false;
		return true;
	}

	public final void initRopeState() {
		// actionCode 34 maps to sequenceTable row 7.
		this.stats2 = GameWorld.sequenceTable[7 + this.actionCode - 34];
		this.flags &= -65;
		this.flags |= 1024;
		// Four slots are used because updateHold keeps its airborne allowance in timers[3].
		this.timers = new int[4];
		GameWorld.copyVector(this.timers, this.position);
		setAnimIndex(0);
		this.phase = 0;
		this.cooldown = 0;
	}

	/**
	 * Lines 613 and 619 check whether the chase step moved x but physics and routing put x back at
	 * its start. If so, the actor is treated as stuck and dies.
	 */
	public final void updateRope(int dt) {
		switch (this.mode) {
			case 2:
				if (this.elapsed >= GameWorld.stateDurations[this.stats[1] + this.mode]) {
					if (this.phase == 1) {
						this.speed = this.stats2[0];
						setAnimIndex(1);
					} else {
						setAnimIndex(0);
					}
				}
				break;
			default:
				break;
		}
		int oldX = this.position[0];
		saveLastPosition();
		if (this.cooldown > 0) {
			this.cooldown -= dt;
		}
		if ((this.phase == 1) || (isPlayerInRange(dt))) {
			if (this.cooldown <= 0)
				updateChase2(dt);
		}
		else updateChase(dt);
		if (this.mode == 4) {
			setAnimIndex(1);
		}
		int newX = this.position[0];
		applyPhysics(dt);
		computeRoute();
		updateDrawPosition();
		updateHold(dt);
		checkRopeBreak();
		if ((newX != oldX) && (oldX == this.position[0])) {
			die();
		}
	}

	public final void drawSelf(Graphics g) {
		drawCurrentFrame(g);
	}

	public final void updateChase2(int dt) {
		Actor player = GameWorld.player;
		if (0 != (player.flags & 0x2))
			return;
		int dist = distanceTo(player);
		int deltaX = Math.abs(this.position[0] - player.position[0]);
		// 655360 is 10 pixels in 16.16 added to the own half-width.
		int range = 655360 + this.stats[8];
		if (this.phase == 0) {
			this.phase = 1;
		}
		this.speed = this.stats2[0];
		setAnimIndex(1);
		moveAlongAngle(dt);
		if ((player.mode != 29) && ((0 != (player.flags & 0x800))) && (dist < range))
			die();
	}

	public final boolean isPlayerInRange(int dt) {
		if (!(canSeePlayer()))
			return false;
		int dist;
		return (dist = distanceTo(GameWorld.player)) < this.stats2[2];
	}

	/**
	 * timers[3] is an airborne allowance of 100 time units. Landing after it has run out kills the
	 * actor. Example: dt 40 for three airborne frames gives 100 - 120 = -20, which is fatal on
	 * landing.
	 */
	public final void updateHold(int dt) {
		if (0 == (this.flags & 0x40)) {
			if (!(this.grounded)) {
				this.flags |= 64;
				this.timers[3] = 100;
			}
		} else if (!(this.grounded)) {
			this.timers[3] -= dt;
		} else if (this.timers[3] < 0) {
			die();
		} else {
			this.timers[3] = 0;
			this.flags &= -65;
		}
	}

	public final void startRopeHang() {
		clearPath(false);
		setAnimIndex(2);
		if (this.phase == 0)
			lockOnto(GameWorld.player);
	}

	public final void launchUp() {
		setEnabled(false);
		GameWorld.spawnProjectile(this.position, 3932160, 45875200, 700, this.stats[4], this.faction);
		GameWorld.statCounters[3] += 1;
	}

	public final void onDeath() {
		die();
	}

	public final void checkRopeBreak() {
		int hitIndex;
		if ((hitIndex = GameWorld.findCollidingActor(this.lastPosition, this.position, this.lastPosition, this.faction, this.flags)) != -1) {
			if ((GameWorld.actorList[hitIndex].entityType != 8) &&
					(GameWorld.actorList[hitIndex].entityType == 1) && (GameWorld.actorList[hitIndex].mode != 29))
				die();
		}
	}

	public final void initRopeHang() {
		if (!(advanceToNextPath()))
			new StringBuffer().append("RopeHang_Init: InitRoute failed ").append(this.faction).toString();
	}

	public final void updateTouchEvent(int dummy) {
		if (!(checkPathClear(GameWorld.player)))
			return;
		activeIndex = this.faction;
	}

	public final void drawRopeSegments(Graphics g) {
		int y;
		// 160 and 120 are half of the 320 by 240 view. The rope is skipped when its row is off
		// screen, and drawing stops after the first tile past the right edge.
		if (((y = this.collisionShapes[0][1] >> 16) < GameWorld.cameraY - 160) || (y > GameWorld.cameraY + 160)) {
			return;
		}
		int frameID = 2236;
		short frameW = GameWorld.frameWidth(frameID);
		int half = frameW >> 1;
		int left;
		int right;
		if (this.collisionShapes[0][0] < this.collisionShapes[(this.collisionShapes.length - 1)][0]) {
			left = this.collisionShapes[0][0] >> 16;
			right = this.collisionShapes[(this.collisionShapes.length - 1)][0] >> 16;
		}
		else {
			right = this.collisionShapes[0][0] >> 16;
			left = this.collisionShapes[(this.collisionShapes.length - 1)][0] >> 16;
		}
		int startX = left + half;
		int endX = right + half;
		int x = startX;
		while (x < endX) {
			if (x + half >= GameWorld.cameraX - 120) {
				GameWorld.drawFrame(g, frameID, x, y);
				if (x + half > GameWorld.cameraX + 120) {
					break;
				}
			}
			x += frameW;
		}
	}

	public final boolean checkPathClear(Actor other) {
		GameWorld.copyVector(tmpPos, this.collisionShapes[0]);
		GameWorld.copyVector(rayEnd, this.collisionShapes[(this.collisionShapes.length - 1)]);
		if (tmpPos[0] < rayEnd[0]) {
			tmpPos[0] += this.stats[8];
			rayEnd[0] -= this.stats[8];
		} else {
			tmpPos[0] -= this.stats[8];
			rayEnd[0] += this.stats[8];
		}
		return other.intersectsSegment(tmpPos, rayEnd, null);
	}

	public final void clampTo(Actor other) {
		int min = Math.min(this.collisionShapes[0][0] - other.stats[8], this.collisionShapes[(this.collisionShapes.length - 1)][0] + other.stats[8]);
		int max = Math.max(this.collisionShapes[0][0] - other.stats[8], this.collisionShapes[(this.collisionShapes.length - 1)][0]) + other.stats[8];
		other.position[0] = Math.min(max, Math.max(min, other.position[0]));
		// Puts the other actor's position half its height below the rope line.
		other.position[1] = this.collisionShapes[0][1] + other.stats[9];
	}

	public final boolean isPathClear(Actor other) {
		return checkPathClear(other);
	}

	public final void initRopeClimb() {
		if (!(advanceToNextPath()))
			new StringBuffer().append("RopeClimb_Init: InitRoute failed ").append(this.faction).toString();
	}

	public final void onRopeHit(int dummy) {
		if (!(checkPlatformAbove(GameWorld.player)))
			return;
		activeIndex = this.faction;
	}

	public final void drawClimbRope(Graphics g) {
		int x;
		// The same half-view bounds apply vertically, with the loop stopping after the first tile
		// past the bottom edge.
		if (((x = this.collisionShapes[0][0] >> 16) < GameWorld.cameraX - 120) || (x > GameWorld.cameraX + 120)) {
			return;
		}
		int frameID = 2237;
		short frameH = GameWorld.frameHeight(frameID);
		int half = frameH >> 1;
		int top = this.collisionShapes[0][1] >> 16;
		int bottom = this.collisionShapes[(this.collisionShapes.length - 1)][1] >> 16;
		int y = top + half;
		while (y < bottom + half) {
			if (y + half >= GameWorld.cameraY - 160) {
				GameWorld.drawFrame(g, frameID, x, y);
				if (y + half > GameWorld.cameraY + 160) {
					break;
				}
			}
			y += frameH;
		}
	}

	public final boolean checkPlatformAbove(Actor other) {
		GameWorld.copyVector(tmpPos, this.collisionShapes[0]);
		GameWorld.copyVector(rayEnd, this.collisionShapes[(this.collisionShapes.length - 1)]);
		edgeA[0] = 0;
		edgeA[1] = 0;
		// Uses the frame's vertical offset as the hang point when it has one, and otherwise the
		// other actor's half-height.
		GameWorld.readFrameOffset(pickTileFrame(other.stats[1] + 36, 0, other.position[2]), 3, edgeA, 0);
		if (edgeA[1] == 0) {
			tmpPos[1] += other.stats[9];
		} else
			tmpPos[1] -= edgeA[1] << 16;
		boolean hit;
		if ((hit = other.intersectsSegment(tmpPos, rayEnd, null)))
			return true;
		// 1310720 is 20 pixels in 16.16. Bit 0x800000 marks the other actor as standing just below
		// the rope's end while off the segment.
		rayEnd[1] += 1310720;
		if (other.containsPoint(rayEnd[0], rayEnd[1])) {
			other.flags |= 8388608;
		}
		return false;
	}

	public final void clampToRoute(Actor other) {
		int min = Math.min(this.collisionShapes[0][1], this.collisionShapes[(this.collisionShapes.length - 1)][1]);
		int max = Math.max(this.collisionShapes[0][1], this.collisionShapes[(this.collisionShapes.length - 1)][1]);
		other.position[1] = Math.min(max, Math.max(min + other.stats[9], other.position[1]));
		other.position[0] = this.position[0];
	}

	public final boolean checkPlatform(Actor other) {
		return checkPlatformAbove(other);
	}

	public final boolean isAbovePlatform(Actor other) {
		if (this.collisionShapes[(this.collisionShapes.length - 1)][1] <= other.position[1] - (other.stats[9] >> 1))
			return true;
		return false;
	}

	public final void startStanding() {
		this.flags |= 0x2000c08;
		setAnimIndex(0);
		this.speed = 0;
		this.position[2] = 0;
	}

	public final void updateCling(int dt) {
		saveLastPosition();
		if ((this.grounded) && (isPlayerOnSide())) {
			this.speed = GameWorld.player.speed;
			this.position[2] = GameWorld.player.position[2];
		} else {
			this.speed = 0;
			this.position[2] = 0;
		}
		moveAlongAngle(dt);
		applyPhysics(dt);
		computeRoute();
		// Pushing is undone when not moving downwards and overlapping an actor that carries bit
		// 1024.
		if ((this.velocity[1] <= 0) && (null != GameWorld.findActorAt(this.position[0], this.position[1], this.stats[8], this.stats[9], 1024, 11))) {
			restoreLastPosition();
		}
		updateDrawPosition();
	}

	public final boolean isPlayerOnSide() {
		Actor player = GameWorld.player;
		int pad2 = 0;
		// 1900544 is 29 pixels in 16.16.
		if (distanceTo(player) > 1900544)
			return false;
		// Angle 0 faces right and 205888 faces left, so this is true when the player faces this
		// actor.
		if (((0 == player.position[2]) && (this.position[0] >= player.position[0])) || ((205888 == player.position[2]) && (this.position[0] <= player.position[0])))
			return true;
		return false;
	}

	public final void launchFall() {
		setEnabled(false);
		GameWorld.shakeCamera(600, 6);
		GameWorld.spawnProjectileTimed(this.position, 3932160, 3276800, 45875200, 700, this.stats[4], this.faction);
	}

	public final void setBounceFlagAlt() {
		this.flags |= 2097152;
	}

	public final void onPlayerTouch(int dummy) {
		if (!(intersectsRect(GameWorld.player.position[0], GameWorld.player.position[1], GameWorld.player.stats[8], GameWorld.player.stats[9])))
			return;
		activeIndex = this.faction;
	}
}
