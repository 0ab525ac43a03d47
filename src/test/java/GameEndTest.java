/*
 * Covers the two ends of a game, reaching the money goal (state 19) and falling below the bet
 * (state 20), each forced with spinTo after setting money, bet, winnings and spin count. Both
 * expect the winnings to be multiplied once by 5000 divided by the spins. The first also checks
 * that the saved game in store C is dropped and that Continue is no longer offered.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class GameEndTest
{
    @Test
    public void reachingTheGoalMultipliesTheWinningsOnceAndDropsTheSave()
    {
        GameDriver.toMainMenu();
        GameDriver.newGame();
        // saved from the in-game menu, then continued
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitFor(22);
        GameDriver.moveMenu(Canvas.KEY_NUM2, 22);
        GameDriver.press(GameDriver.SELECT);
        GameDriver.waitFor(3);
        assertNotNull(GameDriver.record("C"));
        GameDriver.press(GameDriver.SELECT);
        GameDriver.waitFor(6);

        // 4990 less the bet of 10 plus the 20 won lands on 5000; 2499 earlier spins make this the
        // 2500th, so the multiplier is 5000 / 2500 = 2.
        GameScreen.playerMoney = 4990;
        GameScreen.currentBet = 10;
        GameScreen.winnings = 0;
        GameScreen.spinCount = 2499;
        GameDriver.spinTo(0, 0, 3);
        assertEquals(19, GameScreen.state);
        assertEquals(5000, GameScreen.playerMoney);
        // The pause gives the game time to apply the multiplier before it is checked.
        GameDriver.sleep(300);
        assertEquals("20 won, times 5000 / 2500 spins", 40, GameScreen.winnings);

        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertEquals(3, GameScreen.state);
        assertNull(GameDriver.record("C"));
        // With no save left, the main menu starts on New game (1) instead of Continue (0).
        assertEquals("no game to continue", 1, GameScreen.menuSelection);
    }

    @Test
    public void moneyDownToTheMinimumBetLosesTheGame()
    {
        GameDriver.toMainMenu();
        GameDriver.newGame();
        // 15 less the bet of 10 leaves 5, below the bet; the test expects the loss state with
        // money at 0 and the earlier 20 doubled only once.
        GameScreen.playerMoney = 15;
        GameScreen.currentBet = 10;
        GameScreen.winnings = 20;
        GameScreen.spinCount = 2499;
        GameDriver.spinTo(1, 2, 3);
        assertEquals(20, GameScreen.state);
        assertEquals(0, GameScreen.playerMoney);
        GameDriver.sleep(300);
        assertEquals("20 won, times 5000 / 2500 spins, once", 40, GameScreen.winnings);
        GameDriver.press(GameDriver.SELECT);
        assertEquals(3, GameScreen.state);
    }
}
