import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * Segment and box tests of a plain actor (type 3): its box is centre (100, 100), half size 10 x
 * 10 px, so it spans 90..110 on both axes. Segments hit faces inclusively; point and box overlaps
 * are strict.
 */
public class CollisionRulesTest
{
    /**
     * One pixel in 16.16 fixed point; positions and half sizes are given in these units.
     */
    private static final int PX = 65536;
    private Actor box;
    private int edges[];

    @Before
    public void setUp()
    {
        box = new Actor(3);
        // stats[8] and stats[9] are the half width and half height, each 10 px here.
        box.stats = new int[14];
        box.stats[8] = 10 * PX;
        box.stats[9] = 10 * PX;
        box.position[0] = 100 * PX;
        box.position[1] = 100 * PX;
        // -7 is a marker: a test that expects the edges untouched checks for it afterwards.
        edges = new int[] { -7, -7 };
    }

    private boolean segment(int x0, int y0, int x1, int y1)
    {
        // Pixel arguments are turned into 16.16 before they are passed to collideWith.
        return box.collideWith(new int[] { x0 * PX, y0 * PX }, new int[] { x1 * PX, y1 * PX }, edges);
    }

    @Test
    public void segmentHitsAtTheFaceItEnters()
    {
        assertTrue(segment(50, 100, 150, 100));
        assertArrayEquals(new int[] { 90 * PX, 100 * PX }, edges);
        // running the other way the faces swap
        assertTrue(segment(150, 100, 50, 100));
        assertArrayEquals(new int[] { 110 * PX, 100 * PX }, edges);
    }

    @Test
    public void segmentStartingInsideHitsWithoutWritingEdges()
    {
        assertTrue(segment(95, 95, 200, 200));
        assertArrayEquals(new int[] { -7, -7 }, edges);
    }

    @Test
    public void segmentAlongAFaceFromWithinTheSlabReportsWhereItLeaves()
    {
        // starts on the top face: not strictly inside, entry lies behind, so the exit is used
        assertTrue(segment(100, 90, 150, 90));
        assertArrayEquals(new int[] { 110 * PX, 90 * PX }, edges);
    }

    @Test
    public void segmentsThatPassByMiss()
    {
        // parallel to the x axis, one pixel above the box
        assertFalse(segment(50, 89, 150, 89));
        // diagonal past the corner (110, 110): the bounding boxes overlap, the slabs do not
        assertFalse(segment(105, 120, 120, 105));
        // a box with a zero half size never collides
        box.stats[8] = 0;
        assertFalse(segment(50, 100, 150, 100));
        // A miss leaves the edges as they were.
        assertArrayEquals(new int[] { -7, -7 }, edges);
    }

    @Test
    public void pointAndBoxOverlapsAreStrictAtTheEdge()
    {
        assertFalse(box.containsPoint(110 * PX, 100 * PX));
        assertFalse(box.containsPoint(100 * PX, 90 * PX));
        // One 16.16 unit inside the faces x 110 and y 90 counts as inside, while the faces
        // themselves do not.
        assertTrue(box.containsPoint(110 * PX - 1, 90 * PX + 1));
        // boxes of half size 10 whose centres are 20 apart only touch
        assertFalse(box.intersectsRect(120 * PX, 100 * PX, 10 * PX, 10 * PX));
        assertFalse(box.intersectsRect(100 * PX, 80 * PX, 10 * PX, 10 * PX));
        // Centres 20 px less one unit apart on each axis overlap by that one unit.
        assertTrue(box.intersectsRect(120 * PX - 1, 80 * PX + 1, 10 * PX, 10 * PX));
    }
}
