import javax.microedition.lcdui.Graphics;

// ゲーム内のオブジェクト（自機・追尾照準・敵など）
public final class Actor
{
    public static int[] tmpPosA = new int[3];
    public static int[] tmpPosB = new int[3];
    public static int[] tempPoint = new int[2];
    public static int[] tempOffset = new int[2];
    public static int[] tempDelta = new int[2];
    public static int[] anchorPoint = new int[2];
    public static int[] aimTarget = new int[2];
    public static Actor cachedActor;
    public static Actor fallbackRef;
    // 照準: [0]x, [1]y, [2]角度, [3]捕捉対象, [4]アニメ時間
    public static int[] reticle = new int[5];
    public static boolean sharedFlag;
    public int index;
    public int type;
    public int[] params;
    public int screenX;
    public int screenY;
    public int linkIndex;
    public int[] pos = new int[3];
    public int[] prevPos = new int[3];
    public int[] timers;
    public int[][] path;
    public int pathLength;
    public int flags;
    public int state;
    public int animTime;
    public int speed;
    public int targetValue;
    public int mode;
    public int fireTimer;
    public int delayTimer;
    public static int ammo;
    public static int spareCount;
    public static int spareTotal;
    public static int ammoType;
    public static int reserveValue;
    public static int reserveFlags;
    public static int graceTime;
    public static boolean turbo;
    public static boolean overheated;
    public static int heat;
    public static int coolDelay;
    public static int burstTime;
    public static int offsetY;
    public static int damageTaken;
    public static boolean alive;
    public boolean flashing;
    public boolean locked;
    public static int refillTimer;
    public static boolean spreadShot;
    public static int fadeTimer;
    public static boolean fadingIn;
    public static int rampTimer;
    public static boolean ramping;
    public static int idleTimer;
    public static boolean idle;
    public static int targetSpeed;
    public static int sharedCounter;
    public static int sharedTimer;
    public static int sharedLimit;
    public static int sharedOffset;
    public static int sharedScore;
    public static int sharedBonus;
    public static int sharedDelay;
    public static int sharedRange;
    public static int sharedLevel;
    public static int sharedStep;
    public static int sharedPhase;
    public static int sharedCount;
    public static Actor[] objectPool;
    public static Actor[] spawnList;
    public static int poolCount;
    public static int spawnCount;
    public static int sharedIndex;
    public static int sharedCursor;
    public static Actor focusActor;

    // 初期処理
    public final void initialize() {
        pos[2] = 308832;
        flags |= 0x180800;
        timers = new int[3];
        spreadShot = false;
        mode = 4;
        fadingIn = true;
        fadeTimer = 0;
        ramping = false;
        rampTimer = 0;
        heat = 0;
        overheated = false;
        turbo = false;
        cachedActor = GameWorld.spawnActor(0);
        cachedActor.params = GameWorld.actorParams[19];
        fallbackRef = cachedActor;
        damageTaken = 0;
        alive = true;
        cachedActor.setPosition(pos);
        cachedActor.pos[1] -= 1900544;
        cachedActor.speed = 0;
        // The body starts 1900544 (29 << 16) above the player, so offsetY starts at 29 pixels.
        offsetY = pos[1] - cachedActor.pos[1] >> 16;
        targetValue = 2621440;
        ammoType = 7;
        ammo = GameWorld.ammoOf(ammoType);
        graceTime = 1500;
        refillTimer = 3000;
        idleTimer = 4000;
        idle = false;
        setState(0);
    }

    public final void releaseBodies() {
        cachedActor = null;
        fallbackRef = null;
    }

    // オブジェクトのアップデート処理
    public final void updateLogic(int delay) {
        // State 4 is the death countdown. killPlayer sets targetValue to 2000 here, and the actor
        // is deactivated when it runs out.
        if(state == 4) {
            if(targetValue > 0) {
                targetValue -= delay;
                return;
            }
            setActive(false);
            return;
        }

        if(idleTimer > 0) {
            idleTimer -= delay;
        }
        if(fadeTimer > 0) {
            fadeTimer -= delay;
        }

        onRopeHit(delay);

        //control magazine
        updateAmmoRefill(delay);

        coolDown(delay);

        //heatup
        heatUp(delay);

        // 上昇速度の立ち上がり
        if(ramping) {
            if(rampTimer < 2500) {
                // t runs from 0 to 65536 as rampTimer goes from 0 to 2500. For example, rampTimer
                // 1250 gives t = 32768, about half of full climb speed.
                int t = (rampTimer << 16) / 2500;
                cachedActor.speed = -GameWorld.mul(2621440, t);
                targetValue = cachedActor.speed;
                rampTimer += delay;
            } else {
                if(targetValue > cachedActor.speed) {
                    // After the ramp, speed eases toward targetValue by 655360 per 1024 units of
                    // delay, never overshooting. For example, delay 16 gives a step of 10240.
                    cachedActor.speed = Math.min(targetValue, cachedActor.speed + ((655360 * delay) >> 10));
                }
                if(targetValue < cachedActor.speed) {
                    cachedActor.speed = Math.max(targetValue, cachedActor.speed - ((655360 * delay) >> 10));
                }
            }
        }

        // The previous position must be saved before this frame's movement. The idle check near
        // the end compares pos[0] with prevPos[0].
        saveLastPosition();
        int iV = (cachedActor.speed * delay) >> 10;
        cachedActor.pos[1] += iV;
        cachedActor.targetValue = iV;
        pos[1] += iV;

        int xB = findPreferredDirection();
        // While the climb is still ramping up (rampTimer below 2500), direction input is forced to
        // the 0x80000000 "no direction" value, so the player cannot steer or leave state 0.
        // resetRamp sets rampTimer to 2500 to skip this phase.
        if(rampTimer < 2500) {
            xB = 0x80000000;
        }
        switch(state) {
            case 0:
                if(xB != -2147483648) {
                    pos[2] = xB;
                    speed = 7864320;
                    setState(1);
                    break;
                }
                break;

            case 1:
                if(xB == -2147483648) {
                    speed = 0;
                    setState(0);
                } else {
                    pos[2] = xB;
                }
                break;

            case 2:
                if(xB == -2147483648) {
                    speed = 0;
                }
                break;
        }

        // タイマー減算
        for(int iC=0; iC<3; iC++) {
            if(timers[iC] > 0) {
                timers[iC] -= delay;
            }
        }

        // 射撃
        switch(state) {
            case 0:
            case 1:
            case 2:
                if(spreadShot) {
                    if(!overheated && !turbo) {
                        GameWorld.shoot(this, 8, state, 295964, 4, 0, timers[0]);
                        GameWorld.shoot(this, 8, state, 321700, 1, 0, timers[0]);
                        timers[0] = GameWorld.shoot(this, 8, state, 308832, 6, 0, timers[0]);
                    }
                } else if(!overheated && !turbo) {
                    timers[0] = GameWorld.shoot(this, 6, state, 308832, mode, 0, timers[0]);
                    if(GameWorld.fired) {
                        // GameWorld.fired reports whether the shoot call just made actually fired.
                        // The pattern alternates between 4 and 1 only on real shots.
                        mode = mode == 4 ? 1 : 4;
                    }
                }
                if(GameWorld.powerUps[4]) {
                    for(int iC = 1; iC < 3; iC++) {
                        if(ammo > 0) {
                            // The side weapons use timers[1] and timers[2] and spend one ammo per
                            // real shot. No shot is tried when ammo is 0.
                            timers[iC] = GameWorld.shoot(this, ammoType, 2, 308832, iC == 1 ? 7 : 8, 0, timers[iC]);
                            if(GameWorld.fired) {
                                ammo = GameWorld.adjustAmmo(7, ammo, -1);
                            }
                        }
                    }
                }
                break;
        }

        if(animTime >= GameWorld.animLengths[params[1] + state]) {
            switch(state) {
                case 2:
                case 3:
                    setState(0);
                    break;
            }
        }

        updateAnimation(delay);

        if(!GameWorld.frozen) {
            // スクロールの折り返し
            if((cachedActor.pos[1] >> GameWorld.scrollShift) <= 1) {
                // Once the scroll body nears the top of the scroll range, the body and the world
                // are moved down by the same wrapDistance, which keeps relative positions. Every
                // spawn trigger is then cleared so spawns can fire again on the next pass.
                cachedActor.pos[1] += GameWorld.wrapDistance;
                GameWorld.shiftWorld(GameWorld.wrapDistance);
                GameWorld.setWrapped(true);
                for(int iF = 0; iF < GameWorld.spawnTriggered.length; iF++) {
                    GameWorld.spawnTriggered[iF] = false;
                }
            }
            // Horizontal clamp with params[8] as the half-width. The right limit 15728640 is 240
            // << 16, so x stays within [left + params[8], left + 240 px - params[8]].
            pos[0] = Math.max(GameWorld.cameraX - (GameWorld.viewWidth << 16) / 2 + params[8] + 0, pos[0]);
            pos[0] = Math.min(GameWorld.cameraX - (GameWorld.viewWidth << 16) / 2 - params[8] + 15728640, pos[0]);
            pos[1] = Math.max(GameWorld.cameraY - (GameWorld.viewHeight << 16) / 2 + params[9] + 0, pos[1]);
            // 19529728 is 298 << 16, which sets the bottom limit at 298 px below the view top,
            // minus params[9].
            pos[1] = Math.min(GameWorld.cameraY - (GameWorld.viewHeight << 16) / 2 - params[9] + 19529728, pos[1]);
        }
        // offsetY is refreshed only while the player is moving along a heading other than 0 or
        // 205888. On those two headings the screen offset stays fixed and pos[1] snaps back to the
        // body.
        if(0 != speed && pos[2] != 0 && pos[2] != 205888) {
            offsetY = (pos[1] - cachedActor.pos[1] >> 16);
        }
        // pos[1] is rebuilt from cachedActor every frame, so the player rides along with the
        // scroll body. The + binds before <<, so this is ((body y in pixels) + offsetY) << 16, and
        // any sub-pixel part of pos[1] is dropped.
        pos[1] = (cachedActor.pos[1] >> 16) + offsetY << 16;

        Actor hit = GameWorld.findCollision(pos[0], pos[1], params[8], params[9], 262144, 3);
        if(null != hit) {
            damage(300);
            hit.damage(150);
        }

        if(pos[0] - prevPos[0] == 0) {
            if(!idle) {
                idleTimer = 4000;
                idle = true;
            }
        } else {
            idle = false;
        }

        updateDrawPosition();
    }

    public final void resetGraceTime() {
        graceTime = 1500;
    }

    public final void killPlayer() {
        speed = 0;
        setState(4);
        GameWorld.spawnEffect(params[4], pos, null);
        targetValue = 2000;
    }

    public final void updateAmmoRefill(int delay) {
        refillTimer -= delay;
        // The refill timer restarts even when ammo is already at 12. So a refill never comes
        // sooner than 3000 after the last one.
        if(refillTimer <= 0) {
            refillTimer = 3000;
            if(ammo < 12) {
                ammo = GameWorld.adjustAmmo(7, ammo, 1);
            }
        }
    }

    public final void coolDown(int delay) {
        if(!turbo && !overheated) {
            return;
        }
        // The int product 19660800 * delay stays in range only while delay is 109 or less. The
        // heat drain runs only while turbo or overheated.
        heat -= 19660800 * delay >> 10;
        if(heat < 0) {
            heat = 0;
        }
        if(heat <= 0) {
            overheated = false;
        }
    }

    public final void heatUp(int delay) {
        if(GameWorld.frozen) {
            return;
        }
        if(!turbo) {
            if(!overheated) {
                // Heat rises by a fixed 131072 per call, not scaled by delay. Reaching the
                // 65536000 cap takes 500 calls from zero, and the cap latches overheated.
                heat += 131072;
            }
            if(heat > 65536000) {
                heat = 65536000;
                overheated = true;
            }
        }
    }

    public final boolean onKeyTurbo(int eKey) {
        if(GameWorld.frozen) {
            return false;
        }
        if(eKey == 7) {
            turbo = !turbo;
            return true;
        }
        return false;
    }

    public final void setJumpHeight(boolean goingSky) {
        targetValue = -(goingSky ? 9175040 : 2621440);
    }

    public final void setFadeIn(boolean fadeIn) {
        fadingIn = fadeIn;
        fadeTimer = 2500;
    }

    public final void startRamp() {
        ramping = true;
        rampTimer = 0;
    }

    public final void setGrounded(boolean grounded) {
        targetValue = grounded ? 0 : -2621440;
        cachedActor.speed = targetValue;
    }

    public final void resetRamp() {
        fadingIn = false;
        fadeTimer = 0;
        ramping = true;
        rampTimer = 2500;
        cachedActor.speed = -2621440;
        targetValue = cachedActor.speed;
        cachedActor.pos[1] = pos[1];
    }

    public final void applyFadeScale() {
        if(fadeTimer < 0) {
            fadeTimer = 0;
        }
        int xB = fadingIn ? fadeTimer : 2500 - fadeTimer;
        // The value is divided by 2500 before multiplying so the int product cannot overflow. The
        // remainder below 2500 is lost. For example, fadeTimer 1250 with fadingIn halves both
        // components.
        tmpPosA[0] = (tmpPosA[0] / 2500) * xB;
        tmpPosA[1] = (tmpPosA[1] / 2500) * xB;
    }

    // 追尾モードの設定
    public final void initFollower() {
        pos[2] = 308832;
        flags |= 0x180800;
        timers = new int[2];
        cachedActor = GameWorld.spawnActor(0);
        cachedActor.params = GameWorld.actorParams[19];
        cachedActor.setPosition(pos);
        cachedActor.pos[1] -= (GameWorld.viewHeight << 16) / 2;
        cachedActor.pos[1] += 6225920;
        fallbackRef = cachedActor;
        reticle[0] = cachedActor.pos[0];
        reticle[1] = cachedActor.pos[1];
        offsetY = 0;
        reticle[2] = 308832;
        reticle[4] = GameWorld.animLengths[107] - 1;
        startPath();
        speed = 1966080;
        targetSpeed = speed;
        setState(1);
        graceTime = 1500;
        overheated = false;
        turbo = false;
        heat = 0;
        damageTaken = 0;
        alive = true;
    }

    public final void releaseFollowerBodies() {
        cachedActor = null;
        fallbackRef = null;
    }

    // アクタ状態の変更処理
    public final void updateFollower(int delay) {
        if(state == 2) {
            if(targetValue > 0) {
                targetValue -= delay;
                return;
            }
            setActive(false);
            return;
        }
        if(state == 1) {
            // In state 1, speed eases toward targetSpeed by 524288 per 1024 units of delay. Path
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
            setState(0);
        }
        reticle[4] = Math.min(GameWorld.animLengths[107] - 1, reticle[4] + delay);
        // The body and the reticle follow the same vertical move the path gave the follower. This
        // keeps the aim fixed relative to the screen.
        int iD = pos[1] - prevPos[1];
        cachedActor.pos[1] += iD;
        cachedActor.targetValue = iD;
        reticle[1] += pos[1] - prevPos[1];
        int iA = GameWorld.spriteWidth(1810) >> 1 << 16;
        int iB = GameWorld.spriteHeight(1810) >> 1 << 16;
        int iC;
        if(-2147483648 != (iC = findPreferredDirection())) {
            int step = (6553600 * delay) >> 10;
            reticle[0] += GameWorld.mul(step, GameWorld.cos(iC));
            reticle[1] += GameWorld.mul(step, GameWorld.sin(iC));
            reticle[0] = Math.max(GameWorld.cameraX - (GameWorld.viewWidth << 16) / 2 + iA, reticle[0]);
            reticle[0] = Math.min(GameWorld.cameraX + (GameWorld.viewWidth << 16) / 2 - iA, reticle[0]);
            reticle[1] = Math.max(GameWorld.cameraY - (GameWorld.viewHeight << 16) / 2 + iB, reticle[1]);
            // The reticle is kept inside the view horizontally and at the top, and it may never go
            // below the follower itself.
            reticle[1] = Math.min(pos[1], reticle[1]);
            if(iC != 0 && iC != 205888) {
                offsetY = (reticle[1] - cachedActor.pos[1] >> 16);
            }
        }
        GameWorld.vectorBetween(tmpPosA, reticle, pos);
        reticle[2] = GameWorld.angleOf(tmpPosA);

        Actor iL = GameWorld.findCollision(reticle[0], reticle[1], iA, iB, 11264, 3);
        // A pickup under the reticle is collected and not targeted. A type 48 actor is charged but
        // can still become the target.
        if(null != iL && 0 != (0x2000 & iL.flags)) {
            iL.applyPickupEffect();
            iL = null;
        } else if(null != iL && iL.type == 48) {
            iL.finishCharge();
        }
        // reticle[3] holds the target's index, or -1 when nothing, or only the follower itself, is
        // under the reticle. renderShadow picks frame 1812 over 1810 when it is 0 or more.
        reticle[3] = null != iL && this != iL ? iL.index : -1;
        this.onRopeHit(delay);
        this.updateBurst(delay);
        for(int iJ = 0; iJ < timers.length; iJ++) {
            if(timers[iJ] > 0) {
                timers[iJ] -= delay;
            }
        }
        if(iL != this) {
            switch(state) {
                case 0:
                case 1:
                    if(!turbo && !overheated) {
                        this.repositionAway();
                    }
                    if(GameWorld.powerUps[4] && !overheated) {
                        this.fireWeapon();
                    }
                    break;
            }
        }
        this.updateOverheat(delay);
        reticle[1] = (cachedActor.pos[1] >> 16) + offsetY << 16;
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
            GameWorld.drawFrame(g, getFrameId(), pos[0] >> 16, pos[1] >> 16);
        }
    }

    /**
     * 照準を描く（捕捉中は別の画像）
     * @param g 描画する場となるGraphics
     */
    public final void renderShadow(Graphics g) {
        if(0 == (flags & 2)) {
            GameWorld.drawFrame(g, reticle[3] >= 0 ? 1812 : 1810, reticle[0] >> 16, reticle[1] >> 16);
        }
    }

    public final void resetFollowerGrace() {
        graceTime = 1500;
    }

    public final void killFollower() {
        speed = 0;
        setState(2);
        GameWorld.spawnEffect(params[4], pos, null);
        targetValue = 2000;
    }

    public final void fireWeapon() {
        timers[1] = GameWorld.shootAt(this, 13, state, reticle, 13, timers[1]);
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
    public final void repositionAway() {
        int dist = distanceTo(reticle[0], reticle[1]);
        if(dist > 3932160) {
            // Shots scatter only beyond 3932160 of distance, and the scatter grows with the extra
            // distance. random(655360) - 327680 centres the jitter on zero.
            int spread = GameWorld.div(dist - 3932160, 3932160);
            tmpPosA[0] = reticle[0] - GameWorld.mul(GameWorld.random(655360) - 327680, spread);
            tmpPosA[1] = reticle[1] - GameWorld.mul(GameWorld.random(655360) - 327680, spread);
            tmpPosA[2] = reticle[2];
            timers[0] = GameWorld.shootAt(this, 12, state, tmpPosA, 0, timers[0]);
            heat += 65536;
        }
    }

    public final void updateBurst(int delay) {
        if(coolDelay > 0) {
            coolDelay -= delay;
        }
        // Cooling waits until coolDelay has run out. fireWeapon resets coolDelay to 2000 after
        // each shot.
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
        // updateBurst clears overheated once heat drops below 13107200, while updateOverheat
        // latches it at 98304000. This gap means a follower can fire again before heat is fully
        // drained. The 64-bit product on 569 keeps large delays from overflowing.
        if(heat < 13107200) {
            overheated = false;
        }
    }

    public final boolean onFollowerKeyTurbo(int eKey) {
        if(GameWorld.frozen) {
            return false;
        }
        if(eKey == 7) {
            turbo = !turbo;
            return true;
        }
        return false;
    }

    public final void onFollowerPathNode(int node) {
        switch(path[node][4]) {
            case 1:
                targetSpeed = 1966080;
                return;
            case 2:
                targetSpeed = 3145728;
                break;
        }
    }

    public final int getFrameId() {
        return frameFor(107, reticle[4], reticle[2]);
    }

    public final void updateOverheat(int delay) {
        if(GameWorld.frozen) {
            return;
        }
        if(burstTime >= 0) {
            // While burstTime has not gone negative, each call adds 3276800 heat. At that rate 30
            // calls reach the 98304000 cap.
            heat += 3276800;
            burstTime -= delay;
        }
        if(heat >= 98304000) {
            heat = 98304000;
            overheated = true;
        }
    }

    public final void initStatic() {
        flags |= 0x1400;
        setState(0);
    }

    public final void onDestroyed() {
        if(linkIndex > 0) {
            GameWorld.actors[linkIndex].setActive(false);
        }
        setState(1);
        GameWorld.stats[3]++;
        GameWorld.spawnEffect(22, pos, null);
    }

    public final void drawTinted(Graphics g) {
        int frame = currentFrameIndex();
        int palette = GameWorld.paletteOf(frame);
        GameWorld.setPalette(palette, params[5]);
        GameWorld.drawFrame(g, frame, screenX, screenY);
        GameWorld.setPalette(palette, 0);
    }

    public final void initPathSprite() {
        flags |= 0x1000;
        if(startPath()) {
            pathLength = GameWorld.pathLength(path);
        }
    }

    // 経路上に自機が重なったらダメージ
    public final void updatePathHazard(int delay) {
        if(null == path) {
            return;
        }
        int[] end = leftEndpoint();
        int frame = currentFrameIndex();
        int halfHeight = GameWorld.spriteHeight(frame) << 16 >> 1;
        int halfLength = pathLength >> 1;
        int centerX = end[0] + halfLength;
        if(GameWorld.player.overlaps(centerX, end[1], halfLength, halfHeight)) {
            int amount = (params[7] * delay >> 10) + 1;
            GameWorld.player.damage(amount);
        }
    }

    public final void drawPath(Graphics g) {
        if(null == path) {
            return;
        }
        int[] end = leftEndpoint();
        int frame = currentFrameIndex();
        short tileWidth = GameWorld.spriteWidth(frame);
        end[0] >>= 16;
        end[1] >>= 16;
        int length = pathLength >> 16;
        int palette = GameWorld.paletteOf(frame);
        GameWorld.setPalette(palette, params[5]);
        // The <= draws one extra tile so the remainder is covered. For example, length 100 with
        // width 16 draws tiles 0 to 6, covering 112 px.
        for(int tile = 0; tile <= length / tileWidth; tile++) {
            GameWorld.drawFrame(g, frame, end[0] + tile * tileWidth, end[1]);
        }
        GameWorld.drawFrame(g, frameFor(99, 0, 0), end[0], end[1]);
        GameWorld.drawFrame(g, frameFor(99, 1, 0), end[0] + length, end[1]);
        GameWorld.setPalette(palette, 0);
    }

    // 経路の両端のうち左側の点を返す
    public final int[] leftEndpoint() {
        // The returned array is the shared static scratch tmpPosA or tmpPosB. It is valid only
        // until the next call, and drawPath shifts it in place.
        GameWorld.pointOnPath(tmpPosA, path, 0);
        GameWorld.pointOnPath(tmpPosB, path, pathLength);
        if(tmpPosA[0] < tmpPosB[0]) {
            return tmpPosA;
        }
        return tmpPosB;
    }

    public final void initPathShooter() {
        flags |= 0x41400;
        startPath();
        speed = 2621440;
        timers = new int[2];
    }

    public final void updatePathShooter(int delay) {
        pos[1] += cachedActor.targetValue;
        targetValue += cachedActor.targetValue;
        // Detects the frame on which the node-3 pause in timers[1] runs out and restores movement
        // speed. This must be checked before the timers are decremented.
        if(timers[1] > 0 && timers[1] - delay <= 0) {
            speed = 2621440;
        }
        for(int iJ = 0; iJ < timers.length; iJ++) {
            if(timers[iJ] > 0) {
                timers[iJ] -= delay;
            }
        }
        // targetValue builds up the scroll offset from cachedActor. It is removed while following
        // the path so the path is walked in unscrolled coordinates, then added back.
        pos[1] -= targetValue;
        if(!followPath(delay)) {
            setActive(false);
            return;
        }
        pos[1] += targetValue;
        pathPoint(0, anchorPoint);
        int lead = leadDistance(Math.abs(anchorPoint[0] - GameWorld.player.pos[0]),
                Math.abs(anchorPoint[1] - (GameWorld.player.pos[1] - GameWorld.player.params[9])),
                GameWorld.weaponParams[11][2], 7864320);
        aimTarget[0] = GameWorld.player.pos[0];
        aimTarget[1] = GameWorld.player.pos[1] - GameWorld.player.params[9] - lead;
        timers[0] = GameWorld.shootAt(this, 9, state, aimTarget, 0, timers[0]);
        updateDrawPosition();
    }

    public final void onPathShooterDestroyed() {
        GameWorld.spawnEffect(22, pos, null);
        setActive(false);
        GameWorld.stats[3]++;
    }

    public final void onPathShooterNode(int node) {
        switch(path[node][4]) {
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
        // When dy or moveSpeed is 0, no lead is computed and 0 is returned.
        if(dy != 0 && moveSpeed != 0) {
            // With equal speeds the general formula divides by zero, so the linear form is used
            // instead.
            if(moveSpeed == shotSpeed) {
                int time = GameWorld.div(GameWorld.mul(dx, dx) + GameWorld.mul(dy, dy), GameWorld.mul(2 * dy, moveSpeed));
                return GameWorld.mul(time, moveSpeed) / 1000;
            }
            int ratioTerm = 65536 + GameWorld.mul(GameWorld.div(dx, dy), GameWorld.div(dx, dy));
            int speedTerm = 65536 - GameWorld.mul(GameWorld.div(shotSpeed, moveSpeed), GameWorld.div(shotSpeed, moveSpeed));
            // This requires a non-negative value under the square root and a non-zero speed
            // difference. Otherwise the result is 0 and no lead is applied.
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

    public final void initTurret() {
        flags |= 0x101400;
        pos[2] = 102944;
        targetValue = 4;
        mode = 0;
        setState(4);
        delayTimer = 2600;
    }

    public final void updateTurret(int delay) {
        // 画面に入るまで待機
        if(0 == mode) {
            // Mode 0 waits until the turret is on screen. Mode 2 means the turret is finished and
            // never updates again.
            if(GameWorld.isOnScreen(screenX, screenY)) {
                mode = 1;
                setState(0);
            }
            return;
        }
        // Mode 2 is the final state in which the turret does nothing.
        if(2 == mode) {
            return;
        }
        if(delayTimer > 0) {
            delayTimer -= delay;
        }
        if(fireTimer > 0) {
            fireTimer -= delay;
        }
        switch(state) {
            case 1:
            case 2:
                {
                    int toPlayer = GameWorld.atan2(GameWorld.player.pos[0] - pos[0], GameWorld.player.pos[1] - pos[1]);
                    // The turret tracks the player only when the player is within 51472 of its
                    // facing; otherwise it fires along its fixed facing. The random term then adds
                    // up to ±25736 of jitter.
                    int aim = GameWorld.angleDiff(pos[2], toPlayer) < 51472 ? toPlayer : pos[2];
                    int angle = -25736 + GameWorld.random(51472) + aim;
                    if(delayTimer <= 0) {
                        fireTimer = GameWorld.shoot(this, 10, 2, angle, targetValue, 0, fireTimer);
                        if(GameWorld.fired) {
                            // The burst pattern cycles 4, 1, 6. After the shot with 6 it resets to
                            // 4 and the turret enters state 3.
                            switch(targetValue) {
                                case 1:
                                    targetValue = 6;
                                    break;
                                case 4:
                                    targetValue = 1;
                                    break;
                                case 6:
                                    targetValue = 4;
                                    setState(3);
                                    break;
                            }
                        }
                    }
                    break;
                }
        }
        if(animTime >= GameWorld.animLengths[params[1] + state]) {
            switch(state) {
                case 0:
                    setState(1);
                    return;
                case 3:
                    setState(4);
                    return;
                case 4:
                    // If the turret's animation ends while it is below the player, it switches to
                    // mode 2 and stops.
                    if(pos[1] > GameWorld.player.pos[1]) {
                        mode = 2;
                        return;
                    }
                    setState(0);
                    break;
            }
        }
    }

    public final void onTurretDestroyed() {
        GameWorld.spawnEffect(22, pos, null);
        setState(5);
        GameWorld.stats[3]++;
    }

    public final void initFixedGun() {
        flags |= 0x1400;
        // Each link step turns the gun by 34297. For example, linkIndex 1 gives 102944 and
        // linkIndex 2 gives 137241.
        pos[2] = 102944 + (linkIndex - 1) * 34297;
        mode = 4;
        targetValue = 5000;
    }

    public final void updateFixedGun(int delay) {
        if(fireTimer > 0) {
            fireTimer -= delay;
        }
        if(targetValue > 0) {
            targetValue -= delay;
        }
        if(targetValue <= 0) {
            fireTimer = GameWorld.shoot(this, 11, state, pos[2], mode, 0, fireTimer);
            if(GameWorld.fired) {
                mode = mode == 4 ? 1 : 4;
            }
        }
    }

    public final void onFixedGunDestroyed() {
        GameWorld.spawnEffect(22, pos, null);
        setActive(false);
        GameWorld.stats[3]++;
    }

    public final void initWalker() {
        flags |= 0x1400;
        timers = new int[4];
        startPath();
        speed = 1966080;
        setState(1);
        timers[3] = 2600;
    }

    public final void updateWalker(int delay) {
        // Ends the node-3 pause on the frame that timers[2] runs out. timers[3] is the firing
        // period of 2600.
        if(timers[2] > 0 && timers[2] - delay <= 0) {
            speed = 1966080;
            setState(1);
        }
        for(int iJ = 0; iJ < timers.length; iJ++) {
            if(timers[iJ] > 0) {
                timers[iJ] -= delay;
            }
        }
        if(!followPath(delay)) {
            setState(0);
        }
        if(timers[3] <= 0) {
            targetValue = -25736 + GameWorld.random(51472) + GameWorld.atan2(GameWorld.player.pos[0] - pos[0], GameWorld.player.pos[1] - pos[1]);
            int dist = GameWorld.distance(GameWorld.player.pos, pos);
            GameWorld.shoot(this, 14, state, targetValue, 4, dist, timers[0]);
            timers[0] = GameWorld.shoot(this, 14, state, targetValue, 1, dist, timers[0]);
            timers[1] = GameWorld.shoot(this, 15, state, targetValue, 13, dist, timers[1]);
            timers[3] = 2600;
        }
        updateDrawPosition();
    }

    public final void drawWalker(Graphics g) {
        drawCurrentFrame(g);
        GameWorld.drawFrame(g, walkerFrame(), pos[0] >> 16, pos[1] >> 16);
    }

    public final void onWalkerDestroyed() {
        GameWorld.spawnEffect(22, pos, null);
        GameWorld.stats[3]++;
    }

    public final void onWalkerPathNode(int node) {
        switch(path[node][4]) {
            case 1:
                speed = 1966080;
                return;
            case 2:
                speed = 3932160;
                return;
            case 3:
                speed = 0;
                setState(0);
                timers[2] = 2500;
                break;
        }
    }

    // 自機の方向を向いたフレーム
    public final int walkerFrame() {
        int angle = GameWorld.atan2(GameWorld.player.pos[0] - pos[0], GameWorld.player.pos[1] - pos[1]);
        return frameFor(110, animTime, angle);
    }

    public final void initMarker() {
        flags |= 0x1400;
    }

    public final void updateMarker(int delay) {
        if(animTime >= GameWorld.animLengths[params[1] + state]) {
            switch(state) {
                case 1:
                    setState(0);
                    break;
            }
        }
    }
}
