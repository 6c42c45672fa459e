/*
 * Acts as the game's central canvas: it loads the bitmap font and localized strings, restores
 * saved progress from a record store, turns named GameContext events into screen layers, runs a
 * virtual game clock that decides whether a date is early, on time or late, and paints shared
 * pieces such as soft keys, the top bar, a modal dialog, the clock and a loading bar. Events enter
 * through handleResponse or handleMessage, which call processEvent; it picks a layer by event
 * name, hands it to the loading screen as its progress source and pushes new soft key labels. Most
 * game state sits in static fields read by other screens, and each setter both updates the field
 * and queues a record write that a later startWriter call passes on. The constructor must open the
 * record store and add the loading screen before loadRecords runs, and must load the soft key
 * image before its size is cached.
 */
package com.game.VGirl3;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.al.VGirl3.core.MiniGame;
import com.al.VGirl3.bubblebath.BubbleBathScreen;
import com.al.VGirl3.bugs.BugGameScreen;
import com.al.VGirl3.bullriding.BullRidingScene;
import com.al.VGirl3.bullriding.SurfingScreen;
import com.al.VGirl3.collectmoney.CollectMoneyScene;
import com.al.VGirl3.collectmoney.KissScene;
import com.al.VGirl3.collectmoney.WeightLiftingScreen;
import com.al.VGirl3.dart.DartScene;
import com.al.VGirl3.driving.GameScene;
import com.al.VGirl3.exboy.ExBoyScene;
import com.al.VGirl3.exboy.MotorcycleMenu;
import com.al.VGirl3.pipe.PipeGameScreen;
import com.al.VGirl3.scuba.ScubaScreen;
import com.al.VGirl3.scuba.SkiScreen;
import com.al.VGirl3.scuba.SpeedFlyScreen;
import com.al.VGirl3.shaving.ShavingScene;
import com.al.game.GameMidlet;
import com.al.game.GameView;
import com.al.game.Scene;
import com.al.game.events.GameContext;
import com.al.game.events.LoadingProgress;
import com.al.game.events.TextRenderer;
import com.al.game.events.TextResource;

/**
 * Builds on GameView's layer stack (addLayer, showLayer, hideLayer, pauseLayer, resumeLayer,
 * resetLayerNamed, findLayer, getLayerInfo) and its stack of soft key labels, where
 * getSoftLabel(-6) is drawn on the left and getSoftLabel(-7) on the right.
 */
public class MainCanvas extends GameView {

    /**
     * Loaded in the constructor; its width and height are copied into softKeySize, and both soft
     * key backgrounds reuse this one image.
     */
    private Image softKeyImage;
    /**
     * Drawn at the top-left corner by drawTopBar; getTopBarHeight reports its height so screens
     * can lay out below it.
     */
    private Image topBarImage;
    private final int paddingSize = 8;
    public int wrapInset = 0;
    public static Image sharedImage;
    /**
     * Eleven rows of four integers each, public and static so other screens can read them
     * directly.
     */
    public static int[][] iconRegions = {
            {   0,   0,  26, 11 }, { 26,   0,  65, 14 }, { 91,   0, 101, 11 }, {192,   0,  43, 14 }, {235,   0,  41, 11 },
            {   0,  14,  84, 14 }, { 84,  14,  32, 11 }, {116,  14,  31, 11 }, {147,  14,  35, 11 }, {182,  14,  33, 11 },
            {215,  14,  58, 11 }
    };

    private static TextRenderer fontRenderer;
    /**
     * Three values per glyph, passed with fontHeight and a colour to TextRenderer.loadGlyphs in
     * the constructor together with the sheet image_font.png.
     */
    private static final int[][] glyphRegions = {
        { 0, 0, 3 }, { 0, 0, 3 }, { 3, 0, 6 }, { 9, 0, 11 }, { 20, 0, 9 }, { 29, 0, 13 }, { 42, 0, 12 }, { 54, 0, 3 },
        { 57, 0, 4 }, { 61, 0, 4 }, { 65, 0, 8 }, { 73, 0, 9 }, { 82, 0, 3 }, { 85, 0, 7 }, { 92, 0, 3 }, { 95, 0, 7 },
        { 0, 17, 9 }, { 9, 17, 3 }, { 12, 17, 9 }, { 21, 17, 9 }, { 30, 17, 9 }, { 39, 17, 9 }, { 48, 17, 9 }, { 57, 17, 9 },
        { 66, 17, 9 }, { 75, 17, 9 }, { 84, 17, 3 }, { 87, 17, 3 }, { 90, 17, 8 }, { 98, 17, 7 }, { 105, 17, 8 }, { 113, 17, 9 },
        { 0, 33, 9 }, { 9, 33, 9 }, { 18, 33, 9 }, { 27, 33, 9 }, { 36, 33, 9 }, { 45, 33, 9 }, { 54, 33, 9 }, { 63, 33, 9 },
        { 72, 33, 9 }, { 81, 33, 3 }, { 84, 33, 9 }, { 93, 33, 9 }, { 102, 33, 8 }, { 110, 33, 11 }, { 121, 33, 9 }, { 130, 33, 9 },
        { 0, 49, 9 }, { 9, 49, 9 }, { 18, 49, 9 }, { 27, 49, 9 }, { 36, 49, 9 }, { 45, 49, 9 }, { 54, 49, 9 }, { 63, 49, 13 },
        { 76, 49, 9 }, { 85, 49, 9 }, { 94, 49, 9 }, { 103, 49, 5 }, { 108, 49, 7 }, { 115, 49, 5 }, { 120, 49, 7 }, { 127, 49, 7 },
        { 0, 65, 4 }, { 4, 65, 8 }, { 12, 65, 8 }, { 20, 65, 8 }, { 28, 65, 8 }, { 36, 65, 8 }, { 44, 65, 6 }, { 50, 65, 8 },
        { 58, 65, 8 }, { 66, 65, 3 }, { 69, 65, 4 }, { 73, 65, 8 }, { 81, 65, 3 }, { 84, 65, 11 }, { 95, 65, 8 }, { 103, 65, 8 },
        { 0, 81, 8 }, { 8, 81, 8 }, { 16, 81, 7 }, { 23, 81, 8 }, { 31, 81, 6 }, { 37, 81, 8 }, { 45, 81, 8 }, { 53, 81, 11 },
        { 64, 81, 8 }, { 72, 81, 8 }, { 80, 81, 8 }, { 88, 81, 4 }, { 92, 81, 3 }, { 95, 81, 4 }, { 99, 81, 9 }
    };
    /**
     * Glyph height handed to loadGlyphs; paintFrame spaces debug lines by the renderer's own
     * height rather than by this constant.
     */
    public static final int fontHeight = 15;
    public static final String IMAGE_KEY = "image";
    /**
     * The string constants in this block name events; processEvent compares event.getName()
     * against equal string literals rather than these constants, so a renamed constant no longer
     * matches unless the literal changes with it.
     */
    public static final String EMAIL_SYNC_LABEL = "Email Sync";
    public static final String SMS_SYNC_LABEL = "SMS Sync";
    public static final String NEXT_MINIGAME_DETAILS = "Next Minigame Details";
    public static final String GENERATE_SMS_LABEL = "Generate SMS";
    public static final String CHOOSE_GIRL_LABEL = "Choose Girl";
    public static final String SET_GIRL_LABEL = "Set Girl";
    public static final String MINIGAME_INTRO_LABEL = "Minigame Introduction";
    public static final String DATE_MISS_LABEL = "Date Miss";

    /**
     * Indexed by getFinalResultEvent with max(0, goodDates - 1): five dates with result 1 give
     * index 4, "Final Result A"; one or none give index 0, "Final Result E".
     */
    public static final String[] FINAL_RESULT_LABELS = new String[] { "Final Result E", "Final Result D", "Final Result C", "Final Result B", "Final Result A" };
    public static final int[] scoreThresholds = { 30, 50, 70, 80 };

    public static final String END_GAME_LABEL = "End Game";
    public static final String RESTART_LABEL = "Restart";
    public static final String SCORE_SYNC_LABEL = "Score Sync";
    public static final String LOVE_LETTER_LABEL = "Love Letter";
    public static final String LOVER_LETTER_CONTENT_LABEL = "Lover Letter Content";
    public static final String ERROR_LABEL = "Error";
    public static final int SCREEN_1 = 1;
    public static final int SCREEN_2 = 2;
    public static final int SCREEN_3 = 3;
    public static final int SCREEN_4 = 4;
    public static final int SCREEN_5 = 5;
    public static final int SCREEN_6 = 6;
    public static final int SCREEN_7 = 7;
    public static final int SCREEN_8 = 8;
    public static final int SCREEN_9 = 9;
    public static final int SCREEN_10 = 10;
    public static final int SCREEN_11 = 11;
    public static final int SCREEN_12 = 12;
    public static final int SCREEN_13 = 13;
    public static final int SCREEN_14 = 14;
    public static final int SCREEN_15 = 15;
    public static final int SCREEN_16 = 16;
    public static final int SCREEN_17 = 17;
    public static final int SCREEN_18 = 18;
    public static final int SCREEN_19 = 19;
    public static final int SCREEN_20 = 20;
    public static final int SCREEN_21 = 21;
    public static final int SCREEN_22 = 22;
    public static final int SCREEN_25 = 25;
    public static final int SCREEN_24 = 24;
    public static final int HOME_SCREEN_ID = 23;
    public static final int SCENE_CODE_26 = 26;
    public static final int SCENE_CODE_27 = 27;
    public static final int SCENE_CODE_28 = 28;
    public static final int SCENE_CODE_29 = 29;
    public static final int ARCADE_EXTRA = 30;
    public static final int ARCADE_CODE = 31;
    public static final int ARCADE_FULL = 32;
    public static final int ARCADE_LOW = 33;
    public static final int ARCADE_MID = 34;
    public static final int ARCADE_MAX = 35;
    /**
     * These are layer names of minigames; resumeActiveMinigame compares activeMinigame against
     * literal copies of CollectMoney, Barbell and the three Kissing names to decide whether the
     * right soft key stays empty.
     */
    public static final String MG_DRIVING = "Driving";
    public static final String MG_BULL_RIDING = "BullRiding";
    public static final String MG_SURFING = "Surfing";
    public static final String MG_PIPE_MASTER = "PipeMaster";
    public static final String MG_DART_CHLOE = "DartChloe";
    public static final String MG_DART_BREE = "DartBree";
    public static final String MG_EX_BOYFRIEND = "ExBoyFriend";
    public static final String MG_MOTO_FIGHT = "MotoFight";
    public static final String MG_BUBBLE_BATH_ARIELLE = "BubbleBathArielle";
    public static final String MG_BUBBLE_BATH_BREE = "BubbleBathBree";
    public static final String MG_SPEED_FLY = "SpeedFly";
    public static final String MG_SKI_GAME = "SkiGame";
    public static final String MG_SCUBA = "Scuba";
    public static final String MG_BUGS = "Bugs";
    public static final String MG_SHAVING = "Shaving";
    public static final String MG_RACING = "Racing";
    public static final String MG_BARBELL = "Barbell";
    public static final String MG_COLLECT_MONEY = "CollectMoney";
    public static final String MG_KISSING_ARIELLE = "KissingArielle";
    public static final String MG_KISSING_BREE = "KissingBree";
    public static final String MG_KISSING_CHLOE = "KissingChloe";
    public static final String MINIGAME_LABEL = "Minigame";
    public static final String GOOD_MINIGAME_RESULT = "Good Minigame Result";
    public static final String BAD_MINIGAME_RESULT = "Bad Minigame Result";
    public static final String PHONE_3_LABEL = "Phone 3";
    public static final String PHONE_CHAT_LABEL = "Phone Chat";
    public static final String PHONE_CHAT_CONTENT_LABEL = "Phone Chat Content";
    public static final String PHONE_SMS_LABEL = "Phone SMS";
    public static final String PHONE_SMS_CREATE_NEW_LABEL = "Phone sms createnew 321";
    public static final String SMS_BOX_INBOX_LABEL = "SMS Box Inbox";
    public static final String SMS_BOX_OUTBOX_LABEL = "SMS Box Outbox";
    public static final String SMS_CONTENT_LABEL = "SMS Content";
    public static final String SMS_STATUS_UPDATE_LABEL = "SMS Status Update";
    public static final String COMPUTER_1_LABEL = "Computer 1";
    public static final String COMPUTER_EMAIL_LABEL = "Computer Email";
    public static final String CALENDAR_LABEL = "Calendar";
    public static final String CALENDAR_CONTENT_LABEL = "Calendar Content";
    public static final String ARCADE_LABEL = "Arcade";
    public static final String COMPUTER_ARCADE_CONTENT_LABEL = "Computer arcade content";
    public static final String GALLERY_LABEL = "Gallery";
    public static final String GENERATE_EMAIL_LABEL = "Generate Email";
    public static final String EMAIL_BOX_LABEL = "Email Box";
    public static final String EMAIL_CONTENT_LABEL = "Email Content";
    public static final String EMAIL_STATUS_UPDATE_LABEL = "Email Status Update";
    public static final String COMPUTER_EMAIL_READ_LABEL = "Computer email READ";
    public static final String EMPTY_LABEL = "Empty";
    public static final String UNLOCKED_SCENE_LABEL = "UnLocked scene";
    public static final String LOCKER_LABEL = "Locker";
    public static final String LOCK_SCENE_CONTENT_LABEL = "Lock scene content";
    public static final String GAME_LIST_LABEL = "Game List";
    public static final String LOGIN_LABEL = "Login";
    public static final String NICK_NAME_LABEL = "Nick Name";
    public static final String MOVIE_LABEL = "Movie";
    public static final String SPLASH_LABEL = "Splash";
    public static final String MAP_LABEL = "Map";
    public static final String MAIN_MENU_LABEL = "Main Menu";
    public static final String SCORE_LABEL = "Score";
    /**
     * getFinalResultEvent builds its event name with the same "Request " prefix written as a
     * literal, and processEvent builds its menu item requests the same way.
     */
    public static final String REQUEST_PREFIX = "Request ";
    public static final String RESPONSE_PREFIX = "Response ";
    /**
     * Filled from the label resource in loadTexts; replaceNewlines replaces each occurrence of it
     * with a newline, so it is null until loadTexts has run.
     */
    private static String newlineKeyword;
    
    /**
     * The four computer items feed the Computer 1 menu in processEvent: index 0 titles the email
     * submenu, 1 the calendar, 2 the arcade and 3 the gallery.
     */
    private String[] computerEventItems = new String[4];
    /**
     * Its length, 2, is written into the email submenu payload as the item count, matching the two
     * items added in the Computer Email branch.
     */
    private String[] computerEmailItems = new String[2];
    /**
     * Index 1 titles the SMS submenu and index 0 the chat item inside the Phone 3 menu.
     */
    private static String[] phoneEventItems = new String[2];
    /**
     * Its length, 2, becomes the item count of the SMS submenu, which gets exactly two items: the
     * love letter request and the inbox.
     */
    public String[] phoneSmsEventItems = new String[2];
    public static final int COLOR_BACKGROUND = 0x5196C7;
    public static final int COLOR_HIGHLIGHT = 0xC2C2CE;
    public static final int FLAG_ONE = 1;
    public static final int FLAG_ZERO = 0;
    /**
     * All soft key labels are read from the label resource in loadTexts and stay null before that;
     * a null or empty label is simply not drawn by drawSoftKeys.
     */
    public static String softKeyMenu;
    public static String softKeyBack;
    public static String softKeyExit;
    public static String softKeyNext;
    public static String softKeyYes;
    public static String softKeyNo;
    public static String softKeyEnd;
    public static String softKeyOk;
    public static String softKeySend;
    public static String softKeyQuit;
    /**
     * Index 0 colours soft key text, the clock and the fallback loading text; index 1 is the font
     * shadow colour and the dialog text colour.
     */
    public static final int[] softKeyColors = new int[] { 0xFEFEFE, 0x464646 };
    
    // Application State Variables
    private int currentFrame = 1;
    /**
     * Added as the first layer in the constructor and kept for the whole run; tickLayers decides
     * when to show it and processEvent tells it which new layer to track.
     */
    private LoadingScreen loadingScreen;
    
    // Dialog Display Properties
    public final int[] dialogSize = new int[] { 200, 200 };
    /**
     * Recomputed in drawDialog on every paint as the centre of the canvas: on a 240 by 320 canvas
     * the 200 by 200 box starts at (20, 60).
     */
    public final int[] dialogPosition = new int[2];
    public final int dialogPadding = 20;
    /**
     * Horizontal and vertical inner margin, used by showDialog for the wrap width and by
     * drawDialog and dialogKeyPressed for the text area.
     */
    public final int[] dialogMargin = new int[] { 5, 5 };
    /**
     * Index of the first visible dialog line; dialogKeyPressed keeps it between 0 and the line
     * count minus the rows that fit.
     */
    private int dialogScroll = 0;
    /**
     * drawDialog paints only while both the title and the wrapped lines are set; closeDialog
     * clears both.
     */
    private String dialogTitle;
    private String[] dialogLines;
    
    /**
     * Both hint flags start true and resetGame sets them back to true.
     */
    public static boolean mapHintPending = true;
    public static boolean galleryHintPending = true;
    /**
     * The static block copies these defaults rather than aliasing them, so writes to activeFlags
     * leave defaultFlags untouched and resetGame can copy them again to restore the start state.
     */
    public static final boolean[] defaultFlags = new boolean[] {true, false, false, true, false, false, true, false, true};
    public static boolean[] activeFlags = new boolean[defaultFlags.length];
    static {
        System.arraycopy(defaultFlags, 0, activeFlags, 0, activeFlags.length);
    }
    public static boolean progressFlag = false;
    /**
     * Name of the movie layer created by the most recent Movie event; processEvent clears it at
     * the start of every event.
     */
    private String pendingMovie = null;
    /**
     * Layer name of the running minigame, set from game.getName() in processEvent; pauseEvent and
     * resumeEvent use it to find the game, and null means no minigame.
     */
    public String activeMinigame = null;
    private int debugCounter = 0;
    public static boolean debugEnabled = false;
    private String debugText = "";
    private String[] debugLines = new String[0];
    /**
     * Holds at most MAX_DEBUG_LINES entries; logDebug copies it into debugLines, which paintFrame
     * reads.
     */
    private Vector<String> debugLog = new Vector<>();
    private final int MAX_DEBUG_LINES = 15;
    /**
     * Time of the previous tick, used by tickLayers to turn the gap between ticks into a
     * frames-per-second figure.
     */
    private long lastFrameTime = 0;
    
    // Virtual Time System
    private int nextEventId = -1; // Next scheduled event ID
    /**
     * Both the event id and its time use -1 for none; they are written to the record store by
     * setNextEvent and read back by loadRecords.
     */
    private long nextEventTime = -1; // Next scheduled event game clock time
    /**
     * Game minutes before nextEventTime during which getDateStatus counts an arrival as on time.
     */
    private final long ON_TIME_WINDOW_MINUTES = 120L;
    /**
     * Game minutes banked at the last setVirtualTime; while the clock runs, getVirtualTime adds
     * the real seconds since clockStartMillis.
     */
    private long virtualClock = 0;
    private boolean clockRunning = true;
    /**
     * Real time from which the running clock counts; setVirtualTime, setClockRunning and
     * showNotify reset it so elapsed time is not counted twice.
     */
    private long clockStartMillis;
    /**
     * Used both as the milliseconds-per-game-minute divisor in getVirtualTime and as the numerator
     * of the frame rate in tickLayers.
     */
    private final long ONE_SECOND_MILLIS = 1000L;
    /**
     * Captured by pauseEvent before it stops the clock, so resumeEvent restarts the clock only if
     * it was running when the canvas was hidden.
     */
    private boolean wasClockRunning = false;
    private final int MAX_TIMEOUT = 60;

    public static final int ZERO_CONST_2 = 0;
    public static final int NEGATIVE_ONE = -1;
    public static final int ZERO_CONST = 0;
    public static final int ONE_CONST_2 = 1;
    public static final int TWO_CONST = 2;
    
    // Game State Persistables
    public static int userId = -1;
    /**
     * These settings are static so other screens can read them; loadRecords restores each from the
     * record store and writes the default back when a record cannot be read.
     */
    public static String userName = "";
    public static int selectedGirl = 0;
    public static boolean isNewGame = true;
    public static boolean isSoundOn = true;
    public static boolean isVibrateOn = true;
    public static boolean isGameEnd = false;
    public static boolean optionFlag = false;
    /**
     * Set by the Restart event so the Main Menu event that follows shows the intro even though the
     * game had been in progress; that event clears it again.
     */
    public static boolean restartPending = false;
    /**
     * Private, so it is read and written only through isPrimaryFlag and setPrimaryFlag, like the
     * secondary flag below through its own pair.
     */
    private static boolean primaryFlag = false;
    private static boolean secondaryFlag = false;
    public static final int ADDITIONAL_CODE = 202;
    public static final int ONE_CONST = 1;
    public static final int MAX_PHONE_CODE = 1033;
    public static String versionString = "1";
    
    // Tama stats (cache and current)
    public static int[] tamaStatCache = new int[5];
    /**
     * Five stats in the order of TAMA_STAT_KEYS, each starting at 10; loadRecords and resetGame
     * set the cache to the same values as the current stats.
     */
    public static int[] tamaStatValues = new int[5];
    public final int MAX_SOFTKEY_ITEMS = 10;
    
    // Score Tracking
    public static int totalScore = 0;
    /**
     * One entry per date in DATE_RESULT_KEYS order; 0 means no result yet, getFinalResultEvent
     * counts entries equal to 1, and getCompletedDates counts nonzero entries from the front.
     */
    public static int[] dateResultValues = new int[5];
    
    // Persistent Storage
    public PersistentCache recordStore; // RMS Store
    
    // RMS keys
    public static final String KEY_VIRTUAL_CLOCK = "VirtualClock";
    /**
     * Every record is stored as decimal text, except the user name which is stored as UTF-8 bytes;
     * loadRecords parses the numbers back with Integer.parseInt.
     */
    public static final String KEY_NEXT_EVENT_ID = "NextEventId";
    public static final String KEY_NEXT_EVENT_TIME = "NextEventTime";
    public static final String[] TAMA_STAT_KEYS = new String[] {"TamaKissing", "TamaChat", "TamaPhysical", "TamaGift", "TamaHeart"};
    public static final String KEY_TOTAL_SCORE = "TotalScore";
    
    // Persistence keys for game settings
    public static final String KEY_USER_ID = "UserId";
    /**
     * Boolean settings are stored as "1" or "0"; loadRecords treats any nonzero number as true.
     */
    public static final String KEY_USER_NAME = "UserName";
    public static final String KEY_SELECT_GIRL = "SelectGirl";
    public static final String KEY_IS_NEW_GAME = "isNewGame";
    public static final String KEY_IS_SOUND_ON = "isSoundOn";
    public static final String KEY_IS_VIBRATE_ON = "isVibrateOn";
    public static final String KEY_IS_GAME_END = "isGameEnd";
    
    public static final String[] DATE_RESULT_KEYS = new String[] {"Date1Result", "Date2Result", "Date3Result", "Date4Result", "Date5Result"};
    public static final int MAX_RECORD_VALUE = 10000;
    public static final int ZERO_VALUE = 0;
    
    // Game Mode Flags
    public static boolean pendingNewMinigame = false;
    
    // Game text constants loaded from resources
    // Date/mission text constants loaded from resources
    public static String blinkDateTitle;
    /**
     * Filled from the "-blink" resource set at the start of loadTexts.
     */
    public static String blinkNoDateContent;
    public static String blinkDateEarlyContent;
    public static String blinkDateOkContent;
    public static String blinkDateLateContent;
    public static String blinkGameMapTitle;
    public static String blinkGameMapStartup;
    public static String scoreContentText;
    
    // Social/Communication text constants loaded from resources
    public static String blinkGalleryContent;
    public static String blinkLockContent;
    public static String blinkPhoneContent;
    public static String blinkComputerContent;
    public static String blinkComputerDatedContent;
    public static String blinkComputerRejectContent;
    
    // End Game/System text constants loaded from resources
    public static String blinkEndgameTitle;
    public static String blinkEndgameContent;
    public static String errorTitle;
    
    // Minigame intro texts (loaded from resources)
    public String driveArcadeKeyIntro;
    /**
     * Instance fields filled from the "-intro" resource set; processEvent picks among them when it
     * creates a driving minigame.
     */
    public String driveArcadePlayIntro;
    public String driveKeyIntro;
    /**
     * Entry i is the play intro for driving minigame id i + 1, so ids 1 to 15 map to indexes 0 to
     * 14.
     */
    public String[] driveIntroLines = new String[15];
    public String escapeKeyIntro;
    public String escapePlayIntro;
    
    /**
     * Set when tickLayers shows the loading screen and cleared when needsLoadingScreen hides it
     * again, so tickLayers does not call showLayer on every tick.
     */
    private boolean loadingPanelActive = false;
    /**
     * Combined with ContentPlayer.isBusy in isCanvasAllowed; while either blocks, showNotify and
     * hideNotify skip the GameView handling but still resume or pause the game.
     */
    private boolean canvasAllowed = true;
    private int pendingLoads = 0;
    
    /**
     * Interval in milliseconds between the autoSave calls made by tickLayers.
     */
    private static final int AUTO_SAVE_INTERVAL_MILLIS = 15000;
    private long lastAutoSaveTime = 0;
    
    private int pendingCounter = 0;
    private long pendingTime = 0;
    
    // Panel that opened the main menu, restored afterwards
    private static Scene callerPanel = null;
    /**
     * Soft key labels of callerPanel, the static panel that opened the main menu; openCallerPanel
     * saves both and restoreCallerPanel pushes them back.
     */
    private String[] callerSoftKeys = null;
    public static final int NO_SCORE = -3;
    
    // Internal State Flags
    public static boolean extraMode = false;
    /**
     * When true the computer menu is built with three items and no Gallery entry; when false it
     * gets four.
     */
    public static boolean computerVariant = false;
    public static boolean hideLocker = false;
    public static boolean endDialogDismissed = false;
    public static boolean endGameNotice = false;
    public static boolean endMenuShown = false;
    public static boolean flagBR = false;
    /**
     * Width and height of softKeyImage, cached once in the constructor for drawSoftKeys.
     */
    private int[] softKeySize = new int[2];
    
    /**
     * While true the Main Menu event treats the game as in progress and skips the intro.
     */
    private boolean inSession = false;
    private boolean overlayFlag = false;

    /**
     * Static so screens without a canvas reference can draw text; it returns null until a
     * MainCanvas has been constructed, and each new MainCanvas replaces it.
     */
    public static TextRenderer getFontRenderer() {
        return fontRenderer;
    }
    
    /**
     * Loads four text sets one after another, "-blink", "-label", "-intro" and "-girlb", and
     * copies their strings into static fields of this and other screens plus a few instance
     * fields. Each set is unloaded before the next is loaded, so every getText call reads from the
     * set loaded just above it. A failed load only prints its stack trace, and the getText calls
     * after it still run.
     */
    private void loadTexts() {
        TextResource texts = getMidlet().getResourceLoader();

        try {
            getMidlet().getResourceLoader().load("-blink");
        } catch (IOException e) {
            e.printStackTrace();
        }
        
        // Date/mission text loading
        blinkDateTitle = texts.getText("BLINK_DATE_TITLE");
        blinkNoDateContent = texts.getText("BLINK_NO_DATE_CONTENT");
        blinkDateEarlyContent = texts.getText("BLINK_DATE_EARLY_CONTENT");
        blinkDateOkContent = texts.getText("BLINK_DATE_OK_CONTENT");
        blinkDateLateContent = texts.getText("BLINK_DATE_LATE_CONTENT");
        blinkGameMapTitle = texts.getText("BLINK_GAME_MAP_TITLE");
        blinkGameMapStartup = texts.getText("BLINK_GAME_MAP_STARTUP");
        scoreContentText = texts.getText("BLINK_SCORE_CONTENT");
        
        // Social/Communication text loading
        blinkGalleryContent = texts.getText("BLINK_GALLERY_CONTENT");
        blinkLockContent = texts.getText("BLINK_LOCK_CONTENT");
        blinkPhoneContent = texts.getText("BLINK_PHONE_CONTENT");
        blinkComputerContent = texts.getText("BLINK_COMPUTER_CONTENT");
        blinkComputerDatedContent = texts.getText("BLINK_COMPUTER_DATED_CONTENT");
        blinkComputerRejectContent = texts.getText("BLINK_COMPUTER_REJECT_CONTENT");
        
        // End Game/System text loading
        blinkEndgameTitle = texts.getText("BLINK_ENDGAME_TITLE");
        blinkEndgameContent = texts.getText("BLINK_ENDGAME_CONTENT");
        errorTitle = texts.getText("ERROR_TITLE");
        
        // Chat screen result strings
        ChatScreen.scoreTitle = texts.getText("CHAT_RESULT_TITLE");
        ChatScreen.scoreSubtitles[0] = texts.getText("CHAT_RESULT_CONTENT[0]");
        ChatScreen.scoreSubtitles[1] = texts.getText("CHAT_RESULT_CONTENT[1]");
        
        // Chat screen intro strings
        ChatScreen.introTitle = texts.getText("CHAT_INTRO_TITLE");
        ChatScreen.introText = texts.getText("CHAT_INTRO_CONTENT");
        
        // UI label loading
        texts.unload();
        
        try {
            texts.load("-label");
        } catch (IOException e) {
            e.printStackTrace();
        }
        
        newlineKeyword = texts.getText("NEXT_LINE_KEYWORD");
        computerEventItems[0] = texts.getText("COMPUTER_EVENT_ITEM[0]");
        computerEventItems[1] = texts.getText("COMPUTER_EVENT_ITEM[1]");
        computerEventItems[2] = texts.getText("COMPUTER_EVENT_ITEM[2]");
        computerEventItems[3] = texts.getText("COMPUTER_EVENT_ITEM[3]");
        
        // Computer email events
        computerEmailItems[0] = texts.getText("COMPUTER_EMAIL_EVENT_ITEM[0]");
        computerEmailItems[1] = texts.getText("COMPUTER_EMAIL_EVENT_ITEM[1]");
        
        phoneEventItems[0] = texts.getText("PHONE_EVENT_ITEM[0]");
        phoneEventItems[1] = texts.getText("PHONE_EVENT_ITEM[1]");
        
        phoneSmsEventItems[0] = texts.getText("PHONE_SMS_EVENT_ITEM[0]");
        phoneSmsEventItems[1] = texts.getText("PHONE_SMS_EVENT_ITEM[1]");
        
        softKeyMenu = texts.getText("SOFTKEY_MENU");
        softKeyBack = texts.getText("SOFTKEY_BACK");
        softKeyExit = texts.getText("SOFTKEY_EXIT");
        softKeyNext = texts.getText("SOFTKEY_NEXT");
        softKeyYes = texts.getText("SOFTKEY_YES");
        softKeyNo = texts.getText("SOFTKEY_NO");
        softKeyEnd = texts.getText("SOFTKEY_END");
        softKeyOk = texts.getText("SOFTKEY_OK");
        softKeySend = texts.getText("SOFTKEY_SEND");
        softKeyQuit = texts.getText("SOFTKEY_QUIT");
        // Room map labels are picked by index from the ROOM_MAP_LABEL list; index 2 is read for
        // both spareLabel and lockerLabel.
        MapItemScreen.gameListLabel = texts.getText("ROOM_MAP_LABEL[12]");
        MapItemScreen.earnMoneyLabel = texts.getText("ROOM_MAP_LABEL[3]");
        MapItemScreen.phoneLabel = texts.getText("ROOM_MAP_LABEL[4]");
        MapItemScreen.workOutLabel = texts.getText("ROOM_MAP_LABEL[10]");
        MapItemScreen.kissesLabel = texts.getText("ROOM_MAP_LABEL[11]");
        MapItemScreen.scoreLabel = texts.getText("ROOM_MAP_LABEL[5]");
        MapItemScreen.dateLabel = texts.getText("ROOM_MAP_LABEL[6]");
        MapItemScreen.spareLabel = texts.getText("ROOM_MAP_LABEL[2]");
        MapItemScreen.computerLabel = texts.getText("ROOM_MAP_LABEL[1]");
        MapItemScreen.lockerLabel = texts.getText("ROOM_MAP_LABEL[2]");
        GirlSelectScreen.title = texts.getText("SELECT_GIRL_TITLE");
        GirlSelectScreen.girlNames[0] = texts.getText("GIRLA_NAME");
        GirlSelectScreen.girlNames[1] = texts.getText("GIRLB_NAME");
        GirlSelectScreen.girlNames[2] = texts.getText("GIRLC_NAME");
        
        // Fills every slot of MessageScreen.listMessages, building each key from its index, e.g.
        // slot 3 reads "LIST_MESSAGE[3]", so the array length decides how many keys are read.
        for (int i = 0; i < MessageScreen.listMessages.length; i++) {
            MessageScreen.listMessages[i] = texts.getText(new StringBuffer().append("LIST_MESSAGE[").append(i).append("]").toString());
        }
        
        NameInputForm.formTitle = texts.getText("NICKFORM_TITLE");
        NameInputForm.fieldLabel = texts.getText("NICKFORM_NICK_LABEL");
        NameInputForm.backLabel = texts.getText("NICKFORM_BACK");
        NameInputForm.enterLabel = texts.getText("NICKFORM_ENTER");
        NameInputForm.hintText = texts.getText("NICKFORM_ERROR_MESSAGE");
        StatusScreen.firstLabel = texts.getText("SCORE_LOVE");
        StatusScreen.secondLabel = texts.getText("SCORE_DATES");
        StatusScreen.statNames[0] = texts.getText("SCORE_ICON_NAME[0]");
        StatusScreen.statNames[1] = texts.getText("SCORE_ICON_NAME[1]");
        StatusScreen.statNames[2] = texts.getText("SCORE_ICON_NAME[2]");
        StatusScreen.statNames[3] = texts.getText("SCORE_ICON_NAME[3]");
        StatusScreen.statNames[4] = texts.getText("SCORE_ICON_NAME[4]");
        StatusScreen.footerLines[0] = texts.getText("SCORE_NAME[0]");
        StatusScreen.footerLines[1] = texts.getText("SCORE_NAME[1]");
        texts.unload();

        try {
            texts.load("-intro");
        } catch (IOException e) {
            e.printStackTrace();
        }
        
        // The "-intro" set supplies the shared minigame titles and labels, the driving intros and
        // the driving result messages.
        MiniGame.goalTitle = texts.getText("MG_PLAYINTRO_TITLE");
        MiniGame.keysTitle = texts.getText("MG_KEYINTRO_TITLE");
        MiniGame.resultTitle = texts.getText("MG_RESULT");
        MiniGame.pausedTitle = texts.getText("MG_PAUSE");
        MiniGame.retryTitle = texts.getText("MG_RETRY_TITLE");
        MiniGame.confirmExitText = texts.getText("MG_CONFIRM_EXIT");
        MiniGame.retryText = texts.getText("MG_RETRY_CONTENT");
        MiniGame.readyLabel = texts.getText("MG_READY_LABEL");
        MiniGame.goLabel = texts.getText("MG_GO_LABEL");
        MiniGame.roundLabel = texts.getText("MG_LEVEL_LABEL");
        MiniGame.clearLabel = texts.getText("MG_CLEAR_LABEL");
        MiniGame.lostLifeLabel = texts.getText("MG_LOST_LIFE_LABEL");
        driveArcadeKeyIntro = texts.getText("DRIVE_ARCADE_KEYINTRO");
        driveArcadePlayIntro = texts.getText("DRIVE_ARCADE_PLAYINTRO");
        GameScene.arcadeWinText = texts.getText("DRIVE_ARCADE_WIN");
        GameScene.arcadeLoseText = texts.getText("DRIVE_ARCADE_LOSE");
        driveKeyIntro = texts.getText("DRIVE_KEYINTRO");
        driveIntroLines[0] = texts.getText("DRIVE_PLAYINTRO[0]");
        driveIntroLines[1] = texts.getText("DRIVE_PLAYINTRO[1]");
        driveIntroLines[2] = texts.getText("DRIVE_PLAYINTRO[2]");
        driveIntroLines[3] = texts.getText("DRIVE_PLAYINTRO[3]");
        driveIntroLines[4] = texts.getText("DRIVE_PLAYINTRO[4]");
        driveIntroLines[5] = texts.getText("DRIVE_PLAYINTRO[5]");
        driveIntroLines[6] = texts.getText("DRIVE_PLAYINTRO[6]");
        driveIntroLines[7] = texts.getText("DRIVE_PLAYINTRO[7]");
        driveIntroLines[8] = texts.getText("DRIVE_PLAYINTRO[8]");
        driveIntroLines[9] = texts.getText("DRIVE_PLAYINTRO[9]");
        driveIntroLines[10] = texts.getText("DRIVE_PLAYINTRO[10]");
        driveIntroLines[11] = texts.getText("DRIVE_PLAYINTRO[11]");
        driveIntroLines[12] = texts.getText("DRIVE_PLAYINTRO[12]");
        driveIntroLines[13] = texts.getText("DRIVE_PLAYINTRO[13]");
        driveIntroLines[14] = texts.getText("DRIVE_PLAYINTRO[14]");
        GameScene.winMessage = texts.getText("DRIVE_ON_TIME_MSG");
        GameScene.loseMessage = texts.getText("DRIVE_LATE_MSG");
        GameScene.noFuelMessage = texts.getText("DRIVE_NO_FUEL_MSG");
        GameScene.checkPointTitle = texts.getText("DRIVE_CHECK_POINT");
        GameScene.checkPointText = texts.getText("DRIVE_CHECK_POINT_MSG");
        
        texts.unload();

        try {
            texts.load("-girlb");
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The "-girlb" set supplies only the two escape intros, used for minigame id 21.
        escapeKeyIntro = texts.getText("ESCAPE_KEYINTRO");
        escapePlayIntro = texts.getText("ESCAPE_PLAYINTRO");
        texts.unload();
    }

    /**
     * Order matters here: font and images first, then the record store, the loading screen and the
     * splash, then dialog placement, saved records, texts and finally the cached soft key size.
     */
    public MainCanvas(GameMidlet midlet) {
        super(midlet);
        
        // Set background and fullscreen mode for canvas
        setBackgroundColor(COLOR_BACKGROUND);
        super.setFullScreenMode(true);
        
        // Initialize bitmap font renderer
        fontRenderer = new TextRenderer(getMidlet().getResourceLoader());
        // The glyph sheet and both UI images share one try block, so an IOException from the font
        // load skips the two image loads as well.
        try {
            fontRenderer.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            fontRenderer.loadGlyphs("/image_font.png", glyphRegions, fontHeight, 0xFEFEFE, 0);
            fontRenderer.setShadowColor(softKeyColors[1]);
            fontRenderer.setHighlightColor(0xD4D4D4);
            
            // Load UI graphics assets
            topBarImage = Image.createImage("/topbar.png");
            softKeyImage = Image.createImage("/softkey.png");
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
        
        // Initialize RMS persistent storage manager
        recordStore = new PersistentCache("VGIRL3RMS");
        
        // Initialize and display the loading screen
        loadingScreen = new LoadingScreen();
        this.addLayer(loadingScreen);

        // The splash is built with a Main Menu event and is enabled, made drawable and shown at
        // start-up.
        Scene splash = new SplashScreen("splash.jpg", GameContext.forName("Main Menu"));
        splash.setEnabled(true);
        splash.setDrawable(true);
        this.addLayer(splash);
        this.showLayer(splash.getName());

        // Centres the 200 by 200 dialog; drawDialog repeats this on each paint.
        dialogPosition[0] = (getWidth() - dialogSize[0]) / 2;
        dialogPosition[1] = (getHeight() - dialogSize[1]) / 2;
        // Changes a static value shared by every UiPainter caller, and each MainCanvas constructed
        // lowers it by another 3.
        UiPainter.padding -= 3;
        
        // Runs before loadTexts; logDebug calls here record nothing unless debugEnabled was set
        // beforehand, since it starts false.
        loadRecords();
        logDebug("Current Active Thread: " + Thread.activeCount());
        loadTexts();
        // Caches the image size once so drawSoftKeys need not query it on every paint.
        softKeySize[0] = softKeyImage.getWidth();
        softKeySize[1] = softKeyImage.getHeight();
    }
    
    // Loads persisted state, writing defaults for any missing record
    private void loadRecords() {
        long virtualTime = 0L;
        int nextEventId = -1;
        long nextEventTime = -1L;
        int userId = -1;
        String userName = "";
        int selectedGirl = 0;
        int isNewGame = 1;
        int isSoundOn = 1;
        int isVibrateOn = 1;
        int isGameEnd = 0;
        int totalScore = 0;
        
        // Default value 10 for each stat, used when its record cannot be read.
        int[] tamaStats = new int[5];
        for (int i = 0; i < tamaStats.length; i++) {
            tamaStats[i] = 10;
        }
        
        int[] dateResults = new int[5];

        try {
            // The clock is parsed as an int; setVirtualTime only stores values below 1440000,
            // which fits.
            virtualTime = Integer.parseInt(new String(recordStore.get(KEY_VIRTUAL_CLOCK)));
        } catch (Exception exception) {
            saveRecord(KEY_VIRTUAL_CLOCK, String.valueOf(virtualTime).getBytes());
        }

        // When the read fails virtualClock stays 0, and 0 has just been queued for the store.
        virtualClock = virtualTime;

        // Id and time share one try block and the fields are set only after both parse, so a
        // failure on either resets both to -1 through setNextEvent.
        try {
            nextEventId = Integer.parseInt(new String(recordStore.get(KEY_NEXT_EVENT_ID)));
            nextEventTime = Integer.parseInt(new String(recordStore.get(KEY_NEXT_EVENT_TIME)));
            this.nextEventId = nextEventId;
            this.nextEventTime = nextEventTime;
        } catch (Exception exception) {
            setNextEvent(nextEventId, nextEventTime);
        }

        try {
            userId = Integer.parseInt(new String(recordStore.get(KEY_USER_ID)));
            MainCanvas.userId = userId;
        } catch (Exception exception) {
            setUserId(userId);
        }

        try {
            userName = new String(recordStore.get(KEY_USER_NAME), "UTF-8");
            MainCanvas.userName = userName;
        } catch (Exception exception) {
            setUserName(userName);
        }

        // Girl and new-game flag share a try block; if the girl parses but the flag does not,
        // setSelectedGirl gets the parsed girl and rewrites the flag from it, e.g. girl 2 gives
        // isNewGame false.
        try {
            selectedGirl = Integer.parseInt(new String(recordStore.get(KEY_SELECT_GIRL)));
            MainCanvas.selectedGirl = selectedGirl;
            isNewGame = Integer.parseInt(new String(recordStore.get(KEY_IS_NEW_GAME)));
            MainCanvas.isNewGame = isNewGame != 0;
        } catch (Exception exception) {
            setSelectedGirl(selectedGirl);
        }

        try {
            isSoundOn = Integer.parseInt(new String(recordStore.get(KEY_IS_SOUND_ON)));
            MainCanvas.isSoundOn = isSoundOn != 0;
        } catch (Exception exception) {
            // The local still holds its default 1 when the read fails, so the default written is
            // true.
            setSoundOn(isSoundOn == 1);
        }

        try {
            isGameEnd = Integer.parseInt(new String(recordStore.get(KEY_IS_GAME_END)));
            MainCanvas.isGameEnd = isGameEnd != 0;
        } catch (Exception exception) {
            setGameEnded(isGameEnd == 1);
        }

        try {
            isVibrateOn = Integer.parseInt(new String(recordStore.get(KEY_IS_VIBRATE_ON)));
            MainCanvas.isVibrateOn = isVibrateOn != 0;
        } catch (Exception exception) {
            setVibrateOn(isVibrateOn == 1);
        }

        try {
            totalScore = Integer.parseInt(new String(recordStore.get(KEY_TOTAL_SCORE)));
            MainCanvas.totalScore = totalScore;
        } catch (Exception exception) {
            setTotalScore(totalScore);
        }
        
        for (int i = 0; i < TAMA_STAT_KEYS.length; i++) {
            try {
                tamaStats[i] = Integer.parseInt(new String(recordStore.get(TAMA_STAT_KEYS[i])));
                tamaStatValues[i] = tamaStats[i];
            } catch (Exception exception2) {
                setTamaStat(i, tamaStats[i]);
            }
            // Runs in both the success and failure paths, so the cache always starts equal to the
            // current stat.
            tamaStatCache[i] = tamaStats[i]; // Sync cache with persistent
        }
        
        for (int i = 0; i < DATE_RESULT_KEYS.length; i++) {
            try {
                dateResults[i] = Integer.parseInt(new String(recordStore.get(DATE_RESULT_KEYS[i])));
                dateResultValues[i] = dateResults[i];
            } catch (Exception exception2) {
                // Missing date results default to 0, which marks the date as not played.
                setDateResult(i, dateResults[i]);
            }
        }
    }

    /**
     * Hides the panel that asked for the main menu: it is disabled, made undrawable and paused,
     * its two soft key labels are saved, and a Main Menu event is sent through EventHandler with
     * the panel as source. restoreCallerPanel must run only after this, because it reads both
     * callerPanel and callerSoftKeys.
     */
    public void openCallerPanel(Scene panel) {
        callerPanel = panel;
        callerPanel.setEnabled(false);
        callerPanel.setDrawable(false);
        pauseLayer(callerPanel.getName());
        this.callerSoftKeys = new String[2];
        this.callerSoftKeys[0] = getSoftLabel(-6);
        this.callerSoftKeys[1] = getSoftLabel(-7);
        EventHandler.handleEvent(GameContext.forName("Main Menu"), panel, this);
    }

    /**
     * Undoes openCallerPanel: re-enables and resumes the saved panel, replaces the top soft key
     * labels with the saved pair and clears both saved references.
     */
    public void restoreCallerPanel() {
        System.out.println(new StringBuffer().append("--callerSoftKeys[1]:").append(this.callerSoftKeys[1]).toString());
        callerPanel.setEnabled(true);
        callerPanel.setDrawable(true);
        resumeLayer(callerPanel.getName());
        popSoftLabels();
        pushSoftLabels(this.callerSoftKeys[0], this.callerSoftKeys[1]);
        this.callerSoftKeys = null;
        callerPanel = null;
    }

    /**
     * The Main Menu event also checks callerPanel, treating a non-null panel as a game in
     * progress.
     */
    public boolean hasCallerPanel() {
        return callerPanel != null;
    }

    // Writes the whole in-memory game state back to the record store
    public void saveState() {
        setVirtualTime(virtualClock);
        setNextEvent(nextEventId, nextEventTime);
        setSelectedGirl(selectedGirl);
        setTotalScore(totalScore);
        setGameEnded(isGameEnd);

        for (int i = 0; i < TAMA_STAT_KEYS.length; i++) {
            setTamaStat(i, tamaStatValues[i]);
        }

        for (int i = 0; i < DATE_RESULT_KEYS.length; i++) {
            setDateResult(i, dateResultValues[i]);
        }
    }

    public void setInSession(boolean flag) {
        inSession = flag;
    }

    /**
     * Puts progress back to a fresh start but keeps user id, name, sound and vibrate. saveState
     * runs while clockRunning still holds its old value, so a running clock gets its zeroed value
     * stored; clockRunning is then cleared directly, without setClockRunning, so no further time
     * is banked.
     */
    public void resetGame() {
        virtualClock = 0L;
        nextEventId = -1;
        nextEventTime = -1L;
        selectedGirl = 0;
        totalScore = 0;
        for (int i = 0; i < TAMA_STAT_KEYS.length; i++) {
            tamaStatValues[i] = 10;
            tamaStatCache[i] = 10;
        }
        for (int i = 0; i < DATE_RESULT_KEYS.length; i++) {
            dateResultValues[i] = 0;
        }
        activeMinigame = null;
        mapHintPending = true;
        galleryHintPending = true;
        System.arraycopy(defaultFlags, 0, activeFlags, 0, activeFlags.length);
        pendingNewMinigame = false;
        progressFlag = false;
        isGameEnd = false;
        saveState();
        clockRunning = false;
    }

    /**
     * Only queues the write; setters that want it passed on at once follow with
     * recordStore.startWriter, and processEvent calls startWriter after every event.
     */
    public void saveRecord(String key, byte[] data) {
        recordStore.queueWrite(key, data);
    }

    /**
     * Returns null when no main menu layer exists; resumeEvent uses that to decide whether a
     * minigame may resume.
     */
    public MainMenuScreen getMainMenu() {
        return (MainMenuScreen) findLayer(MainMenuScreen.menuName);
    }

    /**
     * Builds an Error event whose payload holds the error type 1 and the message; processEvent
     * reads the type back, and ErrorPanel treats 1 as TYPE_ERROR, which offers only Quit.
     */
    public GameContext createEncodingErrorEvent() {
        String message = "UnsupportedEncodingException";
        logDebug(message);
        byte[][] data = new byte[2][0];
        data[0] = String.valueOf(1).getBytes();
        data[1] = message.getBytes();
        return new GameContext(1, "Error", GameContext.join(data), null);
    }

    /**
     * Tries the charset name "UTF-8" first and "UTF8" second; only the menu branch of processEvent
     * encodes text and can throw. If both fail it processes an Error event, whose branch does no
     * encoding, so the empty charset name is not used.
     */
    public void handleResponse(GameContext event) {
        try {
            processEvent(event, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            try {
                processEvent(event, "UTF8");
            } catch (UnsupportedEncodingException e2) {
                try {
                    processEvent(createEncodingErrorEvent(), "");
                } catch (UnsupportedEncodingException e3) {
                    e3.printStackTrace();
                }
            }
        }
    }

    /**
     * Same fallback chain as handleResponse.
     */
    public void handleMessage(GameContext event) {
        try {
            processEvent(event, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            try {
                processEvent(event, "UTF8");
            } catch (UnsupportedEncodingException e2) {
                try {
                    processEvent(createEncodingErrorEvent(), "");
                } catch (UnsupportedEncodingException e3) {
                    e3.printStackTrace();
                }
            }
        }
    }

    //Simple setter to associate a minigame identifier with the current canvas state.
    public void setActiveMinigame(String id) {
        activeMinigame = id;
    }

    /**
     * Checks whether a minigame identifier has been assigned to the current canvas.
     * 
     * @return {@code true} when a non-null minigame key is present; {@code false} otherwise.
     */
    public boolean hasActiveMinigame() {
        return activeMinigame != null;
    }

    public LoadingScreen getLoadingScreen() {
        return loadingScreen;
    }

    /**
     * Brings back the minigame named by activeMinigame, which must be set and present as a layer.
     * The game is resumed and shown, the right soft key is left empty for CollectMoney, Barbell
     * and the Kissing games and set to Back for the rest, and callerPanel is dropped without
     * restoring its soft keys.
     */
    public void resumeActiveMinigame() {
        resumeLayer(activeMinigame);
        MiniGame game = (MiniGame) findLayer(activeMinigame);
        game.setEnabled(true);
        game.setDrawable(true);
        popSoftLabels();
        // These minigames have no back soft key
        if (!activeMinigame.equals("CollectMoney") && !activeMinigame.equals("Barbell") && !activeMinigame.equals("KissingArielle")
                && !activeMinigame.equals("KissingBree") && !activeMinigame.equals("KissingChloe")) {
            pushSoftLabels(softKeyMenu, softKeyBack);
        } else {
            pushSoftLabels(softKeyMenu, null);
        }
        game.resume();
        callerPanel = null;
    }

    /**
     * Dispatches one event by name. Layers for the map, main menu, girl select, score and
     * minigames are added and shown at once; chat, love letter, game list and most message screens
     * are added disabled and hidden, with the loading screen tracking them. Every path ends with
     * recordStore.startWriter, so writes queued during the event are passed on.
     */
    private void processEvent(GameContext event, String encoding) throws UnsupportedEncodingException {
        pendingMovie = null;
        logDebug("@" + event.getName());
        // Banks the running clock into virtualClock and the store before anything else; when the
        // clock is stopped this does nothing.
        setVirtualTime(getVirtualTime());
        System.out.println("event name:" + event.getName());
        // Payload is an int id followed by a long game-clock time, read in that order.
        if (event.getName().equals("Next Minigame Details")) {
            setNextEvent(event.readInt(), event.readLong());
        } else if (event.getName().equals("Movie")) {
            Scene movie = new ContentPlayer(event);
            pendingMovie = movie.getName();
            movie.setEnabled(true);
            movie.setDrawable(true);
            movie.setExclusive(true);
            addLayer(movie);
            showLayer(movie.getName());
            popSoftLabels();
        } else if (event.getName().equals("Map")) {
            // Entering the map starts the clock; Main Menu and Minigame events stop it.
            setClockRunning(true);
            RoomMapScreen map = new RoomMapScreen();
            map.setEnabled(true);
            map.setDrawable(true);
            addLayer(map);
            loadingScreen.setProgressSource(map);
            showLayer(map.getName());
            popSoftLabels();
            pushSoftLabels(softKeyMenu, null);
        } else if (event.getName().equals("Phone Chat")) {
            // Chat and love letter screens are added disabled and hidden; this method does not
            // show them, and the loading screen follows their progress.
            ChatScreen chat = new ChatScreen(event, event.getName());
            chat.setEnabled(false);
            chat.setDrawable(false);
            addLayer(chat);
            loadingScreen.setProgressSource(chat);
        } else if (event.getName().equals("Love Letter")) {
            LoveLetterScreen letter = new LoveLetterScreen(event, event.getName());
            letter.setEnabled(false);
            letter.setDrawable(false);
            addLayer(letter);
            loadingScreen.setProgressSource(letter);
        } else if (event.getName().equals("Restart")) {
            // Removes the map layer, resets and saves progress, then re-enters through
            // handleMessage with a Main Menu event; restartPending makes that nested call show the
            // intro even while inSession or callerPanel would otherwise suppress it.
            resetLayerNamed(RoomMapScreen.screenName);
            resetGame();
            restartPending = true;
            handleMessage(GameContext.forName("Main Menu"));
        } else if (event.getName().equals("Main Menu")) {
            System.out.println("Create main menu");
            // Stops the clock while the menu is up.
            setClockRunning(false);
            boolean showIntro = true;
            // The intro is shown on a fresh start and skipped when a game is in progress, meaning
            // a map layer, an active minigame, a caller panel or inSession; opening the menu from
            // the map gives no intro, but the first menu after Restart does, and clears
            // restartPending.
            if (findLayer(RoomMapScreen.screenName) != null || activeMinigame != null || callerPanel != null || inSession) {
                if (restartPending) {
                    showIntro = true;
                    restartPending = false;
                } else {
                    showIntro = false;
                }
            }
            Scene menu = new MainMenuScreen("splash.jpg", "mainmenu_ball1.png", "mainmenu_ball2.png", "mainmenu_text.png", showIntro);
            menu.setEnabled(true);
            menu.setDrawable(true);
            addLayer(menu);
            showLayer(menu.getName());
            popSoftLabels();
            // Both soft keys are blank on the main menu.
            pushSoftLabels(null, null);
        } else if (event.getName().equals("Login")) {
            // An id of -1 means no account yet and leads to the Nick Name form; any other id is
            // stored only if it differs from the current one.
            int loginId = event.readInt();
            if (loginId != -1) {
                if (userId != loginId) {
                    setUserId(loginId);
                }
            } else {
                handleMessage(GameContext.forName("Nick Name"));
            }
        } else if (event.getName().equals("Nick Name")) {
            // The form is given this canvas, the midlet and the main menu layer; the returned
            // object is not kept here.
            new NameInputForm(this, getMidlet(), findLayer(MainMenuScreen.menuName));
        } else if (event.getName().equals("Choose Girl")) {
            Scene girlSelect = new GirlSelectScreen("Choose Girl");
            girlSelect.setEnabled(true);
            girlSelect.setDrawable(true);
            addLayer(girlSelect);
            showLayer(girlSelect.getName());
            popSoftLabels();
            pushSoftLabels(softKeyMenu, softKeyOk);
        } else if (event.getName().equals("Minigame")) {
            // Entering a minigame adds 60 game minutes and stops the clock; setClockRunning banks
            // and stores the new total when the clock was running.
            virtualClock += 60L;
            setClockRunning(false);
            MiniGame game = null;
            // The id and title are read to choose the game, then rewind lets the game's
            // constructor read the same event from the start.
            int gameId = event.readInt();
            String title = event.readString();
            event.rewind();
            if (gameId == 19) {
                game = new SurfingScreen(title, fontRenderer, event);
            } else if (gameId == 20) {
                game = new BugGameScreen(title, fontRenderer, event);
            } else if (gameId >= 1 && gameId <= 15) {
                // Dates 1-15 are driving minigames
                String playIntro = "";
                // Ids 1 to 15 are driving games; in arcade mode they all use the arcade intros,
                // otherwise the play intro is driveIntroLines[gameId - 1].
                String keyIntro;
                if (pendingNewMinigame) {
                    playIntro = driveArcadePlayIntro;
                    keyIntro = this.driveArcadeKeyIntro;
                } else {
                    keyIntro = driveKeyIntro;
                    if (gameId == 1) {
                        playIntro = driveIntroLines[0];
                    } else if (gameId == 2) {
                        playIntro = driveIntroLines[1];
                    } else if (gameId == 3) {
                        playIntro = driveIntroLines[2];
                    } else if (gameId == 4) {
                        playIntro = driveIntroLines[3];
                    } else if (gameId == 5) {
                        playIntro = driveIntroLines[4];
                    } else if (gameId == 6) {
                        playIntro = driveIntroLines[5];
                    } else if (gameId == 7) {
                        playIntro = driveIntroLines[6];
                    } else if (gameId == 8) {
                        playIntro = driveIntroLines[7];
                    } else if (gameId == 9) {
                        playIntro = driveIntroLines[8];
                    } else if (gameId == 10) {
                        playIntro = driveIntroLines[9];
                    } else if (gameId == 11) {
                        playIntro = driveIntroLines[10];
                    } else if (gameId == 12) {
                        playIntro = driveIntroLines[11];
                    } else if (gameId == 13) {
                        playIntro = driveIntroLines[12];
                    } else if (gameId == 14) {
                        playIntro = driveIntroLines[13];
                    } else if (gameId == 15) {
                        playIntro = driveIntroLines[14];
                    }
                }
                // Level is completed dates plus one, clamped to 1..5: with 2 dates done it is 3,
                // with all 5 done it stays 5. The last argument is 0 here and 1 for id 21.
                game = new GameScene(title, fontRenderer, Math.min(5, Math.max(1, getCompletedDates() + 1)), playIntro, keyIntro, event, 0);
            } else if (gameId == 21) {
                String playIntro = this.escapePlayIntro;
                String keyIntro = this.escapeKeyIntro;
                // Id 21 reuses GameScene with level 6, the escape intros and a last argument of 1.
                game = new GameScene(title, fontRenderer, 6, playIntro, keyIntro, event, 1);
            } else if (gameId == 27) {
                game = new BullRidingScene(title, fontRenderer, event);
            } else if (gameId == 28) {
                game = new PipeGameScreen(title, fontRenderer, event);
            } else if (gameId == 25) {
                game = new ShavingScene(title, fontRenderer, event);
            } else if (gameId == 26) {
                // Ids 26 and 22 both open DartScene, with 1 and 0 respectively as the third
                // argument.
                game = new DartScene(title, fontRenderer, 1, event);
            } else if (gameId == 22) {
                game = new DartScene(title, fontRenderer, 0, event);
            } else if (gameId == 29) {
                game = new ExBoyScene(title, fontRenderer, event);
            } else if (gameId == 24) {
                game = new MotorcycleMenu(title, fontRenderer, event);
            } else if (gameId == 16) {
                // Ids 16 and 23 both open BubbleBathScreen, with 0 and 1 respectively.
                game = new BubbleBathScreen(title, 0, event);
            } else if (gameId == 23) {
                game = new BubbleBathScreen(title, 1, event);
            } else if (gameId == 30) {
                game = new ScubaScreen(title, fontRenderer, event);
            } else if (gameId == 31) {
                // selectedGirl is passed minus one; setSelectedGirl treats 0 as no girl chosen, so
                // a chosen girl 1 becomes index 0 here.
                game = new CollectMoneyScene(title, fontRenderer, KissScene.characterName(selectedGirl - 1), event);
            } else if (gameId == 32) {
                game = new WeightLiftingScreen(title, fontRenderer, KissScene.characterName(selectedGirl - 1), event);
            } else if (gameId == 33) {
                // Ids 33, 34 and 35 open KissScene with 0, 1 and 2.
                game = new KissScene(title, fontRenderer, 0, event);
            } else if (gameId == 34) {
                game = new KissScene(title, fontRenderer, 1, event);
            } else if (gameId == 35) {
                game = new KissScene(title, fontRenderer, 2, event);
            } else if (gameId == 18) {
                game = new SpeedFlyScreen(title, fontRenderer, event);
            } else if (gameId == 17) {
                game = new SkiScreen(title, fontRenderer, event);
            }
            // pendingNewMinigame is consumed by this one game and cleared, so the next Minigame
            // event is not in arcade mode unless it is set again.
            game.setArcadeMode(pendingNewMinigame);
            pendingNewMinigame = false;
            // Stored so pauseEvent, resumeEvent and resumeActiveMinigame can find this layer
            // later.
            activeMinigame = game.getName();
            game.setEnabled(true);
            game.setDrawable(true);
            addLayer(game);
            loadingScreen.setProgressSource(game);
            showLayer(game.getName());
            popSoftLabels();
        } else if (event.getName().equals("Game List")) {
            // The third argument is the event the list goes back to, here Map.
            MessageScreen list = new MessageScreen(event, event.getName(), GameContext.forName("Map"));
            list.setEnabled(false);
            list.setDrawable(false);
            addLayer(list);
            loadingScreen.setProgressSource(list);
            popSoftLabels();
            pushSoftLabels(softKeyMenu, softKeyBack);
        } else if (!event.getName().equals("Phone 3") && !event.getName().equals("Phone SMS")
                && !event.getName().equals("SMS Box Inbox") && !event.getName().equals("SMS Box Outbox")
                && !event.getName().equals("Computer 1") && !event.getName().equals("Calendar")
                && !event.getName().equals("Computer Email") && !event.getName().equals("Email Box")
                && !event.getName().equals("Locker") && !event.getName().equals("Arcade") && !event.getName().equals("Gallery")) {
            if (event.getName().equals("Score")) {
                StatusScreen status = new StatusScreen("Score");
                status.setEnabled(true);
                status.setDrawable(true);
                addLayer(status);
                loadingScreen.setProgressSource(status);
                showLayer(status.getName());
                popSoftLabels();
                pushSoftLabels(softKeyMenu, softKeyBack);
            } else if (event.getName().equals("Error")) {
                // Every listed layer is reset before the panel is built, and any layer still
                // listed afterwards is hidden before the panel is added and shown.
                String[][] layers = getLayerInfo();
                for (int i = 0; i < layers.length; i++) {
                    resetLayerNamed(layers[i][0]);
                }
                // Payload order is error type, message, then a URL used only by TYPE_UPDATE
                // panels.
                int errorType = event.readInt();
                String message = event.readString();
                String url = event.readString();
                Scene errorPanel = new ErrorPanel(errorType, message, url);
                errorPanel.setEnabled(true);
                errorPanel.setDrawable(true);
                String[][] remaining = getLayerInfo();
                if (remaining != null) {
                    for (int i = 0; i < remaining.length; i++) {
                        if (remaining[i][0] != null) {
                            hideLayer(remaining[i][0]);
                        }
                    }
                }
                addLayer(errorPanel);
                showLayer(errorPanel.getName());
            }
        } else {
            // Builds the five menu events fresh on every call, each with a payload of title and
            // item count on separate lines; phoneMenu is "Phone\n2\n" because the Phone 3 branch
            // adds two items.
            MessageScreen screen = null;
            GameContext phoneMenu = new GameContext(2, "Phone 3", "Phone\n2\n".getBytes(encoding), null);
            GameContext smsMenu = new GameContext(2, "Phone SMS",
                    new StringBuffer().append(phoneEventItems[1]).append("\n").append(phoneSmsEventItems.length).append("\n").toString().getBytes(encoding),
                    null);
            GameContext computerMenu;
            // Without the gallery the computer menu has three items, matching the three or four
            // handleItem calls in the Computer 1 branch.
            if (computerVariant) {
                computerMenu = new GameContext(2, "Computer 1", "Computer\n3\n".getBytes(encoding), null);
            } else {
                computerMenu = new GameContext(2, "Computer 1", "Computer\n4\n".getBytes(encoding), null);
            }
            GameContext emailMenu = new GameContext(2, "Computer Email",
                    new StringBuffer().append(computerEventItems[0]).append("\n").append(computerEmailItems.length).append("\n").toString().getBytes(encoding),
                    null);
            GameContext arcadeMenu = new GameContext(2, "Arcade", "Arcade\n5\n".getBytes(encoding), null);
            if (event.getName().equals("Phone 3")) {
                // The third MessageScreen argument is where Back leads: Phone 3 and Locker return
                // to Map, Phone SMS to the phone menu, Gallery and Arcade to the computer menu.
                screen = new MessageScreen(phoneMenu, event.getName(), GameContext.forName("Map"));
                screen.setEnabled(false);
                screen.setDrawable(false);
                addLayer(screen);
                screen.handleItem(new GameContext(1, "Request Phone Chat",
                        new StringBuffer().append(phoneEventItems[0]).append("\n").toString().getBytes(encoding), null));
                screen.handleItem(smsMenu);
            } else if (event.getName().equals("Locker")) {
                screen = new MessageScreen(event, event.getName(), GameContext.forName("Map"));
                screen.setEnabled(false);
                screen.setDrawable(false);
                addLayer(screen);
            } else if (event.getName().equals("Gallery")) {
                screen = new MessageScreen(event, event.getName(), computerMenu);
                screen.setEnabled(false);
                screen.setDrawable(false);
                addLayer(screen);
            } else if (event.getName().equals("Arcade")) {
                screen = new MessageScreen(arcadeMenu, event.getName(), computerMenu);
                screen.setEnabled(false);
                screen.setDrawable(false);
                addLayer(screen);
            } else if (event.getName().equals("Phone SMS")) {
                screen = new MessageScreen(smsMenu, event.getName(), phoneMenu);
                screen.setEnabled(false);
                screen.setDrawable(false);
                addLayer(screen);
                screen.handleItem(new GameContext(1, "Request Love Letter",
                        new StringBuffer().append(phoneSmsEventItems[0]).append("\n").append("1\n").toString().getBytes(encoding), null));
                screen.handleItem(new GameContext(1, "Request SMS Box Inbox",
                        new StringBuffer().append(phoneSmsEventItems[1]).append("\n").append("1\n").toString().getBytes(encoding),
                        new String[]{"SMS Box Inbox"}));
            } else if (!event.getName().equals("SMS Box Inbox") && !event.getName().equals("SMS Box Outbox")) {
                if (event.getName().equals("Computer 1")) {
                    // Unlike its siblings, this screen is added without being disabled or hidden
                    // first.
                    screen = new MessageScreen(computerMenu, event.getName(), GameContext.forName("Map"));
                    addLayer(screen);
                    screen.handleItem(emailMenu);
                    screen.handleItem(new GameContext(1, "Request Calendar", computerEventItems[1].getBytes(encoding), new String[]{"Calendar"}));
                    screen.handleItem(new GameContext(1, "Request Arcade", computerEventItems[2].getBytes(encoding), new String[]{"Arcade"}));
                    // Gallery is the fourth item and is added only outside computerVariant,
                    // matching the count in computerMenu.
                    if (!computerVariant) {
                        byte[][] data = new byte[2][0];
                        data[0] = computerEventItems[3].getBytes(encoding);
                        data[1] = "0".getBytes(encoding);
                        screen.handleItem(new GameContext(1, "Request Gallery", GameContext.join(data), new String[]{"Gallery"}));
                    }
                } else if (event.getName().equals("Computer Email")) {
                    screen = new MessageScreen(emailMenu, event.getName(), computerMenu);
                    screen.setEnabled(false);
                    screen.setDrawable(false);
                    addLayer(screen);
                    // The Generate Email request carries the email title, the word Minigame, the
                    // next event id and 1, each on its own line.
                    screen.handleItem(new GameContext(1, "Request Generate Email",
                            new StringBuffer().append(computerEmailItems[0]).append("\nMinigame\n").append(getNextEventId()).append("\n").append(1)
                            .append("\n").toString().getBytes(encoding), null));
                    screen.handleItem(new GameContext(1, "Request Email Box",
                            new StringBuffer().append(computerEmailItems[1]).append("\n").toString().getBytes(encoding),
                            new String[]{"Email Box"}));
                } else if (event.getName().equals("Email Box")) {
                    screen = new MessageScreen(event, event.getName(), emailMenu);
                    // An empty box is shown at once; a box with items is added hidden, like the
                    // other menus.
                    if (screen.getItemCount() == 0) {
                        addLayer(screen);
                        screen.setEnabled(true);
                        screen.setDrawable(true);
                        showLayer(screen.getName());
                    } else {
                        screen.setEnabled(false);
                        screen.setDrawable(false);
                        addLayer(screen);
                    }
                } else if (event.getName().equals("Calendar")) {
                    screen = new MessageScreen(event, event.getName(), computerMenu);
                    if (screen.getItemCount() == 0) {
                        addLayer(screen);
                        screen.setEnabled(true);
                        screen.setDrawable(true);
                        showLayer(screen.getName());
                    } else {
                        screen.setEnabled(false);
                        screen.setDrawable(false);
                        addLayer(screen);
                    }
                }
            } else {
                screen = new MessageScreen(event, event.getName(), smsMenu);
                if (screen.getItemCount() == 0) {
                    addLayer(screen);
                    screen.setEnabled(true);
                    screen.setDrawable(true);
                    showLayer(screen.getName());
                } else {
                    screen.setEnabled(false);
                    screen.setDrawable(false);
                    addLayer(screen);
                }
            }
            // The loading screen tracks whichever menu screen was built, and every menu gets Menu
            // and Back labels.
            loadingScreen.setProgressSource(screen);
            popSoftLabels();
            pushSoftLabels(softKeyMenu, softKeyBack);
        }
        // Passes on every record write queued during this event, including the clock banked at the
        // top.
        recordStore.startWriter();
    }

    /**
     * Runs each tick after the layers update: shows the loading screen when needed, refreshes the
     * debug line, calls autoSave every 15 seconds and clears EventHandler's seen events.
     */
    protected void tickLayers() {
        super.tickLayers();
        // The loading screen is shown only when no other counted layer is in states 3 to 5, it is
        // not itself in state 4 or 5, and it has not already been shown; loadingPanelActive stops
        // repeated showLayer calls.
        if (needsLoadingScreen() && loadingScreen.getState() != 5 && loadingScreen.getState() != 4 && !loadingPanelActive) {
            showLayer(loadingScreen.getName());
            loadingPanelActive = true;
            recordStore.startWriter();
        }
        if (debugEnabled) {
            try {
                long currentTimeMillis = System.currentTimeMillis();
                // Shows free and total memory in thousands of bytes, the thread count and frames
                // per second, e.g. a 50 ms gap gives 1000 / 50 = 20; a zero gap throws on the
                // division, and the catch keeps the previous text.
                debugText = new StringBuffer().append(Runtime.getRuntime().freeMemory() / 1000L).append("/")
                        .append(Runtime.getRuntime().totalMemory() / 1000L).append(" - ").append(Thread.activeCount())
                        .append("(").append(ONE_SECOND_MILLIS / (currentTimeMillis - lastFrameTime)).append(")").toString();
                lastFrameTime = currentTimeMillis;
            } catch (Throwable t) {}
        }
        // Measured against real time, so the interval does not depend on the frame rate.
        if (System.currentTimeMillis() - lastAutoSaveTime >= AUTO_SAVE_INTERVAL_MILLIS) {
            lastAutoSaveTime = System.currentTimeMillis();
            autoSave();
        }
        EventHandler.clearSeenEvents();
    }

    public static void autoSave() {
    }

    public static void isInteractive2() {
    }

    public void logDebug(String message) {
        if (debugEnabled) {
            if (debugLog.size() >= MAX_DEBUG_LINES) {
                debugLog.removeElementAt(0);
            }
            String line = new StringBuffer().append(++debugCounter).append(" ")
                    .append(message.substring(0, Math.min(message.length(), 50))).toString();
            debugLog.addElement(line);
            debugLines = null;
            debugLines = new String[debugLog.size()];
            for (int i = 0; i < debugLog.size(); i++) {
                debugLines[i] = (String) debugLog.elementAt(i);
            }
        }
    }

    public void toggleDebug() {
        setDebugEnabled(!debugEnabled);
    }

    /**
     * Turning debug off clears the log, so turning it back on starts from an empty list.
     */
    public void setDebugEnabled(boolean enabled) {
        MainCanvas.debugEnabled = enabled;
        if (!enabled) {
            clearDebugLog();
        }
    }

    public void clearDebugLog() {
        debugLines = null;
        debugLines = new String[0];
        debugLog.removeAllElements();
    }

    protected void paintFrame(Graphics graphics) {
        super.paintFrame(graphics);
        if (loadingScreen != null && loadingScreen.getState() != 5 && loadingScreen.getState() != 4) {
            drawSoftKeys(graphics);
        }
        if (debugEnabled) {
            graphics.setColor(0xFF0000);
            graphics.drawString(debugText, 0, getHeight() - 20, 0);
            for (int i = 0; i < debugLines.length; i++) {
                graphics.drawString(debugLines[i], 0, (fontRenderer.getHeight() + 2) * i, 0);
            }
        }
    }

    // Returns false while another layer is in a state from 3 to 5 (hiding the loading screen if it is up)
    private boolean needsLoadingScreen() {
        String[][] layers = getLayerInfo();
        for (int i = 0; i < layers.length; i++) {
            if (layers[i][0] != null && !layers[i][0].equals(loadingScreen.getName())) {
                if ("Gallery".equals(layers[i][0]) || "Locker".equals(layers[i][0])) {
                    Scene layer = findLayer(layers[i][0]);
                    if (layer != null && !layer.isEnabled() && !layer.isDrawable()) {
                        continue;
                    }
                }
                if (Integer.parseInt(layers[i][1]) >= 3 && Integer.parseInt(layers[i][1]) <= 5) {
                    try {
                        if (loadingScreen.getState() == 5 || loadingScreen.getState() == 4) {
                            hideLayer(loadingScreen.getName());
                            loadingPanelActive = false;
                        }
                    } catch (Exception e) {}
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Anchor 20 is Graphics.TOP | Graphics.LEFT, the same anchor used for the soft key images.
     */
    public void drawTopBar(Graphics graphics) {
        graphics.drawImage(topBarImage, 0, 0, 20);
    }

    /**
     * Wraps the text to the box width less both margins and 5 pixels on each side: 200 - 2 * (5 +
     * 5) = 180 pixels. The dialog stays up until closeDialog clears it.
     */
    public void showDialog(String title, String text) {
        dialogScroll = 0;
        this.dialogTitle = title;
        dialogLines = fontRenderer.wrapText(text, dialogSize[0] - 2 * (dialogMargin[0] + 5));
    }

    public void closeDialog() {
        dialogScroll = 0;
        dialogTitle = null;
        dialogLines = null;
    }

    /**
     * The box has a 20-pixel title bar; with the default sizes the text area starts at (x + 5, y +
     * 30) and is 190 by 165 pixels.
     */
    public void drawDialog(Graphics graphics) {
        if (dialogTitle != null && dialogLines != null) {
            fontRenderer.setColor(softKeyColors[1]);
            dialogPosition[0] = (getWidth() - dialogSize[0]) / 2;
            dialogPosition[1] = (getHeight() - dialogSize[1]) / 2;
            UiPainter.drawBox(graphics, dialogTitle, dialogPosition, dialogSize, 20);
            UiPainter.drawList(graphics, dialogLines, dialogScroll, new int[]{dialogPosition[0] + dialogMargin[0], dialogPosition[1] + 2 * dialogMargin[1] + 20},
                    new int[]{dialogSize[0] - 2 * dialogMargin[0], dialogSize[1] - 2 * dialogMargin[1] - 5 - 20});
        }
    }

    /**
     * Key -1 scrolls up one line, -2 down one line and -5 closes. Scrolling down is bounded by the
     * rows that fit in 200 - 10 - 20 = 170 pixels: if 10 rows fit and there are 14 lines,
     * dialogScroll stops at 4; if every line fits it stays put.
     */
    public void dialogKeyPressed(int key, long time) {
        if (key == -1) {
            dialogScroll = Math.max(0, dialogScroll - 1);
        } else if (key == -2) {
            int visibleLines = UiPainter.rowsFit(dialogSize[1] - 2 * dialogMargin[1] - 20);
            if (visibleLines < dialogLines.length) {
                dialogScroll = Math.min(dialogLines.length - visibleLines, dialogScroll + 1);
            }
        } else if (key == -5) {
            closeDialog();
        }
    }

    public int getTopBarHeight() {
        return topBarImage.getHeight();
    }

    /**
     * Each label sits on a copy of softKeyImage, the left one at the bottom-left and the right one
     * at the bottom-right, centred horizontally in the image; a null or empty label draws nothing
     * on its side.
     */
    public void drawSoftKeys(Graphics graphics) {
        int offsetY = 0;
        if (getSoftLabel(-6) != null && !getSoftLabel(-6).equals("")) {
            graphics.drawImage(softKeyImage, 0, getHeight() - 1 - softKeySize[1], 20);
            fontRenderer.setColor(softKeyColors[0]);
            getFontRenderer().drawString(graphics, getSoftLabel(-6), (softKeySize[0] - fontRenderer.stringWidth(getSoftLabel(-6))) / 2,
                    getHeight() - fontRenderer.getHeight() - 1 + offsetY, 20);
        }
        if (getSoftLabel(-7) != null && !getSoftLabel(-7).equals("")) {
            graphics.drawImage(softKeyImage, getWidth() - 1 - softKeySize[0],
                    getHeight() - 1 - softKeyImage.getHeight(), 20);
            fontRenderer.setColor(softKeyColors[0]);
            getFontRenderer().drawString(graphics, getSoftLabel(-7),
                    getWidth() - 1 - softKeySize[0] + (softKeySize[0] - fontRenderer.stringWidth(getSoftLabel(-7))) / 2,
                    getHeight() - fontRenderer.getHeight() - 1 + offsetY, 20);
        }
    }

    public void setCurrentFrame(int frame) {
        this.currentFrame = frame;
    }

    /**
     * Writes both values to memory and the store and starts the writer straight away rather than
     * waiting for the end of processEvent.
     */
    public void setNextEvent(int nextEventId, long nextEventTime) {
        this.nextEventId = nextEventId;
        this.nextEventTime = nextEventTime;
        saveRecord(KEY_NEXT_EVENT_ID, String.valueOf(nextEventId).getBytes());
        saveRecord(KEY_NEXT_EVENT_TIME, String.valueOf(nextEventTime).getBytes());
        logDebug("NE:" + nextEventId + "-" + nextEventTime);
        recordStore.startWriter();
    }

    public int getNextEventId() {
        return nextEventId;
    }

    // -1: no date scheduled, 0: early, 1: on time, 2: late
    public int getDateStatus() {
        if (nextEventTime == -1L) {
            return -1;
        }
        if (getVirtualTime() > nextEventTime) {
            return 2;
        }
        if (nextEventTime - ON_TIME_WINDOW_MINUTES > getVirtualTime()) {
            return 0;
        }
        return 1;
    }

    // Virtual time in game minutes; one real second is one game minute while the clock runs
    public long getVirtualTime() {
        if (!clockRunning) {
            return virtualClock;
        }
        return virtualClock + (System.currentTimeMillis() - clockStartMillis) / ONE_SECOND_MILLIS;
    }

    public long getNextEventTime() {
        return nextEventTime;
    }

    /**
     * Does nothing while the clock is stopped or for times of 1440000 minutes or more, which is
     * 1000 days of 1440 minutes. Otherwise it sets the banked time, restarts the real-time base so
     * elapsed time counts from now, and queues the value and starts the writer.
     */
    public void setVirtualTime(long time) {
        if (clockRunning && time < 1440000L) {
            clockStartMillis = System.currentTimeMillis();
            this.virtualClock = time;
            logDebug("VT:" + time);
            saveRecord(KEY_VIRTUAL_CLOCK, String.valueOf(time).getBytes());
            recordStore.startWriter();
        }
    }

    /**
     * Asking a running clock to run again returns at once. Otherwise the current time is banked
     * first through setVirtualTime, which stores it only if the clock was running; stopping at 100
     * banked minutes after 30 real seconds stores 130. The base is then reset so a restarted clock
     * counts from now.
     */
    public void setClockRunning(boolean running) {
        if (this.clockRunning && running) {
            return;
        }
        setVirtualTime(getVirtualTime());
        clockStartMillis = System.currentTimeMillis();
        this.clockRunning = running;
    }

    /**
     * Turns game minutes into a label like "DAY2-01:00AM": 1500 minutes gives 0 minutes, hour 25 %
     * 24 = 1 and day 1500 / 60 / 24 + 1 = 2. The day is capped at 99, and hours 12 to 23 read PM.
     */
    public String formatTime(long time) {
        int minutes = (int) time % 60;
        int hours = (int) time / 60 % 24;
        int day = (int) time / 60 / 24 + 1;
        return new StringBuffer().append("DAY").append(Math.min(99, day)).append("-").append(to12Hour(hours) < 10 ? "0" : "")
                .append(to12Hour(hours)).append(":").append(minutes < 10 ? "0" : "").append(minutes).append(hours / 12 == 0 ? "AM" : "PM")
                .toString();
    }

    /**
     * Maps 0 to 12 and otherwise takes hours mod 12, so hour 0 is 12 AM, 12 is 12 PM and 13 is 1
     * PM.
     */
    private int to12Hour(int hours) {
        int result = hours % 12;
        if (result == 0) {
            result = 12;
        }
        return result;
    }

    /**
     * Lays each character in a fixed cell the width of "0", centring the line in a 126-pixel span
     * from MapItemScreen.anchorPoint, so changing digits do not shift the text. For "DAY1-01:00PM"
     * (12 characters) with 8-pixel cells, startX is (126 - 96) / 2 = 15. Each glyph is centred in
     * its cell, and the last one is drawn 1 pixel further right.
     */
    public void drawClock(Graphics graphics) {
        String text = formatTime(getVirtualTime());
        fontRenderer.setColor(softKeyColors[0]);
        int charWidth = fontRenderer.stringWidth("0");
        int startX = (126 - text.length() * charWidth) / 2;
        int offsetY = 0;
        int i;
        for (i = 0; i < text.length() - 1; i++) {
            fontRenderer.drawString(graphics, text.substring(i, i + 1),
                    MapItemScreen.anchorPoint[0] + startX + i * charWidth + (charWidth - fontRenderer.stringWidth(text.substring(i, i + 1))) / 2,
                    MapItemScreen.anchorPoint[1] - 1 + 0 + offsetY, 0);
        }
        fontRenderer.drawString(graphics, text.substring(i, i + 1),
                MapItemScreen.anchorPoint[0] + startX + i * charWidth + (charWidth - fontRenderer.stringWidth(text.substring(i, i + 1))) / 2 + 1,
                MapItemScreen.anchorPoint[1] - 1 + 0 + offsetY, 0);
    }

    /**
     * This setter and the score and date setters below only queue the write without starting the
     * writer; the value is passed on at the next startWriter, such as the one at the end of
     * processEvent.
     */
    public void setTamaStat(int index, int value) {
        tamaStatValues[index] = value;
        saveRecord(TAMA_STAT_KEYS[index], String.valueOf(value).getBytes());
    }

    public void setTotalScore(int totalScore) {
        MainCanvas.totalScore = totalScore;
        saveRecord(KEY_TOTAL_SCORE, String.valueOf(totalScore).getBytes());
    }

    public void setDateResult(int index, int value) {
        dateResultValues[index] = value;
        saveRecord(DATE_RESULT_KEYS[index], String.valueOf(value).getBytes());
    }

    /**
     * Maps driving ids 1 to 15 onto five slots: 1 and 6 give 0, 15 gives 4; any other id gives -1.
     */
    public int getDateIndex() {
        if (nextEventId >= 1 && nextEventId <= 15) {
            return (nextEventId - 1) % 5;
        }
        return -1;
    }

    /**
     * Counts results from the front until the first 0, so results {1, 2, 0, 1, 0} give 2; five
     * nonzero results give 5.
     */
    public int getCompletedDates() {
        for (int i = 0; i < DATE_RESULT_KEYS.length; i++) {
            if (dateResultValues[i] == 0) {
                return i;
            }
        }
        return DATE_RESULT_KEYS.length;
    }

    public static void setPrimaryFlag(boolean flag) {
        MainCanvas.primaryFlag = flag;
    }

    public static boolean isPrimaryFlag() {
        return primaryFlag;
    }

    public static void setSecondaryFlag(boolean flag) {
        MainCanvas.secondaryFlag = flag;
    }

    public static boolean isSecondaryFlag() {
        return secondaryFlag;
    }

    /**
     * Girl 0 means a new game and any other value a game in progress; both the girl and the flag
     * are stored and the writer started.
     */
    public void setSelectedGirl(int selectedGirl) {
        MainCanvas.selectedGirl = selectedGirl;
        saveRecord(KEY_SELECT_GIRL, String.valueOf(selectedGirl).getBytes());
        if (selectedGirl != 0) {
            isNewGame = false;
        } else {
            isNewGame = true;
        }
        saveRecord(KEY_IS_NEW_GAME, String.valueOf(isNewGame ? 1 : 0).getBytes());
        recordStore.startWriter();
    }

    public void setGameEnded(boolean ended) {
        MainCanvas.isGameEnd = ended;
        saveRecord(KEY_IS_GAME_END, String.valueOf(ended ? 1 : 0).getBytes());
    }

    public void setSoundOn(boolean soundOn) {
        MainCanvas.isSoundOn = soundOn;
        saveRecord(KEY_IS_SOUND_ON, String.valueOf(soundOn ? 1 : 0).getBytes());
        recordStore.startWriter();
    }

    public void setVibrateOn(boolean vibrateOn) {
        MainCanvas.isVibrateOn = vibrateOn;
        saveRecord(KEY_IS_VIBRATE_ON, String.valueOf(vibrateOn ? 1 : 0).getBytes());
        recordStore.startWriter();
    }

    public void setUserId(int userId) {
        MainCanvas.userId = userId;
        saveRecord(KEY_USER_ID, String.valueOf(userId).getBytes());
    }

    /**
     * The name is round-tripped through UTF-8 before it is kept and is stored as UTF-8 bytes,
     * which loadRecords decodes with the same charset; if UTF-8 is unsupported nothing changes.
     */
    public void setUserName(String name) {
        try {
            userName = new String(name.getBytes("UTF-8"), "UTF-8");
            saveRecord(KEY_USER_NAME, name.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    // Returns null until every date has a result
    public GameContext getFinalResultEvent() {
        int goodDates = 0;
        for (int i = 0; i < dateResultValues.length; i++) {
            if (dateResultValues[i] == 0) {
                return null;
            }
            if (dateResultValues[i] == 1) {
                goodDates++;
            }
        }
        GameContext result;
        if (!isGameEnd) {
            result = new GameContext(1, "Request " + FINAL_RESULT_LABELS[Math.max(0, goodDates - 1)],
                    String.valueOf(selectedGirl).getBytes(), null);
            setGameEnded(true);
        } else {
            result = GameContext.forName("Map");
        }
        return result;
    }

    /**
     * Converts the label resource's newline keyword into real newlines; loadTexts must have run
     * first.
     */
    public static String replaceNewlines(String text) {
        return replaceString(text, newlineKeyword, "\n");
    }

    /**
     * Replaces matches one at a time from the start of the partly rewritten string, stopping when
     * none remain or after source.length() passes; "a##b##c" with "##" and "\n" is done after two
     * passes and the third prints the break notice.
     */
    public static String replaceString(String source, String target, String replacement) {
        String result = source;
        for (int i = 0; i < source.length(); i++) {
            int index = result.indexOf(target);
            if (index < 0) {
                System.out.println("replaceString break @" + i);
                break;
            }
            result = new StringBuffer().append(result.substring(0, index)).append(replacement)
                    .append(result.substring(index + target.length(), result.length())).toString();
        }
        return result;
    }

    /**
     * Round-trips the text through UTF-8, then through the alternative name UTF8, and returns the
     * input unchanged if neither is supported.
     */
    public static String toUtf8(String text) {
        String result;
        try {
            result = new String(text.getBytes("UTF-8"), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            try {
                result = new String(text.getBytes("UTF8"), "UTF8");
            } catch (UnsupportedEncodingException e2) {
                result = text;
            }
        }
        return result;
    }

    /**
     * Reports a network failure as an Error event whose lines are the type 1, a message with the
     * code and a single-space URL, sent without a source layer.
     */
    public void onLayerEvent(int code) {
        logDebug("ERR:NET->" + code);
        EventHandler.handleEvent(new GameContext(2, "Error",
                new StringBuffer().append("1\nNetwork problem detected. Error Code: ").append(code).append("\n \n")
                .toString().getBytes(), null), null, this);
    }

    /**
     * Only logs the message, and only while debug is on.
     */
    public void onTextEvent(String message) {
        logDebug("[NM]" + message);
    }

    public void setCanvasAllowed(boolean allowed) {
        this.canvasAllowed = allowed;
    }

    /**
     * Also false while ContentPlayer reports itself busy, whatever canvasAllowed says.
     */
    public boolean isCanvasAllowed() {
        return canvasAllowed && !ContentPlayer.isBusy();
    }

    /**
     * GameView's showNotify runs only when the canvas is allowed, but resumeEvent runs either way;
     * the clock base is reset last, after resumeEvent.
     */
    public void showNotify() {
        logDebug("showNotify - start");
        if (isCanvasAllowed()) {
            logDebug("canvas start");
            super.showNotify();
        }
        resumeEvent();
        logDebug("showNotify - end");
        clockStartMillis = System.currentTimeMillis();
    }

    /**
     * Restarts the clock only if pauseEvent found it running. The minigame is resumed only when no
     * main menu layer exists, and the room map's poller is restarted whenever the map is present.
     */
    public void resumeEvent() {
        logDebug("resumeEvent");
        if (wasClockRunning) {
            setClockRunning(true);
        }
        if (activeMinigame != null && getMainMenu() == null) {
            logDebug(activeMinigame);
            MiniGame game = (MiniGame) findLayer(activeMinigame);
            if (game != null) {
                logDebug("Canvas - resumeMinigame");
                game.resume();
            }
        }
        MapItemScreen map = (RoomMapScreen) findLayer(RoomMapScreen.screenName);
        if (map != null) {
            map.getPoller().start();
        }
    }

    public void hideNotify() {
        logDebug("hideNotify - start");
        if (isCanvasAllowed()) {
            logDebug("canvas stop");
            super.hideNotify();
        }
        pauseEvent();
        logDebug("hideNotify - end");
    }

    /**
     * Remembers whether the clock ran, then stops and banks it. An active minigame gets pause()
     * and its layer is then resumed at the GameView level. The map poller is paused and queued
     * writes are handed to the writer.
     */
    public void pauseEvent() {
        logDebug("pauseEvent");
        wasClockRunning = clockRunning;
        setClockRunning(false);
        if (activeMinigame != null) {
            logDebug(activeMinigame);
            MiniGame game = (MiniGame) findLayer(activeMinigame);
            if (game != null) {
                logDebug("Canvas - pauseMinigame");
                game.pause();
                resumeLayer(game.getName());
            }
        }
        MapItemScreen map = (RoomMapScreen) findLayer(RoomMapScreen.screenName);
        if (map != null) {
            map.getPoller().pause();
        }
        recordStore.startWriter();
    }

    /**
     * Sends a Login request carrying the new-game flag and the girl number. When the handler
     * returns 1 and a source was given, the soft labels are popped and the source layer removed;
     * any exception is ignored.
     */
    public void requestLogin(Scene source) {
        try {
            byte[][] data = new byte[2][0];
            data[0] = GameContext.toBytes(isNewGame);
            data[1] = String.valueOf(selectedGirl).getBytes();
            byte result = EventHandler.handleEvent(new GameContext(1, "Request Login", GameContext.join(data), null), source, this);
            if (source != null && result == 1) {
                popSoftLabels();
                resetLayerNamed(source.getName());
            }
        } catch (Exception e) {}
    }

    /**
     * Reports the message as an Error event of type 1 and then removes the source layer, so source
     * must not be null.
     */
    public void showError(Scene source, String message) {
        System.out.println(message);
        logDebug(message);
        byte[][] data = new byte[2][0];
        data[0] = String.valueOf(1).getBytes();
        data[1] = message.getBytes();
        EventHandler.handleEvent(new GameContext(1, "Error", GameContext.join(data), null), source, this);
        resetLayerNamed(source.getName());
    }

    /**
     * Panel built by the Error event: it shows the canvas dialog with the error title and offers
     * Quit, plus Ok for TYPE_UPDATE.
     */
    class ErrorPanel extends Scene {
        private String url;
        private int errorType;
        private String message;
        public static final int TYPE_ERROR = 1;
        public static final int TYPE_UPDATE = 2;
        public static final int TYPE_NOTICE = 3;
        public static final int TYPE_FATAL = 4;

        /**
         * Opens the dialog at once: types 1 and 4 get only Quit on the right, type 2 gets Ok and
         * Quit, and any other type just pops the labels without pushing new ones.
         */
        private ErrorPanel(int errorType, String message, String url) {
            super("errorPanel");
            this.errorType = errorType;
            this.message = message;
            this.url = url;
            System.out.println(new StringBuffer().append("@@@").append(errorType).append(" ").append(message).append(" ").append(url)
                    .toString());
            MainCanvas.this.showDialog(MainCanvas.errorTitle, message);
            MainCanvas.this.popSoftLabels();
            if (errorType != TYPE_ERROR && errorType != TYPE_FATAL) {
                if (errorType == TYPE_UPDATE) {
                    MainCanvas.this.pushSoftLabels(MainCanvas.softKeyOk, MainCanvas.softKeyQuit);
                }
            } else {
                MainCanvas.this.pushSoftLabels(null, MainCanvas.softKeyQuit);
            }
        }

        protected void update() {
        }

        /**
         * Draws nothing of its own beyond the shared dialog and soft keys.
         */
        protected void paint(Graphics graphics) {
            MainCanvas.this.drawDialog(graphics);
            MainCanvas.this.drawSoftKeys(graphics);
        }

        /**
         * The right key quits for every type. For TYPE_UPDATE any other key asks the platform to
         * open the URL and then quits; other types ignore it.
         */
        public void onSoftKey(int key, String label) {
            if (key == -7) {
                MainCanvas.this.getMidlet().notifyDestroyed();
            } else if (errorType == TYPE_UPDATE) {
                // Open the link sent with the error, then quit
                try {
                    MainCanvas.this.getMidlet().platformRequest(url);
                } catch (ConnectionNotFoundException e) {
                    e.printStackTrace();
                }
                MainCanvas.this.getMidlet().notifyDestroyed();
            }
        }
    }

    /**
     * Loading view with an image and a progress bar whose positions are computed from a fixed
     * width of 240: x = (240 - 150) / 2 = 45 for both the image and the bar.
     */
    class LoadingScreen extends Scene {
        private Image loadingImage;
        private final int[] barSize = {150, 20};
        private final int[] imagePosition = {(240 - barSize[0]) / 2, 50};
        private int[] barPosition = {(240 - barSize[0]) / 2, 180};
        private int barInset = 3;
        /**
         * The layer whose getLoadingPercent drives the bar; processEvent replaces it with each new
         * layer it tracks.
         */
        private LoadingProgress progressSource;

        private LoadingScreen() {
            super("Loading");
            try {
                // A failed load leaves the image null, and paint then draws the text fallback.
                loadingImage = Image.createImage("/full_page_loading.png");
            } catch (Exception e) {}
        }

        public void refresh() {
            super.refresh();
        }

        public void update() {
        }

        public void setProgressSource(LoadingProgress progressSource) {
            this.progressSource = progressSource;
        }

        /**
         * If drawing the image throws, "Loading" is written centred above the bar instead. The bar
         * shows 100 percent with no source; a source is dropped once it reports 100 or its scene
         * passes state 3, after which the bar draws full.
         */
        public void paint(Graphics graphics) {
            try {
                graphics.drawImage(loadingImage, imagePosition[0], imagePosition[1], 0x10 | 4);
            } catch (Exception e) {
                try {
                    MainCanvas.fontRenderer.setColor(MainCanvas.softKeyColors[0]);
                    MainCanvas.fontRenderer.drawString(graphics, "Loading", (getWidth() - MainCanvas.fontRenderer.stringWidth("Loading")) / 2,
                            barPosition[1] - MainCanvas.fontRenderer.getHeight() - 3, 0x10 | 4);
                } catch (Exception e2) {}
            }
            int percent = 100;
            if (progressSource != null) {
                percent = progressSource.getLoadingPercent();
                if (percent >= 100) {
                    progressSource = null;
                } else if (progressSource instanceof Scene && ((Scene) progressSource).getState() > 3) {
                    progressSource = null;
                }
            }
            graphics.setColor(0);
            graphics.fillRoundRect(barPosition[0], barPosition[1], barSize[0], barSize[1], 3, 3);
            graphics.setColor(0xFD8F00);
            // The fill spans the inner 144 pixels in proportion: 50 percent gives 144 * 50 / 100 =
            // 72 pixels.
            graphics.fillRoundRect(barPosition[0] + barInset, barPosition[1] + barInset, (barSize[0] - 2 * barInset) * percent / 100,
                    barSize[1] - 2 * barInset, 2, 2);
        }
    }
}
