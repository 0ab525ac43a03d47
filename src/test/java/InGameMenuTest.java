/*
 * Drives the in-game menu (state 22) from play: continue returns to betting, restart resets money
 * to 500 and repeats the how-to-play pages, options opens state 24 and comes back, and one step up
 * then SELECT saves to store C and returns to the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class InGameMenuTest
{
    /**
     * Opens the menu with the right soft key and steps down until the wanted item is selected.
     */
    private static void choose(int item)
    {
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitFor(22);
        while (GameScreen.menuSelection != item)
        {
            GameDriver.moveMenu(Canvas.KEY_NUM8, 22);
        }
        GameDriver.press(GameDriver.SELECT);
    }

    @Test
    public void continueRestartOptionsAndMainMenu()
    {
        GameDriver.play();
        choose(0);
        assertEquals(6, GameScreen.state);

        // Changed so the restart's reset to 500 shows.
        GameScreen.playerMoney = 123;
        choose(1);
        assertEquals("restarted", 18, GameScreen.state);
        assertEquals(500, GameScreen.playerMoney);
        GameDriver.throughHowToPlay();

        choose(2);
        assertEquals(24, GameScreen.state);
        GameDriver.press(GameDriver.LEFT_SOFT);
        assertEquals(22, GameScreen.state);

        assertNull(GameDriver.record("C"));
        GameDriver.moveMenu(Canvas.KEY_NUM2, 22);
        GameDriver.press(GameDriver.SELECT);
        assertEquals(3, GameScreen.state);
        assertNotNull("saved", GameDriver.record("C"));
    }
}
