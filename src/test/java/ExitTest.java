/*
 * Drives the main menu's exit item: the confirmation (state 16) is closed by another key and
 * reopened, and the left soft key then ends the MIDlet. The final checks look at the game state,
 * MicroEmulator's MIDlet context and the first record of settings store A.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest
{
    @Test
    public void exitAsksThenSavesTheSettingsAndEndsTheMidlet()
    {
        GameDriver.toMainMenu();
        // Up from the starting selection wraps to the last item, Exit.
        GameDriver.moveMenu(Canvas.KEY_NUM2, 3);
        GameDriver.press(GameDriver.SELECT);
        assertEquals(16, GameScreen.state);
        // The right soft key leaves the confirmation without exiting.
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertEquals("any other key goes back", 3, GameScreen.state);

        GameDriver.press(GameDriver.SELECT);
        assertEquals(16, GameScreen.state);
        assertSame(MainMidlet.instance, MIDletBridge.getCurrentMIDlet());
        // Changed before exiting, so the saved settings can be checked: byte 4 of store A's first
        // record is expected to be 0.
        GameScreen.vibrationEnabled = false;
        // only the press: the MIDlet, and with it its display, is gone before a release
        GameDriver.onEventThread(new Runnable()
        {
            public void run()
            {
                MainMidlet.screen.keyPressed(GameDriver.LEFT_SOFT);
            }
        });
        assertEquals(0, GameScreen.state);
        assertNull("the MIDlet ended", MIDletBridge.getMIDletContext(MainMidlet.instance));
        assertEquals("settings saved", 0, GameDriver.record("A")[4]);
    }
}
