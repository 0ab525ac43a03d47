/*
 * Plays rounds with chosen stops and checks which message kind the machine shows in state 30: a
 * long losing streak, a win after a streak of -2, money near 4600 (only once in a row) and low
 * money each choose a kind, while other rounds go straight back to play in state 6.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MessageTest
{
    /** Plays a round that stops on a, b, c, finds message kind, and goes back to play with select. */
    private static void message(int kind, int a, int b, int c)
    {
        GameDriver.spinTo(a, b, c);
        assertEquals(30, GameScreen.state);
        assertEquals(kind, GameScreen.messageKind);
        GameDriver.press(GameDriver.SELECT);
        GameDriver.waitFor(6);
    }

    @Test
    public void machineCommentsOnStreaksAndOnTheMoney()
    {
        GameDriver.play();
        GameScreen.currentBet = 5;
        GameScreen.streak = 7;
        GameDriver.spinTo(1, 2, 3);
        assertEquals("eight losing rounds", 6, GameScreen.state);
        message(1, 1, 2, 3);
        GameScreen.streak = -2;
        message(0, 0, 0, 3);
        GameScreen.playerMoney = 4600;
        message(2, 1, 2, 3);
        GameDriver.spinTo(1, 2, 3);
        assertEquals("once while near the goal", 6, GameScreen.state);
        GameScreen.playerMoney = 600;
        GameDriver.spinTo(1, 2, 3);
        GameScreen.playerMoney = 40;
        message(3, 1, 2, 3);
    }
}
