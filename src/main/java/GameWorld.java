import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The world every actor lives in: fixed-point maths, tables, tile map, actors, projectiles,
 * camera, input, drawing, sound and game flow. All members are static.
 */
public final class GameWorld
{
    // ------------------------------------------------------------------------------------------
    // Fixed-point maths and geometry. 16.16 fixed point, 65536 = 1.0. Angles are 16.16
    // radians with 2π exactly 411776 (= 2 * 205888); the y axis points down, so 102944 (π/2)
    // points down the screen.
    // ------------------------------------------------------------------------------------------

    /**
     * atan(2^-i) in angle units (π = 205888), for the CORDIC loop of angleTo.
     */
    private static final int ATAN_STEPS[] = {51472, 30386, 16055, 8150, 4091, 2047, 1024, 512, 256, 128, 64, 32, 16, 8, 4, 2, 1};

    public static int mul(int a, int b)
    {
        // 16.16 product through a long: mul(196608, 32768), 3.0 times 0.5, gives 98304, which is
        // 1.5.
        return (int)((long)a * b >> 16);
    }

    /**
     * A zero divisor saturates to Integer.MAX_VALUE (or MIN_VALUE for a negative dividend)
     * instead of throwing; callers cap the result themselves.
     */
    public static int div(int a, int b)
    {
        if(0 == b)
            return a >= 0 ? Integer.MAX_VALUE : Integer.MIN_VALUE;
        // The dividend is widened before the shift so its top 16 bits survive: div(65536, 131072)
        // gives 32768, which is 0.5.
        long q = ((long)a << 16) / b;
        if(q > Integer.MAX_VALUE)
            return Integer.MAX_VALUE;
        if(q < Integer.MIN_VALUE)
            return Integer.MIN_VALUE;
        return (int)q;
    }

    public static int sqrt(int x)
    {
        if(x <= 0)
            return 0;
        // The square root of a 16.16 value is isqrt(x * 65536): 4.0 (262144) becomes isqrt(2^34) =
        // 131072, which is 2.0. Zero and negatives give 0.
        return (int)isqrt((long)x << 16);
    }

    /**
     * Integer square root of a non-negative long, bit by bit.
     */
    private static long isqrt(long n)
    {
        long root = 0;
        // Start at the largest power of four not above n; the result is the floor of the root.
        long bit = 1L << 62;
        while(bit > n)
            bit >>= 2;
        while(bit != 0)
        {
            if(n >= root + bit)
            {
                n -= root + bit;
                root = (root >> 1) + bit;
            } else
            {
                root >>= 1;
            }
            bit >>= 2;
        }
        return root;
    }

    public static int sin(int angle)
    {
        int a = normalizeAngle(angle);
        // Splits the angle into its quarter turn (a / 102944) and the angle r inside it; the other
        // quarters mirror or negate the first.
        int r = a % 102944;
        switch(a / 102944)
        {
        case 0:
            return quarterSin(r);

        case 1:
            return quarterSin(102944 - r);

        case 2:
            return -quarterSin(r);

        default:
            return -quarterSin(102944 - r);
        }
    }

    public static int cos(int angle)
    {
        // cos(a) = sin(a + π/2); sin wraps the sum.
        return sin(angle + 102944);
    }

    /**
     * sin of r in [0, 102944] as 16.16: the Taylor series to x^11 in 2.30 fixed point, which is
     * exact to the last 16.16 bit, so sin(102944) is 65536.
     */
    private static int quarterSin(int r)
    {
        // x = r * π / 205888 in 2.30; 268434690 is π / 205888 * 2^44.
        long x = r * 268434690L >> 14;
        // x² in 2.30. x is at most π/2, so every product stays inside a long.
        long x2 = x * x >> 30;
        long one = 1L << 30;
        // Horner form of x(1 - x²/6(1 - x²/20(1 - x²/42(...)))); the divisors 6, 20, 42, 72, 110
        // are 2·3, 4·5, 6·7, 8·9, 10·11.
        long t = one - x2 / 110;
        t = one - (x2 * t >> 30) / 72;
        t = one - (x2 * t >> 30) / 42;
        t = one - (x2 * t >> 30) / 20;
        t = one - (x2 * t >> 30) / 6;
        // Adding 8192 (half of 2^14) rounds the 2.30 result to the nearest 16.16 value instead of
        // truncating it.
        return (int)((x * t >> 30) + 8192 >> 14);
    }

    /**
     * Direction of the vector (dx, dy), x first, in [0, 411776): (1,0) gives 0, (0,1) 102944,
     * (-1,0) 205888 and (0,-1) 308832. The zero vector gives 0.
     */
    public static int angleTo(int dx, int dy)
    {
        // Axis directions come out exact without the loop; (0, 0) takes this first branch and
        // gives 0.
        if(0 == dy)
            return dx >= 0 ? 0 : 205888;
        if(0 == dx)
            return dy > 0 ? 102944 : 308832;
        long x = Math.abs((long)dx);
        long y = Math.abs((long)dy);
        int a;
        // Equal sizes give exactly 45 degrees, π/4.
        if(x == y)
        {
            a = 51472;
        } else
        {
            // CORDIC vectoring in the first quadrant, with the inputs scaled up for precision.
            while(x < 0x40000000L && y < 0x40000000L)
            {
                // Both inputs are non-zero here, so doubling until one reaches 2^30 always ends.
                x <<= 1;
                y <<= 1;
            }
            // Each step turns (x, y) by ±atan(2^-i) toward the x axis and adds that angle to a, so
            // a sums to atan(y / x). The scale-up keeps y >> 16 meaningful in the last steps.
            a = 0;
            for(int i = 0; i < ATAN_STEPS.length; i++)
            {
                long nx;
                if(y > 0)
                {
                    nx = x + (y >> i);
                    y -= x >> i;
                    a += ATAN_STEPS[i];
                } else
                {
                    nx = x - (y >> i);
                    y += x >> i;
                    a -= ATAN_STEPS[i];
                }
                x = nx;
            }
            // Rounding in the table can step just past the quarter; the clamp keeps a in [0,
            // 102944].
            a = Math.max(0, Math.min(102944, a));
        }
        // a is the angle inside the first quadrant, and the signs of dx and dy place it. Below the
        // axis with dx > 0 it is 411776 - a, and normalizeAngle maps a = 0 to 0 instead of 411776.
        if(dx > 0)
            return dy > 0 ? a : normalizeAngle(411776 - a);
        return dy > 0 ? 205888 - a : 205888 + a;
    }

    public static int angleOf(int v[])
    {
        return angleTo(v[0], v[1]);
    }

    /**
     * Wraps into [0, 411776), negative inputs included.
     */
    public static int normalizeAngle(int a)
    {
        // Java's % keeps the sign of a, so a negative needs one more turn: -102944 becomes 308832.
        a %= 411776;
        if(a < 0)
            a += 411776;
        return a;
    }

    /**
     * Smallest unsigned difference of two angles, in [0, 205888].
     */
    public static int angleDiff(int a, int b)
    {
        int d = normalizeAngle(a - b);
        // 10000 and 400000 differ by 21776 across 0, not by 390000.
        return d > 205888 ? 411776 - d : d;
    }

    /**
     * Signed shortest difference a - b, in (-205888, 205888].
     */
    public static int angleDelta(int a, int b)
    {
        int d = normalizeAngle(a - b);
        // Exactly half a turn stays +205888; 0 minus 308832 gives +102944.
        return d > 205888 ? d - 411776 : d;
    }

    /**
     * out = a - b on indices 0 and 1.
     */
    public static void subtract(int out[], int a[], int b[])
    {
        out[0] = a[0] - b[0];
        out[1] = a[1] - b[1];
    }

    /**
     * out = a + b on indices 0 and 1; out may be a.
     */
    public static void addVectors(int out[], int a[], int b[])
    {
        out[0] = a[0] + b[0];
        out[1] = a[1] + b[1];
    }

    /**
     * out = v * s with s in 16.16, on indices 0 and 1.
     */
    public static void scaleVector(int out[], int v[], int s)
    {
        out[0] = mul(v[0], s);
        out[1] = mul(v[1], s);
    }

    /**
     * out = v / len; a zero len gives the zero vector.
     */
    public static void normalize(int out[], int v[], int len)
    {
        if(0 == len)
        {
            out[0] = 0;
            out[1] = 0;
            return;
        }
        out[0] = div(v[0], len);
        out[1] = div(v[1], len);
    }

    public static int length(int v[])
    {
        return hypot(v[0], v[1]);
    }

    /**
     * Euclidean length of (dx, dy) in 16.16. Components of 2^30 or more are halved first so the
     * squares cannot overflow a long.
     */
    public static int hypot(int dx, int dy)
    {
        long x = Math.abs((long)dx);
        long y = Math.abs((long)dy);
        int shift = 0;
        // Halving trades the lowest bit for range: each component is then under 2^30, so the sum
        // of squares stays under 2^61.
        if(x >= 0x40000000L || y >= 0x40000000L)
        {
            x >>= 1;
            y >>= 1;
            shift = 1;
        }
        // The root is shifted back; a result above the int range saturates to Integer.MAX_VALUE.
        long r = isqrt(x * x + y * y) << shift;
        return r > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int)r;
    }

    /**
     * Euclidean distance between points a and b (16.16).
     */
    public static int distance(int a[], int b[])
    {
        return hypot(a[0] - b[0], a[1] - b[1]);
    }

    /**
     * Dot product of a and b in 16.16: the projected length of b on the unit direction a.
     */
    public static int dotDistance(int a[], int b[])
    {
        return mul(a[0], b[0]) + mul(a[1], b[1]);
    }

    /**
     * Copies indices 0 and 1 only; callers pass int[2] on either side.
     */
    public static void copyVector(int dst[], int src[])
    {
        dst[0] = src[0];
        dst[1] = src[1];
    }

    /**
     * Linear map of t from [t0, t1] onto [a, b], with t held inside the range (t0 may be the
     * larger end). t0 == t1 gives b.
     */
    public static int interpolate(int a, int b, int t0, int t1, int t)
    {
        if(t0 == t1)
            return b;
        // t is clamped in whichever order the ends come: interpolate(0, 100, 20, 10, 15) gives 50,
        // and t 30 gives 0.
        if(t0 < t1)
            t = Math.max(t0, Math.min(t1, t));
        else
            t = Math.max(t1, Math.min(t0, t));
        // long arithmetic keeps (b - a) * (t - t0) from overflowing: interpolate(0, 100, 10, 20,
        // 15) is 50.
        return (int)(a + ((long)b - a) * ((long)t - t0) / ((long)t1 - t0));
    }

    /**
     * Point form of interpolate on indices 0 and 1.
     */
    public static void interpolatePoint(int out[], int a[], int b[], int t0, int t1, int t)
    {
        out[0] = interpolate(a[0], b[0], t0, t1, t);
        out[1] = interpolate(a[1], b[1], t0, t1, t);
    }

    public static int sign(int v)
    {
        return v > 0 ? 1 : v < 0 ? -1 : 0;
    }

    /**
     * Parabolic offset along a pass: 0 at d = 0 and d = total, height at total / 2, positive
     * (down the screen) in between.
     */
    public static int arcOffset(int d, int total, int height)
    {
        if(total <= 0)
            return 0;
        // With total 100 and height 20 this gives 20 at d 50, and 14 at d 25 (p = 25 * 75 / 100 =
        // 18).
        long p = (long)d * ((long)total - d) / total;
        return (int)(4L * height * p / total);
    }

    /**
     * Orientation index in [0, count) for an angle: count equal sectors centred on 0, 411776 /
     * count, ..., so with 2 the right half gives 0 and the left half 1, and with 4 the exact
     * quarter turns give 0..3. flag is always false at the call sites and is not used.
     */
    public static int directionIndex(int angle, int count, boolean flag)
    {
        if(count <= 1)
            return 0;
        // Adding half a sector rounds to the nearest centre, and % count folds the top half-sector
        // back to 0. With 4 sectors, angle 51472 (45 degrees) gives 1 and 400000 gives 0.
        return (int)(((long)normalizeAngle(angle) * count + 205888) / 411776 % count);
    }

    // ------------------------------------------------------------------------------------------
    // Random
    // ------------------------------------------------------------------------------------------

    private static java.util.Random randomSource = new java.util.Random();

    /**
     * Uniform in [0, n); n <= 0 gives 0.
     */
    public static int random(int n)
    {
        // Random.nextInt throws for n <= 0, hence the guard.
        if(n <= 0)
            return 0;
        return randomSource.nextInt(n);
    }

    // ------------------------------------------------------------------------------------------
    // Path helpers. A path is int[n][5]: [0] x and [1] y in 16.16, [2] the length from node 0
    // to this node and [3] the angle of the segment that ends at this node (node 0 copies node 1),
    // both filled by computePath, and [4] the node event code read by the owners.
    // Segment i (1..n-1) runs from node i-1 to node i, so a new segment index means node i-1 was
    // just passed.
    // ------------------------------------------------------------------------------------------

    public static void computePath(int path[][])
    {
        // [2] holds running totals: nodes (0, 0) and (3.0, 4.0) give node 1 a length of 5.0.
        int total = 0;
        path[0][2] = 0;
        for(int i = 1; i < path.length; i++)
        {
            int dx = path[i][0] - path[i - 1][0];
            int dy = path[i][1] - path[i - 1][1];
            total += hypot(dx, dy);
            path[i][2] = total;
            path[i][3] = angleTo(dx, dy);
        }
        // A one-node path gets heading 0, and its length is 0.
        path[0][3] = path.length > 1 ? path[1][3] : 0;
    }

    public static int pathLength(int path[][])
    {
        return path[path.length - 1][2];
    }

    /**
     * Index of the segment holding distance dist, searching from node from, or -1 past the end.
     */
    public static int pathSegmentAt(int path[][], int dist, int from)
    {
        // The search starts at the segment after node from. A distance exactly at node i falls
        // into segment i + 1, and the full length itself is past the end (-1).
        for(int i = from + 1; i < path.length; i++)
            if(dist < path[i][2])
                return i;
        return -1;
    }

    /**
     * Heading of the segment at dist, or Integer.MIN_VALUE past the end (followPath stops there).
     */
    public static int pathAngleAt(int path[][], int dist, int from)
    {
        int i = pathSegmentAt(path, dist, from);
        if(-1 == i)
            return Integer.MIN_VALUE;
        return path[i][3];
    }

    /**
     * Writes the point at dist along the path into out[0..1] (out[2] is left alone). dist is held
     * to [0, pathLength], so the full length gives the last node.
     */
    public static void pointOnPath(int out[], int path[][], int dist)
    {
        // A negative distance is searched as 0; interpolate then clamps it into the segment, so it
        // gives node 0.
        int i = pathSegmentAt(path, Math.max(0, dist), 0);
        if(-1 == i)
        {
            copyVector(out, path[path.length - 1]);
            return;
        }
        interpolatePoint(out, path[i - 1], path[i], path[i - 1][2], path[i][2], dist);
    }

    // ------------------------------------------------------------------------------------------
    // Camera and view. cameraX/cameraY are the view centre in whole pixels; viewCenterX/
    // viewCenterY are the same centre in 16.16. viewWidth/viewHeight are 16.16 and
    // viewWidthPx/viewHeightPx pixels. updateCamera keeps each pair in step.
    // ------------------------------------------------------------------------------------------

    public static int viewWidthPx = 240;
    public static int viewHeightPx = 320;
    public static int viewWidth = viewWidthPx << 16;
    public static int viewHeight = viewHeightPx << 16;
    public static int halfViewWidth = viewWidthPx / 2;
    public static int halfViewHeight = viewHeightPx / 2;
    public static int viewCenterX = halfViewWidth << 16;
    public static int viewCenterY = halfViewHeight << 16;
    public static int cameraX = halfViewWidth;
    public static int cameraY = halfViewHeight;
    /** Top row of the view in pixels (scrollY - viewOffsetY + 320 is the bottom row). */
    public static int scrollY;
    public static int viewOffsetY;
    /** The shooter's scroll body wraps once (y >> scrollShift) <= 1, i.e. above 512 px. */
    public static int scrollShift = 24;
    /** 16.16 distance the shooter world moves down on a wrap. */
    public static int wrapDistance = 1024 << 16;
    public static boolean frozen;
    /** 2 follows the aim point Actor.reticle[0..1]; any other value follows focusActor. */
    public static int focusMode = -1;
    public static Actor focusActor;
    public static boolean focusOverride;
    public static int focusX;
    public static int focusY;
    public static boolean cameraLocked;
    public static int shakeTimer;
    public static int shakeAmplitude;
    /** Pixel shake offsets of this frame, for the canvas translate. */
    public static int shakeX;
    public static int shakeY;
    /** ms of white flash left. */
    public static int flashTimer;
    public static int viewMode;
    public static int renderMode;
    public static boolean showIcons = true;
    public static boolean drawActors = true;

    /**
     * Per frame, after the actors and shots moved: centres the view on focusX/focusY under
     * focusOverride, else on the scroll body (Actor.scrollBody) in the shooter modes, else on
     * the aim point in focus mode 2, else on focusActor. The side view is held inside minX..maxX
     * and the map rows. Also runs the shake, the flash and the stage-clear clock.
     */
    public static void updateCamera(int dt)
    {
        // A locked camera keeps its centre, but the shake, the flash and the clear clock below
        // still run.
        if(!cameraLocked)
        {
            int x = viewCenterX;
            int y = viewCenterY;
            if(focusOverride)
            {
                x = focusX;
                y = focusY;
            } else
            if(0 != viewMode && null != Actor.scrollBody)
            {
                x = Actor.scrollBody.position[0];
                y = Actor.scrollBody.position[1];
            } else
            if(2 == focusMode)
            {
                x = Actor.reticle[0];
                y = Actor.reticle[1];
            } else
            if(null != focusActor)
            {
                x = focusActor.position[0];
                y = focusActor.position[1];
            }
            // Only the side view is clamped, and only on axes where the level is at least as large
            // as the view. minX 0 and maxX 1000 px with a 240 px view hold x to 120..880 px.
            if(0 == viewMode)
            {
                if(maxX - minX >= viewWidth)
                    x = Math.max(minX + viewWidth / 2, Math.min(maxX - viewWidth / 2, x));
                // In 16.16 here, unlike the pixel height that loadStage works out.
                int mapHeight = mapRows << tileShiftY;
                if(mapHeight >= viewHeight)
                    y = Math.max(viewHeight / 2, Math.min(mapHeight - viewHeight / 2, y));
            }
            viewCenterX = x;
            viewCenterY = y;
        }
        // Drops the fraction; cameraX and cameraY are whole pixels.
        cameraX = viewCenterX >> 16;
        cameraY = viewCenterY >> 16;
        scrollY = cameraY - halfViewHeight;
        if(shakeTimer > 0)
        {
            shakeTimer -= dt;
            // Uniform offsets in -amplitude..amplitude: amplitude 3 gives one of -3..3 on each
            // axis every frame until the timer runs out.
            shakeX = random(2 * shakeAmplitude + 1) - shakeAmplitude;
            shakeY = random(2 * shakeAmplitude + 1) - shakeAmplitude;
        } else
        {
            shakeX = 0;
            shakeY = 0;
        }
        if(flashTimer > 0)
            flashTimer = Math.max(0, flashTimer - dt);
        if(stageClear)
            stageClearTimer += dt;
    }

    /**
     * -1 is the default (follow focusActor); 2 follows the launched object / aim point.
     */
    public static void setCamera(int mode)
    {
        focusMode = mode;
    }

    /**
     * 1 holds the camera where it is, 0 lets it follow again.
     */
    public static void lockCamera(int on)
    {
        cameraLocked = 0 != on;
    }

    public static void shakeCamera(int durationMs, int amplitudePx)
    {
        shakeTimer = durationMs;
        shakeAmplitude = amplitudePx;
    }

    /**
     * A white flash of n * 100 ms.
     */
    public static void flashScreen(int n)
    {
        flashTimer = n * 100;
    }

    /**
     * True if the pixel point lies inside the current view.
     */
    public static boolean isOnScreen(int px, int py)
    {
        return px >= cameraX - halfViewWidth && px < cameraX + halfViewWidth && py >= cameraY - halfViewHeight && py < cameraY + halfViewHeight;
    }

    /**
     * Moves the world down by dy (16.16) so relative positions stay: every actor but the scroll
     * body (its owner has already moved it), the actors' paths, the live shots, the effects that
     * follow no owner and the camera.
     * An actor on a level path moves on a copy: the level paths stay where the spawn triggers of
     * the next pass start their actors.
     */
    public static void shiftWorld(int dy)
    {
        for(int i = 0; i < actors.length; i++)
        {
            Actor a = actors[i];
            // Its owner has already moved the scroll body; shifting it here would move it twice.
            if(a == Actor.scrollBody)
                continue;
            a.position[1] += dy;
            a.lastPosition[1] += dy;
            // The copy must come before shiftPath, or the shared level path would move with this
            // actor.
            if(null != a.pathNodes && isLevelPath(a.pathNodes))
                a.pathNodes = copyPath(a.pathNodes);
            shiftPath(a.pathNodes, dy);
            a.updateDrawPosition();
        }
        for(int i = 0; i < shotTable.length; i++)
            if(-1 != shotTable[i][7])
            {
                shotTable[i][1] += dy;
                shotTable[i][3] += dy;
            }
        // Effects with an owner take its position at each update, so only the free ones are moved
        // here.
        for(int i = 0; i < effectTable.length; i++)
            if(-1 != effectTable[i][0] && -1 == effectTable[i][4])
                effectTable[i][2] += dy;
        // The view moves with the world, so nothing appears to jump.
        viewCenterY += dy;
        cameraY = viewCenterY >> 16;
        scrollY = cameraY - halfViewHeight;
    }

    private static void shiftPath(int path[][], int dy)
    {
        if(null == path)
            return;
        for(int i = 0; i < path.length; i++)
            path[i][1] += dy;
    }

    private static int[][] copyPath(int path[][])
    {
        // Five columns, the node layout, so lengths, headings and event codes are copied too.
        int copy[][] = new int[path.length][5];
        for(int i = 0; i < path.length; i++)
            System.arraycopy(path[i], 0, copy[i], 0, 5);
        return copy;
    }

    private static boolean isLevelPath(int path[][])
    {
        // Compares identity, not contents: a copy made by shiftWorld is no longer a level path, so
        // later shifts move it in place.
        for(int i = 0; i < levelPaths.length; i++)
            if(levelPaths[i] == path)
                return true;
        return false;
    }

    /**
     * Called after a shooter wrap; shiftWorld has already moved everything.
     */
    public static void setWrapped(boolean w)
    {
    }

    // ------------------------------------------------------------------------------------------
    // Input: keys[0] up, [1] right, [2] down, [3] left, [4] fire, latched by the canvas
    // (pressKey/releaseKey with these indices) and consumed by clearKeys.
    // ------------------------------------------------------------------------------------------

    public static boolean keys[] = new boolean[5];
    public static boolean inputLocked;
    /** -1 unrestricted; fire is read only in -1 and 1, up is ignored in 1. */
    public static int controlMode = -1;
    /** Combo inputs are recorded only in -1 and 3. */
    public static int inputMode = -1;
    public static boolean paused;

    public static void clearKeys()
    {
        for(int i = 0; i < keys.length; i++)
            keys[i] = false;
    }

    public static void pressKey(int key)
    {
        // Index 0..4 only; GameScreen.press filters out key 7 before calling.
        keys[key] = true;
    }

    public static void releaseKey(int key)
    {
        keys[key] = false;
    }

    // ------------------------------------------------------------------------------------------
    // Drawing. The art is missing: a frame is a placeholder box of its size and colour,
    // centred on the point given, or standing on it in the side view where the point is the
    // feet (world pixels; the canvas translates by the camera), with a darker front edge on the
    // right, or on the left when mirrored. Frame data comes from the stage file through
    // defineFrame; unknown frames are 8x8 in a colour from their id.
    // ------------------------------------------------------------------------------------------

    public static short frameWidths[] = new short[4096];
    public static short frameHeights[] = new short[4096];
    public static int frameColors[] = new int[4096];
    /** Image index (= palette id) of each frame. */
    public static byte frameSheets[] = new byte[4096];
    /** Attach points per frame: {k0, dx0, dy0, k1, dx1, dy1, ...} in pixels, or null. */
    public static int framePoints[][] = new int[4096][];
    public static Image images[] = new Image[64];
    public static Image altImages[] = new Image[64];
    public static int paletteVariants[] = new int[64];
    private static int attachPoint[] = new int[2];

    public static void defineFrame(int id, int w, int h, int rgb, int sheet, int points[])
    {
        // Ids outside 0..4095 are ignored. w and h are kept as shorts and sheet as a byte.
        if(id < 0 || id >= frameWidths.length)
            return;
        frameWidths[id] = (short)w;
        frameHeights[id] = (short)h;
        frameColors[id] = rgb;
        frameSheets[id] = (byte)sheet;
        framePoints[id] = points;
    }

    private static boolean isDefinedFrame(int frame)
    {
        return frame >= 0 && frame < frameWidths.length && frameWidths[frame] > 0 && frameHeights[frame] > 0;
    }

    public static short frameWidth(int frame)
    {
        return isDefinedFrame(frame) ? frameWidths[frame] : 8;
    }

    public static short frameHeight(int frame)
    {
        return isDefinedFrame(frame) ? frameHeights[frame] : 8;
    }

    /**
     * The frame's colour with its palette variant applied.
     */
    private static int frameColor(int frame)
    {
        // An undefined frame gets a colour hashed from its id. OR-ing 0x404040 keeps each channel
        // at 0x40 or more, so it never draws black.
        int rgb = isDefinedFrame(frame) ? frameColors[frame] : (frame * 0x9e3779b1 >>> 8 | 0x404040) & 0xffffff;
        int variant = paletteVariants[getImageIndex(frame)];
        if(0 != variant)
            rgb = (rgb >> 1 & 0x7f7f7f) + ((variant * 0x5f3759 | 0x202020) >> 1 & 0x7f7f7f);
        return rgb;
    }

    public static void drawFrame(Graphics g, int frame, int x, int y)
    {
        drawFrameFlipped(g, frame, x, y, 0);
    }

    /**
     * flip 1 mirrors the frame horizontally; negative frame ids draw nothing.
     */
    public static void drawFrameFlipped(Graphics g, int frame, int x, int y, int flip)
    {
        if(frame < 0)
            return;
        int w = frameWidth(frame);
        int h = frameHeight(frame);
        int left = x - (w >> 1);
        // The side view (viewMode 0) stands the box on (x, y); the other modes centre it there.
        int top = 0 == viewMode ? y - h : y - (h >> 1);
        int rgb = frameColor(frame);
        g.setColor(rgb);
        g.fillRect(left, top, w, h);
        g.setColor(rgb >> 1 & 0x7f7f7f);
        // w - 1 and h - 1 because drawRect covers one pixel more than fillRect.
        g.drawRect(left, top, w - 1, h - 1);
        // The 2 px front edge goes on the right, or on the left when flipped; a frame narrower
        // than 2 px uses its full width.
        g.fillRect(1 == flip ? left : left + w - Math.min(2, w), top, Math.min(2, w), h);
    }

    /**
     * Writes attach point `point` of `frame` (x mirrored when flip is 1) into out[0..1]; leaves
     * out alone when the frame has no such point.
     */
    public static void readFrameOffset(int frame, int point, int out[], int flip)
    {
        if(frame < 0 || frame >= framePoints.length || null == framePoints[frame])
            return;
        int p[] = framePoints[frame];
        // Points come in triples {k, dx, dy}; a trailing partial triple is never read.
        for(int i = 0; i + 2 < p.length; i += 3)
            if(p[i] == point)
            {
                // Mirroring negates dx only.
                out[0] = 1 == flip ? -p[i + 1] : p[i + 1];
                out[1] = p[i + 2];
                return;
            }
    }

    /**
     * An icon is drawn as a round placeholder of frame `icon`'s size and colour, centred on
     * (x, y).
     */
    public static void drawIconSprite(Graphics g, int icon, int x, int y)
    {
        if(icon < 0)
            return;
        int w = frameWidth(icon);
        int h = frameHeight(icon);
        g.setColor(frameColor(icon));
        g.fillArc(x - (w >> 1), y - (h >> 1), w, h, 0, 360);
    }

    public static int getImageIndex(int frame)
    {
        if(frame < 0 || frame >= frameSheets.length)
            return 0;
        // & 0x3f keeps the index under 64, the size of images and paletteVariants, even for a
        // negative byte.
        return frameSheets[frame] & 0x3f;
    }

    public static Image getImage(int index)
    {
        return images[index];
    }

    public static void setImage(int index, Image img)
    {
        images[index] = img;
    }

    /**
     * The palette of a frame is that of its image.
     */
    public static int paletteOf(int frame)
    {
        return getImageIndex(frame);
    }

    /**
     * Variant for palette `palette` in later draws; 0 restores the default colours.
     */
    public static void setPalette(int palette, int variant)
    {
        if(palette >= 0 && palette < paletteVariants.length)
            paletteVariants[palette] = variant;
    }

    /**
     * Called by an actor (its index) before it draws its own frames; placeholder frames keep no
     * per-actor draw state.
     */
    public static void setActiveSprite(int actorIndex)
    {
    }

    /**
     * Draws animation `anim` at attach point `point` of the owner's current frame, on the clock
     * attachedEffectTime that updateAttachedEffect advances.
     */
    public static void drawAttachedEffect(Graphics g, Actor owner, int anim, int point)
    {
        // Zeroed first, so a frame without this point draws the effect at the owner's own
        // position.
        attachPoint[0] = 0;
        attachPoint[1] = 0;
        readFrameOffset(owner.currentFrameIndex(), point, attachPoint, Actor.frameFlipped ? 1 : 0);
        int frame = Actor.pickTileFrame(anim, attachedEffectTime, owner.position[2]);
        drawFrameFlipped(g, frame, owner.screenX + attachPoint[0], owner.screenY + attachPoint[1], Actor.frameFlipped ? 1 : 0);
    }

    /**
     * Tile layer in world pixels: the visible cells with their colour from tileColorAt.
     */
    public static void drawTiles(Graphics g)
    {
        // tileShiftX - 16 is the tile size in pixel bits: tileShiftX 20 gives 16 px tiles.
        int tw = 1 << tileShiftX - 16;
        int th = 1 << tileShiftY - 16;
        // One extra cell on each side, held inside the map; an empty map gives c1 < c0 and draws
        // nothing.
        int c0 = Math.max(0, (cameraX - halfViewWidth) / tw - 1);
        int c1 = Math.min(mapCols - 1, (cameraX + halfViewWidth) / tw + 1);
        int r0 = Math.max(0, (cameraY - halfViewHeight) / th - 1);
        int r1 = Math.min(mapRows - 1, (cameraY + halfViewHeight) / th + 1);
        for(int r = r0; r <= r1; r++)
            for(int c = c0; c <= c1; c++)
            {
                int rgb = tileColorAt(c, r);
                // Colour -1 ('.' by default) leaves the black background.
                if(-1 != rgb)
                {
                    g.setColor(rgb);
                    g.fillRect(c * tw, r * th, tw, th);
                }
            }
    }

    // ------------------------------------------------------------------------------------------
    // Sound and vibration. The sound data is missing, so playSound is silent.
    // ------------------------------------------------------------------------------------------

    public static boolean soundEnabled = true;
    public static boolean vibrationEnabled = true;
    /** Set by the MIDlet; vibrate needs it. */
    public static Display display;

    public static void playSound(int id)
    {
    }

    /**
     * Vibrates for n * 100 ms.
     */
    public static void vibrate(int n)
    {
        // display stays null until the MIDlet sets it, so a step run without a display does not
        // vibrate.
        if(vibrationEnabled && null != display)
            display.vibrate(n * 100);
    }

    // ------------------------------------------------------------------------------------------
    // Game flow. Events go into a queue the stage logic reads: {event, actorIndex, param}.
    // Besides the stage events of the actors, -1 is a death (reportDeath), -2 an expired
    // countdown and -3 a full energy meter.
    // ------------------------------------------------------------------------------------------

    public static int stage;
    public static int difficulty;
    public static int busyFlag;
    public static boolean eventPending;
    /** [1] collectibles taken, [2] collectibles placed, [3] enemies and objects destroyed. */
    public static int counters[] = new int[4];
    public static int events[][] = new int[16][3];
    public static int eventCount;
    public static boolean stageClear;
    public static boolean stageClearPending;
    /** ms since the stage was cleared (updateCamera advances it). */
    public static int stageClearTimer;

    /**
     * Starts stage n: resets the flow state, loads "/stage<n>.txt" and puts the camera on the
     * player.
     */
    public static void startStage(int n) throws java.io.IOException
    {
        // Flow state is reset before the load, so the new actors' activate finds an empty event
        // queue and zero counters.
        stage = n;
        for(int i = 0; i < counters.length; i++)
            counters[i] = 0;
        eventCount = 0;
        eventPending = false;
        busyFlag = 0;
        stageClear = false;
        stageClearPending = false;
        stageClearTimer = 0;
        inputLocked = false;
        controlMode = -1;
        inputMode = -1;
        paused = false;
        frozen = false;
        clearKeys();
        loadStage(n);
        // The focus is set after the load, since the load replaces player.
        focusActor = player;
        focusMode = -1;
        focusOverride = false;
        cameraLocked = false;
        shakeTimer = 0;
        flashTimer = 0;
        // dt 0 places the view at once without running down any timer.
        updateCamera(0);
    }

    public static void triggerEvent(int event)
    {
        triggerEvent(event, -1, 0);
    }

    /**
     * Queues event `event` from actor actorIndex (-1 for none); a full queue drops it.
     */
    public static void triggerEvent(int event, int actorIndex, int param)
    {
        // Once 16 events are queued, new ones are lost until the queue is emptied.
        if(eventCount >= events.length)
            return;
        events[eventCount][0] = event;
        events[eventCount][1] = actorIndex;
        events[eventCount][2] = param;
        eventCount++;
    }

    /**
     * Called by Actor.die with the actor's index.
     */
    public static void reportDeath(int actorIndex)
    {
        triggerEvent(-1, actorIndex, 0);
    }

    public static void onCountdownExpired()
    {
        triggerEvent(-2, -1, 0);
        // The bomb's blast reaches every live actor through onBlast, their reaction to it: soldiers
        // and vehicles are stunned, runners blow up, switches flip, the laser boss's companion jumps.
        for(int i = 0; i < actors.length; i++)
            if(0 == (actors[i].flags & 3))
                actors[i].onBlast();
    }

    public static void onEnergyFull()
    {
        triggerEvent(-3, -1, 0);
    }


    // ---------------------------------------------------------------------------------------------
    // Tables the actors read (filled by loadStage from the stage file)
    // ---------------------------------------------------------------------------------------------

    /**
     * Length in ms of each animation, indexed by the absolute animation id (stats[1] + animIndex).
     * Never 0: ids the stage file leaves out get 1.
     */
    public static short        animDurations[];
    /**
     * animFrames[anim][orientation][step] is a frame id. Ids the stage file leaves out have no
     * orientations, so they draw nothing.
     */
    public static short        animFrames[][][];
    /**
     * One stats row per actionCode, all of one width (at least 14 columns, at least 75 rows).
     */
    public static int          variantStats[][];
    /**
     * AI rows (Actor.aiRow), 11 columns: speed, projectile kind, ranges, cooldowns, sound.
     */
    public static int          aiParams[][];
    /**
     * One row per weapon and per projectile kind: [0] shot animation (-1 none), [1] projectile row
     * this weapon fires, [2] speed (16.16 per 1024 ms), [3] damage, [4] reload ms, [5] life ms,
     * [6] damage kind passed to hit, [7] impact effect (-1 none).
     */
    public static int          weaponParams[][];
    /**
     * The same rows as weaponParams; Actor.strikeAt reads the projectile kind of weapon 1 from column 1.
     */
    public static int          weaponTable[][];
    /**
     * Player equipment rows: [9] charge weapon, [10] second weapon, [11] overlay frame offset,
     * [12] hurt sound.
     */
    public static int          carTable[][];
    public static int          currentCar;
    public static boolean      pauseWhenOffscreen[];
    /**
     * Palette variant per stage for palettes 15 and 39, -1 for none.
     */
    public static int          stageTints[];
    /**
     * Spawner rows {actionCode of the spawner, effect kind, period in ms}.
     */
    public static int          routeTable[][];
    /**
     * Paths of the stage by number; nodes are {x, y, [2], [3], event} with x and y in 16.16 and
     * [2]/[3] filled by computePath. Node 0 of a path is the respawn point.
     */
    public static int          levelPaths[][][];
    /**
     * waypoints[i] is node 0 of levelPaths[i].
     */
    public static int          waypoints[][];
    public static int          contextParents[];
    public static int          contextThresholds[];
    public static short        inputPatterns[][];
    public static int          frameBase;
    public static boolean      powerUps[];
    /**
     * Shot slots: [0] x, [1] y, [2] previous x, [3] previous y (16.16), [4] vx, [5] vy (16.16 per
     * 1024 ms), [6] owner index, [7] kind (row of weaponParams, -1 for a free slot), [8] mask of
     * the flags it hits, [9] life left in ms, [10] 1 for a lobbed shot that falls.
     */
    public static int          shotTable[][]      = new int[50][11];
    /**
     * Slot numbers (Integer) of the launched player objects still in flight.
     */
    public static Vector       bullets              = new Vector();
    public static boolean      fired;
    public static boolean      spawnTriggered[]     = new boolean[0];
    public static int          attachedEffectTime;

    // ---------------------------------------------------------------------------------------------
    // Tile map
    // ---------------------------------------------------------------------------------------------

    public static int          tileShiftX;
    public static int          tileShiftY;
    public static int          tileW;
    public static int          tileH;
    public static int          tileSize;
    public static int          mapCols;
    public static int          mapRows;
    public static int          groundLine;
    public static int          floorY;
    public static int          minX;
    public static int          maxX;
    public static int          edgeStep;
    public static int          footOffset;
    public static int          rayHit[]             = new int[3];

    // ---------------------------------------------------------------------------------------------
    // Actors
    // ---------------------------------------------------------------------------------------------

    /**
     * Every slot is non-null; an actor's actorIndex is its slot here.
     */
    public static Actor        actors[]             = new Actor[0];
    public static Actor        player;
    public static Actor        boss;
    public static Actor        trackedActor;
    public static int          drawnActorIndices[]      = new int[0];
    public static int          drawnActorCount;

    /**
     * Gravity of lobbed shots: 640 px per 1024 ms, per 1024 ms. With it a shot thrown flat at
     * 320 times lobSpeed's value drops exactly the height gap over the horizontal gap.
     */
    private static final int   LOB_GRAVITY          = 41943040;
    /**
     * tileLegend[c] for a map character c: {tile type, solid, ground, surface, colour (-1 none)}.
     */
    private static int         tileLegend[][]       = new int[128][];
    private static byte        tileMap[]            = new byte[0];
    /**
     * Effect slots: [0] kind (-1 free), [1] x, [2] y (16.16), [3] ms played, [4] owner index
     * that the effect follows, or -1.
     */
    private static int         effectTable[][]      = new int[32][5];
    /**
     * Animation id played for each effect kind, -1 for kinds the stage does not define.
     */
    private static int         effectAnims[]        = new int[0];
    private static int         ammoStore[]          = new int[0];
    private static int         playerCode;
    private static int         lastSweep;
    private static int         lastShot;
    /**
     * Per placement: {x, y} spawn pixel, and whether it waits for its spawn trigger.
     */
    private static int         spawnPixels[][]      = new int[0][];
    private static boolean     spawnOnTrigger[]     = new boolean[0];
    private static int         rayFrom[]            = new int[2];
    private static int         rayStop[]            = new int[2];
    private static int         rayPoint[]           = new int[2];
    private static int         muzzlePos[]          = new int[2];
    private static int         shotFrom[]           = new int[2];
    private static int         shotTo[]             = new int[2];
    private static int         shotHit[]            = new int[2];

    // ---------------------------------------------------------------------------------------------
    // Table lookups
    // ---------------------------------------------------------------------------------------------

    /**
     * The player's standing row: the actionCode it was placed with.
     */
    public static int bodySizeIndex()
    {
        return playerCode;
    }

    public static int frameOffset(int car)
    {
        return carTable[car][11];
    }

    public static int ammoOf(int weapon)
    {
        return ammoStore[weapon];
    }

    /**
     * Never below 0; the caller applies its own upper bound.
     */
    public static int adjustAmmo(int weapon, int ammo, int delta)
    {
        ammoStore[weapon] = Math.max(0, ammo + delta);
        return ammoStore[weapon];
    }

    // ---------------------------------------------------------------------------------------------
    // Tiles: tile coordinates for the int tile queries, 16.16 for the box and point tests
    // ---------------------------------------------------------------------------------------------

    /**
     * Outside the map every tile is the empty '.' tile.
     */
    private static int[] tileAt(int tx, int ty)
    {
        // Reads outside the map return the '.' row, so every query there is empty and not solid.
        if(tx < 0 || ty < 0 || tx >= mapCols || ty >= mapRows)
            return tileLegend['.'];
        // Map bytes are masked to 7 bits on load, so the index stays inside the 128-entry legend.
        return tileLegend[tileMap[ty * mapCols + tx]];
    }

    public static int getTileType(int tx, int ty)
    {
        return tileAt(tx, ty)[0];
    }

    public static boolean isGroundTile(int tx, int ty)
    {
        return 0 != tileAt(tx, ty)[2];
    }

    public static int getSurfaceType(int tx, int ty)
    {
        return tileAt(tx, ty)[3];
    }

    public static int tileColorAt(int tx, int ty)
    {
        return tileAt(tx, ty)[4];
    }

    public static boolean isSolidAt(int x, int y)
    {
        // 16.16 coordinates shift straight to tile indices.
        return 0 != tileAt(x >> tileShiftX, y >> tileShiftY)[1];
    }

    /**
     * Ground test at pixel coordinates.
     */
    public static boolean hasGroundAt(int px, int py)
    {
        // Pixels go to 16.16 first so the same shifts apply.
        return isGroundTile(px << 16 >> tileShiftX, py << 16 >> tileShiftY);
    }

    /**
     * The box is open like Actor's own tests: x - hw < X < x + hw, so a box that only touches a
     * solid tile's edge is not blocked.
     */
    public static boolean isBlocked(int x, int y, int hw, int hh)
    {
        // The far edges subtract one unit: with 16 px tiles, a box whose bottom is exactly 32.0
        // tests rows up to 1 and not row 2.
        for(int ty = y - hh >> tileShiftY; ty <= y + hh - 1 >> tileShiftY; ty++)
            for(int tx = x - hw >> tileShiftX; tx <= x + hw - 1 >> tileShiftX; tx++)
                if(0 != tileAt(tx, ty)[1])
                    return true;
        return false;
    }

    private static boolean inMap(int x, int y)
    {
        // Negatives are rejected before the shift: shifting keeps them negative, and they would
        // pass the upper-bound tests.
        return x >= 0 && y >= 0 && x >> tileShiftX < mapCols && y >> tileShiftY < mapRows;
    }

    /**
     * Walks from a toward b in quarter-tile samples. Returns 1 at the first sample inside a solid
     * tile, 2 when the walk leaves the map, 0 when it reaches b; out gets that sample (for 2 the
     * last one inside the map). b may lie far outside the map, e.g. Integer.MAX_VALUE.
     */
    private static int sweepTiles(int a[], int b[], int out[])
    {
        long dx = (long)b[0] - a[0];
        long dy = (long)b[1] - a[1];
        // Samples are a quarter tile apart along the longer axis, so no tile is skipped: a 40 px
        // move with 16 px tiles takes 11 steps. Math.max(1, ...) keeps the division valid before a
        // level line sets tileSize.
        long n = Math.max(Math.abs(dx), Math.abs(dy)) / Math.max(1, tileSize >> 2) + 1;
        int x = a[0];
        int y = a[1];
        boolean inside = false;
        lastSweep = 0;
        // i runs 0..n inclusive, so both a and b are sampled. The long products keep a b far
        // outside the map from overflowing.
        for(long i = 0; i <= n; i++)
        {
            int sx = (int)(a[0] + dx * i / n);
            int sy = (int)(a[1] + dy * i / n);
            // Leaving the map counts only after a sample was inside, so a line that starts outside
            // can still walk in.
            if(!inMap(sx, sy) && inside)
            {
                lastSweep = 2;
                break;
            }
            inside = inMap(sx, sy);
            x = sx;
            y = sy;
            // Samples outside the map read '.' and never count as solid.
            if(isSolidAt(x, y))
            {
                lastSweep = 1;
                break;
            }
        }
        if(null != out)
        {
            out[0] = x;
            out[1] = y;
        }
        return lastSweep;
    }

    /**
     * True when a solid tile lies between a and b; out (if not null) gets where the line stops.
     */
    public static boolean lineBlocked(int a[], int b[], int out[])
    {
        return 1 == sweepTiles(a, b, out);
    }

    /**
     * Terrain ray; the stop point always goes to rayHit, and to out if not null.
     */
    public static boolean castRay(int from[], int to[], int out[])
    {
        boolean blocked = 1 == sweepTiles(from, to, rayHit);
        if(null != out)
        {
            out[0] = rayHit[0];
            out[1] = rayHit[1];
        }
        return blocked;
    }

    // ---------------------------------------------------------------------------------------------
    // Actor searches
    // ---------------------------------------------------------------------------------------------

    /**
     * The segment is first cut at the first solid tile (or the map edge). Returns the index of the
     * nearest enabled, live actor it crosses with flags & anyOfMask, skipping actors[ignoreIndex],
     * or -1. out (may be from or to) gets the hit point, or the cut end when nothing is hit.
     */
    public static int traceRay(int from[], int to[], int out[], int ignoreIndex, int anyOfMask)
    {
        rayFrom[0] = from[0];
        rayFrom[1] = from[1];
        // Actors are tested only up to the first solid tile, so shots do not hit through walls.
        sweepTiles(rayFrom, to, rayStop);
        int best = -1;
        long bestDistance = Long.MAX_VALUE;
        int bestX = rayStop[0];
        int bestY = rayStop[1];
        for(int i = 0; i < actors.length; i++)
        {
            Actor a = actors[i];
            if(i == ignoreIndex || 0 != (a.flags & 3) || 0 == (a.flags & anyOfMask))
                continue;
            // collideWith leaves the point unwritten when the segment starts inside the box.
            rayPoint[0] = rayFrom[0];
            rayPoint[1] = rayFrom[1];
            if(!a.collideWith(rayFrom, rayStop, rayPoint))
                continue;
            long ex = (long)rayPoint[0] - rayFrom[0];
            long ey = (long)rayPoint[1] - rayFrom[1];
            // Squared distances are kept in a long; on a tie the lower index wins.
            if(ex * ex + ey * ey < bestDistance)
            {
                bestDistance = ex * ex + ey * ey;
                best = i;
                bestX = rayPoint[0];
                bestY = rayPoint[1];
            }
        }
        if(null != out)
        {
            out[0] = bestX;
            out[1] = bestY;
        }
        return best;
    }

    /**
     * First enabled actor in index order whose box overlaps the query box, with flags & anyOfMask
     * set and flags & noneOfMask clear.
     */
    public static Actor findActorAt(int x, int y, int hw, int hh, int anyOfMask, int noneOfMask)
    {
        for(int i = 0; i < actors.length; i++)
        {
            Actor a = actors[i];
            // Only flag bit 0 is tested, so an actor that is dead but still enabled can be found.
            if(0 == (a.flags & 1) && 0 != (a.flags & anyOfMask) && 0 == (a.flags & noneOfMask) && a.intersectsRect(x, y, hw, hh))
                return a;
        }
        return null;
    }

    public static Actor findActorIn(int x, int y, int anyOfMask, int noneOfMask)
    {
        for(int i = 0; i < actors.length; i++)
        {
            Actor a = actors[i];
            if(0 == (a.flags & 1) && 0 != (a.flags & anyOfMask) && 0 == (a.flags & noneOfMask) && a.containsPoint(x, y))
                return a;
        }
        return null;
    }

    /**
     * Matches actionCode: boss 39 looks up its parts (type 41) by their codes 49 and 50.
     */
    public static Actor findFirstWithCode(int code)
    {
        return findNextWithCode(code, 0);
    }

    public static Actor findNextWithCode(int code, int fromIndex)
    {
        for(int i = fromIndex; i < actors.length; i++)
            if(code == actors[i].actionCode)
                return actors[i];
        return null;
    }

    // ---------------------------------------------------------------------------------------------
    // Spawning and removal at run time
    // ---------------------------------------------------------------------------------------------

    /**
     * A disabled actor of this type, or null. The caller restarts and enables it.
     */
    public static Actor obtainFreeActor(int kind)
    {
        for(int i = 0; i < actors.length; i++)
            if(kind == actors[i].type && 0 != (actors[i].flags & 1))
                return actors[i];
        return null;
    }

    /**
     * Reuses a free actor of this type, or appends a new disabled one to actors. The caller sets
     * its stats and position.
     */
    public static Actor spawnActor(int kind)
    {
        Actor a = obtainFreeActor(kind);
        if(null != a)
            return a;
        a = new Actor(kind);
        // The new actor starts disabled, like a freed one, so the caller's restart and enable
        // apply to both.
        a.flags = 1;
        a.actorIndex = actors.length;
        Actor grown[] = new Actor[actors.length + 1];
        System.arraycopy(actors, 0, grown, 0, actors.length);
        grown[actors.length] = a;
        actors = grown;
        // Only actors and drawnActorIndices grow. The placement arrays keep their size, so
        // appended actors take no part in spawn triggers.
        drawnActorIndices = new int[actors.length];
        return a;
    }

    /**
     * Takes the actor's placement out of the spawn triggers, so rearmSpawnTriggers never brings it
     * back; the actor runs on until it disables itself (the released platform 34 falls first).
     */
    public static void removeActor(Actor a)
    {
        spawnOnTrigger[a.actorIndex] = false;
    }

    /**
     * The same, and disables the actor now; its slot can then be handed out again by
     * obtainFreeActor/spawnActor.
     */
    public static void removeActor(int index)
    {
        removeActor(actors[index]);
        actors[index].setEnabled(false);
    }

    /**
     * Re-arms every spawn trigger; placements that are currently disabled come back once their
     * spawn point is in view.
     */
    public static void rearmSpawnTriggers()
    {
        for(int i = 0; i < spawnTriggered.length; i++)
            spawnTriggered[i] = false;
    }

    /**
     * The tracked actor whose entry has finished becomes the current boss.
     */
    public static void resetBoss()
    {
        boss = trackedActor;
    }

    // ---------------------------------------------------------------------------------------------
    // Shots, explosions and effects
    // ---------------------------------------------------------------------------------------------

    private static int spawnShot(int kind, int x, int y, int angle, int ownerIndex, int hitMask, int speed, int life, boolean lob)
    {
        for(int i = 0; i < shotTable.length; i++)
        {
            int s[] = shotTable[i];
            if(-1 != s[7])
                continue;
            // The previous position equals the start, so the first trace runs from the muzzle.
            s[0] = s[2] = x;
            s[1] = s[3] = y;
            s[4] = mul(speed, cos(angle));
            // A lobbed shot leaves level, and only gravity gives it vertical speed.
            s[5] = lob ? 0 : mul(speed, sin(angle));
            s[6] = ownerIndex;
            s[7] = kind;
            s[8] = hitMask;
            s[9] = life;
            s[10] = lob ? 1 : 0;
            return i;
        }
        // With all 50 slots busy the shot is dropped and -1 comes back.
        return -1;
    }

    /**
     * Fires one shot of kind (a weaponParams row) from (x, y) along angle. hitMask selects the
     * flags of the actors it can hit. A non-zero lobSpeed (Actor.lobSpeed) throws it flat at
     * 320 times that value, capped at 64.0, and lets it fall. arg6 and arg8 are always 0 and
     * unused.
     */
    public static void spawnProjectile(int kind, int x, int y, int angle, int ownerIndex, int arg6, int hitMask, int arg8, int lobSpeed)
    {
        int row[] = weaponParams[kind];
        // lobSpeed 1.0 (65536) throws at 20971520, which is 320 px per 1024 ms. The cap of 4194304
        // (64.0) keeps the product inside an int.
        if(0 == lobSpeed)
            lastShot = spawnShot(kind, x, y, angle, ownerIndex, hitMask, row[2], row[5], false);
        else
            lastShot = spawnShot(kind, x, y, angle, ownerIndex, hitMask, Math.min(lobSpeed, 4194304) * 320, row[5], true);
    }

    /**
     * Explosion at pos: the effect, then damage to every live player or enemy-side actor
     * (flags & 0xC00) whose box comes within radius, except the owner. arg3 is unused.
     */
    public static void spawnExplosion(int pos[], int radius, int arg3, int damage, int effectKind, int ownerIndex)
    {
        spawnEffect(effectKind, pos, null);
        for(int i = 0; i < actors.length; i++)
        {
            Actor a = actors[i];
            if(i != ownerIndex && 0 == (a.flags & 3) && 0 != (a.flags & 0xC00) && a.intersectsRect(pos[0], pos[1], radius, radius))
                a.hit(damage, -1);
        }
    }

    /**
     * The same explosion; arg3 (50.0 at its only caller) is unused, and arg4 is passed on as the
     * other's unused arg3.
     */
    public static void spawnExplosion(int pos[], int radius, int arg3, int arg4, int damage, int effectKind, int ownerIndex)
    {
        spawnExplosion(pos, radius, arg4, damage, effectKind, ownerIndex);
    }

    /**
     * Muzzle in 16.16: attach point `point` of the owner's frame for animation stats[1] +
     * ownerAnim, added to the owner's draw anchor (the feet in viewMode 0).
     */
    private static void findMuzzle(Actor owner, int ownerAnim, int point)
    {
        int frame = Actor.pickTileFrame(owner.stats[1] + ownerAnim, owner.elapsed, owner.position[2]);
        muzzlePos[0] = 0;
        muzzlePos[1] = 0;
        readFrameOffset(frame, point, muzzlePos, Actor.frameFlipped ? 1 : 0);
        muzzlePos[0] = owner.position[0] + (muzzlePos[0] << 16);
        // Frame offsets are in pixels and are shifted to 16.16.
        muzzlePos[1] = owner.position[1] + (0 == viewMode ? owner.stats[9] : 0) + (muzzlePos[1] << 16);
    }

    /**
     * Fires weapon's projectile row from muzzlePos. The player's shots hit the enemy side (0x400)
     * and the objects switched on (0x10000: switch 29, platform 34, exit 46), everyone else's hit
     * the player (0x800). A range > 0 ends the shot after that distance.
     * Returns the reload time.
     */
    private static int fireWeapon(Actor owner, int weapon, int angle, int range)
    {
        int row[] = weaponParams[weapon];
        int shot[] = weaponParams[row[1]];
        int life = shot[5];
        if(range > 0 && shot[2] > 0)
            life = (int)(((long)range << 10) / shot[2]);
        // The player's shots may hit enemies and switched-on objects; everyone else's hit only the
        // player.
        lastShot = spawnShot(row[1], muzzlePos[0], muzzlePos[1], angle, owner.actorIndex, owner == player ? 0x10400 : 0x800, shot[2], life, false);
        fired = true;
        return row[4];
    }

    /**
     * With timer > 0 nothing fires, fired becomes false and timer comes back unchanged. Otherwise
     * the weapon fires along angle and its reload time is returned.
     */
    public static int shoot(Actor owner, int weapon, int ownerAnim, int angle, int muzzlePoint, int range, int timer)
    {
        if(timer > 0)
        {
            fired = false;
            return timer;
        }
        findMuzzle(owner, ownerAnim, muzzlePoint);
        return fireWeapon(owner, weapon, angle, range);
    }

    /**
     * shoot aimed from the muzzle at the 16.16 point target.
     */
    public static int shootAt(Actor owner, int weapon, int ownerAnim, int target[], int muzzlePoint, int timer)
    {
        if(timer > 0)
        {
            fired = false;
            return timer;
        }
        findMuzzle(owner, ownerAnim, muzzlePoint);
        return fireWeapon(owner, weapon, angleTo(target[0] - muzzlePos[0], target[1] - muzzlePos[1]), 0);
    }

    /**
     * The player's weapon 5 needs ammo and a free shot slot.
     */
    public static boolean canLaunch()
    {
        // Ammo is checked only once a free slot is found.
        for(int i = 0; i < shotTable.length; i++)
            if(-1 == shotTable[i][7])
                return ammoOf(5) > 0;
        return false;
    }

    /**
     * Fires weapon 5 from the player's muzzle 0 along its facing. While it flies, Actor.reticle
     * follows it, which the camera follows in focus mode 2.
     */
    public static void launch()
    {
        // Ammo is spent before firing; launch relies on canLaunch having been checked.
        adjustAmmo(5, ammoOf(5), -1);
        findMuzzle(player, player.animIndex, 0);
        fireWeapon(player, 5, player.position[2], 0);
        // The slot number is what endShot later removes, matched through Integer.equals.
        bullets.addElement(new Integer(lastShot));
    }

    /**
     * Ends the equipment action: with nothing launched in flight the camera goes back to its
     * default.
     */
    public static void endAttack()
    {
        if(bullets.isEmpty())
            setCamera(-1);
    }

    /**
     * Plays effect kind at pos[0..1]; with an owner the effect follows it. Kinds without an `fx`
     * line in the stage play nothing.
     */
    public static void spawnEffect(int kind, int pos[], Actor owner)
    {
        if(kind < 0 || kind >= effectAnims.length || -1 == effectAnims[kind])
            return;
        for(int i = 0; i < effectTable.length; i++)
        {
            int e[] = effectTable[i];
            if(-1 != e[0])
                continue;
            e[0] = kind;
            e[1] = pos[0];
            e[2] = pos[1];
            e[3] = 0;
            e[4] = null == owner ? -1 : owner.actorIndex;
            return;
        }
    }

    /**
     * Advances the effect attached to owner; its current frame's box, where drawAttachedEffect
     * draws it (the owner's attack point), hurts the player by param per 1024 ms.
     */
    public static void updateAttachedEffect(int dt, Actor owner, int anim, int damageRate)
    {
        attachedEffectTime += dt;
        attachPoint[0] = 0;
        attachPoint[1] = 0;
        readFrameOffset(owner.currentFrameIndex(), owner.muzzlePoint(), attachPoint, Actor.frameFlipped ? 1 : 0);
        int frame = Actor.pickTileFrame(anim, attachedEffectTime, owner.position[2]);
        if(-1 != frame && player.intersectsRect(owner.position[0] + (attachPoint[0] << 16), owner.position[1] + (attachPoint[1] << 16), frameWidth(frame) << 15, frameHeight(frame) << 15))
            player.applyDamage(damageRate * dt >> 10);
    }

    /**
     * Frees shot slot i; with impact, its impact effect plays at (x, y).
     */
    private static void endShot(int i, boolean impact, int x, int y)
    {
        int s[] = shotTable[i];
        if(impact)
        {
            shotHit[0] = x;
            shotHit[1] = y;
            // Read before s[7] is cleared below.
            spawnEffect(weaponParams[s[7]][7], shotHit, null);
        }
        s[7] = -1;
        // The camera returns to its default only when the last launched shot ends.
        if(bullets.removeElement(new Integer(i)) && bullets.isEmpty())
            setCamera(-1);
    }

    /**
     * Per frame, after the actors' tick: moves the shots, stops them at solid tiles and hits the
     * nearest actor in their way with hit(damage, kind); advances the effects; brings in the
     * placements whose spawn trigger comes into view.
     */
    public static void updateProjectiles(int dt)
    {
        for(int i = 0; i < shotTable.length; i++)
        {
            int s[] = shotTable[i];
            if(-1 == s[7])
                continue;
            // Life runs down first; an expired shot ends where it is, with its impact effect.
            s[9] -= dt;
            if(s[9] <= 0)
            {
                endShot(i, true, s[0], s[1]);
                continue;
            }
            s[2] = s[0];
            s[3] = s[1];
            // Gravity acts before the move, so a lobbed shot starts falling in its first frame.
            if(0 != s[10])
                s[5] += (int)((long)LOB_GRAVITY * dt >> 10);
            // Velocity is per 1024 ms: 320 px per 1024 ms moves 10 px in 32 ms.
            s[0] += (int)((long)s[4] * dt >> 10);
            s[1] += (int)((long)s[5] * dt >> 10);
            shotFrom[0] = s[2];
            shotFrom[1] = s[3];
            shotTo[0] = s[0];
            shotTo[1] = s[1];
            // The trace from the old to the new position skips the owner; lastSweep, set by its
            // tile sweep, decides the cases below.
            int hit = traceRay(shotFrom, shotTo, shotHit, s[6], s[8]);
            if(-1 != hit)
            {
                // The row is taken before endShot marks the slot free.
                int row[] = weaponParams[s[7]];
                endShot(i, true, shotHit[0], shotHit[1]);
                actors[hit].hit(row[3], row[6]);
            } else
            if(1 == lastSweep)
                endShot(i, true, shotHit[0], shotHit[1]);
            else
            if(2 == lastSweep || !inMap(s[0], s[1]))
                endShot(i, false, 0, 0);
            else
            if(bullets.contains(new Integer(i)))
            {
                Actor.reticle[0] = s[0];
                Actor.reticle[1] = s[1];
            }
        }
        for(int i = 0; i < effectTable.length; i++)
        {
            int e[] = effectTable[i];
            if(-1 == e[0])
                continue;
            // Owned effects stay on their owner's position.
            if(-1 != e[4])
            {
                e[1] = actors[e[4]].position[0];
                e[2] = actors[e[4]].position[1];
            }
            e[3] += dt;
            // An effect lasts one run of its animation; durations are never 0.
            if(e[3] >= animDurations[effectAnims[e[0]]])
                e[0] = -1;
        }
        for(int i = 0; i < spawnTriggered.length; i++)
        {
            Actor a = actors[i];
            // A trig placement comes in once, while disabled, when its spawn pixel is within half
            // the view plus stats[8] / stats[9] in pixels. A 240 px view and a stats[8] of 16.0
            // allow 136 px across.
            if(spawnOnTrigger[i] && !spawnTriggered[i] && 0 != (a.flags & 1) && Math.abs(spawnPixels[i][0] - cameraX) < halfViewWidth + (a.stats[8] >> 16) && Math.abs(spawnPixels[i][1] - cameraY) < halfViewHeight + (a.stats[9] >> 16))
            {
                spawnTriggered[i] = true;
                a.screenX = spawnPixels[i][0];
                a.screenY = spawnPixels[i][1];
                a.restart();
                a.setEnabled(true);
            }
        }
    }

    /**
     * Draws the shots and effects in world pixels (after the actors), then clears drawnActorCount for
     * the next frame's draw pass. A shot without an animation is a 3x3 white dot.
     */
    public static void drawProjectiles(Graphics g)
    {
        for(int i = 0; i < shotTable.length; i++)
        {
            int s[] = shotTable[i];
            if(-1 == s[7])
                continue;
            int row[] = weaponParams[s[7]];
            // The animation time is the life already used, and the shot's heading picks the
            // orientation.
            int frame = -1 == row[0] ? -1 : Actor.pickTileFrame(row[0], Math.max(0, row[5] - s[9]), angleTo(s[4], s[5]));
            if(-1 == frame)
            {
                g.setColor(0xffffff);
                g.fillRect((s[0] >> 16) - 1, (s[1] >> 16) - 1, 3, 3);
            } else
            {
                drawFrameFlipped(g, frame, s[0] >> 16, s[1] >> 16, Actor.frameFlipped ? 1 : 0);
            }
        }
        for(int i = 0; i < effectTable.length; i++)
        {
            int e[] = effectTable[i];
            if(-1 == e[0])
                continue;
            int frame = Actor.pickTileFrame(effectAnims[e[0]], e[3], 0);
            if(-1 != frame)
                drawFrameFlipped(g, frame, e[1] >> 16, e[2] >> 16, Actor.frameFlipped ? 1 : 0);
        }
        // Cleared here because this is the last draw pass of the frame.
        drawnActorCount = 0;
    }

    // ---------------------------------------------------------------------------------------------
    // Stage loading (format: STAGES.md)
    // ---------------------------------------------------------------------------------------------

    /**
     * Reads "/stage<n>.txt" and replaces the tables, tile map, paths and actors with its contents.
     * The old actors get deactivate first. The new ones are created in file order (index =
     * actorIndex), each with its own copy of its stats row, then all get activate, then
     * setEnabled(true) unless placed `off` or `trig`. It calls no onBlast: the blast handlers react
     * to an event.
     */
    public static void loadStage(int n) throws java.io.IOException
    {
        String name = "/stage" + n + ".txt";
        // The whole file is read before any state changes, so a missing stage leaves the current
        // one in place.
        InputStream in = GameWorld.class.getResourceAsStream(name);
        if(null == in)
            throw new java.io.IOException(name);
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        byte buffer[] = new byte[1024];
        int got;
        // read returns -1 at the end.
        while((got = in.read(buffer)) > 0)
            bytes.write(buffer, 0, got);
        in.close();
        byte data[] = bytes.toByteArray();

        for(int i = 0; i < actors.length; i++)
            actors[i].deactivate();
        resetTileLegend();
        animDurations = new short[0];
        animFrames = new short[0][][];
        variantStats = new int[0][];
        aiParams = new int[0][];
        weaponParams = new int[0][];
        carTable = new int[0][];
        levelPaths = new int[0][][];
        effectAnims = new int[0];
        routeTable = new int[0][];
        contextParents = new int[22];
        contextThresholds = new int[22];
        inputPatterns = new short[22][];
        for(int i = 0; i < 22; i++)
        {
            contextParents[i] = -2;
            inputPatterns[i] = new short[0];
        }
        // Sized n + 1 so a `tint` line for this stage fits at index n.
        stageTints = new int[n + 1];
        for(int i = 0; i <= n; i++)
            stageTints[i] = -1;
        powerUps = new boolean[8];
        currentCar = 0;
        frameBase = 0;
        mapCols = 0;
        mapRows = 0;
        tileMap = new byte[0];
        // MIN_VALUE marks "not set"; after parsing, unset ones default to the map height in
        // pixels.
        groundLine = Integer.MIN_VALUE;
        floorY = Integer.MIN_VALUE;
        // Defaults of 1.0 and 2.0 in 16.16.
        edgeStep = 65536;
        footOffset = 131072;
        Vector pauses = new Vector();
        Vector ammo = new Vector();
        Vector placements = new Vector();
        int rowIndex = 0;

        int lineNo = 0;
        int start = 0;
        while(start < data.length)
        {
            int end = start;
            // Lines end at '\n'; a '\r' before it is dropped by tokens as blank.
            while(end < data.length && '\n' != data[end])
                end++;
            lineNo++;
            String t[] = tokens(new String(data, start, end - start));
            start = end + 1;
            if(0 == t.length)
                continue;
            String key = t[0];
            try
            {
                if(key.equals("level"))
                {
                    viewMode = number(t[1]);
                    tileShiftX = 16;
                    // Tiles are square, with the smallest power-of-two size not below the given
                    // one: 12 gives 16 px and tileShiftX 20.
                    while(1 << tileShiftX - 16 < number(t[2]))
                        tileShiftX++;
                    tileShiftY = tileShiftX;
                    tileW = tileH = tileSize = 1 << tileShiftX;
                    mapCols = number(t[3]);
                    mapRows = number(t[4]);
                    // The map starts all '.', so short and missing rows are empty.
                    tileMap = new byte[mapCols * mapRows];
                    for(int i = 0; i < tileMap.length; i++)
                        tileMap[i] = '.';
                } else
                if(key.equals("row"))
                {
                    // Characters past mapCols are ignored; a row past mapRows throws and is
                    // reported with its line.
                    for(int i = 0; i < Math.min(mapCols, t[1].length()); i++)
                        if(null == tileLegend[t[1].charAt(i) & 127])
                            throw new IllegalArgumentException("no tile " + t[1].charAt(i));
                        else
                            tileMap[rowIndex * mapCols + i] = (byte)(t[1].charAt(i) & 127);
                    rowIndex++;
                } else
                if(key.equals("tile"))
                {
                    // Tile lines override the defaults, and must come before the rows that use
                    // them.
                    tileLegend[t[1].charAt(0) & 127] = new int[] { number(t[2]), number(t[3]), number(t[4]), number(t[5]), colour(t[6]) };
                } else
                if(key.equals("set"))
                {
                    int v = number(t[2]);
                    if(t[1].equals("groundLine"))
                        groundLine = v;
                    else if(t[1].equals("floorY"))
                        floorY = v;
                    else if(t[1].equals("wrapDistance"))
                        wrapDistance = v;
                    else if(t[1].equals("scrollShift"))
                        scrollShift = v;
                    else if(t[1].equals("renderMode"))
                        renderMode = v;
                    else
                        throw new IllegalArgumentException("no setting " + t[1]);
                } else
                if(key.equals("stat"))
                    variantStats = putRow(variantStats, number(t[1]), numbers(t, 2, 14));
                else
                if(key.equals("ai"))
                    aiParams = putRow(aiParams, number(t[1]), numbers(t, 2, 11));
                else
                if(key.equals("gun"))
                    weaponParams = putRow(weaponParams, number(t[1]), numbers(t, 2, 8));
                else
                if(key.equals("car"))
                    carTable = putRow(carTable, number(t[1]), numbers(t, 2, 13));
                else
                if(key.equals("anim") || key.equals("anims"))
                {
                    boolean block = key.equals("anims");
                    int first = number(t[1]);
                    int count = block ? number(t[2]) : 1;
                    int at = block ? 3 : 2;
                    // Tokens after the duration are the orientations; an `anims` block gives the
                    // same frames array to all count ids.
                    short frames[][] = new short[t.length - at - 1][];
                    for(int i = 0; i < frames.length; i++)
                        frames[i] = shorts(t[at + 1 + i]);
                    for(int id = first; id < first + count; id++)
                    {
                        // Ids past the end grow both tables, leaving null gaps that are filled
                        // after parsing.
                        if(id >= animFrames.length)
                        {
                            short grownFrames[][][] = new short[id + 1][][];
                            System.arraycopy(animFrames, 0, grownFrames, 0, animFrames.length);
                            animFrames = grownFrames;
                            short grownDurations[] = new short[id + 1];
                            System.arraycopy(animDurations, 0, grownDurations, 0, animDurations.length);
                            animDurations = grownDurations;
                        }
                        // Durations are kept as shorts.
                        animDurations[id] = (short)number(t[at]);
                        animFrames[id] = frames;
                    }
                } else
                if(key.equals("frame"))
                {
                    int sheet = -1;
                    int point = 5;
                    // An optional s<n> token sets the sheet; the tokens after it are k=x,y attach
                    // points.
                    if(t.length > 5 && 's' == t[5].charAt(0))
                    {
                        sheet = number(t[5].substring(1));
                        point = 6;
                    }
                    int points[] = new int[(t.length - point) * 3];
                    for(int i = point; i < t.length; i++)
                    {
                        int eq = t[i].indexOf('=');
                        int xy[] = numbers(t[i].substring(eq + 1));
                        points[(i - point) * 3] = number(t[i].substring(0, eq));
                        points[(i - point) * 3 + 1] = xy[0];
                        points[(i - point) * 3 + 2] = xy[1];
                    }
                    defineFrame(number(t[1]), number(t[2]), number(t[3]), colour(t[4]), Math.max(0, sheet), points);
                } else
                if(key.equals("fx"))
                {
                    int kind = number(t[1]);
                    if(kind >= effectAnims.length)
                    {
                        int grown[] = new int[kind + 1];
                        System.arraycopy(effectAnims, 0, grown, 0, effectAnims.length);
                        // Kinds skipped over get -1, no effect.
                        for(int i = effectAnims.length; i < kind; i++)
                            grown[i] = -1;
                        effectAnims = grown;
                    }
                    effectAnims[kind] = number(t[2]);
                } else
                if(key.equals("path"))
                {
                    // Node tokens are x,y or x,y,event in pixels, stored as 16.16.
                    int path[][] = new int[t.length - 2][5];
                    for(int i = 0; i < path.length; i++)
                    {
                        int node[] = numbers(t[i + 2]);
                        path[i][0] = node[0] << 16;
                        path[i][1] = node[1] << 16;
                        path[i][4] = node.length > 2 ? node[2] : 0;
                    }
                    int id = number(t[1]);
                    if(id >= levelPaths.length)
                    {
                        int grown[][][] = new int[id + 1][][];
                        System.arraycopy(levelPaths, 0, grown, 0, levelPaths.length);
                        levelPaths = grown;
                    }
                    levelPaths[id] = path;
                } else
                if(key.equals("route"))
                    routeTable = putRow(routeTable, routeTable.length, numbers(t, 1, 3));
                else
                if(key.equals("pause"))
                {
                    for(int i = 1; i < t.length; i++)
                        pauses.addElement(new Integer(number(t[i])));
                } else
                if(key.equals("combo"))
                {
                    // The context must be 0..21.
                    int context = number(t[1]);
                    contextParents[context] = number(t[2]);
                    contextThresholds[context] = number(t[3]);
                    inputPatterns[context] = new short[t.length - 4];
                    for(int i = 4; i < t.length; i++)
                        inputPatterns[context][i - 4] = (short)number(t[i]);
                } else
                if(key.equals("ammo"))
                    ammo.addElement(numbers(t, 1, 2));
                else
                if(key.equals("power"))
                {
                    for(int i = 1; i < t.length; i++)
                        powerUps[number(t[i])] = true;
                } else
                if(key.equals("tint"))
                    stageTints[n] = number(t[1]);
                else
                if(key.equals("actor"))
                {
                    // type, actionCode, x, y, path, link, start mode (0 on, 1 off, 2 trig)
                    int p[] = { number(t[1]), number(t[2]), number(t[3]), number(t[4]), -1, 0, 0 };
                    // Options after x and y: off, trig, p<path>, l<link>. Anything else stops the
                    // load.
                    for(int i = 5; i < t.length; i++)
                        if(t[i].equals("off"))
                            p[6] = 1;
                        else if(t[i].equals("trig"))
                            p[6] = 2;
                        else if('p' == t[i].charAt(0))
                            p[4] = number(t[i].substring(1));
                        else if('l' == t[i].charAt(0))
                            p[5] = number(t[i].substring(1));
                        else
                            throw new IllegalArgumentException(t[i]);
                    placements.addElement(p);
                } else
                    throw new IllegalArgumentException("unknown record");
            } catch(RuntimeException e)
            {
                // Runtime errors come back with the file name and line number; a missing file is
                // the only IOException.
                throw new RuntimeException(name + " line " + lineNo + ": " + e);
            }
        }

        // Fill the gaps so every id the code may read exists.
        int width = 14;
        // All stats rows get the widest row's width (at least 14), so the per-actor copies can use
        // one width.
        for(int i = 0; i < variantStats.length; i++)
            if(null != variantStats[i])
                width = Math.max(width, variantStats[i].length);
        // At least 75 rows; the null row at 74 is filled with zeros below.
        if(variantStats.length < 75)
            variantStats = putRow(variantStats, 74, null);
        for(int i = 0; i < variantStats.length; i++)
        {
            int row[] = new int[width];
            if(null != variantStats[i])
                System.arraycopy(variantStats[i], 0, row, 0, variantStats[i].length);
            variantStats[i] = row;
        }
        fillRows(aiParams, 11);
        fillRows(weaponParams, 8);
        fillRows(carTable, 13);
        // weaponTable is the same array, not a copy.
        weaponTable = weaponParams;
        for(int i = 0; i < animFrames.length; i++)
            if(null == animFrames[i])
            {
                // A missing animation draws nothing and gets duration 1.
                animFrames[i] = new short[0][];
                animDurations[i] = 1;
            }
        // waypoints[i] is the node array itself, not a copy.
        waypoints = new int[levelPaths.length][];
        for(int i = 0; i < levelPaths.length; i++)
            if(null != levelPaths[i])
            {
                computePath(levelPaths[i]);
                waypoints[i] = levelPaths[i][0];
            }
        // Pause indices are actionCodes; one at or past the stats rows throws here, without a line
        // number.
        pauseWhenOffscreen = new boolean[variantStats.length];
        for(int i = 0; i < pauses.size(); i++)
            pauseWhenOffscreen[((Integer)pauses.elementAt(i)).intValue()] = true;
        ammoStore = new int[weaponParams.length];
        for(int i = 0; i < ammo.size(); i++)
            ammoStore[((int[])ammo.elementAt(i))[0]] = ((int[])ammo.elementAt(i))[1];
        // Pixels here: the shift drops the 16 fraction bits.
        int mapHeight = mapRows << tileShiftY - 16;
        if(Integer.MIN_VALUE == groundLine)
            groundLine = mapHeight;
        if(Integer.MIN_VALUE == floorY)
            floorY = mapHeight;
        minX = 0;
        // maxX is 16.16, unlike the pixel ground lines.
        maxX = mapCols << tileShiftX;

        // Shots and effects of the old stage are dropped, since their owner indices would point
        // into the new actors.
        for(int i = 0; i < shotTable.length; i++)
            shotTable[i][7] = -1;
        for(int i = 0; i < effectTable.length; i++)
            effectTable[i][0] = -1;
        bullets.removeAllElements();
        fired = false;
        attachedEffectTime = 0;
        drawnActorCount = 0;

        // Activations may append actors (spawnActor), so the loops below run over the placements.
        int count = placements.size();
        actors = new Actor[count];
        drawnActorIndices = new int[count];
        spawnPixels = new int[count][];
        spawnOnTrigger = new boolean[count];
        spawnTriggered = new boolean[count];
        player = null;
        boss = null;
        trackedActor = null;
        Actor.trackedActive = false;
        for(int i = 0; i < count; i++)
        {
            int p[] = (int[])placements.elementAt(i);
            Actor a = new Actor(p[0]);
            a.actorIndex = i;
            a.actionCode = p[1];
            // each actor gets its own copy: handlers write into stats (crouch, climb, bosses)
            a.stats = new int[width];
            // An actionCode past the stats rows throws here, without a line number.
            System.arraycopy(variantStats[p[1]], 0, a.stats, 0, width);
            a.screenX = p[2];
            a.screenY = p[3];
            a.pathIndex = p[4];
            a.linkedIndex = p[5];
            actors[i] = a;
            spawnPixels[i] = new int[] { p[2], p[3] };
            spawnOnTrigger[i] = 2 == p[6];
            // The first placement of type 1, 23 or 24 is the player; later ones are ordinary
            // actors.
            if(null == player && (1 == p[0] || 23 == p[0] || 24 == p[0]))
            {
                player = a;
                playerCode = p[1];
            }
        }
        // Every actor exists before any activate runs, so an activation can reach a linked
        // placement.
        for(int i = 0; i < count; i++)
            actors[i].activate();
        // off (1) and trig (2) placements stay disabled; trig ones come in through
        // updateProjectiles.
        for(int i = 0; i < count; i++)
            if(0 == ((int[])placements.elementAt(i))[6])
                actors[i].setEnabled(true);
    }

    private static void resetTileLegend()
    {
        tileLegend = new int[128][];
        // Defaults a stage can override: '.' empty, '#' solid ground, '=' ground that is not
        // solid, '^' and '~' surface-only tiles.
        tileLegend['.'] = new int[] { 0, 0, 0, 0, -1 };
        tileLegend['#'] = new int[] { 1, 1, 1, 1, 0x806040 };
        tileLegend['='] = new int[] { 3, 0, 1, 1, 0xc0a060 };
        tileLegend['^'] = new int[] { 35, 0, 0, 1, 0xff2020 };
        tileLegend['~'] = new int[] { 2, 0, 0, 2, 0x3060ff };
    }

    private static int[][] putRow(int table[][], int index, int row[])
    {
        // Grows to index + 1; skipped indices stay null until fillRows.
        if(index >= table.length)
        {
            int grown[][] = new int[index + 1][];
            System.arraycopy(table, 0, grown, 0, table.length);
            table = grown;
        }
        table[index] = row;
        return table;
    }

    private static void fillRows(int table[][], int width)
    {
        for(int i = 0; i < table.length; i++)
            if(null == table[i])
                table[i] = new int[width];
    }

    /**
     * Splits a line at blanks; a token starting with '#' ends the line, except the second token
     * of a `row` or `tile` line (map text, tile character).
     */
    private static String[] tokens(String line)
    {
        Vector v = new Vector();
        int i = 0;
        while(i < line.length())
        {
            while(i < line.length() && line.charAt(i) <= ' ')
                i++;
            int from = i;
            while(i < line.length() && line.charAt(i) > ' ')
                i++;
            // '#' is also a map and tile character (the default solid tile), so it starts a
            // comment only elsewhere.
            if(from == i || '#' == line.charAt(from) && !(1 == v.size() && (v.elementAt(0).equals("row") || v.elementAt(0).equals("tile"))))
                break;
            v.addElement(line.substring(from, i));
        }
        String t[] = new String[v.size()];
        v.copyInto(t);
        return t;
    }

    /**
     * An int: decimal or 0x hex, with suffix f for 16.16 (decimals allowed, e.g. 1.5f) or d for
     * degrees turned into 16.16 radians.
     */
    private static int number(String s)
    {
        boolean negative = '-' == s.charAt(0);
        int i = negative ? 1 : 0;
        // Hex goes through a long, so 0xffffffff becomes -1 as an int.
        if(s.startsWith("0x", i))
            return (negative ? -1 : 1) * (int)Long.parseLong(s.substring(i + 2), 16);
        char unit = s.charAt(s.length() - 1);
        // Without f or d a fraction is dropped: "2.7" gives 2.
        int end = 'f' == unit || 'd' == unit ? s.length() - 1 : s.length();
        long whole = 0;
        long fraction = 0;
        long scale = 1;
        boolean point = false;
        for(; i < end; i++)
        {
            char c = s.charAt(i);
            if('.' == c && !point)
                point = true;
            else if(c < '0' || c > '9')
                throw new IllegalArgumentException(s);
            else if(point)
            {
                fraction = fraction * 10 + (c - '0');
                scale *= 10;
            } else
                whole = whole * 10 + (c - '0');
        }
        long value = whole;
        // 1.5f gives 65536 + 32768 = 98304; 90d gives 90 * 411776 / 360 = 102944.
        if('f' == unit)
            value = (whole << 16) + (fraction << 16) / scale;
        else if('d' == unit)
            value = (whole * scale + fraction) * 411776 / (360 * scale);
        return (int)(negative ? -value : value);
    }

    /**
     * Tokens t[from..] as a row of at least width ints (missing ones are 0).
     */
    private static int[] numbers(String t[], int from, int width)
    {
        // Extra tokens widen the row instead of being dropped.
        int row[] = new int[Math.max(width, t.length - from)];
        for(int i = from; i < t.length; i++)
            row[i - from] = number(t[i]);
        return row;
    }

    /**
     * A comma list of ints.
     */
    private static int[] numbers(String s)
    {
        Vector v = new Vector();
        int from = 0;
        // An empty item, as in "1,,2", reaches number and throws.
        for(int i = 0; i <= s.length(); i++)
            if(i == s.length() || ',' == s.charAt(i))
            {
                v.addElement(s.substring(from, i));
                from = i + 1;
            }
        int list[] = new int[v.size()];
        for(int i = 0; i < list.length; i++)
            list[i] = number((String)v.elementAt(i));
        return list;
    }

    /**
     * A comma list of frame ids, or '-' for an empty orientation.
     */
    private static short[] shorts(String s)
    {
        if(s.equals("-"))
            return new short[0];
        int list[] = numbers(s);
        short frames[] = new short[list.length];
        for(int i = 0; i < list.length; i++)
            frames[i] = (short)list[i];
        return frames;
    }

    /**
     * rrggbb hex, or '-' for none (-1).
     */
    private static int colour(String s)
    {
        // Plain hex digits, with no 0x.
        return s.equals("-") ? -1 : Integer.parseInt(s, 16);
    }
}
