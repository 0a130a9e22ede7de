import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;

import org.junit.Test;

/**
 * One test per job of ../shared/jobs.md, played on the shipped stages as the MIDlet joins them:
 * GameScreen.startStage(n) loads src/main/resources/stage<n>.txt, GameScreen.step(40) runs one
 * 40 ms frame, and keys go in as GameScreen.keyPressed/keyReleased send them (0 up, 1 right,
 * 2 down, 3 left, 4 fire, 7 weapon/turbo). Positions are 16.16; the stage notes say where things are.
 */
public class JobsTest
{
    private static void frames(int n) throws Exception
    {
        for(int i = 0; i < n; i++)
            GameScreen.step(40);
    }

    private static void press(int key)
    {
        if(7 != key)
            GameWorld.pressKey(key);
        GameWorld.player.isAnimationType(key);
    }

    /** Fire tapped every 6 frames, for n frames. */
    private static void fireFor(int n) throws Exception
    {
        for(int i = 0; i < n; i += 6)
        {
            press(4);
            frames(1);
            GameWorld.releaseKey(4);
            frames(5);
        }
    }

    private static void tap(int key) throws Exception
    {
        press(key);
        frames(1);
        GameWorld.releaseKey(key);
        frames(10);
    }

    /** Walks the player right to x px or just past it (at most 200 frames), and stops. */
    private static void walkTo(int x) throws Exception
    {
        press(1);
        for(int i = 0; i < 200 && GameWorld.player.position[0] < x << 16; i++)
            frames(1);
        GameWorld.releaseKey(1);
        frames(1);
    }

    /** A graphics that counts the placeholder boxes (fillRect) covering one point. */
    private static class Boxes extends Graphics
    {
        private final int x, y;
        int count;

        Boxes(int x, int y)
        {
            this.x = x;
            this.y = y;
        }

        public void setColor(int rgb)
        {
        }

        public void drawRect(int x, int y, int w, int h)
        {
        }

        public void fillRect(int x, int y, int w, int h)
        {
            if(x <= this.x && this.x < x + w && y <= this.y && this.y <= y + h)
                count++;
        }
    }

    /** Live shots of this kind fired by actors[owner]. */
    private static int shots(int kind, int owner)
    {
        int n = 0;
        for(int i = 0; i < GameWorld.entityTable.length; i++)
            if(kind == GameWorld.entityTable[i][7] && owner == GameWorld.entityTable[i][6])
                n++;
        return n;
    }

    /**
     * J1: the first stage (0, as the MIDlet starts without a Stage property) loads and runs: the
     * actors' animation clocks advance, a key moves the player and he is drawn as his
     * placeholder box where he stands.
     */
    @Test
    public void j1Start() throws Exception
    {
        GameScreen.startStage(0);
        assertEquals(0, GameWorld.stage);
        Actor player = GameWorld.player;
        frames(10);
        assertEquals(400, GameWorld.actors[1].elapsed);
        press(1);
        frames(10);
        assertTrue(player.position[0] > 60 << 16);
        Boxes drawn = new Boxes(player.screenX, player.screenY);
        player.draw(drawn);
        assertTrue(drawn.count > 0);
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
        assertEquals(y >> 16, player.position[1] + (1 << 15) >> 16);
        tap(1);
        tap(2);
        assertEquals(5, player.animIndex);
        assertEquals(12 << 16, player.stats[9]);
        tap(0);
        assertEquals(20 << 16, player.stats[9]);
        tap(4);
        assertEquals(1, shots(Actor.ammoType, 0));
        press(7);
        frames(1);
        assertEquals(1, shots(5, 0));
        frames(40);
        player.applyDamage(400);
        frames(1);
        assertEquals(6, player.animIndex);
        player.applyDamage(600);
        frames(1);
        assertEquals(8, player.animIndex);
        frames(60);
        assertTrue(player.isEnabled());
        assertEquals(1000, player.energy);
        assertEquals(40 << 16, player.position[0]);
    }

    /**
     * J3, stage 0, walking right from x 40: the pickups on the way are taken (the collectible is
     * counted), a shot turns the switch (actors[30]) off, down at the wall cover (x 330)
     * flattens the player against it, up at the hiding spot (450) hides him, up under the rope
     * (520..640) grabs it and right moves him along it.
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
        press(1);
        frames(10);
        assertTrue(player.position[0] > 550 << 16);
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
        press(1);
        frames(60);
        GameWorld.releaseKey(1);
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
     * bar goes.
     */
    @Test
    public void j5Bosses() throws Exception
    {
        GameScreen.startStage(2);
        Actor boss = GameWorld.actors[2];
        assertFalse(boss.isEnabled());
        // key 7 picks the gun, weapon 0
        press(7);
        press(1);
        frames(100);
        GameWorld.releaseKey(1);
        assertTrue(boss.isEnabled());
        assertSame(boss, GameWorld.trackedActor);
        assertTrue(Actor.trackedActive);
        // first hit once it has passed x 450: hit before, it may leap onto the ledge above the
        // player and shoot down from there, out of his line
        frames(20);
        int least = 1000;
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
        assertTrue(GameWorld.cameraY < y - 100);
        assertEquals(0, GameWorld.actors[2].energy);
        assertFalse(GameWorld.actors[1].isEnabled());
        assertTrue(GameWorld.counters[3] >= 1);
        press(3);
        frames(5);
        GameWorld.releaseKey(3);
        assertTrue(ship.position[0] < 110 << 16);
        press(7);
        assertTrue(Actor.turbo);
        int heat = Actor.heat;
        frames(30);
        assertTrue(Actor.heat < heat);
        assertEquals(0, shots(6, 0));
        press(7);
        heat = Actor.heat;
        frames(5);
        assertTrue(Actor.heat > heat);
        boolean wrapped = false, hurt = false;
        for(int i = 0; i < 400 && !wrapped; i++)
        {
            y = GameWorld.cameraY;
            frames(1);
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
        press(3);
        frames(20);
        GameWorld.releaseKey(3);
        assertTrue(Actor.reticle[0] < 60 << 16);
        assertTrue(shots(12, 0) > 0);
        assertTrue(shots(13, 0) > 0);
        frames(100);
        assertTrue(player.position[1] < 880 << 16);
        assertTrue(GameWorld.cameraY < cam - 100);
        assertEquals(48 << 16, Actor.targetSpeed);
        assertTrue(player.speed > 30 << 16);
        press(7);
        frames(30);
        assertEquals(0, shots(12, 0));
    }

    /**
     * J8, stage 0: the player, started by the spawner (x 1500) as a placement is started, sees it
     * play its effect every second; his shot at the exit (x 1700) clears the stage, and
     * CLEAR_DELAY later stage 1 starts. (The walk there through the level objects is J3's.)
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
        Boxes puff = new Boxes(spawner.position[0] >> 16, spawner.position[1] >> 16);
        GameWorld.drawProjectiles(puff);
        assertTrue(puff.count > 0);
        tap(4);
        assertTrue(GameWorld.stageClear);
        frames(GameScreen.CLEAR_DELAY / 40);
        assertEquals(1, GameWorld.stage);
        assertFalse(GameWorld.stageClear);
        assertEquals(2, GameWorld.actors[1].type);
    }

    /**
     * J9, stage 1: a shot of row 19 (300) from x 720 passes the lowered vehicle (actors[4]) and
     * hits the marker (actors[5], 400) behind it, as do the queries; the second shot kills it,
     * it is disabled after its death animation, and restart brings it back full. Stage 3: the
     * shield boss's segment test.
     */
    @Test
    public void j9ActorQueriesAndDamage() throws Exception
    {
        GameScreen.startStage(1);
        Actor vehicle = GameWorld.actors[4];
        Actor marker = GameWorld.actors[5];
        int at[] = new int[2];
        assertEquals(5, GameWorld.traceRay(new int[] { 700 << 16, 330 << 16 }, new int[] { 1100 << 16, 330 << 16 }, at, 0, 0x400));
        assertEquals(988 << 16, at[0]);
        assertNull(GameWorld.findActorIn(vehicle.position[0], vehicle.position[1], 0x400, 3));
        assertSame(marker, GameWorld.findActorIn(at[0] + 1, at[1], 0x400, 3));
        assertNull(GameWorld.findActorAt(vehicle.position[0], vehicle.position[1], 8 << 16, 8 << 16, 0x400, 3));
        assertSame(marker, GameWorld.findActorAt(at[0] - (7 << 16), at[1], 8 << 16, 8 << 16, 0x400, 3));
        for(int i = 0; i < 2; i++)
        {
            GameWorld.spawnProjectile(19, 720 << 16, 330 << 16, 0, 0, 0, 0x400, 0, 0);
            frames(15);
        }
        assertEquals(600, vehicle.energy);
        assertEquals(0, marker.energy);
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
        assertEquals(10, GameWorld.traceRay(from, new int[] { boss.position[0] - (25 << 16), from[1] }, at, 0, 0x400));
        assertEquals(-1, GameWorld.traceRay(from, new int[] { boss.position[0] + (100 << 16), from[1] }, at, 0, 0x400));
    }

    /**
     * J10: every shipped stage loads as itself and runs 300 frames with right and fire held,
     * without an exception.
     */
    @Test
    public void j10EveryShippedStageRuns() throws Exception
    {
        for(int n = 0; n <= 4; n++)
        {
            GameScreen.startStage(n);
            assertEquals(n, GameWorld.stage);
            press(1);
            press(4);
            frames(300);
        }
    }
}
