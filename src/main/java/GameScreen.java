/*
 * Runs a three-reel slot machine game on a MIDP GameCanvas, from splash and loading screens
 * through menus, options, help text, spinning, payouts, a sliding paytable panel and random
 * minigames. A single game thread in run() ticks about every 40 ms and branches on the static
 * state field. The key callbacks and paint read and write the same static fields, so each state
 * number ties input, drawing and logic together. During play, updateGameLogic applies
 * pendingState, steps the round through machineState, reads the keypad bits, slides the bonus
 * panel and moves particles. Text comes from the /s.b key-value table and .d files, pictures come
 * from numbered PNGs, and record stores "A", "B" and "C" hold settings, scores and one saved game.
 */
import com.nokia.mid.ui.DeviceControl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class GameScreen extends GameCanvas implements Runnable, PlayerListener
{
    /**
     * Full-screen picture for the splash, loading and menu screens. run() sets it to null and
     * calls System.gc() before each new load, so the old picture can be freed before the next one
     * is decoded.
     */
    public static Image background;
    public static final Runtime runtime = Runtime.getRuntime();
    /**
     * Shared scratch buffer: loadTextResource leaves a whole decoded text file here until the
     * caller wraps it, and paint code reuses it for short labels and page indicators.
     */
    public static final StringBuffer textBuffer = new StringBuffer();
    /**
     * Indexed by image id: ids 0 to 8 come from /<id>.png and id 9 from /m.png, loaded by
     * loadImages; the sprite with the same index is cut from that image.
     */
    public static Image[] images = new Image[10];
    /**
     * Frame strips cut by createSprite: slot 0 holds the 12 digit frames, 1 and 2 the nine reel
     * symbols in plain and highlighted form, 3 the panel border pieces, 4 and 5 two-frame markers,
     * 6 the six lock and button markers, 7 the three spin frames and 8 the bonus panel border.
     * Slot 9 stays null because image 9 is drawn whole.
     */
    public static Sprite[] sprites = null;
    /**
     * resourceCount and resourceIndex let paintOverlay draw the loading bar while loadImages runs.
     */
    public int resourceCount = 0;
    public int resourceIndex = 0;
    public static int digitWidth;
    public static int digitHeight;
    /**
     * Cache for getText, keyed by string-table key.
     */
    public Hashtable stringCache = new Hashtable();
    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Row pitch for text, the font's baseline plus 2 pixels; most panel, menu and page heights
     * derive from it.
     */
    public static int lineHeight = font.getBaselinePosition() + 2;
    /**
     * state selects what run(), paint and the key handlers do. pendingState is a screen change
     * asked for by game logic, which applyPendingState installs only once the bonus panel is
     * hidden.
     */
    public static int state;
    public static int pendingState;
    /**
     * Milliseconds left on the current splash or loading screen; run() subtracts 40 per tick.
     */
    public static int stateTimer = 3000;
    /**
     * Time of the last processed tick; run() waits until 40 ms have passed since it, so at most 25
     * ticks run per second.
     */
    private static long lastFrameTime = 0L;
    public Thread gameThread;
    /**
     * Game action of the last key event, or 9999 for none. 9999 matches no key code and no game
     * action, so updateKeyFlags(9999) clears every flag.
     */
    public static int lastGameAction = 9999;
    // the GameCanvas key-state bits, UP_PRESSED and so on; FIRE_PRESSED and above is fire
    public static int keyFlags = 0;
    /**
     * True between keyPressed and keyReleased. Every pressed flag below is computed by
     * updateKeyFlags and is false while no key is held.
     */
    public static boolean keyHeld = false;
    public static int lastKeyCode = 0;
    public static boolean softLeftPressed;
    public static boolean softRightPressed;
    public static boolean selectPressed;
    public static boolean leftPressed;
    public static boolean rightPressed;
    public static boolean upPressed;
    public static boolean downPressed;
    public static boolean key0Pressed;
    /**
     * panelLeft is the x of the centred menu panels and 240 - panelInset their width. Both are 0
     * until paintBackground sets them to 48 and 96, which gives a 144-pixel panel from x 48 to
     * 192.
     */
    public int panelLeft = 0;
    public int panelInset = 0;
    public int canvasWidth = 240;
    /**
     * Handles for settings store "A" and saved-game store "C". Each method opens, uses and closes
     * the store it needs, so no handle stays open between calls.
     */
    public static RecordStore settingsStore = null;
    public static RecordStore gameStore = null;
    /**
     * Parallel high-score vectors where scoreNames[i] belongs to scoreValues[i]. swapScores moves
     * both together to keep each pair aligned.
     */
    public Vector scoreNames = new Vector();
    public Vector scoreValues = new Vector();
    /**
     * Pixels the bonus panel moves per tick while sliding in or out.
     */
    public static int slideSpeed = 20;
    /**
     * Size of the upward bounce at which a stopping reel turns back; see updateMachine case 2.
     */
    public static int bounceLimit = 5;
    /**
     * Screen positions of the second and third reel, the lock markers over them and the three
     * button markers. The first reel and the first lock marker use literal coordinates in
     * drawReelRow and drawLockMarkers.
     */
    public static int reel2X = 99;
    public static int reel3X = 146;
    public static int lock1X = 102;
    public static int lock1Y = 212;
    public static int lock2X = 130;
    public static int lock2Y = 207;
    public static int lockMark1X = 40;
    public static int lockMark1Y = 233;
    public static int lockMark2X = 83;
    public static int lockMark2Y = 242;
    public static int lockMark3X = 140;
    public static int lockMark3Y = 233;
    /**
     * Top-left corner of the bet amount drawn by drawBetDisplay.
     */
    public static int betX = 122;
    public static int betY = 60;
    public static final Random random = new Random();
    public static boolean sfxEnabled;
    public static byte sfxVolume;
    /**
     * Priority of the last sound started. playSound refuses a new sound while any slot is busy
     * unless the new priority is higher than this one.
     */
    private int soundPriority = 0;
    /**
     * Two sound slots. Each holds a Player, the path it was built from, and a busy flag that
     * playerUpdate sets between STARTED and END_OF_MEDIA.
     */
    private Player[] soundPlayers = new Player[2];
    private String[] soundNames = new String[2];
    private boolean[] soundBusy = new boolean[2];
    public static boolean musicEnabled;
    public static byte musicVolume;
    /**
     * The single music player. playSong replaces it and stopSong releases it and sets it to null.
     */
    private Player songPlayer = null;
    public static boolean vibrationEnabled;
    public Menu menu = null;
    /**
     * Side margin of the Menu screen; its width is 240 - 2 * 16 = 208 pixels.
     */
    public int menuMargin = 16;
    public int menuWidth = 240 - 2 * menuMargin;
    // -1979 marks "no minigame" / "no value" throughout
    public static int minigameType;
    /**
     * Minigame targets rolled by startMinigame, and progress counted per round: matchCount for
     * type 0, minigameMoney for type 1 and fruitHits for type 2, with attemptsUsed compared
     * against minigameAttempts.
     */
    public static boolean minigameWon;
    public static int minigameAttempts;
    public static int countToWin;
    public static int moneyToWin;
    public static int fruitIndex;
    public static int bonusAmount;
    public static int lostMoneyAmount;
    public static int attemptsUsed;
    public static int matchCount;
    public static int minigameMoney;
    public static int fruitHits;
    /**
     * Bonus panel geometry. The panel slides horizontally between slideX = -slideWidth and 0 at
     * height slideY and is boxHeight tall. scrollY scrolls the full paytable up to scrollMax, and
     * the corner sizes come from sprite 8.
     */
    public static boolean slidingIn;
    public static int slideX;
    public static int slideY;
    public static int slideWidth;
    public static int boxHeight;
    public static int scrollY;
    public static int cornerWidth;
    public static int cornerHeight;
    public static int reelSymbolWidth;
    public static int reelSymbolHeight;
    public static int scrollMax;
    public static int frameCount;
    /**
     * highlightFruit is the symbol of a single-row panel. highlightIndex is the copy in a row
     * drawn highlighted, or -1 for none, and it advances each time highlightTimer runs down from
     * 160 ms.
     */
    public static int highlightFruit;
    public static int highlightIndex;
    public static int highlightTimer;
    /**
     * 0 means hidden, 1 fully shown, and 2 sliding in or out as slidingIn says.
     */
    public static int bonusState;
    /**
     * Millisecond countdowns: stepTimer times reel stops and payout stages, and payoutTimer drives
     * the 320 ms flash cycle while a payout is shown.
     */
    public static int stepTimer;
    public static int payoutTimer;
    /**
     * Amount still to move into playerMoney: positive for a win, negative for a minigame penalty
     * being taken.
     */
    public static int pendingPayout;
    /**
     * Spins taken this game; applyMultiplier divides the target money by it when the game ends.
     */
    public static int spinCount;
    /**
     * Vertical offset of the reel that stopped last; drawReelSymbol adds its absolute value to
     * that reel's y.
     */
    public static int bounceOffset;
    /**
     * Round sub-state stepped by updateMachine: 0 sets up a round, 1 starts a spin, 2 spins and
     * stops reels, 3 evaluates, 4 shows a win, 5 transfers the payout and 6 starts a minigame. It
     * is saved with the game.
     */
    public static byte machineState;
    public static int reelCount;
    /**
     * Per reel, either an index 0 to 8 into that reel's strip when stopped, or -1 to -3 while
     * spinning, which names the spin frame.
     */
    public static int[] reelPositions = new int[3];
    /**
     * Each reel's strip. resetReels makes each one a shuffled permutation of symbols 0 to 8, so
     * every symbol appears exactly once per reel.
     */
    public static int[][] reelSymbols = new int[3][9];
    /**
     * Reels whose middle symbol counts toward the current win; they are drawn highlighted while
     * the payout flashes.
     */
    public static boolean[] reelMatched = new boolean[3];
    /**
     * Reels the player holds; held reels keep their position while the others spin.
     */
    public static boolean[] reelLocked = new boolean[3];
    /**
     * True while the player may lock reels; updateMachine case 3 switches it.
     */
    public static boolean holdPhase;
    public static int lastStoppedReel;
    public static int reelWidth;
    public static int reelHeight;
    /**
     * Symbol that every reel will stop on this spin, taken from rollBonus, or -1979 for a random
     * stop on each reel.
     */
    public static int forcedSymbol;
    /**
     * Button marker to draw for one frame: 1 after left, 2 after a spin, 3 after right.
     * drawLockMarkers resets it after painting.
     */
    public static int lockMarkerIndex;
    /**
     * Rounds since the last minigame; above 8 a new minigame may start.
     */
    public static int idleSpins;
    /**
     * Milliseconds of screen shake left after a big triple. While it is positive, the machine is
     * drawn at a random offset.
     */
    public static int shakeAmount;
    /**
     * A positive value counts losing rounds in a row and a negative value counts winning rounds.
     * updateMachine case 0 shows a message at 9 or at -3.
     */
    public static int streak;
    /**
     * Selects which message state 30 shows; it is set together with state 30 in updateMachine case
     * 0.
     */
    public static int messageKind;
    /**
     * Set once the near-target or near-broke message has shown. Neither message shows again until
     * the balance returns to between 500 and 4000.
     */
    public static boolean milestoneFlag;
    /**
     * Snapshot of the keyFlags left, right, up and fire bits, taken by handlePlayerInput each
     * tick.
     */
    public static boolean keyReel0;
    public static boolean keyReel2;
    public static boolean keyHold;
    public static boolean keySpin;
    /**
     * playerMoney is the balance on screen. winnings adds up every payout and minigame reward and
     * is the value checked against the high-score table. currentBet is normally 5, 10 or 15 and is
     * taken when a spin starts.
     */
    public static int playerMoney;
    public static int winnings;
    public static int currentBet;
    /**
     * Particle pool of 200 slots stored as parallel arrays. A particleX of -1979 marks a free
     * slot, velocities are in tenths of a pixel per tick, and a set particleImages entry replaces
     * the coloured square.
     */
    public static int[] particleX = new int[200];
    public static int[] particleY = new int[200];
    public static int[] particleVelX = new int[200];
    public static int[] particleVelY = new int[200];
    public static int[] particleAccX = new int[200];
    public static int[] particleAccY = new int[200];
    public static int[] particleColor = new int[200];
    public static int[] particleSize = new int[200];
    public static int[] particleLife = new int[200];
    public static Image[] particleImages = new Image[200];
    public static boolean resourcesLoaded = false;
    public static boolean hasSavedGame;
    /**
     * Paging shared by the instructions, help and minigame screens: wrappedLines holds the wrapped
     * text, shown linesPerPage lines at a time on page pageIndex of pageCount. helpPageIndex is
     * the number of the next /htp file to load.
     */
    public Vector wrappedLines;
    public int linesPerPage;
    public int pageIndex;
    public int pageCount;
    public int helpPageIndex;
    /**
     * menuSelection indexes mainMenuItems or subMenuItems, depending on the state;
     * subMenuSelection is the options row. menuScrollOffset is the pixel offset of the menu slide
     * animation.
     */
    public static int menuSelection;
    public static int subMenuSelection;
    private Vector mainMenuItems = null;
    private Vector subMenuItems = null;
    public static int menuScrollOffset;
    
    /**
     * Allocates ten empty sprite slots for loadInitialResources to fill.
     */
    private static void initSprites() {
        System.err.println("initSprites() - in");
        GameScreen.sprites = new Sprite[10];
        System.err.println("initSprites() - out");
    }
    
    /**
     * Loads each image id in array into images[]. Before each load it forces a repaint, so the
     * state-21 loading bar shows resourceIndex of resourceCount. A failed load leaves null in that
     * slot, because loadImage catches the error.
     */
    private void loadImages(byte[] array) {
        int resourceCount = array.length;
        this.resourceCount = resourceCount;
        for (int i = 0; i < resourceCount; ++i) {
            this.resourceIndex = i;
            this.repaint();
            this.serviceRepaints();
            System.gc();
            if (array[i] == 9) {
                GameScreen.images[array[i]] = loadImage("/m.png");
            }
            else {
                GameScreen.images[array[i]] = loadImage("/" + array[i] + ".png");
            }
        }
    }
    
    /**
     * Starts the menu music, loads all ten images and slices them into sprites. sprites[0] is made
     * first because digitWidth and digitHeight come from it. Setting resourcesLoaded last keeps
     * run() from loading a second time.
     */
    private void loadInitialResources() {
        System.err.println("loadInitialResources() - in");
        this.playMainMusic();
        this.loadImages(new byte[] { 0, 1, 2, 3, 4, 5, 7, 6, 8, 9 });
        initSprites();
        GameScreen.sprites[0] = createSprite(GameScreen.images[0], 12, 1);
        GameScreen.digitWidth = GameScreen.sprites[0].getWidth();
        GameScreen.digitHeight = GameScreen.sprites[0].getHeight();
        GameScreen.sprites[1] = createSprite(GameScreen.images[1], 9, 1);
        GameScreen.sprites[2] = createSprite(GameScreen.images[2], 9, 1);
        GameScreen.sprites[3] = createSprite(GameScreen.images[3], 8, 1);
        GameScreen.sprites[4] = createSprite(GameScreen.images[4], 2, 1);
        GameScreen.sprites[5] = createSprite(GameScreen.images[5], 2, 1);
        GameScreen.sprites[7] = createSprite(GameScreen.images[7], 3, 1);
        GameScreen.sprites[6] = createSprite(GameScreen.images[6], 6, 1);
        GameScreen.sprites[8] = createSprite(GameScreen.images[8], 6, 1);
        GameScreen.resourcesLoaded = true;
        System.err.println("loadInitialResources() - out");
    }
    
    /**
     * Scans the string table /s.b, which is an int count followed by that many pairs of UTF key
     * and value, and returns the trimmed value of the first matching key. The file is reopened and
     * read from the start on every call. A missing file, a read error or an absent key prints a
     * warning and returns null.
     */
    private String loadStringResource(final String s) {
        InputStream is = null;
        try {
            if ((is = this.getClass().getResourceAsStream("/s.b")) == null) {
                System.err.println("/s.b not found!");
            }
            // When the resource is missing, the first read from this stream throws and the catch
            // below handles it, so the method ends at the warning and returns null.
            final DataInputStream dataInputStream = new DataInputStream(is);
            for (int i = dataInputStream.readInt(); i > 0; --i) {
                final String entryKey = dataInputStream.readUTF();
                final String value = dataInputStream.readUTF();
                if (entryKey.equals(s)) {
                    return value.trim();
                }
            }
        }
        catch (Throwable t) {
            System.err.print("ERROR executing getString: ");
            System.err.println(t.toString());
        }
        finally {
            if (is != null) {
                try {
                    is.close();
                }
                catch (Throwable t2) {}
            }
        }
        System.err.print("WARNING getString(");
        System.err.print(s);
        System.err.println(") returns null!");
        return null;
    }
    
    /**
     * Returns a table string, reading /s.b only on the first request for a key and serving later
     * requests from stringCache.
     */
    private String getText(final String key) {
        if (this.stringCache.containsKey(key)) {
            return (String)this.stringCache.get(key);
        }
        final String text = this.loadStringResource(key);
        this.stringCache.put(key, text);
        return text;
    }
    
    /**
     * Maps a sound id to its WAV resource. Callers use 0 for key presses and volume samples, 1 for
     * starting a spin, 2 for each reel stop and 3 for a triple; any other id gives an empty path.
     */
    private static String getSoundPath(final int n) {
        if (n == 0) {
            return "/c.wav";
        }
        if (n == 1) {
            return "/s.wav";
        }
        if (n == 2) {
            return "/p.wav";
        }
        if (n == 3) {
            return "/w.wav";
        }
        return "";
    }
    
    /**
     * Stops the music and plays sound 0 at the current sfxVolume, so the player hears the new
     * effects volume on its own.
     */
    private void resetAudio() {
        this.stopSong();
        this.playSound(0, 0, 0);
    }
    
    /**
     * A loop count of 1 plays the jingle once, while playMainMusic passes -1 so the menu tune
     * repeats until it is stopped.
     */
    private void playWinMusic() {
        this.playSong("/mlc.mid", 1);
    }
    
    private void playGameOverMusic() {
        this.playSong("/mgo.mid", 1);
    }
    
    /**
     * Starts the looping menu music unless a song is already started, so each return to the menu
     * keeps the tune going instead of restarting it.
     */
    private void playMainMusic() {
        if (!this.isSongPlaying()) {
            this.playSong("/mm.mid", -1);
        }
    }
    
    /**
     * Centres text inside the current clip rectangle rather than the screen, so callers choose the
     * centring area by setting the clip first. Example: with clip x 48 and width 144, a 40-pixel
     * string starts at 48 + 52 = 100.
     */
    private static void drawCenteredString(final String text, final int y, final Graphics graphics) {
        final int space = graphics.getClipWidth() - GameScreen.font.stringWidth(text);
        graphics.drawString(text, graphics.getClipX() + space / 2, y, Graphics.TOP | Graphics.LEFT);
    }
    
    /**
     * Draws text 3 pixels in from the clip's left edge; drawRightString places it 3 pixels in from
     * the clip's right edge.
     */
    private static void drawLeftString(final String text, final int y, final Graphics graphics) {
        graphics.drawString(text, graphics.getClipX() + 3, y, Graphics.TOP | Graphics.LEFT);
    }
    
    private static void drawRightString(final String text, final int y, final Graphics graphics) {
        final int x = graphics.getClipX() + graphics.getClipWidth() - GameScreen.font.stringWidth(text) - 3;
        graphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }
    
    /**
     * Draws text with the 12-frame digit sprite, where frame k is the k-th character of
     * "1234567890$x". Each character takes width + 1 pixels, and a character outside that set
     * draws nothing but still takes its slot. Example: "$15" draws frames 10, 0 and 4.
     */
    private static void drawNumber(final String text, final int x, final int y, final Graphics graphics) {
        final int width = sprites[0].getWidth();
        for (int i = 0; i < text.length(); ++i) {
            final int indexOf;
            if ((indexOf = "1234567890$x".indexOf(text.charAt(i))) >= 0) {
                sprites[0].setFrame(indexOf);
                sprites[0].setPosition(x + i * (width + 1), y);
                sprites[0].paint(graphics);
            }
        }
    }
    
    /**
     * Decodes UTF-8 in one, two and three-byte forms; any lead byte of 224 or more is read as a
     * three-byte form. The char array is as long as the input because each char uses at least one
     * byte. Example: bytes C3 A9 give (0x03 << 6) | 0x29 = 0xE9.
     */
    private static String decodeUtf8(final byte[] bytes) {
        final int length = bytes.length;
        final char[] value = new char[length];
        int n = 0;
        for (int i = 0; i < length; ++i) {
            int value2 = bytes[i] & 0xFF;
            if (value2 >= 128) {
                if (value2 < 224) {
                    ++i;
                    value2 = (value2 & 0x1F) << 6 | (bytes[i] & 0x3F);
                }
                else {
                    ++i;
                    final int upper = (value2 & 0xF) << 12 | (bytes[i] & 0x3F) << 6;
                    ++i;
                    value2 = upper | (bytes[i] & 0x3F);
                    // skip the byte order mark
                    if (value2 == 65279) {
                        continue;
                    }
                }
            }
            value[n++] = (char)value2;
        }
        return new String(value, 0, n);
    }
    
    /**
     * Game loop. It yields until 40 ms have passed since the last tick and this canvas is the
     * current displayable, then advances the screen state once. It keeps running while gameThread
     * refers to the running thread. Splash states 1 and 2 and loading state 21 count down
     * stateTimer, play states run updateGameLogic, and menu slide states run updateTransition.
     */
    public final void run() {
        while (this.gameThread == Thread.currentThread()) {
            Thread.yield();
            if (System.currentTimeMillis() - GameScreen.lastFrameTime < 40L) {
                continue;
            }
            if (Display.getDisplay(MainMidlet.instance).getCurrent() != this) {
                continue;
            }
            switch (GameScreen.state) {
                case 1: {
                    // Splash 1 lasts 3000 ms, which is 75 ticks of 40 ms; after it /p.png becomes
                    // the picture for splash 2.
                    if (GameScreen.stateTimer > 0) {
                        GameScreen.stateTimer -= 40;
                        break;
                    }
                    GameScreen.background = null;
                    System.gc();
                    GameScreen.background = loadImage("/p.png");
                    GameScreen.state = 2;
                    GameScreen.stateTimer = 3000;
                    this.repaint();
                    break;
                }
                case 2: {
                    if (GameScreen.stateTimer > 0) {
                        GameScreen.stateTimer -= 40;
                        break;
                    }
                    GameScreen.background = null;
                    System.gc();
                    GameScreen.background = loadImage("/s.png");
                    GameScreen.state = 21;
                    GameScreen.stateTimer = 3000;
                    this.repaint();
                    break;
                }
                case 4:
                case 23: {
                    this.updateTransition();
                    this.repaint();
                    break;
                }
                // The play states fall through into case 18, so each of them also repaints after
                // its logic step; state 18, the welcome box, only repaints.
                case 5:
                case 6:
                case 7:
                case 26: {
                    this.updateGameLogic();
                }
                case 18: {
                    this.repaint();
                    break;
                }
                // All loading happens within one tick on the game thread. stateTimer still holds
                // the 3000 ms set when splash 2 ended, so the loaded screen stays up for 3 more
                // seconds unless a select release sets it to zero.
                case 21: {
                    if (!GameScreen.resourcesLoaded) {
                        this.playMainMusic();
                        this.loadInitialResources();
                    }
                    if (GameScreen.stateTimer > 0) {
                        GameScreen.stateTimer -= 40;
                        break;
                    }
                    this.showMainMenu();
                    // continue skips the frame timestamp and the sleep, so the main menu's first
                    // tick follows at once.
                    continue;
                }
                default:
                    break;
            }
            GameScreen.lastFrameTime = System.currentTimeMillis();
            try {
                Thread.sleep(5L);
            }
            catch (Exception ex) {}
        }
    }
    
    /**
     * Recomputes the pressed-key booleans for one key code. Soft keys match -6 and -7 by absolute
     * value, so either sign works; other keys match a keypad digit or the game action saved by
     * keyPressed. Every flag is false unless keyHeld is true, which is how a release clears them.
     */
    private static void updateKeyFlags(final int keyCode) {
        softLeftPressed = GameScreen.keyHeld && Math.abs(keyCode) == Math.abs(-6);
        softRightPressed = GameScreen.keyHeld && Math.abs(keyCode) == Math.abs(-7);
        selectPressed = GameScreen.keyHeld && (keyCode == KEY_NUM5 || lastGameAction == FIRE);
        leftPressed = GameScreen.keyHeld && (keyCode == KEY_NUM4 || lastGameAction == LEFT);
        rightPressed = GameScreen.keyHeld && (keyCode == KEY_NUM6 || lastGameAction == RIGHT);
        upPressed = GameScreen.keyHeld && (keyCode == KEY_NUM2 || lastGameAction == UP);
        downPressed = GameScreen.keyHeld && (keyCode == KEY_NUM8 || lastGameAction == DOWN);
        key0Pressed = GameScreen.keyHeld && keyCode == KEY_NUM0;
    }
    
    /**
     * Forgets the current key, so handlers that run later for the same event see nothing pressed.
     */
    private void clearKeys() {
        GameScreen.lastKeyCode = 9999;
        GameScreen.lastGameAction = 9999;
        updateKeyFlags(9999);
    }
    
    /**
     * Called after a key has been acted on; clears all key flags and repaints. keyPressed passes
     * lastKeyCode to handleKeyPressed after handleMenuKey returns, so clearing it here keeps one
     * press from also acting on the state that handleMenuKey has just switched to.
     */
    private void resetKeyInput() {
        System.err.println("keyReleasedHandled() - in");
        this.clearKeys();
        this.repaint();
        System.err.println("keyReleasedHandled() - out");
    }
  
    /**
     * Per-state handling of a key press for the play and information screens; it runs after
     * handleMenuKey. In states 5 and 6 it turns keypad digits and game actions into GameCanvas key
     * bits in keyFlags, with 1, 3, 7 and 9 setting two bits at once. handlePlayerInput reads those
     * bits, so key 1 (up and left) toggles the first reel's hold. The method is synchronized on
     * this canvas, as is the read in handlePlayerInput.
     */
    private synchronized void handleKeyPressed(final int keyCode) {
        updateKeyFlags(keyCode);
        switch (GameScreen.state) {
            case 5:
            case 6: {
                if (keyCode == KEY_NUM9) {
                    // Each diagonal also clears the opposite bits, so a direction left over from
                    // an earlier key cannot combine with it.
                    GameScreen.keyFlags |= DOWN_PRESSED | RIGHT_PRESSED;
                    GameScreen.keyFlags &= ~(UP_PRESSED | LEFT_PRESSED);
                }
                else if (keyCode == KEY_NUM3) {
                    GameScreen.keyFlags |= UP_PRESSED | RIGHT_PRESSED;
                    GameScreen.keyFlags &= ~(LEFT_PRESSED | DOWN_PRESSED);
                }
                else if (keyCode == KEY_NUM7) {
                    GameScreen.keyFlags |= DOWN_PRESSED | LEFT_PRESSED;
                    GameScreen.keyFlags &= ~(UP_PRESSED | RIGHT_PRESSED);
                }
                else if (keyCode == KEY_NUM1) {
                    GameScreen.keyFlags |= UP_PRESSED | LEFT_PRESSED;
                    GameScreen.keyFlags &= ~(RIGHT_PRESSED | DOWN_PRESSED);
                }
                else if (keyCode == KEY_NUM8 || GameScreen.lastGameAction == DOWN) {
                    GameScreen.keyFlags |= DOWN_PRESSED;
                }
                else if (keyCode == KEY_NUM2 || GameScreen.lastGameAction == UP) {
                    GameScreen.keyFlags |= UP_PRESSED;
                }
                else if (keyCode == KEY_NUM4 || GameScreen.lastGameAction == LEFT) {
                    GameScreen.keyFlags |= LEFT_PRESSED;
                    GameScreen.keyFlags &= ~RIGHT_PRESSED;
                }
                else if (keyCode == KEY_NUM6 || GameScreen.lastGameAction == RIGHT) {
                    GameScreen.keyFlags |= RIGHT_PRESSED;
                    GameScreen.keyFlags &= ~LEFT_PRESSED;
                }
                else if (keyCode == KEY_NUM5 || GameScreen.lastGameAction == FIRE) {
                    GameScreen.keyFlags += FIRE_PRESSED;
                }
                // Soft keys open the in-game menu only while the player is choosing (state 6), not
                // while a spin or payout is running.
                if ((GameScreen.softLeftPressed || GameScreen.softRightPressed) && GameScreen.state == 6) {
                    this.openInGameMenu();
                    return;
                }
                break;
            }
            // Select on the welcome box loads help file 0 and post-increments helpPageIndex to 1,
            // the next file to load.
            case 18: {
                if (GameScreen.selectPressed) {
                    this.loadHelpPage(this.helpPageIndex++);
                    GameScreen.state = 31;
                    this.resetKeyInput();
                    return;
                }
                break;
            }
            // Leaving the win or lose screen deletes the saved game, so a finished game cannot be
            // continued. If the Menu reports a high score, it becomes the current displayable in
            // state 0; showMainMenu still runs afterwards and sets state 3.
            case 19:
            case 20: {
                if (!GameScreen.softRightPressed && !GameScreen.selectPressed) {
                    break;
                }
                deleteSavedGame();
                this.createMenu();
                if (this.menu.isHighScore(GameScreen.winnings)) {
                    GameScreen.state = 0;
                    this.menu.setScore(GameScreen.winnings);
                    Display.getDisplay(MainMidlet.instance).setCurrent(this.menu);
                    this.menu.activate();
                    Thread.yield();
                }
                else {
                    this.menu = null;
                    runGc();
                }
                this.showMainMenu();
                // Highlights item 0, which loads the save, when one exists, and otherwise item 1,
                // which starts a new game.
                GameScreen.menuSelection = (GameScreen.hasSavedGame ? 0 : 1);
                return;
            }
            // Help pages: up and down move within a file. Select or the right soft key loads the
            // next file while helpPageIndex is at most 2, so files 0, 1 and 2 show before play
            // starts in state 5.
            case 31: {
                if (GameScreen.downPressed) {
                    if (this.pageIndex < this.pageCount - 1) {
                        ++this.pageIndex;
                    }
                }
                else if (GameScreen.upPressed) {
                    if (this.pageIndex > 0) {
                        --this.pageIndex;
                    }
                }
                else if (GameScreen.selectPressed || GameScreen.softRightPressed) {
                    GameScreen.state = ((this.helpPageIndex <= 2) ? 31 : 5);
                    if (GameScreen.state == 31) {
                        this.loadHelpPage(this.helpPageIndex++);
                    }
                }
                this.resetKeyInput();
            }
            // Full paytable: down and up scroll by one symbol row, clamped between 0 and scrollMax
            // minus the visible height, and select or key 0 slides the panel out. Example: with
            // 30-pixel rows, scrollMax is 300, and with a visible height of 260 scrollY can be 0,
            // 30 or 40.
            case 26: {
                if (GameScreen.downPressed) {
                    GameScreen.scrollY += GameScreen.reelSymbolHeight;
                    if (GameScreen.scrollY > GameScreen.scrollMax - (GameScreen.boxHeight - 2 * GameScreen.cornerHeight)) {
                        GameScreen.scrollY = GameScreen.scrollMax - (GameScreen.boxHeight - 2 * GameScreen.cornerHeight);
                    }
                }
                else if (GameScreen.upPressed) {
                    GameScreen.scrollY -= GameScreen.reelSymbolHeight;
                    if (GameScreen.scrollY < 0) {
                        GameScreen.scrollY = 0;
                    }
                }
                else if (GameScreen.selectPressed || GameScreen.key0Pressed) {
                    hideBonusPanel();
                }
                this.resetKeyInput();
                return;
            }
            // Minigame offer: up and down page through the rules. The left soft key accepts and
            // play resumes with the minigame active; the right soft key cancels it through
            // endMinigame.
            case 27: {
                if (GameScreen.downPressed) {
                    if (this.pageIndex < this.pageCount - 1) {
                        ++this.pageIndex;
                        this.resetKeyInput();
                        return;
                    }
                    break;
                }
                if (GameScreen.upPressed) {
                    if (this.pageIndex > 0) {
                        --this.pageIndex;
                        this.resetKeyInput();
                        return;
                    }
                    break;
                }
                if (GameScreen.softLeftPressed) {
                    GameScreen.state = 5;
                    this.resetKeyInput();
                    return;
                }
                if (GameScreen.softRightPressed) {
                    endMinigame();
                    GameScreen.state = 5;
                    this.resetKeyInput();
                    return;
                }
                break;
            }
            // Minigame result: the reward, or the penalty as a negative amount, becomes
            // pendingPayout, and machineState 4 pays it out through the normal transfer in
            // sub-states 4 and 5. endMinigame runs first, so the checkMinigameAfterAttempt call at
            // the end of that transfer returns at once instead of counting another attempt. Only a
            // positive reward is added to winnings.
            case 29: {
                if (!GameScreen.softRightPressed && !GameScreen.selectPressed) {
                    break;
                }
                GameScreen.pendingPayout = getMinigamePayout();
                if (GameScreen.pendingPayout > 0) {
                    addWinnings(GameScreen.pendingPayout);
                }
                GameScreen.machineState = 4;
                endMinigame();
                GameScreen.state = 5;
                this.resetKeyInput();
                return;
            }
            // Select closes a machine message; back in state 5, updateMachine case 0 sets up the
            // next round.
            case 30: {
                if (GameScreen.selectPressed) {
                    GameScreen.state = 5;
                }
                this.resetKeyInput();
                return;
            }
            default:
                break;
        }
    }
    
    /**
     * Recomputes the key flags after a release; keyHeld is false by then, so every flag clears.
     */
    private void updateKeys(final int keyCode) {
        updateKeyFlags(keyCode);
    }
    
    /**
     * Entry point for key presses. It records the key and looks up its game action, except for
     * soft keys, so a soft key never also counts as a direction or fire. Then the menu handler and
     * the play handler act, in that order.
     */
    public final void keyPressed(final int keyCode) {
        GameScreen.keyHeld = true;
        GameScreen.lastKeyCode = keyCode;
        GameScreen.lastGameAction = 9999;
        if (Math.abs(GameScreen.lastKeyCode) != Math.abs(-6) && Math.abs(GameScreen.lastKeyCode) != Math.abs(-7)) {
            GameScreen.lastGameAction = this.getGameAction(GameScreen.lastKeyCode);
        }
        this.handleMenuKey(GameScreen.lastKeyCode);
        this.handleKeyPressed(GameScreen.lastKeyCode);
    }
    
    /**
     * Actions taken on release. keyReleased calls this before updateKeys, so the flags from the
     * press are still set here. On the splash and loading screens a select ends the wait by
     * zeroing stateTimer. On the sound prompt, the left soft key turns music and effects on and
     * the right one turns them off; either one saves the choice and starts the game thread at
     * splash 1.
     */
    private void handleKeyReleased(final int keyCode) {
        switch (GameScreen.state) {
            case 1:
            case 2:
            case 21: {
                if (selectPressed) {
                    GameScreen.stateTimer = 0;
                    return;
                }
                break;
            }
            case 25: {
                if (Math.abs(keyCode) == Math.abs(-6)) {
                    musicEnabled = true;
                    sfxEnabled = true;
                    saveSettings();
                    GameScreen.state = 1;
                    GameScreen.stateTimer = 3000;
                }
                if (Math.abs(keyCode) == Math.abs(-7)) {
                    musicEnabled = false;
                    sfxEnabled = false;
                    saveSettings();
                    GameScreen.state = 1;
                    GameScreen.stateTimer = 3000;
                }
                this.resetKeyInput();
                if (GameScreen.state == 1) {
                    this.gameThread = new Thread(this);
                    this.gameThread.start();
                    return;
                }
                break;
            }
            default:
                break;
        }
    }
    
    /**
     * Acts on the main menu item at menuSelection: 0 loads the saved game, 1 starts a new game, 2
     * opens the instructions, 3 the options, 4 hands the screen to the Menu, and 5 asks whether to
     * quit.
     */
    private void onSelectMainMenu() {
        if (GameScreen.menuSelection == 0) {
            this.stopSong();
            this.loadGame();
        }
        if (GameScreen.menuSelection == 1) {
            this.stopSong();
            this.startNewGame();
            return;
        }
        if (GameScreen.menuSelection == 2) {
            this.wrappedLines = null;
            System.gc();
            // Instructions come from /ins.d, wrapped to 234 pixels less two border widths and
            // split into pages. Example: with 15-pixel rows and 8-pixel border pieces, (320 - (8 +
            // 30) - (14 + 8 + 4)) / 15 = 17 lines fit on a page.
            this.loadTextResource("/ins.d");
            final int n = GameScreen.lineHeight + 1;
            final int n2 = 2 * GameScreen.sprites[3].getWidth();
            this.linesPerPage = (320 - (GameScreen.sprites[3].getHeight() + 2 * n) - (GameScreen.lineHeight + GameScreen.sprites[3].getHeight() + 4)) / n;
            this.wrappedLines = wrapText(GameScreen.textBuffer.toString(), 234 - n2);
            // pageCount is the line count divided by linesPerPage, rounded up: 40 lines at 17 per
            // page give 2 + 1 = 3 pages.
            this.pageCount = this.wrappedLines.size() / this.linesPerPage + ((this.wrappedLines.size() % this.linesPerPage > 0) ? 1 : 0);
            this.pageIndex = 0;
            GameScreen.state = 15;
            return;
        }
        if (GameScreen.menuSelection == 3) {
            GameScreen.state = 12;
            return;
        }
        if (GameScreen.menuSelection == 4) {
            GameScreen.state = 0;
            this.createMenu();
            Display.getDisplay(MainMidlet.instance).setCurrent(this.menu);
            this.menu.activate();
            Thread.yield();
            return;
        }
        if (GameScreen.menuSelection == 5) {
            GameScreen.state = 16;
        }
    }
    
    /**
     * Acts on the in-game menu item: 0 resumes, 1 restarts from the welcome box, 2 opens the
     * options in state 24, and 3 saves and returns to the main menu.
     */
    private void onSelectInGameMenu() {
        if (GameScreen.menuSelection == 0) {
            // A round left in the middle (machineState other than 1) goes on in state 5.
            GameScreen.state = ((GameScreen.machineState == 1) ? 6 : 5);
            this.repaint();
        }
        if (GameScreen.menuSelection == 1) {
            this.restartGame();
            this.repaint();
        }
        if (GameScreen.menuSelection == 2) {
            GameScreen.state = 24;
            this.repaint();
        }
        if (GameScreen.menuSelection == 3) {
            this.saveGame();
            this.stopSong();
            this.showMainMenu();
            // Set after showMainMenu so that a fresh save is highlighted; if saving failed,
            // hasSavedGame is false and item 1 is chosen.
            GameScreen.menuSelection = (GameScreen.hasSavedGame ? 0 : 1);
        }
    }
    
    /**
     * Key handling for menu screens; it runs before handleKeyPressed on every press. The main menu
     * (3) and in-game menu (22) wrap around their lists and start a slide by setting
     * menuScrollOffset to one row and entering state 4 or 23. The options screens (12, 24) move
     * among three rows and change values, 13 hands over to the Menu screen, 15 pages the
     * instructions and 16 is the quit prompt.
     */
    private void handleMenuKey(final int keyCode) {
        updateKeyFlags(keyCode);
        switch (GameScreen.state) {
            case 3: {
                if (upPressed || leftPressed) {
                    // Item 0 is skipped when there is no saved game, so moving up from the first
                    // reachable item wraps to the last. Example: with no save and 6 items, up from
                    // item 1 goes to item 5.
                    if (GameScreen.menuSelection > (GameScreen.hasSavedGame ? 0 : 1)) {
                        --GameScreen.menuSelection;
                    }
                    else {
                        GameScreen.menuSelection = this.mainMenuItems.size() - 1;
                    }
                    // A negative offset draws the list one row higher; updateTransition then
                    // brings it back 4 pixels per tick until it rests, and returns to state 3 or
                    // 22.
                    GameScreen.menuScrollOffset = -(GameScreen.lineHeight + 4);
                    GameScreen.state = 4;
                    this.resetKeyInput();
                    return;
                }
                if (downPressed || rightPressed) {
                    GameScreen.menuSelection = ((GameScreen.menuSelection < this.mainMenuItems.size() - 1) ? (GameScreen.menuSelection + 1) : (GameScreen.hasSavedGame ? 0 : 1));
                    GameScreen.menuScrollOffset = GameScreen.lineHeight + 4;
                    GameScreen.state = 4;
                    this.resetKeyInput();
                    return;
                }
                if (selectPressed) {
                    this.onSelectMainMenu();
                    // When the Menu screen has been opened (state 0), the key is left as it is;
                    // handleKeyPressed does nothing in state 0.
                    if (GameScreen.state != 0) {
                        this.resetKeyInput();
                        return;
                    }
                }
                break;
            }
            case 12:
            case 24: {
                if (upPressed) {
                    if (GameScreen.subMenuSelection > 0) {
                        --GameScreen.subMenuSelection;
                    }
                    else {
                        GameScreen.subMenuSelection = 2;
                    }
                    this.resetKeyInput();
                }
                else if (downPressed) {
                    if (GameScreen.subMenuSelection < 2) {
                        ++GameScreen.subMenuSelection;
                    }
                    else {
                        GameScreen.subMenuSelection = 0;
                    }
                    this.resetKeyInput();
                }
                else if (rightPressed) {
                    // Right raises the selected volume by 5, up to 100. Volumes start at 25 and 50
                    // and change in steps of 5, so they stay within 0 to 100. Raising the effects
                    // volume plays a sample, and on row 0 vibration is toggled, with a 200 ms buzz
                    // when it turns on.
                    if (GameScreen.subMenuSelection == 1 && GameScreen.musicEnabled) {
                        if (GameScreen.musicVolume < 100) {
                            GameScreen.musicVolume += 5;
                        }
                        this.setSongVolume(GameScreen.musicVolume);
                    }
                    if (GameScreen.subMenuSelection == 2 && GameScreen.sfxEnabled) {
                        if (GameScreen.sfxVolume < 100) {
                            GameScreen.sfxVolume += 5;
                        }
                        this.resetAudio();
                    }
                    if (GameScreen.subMenuSelection == 0) {
                        GameScreen.vibrationEnabled = !GameScreen.vibrationEnabled;
                        if (GameScreen.vibrationEnabled) {
                            vibrate(200);
                        }
                    }
                    this.resetKeyInput();
                }
                else if (leftPressed) {
                    if (GameScreen.subMenuSelection == 1 && GameScreen.musicEnabled) {
                        if (GameScreen.musicVolume > 0) {
                            GameScreen.musicVolume -= 5;
                        }
                        this.setSongVolume(GameScreen.musicVolume);
                    }
                    if (GameScreen.subMenuSelection == 2 && GameScreen.sfxEnabled) {
                        if (GameScreen.sfxVolume > 0) {
                            GameScreen.sfxVolume -= 5;
                        }
                        this.resetAudio();
                    }
                    if (GameScreen.subMenuSelection == 0) {
                        GameScreen.vibrationEnabled = !GameScreen.vibrationEnabled;
                    }
                    this.resetKeyInput();
                }
                else if (selectPressed) {
                    if (GameScreen.subMenuSelection == 0) {
                        GameScreen.vibrationEnabled = !GameScreen.vibrationEnabled;
                        if (GameScreen.vibrationEnabled) {
                            vibrate(200);
                        }
                    }
                    if (GameScreen.subMenuSelection == 1) {
                        GameScreen.musicEnabled = !GameScreen.musicEnabled;
                        if (!GameScreen.musicEnabled) {
                            this.stopSong();
                        }
                        else if (GameScreen.state == 12) {
                            this.playMainMusic();
                        }
                    }
                    if (GameScreen.subMenuSelection == 2) {
                        GameScreen.sfxEnabled = !GameScreen.sfxEnabled;
                    }
                    this.resetKeyInput();
                }
                // Left soft key cancels: it stops the music and reloads the stored settings, which
                // undoes unsaved changes, then returns to the main menu with the options item
                // highlighted or to the in-game menu. The branches above clear the flags first, so
                // this runs only when none of them acted.
                if (softLeftPressed) {
                    this.stopSong();
                    this.loadSettings();
                    if (GameScreen.state == 12) {
                        GameScreen.menuSelection = 3;
                        this.showMainMenu();
                    }
                    if (GameScreen.state == 24) {
                        this.openInGameMenu();
                    }
                    this.resetKeyInput();
                }
                // Right soft key writes the settings and returns the same way; back on the main
                // menu, showMainMenu starts the music again when it is enabled.
                if (softRightPressed) {
                    saveSettings();
                    if (GameScreen.state == 12) {
                        GameScreen.menuSelection = 3;
                        this.showMainMenu();
                    }
                    if (GameScreen.state == 24) {
                        this.openInGameMenu();
                        return;
                    }
                }
                break;
            }
            // Any key in state 13 replaces this canvas with a newly built Menu screen.
            case 13: {
                GameScreen.state = 0;
                this.createMenu();
                Display.getDisplay(MainMidlet.instance).setCurrent(this.menu);
                this.menu.activate();
                Thread.yield();
                return;
            }
            case 15: {
                if (downPressed) {
                    if (this.pageIndex < this.pageCount - 1) {
                        ++this.pageIndex;
                        this.resetKeyInput();
                        return;
                    }
                }
                else if (upPressed) {
                    if (this.pageIndex > 0) {
                        --this.pageIndex;
                        this.resetKeyInput();
                        return;
                    }
                }
                else if (selectPressed || softLeftPressed) {
                    GameScreen.menuSelection = 2;
                    this.showMainMenu();
                    this.resetKeyInput();
                    return;
                }
                break;
            }
            // Quit prompt: the left soft key saves the settings and exits the app, and any other
            // key returns to the main menu.
            case 16: {
                if (softLeftPressed) {
                    saveSettings();
                    GameScreen.state = 0;
                    MainMidlet.quitApp();
                    return;
                }
                GameScreen.state = 3;
                this.resetKeyInput();
                break;
            }
            // Same list handling as state 3, but over subMenuItems and with no item skipped.
            case 22: {
                if (upPressed || leftPressed) {
                    if (GameScreen.menuSelection > 0) {
                        --GameScreen.menuSelection;
                    }
                    else {
                        GameScreen.menuSelection = this.subMenuItems.size() - 1;
                    }
                    GameScreen.menuScrollOffset = -(GameScreen.lineHeight + 4);
                    GameScreen.state = 23;
                    this.resetKeyInput();
                }
                if (downPressed || rightPressed) {
                    if (GameScreen.menuSelection < this.subMenuItems.size() - 1) {
                        ++GameScreen.menuSelection;
                    }
                    else {
                        GameScreen.menuSelection = 0;
                    }
                    GameScreen.menuScrollOffset = GameScreen.lineHeight + 4;
                    GameScreen.state = 23;
                    this.resetKeyInput();
                }
                if (selectPressed) {
                    this.onSelectInGameMenu();
                    this.resetKeyInput();
                    return;
                }
                break;
            }
            default:
                break;
        }
    }
    
    /**
     * Clears the keyFlags bits that keyPressed set for the same key, using the same digit and
     * game-action mapping, so a held direction ends on release. keyHeld goes false before
     * handleKeyReleased runs, but that handler reads flags computed at the press; updateKeys then
     * clears them.
     */
    public final synchronized void keyReleased(final int keyCode) {
        GameScreen.lastGameAction = 9999;
        if (Math.abs(keyCode) != Math.abs(-6) && Math.abs(keyCode) != Math.abs(-7)) {
            GameScreen.lastGameAction = this.getGameAction(keyCode);
        }
        if (keyCode == KEY_NUM9) {
            GameScreen.keyFlags &= ~(RIGHT_PRESSED | DOWN_PRESSED);
        }
        else if (keyCode == KEY_NUM3) {
            GameScreen.keyFlags &= ~(UP_PRESSED | RIGHT_PRESSED);
        }
        else if (keyCode == KEY_NUM7) {
            GameScreen.keyFlags &= ~(LEFT_PRESSED | DOWN_PRESSED);
        }
        else if (keyCode == KEY_NUM1) {
            GameScreen.keyFlags &= ~(UP_PRESSED | LEFT_PRESSED);
        }
        else if (keyCode == KEY_NUM8 || GameScreen.lastGameAction == DOWN) {
            GameScreen.keyFlags &= ~DOWN_PRESSED;
        }
        else if (keyCode == KEY_NUM2 || GameScreen.lastGameAction == UP) {
            GameScreen.keyFlags &= ~UP_PRESSED;
        }
        else if (keyCode == KEY_NUM4 || GameScreen.lastGameAction == LEFT) {
            GameScreen.keyFlags &= ~LEFT_PRESSED;
        }
        else if (keyCode == KEY_NUM6 || GameScreen.lastGameAction == RIGHT) {
            GameScreen.keyFlags &= ~RIGHT_PRESSED;
        }
        else if (keyCode == KEY_NUM5 || GameScreen.lastGameAction == FIRE) {
            GameScreen.keyFlags &= ~FIRE_PRESSED;
        }
        GameScreen.keyHeld = false;
        this.handleKeyReleased(keyCode);
        this.updateKeys(keyCode);
    }
    
    /**
     * Tiles one sprite frame across a rectangle, with the clip set to that rectangle so the last
     * row and column are cut off. Afterwards it resets the clip to the whole 240 by 320 screen, so
     * a caller that needs a clip must set it again.
     */
    private static void fillTiled(final Graphics graphics, final int frame, final int frame2, final int x, final int y, final int width, final int height) {
        final int width2 = sprites[frame].getWidth();
        final int height2 = sprites[frame].getHeight();
        graphics.setClip(x, y, width, height);
        for (int i = y; i < y + height; i += height2) {
            for (int j = x; j < x + width; j += width2) {
                sprites[frame].setFrame(frame2);
                sprites[frame].setPosition(j, i);
                sprites[frame].paint(graphics);
            }
        }
        graphics.setClip(0, 0, 240, 320);
    }
    
    /**
     * Draws the screens that cover the whole display, after paintState and paintScreen: the splash
     * pictures, the loading screen with its progress bar, and the sound prompt.
     */
    private void paintOverlay(final Graphics graphics) {
        switch (GameScreen.state) {
            case 1:
            case 2: {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                if (GameScreen.background != null) {
                    graphics.drawImage(GameScreen.background, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
                    return;
                }
                break;
            }
            case 21: {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                if (GameScreen.background != null) {
                    graphics.drawImage(GameScreen.background, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
                }
                // The bar shows only while images remain after the current one, so it disappears
                // during the last load.
                if (this.resourceCount > 0 && this.resourceIndex < this.resourceCount - 1) {
                    graphics.setColor(0);
                    graphics.drawLine(27, 289, 213, 289);
                    graphics.drawLine(27, 298, 213, 298);
                    graphics.drawLine(26, 290, 26, 298);
                    graphics.drawLine(213, 290, 213, 298);
                    graphics.setColor(16777215);
                    graphics.fillRect(27, 290, 186, 8);
                    // fixed-point progress scaled to the 180 pixel bar
                    final int n = ((this.resourceIndex << 8 << 8) / (this.resourceCount - 1 << 8) * 46080 >> 8 >> 8);
                    graphics.setColor(10092544);
                    graphics.fillRect(30, 291, n, 6);
                    graphics.setColor(16728832);
                    graphics.fillRect(30, 292, n, 2);
                    graphics.setColor(0);
                    graphics.fillRect(30 + n, 291, 180 - n, 2);
                    graphics.setColor(2829099);
                    graphics.fillRect(30 + n, 292, 180 - n, 5);
                }
                break;
            }
            // Sound prompt, with the soft key labels placed where handleKeyReleased reads them:
            // left turns sound on, right turns it off.
            case 25: {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                graphics.setColor(16777215);
                drawCenteredString(this.loadStringResource("54"), (320 - GameScreen.lineHeight) / 2, graphics);
                GameScreen.textBuffer.setLength(0);
                GameScreen.textBuffer.append(this.loadStringResource("55"));
                drawLeftString(GameScreen.textBuffer.toString(), 320 - GameScreen.lineHeight - 1, graphics);
                GameScreen.textBuffer.setLength(0);
                GameScreen.textBuffer.append(this.loadStringResource("56"));
                drawRightString(GameScreen.textBuffer.toString(), 320 - GameScreen.lineHeight - 1, graphics);
                return;
            }
            default:
                break;
        }
    }
    
    /**
     * Menu screens drawn over the background picture: the main and in-game menu lists, options,
     * instructions and the quit box. The in-game options (24) are drawn over the game board that
     * paintState has already drawn.
     */
    private void paintScreen(final Graphics graphics) {
        switch (GameScreen.state) {
            case 3:
            case 4: {
                this.paintBackground(graphics);
                this.paintMenuList(graphics);
                return;
            }
            case 12: {
                this.paintBackground(graphics);
                this.paintOptions(graphics);
                return;
            }
            case 15: {
                this.paintBackground(graphics);
                this.paintInstructions(graphics);
                return;
            }
            case 16: {
                this.paintBackground(graphics);
                this.paintQuitPrompt(graphics);
                break;
            }
            case 22:
            case 23: {
                this.paintGameBoard(graphics);
                this.paintSubMenuList(graphics);
                return;
            }
            case 24: {
                this.paintOptions(graphics);
                return;
            }
            default:
                break;
        }
    }
    
    private void drawSoftKey(final Graphics graphics, final String text, final boolean left) {
        final int width = GameScreen.sprites[3].getWidth();
        // Draws a soft-key tab in the bottom-left (left true) or bottom-right 96-pixel corner. The
        // clip is set so the centered label sits inside the tab.
        final int height = GameScreen.sprites[3].getHeight();
        // Tab height is one text row plus 2 pixels plus half a border piece. The left tab spans x
        // 0 to 96 and the right tab x 144 to 240.
        final int n = GameScreen.lineHeight + 2 + height / 2;
        final int n2 = left ? 0 : 144;
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);
        if (left) {
            // The left tab's outer sides are the screen edges, so only its top and its inner right
            // side get border tiles and a corner piece (frame 4); the right tab uses frames 2 and
            // 0 on its inner left side.
            graphics.fillRect(n2, 320 - n + height, 96 - width, n - height);
            fillTiled(graphics, 3, 3, n2, 320 - n, 96 - width, height);
            fillTiled(graphics, 3, 6, n2 + 96 - width, 320 - n + height, width, n - height);
            GameScreen.sprites[3].setFrame(4);
            GameScreen.sprites[3].setPosition(n2 + 96 - width, 320 - n);
            GameScreen.sprites[3].paint(graphics);
            graphics.setClip(n2, 0, 96 - width / 2, 320);
        }
        else {
            graphics.fillRect(n2 + width, 320 - n, 96 - width, n);
            fillTiled(graphics, 3, 3, n2 + width, 320 - n, 96, height);
            fillTiled(graphics, 3, 2, n2, 320 - n + height, width, n - height);
            GameScreen.sprites[3].setFrame(0);
            GameScreen.sprites[3].setPosition(n2, 320 - n);
            GameScreen.sprites[3].paint(graphics);
            graphics.setClip(n2 + width / 2, 0, 96 - width / 2, 320);
        }
        graphics.setColor(16777215);
        drawCenteredString(text.toLowerCase(), 320 - n + height / 2 + 1, graphics);
        graphics.setClip(0, 0, 240, 320);
    }
    
    private void paintBackKey(final Graphics graphics) {
        this.drawSoftKey(graphics, this.loadStringResource("44"), true);
    }
    
    /**
     * Draws text in a bordered box centred on the screen, one wrapped line per row of lineHeight +
     * 2. The width starts as the panel width set by paintBackground, widens to fit the unwrapped
     * text, and is capped at the screen less two border widths. Example: text 200 pixels wide with
     * 8-pixel borders needs 216, which is above 144 but not above 224, so the box is 216 wide at x
     * 12.
     */
    private void drawMessageBox(final Graphics graphics, final String s) {
        int n = this.panelLeft;
        int n2 = 240 - this.panelInset;
        final int n4 = GameScreen.lineHeight + 2;
        final int width2 = GameScreen.sprites[3].getWidth();
        final int height = GameScreen.sprites[3].getHeight();
        // Lines are wrapped before the width is chosen, to 234 pixels less two border widths, so
        // long text uses several rows in the widest box.
        this.wrappedLines = wrapText(s, 234 - 2 * width2);
        final int n5 = GameScreen.font.stringWidth(s) + 2 * width2;
        if (n5 > 240 - 2 * width2) {
            n = width2;
            n2 = 240 - 2 * width2;
        }
        else if (n5 > n2) {
            n = (240 - n5) / 2;
            n2 = n5;
        }
        final int n6 = this.wrappedLines.size() * n4;
        final int n7 = (320 - n6) / 2;
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);
        // Corner pieces (frames 0, 4, 1, 5) and edge tiles (frames 3, 7, 2, 6) sit outside the
        // filled area, as in drawPanel.
        graphics.fillRect(n, n7, n2, n6);
        sprites[3].setFrame(0);
        sprites[3].setPosition(n - width2, n7 - height);
        sprites[3].paint(graphics);
        sprites[3].setFrame(4);
        sprites[3].setPosition(n + n2, n7 - height);
        sprites[3].paint(graphics);
        sprites[3].setFrame(1);
        sprites[3].setPosition(n - width2, n7 + n6);
        sprites[3].paint(graphics);
        sprites[3].setFrame(5);
        sprites[3].setPosition(n + n2, n7 + n6);
        sprites[3].paint(graphics);
        fillTiled(graphics, 3, 3, n, n7 - height, n2, height);
        fillTiled(graphics, 3, 7, n, n7 + n6, n2, height);
        fillTiled(graphics, 3, 2, n - width2, n7, width2, n6);
        fillTiled(graphics, 3, 6, n + n2, n7, width2, n6);
        graphics.setColor(16777215);
        for (int size = this.wrappedLines.size(), i = 0; i < size; ++i) {
            // fillTiled left the clip at the full screen, so each line is centred on x 120, the
            // same centre as the box.
            drawCenteredString((String)this.wrappedLines.elementAt(i), n7 + i * n4, graphics);
        }
    }
    
    /**
     * Clears the screen to black, draws the current background picture centred, and sets the panel
     * layout to x 48 and width 144 for the menu boxes drawn after it.
     */
    private void paintBackground(final Graphics graphics) {
        this.panelInset = (this.panelLeft = 48) * 2;
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        if (GameScreen.background != null) {
            graphics.drawImage(GameScreen.background, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
        }
    }
    
    /**
     * Draws a black box at (n, n2), n3 by n4 in size, with sprite-3 pieces outside it: corner
     * frames 0, 4, 1 and 5 at top-left, top-right, bottom-left and bottom-right, and edge frames
     * 3, 7, 2 and 6 on top, bottom, left and right. b2 adds a sprite-4 marker at the lower right,
     * frame 1 during slide states 4 and 23. b adds a title band with s in lower case and leaves
     * the clip narrowed to the box width.
     */
    private void drawPanel(final Graphics graphics, final String s, final boolean b, final boolean b2, final int n, final int n2, final int n3, final int n4) {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);
        graphics.fillRect(n, n2, n3, n4);
        final int width = GameScreen.sprites[3].getWidth();
        final int height = GameScreen.sprites[3].getHeight();
        GameScreen.sprites[3].setFrame(0);
        GameScreen.sprites[3].setPosition(n - width, n2 - height);
        GameScreen.sprites[3].paint(graphics);
        GameScreen.sprites[3].setFrame(4);
        GameScreen.sprites[3].setPosition(n + n3, n2 - height);
        GameScreen.sprites[3].paint(graphics);
        GameScreen.sprites[3].setFrame(1);
        GameScreen.sprites[3].setPosition(n - width, n2 + n4);
        GameScreen.sprites[3].paint(graphics);
        GameScreen.sprites[3].setFrame(5);
        GameScreen.sprites[3].setPosition(n + n3, n2 + n4);
        GameScreen.sprites[3].paint(graphics);
        fillTiled(graphics, 3, 3, n, n2 - height, n3, height);
        fillTiled(graphics, 3, 7, n, n2 + n4, n3, height);
        fillTiled(graphics, 3, 2, n - width, n2, width, n4);
        fillTiled(graphics, 3, 6, n + n3, n2, width, n4);
        if (b2) {
            GameScreen.sprites[4].setFrame((GameScreen.state != 4 && GameScreen.state != 23) ? 0 : 1);
            GameScreen.sprites[4].setPosition(n + n3 + width, n2 + n4 - GameScreen.sprites[4].getHeight() + 3);
            GameScreen.sprites[4].paint(graphics);
        }
        if (b) {
            graphics.setColor(2829099);
            graphics.fillRect(n, n2, n3, GameScreen.lineHeight + 4);
            graphics.setClip(n, 0, n3, 320);
            GameScreen.textBuffer.setLength(0);
            GameScreen.textBuffer.append(s.toLowerCase());
            graphics.setColor(16777215);
            drawCenteredString(GameScreen.textBuffer.toString(), n2 + 2, graphics);
        }
    }
    
    /**
     * Draws one options row at y n, with the label on the left and the value on the right inside
     * the panel. A selected row gets a dark band between two white lines and white text; other
     * rows get gray text.
     */
    private void drawOptionRow(final Graphics graphics, final String s, final String s2, final int n, final boolean b) {
        graphics.setClip(this.panelLeft, 0, 240 - this.panelInset, 320);
        graphics.setColor(5987163);
        if (b) {
            graphics.setColor(2829099);
            graphics.fillRect(this.panelLeft, n, 240 - this.panelInset, GameScreen.lineHeight + 4);
            graphics.setColor(16777215);
            graphics.drawLine(this.panelLeft, n, this.panelLeft + (240 - this.panelInset), n);
            graphics.drawLine(this.panelLeft, n + GameScreen.lineHeight + 4, this.panelLeft + (240 - this.panelInset), n + GameScreen.lineHeight + 4);
        }
        graphics.setClip(this.panelLeft, 0, 240 - this.panelInset, 320);
        drawLeftString(s, n + 2, graphics);
        drawRightString(s2, n + 2, graphics);
    }
    
    private void drawOptionRowLower(final Graphics graphics, final String s, final String s2, final int n, final boolean b) {
        this.drawOptionRow(graphics, s.toLowerCase(), s2.toLowerCase(), n, b);
    }
    
    /**
     * Shows three items of the main list in a one-row panel: the selected item and its wrapped
     * neighbours above and below, all shifted by menuScrollOffset. The first pass draws them gray
     * in a clip half a border piece taller on each side, so the neighbours peek out. The second
     * pass redraws them white, clipped to the highlight band.
     */
    private void paintMenuList(final Graphics graphics) {
        final int size = this.mainMenuItems.size();
        final int lineHeight = GameScreen.lineHeight + 4;
        final int n = (320 - lineHeight) / 2;
        this.drawPanel(graphics, this.loadStringResource("30"), false, true, this.panelLeft, n, 240 - this.panelInset, lineHeight);
        graphics.setColor(2829099);
        graphics.fillRect(this.panelLeft, n, 240 - this.panelInset, lineHeight);
        // Neighbours wrap as the key handling does: after the last item comes item 0, or item 1
        // when there is no save.
        int n2 = GameScreen.menuSelection + 1;
        if (n2 >= size) {
            n2 = (GameScreen.hasSavedGame ? 0 : 1);
        }
        int n3 = GameScreen.menuSelection - 1;
        if (n3 < (GameScreen.hasSavedGame ? 0 : 1)) {
            n3 = size - 1;
        }
        graphics.setClip(this.panelLeft, n - GameScreen.sprites[3].getHeight() / 2, 240 - this.panelInset, lineHeight + GameScreen.sprites[3].getHeight());
        graphics.setColor(5987163);
        drawCenteredString(this.mainMenuItems.elementAt(n3).toString().toLowerCase(), n + 2 + GameScreen.menuScrollOffset - lineHeight, graphics);
        drawCenteredString(this.mainMenuItems.elementAt(n2).toString().toLowerCase(), n + 2 + GameScreen.menuScrollOffset + lineHeight, graphics);
        drawCenteredString(this.mainMenuItems.elementAt(GameScreen.menuSelection).toString().toLowerCase(), n + 2 + GameScreen.menuScrollOffset, graphics);
        graphics.setClip(this.panelLeft, n, 240 - this.panelInset, lineHeight);
        graphics.setColor(16777215);
        drawCenteredString(this.mainMenuItems.elementAt(n3).toString().toLowerCase(), n + 2 + GameScreen.menuScrollOffset - lineHeight, graphics);
        drawCenteredString(this.mainMenuItems.elementAt(n2).toString().toLowerCase(), n + 2 + GameScreen.menuScrollOffset + lineHeight, graphics);
        drawCenteredString(this.mainMenuItems.elementAt(GameScreen.menuSelection).toString().toLowerCase(), n + 2 + GameScreen.menuScrollOffset, graphics);
        graphics.setClip(0, 0, 240, 320);
    }
    
    /**
     * Same drawing as paintMenuList, over subMenuItems and with plain wrap-around from item 0.
     */
    private void paintSubMenuList(final Graphics graphics) {
        final int size = this.subMenuItems.size();
        final int lineHeight = GameScreen.lineHeight + 4;
        final int n = (320 - lineHeight) / 2;
        this.drawPanel(graphics, this.loadStringResource("30"), false, true, this.panelLeft, n, 240 - this.panelInset, lineHeight);
        graphics.setColor(2829099);
        graphics.fillRect(this.panelLeft, n, 240 - this.panelInset, lineHeight);
        int n2 = GameScreen.menuSelection + 1;
        if (n2 >= size) {
            n2 = 0;
        }
        int n3 = GameScreen.menuSelection - 1;
        if (n3 < 0) {
            n3 = size - 1;
        }
        graphics.setClip(this.panelLeft, n - GameScreen.sprites[3].getHeight() / 2, 240 - this.panelInset, lineHeight + GameScreen.sprites[3].getHeight());
        graphics.setColor(5987163);
        drawCenteredString(this.subMenuItems.elementAt(n3).toString().toLowerCase(), n + 2 + GameScreen.menuScrollOffset - lineHeight, graphics);
        drawCenteredString(this.subMenuItems.elementAt(n2).toString().toLowerCase(), n + 2 + GameScreen.menuScrollOffset + lineHeight, graphics);
        drawCenteredString(this.subMenuItems.elementAt(GameScreen.menuSelection).toString().toLowerCase(), n + 2 + GameScreen.menuScrollOffset, graphics);
        graphics.setClip(this.panelLeft, n, 240 - this.panelInset, lineHeight);
        graphics.setColor(16777215);
        drawCenteredString(this.subMenuItems.elementAt(n3).toString().toLowerCase(), n + 2 + GameScreen.menuScrollOffset - lineHeight, graphics);
        drawCenteredString(this.subMenuItems.elementAt(n2).toString().toLowerCase(), n + 2 + GameScreen.menuScrollOffset + lineHeight, graphics);
        drawCenteredString(this.subMenuItems.elementAt(GameScreen.menuSelection).toString().toLowerCase(), n + 2 + GameScreen.menuScrollOffset, graphics);
        graphics.setClip(0, 0, 240, 320);
    }
    
    /**
     * Draws the current instructions page: a titled panel with up to linesPerPage lines starting
     * at pageIndex * linesPerPage, a back key on the left and, when there are several pages, a
     * page/pages indicator on the right key.
     */
    private void paintInstructions(final Graphics graphics) {
        final int pageIndex = this.pageIndex * this.linesPerPage;
        final int size = this.wrappedLines.size();
        final int n = GameScreen.lineHeight + 1;
        final int n2 = size - pageIndex;
        final int n4 = GameScreen.sprites[3].getHeight() + 2;
        final int n6 = GameScreen.sprites[3].getWidth() + 2;
        int n7 = this.linesPerPage * n + 2;
        // A short last page shrinks the panel to its own lines. Example: 40 lines at 17 per page
        // leave 6 lines on page 3, so the text area is 6 * 15 = 90 pixels instead of 17 * 15 + 2 =
        // 257.
        if (n2 < this.linesPerPage) {
            n7 = n2 * n;
        }
        final int n8 = n7 + 4;
        final int n10 = 4 + (GameScreen.lineHeight + 4);
        final int n11 = n8 + n10;
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);
        graphics.fillRect(n6, n4, 240 - 2 * n6, n11);
        this.drawPanel(graphics, this.loadStringResource("35"), true, false, n6, n4, 240 - 2 * n6, n11);
        graphics.setClip(n6, 0, 240 - 2 * n6, 320);
        graphics.setColor(16777215);
        for (int i = pageIndex; i < size && i < pageIndex + this.linesPerPage; ++i) {
            drawCenteredString((String)this.wrappedLines.elementAt(i), n4 + n10 + (i - pageIndex) * n, graphics);
        }
        this.paintBackKey(graphics);
        if (this.pageCount > 1) {
            GameScreen.textBuffer.setLength(0);
            GameScreen.textBuffer.append(this.pageIndex + 1);
            GameScreen.textBuffer.append("/");
            GameScreen.textBuffer.append(this.pageCount);
            this.drawSoftKey(graphics, GameScreen.textBuffer.toString(), false);
        }
    }
    
    /**
     * Draws the three option rows in a titled panel centred above the soft keys: row 0 shows
     * vibrationEnabled, row 1 the music volume as a percentage, row 2 the effects volume. A row
     * whose setting is off shows a table string instead.
     */
    private void paintOptions(final Graphics graphics) {
        System.err.println("Game.paintOptions() - in");
        final int lineHeight = GameScreen.lineHeight + 4;
        this.paintBackKey(graphics);
        this.drawSoftKey(graphics, this.loadStringResource("43"), false);
        graphics.setClip(this.panelLeft, 0, 240 - this.panelLeft, 320);
        final int n2 = lineHeight + lineHeight + lineHeight;
        final int n3 = 4 + GameScreen.lineHeight + 4;
        final int n4 = n2 + (n3 + 4);
        final int n5 = (320 - n4 - 4 - GameScreen.lineHeight) / 2;
        this.drawPanel(graphics, this.loadStringResource("34"), true, false, this.panelLeft, n5, 240 - this.panelInset, n4);
        final int n6 = n5 + n3;
        // n9 is one pixel above the selected row. Row k sits at n6 + k * lineHeight, so the test
        // n9 <= y <= n9 + lineHeight holds for the selected row only; the row below starts at n9 +
        // 1 + lineHeight.
        final int n9 = n6 + GameScreen.subMenuSelection * lineHeight - 1;
        graphics.setColor(5987163);
        this.drawOptionRowLower(graphics, this.loadStringResource("40"), GameScreen.vibrationEnabled ? this.loadStringResource("45") : this.loadStringResource("46"), n6, n6 >= n9 && n6 <= n9 + lineHeight);
        final int n10 = n6 + lineHeight;
        if (GameScreen.musicEnabled) {
            this.drawOptionRowLower(graphics, this.loadStringResource("41"), GameScreen.musicVolume + "%", n10, n10 >= n9 && n10 <= n9 + lineHeight);
        }
        else {
            this.drawOptionRowLower(graphics, this.loadStringResource("41"), this.loadStringResource("46"), n10, n10 >= n9 && n10 <= n9 + lineHeight);
        }
        final int n11 = n10 + lineHeight;
        if (GameScreen.sfxEnabled) {
            this.drawOptionRowLower(graphics, this.loadStringResource("42"), GameScreen.sfxVolume + "%", n11, n11 >= n9 && n11 <= n9 + lineHeight);
        }
        else {
            this.drawOptionRowLower(graphics, this.loadStringResource("42"), this.loadStringResource("46"), n11, n11 >= n9 && n11 <= n9 + lineHeight);
        }
        System.err.println("Game.paintOptions() - out");
    }
    
    /**
     * Quit box with two soft key labels; handleMenuKey state 16 treats the left one as confirming.
     */
    private void paintQuitPrompt(final Graphics graphics) {
        this.drawMessageBox(graphics, this.loadStringResource("6"));
        this.drawSoftKey(graphics, this.loadStringResource("55"), true);
        this.drawSoftKey(graphics, this.loadStringResource("56"), false);
    }
    
    /**
     * Play-time screens. Most draw the machine board first and then their own box on top; the win
     * screen (19) draws the menu background instead.
     */
    private void paintState(final Graphics graphics) {
        switch (GameScreen.state) {
            case 5:
            case 6:
            case 7:
            case 22:
            case 24:
            case 26: {
                this.paintGameBoard(graphics);
                return;
            }
            case 18: {
                this.paintGameBoard(graphics);
                this.paintWelcome(graphics);
                return;
            }
            case 19: {
                this.paintGameWon(graphics);
                return;
            }
            case 20: {
                this.paintGameBoard(graphics);
                this.paintLose(graphics);
                return;
            }
            case 27: {
                this.paintGameBoard(graphics);
                this.paintMinigameOffer(graphics);
                return;
            }
            case 29: {
                this.paintGameBoard(graphics);
                this.paintMinigameResult(graphics);
                return;
            }
            case 30: {
                this.paintGameBoard(graphics);
                this.paintMachineMessage(graphics);
                break;
            }
            case 31: {
                this.paintGameBoard(graphics);
                this.paintHelpPage(graphics);
                return;
            }
            default:
                break;
        }
    }
    
    /**
     * Board layers: the machine and reels, then the bonus panel unless it is hidden, then
     * particles on top.
     */
    private void paintGameBoard(final Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        this.drawMachineBackground(graphics);
        if (GameScreen.bonusState != 0) {
            this.drawBonusPanel(graphics);
        }
        drawParticles(graphics);
    }
    
    /**
     * Welcome box: a table string followed by the target balance of 5000.
     */
    private void paintWelcome(final Graphics graphics) {
        graphics.setColor(5987163);
        this.drawMessageBox(graphics, this.loadStringResource("1") + " " + getTargetMoney() + "!");
    }
    
    /**
     * Like paintInstructions but without a title band: the page indicator goes on the left soft
     * key and a table string on the right.
     */
    private void paintHelpPage(final Graphics graphics) {
        final int pageIndex = this.pageIndex * this.linesPerPage;
        final int size = this.wrappedLines.size();
        final int n = GameScreen.lineHeight + 1;
        final int n2 = size - pageIndex;
        final int n3 = GameScreen.sprites[3].getHeight() + 2;
        final int n4 = GameScreen.sprites[3].getWidth() + 2;
        int n5 = this.linesPerPage * n + 2;
        if (n2 < this.linesPerPage) {
            n5 = n2 * n;
        }
        n5 += 4;
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);
        graphics.fillRect(n4, n3, 240 - 2 * n4, n5);
        this.drawPanel(graphics, "", false, false, n4, n3, 240 - 2 * n4, n5);
        graphics.setClip(n4, 0, 240 - 2 * n4, 320);
        graphics.setColor(16777215);
        for (int i = pageIndex; i < size && i < pageIndex + this.linesPerPage; ++i) {
            drawCenteredString((String)this.wrappedLines.elementAt(i), n3 + 4 + (i - pageIndex) * n, graphics);
        }
        if (this.pageCount > 1) {
            GameScreen.textBuffer.setLength(0);
            GameScreen.textBuffer.append(this.pageIndex + 1);
            GameScreen.textBuffer.append("/");
            GameScreen.textBuffer.append(this.pageCount);
            this.drawSoftKey(graphics, GameScreen.textBuffer.toString(), true);
        }
        this.drawSoftKey(graphics, this.loadStringResource("33"), false);
    }
    
    private void paintGameWon(final Graphics graphics) {
        System.err.println("paintGameEnd() - in");
        this.paintBackground(graphics);
        graphics.setClip(0, 0, 240, 320);
        this.drawMessageBox(graphics, this.loadStringResource("53").toLowerCase());
        GameScreen.textBuffer.setLength(0);
        GameScreen.textBuffer.append(this.loadStringResource("33"));
        this.drawSoftKey(graphics, GameScreen.textBuffer.toString().toLowerCase(), false);
        System.err.println("paintGameEnd() - out");
    }
    
    private void paintLose(final Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        this.drawMessageBox(graphics, this.loadStringResource("51").toLowerCase());
        GameScreen.textBuffer.setLength(0);
        GameScreen.textBuffer.append(this.loadStringResource("33"));
        this.drawSoftKey(graphics, GameScreen.textBuffer.toString().toLowerCase(), false);
    }
    
    /**
     * Shows one of four table strings by messageKind, as set in updateMachine case 0: 0 after
     * three wins in a row, 1 after nine losses in a row, 2 near the target and 3 when the balance
     * drops under 50.
     */
    private void paintMachineMessage(final Graphics graphics) {
        graphics.setColor(5987163);
        switch (GameScreen.messageKind) {
            case 0: {
                this.drawMessageBox(graphics, this.loadStringResource("5"));
                return;
            }
            case 1: {
                this.drawMessageBox(graphics, this.loadStringResource("4"));
                return;
            }
            case 2: {
                this.drawMessageBox(graphics, this.loadStringResource("3"));
                return;
            }
            case 3: {
                this.drawMessageBox(graphics, this.loadStringResource("2"));
                break;
            }
            default:
                break;
        }
    }
    
    /**
     * Paints in three layers, each branching on state and drawing nothing for states it does not
     * handle: play screens first, then menu screens, then full-screen overlays.
     */
    public final void paint(final Graphics graphics) {
        graphics.setFont(GameScreen.font);
        this.paintState(graphics);
        this.paintScreen(graphics);
        this.paintOverlay(graphics);
    }
    
    /**
     * Defaults: effects on at 25, music on at 50, vibration on.
     */
    private static void loadDefaultSettings() {
        System.err.println("Game.defaultSettings() - in");
        GameScreen.sfxEnabled = true;
        GameScreen.sfxVolume = 25;
        GameScreen.musicEnabled = true;
        GameScreen.musicVolume = 50;
        GameScreen.vibrationEnabled = true;
        System.err.println("Game.defaultSettings() - out");
    }
    
    /**
     * Opens store "A", creating it if needed, and when it is empty writes the current settings as
     * its first record: boolean, byte, boolean, byte, boolean, 5 bytes in all. saveSettings later
     * overwrites record id 1, the id that the first added record receives.
     */
    private static void createSettingsStore() {
        System.err.println("Game.createSettings() - in");
        try {
            GameScreen.settingsStore = RecordStore.openRecordStore("A", true);
            if (GameScreen.settingsStore.getNumRecords() == 0) {
                final ByteArrayOutputStream os = new ByteArrayOutputStream();
                final DataOutputStream dataOutputStream = new DataOutputStream(os);
                dataOutputStream.writeBoolean(GameScreen.sfxEnabled);
                dataOutputStream.writeByte(GameScreen.sfxVolume);
                dataOutputStream.writeBoolean(GameScreen.musicEnabled);
                dataOutputStream.writeByte(GameScreen.musicVolume);
                dataOutputStream.writeBoolean(GameScreen.vibrationEnabled);
                GameScreen.settingsStore.addRecord(os.toByteArray(), 0, os.toByteArray().length);
            }
            GameScreen.settingsStore.closeRecordStore();
        }
        catch (Exception ex) {}
        System.err.println("Game.createSettings() - out");
    }
    
    /**
     * Reads the first record of store "A" in the field order that saveSettings writes. Any
     * failure, such as a missing store on first run, falls back to the defaults and creates the
     * store holding them.
     */
    private void loadSettings() {
        System.err.println("Game.loadSettings() - in");
        boolean b = true;
        try {
            GameScreen.settingsStore = RecordStore.openRecordStore("A", false);
            final RecordEnumeration enumerateRecords = GameScreen.settingsStore.enumerateRecords(null, null, false);
            final int nextRecordId = enumerateRecords.nextRecordId();
            final byte[] record = GameScreen.settingsStore.getRecord(nextRecordId);
            final DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(record));
            GameScreen.sfxEnabled = dataInputStream.readBoolean();
            GameScreen.sfxVolume = dataInputStream.readByte();
            GameScreen.musicEnabled = dataInputStream.readBoolean();
            GameScreen.musicVolume = dataInputStream.readByte();
            GameScreen.vibrationEnabled = dataInputStream.readBoolean();
            GameScreen.settingsStore.closeRecordStore();
        }
        catch (Exception ex) {
            b = false;
        }
        if (!b) {
            loadDefaultSettings();
            createSettingsStore();
        }
        System.err.println("Game.loadSettings() - out");
    }
    
    /**
     * Rewrites record 1 of store "A" with the current settings. Errors, including a missing store
     * or record, are ignored, and the stored values stay as they were.
     */
    private static void saveSettings() {
        System.err.println("Game.saveSettings() - in");
        try {
            GameScreen.settingsStore = RecordStore.openRecordStore("A", false);
            final ByteArrayOutputStream os = new ByteArrayOutputStream();
            final DataOutputStream dataOutputStream = new DataOutputStream(os);
            dataOutputStream.writeBoolean(GameScreen.sfxEnabled);
            dataOutputStream.writeByte(GameScreen.sfxVolume);
            dataOutputStream.writeBoolean(GameScreen.musicEnabled);
            dataOutputStream.writeByte(GameScreen.musicVolume);
            dataOutputStream.writeBoolean(GameScreen.vibrationEnabled);
            GameScreen.settingsStore.setRecord(1, os.toByteArray(), 0, os.toByteArray().length);
            GameScreen.settingsStore.closeRecordStore();
        }
        catch (Exception ex) {}
        System.err.println("Game.saveSettings() - out");
    }
    
    /**
     * Writes a saved game: the machineState byte, 3 reel positions, the 3 by 9 reel strips, 3 lock
     * flags, then money, winnings and bet, 1 + 12 + 108 + 3 + 12 = 136 bytes. readGameState must
     * read them in the same order.
     */
    private static void writeGameState(final DataOutputStream dataOutputStream) throws IOException {
        System.err.println("saveGame(data) - in");
        dataOutputStream.writeByte(GameScreen.machineState);
        for (int i = 0; i < 3; ++i) {
            dataOutputStream.writeInt(GameScreen.reelPositions[i]);
        }
        for (int i = 0; i < 3; ++i) {
            for (int j = 0; j < 9; ++j) {
                dataOutputStream.writeInt(GameScreen.reelSymbols[i][j]);
            }
        }
        for (int i = 0; i < 3; ++i) {
            dataOutputStream.writeBoolean(GameScreen.reelLocked[i]);
        }
        dataOutputStream.writeInt(GameScreen.playerMoney);
        dataOutputStream.writeInt(GameScreen.winnings);
        dataOutputStream.writeInt(GameScreen.currentBet);
        System.err.println("saveGame(data) - out");
    }
    
    /**
     * Deletes store "C" and creates it again with one record, so the store holds at most one save.
     * On any failure the store is deleted, so no partial save is left.
     */
    private void saveGame() {
        System.err.println("saveGame() - in");
        deleteSavedGame();
        try {
            GameScreen.gameStore = RecordStore.openRecordStore("C", true);
            final ByteArrayOutputStream os = new ByteArrayOutputStream();
            writeGameState(new DataOutputStream(os));
            GameScreen.gameStore.addRecord(os.toByteArray(), 0, os.toByteArray().length);
            GameScreen.gameStore.closeRecordStore();
        }
        catch (Exception ex2) {
            deleteSavedGame();
        }
        finally {
            if (GameScreen.gameStore != null) {
                try {
                    GameScreen.gameStore.closeRecordStore();
                }
                catch (Exception ex) {}
            }
        }
        System.err.println("saveGame() - out");
    }
    
    private static void deleteSavedGame() {
        System.err.println("deleteSavedGame(boolean) - in");
        try {
            RecordStore.deleteRecordStore("C");
        }
        catch (Exception ex) {
            System.err.println(ex.toString());
        }
        System.err.println("deleteSavedGame(boolean) - out");
    }
    
    /**
     * Resets the game through prepareGame, then overwrites the machine and player fields with the
     * saved values and enters state 6, skipping the welcome and help screens.
     */
    private void readGameState(final DataInputStream dataInputStream) throws IOException {
        System.err.println("loadGame(data) - in");
        this.prepareGame();
        GameScreen.machineState = dataInputStream.readByte();
        for (int i = 0; i < 3; ++i) {
            GameScreen.reelPositions[i] = dataInputStream.readInt();
        }
        for (int i = 0; i < 3; ++i) {
            for (int j = 0; j < 9; ++j) {
                GameScreen.reelSymbols[i][j] = dataInputStream.readInt();
            }
        }
        for (int i = 0; i < 3; ++i) {
            GameScreen.reelLocked[i] = dataInputStream.readBoolean();
        }
        GameScreen.playerMoney = dataInputStream.readInt();
        GameScreen.winnings = dataInputStream.readInt();
        GameScreen.currentBet = dataInputStream.readInt();
        GameScreen.state = 6;
        System.err.println("loadGame(data) - in");
    }
    
    /**
     * Starts a fresh game first, so a failed read still leaves a playable new game at the welcome
     * box; a successful read moves straight to play.
     */
    private void loadGame() {
        System.err.println("loadGame() - in");
        this.restartGame();
        try {
            GameScreen.gameStore = RecordStore.openRecordStore("C", false);
            final RecordEnumeration enumerateRecords = GameScreen.gameStore.enumerateRecords(null, null, false);
            final int nextRecordId = enumerateRecords.nextRecordId();
            final byte[] record = GameScreen.gameStore.getRecord(nextRecordId);
            this.readGameState(new DataInputStream(new ByteArrayInputStream(record)));
            GameScreen.gameStore.closeRecordStore();
        }
        catch (Exception ex2) {}
        finally {
            if (GameScreen.gameStore != null) {
                try {
                    GameScreen.gameStore.closeRecordStore();
                }
                catch (Exception ex) {}
            }
        }
        System.err.println("loadGame() - out");
    }
    
    /**
     * Returns true when store "C" exists and holds a record. Opening without create fails for a
     * missing store, which gives false. The handle is closed and dropped in either case.
     */
    private static boolean canLoadGame() {
        System.err.println("canLoadGame() - in");
        boolean b;
        try {
            GameScreen.gameStore = RecordStore.openRecordStore("C", false);
            final RecordEnumeration enumerateRecords = GameScreen.gameStore.enumerateRecords(null, null, false);
            b = enumerateRecords.numRecords() > 0;
            GameScreen.gameStore.closeRecordStore();
            GameScreen.gameStore = null;
            System.gc();
        }
        catch (Exception ex2) {
            b = false;
        }
        if (GameScreen.gameStore != null) {
            try {
                GameScreen.gameStore.closeRecordStore();
            }
            catch (Exception ex) {}
        }
        GameScreen.gameStore = null;
        System.gc();
        System.err.println("canLoadGame() - out");
        return b;
    }
    
    private void clearScores() {
        this.scoreNames.removeAllElements();
        this.scoreValues.removeAllElements();
    }
    
    /**
     * Seeds the table with five entries from 1000 to 20000, sorted highest first; readTopScores
     * replaces them when stored scores exist.
     */
    private void loadDefaultScores() {
        this.clearScores();
        this.addScore("brightreel", 1000);
        this.addScore("brightreel", 5000);
        this.addScore("brightreel", 10000);
        this.addScore("brightreel", 15000);
        this.addScore("brightreel", 20000);
        this.sortScores(this.scoreValues, this.scoreNames);
    }
    
    private void addScore(final String s, final int i) {
        this.scoreNames.addElement(s);
        this.scoreValues.addElement(new Integer(i));
    }
    
    /**
     * Swaps entries index and index2 in both parallel vectors, so each name stays with its score.
     */
    private static void swapScores(final Vector vector, final Vector vector2, final int index, final int index2) {
        final Integer n = (Integer)vector.elementAt(index);
        final Integer n2 = (Integer)vector.elementAt(index2);
        final String s = (String)vector2.elementAt(index);
        final String s2 = (String)vector2.elementAt(index2);
        vector.setElementAt(n2, index);
        vector2.setElementAt(s2, index);
        vector.setElementAt(n, index2);
        vector2.setElementAt(s, index2);
        System.gc();
    }
    
    /**
     * Sorts vector in descending order by comparing each position with every later one, swapping
     * vector2 alongside, then cuts both to 5 entries. Example: [1000, 5000, 20000] becomes [20000,
     * 1000, 5000] after i = 0 and [20000, 5000, 1000] after i = 1.
     */
    private void sortScores(final Vector vector, final Vector vector2) {
        for (int i = 0; i < vector.size() - 1; ++i) {
            for (int j = i + 1; j < vector.size(); ++j) {
                final Integer n = (Integer)vector.elementAt(i);
                if (((Integer)vector.elementAt(j)).intValue() > n.intValue()) {
                    swapScores(vector, vector2, i, j);
                }
            }
        }
        if (vector.size() > 5) {
            do {
                vector.removeElementAt(5);
                vector2.removeElementAt(5);
            } while (vector.size() > 5);
        }
    }
    
    /**
     * Replaces the default table with every record of store "B", each a UTF name followed by an
     * int score, then sorts and keeps the top five. The table is cleared only after the store
     * opens with records, so a missing or empty store keeps the defaults.
     */
    private void readTopScores() {
        System.err.println("Game.readTopScore() - in");
        RecordStore recordStore = null;
        ByteArrayInputStream byteArrayInputStream = null;
        DataInputStream dataInputStream = null;
        try {
            if ((recordStore = RecordStore.openRecordStore("B", false)).getNumRecords() > 0) {
                this.clearScores();
                try {
                    final RecordEnumeration enumerateRecords = recordStore.enumerateRecords(null, null, false);
                    do {
                        final byte[] record = recordStore.getRecord(enumerateRecords.nextRecordId());
                        byteArrayInputStream = new ByteArrayInputStream(record);
                        dataInputStream = new DataInputStream(byteArrayInputStream);
                        dataInputStream.reset();
                        this.addScore(dataInputStream.readUTF(), dataInputStream.readInt());
                        byteArrayInputStream = null;
                        dataInputStream = null;
                    } while (enumerateRecords.hasNextElement());
                    System.gc();
                    this.sortScores(this.scoreValues, this.scoreNames);
                }
                catch (RecordStoreNotOpenException ex4) {}
            }
        }
        catch (IOException ex) {}
        catch (RecordStoreException ex2) {}
        finally {
            if (dataInputStream != null) {
                try {
                    dataInputStream.close();
                }
                catch (IOException ex5) {}
            }
            if (byteArrayInputStream != null) {
                try {
                    byteArrayInputStream.close();
                }
                catch (IOException ex6) {}
            }
            if (recordStore != null) {
                try {
                    recordStore.closeRecordStore();
                }
                catch (RecordStoreException ex3) {}
            }
        }
        System.err.println("Game.readTopScore() - out");
    }
    
    /**
     * Sets every element to null so the objects it referred to can be collected.
     */
    private static void clearArray(final Object[] array) {
        for (int i = 0; i < array.length; ++i) {
            array[i] = null;
        }
    }
    
    /**
     * Marks every slot with -1979, the free-slot value that particleX uses.
     */
    private static void fillInvalid(final int[] array) {
        for (int length = array.length, i = 0; i < length; ++i) {
            array[i] = -1979;
        }
    }
    
    /**
     * Returns the index of the first element equal to n, or -1979 when there is none. Each reel
     * strip is a permutation of 0 to 8, so looking up a symbol from rollBonus (1 to 8) in a strip
     * finds it.
     */
    private static int indexOfValue(final int[] array, final int n) {
        for (int length = array.length, i = 0; i < length; ++i) {
            if (array[i] == n) {
                return i;
            }
        }
        return -1979;
    }
    
    private static void swapInts(final int[] array, final int n, final int n2) {
        final int n3 = array[n];
        array[n] = array[n2];
        array[n2] = n3;
    }
    
    private static void runGc() {
        System.gc();
    }
    
    /**
     * Loads a resource image, collecting garbage before and after. Any error, including running
     * out of memory, is printed and gives null.
     */
    private static Image loadImage(final String str) {
        System.err.println("  createImage(" + str + ")");
        Image createImage = null;
        runGc();
        try {
            createImage = Image.createImage(str);
        }
        catch (Throwable t) {
            System.err.println(t.toString());
        }
        runGc();
        System.err.println("  createImage(" + str + ") - DONE!");
        return createImage;
    }
    
    /**
     * Cuts an image into n columns and n2 rows of equal frames, each the image size divided by the
     * counts; a 120-pixel strip in 12 columns gives 10-pixel frames. A null image or a size the
     * Sprite constructor rejects gives null.
     */
    private static Sprite createSprite(final Image image, final int n, final int n2) {
        Sprite sprite;
        try {
            final int n3 = image.getWidth() / n;
            final int n4 = image.getHeight() / n2;
            sprite = new Sprite(image, n3, n4);
        }
        catch (Exception ex) {
            sprite = null;
            System.err.println("createSprite failed : " + ex.toString());
            System.err.println("resImage : " + image);
            System.err.println("slicesX : " + n);
            System.err.println("slicesY : " + n2);
        }
        return sprite;
    }
    
    /**
     * Breaks text into lines at most n pixels wide, splitting at spaces. Each word adds its width
     * plus a fixed 7 for the space. A line ends when the next word would pass n, or at a word that
     * is exactly "\n", which starts a new line. Example: with n 100 and three 40-pixel words, the
     * sums are 40 and then 47 + 40 = 87, but 94 + 40 = 134 exceeds 100, so the third word starts
     * line two. Lines keep their trailing space, and blank lines are dropped.
     */
    private static Vector wrapText(final String text, final int n) {
        final Vector vector = new Vector();
        // The appended space lets the loop find the last word, since the loop only takes text that
        // ends in a space.
        final String string = text.concat(" ");
        int stringWidth = 0;
        int n3 = 0;
        int n4 = 0;
        int index;
        while ((index = string.indexOf(" ", n3)) != -1) {
            final int stringWidth2 = GameScreen.font.stringWidth(string.substring(n3, index));
            if (stringWidth + stringWidth2 > n || string.substring(n3, index).equals("\n")) {
                if (!string.substring(n4, n3).trim().equals("")) {
                    vector.addElement(string.substring(n4, n3));
                }
                if (string.substring(n3, index).equals("\n")) {
                    n4 = index;
                }
                else {
                    n4 = n3;
                }
                stringWidth = 0;
            }
            n3 = index + 1;
            stringWidth += stringWidth2 + 7;
        }
        if (!string.substring(n4, n3).trim().equals("")) {
            vector.addElement(string.substring(n4, n3));
        }
        return vector;
    }
    
    /**
     * Reads a whole text resource into textBuffer one char at a time, then replaces it with
     * decodeUtf8 of that text's getBytes(). Returns false if reading failed; the buffer is still
     * decoded in that case. Callers here ignore the result and use textBuffer.
     */
    private boolean loadTextResource(final String str) {
        System.err.println("loadTextResource() - in");
        boolean b = false;
        GameScreen.textBuffer.setLength(0);
        try {
            final InputStream resourceAsStream = this.getClass().getResourceAsStream(str);
            final InputStreamReader inputStreamReader = new InputStreamReader(resourceAsStream);
            for (int read = inputStreamReader.read(); read != -1; read = inputStreamReader.read()) {
                GameScreen.textBuffer.append((char)read);
            }
            inputStreamReader.close();
            b = true;
            runGc();
        }
        catch (Exception ex) {}
        final String decodeUtf8 = decodeUtf8(GameScreen.textBuffer.toString().getBytes());
        GameScreen.textBuffer.setLength(0);
        GameScreen.textBuffer.append(decodeUtf8);
        runGc();
        System.err.println("loadTextResource() - out");
        return b;
    }
    
    /**
     * Replaces every occurrence of pattern, scanning left to right over the text not yet copied,
     * so inserted text is never scanned again. Example: replacing "[bonus]" with "40" in "win
     * [bonus] or [bonus]" gives "win 40 or 40".
     */
    private static String replaceAll(String s, final String pattern, final String str) {
        final StringBuffer sb = new StringBuffer();
        int index;
        while ((index = s.indexOf(pattern)) != -1) {
            sb.append(s.substring(0, index)).append(str);
            s = s.substring(index + pattern.length());
        }
        sb.append(s);
        return sb.toString();
    }
    
    /**
     * Returns -(n - 1) to n - 1, because the remainder keeps the sign of nextInt(); the screen
     * shake uses this to move in both directions. Example: randomInt(4) lies between -3 and 3.
     */
    private static int randomInt(final int n) {
        return GameScreen.random.nextInt() % n;
    }
    
    /**
     * Returns 0 to a - 1: the remainder lies between -(a - 1) and a - 1 before Math.abs is
     * applied.
     */
    private static int randomBelow(final int a) {
        return Math.abs(GameScreen.random.nextInt() % a);
    }
    
    /**
     * Player callback: marks a sound slot busy when its player starts and free at end of media;
     * playSound checks these flags before starting another sound.
     */
    public final void playerUpdate(final Player player, final String s, final Object o) {
        if (s == PlayerListener.STARTED) {
            for (int i = 0; i < 2; ++i) {
                if (player == this.soundPlayers[i]) {
                    this.soundBusy[i] = true;
                    System.err.println("player[" + i + "] busy");
                }
            }
        }
        if (s == PlayerListener.END_OF_MEDIA) {
            for (int j = 0; j < 2; ++j) {
                if (player == this.soundPlayers[j]) {
                    this.soundBusy[j] = false;
                    System.err.println("player[" + j + "] done");
                }
            }
        }
    }
    
    /**
     * Plays sound n in slot index. It does nothing when effects are off, or when any slot is busy
     * and the new priority is not above the last one; every call passes priority 0, so a busy
     * sound is never cut off. A slot rewinds and reuses its player for the same path and replaces
     * the player for a new path. Slot 0 is shared by sounds 0, 1 and 2, so switching among them
     * rebuilds that player.
     */
    private void playSound(final int index, final int n, final int soundPriority) {
        if (!GameScreen.sfxEnabled) {
            return;
        }
        System.err.println("playSound() - in");
        final String soundPath = getSoundPath(n);
        try {
            for (int i = 0; i < 2; ++i) {
                if (this.soundPlayers[i] != null && this.soundBusy[i] && soundPriority <= this.soundPriority) {
                    return;
                }
            }
            // Paths are compared by reference. getSoundPath returns the same string literals each
            // time, and equal literals are one shared object, so a repeated sound matches.
            if (this.soundNames[index] != soundPath) {
                System.err.println("assigning to sound slot...");
                if (this.soundPlayers[index] != null) {
                    stopPlayer(this.soundPlayers[index]);
                    closePlayer(this.soundPlayers[index]);
                    this.soundPlayers[index] = null;
                }
            }
            if (this.soundPlayers[index] == null) {
                System.err.println("creating new sound player...");
                final InputStream resourceAsStream = this.getClass().getResourceAsStream(soundPath);
                this.soundNames[index] = soundPath;
                this.soundPlayers[index] = Manager.createPlayer(resourceAsStream, "audio/x-wav");
                this.soundPlayers[index].addPlayerListener(this);
                this.soundPlayers[index].realize();
                this.soundPlayers[index].prefetch();
            }
            else {
                stopPlayer(this.soundPlayers[index]);
                this.soundPlayers[index].setMediaTime(0L);
            }
            ((VolumeControl)this.soundPlayers[index].getControl("VolumeControl")).setLevel(GameScreen.sfxVolume);
            this.soundPlayers[index].start();
            this.soundPriority = soundPriority;
        }
        catch (Exception ex) {
            System.err.println("playSound Exception ...");
            System.err.println(ex.toString());
        }
        System.err.println("playSound() - out");
    }
    
    /**
     * Replaces any current song with a MIDI player for resource str; loopCount -1 repeats until
     * stopped and 1 plays once. Does nothing while music is off, and errors are printed.
     */
    private void playSong(final String str, final int loopCount) {
        if (!GameScreen.musicEnabled) {
            return;
        }
        System.err.println("playSong() - in");
        this.stopSong();
        try {
            final InputStream resourceAsStream = this.getClass().getResourceAsStream(str);
            this.songPlayer = Manager.createPlayer(resourceAsStream, "audio/midi");
            this.songPlayer.realize();
            this.songPlayer.prefetch();
            this.setSongVolume(GameScreen.musicVolume);
            this.songPlayer.setLoopCount(loopCount);
            this.songPlayer.start();
        }
        catch (Exception ex) {
            System.err.println(ex.toString());
        }
        System.err.println("playSong() - out");
    }
    
    /**
     * Sets the music volume, 0 to 100, on the current song if there is one; the options screen
     * calls this on each step.
     */
    private void setSongVolume(final int level) {
        if (this.songPlayer != null) {
            ((VolumeControl)this.songPlayer.getControl("VolumeControl")).setLevel(level);
        }
    }
    
    private boolean isSongPlaying() {
        if (this.songPlayer == null) {
            return false;
        }
        // Checking the bits of STARTED also accepts any state that has those bits set.
        if ((this.songPlayer.getState() & Player.STARTED) == Player.STARTED) {
            return true;
        }
        return false;
    }
    
    /**
     * Vibrates for n milliseconds at level 100 through the vendor DeviceControl API when vibration
     * is on; errors are ignored. Example: a triple of symbol 5 vibrates for 500 ms.
     */
    private static void vibrate(final int n) {
        if (GameScreen.vibrationEnabled) {
            try {
                DeviceControl.startVibra(100, n);
            }
            catch (Exception ex) {}
        }
    }
    
    /**
     * Stops, frees and closes the song player and clears the reference, so isSongPlaying reports
     * false and the next playSong starts from scratch; errors are ignored.
     */
    public final void stopSong() {
        try {
            if (this.songPlayer != null) {
                this.songPlayer.stop();
                this.songPlayer.deallocate();
                this.songPlayer.close();
                this.songPlayer = null;
                runGc();
            }
        }
        catch (Exception ex) {}
    }
    
    /**
     * Stops a started player, then loops until its state leaves STARTED, so the caller can rewind
     * or close it afterwards.
     */
    private static void stopPlayer(final Player player) {
        if (player != null) {
            if (player.getState() == Player.STARTED) {
                try {
                    player.stop();
                }
                catch (Exception ex) {
                    System.err.println(ex);
                }
            }
            while (player.getState() == Player.STARTED) {}
        }
    }
    
    private static void closePlayer(final Player player) {
        player.close();
    }
    
    /**
     * Builds the Menu screen. Its height is the largest multiple of lineHeight not above 202,
     * centred vertically; lineHeight 14 gives 14 * 14 = 196 at y (320 - 196) / 2 = 62. The soft
     * key codes -6 and -7 are passed in, and the title, list, input and button positions and the
     * box colours are set afterwards from the margin and font height.
     */
    private void createMenu() {
        this.menuWidth = 240 - 2 * this.menuMargin;
        final int menuHeight = 202 / GameScreen.lineHeight * GameScreen.lineHeight;
        this.menu = new Menu("xmasMachine", this, GameScreen.font, -6, -7, 1, this.menuMargin, (320 - menuHeight) / 2, this.menuWidth, menuHeight, this.getWidth(), this.getHeight());
        this.menu.setTitleY(this.menuMargin + 2);
        this.menu.setListY(this.menu.titleY + GameScreen.lineHeight + 3 + 1);
        this.menu.setInputY(this.menuMargin + 2);
        this.menu.setButtonsY(this.menu.inputY + (this.getBorderWidth() << 1) + GameScreen.font.getHeight() + 2);
        this.menu.textColor = 16777215;
        this.menu.selectedTextColor = 16777215;
        this.menu.boxX = this.menuMargin + 10;
        this.menu.boxY = 320 - menuHeight + 3 * GameScreen.font.getHeight() + GameScreen.lineHeight + 3;
        this.menu.boxWidth = this.menuWidth - 20;
        this.menu.boxColor = 2829099;
    }
    
    /**
     * Draws the background and a titled panel sized to the Menu area plus a title band, centred
     * above one soft-key row. It leaves white as the colour and the clip at the full screen.
     */
    public final void paintHighScorePanel(final Graphics graphics) {
        final int n = 202 / GameScreen.lineHeight * GameScreen.lineHeight + 4;
        final int n3 = 4 + (GameScreen.lineHeight + 4);
        final int n4 = n + n3;
        final int n5 = (320 - n4 - (GameScreen.lineHeight + 2)) / 2;
        this.paintBackground(graphics);
        this.drawPanel(graphics, this.loadStringResource("47"), true, false, this.menuMargin, n5, this.menuWidth, n4);
        graphics.setColor(16777215);
        graphics.setClip(0, 0, 240, 320);
    }
    
    /**
     * Fills a dark box with a gray outline 15 pixels narrower than width, then selects white for
     * the text drawn next.
     */
    public final void drawFrame(final Graphics graphics, final int x, final int y, final int width, final int height) {
        graphics.setColor(2829099);
        graphics.fillRect(x + 1, y + 2, width - 16, height - 3);
        graphics.setColor(5987163);
        graphics.drawRect(x, y + 1, width - 15, height - 2);
        graphics.setColor(16777215);
    }
    
    public final void drawLeftSoftKey(final Graphics graphics, final String s) {
        this.drawSoftKey(graphics, s, true);
    }
    
    public final void drawRightSoftKey(final Graphics graphics, final String s) {
        this.drawSoftKey(graphics, s, false);
    }
    
    /**
     * Fills a button: dark when b2, a second colour when only b, black otherwise; b2 also adds
     * white lines at top and bottom. The colour left set is for the caller's label: white when b
     * or b2, gray otherwise.
     */
    public final void drawPlainButton(final Graphics graphics, final int n, final int n2, final int width, final int height, final boolean b, final boolean b2) {
        if (b2) {
            graphics.setColor(2829099);
        }
        else if (b) {
            graphics.setColor(2976100);
        }
        else {
            graphics.setColor(0);
        }
        graphics.fillRect(n, n2, width, height - 3);
        if (b2) {
            graphics.setColor(16777215);
            graphics.drawLine(n, n2, n + width, n2);
            graphics.drawLine(n, n2 + height - 3, n + width, n2 + height - 3);
        }
        if (b || b2) {
            graphics.setColor(16777215);
        }
        else {
            graphics.setColor(5987163);
        }
    }
    
    /**
     * Fixed layout spacings of 3 pixels each.
     */
    public final int getBorderWidth() {
        return 3;
    }
    
    public final int getPaddingX() {
        return 3;
    }
    
    public final int getItemSpacing() {
        return 3;
    }
    
    /**
     * Maps index 0 to 12 to string-table keys, mostly in descending key order; any other index
     * gives null. Lookups go through getText, so each key's value is read from /s.b only once.
     */
    public final String getOptionLabel(final int n) {
        switch (n) {
            case 0: {
                return this.getText("29");
            }
            case 1: {
                return this.getText("28");
            }
            case 2: {
                return this.getText("27");
            }
            case 3: {
                return this.getText("26");
            }
            case 4: {
                return this.getText("25");
            }
            case 5: {
                return this.getText("24");
            }
            case 6: {
                return this.getText("23");
            }
            case 7: {
                return this.getText("22");
            }
            case 8: {
                return this.getText("21");
            }
            case 9: {
                return this.getText("20");
            }
            case 10: {
                return this.getText("44");
            }
            case 11: {
                return this.getText("19");
            }
            case 12: {
                return this.getText("18");
            }
            default: {
                return null;
            }
        }
    }
    
    /**
     * Returns from the Menu screen: makes this canvas current, drops the menu and shows the main
     * menu with item 4 selected, the item that opens the Menu in onSelectMainMenu.
     */
    public final void openMainMenu() {
        Display.getDisplay(MainMidlet.instance).setCurrent(this);
        this.menu = null;
        runGc();
        GameScreen.menuSelection = 4;
        this.showMainMenu();
    }
    
    private static void resetMinigame() {
        GameScreen.minigameType = -1979;
    }
    
    /**
     * Starts minigame type 0, 1 or 2 unless one is already running. It rolls minigameAttempts from
     * 2 to 11 along with the type's target, reward and penalty, fills the placeholders in
     * /q<type>.d, pages the text and asks for the offer screen (27) through pendingState.
     */
    private void startMinigame(final int minigameType) {
        if (GameScreen.minigameType != -1979) {
            return;
        }
        GameScreen.minigameType = minigameType;
        GameScreen.minigameWon = false;
        this.wrappedLines = null;
        System.gc();
        this.loadTextResource("/q" + GameScreen.minigameType + ".d");
        GameScreen.attemptsUsed = 0;
        GameScreen.matchCount = 0;
        GameScreen.minigameMoney = 0;
        GameScreen.fruitHits = -1;
        GameScreen.minigameAttempts = randomBelow(10) + 2;
        GameScreen.countToWin = 0;
        GameScreen.moneyToWin = 0;
        GameScreen.fruitIndex = 0;
        GameScreen.bonusAmount = 0;
        GameScreen.lostMoneyAmount = 0;
        switch (GameScreen.minigameType) {
            case 0: {
                // Type 0: the chosen symbol must appear countToWin times on reels that spun.
                // Example: 6 attempts give countToWin 1 to 3; with 2, a balance of 500 (so
                // computeBetDown is 15) and a random 3, the bonus is 2 * 2 * 18 = 72 and the
                // penalty 72 / 3 = 24 or 72 / 4 = 18.
                GameScreen.countToWin = randomBelow(GameScreen.minigameAttempts / 2) + 1;
                GameScreen.fruitIndex = randomBelow(9);
                GameScreen.bonusAmount = 2 * GameScreen.countToWin * (computeBetDown() + randomBelow(5));
                GameScreen.lostMoneyAmount = GameScreen.bonusAmount / (randomBelow(2) + 3);
                break;
            }
            case 1: {
                // Type 1: payouts must add up to moneyToWin. Example: 4 attempts and a random 2
                // give 5 * 4 * 3 = 60, a bonus of 120 or 180, and a penalty of a quarter or a
                // fifth of the bonus.
                GameScreen.moneyToWin = getMinBet() * GameScreen.minigameAttempts * (randomBelow(10) + 1);
                GameScreen.bonusAmount = (randomBelow(2) + 2) * GameScreen.moneyToWin;
                GameScreen.lostMoneyAmount = GameScreen.bonusAmount / (randomBelow(2) + 4);
                break;
            }
            case 2: {
                // Type 2: a triple of the chosen symbol wins. Example: symbol 3 (value 12) at a
                // balance of 500 gives a bonus of 3 * 15 * 12 = 540 and a penalty of 540 / 15 = 36
                // or 540 / 16 = 33.
                GameScreen.fruitIndex = randomBelow(9);
                GameScreen.bonusAmount = 3 * computeBetDown() * getFruitValue(GameScreen.fruitIndex);
                GameScreen.lostMoneyAmount = GameScreen.bonusAmount / (randomBelow(2) + computeBetDown());
                break;
            }
            default:
                break;
        }
        // The penalty is at least 1, so losing a minigame costs something.
        if (GameScreen.lostMoneyAmount <= 0) {
            GameScreen.lostMoneyAmount = 1;
        }
        String text = GameScreen.textBuffer.toString();
        text = replaceAll(text, "[attempts]", GameScreen.minigameAttempts + "");
        text = replaceAll(text, "[countToWin]", GameScreen.countToWin + "");
        text = replaceAll(text, "[moneyToWin]", GameScreen.moneyToWin + "");
        text = replaceAll(text, "[fruitName]", this.getFruitName(GameScreen.fruitIndex));
        text = replaceAll(text, "[bonus]", GameScreen.bonusAmount + "");
        text = replaceAll(text, "[lostMoney]", GameScreen.lostMoneyAmount + "");
        GameScreen.textBuffer.setLength(0);
        GameScreen.textBuffer.append(text);
        final int n = GameScreen.lineHeight + 1;
        final int n2 = 2 * GameScreen.sprites[3].getWidth();
        // One line fewer than the instructions and help pages.
        this.linesPerPage = (320 - (GameScreen.sprites[3].getHeight() + 2 * n) - (GameScreen.lineHeight + GameScreen.sprites[3].getHeight() + 4)) / n - 1;
        this.wrappedLines = wrapText(GameScreen.textBuffer.toString(), 234 - n2);
        this.pageCount = this.wrappedLines.size() / this.linesPerPage + ((this.wrappedLines.size() % this.linesPerPage > 0) ? 1 : 0);
        this.pageIndex = 0;
        GameScreen.pendingState = 27;
    }
    
    /**
     * Ends any minigame; isMinigameActive then reports false and checkMinigameAfterAttempt returns
     * at once.
     */
    private static void endMinigame() {
        GameScreen.minigameType = -1979;
    }
    
    private static boolean isMinigameActive() {
        if (GameScreen.minigameType != -1979) {
            return true;
        }
        return false;
    }
    
    /**
     * Type 0 progress: counts one stopped reel showing the chosen symbol.
     */
    private static void recordHitCount(final int n) {
        if (GameScreen.minigameType == 0 && GameScreen.fruitIndex == n) {
            ++GameScreen.matchCount;
        }
    }
    
    /**
     * Type 1 progress: adds one round's payout.
     */
    private static void addMinigameTwoPoints(final int n) {
        if (GameScreen.minigameType == 1) {
            GameScreen.minigameMoney += n;
        }
    }
    
    /**
     * Type 2 progress: a triple of the chosen symbol sets fruitHits to fruitIndex, which meets the
     * win test fruitHits >= fruitIndex; fruitHits starts at -1, so no round wins before that.
     */
    private static void setMinigameThreeMatch(final int n) {
        if (GameScreen.minigameType == 2 && GameScreen.fruitIndex == n) {
            GameScreen.fruitHits = n;
        }
    }
    
    /**
     * The reward when won, otherwise the penalty as a negative amount for the payout transfer.
     */
    private static int getMinigamePayout() {
        if (GameScreen.minigameWon) {
            return GameScreen.bonusAmount;
        }
        return -GameScreen.lostMoneyAmount;
    }
    
    /**
     * Called at the end of each round; counts one attempt and checks the type's goal. When the
     * goal is met or the attempts run out, it loads /aw.d if won or /al.d if lost, fills in the
     * amounts, pages the text and asks for state 29.
     */
    private void checkMinigameAfterAttempt() {
        System.err.println("minigameCheckAfterAttemp - in");
        if (GameScreen.minigameType == -1979) {
            return;
        }
        ++GameScreen.attemptsUsed;
        if (GameScreen.minigameType == 0 && GameScreen.matchCount >= GameScreen.countToWin) {
            GameScreen.minigameWon = true;
        }
        if (GameScreen.minigameType == 1 && GameScreen.minigameMoney >= GameScreen.moneyToWin) {
            GameScreen.minigameWon = true;
        }
        if (GameScreen.minigameType == 2 && GameScreen.fruitHits >= GameScreen.fruitIndex) {
            GameScreen.minigameWon = true;
        }
        if (GameScreen.attemptsUsed < GameScreen.minigameAttempts && !GameScreen.minigameWon) {
            return;
        }
        this.wrappedLines = null;
        System.gc();
        if (GameScreen.minigameWon) {
            this.loadTextResource("/aw.d");
        }
        else {
            this.loadTextResource("/al.d");
        }
        String text = replaceAll(GameScreen.textBuffer.toString(), "[bonus]", GameScreen.bonusAmount + "");
        text = replaceAll(text, "[lostMoney]", GameScreen.lostMoneyAmount + "");
        GameScreen.textBuffer.setLength(0);
        GameScreen.textBuffer.append(text);
        final int n = GameScreen.lineHeight + 1;
        final int n2 = 2 * GameScreen.sprites[3].getWidth();
        this.linesPerPage = (320 - (GameScreen.sprites[3].getHeight() + 2 * n) - (GameScreen.lineHeight + GameScreen.sprites[3].getHeight() + 4)) / n - 1;
        this.wrappedLines = wrapText(GameScreen.textBuffer.toString(), 234 - n2);
        this.pageCount = this.wrappedLines.size() / this.linesPerPage + ((this.wrappedLines.size() % this.linesPerPage > 0) ? 1 : 0);
        this.pageIndex = 0;
        GameScreen.pendingState = 29;
        System.err.println("minigameCheckAfterAttemp - out");
    }
    
    /**
     * Draws the current minigame text page in a titled panel; when more pages follow, sprite 5
     * frame 0 is drawn centred under the panel.
     */
    private void paintMinigameText(final Graphics graphics) {
        System.err.println("paintMinigameText - in");
        final int pageIndex = this.pageIndex * this.linesPerPage;
        final int size = this.wrappedLines.size();
        final int n = GameScreen.lineHeight + 1;
        final int n2 = size - pageIndex;
        final int n4 = GameScreen.sprites[3].getHeight() + 2;
        final int n6 = GameScreen.sprites[3].getWidth() + 2;
        int n7 = this.linesPerPage * n + 2;
        if (n2 < this.linesPerPage) {
            n7 = n2 * n;
        }
        final int n8 = n7 + 4;
        final int n10 = 4 + (GameScreen.lineHeight + 4);
        final int n11 = n8 + n10;
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);
        graphics.fillRect(n6, n4, 240 - 2 * n6, n11);
        this.drawPanel(graphics, this.loadStringResource("16"), true, false, n6, n4, 240 - 2 * n6, n11);
        graphics.setClip(n6, 0, 240 - 2 * n6, 320);
        graphics.setColor(16777215);
        for (int i = pageIndex; i < size && i < pageIndex + this.linesPerPage; ++i) {
            drawCenteredString((String)this.wrappedLines.elementAt(i), n4 + n10 + (i - pageIndex) * n, graphics);
        }
        if (this.pageIndex + 1 < this.pageCount) {
            GameScreen.sprites[5].setFrame(0);
            GameScreen.sprites[5].setPosition((240 - GameScreen.sprites[5].getWidth()) / 2, n4 + n11);
            GameScreen.sprites[5].paint(graphics);
        }
        System.err.println("paintMinigameText - out");
    }
    
    /**
     * Offer screen: the rules text with accept on the left soft key and decline on the right,
     * matching handleKeyPressed state 27.
     */
    private void paintMinigameOffer(final Graphics graphics) {
        this.paintMinigameText(graphics);
        GameScreen.textBuffer.setLength(0);
        GameScreen.textBuffer.append(this.loadStringResource("55"));
        this.drawSoftKey(graphics, GameScreen.textBuffer.toString(), true);
        GameScreen.textBuffer.setLength(0);
        GameScreen.textBuffer.append(this.loadStringResource("56"));
        this.drawSoftKey(graphics, GameScreen.textBuffer.toString(), false);
    }
    
    /**
     * Result screen: the outcome text with a single right soft key, which handleKeyPressed state
     * 29 reads.
     */
    private void paintMinigameResult(final Graphics graphics) {
        this.paintMinigameText(graphics);
        GameScreen.textBuffer.setLength(0);
        GameScreen.textBuffer.append(this.loadStringResource("33"));
        this.drawSoftKey(graphics, GameScreen.textBuffer.toString(), false);
    }
    
    /**
     * Caches the reel symbol and bonus border sizes from the sprites and hides the bonus panel; it
     * must run after the sprites exist.
     */
    private static void initReelSize() {
        GameScreen.reelSymbolWidth = GameScreen.sprites[1].getWidth();
        GameScreen.reelSymbolHeight = GameScreen.sprites[1].getHeight();
        GameScreen.cornerWidth = GameScreen.sprites[8].getWidth();
        GameScreen.cornerHeight = GameScreen.sprites[8].getHeight();
        GameScreen.bonusState = 0;
        GameScreen.highlightIndex = -1;
    }
    
    /**
     * Starts sliding the bonus panel in from the left. With a symbol, it shows one row for that
     * symbol near the bottom with the highlight cycling. With -1979, it shows the whole paytable
     * from y 20 to 300 and switches to state 26 for scrolling. It does nothing while the panel is
     * fully shown.
     */
    private static void showBonusPanel(final int highlightFruit) {
        if (GameScreen.bonusState == 1) {
            return;
        }
        GameScreen.highlightFruit = highlightFruit;
        GameScreen.scrollY = 0;
        GameScreen.frameCount = 3;
        // The width fits one row: a 10-pixel margin, three symbols overlapping by half a width, a
        // half-width gap, three multiplier digits, 10 pixels and the right border. Example: symbol
        // 30, digit 8 and border 6 give 10 + 30 + 30 + 15 + 24 + 10 + 6 = 125.
        GameScreen.slideWidth = 10 + (GameScreen.frameCount - 1) * (GameScreen.reelSymbolWidth / 2) + GameScreen.reelSymbolWidth + GameScreen.reelSymbolWidth / 2 + GameScreen.digitWidth * 3 + 10 + GameScreen.cornerWidth;
        GameScreen.slidingIn = true;
        GameScreen.slideX = -GameScreen.slideWidth;
        if (GameScreen.highlightFruit != -1979) {
            GameScreen.boxHeight = GameScreen.reelSymbolHeight + 2 * GameScreen.cornerHeight;
            GameScreen.scrollMax = GameScreen.boxHeight;
            GameScreen.slideY = 315 - GameScreen.boxHeight;
            GameScreen.highlightIndex = 0;
        }
        else {
            GameScreen.slideY = 20;
            GameScreen.boxHeight = 320 - 2 * GameScreen.slideY;
            // The scrolling paytable holds nine symbol rows plus frameCount - 2 extra rows for the
            // symbol-0 multipliers, so 10 rows fit exactly when frameCount is 3.
            GameScreen.scrollMax = 10 * GameScreen.reelSymbolHeight;
            GameScreen.highlightIndex = -1;
            GameScreen.state = 26;
        }
        GameScreen.bonusState = 2;
        GameScreen.highlightTimer = 160;
    }
    
    /**
     * Starts sliding the panel out; updateBonusPanel finishes at bonusState 0.
     */
    private static void hideBonusPanel() {
        if (GameScreen.bonusState == 0) {
            return;
        }
        GameScreen.slidingIn = false;
        GameScreen.bonusState = 2;
    }
    
    /**
     * True while the panel is sliding or fully shown; pending screens and new rounds wait until it
     * is false.
     */
    private static boolean isBonusPanelShown() {
        if (GameScreen.bonusState != 1 && GameScreen.bonusState != 2) {
            return false;
        }
        return true;
    }
    
    /**
     * Per tick, it cycles the highlighted copy every 160 ms, then moves a sliding panel 20 pixels.
     * Sliding in stops at x 0 with bonusState 1; sliding out stops at -slideWidth with bonusState
     * 0 and turns paytable state 26 back into 6. Example: a width of 125 takes 7 ticks to come in,
     * from -125 to -5, then 15, which is clamped to 0.
     */
    private static void updateBonusPanel() {
        if (GameScreen.bonusState == 0) {
            return;
        }
        GameScreen.highlightTimer -= 40;
        // 160 is a multiple of 40, so the timer reaches exactly 0 and this test matches.
        if (GameScreen.highlightIndex >= 0 && GameScreen.highlightTimer == 0) {
            GameScreen.highlightIndex = (GameScreen.highlightIndex + 1) % GameScreen.frameCount;
            GameScreen.highlightTimer = 160;
        }
        if (GameScreen.bonusState != 2) {
            return;
        }
        if (GameScreen.slidingIn) {
            GameScreen.slideX += GameScreen.slideSpeed;
            if (GameScreen.slideX >= 0) {
                GameScreen.slideX = 0;
                GameScreen.bonusState = 1;
                return;
            }
        }
        else {
            GameScreen.slideX -= GameScreen.slideSpeed;
            if (GameScreen.slideX <= -GameScreen.slideWidth) {
                GameScreen.slideX = -GameScreen.slideWidth;
                GameScreen.bonusState = 0;
                if (GameScreen.state == 26) {
                    GameScreen.state = 6;
                }
            }
        }
    }
    
    /**
     * Draws one paytable row at (n, n2): n4 copies of symbol n3, each half a symbol to the right
     * of the last, with the copy at highlightIndex in the highlighted sprite. Then "x" and
     * multiplier n5 follow after room for frameCount copies, centred vertically on the symbols.
     */
    private void drawBonusPanelRow(final Graphics graphics, final int n, final int n2, final int n3, final int n4, final int n5) {
        final int n6 = GameScreen.reelSymbolWidth / 2;
        for (int i = 0; i < n4; ++i) {
            if (i == GameScreen.highlightIndex) {
                GameScreen.sprites[2].setFrame(n3);
                GameScreen.sprites[2].setPosition(n + i * n6, n2);
                GameScreen.sprites[2].paint(graphics);
            }
            else {
                GameScreen.sprites[1].setFrame(n3);
                GameScreen.sprites[1].setPosition(n + i * n6, n2);
                GameScreen.sprites[1].paint(graphics);
            }
        }
        GameScreen.textBuffer.setLength(0);
        GameScreen.textBuffer.append("x" + n5);
        drawNumber(GameScreen.textBuffer.toString(), n + (GameScreen.frameCount - 1) * n6 + GameScreen.reelSymbolWidth + n6, n2 + (GameScreen.reelSymbolHeight - GameScreen.digitHeight) / 2, graphics);
    }
    
    /**
     * Draws the panel: the tiled top, bottom, right edge and fill from sprite 8, the two right
     * corners, the scroll markers, and then the rows, clipped to the inner area. The left side
     * gets no border pieces.
     */
    private void drawBonusPanel(final Graphics graphics) {
        fillTiled(graphics, 8, 0, GameScreen.slideX, GameScreen.slideY, GameScreen.slideWidth - GameScreen.cornerWidth, GameScreen.cornerHeight);
        fillTiled(graphics, 8, 4, GameScreen.slideX, GameScreen.slideY + GameScreen.boxHeight - GameScreen.cornerHeight, GameScreen.slideWidth - GameScreen.cornerWidth, GameScreen.cornerHeight);
        fillTiled(graphics, 8, 2, GameScreen.slideX + GameScreen.slideWidth - GameScreen.cornerWidth, GameScreen.slideY + GameScreen.cornerHeight, GameScreen.cornerWidth, GameScreen.boxHeight - 2 * GameScreen.cornerHeight);
        fillTiled(graphics, 8, 5, GameScreen.slideX, GameScreen.slideY + GameScreen.cornerHeight, GameScreen.slideWidth - GameScreen.cornerWidth, GameScreen.boxHeight - 2 * GameScreen.cornerHeight);
        GameScreen.sprites[8].setFrame(1);
        GameScreen.sprites[8].setPosition(GameScreen.slideX + GameScreen.slideWidth - GameScreen.cornerWidth, GameScreen.slideY);
        GameScreen.sprites[8].paint(graphics);
        GameScreen.sprites[8].setFrame(3);
        GameScreen.sprites[8].setPosition(GameScreen.slideX + GameScreen.slideWidth - GameScreen.cornerWidth, GameScreen.slideY + GameScreen.boxHeight - GameScreen.cornerHeight);
        GameScreen.sprites[8].paint(graphics);
        if (GameScreen.scrollY > 0) {
            GameScreen.sprites[5].setFrame(1);
            GameScreen.sprites[5].setPosition(GameScreen.slideX + (GameScreen.slideWidth - GameScreen.sprites[5].getWidth()) / 2, GameScreen.slideY + GameScreen.cornerHeight / 2);
            GameScreen.sprites[5].paint(graphics);
        }
        if (GameScreen.scrollMax > GameScreen.boxHeight && GameScreen.scrollY < GameScreen.scrollMax - (GameScreen.boxHeight - 2 * GameScreen.cornerHeight)) {
            GameScreen.sprites[5].setFrame(0);
            GameScreen.sprites[5].setPosition(GameScreen.slideX + (GameScreen.slideWidth - GameScreen.sprites[5].getWidth()) / 2, GameScreen.slideY + GameScreen.boxHeight - GameScreen.cornerHeight + GameScreen.cornerHeight / 3);
            GameScreen.sprites[5].paint(graphics);
        }
        graphics.setClip(GameScreen.slideX, GameScreen.slideY + GameScreen.cornerHeight, GameScreen.slideWidth - GameScreen.cornerWidth, GameScreen.boxHeight - 2 * GameScreen.cornerHeight);
        if (GameScreen.highlightFruit != -1979) {
            this.drawBonusPanelRow(graphics, GameScreen.slideX + 10, GameScreen.slideY + GameScreen.cornerHeight, GameScreen.highlightFruit, GameScreen.frameCount, getFruitValue(GameScreen.highlightFruit));
        }
        else {
            // Paytable rows run from symbol 8 down to symbol 0, each shifted up by scrollY.
            for (int i = 0; i < 9; ++i) {
                this.drawBonusPanelRow(graphics, GameScreen.slideX + 10, GameScreen.slideY + GameScreen.cornerHeight + i * GameScreen.reelSymbolHeight - GameScreen.scrollY, 8 - i, GameScreen.frameCount, getFruitValue(8 - i));
            }
            for (int n = GameScreen.frameCount - 1; n > 1; --n) {
                // These extra rows show the symbol-0 pays for fewer than frameCount of them: 2
                // pays x2 (three is the triple row above). They sit below the nine fruit rows,
                // starting at row 8 + frameCount - n.
                this.drawBonusPanelRow(graphics, GameScreen.slideX + 10, GameScreen.slideY + GameScreen.cornerHeight + (GameScreen.frameCount - n + 8) * GameScreen.reelSymbolHeight - GameScreen.scrollY, 0, n, n);
            }
        }
        graphics.setClip(0, 0, 240, 320);
    }
    
    /**
     * Returns a table string for each symbol 0 to 8, used to fill the [fruitName] placeholder;
     * other values give an empty string.
     */
    private String getFruitName(final int n) {
        String string = "";
        switch (n) {
            case 0: {
                string = this.loadStringResource("7");
                break;
            }
            case 1: {
                string = this.loadStringResource("8");
                break;
            }
            case 2: {
                string = this.loadStringResource("9");
                break;
            }
            case 3: {
                string = this.loadStringResource("10");
                break;
            }
            case 4: {
                string = this.loadStringResource("11");
                break;
            }
            case 5: {
                string = this.loadStringResource("12");
                break;
            }
            case 6: {
                string = this.loadStringResource("13");
                break;
            }
            case 7: {
                string = this.loadStringResource("15");
                break;
            }
            case 8: {
                string = this.loadStringResource("14");
                break;
            }
            default:
                break;
        }
        return string;
    }
    
    /**
     * Makes twenty random swaps of two positions on each reel; when both picks are the same
     * position, that swap changes nothing. Symbols are only exchanged, so each strip stays a
     * permutation.
     */
    private static void shuffleReels() {
        for (int i = 0; i < 3; ++i) {
            for (int j = 0; j < 20; ++j) {
                swapInts(GameScreen.reelSymbols[i], randomBelow(9), randomBelow(9));
            }
        }
    }
    
    private void resetReels() {
        for (int i = 0; i < 3; ++i) {
            for (int j = 0; j < 9; ++j) {
                GameScreen.reelSymbols[i][j] = j;
            }
        }
        shuffleReels();
    }
    
    /**
     * Triple multiplier per symbol, from 5 for symbol 0 to 50 for symbol 8; a triple pays this
     * times the bet, so three 6s at bet 10 pay 250.
     */
    private static int getFruitValue(final int n) {
        switch (n) {
            case 0: {
                return 5;
            }
            case 1: {
                return 7;
            }
            case 2: {
                return 9;
            }
            case 3: {
                return 12;
            }
            case 4: {
                return 15;
            }
            case 5: {
                return 20;
            }
            case 6: {
                return 25;
            }
            case 7: {
                return 30;
            }
            case 8: {
                return 50;
            }
            default: {
                return 0;
            }
        }
    }
    
    /**
     * Returns the symbol shown in the middle of every reel, or -1979 when any reel differs. All
     * reels must be stopped, because the positions are used as strip indexes.
     */
    private static int checkAllMatch() {
        int n = GameScreen.reelSymbols[0][GameScreen.reelPositions[0]];
        for (int i = 1; i < GameScreen.reelCount; ++i) {
            if (GameScreen.reelSymbols[i][GameScreen.reelPositions[i]] != n) {
                n = -1979;
                break;
            }
        }
        return n;
    }
    
    /**
     * Counts the reels showing symbol 0 and marks them matched; updateMachine pays two of them at
     * twice the bet and one at nothing.
     */
    private static int countMatches() {
        int n = 0;
        for (int i = 0; i < GameScreen.reelCount; ++i) {
            if (GameScreen.reelSymbols[i][GameScreen.reelPositions[i]] == 0) {
                GameScreen.reelMatched[i] = true;
                ++n;
            }
        }
        return n;
    }
    
    /**
     * Picks a symbol to force onto all reels for a guaranteed triple. Symbol 8 is tried first at a
     * 1 in 480 chance, then 7 at 1 in 320, and so on down to symbol 1 at 1 in 20. Symbol 0 is
     * never forced. Taken together, about one spin in eight gets a forced triple.
     */
    private static int rollBonus() {
        if (randomBelow(480) == 121) {
            return 8;
        }
        if (randomBelow(320) == 81) {
            return 7;
        }
        if (randomBelow(240) == 61) {
            return 6;
        }
        if (randomBelow(120) == 31) {
            return 5;
        }
        if (randomBelow(80) == 21) {
            return 4;
        }
        if (randomBelow(40) == 11) {
            return 3;
        }
        if (randomBelow(30) == 8) {
            return 2;
        }
        if (randomBelow(20) == 6) {
            return 1;
        }
        return -1979;
    }
    
    private static boolean anyLocked() {
        for (int i = 0; i < 3; ++i) {
            if (GameScreen.reelLocked[i]) {
                return true;
            }
        }
        return false;
    }
    
    private static void unlockAll() {
        for (int i = 0; i < 3; ++i) {
            GameScreen.reelLocked[i] = false;
        }
    }
    
    /**
     * Number of reels, out of reelCount, that are not locked.
     */
    private static int countUnlocked() {
        int reelCount = GameScreen.reelCount;
        for (int i = 0; i < GameScreen.reelCount; ++i) {
            if (GameScreen.reelLocked[i]) {
                --reelCount;
            }
        }
        return reelCount;
    }
    
    /**
     * Flips a reel's hold only during the hold phase. Locking needs at least two reels still free,
     * so at least one reel spins, while unlocking is allowed at any time in the hold phase.
     */
    private void toggleLock(final int n) {
        if (GameScreen.holdPhase && (countUnlocked() > 1 || GameScreen.reelLocked[n])) {
            GameScreen.reelLocked[n] = !GameScreen.reelLocked[n];
        }
    }
    
    /**
     * True once no reel has a negative (spinning) position.
     */
    private static boolean allReelsStopped() {
        for (int i = 0; i < GameScreen.reelCount; ++i) {
            if (GameScreen.reelPositions[i] < 0) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Balance that wins the game; the thresholds in updateMachine case 0 are fractions of it.
     */
    private static int getTargetMoney() {
        return 5000;
    }
    
    /**
     * Resets the machine for a new game: round sub-state 0, three reels with freshly shuffled
     * strips at position 0, no holds and cleared counters. The reel window size comes from the
     * spin sprite.
     */
    private void initMachine() {
        System.err.println("initMachine() - in");
        GameScreen.machineState = 0;
        GameScreen.reelCount = 3;
        this.resetReels();
        for (int i = 0; i < GameScreen.reelCount; ++i) {
            GameScreen.reelPositions[i] = 0;
        }
        GameScreen.holdPhase = false;
        unlockAll();
        GameScreen.spinCount = 0;
        GameScreen.reelWidth = GameScreen.sprites[7].getWidth();
        GameScreen.reelHeight = GameScreen.sprites[7].getHeight();
        GameScreen.shakeAmount = 0;
        GameScreen.idleSpins = 0;
        GameScreen.streak = 0;
        GameScreen.milestoneFlag = false;
        System.err.println("initMachine() - out");
    }
    
    /**
     * Clears each round's results when a round is set up: payout, bounce, matched flags, shake and
     * the forced symbol.
     */
    private static void resetSpinState() {
        GameScreen.pendingPayout = 0;
        GameScreen.bounceOffset = 0;
        GameScreen.lastStoppedReel = -1;
        for (int i = 0; i < 3; ++i) {
            GameScreen.reelMatched[i] = false;
        }
        GameScreen.shakeAmount = 0;
        GameScreen.forcedSymbol = -1979;
    }
    
    /**
     * Advances the round by one tick while state is 5; a state-7 pause counts stepTimer down and
     * then returns to state 5. The shake countdown also runs here. A payout goes from 3 through 4
     * and 5, and each path ends back at sub-state 0.
     */
    private void updateMachine() {
        if (GameScreen.state == 7) {
            GameScreen.stepTimer -= 40;
            if (GameScreen.stepTimer <= 0) {
                GameScreen.state = 5;
            }
        }
        if (GameScreen.state != 5) {
            return;
        }
        if (GameScreen.shakeAmount > 0) {
            GameScreen.shakeAmount -= 40;
        }
        if (GameScreen.shakeAmount < 0) {
            GameScreen.shakeAmount = 0;
        }
        switch (GameScreen.machineState) {
            case 0: {
                // No round is set up while the bonus panel is on screen.
                if (isBonusPanelShown()) {
                    return;
                }
                resetSpinState();
                final int targetMoney = getTargetMoney();
                // Message checks, each switching to state 30 and returning, so the round is set up
                // only after the message closes: nine losses in a row, three wins in a row, a
                // balance above 4500, or a balance under 50. The last two use milestoneFlag so
                // they show once each time the flag is re-armed.
                if (GameScreen.streak >= 9) {
                    GameScreen.streak = 0;
                    GameScreen.messageKind = 1;
                    GameScreen.state = 30;
                    return;
                }
                if (GameScreen.streak <= -3) {
                    GameScreen.streak = 0;
                    GameScreen.messageKind = 0;
                    GameScreen.state = 30;
                    return;
                }
                if (GameScreen.playerMoney > targetMoney - targetMoney / 10 && !GameScreen.milestoneFlag) {
                    GameScreen.milestoneFlag = true;
                    GameScreen.messageKind = 2;
                    GameScreen.state = 30;
                    return;
                }
                if (GameScreen.playerMoney < targetMoney / 100 && !GameScreen.milestoneFlag) {
                    GameScreen.milestoneFlag = true;
                    GameScreen.messageKind = 3;
                    GameScreen.state = 30;
                    return;
                }
                if (GameScreen.playerMoney > targetMoney / 10 && GameScreen.playerMoney < targetMoney - targetMoney / 5) {
                    GameScreen.milestoneFlag = false;
                }
                if (isMinigameActive()) {
                    GameScreen.idleSpins = 0;
                }
                // After more than eight rounds without a minigame, each set-up has a 1 in 8 chance
                // of starting one through sub-state 6 instead of a round.
                if (GameScreen.idleSpins > 8 && randomBelow(8) == 1) {
                    GameScreen.machineState = 6;
                    return;
                }
                // Otherwise the player gets control in state 6 while sub-state 1 waits; the fire
                // key switches to state 5, and the next tick starts the spin.
                this.resetPlayerRound();
                GameScreen.machineState = 1;
                return;
            }
            // Starts a spin: each unlocked reel gets a spin frame from -1 to -3, the first reel
            // stops after 1600 ms, and rollBonus may force a triple.
            case 1: {
                ++GameScreen.idleSpins;
                ++GameScreen.spinCount;
                GameScreen.machineState = 2;
                GameScreen.stepTimer = 1600;
                GameScreen.forcedSymbol = rollBonus();
                for (int i = 0; i < GameScreen.reelCount; ++i) {
                    if (!GameScreen.reelLocked[i]) {
                        GameScreen.reelPositions[i] = (randomBelow(3) + 1) * -1;
                    }
                }
                break;
            }
            case 2: {
                // negative positions are spin animation frames
                for (int i = 0; i < GameScreen.reelCount; ++i) {
                    if (GameScreen.reelPositions[i] < 0) {
                        // Spin frames cycle -1, -2, -3; for -3, (-3 - 1) % 4 is 0, which resets to
                        // -1.
                        if ((GameScreen.reelPositions[i] = (GameScreen.reelPositions[i] - 1) % 4) == 0) {
                            GameScreen.reelPositions[i] = -1;
                        }
                    }
                }
                // Bounce after a stop: from -2 the offset goes down by 2 per tick, flips sign once
                // its size reaches bounceLimit 5, then counts down by 1: -2, -4, -6, then 6, 5, 4,
                // 3, 2, 1, 0.
                if (GameScreen.bounceOffset != 0) {
                    GameScreen.bounceOffset -= ((GameScreen.bounceOffset < 0) ? 2 : 1);
                    if (GameScreen.bounceOffset * -1 >= GameScreen.bounceLimit) {
                        GameScreen.bounceOffset *= -1;
                    }
                }
                GameScreen.stepTimer -= 40;
                // When the timer runs out, the leftmost reel still spinning stops, either on a
                // random position or where its strip holds the forced symbol, and the next stop
                // comes 533 ms later; the reels therefore stop from left to right.
                if (GameScreen.stepTimer <= 0) {
                    for (int i = 0; i < GameScreen.reelCount; ++i) {
                        if (GameScreen.reelPositions[i] < 0) {
                            this.playSound(0, 2, 0);
                            GameScreen.lastStoppedReel = i;
                            GameScreen.reelPositions[i] = ((GameScreen.forcedSymbol == -1979) ? randomBelow(9) : indexOfValue(GameScreen.reelSymbols[i], GameScreen.forcedSymbol));
                            GameScreen.stepTimer = 533;
                            GameScreen.bounceOffset = -2;
                            break;
                        }
                    }
                }
                // Evaluation waits until every reel has stopped and the last bounce has settled.
                if (allReelsStopped() && GameScreen.bounceOffset == 0) {
                    GameScreen.machineState = 3;
                    return;
                }
                break;
            }
            case 3: {
                // Only reels that spun count for minigame type 0, so a held symbol is not counted
                // twice.
                for (int i = 0; i < GameScreen.reelCount; ++i) {
                    if (!GameScreen.reelLocked[i]) {
                        recordHitCount(GameScreen.reelSymbols[i][GameScreen.reelPositions[i]]);
                    }
                }
                // Hold logic: after a spin without the hold phase, the hold phase turns on so the
                // player may lock reels, and it stays on while nothing is locked. A spin made with
                // locks turns it off and frees the reels, so holds last one spin.
                if (!GameScreen.holdPhase || anyLocked()) {
                    GameScreen.holdPhase = !GameScreen.holdPhase;
                    if (!GameScreen.holdPhase) {
                        unlockAll();
                    }
                }
                final int allMatch;
                if ((allMatch = checkAllMatch()) == -1979) {
                    // No triple: two reels of symbol 0 pay twice the bet, so two at bet 10 pay 20;
                    // anything else pays nothing.
                    final int matched = countMatches();
                    GameScreen.pendingPayout = ((matched > 1) ? matched : 0) * GameScreen.currentBet;
                }
                else {
                    // Triple: pays the symbol's value times the bet, highlights all reels,
                    // vibrates for symbol * 100 ms and plays sound 3. Symbols above 3 shake the
                    // screen for symbol * 100 ms. A triple of 7 or 8 sets streak to -3, which the
                    // payout below lowers to -4, so the three-wins message follows. The single-row
                    // panel shows for symbols above 0.
                    setMinigameThreeMatch(allMatch);
                    if (allMatch > 0) {
                        showBonusPanel(allMatch);
                    }
                    GameScreen.pendingPayout = getFruitValue(allMatch) * GameScreen.currentBet;
                    for (int i = 0; i < 3; ++i) {
                        GameScreen.reelMatched[i] = true;
                    }
                    vibrate(allMatch * 100);
                    this.playSound(1, 3, 0);
                    if (allMatch > 3) {
                        GameScreen.shakeAmount = allMatch * 100;
                    }
                    if (allMatch >= 7) {
                        GameScreen.streak = -3;
                    }
                }
                // A win is added to winnings at once, while playerMoney receives it gradually in
                // sub-state 5 after about 800 ms in sub-state 4.
                if (GameScreen.pendingPayout > 0) {
                    addWinnings(GameScreen.pendingPayout);
                    if (GameScreen.streak > 0) {
                        GameScreen.streak = 0;
                    }
                    else {
                        --GameScreen.streak;
                    }
                    addMinigameTwoPoints(GameScreen.pendingPayout);
                    GameScreen.machineState = 4;
                    GameScreen.payoutTimer = 320;
                    GameScreen.stepTimer = 800;
                    return;
                }
                // Losing round: the bet was already taken when the spin started.
                if (GameScreen.streak < 0) {
                    GameScreen.streak = 0;
                }
                else {
                    ++GameScreen.streak;
                }
                // The game ends when money falls to the minimum bet or lower, not only at zero.
                // The balance is then shown as 0. Like the goal, state 20 is entered through
                // pendingState, so that applyPendingState runs its branch once.
                if (GameScreen.playerMoney <= getMinBet()) {
                    GameScreen.playerMoney = 0;
                    GameScreen.pendingState = 20;
                    GameScreen.machineState = 0;
                    return;
                }
                // A losing round counts as a minigame attempt immediately; a winning round counts
                // only after its payout has been transferred.
                GameScreen.machineState = 0;
                this.checkMinigameAfterAttempt();
                return;
            }
            // Win display: the hold phase and all locks are cleared, so no reel stays held after a
            // win, and payoutTimer cycles through 320 ms for the flashing highlight until
            // stepTimer runs out.
            case 4: {
                GameScreen.holdPhase = false;
                if (!GameScreen.holdPhase) {
                    unlockAll();
                }
                GameScreen.stepTimer -= 40;
                if (GameScreen.stepTimer < 0) {
                    GameScreen.machineState = 5;
                }
                if (GameScreen.pendingPayout > 0) {
                    GameScreen.payoutTimer -= 40;
                    if (GameScreen.payoutTimer < 0) {
                        GameScreen.payoutTimer = 320;
                        return;
                    }
                }
                break;
            }
            // Moves pendingPayout into playerMoney in steps of the minimum bet (5), or less for
            // the remainder, every second tick: stepTimer is reset to 40 and takes two ticks to
            // fall below 0. A negative amount is taken away the same way. Example: a payout of 72
            // takes 14 steps of 5 and one of 2.
            case 5: {
                GameScreen.stepTimer -= 40;
                if (GameScreen.stepTimer < 0) {
                    GameScreen.stepTimer = 40;
                    int minBet = getMinBet();
                    if (GameScreen.pendingPayout > 0) {
                        if (GameScreen.pendingPayout < minBet) {
                            minBet = GameScreen.pendingPayout;
                        }
                        GameScreen.pendingPayout -= minBet;
                        GameScreen.playerMoney += minBet;
                    }
                    else {
                        if (GameScreen.pendingPayout * -1 < minBet) {
                            minBet = GameScreen.pendingPayout * -1;
                        }
                        GameScreen.pendingPayout += minBet;
                        GameScreen.playerMoney -= minBet;
                    }
                    // A balance of 5 or below ends the game, even in the middle of a deduction.
                    if (GameScreen.playerMoney <= getMinBet()) {
                        GameScreen.playerMoney = 0;
                        GameScreen.pendingState = 20;
                        GameScreen.machineState = 0;
                        return;
                    }
                    // Transfer done: hide the panel, ask for the win screen at 5000 or more, and
                    // end the round.
                    if (GameScreen.pendingPayout == 0) {
                        hideBonusPanel();
                        if (GameScreen.playerMoney >= getTargetMoney()) {
                            vibrate(300);
                            GameScreen.pendingState = 19;
                        }
                        GameScreen.machineState = 0;
                        this.checkMinigameAfterAttempt();
                    }
                }
                if (GameScreen.pendingPayout > 0) {
                    GameScreen.payoutTimer -= 40;
                    if (GameScreen.payoutTimer < 0) {
                        GameScreen.payoutTimer = 320;
                    }
                }
                break;
            }
            // Picks minigame type 0, 1 or 2; startMinigame asks for the offer screen through
            // pendingState.
            case 6: {
                GameScreen.idleSpins = 0;
                this.startMinigame(randomBelow(3));
                GameScreen.machineState = 0;
                return;
            }
            default:
                break;
        }
    }
    
    /**
     * Draws reel n3 at (n, n2). A spinning reel shows spin frame -position - 1. A stopped reel
     * shows three symbols in rows of reelHeight / 3: the previous strip entry (wrapping from 0 to
     * 8), the current entry in the middle, highlighted when b is set and the reel matched, and the
     * next entry (wrapping from 8 to 0).
     */
    private static void drawReelSymbol(final Graphics graphics, final int n, int n2, final int n3, final boolean b) {
        if (GameScreen.reelPositions[n3] < 0) {
            GameScreen.sprites[7].setFrame(GameScreen.reelPositions[n3] * -1 - 1);
            GameScreen.sprites[7].setPosition(n, n2);
            GameScreen.sprites[7].paint(graphics);
            return;
        }
        final int height = GameScreen.sprites[1].getHeight();
        final int n4 = GameScreen.reelHeight / 3;
        final int n5 = (GameScreen.reelWidth - GameScreen.sprites[1].getWidth()) / 2;
        final int n6 = (GameScreen.reelHeight / 3 - height) / 2;
        final int n7 = n2;
        // Only the reel that stopped last bounces. The clip below stays at the unshifted y, so its
        // symbols move inside a fixed window.
        if (n3 == GameScreen.lastStoppedReel) {
            n2 += Math.abs(GameScreen.bounceOffset);
        }
        int n8 = 0;
        // When the window is shorter than three and a half symbols, the top and bottom symbols
        // move outward by n8 and the clip cuts them off. Example: symbol height 28 and window 90
        // give (98 - 90) / 2 = 4.
        if (GameScreen.reelHeight < 3 * height + height / 2) {
            n8 = (3 * height + height / 2 - GameScreen.reelHeight) / 2;
        }
        graphics.setClip(n, n7 + 3, GameScreen.reelWidth, GameScreen.reelHeight - 6);
        final int frame = GameScreen.reelPositions[n3] - 1;
        GameScreen.sprites[1].setFrame(GameScreen.reelSymbols[n3][(frame < 0) ? 8 : frame]);
        GameScreen.sprites[1].setPosition(n + n5, n2 + n6 - n8);
        GameScreen.sprites[1].paint(graphics);
        final int n9 = (b && GameScreen.reelMatched[n3]) ? 2 : 1;
        GameScreen.sprites[n9].setFrame(GameScreen.reelSymbols[n3][GameScreen.reelPositions[n3]]);
        GameScreen.sprites[n9].setPosition(n + n5, n2 + n6 + n4);
        GameScreen.sprites[n9].paint(graphics);
        GameScreen.sprites[1].setFrame(GameScreen.reelSymbols[n3][(GameScreen.reelPositions[n3] + 1) % 9]);
        GameScreen.sprites[1].setPosition(n + n5, n2 + n6 + 2 * n4 + n8);
        GameScreen.sprites[1].paint(graphics);
        graphics.setClip(0, 0, 240, 320);
    }
    
    /**
     * Draws the three reels at x 53, 99 and 146 and y 112, shifted by the shake offset.
     */
    private void drawReelRow(final Graphics graphics, final boolean b, final int n, final int n2) {
        drawReelSymbol(graphics, 53 + n, 112 + n2, 0, b);
        drawReelSymbol(graphics, GameScreen.reel2X + n, 112 + n2, 1, b);
        drawReelSymbol(graphics, GameScreen.reel3X + n, 112 + n2, 2, b);
    }
    
    /**
     * Draws lock markers (frames 0 to 2) over held reels and one button marker (frames 3 to 5)
     * chosen by lockMarkerIndex; while b flashes, all six show. lockMarkerIndex is reset after
     * drawing, so a button marker shows for a single paint.
     */
    private static void drawLockMarkers(final Graphics graphics, final boolean b, final int n, final int n2) {
        if (b || GameScreen.reelLocked[0]) {
            GameScreen.sprites[6].setFrame(0);
            GameScreen.sprites[6].setPosition(45 + n, 207 + n2);
            GameScreen.sprites[6].paint(graphics);
        }
        if (b || GameScreen.reelLocked[1]) {
            GameScreen.sprites[6].setFrame(1);
            GameScreen.sprites[6].setPosition(GameScreen.lock1X + n, GameScreen.lock1Y + n2);
            GameScreen.sprites[6].paint(graphics);
        }
        if (b || GameScreen.reelLocked[2]) {
            GameScreen.sprites[6].setFrame(2);
            GameScreen.sprites[6].setPosition(GameScreen.lock2X + n, GameScreen.lock2Y + n2);
            GameScreen.sprites[6].paint(graphics);
        }
        if (b || GameScreen.lockMarkerIndex == 1) {
            GameScreen.sprites[6].setFrame(3);
            GameScreen.sprites[6].setPosition(GameScreen.lockMark1X + n, GameScreen.lockMark1Y + n2);
            GameScreen.sprites[6].paint(graphics);
        }
        if (b || GameScreen.lockMarkerIndex == 2) {
            GameScreen.sprites[6].setFrame(4);
            GameScreen.sprites[6].setPosition(GameScreen.lockMark2X + n, GameScreen.lockMark2Y + n2);
            GameScreen.sprites[6].paint(graphics);
        }
        if (b || GameScreen.lockMarkerIndex == 3) {
            GameScreen.sprites[6].setFrame(5);
            GameScreen.sprites[6].setPosition(GameScreen.lockMark3X + n, GameScreen.lockMark3Y + n2);
            GameScreen.sprites[6].paint(graphics);
        }
        GameScreen.lockMarkerIndex = -1979;
    }
    
    /**
     * b is the flash phase: during payout sub-states 4 and 5 it is on while payoutTimer is below
     * 160, which is half of each 320 ms cycle. While shaking, the whole machine is drawn at a
     * random offset of up to 3 pixels either way horizontally and 5 vertically.
     */
    private void drawMachineBackground(final Graphics graphics) {
        boolean b = false;
        if ((GameScreen.machineState == 4 || GameScreen.machineState == 5) && GameScreen.payoutTimer < 160) {
            b = true;
        }
        int n = 0;
        int n2 = 0;
        if (GameScreen.shakeAmount > 0) {
            n = randomInt(4);
            n2 = randomInt(6);
        }
        graphics.drawImage(GameScreen.images[9], n, n2, Graphics.TOP | Graphics.LEFT);
        this.drawReelRow(graphics, b, n, n2);
        drawLockMarkers(graphics, b, n, n2);
        this.drawMoneyLeft(graphics, n, n2);
        this.drawBetDisplay(graphics, n, n2);
    }
    
    /**
     * Minimum bet of 5: the step for bet changes and payout transfers, and the balance at or below
     * which the game is lost.
     */
    private static int getMinBet() {
        return 5;
    }
    
    /**
     * Returns the next bet in the cycle 5, 10, 15, 5 that the balance covers: currentBet % 15 + 5
     * maps 0 and 15 to 5, 5 to 10 and 10 to 15. Example: bet 10 with a balance of 12 tries 15,
     * then settles on 5.
     */
    private static int computeBetUp() {
        int currentBet;
        for (currentBet = GameScreen.currentBet % 15 + 5; currentBet > GameScreen.playerMoney; currentBet = currentBet % 15 + 5) {}
        return currentBet;
    }
    
    /**
     * Returns the largest of 15, 10 and 5 that the balance covers, or 0 below 5; the current bet
     * plays no part. Example: a balance of 12 gives 10.
     */
    private static int computeBetDown() {
        int currentBet;
        for (currentBet = 15; currentBet > 0 && currentBet > GameScreen.playerMoney; currentBet -= 5) {}
        return currentBet;
    }
    
    private static int getStartMoney() {
        return 500;
    }
    
    /**
     * Takes the bet without checks; resetPlayerRound keeps the bet within the balance before each
     * spin.
     */
    private static void deductMoney(final int n) {
        GameScreen.playerMoney -= n;
    }
    
    /**
     * Starting balance 500 and first bet 5, since computeBetUp from 0 gives 0 % 15 + 5.
     */
    private void initPlayer() {
        System.err.println("initPlayer() - in");
        GameScreen.playerMoney = getStartMoney();
        GameScreen.currentBet = 0;
        GameScreen.currentBet = computeBetUp();
        GameScreen.winnings = 0;
        System.err.println("initPlayer() - out");
    }
    
    private static void addWinnings(final int n) {
        GameScreen.winnings += n;
    }
    
    /**
     * End-of-game bonus: winnings are multiplied by 5000 / n in integer division, so fewer spins
     * give a larger multiplier. 0 spins, or more than 5000, leave winnings unchanged. Example: 100
     * spins multiply winnings by 50.
     */
    private void applyMultiplier(final int n) {
        if (n == 0) {
            return;
        }
        final int targetMoney;
        if ((targetMoney = getTargetMoney() / n) > 0) {
            GameScreen.winnings *= targetMoney;
        }
    }
    
    /**
     * Hands control to the player for the next spin, lowering the bet to the largest affordable
     * one when the balance no longer covers it.
     */
    private void resetPlayerRound() {
        GameScreen.state = 6;
        if (GameScreen.currentBet > GameScreen.playerMoney) {
            GameScreen.currentBet = computeBetDown();
        }
    }
    
    /**
     * In state 6, applies the keys. Up alone toggles the middle reel's hold; left with up toggles
     * the first reel, and left alone cycles the bet up; right with up toggles the third reel, and
     * right alone sets the largest affordable bet. Fire takes the bet and starts the spin in state
     * 5, and key 0 opens the full paytable. Direction keys play sound 0 and fire plays sound 1.
     */
    private void handlePlayerInput() {
        if (GameScreen.state != 6) {
            return;
        }
        // Keypad bits are read once per tick and then cleared. Holding a key therefore acts only
        // once, because keyPressed sets the bit again only on the next press. The key handlers
        // lock this canvas too, so that no press falls between the read and the clear.
        synchronized (this) {
            GameScreen.keyReel0 = ((GameScreen.keyFlags & LEFT_PRESSED) != 0);
            GameScreen.keyReel2 = ((GameScreen.keyFlags & RIGHT_PRESSED) != 0);
            GameScreen.keyHold = ((GameScreen.keyFlags & UP_PRESSED) != 0);
            GameScreen.keySpin = ((GameScreen.keyFlags & FIRE_PRESSED) != 0);
            GameScreen.keyFlags = 0;
        }
        if (GameScreen.keyHold && !GameScreen.keyReel0 && !GameScreen.keyReel2) {
            this.playSound(0, 0, 0);
            this.toggleLock(1);
        }
        if (GameScreen.keyReel0) {
            this.playSound(0, 0, 0);
            if (GameScreen.keyHold) {
                this.toggleLock(0);
            }
            else {
                GameScreen.currentBet = computeBetUp();
                GameScreen.lockMarkerIndex = 1;
            }
        }
        if (GameScreen.keyReel2) {
            this.playSound(0, 0, 0);
            if (GameScreen.keyHold) {
                this.toggleLock(2);
            }
            else {
                GameScreen.currentBet = computeBetDown();
                GameScreen.lockMarkerIndex = 3;
            }
        }
        if (GameScreen.keySpin) {
            this.playSound(0, 1, 0);
            deductMoney(GameScreen.currentBet);
            GameScreen.state = 5;
            GameScreen.lockMarkerIndex = 2;
        }
        if (GameScreen.key0Pressed) {
            showBonusPanel(-1979);
        }
    }
    
    /**
     * Draws the balance as "$" and digits at (122, 39) plus the shake offset.
     */
    private void drawMoneyLeft(final Graphics graphics, final int n, final int n2) {
        GameScreen.textBuffer.setLength(0);
        GameScreen.textBuffer.append("$" + GameScreen.playerMoney);
        drawNumber(GameScreen.textBuffer.toString(), 122 + n, 39 + n2, graphics);
        graphics.setClip(0, 0, 240, 320);
    }
    
    private void drawBetDisplay(final Graphics graphics, final int n, final int n2) {
        GameScreen.textBuffer.setLength(0);
        GameScreen.textBuffer.append("$" + GameScreen.currentBet);
        drawNumber(GameScreen.textBuffer.toString(), GameScreen.betX + n, GameScreen.betY + n2, graphics);
        graphics.setClip(0, 0, 240, 320);
    }
    
    /**
     * Marks all 200 particles free and drops their images.
     */
    private static void clearParticles() {
        fillInvalid(GameScreen.particleX);
        clearArray(GameScreen.particleImages);
        runGc();
    }
    
    /**
     * Moves each live particle by a tenth of its velocity and then adds its acceleration to the
     * velocity. A particle with no life left is freed on the next tick. Example: a velocity of 25
     * moves 2 pixels per tick.
     */
    private static void updateParticles() {
        for (int i = GameScreen.particleX.length - 1; i >= 0; --i) {
            if (GameScreen.particleX[i] != -1979) {
                if (GameScreen.particleLife[i] <= 0) {
                    GameScreen.particleX[i] = -1979;
                }
                else {
                    --GameScreen.particleLife[i];
                    GameScreen.particleX[i] += GameScreen.particleVelX[i] / 10;
                    GameScreen.particleY[i] += GameScreen.particleVelY[i] / 10;
                    GameScreen.particleVelX[i] += GameScreen.particleAccX[i];
                    GameScreen.particleVelY[i] += GameScreen.particleAccY[i];
                }
            }
        }
    }
    
    /**
     * Draws live particles from the last slot to the first, as an image when one is set and
     * otherwise as a filled square of particleSize in particleColor.
     */
    private static void drawParticles(final Graphics graphics) {
        for (int i = GameScreen.particleX.length - 1; i >= 0; --i) {
            if (GameScreen.particleX[i] != -1979) {
                final int n = GameScreen.particleSize[i] / 2;
                final int n2 = GameScreen.particleY[i];
                if (GameScreen.particleImages[i] != null) {
                    graphics.drawImage(GameScreen.particleImages[i], GameScreen.particleX[i] + n, n2 + n, Graphics.HCENTER | Graphics.VCENTER);
                }
                else {
                    graphics.setColor(GameScreen.particleColor[i]);
                    graphics.fillRect(GameScreen.particleX[i] - n, n2 - n, GameScreen.particleSize[i], GameScreen.particleSize[i]);
                }
            }
        }
    }
    
    /**
     * Builds the canvas with key events delivered to keyPressed and keyReleased, in full-screen
     * mode. It loads the stored settings over the defaults, builds the six main-menu and four
     * in-game menu labels from the string table, and loads the score table.
     */
    public GameScreen() {
        super(false);
        this.setFullScreenMode(true);
        System.err.println("Game() - in");
        GameScreen.menuSelection = 0;
        GameScreen.subMenuSelection = 0;
        loadDefaultSettings();
        this.loadSettings();
        // Labels in list order; onSelectMainMenu and onSelectInGameMenu act on these indexes.
        this.mainMenuItems = new Vector();
        this.mainMenuItems.addElement(this.loadStringResource("33"));
        this.mainMenuItems.addElement(this.loadStringResource("32"));
        this.mainMenuItems.addElement(this.loadStringResource("35"));
        this.mainMenuItems.addElement(this.loadStringResource("34"));
        this.mainMenuItems.addElement(this.loadStringResource("36"));
        this.mainMenuItems.addElement(this.loadStringResource("37"));
        this.subMenuItems = new Vector();
        this.subMenuItems.addElement(this.loadStringResource("33"));
        this.subMenuItems.addElement(this.loadStringResource("38"));
        this.subMenuItems.addElement(this.loadStringResource("34"));
        this.subMenuItems.addElement(this.loadStringResource("39"));
        GameScreen.menuScrollOffset = 0;
        // Defaults are loaded first, so the table has five entries even when store "B" is missing
        // or empty.
        this.loadDefaultScores();
        this.readTopScores();
        // The app always opens on the sound prompt (state 25), and the game thread starts only
        // after the player answers it.
        GameScreen.state = 25;
        System.err.println("Game() - out");
    }
    
    public final void showNotify() {
        this.repaint();
        // The host may call this before the canvas is current, when there is nothing to service.
        if (this.isShown()) {
            this.serviceRepaints();
        }
    }
    
    /**
     * Leaving the screen while the machine runs (state 5) opens the in-game menu, so play resumes
     * only when the player chooses.
     */
    public final void hideNotify() {
        if (GameScreen.state == 5) {
            this.openInGameMenu();
        }
    }
    
    private void startNewGame() {
        System.err.println("newGame() - in");
        System.err.print("free memory:");
        System.err.println(GameScreen.runtime.freeMemory());
        this.restartGame();
        System.err.println("newGame() - out");
    }
    
    /**
     * Stops the music before resetting; the menu music starts again only when showMainMenu runs.
     */
    private void restartGame() {
        System.err.println("restartGame() - in");
        this.stopSong();
        this.prepareGame();
        System.err.println("restartGame() - out");
    }
    
    /**
     * Common start of a new or loaded game: help restarts at file 0, the machine, player, bonus
     * panel, minigame, pending state and particles are reset, and the welcome box (state 18)
     * shows.
     */
    private void prepareGame() {
        System.err.println("prepareGame() - in");
        this.helpPageIndex = 0;
        this.initGame();
        GameScreen.state = 18;
        System.err.println("prepareGame() - out");
    }
    
    /**
     * Shows the main menu: refreshes hasSavedGame from the store, moves the selection off item 0
     * when there is no save, starts the menu music if needed, and paints at once.
     */
    private void showMainMenu() {
        System.err.println("mainMenu() - in");
        GameScreen.hasSavedGame = canLoadGame();
        if (GameScreen.menuSelection == 0 && !GameScreen.hasSavedGame) {
            GameScreen.menuSelection = 1;
        }
        this.playMainMusic();
        GameScreen.state = 3;
        this.repaint();
        this.serviceRepaints();
        System.err.println("mainMenu() - out");
    }
    
    /**
     * Opens the in-game menu with its first item selected.
     */
    private void openInGameMenu() {
        GameScreen.menuSelection = 0;
        GameScreen.state = 22;
        this.repaint();
    }
    
    private static void resetGameState() {
        GameScreen.pendingState = -1979;
        clearParticles();
    }
    
    private void initGame() {
        System.err.println("initGame() - in");
        this.initMachine();
        this.initPlayer();
        initReelSize();
        resetMinigame();
        resetGameState();
        System.err.println("initGame() - out");
    }
    
    /**
     * Installs a pending screen only once the bonus panel has slid away, so a win, loss or
     * minigame screen never appears over a moving panel.
     */
    private void applyPendingState() {
        if (!isBonusPanelShown() && GameScreen.pendingState != -1979) {
            GameScreen.state = GameScreen.pendingState;
            GameScreen.pendingState = -1979;
        }
        // These checks run once, on the tick that applies a pending 19 or 20: the game thread
        // runs no game logic in either state.
        if (GameScreen.state == 19) {
            this.playWinMusic();
            this.applyMultiplier(GameScreen.spinCount);
            return;
        }
        if (GameScreen.state == 20) {
            this.applyMultiplier(GameScreen.spinCount);
            this.playGameOverMusic();
        }
    }
    
    /**
     * One play tick, in this order: pending screen, machine step, player keys, panel slide,
     * particles. Keys are read after the machine step, so a round set up in this tick can take its
     * spin in the same tick.
     */
    private void updateGameLogic() {
        this.applyPendingState();
        this.updateMachine();
        this.handlePlayerInput();
        updateBonusPanel();
        updateParticles();
    }
    
    /**
     * Menu slide animation: moves menuScrollOffset 4 pixels per tick toward 0 and then returns to
     * the resting menu state, 3 or 22. Example: an offset of 18 runs 14, 10, 6, 2, -2 and ends
     * after 5 ticks.
     */
    private void updateTransition() {
        updateParticles();
        switch (GameScreen.state) {
            case 4:
            case 23: {
                if (GameScreen.menuScrollOffset > 0) {
                    GameScreen.menuScrollOffset -= 4;
                    if (GameScreen.menuScrollOffset <= 0) {
                        GameScreen.state = ((GameScreen.state == 4) ? 3 : 22);
                        GameScreen.menuScrollOffset = 0;
                        this.repaint();
                    }
                }
                if (GameScreen.menuScrollOffset < 0) {
                    GameScreen.menuScrollOffset += 4;
                    if (GameScreen.menuScrollOffset >= 0) {
                        GameScreen.state = ((GameScreen.state == 4) ? 3 : 22);
                        GameScreen.menuScrollOffset = 0;
                        this.repaint();
                    }
                }
                break;
            }
            default:
                break;
        }
    }
    
    /**
     * Loads /htp<n>.d into wrappedLines with the same page layout as the instructions and shows
     * its first page.
     */
    private void loadHelpPage(final int n) {
        this.wrappedLines = null;
        System.gc();
        this.loadTextResource("/htp" + n + ".d");
        final int n2 = GameScreen.lineHeight + 1;
        final int n3 = 2 * GameScreen.sprites[3].getWidth();
        this.linesPerPage = (320 - (GameScreen.sprites[3].getHeight() + 2 * n2) - (GameScreen.lineHeight + GameScreen.sprites[3].getHeight() + 4)) / n2;
        this.wrappedLines = wrapText(GameScreen.textBuffer.toString(), 234 - n3);
        this.pageCount = this.wrappedLines.size() / this.linesPerPage + ((this.wrappedLines.size() % this.linesPerPage > 0) ? 1 : 0);
        this.pageIndex = 0;
    }
}
