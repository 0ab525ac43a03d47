/*
 * Checks that a new game passes the welcome box (state 18) and three how-to-play pages (state 31),
 * each headed with its number out of 3, before play starts.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HowToPlayTest
{
    @Test
    public void newGameShowsThreePagesThenPlays()
    {
        GameDriver.toMainMenu();
        GameDriver.press(GameDriver.SELECT);
        GameDriver.waitFor(18);
        for (int page = 1; page <= 3; ++page)
        {
            GameDriver.press(GameDriver.SELECT);
            assertEquals("page " + page, 31, GameScreen.state);
            String first = (String)MainMidlet.screen.wrappedLines.elementAt(0);
            assertTrue(first, first.indexOf(page + "/3") >= 0);
        }
        GameDriver.press(GameDriver.SELECT);
        assertTrue(GameScreen.state == 5 || GameScreen.state == 6);
    }
}
