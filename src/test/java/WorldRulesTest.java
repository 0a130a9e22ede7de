import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The world around the actors: the side-view camera over the map (stage 93: 320 x 400 px, stage
 * 94: exactly the 240 x 320 view), the damage tile and a shot leaving the map (stage 93), the
 * vertical shooter's wrap (stage 95: 64 px), a patrol's wall probe (stage 2's ledge).
 */
public class WorldRulesTest
{
    /** The live shot (there is one). */
    private static int[] shot()
    {
        // No bound: with no live shot the index runs off the table and throws.
        for(int i = 0; ; i++)
            if(-1 != GameWorld.shotTable[i][7])
                return GameWorld.shotTable[i];
    }

    /** Puts the player (the camera's focus) at (x, y) px and runs the camera. */
    private static void look(int x, int y)
    {
        GameWorld.player.position[0] = x << 16;
        GameWorld.player.position[1] = y << 16;
        GameWorld.updateCamera(0);
    }

    @Test
    public void sideViewCameraStaysOverTheMap() throws Exception
    {
        GameWorld.startStage(93);
        look(0, 0);
        // Half the 240 x 320 view is (120, 160), the lowest the camera centre may go.
        assertEquals(120, GameWorld.cameraX);
        assertEquals(160, GameWorld.cameraY);
        look(320, 400);
        // 320 - 120 = 200 and 400 - 160 = 240.
        assertEquals(200, GameWorld.cameraX);
        assertEquals(240, GameWorld.cameraY);
        // a map just as big as the view is held in place
        GameWorld.startStage(94);
        // With map and view the same size, the lowest and highest centre are both (120, 160).
        look(0, 0);
        assertEquals(120, GameWorld.cameraX);
        assertEquals(160, GameWorld.cameraY);
    }

    @Test
    public void damageTileDrainsAllEnergy() throws Exception
    {
        GameWorld.startStage(93);
        Actor on = GameWorld.actors[1];
        Actor beside = GameWorld.actors[2];
        // One 40 ms tick on the tile takes all 10 energy.
        on.tick(40);
        beside.tick(40);
        assertEquals(0, on.energy);
        assertEquals(2, on.flags & 2);
        assertEquals(10, beside.energy);
    }

    @Test
    public void patrolTurnsAtAWallAheadOnEitherSide() throws Exception
    {
        // stage 2's patrol boss (half width 12 px) beside the ledge at x 304..399, y 160..191
        GameWorld.startStage(2);
        Actor boss = GameWorld.actors[2];
        boss.position[0] = 410 << 16;
        boss.position[1] = 176 << 16;
        // 205888 = 2Q, facing left. The boss's edge, 12 px ahead at 398 and then 306, falls within
        // the ledge's 304..399.
        boss.position[2] = 205888;
        boss.patrolMove();
        assertEquals(0, boss.position[2]);
        boss.position[0] = 294 << 16;
        boss.patrolMove();
        assertEquals(205888, boss.position[2]);
    }

    @Test
    public void shotLeavingTheMapEndsWithoutItsImpact() throws Exception
    {
        GameWorld.startStage(93);
        // 31 px a 100 ms frame, to the left from x 8
        GameWorld.spawnProjectile(1, 8 << 16, 100 << 16, 2 * 102944, 0, 0, 0x400, 0, 0);
        int shot[] = shot();
        GameWorld.updateProjectiles(100);
        assertEquals(-1, shot[7]);
        // no impact effect (gun 1's 22) is left to draw
        Boxes drawn = new Boxes();
        GameWorld.drawProjectiles(drawn);
        assertEquals(0, drawn.boxes.size());
    }

    /**
     * shiftWorld moves every actor but the scroll body, the live shots, the effects that follow
     * no owner and the view; an actor on a level path moves on its own copy of it.
     */
    @Test
    public void wrapMovesTheWorldButNotTheLevelPaths() throws Exception
    {
        GameWorld.startStage(95);
        Actor body = Actor.scrollBody;
        Actor flyer = GameWorld.actors[1];
        int path[][] = GameWorld.levelPaths[0];
        GameWorld.spawnProjectile(6, 50 << 16, 600 << 16, 0, 0, 0, 0x400, 0, 0);
        int shot[] = shot();
        GameWorld.spawnEffect(22, new int[] { 100 << 16, 620 << 16 }, null);
        int before[] = { body.position[1], flyer.position[1], shot[1], GameWorld.viewCenterY };
        // 64 px, the stage's wrap distance.
        int dy = 64 << 16;
        GameWorld.shiftWorld(dy);
        assertEquals(before[0], body.position[1]);
        assertEquals(before[1] + dy, flyer.position[1]);
        assertEquals(before[2] + dy, shot[1]);
        assertEquals(before[3] + dy, GameWorld.viewCenterY);
        // the effect (frame 1: 16 x 16 px) is drawn around (100, 684)
        Boxes drawn = new Boxes();
        GameWorld.drawProjectiles(drawn);
        assertTrue(drawn.drew(0x3060c0, 100, 684 - 7));
        // The effect follows the shift: 620 + 64 = 684.
        assertTrue(drawn.drew(0x3060c0, 100, 684 + 7));
        assertNotSame(path, flyer.pathNodes);
        // + binds before <<, so this is 864 << 16 on the actor's own copy.
        assertEquals(800 + 64 << 16, flyer.pathNodes[1][1]);
        assertEquals(800 << 16, path[1][1]);
    }

    @Test
    public void wrapReArmsTheSpawnTriggers() throws Exception
    {
        GameWorld.startStage(95);
        Actor placed = GameWorld.actors[2];
        // Two 40 ms steps bring the placed actor in.
        GameScreen.step(40);
        GameScreen.step(40);
        assertTrue(placed.isEnabled());
        // gone (as if killed), it does not come back while its trigger is spent
        placed.setEnabled(false);
        GameScreen.step(40);
        assertFalse(placed.isEnabled());
        // the scroll body above y 512 px: the wrap
        Actor.scrollBody.position[1] = 500 << 16;
        GameScreen.step(40);
        assertTrue(placed.isEnabled());
    }
}
