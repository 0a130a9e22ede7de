import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * GameWorld's 16.16 maths: angles are 16.16 radians with a full turn of 411776 and y pointing
 * down (102944 = a quarter turn, down the screen).
 */
public class MathRulesTest
{
    /**
     * A quarter of the 411776 full turn.
     */
    private static final int Q = 102944;

    @Test
    public void mulAndDivWorkIn64BitsAndSaturate()
    {
        // 3 * -2 = -6 in 16.16.
        assertEquals(-6 << 16, GameWorld.mul(3 << 16, -2 << 16));
        // the product 2^46 only fits a long
        assertEquals(1 << 30, GameWorld.mul(1 << 30, 1 << 16));
        // 7 / 2 = 3.5, which is 3.5 * 65536 = 229376.
        assertEquals(229376, GameWorld.div(7 << 16, 2 << 16));
        // division by zero saturates by the dividend's sign (0 counts as positive)
        assertEquals(Integer.MAX_VALUE, GameWorld.div(5, 0));
        assertEquals(Integer.MAX_VALUE, GameWorld.div(0, 0));
        assertEquals(Integer.MIN_VALUE, GameWorld.div(-5, 0));
        // a quotient past the int range saturates too
        assertEquals(Integer.MAX_VALUE, GameWorld.div(1 << 20, 1));
        assertEquals(Integer.MIN_VALUE, GameWorld.div(-(1 << 20), 1));
    }

    @Test
    public void sinAndCosAreExactAtQuarterTurnsInEveryQuadrantAndWrap()
    {
        assertEquals(0, GameWorld.sin(0));
        assertEquals(65536, GameWorld.sin(Q));
        assertEquals(0, GameWorld.sin(2 * Q));
        assertEquals(-65536, GameWorld.sin(3 * Q));
        // cos is sin a quarter turn on
        assertEquals(65536, GameWorld.cos(0));
        // eighth turns (sqrt(2)/2 = 46341 in 16.16) give the signs of the quadrants whose quarter
        // turn is 0 (the mirrored quadrants 1 and 3 are pinned by Q and 3Q above)
        assertEquals(46341, GameWorld.sin(Q / 2));
        // 5Q/2 = 257360 lies in the third quadrant, where sin is negative.
        assertEquals(-46341, GameWorld.sin(5 * Q / 2));
        // outside [0, 411776) the angle wraps first
        assertEquals(65536, GameWorld.sin(4 * Q + Q));
    }

    @Test
    public void angleToMapsEachQuadrant()
    {
        // A zero vector gives angle 0.
        assertEquals(0, GameWorld.angleTo(0, 0));
        assertEquals(Q, GameWorld.angleTo(0, 5));
        assertEquals(2 * Q, GameWorld.angleTo(-5, 0));
        assertEquals(3 * Q, GameWorld.angleTo(0, -5));
        // equal legs
        assertEquals(5 * Q / 2, GameWorld.angleTo(-3, -3));
        // the CORDIC loop: atan(1/2) = 0.46365 rad = 30386
        assertEquals(30386, GameWorld.angleTo(2 << 16, 1 << 16));
        assertEquals(2 * Q - 30386, GameWorld.angleTo(-2, 1));
        assertEquals(2 * Q + 30386, GameWorld.angleTo(-2, -1));
        assertEquals(4 * Q - 30386, GameWorld.angleTo(2, -1));
        // full-range components do not overflow
        assertEquals(2 * Q + 30386, GameWorld.angleTo(Integer.MIN_VALUE, Integer.MIN_VALUE / 2));
    }

    @Test
    public void anglesWrapAtAFullTurn()
    {
        assertEquals(0, GameWorld.normalizeAngle(411776));
        assertEquals(411775, GameWorld.normalizeAngle(-1));
        // differences take the short way round the wrap
        assertEquals(16, GameWorld.angleDelta(10, 411770));
        assertEquals(-16, GameWorld.angleDelta(411770, 10));
        assertEquals(16, GameWorld.angleDiff(411770, 10));
        // An exact half turn comes out as +2Q, not -2Q.
        assertEquals(2 * Q, GameWorld.angleDelta(0, 2 * Q));
    }

    @Test
    public void directionIndexPicksSectorsCentredOnTheirAngle()
    {
        assertEquals(0, GameWorld.directionIndex(0, 4, false));
        // each sector reaches half a sector either side of its angle (its upper edge belongs to
        // the next one); just below a full turn is sector 0 again; a negative angle wraps first
        assertEquals(0, GameWorld.directionIndex(Q / 2 - 1, 4, false));
        // Four sectors of Q each, so sector 1 starts at Q/2 = 51472.
        assertEquals(1, GameWorld.directionIndex(Q / 2, 4, false));
        assertEquals(0, GameWorld.directionIndex(411775, 4, false));
        // -Q wraps to 3Q, which is sector 3.
        assertEquals(3, GameWorld.directionIndex(-Q, 4, false));
    }
}
