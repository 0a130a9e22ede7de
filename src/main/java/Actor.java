import javax.microedition.lcdui.Graphics;

/**
 * One class serves every actor kind, and type selects the per-type handler in each dispatch
 * method. pos holds 16.16 fixed point: pos[0] and pos[1] are the box centre and pos[2] the angle.
 * Flag bit 1 means disabled and bit 2 means dead.
 */
public final class Actor
{
    /**
     * These scratch arrays are shared by all actors, and their contents last only until the next
     * call that uses them.
     */
    public static int          tmpPoint[]           = new int[3];
    public static int          spareTriple[]        = new int[3];
    public static int          spareVector[]        = new int[2];
    public static int          segmentDir[]         = new int[2];
    public static int          segmentDelta[]       = new int[2];
    public static int          spareOffset[]        = new int[2];
    public static int          spareOrigin[]        = new int[2];
    public static int          spareTarget[]        = new int[2];
    public static Actor        primaryActor;
    public static Actor        secondaryActor;
    public static int          pathState[]          = new int[5];
    public static boolean      frameFlipped;
    public int                 deathEvent;
    public int                 type;
    public int                 actionCode;
    public int                 stats[];
    public int                 screenX;
    public int                 screenY;
    public int                 stateValue;
    public int                 stateTimer;
    public int                 offsetX;
    public int                 offsetY;
    public int                 pos[]                = new int[3];
    public int                 savedPos[]           = new int[3];
    public int                 extraData[];
    public int                 pathIndex;
    public int                 path[][];
    public int                 pathProgress;
    public int                 flags;
    public int                 animIndex;
    public int                 animTime;
    public int                 health;
    public int                 speed;
    public int                 counter;
    public int                 timer;
    public int                 step;
    public int                 tag;
    public boolean             onScreen;
    public static int          sharedCount;
    public static int          sharedTimer;
    public static int          sharedIndex;
    public static int          sharedValue;
    public static boolean      sharedFlag;
    public static Actor        lastActor;
    public static boolean      pendingFlag;
    public static int          eventX;
    public static int          eventY;
    public static int          eventTimer;
    public static int          eventState;
    public static int          eventCount;
    public static int          eventIndex;
    public static boolean      alertFlag;
    public static boolean      waitFlag;
    public static boolean      holdFlag;
    public static int          spawnX;
    public static int          spawnY;
    public static int          spawnTimer;
    public static int          spawnCount;
    public static int          spawnIndex;
    public static boolean      spawnFlag;
    public static boolean      respawnFlag;
    public static int          slotsX[]             = new int[22];
    public static int          slotsY[]             = new int[22];
    public static int          slotValues[]         = new int[3];
    public static int          slotCount;
    public static int          selectedSlot         = -1;
    public static int          slotTimer;
    public static boolean      slotFlag;
    public static int          slotState;
    public int                 targetPoint[]        = new int[2];
    public boolean             activated;
    public boolean             locked;
    /**
     * The larger screen side, 320, in 16.16 (0x1400000).
     */
    public static final int    maxScreenSpan        = Math.max(240, 320) << 16;
    public int                 extraPoints[];
    public boolean             flagged;
    public static int          boundX;
    public static int          boundY;
    /**
     * The first four entries are axis unit vectors in 16.16, where 65536 = 1.0.
     */
    public static final int    directions[][]       =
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
    public boolean             marked;
    public static boolean      trackedActive;
    public boolean             pinned;
    public static int          chainCount;
    public static boolean      chainFlag;
    public static int          waveCount;
    public static boolean      waveFlag;
    public static int          stageCount;
    public static boolean      stageFlag;
    public static int          bonusCount;
    public static boolean      bonusFlag;
    public static int          bossCount;
    public static boolean      bossFlag;
    public static int          alarmCount;
    public static int          alarmTimer;
    public static boolean      alarmFlag;
    public static int          areaLeft;
    public static int          areaTop;
    public static int          areaRight;
    public static int          areaBottom;
    public static int          areaWidth;
    public static int          areaHeight;
    public static int          queueX[]             = new int[4];
    public static int          queueY[]             = new int[4];
    public static int          queueType[]          = new int[4];
    public static int          queueCount;
    public static int          queueIndex;
    public static int          queueTimer;
    public static int          queueState;
    public static int          queueLimit;
    public static Actor        activeActors[];
    public static Actor        pooledActors[];
    public static boolean      poolFlag;
    public static boolean      poolDirty;
    public static int          poolCount;
    public static int          poolIndex;
    public static int          poolTimer;
    public static int          poolState;
    public static Actor        pooledActor;

    /**
     * Only type is set here, so stats must be assigned before activate2 or setPosition.
     */
    public Actor(int entityType)
    {
        this.type = entityType;
    }

    public final void restart()
    {
        activate2();
    }

    /**
     * stats must already be set, because setPosition reads stats[9] and health comes from
     * stats[6]. The position is saved after conversion. flags is reset to 1 (disabled, every other
     * bit cleared), so any enabling has to come from the type handler or the caller. 0x400000 is
     * derived last because a handler may change stats.
     */
    public final void activate2()
    {
        this.activated = true;
        this.setPosition(this.screenX, this.screenY);
        this.saveLastPosition();
        this.flags = 1;
        this.animIndex = 0;
        this.animTime = 0;
        this.counter = 0;
        this.timer = 0;
        this.health = this.stats[6];
        this.speed = 0;
        this.path = null;
        this.pathProgress = 0;
        this.step = 0;
        // Only one tracked actor is remembered: activating another tracked type replaces it.
        // trackedActive stays false until setEnabled(true).
        if(this.isTrackedType())
        {
            trackedActive = false;
            GameWorld.trackedActor = this;
        }
        switch(this.type)
        {
        case 1:
            this.activateType1();
            break;

        case 2:
            this.create();
            break;

        case 8:
            this.creat3();
            break;

        case 10:
            this.checkSkills();
            break;

        case 11:
            this.creat2();
            break;

        case 12:
            this.active();
            break;

        // Type 22 runs its own setup and then the type 15 setup.
        case 22:
            this.activateType22();
            // falls through
        case 15:
            this.activateType15();
            break;

        case 16:
            this.setAttackAnimation();
            break;

        case 17:
            this.reset();
            break;

        case 19:
            this.activateType19();
            break;

        case 20:
            this.activateType20();
            break;

        case 21:
            this.activateType21();
            break;

        case 23:
            this.activate();
            break;

        case 24:
            this.post();
            break;

        case 25:
            this.activateType25();
            break;

        case 26:
            this.activateType26();
            break;

        case 27:
            this.activateType27();
            break;

        case 28:
            this.kickOut();
            break;

        case 29:
            this.activateType29();
            break;

        case 30:
            this.activateType30();
            break;

        case 31:
            this.activateType31();
            break;

        case 32:
            this.physics();
            break;

        case 33:
            this.activateType33();
            break;

        case 34:
            this.activateType34();
            break;

        case 35:
            this.activateType35();
            break;

        case 36:
            this.activateType36();
            break;

        case 37:
            this.activateType37();
            break;

        case 38:
            this.activateType38();
            break;

        case 39:
            this.activateType39();
            break;

        case 40:
            this.activateType40();
            break;

        case 41:
            this.activateType41();
            break;

        case 42:
            this.release();
            break;

        case 43:
            this.activateType43();
            break;

        case 44:
            this.activateType44();
            break;

        case 45:
            this.activateType45();
            break;

        case 46:
            this.activateType46();
            break;

        case 47:
            this.activateType47();
            break;

        case 48:
            this.activateType48();
            break;

        case 49:
            this.activateType49();
            break;

        case 50:
            this.activateType50();
            break;

        case 51:
            this.activateType51();
            break;

        default:
            break;
        }
        if(this.stats[12] < 0 || this.stats[13] < 0)
            this.flags |= 0x400000;
    }

    public final void deactivate3()
    {
        switch(this.type)
        {
        case 1:
            return;

        case 15:
            return;

        case 23:
            this.deactivateType23();
            return;

        case 24:
            this.deactivateType24();
            return;

        case 39:
            this.deactivateType39();
            return;

        case 41:
            return;

        case 47:
            this.deactivateType47();
            break;

        default:
            break;
        }
    }

    public final void tick(int t)
    {
        if(0 != (flags & 1))
            return;
        // a damaging tile drains all remaining health
        if(35 == GameWorld.tileTypeAt(pos[0] >> GameWorld.tileShiftX, pos[1] >> GameWorld.tileShiftY))
            this.applyDamage(health);
        // Bit 2 is set by die(). Once the current animation has played through, the actor restarts
        // if 0x20000 is set and is disabled otherwise. 0x100000 or focusOverride keep it as it is.
        // After disabling, the rest of this tick still runs.
        if(0 != (flags & 2) && 0 == (flags & 0x100000) && !GameWorld.focusOverride && animTime >= GameWorld.animLengths[stats[1] + animIndex])
            if(0 != (flags & 0x20000))
            {
                this.restart2();
                return;
            } else
            {
                this.setEnabled(false);
            }
        // With 0x400000 the actor always counts as on screen and isOnScreen is not called.
        onScreen = 0 != (flags & 0x400000) ? true : isOnScreen();
        // With 0x1000 the actor is disabled once it lies below the bottom of the view. The shift
        // binds after the subtraction, so the edge is computed in 16.16 and then turned into
        // pixels.
        if(0 != (flags & 0x1000))
            if(GameWorld.cameraY + GameWorld.halfViewHeight < pos[1] - stats[8] >> 16)
            {
                this.setEnabled(false);
                return;
            }
        // Actors whose action code pauses off screen also keep their animation clock still,
        // because animTime only advances after this check.
        if(!onScreen && GameWorld.pauseWhenOffscreen[actionCode])
            return;
        animTime += t;
        switch(this.type)
        {
        case 1:
            this.updateType1(t);
            return;

        case 2:
            this.updateType2(t);
            return;

        case 8:
            this.create2(t);
            return;

        case 10:
            this.shot(t);
            return;

        case 11:
            this.updateType11(t);
            return;

        case 12:
            this.updateType12(t);
            return;

        case 15:
            return;

        case 16:
            this.updateType16(t);
            return;

        case 17:
            this.updateType17(t);
            return;

        case 19:
            this.updateType19(t);
            return;

        case 20:
            this.updateType20(t);
            return;

        case 21:
            this.updateType21(t);
            return;

        case 22:
            this.updateType22(t);
            return;

        case 23:
            this.updateType23(t);
            return;

        case 24:
            this.updateType24(t);
            return;

        case 25:
            this.tick3(t);
            return;

        case 27:
            this.updateType27(t);
            return;

        case 28:
            this.updateType28(t);
            return;

        case 30:
            this.updateType30(t);
            return;

        case 31:
            this.updateType31(t);
            return;

        case 32:
            this.updateType32(t);
            return;

        case 33:
            this.onHit(t);
            return;

        case 34:
            this.updateType34(t);
            return;

        case 35:
            this.updateType35(t);
            return;

        case 36:
            this.updateType36();
            return;

        case 37:
            this.updateType37(t);
            return;

        case 38:
            this.hint(t);
            return;

        case 39:
            this.updateType39(t);
            return;

        case 40:
            this.updateType40(t);
            return;

        case 41:
            this.updateType41(t);
            return;

        case 42:
            this.updateType42(t);
            return;

        case 43:
            this.hitBack(t);
            return;

        case 44:
            this.updateType44(t);
            return;

        case 45:
            this.updateType45(t);
            return;

        case 47:
            this.updateType47(t);
            return;

        case 48:
            this.updateType48(t);
            return;

        case 49:
            this.updateType49(t);
            return;

        case 50:
            this.updateType50(t);
            return;

        case 51:
            this.updateType51(t);
            break;

        default:
            break;
        }
    }

    public final void draw(Graphics g)
    {
        if(0 != (flags & 1))
            return;
        // With 0x200000 only the icon is drawn, never the body.
        if(0 != (flags & 0x200000))
        {
            if(stats[2] != -1 && 0 == GameWorld.viewMode && GameWorld.showIcons)
                drawIcon(g);
            return;
        }
        // onScreen here is the value from the last tick.
        if(0 == (flags & 0x400000) && !onScreen)
            return;
        switch(this.type)
        {
        case 1:
            this.drawType1(g);
            break;

        case 2:
            this.paintCar(g);
            break;

        case 14:
        case 15:
            break;

        case 17:
            this.renderTicking(g);
            break;

        case 19:
            this.drawType19(g);
            break;

        case 20:
            this.drawType20(g);
            break;

        case 24:
            this.drawType24(g);
            break;

        case 25:
            this.drawType25(g);
            break;

        case 26:
            this.renderAt(g);
            break;

        case 27:
            this.drawType27(g);
            break;

        case 32:
            this.drawType32(g);
            break;

        case 33:
            this.paintWithHighlight(g);
            break;

        case 34:
            this.updateDeltaX(g);
            break;

        case 35:
            this.drawType35(g);
            break;

        case 37:
            this.paintAgainstY(g);
            break;

        case 38:
            this.showFeedback(g);
            break;

        case 41:
            this.drawType41(g);
            break;

        case 42:
            this.drawType42(g);
            break;

        case 43:
            this.mirror(g);
            break;

        case 44:
            this.drawType44(g);
            break;

        case 45:
            this.drawType45(g);
            break;

        case 47:
            this.paintEffect(g);
            break;

        case 48:
            this.render(g);
            break;

        default:
            drawCurrentFrame(g);
            break;
        }
        // The icon is drawn after the body so it appears on top.
        if(stats[2] != -1 && 0 == GameWorld.viewMode && GameWorld.showIcons)
            drawIcon(g);
    }

    public final void drawIcon(Graphics g)
    {
        int d;
        // Chebyshev distance in 16.16 to the focus actor, or to pathState[0..1] in focus mode 2.
        // focusOverride then replaces either one. The icon appears within 0x1f40000, which is 500
        // pixels on each axis.
        if(GameWorld.focusMode != 2)
            d = distanceTo(GameWorld.focusActor);
        else
            d = distanceToPoint(pathState[0], pathState[1]);
        if(GameWorld.focusOverride)
            d = distanceToPoint(GameWorld.focusX, GameWorld.focusY);
        // the icon is only drawn when close enough to the focus point
        if(d <= 0x1f40000)
            GameWorld.drawIconSprite(g, stats[2], screenX, screenY);
    }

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
            this.drawOverlayType42(g);
            break;

        case 45:
            this.paintMirrored(g);
            return;

        default:
            break;
        }
    }

    public final boolean isSpecialType()
    {
        if(30 != type && 28 != type && 26 != type && 27 != type && 25 != type && 32 != type && 31 != type && 36 != type && 49 != type && 38 != type)
            return false;
        return true;
    }

    public final void setPosition(int x, int y)
    {
        pos[0] = x << 16;
        // In viewMode 0, pos[1] sits stats[9] above the given y and updateDrawPosition adds it
        // back, so screenY equals the y passed in. Example: y = 100 and stats[9] = 8.0 (0x80000)
        // give pos[1] = 92.0 and screenY = 92 + 8 = 100.
        pos[1] = (y << 16) - (0 == GameWorld.viewMode ? stats[9] : 0);
        updateDrawPosition();
    }

    public final void updateDrawPosition()
    {
        screenX = pos[0] >> 16;
        screenY = (pos[1] >> 16) + (0 == GameWorld.viewMode ? stats[9] >> 16 : 0);
        updateHeight();
    }

    public final void setRawPosition(int x, int y)
    {
        pos[0] = x;
        pos[1] = y;
        updateDrawPosition();
    }

    public final void setPositionFromArray(int p[])
    {
        setRawPosition(p[0], p[1]);
        updateDrawPosition();
    }

    public final void setDirection2(int dir)
    {
        pos[2] = GameWorld.normalizeAngle(dir);
    }

    /**
     * Chebyshev distance, the larger of the two axis gaps, so equal distances form a square. For
     * example, gaps of 3.0 and 4.0 give 4.0.
     */
    public final int distanceTo(Actor a)
    {
        return Math.max(Math.abs(a.pos[0] - pos[0]), Math.abs(a.pos[1] - pos[1]));
    }

    public final int distanceToPoint(int x, int y)
    {
        return Math.max(Math.abs(x - pos[0]), Math.abs(y - pos[1]));
    }

    public final void saveLastPosition()
    {
        savedPos[0] = pos[0];
        savedPos[1] = pos[1];
        savedPos[2] = pos[2];
    }

    public final void restoreLastPosition()
    {
        pos[0] = savedPos[0];
        pos[1] = savedPos[1];
        pos[2] = savedPos[2];
    }

    /**
     * speed is a 16.16 distance per 1024 units of t. For example, speed 2.0 and t = 512 move 1.0
     * along the angle in pos[2].
     */
    public final void moveAlongAngle(int t)
    {
        if(speed != 0)
        {
            int d = speed * t >> 10;
            pos[0] += GameWorld.fixedMul(d, GameWorld.cos(pos[2]));
            pos[1] += GameWorld.fixedMul(d, GameWorld.sin(pos[2]));
        }
    }

    public final void setPathPoints(int pathPoints[][])
    {
        this.path = pathPoints;
        pathProgress = 0;
    }

    /**
     * A pathIndex of -1 means no waypoint. Otherwise the actor snaps to
     * GameWorld.waypoints[pathIndex], taken as raw 16.16 values.
     */
    public final boolean advanceToNextPath()
    {
        if(-1 == pathIndex)
            return false;
        setPositionFromArray(GameWorld.waypoints[pathIndex]);
        return true;
    }

    public final void clearPath(boolean haveExit)
    {
        path = null;
        if(haveExit)
            restoreAngle();
    }

    /**
     * Advances pathProgress by the same speed * t >> 10 as moveAlongAngle. Returns false with no
     * path or at its end. At the end the path is cleared, the saved angle restored, and pos is not
     * moved on that call.
     */
    public final boolean followPath(int t)
    {
        if(null == path)
            return false;
        int prevIndex = GameWorld.pathSegmentAt(path, pathProgress, 0);
        pathProgress += speed * t >> 10;
        int curIndex = GameWorld.pathSegmentAt(path, pathProgress, 0);
        int angle = GameWorld.pathAngleAt(path, pathProgress, 0);
        // On crossing a segment boundary the event gets the index of the segment just left, and -1
        // past the end maps to the last segment. It fires before the end check, so the final
        // segment still reports. A call reports at most one crossing.
        if(curIndex != prevIndex)
            handleEvent(-1 == curIndex ? path.length - 1 : curIndex - 1);
        // the end of the path is signalled by Integer.MIN_VALUE
        if(angle == Integer.MIN_VALUE)
        {
            clearPath(true);
            return false;
        }
        pos[2] = angle;
        GameWorld.pathPositionAt(pos, path, pathProgress);
        return true;
    }

    public final void restoreAngle()
    {
        pos[2] = savedPos[2];
    }

    public final void handleEvent(int currentIndex)
    {
        switch(this.type)
        {
        case 24:
            this.onPathSegmentType24(currentIndex);
            break;

        case 28:
            this.handl(currentIndex);
            return;

        case 32:
            this.setEndAnim(currentIndex);
            return;

        default:
            break;
        }
    }

    /**
     * Works in whole pixels. stats[8] serves as the half-size on both axes, and stats[12] and
     * stats[13] widen the view horizontally and vertically. Negative margins set 0x400000, so tick
     * and draw skip this test for them.
     */
    public final boolean isOnScreen()
    {
        int hw = stats[8] >> 16;
        int hh = stats[8] >> 16;
        int mx = pos[0] >> 16;
        int my = pos[1] >> 16;
        if(GameWorld.cameraX - GameWorld.halfViewWidth - stats[12] < mx + hw && GameWorld.cameraX + GameWorld.halfViewWidth + stats[12] > mx - hw && GameWorld.cameraY - GameWorld.halfViewHeight - stats[13] < my + hh && GameWorld.cameraY + GameWorld.halfViewHeight + stats[13] > my - hh)
            return true;
        else
            return false;
    }

    /**
     * x and y are 16.16. The inequality is strict, so a point exactly on the edge is outside.
     */
    public final boolean isAtPosition(int x, int y)
    {
        switch(this.type)
        {
        case 25:
            return overlapsPoint(x, y);

        case 34:
            return isTouching(x, y);

        default:
            if(Math.abs(x - pos[0]) < stats[8] && Math.abs(y - pos[1]) < stats[9])
                return true;
            else
                return false;
        }
    }

    /**
     * w and h are the other box's half-extents in 16.16. The boxes overlap when both centre gaps
     * are below the summed half-extents.
     */
    public final boolean canFireInDirection(int x, int y, int w, int h)
    {
        switch(this.type)
        {
        case 25:
            return overlapsBox(x, y, w, h);

        case 42:
            return isInRange(x, y, w, h);

        default:
            if(Math.abs(x - pos[0]) < w + stats[8] && Math.abs(y - pos[1]) < h + stats[9])
                return true;
            else
                return false;
        }
    }

    public final boolean collideWith(int lineFrom[], int lineTo[], int edges[])
    {
        switch(this.type)
        {
        case 25:
            return checkCollisionLowered(lineFrom, lineTo, edges);

        case 38:
            return checkShotHit(lineFrom, lineTo, edges);

        default:
            return collidesWithSegment(lineFrom, lineTo, edges);
        }
    }

    /**
     * Segment-against-box test in 16.16 units. The box is pos ± stats[8] horizontally and pos ±
     * stats[9] vertically. An actor with either half-extent zero never collides.
     */
    public final boolean collidesWithSegment(int lineFrom[], int lineTo[], int edges[])
    {
        if(0 == stats[8] || 0 == stats[9])
            return false;
        int collisionExtra = 0;
        // While a type 2 actor is charging, its horizontal extent is doubled for the bounding-box
        // rejection below but not for the slab test.
        if(type == 2 && isCharging())
            collisionExtra = stats[8];
        // Clips the segment's bounding box against the actor's box; no overlap means no hit.
        int minX = Math.max(pos[0] - stats[8] - collisionExtra, Math.min(lineFrom[0], lineTo[0]));
        int minY = Math.max(pos[1] - stats[9], Math.min(lineFrom[1], lineTo[1]));
        int maxX = Math.min(pos[0] + stats[8] + collisionExtra, Math.max(lineFrom[0], lineTo[0]));
        int maxY = Math.min(pos[1] + stats[9], Math.max(lineFrom[1], lineTo[1]));
        if(minX > maxX || minY > maxY)
            return false;
        // A segment that starts strictly inside the box counts as a hit at once, and edges is left
        // unwritten in that case.
        if(pos[0] - stats[8] < lineFrom[0] && pos[0] + stats[8] > lineFrom[0] && pos[1] - stats[9] < lineFrom[1] && pos[1] + stats[9] > lineFrom[1])
            return true;
        // slab test along the segment direction, one axis at a time
        int entryTime = Integer.MIN_VALUE;
        int exitTime = Integer.MAX_VALUE;
        // segmentDelta first holds lineTo minus lineFrom and is overwritten below with the offset
        // to the hit point. It and segmentDir are static, so their contents last only until the
        // next call by any actor.
        GameWorld.subtract(segmentDelta, lineTo, lineFrom);
        int lineLength = GameWorld.length(segmentDelta);
        GameWorld.normalize(segmentDir, segmentDelta, lineLength);
        // On an axis the segment runs parallel to, it can only hit if its start lies within that
        // slab.
        for(int axis = 0; axis <= 1; axis++)
            if(segmentDir[0 + axis] != 0)
            {
                // t0 and t1 are the distances along the unit direction at which the segment
                // crosses the two faces on this axis. A negative direction gives them in reverse
                // order, hence the swap.
                int t0 = GameWorld.fixedDiv((pos[0 + axis] - stats[8 + axis]) - lineFrom[0 + axis], segmentDir[0 + axis]);
                int t1 = GameWorld.fixedDiv((pos[0 + axis] + stats[8 + axis]) - lineFrom[0 + axis], segmentDir[0 + axis]);
                if(t0 > t1)
                {
                    int tmp = t0;
                    t0 = t1;
                    t1 = tmp;
                }
                if(t0 > entryTime)
                    entryTime = t0;
                if(t1 < exitTime)
                    exitTime = t1;
                if(entryTime > exitTime)
                    return false;
                // A box lying wholly behind the start point gives a negative exit distance.
                if(exitTime < 0)
                    return false;
            } else
            if(lineFrom[0 + axis] > pos[0 + axis] + stats[8 + axis] || lineFrom[0 + axis] < pos[0 + axis] - stats[8 + axis])
                return false;

        if(edges == null)
        {
            return true;
        } else
        {
            // Uses the entry distance when it lies ahead of the start, otherwise the exit
            // distance. For example, entry -3.0 and exit 2.0 put the hit 2.0 along the segment.
            GameWorld.scale(segmentDelta, segmentDir, entryTime >= 0 ? entryTime : exitTime);
            // A charging type 2 actor reports the hit without writing edges.
            if(type == 2 && isCharging())
                return true;
            GameWorld.add(edges, lineFrom, segmentDelta);
            return true;
        }
    }

    /**
     * Returns false only when lineTo is out of range; lineFrom is never checked on its own.
     * destination defaults to lineTo and is replaced by the first in-range sample of steps 1..3
     * out of 4. That sample is the first found, not necessarily the nearest.
     */
    public final boolean findClosestPoint(int lineFrom[], int lineTo[], int destination[], int range)
    {
        int d = GameWorld.distance(lineTo, pos);
        if(d > range)
            return false;
        if(null == destination)
            return true;
        destination[0] = lineTo[0];
        destination[1] = lineTo[1];
        // try points along the segment until one lies within range
        for(int i = 1; i <= 3; i++)
        {
            GameWorld.interpolate(tmpPoint, lineFrom, lineTo, 0, 4, i);
            if(GameWorld.distance(tmpPoint, pos) <= range)
            {
                destination[0] = tmpPoint[0];
                destination[1] = tmpPoint[1];
                break;
            }
        }
        return true;
    }

    public final int currentFrameIndex()
    {
        return pickTileFrame(stats[1] + animIndex, animTime, pos[2]);
    }

    /**
     * Returns -1 when there is no animation (anim -1 or no orientations). The frame advances
     * linearly over animLengths[anim] and wraps around. Example: length 400, 4 frames and t = 500
     * give 500*4/400 = 5, and 5 % 4 = 1. The length must be nonzero. Sets the static frameFlipped,
     * which the caller must read before the next call.
     */
    public static final int pickTileFrame(int anim, int t, int angle)
    {
        if(-1 == anim)
            return -1;
        short tl = GameWorld.animLengths[anim];
        short animation[][] = GameWorld.animFrames[anim];
        if(animation.length == 0)
            return -1;
        int orientation = GameWorld.directionIndex(angle, animation.length, false);
        short frames[] = animation[orientation];
        // an empty orientation reuses the other one, drawn flipped
        if(frames.length == 0)
        {
            // An empty orientation 0 borrows orientation 1; any other empty one borrows
            // orientation 0.
            frames = animation[orientation != 0 ? 0 : 1];
            frameFlipped = true;
        } else
            frameFlipped = false;
        return frames[t * frames.length / tl % frames.length];
    }

    public final void drawCurrentFrame(Graphics graphics)
    {
        int frameIdx;
        if((frameIdx = currentFrameIndex()) == -1)
            return;
        // frameFlipped is read right after currentFrameIndex set it.
        GameWorld.drawFrame(graphics, frameIdx, screenX, screenY, frameFlipped ? 1 : 0);
    }

    public final void renderFrame(int extraOffset, int dest[])
    {
        int frameIdx;
        GameWorld.computeFramePoint(frameIdx = currentFrameIndex(), extraOffset, dest, frameFlipped ? 1 : 0);
    }

    public final void setEnabled(boolean enable)
    {
        // -2 clears only bit 0.
        if(enable)
            flags &= -2;
        else
            flags |= 1;
        // For tracked types, trackedActive follows the enabled state.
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

    public final void setVariant(int actionCode)
    {
        int prevHeight = stats[9];
        this.actionCode = actionCode;
        // stats now refers to the variantStats row itself, so writes through stats reach every
        // actor using that row.
        stats = GameWorld.variantStats[this.actionCode];
        // Shifts pos[1] by the change in stats[9] so that pos[1] + stats[9] stays the same. For
        // example, going from 8.0 to 12.0 moves pos[1] up by 4.0. savedPos follows so that
        // restoreLastPosition does not undo the shift.
        pos[1] += prevHeight - stats[9];
        savedPos[1] = pos[1];
        if(stats[12] < 0 || stats[13] < 0)
            flags |= 0x400000;
        else
            flags &= 0xffbfffff;
    }

    public final void setVariantKeepState(int actionCode)
    {
        int prevHeight = stats[9];
        this.actionCode = actionCode;
        // Copies into this actor's own array, up to its current length, instead of sharing the
        // table row. The 0x400000 flag is left as it was.
        System.arraycopy(GameWorld.variantStats[this.actionCode], 0, stats, 0, stats.length);
        pos[1] += prevHeight - stats[9];
        savedPos[1] = pos[1];
    }

    public final void setAnimIndex(int animIndex)
    {
        // Setting the current index again keeps animTime, so a looping animation does not restart.
        if(animIndex == this.animIndex)
        {
            return;
        } else
        {
            this.animIndex = animIndex;
            animTime = 0;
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

    public final boolean isAnimationType(int actionType)
    {
        switch(this.type)
        {
        case 1:
            return canAttack(actionType);

        case 23:
            return setAnim(actionType);

        case 24:
            return updateSpinSpeed(actionType);
        }
        return false;
    }

    public final void applyDamage(int damage)
    {
        hit(damage, -1);
    }

    /**
     * Hits are ignored once health is zero, so later hits never call die() again. With 0x200 the
     * damage becomes 0, but the type handler still runs. Handlers see health already reduced.
     * Health is clamped to 0 before dying.
     */
    public final void hit(int damage, int second)
    {
        if(0 == health)
            return;
        if(0 != (flags & 0x200))
            damage = 0;
        health -= damage;
        switch(this.type)
        {
        case 1:
            this.onDamageType1(damage);
            break;

        case 2:
            this.onDamageType2(damage, second);
            break;

        case 11:
            this.onDamageType11();
            break;

        case 12:
            this.onDamageType12();
            break;

        case 23:
            this.onDamageType23();
            break;

        case 24:
            this.onDamageType24();
            break;

        case 25:
            this.hurt(damage, second);
            break;

        case 29:
            this.onDamageType29();
            break;

        case 33:
            this.onDamageType33();
            break;

        case 34:
            this.onDamageType34(second);
            break;

        case 35:
            this.onDamageType35();
            break;

        case 37:
            this.onDamageType37(second);
            break;

        case 38:
            this.applyShotDamage(damage);
            break;

        case 41:
            this.isInTile(damage);
            break;

        case 42:
            this.onDamageType42();
            break;

        case 43:
            this.hurt(damage, second);
            break;

        case 44:
            this.onDamageType44(damage);
            break;

        case 46:
            this.onDamageType46();
            break;

        case 47:
            this.onDamageType47(damage, second);
            break;

        default:
            break;
        }
        if(health <= 0)
        {
            health = 0;
            die();
        }
    }

    public final void die()
    {
        // Bit 2 lets tick() restart or disable the actor once its current animation ends.
        flags |= 2;
        // The death is reported before the per-type handler runs.
        GameWorld.reportDeath(deathEvent);
        switch(type)
        {
        case 1:
            this.onDeathType1();
            return;

        case 2:
        case 43:
            this.onDeathType2Or43();
            return;

        case 15:
            return;

        case 21:
            this.onDeathType21();
            return;

        case 23:
            this.onDeathType23();
            return;

        case 24:
            this.onDeathType24();
            return;

        case 25:
            this.onDeathType25();
            return;

        case 26:
            this.onDeathType26();
            return;

        case 28:
            this.onDeathType28();
            return;

        case 30:
            this.onDeathType30();
            return;

        case 31:
            this.onDeathType31();
            return;

        case 32:
            this.onDeathType32();
            return;

        case 33:
            this.onDeathType33();
            return;

        case 35:
            this.onDeathType35();
            return;

        case 36:
            this.onDeathType36();
            return;

        case 37:
            this.onDeathType37();
            return;

        case 38:
            this.onDeathType38();
            return;

        case 39:
            this.onDeathType39();
            return;

        case 40:
            this.onDeathType40();
            return;

        case 41:
            this.onDeathType41();
            return;

        case 42:
            this.onDeathType42();
            return;

        case 44:
            this.onDeathType44();
            return;

        case 47:
            this.onDeathType47();
            return;

        case 48:
            this.unleashBullet();
            return;

        case 49:
            this.onDeathType49();
            break;

        default:
            break;
        }
    }

    public final void onCreated()
    {
        switch(this.type)
        {
        case 2:
            this.onCreatedType2();
            return;

        case 25:
            this.onCreatedType25();
            return;

        case 29:
            this.disable2();
            return;

        case 33:
            this.onCreatedType33();
            break;

        case 47:
            this.onCreatedType47();
            return;

        default:
            break;
        }
    }

    public final boolean canActivate()
    {
        switch(this.type)
        {
        case 1:
            return hasActivity();

        case 2:
        case 18:
        case 23:
        case 28:
            return true;

        case 38:
            return hardCounter();

        default:
            return false;
        }
    }
}
