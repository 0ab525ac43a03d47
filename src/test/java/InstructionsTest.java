/*
 * Checks the instructions screen (state 15): the text wraps into more lines than a page holds,
 * paging stops at the first and last pages instead of wrapping, and both SELECT and the left soft
 * key return to the main menu with Instructions (2) still selected.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class InstructionsTest
{
    @Test
    public void instructionsArePagedAndReturnToTheMenu()
    {
        GameDriver.toMainMenu();
        GameDriver.moveMenu(Canvas.KEY_NUM8, 3);
        GameDriver.press(GameDriver.SELECT);
        assertEquals(15, GameScreen.state);
        int pages = MainMidlet.screen.pageCount;
        assertTrue(pages > 1);
        assertTrue(MainMidlet.screen.wrappedLines.size() > MainMidlet.screen.linesPerPage);
        // One press more than there are pages, so the index must stop at the last page.
        for (int i = 0; i <= pages; ++i)
        {
            GameDriver.press(Canvas.KEY_NUM8);
        }
        assertEquals(pages - 1, MainMidlet.screen.pageIndex);
        for (int i = 0; i <= pages; ++i)
        {
            GameDriver.press(Canvas.KEY_NUM2);
        }
        assertEquals(0, MainMidlet.screen.pageIndex);
        GameDriver.press(GameDriver.SELECT);
        assertEquals(3, GameScreen.state);
        assertEquals(2, GameScreen.menuSelection);

        GameDriver.press(GameDriver.SELECT);
        assertEquals(15, GameScreen.state);
        GameDriver.press(GameDriver.LEFT_SOFT);
        assertEquals(3, GameScreen.state);
    }
}
