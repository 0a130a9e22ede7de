import javax.microedition.lcdui.Graphics;

/**
 * Positions and speeds are 16.16 fixed point: 65536 is 1.0, so 19660800 is 300.0 and 65536000 is
 * 1000.0. Heading is position[2], which is 0 for one facing and 205888 for the other.
 */
public final class Actor{
    public static int[]tmpPos = new int[3];
    public static int[] rayEnd = new int[3];
	public static Actor cachedActor;
    public int actionCode;
    public int[] stats;
    public int screenX;
    public int screenY;
    public int linkedIndex;
    public int[] position = new int[3];
    public int[] timers;
    public int[][] collisionShapes;
    public int direction;
    public int flags;
    public int mode;
    public int elapsed;
    public int energy;  //生命点
    public int speed;
    public int cooldown;
    public int phase;
    public int cooldown2;
    public int moveAccumulator;
    public static int ammo2;
    public static int frameA;
    public static int frameB;
    public static int debugTick;
    public static boolean boosting;
    public static boolean flagged;
    public static int lastScore;
    public static int lastTargetB;
    public static int auxA;
    public static int bonusCount;
    public  static int auxC;
    public static int attackTimer;
    public static boolean hasTarget;
    public static boolean finished;
    public static boolean overheated;
    public static int currentStage;
    public static int burstTimer;
    public static int auxG;
    public static int auxH;
    public static int auxI;
    public static boolean clampMax;
    public static int[] contextStates = new int[22];
    public static int[] contextHistory = new int[22];
    public static int[] ammoCounts = new int[3];
    public static int auxJ;
    public static int currentContext = -1;
    public static int auxL;
    public static boolean bossAlive;
    public static int activeIndex;
    public int[] velocity = new int[2];
    public boolean grounded;
    public boolean forceIdle;
    public static final int MAX_DIM;
    public int[] stats2;
    public static int activeFlag;
    public static int bossDelay;
    public static int ammoTimer;
    public static int tileShiftX;
    public static int tileShiftY;
    public static boolean invincible;
    public static int auxT;
    public static int auxU;
    public static boolean enraged;
    public static int auxV;
    public static int attackCooldown;
    public static int bonusC;
    public static int bonusD;
    public static int bonusE;
    public static int bonusF;
    public static Actor template;
    
    static {
        MAX_DIM = Math.max(240, 320) << 16;
    }
	public final void steerToward(int mode, Actor actor) {
        // The last flag is 1 only when the target is within 21.0 units (1376256). Steering cancels
        // any drift charge.
        cooldown2 = GameWorld.setActorState(this, 0, 9 + mode, GameWorld.vectorAngle(actor.position[0] - position[0], actor.position[1] - position[1]), ((distanceTo(actor) <= 1376256))?1:0, 0, cooldown2);
        attackTimer = 0;
        hasTarget = false;
    }
    public final void startBrake(int val) {
        setAnimation(14 + val, 0);
        attackTimer = 0;
        hasTarget = false;
    }
    public final void startTurbo(int val) {
        setAnimation(23 + val, (3 == debugTick)?51472:0);
    }
    
    public final void setAnimation(int init, int offset) {
        int n = init;
        if (3 == mode && phase >= 3 || 3 == mode && phase >= 0 || 4 == mode && phase > 3) {
            returnToParent();
            setAnimIndex(14);
            n = mode;
        } else {
            speed = 0;
            if (0 == currentContext) {
                returnToParent();
            }
        }
        // The offset is mirrored by facing, so a positive offset turns the same way relative to
        // the actor in both directions.
        int angle = position[2] + (0 == position[2] ? -offset : offset);
        // A full drift charge of 300.0 while off the road selects state 19 instead of the current
        // stage state.
        if (!isOnRoad() && attackTimer >= 19660800) {
            cooldown2 = GameWorld.setActorState(this, 19, n, angle, (flagged?1:0), 0, cooldown2);
        } else {
            cooldown2 = GameWorld.setActorState(this, debugTick, n, angle, (flagged?1:0), 0, cooldown2);
        }
        if (GameWorld.pendingRefresh) {
            smoothSpeed(-1);
        }
    }
    
    public final void recoverFromWreck() {
        if (auxA >= 21823488) {
            speed = 13107200;
            setAnimIndex(2);
            bonusCount = 1500;
            frameB = 0;
            if (auxA < 0) {
                auxA = 0;
            }
        }
    }
    
    public final void stopMoving2() {
        speed = 0;
        if (18 != mode && 36 != mode) {
            setAnimIndex(0);
        }
        returnToParent();
    }
    
    public final void enterSlide() {
        clearPath(true);
    }
    
    public final boolean hasShape() {
        if (collisionShapes != null) {
            return true;
        }
        return false;
    }
    
    public final void beginCountdown(int val) {
        currentContext = 15;
        // A boost is armed only for a countdown of 0 with at least 500.0 stored in auxA.
        // resetPosition later spends exactly that amount.
        boosting = 0 == val && auxA >= 32768000;
        setAnimIndex(3);
        phase = val;
        frameB = 2;
    }
    
    public final void resetPosition() {
        velocity[1] = -22937600;
        velocity[0] = (0 == position[2])?9830400:-9830400;
        grounded = false;
        boosting = false;
        setAnimIndex(4);
        phase = 0;
        // Context 16 requires boosting, which required auxA >= 500.0. The clamp below only matters
        // when this runs through context 18.
        auxA -= 32768000;
        bonusCount = 1500;
        if (auxA < 0) {
            auxA = 0;
        }
    }
    
    public final void flipFacing() {
        // Only two headings exist here. Any other value, such as 102944 from startSpinOut, becomes
        // 0.
        position[2] = (0 == position[2])?205888:0;
        returnToParent();
    }
    
    public final void enterPit() {
        forceIdle = true;
        velocity[0] = 0;
        velocity[1] = 0;
        speed = 0;
        frameB = 3;
        setAnimIndex(34);
        // getCar(3) reads contextHistory[3]. executeContext writes that entry before calling this,
        // even when entered through context 4.
        getCar(3).clampTo(this);
    }
    
    public final void startFinish() {
        frameB = 2;
        resetForRace();
    }
    
    public final void enterGoal() {
        forceIdle = true;
        velocity[0] = 0;
        velocity[1] = 0;
        speed = 0;
        frameB = 4;
        setAnimIndex(36);
        // The collision box takes the size of frame 74, so later probes and placement use that
        // width and height.
        int[] array = GameWorld.frameTable[74];
        stats[8] = array[8];
        stats[9] = array[9];
        phase = position[2];
        getCar(7).clampToRoute(this);
    }
    
    public final void startRaceSequence() {
        returnToParent();
        beginCountdown(1);
        velocity[1] = -19005440;
        velocity[0] = ((0 == position[2])?9830400:-9830400);
        grounded = false;
        phase = 2;
        cooldown = 300;
        forceIdle = false;
        frameB = 2;
        setVariantKeepState(GameWorld.nextFrameIndex());
    }
    
    public final void startSpinOut() {
        speed = 11796480;
        position[2] = 102944;
        setAnimIndex(38);
    }
    
    public final void restoreHeading() {
        // Integer.MIN_VALUE marks an unset heading, and 0 is used in its place.
        if (lastScore != -2147483648) {
            position[2] = lastScore;
        } else {
            position[2] = 0;
        }
        setVariantKeepState(GameWorld.nextFrameIndex());
        resetForRace();
    }
    
    public final void restoreCheckpoint() {
        // timers[0..2] holds the saved position, which is restored later by revertCheckpoint.
        GameWorld.copyVector(timers, position);
        placeAtStart();
        forceIdle = true;
        speed = 0;
        velocity[0] = 0;
        velocity[1] = 0;
        setAnimIndex(29);
        GameWorld.triggerEvent(11);
    }
    
    public final void revertCheckpoint() {
        GameWorld.copyVector(position, timers);
        resetForRace();
    }
    
    public final void idle() {
        speed = 0;
        snapToGround();
    }
    
    public final void flip() {
        flipFacing();
    }
    
    public final void startExplosion() {
        speed = 5570560;
        setAnimIndex(28);
    }
    
    public final void stopDriving() {
        speed = 0;
        setAnimIndex(32);
        flags &= -2049;
    }
    
    public final int lookupDistance(int val1, int val2) {
        // Interpolates from val1 to val2 over the current animation's duration, using elapsed as
        // the progress.
        return GameWorld.interpolate(val1, val2, 0, GameWorld.frameTimes[stats[1] + mode], elapsed);
    }
    
    public final void toggleFacing() {
        position[2] = (0 == position[2])?205888:0;
    }
    
    public final void nudgeUp() {
        if (GameWorld.collidesBox(position[0], position[1], stats[8], stats[9])) {
            // Lifts the actor by 50.0 while its box overlaps something at the current spot.
            position[1] -= 3276800;
        }
    }
    
    public final void resolveCollision() {
        tmpPos[0] = position[0];
        // Only the y of the result is used. The x stays the actor's own, so the search is
        // vertical.
        tmpPos[1] = -2147483647;
        computePathLength(position, tmpPos, rayEnd);
        position[1] = rayEnd[1];
    }
    
    public final void resetForRace() {
        returnToParent();
        beginCountdown(3);
        cooldown = 300;
        velocity[0] = 0;
        velocity[1] = 0;
        forceIdle = false;
        speed = 0;
    }
    
    public final void placeAtStart() {
        // renderFrame fills edgeA in whole pixels, and the << 16 converts them to fixed point.
        edgeA[0] = 0;
        edgeA[1] = 0;
        renderFrame(2, edgeA);
        Actor aCar = getCar(11);
        position[0] = aCar.position[0] - (edgeA[0] << 16);
        // Subtracting half of each height separates the two boxes' centres by their combined half
        // heights, so the boxes touch instead of overlapping.
        position[1] = aCar.position[1] - (edgeA[1] << 16) - stats[9] / 2 - aCar.stats[9] / 2;
        saveLastPosition();
        updateDrawPosition();
    }
    
    public final void accumulateBoost(int val) {
        // bonusCount is a delay. Charging starts only after it has counted down to 0 or below.
        if (bonusCount > 0) {
            bonusCount -= val;
        }
        if (bonusCount > 0) {
            return;
        }
        if (auxA >= 65536000) {
            return;
        }
        // Charges 200.0 per 1024 time units. For example, val = 512 adds 100.0. The cap is 1000.0.
        auxA += (int)((long)(13107200 * val) >> 10);
        // onEnergyFull fires on the tick that crosses the cap. After that, the >= check above
        // returns early, so it does not repeat.
        if (auxA > 65536000) {
            auxA = 65536000;
            GameWorld.onEnergyFull();
        }
    }
    
    public final void updateDrift(int val) {
        if (!isOnRoad() && !isSuspended() && probeAhead() && 9 != mode && 10 != mode && 8 != mode && 6 != mode && 7 != mode && 28 != mode && !GameWorld.paused && 38 != mode && 29 != mode && 30 != mode && 4 != mode) {
            if (!GameWorld.keyHeld[4]) {
                if (hasTarget) {
                    startBrake(frameB);
                    return;
                }
                switch (mode) {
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
            // The charge rises by 30.0 per call up to 300.0. It passes 100.0 on the fourth call
            // (30, 60, 90, 120).
            if (attackTimer < 19660800) {
                attackTimer += 1966080;
            } else {
                attackTimer = 19660800;
            }
            hasTarget = true;
            if (attackTimer > 6553600) {
                switch (mode) {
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
            // Any frame where the drift conditions fail drops the charge to zero.
            attackTimer = 0;
        }
    }
    
    public static final boolean hasDriftCharge() {
        if (attackTimer > 0) {
            return true;
        }
        return false;
    }
    
    public final void regenEnergy(int val) {
        int n = stats[6];
        int n2 = 3276800;
        switch (GameWorld.difficulty) {
            case 1: {
                n2 = 13107200;
                break;
            }
            case 2: {
                n2 = 13107200;
                break;
            }
        }
        if (auxC > 0) {
            auxC -= val;
        }
        if (auxC > 0) {
            return;
        }
        if (energy >= n) {
            return;
        }
        // energy is a whole number, not fixed point. With n2 = 50.0, val = 21 adds 1 point, while
        // val = 20 gives 64000 >> 16 = 0.
        energy += n2 * val >> 10 >> 16;
        if (energy > n) {
            energy = n;
        }
    }
    
    public final boolean isOnRoad() {
        if (debugTick == GameWorld.stageData[GameWorld.stageIndex][10]) {
            return true;
        }
        return false;
    }
    
    public final int selectFrame(boolean bl) {
        if (isOnRoad()) {
            // On the road the choice is inverted: true returns column 10 and false returns column
            // 9.
            bl = !bl;
        }
        if (bl) {
            return GameWorld.stageData[GameWorld.stageIndex][9];
        }
        return GameWorld.stageData[GameWorld.stageIndex][10];
    }
    
    public final void handleLanding() {
        returnToParent();
        GameWorld.resetFocus(-1);
        speed = 0;
        if (18 != mode && 36 != mode) {
            if (isAtGroundLevel()) {
                dismount();
            } else {
                setAnimIndex(0);
            }
        }
    }
    
    public final boolean probeAhead() {
        GameWorld.copyVector(tmpPos, position);
        if (position[2] == 0) {
            // Probes 20.0 ahead in the facing direction at half height.
            tmpPos[0] += 1310720;
        } else {
            tmpPos[0] -= 1310720;
        }
        tmpPos[1] -= stats[9] >> 1;
        if (GameWorld.isBlocked(tmpPos[0], tmpPos[1])) {
            return false;
        }
        // flagged is cleared only when the tile probe passes. A blocked tile returns with the
        // previous value kept.
        flagged = false;
        Actor monster = GameWorld.findActorAt(tmpPos[0], tmpPos[1], stats[8], stats[9], 1024, 3);
        if (null == monster) {
            return true;
        }
        // An actor with bit 24 set blocks the way. Any other actor still lets the probe pass.
        if (0 != (monster.flags & 16777216)) {
            return false;
        }
        flagged = isAtGroundLevel();
        return true;
    }
    
    public final boolean canMoveSideways() {
        GameWorld.copyVector(tmpPos, position);
        if (position[2] == 0) {
            // Probes only 2.0 ahead, so this checks for immediate contact, not look-ahead.
            tmpPos[0] += 131072;
        } else {
            tmpPos[0] -= 131072;
        }
        if (GameWorld.isBlocked(tmpPos[0], tmpPos[1])) {
            return false;
        }
        Actor monster = GameWorld.findActorAt(tmpPos[0], tmpPos[1], stats[8], stats[9], 8, -2113404925);
        if (null == monster) {
            return true;
        }
        return false;
    }
    
    public final boolean isNotIdle() {
        if (1 != currentContext) {
            return true;
        }
        return false;
    }
    
    public final void resetContext() {
        currentContext = -1;
        activeIndex = -1;
        clearInputs();
    }
    
    public final void advanceContext(int val) {
        if (-1 != auxL) {
            // auxL == -1 means no input sequence is being timed, so it does not advance until
            // updateContexts starts it at 0.
            auxL += val;
        }
        updateContexts(val);
        activeIndex = -1;
    }

    public final boolean isContextAllowed(int val) {
        // Paused, or flag bit 2 set, blocks every context. Values not listed below also fall
        // through to false.
        if (GameWorld.paused || 0 != (flags & 2)) {
            return false;
        }
        switch (val) {
            default: {
                break;
            }
            case 0: {
                if (14 != mode && 19 != mode && 20 != mode) {
                    return true;
                }
                return false;
            }
            case 1: {
                // Also false when no actor is targeted, since activeIndex is -1 then.
                if (activeIndex == -1 || 16 != GameWorld.actors[activeIndex].actionCode) {
                    break;
                }
                return true;
            }
            case 2: {
                if (33 != mode && 32 != mode) {
                    return true;
                }
                return false;
            }
            case 3: {
                // Contexts 3, 7 and 11 require a target of a specific type. This guarantees that
                // contextHistory holds a valid actor index when getCar is later called with them.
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
            case 19: {
                if (grounded && 0 == mode) {
                    return true;
                }
                return false;
            }
        }
        return false;
    }
    
    public final void executeContext(int val) {
        currentContext = val;
        new StringBuffer().append("Context Execute: ").append(val).toString();
        // Must be recorded before the switch. The handlers and the chained calls below read it
        // back through getCar.
        contextHistory[currentContext] = activeIndex;
        switch (val) {
            case 0: {
                recoverFromWreck();
                break;
            }
            case 19: {
                idle();
                break;
            }
            case 4: {
                // Runs context 3 as well, so currentContext ends as 3 and contextHistory[3] gets
                // the same target. The same holds for 8 into 7 and 12 into 11.
                executeContext(3);
                break;
            }
            case 3: {
                enterPit();
                break;
            }
            case 6: 
            case 5: {
                startFinish();
                break;
            }
            case 8: {
                executeContext(7);
                break;
            }
            case 7: {
                enterGoal();
                break;
            }
            case 9: {
                startRaceSequence();
                break;
            }
            case 10: {
                startSpinOut();
                break;
            }
            case 12: {
                executeContext(11);
                break;
            }
            case 11: {
                restoreCheckpoint();
                break;
            }
            case 13: {
                revertCheckpoint();
                break;
            }
            case 20: {
                flip();
                break;
            }
            case 16: 
            case 18: {
                resetPosition();
                break;
            }
            case 15: {
                beginCountdown(0);
                break;
            }
            case 21: {
                startExplosion();
                break;
            }
            case 1: {
                stopDriving();
                break;
            }
            case 2: {
                toggleFacing();
                break;
            }
        }
    }
    
    public final boolean recordInput(int val) {
        if (-1 != GameWorld.inputMode && 3 != GameWorld.inputMode) {
            return false;
        }
        // The input buffer holds only ammoCounts.length (3) entries. Further inputs are rejected
        // until clearInputs.
        if (ammoCounts.length == auxJ) {
            return false;
        }
        int code;
        switch (val) {
            default: {
                return false;
            }
            case 0: {
                code = 2;
                break;
            }
            case 1: {
                // Codes 0 and 1 depend on facing. Input 1 while facing 0, or input 3 while facing
                // 205888, gives 0 (toward the facing). The opposite pairs give 1.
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
        ammoCounts[auxJ++] = code;
        return true;
    }
    
    public final void returnToParent() {
        // Contexts with no parent reset to -1, and context 18 re-enters 16 with a fresh countdown.
        // The listed ones return to 15 or to their entry in contextTargets.
        switch (currentContext) {
            default: {
                currentContext = -1;
                break;
            }
            case 18: {
                currentContext = 16;
                beginCountdown(0);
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
                currentContext = GameWorld.contextTargets[currentContext];
                break;
            }
        }
    }
    
    // Matches the buffered input against every context reachable from the current one
    // and runs the longest fully matched one once no context is still waiting for input.
    public final void updateContexts(int val) {
        int n = -1;
        bossAlive = false;
        for (int i = 0; i < 22; ++i) {
            // Only contexts whose parent is the current context are considered. All others are
            // reset to state 0 every call.
            if (currentContext != GameWorld.contextTargets[i]) {
                contextStates[i] = 0;
                continue;
            }
            int n2 = matchInput(i);
            // bl becomes true once the sequence has run longer than this context's threshold. A
            // partial match is dropped then, and a full match can only fire then.
            boolean bl = auxL > GameWorld.contextThresholds[i];
            switch (n2) {
                case 0:
                case 4: {
                    contextStates[i] = 0;
                    break;
                }
                case 1: {
                    // State 1 means still waiting for input, and state 2 means ready to run.
                    contextStates[i] = bl?0:1;
                    break;
                }
                case 2:
                case 3: {
                    // Before the threshold, an exact or overlong match keeps waiting, so a longer
                    // pattern sharing the prefix can still complete.
                    contextStates[i] = bl?(isContextAllowed(i)?2:0):1;
                    break;
                }
                default: {
                    break;
                }
            }
            switch (contextStates[i]) {
                case 1: {
                    bossAlive = true;
                    break;
                }
                case 2: {
                    // Among ready contexts, the one with the longest pattern wins. Ties keep the
                    // lower index.
                    if (-1 == n || GameWorld.inputPatterns[n].length < GameWorld.inputPatterns[i].length) {
                        n = i;
                    }
                    bossAlive = false;
                    break;
                }
                default: {
                    break;
                }
            }
        }
        // Nothing runs while any context is waiting. The buffer is cleared as soon as none is.
        if (!bossAlive) {
            clearInputs();
            if (-1 != n) {
                executeContext(n);
            }
        } else if (-1 == auxL) {
            // The first waiting state starts the sequence timer.
            auxL = 0;
        }
    }
    
    // 1: partial match, 2: exact match, 3: input longer than the pattern, 4: mismatch
    public final int matchInput(int val) {
        short[] arrs = GameWorld.inputPatterns[val];
        boolean bl = true;
        // With an empty buffer, every non-empty pattern counts as a partial match.
        for (int i = 0; i < Math.min(auxJ, arrs.length); ++i) {
            if (arrs[i] == ammoCounts[i]) continue;
            bl = false;
            break;
        }
        if (bl) {
            if (auxJ == arrs.length) {
                return 2;
            }
            if (auxJ > arrs.length) {
                return 3;
            }
            return 1;
        }
        return 4;
    }
    
    public final void clearInputs() {
        auxJ = 0;
        auxL = -1;
    }
    
    public final Actor getCar(int val) {
        // Precondition: the context at val was executed with a valid activeIndex. Otherwise the
        // lookup uses -1 as an index.
        return GameWorld.actors[contextHistory[val]];
    }
    
    public final boolean hasTargetOfType(int val) {
        if (activeIndex != -1 && GameWorld.actors[activeIndex].entityType == val) {
            return true;
        }
        return false;
    }
    
    public final void applyPhysics(int val) {
        if (0 == val) {
            return;
        }
        if (grounded) {
            // On the ground, the velocity is reduced by the fraction stats[11] of itself once,
            // then the actor counts as airborne until set grounded again.
            GameWorld.scaleVector(tmpPos, velocity, -stats[11]);
            GameWorld.addVectors(velocity, velocity, tmpPos);
            grounded = false;
        } else {
            velocity[0] += GameWorld.dampen(velocity[0], -stats[11] >> 3);
        }
        if (!forceIdle) {
            if (velocity[1] == 0) {
                // A stopped fall restarts at 20.0 instead of accelerating from zero.
                velocity[1] = 1310720;
            } else {
                int[] arrn = velocity;
                // Gravity adds 500.0 per 1024 time units, and the fall speed is capped at 320.0.
                // The long math keeps velocity times val from overflowing an int.
                arrn[1] = (int)((long)arrn[1] + (32768000L * val >> 10));
                if (velocity[1] > 20971520) {
                    velocity[1] = 20971520;
                }
            }
        }
        int[] arrn = this.position;
        arrn[0] = (int)((long)arrn[0] + ((long)velocity[0] * (long)val >> 10));
        arrn = this.position;
        arrn[1] = (int)((long)arrn[1] + ((long)velocity[1] * (long)val >> 10));
    }
    
    public final void setSliding(boolean bl) {
        velocity[1] = 0;
        grounded = bl;
    }
    
    public final void initFromType() {
        // stats2 is indexed by actionCode - 8, so actionCode must be at least 8.
        stats2 = GameWorld.rosterFrames[0 + actionCode - 8];
        flags |= 1024;
        timers = new int[12];
        // timers[0..2] holds the home position used by checkOvertake and tryRecover as the leash
        // anchor.
        GameWorld.copyVector(timers, position);
        timers[4] = 5;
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
                cooldown = 5000 + GameWorld.randomUpTo(1500);
                break;
            }
        }
        if (10 == actionCode) {
            mode = 5;
            switchToAltState();
        }
        if (actionCode == 11) {
            timers[5] = 1000;
            timers[6] = 13;
            timers[7] = 0;
        }
    }
    
    public final void updateAi(int val) {
        switch (mode) {
        	case 1:
        	case 7:{
        		if(elapsed >= GameWorld.frameTimes[stats[1] + mode]){
        			setAnimIndex(0);
        		}
        		break;
        	}
        	case 2: {
                if (elapsed >= GameWorld.frameTimes[stats[1] + mode]) {
                    setAnimIndex(0);
                }
                break;
            }
        	case 6: {
                if (elapsed >= GameWorld.frameTimes[stats[1] + mode]) {
                    setAnimIndex(5);
                }
                break;
            }
        	
            case 3: {
                tickWander(val);
                switchToBaseState();
                // Mode 3 returns here, skipping cooldowns, physics and the draw position update.
                return;
            }
            case 8: {
                if (4 != phase && elapsed >= GameWorld.frameTimes[stats[1] + mode]) {
                    setAnimIndex(0);
                    break;
                }
                if (10 == actionCode) {
                    if (elapsed >= 1500) {
                        setAnimIndex((timers[11] == GameWorld.player.faction)?10:0);
                        chaseTarget(val);
                    }
                    aimAtPlayer();
                    break;
                }
                if (elapsed >= 1000) {
                    moveToward(GameWorld.player, 0);
                }
                break;
               
            }
            case 9: {
                if (56 == actionCode) {
                    if (elapsed >= 1500) {
                        setAnimIndex((timers[11] == GameWorld.player.faction)?11:5);
                        chaseTarget(val);
                    }
                    aimAtPlayer();
                    break;
                }
                if (elapsed >= 1000) {
                    moveToward(GameWorld.player, 0);
                }
                break;
            }
            case 10: {
            	if (elapsed >= GameWorld.frameTimes[stats[1] + mode]) {
                    GameWorld.player.damage(500);
                    setAnimIndex(0);
                }
            	break;
            }
            case 11: {
            	if (elapsed >= GameWorld.frameTimes[stats[1] + mode]) {
                    GameWorld.player.damage(500);
                    setAnimIndex(5);
                }
            	break;
            }
            
        }
        saveLastPosition();
        // cooldown stops decreasing once it is below zero. Checks elsewhere use <= 0.
        if (cooldown >= 0) {
            cooldown -= val;
        }
        if (timers[3] > 0) {
            timers[3] -= val;
        }
        if (!canEngage(GameWorld.player)) {
            updateBehavior(val);
        } else {
            chaseTarget(val);
        }
        if (0 != (flags & 32)) {
            checkRelease();
        }
        if (isCharging()) {
            timers[7] += val;
        }
        applyPhysics(val);
        computeRoute();
        updateDrawPosition();
    }
    
    public final void drawCurrentFrame(Graphics graphics) {
        switch (actionCode) {
            case 9:
            case 10:
            case 11:
            case 55:
            case 56:
            case 57: {
                // The layer opacity is set only for this sprite and reset to 0 afterwards, so
                // other actors draw unaffected.
                GameWorld.setLayerOpacity(15, stats[5]);
                GameWorld.setLayerOpacity(39, stats[5]);
                drawSprite(graphics);
                GameWorld.setLayerOpacity(15, 0);
                GameWorld.setLayerOpacity(39, 0);
                break;
            }
            default: {
                drawSprite(graphics);
            }
        }
        if ((actionCode == 11 || actionCode == 57) && mode != 3 && timers[5]>0) {
            short s = GameWorld.frameTimes[stats[1] + timers[6]];
            GameWorld.drawTile(graphics, pickTileFrame(stats[1] + timers[6], timers[7], position[2]), screenX, screenY);
            // When the frame's duration has elapsed, the charge overlay restarts at frame 13.
            if (s <= timers[7]) {
                timers[7] = 0;
                timers[6] = 13;
            }
        }
        if (0 != phase && 1 != phase && 0 == (flags & 2)) {
            int n;
            switch (phase) {
                case 2: {
                    n = 1972;
                    break;
                }
                case 4: 
                case 5: {
                    n = 1869;
                    break;
                }
                case 3:
                case 7: {
                    n = 1973;
                    break;
                }
                default: {
                    return;
                }
            }
            GameWorld.drawTile(graphics, n, screenX, screenY);
            if ((10 == actionCode && 8 == mode || 56 == actionCode && 9 == mode) && -1 != timers[11]) {
                graphics.setColor(11534336);
                graphics.drawLine(timers[8] >> 16, timers[9] >> 16, timers[10] >> 16, timers[9] >> 16);
            }
        }
    }
    
    public final void chaseTarget(int val) {
        if (2 == mode) {
            return;
        }
        if (GameWorld.paused) {
            setAnimIndex(0);
            return;
        }
        Actor aCar = GameWorld.player;
        if (0 != (aCar.flags & 2)) {
            return;
        }
        // The phases form a state machine. 0 and 1 go to 2 after a 500 delay. 3, 7 and 8 go to 4
        // once the cooldown expires. Phase 4 attacks every tick and then keeps steering below.
        switch (phase) {
            case 0: 
            case 1: {
                phase = 2;
                cooldown = 500;
                retreat(true);
                speed = 0;
                return;
            }
            case 2: {
                if (cooldown <= 0) {
                    enterState(true);
                }
                return;
            }
            case 3: 
            case 7: 
            case 8: {
                if (cooldown <= 0) {
                    phase = 4;
                    performAttack();
                }
                return;
            }
            case 4: {
                performAttack();
                break;
            }
            case 6: {
                speed = 0;
                setAnimIndex(0);
                enterState(true);
                return;
            }
            default: {
                break;
            }
        }
        lockOnto(aCar);
        if (10 != actionCode && 56 != actionCode && checkOvertake(val)) {
            return;
        }
        // Within 35.0 horizontally of the player, the actor charges instead of aiming.
        if (Math.abs(position[0] - aCar.position[0]) < 2293760) {
            chargeAt(GameWorld.player, 0);
            return;
        }
        switch (mode) {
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
    
    public final boolean checkOvertake(int val) {
        Actor aCar = GameWorld.player;
        int n = Math.abs(position[0] - aCar.position[0]);
        int n2 = Math.abs(position[0] - timers[0]);
        // The actor keeps pursuing only while within the leash stats2[3] of home, with ground
        // ahead and no actor in the way.
        if (n2 < stats2[3] && isSensorClear() && isPathClear2() && 10 != actionCode && 56 != actionCode) {
            if (n > stats2[5]) {
                phase = 5;
                speed = stats2[0];
            } else if (5 == phase && n < stats2[5] - stats[8]) {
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
            moveAlongAngle(val);
            return true;
        }
        if (4 == mode) {
            speed = 0;
            setAnimIndex(0);
            phase = 4;
            cooldown = 0;
        }
        // Returning true tells chaseTarget to stop for this tick while the player is beyond range.
        if (n > stats2[5]) {
            return true;
        }
        return false;
    }
    
    public final boolean tryRecover(int val) {
        int n;
        // Once the actor is within its own width of home, it counts as returned and nothing
        // changes.
        if ((n = Math.abs(position[0] - timers[0])) < stats[8]) {
            return false;
        }
        position[2] = (position[0] > timers[0])?205888:0;
        switchToBaseState();
        setAnimIndex(4);
        speed = stats2[0];
        moveAlongAngle(val);
        phase = 6;
        return true;
    }
    
    public final boolean isSensorClear() {
        int n = position[0];
        n += position[2] == 0 ?stats[8]:-stats[8];
        // Checks the tile one row below the feet at the leading edge, so the actor does not walk
        // off a ledge.
        return GameWorld.isRoadAt(n >> GameWorld.tileShiftX, (position[1] + stats[9] >> GameWorld.tileShiftY) + 1);
    }
    
    public final boolean isPathClear2() {
        // Looks two widths ahead, further than isSensorClear.
        if (GameWorld.findActorIn(position[0] + (position[2] == 0?(stats[8] << 1):-(stats[8] << 1)), position[1], 8, 3) == null) {
            return true;
        }
        return false;
    }
    
    public static int [] edgeA = new int [2];
    public static int [] edgeB = new int [2];
    public static int [] edgeC = new int [2];
    public static int [] edgeD = new int [2];

}
