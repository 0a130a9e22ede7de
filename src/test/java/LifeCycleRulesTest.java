/*
 * Checks actor life-cycle rules on a freshly started stage 90. Tests drive actors through hit,
 * tick, setEnabled, restart and the two variant setters, then read energy, flag bits, positions
 * and static GameWorld fields directly.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * Damage, death, restart and variants on stage 90: actors[1] is a plain actor (type 3, energy
 * 10, row 3 half height 8), actors[2] the exit (46), actors[6] a shield boss (38) placed off.
 * Every animation lasts 300 ms.
 */
public class LifeCycleRulesTest
{
    private Actor plain;

    @Before
    public void setUp() throws Exception
    {
        // The stage is restarted before every test because GameWorld keeps actors, events and
        // flags in static fields that the previous test may have changed.
        GameWorld.startStage(90);
        plain = GameWorld.actors[1];
    }

    @Test
    public void hitClampsEnergyAndDiesOnce()
    {
        plain.hit(4, -1);
        assertEquals(6, plain.energy);
        assertEquals(0, GameWorld.eventCount);
        // Overkill from 6 energy stops at 0 rather than going negative, sets bit 2 as the dead
        // mark and queues exactly one event.
        plain.hit(50, -1);
        assertEquals(0, plain.energy);
        assertEquals(2, plain.flags & 2);
        assertEquals(1, GameWorld.eventCount);
        assertEquals(-1, GameWorld.events[0][0]);
        // The event's second value, 1, matches the dead actor's slot in actors.
        assertEquals(1, GameWorld.events[0][1]);
        // a dead actor ignores further hits: no second death report
        plain.hit(5, -1);
        assertEquals(0, plain.energy);
        assertEquals(1, GameWorld.eventCount);
    }

    @Test
    public void flag0x200TurnsDamageToZeroButTheHandlerRuns()
    {
        Actor exit = GameWorld.actors[2];
        // Even 100 damage leaves the exit alive at 1 energy, yet the hit still sets stageClear.
        exit.hit(100, -1);
        assertEquals(1, exit.energy);
        assertEquals(0, exit.flags & 2);
        assertTrue(GameWorld.stageClear);
    }

    @Test
    public void deadActorIsDisabledOnceItsAnimationHasPlayed()
    {
        plain.hit(10, -1);
        // At exactly 300 ms the death animation has only just finished, so the actor stays
        // enabled; one more millisecond disables it.
        plain.tick(300);
        assertTrue(plain.isEnabled());
        plain.tick(1);
        assertFalse(plain.isEnabled());
    }

    @Test
    public void deadActorWith0x20000RestartsWhereItIs()
    {
        plain.flags |= 0x20000;
        // The actor is moved 5 px in 16.16 (5 << 16) from x 100; the restart keeps that spot,
        // giving 105 << 16, clears both 0x20000 and the dead bit, and refills energy to 10.
        plain.position[0] += 5 << 16;
        plain.updateDrawPosition();
        plain.hit(10, -1);
        plain.tick(300);
        plain.tick(1);
        assertTrue(plain.isEnabled());
        assertEquals(0, plain.flags & 0x20002);
        assertEquals(10, plain.energy);
        assertEquals(105 << 16, plain.position[0]);
    }

    @Test
    public void trackedActiveFollowsTheTrackedActorsEnabledState()
    {
        Actor boss = GameWorld.actors[6];
        assertSame(boss, GameWorld.trackedActor);
        assertFalse(Actor.trackedActive);
        boss.setEnabled(true);
        assertTrue(Actor.trackedActive);
        // other types leave it alone
        plain.setEnabled(false);
        assertTrue(Actor.trackedActive);
        boss.setEnabled(false);
        assertFalse(Actor.trackedActive);
        boss.setEnabled(true);
        // restart clears trackedActive even though the boss was enabled just before.
        boss.restart();
        assertFalse(Actor.trackedActive);
    }

    @Test
    public void setVariantSharesTheRowAndKeepsTheBottom()
    {
        int y = plain.position[1];
        // Row 4's half height is 12 px against row 3's 8, so keeping the bottom edge raises the
        // centre by 4 px, and lastPosition is given the same y.
        plain.setVariant(4);
        assertSame(GameWorld.variantStats[4], plain.stats);
        assertEquals(y - (4 << 16), plain.position[1]);
        assertEquals(plain.position[1], plain.lastPosition[1]);
        // row 4 has a negative view margin: always active
        assertEquals(0x400000, plain.flags & 0x400000);
        plain.setVariant(3);
        assertEquals(y, plain.position[1]);
        assertEquals(0, plain.flags & 0x400000);
    }

    @Test
    public void setVariantKeepStateCopiesTheRow()
    {
        int y = plain.position[1];
        int own[] = plain.stats;
        // Unlike setVariant, this copies row 4's values into the actor's own array and leaves
        // 0x400000 unset.
        plain.setVariantKeepState(4);
        assertSame(own, plain.stats);
        assertEquals(12 << 16, plain.stats[9]);
        assertEquals(4 << 16, plain.stats[8]);
        assertEquals(y - (4 << 16), plain.position[1]);
        assertEquals(plain.position[1], plain.lastPosition[1]);
        assertEquals(0, plain.flags & 0x400000);
        // from a row that setVariant shared: that row stays as it is
        plain.setVariant(3);
        // After setVariant(3) the actor's stats are row 3 itself, yet row 3 keeps its 8 << 16
        // afterwards.
        plain.setVariantKeepState(4);
        assertEquals(8 << 16, GameWorld.variantStats[3][9]);
    }
}
