import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * Shots on stage 90. The player stands at x 40 (feet y 112); weapon 1 fires itself at 320 px per
 * 1024 ms (31.25 px per 100 ms frame), reload 250, life 1000, damage 4, from attach point 0 of
 * frame 1 (6, -10 px from the feet). Along its line: targets 26 at x 116 (actors[3]) and x 100
 * (actors[4], nearer but later in the list), the wall at x 240..255, a target 26 behind it at x
 * 262 (actors[5]).
 */
public class ShotRulesTest
{
    private Actor player;

    @Before
    public void setUp() throws Exception
    {
        GameWorld.startStage(90);
        player = GameWorld.player;
    }

    private static int[] liveShot()
    {
        // Slot [7] is -1 when the slot is free; more than one live shot fails the test.
        int found[] = null;
        for(int i = 0; i < GameWorld.shotTable.length; i++)
            if(-1 != GameWorld.shotTable[i][7])
            {
                assertEquals(null, found);
                found = GameWorld.shotTable[i];
            }
        return found;
    }

    private static void fly(int frames)
    {
        for(int i = 0; i < frames; i++)
            GameWorld.updateProjectiles(100);
    }

    @Test
    public void shootFiresOnlyWhenTheTimerHasRunOut()
    {
        assertEquals(250, GameWorld.shoot(player, 1, 0, 0, 0, 0, 0));
        assertTrue(GameWorld.fired);
        int s[] = liveShot();
        // The feet at (40, 112) plus the attach point (6, -10) give (46, 102).
        assertArrayEquals(new int[] { 46 << 16, 102 << 16 }, new int[] { s[0], s[1] });
        assertArrayEquals(new int[] { 320 << 16, 0, 0, 1, 0x10400, 1000 }, new int[] { s[4], s[5], s[6], s[7], s[8], s[9] });
        // while reloading nothing fires and the timer comes back unchanged
        assertEquals(50, GameWorld.shoot(player, 1, 0, 0, 0, 0, 50));
        assertFalse(GameWorld.fired);
        assertEquals(50, GameWorld.shootAt(player, 1, 0, new int[] { 0, 0 }, 0, 50));
        assertFalse(GameWorld.fired);
        // Freeing the slot by hand leaves the next shot as the only live one.
        s[7] = -1;
        assertEquals(null, liveShot());
        // shootAt aims from the muzzle: a point straight above it
        assertEquals(250, GameWorld.shootAt(player, 1, 0, new int[] { 46 << 16, 0 }, 0, 0));
        assertTrue(GameWorld.fired);
        s = liveShot();
        // The target (46, 0) is straight above the muzzle at (46, 102), so all 320 px go into -y.
        assertArrayEquals(new int[] { 0, -320 << 16 }, new int[] { s[4], s[5] });
    }

    @Test
    public void shotHitsTheNearestLiveActorInItsWay()
    {
        Actor far = GameWorld.actors[3];
        Actor near = GameWorld.actors[4];
        GameWorld.shoot(player, 1, 0, 0, 0, 0, 0);
        // After one frame the shot is at 46 + 31.25 = 77.25, short of x 100.
        fly(1);
        assertEquals(10, near.energy);
        // the second frame crosses both boxes
        fly(1);
        assertEquals(null, liveShot());
        // The nearer actor takes the 4 damage even though it comes later in the list; one hit ends
        // the shot.
        assertEquals(6, near.energy);
        assertEquals(10, far.energy);
        // dead actors are passed through
        near.hit(10, -1);
        GameWorld.shoot(player, 1, 0, 0, 0, 0, 0);
        fly(2);
        assertEquals(null, liveShot());
        assertEquals(6, far.energy);
    }

    @Test
    public void shotIsStoppedBySolidTile()
    {
        GameWorld.actors[3].setEnabled(false);
        GameWorld.actors[4].setEnabled(false);
        // the exit (0x10000) stands in the way too
        GameWorld.actors[2].setEnabled(false);
        // With the targets and the exit out of the way, only the wall remains.
        GameWorld.shoot(player, 1, 0, 0, 0, 0, 0);
        fly(6);
        // Six frames give 46 + 187.5 = 233.5 px. The seventh, to 264.75, would pass the wall and x
        // 262, and 700 ms is still under the 1000 ms life.
        assertEquals((233 << 16) + (1 << 15), liveShot()[0]);
        // the seventh frame reaches the wall: the shot ends there, before its life, and does not
        // reach the target behind
        fly(1);
        assertEquals(null, liveShot());
        assertEquals(10, GameWorld.actors[5].energy);
    }
}
