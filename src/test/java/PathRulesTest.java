import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Path following on stage 91: path shooters (type 28, 40 px per 1024 ms) placed at (50, 50), one
 * on path 0 = (10,20) (30,20 event 2 fast) (30,60 event 3 pause), one without a path; a rope
 * (actors[3]) on path 1 = (300,40) (200,40).
 */
public class PathRulesTest
{
    @Test
    public void actorFollowsItsPathToTheEnd() throws Exception
    {
        GameWorld.loadStage(91);
        Actor a = GameWorld.actors[1];
        // startPath at activation: snapped to node 0, the level path loaded
        assertEquals(10 << 16, a.position[0]);
        assertEquals(20 << 16, a.position[1]);
        assertSame(GameWorld.levelPaths[0], a.pathNodes);

        // 40 px per 1024 ms for 256 ms is 10 px, from x 10 to 20. The speed 2621440 is 40 << 16.
        assertTrue(a.followPath(256));
        assertEquals(20 << 16, a.position[0]);
        assertEquals(0, a.position[2]);
        assertEquals(2621440, a.speed);

        // reaching node 1 reports its event (2: fast) and turns onto segment 2, heading down
        assertTrue(a.followPath(256));
        // 5898240 is 90 << 16. Travel at 40 px reaches node 1 at x 30 exactly, and the angle Q
        // points down.
        assertEquals(5898240, a.speed);
        assertEquals(102944, a.position[2]);
        assertEquals(30 << 16, a.position[0]);
        assertEquals(20 << 16, a.position[1]);

        assertTrue(a.followPath(256));
        // 256 ms at 90 px per 1024 ms is 22.5 px, so 20 + 22.5 = 42.5 px = 2785280.
        assertEquals(2785280, a.position[1]);

        // past the end: the last node's event (3: pause) still fires, then the path is cleared,
        // the saved angle comes back and the actor stays where it was
        assertFalse(a.followPath(256));
        assertEquals(0, a.speed);
        assertEquals(3000, a.timers[1]);
        assertNull(a.pathNodes);
        assertEquals(0, a.position[2]);
        assertEquals(2785280, a.position[1]);
        assertFalse(a.followPath(256));
    }

    @Test
    public void actorWithoutPathStaysAtItsPlacement() throws Exception
    {
        GameWorld.loadStage(91);
        Actor a = GameWorld.actors[2];
        assertNull(a.pathNodes);
        assertFalse(a.followPath(256));
        // side view: the placement y is the feet, position[1] the centre (8 px higher)
        assertEquals(50 << 16, a.position[0]);
        // 50 - 8 = 42.
        assertEquals(42 << 16, a.position[1]);
    }

    @Test
    public void ropeLaidRightToLeftHoldsAHangingActorOverItsWholeSpan() throws Exception
    {
        GameWorld.loadStage(91);
        Actor rope = GameWorld.actors[3];
        Actor player = GameWorld.player;
        // the player's half width is 8 px: he is held within 192..308
        player.position[0] = 195 << 16;
        rope.clampTo(player);
        assertEquals(195 << 16, player.position[0]);
        player.position[0] = 320 << 16;
        rope.clampTo(player);
        assertEquals(308 << 16, player.position[0]);
    }
}
