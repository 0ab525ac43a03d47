/*
 * Checks main menu wrapping with and without a saved game. Without one, up from New game goes to
 * Exit and down from Exit skips Continue; once a game is saved from the in-game menu, Continue is
 * selected and follows Exit in the cycle.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class MainMenuTest
{
    @Test
    public void selectionWrapsAndOffersContinueOnlyForASavedGame()
    {
        GameDriver.toMainMenu();
        assertEquals(1, GameScreen.menuSelection);
        GameDriver.moveMenu(Canvas.KEY_NUM2, 3);
        assertEquals("up from new game wraps to exit", 5, GameScreen.menuSelection);
        GameDriver.moveMenu(Canvas.KEY_NUM8, 3);
        assertEquals("down from exit skips continue", 1, GameScreen.menuSelection);

        GameDriver.newGame();
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.moveMenu(Canvas.KEY_NUM2, 22);
        GameDriver.press(GameDriver.SELECT);
        GameDriver.waitFor(3);
        assertEquals("continue is offered", 0, GameScreen.menuSelection);
        GameDriver.moveMenu(Canvas.KEY_NUM2, 3);
        assertEquals(5, GameScreen.menuSelection);
        GameDriver.moveMenu(Canvas.KEY_NUM8, 3);
        assertEquals(0, GameScreen.menuSelection);
    }
}
