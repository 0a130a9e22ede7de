/*
 * Checks stage loading failures and the timed move to the next stage. GameWorld is called directly
 * for loads, and GameScreen is stepped in 40 ms frames for the clear countdown; error messages
 * carry the /stageN.txt resource path.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;

import org.junit.Test;

/**
 * Stage loading errors and the stage clear: stage 90's exit (actors[2]) is followed by stage 91
 * (a player and two path shooters); stage 92 holds a bad record.
 */
public class StageFlowRulesTest
{
    @Test
    public void missingStageFileThrowsBeforeTheWorldChanges() throws Exception
    {
        GameWorld.startStage(90);
        Actor before[] = GameWorld.actors;
        int stats[][] = GameWorld.variantStats;
        try
        {
            // Stage 99 has no file: the load throws while actors and variantStats still hold their
            // old arrays.
            GameWorld.loadStage(99);
            fail();
        } catch(IOException e)
        {
            assertEquals("/stage99.txt", e.getMessage());
        }
        assertSame(before, GameWorld.actors);
        assertSame(stats, GameWorld.variantStats);
    }

    @Test
    public void badRecordNamesItsLine() throws Exception
    {
        try
        {
            GameWorld.loadStage(92);
            fail();
        } catch(RuntimeException e)
        {
            // The message starts with the file path and the line number of the bad record.
            assertTrue(e.getMessage(), e.getMessage().startsWith("/stage92.txt line 3: "));
        }
    }

    @Test
    public void clearedStageStartsTheNextAfterTheClearDelay() throws Exception
    {
        GameScreen.startStage(90);
        // Sixty steps with the exit untouched leave stageClearTimer at 0, so time alone does not
        // start the countdown.
        for(int i = 0; i < 60; i++)
            GameScreen.step(40);
        assertEquals(0, GameWorld.stageClearTimer);
        GameWorld.actors[2].hit(1, -1);
        assertTrue(GameWorld.stageClear);
        // These steps stay short of CLEAR_DELAY, so the stage is still 90; the next step loads 91
        // and resets both stageClear and the timer.
        for(int t = 40; t < GameScreen.CLEAR_DELAY; t += 40)
            GameScreen.step(40);
        assertEquals(90, GameWorld.stage);
        GameScreen.step(40);
        assertEquals(91, GameWorld.stage);
        assertFalse(GameWorld.stageClear);
        assertEquals(0, GameWorld.stageClearTimer);
        assertEquals(28, GameWorld.actors[1].type);
    }
}
