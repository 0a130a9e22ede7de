import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * One test per job (J1-J10), played on the shipped stages as the MIDlet joins them:
 * GameScreen.startStage(n) loads src/main/resources/stage<n>.txt, GameScreen.step(40) runs one
 * 40 ms frame, and keys go in through GameScreen.press/release as the canvas sends them (0 up,
 * 1 right, 2 down, 3 left, 4 fire, 7 weapon/turbo). Positions are 16.16; the stage files say where
 * things are.
 */
public class JobsTest
{
    private static void frames(int n) throws Exception
    {
        for(int i = 0; i < n; i++)
            GameScreen.step(40);
    }

    /** Fire tapped every 6 frames, for n frames. */
    private static void fireFor(int n) throws Exception
    {
        // One round is a 1-frame press and a 5-frame release, so n is rounded up to a multiple of
        // 6: fireFor(60) gives 10 taps and fireFor(6) gives one.
        for(int i = 0; i < n; i += 6)
        {
            GameScreen.press(4);
            frames(1);
            GameScreen.release(4);
            frames(5);
        }
    }

    private static void tap(int key) throws Exception
    {
        GameScreen.press(key);
        frames(1);
        GameScreen.release(key);
        // The 10 frames after the release (400 ms) let the key's action settle before the next
        // check.
        frames(10);
    }

    /** Walks the player right to x px or just past it (at most 200 frames), and stops. */
    private static void walkTo(int x) throws Exception
    {
        GameScreen.press(1);
        // x << 16 turns pixels into 16.16. The 200-frame bound ends the walk if something blocks
        // the player.
        for(int i = 0; i < 200 && GameWorld.player.position[0] < x << 16; i++)
            frames(1);
        GameScreen.release(1);
        frames(1);
    }

    /** Live shots of this kind fired by actors[owner]. */
    private static int shots(int kind, int owner)
    {
        int n = 0;
        // Row index 7 holds the shot's kind and index 6 the index of the actor that fired it.
        for(int i = 0; i < GameWorld.shotTable.length; i++)
            if(kind == GameWorld.shotTable[i][7] && owner == GameWorld.shotTable[i][6])
                n++;
        return n;
    }

    /**
     * J1: the first stage (0, as the MIDlet starts without a Stage property) loads and runs: the
     * actors' animation clocks advance, a key moves the player, and the frame the canvas paints
     * shows his placeholder box where he stands on the floor tiles.
     */
    @Test
    public void j1Start() throws Exception
    {
        GameScreen.startStage(0);
        assertEquals(0, GameWorld.stage);
        Actor player = GameWorld.player;
        frames(10);
        // 10 frames of 40 ms give 400 ms.
        assertEquals(400, GameWorld.actors[1].elapsed);
        GameScreen.press(1);
        frames(10);
        assertTrue(player.position[0] > 60 << 16);
        // one frame as the canvas paints it: his walking frame's box over his feet, the floor
        // tile under them
        Boxes drawn = new Boxes();
        GameScreen.render(drawn, 240, 320);
        // World-to-screen conversion: add the half view and subtract the camera.
        int x = player.screenX + GameWorld.halfViewWidth - GameWorld.cameraX;
        int y = player.screenY + GameWorld.halfViewHeight - GameWorld.cameraY;
        // y - 1 is just above his feet, inside his box; y + 8 lies inside the floor tile below.
        assertTrue(drawn.drew(0x3070d0, x, y - 1));
        assertTrue(drawn.drew(0x806040, x, y + 8));
    }

    /**
     * J2, stage 0: the player walks, turns, jumps on up (context 15) and lands, crouches on down
     * (19: the crouched box, row 1) and stands up, fires his gun on a fire tap and launches the
     * object (gun 5) on key 7; hurt he flinches, killed he falls and comes back at path 0.
     */
    @Test
    public void j2SideViewPlayer() throws Exception
    {
        GameScreen.startStage(0);
        Actor player = GameWorld.player;
        walkTo(70);
        tap(3);
        assertEquals(205888, player.position[2]);
        assertTrue(player.position[0] >= 70 << 16);
        int y = player.position[1];
        tap(0);
        frames(12);
        assertEquals(3, player.animIndex);
        assertTrue(player.position[1] < y - (40 << 16));
        frames(30);
        assertEquals(0, player.animIndex);
        // + binds tighter than >>, so half a pixel (1 << 15) is added before the shift. This
        // rounds to the nearest pixel, so he lands back on the row he jumped from.
        assertEquals(y >> 16, player.position[1] + (1 << 15) >> 16);
        tap(1);
        tap(2);
        assertEquals(5, player.animIndex);
        // Crouching drops the half height from 20 px to 12 px, and standing up restores it.
        assertEquals(12 << 16, player.stats[9]);
        tap(0);
        assertEquals(20 << 16, player.stats[9]);
        tap(4);
        assertEquals(1, shots(Actor.ammoType, 0));
        GameScreen.press(7);
        frames(1);
        assertEquals(1, shots(5, 0));
        frames(40);
        // 400 only hurts him. The further 600 brings the damage to 1000, the energy he has after
        // coming back, and kills him.
        player.applyDamage(400);
        frames(1);
        assertEquals(6, player.animIndex);
        player.applyDamage(600);
        frames(1);
        assertEquals(8, player.animIndex);
        // 60 frames (2.4 s) cover the death and the return at path 0.
        frames(60);
        assertTrue(player.isEnabled());
        assertEquals(1000, player.energy);
        assertEquals(40 << 16, player.position[0]);
    }

    /**
     * J3, stage 0, walking right from x 40: the pickups on the way are taken (the collectible is
     * counted), a shot turns the switch (actors[30]) off, down at the wall cover (x 330)
     * flattens the player against it, up at the hiding spot (450) hides him, up under the rope
     * (520..640) grabs it and right moves him along it. Put at x 1500, he walks into the door
     * (actors[33], x 1560), which rises, and walks on past it. (The bomb 48 is J5's: stage 2's
     * bombs.)
     */
    @Test
    public void j3LevelObjects() throws Exception
    {
        GameScreen.startStage(0);
        Actor player = GameWorld.player;
        Actor lever = GameWorld.actors[30];
        walkTo(262);
        assertEquals(1, GameWorld.counters[1]);
        for(int i = 12; i <= 16; i++)
            assertFalse(GameWorld.actors[i].isEnabled());
        tap(4);
        assertEquals(1, lever.animIndex);
        assertEquals(0, lever.flags & 0x10000);
        walkTo(320);
        tap(2);
        assertEquals(29, player.animIndex);
        tap(0);
        walkTo(450);
        tap(0);
        assertEquals(32, player.animIndex);
        assertEquals(0, player.flags & 0x800);
        frames(20);
        tap(2);
        frames(10);
        walkTo(530);
        tap(0);
        assertEquals(34, player.animIndex);
        GameScreen.press(1);
        frames(10);
        assertTrue(player.position[0] > 550 << 16);
        GameScreen.release(1);
        // screenX is set before restart, which places him at x 1500 from it.
        player.screenX = 1500;
        player.restart();
        player.setEnabled(true);
        walkTo(1600);
        assertEquals(1, GameWorld.actors[33].animIndex);
        assertTrue(player.position[0] >= 1600 << 16);
    }

    /**
     * J4, stage 1: the player stops at x 232; the patrolling soldier (actors[1]) sees him (its
     * phase leaves patrol 0 and watch 1) and the soldiers shoot him; shot back, it dies, the kill
     * is counted and it is gone after its death.
     */
    @Test
    public void j4Enemies() throws Exception
    {
        GameScreen.startStage(1);
        Actor soldier = GameWorld.actors[1];
        GameScreen.press(1);
        frames(60);
        GameScreen.release(1);
        frames(120);
        assertTrue(GameWorld.player.energy < 2000);
        assertTrue(soldier.phase >= 2);
        fireFor(60);
        assertEquals(0, soldier.energy);
        assertTrue(GameWorld.counters[3] >= 1);
        frames(25);
        assertFalse(soldier.isEnabled());
    }

    /**
     * J5, stage 2: the patrol boss (actors[2]) starts as it comes into view and becomes the
     * tracked boss whose bar shows; it hurts the player; shot down, the kill is counted and the
     * bar goes. Then the laser boss with its companion, which the bombs' blasts make hurtable.
     */
    @Test
    public void j5Bosses() throws Exception
    {
        GameScreen.startStage(2);
        Actor boss = GameWorld.actors[2];
        assertFalse(boss.isEnabled());
        GameScreen.press(1);
        frames(100);
        GameScreen.release(1);
        assertTrue(boss.isEnabled());
        assertSame(boss, GameWorld.trackedActor);
        assertTrue(Actor.trackedActive);
        // first hit once it has passed x 450: hit before, it may leap onto the ledge above the
        // player and shoot down from there, out of his line
        frames(20);
        int least = 1000;
        // At most 150 rounds of one tap. The lowest player energy is kept because a later value
        // may not show a hit he took earlier.
        for(int i = 0; i < 150 && 0 < boss.energy; i++)
        {
            fireFor(6);
            least = Math.min(least, GameWorld.player.energy);
        }
        assertTrue(least < 1000);
        assertEquals(0, boss.energy);
        assertEquals(1, GameWorld.counters[3]);
        frames(25);
        assertFalse(boss.isEnabled());
        assertFalse(Actor.trackedActive);
        // the laser boss (actors[3]) starts as it comes into view (the player put at x 900 as a
        // placement is started), 105 px below its path (y 147) that its intro lifts it onto, and
        // is tracked
        Actor laser = GameWorld.actors[3];
        Actor companion = GameWorld.actors[4];
        Actor bomb = GameWorld.actors[5];
        Actor player = GameWorld.player;
        player.screenX = 900;
        player.restart();
        player.setEnabled(true);
        frames(1);
        assertTrue(laser.isEnabled());
        // 252 is the path's y 147 plus the 105 px it starts below it.
        assertEquals(252 << 16, laser.position[1]);
        assertSame(laser, GameWorld.trackedActor);
        assertTrue(Actor.trackedActive);
        // a shot sets the bomb (x 1100) off, it blasts 1200 ms later; then the second one
        GameScreen.press(4);
        frames(1);
        GameScreen.release(4);
        for(int i = 0; i < 20 && 0 < bomb.energy; i++)
            frames(1);
        int n = 0;
        for(; n < 40 && bomb.isEnabled(); n++)
            frames(1);
        // 1200 ms is 30 frames of 40 ms; the count is pinned at exactly 31 frames.
        assertEquals(31, n);
        // actors[6] is the second bomb. Shooting goes on until it is gone.
        for(int i = 0; i < 20 && GameWorld.actors[6].isEnabled(); i++)
            fireFor(6);
        // each blast made the companion jump, the second off the ground, where hits (as a shot's)
        // stun and hurt it; its death disarms the boss, which drops to the floor and can be hurt
        for(int i = 0; i < 30 && Actor.armed; i++)
        {
            companion.hit(100, -1);
            frames(5);
        }
        assertFalse(Actor.armed);
        // killed as it drops, its death is counted and sends it off at launchTo's speed (50 px a
        // second): down to the floor, its last animation, disabled
        laser.hit(800, -1);
        frames(2);
        // 50 px a second in 16.16.
        assertEquals(50 << 16, laser.speed);
        assertEquals(2, GameWorld.counters[3]);
        frames(80);
        assertFalse(laser.isEnabled());
        assertFalse(Actor.trackedActive);
    }

    /**
     * J6, stage 3: the ship climbs with the scroll body and fires by itself; target 2 in its
     * line falls and switches off the gate beam (actors[1]); the ship steers; key 7's turbo
     * stops the gun and cools it, firing heats it again; enemies hurt the ship; the scroll
     * wraps back 640 px.
     */
    @Test
    public void j6VerticalShooter() throws Exception
    {
        GameScreen.startStage(3);
        Actor ship = GameWorld.player;
        int y = GameWorld.cameraY;
        frames(160);
        // Climbing makes cameraY smaller.
        assertTrue(GameWorld.cameraY < y - 100);
        assertEquals(0, GameWorld.actors[2].energy);
        assertFalse(GameWorld.actors[1].isEnabled());
        assertTrue(GameWorld.counters[3] >= 1);
        GameScreen.press(3);
        frames(5);
        GameScreen.release(3);
        assertTrue(ship.position[0] < 110 << 16);
        GameScreen.press(7);
        assertTrue(Actor.turbo);
        int heat = Actor.heat;
        frames(30);
        assertTrue(Actor.heat < heat);
        assertEquals(0, shots(6, 0));
        // A second press of key 7 ends the turbo, with no release needed in between. The gun then
        // fires and heats again.
        GameScreen.press(7);
        heat = Actor.heat;
        frames(5);
        assertTrue(Actor.heat > heat);
        boolean wrapped = false, hurt = false;
        for(int i = 0; i < 400 && !wrapped; i++)
        {
            y = GameWorld.cameraY;
            frames(1);
            // The wrap shows as one frame's jump down of more than 500 px; the normal climb per
            // frame is far smaller.
            wrapped = GameWorld.cameraY > y + 500;
            hurt |= ship.energy < 1000;
        }
        assertTrue(wrapped);
        assertTrue(hurt);
    }

    /**
     * J7, stage 4: the rail player rides path 0 up (the view follows), node 1's event 2 speeds
     * it up, the left key moves the reticle, weapons 12 and 13 fire at it; key 7's turbo stops
     * weapon 12.
     */
    @Test
    public void j7RailShooter() throws Exception
    {
        GameScreen.startStage(4);
        Actor player = GameWorld.player;
        int cam = GameWorld.cameraY;
        GameScreen.press(3);
        frames(20);
        GameScreen.release(3);
        assertTrue(Actor.reticle[0] < 60 << 16);
        assertTrue(shots(12, 0) > 0);
        assertTrue(shots(13, 0) > 0);
        frames(100);
        assertTrue(player.position[1] < 880 << 16);
        assertTrue(GameWorld.cameraY < cam - 100);
        // 48 px a second, set by node 1's event 2.
        assertEquals(48 << 16, Actor.targetSpeed);
        assertTrue(player.speed > 30 << 16);
        GameScreen.press(7);
        frames(30);
        assertEquals(0, shots(12, 0));
    }

    /**
     * J8, stage 0: the player, started by the spawner (x 1500) as a placement is started, sees it
     * play its effect every second; his shot at the exit (x 1700) clears the stage, and
     * CLEAR_DELAY later stage 1 starts. (The walk there through the level objects is J3's.)
     * The shooters end the same way: in stage 3 the ship's gun hits the exit at the end of the
     * lap and stage 4 follows; there the rail player, at its path end, aims the reticle down and
     * left at the exit, then away from it (each hit starts the delay again), and stage 0 follows.
     */
    @Test
    public void j8StageFlow() throws Exception
    {
        GameScreen.startStage(0);
        Actor player = GameWorld.player;
        Actor spawner = GameWorld.actors[29];
        frames(30);
        assertTrue(spawner.elapsed > 1000);
        player.screenX = 1600;
        player.restart();
        player.setEnabled(true);
        for(int i = 0; i < 50 && 0 != spawner.elapsed; i++)
            frames(1);
        assertEquals(0, spawner.elapsed);
        Boxes puff = new Boxes();
        GameWorld.drawProjectiles(puff);
        assertTrue(puff.drew(0xc080ff, spawner.position[0] >> 16, spawner.position[1] >> 16));
        tap(4);
        assertTrue(GameWorld.stageClear);
        // CLEAR_DELAY in 40 ms frames.
        frames(GameScreen.CLEAR_DELAY / 40);
        assertEquals(1, GameWorld.stage);
        assertFalse(GameWorld.stageClear);
        assertEquals(2, GameWorld.actors[1].type);
        GameScreen.startStage(3);
        for(int i = 0; i < 1000 && 3 == GameWorld.stage; i++)
            frames(1);
        assertEquals(4, GameWorld.stage);
        // Waits for the rail player to pass above y 400, toward the end of his path.
        for(int i = 0; i < 600 && GameWorld.player.position[1] > 400 << 16; i++)
            frames(1);
        GameScreen.press(2);
        frames(30);
        GameScreen.release(2);
        GameScreen.press(3);
        // Each hit starts the delay again, so the key is released and the reticle is then steered
        // away.
        for(int i = 0; i < 100 && !GameWorld.stageClear; i++)
            frames(1);
        GameScreen.release(3);
        assertTrue(GameWorld.stageClear);
        GameScreen.press(1);
        for(int i = 0; i < 200 && 4 == GameWorld.stage; i++)
            frames(1);
        GameScreen.release(1);
        assertEquals(0, GameWorld.stage);
    }

    /**
     * J9, stage 1: a shot of row 19 (300) from x 720 passes the lowered vehicle (actors[4]) and
     * hits the marker (actors[5], 400) behind it, as do the queries; the second shot kills it,
     * it is disabled after its death animation, and restart brings it back full. Stage 3: the
     * shield boss's segment test and its shield ring's quarter turn.
     */
    @Test
    public void j9ActorQueriesAndDamage() throws Exception
    {
        GameScreen.startStage(1);
        Actor vehicle = GameWorld.actors[4];
        Actor marker = GameWorld.actors[5];
        int at[] = new int[2];
        // traceRay returns the index of the actor struck and writes the hit point into at. The
        // result is 5 (the marker), not 4, because the lowered vehicle is passed.
        assertEquals(5, GameWorld.traceRay(new int[] { 700 << 16, 330 << 16 }, new int[] { 1100 << 16, 330 << 16 }, at, 0, 0x400));
        assertEquals(988 << 16, at[0]);
        assertNull(GameWorld.findActorIn(vehicle.position[0], vehicle.position[1], 0x400, 3));
        // One unit past the face, since point tests are strict at the edge.
        assertSame(marker, GameWorld.findActorIn(at[0] + 1, at[1], 0x400, 3));
        assertNull(GameWorld.findActorAt(vehicle.position[0], vehicle.position[1], 8 << 16, 8 << 16, 0x400, 3));
        // A box of half size 8 px centred 7 px before the face reaches 1 px past it, so it
        // overlaps.
        assertSame(marker, GameWorld.findActorAt(at[0] - (7 << 16), at[1], 8 << 16, 8 << 16, 0x400, 3));
        for(int i = 0; i < 2; i++)
        {
            // Two shots of 300: the first leaves the marker at 100 of its 400 energy, the second
            // kills it, and the vehicle keeps its 600.
            GameWorld.spawnProjectile(19, 720 << 16, 330 << 16, 0, 0, 0, 0x400, 0, 0);
            frames(15);
        }
        assertEquals(600, vehicle.energy);
        assertEquals(0, marker.energy);
        // Bit 2 of flags is set on death. Restart clears bits 1 and 2, and restores the full 400
        // energy.
        assertEquals(2, marker.flags & 2);
        frames(20);
        assertFalse(marker.isEnabled());
        marker.restart();
        marker.setEnabled(true);
        assertEquals(400, marker.energy);
        assertEquals(0, marker.flags & 3);
        // stage 3: the shield boss 38 (actors[10]), risen into view, answers a segment by
        // findClosestPoint: struck when the segment ends within reach of it, not when it passes
        GameScreen.startStage(3);
        Actor boss = GameWorld.actors[10];
        frames(50);
        int from[] = { boss.position[0] - (100 << 16), boss.position[1] };
        // The segment ends 25 px short of the boss's centre and is struck; the one running through
        // to 100 px past the centre returns -1.
        assertEquals(10, GameWorld.traceRay(from, new int[] { boss.position[0] - (25 << 16), from[1] }, at, 0, 0x400));
        assertEquals(-1, GameWorld.traceRay(from, new int[] { boss.position[0] + (100 << 16), from[1] }, at, 0, 0x400));
        // a shield lost at the quarter turn turns the ring a quarter on, also where the turn's
        // length (here 40 ms) does not divide the quarter turn
        GameWorld.animDurations[135] = 40;
        Actor.shieldHealth[1] = 0;
        frames(3);
        assertEquals(205888, Actor.shieldAngles[1]);
    }

    /**
     * J10: every shipped stage loads as itself (not the fallback to stage 0) and the held right key
     * steers its player (stage 4: the reticle), the stages played in flow order with fire held
     * as each ends: a charge held as stage 2 ends must not block the steering of stage 3's ship.
     * Stage 5 is missing: the flow goes back to stage 0.
     */
    @Test
    public void j10EveryShippedStageLoadsAndSteers() throws Exception
    {
        for(int n = 0; n <= 4; n++)
        {
            GameScreen.startStage(n);
            assertEquals(n, GameWorld.stage);
            // Stage 4 steers the reticle, so its x is measured instead of the player's.
            int x = (4 == n ? Actor.reticle : GameWorld.player.position)[0];
            GameScreen.press(1);
            frames(100);
            assertTrue("stage " + n, (4 == n ? Actor.reticle : GameWorld.player.position)[0] > x);
            // fire held as the stage ends: the side-view player charges his attack
            GameScreen.press(4);
            frames(10);
        }
        // after the last stage comes the first again (there is no stage 5)
        GameScreen.startStage(5);
        assertEquals(0, GameWorld.stage);
    }
}
