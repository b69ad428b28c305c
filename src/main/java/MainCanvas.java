/*
 * Runs a full-screen phone game from one canvas and one thread. run loads the font and intro
 * images, shows the splash, then runGameLoop repaints about every 70 ms until appState is 0. Each
 * paint turns key events into a per-frame keyState and hands control to one screen handler chosen
 * by appState: logo, intro, transition, menu, loading, level start, play, pause or help. Handlers
 * share nearly all state through static fields, and they move the game on by setting appState and
 * stateSubStep for a later frame to read. The level map is copied from an off-screen tile buffer
 * that wraps around and is refilled only along the edges the camera crosses. Sound players are
 * built from bundled data and started by playMusic.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Extends FullCanvas to use the whole screen, and implements Runnable so the constructor can start
 * the game thread on this same object.
 */
public class MainCanvas extends FullCanvas implements Runnable
{
    final short menuStartY = 100;
    final short menuSpacing = 8;
    final short menuEndY = 60;
    String[] vendorLines =
    {
        "Example",
        "Studio",
        "\u7248 \u6743 \u6240 \u6709",
        "www.studio.example"
    };
    /**
     * Diameter in pixels of the circle drawCursorCircle draws around the selected HUD option.
     */
    final short menuCursorSize = 14;
    final short menuRowHeight = 20;
    final short menuBottom = 110;
    /**
     * Low 16 bits of the menu item that is sliding out. updateMenu uses it as an index into
     * mainMenuItems while the new item slides in.
     */
    public static int outgoingItem;
    /**
     * Number of items from index 1 to length - 3 of activeMenuItems whose 0x20000 bit is clear.
     * Moving between items needs more than one, and with zero a soft key's action is handled at
     * once.
     */
    public static int enabledItemCount;
    /**
     * Frames left before pendingItem is handled. handleMenuInput sets 3, and updateMenu fires the
     * item when the count reaches 1.
     */
    static int selectionTimer;
    /**
     * Item code chosen by a key but not yet handled, or -1 for none.
     */
    public static int pendingItem;
    /**
     * Slide direction of the menu text: 1 after moving to the previous item, -1 after moving to
     * the next, 0 at rest.
     */
    public static int menuDirection;
    /**
     * Animation drawTransition plays: 0 static lines, 1 lines held and then opening, 2 lines
     * closing in, 3 the opened state kept behind the menu.
     */
    public static int transitionMode;
    /**
     * Frames played in the current transitionMode. startTransition resets it to 0.
     */
    public static int transitionStep;
    /**
     * Y of the two divider lines that drawTransition moves. upperLineY also places the splash
     * image 41 px above the upper line.
     */
    public static int upperLineY;
    public static int lowerLineY;
    /**
     * Counter that waitFrames advances from -1, once per painted frame. updateIntro keys its whole
     * timeline to it.
     */
    public static int frameIndex;
    public static int[] toggleValues;
    /**
     * Number of help pages. drawMessageBox stops paging forward at helpPage = helpPageCount - 1.
     */
    static int helpPageCount;
    public static int[] defaultMusicSlots;
    /**
     * One stream per sound slot, wrapping soundBuffers so Manager.createPlayer can read it.
     */
    public static ByteArrayInputStream[] soundStreams;
    /**
     * Index of the HUD option under the cursor circle. Each step moves the circle 14 px right from
     * x 83.
     */
    static int selectedOption;
    /**
     * Player slot that playMusic closes and clears before it starts another. -1 means none.
     */
    static int closingPlayer;
    /**
     * Player slots loadMenuMusic fills in mode 1. stageMusicSlots is used in mode 6 and
     * defaultMusicSlots otherwise.
     */
    public static int[] menuMusicSlots;
    public static int[] stageMusicSlots;
    /**
     * DirectGraphics for the Graphics of the paint in progress. onPaint replaces it every frame,
     * and drawSpriteAt and fillTranslucentPanel draw through it.
     */
    public static DirectGraphics dg;
    /**
     * DirectGraphics over bufferGraphics, created together with the off-screen map buffer.
     */
    public static DirectGraphics bufferDirectGraphics;
    /**
     * Left and right insets for the intro's bands. fillBandInsets fills them, and drawBands reads
     * them in pairs in the same order.
     */
    public static int[] bandInsets;
    /**
     * True until drawMainMenu has drawn its translucent panel once.
     */
    boolean firstRender;
    public static Font uiFont;
    /**
     * Graphics of the paint in progress. onPaint sets it before dispatching and clears it after,
     * so the drawing helpers work only during a paint.
     */
    public static Graphics activeGraphics;
    public Graphics graphics;
    public static Graphics bufferGraphics;
    /**
     * The canvas that repaintNow repaints. The constructor sets it before starting the thread.
     */
    private static MainCanvas instance;
    public static Level level;
    int screenHeight;
    /**
     * Width in pixels of each black stripe in animateTransition. It grows past 16 while closing
     * and shrinks below 0 while opening.
     */
    int segIndex;
    /**
     * Map width in tiles; mapHeight is the height. loadMap reads both from the header of the map
     * file.
     */
    static int mapWidth;
    static int mapHeight;
    /**
     * Frames drawBlackBars has counted before the intro begins.
     */
    int bounceTick;
    /**
     * Tile range last drawn into the off-screen buffer. drawScrollingMap compares it with the
     * camera's range so that it draws only new strips.
     */
    public int cachedColumn;
    public int cachedRow;
    public int cachedLastColumn;
    public int cachedLastRow;
    /**
     * Tiles across one row of the tile sheet. Tile n sits at column n % tilesPerRow and row n /
     * tilesPerRow.
     */
    public static int tilesPerRow;
    /**
     * Tiles in one half of the layer, rows × cols. tileMapLayers[0] holds two such halves, and
     * tileIndexWithOffset adds this count to reach the second half.
     */
    public int mapTileCount;
    /**
     * Time the current frame began in runGameLoop, used to pace frames to 70 ms.
     */
    public long frameStartTime;
    /**
     * Text for main-menu item codes 0 to 5, indexed by selectedItem or outgoingItem. updateMenu
     * appends soundLabel to entry 2.
     */
    public String[] mainMenuItems =
    {
        "\u9000\u51fa\u6e38\u620f? ",
        "\u5f00\u59cb\u6e38\u620f",
        "\u58f0\u97f3:",
        "\u6e38\u620f\u5e2e\u52a9",
        "\u6e38\u620f\u5173\u4e8e",
        "\u9000\u51fa\u6e38\u620f"
    };
    /**
     * Story entries, with '^' as the line break. All maps share one numbering, and storyLimits
     * marks where each map's story ends.
     */
    public static String[] storyTexts;
    /**
     * Pause menu text indexed by item codes 1 to 5. drawPauseItems and drawSelectedPauseItem
     * append soundLabel to entry 3.
     */
    public static String[] pauseMenuItems;
    public String[] englishLabels =
    {
        "", "NewGame", "GameSetting", "GameHelp", "GameAbout", "Exit", " Do You Want Sound ?", " "
    };
    public static Car sharedActor = null;
    /**
     * True from level start until returnToMenu. It decides whether leaving help goes back to the
     * main menu or to the pause screen.
     */
    boolean inGame;
    /**
     * Next rain drop that updateRainDrops sets up during the first fall.
     */
    int rainIndex;
    /**
     * For each mapIndex, the tile number below which solidTileAt reports 3.
     */
    static byte[] solidThreshold;
    /**
     * Current help page, counted from 0. It is reset when help is left.
     */
    static int helpPage;
    /**
     * Step of updateLevelStart: 0 closing stripes, 1 loading the map, 2 to 6 idle frames, 7
     * opening stripes over the level, 8 starting play.
     */
    int levelPhase;
    /**
     * Media players by slot. playMusic, stopAllMusic and anyPlayerRunning skip a null slot.
     */
    public static Player[] players;
    public static Random random;
    public static boolean gameCompleted;
    /**
     * Set while the canvas is hidden. runGameLoop and waitFrames stop painting until showNotify
     * clears it.
     */
    public static boolean paused;
    /**
     * Makes state 9 show the failure screen instead of the pause menu.
     */
    static boolean missionFailed;
    public static boolean soundOn;
    /**
     * True while story text is shown over the level. updatePlay then handles story keys instead of
     * running the game.
     */
    public static boolean introRunning;
    private static boolean unthrottled;
    /**
     * Makes the next drawScrollingMap draw the whole visible tile range into the buffer instead of
     * only the new strips.
     */
    public static boolean needRedraw;
    /**
     * True while the HUD slide runs. drawHud animates the slide, and drawCursorCircle stays hidden
     * meanwhile.
     */
    public static boolean scrollLocked;
    /**
     * Set when a text ran out on screen, so the next command is not taken as a scroll.
     * drawWrappedText and drawMessageBox set and clear it.
     */
    public static boolean repeatBlocked;
    /**
     * For each sound slot, an index into mediaTypes. loadSounds copies it from soundSpecs.
     */
    public static byte[] soundTypes;
    /**
     * 0 while the sound question is shown, 1 once the main menu is up. updateMenu chooses what
     * text to draw by it.
     */
    public static byte menuPage;
    /**
     * Help text that updateHelpScreen shows. 4 shows the about box without paging; other values
     * show the paged help.
     */
    public static byte lastMenuCommand;
    /**
     * Pending text command: -1 none, 1 forward, 2 back. drawWrappedText scrolls forward on any
     * value but -1. clearMenuCommand resets it.
     */
    public static byte menuCommand;
    /**
     * Index into storyTexts of the entry on screen. updateLevelStart sets it from mapIndex, and
     * drawWrappedText advances it.
     */
    public static byte storyIndex;
    /**
     * Per-map data passed to Level.loadLevel, one array for each mapIndex from 0 to 3.
     */
    public static byte[][] recordedMaps;
    public static byte[][] soundBuffers;
    /**
     * For each mapIndex, the storyIndex at which the story ends and play begins.
     */
    public static byte[] storyLimits;
    /**
     * Tile layers, of which only layer 0 is used. It holds two halves of mapTileCount bytes each,
     * and -1 marks an empty tile.
     */
    public static byte[][] tileMapLayers;
    public static byte[][] tileGroups;
    /**
     * Two-byte scratch buffer for readUnsignedShort(InputStream).
     */
    private static byte[] shortBuffer;
    public static int modeCursor = 0;
    public static int activeMode = 0;
    /**
     * Player health. It is set to 100 at level start, and drawHealthBar uses it as a bar width in
     * pixels.
     */
    static byte health;
    /**
     * Phase of the HUD slide that drawHud runs: 0 up, 1 back down, 2 sideways.
     */
    static int introPhase;
    /**
     * Per-frame Y steps for phase 1 of the HUD slide. introDxTable holds the X steps for phase 2.
     */
    static byte[] introDxTable;
    static byte[] introDyTable;
    /**
     * Index into introDyTable or introDxTable within the current phase.
     */
    static int introStep;
    /**
     * HUD offsets during the slide: introOffsetY moves the whole HUD, and introOffsetX moves the
     * bar drawn at x 140 - introOffsetX.
     */
    static int introOffsetX;
    static int introOffsetY;
    /**
     * Size of the off-screen tile buffer. Screen copies take camera coordinates modulo these
     * values.
     */
    public static int mapPixelHeight;
    public static int mapPixelWidth;
    /**
     * Which of the two HUD layouts is shown, 0 or 1. drawHud toggles it in the middle of the HUD
     * slide.
     */
    public static int playerIndex;
    /**
     * Lines scrolled in the current story or help text. Lines above the top edge are skipped
     * rather than drawn.
     */
    public static byte textScrollOffset;
    /**
     * Colour for each of the 8 intro bands.
     */
    public static int[] bandColors;
    /**
     * State the logo screen leads to. A value of 2 makes drawLogo show the black screen that
     * starts the intro.
     */
    public static int pendingNextState;
    /**
     * Height of uiFont, set in run. Text rows and soft-key positions are derived from it.
     */
    public static short fontHeight;
    /**
     * Screen that the paint dispatches to: 0 quit, 1 logo, 2 level start, 3 intro, 4 transition, 5
     * menu, 6 loading, 7 play, 9 pause or failure, 11 help.
     */
    public static int appState;
    /**
     * Current map, 0 to 3. It picks the tile set, the story range, the solidThreshold entry and
     * the /p<n>.bin file.
     */
    public static int mapIndex;
    /**
     * Held bits as they stood at the previous frame, used to find new presses.
     */
    public static int keyPrevBits;
    /**
     * Key bits set by the press handlers. keyPressed replaces them with the single latest key.
     */
    public static int keyHeldBits;
    /**
     * Frames during which keyPressed and keyRepeated are ignored. runGameLoop counts it down once
     * per frame.
     */
    public static int inputLockTicks;
    /**
     * Bits of keys released before any frame saw them held. onPaint uses them to drop keyHeldBits
     * after one frame.
     */
    public static int keyPressedBits;
    /**
     * Keys pressed since the previous frame. It is computed once per paint and read by the screen
     * handlers.
     */
    public static int keyState;
    /**
     * A pair for each sound slot: the byte length of its block in /s.bin, then its index into
     * mediaTypes.
     */
    public static int[] soundSpecs;
    /**
     * Index into tileImages: 0 for maps 0 and 1, 1 for later maps.
     */
    public static int tileSet;
    /**
     * Step of updateLoading, from 0 to 16. Each frame loads one resource.
     */
    public static int loadStep;
    /**
     * Step counter that each screen handler uses in its own way. Several of them treat 0 or -1 as
     * a cue to repaint the background.
     */
    public static int stateSubStep;
    /**
     * Menu rows. Index 0 is a header, indexes 1 to length - 3 are item codes, length - 2 is the
     * code for select or left soft when at most one item is enabled, and length - 1 is the code
     * for right soft. A 39 in the last two places means no action, and bit 0x20000 marks an item
     * as disabled.
     */
    private static int[][] MENUS;
    /**
     * The MENUS row that openMenu selected last.
     */
    public static int[] activeMenuItems;
    /**
     * Index into activeMenuItems of the highlighted item. openConfirmMenu sets it to 0, which
     * makes updateMenu show entry 0 of mainMenuItems.
     */
    public static int selectedItem = 1;
    /**
     * Frames left in the menu slide, set to 6 when a move starts.
     */
    public static int slideTicks;
    /**
     * How the menu screen gets its backdrop: 0 draws the splash background once, any other value
     * calls drawTransition every frame.
     */
    public static int pendingScreen;
    /**
     * Tile size in pixels, shared by the tile sheet, the map and the buffer maths.
     */
    public static int tileHeight;
    public static int tileWidth;
    public static Image logoImage;
    public static Image bufferImage;
    public static Image coolImage;
    public static Image impactImage;
    public static Image[] tileImages;
    public static Image magicZoneImage;
    public static Image manImage;
    public static Image metalManImage;
    public static Image miscImage;
    public static Image redImage;
    public static Image robotImage;
    /**
     * Slot 0 holds the splash image, and slot 1 holds the menu.png image that drawFadeBackground
     * draws as rain drops.
     */
    public static Image[] images;
    /**
     * MIME types indexed by soundTypes and by loadMenuMusic.
     */
    public static String[] mediaTypes;
    /**
     * Per rain drop, the fall speed in px per frame, from 5 to 9. rainY holds each drop's current
     * y.
     */
    byte[] rainSpeed;
    int[] rainY;
    /**
     * Text appended to the sound menu item. handleMenuKey sets one of two labels to match soundOn.
     */
    public static String soundLabel;
    /**
     * True until updateRainDrops has set up all 10 drops.
     */
    boolean firstFall;
    int screenWidth;
    /**
     * Extra lift for each of the five bars in drawImpact.
     */
    static int[] impactOffsets;

    static
    {
        random = new Random();
        // The first frames paint the logo state.
        appState = 1;
        shortBuffer = new byte[4];
        tileMapLayers = new byte[1][];
        tileImages = new Image[2];
        images = new Image[2];
        tileWidth = 24;
        tileHeight = 24;
        // Makes the first drawScrollingMap fill the whole buffer.
        needRedraw = true;
        // Cumulative story ends: map 0 shows entries 0 and 1, map 1 entries 2 and 3, and so on, so
        // each limit is 2 × (mapIndex + 1).
        storyLimits = new byte[] {2, 4, 6, 8, 10};
        storyTexts = new String[]
        {
            "\u679c\u7136\u5728\u8fd9\u91cc,\u5b83\u4eec^\u5c45\u7136\u5728\u8fd9\u79cd\u5730\u65b9^\u5efa\u9020\u6b66\u5668\u548c^\u65b0\u578b\u673a\u5668\u4eba,^\u4e00\u5b9a\u6709\u4ec0\u4e48\u9634\u8c0b,^\u5982\u679c\u771f\u662f\u8fd9\u6837,^\u6211\u4eec\u5c06\u4f1a^\u9762\u4e34\u4e00\u573a^\u5728\u52ab\u96be\u9003\u7684\u707e\u96be!",
            "\u54d4!\u6211\u4eec\u5148\u63a2\u8def,^\u719f\u6089\u4e00\u4e0b\u8fd9^\u91cc\u7684\u5730\u5f62.^^",
            "\u8fd9\u91cc\u5730\u5f62\u5f88\u590d\u6742^,\u6ce8\u610f\u4e0d\u8981\u8ff7\u8def.",
            "\u7ee7\u7eed\u5411\u524d!^^",
            "\u4e2d\u592e\u667a\u80fd\u7cfb\u7edf^\u5df2\u7ecf\u88ab\u5b83\u4eec^\u63a7\u5236\u4e86.",
            "\u654c\u4eba\u8d8a\u6765\u8d8a\u591a\u4e86!^\u5982\u679c\u4e0d\u91c7\u53d6\u884c\u52a8,^\u5927\u6279\u53d7\u63a7\u5236\u7684^\u673a\u5668\u4eba\u5c31\u4f1a^\u88ad\u51fb\u4eba\u7c7b\u6211^\u4eec\u53ef\u5c31\u9ebb\u70e6\u4e86!^\u4e0d\u8fc7\u76ee\u524d\u6700\u5173\u952e^\u7684\u662f\u627e\u5230\u63a7\u5236^\u4e2d\u592e\u7cfb\u7edf\u8ba1\u7b97\u673a^,\u5e76\u4e14\u6467\u6bc1\u6389,\u8fd9^\u6837\u624d\u80fd\u5236\u6b62\u4e00\u5207!^^",
            "\u5feb:\u65f6\u95f4\u4e0d\u591a\u4e86!^\u4e00\u5b9a\u8981\u6467\u6bc1\u7535\u8111!",
            "\u660e\u767d!^^"
        };
        soundLabel = "";
        pauseMenuItems = new String[]
        {
            "",
            "\u8fd4\u56de\u6e38\u620f",
            "\u8fd4\u56de\u4e3b\u83dc\u5355",
            "\u58f0\u97f3:",
            "\u6e38\u620f\u5e2e\u52a9",
            "\u9000\u51fa\u6e38\u620f"
        };
        // Example: row 4 {39, 26, 28, 27} has one item, so select gives 28, which quits, and right
        // soft gives 27, which returns to menu 0 on item 5. Row 5 answers the sound question with
        // 34 or 33.
        MENUS = new int[][]
        {
            {39, 1, 2, 3, 4, 5, 39, 36}, {39, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 35, 36},
            {3, 19, 21, 35, 36}, {39, 1, 2, 3, 4, 5, 35, 36}, {39, 26, 28, 27}, {39, 32, 34, 33}, {39, 29, 31, 30}
        };
        // 8 bands × 20 rows × 2 insets.
        bandInsets = new int[320];
        mapIndex = 0;
        soundOn = true;
        introRunning = true;
        soundStreams = new ByteArrayInputStream[3];
        players = new Player[3];
        mediaTypes = new String[] {"audio/x-tone-seq", "audio/midi", "audio/x-wav"};
        // Block lengths 5647, 7116 and 2942 are read back to back from /s.bin. The types 1, 2 and
        // 2 select midi, wav and wav.
        soundSpecs = new int[] {5647, 1, 7116, 2, 2942, 2};
        soundBuffers = new byte[3][];
        soundTypes = new byte[3];
        tileGroups = new byte[][] {{15, 16}, {6, 7, 9, 11, 12}};
        recordedMaps = new byte[][]
        {
            {0, 1, 12, 0, 0, 0, 40, 2, 96, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 40, 2, 96, 0, 0, 0,
                0, 0, 0, 0, 0, 3, 0, 0, 0, 0, 0, 40, 2, 96, 0, 0, 0, 0, 0, 0, 0, 0, 9, 0, 0, 0, 0, 0, 40, 2, 96, 0, 0,
                0, 0, 0, 0, 0, 0, 2, 0, 12, 0, 0, 3, -64, 1, -29, 0, 0, 0, 0, 0, 0, 0, 0, 2, 0, 12, 0, 0, 4, 126, 0, 75,
                0, 0, 0, 0, 0, 0, 0, 0, 4, 4, 8, 0, 0, 0, 80, 2, 60, 0, 68, 2, 56, 0, 92, 2, 60, 4, 1, 8, 0, 0, 0, -128,
                2, 10, 0, 116, 2, 6, 0, -116, 2, 10, 4, 1, 8, 0, 0, 0, 70, 1, 102, 0, 58, 1, 98, 0, 82, 1, 102, 4, 1, 8,
                0, 0, 0, -120, 0, -30, 0, 124, 0, -34, 0, -108, 0, -30, 4, 4, 8, 0, 0, 0, -30, 0, 88, 0, -42, 0, 84, 0,
                -18, 0, 88, 4, 2, 8, 0, 0, 2, 64, 0, -122, 2, 52, 0, -126, 2, 76, 0, -122, 4, 5, 8, 0, 0, 2, 0, 0, -40,
                1, -12, 0, -44, 2, 12, 0, -40, 4, 0, 8, 0, 0, 2, 108, 2, 30, 2, 96, 2, 26, 2, 120, 2, 30, 4, 3, 8, 0, 0,
                3, -64, 2, 44, 3, -76, 2, 40, 3, -52, 2, 44, 6, 1, 8, 0, 0, 4, 38, 2, 88, 4, 26, 2, 84, 4, 50, 2, 88, 6,
                1, 8, 0, 0, 4, 62, 2, 88, 4, 32, 2, 84, 4, 92, 2, 88, 7, 2, 8, 2, 0, 3, -80, 2, 64, 3, -92, 2, 60, 3,
                -68, 2, 64},
            {0, 1, 12, 0, 0, 0, 40, 2, 96, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 40, 2, 96, 0, 0, 0, 0, 0, 0, 0,
                0, 3, 0, 0, 0, 0, 0, 40, 2, 96, 0, 0, 0, 0, 0, 0, 0, 0, 9, 0, 0, 0, 0, 0, 40, 2, 96, 0, 0, 0, 0, 0, 0,
                0, 0, 2, 0, 12, 0, 0, 5, 40, 2, 91, 0, 0, 0, 0, 0, 0, 0, 0, 7, 2, 9, 1, 0, 0, -24, 1, -66, 0, -36, 1,
                -70, 0, -12, 1, -66, 5, 2, 8, 0, 0, 0, -4, 1, 104, 0, -28, 1, 100, 0, -4, 1, 104, 5, 0, 8, 0, 0, 2, -84,
                0, -64, 2, -96, 0, -68, 2, -72, 0, -64, 7, 2, 9, 1, 1, 2, -101, 0, -102, 2, -113, 0, -106, 2, -89, 0,
                -102, 5, 1, 8, 0, 0, 1, -32, 1, -104, 1, -44, 1, -108, 1, -20, 1, -104, 7, 2, 10, 1, 2, 1, -120, 1, 110,
                1, 124, 1, 106, 1, -108, 1, 110, 6, 1, 8, 0, 0, 2, 88, 2, 88, 2, 72, 2, 84, 2, 100, 2, 88, 6, 1, 8, 0,
                0, 2, -48, 2, 88, 2, -58, 2, 84, 2, -36, 2, 88, 7, 2, 10, 2, 3, 2, 118, 2, 45, 2, 106, 2, 41, 2, -126,
                2, 45},
            {0, 1, 12, 0, 0, 0, 64, 2, 72, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 64, 2, 72, 0, 0, 0, 0, 0, 0, 0,
                0, 3, 0, 0, 0, 0, 0, 64, 2, 72, 0, 0, 0, 0, 0, 0, 0, 0, 9, 0, 0, 0, 0, 0, 64, 2, 72, 0, 0, 0, 0, 0, 0,
                0, 0, 2, 0, 12, 0, 0, 0, -28, 0, 99, 0, 0, 0, 0, 0, 0, 0, 0, 2, 6, 12, 0, 0, 1, 114, 1, -29, 0, 0, 0, 0,
                0, 0, 0, 0, 2, 0, 12, 0, 0, 0, 61, 1, -29, 0, 0, 0, 0, 0, 0, 0, 0, 2, 0, 12, 0, 0, 1, -63, 1, -29, 0, 0,
                0, 0, 0, 0, 0, 0, 2, 6, 12, 0, 0, 3, 122, 0, 75, 0, 0, 0, 0, 0, 0, 0, 0, 2, 0, 12, 0, 0, 0, -76, 1, 107,
                0, 0, 0, 0, 0, 0, 0, 0, 2, 6, 12, 0, 0, 0, 58, 1, 107, 0, 0, 0, 0, 0, 0, 0, 0, 2, 0, 12, 0, 0, 0, -125,
                1, -29, 0, 0, 0, 0, 0, 0, 0, 0, 2, 0, 12, 0, 0, 1, 21, 2, 91, 0, 0, 0, 0, 0, 0, 0, 0, 2, 6, 12, 0, 0, 1,
                -66, 2, 91, 0, 0, 0, 0, 0, 0, 0, 0, 2, 0, 12, 0, 0, 1, -115, 2, 91, 0, 0, 0, 0, 0, 0, 0, 0, 2, 0, 12, 0,
                0, 3, 36, 2, 43, 0, 0, 0, 0, 0, 0, 0, 0, 2, 0, 12, 0, 0, 4, 46, 2, 43, 0, 0, 0, 0, 0, 0, 0, 0, 2, 0, 12,
                0, 0, 4, -19, 2, 91, 0, 0, 0, 0, 0, 0, 0, 0, 2, 0, 12, 0, 0, 4, 67, 1, -125, 0, 0, 0, 0, 0, 0, 0, 0},
            {0, 1, 12, 0, 0, 0, 40, 2, 96, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 40, 2, 96, 0, 0, 0, 0, 0, 0, 0,
                0, 3, 0, 0, 0, 0, 0, 40, 2, 96, 0, 0, 0, 0, 0, 0, 0, 0, 9, 0, 0, 0, 0, 0, 40, 2, 96, 0, 0, 0, 0, 0, 0,
                0, 0, 2, 0, 12, 0, 0, 1, 19, 0, 75, 0, 0, 0, 0, 0, 0, 0, 0, 2, 6, 12, 0, 0, 1, 46, 0, 75, 0, 0, 0, 0, 0,
                0, 0, 0, 2, 0, 12, 0, 0, 1, -22, 0, 75, 0, 0, 0, 0, 0, 0, 0, 0, 2, 0, 12, 0, 0, 1, -116, 1, -29, 0, 0,
                0, 0, 0, 0, 0, 0, 2, 6, 12, 0, 0, 2, 78, 1, -77, 0, 0, 0, 0, 0, 0, 0, 0, 2, 0, 12, 0, 0, 0, 85, 2, 91,
                0, 0, 0, 0, 0, 0, 0, 0, 2, 6, 12, 0, 0, 0, 105, 2, 91, 0, 0, 0, 0, 0, 0, 0, 0, 2, 0, 12, 0, 0, 0, -101,
                2, 91, 0, 0, 0, 0, 0, 0, 0, 0, 2, 6, 12, 0, 0, 0, -6, 2, 91, 0, 0, 0, 0, 0, 0, 0, 0, 2, 6, 12, 0, 0, 0,
                105, 2, 91, 0, 0, 0, 0, 0, 0, 0, 0, 2, 0, 12, 0, 0, 1, 44, 2, 91, 0, 0, 0, 0, 0, 0, 0, 0, 2, 6, 12, 0,
                0, 1, -48, 2, 91, 0, 0, 0, 0, 0, 0, 0, 0, 2, 6, 12, 0, 0, 4, -45, 2, 91, 0, 0, 0, 0, 0, 0, 0, 0, 2, 0,
                12, 0, 0, 3, 12, 0, 99, 0, 0, 0, 0, 0, 0, 0, 0, 2, 6, 12, 0, 0, 2, -62, 2, 43, 0, 0, 0, 0, 0, 0, 0, 0,
                2, 6, 12, 0, 0, 4, 46, 2, 43, 0, 0, 0, 0, 0, 0, 0, 0, 2, 0, 12, 0, 0, 5, 5, 1, -125, 0, 0, 0, 0, 0, 0,
                0, 0, 2, 6, 12, 0, 0, 4, -66, 1, -125, 0, 0, 0, 0, 0, 0, 0, 0, 2, 6, 12, 0, 0, 4, 46, 0, -13, 0, 0, 0,
                0, 0, 0, 0, 0, 2, 0, 12, 0, 0, 4, 92, 0, -13, 0, 0, 0, 0, 0, 0, 0, 0, 2, 0, 12, 0, 0, 2, -13, 0, -13, 0,
                0, 0, 0, 0, 0, 0, 0}
        };
        // Equals the sum of introDxTable, 20 + 20 + 21, which is where a slide leaves the HUD bar,
        // so the HUD starts in its settled place.
        introOffsetX = 61;
        // Sums to 84. Phase 0 lifts the HUD 21 px a frame until it is below -63, that is to -84,
        // so this table brings it back to 0.
        introDyTable = new byte[] {21, 21, 21, 10, 8, 5, -2};
        introDxTable = new byte[] {20, 20, 21};
        // One entry per mapIndex, read by solidTileAt.
        solidThreshold = new byte[] {16, 16, 7, 7};
        impactOffsets = new int[] {8, 23, -7, 8, 5};
        helpPageCount = 3;
        // Each MENUS row slot that names a player is a plain index into players.
        toggleValues = new int[] {0, 1};
        defaultMusicSlots = new int[] {5, 6, 11, 12, 17};
        menuMusicSlots = new int[] {8, 13, 14, 15, 16};
        stageMusicSlots = new int[] {7, 8, 14, 15, 16};
        // Exactly 8 colours, one per band that drawBands can draw.
        bandColors = new int[] {34047, 155863, 340388, 403867, 16777215, 16777215, 16777215, 16777215};
        // No player is waiting to be closed at start.
        closingPlayer = -1;
    }

    /**
     * Sets the 176 × 208 screen size and starts the game thread. instance is assigned first
     * because run reaches repaintNow, which repaints through it.
     */
    public MainCanvas()
    {
        firstRender = true;
        firstFall = true;
        rainSpeed = new byte[10];
        rainY = new int[10];
        screenWidth = 176;
        screenHeight = 208;
        bounceTick = 0;
        instance = this;
        new Thread(this).start();
    }

    private boolean isDownPressed()
    {
        // Down arrow or '8', bits 2048 and 256 from getKeyBit.
        return (MainCanvas.keyState & 2304) != 0;
    }

    private boolean isLeftSoftPressed()
    {
        // Bit 32768, which getKeyBit gives for key code -6.
        return (MainCanvas.keyState & 32768) != 0;
    }

    private boolean isRightSoftPressed()
    {
        // Bit 65536, which getKeyBit gives for key code -7.
        return (MainCanvas.keyState & 65536) != 0;
    }

    private boolean isUpPressed()
    {
        // Up arrow or '2', bits 1024 and 4 from getKeyBit.
        return (MainCanvas.keyState & 1028) != 0;
    }

    /**
     * Moves from the sound question to the loading screen. It locks input for 10 frames so the
     * answering key doesn't carry over, and opens menu 0 on item 1 so the menu is ready when
     * loading ends.
     */
    private static void startLoading()
    {
        resetInput(10);
        MainCanvas.appState = 5;
        openMenu(0, 1);
        MainCanvas.appState = 6;
        MainCanvas.loadStep = 0;
        MainCanvas.stateSubStep = 0;
    }

    /**
     * Fills the whole 176 × 208 screen with color.
     */
    private static void clearScreen(int color)
    {
        activeGraphics.setColor(color);
        activeGraphics.setClip(0, 0, 176, 208);
        activeGraphics.fillRect(0, 0, 176, 208);
    }

    /**
     * Fills bandInsets with 8 bands of 20 rows, two insets per row: 320 values. Each inset is a random
     * 0 to 49, plus 20 per band, plus (row - 10) squared. The middle row reaches furthest, while
     * row 0 starts at least 100 px in from each side, so its ends cross and it is skipped unless
     * widened.
     */
    private static void fillBandInsets()
    {
        int p1 = 0;

        for (int p2 = 0; p2 < 8; p2++)
        {
            for (int p3 = 0; p3 < 20; p3++)
            {
                int p5;

                if ((p5 = p3 - 10) < 0)
                {
                    p5 = -p5;
                }

                int p6 = p5 * p5;
                MainCanvas.bandInsets[p1++] = Math.abs(MainCanvas.random.nextInt() % 50) + p2 * 20 + p6;
                MainCanvas.bandInsets[p1++] = Math.abs(MainCanvas.random.nextInt() % 50) + p2 * 20 + p6;
            }
        }
    }

    /**
     * Closes and clears the player in slot 0. Any error is ignored.
     */
    private static void closeAllPlayers()
    {
        try
        {
            for (int p1 = 0; p1 < 1; ++p1)
            {
                if (MainCanvas.players[p1] != null)
                {
                    MainCanvas.players[p1].close();
                    MainCanvas.players[p1] = null;
                }
            }
        }
        catch (Exception p3)
        {
        }
    }

    /**
     * Fills a w × h panel at (x, y) through DirectGraphics.fillPolygon with white at alpha 0x60,
     * so about 38% of the panel colour shows over what is behind it. The clip is reset to the full
     * screen first.
     */
    void fillTranslucentPanel(int p1, int p2, int p3, int p4)
    {
        activeGraphics.setClip(0, 0, 176, 208);
        MainCanvas.dg.fillPolygon(new int[]
        {
            p1, p1 + p3, p1 + p3, p1 + p3 - 1, p1
        }, 0, new int[]
        {
            p2, p2, p2 + p4 + 1, p2 + p4, p2 + p4
        }, 0, 5, 0x60ffffff);
    }

    /**
     * Returns from the exit confirmation to menu 0 with item 5 highlighted. stateSubStep 1 makes
     * updateMenu skip the background fill it does at 0.
     */
    private static void openExitPrompt(int menu)
    {
        openMenu(menu, 1);
        MainCanvas.appState = 5;
        MainCanvas.selectedItem = 5;
        MainCanvas.stateSubStep = 1;
    }

    /**
     * Starts the HUD slide that drawHud runs. Phase 0 lifts the HUD from 0 to -84 in four steps
     * and swaps playerIndex while it is off screen. Phase 1 adds introDyTable back to 0, and phase
     * 2 moves the bar from x 140 to 79.
     */
    public static void startHudSlide()
    {
        MainCanvas.scrollLocked = true;
        MainCanvas.introPhase = 0;
        MainCanvas.introOffsetY = 0;
        MainCanvas.introOffsetX = 0;
        MainCanvas.introStep = 0;
    }

    /**
     * Draws each divider as a 3 px dark band with a lighter 1 px line through its middle, at y
     * param0 and y param1.
     */
    private static void drawDividerLines(int param0, int param1)
    {
        activeGraphics.setColor(2630173);
        activeGraphics.fillRect(0, param0 - 1, 176, 3);
        activeGraphics.fillRect(0, param1 - 1, 176, 3);
        activeGraphics.setColor(3878952);
        activeGraphics.drawLine(0, param0, 176, param0);
        activeGraphics.drawLine(0, param1, 176, param1);
    }

    /**
     * Blacks out 60 px above the upper line and 60 px below the lower one, hiding whatever was
     * drawn outside the band.
     */
    private static void drawPanelBlackout(int param0, int param1)
    {
        activeGraphics.setColor(0);
        activeGraphics.fillRect(0, param0 - 60, 176, 60);
        activeGraphics.fillRect(0, param1 + 2, 176, 60);
    }

    /**
     * Switches to the transition screen. opening picks mode 1 with stateSubStep 0 so the first
     * frame clears the screen; otherwise mode 2 starts with stateSubStep 1.
     */
    private static void startTransition(boolean opening)
    {
        MainCanvas.appState = 4;
        MainCanvas.transitionStep = 0;

        if (opening)
        {
            MainCanvas.transitionMode = 1;
            MainCanvas.stateSubStep = 0;
        }
        else
        {
            MainCanvas.transitionMode = 2;
            MainCanvas.stateSubStep = 1;
        }
    }

    /**
     * Clears the full screen; same effect as clearScreen.
     */
    public void fillScreen(int color)
    {
        activeGraphics.setClip(0, 0, 176, 208);
        activeGraphics.setColor(color);
        activeGraphics.fillRect(0, 0, 176, 208);
    }

    private static final void setClipRect(int x, int y, int w, int h)
    {
        activeGraphics.setClip(x, y, w, h);
    }

    /**
     * Loads an image resource into images[slot]. On any failure it returns false and leaves the
     * slot as it was.
     */
    static boolean loadImageSlot(int slot, String path)
    {
        try
        {
            MainCanvas.images[slot] = Image.createImage(path);
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    /**
     * Level start screen, one step per frame by levelPhase. Phases 0 and 7 return early because
     * animateTransition sets the next phase itself; every other phase falls through to
     * levelPhase++ at the end.
     */
    public void updateLevelStart()
    {
        inGame = true;
        MainCanvas.missionFailed = false;
        MainCanvas.health = 100;

        if (levelPhase == 0)
        {
            MainCanvas.textScrollOffset = 0;
            Level.saveState(false);
            // Each map starts at two entries per earlier map, e.g. map 1 starts at entry 2.
            MainCanvas.storyIndex = (byte)(MainCanvas.mapIndex * 2);

            // Only the first frame of phase 0 sets needRedraw, so the new level's map is drawn
            // into the buffer in full once.
            if (MainCanvas.stateSubStep == 0)
            {
                MainCanvas.health = 100;
                MainCanvas.needRedraw = true;
                MainCanvas.stateSubStep = 1;
            }

            // Widens the stripes each frame. Once they pass 16 px the screen is black, and
            // levelPhase becomes 1.
            animateTransition(11, 1);
            return;
        }

        if (levelPhase == 1)
        {
            // Maps 0 and 1 use tile sheet 0; later maps use sheet 1.
            if (MainCanvas.mapIndex < 2)
            {
                MainCanvas.tileSet = 0;
            }
            else
            {
                MainCanvas.tileSet = 1;
            }

            level.clearTransient();
            level.reset();
            // Each level starts with HUD layout 0.
            MainCanvas.playerIndex = 0;
            StringBuffer p1 = new StringBuffer();
            // Builds a path such as /p2.bin for mapIndex 2.
            p1.append("/p").append(MainCanvas.mapIndex).append(".bin");
            String p2 = p1.toString();

            // startIntro sets introRunning, so play opens with the story text.
            if (loadMap(p2))
            {
                startIntro();
            }
        }
        else
        {
            // Phase 7 draws the level under shrinking stripes, with the story panels added while
            // the story is on.
            if (levelPhase == 7)
            {
                level.updateAll();
                drawScrollingMap(Level.cameraX, Level.cameraY);
                level.paint();

                if (MainCanvas.introRunning)
                {
                    drawStripedPanel(0, 16);
                    drawStripedPanel(0, 125);
                    drawSpriteAt(0, 0, 81, 81, 0, 115, 0, 1);
                    drawSpriteAt(0, 81, 86, 86, 90, 0, 0, 1);
                }

                animateTransition(11, 2);
                return;
            }

            if (levelPhase == 8)
            {
                // Phase 8 hands over to play. stateSubStep 0 makes updatePlay draw the story
                // panels on its second frame.
                levelPhase = 0;
                MainCanvas.stateSubStep = 0;
                MainCanvas.appState = 7;
                return;
            }
        }

        levelPhase++;
    }

    /**
     * Reads a big-endian unsigned 16-bit value. Example: bytes 1 and -12 give val 1, then 256 - 12
     * = 244, and adding 256 for the negative low byte gives 500.
     */
    static final int readUnsignedShort(byte[] buf, int off)
    {
        int val = buf[off++];

        if (val < 0)
        {
            val += 256;
        }

        // Adding the signed low byte and then 256 when it is negative is the same as adding it
        // unsigned.
        int result = (val << 8) + buf[off];

        if (buf[off] < 0)
        {
            result += 256;
        }

        return result;
    }

    /**
     * Draws the w × h region at (srcX, srcY) of image at (x, y). It clips to the target and
     * offsets the whole image, with anchor 20 meaning top left. It does nothing if image or g is
     * null.
     */
    public void drawImageRegion(Image image, int srcX, int srcY, int w, int h, int x, int y, Graphics g)
    {
        if (image != null && g != null)
        {
            g.setClip(x, y, w, h);
            g.drawImage(image, x - srcX, y - srcY, 20);
            return;
        }
    }

    /**
     * Acts on an item code, read by its low 16 bits, for the menu state 5 or the pause state 9.
     * Other states ignore it.
     */
    private void handleMenuKey(int key)
    {
        menu:
        switch (MainCanvas.appState)
        {
            case 5:
            {
                int item;

                // pendingItem -1 becomes 65535 here, which matches no case, so handling "no item"
                // is harmless.
                switch (item = key & 0xffff)
                {
                    // New game: map 0 from phase 0 of the level start, with story index 0 and
                    // music stopped.
                    case 1:
                        MainCanvas.mapIndex = 0;
                        levelPhase = 0;
                        MainCanvas.menuCommand = -1;
                        MainCanvas.storyIndex = 0;
                        stopAllMusic();
                        MainCanvas.appState = 2;
                        break menu;

                    case 2:
                        // Toggles sound and picks the label that the sound item shows.
                        MainCanvas.soundOn = !MainCanvas.soundOn;
                        MainCanvas.soundLabel = MainCanvas.soundOn ? "\u5f00\u542f" : "\u5173\u95ed";
                        break menu;

                    // 3 opens the paged help, 4 the about box. Both keep the code in
                    // lastMenuCommand.
                    case 3:
                    case 4:
                        showHelpPage(item);
                        break menu;

                    case 5:
                        // Exit asks first, through the one-item menu 4.
                        openConfirmMenu(4);
                        break menu;

                    // 27 leaves the exit confirmation; 28 sets appState 0, which ends runGameLoop.
                    case 27:
                        openExitPrompt(0);
                        break menu;

                    case 28:
                        MainCanvas.appState = 0;
                        break menu;

                    // Codes 30, 33 and 34 leave only the inner switch, so they fall through to
                    // startLoading. 33 and 34 answer the sound question with off or on.
                    case 30:
                        break;

                    case 33:
                    case 34:
                        MainCanvas.soundOn = item == 34;
                        MainCanvas.soundLabel = MainCanvas.soundOn ? "\u5f00\u542f" : "\u5173\u95ed";
                        break;

                    default:
                        break menu;
                }

                startLoading();
                return;
            }

            case 9:
            {
                switch (key & 0xffff)
                {
                    // 1 and 36 resume play. 36 is menu 3's right soft-key code.
                    case 1:
                    case 36:
                        MainCanvas.appState = 7;
                        break;

                    case 2:
                        returnToMenu();
                        break;

                    case 3:
                        MainCanvas.soundOn = !MainCanvas.soundOn;
                        MainCanvas.soundLabel = MainCanvas.soundOn ? "\u5f00\u542f" : "\u5173\u95ed";
                        break;

                    case 4:
                        showHelpPage(3);
                        break;

                    case 5:
                        MainCanvas.appState = 0;
                        break;

                    default:
                        break;
                }

                break;
            }

            default:
                break;
        }
    }

    /**
     * Opens a confirmation row with no item sliding out. selectedItem 0 points at the row's
     * header, so updateMenu shows entry 0 and yes/no soft keys.
     */
    private static void openConfirmMenu(int menu)
    {
        MainCanvas.outgoingItem = 0;
        MainCanvas.enabledItemCount = 0;
        openMenu(menu, 1);
        MainCanvas.selectedItem = 0;
        MainCanvas.stateSubStep = 1;
    }

    /**
     * Draws a 71 px tall panel: black 12 px bands at the top and bottom, each with ten white 8 × 8
     * squares 19 px apart, and a grey 47 px fill between them.
     */
    private static void drawStripedPanel(int param0, int param1)
    {
        activeGraphics.setColor(0);
        activeGraphics.fillRect(param0, param1, 176, 12);
        activeGraphics.fillRect(param0, param1 + 59, 176, 12);
        activeGraphics.setColor(16777215);

        for (int p4 = 0; p4 < 10; p4++)
        {
            int p3 = p4 * 19;
            activeGraphics.fillRect(param0 + p3, param1 + 2, 8, 8);
            activeGraphics.fillRect(param0 + p3, param1 + 61, 8, 8);
        }

        activeGraphics.setColor(11645361);
        activeGraphics.fillRect(param0, param1 + 12, 176, 47);
    }

    /**
     * stateSubStep -1 makes updateFailScreen's pre-increment reach 0 and draw the whole failure
     * screen on its first frame.
     */
    public static void showMissionFailed()
    {
        MainCanvas.stateSubStep = -1;
        MainCanvas.missionFailed = true;
        MainCanvas.appState = 9;
    }

    /**
     * Returns -1 for both the end of the stream and a read error.
     */
    static int readByte(InputStream stream)
    {
        try
        {
            return stream.read();
        }
        catch (Exception e)
        {
            return -1;
        }
    }

    /**
     * Opens help on its first frame. The page code is kept in lastMenuCommand for
     * updateHelpScreen.
     */
    private static void showHelpPage(int page)
    {
        MainCanvas.stateSubStep = 0;
        MainCanvas.lastMenuCommand = (byte)page;
        MainCanvas.appState = 11;
    }

    // Maps a device key code to this game's key bit.
    private static int getKeyBit(int param0)
    {
        // Codes -1 to -7 give bits 1024 to 65536. Digit codes 48 to 57, '0' to '9', give bits 1 to
        // 512, and '*' and '#' give the two highest. Any other code gives 0, so it acts as no key.
        switch (param0)
        {
            case -7:
                return 65536;

            case -6:
                return 32768;

            case -5:
                return 16384;

            case -4:
                return 8192;

            case -3:
                return 4096;

            case -2:
                return 2048;

            case -1:
                return 1024;

            case 35:
                return 524288;

            case 42:
                return 262144;

            case 48:
                return 1;

            case 49:
                return 2;

            case 50:
                return 4;

            case 51:
                return 8;

            case 52:
                return 16;

            case 53:
                return 32;

            case 54:
                return 64;

            case 55:
                return 128;

            case 56:
                return 256;

            case 57:
                return 512;

            default:
                return 0;
        }
    }

    /**
     * Index into the first half of the layer. Only a negative column or row gives -1, so callers
     * must keep col below mapWidth.
     */
    int tileIndexAt(int col, int row)
    {
        if (col >= 0 && row >= 0)
        {
            return row * mapWidth + col;
        }

        return -1;
    }

    /**
     * Same as tileIndexAt, but for the second half of the layer, which starts mapTileCount bytes
     * in.
     */
    int tileIndexWithOffset(int col, int row)
    {
        if (col >= 0 && row >= 0)
        {
            return row * mapWidth + col + mapTileCount;
        }

        return -1;
    }

    /**
     * Tile class for map logic. Example: tile 8 gives 3 on map 0 but 8 on map 2, and anything off
     * the map gives 3.
     */
    static byte tileTypeAt(int col, int row)
    {
        int layer = 0;

        if (col >= 0 && row >= 0 && col < mapWidth && row < mapHeight)
        {
            byte tile = tileMapLayers[layer][row * mapWidth + col];

            if (mapIndex < 2)
            {
                if (tile != 0 && tile != 1 && tile != 8 && tile != 9)
                {
                    return tile;
                }

                return 3;
            }

            if (tile < 5 && tile > -1)
            {
                return 3;
            }

            return tile;
        }

        return 3;
    }

    /**
     * Empty (-1) reads as 1. Tiles below the map's solidThreshold read as 3: on map 2, tile 5
     * gives 3 and tile 9 gives 9. Negative or too-large columns and rows also give 3.
     */
    static byte solidTileAt(int col, int row)
    {
        int layer = 0;

        if (col >= 0 && row >= 0 && col < mapWidth && row < mapHeight)
        {
            byte tile = tileMapLayers[layer][row * mapWidth + col];

            // An empty tile reads as 1, separate from the solid 3.
            if (tile == -1)
            {
                return 1;
            }

            if (tile < solidThreshold[mapIndex])
            {
                return 3;
            }

            return tile;
        }

        return 3;
    }

    /**
     * During the first fall, each call sets up one drop with speed 5 to 9 and start y (i / 2) ×
     * 10: drops 0 to 9 start at 0, 0, 10, 10 and so on up to 40. After the tenth call, the setup
     * stops.
     */
    private void updateRainDrops()
    {
        if (firstFall)
        {
            rainSpeed[rainIndex] = (byte)(Math.abs(MainCanvas.random.nextInt() % 5) + 5);
            rainY[rainIndex] = (rainIndex >> 1) * 10;

            if (rainIndex < 9)
            {
                rainIndex++;
            }
            else
            {
                firstFall = false;
                rainIndex = 0;
            }
        }
    }

    /**
     * Called when the canvas is hidden. Music stops, and the loops stop painting until showNotify.
     */
    protected void hideNotify()
    {
        stopAllMusic();
        MainCanvas.paused = true;
    }

    /**
     * Points activeMenuItems at a MENUS row and counts its enabled items in enabledItemCount.
     * The caller's own state changes must come after this call, because it resets menuDirection,
     * selectionTimer and pendingItem.
     */
    private static void openMenu(int menu, int first)
    {
        MainCanvas.selectedItem = first;
        MainCanvas.activeMenuItems = MainCanvas.MENUS[menu];
        MainCanvas.enabledItemCount = 0;

        // Items with bit 0x20000 set are disabled and skipped.
        for (int p2 = 1; p2 <= MainCanvas.activeMenuItems.length - 3; p2++)
        {
            if ((MainCanvas.activeMenuItems[p2] & 131072) == 0)
            {
                MainCanvas.enabledItemCount++;
            }
        }

        // The guard matters because with no enabled item the search below would never stop.
        if (MainCanvas.enabledItemCount > 0)
        {
            // Moves forward from first past disabled items, wrapping from length - 3 back to 1.
            while ((MainCanvas.activeMenuItems[MainCanvas.selectedItem] & 131072) != 0)
            {
                MainCanvas.selectedItem++;

                if (MainCanvas.selectedItem > MainCanvas.activeMenuItems.length - 3)
                {
                    MainCanvas.selectedItem = 1;
                }
            }
        }

        MainCanvas.menuDirection = 0;
        MainCanvas.selectionTimer = 0;
        MainCanvas.pendingItem = -1;
    }

    /**
     * Main loop on the game thread. Each turn paints one frame synchronously, then waits out the
     * rest of 70 ms, about 14 frames a second. While paused it only yields.
     */
    private void runGameLoop()
    {
        while (MainCanvas.appState != 0)
        {
            Thread.yield();

            if (!MainCanvas.paused)
            {
                // The input lock runs out one frame at a time.
                if (MainCanvas.inputLockTicks > 0)
                {
                    --MainCanvas.inputLockTicks;
                }

                frameStartTime = System.currentTimeMillis();
                repaintNow();

                // The intro's timed frames are painted from this thread: waiting inside a paint
                // would hold the screen until the wait ends.
                if (MainCanvas.appState == 3 && MainCanvas.frameIndex < 40)
                {
                    waitFrames(40, 50);
                }

                // unthrottled skips the pacing, so frames run as fast as painting allows.
                if (!MainCanvas.unthrottled)
                {
                    long p2;

                    // A negative elapsed time ends the wait, so a clock that steps back can't hold
                    // the loop here.
                    do
                    {
                        Thread.yield();
                    }
                    while ((p2 = System.currentTimeMillis() - frameStartTime) < 70L && p2 >= 0L);
                }
            }
        }

        // appState 0 ends the loop; the game then stops music and calls destroyApp(true) on
        // cMIDlet.instance.
        stopAllMusic();
        cMIDlet.instance.destroyApp(true);
    }

    /**
     * Play state. gameCompleted selects the closing text, introRunning the story text; otherwise
     * the level is updated and drawn. The -6 key opens the pause menu (menu 3).
     */
    public void updatePlay()
    {
        if (MainCanvas.gameCompleted)
        {
            fillScreen(0);
            // Story end screen, drawn each frame until left soft returns to the menu.
            drawMessageBox("系统终于被破坏掉了,^这场灾难也随之被制止了,^城市再次恢复了正常,^机器人从新开始为人类服务^相信只要消除了对^机器人的怀疑和厌恶,^你也可以和它们成为朋友.....", 30, 10, 16770143);
            drawSoftKeys("\u83dc\u5355", null);

            if ((MainCanvas.keyState & 32768) != 0)
            {
                returnToMenu();
                return;
            }

            return;
        }

        if (MainCanvas.introRunning)
        {
            // Left soft sets a command that drawWrappedText takes as scrolling forward 2 lines,
            // and sets stateSubStep 1 so the panels are redrawn this frame.
            if ((MainCanvas.keyState & 32768) != 0)
            {
                MainCanvas.stateSubStep = 1;
                MainCanvas.menuCommand = 4;
            }

            // The panels are drawn only on the frame where stateSubStep is 1 and are left on
            // screen afterwards. startIntro's 0 makes the second story frame draw them.
            if (MainCanvas.stateSubStep != 0)
            {
                if (MainCanvas.stateSubStep == 1)
                {
                    drawScrollingMap(Level.cameraX, Level.cameraY);
                    setClipRect(0, 0, 176, 208);
                    drawStripedPanel(0, 16);
                    drawStripedPanel(0, 125);
                    drawSpriteAt(0, 0, 81, 81, 0, 115, 0, 1);
                    drawSpriteAt(0, 81, 86, 86, 90, 0, 0, 1);
                    drawStoryText(MainCanvas.storyIndex);
                    drawSoftKeys("继续", "跳过");
                }
            }

            // Right soft skips the rest of the story at once.
            if ((MainCanvas.keyState & 65536) != 0)
            {
                MainCanvas.introRunning = false;
                return;
            }

            MainCanvas.stateSubStep++;
            return;
        }

        // Left soft opens the pause menu 3. stateSubStep -1 makes updateFailScreen draw it in full
        // on its first frame.
        if ((MainCanvas.keyState & 32768) != 0)
        {
            MainCanvas.appState = 9;
            openMenu(3, 1);
            MainCanvas.stateSubStep = -1;
            return;
        }

        // Draw order matters: the level is updated, the map is copied, the level's sprites are
        // drawn over it, and the HUD goes on top.
        level.updateAll();
        drawScrollingMap(Level.cameraX, Level.cameraY);
        level.paint();
        drawHud();
    }

    private void onPaint(Graphics g)
    {
        // Bits of keys pressed since the previous frame.
        MainCanvas.keyState = ~MainCanvas.keyPrevBits & MainCanvas.keyHeldBits;
        // Keeps this frame's held bits so a key still held next frame is not counted again.
        MainCanvas.keyPrevBits = MainCanvas.keyHeldBits;
        MainCanvas.activeGraphics = g;
        // Wraps the current Graphics in DirectGraphics each paint, since paint may be given a
        // different Graphics object.
        MainCanvas.dg = DirectUtils.getDirectGraphics(MainCanvas.activeGraphics);
        setClipRect(0, 0, 176, 208);

        try
        {
            switch (MainCanvas.appState)
            {
                case 1:
                    drawLogo();
                    break;

                case 2:
                    updateLevelStart();
                    break;

                case 3:
                    updateIntro();
                    break;

                case 4:
                    drawTransition();
                    break;

                case 5:
                    updateMenu();
                    break;

                case 6:
                    updateLoading();
                    break;

                case 7:
                    updatePlay();
                    break;

                case 9:
                    updateFailScreen();
                    break;

                case 11:
                    updateHelpScreen();
                    break;

                default:
                    break;
            }

            // A key released before any frame saw it, that is pressed and released between two
            // frames, is counted once and then dropped from keyHeldBits here, so it doesn't stay
            // held.
            if (MainCanvas.keyPressedBits != 0)
            {
                MainCanvas.keyHeldBits = 0;
            }

            MainCanvas.keyPressedBits = 0;
            MainCanvas.activeGraphics = null;
        }
        catch (Exception p4)
        {
            // A failing handler loses only this frame. The key reset above is skipped in that
            // case.
            p4.printStackTrace();
        }
    }

    private void showSplash()
    {
        // pendingNextState 2 makes drawLogo show the black countdown. waitFrames paints twice, 75
        // ms apart, before runGameLoop takes over.
        MainCanvas.appState = 1;
        MainCanvas.pendingNextState = 2;
        waitFrames(1, 75);
    }

    private void updateHelpScreen()
    {
        // Right soft leaves help: to menu state 5 from the main menu, or back to the pause screen
        // during a game.
        if ((MainCanvas.keyState & 65536) != 0)
        {
            if (!inGame)
            {
                MainCanvas.appState = 5;
            }
            else
            {
                MainCanvas.stateSubStep = -1;
                MainCanvas.appState = 9;
            }

            MainCanvas.menuCommand = -1;
            MainCanvas.helpPage = 0;
            MainCanvas.textScrollOffset = 0;
            return;
        }

        // The about box doesn't page, so paging keys are read only for the other help text.
        if (MainCanvas.lastMenuCommand != 4)
        {
            if (isUpPressed())
            {
                MainCanvas.menuCommand = 2;
                MainCanvas.stateSubStep = 0;
            }
            else if (isDownPressed() || (MainCanvas.keyState & 32768) != 0 || (MainCanvas.keyState & 16416) != 0)
            {
                MainCanvas.menuCommand = 1;
                MainCanvas.stateSubStep = 0;
            }
        }

        // stateSubStep is 0 only on entry or on the frame after a key, so the text is drawn once
        // and left until the next key.
        if (MainCanvas.stateSubStep == 0)
        {
            activeGraphics.setColor(0);
            activeGraphics.setClip(0, 0, 176, 208);
            activeGraphics.fillRect(0, 0, 176, 208);
        }
        else if (MainCanvas.stateSubStep == 1)
        {
            if (MainCanvas.lastMenuCommand == 4)
            {
                drawMessageBox("发行:^Example Studio^更多娱乐：^www.games.example^", 30, 10, 16770143);
            }
            else
            {
                drawMessageBox("游戏描述^公元2085年,智能机器人已经^被人类广泛应用了,在各个领域^都担任着重要的角色,可是逐渐^的这些所谓的机器慢慢开始拥有^了自己的思维,开始实施自己^的计划,企图背叛人类!^游戏规则^玩家在游戏中同时^扮演人和机器人,^通过人物之间的切换^来进行游戏,^玩家被打时候掉血,^为零时候游戏结束!^操作说明^数字键1,3切换玩家状态^数字键5,确认键激活玩家状态^数字键0切换玩家^客服信息^公司名称:^Example^Studio^客服电话：^010-55500000 ^客服邮箱:^help@support.example", 30, 10, 16770143);
                // Page counter, e.g. "2/3" on the second of helpPageCount pages.
                drawTextWithShadow(new StringBuffer().append(MainCanvas.helpPage + 1).append("/").append(MainCanvas.helpPageCount).toString(), -1, 208 - MainCanvas.fontHeight, 0, 16777215);
            }

            if (MainCanvas.lastMenuCommand != 4)
            {
                drawSoftKeys("下一页", null);
            }

            drawSoftKeys(null, "返回");
        }

        ++MainCanvas.stateSubStep;
    }

    /**
     * Draws the logo at (24, 40), or the black countdown screen when the intro comes next.
     */
    private void drawLogo()
    {
        if (MainCanvas.pendingNextState == 2)
        {
            drawBlackBars();
            return;
        }

        activeGraphics.drawImage(MainCanvas.logoImage, 24, 40, 20);
    }

    private void updateLoading()
    {
        // The first loading frame draws the background and the empty progress bar. Later frames
        // only fill it in.
        if (MainCanvas.stateSubStep <= 0)
        {
            setClipRect(0, 0, 176, 208);
            activeGraphics.setColor(0);
            activeGraphics.fillRect(0, 0, 176, 208);

            if (MainCanvas.pendingScreen == 0)
            {
                drawFadeBackground(false);
            }

            activeGraphics.setColor(4337419);
            activeGraphics.drawRect(56, 184, 64, 6);
            activeGraphics.drawRect(58, 186, 60, 2);
            MainCanvas.stateSubStep = 1;
        }

        drawTextWithShadow("装载中......", -1, 168, 0, 16777215);
        // The bar fills 60 px over 16 steps. Example: at loadStep 8 it is 60 × 8 / 16 = 30 px
        // wide.
        int p2 = 60 * MainCanvas.loadStep / 16;
        activeGraphics.setColor(9204786);
        activeGraphics.fillRect(58, 186, p2, 2);

        if (MainCanvas.loadStep != 0)
        {
            if (MainCanvas.loadStep == 1)
            {
                // Step 1 frees the intro images before the game data loads.
                releaseImages();
            }
            else if (MainCanvas.loadStep == 2)
            {
                level = new Level();

                if (MainCanvas.images[1] == null)
                {
                    loadImageSlot(1, "/menu.png");
                }
            }
            else if (MainCanvas.loadStep >= 3 && MainCanvas.loadStep <= 12)
            {
                // Steps 3 to 12 call loadTileImage with 0 to 9, in that order, so the tile sheet
                // (0) exists before the buffer step (5).
                loadTileImage(MainCanvas.loadStep - 3);
            }
            else if (MainCanvas.loadStep >= 13 && MainCanvas.loadStep <= 14)
            {
                if (MainCanvas.loadStep == 13)
                {
                    loadSprites();
                }
                else
                {
                    // The map file for mapIndex is read after loadAllMaps, which leaves mapIndex
                    // at 0.
                    loadAllMaps();
                    StringBuffer p4 = new StringBuffer();
                    p4.append("/p").append(MainCanvas.mapIndex).append(".bin");
                    String p5 = p4.toString();
                    loadMap(p5);
                }
            }
            else
            {
                // Step 16 fades the menu in through transition mode 2 and plays player 0. The
                // return skips loadStep++ because appState has already changed.
                if (MainCanvas.loadStep != 15)
                {
                    MainCanvas.menuPage = 1;
                    MainCanvas.appState = 4;
                    playMusic(0);
                    MainCanvas.transitionMode = 2;
                    MainCanvas.stateSubStep = 1;
                    return;
                }

                loadSounds();
            }
        }

        MainCanvas.loadStep++;
    }

    private void updateMenu()
    {
        // pendingScreen 0 draws the splash background once. Any other value redraws the transition
        // backdrop every frame.
        if (MainCanvas.pendingScreen == 0)
        {
            if (MainCanvas.stateSubStep == 0)
            {
                drawFadeBackground(false);
                MainCanvas.stateSubStep++;
            }
        }
        else
        {
            drawTransition();
        }

        if (MainCanvas.stateSubStep == 1)
        {
            setClipRect(0, 0, 176, 208);
            drawSoftKeys("是", "否");
            MainCanvas.stateSubStep++;
        }

        if (MainCanvas.slideTicks == 0)
        {
            if (MainCanvas.menuPage > 0)
            {
                // The current item's text is drawn centred at y 172, with soundLabel added to the
                // sound item.
                String p3 = mainMenuItems[MainCanvas.selectedItem];

                if (MainCanvas.selectedItem == 2)
                {
                    p3 = new StringBuffer().append(p3).append(MainCanvas.soundLabel).toString();
                }

                drawTextWithShadow(p3, -1, 172, 0, 16777215);

                if (MainCanvas.selectedItem != 0)
                {
                    // Arrows at x 34 and 139 frame the item to show that left and right move
                    // through the menu.
                    drawTextWithShadow("<", 34, 216 - 3 * MainCanvas.fontHeight, 16770143, -1);
                    drawTextWithShadow(">", 139, 216 - 3 * MainCanvas.fontHeight, 16770143, -1);
                    drawSoftKeys(null, "版本1.0");
                }
                else
                {
                    drawSoftKeys("是", "否");
                }
            }
            else
            {
                // menuPage 0 shows the sound question instead of a menu item.
                drawTextWithShadow("是否开启声音?", -1, 170, 0, 16777215);
            }

            // A chosen list item is handled when the timer reaches 1, the third frame after the
            // key. A soft-key code differs from the highlighted item and is handled on the next
            // frame. Example: in menu 5 select gives 34 while the item is 32.
            if (MainCanvas.selectionTimer == 1 || MainCanvas.pendingItem != MainCanvas.activeMenuItems[MainCanvas.selectedItem])
            {
                handleMenuKey(MainCanvas.pendingItem);
                MainCanvas.pendingItem = -1;
            }

            // No new input is read while a choice is waiting.
            if (MainCanvas.selectionTimer > 0)
            {
                --MainCanvas.selectionTimer;
                return;
            }

            handleMenuInput();
        }
        else
        {
            activeGraphics.setColor(0);
            setClipRect(40, 164, 96, MainCanvas.fontHeight * 2);
            activeGraphics.fillRect(40, 164, 96, MainCanvas.fontHeight * 2);
            // The incoming item starts 96 px off centre on the side set by menuDirection and moves
            // 16 px a frame. Example: menuDirection 1 with 6 ticks left gives x -8, and 1 tick
            // left gives 72. The outgoing item stays 96 px beside it, and the clip above hides
            // both outside the 96 px window.
            int p6 = 88 - MainCanvas.menuDirection * 96 * MainCanvas.slideTicks / 6;
            drawCenteredText(mainMenuItems[MainCanvas.selectedItem], p6, 172, 0, 16777215, 17);
            int p7 = p6 + 96 * MainCanvas.menuDirection;
            drawCenteredText(mainMenuItems[MainCanvas.outgoingItem], p7, 172, 0, 16777215, 17);
            drawTextWithShadow("<", 34, 216 - 3 * MainCanvas.fontHeight, 16770143, -1);
            drawTextWithShadow(">", 139, 216 - 3 * MainCanvas.fontHeight, 16770143, -1);
            drawSoftKeys(null, "版本1.0");
            MainCanvas.slideTicks--;

            if (MainCanvas.slideTicks == 0)
            {
                MainCanvas.stateSubStep = 0;
                MainCanvas.slideTicks = 0;
                MainCanvas.menuDirection = 0;
            }
        }
    }

    private void drawTransition()
    {
        activeGraphics.fillRect(0, 0, 176, 208);

        // A first frame clears to black, adding the splash background when pendingScreen is 1.
        if (MainCanvas.stateSubStep <= 0)
        {
            activeGraphics.setColor(0);
            activeGraphics.fillRect(0, 0, 176, 208);

            if (MainCanvas.pendingScreen == 1)
            {
                drawFadeBackground(false);
            }
        }

        switch (MainCanvas.transitionMode)
        {
            case 0:
                MainCanvas.stateSubStep = 1;
                drawDividerLines(100, 104);
                break;

            case 1:
            case 3:
                // Mode 1 holds the lines at 100 and 104 for steps 0 to 10, then opens them 8 px a
                // step for steps 11 to 16, to 52 and 152. Mode 3 keeps that state and adds rain
                // behind it, which the blackout keeps inside the band between the lines.
                if (MainCanvas.transitionStep == 0)
                {
                    MainCanvas.upperLineY = 100;
                    MainCanvas.lowerLineY = 104;
                }
                else if (MainCanvas.transitionStep >= 11 && MainCanvas.transitionStep <= 16)
                {
                    MainCanvas.upperLineY -= 8;
                    MainCanvas.lowerLineY += 8;
                }

                if (MainCanvas.transitionStep >= 17)
                {
                    drawFadeBackground(true);
                }

                drawDividerLines(MainCanvas.upperLineY, MainCanvas.lowerLineY);
                drawPanelBlackout(MainCanvas.upperLineY, MainCanvas.lowerLineY);
                activeGraphics.drawImage(MainCanvas.images[0], 3, MainCanvas.upperLineY - 41, 20);
                break;

            case 2:
                MainCanvas.stateSubStep = 1;

                // Mode 2 starts the lines at 20 and 184 and closes them 8 px a step for 10 steps,
                // to 100 and 104. It then hands over to mode 1.
                if (MainCanvas.transitionStep == 0)
                {
                    MainCanvas.upperLineY = 20;
                    MainCanvas.lowerLineY = 184;
                }
                else if (MainCanvas.transitionStep >= 1 && MainCanvas.transitionStep <= 10)
                {
                    MainCanvas.upperLineY += 8;
                    MainCanvas.lowerLineY -= 8;
                }

                setClipRect(0, 0, 176, 208);
                activeGraphics.setColor(0);
                activeGraphics.fillRect(0, 0, 176, MainCanvas.upperLineY - 1);
                activeGraphics.fillRect(0, MainCanvas.lowerLineY + 1, 176, 208 - MainCanvas.lowerLineY - 1);
                drawDividerLines(MainCanvas.upperLineY, MainCanvas.lowerLineY);
                activeGraphics.drawImage(MainCanvas.images[0], 3, MainCanvas.upperLineY - 41, 20);
                MainCanvas.transitionStep++;

                if (MainCanvas.transitionStep >= 11)
                {
                    startTransition(true);
                }

                break;

            default:
                break;
        }

        // Mode 1 counts its own steps here. At 17 it switches to mode 3 and shows menu state 5
        // over it, with pendingScreen 6 so updateMenu keeps calling drawTransition.
        if (MainCanvas.transitionMode == 1)
        {
            MainCanvas.stateSubStep = 0;
            MainCanvas.transitionStep++;

            if (MainCanvas.transitionStep >= 17)
            {
                MainCanvas.transitionMode = 3;
                MainCanvas.pendingItem = -1;
                MainCanvas.pendingScreen = 6;
                MainCanvas.appState = 5;
                MainCanvas.stateSubStep = 0;
            }
        }
    }

    /**
     * Draws one story entry. The first argument to drawWrappedText acts as a width to centre in,
     * so 88 centres lines on x 44 in the top panel, and 264 centres them on x 132 at y 148.
     */
    private void drawStoryText(int p1)
    {
        if (p1 == -1)
        {
            return;
        }

        String p2 = MainCanvas.storyTexts[p1];
        int p4 = 88;
        int p3 = 40;

        // Odd entries are drawn in the lower panel.
        if ((p1 & 1) == 1)
        {
            p4 = 264;
            p3 = 148;
        }

        drawWrappedText(p2, p4, p3, 0);
    }

    /**
     * Pause or failure screen. The pre-increment turns an entry value of -1 into 0, which draws
     * the screen in full once.
     */
    private void updateFailScreen()
    {
        ++MainCanvas.stateSubStep;

        if (MainCanvas.stateSubStep == 0)
        {
            setClipRect(0, 0, 176, 208);
            activeGraphics.setColor(0);
            drawScrollingMap(Level.cameraX, Level.cameraY);

            if (!MainCanvas.missionFailed)
            {
                level.paint();
            }

            for (int p1 = -204; p1 < 176; p1 += 2)
            {
                activeGraphics.drawLine(p1, 0, p1 + 208, 208);
            }

            if (MainCanvas.missionFailed)
            {
                drawTextWithShadow("任务失败", -1, 98, 0, 16777215);
            }

            activeGraphics.setColor(0);
            activeGraphics.fillRect(0, 0, 176, 45);
            activeGraphics.fillRect(0, 163, 176, 45);
            drawDividerLines(45, 163);

            // The soft-key labels differ for the pause menu and the failure screen.
            if (!MainCanvas.missionFailed)
            {
                drawSoftKeys("确认", "返回");
            }
            else
            {
                drawSoftKeys("退出", "继续游戏");
            }

            ++MainCanvas.stateSubStep;
        }

        if (!MainCanvas.missionFailed)
        {
            setClipRect(0, 0, 176, 208);

            // The item list is redrawn only when stateSubStep is 1. A move in handleMenuInput sets
            // it to 0, so the next frame redraws the list and erases the old highlight.
            if (MainCanvas.stateSubStep == 1)
            {
                drawPauseItems(activeGraphics, 88, 102);
            }

            drawSelectedPauseItem(activeGraphics, 88, 102);
            handleMenuInput();

            // Unlike updateMenu, the pause screen acts on a choice at once, then redraws from
            // scratch.
            if (MainCanvas.selectionTimer > 0)
            {
                handleMenuKey(MainCanvas.pendingItem);
                MainCanvas.stateSubStep = -1;
                MainCanvas.selectionTimer = 0;
            }
        }
        else if (isRightSoftPressed())
        {
            // On the failure screen, right soft restarts the level from phase 0 and left soft
            // returns to the menu.
            levelPhase = 0;
            MainCanvas.appState = 2;
        }
        else if (isLeftSoftPressed())
        {
            returnToMenu();
        }
    }

    /**
     * Draws the first four pause items from y 80, one font height apart, with item p1 highlighted.
     * (p1 + 5) % 5 maps -1 to 4 and 7 to 2.
     */
    public void drawMainMenu(int p1)
    {
        int p2 = 5 * MainCanvas.fontHeight;
        int p3 = 80;

        if (firstRender)
        {
            fillTranslucentPanel(40, 80 - (MainCanvas.fontHeight >> 1), 96, p2);
        }

        firstRender = false;
        int selected = (p1 + 5) % 5;

        for (int p4 = 0; p4 < 4; p4++)
        {
            String p5 = pauseMenuItems[p4];

            if (p4 == selected)
            {
                drawTextWithShadow(p5, -1, p3, 16770143, 0);
            }
            else
            {
                drawTextWithShadow(p5, -1, p3, 16711422, 0);
            }

            p3 += MainCanvas.fontHeight;
        }
    }

    /**
     * Reads /a.bin: an unsigned 16-bit count, then that many Sprite records, each loaded by
     * Sprite.load, which returns its byte count. The result is 2 plus the sum of those counts, or
     * 0 on any failure.
     */
    int loadSprites()
    {
        InputStream stream = null;

        try
        {
            stream = getClass().getResourceAsStream("/a.bin");
            int count = readUnsignedShort(stream);
            int read = 2;
            Level.sprites = new Sprite[count];

            for (int i = 0; i < count; i++)
            {
                Sprite template = new Sprite();
                Level.sprites[i] = template;
                read += template.load(stream);
            }

            stream.close();
            return read;
        }
        catch (Exception e)
        {
            System.out.println("err");
            closeStream(stream);
            return 0;
        }
    }

    /**
     * Loads one resource per loading step, and only if it is missing, so a repeated load keeps
     * existing images. Cases not listed do nothing, and any failure is ignored.
     */
    static void loadTileImage(int p1)
    {
        try
        {
            switch (p1)
            {
                case 0:
                    if (MainCanvas.tileImages[0] == null)
                    {
                        MainCanvas.tileImages[0] = Image.createImage("/level1_tile.png");
                    }

                    break;

                case 2:
                    if (MainCanvas.robotImage == null)
                    {
                        MainCanvas.robotImage = Image.createImage("/robot.png");
                    }

                    break;

                case 3:
                    if (MainCanvas.manImage == null)
                    {
                        MainCanvas.manImage = Image.createImage("/man.png");
                    }

                    break;

                case 4:
                    if (MainCanvas.miscImage == null)
                    {
                        MainCanvas.miscImage = Image.createImage("/misc.png");
                    }

                    break;

                case 5:
                    // Off-screen tile buffer, a little larger than the screen and aligned to the tile size.
                    MainCanvas.mapPixelWidth = (176 + (MainCanvas.tileWidth * 2 + 8) & ~(MainCanvas.tileWidth - 1)) + 8;
                    // With 24 px tiles: 176 + 56 = 232, masked to 232, plus 8 gives 240, and (208
                    // + 56) masked gives 264. The buffer is 240 × 264 px, 10 × 11 tiles, more than
                    // the 9 × 9 tile range drawScrollingMap draws.
                    MainCanvas.mapPixelHeight = 208 + (MainCanvas.tileHeight * 2 + 8) & ~(MainCanvas.tileHeight - 1);
                    MainCanvas.bufferImage = Image.createImage(MainCanvas.mapPixelWidth, MainCanvas.mapPixelHeight);
                    // Needs tile sheet 0, which case 0 loads at an earlier loading step.
                    MainCanvas.tilesPerRow = MainCanvas.tileImages[0].getWidth() / 24;
                    MainCanvas.bufferGraphics = MainCanvas.bufferImage.getGraphics();
                    MainCanvas.bufferDirectGraphics = DirectUtils.getDirectGraphics(MainCanvas.bufferGraphics);
                    break;

                case 8:
                    if (MainCanvas.impactImage == null)
                    {
                        MainCanvas.impactImage = Image.createImage("/impact.png");
                    }

                    if (MainCanvas.coolImage == null)
                    {
                        MainCanvas.coolImage = Image.createImage("/cool.png");
                    }

                    break;

                case 9:
                    if (MainCanvas.metalManImage == null)
                    {
                        MainCanvas.metalManImage = Image.createImage("/metalman.png");
                    }

                    break;

                default:
                    break;
            }
        }
        catch (Exception p7)
        {
        }
    }

    private void updateUi()
    {
    }

    /**
     * Sets mapIndex to each of maps 0 to 3 in turn before passing that map's recordedMaps entry to
     * level.loadLevel. It then restores map 0 and its tile set, and always returns 0.
     */
    int loadAllMaps()
    {
        for (int p1 = 0; p1 < 4; ++p1)
        {
            MainCanvas.mapIndex = p1;
            level.loadLevel(MainCanvas.recordedMaps[MainCanvas.mapIndex], MainCanvas.recordedMaps[MainCanvas.mapIndex].length);
        }

        MainCanvas.mapIndex = 0;

        if (MainCanvas.mapIndex < 2)
        {
            MainCanvas.tileSet = 0;
        }
        else
        {
            MainCanvas.tileSet = 1;
        }

        return 0;
    }

    /**
     * Loads the images the logo and intro need. A failure skips the rest of them silently, and the
     * splash is loaded only if slot 0 is empty.
     */
    private void loadCoreImages()
    {
        try
        {
            MainCanvas.logoImage = Image.createImage("/bbox.png");
            MainCanvas.redImage = Image.createImage("/red.png");
            MainCanvas.magicZoneImage = Image.createImage("/magiczone.png");

            if (MainCanvas.images[0] == null)
            {
                loadImageSlot(0, "/splash.png");
            }

            return;
        }
        catch (Exception e)
        {
            return;
        }
    }

    /**
     * Reads three blocks back to back from /s.bin, sized by soundSpecs, and makes a realized,
     * prefetched player for each so that start begins quickly. On failure the stream is closed and
     * the remaining slots stay as they were.
     */
    private static void loadSounds()
    {
        InputStream p1 = null;

        try
        {
            p1 = "a".getClass().getResourceAsStream("/s.bin");

            for (int p2 = 0; p2 < 3; ++p2)
            {
                int p3 = MainCanvas.soundSpecs[p2 << 1];
                MainCanvas.soundBuffers[p2] = new byte[p3];
                p1.read(MainCanvas.soundBuffers[p2], 0, p3);

                if (MainCanvas.soundBuffers[p2] != null)
                {
                    MainCanvas.soundStreams[p2] = new ByteArrayInputStream(MainCanvas.soundBuffers[p2]);
                    // soundTypes[i] holds the mediaTypes index for slot i.
                    MainCanvas.soundTypes[p2] = (byte)MainCanvas.soundSpecs[p2 * 2 + 1];
                    MainCanvas.players[p2] = Manager.createPlayer(MainCanvas.soundStreams[p2], MainCanvas.mediaTypes[MainCanvas.soundTypes[p2]]);
                    MainCanvas.players[p2].realize();
                    MainCanvas.players[p2].prefetch();
                }
            }

            p1.close();
            System.gc();
            return;
        }
        catch (Exception p4)
        {
            p4.printStackTrace();
            closeStream(p1);
        }
    }

    /**
     * Reads a map file: one byte for rows, one for columns, then 2 × rows × cols tile bytes for
     * the two halves of layer 0. Example: 20 rows by 30 columns give 600 tiles and 1200 bytes. It
     * returns false on failure.
     */
    boolean loadMap(String p1)
    {
        InputStream p3 = null;

        try
        {
            int p2 = 0;
            p3 = getClass().getResourceAsStream(p1);
            int rows = p3.read();
            int cols = p3.read();
            mapTileCount = rows * cols;
            MainCanvas.mapWidth = cols;
            MainCanvas.mapHeight = rows;
            p2 += 2;
            int p4 = mapTileCount * 2;

            for (int p5 = 0; p5 < 1; ++p5)
            {
                MainCanvas.tileMapLayers[p5] = new byte[p4];
                p2 += readBytes(p3, MainCanvas.tileMapLayers[p5], 0, p4);
            }

            p3.close();
            return true;
        }
        catch (Exception p6)
        {
            closeStream(p3);
            return false;
        }
    }

    /**
     * Closes a stream left open by a failed read; a missing resource gives null.
     */
    private static void closeStream(InputStream p1)
    {
        try
        {
            if (p1 != null)
            {
                p1.close();
            }
        }
        catch (Exception p2)
        {
        }
    }

    /**
     * True if any of the three slots holds a started player.
     */
    private static boolean anyPlayerRunning()
    {
        for (int i = 0; i < 3; ++i)
        {
            if (MainCanvas.players[i] != null && MainCanvas.players[i].getState() == Player.STARTED)
            {
                return true;
            }
        }

        return false;
    }

    /**
     * 0x8000 is the same bit as key code -6 in getKeyBit.
     */
    private boolean isBit15Set(int param0)
    {
        return (param0 & 0x8000) != 0;
    }

    /**
     * Reads menu keys. With more than one enabled item, left, up or '4' move to the previous item
     * and right, down, '8' or '6' to the next, skipping disabled items and starting a 6-tick
     * slide. Select, '5' or left soft choose the item; right soft chooses the row's last code.
     */
    private void handleMenuInput()
    {
        if (MainCanvas.enabledItemCount > 1)
        {
            // 5140 is 4096 | 1024 | 16: left, up and '4'.
            if ((MainCanvas.keyState & 5140) != 0)
            {
                // outgoingItem keeps the value of the item leaving, so updateMenu can slide it off
                // while the new one slides in.
                MainCanvas.outgoingItem = MainCanvas.activeMenuItems[MainCanvas.selectedItem] & 65535;

                do
                {
                    --MainCanvas.selectedItem;

                    // Wraps from item 1 to the last item. Example: in menu 0, moving back from
                    // item 1 reaches item 5.
                    if (MainCanvas.selectedItem <= 0)
                    {
                        MainCanvas.selectedItem = MainCanvas.activeMenuItems.length - 3;
                    }
                }
                while ((MainCanvas.activeMenuItems[MainCanvas.selectedItem] & 131072) != 0);

                MainCanvas.stateSubStep = 0;
                MainCanvas.slideTicks = 6;
                MainCanvas.menuDirection = 1;
            }
            else if ((MainCanvas.keyState & 10560) != 0)
            {
                MainCanvas.outgoingItem = MainCanvas.activeMenuItems[MainCanvas.selectedItem] & 65535;

                do
                {
                    MainCanvas.selectedItem++;

                    if (MainCanvas.selectedItem > MainCanvas.activeMenuItems.length - 3)
                    {
                        MainCanvas.selectedItem = 1;
                    }
                }
                while ((MainCanvas.activeMenuItems[MainCanvas.selectedItem] & 131072) != 0);

                MainCanvas.stateSubStep = 0;
                MainCanvas.slideTicks = 6;
                MainCanvas.menuDirection = -1;
            }
        }

        // With no choose key, right soft may pick the row's last code. With a choose key but at
        // most one enabled item, the length - 2 code is picked. Otherwise the highlighted item is
        // picked. 39 in either code slot means no action.
        if ((MainCanvas.keyState & 16416) == 0 && (MainCanvas.keyState & 32768) == 0 || MainCanvas.enabledItemCount <= 1)
        {
            if ((MainCanvas.keyState & 16416) == 0 && (MainCanvas.keyState & 32768) == 0)
            {
                if ((MainCanvas.keyState & 65536) != 0 && MainCanvas.activeMenuItems[MainCanvas.activeMenuItems.length - 1] != 39)
                {
                    MainCanvas.pendingItem = MainCanvas.activeMenuItems[MainCanvas.activeMenuItems.length - 1];
                    MainCanvas.selectionTimer = 3;

                    // With no enabled items there is nothing for the timer to wait on, so the code
                    // is handled at once.
                    if (MainCanvas.enabledItemCount == 0)
                    {
                        handleMenuKey(MainCanvas.pendingItem);
                        return;
                    }
                }
            }
            else if (MainCanvas.activeMenuItems[MainCanvas.activeMenuItems.length - 2] != 39)
            {
                MainCanvas.pendingItem = MainCanvas.activeMenuItems[MainCanvas.activeMenuItems.length - 2];
                MainCanvas.selectionTimer = 3;

                if (MainCanvas.enabledItemCount == 0)
                {
                    handleMenuKey(MainCanvas.pendingItem);
                    return;
                }
            }
        }
        else
        {
            MainCanvas.pendingItem = MainCanvas.activeMenuItems[MainCanvas.selectedItem];
            MainCanvas.selectionTimer = 3;
        }
    }

    /**
     * Stores only the latest key, replacing any earlier one. While input is locked, presses are
     * ignored.
     */
    public void keyPressed(int param0)
    {
        if (MainCanvas.inputLockTicks > 0)
        {
            return;
        }

        MainCanvas.keyHeldBits = getKeyBit(param0);
    }

    /**
     * A release after a frame saw the key clears its bit. An earlier release records a tap for
     * onPaint instead.
     */
    public void keyReleased(int param0)
    {
        int p2 = getKeyBit(param0);

        if ((MainCanvas.keyPrevBits & p2) != 0)
        {
            MainCanvas.keyHeldBits &= ~p2;
            return;
        }

        MainCanvas.keyPressedBits |= p2;
    }

    /**
     * Repeats are treated like fresh presses.
     */
    public void keyRepeated(int param0)
    {
        if (MainCanvas.inputLockTicks > 0)
        {
            return;
        }

        MainCanvas.keyHeldBits = getKeyBit(param0);
    }

    /**
     * Draws the first p1 bands, each as 20 lines at y 92 to 111 in bandColors[band]. p2 widens
     * every line by 10·p2 on both sides, and a line whose ends cross is not drawn. Example: insets
     * 30 and 45 with p2 = 2 give a line from x 10 to 151.
     */
    private static void drawBands(int p1, int p2)
    {
        int p3 = 0;

        for (int p4 = 0; p4 < p1; p4++)
        {
            activeGraphics.setColor(MainCanvas.bandColors[p4]);

            for (int p5 = 0; p5 < 20; p5++)
            {
                int p6 = MainCanvas.bandInsets[p3++] - p2 * 10;
                int p7 = 176 - MainCanvas.bandInsets[p3++] + p2 * 10;

                if (p6 < p7)
                {
                    activeGraphics.drawLine(p6, 92 + p5, p7, 92 + p5);
                }
            }
        }
    }

    public static void noop()
    {
    }

    /**
     * Timeline by frameIndex. Frame 10 clears the screen and fills bandInsets. Frames 11 to 14 draw 2,
     * 4, 6 and 8 bands while the spread narrows from 14 to 2. Frames 15 to 18 draw 2 to 8 bands
     * again with the spread widening from 2 to 8. From 19 on, the magiczone image is shown. At 39
     * the sound question (menu 5) opens with input locked for 10 frames.
     */
    private static void updateIntro()
    {
        // The first intro frame and frame 10 clear the screen.
        if (MainCanvas.frameIndex == 10 || MainCanvas.stateSubStep == 0)
        {
            activeGraphics.setColor(0);
            activeGraphics.fillRect(0, 0, 176, 208);
            MainCanvas.stateSubStep++;
        }

        if (MainCanvas.frameIndex == 10)
        {
            fillBandInsets();
        }

        // The band strip, y 82 to 121, is cleared each frame before bands are redrawn.
        if (MainCanvas.frameIndex >= 11 && MainCanvas.frameIndex <= 19)
        {
            activeGraphics.setColor(0);
            activeGraphics.fillRect(0, 82, 176, 40);
        }

        if (MainCanvas.frameIndex >= 11 && MainCanvas.frameIndex <= 14)
        {
            int p1;
            // The band count never exceeds 8, the number of bands in bandInsets and of entries in
            // bandColors.
            drawBands(p1 = (MainCanvas.frameIndex - 10) * 2, 2 * (9 - p1));
        }

        if (MainCanvas.frameIndex >= 15 && MainCanvas.frameIndex <= 18)
        {
            int p1;
            // Frames 15 to 18 pass the band count as the spread, so each new band widens as it
            // appears.
            drawBands(p1 = (MainCanvas.frameIndex - 14) * 2, p1);
        }

        if (MainCanvas.frameIndex >= 19 && MainCanvas.magicZoneImage != null)
        {
            activeGraphics.drawImage(MainCanvas.magicZoneImage, 88, 84, 17);
        }

        // Frame 39 ends the intro, and the input lock keeps a key held during it from answering
        // the question.
        if (MainCanvas.frameIndex >= 39)
        {
            openMenu(5, 1);
            resetInput(10);
            MainCanvas.menuPage = 0;
            MainCanvas.appState = 5;
            MainCanvas.stateSubStep = 0;
        }
    }

    /**
     * Creates players for the slots listed for mode 1, for mode 6, or otherwise for the default
     * list, all from /menu.mid as midi. Any error ends the loop silently.
     */
    private static void loadMenuMusic(int mode)
    {
        try
        {
            InputStream stream = "a".getClass().getResourceAsStream("/menu.mid");

            if (mode == 1)
            {
                for (int i = 0; i < MainCanvas.menuMusicSlots.length; i++)
                {
                    int slot = MainCanvas.menuMusicSlots[i];
                    MainCanvas.players[slot] = Manager.createPlayer(stream, MainCanvas.mediaTypes[1]);
                    MainCanvas.players[slot].realize();
                    MainCanvas.players[slot].prefetch();
                }

                return;
            }

            if (mode == 6)
            {
                for (int i = 0; i < MainCanvas.stageMusicSlots.length; i++)
                {
                    int slot = MainCanvas.stageMusicSlots[i];
                    MainCanvas.players[slot] = Manager.createPlayer(stream, MainCanvas.mediaTypes[1]);
                    MainCanvas.players[slot].realize();
                    MainCanvas.players[slot].prefetch();
                }

                return;
            }

            for (int i = 0; i < MainCanvas.defaultMusicSlots.length; i++)
            {
                int slot = MainCanvas.defaultMusicSlots[i];
                MainCanvas.players[slot] = Manager.createPlayer(stream, MainCanvas.mediaTypes[1]);
                MainCanvas.players[slot].realize();
                MainCanvas.players[slot].prefetch();
            }

            return;
        }
        catch (Exception e)
        {
            return;
        }
    }

    public void paint(Graphics graphics)
    {
        onPaint(graphics);
    }

    /**
     * Does nothing with sound off, with a negative index, or while any player is running.
     * Otherwise it stops players, closes and clears the slot in closingPlayer, then rewinds
     * players[index] and starts it.
     */
    public static void playMusic(int index)
    {
        if (MainCanvas.soundOn && index >= 0)
        {
            if (anyPlayerRunning())
            {
                return;
            }

            stopAllMusic();

            if (MainCanvas.closingPlayer >= 0)
            {
                if (MainCanvas.players[MainCanvas.closingPlayer] != null)
                {
                    MainCanvas.players[MainCanvas.closingPlayer].close();
                }

                MainCanvas.players[MainCanvas.closingPlayer] = null;
                MainCanvas.closingPlayer = -1;
            }

            try
            {
                if (MainCanvas.players[index] != null)
                {
                    MainCanvas.players[index].setMediaTime(0L);
                    MainCanvas.players[index].start();
                }

                return;
            }
            catch (Exception e)
            {
                e.printStackTrace();
                return;
            }
        }
    }

    /**
     * Sets the MIDlet's display to show nothing.
     */
    public static void releaseDisplay()
    {
        Display.getDisplay(cMIDlet.instance).setCurrent(null);
    }

    /**
     * Reads len bytes one at a time. At the end of the stream read gives -1, which is stored as
     * byte -1, the value the tile code treats as empty. It returns -1 only on an exception.
     */
    static int readBytes(InputStream stream, byte[] buf, int off, int len)
    {
        try
        {
            for (int i = 0; i < len; i++)
            {
                buf[off + i] = (byte)stream.read();
            }

            return len;
        }
        catch (Exception e)
        {
            return -1;
        }
    }

    /**
     * Reads two bytes into shortBuffer and decodes them big-endian through
     * readUnsignedShort(byte[], int).
     */
    static int readUnsignedShort(InputStream stream)
    {
        try
        {
            for (int i = 0; i < 2; i++)
            {
                MainCanvas.shortBuffer[i] = (byte)stream.read();
            }

            return readUnsignedShort(MainCanvas.shortBuffer, 0);
        }
        catch (Exception e)
        {
            return -1;
        }
    }

    /**
     * Stays black for 20 frames counted by bounceTick. Then it switches to appState 3, whose 41
     * timed frames at 50 ms runGameLoop drives through waitFrames.
     */
    public void drawBlackBars()
    {
        activeGraphics.setColor(0);
        activeGraphics.fillRect(0, 0, screenWidth, screenHeight);

        if (bounceTick <= 0)
        {
            bounceTick++;
        }
        else
        {
            if (bounceTick >= 20)
            {
                MainCanvas.appState = 3;
                return;
            }

            bounceTick++;
        }
    }

    /**
     * Drops the intro-only images and hints a collection, freeing memory before the game data
     * loads.
     */
    private void releaseImages()
    {
        MainCanvas.redImage = null;
        MainCanvas.logoImage = null;
        MainCanvas.magicZoneImage = null;
        System.gc();
    }

    /**
     * Draws a 14 px circle at (p1, p2), except during the HUD slide.
     */
    public void drawCursorCircle(int p1, int p2)
    {
        if (!MainCanvas.scrollLocked)
        {
            activeGraphics.setClip(p1, p2, 20, 20);
            activeGraphics.setColor(-1);
            activeGraphics.drawArc(p1, p2, menuCursorSize, menuCursorSize, 0, 360);
        }
    }

    /**
     * Shows a two-line window of a '^'-separated text (94 is '^'). Each command scrolls 2 lines.
     * When the text ends inside the window, storyIndex moves to the next entry and the scroll
     * resets. repeatBlocked then makes the next key show the new entry from its first line instead
     * of scrolling it.
     */
    static void drawWrappedText(String text, int width, int top, int color)
    {
        int start = 0;
        int lines = 2;

        if (MainCanvas.menuCommand != -1 && !MainCanvas.repeatBlocked)
        {
            MainCanvas.textScrollOffset += lines;
            clearMenuCommand();
        }

        // The text starts textScrollOffset rows above the window, and rows above it are skipped.
        // Example: offset 2 starts the third line at the top.
        int y = top - MainCanvas.textScrollOffset * (MainCanvas.fontHeight + 1);
        MainCanvas.repeatBlocked = false;

        // At most two rows fit, since each row takes fontHeight + 1 px.
        while (y < top + (MainCanvas.fontHeight + 1) * lines)
        {
            int end = text.indexOf(94, start);

            if (end == -1)
            {
                end = text.length();
            }

            String line = text.substring(start, end);

            if (y >= top)
            {
                drawTextWithShadow(line, (width - uiFont.stringWidth(line)) / 2 + 1, y + 1, 0, -1);
            }

            y += MainCanvas.fontHeight + 1;
            start = end + 1;

            if (start > text.length())
            {
                MainCanvas.storyIndex++;
                MainCanvas.textScrollOffset = 0;
                MainCanvas.repeatBlocked = true;

                // storyLimits is cumulative. Map 1 starts at entry 2 and ends the story when
                // storyIndex reaches 4.
                if (MainCanvas.storyIndex >= MainCanvas.storyLimits[MainCanvas.mapIndex])
                {
                    MainCanvas.introRunning = false;
                    MainCanvas.repeatBlocked = false;
                }

                return;
            }
        }
    }

    /**
     * Draws the soft-key labels on the bottom row: the left one at x 3, the right one ending 2 px
     * from the right edge. A null label is not drawn.
     */
    private static void drawSoftKeys(String leftKey, String rightKey)
    {
        if (leftKey != null)
        {
            drawTextWithShadow(leftKey, 3, 208 - MainCanvas.fontHeight, 0, 16777215);
        }

        if (rightKey != null)
        {
            drawTextWithShadow(rightKey, 176 - uiFont.stringWidth(rightKey) - 2, 208 - MainCanvas.fontHeight, 0, 16777215);
        }
    }

    /**
     * Clears to black. With param0 set, it also draws ten rain drops of images[1] at x 0, 15 and
     * so on up to 135. A drop below y 158 restarts at -100 with a new speed. The splash is drawn
     * only before transition step 17.
     */
    private void drawFadeBackground(boolean param0)
    {
        activeGraphics.setColor(0);
        activeGraphics.fillRect(0, 0, 176, 208);

        if (param0)
        {
            updateRainDrops();

            for (int p2 = 0; p2 < 10; p2++)
            {
                int p3 = p2 * 15;
                rainY[p2] += rainSpeed[p2];
                activeGraphics.drawImage(MainCanvas.images[1], p3, rainY[p2], 20);

                if (rainY[p2] > 158)
                {
                    rainSpeed[p2] = (byte)(Math.abs(MainCanvas.random.nextInt() % 5) + 5);
                    rainY[p2] = -100;
                }
            }
        }

        if (MainCanvas.transitionStep < 17 && MainCanvas.images[0] != null)
        {
            activeGraphics.drawImage(MainCanvas.images[0], 3, 10, 20);
        }
    }

    /**
     * Draws pause items 1 to 5 centred on p2, 16 px apart. With p3 102 the first row is at 102 -
     * 40 - 13 + 16 = 65 and the last at 129. The sound row gets soundLabel appended.
     */
    private void drawPauseItems(Graphics p1, int p2, int p3)
    {
        setGraphicsClip(p1, 0, 0, 176, 208);
        int p4 = p3 - 80 / 2;
        int p5 = 1;
        int p6 = 1;
        p4 -= 13;

        for (; p5 < pauseMenuItems.length; p5++)
        {
            String p7 = pauseMenuItems[p5];

            if (p5 == 3)
            {
                p7 = new StringBuffer().append(pauseMenuItems[p5]).append(MainCanvas.soundLabel).toString();
            }

            drawCenteredText(p7, p2, p4 + p6 * 16, 0, 16777215, 17);
            p6++;
        }
    }

    /**
     * Redraws the highlighted row in the highlight colour. It lines up with drawPauseItems only when
     * the header is 39; otherwise it moves down 10 px.
     */
    private static void drawSelectedPauseItem(Graphics p1, int p2, int p3)
    {
        if (MainCanvas.enabledItemCount <= 0)
        {
            return;
        }

        // Same base as drawPauseItems. Example: with p3 102 and item 2 it draws at 49 + 32 = 81,
        // over that row.
        int p4 = p3 - 80 / 2 - 13;

        if ((MainCanvas.activeMenuItems[0] & 65535) != 39)
        {
            p4 += 10;
        }

        int p5 = MainCanvas.selectedItem;
        String p6 = pauseMenuItems[p5];

        if (p5 == 3)
        {
            p6 = new StringBuffer().append(pauseMenuItems[p5]).append(MainCanvas.soundLabel).toString();
        }

        drawTextWithShadow(p6, -1, p4 + p5 * 16, 0, 16770143);
    }

    /**
     * Draws the HUD: health bar, two frame pieces, and the portraits for playerIndex, all shifted
     * by the slide offsets. During a slide it advances one step per frame first.
     */
    public void drawHud()
    {
        if (MainCanvas.scrollLocked)
        {
            switch (MainCanvas.introPhase)
            {
                case 0:
                    MainCanvas.introOffsetY -= 21;

                    if (MainCanvas.introOffsetY < -63)
                    {
                        MainCanvas.introPhase = 1;
                        // The layout swaps while the HUD is fully off screen at -84, so the change
                        // isn't seen.
                        MainCanvas.playerIndex = (MainCanvas.playerIndex + 1) & 1;
                    }

                    break;

                case 1:
                    MainCanvas.introOffsetY += MainCanvas.introDyTable[MainCanvas.introStep];
                    ++MainCanvas.introStep;

                    // After seven steps of introDyTable the HUD is back at 0.
                    if (MainCanvas.introStep > 6)
                    {
                        MainCanvas.introStep = 0;
                        MainCanvas.introPhase = 2;
                    }

                    break;

                case 2:
                    MainCanvas.introOffsetX += MainCanvas.introDxTable[MainCanvas.introStep];
                    ++MainCanvas.introStep;

                    // After three steps introOffsetX has gained 61, and the slide ends.
                    if (MainCanvas.introStep > 2)
                    {
                        MainCanvas.scrollLocked = false;
                    }

                    break;

                default:
                    break;
            }
        }

        int p1 = 0;
        // introOffsetY stays between -84 and 0, so the byte cast keeps its value.
        byte p2 = (byte)(0 + MainCanvas.introOffsetY);
        int p3 = 140;
        drawHealthBar();
        drawSpriteAt(0, 44, 63, 9, p1 + 26, p2 + 13, 0, 0);
        drawSpriteAt(11, 44, 63, 9, p3 - 51, p2 + 13, DirectGraphics.FLIP_HORIZONTAL, 0);

        if (MainCanvas.playerIndex == 0)
        {
            // Layout 0 adds a bar that slides from x 140 to 79 as introOffsetX goes from 0 to 61,
            // plus the option cursor.
            drawSpriteAt(0, 31, 65, 13, p3 - MainCanvas.introOffsetX, p2 + 17, 0, 0);
            drawSpriteAt(0, 0, 37, 29, p1, p2, 0, 0);
            drawSpriteAt(37, 0, 37, 29, p3, p2, DirectGraphics.FLIP_HORIZONTAL, 0);
            drawCursorCircle(83 + MainCanvas.selectedOption * 14, 16 + MainCanvas.introOffsetY);
        }
        else
        {
            drawSpriteAt(38, 0, 37, 31, p1, p2, 0, 0);
            drawSpriteAt(0, 0, 37, 31, p3, p2, DirectGraphics.FLIP_HORIZONTAL, 0);
        }

        drawSoftKeys("菜单", null);
    }

    /**
     * A black outline health px wide, a red bar 99 px wide, and a yellow fill health px wide
     * on top. health is a byte, so it can't exceed 127.
     */
    public void drawHealthBar()
    {
        int p1 = 36;
        byte p2 = (byte)(8 + MainCanvas.introOffsetY);
        byte p3 = MainCanvas.health;
        int p4 = 100;
        int p5 = 6;
        activeGraphics.setColor(0);
        activeGraphics.drawRect(p1, p2, p3, p5);
        activeGraphics.setColor(16711680);
        activeGraphics.fillRect(p1 + 1, p2 + 1, p4 - 1, p5 - 1);
        activeGraphics.setColor(16764416);
        activeGraphics.fillRect(p1 + 1, p2 + 1, MainCanvas.health, p5 - 1);
    }

    void drawTileMap(Graphics g, int startCol, int startRow, int endCol, int endRow)
    {
        // Draws tiles col by row into the wrapping buffer. Tile (c, r) always lands at (c × 24 %
        // width, r × 24 % height), so strips drawn later line up with earlier ones.
        int layer = 0;
        // Calculate the starting screen position based on the map offset
        int screenY = startRow * MainCanvas.tileHeight % MainCanvas.mapPixelHeight;

        // Loop through each row of the map
        for (int row = startRow; row <= endRow; row++)
        {
            // Calculate the starting screen X position for this row
            int screenX = startCol * MainCanvas.tileWidth % MainCanvas.mapPixelWidth;

            // Loop through each column of the map
            for (int col = startCol; col <= endCol; col++)
            {
                // Get the tile indices
                int mapTileIndex = tileIndexWithOffset(col, row);
                int mapTileIndexNoOffset = tileIndexAt(col, row);

                // Set the clip to the current tile's screen rectangle
                g.setClip(screenX, screenY, MainCanvas.tileWidth, MainCanvas.tileHeight);

                try
                {
                    // Only proceed if we have a valid tile index
                    if (mapTileIndex >= 0)
                    {
                        // The second half is drawn first, so a first-half tile covers it where
                        // both are set.
                        byte bgTile = MainCanvas.tileMapLayers[layer][mapTileIndex];
                        byte fgTile = MainCanvas.tileMapLayers[layer][mapTileIndexNoOffset];

                        // Draw the tile from the second half of the layer
                        if (bgTile != -1) // -1 means empty
                        {
                            // Calculate the source rectangle on the tile sheet
                            int tile = bgTile & 0xFF;
                            // Example: with 8 tiles per sheet row, tile 19 comes from sheet row 2
                            // and column 3, at (72, 48). The & 0xFF makes negative bytes other
                            // than -1 read as tiles 128 to 254.
                            int srcY = tile / MainCanvas.tilesPerRow * MainCanvas.tileHeight;
                            int srcX = tile % MainCanvas.tilesPerRow * MainCanvas.tileWidth;
                            g.drawImage(MainCanvas.tileImages[MainCanvas.tileSet], screenX - srcX, screenY - srcY, 20);
                        }

                        // Draw the tile from the first half of the layer
                        if (fgTile != -1) // -1 means empty
                        {
                            int tile = fgTile & 0xFF;
                            int srcY = tile / MainCanvas.tilesPerRow * MainCanvas.tileHeight;
                            int srcX = tile % MainCanvas.tilesPerRow * MainCanvas.tileWidth;
                            g.drawImage(MainCanvas.tileImages[MainCanvas.tileSet], screenX - srcX, screenY - srcY, 20);
                        }
                    }

                    // Move to the next tile's X position
                    screenX += MainCanvas.tileWidth;

                    // If we are at the end of the repeating map buffer, loop back to the start
                    if (screenX >= MainCanvas.mapPixelWidth)
                    {
                        screenX -= MainCanvas.mapPixelWidth;
                    }
                }
                catch (Exception e)
                {
                }
            }

            // Move to the next tile's Y position
            screenY += MainCanvas.tileHeight;

            // If we are at the end of the repeating map buffer, loop back to the start
            if (screenY >= MainCanvas.mapPixelHeight)
            {
                screenY -= MainCanvas.mapPixelHeight;
            }
        }
    }

    /**
     * Copies the p3 × p4 region at (p1, p2) of the buffer to screen position (p5, p6).
     */
    void drawClippedImage(int p1, int p2, int p3, int p4, int p5, int p6)
    {
        activeGraphics.setClip(p5, p6, p3, p4);
        activeGraphics.drawImage(MainCanvas.bufferImage, p5 - p1, p6 - p2, 20);
    }

    /**
     * Refills only what changed and then copies the view. The cached range must track what the
     * buffer holds, so anything that rewrites the buffer should set needRedraw.
     */
    void drawScrollingMap(int cameraX, int cameraY)
    {
        Graphics bufferGfx = MainCanvas.bufferGraphics;
        int viewWidth = 176;
        int viewHeight = 208;

        // Calculate the starting tile column based on the camera's X position
        int startCol = cameraX / MainCanvas.tileWidth;
        // Calculate the ending tile column, adding one to draw a partial tile at the edge
        int endCol = startCol + viewWidth / MainCanvas.tileWidth + 1;

        // Calculate the starting tile row based on the camera's Y position
        int startRow = cameraY / MainCanvas.tileHeight;
        // Calculate the ending tile row, adding one to draw a partial tile at the edge
        int endRow = startRow + viewHeight / MainCanvas.tileHeight + 1;

        // If the map needs to be redrawn completely (e.g., initial load or transition)
        if (MainCanvas.needRedraw)
        {
            MainCanvas.needRedraw = false;
            // Draw the entire map area
            drawTileMap(bufferGfx, startCol, startRow, endCol, endRow);
            // Cache the current tile boundaries
            cachedColumn = startCol;
            cachedRow = startRow;
            cachedLastColumn = endCol;
            cachedLastRow = endRow;
        }

        // Only redraw the map segments that have changed
        // If the starting column has shifted, draw the new vertical strip(s)
        if (cachedColumn != startCol)
        {
            int fromCol;
            int toCol;

            if (cachedColumn < startCol)
            {
                // Example: moving right one column with cached columns 3 to 11 and a new range of
                // 4 to 12 draws only column 12.
                fromCol = cachedLastColumn + 1;
                toCol = endCol;
            }
            else
            {
                fromCol = startCol;
                // Moving left draws from the new start up to one column before the old start. A
                // jump larger than the range can leave columns in between undrawn.
                toCol = cachedColumn - 1;
            }

            drawTileMap(bufferGfx, fromCol, startRow, toCol, endRow);
            cachedColumn = startCol;
            cachedLastColumn = endCol;
        }

        // If the starting row has shifted, draw the new horizontal strip(s)
        if (cachedRow != startRow)
        {
            int fromRow;
            int toRow;

            if (cachedRow < startRow)
            {
                fromRow = cachedLastRow + 1;
                toRow = endRow;
            }
            else
            {
                fromRow = startRow;
                toRow = cachedRow - 1;
            }

            drawTileMap(bufferGfx, startCol, fromRow, endCol, toRow);
            cachedRow = startRow;
            cachedLastRow = endRow;
        }

        // Copy the buffered map onto the screen, handling the wrap-around of the off-screen buffer.
        int sourceX1 = cameraX % MainCanvas.mapPixelWidth;
        int sourceY1 = cameraY % MainCanvas.mapPixelHeight;
        // Example with a 240 px buffer: cameraX 100 gives sourceX1 100 and sourceX2 276 % 240 =
        // 36. The view is split into 140 px from buffer x 100 and 36 px from x 0.
        int sourceX2 = (cameraX + viewWidth) % MainCanvas.mapPixelWidth;
        int sourceY2 = (cameraY + viewHeight) % MainCanvas.mapPixelHeight;

        // Case: Viewport's horizontal area is contiguous in the source buffer
        if (sourceX2 > sourceX1)
        {
            // Case: Vertical area is contiguous too
            if (sourceY2 > sourceY1)
            {
                drawClippedImage(sourceX1, sourceY1, viewWidth, viewHeight, 0, 0);
            }
            else // Two vertical segments
            {
                // Top part
                drawClippedImage(sourceX1, sourceY1, viewWidth, viewHeight - sourceY2, 0, 0);
                // Bottom part
                drawClippedImage(sourceX1, 0, viewWidth, sourceY2, 0, viewHeight - sourceY2);
            }
        }
        else // Two horizontal segments
        {
            // Case: Vertical area is contiguous
            if (sourceY2 > sourceY1)
            {
                // Left part
                drawClippedImage(sourceX1, sourceY1, viewWidth - sourceX2, viewHeight, 0, 0);
                // Right part
                drawClippedImage(0, sourceY1, sourceX2, viewHeight, viewWidth - sourceX2, 0);
            }
            else // Four segments needed
            {
                // Top-left
                drawClippedImage(sourceX1, sourceY1, viewWidth - sourceX2, viewHeight - sourceY2, 0, 0);
                // Bottom-left
                drawClippedImage(sourceX1, 0, viewWidth - sourceX2, sourceY2, 0, viewHeight - sourceY2);
                // Top-right
                drawClippedImage(0, sourceY1, sourceX2, viewHeight - sourceY2, viewWidth - sourceX2, 0);
                // Bottom-right
                drawClippedImage(0, 0, sourceX2, sourceY2, viewWidth - sourceX2, viewHeight - sourceY2);
            }
        }
    }

    /**
     * Pages of 12 '^'-separated lines, starting at y 2 with fontHeight + 1 per line. menuCommand 1
     * moves forward while helpPage < helpPageCount - 1, and any other command moves back.
     * repeatBlocked left by the last draw means the text ended on screen. Then only command 2 is
     * accepted, and only while helpPage > 0.
     */
    static void drawMessageBox(String message, int p2, int p3, int color)
    {
        // The text's first row is at y 2, and rows of fontHeight + 1 px continue while they start
        // within 12 rows.
        int p9 = 0;
        int p7 = 12;

        if (MainCanvas.menuCommand != -1 && !MainCanvas.repeatBlocked)
        {
            if (MainCanvas.menuCommand == 1)
            {
                if (MainCanvas.helpPage < MainCanvas.helpPageCount - 1)
                {
                    MainCanvas.helpPage++;
                    MainCanvas.textScrollOffset += p7;
                }
            }
            else if (MainCanvas.helpPage > 0)
            {
                MainCanvas.helpPage--;
                MainCanvas.textScrollOffset -= p7;
            }

            clearMenuCommand();
        }
        else if (MainCanvas.repeatBlocked && MainCanvas.textScrollOffset > 0 && MainCanvas.menuCommand == 2 && MainCanvas.helpPage > 0)
        {
            MainCanvas.textScrollOffset -= p7;
            MainCanvas.helpPage--;
            clearMenuCommand();
        }

        // Rows scrolled past lie above y 2 and are skipped. Paging moves the offset by 12 rows.
        int p8 = 2 - MainCanvas.textScrollOffset * (MainCanvas.fontHeight + 1);
        MainCanvas.repeatBlocked = false;

        while (p8 < 2 + (MainCanvas.fontHeight + 1) * p7)
        {
            int p10 = message.indexOf(94, p9);

            if (p10 == -1)
            {
                p10 = message.length();
            }

            String p11 = message.substring(p9, p10);

            if (p8 >= 2)
            {
                // Each row is drawn twice: first offset 1 px right and down in grey with a black
                // outline, then centred in color with no outline.
                drawTextWithShadow(p11, (176 - uiFont.stringWidth(p11)) / 2 + 1, p8 + 1, 4473924, 0);
                drawTextWithShadow(p11, -1, p8, color, -1);
            }

            p8 += MainCanvas.fontHeight + 1;
            p9 = p10 + 1;

            if (p9 > message.length())
            {
                MainCanvas.repeatBlocked = true;
                return;
            }
        }
    }

    /**
     * Draws text with the given anchor. x -1 centres it across 176 px. A non-negative shadowColor
     * adds a 1 px outline drawn at four offsets before the main text. The clip is left as it is.
     */
    static void drawCenteredText(String text, int x, int y, int color, int shadowColor, int anchor)
    {
        if (x == -1)
        {
            x = (176 - uiFont.stringWidth(text)) / 2;
        }

        activeGraphics.setFont(uiFont);

        if (shadowColor >= 0)
        {
            activeGraphics.setColor(shadowColor);
            activeGraphics.drawString(text, x + 1, y, anchor);
            activeGraphics.drawString(text, x - 1, y, anchor);
            activeGraphics.drawString(text, x, y + 1, anchor);
            activeGraphics.drawString(text, x, y - 1, anchor);
        }

        activeGraphics.setColor(color);
        activeGraphics.drawString(text, x, y, anchor);
    }

    /**
     * Like drawCenteredText, but it resets the clip to the full screen and always anchors at top
     * left (20).
     */
    static void drawTextWithShadow(String text, int x, int y, int textColor, int shadowColor)
    {
        if (x == -1)
        {
            x = (176 - uiFont.stringWidth(text)) / 2;
        }

        activeGraphics.setFont(uiFont);
        activeGraphics.setClip(0, 0, 176, 208);

        if (shadowColor >= 0)
        {
            activeGraphics.setColor(shadowColor);
            activeGraphics.drawString(text, x + 1, y, 20);
            activeGraphics.drawString(text, x - 1, y, 20);
            activeGraphics.drawString(text, x, y + 1, 20);
            activeGraphics.drawString(text, x, y - 1, 20);
        }

        activeGraphics.setColor(textColor);
        activeGraphics.drawString(text, x, y, 20);
    }

    /**
     * Clears a 44 px wide column centred on centerX, then draws five 3 × 52 slices of impact.png 8
     * px apart. Each slice is taken from (200, 92) of the image and raised by impactOffsets[i] +
     * 65 above height - offset.
     */
    static void drawImpact(int centerX, int height, int offset)
    {
        int left = centerX - 22;
        int firstBar = centerX - 15;
        activeGraphics.setClip(left, 0, 44, height);
        activeGraphics.setColor(0);
        activeGraphics.fillRect(left, 0, 44, height);

        for (int i = 0; i < 5; i++)
        {
            int x = firstBar + i * 8;
            int y = height - offset - (MainCanvas.impactOffsets[i] + 65);
            activeGraphics.setClip(x, y, 3, 52);
            activeGraphics.drawImage(MainCanvas.impactImage, x - 200, y - 92, 20);
        }
    }

    /**
     * serviceRepaints blocks until paint has run, so each call is one complete frame on the game
     * thread.
     */
    public static void repaintNow()
    {
        instance.repaint();
        instance.serviceRepaints();
    }

    /**
     * Locks key presses for param0 frames and clears the held, previous and new key bits, so a key
     * still down from the last screen does not act on the next.
     */
    public static void resetInput(int param0)
    {
        MainCanvas.inputLockTicks = param0;
        MainCanvas.keyPrevBits = 0;
        MainCanvas.keyState = 0;
        MainCanvas.keyHeldBits = 0;
    }

    static void clearMenuCommand()
    {
        MainCanvas.menuCommand = -1;
    }

    /**
     * Returns to menu state 5 on item 1 with the game's flags cleared. The next level start begins
     * again from phase 0.
     */
    private void returnToMenu()
    {
        MainCanvas.selectedItem = 1;
        MainCanvas.slideTicks = 0;
        inGame = false;
        MainCanvas.pendingItem = -1;
        levelPhase = 0;
        MainCanvas.missionFailed = false;
        MainCanvas.gameCompleted = false;
        MainCanvas.appState = 5;
    }

    public void run()
    {
        // fontHeight must be set before anything is drawn, since text positions use it.
        uiFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        MainCanvas.fontHeight = (short)uiFont.getHeight();
        Thread.yield();
        // Intro images load before the splash, since the logo and intro screens draw them.
        loadCoreImages();
        showSplash();
        runGameLoop();
    }

    public static void noop2()
    {
    }

    private static void setGraphicsClip(Graphics p1, int p2, int p3, int p4, int p5)
    {
        p1.setClip(p2, p3, p4, p5);
    }

    /**
     * Starts the story over the level. stateSubStep 0 makes updatePlay draw the panels on the
     * following frame.
     */
    public void startIntro()
    {
        MainCanvas.introRunning = true;
        MainCanvas.stateSubStep = 0;
    }

    /**
     * Called when the canvas shows again. The menu restarts music; active play goes to the pause
     * screen with input locked for 2 frames, so play doesn't resume unattended.
     */
    protected void showNotify()
    {
        MainCanvas.paused = false;

        if (MainCanvas.appState == 5)
        {
            playMusic(0);
        }
        else if (MainCanvas.appState == 7 && !MainCanvas.introRunning && !MainCanvas.gameCompleted)
        {
            MainCanvas.stateSubStep = -1;
            MainCanvas.appState = 9;
            resetInput(2);
        }
    }

    /**
     * Draws param0 black stripes 16 px apart, each segIndex px wide. Example: 11 stripes at 16 px
     * cover all 176 px when segIndex is 16. param1 1 widens them until segIndex passes 16,
     * otherwise they narrow until it drops below 0. Either end sets levelPhase and draws nothing.
     */
    public void animateTransition(int param0, int param1)
    {
        activeGraphics.setColor(0);
        setClipRect(0, 0, 176, 208);

        if (param1 == 1)
        {
            segIndex++;

            if (segIndex > 16)
            {
                levelPhase = 1;
                return;
            }
        }
        else
        {
            segIndex--;

            if (segIndex < 0)
            {
                levelPhase = 8;
                return;
            }
        }

        for (int p1 = 0; p1 < param0; p1++)
        {
            activeGraphics.fillRect(p1 * 16, 0, segIndex, 208);
        }
    }

    /**
     * param7 0 selects misc.png, any other value
     * cool.png. The clip limits the draw to the param2 by param3 region taken from (param0,
     * param1).
     */
    public void drawSpriteAt(int param0, int param1, int param2, int param3, int param4, int param5, int param6, int param7)
    {
        activeGraphics.setClip(param4, param5, param2, param3);
        Image image = param7 == 0 ? MainCanvas.miscImage : MainCanvas.coolImage;

        if (param6 == 0)
        {
            activeGraphics.drawImage(image, param4 - param0, param5 - param1, 20);
        }
        else
        {
            // A non-zero param6 is a DirectGraphics transform such as FLIP_HORIZONTAL, so the draw
            // goes through dg.
            MainCanvas.dg.drawImage(image, param4 - param0, param5 - param1, 20, param6);
        }
    }

    /**
     * Paints frames + 1 times with frameIndex counting 0 to frames, at least delay ms apart. While
     * paused it spins without counting. showSplash's waitFrames(1, 75) paints twice.
     */
    private static void waitFrames(int frames, int delay)
    {
        long last = System.currentTimeMillis();
        MainCanvas.frameIndex = -1;

        while (MainCanvas.frameIndex < frames)
        {
            Thread.yield();

            if (!MainCanvas.paused)
            {
                repaintNow();
                MainCanvas.frameIndex++;
                long elapsed;

                do
                {
                    Thread.yield();
                }
                while ((elapsed = System.currentTimeMillis() - last) < delay && elapsed >= 0L);

                last = System.currentTimeMillis();
            }
        }
    }

    /**
     * Only a canvas that is not already current is set: setting it again would hide it after
     * showing it, and leave the game paused.
     */
    public final void showCanvas()
    {
        if (!isShown())
        {
            Display.getDisplay(cMIDlet.instance).setCurrent(this);
        }
    }

    /**
     * Stops each started player in slots 0 and 1. Any error ends the loop silently.
     */
    private static void stopAllMusic()
    {
        try
        {
            for (int p1 = 0; p1 < 2; ++p1)
            {
                if (MainCanvas.players[p1] != null && MainCanvas.players[p1].getState() == Player.STARTED)
                {
                    MainCanvas.players[p1].stop();
                }
            }

            return;
        }
        catch (Exception p3)
        {
            return;
        }
    }
}
