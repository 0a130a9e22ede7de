import javax.microedition.lcdui.Graphics;

// ═══════════════════════════════════════════════════════════════════
// Actor — game entity with a fixed-point position and AI behaviour routines
// ═══════════════════════════════════════════════════════════════════
//
//  Fixed-point coordinate system:
//    World coordinates use 16.16 fixed-point values (pixel offsets are
//    shifted left by 16 before being added to a position).
//    position[2] holds the facing direction: 0 or 205888.

public final class Actor
{

	// Scratch vectors shared by the behaviour routines.
	public static int[] tmpPos = new int[3];
	public static int[] rayEnd = new int[3];
	public static int[] edgeA = new int[2];
	public static int[] workXY = new int[2];
	public static int[] auxXY = new int[2];
	public static int[] spanXY = new int[2];
	public static int[] deltaXY = new int[2];
	public static Actor trackedActor;
	public static Actor otherActor;

	// Index of this actor in the world's actor list.
	public int faction;
	public int entityType;
	public int actionCode;

	// Static configuration row (collision half-sizes at [8] and [9]).
	public int[] stats;
	public int subType;
	public int linkedIndex;

	// ── Position (16.16 fixed-point) ───────────────────────
	// position[0] = world x, position[1] = world y, position[2] = facing
	public int[] position = new int[3];

	// Previous frame's position.
	public int[] lastPosition = new int[3];
	public int[] timers;
	public int[][] collisionShapes;
	public int frameIndex;
	public int flags;

	// Current animation mode.
	public int mode;

	// Time spent in the current animation mode.
	public int elapsed;
	public int energy;
	public int speed;
	public int cooldown;

	// AI phase machine state.
	public int phase;
	public static int bonusCount;
	public static int bonusTotal;
	public static int pendingBonus;
	public static int distY;
	public static int flashTimer;
	public static int burstTimer;
	public static int currentStage;
	public static boolean clampMax;
	public static boolean hitRecently;
	public boolean grounded;
	public static final int MAX_DIM = Math.max( 240, 320 ) << 16;

	// AI parameter row for this actor's type.
	public int[] stats2;
	public boolean active;
	public static boolean bombActive;
	public static boolean alive;
	public static int alertCount;
	public static boolean sharedFlag;
	public static int killCount;
	public static int bonusPoints;
	public static int ammo;
	public static int maxAmmo;
	public static int nextId;
	public static int difficulty;
	public static int spawnCount;
	public static int waveIndex;
	public static int waveTimer;
	public static int scoreValue;
	public static int lifeCount;
	public static Actor[] actors;
	public static int actorCount;
	public static int activeCount;
	public static Actor lastActor;

	public final boolean canStrikeAt( int x, int y )
	{
		// Targets more than twice stats[9] apart vertically are rejected before any ray is cast.
		if( Math.abs( GameWorld.player.position[1] - position[1] ) > ( stats[9] << 1 ) )
		{
			return false;
		}
		tmpPos[0] = x;
		tmpPos[1] = y;
		rayEnd[0] = GameWorld.player.position[0];
		rayEnd[1] = y;
		// The ray stays on the row y, so only obstacles on that row between x and the player's x
		// count. Striking is allowed only when rayHit returns -1.
		return -1 == GameWorld.rayHit( tmpPos, rayEnd, null, faction, 8 );
	}

	public final void moveToward( Actor target, int yOffset )
	{
		// ── Drop guard ─────────────────────────────────────────────
		if( stats2[1] == -1 )
		{
			return;
		}

		lockOnto( target );

		// ── Alert nearby enemies ───────────────────────────────────
		alertNeighbors();

		// Zeroed first so the muzzle offset is 0 if renderFrame leaves edgeA untouched. edgeA is a
		// shared scratch vector that chargeAt and paintAt also overwrite.
		edgeA[0] = 0;
		edgeA[1] = 0;

		// ── Close targets of type 2 / 43 are charged instead ───────
		if( 2 == entityType || 43 == entityType )
		{
			// 2293760 is 35<<16.
			if( distanceTo( target ) < 2293760 )
			{
				chargeAt( target, yOffset );
				return;
			}
		}

		// The cooldown is reset before the muzzle check, so a shot cancelled at the line-of-sight
		// test still costs a full cooldown.
		cooldown = stats2[6];
		speed = 0;

		// ── Determine attack animation frame ────────────────────────
		if( 10 == actionCode )
		{
			setAnimIndex( 8 );
			aimAtPlayer();
			return;
		}
		else if( 56 == actionCode )
		{
			setAnimIndex( 9 );
			aimAtPlayer();
			return;
		}

		// The mode is saved before setAnimIndex so that a blocked shot can put it back.
		int savedMode = mode;
		if( 2 == entityType && ( 5 == mode || 9 == mode ) )
		{
			setAnimIndex( 6 );
		}
		else
		{
			setAnimIndex( 1 );
		}
		renderFrame( 0, edgeA );

		// Verify muzzle is not blocked before firing
		if( isAttackState() )
		{
			// The muzzle point is built the same way as the spawn point below; keep the two
			// expressions in step.
			if( !canStrikeAt( position[0] + ( edgeA[0] << 16 ), position[1] + ( edgeA[1] << 16 ) + stats[9] + yOffset ) )
			{
				// No line of sight from the muzzle — restore mode and cancel fire
				setAnimIndex( savedMode );
				return;
			}
		}

		if( -1 != stats2[10] )
		{
			if( GameWorld.soundEnabled )
			{
				GameWorld.playSound( stats2[10] );
			}
		}

		// ── Spawn projectile ────────────────────────────────────────
		int moveSpeed = 2048;
		if( target.entityType != 1 || 25 == entityType )
		{
			moveSpeed = 3072;
		}
		// For type 43 the last argument comes from the player's position, not from target's.
		GameWorld.spawnProjectile( stats2[1], position[0] + ( edgeA[0] << 16 ), position[1] + ( edgeA[1] << 16 ) + stats[9] + yOffset, position[2], faction, 0, moveSpeed, 0, 43 == entityType ? estimateCost( position[0] + ( edgeA[0] << 16 ), GameWorld.player.position[0], position[1] + ( edgeA[1] << 16 ) + stats[9] + yOffset, GameWorld.player.position[1] ) : 0 );

	}

	public final void updateAi()
	{
		if( entityType != 2 )
		{
			return;
		}
		if( mode == 2 )
		{
			switchToBaseState();
			return;
		}


		boolean jump = ( 5 == mode || 9 == mode || 6 == mode || 11 == mode );
		if( 10 != actionCode && 56 != actionCode )
		{
			// ── State machine by linked index ───────────────────────────
			switch( linkedIndex )
			{
			case -1:
			case 0:
			case 1:
				int dice = GameWorld.random( 100 );
				if( GameWorld.player.isAtGroundLevel() )
				{
					if( !jump )
					{
						// timers[4] acts as a flag: when it is set, timers[3] is reloaded and the
						// flag cleared. Otherwise an expired timers[3] forces a jump and sets the
						// flag to 5.
						if( 0 != timers[4] )
						{
							timers[3] = stats2[9];
							timers[4] = 0;
						}
						else if( timers[3] <= 0 )
						{
							jump = true;
							timers[4] = 5;
						}
					}
				}
				else
				{
					// Reset the timer and roll for a stance change
					if( timers[3] < 0 )
					{
						timers[3] = stats2[9];
						if( dice < stats2[8] )
						{
							jump = !jump;
						}
					}
				}
				break;

			case 2:
				jump = false;
				break;

			case 3:
				jump = true;
				break;

			default:
				break;
			}

			// ── Apply evaluated stance ───────────────────────────────
			if( jump )
			{
				switch( mode )
				{
				case 0:
					setAnimIndex( 5 );
					break;
				case 8:
					setAnimIndex( 9 );
					break;
				default:
					break;
				}
				switchToAltState();
				return;
			}

			switch( mode )
			{
			case 5:
				setAnimIndex( 0 );
				break;
			case 9:
				setAnimIndex( 8 );
				break;
			default:
				break;
			}
			switchToBaseState();

		}
		else
		{
			if( GameWorld.player.isAtGroundLevel() )
			{
				if( jump == false && 2 != linkedIndex )
				{
					switchToAltState();
					setAnimIndex( 5 );
				}
			}
		}
	}

	public final void aimAtPlayer()
	{
		if( 10 != actionCode && 56 != actionCode )
		{
			return;
		}

		renderFrame( 0, tmpPos );
		tmpPos[0] = position[0] + ( tmpPos[0] << 16 );
		tmpPos[1] = position[1] + ( tmpPos[1] << 16 ) + stats[9];
		timers[8] = tmpPos[0];
		timers[9] = tmpPos[1];
		rayEnd[1] = tmpPos[1];
		if( !GameWorld.player.containsPoint( GameWorld.player.position[0], tmpPos[1] ) || Math.abs( position[0] - GameWorld.player.position[0] ) >= stats2[5] )
		{
			timers[11] = -1;
			return;
		}
		rayEnd[0] = GameWorld.player.position[0];
		// rayEnd is both the ray end and the point read back: on a hit, timers[10] takes rayEnd[0]
		// after the call.
		if( -1 == GameWorld.rayHitPoint( tmpPos, rayEnd, rayEnd, -1, 8 ) )
		{
			timers[10] = GameWorld.player.position[0];
			timers[11] = GameWorld.player.faction;
		}
		else
		{
			timers[10] = rayEnd[0];
			timers[11] = -1;
		}
		// A facing of 0 with the player to the left, or 205888 with the player to the right, means
		// the actor faces away.
		if( position[2] == 0 && GameWorld.player.position[0] < position[0] || position[2] == 205888 && GameWorld.player.position[0] > position[0] )
		{
			setAnimIndex( 0 );
		}
	}

	public final void chargeAt( Actor target, int yOffset )
	{
		// ── Charge cooldown check ───────────────────────────────────
		if( cooldown > 0 )
		{
			return;
		}
		// Do not charge across a large vertical gap
		if( Math.abs( position[1] - target.position[1] ) > 2293760 )
		{
			return;
		}

		if( isAttackState() )
		{
			switchToBaseState();
		}

		setAnimIndex( 7 );
		renderFrame( 1, edgeA );

		// ── Spawn the charge projectile ─────────────────────────────
		GameWorld.spawnProjectile( GameWorld.weaponTable[1][1], position[0] + ( edgeA[0] << 16 ), position[1] + ( edgeA[1] << 16 ) + stats[9] + yOffset, position[2], faction, 0, ( 1 == target.entityType ) ? 2048 : 3072, 0, 43 == entityType ? estimateCost( position[0] + ( edgeA[0] << 16 ), GameWorld.player.position[0], position[1] + ( edgeA[1] << 16 ) + stats[9] + yOffset, GameWorld.player.position[1] ) : 0 );
		timers[4] = 0;
		// Apply cooldown between charge attacks
		cooldown = stats2[6];
		speed = 0;

	}

	/**
	 * True for base codes 8–11 and for their alternates 54–57, which are each base code plus 46.
	 */
	public final boolean isAttackState()
	{
		if( 8 != actionCode && 10 != actionCode && 9 != actionCode && 11 != actionCode && 54 != actionCode && 56 != actionCode && 55 != actionCode && 57 != actionCode )
		{
			return false;
		}
		return true;
	}

	public final void updateBehavior( int dt )
	{
		if( 6 == phase && !tryRecover( dt ) )
		{
			phase = 1;
			cooldown = 3000;
			setDirection2( position[2] + 205888 );
			timers[2] = position[2];
			speed = 0;
			setAnimIndex( 0 );
			return;
		}

		switch( phase )
		{
		case 0:
		case 1:
			if( tryAttackAt( dt ) )
				return;
			break;

		default:
			break;
		}

		// ── Cooldown gate ───────────────────────────────────────────
		if( cooldown >= 0 )
		{
			return;
		}

		switch( phase )
		{
		case 0:
			// timers[2] holds the facing saved when the phase was entered. A changed facing earns
			// a longer wait of 5000 plus random(1500).
			if( position[2] != timers[2] )
			{
				cooldown = 5000 + GameWorld.random( 1500 );
			}
			else
			{
				cooldown = 1000;
			}
			setDirection2( position[2] + 205888 );
			retreat( false );
			break;

		case 1:
			if( 0 == linkedIndex && position[2] != timers[2] )
			{
				phase = 0;
				cooldown = 3000;
			}
			else
			{
				cooldown = 3000;
			}
			setDirection2( position[2] + 205888 );
			if( 56 != actionCode )
			{
				// 80% chance of animation 8, otherwise 0
				if( GameWorld.random( 100 ) < 80 )
				{
					setAnimIndex( 8 );
				}
				else
				{
					setAnimIndex( 0 );
				}
			}
			break;

		case 2:
		case 3:
		case 4:
		case 5:
		case 8:
			phase = 7;
			cooldown = 4000;
			setAnimIndex( 12 );
			switchToBaseState();
			timers[2] = position[2];
			break;

		case 7:
			if( tryRecover( dt ) )
				return;
			phase = 1;
			cooldown = 1000;
			retreat( false );
			break;

		default:
			break;
		}
	}

	public final void retreat( boolean forceBase )
	{
		// forceBase always selects the base variant with animation 0.
		if( ( 10 != actionCode && 56 != actionCode ) || forceBase )
		{
			switchToBaseState();
			setAnimIndex( 0 );
		}
		else
		{
			switchToAltState();
			setAnimIndex( 5 );
		}
	}

	/**
	 * Maps 8–11 to 54–57; any other code leaves the variant unchanged.
	 */
	public final void switchToAltState()
	{
		int code;
		switch( actionCode )
		{
		case 8:
			code = 54;
			break;
		case 9:
			code = 55;
			break;
		case 10:
			code = 56;
			break;
		case 11:
			code = 57;
			break;
		default:
			return;
		}
		setVariant( code );
	}

	/**
	 * The inverse of switchToAltState: 54–57 map back to 8–11, and other codes are left alone.
	 */
	public final void switchToBaseState()
	{
		int code;
		switch( actionCode )
		{
		case 54:
			code = 8;
			break;
		case 55:
			code = 9;
			break;
		case 56:
			code = 10;
			break;
		case 57:
			code = 11;
			break;
		default:
			return;
		}
		setVariant( code );
	}

	public final void alertNeighbors()
	{
		for( int i = 0 ; i < GameWorld.actors.length ; i++ )
		{
			if( i == faction )
			{
				continue;
			}
			final Actor neighbor = GameWorld.actors[i];
			if( !neighbor.isAttackState() )
			{
				continue;
			}
			// Skip neighbours with either of the two low flag bits set
			if( 0 != ( neighbor.flags & 3 ) )
			{
				continue;
			}
			// 26214400 is 400<<16.
			if( distanceTo( neighbor ) <= 26214400 )
			{
				// Neighbours are entered with needAlert false, so they never call alertNeighbors
				// in turn. This keeps an alert to a single hop and stops it from recursing through
				// the actor list.
				neighbor.enterState( false );
			}
		}
	}

	public final void enterState( boolean needAlert )
	{
		// Already in phases 3..5, nothing to do
		if( phase > 2 && phase <= 5 )
		{
			return;
		}

		if( needAlert )
		{
			phase = 3;
			cooldown = stats2[7];
		}
		else
		{
			phase = 2;
			cooldown = 500;
		}

		if( 56 != actionCode )
		{
			setAnimIndex( 12 );
		}

		clearPath( false );
		lockOnto( GameWorld.player );

		if( needAlert )
		{
			alertNeighbors();
		}
	}

	public static final void resetRecoveryTimers()
	{
		for( int i = 0 ; i < GameWorld.actors.length ; i++ )
		{
			final Actor actor = GameWorld.actors[i];
			if( actor.actionCode == 11 || actor.actionCode == 57 )
			{
				actor.timers[5] = 0;
			}
		}
	}

	public final boolean isCharging()
	{
		if( actionCode != 11 && actionCode != 57 )
		{
			return false;
		}
		if( 0 >= timers[5] || 3 == mode )
		{
			return false;
		}
		return true;
	}

	public final void resetToIdle()
	{
		if( actionCode == 11 || actionCode == 57 )
		{
			if( 0 < timers[5] )
			{
				timers[5] = 0;
			}
		}
		clearPath( false );
		speed = 0;
		phase = 8;
		cooldown = 5000;
		if( 5 == mode || 9 == mode || 6 == mode || 11 == mode )
		{
			setAnimIndex( 5 );
		}
		else
		{
			setAnimIndex( 0 );
		}
	}

	public final void takeHit( int damage, int kind )
	{
		// ── Apply raw damage ────────────────────────────────────────
		takeDamage( damage, kind );

		if( 8 == phase )
		{
			return;
		}

		if( GameWorld.soundEnabled )
		{
			GameWorld.playSound( 8 );
		}

		// ── Action codes 11 / 57: damage is taken from timers[5] ─────
		if( ( actionCode == 11 || actionCode == 57 ) && kind != 20 && kind != 0 && 0 < timers[5] )
		{
			timers[5] -= damage;
			energy += damage;
			timers[6] = 14;
		}

		switchToBaseState();
		enterState( true );
	}

	public final boolean canEngage( Actor target )
	{
		if( GameWorld.player.isSuspended() )
		{
			return false;
		}

		// Facing check: must be facing the target while in phase 0 or 1
		if( phase <= 1 && ( ( position[2] == 0 ) ^ ( position[0] < target.position[0] ) ) )
		{
			return false;
		}

		// Choose range cap based on current AI phase
		int range;
		if( phase > 1 )
		{
			range = stats2[4];
		}
		else
		{
			range = stats2[2];
		}

		if( Math.abs( position[0] - target.position[0] ) > range )
		{
			return false;
		}

		// Obstruction check
		if( !GameWorld.lineBlocked( position, target.position, null ) )
		{
			return true;
		}
		return false;
	}

	public final boolean tryAttackAt( int dt )
	{
		if( null != collisionShapes )
		{
			followPath( dt );
			speed = stats2[0];
			setAnimIndex( 4 );
			return true;
		}
		return advanceToNextPath();
	}

	public final void lockOnto( Actor target )
	{
		setFacingFrom( target.position );
	}

	public final void setFacingFrom( int[] inPos )
	{
		position[2] = 0;
		// An equal x counts as "target to the left", so ties face 205888.
		if( inPos[0] <= position[0] )
		{
			position[2] = 205888;
		}
	}

	public final void tickWander( int dt )
	{
		saveLastPosition();
		applyPhysics( dt );
		computeRoute();
		updateDrawPosition();

		// Disable once the current animation has run its length
		if( elapsed >= GameWorld.animDurations[stats[1] + mode] )
		{
			setEnabled( false );
		}
	}

	public final void checkRelease()
	{
		// Bit 0x40 is set on the first call made while airborne. Once it is set, every call made
		// while grounded applies damage(energy) and spawns the effect.
		if( 0 != ( flags & 0x40 ) )
		{
			if( grounded )
			{
				damage( energy );
				GameWorld.spawnEffect( stats[4], position, null );
			}
		}
		else if( !grounded )
		{
			flags |= 0x40;
		}
	}

	public final void recordKill()
	{
		setAnimIndex( 3 );
		GameWorld.counters[3]++;
	}

	public final void takeDamage( int damage, int kind )
	{
		// ── Kind 12 costs double energy ─────────────────────────────
		if( 12 == kind )
		{
			energy -= damage * 2;
		}

		if( 8 == phase )
		{
			return;
		}

		// ── Stop movement ───────────────────────────────────────────
		clearPath( false );
		speed = 0;

		// ── Play hit animation unless timers[5] still absorbs hits ──
		if( actionCode != 11 && actionCode != 57 || timers[5] <= 0 )
		{
			setAnimIndex( 2 );
		}
	}

	public final boolean isInRange( Actor target )
	{
		if( 25 == entityType && 2 == timers[6] )
		{
			// 6553600 is 100<<16.
			if( Math.abs( position[1] - target.position[1] ) > 6553600 )
			{
				return false;
			}
		}

		// Facing check: must be facing the target
		if( ( ( position[2] == 0 ) ^ ( position[0] < target.position[0] ) ) )
		{
			return false;
		}

		// Horizontal range cap
		if( Math.abs( position[0] - target.position[0] ) > stats2[2] )
		{
			return false;
		}

		// Obstruction check
		if( !GameWorld.lineBlocked( position, target.position, null ) )
		{
			return true;
		}
		return false;
	}

	public final boolean canSeePlayer()
	{
		if( GameWorld.player.isSuspended() )
		{
			return false;
		}
		return isInRange( GameWorld.player );
	}

	public final void updateChase( int dt )
	{
		// ── Navigate toward the X stored in timers[0] ───────────────
		if( null == collisionShapes )
		{
			if( position[0] != this.timers[0] )
			{
				speed = stats2[0];
				setAnimIndex( 4 );

				int[] tm = this.timers;

				setFacingFrom( tm );

				moveAlongAngle( dt );

				// Overshoot detection: if the sign of the offset flipped we crossed the target
				if( GameWorld.sign( tm[0] - position[0] ) != GameWorld.sign( tm[0] - lastPosition[0] ) )
				{
					// Snap exactly to target
					GameWorld.copyVector( position, tm );
					setAnimIndex( 0 );

					if( advanceToNextPath() )
					{
						speed = stats2[0];
						setAnimIndex( 4 );
					}
				}
			}
			else
			{
				if( advanceToNextPath() )
				{
					speed = stats2[0];
					setAnimIndex( 4 );
				}
			}
		}

		if( null != collisionShapes )
		{
			followPath( dt );
		}
	}

	public final void initFromType2()
	{
		// Row 4 + actionCode − 20; for example actionCode 22 selects row 6.
		stats2 = GameWorld.aiParams[4 + actionCode - 20];
		flags |= 0x400;
		cooldown = 0;
		timers = new int[8];
		GameWorld.copyVector( timers, position );

		if( actionCode == 22 )
		{
			active = true;
			// timers[5] is 196608 (3<<16) or 1507328 (23<<16). pushAside toggles between these two
			// values, and the box tests, paintAt and the shot yOffset all subtract or add it.
			timers[5] = 196608;
		}
		else
		{
			active = false;
			if( actionCode == 20 )
			{
				timers[5] = 1507328;
			}
			else
			{
				timers[5] = 196608;
			}
		}

		setAnimIndex( 4 );
		// timers[6] selects the target: 1 means the player, and any other value means the nearest
		// actor of that entity type.
		timers[6] = 1;
		phase = -1;
	}

	public final void updateMode( int dt )
	{
		Actor target = findNearestEnemy();

		// ── Mode-specific pre-processing ─────────────────────────────
		switch( mode )
		{
		case 1:
		case 2:
			if( elapsed >= GameWorld.animDurations[stats[1] + mode] )
			{
				setAnimIndex( 0 );
			}
			break;

		case 5:
			if( elapsed >= GameWorld.animDurations[stats[1] + mode] )
			{
				setAnimIndex( 0 );
				cooldown = 700;
				flags |= 8;

				// ── Push the player out of this actor's box ──────────
				if( GameWorld.player.intersectsRect( position[0], position[1], stats[8], stats[9] ) )
				{
					if( !GameWorld.isBlocked( GameWorld.player.position[0], GameWorld.player.position[1], GameWorld.player.stats[8] + stats[8], GameWorld.player.stats[9] ) )
					{

						if( GameWorld.player.lastPosition[0] - position[0] > 0 )
						{
							GameWorld.player.position[0] += stats[8] + GameWorld.player.stats[8];
						}
						else
						{
							GameWorld.player.position[0] -= stats[8] + GameWorld.player.stats[8];
						}
					}
					else if( GameWorld.isBlocked( GameWorld.player.position[0] + ( stats[8] + GameWorld.player.stats[8] ), GameWorld.player.position[1], GameWorld.player.stats[8], GameWorld.player.stats[9] ) )
					{
						GameWorld.player.position[0] = GameWorld.player.position[0] - 2 * ( stats[8] + GameWorld.player.stats[8] );
					}
					else if( GameWorld.isBlocked( GameWorld.player.position[0] - ( stats[8] + GameWorld.player.stats[8] ), GameWorld.player.position[1], GameWorld.player.stats[8], GameWorld.player.stats[9] ) )
					{
						GameWorld.player.position[0] = GameWorld.player.position[0] + 2 * ( stats[8] + GameWorld.player.stats[8] );
					}
					GameWorld.player.beginCountdown( 3 );
				}
			}
			break;

		case 3:
			if( elapsed >= GameWorld.animDurations[stats[1] + mode] )
			{
				setEnabled( false );
			}
			return;

		default:
			break;
		}

		// ── Attack cooldown ──────────────────────────────────────────
		if( cooldown > 0 )
		{
			cooldown -= dt;
		}

		if( 0 == phase )
		{
			// ── Waiting until the cooldown runs out ──────────────
			if( cooldown <= 0 )
			{
				phase = -1;
				setAnimIndex( 0 );
			}
		}
		else if( 3 != phase && target != null )
		{
			// ── Pursue + attack ──────────────────────────────────
			if( pursue( dt, target ) )
			{
				// An exact zero is only seen when initFromType2 or a failed pursue set it. A
				// decrement that overshoots leaves cooldown negative and skips the re-arm into
				// phase 1.
				if( cooldown == 0 && mode == 4 && phase == -1 )
				{
					cooldown = stats2[7];
					phase = 1;
				}
				if( cooldown <= 0 )
				{
					attackTarget( dt, target );
				}
			}
		}

		// ── Refresh draw position ────────────────────────────────────
		updateDrawPosition();
	}

	public final void paintAt( Graphics g )
	{
		// Save original rendering state
		int savedMode = this.mode;
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		switch( this.mode )
		{
		case 4:
		case 5:
		case 6:
			drawCurrentFrame( g );
			break;
		default:
			this.mode = 6;
			edgeA[0] = 0;
			edgeA[1] = 0;
			renderFrame( 14, edgeA );
			drawCurrentFrame( g );
			this.mode = savedMode;
			// The position is shifted down by timers[5] only for the second draw.
			// restoreLastPosition and the second updateDrawPosition must follow so that game logic
			// sees the unshifted position.
			saveLastPosition();
			position[1] += timers[5];
			updateDrawPosition();
			edgeA[1] = position[1] - timers[5] + ( edgeA[1] << 16 ) + stats[9];
			g.setClip( clipX, clipY, clipWidth, ( edgeA[1] >> 16 ) - clipY );
			drawCurrentFrame( g );
			restoreLastPosition();
			updateDrawPosition();
			g.setClip( clipX, clipY, clipWidth, clipHeight );
			break;
		}
	}

	public final void resetAlert()
	{
		phase = 0;
		cooldown = 15000;
		setAnimIndex( 7 );
	}

	public final void spawnBullet()
	{
		recordKill();
		GameWorld.spawnEffect( stats[4], position, this );
		GameWorld.counters[3]++;
	}

	public final boolean canAttack( Actor target )
	{
		// ── Gate checks ──────────────────────────────────────────────
		if( 2 == phase )
		{
			return false;
		}
		// The check on player mode 31 applies only while the target is the player.
		if( ( timers[6] == 1 && GameWorld.player.mode == 31 ) )
			return false;

		// Only an energy of exactly 0 disqualifies a type 2 target.
		if( target.entityType == 2 && target.energy == 0 )
		{
			return false;
		}

		return isInRange( target );
	}

	public final void attackTarget( int dt, Actor target )
	{
		if( 0 != ( target.flags & 2 ) )
			return;

		int outIdx = distanceTo( target );
		Math.abs( position[0] - target.position[0] );
		// nearRange is 150<<16 plus stats[8], and farRange is MAX_DIM (320<<16 = 20971520) plus
		// stats[9].
		final int nearRange = 9830400 + stats[8];
		final int farRange = MAX_DIM + stats[9];

		if( 4 == mode && outIdx < farRange )
		{
			setAnimIndex( 5 );
		}

		if( mode == 0 && outIdx < farRange )
		{
			lockOnto( target );
			pushAside( dt, target );
		}

		if( mode == 0 && outIdx < nearRange )
		{
			moveToward( target, timers[5] );
		}
	}

	public final boolean pursue( int dt, Actor target )
	{
		switch( mode )
		{
		case 0:
		case 1:
		case 4:
			lockOnto( target );
			break;

		case 2:
			return true;

		default:
			break;
		}

		// ── Range and line-of-sight gate ─────────────────────────────
		if( !canAttack( target ) )
		{
			// The mode is written directly and cooldown is set to 0, which lets updateMode's
			// exact-zero check re-arm.
			mode = 4;
			cooldown = 0;
			return false;
		}

		pushAside( dt, target );
		return true;
	}

	public final void pushAside( int dt, Actor target )
	{
		if( !active )
		{
			return;
		}

		boolean highApproach = false;
		if( target.entityType == 1 && !GameWorld.player.isAtGroundLevel() )
		{
			highApproach = true;
		}
		// The actor counts as close when the horizontal gap is under 1.5 × stats[8]; integer
		// division rounds this down.
		if( Math.abs( position[0] - target.position[0] ) < 3 * stats[8] / 2 )
		{
			highApproach = true;
		}

		// ── Switch timers[5] between its two values when timers[7] expires ─
		if( timers[7] > 0 )
		{
			timers[7] -= dt;
			if( timers[7] <= 0 )
			{
				timers[5] = highApproach ? 196608 : 1507328;
			}
		}
		else
		{
			// timers[7] is 0 when timers[5] already holds the wanted value, and 1000 otherwise.
			// While it runs down, the switch at the top is delayed and the player is not pushed.
			timers[7] = highApproach ? ( timers[5] == 196608 ? 0 : 1000 ) : ( timers[5] == 1507328 ? 0 : 1000 );
		}

		// ── Push the player out if it overlaps this actor ────────────
		if( overlapsBox( GameWorld.player.position[0], GameWorld.player.position[1], GameWorld.player.stats[8], GameWorld.player.stats[9] ) )
		{
			if( mode != 5 )
			{
				if( timers[7] <= 0 )
				{
					// Place the player on top when there is room
					if( !GameWorld.isBlocked( GameWorld.player.position[0], GameWorld.player.position[1], GameWorld.player.stats[8], GameWorld.player.stats[9] + stats[9] ) )
					{
						// The player is placed on top: its y becomes this y minus both
						// half-heights minus timers[5].
						GameWorld.player.position[1] = position[1] - GameWorld.player.stats[9] - stats[9] - timers[5];
					}
					else if( GameWorld.player.lastPosition[0] - position[0] > 0 )
					{
						GameWorld.player.position[0] += stats[8];
					}
					else
					{
						GameWorld.player.position[0] -= stats[8];
					}
				}
			}
		}
	}

	public final void setInvulnerable( boolean state )
	{
		if( state )
		{
			timers[6] = 2;
		}
		else
		{
			timers[6] = 1;
		}
	}

	public final Actor findNearestEnemy()
	{
		Actor best = null;
		// Returns null when no enabled actor matches. On equal distances the earlier actor in the
		// list is kept.
		if( timers[6] == 1 )
		{
			return GameWorld.player;
		}

		// Nearest enabled actor whose entity type equals timers[6]
		for( int i = 0 ; i < GameWorld.actors.length ; i++ )
		{
			final Actor candidate = GameWorld.actors[i];
			if( candidate.entityType != timers[6] || !candidate.isEnabled() )
			{
				continue;
			}
			if( best == null )
			{
				best = candidate;
			}
			else if( distanceTo( candidate ) < distanceTo( best ) )
			{
				best = candidate;
			}
		}
		return best;
	}

	public final boolean checkCollisionLowered( int[] start, int[] end, int[] out )
	{
		if( mode == 4 || mode == 5 || mode == 6 )
		{
			return false;
		}

		int savedHeight = stats[9];

		// Temporarily enlarge the box downward, less timers[5]
		stats[9] = stats[9] + stats[9] - timers[5];
		position[1] += savedHeight;

		if( collidesWithSegment( start, end, out ) )
		{
			stats[9] = savedHeight;
			position[1] -= savedHeight;
			return true;
		}

		// Restore original height and report no collision
		stats[9] = savedHeight;
		position[1] -= savedHeight;
		return false;
	}

	public final void setActive( boolean state )
	{
		if( state )
		{
			phase = 2;
		}
		else
		{
			phase = -1;
		}
	}

	public final void setAwake( boolean state )
	{
		if( state )
		{
			phase = 3;
			setAnimIndex( 5 );
		}
		else
		{
			phase = -1;
			setAnimIndex( 4 );
		}
	}

	public final boolean overlapsBox( int px, int py, int w, int h )
	{
		if( 4 == mode )
		{
			return false;
		}
		if( Math.abs( px - position[0] ) >= w + stats[8] )
		{
			return false;
		}
		// The vertical overlap shrinks by timers[5], which matches the raised box drawn in
		// paintAt.
		if( Math.abs( py - position[1] ) < h + stats[9] - timers[5] )
		{
			return true;
		}
		return false;
	}

	public final boolean overlapsPoint( int px, int py )
	{
		if( 4 == mode )
			return false;

		if( Math.abs( px - position[0] ) >= stats[8] )
			return false;

		if( Math.abs( py - position[1] ) < stats[9] )
			return true;

		return false;
	}

	public final void initFromKind()
	{
		// Row 9 + actionCode − 51; actionCode 51 selects row 9.
		stats2 = GameWorld.aiParams[9 + actionCode - 51];
		flags |= 0x400;

		timers = new int[8];
		GameWorld.copyVector( timers, position );
	}

	public final void updateFollow( int dt )
	{
		// ── Mode-based pre-processing ────────────────────────────────
		switch( mode )
		{
		case 1:
		case 2:
		case 7:
			if( elapsed >= GameWorld.animDurations[stats[1] + mode] )
			{
				setAnimIndex( 0 );
			}
			break;

		case 3:
			// Linked to another actor — if it's gone, wander instead
			if( linkedIndex > 0 && GameWorld.actors[linkedIndex].isEnabled() )
			{
				if( elapsed >= GameWorld.animDurations[stats[1] + mode] )
				{
					setEnabled( false );
				}
				return;
			}
			tickWander( dt );
			return;

		default:
			break;
		}

		// ── Attack cooldown ──────────────────────────────────────────
		if( cooldown > 0 )
		{
			cooldown -= dt;
		}

		// Phase 8, set by resetToIdle with 5000, holds until the cooldown runs out and then
		// continues as phase 4.
		if( 8 == phase )
		{
			if( cooldown > 0 )
			{
				return;
			}
			phase = 4;
		}

		// ── Face the player and try to attack ────────────────────────
		lockOnto( GameWorld.player );

		if( canSeePlayer() )
		{
			if( cooldown <= 0 )
			{
				moveToward( GameWorld.player, 0 );
			}
		}

		// ── Refresh draw position each frame ─────────────────────────
		updateDrawPosition();
	}

	public final void paintWithHighlight( Graphics g )
	{
		// -1 means no tint for the stage. Slots 15 and 39 are reset to 0 after every draw either
		// way.
		int index = GameWorld.stageTints[ GameWorld.stage ];
		if( -1 != index )
		{
			GameWorld.setPaletteSlot( 15, index );
			GameWorld.setPaletteSlot( 39, index );
		}
		drawCurrentFrame( g );
		GameWorld.setPaletteSlot( 15, 0 );
		GameWorld.setPaletteSlot( 39, 0 );
	}

	// Result is capped at 20971520 (320 in 16.16 fixed point).
	public static final int estimateCost( int x, int x1, int z, int z1 )
	{
		// This is the horizontal gap divided by the root of 320 (in 16.16) times the vertical gap,
		// capped at 320<<16.
		return Math.min( GameWorld.fixedDiv( Math.abs( x - x1 ), GameWorld.fixedSqrt( GameWorld.fixedMul( 20971520, Math.abs( z - z1 ) ) ) ), 20971520 );
	}

	public final void markDone()
	{
		// Sets both 0x400 and 0x8 in one step.
		flags |= 0x408;
		setAnimIndex( 0 );
	}

	public final void updateWaiting( int dt )
	{
		switch( mode )
		{
		case 1:
			if( elapsed >= GameWorld.animDurations[stats[1] + mode] )
			{
				setAnimIndex( 0 );
			}
			return;

		case 2:
			// Disable once the animation has finished
			if( elapsed >= GameWorld.animDurations[stats[1] + mode] )
			{
				setEnabled( false );
			}
			return;

		default:
			break;
		}
	}
}
