/*
 * Runs a fixed 128x160 MIDP game screen. A thread repaints about every 90 ms, and each paint
 * dispatches on screenState to one screen (startup, menus, loading, play, debrief, game over, text
 * pages), then runs the cheat listener. Key events become button bit masks that latchKeys fixes
 * once per frame, so every screen reads the same pressedButtons for a whole frame. loadAssets
 * fills shared static state over many frames (map bytes, scene records, images, sprites, strings),
 * and updateObjects, updateCamera and updateHud read it on every play frame. Sounds are decoded
 * once at startup into players, while scores, progress and the player name are kept in two record
 * stores.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

/**
 * Game state is held in static fields that this class, GameObject, Hero and Enemy read and write
 * directly. Only the cheat sequence table and its length are instance fields, filled by the
 * constructor.
 */
public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    /**
     * False while a scripted focusObject or a blocking message has control. updateObjects then
     * runs only focusObject's script, skips the scripts of other scripted objects and hides
     * objects of types 0 and 13.
     */
    public static boolean canMove;
    /**
     * Current level, 0..9. Level 9 skips the HUD, the pause key and the level map and shows
     * scrolling text. It indexes levelItems and levelEnemies (10 entries each), and levelChapters
     * and the marker tables for levels 0..8.
     */
    public static byte levelIndex;
    /**
     * Per-screen step counter that each screen uses in its own way: the startup stage in state 2,
     * the fade width in fadeScreen, the game-over phase (0..40, 50, 80) in state 10, the cursor
     * blink in name entry and the frame count of the level-9 scroll.
     */
    public static int stateCounter;
    /**
     * Scene chunk of the current level: a big-endian fixed-object count followed by one record per
     * object. Each record holds a length byte, the type at +1, flags at +3, x,y at +5 and +7,
     * bounds at +9..+12 and parameters from +13. objectOffsets points into it, and restartLevel
     * restores it from sceneBackup.
     */
    public static byte[] sceneData;
    /**
     * Letterbox step. It runs 0..5 during scripted scenes and keeps counting past 5 during game
     * over. updateHud pushes the HUD down by step*24/4 pixels and stops drawing it once the step
     * reaches 5.
     */
    public static int transitionStep;
    /**
     * Holds transitionStep while the pause menu is open, so the menu and HUD draw unshifted. It is
     * restored when a pause entry is chosen.
     */
    public static int savedTransitionStep;
    /**
     * Object whose script has control while canMove is false. clearLevel and restartLevel release
     * or clear it.
     */
    public static GameObject focusObject;
    /**
     * Extra scene chunks read at load step 62. A chunk is kept only if a type-14 record with byte
     * +2 equal to 1 names it; the rest stay null.
     */
    public static byte[][] chunkData;
    public static int chunkCount;
    /**
     * Frames of camera shake left on each axis. updateObjects shifts the camera by an alternating
     * amount for drawing and restores it at the end of the frame.
     */
    public static int shakeX;
    public static int shakeY;
    public static BIA midlet;
    /**
     * Cleared by state 9 or by a confirmed quit. run() then leaves its loop and destroys the
     * midlet.
     */
    private static boolean running;
    /**
     * Incremented once per paint. It drives blinking and animation phases and is the clock against
     * which GameObject.timeMark is kept.
     */
    public static int frameCounter;
    public static long frameStartTime;
    public static Graphics graphics;
    /**
     * Chooses the screen that updateState runs this frame; the cases of its switch define each
     * value.
     */
    public static byte screenState;
    /**
     * Screen seen on the previous paint. A change sets redrawNeeded for the frame.
     */
    public static byte lastScreenState;
    /**
     * Screen to return to when a sub-screen or the confirm screen 21 is cancelled.
     */
    private static byte returnState;
    /**
     * Screen that the confirm screen 21 moves to when accepted. It also selects that screen's
     * prompt text.
     */
    private static byte pendingState;
    static byte menuSelection;
    static byte pauseSelection;
    static byte optionSelection;
    static byte soundSelection;
    static boolean musicOn;
    static boolean messagesOn;
    static boolean pendingTransition;
    static boolean gameOver;
    /**
     * True on a frame where the screen changed, a key was pressed or a cursor just moved. Most
     * menu screens draw only on such frames instead of repainting every frame.
     */
    static boolean redrawNeeded;
    public static byte continueCount;
    public static boolean continued;
    public static boolean showingHighScores;
    /**
     * Main-menu entry index that is skipped, moving later entries up by one, when levelIndex is 0
     * or 9.
     */
    private static int skipIndex;
    /**
     * Caught from strings[129] before loading starts. It survives loadAssets setting strings to
     * null and is drawn beside the loading bar.
     */
    private static String titleText;
    /**
     * The low byte counts down the frames of the on-screen cheat notice. Bit 0x100 is flipped each
     * time cheat 0 completes.
     */
    public static int cheatFlags;
    private static boolean cheatActive;
    /**
     * One flag per cheat sequence. While a flag is set, applyCheat runs for that cheat on every
     * gameplay frame.
     */
    private static boolean[] cheatToggles;
    /**
     * Button masks that must be pressed in order after the arming key. Each sequence starts with a
     * different mask, so the first press alone picks the sequence.
     */
    private int[][] cheatSequences;
    private int cheatCount;
    /**
     * -1 until the first press after arming has chosen a sequence.
     */
    private static int cheatIndex;
    private static int cheatStep;
    /**
     * True while fadeScreen(false) uncovers the view after a level start or a restart.
     */
    private static boolean fadingOut;
    /**
     * Stage counter shared by startup screen 1 and loading screen 12. In screen 12, loadAssets
     * acts on particular values and the bar shows loadStep*100/66 percent.
     */
    public static int loadStep;
    /**
     * Line shown on the loading and game-over screens, picked at random from a block of strings.
     */
    private static String messageText;
    /**
     * -1 or 1 on the frame a menu cursor moved, otherwise 0. Cursors are drawn offset by it, and
     * paint then keeps redrawNeeded set for one more frame so the cursor is redrawn at rest.
     */
    private static int cursorDir;
    static byte levelSelection;
    /**
     * Chapter number (1..3) of levels 0..8. It selects the background file /bmapN.png with N =
     * chapter-1 and the chapter shown in titles.
     */
    private static final byte[] levelChapters;
    /**
     * Pixel x,y pairs of the map markers; marker k sits at indices 2k and 2k+1.
     */
    private static final short[] markerPositions;
    /**
     * Two marker indices per level, drawn with item 10 next to the level's own marker on the map
     * and debrief screens.
     */
    private static final byte[] markerPairs;
    /**
     * Points moved from missionBonus into score per frame on the debrief screen.
     */
    private static int barSpeed;
    /**
     * Set on the debrief when the score reaches the next Hero.levelTargets threshold. It starts
     * the slide-in of sprite 13 and a later Hero.init.
     */
    private static boolean promoted;
    /**
     * Glyph metrics of fonts[0] and fonts[1], taken from sprites 31 and 32. Each glyph uses four
     * bytes, with its width at offset 2.
     */
    private static byte[] fontWidths;
    private static byte[] fontWidthsB;
    /**
     * Maps characters 191..255 to a fonts[0] glyph number; 30 is added to the table value.
     */
    private static final byte[] charMapHigh;
    /**
     * Written by drawText for the level-9 scroll: the y just below the last paragraph break that
     * still fits above the clip bottom.
     */
    private static int lastParagraphY;
    /**
     * Set by drawText when a paragraph that started in view runs past the clip bottom.
     */
    private static boolean textClipped;
    /**
     * HUD repaint request. Value 2 repaints the whole bottom strip and 1 the weapon and ammo area;
     * 3 asks for both, and updateHud handles them in that order within one call.
     */
    public static int redrawFlags;
    /**
     * Hp value last drawn by updateHud. -1 forces the health bar to be redrawn.
     */
    private static int lastHp;
    private static byte lastWeapon;
    private static int idleTimer;
    /**
     * Packed ammo value for the HUD: the low 9 bits are the count, and the bits above hold one
     * more than the clip count (0 means no clips are shown).
     */
    public static int hudValue;
    public static int lastHudValue;
    /**
     * Frames of HUD flash after damage. The loading screen also uses it briefly as the y of its
     * bar.
     */
    public static int flashTimer;
    public static int lastLives;
    public static int lastScore;
    /**
     * Frames the ammo counter keeps blinking.
     */
    public static int blinkTimer;
    /**
     * Overlay object reused for kill-chain banners, the level-end effect in state 13 and the
     * ending screen.
     */
    public static GameObject effectObject;
    public static int flashColor;
    /**
     * Frames left of the border rectangle, drawn in flashColor on odd counts.
     */
    public static int borderFlash;
    /**
     * Step-index change for each 4-bit code, used by decodeAdpcm.
     */
    static final byte[] adpcmIndexTable;
    /**
     * Step sizes addressed by the step index; decodeAdpcm keeps the index within 0..88, the 89
     * entries here.
     */
    static final short[] adpcmStepTable;
    /**
     * This and the following constant arrays are copied byte for byte into the WAV header that
     * decodeAdpcm builds, each already in little-endian order.
     */
    protected static final byte[] riffChunkId;
    protected static final byte[] waveFormatTag;
    protected static final byte[] fmtChunkId;
    protected static final byte[] dataChunkId;
    protected static final byte[] fmtChunkSize;
    protected static final byte[] audioFormat;
    protected static final byte[] channelCount;
    protected static final byte[] sampleRate;
    protected static final byte[] byteRate;
    protected static final byte[] blockAlign;
    protected static final byte[] bitsPerSample;
    /**
     * Slots 0..4 hold realized players for the decoded sound effects. Slot 5 holds the only MIDI
     * player, created on each play and closed on stop.
     */
    private static Player[] players;
    /**
     * Raw MIDI data for sound ids 5..11, kept so a player can be created on demand.
     */
    private static byte[][] midiData;
    /**
     * Id of the sound now playing, or -1. playSound starts a sound only if its id is higher than
     * this.
     */
    public static int currentSound;
    /**
     * Live objects. Indices below fixedObjectCount match scene records and are spawned and
     * despawned by view; the 30 slots above them hold objects created at run time.
     */
    public static GameObject[] objects;
    public static short drawCount;
    public static boolean paused;
    public static boolean effectActive;
    /**
     * drawList index where each object-type band starts, rebuilt every frame by updateObjects.
     * layerStarts[6] marks where the run-time objects begin.
     */
    public static short[] layerStarts;
    /**
     * Lowest object type of bands 1..6. For example, type 6 passes the thresholds 1, 2 and 5 but
     * not 9, so it falls in band 3.
     */
    public static final byte[] layerBounds;
    /**
     * Screen positions of two sprite-24 items, drawn while this is set on levels below 7.
     */
    public static int[] doorRect;
    /**
     * 77x120 off-screen image. The level-9 text is rendered into it every 40 frames and it is
     * blitted to the play area.
     */
    private static Image cutsceneImage;
    private static Graphics cutsceneGraphics;
    /**
     * y at which the level-9 text is drawn into cutsceneImage. It decreases page by page as the
     * text scrolls.
     */
    private static int scrollCursor;
    /**
     * Number of palettes stored in each image bundle file b2..b5.
     */
    public static final int[] bundleVariants;
    /**
     * Image bytes rebuilt from a bundle: the head, one chosen palette, then the tail.
     */
    public static byte[] imageBuffer;
    /**
     * Sizes read from the bundle's 6-byte little-endian header.
     */
    private static int headSize;
    private static int tailSize;
    private static int paletteSize;
    private static byte[] imageRaw;
    public static Font[] fonts;
    /**
     * Resource files by index: 0 and 1 are the fonts, and 2..5 are the image bundles read at load
     * steps 6..12.
     */
    public static final String[] resourceFiles;
    /**
     * Image slot in images for each resourceFiles entry.
     */
    public static final byte[] bundleSlots;
    /**
     * Offset table of the resource opened by openResource. It is kept until closeResource so
     * callers can look up other chunk ends.
     */
    static byte[] indexBytes;
    /**
     * Length of the chunk that openResource positioned the stream at. preparePlayer also reuses it
     * as scratch.
     */
    static int chunkLength;
    static DataInputStream resourceStream;
    public static String playerName;
    /**
     * Main text table of 130 entries from /string.bin; its indices are used directly throughout
     * the class.
     */
    public static String[] strings;
    /**
     * Entries after the first 130 in /string.bin. loadImage uses them as image resource paths,
     * indexed by image id minus 130.
     */
    public static String[] extraStrings;
    public static Sprite[] sprites;
    /**
     * Images by id minus 130. Bundle slots and the two tilesets are also picked from here.
     */
    public static Image[] images;
    public static Image logoImage;
    public static Image backgroundImage;
    /**
     * For each level, sprite indices (below 28) to release after loading; loadAssets marks them in
     * unusedSprites.
     */
    public static final byte[][] levelItems;
    public static boolean[] unusedSprites;
    /**
     * For each level, image ids of 130 or more that the loader should skip.
     */
    public static final short[][] levelEnemies;
    /**
     * During loading, true means the load step for that image is skipped. It is indexed by id
     * minus 130, or by bundle slot at the bundle steps.
     */
    public static boolean[] imageLoaded;
    /**
     * Image id loaded at each even load step from 14, one per entry. Repeats of 130 cost only a
     * lookup, because loadImage returns early when the slot is already filled.
     */
    public static final short[] imageIds;
    /**
     * Tile column and row range the back buffer now holds. The debrief screen also borrows
     * cameraTileX as the x of its sliding sprite.
     */
    private static int cameraTileX;
    private static int cameraTileY;
    private static int cameraRight;
    private static int cameraBottom;
    /**
     * Forces the whole back buffer to be refilled on the next updateCamera.
     */
    public static boolean cameraDirty;
    /**
     * Tile sheets; each map cell picks one by its flag bit 0x20.
     */
    public static Image tilesetA;
    public static Image tilesetB;
    public static int tilesPerRow;
    /**
     * Two bytes per map cell in row-major order. The first is a flag byte (flip bits 0x80 and
     * 0x40, sheet bit 0x20, collision type in the low 5 bits), the second the tile index.
     */
    public static byte[] mapData;
    public static int tileIdA;
    public static int tileIdB;
    public static int mapCellsW;
    public static int mapCellsH;
    /**
     * Map size in pixels (cells*8). mapFixedW and mapFixedH hold the same size in the 8.8 fixed
     * point used by object positions.
     */
    public static int mapPixelsW;
    public static int mapPixelsH;
    public static int mapFixedW;
    public static int mapFixedH;
    /**
     * 136x128 wrap-around tile buffer holding 17x16 tiles, one tile column and row larger than the
     * 128x120 play view. Scrolling therefore only draws the strip of tiles that came into view.
     */
    private static Image backBufferImage;
    private static Graphics backBufferGraphics;
    /**
     * Per-frame ordered list of objects to update and draw. Its top end serves as scratch space
     * for deferred objects.
     */
    static GameObject[] drawList;
    public static int fixedObjectCount;
    /**
     * Start offset in sceneData of each fixed object's record.
     */
    public static int[] objectOffsets;
    /**
     * Which extra scene chunks to keep. spawnObjects fills it, and it exists only during load step
     * 62.
     */
    private static boolean[] sceneFlags;
    /**
     * Frame counter for the debrief and ending screens.
     */
    static int screenTimer;
    /**
     * Number of queued messages in the three-slot ring that starts at messageHead.
     */
    public static byte messageCount;
    /**
     * Frames the head message has been shown. It is dropped at 80, or at 10 when another message
     * waits.
     */
    public static byte messageTimer;
    protected static byte messageHead;
    protected static String[] messageQueue;
    protected static byte[] messageTypes;
    public static String pendingText;
    /**
     * Key mask parsed from a type-17 message. Pressing any of those keys during play clears it
     * (see paint).
     */
    public static int messageCode;
    /**
     * Forces the message strip to be cleared and redrawn on the next drawMessages.
     */
    private static boolean messageDirty;
    private static int messageSprite;
    private static int messageFrame;
    private static String messageBody;
    /**
     * Button masks from keyToMask. Held is the current state; pressed and released are this
     * frame's edges, fixed by latchKeys; the pending fields collect events between frames.
     */
    public static int heldButtons;
    public static int pressedButtons;
    public static int releasedButtons;
    /**
     * Last key code minus KEY_NUM2, so keys 2..9 give 0..7 for indexing letterSet.
     */
    public static int lastKey;
    public static int pendingPress;
    public static int pendingRelease;
    static RecordStore recordStore;
    /**
     * Highlighted high-score row, stored in byte 70 of scoreRecords. It also limits which rows
     * saveScores may replace.
     */
    public static byte highScoreSlot;
    /**
     * Seven 10-byte rows, each a 4-byte big-endian score followed by name bytes, plus byte 70
     * holding highScoreSlot.
     */
    static byte[] scoreRecords;
    /**
     * Progress record: level index, Hero.level, 4-byte big-endian score, then five name bytes.
     */
    static byte[] levelRecord;
    /**
     * Checkpoint that restartLevel restores: score (4 bytes), trackedIndex, weapon, and Hero.level
     * with ammo flags 0x40 and 0x20.
     */
    static byte[] savedState;
    /**
     * Copy of sceneData taken at level start. restartLevel copies it back.
     */
    static byte[] sceneBackup;
    /**
     * Name being typed or in use. A zero char ends it, and a zero first char means there is no
     * name.
     */
    private static char[] playerNameChars;
    private static char[] displayNameChars;
    /**
     * Cell of playerNameChars being edited, 0..4.
     */
    private static int nameCursor;
    /**
     * Time mark for the 3-second waits of the startup screens and the 1-second auto-advance of
     * name entry.
     */
    private static long timerStamp;
    /**
     * Mask of the key last used for multi-tap letters; 0 means the next letter key starts a new
     * letter.
     */
    public static int letterKeyMask;
    /**
     * Set after a letter is typed, so the cursor moves on after one second without input.
     */
    private static boolean keyRepeatFlag;
    /**
     * First letter of keys 2..9 in order. The next entry marks where a key's cycle wraps; the last
     * entry is the character after 'Z'.
     */
    private static final char[] letterSet;
    /**
     * First line of the current paragraph as drawn by drawWrappedText. It is repeated at the top
     * of the next page.
     */
    private static String overflowText;
    private static String pendingTextBuffer;
    /**
     * Character offset in strings[28] where the current text page starts.
     */
    private static int textOffset;
    
    static {
        GameCanvas.canMove = true;
        GameCanvas.running = true;
        GameCanvas.musicOn = true;
        GameCanvas.messagesOn = true;
        GameCanvas.showingHighScores = false;
        // Menu entry 1 is the one hidden when there is no saved level.
        GameCanvas.skipIndex = 1;
        GameCanvas.cheatFlags = 0;
        GameCanvas.cheatToggles = new boolean[] { false, false, false, false };
        GameCanvas.cheatIndex = -1;
        GameCanvas.cheatStep = 0;
        // Levels 0..3 are chapter 1, levels 4..6 chapter 2 and levels 7..8 chapter 3; level 9 has
        // no entry.
        levelChapters = new byte[] { 1, 1, 1, 1, 2, 2, 2, 3, 3 };
        // Nine markers; for example, marker 2 is at (82,44) and marker 8 at (92,46).
        markerPositions = new short[] { 20, 40, 50, 52, 82, 44, 106, 70, 26, 62, 64, 40, 100, 74, 40, 70, 92, 46 };
        // Level 0 also shows markers 1 and 2, and level 8 shows marker 7 twice.
        markerPairs = new byte[] { 1, 2, 0, 2, 1, 3, 1, 2, 5, 6, 4, 6, 4, 5, 8, 8, 7, 7 };
        charMapHigh = new byte[] { 0, 2, 2, 2, 2, 2, 2, 2, 4, 6, 6, 6, 6, 10, 10, 10, 10, 5, 15, 16, 16, 16, 16, 16, 57, 16, 22, 22, 22, 22, 26, 17, 52, 34, 34, 34, 34, 34, 34, 34, 36, 38, 38, 38, 38, 42, 42, 42, 42, 37, 47, 48, 48, 48, 48, 48, -18, 48, 54, 54, 54, 54, 58, 49, 58 };
        adpcmIndexTable = new byte[] { -1, -1, -1, -1, 2, 4, 6, 8, -1, -1, -1, -1, 2, 4, 6, 8 };
        adpcmStepTable = new short[] { 7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31, 34, 37, 41, 45, 50, 55, 60, 66, 73, 80, 88, 97, 107, 118, 130, 143, 157, 173, 190, 209, 230, 253, 279, 307, 337, 371, 408, 449, 494, 544, 598, 658, 724, 796, 876, 963, 1060, 1166, 1282, 1411, 1552, 1707, 1878, 2066, 2272, 2499, 2749, 3024, 3327, 3660, 4026, 4428, 4871, 5358, 5894, 6484, 7132, 7845, 8630, 9493, 10442, 11487, 12635, 13899, 15289, 16818, 18500, 20350, 22385, 24623, 27086, 29794, 32767 };
        riffChunkId = new byte[] { 82, 73, 70, 70 };
        waveFormatTag = new byte[] { 87, 65, 86, 69 };
        fmtChunkId = new byte[] { 102, 109, 116, 32 };
        dataChunkId = new byte[] { 100, 97, 116, 97 };
        fmtChunkSize = new byte[] { 16, 0, 0, 0 };
        audioFormat = new byte[] { 1, 0 };
        channelCount = new byte[] { 1, 0 };
        sampleRate = new byte[] { 64, 31, 0, 0 };
        byteRate = new byte[] { 64, 31, 0, 0 };
        blockAlign = new byte[] { 1, 0 };
        bitsPerSample = new byte[] { 8, 0 };
        // -1 means nothing is playing, so any sound id can start.
        GameCanvas.currentSound = -1;
        GameCanvas.layerStarts = new short[7];
        // Band thresholds: types 1, 2..4, 5..8, 9..11, 12 and up.
        layerBounds = new byte[] { 0, 1, 2, 5, 9, 12, 14 };
        bundleVariants = new int[] { 3, 2, 2, 2 };
        GameCanvas.fonts = new Font[6];
        // The bundle files are opened by index 2..5 at load steps 6, 8, 10 and 12.
        resourceFiles = new String[] { "/font0.bin", "/font1.bin", "/b2.bin", "/b3.bin", "/b4.bin", "/b5.bin" };
        bundleSlots = new byte[] { 0, 0, 3, 4, 5, 6 };
        GameCanvas.images = new Image[32];
        // Levels 0..2 release sprites 4 and 9, level 8 releases none and level 9 releases 2, 3, 4
        // and 9.
        levelItems = new byte[][] { { 4, 9 }, { 4, 9 }, { 4, 9 }, { 9 }, { 9 }, { 9 }, { 9 }, { 9 }, new byte[0], { 2, 3, 4, 9 } };
        levelEnemies = new short[][] { { 133 }, { 133 }, { 133 }, new short[0], new short[0], new short[0], new short[0], new short[0], new short[0], { 133 } };
        imageIds = new short[] { 130, 132, 157, 158, 159, 160, 161, 130, 130, 130, 130, 130, 130, 130, 130, 130, 130, 130, 130, 130, 130, 130, 130 };
        GameCanvas.messageQueue = new String[3];
        GameCanvas.messageTypes = new byte[3];
        GameCanvas.lastKey = -1;
        GameCanvas.recordStore = null;
        // 71 bytes: seven 10-byte rows plus the highlight byte.
        GameCanvas.scoreRecords = new byte[71];
        GameCanvas.levelRecord = new byte[11];
        GameCanvas.savedState = new byte[7];
        GameCanvas.playerNameChars = new char[5];
        GameCanvas.displayNameChars = new char[5];
        GameCanvas.timerStamp = 0L;
        GameCanvas.letterKeyMask = 0;
        GameCanvas.keyRepeatFlag = false;
        letterSet = new char[] { 'A', 'D', 'G', 'J', 'M', 'P', 'T', 'W', '[' };
        GameCanvas.overflowText = null;
        GameCanvas.pendingTextBuffer = null;
        GameCanvas.textOffset = 0;
    }
    
    public GameCanvas(final BIA midlet) {
        // With keyToMask, 256 is key 1, 1024 key 3, 16384 key 7 and 65536 key 9, so the sequences
        // are 1-9-1-9, 7-3-7-3, 9-7-9-7 and 3-1-3-1.
        this.cheatSequences = new int[][] { { 256, 65536, 256, 65536 }, { 16384, 1024, 16384, 1024 }, { 65536, 16384, 65536, 16384 }, { 1024, 256, 1024, 256 } };
        this.cheatCount = this.cheatSequences.length;
        // All drawing assumes a full 128x160 surface, so full-screen mode is set before the canvas
        // is shown.
        this.setFullScreenMode(true);
        GameCanvas.midlet = midlet;
        Display.getDisplay(GameCanvas.midlet).setCurrent(this);
        // The frame thread starts last, after the statics and this canvas are ready. screenState
        // starts at 0, so the first frame runs state 0.
        new Thread(this).start();
    }
    
    /**
     * Each pass paints synchronously with repaint and serviceRepaints, then yields until 90 ms
     * have passed since the frame began. The rate is capped near 11 frames a second; a slow frame
     * simply runs late.
     */
    public final void run() {
        while (GameCanvas.running) {
            GameCanvas.frameStartTime = System.currentTimeMillis();
            Thread.yield();
            this.repaint();
            this.serviceRepaints();
            do {
                Thread.yield();
            } while (System.currentTimeMillis() < GameCanvas.frameStartTime + 90L);
        }
        // Reached only after running is cleared; it destroys the midlet and drops the reference.
        GameCanvas.midlet.destroyApp(true);
        GameCanvas.midlet = null;
    }
    
    /**
     * Per-frame driver. It marks a redraw on a screen change or key press, runs the current
     * screen, and then latches keys for the next frame, except when a key-locked message is being
     * cleared.
     */
    public final void paint(final Graphics graphics) {
        // Any pressed key forces a redraw, so screens that draw only when redrawNeeded is set
        // still react to input.
        if (GameCanvas.lastScreenState != GameCanvas.screenState || GameCanvas.pressedButtons != 0) {
            GameCanvas.lastScreenState = GameCanvas.screenState;
            GameCanvas.redrawNeeded = true;
        }
        GameCanvas.graphics = graphics;
        this.updateState();
        // When a cursor moved this frame, redrawNeeded is left true for one more frame so the
        // cursor is redrawn at rest.
        if (GameCanvas.cursorDir != 0) {
            GameCanvas.cursorDir = 0;
        }
        else {
            GameCanvas.redrawNeeded = false;
        }
        // During play, a type-17 message waits for keys in messageCode. Any matching key clears it
        // and resumes play; that frame skips latchKeys, so new events stay pending until the next
        // frame.
        if (4 == GameCanvas.screenState && 0 != ((GameCanvas.pressedButtons | GameCanvas.heldButtons) & GameCanvas.messageCode)) {
            GameCanvas.messageCode = 0;
            GameCanvas.pendingText = null;
            GameCanvas.messageTimer = 80;
            GameCanvas.paused = false;
            GameCanvas.canMove = true;
        }
        else {
            this.latchKeys();
        }
        ++GameCanvas.frameCounter;
    }
    
    public static final void collectGarbage() {
        System.gc();
    }
    
    public static final void setClipRect(final Graphics graphics, final int x, final int y, final int width, final int height) {
        graphics.setClip(x, y, width, height);
    }
    
    /**
     * Runs one frame of the screen selected by screenState, then lets updateCheats watch for cheat
     * input. Most screens draw only when redrawNeeded is set and advance through their steps on
     * frames without a redraw.
     */
    private final void updateState() {
        switch (GameCanvas.screenState) {
            case 0: {
                // The first frame goes straight to the logo and loading sequence of state 2.
                GameCanvas.screenState = 2;
                break;
            }
            case 1: {
                // Screen 1 draws strings[26] and then waits 3 s. Every stage that draws advances
                // only on a frame without a pending redraw, so an input frame repaints before the
                // screen moves on.
                if (GameCanvas.loadStep == 0 || (GameCanvas.loadStep == 1 && GameCanvas.redrawNeeded)) {
                    clearScreen();
                    setClipRect(GameCanvas.graphics, 0, 0, 128, 160);
                    drawText(GameCanvas.strings[26], 0, 0, 128, 512);
                    if (!GameCanvas.redrawNeeded) {
                        ++GameCanvas.loadStep;
                        GameCanvas.timerStamp = System.currentTimeMillis();
                    }
                }
                else if (GameCanvas.loadStep == 1 && System.currentTimeMillis() - GameCanvas.timerStamp > 3000L) {
                    // The 136x128 tile back buffer is created here, once, during startup.
                    GameCanvas.backBufferImage = Image.createImage(136, 128);
                    GameCanvas.backBufferGraphics = GameCanvas.backBufferImage.getGraphics();
                    GameCanvas.timerStamp = System.currentTimeMillis();
                    ++GameCanvas.loadStep;
                }
                else if (GameCanvas.loadStep == 2 || (GameCanvas.loadStep > 2 && GameCanvas.redrawNeeded)) {
                    GameCanvas.fonts[0].setStyle(0);
                    clearScreen();
                    drawText(GameCanvas.strings[56], 0, 60, 128, 512);
                    if (!GameCanvas.redrawNeeded) {
                        ++GameCanvas.loadStep;
                    }
                }
                else if (GameCanvas.loadStep == 3) {
                    if (GameCanvas.logoImage == null) {
                        try {
                            GameCanvas.logoImage = Image.createImage("/splash.png");
                        }
                        catch (Exception ex) {
                            return;
                        }
                    }
                    ++GameCanvas.loadStep;
                }
                // Not an else-if, so the prompt shows on the same frame that step 3 finishes.
                if (GameCanvas.loadStep == 4) {
                    drawMenuFrame(46, 47, null);
                    if ((GameCanvas.pressedButtons & 0x100000) == 0x0 && (GameCanvas.pressedButtons & 0x200000) == 0x0) {
                        break;
                    }
                    // Either soft-key mask accepts the prompt, and the key chosen decides whether
                    // music is on.
                    GameCanvas.musicOn = ((GameCanvas.pressedButtons & 0x200000) != 0x0);
                    GameCanvas.loadStep = 0;
                    // State 19 clears any level and opens the menu. The score table and the saved
                    // name and level are loaded first, so the menu knows whether to offer the
                    // saved-level entry.
                    GameCanvas.screenState = 19;
                    saveScores(false);
                    saveProgress(false, true);
                    GameCanvas.titleText = GameCanvas.strings[129];
                }
                break;
            }
            case 2: {
                // Startup stage 0 loads the logo, then stages 1..9 alternate between showing parts
                // of it and doing one heavy load per frame, keeping the screen responsive.
                if (GameCanvas.logoImage == null) {
                    try {
                        GameCanvas.logoImage = Image.createImage("/publisher.png");
                    }
                    catch (Exception ex2) {
                        return;
                    }
                    GameCanvas.stateCounter = 1;
                }
                else if (GameCanvas.stateCounter != 1 && (!GameCanvas.redrawNeeded || GameCanvas.stateCounter >= 5)) {
                    if (GameCanvas.stateCounter == 2) {
                        loadStrings();
                        ++GameCanvas.stateCounter;
                    }
                    else if (GameCanvas.stateCounter == 3) {
                        loadFont(0);
                        ++GameCanvas.stateCounter;
                    }
                    else if (GameCanvas.stateCounter == 4) {
                        loadAnimations(true);
                        ++GameCanvas.stateCounter;
                    }
                    else if ((GameCanvas.stateCounter == 5 && System.currentTimeMillis() - GameCanvas.timerStamp > 3000L) || (GameCanvas.redrawNeeded && GameCanvas.stateCounter >= 5 && GameCanvas.stateCounter < 7)) {
                        clearScreen();
                        GameCanvas.fonts[0].setStyle(0);
                        drawText(GameCanvas.strings[25], 0, 60, 128, 512);
                        if (!GameCanvas.redrawNeeded) {
                            ++GameCanvas.stateCounter;
                            GameCanvas.timerStamp = System.currentTimeMillis();
                        }
                    }
                    else if (GameCanvas.stateCounter == 6) {
                        preparePlayer(-1);
                        ++GameCanvas.stateCounter;
                    }
                    else if ((GameCanvas.stateCounter == 7 && System.currentTimeMillis() - GameCanvas.timerStamp > 3000L) || (GameCanvas.redrawNeeded && GameCanvas.stateCounter >= 7 && GameCanvas.stateCounter < 9)) {
                        clearScreen();
                        setClipRect(GameCanvas.graphics, 15, 29, 31, 33);
                        GameCanvas.graphics.drawImage(GameCanvas.logoImage, 15, 29, 20);
                        setClipRect(GameCanvas.graphics, 46, 45, 67, 8);
                        GameCanvas.graphics.drawImage(GameCanvas.logoImage, 11, 45, 20);
                        setClipRect(GameCanvas.graphics, 0, 0, 128, 160);
                        GameCanvas.fonts[0].setStyle(0);
                        drawText(GameCanvas.strings[27], 0, 75, 128, 512);
                        setClipRect(GameCanvas.graphics, 26, 100, 77, 22);
                        GameCanvas.graphics.drawImage(GameCanvas.logoImage, -5, 92, 20);
                        if (!GameCanvas.redrawNeeded) {
                            ++GameCanvas.stateCounter;
                            GameCanvas.timerStamp = System.currentTimeMillis();
                        }
                    }
                    else if (GameCanvas.stateCounter == 8) {
                        loadFont(1);
                        ++GameCanvas.stateCounter;
                    }
                    else if (GameCanvas.stateCounter == 9 && System.currentTimeMillis() - GameCanvas.timerStamp > 3000L) {
                        GameCanvas.logoImage = null;
                        GameCanvas.screenState = 1;
                        GameCanvas.stateCounter = 0;
                    }
                }
                else {
                    // Stage 1, or any redraw before stage 5, shows the first clipped area of the
                    // logo.
                    clearScreen();
                    setClipRect(GameCanvas.graphics, 16, 68, 94, 24);
                    GameCanvas.graphics.drawImage(GameCanvas.logoImage, 16, 35, 20);
                    if (!GameCanvas.redrawNeeded) {
                        ++GameCanvas.stateCounter;
                        GameCanvas.timerStamp = System.currentTimeMillis();
                    }
                }
                // Garbage is collected after each startup stage, because each stage loads a large
                // resource.
                collectGarbage();
                break;
            }
            case 3: {
                if (GameCanvas.logoImage == null) {
                    try {
                        GameCanvas.logoImage = Image.createImage("/splash.png");
                    }
                    catch (Exception ex3) {
                        return;
                    }
                }
                // Called every frame. While sound 8 plays this does nothing, since 8 is not
                // greater than currentSound.
                playSound(8);
                if (!GameCanvas.redrawNeeded) {
                    break;
                }
                GameCanvas.returnState = 3;
                // Seven entries when a saved level exists (levelIndex not 0 or 9), six otherwise.
                GameCanvas.menuSelection = cycleSelection((GameCanvas.levelIndex != 0 && GameCanvas.levelIndex != 9) ? (byte)7 : (byte)6, GameCanvas.menuSelection);
                drawMainMenu();
                // Mask 0x201010 combines the confirm keys: key codes -7/22, key 5, and codes
                // -5/8/20.
                if ((GameCanvas.pressedButtons & 0x201010) != 0x0) {
                    playSound(11);
                    final byte[] screens = { 16, 18, 5, 8, 7, 6, 9 };
                    // Without a saved level, entries from skipIndex on map one further, skipping
                    // screen 18. For example, with levelIndex 0, selection 1 opens screen 5.
                    GameCanvas.screenState = ((GameCanvas.levelIndex != 0 && GameCanvas.levelIndex != 9) || GameCanvas.menuSelection < GameCanvas.skipIndex) ? screens[GameCanvas.menuSelection] : screens[GameCanvas.menuSelection + 1];
                    if (GameCanvas.screenState == 16) {
                        // Screen 16 starts name entry with "AAA" and the cursor on the fourth
                        // cell.
                        GameCanvas.playerNameChars = new char[5];
                        GameCanvas.playerNameChars[0] = 'A';
                        GameCanvas.playerNameChars[1] = 'A';
                        GameCanvas.playerNameChars[2] = 'A';
                        GameCanvas.nameCursor = 3;
                        break;
                    }
                    if (GameCanvas.screenState == 18) {
                        saveProgress(false, true);
                        break;
                    }
                    if (GameCanvas.screenState == 8) {
                        saveScores(false);
                        break;
                    }
                    if (GameCanvas.screenState == 6) {
                        // A negative frameCounter holds the text page briefly before it reacts to
                        // frame-based input.
                        GameCanvas.frameCounter = -6;
                        break;
                    }
                    if (GameCanvas.screenState == 7) {
                        GameCanvas.stateCounter = 0;
                        break;
                    }
                    if (GameCanvas.screenState == 9) {
                        // Quitting from the menu goes through confirm screen 21 first.
                        GameCanvas.returnState = 3;
                        GameCanvas.pendingState = GameCanvas.screenState;
                        GameCanvas.screenState = 21;
                    }
                }
                break;
            }
            case 4: {
                // Mask 0x200000 (key codes -7 and 22) opens the pause menu, except on level 9.
                if ((GameCanvas.pressedButtons & 0x200000) != 0x0 && GameCanvas.levelIndex != 9) {
                    playSound(11);
                    GameCanvas.screenState = 11;
                    GameCanvas.pauseSelection = 0;
                    // timeMark flips between an absolute frame and an elapsed count on each pause
                    // and resume. A mark m set at frame f1, paused until f2, becomes m+(f2-f1), so
                    // paused time is not counted.
                    GameObject.timeMark = GameCanvas.frameCounter - GameObject.timeMark;
                }
                this.updateObjects();
                // pendingTransition is set by updateObjects once game over has run its course; the
                // game-over screen then starts from phase 0.
                if (GameCanvas.pendingTransition) {
                    GameCanvas.transitionStep = 0;
                    GameCanvas.screenState = 10;
                    GameCanvas.stateCounter = 0;
                    GameCanvas.optionSelection = 0;
                    playSound(5);
                }
                // Sprite 28, item 5, marks the pause key in the corner during levels 0..8.
                if (GameCanvas.levelIndex < 9) {
                    GameCanvas.sprites[28].draw(5, 118, 152, false, false);
                }
                break;
            }
            case 5: {
                if (!GameCanvas.redrawNeeded) {
                    break;
                }
                // Two rows: music and messages. Turning music off stops the MIDI slot and whatever
                // is playing.
                GameCanvas.soundSelection = cycleSelection((byte)2, GameCanvas.soundSelection);
                if ((GameCanvas.pressedButtons & 0x201010) != 0x0) {
                    if (GameCanvas.soundSelection == 0) {
                        GameCanvas.musicOn = !GameCanvas.musicOn;
                        if (!GameCanvas.musicOn) {
                            stopSound(5);
                            stopSound(GameCanvas.currentSound);
                        }
                    }
                    else {
                        GameCanvas.messagesOn = !GameCanvas.messagesOn;
                    }
                    playSound(11);
                }
                else if ((GameCanvas.pressedButtons & 0x100000) != 0x0) {
                    // redrawFlags 3 makes updateHud repaint the bottom strip fully if play
                    // resumes.
                    GameCanvas.screenState = GameCanvas.returnState;
                    GameCanvas.redrawFlags = 3;
                }
                drawSoundOptions();
                break;
            }
            case 6: {
                clearScreen();
                setClipRect(GameCanvas.graphics, 0, 24, 128, 112);
                GameCanvas.fonts[0].setStyle(0);
                int nextOffset;
                // When a page began mid-paragraph, the paragraph's first line is repeated at the
                // top and the rest starts 8 pixels lower.
                if (GameCanvas.pendingTextBuffer != null) {
                    drawText(GameCanvas.pendingTextBuffer, 0, 24, 128, 512);
                    nextOffset = this.drawWrappedText(GameCanvas.strings[28], GameCanvas.textOffset, 0, 32, 128, 104);
                }
                else {
                    nextOffset = this.drawWrappedText(GameCanvas.strings[28], GameCanvas.textOffset, 0, 24, 128, 112);
                }
                // The next-page label (52) shows only while text remains beyond this page.
                drawMenuFrame(48, (nextOffset >= GameCanvas.strings[28].length()) ? -1 : 52, GameCanvas.strings[37]);
                if ((GameCanvas.pressedButtons & 0x100000) != 0x0) {
                    GameCanvas.screenState = GameCanvas.returnState;
                    GameCanvas.textOffset = 0;
                    GameCanvas.overflowText = null;
                    GameCanvas.pendingTextBuffer = null;
                    break;
                }
                // The next page starts where drawWrappedText stopped and carries its pending first
                // line along.
                if ((GameCanvas.pressedButtons & 0x200000) != 0x0 && nextOffset < GameCanvas.strings[28].length()) {
                    GameCanvas.textOffset = nextOffset;
                    GameCanvas.pendingTextBuffer = GameCanvas.overflowText;
                }
                break;
            }
            case 7: {
                if (!GameCanvas.redrawNeeded) {
                    break;
                }
                // Text screen 7 has two pages, strings[29] and strings[30]; the 0x200000 key moves
                // to the second, which shows no next label.
                if ((GameCanvas.pressedButtons & 0x200000) != 0x0) {
                    GameCanvas.stateCounter = 1;
                }
                clearScreen();
                drawMenuFrame(48, (GameCanvas.stateCounter == 0) ? 52 : -1, GameCanvas.strings[36]);
                setClipRect(GameCanvas.graphics, 0, 29, 128, 160);
                GameCanvas.fonts[0].setStyle(0);
                drawText(GameCanvas.strings[29 + GameCanvas.stateCounter], 0, 30, 128, 512);
                if ((GameCanvas.pressedButtons & 0x100000) != 0x0) {
                    GameCanvas.screenState = GameCanvas.returnState;
                    GameCanvas.redrawFlags = 3;
                    GameCanvas.stateCounter = 0;
                }
                break;
            }
            case 8: {
                // The table redraws every frame while showingHighScores, so the newest entry can
                // blink.
                if (!GameCanvas.redrawNeeded && !GameCanvas.showingHighScores) {
                    break;
                }
                String places = "";
                String names = "";
                String scores = "";
                GameCanvas.fonts[0].setStyle(0);
                clearScreen();
                drawMenuFrame(48, -1, GameCanvas.strings[105]);
                for (int i = 0; i < 7; ++i) {
                    // The four score bytes are joined big-endian; the masks drop the sign
                    // extension of the lower bytes.
                    final int score = GameCanvas.scoreRecords[i * 10] << 24 & ~0xFFFFFF | GameCanvas.scoreRecords[i * 10 + 1] << 16 & 0xFF0000 | GameCanvas.scoreRecords[i * 10 + 2] << 8 & 0xFF00 | GameCanvas.scoreRecords[i * 10 + 3] & 0xFF;
                    // The highlighted row is hidden for half of each 1024 ms period: it shows
                    // while the low ten bits of the time are below 512.
                    if (!GameCanvas.showingHighScores || i != GameCanvas.highScoreSlot || (System.currentTimeMillis() & 0x3FFL) < 512L) {
                        for (int j = 4; j < 10; ++j) {
                            names = new StringBuffer().append(names).append((char)GameCanvas.scoreRecords[i * 10 + j]).toString();
                        }
                        scores = new StringBuffer().append(scores).append(String.valueOf(score)).toString();
                        places = new StringBuffer().append(places).append(String.valueOf(i + 1)).toString();
                    }
                    // "^^" ends the row and adds a blank line, so rows are 16 pixels apart.
                    names = new StringBuffer().append(names).append("^^").toString();
                    scores = new StringBuffer().append(scores).append("^^").toString();
                    places = new StringBuffer().append(places).append("^^").toString();
                }
                drawText(places, 10, 28, 128, 256);
                drawText(names, 50, 28, 128, 256);
                drawText(scores, 90, 28, 128, 256);
                // Leaving the table clears the level data and returns to the menu through state
                // 19.
                if ((GameCanvas.pressedButtons & 0x100000) != 0x0) {
                    GameCanvas.showingHighScores = false;
                    GameCanvas.stateCounter = 0;
                    GameCanvas.screenState = 19;
                    clearLevel(true);
                    GameCanvas.redrawFlags = 3;
                }
                break;
            }
            case 9: {
                GameCanvas.running = false;
                break;
            }
            case 10: {
                // Once the menu phase (80) is reached, the screen redraws only on input.
                if (!GameCanvas.redrawNeeded && GameCanvas.stateCounter == 80) {
                    break;
                }
                GameCanvas.pendingTransition = false;
                GameCanvas.returnState = 10;
                // The cursor moves only in the menu phase; cycleSelection(3) allows options 0..2.
                if (GameCanvas.stateCounter == 80) {
                    GameCanvas.optionSelection = cycleSelection((byte)3, GameCanvas.optionSelection);
                }
                if ((GameCanvas.pressedButtons & 0x201010) != 0x0) {
                    // Keys pressed before phase 40 are ignored, so the game-over text cannot be
                    // skipped by a held key.
                    if (GameCanvas.stateCounter >= 40) {
                        playSound(11);
                    }
                    if (GameCanvas.stateCounter > 40) {
                        // Accepting the continue offer (phase 50) marks the continue as used and
                        // restarts the level.
                        if (GameCanvas.stateCounter == 50) {
                            GameCanvas.continued = true;
                        }
                        GameCanvas.messageText = null;
                        if (GameCanvas.optionSelection == 0 || GameCanvas.stateCounter == 50) {
                            restartLevel();
                        }
                        else if (GameCanvas.optionSelection == 1) {
                            GameCanvas.returnState = GameCanvas.screenState;
                            GameCanvas.pendingState = 18;
                            GameCanvas.screenState = 21;
                            GameCanvas.stateCounter = 0;
                        }
                        else if (GameCanvas.optionSelection == 2) {
                            GameCanvas.returnState = GameCanvas.screenState;
                            GameCanvas.pendingState = 19;
                            GameCanvas.screenState = 21;
                        }
                        else {
                            GameCanvas.returnState = GameCanvas.screenState;
                            GameCanvas.pendingState = 9;
                            GameCanvas.screenState = 21;
                        }
                    }
                    else if (GameCanvas.stateCounter == 40) {
                        GameCanvas.redrawNeeded = true;
                        GameCanvas.stateCounter = ((!GameCanvas.continued && ++GameCanvas.continueCount > 1) ? 50 : 80);
                    }
                }
                else if ((GameCanvas.pressedButtons & 0x100000) != 0x0 && GameCanvas.stateCounter == 50) {
                    GameCanvas.stateCounter = 80;
                }
                if (GameCanvas.screenState == 10) {
                    drawGameOverScreen();
                }
                break;
            }
            case 11: {
                if (!GameCanvas.redrawNeeded) {
                    break;
                }
                GameCanvas.returnState = 11;
                // The letterbox step is set aside so the pause menu and HUD draw unshifted.
                if (GameCanvas.transitionStep != 0) {
                    GameCanvas.savedTransitionStep = GameCanvas.transitionStep;
                    GameCanvas.transitionStep = 0;
                }
                GameCanvas.blinkTimer = 0;
                drawPauseMenu();
                GameCanvas.pauseSelection = cycleSelection((byte)6, GameCanvas.pauseSelection);
                // Randomises the hero's flash frame each time the menu redraws.
                GameObject.hero.flashFrame = GameCanvas.frameCounter - GameObject.randomRange(0, 15);
                // Mask 0x100000 (key codes -6 and 21) resumes play directly, undoing the timeMark
                // flip made on pause.
                if ((GameCanvas.pressedButtons & 0x100000) != 0x0) {
                    playSound(11);
                    GameCanvas.messageDirty = true;
                    GameCanvas.screenState = 4;
                    GameCanvas.redrawFlags = 3;
                    GameObject.timeMark = GameCanvas.frameCounter - GameObject.timeMark;
                    break;
                }
                if ((GameCanvas.pressedButtons & 0x201010) != 0x0) {
                    playSound(11);
                    // Pause entries: resume, sound options, text screen 7, level map, menu, quit.
                    // The last three need confirmation on screen 21.
                    final byte[] choices = { 4, 5, 7, 18, 19, 9 };
                    GameCanvas.screenState = choices[GameCanvas.pauseSelection];
                    if (18 != GameCanvas.screenState && 9 != GameCanvas.screenState && 19 != GameCanvas.screenState) {
                        if (GameCanvas.screenState == 7) {
                            GameCanvas.stateCounter = 0;
                        }
                    }
                    else {
                        GameCanvas.returnState = 11;
                        GameCanvas.pendingState = GameCanvas.screenState;
                        GameCanvas.screenState = 21;
                    }
                    // Choosing resume clears the input state and restores timeMark so play picks
                    // up cleanly.
                    if (GameCanvas.pauseSelection == 0) {
                        GameCanvas.pressedButtons = 0;
                        GameCanvas.heldButtons = 0;
                        GameCanvas.messageDirty = true;
                        GameCanvas.redrawFlags = 3;
                        GameObject.timeMark = GameCanvas.frameCounter - GameObject.timeMark;
                    }
                    GameCanvas.transitionStep = GameCanvas.savedTransitionStep;
                    GameCanvas.savedTransitionStep = 0;
                }
                break;
            }
            case 12: {
                // Loading screen: the tip text redraws on input and during the first two steps,
                // and the bar redraws every step.
                if (GameCanvas.redrawNeeded || GameCanvas.loadStep <= 1) {
                    clearScreen();
                    GameCanvas.fonts[0].setStyle(0);
                    drawText(GameCanvas.messageText, 0, 23, 128, 512);
                    GameCanvas.redrawNeeded = false;
                }
                if (GameCanvas.loadStep > 0) {
                    setClipRect(GameCanvas.graphics, 0, 0, 128, 160);
                    GameCanvas.graphics.setColor(0);
                    GameCanvas.graphics.fillRect(0, 77, 128, 160);
                    // The bar's y runs from 79 at step 0 to 136 at step 66. For example, step 33
                    // gives 33*57/66+79 = 107.
                    GameCanvas.flashTimer = GameCanvas.loadStep * 57 / 66 + 79;
                    GameCanvas.sprites[33].draw(0, 64, GameCanvas.flashTimer - 2, false, false);
                    setClipRect(GameCanvas.graphics, 0, 0, 128, 160);
                    GameCanvas.fonts[0].setStyle(4);
                    --GameCanvas.flashTimer;
                    drawText(GameCanvas.titleText, 20, GameCanvas.flashTimer, 128, 256);
                    drawText(new StringBuffer().append(GameCanvas.loadStep * 100 / 66).append("%").toString(), 0, GameCanvas.flashTimer, 107, 768);
                    GameCanvas.flashTimer = 0;
                }
                // One loading stage per frame. loadAssets switches to play at step 66.
                loadAssets();
                ++GameCanvas.loadStep;
                collectGarbage();
                break;
            }
            case 13: {
                // Level-end screen: the overlay starts animation 12 at pixel (64,60) (fixed point
                // >> 8) and play is frozen.
                if (GameCanvas.stateCounter == 0 && GameCanvas.effectObject.animId != 12) {
                    GameCanvas.effectObject.posX = 16384;
                    GameCanvas.effectObject.posY = 15360;
                    GameCanvas.effectObject.setAnim(12, 1);
                    GameCanvas.canMove = false;
                    GameCanvas.paused = true;
                }
                // After the canvas is shown again, cameraDirty asks for a full redraw of the map
                // behind the effect.
                if (GameCanvas.cameraDirty) {
                    this.updateObjects();
                }
                if (GameCanvas.effectObject.ready) {
                    // Once the effect ends, fadeScreen closes in by 3 per frame. After
                    // stateCounter passes 67 (23 frames from 0) the debrief screen takes over.
                    if (GameCanvas.stateCounter > 67) {
                        GameCanvas.screenState = 14;
                        GameCanvas.redrawNeeded = false;
                        GameCanvas.redrawFlags = 3;
                        GameCanvas.transitionStep = 0;
                        GameCanvas.stateCounter = 0;
                    }
                    fadeScreen(true);
                }
                else {
                    this.updateObjects();
                    playSound(7);
                }
                GameCanvas.effectObject.draw(0, 0);
                GameCanvas.effectObject.animate();
                break;
            }
            case 14: {
                drawDebrief();
                break;
            }
            case 15: {
                if (!GameCanvas.redrawNeeded) {
                    break;
                }
                if ((GameCanvas.pressedButtons & 0x100000) != 0x0) {
                    GameCanvas.screenState = 19;
                }
                else if ((GameCanvas.pressedButtons & 0x201010) != 0x0) {
                    playSound(11);
                    // Screen 15 is reached only through cheat sequence 3 on the menu. It starts
                    // the chosen level with the name "Aaa" and highlight value 7, which matches no
                    // score row.
                    GameCanvas.playerNameChars[0] = 'A';
                    GameCanvas.playerNameChars[2] = 'a';
                    GameCanvas.playerNameChars[1] = 'a';
                    GameCanvas.playerName = String.valueOf(GameCanvas.playerNameChars);
                    GameCanvas.showingHighScores = false;
                    GameCanvas.highScoreSlot = 7;
                    GameCanvas.levelIndex = GameCanvas.levelSelection;
                    GameCanvas.screenState = 18;
                    saveScores(false);
                }
                GameCanvas.levelSelection = cycleSelection((byte)9, GameCanvas.levelSelection);
                drawLevelSelect();
                break;
            }
            case 16: {
                this.drawNameEntry();
                break;
            }
            case 18: {
                // Screen 18 shows the level map until a key. A confirm key, or level 9 at once,
                // starts loading; the back key asks to return to the menu.
                if (GameCanvas.levelIndex != 9 && (GameCanvas.pressedButtons & 0x201010) == 0x0) {
                    if ((GameCanvas.pressedButtons & 0x100000) != 0x0) {
                        GameCanvas.returnState = 18;
                        GameCanvas.pendingState = 19;
                        GameCanvas.screenState = 21;
                        GameCanvas.backgroundImage = null;
                        break;
                    }
                    this.drawLevelMap();
                    break;
                }
                playSound(11);
                // Loading screen 12 starts at the loadStep left by the previous load. That step
                // ended at -1 and startup screen 1 left it at 0.
                GameCanvas.screenState = 12;
                GameCanvas.redrawNeeded = true;
                GameCanvas.backgroundImage = null;
                clearLevel(true);
                break;
            }
            // Clears every level resource, then opens the main menu.
            case 19: {
                clearLevel(true);
                GameCanvas.screenState = 3;
                break;
            }
            case 20: {
                // Ending screen: its first 20 frames, or any redraw, draw the text, image and
                // overlay animation 14. After that a key leads to screen 18, and with levelIndex
                // now 9 it loads the final level at once.
                if (GameCanvas.screenTimer < 20 || GameCanvas.redrawNeeded) {
                    if (14 != GameCanvas.effectObject.animId) {
                        try {
                            GameCanvas.backgroundImage = Image.createImage("/ending.png");
                        }
                        catch (Exception ex4) {}
                        GameCanvas.effectObject.setAnim(14, 1);
                        GameCanvas.effectObject.posX = 16384;
                        GameCanvas.effectObject.posY = 4096;
                    }
                    clearScreen();
                    if (GameCanvas.effectObject.ready) {
                        GameCanvas.fonts[0].setStyle(0);
                        drawText(GameCanvas.strings[127], 0, 41, 128, 512);
                        setClipRect(GameCanvas.graphics, 0, 0, 128, 160);
                        GameCanvas.graphics.drawImage(GameCanvas.backgroundImage, 64, 74, 17);
                    }
                    GameCanvas.effectObject.draw(0, 0);
                    ++GameCanvas.screenTimer;
                }
                if (GameCanvas.screenTimer >= 20) {
                    drawMenuFrame(-1, 51, null);
                    if ((GameCanvas.pressedButtons & 0x201010) != 0x0) {
                        GameCanvas.screenState = 18;
                    }
                }
                break;
            }
            case 21: {
                GameCanvas.fonts[0].setStyle(0);
                clearScreen();
                int textIndex;
                // Prompt text depends on the target: 118 for the menu, 117 for quitting, 119
                // otherwise.
                if (19 == GameCanvas.pendingState) {
                    textIndex = 118;
                }
                else if (9 == GameCanvas.pendingState) {
                    textIndex = 117;
                }
                else {
                    textIndex = 119;
                }
                drawText(GameCanvas.strings[textIndex], 0, 60, 128, 512);
                drawMenuFrame(46, 47, null);
                GameCanvas.fonts[0].setStyle(0);
                if ((GameCanvas.pressedButtons & 0x100000) != 0x0) {
                    // Cancelling back to game over returns to its menu phase, not to the start of
                    // its text.
                    if (GameCanvas.returnState == 10) {
                        GameCanvas.stateCounter = 80;
                    }
                    GameCanvas.screenState = GameCanvas.returnState;
                    break;
                }
                if ((GameCanvas.pressedButtons & 0x200000) != 0x0) {
                    GameCanvas.screenState = GameCanvas.pendingState;
                    if (GameCanvas.screenState == 9) {
                        GameCanvas.running = false;
                    }
                }
                break;
            }
            default: {
                break;
            }
        }
        this.updateCheats();
    }
    
    /**
     * Watches input for cheat sequences and shows the cheat notice. Key pound (mask 0x80000) arms
     * it on the menu or during play; the next presses must follow one sequence exactly, and any
     * other key disarms it.
     */
    public final void updateCheats() {
        if ((GameCanvas.pressedButtons & 0x80000) != 0x0) {
            if (GameCanvas.screenState == 3 || GameCanvas.screenState == 4) {
                GameCanvas.cheatActive = true;
                GameCanvas.cheatStep = 0;
                GameCanvas.cheatIndex = -1;
            }
        }
        else if (GameCanvas.cheatActive && GameCanvas.pressedButtons != 0) {
            if (GameCanvas.cheatIndex == -1) {
                int cheat;
                // The first press after arming picks the sequence whose first mask it matches. No
                // match disarms.
                for (cheat = 0; cheat < this.cheatCount && (GameCanvas.pressedButtons & this.cheatSequences[cheat][0]) == 0x0; ++cheat) {}
                if (cheat == this.cheatCount) {
                    GameCanvas.cheatActive = false;
                    return;
                }
                GameCanvas.cheatIndex = cheat;
            }
            // That same press is then checked against step 0, so a sequence needs the arming key
            // plus its four presses.
            if ((GameCanvas.pressedButtons & this.cheatSequences[GameCanvas.cheatIndex][GameCanvas.cheatStep]) != 0x0) {
                if (GameCanvas.cheatStep == this.cheatSequences[GameCanvas.cheatIndex].length - 1) {
                    GameCanvas.cheatActive = false;
                    // Sequence 3 only acts on the menu, where it opens level select screen 15; it
                    // never sets a toggle.
                    if (3 == GameCanvas.cheatIndex && 3 == GameCanvas.screenState) {
                        GameCanvas.screenState = 15;
                        return;
                    }
                    if (3 == GameCanvas.cheatIndex) {
                        return;
                    }
                    GameCanvas.cheatToggles[GameCanvas.cheatIndex] = !GameCanvas.cheatToggles[GameCanvas.cheatIndex];
                    if (GameCanvas.cheatIndex == 0) {
                        GameCanvas.cheatFlags ^= 0x100;
                    }
                    // The low byte is reset to 10 frames of notice and bit 0x100 is kept.
                    GameCanvas.cheatFlags = ((GameCanvas.cheatFlags & 0x100) | 0xA);
                }
                else {
                    ++GameCanvas.cheatStep;
                }
            }
            else {
                GameCanvas.cheatActive = false;
            }
        }
        // Active toggles apply on every play frame, so cheat 0 keeps refilling its values.
        if (GameCanvas.screenState == 4) {
            for (int i = 0; i < this.cheatCount; ++i) {
                if (GameCanvas.cheatToggles[i]) {
                    this.applyCheat(i);
                }
            }
        }
        // While the low byte counts down, "Cheat" is drawn at y 16 over the current screen.
        if ((GameCanvas.cheatFlags & 0xFF) > 0) {
            --GameCanvas.cheatFlags;
            setClipRect(GameCanvas.graphics, 0, 0, 128, 160);
            GameCanvas.fonts[0].setStyle(5);
            drawText("Cheat", 0, 16, 128, 256);
        }
    }
    
    /**
     * Applies one cheat. Case 0 restores hp, ammo, lives and stored ammo (and the boss's hp and 5
     * charges) every frame while on. Cases 1 and 2 clear their own toggle, so they act once.
     */
    private final void applyCheat(final int cheat) {
        switch (cheat) {
            case 0: {
                GameObject.hero.hp = GameObject.hero.maxHp;
                GameObject.hero.reloadTimer = 30;
                GameObject.hero.ammo = GameObject.charges;
                GameObject.hero.lives = GameObject.savedLives;
                GameObject.ammoA = GameObject.savedAmmoA;
                GameObject.ammoB = GameObject.savedAmmoB;
                if (GameObject.boss != null) {
                    GameObject.boss.hp = GameObject.boss.maxHp;
                    GameObject.charges = 5;
                    return;
                }
                break;
            }
            case 1: {
                GameObject.clearEffects();
                GameCanvas.cheatToggles[1] = !GameCanvas.cheatToggles[cheat];
                return;
            }
            case 2: {
                GameCanvas.cheatToggles[2] = !GameCanvas.cheatToggles[cheat];
                // Sets the score to the next level target; the last target is used once Hero.level
                // is past the table.
                GameObject.score = Hero.levelTargets[(Hero.level < Hero.levelTargets.length) ? Hero.level : (Hero.levelTargets.length - 1)] * 800;
                break;
            }
            default: {
                break;
            }
        }
    }
    
    /**
     * Frees level data. With all=false it keeps the hero, its object slot, the overlay object, the
     * boss, score and ammo, and sprites 1, 13, 28 and 30, as the debrief screen needs them;
     * all=true frees everything.
     */
    public static final void clearLevel(final boolean all) {
        GameCanvas.screenTimer = 0;
        for (int i = 0; i < GameCanvas.chunkCount; ++i) {
            GameCanvas.chunkData[i] = null;
        }
        GameCanvas.chunkData = null;
        GameCanvas.chunkCount = 0;
        GameCanvas.canMove = true;
        if (GameCanvas.focusObject != null) {
            GameCanvas.focusObject.release();
            GameCanvas.focusObject = null;
        }
        if (all && GameCanvas.effectObject != null) {
            GameCanvas.effectObject.release();
            GameCanvas.effectObject = null;
        }
        if (all && GameObject.hero != null) {
            GameObject.hero.release();
            GameObject.hero = null;
        }
        if (GameObject.companion != null) {
            GameObject.companion.release();
            GameObject.companion = null;
        }
        if (GameObject.swapObject != null) {
            GameObject.swapObject.release();
            GameObject.swapObject = null;
        }
        if (all && GameObject.boss != null) {
            GameObject.boss.release();
            GameObject.boss = null;
        }
        if (GameCanvas.objects != null) {
            for (int j = 0; j < GameCanvas.objects.length; ++j) {
                // Reads GameObject.hero.index when all is false, so the hero must still exist at
                // that point.
                if (GameCanvas.objects[j] != null && (all || j != GameObject.hero.index)) {
                    GameCanvas.objects[j].release();
                }
                GameCanvas.drawList[j] = null;
            }
            GameCanvas.objects = null;
        }
        GameCanvas.drawList = null;
        GameCanvas.objectOffsets = null;
        GameCanvas.gameOver = false;
        GameCanvas.sceneData = null;
        GameCanvas.sceneBackup = null;
        for (int k = 0; k < GameCanvas.images.length; ++k) {
            GameCanvas.images[k] = null;
        }
        // Only the first 33 sprite slots are scanned.
        for (int n = 0; n < 33; ++n) {
            if (GameCanvas.sprites[n] != null && (all || (n != 1 && n != 30 && n != 13 && n != 28))) {
                GameCanvas.sprites[n].release();
                GameCanvas.sprites[n] = null;
            }
        }
        GameCanvas.tilesetA = null;
        GameCanvas.tilesetB = null;
        GameCanvas.mapData = null;
        GameCanvas.cutsceneImage = null;
        GameCanvas.cutsceneGraphics = null;
        if (all) {
            GameObject.score = 0;
            GameObject.lastKillFrame = 0;
            GameObject.killChain = 0;
            GameObject.shownChain = 0;
            GameObject.ammoA = 0;
            GameObject.ammoB = 0;
        }
        GameObject.lastCheck = null;
        GameCanvas.effectActive = false;
        GameCanvas.paused = false;
        Hero.locked = false;
        GameCanvas.stateCounter = 0;
        GameObject.resetFlag = false;
        GameCanvas.continued = false;
        GameCanvas.continueCount = 0;
        GameObject.trackedIndex = -1;
        Enemy.enemyKills = 0;
        GameCanvas.flashTimer = 0;
        GameCanvas.doorRect = null;
        collectGarbage();
    }
    
    private static final void clearScreen() {
        setClipRect(GameCanvas.graphics, 0, 0, 128, 160);
        GameCanvas.graphics.setColor(0);
        GameCanvas.graphics.fillRect(0, 0, 128, 160);
    }
    
    /**
     * Covers the screen with black bars of width stateCounter at left and right and height
     * stateCounter*160/128 at top and bottom. For example, 32 gives 32-pixel sides and 40-pixel
     * top and bottom. Closing grows by 3 per call; opening shrinks by 3 and ends below 0.
     */
    private static final void fadeScreen(final boolean closing) {
        GameCanvas.graphics.setColor(0);
        setClipRect(GameCanvas.graphics, 0, 0, 128, 160);
        GameCanvas.graphics.fillRect(0, 0, GameCanvas.stateCounter, 160);
        GameCanvas.graphics.fillRect(128 - GameCanvas.stateCounter, 0, 128, 160);
        GameCanvas.graphics.fillRect(GameCanvas.stateCounter, 0, 128 - GameCanvas.stateCounter, GameCanvas.stateCounter * 160 / 128);
        GameCanvas.graphics.fillRect(GameCanvas.stateCounter, 160 - GameCanvas.stateCounter * 160 / 128, 128 - GameCanvas.stateCounter, 160);
        if (closing) {
            GameCanvas.stateCounter += 3;
        }
        else if ((GameCanvas.stateCounter -= 3) < 0) {
            GameCanvas.stateCounter = 0;
            GameCanvas.redrawFlags = 3;
            GameCanvas.fadingOut = false;
        }
    }
    
    /**
     * One loading stage, chosen by loadStep. Even steps do the work and odd steps do nothing,
     * which gives the bar a frame to repaint between heavy loads. Step 66 finishes and switches to
     * play.
     */
    private static final void loadAssets() {
        if (GameCanvas.loadStep == 0) {
            // The loading tip is picked before strings is set to null below; the strings come back
            // at step 64.
            GameCanvas.messageText = GameCanvas.strings[63 + GameObject.randomRange(0, 6)];
            clearLevel(true);
            GameCanvas.strings = null;
            // Sprites listed for the level are marked so loadAnimations releases them at step 60.
            GameCanvas.unusedSprites = new boolean[28];
            for (int i = 0; i < GameCanvas.levelItems[GameCanvas.levelIndex].length; ++i) {
                GameCanvas.unusedSprites[GameCanvas.levelItems[GameCanvas.levelIndex][i]] = true;
            }
            // In this array true means skip; enemy images listed for the level are marked so.
            GameCanvas.imageLoaded = new boolean[32];
            for (int j = 0; j < GameCanvas.levelEnemies[GameCanvas.levelIndex].length; ++j) {
                GameCanvas.imageLoaded[GameCanvas.levelEnemies[GameCanvas.levelIndex][j] - 130] = true;
            }
            return;
        }
        if (GameCanvas.loadStep == 2) {
            try {
                // Map chunk per level: level 9 uses chunk 5, levels 0..2 their own index, later
                // levels one less. So levels 2 and 3 share chunk 2.
                openResource("/pf.bin", (GameCanvas.levelIndex == 9) ? 5 : ((GameCanvas.levelIndex <= 2) ? GameCanvas.levelIndex : (GameCanvas.levelIndex - 1)));
                GameCanvas.tileIdA = GameCanvas.resourceStream.readUnsignedShort();
                GameCanvas.tileIdB = GameCanvas.resourceStream.readUnsignedShort();
                GameCanvas.mapCellsW = GameCanvas.resourceStream.readUnsignedShort();
                GameCanvas.mapCellsH = GameCanvas.resourceStream.readUnsignedShort();
                // Cell size is 8 pixels, and fixed point is 8 more bits. For example, 40 cells
                // become 320 pixels and 81920 in fixed point.
                GameCanvas.mapPixelsW = GameCanvas.mapCellsW << 3;
                GameCanvas.mapPixelsH = GameCanvas.mapCellsH << 3;
                GameCanvas.mapFixedW = GameCanvas.mapPixelsW << 8;
                GameCanvas.mapFixedH = GameCanvas.mapPixelsH << 8;
                // The map bytes are the rest of the chunk after its 8-byte header.
                GameCanvas.mapData = new byte[GameCanvas.chunkLength - 8];
                GameCanvas.resourceStream.readFully(GameCanvas.mapData);
                closeResource();
            }
            catch (Exception ex) {}
            // Images 157..161 are the possible tile sheets; only the two this map uses are loaded.
            for (int k = 157; k < 162; ++k) {
                if (k != GameCanvas.tileIdA && k != GameCanvas.tileIdB) {
                    GameCanvas.imageLoaded[k - 130] = true;
                }
            }
            return;
        }
        // Level 9 draws its text into an off-screen 77x120 image created here.
        if (GameCanvas.loadStep == 4 && GameCanvas.levelIndex == 9) {
            GameCanvas.cutsceneImage = Image.createImage(77, 120);
            GameCanvas.cutsceneGraphics = GameCanvas.cutsceneImage.getGraphics();
            setClipRect(GameCanvas.cutsceneGraphics, 0, 0, 77, 120);
            GameCanvas.stateCounter = 0;
            return;
        }
        if (GameCanvas.loadStep >= 6 && GameCanvas.loadStep < 14) {
            // Steps 6, 8, 10 and 12 read bundles 2..5 into their slots, unless the slot is marked
            // skip.
            final int bundle = GameCanvas.loadStep / 2 - 1;
            if (GameCanvas.loadStep % 2 == 0 && !GameCanvas.imageLoaded[GameCanvas.bundleSlots[bundle]]) {
                loadImageBundle(bundle);
                // Bundle 2 builds an image only for levels 3 and above, choosing palettes 0, 1, 2,
                // 0, 1, 2 for levels 3..8. For levels 0..2 no image is built from it.
                if (bundle == 2) {
                    final byte[] variants = { 0, 1, 2, 0, 1, 2 };
                    if (GameCanvas.levelIndex >= 3) {
                        loadImageVariant(GameCanvas.bundleSlots[bundle], variants[GameCanvas.levelIndex - 3]);
                    }
                }
                else {
                    // Bundle 3 uses palette 0 for levels 0 and 1 and palette 1 otherwise. Bundles
                    // 4 and 5 use palette 1 only on level 0.
                    loadImageVariant(GameCanvas.bundleSlots[bundle], ((bundle == 3 && GameCanvas.levelIndex < 2) || (bundle != 3 && GameCanvas.levelIndex != 0)) ? 0 : 1);
                }
                GameCanvas.imageRaw = null;
                GameCanvas.imageBuffer = null;
                return;
            }
        }
        else if (GameCanvas.loadStep >= 14 && GameCanvas.loadStep < 60) {
            // Steps 14..58 load one entry of imageIds each, (step-14)/2. For example, step 20
            // loads entry 3, id 158.
            final int imageIndex = (GameCanvas.loadStep - 14) / 2;
            if (GameCanvas.loadStep % 2 == 0 && !GameCanvas.imageLoaded[GameCanvas.imageIds[imageIndex] - 130]) {
                loadImage(GameCanvas.imageIds[imageIndex]);
                return;
            }
        }
        else {
            if (GameCanvas.loadStep == 60) {
                GameCanvas.imageLoaded = null;
                GameCanvas.extraStrings = null;
                // The tile sheets are read from the image slots filled above, and the sheet width
                // fixes how many 8-pixel tiles make a row.
                GameCanvas.tilesetA = GameCanvas.images[GameCanvas.tileIdA - 130];
                GameCanvas.tilesetB = GameCanvas.images[GameCanvas.tileIdB - 130];
                GameCanvas.tilesPerRow = GameCanvas.tilesetA.getWidth() / 8;
                // Releases the sprites marked for this level; the marks are not needed after this.
                loadAnimations(false);
                GameCanvas.unusedSprites = null;
                return;
            }
            if (GameCanvas.loadStep == 62) {
                try {
                    openResource("/scene.bin", GameCanvas.levelIndex);
                    GameCanvas.sceneData = new byte[GameCanvas.chunkLength];
                    GameCanvas.resourceStream.readFully(GameCanvas.sceneData);
                    // After this level's chunk, the stream skips to the end of chunk 9, where the
                    // shared table of extra chunks begins.
                    GameCanvas.resourceStream.skip(readU16(GameCanvas.indexBytes, 18) - readU16(GameCanvas.indexBytes, GameCanvas.levelIndex * 2));
                    GameCanvas.chunkCount = GameCanvas.resourceStream.readShort();
                    GameCanvas.sceneFlags = new boolean[GameCanvas.chunkCount];
                    // Must run before the chunk table is read, because spawning fills sceneFlags,
                    // which decides which chunks are kept.
                    spawnObjects();
                    if (GameCanvas.levelIndex < 9) {
                        GameCanvas.effectObject = new GameObject(30, 0);
                    }
                    GameCanvas.chunkData = new byte[GameCanvas.chunkCount][];
                    for (int l = 0; l < GameCanvas.chunkCount; ++l) {
                        final short size = GameCanvas.resourceStream.readShort();
                        if (GameCanvas.sceneFlags[l]) {
                            GameCanvas.chunkData[l] = new byte[size];
                            GameCanvas.resourceStream.read(GameCanvas.chunkData[l], 0, size);
                        }
                        else {
                            GameCanvas.resourceStream.skip(size);
                        }
                    }
                    GameCanvas.sceneFlags = null;
                    closeResource();
                    return;
                }
                catch (Exception ex2) {
                    return;
                }
            }
            if (GameCanvas.loadStep == 64) {
                loadStrings();
                return;
            }
            // Final step: saves the level start (progress, checkpoint, scene copy), resets objects
            // and starts play. Levels 0..8 open with fadeScreen uncovering from 64.
            if (GameCanvas.loadStep == 66) {
                saveProgress(false, false);
                saveState(true);
                backupScene(true);
                GameObject.reset(true);
                // -2 because screen 12 adds one after this call.
                GameCanvas.loadStep = -2;
                if (GameCanvas.levelIndex == 9) {
                    GameCanvas.stateCounter = 0;
                }
                else {
                    GameCanvas.stateCounter = 64;
                    GameCanvas.fadingOut = true;
                }
                if (GameCanvas.playerName == null) {
                    GameCanvas.playerName = GameCanvas.strings[100];
                }
                Hero.init();
                GameCanvas.screenState = 4;
                GameCanvas.messageText = null;
                queueMessage(2, null, 0);
            }
        }
    }
    
    /**
     * Moves a menu selection with wrap-around and records the direction in cursorDir. On the main
     * menu the masks are key 4 or code mask 4 for back and key 6 or mask 8 for forward; elsewhere
     * key 2 or mask 1 and key 8 or mask 2. For example, count 6 and selection 0 moving back gives
     * (-1+6)%6 = 5.
     */
    private static final byte cycleSelection(final byte count, byte selection) {
        if ((GameCanvas.pressedButtons & ((GameCanvas.screenState == 3) ? 2052 : 513)) != 0x0) {
            --selection;
            GameCanvas.cursorDir = -1;
        }
        else if ((GameCanvas.pressedButtons & ((GameCanvas.screenState == 3) ? 8200 : 32770)) != 0x0) {
            ++selection;
            GameCanvas.cursorDir = 1;
        }
        return (byte)((selection + count) % count);
    }
    
    /**
     * Draws the main menu as a carousel: the selected label centred, with its neighbours clipped
     * to the sides.
     */
    private static final void drawMainMenu() {
        clearScreen();
        GameCanvas.graphics.drawImage(GameCanvas.logoImage, 0, 0, 20);
        GameCanvas.sprites[33].draw(0, 64, 142, false, false);
        setClipRect(GameCanvas.graphics, 0, 0, 128, 160);
        GameCanvas.fonts[0].setStyle(4);
        int previous = GameCanvas.menuSelection - 1;
        int current = GameCanvas.menuSelection;
        int next = GameCanvas.menuSelection + 1;
        // Mirrors the entry skip used in state 3, so the labels match the screens they open.
        if (GameCanvas.levelIndex == 0 || GameCanvas.levelIndex == 9) {
            if (GameCanvas.skipIndex <= previous) {
                ++previous;
            }
            if (GameCanvas.skipIndex <= current) {
                ++current;
            }
            if (GameCanvas.skipIndex <= next) {
                ++next;
            }
        }
        previous = (previous + 7) % 7;
        current %= 7;
        next %= 7;
        // drawText returns the drawn width in its low 16 bits. A 40-pixel label gives leftEdge
        // (128-40)>>1 = 44 and rightEdge 84.
        final int leftEdge = 128 - (drawText(GameCanvas.strings[32 + current], 0, 143, 128, 512) & 0xFFFF) >> 1;
        final int rightEdge = 128 - leftEdge;
        // The next label starts 8 pixels right of the centre label, and the previous one is
        // right-aligned to end 8 pixels left of it.
        drawText(GameCanvas.strings[32 + next], rightEdge + 8, 143, 64 + leftEdge - 8, 256);
        drawText(GameCanvas.strings[32 + previous], -64, 143, 64 + leftEdge - 8, 768);
        GameCanvas.sprites[33].draw(2, leftEdge - 4, 143, false, false);
        GameCanvas.sprites[33].draw(2, rightEdge + 4, 143, false, false);
        GameCanvas.sprites[33].draw(4, 118, 152, false, false);
    }
    
    /**
     * Nine rows of strings[41] and the level number, 11 pixels apart, with the cursor beside the
     * selected row.
     */
    private static final void drawLevelSelect() {
        clearScreen();
        GameCanvas.fonts[0].setStyle(0);
        for (int i = 0; i < 9; ++i) {
            drawText(new StringBuffer().append(GameCanvas.strings[41]).append("  ").append(i + 1).toString(), 34, 31 + i * 11, 128, 256);
        }
        final int cursorY = GameCanvas.levelSelection * 11 + 31;
        GameCanvas.sprites[33].draw(3, 24, cursorY, false, false);
        drawMenuFrame(48, 49, GameCanvas.strings[33]);
    }
    
    /**
     * Draws the pause screen over the play area, keeps the HUD current, and shows score and the
     * next target for Hero.level below 4.
     */
    private static final void drawPauseMenu() {
        GameCanvas.graphics.fillRect(0, 136, 128, 24);
        GameCanvas.redrawFlags = 3;
        updateHud();
        setClipRect(GameCanvas.graphics, 0, 0, 128, 160);
        GameCanvas.graphics.setColor(0);
        GameCanvas.graphics.fillRect(0, 0, 128, 136);
        GameCanvas.fonts[0].setStyle(0);
        for (int i = 0; i < 6; ++i) {
            drawText(GameCanvas.strings[76 + i], 36, 46 + i * 11, 128, 256);
        }
        GameCanvas.sprites[33].draw(3, 26, GameCanvas.pauseSelection * 11 + 46 + GameCanvas.cursorDir, false, false);
        GameCanvas.sprites[33].draw(1, 64, 136, false, false);
        drawMenuFrame(48, 49, null);
        GameCanvas.fonts[0].setStyle(0);
        drawText(GameCanvas.strings[101], 0, 10, 88, 768);
        if (Hero.level < 4) {
            drawText(GameCanvas.strings[52], 0, 20, 88, 768);
        }
        GameCanvas.fonts[0].setStyle(2);
        drawText(String.valueOf(GameObject.score), 0, 10, 120, 768);
        if (Hero.level < 4) {
            drawText(String.valueOf(Hero.levelTargets[Hero.level] * 800), 0, 20, 120, 768);
        }
        GameCanvas.sprites[33].draw(1, 64, 18, false, false);
    }
    
    private static final void drawDebrief() {
        // First call on this screen: frees the level except the objects the debrief uses, loads
        // the chapter map, and places the hero and sliding sprite.
        if (null == GameCanvas.backgroundImage) {
            clearLevel(false);
            try {
                GameCanvas.backgroundImage = Image.createImage(new StringBuffer().append("/bmap").append(GameCanvas.levelChapters[GameCanvas.levelIndex] - 1).append(".png").toString());
                if (GameCanvas.images[26] == null) {
                    loadImage(156);
                }
            }
            catch (Exception ex) {}
            GameCanvas.screenTimer = 0;
            GameCanvas.promoted = false;
            GameObject.hero.setAnim(62, 2);
            GameObject.hero.posX = 3072;
            GameObject.hero.posY = 25344;
            GameObject.hero.offscreen = false;
            GameCanvas.effectObject.posX = 128000;
            GameCanvas.effectObject.posY = 128000;
            GameCanvas.cameraTileX = 12;
            // Bonus transfer speed is one fifteenth of the bonus, at least 15 points a frame. For
            // example, a 600 bonus moves 40 a frame over 15 frames.
            GameCanvas.barSpeed = GameObject.missionBonus / 15;
            if (GameCanvas.barSpeed < 15) {
                GameCanvas.barSpeed = 15;
            }
            clearScreen();
        }
        // Once the bonus is spent, any slide has ended and 90 frames have passed, the right label
        // becomes 51 instead of 50.
        if (0 == GameObject.missionBonus && (!GameCanvas.promoted || 12 == GameCanvas.cameraTileX) && GameCanvas.screenTimer >= 90) {
            setClipRect(GameCanvas.graphics, 0, 19, 128, 160);
            GameCanvas.graphics.setColor(0);
            GameCanvas.graphics.fillRect(64, 129, 128, 6);
            drawMenuFrame(-1, 51, new StringBuffer().append(GameCanvas.strings[42]).append("  ").append(GameCanvas.levelChapters[GameCanvas.levelIndex]).toString());
        }
        else {
            GameCanvas.graphics.setColor(0);
            GameCanvas.graphics.fillRect(64, 129, 128, 6);
            drawMenuFrame(-1, 50, new StringBuffer().append(GameCanvas.strings[42]).append("  ").append(GameCanvas.levelChapters[GameCanvas.levelIndex]).toString());
        }
        if ((GameCanvas.pressedButtons & 0x201010) != 0x0) {
            // A key before frame 60 adds the whole bonus at once and jumps to frame 90.
            if (GameCanvas.screenTimer < 60) {
                GameObject.score += GameObject.missionBonus;
                GameObject.missionBonus = 0;
                GameCanvas.screenTimer = 90;
            }
            else if (0 == GameObject.missionBonus && (!GameCanvas.promoted || 12 == GameCanvas.cameraTileX)) {
                GameCanvas.backgroundImage = null;
                // After level 8 the score is entered in the table and the ending screen follows.
                // Clearing the name's first char means the progress saved next records no name.
                if (GameCanvas.levelIndex == 8) {
                    saveScores(true);
                    GameCanvas.playerNameChars[0] = '\0';
                    GameCanvas.screenState = 20;
                }
                else {
                    GameCanvas.screenState = 18;
                }
                GameCanvas.screenTimer = 0;
                ++GameCanvas.levelIndex;
                saveProgress(true, false);
                GameCanvas.promoted = false;
                return;
            }
        }
        if (GameCanvas.screenTimer < 24 || GameCanvas.redrawNeeded) {
            setClipRect(GameCanvas.graphics, 0, 19, 128, 160);
            GameCanvas.graphics.setColor(0);
            GameCanvas.graphics.fillRect(0, 19, 128, 110);
            GameCanvas.graphics.drawImage(GameCanvas.backgroundImage, 0, 19, 20);
            // Levels other than 0 and 2 animate their marker through items 6..10 between frames 15
            // and 24. For example, frame 19 gives 6+(19-15)/2 = 8.
            if (GameCanvas.screenTimer >= 15 && 0 != GameCanvas.levelIndex && 2 != GameCanvas.levelIndex) {
                GameCanvas.sprites[33].draw(6 + (((GameCanvas.screenTimer > 24) ? 24 : GameCanvas.screenTimer) - 15) / 2, GameCanvas.markerPositions[GameCanvas.levelIndex * 2], GameCanvas.markerPositions[GameCanvas.levelIndex * 2 + 1] - 5, false, false);
            }
            else if (0 == GameCanvas.levelIndex || 2 == GameCanvas.levelIndex) {
                GameCanvas.screenTimer = 36;
            }
            GameCanvas.sprites[33].draw(10, GameCanvas.markerPositions[GameCanvas.markerPairs[GameCanvas.levelIndex * 2] * 2], GameCanvas.markerPositions[GameCanvas.markerPairs[GameCanvas.levelIndex * 2] * 2 + 1] - 5, false, false);
            GameCanvas.sprites[33].draw(10, GameCanvas.markerPositions[GameCanvas.markerPairs[GameCanvas.levelIndex * 2 + 1] * 2], GameCanvas.markerPositions[GameCanvas.markerPairs[GameCanvas.levelIndex * 2 + 1] * 2 + 1] - 5, false, false);
        }
        setClipRect(GameCanvas.graphics, 0, 0, 128, 160);
        GameCanvas.graphics.setColor(0);
        GameCanvas.graphics.fillRect(0, 0, 128, 6);
        GameCanvas.graphics.fillRect(0, 14, 128, 5);
        GameCanvas.graphics.fillRect(0, 76, 31, 48);
        GameCanvas.graphics.fillRect(75, 76, 128, 8);
        GameCanvas.graphics.fillRect(75, 88, 128, 8);
        GameObject.hero.draw(0, 0);
        // Sprite 13, item 8+Hero.level, slides left 6 pixels a frame to x 12. For example, from 32
        // it passes 26, 20, 14 and stops at 12.
        GameCanvas.sprites[13].draw(8 + Hero.level, GameCanvas.cameraTileX, 95, false, false);
        GameCanvas.cameraTileX -= 6;
        if (GameCanvas.cameraTileX < 12) {
            GameCanvas.cameraTileX = 12;
        }
        setClipRect(GameCanvas.graphics, 0, 0, 128, 160);
        GameCanvas.fonts[0].setStyle(0);
        // Labels are drawn at frame 36, on redraws after it, and during a slide.
        if (GameCanvas.screenTimer == 36 || (GameCanvas.redrawNeeded && GameCanvas.screenTimer > 36) || GameCanvas.promoted) {
            if (12 == GameCanvas.cameraTileX) {
                GameCanvas.promoted = false;
            }
            GameCanvas.graphics.fillRect(31, 76, 76, 24);
            drawText(GameCanvas.strings[101], 31, 76, 128, 256);
            drawText(GameCanvas.strings[102], 31, 88, 128, 256);
            drawText(GameCanvas.strings[103], 31, 109, 128, 256);
            GameCanvas.graphics.setClip(0, 0, 128, 160);
            GameCanvas.graphics.setColor(13069);
            GameCanvas.graphics.drawLine(31, 84, 122, 84);
            GameCanvas.graphics.drawLine(31, 96, 122, 96);
            GameCanvas.graphics.drawLine(31, 126, 122, 126);
        }
        if (GameCanvas.screenTimer >= 36 || (GameCanvas.redrawNeeded && GameCanvas.screenTimer > 90)) {
            drawText(new StringBuffer().append(String.valueOf(GameObject.score)).append((Hero.level >= 4) ? "" : new StringBuffer().append("/").append(String.valueOf(Hero.levelTargets[Hero.level] * 800)).toString()).toString(), 75, 76, 128, 256);
            drawText(String.valueOf(GameObject.missionBonus), 75, 88, 128, 256);
            // Between frames 36 and 90 the bonus moves into the score, starting at frame 60. The
            // last step is cut to what remains, and when nothing is left the timer jumps to 90.
            if (GameCanvas.screenTimer >= 36 && GameCanvas.screenTimer < 90) {
                if (GameObject.missionBonus < GameCanvas.barSpeed) {
                    GameCanvas.barSpeed = GameObject.missionBonus;
                }
                if (0 < GameCanvas.barSpeed) {
                    if (GameCanvas.screenTimer >= 60) {
                        GameObject.missionBonus -= GameCanvas.barSpeed;
                        GameObject.score += GameCanvas.barSpeed;
                    }
                }
                else {
                    GameCanvas.screenTimer = 90;
                }
                // Reaching the next target starts the slide from x 32 and runs hero animation 62
                // once.
                if (Hero.level < 4 && GameObject.score >= Hero.levelTargets[Hero.level] * 800) {
                    GameCanvas.promoted = true;
                    GameCanvas.cameraTileX = 32;
                    GameObject.hero.setAnim(62, 1);
                    GameCanvas.effectObject.setAnim(13, 1);
                    GameCanvas.effectObject.posX = 64;
                    GameCanvas.effectObject.posY = 44032;
                }
            }
        }
        if (GameCanvas.screenTimer == 90 || (GameCanvas.redrawNeeded && GameCanvas.screenTimer > 90)) {
            // The rating is drawn as one glyph of fonts[1] (flag 0x1000), with the rating text
            // from strings[94+rating] below it.
            drawText(String.valueOf((char)(GameObject.rating() + 58)), 90, 99, 128, 4352);
            drawText(GameCanvas.strings[94 + GameObject.rating()], 60, 117, 128, 256);
        }
        // A promotion is applied through Hero.init once the count-up is done.
        if (GameCanvas.promoted && 90 == GameCanvas.screenTimer) {
            Hero.init();
        }
        if (GameCanvas.screenTimer % 4 == 0) {
            GameCanvas.effectObject.draw(0, 0);
        }
        if (GameObject.hero.ready) {
            GameObject.hero.setAnim(62, 2);
        }
        GameCanvas.redrawNeeded = false;
        // The timer is capped, so it stops growing on a long stay.
        if (++GameCanvas.screenTimer > 983040) {
            GameCanvas.screenTimer = 983040;
        }
        updateHud();
    }
    
    /**
     * Draws the game-over screen by phase. Phases 0..39 reveal the level line at 10, the name at
     * 20 and a last line at 30, advancing one per frame. 40 waits for a key, 50 is the continue
     * offer and 80 the option menu.
     */
    private static final void drawGameOverScreen() {
        clearScreen();
        if (GameCanvas.stateCounter == 0) {
            GameCanvas.messageText = GameCanvas.strings[70 + GameObject.randomRange(0, 5)];
        }
        if (GameCanvas.stateCounter != 50) {
            // If the hero still has hp, the screen was reached some other way and shows
            // strings[84] instead of the death text.
            if (GameObject.hero.hp > 0) {
                GameCanvas.fonts[0].setStyle(0);
                drawText(GameCanvas.strings[84], 0, 51, 128, 512);
            }
            else {
                if (GameCanvas.stateCounter >= 10) {
                    GameCanvas.fonts[0].setStyle(3);
                    final String levelText = GameCanvas.strings[85 + GameCanvas.levelIndex];
                    // Shows the part of the level text between the first and second "^^"; for
                    // "A^^B^^C" that is "B".
                    final int start = levelText.indexOf("^^") + 2;
                    drawText(levelText.substring(start, levelText.indexOf("^^", start)), 0, 40, 128, 512);
                }
                if (GameCanvas.stateCounter >= 20) {
                    GameCanvas.fonts[0].setStyle(0);
                    // Shows a three-character slice of strings[57] picked by Hero.level, then the
                    // trimmed player name.
                    drawText(new StringBuffer().append(GameCanvas.strings[57].substring(Hero.level * 3, Hero.level * 3 + 3)).append(". ").append(GameCanvas.playerName.trim()).toString(), 0, 51, 128, 512);
                }
                if (GameCanvas.stateCounter >= 30) {
                    GameCanvas.fonts[0].setStyle(2);
                    drawText(GameCanvas.strings[83], 1, 63, 128, 512);
                }
            }
        }
        if (GameCanvas.stateCounter == 80) {
            GameCanvas.fonts[0].setStyle(0);
            drawText(GameCanvas.strings[82], 33, 83, 128, 256);
            for (int i = 1; i < 3; ++i) {
                drawText(GameCanvas.strings[78 + i], 33, 83 + i * 11, 128, 256);
            }
            final int cursorY = GameCanvas.optionSelection * 11 + 83 + GameCanvas.cursorDir;
            GameCanvas.sprites[33].draw(3, 23, cursorY, false, false);
        }
        else if (GameCanvas.stateCounter == 50) {
            GameCanvas.fonts[0].setStyle(0);
            drawText(GameCanvas.strings[106], 0, 63, 128, 512);
        }
        else if (GameCanvas.stateCounter == 40) {
            GameCanvas.fonts[0].setStyle(0);
            drawText(GameCanvas.messageText, 0, 78, 128, 512);
        }
        int leftKey = -1;
        int rightKey = -1;
        // Soft-key labels follow the phase: none before 40, 46 and 47 on the continue offer,
        // otherwise only 49.
        if (GameCanvas.stateCounter < 40) {
            ++GameCanvas.stateCounter;
        }
        else if (GameCanvas.stateCounter == 50) {
            leftKey = 46;
            rightKey = 47;
        }
        else {
            rightKey = 49;
        }
        drawMenuFrame(leftKey, rightKey, GameCanvas.strings[55]);
    }
    
    private static final void drawSoundOptions() {
        clearScreen();
        GameCanvas.fonts[0].setStyle(0);
        int y = 70;
        for (int i = 0; i < 2; ++i) {
            drawText(GameCanvas.strings[39 + i], 30, y, 69, 256);
            // Each row is labelled on the left with its state from strings 44 or 45 right-aligned
            // in the same 69-pixel box.
            drawText(GameCanvas.strings[((i == 0 && GameCanvas.musicOn) || (i == 1 && GameCanvas.messagesOn)) ? 44 : 45], 30, y, 69, 768);
            y += 11;
        }
        GameCanvas.sprites[33].draw(3, 23, GameCanvas.soundSelection * 11 + 70 + GameCanvas.cursorDir, false, false);
        drawMenuFrame(48, 54, GameCanvas.strings[34]);
    }
    
    /**
     * Draws the title bar and soft-key labels shared by menu screens; -1 means no label, and a
     * null title draws no bar. The pause and debrief screens (11 and 14) use rows 8 pixels higher.
     */
    private static final void drawMenuFrame(final int leftKey, final int rightKey, final String title) {
        // The frame sprite's image is loaded on first use, because clearLevel may have released
        // it.
        if (GameCanvas.sprites[33].image == null) {
            loadImage(131);
            GameCanvas.sprites[33].load();
        }
        if (title != null) {
            if (GameCanvas.screenState == 14) {
                GameCanvas.sprites[33].draw(0, 64, 6, false, false);
            }
            else {
                GameCanvas.sprites[33].draw(0, 64, 14, false, false);
            }
            setClipRect(GameCanvas.graphics, 0, 0, 128, 160);
            GameCanvas.fonts[0].setStyle(4);
            if (GameCanvas.screenState == 14) {
                drawText(title, 0, 7, 128, 512);
            }
            else {
                drawText(title, 0, 15, 128, 512);
            }
        }
        if (leftKey != -1 || rightKey != -1) {
            GameCanvas.fonts[0].setStyle(2);
            if (GameCanvas.screenState != 11 && GameCanvas.screenState != 14) {
                GameCanvas.sprites[33].draw(1, 64, 144, false, false);
            }
            else {
                GameCanvas.sprites[33].draw(1, 64, 136, false, false);
            }
            if (leftKey != -1) {
                if (GameCanvas.screenState != 11 && GameCanvas.screenState != 14) {
                    setClipRect(GameCanvas.graphics, 0, 0, 128, 160);
                    drawText(GameCanvas.strings[leftKey], 1, 137, 127, 256);
                }
                else {
                    setClipRect(GameCanvas.graphics, 0, 0, 128, 160);
                    drawText(GameCanvas.strings[leftKey], 1, 129, 127, 256);
                }
            }
            if (rightKey != -1) {
                if (GameCanvas.screenState == 11 || GameCanvas.screenState == 14) {
                    setClipRect(GameCanvas.graphics, 0, 0, 128, 160);
                    drawText(GameCanvas.strings[rightKey], 0, 129, 128, 768);
                    return;
                }
                setClipRect(GameCanvas.graphics, 0, 0, 128, 160);
                drawText(GameCanvas.strings[rightKey], 0, 137, 128, 768);
            }
        }
    }
    
    /**
     * Draws the level map: the chapter background, the level description, a marker blinking on a
     * 6-frame cycle and the two linked markers. The background is loaded once, after freeing all
     * level data.
     */
    public final void drawLevelMap() {
        if (GameCanvas.redrawNeeded) {
            clearScreen();
        }
        if (GameCanvas.backgroundImage == null) {
            GameCanvas.logoImage = null;
            clearLevel(true);
            try {
                GameCanvas.backgroundImage = Image.createImage(new StringBuffer().append("/bmap").append(GameCanvas.levelChapters[GameCanvas.levelIndex] - 1).append(".png").toString());
            }
            catch (Exception ex) {
                return;
            }
            // The map music starts only when the background is first loaded.
            playSound(6);
        }
        GameCanvas.graphics.drawImage(GameCanvas.backgroundImage, 0, 26, 20);
        if (GameCanvas.redrawNeeded) {
            GameCanvas.fonts[0].setStyle(0);
            drawText(GameCanvas.strings[85 + GameCanvas.levelIndex], 0, 86, 128, 512);
            drawMenuFrame(48, 49, new StringBuffer().append(GameCanvas.strings[42]).append("  ").append(GameCanvas.levelChapters[GameCanvas.levelIndex]).toString());
        }
        if (GameCanvas.frameCounter % 6 < 3) {
            GameCanvas.sprites[33].draw(5, GameCanvas.markerPositions[GameCanvas.levelIndex * 2], GameCanvas.markerPositions[GameCanvas.levelIndex * 2 + 1], false, false);
        }
        GameCanvas.sprites[33].draw(10, GameCanvas.markerPositions[GameCanvas.markerPairs[GameCanvas.levelIndex * 2] * 2], GameCanvas.markerPositions[GameCanvas.markerPairs[GameCanvas.levelIndex * 2] * 2 + 1], false, false);
        GameCanvas.sprites[33].draw(10, GameCanvas.markerPositions[GameCanvas.markerPairs[GameCanvas.levelIndex * 2 + 1] * 2], GameCanvas.markerPositions[GameCanvas.markerPairs[GameCanvas.levelIndex * 2 + 1] * 2 + 1], false, false);
    }
    
    // Draws text with '^' line breaks and word wrap; returns the final y in the high 16 bits and the right edge in the low bits.
    public static final int drawText(final String text, final int x, int y, final int width, final int flags) {
        // A null text draws nothing and returns y unchanged, without the width part.
        if (text == null) {
            return y;
        }
        final int length = text.length();
        int lineStart = 0;
        int pos = 0;
        int caretCount = 0;
        // Rows at or beyond this bottom count as cut for the paragraph tracking below (136 on text
        // screen 6, else 120).
        final int clipBottom = (GameCanvas.screenState == 6) ? 136 : 120;
        boolean lineVisible = false;
        Graphics target = GameCanvas.graphics;
        // Flag 0x100000 draws into the off-screen level-9 image.
        if ((flags & 0x100000) != 0x0) {
            target = GameCanvas.cutsceneGraphics;
        }
        // Bits 0xF000 pick fonts[1] (any non-zero value) with 6-pixel lines, otherwise fonts[0]
        // with 8-pixel lines. Bits 0xF00 choose alignment: 768 right, 512 centre, anything else
        // left.
        final int fontType = flags & 0xF000;
        final int align = flags & 0xF00;
        final int lineHeight = (fontType == 0) ? 8 : 6;
        int maxWidth = 0;
        while (lineStart < length) {
            int lineWidth = 0;
            int breakPos = pos + 1;
            int breakWidth = 0;
            while (pos < length) {
                final char ch = text.charAt(pos);
                if (ch == '^') {
                    ++pos;
                    break;
                }
                byte charWidth;
                if (fontType == 0) {
                    // Measuring pass: each glyph adds its width plus 1 pixel of spacing, and
                    // characters with no glyph count 2.
                    if (ch >= '!' && ch <= '~') {
                        charWidth = GameCanvas.fontWidths[(ch - 33 << 2) + 2];
                    }
                    else if (ch >= '\u00bf' && ch <= '\u00ff') {
                        charWidth = GameCanvas.fontWidths[(GameCanvas.charMapHigh[ch - 191] + 30 << 2) + 2];
                    }
                    else {
                        charWidth = 2;
                    }
                }
                else if (ch >= '+' && ch <= '>') {
                    charWidth = GameCanvas.fontWidthsB[(ch - 43 << 2) + 2];
                }
                else {
                    charWidth = 2;
                }
                // The last space or '.' that fit becomes the wrap point. For a space the width up
                // to the space is kept; for a '.' the width includes it.
                if ((lineWidth += charWidth) <= width) {
                    if (ch == ' ') {
                        breakPos = pos;
                        breakWidth = lineWidth - 2;
                    }
                    else if (ch == '.') {
                        breakPos = pos;
                        breakWidth = lineWidth;
                    }
                    ++lineWidth;
                    ++pos;
                    continue;
                }
                // On overflow the line ends at the last wrap point, and the next line starts after
                // it.
                pos = breakPos;
                if (breakPos > 0) {
                    ++pos;
                }
                if (breakWidth > 0) {
                    lineWidth = breakWidth;
                }
                break;
            }
            // Lines more than one line height off either screen edge are skipped but still move y,
            // so the result counts every line.
            if (y >= -lineHeight && y <= 160 + lineHeight) {
                int drawX = x;
                if (align == 768) {
                    drawX += width - lineWidth;
                }
                else if (align == 512) {
                    drawX += (width - lineWidth) / 2;
                }
                for (int k = lineStart; k < pos; ++k) {
                    int code = text.charAt(k);
                    // A '^' ends the line. caretCount remembers it, so the next line can tell
                    // whether the break was single or double ("^^", a paragraph end).
                    if (code == 94) {
                        ++caretCount;
                        break;
                    }
                    // Starting a new paragraph line: if the previous paragraph began in view but
                    // this line crosses the clip bottom, textClipped is set.
                    if (caretCount == 1) {
                        if (lineVisible && !GameCanvas.textClipped && y + 8 > clipBottom) {
                            GameCanvas.textClipped = true;
                        }
                        lineVisible = false;
                    }
                    if (caretCount > 1 && y + 8 <= clipBottom) {
                        lineVisible = true;
                    }
                    caretCount = 0;
                    if (fontType == 0) {
                        // Drawing pass: '!'..'~' map to glyphs 0..93, character 161 to glyph 117,
                        // and 191..255 through charMapHigh. Others just move 3 pixels, matching
                        // the 2+1 of the measuring pass.
                        if (code < 128) {
                            if (code < 33 || code > 126) {
                                drawX += 3;
                                continue;
                            }
                            code -= 33;
                        }
                        else if (code == 161) {
                            code = 117;
                        }
                        else {
                            if (code < 191 || code > 255) {
                                drawX += 3;
                                continue;
                            }
                            code = GameCanvas.charMapHigh[code - 191] + 30;
                        }
                    }
                    else {
                        // fonts[1] only has '+' through '>' (glyphs 0..19); other characters move
                        // 2 pixels.
                        if (code < 43 || code > 62) {
                            drawX += 2;
                            continue;
                        }
                        code -= 43;
                    }
                    final int glyph = code << 2;
                    // Glyphs are drawn only from y 0 down and from x 0 right, so a partly
                    // off-screen line loses those glyphs instead of drawing out of bounds.
                    if (y >= 0) {
                        if (fontType == 0) {
                            if (drawX >= 0) {
                                GameCanvas.fonts[0].drawChar(glyph >> 2, drawX, y, target);
                            }
                            drawX += GameCanvas.fontWidths[glyph + 2] + 1;
                        }
                        else {
                            if (drawX >= 0) {
                                GameCanvas.fonts[1].drawChar(glyph >> 2, drawX, y, target);
                            }
                            drawX += GameCanvas.fontWidthsB[glyph + 2] + 1;
                        }
                    }
                }
            }
            lineStart = pos;
            y += lineHeight;
            // After a double break that still fits, the y of the next paragraph is recorded for
            // the level-9 scroll.
            if (caretCount > 1 && y <= clipBottom) {
                GameCanvas.lastParagraphY = y;
            }
            maxWidth = ((maxWidth < lineWidth) ? lineWidth : maxWidth);
        }
        // For example, two lines of fonts[0] from y 10 at x 0 with a widest line of 50 pixels
        // return (26<<16)|50.
        return y << 16 | x + maxWidth;
    }
    
    /**
     * Redraws changed parts of the bottom HUD strip and the overlays drawn with it. Each value is
     * compared with the one last drawn, so most frames draw little. The whole HUD is skipped on
     * level 9 or once the letterbox has pushed it away (step 5).
     */
    public static final void updateHud() {
        if (GameCanvas.levelIndex != 9 && GameCanvas.transitionStep < 5) {
            int offset = 0;
            if (GameCanvas.transitionStep > 0) {
                GameCanvas.redrawFlags = 3;
                // The strip slides down by 6 pixels per letterbox step and redraws fully while
                // doing so.
                offset = GameCanvas.transitionStep * 24 / 4;
            }
            setClipRect(GameCanvas.graphics, 0, 0, 128, 160);
            GameCanvas.graphics.setColor(0);
            // A full redraw clears the strip, forces the health bar, and leaves the value-1
            // request for the weapon area further down.
            if (GameCanvas.redrawFlags >= 2) {
                GameCanvas.redrawFlags -= 2;
                GameCanvas.graphics.fillRect(0, 136, 128, 24);
                GameCanvas.lastHp = -1;
                GameCanvas.fonts[0].setStyle(2);
                drawText(new StringBuffer().append(GameCanvas.strings[57].substring(Hero.level * 3, Hero.level * 3 + 3)).append(". ").append(GameCanvas.playerName.trim()).toString(), 2, 152 + offset, 128, 256);
            }
            if (GameCanvas.flashTimer > 0) {
                GameCanvas.lastHp = -1;
                --GameCanvas.flashTimer;
            }
            // With a boss present the bar shows the boss's hp instead of the hero's.
            final int hp = (GameObject.boss == null) ? GameObject.hero.hp : GameObject.boss.hp;
            if (GameCanvas.lastHp != hp) {
                drawHealthBar(22, 142);
                GameCanvas.lastHp = hp;
                GameCanvas.sprites[28].draw((GameCanvas.flashTimer > 0) ? 4 : 3, 2, 140 + offset, false, false);
                setClipRect(GameCanvas.graphics, 0, 0, 128, 160);
                GameCanvas.graphics.setColor(0);
            }
            // Changing weapon attaches effect object 16 or 17 to the hero for weapons 1 and 2,
            // removes it for weapon 0, and asks for the weapon area to be redrawn.
            if (GameCanvas.lastWeapon != GameObject.weapon) {
                GameCanvas.redrawFlags = 1;
                GameCanvas.lastWeapon = GameObject.weapon;
                if (GameCanvas.lastWeapon == 1) {
                    GameObject.hero.weaponEffect = new GameObject(16, 0);
                }
                else if (GameCanvas.lastWeapon == 2) {
                    GameObject.hero.weaponEffect = new GameObject(17, 0);
                }
                else {
                    GameObject.hero.weaponEffect = null;
                }
            }
            if (GameCanvas.redrawFlags == 1) {
                GameCanvas.redrawFlags = 0;
                GameCanvas.lastHudValue = -1;
                GameCanvas.lastLives = -1;
                GameCanvas.lastScore = -1;
                if (GameObject.boss == null) {
                    GameCanvas.graphics.fillRect(62, 136, 100, 24);
                    GameCanvas.sprites[28].draw(GameCanvas.lastWeapon, 62, 136 + offset, false, false);
                    setClipRect(GameCanvas.graphics, 0, 0, 128, 160);
                    GameCanvas.graphics.setColor(0);
                }
            }
            // A score change also checks the next Hero.levelTargets threshold (target*800).
            // Reaching it raises Hero.level, plays sound 9 and re-runs Hero.init.
            if (GameCanvas.lastScore != GameObject.score) {
                if (Hero.level < 4 && GameObject.score >= Hero.levelTargets[Hero.level] * 800) {
                    ++Hero.level;
                    playSound(9);
                    Hero.init();
                }
                GameCanvas.lastScore = GameObject.score;
                drawHudText(GameCanvas.strings[101], 41, 152 + offset, 45, 770);
                drawHudText(Integer.toString(GameCanvas.lastScore), 91, 152 + offset, 128, 256);
                GameCanvas.graphics.fillRect(0, 152 + offset, 37, 9);
                GameCanvas.fonts[0].setStyle(2);
                drawText(new StringBuffer().append(GameCanvas.strings[57].substring(Hero.level * 3, Hero.level * 3 + 3)).append(". ").append(GameCanvas.playerName.trim()).toString(), 2, 152 + offset, 128, 256);
            }
            // During a boss fight the weapon area shows one item per GameObject.charges, 5 pixels
            // apart.
            if (GameObject.boss != null) {
                if (GameCanvas.lastHudValue != GameObject.charges) {
                    GameCanvas.lastHudValue = GameObject.charges;
                    GameCanvas.graphics.fillRect(62, 136, 74, 13);
                    for (int i = 0; i < GameCanvas.lastHudValue; ++i) {
                        GameCanvas.sprites[28].draw(6, 62 + 5 * i + 6, 136 + offset, false, false);
                    }
                }
            }
            else {
                // With no ammo and no reload running, a reload of 6 starts after 40 idle frames.
                if (GameObject.hero.ammo == 0 && GameObject.hero.reloadTimer <= 0) {
                    ++GameCanvas.idleTimer;
                    if (GameCanvas.idleTimer >= 40) {
                        GameCanvas.idleTimer = 0;
                        GameObject.hero.reloadTimer = 6;
                    }
                }
                // Weapon 0 packs the reload count and ammo+1 into one value. For example, ammo 2
                // and reload 30 give 30+(3<<9) = 1566, shown as "30/2"; weapons 1 and 2 show ammoA
                // or ammoB as a plain number.
                final int[] values = { GameObject.hero.reloadTimer + (GameObject.hero.ammo + 1 << 9), GameObject.ammoA, GameObject.ammoB };
                GameCanvas.hudValue = values[GameCanvas.lastWeapon & 0xFF];
                if (GameCanvas.lastLives != GameObject.hero.lives) {
                    if (GameObject.hero.lives < 0) {
                        GameObject.hero.lives = 0;
                    }
                    GameCanvas.lastLives = GameObject.hero.lives;
                    // Lives are clamped at 0. Zero is drawn in style 1, other values in style 5.
                    drawHudText(Integer.toString(GameCanvas.lastLives), 119, 141 + offset, 22, (GameCanvas.lastLives == 0) ? 1 : 261);
                }
                if (GameCanvas.hudValue != GameCanvas.lastHudValue) {
                    final int clips = GameCanvas.hudValue >> 9;
                    drawHudText(new StringBuffer().append(Integer.toString(GameCanvas.hudValue & 0x1FF)).append((clips == 0) ? "" : new StringBuffer().append("/").append(Integer.toString(clips - 1)).toString()).toString(), (GameObject.weapon != 1) ? 85 : 88, 141 + offset, (GameObject.weapon != 1) ? 22 : 19, (((GameCanvas.hudValue & 0x1FF) == 0) ? 1 : 5) + 256);
                    GameCanvas.lastHudValue = GameCanvas.hudValue;
                    // When the shown count of weapon 1 or 2 reaches 0, the hero's emptyWeapon is
                    // called.
                    if ((GameCanvas.hudValue & 0x1FF) == 0 && GameCanvas.lastWeapon != 0) {
                        GameObject.hero.emptyWeapon();
                    }
                }
                // While the hero plays animation 62 in its first 25 hurt frames, the weapon area
                // is blanked on 2 of every 4 frames.
                if (GameObject.hero.animId == 62 && GameObject.hero.hurtTimer < 25 && GameObject.hero.hurtTimer % 4 >= 2) {
                    GameCanvas.graphics.fillRect(60, 136 + offset, 100, 13 - offset);
                }
                if (GameCanvas.blinkTimer > 0) {
                    if (GameCanvas.blinkTimer % 4 >= 2) {
                        GameCanvas.graphics.fillRect(85, 141 + offset, 22, 11);
                        GameCanvas.lastHudValue = -1;
                    }
                    --GameCanvas.blinkTimer;
                }
            }
            // A new kill chain above 1 shows banner animation killChain/2-1. A chain of 16 is
            // folded back to 15, so later kills show animation 10 instead of growing.
            if (GameObject.killChain > 1 && GameObject.shownChain != GameObject.killChain) {
                GameCanvas.effectObject.posX = 27648;
                GameCanvas.effectObject.posY = 6912;
                if (GameObject.shownChain == 15 && GameObject.killChain == 16) {
                    GameCanvas.effectObject.setAnim(10, 1);
                    GameObject.killChain = 15;
                }
                else {
                    GameCanvas.effectObject.setAnim(GameObject.killChain / 2 - 1, 1);
                    GameObject.shownChain = GameObject.killChain;
                    if (GameObject.killChain == 16) {
                        GameObject.killChain = 15;
                        GameObject.shownChain = 15;
                    }
                }
            }
            if (!GameCanvas.effectObject.ready) {
                GameCanvas.effectObject.draw(0, 0);
                // When a banner ends on a chain where killChain%6 is 4, a follow-up banner
                // 8+killChain/6 plays. For example, a chain of 10 follows with 9.
                if (GameCanvas.effectObject.ready && GameObject.killChain > 0 && GameCanvas.effectObject.animId < 8 && GameObject.killChain % 6 == 4) {
                    GameCanvas.effectObject.setAnim(8 + GameObject.killChain / 6, 1);
                }
            }
            // A one-pixel separator line is drawn at the top of the strip, clipped to that row.
            GameCanvas.graphics.setColor(2190162);
            setClipRect(GameCanvas.graphics, 0, 149 + offset, 128, 1);
            GameCanvas.graphics.drawLine(0, 149 + offset, 128, 149 + offset);
            if (GameCanvas.borderFlash > 0) {
                if (GameCanvas.borderFlash % 2 == 1) {
                    GameCanvas.graphics.setColor(GameCanvas.flashColor);
                    setClipRect(GameCanvas.graphics, 0, 0, 128, 160);
                    GameCanvas.graphics.drawRect(0, 16, 127, 119);
                }
                --GameCanvas.borderFlash;
            }
        }
    }
    
    private static final void drawHudText(final String text, final int x, final int y, final int width, final int flags) {
        // Clears a 9-pixel box behind the text first, since these values are drawn over their
        // previous value.
        GameCanvas.graphics.fillRect(x, y - 1, width, 9);
        if ((flags & 0x1000) != 0x0) {
            GameCanvas.fonts[1].setStyle(flags & 0xFF);
        }
        else {
            GameCanvas.fonts[0].setStyle(flags & 0xFF);
        }
        drawText(text, x, y, width, flags);
    }
    
    /**
     * Draws a bar of 3-pixel segments every 4 pixels, one per 4 hp rounded up, over a background
     * as wide as max hp. For example, hero hp 10 of 40 gives 3 segments in the lowest of the three
     * colours.
     */
    private static final void drawHealthBar(int x, final int y) {
        final int offset = GameCanvas.transitionStep * 24 / 4;
        int maxHp;
        int hp;
        if (GameObject.boss != null) {
            maxHp = 40;
            // Boss hp is scaled to 40 pixels from 100, and any hp left shows at least one point.
            if ((hp = GameObject.boss.hp * 40 / 100) == 0 && GameObject.boss.hp != 0) {
                hp = 1;
            }
        }
        else {
            maxHp = GameObject.hero.maxHp;
            hp = GameObject.hero.hp;
        }
        // Fresh damage starts a border flash as long as the HUD flash, if none is running.
        if (GameCanvas.flashTimer > 0 && GameCanvas.borderFlash == 0) {
            GameCanvas.borderFlash = GameCanvas.flashTimer;
            GameCanvas.flashColor = 16724497;
        }
        GameCanvas.graphics.setColor(1781280);
        setClipRect(GameCanvas.graphics, x, y + offset, maxHp, 4);
        GameCanvas.graphics.fillRect(x, y + offset, maxHp, 4);
        if (hp > 0) {
            int color;
            if (hp <= maxHp >> 2) {
                color = 16724497;
            }
            else if (hp <= maxHp >> 1) {
                color = 16777010;
            }
            else {
                color = 5755904;
            }
            GameCanvas.graphics.setColor(color);
            final int segments = hp / 4 + ((hp % 4 == 0) ? 0 : 1);
            for (int i = 0; i < segments; ++i) {
                GameCanvas.graphics.fillRect(x, y + offset, 3, 4);
                x += 4;
            }
        }
    }
    
    // Expands IMA ADPCM blocks into an 8-bit unsigned mono WAV file.
    static final byte[] decodeAdpcm(final byte[] source) {
        // The source is walked as a RIFF file: pos starts at the size field at offset 16 and jumps
        // over two chunks, ending at the third chunk's size field.
        int chunkSize = 0;
        int pos = 16;
        for (int i = 0; i < 2; ++i) {
            pos += (source[pos] & 0xFF | (source[pos + 1] & 0xFF) << 8 | ((source[pos + 2] & 0xFF) << 16 | (source[pos + 3] & 0xFF) << 24)) + 8;
        }
        // Skipping that size field puts pos on the first ADPCM block.
        pos += 4;
        int offset = 8;
        // A second walk from the same start reads the size of the third chunk, which holds the
        // blocks.
        for (int i = 0; i < 3; ++i) {
            offset += chunkSize + 8;
            chunkSize = (source[offset] & 0xFF | (source[offset + 1] & 0xFF) << 8 | ((source[offset + 2] & 0xFF) << 16 | (source[offset + 3] & 0xFF) << 24));
        }
        // Each 256-byte block is a 4-byte header (16-bit first sample, step index) and 252 bytes
        // of 4-bit codes. It yields 1+504 = 505 output bytes, hence dataSize.
        final int blocks = chunkSize >> 8;
        final int dataSize = 505 * blocks;
        int fileSize = dataSize + 44;
        final byte[] wav = new byte[fileSize];
        System.arraycopy(GameCanvas.riffChunkId, 0, wav, 0, 4);
        // The RIFF size field counts the file minus its first 8 bytes.
        fileSize -= 8;
        wav[4] = (byte)(fileSize & 0xFF);
        wav[5] = (byte)(fileSize >> 8 & 0xFF);
        wav[6] = (byte)(fileSize >> 16 & 0xFF);
        wav[7] = (byte)(fileSize >> 24 & 0xFF);
        System.arraycopy(GameCanvas.waveFormatTag, 0, wav, 8, 4);
        System.arraycopy(GameCanvas.fmtChunkId, 0, wav, 12, 4);
        System.arraycopy(GameCanvas.fmtChunkSize, 0, wav, 16, 4);
        System.arraycopy(GameCanvas.audioFormat, 0, wav, 20, 2);
        System.arraycopy(GameCanvas.channelCount, 0, wav, 22, 2);
        System.arraycopy(GameCanvas.sampleRate, 0, wav, 24, 4);
        System.arraycopy(GameCanvas.byteRate, 0, wav, 28, 4);
        System.arraycopy(GameCanvas.blockAlign, 0, wav, 32, 2);
        System.arraycopy(GameCanvas.bitsPerSample, 0, wav, 34, 2);
        System.arraycopy(GameCanvas.dataChunkId, 0, wav, 36, 4);
        wav[40] = (byte)(dataSize & 0xFF);
        wav[41] = (byte)(dataSize >> 8 & 0xFF);
        wav[42] = (byte)(dataSize >> 16 & 0xFF);
        wav[43] = (byte)(dataSize >> 24 & 0xFF);
        int out = 44;
        for (int block = 0; block < blocks; ++block) {
            // The first sample of a block is little-endian; the step index is the third header
            // byte.
            int sample = source[pos] & 0xFF | (source[pos + 1] & 0xFF) << 8;
            int index = source[pos + 2];
            wav[out] = (byte)(sample >>> 8);
            // Keeping the high byte of a 16-bit sample and flipping its top bit converts it to an
            // unsigned 8-bit value; each decoded sample is written the same way.
            wav[out] = (byte)(wav[out] & 0x7F | ~wav[out] & 0x80);
            ++out;
            pos += 4;
            boolean lowNibble = false;
            byte packed = 0;
            short step = GameCanvas.adpcmStepTable[index];
            // Each of the 252 data bytes gives two codes, high nibble first.
            for (int n = 504; n > 0; --n) {
                int nibble;
                if (lowNibble) {
                    nibble = (packed & 0xF);
                }
                else {
                    packed = source[pos++];
                    nibble = (packed >> 4 & 0xF);
                }
                lowNibble = !lowNibble;
                // The step index changes by the table value for the code and is clamped to 0..88.
                if ((index += GameCanvas.adpcmIndexTable[nibble]) < 0) {
                    index = 0;
                }
                if (index > 88) {
                    index = 88;
                }
                final int sign = nibble & 0x8;
                final int magnitude = nibble & 0x7;
                // The difference is built from the old step: step/8, plus step for bit 4, step/2
                // for bit 2 and step/4 for bit 1, then added or subtracted by bit 8. The new step
                // is fetched only afterwards.
                int diff = step >> 3;
                if ((magnitude & 0x4) != 0x0) {
                    diff += step;
                }
                if ((magnitude & 0x2) != 0x0) {
                    diff += step >> 1;
                }
                if ((magnitude & 0x1) != 0x0) {
                    diff += step >> 2;
                }
                if (sign != 0) {
                    sample -= diff;
                }
                else {
                    sample += diff;
                }
                step = GameCanvas.adpcmStepTable[index];
                wav[out] = (byte)(sample >>> 8);
                wav[out] = (byte)(wav[out] & 0x7F | ~wav[out] & 0x80);
                ++out;
            }
        }
        return wav;
    }
    
    /**
     * Stops the current sound when a player reports end of media or an error, freeing the priority
     * so lower sounds can play again.
     */
    public final void playerUpdate(final Player player, final String event, final Object data) {
        try {
            if (event.equals("endOfMedia") || event.equals("error")) {
                stopSound(GameCanvas.currentSound);
            }
        }
        catch (Exception ex) {}
    }
    
    /**
     * With -1, reads /sound.bin once and returns null. Its first 5 chunks are decoded to WAV and
     * realized into players[0..4]; the other 7 are kept as MIDI bytes. Ids 0..4 return their ready
     * player, and ids 5 and up create a new MIDI player in slot 5.
     */
    private static final Player preparePlayer(final int sound) {
        ByteArrayInputStream stream = null;
        Player player;
        try {
            if (sound >= 5) {
                stream = new ByteArrayInputStream(GameCanvas.midiData[sound - 5]);
                GameCanvas.players[5] = Manager.createPlayer(stream, "audio/midi");
                stream.close();
                GameCanvas.players[5].realize();
                while (GameCanvas.players[5].getState() != Player.REALIZED) {
                    Thread.yield();
                }
                player = GameCanvas.players[5];
            }
            else if (sound > -1) {
                player = GameCanvas.players[sound];
            }
            else {
                openResource("/sound.bin", 0);
                GameCanvas.players = new Player[6];
                GameCanvas.midiData = new byte[7][];
                int offset = 0;
                GameCanvas.chunkLength = 0;
                for (int i = 0; i < 12; ++i) {
                    offset += GameCanvas.chunkLength;
                    // Index entries are cumulative end offsets, so each chunk's length is its end
                    // minus the previous end.
                    GameCanvas.chunkLength = readU16(GameCanvas.indexBytes, i * 2) - offset;
                    if (i < 5) {
                        final byte[] adpcm = new byte[GameCanvas.chunkLength];
                        GameCanvas.resourceStream.readFully(adpcm);
                        final byte[] wav = decodeAdpcm(adpcm);
                        stream = new ByteArrayInputStream(wav);
                        GameCanvas.players[i] = Manager.createPlayer(stream, "audio/x-wav");
                        stream.close();
                        GameCanvas.players[i].realize();
                        while (GameCanvas.players[i].getState() != Player.REALIZED) {
                            Thread.yield();
                        }
                    }
                    else {
                        GameCanvas.midiData[i - 5] = new byte[GameCanvas.chunkLength];
                        GameCanvas.resourceStream.readFully(GameCanvas.midiData[i - 5]);
                    }
                }
                closeResource();
                player = null;
            }
        }
        catch (Exception ex) {
            try {
                if (stream != null) {
                    stream.close();
                }
                if (GameCanvas.resourceStream != null) {
                    closeResource();
                }
            }
            catch (Exception ex2) {}
            player = null;
        }
        collectGarbage();
        return player;
    }
    
    public static final void playSound(final int sound) {
        // A sound starts only if music is on and its id is above the one playing. For example,
        // while 8 plays, 11 replaces it but 6 is ignored.
        if (GameCanvas.musicOn && sound > GameCanvas.currentSound) {
            try {
                stopSound(GameCanvas.currentSound);
                final Player player = preparePlayer(sound);
                if (player != null) {
                    player.addPlayerListener(BIA.canvas);
                    player.start();
                    GameCanvas.currentSound = sound;
                }
            }
            catch (Exception ex) {
                // If starting throws, the slot is stopped and the priority is reset.
                stopSound(sound);
                GameCanvas.currentSound = -1;
            }
        }
    }
    
    /**
     * Stops and releases a player, waiting through each state change. Every id of 5 or more maps
     * to the MIDI slot, which is closed and dropped; WAV players stay realized for reuse. Negative
     * ids and empty slots are ignored.
     */
    public static final void stopSound(int sound) {
        if (sound >= 5) {
            sound = 5;
        }
        if (sound >= 0 && GameCanvas.players != null && GameCanvas.players[sound] != null) {
            try {
                GameCanvas.players[sound].removePlayerListener(BIA.canvas);
                try {
                    if (GameCanvas.players[sound].getState() == Player.STARTED) {
                        GameCanvas.players[sound].stop();
                        while (GameCanvas.players[sound].getState() != Player.PREFETCHED) {
                            Thread.yield();
                        }
                    }
                    if (GameCanvas.players[sound].getState() == Player.PREFETCHED) {
                        GameCanvas.players[sound].deallocate();
                        while (GameCanvas.players[sound].getState() != Player.REALIZED) {
                            Thread.yield();
                        }
                    }
                }
                catch (MediaException ex) {}
                if (sound == 5) {
                    GameCanvas.players[5].close();
                    while (GameCanvas.players[5].getState() != Player.CLOSED) {
                        Thread.yield();
                    }
                    GameCanvas.players[5] = null;
                }
                GameCanvas.currentSound = -1;
            }
            catch (Exception ex2) {}
        }
    }
    
    /**
     * Tests whether a fixed object's bounds overlap the 128x120 view widened by 12 pixels on each
     * side. An unspawned object is placed by its stored record position, a live one by its 8.8
     * position; the bound offsets at +9..+12 are in 2-pixel units.
     */
    public static final boolean isInView(final int index) {
        final int offset = GameCanvas.objectOffsets[index];
        int x;
        int y;
        if (GameCanvas.objects[index] == null) {
            x = readU16(GameCanvas.sceneData, offset + 5);
            y = readU16(GameCanvas.sceneData, offset + 7);
        }
        else {
            x = GameCanvas.objects[index].posX >> 8;
            y = GameCanvas.objects[index].posY >> 8;
        }
        if (x + (GameCanvas.sceneData[offset + 9] << 1) <= (GameObject.cameraX >> 8) + 128 + 12 && y + (GameCanvas.sceneData[offset + 10] << 1) <= (GameObject.cameraY >> 8) + 120 + 12 && x + (GameCanvas.sceneData[offset + 11] << 1) >= (GameObject.cameraX >> 8) - 12 && y + (GameCanvas.sceneData[offset + 12] << 1) >= (GameObject.cameraY >> 8) - 12) {
            return true;
        }
        return false;
    }
    
    /**
     * Play-frame core: rebuilds drawList from the objects, runs scripts and updates, draws the map
     * with shake, sorts and draws objects, overlays, HUD, messages and letterbox, and advances
     * game over and the level-9 scroll. Camera changes made here for shake are undone before it
     * returns.
     */
    public final void updateObjects() {
        int layer = 1;
        int deferredCount = 0;
        GameCanvas.drawCount = 0;
        for (int n = 0; n < GameCanvas.objects.length; ++n) {
            GameObject obj = GameCanvas.objects[n];
            if (n < GameCanvas.fixedObjectCount) {
                if (obj == null) {
                    final byte flags = GameCanvas.sceneData[GameCanvas.objectOffsets[n] + 3];
                    // An absent fixed object spawns when its record flag 0x8 is set and either
                    // flag 0x4 is set or it is in view.
                    if ((flags & 0x8) != 0x0 && ((flags & 0x4) != 0x0 || isInView(n))) {
                        obj = spawnObject(n);
                    }
                }
                else if (!obj.active || (!obj.persistent && !isInView(n))) {
                    obj.storeState();
                    obj.release();
                    obj = null;
                }
            }
            else if (obj != null && !obj.active) {
                obj.release();
                obj = null;
            }
            // At the first run-time slot, deferred objects are appended in the order they were
            // found and the remaining band starts are set, so layerStarts[6] marks where run-time
            // objects begin.
            if (n == GameCanvas.fixedObjectCount) {
                for (int k = 1; k <= deferredCount; ++k) {
                    GameCanvas.drawList[GameCanvas.drawCount++] = GameCanvas.drawList[GameCanvas.fixedObjectCount + 30 - k];
                }
                while (layer < GameCanvas.layerBounds.length) {
                    GameCanvas.layerStarts[layer++] = GameCanvas.drawCount;
                }
            }
            if (obj != null) {
                if (n < GameCanvas.fixedObjectCount) {
                    // Fixed objects come in rising type order in the scene, so each band start is
                    // the drawList length when the first object at or above its threshold is met.
                    for (int k = layer; k < GameCanvas.layerBounds.length - 1 && obj.type >= GameCanvas.layerBounds[k]; ++k) {
                        GameCanvas.layerStarts[k] = GameCanvas.drawCount;
                        layer = k + 1;
                    }
                    // Deferred type-1 objects are parked at the top of drawList, counting down
                    // from index fixedObjectCount+29, and moved after the other fixed objects in
                    // update order.
                    if (obj.type == 1 && obj.deferred) {
                        ++deferredCount;
                        GameCanvas.drawList[GameCanvas.fixedObjectCount + 30 - deferredCount] = obj;
                        continue;
                    }
                }
                GameCanvas.drawList[GameCanvas.drawCount++] = obj;
            }
        }
        GameObject.stepFlag = false;
        // While a scene has control, only focusObject's script advances the story.
        if (!GameCanvas.canMove && GameCanvas.focusObject != null) {
            GameCanvas.focusObject.runScript();
        }
        for (int n = 0; n < GameCanvas.drawCount; ++n) {
            final GameObject obj = GameCanvas.drawList[n];
            if (obj.hurtTimer > 0) {
                --obj.hurtTimer;
            }
            // Type 10 runs its script even while a scene has control. A type-12 object in state 1
            // shakes the camera and plays sound 4 instead of updating. Pausing stops every other
            // update.
            if ((GameCanvas.canMove && obj.scripted) || obj.type == 10) {
                obj.runScript();
            }
            else if (obj.type == 12 && obj.state == 1 && !GameCanvas.paused) {
                GameCanvas.shakeY = 4;
                playSound(4);
            }
            else if (!GameCanvas.paused) {
                GameCanvas.drawList[n].update();
            }
        }
        if (GameCanvas.canMove) {
            GameObject.reset(false);
        }
        boolean showPointer = false;
        // The off-screen pointer blinks 4 frames in 8. It shows only while the tracked object has
        // not arrived, is outside the view, the hero's findObstacle check over the view returns
        // null, and play is free on levels 0..8.
        if ((GameCanvas.frameCounter & 0x4) == 0x0 && GameObject.trackedIndex != -1 && !GameCanvas.objects[GameObject.trackedIndex].arrived && (GameCanvas.objects[GameObject.trackedIndex].posX > GameObject.viewRight || GameCanvas.objects[GameObject.trackedIndex].posY > GameObject.viewBottom || GameCanvas.objects[GameObject.trackedIndex].posX < GameObject.cameraX || GameCanvas.objects[GameObject.trackedIndex].posY < GameObject.cameraY) && GameObject.hero.findObstacle(GameObject.cameraX - GameObject.hero.posX, GameObject.cameraY - GameObject.hero.posY, GameObject.viewRight - GameObject.hero.posX, GameObject.viewBottom - GameObject.hero.posY) == null && GameCanvas.canMove && GameCanvas.levelIndex < 9) {
            showPointer = true;
        }
        final int savedCameraY = GameObject.cameraY;
        final int savedCameraX = GameObject.cameraX;
        if (GameCanvas.shakeY > 0) {
            // Shake offset alternates and shrinks. For shakeY from 4 down to 1 it is -7, +5, -3,
            // +1 pixels; the camera stays clamped to the map minus the 120x128 view.
            GameObject.cameraY += ((GameCanvas.shakeY << 1) - 1) * (((GameCanvas.shakeY & 0x1) << 1) - 1) << 8;
            GameObject.cameraY = GameObject.clamp(GameObject.cameraY, 0, GameCanvas.mapFixedH - 30720);
        }
        if (GameCanvas.shakeX > 0) {
            GameObject.cameraX += ((GameCanvas.shakeX << 1) - 1) * (((GameCanvas.shakeX & 0x1) << 1) - 1) << 8;
            GameObject.cameraX = GameObject.clamp(GameObject.cameraX, 0, GameCanvas.mapFixedW - 32768);
        }
        updateCamera(GameObject.cameraX >> 8, GameObject.cameraY >> 8);
        if (GameObject.boss == null && GameCanvas.levelIndex < 9 && (GameCanvas.focusObject == null || GameCanvas.focusObject.animId != 1)) {
            GameCanvas.sprites[10].draw(2 + GameCanvas.frameCounter % 3, GameObject.hero.posX - GameObject.cameraX >> 8, GameObject.hero.posY - GameObject.cameraY + 4096 >> 8, false, false);
        }
        // Run-time objects of type 9 get item 0 of sprite 10 drawn 16 pixels below their depth
        // position.
        for (int n = GameCanvas.layerStarts[6]; n < GameCanvas.drawCount; ++n) {
            if (GameCanvas.drawList[n].type == 9) {
                GameCanvas.sprites[10].draw(0, GameCanvas.drawList[n].posX - GameObject.cameraX >> 8, GameCanvas.drawList[n].posY + GameCanvas.drawList[n].depthOffset - GameObject.cameraY + 4096 >> 8, false, false);
            }
        }
        // Sorted just before drawing, so objects lower on screen are drawn over those above.
        this.sortDrawList(0, GameCanvas.drawCount - 1);
        GameObject.swapObject = null;
        for (int n = 0; n < GameCanvas.drawCount; ++n) {
            // While a scene has control, objects of types 0 and 13 are hidden. A hidden or
            // off-screen hero still animates on odd flashTimer frames.
            if (!GameCanvas.drawList[n].offscreen && (GameCanvas.canMove || (GameCanvas.drawList[n].type != 0 && GameCanvas.drawList[n].type != 13))) {
                GameCanvas.drawList[n].draw(GameObject.cameraX, GameObject.cameraY);
            }
            else if (GameCanvas.drawList[n] == GameObject.hero && GameCanvas.flashTimer % 2 == 1) {
                GameCanvas.drawList[n].animate();
            }
            // Each slot is cleared as it is drawn, so drawList holds no drawn objects between
            // frames.
            GameCanvas.drawList[n] = null;
        }
        if (GameCanvas.focusObject == GameObject.hero && GameCanvas.focusObject.attached != null) {
            GameCanvas.focusObject.attached.draw(GameObject.cameraX, GameObject.cameraY);
        }
        if (GameCanvas.doorRect != null && GameCanvas.levelIndex < 7) {
            GameCanvas.sprites[24].draw(1, GameCanvas.doorRect[0], GameCanvas.doorRect[1], false, false);
            GameCanvas.sprites[24].draw(1, GameCanvas.doorRect[2], GameCanvas.doorRect[3], false, false);
        }
        if (showPointer) {
            GameObject.drawPointer();
        }
        // Random lines and sprite-11 sparks are drawn in two colours on about three frames in
        // four, each ending at the lower of its two endpoints.
        if (GameCanvas.effectActive && GameObject.randomRange(0, 3) != 0) {
            setClipRect(GameCanvas.graphics, 0, 16, 128, 120);
            GameCanvas.graphics.setColor((GameObject.randomRange(0, 2) == 0) ? 14914373 : 14656585);
            final int startX = GameObject.randomRange(0, 128);
            final int endX = startX + GameObject.randomRange(-3, 4);
            final int startY = GameObject.randomRange(16, 136);
            final int endY = GameObject.randomRange(16, 136);
            final int boltY = (endY >= startY) ? endY : startY;
            final int boltX = (boltY == endY) ? endX : startX;
            GameCanvas.graphics.drawLine(startX, startY, endX, endY);
            GameCanvas.sprites[11].draw(GameObject.randomRange(4, 7), boltX, boltY, false, false);
            if (!GameCanvas.canMove) {
                GameObject.hero.flashFrame = GameCanvas.frameCounter;
            }
        }
        updateHud();
        if (GameCanvas.fadingOut) {
            fadeScreen(false);
        }
        // During game over the letterbox closes one step a frame. At step 5 the hero's death timer
        // runs to 20 first; past step 40, or on key mask 0x1010, pendingTransition moves to the
        // game-over screen.
        if (GameCanvas.gameOver) {
            GameCanvas.canMove = false;
            GameCanvas.paused = true;
            if (GameObject.boss != null) {
                GameObject.boss.animate();
            }
            else {
                GameObject.hero.animate();
            }
            if ((GameCanvas.pressedButtons & 0x1010) != 0x0) {
                GameCanvas.pendingTransition = true;
            }
            if (GameCanvas.transitionStep == 5 && GameObject.hero.deathTimer < 20) {
                ++GameObject.hero.deathTimer;
            }
            else {
                ++GameCanvas.transitionStep;
                if (GameCanvas.transitionStep > 40) {
                    GameCanvas.pendingTransition = true;
                }
            }
        }
        else if (GameCanvas.canMove) {
            if (GameCanvas.transitionStep > 0) {
                --GameCanvas.transitionStep;
                GameCanvas.redrawFlags = 3;
            }
        }
        else if (GameCanvas.focusObject != null && GameCanvas.focusObject.animId == 1) {
            if (++GameCanvas.transitionStep > 5) {
                GameCanvas.transitionStep = 5;
            }
            // During a scene (focus animation 1) key mask 0x1010 asks the script to skip. This
            // works only when no script state is pending and the script's byte 4 is not 9.
            if ((GameCanvas.pressedButtons & 0x1010) != 0x0 && GameCanvas.focusObject != null && GameObject.scriptState == 0 && 9 != GameCanvas.focusObject.scriptData[4]) {
                GameCanvas.focusObject.skipRequested = true;
                GameCanvas.heldButtons = 0;
            }
        }
        if (GameCanvas.transitionStep > 0) {
            // At step 5 the bars are 16 and 24 pixels, covering exactly the message strip and the
            // HUD area.
            final int topHeight = GameCanvas.transitionStep * 16 / 5;
            final int bottomHeight = GameCanvas.transitionStep * 24 / 5;
            final int heroY = (GameObject.hero.posY >> 8) - (GameObject.cameraY >> 8) + 16;
            setClipRect(GameCanvas.graphics, 0, 0, 128, 160);
            GameCanvas.graphics.setColor(0);
            if (GameCanvas.transitionStep > 3) {
                GameCanvas.graphics.fillRect(0, 0, 128, topHeight);
                GameCanvas.graphics.fillRect(0, 160 - bottomHeight, 128, bottomHeight);
            }
            if ((GameCanvas.transitionStep == 5 && GameCanvas.focusObject != null && GameObject.scriptState == 0 && 9 != GameCanvas.focusObject.scriptData[4]) || GameCanvas.levelIndex == 9) {
                GameCanvas.fonts[0].setStyle(5);
                drawText(GameCanvas.strings[128], 0, 145, 128, 512);
            }
            // During game over, once a bar reaches the hero's screen row (plus 16 for the view
            // offset), the hero or boss is drawn again on top so it stays visible.
            if (GameCanvas.gameOver && (topHeight >= heroY - 28 || bottomHeight >= 136 - heroY)) {
                if (null != GameObject.boss) {
                    GameObject.boss.draw(GameObject.cameraX, GameObject.cameraY);
                }
                else {
                    GameObject.hero.draw(GameObject.cameraX, GameObject.cameraY);
                }
            }
        }
        // Messages are drawn only when no scene has control, unless a redraw was requested.
        if (GameCanvas.focusObject == null || GameCanvas.messageDirty) {
            this.drawMessages();
        }
        if (GameCanvas.levelIndex == 9) {
            if (GameCanvas.stateCounter == 0) {
                setClipRect(GameCanvas.graphics, 0, 136, 128, 24);
                GameCanvas.graphics.setColor(0);
                GameCanvas.graphics.fillRect(0, 136, 128, 24);
                GameCanvas.scrollCursor = 0;
            }
            playSound(8);
            // Every 40 frames the level-9 text is drawn into the off-screen image, using flag
            // 0x100000 plus centre alignment.
            if (GameCanvas.stateCounter++ % 40 == 0) {
                GameCanvas.cutsceneGraphics.setClip(0, 0, 77, 120);
                GameCanvas.cutsceneGraphics.setColor(0);
                GameCanvas.cutsceneGraphics.fillRect(0, 0, 77, 120);
                GameCanvas.fonts[0].setStyle(0);
                GameCanvas.lastParagraphY = 0;
                GameCanvas.textClipped = false;
                drawText(GameCanvas.strings[28], 0, GameCanvas.scrollCursor, 75, 1049088);
                // If a paragraph was cut at the bottom, the next page starts at that paragraph and
                // the cut part is blanked. Otherwise the whole 120-pixel page scrolls.
                if (GameCanvas.textClipped) {
                    GameCanvas.scrollCursor -= GameCanvas.lastParagraphY;
                    GameCanvas.cutsceneGraphics.setClip(0, GameCanvas.lastParagraphY, 77, 24);
                    GameCanvas.cutsceneGraphics.setColor(0);
                    GameCanvas.cutsceneGraphics.fillRect(0, GameCanvas.lastParagraphY, 77, 24);
                }
                else {
                    GameCanvas.scrollCursor -= 120;
                }
            }
            GameCanvas.graphics.drawImage(GameCanvas.cutsceneImage, 0, 16, 20);
            // A skip key, or the end of the scene's script, shows the high-score table with the
            // newest entry highlighted.
            if ((GameCanvas.pressedButtons & 0x1010) != 0x0 || GameCanvas.focusObject == null) {
                if ((GameCanvas.pressedButtons & 0x1010) != 0x0) {
                    playSound(11);
                }
                GameCanvas.screenState = 8;
                GameCanvas.showingHighScores = true;
                GameCanvas.stateCounter = 0;
            }
        }
        if (GameCanvas.shakeY > 0) {
            --GameCanvas.shakeY;
            GameObject.cameraY = savedCameraY;
        }
        if (GameCanvas.shakeX > 0) {
            --GameCanvas.shakeX;
            GameObject.cameraX = savedCameraX;
        }
        // Garbage is collected every 16 frames.
        if ((GameCanvas.frameCounter & 0xF) == 0x0) {
            collectGarbage();
        }
    }
    
    /**
     * Little-endian, unlike readU16; used for the image bundle headers.
     */
    public static final short toShort(final byte low, final byte high) {
        return (short)(low & 0xFF | (high & 0xFF) << 8);
    }
    
    /**
     * Reads bundle file index: a 6-byte header of three little-endian sizes (head, tail, palette),
     * then head, tail, 2 bytes and one palette per variant. All of it is kept in imageRaw for
     * loadImageVariant.
     */
    private static final void loadImageBundle(final int index) {
        try {
            final DataInputStream stream = new DataInputStream(GameCanvas.resourceFiles[index].getClass().getResourceAsStream(GameCanvas.resourceFiles[index]));
            final byte[] header = new byte[6];
            stream.readFully(header, 0, 6);
            GameCanvas.headSize = toShort(header[0], header[1]);
            GameCanvas.tailSize = toShort(header[2], header[3]);
            GameCanvas.paletteSize = toShort(header[4], header[5]);
            GameCanvas.imageRaw = new byte[GameCanvas.headSize + GameCanvas.tailSize + GameCanvas.paletteSize * GameCanvas.bundleVariants[index - 2] + 2];
            stream.readFully(GameCanvas.imageRaw);
            stream.close();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Builds an image from the last bundle read, placing palette number variant between head and
     * tail. A negative variant does nothing.
     */
    public static final void loadImageVariant(final int slot, final int variant) {
        if (variant < 0) {
            return;
        }
        final byte[] raw = GameCanvas.imageRaw;
        GameCanvas.imageBuffer = new byte[GameCanvas.headSize + GameCanvas.tailSize + GameCanvas.paletteSize];
        System.arraycopy(raw, 0, GameCanvas.imageBuffer, 0, GameCanvas.headSize);
        System.arraycopy(raw, GameCanvas.headSize, GameCanvas.imageBuffer, GameCanvas.headSize + GameCanvas.paletteSize, GameCanvas.tailSize);
        // Palettes start 2 bytes after the tail. For example, head 100, tail 900 and palette 48
        // put variant 1 at offset 1050.
        System.arraycopy(raw, GameCanvas.headSize + GameCanvas.tailSize + 2 + variant * GameCanvas.paletteSize, GameCanvas.imageBuffer, GameCanvas.headSize, GameCanvas.paletteSize);
        try {
            GameCanvas.images[slot] = Image.createImage(GameCanvas.imageBuffer, 0, GameCanvas.headSize + GameCanvas.paletteSize + GameCanvas.tailSize);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    public static final void loadFont(final int index) {
        GameCanvas.fonts[index] = new Font();
        GameCanvas.fonts[index].load(GameCanvas.resourceFiles[index]);
    }
    
    /**
     * Big-endian 16-bit read, the layout of resource index tables, scene records and saved
     * records.
     */
    static final int readU16(final byte[] data, final int offset) {
        return (data[offset] & 0xFF) << 8 | (data[offset + 1] & 0xFF);
    }
    
    static final void writeU16(final byte[] data, final int offset, final int value) {
        data[offset + 1] = (byte)(value & 0xFF);
        data[offset] = (byte)(value >> 8 & 0xFF);
    }
    
    /**
     * Opens an indexed resource and positions it at chunk index. The format is a big-endian entry
     * count, that many cumulative end offsets, then the data. For example, ends 40, 100 and index
     * 1 give a skip of 40 and a length of 60.
     */
    static final void openResource(final String path, final int index) throws Exception {
        GameCanvas.resourceStream = new DataInputStream(path.getClass().getResourceAsStream(path));
        // chunkLength first holds the entry count and is then overwritten with the chunk length.
        GameCanvas.chunkLength = GameCanvas.resourceStream.readUnsignedShort();
        GameCanvas.indexBytes = new byte[GameCanvas.chunkLength * 2];
        GameCanvas.resourceStream.readFully(GameCanvas.indexBytes);
        int start = 0;
        if (index > 0) {
            start = readU16(GameCanvas.indexBytes, (index - 1) * 2);
        }
        GameCanvas.chunkLength = readU16(GameCanvas.indexBytes, index * 2) - start;
        GameCanvas.resourceStream.skip(start);
    }
    
    static final void closeResource() throws Exception {
        GameCanvas.resourceStream.close();
        GameCanvas.resourceStream = null;
        GameCanvas.indexBytes = null;
    }
    
    /**
     * Reloads the whole text table. The first 130 entries go to strings, the rest to extraStrings;
     * on any error the old tables may already be gone.
     */
    static final void loadStrings() {
        try {
            final DataInputStream stream = new DataInputStream(GameCanvas.midlet.getClass().getResourceAsStream("/string.bin"));
            final int count = stream.readUnsignedShort();
            if (GameCanvas.strings != null) {
                GameCanvas.strings = null;
            }
            if (GameCanvas.extraStrings != null) {
                GameCanvas.extraStrings = null;
            }
            GameCanvas.strings = new String[130];
            GameCanvas.extraStrings = new String[32];
            final int mainCount = (130 < count) ? 130 : count;
            for (int i = 0; i < mainCount; ++i) {
                GameCanvas.strings[i] = stream.readUTF();
            }
            final int extraCount = count - 130;
            for (int j = 0; j < extraCount; ++j) {
                GameCanvas.extraStrings[j] = stream.readUTF();
            }
            stream.close();
            // The first '|' in strings[28] is replaced by the MIDlet-Version property from the
            // application descriptor.
            final int marker = GameCanvas.strings[28].indexOf("|");
            GameCanvas.strings[28] = new StringBuffer().append(GameCanvas.strings[28].substring(0, marker)).append(GameCanvas.midlet.getAppProperty("MIDlet-Version")).append(GameCanvas.strings[28].substring(marker + 1)).toString();
        }
        catch (Exception ex) {}
    }
    
    /**
     * Reads /anim.bin, creating missing Sprite entries in file order. With all=true (startup) it
     * then releases sprites 0..27 and takes the font metrics from 31 and 32. Otherwise it releases
     * only those marked in unusedSprites.
     */
    public static final void loadAnimations(final boolean all) {
        try {
            final DataInputStream stream = new DataInputStream(GameCanvas.midlet.getClass().getResourceAsStream("/anim.bin"));
            final int count = stream.readUnsignedShort();
            if (GameCanvas.sprites == null) {
                GameCanvas.sprites = new Sprite[count];
            }
            for (int i = 0; i < count; ++i) {
                if (GameCanvas.sprites[i] == null) {
                    GameCanvas.sprites[i] = new Sprite();
                    GameCanvas.sprites[i].read(stream);
                }
                if (i < 28 && (all || (GameCanvas.unusedSprites != null && GameCanvas.unusedSprites[i]))) {
                    GameCanvas.sprites[i].release();
                    GameCanvas.sprites[i] = null;
                }
            }
            stream.close();
            if (all) {
                GameCanvas.fontWidths = GameCanvas.sprites[31].frameData;
                GameCanvas.fontWidthsB = GameCanvas.sprites[32].frameData;
            }
        }
        catch (Exception ex) {}
    }
    
    /**
     * Loads image id (130 or more) from the path in extraStrings into images[id-130], unless the
     * slot is filled. Returns the slot content, which stays null if loading fails.
     */
    private static final Image loadImage(int id) {
        try {
            id -= 130;
            if (GameCanvas.images[id] == null) {
                GameCanvas.images[id] = Image.createImage(GameCanvas.extraStrings[id]);
            }
        }
        catch (Exception ex) {}
        return GameCanvas.images[id];
    }
    
    // Keeps the tile back buffer (a wrapping 136x128 ring) in sync with the camera and blits it to the screen.
    static final void updateCamera(final int x, final int y) {
        // Tiles are 8 pixels; the buffer spans columns left..left+16 and rows top..top+15.
        final int left = x / 8;
        final int right = left + 16;
        final int top = y / 8;
        final int bottom = top + 15;
        // A full refill happens when forced or when the view moved further than the buffer holds
        // in one frame.
        if (GameCanvas.cameraDirty || ((GameCanvas.cameraTileX > left) ? (GameCanvas.cameraTileX - left) : (left - GameCanvas.cameraTileX)) > 17 || ((GameCanvas.cameraTileY > top) ? (GameCanvas.cameraTileY - top) : (top - GameCanvas.cameraTileY)) > 16) {
            GameCanvas.cameraDirty = false;
            GameCanvas.cameraTileX = left;
            GameCanvas.cameraTileY = top;
            GameCanvas.cameraRight = right;
            GameCanvas.cameraBottom = bottom;
            drawTiles(left, top, right, bottom);
        }
        // A horizontal move draws only the newly exposed columns into the ring, overwriting the
        // columns that scrolled out.
        if (GameCanvas.cameraTileX != left) {
            int from;
            int to;
            if (GameCanvas.cameraTileX < left) {
                from = GameCanvas.cameraRight + 1;
                to = right;
            }
            else {
                from = left;
                to = GameCanvas.cameraTileX - 1;
            }
            drawTiles(from, top, to, bottom);
            GameCanvas.cameraTileX = left;
            GameCanvas.cameraRight = right;
        }
        // A vertical move likewise draws only the new rows, across the already updated column
        // range.
        if (GameCanvas.cameraTileY != top) {
            int from;
            int to;
            if (GameCanvas.cameraTileY < top) {
                from = GameCanvas.cameraBottom + 1;
                to = bottom;
            }
            else {
                from = top;
                to = GameCanvas.cameraTileY - 1;
            }
            drawTiles(left, from, right, to);
            GameCanvas.cameraTileY = top;
            GameCanvas.cameraBottom = bottom;
        }
        // srcX and srcY locate the view's corner in the ring, and wrapX and wrapY its far edges.
        // For example, x 300 gives srcX 28 and wrapX 20, so the view is 108 pixels from 28 plus 20
        // pixels from 0.
        final int srcX = x % 136;
        final int srcY = y % 128;
        final int wrapX = (x + 128) % 136;
        final int wrapY = (y + 120) % 128;
        // Depending on which axes wrap, the view is copied in one, two or four pieces.
        if (wrapX > srcX) {
            if (wrapY > srcY) {
                blitBackBuffer(srcX, srcY, 128, 120, 0, 16);
                return;
            }
            blitBackBuffer(srcX, srcY, 128, 120 - wrapY, 0, 16);
            blitBackBuffer(srcX, 0, 128, wrapY, 0, 136 - wrapY);
            return;
        }
        if (wrapY > srcY) {
            blitBackBuffer(srcX, srcY, 128 - wrapX, 120, 0, 16);
            blitBackBuffer(0, srcY, wrapX, 120, 128 - wrapX, 16);
            return;
        }
        blitBackBuffer(srcX, srcY, 128 - wrapX, 120 - wrapY, 0, 16);
        blitBackBuffer(srcX, 0, 128 - wrapX, wrapY, 0, 136 - wrapY);
        blitBackBuffer(0, srcY, wrapX, 120 - wrapY, 128 - wrapX, 16);
        blitBackBuffer(0, 0, wrapX, wrapY, 128 - wrapX, 136 - wrapY);
    }
    
    private static final void drawTiles(final int left, final int top, final int right, final int bottom) {
        // Ring positions wrap at 136 and 128, matching updateCamera. Cells outside the map are
        // skipped, leaving the buffer content there as it was.
        int bufY = top * 8 % 128;
        for (int row = top; row <= bottom; ++row) {
            int bufX = left * 8 % 136;
            for (int col = left; col <= right; ++col) {
                final int cell = (col >= 0 && col < GameCanvas.mapCellsW && row >= 0 && row < GameCanvas.mapCellsH) ? (row * GameCanvas.mapCellsW + col << 1) : -1;
                if (cell >= 0) {
                    final int tile = GameCanvas.mapData[cell + 1] & 0xFF;
                    final int tileY = tile / GameCanvas.tilesPerRow * 8;
                    final int tileX = tile % GameCanvas.tilesPerRow * 8;
                    final int flipX = GameCanvas.mapData[cell] & 0x80;
                    final int flipY = GameCanvas.mapData[cell] & 0x40;
                    final boolean useSetA = (GameCanvas.mapData[cell] & 0x20) == 0x0;
                    // Flip bits become MIDP Sprite transforms: 0x80 gives TRANS_MIRROR, 0x40
                    // TRANS_MIRROR_ROT180, and both together TRANS_ROT180.
                    int transform = 0;
                    if (flipX != 0) {
                        transform = 2;
                    }
                    if (flipY != 0) {
                        transform |= 0x1;
                    }
                    // The clip is limited to the target cell for each tile.
                    setClipRect(GameCanvas.backBufferGraphics, bufX, bufY, 8, 8);
                    GameCanvas.backBufferGraphics.drawRegion(useSetA ? GameCanvas.tilesetA : GameCanvas.tilesetB, tileX, tileY, 8, 8, transform, bufX, bufY, 20);
                }
                bufX += 8;
                if (bufX >= 136) {
                    bufX -= 136;
                }
            }
            bufY += 8;
            if (bufY >= 128) {
                bufY -= 128;
            }
        }
    }
    
    /**
     * Copies one rectangle of the ring to the screen by clipping and offsetting the whole buffer.
     * The height is cut so nothing is drawn below row 136, into the HUD.
     */
    private static final void blitBackBuffer(final int srcX, final int srcY, final int width, final int height, final int destX, final int destY) {
        setClipRect(GameCanvas.graphics, destX, destY, width, (destY + height <= 136) ? height : (136 - destY));
        GameCanvas.graphics.drawImage(GameCanvas.backBufferImage, destX - srcX, destY - srcY, 20);
    }
    
    /**
     * Collision type of a map cell (low 5 bits of its flag byte), or -1 outside the map.
     */
    public static final int getTile(final int col, final int row) {
        if (col >= 0 && col < GameCanvas.mapCellsW && row >= 0 && row < GameCanvas.mapCellsH) {
            return GameCanvas.mapData[row * GameCanvas.mapCellsW + col << 1] & 0x1F;
        }
        return -1;
    }
    
    /**
     * Pixel walkability test. Strict mode allows types 0..2; lenient mode also allows types 5 and
     * 7. Outside the map is never walkable.
     */
    public static final boolean isWalkable(final int x, final int y, final boolean lenient) {
        if (x >= 0 && x < GameCanvas.mapPixelsW && y >= 0 && y < GameCanvas.mapPixelsH) {
            final int tile = GameCanvas.mapData[(y >> 3) * GameCanvas.mapCellsW + (x >> 3) << 1] & 0x1F;
            if (lenient) {
                if (tile >= 3 && tile != 5 && tile != 7) {
                    return false;
                }
                return true;
            }
            else {
                if (tile < 3) {
                    return true;
                }
                return false;
            }
        }
        return false;
    }
    
    // Quicksort of the draw list by vertical position so nearer objects are drawn last.
    public final void sortDrawList(final int low, final int high) {
        if (low >= high) {
            return;
        }
        // Hoare-style partition on posY+depthOffset, with the last element as pivot and
        // GameObject.swapObject as the swap temporary; updateObjects clears it afterwards.
        int left = low - 1;
        int right = high;
        final int pivot = GameCanvas.drawList[high].posY + GameCanvas.drawList[high].depthOffset;
        while (true) {
            if (GameCanvas.drawList[++left].posY + GameCanvas.drawList[left].depthOffset < pivot) {
                continue;
            }
            while (GameCanvas.drawList[--right].posY + GameCanvas.drawList[right].depthOffset > pivot && left < right) {}
            // When the scans meet, the pivot is swapped into place and each side with two or more
            // entries is sorted recursively.
            if (left >= right) {
                GameObject.swapObject = GameCanvas.drawList[left];
                GameCanvas.drawList[left] = GameCanvas.drawList[high];
                GameCanvas.drawList[high] = GameObject.swapObject;
                if (low + 1 >= high) {
                    return;
                }
                if (low < left - 1) {
                    this.sortDrawList(low, left - 1);
                }
                if (left + 1 < high) {
                    this.sortDrawList(left + 1, high);
                }
                return;
            }
            GameObject.swapObject = GameCanvas.drawList[left];
            GameCanvas.drawList[left] = GameCanvas.drawList[right];
            GameCanvas.drawList[right] = GameObject.swapObject;
        }
    }
    
    public static final void spawnObjects() {
        // Builds the object tables for the current sceneData and spawns the objects that must
        // always exist. At load time it also marks the extra chunks to keep.
        GameCanvas.fixedObjectCount = readU16(GameCanvas.sceneData, 0);
        GameCanvas.objects = new GameObject[GameCanvas.fixedObjectCount + 30];
        GameCanvas.drawList = new GameObject[GameCanvas.fixedObjectCount + 30];
        GameCanvas.objectOffsets = new int[GameCanvas.fixedObjectCount];
        int offset = 2;
        for (int i = 0; i < GameCanvas.fixedObjectCount; ++i) {
            final byte type = GameCanvas.sceneData[offset + 1];
            GameCanvas.objectOffsets[i] = offset;
            // A type-1 record whose first parameter byte (+14) is 0 becomes GameObject.hero.
            if (type == 1 && GameCanvas.sceneData[offset + 13 + 1] == 0) {
                GameObject.hero = (Hero)spawnObject(i);
            }
            else if (type == 0) {
                GameObject.companion = spawnObject(i);
                GameObject.companion.active = true;
            }
            else if (GameCanvas.sceneFlags != null && type == 14 && GameCanvas.sceneData[offset + 2] == 1) {
                GameCanvas.sceneFlags[GameCanvas.sceneData[offset + 13 + 3]] = true;
            }
            // Byte 0 of a record is its length, not counting itself.
            offset += 1 + GameCanvas.sceneData[offset];
        }
    }
    
    /**
     * Creates the object for fixed record index if it is not live, choosing the class by record
     * type: 2, 3 and 4 build Enemy, 1 builds Hero, others GameObject. An existing object is
     * returned as is.
     */
    public static final GameObject spawnObject(final int index) {
        if (GameCanvas.objects[index] != null) {
            return GameCanvas.objects[index];
        }
        final byte type = GameCanvas.sceneData[GameCanvas.objectOffsets[index] + 1];
        if (type != 2 && type != 3 && type != 4) {
            if (type == 1) {
                GameCanvas.objects[index] = new Hero();
            }
            else {
                GameCanvas.objects[index] = new GameObject();
            }
        }
        else {
            GameCanvas.objects[index] = new Enemy();
        }
        GameCanvas.objects[index].index = index;
        GameCanvas.objects[index].setup(index);
        return GameCanvas.objects[index];
    }
    
    /**
     * Message ring operations: 0 enqueues text with its type, 1 drops the head, 2 empties the ring
     * and clears key-locked state. Returns whether the action took effect.
     */
    public static final boolean queueMessage(final int action, final String text, final int type) {
        boolean result;
        switch (action) {
            case 0: {
                // With messages turned off, types below 20 are refused.
                if (!GameCanvas.messagesOn && 20 > type) {
                    return false;
                }
                if (3 != GameCanvas.messageCount && null != text) {
                    // The same String object as the last queued entry is not added twice, but
                    // still counts as success; a full ring or null text returns false.
                    if (GameCanvas.messageQueue[(GameCanvas.messageHead + GameCanvas.messageCount + 3 - 1) % 3] != text) {
                        GameCanvas.messageQueue[(GameCanvas.messageHead + GameCanvas.messageCount) % 3] = text;
                        GameCanvas.messageTypes[(GameCanvas.messageHead + GameCanvas.messageCount) % 3] = (byte)type;
                        ++GameCanvas.messageCount;
                    }
                    result = true;
                    break;
                }
                result = false;
                break;
            }
            case 1: {
                if (0 == GameCanvas.messageCount) {
                    result = false;
                    break;
                }
                GameCanvas.messageQueue[GameCanvas.messageHead] = null;
                GameCanvas.messageHead = (byte)((GameCanvas.messageHead + 1) % 3);
                --GameCanvas.messageCount;
                result = true;
                break;
            }
            case 2: {
                for (int i = 0; i < 3; ++i) {
                    GameCanvas.messageQueue[i] = null;
                }
                GameCanvas.messageTimer = 0;
                GameCanvas.messageCount = 0;
                GameCanvas.messageHead = 0;
                GameCanvas.pendingText = null;
                GameCanvas.messageCode = 0;
                GameCanvas.messageDirty = true;
                result = true;
                break;
            }
            default: {
                result = false;
                break;
            }
        }
        return result;
    }
    
    /**
     * Draws the head message in the top strip or a centred box and retires it by time or key.
     * Types below 5, 5..9 and 10..14 differ in style, 10 and up freeze play, and 15 and up show a
     * box that stays until dismissed.
     */
    public final void drawMessages() {
        if (GameCanvas.messageDirty) {
            setClipRect(GameCanvas.graphics, 0, 0, 128, 16);
            final int color = GameCanvas.graphics.getColor();
            GameCanvas.graphics.setColor(0);
            GameCanvas.graphics.fillRect(0, 0, 128, 16);
            GameCanvas.graphics.setColor(color);
        }
        if (GameCanvas.messageCount > 0 && GameCanvas.focusObject == null) {
            // For blocking messages without a key code, key mask 0x1010 ends the message at once
            // by jumping its timer to 80.
            if (0 == GameCanvas.messageCode && (GameCanvas.pressedButtons & 0x1010) != 0x0 && GameCanvas.messageTypes[GameCanvas.messageHead] >= 10) {
                GameCanvas.heldButtons = 0;
                GameCanvas.pressedButtons = 0;
                GameCanvas.messageTimer = 80;
            }
            // A message retires after 80 frames, or after 10 when another waits. Play resumes as
            // it retires.
            if ((10 <= GameCanvas.messageTimer && GameCanvas.messageCount > 1) || 80 <= GameCanvas.messageTimer) {
                queueMessage(1, null, 0);
                setClipRect(GameCanvas.graphics, 0, 0, 128, 16);
                final int color = GameCanvas.graphics.getColor();
                GameCanvas.graphics.setColor(0);
                GameCanvas.graphics.fillRect(0, 0, 128, 16);
                GameCanvas.graphics.setColor(color);
                GameCanvas.messageTimer = 0;
                GameCanvas.paused = false;
                GameCanvas.canMove = true;
            }
            if (GameCanvas.messageCount > 0) {
                if (GameCanvas.messageTypes[GameCanvas.messageHead] >= 10 && GameCanvas.messageTimer == 0) {
                    GameCanvas.canMove = false;
                    GameCanvas.paused = true;
                }
                int align = 512;
                int boxHeight = 16;
                // Type-5 text longer than 29 characters gets a 24-pixel strip instead of 16.
                if (5 == GameCanvas.messageTypes[GameCanvas.messageHead] && GameCanvas.messageQueue[GameCanvas.messageHead] != null && GameCanvas.messageQueue[GameCanvas.messageHead].length() > 29) {
                    boxHeight += 8;
                    GameCanvas.messageDirty = true;
                }
                int textX = 0;
                int promptY = 92 - Font.height - (Font.height >> 1);
                // Strip messages redraw on their first frame or on request, then just count
                // frames.
                if (15 > GameCanvas.messageTypes[GameCanvas.messageHead] && (0 == GameCanvas.messageTimer || GameCanvas.messageDirty)) {
                    if (5 > GameCanvas.messageTypes[GameCanvas.messageHead]) {
                        GameCanvas.fonts[0].setStyle(1);
                    }
                    else if (10 > GameCanvas.messageTypes[GameCanvas.messageHead]) {
                        GameCanvas.fonts[0].setStyle(0);
                    }
                    else {
                        GameCanvas.fonts[0].setStyle(3);
                    }
                    setClipRect(GameCanvas.graphics, 0, 0, 128, boxHeight);
                    final int color = GameCanvas.graphics.getColor();
                    GameCanvas.graphics.setColor(0);
                    GameCanvas.graphics.fillRect(0, 0, 128, boxHeight);
                    GameCanvas.graphics.setColor(color);
                    GameCanvas.messageBody = GameCanvas.messageQueue[GameCanvas.messageHead];
                    drawText(GameCanvas.messageBody, 0, 4, 128, 512);
                    ++GameCanvas.messageTimer;
                }
                else if (15 <= GameCanvas.messageTypes[GameCanvas.messageHead] && 0 == GameCanvas.messageTimer) {
                    if (16 == GameCanvas.messageTypes[GameCanvas.messageHead]) {
                        GameCanvas.messageSprite = Integer.parseInt(GameCanvas.messageQueue[GameCanvas.messageHead].substring(0, 2));
                        GameCanvas.messageFrame = Integer.parseInt(GameCanvas.messageQueue[GameCanvas.messageHead].substring(2, 5));
                        GameCanvas.messageBody = GameCanvas.messageQueue[GameCanvas.messageHead].substring(5);
                    }
                    else if (17 == GameCanvas.messageTypes[GameCanvas.messageHead]) {
                        GameCanvas.messageCode = Integer.parseInt(GameCanvas.messageQueue[GameCanvas.messageHead].substring(0, 8), 16);
                        GameCanvas.pendingText = GameCanvas.messageQueue[GameCanvas.messageHead];
                        GameCanvas.messageBody = GameCanvas.pendingText.substring(8);
                    }
                    else {
                        GameCanvas.messageBody = GameCanvas.messageQueue[GameCanvas.messageHead];
                    }
                    ++GameCanvas.messageTimer;
                }
                else if (15 > GameCanvas.messageTypes[GameCanvas.messageHead]) {
                    ++GameCanvas.messageTimer;
                }
                if (15 <= GameCanvas.messageTypes[GameCanvas.messageHead]) {
                    int boxH = 25;
                    int boxY;
                    int textY;
                    if (17 == GameCanvas.messageTypes[GameCanvas.messageHead]) {
                        boxY = 0;
                        // Type 17 fills a 25-pixel box at the top. Its text is centred by
                        // measuring it from y -25; one line gives textY 8.
                        textY = -drawText(GameCanvas.messageBody, 0, -25, 128, 512) >> 16 >> 1;
                    }
                    else {
                        if (16 == GameCanvas.messageTypes[GameCanvas.messageHead]) {
                            textX = 25;
                            align = 256;
                        }
                        // Text and prompt are measured off-screen from y -100. For example, 2 text
                        // lines and 1 prompt line give boxH 28, boxY 66, textY 68 and promptY 84.
                        final int textHeight = drawText(GameCanvas.messageBody, textX, -100, 128, align) >> 16;
                        boxH = (drawText(GameCanvas.strings[116], 0, textHeight, 128, align) >> 16) + 100 + 4;
                        boxY = 80 - boxH / 2;
                        textY = boxY + 2;
                        promptY = textY + 100 + textHeight;
                    }
                    GameCanvas.fonts[0].setStyle(5);
                    setClipRect(GameCanvas.graphics, 0, boxY, 128, boxH);
                    final int color = GameCanvas.graphics.getColor();
                    GameCanvas.graphics.setColor(0);
                    GameCanvas.graphics.fillRect(0, boxY, 128, boxH);
                    GameCanvas.graphics.setColor(color);
                    if (16 == GameCanvas.messageTypes[GameCanvas.messageHead]) {
                        GameCanvas.sprites[GameCanvas.messageSprite].draw(GameCanvas.messageFrame, 12, textY + 12, false, false);
                        setClipRect(GameCanvas.graphics, 0, boxY, 128, boxH);
                    }
                    drawText(GameCanvas.messageBody, textX, textY, 128, align);
                    // All box types except 17 end with the strings[116] prompt below the text.
                    if (15 <= GameCanvas.messageTypes[GameCanvas.messageHead] && 17 != GameCanvas.messageTypes[GameCanvas.messageHead]) {
                        drawText(GameCanvas.strings[116], textX, promptY, 128, align);
                    }
                }
            }
        }
        GameCanvas.messageDirty = false;
    }
    
    // Maps device key codes to the game's button bit masks.
    private final int keyToMask(final int keyCode) {
        // Several codes share a mask, so the game handles them alike. Digit keys get their own
        // bits 256 through 65536, star 0x40000 and pound 0x80000.
        switch (keyCode) {
            case -7: {
                return 2097152;
            }
            case -6: {
                return 1048576;
            }
            case -5: {
                return 16;
            }
            case -4: {
                return 8;
            }
            case -3: {
                return 4;
            }
            case -2: {
                return 2;
            }
            case -1: {
                return 1;
            }
            case 1: {
                return 1;
            }
            case 2: {
                return 4;
            }
            case 5: {
                return 8;
            }
            case 6: {
                return 2;
            }
            case 8: {
                return 16;
            }
            case 10: {
                return 32;
            }
            case 20: {
                return 16;
            }
            case 21: {
                return 1048576;
            }
            case 22: {
                return 2097152;
            }
            case Canvas.KEY_POUND: {
                return 524288;
            }
            case Canvas.KEY_STAR: {
                return 262144;
            }
            case Canvas.KEY_NUM0: {
                return 131072;
            }
            case Canvas.KEY_NUM1: {
                return 256;
            }
            case Canvas.KEY_NUM2: {
                return 512;
            }
            case Canvas.KEY_NUM3: {
                return 1024;
            }
            case Canvas.KEY_NUM4: {
                return 2048;
            }
            case Canvas.KEY_NUM5: {
                return 4096;
            }
            case Canvas.KEY_NUM6: {
                return 8192;
            }
            case Canvas.KEY_NUM7: {
                return 16384;
            }
            case Canvas.KEY_NUM8: {
                return 32768;
            }
            case Canvas.KEY_NUM9: {
                return 65536;
            }
            default: {
                return 0;
            }
        }
    }
    
    protected final void keyPressed(final int keyCode) {
        // Stored relative to KEY_NUM2, so key 2 gives 0 and key 9 gives 7 for letterSet.
        GameCanvas.lastKey = keyCode - Canvas.KEY_NUM2;
        // Events that arrive while the game-over switch is pending are dropped.
        if (!GameCanvas.pendingTransition) {
            GameCanvas.pendingPress |= this.keyToMask(keyCode);
        }
    }
    
    protected final void keyReleased(final int keyCode) {
        GameCanvas.lastKey = keyCode - Canvas.KEY_NUM2;
        if (!GameCanvas.pendingTransition) {
            GameCanvas.pendingRelease |= this.keyToMask(keyCode);
        }
    }
    
    /**
     * Fixes this frame's edges. A key pressed and released within one frame appears in
     * pressedButtons but is not left held.
     */
    private final void latchKeys() {
        GameCanvas.pressedButtons = GameCanvas.pendingPress;
        GameCanvas.releasedButtons = GameCanvas.pendingRelease;
        GameCanvas.heldButtons |= GameCanvas.pressedButtons;
        GameCanvas.heldButtons &= ~GameCanvas.releasedButtons;
        GameCanvas.pendingPress = 0;
        GameCanvas.pendingRelease = 0;
    }
    
    /**
     * Pauses play and stops the MIDI slot (any id of 5 or more maps there) when the canvas is
     * hidden.
     */
    protected final void hideNotify() {
        GameCanvas.paused = true;
        stopSound(8);
    }
    
    /**
     * On return, input is reset and everything is redrawn. Play reopens into the pause menu, state
     * 13 refills the map buffer, and the debrief screen is cleared.
     */
    protected final void showNotify() {
        if (GameCanvas.focusObject != null) {
            GameCanvas.paused = false;
        }
        else {
            // Outside a scene, play stays paused only if a blocking message (type 10 or more) is
            // at the head.
            GameCanvas.paused = (GameCanvas.messageCount != 0 && GameCanvas.messageTypes[GameCanvas.messageHead] >= 10);
        }
        GameCanvas.releasedButtons = 0;
        GameCanvas.pressedButtons = 0;
        GameCanvas.heldButtons = 0;
        GameCanvas.pendingRelease = 0;
        GameCanvas.pendingPress = 0;
        GameCanvas.redrawNeeded = true;
        GameCanvas.messageDirty = true;
        GameCanvas.redrawFlags = 3;
        if (GameCanvas.screenState == 4) {
            GameCanvas.screenState = 11;
            GameCanvas.pauseSelection = 0;
            GameObject.timeMark = GameCanvas.frameCounter - GameObject.timeMark;
            return;
        }
        if (13 == GameCanvas.screenState) {
            GameCanvas.cameraDirty = true;
            return;
        }
        if (GameCanvas.screenState == 14) {
            clearScreen();
        }
    }
    
    /**
     * Opens the score store, creating a default table on first use. With insert it places
     * GameObject.score into the table and writes it back; otherwise it loads the table and the
     * highlighted row.
     */
    static final void saveScores(final boolean insert) {
        try {
            GameCanvas.recordStore = RecordStore.openRecordStore("/score.sav", true);
            if (GameCanvas.recordStore.getNumRecords() < 1) {
                final char[] nameChars = new char[5];
                // Adds an empty record until the returned id is at least 1, so that record 1
                // exists for setRecord.
                while (GameCanvas.recordStore.addRecord(null, 0, 0) < 1) {}
                for (int i = 0; i < 7; ++i) {
                    // Default scores fall in descending 2000-point bands from 20000, using
                    // GameObject.randomRange. Names come from strings[120..126].
                    final int score = GameObject.randomRange(20000 - (i + 1) * 2000, 20000 - i * 2000);
                    writeU16(GameCanvas.scoreRecords, i * 10, score >> 16);
                    writeU16(GameCanvas.scoreRecords, i * 10 + 2, score);
                    GameCanvas.strings[120 + i].getChars(0, GameCanvas.strings[120 + i].length(), nameChars, 0);
                    for (int j = 0; j < 5; ++j) {
                        GameCanvas.scoreRecords[i * 10 + 4 + j] = (byte)nameChars[j];
                        nameChars[j] = '\0';
                    }
                }
                // Highlight value 7 matches no row, so nothing blinks.
                GameCanvas.scoreRecords[70] = 7;
                GameCanvas.recordStore.setRecord(1, GameCanvas.scoreRecords, 0, GameCanvas.scoreRecords.length);
            }
            if (insert) {
                byte lastSlot = GameCanvas.highScoreSlot;
                // Only rows 0..highScoreSlot (at most 6) can be replaced.
                if (lastSlot >= 7) {
                    lastSlot = 6;
                }
                int slot = 0;
                // Scans down while stored scores beat the new one. Rows from the insert point up
                // to lastSlot-1 move down one row, overwriting row lastSlot. If no row qualifies,
                // nothing is inserted but the table is still written.
                while (slot <= lastSlot) {
                    final int score = GameCanvas.scoreRecords[slot * 10] << 24 & ~0xFFFFFF | GameCanvas.scoreRecords[slot * 10 + 1] << 16 & 0xFF0000 | GameCanvas.scoreRecords[slot * 10 + 2] << 8 & 0xFF00 | GameCanvas.scoreRecords[slot * 10 + 3] & 0xFF;
                    if (GameObject.score < score) {
                        ++slot;
                        continue;
                    }
                    if (slot < lastSlot) {
                        final int size = 10 * (lastSlot - slot);
                        final byte[] moved = new byte[size];
                        System.arraycopy(GameCanvas.scoreRecords, slot * 10, moved, 0, size);
                        System.arraycopy(moved, 0, GameCanvas.scoreRecords, (slot + 1) * 10, size);
                    }
                    writeU16(GameCanvas.scoreRecords, slot * 10, GameObject.score >> 16);
                    writeU16(GameCanvas.scoreRecords, slot * 10 + 2, GameObject.score);
                    for (int k = 4; k < 9; ++k) {
                        GameCanvas.scoreRecords[slot * 10 + k] = (byte)GameCanvas.playerNameChars[k - 4];
                    }
                    GameCanvas.highScoreSlot = (byte)slot;
                    GameCanvas.scoreRecords[70] = GameCanvas.highScoreSlot;
                    break;
                }
                GameCanvas.recordStore.setRecord(1, GameCanvas.scoreRecords, 0, GameCanvas.scoreRecords.length);
            }
            else {
                try {
                    if (GameCanvas.recordStore.getNumRecords() > 0) {
                        GameCanvas.recordStore.getRecord(1, GameCanvas.scoreRecords, 0);
                        GameCanvas.highScoreSlot = GameCanvas.scoreRecords[70];
                    }
                }
                catch (Exception ex) {}
            }
            GameCanvas.recordStore.closeRecordStore();
        }
        catch (Exception ex2) {}
    }
    
    /**
     * Handles the level store. save=true writes level, Hero.level, score and name. Otherwise it
     * loads the record and either adopts the stored name and level (nameOnly), or sets the hero
     * level, score and name for the level that is starting.
     */
    static final void saveProgress(final boolean save, final boolean nameOnly) {
        try {
            GameCanvas.recordStore = RecordStore.openRecordStore("/level.sav", true);
            if (GameCanvas.recordStore.getNumRecords() < 1) {
                while (GameCanvas.recordStore.addRecord(null, 0, 0) < 1) {}
            }
            if (save) {
                GameCanvas.levelRecord[0] = GameCanvas.levelIndex;
                GameCanvas.levelRecord[1] = Hero.level;
                writeU16(GameCanvas.levelRecord, 2, GameObject.score >> 16);
                writeU16(GameCanvas.levelRecord, 4, GameObject.score);
                for (int i = 0; i < 5; ++i) {
                    GameCanvas.levelRecord[6 + i] = (byte)GameCanvas.playerNameChars[i];
                }
                GameCanvas.recordStore.setRecord(1, GameCanvas.levelRecord, 0, GameCanvas.levelRecord.length);
            }
            else {
                try {
                    if (GameCanvas.recordStore.getNumRecords() > 0) {
                        GameCanvas.recordStore.getRecord(1, GameCanvas.levelRecord, 0);
                    }
                }
                catch (Exception ex) {}
                if (nameOnly) {
                    // A name already held in memory is kept and the stored level is not adopted.
                    if (GameCanvas.playerNameChars[0] != '\0') {
                        GameCanvas.recordStore.closeRecordStore();
                        return;
                    }
                    for (int j = 0; j < 5; ++j) {
                        GameCanvas.playerNameChars[j] = (char)GameCanvas.levelRecord[6 + j];
                    }
                    if (GameCanvas.playerNameChars[0] == '\0') {
                        GameCanvas.recordStore.closeRecordStore();
                        return;
                    }
                    // Adopting a non-zero stored level makes the main menu offer the saved-level
                    // entry.
                    GameCanvas.levelIndex = GameCanvas.levelRecord[0];
                }
                else {
                    // A new game from menu entry 0 at level 0 starts from zero. Any other start
                    // resumes the stored hero level and score, which also become levelStartScore.
                    if (GameCanvas.menuSelection == 0 && GameCanvas.levelIndex == 0) {
                        Hero.level = 0;
                        GameObject.score = 0;
                    }
                    else {
                        Hero.level = GameCanvas.levelRecord[1];
                        GameObject.levelStartScore = (GameObject.score = (readU16(GameCanvas.levelRecord, 2) << 16) + readU16(GameCanvas.levelRecord, 4));
                        if (GameCanvas.playerName == null) {
                            for (int k = 0; k < 5; ++k) {
                                GameCanvas.playerNameChars[k] = (char)GameCanvas.levelRecord[6 + k];
                            }
                            if (GameCanvas.playerNameChars[0] == '\0') {
                                GameCanvas.playerName = GameCanvas.strings[100];
                            }
                            else {
                                GameCanvas.playerName = String.valueOf(GameCanvas.playerNameChars);
                            }
                        }
                    }
                    // -1 ammo marks stored weapon ammo as absent at level start; saveState records
                    // this in its flag bits.
                    GameObject.ammoA = -1;
                    GameObject.ammoB = -1;
                }
            }
            GameCanvas.recordStore.closeRecordStore();
        }
        catch (Exception ex2) {}
    }
    
    /**
     * Saves or restores the level-start checkpoint used by restartLevel. Level 9 has none.
     */
    static final void saveState(final boolean save) {
        if (GameCanvas.levelIndex == 9) {
            return;
        }
        if (save) {
            writeU16(GameCanvas.savedState, 0, GameObject.score >> 16);
            writeU16(GameCanvas.savedState, 2, GameObject.score);
            GameCanvas.savedState[4] = (byte)GameObject.trackedIndex;
            GameCanvas.savedState[5] = GameObject.weapon;
            GameCanvas.savedState[6] = Hero.level;
            if (GameObject.ammoA >= 0) {
                GameCanvas.savedState[6] |= 0x40;
            }
            if (GameObject.ammoB >= 0) {
                GameCanvas.savedState[6] |= 0x20;
            }
        }
        else {
            // The low 5 bits hold Hero.level, since bits 0x40 and 0x20 flag whether each ammo
            // store was present.
            Hero.level = (byte)(GameCanvas.savedState[6] & 0x1F);
            Hero.init();
            GameObject.ammoA = (((GameCanvas.savedState[6] & 0x40) == 0x0) ? -1 : GameObject.savedAmmoA);
            GameObject.ammoB = (((GameCanvas.savedState[6] & 0x20) == 0x0) ? -1 : GameObject.savedAmmoB);
            GameObject.hero.reloadTimer = 30;
            GameObject.score = (readU16(GameCanvas.savedState, 0) << 16) + readU16(GameCanvas.savedState, 2);
            // A stored byte of -1 means nothing was tracked. Other values are read unsigned; the
            // tracked object is spawned and kept alive outside the view.
            if (GameCanvas.savedState[4] == -1) {
                GameObject.trackedIndex = -1;
            }
            else {
                GameObject.trackedIndex = (GameCanvas.savedState[4] & 0xFF);
                spawnObject(GameObject.trackedIndex).persistent = true;
            }
            GameObject.weapon = GameCanvas.savedState[5];
        }
    }
    
    /**
     * save=true lets each live fixed object store its state, then copies sceneData aside.
     * save=false releases the live fixed objects, forgets the hero and companion, and copies the
     * saved scene back.
     */
    static final void backupScene(final boolean save) {
        if (save) {
            for (int i = 0; i < GameCanvas.fixedObjectCount; ++i) {
                if (GameCanvas.objects[i] != null) {
                    GameCanvas.objects[i].storeState();
                }
            }
            if (GameCanvas.sceneBackup == null) {
                GameCanvas.sceneBackup = new byte[GameCanvas.sceneData.length];
            }
            System.arraycopy(GameCanvas.sceneData, 0, GameCanvas.sceneBackup, 0, GameCanvas.sceneData.length);
            return;
        }
        for (int j = 0; j < GameCanvas.fixedObjectCount; ++j) {
            if (GameCanvas.objects[j] != null) {
                GameCanvas.objects[j].release();
            }
        }
        GameObject.hero = null;
        GameObject.companion = null;
        System.arraycopy(GameCanvas.sceneBackup, 0, GameCanvas.sceneData, 0, GameCanvas.sceneData.length);
    }
    
    /**
     * Restarts the current level from its start. The scene must be restored before spawnObjects
     * rebuilds objects from it. saveState(false) comes after because it calls Hero.init and uses
     * the new hero.
     */
    static final void restartLevel() {
        GameObject.lastCheck = null;
        GameObject.swapObject = null;
        GameObject.boss = null;
        GameCanvas.focusObject = null;
        backupScene(false);
        spawnObjects();
        saveState(false);
        GameObject.killChain = 0;
        GameObject.shownChain = 0;
        GameCanvas.borderFlash = 0;
        GameCanvas.redrawFlags = 3;
        GameCanvas.canMove = true;
        GameCanvas.paused = false;
        // The view opens with fadeScreen from 64, as at level start.
        GameCanvas.stateCounter = 64;
        GameCanvas.fadingOut = true;
        GameCanvas.gameOver = false;
        GameCanvas.effectActive = false;
        GameCanvas.screenTimer = 0;
        Hero.locked = false;
        GameCanvas.lastWeapon = -1;
        GameCanvas.flashTimer = 0;
        Enemy.enemyKills = 0;
        GameCanvas.doorRect = null;
        queueMessage(2, null, 0);
        GameCanvas.heldButtons = 0;
        GameObject.reset(true);
        GameCanvas.screenState = 4;
    }
    
    /**
     * Name entry screen with multi-tap letters. Key 6 (mask 8) moves right, star deletes, 0x200000
     * confirms and starts a new game at level 0, 0x100000 returns to the menu. After a letter, one
     * second without keys moves the cursor on.
     */
    private final void drawNameEntry() {
        clearScreen();
        // The confirm label appears only once the name has a first letter.
        drawMenuFrame(48, ('\0' != GameCanvas.playerNameChars[0]) ? 49 : -1, GameCanvas.strings[43]);
        GameCanvas.graphics.setColor(5325117);
        setClipRect(GameCanvas.graphics, 0, 66, 128, 160);
        GameCanvas.graphics.fillRect(36, 66, 54, 12);
        for (int i = 0; i < 5; ++i) {
            GameCanvas.displayNameChars[i] = GameCanvas.playerNameChars[i];
            if (GameCanvas.playerNameChars[i] != '\0') {
                // Letters after the first are shown in lower case; the same change is applied to
                // the stored name on confirm.
                if (i > 0 && GameCanvas.playerNameChars[i] >= 'A' && GameCanvas.playerNameChars[i] <= 'Z') {
                    GameCanvas.displayNameChars[i] += 32;
                }
            }
            else if (i == GameCanvas.nameCursor && GameCanvas.stateCounter % 12 >= 6) {
                GameCanvas.displayNameChars[i] = '_';
            }
        }
        ++GameCanvas.stateCounter;
        drawText(String.valueOf(GameCanvas.displayNameChars), 0, 69, 128, 512);
        drawText(GameCanvas.strings[104], 3, 129, 128, 512);
        if (GameCanvas.pressedButtons != 0) {
            // Moving right needs a letter in the current cell and stops at cell 4.
            if ((GameCanvas.pressedButtons & 0x8) != 0x0) {
                if (GameCanvas.playerNameChars[GameCanvas.nameCursor] != '\0') {
                    ++GameCanvas.nameCursor;
                    if (GameCanvas.nameCursor > 4) {
                        GameCanvas.nameCursor = 4;
                    }
                    else {
                        GameCanvas.letterKeyMask = 0;
                    }
                    GameCanvas.keyRepeatFlag = false;
                }
            }
            else if ((GameCanvas.pressedButtons & 0x40000) != 0x0) {
                GameCanvas.letterKeyMask = 0;
                // Deleting an empty cell steps back first, so star removes the previous letter.
                if (GameCanvas.playerNameChars[GameCanvas.nameCursor] == '\0' && GameCanvas.nameCursor > 0) {
                    --GameCanvas.nameCursor;
                }
                GameCanvas.playerNameChars[GameCanvas.nameCursor] = '\0';
                GameCanvas.keyRepeatFlag = true;
                if (GameCanvas.nameCursor < 0) {
                    GameCanvas.nameCursor = 0;
                }
            }
            else if ((GameCanvas.pressedButtons & 0x200000) != 0x0) {
                playSound(11);
                if (GameCanvas.playerNameChars[0] != '\0') {
                    GameCanvas.nameCursor = 0;
                    for (int j = 0; j < 5; ++j) {
                        if (GameCanvas.playerNameChars[j] != '\0' && j > 0 && GameCanvas.playerNameChars[j] >= 'A' && GameCanvas.playerNameChars[j] <= 'Z') {
                            GameCanvas.playerNameChars[j] += 32;
                        }
                    }
                    GameCanvas.playerName = String.valueOf(GameCanvas.playerNameChars);
                    GameCanvas.levelIndex = 0;
                    GameCanvas.screenState = 18;
                    Hero.level = 0;
                    GameObject.score = 0;
                    GameObject.missionBonus = 0;
                    GameObject.levelStartScore = 0;
                    saveProgress(true, false);
                    GameCanvas.letterKeyMask = 0;
                }
            }
            else if ((GameCanvas.pressedButtons & 0x100000) != 0x0) {
                GameCanvas.playerNameChars = new char[5];
                GameCanvas.screenState = 19;
                GameCanvas.nameCursor = 0;
                GameCanvas.letterKeyMask = 0;
            }
            else if ((GameCanvas.pressedButtons & 0x1FE00) != 0x0) {
                this.cycleLetter(5);
            }
            GameCanvas.timerStamp = System.currentTimeMillis();
            return;
        }
        final long now = System.currentTimeMillis();
        // A typed letter is confirmed after one second by moving to the next cell, unless the
        // cursor is already on the last cell.
        if (now - GameCanvas.timerStamp > 1000L) {
            if (GameCanvas.nameCursor < 4 && GameCanvas.playerNameChars[GameCanvas.nameCursor] != '\0' && GameCanvas.keyRepeatFlag) {
                GameCanvas.keyRepeatFlag = false;
                ++GameCanvas.nameCursor;
                GameCanvas.letterKeyMask = 0;
            }
            GameCanvas.timerStamp = now;
        }
    }
    
    // Multi-tap letter entry: repeated presses of one key cycle its letters, a different key advances the cursor.
    private final void cycleLetter(final int maxLength) {
        GameCanvas.keyRepeatFlag = true;
        // A different letter key while one is active moves to the next cell (if there is room) and
        // places that key's first letter there.
        if ((GameCanvas.pressedButtons & GameCanvas.letterKeyMask) == 0x0 && GameCanvas.letterKeyMask != 0) {
            if (GameCanvas.nameCursor < maxLength - 1) {
                ++GameCanvas.nameCursor;
                GameCanvas.playerNameChars[GameCanvas.nameCursor] = GameCanvas.letterSet[GameCanvas.lastKey];
                GameCanvas.letterKeyMask = GameCanvas.pressedButtons;
            }
            return;
        }
        // Starting fresh on a cell, the char is set one below the key's first letter so the
        // increment below lands on it.
        if (GameCanvas.letterKeyMask == 0 && GameCanvas.letterSet[GameCanvas.lastKey] != GameCanvas.playerNameChars[GameCanvas.nameCursor]) {
            GameCanvas.playerNameChars[GameCanvas.nameCursor] = (char)(GameCanvas.letterSet[GameCanvas.lastKey] - 1);
        }
        // Pressing the same key again steps through its letters and wraps at the next key's first
        // letter. For example, key 2 gives A, B, C, then A again.
        ++GameCanvas.playerNameChars[GameCanvas.nameCursor];
        if (GameCanvas.playerNameChars[GameCanvas.nameCursor] == GameCanvas.letterSet[GameCanvas.lastKey + 1]) {
            GameCanvas.playerNameChars[GameCanvas.nameCursor] = GameCanvas.letterSet[GameCanvas.lastKey];
        }
        GameCanvas.letterKeyMask = GameCanvas.pressedButtons;
    }
    
    /**
     * Draws one page of '^'-separated lines from offset pos into a box of the given height and
     * returns the offset where the next page should start, or the text length if everything fit. A
     * "^^" starts a paragraph, and its first line is kept in overflowText for the next page.
     */
    private final int drawWrappedText(final String text, int pos, final int x, final int y, final int width, final int height) {
        final int length = text.length();
        int lineY = y;
        int start = pos;
        final int bottom = y + height;
        GameCanvas.fonts[0].setStyle(0);
        while (pos < length) {
            if (pos >= 0 && pos < length && text.charAt(pos) == '^') {
                // A double break adds an empty line and starts a new paragraph.
                if (pos >= 1 && text.charAt(pos - 1) == '^') {
                    lineY += 8;
                    start = pos + 1;
                    GameCanvas.overflowText = null;
                }
                else {
                    // If the next line does not fit, the page ends before it.
                    if (lineY + 8 > bottom) {
                        return start;
                    }
                    if (GameCanvas.overflowText == null) {
                        // A paragraph's first line is not placed on the page's last row; the page
                        // ends early so the line moves to the next page.
                        if (lineY + 16 > bottom) {
                            return start;
                        }
                        GameCanvas.overflowText = text.substring(start, pos + 1);
                        start = pos + 1;
                        drawText(GameCanvas.overflowText, x, lineY, width, 512);
                        lineY += 8;
                    }
                    else {
                        drawText(text.substring(start, pos + 1), x, lineY, width, 512);
                        start = pos + 1;
                        lineY += 8;
                    }
                }
            }
            ++pos;
        }
        // The text after the last break is drawn as well and counts as the end of the text.
        drawText(text.substring(start, pos), x, lineY, width, 512);
        return pos;
    }
}
