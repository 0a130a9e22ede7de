import javax.microedition.lcdui.Graphics;

public final class Actor {

    // Positions and speeds are 16.16 fixed-point. position[2] holds the facing angle
    // in 16.16 radians: 0 faces right, 205888 (pi) faces left.

    public static int[] tmpPos = new int[3];
    public static int[] rayEnd = new int[3];
    public static int[] edgeA = new int[2];
    public static int[] edgeB = new int[2];
    public static int[] auxPoint = new int[2];
    public static int[] muzzlePos = new int[2];
    public static int[] endPos = new int[2];
    public static Actor cachedActor;
    public int faction;
    public int actionCode;
    public int[] stats;
    public int screenX;
    public int screenY;
    public int[]  position       = new int[3];
    public int[] timers;
    public int   flags;
    public int   mode;
    public int   elapsed;
    public int   energy;
    public int   speed;
    public int   cooldown;
    public int   phase;
    public int   cooldown2;
    public static int scratchX;
    public static int scratchZ;
    public static int scratchA;
    public static int scratchB;
    public int[]  velocity       = new int[2];
    public boolean grounded;
    public int[] stats2;
    public boolean active;
    public boolean flipped;
    /**
     * enraged, alive, attackCooldown, flashTimer, alertCount, retreatX and retreatY are static, so
     * spawn or initPatrol on any instance changes them for all instances.
     */
    public static boolean enraged;
    public static int visualMode;
    public static int attackCooldown;
    public static boolean alive;
    public static int retreatX;
    public static int retreatY;
    public static int distX;
    public static int distY;
    public static int flashTimer;
    public static int alertCount;
    public static int[] pickupTypes = new int[4];
    public static int[] pickupCounts = new int[4];
    public static int[] flashTimers = new int[4];
    public static int bonusF;
    public static int killCount;
    public static int bonusPoints;
    public static int ammo;
    public static Actor[] activeEntities;
    public static Actor[] actors;
    public static Actor linkedActor;

    public final void drawFrame(Graphics g) {
        int page = stats[1] + mode;
        int frameCount = GameWorld.spriteFrames[page][0].length;
        int frame = GameWorld.pickAnimFrame(0, frameCount, stats[6], 0, energy);
        // The frame index is turned back into a time within the animation. With a duration of 600
        // and 4 frames, frame 2 maps to 2 * 150 = 300.
        GameWorld.drawSpriteAt(g, getFrame(page, frame * (GameWorld.frameDurations[page] / frameCount), 0), screenX, screenY);
    }

    public final void resetToIdle() {
        setAnimIndex(1);
    }

    public final void startDying() {
        GameWorld.playSound(47, position, null);
        setAnimIndex(2);
    }

    public final void enableFlags() {
        flags |= 0x1000;
        flags |= 0x400;
    }

    public final void attackPlayerIfOverlap() {
        // Mode 1 never deals contact damage.
        if (1 == mode) {
            return;
        }
        if (!GameWorld.player.intersectsRect(position[0], position[1], stats[8], stats[9])) {
            return;
        }
        GameWorld.player.damage(energy);
        // Clearing flag 0x400 and resetting to animation 1 makes each overlap hit the player once.
        clearStateAndReset();
    }

    public final void clearStateAndReset() {
        flags &= ~2;
        flags &= ~0x400;
        setAnimIndex(1);
        if (-1 != stats[4]) {
            GameWorld.playSound(stats[4], position, null);
        }
    }

    public final void initPatrol() {
        // Row 8 belongs to actionCode 45, so actionCode must be at least 37 to index the table.
        stats2 = GameWorld.statTable[8 + actionCode - 45];
        flags |= 0x400;
        alive = false;
        timers = new int[3];
        // timers keeps a copy of the position at setup time.
        GameWorld.copyVector(timers, position);
        setAnimIndex(0);
    }

    public final void spawn(boolean enragedMode) {
        setEnabled(true);
        enraged = enragedMode;
        alive = true;
        phase = 1;
        cooldown = 1200;
        setAnimIndex(0);
        lockOnto(GameWorld.player);
        attackCooldown = 0;
    }

    public final void updateAi(int dt) {
        if (!alive) {
            return;
        }
        if (cooldown2 > 0) {
            cooldown2 -= dt;
        }
        distX = Math.abs(GameWorld.player.position[0] - position[0]);
        distY = Math.abs(GameWorld.player.position[1] - position[1]);
        preUpdate();
        if (11 == mode) {
            updateSpecial(dt);
            return;
        }
        // Animation of the current mode has finished
        if (elapsed >= GameWorld.frameDurations[stats[1] + mode]) {
            switch (mode) {
                case 3:
                    phase = 1;
                    cooldown = 500;
                    setAnimIndex(1);
                    break;
                case 4:
                case 6:
                    setAnimIndex(2);
                    break;
                case 5:
                    if (flashTimer >= 2) {
                        startCharge2();
                        break;
                    }
                    spawnMeleeHit();
                    setAnimIndex(0);
                    speed = 0;
                    break;
                case 7:
                    // The first end of mode 7 moves the actor into phase 6 for 300. It then stays
                    // hidden in drawEnemy until decideState calls teleportHome.
                    if (6 != phase) {
                        flashTimer = 0;
                        alertCount = 0;
                        phase = 6;
                        cooldown = 300;
                        flags &= ~0x400;
                    }
                    // A non-enraged actor with no energy left is disabled instead of teleporting.
                    if (!enraged && energy <= 0) {
                        setEnabled(false);
                    }
                    break;
                case 8:
                    setAnimIndex(0);
                    speed = 0;
                    break;
                case 9:
                    if (!tryRetreat(false) && !tryLeap()) {
                        if (alertCount < 6) {
                            setAnimIndex(0);
                            speed = 0;
                            break;
                        }
                        startCharge2();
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
        if (isFlying()) {
            updatePhase();
        } else if (7 != mode && findTargetInRange() && 9 != mode) {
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
        // Modes 8 and 10 skip ground and contact updates for their whole animation.
        if (8 != mode && 10 != mode) {
            updateGround(dt);
            updateContacts();
        }
        updateDrawPosition();
        if (0 != (flags & 0x20)) {
            updateFlagged();
        }
    }

    public final void decideState(int dt) {
        if (7 == mode && phase != 6) {
            return;
        }
        if (5 != phase) {
            flashTimer = 0;
            alertCount = 0;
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
                    // When the cooldown runs out, the actor either retreats (when enraged) or
                    // idles in phase 0 for 3500. tryLeap is tried in both cases.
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
                if (!updateChase5(dt)) {
                    return;
                }
                phase = 5;
                cooldown = 2000;
                speed = 0;
                return;
            case 5:
                if (!updateChase5(dt)) {
                    return;
                }
                if (cooldown <= 0 && !tryRetreat(false) && !tryLeap()) {
                    cooldown = 2000;
                }
                break;
            case 6:
                if (cooldown <= 0) {
                    teleportHome();
                    return;
                }
                break;
            case 7:
                if (!grounded) {
                    return;
                }
                // once landed, continue as in phase 8
            case 8:
                if (cooldown <= 0 && updateChase5(dt)) {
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
        if (mode == 2) {
            short[][] frames = GameWorld.spriteFrames[stats[1] + mode];
            // The jump sprite is chosen by facing direction and by the current jump stage
            // (visualMode).
            GameWorld.drawSpriteAt(g, frames[GameWorld.directionIndex(position[2], frames.length, false)][visualMode], screenX, screenY);
            return;
        }
        if (6 != phase) {
            drawCurrentFrame(g);
        }
    }

    /**
     * 150 units when enraged, 70 otherwise.
     */
    public final int getSpeedLimit() {
        if (enraged) {
            return 9830400;
        }
        return 4587520;
    }

    // Returns true when the actor is in a comfortable range of the player and may act freely.
    public final boolean updateChase5(int dt) {
        // Modes 2, 4 and 6 are airborne (see isFlying), and there the actor counts as free to act.
        if (2 != mode && 6 != mode && 4 != mode) {
            // In player modes 29 and 30 the actor turns opposite to the player's facing and enters
            // phase 9.
            if (29 != GameWorld.player.mode && 30 != GameWorld.player.mode) {
                if (GameWorld.player.position[1] - position[1] > 6553600) {
                    phase = 3;
                    cooldown = 1200;
                    setAnimIndex(1);
                    return false;
                }
                if (position[1] - GameWorld.player.position[1] > 6553600) {
                    if (4 != phase) {
                        if (tryRetreat(true)) {
                            return false;
                        }
                        // The actor is more than 100 units below the player. It faces away from
                        // the player (141 units) unless that side is blocked, in which case it
                        // faces toward the player.
                        if (position[0] > GameWorld.player.position[0]) {
                            position[2] = canMoveBy(9240576) ? 205888 : 0;
                        } else {
                            position[2] = canMoveBy(-9240576) ? 0 : 205888;
                        }
                    }
                    phase = 4;
                    // It stays put only when within 141 units and one speed-limit step ahead is
                    // blocked; otherwise it jumps toward the player.
                    if (distX < 9240576 && !canMoveBy(position[2] == 0 ? getSpeedLimit() : -getSpeedLimit())) {
                        setAnimIndex(1);
                    } else {
                        lockOnto(GameWorld.player);
                        startJump(0);
                    }
                    return false;
                }
                // Closer than 10 units, it backs off (phase 2) and turns if 30 units ahead is
                // blocked. Beyond 40 units it approaches (phase 1). Between the two it returns
                // true.
                if (distX < 655360) {
                    if (2 == phase) {
                        return false;
                    }
                    phase = 2;
                    cooldown = 1200;
                    if (canMoveBy(position[2] == 0 ? 1966080 : -1966080)) {
                        position[2] = 0 == position[2] ? 205888 : 0;
                    }
                    setAnimIndex(1);
                    return false;
                }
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
                speed = getSpeedLimit();
                setAnimIndex(1);
            }
            if (distX > 2621440) {
                position[2] = position[0] > GameWorld.player.position[0] ? 205888 : 0;
            }
            // It jumps only when on the ground, when 10 < distX < 30 units, and when the spot
            // twice its height below is blocked.
            if (distX > 655360 && distX < 1966080 && canMoveTo(0, stats[9] << 1) && grounded) {
                lockOnto(GameWorld.player);
                startJump(0);
            }
            return false;
        }
        return true;
    }

    // True when the spot shifted horizontally by delta is blocked
    public final boolean canMoveBy(int delta) {
        if (GameWorld.isSolidAt(position[0] + delta, position[1])) {
            return true;
        }
        if (GameWorld.findBlocker(position[0] + delta, position[1], stats[8], stats[9], 8, 0) != null) {
            return true;
        }
        return false;
    }

    // True when the spot shifted by (deltaX, deltaY) is blocked
    public final boolean canMoveTo(int deltaX, int deltaY) {
        if (GameWorld.isSolidAt(position[0] + deltaX, position[1] + deltaY)) {
            return true;
        }
        if (GameWorld.findBlocker(position[0] + deltaX, position[1] + deltaY, stats[8], stats[9], 8, 0) != null) {
            return true;
        }
        return false;
    }

    public final boolean tryLeap() {
        if (GameWorld.randomUpTo(100) > 30) {
            return false;
        }
        int dir = position[2] == 0 ? 1 : -1;
        // It leaps only when randomUpTo(100) is at most 30. The landing spot 120 units across and
        // 90 up must be blocked, while the spot 50 across at that height is free. If that fails,
        // the other side is tried.
        if (canMoveTo(7864320 * dir, -5898240) && !canMoveTo(3276800 * dir, -5898240)) {
            phase = 7;
            cooldown = 4000;
            startBackwardJump();
            return true;
        }
        // The other side only changes the test. startBackwardJump still uses the current facing
        // for its horizontal velocity.
        int opposite = dir * -1;
        if (canMoveTo(7864320 * opposite, -5898240) && !canMoveTo(3276800 * opposite, -5898240)) {
            phase = 7;
            cooldown = 4000;
            startBackwardJump();
            return true;
        }
        return false;
    }

    public final boolean tryRetreat(boolean randomSkip) {
        if (!enraged) {
            return false;
        }
        if (randomSkip && GameWorld.randomUpTo(100) < 60) {
            return false;
        }
        GameWorld.copyVector(tmpPos, GameWorld.player.position);
        // The target is 30 units behind the player, on the side opposite the player's facing.
        tmpPos[0] += 0 == GameWorld.player.position[2] ? -1966080 : 1966080;
        // retreatX and retreatY are stored before the spot is validated, so a failed attempt still
        // changes where teleportHome later moves the actor.
        retreatX = tmpPos[0];
        retreatY = tmpPos[1];
        if (GameWorld.hitsTerrain(tmpPos[0], tmpPos[1], stats[8], stats[9])) {
            return false;
        }
        if (GameWorld.findBlocker(tmpPos[0], tmpPos[1], stats[8], stats[9], 8, 0) != null) {
            return false;
        }
        rayEnd[0] = tmpPos[0];
        rayEnd[1] = tmpPos[1] + 6553600;
        // The retreat is accepted only when computePathLength along a 100-unit downward ray from
        // the target is at least 100.
        if (computePathLength(tmpPos, rayEnd, null) < 6553600) {
            return false;
        }
        speed = 0;
        setAnimIndex(7);
        return true;
    }

    public final void patrolMove() {
        if (0 != mode && 1 != mode) {
            return;
        }
        if (0 == mode) {
            setAnimIndex(1);
        }
        if (canMoveBy(stats[8])) {
            position[2] = position[2] == 0 ? 205888 : 0;
        }
        speed = getSpeedLimit();
    }

    public final void reactToPlayer() {
        switch (mode) {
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

    public final void turnAroundAtEdge() {
        if (2 != visualMode) {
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

    public final void checkAggro() {
        switch (mode) {
            case 0:
            case 1:
            case 3:
                if (attackCooldown <= 0 && distanceTo(GameWorld.player) < stats2[2]) {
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
                if (attackCooldown <= 0 && distanceTo(GameWorld.player) < stats2[2]) {
                    setAnimIndex(4);
                    fireAtPlayer(GameWorld.player);
                }
                break;
            default:
                break;
        }
    }

    public final void fireAtPlayer(Actor target) {
        if (10 != mode) {
            lockOnto(target);
        }
        edgeA[0] = 0;
        edgeA[1] = 0;
        elapsed = 0;
        getAttachPoint(0, edgeA);
        // Attach-point offsets are whole pixels, so << 16 turns them into 16.16 before adding them
        // to the position.
        GameWorld.spawnProjectile(stats2[1], position[0] + (edgeA[0] << 16), position[1] + (edgeA[1] << 16) + stats[9], position[2], faction, 0, 2048, 0, 0);
        speed = 0;
        attackCooldown = stats2[6];
    }

    public final void aimAndFire() {
        if (attackCooldown > 0) {
            return;
        }
        edgeA[0] = 0;
        edgeA[1] = 0;
        // aim at the player with a random spread
        int angle = GameWorld.angleTo(GameWorld.player.position[0] - position[0], GameWorld.player.position[1] - position[1]) + (GameWorld.randomUpTo(34314) - 17157);
        getAttachPoint(0, edgeA);
        GameWorld.spawnProjectile(stats2[1], position[0] + (edgeA[0] << 16), position[1] + (edgeA[1] << 16) + stats[9], angle, faction, 0, 2048, 0, 0);
        speed = 0;
        attackCooldown = stats2[6];
    }

    public final void spawnMeleeHit() {
        speed = 0;
        lockOnto(GameWorld.player);
        cooldown2 = GameWorld.spawnChild(this, 22, 5, GameWorld.angleTo(GameWorld.player.position[0] - position[0], GameWorld.player.position[1] + GameWorld.player.stats[9] - position[1] - stats[9]), 0, 0, cooldown2);
        if (GameWorld.flagged) {
            flashTimer++;
        }
        if (alertCount >= 6 && !tryLeap()) {
            startCharge2();
        }
    }

    public final void startCharge2() {
        speed = 0;
        velocity[1] = -6553600;
        velocity[0] = 0 == position[2] ? -19660800 : 19660800;
        grounded = false;
        setAnimIndex(2);
        visualMode = 0;
        phase = 10;
    }

    public final void startBackwardJump() {
        speed = 0;
        velocity[1] = -19660800;
        velocity[0] = 0 == position[2] ? 19660800 : -19660800;
        grounded = false;
        setAnimIndex(2);
        visualMode = 0;
    }

    public final void teleportHome() {
        position[0] = retreatX;
        position[1] = retreatY;
        lockOnto(GameWorld.player);
        setAnimIndex(8);
        phase = 5;
        cooldown = 2000;
        flags |= 0x400;
    }

    public final void startJump(int jumpStage) {
        speed = 0;
        velocity[1] = -29163520;
        velocity[0] = 0 == position[2] ? 18350080 : -18350080;
        grounded = false;
        setAnimIndex(2);
        visualMode = jumpStage;
    }

    public final void updatePhase() {
        if (distY < 1966080 && 7 != phase && 8 != phase && 10 != phase) {
            if (distX < 2621440) {
                spawnMeleeHit();
                setAnimIndex(6);
                phase = 5;
                cooldown = 2000;
            } else if (phase != 0 || phase == 0 && attackCooldown <= 0) {
                fireAtPlayer(GameWorld.player);
                setAnimIndex(4);
                phase = 0;
                cooldown = 3500;
            }
        }
        // jump animation stages: rise, apex, fall, land, recover
        switch (visualMode) {
            case 0:
                if (elapsed > 100) {
                    visualMode = 1;
                }
                break;
            case 1:
                if (velocity[1] >= 0) {
                    visualMode = 2;
                    elapsed = 0;
                }
                break;
            case 2:
                if (elapsed > 100) {
                    visualMode = 3;
                }
                break;
            case 3:
                if (grounded) {
                    visualMode = 4;
                    elapsed = 0;
                }
                break;
            case 4:
                if (elapsed > 100) {
                    visualMode = 5;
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

    public final boolean isFlying() {
        if (mode != 2 && mode != 4 && mode != 6) {
            return false;
        }
        return true;
    }

    // Looks for a player projectile whose path crosses this actor
    public final boolean findTargetInRange() {
        for (int slot = 0; slot < 50; slot++) {
            int[] entry = GameWorld.entityTable[slot];
            // Only entries at least 70 units away horizontally are considered. The first crossing
            // found decides the result.
            if (entry[7] != -1 && entry[6] == GameWorld.player.faction && Math.abs(entry[0] - position[0]) >= 4587520) {
                edgeA[0] = entry[0];
                edgeA[1] = entry[1];
                edgeB[0] = entry[0] + GameWorld.scaleFixed(entry[4], 1024000);
                edgeB[1] = entry[1] + GameWorld.scaleFixed(entry[5], 1024000);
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
     * Only bounding ranges are compared: x between the segment ends, and the y span overlapping
     * the actor's span from position[1] - stats[9] to position[1]. It is not an exact line
     * intersection.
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

    public final void onHit(int dmg) {
        // Hits are ignored during the phase 10 charge.
        if (10 == phase) {
            return;
        }
        speed = 0;
        velocity[0] = 0;
        velocity[1] = 0;
        if (7 != mode) {
            setAnimIndex(9);
        }
        lockOnto(GameWorld.player);
        if (8 == phase) {
            // Zeroing the cooldown lets decideState's phase 8 branch react on the next tick.
            cooldown = 0;
        }
        // Six hits (alertCount >= 6) make spawnMeleeHit and mode 9 fall back to startCharge2.
        alertCount++;
    }

    public final void startRecover() {
        cooldown = 2000;
        setAnimIndex(enraged ? 11 : 7);
        GameWorld.counters[3]++;
    }

    public final void initBoss() {
        flags |= 0x100000;
        stats[3] = 2;
        position[2] = 308832;
        speed = 10485760;
        for (int index = 0; index < pickupTypes.length; index++) {
            pickupTypes[index] = 2000;
            // Shields start with 2000 hp each at quarter-turn spacing: 0, 102944, 205888, 308832.
            pickupCounts[index] = index * 102944;
        }
        setAnimIndex(1);
        bonusF = -1;
        killCount = 0;
        phase = 1;
    }

    public final void updateBoss2(int dt) {
        if (cooldown2 > 0) {
            cooldown2 -= dt;
        }
        if (bonusPoints > 0) {
            bonusPoints -= dt;
        }
        switch (phase) {
            case 1:
                GameWorld.lockCamera(1);
                moveAlongAngle(dt);
                updateDrawPosition();
                // Phase 1 ends once the boss is above groundLine with no ground 80 pixels below.
                // It then turns to 102944 (pi/2), releases the camera and waits in phase 2.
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
            case 2:
                if (GameWorld.hasGroundAt(screenX, screenY - 50)) {
                    startDrop();
                }
                break;
            case 5:
                moveAlongAngle(dt);
                updateDrawPosition();
                if (screenY < GameWorld.groundLine && !GameWorld.hasGroundAt(screenX, screenY + 80)) {
                    GameWorld.playSound(64, position, null);
                    setAnimIndex(4);
                    phase = 7;
                    speed = 0;
                }
                break;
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
                // In phases 0, 3 and 4 the height is pinned 102 units above cachedActor, which
                // must be set by then.
                position[1] = cachedActor.position[1] - 6684672;
                break;
        }
        if (elapsed >= GameWorld.frameDurations[stats[1] + mode]) {
            switch (mode) {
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
                    // bonusPoints counts down by dt as the timer for phases 3 and 4, set to 10000
                    // by startDrop and 6000 by startFall.
                    if (bonusPoints <= 0) {
                        startFall();
                        break;
                    }
                    moveAlongAngle(dt);
                    // turn around near the edges of the view
                    if (position[0] < GameWorld.cameraX - GameWorld.viewWidth / 2 + 2621440) {
                        position[2] = 0;
                    } else if (position[0] > GameWorld.cameraX + GameWorld.viewWidth / 2 - 2621440) {
                        position[2] = 205888;
                    }
                    getAttachPoint(0, muzzlePos);
                    // computeIntercept's result is subtracted from the target height, raising the
                    // aim point above the player's top.
                    int elevation = computeIntercept(Math.abs(muzzlePos[0] - GameWorld.player.position[0]), Math.abs(muzzlePos[1] - (GameWorld.player.position[1] - GameWorld.player.stats[9])),
                            GameWorld.jumpTable[24][2], 7864320);
                    endPos[0] = GameWorld.player.position[0];
                    endPos[1] = GameWorld.player.position[1] - GameWorld.player.stats[9] - elevation;
                    cooldown2 = GameWorld.spawnChildToward(this, 16, mode, endPos, 0, cooldown2);
                    break;
                }
            case 4:
                moveAlongAngle(dt);
                if (position[0] < GameWorld.cameraX - GameWorld.viewWidth / 2 + 2621440) {
                    position[2] = 0;
                } else if (position[0] > GameWorld.cameraX + GameWorld.viewWidth / 2 - 2621440) {
                    position[2] = 205888;
                }
                if (bonusPoints <= 0) {
                    startDrop();
                    break;
                }
                if (cooldown2 <= 0) {
                    cooldown2 = GameWorld.spawnChild(this, 20, mode, 102944, 0, 0, cooldown2);
                }
                break;
            default:
                break;
        }
        // shield rotation: start when a lost shield sits at the quarter turn, then rotate a quarter turn
        switch (killCount) {
            case 0:
                {
                    for (int index = 0; index < pickupTypes.length; index++) {
                        // Rotation starts only when some depleted shield (hp <= 0) sits exactly at
                        // angle 102944, a quarter turn. The first match is enough.
                        if (pickupTypes[index] <= 0 && 102944 == pickupCounts[index]) {
                            killCount = 1;
                            ammo = GameWorld.frameDurations[135];
                            break;
                        }
                    }
                    break;
                }
            case 1:
                {
                    ammo -= dt;
                    if (ammo <= 0) {
                        ammo = 0;
                        killCount = 0;
                    }
                    // The rotation lasts frameDurations[135] and must be nonzero. The step is a
                    // quarter turn divided by that duration, truncated: a duration of 400 gives
                    // 102944 / 400 = 257 per dt unit.
                    int step = 102944 / GameWorld.frameDurations[135];
                    for (int index = 0; index < pickupTypes.length; index++) {
                        pickupCounts[index] = GameWorld.wrapAngle(pickupCounts[index] + step * dt);
                        if (0 == ammo) {
                            // On the last tick each angle is rounded down to a multiple of 102944.
                            // This keeps the shields on the quarter-turn grid that the killCount 0
                            // test at 877 compares against.
                            pickupCounts[index] = pickupCounts[index] / 102944 * 102944;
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
        // Contact damage scales with dt: 800 * dt >> 10, so dt 32 gives 25.
        if (findClosestPoint(GameWorld.player.position, GameWorld.player.position, null, 2621440)) {
            GameWorld.player.damage(800 * dt >> 10);
        }
        updateDrawPosition();
    }

    // Sets bonusF to the hit shield index, -2 for a body hit, -1 for a miss
    public final boolean checkShotHit(int[] start, int[] end, int[] result) {
        bonusF = -1;
        if (canShoot()) {
            GameWorld.projectPoint(rayEnd, end, position);
            if (findClosestPoint(start, end, result, 2621440)) {
                int angle = GameWorld.angleTo(rayEnd[0], rayEnd[1]);
                for (int index = 0; index < pickupTypes.length; index++) {
                    // A shield is struck when the hit angle is within 51472 (pi/4) of its angle
                    // and it still has hp. The lowest matching index wins, and the ring radius is
                    // 40 units.
                    if (pickupTypes[index] > 0 && Math.abs(GameWorld.angleDelta(angle, pickupCounts[index])) <= 51472) {
                        bonusF = index;
                        return true;
                    }
                }
            }
        }
        // The body is tested with a smaller radius of 30 units, and only when no shield was hit
        // first.
        if (findClosestPoint(start, end, result, 1966080)) {
            bonusF = -2;
            return true;
        }
        return false;
    }

    public final void drawWithShields(Graphics g) {
        if (phase < 4) {
            for (int index = 0; index < pickupTypes.length; index++) {
                if (pickupTypes[index] > 0) {
                    GameWorld.drawSpriteAt(g, getFrame(flashTimers[index] > 0 ? 136 : 135, 0, pickupCounts[index]), screenX, screenY);
                }
            }
        }
        drawCurrentFrame(g);
    }

    public final void applyShotDamage(int damage) {
        if (-2 == bonusF) {
            setAnimIndex(2);
            return;
        }
        if (bonusF > -1) {
            // A shield hit adds the damage to energy and takes it from that shield, and the
            // shield's hp may go below zero. A body hit (-2) only plays animation 2 and deals no
            // damage.
            energy += damage;
            pickupTypes[bonusF] -= damage;
            flashTimers[bonusF] = GameWorld.frameDurations[136];
        }
    }

    public final void startSummon() {
        GameWorld.playSound(61, position, this);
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

    public final void startDrop() {
        setAnimIndex(1);
        phase = 3;
        position[2] = GameWorld.randomUpTo(2) * 205888;
        bonusPoints = 10000;
    }

    public final void startFall() {
        phase = 4;
        bonusPoints = 6000;
    }

    public final void shiftTmpPos() {
        if (phase == 1) {
            // Phase 1 only: the point moves 44 units left and 32 units down.
            tmpPos[0] -= 2883584;
            tmpPos[1] += 2097152;
        }
    }

    public final boolean isNotSpecial() {
        if (4 != mode) {
            return true;
        }
        return false;
    }

    public final void register() {
        speed = 2621440;
        phase = 0;
        // 0x600 sets both 0x400 and 0x200.
        flags |= 0x600;
        GameWorld.boss = this;
        activeEntities = new Actor[2];
        actors = new Actor[2];
    }

    public final void clearChildren() {
        activeEntities = null;
        actors = null;
    }
}
