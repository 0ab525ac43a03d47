/*
 * Walks through the hold phase: holding is off before any round, a round that pays nothing turns
 * it on, and the 1, 2 and 3 keys then toggle locks on the left, middle and right reels. It also
 * shows that no more than two reels can be held at once, and that held reels keep their symbols
 * through the next spin, after which the locks are cleared.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class HoldTest
{
    @Test
    public void lockedReelsKeepTheirSymbolsThroughTheNextSpin()
    {
        GameDriver.play();
        assertFalse(GameScreen.holdPhase);
        GameDriver.press(Canvas.KEY_NUM2);
        assertFalse("no holding before a round", GameScreen.reelLocked[1]);
        // a round that pays nothing turns the hold phase on; one that pays turns it off
        for (int round = 0; round < 20 && !GameScreen.holdPhase; ++round)
        {
            GameDriver.spin();
            // State 30 waits for SELECT before play goes on.
            if (GameScreen.state == 30)
            {
                GameDriver.press(GameDriver.SELECT);
            }
        }
        GameDriver.waitFor(6);
        assertTrue(GameScreen.holdPhase);
        GameDriver.press(Canvas.KEY_NUM2);
        assertTrue("up holds the middle reel", GameScreen.reelLocked[1]);
        GameDriver.press(Canvas.KEY_NUM1);
        assertTrue("1 holds the left reel", GameScreen.reelLocked[0]);
        // With reels 0 and 1 held, a third lock is refused; freeing the middle reel then lets 3
        // lock the right one.
        GameDriver.press(Canvas.KEY_NUM3);
        assertFalse("the last reel always spins", GameScreen.reelLocked[2]);
        GameDriver.press(Canvas.KEY_NUM2);
        assertFalse("a held reel can be let go", GameScreen.reelLocked[1]);
        GameDriver.press(Canvas.KEY_NUM3);
        assertTrue("3 holds the right reel", GameScreen.reelLocked[2]);

        int left = GameDriver.shown(0);
        int right = GameDriver.shown(2);
        GameDriver.spin();
        assertEquals(left, GameDriver.shown(0));
        assertEquals(right, GameDriver.shown(2));
        assertFalse("locks end with the hold phase", GameScreen.reelLocked[0] || GameScreen.reelLocked[2]);
    }
}
