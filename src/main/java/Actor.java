/*
 * Implements every game entity in one class, where the integer type picks a handler in each
 * dispatch method: activate runs the per-type setup, tick the per-frame update, draw and
 * drawOverlay the painting, and hit and die the damage reactions, while onBlast, onPathNode and
 * handleKey route other events. Positions, speeds and velocities are 16.16 fixed point, and time
 * deltas are scaled by >> 10, so 1024 units of t move one speed's worth. A move is made with
 * saveLastPosition, then moveAlongAngle or applyPhysics, then resolveMove, which retraces the step
 * with traceMove against tiles and other actors and leaves the outcome in the static blockKind.
 * The player's special moves come from an input buffer that updateContexts matches against context
 * patterns, and executeContext runs the matched move. Many values are static and shared by every
 * instance, including scratch vectors, player meters, boss state and the scroll body, so a caller
 * must read a scratch result before the next call that writes it.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One class serves every actor kind, and type selects the per-type handler in each dispatch
 * method. position holds 16.16 fixed point: position[0] and position[1] are the box centre and
 * position[2] the angle. Flag bit 1 means disabled and bit 2 means dead.
 */
public final class Actor
{
    /**
     * These scratch arrays are shared by all actors, and their contents last only until the next
     * call that uses them. tmpPos is written by updateShadow, updateSink and slideOffEdge, so a
     * value in it is only good until the next of those calls.
     */
    public static int[] tmpPos = new int[3];
    /**
     * Second endpoint for ray and trace helpers. hasLineOfFire, aimAtPlayer, resolveCollision,
     * resolveMove, touchesRope, updateShoot and computeRay all overwrite it, so its value lasts
     * only until the next of those calls.
     */
    public static int[] rayEnd = new int[3];
    /**
     * Scratch 2-vector, mostly for attach-point offsets read from frames in whole pixels.
     * resolveMove also reuses it as the output of its slide traces, which overwrites any offset
     * stored earlier.
     */
    public static int[] edgeA = new int[2];
    /**
     * Scratch vector that traceMove writes each probe point into and collidesWithSegment uses for
     * the unit direction of the segment, so any call to either one overwrites it.
     */
    public static int[] edgeB = new int[2];
    public static int[] segmentDelta = new int[2];
    /**
     * Fourth scratch attach point, read from frame offset 12 by the hanging-platform drawing and
     * touch tests.
     */
    public static int[] edgeC = new int[2];
    /**
     * Muzzle attach point read by the path shooter and the shield boss before they compute their
     * lead.
     */
    public static int[] anchorPoint = new int[2];
    /**
     * Aim target for shootAt calls, and also the end point of each slide probe inside resolveMove.
     */
    public static int[] endPos = new int[2];
    /**
     * Helper actor spawned by initialize or initFollower. Its position[1] carries the vertical
     * scroll, and its cooldown holds this frame's vertical step, which updatePathShooter and
     * updateDrone add to their own y so they ride along with it.
     */
    public static Actor scrollBody;
    /**
     * Set to the same actor as scrollBody when it is spawned and cleared with it in releaseBodies
     * and releaseFollowerBodies.
     */
    public static Actor fallbackRef;
    // 照準: [0]x, [1]y, [2]角度, [3]捕捉対象, [4]アニメ時間
    public static int[] reticle = new int[5];
    /**
     * Set by pickTileFrame when the chosen orientation row is empty and the other row is reused,
     * so drawCurrentFrame and getAttachPoint read it right after their own currentFrameIndex call.
     */
    public static boolean frameFlipped;
    /**
     * This actor's slot in GameWorld.actors. It is copied into contactIndex, touchedIndex,
     * contextActors and timers so that other code can look the actor up again.
     */
    public int actorIndex;
    /**
     * Kind code that selects the handler in every dispatch switch. The constructor sets it and
     * nothing in this class changes it later.
     */
    public int type;
    /**
     * Row of GameWorld.variantStats that supplies stats, changed by setVariant and
     * setVariantKeepState. Several types also branch on it, such as the soldier variants 8 to 11
     * and 54 to 57, the spreader speeds and the part roles 49 and 50.
     */
    public int actionCode;
    /**
     * Per-variant parameters. [1] is the first animation, [6] the full energy, [8] and [9] the
     * half-width and half-height of the box, [11] friction, and [12] and [13] extra on-screen
     * margins; [2], [4], [5] and [7] give an icon sprite, an effect id, a palette variant and a
     * damage rate.
     */
    public int[] stats;
    /**
     * Whole-pixel draw position rebuilt by updateDrawPosition from position. In viewMode 0,
     * screenY is the bottom of the box rather than its centre.
     */
    public int screenX;
    public int screenY;
    /**
     * Ground y from updateShadow. It stays in 16.16 unless shadowMode ends as 1, in which case it
     * is shifted down to pixels for drawShadow.
     */
    public int shadowY;
    /**
     * 0 hides the shadow and 1 lets drawShadow paint it at shadowY. It is copied from blockKind,
     * so a value of 2 can also appear, and that value draws nothing.
     */
    public int shadowMode;
    /**
     * Ranges from 0 to 1000 and moves by 150 on each updateSink call, toward 0 on surface type 1
     * and toward 1000 on any other surface.
     */
    public int sinkLevel;
    /**
     * Its meaning depends on the type. It is an actor index for barricades, static actors and
     * grenadiers, a stance mode for soldiers (1 to 3 change their start, 2 and 3 force a stance),
     * and an angle step for fixed guns.
     */
    public int linkedIndex;
    /**
     * Most handlers compare position[2] with 0 and 205888 to test for the two horizontal facings.
     */
    public int[] position = new int[3];
    /**
     * Snapshot taken by saveLastPosition before a move. resolveMove traces from it,
     * restoreLastPosition copies it back, and restoreAngle reads only its angle.
     */
    public int[] lastPosition = new int[3];
    /**
     * Per-type work array that each init handler allocates. Its length and the meaning of each
     * slot differ by type, so only the owning type's handlers index it, and a type that allocates
     * none must not reach code that reads it.
     */
    public int[] timers;
    /**
     * Index into GameWorld.waypoints and levelPaths for startPath and respawn, or -1 when the
     * actor has no level path.
     */
    public int pathIndex;
    /**
     * Active path, or null when there is none. followPath reads its rows as 16.16 points, and the
     * onPathNode handlers read column 4 of a row as a node command.
     */
    public int[][] pathNodes;
    /**
     * Distance travelled along pathNodes in 16.16. Some types reuse it instead: boss parts store
     * their side in it, the companion a jump counter, and path sprites their drawn length.
     */
    public int pathProgress;
    /**
     * Further flag bits: 0x200 turns incoming damage into 0, 0x20000 respawns the actor after its
     * death animation, 0x100000 keeps a dead actor updating, 0x200000 draws only its icon,
     * 0x400000 treats it as always on screen, and 0x1000 disables it once it falls below the view.
     */
    public int flags;
    /**
     * Offset added to stats[1] to index GameWorld.animDurations and animFrames. setAnimIndex
     * resets elapsed only when this value actually changes.
     */
    public int animIndex;
    /**
     * Clock of the current animation, advanced in tick by t and reset by setAnimIndex. Many
     * handlers also compare it with fixed delays such as 100 or 1500.
     */
    public int elapsed;
    /**
     * Whole-number energy, not fixed point. hit subtracts damage from it, and die runs once it
     * reaches 0 or less, after it is clamped to 0.
     */
    public int energy;  //生命点
    /**
     * Speed along position[2] in 16.16 per 1024 units of t. moveAlongAngle and followPath both
     * consume it.
     */
    public int speed;
    /**
     * General countdown. Some types store other values in it: the route row for type 10, the burst
     * muzzle code for turrets, the target climb speed for type 23, and a scroll offset for path
     * shooters.
     */
    public int cooldown;
    /**
     * State number of the per-type state machine. Each type gives its values their own meaning,
     * and the player's jump and leap use it as a sub-step.
     */
    public int phase;
    /**
     * Fire-rate timer passed to GameWorld.shoot or shootAt. Both return its next value, so each
     * caller stores the result back into it.
     */
    public int reloadTimer;
    public int delayTimer;
    /**
     * Cached by tick, either from isOnScreen or forced true by flag 0x400000. draw skips the actor
     * while it is false.
     */
    public boolean onScreen;
    /**
     * Shared ammo count for the player's second weapon and for type 23's side guns. Pickups cap it
     * at 12, and adjustAmmo changes it as shots are fired.
     */
    public static int ammo;
    /**
     * State the player returns to when hurt animation 6 ends. onDamageType1 sets it to 39 or 0.
     */
    public static int lastAnimIndex;
    /**
     * Last action code passed to queueAction. switchAnim repeats it while fire is held, and
     * releaseChargedShot uses it to choose the shot animation.
     */
    public static int stance;
    public static int ammoType;
    /**
     * Set by beginJump when a jump from phase 0 can turn into a boosted leap. isContextAllowed
     * requires it for context 16, and startLeap clears it.
     */
    public static boolean boosting;
    /**
     * Melee target that queueAction found. States 9 and 10 each strike it when their animation
     * ends.
     */
    public static Actor target;
    /**
     * Set by probeAhead when an actor stands ahead of a crouching player. It is passed to shoot as
     * the muzzle point index, 1 or 0.
     */
    public static boolean lowMuzzle;
    /**
     * Last non-empty horizontal heading. update uses it to detect a repeated press, and
     * dropOffVerticalRope uses it to choose a facing.
     */
    public static int lastHorizontal;
    public static int lastVertical;
    /**
     * Boost store in 16.16, from 0 to 1000.0. Dashes drain it every frame, leaps spend 500.0 at
     * once, and accumulateBoost refills it.
     */
    public static int boostCharge;
    /**
     * Delay after boost use before boostCharge starts refilling. Types 23 and 24 reset it to 1500
     * when hit.
     */
    public static int graceTime;
    /**
     * Set to 4000 when the player is hurt. regenEnergy does nothing until it has counted down past
     * 0.
     */
    public static int hitTimer;
    /**
     * Charge built while fire is held, up to 300.0 in 16.16. Any positive value also blocks all
     * direction input through isChargingShot.
     */
    public static int shotCharge;
    /**
     * For the player it marks a held charge that releaseChargedShot will fire. Types 23 and 24
     * toggle it with key 7, which stops their main gun and lets them cool.
     */
    public static boolean turbo;
    /**
     * Only cleared, by clearPending for types 15 and 22. This class does not read it.
     */
    public static boolean isPlayerTurn;
    /**
     * Latched when heat reaches its cap and cleared once cooling brings heat down. While it is
     * set, types 23 and 24 cannot fire.
     */
    public static boolean overheated;
    /**
     * Heat meter in 16.16 for types 23 and 24. Firing raises it and cooling lowers it.
     */
    public static int heat;
    /**
     * Pause of 2000 after a follower's special shot before updateCooling starts lowering heat.
     */
    public static int coolDelay;
    /**
     * Time left during which updateOverheat adds heat on every tick, started at 150 by fireWeapon.
     */
    public static int burstTime;
    /**
     * Pixel offset from scrollBody to the ridden actor's y. updateLogic and updateFollower rebuild
     * y from it at the end of every frame.
     */
    public static int bodyOffsetY;
    /**
     * x barrier in 16.16 set by setLimit. clampToLimit keeps a box on the side of it that
     * clampLeft picks.
     */
    public static int limitX;
    public static boolean clampLeft;
    /**
     * Set when a walk starts from a recent press of a heading. Pressing that heading again while
     * the 400 window still runs, after stopping, starts a dash through context 0.
     */
    public static boolean doubleTap;
    /**
     * Per-context match state written by updateContexts: 0 idle, 1 still matching and waiting, 2
     * matched and allowed to run.
     */
    public static int[] contextStates = new int[22];
    /**
     * Actor index recorded for each context at the moment it runs. contextActor reads it back
     * later, for example the rope a hang started on.
     */
    public static int[] contextActors = new int[22];
    /**
     * Move codes queued by recordInput. matchInput compares them in order with each context's
     * pattern.
     */
    public static int[] inputBuffer = new int[3];
    public static int inputCount;
    /**
     * Active move context, or -1 for none. Contexts whose GameWorld.contextParents entry equals it
     * are the candidates in updateContexts.
     */
    public static int currentContext = -1;
    /**
     * Time since the first buffered input that left a context waiting, or -1 when nothing is being
     * timed.
     */
    public static int inputTimer;
    /**
     * True when some candidate context still matches only partly, which holds back running any
     * full match.
     */
    public static boolean contextWaiting;
    /**
     * Actor the player touches in this tick. Rope, cover and hiding handlers write it, and
     * advanceContext resets it to -1 after updateContexts has used it.
     */
    public static int touchedIndex;
    /**
     * Physics velocity in 16.16 per 1024 units of dt, integrated by applyPhysics. Jumps set it
     * directly.
     */
    public int[] velocity = new int[2];
    /**
     * Set by resolveMove through stopFall when the box is pushed upward. applyPhysics clears it
     * after each step, so it stays true only while landing is detected again on every frame.
     */
    public boolean grounded;
    /**
     * Turns off gravity in applyPhysics while the player hangs on a rope or presses against cover.
     */
    public boolean forceIdle;
    /**
     * The larger of 240 and 320 pixels, in 16.16. attackTarget uses it as a vehicle's far range.
     */
    public static final int MAX_DIM = Math.max(240, 320) << 16;
    /**
     * Row of GameWorld.aiParams chosen from actionCode: [0] move speed, [1] projectile, [2] sight
     * range, [3] leash, [4] chase range, [5] preferred distance, [6] fire cooldown, [7] alert
     * delay, [8] and [9] stance roll chance and time, [10] sound.
     */
    public int[] aiRow;
    /**
     * Only vehicles with actionCode 22 start with it set, and pushAside does nothing without it.
     */
    public boolean pushActive;
    /**
     * Outcome of the most recent traceMove probe: 0 clear, 1 a blocked tile, 2 another actor.
     */
    public static int blockKind;
    /**
     * actorIndex of the actor that caused the last blockKind 2. The player uses it to open doors,
     * and the companion records it in timers[3].
     */
    public static int contactIndex;
    /**
     * The first four entries are axis unit vectors in 16.16, where 65536 = 1.0: right, left, down,
     * up, then the two upward diagonals.
     */
    public static final int[][] directionOffsets =
    {
        {
            65536, 0
        },
        {
            -65536, 0
        },
        {
            0, 65536
        },
        {
            0, -65536
        },
        {
            69510, -69510
        },
        {
            -69510, -69510
        }
    };
    /**
     * True while a door slides. updateMovement clears it at either end of the travel.
     */
    public boolean moving;
    /**
     * Mirrors, through setEnabled, whether the tracked boss kinds (types 37, 38, 39 and 44) are
     * enabled. activate resets it to false.
     */
    public static boolean trackedActive;
    /**
     * A hanging platform stays in place while this is set. onReleased with kind 20 clears it, so
     * updateMoving lets the platform fall.
     */
    public boolean chained;
    /**
     * Countdown to type 23's next ammo refill, reloaded to 3000 each time it runs out.
     */
    public static int refillTimer;
    /**
     * Set by pickup actionCode 33. Type 23 then fires three spread shots per volley instead of
     * one.
     */
    public static boolean spreadShot;
    /**
     * Fade countdown from 2500. applyFadeScale scales the sink offset by it, in the direction
     * given by fadingIn.
     */
    public static int fadeTimer;
    public static boolean fadingIn;
    /**
     * Climb ramp state for type 23: the climb speed builds up over 2500, and direction input is
     * ignored until rampTimer reaches 2500.
     */
    public static int rampTimer;
    public static boolean ramping;
    /**
     * Set to 4000 when type 23 first stops moving horizontally, then counted down. This class does
     * not read it otherwise.
     */
    public static int idleTimer;
    public static boolean standingStill;
    /**
     * Speed a follower eases toward in state 1, set by the follower's path node commands.
     */
    public static int targetSpeed;
    /**
     * enraged, patrolBossStarted, attackCooldown, meleeCount, hitCount, retreatX and retreatY are
     * static, so spawn or initPatrol on any instance changes them for all instances.
     */
    public static boolean enraged;
    /**
     * Stage 0 to 5 of type 37's jump. It also indexes the jump sprite in drawEnemy and gates
     * turnAroundAtEdge.
     */
    public static int jumpStage;
    /**
     * Shared shot cooldown of type 37, set from aiRow[6] by each shot and counted down in
     * updateType37.
     */
    public static int attackCooldown;
    public static boolean patrolBossStarted;
    /**
     * Spot beside the player that tryRetreat stores and teleportToRetreatPoint moves the actor to.
     */
    public static int retreatX;
    public static int retreatY;
    /**
     * Absolute distance from the type 37 actor to the player on each axis, refreshed at the start
     * of updateType37.
     */
    public static int distX;
    public static int distY;
    /**
     * Melee strikes and hits taken in the current close-range phase. decideState resets both
     * outside phase 5.
     */
    public static int meleeCount;
    public static int hitCount;
    /**
     * Health of each of the shield boss's four shields. applyShotDamage lowers it, and a shield
     * with health 0 or less is no longer drawn or hit.
     */
    public static int[] shieldHealth = new int[4];
    /**
     * Angle of each shield in 16.16. At the start the four sit a quarter turn apart, and the
     * rotation in updateShieldBoss moves all four together.
     */
    public static int[] shieldAngles = new int[4];
    /**
     * Time left for each shield to show its hit frame, 136 instead of 135, in drawWithShields.
     */
    public static int[] flashTimers = new int[4];
    /**
     * Result of the last checkShotHit: the index of the shield that was hit, -2 for a body hit, or
     * -1 for a miss.
     */
    public static int hitShield;
    /**
     * 0 while the shields wait, 1 while they rotate a quarter turn.
     */
    public static int shieldTurnState;
    /**
     * Countdown for the shield boss's strafing phases 3 and 4.
     */
    public static int phaseTimer;
    /**
     * Time left in the current shield rotation.
     */
    public static int shieldTurnTime;
    /**
     * Angle step of the laser boss's sweeping shots. It changes sign at the two ends of the sweep.
     */
    public static int sweepStep;
    /**
     * The two actionCode 49 parts that the type 39 boss attaches on its first update.
     */
    public static Actor[] gunParts;
    /**
     * The two actionCode 50 parts, which become active after both gun parts are destroyed.
     */
    public static Actor[] beamParts;
    /**
     * These statics are shared by every Actor, so two bosses alive at once would share armed,
     * armedOverlayTime, sweepAngle and the rest.
     */
    public static boolean laserBossStarted;
    public static boolean armed;
    public static int armedOverlayTime;
    public static int sweepAngle;
    /**
     * Countdown to the next drone spawn while the type 39 boss is in phase 2 or 3.
     */
    public static int droneTimer;
    /**
     * Time until the laser boss's next shot, counted down every update and reloaded from aiRow[6].
     */
    public static int shotTimer;
    public static Actor companion;

    /**
     * Only type is set here, so stats must be assigned before activate or setPosition.
     */
    public Actor(int entityType)
    {
        this.type = entityType;
    }

    /**
     * Same as activate. respawn and updateSpawnTimer call it to reset an actor that is being
     * reused.
     */
    public final void restart()
    {
        activate();
    }

    /**
     * stats must already be set, because setPosition reads stats[9] and energy comes from
     * stats[6]. The position is saved after conversion. flags is reset to 1 (disabled, every other
     * bit cleared), so any enabling has to come from the type handler or the caller. 0x400000 is
     * derived last because a handler may change stats.
     */
    public final void activate()
    {
        this.grounded = true;
        // The placement is read from screenX and screenY in whole pixels, which must be set before
        // activation, and setPosition turns it into the 16.16 position.
        this.setPosition(this.screenX, this.screenY);
        this.saveLastPosition();
        this.flags = 1;
        this.animIndex = 0;
        this.elapsed = 0;
        this.cooldown = 0;
        this.phase = 0;
        this.energy = this.stats[6];
        this.speed = 0;
        this.pathNodes = null;
        this.pathProgress = 0;
        this.reloadTimer = 0;
        // Types 37, 38, 39 and 44 register as GameWorld.trackedActor here. trackedActive stays
        // false until setEnabled(true) is called.
        if(this.isTrackedType())
        {
            trackedActive = false;
            GameWorld.trackedActor = this;
        }
        // Types without a case here, such as 14 or 18, keep only the generic reset above and stay
        // disabled.
        switch(this.type)
        {
        case 1:
            this.initPlayer();
            break;

        case 2:
            this.initFromType();
            break;

        case 8:
            this.initWallCover();
            break;

        case 10:
            this.findRouteIndex();
            break;

        case 11:
            this.setSpecialFlags();
            break;

        case 12:
            this.enterNewState();
            break;

        case 22:
            this.initHidingSpot();
            // falls through
        case 15:
            this.clearPending();
            break;

        case 16:
            this.initPickup();
            break;

        case 17:
            this.initDoor();
            break;

        case 19:
            this.initRopeHang();
            break;

        case 20:
            this.initRopeClimb();
            break;

        case 21:
            this.initCrate();
            break;

        case 23:
            this.initialize();
            break;

        case 24:
            this.initFollower();
            break;

        case 25:
            this.initVehicle();
            break;

        case 26:
            this.initStatic();
            break;

        case 27:
            this.initPathSprite();
            break;

        case 28:
            this.initPathShooter();
            break;

        case 29:
            this.initSwitch();
            break;

        case 30:
            this.initTurret();
            break;

        case 31:
            this.initFixedGun();
            break;

        case 32:
            this.initWalker();
            break;

        case 33:
            this.initRunner();
            break;

        case 34:
            this.initPlatform();
            break;

        case 35:
            this.initMarker();
            break;

        case 36:
            this.enableFlags();
            break;

        case 37:
            this.initPatrol();
            break;

        case 38:
            this.initShieldBoss();
            break;

        case 39:
            this.register();
            break;

        case 40:
            this.initPlacement();
            break;

        case 41:
            this.resetState();
            break;

        case 42:
            this.initBarricade();
            break;

        case 43:
            this.initGrenadier();
            break;

        case 44:
            this.initLaserBoss();
            break;

        case 45:
            this.initSpreader();
            break;

        case 46:
            this.initExit();
            break;

        case 47:
            this.initCompanion();
            break;

        case 48:
            this.resetAndIdle();
            break;

        case 49:
            this.initFlyer();
            break;

        case 50:
            this.savePosition();
            break;

        case 51:
            this.initDebris();
            break;

        default:
            break;
        }
        if(this.stats[12] < 0 || this.stats[13] < 0)
            this.flags |= 0x400000;
    }

    public final void deactivate()
    {
        // Only types 23, 24, 39 and 47 release shared statics here. The other cases and the
        // default leave everything as it is.
        switch(this.type)
        {
        case 1:
            return;

        case 15:
            return;

        case 23:
            this.releaseBodies();
            return;

        case 24:
            this.releaseFollowerBodies();
            return;

        case 39:
            this.clearChildren();
            return;

        case 41:
            return;

        case 47:
            this.releaseCompanion();
            break;

        default:
            break;
        }
    }

    /**
     * Per-frame entry. It skips disabled actors, drains an actor standing on tile type 35, ends a
     * finished death animation, refreshes onScreen, and then advances elapsed by t before running
     * the type's update handler.
     */
    public final void tick(int t)
    {
        if(0 != (flags & 1))
            return;
        // a damaging tile drains all remaining energy
        if(35 == GameWorld.getTileType(position[0] >> GameWorld.tileShiftX, position[1] >> GameWorld.tileShiftY))
            this.applyDamage(energy);
        // A dead actor (bit 2) whose animation has run its length is disabled, or respawned when
        // it has 0x20000. Flag 0x100000 or GameWorld.focusOverride holds it as it is.
        if(0 != (flags & 2) && 0 == (flags & 0x100000) && !GameWorld.focusOverride && elapsed >= GameWorld.animDurations[stats[1] + animIndex])
            if(0 != (flags & 0x20000))
            {
                this.respawn();
                return;
            } else
            {
                this.setEnabled(false);
            }
        // Actors with 0x400000, which activate sets for negative margins, count as visible
        // everywhere.
        onScreen = 0 != (flags & 0x400000) ? true : isOnScreen();
        // With bit 0x1000, the actor is disabled once the top of its box, in pixels, is below the
        // bottom of the view.
        if(0 != (flags & 0x1000))
            if(GameWorld.cameraY + GameWorld.halfViewHeight < position[1] - stats[8] >> 16)
            {
                this.setEnabled(false);
                return;
            }
        // Actors whose action code pauses off screen also keep their animation clock still,
        // because elapsed only advances after this check.
        if(!onScreen && GameWorld.pauseWhenOffscreen[actionCode])
            return;
        elapsed += t;
        switch(this.type)
        {
        case 1:
            this.update(t);
            return;

        case 2:
            this.updateType2(t);
            return;

        case 8:
            this.checkPlayerAtCover(t);
            return;

        case 10:
            this.updateRoute(t);
            return;

        case 11:
            this.updateWait(t);
            return;

        case 12:
            this.updateDelay(t);
            return;

        case 15:
            return;

        case 16:
            this.updateAndInteract(t);
            return;

        case 17:
            this.updateMovement(t);
            return;

        case 19:
            this.updateTouchEvent(t);
            return;

        case 20:
            this.updateClimbRope(t);
            return;

        case 21:
            this.updateCrate(t);
            return;

        case 22:
            this.onPlayerTouch(t);
            return;

        case 23:
            this.updateLogic(t);
            return;

        case 24:
            this.updateFollower(t);
            return;

        case 25:
            this.updateVehicle(t);
            return;

        case 27:
            this.updatePathHazard(t);
            return;

        case 28:
            this.updatePathShooter(t);
            return;

        case 30:
            this.updateTurret(t);
            return;

        case 31:
            this.updateFixedGun(t);
            return;

        case 32:
            this.updateWalker(t);
            return;

        case 33:
            this.updateRunner(t);
            return;

        case 34:
            this.updateMoving(t);
            return;

        case 35:
            this.updateMarker(t);
            return;

        case 36:
            this.attackPlayerIfOverlap();
            return;

        case 37:
            this.updateType37(t);
            return;

        case 38:
            this.updateShieldBoss(t);
            return;

        case 39:
            this.updatePhases(t);
            return;

        case 40:
            this.updateDrone(t);
            return;

        case 41:
            this.updateAttack(t);
            return;

        case 42:
            this.updateWaiting(t);
            return;

        case 43:
            this.updateGrenadier(t);
            return;

        case 44:
            this.updateLaserBoss(t);
            return;

        case 45:
            this.updateSpread(t);
            return;

        case 47:
            this.updateFight(t);
            return;

        case 48:
            this.updateCountdown(t);
            return;

        case 49:
            this.updateFlyer(t);
            return;

        case 50:
            this.updateIdleMode(t);
            return;

        case 51:
            this.updateLanding(t);
            break;

        default:
            break;
        }
    }

    /**
     * Draws according to type after three checks: disabled actors draw nothing, actors with
     * 0x200000 draw only their icon, and off-screen actors without 0x400000 are skipped.
     */
    public final void draw(Graphics g)
    {
        if(0 != (flags & 1))
            return;
        if(0 != (flags & 0x200000))
        {
            if(stats[2] != -1 && 0 == GameWorld.viewMode && GameWorld.showIcons)
                drawIcon(g);
            return;
        }
        if(0 == (flags & 0x400000) && !onScreen)
            return;
        switch(this.type)
        {
        case 1:
            this.drawPlayer(g);
            break;

        case 2:
            this.drawSoldier(g);
            break;

        case 14:
        case 15:
            break;

        case 17:
            this.drawClipped(g);
            break;

        case 19:
            this.drawRopeSegments(g);
            break;

        case 20:
            this.drawClimbRope(g);
            break;

        case 24:
            this.renderBody(g);
            break;

        case 25:
            this.paintAt(g);
            break;

        case 26:
            this.drawTinted(g);
            break;

        case 27:
            this.drawPath(g);
            break;

        case 32:
            this.drawWalker(g);
            break;

        case 33:
            this.drawSelf(g);
            break;

        case 34:
            this.drawLinkedSprites(g);
            break;

        case 35:
            this.drawHealthFrame(g);
            break;

        case 37:
            this.drawEnemy(g);
            break;

        case 38:
            this.drawWithShields(g);
            break;

        case 41:
            this.paintFrame(g);
            break;

        case 42:
            this.drawFacingRight(g);
            break;

        case 43:
            this.paintWithStageTint(g);
            break;

        case 44:
            this.paintBoss(g);
            break;

        case 45:
            this.paintEffect(g);
            break;

        case 47:
            this.paintTrail(g);
            break;

        case 48:
            this.paintIfVisible(g);
            break;

        default:
            drawCurrentFrame(g);
            break;
        }
        // After the body, the icon sprite, if any, is drawn on top, but only in viewMode 0 with
        // showIcons on.
        if(stats[2] != -1 && 0 == GameWorld.viewMode && GameWorld.showIcons)
            drawIcon(g);
    }

    public final void drawIcon(Graphics g)
    {
        int d;
        // Chebyshev distance in 16.16 to the focus actor, or to reticle[0..1] in focus mode 2.
        // focusOverride then replaces either one. The icon appears within 0x1f40000, which is 500
        // pixels on each axis.
        if(GameWorld.focusMode != 2)
            d = distanceTo(GameWorld.focusActor);
        else
            d = distanceToPoint(reticle[0], reticle[1]);
        if(GameWorld.focusOverride)
            d = distanceToPoint(GameWorld.focusX, GameWorld.focusY);
        // the icon is only drawn when close enough to the focus point
        if(d <= 0x1f40000)
            GameWorld.drawIconSprite(g, stats[2], screenX, screenY);
    }

    /**
     * Second drawing pass for the few types with a foreground layer, types 34, 42 and 45. Disabled
     * actors are skipped here as well.
     */
    public final void drawOverlay(Graphics g)
    {
        if(0 != (flags & 1))
            return;
        switch(this.type)
        {
        case 34:
            this.drawLinkedSpritesAlt(g);
            return;

        case 42:
            this.drawFacingLeft(g);
            break;

        case 45:
            this.drawNextAnim(g);
            return;

        default:
            break;
        }
    }

    /**
     * True only for types 25 to 32 except 29, and for types 36, 38 and 49.
     */
    public final boolean isSpecialType()
    {
        if(30 != type && 28 != type && 26 != type && 27 != type && 25 != type && 32 != type && 31 != type && 36 != type && 49 != type && 38 != type)
            return false;
        return true;
    }

    public final void setPosition(int x, int y)
    {
        position[0] = x << 16;
        // In viewMode 0, position[1] sits stats[9] above the given y and updateDrawPosition adds it
        // back, so screenY equals the y passed in. Example: y = 100 and stats[9] = 8.0 (0x80000)
        // give position[1] = 92.0 and screenY = 92 + 8 = 100.
        position[1] = (y << 16) - (0 == GameWorld.viewMode ? stats[9] : 0);
        updateDrawPosition();
    }

    /**
     * Derives whole-pixel screenX and screenY from position and refreshes the shadow. Code that
     * changes position calls it so the change shows in the next draw.
     */
    public final void updateDrawPosition()
    {
        screenX = position[0] >> 16;
        screenY = (position[1] >> 16) + (0 == GameWorld.viewMode ? stats[9] >> 16 : 0);
        updateShadow();
    }

    /**
     * Takes 16.16 coordinates as they are, unlike setPosition, which takes pixels and applies the
     * stats[9] offset.
     */
    public final void setRawPosition(int x, int y)
    {
        position[0] = x;
        position[1] = y;
        updateDrawPosition();
    }

    public final void setPositionFromArray(int p[])
    {
        setRawPosition(p[0], p[1]);
    }

    /**
     * Stores the angle after GameWorld.normalizeAngle, as when an actor turns around by adding
     * 205888 to its angle.
     */
    public final void setAngle(int angle)
    {
        position[2] = GameWorld.normalizeAngle(angle);
    }

    /**
     * Chebyshev distance in 16.16, the larger of the two axis gaps. A point 3.0 to the right and
     * 4.0 below is 4.0 away.
     */
    public final int distanceTo(Actor a)
    {
        return Math.max(Math.abs(a.position[0] - position[0]), Math.abs(a.position[1] - position[1]));
    }

    public final int distanceToPoint(int x, int y)
    {
        return Math.max(Math.abs(x - position[0]), Math.abs(y - position[1]));
    }

    /**
     * Snapshot taken before a move. resolveMove, restoreLastPosition and restoreAngle all read it
     * afterward.
     */
    public final void saveLastPosition()
    {
        lastPosition[0] = position[0];
        lastPosition[1] = position[1];
        lastPosition[2] = position[2];
    }

    public final void restoreLastPosition()
    {
        position[0] = lastPosition[0];
        position[1] = lastPosition[1];
        position[2] = lastPosition[2];
    }

    /**
     * speed is a 16.16 distance per 1024 units of t. For example, speed 2.0 and t = 512 move 1.0
     * along the angle in position[2].
     */
    public final void moveAlongAngle(int t)
    {
        if(speed != 0)
        {
            int d = speed * t >> 10;
            position[0] += GameWorld.mul(d, GameWorld.cos(position[2]));
            position[1] += GameWorld.mul(d, GameWorld.sin(position[2]));
        }
    }

    /**
     * Starts the given path from its beginning. The array itself is kept, so later changes to it
     * change the path.
     */
    public final void setPathPoints(int pathPoints[][])
    {
        this.pathNodes = pathPoints;
        pathProgress = 0;
    }

    /**
     * A pathIndex of -1 means no path. Otherwise the actor snaps to
     * GameWorld.waypoints[pathIndex], taken as raw 16.16 values, and starts on the level path
     * GameWorld.levelPaths[pathIndex] (pathNodes, pathProgress 0).
     */
    public final boolean startPath()
    {
        if(-1 == pathIndex)
            return false;
        setPositionFromArray(GameWorld.waypoints[pathIndex]);
        setPathPoints(GameWorld.levelPaths[pathIndex]);
        return true;
    }

    public final void clearPath(boolean restoreSavedAngle)
    {
        pathNodes = null;
        if(restoreSavedAngle)
            restoreAngle();
    }

    /**
     * Advances pathProgress by the same speed * t >> 10 as moveAlongAngle. Returns false with no
     * path or at its end. At the end the path is cleared, the saved angle restored, and position is
     * not moved on that call.
     */
    public final boolean followPath(int t)
    {
        if(null == pathNodes)
            return false;
        // The segment index is taken before and after the advance. A change means a node was
        // crossed, and a result of -1 after the advance is reported as the last node.
        int prevIndex = GameWorld.pathSegmentAt(pathNodes, pathProgress, 0);
        pathProgress += speed * t >> 10;
        int curIndex = GameWorld.pathSegmentAt(pathNodes, pathProgress, 0);
        int angle = GameWorld.pathAngleAt(pathNodes, pathProgress, 0);
        if(curIndex != prevIndex)
            onPathNode(-1 == curIndex ? pathNodes.length - 1 : curIndex - 1);
        // the end of the path is signalled by Integer.MIN_VALUE
        if(angle == Integer.MIN_VALUE)
        {
            clearPath(true);
            return false;
        }
        position[2] = angle;
        // The new x and y are taken from the path at pathProgress and written straight into
        // position.
        GameWorld.pointOnPath(position, pathNodes, pathProgress);
        return true;
    }

    /**
     * Only the angle comes back; x and y keep their current values.
     */
    public final void restoreAngle()
    {
        position[2] = lastPosition[2];
    }

    /**
     * Only types 24, 28 and 32 react to reaching a node, each reading column 4 of that node as a
     * command.
     */
    public final void onPathNode(int currentIndex)
    {
        switch(this.type)
        {
        case 24:
            this.onFollowerPathNode(currentIndex);
            break;

        case 28:
            this.onPathShooterNode(currentIndex);
            return;

        case 32:
            this.onWalkerPathNode(currentIndex);
            return;

        default:
            break;
        }
    }

    /**
     * Both half-extents come from stats[8], so the tested box is square. The view rectangle is
     * widened by stats[12] on the x axis and stats[13] on the y axis.
     */
    public final boolean isOnScreen()
    {
        int hw = stats[8] >> 16;
        int hh = stats[8] >> 16;
        int mx = position[0] >> 16;
        int my = position[1] >> 16;
        if(GameWorld.cameraX - GameWorld.halfViewWidth - stats[12] < mx + hw && GameWorld.cameraX + GameWorld.halfViewWidth + stats[12] > mx - hw && GameWorld.cameraY - GameWorld.halfViewHeight - stats[13] < my + hh && GameWorld.cameraY + GameWorld.halfViewHeight + stats[13] > my - hh)
            return true;
        else
            return false;
    }

    /**
     * Point test in 16.16 against the actor box. The comparisons are strict, so a point on the
     * edge is outside. Vehicles and hanging platforms use their own shapes.
     */
    public final boolean containsPoint(int x, int y)
    {
        switch(this.type)
        {
        case 25:
            return overlapsPoint(x, y);

        case 34:
            return isTouching(x, y);

        default:
            if(Math.abs(x - position[0]) < stats[8] && Math.abs(y - position[1]) < stats[9])
                return true;
            else
                return false;
        }
    }

    /**
     * Box-against-box overlap test: (x, y) is the other box's centre and (w, h) its half-extents,
     * and on each axis the gap must be below the sum of the half-extents.
     */
    public final boolean intersectsRect(int x, int y, int w, int h)
    {
        switch(this.type)
        {
        case 25:
            return overlapsBox(x, y, w, h);

        case 42:
            return isInRange(x, y, w, h);

        default:
            if(Math.abs(x - position[0]) < w + stats[8] && Math.abs(y - position[1]) < h + stats[9])
                return true;
            else
                return false;
        }
    }

    public final boolean collideWith(int lineFrom[], int lineTo[], int hitPoint[])
    {
        switch(this.type)
        {
        case 25:
            return checkCollisionLowered(lineFrom, lineTo, hitPoint);

        case 38:
            return checkShotHit(lineFrom, lineTo, hitPoint);

        default:
            return collidesWithSegment(lineFrom, lineTo, hitPoint);
        }
    }

    /**
     * Segment-against-box test in 16.16 units. The box is position ± stats[8] horizontally and
     * position ± stats[9] vertically. An actor with either half-extent zero never collides.
     */
    public final boolean collidesWithSegment(int lineFrom[], int lineTo[], int hitPoint[])
    {
        if(0 == stats[8] || 0 == stats[9])
            return false;
        // A charging soldier of type 2 widens its box by one extra half-width on each side, so on
        // the x axis it is hit across twice its normal width.
        int collisionExtra = 0;
        if(type == 2 && isCharging())
            collisionExtra = stats[8];
        // The segment's bounding box is clipped to the actor box first. When the clipped box is
        // empty, the segment cannot reach the box.
        int minX = Math.max(position[0] - stats[8] - collisionExtra, Math.min(lineFrom[0], lineTo[0]));
        int minY = Math.max(position[1] - stats[9], Math.min(lineFrom[1], lineTo[1]));
        int maxX = Math.min(position[0] + stats[8] + collisionExtra, Math.max(lineFrom[0], lineTo[0]));
        int maxY = Math.min(position[1] + stats[9], Math.max(lineFrom[1], lineTo[1]));
        if(minX > maxX || minY > maxY)
            return false;
        // A segment that starts strictly inside the box counts as a hit at once, and hitPoint is left
        // unwritten in that case.
        if(position[0] - stats[8] < lineFrom[0] && position[0] + stats[8] > lineFrom[0] && position[1] - stats[9] < lineFrom[1] && position[1] + stats[9] > lineFrom[1])
            return true;
        // slab test along the segment direction, one axis at a time
        int entryTime = Integer.MIN_VALUE;
        int exitTime = Integer.MAX_VALUE;
        // segmentDelta first holds lineTo minus lineFrom and is overwritten below with the offset
        // to the hit point. It and edgeB are static, so their contents last only until the
        // next call by any actor.
        GameWorld.subtract(segmentDelta, lineTo, lineFrom);
        GameWorld.normalize(edgeB, segmentDelta, GameWorld.length(segmentDelta));
        for(int axis = 0; axis <= 1; axis++)
            if(edgeB[axis] != 0)
            {
                // t0 and t1 are the distances along the unit direction at which the segment
                // crosses the two sides of this axis.
                int t0 = GameWorld.div((position[axis] - stats[8 + axis]) - lineFrom[axis], edgeB[axis]);
                int t1 = GameWorld.div((position[axis] + stats[8 + axis]) - lineFrom[axis], edgeB[axis]);
                if(t0 > t1)
                {
                    int tmp = t0;
                    t0 = t1;
                    t1 = tmp;
                }
                // entryTime keeps the latest entry and exitTime the earliest exit. If they cross,
                // the segment misses the box, and an exit behind the start means the box lies
                // behind the segment.
                if(t0 > entryTime)
                    entryTime = t0;
                if(t1 < exitTime)
                    exitTime = t1;
                if(entryTime > exitTime)
                    return false;
                if(exitTime < 0)
                    return false;
            } else
            if(lineFrom[axis] > position[axis] + stats[8 + axis] || lineFrom[axis] < position[axis] - stats[8 + axis])
                return false;

        if(hitPoint == null)
        {
            return true;
        } else
        {
            // The offset is taken at the entry distance, or at the exit distance when the entry
            // lies before the start of the segment.
            GameWorld.scaleVector(segmentDelta, edgeB, entryTime >= 0 ? entryTime : exitTime);
            // A charging type 2 actor reports the hit without writing hitPoint.
            if(type == 2 && isCharging())
                return true;
            GameWorld.addVectors(hitPoint, lineFrom, segmentDelta);
            return true;
        }
    }

    /**
     * Returns whether lineTo is within range of this actor's position. When destination is given,
     * it receives the first of the points 1/4, 2/4 and 3/4 of the way from lineFrom that lies
     * within range, and lineTo itself when none does.
     */
    public final boolean findClosestPoint(int lineFrom[], int lineTo[], int destination[], int range)
    {
        if(GameWorld.distance(lineTo, position) > range)
            return false;
        if(null == destination)
            return true;
        destination[0] = lineTo[0];
        destination[1] = lineTo[1];
        // try points along the segment until one lies within range
        for(int i = 1; i <= 3; i++)
        {
            GameWorld.interpolatePoint(tmpPos, lineFrom, lineTo, 0, 4, i);
            if(GameWorld.distance(tmpPos, position) <= range)
            {
                destination[0] = tmpPos[0];
                destination[1] = tmpPos[1];
                break;
            }
        }
        return true;
    }

    /**
     * Frame for the current animation, clock and facing. As a side effect it also sets
     * frameFlipped.
     */
    public final int currentFrameIndex()
    {
        return pickTileFrame(stats[1] + animIndex, elapsed, position[2]);
    }

    /**
     * Returns -1 when there is no animation (anim -1 or no orientations). The frame advances
     * linearly over animDurations[anim] and wraps around. Example: length 400, 4 frames and t = 500
     * give 500*4/400 = 5, and 5 % 4 = 1. The length must be nonzero. Sets the static frameFlipped,
     * which the caller must read before the next call.
     */
    public static final int pickTileFrame(int anim, int t, int angle)
    {
        if(-1 == anim)
            return -1;
        short duration = GameWorld.animDurations[anim];
        short animation[][] = GameWorld.animFrames[anim];
        if(animation.length == 0)
            return -1;
        // The angle picks one of the orientation rows, and the number of rows sets how finely the
        // angle is split.
        int orientation = GameWorld.directionIndex(angle, animation.length, false);
        short frames[] = animation[orientation];
        // an empty orientation reuses the other one, drawn flipped
        if(frames.length == 0)
        {
            frames = animation[orientation != 0 ? 0 : 1];
            frameFlipped = true;
        } else
            frameFlipped = false;
        return frames[t * frames.length / duration % frames.length];
    }

    public final void drawCurrentFrame(Graphics graphics)
    {
        int frameIdx;
        if((frameIdx = currentFrameIndex()) == -1)
            return;
        GameWorld.drawFrameFlipped(graphics, frameIdx, screenX, screenY, frameFlipped ? 1 : 0);
    }

    /**
     * Reads attach point number extraOffset of the current frame into dest in whole pixels,
     * mirrored when the frame is flipped. Callers shift the result << 16 and add position.
     */
    public final void getAttachPoint(int extraOffset, int dest[])
    {
        GameWorld.readFrameOffset(currentFrameIndex(), extraOffset, dest, frameFlipped ? 1 : 0);
    }

    /**
     * Clears or sets the disabled bit. For the tracked boss types it also copies the new state
     * into trackedActive.
     */
    public final void setEnabled(boolean enable)
    {
        if(enable)
            flags &= ~1;
        else
            flags |= 1;
        if(this.isTrackedType())
            trackedActive = enable;
    }

    public final boolean isEnabled()
    {
        if(0 == (flags & 1))
            return true;
        else
            return false;
    }

    /**
     * Switches to another variantStats row by reference, so the actor shares that row's array from
     * then on. setVariantKeepState copies the values into an array of its own instead. Here the
     * always-on-screen bit is recomputed from the new margins.
     */
    public final void setVariant(int actionCode)
    {
        int prevHeight = stats[9];
        this.actionCode = actionCode;
        stats = GameWorld.variantStats[this.actionCode];
        // Shifts position[1] by the change in stats[9] so that position[1] + stats[9] stays the same.
        // For example, going from 8.0 to 12.0 moves position[1] up by 4.0. lastPosition follows so
        // that restoreLastPosition does not undo the shift.
        position[1] += prevHeight - stats[9];
        lastPosition[1] = position[1];
        if(stats[12] < 0 || stats[13] < 0)
            flags |= 0x400000;
        else
            flags &= ~0x400000;
    }

    public final void setVariantKeepState(int actionCode)
    {
        int prevHeight = stats[9];
        // A table row that setVariant shared is left as it is: the actor gets an own array of
        // that length.
        if(stats == GameWorld.variantStats[this.actionCode])
            stats = new int[stats.length];
        this.actionCode = actionCode;
        // The values are copied into the current array, whose length comes from the previous row.
        System.arraycopy(GameWorld.variantStats[this.actionCode], 0, stats, 0, stats.length);
        position[1] += prevHeight - stats[9];
        lastPosition[1] = position[1];
    }

    public final void setAnimIndex(int animIndex)
    {
        // Setting the current index again keeps elapsed, so a looping animation does not restart.
        if(animIndex == this.animIndex)
        {
            return;
        } else
        {
            this.animIndex = animIndex;
            elapsed = 0;
            return;
        }
    }

    public final boolean isTrackedType()
    {
        if(this.type != 38
            && this.type != 37
            && this.type != 39
            && this.type != 44)
            return false;
        else
            return true;
    }

    /**
     * Only the player and types 23 and 24 take keys. A true result tells the caller the key was
     * used.
     */
    public final boolean handleKey(int key)
    {
        switch(this.type)
        {
        case 1:
            return handleEntityInput(key);

        case 23:
            return onKeyTurbo(key);

        case 24:
            return onFollowerKeyTurbo(key);
        }
        return false;
    }

    /**
     * A hit with kind -1, the kind used for plain damage such as tiles, contact and crushing.
     */
    public final void applyDamage(int damage)
    {
        hit(damage, -1);
    }

    /**
     * Hits are ignored once energy is zero, so later hits never call die() again. With 0x200 the
     * damage becomes 0, but the type handler still runs. Handlers see energy already reduced.
     * Energy is clamped to 0 before dying.
     */
    public final void hit(int damage, int kind)
    {
        if(0 == energy)
            return;
        if(0 != (flags & 0x200))
            damage = 0;
        energy -= damage;
        switch(this.type)
        {
        case 1:
            this.onDamageType1(damage);
            break;

        case 2:
            this.takeHit(damage, kind);
            break;

        case 11:
            this.startShake();
            break;

        case 12:
            this.startBounce();
            break;

        case 23:
            this.resetGraceTime();
            break;

        case 24:
            this.resetFollowerGrace();
            break;

        case 25:
            this.takeDamage(damage, kind);
            break;

        case 29:
            this.onSwitchHit();
            break;

        case 33:
            this.onRunnerHit();
            break;

        case 34:
            this.onReleased(kind);
            break;

        case 35:
            this.onDamageType35();
            break;

        case 37:
            this.onDamageType37(kind);
            break;

        case 38:
            this.applyShotDamage(damage);
            break;

        case 41:
            this.passDamageToBoss(damage);
            break;

        case 42:
            this.onBarricadeHit();
            break;

        case 43:
            this.takeDamage(damage, kind);
            break;

        case 44:
            this.onLaserBossHit(damage);
            break;

        case 46:
            this.onExitHit();
            break;

        case 47:
            this.onHit(damage, kind);
            break;

        default:
            break;
        }
        if(energy <= 0)
        {
            energy = 0;
            die();
        }
    }

    /**
     * Marks the actor dead and reports its index before the type's handler runs. Several handlers
     * clear bit 2 again to keep the actor going, for example markDead, clearStateAndReset,
     * destroy, beginBurst and detonate.
     */
    public final void die()
    {
        flags |= 2;
        GameWorld.reportDeath(actorIndex);
        switch(type)
        {
        case 1:
            this.knockDown();
            return;

        case 2:
        case 43:
            this.recordKill();
            return;

        case 15:
            return;

        case 21:
            this.onCrateDestroyed();
            return;

        case 23:
            this.killPlayer();
            return;

        case 24:
            this.killFollower();
            return;

        case 25:
            this.onVehicleDestroyed();
            return;

        case 26:
            this.onDestroyed();
            return;

        case 28:
            this.onPathShooterDestroyed();
            return;

        case 30:
            this.onTurretDestroyed();
            return;

        case 31:
            this.onFixedGunDestroyed();
            return;

        case 32:
            this.onWalkerDestroyed();
            return;

        case 33:
            this.onRunnerDestroyed();
            return;

        case 35:
            this.startDying();
            return;

        case 36:
            this.clearStateAndReset();
            return;

        case 37:
            this.startRecover();
            return;

        case 38:
            this.startSummon();
            return;

        case 39:
            this.markDead();
            return;

        case 40:
            this.despawn();
            return;

        case 41:
            this.destroy();
            return;

        case 42:
            this.onBarricadeDestroyed();
            return;

        case 44:
            this.onCaptured();
            return;

        case 47:
            this.beginBurst();
            return;

        case 48:
            this.detonate();
            return;

        case 49:
            this.countDefeat();
            break;

        default:
            break;
        }
    }

    /**
     * Reaction to an area blast for the five listed types. Every other type ignores it.
     */
    public final void onBlast()
    {
        switch(this.type)
        {
        case 2:
            this.stunSoldier();
            return;

        case 25:
            this.stunVehicle();
            return;

        case 29:
            this.onSwitchBlast();
            return;

        case 33:
            this.onRunnerBlast();
            break;

        case 47:
            this.onJump();
            return;

        default:
            break;
        }
    }

    /**
     * Types 2, 18, 23 and 28 always cast a shadow. The player casts one unless hidden, type 38
     * unless in state 4, and every other type never does.
     */
    public final boolean castsShadow()
    {
        switch(this.type)
        {
        case 1:
            return isNotIdle();

        case 2:
        case 18:
        case 23:
        case 28:
            return true;

        case 38:
            return isNotSpecial();

        default:
            return false;
        }
    }

	/**
	 * 根据地面高度更新影子的位置与显示方式。
	 */
	public final void updateShadow()
	{
		if (1 == GameWorld.renderMode)
		{
			return;
		}
		if (!castsShadow())
		{
			return;
		}
		// groundY is the bottom edge of the view, in world pixels shifted to 16.16. It is the
		// lowest point the shadow probe reaches.
		int groundY = GameWorld.scrollY - GameWorld.viewOffsetY + GameWorld.viewHeightPx << 16;
		tmpPos[0] = position[0];
		tmpPos[1] = groundY;
		// traceMove returns the distance left at the first obstacle, so groundY minus that value
		// is where the box would stop falling. Adding stats[9] turns that box centre into a
		// bottom. The call also sets blockKind, which is used below.
		shadowY = tmpPos[1] - traceMove(position, tmpPos, null) + stats[9];
		// When the actor's bottom is already past the bottom of the view, no shadow is drawn.
		if (groundY >> 16 < screenY)
		{
			shadowMode = 0;
			return;
		}
		// Only a tile hit (blockKind 1) can keep the shadow. An actor hit, or a probe that reached
		// groundY, hides it.
		shadowMode = blockKind;
		if (1 != shadowMode)
		{
			return;
		}
		int tileX = position[0] >> GameWorld.tileShiftX;
		int tileY = (shadowY >> GameWorld.tileShiftY) + 1;
		shadowY >>= 16;
		int centerTile = GameWorld.getTileType(tileX, tileY);
		int leftTile = GameWorld.getTileType(tileX - 1, tileY);
		int rightTile = GameWorld.getTileType(tileX + 1, tileY);
		// Near tile type 3 the shadow stays. Otherwise it needs type 1 tiles on both sides, so it
		// is hidden over a ledge.
		if (3 != centerTile && 3 != leftTile && 3 != rightTile)
		{
			if (1 != leftTile || 1 != rightTile)
			{
				shadowMode = 0;
			}
			return;
		}
	}

	/**
	 * renderMode 2 hides shadows and renderMode 1 replaces them with the sunk redraw. Otherwise
	 * frame 2296 is drawn at shadowY, but only when updateShadow left shadowMode at 1.
	 */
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
		if (!castsShadow())
		{
			return;
		}
		if (1 == GameWorld.renderMode)
		{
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
		// The surface is sampled at a fixed offset to the left of and below the centre. Surface
		// type 1 lowers sinkLevel and anything else raises it.
		if (GameWorld.getSurfaceType(position[0] - 1245184 >> GameWorld.tileShiftX, position[1] + 983040 >> GameWorld.tileShiftY) == 1)
		{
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
		// ratio is sinkLevel as a 16.16 fraction: level 500 gives 32768, which is half of 1.0.
		int ratio = (sinkLevel << 16) / 1000;
		// tmpPos becomes the draw offset. It moves from (-11.0, 8.0) at level 0 to (-19.0, 15.0)
		// at level 1000, and drawSunk adds it to position.
		tmpPos[0] = -720896 - GameWorld.mul(524288, ratio);
		tmpPos[1] = 524288 + GameWorld.mul(458752, ratio);
		// Type 23 then scales the offset by its fade, and type 38 shifts it further while in phase
		// 1.
		switch (type)
		{
		case 23:
			applyFadeScale();
			return;
		case 38:
			shiftTmpPos();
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
		updateSink();
		int frame;
		int imageIndex;
		Image image = GameWorld.getImage(imageIndex = GameWorld.getImageIndex(frame = currentFrameIndex()));
		// The original image is kept in image and put back right after the draw, so only this one
		// frame uses the alternate.
		GameWorld.setImage(imageIndex, GameWorld.altImages[imageIndex]);
		GameWorld.drawFrame(graphics, frame, tmpPos[0] + position[0] >> 16, tmpPos[1] + position[1] >> 16);
		GameWorld.setImage(imageIndex, image);
	}

	/**
	 * Reactivates the actor, moves it to the first point of its level path when it has one, and
	 * then enables it, which activate alone does not do.
	 */
	public final void respawn()
	{
		restart();
		// A pathIndex of -1 keeps the current position.
		if (pathIndex != -1)
		{
			GameWorld.copyVector(position, GameWorld.levelPaths[pathIndex][0]);
		}
		updateDrawPosition();
		setEnabled(true);
	}

	public final void initPlayer()
	{
		timers = new int[3];
		boosting = false;
		// Assigning flags outright also drops the disabled bit that activate set, so the player
		// starts enabled with bits 0x100000, 0x80000 and 0x800.
		flags = 1574912;
		// The boost store starts full at 1000.0 and the shot charge empty.
		boostCharge = 65536000;
		graceTime = 0;
		hitTimer = 0;
		shotCharge = 0;
		turbo = false;
		limitX = 0;
		clampLeft = true;
		resetContext();
		lastAnimIndex = 0;
	}

	/**
	 * 当前状态的主循环：处理动画结束、输入、移动与状态切换。
	 */
	public final void update(int dt)
	{
		accumulateBoost(dt);
		if (reloadTimer > 0)
		{
			reloadTimer -= dt;
		}
		updateShotCharge(dt);
		// When the current animation has run its length, each timed state moves on to its
		// follow-up below.
		if (elapsed >= GameWorld.animDurations[stats[1] + animIndex])
		{
			switch (animIndex)
			{
			// End of the hurt animation: the player goes back to lastAnimIndex, which
			// onDamageType1 recorded.
			case 6:
				setAnimIndex(lastAnimIndex);
				break;
			// State 7, the crouched hurt animation, ends in crouch state 5 with movement stopped.
			case 7:
				speed = 0;
				setAnimIndex(5);
				break;
			// States 9 and 10 each strike the stored target once as they end, so one melee attack
			// hits twice.
			case 9:
				meleeStrike(0, target);
				setAnimIndex(10);
				break;
			case 10:
				meleeStrike(0, target);
				returnToParent();
				shotCharge = 0;
				turbo = false;
				setAnimIndex(0);
				break;
			// These landing and grab animations end in the ground, horizontal-rope or
			// vertical-rope idle states through switchAnim, which can queue another shot while
			// fire is held.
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
			// State 14 holds while fire stays pressed and falls back to state 20 once it is
			// released.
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
			// State 19 queues another standing shot while fire is held, or else returns to state
			// 0.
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
			// The crawl keeps looping while there is no room to stand, and ends crouched once
			// there is.
			case 28:
				if (!canStandUp())
				{
					elapsed %= GameWorld.animDurations[stats[1] + animIndex];
					break;
				}
				finishCrawl();
				break;
			// Leaving cover clears forceIdle, so gravity applies again.
			case 30:
				forceIdle = false;
				setAnimIndex(0);
				returnToParent();
				break;
			case 32:
				setAnimIndex(31);
				break;
			// The end of state 33 sets 0x800 again, the bit that enterHidingSpot cleared.
			case 33:
				setAnimIndex(0);
				flags |= 0x800;
				returnToParent();
				break;
			default:
				break;
			}
		}
		if (cooldown > 0)
		{
			cooldown -= dt;
		}
		advanceContext(dt);
		regenEnergy(dt);
		// States 8 (dying after knockDown) and 30 (leaving cover) skip input and movement
		// entirely.
		switch (animIndex)
		{
		case 8:
			tickDying(dt);
			return;
		case 30:
			placeAtCover();
			return;
		default:
			{
				// An active path (pathNodes) overrides input. While followPath returns true, the
				// rest of the update is skipped.
				if (pathNodes != null)
				{
					if (followPath(dt))
					{
						restoreAngle();
						updateDrawPosition();
						return;
					}
					speed = 0;
					setAnimIndex(0);
				}
				// Fire queues an action that depends on the state: 0 standing, 1 crouched, 2 in a
				// jump past take-off, 3 on a horizontal rope, and 4 on a vertical rope, after
				// facing the angle saved in phase.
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
				// Snapshot before this frame's movement, so that resolveMove can retrace the whole
				// step from here.
				saveLastPosition();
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
						returnToParent();
						switchAnim(0);
					}
					break;
				default:
					break;
				}
				slideOffEdge();
				// Standing states that lose the ground just below the feet start a fall from rest
				// in jump phase 3, standing up first if crouched.
				if (!grounded)
				{
					switch (animIndex)
					{
					case 0:
					case 1:
					case 5:
					case 28:
						if (!GameWorld.isGroundTile(position[0] >> GameWorld.tileShiftX, position[1] + stats[9] + GameWorld.footOffset >> GameWorld.tileShiftY))
						{
							if (isCrouched())
							{
								standUp();
							}
							beginJump(3);
							cooldown = 300;
							velocity[1] = 0;
							velocity[0] = 0;
						}
						break;
					default:
						break;
					}
				}
				// Both readers return Integer.MIN_VALUE when no matching key is down, and also
				// while a shot charges or input is locked.
				int horizontal = readHorizontal();
				int vertical = readVertical();
				switch (animIndex)
				{
				// A new heading only turns the player. The same heading first opens a 400 window;
				// if it is still or again pressed inside the window, walking starts with doubleTap
				// set, and one more press inside the window after stopping runs context 0.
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
							executeContext(0);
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
				// While walking, holding a heading keeps reopening the 400 window, so a quick
				// press after release can still start a dash.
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
					// The dash goes on while boost remains, the player is grounded, and the stick
					// is neutral or points the same way. Otherwise it ends and the heading memory
					// is cleared.
					if (boostCharge > 0 && (Integer.MIN_VALUE == horizontal || position[2] == horizontal) && grounded)
					{
						// Shift binds after the multiply: (333 * dt) << 6. With dt 16 that
						// is 340992 per call, so a full 1000-unit tank lasts about 192 calls.
						boostCharge -= 333 * dt << 6;
						graceTime = 1500;
						break;
					}
					endDash();
					lastHorizontal = Integer.MIN_VALUE;
					GameWorld.clearKeys();
					break;
				// In the air, steering needs a heading and a jump phase past 0. Otherwise
				// horizontal speed is dropped.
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
				// At cover the player stays put until they press the heading they face, up or
				// fire, which starts leaving in state 30.
				case 29:
					placeAtCover();
					if (horizontal != position[2] && !isUpPressed() && !isFirePressed())
					{
						break;
					}
					setAnimIndex(30);
					break;
				// In hiding (state 31) with context 2 active, releasing the heading ends that
				// context. Without it, GameWorld.keys[2] starts state 33 to leave.
				case 31:
					{
						if (2 == currentContext)
						{
							if (horizontal == Integer.MIN_VALUE)
							{
								returnToParent();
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
				// On a vertical rope, repeating the 102944 heading while cooldown still runs, or
				// pressing it below the rope's end, runs context 10. Any other vertical heading
				// climbs in state 37.
				case 36:
					{
						Actor carrier = contextActor(7);
						if (vertical != Integer.MIN_VALUE)
						{
							if (lastVertical == vertical && vertical == 102944 && (cooldown > 0 || carrier.isBelowRopeEnd(this)))
							{
								executeContext(10);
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
							// Horizontal input on the rope only turns the player and stores the
							// facing in phase for later shots.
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
				// While sliding down, leaving the rope drops the player. A different vertical
				// heading grabs the rope again through context 7, with this rope as the touched
				// actor.
				case 38:
					{
						Actor carrier;
						if (!(carrier = contextActor(7)).isOnClimbRope(this))
						{
							dropOffVerticalRope();
							break;
						}
						if (Integer.MIN_VALUE != vertical && position[2] != vertical)
						{
							touchedIndex = carrier.actorIndex;
							executeContext(7);
							GameWorld.clearKeys();
						}
						break;
					}
				default:
					break;
				}
				// Headings are stored only while pressed, so releasing a key does not erase them.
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
				// The rope step is first taken as a trial to see whether the player would leave
				// the rope. position is then restored, and if the trial failed, speed 0 stops the
				// real move below.
				case 35:
					saveLastPosition();
					moveAlongAngle(dt);
					if (!contextActor(3).isOnRope(this))
					{
						speed = 0;
						setAnimIndex(34);
					}
					restoreLastPosition();
					break;
				case 37:
					saveLastPosition();
					moveAlongAngle(dt);
					if (!contextActor(7).isOnClimbRope(this))
					{
						speed = 0;
						setAnimIndex(36);
					}
					restoreLastPosition();
					break;
				default:
					break;
				}
				// The order matters: the heading move, then gravity and velocity, then resolveMove
				// retracing the combined step from lastPosition.
				moveAlongAngle(dt);
				applyPhysics(dt);
				resolveMove();
				// Bumping into a type 17 actor calls its setMoving(true).
				if (2 == blockKind && 17 == GameWorld.actors[contactIndex].type)
					GameWorld.actors[contactIndex].setMoving(true);
				// Only x is rolled back to lastPosition. The vertical result of this frame's
				// gravity is kept.
				if (animIndex == 28 && !canMoveSideways())
				{
					position[0] = lastPosition[0];
				}
				// Any blocked move ends a dash. A block while sliding down a rope drops the player
				// from it in context 7.
				if (0 != blockKind)
				{
					switch (animIndex)
					{
					case 2:
						endDash();
						break;
					case 38:
						currentContext = 7;
						position[2] = phase;
						grounded = false;
						beginFall();
						break;
					default:
						break;
					}
				}
				// Bit 0x800000 is set by touchesClimbRope near a rope's lower end and read by
				// updateJump. It is cleared here after each frame's movement.
				flags &= ~0x800000;
				position[0] = clampToLimit(position[0], stats[9]);
				// With 0x100 the player is also kept inside GameWorld.minX and maxX, inset by the
				// half-width.
				if (0 != (flags & 0x100))
				{
					position[0] = Math.max(GameWorld.minX + stats[8], Math.min(GameWorld.maxX - stats[8], position[0]));
				}
				updateDrawPosition();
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
				// Flag 0x4000 or any bullet in flight refuses the weapon switch.
				if (0 != (0x4000 & flags))
				{
					return false;
				}
				if (!GameWorld.bullets.isEmpty())
				{
					return false;
				}
				int[] car = GameWorld.carTable[GameWorld.currentCar];
				// weapon is the one not currently selected: column 9 when the second weapon,
				// column 10, is selected.
				int weapon = isSecondWeaponSelected() ? car[9] : car[10];
				int switched = 0;
				switch (weapon)
				{
				// Weapon 5 switches only when GameWorld.canLaunch allows it, standing the player
				// up first and setting camera 2 before the launch.
				case 5:
					if (GameWorld.canLaunch())
					{
						switched = 1;
						if (isCrouched())
						{
							standUp();
						}
						GameWorld.setCamera(2);
						GameWorld.launch();
					}
					break;
				default:
					// Any other weapon switches unless a shot is charging.
					switched = !isChargingShot() ? 1 : 0;
					break;
				}
				if (switched != 0)
				{
					GameWorld.clearKeys();
					// The other weapon becomes the selected one.
					ammoType = weapon;
				}
				// endAttack runs only when no charge is held.
				if (0 == shotCharge)
				{
					GameWorld.endAttack();
				}
				return true;
			}
		default:
			// Other actions go into the move buffer unless a charge is building.
			if (isChargingShot())
			{
				return false;
			}
			return recordInput(action);
		}
	}

	/**
	 * Hidden players are drawn by drawIfHidden instead. In a jump or leap (states 3 and 4) the
	 * frame is chosen by jump phase rather than by elapsed.
	 */
	public final void drawPlayer(Graphics graphics)
	{
		if (isHidden())
		{
			return;
		}
		if (!GameWorld.drawActors)
		{
			return;
		}
		if (animIndex != 3 && animIndex != 4)
		{
			// The dash first draws an extra layer from animation 40 plus the current car.
			// animIndex is put back at once because currentFrameIndex reads it.
			if (animIndex == 2)
			{
				// 先用当前载具对应的动画再画一层
				animIndex = 40 + GameWorld.currentCar;
				drawCurrentFrame(graphics);
				animIndex = 2;
			}
			drawCurrentFrame(graphics);
			drawWeaponOverlay(graphics);
			return;
		}
		// phase indexes the frame row directly here, so each row needs more entries than the
		// highest phase used, which is 5 in updateJump.
		short[][] sequences = GameWorld.animFrames[stats[1] + animIndex];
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
		// The overlay is the body frame moved from frameBase into the current car's block of
		// frames. A result of -1 means there is nothing to draw.
		if ((overlay = sequence[phase] - GameWorld.frameBase + carOffset) == -1)
		{
			return;
		}
		GameWorld.drawFrameFlipped(graphics, overlay, screenX, screenY, flip);
	}

	public final void drawWeaponOverlay(Graphics graphics)
	{
		int carOffset = GameWorld.frameOffset(GameWorld.currentCar);
		int overlay;
		if ((overlay = currentFrameIndex() - GameWorld.frameBase + carOffset) == -1)
		{
			return;
		}
		GameWorld.drawFrameFlipped(graphics, overlay, screenX, screenY, frameFlipped ? 1 : 0);
	}

	/**
	 * Draws the player only while hidden (contexts 1 and 2), the case drawPlayer skips, so the
	 * caller chooses the layer it appears on.
	 */
	public final void drawIfHidden(Graphics graphics)
	{
		if (isHidden())
		{
			drawCurrentFrame(graphics);
			drawWeaponOverlay(graphics);
		}
	}

	/**
	 * 按方向键返回 16.16 定点弧度表示的方向角，无按键或输入被禁止时返回 Integer.MIN_VALUE。
	 */
	public static final int readDirection()
	{
		if (!GameWorld.inputLocked && !isChargingShot())
		{
			// The keys are checked in the order 1, 3, 2, 0, so when several are held only the
			// first heading is returned.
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
		if (!GameWorld.inputLocked && !isChargingShot())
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
		if (!GameWorld.inputLocked && !isChargingShot())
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

	/**
	 * Fire counts only when controlMode is -1 or 1 and input is not locked.
	 */
	public static final boolean isFirePressed()
	{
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

	/**
	 * Selects column 9 of the current car's entry, the weapon other than the second one.
	 */
	public final void selectChargeWeapon()
	{
		if (ammoType == GameWorld.carTable[GameWorld.currentCar][9])
		{
			return;
		}
		ammoType = GameWorld.carTable[GameWorld.currentCar][9];
	}

	/**
	 * 把 x 坐标限制在 limitX 的一侧，halfWidth 为碰撞半宽。
	 */
	public static final int clampToLimit(int x, int halfWidth)
	{
		if (clampLeft)
		{
			// Example with clampLeft set, limitX 100.0 and halfWidth 8.0: x = 104.0 gives
			// max(96.0, 100.0) + 8.0 = 108.0.
			return Math.max(x - halfWidth, limitX) + halfWidth;
		}
		return Math.min(x + halfWidth, limitX) - halfWidth;
	}

	/**
	 * The barrier is the given actor's x at the moment of the call. Later moves of that actor do
	 * not move it.
	 */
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
		// The feet probe sits half of footOffset below the box bottom and 8.0 to each side of the
		// centre.
		int footY = position[1] + stats[9] + GameWorld.footOffset / 2;
		int leftX = position[0] - 524288;
		int rightX = position[0] + 524288;
		boolean leftSupported = GameWorld.isGroundTile(leftX >> GameWorld.tileShiftX, footY >> GameWorld.tileShiftY);
		boolean rightSupported = GameWorld.isGroundTile(rightX >> GameWorld.tileShiftX, footY >> GameWorld.tileShiftY);
		int n = 0;
		// Actors count as support too, and the scan stops early once both sides are supported.
		while (n < GameWorld.actors.length && (!rightSupported || !leftSupported))
		{
			leftSupported |= GameWorld.actors[n].containsPoint(leftX, footY);
			rightSupported |= GameWorld.actors[n].containsPoint(rightX, footY);
			n++;
		}
		int newX;
		// Only a facing toward the unsupported side moves the player, by GameWorld.edgeStep.
		// setRawPosition also refreshes the draw position.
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
		setRawPosition(newX, position[1]);
	}

	/**
	 * Compares the height with variant row 1, the crouch size that crouch() applies.
	 */
	public final boolean isCrouched()
	{
		if (stats[9] == GameWorld.variantStats[1][9])
		{
			return true;
		}
		return false;
	}

	public final boolean canStandUp()
	{
		int[] size = GameWorld.variantStats[GameWorld.bodySizeIndex()];
		// The standing box is tested with its bottom at the current feet, that is, position[1] +
		// stats[9].
		if (!GameWorld.isBlocked(position[0], position[1] + stats[9] - size[9], size[8], size[9]))
		{
			return true;
		}
		return false;
	}

	/**
	 * Hidden means context 1 or 2 is active. canEngage and canSeePlayer then refuse to see the
	 * player, and no shadow is cast.
	 */
	public final boolean isHidden()
	{
		if (1 != currentContext && 2 != currentContext)
		{
			return false;
		}
		return true;
	}

	/**
	 * Shrinks the box into crouch state 5. standUp later restores the standing size from
	 * bodySizeIndex.
	 */
	public final void crouch()
	{
		int[] size = GameWorld.variantStats[1];
		// This keeps position[1] + stats[9] (the feet) unchanged while the height shrinks.
		position[1] += stats[9] - size[9];
		stats[8] = size[8];
		stats[9] = size[9];
		setAnimIndex(5);
	}

	/**
	 * The crawl ends crouched in state 5, not standing.
	 */
	public final void finishCrawl()
	{
		speed = 0;
		setAnimIndex(5);
		returnToParent();
	}

	/**
	 * Does nothing without headroom. From a crawl it leaves one extra context level before the
	 * usual one. setVariantKeepState restores the standing size and keeps the feet in place.
	 */
	public final void standUp()
	{
		if (!canStandUp())
		{
			return;
		}
		if (28 == animIndex)
		{
			returnToParent();
		}
		speed = 0;
		returnToParent();
		setVariantKeepState(GameWorld.bodySizeIndex());
		setAnimIndex(0);
	}

	/**
	 * Builds a two-point path from here to pixel (x, y), with y taken as the feet, and walks it at
	 * walking speed. update follows the path before it reads any input.
	 */
	public final void walkTo(int x, int y)
	{
		int[][] path = new int[2][5];
		restoreAngle();
		returnToParent();
		path[0][0] = position[0];
		path[0][1] = position[1];
		path[1][0] = x << 16;
		path[1][1] = (y << 16) - stats[9];
		GameWorld.computePath(path);
		speed = 5570560;
		setAnimIndex(1);
		setPathPoints(path);
	}

	/**
	 * Puts the feet at pixel (x, y) without refreshing the draw position.
	 */
	public final void placeAt(int x, int y)
	{
		position[0] = x << 16;
		position[1] = (y << 16) - stats[9];
	}

	/**
	 * Jump timeline by phase: 0 crouches for 350 and takes off, 1 and 2 rise for 200 and 275, 3
	 * stays airborne until grounded, and 4 and 5 land for 100 each before the player stands again.
	 */
	public final void updateJump()
	{
		switch (phase)
		{
		case 0:
			if (elapsed > 350)
			{
				velocity[1] = -19005440;
				// Bit 0x800000, set near a climb rope's lower end, makes the jump go straight up.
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
				setVariantKeepState(GameWorld.bodySizeIndex());
				setAnimIndex(0);
				speed = 0;
				boosting = false;
				returnToParent();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Leap timeline: phase 0 lasts 100, phases 1 to 3 advance every 100 while rising, 4 starts
	 * once falling begins, and 100 later the leap hands over to the normal jump at phase 3 so the
	 * landing is shared.
	 */
	public final void updateLeap()
	{
		switch (phase)
		{
		case 0:
			if (elapsed > 100)
			{
				phase = 1;
				elapsed = 0;
				return;
			}
			break;
		case 1:
		case 2:
		case 3:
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
				returnToParent();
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
		if (GameWorld.keys[4])
		{
			// Landing back in jump state 3 on the ground drops the context and queues a standing
			// shot. Otherwise the last stance is repeated.
			if (grounded && animIndex == 3)
			{
				currentContext = -1;
				queueAction(0);
				return;
			}
			queueAction(stance);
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
				// Candidates are live, enabled actors of types 2, 37, 43 and 44 within 35.0 on the
				// side the player faces. The first one in actor order wins, not the nearest.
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

	/**
	 * Ammo is spent only while the second weapon is selected.
	 */
	public final void spendSecondWeaponAmmo(int delta)
	{
		if (isSecondWeaponSelected())
		{
			ammo = GameWorld.adjustAmmo(ammoType, ammo, delta);
		}
	}

	/**
	 * Adds to the shared ammo under the second weapon's rules, whichever weapon is selected.
	 */
	public final void addSecondWeaponAmmo(int delta)
	{
		ammo = GameWorld.adjustAmmo(GameWorld.carTable[GameWorld.currentCar][10], ammo, delta);
	}

	/**
	 * Hurt reaction. hitTimer 4000 stops regeneration, and the player is knocked out of any move
	 * context: crouch states go to 7, ropes and cover are let go, and other states play hurt
	 * animation 6.
	 */
	public final void onDamageType1(int damage)
	{
		if (GameWorld.soundEnabled)
		{
			GameWorld.playSound(GameWorld.carTable[GameWorld.currentCar][12]);
		}
		hitTimer = 4000;
		if (animIndex == 39)
		{
			lastAnimIndex = 39;
		}
		else
		{
			lastAnimIndex = 0;
		}
		if (currentContext != -1)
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
				letGoOfRope();
				break;
			case 13:
			case 18:
			case 36:
			case 37:
			case 38:
				dropOffVerticalRope();
				break;
			// A crawl that is hurt switches to context 19 and state 7.
			case 28:
				currentContext = 19;
				setAnimIndex(7);
				break;
			case 29:
			case 30:
				leaveCover();
				break;
			default:
				currentContext = -1;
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

	/**
	 * Death of the player: stand up if crouched, reset the camera, and play state 8, which update
	 * runs through tickDying until the actor is disabled.
	 */
	public final void knockDown()
	{
		if (isCrouched())
		{
			standUp();
		}
		cooldown = 2000;
		GameWorld.setCamera(-1);
		setAnimIndex(8);
	}

	/**
	 * Does nothing when probeAhead finds a wall or a blocking actor right ahead.
	 */
	public final void queueAction(int action)
	{
		if (!probeAhead())
		{
			return;
		}
		target = findAttackTarget();
		stance = action;
		// With a target in reach, a melee attack starts. States 9 and 10 each call meleeStrike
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
		// A second weapon with no ammo cancels the shot. Action 2, the air shot, keeps the current
		// speed.
		if (isSecondWeaponSelected() && ammo == 0)
		{
			return;
		}
		if (2 != action)
		{
			speed = 0;
		}
		if (isSecondWeaponSelected())
		{
			fireSecondWeapon(action);
			return;
		}
		// With the main weapon only state 19 starts here. The shot itself is fired when fire is
		// released, by updateShotCharge calling releaseChargedShot with this stance.
		if (19 != animIndex && 14 != animIndex && 0 == action && 9 != animIndex && 10 != animIndex)
		{
			setAnimIndex(19);
		}
	}

	public final void meleeStrike(int mode, Actor actor) {
        // The muzzle point is 1 only when the target is within 21.0 units (1376256). A strike
        // cancels any shot charge.
        reloadTimer = GameWorld.shoot(this, 0, 9 + mode, GameWorld.angleTo(actor.position[0] - position[0], actor.position[1] - position[1]), distanceTo(actor) <= 1376256 ? 1 : 0, 0, reloadTimer);
        shotCharge = 0;
        turbo = false;
    }
    /**
     * Fires animation 14 plus stance, so each stance has its own shot animation, and then empties
     * the charge.
     */
    public final void releaseChargedShot(int stance) {
        fireShot(14 + stance, 0);
        shotCharge = 0;
        turbo = false;
    }
    /**
     * Second-weapon shots use animation 23 plus stance. Ammo type 3 tilts the shot by 51472 toward
     * decreasing y on either facing.
     */
    public final void fireSecondWeapon(int stance) {
        fireShot(23 + stance, (3 == ammoType)?51472:0);
    }
    
    public final void fireShot(int anim, int offset) {
        int shotAnim = anim;
        // A shot in the air (jump state 3, or a leap past phase 3) switches to state 14 and uses
        // it as the shot animation. On the ground the player stops and leaves a dash context.
        if (3 == animIndex && phase >= 0 || 4 == animIndex && phase > 3) {
            returnToParent();
            setAnimIndex(14);
            shotAnim = animIndex;
        } else {
            speed = 0;
            if (0 == currentContext) {
                returnToParent();
            }
        }
        int angle = position[2] + (0 == position[2] ? -offset : offset);
        // A full shot charge of 300.0 while the second weapon is not selected fires gun 19 instead
        // of the selected one.
        if (!isSecondWeaponSelected() && shotCharge >= 19660800) {
            reloadTimer = GameWorld.shoot(this, 19, shotAnim, angle, lowMuzzle ? 1 : 0, 0, reloadTimer);
        } else {
            reloadTimer = GameWorld.shoot(this, ammoType, shotAnim, angle, lowMuzzle ? 1 : 0, 0, reloadTimer);
        }
        // GameWorld.fired tells whether shoot actually fired, so ammo is spent only then.
        if (GameWorld.fired) {
            spendSecondWeaponAmmo(-1);
        }
    }
    
    /**
     * Needs at least 333.0 of boost. The dash then drains the store on every frame in state 2 of
     * update.
     */
    public final void startDash() {
        if (boostCharge >= 21823488) {
            speed = 13107200;
            setAnimIndex(2);
            graceTime = 1500;
            stance = 0;
            if (boostCharge < 0) {
                boostCharge = 0;
            }
        }
    }
    
    /**
     * Stops. States 18 and 36 keep their animation, all others return to state 0.
     */
    public final void endDash() {
        speed = 0;
        if (18 != animIndex && 36 != animIndex) {
            setAnimIndex(0);
        }
        returnToParent();
    }
    
    public final void enterSlide() {
        clearPath(true);
    }
    
    /**
     * True while a path is set.
     */
    public final boolean hasShape() {
        if (pathNodes != null) {
            return true;
        }
        return false;
    }
    
    /**
     * Enters context 15 and jump state 3 at startPhase. Phase 3 is a fall with no take-off.
     */
    public final void beginJump(int startPhase) {
        currentContext = 15;
        // A boost is armed only for a jump from phase 0 with at least 500.0 stored in boostCharge.
        // startLeap later spends exactly that amount.
        boosting = 0 == startPhase && boostCharge >= 32768000;
        setAnimIndex(3);
        phase = startPhase;
        stance = 2;
    }
    
    /**
     * Stronger take-off than updateJump's, going straight into leap state 4.
     */
    public final void startLeap() {
        velocity[1] = -22937600;
        velocity[0] = (0 == position[2])?9830400:-9830400;
        grounded = false;
        boosting = false;
        setAnimIndex(4);
        phase = 0;
        // Context 16 requires boosting, which required boostCharge >= 500.0. The clamp below only matters
        // when this runs through context 18.
        boostCharge -= 32768000;
        graceTime = 1500;
        if (boostCharge < 0) {
            boostCharge = 0;
        }
    }
    
    public final void flipFacing() {
        // Only two headings exist here. Any other value, such as 102944 from slideDownRope, becomes
        // 0.
        position[2] = (0 == position[2])?205888:0;
        returnToParent();
    }
    
    public final void grabHorizontalRope() {
        forceIdle = true;
        velocity[0] = 0;
        velocity[1] = 0;
        speed = 0;
        stance = 3;
        setAnimIndex(34);
        // contextActor(3) reads contextActors[3]. executeContext writes that entry before calling this,
        // even when entered through context 4.
        contextActor(3).clampTo(this);
    }
    
    public final void letGoOfRope() {
        stance = 2;
        beginFall();
    }
    
    /**
     * Switches to the climbing size from variant row 74 in place and stores the facing in phase
     * for shots and for the later drop.
     */
    public final void grabVerticalRope() {
        forceIdle = true;
        velocity[0] = 0;
        velocity[1] = 0;
        speed = 0;
        stance = 4;
        setAnimIndex(36);
        int[] array = GameWorld.variantStats[74];
        stats[8] = array[8];
        stats[9] = array[9];
        phase = position[2];
        contextActor(7).clampToClimbRope(this);
    }
    
    /**
     * Leaves the rope with the take-off velocity already set and phase 2, skipping the crouch and
     * first rising phases. cooldown 300 keeps grab contexts off for a moment.
     */
    public final void jumpOffRope() {
        returnToParent();
        beginJump(1);
        velocity[1] = -19005440;
        velocity[0] = ((0 == position[2])?9830400:-9830400);
        grounded = false;
        phase = 2;
        cooldown = 300;
        forceIdle = false;
        stance = 2;
        setVariantKeepState(GameWorld.bodySizeIndex());
    }
    
    /**
     * Slides at 180.0 along 102944 in state 38, where update keeps checking that the player is
     * still on the rope.
     */
    public final void slideDownRope() {
        speed = 11796480;
        position[2] = 102944;
        setAnimIndex(38);
    }
    
    /**
     * Restores the standing size and falls, facing the last horizontal heading or 0.
     */
    public final void dropOffVerticalRope() {
        if (lastHorizontal != Integer.MIN_VALUE) {
            position[2] = lastHorizontal;
        } else {
            position[2] = 0;
        }
        setVariantKeepState(GameWorld.bodySizeIndex());
        beginFall();
    }
    
    public final void flattenAgainstCover() {
        // timers[0..2] holds the saved position, which is restored later by leaveCover.
        GameWorld.copyVector(timers, position);
        placeAtCover();
        forceIdle = true;
        speed = 0;
        velocity[0] = 0;
        velocity[1] = 0;
        setAnimIndex(29);
        GameWorld.triggerEvent(11);
    }
    
    /**
     * Moves back to the position flattenAgainstCover saved in timers, then falls.
     */
    public final void leaveCover() {
        GameWorld.copyVector(position, timers);
        beginFall();
    }
    
    public final void crouchInPlace() {
        speed = 0;
        crouch();
    }
    
    public final void flip() {
        flipFacing();
    }
    
    /**
     * Crawl state 28 at walking speed. update stops sideways motion whenever canMoveSideways
     * fails.
     */
    public final void startCrawl() {
        speed = 5570560;
        setAnimIndex(28);
    }
    
    /**
     * Clears 0x800 until state 33 ends. rushPlayer kills a runner on contact only while the player
     * has 0x800.
     */
    public final void enterHidingSpot() {
        speed = 0;
        setAnimIndex(32);
        flags &= ~0x800;
    }
    
    public final int interpolateOverAnim(int from, int to) {
        // Interpolates from `from` to `to` over the current animation's duration, using elapsed
        // as the progress.
        return GameWorld.interpolate(from, to, 0, GameWorld.animDurations[stats[1] + animIndex], elapsed);
    }
    
    public final void toggleFacing() {
        position[2] = (0 == position[2])?205888:0;
    }
    
    /**
     * Moves up 50.0 once when the box overlaps a wall. It is a single step, not a repeated search.
     */
    public final void nudgeUp() {
        if (GameWorld.isBlocked(position[0], position[1], stats[8], stats[9])) {
            position[1] -= 3276800;
        }
    }
    
    /**
     * Traces straight up toward the top of the int range and moves y to the last clear point of
     * that trace.
     */
    public final void resolveCollision() {
        tmpPos[0] = position[0];
        tmpPos[1] = -2147483647;
        traceMove(position, tmpPos, rayEnd);
        position[1] = rayEnd[1];
    }
    
    /**
     * Falls from rest in jump phase 3. cooldown 300 blocks rope and cover grabs until it runs out,
     * since contexts 3, 7 and 11 need cooldown at 0 or below.
     */
    public final void beginFall() {
        returnToParent();
        beginJump(3);
        cooldown = 300;
        velocity[0] = 0;
        velocity[1] = 0;
        forceIdle = false;
        speed = 0;
    }
    
    public final void placeAtCover() {
        // getAttachPoint fills edgeA in whole pixels, and the << 16 converts them to fixed point.
        edgeA[0] = 0;
        edgeA[1] = 0;
        getAttachPoint(2, edgeA);
        Actor cover = contextActor(11);
        position[0] = cover.position[0] - (edgeA[0] << 16);
        // The y is lined up below the cover's attach point by half the height of each box.
        position[1] = cover.position[1] - (edgeA[1] << 16) - stats[9] / 2 - cover.stats[9] / 2;
        saveLastPosition();
        updateDrawPosition();
    }
    
    public final void accumulateBoost(int dt) {
        // graceTime is a delay. Charging starts only after it has counted down to 0 or below.
        if (graceTime > 0) {
            graceTime -= dt;
        }
        if (graceTime > 0) {
            return;
        }
        if (boostCharge >= 65536000) {
            return;
        }
        // Charges 200.0 per 1024 time units. For example, dt = 512 adds 100.0. The cap is 1000.0.
        boostCharge += (int)((long)13107200 * dt >> 10);
        if (boostCharge > 65536000) {
            boostCharge = 65536000;
            GameWorld.onEnergyFull();
        }
    }
    
    /**
     * Charging needs the main weapon, a visible player, room ahead and a running game, and it is
     * off in melee, hurt, dying, crawl, rope-slide, cover and leap states.
     */
    public final void updateShotCharge(int dt) {
        if (!isSecondWeaponSelected() && !isHidden() && probeAhead() && 9 != animIndex && 10 != animIndex && 8 != animIndex && 6 != animIndex && 7 != animIndex && 28 != animIndex && !GameWorld.paused && 38 != animIndex && 29 != animIndex && 30 != animIndex && 4 != animIndex) {
            // Releasing fire after a charge fires it. Without a charge, the held-shot states 21
            // and 22 drop back to standing and crouching.
            if (!GameWorld.keys[4]) {
                if (turbo) {
                    releaseChargedShot(stance);
                    return;
                }
                switch (animIndex) {
                    case 21: {
                        setAnimIndex(0);
                        break;
                    }
                    case 22: {
                        setAnimIndex(5);
                        break;
                    }
                    default: {
                        break;
                    }
                }
                return;
            }
            speed = 0;
            if (shotCharge < 19660800) {
                // Each frame with fire held adds 30.0 whatever dt is, up to 300.0, and the player
                // cannot move meanwhile.
                shotCharge += 1966080;
            } else {
                shotCharge = 19660800;
            }
            turbo = true;
            // Above 100.0 the shot states switch to their charged versions: 22 when crouched, 21
            // when standing.
            if (shotCharge > 6553600) {
                switch (animIndex) {
                    case 5:
                    case 15: {
                        setAnimIndex(22);
                        break;
                    }
                    case 14:
                    case 19: {
                        setAnimIndex(21);
                        break;
                    }
                    default: {
                        break;
                    }
                }
                return;
            }
        } else {
            // Any frame where the charging conditions fail drops the charge to zero.
            shotCharge = 0;
        }
    }
    
    public static final boolean isChargingShot() {
        if (shotCharge > 0) {
            return true;
        }
        return false;
    }
    
    public final void regenEnergy(int dt) {
        int maxEnergy = stats[6];
        int regenRate = 3276800;
        // Difficulties 1 and 2 regenerate four times faster than the default.
        switch (GameWorld.difficulty) {
            case 1: {
                regenRate = 13107200;
                break;
            }
            case 2: {
                regenRate = 13107200;
                break;
            }
        }
        if (hitTimer > 0) {
            hitTimer -= dt;
        }
        if (hitTimer > 0) {
            return;
        }
        if (energy >= maxEnergy) {
            return;
        }
        // energy is a whole number, not fixed point. With regenRate = 50.0, dt = 21 adds 1 point,
        // while dt = 20 gives 64000 >> 16 = 0.
        energy += (int)((long)regenRate * dt >> 10 >> 16);
        if (energy > maxEnergy) {
            energy = maxEnergy;
        }
    }
    
    /**
     * The second weapon is column 10 of the current car's entry.
     */
    public final boolean isSecondWeaponSelected() {
        if (ammoType == GameWorld.carTable[GameWorld.currentCar][10]) {
            return true;
        }
        return false;
    }
    
    public final int selectFrame(boolean bl) {
        if (isSecondWeaponSelected()) {
            // With the second weapon selected the choice is inverted: true returns column 10 and
            // false returns column 9.
            bl = !bl;
        }
        if (bl) {
            return GameWorld.carTable[GameWorld.currentCar][9];
        }
        return GameWorld.carTable[GameWorld.currentCar][10];
    }
    
    /**
     * Ends a move on landing: context up, camera reset and speed 0. A crouched player stands;
     * states 18 and 36 keep their animation.
     */
    public final void handleLanding() {
        returnToParent();
        GameWorld.setCamera(-1);
        speed = 0;
        if (18 != animIndex && 36 != animIndex) {
            if (isCrouched()) {
                standUp();
            } else {
                setAnimIndex(0);
            }
        }
    }
    
    /**
     * Probes 20.0 ahead at half-height. It is false when a tile is solid there or when an actor
     * with 0x1000000 stands there.
     */
    public final boolean probeAhead() {
        GameWorld.copyVector(tmpPos, position);
        if (position[2] == 0) {
            tmpPos[0] += 1310720;
        } else {
            tmpPos[0] -= 1310720;
        }
        tmpPos[1] -= stats[9] >> 1;
        if (GameWorld.isSolidAt(tmpPos[0], tmpPos[1])) {
            return false;
        }
        // lowMuzzle is cleared only when the tile probe passes. A blocked tile returns with the
        // previous value kept.
        lowMuzzle = false;
        Actor monster = GameWorld.findActorAt(tmpPos[0], tmpPos[1], stats[8], stats[9], 1024, 3);
        if (null == monster) {
            return true;
        }
        if (0 != (monster.flags & 16777216)) {
            return false;
        }
        lowMuzzle = isCrouched();
        return true;
    }
    
    /**
     * Probes 2.0 ahead at the centre. Any solid tile or matching actor there stops a crawl.
     */
    public final boolean canMoveSideways() {
        GameWorld.copyVector(tmpPos, position);
        if (position[2] == 0) {
            tmpPos[0] += 131072;
        } else {
            tmpPos[0] -= 131072;
        }
        if (GameWorld.isSolidAt(tmpPos[0], tmpPos[1])) {
            return false;
        }
        Actor monster = GameWorld.findActorAt(tmpPos[0], tmpPos[1], stats[8], stats[9], 8, -2113404925);
        if (null == monster) {
            return true;
        }
        return false;
    }
    
    /**
     * True outside context 1, so a player in hiding casts no shadow.
     */
    public final boolean isNotIdle() {
        if (1 != currentContext) {
            return true;
        }
        return false;
    }
    
    public final void resetContext() {
        currentContext = -1;
        touchedIndex = -1;
        clearInputs();
    }
    
    public final void advanceContext(int dt) {
        if (-1 != inputTimer) {
            // inputTimer == -1 means no input sequence is being timed, so it does not advance until
            // updateContexts starts it at 0.
            inputTimer += dt;
        }
        updateContexts(dt);
        // Touch handlers write touchedIndex during other actors' ticks. It is cleared after each
        // use so an old touch cannot run a context later.
        touchedIndex = -1;
    }

    /**
     * Asked only after a pattern fully matched; answers whether that move may start now. A paused
     * game or a dead player allows nothing, and any context not listed is refused.
     */
    public final boolean isContextAllowed(int context) {
        if (GameWorld.paused || 0 != (flags & 2)) {
            return false;
        }
        switch (context) {
            default: {
                break;
            }
            // A dash cannot start during the shooting states 14, 19 and 20.
            case 0: {
                if (14 != animIndex && 19 != animIndex && 20 != animIndex) {
                    return true;
                }
                return false;
            }
            case 1: {
                // Also false when no actor is targeted, since touchedIndex is -1 then.
                if (touchedIndex == -1 || 16 != GameWorld.actors[touchedIndex].actionCode) {
                    break;
                }
                return true;
            }
            // Context 2 is refused while entering or leaving hiding (states 32 and 33).
            case 2: {
                if (33 != animIndex && 32 != animIndex) {
                    return true;
                }
                return false;
            }
            case 3: {
                // Contexts 3, 7 and 11 require a target of a specific type. This guarantees that
                // contextActors holds a valid actor index when contextActor is later called with them.
                if (phase < 4 && cooldown <= 0 && hasTargetOfType(19)) {
                    return true;
                }
                return false;
            }
            case 4: {
                return hasTargetOfType(19);
            }
            case 7: {
                if (cooldown <= 0 && hasTargetOfType(20)) {
                    return true;
                }
                return false;
            }
            // A jump needs ground, and context 16 a boosted jump still before phase 4.
            case 15: {
                return grounded;
            }
            case 8: {
                return hasTargetOfType(20);
            }
            case 11: {
                if (phase <= 5 && cooldown <= 0 && hasTargetOfType(8)) {
                    return true;
                }
                return false;
            }
            case 16: {
                if (phase < 4 && boosting) {
                    return true;
                }
                return false;
            }
            case 12: {
                return hasTargetOfType(8);
            }
            // These contexts run whenever they match.
            case 5:
            case 6:
            case 9:
            case 10:
            case 13:
            case 18:
            case 20:
            case 21: {
                return true;
            }
            // Crouching needs a grounded player standing in state 0.
            case 19: {
                if (grounded && 0 == animIndex) {
                    return true;
                }
                return false;
            }
        }
        return false;
    }
    
    public final void executeContext(int context) {
        currentContext = context;
        // Must be recorded before the switch. The handlers and the chained calls below read it
        // back through contextActor.
        contextActors[currentContext] = touchedIndex;
        switch (context) {
            case 0: {
                startDash();
                break;
            }
            case 19: {
                crouchInPlace();
                break;
            }
            case 4: {
                // Runs context 3 as well, so currentContext ends as 3 and contextActors[3] gets
                // the same target. The same holds for 8 into 7 and 12 into 11.
                executeContext(3);
                break;
            }
            case 3: {
                grabHorizontalRope();
                break;
            }
            case 6: 
            case 5: {
                letGoOfRope();
                break;
            }
            case 8: {
                executeContext(7);
                break;
            }
            case 7: {
                grabVerticalRope();
                break;
            }
            case 9: {
                jumpOffRope();
                break;
            }
            case 10: {
                slideDownRope();
                break;
            }
            case 12: {
                executeContext(11);
                break;
            }
            case 11: {
                flattenAgainstCover();
                break;
            }
            case 13: {
                leaveCover();
                break;
            }
            case 20: {
                flip();
                break;
            }
            case 16: 
            case 18: {
                startLeap();
                break;
            }
            case 15: {
                beginJump(0);
                break;
            }
            case 21: {
                startCrawl();
                break;
            }
            case 1: {
                enterHidingSpot();
                break;
            }
            case 2: {
                toggleFacing();
                break;
            }
        }
    }
    
    public final boolean recordInput(int action) {
        // Only input modes -1 and 3 accept buffered moves.
        if (-1 != GameWorld.inputMode && 3 != GameWorld.inputMode) {
            return false;
        }
        // The input buffer holds only inputBuffer.length (3) entries. Further inputs are rejected
        // until clearInputs.
        if (inputBuffer.length == inputCount) {
            return false;
        }
        int code;
        switch (action) {
            default: {
                return false;
            }
            case 0: {
                code = 2;
                break;
            }
            // Actions 1 and 3 record code 0 when they match the facing and 1 when they oppose it,
            // so the buffer describes direction relative to the facing.
            case 1: {
                code = (0 == position[2])?0:1;
                break;
            }
            case 2: {
                code = 3;
                break;
            }
            case 3: {
                code = (205888 == position[2])?0:1;
                break;
            }
            case 4: {
                code = 4;
                break;
            }
        }
        inputBuffer[inputCount++] = code;
        return true;
    }
    
    public final void returnToParent() {
        // Contexts with no parent reset to -1, and context 18 re-enters 16 with a fresh countdown.
        // The listed ones return to 15 or to their entry in contextParents.
        switch (currentContext) {
            default: {
                currentContext = -1;
                break;
            }
            case 18: {
                currentContext = 16;
                beginJump(0);
                break;
            }
            case 6: 
            case 5: 
            case 9: 
            case 10: 
            case 13: {
                currentContext = 15;
                break;
            }
            case 3: 
            case 7: 
            case 16: 
            case 20: 
            case 21: 
            case 2: {
                currentContext = GameWorld.contextParents[currentContext];
                break;
            }
        }
    }
    
    // Matches the buffered input against every context reachable from the current one
    // and runs the longest fully matched one once no context is still waiting for input.
    public final void updateContexts(int dt) {
        int best = -1;
        contextWaiting = false;
        for (int i = 0; i < contextStates.length; ++i) {
            // Contexts that are not reachable from the current one are reset.
            if (currentContext != GameWorld.contextParents[i]) {
                contextStates[i] = 0;
                continue;
            }
            int match = matchInput(i);
            // pastThreshold becomes true once the sequence has run longer than this context's
            // threshold. A partial match is dropped then, and a full match can only fire then.
            boolean pastThreshold = inputTimer > GameWorld.contextThresholds[i];
            switch (match) {
                case 0:
                case 4: {
                    contextStates[i] = 0;
                    break;
                }
                case 1: {
                    contextStates[i] = pastThreshold?0:1;
                    break;
                }
                case 2:
                case 3: {
                    contextStates[i] = pastThreshold?(isContextAllowed(i)?2:0):1;
                    break;
                }
                default: {
                    break;
                }
            }
            switch (contextStates[i]) {
                case 1: {
                    contextWaiting = true;
                    break;
                }
                case 2: {
                    // Among ready contexts the longest pattern wins, and on a tie the lower index
                    // stays.
                    if (-1 == best || GameWorld.inputPatterns[best].length < GameWorld.inputPatterns[i].length) {
                        best = i;
                    }
                    break;
                }
                default: {
                    break;
                }
            }
        }
        // Nothing runs while any context still waits, which lets a longer pattern finish before a
        // shorter one runs.
        if (!contextWaiting) {
            clearInputs();
            if (-1 != best) {
                executeContext(best);
            }
        } else if (-1 == inputTimer) {
            inputTimer = 0;
        }
    }
    
    // 1: partial match, 2: exact match, 3: input longer than the pattern, 4: mismatch
    public final int matchInput(int context) {
        // Example: pattern {2, 3} with buffer {2} gives 1, {2, 3} gives 2, {2, 3, 4} gives 3, and
        // {3} gives 4.
        short[] pattern = GameWorld.inputPatterns[context];
        boolean prefixMatches = true;
        for (int i = 0; i < Math.min(inputCount, pattern.length); ++i) {
            if (pattern[i] == inputBuffer[i]) continue;
            prefixMatches = false;
            break;
        }
        if (prefixMatches) {
            if (inputCount == pattern.length) {
                return 2;
            }
            if (inputCount > pattern.length) {
                return 3;
            }
            return 1;
        }
        return 4;
    }
    
    public final void clearInputs() {
        inputCount = 0;
        inputTimer = -1;
    }
    
    public final Actor contextActor(int context) {
        // Precondition: the context was executed with a valid touchedIndex. Otherwise the lookup
        // uses -1 as an index.
        return GameWorld.actors[contextActors[context]];
    }
    
    /**
     * True when the actor touched in this tick has the given type.
     */
    public final boolean hasTargetOfType(int actorType) {
        if (touchedIndex != -1 && GameWorld.actors[touchedIndex].type == actorType) {
            return true;
        }
        return false;
    }
    
    /**
     * Grounded actors lose the stats[11] fraction of both velocity parts and are then marked
     * airborne until resolveMove lands them again. In the air only x is damped, by an eighth of
     * that fraction.
     */
    public final void applyPhysics(int dt) {
        if (0 == dt) {
            return;
        }
        if (grounded) {
            GameWorld.scaleVector(tmpPos, velocity, -stats[11]);
            GameWorld.addVectors(velocity, velocity, tmpPos);
            grounded = false;
        } else {
            velocity[0] += GameWorld.mul(velocity[0], -stats[11] >> 3);
        }
        if (!forceIdle) {
            // A vertical speed of exactly 0 becomes a small 20.0 downward push, which keeps
            // resting actors pressing into the floor so resolveMove notices it.
            if (velocity[1] == 0) {
                velocity[1] = 1310720;
            } else {
                // Gravity adds 500.0 per 1024 time units, and the fall speed is capped at 320.0.
                // The long math keeps velocity times dt from overflowing an int.
                velocity[1] = (int)(velocity[1] + (32768000L * dt >> 10));
                if (velocity[1] > 20971520) {
                    velocity[1] = 20971520;
                }
            }
        }
        // Example of the dt scaling: a velocity of 320.0 with dt 32 moves 10.0.
        position[0] = (int)(position[0] + ((long)velocity[0] * dt >> 10));
        position[1] = (int)(position[1] + ((long)velocity[1] * dt >> 10));
    }
    
    public final void stopFall(boolean landed) {
        velocity[1] = 0;
        grounded = landed;
    }
    
    public final void initFromType() {
        // aiRow is indexed by actionCode - 8, so actionCode must be at least 8.
        aiRow = GameWorld.aiParams[0 + actionCode - 8];
        flags |= 1024;
        // Type 2 layout: [0..2] home, [3] stance timer, [4] stance flag, [5] absorb pool, [6] and
        // [7] overlay animation and its clock, [8] to [10] the aim line for drawSoldier, [11] the
        // aimed actor index or -1.
        timers = new int[12];
        // timers[0..2] holds the home position used by approachPlayer and returnHome as the leash
        // anchor.
        GameWorld.copyVector(timers, position);
        timers[4] = 5;
        // linkedIndex 1 to 3 start in phase 1 for 3000. Others start in phase 0 for a random 5000
        // to 6500.
        switch (linkedIndex) {
            case 1:
            case 2:
            case 3: {
                phase = 1;
                cooldown = 3000;
                break;
            }
            default: {
                phase = 0;
                cooldown = 5000 + GameWorld.random(1500);
                break;
            }
        }
        // actionCode 10 starts crouched, in state 5 with its alternate variant.
        if (10 == actionCode) {
            animIndex = 5;
            switchToAltState();
        }
        // actionCode 11 starts with 1000 in the pool that absorbs hits, overlay animation 13 and
        // its clock at 0.
        if (actionCode == 11) {
            timers[5] = 1000;
            timers[6] = 13;
            timers[7] = 0;
        }
    }
    
    /**
     * Per-frame soldier logic: finish timed animations, count down timers, chase when the player
     * can be engaged or run the idle behaviour, then apply physics and resolve the move.
     */
    public final void updateType2(int dt) {
        switch (animIndex) {
        	case 1:
        	case 7:{
        		if(elapsed >= GameWorld.animDurations[stats[1] + animIndex]){
        			setAnimIndex(0);
        		}
        		break;
        	}
        	case 2: {
                if (elapsed >= GameWorld.animDurations[stats[1] + animIndex]) {
                    setAnimIndex(0);
                }
                break;
            }
        	case 6: {
                if (elapsed >= GameWorld.animDurations[stats[1] + animIndex]) {
                    setAnimIndex(5);
                }
                break;
            }
        	
            case 3: {
                tickDying(dt);
                switchToBaseState();
                // animIndex 3 returns here, skipping cooldowns, physics and the draw position update.
                return;
            }
            // State 8 is aiming. Variant 10 keeps aiming for 1500, then goes to state 10, which
            // costs the player 500 when it ends, if the aim line reached the player, and chases.
            // Other variants fire after 1000.
            case 8: {
                if (4 != phase && elapsed >= GameWorld.animDurations[stats[1] + animIndex]) {
                    setAnimIndex(0);
                    break;
                }
                if (10 == actionCode) {
                    if (elapsed >= 1500) {
                        setAnimIndex((timers[11] == GameWorld.player.actorIndex)?10:0);
                        chaseTarget(dt);
                    }
                    aimAtPlayer();
                    break;
                }
                if (elapsed >= 1000) {
                    fireAt(GameWorld.player, 0);
                }
                break;
               
            }
            // State 9 is the crouched form of the same aim for variant 56, ending in state 11 or
            // crouch state 5.
            case 9: {
                if (56 == actionCode) {
                    if (elapsed >= 1500) {
                        setAnimIndex((timers[11] == GameWorld.player.actorIndex)?11:5);
                        chaseTarget(dt);
                    }
                    aimAtPlayer();
                    break;
                }
                if (elapsed >= 1000) {
                    fireAt(GameWorld.player, 0);
                }
                break;
            }
            case 10: {
            	if (elapsed >= GameWorld.animDurations[stats[1] + animIndex]) {
                    GameWorld.player.applyDamage(500);
                    setAnimIndex(0);
                }
            	break;
            }
            case 11: {
            	if (elapsed >= GameWorld.animDurations[stats[1] + animIndex]) {
                    GameWorld.player.applyDamage(500);
                    setAnimIndex(5);
                }
            	break;
            }
            
        }
        saveLastPosition();
        // cooldown is decremented while it is 0 or more, so it settles just below 0, which is what
        // updateBehavior's cooldown >= 0 check waits for.
        if (cooldown >= 0) {
            cooldown -= dt;
        }
        if (timers[3] > 0) {
            timers[3] -= dt;
        }
        // canEngage checks facing, range and line of sight, and a hidden player is not engaged.
        if (!canEngage(GameWorld.player)) {
            updateBehavior(dt);
        } else {
            chaseTarget(dt);
        }
        // Soldiers with 0x20 die when they land after being airborne (see checkRelease).
        if (0 != (flags & 32)) {
            checkRelease();
        }
        // While charging, timers[7] runs the overlay clock that drawSoldier uses.
        if (isCharging()) {
            timers[7] += dt;
        }
        applyPhysics(dt);
        resolveMove();
        updateDrawPosition();
    }
    
    public final void drawSoldier(Graphics graphics) {
        switch (actionCode) {
            case 9:
            case 10:
            case 11:
            case 55:
            case 56:
            case 57: {
                // The palette variant is set only for this sprite and reset to 0 afterwards, so
                // other actors draw unaffected.
                GameWorld.setPalette(15, stats[5]);
                GameWorld.setPalette(39, stats[5]);
                drawCurrentFrame(graphics);
                GameWorld.setPalette(15, 0);
                GameWorld.setPalette(39, 0);
                break;
            }
            default: {
                drawCurrentFrame(graphics);
            }
        }
        // Variants 11 and 57 draw overlay animation timers[6] over the body while the pool
        // timers[5] lasts.
        if ((actionCode == 11 || actionCode == 57) && animIndex != 3 && timers[5]>0) {
            short overlayMs = GameWorld.animDurations[stats[1] + timers[6]];
            GameWorld.drawFrame(graphics, pickTileFrame(stats[1] + timers[6], timers[7], position[2]), screenX, screenY);
            // When the overlay's duration has elapsed, the charge overlay restarts as animation 13.
            if (overlayMs <= timers[7]) {
                timers[7] = 0;
                timers[6] = 13;
            }
        }
        // Alert phases draw a status frame over the soldier: 1972 in phase 2, 1869 in phases 4 and
        // 5, and 1973 in phases 3 and 7.
        if (0 != phase && 1 != phase && 0 == (flags & 2)) {
            int statusFrame;
            switch (phase) {
                case 2: {
                    statusFrame = 1972;
                    break;
                }
                case 4: 
                case 5: {
                    statusFrame = 1869;
                    break;
                }
                case 3:
                case 7: {
                    statusFrame = 1973;
                    break;
                }
                default: {
                    return;
                }
            }
            GameWorld.drawFrame(graphics, statusFrame, screenX, screenY);
            // While aiming, variants 10 and 56 draw the aim line from the muzzle to timers[10] at
            // the muzzle's height.
            if ((10 == actionCode && 8 == animIndex || 56 == actionCode && 9 == animIndex) && -1 != timers[11]) {
                graphics.setColor(11534336);
                graphics.drawLine(timers[8] >> 16, timers[9] >> 16, timers[10] >> 16, timers[9] >> 16);
            }
        }
    }
    
    /**
     * Reaction once the player can be engaged: first a 500 pause in phase 2, then alert, then a
     * stance choice, and finally an approach, a close attack within 35.0, or aiming when the
     * cooldown allows.
     */
    public final void chaseTarget(int dt) {
        if (2 == animIndex) {
            return;
        }
        if (GameWorld.paused) {
            setAnimIndex(0);
            return;
        }
        Actor player = GameWorld.player;
        if (0 != (player.flags & 2)) {
            return;
        }
        switch (phase) {
            // An idle soldier that spots the player pauses before becoming alert.
            case 0: 
            case 1: {
                phase = 2;
                cooldown = 500;
                resetStance(true);
                speed = 0;
                return;
            }
            case 2: {
                if (cooldown <= 0) {
                    becomeAlert(true);
                }
                return;
            }
            // Phases 3, 7 and 8 wait out the cooldown before choosing a stance.
            case 3: 
            case 7: 
            case 8: {
                if (cooldown <= 0) {
                    phase = 4;
                    chooseStance();
                }
                return;
            }
            case 4: {
                chooseStance();
                break;
            }
            case 6: {
                speed = 0;
                setAnimIndex(0);
                becomeAlert(true);
                return;
            }
            default: {
                break;
            }
        }
        lockOnto(player);
        // Variants 10 and 56 do not walk toward the player.
        if (10 != actionCode && 56 != actionCode && approachPlayer(dt)) {
            return;
        }
        // Within 35.0 on the x axis strikeAt is tried instead of aiming.
        if (Math.abs(position[0] - player.position[0]) < 2293760) {
            strikeAt(GameWorld.player, 0);
            return;
        }
        // Standing states start aiming in state 8, and crouch state 5 starts the crouched aim in
        // state 9.
        switch (animIndex) {
            case 0:
            case 2:
            case 4:
            case 12: {
                if (cooldown <= 0) {
                    setAnimIndex(8);
                    aimAtPlayer();
                    return;
                }
                break;
            }
            case 5: {
                if (cooldown <= 0) {
                    setAnimIndex(9);
                    aimAtPlayer();
                }
                break;
            }
            default: {
                break;
            }
        }
    }
    
    public final boolean approachPlayer(int dt) {
        Actor player = GameWorld.player;
        int playerDistX = Math.abs(position[0] - player.position[0]);
        int homeDistX = Math.abs(position[0] - timers[0]);
        // The actor keeps pursuing only while within the leash aiRow[3] of home, with ground
        // ahead and no actor in the way.
        if (homeDistX < aiRow[3] && hasGroundAhead() && noActorAhead() && 10 != actionCode && 56 != actionCode) {
            // Beyond aiRow[5] the soldier runs in phase 5, and once it is within aiRow[5] less one
            // half-width it stops in phase 4. The half-width gap keeps it from switching back and
            // forth at the boundary.
            if (playerDistX > aiRow[5]) {
                phase = 5;
                speed = aiRow[0];
            } else if (5 == phase && playerDistX < aiRow[5] - stats[8]) {
                setAnimIndex(0);
                phase = 4;
                speed = 0;
                return false;
            }
            if (4 == phase) {
                return false;
            }
            setAnimIndex(4);
            switchToBaseState();
            moveAlongAngle(dt);
            return true;
        }
        // Outside the leash a running soldier stops. It then reports true only while the player is
        // beyond aiRow[5].
        if (4 == animIndex) {
            speed = 0;
            setAnimIndex(0);
            phase = 4;
            cooldown = 0;
        }
        if (playerDistX > aiRow[5]) {
            return true;
        }
        return false;
    }
    
    /**
     * Walks back toward timers[0] and returns true while it is more than one half-width away.
     * Phase 6 marks the walk home.
     */
    public final boolean returnHome(int dt) {
        if (Math.abs(position[0] - timers[0]) < stats[8]) {
            return false;
        }
        position[2] = (position[0] > timers[0])?205888:0;
        switchToBaseState();
        setAnimIndex(4);
        speed = aiRow[0];
        moveAlongAngle(dt);
        phase = 6;
        return true;
    }
    
    /**
     * Checks the tile row just below the feet, one half-width ahead in the facing direction.
     */
    public final boolean hasGroundAhead() {
        int aheadX = position[0];
        aheadX += position[2] == 0 ?stats[8]:-stats[8];
        return GameWorld.isGroundTile(aheadX >> GameWorld.tileShiftX, (position[1] + stats[9] >> GameWorld.tileShiftY) + 1);
    }
    
    public final boolean noActorAhead() {
        // Looks two widths ahead, further than hasGroundAhead.
        if (GameWorld.findActorIn(position[0] + (position[2] == 0?(stats[8] << 1):-(stats[8] << 1)), position[1], 8, 3) == null) {
            return true;
        }
        return false;
    }

	public final boolean hasLineOfFire( int x, int y )
	{
		// The player must also be within two half-heights on the y axis.
		if( Math.abs( GameWorld.player.position[1] - position[1] ) > ( stats[9] << 1 ) )
		{
			return false;
		}
		tmpPos[0] = x;
		tmpPos[1] = y;
		rayEnd[0] = GameWorld.player.position[0];
		rayEnd[1] = y;
		// The ray stays on the row y, so only obstacles on that row between x and the player's x
		// count. Striking is allowed only when traceRay returns -1.
		return -1 == GameWorld.traceRay( tmpPos, rayEnd, null, actorIndex, 8 );
	}

	public final void fireAt( Actor target, int yOffset )
	{
		// ── Drop guard ─────────────────────────────────────────────
		if( aiRow[1] == -1 )
		{
			return;
		}

		lockOnto( target );

		// ── Alert nearby enemies ───────────────────────────────────
		alertNeighbors();

		// Zeroed first so the muzzle offset is 0 if getAttachPoint leaves edgeA untouched. edgeA is a
		// shared scratch vector that strikeAt and paintAt also overwrite.
		edgeA[0] = 0;
		edgeA[1] = 0;

		// ── Close targets of type 2 / 43 are charged instead ───────
		if( 2 == type || 43 == type )
		{
			if( distanceTo( target ) < 2293760 )
			{
				strikeAt( target, yOffset );
				return;
			}
		}

		// cooldown is set from aiRow[6] before the line-of-fire check, so a blocked shot still
		// waits the full cooldown.
		cooldown = aiRow[6];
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

		// The animIndex is saved before setAnimIndex so that a blocked shot can put it back.
		int savedAnimIndex = animIndex;
		if( 2 == type && ( 5 == animIndex || 9 == animIndex ) )
		{
			setAnimIndex( 6 );
		}
		else
		{
			setAnimIndex( 1 );
		}
		getAttachPoint( 0, edgeA );

		// Verify muzzle is not blocked before firing
		if( isSoldier() )
		{
			if( !hasLineOfFire( position[0] + ( edgeA[0] << 16 ), position[1] + ( edgeA[1] << 16 ) + stats[9] + yOffset ) )
			{
				// No line of sight from the muzzle — restore animIndex and cancel fire
				setAnimIndex( savedAnimIndex );
				return;
			}
		}

		if( -1 != aiRow[10] )
		{
			if( GameWorld.soundEnabled )
			{
				GameWorld.playSound( aiRow[10] );
			}
		}

		// ── Spawn projectile ────────────────────────────────────────
		int hitMask = 2048;
		if( target.type != 1 || 25 == type )
		{
			hitMask = 3072;
		}
		GameWorld.spawnProjectile( aiRow[1], position[0] + ( edgeA[0] << 16 ), position[1] + ( edgeA[1] << 16 ) + stats[9] + yOffset, position[2], actorIndex, 0, hitMask, 0, 43 == type ? lobSpeed( position[0] + ( edgeA[0] << 16 ), GameWorld.player.position[0], position[1] + ( edgeA[1] << 16 ) + stats[9] + yOffset, GameWorld.player.position[1] ) : 0 );

	}

	public final void chooseStance()
	{
		if( type != 2 )
		{
			return;
		}
		if( animIndex == 2 )
		{
			switchToBaseState();
			return;
		}


		// crouched starts as the current stance and may then be flipped below.
		boolean crouched = ( 5 == animIndex || 9 == animIndex || 6 == animIndex || 11 == animIndex );
		if( 10 != actionCode && 56 != actionCode )
		{
			// ── State machine by linked index ───────────────────────────
			switch( linkedIndex )
			{
			case -1:
			case 0:
			case 1:
				int dice = GameWorld.random( 100 );
				// While the player crouches, a standing soldier waits out its stance timer and
				// then crouches too.
				if( GameWorld.player.isCrouched() )
				{
					if( !crouched )
					{
						// timers[4] acts as a flag: when it is set, timers[3] is reloaded and the
						// flag cleared. Otherwise an expired timers[3] forces a crouch and sets the
						// flag to 5.
						if( 0 != timers[4] )
						{
							timers[3] = aiRow[9];
							timers[4] = 0;
						}
						else if( timers[3] <= 0 )
						{
							crouched = true;
							timers[4] = 5;
						}
					}
				}
				else
				{
					// Reset the timer and roll for a stance change
					if( timers[3] < 0 )
					{
						timers[3] = aiRow[9];
						if( dice < aiRow[8] )
						{
							crouched = !crouched;
						}
					}
				}
				break;

			// linkedIndex 2 stands at all times and 3 crouches at all times.
			case 2:
				crouched = false;
				break;

			case 3:
				crouched = true;
				break;

			default:
				break;
			}

			// ── Apply evaluated stance ───────────────────────────────
			if( crouched )
			{
				switch( animIndex )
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

			switch( animIndex )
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
			// Variants 10 and 56 crouch only to match a crouching player, and not with linkedIndex
			// 2.
			if( GameWorld.player.isCrouched() )
			{
				if( !crouched && 2 != linkedIndex )
				{
					switchToAltState();
					setAnimIndex( 5 );
				}
			}
		}
	}

	/**
	 * Traces the aim line for variants 10 and 56 from the muzzle along the muzzle's row, stopping
	 * at the player or the first obstacle, and stores the result in timers[8] to timers[11].
	 */
	public final void aimAtPlayer()
	{
		if( 10 != actionCode && 56 != actionCode )
		{
			return;
		}

		getAttachPoint( 0, tmpPos );
		tmpPos[0] = position[0] + ( tmpPos[0] << 16 );
		tmpPos[1] = position[1] + ( tmpPos[1] << 16 ) + stats[9];
		timers[8] = tmpPos[0];
		timers[9] = tmpPos[1];
		rayEnd[1] = tmpPos[1];
		// There is no target when the muzzle row misses the player's box or when the player is
		// beyond aiRow[5].
		if( !GameWorld.player.containsPoint( GameWorld.player.position[0], tmpPos[1] ) || Math.abs( position[0] - GameWorld.player.position[0] ) >= aiRow[5] )
		{
			timers[11] = -1;
			return;
		}
		rayEnd[0] = GameWorld.player.position[0];
		if( -1 == GameWorld.traceRay( tmpPos, rayEnd, rayEnd, -1, 8 ) )
		{
			timers[10] = GameWorld.player.position[0];
			timers[11] = GameWorld.player.actorIndex;
		}
		else
		{
			timers[10] = rayEnd[0];
			timers[11] = -1;
		}
		// Facing away from the player drops the aim back to state 0.
		if( position[2] == 0 && GameWorld.player.position[0] < position[0] || position[2] == 205888 && GameWorld.player.position[0] > position[0] )
		{
			setAnimIndex( 0 );
		}
	}

	public final void strikeAt( Actor target, int yOffset )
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

		if( isSoldier() )
		{
			switchToBaseState();
		}

		// State 7 is the close attack, and its projectile comes from weaponTable row 1.
		setAnimIndex( 7 );
		getAttachPoint( 1, edgeA );

		// ── Spawn the charge projectile ─────────────────────────────
		GameWorld.spawnProjectile( GameWorld.weaponTable[1][1], position[0] + ( edgeA[0] << 16 ), position[1] + ( edgeA[1] << 16 ) + stats[9] + yOffset, position[2], actorIndex, 0, ( 1 == target.type ) ? 2048 : 3072, 0, 43 == type ? lobSpeed( position[0] + ( edgeA[0] << 16 ), GameWorld.player.position[0], position[1] + ( edgeA[1] << 16 ) + stats[9] + yOffset, GameWorld.player.position[1] ) : 0 );
		timers[4] = 0;
		// Apply cooldown between charge attacks
		cooldown = aiRow[6];
		speed = 0;

	}

	/**
	 * Base and alternate soldier variants, actionCodes 8 to 11 and 54 to 57.
	 */
	public final boolean isSoldier()
	{
		if( 8 != actionCode && 10 != actionCode && 9 != actionCode && 11 != actionCode && 54 != actionCode && 56 != actionCode && 55 != actionCode && 57 != actionCode )
		{
			return false;
		}
		return true;
	}

	/**
	 * Idle routine while the player is not engaged: patrol in phases 0 and 1, and on each cooldown
	 * expiry turn around or step down from alert toward home.
	 */
	public final void updateBehavior( int dt )
	{
		// Arriving home turns the soldier around and resumes phase 1.
		if( 6 == phase && !returnHome( dt ) )
		{
			phase = 1;
			cooldown = 3000;
			setAngle( position[2] + 205888 );
			timers[2] = position[2];
			speed = 0;
			setAnimIndex( 0 );
			return;
		}

		switch( phase )
		{
		case 0:
		case 1:
			if( followPatrol( dt ) )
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
		// Phase 0 turns around on each expiry and waits longer when it was facing away from its
		// stored heading.
		case 0:
			if( position[2] != timers[2] )
			{
				cooldown = 5000 + GameWorld.random( 1500 );
			}
			else
			{
				cooldown = 1000;
			}
			setAngle( position[2] + 205888 );
			resetStance( false );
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
			setAngle( position[2] + 205888 );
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

		// An alert that ends without contact falls back to phase 7 for 4000, in state 12.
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

		// Phase 7 walks home and then resumes phase 1.
		case 7:
			if( returnHome( dt ) )
				return;
			phase = 1;
			cooldown = 1000;
			resetStance( false );
			break;

		default:
			break;
		}
	}

	public final void resetStance( boolean forceBase )
	{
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
	 * Maps base variants 8 to 11 to alternates 54 to 57 through setVariant. Other codes are left
	 * as they are.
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
	 * Maps alternates 54 to 57 back to 8 to 11. Other codes are left as they are.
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

	/**
	 * Alerts other live soldiers within 400.0.
	 */
	public final void alertNeighbors()
	{
		for( int i = 0 ; i < GameWorld.actors.length ; i++ )
		{
			if( i == actorIndex )
			{
				continue;
			}
			final Actor neighbor = GameWorld.actors[i];
			if( !neighbor.isSoldier() )
			{
				continue;
			}
			// Skip neighbours with either of the two low flag bits set
			if( 0 != ( neighbor.flags & 3 ) )
			{
				continue;
			}
			if( distanceTo( neighbor ) <= 26214400 )
			{
				neighbor.becomeAlert( false );
			}
		}
	}

	public final void becomeAlert( boolean needAlert )
	{
		// Already in phases 3..5, nothing to do
		if( phase > 2 && phase <= 5 )
		{
			return;
		}

		// true goes straight to phase 3 with the aiRow[7] delay and spreads the alert. false is
		// the milder phase 2 for 500. Neighbours are alerted with false, so the alert spreads one
		// step and does not recurse.
		if( needAlert )
		{
			phase = 3;
			cooldown = aiRow[7];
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

	/**
	 * Empties the absorb pool of every variant 11 and 57 actor.
	 */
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

	/**
	 * True while the pool timers[5] is positive and the soldier is not in death state 3.
	 */
	public final boolean isCharging()
	{
		if( actionCode != 11 && actionCode != 57 )
		{
			return false;
		}
		if( 0 >= timers[5] || 3 == animIndex )
		{
			return false;
		}
		return true;
	}

	/**
	 * Blast reaction: the pool is emptied, the soldier stops and waits 5000 in phase 8, and a
	 * crouched soldier stays crouched.
	 */
	public final void stunSoldier()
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
		if( 5 == animIndex || 9 == animIndex || 6 == animIndex || 11 == animIndex )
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
		becomeAlert( true );
	}

	public final boolean canEngage( Actor target )
	{
		if( GameWorld.player.isHidden() )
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
			range = aiRow[4];
		}
		else
		{
			range = aiRow[2];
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

	/**
	 * Keeps walking an active path, or starts the level path. It returns false when there is no
	 * path.
	 */
	public final boolean followPatrol( int dt )
	{
		if( null != pathNodes )
		{
			followPath( dt );
			speed = aiRow[0];
			setAnimIndex( 4 );
			return true;
		}
		return startPath();
	}

	public final void lockOnto( Actor target )
	{
		setFacingFrom( target.position );
	}

	/**
	 * A target at or left of this x means facing 205888, otherwise 0.
	 */
	public final void setFacingFrom( int[] targetPos )
	{
		position[2] = 0;
		if( targetPos[0] <= position[0] )
		{
			position[2] = 205888;
		}
	}

	/**
	 * Keeps falling under physics while the death animation plays, then disables the actor.
	 */
	public final void tickDying( int dt )
	{
		saveLastPosition();
		applyPhysics( dt );
		resolveMove();
		updateDrawPosition();

		// Disable once the current animation has run its length
		if( elapsed >= GameWorld.animDurations[stats[1] + animIndex] )
		{
			setEnabled( false );
		}
	}

	public final void checkRelease()
	{
		// Bit 0x40 is set on the first call made while airborne. Once it is set, every call made
		// while grounded applies applyDamage(energy) and spawns the effect.
		if( 0 != ( flags & 0x40 ) )
		{
			if( grounded )
			{
				applyDamage( energy );
				GameWorld.spawnEffect( stats[4], position, null );
			}
		}
		else if( !grounded )
		{
			flags |= 0x40;
		}
	}

	/**
	 * Plays death state 3 and counts a kill in counters[3].
	 */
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
			// Kind 12 costs triple in total, since hit has already subtracted the damage once.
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
		// A vehicle whose target type is 2 also needs the target within 100.0 on the y axis.
		if( 25 == type && 2 == timers[6] )
		{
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
		if( Math.abs( position[0] - target.position[0] ) > aiRow[2] )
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
		if( GameWorld.player.isHidden() )
		{
			return false;
		}
		return isInRange( GameWorld.player );
	}

	public final void updatePatrol( int dt )
	{
		// ── Navigate toward the X stored in timers[0] ───────────────
		if( null == pathNodes )
		{
			if( position[0] != this.timers[0] )
			{
				speed = aiRow[0];
				setAnimIndex( 4 );

				setFacingFrom( timers );

				moveAlongAngle( dt );

				// Overshoot detection: if the sign of the offset flipped we crossed the target
				if( GameWorld.sign( timers[0] - position[0] ) != GameWorld.sign( timers[0] - lastPosition[0] ) )
				{
					// Snap exactly to target
					GameWorld.copyVector( position, timers );
					setAnimIndex( 0 );

					if( startPath() )
					{
						speed = aiRow[0];
						setAnimIndex( 4 );
					}
				}
			}
			else
			{
				if( startPath() )
				{
					speed = aiRow[0];
					setAnimIndex( 4 );
				}
			}
		}

		if( null != pathNodes )
		{
			followPath( dt );
		}
	}

	public final void initVehicle()
	{
		aiRow = GameWorld.aiParams[4 + actionCode - 20];
		flags |= 0x400;
		cooldown = 0;
		// Vehicle layout: [0..2] home, [5] the deck offset (3.0 or 23.0), [6] the target type (1
		// means the player), [7] the timer for switching the deck offset.
		timers = new int[8];
		GameWorld.copyVector( timers, position );

		if( actionCode == 22 )
		{
			pushActive = true;
			timers[5] = 196608;
		}
		else
		{
			pushActive = false;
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
		timers[6] = 1;
		// phase -1 is idle pursuit. updateVehicle arms phase 1 once it sees cooldown at exactly 0.
		phase = -1;
	}

	public final void updateVehicle( int dt )
	{
		Actor target = findNearestEnemy();

		// ── animIndex-specific pre-processing ─────────────────────────────
		switch( animIndex )
		{
		case 1:
		case 2:
			if( elapsed >= GameWorld.animDurations[stats[1] + animIndex] )
			{
				setAnimIndex( 0 );
			}
			break;

		// When state 5 ends, a player caught in the box is pushed out sideways, twice as far when
		// one side is blocked, and knocked into a fall. Bit 8 is set and cooldown is 700.
		case 5:
			if( elapsed >= GameWorld.animDurations[stats[1] + animIndex] )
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
					GameWorld.player.beginJump( 3 );
				}
			}
			break;

		// Death state: the vehicle disables itself when the animation is done and skips everything
		// else.
		case 3:
			if( elapsed >= GameWorld.animDurations[stats[1] + animIndex] )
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
				// An exact zero is only seen when initVehicle or a failed pursue set it. A
				// decrement that overshoots leaves cooldown negative and skips the re-arm into
				// phase 1.
				if( cooldown == 0 && animIndex == 4 && phase == -1 )
				{
					cooldown = aiRow[7];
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

	/**
	 * Vehicles in states 4 to 6 draw plainly. Otherwise state 6's frame is drawn first, then the
	 * current frame timers[5] lower, clipped at attach point 14 of the first frame so only the
	 * part above that line shows. lastPosition is overwritten while doing this.
	 */
	public final void paintAt( Graphics g )
	{
		// Save original rendering state
		int savedAnimIndex = this.animIndex;
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		switch( this.animIndex )
		{
		case 4:
		case 5:
		case 6:
			drawCurrentFrame( g );
			break;
		default:
			this.animIndex = 6;
			edgeA[0] = 0;
			edgeA[1] = 0;
			getAttachPoint( 14, edgeA );
			drawCurrentFrame( g );
			this.animIndex = savedAnimIndex;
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

	/**
	 * Phase 0 waits 15000 in state 7 before updateVehicle returns it to phase -1.
	 */
	public final void stunVehicle()
	{
		phase = 0;
		cooldown = 15000;
		setAnimIndex( 7 );
	}

	public final void onVehicleDestroyed()
	{
		recordKill();
		GameWorld.spawnEffect( stats[4], position, this );
	}

	public final boolean canAttack( Actor target )
	{
		// ── Gate checks ──────────────────────────────────────────────
		if( 2 == phase )
		{
			return false;
		}
		// The check on player animIndex 31 applies only while the target is the player.
		if( ( timers[6] == 1 && GameWorld.player.animIndex == 31 ) )
			return false;

		if( target.type == 2 && target.energy == 0 )
		{
			return false;
		}

		return isInRange( target );
	}

	/**
	 * Within MAX_DIM plus the half-height the vehicle rises into state 5. In state 0 it faces and
	 * pushes, and within 150.0 plus the half-width it fires at the deck height timers[5].
	 */
	public final void attackTarget( int dt, Actor target )
	{
		if( 0 != ( target.flags & 2 ) )
			return;

		int dist = distanceTo( target );
		final int nearRange = 9830400 + stats[8];
		final int farRange = MAX_DIM + stats[9];

		if( 4 == animIndex && dist < farRange )
		{
			setAnimIndex( 5 );
		}

		if( animIndex == 0 && dist < farRange )
		{
			lockOnto( target );
			pushAside( dt, target );
		}

		if( animIndex == 0 && dist < nearRange )
		{
			fireAt( target, timers[5] );
		}
	}

	public final boolean pursue( int dt, Actor target )
	{
		switch( animIndex )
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
			// The animIndex is written directly and cooldown is set to 0, which lets updateVehicle's
			// exact-zero check re-arm.
			animIndex = 4;
			cooldown = 0;
			return false;
		}

		pushAside( dt, target );
		return true;
	}

	public final void pushAside( int dt, Actor target )
	{
		if( !pushActive )
		{
			return;
		}

		// The deck offset becomes 3.0 for a standing player or a close target and 23.0 otherwise.
		// timers[7] delays each change by 1000.
		boolean highApproach = false;
		if( target.type == 1 && !GameWorld.player.isCrouched() )
		{
			highApproach = true;
		}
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
			timers[7] = highApproach ? ( timers[5] == 196608 ? 0 : 1000 ) : ( timers[5] == 1507328 ? 0 : 1000 );
		}

		// ── Push the player out if it overlaps this actor ────────────
		if( overlapsBox( GameWorld.player.position[0], GameWorld.player.position[1], GameWorld.player.stats[8], GameWorld.player.stats[9] ) )
		{
			if( animIndex != 5 )
			{
				if( timers[7] <= 0 )
				{
					// Place the player on top when there is room
					if( !GameWorld.isBlocked( GameWorld.player.position[0], GameWorld.player.position[1], GameWorld.player.stats[8], GameWorld.player.stats[9] + stats[9] ) )
					{
						// With room above, the player is put on top of the vehicle, raised by
						// timers[5].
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

	/**
	 * Sets the target type in timers[6]: 2 targets type 2 actors and 1 the player.
	 */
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
		if( timers[6] == 1 )
		{
			return GameWorld.player;
		}

		// Nearest enabled actor whose entity type equals timers[6]
		for( int i = 0 ; i < GameWorld.actors.length ; i++ )
		{
			final Actor candidate = GameWorld.actors[i];
			if( candidate.type != timers[6] || !candidate.isEnabled() )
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
		if( animIndex == 4 || animIndex == 5 || animIndex == 6 )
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

	/**
	 * The vertical reach shrinks by the deck offset timers[5], and a vehicle in state 4 does not
	 * overlap anything.
	 */
	public final boolean overlapsBox( int px, int py, int w, int h )
	{
		if( 4 == animIndex )
		{
			return false;
		}
		if( Math.abs( px - position[0] ) >= w + stats[8] )
		{
			return false;
		}
		if( Math.abs( py - position[1] ) < h + stats[9] - timers[5] )
		{
			return true;
		}
		return false;
	}

	public final boolean overlapsPoint( int px, int py )
	{
		if( 4 == animIndex )
			return false;

		if( Math.abs( px - position[0] ) >= stats[8] )
			return false;

		if( Math.abs( py - position[1] ) < stats[9] )
			return true;

		return false;
	}

	/**
	 * Grenadier layout: aiParams row 9 + actionCode - 51, and timers[0..2] hold the home position.
	 */
	public final void initGrenadier()
	{
		aiRow = GameWorld.aiParams[9 + actionCode - 51];
		flags |= 0x400;

		timers = new int[8];
		GameWorld.copyVector( timers, position );
	}

	public final void updateGrenadier( int dt )
	{
		// ── animIndex-based pre-processing ────────────────────────────────
		switch( animIndex )
		{
		case 1:
		case 2:
		case 7:
			if( elapsed >= GameWorld.animDurations[stats[1] + animIndex] )
			{
				setAnimIndex( 0 );
			}
			break;

		case 3:
			// Linked to another actor — if it's gone, wander instead
			if( linkedIndex > 0 && GameWorld.actors[linkedIndex].isEnabled() )
			{
				if( elapsed >= GameWorld.animDurations[stats[1] + animIndex] )
				{
					setEnabled( false );
				}
				return;
			}
			tickDying( dt );
			return;

		default:
			break;
		}

		// ── Attack cooldown ──────────────────────────────────────────
		if( cooldown > 0 )
		{
			cooldown -= dt;
		}

		// Phase 8, set by stunSoldier with 5000, holds until the cooldown runs out and then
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
				fireAt( GameWorld.player, 0 );
			}
		}

		// ── Refresh draw position each frame ─────────────────────────
		updateDrawPosition();
	}

	/**
	 * A stage tint of -1 leaves the palettes as they are, but both are reset to 0 after drawing
	 * either way.
	 */
	public final void paintWithStageTint( Graphics g )
	{
		int tint = GameWorld.stageTints[ GameWorld.stage ];
		if( -1 != tint )
		{
			GameWorld.setPalette( 15, tint );
			GameWorld.setPalette( 39, tint );
		}
		drawCurrentFrame( g );
		GameWorld.setPalette( 15, 0 );
		GameWorld.setPalette( 39, 0 );
	}

	// Result is capped at 20971520 (320 in 16.16 fixed point).
	public static final int lobSpeed( int x, int x1, int y, int y1 )
	{
		// The speed is the horizontal gap divided by the square root of 320.0 times the vertical
		// gap.
		return Math.min( GameWorld.div( Math.abs( x - x1 ), GameWorld.sqrt( GameWorld.mul( 20971520, Math.abs( y - y1 ) ) ) ), 20971520 );
	}

	public final void initBarricade()
	{
		// 0x408 sets bits 0x400 and 8.
		flags |= 0x408;
		setAnimIndex( 0 );
	}

	public final void updateWaiting( int dt )
	{
		switch( animIndex )
		{
		case 1:
			if( elapsed >= GameWorld.animDurations[stats[1] + animIndex] )
			{
				setAnimIndex( 0 );
			}
			return;

		case 2:
			// Disable once the animation has finished
			if( elapsed >= GameWorld.animDurations[stats[1] + animIndex] )
			{
				setEnabled( false );
			}
			return;

		default:
			break;
		}
	}

	public final void drawFacingRight(Graphics g) {
		// Only the right-facing draw records this actorIndex into GameWorld.drawnActorIndices.
		GameWorld.drawnActorIndices[GameWorld.drawnActorCount++] = this.actorIndex;
		this.position[2] = 0;
		drawCurrentFrame(g);
	}

	// 205888 is PI in 16.16 fixed point
	public final void drawFacingLeft(Graphics g) {
		this.position[2] = 205888;
		drawCurrentFrame(g);
	}

	public final void onBarricadeHit() {
		setAnimIndex(1);
	}

	/**
	 * A linked actor (index above 0) dies with the barricade, so index 0 cannot be linked.
	 */
	public final void onBarricadeDestroyed() {
		setAnimIndex(2);
		if (this.linkedIndex > 0) {
			GameWorld.actors[this.linkedIndex].die();
		}
	}

	public final boolean isInRange(int x, int y, int w, int h) {
		// A hit counts only when y is above this actor's centre, within h plus stats[9]; a point
		// at or below the centre does not overlap.
		boolean inY = y - this.position[1] < 0 ? -(y - this.position[1]) < h + this.stats[9] : false;
		if ((Math.abs(x - this.position[0]) < w + this.stats[8]) && (inY))
			return true;
		return false;
	}

	/**
	 * Bit 0x200 turns hits into 0 damage, and bit 0x10000 marks the switch as on.
	 */
	public final void initSwitch() {
		this.flags |= 512;
		this.flags |= 0x10000;
		setAnimIndex(0);
	}

	/**
	 * Does nothing while in animIndex 1. Otherwise it clears bit 0x10000 after notifying the world.
	 */
	public final void switchOff() {
		if (isSwitchedOff())
			return;
		setAnimIndex(1);
		GameWorld.triggerEvent(0, this.actorIndex, 0);
		this.flags &= ~0x10000;
	}

	/**
	 * Sets the state directly without calling GameWorld.triggerEvent.
	 */
	public final void setSwitchedOn(boolean active) {
		if (active) {
			setAnimIndex(0);
			this.flags |= 0x10000;
			return;
		}
		setAnimIndex(1);
		this.flags &= ~0x10000;
	}

	public final boolean isSwitchedOff() {
		if (this.animIndex == 1)
			return true;
		return false;
	}

	public final void onSwitchHit() {
		switchOff();
	}

	/**
	 * True within the player's half-width plus 1.5 of this half-width, and only while in state 0.
	 */
	public final boolean isNearPlayer() {
		if ((distanceTo(GameWorld.player)) < (GameWorld.player.stats[8] + (this.stats[8] * 3 / 2))) {
			if (this.animIndex == 0)
				return true;
		}
		return false;
	}

	public final void onSwitchBlast() {
		switchOff();
	}

	/**
	 * Bit 0x200000 makes the cover draw only its icon.
	 */
	public final void initWallCover() {
		this.flags |= 2097152;
	}

	/**
	 * Offers this cover to the player's contexts when the boxes touch on the x axis, the player's
	 * top is within one half-width of this centre, and the player faces within a quarter turn of
	 * the wall direction (actionCode 5 for 0, 6 for 205888).
	 */
	public final void checkPlayerAtCover(int dt) {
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
		if (GameWorld.angleDiff(player.position[2], angle) < 102944) {
			touchedIndex = this.actorIndex;
		}
	}

	/**
	 * Stores in cooldown the first routeTable row whose column 0 equals actionCode. Without a
	 * match, cooldown stays at the 0 that activate set.
	 */
	public final void findRouteIndex() {
		for (int i = 0; i < GameWorld.routeTable.length; i++) {
			if (GameWorld.routeTable[i][0] == this.actionCode) {
				this.cooldown = i;
				return;
			}
		}
	}

	/**
	 * While within one view size of the camera, spawns effect route[1] every route[2] of elapsed
	 * and then resets elapsed.
	 */
	public final void updateRoute(int dt) {
		if (!(Math.abs(this.screenX - GameWorld.cameraX) <= GameWorld.viewWidthPx && Math.abs(this.screenY - GameWorld.cameraY) <= GameWorld.viewHeightPx))
			return;
		int[] route = GameWorld.routeTable[this.cooldown];
		if (this.elapsed > route[2]) {
			GameWorld.spawnEffect(route[1], this.position, null);
			this.elapsed = 0;
		}
	}

	// Retraces the move from lastPosition to position, stops at the first obstacle and, when
	// blocked, tries to slide along one of the direction offsets
	public final int resolveMove() {
		// traceMove fills tmpPos with the last clear point and returns the distance left.
		int len = traceMove(this.lastPosition, this.position, tmpPos);
		if (len <= 0) {
			return 0;
		}
		int oldY = this.position[1];
		// rayEnd is the part of the move that was blocked.
		GameWorld.subtract(rayEnd, this.position, tmpPos);
		GameWorld.copyVector(this.position, tmpPos);
		int bestLen = Integer.MAX_VALUE;
		for (int i = 0; i < directionOffsets.length; i++) {
			// dotDistance gives how far the blocked remainder reaches along each slide direction,
			// and only positive reaches are tried. A slide is taken when it gets further than its
			// own reach, the least remaining distance wins, and a fully clear slide ends the
			// search.
			int rLen = GameWorld.dotDistance(directionOffsets[i], rayEnd);
			if (rLen > 0) {
				GameWorld.scaleVector(edgeA, directionOffsets[i], rLen);
				GameWorld.addVectors(endPos, tmpPos, edgeA);
				int segLen = traceMove(tmpPos, endPos, edgeA);
				if ((segLen < rLen) && (segLen < bestLen)) {
					// edgeA was just reused as the output of traceMove, so it holds the
					// furthest clear point of this slide.
					GameWorld.copyVector(this.position, edgeA);
					bestLen = segLen;
					if (0 == segLen)
						break;
				}
			}
		}
		// A changed y means vertical contact: being pushed up counts as landing and being pushed
		// down as hitting a ceiling, and both zero the vertical speed.
		if (oldY != this.position[1]) {
			stopFall(oldY > this.position[1]);
		}
		// This is the flag from the last traceMove call, which may be a slide attempt
		// rather than the main move.
		return blockKind;
	}

	// Steps from 'from' to 'to'; returns the distance left at the first obstacle, or 0 if the way is clear
	public final int traceMove(int[] from, int[] to, int[] out) {
		if ((from[0] == to[0]) && (from[1] == to[1]))
			return 0;
		int dist = GameWorld.hypot(from[0] - to[0], from[1] - to[1]);
		int step = 4;
		int min = Math.min(GameWorld.tileW, GameWorld.tileH);
		// steps is four per tile length, rounded up. The loop first probes every fourth step, and
		// on a hit it backs up one coarse step and walks single steps to find the first blocked
		// one.
		int steps = (dist + min - 1) / min * 4;
		if (null != out) {
			GameWorld.copyVector(out, from);
		}
		for (int i = 4; i <= steps; i += step) {
			GameWorld.interpolatePoint(edgeB, from, to, 0, steps, i);
			blockKind = 0;
			if (GameWorld.isBlocked(edgeB[0], edgeB[1], this.stats[8], this.stats[9]))
				blockKind = 1;
			if (0 == blockKind) {
				// The top flag bit is set only for the duration of this findActorAt call and
				// removed right after.
				this.flags |= 0x80000000;
				Actor other = GameWorld.findActorAt(edgeB[0], edgeB[1], this.stats[8], this.stats[9], 8, 0x80000003);
				this.flags &= ~0x80000000;
				if (null != other) {
					// blockKind ends as 0 for clear, 1 for a blocked tile, or 2 for another
					// actor, whose actorIndex goes into contactIndex.
					contactIndex = other.actorIndex;
					blockKind = 2;
				}
			}
			if (0 != blockKind)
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

	/**
	 * 0x2000 marks a pickup, which a follower's reticle collects. A non-zero busyFlag adds 0x1000,
	 * and actionCode 53 raises counters[2].
	 */
	public final void initPickup() {
		this.flags |= 8192;
		if (0 != GameWorld.busyFlag)
			this.flags |= 4096;
		if (53 == this.actionCode)
			GameWorld.counters[2] += 1;
	}

	/**
	 * Physics runs only while GameWorld.busyFlag is 0. Touching the player applies the pickup.
	 */
	public final void updateAndInteract(int dt) {
		if (0 == GameWorld.busyFlag) {
			saveLastPosition();
			applyPhysics(dt);
			resolveMove();
			updateDrawPosition();
		}
		if (!(GameWorld.player.intersectsRect(this.position[0], this.position[1], this.stats[8], this.stats[9])))
			return;
		applyPickupEffect();
	}

	public final void applyPickupEffect() {
		if (GameWorld.eventPending) {
			GameWorld.triggerEvent(0);
		}
		// 13 adds second-weapon ammo, 14 and 41 add energy up to the player's full amount, 32 adds
		// shared ammo, 33 turns on spread shots, and 53 raises counters[1].
		switch (this.actionCode) {
			case 13:
				GameWorld.player.addSecondWeaponAmmo(this.energy);
				break;
			case 14:
			case 41:
				GameWorld.player.energy = Math.min(GameWorld.player.energy + this.energy, GameWorld.player.stats[6]);
				break;
			case 32:
				// ammo is capped at 12.
				if ((ammo + this.energy) < 12) {
					ammo += this.energy;
				}
				else ammo = 12;
				break;
			case 33:
				spreadShot = true;
				break;
			case 53:
				GameWorld.counters[1] += 1;
		}
		// The pickup is marked dead and disabled, so it is collected once.
		this.flags |= 2;
		setEnabled(false);
	}

	public final void initDoor() {
		// 0x1000e08 sets 0x1000000, 0x800, 0x400, 0x200 and 8. timers[0] keeps the closed bottom
		// in pixels, timers[1] the moving y and timers[2] its start.
		this.flags |= 0x1000e08;
		this.timers = new int[3];
		this.moving = false;
		setAnimIndex(0);
		this.speed = 3;
		this.cooldown = 0;
		this.timers[0] = this.screenY;
		this.timers[2] = this.position[1];
		this.timers[1] = this.position[1];
	}

	public final boolean isPlayerNearby() {
		if (((distanceTo(GameWorld.player)) < GameWorld.player.stats[8] + this.stats[8]) && (1 != this.animIndex)) {
			return true;
		}
		return false;
	}

	/**
	 * Draws the door animation's first frame cooldown pixels above timers[0], clipped to a box one
	 * frame wide whose top is at timers[0] minus the frame height and whose height shrinks by
	 * cooldown. The caller's clip is restored afterward.
	 */
	public final void drawClipped(Graphics g) {
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		short frameW = GameWorld.frameWidth(GameWorld.animFrames[this.stats[1]][0][0]);
		short frameH = GameWorld.frameHeight(GameWorld.animFrames[this.stats[1]][0][0]);
		g.clipRect(this.screenX - frameW / 2, this.timers[0] - frameH, frameW, frameH - this.cooldown);
		GameWorld.drawFrame(g, GameWorld.animFrames[this.stats[1]][0][0], this.screenX, this.timers[0] - this.cooldown);
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	/**
	 * true opens the door (state 1) and false closes it (state 0), setting the blocking bits
	 * again. Either way the door starts moving with bit 8.
	 */
	public final void setMoving(boolean open) {
		if (open) {
			// These masks clear bits 0x200, 0x400, 0x800 and 0x1000000, the same bits set by the
			// else branch and initDoor.
			this.flags &= ~0x200;
			this.flags &= ~0x400;
			this.flags &= ~0x800;
			this.flags &= ~0x1000000;
			setAnimIndex(1);
			this.cooldown = 0;
		} else {
			this.flags |= 0x1000600;
			setAnimIndex(0);
		}
		this.moving = true;
		this.flags |= 8;
	}

	public final void updateMovement(int dt) {
		if (this.moving) {
			int edge = this.timers[1] + this.stats[9] >> 16;
			int half = this.stats[9] >> 16;
			// cooldown is how many pixels the door bottom has risen above timers[0], which
			// drawClipped uses.
			this.cooldown = this.timers[0] - edge;
			// In animIndex 1 the actor rises until it has cleared twice its half-height. Otherwise it
			// sinks until its bottom reaches the baseline.
			if (this.animIndex == 1) {
				if ((this.timers[0] - edge >= 2 * half)) {
					this.moving = false;
					this.flags &= ~8;
				}
			} else if ((this.timers[0] - edge <= 0)) {
				this.moving = false;
			}
			advanceMovement(dt);
			updateDrawPosition();
		}
	}

	public final void advanceMovement(int dt) {
		if (this.animIndex == 1) {
			// speed is a plain integer here (3 from initDoor), so dt 16 moves 3 × 16 × 1024 =
			// 49152, which is 0.75 pixel.
			this.timers[1] -= this.speed * dt << 10;
		} else
			this.timers[1] += this.speed * dt << 10;
	}

	public final void clearPending() {
		isPlayerTurn = false;
	}

	/**
	 * Sets bits 8, 0x400 and 0x1000000.
	 */
	public final void setSpecialFlags() {
		this.flags |= 8;
		this.flags |= 0x400;
		this.flags |= 0x1000000;
		setAnimIndex(0);
	}

	/**
	 * State 1, set by a hit, plays once and then disables the actor.
	 */
	public final void updateWait(int dt) {
		switch (this.animIndex) {
			case 1:
				if (this.elapsed >= GameWorld.animDurations[this.stats[1] + this.animIndex]) {
					setAnimIndex(0);
					setEnabled(false);
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Hit reaction: state 1 and a camera shake of shakeCamera(300, 5).
	 */
	public final void startShake() {
		setAnimIndex(1);
		GameWorld.shakeCamera(300, 5);
	}

	public final void enterNewState() {
		this.flags |= 0x1000c08;
		setAnimIndex(0);
	}

	public final void updateDelay(int dt) {
		switch (this.animIndex) {
			case 1:
				if (this.elapsed >= GameWorld.animDurations[this.stats[1] + this.animIndex]) {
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

	/**
	 * 66056 is 0x10208, which sets 0x10000, 0x200 and 8. The platform starts chained at its path's
	 * first point.
	 */
	public final void initPlatform() {
		startPath();
		this.flags |= 66056;
		this.chained = true;
	}

	/**
	 * A chained platform does not move: the physics result is discarded and x is restored. Once
	 * released it falls and crushes actors it overlaps, and on landing it disables itself, re-arms
	 * spawn triggers and explodes.
	 */
	public final void updateMoving(int dt) {
		saveLastPosition();
		if ((!(this.chained)) && (this.grounded)) {
			setEnabled(false);
			GameWorld.rearmSpawnTriggers();
			crushOverlappingActors();
			GameWorld.spawnExplosion(this.position, 3932160, 45875200, this.stats[7], this.stats[4], this.actorIndex);
			return;
		}
		applyPhysics(dt);
		resolveMove();
		if (this.chained) {
			restoreLastPosition();
		} else {
			crushOverlappingActors();
		}
		this.position[0] = this.lastPosition[0];
		updateDrawPosition();
	}

	public final void crushOverlappingActors() {
		for (int i = 0; i < GameWorld.actors.length; i++) {
			Actor other = GameWorld.actors[i];
			// Skips actors with any of 0x20b (disabled, dead, 8, 0x200) and those with neither
			// 0x400 nor 0x800. The rest that overlap the box lose all their energy.
			if ((0 != (other.flags & 0x20b)) || (0 == (other.flags & 0xc00))) {
				continue;
			}
			if (!(other.intersectsRect(this.position[0], this.position[1], this.stats[8], this.stats[9])))
				continue;
			other.applyDamage(other.energy);
		}
	}

	/**
	 * While chained, two chains are tiled from attach points 10 and 9 up to the y of the path's
	 * last point with state 1's frame. Switching back to state 0 afterwards also resets elapsed.
	 */
	public final void drawLinkedSprites(Graphics g) {
		if (isOnScreen()) {
			drawCurrentFrame(g);
		}
		if (this.chained) {
			GameWorld.setActiveSprite(this.actorIndex);
			endPos[0] = 0;
			endPos[1] = 0;
			GameWorld.readFrameOffset(currentFrameIndex(), 10, endPos, 0);
			edgeB[0] = 0;
			edgeB[1] = 0;
			GameWorld.readFrameOffset(currentFrameIndex(), 9, edgeB, 0);
			setAnimIndex(1);
			int frame = currentFrameIndex();
			short frameH = GameWorld.frameHeight(frame);
			int bottom = this.pathNodes[(this.pathNodes.length - 1)][1] >> 16;
			drawTiledSprite(g, frame, endPos[0] + this.screenX, endPos[1] + this.screenY, bottom, frameH);
			drawTiledSprite(g, frame, edgeB[0] + this.screenX, edgeB[1] + this.screenY, bottom, frameH);
			setAnimIndex(0);
		}
	}

	public final void drawLinkedSpritesAlt(Graphics g) {
		if (this.chained) {
			edgeA[0] = 0;
			edgeA[1] = 0;
			GameWorld.readFrameOffset(currentFrameIndex(), 11, edgeA, 0);
			edgeC[0] = 0;
			edgeC[1] = 0;
			GameWorld.readFrameOffset(currentFrameIndex(), 12, edgeC, 0);
			setAnimIndex(1);
			int frame = currentFrameIndex();
			short frameH = GameWorld.frameHeight(frame);
			int bottom = this.pathNodes[(this.pathNodes.length - 1)][1] >> 16;
			drawTiledSprite(g, frame, edgeA[0] + this.screenX, edgeA[1] + this.screenY, bottom, frameH);
			drawTiledSprite(g, frame, edgeC[0] + this.screenX, edgeC[1] + this.screenY, bottom, frameH);
			setAnimIndex(0);
		}
	}

	// Draws the frame repeatedly upwards from y until it reaches top
	public final void drawTiledSprite(Graphics g, int frame, int x, int y, int top, int step) {
		// Example: y 100, top 20 and step 16 draw at 92, 76, 60, 44 and 28.
		for (int cy = y - step / 2; cy >= top + step / 2; cy -= step) {
			GameWorld.drawFrame(g, frame, x, cy);
		}
	}

	/**
	 * Only a kind 20 hit releases the platform, which is then passed to GameWorld.removeActor.
	 */
	public final void onReleased(int kind) {
		if (20 != kind) {
			return;
		}
		this.chained = false;
		GameWorld.removeActor(this);
	}

	/**
	 * The touch area is the union of four chain strips at attach points 9 to 12 and the platform
	 * box.
	 */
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

	/**
	 * A chain strip is 5.0 to either side of its attach x and lies strictly between the path's
	 * last y and the attach point's y below the box centre.
	 */
	public final boolean isWithinSegment(int x, int y, int[] pt) {
		if (!(this.chained)) {
			return false;
		}
		int top = (pt[1] << 16) + this.position[1] + this.stats[9];
		int bottom = this.pathNodes[(this.pathNodes.length - 1)][1];
		int left = (pt[0] << 16) + this.position[0];
		if ((x < left - 327680) || (x > left + 327680))
			return false;
		if ((y >= top) || (y <= bottom))
			return false;
		return true;
	}

	public final void initRunner() {
		// actionCode 34 maps to aiParams row 7.
		this.aiRow = GameWorld.aiParams[7 + this.actionCode - 34];
		this.flags &= ~0x40;
		this.flags |= 1024;
		// Four slots are used because updateFallTimer keeps its airborne allowance in timers[3].
		this.timers = new int[4];
		GameWorld.copyVector(this.timers, this.position);
		setAnimIndex(0);
		this.phase = 0;
		this.cooldown = 0;
	}

	/**
	 * The oldX and newX checks at the end test whether the chase step moved x but physics and routing put x back at
	 * its start. If so, the actor is treated as stuck and dies.
	 */
	public final void updateRunner(int dt) {
		switch (this.animIndex) {
			case 2:
				if (this.elapsed >= GameWorld.animDurations[this.stats[1] + this.animIndex]) {
					if (this.phase == 1) {
						this.speed = this.aiRow[0];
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
		// Once roused (phase 1) the runner rushes whenever its cooldown allows. Otherwise it
		// patrols until it sees the player in range.
		if ((this.phase == 1) || (isPlayerInRange(dt))) {
			if (this.cooldown <= 0)
				rushPlayer(dt);
		}
		else updatePatrol(dt);
		// The patrol walk state 4 is shown as run state 1.
		if (this.animIndex == 4) {
			setAnimIndex(1);
		}
		int newX = this.position[0];
		applyPhysics(dt);
		resolveMove();
		updateDrawPosition();
		updateFallTimer(dt);
		checkPlayerContact();
		if ((newX != oldX) && (oldX == this.position[0])) {
			die();
		}
	}

	public final void drawSelf(Graphics g) {
		drawCurrentFrame(g);
	}

	/**
	 * Runs along its facing and dies, exploding, when it is within 10.0 plus its half-width of a
	 * player who has 0x800 and is not at cover.
	 */
	public final void rushPlayer(int dt) {
		Actor player = GameWorld.player;
		if (0 != (player.flags & 0x2))
			return;
		int dist = distanceTo(player);
		int range = 655360 + this.stats[8];
		if (this.phase == 0) {
			this.phase = 1;
		}
		this.speed = this.aiRow[0];
		setAnimIndex(1);
		moveAlongAngle(dt);
		if ((player.animIndex != 29) && ((0 != (player.flags & 0x800))) && (dist < range))
			die();
	}

	public final boolean isPlayerInRange(int dt) {
		if (!(canSeePlayer()))
			return false;
		return distanceTo(GameWorld.player) < this.aiRow[2];
	}

	/**
	 * 0x40 marks a fall in progress with a 100 allowance in timers[3]. Landing after the allowance
	 * ran out kills the runner; otherwise the mark is cleared.
	 */
	public final void updateFallTimer(int dt) {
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
			this.flags &= ~0x40;
		}
	}

	/**
	 * Stops the path and plays hit state 2. A runner hit while still in phase 0 turns to face the
	 * player.
	 */
	public final void onRunnerHit() {
		clearPath(false);
		setAnimIndex(2);
		if (this.phase == 0)
			lockOnto(GameWorld.player);
	}

	public final void onRunnerDestroyed() {
		setEnabled(false);
		GameWorld.spawnExplosion(this.position, 3932160, 45875200, 700, this.stats[4], this.actorIndex);
		GameWorld.counters[3] += 1;
	}

	public final void onRunnerBlast() {
		die();
	}

	/**
	 * Traces this frame's move, and reaching the player kills the runner unless the player is at
	 * cover (state 29).
	 */
	public final void checkPlayerContact() {
		int hitIndex;
		if ((hitIndex = GameWorld.traceRay(this.lastPosition, this.position, this.lastPosition, this.actorIndex, this.flags)) != -1) {
			if (GameWorld.actors[hitIndex].type == 1 && GameWorld.actors[hitIndex].animIndex != 29)
				die();
		}
	}

	public final void initRopeHang() {
		startPath();
	}

	/**
	 * Offers this horizontal rope to the player's contexts while the player touches it.
	 */
	public final void updateTouchEvent(int dt) {
		if (!(touchesRope(GameWorld.player)))
			return;
		touchedIndex = this.actorIndex;
	}

	public final void drawRopeSegments(Graphics g) {
		int y;
		// The rope is skipped when its row is off screen, and drawing stops after the first tile
		// past the right edge.
		if (((y = this.pathNodes[0][1] >> 16) < GameWorld.cameraY - GameWorld.halfViewHeight) || (y > GameWorld.cameraY + GameWorld.halfViewHeight)) {
			return;
		}
		// Tiles frame 2236 along x from the left end, one frame width per step.
		int frameID = 2236;
		short frameW = GameWorld.frameWidth(frameID);
		int half = frameW >> 1;
		int left;
		int right;
		if (this.pathNodes[0][0] < this.pathNodes[(this.pathNodes.length - 1)][0]) {
			left = this.pathNodes[0][0] >> 16;
			right = this.pathNodes[(this.pathNodes.length - 1)][0] >> 16;
		}
		else {
			right = this.pathNodes[0][0] >> 16;
			left = this.pathNodes[(this.pathNodes.length - 1)][0] >> 16;
		}
		int endX = right + half;
		int x = left + half;
		while (x < endX) {
			if (x + half >= GameWorld.cameraX - GameWorld.halfViewWidth) {
				GameWorld.drawFrame(g, frameID, x, y);
				if (x + half > GameWorld.cameraX + GameWorld.halfViewWidth) {
					break;
				}
			}
			x += frameW;
		}
	}

	/**
	 * Tests the actor against the rope segment shortened by stats[8] at both ends.
	 */
	public final boolean touchesRope(Actor other) {
		GameWorld.copyVector(tmpPos, this.pathNodes[0]);
		GameWorld.copyVector(rayEnd, this.pathNodes[(this.pathNodes.length - 1)]);
		if (tmpPos[0] < rayEnd[0]) {
			tmpPos[0] += this.stats[8];
			rayEnd[0] -= this.stats[8];
		} else {
			tmpPos[0] -= this.stats[8];
			rayEnd[0] += this.stats[8];
		}
		return other.collideWith(tmpPos, rayEnd, null);
	}

	/**
	 * Keeps the hanging actor within the rope's x span widened by its half-width and puts its
	 * centre one half-height below the rope's y.
	 */
	public final void clampTo(Actor other) {
		int min = Math.min(this.pathNodes[0][0], this.pathNodes[(this.pathNodes.length - 1)][0]) - other.stats[8];
		int max = Math.max(this.pathNodes[0][0], this.pathNodes[(this.pathNodes.length - 1)][0]) + other.stats[8];
		other.position[0] = Math.min(max, Math.max(min, other.position[0]));
		other.position[1] = this.pathNodes[0][1] + other.stats[9];
	}

	public final boolean isOnRope(Actor other) {
		return touchesRope(other);
	}

	public final void initRopeClimb() {
		startPath();
	}

	/**
	 * Offers this climb rope to the player's contexts while the player touches it.
	 */
	public final void updateClimbRope(int dt) {
		if (!(touchesClimbRope(GameWorld.player)))
			return;
		touchedIndex = this.actorIndex;
	}

	public final void drawClimbRope(Graphics g) {
		int x;
		// Tiles frame 2237 down from the top, and skips the rope when its x is outside the view.
		if (((x = this.pathNodes[0][0] >> 16) < GameWorld.cameraX - GameWorld.halfViewWidth) || (x > GameWorld.cameraX + GameWorld.halfViewWidth)) {
			return;
		}
		int frameID = 2237;
		short frameH = GameWorld.frameHeight(frameID);
		int half = frameH >> 1;
		int top = this.pathNodes[0][1] >> 16;
		int bottom = this.pathNodes[(this.pathNodes.length - 1)][1] >> 16;
		int y = top + half;
		while (y < bottom + half) {
			if (y + half >= GameWorld.cameraY - GameWorld.halfViewHeight) {
				GameWorld.drawFrame(g, frameID, x, y);
				if (y + half > GameWorld.cameraY + GameWorld.halfViewHeight) {
					break;
				}
			}
			y += frameH;
		}
	}

	/**
	 * The segment runs from the rope's top, moved by attach point 3 of the climber's animation 36
	 * (or one half-height when that point is 0), to the bottom. When it misses, a point 20.0 below
	 * the bottom inside the actor sets 0x800000.
	 */
	public final boolean touchesClimbRope(Actor other) {
		GameWorld.copyVector(tmpPos, this.pathNodes[0]);
		GameWorld.copyVector(rayEnd, this.pathNodes[(this.pathNodes.length - 1)]);
		edgeA[0] = 0;
		edgeA[1] = 0;
		GameWorld.readFrameOffset(pickTileFrame(other.stats[1] + 36, 0, other.position[2]), 3, edgeA, 0);
		if (edgeA[1] == 0) {
			tmpPos[1] += other.stats[9];
		} else
			tmpPos[1] -= edgeA[1] << 16;
		if (other.collideWith(tmpPos, rayEnd, null))
			return true;
		rayEnd[1] += 1310720;
		if (other.containsPoint(rayEnd[0], rayEnd[1])) {
			other.flags |= 8388608;
		}
		return false;
	}

	/**
	 * Snaps x to the rope and keeps y between the top plus one half-height and the bottom.
	 */
	public final void clampToClimbRope(Actor other) {
		int min = Math.min(this.pathNodes[0][1], this.pathNodes[(this.pathNodes.length - 1)][1]);
		int max = Math.max(this.pathNodes[0][1], this.pathNodes[(this.pathNodes.length - 1)][1]);
		other.position[1] = Math.min(max, Math.max(min + other.stats[9], other.position[1]));
		other.position[0] = this.position[0];
	}

	public final boolean isOnClimbRope(Actor other) {
		return touchesClimbRope(other);
	}

	/**
	 * True when the rope's last y is at or above the point half a half-height above the actor's
	 * centre.
	 */
	public final boolean isBelowRopeEnd(Actor other) {
		if (this.pathNodes[(this.pathNodes.length - 1)][1] <= other.position[1] - (other.stats[9] >> 1))
			return true;
		return false;
	}

	public final void initCrate() {
		// 0x2000c08 sets 0x2000000, 0x800, 0x400 and 8.
		this.flags |= 0x2000c08;
		setAnimIndex(0);
		this.speed = 0;
		this.position[2] = 0;
	}

	/**
	 * A grounded crate takes the player's speed and heading while pushed. Landing on an actor of
	 * mask 11 with zero or upward vertical speed undoes the move.
	 */
	public final void updateCrate(int dt) {
		saveLastPosition();
		if ((this.grounded) && (isPlayerPushing())) {
			this.speed = GameWorld.player.speed;
			this.position[2] = GameWorld.player.position[2];
		} else {
			this.speed = 0;
			this.position[2] = 0;
		}
		moveAlongAngle(dt);
		applyPhysics(dt);
		resolveMove();
		if ((this.velocity[1] <= 0) && (null != GameWorld.findActorAt(this.position[0], this.position[1], this.stats[8], this.stats[9], 1024, 11))) {
			restoreLastPosition();
		}
		updateDrawPosition();
	}

	/**
	 * True within 29.0 and on the side the player faces.
	 */
	public final boolean isPlayerPushing() {
		Actor player = GameWorld.player;
		if (distanceTo(player) > 1900544)
			return false;
		if (((0 == player.position[2]) && (this.position[0] >= player.position[0])) || ((205888 == player.position[2]) && (this.position[0] <= player.position[0])))
			return true;
		return false;
	}

	public final void onCrateDestroyed() {
		setEnabled(false);
		GameWorld.shakeCamera(600, 6);
		GameWorld.spawnExplosion(this.position, 3932160, 3276800, 45875200, 700, this.stats[4], this.actorIndex);
	}

	public final void initHidingSpot() {
		this.flags |= 2097152;
	}

	/**
	 * Offers this hiding spot to the player's contexts while the boxes overlap.
	 */
	public final void onPlayerTouch(int dt) {
		if (!(intersectsRect(GameWorld.player.position[0], GameWorld.player.position[1], GameWorld.player.stats[8], GameWorld.player.stats[9])))
			return;
		touchedIndex = this.actorIndex;
	}

    // 初期処理
    public final void initialize() {
        // Faces 308832 and sets 0x100000, 0x80000 and 0x800.
        position[2] = 308832;
        flags |= 0x180800;
        timers = new int[3];
        spreadShot = false;
        phase = 4;
        fadingIn = true;
        fadeTimer = 0;
        ramping = false;
        rampTimer = 0;
        heat = 0;
        overheated = false;
        turbo = false;
        // scrollBody is a new actor using variant row 19, placed 29.0 above this one. Its y drives
        // the scroll.
        scrollBody = GameWorld.spawnActor(0);
        scrollBody.stats = GameWorld.variantStats[19];
        fallbackRef = scrollBody;
        limitX = 0;
        clampLeft = true;
        scrollBody.setPositionFromArray(position);
        scrollBody.position[1] -= 1900544;
        scrollBody.speed = 0;
        // The body starts 1900544 (29 << 16) above the player, so bodyOffsetY starts at 29 pixels.
        bodyOffsetY = position[1] - scrollBody.position[1] >> 16;
        // cooldown here holds the climb speed that ramping eases scrollBody.speed toward.
        cooldown = 2621440;
        ammoType = 7;
        ammo = GameWorld.ammoOf(ammoType);
        graceTime = 1500;
        refillTimer = 3000;
        idleTimer = 4000;
        standingStill = false;
        setAnimIndex(0);
    }

    public final void releaseBodies() {
        scrollBody = null;
        fallbackRef = null;
    }

    // オブジェクトのアップデート処理
    public final void updateLogic(int delay) {
        // animIndex 4 is the death countdown. killPlayer sets cooldown to 2000 here, and the actor
        // is deactivated when it runs out.
        if(animIndex == 4) {
            if(cooldown > 0) {
                cooldown -= delay;
                return;
            }
            setEnabled(false);
            return;
        }

        if(idleTimer > 0) {
            idleTimer -= delay;
        }
        if(fadeTimer > 0) {
            fadeTimer -= delay;
        }

        updateGraceTime(delay);

        //control magazine
        updateAmmoRefill(delay);

        coolDown(delay);

        //heatup
        heatUp(delay);

        // 上昇速度の立ち上がり
        if(ramping) {
            // The ramp builds the climb speed linearly over 2500: at 1250 the speed is half of
            // -40.0, that is -20.0.
            if(rampTimer < 2500) {
                int t = (rampTimer << 16) / 2500;
                scrollBody.speed = -GameWorld.mul(2621440, t);
                cooldown = scrollBody.speed;
                rampTimer += delay;
            } else {
                if(cooldown > scrollBody.speed) {
                    // After the ramp, speed eases toward cooldown by 655360 per 1024 units of
                    // delay, never overshooting. For example, delay 16 gives a step of 10240.
                    scrollBody.speed = Math.min(cooldown, scrollBody.speed + ((655360 * delay) >> 10));
                }
                if(cooldown < scrollBody.speed) {
                    scrollBody.speed = Math.max(cooldown, scrollBody.speed - ((655360 * delay) >> 10));
                }
            }
        }

        // The previous position must be saved before this frame's movement. The idle check near
        // the end compares position[0] with lastPosition[0].
        saveLastPosition();
        // The scroll body and the player move by the same step, and the step is left in
        // scrollBody.cooldown for other actors.
        int stepY = (scrollBody.speed * delay) >> 10;
        scrollBody.position[1] += stepY;
        scrollBody.cooldown = stepY;
        position[1] += stepY;

        int direction = readDirection();
        // While the climb is still ramping up (rampTimer below 2500), direction input is forced to
        // the Integer.MIN_VALUE "no direction" value, so the player cannot steer or leave animIndex 0.
        // resetRamp sets rampTimer to 2500 to skip this phase.
        if(rampTimer < 2500) {
            direction = Integer.MIN_VALUE;
        }
        switch(animIndex) {
            case 0:
                if(direction != Integer.MIN_VALUE) {
                    position[2] = direction;
                    speed = 7864320;
                    setAnimIndex(1);
                    break;
                }
                break;

            case 1:
                if(direction == Integer.MIN_VALUE) {
                    speed = 0;
                    setAnimIndex(0);
                } else {
                    position[2] = direction;
                }
                break;

            case 2:
                if(direction == Integer.MIN_VALUE) {
                    speed = 0;
                }
                break;
        }

        // タイマー減算
        for(int iC=0; iC<3; iC++) {
            // timers[0] to timers[2] are the fire timers of the main gun and the two side guns.
            if(timers[iC] > 0) {
                timers[iC] -= delay;
            }
        }

        // 射撃
        switch(animIndex) {
            case 0:
            case 1:
            case 2:
                // A spread volley fires three type 8 shots at 295964, 321700 and 308832, which are
                // 12868 apart. Normal fire switches the muzzle point between 4 and 1 after each
                // shot.
                if(spreadShot) {
                    if(!overheated && !turbo) {
                        GameWorld.shoot(this, 8, animIndex, 295964, 4, 0, timers[0]);
                        GameWorld.shoot(this, 8, animIndex, 321700, 1, 0, timers[0]);
                        timers[0] = GameWorld.shoot(this, 8, animIndex, 308832, 6, 0, timers[0]);
                    }
                } else if(!overheated && !turbo) {
                    timers[0] = GameWorld.shoot(this, 6, animIndex, 308832, phase, 0, timers[0]);
                    if(GameWorld.fired) {
                        phase = phase == 4 ? 1 : 4;
                    }
                }
                // With power-up 4, two extra guns fire from points 7 and 8, and each shot costs
                // one ammo.
                if(GameWorld.powerUps[4]) {
                    for(int iC = 1; iC < 3; iC++) {
                        if(ammo > 0) {
                            timers[iC] = GameWorld.shoot(this, ammoType, 2, 308832, iC == 1 ? 7 : 8, 0, timers[iC]);
                            if(GameWorld.fired) {
                                ammo = GameWorld.adjustAmmo(7, ammo, -1);
                            }
                        }
                    }
                }
                break;
        }

        if(elapsed >= GameWorld.animDurations[stats[1] + animIndex]) {
            switch(animIndex) {
                case 2:
                case 3:
                    setAnimIndex(0);
                    break;
            }
        }

        moveAlongAngle(delay);

        if(!GameWorld.frozen) {
            // スクロールの折り返し
            if((scrollBody.position[1] >> GameWorld.scrollShift) <= 1) {
                scrollBody.position[1] += GameWorld.wrapDistance;
                GameWorld.shiftWorld(GameWorld.wrapDistance);
                GameWorld.setWrapped(true);
                for(int i = 0; i < GameWorld.spawnTriggered.length; i++) {
                    GameWorld.spawnTriggered[i] = false;
                }
            }
            // Horizontal clamp with stats[8] as the half-width. The right limit adds viewWidth
            // (240 << 16), so x stays within [left + stats[8], left + 240 px - stats[8]].
            position[0] = Math.max(GameWorld.viewCenterX - (GameWorld.viewWidthPx << 16) / 2 + stats[8], position[0]);
            position[0] = Math.min(GameWorld.viewCenterX - (GameWorld.viewWidthPx << 16) / 2 - stats[8] + GameWorld.viewWidth, position[0]);
            position[1] = Math.max(GameWorld.viewCenterY - (GameWorld.viewHeightPx << 16) / 2 + stats[9], position[1]);
            // 19529728 is 298 << 16, which sets the bottom limit at 298 px below the view top,
            // minus stats[9].
            position[1] = Math.min(GameWorld.viewCenterY - (GameWorld.viewHeightPx << 16) / 2 - stats[9] + 19529728, position[1]);
        }
        // bodyOffsetY is refreshed only while the player is moving along a heading other than 0 or
        // 205888. On those two headings the screen offset stays fixed and position[1] snaps back to the
        // body.
        if(0 != speed && position[2] != 0 && position[2] != 205888) {
            bodyOffsetY = (position[1] - scrollBody.position[1] >> 16);
        }
        // position[1] is rebuilt from scrollBody every frame, so the player rides along with the
        // scroll body. The + binds before <<, so this is ((body y in pixels) + bodyOffsetY) << 16, and
        // any sub-pixel part of position[1] is dropped.
        position[1] = (scrollBody.position[1] >> 16) + bodyOffsetY << 16;

        // Touching an actor of mask 3 costs the player 300 and the other actor 150 on each frame
        // of contact.
        Actor hit = GameWorld.findActorAt(position[0], position[1], stats[8], stats[9], 262144, 3);
        if(null != hit) {
            applyDamage(300);
            hit.applyDamage(150);
        }

        // idleTimer restarts at 4000 on the first frame the player stops moving horizontally.
        if(position[0] - lastPosition[0] == 0) {
            if(!standingStill) {
                idleTimer = 4000;
                standingStill = true;
            }
        } else {
            standingStill = false;
        }

        updateDrawPosition();
    }

    public final void resetGraceTime() {
        graceTime = 1500;
    }

    /**
     * Death: state 4 with a 2000 countdown that updateLogic runs before disabling the actor.
     */
    public final void killPlayer() {
        speed = 0;
        setAnimIndex(4);
        GameWorld.spawnEffect(stats[4], position, null);
        cooldown = 2000;
    }

    public final void updateGraceTime(int delay) {
        if(graceTime > 0) {
            graceTime -= delay;
        }
    }

    /**
     * Adds one ammo every 3000, up to 12.
     */
    public final void updateAmmoRefill(int delay) {
        refillTimer -= delay;
        if(refillTimer <= 0) {
            refillTimer = 3000;
            if(ammo < 12) {
                ammo = GameWorld.adjustAmmo(7, ammo, 1);
            }
        }
    }

    /**
     * While turbo or overheated, heat drops by 300.0 per 1024 units, so emptying it from 1000.0
     * takes about 3413 units. overheated clears only once heat is 0.
     */
    public final void coolDown(int delay) {
        if(!turbo && !overheated) {
            return;
        }
        heat -= 19660800 * delay >> 10;
        if(heat < 0) {
            heat = 0;
        }
        if(heat <= 0) {
            overheated = false;
        }
    }

    /**
     * Each frame of normal fire adds 2.0 heat up to 1000.0, where overheated latches.
     */
    public final void heatUp(int delay) {
        if(GameWorld.frozen) {
            return;
        }
        if(!turbo) {
            if(!overheated) {
                heat += 131072;
            }
            if(heat > 65536000) {
                heat = 65536000;
                overheated = true;
            }
        }
    }

    /**
     * Key 7 toggles turbo, which stops the main gun and lets coolDown lower the heat.
     */
    public final boolean onKeyTurbo(int key) {
        if(GameWorld.frozen) {
            return false;
        }
        if(key == 7) {
            turbo = !turbo;
            return true;
        }
        return false;
    }

    /**
     * Sets the target climb speed to -140.0 or -40.0.
     */
    public final void setJumpHeight(boolean goingSky) {
        cooldown = -(goingSky ? 9175040 : 2621440);
    }

    public final void setFadeIn(boolean fadeIn) {
        fadingIn = fadeIn;
        fadeTimer = 2500;
    }

    public final void startRamp() {
        ramping = true;
        rampTimer = 0;
    }

    /**
     * 0 stops the climb and any other choice gives -40.0, applied to scrollBody at once.
     */
    public final void setGrounded(boolean grounded) {
        cooldown = grounded ? 0 : -2621440;
        scrollBody.speed = cooldown;
    }

    /**
     * Jumps straight to the end of the ramp at -40.0 and puts the body at the player's y.
     */
    public final void resetRamp() {
        fadingIn = false;
        fadeTimer = 0;
        ramping = true;
        rampTimer = 2500;
        scrollBody.speed = -2621440;
        cooldown = scrollBody.speed;
        scrollBody.position[1] = position[1];
    }

    public final void applyFadeScale() {
        if(fadeTimer < 0) {
            fadeTimer = 0;
        }
        // Divides before multiplying: -720896 / 2500 is -288, and with fadeLevel 1250 that gives
        // -360000.
        int fadeLevel = fadingIn ? fadeTimer : 2500 - fadeTimer;
        tmpPos[0] = (tmpPos[0] / 2500) * fadeLevel;
        tmpPos[1] = (tmpPos[1] / 2500) * fadeLevel;
    }

    // 追尾モードの設定
    public final void initFollower() {
        position[2] = 308832;
        flags |= 0x180800;
        timers = new int[2];
        scrollBody = GameWorld.spawnActor(0);
        scrollBody.stats = GameWorld.variantStats[19];
        scrollBody.setPositionFromArray(position);
        // The scroll body sits half a view above the follower, then 95.0 lower.
        scrollBody.position[1] -= (GameWorld.viewHeightPx << 16) / 2;
        scrollBody.position[1] += 6225920;
        fallbackRef = scrollBody;
        reticle[0] = scrollBody.position[0];
        reticle[1] = scrollBody.position[1];
        bodyOffsetY = 0;
        reticle[2] = 308832;
        // reticle[4] starts at the end of animation 107, and fireWeapon resets it to 0.
        reticle[4] = GameWorld.animDurations[107] - 1;
        startPath();
        speed = 1966080;
        targetSpeed = speed;
        setAnimIndex(1);
        graceTime = 1500;
        overheated = false;
        turbo = false;
        heat = 0;
        limitX = 0;
        clampLeft = true;
    }

    public final void releaseFollowerBodies() {
        scrollBody = null;
        fallbackRef = null;
    }

    // アクタ状態の変更処理
    public final void updateFollower(int delay) {
        if(animIndex == 2) {
            if(cooldown > 0) {
                cooldown -= delay;
                return;
            }
            setEnabled(false);
            return;
        }
        if(animIndex == 1) {
            // In animIndex 1, speed eases toward targetSpeed by 524288 per 1024 units of delay. Path
            // nodes set targetSpeed.
            if(targetSpeed > speed) {
                speed = Math.min(targetSpeed, speed + ((524288 * delay) >> 10));
            }
            if(targetSpeed < speed) {
                speed = Math.max(targetSpeed, speed - ((524288 * delay) >> 10));
            }
        }

        // 経路をたどれなければ状態0に戻す
        if(!followPath(delay)) {
            setAnimIndex(0);
        }
        reticle[4] = Math.min(GameWorld.animDurations[107] - 1, reticle[4] + delay);
        // The follower's vertical move in this frame goes to the scroll body and the reticle, so
        // both ride along.
        int dy = position[1] - lastPosition[1];
        scrollBody.position[1] += dy;
        scrollBody.cooldown = dy;
        reticle[1] += dy;
        int reticleHalfWidth = GameWorld.frameWidth(1810) >> 1 << 16;
        int reticleHalfHeight = GameWorld.frameHeight(1810) >> 1 << 16;
        int direction;
        if(Integer.MIN_VALUE != (direction = readDirection())) {
            // The reticle moves at 100.0 per 1024 units and is clamped to the view, with its y
            // held at or above the follower's y.
            int step = (6553600 * delay) >> 10;
            reticle[0] += GameWorld.mul(step, GameWorld.cos(direction));
            reticle[1] += GameWorld.mul(step, GameWorld.sin(direction));
            reticle[0] = Math.max(GameWorld.viewCenterX - (GameWorld.viewWidthPx << 16) / 2 + reticleHalfWidth, reticle[0]);
            reticle[0] = Math.min(GameWorld.viewCenterX + (GameWorld.viewWidthPx << 16) / 2 - reticleHalfWidth, reticle[0]);
            reticle[1] = Math.max(GameWorld.viewCenterY - (GameWorld.viewHeightPx << 16) / 2 + reticleHalfHeight, reticle[1]);
            reticle[1] = Math.min(position[1], reticle[1]);
            if(direction != 0 && direction != 205888) {
                bodyOffsetY = reticle[1] - scrollBody.position[1] >> 16;
            }
        }
        GameWorld.subtract(tmpPos, reticle, position);
        reticle[2] = GameWorld.angleOf(tmpPos);

        // A pickup under the reticle is collected at once, and a type 48 actor there detonates.
        Actor underReticle = GameWorld.findActorAt(reticle[0], reticle[1], reticleHalfWidth, reticleHalfHeight, 11264, 3);
        if(null != underReticle && 0 != (0x2000 & underReticle.flags)) {
            underReticle.applyPickupEffect();
            underReticle = null;
        } else if(null != underReticle && underReticle.type == 48) {
            underReticle.detonate();
        }
        // reticle[3] holds the target's index, or -1 when nothing, or only the follower itself, is
        // under the reticle. drawReticle picks frame 1812 over 1810 when it is 0 or more.
        reticle[3] = null != underReticle && this != underReticle ? underReticle.actorIndex : -1;
        this.updateGraceTime(delay);
        this.updateCooling(delay);
        for(int i = 0; i < timers.length; i++) {
            if(timers[i] > 0) {
                timers[i] -= delay;
            }
        }
        if(underReticle != this) {
            switch(animIndex) {
                case 0:
                case 1:
                    if(!turbo && !overheated) {
                        this.fireScattered();
                    }
                    if(GameWorld.powerUps[4] && !overheated) {
                        this.fireWeapon();
                    }
                    break;
            }
        }
        this.updateOverheat(delay);
        reticle[1] = (scrollBody.position[1] >> 16) + bodyOffsetY << 16;
        saveLastPosition();
        updateDrawPosition();
    }

    /**
     * 本体と照準のフレームを描く
     * @param g 描画する場となるGraphics
     */
    public final void renderBody(Graphics g) {
        drawCurrentFrame(g);
        if(currentFrameIndex() != -1) {
            GameWorld.drawFrame(g, aimFrame(), position[0] >> 16, position[1] >> 16);
        }
    }

    /**
     * 照準を描く（捕捉中は別の画像）
     * @param g 描画する場となるGraphics
     */
    public final void drawReticle(Graphics g) {
        if(0 == (flags & 2)) {
            GameWorld.drawFrame(g, reticle[3] >= 0 ? 1812 : 1810, reticle[0] >> 16, reticle[1] >> 16);
        }
    }

    public final void resetFollowerGrace() {
        graceTime = 1500;
    }

    /**
     * Death: state 2 with a 2000 countdown that updateFollower runs before disabling the actor.
     */
    public final void killFollower() {
        speed = 0;
        setAnimIndex(2);
        GameWorld.spawnEffect(stats[4], position, null);
        cooldown = 2000;
    }

    /**
     * Fires weapon 13 at the reticle. On a shot the aim animation restarts, the device vibrates
     * when enabled, cooling pauses for 2000 and a 150 heat burst begins.
     */
    public final void fireWeapon() {
        timers[1] = GameWorld.shootAt(this, 13, animIndex, reticle, 13, timers[1]);
        if(!GameWorld.fired) {
            return;
        }
        reticle[4] = 0;
        if(GameWorld.vibrationEnabled) {
            GameWorld.vibrate(1);
        }
        coolDelay = 2000;
        burstTime = 150;
    }

    // 照準が遠いほどばらつかせて撃つ
    public final void fireScattered() {
        int dist = distanceToPoint(reticle[0], reticle[1]);
        // It fires only beyond 60.0. The spread grows by 1.0 per 60.0 past that and moves each
        // axis of the aim by up to 5.0 times the spread, and every shot adds 1.0 heat.
        if(dist > 3932160) {
            int spread = GameWorld.div(dist - 3932160, 3932160);
            tmpPos[0] = reticle[0] - GameWorld.mul(GameWorld.random(655360) - 327680, spread);
            tmpPos[1] = reticle[1] - GameWorld.mul(GameWorld.random(655360) - 327680, spread);
            tmpPos[2] = reticle[2];
            timers[0] = GameWorld.shootAt(this, 12, animIndex, tmpPos, 0, timers[0]);
            heat += 65536;
        }
    }

    public final void updateCooling(int delay) {
        if(coolDelay > 0) {
            coolDelay -= delay;
        }
        if(coolDelay > 0) {
            return;
        }
        if(heat <= 0) {
            return;
        }
        if(turbo || overheated) {
            heat = (int) (heat - (22937600L * delay >> 10));
        }
        if(heat < 0) {
            heat = 0;
        }
        // updateCooling clears overheated once heat drops below 13107200, while updateOverheat
        // latches it at 98304000. This gap means a follower can fire again before heat is fully
        // drained. The 64-bit product above keeps large delays from overflowing.
        if(heat < 13107200) {
            overheated = false;
        }
    }

    public final boolean onFollowerKeyTurbo(int key) {
        if(GameWorld.frozen) {
            return false;
        }
        if(key == 7) {
            turbo = !turbo;
            return true;
        }
        return false;
    }

    /**
     * Node command 1 sets the target speed to 30.0 and 2 sets it to 48.0.
     */
    public final void onFollowerPathNode(int node) {
        switch(pathNodes[node][4]) {
            case 1:
                targetSpeed = 1966080;
                return;
            case 2:
                targetSpeed = 3145728;
                break;
        }
    }

    /**
     * Frame of animation 107 for the aim clock reticle[4] and the aim angle reticle[2].
     */
    public final int aimFrame() {
        return pickTileFrame(107, reticle[4], reticle[2]);
    }

    /**
     * During a burst, heat grows by 50.0 each frame, and at 1500.0 overheated latches.
     */
    public final void updateOverheat(int delay) {
        if(GameWorld.frozen) {
            return;
        }
        if(burstTime >= 0) {
            heat += 3276800;
            burstTime -= delay;
        }
        if(heat >= 98304000) {
            heat = 98304000;
            overheated = true;
        }
    }

    public final void initStatic() {
        // 0x1400 sets 0x1000 and 0x400.
        flags |= 0x1400;
        setAnimIndex(0);
    }

    /**
     * A linked actor (index above 0) is disabled too. The actor counts a kill and spawns effect
     * 22.
     */
    public final void onDestroyed() {
        if(linkedIndex > 0) {
            GameWorld.actors[linkedIndex].setEnabled(false);
        }
        setAnimIndex(1);
        GameWorld.counters[3]++;
        GameWorld.spawnEffect(22, position, null);
    }

    public final void drawTinted(Graphics g) {
        int frame = currentFrameIndex();
        int palette = GameWorld.paletteOf(frame);
        GameWorld.setPalette(palette, stats[5]);
        GameWorld.drawFrame(g, frame, screenX, screenY);
        GameWorld.setPalette(palette, 0);
    }

    /**
     * pathProgress is set to the full path length, so the sprite covers the whole path.
     */
    public final void initPathSprite() {
        flags |= 0x1000;
        if(startPath()) {
            pathProgress = GameWorld.pathLength(pathNodes);
        }
    }

    // 経路上に自機が重なったらダメージ
    public final void updatePathHazard(int delay) {
        // Damages a player that overlaps the box running along the path from the left endpoint, at
        // stats[7] per 1024 units plus 1.
        if(null == pathNodes) {
            return;
        }
        int[] end = leftEndpoint();
        int frame = currentFrameIndex();
        int halfHeight = GameWorld.frameHeight(frame) << 16 >> 1;
        int halfLength = pathProgress >> 1;
        int centerX = end[0] + halfLength;
        if(GameWorld.player.intersectsRect(centerX, end[1], halfLength, halfHeight)) {
            GameWorld.player.applyDamage((stats[7] * delay >> 10) + 1);
        }
    }

    /**
     * Tiles the frame from the left end for pathProgress pixels and caps both ends with animation
     * 99 at clock 0 and 1.
     */
    public final void drawPath(Graphics g) {
        if(null == pathNodes) {
            return;
        }
        int[] end = leftEndpoint();
        int frame = currentFrameIndex();
        short tileWidth = GameWorld.frameWidth(frame);
        end[0] >>= 16;
        end[1] >>= 16;
        int length = pathProgress >> 16;
        int palette = GameWorld.paletteOf(frame);
        GameWorld.setPalette(palette, stats[5]);
        for(int tile = 0; tile <= length / tileWidth; tile++) {
            GameWorld.drawFrame(g, frame, end[0] + tile * tileWidth, end[1]);
        }
        GameWorld.drawFrame(g, pickTileFrame(99, 0, 0), end[0], end[1]);
        GameWorld.drawFrame(g, pickTileFrame(99, 1, 0), end[0] + length, end[1]);
        GameWorld.setPalette(palette, 0);
    }

    // 経路の両端のうち左側の点を返す
    public final int[] leftEndpoint() {
        // The returned array is the shared static scratch tmpPos or rayEnd. It is valid only
        // until the next call, and drawPath shifts it in place.
        GameWorld.pointOnPath(tmpPos, pathNodes, 0);
        GameWorld.pointOnPath(rayEnd, pathNodes, pathProgress);
        if(tmpPos[0] < rayEnd[0]) {
            return tmpPos;
        }
        return rayEnd;
    }

    public final void initPathShooter() {
        // 0x41400 sets 0x40000, 0x1000 and 0x400.
        flags |= 0x41400;
        startPath();
        speed = 2621440;
        timers = new int[2];
    }

    public final void updatePathShooter(int delay) {
        position[1] += scrollBody.cooldown;
        cooldown += scrollBody.cooldown;
        // A node pause in timers[1] restores speed 40.0 on the tick it runs out.
        if(timers[1] > 0 && timers[1] - delay <= 0) {
            speed = 2621440;
        }
        for(int i = 0; i < timers.length; i++) {
            if(timers[i] > 0) {
                timers[i] -= delay;
            }
        }
        // cooldown builds up the scroll offset from scrollBody. It is removed while following
        // the path so the path is walked in unscrolled coordinates, then added back.
        position[1] -= cooldown;
        if(!followPath(delay)) {
            setEnabled(false);
            return;
        }
        position[1] += cooldown;
        getAttachPoint(0, anchorPoint);
        // The aim point is raised above the player's top by leadDistance, computed from the two
        // gaps, the weapon speed weaponParams[11][2] and 120.0.
        int lead = leadDistance(Math.abs(anchorPoint[0] - GameWorld.player.position[0]),
                Math.abs(anchorPoint[1] - (GameWorld.player.position[1] - GameWorld.player.stats[9])),
                GameWorld.weaponParams[11][2], 7864320);
        endPos[0] = GameWorld.player.position[0];
        endPos[1] = GameWorld.player.position[1] - GameWorld.player.stats[9] - lead;
        timers[0] = GameWorld.shootAt(this, 9, animIndex, endPos, 0, timers[0]);
        updateDrawPosition();
    }

    public final void onPathShooterDestroyed() {
        GameWorld.spawnEffect(22, position, null);
        setEnabled(false);
        GameWorld.counters[3]++;
    }

    /**
     * Node commands: 1 sets speed 40.0, 2 sets 90.0, and 3 stops for 3000.
     */
    public final void onPathShooterNode(int node) {
        switch(pathNodes[node][4]) {
            case 1:
                speed = 2621440;
                return;
            case 2:
                speed = 5898240;
                return;
            case 3:
                speed = 0;
                timers[1] = 3000;
                break;
        }
    }

    // 移動する目標に当てるための先読み量
    public final int leadDistance(int dx, int dy, int shotSpeed, int moveSpeed) {
        // With equal speeds the time is (dx² + dy²) / (2·dy·moveSpeed). Otherwise a root of the
        // quadratic is used. Both results are divided by 1000.
        if(dy != 0 && moveSpeed != 0) {
            if(moveSpeed == shotSpeed) {
                int time = GameWorld.div(GameWorld.mul(dx, dx) + GameWorld.mul(dy, dy), GameWorld.mul(2 * dy, moveSpeed));
                return GameWorld.mul(time, moveSpeed) / 1000;
            }
            int ratioTerm = 65536 + GameWorld.mul(GameWorld.div(dx, dy), GameWorld.div(dx, dy));
            int speedTerm = 65536 - GameWorld.mul(GameWorld.div(shotSpeed, moveSpeed), GameWorld.div(shotSpeed, moveSpeed));
            // No real root, or a zero difference of squared speeds, gives 0.
            if(GameWorld.mul(ratioTerm, speedTerm) <= 65536 && GameWorld.mul(moveSpeed, moveSpeed) - GameWorld.mul(shotSpeed, shotSpeed) != 0) {
                int scale = GameWorld.div(GameWorld.mul(dy, moveSpeed), GameWorld.mul(moveSpeed, moveSpeed) - GameWorld.mul(shotSpeed, shotSpeed));
                int root;
                int factor;
                if((root = GameWorld.sqrt(65536 - GameWorld.mul(ratioTerm, speedTerm))) > 65536) {
                    factor = 65536 + root;
                } else {
                    factor = 65536 - root;
                }
                return GameWorld.mul(GameWorld.mul(scale, factor), moveSpeed) / 1000;
            }
            return 0;
        }
        return 0;
    }

    /**
     * Starts facing 102944 in state 4 and phase 0 until it comes on screen. cooldown holds the
     * burst's muzzle code 4 and delayTimer a 2600 start delay.
     */
    public final void initTurret() {
        flags |= 0x101400;
        position[2] = 102944;
        cooldown = 4;
        phase = 0;
        setAnimIndex(4);
        delayTimer = 2600;
    }

    public final void updateTurret(int delay) {
        // 画面に入るまで待機
        if(0 == phase) {
            // phase 0 waits until the turret is on screen. phase 2 means the turret is finished and
            // never updates again.
            if(GameWorld.isOnScreen(screenX, screenY)) {
                phase = 1;
                setAnimIndex(0);
            }
            return;
        }
        // phase 2 is the final state in which the turret does nothing.
        if(2 == phase) {
            return;
        }
        if(delayTimer > 0) {
            delayTimer -= delay;
        }
        if(reloadTimer > 0) {
            reloadTimer -= delay;
        }
        switch(animIndex) {
            case 1:
            case 2:
                {
                    int toPlayer = GameWorld.angleTo(GameWorld.player.position[0] - position[0], GameWorld.player.position[1] - position[1]);
                    // The turret aims at the player only when that is within 51472 of its facing,
                    // then adds a random spread of up to 25736 either way.
                    int aim = GameWorld.angleDiff(position[2], toPlayer) < 51472 ? toPlayer : position[2];
                    int angle = -25736 + GameWorld.random(51472) + aim;
                    if(delayTimer <= 0) {
                        reloadTimer = GameWorld.shoot(this, 10, 2, angle, cooldown, 0, reloadTimer);
                        if(GameWorld.fired) {
                            // The burst pattern cycles 4, 1, 6. After the shot with 6 it resets to
                            // 4 and the turret enters animIndex 3.
                            switch(cooldown) {
                                case 1:
                                    cooldown = 6;
                                    break;
                                case 4:
                                    cooldown = 1;
                                    break;
                                case 6:
                                    cooldown = 4;
                                    setAnimIndex(3);
                                    break;
                            }
                        }
                    }
                    break;
                }
        }
        if(elapsed >= GameWorld.animDurations[stats[1] + animIndex]) {
            switch(animIndex) {
                case 0:
                    setAnimIndex(1);
                    return;
                case 3:
                    setAnimIndex(4);
                    return;
                case 4:
                    // If the turret's animation ends while it is below the player, it switches to
                    // phase 2 and stops.
                    if(position[1] > GameWorld.player.position[1]) {
                        phase = 2;
                        return;
                    }
                    setAnimIndex(0);
                    break;
            }
        }
    }

    public final void onTurretDestroyed() {
        GameWorld.spawnEffect(22, position, null);
        setAnimIndex(5);
        GameWorld.counters[3]++;
    }

    public final void initFixedGun() {
        flags |= 0x1400;
        // Each link step turns the gun by 34297. For example, linkedIndex 1 gives 102944 and
        // linkedIndex 2 gives 137241.
        position[2] = 102944 + (linkedIndex - 1) * 34297;
        phase = 4;
        cooldown = 5000;
    }

    /**
     * Fires weapon 11 along its fixed angle once the first 5000 has passed, switching the muzzle
     * between 4 and 1 after each shot.
     */
    public final void updateFixedGun(int delay) {
        if(reloadTimer > 0) {
            reloadTimer -= delay;
        }
        if(cooldown > 0) {
            cooldown -= delay;
        }
        if(cooldown <= 0) {
            reloadTimer = GameWorld.shoot(this, 11, animIndex, position[2], phase, 0, reloadTimer);
            if(GameWorld.fired) {
                phase = phase == 4 ? 1 : 4;
            }
        }
    }

    public final void onFixedGunDestroyed() {
        GameWorld.spawnEffect(22, position, null);
        setEnabled(false);
        GameWorld.counters[3]++;
    }

    public final void initWalker() {
        flags |= 0x1400;
        // timers: [0] and [1] the gun timers, [2] a node pause, [3] the 2600 volley interval.
        timers = new int[4];
        startPath();
        speed = 1966080;
        setAnimIndex(1);
        timers[3] = 2600;
    }

    public final void updateWalker(int delay) {
        if(timers[2] > 0 && timers[2] - delay <= 0) {
            speed = 1966080;
            setAnimIndex(1);
        }
        for(int i = 0; i < timers.length; i++) {
            if(timers[i] > 0) {
                timers[i] -= delay;
            }
        }
        if(!followPath(delay)) {
            setAnimIndex(0);
        }
        if(timers[3] <= 0) {
            // Every 2600 the walker fires two weapon 14 shots and one weapon 15 shot at the player
            // with up to 25736 of spread, using cooldown to hold the angle.
            cooldown = -25736 + GameWorld.random(51472) + GameWorld.angleTo(GameWorld.player.position[0] - position[0], GameWorld.player.position[1] - position[1]);
            int dist = GameWorld.distance(GameWorld.player.position, position);
            GameWorld.shoot(this, 14, animIndex, cooldown, 4, dist, timers[0]);
            timers[0] = GameWorld.shoot(this, 14, animIndex, cooldown, 1, dist, timers[0]);
            timers[1] = GameWorld.shoot(this, 15, animIndex, cooldown, 13, dist, timers[1]);
            timers[3] = 2600;
        }
        updateDrawPosition();
    }

    /**
     * Draws the body, then a frame of animation 110 facing the player.
     */
    public final void drawWalker(Graphics g) {
        drawCurrentFrame(g);
        GameWorld.drawFrame(g, walkerFrame(), position[0] >> 16, position[1] >> 16);
    }

    public final void onWalkerDestroyed() {
        GameWorld.spawnEffect(22, position, null);
        GameWorld.counters[3]++;
    }

    /**
     * Node commands: 1 sets speed 30.0, 2 sets 60.0, and 3 stops and idles for 2500.
     */
    public final void onWalkerPathNode(int node) {
        switch(pathNodes[node][4]) {
            case 1:
                speed = 1966080;
                return;
            case 2:
                speed = 3932160;
                return;
            case 3:
                speed = 0;
                setAnimIndex(0);
                timers[2] = 2500;
                break;
        }
    }

    // 自機の方向を向いたフレーム
    public final int walkerFrame() {
        return pickTileFrame(110, elapsed, GameWorld.angleTo(GameWorld.player.position[0] - position[0], GameWorld.player.position[1] - position[1]));
    }

    public final void initMarker() {
        flags |= 0x1400;
    }

    public final void updateMarker(int delay) {
        if(elapsed >= GameWorld.animDurations[stats[1] + animIndex]) {
            switch(animIndex) {
                case 1:
                    setAnimIndex(0);
                    break;
            }
        }
    }

    /**
     * Chooses the frame by energy: full energy gives frame 0, and with four frames half energy
     * gives frame 2. The clock is set to land on that frame.
     */
    public final void drawHealthFrame(Graphics g) {
        int page = stats[1] + animIndex;
        int frameCount = GameWorld.animFrames[page][0].length;
        int frame = GameWorld.interpolate(0, frameCount, stats[6], 0, energy);
        GameWorld.drawFrame(g, pickTileFrame(page, frame * (GameWorld.animDurations[page] / frameCount), 0), screenX, screenY);
    }

    public final void onDamageType35() {
        setAnimIndex(1);
    }

    public final void startDying() {
        GameWorld.spawnEffect(47, position, null);
        setAnimIndex(2);
    }

    public final void enableFlags() {
        flags |= 0x1000;
        flags |= 0x400;
    }

    public final void attackPlayerIfOverlap() {
        // animIndex 1 never deals contact damage.
        if (1 == animIndex) {
            return;
        }
        if (!GameWorld.player.intersectsRect(position[0], position[1], stats[8], stats[9])) {
            return;
        }
        GameWorld.player.applyDamage(energy);
        clearStateAndReset();
    }

    /**
     * Clears the dead bit and 0x400, so after die the actor stays in state 1 and does nothing more
     * on contact.
     */
    public final void clearStateAndReset() {
        flags &= ~2;
        flags &= ~0x400;
        setAnimIndex(1);
        if (-1 != stats[4]) {
            GameWorld.spawnEffect(stats[4], position, null);
        }
    }

    /**
     * aiParams row 8 + actionCode - 45. patrolBossStarted is cleared, so the boss waits for spawn.
     */
    public final void initPatrol() {
        aiRow = GameWorld.aiParams[8 + actionCode - 45];
        flags |= 0x400;
        patrolBossStarted = false;
        timers = new int[3];
        GameWorld.copyVector(timers, position);
        setAnimIndex(0);
    }

    /**
     * Enables the boss and starts the fight in phase 1 with cooldown 1200. enragedMode gives
     * faster walking and retreats.
     */
    public final void spawn(boolean enragedMode) {
        setEnabled(true);
        enraged = enragedMode;
        patrolBossStarted = true;
        phase = 1;
        cooldown = 1200;
        setAnimIndex(0);
        lockOnto(GameWorld.player);
        attackCooldown = 0;
    }

    public final void updateType37(int dt) {
        if (!patrolBossStarted) {
            return;
        }
        if (reloadTimer > 0) {
            reloadTimer -= dt;
        }
        distX = Math.abs(GameWorld.player.position[0] - position[0]);
        distY = Math.abs(GameWorld.player.position[1] - position[1]);
        saveLastPosition();
        if (11 == animIndex) {
            tickDying(dt);
            return;
        }
        // Animation of the current animIndex has finished
        if (elapsed >= GameWorld.animDurations[stats[1] + animIndex]) {
            switch (animIndex) {
                // After state 3 the boss walks again in phase 1.
                case 3:
                    phase = 1;
                    cooldown = 500;
                    setAnimIndex(1);
                    break;
                case 4:
                case 6:
                    setAnimIndex(2);
                    break;
                // A third strike in the same close phase is replaced by a back hop.
                case 5:
                    if (meleeCount >= 2) {
                        startBackHop();
                        break;
                    }
                    spawnMeleeHit();
                    setAnimIndex(0);
                    speed = 0;
                    break;
                case 7:
                    // The first end of animIndex 7 moves the actor into phase 6 for 300. It then stays
                    // hidden in drawEnemy until decideState calls teleportToRetreatPoint.
                    if (6 != phase) {
                        meleeCount = 0;
                        hitCount = 0;
                        phase = 6;
                        cooldown = 300;
                        flags &= ~0x400;
                    }
                    if (!enraged && energy <= 0) {
                        setEnabled(false);
                    }
                    break;
                case 8:
                    setAnimIndex(0);
                    speed = 0;
                    break;
                // After a hit reaction the boss retreats or leaps if it can, otherwise it stands,
                // or hops back once six hits have landed.
                case 9:
                    if (!tryRetreat(false) && !tryLeap()) {
                        if (hitCount < 6) {
                            setAnimIndex(0);
                            speed = 0;
                            break;
                        }
                        startBackHop();
                    }
                    break;
                case 10:
                    aimAndFire();
                    break;
                default:
                    break;
            }
        }
        if (cooldown > 0) {
            cooldown -= dt;
        }
        if (attackCooldown > 0) {
            attackCooldown -= dt;
        }
        decideState(dt);
        // In the air it updates the jump. On the ground it jumps to dodge a player shot, except
        // while retreating or reacting to a hit.
        if (isAirborne()) {
            updateAirborne();
        } else if (7 != animIndex && checkIncomingShot() && 9 != animIndex) {
            startJump(0);
        }
        switch (phase) {
            case 0:
                checkAggro();
                break;
            case 1:
            case 2:
            case 3:
            case 4:
                patrolMove();
                break;
            case 5:
                reactToPlayer();
                break;
            case 7:
                turnAroundAtEdge();
                break;
            default:
                break;
        }
        moveAlongAngle(dt);
        // animIndex 8 and 10 skip ground and contact updates for their whole animation.
        if (8 != animIndex && 10 != animIndex) {
            applyPhysics(dt);
            resolveMove();
        }
        updateDrawPosition();
        if (0 != (flags & 0x20)) {
            checkRelease();
        }
    }

    /**
     * Switches phase by distance and cooldown. It is held off during retreat state 7 until phase 6
     * has been reached.
     */
    public final void decideState(int dt) {
        if (7 == animIndex && phase != 6) {
            return;
        }
        if (5 != phase) {
            meleeCount = 0;
            hitCount = 0;
        }
        switch (phase) {
            case 0:
                if (cooldown <= 0) {
                    phase = 1;
                    cooldown = 1200;
                    return;
                }
                break;
            case 1:
                {
                    // Within 40.0 on the x axis it stops for melee in phase 5 and state 5.
                    if (distX < 2621440) {
                        phase = 5;
                        cooldown = 2000;
                        speed = 0;
                        setAnimIndex(5);
                        return;
                    }
                    if (cooldown > 0) {
                        return;
                    }
                    // Otherwise, once cooldown is over, it retreats, or stands in state 3 for
                    // 3500, and may still leap.
                    if (!tryRetreat(true)) {
                        phase = 0;
                        cooldown = 3500;
                        speed = 0;
                        setAnimIndex(3);
                    }
                    tryLeap();
                    lockOnto(GameWorld.player);
                    return;
                }
            case 2:
                // Backing off in phase 2 ends once it is 30.0 away.
                if (distX > 1966080) {
                    phase = 1;
                    cooldown = 500;
                    speed = 0;
                    return;
                }
                break;
            case 3:
            case 4:
            case 9:
            case 10:
                if (!keepRangeToPlayer(dt)) {
                    return;
                }
                phase = 5;
                cooldown = 2000;
                speed = 0;
                return;
            case 5:
                if (!keepRangeToPlayer(dt)) {
                    return;
                }
                if (cooldown <= 0 && !tryRetreat(false) && !tryLeap()) {
                    cooldown = 2000;
                }
                break;
            case 6:
                if (cooldown <= 0) {
                    teleportToRetreatPoint();
                    return;
                }
                break;
            case 7:
                if (!grounded) {
                    return;
                }
                // once landed, continue as in phase 8
            case 8:
                if (cooldown <= 0 && keepRangeToPlayer(dt)) {
                    phase = 5;
                    cooldown = 2000;
                    return;
                }
                break;
            default:
                break;
        }
    }

    public final void drawEnemy(Graphics g) {
        if (animIndex == 2) {
            short[][] frames = GameWorld.animFrames[stats[1] + animIndex];
            // The jump sprite is chosen by facing direction and by the current jump stage
            // (jumpStage).
            GameWorld.drawFrame(g, frames[GameWorld.directionIndex(position[2], frames.length, false)][jumpStage], screenX, screenY);
            return;
        }
        if (6 != phase) {
            drawCurrentFrame(g);
        }
    }

    /**
     * 150.0 when enraged, 70.0 otherwise.
     */
    public final int getWalkSpeed() {
        if (enraged) {
            return 9830400;
        }
        return 4587520;
    }

    // Returns true when the actor is in a comfortable range of the player and may act freely.
    public final boolean keepRangeToPlayer(int dt) {
        // animIndex 2, 4 and 6 are airborne (see isAirborne), and there the actor counts as free to act.
        if (2 != animIndex && 6 != animIndex && 4 != animIndex) {
            // In player animIndex 29 and 30 the actor turns opposite to the player's facing and enters
            // phase 9.
            if (29 != GameWorld.player.animIndex && 30 != GameWorld.player.animIndex) {
                // With the player more than 100.0 below, it walks in phase 3.
                if (GameWorld.player.position[1] - position[1] > 6553600) {
                    phase = 3;
                    cooldown = 1200;
                    setAnimIndex(1);
                    return false;
                }
                // With the player more than 100.0 above, it retreats if it can, otherwise turns
                // toward open space and then walks or jumps toward the player.
                if (position[1] - GameWorld.player.position[1] > 6553600) {
                    if (4 != phase) {
                        if (tryRetreat(true)) {
                            return false;
                        }
                        if (position[0] > GameWorld.player.position[0]) {
                            position[2] = isBlockedSideways(9240576) ? 205888 : 0;
                        } else {
                            position[2] = isBlockedSideways(-9240576) ? 0 : 205888;
                        }
                    }
                    phase = 4;
                    // It walks on (animIndex 1) only when within 141 units and one walk-speed step
                    // ahead is free; otherwise it jumps toward the player.
                    if (distX < 9240576 && !isBlockedSideways(position[2] == 0 ? getWalkSpeed() : -getWalkSpeed())) {
                        setAnimIndex(1);
                    } else {
                        lockOnto(GameWorld.player);
                        startJump(0);
                    }
                    return false;
                }
                // Closer than 10.0, it backs off in phase 2, turning when the way is blocked.
                if (distX < 655360) {
                    if (2 == phase) {
                        return false;
                    }
                    phase = 2;
                    cooldown = 1200;
                    if (isBlockedSideways(position[2] == 0 ? 1966080 : -1966080)) {
                        position[2] = 0 == position[2] ? 205888 : 0;
                    }
                    setAnimIndex(1);
                    return false;
                }
                // Farther than 40.0, it approaches in phase 1.
                if (distX > 2621440) {
                    if (1 == phase) {
                        return false;
                    }
                    phase = 1;
                    cooldown = 500;
                    setAnimIndex(1);
                    lockOnto(GameWorld.player);
                    return false;
                }
                return true;
            }
            if (9 != phase) {
                position[2] = GameWorld.player.position[2] == 0 ? 205888 : 0;
                phase = 9;
                speed = getWalkSpeed();
                setAnimIndex(1);
            }
            if (distX > 2621440) {
                position[2] = position[0] > GameWorld.player.position[0] ? 205888 : 0;
            }
            if (distX > 655360 && distX < 1966080 && isBlockedAt(0, stats[9] << 1) && grounded) {
                lockOnto(GameWorld.player);
                startJump(0);
            }
            return false;
        }
        return true;
    }

    // True when the spot shifted horizontally by delta is blocked
    public final boolean isBlockedSideways(int delta) {
        if (GameWorld.isSolidAt(position[0] + delta, position[1])) {
            return true;
        }
        if (GameWorld.findActorAt(position[0] + delta, position[1], stats[8], stats[9], 8, 0) != null) {
            return true;
        }
        return false;
    }

    // True when the spot shifted by (deltaX, deltaY) is blocked
    public final boolean isBlockedAt(int deltaX, int deltaY) {
        if (GameWorld.isSolidAt(position[0] + deltaX, position[1] + deltaY)) {
            return true;
        }
        if (GameWorld.findActorAt(position[0] + deltaX, position[1] + deltaY, stats[8], stats[9], 8, 0) != null) {
            return true;
        }
        return false;
    }

    public final boolean tryLeap() {
        if (GameWorld.random(100) > 30) {
            return false;
        }
        int dir = position[2] == 0 ? 1 : -1;
        // It leaps only when random(100) is at most 30. The landing spot 120 units across and
        // 90 up must be blocked, while the spot 50 across at that height is free. If that fails,
        // the other side is tried.
        if (isBlockedAt(7864320 * dir, -5898240) && !isBlockedAt(3276800 * dir, -5898240)) {
            phase = 7;
            cooldown = 4000;
            startLongJump();
            return true;
        }
        // The other side only changes the test. startLongJump still uses the current facing
        // for its horizontal velocity.
        int opposite = -dir;
        if (isBlockedAt(7864320 * opposite, -5898240) && !isBlockedAt(3276800 * opposite, -5898240)) {
            phase = 7;
            cooldown = 4000;
            startLongJump();
            return true;
        }
        return false;
    }

    public final boolean tryRetreat(boolean randomSkip) {
        if (!enraged) {
            return false;
        }
        if (randomSkip && GameWorld.random(100) < 60) {
            return false;
        }
        GameWorld.copyVector(tmpPos, GameWorld.player.position);
        tmpPos[0] += 0 == GameWorld.player.position[2] ? -1966080 : 1966080;
        // retreatX and retreatY are stored before the spot is validated, so a failed attempt still
        // changes where teleportToRetreatPoint later moves the actor.
        retreatX = tmpPos[0];
        retreatY = tmpPos[1];
        if (GameWorld.isBlocked(tmpPos[0], tmpPos[1], stats[8], stats[9])) {
            return false;
        }
        if (GameWorld.findActorAt(tmpPos[0], tmpPos[1], stats[8], stats[9], 8, 0) != null) {
            return false;
        }
        rayEnd[0] = tmpPos[0];
        rayEnd[1] = tmpPos[1] + 6553600;
        // The retreat is accepted only when traceMove along a 100-unit downward ray from
        // the target is at least 100.
        if (traceMove(tmpPos, rayEnd, null) < 6553600) {
            return false;
        }
        speed = 0;
        setAnimIndex(7);
        return true;
    }

    /**
     * Walks, turning back when the spot one half-width ahead is blocked.
     */
    public final void patrolMove() {
        if (0 != animIndex && 1 != animIndex) {
            return;
        }
        if (0 == animIndex) {
            setAnimIndex(1);
        }
        if (isBlockedSideways(position[2] == 0 ? stats[8] : -stats[8])) {
            position[2] = position[2] == 0 ? 205888 : 0;
        }
        speed = getWalkSpeed();
    }

    /**
     * Close in, it stops, faces the player and plays state 5. In the air within 40.0 it strikes.
     */
    public final void reactToPlayer() {
        switch (animIndex) {
            case 0:
            case 1:
            case 5:
                speed = 0;
                lockOnto(GameWorld.player);
                setAnimIndex(5);
                break;
            case 2:
                if (distX < 2621440) {
                    spawnMeleeHit();
                    setAnimIndex(6);
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * At jump stage 2, without solid ground one half-width ahead at centre height, it turns around
     * in state 10 and phase 8.
     */
    public final void turnAroundAtEdge() {
        if (2 != jumpStage) {
            return;
        }
        int ahead = position[0] + (position[2] == 0 ? stats[8] : -stats[8]);
        if (GameWorld.isSolidAt(ahead, position[1])) {
            return;
        }
        position[2] = position[2] == 0 ? 205888 : 0;
        setAnimIndex(10);
        phase = 8;
        cooldown = 4000;
    }

    /**
     * Shoots when attackCooldown allows and the player is within aiRow[2]. In the air (state 2) a
     * player within 40.0 gets a melee hit first.
     */
    public final void checkAggro() {
        switch (animIndex) {
            case 0:
            case 1:
            case 3:
                if (attackCooldown <= 0 && distanceTo(GameWorld.player) < aiRow[2]) {
                    setAnimIndex(3);
                    fireAtPlayer(GameWorld.player);
                    return;
                }
                break;
            case 2:
                if (distX < 2621440) {
                    setAnimIndex(6);
                    spawnMeleeHit();
                    return;
                }
                if (attackCooldown <= 0 && distanceTo(GameWorld.player) < aiRow[2]) {
                    setAnimIndex(4);
                    fireAtPlayer(GameWorld.player);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Shoots along the facing from attach point 0. Resetting elapsed restarts the current
     * animation.
     */
    public final void fireAtPlayer(Actor target) {
        if (10 != animIndex) {
            lockOnto(target);
        }
        edgeA[0] = 0;
        edgeA[1] = 0;
        elapsed = 0;
        getAttachPoint(0, edgeA);
        GameWorld.spawnProjectile(aiRow[1], position[0] + (edgeA[0] << 16), position[1] + (edgeA[1] << 16) + stats[9], position[2], actorIndex, 0, 2048, 0, 0);
        speed = 0;
        attackCooldown = aiRow[6];
    }

    /**
     * Aims at the player with up to 17157 of random spread either way.
     */
    public final void aimAndFire() {
        if (attackCooldown > 0) {
            return;
        }
        edgeA[0] = 0;
        edgeA[1] = 0;
        // aim at the player with a random spread
        int angle = GameWorld.angleTo(GameWorld.player.position[0] - position[0], GameWorld.player.position[1] - position[1]) + (GameWorld.random(34314) - 17157);
        getAttachPoint(0, edgeA);
        GameWorld.spawnProjectile(aiRow[1], position[0] + (edgeA[0] << 16), position[1] + (edgeA[1] << 16) + stats[9], angle, actorIndex, 0, 2048, 0, 0);
        speed = 0;
        attackCooldown = aiRow[6];
    }

    /**
     * Melee is weapon 22, aimed from this actor's bottom to the player's bottom.
     */
    public final void spawnMeleeHit() {
        speed = 0;
        lockOnto(GameWorld.player);
        reloadTimer = GameWorld.shoot(this, 22, 5, GameWorld.angleTo(GameWorld.player.position[0] - position[0], GameWorld.player.position[1] + GameWorld.player.stats[9] - position[1] - stats[9]), 0, 0, reloadTimer);
        if (GameWorld.fired) {
            meleeCount++;
        }
        if (hitCount >= 6 && !tryLeap()) {
            startBackHop();
        }
    }

    /**
     * Hops away from the facing at 300.0 with a small 100.0 rise, then phase 10.
     */
    public final void startBackHop() {
        speed = 0;
        velocity[1] = -6553600;
        velocity[0] = 0 == position[2] ? -19660800 : 19660800;
        grounded = false;
        setAnimIndex(2);
        jumpStage = 0;
        phase = 10;
    }

    /**
     * Forward jump at 300.0 both up and forward.
     */
    public final void startLongJump() {
        speed = 0;
        velocity[1] = -19660800;
        velocity[0] = 0 == position[2] ? 19660800 : -19660800;
        grounded = false;
        setAnimIndex(2);
        jumpStage = 0;
    }

    /**
     * Reappears at the stored spot, visible again with 0x400, in state 8.
     */
    public final void teleportToRetreatPoint() {
        position[0] = retreatX;
        position[1] = retreatY;
        lockOnto(GameWorld.player);
        setAnimIndex(8);
        phase = 5;
        cooldown = 2000;
        flags |= 0x400;
    }

    /**
     * Jump of 445.0 upward and 280.0 forward.
     */
    public final void startJump(int stage) {
        speed = 0;
        velocity[1] = -29163520;
        velocity[0] = 0 == position[2] ? 18350080 : -18350080;
        grounded = false;
        setAnimIndex(2);
        jumpStage = stage;
    }

    public final void updateAirborne() {
        // Level with the player (within 30.0) and outside the leap and hop phases, it strikes if
        // within 40.0, or else shoots.
        if (distY < 1966080 && 7 != phase && 8 != phase && 10 != phase) {
            if (distX < 2621440) {
                spawnMeleeHit();
                setAnimIndex(6);
                phase = 5;
                cooldown = 2000;
            } else if (phase != 0 || attackCooldown <= 0) {
                fireAtPlayer(GameWorld.player);
                setAnimIndex(4);
                phase = 0;
                cooldown = 3500;
            }
        }
        // jump animation stages: rise, apex, fall, land, recover
        switch (jumpStage) {
            case 0:
                if (elapsed > 100) {
                    jumpStage = 1;
                }
                break;
            case 1:
                if (velocity[1] >= 0) {
                    jumpStage = 2;
                    elapsed = 0;
                }
                break;
            case 2:
                if (elapsed > 100) {
                    jumpStage = 3;
                }
                break;
            case 3:
                if (grounded) {
                    jumpStage = 4;
                    elapsed = 0;
                }
                break;
            case 4:
                if (elapsed > 100) {
                    jumpStage = 5;
                    elapsed = 0;
                }
                break;
            case 5:
                if (elapsed > 100) {
                    setAnimIndex(0);
                    speed = 0;
                    velocity[1] = 0;
                    velocity[0] = 0;
                }
                break;
            default:
                break;
        }
    }

    public final boolean isAirborne() {
        if (animIndex != 2 && animIndex != 4 && animIndex != 6) {
            return false;
        }
        return true;
    }

    // Looks for a player projectile whose path crosses this actor
    public final boolean checkIncomingShot() {
        for (int slot = 0; slot < GameWorld.shotTable.length; slot++) {
            int[] entry = GameWorld.shotTable[slot];
            // Only live player shots at least 70.0 away on the x axis count. Each path is extended
            // by its entry[4] and entry[5] step scaled by 15.625.
            if (entry[7] != -1 && entry[6] == GameWorld.player.actorIndex && Math.abs(entry[0] - position[0]) >= 4587520) {
                edgeA[0] = entry[0];
                edgeA[1] = entry[1];
                edgeB[0] = entry[0] + GameWorld.mul(entry[4], 1024000);
                edgeB[1] = entry[1] + GameWorld.mul(entry[5], 1024000);
                if (crossesSegment(edgeA, edgeB)) {
                    if (!tryRetreat(true)) {
                        return true;
                    }
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * Bounding-box test of the segment against the vertical strip from this actor's top, y minus
     * stats[9], to its centre y.
     */
    public final boolean crossesSegment(int[] endA, int[] endB) {
        int bottom = position[1];
        int top = position[1] - stats[9];
        int x = position[0];
        if (x < endA[0] && x < endB[0] || x > endA[0] && x > endB[0]) {
            return false;
        }
        if (Math.min(endA[1], endB[1]) >= bottom) {
            return false;
        }
        if (Math.max(endA[1], endB[1]) <= top) {
            return false;
        }
        return true;
    }

    public final void onDamageType37(int dmg) {
        if (10 == phase) {
            return;
        }
        speed = 0;
        velocity[0] = 0;
        velocity[1] = 0;
        if (7 != animIndex) {
            setAnimIndex(9);
        }
        lockOnto(GameWorld.player);
        if (8 == phase) {
            cooldown = 0;
        }
        // Six hits (hitCount >= 6) make spawnMeleeHit and animIndex 9 fall back to startBackHop.
        hitCount++;
    }

    /**
     * Enraged bosses play state 11, which tickDying ends. Others play state 7, which disables them
     * when it ends with energy spent.
     */
    public final void startRecover() {
        cooldown = 2000;
        setAnimIndex(enraged ? 11 : 7);
        GameWorld.counters[3]++;
    }

    /**
     * 0x100000 keeps it updating after death. Four shields start at 2000 each, a quarter turn
     * apart, and the boss enters at 160.0 along 308832 in phase 1.
     */
    public final void initShieldBoss() {
        flags |= 0x100000;
        stats[3] = 2;
        position[2] = 308832;
        speed = 10485760;
        for (int index = 0; index < shieldHealth.length; index++) {
            shieldHealth[index] = 2000;
            shieldAngles[index] = index * 102944;
        }
        setAnimIndex(1);
        hitShield = -1;
        shieldTurnState = 0;
        phase = 1;
    }

    public final void updateShieldBoss(int dt) {
        if (reloadTimer > 0) {
            reloadTimer -= dt;
        }
        if (phaseTimer > 0) {
            phaseTimer -= dt;
        }
        switch (phase) {
            // Phase 1 moves with the camera locked until the boss is above groundLine with no
            // ground 80 pixels below, then goes to phase 2.
            case 1:
                GameWorld.lockCamera(1);
                moveAlongAngle(dt);
                updateDrawPosition();
                if (screenY < GameWorld.groundLine && !GameWorld.hasGroundAt(screenX, screenY + 80)) {
                    flags |= 0x400;
                    position[2] = 102944;
                    speed = 1310720;
                    phase = 2;
                    stats[3] = 0;
                    GameWorld.resetBoss();
                    GameWorld.lockCamera(0);
                }
                return;
            // Phase 2 waits for ground 50 pixels above its draw point, then starts strafing in
            // phase 3.
            case 2:
                if (GameWorld.hasGroundAt(screenX, screenY - 50)) {
                    startDrop();
                }
                break;
            case 5:
                moveAlongAngle(dt);
                updateDrawPosition();
                if (screenY < GameWorld.groundLine && !GameWorld.hasGroundAt(screenX, screenY + 80)) {
                    GameWorld.spawnEffect(64, position, null);
                    setAnimIndex(4);
                    phase = 7;
                    speed = 0;
                }
                break;
            // After death (phase 6) it drifts until cooldown runs out, then leaves at 120.0 in
            // phase 5 until phase 7 ends it.
            case 6:
                moveAlongAngle(dt);
                updateDrawPosition();
                cooldown -= dt;
                if (cooldown < 0) {
                    phase = 5;
                    speed = 7864320;
                }
                break;
            case 7:
                return;
            default:
                // In phases 0, 3 and 4 the height is pinned 102 units above scrollBody, which
                // must be set by then.
                position[1] = scrollBody.position[1] - 6684672;
                break;
        }
        if (elapsed >= GameWorld.animDurations[stats[1] + animIndex]) {
            switch (animIndex) {
                case 2:
                    setAnimIndex(3 == phase ? 1 : 0);
                    break;
                default:
                    break;
            }
        }
        switch (phase) {
            case 3:
                {
                    // phaseTimer counts down by dt as the timer for phases 3 and 4, set to 10000
                    // by startDrop and 6000 by startFall.
                    if (phaseTimer <= 0) {
                        startFall();
                        break;
                    }
                    moveAlongAngle(dt);
                    // turn around near the edges of the view
                    if (position[0] < GameWorld.viewCenterX - GameWorld.viewWidth / 2 + 2621440) {
                        position[2] = 0;
                    } else if (position[0] > GameWorld.viewCenterX + GameWorld.viewWidth / 2 - 2621440) {
                        position[2] = 205888;
                    }
                    getAttachPoint(0, anchorPoint);
                    // leadDistance's result is subtracted from the target height, raising the
                    // aim point above the player's top.
                    int elevation = leadDistance(Math.abs(anchorPoint[0] - GameWorld.player.position[0]), Math.abs(anchorPoint[1] - (GameWorld.player.position[1] - GameWorld.player.stats[9])),
                            GameWorld.weaponParams[24][2], 7864320);
                    endPos[0] = GameWorld.player.position[0];
                    endPos[1] = GameWorld.player.position[1] - GameWorld.player.stats[9] - elevation;
                    reloadTimer = GameWorld.shootAt(this, 16, animIndex, endPos, 0, reloadTimer);
                    break;
                }
            case 4:
                moveAlongAngle(dt);
                if (position[0] < GameWorld.viewCenterX - GameWorld.viewWidth / 2 + 2621440) {
                    position[2] = 0;
                } else if (position[0] > GameWorld.viewCenterX + GameWorld.viewWidth / 2 - 2621440) {
                    position[2] = 205888;
                }
                if (phaseTimer <= 0) {
                    startDrop();
                    break;
                }
                if (reloadTimer <= 0) {
                    reloadTimer = GameWorld.shoot(this, 20, animIndex, 102944, 0, 0, reloadTimer);
                }
                break;
            default:
                break;
        }
        // shield rotation: start when a lost shield sits at the quarter turn, then rotate a quarter turn
        switch (shieldTurnState) {
            case 0:
                {
                    for (int index = 0; index < shieldHealth.length; index++) {
                        if (shieldHealth[index] <= 0 && 102944 == shieldAngles[index]) {
                            shieldTurnState = 1;
                            shieldTurnTime = GameWorld.animDurations[135];
                            break;
                        }
                    }
                    break;
                }
            case 1:
                {
                    shieldTurnTime -= dt;
                    if (shieldTurnTime <= 0) {
                        shieldTurnTime = 0;
                        shieldTurnState = 0;
                    }
                    // The rotation lasts animDurations[135] and must be nonzero. The step is a
                    // quarter turn divided by that duration, truncated: a duration of 400 gives
                    // 102944 / 400 = 257 per dt unit.
                    int step = 102944 / GameWorld.animDurations[135];
                    for (int index = 0; index < shieldHealth.length; index++) {
                        shieldAngles[index] = GameWorld.normalizeAngle(shieldAngles[index] + step * dt);
                        if (0 == shieldTurnTime) {
                            // On the last tick each angle is rounded to the nearest multiple of
                            // 102944. This keeps the shields on the quarter-turn grid that the
                            // shieldTurnState 0 test above compares against.
                            shieldAngles[index] = GameWorld.normalizeAngle((shieldAngles[index] + 51472) / 102944 * 102944);
                        }
                    }
                    break;
                }
            default:
                break;
        }
        for (int index = 0; index < flashTimers.length; index++) {
            flashTimers[index] = Math.max(0, flashTimers[index] - dt);
        }
        // A player within 40.0 of the centre loses 800 per 1024 units.
        if (findClosestPoint(GameWorld.player.position, GameWorld.player.position, null, 2621440)) {
            GameWorld.player.applyDamage(800 * dt >> 10);
        }
        updateDrawPosition();
    }

    // Sets hitShield to the hit shield index, -2 for a body hit, -1 for a miss
    public final boolean checkShotHit(int[] start, int[] end, int[] result) {
        // Shields are hit by shots ending within 40.0 whose angle from the centre lies within
        // 51472 of a live shield. The body is hit by shots ending within 30.0.
        hitShield = -1;
        if (canShoot()) {
            GameWorld.subtract(rayEnd, end, position);
            if (findClosestPoint(start, end, result, 2621440)) {
                int angle = GameWorld.angleTo(rayEnd[0], rayEnd[1]);
                for (int index = 0; index < shieldHealth.length; index++) {
                    if (shieldHealth[index] > 0 && Math.abs(GameWorld.angleDelta(angle, shieldAngles[index])) <= 51472) {
                        hitShield = index;
                        return true;
                    }
                }
            }
        }
        if (findClosestPoint(start, end, result, 1966080)) {
            hitShield = -2;
            return true;
        }
        return false;
    }

    /**
     * Below phase 4 each live shield draws from animation 135, or 136 while flashing, at its
     * angle.
     */
    public final void drawWithShields(Graphics g) {
        if (phase < 4) {
            for (int index = 0; index < shieldHealth.length; index++) {
                if (shieldHealth[index] > 0) {
                    GameWorld.drawFrame(g, pickTileFrame(flashTimers[index] > 0 ? 136 : 135, 0, shieldAngles[index]), screenX, screenY);
                }
            }
        }
        drawCurrentFrame(g);
    }

    /**
     * Shield hits give back the energy that hit took and damage the shield instead. Body hits (-2)
     * play state 2 and keep the damage.
     */
    public final void applyShotDamage(int damage) {
        if (-2 == hitShield) {
            setAnimIndex(2);
            return;
        }
        if (hitShield > -1) {
            energy += damage;
            shieldHealth[hitShield] -= damage;
            flashTimers[hitShield] = GameWorld.animDurations[136];
        }
    }

    /**
     * On death: effect 61, state 3, and phase 6 drifting at 13.0 for 1250 before leaving.
     */
    public final void startSummon() {
        GameWorld.spawnEffect(61, position, this);
        setAnimIndex(3);
        phase = 6;
        cooldown = 1250;
        speed = 851968;
        position[2] = 308832;
        GameWorld.counters[3]++;
    }

    public final boolean canShoot() {
        if (phase < 4) {
            return true;
        }
        return false;
    }

    /**
     * Phase 3 strafes for 10000, starting in a random direction.
     */
    public final void startDrop() {
        setAnimIndex(1);
        phase = 3;
        position[2] = GameWorld.random(2) * 205888;
        phaseTimer = 10000;
    }

    public final void startFall() {
        phase = 4;
        phaseTimer = 6000;
    }

    /**
     * In phase 1 the sink offset is moved by (-44.0, 32.0).
     */
    public final void shiftTmpPos() {
        if (phase == 1) {
            tmpPos[0] -= 2883584;
            tmpPos[1] += 2097152;
        }
    }

    public final boolean isNotSpecial() {
        if (4 != animIndex) {
            return true;
        }
        return false;
    }

    /**
     * Becomes GameWorld.boss with two gun slots and two beam slots that updatePhases fills on its
     * first update.
     */
    public final void register() {
        speed = 2621440;
        phase = 0;
        flags |= 0x600;
        GameWorld.boss = this;
        gunParts = new Actor[2];
        beamParts = new Actor[2];
    }

    public final void clearChildren() {
        gunParts = null;
        beamParts = null;
    }

    public void updatePhases(int dt) {
        switch (phase) {
            case 0:
                gunParts[0] = GameWorld.findFirstWithCode(49);
                gunParts[0].attachToSide(0);
                // The search starts one past the first match's actorIndex value. Direction 0 places a
                // part left of the boss and 1 places it right.
                gunParts[1] = GameWorld.findNextWithCode(49, gunParts[0].actorIndex + 1);
                gunParts[1].attachToSide(1);
                beamParts[0] = GameWorld.findFirstWithCode(50);
                beamParts[0].attachToSide(0);
                beamParts[1] = GameWorld.findNextWithCode(50, beamParts[0].actorIndex + 1);
                beamParts[1].attachToSide(1);
                // The full energy is twice a gun part's plus twice a beam part's, and from then on
                // it tracks the parts' sum.
                stats[6] = (gunParts[0].stats[6] << 1) + (beamParts[0].stats[6] << 1);
                energy = stats[6];
                activateGunParts();
                phase = 1;
                return;
            case 1:
                break;
            case 2:
                // Phases 2 and 3 alternate on elapsed, 8000 then 4000. Entering 3 clears 0x400 and
                // sets 0x200000 on every part, and entering 2 reverses that. Phase 1 has no timer
                // and lasts until onPartDestroyed.
                if (elapsed >= 8000) {
                    phase = 3;
                    for (int i = 0; i < beamParts.length; i++) {
                        beamParts[i].setExposed(false);
                    }
                    for (int i = 0; i < gunParts.length; i++) {
                        gunParts[i].setExposed(false);
                    }
                    flags &= ~0x400;
                    setAnimIndex(1);
                }
                break;
            case 3:
                if (elapsed >= 4000) {
                    phase = 2;
                    for (int i = 0; i < beamParts.length; i++) {
                        beamParts[i].setExposed(true);
                    }
                    for (int i = 0; i < gunParts.length; i++) {
                        gunParts[i].setExposed(true);
                    }
                    flags |= 0x400;
                    setAnimIndex(0);
                }
                break;
        }
        updateSpawnTimer(dt);
        sumEnergy();
        updateBossMovement(dt);
        updateDrawPosition();
    }

    /**
     * Sets energy to 1000000000 and clears the dead bit. updatePhases then replaces energy with
     * the parts' sum.
     */
    public void markDead() {
        energy = 1000000000;
        flags &= ~2;
        GameWorld.counters[3]++;
    }

    public void onPartDestroyed(int partCode) {
        // cooldown is incremented for each destroyed part.
        cooldown++;
        switch (partCode) {
            case 49:
                if (!gunParts[0].isAttacking() && !gunParts[1].isAttacking()) {
                    phase = 2;
                    switchToBeamParts();
                }
                break;
            case 50:
                if (!beamParts[0].isAttacking() && !beamParts[1].isAttacking()) {
                    // Launch waits 300 before moving. updateBossMovement removes the boss once
                    // position[1] + stats[9] goes negative.
                    phase = 4;
                    cooldown = 300;
                    position[2] = 308832;
                    speed = 2293760;
                    setAnimIndex(2);
                }
                break;
        }
    }

    /**
     * Bounces between the view edges inset by its half-width.
     */
    public void updateBossMovement(int dt) {
        if (4 == phase) { // Launch
            cooldown -= dt;
            if (cooldown > 0) {
                return;
            }
            moveAlongAngle(dt);
            if (position[1] + stats[9] < 0) {
                GameWorld.removeActor(actorIndex);
            }
            return;
        }
        int bounce = stats[8];
        if (position[0] < GameWorld.viewCenterX - GameWorld.viewWidth / 2 + bounce) {
            position[2] = 0;
        } else if (position[0] > GameWorld.viewCenterX + GameWorld.viewWidth / 2 - bounce) {
            position[2] = 205888;
        }
        moveAlongAngle(dt);
    }

    public void updateSpawnTimer(int delta) {
        if (phase != 2 && phase != 3) {
            return;
        }
        droneTimer -= delta;
        // droneTimer serves as the spawn countdown here and reloads to 2500 plus random(1000). A null
        // result just skips this spawn until the next countdown.
        if (droneTimer < 0) {
            droneTimer = 2500 + GameWorld.random(1000);
            Actor spawned = GameWorld.obtainFreeActor(40);
            if (null != spawned) {
                spawned.restart();
                spawned.setEnabled(true);
            }
        }
    }

    public void sumEnergy() {
        energy = gunParts[0].energy + gunParts[1].energy + beamParts[0].energy + beamParts[1].energy;
    }

    public void activateGunParts() {
        gunParts[0].setPartActive(true);
        gunParts[1].setPartActive(true);
    }

    public void switchToBeamParts() {
        gunParts[0].setPartActive(false);
        gunParts[1].setPartActive(false);
        beamParts[0].setPartActive(true);
        beamParts[1].setPartActive(true);
    }

    public boolean isRetreating() {
        if (phase == 3) {
            return true;
        } else {
            return false;
        }
    }

    public void initPlacement() {
        flags |= 0x400;
        speed = 1966080;
        int width = GameWorld.frameWidth(currentFrameIndex()) << 16;
        // Travel distance before updateDrone disables the actor. It starts one frame width left
        // of the view and must cross the view plus two frame widths, which takes it fully past the
        // right edge. The frame width is shifted into 16.16 to match positions.
        cooldown = GameWorld.viewWidth + 2 * width;
        position[0] = GameWorld.viewCenterX - GameWorld.viewWidth / 2 - width;
        position[1] = GameWorld.viewCenterY - GameWorld.viewHeight / 4 - GameWorld.random(655360);
        saveLastPosition();
    }

    public void updateDrone(int dt) {
        // Both y values follow scrollBody.cooldown so the arc's base moves with it.
        position[1] += scrollBody.cooldown;
        lastPosition[1] += scrollBody.cooldown;
        // dt * speed is an int product. With speed 1966080 it overflows once dt passes about 1092.
        position[0] += dt * speed >> 10;
        int travelled = position[0] - lastPosition[0];
        // The arc offset is recomputed each frame from the horizontal distance travelled, and
        // travelled reaching cooldown ends the pass.
        position[1] = lastPosition[1] + GameWorld.arcOffset(travelled, cooldown, 2621440);
        if (travelled >= cooldown) {
            setEnabled(false);
            return;
        }
        if (reloadTimer > 0) {
            reloadTimer -= dt;
        }
        // shootAt returns the new reloadTimer, which is fed back in next frame.
        reloadTimer = GameWorld.shootAt(this, 17, animIndex, GameWorld.player.position, 0, reloadTimer);
        updateDrawPosition();
    }

    public void despawn() {
        GameWorld.spawnEffect(22, position, null);
        setEnabled(false);
        GameWorld.counters[3]++;
    }

    /**
     * Part setup for type 41: facing 102944 and idle phase 0 until the boss attaches it.
     */
    public void resetState() {
        position[2] = 102944;
        phase = 0;
    }

    /**
     * pathProgress stores the side, 0 left and 1 right, which also selects the frame row in
     * currentFrame.
     */
    public void attachToSide(int side) {
        pathProgress = side;
        updatePositionFromOwner();
        setEnabled(true);
    }

    /**
     * Active parts can be hit (0x400) and attack in phase 1.
     */
    public void setPartActive(boolean active) {
        if (active) {
            flags |= 0x400;
            phase = 1;
            setAnimIndex(1);
        } else {
            flags &= ~0x400;
            phase = 0;
        }
    }

    /**
     * Places the part just outside the boss's box on its side, 4.0 below the boss's centre.
     */
    public void updatePositionFromOwner() {
        switch (pathProgress) {
            case 0:
                position[0] = GameWorld.boss.position[0] - GameWorld.boss.stats[8] - stats[8];
                break;
            case 1:
                position[0] = GameWorld.boss.position[0] + GameWorld.boss.stats[8] + stats[8];
                break;
            default:
                break;
        }
        position[1] = GameWorld.boss.position[1] + 262144;
    }

    public void updateAttack(int dt) {
        if (elapsed >= GameWorld.animDurations[stats[1] + animIndex]) {
            switch (animIndex) {
                case 2:
                case 3:
                    setAnimIndex(1);
                    break;
                default:
                    break;
            }
        }
        updatePositionFromOwner();
        updateDrawPosition();
        if (0 == phase || 4 == animIndex) {
            return;
        }
        if (reloadTimer > 0) {
            reloadTimer -= dt;
        }
        switch (actionCode) {
            // Gun parts fire weapon 18 along their facing whenever shoot allows.
            case 49:
                setAnimIndex(2);
                reloadTimer = GameWorld.shoot(this, 18, animIndex, position[2], muzzlePoint(), 0, reloadTimer);
                break;
            case 50:
                if (GameWorld.boss.isRetreating()) {
                    return;
                }
                // This is the same condition paintFrame draws with. The effect runs only in the
                // last 2000 before reloadTimer reloads to 4000, so keep both places in step.
                if (reloadTimer < 2000 && isAttacking()) {
                    GameWorld.updateAttachedEffect(dt, this, 148, 800);
                }
                if (reloadTimer <= 0) {
                    reloadTimer = 4000;
                }
                break;
        }
    }

    public void paintFrame(Graphics g) {
        GameWorld.drawFrame(g, currentFrame(stats[1] + animIndex), screenX, screenY);
        if (50 == actionCode && isAttacking() && !GameWorld.boss.isRetreating() && reloadTimer < 2000) {
            GameWorld.drawAttachedEffect(g, this, 148, muzzlePoint());
        }
    }

    public void passDamageToBoss(int damage) {
        // Once energy has gone negative, only what this part actually absorbed reaches the boss:
        // damage = 50 with energy -20 passes 30.
        GameWorld.boss.hit(energy < 0 ? damage + energy : damage, -1);
        setAnimIndex(3);
    }

    /**
     * Beam parts stay marked dead. Gun parts clear dead and 0x400 and remain in state 4.
     */
    public void destroy() {
        if (-1 != stats[4]) {
            GameWorld.spawnEffect(stats[4], position, null);
        }
        setAnimIndex(4);
        phase = 0;
        GameWorld.boss.onPartDestroyed(actionCode);
        if (50 != actionCode) {
            flags &= ~2;
            flags &= ~0x400;
        }
    }

    /**
     * Exposed parts can be hit again only while attacking, and their reload restarts at 4000.
     * Covered parts draw only their icon.
     */
    public void setExposed(boolean exposed) {
        if (exposed) {
            if (isAttacking()) {
                flags |= 0x400;
            }
            flags &= ~0x200000;
            reloadTimer = 4000;
        } else {
            flags &= ~0x400;
            flags |= 0x200000;
        }
    }

    public int currentFrame(int anim) {
        short dur = GameWorld.animDurations[anim];
        short[][] seqAll = GameWorld.animFrames[anim];
        // Empty tables return -1 instead of indexing an empty array. pathProgress 0 uses the first
        // sequence and any other value uses the second.
        if (seqAll.length == 0) {
            return -1;
        }
        short[] seq = seqAll[pathProgress == 0 ? 0 : 1];
        if (seq.length == 0) {
            return -1;
        }
        return seq[(elapsed * seq.length / dur) % seq.length];
    }

    /**
     * Muzzle 4 for either side, 0 otherwise.
     */
    public int muzzlePoint() {
        switch (pathProgress) {
            case 0:
                return 4;
            case 1:
                return 4;
            default:
                return 0;
        }
    }

    public boolean isAttacking() {
        if (1 == phase) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * aiParams row 10 + actionCode - 58. The boss starts 105.0 below its path's first point and
     * stays disabled until startBossIntro.
     */
    public void initLaserBoss() {
        aiRow = GameWorld.aiParams[10 + actionCode - 58];
        flags |= 0x100400;
        GameWorld.boss = this;
        laserBossStarted = false;
        timers = new int[5];
        startPath();
        GameWorld.pointOnPath(position, pathNodes, 0);
        position[1] += 6881280;
        updateDrawPosition();
        setAnimIndex(0);
    }

    /**
     * Enables the boss in phase 8 with its sweep starting at 51472 in steps of 25736, armed.
     */
    public void startBossIntro() {
        setEnabled(true);
        laserBossStarted = true;
        cooldown = 1500;
        phase = 8;
        sweepAngle = 51472;
        sweepStep = 25736;
        setAnimIndex(0);
        shotTimer = 0;
        armed = true;
        armedOverlayTime = 0;
    }

    /**
     * Phases follow advanceStateTimer: 0 sweeps, 1 fires the beam, 2 walks, 3 aims, 4 to 8 slide,
     * and 9 follows a launch path before leaving.
     */
    public void updateLaserBoss(int dt) {
        if (!laserBossStarted) {
            return;
        }
        if (armed) {
            armedOverlayTime += dt;
        }
        saveLastPosition();
        if (elapsed >= GameWorld.animDurations[stats[1] + animIndex]) {
            switch (animIndex) {
                case 3:
                case 6:
                    setAnimIndex(1);
                    break;
                case 4:
                case 5:
                case 7:
                    setAnimIndex(2);
                    break;
                case 10:
                    setEnabled(false);
                    break;
            }
        }
        if (animIndex == 10) {
            return;
        }
        if (cooldown > 0) {
            cooldown -= dt;
        }
        if (reloadTimer > 0) {
            reloadTimer -= dt;
        }
        if (shotTimer > 0) {
            shotTimer -= dt;
        }
        advanceStateTimer();
        if (9 != phase) {
            speed = aiRow[0];
        }
        switch (phase) {
            case 0:
                if (shotTimer <= 0) {
                    updateFiring(dt);
                } else {
                    updateWalk(dt);
                }
                break;
            case 1:
                updateShoot(dt);
                break;
            case 2:
                updateWalk(dt);
                break;
            case 3:
                updateFiring(dt);
                break;
            case 4:
            case 5:
            case 6:
            case 8:
                updateSlide(dt);
                break;
            case 9:
                // Once the path ends, animIndex 10 plays its animation and then disables the actor.
                // updateLaserBoss returns early throughout animIndex 10.
                if (!followPath(dt)) {
                    cooldown = 2000;
                    setAnimIndex(10);
                    GameWorld.triggerEvent(5, 0, 0);
                    speed = 0;
                }
                break;
        }
        updateDrawPosition();
    }

    /**
     * The beam box spans from screenY down to floorY at x timers[0], half a frame wide.
     */
    public boolean beamHitsPlayer() {
        int frame = pickTileFrame(176, 0, 0);
        int halfHeight = GameWorld.floorY - screenY >> 1;
        int halfWidth = GameWorld.frameWidth(frame) >> 1;
        return GameWorld.player.intersectsRect(timers[0], screenY + halfHeight << 16, halfWidth << 16, halfHeight << 16);
    }

    /**
     * Entering state 4 sets the beam once: x and top from attach point 5, and the bottom at the
     * first obstacle below, snapped to a tile boundary. An impact effect appears after 200.
     */
    public void updateShoot(int dt) {
        if (animIndex != 4) {
            setAnimIndex(4);
            getAttachPoint(5, tmpPos);
            tmpPos[0] = (tmpPos[0] << 16) + position[0];
            tmpPos[1] = (tmpPos[1] << 16) + position[1];
            rayEnd[0] = tmpPos[0];
            rayEnd[1] = Integer.MAX_VALUE;
            timers[0] = tmpPos[0];
            timers[1] = tmpPos[1] + stats[9];
            GameWorld.castRay(tmpPos, rayEnd, null);
            GameWorld.rayHit[1] = GameWorld.rayHit[1] / GameWorld.tileSize * GameWorld.tileSize;
            timers[2] = GameWorld.rayHit[1];
            timers[3] = 200;
        }
        if (timers[3] > 0) {
            timers[3] -= dt;
            if (timers[3] <= 0) {
                tmpPos[0] = timers[0];
                tmpPos[1] = timers[2];
                if (-1 != stats[4]) {
                    GameWorld.spawnEffect(stats[4], tmpPos, null);
                }
            }
        }
        if (beamHitsPlayer()) {
            // Damage scales with frame time and is never below 1: dt = 50 gives 5000 >> 10 = 4,
            // plus 1.
            GameWorld.player.applyDamage((100 * dt >> 10) + 1);
        }
    }

    public void advanceStateTimer() {
        if (cooldown > 0) {
            return;
        }
        // Cycle: 0 goes to 1 for 300, 1 and 8 go to 0 for 2000, 2, 4 and 6 go to 3 for 500, 3 goes
        // to 2 for 3000, and 5 goes to 7 in state 2.
        switch (phase) {
            case 0:
                phase = 1;
                cooldown = 300;
                break;
            case 1:
            case 8:
                phase = 0;
                cooldown = 2000;
                break;
            case 2:
            case 4:
            case 6:
                phase = 3;
                cooldown = 500;
                // Toggles each pass, so updateFiring alternates between aiming at the player (0) and
                // firing along the heading (1).
                timers[4] = timers[4] == 1 ? 0 : 1;
                break;
            case 3:
                phase = 2;
                cooldown = 3000;
                break;
            case 5:
                phase = 7;
                setAnimIndex(2);
                break;
        }
    }

    public void paintBoss(Graphics g) {
        drawCurrentFrame(g);
        if (armed) {
            short overlayDuration = GameWorld.animDurations[stats[1] + 11];
            // Wraps armedOverlayTime into 0..overlayDuration-1 by subtraction. overlayDuration must
            // be positive or this loop never ends.
            while (overlayDuration <= armedOverlayTime) {
                armedOverlayTime -= overlayDuration;
            }
            GameWorld.drawFrame(g, pickTileFrame(stats[1] + 11, armedOverlayTime, position[2]), screenX, screenY);
        }
        if (animIndex == 4) {
            int frame = pickTileFrame(176, 0, 0);
            short tile = GameWorld.frameHeight(frame);
            int x = timers[0] >> 16;
            int ya = timers[1] >> 16;
            int yb = timers[2] >> 16;
            for (int y = ya; y <= yb; y += tile) {
                GameWorld.drawFrame(g, frame, x, y);
            }
        }
    }

    /**
     * Ignored once the boss is dead. Otherwise it slides for 500 in phase 5.
     */
    public void enterStun() {
        if (0 != (flags & 2)) {
            return;
        }
        setAnimIndex(8);
        phase = 5;
        cooldown = 500;
    }

    /**
     * Ignored once the boss is dead. Otherwise it slides for 500 in phase 6.
     */
    public void enterFlee() {
        if (0 != (flags & 2)) {
            return;
        }
        setAnimIndex(9);
        phase = 6;
        cooldown = 500;
    }

    /**
     * Loops its path. When not armed it walks 105.0 lower.
     */
    public void updateWalk(int dt) {
        if (!followPath(dt)) {
            startPath();
            return;
        }
        if (!armed) {
            position[1] += 6881280;
        }
    }

    /**
     * In phase 0 shots sweep between 51472 and 154416 in steps of 25736. Otherwise the boss faces
     * the player and alternates aimed and straight shots by timers[4].
     */
    public void updateFiring(int dt) {
        shotTimer -= dt;
        if (shotTimer > 0) {
            return;
        }
        if (0 == phase) {
            setAnimIndex(5);
            elapsed = 0;
            fireProjectile(sweepAngle);
            sweepAngle += sweepStep;
            if (sweepAngle == 51472 || sweepAngle == 154416) {
                sweepStep = -sweepStep;
            }
        } else {
            setAnimIndex(3);
            elapsed = 0;
            setFacingFrom(GameWorld.player.position);
            fireProjectile(timers[4] == 0 ? GameWorld.angleTo(GameWorld.player.position[0] - position[0], GameWorld.player.position[1] - position[1] + GameWorld.player.stats[9]) : position[2]);
        }
        shotTimer = aiRow[6];
    }

    public void fireProjectile(int angle) {
        edgeA[0] = 0;
        edgeA[1] = 0;
        getAttachPoint(0, edgeA);
        GameWorld.spawnProjectile(aiRow[1], position[0] + (edgeA[0] << 16), position[1] + (edgeA[1] << 16) + stats[9], angle, actorIndex, 0, 2048, 0, 0);
    }

    public void updateSlide(int dt) {
        int duration = 1;
        switch (phase) {
            case 8:
                setAnimIndex(8);
                // falls through
            case 4:
                duration = 1500;
                break;
            case 5:
                duration = 500;
                break;
            case 6:
                duration = 500;
                break;
        }
        // (dt << 16) / duration is the share of the slide elapsed this frame in 16.16, so a full
        // duration moves 6881280 in total. With dt = 50 and duration 500 the share is 6553, about a
        // tenth. Phases 5 and 8 move by the negative offset, the rest by its opposite.
        int offset = (-GameWorld.mul((dt << 16) / duration, 6881280));
        position[1] += 5 != phase && 8 != phase ? -offset : offset;
    }

    /**
     * Disarming plays state 9 and slides for 1500 in phase 4.
     */
    public void setArmed(boolean b) {
        armed = b;
        if (!b) {
            setAnimIndex(9);
            phase = 4;
            cooldown = 1500;
        }
    }

    public void launchTo(int wx, int wy) {
        int[][] path = new int[2][5];
        path[0][0] = position[0];
        path[0][1] = position[1];
        path[1][0] = wx << 16;
        // The target y has stats[9] taken off, so position[1] + stats[9] ends at wy.
        path[1][1] = (wy << 16) - stats[9];
        GameWorld.computePath(path);
        speed = 3276800;
        setAnimIndex(1);
        phase = 9;
        setPathPoints(path);
    }

    /**
     * While armed, damage is given back, so the boss loses no energy.
     */
    public void onLaserBossHit(int damage) {
        if (1 == animIndex) {
            setAnimIndex(6);
        }
        if (2 == animIndex) {
            setAnimIndex(7);
        }
        if (armed) {
            energy += damage;
        }
    }

    /**
     * Needs companion to be set. It moves the companion to phase 6 and state 5 and raises event 4.
     */
    public void onCaptured() {
        GameWorld.counters[3]++;
        companion.phase = 6;
        companion.setAnimIndex(5);
        GameWorld.triggerEvent(4, 0, 0);
    }

    public void initCompanion() {
        // companion is static, so only one actor of this kind is tracked. onCaptured requires it to
        // be set.
        companion = this;
        flags |= 0x408;
        pathProgress = 2;
        timers = new int[4];
        timers[3] = -1;
        setAnimIndex(0);
        phase = 0;
    }

    public void releaseCompanion() {
        companion = null;
    }

    public void updateFight(int dt) {
        if (elapsed >= GameWorld.animDurations[stats[1] + animIndex]) {
            switch (animIndex) {
                case 2:
                    setAnimIndex(0);
                    break;
                case 4:
                    setAnimIndex(5);
                    break;
                case 6:
                    setAnimIndex(7);
                    break;
                // When state 7 ends, the companion returns to state 5, enters phase 2 for 1000 and
                // traces its ray.
                case 7:
                    setAnimIndex(5);
                    if (6 == animIndex) {
                        break;
                    }
                    phase = 2;
                    cooldown = 1000;
                    computeRay();
                    break;
            }
        }
        updateTimers(dt);
        if (2 == phase) {
            updateTrail(dt);
        }
        saveLastPosition();
        applyPhysics(dt);
        resolveMove();
        // Landing on a tile in phase 0 moves to phase 1 and clears bit 8.
        if (1 == blockKind && 0 == phase) {
            phase = 1;
            flags &= ~8;
        }
        timers[3] = 2 == blockKind ? contactIndex : -1;
        updateDrawPosition();
    }

    /**
     * Phase timeline: 2 moves to 3 and makes the boss flee, 3 moves to 4 in state 6, and 4 stuns
     * the boss and then waits with the largest int. Phase 5 returns to state 4.
     */
    public void updateTimers(int dt) {
        cooldown -= dt;
        if (cooldown > 0) {
            return;
        }
        switch (phase) {
            case 2:
                phase = 3;
                cooldown = 4000;
                GameWorld.boss.enterFlee();
                break;
            case 3:
                setAnimIndex(6);
                phase = 4;
                cooldown = 800;
                break;
            case 4:
                GameWorld.boss.enterStun();
                cooldown = Integer.MAX_VALUE;
                break;
            case 5:
                setAnimIndex(4);
                break;
        }
    }

    public boolean isOnGround() {
        if (animIndex != 0 && animIndex != 2 && animIndex != 5) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * In phase 2, tiles frame 1006 leftward from timers[0] to timers[2] at y timers[1].
     */
    public void paintTrail(Graphics g) {
        drawCurrentFrame(g);
        if (2 != phase) {
            return;
        }
        int frame = 1006;
        short tile = GameWorld.frameWidth(frame);
        int startX = timers[0] >> 16;
        int y = timers[1] >> 16;
        int endX = timers[2] >> 16;
        for (int x = startX; x > endX; x -= tile) {
            GameWorld.drawFrame(g, frame, x, y);
        }
    }

    public void onHit(int damage, int kind) {
        // timers[3] is the contact index written by updateFight, or -1 for none. A kind 20 hit
        // passes 1 damage on to that actor.
        if (-1 != timers[3] && 20 == kind) {
            GameWorld.actors[timers[3]].hit(1, 20);
        }
        // Only a kind -1 hit while airborne and outside phases 2 to 4 stuns, and that hit
        // leaves energy unchanged.
        if (!isOnGround() && -1 == kind && 2 != phase && 3 != phase && 4 != phase) {
            setAnimIndex(3);
            cooldown = 500;
            phase = 5;
            return;
        }
        energy += damage;
    }

    public void onJump() {
        if (!isOnGround()) {
            return;
        }
        setAnimIndex(2);
        if (0 == phase) {
            return;
        }
        // Here pathProgress is used as a counter. initCompanion sets it to 2, so the second jump outside
        // phase 0 reaches animation 1.
        pathProgress--;
        if (pathProgress <= 0) {
            setAnimIndex(1);
        }
    }

    /**
     * Dying does not end the companion: the boss is disarmed, energy is 1, the dead bit is
     * cleared, 0x200 takes away further damage, and phase 3 lasts 4000.
     */
    public void beginBurst() {
        GameWorld.boss.setArmed(false);
        energy = 1;
        flags &= ~2;
        flags |= 0x200;
        GameWorld.triggerEvent(2, actorIndex, 0);
        setAnimIndex(4);
        phase = 3;
        cooldown = 4000;
    }

    public void updateTrail(int delta) {
        int width = timers[0] - timers[2];
        int cx = timers[2] + (width >> 1);
        if (GameWorld.player.intersectsRect(cx, timers[1], width >> 1, 1310720)) {
            // The same rule as updateShoot's beam, at 400 per 1024: delta 50 gives 19, plus 1 is 20.
            GameWorld.player.applyDamage((400 * delta >> 10) + 1);
        }
    }

    /**
     * The ray runs left from attach point 5 to the first obstacle. timers[0] to timers[2] keep the
     * start x, the y and the hit x.
     */
    public void computeRay() {
        getAttachPoint(5, tmpPos);
        tmpPos[0] = (tmpPos[0] << 16) + position[0];
        tmpPos[1] = (tmpPos[1] << 16) + position[1] + stats[9];
        rayEnd[0] = tmpPos[0] - Integer.MAX_VALUE;
        rayEnd[1] = tmpPos[1];
        timers[0] = tmpPos[0];
        timers[1] = tmpPos[1];
        GameWorld.traceRay(tmpPos, rayEnd, edgeA, actorIndex, 8);
        timers[2] = edgeA[0];
    }

    /**
     * Speeds are 50.0 for actionCodes 59 and 63 and 8.0 for 68. 0x200 makes the spreader take no
     * damage.
     */
    public void initSpreader() {
        startPath();
        switch (actionCode) {
            case 59:
                speed = 3276800;
                break;
            case 63:
                speed = 3276800;
                break;
            case 68:
                speed = 524288;
                break;
        }
        flags |= 0x200;
    }

    public void updateSpread(int delta) {
        if (!followPath(delta)) {
            startPath();
        }
        updateDrawPosition();
        for (int i = 0; i < GameWorld.actors.length; i++) {
            Actor b = GameWorld.actors[i];
            // Actors carrying 0x200 are skipped, and initSpreader sets that bit on spreaders, so
            // a spreader never hits itself. Damage lands on every call while the rectangles
            // overlap.
            if (0 == (b.flags & 3)
                    && 0 == (b.flags & 0x200)
                    && b.intersectsRect(position[0], position[1], stats[8], stats[9])) {
                // Damage per call is 30, 50 or 200 by actionCode, and 0 for any other code.
                int dmg = 0;
                switch (actionCode) {
                    case 59:
                        dmg = 30;
                        break;
                    case 63:
                        dmg = 50;
                        break;
                    case 68:
                        dmg = 200;
                        break;
                }
                b.applyDamage(dmg);
            }
        }
    }

    public void paintEffect(Graphics g) {
        if (68 != actionCode) {
            GameWorld.setActiveSprite(actorIndex);
        }
        drawCurrentFrame(g);
    }

    public void drawNextAnim(Graphics g) {
        // Draws the next animIndex's frames for this call only, then restores animIndex so the
        // animation state is unchanged.
        animIndex++;
        drawCurrentFrame(g);
        animIndex--;
    }

    public void initExit() {
        flags |= 0x200;
        flags |= 0x10000;
        setAnimIndex(0);
    }

    public void markStageClear() {
        GameWorld.stageClear = true;
        GameWorld.stageClearTimer = 0;
        GameWorld.stageClearPending = true;
    }

    /**
     * True within the player's half-width plus 1.5 of this half-width, and only while in state 0.
     */
    public boolean isNearTarget() {
        if (distanceTo(GameWorld.player) < GameWorld.player.stats[8] + stats[8] * 3 / 2) {
            if (animIndex == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Any hit on the exit clears the stage, while 0x200 keeps the damage at 0.
     */
    public void onExitHit() {
        markStageClear();
    }

    public void resetAndIdle() {
        flags |= 0x400;
        setAnimIndex(0);
        phase = 0;
    }

    /**
     * After detonate sets phase 1, the countdown expires 1200 later, reports it and disables the
     * actor.
     */
    public void updateCountdown(int dt) {
        if (0 == phase) {
            return;
        }
        cooldown -= dt;
        if (cooldown < 0) {
            GameWorld.onCountdownExpired();
            setEnabled(false);
        }
    }

    /**
     * Hidden while cooldown is exactly 1.
     */
    public void paintIfVisible(Graphics g) {
        if (cooldown != 1) {
            drawCurrentFrame(g);
        }
    }

    /**
     * Effect, heavy shake, screen flash, and a 1200 countdown. The dead bit is cleared so the
     * actor keeps updating.
     */
    public void detonate() {
        if (-1 != stats[4]) {
            GameWorld.spawnEffect(stats[4], position, null);
        }
        GameWorld.shakeCamera(2500, 10);
        GameWorld.flashScreen(1);
        phase = 1;
        cooldown = 1200;
        flags &= ~2;
    }

    public void initFlyer() {
        flags |= 0x400;
        speed = 1310720;
        phase = 0;
        setAnimIndex(1);
        startPath();
    }

    /**
     * Follows its path at 20.0 while in phase 0 and state 1, then hovers. It fires weapon 23 at
     * the player whenever reloaded and destroys itself on touching the player.
     */
    public void updateFlyer(int dt) {
        if (elapsed >= GameWorld.animDurations[stats[1] + animIndex]) {
            switch (animIndex) {
                case 2:
                    setAnimIndex(0 == phase ? 1 : 0);
                    break;
                case 3:
                    setEnabled(false);
                    break;
            }
        }
        if (3 == animIndex) {
            return;
        }
        if (reloadTimer > 0) {
            reloadTimer -= dt;
        }
        if (0 == phase && 1 == animIndex) {
            speed = 1310720;
            if (!followPath(dt)) {
                phase = 1;
            }
        } else {
            speed = 0;
        }
        reloadTimer = GameWorld.shootAt(this, 23, 2, GameWorld.player.position, 0, reloadTimer);
        updateDrawPosition();
        if (GameWorld.player.intersectsRect(position[0], position[1], stats[8], stats[9])) {
            applyDamage(energy);
        }
    }

    public void countDefeat() {
        setAnimIndex(3);
        GameWorld.counters[3]++;
    }

    /**
     * Type 50 keeps its start in timers for restorePosition.
     */
    public void savePosition() {
        timers = new int[2];
        timers[0] = position[0];
        timers[1] = position[1];
        phase = 0;
    }

    /**
     * Phase 1 waits 1500 showing only its icon, then returns to the start.
     */
    public void updateIdleMode(int dt) {
        if (1 == phase) {
            cooldown -= dt;
            if (cooldown < 0) {
                restorePosition();
            }
            return;
        }
        switch (animIndex) {
            case 0:
                updateGuard(dt);
                return;
            case 1:
                if (elapsed >= GameWorld.animDurations[stats[1] + animIndex]) {
                    phase = 1;
                    cooldown = 1500;
                    flags |= 0x200000;
                }
                return;
        }
    }

    /**
     * Falls under physics. Hitting anything, or finding an actor of mask 3072, plays state 1, and
     * that actor takes 300.
     */
    public void updateGuard(int dt) {
        applyPhysics(dt);
        resolveMove();
        updateDrawPosition();
        if (0 != blockKind) {
            setAnimIndex(1);
        }
        Actor a = GameWorld.findActorAt(position[0], position[1], stats[8], stats[9], 3072, 523);
        if (null != a) {
            setAnimIndex(1);
            a.applyDamage(300);
        }
    }

    /**
     * Moves back to the saved start, visible again in state 0.
     */
    public void restorePosition() {
        position[0] = timers[0];
        position[1] = timers[1];
        updateDrawPosition();
        phase = 0;
        flags &= ~0x200000;
        setAnimIndex(0);
    }

    public void initDebris() {
        setAnimIndex(0);
    }

    public void updateLanding(int dt) {
        saveLastPosition();
        applyPhysics(dt);
        resolveMove();
        updateDrawPosition();
        // animIndex cycle: 0 until airborne, 1 until grounded, 2 until its animation ends, then back to
        // 0.
        switch (animIndex) {
            case 0:
                if (!grounded) {
                    setAnimIndex(1);
                }
                break;
            case 1:
                if (grounded) {
                    setAnimIndex(2);
                }
                break;
            case 2:
                if (elapsed >= GameWorld.animDurations[stats[1] + animIndex]) {
                    setAnimIndex(0);
                }
                break;
        }
    }
}
