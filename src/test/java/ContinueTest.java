/*
 * Checks that a game saved from the in-game menu and continued from the main menu comes back with
 * its money, winnings, bet, reel positions, strips and held reels unchanged. It starts a new game,
 * sets distinctive values, snapshots the arrays, then drives save, main menu and continue through
 * GameDriver key presses.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class ContinueTest
{
    @Test
    public void savedGameComesBackAsItWas()
    {
        GameDriver.toMainMenu();
        GameDriver.newGame();
        GameScreen.playerMoney = 321;
        GameScreen.winnings = 77;
        GameScreen.currentBet = 10;
        GameScreen.reelPositions[0] = 4;
        GameScreen.reelPositions[2] = 7;
        GameScreen.reelLocked[2] = true;
        // Clones give snapshots, so the later comparison does not look at the same arrays the game
        // may change.
        int[][] strips = new int[3][];
        for (int i = 0; i < 3; ++i)
        {
            strips[i] = (int[])GameScreen.reelSymbols[i].clone();
        }
        int[] positions = (int[])GameScreen.reelPositions.clone();

        GameDriver.press(GameDriver.RIGHT_SOFT);
        // One step up selects the entry that saves and returns to the main menu (state 3), where
        // the saved game makes Continue the selection for the next SELECT.
        GameDriver.moveMenu(Canvas.KEY_NUM2, 22);
        GameDriver.press(GameDriver.SELECT);
        GameDriver.waitFor(3);
        GameDriver.press(GameDriver.SELECT);
        GameDriver.waitFor(6);

        assertEquals(321, GameScreen.playerMoney);
        assertEquals(77, GameScreen.winnings);
        assertEquals(10, GameScreen.currentBet);
        assertArrayEquals(positions, GameScreen.reelPositions);
        for (int i = 0; i < 3; ++i)
        {
            assertArrayEquals(strips[i], GameScreen.reelSymbols[i]);
        }
        assertArrayEquals(new boolean[] { false, false, true }, GameScreen.reelLocked);
    }
}
