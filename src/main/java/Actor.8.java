import javax.microedition.lcdui.Graphics;

/**
 * Game actor. Positions are 16.16 fixed point.
 */
public final class Actor {

    public int faction;
    public int actionCode;
    public int screenY;
    public int phase;
    public int[] position = new int[3];
    public int screenX;
    public int energy;
    public int[] stats;
    public int[] timers;
    public int[][] collisionShapes;
    public int cooldown2;
    public int cooldown;
    public int flags;
    public int mode;
    public int elapsed;
    public int direction;
    public int speed;
    public int[] lastPosition = new int[3];
    public int[] stats2;
    public int animFrame;

    public boolean grounded;
    /**
     * These statics are shared by every Actor, so two bosses alive at once would share armed,
     * bossLevel, difficulty and the rest.
     */
    public static boolean active2, armed;

    public static Actor fallbackRef, cachedActor;
    public static int nextId, checkpoint, bossLevel, difficulty, alertCount, maxAmmo, bossDelay, auxC, auxG, auxH, currentStage, debugTick, ammo2, armor, activeFlag, contactIndex, burstTimer;
    public static int[] edgeB = new int[2], spawnPos = new int[2], pathState = new int[5], edgeA = new int[2], rayEnd = new int[3], edgeD = new int[2], tmpPos = new int[3];
    public static Actor[] activeEntities, actors;
    public static Actor template;

    public void updatePhases(int c) {
        switch (phase) {
            case 0:
                activeEntities[0] = GameWorld.findFirstOfType(49);
                activeEntities[0].setDirection(0);
                // The search starts one past the first match's faction value. Direction 0 places a
                // part left of the boss and 1 places it right.
                activeEntities[1] = GameWorld.findNextOfType(49, activeEntities[0].faction + 1);
                activeEntities[1].setDirection(1);
                actors[0] = GameWorld.findFirstOfType(50);
                actors[0].setDirection(0);
                actors[1] = GameWorld.findNextOfType(50, actors[0].faction + 1);
                actors[1].setDirection(1);
                // Seeds the total with each pair's first member counted twice. From then on
                // sumEnergy replaces energy with the live sum of all four parts every frame.
                stats[6] = (activeEntities[0].stats[6] << 1) + (actors[0].stats[6] << 1);
                energy = stats[6];
                activateLegs();
                phase = 1;
                return;
            case 1:
                break;
            case 2:
                // Phases 2 and 3 alternate on elapsed, 8000 then 4000. Entering 3 clears 0x400 and
                // sets 0x200000 on every part, and entering 2 reverses that. Phase 1 has no timer
                // and lasts until onSelect.
                if (elapsed >= 8000) {
                    phase = 3;
                    for (int i = 0; i < actors.length; i++) {
                        actors[i].setInvulnerable2(false);
                    }
                    for (int i = 0; i < activeEntities.length; i++) {
                        activeEntities[i].setInvulnerable2(false);
                    }
                    flags &= ~0x400;
                    setAnimIndex(1);
                }
                break;
            case 3:
                if (elapsed >= 4000) {
                    phase = 2;
                    for (int i = 0; i < actors.length; i++) {
                        actors[i].setInvulnerable2(true);
                    }
                    for (int i = 0; i < activeEntities.length; i++) {
                        activeEntities[i].setInvulnerable2(true);
                    }
                    flags |= 0x400;
                    setAnimIndex(0);
                }
                break;
        }
        updateSpawnTimer(c);
        sumEnergy();
        updateMovement2(c);
        updateDrawPosition();
    }

    public void markDead() {
        energy = 1000000000;
        flags &= ~2;
        GameWorld.counters[3]++;
    }

    public void onSelect(int dir) {
        cooldown++;
        switch (dir) {
            case 49:
                if ((!activeEntities[0].isAttacking()) && (!activeEntities[1].isAttacking())) {
                    phase = 2;
                    swapSprites();
                }
                break;
            case 50:
                if ((!actors[0].isAttacking()) && (!actors[1].isAttacking())) {
                    // Launch waits 300 before moving. updateMovement2 removes the boss once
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

    public void updateMovement2(int c) {
        if (4 == phase) { // Launch
            cooldown -= c;
            if (cooldown > 0) {
                return;
            }
            moveAlongAngle(c);
            if (position[1] + stats[9] < 0) {
                GameWorld.removeActor(faction);
            }
            return;
        }
        int bounce = stats[8];
        // Within stats[8] of either view edge the heading is set to 0 or 205888, so the boss
        // bounces between the edges.
        if (position[0] < GameWorld.viewCenterX - GameWorld.viewWidth / 2 + bounce) {
            position[2] = 0;
        } else if (position[0] > GameWorld.viewCenterX + GameWorld.viewWidth / 2 - bounce) {
            position[2] = 205888;
        }
        moveAlongAngle(c);
    }

    public void updateSpawnTimer(int delta) {
        if (phase != 2 && phase != 3) {
            return;
        }
        maxAmmo -= delta;
        // maxAmmo serves as the spawn countdown here and reloads to 2500 plus random(1000). A null
        // result just skips this spawn until the next countdown.
        if (maxAmmo < 0) {
            maxAmmo = 2500 + GameWorld.random(1000);
            Actor spawned = GameWorld.obtainFreeActor(40);
            if (null != spawned) {
                spawned.restart();
                spawned.setEnabled(true);
            }
        }
    }

    public void sumEnergy() {
        energy = activeEntities[0].energy + activeEntities[1].energy + actors[0].energy + actors[1].energy;
    }

    public void activateLegs() {
        activeEntities[0].setActive3(true);
        activeEntities[1].setActive3(true);
    }

    public void swapSprites() {
        activeEntities[0].setActive3(false);
        activeEntities[1].setActive3(false);
        actors[0].setActive3(true);
        actors[1].setActive3(true);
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
        int dt;
        dt = (GameWorld.frameWidth(currentFrameIndex())) << 16;
        // Travel distance before updateChase4 disables the actor. It starts one frame width left
        // of the view and must cross the view plus two frame widths, which takes it fully past the
        // right edge. The frame width is shifted into 16.16 to match positions.
        cooldown = GameWorld.viewWidth + 2 * dt;
        position[0] = GameWorld.viewCenterX - GameWorld.viewWidth / 2 - dt;
        position[1] = GameWorld.viewCenterY - GameWorld.viewHeight / 4 - GameWorld.random(655360);
        saveLastPosition();
    }

    public void updateChase4(int c) {
        // Both y values follow cachedActor.cooldown so the arc's base moves with it.
        position[1] += cachedActor.cooldown;
        lastPosition[1] += cachedActor.cooldown;
        // c * speed is an int product. With speed 1966080 it overflows once c passes about 1092.
        position[0] += c * speed >> 10;
        int dt = position[0] - lastPosition[0];
        // The arc offset is recomputed each frame from the horizontal distance travelled. dt
        // reaching cooldown ends the pass.
        position[1] = lastPosition[1] + GameWorld.arcOffset(dt, cooldown, 2621440);
        if (dt >= cooldown) {
            setEnabled(false);
            return;
        }
        if (cooldown2 > 0) {
            cooldown2 -= c;
        }
        // fireAtTarget returns the new cooldown2, which is fed back in next frame.
        cooldown2 = GameWorld.fireAtTarget(this, 17, mode, GameWorld.player.position, 0, cooldown2);
        updateDrawPosition();
    }

    public void despawn() {
        GameWorld.spawnEffect(22, position, null);
        setEnabled(false);
        GameWorld.counters[3]++;
    }

    public void resetState() {
        position[2] = 102944;
        phase = 0;
    }

    public void setDirection(int dir) {
        direction = dir;
        updatePositionFromOwner();
        setEnabled(true);
    }

    public void setActive3(boolean a) {
        if (a) {
            flags |= 0x400;
            phase = 1;
            setAnimIndex(1);
        } else {
            flags &= ~0x400;
            phase = 0;
        }
    }

    public void updatePositionFromOwner() {
        switch (direction) {
            case 0:
                position[0] = GameWorld.boss.position[0] - GameWorld.boss.stats[8] - stats[8];
                break;
            case 1:
                position[0] = GameWorld.boss.position[0] + GameWorld.boss.stats[8] + stats[8];
                break;
            default:
                break;
        }
        position[1] = GameWorld.boss.position[1] + (actionCode == 49 ? 262144 : 262144);
    }

    public void updateAttack(int c) {
        if (elapsed >= GameWorld.animDurations[stats[1] + mode]) {
            switch (mode) {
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
        if (0 == phase || 4 == mode) {
            return;
        }
        if (cooldown2 > 0) {
            cooldown2 -= c;
        }
        switch (actionCode) {
            case 49:
                setAnimIndex(2);
                cooldown2 = GameWorld.fireAtAngle(this, 18, mode, position[2], attackOffset(), 0, cooldown2);
                break;
            case 50:
                if (GameWorld.boss.isRetreating()) {
                    return;
                }
                // This is the same condition paintFrame draws with. The effect runs only in the
                // last 2000 before cooldown2 reloads to 4000, so keep both places in step.
                if (cooldown2 < 2000 && isAttacking()) {
                    GameWorld.updateAttachedEffect(c, this, 148, 800);
                }
                if (cooldown2 <= 0) {
                    cooldown2 = 4000;
                }
                break;
        }
    }

    public void paintFrame(Graphics g) {
        GameWorld.drawFrame(g, currentFrame(stats[1] + mode), screenX, screenY);
        if (50 == actionCode && isAttacking() && !GameWorld.boss.isRetreating() && cooldown2 < 2000) {
            GameWorld.drawAttachedEffect(g, this, 148, attackOffset());
        }
    }

    public void hitBack(int c) {
        // Once energy has gone negative, only what this part actually absorbed reaches the boss: c
        // = 50 with energy -20 passes 30.
        GameWorld.boss.applyDamage(energy < 0 ? c + energy : c, -1);
        setAnimIndex(3);
    }

    public void destroy() {
        if (-1 != stats[4]) {
            GameWorld.spawnEffect(stats[4], position, null);
        }
        setAnimIndex(4);
        phase = 0;
        // phase is zeroed first so this part already reads as not attacking when the boss checks
        // its pair. Swapping these two lines keeps the pair from ever counting as down.
        GameWorld.boss.onSelect(actionCode);
        if (50 != actionCode) {
            flags &= ~2;
            flags &= ~0x400;
        }
    }

    public void setInvulnerable2(boolean i) {
        if (i) {
            // Parts already destroyed (not in phase 1) stay without 0x400 when this is switched
            // back on.
            if (isAttacking()) {
                flags |= 0x400;
            }
            flags &= ~0x200000;
            cooldown2 = 4000;
        } else {
            flags &= ~0x400;
            flags |= 0x200000;
        }
    }

    public int currentFrame(int stateIdx) {
        short dur = GameWorld.animDurations[stateIdx];
        short[][] seqAll;
        // Empty tables return -1 instead of indexing an empty array. Direction 0 uses the first
        // sequence and any other value uses the second.
        if ((seqAll = GameWorld.animFrames[stateIdx]).length == 0) {
            return -1;
        }
        short[] seq;
        if ((seq = seqAll[direction == 0 ? 0 : 1]).length == 0) {
            return -1;
        }
        // Maps elapsed onto the sequence and wraps. With dur 400 and 4 frames, elapsed 250 gives
        // 250*4/400 = 2, and elapsed 400 wraps to 0. dur must be nonzero.
        return seq[(elapsed * seq.length / dur) % seq.length];
    }

    public int attackOffset() {
        switch (direction) {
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

    public void initBoss2() {
        // Row 10 belongs to actionCode 58, and later kinds take the rows after it.
        stats2 = GameWorld.bossConfigs[10 + actionCode - 58];
        flags |= 0x100400;
        active2 = false;
        timers = new int[5];
        advanceToNextPath();
        GameWorld.placeOnPath(position, collisionShapes, 0);
        // Starts 6881280 below its path point. The phase 8 slide begun by startBossIntro lasts
        // 1500 and lifts it back by about that much.
        position[1] += 6881280;
        updateDrawPosition();
        setAnimIndex(0);
        advanceToNextPath();
    }

    public void startBossIntro() {
        setEnabled(true);
        active2 = true;
        cooldown = 1500;
        phase = 8;
        difficulty = 51472;
        checkpoint = 25736;
        setAnimIndex(0);
        bossDelay = 0;
        armed = true;
        bossLevel = 0;
    }

    public void updateBoss(int c) {
        if (!active2) {
            return;
        }
        if (armed) {
            bossLevel += c;
        }
        saveLastPosition();
        if (elapsed >= GameWorld.animDurations[stats[1] + mode]) {
            switch (mode) {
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
        if (mode == 10) {
            return;
        }
        if (cooldown > 0) {
            cooldown -= c;
        }
        if (cooldown2 > 0) {
            cooldown2 -= c;
        }
        if (bossDelay > 0) {
            bossDelay -= c;
        }
        advanceStateTimer();
        speed = stats2[0];
        switch (phase) {
            case 0:
                if (bossDelay <= 0) {
                    updateIdle(c);
                } else {
                    updateWalk(c);
                }
                break;
            case 1:
                updateShoot(c);
                break;
            case 2:
                updateWalk(c);
                break;
            case 3:
                updateIdle(c);
                break;
            case 4:
            case 5:
            case 6:
            case 8:
                updateSlide(c);
                break;
            case 9:
                // Once the path ends, mode 10 plays its animation and then disables the actor.
                // updateBoss returns early throughout mode 10.
                if (!followPath(c)) {
                    cooldown = 2000;
                    setAnimIndex(10);
                    GameWorld.triggerEvent(5, 0, 0);
                    speed = 0;
                }
                break;
        }
        updateDrawPosition();
    }

    public boolean canSeeTarget() {
        int frame = pickTileFrame(176, 0, 0);
        int dt = screenY + GameWorld.floorY >> 1;
        int c = (GameWorld.frameWidth(frame)) >> 1;
        int hba = (screenY + dt);
        return GameWorld.player.intersectsRect(timers[0], hba << 16, c << 16, dt << 16);
    }

    public void updateShoot(int c) {
        if (mode != 4) {
            setAnimIndex(4);
            renderFrame(5, tmpPos);
            tmpPos[0] = (tmpPos[0] << 16) + position[0];
            tmpPos[1] = (tmpPos[1] << 16) + position[1];
            rayEnd[0] = tmpPos[0];
            // The ray runs straight down from attachment point 5. timers then hold the beam x, its
            // top, its tile-snapped bottom, and a delay of 200 before the impact effect.
            rayEnd[1] = Integer.MAX_VALUE;
            timers[0] = tmpPos[0];
            timers[1] = tmpPos[1] + stats[9];
            GameWorld.castRay(tmpPos, rayEnd, null);
            // Integer division floors the hit y to a tile boundary for nonnegative values: with
            // tileSize 10, 47 becomes 40.
            GameWorld.rayHit[1] = GameWorld.rayHit[1] / GameWorld.tileSize * GameWorld.tileSize;
            timers[2] = GameWorld.rayHit[1];
            timers[3] = 200;
        }
        if (timers[3] > 0) {
            timers[3] -= c;
            if (timers[3] <= 0) {
                tmpPos[0] = timers[0];
                tmpPos[1] = timers[2];
                if (-1 != stats[4]) {
                    GameWorld.spawnEffect(stats[4], tmpPos, null);
                }
            }
        }
        if (canSeeTarget()) {
            // Damage scales with frame time and is never below 1: c = 50 gives 5000 >> 10 = 4,
            // plus 1.
            GameWorld.player.damage((100 * c >> 10) + 1);
        }
    }

    public void advanceStateTimer() {
        if (cooldown > 0) {
            return;
        }
        // Transitions happen only once cooldown runs out: 0 to 1 (300), 1 or 8 to 0 (2000), 2, 4
        // or 6 to 3 (500), 3 to 2 (3000), and 5 to 7. Phase 7 has no exit here.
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
                // Toggles each pass, so updateIdle alternates between aiming at the player (0) and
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
            short dd = GameWorld.animDurations[stats[1] + 11];
            // Wraps bossLevel into 0..dd-1 by subtraction. dd must be positive or this loop never
            // ends.
            while (dd <= bossLevel) {
                bossLevel -= dd;
            }
            GameWorld.drawFrame(g, pickTileFrame(stats[1] + 11, bossLevel, position[2]), screenX, screenY);
        }
        if (mode == 4) {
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

    public void enterStun() {
        if (0 != (flags & 2)) {
            return;
        }
        setAnimIndex(8);
        phase = 5;
        cooldown = 500;
    }

    public void enterFlee() {
        if (0 != (flags & 2)) {
            return;
        }
        setAnimIndex(9);
        phase = 6;
        cooldown = 500;
    }

    public void updateWalk(int c) {
        if (!followPath(c)) {
            advanceToNextPath();
            return;
        }
        if (!armed) {
            position[1] += 6881280;
        }
    }

    public void updateIdle(int c) {
        bossDelay -= c;
        if (bossDelay > 0) {
            return;
        }
        if (0 == phase) {
            setAnimIndex(5);
            if (elapsed != 0) {
                elapsed = 0;
            }
            fireProjectile(difficulty);
            difficulty += checkpoint;
            // The sweep turns round only on exact equality. From 51472 in steps of 25736 it visits
            // 51472, 77208, 102944, 128680, 154416 and back, so a start or step that misses either
            // bound never reverses.
            if (difficulty == 51472 || difficulty == 154416) {
                checkpoint = -checkpoint;
            }
        } else {
            setAnimIndex(3);
            if (elapsed != 0) {
                elapsed = 0;
            }
            setFacingFrom(GameWorld.player.position);
            fireProjectile(timers[4] == 0 ? GameWorld.angleTo(GameWorld.player.position[0] - position[0], GameWorld.player.position[1] - position[1] + GameWorld.player.stats[9]) : position[2]);
        }
        bossDelay = stats2[6];
    }

    public void fireProjectile(int angle) {
        edgeA[0] = 0;
        edgeA[1] = 0;
        renderFrame(0, edgeA);
        GameWorld.spawnProjectile(stats2[1], position[0] + (edgeA[0] << 16), position[1] + (edgeA[1] << 16) + stats[9], angle, faction, 0, 2048, 0, 0);
    }

    public void updateSlide(int c) {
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
        // (c << 16) / duration is the share of the slide elapsed this frame in 16.16, so a full
        // duration moves 6881280 in total. With c = 50 and duration 500 the share is 6553, about a
        // tenth. Phases 5 and 8 move by the negative offset, the rest by its opposite.
        int offset = (-GameWorld.fixedMul((c << 16) / duration, 6881280));
        position[1] += 5 != phase && 8 != phase ? -offset : offset;
    }

    public void setArmed(boolean b) {
        armed = b;
        if (!b) {
            setAnimIndex(9);
            phase = 4;
            cooldown = 1500;
        }
    }

    public void launchTo(int wx, int wz) {
        int[][] path = new int[2][5];
        path[0][0] = position[0];
        path[0][1] = position[1];
        path[1][0] = wx << 16;
        // The target y has stats[9] taken off, so position[1] + stats[9] ends at wz.
        path[1][1] = (wz << 16) - stats[9];
        GameWorld.preparePath(path);
        speed = 3276800;
        setAnimIndex(1);
        phase = 9;
        setPathPoints(path);
    }

    public void accumulateScore(int c) {
        if (1 == mode) {
            setAnimIndex(6);
        }
        if (2 == mode) {
            setAnimIndex(7);
        }
        if (armed) {
            energy += c;
        }
    }

    public void onCaptured() {
        GameWorld.counters[3]++;
        template.phase = 6;
        template.setAnimIndex(5);
        GameWorld.triggerEvent(4, 0, 0);
    }

    public void activate3() {
        // template is static, so only one actor of this kind is tracked. onCaptured requires it to
        // be set.
        template = this;
        flags |= 0x408;
        direction = 2;
        timers = new int[4];
        timers[3] = -1;
        setAnimIndex(0);
        phase = 0;
    }

    public void deactivate2() {
        template = null;
    }

    public void updateFight(int c) {
        if (elapsed >= GameWorld.animDurations[stats[1] + mode]) {
            switch (mode) {
                case 2:
                    setAnimIndex(0);
                    break;
                case 4:
                    setAnimIndex(5);
                    break;
                case 6:
                    setAnimIndex(7);
                    break;
                case 7:
                    setAnimIndex(5);
                    if (6 == mode) {
                        break;
                    }
                    phase = 2;
                    cooldown = 1000;
                    computeRay();
                    break;
            }
        }
        updateTimers(c);
        if (2 == phase) {
            updateTrail(c);
        }
        saveLastPosition();
        applyPhysics(c);
        computeRoute();
        if (1 == activeFlag && 0 == phase) {
            phase = 1;
            flags &= ~8;
        }
        timers[3] = 2 == activeFlag ? contactIndex : -1;
        updateDrawPosition();
    }

    public void updateTimers(int c) {
        cooldown -= c;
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
                // Phase 4 acts once, and the maximum cooldown keeps it from acting again.
                cooldown = Integer.MAX_VALUE;
                break;
            case 5:
                setAnimIndex(4);
                break;
        }
    }

    public boolean isOnGround() {
        if (mode != 0 && mode != 2 && mode != 5) {
            return false;
        } else {
            return true;
        }
    }

    public void paintTrail(Graphics g) {
        drawCurrentFrame(g);
        if (2 != phase) {
            return;
        }
        int frame = 1006;
        short tile = GameWorld.frameWidth(frame);
        int x = timers[0] >> 16;
        int ya = timers[1] >> 16;
        int yb = timers[2] >> 16;
        for (int y = x; y > yb; y -= tile) {
            GameWorld.drawFrame(g, frame, y, ya);
        }
    }

    public void onHit(int c, int faction) {
        // timers[3] is the contact index written by updateFight, or -1 for none. A faction 20 hit
        // passes 1 damage on to that actor.
        if (-1 != timers[3] && 20 == faction) {
            GameWorld.allActors[timers[3]].applyDamage(1, 20);
        }
        // Only a faction -1 hit while airborne and outside phases 2 to 4 stuns, and that hit
        // leaves energy unchanged.
        if (!isOnGround() && -1 == faction && 2 != phase && 3 != phase && 4 != phase) {
            setAnimIndex(3);
            cooldown = 500;
            phase = 5;
            return;
        }
        energy += c;
    }

    public void onJump() {
        if (!isOnGround()) {
            return;
        }
        setAnimIndex(2);
        if (0 == phase) {
            return;
        }
        // Here direction is used as a counter. activate3 sets it to 2, so the second jump outside
        // phase 0 reaches animation 1.
        direction--;
        if (direction <= 0) {
            setAnimIndex(1);
        }
    }

    public void beginBurst() {
        GameWorld.boss.setArmed(false);
        energy = 1;
        flags &= ~2;
        flags |= 0x200;
        GameWorld.triggerEvent(2, faction, 0);
        setAnimIndex(4);
        phase = 3;
        cooldown = 4000;
    }

    public void updateTrail(int delta) {
        int width = timers[0] - timers[2];
        int cx = timers[2] + (width >> 1);
        if (GameWorld.player.intersectsRect(cx, timers[1], width >> 1, 1310720)) {
            // Same rule at 400 per 1024: delta 50 gives 19, plus 1 is 20.
            GameWorld.player.damage((400 * delta >> 10) + 1);
        }
    }

    public void computeRay() {
        renderFrame(5, tmpPos);
        tmpPos[0] = (tmpPos[0] << 16) + position[0];
        tmpPos[1] = (tmpPos[1] << 16) + position[1] + stats[9];
        rayEnd[0] = tmpPos[0] - Integer.MAX_VALUE;
        rayEnd[1] = tmpPos[1];
        timers[0] = tmpPos[0];
        timers[1] = tmpPos[1];
        GameWorld.traceRay(tmpPos, rayEnd, edgeA, faction, 8);
        timers[2] = edgeA[0];
    }

    public void initFromKind2() {
        advanceToNextPath();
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
            advanceToNextPath();
        }
        updateDrawPosition();
        for (int i = 0; i < GameWorld.allActors.length; i++) {
            Actor b = GameWorld.allActors[i];
            // Actors carrying 0x200 are skipped, and initFromKind2 sets that bit on spreaders, so
            // a spreader never hits itself. Damage lands on every call while the rectangles
            // overlap.
            if (0 == (b.flags & 3)
                    && 0 == (b.flags & 0x200)
                    && (b).intersectsRect(position[0], position[1], stats[8], stats[9])) {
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
                b.damage(dmg);
            }
        }
    }

    public void paintEffect(Graphics g) {
        if (68 != actionCode) {
            GameWorld.prepareActorDraw(faction);
        }
        drawCurrentFrame(g);
    }

    public void paintMirrored(Graphics g) {
        // Draws the next mode's frames for this call only, then restores mode so the animation
        // state is unchanged.
        mode++;
        drawCurrentFrame(g);
        mode--;
    }

    public void markSmall() {
        flags |= 0x200;
        flags |= 0x10000;
        setAnimIndex(0);
    }

    public void setLevelFlags() {
        GameWorld.stageClear = true;
        GameWorld.stageClearTimer = 0;
        GameWorld.stageClearPending = true;
    }

    public boolean isNearTarget() {
        // Multiplying before dividing keeps the half: stats[8] of 7 gives 10, and 8 gives 12.
        if (distanceTo(GameWorld.player) < GameWorld.player.stats[8] + stats[8] * 3 / 2) {
            if (mode == 0) {
                return true;
            }
        }
        return false;
    }

    public void resetLevel() {
        setLevelFlags();
    }

    public void resetAndIdle() {
        flags |= 0x400;
        setAnimIndex(0);
        phase = 0;
    }

    public void updateCountdown(int c) {
        if (0 == phase) {
            return;
        }
        cooldown -= c;
        // Fires once, because the actor is disabled in the same step. Phase 0 pauses the
        // countdown.
        if (cooldown < 0) {
            GameWorld.onCountdownExpired();
            setEnabled(false);
        }
    }

    public void paintIfVisible(Graphics g) {
        // A cooldown of exactly 1 hides the actor.
        if (cooldown != 1) {
            drawCurrentFrame(g);
        }
    }

    public void finishCharge() {
        if (-1 != stats[4]) {
            GameWorld.spawnEffect(stats[4], position, null);
        }
        GameWorld.startShake(2500, 10);
        GameWorld.flashScreen(1);
        phase = 1;
        cooldown = 1200;
        flags &= ~2;
    }

    public void resetIdleHeight() {
        flags |= 0x400;
        speed = 1310720;
        phase = 0;
        setAnimIndex(1);
        advanceToNextPath();
    }

    public void updateFollow2(int c) {
        if (elapsed >= GameWorld.animDurations[stats[1] + mode]) {
            switch (mode) {
                case 2:
                    setAnimIndex(0 == phase ? 1 : 0);
                    break;
                case 3:
                    setEnabled(false);
                    break;
            }
        }
        if (3 == mode) {
            return;
        }
        if (cooldown2 > 0) {
            cooldown2 -= c;
        }
        if (0 == phase && 1 == mode) {
            speed = 1310720;
            if (!followPath(c)) {
                phase = 1;
            }
        } else {
            speed = 0;
        }
        cooldown2 = GameWorld.fireAtTarget(this, 23, 2, GameWorld.player.position, 0, cooldown2);
        updateDrawPosition();
        if (GameWorld.player.intersectsRect(position[0], position[1], stats[8], stats[9])) {
            damage(energy);
        }
    }

    public void countDefeat() {
        setAnimIndex(3);
        GameWorld.counters[3]++;
    }

    public void savePosition() {
        timers = new int[2];
        timers[0] = position[0];
        timers[1] = position[1];
        phase = 0;
    }

    public void updateIdleMode(int c) {
        if (1 == phase) {
            cooldown -= c;
            if (cooldown < 0) {
                restorePosition();
            }
            return;
        }
        switch (mode) {
            case 0:
                updateGuard(c);
                return;
            case 1:
                if (elapsed >= GameWorld.animDurations[stats[1] + mode]) {
                    phase = 1;
                    cooldown = 1500;
                    flags |= 0x200000;
                }
                return;
        }
    }

    public void updateGuard(int c) {
        applyPhysics(c);
        computeRoute();
        updateDrawPosition();
        if (0 != activeFlag) {
            setAnimIndex(1);
        }
        Actor a = GameWorld.findActorInRect(position[0], position[1], stats[8], stats[9], 3072, 523);
        if (null != a) {
            setAnimIndex(1);
            a.damage(300);
        }
    }

    /**
     * Reads the timers written by savePosition, which must have run first.
     */
    public void restorePosition() {
        position[0] = timers[0];
        position[1] = timers[1];
        updateDrawPosition();
        phase = 0;
        flags &= ~0x200000;
        setAnimIndex(0);
    }

    public void idle2() {
        setAnimIndex(0);
    }

    public void updateLanding(int c) {
        // Saved before physics so lastPosition holds the pre-move position.
        saveLastPosition();
        applyPhysics(c);
        computeRoute();
        updateDrawPosition();
        // Mode cycle: 0 until airborne, 1 until grounded, 2 until its animation ends, then back to
        // 0.
        switch (mode) {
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
                if (elapsed >= GameWorld.animDurations[stats[1] + mode]) {
                    setAnimIndex(0);
                }
                break;
        }
    }

}
