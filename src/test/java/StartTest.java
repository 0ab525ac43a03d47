/*
 * Answers the sound prompt with the left soft key and checks that the main menu opens on item 1
 * and that bytes 0 and 2 of record "A" are set to 1.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest
{
    @Test
    public void soundPromptThenSplashScreensReachTheMainMenu()
    {
        GameDriver.toMainMenu(GameDriver.LEFT_SOFT);
        assertEquals(1, GameScreen.menuSelection);
        byte[] settings = GameDriver.record("A");
        assertEquals("sounds on", 1, settings[0]);
        assertEquals("music on", 1, settings[2]);
    }
}
