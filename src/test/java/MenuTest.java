/*
 * Exercises the high-score Menu through the real game. Losing with large winnings opens it in name
 * entry, where multi-tap keys build the name and the soft keys delete and save, and the result is
 * checked both in the owner's score vectors and in store B. A second test opens the table from the
 * main menu and leaves it with the left soft key.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class MenuTest
{
    private static Object current()
    {
        return Display.getDisplay(MainMidlet.instance).getCurrent();
    }

    /** Plays the last round of a game with little money left until it is lost (state 20). */
    private static void loseGame(int winnings)
    {
        GameDriver.newGame();
        GameScreen.playerMoney = 6;
        GameScreen.winnings = winnings;
        // past 5000 spins the game-end multiplier (5000 / spins) is 0 and leaves the winnings as they are
        GameScreen.spinCount = 5000;
        while (GameScreen.state != 20)
        {
            // State 30 is passed with SELECT before the next spin.
            if (GameScreen.state == 30)
            {
                GameDriver.press(GameDriver.SELECT);
            }
            // Reset before each spin so that a winning round cannot keep the game going on more
            // money.
            GameScreen.playerMoney = 6;
            GameDriver.spin();
        }
    }

    @Test
    public void newHighScoreIsNamedAndKept() throws Exception
    {
        GameDriver.toMainMenu();
        loseGame(3000);
        int score = GameScreen.winnings;
        // Leaving the loss screen with the right soft key hands the display to Menu, in entry mode
        // since the score qualifies.
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertTrue(current() instanceof Menu);
        // The empty name is shorter than the minimum, so the table keeps its five entries and Menu
        // stays on screen.
        GameDriver.press(GameDriver.LEFT_SOFT);
        assertEquals("an empty name is refused", 5, MainMidlet.screen.scoreNames.size());
        assertTrue(current() instanceof Menu);
        // 2 2 gives b; 3 starts a new character; 4, a pause, then 4 again gives two of them
        GameDriver.press(Canvas.KEY_NUM2);
        GameDriver.press(Canvas.KEY_NUM2);
        GameDriver.press(Canvas.KEY_NUM3);
        GameDriver.press(Canvas.KEY_NUM4);
        GameDriver.sleep(1100);
        GameDriver.press(Canvas.KEY_NUM4);
        // The right soft key removes the second g, leaving bdg, and the left one saves.
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.press(GameDriver.LEFT_SOFT);
        // the score (3000 and what the last rounds won) takes the last place, and the sixth entry, 1000, drops out
        assertEquals("bdg", MainMidlet.screen.scoreNames.elementAt(4));
        assertEquals(new Integer(score), MainMidlet.screen.scoreValues.elementAt(4));
        assertEquals(new Integer(5000), MainMidlet.screen.scoreValues.elementAt(3));
        assertEquals(5, MainMidlet.screen.scoreValues.size());

        // saveScore rewrites the store, so it holds one record per table entry.
        RecordStore store = RecordStore.openRecordStore("B", false);
        assertEquals(5, store.getNumRecords());
        boolean found = false;
        for (RecordEnumeration records = store.enumerateRecords(null, null, false); records.hasNextElement(); )
        {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(records.nextRecord()));
            // Each record is read the way saveScore wrote it, the name with readUTF and then the
            // score with readInt.
            found |= in.readUTF().equals("bdg") && in.readInt() == score;
        }
        store.closeRecordStore();
        assertTrue(found);

        // In table mode the left soft key returns the display to the game at the main menu.
        GameDriver.press(GameDriver.LEFT_SOFT);
        assertSame(MainMidlet.screen, current());
        assertEquals(3, GameScreen.state);
    }

    @Test
    public void tableOpensFromTheMainMenuAndGoesBack()
    {
        GameDriver.toMainMenu();
        // Selection 4 is the high-score table; selecting it shows Menu with the game in state 0,
        // and leaving keeps the selection.
        while (GameScreen.menuSelection != 4)
        {
            GameDriver.moveMenu(Canvas.KEY_NUM8, 3);
        }
        GameDriver.press(GameDriver.SELECT);
        assertEquals(0, GameScreen.state);
        assertTrue(current() instanceof Menu);
        GameDriver.press(GameDriver.LEFT_SOFT);
        assertSame(MainMidlet.screen, current());
        assertEquals(3, GameScreen.state);
        assertEquals(4, GameScreen.menuSelection);
    }
}
