import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Actor
{
	/**
	 * These scratch arrays are shared by every actor. tmpPos is written by updateShadow,
	 * updateSink and slideOffEdge, so a value in it is only good until the next of those calls.
	 */
	public static int[] tmpPos = new int[3];
	public static int[] tmpVec = new int[3];
	public static int[] edgeA = new int[2];
	public static int[] edgeB = new int[2];
	public static int[] edgeC = new int[2];
	public static int[] edgeD = new int[2];
	public static int[] wallPoint = new int[2];
	public static Actor cachedActor;
	public static int[] pathState = new int[5];
	public static boolean flipped;
	public int index;
	public int type;
	public int[] attributes;
	public int screenX;
	public int screenY;
	public int shadowY;
	public int shadowMode;
	public int sinkLevel;
	public int auxValue;
	public int[] position = new int[3];
	public int[] savedPosition = new int[3];
	public int[] offset;
	public int spawnIndex;
	public int[][] route;
	public int counter;
	public int flags;
	public int animIndex;
	public int elapsed;
	public int subState;
	public int speed;
	public int cooldown;
	public int phase;
	public int timer;
	public int state;
	public boolean enabled;
	/**
	 * Like every static field here, this holds one set of player state, shared across all Actor
	 * instances.
	 */
	public static int charge;
	public static int lastAnimIndex;
	public static int pendingAction;
	public static int chargeTarget;
	public static boolean launched;
	public static Actor target;
	public static boolean holding;
	public static int lastHorizontal;
	public static int lastVertical;
	public static int fuel;
	public static int fuelDelay;
	public static int hitTimer;
	public static int wanderPause;
	public static boolean wanderPhase;
	public static int stage;
	public static int level;
	public static int limitX;
	public static boolean clampLeft;
	public static boolean doubleTap;
	public static int[] slotValues = new int[22];
	public static int[] slotLimits = new int[22];
	public static int[] scratch = new int[3];
	public static int hitState = -1;
	public static int carrierIndex;
	public int[] velocity = new int[2];
	public boolean grounded;
	public boolean busy;
	public static int terrainMode;
	public static int scrollParam;
	/**
	 * Entries are 16.16 fixed point, so 65536 is one unit.
	 */
	public static final int[][] dirUnits = {{65536, 0}, {-65536, 0}, {0, 65536}, {0, -65536}, {69510, -69510},
			{-69510, -69510}};
	public static int roundCount;
	public static int roundTime;
	public static int savedScore;
	public static int tick;
	public static Actor[] group;
	public static Actor leader;

	/**
	 * 根据地面高度更新影子的位置与显示方式。
	 */
	public final void updateShadow()
	{
		if (1 == GameWorld.renderMode)
		{
			return;
		}
		if (!isVisible())
		{
			return;
		}
		// Addition binds tighter than the shift, so the whole sum becomes 16.16. For example,
		// scrollY 100, viewOffsetY 20: (100 - 20 + 320) << 16 = 400 << 16.
		int groundY = GameWorld.scrollY - GameWorld.viewOffsetY + 320 << 16;
		tmpPos[0] = position[0];
		tmpPos[1] = groundY;
		shadowY = tmpPos[1] - castRay(position, tmpPos, null) + attributes[9];
		// When the ground line lies above the actor on screen, no shadow is drawn.
		if (groundY >> 16 < screenY)
		{
			shadowMode = 0;
			return;
		}
		shadowMode = terrainMode;
		if (1 != shadowMode)
		{
			return;
		}
		int tileX = position[0] >> GameWorld.tileShiftX;
		// The tile row is taken while shadowY is still 16.16. It must come before the shift below,
		// which turns shadowY into pixels for drawShadow.
		int tileY = (shadowY >> GameWorld.tileShiftY) + 1;
		shadowY >>= 16;
		int centerTile = GameWorld.getTileType(tileX, tileY);
		int leftTile = GameWorld.getTileType(tileX - 1, tileY);
		int rightTile = GameWorld.getTileType(tileX + 1, tileY);
		// If none of the three tiles is type 3, the shadow is kept only when both side tiles are
		// type 1. Any type 3 tile leaves shadowMode at 1.
		if (3 != centerTile && 3 != leftTile && 3 != rightTile)
		{
			if (1 != leftTile || 1 != rightTile)
			{
				shadowMode = 0;
			}
			return;
		}
	}

	public final void drawShadow(Graphics graphics)
	{
		if (0 != (flags & 1))
		{
			return;
		}
		if (2 == GameWorld.renderMode)
		{
			return;
		}
		if (!isVisible())
		{
			return;
		}
		if (1 == GameWorld.renderMode)
		{
			// In render mode 1 the body is drawn sunk in place of a shadow, and updateShadow skips
			// its work.
			drawSunk(graphics);
			return;
		}
		if (1 != shadowMode)
		{
			return;
		}
		GameWorld.drawFrame(graphics, 2296, screenX, shadowY);
	}

	/**
	 * 按脚下地面类型逐渐增减下沉程度（0 到 1000），并算出绘制偏移。
	 */
	public final void updateSink()
	{
		int surface;
		// Addition binds tighter than the shift. The probe point is 19 units left (1245184 = 19 <<
		// 16) and 15 units down (983040 = 15 << 16) before the tile shift.
		if ((surface = GameWorld.getSurfaceType(position[0] - 1245184 >> GameWorld.tileShiftX, position[1] + 983040 >> GameWorld.tileShiftY)) == 1)
		{
			// Each call moves the level 150 toward its bound, so going from 0 to the 1000 cap
			// takes 7 calls.
			sinkLevel -= 150;
		}
		else
		{
			sinkLevel += 150;
		}
		if (sinkLevel < 0)
		{
			sinkLevel = 0;
		}
		if (sinkLevel > 1000)
		{
			sinkLevel = 1000;
		}
		// ratio is sinkLevel / 1000 in 16.16. At 500, ratio is 32768 (0.5), so the x offset is -11
		// - 4 = -15 units and the y offset is 8 + 3.5 = 11.5 units.
		int ratio = (sinkLevel << 16) / 1000;
		tmpPos[0] = -720896 - GameWorld.fixedMul(524288, ratio);
		tmpPos[1] = 524288 + GameWorld.fixedMul(458752, ratio);
		switch (type)
		{
		case 23:
			updateSwim();
			return;
		case 38:
			updateCarry();
			break;
		default:
			break;
		}
	}

	/**
	 * 临时换用另一张图绘制当前帧，绘完再换回原图。
	 */
	public final void drawSunk(Graphics graphics)
	{
		// This must run first, because it fills tmpPos with the offsets the draw below reads.
		updateSink();
		int frame;
		int imageIndex;
		Image image = GameWorld.getImage(imageIndex = GameWorld.getImageIndex(frame = currentFrame()));
		GameWorld.setImage(imageIndex, GameWorld.altImages[imageIndex]);
		GameWorld.drawFrame(graphics, frame, tmpPos[0] + position[0] >> 16, tmpPos[1] + position[1] >> 16);
		// The original image has to be put back right after the draw, or every later frame that
		// uses this image index would draw from the alternate.
		GameWorld.setImage(imageIndex, image);
	}

	public final void respawn()
	{
		resetState();
		// A spawnIndex of -1 keeps the current position.
		if (spawnIndex != -1)
		{
			GameWorld.copyPoint(position, GameWorld.spawnPoints[spawnIndex][0]);
		}
		syncScreen();
		setActive(true);
	}

	public final void initPlayer()
	{
		offset = new int[3];
		launched = false;
		flags = 1574912;
		// 65536000 is 1000 in 16.16.
		fuel = 65536000;
		fuelDelay = 0;
		hitTimer = 0;
		wanderPause = 0;
		wanderPhase = false;
		limitX = 0;
		clampLeft = true;
		resetStats();
		lastAnimIndex = 0;
	}

	/**
	 * 当前状态的主循环：处理动画结束、输入、移动与状态切换。
	 */
	public final void update(int frames)
	{
		tickAnimation(frames);
		if (timer > 0)
		{
			timer -= frames;
		}
		tickTimers(frames);
		// This block runs once the current animation has lasted its frame delay. Each case picks
		// the follow-up state.
		if (elapsed >= GameWorld.frameDelays[attributes[1] + animIndex])
		{
			switch (animIndex)
			{
			case 6:
				setAnimIndex(lastAnimIndex);
				break;
			case 7:
				speed = 0;
				setAnimIndex(5);
				break;
			case 9:
				attackTarget(0, target);
				setAnimIndex(10);
				break;
			case 10:
				attackTarget(0, target);
				resetPose();
				wanderPause = 0;
				wanderPhase = false;
				setAnimIndex(0);
				break;
			case 11:
			case 16:
			case 25:
				switchAnim(3);
				break;
			case 12:
			case 17:
			case 26:
				switchAnim(34);
				break;
			case 13:
			case 18:
			case 27:
				switchAnim(36);
				break;
			case 14:
				if (!isFirePressed())
				{
					switchAnim(20);
				}
				break;
			case 15:
			case 24:
				switchAnim(5);
				break;
			case 19:
				if (!isFirePressed())
				{
					switchAnim(0);
					break;
				}
				queueAction(0);
				break;
			case 20:
				setAnimIndex(0);
				break;
			case 23:
				switchAnim(0);
				break;
			case 28:
				if (!canStandUp())
				{
					// While standing is blocked, elapsed wraps modulo the delay, so the crawl
					// animation loops instead of ending.
					elapsed %= GameWorld.frameDelays[attributes[1] + animIndex];
					break;
				}
				finishCrawl();
				break;
			case 30:
				busy = false;
				setAnimIndex(0);
				resetPose();
				break;
			case 32:
				setAnimIndex(31);
				break;
			case 33:
				setAnimIndex(0);
				flags |= 0x800;
				resetPose();
				break;
			default:
				break;
			}
		}
		if (cooldown > 0)
		{
			cooldown -= frames;
		}
		tickEffects(frames);
		tickMovement(frames);
		switch (animIndex)
		{
		case 8:
			updateKnockdown(frames);
			return;
		case 30:
			updateRecover();
			return;
		default:
			{
				// An active route overrides input. While followRoute returns true, the rest of the
				// update is skipped.
				if (route != null)
				{
					if (followRoute(frames))
					{
						updateFacing();
						syncScreen();
						return;
					}
					speed = 0;
					setAnimIndex(0);
				}
				if (isFirePressed())
				{
					switch (animIndex)
					{
					case 0:
					case 1:
					case 14:
					case 19:
						queueAction(0);
						break;
					case 3:
						// In the jump, fire queues the air action only after the wind-up phase 0.
						if (phase > 0)
						{
							queueAction(2);
						}
						break;
					case 5:
						queueAction(1);
						break;
					case 34:
					case 35:
						queueAction(3);
						break;
					case 36:
					case 37:
						position[2] = phase;
						queueAction(4);
						break;
					default:
						break;
					}
				}
				applySpeed();
				switch (animIndex)
				{
				case 3:
					updateJump();
					break;
				case 4:
					updateLeap();
					break;
				case 5:
					if (isUpPressed() && canStandUp())
					{
						standUp();
						GameWorld.clearKeys();
					}
					break;
				case 11:
				case 16:
					if (grounded)
					{
						resetPose();
						switchAnim(0);
					}
					break;
				default:
					break;
				}
				slideOffEdge();
				if (!grounded)
				{
					switch (animIndex)
					{
					case 0:
					case 1:
					case 5:
					case 28:
						if (!GameWorld.isGroundTile(position[0] >> GameWorld.tileShiftX, position[1] + attributes[9] + GameWorld.footOffset >> GameWorld.tileShiftY))
						{
							if (isCrouched())
							{
								standUp();
							}
							startFall(3);
							cooldown = 300;
							velocity[1] = 0;
							velocity[0] = 0;
						}
						break;
					default:
						break;
					}
				}
				int horizontal = readHorizontal();
				int vertical = readVertical();
				switch (animIndex)
				{
				// lastHorizontal is only updated by non-sentinel values, so releasing a key does
				// not clear it. A changed direction only turns the actor. Holding the same
				// direction arms cooldown 400 on the first pass, and the next pass inside that
				// window starts the run (speed 85 << 16). A pass with doubleTap already set and
				// cooldown still running fires action 0.
				case 0:
					if (horizontal != Integer.MIN_VALUE)
					{
						if (lastHorizontal != horizontal)
						{
							position[2] = horizontal;
							doubleTap = false;
							break;
						}
						if (lastHorizontal == horizontal && cooldown > 0 && doubleTap)
						{
							performAction(0);
							cooldown = 0;
							break;
						}
						if (cooldown > 0)
						{
							position[2] = horizontal;
							speed = 5570560;
							setAnimIndex(1);
							doubleTap = true;
							break;
						}
						cooldown = 400;
						doubleTap = false;
					}
					break;
				case 1:
					if (horizontal == Integer.MIN_VALUE)
					{
						speed = 0;
						setAnimIndex(0);
						break;
					}
					position[2] = horizontal;
					cooldown = 400;
					break;
				case 2:
					if (fuel > 0 && (Integer.MIN_VALUE == horizontal || position[2] == horizontal) && grounded)
					{
						// Shift binds after the multiply: (333 * frames) << 6. With frames 16 that
						// is 340992 per call, so a full 1000-unit tank lasts about 192 calls.
						fuel -= 333 * frames << 6;
						fuelDelay = 1500;
						break;
					}
					stopFlying();
					// The sentinel makes the next press count as a new direction in state 0.
					lastHorizontal = Integer.MIN_VALUE;
					GameWorld.clearKeys();
					break;
				case 3:
				case 4:
					if (horizontal == Integer.MIN_VALUE)
					{
						speed = 0;
						break;
					}
					if (0 == phase)
					{
						speed = 0;
						break;
					}
					position[2] = horizontal;
					speed = 5570560;
					break;
				case 28:
					if (isUpPressed() && canStandUp())
					{
						standUp();
						GameWorld.clearKeys();
					}
					break;
				case 29:
					updateRecover();
					if (horizontal != position[2] && !isUpPressed() && !isFirePressed())
					{
						break;
					}
					setAnimIndex(30);
					break;
				case 31:
					{
						int moving = horizontal != Integer.MIN_VALUE ? 1 : 0;
						if (2 == hitState)
						{
							if (moving == 0)
							{
								resetPose();
							}
							break;
						}
						if (GameWorld.keys[2])
						{
							setAnimIndex(33);
						}
						break;
					}
				case 34:
					if (horizontal != Integer.MIN_VALUE)
					{
						position[2] = horizontal;
						speed = 5570560;
						setAnimIndex(35);
					}
					break;
				case 35:
					if (horizontal == Integer.MIN_VALUE)
					{
						speed = 0;
						setAnimIndex(34);
					}
					break;
				case 36:
					{
						Actor carrier = findActorOfType(7);
						if (vertical != Integer.MIN_VALUE)
						{
							// 102944 is π/2 in 16.16 radians (1.5708 × 65536).
							if (lastVertical == vertical && vertical == 102944 && (cooldown > 0 || carrier.isNear(this)))
							{
								performAction(10);
								cooldown = 0;
								break;
							}
							position[2] = vertical;
							speed = 5570560;
							setAnimIndex(37);
							break;
						}
						if (horizontal != Integer.MIN_VALUE)
						{
							phase = horizontal;
							position[2] = horizontal;
						}
						break;
					}
				case 37:
					if (vertical == Integer.MIN_VALUE)
					{
						speed = 0;
						setAnimIndex(36);
						break;
					}
					position[2] = vertical;
					cooldown = 400;
					break;
				case 38:
					{
						Actor carrier;
						if (!(carrier = findActorOfType(7)).isHolding(this))
						{
							dismount();
							break;
						}
						if (Integer.MIN_VALUE != vertical && position[2] != vertical)
						{
							carrierIndex = carrier.index;
							performAction(7);
							GameWorld.clearKeys();
						}
						break;
					}
				default:
					break;
				}
				if (horizontal != Integer.MIN_VALUE)
				{
					lastHorizontal = horizontal;
				}
				if (vertical != Integer.MIN_VALUE)
				{
					lastVertical = vertical;
				}
				switch (animIndex)
				{
				case 35:
					applySpeed();
					move(frames);
					if (!findActorOfType(3).isTouching(this))
					{
						speed = 0;
						setAnimIndex(34);
					}
					restoreSpeed();
					break;
				case 37:
					applySpeed();
					move(frames);
					if (!findActorOfType(7).isHolding(this))
					{
						speed = 0;
						setAnimIndex(36);
					}
					restoreSpeed();
					break;
				default:
					break;
				}
				move(frames);
				applyGravity(frames);
				checkBounds();
				// Only x is rolled back to savedPosition. The vertical result of this frame's
				// gravity is kept.
				if (animIndex == 28 && !canMoveCrouched())
				{
					position[0] = savedPosition[0];
				}
				if (0 != terrainMode)
				{
					switch (animIndex)
					{
					case 2:
						stopFlying();
						break;
					case 38:
						hitState = 7;
						position[2] = phase;
						grounded = false;
						launch();
						break;
					default:
						break;
					}
				}
				// This bit is cleared at the end of every update. updateJump only reads it at the
				// moment of take-off, so it must be set again between updates to suppress the
				// horizontal launch speed.
				flags &= ~0x800000;
				position[0] = clampToLimit(position[0], attributes[9]);
				if (0 != (flags & 0x100))
				{
					// This wall clamp applies only while flag bit 0x100 is set.
					position[0] = Math.max(GameWorld.minX + attributes[8], Math.min(GameWorld.maxX - attributes[8], position[0]));
				}
				syncScreen();
				return;
			}
		}
	}

	/**
	 * 处理输入动作；返回 true 表示本帧动作已被消费。
	 */
	public final boolean handleEntityInput(int action)
	{
		switch (action)
		{
		case 7:
			{
				// Action 7 always returns true once past these two checks, even when nothing
				// fired, so the key is consumed either way.
				if (0 != (0x4000 & flags))
				{
					return false;
				}
				if (!GameWorld.bullets.isEmpty())
				{
					return false;
				}
				int[] car = GameWorld.carTable[GameWorld.currentCar];
				int weapon = hasChargeWeapon() ? car[9] : car[10];
				int fired = 0;
				switch (weapon)
				{
				case 5:
					if (GameWorld.canLaunch())
					{
						fired = 1;
						if (isCrouched())
						{
							standUp();
						}
						GameWorld.setCamera(2);
						GameWorld.launch();
					}
					break;
				default:
					fired = !isInputBlocked() ? 1 : 0;
					break;
				}
				if (fired != 0)
				{
					GameWorld.clearKeys();
					// The charge meter then moves toward this weapon's value through updateCharge.
					chargeTarget = weapon;
				}
				if (0 == wanderPause)
				{
					GameWorld.endAttack();
				}
				return true;
			}
		default:
			if (isInputBlocked())
			{
				return false;
			}
			return handleAction(action);
		}
	}

	public final void drawPlayer(Graphics graphics)
	{
		if (isHitReacting())
		{
			return;
		}
		if (!GameWorld.drawActors)
		{
			return;
		}
		if (animIndex != 3 && animIndex != 4)
		{
			if (animIndex == 2)
			{
				// 先用当前载具对应的动画再画一层
				animIndex = 40 + GameWorld.currentCar;
				drawBody(graphics);
				animIndex = 2;
			}
			drawBody(graphics);
			drawOverlay(graphics);
			return;
		}
		short[][] sequences = GameWorld.animFrames[attributes[1] + animIndex];
		// In jump and leap, phase doubles as the frame index within the direction's sequence, so
		// every phase value must be a valid index there.
		int dirIndex = GameWorld.directionIndex(position[2], sequences.length, false);
		short[] sequence = sequences[dirIndex];
		int flip = 0;
		if (0 == sequence.length)
		{
			// 该方向没有帧时用另一方向的帧镜像绘制
			sequence = sequences[0 == dirIndex ? 1 : 0];
			flip = 1;
		}
		GameWorld.drawFrameFlipped(graphics, sequence[phase], screenX, screenY, flip);
		int carOffset = GameWorld.frameOffset(GameWorld.currentCar);
		int overlay;
		// An overlay index of -1 means this frame has no overlay.
		if ((overlay = sequence[phase] - GameWorld.frameBase + carOffset) == -1)
		{
			return;
		}
		GameWorld.drawFrameFlipped(graphics, overlay, screenX, screenY, flip);
	}

	public final void drawOverlay(Graphics graphics)
	{
		int carOffset = GameWorld.frameOffset(GameWorld.currentCar);
		int overlay;
		if ((overlay = currentFrame() - GameWorld.frameBase + carOffset) == -1)
		{
			return;
		}
		GameWorld.drawFrameFlipped(graphics, overlay, screenX, screenY, flipped ? 1 : 0);
	}

	public final void drawIfHit(Graphics graphics)
	{
		if (isHitReacting())
		{
			drawBody(graphics);
			drawOverlay(graphics);
		}
	}

	/**
	 * 按方向键返回 16.16 定点弧度表示的方向角，无按键或输入被禁止时返回 Integer.MIN_VALUE。
	 */
	public static final int readDirection()
	{
		// When several keys are held, keys[1] wins over keys[3], then keys[2], then keys[0]. The
		// angles are 0, π, π/2 and 3π/2.
		if (!GameWorld.inputLocked && !isInputBlocked())
		{
			if (GameWorld.keys[1])
			{
				return 0;
			}
			if (GameWorld.keys[3])
			{
				return 205888;
			}
			if (GameWorld.keys[2])
			{
				return 102944;
			}
			if (GameWorld.keys[0])
			{
				return 308832;
			}
			return Integer.MIN_VALUE;
		}
		return Integer.MIN_VALUE;
	}

	public static final int readHorizontal()
	{
		if (!GameWorld.inputLocked && !isInputBlocked())
		{
			if (GameWorld.keys[1])
			{
				return 0;
			}
			if (GameWorld.keys[3])
			{
				return 205888;
			}
			return Integer.MIN_VALUE;
		}
		return Integer.MIN_VALUE;
	}

	public static final int readVertical()
	{
		if (!GameWorld.inputLocked && !isInputBlocked())
		{
			if (GameWorld.keys[2])
			{
				return 102944;
			}
			if (GameWorld.keys[0])
			{
				return 308832;
			}
			return Integer.MIN_VALUE;
		}
		return Integer.MIN_VALUE;
	}

	public static final boolean isFirePressed()
	{
		// Fire is read only in control modes -1 and 1. isUpPressed, in contrast, is ignored in
		// mode 1.
		if (!GameWorld.inputLocked && (GameWorld.controlMode == -1 || GameWorld.controlMode == 1))
		{
			return GameWorld.keys[4];
		}
		return false;
	}

	public final boolean isUpPressed()
	{
		if (!GameWorld.inputLocked && 1 != GameWorld.controlMode)
		{
			return GameWorld.keys[0];
		}
		return false;
	}

	public final void syncChargeTarget()
	{
		if (chargeTarget == GameWorld.carTable[GameWorld.currentCar][9])
		{
			return;
		}
		chargeTarget = GameWorld.carTable[GameWorld.currentCar][9];
	}

	/**
	 * 把 x 坐标限制在 limitX 的一侧，halfWidth 为碰撞半宽。
	 */
	public static final int clampToLimit(int x, int halfWidth)
	{
		// The actor's edge is kept on the chosen side of limitX. For example, with clampLeft,
		// limitX 100, halfWidth 10 and x 105: max(95, 100) + 10 = 110, so the left edge sits at
		// 100.
		if (clampLeft)
		{
			return Math.max(x - halfWidth, limitX) + halfWidth;
		}
		return Math.min(x + halfWidth, limitX) - halfWidth;
	}

	public static final void setLimit(int actorIndex, boolean leftSide)
	{
		limitX = GameWorld.actors[actorIndex].position[0];
		clampLeft = leftSide;
	}

	/**
	 * 站在边缘时，若面朝方向脚下无支撑，则向外滑一步。
	 */
	public final void slideOffEdge()
	{
		if (!grounded)
		{
			return;
		}
		int step = GameWorld.edgeStep;
		tmpPos[0] = position[0];
		int footY = position[1] + attributes[9] + GameWorld.footOffset / 2;
		// This probes 8 units (524288) to each side at half the foot offset below the feet. The
		// loop stops as soon as both sides are supported.
		int leftX = position[0] - 524288;
		int rightX = position[0] + 524288;
		int sideFlag = 0;
		boolean leftSupported = GameWorld.isGroundTile(leftX >> GameWorld.tileShiftX, footY >> GameWorld.tileShiftX);
		boolean rightSupported = GameWorld.isGroundTile(rightX >> GameWorld.tileShiftX, footY >> GameWorld.tileShiftX);
		int n = 0;
		while (n < GameWorld.actors.length && (!rightSupported || !leftSupported))
		{
			leftSupported |= GameWorld.actors[n].supportsPoint(leftX, footY);
			rightSupported |= GameWorld.actors[n].supportsPoint(rightX, footY);
			n++;
		}
		int newX;
		// A slide happens only toward the side the actor faces: π for left, 0 for right. The left
		// side is checked first.
		if (!leftSupported && 205888 == position[2])
		{
			newX = position[0] - step;
		}
		else
		{
			if (rightSupported || 0 != position[2])
			{
				return;
			}
			newX = position[0] + step;
		}
		moveToPoint(newX, position[1]);
	}

	public final boolean isCrouched()
	{
		if (attributes[9] == GameWorld.bodySizes[1][9])
		{
			return true;
		}
		return false;
	}

	public final boolean canStandUp()
	{
		int[] size = GameWorld.bodySizes[GameWorld.bodySizeIndex()];
		// The standing box is tested with its bottom at the current feet, that is, position[1] +
		// attributes[9].
		if (!GameWorld.isBlocked(position[0], position[1] + attributes[9] - size[9], size[8], size[9]))
		{
			return true;
		}
		return false;
	}

	public final boolean isHitReacting()
	{
		if (1 != hitState && 2 != hitState)
		{
			return false;
		}
		return true;
	}

	public final void crouch()
	{
		int[] size = GameWorld.bodySizes[1];
		// This keeps position[1] + attributes[9] (the feet) unchanged while the height shrinks.
		position[1] += attributes[9] - size[9];
		attributes[8] = size[8];
		attributes[9] = size[9];
		setAnimIndex(5);
	}

	public final void finishCrawl()
	{
		speed = 0;
		setAnimIndex(5);
		resetPose();
	}

	public final void standUp()
	{
		if (!canStandUp())
		{
			return;
		}
		if (28 == animIndex)
		{
			resetPose();
		}
		speed = 0;
		resetPose();
		setBodySize(GameWorld.bodySizeIndex());
		setAnimIndex(0);
	}

	public final void walkTo(int x, int y)
	{
		int[][] path = new int[2][5];
		updateFacing();
		resetPose();
		path[0][0] = position[0];
		path[0][1] = position[1];
		path[1][0] = x << 16;
		// Like placeAt, this treats y as the feet level and stores the top as y minus the height,
		// with both in 16.16.
		path[1][1] = (y << 16) - attributes[9];
		GameWorld.computePath(path);
		speed = 5570560;
		setAnimIndex(1);
		setRoute(path);
	}

	public final void placeAt(int x, int y)
	{
		position[0] = x << 16;
		position[1] = (y << 16) - attributes[9];
	}

	public final void updateJump()
	{
		switch (phase)
		{
		case 0:
			if (elapsed > 350)
			{
				// This is take-off after a 350 wind-up: -290 << 16 upward, plus 150 << 16 sideways
				// by facing unless bit 0x800000 is set. Phase 3 then waits for landing, and phases
				// 4 and 5 hold 100 each before idle.
				velocity[1] = -19005440;
				if (0 == (flags & 0x800000))
				{
					velocity[0] = 0 == position[2] ? 9830400 : -9830400;
				}
				grounded = false;
				phase = 1;
				elapsed = 0;
				return;
			}
			break;
		case 1:
			if (elapsed > 200)
			{
				phase = 2;
				elapsed = 0;
				return;
			}
			break;
		case 2:
			if (elapsed > 275)
			{
				phase = 3;
				cooldown = 0;
				return;
			}
			break;
		case 3:
			if (grounded)
			{
				phase = 4;
				elapsed = 0;
				return;
			}
			break;
		case 4:
			if (elapsed > 100)
			{
				phase = 5;
				elapsed = 0;
				return;
			}
			break;
		case 5:
			if (elapsed > 100)
			{
				setBodySize(GameWorld.bodySizeIndex());
				setAnimIndex(0);
				speed = 0;
				launched = false;
				resetPose();
			}
			break;
		default:
			break;
		}
	}

	public final void updateLeap()
	{
		switch (phase)
		{
		case 0:
			if (elapsed > 100)
			{
				phase = 1;
				return;
			}
			break;
		case 1:
		case 2:
		case 3:
			// Once the upward speed stops (velocity[1] >= 0), the leap ends and hands over to the
			// jump's falling phase 3.
			if (velocity[1] >= 0)
			{
				phase = 4;
				elapsed = 0;
				return;
			}
			if (elapsed > 100)
			{
				phase++;
				elapsed = 0;
				return;
			}
			break;
		case 4:
			if (elapsed > 100)
			{
				resetPose();
				setAnimIndex(3);
				phase = 3;
				cooldown = 0;
				elapsed = 0;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 切换动画；若开火键按下则接着排队攻击动作。
	 */
	public final void switchAnim(int anim)
	{
		setAnimIndex(anim);
		// keys[4] is read directly here, so inputLocked and controlMode do not apply.
		if (GameWorld.keys[4])
		{
			if (grounded && animIndex == 3)
			{
				hitState = -1;
				queueAction(0);
				return;
			}
			queueAction(pendingAction);
		}
	}

	/**
	 * 在面朝方向的攻击距离内寻找可攻击的角色。
	 */
	public final Actor findAttackTarget()
	{
		if (36 != animIndex && 34 != animIndex)
		{
			for (int n = 0; n < GameWorld.actors.length; n++)
			{
				Actor other;
				// This returns the first match in actors order, not the nearest. The range is 35
				// units (2293760). Only actors on the facing side count, and actors with flag bits
				// 1 or 2 set are skipped.
				if (((other = GameWorld.actors[n]).type == 2 || other.type == 37 || other.type == 43 || other.type == 44) && 0 == (other.flags & 3)
						&& distanceTo(other) < 2293760 && (0 == position[2] && other.position[0] >= position[0] || 205888 == position[2] && other.position[0] <= position[0]))
				{
					return other;
				}
			}
			return null;
		}
		return null;
	}

	public final void updateCharge(int frames)
	{
		if (hasChargeWeapon())
		{
			charge = GameWorld.approach(chargeTarget, charge, frames);
		}
	}

	public final void updateAltCharge(int frames)
	{
		charge = GameWorld.approach(GameWorld.carTable[GameWorld.currentCar][10], charge, frames);
	}

	public final void onHit(int damage)
	{
		if (GameWorld.soundEnabled)
		{
			GameWorld.playSound(GameWorld.carTable[GameWorld.currentCar][12]);
		}
		hitTimer = 4000;
		// The end of animation 6 returns to lastAnimIndex, so a hit during 39 resumes 39, and
		// anything else resumes idle.
		if (animIndex == 39)
		{
			lastAnimIndex = 39;
		}
		else
		{
			lastAnimIndex = 0;
		}
		if (hitState != -1)
		{
			switch (animIndex)
			{
			case 5:
			case 7:
			case 15:
			case 22:
			case 24:
				setAnimIndex(7);
				break;
			case 12:
			case 17:
			case 34:
			case 35:
				releaseObject();
				break;
			case 13:
			case 18:
			case 36:
			case 37:
			case 38:
				dismount();
				break;
			case 28:
				hitState = 19;
				setAnimIndex(7);
				break;
			case 29:
			case 30:
				cancelRecover();
				break;
			default:
				hitState = -1;
				cooldown = 0;
				setAnimIndex(6);
				break;
			}
		}
		else
		{
			cooldown = 0;
			setAnimIndex(6);
		}
		speed = 0;
	}

	public final void knockDown()
	{
		// The actor is stood up first so the knocked-down state starts from the standing body
		// size.
		if (isCrouched())
		{
			standUp();
		}
		cooldown = 2000;
		GameWorld.setCamera(-1);
		setAnimIndex(8);
	}

	public final void queueAction(int action)
	{
		if (!canAct())
		{
			return;
		}
		target = findAttackTarget();
		pendingAction = action;
		// With a target in reach, a melee attack starts. States 9 and 10 each call attackTarget
		// when they end.
		if (null != target)
		{
			speed = 0;
			if (isCrouched())
			{
				standUp();
			}
			setAnimIndex(9);
			return;
		}
		// A charge weapon with an empty meter does nothing.
		if (hasChargeWeapon() && charge == 0)
		{
			return;
		}
		// Action 2 keeps the current speed, so momentum carries through the air action.
		if (2 != action)
		{
			speed = 0;
		}
		if (hasChargeWeapon())
		{
			chargeAttack(action);
			return;
		}
		if (19 != animIndex && 14 != animIndex && 0 == action && 9 != animIndex && 10 != animIndex)
		{
			setAnimIndex(19);
		}
	}
}
