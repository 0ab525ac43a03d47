/*
 * Walks the options screen (state 12) by key presses: select toggles the highlighted item, key 6
 * switches it on or raises its volume, key 4 lowers it, and key 8 moves down. The right soft key
 * saves record "A" and returns to state 3, while the left soft key drops the changes and reads the
 * record again. Volume moves in steps of 5, stays between 0 and 100, and does not change while its
 * sound is off.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class OptionsTest
{
    private static final int LEFT = Canvas.KEY_NUM4;
    private static final int RIGHT = Canvas.KEY_NUM6;

    private static void openOptions()
    {
        // The loop repeats until item 3, the options entry, is highlighted, whatever item the menu
        // starts on.
        while (GameScreen.menuSelection != 3)
        {
            GameDriver.moveMenu(Canvas.KEY_NUM8, 3);
        }
        GameDriver.press(GameDriver.SELECT);
        assertEquals(12, GameScreen.state);
    }

    @Test
    public void optionsChangeAndAreSavedOrThrownAway()
    {
        GameDriver.toMainMenu();
        openOptions();
        assertEquals(0, GameScreen.subMenuSelection);
        GameDriver.press(GameDriver.SELECT);
        assertFalse("vibration off", GameScreen.vibrationEnabled);
        GameDriver.press(RIGHT);
        assertTrue("vibration on", GameScreen.vibrationEnabled);

        GameDriver.press(Canvas.KEY_NUM8);
        assertFalse(GameScreen.musicEnabled);
        GameDriver.press(RIGHT);
        assertEquals("no volume while the music is off", 50, GameScreen.musicVolume);
        GameDriver.press(GameDriver.SELECT);
        assertTrue(GameScreen.musicEnabled);
        GameScreen.musicVolume = 90;
        GameDriver.press(RIGHT);
        assertEquals(95, GameScreen.musicVolume);
        GameDriver.press(RIGHT);
        // Two presses from 95 end at 100, not 105, because the volume stops at its top.
        GameDriver.press(RIGHT);
        assertEquals(100, GameScreen.musicVolume);

        GameDriver.press(Canvas.KEY_NUM8);
        GameDriver.press(GameDriver.SELECT);
        assertTrue(GameScreen.sfxEnabled);
        GameScreen.sfxVolume = 5;
        GameDriver.press(LEFT);
        // Two presses from 5 end at 0, because the volume does not go below 0.
        GameDriver.press(LEFT);
        assertEquals(0, GameScreen.sfxVolume);

        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertEquals(3, GameScreen.state);
        // The same bytes are expected again after the discard below, which shows the left soft key
        // writes nothing to the record.
        assertArrayEquals(new byte[] { 1, 0, 1, 100, 1 }, GameDriver.record("A"));

        // the left soft key throws changes away and reads the saved settings again
        openOptions();
        // On this second visit, one press of key 8 reaches the vibration item before select turns
        // it off.
        GameDriver.press(Canvas.KEY_NUM8);
        GameDriver.press(GameDriver.SELECT);
        assertFalse(GameScreen.vibrationEnabled);
        GameDriver.press(GameDriver.LEFT_SOFT);
        assertEquals(3, GameScreen.state);
        assertTrue(GameScreen.vibrationEnabled);
        assertEquals(100, GameScreen.musicVolume);
        assertArrayEquals(new byte[] { 1, 0, 1, 100, 1 }, GameDriver.record("A"));
    }
}
