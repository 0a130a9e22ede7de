/*
 * Runs the game's lifecycle: the first startApp loads a stage, shows a new GameScreen and starts
 * its frame loop, while a later startApp only restarts that loop. pauseApp stops the loop, and
 * destroyApp also deactivates every actor.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start: loads the first stage (the "Stage" property, or 0), shows the game screen and runs
 * its frame loop.
 */
public final class GameMIDlet extends MIDlet
{
    private GameScreen screen;

    protected void startApp()
    {
        if(null != screen)
        {
            screen.start();
            return;
        }
        String first = getAppProperty("Stage");
        try
        {
            // A missing "Stage" property gives stage 0. A non-numeric value or a failed load ends
            // the MIDlet.
            GameScreen.startStage(null == first ? 0 : Integer.parseInt(first.trim()));
        } catch(Exception e)
        {
            e.printStackTrace();
            notifyDestroyed();
            return;
        }
        GameWorld.display = Display.getDisplay(this);
        screen = new GameScreen();
        GameWorld.display.setCurrent(screen);
        screen.start();
    }

    protected void pauseApp()
    {
        if(null != screen)
            screen.stop();
    }

    protected void destroyApp(boolean unconditional)
    {
        if(null == screen)
            return;
        screen.stop();
        // Holding the screen's lock waits for any step or paint in progress before the actors are
        // deactivated.
        synchronized(screen)
        {
            for(int i = 0; i < GameWorld.actors.length; i++)
                GameWorld.actors[i].deactivate();
        }
    }
}
