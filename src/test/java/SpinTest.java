/*
 * Checks the bet and the spin: keys 4 and 6 step the bet through 5, 10 and 15 forward and back,
 * skipping bets above the money. Select takes the bet at once and enters state 5, during which all
 * reels spin and reel 0 stops before reel 2.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class SpinTest
{
    private static final int LEFT = Canvas.KEY_NUM4;
    private static final int RIGHT = Canvas.KEY_NUM6;

    @Test
    public void betChangesThenFireSpinsAndStopsTheReelsOneByOne()
    {
        GameDriver.play();
        GameScreen.playerMoney = 500;
        GameScreen.currentBet = 5;
        GameDriver.press(LEFT);
        assertEquals(10, GameScreen.currentBet);
        GameDriver.press(LEFT);
        assertEquals(15, GameScreen.currentBet);
        GameDriver.press(LEFT);
        assertEquals(5, GameScreen.currentBet);
        // Key 6 steps back from 5 and wraps around to 15.
        GameDriver.press(RIGHT);
        assertEquals(15, GameScreen.currentBet);

        GameScreen.random.setSeed(1);
        GameDriver.press(GameDriver.SELECT);
        assertEquals("the bet is taken at once", 500 - 15, GameScreen.playerMoney);
        assertEquals(5, GameScreen.state);
        // reel 0 stops first and reel 2 last
        boolean firstBeforeLast = false;
        boolean allSpun = false;
        while (GameScreen.state == 5)
        {
            // A negative position marks a reel that is still spinning; the flags only ever turn
            // true, so a single sample is enough.
            allSpun |= GameScreen.reelPositions[0] < 0 && GameScreen.reelPositions[2] < 0;
            firstBeforeLast |= GameScreen.reelPositions[0] >= 0 && GameScreen.reelPositions[2] < 0;
            Thread.yield();
        }
        assertTrue(allSpun);
        assertTrue(firstBeforeLast);
        GameDriver.waitFor(6);
    }

    @Test
    public void betCycleSkipsWhatTheMoneyCannotPay()
    {
        GameDriver.play();
        GameScreen.playerMoney = 12;
        GameScreen.currentBet = 10;
        GameDriver.press(LEFT);
        assertEquals("15 is more than the money", 5, GameScreen.currentBet);
        GameDriver.press(RIGHT);
        // With 12 money, stepping back from 5 wraps past 15 to 10, the highest bet the money can
        // pay.
        assertEquals("the most the money pays", 10, GameScreen.currentBet);
        GameScreen.playerMoney = 500;
    }
}
