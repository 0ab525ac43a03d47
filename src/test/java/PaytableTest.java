/*
 * Opens the paytable with key 0 (state 26) and waits for slideX to reach 0. It then checks that
 * keys 8 and 2 scroll by one symbol height between 0 and the bottom, which is scrollMax less the
 * box's inner height, and that select slides the paytable back out to -slideWidth.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class PaytableTest
{
    @Test
    public void keyZeroSlidesThePaytableInAndSelectSlidesItOut()
    {
        GameDriver.play();
        GameDriver.press(Canvas.KEY_NUM0);
        GameDriver.waitFor(26);
        // A five-second limit stops the test from hanging if the slide never finishes; the
        // assertion below then fails instead.
        long end = System.currentTimeMillis() + 5000;
        while (GameScreen.slideX < 0 && System.currentTimeMillis() < end)
        {
            Thread.yield();
        }
        assertEquals("slid in", 0, GameScreen.slideX);
        int bottom = GameScreen.scrollMax - (GameScreen.boxHeight - 2 * GameScreen.cornerHeight);
        assertTrue(bottom > 0);
        GameDriver.press(Canvas.KEY_NUM8);
        assertEquals(Math.min(GameScreen.reelSymbolHeight, bottom), GameScreen.scrollY);
        for (int i = 0; i < 12; ++i)
        {
            GameDriver.press(Canvas.KEY_NUM8);
        }
        assertEquals("the last row at the bottom", bottom, GameScreen.scrollY);
        GameDriver.press(Canvas.KEY_NUM2);
        assertEquals(Math.max(0, bottom - GameScreen.reelSymbolHeight), GameScreen.scrollY);
        for (int i = 0; i < 12; ++i)
        {
            GameDriver.press(Canvas.KEY_NUM2);
        }
        assertEquals(0, GameScreen.scrollY);
        GameDriver.press(GameDriver.SELECT);
        GameDriver.waitFor(6);
        assertEquals("slid out", -GameScreen.slideWidth, GameScreen.slideX);
    }
}
