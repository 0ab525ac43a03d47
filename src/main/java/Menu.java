/*
 * Shows the top-five score table and, when a score is pending, a multi-tap name entry that adds
 * that score to the table. The owner GameScreen supplies the shared name and score vectors, the
 * drawing helpers and the key labels. setScore must come before activate, which picks entry mode
 * from the pending score. In entry mode keyPressed builds the name, and the left soft key runs
 * saveScore, which inserts the entry into both vectors, trims them to five, rewrites store "B" and
 * switches to the table with the new row selected. In table mode only the left soft key acts,
 * returning to the owner's main menu.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * The high-score table, and the name entry for a new high score. GameScreen hands the display
 * to it (state 0) and takes it back in openMainMenu. All drawing goes through the owner's own
 * pieces, so the screen looks like the game's menus. The list, title, input and button
 * positions are offsets from the top of the area; the score box is placed on the screen.
 */
public final class Menu extends Canvas
{
    public int titleY;
    public int inputY;
    public int textColor;
    public int selectedTextColor;
    public int boxX;
    public int boxY;
    public int boxWidth;
    public int boxColor;
    private int listY;
    private int buttonsY;
    private GameScreen owner;
    private Font font;
    private int leftSoftKey;
    private int rightSoftKey;
    private int minNameLength;
    private int x;
    private int y;
    private int width;
    // -1979 marks "no new score" and "no selected row", as in GameScreen
    private int pendingScore = -1979;
    private int selectedRow = -1979;
    /**
     * True while a pending score is being named; paint and keyPressed both branch on it, and
     * saveScore clears it.
     */
    private boolean entering;
    private StringBuffer name = new StringBuffer();
    /**
     * Digit of the key whose characters are being cycled, or -1 when no cycle is open; paint shows
     * that key's character buttons only when it is 0 or more.
     */
    private int lastKey = -1;
    /**
     * Time of the last accepted digit press, compared with the next press to tell a repeat (under
     * 1000 ms) from a new character.
     */
    private long lastKeyTime;
    /**
     * Position of the current character within the label of lastKey; it wraps modulo the label's
     * length.
     */
    private int charIndex;

    /** The name, the area's height and the screen size go unused: the owner draws the panel. */
    public Menu(String name, GameScreen owner, Font font, int leftSoftKey, int rightSoftKey, int minNameLength, int x, int y, int width, int height, int screenWidth, int screenHeight)
    {
        this.setFullScreenMode(true);
        this.owner = owner;
        this.font = font;
        this.leftSoftKey = leftSoftKey;
        this.rightSoftKey = rightSoftKey;
        this.minNameLength = minNameLength;
        this.x = x;
        this.y = y;
        this.width = width;
    }

    public void setTitleY(int titleY)
    {
        this.titleY = titleY;
    }

    public void setListY(int listY)
    {
        this.listY = listY;
    }

    public void setInputY(int inputY)
    {
        this.inputY = inputY;
    }

    public void setButtonsY(int buttonsY)
    {
        this.buttonsY = buttonsY;
    }

    /**
     * Up to five entries are kept, so with fewer than five any score qualifies; otherwise it must
     * be strictly above the last one, which is the lowest while saveScore keeps the list
     * descending. With a last value of 1000, a score of 1000 is refused and 1001 accepted.
     */
    public boolean isHighScore(int score)
    {
        int size = this.owner.scoreValues.size();
        return size < 5 || score > ((Integer)this.owner.scoreValues.elementAt(size - 1)).intValue();
    }

    public void setScore(int score)
    {
        // Must be set before activate, which reads it to choose between name entry and the plain
        // table.
        this.pendingScore = score;
    }

    public void activate()
    {
        // Entry mode only when a score is pending; the name and any open multi-tap cycle are
        // cleared so an earlier entry does not carry over.
        this.entering = this.pendingScore != -1979;
        this.name.setLength(0);
        this.lastKey = -1;
        this.repaint();
    }

    private int buttonHeight()
    {
        // One text line with the padding above and below: a 16-pixel font and padding 3 give 22.
        // Used for the table rows, the character buttons and the score box.
        return this.font.getHeight() + 2 * this.owner.getPaddingX();
    }

    /** The width handed to drawFrame, which draws the frame 15 pixels narrower. */
    private int fieldWidth()
    {
        // Padding on both sides: an area 200 wide with padding 3 gives 194.
        return this.width - 2 * this.owner.getPaddingX();
    }

    protected void paint(Graphics g)
    {
        g.setFont(this.font);
        // The owner's panel is drawn first and everything below is drawn over it.
        this.owner.paintHighScorePanel(g);
        int h = this.buttonHeight();
        int pad = this.owner.getPaddingX();
        if (this.entering)
        {
            int border = this.owner.getBorderWidth();
            // Offsets are relative to the area's top y, while the score box further down uses boxX
            // and boxY as screen positions.
            int fieldY = this.y + this.inputY;
            this.owner.drawFrame(g, this.x + pad, fieldY, this.fieldWidth(), this.font.getHeight() + 2 * border);
            g.setColor(this.textColor);
            g.drawString(this.name.toString(), this.x + pad + border, fieldY + border, Graphics.TOP | Graphics.LEFT);
            // One button per character of the pressed key's label, with the current character
            // highlighted, so the user sees where the cycle stands.
            if (this.lastKey >= 0)
            {
                String chars = this.owner.getOptionLabel(this.lastKey);
                int bx = this.x + pad;
                for (int i = 0; i < chars.length(); ++i)
                {
                    int bw = this.font.charWidth(chars.charAt(i)) + 2 * pad;
                    this.owner.drawPlainButton(g, bx, this.y + this.buttonsY, bw, h, true, i == this.charIndex);
                    g.drawChar(chars.charAt(i), bx + pad, this.y + this.buttonsY + 1, Graphics.TOP | Graphics.LEFT);
                    // Each button is as wide as its character plus padding, so the row advances by
                    // that width and the owner's item spacing.
                    bx += bw + this.owner.getItemSpacing();
                }
            }
            g.setColor(this.boxColor);
            g.fillRect(this.boxX, this.boxY, this.boxWidth, h);
            g.setColor(this.textColor);
            g.drawString(String.valueOf(this.pendingScore), this.boxX + this.boxWidth / 2, this.boxY + pad, Graphics.TOP | Graphics.HCENTER);
            // Labels 11 and 12 name the soft keys in entry mode, where keyPressed saves on the
            // left one and deletes on the right one.
            this.owner.drawLeftSoftKey(g, this.owner.getOptionLabel(11));
            this.owner.drawRightSoftKey(g, this.owner.getOptionLabel(12));
            // Entry mode draws no table.
            return;
        }
        int rowX = this.x + pad;
        int rowWidth = this.width - 2 * pad;
        // The loop runs over the names and reads the value at the same index, so the two vectors
        // must be of equal length, which saveScore keeps by inserting and removing in both
        // together.
        for (int i = 0; i < this.owner.scoreNames.size(); ++i)
        {
            // Rows step by button height plus item spacing: with height 22 and spacing 4, the
            // third row (i = 2) starts 52 pixels below listY.
            int rowY = this.y + this.listY + i * (h + this.owner.getItemSpacing());
            boolean selected = i == this.selectedRow;
            this.owner.drawPlainButton(g, rowX, rowY, rowWidth, h, false, selected);
            // selectedRow is the row saveScore just added; with the -1979 marker no row matches.
            if (selected)
            {
                g.setColor(this.selectedTextColor);
            }
            g.drawString((String)this.owner.scoreNames.elementAt(i), rowX + pad, rowY + 1, Graphics.TOP | Graphics.LEFT);
            g.drawString(this.owner.scoreValues.elementAt(i).toString(), rowX + rowWidth - pad, rowY + 1, Graphics.TOP | Graphics.RIGHT);
        }
        // Label 10 for the left soft key, the only key that acts in table mode.
        this.owner.drawLeftSoftKey(g, this.owner.getOptionLabel(10));
    }

    protected void keyPressed(int keyCode)
    {
        // In table mode every key but the left soft key is ignored and nothing is repainted.
        if (!this.entering)
        {
            if (keyCode == this.leftSoftKey)
            {
                this.owner.openMainMenu();
            }
            return;
        }
        // Read once, so the repeat test and the stored time use the same instant.
        long now = System.currentTimeMillis();
        if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9)
        {
            int key = keyCode - Canvas.KEY_NUM0;
            String chars = this.owner.getOptionLabel(key);
            // The same key within a second steps through its characters; another key, or a
            // pause, starts a new character, as long as it fits in the field.
            if (key == this.lastKey && now - this.lastKeyTime < 1000L)
            {
                this.charIndex = (this.charIndex + 1) % chars.length();
                this.name.setCharAt(this.name.length() - 1, chars.charAt(this.charIndex));
            }
            else if (this.font.stringWidth(this.name.toString()) + this.font.charWidth(chars.charAt(0)) <= this.fieldWidth() - 15 - 2 * this.owner.getBorderWidth())
            {
                this.charIndex = 0;
                this.name.append(chars.charAt(0));
            }
            else
            {
                // Refused: clearing the key keeps its next press from being taken as a repeat that
                // would overwrite the last character, and it hides the button row.
                key = -1;
            }
            this.lastKey = key;
            // Updated on every digit press, so a run of presses each under a second apart keeps
            // cycling.
            this.lastKeyTime = now;
        }
        else if (keyCode == this.rightSoftKey)
        {
            if (this.name.length() > 0)
            {
                this.name.setLength(this.name.length() - 1);
            }
            // Ends any cycle, so the next digit appends instead of replacing.
            this.lastKey = -1;
        }
        else if (keyCode == this.leftSoftKey && this.name.length() >= this.minNameLength)
        {
            // A name shorter than minNameLength is refused silently; only the repaint follows.
            this.saveScore();
        }
        // After saveScore has left entry mode, this repaint shows the table.
        this.repaint();
    }

    private void saveScore()
    {
        // Stops after every entry greater than or equal to the new score, so an equal score goes
        // below the older ones: values 5000, 3000, 1000 with a new 3000 give index 2.
        int index = 0;
        while (index < this.owner.scoreValues.size() && ((Integer)this.owner.scoreValues.elementAt(index)).intValue() >= this.pendingScore)
        {
            ++index;
        }
        // The same index in both vectors keeps each name paired with its score.
        this.owner.scoreNames.insertElementAt(this.name.toString(), index);
        this.owner.scoreValues.insertElementAt(new Integer(this.pendingScore), index);
        // Trims from index 5 on; a score inserted at index 5 of a full table is dropped again
        // here.
        while (this.owner.scoreValues.size() > 5)
        {
            this.owner.scoreNames.removeElementAt(5);
            this.owner.scoreValues.removeElementAt(5);
        }
        System.err.println("Menu.saveScore() - in");
        // Store "B" is written anew: one record per entry, the name then the score, as
        // GameScreen.readTopScores reads them.
        try
        {
            // Deleting first leaves only the current entries in the store; the failure when no
            // store exists yet is ignored.
            RecordStore.deleteRecordStore("B");
        }
        catch (Exception ex) { }
        try
        {
            RecordStore store = RecordStore.openRecordStore("B", true);
            for (int i = 0; i < this.owner.scoreValues.size(); ++i)
            {
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(os);
                out.writeUTF((String)this.owner.scoreNames.elementAt(i));
                out.writeInt(((Integer)this.owner.scoreValues.elementAt(i)).intValue());
                // Records are added in table order, highest first.
                store.addRecord(os.toByteArray(), 0, os.size());
            }
            store.closeRecordStore();
        }
        catch (Exception ex)
        {
            // A storage failure is only printed; the in-memory table keeps the new entry and the
            // screen still switches to the table.
            System.err.println(ex.toString());
        }
        System.err.println("Menu.saveScore() - out");
        // Highlights the new row, or none when it was trimmed off the end.
        this.selectedRow = index < 5 ? index : -1979;
        this.pendingScore = -1979;
        this.entering = false;
    }
}
