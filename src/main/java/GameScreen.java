import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The game canvas: the frame loop, the draw passes and the keys. step() holds one frame of game
 * logic and needs no display.
 */
public final class GameScreen extends Canvas implements Runnable
{
    /** ms that the cleared stage stays on screen before the next one starts. */
    public static final int CLEAR_DELAY = 2000;

    /** The running frame loop's thread; null when stopped. */
    private volatile Thread loop;

    public GameScreen()
    {
        setFullScreenMode(true);
    }

    /**
     * Loads stage n (the first stage again when there is no stage n) and joins what its actors
     * need at the start: the vertical shooter's take-off, its climb ramp and its shadow moving
     * out over the same 2500 ms (resetRamp sets the state both reach); the side-view player's
     * weapon, back to its equipment's first one (the ship leaves its side guns, 7, selected); no
     * charge left held from the last stage (it blocks the direction keys of every player kind).
     */
    public static void startStage(int n) throws java.io.IOException
    {
        // A missing stage file falls back to stage 0, so playing past the last stage starts over.
        // Only a missing stage 0 reaches the caller, and parse errors, being RuntimeExceptions,
        // pass straight through.
        try
        {
            GameWorld.startStage(n);
        } catch(java.io.IOException e)
        {
            if(0 == n)
                throw e;
            GameWorld.startStage(0);
        }
        Actor.shotCharge = 0;
        if(23 == GameWorld.player.type)
        {
            GameWorld.player.startRamp();
            GameWorld.player.setFadeIn(false);
        }
        if(1 == GameWorld.player.type)
            GameWorld.player.selectChargeWeapon();
    }

    /**
     * One frame of t ms (1 to 100).
     */
    public static void step(int t) throws java.io.IOException
    {
        // The player moves first, so every other actor's tick sees its position for this frame.
        Actor player = GameWorld.player;
        player.tick(t);
        for(int i = 0; i < GameWorld.actors.length; i++)
            if(GameWorld.actors[i] != player)
                GameWorld.actors[i].tick(t);
        // Shots move after all actors, then the camera, which follows what they moved: the scroll
        // body, and the reticle that a launched shot updates.
        GameWorld.updateProjectiles(t);
        GameWorld.updateCamera(t);
        for(int i = 0; i < GameWorld.actors.length; i++)
        {
            Actor a = GameWorld.actors[i];
            // A boss that waits for its script (disabled, not dead) starts when it comes into view.
            if(1 == (a.flags & 3) && a.isOnScreen())
            {
                // The boss bar draws trackedActor, which the load left on the last tracked placement.
                if(37 == a.type || 44 == a.type)
                    GameWorld.trackedActor = a;
                if(37 == a.type)
                    a.spawn(false);
                else
                if(44 == a.type)
                    a.startBossIntro();
            }
        }
        // A laser boss (44) that dies raises event 4 (onCaptured) and fights on until a script sends
        // it off: launchTo takes it down to the floor, plays its last animation, disables it and
        // raises event 5. Nothing else reads the queue; it is emptied here so it never fills up.
        for(int i = 0; i < GameWorld.eventCount; i++)
            if(4 == GameWorld.events[i][0])
                GameWorld.boss.launchTo(GameWorld.boss.screenX, GameWorld.floorY);
        GameWorld.eventCount = 0;
        // The shooter ship comes back after its death countdown, without the climb ramp, at the
        // view centre: restart() puts the new scroll body at the ship's x (29 px above it) and
        // resetRamp() moves it down to the ship's y, so the view stays where it was.
        if(23 == player.type && !player.isEnabled())
        {
            player.setPositionFromArray(Actor.scrollBody.position);
            player.restart();
            player.setEnabled(true);
            player.resetRamp();
        }
        // The side-view player comes back once its knock-down has disabled it: respawn() restarts
        // it at node 0 of its path (where it is, without one).
        if(1 == player.type && !player.isEnabled())
            player.respawn();
        // The rail player rides its path once: after its death countdown the stage starts again.
        if(24 == player.type && !player.isEnabled())
            startStage(GameWorld.stage);
        // Both stage starts go through GameWorld.startStage, which clears stageClear and its
        // timer, so one clear starts the next stage once.
        if(GameWorld.stageClear && GameWorld.stageClearTimer >= CLEAR_DELAY)
            startStage(GameWorld.stage + 1);
    }

    public void start()
    {
        // A second start while the loop runs does nothing.
        if(null != loop)
            return;
        loop = new Thread(this);
        loop.start();
    }

    public void stop()
    {
        // Only clears the field: run notices at its next check and ends after the frame in
        // progress.
        loop = null;
    }

    public void run()
    {
        Thread me = Thread.currentThread();
        long last = System.currentTimeMillis();
        // A loop thread runs only while it is the current one, so after stop then start the old
        // thread exits instead of stepping the world twice.
        while(loop == me)
        {
            long now = System.currentTimeMillis();
            // Elapsed time is held to 1..100 ms. A 350 ms gap after a pause steps as 100 ms, and
            // two reads in the same ms still step 1.
            int t = (int)Math.min(100, Math.max(1, now - last));
            last = now;
            try
            {
                // step, paint and the key handlers all lock this screen, so no frame is drawn or
                // keyed halfway through a step.
                synchronized(this)
                {
                    step(t);
                }
            } catch(Exception e)
            {
                e.printStackTrace();
                // A failing step stops the loop; the frame is still painted once more.
                loop = null;
            }
            repaint();
            serviceRepaints();
            long spent = System.currentTimeMillis() - now;
            try
            {
                // Aims at one frame per 40 ms: 12 ms of work sleeps 28, and 50 ms sleeps the floor
                // of 5, which leaves time for key and paint events.
                Thread.sleep(Math.max(5, 40 - spent));
            } catch(InterruptedException e)
            {
                return;
            }
        }
    }

    protected void paint(Graphics g)
    {
        synchronized(this)
        {
            render(g, getWidth(), getHeight());
        }
    }

    /**
     * Draws one frame on a screen of width x height: tiles, shadows, actors, overlays, the hidden
     * player or the reticle, shots and effects, the flash and the health bars.
     */
    public static void render(Graphics g, int width, int height)
    {
        g.setColor(0);
        g.fillRect(0, 0, width, height);
        // This translation puts world pixel (cameraX, cameraY) at the screen centre: cameraX 300
        // with halfViewWidth 120 gives dx -180, so x 300 draws at 120.
        int dx = GameWorld.halfViewWidth - GameWorld.cameraX + GameWorld.shakeX;
        int dy = GameWorld.halfViewHeight - GameWorld.cameraY + GameWorld.shakeY;
        g.translate(dx, dy);
        GameWorld.drawTiles(g);
        Actor[] actors = GameWorld.actors;
        for(int i = 0; i < actors.length; i++)
            actors[i].drawShadow(g);
        for(int i = 0; i < actors.length; i++)
            actors[i].draw(g);
        for(int i = 0; i < actors.length; i++)
            actors[i].drawOverlay(g);
        Actor player = GameWorld.player;
        if(1 == player.type)
            player.drawIfHidden(g);
        if(24 == player.type)
            player.drawReticle(g);
        GameWorld.drawProjectiles(g);
        // Back to screen pixels for the flash and the bars, which stay fixed on the screen.
        g.translate(-dx, -dy);
        if(GameWorld.flashTimer > 0)
        {
            g.setColor(0xffffff);
            g.fillRect(0, 0, width, height);
        }
        // The flash covers the world but not the bars; stats[6] is the full-bar value.
        drawBar(g, 4, player.energy, player.stats[6], 0x40c040);
        if(Actor.trackedActive)
            drawBar(g, 12, GameWorld.trackedActor.energy, GameWorld.trackedActor.stats[6], 0xe04040);
    }

    private static void drawBar(Graphics g, int y, int value, int max, int color)
    {
        g.setColor(0x404040);
        g.fillRect(4, y, 100, 5);
        g.setColor(color);
        // The filled width is value / max of 100 px, so 30 of 120 gives 25. Energy below 0 draws
        // empty, and max 0 draws no fill.
        g.fillRect(4, y, 0 < max ? 100 * Math.max(0, value) / max : 0, 5);
    }

    protected void keyPressed(int keyCode)
    {
        int key = keyFor(keyCode);
        // Keys without a mapping are dropped before the lock is taken.
        if(-1 == key)
            return;
        synchronized(this)
        {
            press(key);
        }
    }

    protected void keyReleased(int keyCode)
    {
        int key = keyFor(keyCode);
        if(-1 != key)
            synchronized(this)
            {
                release(key);
            }
    }

    /**
     * A key goes down: a direction or fire is held, and the player takes every key as an action
     * (combo input for the side-view player, weapon / turbo for key 7).
     */
    public static void press(int key)
    {
        // Only indices 0..4 are latched; keys holds five entries, so key 7 goes to the player
        // alone.
        if(7 != key)
            GameWorld.pressKey(key);
        GameWorld.player.handleKey(key);
    }

    public static void release(int key)
    {
        if(7 != key)
            GameWorld.releaseKey(key);
    }

    /**
     * 0 up, 1 right, 2 down, 3 left, 4 fire, 7 weapon / turbo (phone key 7 or game key A), else -1.
     */
    private int keyFor(int keyCode)
    {
        // Tested before the game action, so phone key 7 means 7 whatever game action the device
        // gives it.
        if(KEY_NUM7 == keyCode)
            return 7;
        switch(getGameAction(keyCode))
        {
        case UP:
            return 0;
        case RIGHT:
            return 1;
        case DOWN:
            return 2;
        case LEFT:
            return 3;
        case FIRE:
            return 4;
        case GAME_A:
            return 7;
        default:
            return -1;
        }
    }
}
