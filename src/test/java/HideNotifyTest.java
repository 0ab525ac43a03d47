/*
 * Checks what happens when another screen takes the display and gives it back: while betting
 * (state 6) play goes on as it was, while the reels spin (state 5) the game opens its in-game menu
 * (state 22).
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

public class HideNotifyTest
{
    /** Another screen takes the display, as an incoming call would, and gives it back. */
    private static void interrupt()
    {
        final Display display = Display.getDisplay(MainMidlet.instance);
        display.setCurrent(new Form("call"));
        GameDriver.sleep(200);
        display.setCurrent(MainMidlet.screen);
        GameDriver.sleep(200);
    }

    @Test
    public void leavingTheScreenDuringASpinOpensTheInGameMenu()
    {
        GameDriver.play();
        interrupt();
        assertEquals("not while betting", 6, GameScreen.state);
        GameDriver.press(GameDriver.SELECT);
        assertEquals(5, GameScreen.state);
        interrupt();
        assertEquals(22, GameScreen.state);
    }
}
