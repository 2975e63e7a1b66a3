import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public class BattleMap implements Screen {
	
	public static boolean stateFlag = false;  
	static BattleMap instance = null; //游戏实例
	
	GameCanvas game; // 主画面
	Hero chapterScripts;
	byte loadingBoxFrames;
	Image boardBuffer;
	RecordStoreManager recordStore;
	Image overlay, background;
	Image[] effectImages, frames;
	public static Image mapTileSheet;
	Image boardIconSheet;
	Image[] iconImages;
	
	int viewScrollY, viewScrollX;
	byte targetUnit, slotType;
	public static int cursorOffsetX, cursorOffsetY, cursorBaseX, cursorBaseY;
	public static byte cursorTileRow, oldCursorRow, cursorTileCol, oldCursorCol, state, pendingDown, downStep, pendingUp, upStep, pendingRight,
		rightStep, pendingLeft, leftStep, animFrame;
	public static byte[][] terrain, unitMap;
	byte[][] reachable;
	public static byte[][] tileAnimGrid;
	public static Graphics mapGraphics;
	public static byte[] keyStates;
	public static Unit[] units;
	int charWidth;
	int frame, timer;
	byte bannerOpenLevel;
	public static byte activeUnit, turnCounter;
	boolean turnOver;
	public static byte lastPlayerIndex, lastUnitIndex, maxRow, maxCol, walkRowDelta, walkColDelta, walkOriginRow, walkOriginCol;
	byte goalX, goalY;
	byte cursorIndex;
	boolean cursorLocked;
	public static byte autoPlay;
	long randomSeed;
 	byte actingSide, backdropOffsetY, backdropOffsetX;
	boolean stepDone, stepSkipped;
	byte healPending, attackCount, cursorRow;
	byte skillGain, speedGain, magicGain, defenseGain, luckGain, resistanceGain;
	byte listCursor;
	boolean uiFlag, gameMenuOpen;
	byte cursor;
	byte menuPage;
	byte menuSlideFrame;
	int cameraX, scrollOffset;
	boolean enemyPhaseActive;
	boolean cursorVisible, battleStarted, expanding;
	boolean bannerHolding;
	byte holdTimer;
	boolean blank;
	public static int storyStep;
	int bestCost, currentCost;
	public static byte difficulty, searchStep;
	public static Vector bestPath, currentPath;
	boolean pathFound;
	public static Vector messageLines;
	public static String message;
	int listIndex=0;
	public static int frameCount = 0;
	int turnStep=0;
	boolean canAct;
	byte targetIndex, targetCount;
	boolean firstTab, confirmMode;
	byte transitionPhase, textSlideOffset;
	boolean pageOpen;
	Vector battleLog;
	int sequenceIndex, commandIndex;
	byte listOffset;
	ItemSlot[] shopWeapons, shopItems;
	public static ItemSlot[] storedWeapons, storedItems;
	public static int gold=0;
	byte phaseStep, phaseTarget;
	public static boolean messagePending = false;
	public static int dialogTextScroll;
	byte tickCount = 0;
	public static boolean eventActive = false;
	public static boolean eventDone = false;
	public static boolean fadeOutPending = false;
	public static boolean fadeInPending = false;
	public static byte chapterIndex;
	String chapterTitle = "";
	String objectiveText = "";
	public static boolean blackScreenShown;
	public static byte turnPhase;
	public static String statusText = "";
	public static byte storedWeaponCount, storedItemCount;
	public static Image cornerImage;
	public static String promptText;
	boolean missionComplete, gameOver;
	public static boolean fastAnim;
	public static byte rowShift, columnShift;
	byte animStep, animPhase;
    public static int HighLightSize;
    public static byte level;
    public static byte ExpMove;
    boolean show;
    public static int totalCol;
    public static String DialogText = "";
    boolean turnSwitched;

    byte menuStage;
    boolean returningToTitle;

    public static boolean escapeMode = false;

    public static byte cursorFrame;

    public static String blackScreenMessage = "";
  /**
   * The board window is 9x9 cells of 24 px, 216 px square, which is larger than the 176x204 view,
   * so its edges fall outside it.
   */
  private static final byte DISP_COLS = 9;
  /**
   * Cells between the window's top-left corner and its centre cell; 4 is half of 9 rounded down.
   */
  private static final byte DISP_OFFSET = 4;
  private static final byte DISP_ROWS = 9;
  private static final int VIEW_WIDTH = 176;
  private static final int VIEW_HEIGHT = 204;
	public static int stageIndex;
	public static byte menuIndex;
	public static byte menuSize;
	public static byte phase;
	boolean paused;
	byte selection;
	boolean busy;
	public static byte stage;
	String title = "";
	public static byte result;
	public static String info = "";
	public static Image portrait;
	byte hpGain;
	byte strengthGain;
	byte num3;
    byte terrainDefense;
    byte terrainAvoid;
   public static byte unitCount;
   String enterTX = "";

    boolean actionDone;
  public static boolean nextChapterPending = false;
  public static byte moveFlag;
  byte pathGoalRow;
  byte pathGoalCol;
  byte healAmount;
  int pathCost;
  public static byte bestSteps;
  public static byte steps;
  public static boolean autoJump = false;
  boolean popupOpen;
  boolean eventRunning;
    byte attackStep;
    boolean levelUp;
    byte maxHpGain;
    boolean endTurnRequested;
    int expGain;
    boolean enemiesDefeated;
    public static int globalCounter;
    public static byte pathStep;
    Vector itemList;
    int stepTimer;
    byte maxOffset;
    public static byte sceneType;
    String subTitle = "";
    public static byte levelIndex;
    public static byte modeIndex;
    public static Image iconImage;
    public static int mode;
    public static byte exitRequest;
    byte subState;
    String caption = "";
	boolean canBattle;
	public static byte BattleBackStatus;
	long statGainSeed;

	boolean move;
    boolean onBoard;

    /**
     * 闪动计数
     */
    byte blinkTimer;

    /**
     * 地图光标
     */
    byte mapCursor;
    int score;

	public BattleMap(GameCanvas game) {
		this.game = game;
		
	}
	/**
	 * Lazy singleton: only the first call's canvas is kept, and later calls ignore their argument.
	 */
	public static BattleMap getInstance(GameCanvas g) {
		if (instance == null)
			instance = new BattleMap(g);
		return instance;
	}
	
	/**
	 * Must only run after init, because every array here is dereferenced without a null
	 * check. Static fields outlive the instance, so they are cleared here to let System.gc()
	 * reclaim images and grids.
	 */
	public void release() {
	    
	    setLoadStep(5);
	    recordStore = null;
	    boardBuffer = null;
	    overlay = null;
	    mapTileSheet = null;
	    boardIconSheet = null;
	    // These loop bounds assume effectImages has at least 6 entries, frames 17 and iconImages
	    // 18.
	    for (byte i = 0; i <= 5; i++)
	    	effectImages[i] = null;
	    effectImages = null;
	    
	    setLoadStep(10);
	    background = null;
	    for (byte i = 0; i <= 16; i++)
	    	frames[i] = null;
	    frames = null;
	    for (byte i = 0; i <= 17; i++)
	    	iconImages[i] = null;
	    iconImages = null;
	    
	    setLoadStep(15);
	    bestPath = null;
	    currentPath = null;
	    battleLog = null;
	    cornerImage = null;
	    keyStates = null;

	    setLoadStep(20);
	    terrain = null;
	    unitMap = null;
	    reachable = null;
	    tileAnimGrid = null;

	    setLoadStep(25);
	    // Only indices 0..20 of the 22 storedWeapons and 0..30 of the 32 storedItems entries are cleared
	    // here. The whole arrays are dropped just below anyway.
	    for (byte i = 0; i <= 20; i++)
	    	storedWeapons[i] = null;
	    for (byte i = 0; i <= 30; i++)
	    	storedItems[i] = null;
	    storedWeapons = null;
	    storedItems = null;
	    shopWeapons = null;
	    shopItems = null;
	    for (byte i = 0; i <= 42; i++) {
	  	  units[i] = null;
	    }
	    units = null;
	    chapterScripts = null;

	    setLoadStep(30);
		// The battle map is switched to before the collection runs.
		game.showBattleMap();
		
		System.gc();
		
		
	}
	// 初始化装备栏项
	void initSlots() {
		// Entries 0..20 are filled and index 21 stays null.
		shopWeapons = new ItemSlot[22];
	    for (byte i = 1; i <= 21; i++) {
	    	shopWeapons[i - 1] = new ItemSlot((byte) -1, i, i);
	    }
	    shopItems = new ItemSlot[10];
	    for (byte i = 1; i <= 9; i++) {
	    	// The third argument continues the numbering after the equipment slots: i=1 gives 22
	    	// and i=9 gives 30.
	    	shopItems[i - 1] = new ItemSlot((byte) -1, i, (byte) (i + 21));
	    }
	}
	
	//开始游戏
	public void init() {
		storedItemCount = 0;
		storedWeaponCount = 0;
		// A new game after a game over or the last chapter starts without the last run's gold; a
		// resumed one reads it from the save below.
		gold = 0;
		blackScreenShown = false;
		loadingBoxFrames = 0;
		rowShift = 0;
		columnShift = 0;
		fastAnim = false;
		game.frameDelay = 15;
		fadeInPending = false;
		fadeOutPending = false;
		dialogTextScroll = 0;
		messagePending = false;
		commandIndex = 0;
		sequenceIndex = 0;
		textSlideOffset = 0;
		firstTab = true;
		confirmMode = true;
		pageOpen = true;
		transitionPhase = 0;
		targetIndex = 0;
		targetCount = 0;
		canAct = true;
		state = 2;
		bestPath = new Vector();
		currentPath = new Vector();
		battleLog = new Vector();
		recordStore = new RecordStoreManager();
		expanding = true;
		bannerHolding = true;
		activeUnit = -1;
		turnCounter = 0;
		turnPhase = 0;
		pendingLeft = 0;
		pendingRight = 0;
		pendingUp = 0;
		pendingDown = 0;
		leftStep = 0;
		rightStep = 0;
		upStep = 0;
		downStep = 0;
		viewScrollX = 0;
		viewScrollY = 0;
		cursorOffsetY = 0;
		cursorOffsetX = 0;
		cursorBaseX = 76;
		cursorBaseY = 72;
		cursorVisible = true;
		storyStep = 0;
		gameMenuOpen = false;
		keyStates = new byte[20];
		terrain = new byte[25][25];
		unitMap = new byte[25][25];
		reachable = new byte[25][25];
		tileAnimGrid = new byte[25][25];
		// storedWeapons and storedItems must exist before resetSlots fills them.
		storedWeapons = new ItemSlot[22];
		storedItems = new ItemSlot[32];
		chapterScripts = new Hero();
		initSlots();
		resetSlots((byte)-1);
	    resetKeys();
	    createBuffer();
	    units = new Unit[43];
	    for (byte i = 0; i <= 42; i++) {
	    	units[i] = new Unit();
	    }
	    
		// A slotToLoad of -1 means a new game from chapter 0. Any other value is the save slot to
		// resume; the title's load page has read the slot's chapter into slotChapters.
		if (game.slotToLoad == -1) {
			chapterIndex = 0;
		} else {
			chapterIndex = game.slotChapters[game.slotToLoad];
		}

		setupChapter(chapterIndex); 
		
		// On resume the map image is loaded later, by loadLevelData.
		if (game.slotToLoad == -1) {
			loadMapImage();
		}
		loadImages();
		loadLevel(chapterIndex);
		// 继续已保存的关卡
		if (game.slotToLoad != -1) {
			recordStore.syncTable(false, game.slotToLoad, chapterIndex, turnCounter, lastPlayerIndex, lastUnitIndex, maxRow, maxCol, cursorTileRow,
					cursorTileCol, storyStep, unitMap);
			loadLevelData(); 
			game.slotToLoad = -1;
			state = 1;
		}
	}


	
	void loadLevelData() {
		// The terrain file is named after the chapter, for example chapter 3 reads "3.dat".
		loadGrid(terrain, Integer.toString(chapterIndex) + ".dat");	
		clearGrid(reachable); 	
		clearGrid(tileAnimGrid); 
		loadMapImage();    
	    drawBoardAt(cursorTileRow, cursorTileCol); 
	}
	
	//循环关卡
	void nextChapter() {
		// Storage, like gold and the units' slots, carries over: its entries stay, so the counts
		// must too.
		blackScreenShown = false;
		rowShift = 0;
		columnShift = 0;
		fastAnim = false;
		game.frameDelay = 15;
		fadeInPending = false;
		fadeOutPending = false;
		dialogTextScroll = 0;
		messagePending = false;
		commandIndex = 0;
		sequenceIndex = 0;
		textSlideOffset = 0;
		firstTab = true;
		confirmMode = true;
		pageOpen = true;
		transitionPhase = 0;
		targetIndex = 0;
		targetCount = 0;
		canAct = true;
		state = 2;
		expanding = true;
		bannerHolding = true;
		activeUnit = -1;
		turnCounter = 0;
		turnPhase = 0;
		pendingLeft = 0;
		pendingRight = 0;
		pendingUp = 0;
		pendingDown = 0;
		leftStep = 0;
		rightStep = 0;
		upStep = 0;
		downStep = 0;
		viewScrollX = 0;
		viewScrollY = 0;
		cursorOffsetY = 0;
		cursorOffsetX = 0;
		cursorBaseX = 76;
		cursorBaseY = 72;
		cursorVisible = true;
		storyStep = 0;
		gameMenuOpen = false;
		// Past chapter 7, setupChapter hits its default case and keeps the previous chapter's
		// sizes and positions.
		chapterIndex++;
		// No stage sets a phase, so units fallen (13) or done (1) in the last chapter stand idle.
		for (byte i = 0; i <= 42; i++) {
			units[i].phase = 0;
		}
		setupChapter(chapterIndex);
		loadMapImage();    
		loadLevel(chapterIndex);
	}
	private void loadMapImage() {
		// Chapters 5 and 6 share map1, chapter 7 uses map2, and every other index uses map0.
		switch (chapterIndex) {
			case 5:
			case 6:		
				mapTileSheet = null;
				mapTileSheet = GameMidlet.loadImage(mapTileSheet, "/map1.png");
				break;
			case 7:
				mapTileSheet = null;
				mapTileSheet = GameMidlet.loadImage(mapTileSheet, "/map2.png");
				break;
			default:
				mapTileSheet = null;
				mapTileSheet = GameMidlet.loadImage(mapTileSheet, "/map0.png");
		}
	}
	
	
	private void  resetSlots(byte slotOwner) {
		// Storage holds 20 weapons and 30 items; the entries past those stay empty, so removing
		// from a full store can shift the empty entry after the last one into place.
		for (byte i = 1; i <= 22; i++)
	    	storedWeapons[i - 1] = new ItemSlot(slotOwner, (byte) (i - 1), (byte) 0);
	    for (byte i = 1; i <= 32; i++)
	    	storedItems[i - 1] = new ItemSlot(slotOwner, (byte) (i - 1), (byte) 0);
	}
	private void assignStorageToUnitJob(byte warehouseUnit) {
	    // This loop runs storedWeaponCount + 1 times, so storedWeaponCount is used as the last index. With
	    // storedWeaponCount 0, slot 0 is still set up. storedWeaponCount must stay at or below 19 and storedItemCount
	    // at or below 29, or the loops reach null entries.
	    for (byte i = 1; i <= storedWeaponCount + 1; i++) {
	    	storedWeapons[i - 1].assign(units[warehouseUnit].job, (byte) (i - 1), storedWeapons[i - 1].item.id);
	    }
	    for (byte i = 1; i <= storedItemCount + 1; i++) {
	    	storedItems[i - 1].assign(units[warehouseUnit].job, (byte) (i - 1), storedItems[i - 1].item.id);
	    }
	}
	private void setupChapter(byte index) {
  	  missionComplete = false;
  	  gameOver = false;
  	
  	  // In every chapter oldCursorRow starts equal to cursorTileRow and oldCursorCol equal to cursorTileCol.
  	  // Maps are square and at most 22 wide, which fits the 25x25 grids.
  	  switch (index) {
  	 	
  		case 0: 
  		lastPlayerIndex = 2;
  		lastUnitIndex = 21;
  		maxRow = 16;
  		maxCol = 16;
  		chapterTitle = "初章 命运的开始";
  		objectiveText = "敌人全灭 , 法恩必须存活.";
  		oldCursorRow = 11;
  		cursorTileRow = 11;
  		oldCursorCol = 7;
  		cursorTileCol = 7;
  		storyStep = -3;
  		break;
  		case 1: 
  		lastPlayerIndex = 4;
  		lastUnitIndex = 31;
  		maxRow = 21;
  		maxCol = 21;
  		chapterTitle = "第一章 神的仆人";
  		objectiveText = "敌人全灭 , 法恩必须存活.";
  		oldCursorRow = 10;
  		cursorTileRow = 10;
  		oldCursorCol = 4;
  		cursorTileCol = 4;
  		storyStep = 0;
  		break;
  		case 2:
  		lastPlayerIndex = 4;
  		lastUnitIndex = 41;
  		maxRow = 21;
  		maxCol = 21;
  		chapterTitle = "第二章 不详的预感";
  		objectiveText = "敌人全灭 , 法恩必须存活.";
  		oldCursorRow = 17;
  		cursorTileRow = 17;
  		oldCursorCol = 17;
  		cursorTileCol = 17;
  		storyStep = 0;
  		break;
  		case 3: 
  		lastPlayerIndex = 4;
  		lastUnitIndex = 31;
  		maxRow = 21;
  		maxCol = 21;
  		chapterTitle = "第三章 幻影暗杀团";
  		objectiveText = "敌人全灭 , 法恩必须存活.";
  		oldCursorRow = 16;
  		cursorTileRow = 16;
  		oldCursorCol = 4;
  		cursorTileCol = 4;
  		storyStep = 0;
  		break;
  		case 4: 
  		lastPlayerIndex = 4;
  		lastUnitIndex = 41;
  		maxRow = 21;
  		maxCol = 21;
  		chapterTitle = "第四章 乌利斯的阴影";
  		objectiveText = "敌人全灭 , 法恩必须存活.";
  		oldCursorRow = 14;
  		cursorTileRow = 14;
  		oldCursorCol = 4;
  		cursorTileCol = 4;
  		storyStep = -10;
  		break;
  		case 5:
  		lastPlayerIndex = 4;
  		lastUnitIndex = 35;
  		maxRow = 21;
  		maxCol = 21;
  		chapterTitle = "第五章 勇者之剑";
  		objectiveText = "敌人全灭 , 法恩必须存活.";
  		oldCursorRow = 5;
  		cursorTileRow = 5;
  		oldCursorCol = 16;
  		cursorTileCol = 16;
  		storyStep = 0;
  		break;
  		case 6: 
  		lastPlayerIndex = 4;
  		lastUnitIndex = 39;
  		maxRow = 21;
  		maxCol = 21;
  		chapterTitle = "第六章 黑暗的力量";
  		objectiveText = "敌人全灭 , 法恩必须存活.";
  		oldCursorRow = 17;
  		cursorTileRow = 17; 
  		oldCursorCol = 17;
  		cursorTileCol = 17;
  		storyStep = -3;
  		break;
  		case 7: 
  		lastPlayerIndex = 4;
  		lastUnitIndex = 21;
  		maxRow = 19;
  		maxCol = 19;
  		chapterTitle = "终章 血的封印";
  		objectiveText = "敌人全灭 , 法恩必须存活.";
  		oldCursorRow = 15;
  		cursorTileRow = 15;
  		oldCursorCol = 10;
  		cursorTileCol = 10;
  		storyStep = 0;
  		break;
  		default:
  		break;
  	  }
		// This runs even for an unknown index, using whatever lastPlayerIndex and lastUnitIndex were
		// left from before.
		initStage( lastPlayerIndex, lastUnitIndex);
	}

    // Places and equips the units of the stage selected by chapterIndex.
    private void initStage(byte lastPartyIndex, byte lastEnemyIndex) {
        // The switch has no default. A chapterIndex outside 0–7 configures nothing, and the previous
        // stage's units stay in place. Each case only overwrites the indices it names, so higher
        // indices keep whatever an earlier stage left in them.
        switch (chapterIndex) {
            case 0: {
                // Stage 0 is the only case that builds units 0–2 with setupUnit. Later
                // stages pass them to placeUnit instead of rebuilding them, so whatever this
                // stage gives them carries forward.
                this.setupUnit(units, 0, 0, 0, 25, 7, 8, 4, 6, 9, 7, 5, 0, 1, "\u6cd5\u6069", 0, 0, 4, -1, 0, 0, 3, 1, 1, 0);
                // Each equip or item assignment passes the unit's own profile. It is placed after
                // the setupUnit call for that index; keep that order when adding units.
                units[0].weaponSlots[0].assign(units[0].job, (byte)0, (byte)1);
                units[0].itemSlots[0].assign(units[0].job, (byte)0, (byte)22);
                units[0].itemSlots[1].assign(units[0].job, (byte)1, (byte)22);
                this.setupUnit(units, 1, 0, 0, 30, 7, 4, 0, 5, 3, 8, 4, 0, 1, "\u739b\u65af\u5361", 1, 3, 0, -1, 0, 0, 0, 1, 1, 3);
                units[1].weaponSlots[0].assign(units[1].job, (byte)0, (byte)1);
                units[1].itemSlots[0].assign(units[1].job, (byte)0, (byte)22);
                units[1].itemSlots[1].assign(units[1].job, (byte)1, (byte)22);
                this.setupUnit(units, 2, 0, 0, 22, 5, 11, 3, 9, 1, 5, 6, 0, 2, "\u8d1d\u745e\u5a1c", 2, 2, 0, -1, 0, 0, 1, 2, 1, 2);
                // For this unit the item slots are filled before the equipment slot. The slots are
                // separate arrays indexed 0 and 1, and the other party members fill them in the
                // opposite order.
                units[2].itemSlots[0].assign(units[2].job, (byte)0, (byte)22);
                units[2].itemSlots[1].assign(units[2].job, (byte)1, (byte)22);
                units[2].weaponSlots[0].assign(units[2].job, (byte)0, (byte)7);
                this.setupUnit(units, 10, 0, 0, 25, 5, 4, 0, 5, 0, 4, 5, 0, 1, "\u5c71\u8d3c", 6, 24, 1, -1, 0, 0, 8, 1, 1, 10);
                // In stage 0 each enemy gets equipDefaultWeapon right after its setupUnit,
                // instead of in a loop at the end. Party units 0–2 get no equipDefaultWeapon call in
                // any case here.
                this.equipDefaultWeapon((byte)10);
                this.setupUnit(units, 11, 0, 0, 25, 5, 4, 0, 5, 0, 4, 5, 0, 1, "\u5c71\u8d3c", 6, 24, 1, -1, 0, 0, 8, 1, 1, 10);
                this.equipDefaultWeapon((byte)11);
                this.setupUnit(units, 12, 0, 0, 25, 5, 4, 0, 5, 0, 4, 5, 0, 1, "\u5c71\u8d3c", 6, 24, 1, -1, 0, 0, 8, 1, 1, 10);
                this.equipDefaultWeapon((byte)12);
                // Units 13 and 17 use a different argument row from the other basic enemies of
                // this stage (10–12, 14–16, 18–20 share one row). Enemies run from 10 to 21, 12
                // units in all.
                this.setupUnit(units, 13, 0, 0, 20, 4, 7, 3, 8, 1, 3, 6, 0, 2, "\u5c71\u8d3c", 6, 22, 1, -1, 0, 0, 9, 2, 1, 11);
                this.equipDefaultWeapon((byte)13);
                this.setupUnit(units, 14, 0, 0, 25, 5, 4, 0, 5, 0, 4, 5, 0, 1, "\u5c71\u8d3c", 6, 24, 1, -1, 0, 0, 8, 1, 1, 10);
                this.equipDefaultWeapon((byte)14);
                this.setupUnit(units, 15, 0, 0, 25, 5, 4, 0, 5, 0, 4, 5, 0, 1, "\u5c71\u8d3c", 6, 24, 1, -1, 0, 0, 8, 1, 1, 10);
                this.equipDefaultWeapon((byte)15);
                this.setupUnit(units, 16, 0, 0, 25, 5, 4, 0, 5, 0, 4, 5, 0, 1, "\u5c71\u8d3c", 6, 24, 1, -1, 0, 0, 8, 1, 1, 10);
                this.equipDefaultWeapon((byte)16);
                this.setupUnit(units, 17, 0, 0, 20, 4, 7, 3, 8, 1, 3, 6, 0, 2, "\u5c71\u8d3c", 6, 22, 1, -1, 0, 0, 9, 2, 1, 11);
                this.equipDefaultWeapon((byte)17);
                this.setupUnit(units, 18, 0, 0, 25, 5, 4, 0, 5, 0, 4, 5, 0, 1, "\u5c71\u8d3c", 6, 24, 1, -1, 0, 0, 8, 1, 1, 10);
                this.equipDefaultWeapon((byte)18);
                this.setupUnit(units, 19, 0, 0, 25, 5, 4, 0, 5, 0, 4, 5, 0, 1, "\u5c71\u8d3c", 6, 24, 1, -1, 0, 0, 8, 1, 1, 10);
                this.equipDefaultWeapon((byte)19);
                this.setupUnit(units, 20, 0, 0, 25, 5, 4, 0, 5, 0, 4, 5, 0, 1, "\u5c71\u8d3c", 6, 24, 1, -1, 0, 0, 8, 1, 1, 10);
                this.equipDefaultWeapon((byte)20);
                // Last enemy of stage 0. It is the only enemy in this stage given equipment.
                this.setupUnit(units, 21, 0, 0, 35, 10, 9, 0, 6, 0, 5, 5, 0, 1, "\u5c71\u8d3c\u5934", 5, 25, 1, -1, 0, 0, 8, 1, 5, 13);
                units[21].weaponSlots[0].assign(units[21].job, (byte)0, (byte)2);
                break;
            }
            case 1: {
                // From stage 1 on, existing party members are passed to placeUnit rather than
                // configured again, so the setup from earlier stages is kept.
                this.placeUnit(0, 0, 0);
                this.placeUnit(1, 0, 0);
                this.placeUnit(2, 0, 0);
                // Units 3 and 4 are configured here for the first time and are equipped right
                // after. From stage 2 on they are handled like 0–2.
                this.setupUnit(units, 3, 0, 0, 22, 2, 1, 5, 5, 8, 5, 5, 0, 1, "\u7ef4\u62c9", 3, 1, 0, -1, 0, 0, 6, 1, 1, 1);
                units[3].itemSlots[0].assign(units[3].job, (byte)0, (byte)22);
                units[3].weaponSlots[0].assign(units[3].job, (byte)0, (byte)19);
                this.setupUnit(units, 4, 0, 0, 25, 2, 3, 8, 7, 4, 6, 6, 0, 2, "\u585e\u65af", 4, 4, 0, -1, 0, 0, 2, 2, 1, 4);
                units[4].weaponSlots[0].assign(units[4].job, (byte)0, (byte)13);
                units[4].itemSlots[0].assign(units[4].job, (byte)0, (byte)22);
                // Sets current to maximum for the three returning units only. It follows
                // placeUnit so this value is what those calls leave behind. Units 3 and 4 were
                // just configured and are not reset here.
                units[0].hp = units[0].maxHp;
                units[1].hp = units[1].maxHp;
                units[2].hp = units[2].maxHp;
                // The highest index, 31, is configured first. The equip loop below must still
                // cover it, so its bound stays 31.
                this.setupUnit(units, 31, 0, 0, 40, 15, 12, 3, 6, 4, 9, 5, 0, 1, "\u5c71\u8d3c\u5934", 7, 22, 1, -1, 0, 0, 11, 1, 10, 11);
                this.setupUnit(units, 26, 0, 0, 28, 8, 4, 0, 5, 3, 5, 5, 0, 1, "\u5c71\u8d3c", 6, 24, 1, -1, 0, 0, 8, 1, 3, 10);
                this.setupUnit(units, 27, 0, 0, 28, 8, 4, 0, 5, 3, 5, 5, 0, 1, "\u5c71\u8d3c", 6, 24, 1, -1, 0, 0, 8, 1, 3, 10);
                this.setupUnit(units, 28, 0, 0, 34, 9, 5, 1, 5, 3, 5, 5, 0, 1, "\u5c71\u8d3c", 6, 24, 1, -1, 0, 0, 8, 1, 5, 10);
                this.setupUnit(units, 29, 0, 0, 25, 6, 9, 3, 7, 1, 4, 6, 0, 2, "\u5c71\u8d3c", 6, 18, 1, -1, 0, 0, 9, 2, 3, 5);
                this.setupUnit(units, 30, 0, 0, 25, 6, 9, 3, 7, 1, 4, 6, 0, 2, "\u5c71\u8d3c", 6, 18, 1, -1, 0, 0, 9, 2, 3, 5);
                this.setupUnit(units, 22, 0, 0, 28, 8, 4, 0, 5, 3, 4, 5, 0, 1, "\u5c71\u8d3c", 6, 24, 1, -1, 0, 0, 8, 1, 3, 10);
                this.setupUnit(units, 23, 0, 0, 34, 9, 5, 0, 5, 3, 5, 5, 0, 1, "\u5c71\u8d3c", 6, 24, 1, -1, 0, 0, 8, 1, 5, 10);
                this.setupUnit(units, 24, 0, 0, 25, 6, 9, 3, 7, 1, 4, 6, 0, 2, "\u5c71\u8d3c", 6, 18, 1, -1, 0, 0, 9, 2, 3, 5);
                this.setupUnit(units, 25, 0, 0, 25, 6, 9, 3, 7, 1, 4, 6, 0, 2, "\u5c71\u8d3c", 6, 18, 1, -1, 0, 0, 9, 2, 3, 5);
                this.setupUnit(units, 19, 0, 0, 28, 8, 4, 0, 5, 3, 5, 5, 0, 1, "\u5c71\u8d3c", 6, 24, 1, -1, 0, 0, 8, 1, 3, 10);
                this.setupUnit(units, 18, 0, 0, 34, 9, 5, 1, 5, 3, 5, 5, 0, 1, "\u5c71\u8d3c", 6, 24, 1, -1, 0, 0, 8, 1, 5, 10);
                this.setupUnit(units, 21, 0, 0, 25, 6, 9, 3, 7, 1, 4, 6, 0, 2, "\u5c71\u8d3c", 6, 18, 1, -1, 0, 0, 9, 2, 3, 5);
                this.setupUnit(units, 20, 0, 0, 28, 8, 4, 0, 5, 3, 5, 5, 0, 1, "\u5c71\u8d3c", 6, 24, 1, -1, 0, 0, 8, 1, 3, 10);
                this.setupUnit(units, 14, 0, 0, 28, 8, 4, 0, 5, 3, 5, 5, 0, 1, "\u5c71\u8d3c", 6, 24, 1, -1, 0, 0, 8, 1, 3, 10);
                this.setupUnit(units, 15, 0, 0, 28, 8, 4, 0, 5, 3, 5, 5, 0, 1, "\u5c71\u8d3c", 6, 24, 1, -1, 0, 0, 8, 1, 3, 10);
                this.setupUnit(units, 16, 0, 0, 34, 9, 5, 0, 5, 3, 5, 5, 0, 1, "\u5c71\u8d3c", 6, 24, 1, -1, 0, 0, 8, 1, 5, 10);
                this.setupUnit(units, 17, 0, 0, 25, 6, 9, 3, 7, 1, 4, 6, 0, 2, "\u5c71\u8d3c", 6, 18, 1, -1, 0, 0, 9, 2, 3, 5);
                this.setupUnit(units, 10, 0, 0, 28, 8, 4, 0, 5, 3, 5, 5, 0, 1, "\u5c71\u8d3c", 6, 24, 1, -1, 0, 0, 8, 1, 3, 10);
                this.setupUnit(units, 11, 0, 0, 28, 8, 4, 0, 5, 3, 5, 5, 0, 1, "\u5c71\u8d3c", 6, 24, 1, -1, 0, 0, 8, 1, 3, 10);
                this.setupUnit(units, 12, 0, 0, 34, 8, 4, 0, 5, 3, 5, 5, 0, 1, "\u5c71\u8d3c", 6, 24, 1, -1, 0, 0, 8, 1, 5, 10);
                this.setupUnit(units, 13, 0, 0, 25, 6, 9, 3, 7, 1, 4, 6, 0, 2, "\u5c71\u8d3c", 6, 18, 1, -1, 0, 0, 9, 2, 3, 5);
                // Runs only after every enemy slot is configured, because the calls above set
                // indices out of order (31 first, then 26–30, 22–25 and so on). The bound matches
                // the highest index used: 10..31 is 22 units. The counter is a byte, so a bound of
                // 127 or more could never be exceeded and the loop would not end.
                for (byte i = 10; i <= 31; ++i) {
                    this.equipDefaultWeapon(i);
                }
                // Equipment for this stage's enemies is assigned after the equip loop, and only
                // to indices 26–31. The other enemies get no weaponSlots assignment in this stage.
                units[31].weaponSlots[0].assign(units[31].job, (byte)0, (byte)2);
                units[30].weaponSlots[0].assign(units[30].job, (byte)0, (byte)8);
                units[29].weaponSlots[0].assign(units[29].job, (byte)0, (byte)8);
                units[28].weaponSlots[0].assign(units[28].job, (byte)0, (byte)2);
                units[27].weaponSlots[0].assign(units[27].job, (byte)0, (byte)2);
                units[26].weaponSlots[0].assign(units[26].job, (byte)0, (byte)2);
                break;
            }
            case 2: {
                this.placeUnit(0, 0, 0);
                this.placeUnit(1, 0, 0);
                this.placeUnit(2, 0, 0);
                this.placeUnit(3, 0, 0);
                this.placeUnit(4, 0, 0);
                // From stage 2 on, all five party units 0–4 have current set to maximum after
                // their placeUnit calls.
                units[0].hp = units[0].maxHp;
                units[1].hp = units[1].maxHp;
                units[2].hp = units[2].maxHp;
                units[3].hp = units[3].maxHp;
                units[4].hp = units[4].maxHp;
                // Enemies take indices 10–41 here, 32 units. Index 41 is the highest slot any
                // stage uses.
                this.setupUnit(units, 10, 0, 0, 35, 10, 7, 2, 6, 4, 6, 5, 0, 1, "\u58eb\u5175", 9, 20, 1, -1, 0, 0, 8, 1, 8, 7);
                this.setupUnit(units, 11, 0, 0, 35, 10, 7, 2, 6, 4, 6, 5, 0, 1, "\u58eb\u5175", 9, 20, 1, -1, 0, 0, 8, 1, 8, 7);
                this.setupUnit(units, 12, 0, 0, 35, 10, 7, 2, 6, 4, 6, 5, 0, 1, "\u58eb\u5175", 9, 20, 1, -1, 0, 0, 8, 1, 8, 7);
                this.setupUnit(units, 13, 0, 0, 35, 10, 7, 2, 6, 4, 6, 5, 0, 1, "\u58eb\u5175", 9, 20, 1, -1, 0, 0, 8, 1, 8, 7);
                this.setupUnit(units, 14, 0, 0, 30, 8, 12, 4, 9, 2, 5, 6, 0, 2, "\u58eb\u5175", 9, 18, 1, -1, 0, 0, 9, 2, 8, 5);
                this.setupUnit(units, 15, 0, 0, 30, 8, 12, 4, 9, 2, 5, 6, 0, 2, "\u58eb\u5175", 9, 18, 1, -1, 0, 0, 9, 2, 8, 5);
                this.setupUnit(units, 16, 0, 0, 35, 10, 7, 2, 6, 4, 6, 5, 0, 1, "\u58eb\u5175", 9, 20, 1, -1, 0, 0, 8, 1, 8, 7);
                this.setupUnit(units, 17, 0, 0, 35, 10, 7, 2, 6, 4, 6, 5, 0, 1, "\u58eb\u5175", 9, 20, 1, -1, 0, 0, 8, 1, 8, 7);
                this.setupUnit(units, 18, 0, 0, 30, 8, 12, 4, 9, 2, 5, 6, 0, 2, "\u58eb\u5175", 9, 18, 1, -1, 0, 0, 9, 2, 8, 5);
                this.setupUnit(units, 19, 0, 0, 30, 8, 12, 4, 9, 2, 5, 6, 0, 2, "\u58eb\u5175", 9, 18, 1, -1, 0, 0, 9, 2, 8, 5);
                this.setupUnit(units, 20, 0, 0, 35, 10, 7, 2, 6, 4, 6, 5, 0, 1, "\u58eb\u5175", 9, 20, 1, -1, 0, 0, 8, 1, 8, 7);
                this.setupUnit(units, 21, 0, 0, 35, 10, 7, 2, 6, 4, 6, 5, 0, 1, "\u58eb\u5175", 9, 20, 1, -1, 0, 0, 8, 1, 8, 7);
                this.setupUnit(units, 22, 0, 0, 30, 8, 12, 4, 9, 2, 5, 6, 0, 2, "\u58eb\u5175", 9, 18, 1, -1, 0, 0, 9, 2, 8, 5);
                this.setupUnit(units, 23, 0, 0, 30, 8, 12, 4, 9, 2, 5, 6, 0, 2, "\u58eb\u5175", 9, 18, 1, -1, 0, 0, 9, 2, 8, 5);
                this.setupUnit(units, 24, 0, 0, 35, 10, 7, 2, 6, 4, 6, 5, 0, 1, "\u58eb\u5175", 9, 20, 1, -1, 0, 0, 8, 1, 8, 7);
                this.setupUnit(units, 25, 0, 0, 35, 10, 7, 2, 6, 4, 6, 5, 0, 1, "\u58eb\u5175", 9, 20, 1, -1, 0, 0, 8, 1, 8, 7);
                this.setupUnit(units, 26, 0, 0, 30, 8, 12, 4, 9, 2, 5, 6, 0, 2, "\u58eb\u5175", 9, 18, 1, -1, 0, 0, 9, 2, 8, 5);
                this.setupUnit(units, 27, 0, 0, 30, 8, 12, 4, 9, 2, 5, 6, 0, 2, "\u58eb\u5175", 9, 18, 1, -1, 0, 0, 9, 2, 8, 5);
                this.setupUnit(units, 28, 0, 0, 35, 10, 7, 2, 6, 4, 6, 5, 0, 1, "\u58eb\u5175", 9, 20, 1, -1, 0, 0, 8, 1, 8, 7);
                this.setupUnit(units, 29, 0, 0, 35, 10, 7, 2, 6, 4, 6, 5, 0, 1, "\u58eb\u5175", 9, 20, 1, -1, 0, 0, 8, 1, 8, 7);
                this.setupUnit(units, 30, 0, 0, 30, 8, 12, 4, 9, 2, 5, 6, 0, 2, "\u58eb\u5175", 9, 18, 1, -1, 0, 0, 9, 2, 8, 5);
                this.setupUnit(units, 31, 0, 0, 30, 8, 12, 4, 9, 2, 5, 6, 0, 2, "\u58eb\u5175", 9, 18, 1, -1, 0, 0, 9, 2, 8, 5);
                this.setupUnit(units, 32, 0, 0, 35, 10, 7, 2, 6, 4, 6, 5, 0, 1, "\u58eb\u5175", 9, 20, 1, -1, 0, 0, 8, 1, 8, 7);
                this.setupUnit(units, 33, 0, 0, 35, 5, 4, 0, 5, 3, 4, 5, 0, 1, "\u58eb\u5175", 9, 20, 1, -1, 0, 0, 8, 1, 8, 7);
                this.setupUnit(units, 34, 0, 0, 30, 8, 12, 4, 9, 2, 5, 6, 0, 2, "\u58eb\u5175", 9, 18, 1, -1, 0, 0, 9, 2, 8, 5);
                this.setupUnit(units, 35, 0, 0, 30, 8, 12, 4, 9, 2, 5, 6, 0, 2, "\u58eb\u5175", 9, 18, 1, -1, 0, 0, 9, 2, 8, 5);
                this.setupUnit(units, 36, 0, 0, 35, 10, 7, 2, 6, 4, 6, 5, 0, 1, "\u58eb\u5175", 9, 20, 1, -1, 0, 0, 8, 1, 8, 7);
                this.setupUnit(units, 37, 0, 0, 35, 10, 7, 2, 6, 4, 6, 5, 0, 1, "\u58eb\u5175", 9, 20, 1, -1, 0, 0, 8, 1, 8, 7);
                this.setupUnit(units, 38, 0, 0, 30, 8, 12, 4, 9, 2, 5, 6, 0, 2, "\u58eb\u5175", 9, 18, 1, -1, 0, 0, 9, 2, 8, 5);
                this.setupUnit(units, 39, 0, 0, 30, 8, 12, 4, 9, 2, 5, 6, 0, 2, "\u58eb\u5175", 9, 18, 1, -1, 0, 0, 9, 2, 8, 5);
                this.setupUnit(units, 40, 0, 0, 40, 13, 9, 2, 6, 4, 7, 5, 0, 1, "\u526f\u5b98", 9, 20, 1, -1, 0, 0, 8, 1, 10, 7);
                this.setupUnit(units, 41, 0, 0, 45, 15, 12, 3, 5, 3, 8, 5, 0, 1, "\u5c06\u519b", 8, 21, 5, -1, 0, 0, 11, 1, 15, 8);
                // The bound 41 matches the last setupUnit call above. Adding a unit past 41
                // needs both this bound and the size of the table raised.
                for (byte i = 10; i <= 41; ++i) {
                    this.equipDefaultWeapon(i);
                }
                // Only units 32–41 get equipment in this stage.
                units[32].weaponSlots[0].assign(units[32].job, (byte)0, (byte)2);
                units[33].weaponSlots[0].assign(units[33].job, (byte)0, (byte)2);
                units[34].weaponSlots[0].assign(units[34].job, (byte)0, (byte)8);
                units[35].weaponSlots[0].assign(units[35].job, (byte)0, (byte)8);
                units[36].weaponSlots[0].assign(units[36].job, (byte)0, (byte)2);
                units[37].weaponSlots[0].assign(units[37].job, (byte)0, (byte)2);
                units[38].weaponSlots[0].assign(units[38].job, (byte)0, (byte)8);
                units[39].weaponSlots[0].assign(units[39].job, (byte)0, (byte)8);
                units[40].weaponSlots[0].assign(units[40].job, (byte)0, (byte)2);
                units[41].weaponSlots[0].assign(units[41].job, (byte)0, (byte)2);
                break;
            }
            case 3: {
                this.placeUnit(0, 0, 0);
                this.placeUnit(1, 0, 0);
                this.placeUnit(2, 0, 0);
                this.placeUnit(3, 0, 0);
                this.placeUnit(4, 0, 0);
                units[0].hp = units[0].maxHp;
                units[1].hp = units[1].maxHp;
                units[2].hp = units[2].maxHp;
                units[3].hp = units[3].maxHp;
                units[4].hp = units[4].maxHp;
                // Stage 3 enemies occupy 10–31, 22 units. The equip loop bound below must match
                // 31.
                this.setupUnit(units, 10, 0, 0, 35, 13, 9, 2, 9, 3, 6, 5, 0, 1, "\u58eb\u5175", 11, 20, 1, -1, 0, 0, 8, 1, 10, 7);
                this.setupUnit(units, 11, 0, 0, 35, 13, 9, 1, 9, 3, 6, 5, 0, 1, "\u58eb\u5175", 10, 20, 1, -1, 0, 0, 8, 1, 10, 7);
                this.setupUnit(units, 12, 0, 0, 35, 13, 9, 1, 9, 3, 6, 5, 0, 1, "\u58eb\u5175", 10, 20, 1, -1, 0, 0, 8, 1, 10, 7);
                this.setupUnit(units, 13, 0, 0, 30, 5, 12, 10, 13, 2, 4, 5, 0, 1, "\u58eb\u5175", 10, 18, 1, -1, 0, 0, 10, 1, 10, 5);
                this.setupUnit(units, 14, 0, 0, 30, 10, 13, 3, 15, 1, 4, 6, 0, 2, "\u58eb\u5175", 10, 18, 1, -1, 0, 0, 9, 2, 10, 5);
                this.setupUnit(units, 15, 0, 0, 30, 10, 13, 3, 15, 1, 4, 6, 0, 2, "\u58eb\u5175", 10, 18, 1, -1, 0, 0, 9, 2, 10, 5);
                this.setupUnit(units, 16, 0, 0, 35, 13, 9, 1, 9, 3, 6, 5, 0, 1, "\u58eb\u5175", 10, 20, 1, -1, 0, 0, 8, 1, 10, 7);
                this.setupUnit(units, 17, 0, 0, 35, 13, 9, 1, 9, 3, 6, 5, 0, 1, "\u58eb\u5175", 10, 20, 1, -1, 0, 0, 8, 1, 10, 7);
                this.setupUnit(units, 18, 0, 0, 30, 4, 12, 10, 13, 2, 4, 5, 0, 2, "\u58eb\u5175", 10, 18, 1, -1, 0, 0, 10, 2, 10, 5);
                this.setupUnit(units, 19, 0, 0, 30, 10, 13, 3, 15, 1, 4, 6, 0, 2, "\u58eb\u5175", 10, 18, 1, -1, 0, 0, 9, 2, 10, 5);
                this.setupUnit(units, 20, 0, 0, 35, 13, 9, 1, 9, 3, 6, 5, 0, 1, "\u58eb\u5175", 10, 20, 1, -1, 0, 0, 8, 1, 10, 7);
                this.setupUnit(units, 21, 0, 0, 35, 13, 9, 1, 9, 3, 6, 5, 0, 1, "\u58eb\u5175", 10, 20, 1, -1, 0, 0, 8, 1, 10, 7);
                this.setupUnit(units, 22, 0, 0, 30, 10, 13, 3, 15, 1, 4, 6, 0, 2, "\u58eb\u5175", 10, 18, 1, -1, 0, 0, 9, 2, 10, 5);
                this.setupUnit(units, 23, 0, 0, 30, 10, 13, 3, 15, 1, 4, 6, 0, 2, "\u58eb\u5175", 10, 18, 1, -1, 0, 0, 9, 2, 10, 5);
                this.setupUnit(units, 24, 0, 0, 38, 13, 9, 1, 10, 3, 6, 5, 0, 1, "\u58eb\u5175", 10, 20, 1, -1, 0, 0, 8, 1, 10, 7);
                this.setupUnit(units, 25, 0, 0, 38, 13, 9, 1, 10, 3, 6, 5, 0, 1, "\u58eb\u5175", 10, 20, 1, -1, 0, 0, 8, 1, 10, 7);
                this.setupUnit(units, 26, 0, 0, 32, 10, 13, 3, 15, 1, 4, 6, 0, 2, "\u58eb\u5175", 10, 18, 1, -1, 0, 0, 9, 2, 10, 5);
                this.setupUnit(units, 27, 0, 0, 30, 4, 12, 10, 11, 2, 4, 5, 0, 2, "\u58eb\u5175", 10, 18, 1, -1, 0, 0, 10, 2, 10, 5);
                this.setupUnit(units, 28, 0, 0, 38, 13, 9, 1, 10, 3, 6, 5, 0, 1, "\u58eb\u5175", 10, 20, 1, -1, 0, 0, 8, 1, 10, 7);
                this.setupUnit(units, 29, 0, 0, 38, 13, 9, 1, 10, 3, 6, 5, 0, 1, "\u58eb\u5175", 10, 20, 1, -1, 0, 0, 8, 1, 10, 7);
                this.setupUnit(units, 30, 0, 0, 32, 10, 13, 3, 15, 1, 4, 6, 0, 2, "\u58eb\u5175", 10, 18, 1, -1, 0, 0, 9, 2, 10, 5);
                this.setupUnit(units, 31, 0, 0, 40, 17, 10, 3, 11, 1, 7, 5, 0, 2, "\u58eb\u5175", 11, 21, 5, -1, 0, 0, 11, 2, 20, 8);
                for (byte i = 10; i <= 31; ++i) {
                    this.equipDefaultWeapon(i);
                }
                // Only five enemies (10, 17, 28, 29, 31) get equipment here. The rest keep
                // whatever weaponSlots state they had.
                units[10].weaponSlots[0].assign(units[10].job, (byte)0, (byte)2);
                units[17].weaponSlots[0].assign(units[17].job, (byte)0, (byte)3);
                units[28].weaponSlots[0].assign(units[28].job, (byte)0, (byte)2);
                units[29].weaponSlots[0].assign(units[29].job, (byte)0, (byte)2);
                units[31].weaponSlots[0].assign(units[31].job, (byte)0, (byte)4);
                break;
            }
            case 4: {
                this.placeUnit(0, 0, 0);
                this.placeUnit(1, 0, 0);
                this.placeUnit(2, 0, 0);
                this.placeUnit(3, 0, 0);
                this.placeUnit(4, 0, 0);
                units[0].hp = units[0].maxHp;
                units[1].hp = units[1].maxHp;
                units[2].hp = units[2].maxHp;
                units[3].hp = units[3].maxHp;
                units[4].hp = units[4].maxHp;
                // Stage 4 fills 10–41 again, 32 units, so it relies on the same minimum table size
                // as stage 2.
                this.setupUnit(units, 10, 0, 0, 40, 15, 11, 4, 10, 5, 7, 5, 0, 1, "\u58eb\u5175", 9, 20, 1, -1, 0, 0, 8, 1, 15, 7);
                this.setupUnit(units, 11, 0, 0, 40, 15, 11, 4, 10, 5, 7, 5, 0, 1, "\u58eb\u5175", 9, 20, 1, -1, 0, 0, 8, 1, 15, 7);
                this.setupUnit(units, 12, 0, 0, 35, 12, 15, 6, 17, 3, 6, 6, 0, 1, "\u58eb\u5175", 9, 20, 1, -1, 0, 0, 9, 2, 15, 7);
                this.setupUnit(units, 13, 0, 0, 35, 12, 15, 6, 17, 3, 6, 6, 0, 1, "\u58eb\u5175", 9, 20, 1, -1, 0, 0, 9, 2, 15, 7);
                this.setupUnit(units, 14, 0, 0, 33, 7, 11, 12, 15, 4, 5, 5, 0, 2, "\u58eb\u5175", 9, 18, 1, -1, 0, 0, 10, 2, 15, 5);
                this.setupUnit(units, 15, 0, 0, 33, 7, 11, 12, 15, 4, 5, 5, 0, 2, "\u58eb\u5175", 9, 18, 1, -1, 0, 0, 9, 2, 15, 5);
                this.setupUnit(units, 16, 0, 0, 40, 15, 11, 4, 10, 5, 7, 5, 0, 1, "\u58eb\u5175", 9, 20, 1, -1, 0, 0, 8, 1, 15, 7);
                this.setupUnit(units, 17, 0, 0, 40, 15, 11, 4, 10, 5, 7, 5, 0, 1, "\u58eb\u5175", 9, 20, 1, -1, 0, 0, 8, 1, 15, 7);
                this.setupUnit(units, 18, 0, 0, 35, 12, 15, 6, 17, 3, 5, 6, 0, 2, "\u58eb\u5175", 9, 18, 1, -1, 0, 0, 9, 2, 15, 5);
                this.setupUnit(units, 19, 0, 0, 35, 12, 15, 6, 17, 3, 5, 6, 0, 2, "\u58eb\u5175", 9, 18, 1, -1, 0, 0, 9, 2, 15, 5);
                this.setupUnit(units, 20, 0, 0, 40, 15, 11, 4, 10, 5, 7, 5, 0, 1, "\u58eb\u5175", 9, 20, 1, -1, 0, 0, 8, 1, 15, 7);
                this.setupUnit(units, 21, 0, 0, 40, 15, 11, 4, 10, 5, 7, 5, 0, 1, "\u58eb\u5175", 9, 20, 1, -1, 0, 0, 8, 1, 15, 7);
                this.setupUnit(units, 22, 0, 0, 33, 7, 11, 12, 15, 4, 5, 5, 0, 2, "\u58eb\u5175", 9, 18, 1, -1, 0, 0, 10, 2, 15, 5);
                this.setupUnit(units, 23, 0, 0, 35, 12, 15, 6, 17, 3, 5, 6, 0, 2, "\u58eb\u5175", 9, 18, 1, -1, 0, 0, 9, 2, 15, 5);
                this.setupUnit(units, 24, 0, 0, 40, 15, 11, 4, 10, 5, 7, 5, 0, 1, "\u58eb\u5175", 9, 20, 1, -1, 0, 0, 8, 1, 15, 7);
                this.setupUnit(units, 25, 0, 0, 40, 15, 11, 4, 10, 5, 7, 5, 0, 1, "\u58eb\u5175", 9, 20, 1, -1, 0, 0, 8, 1, 15, 7);
                this.setupUnit(units, 26, 0, 0, 35, 12, 15, 6, 17, 3, 5, 6, 0, 2, "\u58eb\u5175", 9, 20, 1, -1, 0, 0, 9, 2, 15, 5);
                this.setupUnit(units, 27, 0, 0, 35, 12, 15, 6, 17, 3, 5, 6, 0, 2, "\u58eb\u5175", 9, 20, 1, -1, 0, 0, 9, 2, 15, 5);
                this.setupUnit(units, 28, 0, 0, 40, 15, 11, 4, 10, 5, 7, 5, 0, 1, "\u58eb\u5175", 9, 20, 1, -1, 0, 0, 8, 1, 15, 7);
                this.setupUnit(units, 29, 0, 0, 40, 15, 11, 4, 10, 5, 7, 5, 0, 1, "\u58eb\u5175", 9, 20, 1, -1, 0, 0, 8, 1, 15, 7);
                this.setupUnit(units, 30, 0, 0, 35, 12, 15, 6, 17, 3, 5, 6, 0, 2, "\u58eb\u5175", 9, 20, 1, -1, 0, 0, 9, 2, 15, 5);
                this.setupUnit(units, 31, 0, 0, 35, 12, 15, 6, 17, 3, 5, 6, 0, 2, "\u58eb\u5175", 9, 20, 1, -1, 0, 0, 9, 2, 15, 5);
                this.setupUnit(units, 32, 0, 0, 40, 15, 11, 4, 10, 5, 7, 5, 0, 1, "\u58eb\u5175", 9, 20, 1, -1, 0, 0, 8, 1, 15, 7);
                this.setupUnit(units, 33, 0, 0, 40, 15, 11, 4, 10, 5, 7, 5, 0, 1, "\u58eb\u5175", 9, 20, 1, -1, 0, 0, 8, 1, 15, 7);
                this.setupUnit(units, 34, 0, 0, 35, 12, 15, 6, 17, 3, 5, 6, 0, 2, "\u58eb\u5175", 9, 18, 1, -1, 0, 0, 9, 2, 15, 5);
                this.setupUnit(units, 35, 0, 0, 35, 12, 15, 6, 17, 3, 5, 6, 0, 2, "\u58eb\u5175", 9, 18, 1, -1, 0, 0, 9, 2, 15, 5);
                this.setupUnit(units, 36, 0, 0, 40, 15, 11, 4, 10, 5, 7, 5, 0, 1, "\u58eb\u5175", 9, 20, 1, -1, 0, 0, 8, 1, 15, 7);
                this.setupUnit(units, 37, 0, 0, 40, 15, 11, 4, 10, 5, 7, 5, 0, 1, "\u58eb\u5175", 9, 20, 1, -1, 0, 0, 8, 1, 15, 7);
                this.setupUnit(units, 38, 0, 0, 35, 9, 12, 13, 15, 3, 5, 6, 0, 2, "\u58eb\u5175", 9, 18, 1, -1, 0, 0, 10, 2, 15, 5);
                this.setupUnit(units, 39, 0, 0, 35, 9, 12, 13, 15, 3, 5, 6, 0, 2, "\u58eb\u5175", 9, 18, 1, -1, 0, 0, 10, 2, 15, 5);
                this.setupUnit(units, 40, 0, 0, 42, 16, 12, 4, 11, 4, 8, 5, 0, 1, "\u526f\u5b98", 9, 20, 1, -1, 0, 0, 8, 1, 18, 7);
                this.setupUnit(units, 41, 0, 0, 45, 19, 14, 5, 12, 5, 9, 5, 0, 1, "\u5c06\u519b", 12, 21, 5, -1, 0, 0, 11, 1, 20, 8);
                for (byte i = 10; i <= 41; ++i) {
                    this.equipDefaultWeapon(i);
                }
                // Equipment goes only to 12, 13, 26, 27 and 38–41. The assignments follow the
                // equip loop.
                units[12].weaponSlots[0].assign(units[12].job, (byte)0, (byte)8);
                units[13].weaponSlots[0].assign(units[13].job, (byte)0, (byte)8);
                units[26].weaponSlots[0].assign(units[26].job, (byte)0, (byte)8);
                units[27].weaponSlots[0].assign(units[27].job, (byte)0, (byte)8);
                units[38].weaponSlots[0].assign(units[38].job, (byte)0, (byte)14);
                units[39].weaponSlots[0].assign(units[39].job, (byte)0, (byte)14);
                units[40].weaponSlots[0].assign(units[40].job, (byte)0, (byte)2);
                units[41].weaponSlots[0].assign(units[41].job, (byte)0, (byte)2);
                break;
            }
            case 5: {
                this.placeUnit(0, 0, 0);
                this.placeUnit(1, 0, 0);
                this.placeUnit(2, 0, 0);
                this.placeUnit(3, 0, 0);
                this.placeUnit(4, 0, 0);
                units[0].hp = units[0].maxHp;
                units[1].hp = units[1].maxHp;
                units[2].hp = units[2].maxHp;
                units[3].hp = units[3].maxHp;
                units[4].hp = units[4].maxHp;
                // Stage 5 fills 10–35, 26 units. Indices 36–41 are not touched here.
                this.setupUnit(units, 10, 0, 0, 45, 17, 15, 6, 12, 5, 8, 5, 0, 1, "\u58eb\u5175", 9, 20, 1, -1, 0, 0, 8, 1, 18, 7);
                this.setupUnit(units, 11, 0, 0, 45, 17, 15, 6, 12, 5, 8, 5, 0, 1, "\u58eb\u5175", 9, 20, 1, -1, 0, 0, 8, 1, 18, 7);
                this.setupUnit(units, 12, 0, 0, 45, 17, 15, 6, 12, 5, 8, 5, 0, 1, "\u58eb\u5175", 9, 20, 1, -1, 0, 0, 8, 1, 18, 7);
                this.setupUnit(units, 13, 0, 0, 45, 17, 15, 6, 12, 5, 8, 5, 0, 1, "\u58eb\u5175", 9, 20, 1, -1, 0, 0, 8, 1, 18, 7);
                this.setupUnit(units, 14, 0, 0, 40, 13, 16, 7, 19, 4, 7, 6, 0, 2, "\u58eb\u5175", 9, 18, 1, -1, 0, 0, 9, 2, 18, 5);
                this.setupUnit(units, 15, 0, 0, 40, 13, 16, 7, 19, 4, 7, 6, 0, 2, "\u58eb\u5175", 9, 18, 1, -1, 0, 0, 9, 2, 18, 5);
                this.setupUnit(units, 16, 0, 0, 45, 17, 15, 6, 12, 5, 8, 5, 0, 1, "\u58eb\u5175", 9, 20, 1, -1, 0, 0, 8, 1, 18, 7);
                this.setupUnit(units, 17, 0, 0, 45, 17, 15, 6, 12, 5, 8, 5, 0, 1, "\u58eb\u5175", 9, 20, 1, -1, 0, 0, 8, 1, 18, 7);
                this.setupUnit(units, 18, 0, 0, 40, 9, 14, 13, 16, 7, 6, 5, 0, 2, "\u58eb\u5175", 9, 18, 1, -1, 0, 0, 10, 2, 18, 5);
                this.setupUnit(units, 19, 0, 0, 40, 9, 14, 13, 16, 7, 6, 5, 0, 2, "\u58eb\u5175", 9, 18, 1, -1, 0, 0, 10, 2, 18, 5);
                this.setupUnit(units, 20, 0, 0, 45, 17, 15, 6, 12, 5, 8, 5, 0, 1, "\u58eb\u5175", 9, 20, 1, -1, 0, 0, 8, 1, 18, 7);
                this.setupUnit(units, 21, 0, 0, 45, 17, 15, 6, 12, 5, 8, 5, 0, 1, "\u58eb\u5175", 9, 20, 1, -1, 0, 0, 8, 1, 18, 7);
                this.setupUnit(units, 22, 0, 0, 40, 13, 16, 7, 19, 4, 7, 6, 0, 2, "\u58eb\u5175", 9, 18, 1, -1, 0, 0, 9, 2, 18, 5);
                this.setupUnit(units, 23, 0, 0, 40, 13, 16, 7, 19, 4, 7, 6, 0, 2, "\u58eb\u5175", 9, 18, 1, -1, 0, 0, 9, 2, 18, 5);
                this.setupUnit(units, 24, 0, 0, 45, 17, 15, 6, 12, 5, 8, 5, 0, 1, "\u58eb\u5175", 9, 20, 1, -1, 0, 0, 8, 1, 18, 7);
                this.setupUnit(units, 25, 0, 0, 45, 17, 15, 6, 12, 5, 8, 5, 0, 1, "\u58eb\u5175", 9, 20, 1, -1, 0, 0, 8, 1, 18, 7);
                this.setupUnit(units, 26, 0, 0, 40, 9, 14, 13, 16, 7, 6, 5, 0, 2, "\u58eb\u5175", 9, 18, 1, -1, 0, 0, 10, 2, 18, 5);
                this.setupUnit(units, 27, 0, 0, 40, 9, 14, 13, 16, 7, 6, 5, 0, 2, "\u58eb\u5175", 9, 18, 1, -1, 0, 0, 10, 2, 18, 5);
                this.setupUnit(units, 28, 0, 0, 45, 17, 15, 6, 12, 5, 8, 5, 0, 1, "\u58eb\u5175", 9, 20, 1, -1, 0, 0, 8, 1, 18, 7);
                this.setupUnit(units, 29, 0, 0, 45, 17, 15, 6, 12, 5, 8, 5, 0, 1, "\u58eb\u5175", 9, 20, 1, -1, 0, 0, 8, 1, 18, 7);
                this.setupUnit(units, 30, 0, 0, 40, 9, 14, 13, 16, 7, 6, 5, 0, 2, "\u58eb\u5175", 9, 18, 1, -1, 0, 0, 10, 2, 18, 5);
                this.setupUnit(units, 31, 0, 0, 40, 9, 14, 13, 16, 7, 6, 5, 0, 2, "\u58eb\u5175", 9, 18, 1, -1, 0, 0, 10, 2, 18, 5);
                this.setupUnit(units, 32, 0, 0, 45, 17, 15, 6, 12, 5, 8, 5, 0, 1, "\u58eb\u5175", 9, 20, 1, -1, 0, 0, 8, 1, 18, 7);
                this.setupUnit(units, 33, 0, 0, 45, 17, 15, 6, 12, 5, 8, 5, 0, 1, "\u58eb\u5175", 9, 20, 1, -1, 0, 0, 8, 1, 18, 7);
                this.setupUnit(units, 34, 0, 0, 48, 18, 17, 7, 11, 5, 9, 5, 0, 2, "\u58eb\u5175", 9, 18, 1, -1, 0, 0, 8, 1, 20, 5);
                this.setupUnit(units, 35, 0, 0, 50, 20, 17, 7, 13, 6, 10, 5, 0, 2, "\u5c06\u519b", 12, 21, 5, -1, 0, 0, 11, 1, 20, 8);
                // The bound 35 matches the last configured index. Slots above it keep the state
                // left by earlier stages.
                for (byte i = 10; i <= 35; ++i) {
                    this.equipDefaultWeapon(i);
                }
                // Only the last unit, 35, is equipped in this stage.
                units[35].weaponSlots[0].assign(units[35].job, (byte)0, (byte)3);
                break;
            }
            case 6: {
                this.placeUnit(0, 0, 0);
                this.placeUnit(1, 0, 0);
                this.placeUnit(2, 0, 0);
                this.placeUnit(3, 0, 0);
                this.placeUnit(4, 0, 0);
                units[0].hp = units[0].maxHp;
                units[1].hp = units[1].maxHp;
                units[2].hp = units[2].maxHp;
                units[3].hp = units[3].maxHp;
                units[4].hp = units[4].maxHp;
                // Stage 6 fills 10–39, 30 units. Indices 40 and 41 are not touched.
                this.setupUnit(units, 10, 0, 0, 50, 20, 17, 7, 13, 6, 10, 5, 0, 1, "\u58eb\u5175", 13, 20, 1, -1, 0, 0, 8, 1, 20, 7);
                this.setupUnit(units, 11, 0, 0, 50, 20, 17, 7, 13, 6, 10, 5, 0, 1, "\u58eb\u5175", 13, 20, 1, -1, 0, 0, 8, 1, 20, 7);
                this.setupUnit(units, 12, 0, 0, 50, 20, 17, 7, 13, 6, 10, 5, 0, 1, "\u58eb\u5175", 13, 20, 1, -1, 0, 0, 8, 1, 20, 7);
                this.setupUnit(units, 13, 0, 0, 50, 20, 17, 7, 13, 6, 10, 5, 0, 1, "\u58eb\u5175", 13, 20, 1, -1, 0, 0, 8, 1, 20, 7);
                this.setupUnit(units, 14, 0, 0, 45, 15, 20, 11, 18, 9, 8, 6, 0, 2, "\u58eb\u5175", 13, 18, 1, -1, 0, 0, 9, 2, 20, 5);
                this.setupUnit(units, 15, 0, 0, 45, 15, 20, 11, 18, 9, 8, 6, 0, 2, "\u58eb\u5175", 13, 18, 1, -1, 0, 0, 9, 2, 20, 5);
                this.setupUnit(units, 16, 0, 0, 50, 20, 17, 7, 13, 6, 10, 5, 0, 1, "\u58eb\u5175", 13, 20, 1, -1, 0, 0, 8, 1, 20, 7);
                this.setupUnit(units, 17, 0, 0, 50, 20, 17, 7, 13, 6, 10, 5, 0, 1, "\u58eb\u5175", 13, 20, 1, -1, 0, 0, 8, 1, 20, 7);
                this.setupUnit(units, 18, 0, 0, 45, 9, 18, 17, 21, 5, 7, 5, 0, 2, "\u58eb\u5175", 13, 18, 1, -1, 0, 0, 10, 2, 20, 5);
                this.setupUnit(units, 19, 0, 0, 45, 9, 18, 17, 21, 5, 7, 5, 0, 2, "\u58eb\u5175", 13, 18, 1, -1, 0, 0, 10, 2, 20, 5);
                this.setupUnit(units, 20, 0, 0, 45, 9, 18, 17, 21, 5, 7, 5, 0, 1, "\u58eb\u5175", 13, 20, 1, -1, 0, 0, 9, 2, 20, 7);
                this.setupUnit(units, 21, 0, 0, 50, 20, 17, 7, 13, 6, 10, 5, 0, 1, "\u58eb\u5175", 13, 20, 1, -1, 0, 0, 8, 1, 20, 7);
                this.setupUnit(units, 22, 0, 0, 45, 15, 20, 11, 18, 9, 8, 6, 0, 2, "\u58eb\u5175", 13, 18, 1, -1, 0, 0, 9, 2, 20, 5);
                this.setupUnit(units, 23, 0, 0, 45, 15, 20, 11, 18, 9, 8, 6, 0, 2, "\u58eb\u5175", 13, 18, 1, -1, 0, 0, 9, 2, 20, 5);
                this.setupUnit(units, 24, 0, 0, 50, 20, 17, 7, 13, 6, 10, 5, 0, 1, "\u58eb\u5175", 13, 20, 1, -1, 0, 0, 8, 1, 20, 7);
                this.setupUnit(units, 25, 0, 0, 50, 20, 17, 7, 13, 6, 10, 5, 0, 1, "\u58eb\u5175", 13, 20, 1, -1, 0, 0, 8, 1, 20, 7);
                this.setupUnit(units, 26, 0, 0, 45, 15, 20, 11, 18, 9, 8, 6, 0, 2, "\u58eb\u5175", 13, 18, 1, -1, 0, 0, 9, 2, 20, 5);
                this.setupUnit(units, 27, 0, 0, 45, 12, 20, 11, 18, 9, 8, 6, 0, 2, "\u58eb\u5175", 13, 18, 1, -1, 0, 0, 9, 2, 20, 5);
                this.setupUnit(units, 28, 0, 0, 50, 20, 17, 7, 13, 6, 10, 5, 0, 1, "\u58eb\u5175", 13, 20, 1, -1, 0, 0, 8, 1, 20, 7);
                this.setupUnit(units, 29, 0, 0, 50, 20, 17, 7, 13, 6, 10, 5, 0, 1, "\u58eb\u5175", 13, 20, 1, -1, 0, 0, 8, 1, 20, 7);
                this.setupUnit(units, 30, 0, 0, 45, 15, 20, 11, 18, 9, 8, 6, 0, 2, "\u58eb\u5175", 13, 20, 1, -1, 0, 0, 9, 2, 20, 7);
                this.setupUnit(units, 31, 0, 0, 45, 15, 20, 11, 18, 9, 8, 6, 0, 2, "\u58eb\u5175", 13, 20, 1, -1, 0, 0, 9, 2, 20, 7);
                this.setupUnit(units, 32, 0, 0, 45, 9, 18, 17, 21, 5, 7, 5, 0, 1, "\u58eb\u5175", 13, 18, 1, -1, 0, 0, 10, 2, 20, 5);
                this.setupUnit(units, 33, 0, 0, 45, 9, 18, 17, 21, 5, 7, 5, 0, 1, "\u58eb\u5175", 13, 18, 1, -1, 0, 0, 10, 1, 20, 5);
                this.setupUnit(units, 34, 0, 0, 45, 9, 18, 17, 21, 5, 7, 5, 0, 2, "\u58eb\u5175", 13, 18, 1, -1, 0, 0, 10, 2, 20, 5);
                this.setupUnit(units, 35, 0, 0, 45, 9, 18, 17, 21, 5, 7, 5, 0, 2, "\u58eb\u5175", 13, 18, 1, -1, 0, 0, 10, 2, 20, 5);
                this.setupUnit(units, 36, 0, 0, 50, 20, 17, 7, 13, 6, 10, 5, 0, 1, "\u58eb\u5175", 13, 20, 1, -1, 0, 0, 8, 1, 20, 7);
                this.setupUnit(units, 37, 0, 0, 50, 20, 17, 7, 13, 6, 10, 5, 0, 1, "\u58eb\u5175", 13, 20, 1, -1, 0, 0, 8, 1, 20, 7);
                this.setupUnit(units, 38, 0, 0, 45, 9, 18, 17, 21, 5, 7, 5, 0, 2, "\u58eb\u5175", 13, 18, 1, -1, 0, 0, 10, 2, 20, 5);
                this.setupUnit(units, 39, 0, 0, 55, 22, 19, 12, 18, 12, 13, 5, 0, 2, "\u58eb\u5175", 12, 21, 5, -1, 0, 0, 11, 1, 25, 8);
                // Bound 39 is the last configured index of this stage.
                for (byte i = 10; i <= 39; ++i) {
                    this.equipDefaultWeapon(i);
                }
                // Only unit 39 is equipped in this stage.
                units[39].weaponSlots[0].assign(units[39].job, (byte)0, (byte)5);
                break;
            }
            case 7: {
                this.placeUnit(0, 0, 0);
                this.placeUnit(1, 0, 0);
                this.placeUnit(2, 0, 0);
                this.placeUnit(3, 0, 0);
                this.placeUnit(4, 0, 0);
                units[0].hp = units[0].maxHp;
                units[1].hp = units[1].maxHp;
                units[2].hp = units[2].maxHp;
                units[3].hp = units[3].maxHp;
                units[4].hp = units[4].maxHp;
                // Stage 7 fills enemy slots 10–21 only, 12 units. Unlike the other stages, this
                // case has no equipDefaultWeapon loop.
                this.setupUnit(units, 10, 0, 0, 65, 20, 25, 15, 19, 10, 15, 5, 0, 1, "\u58eb\u5175", 13, 20, 1, -1, 0, 0, 8, 1, 25, 7);
                this.setupUnit(units, 11, 0, 0, 60, 18, 30, 20, 25, 12, 12, 6, 0, 1, "\u58eb\u5175", 13, 20, 1, -1, 0, 0, 9, 2, 25, 7);
                this.setupUnit(units, 12, 0, 0, 65, 20, 25, 15, 19, 10, 15, 5, 0, 1, "\u58eb\u5175", 13, 20, 1, -1, 0, 0, 8, 1, 25, 7);
                this.setupUnit(units, 13, 0, 0, 60, 18, 30, 20, 25, 12, 12, 6, 0, 1, "\u58eb\u5175", 13, 20, 1, -1, 0, 0, 9, 2, 25, 7);
                this.setupUnit(units, 14, 0, 0, 60, 10, 23, 25, 30, 15, 11, 5, 0, 2, "\u58eb\u5175", 13, 18, 1, -1, 0, 0, 10, 2, 25, 5);
                this.setupUnit(units, 15, 0, 0, 60, 10, 23, 25, 30, 15, 11, 5, 0, 2, "\u58eb\u5175", 13, 18, 1, -1, 0, 0, 10, 2, 25, 5);
                this.setupUnit(units, 16, 0, 0, 65, 20, 25, 15, 19, 10, 15, 5, 0, 1, "\u58eb\u5175", 13, 20, 1, -1, 0, 0, 8, 1, 25, 7);
                this.setupUnit(units, 17, 0, 0, 65, 20, 25, 15, 19, 10, 15, 5, 0, 1, "\u58eb\u5175", 13, 20, 1, -1, 0, 0, 8, 1, 25, 7);
                this.setupUnit(units, 18, 0, 0, 60, 10, 23, 25, 30, 15, 11, 5, 0, 2, "\u58eb\u5175", 13, 18, 1, -1, 0, 0, 10, 2, 25, 5);
                this.setupUnit(units, 19, 0, 0, 60, 10, 23, 25, 30, 15, 11, 5, 0, 2, "\u58eb\u5175", 13, 18, 1, -1, 0, 0, 9, 2, 25, 5);
                this.setupUnit(units, 20, 0, 0, 60, 10, 23, 25, 30, 15, 11, 5, 0, 1, "\u58eb\u5175", 13, 18, 1, -1, 0, 0, 10, 2, 25, 5);
                this.setupUnit(units, 21, 0, 0, 70, 25, 30, 20, 25, 20, 20, 5, 0, 1, "\u5361\u585e", 14, 21, 5, -1, 0, 0, 11, 1, 30, 8);
                // Second placeUnit call for unit 21. It comes after that unit's setupUnit,
                // and it is the last setup call for this index before equipment is assigned.
                this.placeUnit(21, 4, 10);
                // Units 0–4 already went through placeUnit with (0, 0) at the top of this case.
                // These calls run later, so their arguments are the last ones applied to the
                // party.
                this.placeUnit(0, 15, 10);
                this.placeUnit(1, 16, 10);
                this.placeUnit(2, 16, 9);
                this.placeUnit(3, 17, 10);
                this.placeUnit(4, 16, 11);
                // Every enemy of this stage, 10–21, gets an weaponSlots assignment. Each one comes
                // after that unit's setupUnit and, for 21, after its second placeUnit call.
                units[21].weaponSlots[0].assign(units[21].job, (byte)0, (byte)6);
                units[20].weaponSlots[0].assign(units[20].job, (byte)0, (byte)17);
                units[19].weaponSlots[0].assign(units[19].job, (byte)0, (byte)11);
                units[18].weaponSlots[0].assign(units[18].job, (byte)0, (byte)16);
                units[17].weaponSlots[0].assign(units[17].job, (byte)0, (byte)4);
                units[16].weaponSlots[0].assign(units[16].job, (byte)0, (byte)5);
                units[15].weaponSlots[0].assign(units[15].job, (byte)0, (byte)15);
                units[14].weaponSlots[0].assign(units[14].job, (byte)0, (byte)15);
                units[13].weaponSlots[0].assign(units[13].job, (byte)0, (byte)10);
                units[12].weaponSlots[0].assign(units[12].job, (byte)0, (byte)4);
                units[11].weaponSlots[0].assign(units[11].job, (byte)0, (byte)9);
                units[10].weaponSlots[0].assign(units[10].job, (byte)0, (byte)3);
                break;
            }
        }
    }

    //加载地图数据
    public void loadGrid(byte[][] grid, String path) {
        // Any failure inside the read loop is caught and only logged, which leaves the grid partly
        // overwritten. This covers a missing resource and a size in the file larger than the
        // array. The caller gets no signal.
        try {
            java.io.InputStream is = this.getClass().getResourceAsStream(path);
            // First two bytes: row count and column count
            int rowCount = is.read();
            int colCount = is.read();
            for (int col = 0; col < colCount; col++) {
                for (int row = 0; row < rowCount; row++) {
                    // Grids are indexed [row][col], row first, here and in clearGrid and loadLevel.
                    // Bytes run column by column, so row varies fastest in the file.
                    grid[row][col] = (byte) is.read();
                }
            }
            is.close();
        } catch (Exception e) {
            System.out.println("io exception");
        }
    }

    private void clearGrid(byte[][] grid) {
        // The bounds come from the static maxRow and maxCol, not from the array. They must be
        // set for the current map before this runs, and every grid passed in needs at least
        // (maxRow + 1) x (maxCol + 1) cells.
        int cols = maxCol + 1;
        int rows = maxRow + 1;
        for (int col = 0; col < cols; col++) {
            for (int row = 0; row < rows; row++) {
                // -1 marks an empty cell. Every level places only values of 0 and up.
                grid[row][col] = -1;
            }
        }
    }

    public void loadLevel(byte level) {
        switch (level) {
            case 0:
                // Terrain is read from its resource only when game.slotToLoad is -1. Otherwise the
                // existing terrain is kept, while unitMap is still rebuilt below.
                if (game.slotToLoad == -1) {
                    loadGrid(terrain, "0.dat"); // 加载地形数据
                }

                clearGrid(unitMap);
                // Values placed per level fall into two runs: a low one below 5 and one counting
                // up from 10. No level places 5 to 9.
                unitMap[5][8] = 0;
                unitMap[5][7] = 1;
                unitMap[5][9] = 2;
                unitMap[10][7] = 10;
                unitMap[10][6] = 11;
                unitMap[11][7] = 12;
                unitMap[11][6] = 13;
                unitMap[10][9] = 14;
                unitMap[10][10] = 15;
                unitMap[11][9] = 16;
                unitMap[11][10] = 17;
                unitMap[13][7] = 18;
                unitMap[14][7] = 19;
                unitMap[13][8] = 20;
                unitMap[14][8] = 21;
                break;
            case 1:
                if (game.slotToLoad == -1) {
                    loadGrid(terrain, "1.dat");
                }

                clearGrid(unitMap);
                unitMap[9][4] = 1;
                unitMap[10][4] = 0;
                unitMap[11][4] = 2;
                unitMap[12][6] = 3;
                unitMap[13][6] = 4;
                unitMap[10][8] = 10;
                unitMap[11][8] = 11;
                unitMap[10][9] = 12;
                unitMap[11][9] = 13;
                unitMap[8][9] = 14;
                unitMap[8][10] = 15;
                unitMap[7][9] = 16;
                unitMap[7][10] = 17;
                unitMap[12][13] = 18;
                unitMap[11][13] = 19;
                unitMap[12][14] = 20;
                unitMap[11][14] = 21;
                unitMap[9][17] = 22;
                unitMap[9][18] = 23;
                unitMap[8][17] = 24;
                unitMap[8][18] = 25;
                unitMap[5][17] = 26;
                unitMap[5][18] = 27;
                unitMap[5][19] = 28;
                unitMap[3][17] = 29;
                unitMap[3][19] = 30;
                unitMap[3][18] = 31;
                break;
            case 2:
                if (game.slotToLoad == -1) {
                    loadGrid(terrain, "2.dat");
                }

                clearGrid(unitMap);
                unitMap[2][3] = 1;
                unitMap[4][3] = 0;
                unitMap[3][3] = 2;
                unitMap[2][2] = 3;
                unitMap[2][4] = 4;
                unitMap[4][8] = 10;
                unitMap[5][8] = 11;
                unitMap[8][2] = 12;
                unitMap[8][3] = 13;
                unitMap[9][2] = 14;
                unitMap[9][3] = 15;
                unitMap[10][6] = 16;
                unitMap[10][7] = 17;
                unitMap[11][6] = 18;
                unitMap[11][7] = 19;
                unitMap[13][5] = 20;
                unitMap[13][6] = 21;
                unitMap[14][5] = 22;
                unitMap[14][6] = 23;
                unitMap[13][2] = 24;
                unitMap[13][3] = 25;
                unitMap[14][2] = 26;
                unitMap[14][3] = 27;
                unitMap[6][18] = 28;
                unitMap[6][19] = 29;
                unitMap[7][18] = 30;
                unitMap[7][19] = 31;
                unitMap[10][16] = 32;
                unitMap[10][17] = 33;
                unitMap[11][16] = 34;
                unitMap[11][17] = 35;
                unitMap[14][19] = 36;
                unitMap[14][20] = 37;
                unitMap[15][19] = 38;
                unitMap[15][20] = 39;
                unitMap[19][18] = 40;
                unitMap[19][19] = 41;
                break;
            case 3:
                if (game.slotToLoad == -1) {
                    loadGrid(terrain, "3.dat");
                }

                clearGrid(unitMap);
                unitMap[16][4] = 0;
                unitMap[15][4] = 1;
                unitMap[17][4] = 2;
                unitMap[17][3] = 3;
                unitMap[17][5] = 4;
                unitMap[14][4] = 10;
                unitMap[14][2] = 11;
                unitMap[14][1] = 12;
                unitMap[13][1] = 13;
                unitMap[13][2] = 14;
                unitMap[12][6] = 15;
                unitMap[12][7] = 16;
                unitMap[11][6] = 17;
                unitMap[11][7] = 18;
                unitMap[4][6] = 19;
                unitMap[3][6] = 20;
                unitMap[2][6] = 21;
                unitMap[3][15] = 22;
                unitMap[4][15] = 23;
                unitMap[5][15] = 24;
                unitMap[11][16] = 25;
                unitMap[11][17] = 26;
                unitMap[11][18] = 27;
                unitMap[12][16] = 28;
                unitMap[12][17] = 29;
                unitMap[12][18] = 30;
                unitMap[16][15] = 31;
                break;
            case 4:
                if (game.slotToLoad == -1) {
                    loadGrid(terrain, "4.dat");
                }

                clearGrid(unitMap);
                unitMap[14][3] = 0;
                unitMap[16][3] = 1;
                unitMap[15][2] = 2;
                unitMap[15][3] = 3;
                unitMap[15][4] = 4;
                unitMap[18][3] = 10;
                unitMap[18][2] = 11;
                unitMap[19][2] = 12;
                unitMap[19][3] = 13;
                unitMap[11][2] = 14;
                unitMap[11][3] = 15;
                unitMap[10][2] = 16;
                unitMap[10][3] = 17;
                unitMap[5][2] = 18;
                unitMap[5][3] = 19;
                unitMap[5][4] = 20;
                unitMap[2][7] = 21;
                unitMap[2][8] = 22;
                unitMap[2][9] = 23;
                unitMap[2][13] = 24;
                unitMap[2][14] = 25;
                unitMap[3][13] = 26;
                unitMap[3][14] = 27;
                unitMap[2][17] = 28;
                unitMap[2][18] = 29;
                unitMap[8][10] = 30;
                unitMap[8][11] = 31;
                unitMap[9][10] = 32;
                unitMap[9][11] = 33;
                unitMap[16][9] = 34;
                unitMap[16][10] = 35;
                unitMap[16][11] = 36;
                unitMap[17][9] = 37;
                unitMap[17][10] = 38;
                unitMap[17][11] = 39;
                unitMap[20][14] = 40;
                unitMap[17][14] = 41;
                break;
            case 5:
                if (game.slotToLoad == -1) {
                    loadGrid(terrain, "5.dat");
                }

                clearGrid(unitMap);
                unitMap[5][16] = 0;
                unitMap[5][15] = 1;
                unitMap[4][16] = 2;
                unitMap[4][15] = 3;
                unitMap[3][15] = 4;
                unitMap[2][17] = 10;
                unitMap[2][18] = 11;
                unitMap[2][14] = 12;
                unitMap[2][13] = 13;
                unitMap[10][11] = 14;
                unitMap[10][12] = 15;
                unitMap[11][11] = 16;
                unitMap[11][12] = 17;
                unitMap[13][11] = 18;
                unitMap[13][12] = 19;
                unitMap[14][11] = 20;
                unitMap[14][12] = 21;
                unitMap[10][16] = 22;
                unitMap[10][17] = 23;
                unitMap[11][16] = 24;
                unitMap[11][17] = 25;
                unitMap[10][5] = 26;
                unitMap[11][5] = 27;
                unitMap[10][4] = 28;
                unitMap[11][4] = 29;
                unitMap[5][6] = 30;
                unitMap[5][7] = 31;
                unitMap[5][8] = 32;
                unitMap[5][9] = 33;
                unitMap[3][8] = 34;
                unitMap[3][7] = 35;
                break;
            case 6:
                if (game.slotToLoad == -1) {
                    loadGrid(terrain, "6.dat");
                }

                clearGrid(unitMap);
                unitMap[5][3] = 0;
                unitMap[5][2] = 1;
                unitMap[4][3] = 2;
                unitMap[4][2] = 3;
                unitMap[3][3] = 4;
                unitMap[5][6] = 10;
                unitMap[6][6] = 11;
                unitMap[2][6] = 12;
                unitMap[2][7] = 13;
                unitMap[3][14] = 14;
                unitMap[4][14] = 15;
                unitMap[3][15] = 16;
                unitMap[4][15] = 17;
                unitMap[7][18] = 18;
                unitMap[8][18] = 19;
                unitMap[9][18] = 20;
                unitMap[9][12] = 21;
                unitMap[9][13] = 22;
                unitMap[10][12] = 23;
                unitMap[10][13] = 24;
                unitMap[9][7] = 25;
                unitMap[9][8] = 26;
                unitMap[10][7] = 27;
                unitMap[10][8] = 28;
                unitMap[17][2] = 29;
                unitMap[17][3] = 30;
                unitMap[17][6] = 31;
                unitMap[16][6] = 32;
                unitMap[15][6] = 33;
                unitMap[15][12] = 34;
                unitMap[16][12] = 35;
                unitMap[17][12] = 36;
                unitMap[16][15] = 37;
                unitMap[17][15] = 38;
                unitMap[17][18] = 39;
                break;
            case 7:
                if (game.slotToLoad == -1) {
                    loadGrid(terrain, "7.dat");
                }

                clearGrid(unitMap);
                unitMap[15][10] = 0;
                unitMap[16][10] = 1;
                unitMap[16][9] = 2;
                unitMap[17][10] = 3;
                unitMap[16][11] = 4;
                unitMap[13][6] = 10;
                unitMap[13][5] = 11;
                unitMap[13][13] = 12;
                unitMap[13][14] = 13;
                unitMap[10][5] = 14;
                unitMap[10][6] = 15;
                unitMap[10][14] = 16;
                unitMap[10][15] = 17;
                unitMap[8][9] = 18;
                unitMap[8][10] = 19;
                unitMap[8][11] = 20;
                unitMap[4][10] = 21;
                break;
        }

        // Each placed unit stands on the cell that holds its index.
        for (byte row = 0; row <= maxRow; row++) {
            for (byte col = 0; col <= maxCol; col++) {
                if (unitMap[row][col] >= 0) {
                    units[unitMap[row][col]].tileRow = row;
                    units[unitMap[row][col]].tileCol = col;
                }
            }
        }

        // Same guard as the terrain load. reachable and tileAnimGrid are reset, and the board
        // redrawn, only on that path. A level number above 7 skips the switch but still reaches
        // this.
        if (game.slotToLoad == -1) {
            clearGrid(reachable);
            clearGrid(tileAnimGrid);

            drawBoardAt(cursorTileRow, cursorTileCol);
        }
    }

    public void update() {
        // animFrame cycles 0..23, 24 ticks. The blink tests elsewhere use animFrame % 6 > 2, so
        // each arrow holds one position for 3 ticks and the other for 3.
        if (animFrame >= 23) {
            animFrame = 0;
        } else {
            animFrame++;
        }

        switch (state) {
            case 3:
                if (escapeMode) {
                    updateAndScroll();
                    runChapterScript();
                } else {
                    updateAndScroll();
                    runChapterScript();
                }
                break;
            case 4:
                break;
            case 5:
                updateShopScreen(activeUnit);
                break;
            case 6:
                updateWarehouse(activeUnit);
                break;
            default:
                // While the menu is up it takes all input. Otherwise nothing scrolls or updates
                // while a message banner is pending. Only the banner's completion in paint clears
                // it.
                if (!gameMenuOpen) {
                    if (!messagePending) {
                        updateAndScroll();
                        updateBattle();
                    }
                    break;
                }
                updateMenu();
                break;
        }
        // Back on the first step of the shop or the warehouse returns to the map, where the
        // unit's command menu is still open.
        if (exitRequest == 1) {
            exitRequest = 0;
            state = 1;
        }
    }

    private void setClosingScriptStep(byte chapter) {
        // This sets the starting value of storyStep for the chosen chapter. drawMessages then
        // advances it by one per finished banner or transition. A chapter outside 0..7 keeps the
        // previous step.
        switch (chapter) {
            case 0:
                storyStep = 89;
                break;
            case 1:
                storyStep = 160;
                break;
            case 2:
                storyStep = 125;
                break;
            case 3:
                storyStep = 55;
                break;
            case 4:
                storyStep = 65;
                break;
            case 5:
                storyStep = 40;
                break;
            case 6:
                storyStep = 83;
                break;
            case 7:
                storyStep = 60;
                break;
        }
    }

    public void paint(Graphics g) {
        switch (state) {
            case 0:
                drawBackground(g);
                paintMap(g);
                drawHud(g);
                if (this.game.drawTransition(g, true)) {
                    state = 3;
                    this.game.resetTransition();
                }
                break;
            case 1:
                paintBoard(g);
                if (turnSwitched) {
                    this.drawTurnBanner(g);
                }
                if (gameMenuOpen) {
                    this.drawMenu(g);
                    if (returningToTitle && this.game.drawTransition(g, false)) {
                        returningToTitle = false;
                        this.game.resetTransition();
                        this.game.pendingAction = 1;
                        if (this.game.midlet.soundOn) {
                            this.game.musicPlayer.stop((byte) 1);
                        }
                    }
                }
                // With both missionComplete and gameOver set, state ends as 7, because the
                // gameOver check runs second. The y argument centres nothing exactly: a 4-char
                // title at charWidth 12 gives (204 - 48) / 3 = 52.
                if ((missionComplete || gameOver) && drawSlidingBanner(g, 0, (204 - chapterTitle.length() * GameCanvas.charWidth) / 3, 176, chapterTitle, true)) {
                    if (missionComplete) {
                        state = 3;
                        setClosingScriptStep(chapterIndex);
                    }
                    if (gameOver) {
                        state = 7;
                    }
                    // The music call depends on the turn's parity: even turns pass 1 and odd turns
                    // pass 2.
                    if (turnCounter % 2 == 0) {
                        if (this.game.midlet.soundOn) {
                            this.game.musicPlayer.stop((byte) 1);
                        }
                    } else {
                        if (this.game.midlet.soundOn) {
                            this.game.musicPlayer.stop((byte) 2);
                        }
                    }
                }
                return;
            case 7:
                paintBoard(g);
                drawHud(g);
                if (this.game.drawTransition(g, false)) {
                    this.game.resetTransition();
                    this.game.pendingAction = 1;
                    if (this.game.midlet.soundOn) {
                        this.game.musicPlayer.stop((byte) 0);
                    }
                }
                break;
            case 2:
                g.setColor(0);
                g.fillRect(0, 0, VIEW_WIDTH, VIEW_HEIGHT);
                // The chapter title is shown over a black screen. When the banner finishes, the
                // next step is state 0, whose transition then leads to state 3.
                if (drawSlidingBanner(g, 0, (204 - chapterTitle.length() * GameCanvas.charWidth) / 3, 176, chapterTitle, true)) {
                    state = 0;
                }
                break;
            case 3:
                drawBackground(g);
                paintMap(g);
                drawMessages(g);
                drawHud(g);
                drawDialogForStep(g, storyStep);
                break;
            case 4:
                drawBackground(g);
                paintMap(g);
                drawHud(g);
                if (drawSlidingBanner(g, 0, 68, VIEW_WIDTH, objectiveText, true)) {
                    state = 1;
                    if (this.game.midlet.soundOn) {
                        // play(1) loads and starts player.mid; stop and play(-1) restart the same
                        // player. The whole sequence is skipped when sound is off.
                        this.game.musicPlayer.play((byte) 1);
                        this.game.musicPlayer.stop((byte) 1);
                        this.game.musicPlayer.play((byte) -1);
                    }
                    
                }
                break;
            case 5:
                drawShopScreen(g, activeUnit);
                break;
            case 6:
                drawWarehouse(g, activeUnit);
                break;
        }
    }
    // 物资面板弹窗界面，直接是绘制名称格子然后确定东西的位置，有五格
    private void drawWarehouse(Graphics g, byte unit) {
        g.setColor(0);
        g.fillRect(0, 0, VIEW_WIDTH, VIEW_HEIGHT);

        // 绘制三个框框分区
        GameMidlet.drawPanel(g, 5, 11, 166, 31, MainMenu.panelImage, true, 0); // 顶部标题栏
        GameMidlet.drawPanel(g, 5, 48, 166, 110, MainMenu.panelImage, false, 1); // 中间列表框

        GameMidlet.drawPanel(g, 5, 160, 166, 42, MainMenu.panelImage, false, 0); // 底部描述栏

        // menuStage selects the warehouse step. 0 is the title with both tab icons, 1 is the item list
        // with a row cursor, and 2 is the list plus the take/sell/back buttons.
        switch (menuStage) {
            case 0:
                g.setColor(GameConstants.COLOR_WHITE);
                // firstTab picks the list. When true it shows equipment with a capacity of 20, and
                // when false the bag with a capacity of 30. The counter is drawn as count,
                // separator, capacity.
                if (firstTab) { // 武器仓库
                    if (animFrame%6 > 2) { // 动态箭头图标
                        drawHudIcon(g, 85, 22, 9);
                    } else {
                        drawHudIcon(g, 83, 22, 9);
                    }
                    // 标题文字
                    g.drawString("武器仓库", (VIEW_WIDTH - this.game.font.stringWidth("武器仓库")) / 2, 102, 0);
                   
                } else {
                     if (animFrame%6 > 2) { // 动态箭头图标
                        drawHudIcon(g, 130, 22, 9);
                    } else {
                        drawHudIcon(g, 128, 22, 9);
                    }
                    g.drawString("道具仓库", (VIEW_WIDTH - this.game.font.stringWidth("道具仓库")) / 2, 102, 0);
                    
                }
                g.drawImage(iconImages[16], 102, 18, 0);
                g.drawImage(iconImages[17], 147, 18, 0);
                break;
            case 1:
                if (firstTab) { // 武器仓库
                    GameMidlet.drawNumber(g, iconImages[6], 20, 25, storedWeaponCount, 0, 0, VIEW_WIDTH, VIEW_HEIGHT);
                    GameMidlet.drawFrame(g, iconImages[6], 27, 25, 6, 9, 10);
                    GameMidlet.drawNumber(g, iconImages[6], 41, 25, 20, 0, 0, VIEW_WIDTH, VIEW_HEIGHT);
                    drawHudIcon(g, 85, 22, 9);
                } else {
                    GameMidlet.drawNumber(g, iconImages[6], 20, 25, storedItemCount, 0, 0, VIEW_WIDTH, VIEW_HEIGHT);
                    GameMidlet.drawFrame(g, iconImages[6], 27, 25, 6, 9, 10);
                    GameMidlet.drawNumber(g, iconImages[6], 41, 25, 30, 0, 0, VIEW_WIDTH, VIEW_HEIGHT);
                    drawHudIcon(g, 130, 22, 9);
                }
                g.drawImage(iconImages[16], 102, 18, 0);
                g.drawImage(iconImages[17], 147, 18, 0);
                g.setColor(GameConstants.COLOR_WHITE); // 字体颜色
                
                // Five rows are shown starting at index listOffset. The array in use must hold at
                // least listOffset + 5 slots. Slots whose item id is 0 or less are left blank but
                // still take a row.
                for (byte row = 0; row <= 4; row++) { // 遍历五栏
                    if (firstTab) {
                        if (storedWeapons[listOffset + row].item.id > 0) {
                            drawHudIcon(g, 85, 22, 9);
                            g.drawImage(iconImages[16], 102, 18, 0);
                            // 物品名称
                            g.drawString(storedWeapons[listOffset + row].item.name, 51, 57 + 20 * row, 0);
                            GameMidlet.drawNumber(g, iconImages[6], 149, 62 + 20 * row, storedWeapons[listOffset + row].item.price, 0, 0, VIEW_WIDTH, VIEW_HEIGHT);
                        }
                    } else {
                        if (storedItems[listOffset + row].item.id > 0) {
                            drawHudIcon(g, 130, 22, 9);
                             g.drawImage(iconImages[17], 147, 18, 0);
                            // 物品名称
                            g.drawString(storedItems[listOffset + row].item.name, 51, 57 + 20 * row, 0);
                            GameMidlet.drawNumber(g, iconImages[6], 149, 62 + 20 * row, storedItems[listOffset + row].item.price, 0, 0, VIEW_WIDTH, VIEW_HEIGHT);
                        }
                    }
                }
                // 选择框
                if (animFrame%6 > 2) { // 动态箭头图标
                    // The row cursor sits at 60 + listCursor * 20, in line with the rows above, so
                    // listCursor is meant to stay in 0..4. The 2 px shift makes it blink.
                    drawHudIcon(g, 20, 60 + listCursor * 20, 9);
                } else {
                    drawHudIcon(g, 18, 60 + listCursor * 20, 9);
                }

                drawTextLines(g, 5, 160, 170, 42, 12, 162);
                break;
            case 2:
                if (firstTab) { // 武器仓库
                    GameMidlet.drawNumber(g, iconImages[6], 20, 25, storedWeaponCount, 0, 0, VIEW_WIDTH, VIEW_HEIGHT);
                    GameMidlet.drawFrame(g, iconImages[6], 27, 25, 6, 9, 10);
                    GameMidlet.drawNumber(g, iconImages[6], 41, 25, 20, 0, 0, VIEW_WIDTH, VIEW_HEIGHT);
                    drawHudIcon(g, 85, 22, 9);
                } else {
                    GameMidlet.drawNumber(g, iconImages[6], 20, 25, storedItemCount, 0, 0, VIEW_WIDTH, VIEW_HEIGHT);
                    GameMidlet.drawFrame(g, iconImages[6], 27, 25, 6, 9, 10);
                    GameMidlet.drawNumber(g, iconImages[6], 41, 25, 30, 0, 0, VIEW_WIDTH, VIEW_HEIGHT);
                    drawHudIcon(g, 130, 22, 9);
                }
                g.drawImage(iconImages[16], 102, 18, 0);
                g.drawImage(iconImages[17], 147, 18, 0);

                // In this step the list text is drawn in black.
                g.setColor(0x000000);

                for (byte row = 0; row <= 4; row++) { // 遍历五栏
                    if (firstTab) {
                        if (storedWeapons[listOffset + row].item.id > 0) {
                            drawHudIcon(g, 85, 22, 9);
                            g.drawImage(iconImages[16], 102, 18, 0);
                            // 物品名称
                            g.drawString(storedWeapons[listOffset + row].item.name, 51, 57 + 20 * row, 0);
                            GameMidlet.drawNumber(g, iconImages[6], 149, 62 + 20 * row, storedWeapons[listOffset + row].item.price, 0, 0, VIEW_WIDTH, VIEW_HEIGHT);
                        }
                    } else {
                        if (storedItems[listOffset + row].item.id > 0) {
                            drawHudIcon(g, 130, 22, 9);
                            g.drawImage(iconImages[17], 147, 18, 0);
                            // 物品名称
                            g.drawString(storedItems[listOffset + row].item.name, 51, 57 + 20 * row, 0);
                            GameMidlet.drawNumber(g, iconImages[6], 149, 62 + 20 * row, storedItems[listOffset + row].item.price, 0, 0, VIEW_WIDTH, VIEW_HEIGHT);
                        }
                    }
                }

                // Here the row cursor is drawn without blinking. Only the button cursor below
                // animates, which shows that focus is on the buttons.
                drawHudIcon(g, 20, 60 + listCursor * 20, 9);
                
                // 按钮部分
                g.setColor(GameConstants.COLOR_WHITE);
                if (animFrame%6 > 2) { // 动态箭头图标
                    // cursorIndex 0..2 puts the arrow at x 12, 62 or 112. Each is 18 px left of
                    // its label at 30, 80 or 130, and blinking shifts it to 14, 64 or 114.
                    drawHudIcon(g, 12 + cursorIndex * 50, 176, 9);
                } else {
                    drawHudIcon(g, 14 + cursorIndex * 50, 176, 9);
                }
                g.drawString("取出", 30, 174, 0);
                g.drawString("出售", 80, 174, 0);
                g.drawString("返回", 130, 174, 0);

                break;
        }

        // messagePending is cleared only when this banner finishes. update() does not check it in
        // the warehouse state.
        if (messagePending && drawSlidingBanner(g, 0, 68, VIEW_WIDTH, message, true)) {
            messagePending = false;
        }
    }

    // 绘制消息气泡面板
    private void drawMessages(Graphics g) {
        if (blackScreenShown) {
           g.setColor(0x000000);
           g.fillRect(0, 0, VIEW_WIDTH, VIEW_HEIGHT);
           int w = this.game.font.stringWidth(blackScreenMessage) + 12;
           int h = this.game.charHeight + 9;
           // The box is sized to the text: 6 px each side of the string and charHeight + 9 tall.
           // With charHeight 12 it is 21 px, and the text is drawn at (6, 6).
           GameMidlet.drawBox(g, 0, -1, w, h, MainMenu.panelImage, true);
           g.setColor(GameConstants.COLOR_WHITE); // 字体颜色
           g.drawString(blackScreenMessage, 6 , 6, 0);
        }

        // Each of the three finishing events below advances storyStep by exactly one, and clears
        // its own flag so it fires once.
        if (messagePending && drawSlidingBanner(g, 0, 68, VIEW_WIDTH, message, true)) {
            messagePending = false;
            storyStep++;
        }

        if (fadeOutPending && this.game.drawTransition(g, false)) {
            this.game.resetTransition();
            fadeOutPending = false;
            // blackScreenShown turns on the full black blackScreenMessage screen at the top of this method from
            // the next frame on.
            blackScreenShown = true;
            storyStep++;
        }

        if (fadeInPending && this.game.drawTransition(g, true)) {
            this.game.resetTransition();
            fadeInPending = false;
            storyStep++;
        }

    }

    private void drawDialogBox(Graphics g) {

        int lineHeight = this.game.charHeight + 4;
        // lineHeight is charHeight + 4 and is centred in a 35 px strip. With charHeight 12 the box
        // y is 169 + 19 / 2 = 178. The text start is 180 - dialogTextScroll, so raising dialogTextScroll scrolls the
        // text up.
        drawTextLines(g, 40, 169 + (35 - lineHeight) / 2, 131, lineHeight - 1, 40,
                (171 + (35 - lineHeight) / 2) - this.dialogTextScroll);
        // Any cursorFrame above 12 restarts at 9.
        if (cursorFrame > 12) {
            cursorFrame = 9;
        }
        GameMidlet.drawFrame(g, frames[16], 16, 179, 12, 12, cursorFrame);
        // The down arrow shows only when dialogTextScroll is a multiple of lineHeight - 3. With charHeight 12
        // that is every 13.
        if (dialogTextScroll % (lineHeight - 3) == 0) {
            if (animFrame % 6 > 2) {
                GameMidlet.drawFrame(g, MainMenu.scrollArrow, 164, 192, 10, 8, 2);
            } else {
                GameMidlet.drawFrame(g, MainMenu.scrollArrow, 164, 194, 10, 8, 2);
            }
        }
    }

    // Draws the dialogue box only at the story steps listed for the current chapter.
    private void drawDialogForStep(Graphics g, int step) {
        switch (chapterIndex) {
            case 0:
                if (step == 1 || step == 3 || step == 5 || step == 7 || step == 9
                        || step == 11 || step == 13 || step == 15 || step == 17 || step == 19
                        || step == 27 || step == 30 || step == 56 || step == 58 || step == 60
                        || step == 62 || step == 64 || step == 66 || step == 76 || step == 79
                        || step == 82 || step == 85 || step == 92 || step == 94 || step == 96
                        || step == 98 || step == 100 || step == 102 || step == 104 || step == 106
                        || step == 108 || step == 110 || step == 112 || step == 114 || step == 116
                        || step == 118 || step == 120 || step == 122 || step == 124 || step == 126
                        || step == 128 || step == 130) {
                    drawDialogBox(g);
                }
                break;
            case 1:
                if (step == 8 || step == 11 || step == 16 || step == 42 || step == 49
                        || step == 52 || step == 55 || step == 58 || step == 61 || step == 64
                        || step == 67 || step == 70 || step == 73 || step == 76 || step == 79
                        || step == 82 || step == 87 || step == 92 || step == 95 || step == 98
                        || step == 101 || step == 104 || step == 107 || step == 110 || step == 116
                        || step == 121 || step == 124 || step == 127 || step == 130 || step == 133
                        || step == 136 || step == 139 || step == 142 || step == 145 || step == 148
                        || step == 151 || step == 154 || step == 157 || step == 163 || step == 165
                        || step == 167 || step == 169 || step == 171 || step == 173 || step == 175
                        || step == 177 || step == 179 || step == 181 || step == 183 || step == 185
                        || step == 187 || step == 189 || step == 191 || step == 193 || step == 195) {
                    drawDialogBox(g);
                }
                break;
            case 2:
                if (step == 6 || step == 9 || step == 12 || step == 17 || step == 19
                        || step == 21 || step == 23 || step == 25 || step == 27 || step == 29
                        || step == 31 || step == 33 || step == 38 || step == 40
                        || step == 55 || step == 57 || step == 59 || step == 61 || step == 63
                        || step == 65 || step == 74 || step == 77 || step == 80 || step == 49
                        || step == 82 || step == 88 || step == 90 || step == 96 || step == 101
                        || step == 104 || step == 107 || step == 110 || step == 119 || step == 122
                        || step == 128 || step == 130 || step == 132 || step == 134 || step == 136
                        || step == 138 || step == 140 || step == 142 || step == 144 || step == 146
                        || step == 148 || step == 150 || step == 152 || step == 154) {
                    drawDialogBox(g);
                }
                break;
            case 3:
                if (step == 12 || step == 15 || step == 20 || step == 23 || step == 29 || step == 31
                        || step == 58 || step == 60 || step == 62 || step == 64 || step == 66) {
                    drawDialogBox(g);
                }
                break;
            case 4:
                if (step == 2 || step == 5 || step == 8 || step == 11 || step == 14 || step == 17
                        || step == 20 || step == 23 || step == 57 || step == 60 || step == 68 || step == 70
                        || step == 72 || step == 74 || step == 76 || step == 78 || step == 80 || step == 82
                        || step == 84 || step == 86 || step == 88) {
                    drawDialogBox(g);
                }
                break;
            case 5:
                if (step == 13 || step == 16 || step == 19 || step == 32 || step == 35 || step == 43 || step == 45 || step == 47 || step == 49) {
                    drawDialogBox(g);
                }
                break;
            case 6:
                if (step == -2 || step == 12 || step == 16 || step == 19 || step == 22 || step == 25 || step == 28 || step == 31
                        || step == 34 || step == 66 || step == 69 || step == 72 || step == 75 || step == 79 || step == 86 || step == 88
                        || step == 90 || step == 92 || step == 94 || step == 96) {
                    drawDialogBox(g);
                }
                break;
            case 7:
                if (step == 2 || step == 5 || step == 8 || step == 11 || step == 14 || step == 17 || step == 20 || step == 23 || step == 26
                        || step == 29 || step == 32 || step == 36 || step == 39 || step == 42 || step == 63 || step == 65 || step == 67
                        || step == 69 || step == 71 || step == 73 || step == 75 || step == 77 || step == 79 || step == 81 || step == 83
                        || step == 85 || step == 87 || step == 89 || step == 91 || step == 93 || step == 95 || step == 57) {
                    drawDialogBox(g);
                }
                break;
        }
    }

    private void drawShopScreen(Graphics g, byte shopUnit) {
        g.setColor(0);
        g.fillRect(0, 0, VIEW_WIDTH, VIEW_HEIGHT);
        GameMidlet.drawPanel(g, 5, 11, 166, 31, MainMenu.panelImage, true, 0);
        GameMidlet.drawPanel(g, 5, 48, 166, 110, MainMenu.panelImage, false, 1);
        GameMidlet.drawPanel(g, 5, 160, 166, 42, MainMenu.panelImage, false, 0);
        GameMidlet.drawNumber(g, iconImages[6], 47, 25, gold, 0, 0, VIEW_WIDTH, VIEW_HEIGHT);

        // 16776960 is 0xFFFF00 (yellow) and 65280 is 0x00FF00
        // (green).
        g.setColor(16776960);
        g.drawString("\u91d1", 57, 20, 0);
        switch (menuStage) {
            case 0:
                g.setColor(GameConstants.COLOR_WHITE);
                if (firstTab) {
                    // animFrame % 6 > 2 is true for 3 of every 6 frames, so the marker moves 2
                    // pixels back and forth to blink, e.g. frames 0 to 2 at x 83 and frames 3 to 5
                    // at x 85.
                    if (animFrame % 6 > 2) {
                        drawHudIcon(g, 85, 22, 9);
                    } else {
                        drawHudIcon(g, 83, 22, 9);
                    }
                    g.drawString("武器店", 68, 100, 0);
                } else {
                    if (animFrame % 6 > 2) {
                        drawHudIcon(g, 130, 22, 9);
                    } else {
                        drawHudIcon(g, 128, 22, 9);
                    }
                    g.drawString("道具店", 68, 100, 0);
                }
                g.drawImage(iconImages[16], 102, 18, 0);
                g.drawImage(iconImages[17], 147, 18, 0);
                GameMidlet.drawFrame(g, MainMenu.scrollArrow, 0, VIEW_HEIGHT - MainMenu.scrollArrow.getHeight(), 10, 8, 1);
                GameMidlet.drawFrame(g, MainMenu.scrollArrow, 166, VIEW_HEIGHT - MainMenu.scrollArrow.getHeight(), 10, 8, 0);
                break;
            case 1:
                g.setColor(0);
                // Reads slots listOffset to listOffset + 4, so the slot array must hold at least listOffset
                // + 5 entries. listCursor must stay within 0 to 4, since it both offsets the row and
                // picks the item at listOffset + listCursor.
                for (byte i = 0; i <= 4; i++) {
                    if (firstTab) {
                        g.drawString(shopWeapons[listOffset + i].item.name, 51, 57 + 20 * i, 0);
                        GameMidlet.drawNumber(g, iconImages[6], 141, 62 + 20 * i, shopWeapons[listOffset + i].item.price, 0, 0, VIEW_WIDTH, VIEW_HEIGHT);
                    } else {
                        g.drawString(shopItems[listOffset + i].item.name, 51, 57 + 20 * i, 0);
                        GameMidlet.drawNumber(g, iconImages[6], 141, 62 + 20 * i, shopItems[listOffset + i].item.price, 0, 0, VIEW_WIDTH, VIEW_HEIGHT);
                    }
                }
                // Rows are 20 pixels apart, so the cursor for row 3 sits at y 60 + 3 * 20 = 120.
                drawHudIcon(g, 20, 60 + listCursor * 20, 9);
                g.setColor(GameConstants.COLOR_WHITE);
                g.drawString("是否购买", 10, 162, 0);
                g.setColor(65280);
                if (firstTab) {
                    g.drawString(shopWeapons[listOffset + listCursor].item.name, 10, 164 + GameCanvas.charHeight, 0);
                } else {
                    g.drawString(shopItems[listOffset + listCursor].item.name, 10, 164 + GameCanvas.charHeight, 0);
                }
                g.setColor(GameConstants.COLOR_WHITE);
                g.drawString("是", 120, 182, 0);
                g.drawString("否", 150, 182, 0);
                if (confirmMode) {
                    if (animFrame % 6 > 2) {
                        drawHudIcon(g, 104, 182, 9);
                    } else {
                        drawHudIcon(g, 102, 182, 9);
                    }
                } else if (animFrame % 6 > 2) {
                    drawHudIcon(g, 134, 182, 9);
                } else {
                    drawHudIcon(g, 132, 182, 9);
                }
                break;
            case 2:
                g.setColor(GameConstants.COLOR_WHITE);
                for (byte i = 0; i <= 4; i++) {
                    if (firstTab) {
                        drawHudIcon(g, 85, 22, 9);
                        g.drawImage(iconImages[16], 102, 18, 0);
                        g.drawString(shopWeapons[listOffset + i].item.name, 51, 57 + 20 * i, 0);
                        GameMidlet.drawNumber(g, iconImages[6], 149, 62 + 20 * i, shopWeapons[listOffset + i].item.price, 0, 0, VIEW_WIDTH, VIEW_HEIGHT);
                    } else {
                        drawHudIcon(g, 130, 22, 9);
                        g.drawImage(iconImages[17], 147, 18, 0);
                        g.drawString(shopItems[listOffset + i].item.name, 51, 57 + 20 * i, 0);
                        GameMidlet.drawNumber(g, iconImages[6], 141, 62 + 20 * i, shopItems[listOffset + i].item.price, 0, 0, VIEW_WIDTH, VIEW_HEIGHT);
                    }
                }
                if (firstTab) {
                    drawIcon(g, 12, 175, 8, 5, 170, 170, 35);
                    GameMidlet.drawNumber(g, iconImages[6], 47, 178, shopWeapons[listOffset + listCursor].item.power,
                           5, 170, 170, 35);
                    drawIcon(g, 62, 175, 10, 5, 170, 170, 35);
                    GameMidlet.drawNumber(g, iconImages[6], 97, 178, shopWeapons[listOffset + listCursor].item.accuracy,
                           5, 170, 170, 35);
                    drawIcon(g, 112, 175, 9, 5, 170, 170, 35);
                    GameMidlet.drawNumber(g, iconImages[6], 147, 178, shopWeapons[listOffset + listCursor].item.critical,
                           5, 170, 170, 35);
                } else {
                    drawTextLines(g, 5, 160, 170, 42, 12, 162);
                }
                if (animFrame % 6 > 2) {
                    drawHudIcon(g, 20, 60 + listCursor * 20, 9);
                } else {
                    drawHudIcon(g, 18, 60 + listCursor * 20, 9);
                }
                GameMidlet.drawFrame(g, MainMenu.scrollArrow, 0, VIEW_HEIGHT - MainMenu.scrollArrow.getHeight(), 10, 8, 1);
                GameMidlet.drawFrame(g, MainMenu.scrollArrow, 166, VIEW_HEIGHT - MainMenu.scrollArrow.getHeight(), 10, 8, 0);
                break;
        }
        // The banner is drawn every frame while a message is pending. Once drawSlidingBanner
        // returns true, the flag clears and the shop moves to the browse state.
        if (messagePending && drawSlidingBanner(g, 0, 68, VIEW_WIDTH, message, true)) {
            messagePending = false;
            menuStage = 2;
        }
    }

    public void keyPressed(int keyCode) {
        switch (keyCode) {
            case -6:
            case 6:
                keyStates[3] = 1;
                break;
            case 49:
                keyStates[7] = 1;
                break;
            case 51:
                keyStates[9] = 1;
                break;
            case 53:
                keyStates[11] = 1;
                break;
            case -21:
            case 21:
                keyStates[0] = 1;
                break;
            case -22:
            case 22:
                keyStates[1] = 1;
                break;
            case 54:
                keyStates[12] = 1;
                break;
            case 55:
                keyStates[13] = 1;
                break;
            case 57:
                keyStates[15] = 1;
                break;
            case 48:
                keyStates[6] = 1;
                break;
            case 50:
                keyStates[8] = 1;
                break;
            case 52:
                keyStates[10] = 1;
                break;
            case 42:
                keyStates[16] = 1;
                break;
            case 56:
                keyStates[14] = 1;
                break;
            case 35:
                keyStates[17] = 1;
                break;
            case -5:
            case 5:
                keyStates[5] = 1;
                break;
            case -2:
            case 2:
                keyStates[4] = 1;
                break;
            case -1:
            case 1:
                keyStates[2] = 1;
                break;
            case -20:
            case 20:
                keyStates[18] = 1;
        }
    }

    public void keyReleased(int keyCode) {
        switch (keyCode) {
            case -6:
            case 6:
                keyStates[3] = -1;
                break;
            case 49:
                keyStates[7] = -1;
                break;
            case 51:
                keyStates[9] = -1;
                break;
            case 53:
                keyStates[11] = -1;
                break;
            case -21:
            case 21:
                keyStates[0] = -1;
                break;
            case -22:
            case 22:
                keyStates[1] = -1;
                break;
            case 54:
                keyStates[12] = -1;
                break;
            case 55:
                keyStates[13] = -1;
                break;
            case 57:
                keyStates[15] = -1;
                break;
            case 48:
                keyStates[6] = -1;
                break;
            case 50:
                keyStates[8] = -1;
                break;
            case 52:
                keyStates[10] = -1;
                break;
            case 42:
                keyStates[16] = -1;
                break;
            case 56:
                keyStates[14] = -1;
                break;
            case 35:
                keyStates[17] = -1;
                break;
            case -5:
            case 5:
                keyStates[5] = -1;
                break;
            case -2:
            case 2:
                keyStates[4] = -1;
                break;
            case -1:
            case 1:
                keyStates[2] = -1;
                break;
            case -20:
            case 20:
                keyStates[18] = -1;
        }
    }

    /**
     * Stores the step in game.loadProgress and then calls showLoadingBar, so each call reports
     * progress through the canvas.
     */
    void setLoadStep(int step) {
        game.loadProgress = step;
        game.showLoadingBar();
    }

    // Loads the images from the packed resource files, reporting progress after each step.
    void loadImages() {
        // Progress starts at 10 and rises by one per step, then jumps straight to 100 once
        // everything is read. Steps do not map one-to-one to images: two tiles share one step and
        // some steps load nothing.
        int progress = 10;
        setLoadStep(progress);

        // Only some slots of these arrays are read below. iconImages 8, 11, 12, 13 and 18 stay
        // null; frames 4, 5, 7 and 12 to 15 are filled from the loaded sheets at the end.
        this.frames = new Image[17];
        setLoadStep(++progress);

        setLoadStep(++progress);

        this.iconImages = new Image[19];
        setLoadStep(++progress);

        setLoadStep(++progress);

        setLoadStep(++progress);

        this.effectImages = new Image[6];
        setLoadStep(++progress);

        InputStream stream = getClass().getResourceAsStream("/3.s");
        setLoadStep(++progress);
        this.boardIconSheet = GameMidlet.loadImageFromStream(this.boardIconSheet, 0, stream);
        setLoadStep(++progress);
        this.iconImages[7] = GameMidlet.loadImageFromStream(this.iconImages[7], 0, stream);
        setLoadStep(++progress);
        this.iconImages[15] = GameMidlet.loadImageFromStream(this.iconImages[15], 0, stream);
        setLoadStep(++progress);
        this.iconImages[9] = GameMidlet.loadImageFromStream(this.iconImages[9], 0, stream);
        setLoadStep(++progress);
        this.iconImages[17] = GameMidlet.loadImageFromStream(this.iconImages[17], 0, stream);
        setLoadStep(++progress);
        this.iconImages[6] = GameMidlet.loadImageFromStream(this.iconImages[6], 0, stream);
        setLoadStep(++progress);
        this.overlay = GameMidlet.loadImageFromStream(this.overlay, 0, stream);
        setLoadStep(++progress);
        this.iconImages[5] = GameMidlet.loadImageFromStream(this.iconImages[5], 0, stream);
        setLoadStep(++progress);
        this.iconImages[4] = GameMidlet.loadImageFromStream(this.iconImages[4], 0, stream);
        // Each image is read from the current position of the shared stream, so these reads must
        // stay in this exact order; moving or dropping one shifts every later image into the wrong
        // slot.
        setLoadStep(++progress);
        this.iconImages[3] = GameMidlet.loadImageFromStream(this.iconImages[3], 0, stream);
        setLoadStep(++progress);
        this.iconImages[2] = GameMidlet.loadImageFromStream(this.iconImages[2], 0, stream);
        setLoadStep(++progress);
        this.iconImages[1] = GameMidlet.loadImageFromStream(this.iconImages[1], 0, stream);
        setLoadStep(++progress);
        this.iconImages[0] = GameMidlet.loadImageFromStream(this.iconImages[0], 0, stream);
        setLoadStep(++progress);
        // Both tiles are read before the next progress step, so one step covers two images.
        this.frames[16] = GameMidlet.loadImageFromStream(this.frames[16], 0, stream);
        this.frames[11] = GameMidlet.loadImageFromStream(this.frames[11], 0, stream);
        setLoadStep(++progress);
        this.frames[10] = GameMidlet.loadImageFromStream(this.frames[10], 0, stream);
        setLoadStep(++progress);
        this.frames[9] = GameMidlet.loadImageFromStream(this.frames[9], 0, stream);
        setLoadStep(++progress);
        this.frames[8] = GameMidlet.loadImageFromStream(this.frames[8], 0, stream);
        setLoadStep(++progress);
        this.frames[6] = GameMidlet.loadImageFromStream(this.frames[6], 0, stream);
        setLoadStep(++progress);
        this.frames[3] = GameMidlet.loadImageFromStream(this.frames[3], 0, stream);
        setLoadStep(++progress);
        this.frames[2] = GameMidlet.loadImageFromStream(this.frames[2], 0, stream);
        setLoadStep(++progress);
        this.frames[1] = GameMidlet.loadImageFromStream(this.frames[1], 0, stream);
        setLoadStep(++progress);
        this.frames[0] = GameMidlet.loadImageFromStream(this.frames[0], 0, stream);
        setLoadStep(++progress);
        this.iconImages[10] = GameMidlet.loadImageFromStream(this.iconImages[10], 0, stream);
        setLoadStep(++progress);
        this.iconImages[14] = GameMidlet.loadImageFromStream(this.iconImages[14], 0, stream);
        // Two progress steps in a row with nothing read between them.
        setLoadStep(++progress);
        setLoadStep(++progress);
        this.iconImages[16] = GameMidlet.loadImageFromStream(this.iconImages[16], 0, stream);
        setLoadStep(++progress);
        // A new stream replaces the first one, so the effect images come from "/4.s" in the order 4,
        // 3, 2, 1, 0, 5.
        stream = getClass().getResourceAsStream("/4.s");
        this.effectImages[4] = GameMidlet.loadImageFromStream(this.effectImages[4], 0, stream);
        setLoadStep(++progress);
        this.effectImages[3] = GameMidlet.loadImageFromStream(this.effectImages[3], 0, stream);
        setLoadStep(++progress);
        this.effectImages[2] = GameMidlet.loadImageFromStream(this.effectImages[2], 0, stream);
        setLoadStep(++progress);
        this.effectImages[1] = GameMidlet.loadImageFromStream(this.effectImages[1], 0, stream);
        setLoadStep(++progress);
        this.effectImages[0] = GameMidlet.loadImageFromStream(this.effectImages[0], 0, stream);
        setLoadStep(++progress);
        this.effectImages[5] = GameMidlet.loadImageFromStream(this.effectImages[5], 0, stream);
        // A failed close is ignored because every image has already been read by this point.
        try {
            stream.close();
        } catch (IOException ignored) {
        }
        stream = null;
        // The streams hold no sheets 4, 5, 7 and 12 to 15 (12 to 14 are the enemy copies of 4, 5
        // and 7). Each is drawn with the sheet of its base class on the same side.
        this.frames[4] = this.frames[0];
        this.frames[5] = this.frames[2];
        this.frames[7] = this.frames[1];
        this.frames[12] = this.frames[8];
        this.frames[13] = this.frames[10];
        this.frames[14] = this.frames[9];
        this.frames[15] = this.frames[11];

        // Forces the final value to 100 whatever the counter had reached, so the last report
        // always shows completion.
        setLoadStep(100);

        game.showBattleMap();
    }

    /**
     * Clears slots 0 to 19, so keyStates needs at least 20 entries even though the key handlers
     * only use 0 to 18.
     */
    public static void resetKeys() {
        for (byte i = 0; i <= 19; i++) {
            keyStates[i] = -1;
        }
    }

    private void createBuffer() {
        // The off-screen buffer is 216 by 216, larger than the 176 by 204 view. Its
        // Graphics is kept in a static field, so every user shares this single buffer.
        this.boardBuffer = Image.createImage(216, 216);
        mapGraphics = this.boardBuffer.getGraphics();
    }

    /**
     * Coordinates are cast to byte, so values outside -128 to 127 wrap. Facing -1 with frame and
     * step count 0 puts the sprite back at rest on its new cell.
     */
    public static void placeUnit(int index, int gridX, int gridY) {
        units[index].tileCol = (byte) gridX;
        units[index].tileRow = (byte) gridY;
        units[index].facing = -1;
        units[index].frame = 0;
        units[index].stepCount = 0;
    }

    /**
     * Every stat is cast to byte, so values above 127 wrap negative, e.g. hp 200 is stored as -56.
     */
    private void setupUnit(Unit[] unitList, int index, int gridX, int gridY, int hp, int strength, int skill, int magic, int speed, int luck, int defense, int move, int exp, int baseRange, String name, int characterId, int appearance, int armor, int facing, int frame, int stepCount, int job, int attackRange, int level, int action) {

        units[index].selected = false;
        // setJob, which also sets the growth rates, runs only for indexes up to lastPlayerIndex; job
        // is stored for every unit below.
        if (index <= lastPlayerIndex) {
            units[index].setJob((byte) job);
        }
        unitList[index].job = 0;
        units[index].power = 0;
        units[index].tileCol = (byte) gridX;
        units[index].tileRow = (byte) gridY;
        // hp and maxHp both start from the same value.
        units[index].hp = (byte) hp;
        units[index].maxHp = (byte) hp;
        units[index].strength = (byte) strength;
        units[index].skill = (byte) skill;
        units[index].magic = (byte) magic;
        units[index].speed = (byte) speed;
        units[index].luck = (byte) luck;
        units[index].defense = (byte) defense;
        units[index].move = (byte) move;
        units[index].exp = (byte) exp;
        units[index].attackRange = (byte) baseRange;
        units[index].characterId = (byte) characterId;
        // The name is looked up from the byte-cast characterId, so it always matches the
        // stored characterId.
        units[index].name = RecordStoreManager.getUnitName((byte) characterId);
        units[index].appearance = (byte) appearance;
        units[index].armor = (byte) armor;
        units[index].facing = (byte) facing;
        units[index].frame = (byte) frame;
        units[index].stepCount = (byte) stepCount;
        units[index].job = (byte) job;
        units[index].attackRange = (byte) attackRange;
        units[index].level = (byte) level;
        units[index].action = (byte) action;
    }
  
  
  /**
   * Draws one piece at cell position x, y. The type picks the piece kind and the pose its variant.
   * Each pose has its own fixed pixel offsets. Pose -1 uses headFrame + 26 and a body
   * frame from its own range. An unknown type or pose draws nothing. Only types 0, 3, 4, 8, 11 and
   * 12 use iconIndex.
   */
  void drawPiece(Graphics graphics, byte type, byte pose, byte headFrame, byte iconIndex, int x, int y)
  {
    // Sprites sit 13 px above the cell position, and the cull test below uses this lifted y.
    y -= 13;
    // Skips pieces more than 20 px outside the 176x204 view. 196 is 176 + 20 and 224 is 204 + 20.
    if ((y <= -20) || (y >= 224) || (x <= -20) || (x >= 196)) {
      return;
    }
    switch (type)
    {
    case 0: 
      switch (pose)
      {
      case -1: 
        // The layer drawn later lands on top, so here the body frame covers the head
        // frame.
        drawHeadFrame(graphics, x + 8, y, headFrame + 26);
        
        drawBodyFrame(graphics, x, y + 9, 69);
        
        drawBoardIcon(graphics, x + 11, y + 20, iconIndex);
        break;
      case 0: 
        drawHeadFrame(graphics, x + 8, y, headFrame);
        
        drawBodyFrame(graphics, x, y + 9, 0);
        
        drawBoardIcon(graphics, x + 11, y + 20, iconIndex);
        break;
      case 1: 
        drawHeadFrame(graphics, x + 8, y + 1, headFrame);
        
        drawBodyFrame(graphics, x, y + 10, 1);
        
        drawBoardIcon(graphics, x + 11, y + 21, iconIndex);
        break;
      case 2: 
        drawHeadFrame(graphics, x + 7, y + 1, headFrame);
        
        drawBodyFrame(graphics, x, y + 7, 2);
        
        drawBoardIcon(graphics, x + 1, y - 1, iconIndex);
        break;
      case 3: 
        drawHeadFrame(graphics, x + 15, y + 3, headFrame);
        
        drawBodyFrame(graphics, x + 5, y + 9, 3);
        

        // In pose 3 these types draw effectImages[1] directly instead of the board icon, so
        // effectImages needs at least two entries.
        graphics.drawImage(this.effectImages[1], x + 28, y + 9, 0);
      }
      break;
    case 1: 
      switch (pose)
      {
      case -1: 
        drawHeadFrame(graphics, x + 8, y + 3, headFrame + 26);
        
        drawBodyFrame(graphics, x, y + 10, 70);
        
        break;
      case 0: 
        drawHeadFrame(graphics, x + 8, y + 3, headFrame);
        
        drawBodyFrame(graphics, x, y + 10, 4);
        
        break;
      case 1: 
        drawHeadFrame(graphics, x + 8, y + 4, headFrame);
        
        drawBodyFrame(graphics, x, y + 11, 5);
        
        break;
      case 2: 
        drawHeadFrame(graphics, x + 6, y + 2, headFrame);
        
        drawBodyFrame(graphics, x, y + 2, 6);
        
        break;
      case 3: 
        drawHeadFrame(graphics, x + 7, y + 2, headFrame);
        
        drawBodyFrame(graphics, x, y + 2, 7);
      }
      break;
    case 2: 
      switch (pose)
      {
      case -1: 
        drawHeadFrame(graphics, x + 6, y, headFrame + 26);
        
        drawBodyFrame(graphics, x, y + 9, 71);
        
        break;
      case 0: 
        drawHeadFrame(graphics, x + 6, y, headFrame);
        

        drawBodyFrame(graphics, x, y + 9, 8);
        
        break;
      case 1: 
        drawHeadFrame(graphics, x + 6, y + 1, headFrame);
        
        drawBodyFrame(graphics, x, y + 10, 9);
        
        break;
      case 2: 
        // The order is reversed here, so the head frame lands on top of the body frame.
        drawBodyFrame(graphics, x - 3, y + 6, 10);
        

        drawHeadFrame(graphics, x + 2, y + 1, headFrame);
        break;
      case 3: 
        drawHeadFrame(graphics, x + 6, y, headFrame);
        

        drawBodyFrame(graphics, x, y + 9, 11);
      }
      break;
    case 3: 
      switch (pose)
      {
      case -1: 
        drawHeadFrame(graphics, x + 6, y + 1, headFrame + 26);
        
        drawBodyFrame(graphics, x, y + 9, 72);
        
        drawBoardIcon(graphics, x + 4, y + 22, iconIndex);
        break;
      case 0: 
        drawHeadFrame(graphics, x + 6, y + 1, headFrame);
        
        drawBodyFrame(graphics, x, y + 9, 12);
        

        drawBoardIcon(graphics, x + 4, y + 22, iconIndex);
        break;
      case 1: 
        drawHeadFrame(graphics, x + 6, y + 2, headFrame);
        
        drawBodyFrame(graphics, x, y + 10, 13);
        
        drawBoardIcon(graphics, x + 4, y + 23, iconIndex);
        break;
      case 2: 
        drawHeadFrame(graphics, x + 6, y + 3, headFrame);
        
        drawBodyFrame(graphics, x, y + 11, 14);
        

        drawBoardIcon(graphics, x - 10, y + 3, iconIndex);
        break;
      case 3: 
        drawHeadFrame(graphics, x + 13, y + 3, headFrame);
        

        drawBodyFrame(graphics, x, y + 11, 15);
        

        graphics.drawImage(this.effectImages[1], x + 26, y + 10, 0);
        break;
      case 4: 
        drawHeadFrame(graphics, x + 6, y + 3, headFrame);
        

        drawBodyFrame(graphics, x, y + 10, 66);
        
        // Poses 4 to 6 exist only for types 3 and 4; other types draw nothing for them.
        drawBoardIcon(graphics, x - 10, y + 3, iconIndex);
        break;
      case 5: 
        drawHeadFrame(graphics, x + 14, y + 1, headFrame);
        

        drawBodyFrame(graphics, x - 5, y + 9, 67);
        

        drawBoardIcon(graphics, x + 28, y + 19, iconIndex);
        break;
      case 6: 
        drawHeadFrame(graphics, x + 15, y + 3, headFrame);
        

        drawBodyFrame(graphics, x - 5, y + 11, 68);
        

        drawBoardIcon(graphics, x + 27, y + 20, iconIndex);
      }
      break;
    case 4: 
      switch (pose)
      {
      case -1: 
        drawHeadFrame(graphics, x + 8, y + 1, headFrame + 26);
        
        drawBodyFrame(graphics, x, y + 6, 73);
        
        drawBoardIcon(graphics, x + 12, y + 23, iconIndex);
        break;
      case 0: 
        drawHeadFrame(graphics, x + 8, y + 1, headFrame);
        
        drawBodyFrame(graphics, x, y + 6, 16);
        

        drawBoardIcon(graphics, x + 12, y + 23, iconIndex);
        break;
      case 1: 
        drawHeadFrame(graphics, x + 8, y + 2, headFrame);
        
        drawBodyFrame(graphics, x, y + 8, 17);
        

        drawBoardIcon(graphics, x + 12, y + 24, iconIndex);
        break;
      case 2: 
        drawHeadFrame(graphics, x + 8, y + 3, headFrame);
        
        drawBodyFrame(graphics, x, y + 6, 18);
        

        drawBoardIcon(graphics, x, y, iconIndex);
        break;
      case 3: 
        drawHeadFrame(graphics, x + 15, y + 4, headFrame);
        

        drawBodyFrame(graphics, x, y + 8, 19);
        

        graphics.drawImage(this.effectImages[1], x + 24, y + 8, 0);
        break;
      case 4: 
        drawHeadFrame(graphics, x + 18, y, headFrame);
        
        drawBodyFrame(graphics, x, y - 11, 60);
        
        break;
      case 5: 
        drawHeadFrame(graphics, x + 8, y + 2, headFrame);
        
        drawBodyFrame(graphics, x, y + 5, 62);
        
        break;
      case 6: 
        drawHeadFrame(graphics, x + 8, y + 2, headFrame);
        
        drawBodyFrame(graphics, x - 5, y + 6, 61);
        
        break;
      case 7: 
        drawBodyFrame(graphics, x, y, 63);
        
        break;
      case 8: 
        drawBodyFrame(graphics, x, y, 64);
        
        break;
      case 9: 
        drawBodyFrame(graphics, x, y, 65);
      }
      break;
    case 5: 
      switch (pose)
      {
      case -1: 
        // In this pose the body frame is drawn first, so the head frame covers it.
        drawBodyFrame(graphics, x, y + 10, 74);
        
        drawHeadFrame(graphics, x + 5, y, headFrame + 26);
        
        break;
      case 0: 
        drawHeadFrame(graphics, x + 5, y, headFrame);
        
        drawBodyFrame(graphics, x, y + 10, 20);
        
        break;
      case 1: 
        drawHeadFrame(graphics, x + 5, y + 1, headFrame);
        
        drawBodyFrame(graphics, x, y + 11, 21);
        
        break;
      case 2: 
        drawHeadFrame(graphics, x + 5, y + 1, headFrame);
        
        drawBodyFrame(graphics, x, y + 11, 22);
        
        break;
      case 3: 
        drawHeadFrame(graphics, x + 5, y, headFrame);
        
        drawBodyFrame(graphics, x - 6, y + 9, 23);
        
        break;
      default: 
        break;
      }
      break;
    case 6: 
      switch (pose)
      {
      case -1: 
        drawHeadFrame(graphics, x + 5, y, headFrame + 26);
        
        drawBodyFrame(graphics, x, y + 8, 75);
        
        break;
      case 0: 
        drawHeadFrame(graphics, x + 5, y, headFrame);
        
        drawBodyFrame(graphics, x, y + 8, 24);
        
        break;
      case 1: 
        drawHeadFrame(graphics, x + 5, y + 1, headFrame);
        
        drawBodyFrame(graphics, x, y + 9, 25);
        
        break;
      case 2: 
        drawHeadFrame(graphics, x + 5, y, headFrame);
        
        drawBodyFrame(graphics, x - 1, y + 8, 26);
        
        break;
      case 3: 
        drawHeadFrame(graphics, x + 5, y, headFrame);
        
        drawBodyFrame(graphics, x - 2, y + 5, 27);
        
        break;
      default: 
        break;
      }
      break;
    case 7: 
      switch (pose)
      {
      case -1: 
        drawHeadFrame(graphics, x + 9, y + 4, headFrame + 26);
        
        drawBodyFrame(graphics, x, y + 4, 76);
        
        break;
      case 0: 
        drawHeadFrame(graphics, x + 9, y + 3, headFrame);
        
        drawBodyFrame(graphics, x, y + 3, 28);
        
        break;
      case 1: 
        drawHeadFrame(graphics, x + 9, y + 4, headFrame);
        
        drawBodyFrame(graphics, x, y + 4, 29);
        
        break;
      case 2: 
        drawHeadFrame(graphics, x + 6, y + 3, headFrame);
        
        drawBodyFrame(graphics, x, y + 2, 30);
        
        break;
      case 3: 
        drawHeadFrame(graphics, x + 6, y + 3, headFrame);
        
        drawBodyFrame(graphics, x, y + 2, 31);
        
        break;
      default: 
        break;
      }
      break;
    case 8: 
      switch (pose)
      {
      case -1: 
        // Head frames 24 and 25 need a different x offset than the other frames of this type.
        if ((headFrame == 25) || (headFrame == 24)) {
          drawHeadFrame(graphics, x + 6, y, headFrame + 26);
        } else {
          drawHeadFrame(graphics, x + 5, y, headFrame + 26);
        }
        drawBodyFrame(graphics, x, y + 9, 77);
        
        drawBoardIcon(graphics, x - 3, y + 21, iconIndex);
        break;
      case 0: 
        if ((headFrame == 25) || (headFrame == 24)) {
          drawHeadFrame(graphics, x + 6, y, headFrame);
        } else {
          drawHeadFrame(graphics, x + 4, y, headFrame);
        }
        drawBodyFrame(graphics, x, y + 9, 32);
        
        drawBoardIcon(graphics, x - 3, y + 21, iconIndex);
        break;
      case 1: 
        if ((headFrame == 25) || (headFrame == 24)) {
          drawHeadFrame(graphics, x + 6, y + 1, headFrame);
        } else {
          drawHeadFrame(graphics, x + 4, y + 1, headFrame);
        }
        drawBodyFrame(graphics, x, y + 10, 33);
        
        drawBoardIcon(graphics, x - 3, y + 22, iconIndex);
        break;
      case 2: 
        if ((headFrame == 25) || (headFrame == 24)) {
          drawHeadFrame(graphics, x + 5, y + 2, headFrame);
        } else {
          drawHeadFrame(graphics, x + 7, y + 2, headFrame);
        }
        drawBodyFrame(graphics, x, y + 8, 34);
        
        drawBoardIcon(graphics, x + 16, y, iconIndex);
        break;
      case 3: 
        if ((headFrame == 25) || (headFrame == 24)) {
          drawHeadFrame(graphics, x + 3, y + 2, headFrame);
        } else {
          drawHeadFrame(graphics, x + 1, y + 2, headFrame);
        }
        drawBodyFrame(graphics, x - 7, y + 10, 35);
        

        // Types 8, 11 and 12 draw effectImages[1] in pose 3 through drawRegionAt.
        drawRegionAt(graphics, this.effectImages[1], x - 21, y + 10, 2);
      }
      break;
    case 9: 
      switch (pose)
      {
      case -1: 
        drawHeadFrame(graphics, x + 4, y + 4, headFrame + 26);
        
        drawBodyFrame(graphics, x, y + 11, 78);
        
        break;
      case 0: 
        drawHeadFrame(graphics, x + 4, y + 4, headFrame);
        
        drawBodyFrame(graphics, x, y + 11, 36);
        
        break;
      case 1: 
        drawHeadFrame(graphics, x + 4, y + 5, headFrame);
        
        drawBodyFrame(graphics, x, y + 12, 37);
        
        break;
      case 2: 
        drawHeadFrame(graphics, x + 8, y + 2, headFrame);
        
        drawBodyFrame(graphics, x, y + 2, 38);
        
        break;
      case 3: 
        drawHeadFrame(graphics, x + 8, y + 2, headFrame);
        
        drawBodyFrame(graphics, x, y + 2, 39);
        
        break;
      default: 
        break;
      }
      break;
    case 10: 
      switch (pose)
      {
      case -1: 
        drawHeadFrame(graphics, x + 6, y + 1, headFrame + 26);
        
        drawBodyFrame(graphics, x, y + 10, 79);
        
        break;
      case 0: 
        drawHeadFrame(graphics, x + 6, y + 1, headFrame);
        
        drawBodyFrame(graphics, x, y + 10, 40);
        
        break;
      case 1: 
        drawHeadFrame(graphics, x + 6, y + 2, headFrame);
        
        drawBodyFrame(graphics, x, y + 11, 41);
        
        break;
      case 2: 
        drawHeadFrame(graphics, x + 9, y + 1, headFrame);
        
        drawBodyFrame(graphics, x + 3, y + 7, 42);
        
        break;
      case 3: 
        drawHeadFrame(graphics, x + 6, y + 1, headFrame);
        
        drawBodyFrame(graphics, x - 4, y + 10, 43);
        
        break;
      default: 
        break;
      }
      break;
    case 11: 
      switch (pose)
      {
      case -1: 
        drawHeadFrame(graphics, x + 6, y, headFrame + 26);
        
        drawBodyFrame(graphics, x, y + 9, 80);
        
        drawBoardIcon(graphics, x + 2, y + 23, iconIndex);
        break;
      case 0: 
        drawHeadFrame(graphics, x + 6, y, headFrame);
        
        drawBodyFrame(graphics, x, y + 9, 44);
        

        drawBoardIcon(graphics, x + 2, y + 23, iconIndex);
        break;
      case 1: 
        drawHeadFrame(graphics, x + 6, y + 1, headFrame);
        
        drawBodyFrame(graphics, x, y + 10, 45);
        

        drawBoardIcon(graphics, x + 2, y + 24, iconIndex);
        break;
      case 2: 
        drawHeadFrame(graphics, x + 10, y + 1, headFrame);
        
        drawBodyFrame(graphics, x, y + 10, 46);
        

        drawBoardIcon(graphics, x + 19, y, iconIndex);
        break;
      case 3: 
        drawHeadFrame(graphics, x + 4, y + 3, headFrame);
        
        drawBodyFrame(graphics, x - 8, y + 11, 47);
        

        drawRegionAt(graphics, this.effectImages[1], x - 22, y + 7, 2);
      }
      break;
    case 12: 
      switch (pose)
      {
      case -1: 
        // Head frame 20 sits one pixel further left than the other frames of this type.
        if (headFrame == 20) {
          drawHeadFrame(graphics, x + 4, y + 1, headFrame + 26);
        } else {
          drawHeadFrame(graphics, x + 5, y + 1, headFrame + 26);
        }
        drawBodyFrame(graphics, x, y + 6, 81);
        

        drawBoardIcon(graphics, x - 1, y + 23, iconIndex);
        break;
      case 0: 
        if (headFrame == 20) {
          drawHeadFrame(graphics, x + 4, y + 1, headFrame);
        } else {
          drawHeadFrame(graphics, x + 5, y + 1, headFrame);
        }
        drawBodyFrame(graphics, x, y + 6, 48);
        

        drawBoardIcon(graphics, x - 1, y + 23, iconIndex);
        break;
      case 1: 
        if (headFrame == 20) {
          drawHeadFrame(graphics, x + 4, y + 2, headFrame);
        } else {
          drawHeadFrame(graphics, x + 5, y + 2, headFrame);
        }
        drawBodyFrame(graphics, x, y + 8, 49);
        

        drawBoardIcon(graphics, x - 1, y + 24, iconIndex);
        break;
      case 2: 
        drawHeadFrame(graphics, x + 5, y + 3, headFrame);
        
        drawBodyFrame(graphics, x, y + 6, 50);
        

        drawBoardIcon(graphics, x + 16, y, iconIndex);
        break;
      case 3: 
        drawHeadFrame(graphics, x - 1, y + 1, headFrame);
        
        drawBodyFrame(graphics, x - 7, y + 7, 51);
        

        drawRegionAt(graphics, this.effectImages[1], x - 22, y + 8, 2);
        break;
      default: 
        break;
      }
      break;
    case 13: 
      switch (pose)
      {
      case -1: 
        drawHeadFrame(graphics, x + 6, y + 2, headFrame + 26);
        
        drawBodyFrame(graphics, x, y + 12, 82);
        
        break;
      case 0: 
        drawHeadFrame(graphics, x + 6, y + 2, headFrame);
        
        drawBodyFrame(graphics, x, y + 12, 52);
        
        break;
      case 1: 
        drawHeadFrame(graphics, x + 6, y + 3, headFrame);
        
        drawBodyFrame(graphics, x, y + 13, 53);
        
        break;
      case 2: 
        drawHeadFrame(graphics, x + 6, y + 3, headFrame);
        
        drawBodyFrame(graphics, x, y + 13, 54);
        
        break;
      case 3: 
        drawHeadFrame(graphics, x + 5, y + 2, headFrame);
        
        drawBodyFrame(graphics, x - 3, y + 11, 55);
        
        break;
      default: 
        break;
      }
      break;
    case 14: 
      switch (pose)
      {
      case -1: 
        drawHeadFrame(graphics, x + 4, y + 3, headFrame + 26);
        
        drawBodyFrame(graphics, x, y + 3, 84);
        
        break;
      case 0: 
        drawHeadFrame(graphics, x + 4, y + 3, headFrame);
        
        drawBodyFrame(graphics, x, y + 3, 56);
        
        break;
      case 1: 
        drawHeadFrame(graphics, x + 4, y + 4, headFrame);
        
        drawBodyFrame(graphics, x, y + 4, 57);
        
        break;
      case 2: 
        drawHeadFrame(graphics, x + 7, y + 1, headFrame);
        
        drawBodyFrame(graphics, x, y + 2, 58);
        
        break;
      case 3: 
        drawHeadFrame(graphics, x + 7, y + 1, headFrame);
        
        drawBodyFrame(graphics, x, y + 2, 59);
        
        break;
      default: 
        break;
      }
      break;
    default: 
      break;
    }
  }
  
  /**
   * Draws the 9x9 window of terrain cells whose centre is row, col. The window spans row - 4 to
   * row + 4 and col - 4 to col + 4.
   */
  private void drawBoardAt(byte row, byte col)
  {
    // Clamps the centre so the window's first row and column are never below 0. Both axes are
    // clamped against maxCol, so the grid is treated as square.
    if (row < DISP_OFFSET) {
      row = DISP_OFFSET;
    }
    // This clamp runs after the lower one, so it wins when maxCol is below 8.
    if (row > maxCol - DISP_OFFSET) {
      row = (byte)(maxCol - DISP_OFFSET);
    }
    if (col < DISP_OFFSET) {
      col = DISP_OFFSET;
    }
    if (col > maxCol - DISP_OFFSET) {
      col = (byte)(maxCol - DISP_OFFSET);
    }
    // The clip covers 9 * 24 = 216 px in each direction.
    mapGraphics.setClip(0, 0, DISP_COLS * 24, DISP_ROWS * 24);
    for (byte r = 0; r < DISP_ROWS; r++) {
      for (byte c = 0; c < DISP_COLS; c++)
      {
        drawMapTile(mapGraphics, c * 24, r * 24, terrain[(row - DISP_OFFSET + r)][(col - DISP_OFFSET + c)]);
        // The clip is set again after every cell, so each cell starts from the full window area
        // whatever drawMapTile leaves behind.
        mapGraphics.setClip(0, 0, DISP_COLS * 24, DISP_ROWS * 24);
      }
    }
  }
  
  /**
   * Draws a banner that opens, stays for a while and closes again.
   * Returns true once a full cycle has finished.
   */
  boolean drawSlidingBanner(Graphics graphics, int x, int y, int width, String label, boolean playerSide)
  {
    // The band grows from its vertical middle by whole steps of the open level. For example, with
    // a charHeight of 14 the height is 24 and each step is 1 px up and 2 px tall. At level 6 the
    // band starts at y + 6 and is 12 px tall. If height is below 12 the step is 0 and the band
    // stays invisible.
    int height = 10 + GameCanvas.charHeight;
    // The clip limits the label to the part of the band that is open.
    graphics.setClip(x, y + height / 2 - height / 2 / 12 * this.bannerOpenLevel, VIEW_WIDTH, height / 12 * this.bannerOpenLevel);
    if (playerSide) {
      graphics.setColor(GameConstants.COLOR_NAVY);
    } else {
      graphics.setColor(GameConstants.COLOR_DARK_RED);
    }
    graphics.fillRect(x, y + height / 2 - height / 2 / 12 * this.bannerOpenLevel, VIEW_WIDTH, height / 12 * this.bannerOpenLevel);
    graphics.setColor(GameConstants.COLOR_WHITE);

    // The label is centred across the full view width.
    graphics.drawString(label, (VIEW_WIDTH - GameCanvas.font.stringWidth(label)) / 2, y + 5, 0);

    drawDividerLines(graphics, x, y + height / 2 - height / 2 / 12 * this.bannerOpenLevel, VIEW_WIDTH, true);
    // The bottom lines start 4 px above the band's lower edge. The bottom style draws at y + 1 to
    // y + 3, so its three lines end on the band's last row and mirror the top ones.
    drawDividerLines(graphics, x, y + height / 2 - height / 2 / 12 * this.bannerOpenLevel + height / 12 * this.bannerOpenLevel - 4, VIEW_WIDTH, false);
    graphics.setClip(0, 0, VIEW_WIDTH, VIEW_HEIGHT);
    // The state moves one step per call. Starting with both flags true and bannerOpenLevel 0, one full
    // cycle takes 45 calls: 13 opening, 1 switch, 16 holding, 1 switch, 13 closing, and 1 that
    // returns true. If the flags start otherwise, the cycle begins in a later phase.
    if (this.expanding)
    {
      if (this.bannerOpenLevel <= 12)
        this.bannerOpenLevel++;
      else {
        // Starts the hold from zero for every cycle.
        this.holdTimer = 0;
        this.expanding = false;
      }
    }
    else if (this.bannerHolding)
    {
      if (this.holdTimer <= 15) {
        this.holdTimer++;
      } else {
        this.bannerHolding = false;
      }
    }
    else if (this.bannerOpenLevel > 0)
    {
      this.bannerOpenLevel--;
    }
    else
    {
      // Sets both flags again so the next call starts a new cycle.
      this.expanding = true;
      this.bannerHolding = true;
      return true;
    }
    return false;
  }
  
  /**
   * Draws three 1-px lines. The top style draws at y to y + 2, and the bottom style draws at y + 1
   * to y + 3 with its colours in reverse order.
   */
  private void drawDividerLines(Graphics graphics, int x, int y, int width, boolean topStyle)
  {
    if (topStyle)
    {
      graphics.setColor(GameConstants.COLOR_BROWN);
      graphics.drawLine(x, y, x + width, y);
      
      graphics.setColor(GameConstants.COLOR_CREAM);
      graphics.drawLine(x, y + 1, x + width, y + 1);
      
      graphics.setColor(GameConstants.COLOR_KHAKI);
      graphics.drawLine(x, y + 2, x + width, y + 2);
    }
    else
    {
      graphics.setColor(GameConstants.COLOR_KHAKI);
      graphics.drawLine(x, y + 1, x + width, y + 1);
      
      graphics.setColor(GameConstants.COLOR_CREAM);
      graphics.drawLine(x, y + 2, x + width, y + 2);
      
      graphics.setColor(GameConstants.COLOR_BROWN);
      graphics.drawLine(x, y + 3, x + width, y + 3);
    }
  }
  
  /** Draws the background image, split into up to four pieces when it is shifted. */
  void drawBackground(Graphics backgroundGraphics)
  {
    // Clears the view first so parts the image does not cover show no leftovers.
    backgroundGraphics.setColor(0);
    
    backgroundGraphics.fillRect(0, 0, VIEW_WIDTH, VIEW_HEIGHT);
    // The image is placed at (-20 + viewScrollX, -24 + viewScrollY).
    if ((columnShift == 0) && (rowShift == 0))
    {
      backgroundGraphics.drawImage(this.boardBuffer, -20 + this.viewScrollX, -24 + this.viewScrollY, 0);
    }
    else if (columnShift == 0)
    {
      // The image is split into two horizontal bands. For example, with rowShift 2 the top piece
      // is 168 px tall and drawn with vertical offset -48, and a 48 px piece with offset 0 goes
      // 168 px below it. Shifts must not exceed 9, or 9 - shift turns the piece sizes negative.
      drawClippedImage(backgroundGraphics, -20 + this.viewScrollX, -24 + this.viewScrollY, DISP_COLS * 24, 24 * (DISP_ROWS - rowShift), 0, -24 * rowShift);

      drawClippedImage(backgroundGraphics, -20 + this.viewScrollX, -24 + this.viewScrollY + 24 * (DISP_ROWS - rowShift), DISP_COLS * 24, 24 * rowShift, 0, 0);
    }
    else if (rowShift == 0)
    {
      // The image is split into two vertical bands. For example, with columnShift 3 the left piece
      // is 144 px wide with horizontal offset -72, and a 72 px piece with offset 0 goes 144 px to
      // its right.
      drawClippedImage(backgroundGraphics, -20 + this.viewScrollX, -24 + this.viewScrollY, 24 * (DISP_COLS - columnShift), DISP_ROWS * 24, -24 * columnShift, 0);

      drawClippedImage(backgroundGraphics, -20 + this.viewScrollX + 24 * (DISP_COLS - columnShift), -24 + this.viewScrollY, 24 * columnShift, DISP_ROWS * 24, 0, 0);
    }
    else
    {
      // When both shifts are set, the image is drawn in four quadrants. Each quadrant takes the
      // width and horizontal offset of its column side and the height and vertical offset of its
      // row side.
      drawClippedImage(backgroundGraphics, -20 + this.viewScrollX, -24 + this.viewScrollY, 24 * (DISP_COLS - columnShift), 24 * (DISP_ROWS - rowShift), -24 * columnShift, -24 * rowShift);

      drawClippedImage(backgroundGraphics, -20 + this.viewScrollX + 24 * (DISP_COLS - columnShift), -24 + this.viewScrollY + 24 * (DISP_ROWS - rowShift), 24 * columnShift, 24 * rowShift, 0, 0);

      drawClippedImage(backgroundGraphics, -20 + this.viewScrollX + 24 * (DISP_COLS - columnShift), -24 + this.viewScrollY, 24 * columnShift, 24 * (DISP_ROWS - rowShift), 0, -24 * rowShift);

      drawClippedImage(backgroundGraphics, -20 + this.viewScrollX, -24 + this.viewScrollY + 24 * (DISP_ROWS - rowShift), 24 * (DISP_COLS - columnShift), 24 * rowShift, -24 * columnShift, 0);
    }
  }

	/**
	 * The clip is reset to the full 176x204 screen, not to whatever clip was set before.
	 */
	private void drawClippedImage(Graphics g, int x, int y, int w, int h,
			int dx, int dy) {
		g.setClip(x, y, w, h);
		g.drawImage(boardBuffer, x + dx, y + dy, 0);
		g.setClip(0, 0, VIEW_WIDTH, VIEW_HEIGHT);
	}

	/**
	 * This draws four nested outlines in three colours, each 1 px further in.
	 */
	private void drawBorder(Graphics g, int x, int y, int w, int h) {
		g.setColor(GameConstants.COLOR_BROWN);
		g.drawRect(x, y, w - 1, h);
		g.drawRect(x + 1, y + 1, w - 3, h - 2);
		g.setColor(GameConstants.COLOR_CREAM);
		g.drawRect(x + 2, y + 2, w - 5, h - 4);
		g.setColor(GameConstants.COLOR_KHAKI);
		g.drawRect(x + 3, y + 3, w - 7, h - 6);
	}

	void paintMap(Graphics g) {
		if (activeUnit != -1) {
			byte col;
			byte row;
			switch (units[activeUnit].phase) {
				case -3:
				case 2:
					// maxRow and maxCol are the last valid indices, so loops run to them
					// inclusive and the grids need one more slot in each dimension.
					for (row = 0; row <= maxRow; ++row) {
						for (col = 0; col <= maxCol; ++col) {
							if (reachable[row][col] == 1) {
								drawSprite(g, overlay, row, col);
							}
						}
					}
					break;
				case 5:
					switch (units[activeUnit].action) {
						case 0:
							for (row = 0; row <= maxRow; ++row) {
								for (col = 0; col <= maxCol; ++col) {
									if (reachable[row][col] == 1) {
										drawSprite(g, overlay, row, col);
									}
								}
							}
					}
			}
		}

		byte row;
		for (row = 0; row < maxRow + 1; ++row) {
			for (byte col = 0; col < maxCol + 1; ++col) {
				// tileAnimGrid animation steps down every third frame
				if (tileAnimGrid[row][col] >= 0) {
					// The value counts down to -1. Once it is negative, drawTileAnim draws nothing
					// and the decrement stops.
					if (animFrame % 3 == 0) {
						--tileAnimGrid[row][col];
					}

					drawTileAnim(g, row, col);
				} else {
					drawTileAnim(g, row, col);
				}

				// prevent drawing units offscreen
				if (unitMap[row][col] >= 0
						&& (abs(row - cursorTileRow) < 7 && abs(col - cursorTileCol) < 7)) {
					// unitMap holds a unit index, or -1 for an empty tile. For phases 4 and 5
					// only the listed actions draw, and only while combatState is -1 and hp is
					// positive. Other states are left to the active-unit pass below.
					switch (units[unitMap[row][col]].phase) {
						case -2:
						case 0:
							if (fastAnim && units[unitMap[row][col]].effectFrame > 0) {
								drawShakingUnit(g, unitMap[row][col]);
							} else {
								drawUnitIdle(g, unitMap[row][col]);
							}
							break;
						case 1:
							drawActedUnit(g, unitMap[row][col]);
							break;
						case 4:
						case 5:
							switch (units[unitMap[row][col]].action) {
								case 0:
									if (units[unitMap[row][col]].combatState == -1
											&& units[unitMap[row][col]].hp > 0) {
										drawUnitIdle(g, unitMap[row][col]);
									}
									break;
								case 1:
									if (units[unitMap[row][col]].combatState == -1
											&& units[unitMap[row][col]].hp > 0) {
										drawUnitIdle(g, unitMap[row][col]);
									}
									break;
								case 3:
									if (units[unitMap[row][col]].combatState == -1
											&& units[unitMap[row][col]].hp > 0) {
										drawUnitIdle(g, unitMap[row][col]);
									}
									break;
								case 6:
								case 7:
								case 8:
								case 11:
									if (units[unitMap[row][col]].combatState == -1
											&& units[unitMap[row][col]].hp > 0) {
										drawUnitIdle(g, unitMap[row][col]);
									}
							}
							break;
						case 14:
							if (units[unitMap[row][col]].combatState == -1
									&& units[unitMap[row][col]].hp > 0) {
								drawUnitIdle(g, unitMap[row][col]);
							}
					}
				}
			}
		}

		if (cursorVisible) {
			drawCursor(g);
		}

		// For these phases the border, cursor panel and menu icon are drawn here, before the
		// active unit's page or panel, so that page paints over them. The block further down
		// covers every other phase and draws them after the active unit instead.
		if (activeUnit != -1
				&& (units[activeUnit].phase == 6 || units[activeUnit].phase == 7
				|| units[activeUnit].phase == -5 || units[activeUnit].phase == -6 || units[activeUnit].phase == 5
				&& units[activeUnit].action == 0)) {
			if (activeUnit == -1) {
				drawBorder(g, 0, 0, VIEW_WIDTH, VIEW_HEIGHT);
			} else if (units[activeUnit].phase != 6 && units[activeUnit].phase != 7) {
				drawBorder(g, 0, 0, VIEW_WIDTH, VIEW_HEIGHT);
			}

			if ((activeUnit == -1 || activeUnit != -1
					&& units[activeUnit].phase != 6 && units[activeUnit].phase != 7)
					&& state == 1) {
				drawCursorInfo(g);
			}

			drawMenuIcon(g);
		}

		if (activeUnit != -1) {
			switch (units[activeUnit].phase) {
				case -6:
				case 7:
					if (units[activeUnit].phase == -6 && activeUnit <= lastPlayerIndex) {
						drawActedUnit(g, activeUnit);
					} else {
						drawUnitIdle(g, activeUnit);
					}
					drawItemDetail(g, activeUnit);
					break;
				case -5:
				case 6:
					if (units[activeUnit].phase == -5 && activeUnit <= lastPlayerIndex) {
						drawActedUnit(g, activeUnit);
					} else {
						drawUnitIdle(g, activeUnit);
					}
					drawCharacterPage(g, activeUnit);
					break;
				case -4:
				case -3:
					if (activeUnit <= lastPlayerIndex) {
						drawActedUnit(g, activeUnit);
					} else {
						drawUnitIdle(g, activeUnit);
					}
					if (units[activeUnit].phase == -4) {
						drawStatusMenu(g, activeUnit);
					}
					break;
				case 2:
					if (!bestPath.isEmpty()) {
						// bestPath holds directions as text: 0 is up (row - 1), 1 is right (col +
						// 1), 2 is down (row + 1) and 3 is left (col - 1), walked from the unit's
						// own tile. A unit at row 4, col 5 with path "1","2" marks (4,6) then
						// (5,6), and only the last step gets the arrowhead. A non-numeric entry
						// makes parseInt throw.
						int pathRow = units[activeUnit].tileRow;
						int pathCol = units[activeUnit].tileCol;
						for (byte step = 0; step < bestPath.size(); ++step) {
							int direction = Integer.parseInt(bestPath.elementAt(step)
									.toString());
							switch (direction) {
								case 0:
									--pathRow;
									break;
								case 1:
									++pathCol;
									break;
								case 2:
									++pathRow;
									break;
								case 3:
									--pathCol;
									break;
							}

							if (step == bestPath.size() - 1) {
								drawDirectionHint(g, pathRow, pathCol, direction, true);
							} else {
								drawDirectionHint(g, pathRow, pathCol, direction, false);
							}
						}
					}

					drawUnitIdle(g, activeUnit);
					break;
				case 3:
					drawWalkingUnit(g, activeUnit);
					break;
				case 4:
					drawUnitIdle(g, activeUnit);
					break;
				case 5:
					switch (units[activeUnit].action) {
						case 0:
							drawUnitIdle(g, activeUnit);
							if (turnCounter % 2 == 0) {
								drawUnitPanels(g, activeUnit);
							}
							break;
						case 1:
						case 3:
						case 6:
						case 11:
							if (units[activeUnit].combatState == -1
									&& units[activeUnit].hp > 0) {
								drawUnitIdle(g, activeUnit);
							}
							break;
						case 7:
							if (units[activeUnit].hp > 0) {
								drawUnitIdle(g, activeUnit);
							}

							if (turnCounter % 2 == 1) {
								// Odd turns show the target's bar, found through unitMap at
								// targetTileRow/targetTileCol. Even turns show the acting unit's.
								drawExpBar(g,
										unitMap[units[activeUnit].targetTileRow][units[activeUnit].targetTileCol]);
							} else {
								drawExpBar(g, activeUnit);
							}
							break;
						case 8:
							if (turnCounter % 2 == 1) {
								// Below effectFrame 22 the level-up sparkles show, and from 22 on the
								// level-up panel. Odd turns draw at the target, even turns at the
								// acting unit.
								if (units[activeUnit].effectFrame >= 22) {
									drawLevelUp(
											g,
											unitMap[units[activeUnit].targetTileRow][units[activeUnit].targetTileCol],
											units[activeUnit].animStep);
								} else {
									drawLevelUpSparkles(g, screenX(units[activeUnit].targetTileCol), screenY(units[activeUnit].targetTileRow), units[activeUnit].effectFrame);
								}
							} else if (units[activeUnit].effectFrame >= 22) {
								drawLevelUp(g, activeUnit, units[activeUnit].animStep);
							} else {
								drawLevelUpSparkles(g, screenX(units[activeUnit].tileCol),
										screenY(units[activeUnit].tileRow), units[activeUnit].effectFrame);
							}
							break;
						case 9:
							drawUnitWithRecoveryEffect(g,
									unitMap[units[activeUnit].targetTileRow][units[activeUnit].targetTileCol],
									(byte) 12, units[activeUnit].animStep);
							if (units[activeUnit].animStep < 6 || units[activeUnit].animStep > 12) {
								// Frame 3 shows while animStep is 6 to 12, frame 2 otherwise.
								drawPiece(g, (byte) 6, (byte) 2, units[activeUnit].appearance,
										(byte) 0, screenX(units[activeUnit].tileCol),
										screenY(units[activeUnit].tileRow));
							} else {
								drawPiece(g, (byte) 6, (byte) 3, units[activeUnit].appearance,
										(byte) 0, screenX(units[activeUnit].tileCol),
										screenY(units[activeUnit].tileRow));
							}

							// This waits until animStep reaches 20 and the banner reports done,
							// then recentres on the unit and hands back to action 3 with
							// animStep cleared.
							if (units[activeUnit].animStep >= 20 && drawSlidingBanner(g, 0, 68, VIEW_WIDTH, message, true)) {
								if (units[activeUnit].tileRow != cursorTileRow
										|| units[activeUnit].tileCol != cursorTileCol) {
									moveTo(units[activeUnit].tileRow, units[activeUnit].tileCol,
											cursorTileRow, cursorTileCol, (byte) 20);
								}
								units[activeUnit].action = 3;
								units[activeUnit].animStep = 0;
							}
							break;
						case 10:
							drawUnitIdle(g, activeUnit);
							// The unit's fields are reset before activeUnit becomes -1, because
							// after that units[activeUnit] can no longer be indexed.
							if (units[activeUnit].effectFrame == 10) {
								if (drawSlidingBanner(g, 0, 68, VIEW_WIDTH, message, true)) {
									units[activeUnit].phase = 1;
									units[activeUnit].animStep = 0;
									units[activeUnit].effectFrame = 0;
									activeUnit = -1;
								}
							}
							break;
					}
					break;
				case 15:
					drawUnitWithRecoveryEffect(g, activeUnit, (byte) 0, units[activeUnit].effectFrame);
					if (units[activeUnit].effectFrame >= 15
							&& drawSlidingBanner(g, 0, 68, VIEW_WIDTH, message, true)) {
						// As above, phase is set before activeUnit is cleared.
						units[activeUnit].phase = 1;
						activeUnit = -1;
					}
			}
		}
		// This is the complement of the earlier border block. Only phases other than 6, 7, -5, -6
		// and 5 with action 0 reach here, so the border, cursor panel and menu icon land on top
		// of the active unit.
		if (activeUnit == -1
				|| activeUnit != -1 && units[activeUnit].phase != 6
				&& units[activeUnit].phase != 7 && units[activeUnit].phase != -5
				&& units[activeUnit].phase != -6
				&& (units[activeUnit].phase != 5 || units[activeUnit].action != 0)) {
			if (activeUnit == -1) {
				drawBorder(g, 0, 0, VIEW_WIDTH, VIEW_HEIGHT);
			} else if (units[activeUnit].phase != 6 && units[activeUnit].phase != 7) {
				drawBorder(g, 0, 0, VIEW_WIDTH, VIEW_HEIGHT);
			}

			if ((activeUnit == -1 || activeUnit != -1
					&& units[activeUnit].phase != 6 && units[activeUnit].phase != 7)
					&& state == 1) {
				drawCursorInfo(g);
			}

			drawMenuIcon(g);
		}

		if (activeUnit != -1) {
			switch (units[activeUnit].phase) {
				case 4:
					if (activeUnit <= lastPlayerIndex) {
						drawCommandMenu(g, units[activeUnit].job);
					}
					break;
				case 5:
					switch (units[activeUnit].action) {
						case 0:
							// Once the transition finishes, both the acting unit and its target
							// get combatState 0 and action moves to 6. Until then control falls
							// through to the shared break.
							if (autoPlay == 1 && fadeOutPending && game.drawTransition(g, false)) {
								game.resetTransition();
								fadeOutPending = false;
								units[activeUnit].combatState = 0;
								units[activeUnit].action = 6;
								units[unitMap[units[activeUnit].targetTileRow][units[activeUnit].targetTileCol]].combatState = 0;
								if (turnCounter % 2 == 0) {
									if (GameMidlet.soundOn) {
										if (GameMidlet.soundOn) {
										}
									}
								} else if (GameMidlet.soundOn) {
								}
								break;
							}
						case 1:
						case 2:
						case 3:
						case 4:
						case 5:
						case 7:
						case 8:
						case 9:
						case 10:
						default:
							break;
						case 6:
							// After the second transition the view recentres on the acting unit on
							// even turns and on its target on odd turns, then action returns to
							// 3.
							if (autoPlay == 1 && fadeInPending && game.drawTransition(g, true)) {
								game.resetTransition();
								fadeInPending = false;
								if (turnCounter % 2 == 0) {
									if (units[activeUnit].tileRow != cursorTileRow || units[activeUnit].tileCol != cursorTileCol) {
										moveTo(units[activeUnit].tileRow, units[activeUnit].tileCol,
												cursorTileRow, cursorTileCol, (byte) 20);
									}
								} else if (units[activeUnit].targetTileRow != cursorTileRow
										|| units[activeUnit].targetTileCol != cursorTileCol) {
									moveTo(units[activeUnit].targetTileRow, units[activeUnit].targetTileCol,
											cursorTileRow, cursorTileCol, (byte) 20);
								}

								units[activeUnit].action = 3;
								units[activeUnit].animStep = 0;
							}
					}
			}

		}
	}

	/**
	 * The piece shifts 2 px left and right on alternate effectFrame values to shake, while the icon overlay
	 * stays unshifted.
	 */
	private void drawShakingUnit(Graphics g, byte unitIndex) {
		int offset;
		// shake sideways on alternate ticks
		if (units[unitIndex].effectFrame % 2 == 0) {
			offset = -2;
		} else {
			offset = 2;
		}

		drawPiece(g, units[unitIndex].job, (byte) 0, units[unitIndex].appearance,
				units[unitIndex].frame, screenX(units[unitIndex].tileCol) + offset,
				screenY(units[unitIndex].tileRow));
		drawIconAt(g, screenX(units[unitIndex].tileCol), screenY(units[unitIndex].tileRow),
				units[unitIndex].effectFrame, (byte) 2);
	}

	void drawMenuIcon(Graphics g) {
		if (gameMenuOpen) {
			GameMidlet.drawFrame(g, MainMenu.scrollArrow, 0, VIEW_HEIGHT - MainMenu.scrollArrow.getHeight(), 10, 8, 1);
			GameMidlet.drawFrame(g, MainMenu.scrollArrow, 166, VIEW_HEIGHT - MainMenu.scrollArrow.getHeight(), 10, 8, 0);
		} else if (activeUnit == -1) {
			GameMidlet.drawFrame(g, MainMenu.scrollArrow, 0, VIEW_HEIGHT - MainMenu.scrollArrow.getHeight(), 10, 8, 1);
		}

	}

	/**
	 * The overlay frame is tick - 1 - startTick, and only frames 0 to 6 draw. With startTick 12,
	 * ticks 13 to 19 show frames 0 to 6.
	 */
	private void drawUnitWithRecoveryEffect(Graphics g, byte unitIndex, byte startTick, byte tick) {
		drawUnitIdle(g, unitIndex);
		if (tick - 1 - startTick >= 0 && tick - 1 - startTick <= 6) {
			GameMidlet.drawFrame(g, iconImages[15], screenX(units[unitIndex].tileCol) + 2,
					screenY(units[unitIndex].tileRow) + 5, 16, 16, tick - 1 - startTick);
		}

	}

	/**
	 * Units with index above lastPlayerIndex get the false panel, the rest the true one.
	 */
	private void drawHud(Graphics g) {
		if (activeUnit > lastPlayerIndex) {
			GameMidlet.drawPanel(g, 0, 164, 176, 40, MainMenu.panelImage, false);
		} else {
			GameMidlet.drawPanel(g, 0, 164, 176, 40, MainMenu.panelImage, true);
		}

	}

	/**
	 * The panel flag is true for units with index up to lastPlayerIndex. On odd turns an empty tile
	 * always gets false. The lower half shows terrain for an empty tile, otherwise the occupant's
	 * details.
	 */
	private void drawCursorInfo(Graphics g) {
		if (turnCounter % 2 == 0) {
			if (unitMap[cursorTileRow][cursorTileCol] > lastPlayerIndex) {
				GameMidlet.drawPanel(g, 0, 164, 175, 40, MainMenu.panelImage, false);
			} else {
				GameMidlet.drawPanel(g, 0, 164, 175, 40, MainMenu.panelImage, true);
			}
		} else if (unitMap[cursorTileRow][cursorTileCol] <= lastPlayerIndex && unitMap[cursorTileRow][cursorTileCol] != -1) {
			GameMidlet.drawPanel(g, 0, 164, 175, 40, MainMenu.panelImage, true);
		} else {
			GameMidlet.drawPanel(g, 0, 164, 175, 40, MainMenu.panelImage, false);
		}

		if (unitMap[cursorTileRow][cursorTileCol] == -1
				&& (unitMap[cursorTileRow][cursorTileCol] == -1
				|| activeUnit == 1 || units[activeUnit].phase == 6
				|| units[activeUnit].phase == 7 || units[activeUnit].phase == 5)) {
			drawMapTile(g, 10, 172, terrain[cursorTileRow][cursorTileCol]);
			drawTerrainPanel(g, terrain[cursorTileRow][cursorTileCol]);
		} else {
			drawUnitDetails(g, unitMap[cursorTileRow][cursorTileCol]);
		}
	}

	/**
	 * The tileAnimGrid value picks the sprite. A value of 0 sits 2 px high at frame 3. Values 1 to 7
	 * sink 2 px per step (4 sits 6 px down) while the frame runs 3,2,2,1,1,0,0, and 6 and 7 also
	 * shift 3 px right. Values outside 0..7 draw nothing.
	 */
	private void drawTileAnim(Graphics g, byte row, byte col) {
		switch (tileAnimGrid[row][col]) {
			case 0:
				GameMidlet.drawFrame(g, effectImages[2], screenX(col), screenY(row) - 2, 15, 13, 3);
				break;
			case 1:
				GameMidlet.drawFrame(g, effectImages[2], screenX(col),
						screenY(row), 15, 13, 3);
				break;
			case 2:
				GameMidlet.drawFrame(g, effectImages[2], screenX(col),
						screenY(row) + 2, 15, 13, 2);
				break;
			case 3:
				GameMidlet.drawFrame(g, effectImages[2], screenX(col),
						screenY(row) + 4, 15, 13, 2);
				break;
			case 4:
				GameMidlet.drawFrame(g, effectImages[2], screenX(col),
						screenY(row) + 6, 15, 13, 1);
				break;
			case 5:
				GameMidlet.drawFrame(g, effectImages[2], screenX(col),
						screenY(row) + 8, 15, 13, 1);
				break;
			case 6:
				GameMidlet.drawFrame(g, effectImages[2], screenX(col) + 3, screenY(row) + 10, 15, 13, 0);
				break;
			case 7:
				GameMidlet.drawFrame(g, effectImages[2], screenX(col) + 3, screenY(row) + 12, 15, 13, 0);
				break;
		}
	}

	/**
	 * Each step paints a bar in the tile it enters and another in the tile it came from, so
	 * consecutive steps join into one line. The arrowhead goes only on the final tile.
	 */
	private void drawDirectionHint(Graphics g, int row, int col, int direction, boolean arrowed) {
		g.setColor(GameConstants.COLOR_CRIMSON);
		int screenYPos = screenY((byte) row);
		int screenXPos = screenX((byte) col);

		switch (direction) {
			case 0:
				g.fillRect(screenXPos + 8, screenYPos + 12, 8, 12);
				if (arrowed) {
					drawRegionAt(g, iconImages[3], screenXPos + 2,
							screenYPos + 6, 0);
				}
				g.fillRect(screenXPos + 8, screenY((byte)(row + 1)), 8, 12);
				break;
			case 1:
				g.fillRect(screenXPos, screenYPos + 8, 12, 8);
				if (arrowed) {
					drawRegionAt(g, iconImages[3], screenXPos + 6, screenYPos + 2, 7);
				}
				g.fillRect(screenX((byte)(col - 1)) + 12, screenYPos + 8, 12, 8);
				break;
			case 2:
				g.fillRect(screenXPos + 8, screenYPos, 8, 12);
				if (arrowed) {
					drawRegionAt(g, iconImages[3], screenXPos + 2, screenYPos + 8, 1);
				}
				g.fillRect(screenXPos + 8, screenY((byte)(row - 1)) + 12, 8, 12);
				break;
			case 3:
				g.fillRect(screenXPos + 12, screenYPos + 8, 12, 8);
				if (arrowed) {
					drawRegionAt(g, iconImages[3], screenXPos + 8, screenYPos + 2, 4);
				}
				g.fillRect(screenX((byte)(col + 1)), screenYPos + 8, 12, 8);
				break;
		}

	}



    /**
     * Draws the equipment/item page for units[idx]. All body content waits until transitionPhase
     * is 0; until then only the sliding panels are drawn.
     */
    void drawItemDetail(Graphics g, byte idx) {
        // scrollOffset moves from 0 to -180 in steps of 20. At -180 the equipment column sits at
        // 25-180+45 = -110, outside the clip, and the item column sits at 25-180+176+49 = 70.
        int slotListX = 25 + scrollOffset; //x轴
        int slotListY = 85; //y轴
        int rowH = 15;
        int offsetXMsg = 12;
        // textSlideOffset slides from 0 to -40, which moves the bottom text block up. At -40 the stat row
        // lands at 137, above the 175 clip top, and the text starts at 169.
        int offsetYMsg = 169 + textSlideOffset;
        // Panels are drawn with playerSide true for indices up to lastPlayerIndex and false beyond it.
        boolean playerSide = true;
        if (idx > lastPlayerIndex)
            playerSide = false;
        GameMidlet.drawPanel(g, 0, 164, 175, 40, MainMenu.panelImage, playerSide);
        // While transitionPhase grows, the three panels slide left and up at different rates.
        GameMidlet.drawPanel(g, 0 - transitionPhase * 17, 55, 175, 109, MainMenu.panelImage, playerSide);
        GameMidlet.drawPanel(g, 0, -1 - transitionPhase * 5, 175, 56, MainMenu.panelImage, playerSide);
        if (transitionPhase == 0) {
            // animFrame % 8 > 3 swaps between two poses every 4 frames. The same test gives the
            // bobbing arrows below.
            if (animFrame % 8 > 3) {
                drawPiece(g, units[idx].job, (byte) 0, units[idx].appearance, units[idx].frame, 10, 20);
            } else
                drawPiece(g, units[idx].job, (byte) 1, units[idx].appearance, units[idx].frame, 10, 20);
            g.setColor(0x996600);
            // The name is drawn twice, offset by 2 px in brown and then in white, to form a
            // shadow.
            g.drawString(units[idx].name, 37, 10, 0);
            g.setColor(GameConstants.COLOR_WHITE);
            g.drawString(units[idx].name, 35, 8, 0);
            drawClassLabel(g, units[idx].job, 35, 29);
            drawIcon(g, 85, 17, 0, 0, 0, VIEW_WIDTH, VIEW_HEIGHT);
            GameMidlet.drawNumber(g, iconImages[6], 125, 19, units[idx].hp, 0, 0, VIEW_WIDTH, VIEW_HEIGHT);
            GameMidlet.drawFrame(g, iconImages[6], 132, 19, 6, 9, 10);
            GameMidlet.drawNumber(g, iconImages[6], 145, 19, units[idx].maxHp, 0, 0, VIEW_WIDTH, VIEW_HEIGHT);

            drawHudIcon(g, 85, 36, 7);
            GameMidlet.drawNumber(g, iconImages[6], 105, 37, units[idx].level, 0, 0, VIEW_WIDTH, VIEW_HEIGHT);
            drawIcon(g, 117, 35, 13, 0, 0, VIEW_WIDTH, VIEW_HEIGHT);
            GameMidlet.drawNumber(g, iconImages[6], 155, 37, units[idx].exp, 0, 0, VIEW_WIDTH, VIEW_HEIGHT);
            // Each scroll arrow shows only once the column slide has fully stopped at an end stop.
            if (scrollOffset == 0) {
                if (animFrame % 8 > 3) {
                    drawHudIcon(g, 161, 102, 6);
                } else
                    drawHudIcon(g, 163, 102, 6);
            }
            if (scrollOffset == -180) {
                if (animFrame % 8 > 3) {
                    drawHudIcon(g, 10, 102, 5);
                } else
                    drawHudIcon(g, 8, 102, 5);
            }
            drawSlotLists(g, slotListX, slotListY, rowH, idx);
            if (units[idx].action == 0 && (scrollOffset == 0 || scrollOffset == -180)) {

                if (animFrame % 6 > 2) {
                    // The cursor sits beside row listCursor (0..4) of the five slot rows.
                    drawHudIcon(g, 29, -1 + slotListY + rowH * listCursor, 9);
                } else
                    drawHudIcon(g, 30, -1 + slotListY + rowH * listCursor, 9);
            }

            if (units[idx].action == 0) {
                if (firstTab) {
                    if (units[idx].weaponSlots[listCursor].item.id != 0) {
                        // This clip limits the stat row to the bottom panel. With textSlideOffset at -40 it
                        // falls above the clip and is hidden.
                        g.setClip(5, 175, 170, 32);
                        drawStatRow(g, offsetXMsg, offsetYMsg + 8, idx, listCursor);
                        // The full 176x204 clip is restored before drawing the text lines.
                        g.setClip(0, 0, VIEW_WIDTH, VIEW_HEIGHT);
                        drawTextLines(g, 5, 170, 170, 42, offsetXMsg, offsetYMsg + 40);
                    } else {
                        drawTextLines(g, 5, 170, 170, 42, offsetXMsg, 170);
                    }

                    // textSlideOffset changes by 10 per repaint, so the 0 to -40 slide takes 4 frames.
                    if (confirmMode) {
                        if (textSlideOffset < 0)
                            textSlideOffset += 10;
                    } else if (textSlideOffset > -40)
                        textSlideOffset -= 10;
                } else {
                    drawTextLines(g, 5, 169, 166, 42, offsetXMsg, offsetYMsg);
                }
                GameMidlet.drawFrame(g, MainMenu.scrollArrow, 0, VIEW_HEIGHT - 40 - MainMenu.scrollArrow.getHeight(), 10, 8, 1);
                GameMidlet.drawFrame(g, MainMenu.scrollArrow, 166, VIEW_HEIGHT - 40 - MainMenu.scrollArrow.getHeight(), 10, 8, 0);
            } else {

                g.setColor(GameConstants.COLOR_WHITE);
                if (firstTab) {
                    // "装备" is greyed for slot 0 when its item state is 0 or 2.
                    if (listCursor == 0 && (units[idx].weaponSlots[listCursor].item.kind == 0 || units[idx].weaponSlots[listCursor].item.kind == 2)) {
                        g.setColor(0x666666);
                    }
                    // The four buttons are each 44 px wide (4*44 = 176) and are centred
                    // horizontally and inside the 35 px bar.
                    g.drawString("装备", (44 - GameCanvas.font.stringWidth("装备")) / 2, 169 + (35 - GameCanvas.charHeight) / 2, 0);
                    g.drawString("丢弃", 44 + (44 - GameCanvas.font.stringWidth("丢弃")) / 2, 169 + (35 - GameCanvas.charHeight) / 2, 0);
                    g.drawString("仓库", 88 + (44 - GameCanvas.font.stringWidth("仓库")) / 2, 169 + (35 - GameCanvas.charHeight) / 2, 0);
                    g.setColor(GameConstants.COLOR_WHITE);
                    g.drawString("返回", 44 * 3 + (44 - GameCanvas.font.stringWidth("返回")) / 2, 169 + (35 - GameCanvas.charHeight) / 2, 0);
                } else {
                    // Item ids above 30 grey out "使用".
                    if (units[idx].itemSlots[listCursor].item.id > 30) {
                        g.setColor(0x666666);
                    }
                    g.drawString("使用", (44 - GameCanvas.font.stringWidth("装备")) / 2, 169 + (35 - GameCanvas.charHeight) / 2, 0);
                    g.setColor(GameConstants.COLOR_WHITE);
                    g.drawString("丢弃", 44 + (44 - GameCanvas.font.stringWidth("丢弃")) / 2, 169 + (35 - GameCanvas.charHeight) / 2, 0);
                    g.drawString("仓库", 88 + (44 - GameCanvas.font.stringWidth("仓库")) / 2, 169 + (35 - GameCanvas.charHeight) / 2, 0);
                    g.drawString("返回", 44 * 3 + (44 - GameCanvas.font.stringWidth("返回")) / 2, 169 + (35 - GameCanvas.charHeight) / 2, 0);
                }

                if (animFrame % 6 > 2) {
                    // listOffset picks the button, and listOffset*176/4 is its left edge. For example,
                    // listOffset 2 gives 88.
                    drawHudIcon(g, listOffset * 176 / 4, 179, 9);
                } else
                    drawHudIcon(g, 2 + listOffset * 176 / 4, 179, 9);

                GameMidlet.drawFrame(g, MainMenu.scrollArrow, 0, VIEW_HEIGHT - MainMenu.scrollArrow.getHeight(), 10, 8, 1);
                GameMidlet.drawFrame(g, MainMenu.scrollArrow, 166, VIEW_HEIGHT - MainMenu.scrollArrow.getHeight(), 10, 8, 0);
            }

            if (messagePending) {
                // The banner flag is cleared only when drawSlidingBanner reports it has finished.
                if (drawSlidingBanner(g, 0, 68, VIEW_WIDTH, message, true)) {
                    messagePending = false;
                }
            }
        }
    }

    /**
     * weaponSlot is the index of the weapon slot shown. Icons and
     * numbers are clipped to the bottom panel, with columns 50 px apart.
     */
    private void drawStatRow(Graphics g, int x, int y, byte charIdx, byte weaponSlot) {
        int clipX = 5;
        int clipY = 170;
        int clipW = 170;
        int clipH = 35;
        drawIcon(g, x, y, 8, clipX, clipY, clipW, clipH);
        GameMidlet.drawNumber(g, iconImages[6], x + 35, y + 3, units[charIdx].weaponSlots[weaponSlot].item.power, clipX, clipY, clipW, clipH);
        drawIcon(g, x + 50, y, 10, clipX, clipY, clipW, clipH);
        GameMidlet.drawNumber(g, iconImages[6], x + 85, y + 3, units[charIdx].weaponSlots[weaponSlot].item.accuracy, clipX, clipY, clipW, clipH);
        drawIcon(g, x + 100, y, 9, clipX, clipY, clipW, clipH);
        GameMidlet.drawNumber(g, iconImages[6], x + 135, y + 3, units[charIdx].weaponSlots[weaponSlot].item.critical, clipX, clipY, clipW, clipH);
    }

    /**
     * Both columns are drawn every frame, one screen width (176) apart. scrollOffset decides which
     * one is visible.
     */
    private void drawSlotLists(Graphics g, int x, int y, int rowH, byte charIdx) {
        // This clip confines the columns to the middle panel, so the off-screen column does not
        // spill over.
        g.setClip(5, 56, 166, 109);
        //装备状态
        g.setColor(0x996600);
        g.drawString("武器装备", x + 42, y - 18, 0);
        g.setColor(GameConstants.COLOR_WHITE);
        g.drawString("武器装备", x + 40, y - 20, 0);

        drawEquipSlot(g, x + 45, y, charIdx, (byte) 0);
        drawEquipSlot(g, x + 45, y + rowH, charIdx, (byte) 1);

        drawEquipSlot(g, x + 45, y + rowH * 2, charIdx, (byte) 2);

        drawEquipSlot(g, x + 45, y + rowH * 3, charIdx, (byte) 3);

        drawEquipSlot(g, x + 45, y + rowH * 4, charIdx, (byte) 4);


        //物品道具

        g.setColor(0x996600);
        g.drawString("物品道具", x + 46 + 176, y - 18, 0);
        g.setColor(GameConstants.COLOR_WHITE);
        g.drawString("物品道具", x + 44 + 176, y - 20, 0);

        drawItemName(g, x + 176 + 49, y, charIdx, (byte) 0);
        drawItemName(g, x + 176 + 49, y + rowH, charIdx, (byte) 1);

        drawItemName(g, x + 176 + 49, y + rowH * 2, charIdx, (byte) 2);

        drawItemName(g, x + 176 + 49, y + rowH * 3, charIdx, (byte) 3);

        drawItemName(g, x + 176 + 49, y + rowH * 4, charIdx, (byte) 4);

        //在装备栏与物品栏之间滑动
        if (firstTab) {
            // The slide advances one step per repaint. That means 9 frames to cover 180 px, and it
            // stops exactly on 0 or -180.
            if (scrollOffset < 0)
                scrollOffset += 20;
        } else if (scrollOffset > -180)
            scrollOffset -= 20;
        g.setClip(0, 0, VIEW_WIDTH, VIEW_HEIGHT);
    }

    private void drawItemName(Graphics g, int x, int y, byte charIdx, byte idx) {
        // Item ids 31, 32 and 33 are shown in green.
        if (units[charIdx].itemSlots[idx].item.id == 31 ||
                units[charIdx].itemSlots[idx].item.id == 32 ||
                units[charIdx].itemSlots[idx].item.id == 33) {
            g.setColor(0x00ff00);
        } else
            g.setColor(GameConstants.COLOR_WHITE);
        g.drawString(units[charIdx].itemSlots[idx].item.name, x, y, 0);
    }

    private void drawEquipSlot(Graphics g, int x, int y, byte charIdx, byte idx) {
        // Kind 2 is checked first, so its grey overrides the id colours below.
        if (units[charIdx].weaponSlots[idx].item.kind == 2) {
            g.setColor(0x666666);
        } else if (units[charIdx].weaponSlots[idx].item.id == 6 || units[charIdx].weaponSlots[idx].item.id == 12
                || units[charIdx].weaponSlots[idx].item.id == 18) {

            g.setColor(0xcc33cc);
        } else if (units[charIdx].weaponSlots[idx].item.id == 4 || units[charIdx].weaponSlots[idx].item.id == 5
                || units[charIdx].weaponSlots[idx].item.id == 10
                || units[charIdx].weaponSlots[idx].item.id == 11
                || units[charIdx].weaponSlots[idx].item.id == 16
                || units[charIdx].weaponSlots[idx].item.id == 17
                || units[charIdx].weaponSlots[idx].item.id == 21) {
            g.setColor(0xffff00);
        } else
            g.setColor(GameConstants.COLOR_WHITE);
        g.drawString(units[charIdx].weaponSlots[idx].item.name, x, y, 0);
    }


    /**
     * Draws hp, a separator frame, then maxHp, starting at x.
     */
    void drawHpNumbers(Graphics g, byte idx, int x, int y) {
        GameMidlet.drawNumber(g, iconImages[6], x, y, units[idx].hp, 0, 0, VIEW_WIDTH, VIEW_HEIGHT);

        GameMidlet.drawFrame(g, iconImages[6], x + 7, y, 6, 9, 10);
        GameMidlet.drawNumber(g, iconImages[6], x + 20, y, units[idx].maxHp, 0, 0, VIEW_WIDTH, VIEW_HEIGHT);
    }

    /**
     * Draws the character page. Here scrollOffset ends at 0 and -150, and the slide itself is
     * driven elsewhere.
     */
    void drawCharacterPage(Graphics g, byte idx) {
        int attrX = 7; //x轴
        int attrY = 90 + scrollOffset; //y轴
        int rowH = 15;
        boolean playerSide = true;
        // During a transition, cursor info is drawn first so the sliding panels paint over it.
        if (transitionPhase != 0)
            drawCursorInfo(g);
        if (idx > lastPlayerIndex)
            playerSide = false;
        // The left (105 px) and right (70 px) panels slide apart in opposite directions.
        GameMidlet.drawPanel(g, 0 - transitionPhase * 10, 55, 105, 148, MainMenu.panelImage, playerSide);
        GameMidlet.drawPanel(g, 105 + transitionPhase * 7, 55, 70, 148, MainMenu.panelImage, playerSide);
        GameMidlet.drawPanel(g, 0, -1 - transitionPhase * 5, 175, 56, MainMenu.panelImage, playerSide);
        if (transitionPhase == 0) {
            if (animFrame % 8 > 3) {
                drawPiece(g, units[idx].job, (byte) 0, units[idx].appearance, units[idx].frame, 10, 20);
            } else
                drawPiece(g, units[idx].job, (byte) 1, units[idx].appearance, units[idx].frame, 10, 20);
            g.setColor(0x996600);
            g.drawString(units[idx].name, 37, 10, 0);
            g.setColor(GameConstants.COLOR_WHITE);
            g.drawString(units[idx].name, 35, 8, 0);
            drawClassLabel(g, units[idx].job, 35, 29);
            drawIcon(g, 85, 17, 0, 0, 0, VIEW_WIDTH, VIEW_HEIGHT);
            drawHpNumbers(g, idx, 125, 19);
            drawHudIcon(g, 85, 36, 7);
            GameMidlet.drawNumber(g, iconImages[6], 105, 37, units[idx].level, 0, 0, VIEW_WIDTH, VIEW_HEIGHT);
            drawIcon(g, 117, 35, 13, 0, 0, VIEW_WIDTH, VIEW_HEIGHT);
            GameMidlet.drawNumber(g, iconImages[6], 155, 37, units[idx].exp, 0, 0, VIEW_WIDTH, VIEW_HEIGHT);
            // When the unit's action is not 1, one arrow at a time marks which end stop the list has
            // reached.
            if (units[idx].action != 1) {
                if (scrollOffset == 0) {
                    if (animFrame % 8 > 3) {
                        drawHudIcon(g, 48, 195, 4);
                    } else
                        drawHudIcon(g, 48, 197, 4);
                }
                if (scrollOffset == -150) {
                    if (animFrame % 8 > 3) {
                        drawHudIcon(g, 48, 58, 3);
                    } else
                        drawHudIcon(g, 48, 60, 3);
                }
            } else {
                if (scrollOffset == 0 || scrollOffset == -150) {
                    if (animFrame % 8 > 3) {
                        drawHudIcon(g, 13, 80, 3);
                    } else
                        drawHudIcon(g, 13, 81, 3);


                    if (animFrame % 8 > 3) {
                        drawHudIcon(g, 13, 196, 4);
                    } else
                        drawHudIcon(g, 13, 195, 4);
                    g.setColor(0x996600);
                    // When the unit's action is 1, the highlight box follows row listCursor. It starts at y
                    // 89, which is 1 px above attrY when there is no scroll.
                    g.fillRoundRect(7, 89 + rowH * listCursor, 27, 14, 3, 3);
                }
            }

            drawAttributes(g, attrX, attrY, rowH, idx);
            drawTextLines(g, 104 + 5, 68, 70, 144, 104 + 7, 68);
        }
        // The arrows are drawn even while transitionPhase is non-zero.
        GameMidlet.drawFrame(g, MainMenu.scrollArrow, 0, VIEW_HEIGHT - MainMenu.scrollArrow.getHeight(), 10, 8, 1);
        GameMidlet.drawFrame(g, MainMenu.scrollArrow, 166, VIEW_HEIGHT - MainMenu.scrollArrow.getHeight(), 10, 8, 0);
    }
	
	private void drawAttributes(final Graphics graphics, final int x, final int y, final int rowH, final byte charIdx) {
        graphics.setClip(4, 60, 100, 148);
        graphics.setColor(10053120);
        // Each title is drawn twice: first in the dark color 2 pixels down and right, then in
        // white on top as a shadow.
        graphics.drawString("基本属性", (105 - GameCanvas.font.stringWidth("基本属性")) / 2, y - 21, 0);
        graphics.setColor(GameConstants.COLOR_WHITE);
        graphics.drawString("基本属性", (105 - GameCanvas.font.stringWidth("基本属性")) / 2 - 2, y - 23, 0);
        this.drawIcon(graphics, x, y, 1, 4, 60, 100, 140);
        this.drawIcon(graphics, x, y + rowH, 2, 4, 60, 100, 140);
        this.drawIcon(graphics, x, y + rowH * 2, 3, 4, 60, 100, 140);
        this.drawIcon(graphics, x, y + rowH * 3, 4, 4, 60, 100, 140);
        this.drawIcon(graphics, x, y + rowH * 4, 5, 4, 60, 100, 140);
        this.drawIcon(graphics, x, y + rowH * 5, 6, 4, 60, 100, 140);
        this.drawIcon(graphics, x, y + rowH * 6, 7, 4, 60, 100, 140);
        // Each bar adds the bonus from item slot 0 to the base value, and move has no
        // bonus. The bar fills value * 2 pixels over a 60-pixel track: strength 12 plus bonus 3
        // fills 30 pixels. Values above 30 run past the track. Row 3 (icon 4, help text 速度) is
        // speed and row 5 (icon 6, the defence icon of the battle page and the terrain panel, help
        // text 防御) is defense.
        this.drawBar(graphics, x + 30, 6 + y, 30, BattleMap.units[charIdx].strength + BattleMap.units[charIdx].weaponSlots[0].item.strengthBonus);
        this.drawBar(graphics, x + 30, 6 + y + rowH, 30, BattleMap.units[charIdx].magic + BattleMap.units[charIdx].weaponSlots[0].item.magicBonus);
        this.drawBar(graphics, x + 30, 6 + y + rowH * 2, 30, BattleMap.units[charIdx].skill + BattleMap.units[charIdx].weaponSlots[0].item.skillBonus);
        this.drawBar(graphics, x + 30, 6 + y + rowH * 3, 30, BattleMap.units[charIdx].speed + BattleMap.units[charIdx].weaponSlots[0].item.speedBonus);
        this.drawBar(graphics, x + 30, 6 + y + rowH * 4, 30, BattleMap.units[charIdx].luck + BattleMap.units[charIdx].weaponSlots[0].item.luckBonus);
        this.drawBar(graphics, x + 30, 6 + y + rowH * 5, 30, BattleMap.units[charIdx].defense + BattleMap.units[charIdx].weaponSlots[0].item.defenseBonus);
        this.drawBar(graphics, x + 30, 6 + y + rowH * 6, 30, BattleMap.units[charIdx].move);
        // The base value sits at x + 57. A separator frame at +7 and the bonus at +14 are drawn
        // only when the bonus is above zero. The bar above still includes a bonus of zero or less.
        GameMidlet.drawNumber(graphics, this.iconImages[6], x + 57, 3 + y, BattleMap.units[charIdx].strength, 4, 60, 100, 140);
        if (BattleMap.units[charIdx].weaponSlots[0].item.strengthBonus > 0) {
            GameMidlet.drawClippedFrame(graphics, this.iconImages[6], x + 57 + 7, 3 + y, 6, 9, 11, 4, 60, 100, 140);
            GameMidlet.drawNumber(graphics, this.iconImages[6], x + 57 + 14, 3 + y, BattleMap.units[charIdx].weaponSlots[0].item.strengthBonus, 4, 60, 100, 140);
        }
        GameMidlet.drawNumber(graphics, this.iconImages[6], x + 57, 3 + y + rowH, BattleMap.units[charIdx].magic, 4, 60, 100, 140);
        if (BattleMap.units[charIdx].weaponSlots[0].item.magicBonus > 0) {
            GameMidlet.drawClippedFrame(graphics, this.iconImages[6], x + 57 + 7, 3 + y + rowH, 6, 9, 11, 4, 60, 100, 140);
            GameMidlet.drawNumber(graphics, this.iconImages[6], x + 57 + 14, 3 + y + rowH, BattleMap.units[charIdx].weaponSlots[0].item.magicBonus, 4, 60, 100, 140);
        }
        GameMidlet.drawNumber(graphics, this.iconImages[6], x + 57, 3 + y + rowH * 2, BattleMap.units[charIdx].skill, 4, 60, 100, 140);
        if (BattleMap.units[charIdx].weaponSlots[0].item.skillBonus > 0) {
            GameMidlet.drawClippedFrame(graphics, this.iconImages[6], x + 57 + 7, 3 + y + rowH * 2, 6, 9, 11, 4, 60, 100, 140);
            GameMidlet.drawNumber(graphics, this.iconImages[6], x + 57 + 14, 3 + y + rowH * 2, BattleMap.units[charIdx].weaponSlots[0].item.skillBonus, 4, 60, 100, 140);
        }
        GameMidlet.drawNumber(graphics, this.iconImages[6], x + 57, 3 + y + rowH * 3, BattleMap.units[charIdx].speed, 4, 60, 100, 140);
        if (BattleMap.units[charIdx].weaponSlots[0].item.speedBonus > 0) {
            GameMidlet.drawClippedFrame(graphics, this.iconImages[6], x + 57 + 7, 3 + y + rowH * 3, 6, 9, 11, 4, 60, 100, 140);
            GameMidlet.drawNumber(graphics, this.iconImages[6], x + 57 + 14, 3 + y + rowH * 3, BattleMap.units[charIdx].weaponSlots[0].item.speedBonus, 4, 60, 100, 140);
        }
        GameMidlet.drawNumber(graphics, this.iconImages[6], x + 57, 3 + y + rowH * 4, BattleMap.units[charIdx].luck, 4, 60, 100, 140);
        if (BattleMap.units[charIdx].weaponSlots[0].item.luckBonus > 0) {
            GameMidlet.drawClippedFrame(graphics, this.iconImages[6], x + 57 + 7, 3 + y + rowH * 4, 6, 9, 11, 4, 60, 100, 140);
            GameMidlet.drawNumber(graphics, this.iconImages[6], x + 57 + 14, 3 + y + rowH * 4, BattleMap.units[charIdx].weaponSlots[0].item.luckBonus, 4, 60, 100, 140);
        }
        GameMidlet.drawNumber(graphics, this.iconImages[6], x + 57, 3 + y + rowH * 5, BattleMap.units[charIdx].defense, 4, 60, 100, 140);
        if (BattleMap.units[charIdx].weaponSlots[0].item.defenseBonus > 0) {
            GameMidlet.drawClippedFrame(graphics, this.iconImages[6], x + 57 + 7, 3 + y + rowH * 5, 6, 9, 11, 4, 60, 100, 140);
            GameMidlet.drawNumber(graphics, this.iconImages[6], x + 57 + 14, 3 + y + rowH * 5, BattleMap.units[charIdx].weaponSlots[0].item.defenseBonus, 4, 60, 100, 140);
        }
        GameMidlet.drawNumber(graphics, this.iconImages[6], x + 57, 3 + y + rowH * 6, BattleMap.units[charIdx].move, 4, 60, 100, 140);
        graphics.setColor(10053120);
        // This shadow is offset only 2 pixels down, with no sideways offset.
        graphics.drawString("战\u6597属性", (105 - GameCanvas.font.stringWidth("战\u6597属性")) / 2, y + 130, 0);
        graphics.setColor(GameConstants.COLOR_WHITE);
        graphics.drawString("战\u6597属性", (105 - GameCanvas.font.stringWidth("战\u6597属性")) / 2, y + 128, 0);
        // The second block starts 150 pixels below the first. Numbers sit 3 pixels lower than
        // their icons here too.
        this.drawIcon(graphics, x, 150 + y, 8, 4, 60, 100, 140);
        this.drawIcon(graphics, x, 150 + y + rowH, 9, 4, 60, 100, 140);
        this.drawIcon(graphics, x, 150 + y + rowH * 2, 10, 4, 60, 100, 140);
        this.drawIcon(graphics, x, 150 + y + rowH * 3, 11, 4, 60, 100, 140);
        this.drawIcon(graphics, x, 150 + y + rowH * 4, 6, 4, 60, 100, 140);
        this.drawIcon(graphics, x, 150 + y + rowH * 5, 14, 4, 60, 100, 140);
        this.drawIcon(graphics, x, 150 + y + rowH * 6, 12, 4, 60, 100, 140);
        if (BattleMap.units[charIdx].job != 6) {
            GameMidlet.drawNumber(graphics, this.iconImages[6], x + 57, 153 + y, BattleMap.units[charIdx].getAttackPower(), 4, 60, 100, 140);
            GameMidlet.drawNumber(graphics, this.iconImages[6], x + 57, 153 + y + rowH, BattleMap.units[charIdx].getCriticalRate(), 4, 60, 100, 140);
            GameMidlet.drawNumber(graphics, this.iconImages[6], x + 57, 153 + y + rowH * 2, BattleMap.units[charIdx].getHitRate(), 4, 60, 100, 140);
        }
        else {
            // this class has no values here, so placeholder marks are drawn instead
            GameMidlet.drawClippedFrame(graphics, this.iconImages[6], x + 50, 153 + y, 6, 9, 12, 0, 0, VIEW_WIDTH, VIEW_HEIGHT);
            GameMidlet.drawClippedFrame(graphics, this.iconImages[6], x + 57, 153 + y, 6, 9, 12, 0, 0, VIEW_WIDTH, VIEW_HEIGHT);
            GameMidlet.drawClippedFrame(graphics, this.iconImages[6], x + 50, 153 + y + rowH, 6, 9, 12, 0, 0, VIEW_WIDTH, VIEW_HEIGHT);
            GameMidlet.drawClippedFrame(graphics, this.iconImages[6], x + 57, 153 + y + rowH, 6, 9, 12, 0, 0, VIEW_WIDTH, VIEW_HEIGHT);
            GameMidlet.drawClippedFrame(graphics, this.iconImages[6], x + 50, 153 + y + rowH * 2, 6, 9, 12, 0, 0, VIEW_WIDTH, VIEW_HEIGHT);
            GameMidlet.drawClippedFrame(graphics, this.iconImages[6], x + 57, 153 + y + rowH * 2, 6, 9, 12, 0, 0, VIEW_WIDTH, VIEW_HEIGHT);
        }
        GameMidlet.drawNumber(graphics, this.iconImages[6], x + 57, 153 + y + rowH * 3, BattleMap.units[charIdx].getSpeed(), 4, 60, 100, 140);
        GameMidlet.drawNumber(graphics, this.iconImages[6], x + 57, 153 + y + rowH * 4, BattleMap.units[charIdx].getDefense(), 4, 60, 100, 140);
        GameMidlet.drawNumber(graphics, this.iconImages[6], x + 57, 153 + y + rowH * 5, BattleMap.units[charIdx].getMagicDefense(), 4, 60, 100, 140);
        // These four classes show the pair 1, separator, 2 in place of attackRange.
        if (BattleMap.units[charIdx].job == 2 || BattleMap.units[charIdx].job == 5 || BattleMap.units[charIdx].job == 10 || BattleMap.units[charIdx].job == 13) {
            // these classes show a range from 1 to 2
            GameMidlet.drawNumber(graphics, this.iconImages[6], x + 43, 153 + y + rowH * 6, 1, 4, 60, 100, 140);
            GameMidlet.drawFrame(graphics, this.iconImages[6], x + 50, 153 + y + rowH * 6, 6, 9, 13);
            GameMidlet.drawNumber(graphics, this.iconImages[6], x + 57, 153 + y + rowH * 6, 2, 4, 60, 100, 140);
        }
        else {
            GameMidlet.drawNumber(graphics, this.iconImages[6], x + 57, 153 + y + rowH * 6, BattleMap.units[charIdx].attackRange, 4, 60, 100, 140);
        }
        // slide the panel in or out
        if (this.firstTab) {
            // Steps of 15 land exactly on 0 and -150 only if the offset starts on a multiple of
            // 15. From -140, for example, it ends at 10.
            if (this.scrollOffset < 0) {
                this.scrollOffset += 15;
            }
        }
        else if (this.scrollOffset > -150) {
            this.scrollOffset -= 15;
        }
        // Restore the full-screen clip, because the same Graphics is used for drawing after this
        // panel.
        graphics.setClip(0, 0, VIEW_WIDTH, VIEW_HEIGHT);
    }
    
    /**
     * Every icon is a 25 by 13 frame from iconImages[7], clipped to the given rectangle.
     */
    private void drawIcon(final Graphics graphics, final int x, final int y, final int iconFrame, final int clipX, final int clipY, final int clipW, final int clipH) {
        GameMidlet.drawClippedFrame(graphics, this.iconImages[7], x, y, 25, 13, iconFrame, clipX, clipY, clipW, clipH);
    }
    
    /**
     * Three layers are drawn in order: a shadow offset by 2 pixels, a track trackLength * 2 wide, and a
     * fill fillLength * 2 wide. Both widths are doubled, so fillLength equal to trackLength fills the track exactly.
     */
    private void drawBar(final Graphics graphics, final int x, final int y, final int trackLength, final int fillLength) {
        graphics.setColor(5524807);
        graphics.fillRoundRect(x + 2, y + 2, trackLength * 2, 3, 5, 5);
        graphics.setColor(6909348);
        graphics.fillRoundRect(x, y, trackLength * 2, 3, 5, 5);
        graphics.setColor(15592359);
        graphics.fillRoundRect(x, y, fillLength * 2, 3, 5, 5);
    }
    
    /**
     * textBlock picks the text block. Case 0 is a yes/no prompt, and the other cases draw a two-line stat
     * description. Any other value draws nothing, but the color is still set.
     */
    void drawDescription(final Graphics graphics, final byte textBlock) {
        graphics.setColor(GameConstants.COLOR_WHITE);
        switch (textBlock) {
            case 0: {
                graphics.drawString("是\u5426使用", 67, 94, 0);
                graphics.drawString("是", 75, 120, 0);
                graphics.drawString("否", 75, 150, 0);
                break;
            }
            case 1: {
                graphics.drawString("属性说明", 67, 94, 0);
                graphics.drawString("人物攻击能", 64, 115, 0);
                graphics.drawString("力值", 64, 130, 0);
                break;
            }
            // Same text as case 1, plus an empty fourth line.
            case 36: {
                graphics.drawString("属性说明", 67, 94, 0);
                graphics.drawString("人物攻击能", 64, 115, 0);
                graphics.drawString("力值", 64, 130, 0);
                graphics.drawString("", 64, 145, 0);
                break;
            }
            case 37: {
                graphics.drawString("属性说明", 67, 94, 0);
                graphics.drawString("人物防御能", 64, 115, 0);
                graphics.drawString("力值", 64, 130, 0);
                break;
            }
            case 38: {
                graphics.drawString("属性说明", 67, 94, 0);
                graphics.drawString("人物命中能", 64, 115, 0);
                graphics.drawString("力值", 64, 130, 0);
                break;
            }
            case 39: {
                graphics.drawString("属性说明", 67, 94, 0);
                graphics.drawString("人物躲闪能", 64, 115, 0);
                graphics.drawString("力值", 64, 130, 0);
                break;
            }
            case 40: {
                graphics.drawString("属性说明", 67, 94, 0);
                graphics.drawString("人物必杀能", 64, 115, 0);
                graphics.drawString("力值", 64, 130, 0);
                break;
            }
            case 41: {
                graphics.drawString("属性说明", 67, 94, 0);
                graphics.drawString("人物速度能", 64, 115, 0);
                graphics.drawString("力值", 64, 130, 0);
                break;
            }
            case 42: {
                graphics.drawString("属性说明", 67, 94, 0);
                graphics.drawString("人物移动能", 64, 115, 0);
                graphics.drawString("力值", 64, 130, 0);
                break;
            }
        }
    }
    
    void drawCursor(final Graphics graphics) {
        // The cursor alternates images every 6 frames over a 12-frame cycle.
        if (BattleMap.animFrame % 12 > 5) {
            // The -1 test must come first, so that units is never indexed with -1 when no unit is
            // active.
            if (BattleMap.activeUnit == -1 || BattleMap.units[BattleMap.activeUnit].phase != 5 || BattleMap.units[BattleMap.activeUnit].action != 0) {
                // Images 4 and 5 replace 0 and 1 only while the active unit is in phase 5 at
                // action 0.
                graphics.drawImage(this.iconImages[0], BattleMap.cursorBaseX + BattleMap.cursorOffsetX, this.cursorBaseY + BattleMap.cursorOffsetY, 0);
            }
            else {
                graphics.drawImage(this.iconImages[4], BattleMap.cursorBaseX + BattleMap.cursorOffsetX, this.cursorBaseY + BattleMap.cursorOffsetY, 0);
            }
        }
        else if (BattleMap.activeUnit == -1 || BattleMap.units[BattleMap.activeUnit].phase != 5 || BattleMap.units[BattleMap.activeUnit].action != 0) {
            graphics.drawImage(this.iconImages[1], BattleMap.cursorBaseX + BattleMap.cursorOffsetX, this.cursorBaseY + BattleMap.cursorOffsetY, 0);
        }
        else {
            graphics.drawImage(this.iconImages[5], BattleMap.cursorBaseX + BattleMap.cursorOffsetX, this.cursorBaseY + BattleMap.cursorOffsetY, 0);
        }
    }
    
    private void drawTurnBanner(final Graphics graphics) {
        if (BattleMap.turnCounter % 2 == 0) {
            // Even counters are the player's turns and odd ones the enemy's, and each pair makes
            // one round: counters 0 and 1 show round 1, counters 4 and 5 show round 3.
            if (this.drawSlidingBanner(graphics, 0, 62, VIEW_WIDTH, "我方第  " + (BattleMap.turnCounter / 2 + 1) + "  回合", true)) {
                // turnSwitched is cleared only when drawSlidingBanner reports true.
                this.turnSwitched = false;
            }
        }
        else if (this.drawSlidingBanner(graphics, 0, 62, VIEW_WIDTH, "敌方第  " + (BattleMap.turnCounter / 2 + 1) + "  回合", false)) {
            this.turnSwitched = false;
        }
    }
    
    void drawLevelUp(final Graphics graphics, final byte leveledUnit, final byte gainStep) {
        // Icons form two columns at x 34 and 97, with rows 15 pixels apart. Each number is drawn 2
        // pixels below its icon.
        GameMidlet.drawPanel(graphics, 23, 28, 130, 105, MainMenu.panelImage, true);
        this.drawIcon(graphics, 34, 68, 0, 0, 0, VIEW_WIDTH, VIEW_HEIGHT);
        this.drawIcon(graphics, 34, 83, 1, 0, 0, VIEW_WIDTH, VIEW_HEIGHT);
        this.drawIcon(graphics, 34, 98, 3, 0, 0, VIEW_WIDTH, VIEW_HEIGHT);
        this.drawIcon(graphics, 34, 113, 6, 0, 0, VIEW_WIDTH, VIEW_HEIGHT);
        this.drawIcon(graphics, 97, 68, 2, 0, 0, VIEW_WIDTH, VIEW_HEIGHT);
        this.drawIcon(graphics, 97, 83, 4, 0, 0, VIEW_WIDTH, VIEW_HEIGHT);
        this.drawIcon(graphics, 97, 98, 5, 0, 0, VIEW_WIDTH, VIEW_HEIGHT);
        this.drawIcon(graphics, 97, 113, 7, 0, 0, VIEW_WIDTH, VIEW_HEIGHT);
        graphics.setColor(GameConstants.COLOR_WHITE);
        graphics.drawString("等级", (VIEW_WIDTH - GameCanvas.font.stringWidth("等级")) / 2 - 8, 32, 0);
        graphics.setColor(GameConstants.COLOR_WHITE);
        graphics.drawString("升级！", (VIEW_WIDTH - GameCanvas.font.stringWidth("升级！")) / 2 + 5, 51, 0);
        GameMidlet.drawNumber(graphics, this.iconImages[6], 66, 70, BattleMap.units[leveledUnit].maxHp, 0, 0, VIEW_WIDTH, VIEW_HEIGHT);
        GameMidlet.drawNumber(graphics, this.iconImages[6], 66, 85, BattleMap.units[leveledUnit].strength, 0, 0, VIEW_WIDTH, VIEW_HEIGHT);
        GameMidlet.drawNumber(graphics, this.iconImages[6], 66, 100, BattleMap.units[leveledUnit].skill, 0, 0, VIEW_WIDTH, VIEW_HEIGHT);
        GameMidlet.drawNumber(graphics, this.iconImages[6], 66, 115, BattleMap.units[leveledUnit].defense, 0, 0, VIEW_WIDTH, VIEW_HEIGHT);
        GameMidlet.drawNumber(graphics, this.iconImages[6], 129, 70, BattleMap.units[leveledUnit].magic, 0, 0, VIEW_WIDTH, VIEW_HEIGHT);
        GameMidlet.drawNumber(graphics, this.iconImages[6], 129, 85, BattleMap.units[leveledUnit].speed, 0, 0, VIEW_WIDTH, VIEW_HEIGHT);
        GameMidlet.drawNumber(graphics, this.iconImages[6], 129, 100, BattleMap.units[leveledUnit].luck, 0, 0, VIEW_WIDTH, VIEW_HEIGHT);
        GameMidlet.drawNumber(graphics, this.iconImages[6], 129, 115, BattleMap.units[leveledUnit].move, 0, 0, VIEW_WIDTH, VIEW_HEIGHT);
        final int levelX = (VIEW_WIDTH - GameCanvas.font.stringWidth("等级")) / 2;
        // The title above is shifted 8 pixels left of centre, but this x starts from the unshifted
        // centre. That leaves a 16-pixel gap after the title text.
        GameMidlet.drawNumber(graphics, this.iconImages[6], levelX + GameCanvas.font.stringWidth("等级") + 8, 34, BattleMap.units[leveledUnit].level, 0, 0, VIEW_WIDTH, VIEW_HEIGHT);
        // Stat gains are drawn only once gainStep passes 10, and only for gains above zero. Rows follow
        // the stat numbers above: hpGain is maxHp, strengthGain strength, skillGain skill,
        // defenseGain defense, and magicGain, speedGain, luckGain and resistanceGain are magic,
        // speed, luck and move.
        if (gainStep > 10) {
            // The gain icons move 2 pixels up and down every 4 frames. The gain numbers below stay
            // at a fixed height.
            if (BattleMap.animFrame % 8 > 3) {
                if (this.hpGain > 0) {
                    this.drawHudIcon(graphics, 72, 70, 20);
                }
                if (this.strengthGain > 0) {
                    this.drawHudIcon(graphics, 72, 85, 20);
                }
                if (this.skillGain > 0) {
                    this.drawHudIcon(graphics, 72, 100, 20);
                }
                if (this.defenseGain > 0) {
                    this.drawHudIcon(graphics, 72, 115, 20);
                }
                if (this.magicGain > 0) {
                    this.drawHudIcon(graphics, 135, 70, 20);
                }
                if (this.speedGain > 0) {
                    this.drawHudIcon(graphics, 135, 85, 20);
                }
                if (this.luckGain > 0) {
                    this.drawHudIcon(graphics, 135, 100, 20);
                }
                if (this.resistanceGain > 0) {
                    this.drawHudIcon(graphics, 135, 115, 20);
                }
            }
            else {
                if (this.hpGain > 0) {
                    this.drawHudIcon(graphics, 72, 68, 20);
                }
                if (this.strengthGain > 0) {
                    this.drawHudIcon(graphics, 72, 83, 20);
                }
                if (this.skillGain > 0) {
                    this.drawHudIcon(graphics, 72, 98, 20);
                }
                if (this.defenseGain > 0) {
                    this.drawHudIcon(graphics, 72, 113, 20);
                }
                if (this.magicGain > 0) {
                    this.drawHudIcon(graphics, 135, 68, 20);
                }
                if (this.speedGain > 0) {
                    this.drawHudIcon(graphics, 135, 83, 20);
                }
                if (this.luckGain > 0) {
                    this.drawHudIcon(graphics, 135, 98, 20);
                }
                if (this.resistanceGain > 0) {
                    this.drawHudIcon(graphics, 135, 113, 20);
                }
            }
            if (this.hpGain > 0) {
                GameMidlet.drawNumber(graphics, this.iconImages[6], 82, 70, this.hpGain, 0, 0, VIEW_WIDTH, VIEW_HEIGHT);
            }
            if (this.strengthGain > 0) {
                GameMidlet.drawNumber(graphics, this.iconImages[6], 82, 85, this.strengthGain, 0, 0, VIEW_WIDTH, VIEW_HEIGHT);
            }
            if (this.skillGain > 0) {
                GameMidlet.drawNumber(graphics, this.iconImages[6], 82, 100, this.skillGain, 0, 0, VIEW_WIDTH, VIEW_HEIGHT);
            }
            if (this.defenseGain > 0) {
                GameMidlet.drawNumber(graphics, this.iconImages[6], 82, 115, this.defenseGain, 0, 0, VIEW_WIDTH, VIEW_HEIGHT);
            }
            if (this.magicGain > 0) {
                GameMidlet.drawNumber(graphics, this.iconImages[6], 145, 70, this.magicGain, 0, 0, VIEW_WIDTH, VIEW_HEIGHT);
            }
            if (this.speedGain > 0) {
                GameMidlet.drawNumber(graphics, this.iconImages[6], 145, 85, this.speedGain, 0, 0, VIEW_WIDTH, VIEW_HEIGHT);
            }
            if (this.luckGain > 0) {
                GameMidlet.drawNumber(graphics, this.iconImages[6], 145, 100, this.luckGain, 0, 0, VIEW_WIDTH, VIEW_HEIGHT);
            }
            if (this.resistanceGain > 0) {
                GameMidlet.drawNumber(graphics, this.iconImages[6], 145, 115, this.resistanceGain, 0, 0, VIEW_WIDTH, VIEW_HEIGHT);
            }
        }
    }
    
    void drawExpBar(final Graphics graphics, final byte expUnit) {
        final int panelHeight = 30 + GameCanvas.charHeight;
        // The panel is panelHeight = 30 + charHeight pixels tall and placed at (176 - panelHeight) / 2. With
        // charHeight 16, panelHeight is 46 and the top is at 65. It is 118 wide starting at x 29, leaving 29
        // pixels on each side of a 176-pixel screen.
        GameMidlet.drawPanel(graphics, 29, (176 - panelHeight) / 2, 118, panelHeight, MainMenu.panelImage, true);
        graphics.setColor(16250772);
        graphics.drawString("经验", (118 - GameCanvas.font.stringWidth("经验")) / 2 + 29, (176 - panelHeight) / 2 + 9, 0);
        graphics.setColor(5253120);
        graphics.fillRoundRect(37, (176 - panelHeight) / 2 + 18 + GameCanvas.charWidth, 100, 7, 4, 6);
        graphics.setColor(16760371);
        // The fill is exp pixels wide over a 100-pixel track, so exp 100 fills the track. It sits
        // 1 pixel inside the track at the top and bottom.
        graphics.fillRoundRect(37, (176 - panelHeight) / 2 + 19 + GameCanvas.charWidth, BattleMap.units[expUnit].exp, 5, 4, 6);
    }

    /**
     * Draws two sliding stat panels: the top one for the unit at unitIndex, the bottom one for the
     * unit whose index unitMap holds at that unit's targetTileRow/targetTileCol. scrollOffset << 3 is the slide
     * distance in pixels, so each step moves both panels 8 px: the top panel grows downward and
     * the bottom one rises from y 204.
     */
    void drawUnitPanels(Graphics canvas, byte unitIndex) {
        GameMidlet.drawPanel(canvas, 0, 0, 176, (scrollOffset << 3), MainMenu.panelImage, true);
        GameMidlet.drawPanel(canvas, 0, 204 - (scrollOffset << 3), 176, (scrollOffset << 3), MainMenu.panelImage, false);
        canvas.setColor(10053120);
        // The name is drawn twice, 2 px apart, and the second string lands on top, so the first
        // call must stay first.
        canvas.drawString(units[unitIndex].name, 4, (scrollOffset << 3) - 47, 0);
        canvas.setColor(GameConstants.COLOR_WHITE);
        canvas.drawString(units[unitIndex].name, 2, (scrollOffset << 3) - 49, 0);
        drawClassLabel(canvas, units[unitIndex].job, 4, (scrollOffset << 3) - 32);
        drawIcon(canvas, 54, (scrollOffset << 3) - 51, 8, 0, 0, VIEW_WIDTH, VIEW_HEIGHT);
        drawIcon(canvas, 113, (scrollOffset << 3) - 51, 10, 0, 0, VIEW_WIDTH, VIEW_HEIGHT);
        drawIcon(canvas, 54, (scrollOffset << 3) - 35, 6, 0, 0, VIEW_WIDTH, VIEW_HEIGHT);
        drawIcon(canvas, 113, (scrollOffset << 3) - 35, 9, 0, 0, VIEW_WIDTH, VIEW_HEIGHT);
        drawIcon(canvas, 54, (scrollOffset << 3) - 18, 0, 0, 0, VIEW_WIDTH, VIEW_HEIGHT);

        // Skipped for class 6; otherwise shown only when this unit's speed plus its first weapon's speedModifier,
        // minus the opposing unit's speed, is at least 4.
        if (units[unitIndex].job != 6 && (units[unitIndex].speed + units[unitIndex].weaponSlots[0].item.speedModifier - units[unitMap[units[unitIndex].targetTileRow][units[unitIndex].targetTileCol]].speed) >= 4) {

            // animFrame % 8 > 3 switches every 4 ticks, so the marker bobs by 2 px.
            if (animFrame % 8 > 3) {
                GameMidlet.drawClippedFrame(canvas, iconImages[6], 5, (scrollOffset << 3) - 15, 6, 9, 14, 0, 0, VIEW_WIDTH, VIEW_HEIGHT);
                GameMidlet.drawNumber(canvas, iconImages[6], 12, (scrollOffset << 3) - 15, 2, 0, 0, VIEW_WIDTH, VIEW_HEIGHT);
            } else {
                GameMidlet.drawClippedFrame(canvas, iconImages[6], 5, (scrollOffset << 3) - 17, 6, 9, 14, 0, 0, VIEW_WIDTH, VIEW_HEIGHT);
                GameMidlet.drawNumber(canvas, iconImages[6], 12, (scrollOffset << 3) - 17, 2, 0, 0, VIEW_WIDTH, VIEW_HEIGHT);
            }

        }

        // Advantage is tested in both directions, so at most one arrow shows; the bottom panel
        // swaps the arrows.
        if (hasAdvantage(unitIndex, unitMap[units[unitIndex].targetTileRow][units[unitIndex].targetTileCol])) {
            drawArrow(canvas, true, 36, (scrollOffset << 3) - 16);
        } else if (hasAdvantage(unitMap[units[unitIndex].targetTileRow][units[unitIndex].targetTileCol], unitIndex)) {
            drawArrow(canvas, false, 36, (scrollOffset << 3) - 16);
        }

        drawHpNumbers(canvas, unitIndex, 90, (scrollOffset << 3) - 15);

        // applyTerrainBonus runs with a terrain cell before each figure that uses terrainAvoid or terrainDefense.
        // Hit uses the targetTileRow/targetTileCol cell, while defense uses the
        // tileRow/tileCol cell.
        applyTerrainBonus(terrain[units[unitIndex].targetTileRow][units[unitIndex].targetTileCol]);
        GameMidlet.drawNumber(canvas, iconImages[6], 94, (scrollOffset << 3) - 48, getAttackPower(unitIndex, unitMap[units[unitIndex].targetTileRow][units[unitIndex].targetTileCol]), 0, 0, VIEW_WIDTH, VIEW_HEIGHT);

        int hitChance = getHitChance(unitIndex, unitMap[units[unitIndex].targetTileRow][units[unitIndex].targetTileCol]) - terrainAvoid;

        // terrainAvoid can exceed the hit chance; the shown value is clamped at 0 so no negative
        // number is drawn.
        if (hitChance < 0) {
            hitChance = 0;
        }

        GameMidlet.drawNumber(canvas, iconImages[6], 153, (scrollOffset << 3) - 48, hitChance, 0, 0, VIEW_WIDTH, VIEW_HEIGHT);

        applyTerrainBonus(terrain[units[unitIndex].tileRow][units[unitIndex].tileCol]);
        GameMidlet.drawNumber(canvas, iconImages[6], 94, (scrollOffset << 3) - 32, getDefensePower(unitIndex, unitMap[units[unitIndex].targetTileRow][units[unitIndex].targetTileCol]) + terrainDefense, 0, 0, VIEW_WIDTH, VIEW_HEIGHT);
        GameMidlet.drawNumber(canvas, iconImages[6], 153, (scrollOffset << 3) - 32, getCritChance(unitIndex, unitMap[units[unitIndex].targetTileRow][units[unitIndex].targetTileCol]), 0, 0, VIEW_WIDTH, VIEW_HEIGHT);

        canvas.setColor(10053120);
        // The bottom panel repeats the top layout for the opposing unit, with getAttackPower,
        // getHitChance, getDefensePower and getCritChance called with their arguments swapped.
        canvas.drawString(units[unitMap[units[unitIndex].targetTileRow][units[unitIndex].targetTileCol]].name, 4, 234 - (scrollOffset << 3), 0);
        canvas.setColor(GameConstants.COLOR_WHITE);
        canvas.drawString(units[unitMap[units[unitIndex].targetTileRow][units[unitIndex].targetTileCol]].name, 2, 236 - (scrollOffset << 3), 0);
        drawClassLabel(canvas, units[unitMap[units[unitIndex].targetTileRow][units[unitIndex].targetTileCol]].job, 4, 218 - (scrollOffset << 3));
        drawIcon(canvas, 54, 226 - (scrollOffset << 3), 8, 0, 0, VIEW_WIDTH, VIEW_HEIGHT);
        drawIcon(canvas, 113, 226 - (scrollOffset << 3), 10, 0, 0, VIEW_WIDTH, VIEW_HEIGHT);
        drawIcon(canvas, 54, 243 - (scrollOffset << 3), 6, 0, 0, VIEW_WIDTH, VIEW_HEIGHT);
        drawIcon(canvas, 113, 243 - (scrollOffset << 3), 9, 0, 0, VIEW_WIDTH, VIEW_HEIGHT);
        drawIcon(canvas, 54, 209 - (scrollOffset << 3), 0, 0, 0, VIEW_WIDTH, VIEW_HEIGHT);

        if (hasAdvantage(unitMap[units[unitIndex].targetTileRow][units[unitIndex].targetTileCol], unitIndex)) {
            drawArrow(canvas, true, 36, 210 - (scrollOffset << 3));
        } else if (hasAdvantage(unitIndex, unitMap[units[unitIndex].targetTileRow][units[unitIndex].targetTileCol])) {
            drawArrow(canvas, false, 36, 210 - (scrollOffset << 3));
        }

        drawHpNumbers(canvas, unitMap[units[unitIndex].targetTileRow][units[unitIndex].targetTileCol], 90, 212 - (scrollOffset << 3));

        // If the opposing unit can't reach this one, placeholder frames fill both digit positions
        // (x and x-7) of damage, hit and crit. Defense is still drawn.
        if (canReach(unitIndex, unitMap[units[unitIndex].targetTileRow][units[unitIndex].targetTileCol])) {
            GameMidlet.drawNumber(canvas, iconImages[6], 94, 229 - (scrollOffset << 3), getAttackPower(unitMap[units[unitIndex].targetTileRow][units[unitIndex].targetTileCol], unitIndex), 0, 0, VIEW_WIDTH, VIEW_HEIGHT);
            // This uses the tileRow/tileCol cell, so the bottom hit chance goes with that terrain
            // rather than with targetTileRow/targetTileCol.
            applyTerrainBonus(terrain[units[unitIndex].tileRow][units[unitIndex].tileCol]);

            hitChance = getHitChance(unitMap[units[unitIndex].targetTileRow][units[unitIndex].targetTileCol], unitIndex) - terrainAvoid;

            if (hitChance < 0) {
                hitChance = 0;
            }

            GameMidlet.drawNumber(canvas, iconImages[6], 153, 229 - (scrollOffset << 3), hitChance, 0, 0, VIEW_WIDTH, VIEW_HEIGHT);
            GameMidlet.drawNumber(canvas, iconImages[6], 153, 246 - (scrollOffset << 3), getCritChance(unitMap[units[unitIndex].targetTileRow][units[unitIndex].targetTileCol], unitIndex), 0, 0, VIEW_WIDTH, VIEW_HEIGHT);
        } else {
            GameMidlet.drawClippedFrame(canvas, iconImages[6], 94, 229 - (scrollOffset << 3), 6, 9, 12, 0, 0, VIEW_WIDTH, VIEW_HEIGHT);
            GameMidlet.drawClippedFrame(canvas, iconImages[6], 87, 229 - (scrollOffset << 3), 6, 9, 12, 0, 0, VIEW_WIDTH, VIEW_HEIGHT);
            GameMidlet.drawClippedFrame(canvas, iconImages[6], 153, 229 - (scrollOffset << 3), 6, 9, 12, 0, 0, VIEW_WIDTH, VIEW_HEIGHT);
            GameMidlet.drawClippedFrame(canvas, iconImages[6], 146, 229 - (scrollOffset << 3), 6, 9, 12, 0, 0, VIEW_WIDTH, VIEW_HEIGHT);
            GameMidlet.drawClippedFrame(canvas, iconImages[6], 153, 246 - (scrollOffset << 3), 6, 9, 12, 0, 0, VIEW_WIDTH, VIEW_HEIGHT);
            GameMidlet.drawClippedFrame(canvas, iconImages[6], 146, 246 - (scrollOffset << 3), 6, 9, 12, 0, 0, VIEW_WIDTH, VIEW_HEIGHT);
        }

        applyTerrainBonus(terrain[units[unitIndex].targetTileRow][units[unitIndex].targetTileCol]);
        GameMidlet.drawNumber(canvas, iconImages[6], 94, 246 - (scrollOffset << 3), getDefensePower(unitMap[units[unitIndex].targetTileRow][units[unitIndex].targetTileCol], unitIndex) + terrainDefense, 0, 0, VIEW_WIDTH, VIEW_HEIGHT);
    }

    /**
     * facingLeft picks the image; the frame alternates every 3 ticks (animFrame % 6).
     */
    private void drawArrow(Graphics canvas, boolean facingLeft, int x, int y) {
        if (facingLeft) {
            if (animFrame % 6 > 2) {
                GameMidlet.drawFrame(canvas, iconImages[9], x, y, 7, 9, 0);
            } else {
                GameMidlet.drawFrame(canvas, iconImages[9], x, y, 7, 9, 1);
            }
        } else if (animFrame % 6 > 2) {
            GameMidlet.drawFrame(canvas, iconImages[10], x, y, 7, 9, 0);
        } else {
            GameMidlet.drawFrame(canvas, iconImages[10], x, y, 7, 9, 1);
        }
    }

    void drawMenu(Graphics canvas) {
        String str = "";
        // Seven menu rows plus 24 px of padding. With charHeight 12: (12 + 1) * 7 + 24 = 115.
        int menuH = (GameCanvas.charHeight + 1) * 7 + 24;
        // The panel settles a quarter of the free height from the top: (204 - 115) / 4 = 22.
        int y = (204 - menuH) / 4;

        if (menuPage == 2) {
            GameMidlet.drawPanel(canvas, 0, 0, 175, 203, MainMenu.panelImage, true);
        } else {
            // The panel slides in over menuSlideFrame 0..10. With menuH 115 and y 22, its top is 0 -
            // 93 = -93 at frame 0 and 115 - 93 = 22 at frame 10.
            GameMidlet.drawPanel(canvas, (176 - (4 * GameCanvas.charWidth + 40)) / 2, menuSlideFrame * menuH / 10 - (menuH - y), 4 * GameCanvas.charWidth + 40, menuH, MainMenu.panelImage, true);
        }

        // Labels appear only once the slide has finished.
        if (menuSlideFrame == 10) {
            // menuPage picks the sub-screen: 0 main list, 1 sound on/off, 2 scrolling help text, 3
            // save, 4 load, 5 confirm return.
            switch (menuPage) {
                case 0:
                    canvas.setColor(GameConstants.COLOR_WHITE);
                    str = "\u56de\u5408\u7ed3\u675f";
                    canvas.drawString(str, (VIEW_WIDTH - GameCanvas.font.stringWidth(str)) / 2, y + 12, 0);
                    str = "\u8fd4\u56de\u6e38\u620f";
                    canvas.drawString(str, (VIEW_WIDTH - GameCanvas.font.stringWidth(str)) / 2, y + 12 + (GameCanvas.charHeight + 1) * 1, 0);
                    str = "\u97f3\u6548\u8bbe\u7f6e";
                    canvas.drawString(str, (VIEW_WIDTH - GameCanvas.font.stringWidth(str)) / 2, y + 12 + (GameCanvas.charHeight + 1) * 2, 0);
                    str = "\u6e38\u620f\u5e2e\u52a9";
                    canvas.drawString(str, (VIEW_WIDTH - GameCanvas.font.stringWidth(str)) / 2, y + 12 + (GameCanvas.charHeight + 1) * 3, 0);
                    str = "\u4fdd\u5b58\u8fdb\u5ea6";
                    canvas.drawString(str, (VIEW_WIDTH - GameCanvas.font.stringWidth(str)) / 2, y + 12 + (GameCanvas.charHeight + 1) * 4, 0);
                    str = "\u8bfb\u53d6\u8fdb\u5ea6";
                    canvas.drawString(str, (VIEW_WIDTH - GameCanvas.font.stringWidth(str)) / 2, y + 12 + (GameCanvas.charHeight + 1) * 5, 0);
                    str = "\u8fd4\u56de\u83dc\u5355";
                    canvas.drawString(str, (VIEW_WIDTH - GameCanvas.font.stringWidth(str)) / 2, y + 12 + (GameCanvas.charHeight + 1) * 6, 0);

                    if (animFrame % 8 < 4) {
                        // The cursor's x comes from the width of the last label drawn, so it lines
                        // up with the others only while all labels have the same width. Its row is
                        // cursor * (charHeight + 1).
                        drawHudIcon(canvas, (VIEW_WIDTH - GameCanvas.font.stringWidth(str)) / 2 - 15, y + 12 + (GameCanvas.charHeight + 1) * cursor, 9);
                    } else {
                        drawHudIcon(canvas, (VIEW_WIDTH - GameCanvas.font.stringWidth(str)) / 2 - 16, y + 12 + (GameCanvas.charHeight + 1) * cursor, 9);
                    }
                    break;
                case 1:
                    canvas.setColor(GameConstants.COLOR_WHITE);
                    str = "\u97f3\u6548\u8bbe\u7f6e";
                    canvas.drawString(str, (VIEW_WIDTH - GameCanvas.font.stringWidth(str)) / 2, menuH / 4 + y - GameCanvas.charHeight / 2, 0);
                    str = "开";
                    canvas.drawString(str, (VIEW_WIDTH - GameCanvas.font.stringWidth(str)) / 2, menuH / 2 + y - GameCanvas.charHeight / 2, 0);
                    str = "关";
                    canvas.drawString(str, (VIEW_WIDTH - GameCanvas.font.stringWidth(str)) / 2, menuH / 4 * 3 + y - GameCanvas.charHeight / 2, 0);
                    if (animFrame % 8 < 4) {
                        // Rows sit at quarters of menuH: the title at 1/4, options at 2/4 and 3/4.
                        // So cursor 0 selects the first option and cursor 1 the second.
                        drawHudIcon(canvas, (VIEW_WIDTH - GameCanvas.font.stringWidth(str)) / 2 - 15, menuH / 4 * (cursor + 2) + y - GameCanvas.charHeight / 2, 9);
                    } else {
                        drawHudIcon(canvas, (VIEW_WIDTH - GameCanvas.font.stringWidth(str)) / 2 - 16, menuH / 4 * (cursor + 2) + y - GameCanvas.charHeight / 2, 9);
                    }
                    break;
                case 2:
                    // Clipped so the text cannot draw over the frame; the full clip is restored
                    // after the loop.
                    canvas.setClip(5, 5, 166, 194);

                    if (MainMenu.lines != null) {
                        canvas.setColor(GameConstants.COLOR_WHITE);
                        int lineY = 20;

                        // Shows up to 10 lines starting at listIndex, and stops early at the end
                        // of the list.
                        for (int j = 0; j < 10 && listIndex + j < MainMenu.lines.size(); j++) {
                            canvas.drawString((String) MainMenu.lines.elementAt(listIndex + j), 18, lineY, 0);
                            lineY += GameCanvas.charHeight + 2;
                        }

                    }

                    canvas.setClip(0, 0, VIEW_WIDTH, VIEW_HEIGHT);

                    if (animFrame % 6 < 3) {
                        drawHudIcon(canvas, 82, 1, 3);
                        drawHudIcon(canvas, 82, 192, 4);
                    } else {
                        drawHudIcon(canvas, 82, 2, 3);
                        drawHudIcon(canvas, 82, 191, 4);
                    }

                    GameMidlet.drawFrame(canvas, MainMenu.scrollArrow, 0, VIEW_HEIGHT - MainMenu.scrollArrow.getHeight(), 10, 8, 1);
                    GameMidlet.drawFrame(canvas, MainMenu.scrollArrow, 166, VIEW_HEIGHT - MainMenu.scrollArrow.getHeight(), 10, 8, 0);
                    break;
                case 3:
                    drawSaveLoadScreen(canvas, false);
                    break;
                case 4:
                    drawSaveLoadScreen(canvas, true);
                    break;
                case 5:
                    canvas.setColor(GameConstants.COLOR_WHITE);
                    str = "返回菜单";
                    canvas.drawString(str, (VIEW_WIDTH - GameCanvas.font.stringWidth(str)) / 2, menuH / 4 + y - GameCanvas.charHeight / 2, 0);
                    str = "是";
                    canvas.drawString(str, (VIEW_WIDTH - GameCanvas.font.stringWidth(str)) / 2, menuH / 2 + y - GameCanvas.charHeight / 2, 0);
                    str = "否";
                    canvas.drawString(str, (VIEW_WIDTH - GameCanvas.font.stringWidth(str)) / 2, menuH / 4 * 3 + y - GameCanvas.charHeight / 2, 0);
                    if (animFrame % 8 < 4) {
                        drawHudIcon(canvas, (VIEW_WIDTH - GameCanvas.font.stringWidth(str)) / 2 - 15, menuH / 4 * (cursor + 2) + y - GameCanvas.charHeight / 2, 9);
                    } else {
                        drawHudIcon(canvas, (VIEW_WIDTH - GameCanvas.font.stringWidth(str)) / 2 - 16, menuH / 4 * (cursor + 2) + y - GameCanvas.charHeight / 2, 9);
                    }
                    break;
            }
        }

        // The banner stays pending until drawSlidingBanner reports that it has finished.
        if (messagePending) {

            if (drawSlidingBanner(canvas, 0, 68, VIEW_WIDTH, message, true)) {
                messagePending = false;
            }

        }
    }

    /**
     * Four slots share the 174 px below the 30 px header. Each slot is 174 / 4 = 43 px in integer
     * math, giving tops at 30, 73, 117 and 160.
     */
    void drawSaveLoadScreen(Graphics graphics, boolean isLoad) {
        String str = "";
        graphics.setColor(GameConstants.COLOR_NAVY);
        graphics.fillRect(0, 0, VIEW_WIDTH, VIEW_HEIGHT);
        GameMidlet.drawPanel(graphics, 0, 0, 175, 30, MainMenu.panelImage, true);
        graphics.setColor(16250772);
        str = "读取记录";

        if (!isLoad) {
            str = "保存记录";
        }

        graphics.drawString(str, (VIEW_WIDTH - GameCanvas.font.stringWidth(str)) >> 1, (30 - GameCanvas.charHeight) >> 1, 0);
        byte i = 0;

        while (i <= 3) {
            if (i == cursor) {
                // The selected slot shows a short loading animation before its contents appear
                if (loadingBoxFrames < 6) {
                    loadingBoxFrames++;
                }

                if (loadingBoxFrames < 6) {
                    GameMidlet.drawBox(graphics, 22, 30 + i * 174 / 4 + 4, 132, 34, false);
                    graphics.setColor(GameConstants.COLOR_WHITE);
                    str = "读取中...";
                    graphics.drawString(str, (VIEW_WIDTH - GameCanvas.font.stringWidth(str)) >> 1, 30 + i * 174 / 4 + (43 - GameCanvas.charHeight) / 2, 0);
                } else {
                    GameMidlet.drawBox(graphics, 0, 30 + cursor * 174 / 4, 175, 43, true);

                    // -1 in slotChapters marks an empty slot.
                    if (game.slotChapters[cursor] == -1) {
                        graphics.setColor(GameConstants.COLOR_WHITE);
                        str = "空";
                        graphics.drawString(str, (VIEW_WIDTH - GameCanvas.font.stringWidth(str)) >> 1, 30 + cursor * 174 / 4 + (43 - GameCanvas.charHeight) / 2, 0);
                    } else {
                        graphics.setColor(GameConstants.COLOR_WHITE);
                        // Two stored steps make one shown number, counted from 1: slotTurnCounters 0 or 1
                        // shows 1, and 5 shows 3.
                        str = "第 " + (game.slotTurnCounters[cursor] / 2 + 1) + " 回合";
                        graphics.drawString(str, (VIEW_WIDTH - GameCanvas.font.stringWidth(str)) >> 1, 30 + cursor * 174 / 4 + 21 + (21 - GameCanvas.charHeight) / 2, 0);
                        str = MainMenu.chapterTitle(game.slotChapters[cursor]);
                        graphics.drawString(str, (VIEW_WIDTH - GameCanvas.font.stringWidth(str)) >> 1, 30 + cursor * 174 / 4 + 1 + (21 - GameCanvas.charHeight) / 2, 0);
                    }

                    if (animFrame % 8 < 4) {
                        drawHudIcon(graphics, (VIEW_WIDTH - GameCanvas.font.stringWidth(str)) / 2 - 24, 30 + cursor * 174 / 4 + 15, 9);
                    } else {
                        drawHudIcon(graphics, (VIEW_WIDTH - GameCanvas.font.stringWidth(str)) / 2 - 22, 30 + cursor * 174 / 4 + 15, 9);
                    }
                }
            } else {
                GameMidlet.drawBox(graphics, 44, 30 + i * 174 / 4 + 9, 88, 25, false);
                graphics.setColor(GameConstants.COLOR_WHITE);
                str = "记录 " + (i + 1);
                graphics.drawString(str, (VIEW_WIDTH - GameCanvas.font.stringWidth(str)) >> 1, 30 + i * 174 / 4 + (43 - GameCanvas.charHeight) / 2, 0);
            }

            i++;
        }

        GameMidlet.drawFrame(graphics, MainMenu.scrollArrow, 0, VIEW_HEIGHT - MainMenu.scrollArrow.getHeight(), 10, 8, 1);
        GameMidlet.drawFrame(graphics, MainMenu.scrollArrow, 166, VIEW_HEIGHT - MainMenu.scrollArrow.getHeight(), 10, 8, 0);
    }

    /**
     * Draws effectImages[3..5] for currentStep - startStep = 0..2 and nothing outside that window. For
     * example, with startStep 12 the image shows during phases 12 to 14.
     */
    void drawPhaseImage(Graphics graphics, int x, int y, byte currentStep, byte startStep) {

        if (currentStep - startStep < 0 || currentStep - startStep > 2) {
            return;
        }

        graphics.drawImage(effectImages[3 + currentStep - startStep], x, y, 0);
    }

    /**
     * Frames advance every two steps (0-1 → 0, 2-3 → 1, 4-5 → 2, 6 → 3), and the marker rises 1 px
     * per step. It is drawn only while the difference is 0..6, so the default case is never drawn.
     */
    void drawRangeMarker(Graphics graphics, int x, int y, byte currentStep, byte startStep) {
        byte frame = 0;

        switch (currentStep - startStep) {
            case 0:
            case 1:
                frame = 0;
                break;

            case 2:
            case 3:
                frame = 1;
                break;

            case 4:
            case 5:
                frame = 2;
                break;

            case 6:
                frame = 3;
                break;

           default:
                frame = 3;
                break;
        }

        if (currentStep - startStep < 0 || currentStep - startStep > 6) {
            return;
        }

        GameMidlet.drawFrame(graphics, effectImages[2], x, y - (currentStep - startStep), 15, 13, frame);
    }

    /**
     * During phases 12..19 the attacking unit is drawn with variant 2 and frame + 2, slightly
     * offset. Otherwise a defeated unit shows only the phase image (from phase 20) and the
     * marker (from phase 22). A living unit alternates poses 0 and 1 every 4 ticks, with the
     * image from phase 12 and the marker from phase 16.
     */
    void drawLeftUnit(Graphics graphics, byte unitIndex, boolean isAttacker, byte phase) {

        if (isAttacker && phase > 11 && phase < 20) {
            drawPiece(graphics, units[unitIndex].job, (byte) 2, units[unitIndex].appearance, (byte) (units[unitIndex].frame + 2), 17, 97);
        } else if (units[unitIndex].hp == 0) {
            drawPhaseImage(graphics, 20, 95, phase, (byte) 20);
            drawRangeMarker(graphics, 20, 100, phase, (byte) 22);
        } else {
            if (animFrame % 8 > 3) {
                drawPiece(graphics, units[unitIndex].job, (byte) 0, units[unitIndex].appearance, units[unitIndex].frame, 20, 100);
            } else {
                drawPiece(graphics, units[unitIndex].job, (byte) 1, units[unitIndex].appearance, units[unitIndex].frame, 20, 100);
            }

            drawPhaseImage(graphics, 20, 95, phase, (byte) 12);
            drawRangeMarker(graphics, 20, 105, phase, (byte) 16);
        }
    }

    /**
     * Mirror of drawLeftUnit for the right side, drawn at x 125 to 135.
     */
    void drawRightUnit(Graphics graphics, byte unitIndex, boolean isDefender, byte phase) {

        if (isDefender && phase > 11 && phase < 20) {
            drawPiece(graphics, units[unitIndex].job, (byte) 2, units[unitIndex].appearance, (byte) (units[unitIndex].frame + 2), 133, 97);
        } else if (units[unitIndex].hp == 0) {
            drawPhaseImage(graphics, 125, 95, phase, (byte) 20);
            drawRangeMarker(graphics, 135, 100, phase, (byte) 22);
        } else {
            if (animFrame % 8 > 3) {
                drawPiece(graphics, units[unitIndex].job, (byte) 0, units[unitIndex].appearance, units[unitIndex].frame, 130, 100);
            } else {
                drawPiece(graphics, units[unitIndex].job, (byte) 1, units[unitIndex].appearance, units[unitIndex].frame, 130, 100);
            }

            drawPhaseImage(graphics, 125, 95, phase, (byte) 12);
            drawRangeMarker(graphics, 135, 105, phase, (byte) 16);
        }
    }

    /**
     * side 0 draws at x 20 and side 1 at x 130. Only threat - offset = 0..2 draws anything.
     */
    void drawStatusIcon(Graphics graphics, byte side, byte offset, byte threat) {
        switch (threat - offset) {
            case 0:
                graphics.drawImage(effectImages[3], 20 + side * 110, 95, 0);
                break;
            case 1:
                graphics.drawImage(effectImages[4], 20 + side * 110, 95, 0);
                break;
            case 2:
                graphics.drawImage(effectImages[5], 20 + side * 110, 95, 0);
                break;
        }
    }

    // Each sprite starts its own animation at a different step of the offset
    void drawLevelUpSparkles(Graphics canvas, int x, int y, byte offset) {

        // Each sprite lives for six offset steps (local step 0..5). All sprites share y + 27 -
        // offset * 3, so they rise 3 px per step. Start steps are 0, 1, 3, 4, 5, 6 and 8 to 12, so
        // the last one disappears after offset 17.
        if (offset >= 0 && offset <= 5) {
            drawSparkle(canvas, x + 12, y + 27 - offset * 3, offset);
        }

        if (offset - 1 >= 0 && offset - 1 <= 5) {
            drawSparkle(canvas, x, y + 27 - offset * 3, offset - 1);
        }

        if (offset - 3 >= 0 && offset - 3 <= 5) {
            drawSparkle(canvas, x + 6, y + 27 - offset * 3, offset - 3);
        }

        if (offset - 4 >= 0 && offset - 4 <= 5) {
            drawSparkle(canvas, x + 9, y + 27 - offset * 3, offset - 4);
        }

        if (offset - 5 >= 0 && offset - 5 <= 5) {
            drawSparkle(canvas, x + 3, y + 27 - offset * 3, offset - 5);
        }

        if (offset - 6 >= 0 && offset - 6 <= 5) {
            drawSparkle(canvas, x + 3, y + 27 - offset * 3, offset - 6);
        }

        if (offset - 8 >= 0 && offset - 8 <= 5) {
            drawSparkle(canvas, x + 10, y + 27 - offset * 3, offset - 8);
        }

        if (offset - 9 >= 0 && offset - 9 <= 5) {
            drawSparkle(canvas, x + 2, y + 27 - offset * 3, offset - 9);
        }

        if (offset - 10 >= 0 && offset - 10 <= 5) {
            drawSparkle(canvas, x + 9, y + 27 - offset * 3, offset - 10);
        }

        if (offset - 11 >= 0 && offset - 11 <= 5) {
            drawSparkle(canvas, x + 8, y + 27 - offset * 3, offset - 11);
        }

        if (offset - 12 >= 0 && offset - 12 <= 5) {
            drawSparkle(canvas, x + 5, y + 27 - offset * 3, offset - 12);
        }
    }

   /**
    * Up to three icons are drawn from windows of slot that overlap. Each picks one of six frames
    * from slot mod 6 and is shifted 100 pixels per skill. For example, slot 14 falls in all three
    * windows and draws frames 4, 2 and 0.
    */
   void drawSkillIcons(Graphics g, byte skill, byte slot) {
      if(slot>=10&&slot<=16) {
         GameMidlet.drawFrame(g, this.effectImages[0], 15+100*skill, 90, 20, 20, (slot+2)%6);
      }

      if(slot>=12&&slot<=18) {
         GameMidlet.drawFrame(g, this.effectImages[0], 35+100*skill, 110, 20, 20, slot%6);
      }

      if(slot>=14) {
         GameMidlet.drawFrame(g, this.effectImages[0], 30+100*skill, 100, 20, 20, (slot-2)%6);
      }

   }

   /**
    * Draws only when idx-base is in 0..5, which is the number of frames in the strip. Other values
    * draw nothing.
    */
   void drawIconAt(Graphics g, int x, int y, byte idx, byte base) {
      if(idx-base>=0&&idx-base<=5) {
         GameMidlet.drawFrame(g, this.effectImages[0], x, y, 20, 20, idx-base);
      }

   }

   void drawStatusMenu(Graphics g, byte menuUnit) {
      int menuWidth = 30+2*GameCanvas.charWidth;
      int menuHeight = 10+3*(GameCanvas.charHeight+2);
      int menuY = 20;
      // scrollOffset slides the panel in elevenths of its width. At 0 it sits at x=5, and at 11 it
      // sits at x=5+menuWidth.
      int menuX = 5+this.scrollOffset*menuWidth/11;
      // Panel style depends on whether menuUnit is within the player units (0..lastPlayerIndex).
      if(menuUnit<=lastPlayerIndex) {
         GameMidlet.drawPanel(g, menuX, menuY, menuWidth, menuHeight, MainMenu.panelImage, true);
      } else {
         GameMidlet.drawPanel(g, menuX, menuY, menuWidth, menuHeight, MainMenu.panelImage, false);
      }

      // The selected entry is drawn twice: a shadow at (+16,+7), then the main text 2 pixels up
      // and left of it. Unselected entries are drawn once at the shadow position.
      if(cursorIndex==0) {
         g.setColor(10053120);
         g.drawString("\u72b6\u6001", 16+menuX, menuY+7, 0);
         g.setColor(GameConstants.COLOR_WHITE);
         g.drawString("\u72b6\u6001", 14+menuX, menuY+5, 0);
      } else {
         g.setColor(GameConstants.COLOR_WHITE);
         g.drawString("\u72b6\u6001", 16+menuX, menuY+7, 0);
      }

      if(cursorIndex==1) {
         g.setColor(10053120);
         g.drawString("\u9053\u5177", 16+menuX, menuY+7+(GameCanvas.charHeight+2), 0);
         g.setColor(GameConstants.COLOR_WHITE);
         g.drawString("\u9053\u5177", 14+menuX, menuY+5+(GameCanvas.charHeight+2), 0);
      } else {
         g.setColor(GameConstants.COLOR_WHITE);
         g.drawString("\u9053\u5177", 16+menuX, menuY+7+(GameCanvas.charHeight+2), 0);
      }

      if(cursorIndex==2) {
         g.setColor(10053120);
         g.drawString("\u8fd4\u56de", 16+menuX, menuY+7+2*(GameCanvas.charHeight+2), 0);
         g.setColor(GameConstants.COLOR_WHITE);
         g.drawString("\u8fd4\u56de", 14+menuX, menuY+5+2*(GameCanvas.charHeight+2), 0);
      } else {
         g.setColor(GameConstants.COLOR_WHITE);
         g.drawString("\u8fd4\u56de", 16+menuX, menuY+7+2*(GameCanvas.charHeight+2), 0);
      }

      // The cursor icon alternates between two x positions every 3 frames of cursorFrame, so it
      // nudges 2 pixels back and forth.
      if(cursorFrame%6<3) {
         drawHudIcon(g, menuX, menuY+7+cursorIndex*(GameCanvas.charHeight+2), 9);
      } else {
         drawHudIcon(g, 2+menuX, menuY+7+cursorIndex*(GameCanvas.charHeight+2), 9);
      }

      // The arrows sit at the bottom corners of a 176x204 screen. 166 is 176 minus the 10-pixel
      // arrow frame width.
      GameMidlet.drawFrame(g, MainMenu.scrollArrow, 0, VIEW_HEIGHT - MainMenu.scrollArrow.getHeight(), 10, 8, 1);
      GameMidlet.drawFrame(g, MainMenu.scrollArrow, 166, VIEW_HEIGHT - MainMenu.scrollArrow.getHeight(), 10, 8, 0);
   }

   void drawCommandMenu(Graphics g, byte activeJob) {
      int menuWidth = 30+2*GameCanvas.charWidth;
      // The panel is sized for six rows, each charHeight+2 high, plus 10 pixels of padding.
      int menuHeight = 10+6*(GameCanvas.charHeight+2);
      int menuY = 13;
      int menuX = 5+this.scrollOffset*menuWidth/11;
      // The panel style alternates with turn parity.
      if(turnCounter%2==0) {
         GameMidlet.drawPanel(g, menuX, menuY, menuWidth, menuHeight, MainMenu.panelImage, true);
      } else {
         GameMidlet.drawPanel(g, menuX, menuY, menuWidth, menuHeight, MainMenu.panelImage, false);
      }

      int firstRowColor;
      if(this.canAct) {
         firstRowColor = GameConstants.COLOR_WHITE;
      } else {
         firstRowColor = 7960953;
      }

      // firstRowColor only reaches the first entry when it is unselected. Every later row sets its own
      // colour before drawing, so canAct does not grey them.
      g.setColor(firstRowColor);
      String firstRowLabel;
      // Class 6 shows a different label in the first row. The row position and highlight are the
      // same as for other classes.
      if(this.units[this.activeUnit].job==6) {
         firstRowLabel = "\u6cbb\u7597";
         if(cursorIndex==0) {
            g.setColor(10053120);
            g.drawString(firstRowLabel, 16+menuX, menuY+7, 0);
            g.setColor(GameConstants.COLOR_WHITE);
            g.drawString(firstRowLabel, 14+menuX, menuY+5, 0);
         } else {
            g.drawString(firstRowLabel, 16+menuX, menuY+7, 0);
         }
      } else {
         firstRowLabel = "\u653b\u51fb";
         if(cursorIndex==0) {
            g.setColor(10053120);
            g.drawString(firstRowLabel, 16+menuX, menuY+7, 0);
            g.setColor(GameConstants.COLOR_WHITE);
            g.drawString(firstRowLabel, 14+menuX, menuY+5, 0);
         } else {
            g.drawString(firstRowLabel, 16+menuX, menuY+7, 0);
         }
      }

      if(cursorIndex==1) {
         g.setColor(10053120);
         g.drawString("\u72b6\u6001", 16+menuX, menuY+7+(GameCanvas.charHeight+2), 0);
         g.setColor(GameConstants.COLOR_WHITE);
         g.drawString("\u72b6\u6001", 14+menuX, menuY+5+(GameCanvas.charHeight+2), 0);
      } else {
         g.setColor(GameConstants.COLOR_WHITE);
         g.drawString("\u72b6\u6001", 16+menuX, menuY+7+(GameCanvas.charHeight+2), 0);
      }

      if(cursorIndex==2) {
         g.setColor(10053120);
         g.drawString("\u9053\u5177", 16+menuX, menuY+7+2*(GameCanvas.charHeight+2), 0);
         g.setColor(GameConstants.COLOR_WHITE);
         g.drawString("\u9053\u5177", 14+menuX, menuY+5+2*(GameCanvas.charHeight+2), 0);
      } else {
         g.setColor(GameConstants.COLOR_WHITE);
         g.drawString("\u9053\u5177", 16+menuX, menuY+7+2*(GameCanvas.charHeight+2), 0);
      }

      if(cursorIndex==3) {
         g.setColor(10053120);
         g.drawString("\u5546\u5e97", 16+menuX, menuY+7+3*(GameCanvas.charHeight+2), 0);
         g.setColor(GameConstants.COLOR_WHITE);
         g.drawString("\u5546\u5e97", 14+menuX, menuY+5+3*(GameCanvas.charHeight+2), 0);
      } else {
         g.setColor(GameConstants.COLOR_WHITE);
         g.drawString("\u5546\u5e97", 16+menuX, menuY+7+3*(GameCanvas.charHeight+2), 0);
      }

      if(cursorIndex==4) {
         g.setColor(10053120);
         g.drawString("\u4ed3\u5e93", 16+menuX, menuY+7+4*(GameCanvas.charHeight+2), 0);
         g.setColor(GameConstants.COLOR_WHITE);
         g.drawString("\u4ed3\u5e93", 14+menuX, menuY+5+4*(GameCanvas.charHeight+2), 0);
      } else {
         g.setColor(GameConstants.COLOR_WHITE);
         g.drawString("\u4ed3\u5e93", 16+menuX, menuY+7+4*(GameCanvas.charHeight+2), 0);
      }

      if(cursorIndex==5) {
         g.setColor(10053120);
         g.drawString("\u5f85\u673a", 16+menuX, menuY+7+5*(GameCanvas.charHeight+2), 0);
         g.setColor(GameConstants.COLOR_WHITE);
         g.drawString("\u5f85\u673a", 14+menuX, menuY+5+5*(GameCanvas.charHeight+2), 0);
      } else {
         g.setColor(GameConstants.COLOR_WHITE);
         g.drawString("\u5f85\u673a", 16+menuX, menuY+7+5*(GameCanvas.charHeight+2), 0);
      }

      if(cursorFrame%6<3) {
         drawHudIcon(g, menuX, menuY+7+cursorIndex*(GameCanvas.charHeight+2), 9);
      } else {
         drawHudIcon(g, 2+menuX, menuY+7+cursorIndex*(GameCanvas.charHeight+2), 9);
      }

      GameMidlet.drawFrame(g, MainMenu.scrollArrow, 0, VIEW_HEIGHT - MainMenu.scrollArrow.getHeight(), 10, 8, 1);
      GameMidlet.drawFrame(g, MainMenu.scrollArrow, 166, VIEW_HEIGHT - MainMenu.scrollArrow.getHeight(), 10, 8, 0);
   }

   /**
    * Everything here is drawn at fixed
    * positions in the bottom strip of the screen.
    */
   void drawUnitDetails(Graphics g, byte detailUnit) {
      g.setColor(10053120);
      g.drawString(this.units[detailUnit].name, 44, 172, 0);
      g.setColor(GameConstants.COLOR_WHITE);
      g.drawString(this.units[detailUnit].name, 42, 170, 0);
      drawClassLabel(g, this.units[detailUnit].job, 93, 171);
      drawIcon(g, 42, 187, 0, 0, 0, VIEW_WIDTH, VIEW_HEIGHT);
      drawHpNumbers(g, detailUnit, 82, 189);
      drawHudIcon(g, 132, 188, 7);
      GameMidlet.drawNumber(g, this.iconImages[6], 154, 189, this.units[detailUnit].level, 0, 0, VIEW_WIDTH, VIEW_HEIGHT);
      drawHeadFrame(g, 16, 179, this.units[detailUnit].appearance);
   }

   /**
    * Bars are drawn at one pixel per point, in two strips: up to 40 at x, and the rest at x+40.
    * For example, maxValue 55 draws 40 pixels and then 15 pixels. The fill is drawn the same way
    * on top of the background bar. A currentValue of 0 or below draws no fill.
    */
   void drawStatsAt(Graphics g, byte currentValue, byte maxValue, int x, int y) {
      if(maxValue<=40) {
         GameMidlet.drawFrame(g, this.iconImages[12], x, y, maxValue, 6, 0);
      } else {
         GameMidlet.drawFrame(g, this.iconImages[12], x, y, 40, 6, 0);
         GameMidlet.drawFrame(g, this.iconImages[12], x+40, y, maxValue-40, 6, 0);
      }

      if(currentValue<=40) {
         if(currentValue>0) {
            GameMidlet.drawFrame(g, this.iconImages[11], x, y, currentValue, 6, 0);
         }
      } else {
         GameMidlet.drawFrame(g, this.iconImages[11], x, y, 40, 6, 0);
         GameMidlet.drawFrame(g, this.iconImages[11], x+40, y, currentValue-40, 6, 0);
      }

   }

   /**
    * Only classes 0..14 get a label, and any other value draws nothing. Classes 8, 9, 10 and 12
    * reuse the labels of 0, 1, 2 and 4.
    */
   void drawClassLabel(Graphics g, byte unitClass, int xPos, int yPos) {
      g.setColor(16776960);
      switch(unitClass) {
      case 0:
         g.drawString("\u6218\u58eb", xPos, yPos, 0);
         break;
      case 1:
         g.drawString("\u5f13\u7bad\u624b", xPos, yPos, 0);
         break;
      case 2:
         g.drawString("\u9b54\u6cd5\u5e08", xPos, yPos, 0);
         break;
      case 3:
         g.drawString("\u5723\u6218\u58eb", xPos, yPos, 0);
         break;
      case 4:
         g.drawString("\u72c2\u6218\u58eb", xPos, yPos, 0);
         break;
      case 5:
         g.drawString("\u9b54\u5bfc\u5e08", xPos, yPos, 0);
         break;
      case 6:
         g.drawString("\u4fee\u5973", xPos, yPos, 0);
         break;
      case 7:
         g.drawString("\u795e\u7bad\u624b", xPos, yPos, 0);
         break;
      case 8:
         g.drawString("\u6218\u58eb", xPos, yPos, 0);
         break;
      case 9:
         g.drawString("\u5f13\u7bad\u624b", xPos, yPos, 0);
         break;
      case 10:
         g.drawString("\u9b54\u6cd5\u5e08", xPos, yPos, 0);
         break;
      case 11:
         g.drawString("\u9a91\u58eb", xPos, yPos, 0);
         break;
      case 12:
         g.drawString("\u72c2\u6218\u58eb", xPos, yPos, 0);
         break;
      case 13:
         g.drawString("\u9ed1\u6cd5\u5e08", xPos, yPos, 0);
         break;
      case 14:
         g.drawString("\u72d9\u51fb\u624b", xPos, yPos, 0);
      }

   }

   void drawUnitCard(Graphics g, byte unitIdx, boolean flip) {
      // Indices up to and including lastPlayerIndex use one fill colour, and all later units use the
      // other.
      if(unitIdx>lastPlayerIndex) {
         g.setColor(11016730);
      } else {
         g.setColor(2249633);
      }

      // The card sits 25 pixels below the unit's tile when flipped and 35 pixels above it
      // otherwise.
      int flipOffset = flip?25:-35;
      g.fillRect(screenX(this.units[unitIdx].tileCol)-10, screenY(this.units[unitIdx].tileRow)+flipOffset, 40, 22);
      drawHpNumbers(g, unitIdx, screenX(this.units[unitIdx].tileCol), screenY(this.units[unitIdx].tileRow)+flipOffset+2);
      g.setColor(2312057);
      g.fillRoundRect(screenX(this.units[unitIdx].tileCol)-8, screenY(this.units[unitIdx].tileRow)+15+flipOffset, 35, 4, 6, 6);
      g.setColor(16760371);
      // The fill width is 35*hp/maxHp with integer division. For example, hp 7 and maxHp 20 gives
      // 245/20 = 12 pixels. A maxHp of 0 throws ArithmeticException.
      g.fillRoundRect(screenX(this.units[unitIdx].tileCol)-8, screenY(this.units[unitIdx].tileRow)+15+flipOffset, 35*this.units[unitIdx].hp/this.units[unitIdx].maxHp, 4, 6, 6);
   }

   void drawActedUnit(Graphics g, byte unitIdx) {
      this.drawPiece(g, this.units[unitIdx].job, (byte)0, this.units[unitIdx].appearance, this.units[unitIdx].frame, this.screenX(this.units[unitIdx].tileCol), this.screenY(this.units[unitIdx].tileRow));
      // The HUD icon goes 10 pixels below the unit's tile origin.
      drawHudIcon(g, screenX(this.units[unitIdx].tileCol), screenY(this.units[unitIdx].tileRow)+10, 2);
   }

   // draws the unit at its walk origin, shifted by its own walk offset
   void drawWalkingUnit(Graphics g, byte unitIdx) {
      this.drawPiece(g, this.units[unitIdx].job, (byte)0, this.units[unitIdx].appearance, this.units[unitIdx].frame, this.screenX(this.walkOriginCol)+this.units[unitIdx].walkOffsetX, this.screenY(this.walkOriginRow)+this.units[unitIdx].walkOffsetY);
   }

   /**
    * The pose comes from combatStep: below 10 is idle, 20..22 uses pose 3, and any other value uses pose
    * 2. Pose 2 uses a fixed frame per class. Classes 4 and 12 use the unit's own frame in pose 3. A
    * class outside 0..14 draws no piece, but the badge check below still runs.
    */
   void drawUnitAction(Graphics g, byte unitIdx, byte combatStep) {
      switch(this.units[unitIdx].job) {
      case 0:
         if(combatStep==0) {
            this.drawUnitIdle(g, unitIdx);
         } else if(combatStep<10) {
            this.drawUnitIdle(g, unitIdx);
         } else if(combatStep>=20&&combatStep<=22) {
            this.drawPiece(g, (byte)0, (byte)3, this.units[unitIdx].appearance, (byte)0, this.screenX(this.units[unitIdx].tileCol), this.screenY(this.units[unitIdx].tileRow));
         } else {
            this.drawPiece(g, (byte)0, (byte)2, this.units[unitIdx].appearance, (byte)2, this.screenX(this.units[unitIdx].tileCol), this.screenY(this.units[unitIdx].tileRow));
         }
         break;
      case 1:
         if(combatStep<10) {
            this.drawUnitIdle(g, unitIdx);
         } else if(combatStep>=20&&combatStep<=22) {
            this.drawPiece(g, (byte)1, (byte)3, this.units[unitIdx].appearance, (byte)0, this.screenX(this.units[unitIdx].tileCol), this.screenY(this.units[unitIdx].tileRow));
         } else {
            this.drawPiece(g, (byte)1, (byte)2, this.units[unitIdx].appearance, (byte)0, this.screenX(this.units[unitIdx].tileCol), this.screenY(this.units[unitIdx].tileRow));
         }
         break;
      case 2:
         if(combatStep<10) {
            this.drawUnitIdle(g, unitIdx);
         } else if(combatStep>=20&&combatStep<=22) {
            this.drawPiece(g, (byte)2, (byte)3, this.units[unitIdx].appearance, (byte)0, this.screenX(this.units[unitIdx].tileCol), this.screenY(this.units[unitIdx].tileRow));
         } else {
            this.drawPiece(g, (byte)2, (byte)2, this.units[unitIdx].appearance, (byte)0, this.screenX(this.units[unitIdx].tileCol), this.screenY(this.units[unitIdx].tileRow));
         }
         break;
      case 3:
         if(combatStep<10) {
            this.drawUnitIdle(g, unitIdx);
         } else if(combatStep>=20&&combatStep<=22) {
            this.drawPiece(g, (byte)3, (byte)3, this.units[unitIdx].appearance, (byte)0, this.screenX(this.units[unitIdx].tileCol), this.screenY(this.units[unitIdx].tileRow));
         } else {
            this.drawPiece(g, (byte)3, (byte)2, this.units[unitIdx].appearance, (byte)6, this.screenX(this.units[unitIdx].tileCol), this.screenY(this.units[unitIdx].tileRow));
         }
         break;
      case 4:
         if(combatStep<10) {
            this.drawUnitIdle(g, unitIdx);
         } else if(combatStep>=20&&combatStep<=22) {
            this.drawPiece(g, (byte)4, (byte)3, this.units[unitIdx].appearance, this.units[unitIdx].frame, this.screenX(this.units[unitIdx].tileCol), this.screenY(this.units[unitIdx].tileRow));
         } else {
            this.drawPiece(g, (byte)4, (byte)2, this.units[unitIdx].appearance, (byte)2, this.screenX(this.units[unitIdx].tileCol), this.screenY(this.units[unitIdx].tileRow));
         }
         break;
      case 5:
         if(combatStep<10) {
            this.drawUnitIdle(g, unitIdx);
         } else if(combatStep>=20&&combatStep<=22) {
            this.drawPiece(g, (byte)5, (byte)3, this.units[unitIdx].appearance, (byte)0, this.screenX(this.units[unitIdx].tileCol), this.screenY(this.units[unitIdx].tileRow));
         } else {
            this.drawPiece(g, (byte)5, (byte)2, this.units[unitIdx].appearance, (byte)0, this.screenX(this.units[unitIdx].tileCol), this.screenY(this.units[unitIdx].tileRow));
         }
         break;
      case 6:
         if(combatStep<10) {
            this.drawUnitIdle(g, unitIdx);
         } else if(combatStep>=20&&combatStep<=22) {
            this.drawPiece(g, (byte)6, (byte)3, this.units[unitIdx].appearance, (byte)0, this.screenX(this.units[unitIdx].tileCol), this.screenY(this.units[unitIdx].tileRow));
         } else {
            this.drawPiece(g, (byte)6, (byte)2, this.units[unitIdx].appearance, (byte)0, this.screenX(this.units[unitIdx].tileCol), this.screenY(this.units[unitIdx].tileRow));
         }
         break;
      case 7:
         if(combatStep<10) {
            this.drawUnitIdle(g, unitIdx);
         } else if(combatStep>=20&&combatStep<=22) {
            this.drawPiece(g, (byte)7, (byte)3, this.units[unitIdx].appearance, (byte)0, this.screenX(this.units[unitIdx].tileCol), this.screenY(this.units[unitIdx].tileRow));
         } else {
            this.drawPiece(g, (byte)7, (byte)2, this.units[unitIdx].appearance, (byte)0, this.screenX(this.units[unitIdx].tileCol), this.screenY(this.units[unitIdx].tileRow));
         }
         break;
      case 8:
         if(combatStep<10) {
            this.drawUnitIdle(g, unitIdx);
         } else if(combatStep>=20&&combatStep<=22) {
            this.drawPiece(g, (byte)8, (byte)3, this.units[unitIdx].appearance, (byte)0, this.screenX(this.units[unitIdx].tileCol), this.screenY(this.units[unitIdx].tileRow));
         } else {
            this.drawPiece(g, (byte)8, (byte)2, this.units[unitIdx].appearance, (byte)3, this.screenX(this.units[unitIdx].tileCol), this.screenY(this.units[unitIdx].tileRow));
         }
         break;
      case 9:
         if(combatStep<10) {
            this.drawUnitIdle(g, unitIdx);
         } else if(combatStep>=20&&combatStep<=22) {
            this.drawPiece(g, (byte)9, (byte)3, this.units[unitIdx].appearance, (byte)0, this.screenX(this.units[unitIdx].tileCol), this.screenY(this.units[unitIdx].tileRow));
         } else {
            this.drawPiece(g, (byte)9, (byte)2, this.units[unitIdx].appearance, (byte)0, this.screenX(this.units[unitIdx].tileCol), this.screenY(this.units[unitIdx].tileRow));
         }
         break;
      case 10:
         if(combatStep<10) {
            this.drawUnitIdle(g, unitIdx);
         } else if(combatStep>=20&&combatStep<=22) {
            this.drawPiece(g, (byte)10, (byte)3, this.units[unitIdx].appearance, (byte)0, this.screenX(this.units[unitIdx].tileCol), this.screenY(this.units[unitIdx].tileRow));
         } else {
            this.drawPiece(g, (byte)10, (byte)2, this.units[unitIdx].appearance, (byte)0, this.screenX(this.units[unitIdx].tileCol), this.screenY(this.units[unitIdx].tileRow));
         }
         break;
      case 11:
         if(combatStep<10) {
            this.drawUnitIdle(g, unitIdx);
         } else if(combatStep>=20&&combatStep<=22) {
            this.drawPiece(g, (byte)11, (byte)3, this.units[unitIdx].appearance, (byte)0, this.screenX(this.units[unitIdx].tileCol), this.screenY(this.units[unitIdx].tileRow));
         } else {
            this.drawPiece(g, (byte)11, (byte)2, this.units[unitIdx].appearance, (byte)7, this.screenX(this.units[unitIdx].tileCol), this.screenY(this.units[unitIdx].tileRow));
         }
         break;
      case 12:
         if(combatStep<10) {
            this.drawUnitIdle(g, unitIdx);
         } else if(combatStep>=20&&combatStep<=22) {
            this.drawPiece(g, (byte)12, (byte)3, this.units[unitIdx].appearance, this.units[unitIdx].frame, this.screenX(this.units[unitIdx].tileCol), this.screenY(this.units[unitIdx].tileRow));
         } else {
            this.drawPiece(g, (byte)12, (byte)2, this.units[unitIdx].appearance, (byte)3, this.screenX(this.units[unitIdx].tileCol), this.screenY(this.units[unitIdx].tileRow));
         }
         break;
      case 13:
         if(combatStep<10) {
            this.drawUnitIdle(g, unitIdx);
         } else if(combatStep>=20&&combatStep<=22) {
            this.drawPiece(g, (byte)13, (byte)3, this.units[unitIdx].appearance, (byte)0, this.screenX(this.units[unitIdx].tileCol), this.screenY(this.units[unitIdx].tileRow));
         } else {
            this.drawPiece(g, (byte)13, (byte)2, this.units[unitIdx].appearance, (byte)0, this.screenX(this.units[unitIdx].tileCol), this.screenY(this.units[unitIdx].tileRow));
         }
         break;
      case 14:
         if(combatStep<10) {
            this.drawUnitIdle(g, unitIdx);
         } else if(combatStep>=20&&combatStep<=22) {
            this.drawPiece(g, (byte)14, (byte)3, this.units[unitIdx].appearance, (byte)0, this.screenX(this.units[unitIdx].tileCol), this.screenY(this.units[unitIdx].tileRow));
         } else {
            this.drawPiece(g, (byte)14, (byte)2, this.units[unitIdx].appearance, (byte)0, this.screenX(this.units[unitIdx].tileCol), this.screenY(this.units[unitIdx].tileRow));
         }
      }

      // The badge type is the same value as combatStep, and the badge only draws for types 1..3. Those
      // values also take the idle branch above, so a badge only appears over an idle unit.
      if(this.units[unitIdx].status==1) {
         drawUnitBadge(g, unitIdx, combatStep);
      }

   }

   /**
    * Types 1, 2 and 3 draw effectImages 3, 4 and 5, 12 pixels above the tile. Any other type draws
    * nothing.
    */
   void drawUnitBadge(Graphics g, byte unitIdx, byte type) {
      switch(type) {
      case 1:
         g.drawImage(this.effectImages[3], this.screenX(this.units[unitIdx].tileCol), this.screenY(this.units[unitIdx].tileRow)-12, 0);
         break;
      case 2:
         g.drawImage(this.effectImages[4], this.screenX(this.units[unitIdx].tileCol), this.screenY(this.units[unitIdx].tileRow)-12, 0);
         break;
      case 3:
         g.drawImage(this.effectImages[5], this.screenX(this.units[unitIdx].tileCol), this.screenY(this.units[unitIdx].tileRow)-12, 0);
      }

   }

   /**
    * Drawing order matters: background first, then map, then banner and the combat pair, so later
    * layers overlay earlier ones.
    */
   private void paintBoard(Graphics g) {
      drawBackground(g);
      paintMap(g);
      // The banner stays up until drawSlidingBanner reports it has finished. Then messagePending is
      // cleared, so the banner is not drawn again until it is set once more.
      if(messagePending && drawSlidingBanner(g, 0, 68, VIEW_WIDTH, message, true)) {
         messagePending = false;
      }

      // draw the acting unit and the unit on its target tile; order alternates by turn
      if(activeUnit != -1 && this.units[activeUnit].combatState != -1 && autoPlay == 0) {
         if(turnCounter % 2 == 0) {
            drawPair(g, this.unitMap[this.units[activeUnit].tileRow][this.units[activeUnit].tileCol], this.unitMap[this.units[activeUnit].targetTileRow][this.units[activeUnit].targetTileCol]);
         } else {
            drawPair(g, this.unitMap[this.units[activeUnit].targetTileRow][this.units[activeUnit].targetTileCol], this.unitMap[this.units[activeUnit].tileRow][this.units[activeUnit].tileCol]);
         }
      }

   }

    /**
     * When chapterIndex is above 7 or negative, nothing is drawn. backdropOffsetX and backdropOffsetY shift every
     * background tile by the same amount.
     */
    void drawBattleBackdrop(Graphics graphics) {
        switch (chapterIndex) {
            case 3:
            case 2:
            case 1:
            case 0:
            case 4:
                graphics.setColor(8968191);
                graphics.fillRect(0, 0, 176, 90);
                // The 176×130 black fill covers the 176×90 fill above it, so once actionDone is
                // set only black shows.
                if (actionDone) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 176, 130);
                } else {
                    graphics.drawImage(background, 0 + backdropOffsetX, 72 + backdropOffsetY, 0);
                }
                break;
            case 5:
            case 6:
                if(actionDone){
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 176, 130);
                    break;
                }
                graphics.drawImage(background, 0 + backdropOffsetX, -2 + backdropOffsetY, 0);
                graphics.drawImage(background, 0 + backdropOffsetX,  35+ backdropOffsetY, 0);
                graphics.drawImage(background, 0 + backdropOffsetX,  72+ backdropOffsetY, 0);
                break;
            case 7:
                if(actionDone){
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 176, 130);
                    break;
                }
                graphics.drawImage(background,  0+ backdropOffsetX,  0+backdropOffsetY, 0);
                graphics.drawImage(background,  0+ backdropOffsetX,  36+backdropOffsetY, 0);
                graphics.drawImage(background, 0 + backdropOffsetX,  72+ backdropOffsetY, 0);
                // These fills leave only the middle 120 px (x 28 to 148) of the top 75 rows
                // visible. They must come after the tiles so that they cover them.
                graphics.setColor(0);
                graphics.fillRect(0, 0, 28, 75);
                graphics.fillRect(148, 0, 28, 75);

                break;
        }
    }

    /*
     * Draws the two units of a pair; actingSide decides whose state and animation step drive the drawing.
     */
    void drawPair(Graphics graphics, byte index, byte enemyIndex) {
        // actingSide picks the driving unit, either index or enemyIndex. Its state chooses the
        // layout and its animStep is passed to every draw call, even for a defeated partner's
        // marker. States outside 0 to 4 draw neither unit.
        if (actingSide == 0) {
            switch (units[index].combatState) {
                case 4:
                case 1:
                case 0:
                    if (units[index].hp > 0) {
                        drawUnitIdle(graphics, index);
                    } else {
                        drawRangeMarker(graphics, screenX(units[index].tileCol), screenY(units[index].tileRow), units[index].animStep, (byte)1);
                    }
                    if (units[enemyIndex].hp > 0) {
                        drawUnitIdle(graphics, enemyIndex);
                    } else {
                        drawRangeMarker(graphics, screenX(units[enemyIndex].tileCol), screenY(units[enemyIndex].tileRow), units[index].animStep, (byte)1);
                    }
                    break;

                // In state 2 the driving unit acts and its partner is drawn plainly. State 3 swaps
                // those roles.
                case 2:
                    drawUnit(graphics, enemyIndex, units[index].animStep);
                    drawUnitAction(graphics, index, units[index].animStep);
                    break;
                case 3:
                    drawUnit(graphics, index, units[index].animStep);
                    drawUnitAction(graphics, enemyIndex, units[index].animStep);
                    break;
                default:
                    break;

            }
        } else {
            switch (units[enemyIndex].combatState) {
                case 4:
                case 1:
                case 0:
                    if (units[index].hp > 0) {
                        drawUnitIdle(graphics, index);
                    } else {
                        drawRangeMarker(graphics, screenX(units[index].tileCol), screenY(units[index].tileRow), units[enemyIndex].animStep, (byte)1);
                    }

                    if (units[enemyIndex].hp > 0) {
                        drawUnitIdle(graphics, enemyIndex);
                    } else {
                        drawRangeMarker(graphics, screenX(units[enemyIndex].tileCol), screenY(units[enemyIndex].tileRow), units[enemyIndex].animStep, (byte)1);
                    }
                    break;

                case 2:
                    drawUnit(graphics, index, units[enemyIndex].animStep);
                    drawUnitAction(graphics, enemyIndex, units[enemyIndex].animStep);
                    break;
                case 3:
                    drawUnit(graphics, enemyIndex, units[enemyIndex].animStep);
                    drawUnitAction(graphics, index, units[enemyIndex].animStep);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * combatStep is the animation step from drawPair.
     * Steps above 20 for a unit whose outcome is -1 draw frame 2 with facing+2, offset
     * by (+3, −3). All other steps pick frame 0 or 1 and may nudge x.
     */
    void drawUnit(Graphics graphics, byte index, byte combatStep) {

        if ((units[index].outcome == -1) && (combatStep > 20)) {
            drawPiece(graphics, units[index].job, (byte) 2, units[index].appearance, (byte) (units[index].frame + 2), screenX(units[index].tileCol) + 3, screenY(units[index].tileRow) - 3);
        } else {
            int nudgeX;
            // Steps 20 and 21 shift the sprite 2 px right and 2 px left. Every other step leaves x
            // unchanged.
            if (combatStep == 20) {
                nudgeX = 2;
            } else if (combatStep == 21) {
                nudgeX = -2;
            } else {
                nudgeX = 0;
            }
            // Step % 8 above 2 gives frame 0, otherwise frame 1. For example, step 11 gives 11 % 8
            // = 3, so frame 0; step 9 gives 1, so frame 1.
            if (combatStep % 8 > 2) {
                drawPiece(graphics, units[index].job, (byte) 0, units[index].appearance, units[index].frame, screenX(units[index].tileCol) + nudgeX, screenY(units[index].tileRow));
            } else {
                drawPiece(graphics, units[index].job, (byte) 1, units[index].appearance, units[index].frame, screenX(units[index].tileCol) + nudgeX, screenY(units[index].tileRow));
            }
            // Only steps from 20 up get the extra icon, and it is drawn at the unit's unshifted
            // tile position.
            if (combatStep >= 20) {
                drawIconAt(graphics, screenX(units[index].tileCol), screenY(units[index].tileRow), combatStep, (byte)20);
            }
        }

        // unitMap holds unit indexes, so the target tile must contain a valid unit index. The card
        // goes on one side when this unit is level with or below that target unit, and on the
        // other side when it is above.
        if (units[index].tileRow >= units[unitMap[units[index].targetTileRow][units[index].targetTileCol]].tileRow) {
            drawUnitCard(graphics, index, true);
        } else {
            drawUnitCard(graphics, index, false);
        }
    }

    void drawUnitIdle(Graphics graphics, byte index) {
        // animFrame % 8 above 3 shows frame 0 for values 4 to 7 and frame 1 for 0 to 3, so the
        // sprite flips every four ticks. animFrame is a byte. Negative values give a remainder of
        // 0 or less, so they always show frame 1.
        if (animFrame % 8 > 3) {
            drawPiece(graphics, units[index].job,(byte)0, units[index].appearance, units[index].frame, screenX(units[index].tileCol), screenY(units[index].tileRow));
        } else {
            drawPiece(graphics,units[index].job, (byte)1, units[index].appearance, units[index].frame, screenX(units[index].tileCol), screenY(units[index].tileRow));
        }
    }

    /**
     * The clip window exposes one cell of a sprite sheet, and the sheet is drawn shifted by the
     * offset. For example, with offset −5 and width 7, sheet columns 5 to 11 appear at x.
     * Afterwards the clip is reset to the full 176×204 screen, so any clip the caller had set is
     * lost.
     */
    private void drawClippedImage(Graphics graphics, Image image, int x, int y, int width, int height, int offsetX, int offsetY) {
        graphics.setClip(x, y, width, height);
        graphics.drawImage(image, x + offsetX, y + offsetY, 0);
        graphics.setClip(0, 0, VIEW_WIDTH, VIEW_HEIGHT);
    }

    /**
     * This draws the whole image with a Graphics.drawRegion transform, then clips it the same way
     * as drawClippedImage. The offsets apply to the transformed image, so a mirrored cell's offset
     * is measured from the mirrored sheet's left edge. The clip is also reset to the full screen.
     */
    private void drawClippedTransformedImage(Graphics graphics, Image image, int x, int y, int width, int height, int offsetX, int offsetY, int transform) {
        graphics.setClip(x, y, width, height);
        graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x + offsetX, y + offsetY, 0);
        graphics.setClip(0, 0, VIEW_WIDTH, VIEW_HEIGHT);
    }

    private void drawRegionAt(Graphics graphics, Image image, int x, int y, int transform) {
        graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, 0);
    }


    private void drawMapTile(Graphics graphics, int x, int y, int tileIndex) {
        // When no map tile sheet is loaded, nothing is drawn.
        if (mapTileSheet != null) {
            GameMidlet.drawFrame(graphics, mapTileSheet, x, y, 24, 24, tileIndex);
        }
    }




    /**
     * Both values are reset first, so terrain costs other than 1, 2 or 3 leave them at 0. tile is
     * cast to byte, so values above 127 wrap to negative costs.
     */
    void applyTerrainBonus(int tile) {
        terrainDefense = 0;
        terrainAvoid = 0;
        switch (terrainCost((byte) tile)) {
            case 1:
                terrainDefense = 0;
                terrainAvoid = 0;
                break;
            case 2:
                terrainDefense = 1;
                terrainAvoid = 5;
                break;
            case 3:
                terrainDefense = 2;
                terrainAvoid = 5;
                break;
        }
    }

    private void drawTerrainPanel(Graphics graphics, int terrainTile) {
        // This must run before the drawNumber calls, which read terrainDefense and terrainAvoid as set here.
        applyTerrainBonus(terrainTile);
        drawIcon(graphics, 44, 185, 6, 0, 0, VIEW_WIDTH, VIEW_HEIGHT);
        GameMidlet.drawFrame(graphics, iconImages[6], 74, 187, 6, 9, 11);
        GameMidlet.drawNumber(graphics, iconImages[6], 84, 187, terrainDefense, 0, 0, VIEW_WIDTH, VIEW_HEIGHT);
        drawIcon(graphics, 98, 185, 11, 0, 0, 176, 208);
        GameMidlet.drawFrame(graphics, iconImages[6], 128, 187, 6, 9, 11);
        GameMidlet.drawNumber(graphics, iconImages[6], 138, 187, terrainAvoid, 0, 0, VIEW_WIDTH, VIEW_HEIGHT);
    }

    private void drawSparkle(Graphics graphics, int x, int y, int size) {
        // Each size clips a larger square of iconImages[14]. Sizes 4 and 5 take cells from lower
        // rows. Any other size draws nothing.
        switch (size) {
            case 0:
                drawClippedImage(graphics, iconImages[14], x, y, 5, 5, 0, 0);
                break;
            case 1:
                drawClippedImage(graphics, iconImages[14], x, y, 7, 7, -5, 0);
                break;
            case 2:
                drawClippedImage(graphics, iconImages[14], x, y, 9, 9, -12, 0);
                break;
            case 3:
                drawClippedImage(graphics, iconImages[14], x, y, 12, 12, -21, 0);
                break;
            case 4:
                drawClippedImage(graphics, iconImages[14], x, y, 12, 12, -14, -11);
                break;
            case 5:
                drawClippedImage(graphics, iconImages[14], x, y, 14, 14, 0, -9);

                break;
        }
    }

    private void drawHudIcon(Graphics graphics, int x, int y, int index) {
        // Cases 2 and 8 draw the same cell. Cases 3, 4 and 6 draw cells transformed by drawRegion,
        // so their offsets are measured on the rotated or mirrored sheet. Indexes not listed,
        // including 18 and 19, draw nothing.
        switch (index) {
            case 2:
                drawClippedImage(graphics, iconImages[2], x, y, 11, 11, -19, 0);
                break;
            case 3:
                drawClippedTransformedImage(graphics, iconImages[2], x, y, 14, 8, 0, 0,4);
                break;
            case 4:
                drawClippedTransformedImage(graphics, iconImages[2], x, y, 14, 8, 0, -136,7);
                break;
            case 5:
                drawClippedImage(graphics, iconImages[2], x, y, 8, 14, 0, 0);
                break;
            case 6:
                drawClippedTransformedImage(graphics, iconImages[2], x, y, 8, 14, -136, 0,2);
                break;
            case 7:
                drawClippedImage(graphics, iconImages[2], x, y, 11, 11, -8, 0);
                break;
            case 8:
                drawClippedImage(graphics, iconImages[2], x, y, 11, 11, -19, 0);
                break;
            case 9:
                drawClippedImage(graphics, iconImages[2], x, y, 17, 11, -30, 0);
                break;
            case 10:
                drawClippedImage(graphics, iconImages[2], x, y, 11, 11, -47, 0);
                break;
            case 11:
                drawClippedImage(graphics, iconImages[2], x, y, 11, 11, -58, 0);
                break;
            case 12:
                drawClippedImage(graphics, iconImages[2], x, y, 11, 11, -69, 0);
                break;
            case 13:
                drawClippedImage(graphics, iconImages[2], x, y, 11, 11, -80, 0);
                break;
            case 14:
                drawClippedImage(graphics, iconImages[2], x, y, 11, 11, -91, 0);
                break;
            case 15:
                drawClippedImage(graphics, iconImages[2], x, y, 11, 11, -102, 0);
                break;
            case 16:
                drawClippedImage(graphics, iconImages[2], x, y, 11, 11, -113, 0);
                break;
            case 17:
                drawClippedImage(graphics, iconImages[2], x, y, 11, 11, -124, 0);
                break;
            case 20:
                drawClippedImage(graphics, iconImages[2], x, y, 9, 8, -135, 0);
                break;
        }
    }

    private void drawBoardIcon(Graphics graphics, int x, int y, int index) {

        // Each odd case mirrors the even case before it with transform 2. Its offset equals 77 −
        // that case's offset − width; for example, case 1 uses 77 − 0 − 15 = 62, and case 9 uses
        // 77 − 53 − 13 = 11. Indexes outside 0 to 11 draw nothing.
        switch (index) {
            case 0:
                drawClippedImage(graphics, boardIconSheet, x, y, 15, 10, 0, 0);
                break;
            case 1:
                drawClippedTransformedImage(graphics, boardIconSheet, x, y, 15, 10, -62, 0, 2);
                break;
            case 2:
                drawClippedImage(graphics, boardIconSheet, x, y, 6, 15, -15, 0);
                break;
            case 3:
                drawClippedTransformedImage(graphics, boardIconSheet, x, y, 6, 15, -56, 0, 2);
                break;
            case 4:
                drawClippedImage(graphics, boardIconSheet, x, y, 17, 15, -21, 0);
                break;
            case 5:
                drawClippedTransformedImage(graphics, boardIconSheet, x, y, 17, 15, -39, 0, 2);
                break;
            case 6:
                drawClippedImage(graphics, boardIconSheet, x, y, 15, 17, -38, 0);
                break;
            case 7:
                drawClippedTransformedImage(graphics, boardIconSheet, x, y, 15, 17, -24, 0, 2);
                break;
            case 8:
                drawClippedImage(graphics, boardIconSheet, x, y, 13, 11, -53, 0);
                break;
            case 9:
                drawClippedTransformedImage(graphics, boardIconSheet, x, y, 13, 11, -11, 0, 2);
                break;
            case 10:
                drawClippedImage(graphics, boardIconSheet, x, y, 11, 13, -66, 0);
                break;
            case 11:
                drawClippedTransformedImage(graphics, boardIconSheet, x, y, 11, 13, 0, 0, 2);
                break;
        }

    }

    private  void drawBodyFrame(Graphics graphics, int x, int y, int index) {

        // For indexes 0 to 59, the sheet is frames[index / 4] and the cell is index % 4 across it.
        // For example, 27 selects frames[6], fourth cell, at offset −67. Indexes 60 to 68 and
        // above 84 draw nothing.
        switch (index) {
            case 0:
                drawClippedImage(graphics, frames[0], x, y, 23, 29, 0, 0);
                break;
            case 1:
                drawClippedImage(graphics, frames[0], x, y, 23, 28, -23, 0);
                break;
            case 2:
                drawClippedImage(graphics, frames[0], x, y, 23, 30, -46, 0);
                break;
            case 3:
                drawClippedImage(graphics, frames[0], x, y, 30, 29, -69, 0);
                break;
            case 4:
                drawClippedImage(graphics, frames[1], x, y, 23, 28, 0, 0);
                break;
            case 5:
                drawClippedImage(graphics, frames[1], x, y, 23, 27, -23, 0);
                break;
            case 6:
                drawClippedImage(graphics, frames[1], x, y, 24, 36, -46, 0);
                break;
            case 7:
                drawClippedImage(graphics, frames[1], x, y, 25, 36, -70, 0);
                break;
            case 8:
                drawClippedImage(graphics, frames[2], x, y, 22, 28, 0, 0);
                break;
            case 9:
                drawClippedImage(graphics, frames[2], x, y, 22, 27, -22, 0);
                break;
            case 10:
                drawClippedImage(graphics, frames[2], x, y, 22, 32, -44, 0);
                break;
            case 11:
                drawClippedImage(graphics, frames[2], x, y, 27, 28, -66, 0);
                break;
            case 12:
                drawClippedImage(graphics, frames[3], x, y, 22, 29, 0, 0);
                break;
            case 13:
                drawClippedImage(graphics, frames[3], x, y, 22, 28, -22, 0);
                break;
            case 14:
                drawClippedImage(graphics, frames[3], x, y, 23, 28, -44, 0);
                break;
            case 15:
                drawClippedImage(graphics, frames[3], x, y, 32, 28, -67, 0);
                break;
            case 16:
                drawClippedImage(graphics, frames[4], x, y, 23, 33, 0, 0);
                break;
            case 17:
                drawClippedImage(graphics, frames[4], x, y, 23, 31, -23, 0);
                break;
            case 18:
                drawClippedImage(graphics, frames[4], x, y, 23, 33, -46, 0);
                break;
            case 19:
                drawClippedImage(graphics, frames[4], x, y, 30, 31, -69, 0);
                break;
            case 20:
                drawClippedImage(graphics, frames[5], x, y, 22, 27, 0, 0);
                break;
            case 21:
                drawClippedImage(graphics, frames[5], x, y, 22, 26, -22, 0);
                break;
            case 22:
                drawClippedImage(graphics, frames[5], x, y, 22, 26, -44, 0);
                break;
            case 23:
                drawClippedImage(graphics, frames[5], x, y, 31, 28, -66, 0);
                break;
            case 24:
                drawClippedImage(graphics, frames[6], x, y, 22, 29, 0, 0);
                break;
            case 25:
                drawClippedImage(graphics, frames[6], x, y, 22, 28, -22, 0);
                break;
            case 26:
                drawClippedImage(graphics, frames[6], x, y, 23, 29, -44, 0);
                break;
            case 27:
                drawClippedImage(graphics, frames[6], x, y, 27, 31, -67, 0);
                break;
            case 28:
                drawClippedImage(graphics, frames[7], x, y, 24, 35, 0, 0);
                break;
            case 29:
                drawClippedImage(graphics, frames[7], x, y, 24, 34, -24, 0);
                break;
            case 30:
                drawClippedImage(graphics, frames[7], x, y, 24, 36, -48, 0);
                break;
            case 31:
                drawClippedImage(graphics, frames[7], x, y, 24, 36, -72, 0);
                break;
            case 32:
                drawClippedImage(graphics, frames[8], x, y, 23, 29, 0, 0);
                break;
            case 33:
                drawClippedImage(graphics, frames[8], x, y, 23, 28, -23, 0);
                break;
            case 34:
                drawClippedImage(graphics, frames[8], x, y, 23, 30, -46, 0);
                break;
            case 35:
                drawClippedImage(graphics, frames[8], x, y, 30, 29, -69, 0);
                break;
            case 36:
                drawClippedImage(graphics, frames[9], x, y, 23, 28, 0, 0);
                break;
            case 37:
                drawClippedImage(graphics, frames[9], x, y, 23, 27, -23, 0);
                break;
            case 38:
                drawClippedImage(graphics, frames[9], x, y, 24, 36, -46, 0);
                break;
            case 39:
                drawClippedImage(graphics, frames[9], x, y, 25, 36, -70, 0);
                break;
            case 40:
                drawClippedImage(graphics, frames[10], x, y, 22, 28, 0, 0);
                break;
            case 41:
                drawClippedImage(graphics, frames[10], x, y, 22, 27, -22, 0);
                break;
            case 42:
                drawClippedImage(graphics, frames[10], x, y, 22, 32, -44, 0);
                break;
            case 43:
                drawClippedImage(graphics, frames[10], x, y, 27, 28, -66, 0);
                break;
            case 44:
                drawClippedImage(graphics, frames[11], x, y, 22, 29, 0, 0);
                break;
            case 45:
                drawClippedImage(graphics, frames[11], x, y, 22, 28, -22, 0);
                break;
            case 46:
                drawClippedImage(graphics, frames[11], x, y, 23, 28, -44, 0);
                break;
            case 47:
                drawClippedImage(graphics, frames[11], x, y, 32, 28, -67, 0);
                break;
            case 48:
                drawClippedImage(graphics, frames[12], x, y, 23, 33, 0, 0);
                break;
            case 49:
                drawClippedImage(graphics, frames[12], x, y, 23, 31, -23, 0);
                break;
            case 50:
                drawClippedImage(graphics, frames[12], x, y, 23, 33, -46, 0);
                break;
            case 51:
                drawClippedImage(graphics, frames[12], x, y, 30, 31, -69, 0);
                break;
            case 52:
                drawClippedImage(graphics, frames[13], x, y, 22, 27, 0, 0);
                break;
            case 53:
                drawClippedImage(graphics, frames[13], x, y, 22, 26, -22, 0);
                break;
            case 54:
                drawClippedImage(graphics, frames[13], x, y, 22, 26, -44, 0);
                break;
            case 55:
                drawClippedImage(graphics, frames[13], x, y, 31, 28, -66, 0);
                break;
            case 56:
                drawClippedImage(graphics, frames[14], x, y, 24, 35, 0, 0);
                break;
            case 57:
                drawClippedImage(graphics, frames[14], x, y, 24, 34, -24, 0);
                break;
            case 58:
                drawClippedImage(graphics, frames[14], x, y, 24, 36, -48, 0);
                break;
            case 59:
                drawClippedImage(graphics, frames[14], x, y, 24, 36, -72, 0);
                break;
            case 69:
                drawClippedImage(graphics, frames[15], x, y, 23, 29, 0, 0);
                break;
            case 70:
                drawClippedImage(graphics, frames[15], x, y, 23, 28, -23, 0);
                break;
            case 71:
                drawClippedImage(graphics, frames[15], x, y, 22, 28, -46, 0);
                break;
            case 72:
                drawClippedImage(graphics, frames[15], x, y, 22, 29, -68, 0);
                break;
            case 73:
                drawClippedImage(graphics, frames[15], x, y, 23, 33, -90, 0);
                break;
            case 74:
                drawClippedImage(graphics, frames[15], x, y, 22, 27, -113, 0);
                break;
            case 75:
                drawClippedImage(graphics, frames[15], x, y, 22, 29, -135, 0);
                break;
            case 76:
                drawClippedImage(graphics, frames[15], x, y, 24, 35, -157, 0);
                break;
            // cases 77-84 draw the sheet mirrored
            case 77:
                drawClippedTransformedImage(graphics, frames[15], x, y, 23, 29, -158, 0, 2);
                break;
            case 78:
                drawClippedTransformedImage(graphics, frames[15], x, y, 23, 28, -135, 0, 2);
                break;
            case 79:
                drawClippedTransformedImage(graphics, frames[15], x, y, 22, 28, -113, 0, 2);
                break;
            case 80:
                drawClippedTransformedImage(graphics, frames[15], x, y, 22, 29, -91, 0, 2);
                break;
            case 81:
                drawClippedTransformedImage(graphics, frames[15], x, y, 23, 33, -68, 0, 2);
                break;
            case 82:
                drawClippedTransformedImage(graphics, frames[15], x, y, 22, 27, -46, 0, 2);
                break;
            case 83:
                drawClippedTransformedImage(graphics, frames[15], x, y, 22, 29, -24, 0, 2);
                break;
            case 84:
                drawClippedTransformedImage(graphics, frames[15], x, y, 24, 35, 0, 0, 2);
                break;
        }
    }

  // Draws one 12x12 frame of the icon strip; frames 13-25 and 39-51 are mirrored
  private void drawHeadFrame(Graphics graphics, int x, int y, int icon) {
    // Frames 0-25 come from the top 12 px strip of frames[16] and 26-51 from the strip below.
    // Mirrored frame n reuses the cell of frame 25 - n (or 77 - n). Widths and offsets vary per
    // frame, for example frame 3 is 11 px at 36 and frame 4 starts at 47. Any other value draws
    // nothing.
    switch (icon) {
      case 0:
        drawClippedImage(graphics, frames[16], x, y, 12, 12, 0, 0);
        break;
      case 1:
        drawClippedImage(graphics, frames[16], x, y, 12, 12, -12, 0);
        break;
      case 2:
        drawClippedImage(graphics, frames[16], x, y, 12, 12, -24, 0);
        break;
      case 3:
        drawClippedImage(graphics, frames[16], x, y, 11, 12, -36, 0);
        break;
      case 4:
        drawClippedImage(graphics, frames[16], x, y, 12, 12, -47, 0);
        break;
      case 5:
        drawClippedImage(graphics, frames[16], x, y, 12, 12, -60, 0);
        break;
      case 6:
        drawClippedImage(graphics, frames[16], x, y, 12, 12, -72, 0);
        break;
      case 7:
        drawClippedImage(graphics, frames[16], x, y, 12, 12, -84, 0);
        break;
      case 8:
        drawClippedImage(graphics, frames[16], x, y, 12, 12, -96, 0);
        break;
      case 9:
        drawClippedImage(graphics, frames[16], x, y, 12, 12, -108, 0);
        break;
      case 10:
        drawClippedImage(graphics, frames[16], x, y, 12, 12, -120, 0);
        break;
      case 11:
        drawClippedImage(graphics, frames[16], x, y, 12, 12, -132, 0);
        break;
      case 12:
        drawClippedImage(graphics, frames[16], x, y, 12, 12, -144, 0);
        break;
      case 13:
        drawClippedTransformedImage(graphics, frames[16], x, y, 12, 12, -144, 0, 2);
        break;
      case 14:
        drawClippedTransformedImage(graphics, frames[16], x, y, 12, 12, -132, 0, 2);
        break;
      case 15:
        drawClippedTransformedImage(graphics, frames[16], x, y, 12, 12, -120, 0, 2);
        break;
      case 16:
        drawClippedTransformedImage(graphics, frames[16], x, y, 11, 12, -109, 0, 2);
        break;
      case 17:
        drawClippedTransformedImage(graphics, frames[16], x, y, 12, 12, -97, 0, 2);
        break;
      case 18:
        drawClippedTransformedImage(graphics, frames[16], x, y, 12, 12, -84, 0, 2);
        break;
      case 19:
        drawClippedTransformedImage(graphics, frames[16], x, y, 12, 12, -72, 0, 2);
        break;
      case 20:
        drawClippedTransformedImage(graphics, frames[16], x, y, 12, 12, -60, 0, 2);
        break;
      case 21:
        drawClippedTransformedImage(graphics, frames[16], x, y, 12, 12, -48, 0, 2);
        break;
      case 22:
        drawClippedTransformedImage(graphics, frames[16], x, y, 12, 12, -36, 0, 2);
        break;
      case 23:
        drawClippedTransformedImage(graphics, frames[16], x, y, 12, 12, -24, 0, 2);
        break;
      case 24:
        drawClippedTransformedImage(graphics, frames[16], x, y, 12, 12, -12, 0, 2);
        break;
      case 25:
        drawClippedTransformedImage(graphics, frames[16], x, y, 12, 12, 0, 0, 2);
        break;
      case 26:
        drawClippedImage(graphics, frames[16], x, y, 12, 12, 0, -12);
        break;
      case 27:
        drawClippedImage(graphics, frames[16], x, y, 12, 12, -12, -12);
        break;
      case 28:
        drawClippedImage(graphics, frames[16], x, y, 12, 12, -24, -12);
        break;
      case 29:
        drawClippedImage(graphics, frames[16], x, y, 11, 12, -36, -12);
        break;
      case 30:
        drawClippedImage(graphics, frames[16], x, y, 12, 12, -47, -12);
        break;
      case 31:
        drawClippedImage(graphics, frames[16], x, y, 12, 12, -60, -12);
        break;
      case 32:
        drawClippedImage(graphics, frames[16], x, y, 12, 12, -72, -12);
        break;
      case 33:
        drawClippedImage(graphics, frames[16], x, y, 12, 12, -84, -12);
        break;
      case 34:
        drawClippedImage(graphics, frames[16], x, y, 12, 12, -96, -12);
        break;
      case 35:
        drawClippedImage(graphics, frames[16], x, y, 12, 12, -108, -12);
        break;
      case 36:
        drawClippedImage(graphics, frames[16], x, y, 12, 12, -120, -12);
        break;
      case 37:
        drawClippedImage(graphics, frames[16], x, y, 12, 12, -132, -12);
        break;
      case 38:
        drawClippedImage(graphics, frames[16], x, y, 12, 12, -144, -12);
        break;
      case 39:
        drawClippedTransformedImage(graphics, frames[16], x, y, 12, 12, -144, -12, 2);
        break;
      case 40:
        drawClippedTransformedImage(graphics, frames[16], x, y, 12, 12, -132, -12, 2);
        break;
      case 41:
        drawClippedTransformedImage(graphics, frames[16], x, y, 12, 12, -120, -12, 2);
        break;
      case 42:
        drawClippedTransformedImage(graphics, frames[16], x, y, 11, 12, -109, -12, 2);
        break;
      case 43:
        drawClippedTransformedImage(graphics, frames[16], x, y, 12, 12, -97, -12, 2);
        break;
      case 44:
        drawClippedTransformedImage(graphics, frames[16], x, y, 12, 12, -84, -12, 2);
        break;
      case 45:
        drawClippedTransformedImage(graphics, frames[16], x, y, 9, 11, -73, -13, 2);
        break;
      case 46:
        drawClippedTransformedImage(graphics, frames[16], x, y, 11, 12, -61, -12, 2);
        break;
      case 47:
        drawClippedTransformedImage(graphics, frames[16], x, y, 12, 12, -48, -12, 2);
        break;
      case 48:
        drawClippedTransformedImage(graphics, frames[16], x, y, 12, 12, -36, -12, 2);
        break;
      case 49:
        drawClippedTransformedImage(graphics, frames[16], x, y, 12, 12, -24, -12, 2);
        break;
      case 50:
        drawClippedTransformedImage(graphics, frames[16], x, y, 12, 12, -12, -12, 2);
        break;
      case 51:
        drawClippedTransformedImage(graphics, frames[16], x, y, 12, 12, 0, -12, 2);
        break;
      default:
        break;
    }
  }

  // Redraws the buffer edges that came into view after the cursor moved
  private void redrawScrolled(byte row, byte col, byte oldRow, byte oldCol) {
    int diagonal;
    if (col - oldCol < 0 && row - oldRow < 0) {
      diagonal = 4;
    } else if (col - oldCol > 0 && row - oldRow < 0) {
      diagonal = 5;
    } else if (col - oldCol < 0 && row - oldRow > 0) {
      diagonal = 6;
    } else if (col - oldCol > 0 && row - oldRow > 0) {
      diagonal = 7;
    } else {
      diagonal = -1;
    }
    switch (diagonal) {
      case 4:
        // The column is drawn first, against the row before the vertical step. It must run while
        // rowShift still matches that row. drawTopRow then shifts rowShift and reads the
        // columnShift the column draw has just advanced.
        drawLeftColumn(mapGraphics, col, (byte) (row + 1));
        drawTopRow(mapGraphics, col, row);
        break;
      case 5:
        drawRightColumn(mapGraphics, col, (byte) (row + 1));
        drawTopRow(mapGraphics, col, row);
        break;
      case 6:
        drawLeftColumn(mapGraphics, col, (byte) (row - 1));
        drawBottomRow(mapGraphics, col, row);
        break;
      case 7:
        drawRightColumn(mapGraphics, col, (byte) (row - 1));
        drawBottomRow(mapGraphics, col, row);
        break;
      default:
        break;
    }
    if (diagonal < 4 || diagonal > 7) {
      int straight;
      if (col - oldCol > 0) {
        straight = 1;
      } else if (col - oldCol < 0) {
        straight = 3;
      } else if (row - oldRow > 0) {
        straight = 2;
      } else if (row - oldRow < 0) {
        straight = 0;
      } else {
        straight = -1;
      }
      switch (straight) {
        case 0:
          drawTopRow(mapGraphics, col, row);
          break;
        case 1:
          drawRightColumn(mapGraphics, col, row);
          break;
        case 2:
          drawBottomRow(mapGraphics, col, row);
          break;
        case 3:
          drawLeftColumn(mapGraphics, col, row);
          break;
        default:
          break;
      }
    }
  }

  private void drawRightColumn(Graphics graphics, byte col, byte row) {
    int top;
    // This is the cursor's screen row inside the 9-row window, which starts at map row - top. It
    // is 4 (centred) away from the edges. Near the bottom, with maxRow 20 and row 18, top is 8 -
    // 2 = 6 and the window starts at map row 12.
    if (row > 0 && row < 4) {
      top = row;
    } else if (row < maxRow && row >= maxRow - 3) {
      top = 8 - (maxRow - row);
    } else {
      top = DISP_OFFSET;
    }
    int offset = 0;
    for (byte bufRow = rowShift; bufRow < DISP_ROWS; bufRow++) {
      // Slots are filled from rowShift down to 8 and then from 0 up, so the map rows run in order
      // around the ring. The new column sits 4 columns right of the cursor.
      drawMapTile(graphics, 24 * columnShift, 24 * bufRow, terrain[row - top + offset][col + DISP_OFFSET]);
      offset++;
    }
    for (byte bufRow = 0; bufRow < rowShift; bufRow++) {
      drawMapTile(graphics, 24 * columnShift, 24 * bufRow, terrain[row - top + offset][col + DISP_OFFSET]);
      offset++;
    }
    // The slot just written becomes the rightmost, so the leftmost moves one slot on, wrapping 8
    // to 0.
    if (columnShift > 7) {
      columnShift = 0;
    } else {
      columnShift++;
    }
  }

  private void drawLeftColumn(Graphics graphics, byte col, byte row) {
    int top;
    if (row >= 0 && row < 4) {
      top = row;
    } else if (row < maxRow && row >= maxRow - 3) {
      top = 8 - (maxRow - row);
    } else {
      top = DISP_OFFSET;
    }
    int offset = 0;
    for (byte bufRow = rowShift; bufRow < DISP_ROWS; bufRow++) {
      if (columnShift == 0) {
        // The new left column goes into the slot just before the leftmost one, wrapping from slot
        // 0 to slot 8 at x 192. That is the slot of the column scrolling out on the right.
        drawMapTile(graphics, 192, 24 * bufRow, terrain[row - top + offset][col - DISP_OFFSET]);
      } else {
        drawMapTile(graphics, 24 * (columnShift - 1), 24 * bufRow, terrain[row - top + offset][col - DISP_OFFSET]);
      }
      offset++;
    }
    for (byte bufRow = 0; bufRow < rowShift; bufRow++) {
      if (columnShift == 0) {
        drawMapTile(graphics, 192, 24 * bufRow, terrain[row - top + offset][col - DISP_OFFSET]);
      } else {
        drawMapTile(graphics, 24 * (columnShift - 1), 24 * bufRow, terrain[row - top + offset][col - DISP_OFFSET]);
      }
      offset++;
    }
    if (columnShift < 1) {
      columnShift = 8;
    } else {
      columnShift--;
    }
  }

  private void drawTopRow(Graphics graphics, byte col, byte row) {
    int left;
    if (col >= 0 && col < 4) {
      left = col;
    } else if (col < maxCol && col >= maxCol - 3) {
      left = 8 - (maxCol - col);
    } else {
      left = DISP_OFFSET;
    }
    int offset = 0;
    for (byte bufCol = columnShift; bufCol < DISP_COLS; bufCol++) {
      if (rowShift == 0) {
        // The new top row is 4 rows above the cursor. It goes into the slot above rowShift, which
        // wraps to slot 8 (y 192), and rowShift then moves onto it.
        drawMapTile(graphics, bufCol * 24, 192, terrain[row - DISP_OFFSET][col - left + offset]);
      } else {
        drawMapTile(graphics, bufCol * 24, (rowShift - 1) * 24, terrain[row - DISP_OFFSET][col - left + offset]);
      }
      offset++;
    }
    for (byte bufCol = 0; bufCol < columnShift; bufCol++) {
      if (rowShift == 0) {
        drawMapTile(graphics, bufCol * 24, 192, terrain[row - DISP_OFFSET][col - left + offset]);
      } else {
        drawMapTile(graphics, bufCol * 24, (rowShift - 1) * 24, terrain[row - DISP_OFFSET][col - left + offset]);
      }
      offset++;
    }
    if (rowShift < 1) {
      rowShift = 8;
    } else {
      rowShift--;
    }
  }

  private void drawBottomRow(Graphics graphics, byte col, byte row) {
    int left;
    if (col >= 0 && col < 4) {
      left = col;
    } else if (col <= maxCol && col >= maxCol - 3) {
      left = 8 - (maxCol - col);
    } else {
      left = DISP_OFFSET;
    }
    int offset = 0;
    for (byte bufCol = columnShift; bufCol < DISP_COLS; bufCol++) {
      drawMapTile(graphics, bufCol * 24, rowShift * 24, terrain[row + DISP_OFFSET][col - left + offset]);
      offset++;
    }
    for (byte bufCol = 0; bufCol < columnShift; bufCol++) {
      drawMapTile(graphics, bufCol * 24, rowShift * 24, terrain[row + DISP_OFFSET][col - left + offset]);
      offset++;
    }
    if (rowShift > 7) {
      rowShift = 0;
    } else {
      rowShift++;
    }
  }

  // Picks the next cursor target from input or target cycling and steps the cursor toward it
  private void updateCursor() {
    // Target cycling runs only when no cursor steps are queued, for an allied unit in phase 5
    // action 0. A jump therefore finishes before the next one is chosen.
    if (pendingDown == 0 && pendingRight == 0 && pendingUp == 0 && pendingLeft == 0 && activeUnit != -1
        && units[activeUnit].phase == 5 && units[activeUnit].action == 0 && activeUnit <= lastPlayerIndex) {
      byte found = 0;
      byte targetRow = 0;
      byte targetCol = 0;
      for (byte row = 0; row < maxRow; row++) {
        for (byte col = 0; col <= maxCol; col++) {
          if (units[activeUnit].job == 6) {
            // Job 6 targets other allied units in range. Every other job targets units with an
            // index above lastPlayerIndex. Matches are counted in row-major order, and targetIndex
            // picks the nth.
            if (reachable[row][col] == 1 && unitMap[row][col] <= lastPlayerIndex && unitMap[row][col] != -1) {
              if (found == targetIndex) {
                targetRow = row;
                targetCol = col;
              }
              found++;
            }
          } else if (reachable[row][col] == 1 && unitMap[row][col] > lastPlayerIndex) {
            if (found == targetIndex) {
              targetRow = row;
              targetCol = col;
            }
            found++;
          }
        }
      }
      // The target is chosen with the current targetIndex before a key changes it. The cursor
      // heads there, and a new index only takes effect on the next idle call.
      units[activeUnit].targetTileRow = targetRow;
      units[activeUnit].targetTileCol = targetCol;
      // Keys 3, 14, 4 and 10 step back through the targets and take precedence. Keys 2, 8, 5 and
      // 12 step forward. Both wrap around targetCount.
      if (keyStates[3] <= 0 && keyStates[14] <= 0 && keyStates[4] <= 0 && keyStates[10] <= 0) {
        if (keyStates[2] > 0 || keyStates[8] > 0 || keyStates[5] > 0 || keyStates[12] > 0) {
          if (targetIndex == targetCount - 1) {
            targetIndex = 0;
          } else {
            targetIndex++;
          }
          resetKeys();
        }
      } else {
        if (targetIndex == 0) {
          targetIndex = (byte) (targetCount - 1);
        } else {
          targetIndex--;
        }
        resetKeys();
      }
      if (cursorTileRow != targetRow) {
        if (cursorTileRow - targetRow > 0) {
          pendingUp += cursorTileRow - targetRow;
        } else {
          pendingDown += targetRow - cursorTileRow;
        }
      }
      if (cursorTileCol != targetCol) {
        if (cursorTileCol - targetCol > 0) {
          pendingLeft += cursorTileCol - targetCol;
        } else {
          pendingRight += targetCol - cursorTileCol;
        }
      }
    } else if (pendingDown == 0 && pendingRight == 0 && pendingUp == 0 && pendingLeft == 0 && state == 1 && animFrame % 2 == 0
        && (activeUnit == -1 || activeUnit != -1 && (units[activeUnit].phase != 5 || units[activeUnit].action == 0) && units[activeUnit].phase != 15)) {
      autoJump = false;
      // At most one step is queued per sample, with priority down, up, right, left. Key 16 is read
      // only when none of those keys is held.
      if (keyStates[3] <= 0 && keyStates[14] <= 0) {
        if (keyStates[2] <= 0 && keyStates[8] <= 0) {
          if (keyStates[5] <= 0 && keyStates[12] <= 0) {
            if (keyStates[4] <= 0 && keyStates[10] <= 0) {
              if (keyStates[16] > 0) {
                // jump to the next unit in idle state
                autoJump = true;
                // The search starts after the unit under the cursor. An empty tile (-1) or an
                // enemy index makes it start from unit 0.
                int unitIndex = unitMap[cursorTileRow][cursorTileCol];
                byte tries = 0;
                // Only units not in phase 0 count as tries. After lastPlayerIndex + 1 of them it
                // gives up without moving. The first idle unit found ends the loop.
                while (tries <= lastPlayerIndex) {
                  unitIndex++;
                  if (unitIndex > lastPlayerIndex) {
                    unitIndex = 0;
                  }
                  if (units[unitIndex].phase != 0) {
                    tries++;
                    continue;
                  }
                  if (units[unitIndex].tileRow - cursorTileRow > 0) {
                    pendingDown += units[unitIndex].tileRow - cursorTileRow;
                  } else {
                    pendingUp += cursorTileRow - units[unitIndex].tileRow;
                  }
                  if (units[unitIndex].tileCol - cursorTileCol > 0) {
                    pendingRight += units[unitIndex].tileCol - cursorTileCol;
                    break;
                  }
                  pendingLeft += cursorTileCol - units[unitIndex].tileCol;
                  break;
                }
              }
            } else {
              pendingLeft++;
            }
          } else {
            pendingRight++;
          }
        } else {
          pendingUp++;
        }
      } else {
        pendingDown++;
      }
    }
    // Each tile takes four ticks. Three of them move 8 px (cursor on screen) or 6 px (map scroll),
    // and the fourth changes cursorTileRow. The map scrolls only for rows 4 to maxRow - 5.
    if (pendingDown > 0) {
      if (cursorTileRow >= maxRow - 4 && cursorTileRow < maxRow - 1) {
        if (downStep < 3) {
          cursorOffsetY += 8;
          downStep++;
        } else {
          downStep = 0;
          cursorTileRow++;
          oldCursorRow = cursorTileRow;
          pendingDown--;
        }
      } else if (cursorTileRow < maxRow - 4 && cursorTileRow >= 4) {
        if (downStep < 3) {
          viewScrollY -= 6;
          downStep++;
        } else {
          downStep = 0;
          // The row is recorded before the increment here but after it in the edge branches. The
          // mismatch is what makes updateAndScroll shift the tile buffer in the middle zone. At the
          // edges the two already match, so the buffer stays put and only the cursor moves on
          // screen.
          oldCursorRow = cursorTileRow;
          cursorTileRow++;
          pendingDown--;
        }
      } else if (cursorTileRow < 4 && cursorTileRow > 0) {
        if (downStep < 3) {
          cursorOffsetY += 8;
          downStep++;
        } else {
          downStep = 0;
          cursorTileRow++;
          oldCursorRow = cursorTileRow;
          pendingDown--;
        }
      } else {
        // A step that cannot be taken is still consumed, so a queued move never stalls. Rows 1 to
        // maxRow - 1 are the range this method moves within.
        pendingDown--;
      }
    }
    if (pendingUp > 0) {
      if (cursorTileRow > maxRow - 4 && cursorTileRow < maxRow) {
        if (upStep < 3) {
          cursorOffsetY -= 8;
          upStep++;
        } else {
          upStep = 0;
          cursorTileRow--;
          oldCursorRow = cursorTileRow;
          pendingUp--;
        }
      } else if (cursorTileRow > 4) {
        if (upStep < 3) {
          viewScrollY += 6;
          upStep++;
        } else {
          upStep = 0;
          oldCursorRow = cursorTileRow;
          cursorTileRow--;
          pendingUp--;
        }
      } else if (cursorTileRow > 1) {
        if (upStep < 3) {
          cursorOffsetY -= 8;
          upStep++;
        } else {
          upStep = 0;
          cursorTileRow--;
          oldCursorRow = cursorTileRow;
          pendingUp--;
        }
      } else {
        // Up requests at row 1 or above are dropped here, so upward moves stop at row 1.
        pendingUp--;
      }
    }
    if (pendingRight > 0) {
      if (cursorTileCol < maxCol - 1 && cursorTileCol >= maxCol - 4) {
        if (rightStep < 3) {
          cursorOffsetX += 8;
          rightStep++;
        } else {
          rightStep = 0;
          cursorTileCol++;
          oldCursorCol = cursorTileCol;
          pendingRight--;
        }
      } else if (cursorTileCol < maxCol - 4 && cursorTileCol >= 4) {
        if (rightStep < 3) {
          viewScrollX -= 6;
          rightStep++;
        } else {
          rightStep = 0;
          oldCursorCol = cursorTileCol;
          cursorTileCol++;
          pendingRight--;
        }
      } else if (cursorTileCol > 0 && cursorTileCol < 4) {
        if (rightStep < 3) {
          cursorOffsetX += 8;
          rightStep++;
        } else {
          rightStep = 0;
          cursorTileCol++;
          oldCursorCol = cursorTileCol;
          pendingRight--;
        }
      } else {
        pendingRight--;
      }
    }
    if (pendingLeft > 0) {
      if (cursorTileCol > maxCol - 4 && cursorTileCol < maxCol) {
        if (leftStep < 3) {
          cursorOffsetX -= 8;
          leftStep++;
        } else {
          leftStep = 0;
          cursorTileCol--;
          oldCursorCol = cursorTileCol;
          pendingLeft--;
        }
      } else if (cursorTileCol > 4) {
        if (leftStep < 3) {
          viewScrollX += 6;
          leftStep++;
        } else {
          leftStep = 0;
          oldCursorCol = cursorTileCol;
          cursorTileCol--;
          pendingLeft--;
        }
      } else if (cursorTileCol > 1) {
        if (leftStep < 3) {
          cursorOffsetX -= 8;
          leftStep++;
        } else {
          leftStep = 0;
          cursorTileCol--;
          oldCursorCol = cursorTileCol;
          pendingLeft--;
        }
      } else {
        pendingLeft--;
      }
    }
  }

  private void updateAndScroll() {
    if (!cursorLocked && !gameOver && !fastAnim && !popupOpen && !eventRunning) {
      updateCursor();
    }
    if (cursorTileRow != oldCursorRow || cursorTileCol != oldCursorCol) {
      redrawScrolled(cursorTileRow, cursorTileCol, oldCursorRow, oldCursorCol);
      oldCursorRow = cursorTileRow;
      oldCursorCol = cursorTileCol;
      // After redrawScrolled has shifted the buffer by a whole tile, the partial scroll of up to
      // 18 px (three 6 px ticks) is dropped. Otherwise the view would be offset twice.
      viewScrollY = 0;
      viewScrollX = 0;
    }
  }

  // Draws up to 10 lines of messageLines starting at listIndex
  void drawTextLines(Graphics graphics, int x, int y, int width, int height, int textX, int textY) {
    // The white colour and the clip stay set on graphics after return. With messageLines null,
    // nothing is drawn but the clip is still applied.
    graphics.setColor(GameConstants.COLOR_WHITE);
    graphics.setClip(x, y, width, height);
    if (messageLines != null) {
      int lineY = textY;
      for (int line = 0; line < 10 && listIndex + line < messageLines.size(); line++) {
        // An anchor of 0 is treated by MIDP as TOP|LEFT.
        graphics.drawString((String) messageLines.elementAt(listIndex + line), textX, lineY, 0);
        lineY += GameCanvas.charHeight + 1;
      }
    }
  }

  /**
   * The weapon id depends on the unit's job group, and for three groups on whether chapterIndex is
   * past 4. Jobs not listed keep their current weapon.
   */
  private void equipDefaultWeapon(byte unitIndex) {
    if (units[unitIndex].job != 0 && units[unitIndex].job != 3 && units[unitIndex].job != 4 && units[unitIndex].job != 8) {
      if (units[unitIndex].job != 1 && units[unitIndex].job != 7 && units[unitIndex].job != 9) {
        if (units[unitIndex].job != 2 && units[unitIndex].job != 5 && units[unitIndex].job != 10) {
          if (units[unitIndex].job == 6) {
            units[unitIndex].weaponSlots[0].assign(units[unitIndex].job, (byte) 0, (byte) 19);
          } else if (units[unitIndex].job != 11 && units[unitIndex].job != 12) {
            if (units[unitIndex].job == 13) {
              units[unitIndex].weaponSlots[0].assign(units[unitIndex].job, (byte) 0, (byte) 14);
            } else if (units[unitIndex].job == 14) {
              units[unitIndex].weaponSlots[0].assign(units[unitIndex].job, (byte) 0, (byte) 8);
            }
          } else {
            units[unitIndex].weaponSlots[0].assign(units[unitIndex].job, (byte) 0, (byte) 2);
          }
        } else if (chapterIndex > 4) {
          units[unitIndex].weaponSlots[0].assign(units[unitIndex].job, (byte) 0, (byte) 14);
        } else {
          units[unitIndex].weaponSlots[0].assign(units[unitIndex].job, (byte) 0, (byte) 13);
        }
      } else if (chapterIndex > 4) {
        units[unitIndex].weaponSlots[0].assign(units[unitIndex].job, (byte) 0, (byte) 8);
      } else {
        units[unitIndex].weaponSlots[0].assign(units[unitIndex].job, (byte) 0, (byte) 7);
      }
    } else if (chapterIndex > 4) {
      units[unitIndex].weaponSlots[0].assign(units[unitIndex].job, (byte) 0, (byte) 1);
    } else {
      units[unitIndex].weaponSlots[0].assign(units[unitIndex].job, (byte) 0, (byte) 1);
    }
  }

  public static void startMove(byte unitIndex, int fromRow, int fromCol, int toRow, int toCol) {
    units[unitIndex].phase = 3;
    walkColDelta = 0;
    walkRowDelta = 0;
    walkOriginRow = (byte) fromRow;
    walkOriginCol = (byte) fromCol;
    // The unit's row and col already hold the destination while it moves. The start is kept in
    // walkOriginRow and walkOriginCol, and the step offsets are cleared so the animation begins at the
    // origin.
    units[unitIndex].tileRow = (byte) toRow;
    units[unitIndex].tileCol = (byte) toCol;
    units[unitIndex].walkDownStep = 0;
    units[unitIndex].walkRightStep = 0;
    units[unitIndex].walkUpStep = 0;
    units[unitIndex].walkLeftStep = 0;
    units[unitIndex].walkOffsetY = 0;
    units[unitIndex].walkOffsetX = 0;
    bestSteps = 0;
  }

  private void runChapterScript() {
    switch (chapterIndex) {
      case 0:
        chapterScripts.runStage0();
        break;
      case 1:
        chapterScripts.runStage1();
        break;
      case 2:
        chapterScripts.runStage2();
        break;
      case 3:
        chapterScripts.runStage3();
        break;
      case 4:
        chapterScripts.runStage4();
        break;
      case 5:
        chapterScripts.runStage5();
        break;
      case 6:
        chapterScripts.runStage6();
        break;
      case 7:
        chapterScripts.runStage7();
        break;
      default:
        break;
    }
    // Stage scripts can only request the next chapter by setting nextChapterPending. It is applied once after
    // the script and then cleared. A stage outside 0-7 runs no script but still applies a pending
    // next chapter.
    if (nextChapterPending) {
      nextChapter();
      nextChapterPending = false;
    }
  }

  // Recomputes paths from the unit to the cursor tile, once per new cursor tile
  private void buildMovePath(int unitIndex) {
    // Paths are rebuilt only for an in-range tile not held by this unit, and only when the tile
    // differs from the last search.
    if (reachable[cursorTileRow][cursorTileCol] == 1 && unitMap[cursorTileRow][cursorTileCol] != unitIndex && (pathGoalRow != cursorTileRow || pathGoalCol != oldCursorCol)) {
      pathGoalRow = cursorTileRow;
      pathGoalCol = cursorTileCol;
      if (bestPath != null) {
        bestPath.removeAllElements();
      }
      if (currentPath != null) {
        currentPath.removeAllElements();
      }
      pathFound = false;
      bestSteps = 100;
      bestCost = 1000;
      // steps and pathCost restart for each of the four start directions. pathFound,
      // bestCost, bestPath and currentPath are set once before the loop, so they carry across all
      // four searches.
      for (byte dir = 0; dir <= 3; dir++) {
        steps = 0;
        pathCost = 0;
        findPath(units[unitIndex].tileRow, units[unitIndex].tileCol, units[unitIndex].move, dir);
      }
    }
  }

    /**
     * Advances the battle by one tick. Even values of turnCounter run the player side and odd
     * values the enemy side. A side ends its turn only when each of its units is in phase 1 or 13;
     * its survivors are then put back to phase 0 and turnCounter moves on. Indices 0..lastPlayerIndex
     * are player units and 10..lastUnitIndex enemies. unitMap holds a unit index per tile, or -1
     * when empty, and a unit whose hp hits 0 leaves unitMap and goes to phase 13.
     */
    private void updateBattle() {
        if (units[0].phase == 13) {
            gameOver = true;
            chapterTitle = "游戏结束";
        }
        // even turns: the player's units act
        if (turnCounter % 2 == 0) {
            cursorVisible = true;
            turnOver = true;
            for (byte b = 0; b <= lastUnitIndex; b++) {
                byte shownPhase = units[b].phase;
                // During the player turn an enemy (index above lastPlayerIndex) idle in phase 0 is
                // treated as phase 1 here. It can then be picked and inspected like a player unit
                // that has already acted. Only the local copy changes; the enemy's own phase stays
                // 0.
                if (b > lastPlayerIndex && units[b].phase == 0) {
                    shownPhase = (byte) (units[b].phase + 1);
                }
                switch (shownPhase) {
                    case -6:
                        // Info screens slide. Opening sets transitionPhase to 10 with pageOpen
                        // true, and it counts down to 0 before keys are read. Backing out clears
                        // pageOpen, it counts back up to 10, and the unit then returns to the menu
                        // on the entry that opened the screen.
                        if (transitionPhase > 0 && pageOpen) {
                            transitionPhase = (byte) (transitionPhase - 1);
                        } else if (!pageOpen) {
                            if (transitionPhase < 10) {
                                transitionPhase = (byte) (transitionPhase + 1);
                            } else {
                                listOffset = 0;
                                confirmMode = true;
                                transitionPhase = 0;
                                pageOpen = true;
                                units[b].phase = -4;
                                cursorIndex = 1;
                                cursorLocked = true;
                                firstTab = true;
                                scrollOffset = 0;
                            }
                        } else {
                            switch (units[b].action) {
                                case 0:
                                    // firstTab picks the page: true shows weapon slots, false item
                                    // slots. The description under listCursor is shown again on every
                                    // change.
                                    if (keyStates[4] > 0 || keyStates[10] > 0) {
                                        firstTab = true;
                                        message = units[activeUnit].weaponSlots[listCursor].item.description;
                                        messageLines = GameMidlet.wrapText(message, 160, GameCanvas.font);
                                        resetKeys();
                                    }
                                    if (keyStates[5] > 0 || keyStates[12] > 0) {
                                        listOffset = 0;
                                        confirmMode = true;
                                        firstTab = false;
                                        message = units[activeUnit].itemSlots[listCursor].item.description;
                                        messageLines = GameMidlet.wrapText(message, 160, GameCanvas.font);
                                        resetKeys();
                                    }
                                    // listCursor wraps over the five slots, 0..4.
                                    if (keyStates[2] > 0 || keyStates[8] > 0) {
                                        if (listCursor == 0) {
                                            listCursor = 4;
                                        } else {
                                            listCursor = (byte) (listCursor - 1);
                                        }
                                        if (firstTab) {
                                            message = units[activeUnit].weaponSlots[listCursor].item.description;
                                        } else {
                                            message = units[activeUnit].itemSlots[listCursor].item.description;
                                        }
                                        messageLines = GameMidlet.wrapText(message, 160, GameCanvas.font);
                                        resetKeys();
                                    }
                                    if (keyStates[3] > 0 || keyStates[14] > 0) {
                                        if (listCursor == 4) {
                                            listCursor = 0;
                                        } else {
                                            listCursor = (byte) (listCursor + 1);
                                        }
                                        if (firstTab) {
                                            message = units[activeUnit].weaponSlots[listCursor].item.description;
                                        } else {
                                            message = units[activeUnit].itemSlots[listCursor].item.description;
                                        }
                                        messageLines = GameMidlet.wrapText(message, 160, GameCanvas.font);
                                        resetKeys();
                                    }
                                    if (keyStates[1] > 0) {
                                        pageOpen = false;
                                        resetKeys();
                                    }
                                    // confirmMode toggles only on the weapon page, over a
                                    // non-empty slot.
                                    if ((keyStates[16] > 0 || keyStates[17] > 0) && units[activeUnit].weaponSlots[listCursor].item.id != 0 && firstTab) {
                                        confirmMode = !confirmMode;
                                        resetKeys();
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    case -5:
                        if (transitionPhase > 0 && pageOpen) {
                            transitionPhase = (byte) (transitionPhase - 1);
                        } else if (!pageOpen) {
                            if (transitionPhase < 10) {
                                transitionPhase = (byte) (transitionPhase + 1);
                            } else {
                                transitionPhase = 0;
                                pageOpen = true;
                                units[b].phase = -4;
                                cursorIndex = 0;
                                cursorLocked = true;
                                firstTab = true;
                                scrollOffset = 0;
                                units[b].action = 0;
                            }
                        } else {
                            switch (units[b].action) {
                                case 0:
                                    if (keyStates[2] > 0 || keyStates[8] > 0) {
                                        firstTab = true;
                                        message = "说明&人物基本属性.";
                                        messageLines = GameMidlet.wrapText(message, 50, GameCanvas.font);
                                        resetKeys();
                                    }
                                    if (keyStates[3] > 0 || keyStates[14] > 0) {
                                        firstTab = false;
                                        message = "说明&人物战斗属性.";
                                        messageLines = GameMidlet.wrapText(message, 50, GameCanvas.font);
                                        resetKeys();
                                    }
                                    if (keyStates[1] > 0) {
                                        pageOpen = false;
                                        resetKeys();
                                    }
                                    if (keyStates[11] > 0 || keyStates[18] > 0 || keyStates[0] > 0) {
                                        units[b].action = 1;
                                        listCursor = 0;
                                        resetKeys();
                                    }
                                    break;
                                case 1:
                                    // listCursor wraps over the seven stat entries, 0..6.
                                    if (keyStates[2] > 0 || keyStates[8] > 0) {
                                        if (listCursor == 0) {
                                            listCursor = 6;
                                        } else {
                                            listCursor = (byte) (listCursor - 1);
                                        }
                                        resetKeys();
                                    }
                                    if (keyStates[3] > 0 || keyStates[14] > 0) {
                                        if (listCursor == 6) {
                                            listCursor = 0;
                                        } else {
                                            listCursor = (byte) (listCursor + 1);
                                        }
                                        resetKeys();
                                    }
                                    switch (listCursor) {
                                        case 0:
                                            if (scrollOffset == 0) {
                                                message = "力量&人物的力量强度,影响给予敌人的物理伤害.";
                                            } else {
                                                message = "攻击&给予敌人的伤害,根据敌人的防御和魔防而变化.";
                                            }
                                            break;
                                        case 1:
                                            if (scrollOffset == 0) {
                                                message = "魔力&人物的魔法强度,魔法的攻击力和防御力与魔力成正比.";
                                            } else {
                                                message = "必杀&命中时会心一击的概率,发动时造成的伤害为通常的三倍.";
                                            }
                                            break;
                                        case 2:
                                            if (scrollOffset == 0) {
                                                message = "技术&人物的技量值,数值越高越容易命中敌人.";
                                            } else {
                                                message = "命中&攻击的命中概率,根据敌人的回避和所处地形而变化.";
                                            }
                                            break;
                                        case 3:
                                            if (scrollOffset == 0) {
                                                message = "速度&人物的速度值,决定回避概率和是否连续攻击.";
                                            } else {
                                                message = "回避&回避敌人攻击的概率,根据敌人的命中而变化.";
                                            }
                                            break;
                                        case 4:
                                            if (scrollOffset == 0) {
                                                message = "幸运&人物的运气值,可以使多种属性发生变化.";
                                            } else {
                                                message = "防御&降低敌人物理伤害的能力,根据敌人的职业和所处的地形而变化.";
                                            }
                                            break;
                                        case 5:
                                            if (scrollOffset == 0) {
                                                message = "防御&人物的防御力,可以减少物理伤害.";
                                            } else {
                                                message = "魔防&降低敌人魔法伤害的能力,根据敌人的职业和所处的地形而变化.";
                                            }
                                            break;
                                        case 6:
                                            if (scrollOffset == 0) {
                                                message = "移动&一回合可移动的距离,随着地形的不同而变化.";
                                            } else {
                                                message = "射程&攻击的射程,决定可以攻击敌人的格数.";
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    // Any confirm or back key returns from the entry list to the
                                    // page choice and restores the page heading.
                                    if (keyStates[11] > 0 || keyStates[18] > 0 || keyStates[0] > 0 || keyStates[1] > 0) {
                                        units[b].action = 0;
                                        if (scrollOffset == 0) {
                                            message = "说明&人物基本属性.";
                                        } else {
                                            message = "说明&人物战斗属性.";
                                        }
                                        resetKeys();
                                    }
                                    messageLines = GameMidlet.wrapText(message, 58, GameCanvas.font);
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    case -4:
                        // A negative scrollOffset is a delay after the menu appears. It is set to
                        // -11 and counts up by one per tick, and keys are ignored until it reaches
                        // 0.
                        if (scrollOffset < 0) {
                            scrollOffset++;
                            break;
                        }
                        if (keyStates[8] > 0 || keyStates[2] > 0) {
                            if (cursorIndex == 0) {
                                cursorIndex = 2;
                            } else {
                                cursorIndex--;
                            }
                            resetKeys();
                        }
                        if (keyStates[14] > 0 || keyStates[3] > 0) {
                            if (cursorIndex == 2) {
                                cursorIndex = 0;
                            } else {
                                cursorIndex++;
                            }
                            resetKeys();
                        }
                        // Menu for an inspected unit: 0 shows status (phase -5), 1 shows items
                        // (phase -6), 2 closes it.
                        if (keyStates[11] > 0 || keyStates[18] > 0 || keyStates[0] > 0) {
                            switch (cursorIndex) {
                                case 0:
                                    units[b].phase = -5;
                                    units[b].action = 0;
                                    scrollOffset = 0;
                                    if (scrollOffset == 0) {
                                        message = "说明&人物基本属性.";
                                    } else {
                                        message = "说明&人物战斗属性.";
                                    }
                                    messageLines = GameMidlet.wrapText(message, 50, GameCanvas.font);
                                    listIndex = 0;
                                    transitionPhase = 10;
                                    pageOpen = true;
                                    break;
                                case 1:
                                    firstTab = true;
                                    units[b].phase = -6;
                                    units[b].action = 0;
                                    units[b].animStep = 0;
                                    scrollOffset = 0;
                                    if (scrollOffset == 0) {
                                        message = units[activeUnit].weaponSlots[0].item.description;
                                    } else {
                                        message = units[activeUnit].itemSlots[0].item.description;
                                    }
                                    messageLines = GameMidlet.wrapText(message, 160, GameCanvas.font);
                                    transitionPhase = 10;
                                    listIndex = 0;
                                    pageOpen = true;
                                    listCursor = 0;
                                    listOffset = 0;
                                    break;
                                case 2:
                                    // Closing the inspection puts an enemy back to phase 0 and a
                                    // player unit back to phase 1, undoing the mapping made at the
                                    // top of this loop.
                                    if (b > lastPlayerIndex) {
                                        units[b].phase = 0;
                                    } else {
                                        units[b].phase = 1;
                                    }
                                    activeUnit = -1;
                                    cursorLocked = false;
                                    break;
                                default:
                                    break;
                            }
                            resetKeys();
                        }
                        // The back key returns to phase -3 without ending the inspection.
                        if (keyStates[1] > 0) {
                            units[b].phase = -3;
                            cursorLocked = false;
                            resetKeys();
                        }
                        break;
                    case -3:
                        // While inspecting, confirm opens the menu after an 11-tick delay, and the
                        // back key ends the inspection and frees activeUnit.
                        if (keyStates[18] > 0 || keyStates[11] > 0 || keyStates[0] > 0) {
                            cursorLocked = true;
                            scrollOffset = -11;
                            units[b].phase = -4;
                            cursorIndex = 0;
                            resetKeys();
                        }
                        if (keyStates[1] > 0) {
                            if (b > lastPlayerIndex) {
                                units[b].phase = 0;
                            } else {
                                units[b].phase = 1;
                            }
                            activeUnit = -1;
                            resetKeys();
                        }
                        break;
                    case 1:
                        // A finished unit, or an idle enemy as above, is picked only when the
                        // cursor is on it, activeUnit is -1, and neither missionComplete nor
                        // gameOver is set.
                        if (cursorTileRow == units[b].tileRow && cursorTileCol == units[b].tileCol
                                && (keyStates[18] > 0 || keyStates[11] > 0) && activeUnit == -1 && !missionComplete
                                && !gameOver) {
                            activeUnit = b;
                            markReachable(activeUnit);
                            resetKeys();
                            units[b].phase = -3;
                        }
                        break;
                    default:
                        break;
                }
            }
            for (byte b = 0; b <= lastPlayerIndex; b++) {
                switch (units[b].phase) {
                    case 0:
                        // Picking a unit to move also needs state 1. The cursor tile is kept in
                        // pathGoalRow and pathGoalCol.
                        if (cursorTileRow == units[b].tileRow && cursorTileCol == units[b].tileCol
                                && (keyStates[18] > 0 || keyStates[11] > 0) && activeUnit == -1 && !missionComplete
                                && !gameOver && state == 1) {
                            units[b].phase = 2;
                            activeUnit = b;
                            markReachable(activeUnit);
                            resetKeys();
                            pathGoalRow = cursorTileRow;
                            pathGoalCol = cursorTileCol;
                        }
                        break;
                    case 2:
                        if (keyStates[1] > 0) {
                            if (bestPath != null) {
                                bestPath.removeAllElements();
                            }
                            units[b].phase = 0;
                            activeUnit = -1;
                            resetKeys();
                        }
                        buildMovePath(b);
                        if (keyStates[18] <= 0 && keyStates[11] <= 0) {
                            break;
                        }
                        // A destination is accepted when it is marked reachable and is either
                        // empty (unitMap below 0) or the unit's own tile, so a unit can act
                        // without moving.
                        if (reachable[cursorTileRow][cursorTileCol] == 1 && (unitMap[cursorTileRow][cursorTileCol] < 0
                                || units[b].tileRow == cursorTileRow && units[b].tileCol == cursorTileCol)) {
                            units[b].phase = 3;
                            // Copy the unit's index to the destination before clearing the origin.
                            // When the unit stays on its own tile both cells are the same, and
                            // clearing the origin would erase the unit from unitMap.
                            unitMap[cursorTileRow][cursorTileCol] = unitMap[units[b].tileRow][units[b].tileCol];
                            if (units[b].tileRow != cursorTileRow || units[b].tileCol != cursorTileCol) {
                                unitMap[units[b].tileRow][units[b].tileCol] = -1;
                            }
                            // walkOriginRow and walkOriginCol keep the start tile. The move can then be
                            // undone from the action menu, and the walk below can work out which
                            // tile was just left. walkRowDelta and walkColDelta hold the one tile step in
                            // progress.
                            walkColDelta = 0;
                            walkRowDelta = 0;
                            walkOriginRow = units[b].tileRow;
                            walkOriginCol = units[b].tileCol;
                            units[b].tileRow = cursorTileRow;
                            units[b].tileCol = cursorTileCol;
                            units[b].walkUpStep = 0;
                            units[b].walkRightStep = 0;
                            units[b].walkDownStep = 0;
                            units[b].walkLeftStep = 0;
                            units[b].walkOffsetX = 0;
                            units[b].walkOffsetY = 0;
                            pathStep = 0;
                        }
                        resetKeys();
                        break;
                    case 3:
                        // walk the stored path one tile at a time
                        if (walkRowDelta == 0 && walkColDelta == 0) {
                            // A new step is read only after the previous one finished, with
                            // walkRowDelta and walkColDelta both zero. Path codes: 0 is one tile up, 1 is
                            // right, 2 is down and 3 is left. When the unit did not change tile, or the
                            // path is used up, the walk ends.
                            if (pathStep < bestPath.size() && (units[b].tileRow != walkOriginRow || units[b].tileCol != walkOriginCol)) {
                                switch (Integer.parseInt(bestPath.elementAt(pathStep).toString())) {
                                    case 0:
                                        walkRowDelta--;
                                        break;
                                    case 1:
                                        walkColDelta++;
                                        break;
                                    case 2:
                                        walkRowDelta++;
                                        break;
                                    case 3:
                                        walkColDelta--;
                                        break;
                                    default:
                                        break;
                                }
                                pathStep++;
                            } else {
                                // Arrived. The action menu (phase 4) opens after an 11-tick delay.
                                // The cursor starts on entry 0 only when checkAttackTargets left
                                // canAct set.
                                units[b].phase = 4;
                                cursorLocked = true;
                                scrollOffset = -11;
                                checkAttackTargets(b);
                                if (canAct) {
                                    cursorIndex = 0;
                                } else {
                                    cursorIndex = 1;
                                }
                            }
                        }
                        // Each tile takes 4 ticks of 6 pixels, 24 pixels per tile. Only one axis
                        // moves per tick, and that direction's step counter is reset once the tile
                        // is done.
                        if (walkRowDelta > 0) {
                            if (units[b].walkDownStep < 4) {
                                units[b].walkOffsetY += 6;
                                units[b].walkDownStep++;
                                break;
                            }
                            units[b].walkDownStep = 0;
                            walkRowDelta--;
                            // walkOffsetY is now a multiple of 24, so walkOffsetY / 24 tiles have been
                            // crossed, and minus one gives the tile just left. Moving down from
                            // row 5: after one tile walkOffsetY is 24 and row 5 is marked; after
                            // two it is 48 and row 6 is marked.
                            tileAnimGrid[walkOriginRow + units[b].walkOffsetY / 24 - 1][walkOriginCol + units[b].walkOffsetX / 24] = 7;
                            break;
                        }
                        if (walkColDelta > 0) {
                            if (units[b].walkRightStep < 4) {
                                units[b].walkOffsetX += 6;
                                units[b].walkRightStep++;
                                break;
                            }
                            units[b].walkRightStep = 0;
                            walkColDelta--;
                            tileAnimGrid[walkOriginRow + units[b].walkOffsetY / 24][walkOriginCol + units[b].walkOffsetX / 24 - 1] = 7;
                            break;
                        }
                        if (walkRowDelta < 0) {
                            if (units[b].walkUpStep < 4) {
                                units[b].walkOffsetY -= 6;
                                units[b].walkUpStep++;
                                break;
                            }
                            units[b].walkUpStep = 0;
                            walkRowDelta++;
                            // Upward the offset is negative. After one tile walkOffsetY is -24, -24
                            // / 24 is -1, and 5 - 1 + 1 = 5 marks the tile just left.
                            tileAnimGrid[walkOriginRow + units[b].walkOffsetY / 24 + 1][walkOriginCol + units[b].walkOffsetX / 24] = 7;
                            break;
                        }
                        if (walkColDelta < 0) {
                            if (units[b].walkLeftStep < 4) {
                                units[b].walkOffsetX -= 6;
                                units[b].walkLeftStep++;
                                break;
                            }
                            units[b].walkLeftStep = 0;
                            walkColDelta++;
                            tileAnimGrid[walkOriginRow + units[b].walkOffsetY / 24][walkOriginCol + units[b].walkOffsetX / 24 + 1] = 7;
                        }
                        break;
                    case 4:
                        if (scrollOffset < 0) {
                            scrollOffset++;
                            break;
                        }
                        // The back key undoes the move. The unit returns to its start tile in
                        // unitMap and in its own fields, the reachable marks are rebuilt, and
                        // phase 2 lets the player pick again.
                        if (keyStates[1] > 0) {
                            units[b].phase = 2;
                            if (walkOriginRow != units[b].tileRow || walkOriginCol != units[b].tileCol) {
                                unitMap[walkOriginRow][walkOriginCol] = unitMap[units[b].tileRow][units[b].tileCol];
                                unitMap[units[b].tileRow][units[b].tileCol] = -1;
                            }
                            units[b].tileRow = walkOriginRow;
                            units[b].tileCol = walkOriginCol;
                            markReachable(activeUnit);
                            cursorLocked = false;
                            scrollOffset = 0;
                            resetKeys();
                        }
                        if (keyStates[8] > 0 || keyStates[2] > 0) {
                            // Entry 0 is skipped when nothing can be attacked. Moving back from 1
                            // then wraps to 5, and moving forward from 5 lands on 1. Entries: 0
                            // opens targeting (phase 5), 1 status, 2 items, 3 and 4 change state,
                            // 5 finishes the unit.
                            if (cursorIndex != 0 && (canAct || cursorIndex != 1)) {
                                cursorIndex--;
                            } else {
                                cursorIndex = 5;
                            }
                            resetKeys();
                        }
                        if (keyStates[14] > 0 || keyStates[3] > 0) {
                            if (cursorIndex == 5) {
                                if (canAct) {
                                    cursorIndex = 0;
                                } else {
                                    cursorIndex = 1;
                                }
                            } else {
                                cursorIndex++;
                            }
                            resetKeys();
                        }
                        if (keyStates[18] <= 0 && keyStates[11] <= 0) {
                            break;
                        }
                        switch (cursorIndex) {
                            case 0:
                                units[b].phase = 5;
                                units[b].action = 0;
                                units[b].animStep = 0;
                                units[b].targetTileRow = units[b].tileRow;
                                units[b].targetTileCol = units[b].tileCol;
                                cursorLocked = false;
                                targetIndex = 0;
                                break;
                            case 1:
                                firstTab = true;
                                units[b].phase = 6;
                                units[b].animStep = 0;
                                units[b].action = 0;
                                scrollOffset = 0;
                                if (scrollOffset == 0) {
                                    message = "说明&人物基本属性.";
                                } else {
                                    message = "说明&人物战斗属性.";
                                }
                                messageLines = GameMidlet.wrapText(message, 58, GameCanvas.font);
                                listIndex = 0;
                                transitionPhase = 10;
                                pageOpen = true;
                                break;
                            case 2:
                                firstTab = true;
                                units[b].phase = 7;
                                units[b].action = 0;
                                units[b].animStep = 0;
                                scrollOffset = 0;
                                if (scrollOffset == 0) {
                                    message = units[activeUnit].weaponSlots[0].item.description;
                                } else {
                                    message = units[activeUnit].itemSlots[0].item.description;
                                }
                                messageLines = GameMidlet.wrapText(message, 160, GameCanvas.font);
                                transitionPhase = 10;
                                listIndex = 0;
                                pageOpen = true;
                                listCursor = 0;
                                listOffset = 0;
                                break;
                            case 3:
                                maxOffset = 16;
                                listOffset = 0;
                                listCursor = 0;
                                firstTab = true;
                                state = 5;
                                break;
                            case 4:
                                assignStorageToUnitJob(b);
                                listOffset = 0;
                                listCursor = 0;
                                firstTab = true;
                                state = 6;
                                break;
                            // Finishing without acting clears the path and marks the unit done
                            // (phase 1).
                            case 5:
                                if (bestPath != null) {
                                    bestPath.removeAllElements();
                                }
                                cursorLocked = false;
                                units[b].phase = 1;
                                activeUnit = -1;
                                break;
                            default:
                                break;
                        }
                        resetKeys();
                        break;
                    case 5:
                        // Targeting ignores input while scrollOffset counts from 0 up to 7.
                        if (scrollOffset < 7) {
                            scrollOffset++;
                            break;
                        }
                        // Backing out to the menu is refused while the action is 1, 3, 6, 7, 8, 9,
                        // 10 or 11, or while fadeOutPending is set. These cover the combat round,
                        // resolution, experience, level-up, heal and loot steps, so once an attack
                        // is confirmed it runs to the end.
                        if (keyStates[1] > 0 && units[b].action != 1 && units[b].action != 3 && units[b].action != 7
                                && units[b].action != 6 && units[b].action != 8 && !fadeOutPending
                                && units[b].action != 9 && units[b].action != 10 && units[b].action != 11) {
                            units[b].phase = 4;
                            if (canAct) {
                                cursorIndex = 0;
                            } else {
                                cursorIndex = 1;
                            }
                            cursorLocked = true;
                            scrollOffset = -11;
                            resetKeys();
                        }
                        // A confirm needs a tile marked 1 in reachable. Most units need an enemy
                        // index there (above lastPlayerIndex). Job 6 instead needs an index of
                        // lastPlayerIndex or less, but not an empty tile (-1), and heals (action 9)
                        // rather than fights.
                        if ((keyStates[18] > 0 || keyStates[11] > 0) && unitMap[cursorTileRow][cursorTileCol] > lastPlayerIndex
                                && reachable[cursorTileRow][cursorTileCol] == 1 && units[b].job != 6
                                || units[b].job == 6 && (keyStates[18] > 0 || keyStates[11] > 0)
                                && unitMap[cursorTileRow][cursorTileCol] <= lastPlayerIndex
                                && unitMap[cursorTileRow][cursorTileCol] != -1
                                && reachable[cursorTileRow][cursorTileCol] == 1) {
                            switch (units[b].action) {
                                case 0:
                                    units[b].targetTileRow = cursorTileRow;
                                    units[b].targetTileCol = cursorTileCol;
                                    // Attacker and defender record each other's tile before
                                    // prepareCombat, so either side can find the other through
                                    // unitMap later.
                                    units[unitMap[units[b].targetTileRow][units[b].targetTileCol]].targetTileRow = units[b].tileRow;
                                    units[unitMap[units[b].targetTileRow][units[b].targetTileCol]].targetTileCol = units[b].tileCol;
                                    prepareCombat(b, unitMap[units[b].targetTileRow][units[b].targetTileCol]);
                                    // autoPlay 0 plays the fight on the map (action 1) and holds
                                    // the defender in phase 14. Any other mode only raises
                                    // fadeOutPending once.
                                    if (units[b].job == 6) {
                                        units[b].action = 9;
                                        units[b].animStep = 0;
                                    } else if (autoPlay == 0) {
                                        units[b].action = 1;
                                        units[b].combatState = 0;
                                        units[unitMap[units[b].targetTileRow][units[b].targetTileCol]].combatState = 0;
                                        units[unitMap[units[b].targetTileRow][units[b].targetTileCol]].phase = 14;
                                    } else if (!fadeOutPending) {
                                        fadeOutPending = true;
                                    }
                                    attackStep = 0;
                                    units[b].targetTileRow = units[unitMap[cursorTileRow][cursorTileCol]].tileRow;
                                    units[b].targetTileCol = units[unitMap[cursorTileRow][cursorTileCol]].tileCol;
                                    units[b].animStep = 0;
                                    if (bestPath != null) {
                                        bestPath.removeAllElements();
                                    }
                                    break;
                                default:
                                    break;
                            }
                            resetKeys();
                        }
                        switch (units[b].action) {
                            case 1:
                                // playCombatRound runs every tick until the attacker's combatState
                                // becomes -1. Only then does the fight move on to resolution
                                // (action 3).
                                if (units[b].combatState != -1) {
                                    playCombatRound(unitMap[units[b].tileRow][units[b].tileCol],
                                            unitMap[units[b].targetTileRow][units[b].targetTileCol], true);
                                    break;
                                }
                                if (units[b].tileRow != units[b].targetTileRow || units[b].tileCol != units[b].targetTileCol) {
                                    moveTo(units[b].tileRow, units[b].tileCol, cursorTileRow, cursorTileCol, (byte) 20);
                                }
                                units[b].action = 3;
                                units[b].animStep = 0;
                                break;
                            case 3:
                                // Resolution waits until pendingDown, pendingRight, pendingUp and pendingLeft
                                // are all zero.
                                if (pendingDown == 0 && pendingRight == 0 && pendingUp == 0 && pendingLeft == 0) {
                                    targetUnit = 0;
                                    // Keep the target's index before its tile can be set to -1
                                    // below. The loot step (action 10) still reads the defeated
                                    // unit's hp and first weapon through targetUnit after it
                                    // has left unitMap.
                                    targetUnit = unitMap[units[b].targetTileRow][units[b].targetTileCol];
                                    if (units[unitMap[units[b].targetTileRow][units[b].targetTileCol]].hp == 0 && units[b].hp != 0) {
                                        units[unitMap[units[b].targetTileRow][units[b].targetTileCol]].phase = 13;
                                        // Kill reward is 50 plus half the level-score gap, held to
                                        // 20..100. Target score 30 against own 10 gives 50 + 10 =
                                        // 60. Own 100 against target 0 gives 0, which is raised to
                                        // 20. Integer division truncates, so a gap of -3 counts as
                                        // -1.
                                        expGain = 50 + (units[unitMap[units[b].targetTileRow][units[b].targetTileCol]].levelScore()
                                                - units[b].levelScore()) / 2;
                                        if (expGain < 20) {
                                            expGain = 20;
                                        } else if (expGain > 100) {
                                            expGain = 100;
                                        }
                                        unitMap[units[b].targetTileRow][units[b].targetTileCol] = -1;
                                    } else {
                                        // Without a kill the reward is 20 minus half the unit's
                                        // level, with no floor. Level 10 gives 15 and level 40
                                        // gives 0. From level 42 up the value is negative, which
                                        // the hand-out step treats as nothing to give.
                                        expGain = 20 - units[b].level / 2;
                                    }
                                    // An attacker that died leaves unitMap and frees activeUnit. A
                                    // survivor goes on to the experience step.
                                    if (units[b].hp == 0) {
                                        unitMap[units[b].tileRow][units[b].tileCol] = -1;
                                        units[b].phase = 13;
                                        activeUnit = -1;
                                    } else {
                                        units[b].action = 7;
                                    }
                                    units[b].animStep = 0;
                                    // A defender still on the map (index 10 or more) is released
                                    // from phase 14 to phase 0. A defeated one was already cleared
                                    // to -1 above and is skipped.
                                    if (autoPlay == 0 && unitMap[units[b].targetTileRow][units[b].targetTileCol] >= 10) {
                                        units[unitMap[units[b].targetTileRow][units[b].targetTileCol]].phase = 0;
                                    }
                                }
                                break;
                            case 4:
                                // Action 4 finishes the unit after five more even-frame steps.
                                if (animFrame % 2 == 0) {
                                    if (units[b].animStep < 5) {
                                        units[b].animStep++;
                                    } else {
                                        activeUnit = -1;
                                        units[b].phase = 1;
                                        units[b].animStep = 0;
                                    }
                                }
                                break;
                            case 5:
                                if (units[b].animStep > 8) {
                                    // % and * are applied before ~. So for non-negative animFrame
                                    // this is ~0 = -1 on even frames and ~5 = -6 on odd
                                    // ones, alternating once the charge passes step 8.
                                    backdropOffsetY = (byte) ~(animFrame % 2 * 5);
                                }
                                if (animFrame % 2 == 0) {
                                    if (units[b].animStep < 15) {
                                        units[b].animStep++;
                                    } else {
                                        backdropOffsetY = 0;
                                        applyHealOrDamage((byte) 1, b, unitMap[units[b].targetTileRow][units[b].targetTileCol]);
                                        units[b].action = 2;
                                        units[b].animStep = 0;
                                    }
                                }
                                break;
                            case 6:
                                if (units[b].combatState != -1) {
                                    playCombatRound(unitMap[units[b].tileRow][units[b].tileCol],
                                            unitMap[units[b].targetTileRow][units[b].targetTileCol], true);
                                    break;
                                }
                                if (!fadeInPending) {
                                    fadeInPending = true;
                                }
                                break;
                            case 7:
                                // hand out the experience gained in this fight
                                if (expGain > -40) {
                                    if (expGain <= 0) {
                                        expGain -= 2;
                                        break;
                                    }
                                    if (expGain > 0) {
                                        if (expGain > 5) {
                                            expGain -= 5;
                                            units[b].exp += 5;
                                        } else {
                                            expGain--;
                                            units[b].exp++;
                                        }
                                        // Reaching 100 resets exp to 0 and adds one level. levelUp
                                        // stays set until the pool is spent, so the level-up
                                        // animation follows the hand-out.
                                        if (units[b].exp >= 100) {
                                            units[b].exp = 0;
                                            units[b].level++;
                                            levelUp = true;
                                        }
                                    }
                                    break;
                                }
                                // The pool is spent. A level gained during the hand-out leads to
                                // the level-up animation (action 8), otherwise straight to loot
                                // (action 10). Both start with animStep and effectFrame at 0.
                                if (levelUp) {
                                    units[b].action = 8;
                                    units[b].animStep = 0;
                                    units[b].effectFrame = 0;
                                    levelUp = false;
                                    break;
                                }
                                units[b].action = 10;
                                units[b].animStep = 0;
                                units[b].effectFrame = 0;
                                break;
                            case 8:
                                if (animFrame % 2 == 0) {
                                    // Level-up runs on even frames. effectFrame counts to 22, with
                                    // updateUnit run at frame 11. animStep then counts to 40 and
                                    // rolls the stat gains from step 4, and the loot step
                                    // follows.
                                    if (units[b].effectFrame < 22) {
                                        if (units[b].effectFrame == 11) {
                                            updateUnit(b);
                                        }
                                        units[b].effectFrame++;
                                    } else if (units[b].animStep < 40) {
                                        units[b].animStep++;
                                        if (units[b].animStep >= 4) {
                                            rollStatGain(b, units[b].animStep);
                                        }
                                    } else {
                                        units[b].action = 10;
                                        units[b].animStep = 0;
                                        units[b].effectFrame = 0;
                                    }
                                }
                                break;
                            case 9:
                                if (animFrame % 2 == 0) {
                                    // The heal sequence advances on even frames only. Step 18
                                    // computes the amount, step 19 sets the message and step 24
                                    // starts effect 3; animStep stops at 25.
                                    if (units[b].animStep == 0) {
                                        healAmount = 0;
                                    }
                                    if (units[b].animStep < 25) {
                                        units[b].animStep++;
                                    }
                                    if (units[b].animStep == 18) {
                                        // Heal amount is magic + level / 2 + the first weapon's
                                        // healPower, cut so hp never passes maxHp. Magic 8, level
                                        // 6 and healPower 10 give 21, but a target at 30/40 gets
                                        // 10. The amount is kept in healAmount for the message at
                                        // step 19.
                                        healAmount = (byte) (units[b].magic + units[b].level / 2
                                                + units[b].weaponSlots[0].item.healPower);
                                        if (units[unitMap[units[b].targetTileRow][units[b].targetTileCol]].hp + healAmount
                                                >= units[unitMap[units[b].targetTileRow][units[b].targetTileCol]].maxHp) {
                                            healAmount = (byte) (units[unitMap[units[b].targetTileRow][units[b].targetTileCol]].maxHp
                                                    - units[unitMap[units[b].targetTileRow][units[b].targetTileCol]].hp);
                                        }
                                    }
                                    if (units[b].animStep == 19) {
                                        message = units[unitMap[units[b].targetTileRow][units[b].targetTileCol]].name
                                                + " 生命恢复 " + healAmount;
                                    }
                                    if (units[b].animStep == 24) {
                                        applyHealOrDamage((byte) 3, b, unitMap[units[b].targetTileRow][units[b].targetTileCol]);
                                    }
                                }
                                break;
                            case 10:
                                // loot from a defeated enemy
                                if (units[b].effectFrame != 10) {
                                    // Loot needs the target's hp to be 0 or less and the acting
                                    // unit not to be job 6. Otherwise, and on an empty roll, the
                                    // unit ends its action in phase 1 and frees activeUnit.
                                    if (units[targetUnit].hp <= 0 && units[b].job != 6) {
                                        // A fresh Random is seeded from randomSeed, and the roll
                                        // becomes the next seed, so drops follow a fixed sequence
                                        // from the starting seed. Bands: below 20 gives 250 gold,
                                        // 20-28 gives 500, 29 gives 1000 and 30-38 the defeated
                                        // unit's first weapon. 39 gives a gem and anything higher
                                        // gives nothing.
                                        byte roll = (byte) (Math.abs(new Random(randomSeed).nextInt()) % 100);
                                        randomSeed = roll;
                                        if (roll < 20) {
                                            message = "获得 250 金";
                                            units[b].effectFrame = 10;
                                            // Gold only grows while below 2147480000, so even the
                                            // largest award cannot pass Integer.MAX_VALUE:
                                            // 2147479999 + 1000 = 2147480999.
                                            if (gold < 2147480000) {
                                                gold += 250;
                                            }
                                        } else if (roll < 29) {
                                            message = "获得 500 金";
                                            if (gold < 2147480000) {
                                                gold += 500;
                                            }
                                            units[b].effectFrame = 10;
                                        } else if (roll < 30) {
                                            message = "获得 1000 金";
                                            if (gold < 2147480000) {
                                                gold += 1000;
                                            }
                                            units[b].effectFrame = 10;
                                        } else if (roll < 39) {
                                            message = units[targetUnit].weaponSlots[0].item.name;
                                            // Slots are kept packed toward slot 0, because
                                            // removals shift the rest up and clear slot 4. An
                                            // empty last slot therefore means a free slot, and the
                                            // loop fills the first empty one. A full bag falls
                                            // back to storeItem; if that returns false the
                                            // drop is lost and the message says so.
                                            if (units[b].weaponSlots[4].item.id == 0) {
                                                message = "获得 " + message;
                                                for (byte slot = 0; slot <= 4; slot++) {
                                                    if (units[b].weaponSlots[slot].item.id == 0) {
                                                        units[b].weaponSlots[slot].assign(units[b].job, slot,
                                                                units[targetUnit].weaponSlots[0].item.id);
                                                        break;
                                                    }
                                                }
                                            } else if (storeItem(true, units[targetUnit].weaponSlots[0].item.id)) {
                                                message = "获得 " + message + " 放入仓库";
                                            } else {
                                                message = "无法获得 " + message;
                                            }
                                            units[b].effectFrame = 10;
                                        } else if (roll < 40) {
                                            // A second roll picks the gem: below 10 gives id 33,
                                            // 10-29 gives id 32, anything else keeps id 31. The
                                            // first roll is always 39 here, so this one takes a
                                            // time-seeded generator. It also replaces randomSeed.
                                            byte gemRoll = (byte) (Math.abs(new Random().nextInt()) % 100);
                                            randomSeed = gemRoll;
                                            int gemId = 31;
                                            message = "赤色宝玉";
                                            if (gemRoll < 10) {
                                                gemId = 33;
                                                message = "白色宝玉";
                                            } else if (gemRoll < 30) {
                                                gemId = 32;
                                                message = "青色宝玉";
                                            }
                                            if (units[b].itemSlots[4].item.id == 0) {
                                                message = "获得 " + message;
                                                for (byte slot = 0; slot <= 4; slot++) {
                                                    if (units[b].itemSlots[slot].item.id == 0) {
                                                        units[b].itemSlots[slot].assign(units[b].job, slot, (byte) gemId);
                                                        break;
                                                    }
                                                }
                                            } else if (storeItem(false, (byte) gemId)) {
                                                message = "获得 " + message + " 放入仓库";
                                            } else {
                                                message = "无法获得 " + message;
                                            }
                                            units[b].effectFrame = 10;
                                        } else {
                                            activeUnit = -1;
                                            units[b].phase = 1;
                                            units[b].animStep = 0;
                                            units[b].effectFrame = 0;
                                        }
                                    } else {
                                        activeUnit = -1;
                                        units[b].phase = 1;
                                        units[b].animStep = 0;
                                        units[b].effectFrame = 0;
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    case 6:
                        if (transitionPhase > 0 && pageOpen) {
                            transitionPhase--;
                            break;
                        }
                        if (!pageOpen) {
                            if (transitionPhase < 10) {
                                transitionPhase++;
                                break;
                            }
                            transitionPhase = 0;
                            pageOpen = true;
                            units[b].phase = 4;
                            if (canAct) {
                                cursorIndex = 0;
                            } else {
                                cursorIndex = 1;
                            }
                            cursorLocked = true;
                            firstTab = true;
                            scrollOffset = 0;
                            break;
                        }
                        switch (units[b].action) {
                            case 0:
                                if (keyStates[2] > 0 || keyStates[8] > 0) {
                                    firstTab = true;
                                    message = "说明&人物基本属性.";
                                    messageLines = GameMidlet.wrapText(message, 58, GameCanvas.font);
                                    resetKeys();
                                }
                                if (keyStates[3] > 0 || keyStates[14] > 0) {
                                    firstTab = false;
                                    message = "说明&人物战斗属性.";
                                    messageLines = GameMidlet.wrapText(message, 58, GameCanvas.font);
                                    resetKeys();
                                }
                                if (keyStates[1] > 0) {
                                    pageOpen = false;
                                    resetKeys();
                                }
                                if (keyStates[11] <= 0 && keyStates[18] <= 0 && keyStates[0] <= 0) {
                                    break;
                                }
                                units[b].action = 1;
                                listCursor = 0;
                                resetKeys();
                                break;
                            case 1:
                                if (keyStates[2] > 0 || keyStates[8] > 0) {
                                    if (listCursor == 0) {
                                        listCursor = 6;
                                    } else {
                                        listCursor--;
                                    }
                                    resetKeys();
                                }
                                if (keyStates[3] > 0 || keyStates[14] > 0) {
                                    if (listCursor == 6) {
                                        listCursor = 0;
                                    } else {
                                        listCursor++;
                                    }
                                    resetKeys();
                                }
                                switch (listCursor) {
                                    case 0:
                                        if (scrollOffset == 0) {
                                            message = "力量&人物的力量强度,影响给予敌人的物理伤害.";
                                            break;
                                        }
                                        message = "攻击&给予敌人的伤害,根据敌人的防御和魔防而变化.";
                                        break;
                                    case 1:
                                        if (scrollOffset == 0) {
                                            message = "魔力&人物的魔法强度,魔法的攻击力和防御力与魔力成正比.";
                                            break;
                                        }
                                        message = "必杀&命中时会心一击的概率,发动时造成的伤害为通常的三倍.";
                                        break;
                                    case 2:
                                        if (scrollOffset == 0) {
                                            message = "技术&人物的技量值,数值越高越容易命中敌人.";
                                            break;
                                        }
                                        message = "命中&攻击的命中概率,根据敌人的回避和所处地形而变化.";
                                        break;
                                    case 3:
                                        if (scrollOffset == 0) {
                                            message = "速度&人物的速度值,决定回避概率和是否连续攻击.";
                                            break;
                                        }
                                        message = "回避&回避敌人攻击的概率,根据敌人的命中而变化.";
                                        break;
                                    case 4:
                                        if (scrollOffset == 0) {
                                            message = "幸运&人物的运气值,可以使多种属性发生变化.";
                                            break;
                                        }
                                        message = "防御&降低敌人物理伤害的能力,根据敌人的职业和所处的地形而变化.";
                                        break;
                                    case 5:
                                        if (scrollOffset == 0) {
                                            message = "防御&人物的防御力,可以减少物理伤害.";
                                            break;
                                        }
                                        message = "魔防&降低敌人魔法伤害的能力,根据敌人的职业和所处的地形而变化.";
                                        break;
                                    case 6:
                                        if (scrollOffset == 0) {
                                            message = "移动&一回合可移动的距离,随着地形的不同而变化.";
                                            break;
                                        }
                                        message = "射程&攻击的射程,决定可以攻击敌人的格数.";
                                        break;
                                    default:
                                        break;
                                }
                                if (keyStates[11] > 0 || keyStates[18] > 0 || keyStates[0] > 0 || keyStates[1] > 0) {
                                    units[b].action = 0;
                                    if (scrollOffset == 0) {
                                        message = "说明&人物基本属性.";
                                    } else {
                                        message = "说明&人物战斗属性.";
                                    }
                                    resetKeys();
                                }
                                messageLines = GameMidlet.wrapText(message, 58, GameCanvas.font);
                                break;
                            default:
                                break;
                        }
                        break;
                    case 7:
                        if (transitionPhase > 0 && pageOpen) {
                            transitionPhase--;
                            break;
                        }
                        if (!pageOpen) {
                            if (transitionPhase < 10) {
                                transitionPhase++;
                                break;
                            }
                            listOffset = 0;
                            confirmMode = true;
                            transitionPhase = 0;
                            pageOpen = true;
                            units[b].phase = 4;
                            cursorIndex = 2;
                            cursorLocked = true;
                            firstTab = true;
                            scrollOffset = 0;
                            break;
                        }
                        // While a discard or storage notice is shown, the item screen takes no
                        // input.
                        if (!messagePending) {
                            switch (units[b].action) {
                                case 0:
                                    if (keyStates[4] > 0 || keyStates[10] > 0) {
                                        firstTab = true;
                                        message = units[activeUnit].weaponSlots[listCursor].item.description;
                                        messageLines = GameMidlet.wrapText(message, 160, GameCanvas.font);
                                        resetKeys();
                                    }
                                    if (keyStates[5] > 0 || keyStates[12] > 0) {
                                        listOffset = 0;
                                        confirmMode = true;
                                        firstTab = false;
                                        message = units[activeUnit].itemSlots[listCursor].item.description;
                                        messageLines = GameMidlet.wrapText(message, 160, GameCanvas.font);
                                        resetKeys();
                                    }
                                    if (keyStates[2] > 0 || keyStates[8] > 0) {
                                        if (listCursor == 0) {
                                            listCursor = 4;
                                        } else {
                                            listCursor--;
                                        }
                                        if (firstTab) {
                                            message = units[activeUnit].weaponSlots[listCursor].item.description;
                                        } else {
                                            message = units[activeUnit].itemSlots[listCursor].item.description;
                                        }
                                        messageLines = GameMidlet.wrapText(message, 160, GameCanvas.font);
                                        resetKeys();
                                    }
                                    if (keyStates[3] > 0 || keyStates[14] > 0) {
                                        if (listCursor == 4) {
                                            listCursor = 0;
                                        } else {
                                            listCursor++;
                                        }
                                        if (firstTab) {
                                            message = units[activeUnit].weaponSlots[listCursor].item.description;
                                        } else {
                                            message = units[activeUnit].itemSlots[listCursor].item.description;
                                        }
                                        messageLines = GameMidlet.wrapText(message, 160, GameCanvas.font);
                                        resetKeys();
                                    }
                                    if (keyStates[1] > 0) {
                                        // Leaving the item screen calls refreshEquipment before
                                        // the slide-out starts.
                                        refreshEquipment(b);
                                        pageOpen = false;
                                        resetKeys();
                                    }
                                    if (keyStates[11] > 0 || keyStates[18] > 0 || keyStates[0] > 0) {
                                        // Only weapon ids 1..21 on the weapon page (firstTab true)
                                        // and item ids 22..33 on the item page open the option
                                        // list. Empty slots (id 0) are ignored.
                                        if (firstTab && units[b].weaponSlots[listCursor].item.id > 0
                                                && units[b].weaponSlots[listCursor].item.id < 22
                                                || !firstTab && units[b].itemSlots[listCursor].item.id > 21
                                                && units[b].itemSlots[listCursor].item.id < 34) {
                                            units[b].action = 1;
                                            listOffset = 0;
                                        }
                                        resetKeys();
                                    }
                                    if (keyStates[16] <= 0 && keyStates[17] <= 0
                                            || units[activeUnit].weaponSlots[listCursor].item.id == 0 || !firstTab) {
                                        break;
                                    }
                                    confirmMode = !confirmMode;
                                    resetKeys();
                                    break;
                                case 1:
                                    // Options wrap over 0..3: 0 uses or equips, 1 discards, 2
                                    // stores, 3 goes back. The back key also returns to the slot
                                    // list.
                                    if (keyStates[1] > 0) {
                                        units[b].action = 0;
                                        resetKeys();
                                    }
                                    if (keyStates[4] > 0 || keyStates[10] > 0) {
                                        if (listOffset == 0) {
                                            listOffset = 3;
                                        } else {
                                            listOffset--;
                                        }
                                        resetKeys();
                                    }
                                    if (keyStates[5] > 0 || keyStates[12] > 0) {
                                        if (listOffset == 3) {
                                            listOffset = 0;
                                        } else {
                                            listOffset++;
                                        }
                                        resetKeys();
                                    }
                                    if (keyStates[11] <= 0 && keyStates[18] <= 0 && keyStates[0] <= 0) {
                                        break;
                                    }
                                    if (firstTab) {
                                        if (units[b].weaponSlots[listCursor].item.id > 0
                                                && units[b].weaponSlots[listCursor].item.id < 22) {
                                            switch (listOffset) {
                                                case 0:
                                                    // equip: swap the chosen weapon into the first slot
                                                    if (listCursor != 0 && units[b].weaponSlots[listCursor].item.kind != 2
                                                            && units[b].weaponSlots[listCursor].item.kind != 0) {
                                                        byte oldWeapon = units[b].weaponSlots[0].item.id;
                                                        units[b].weaponSlots[0].assign(units[b].job, (byte) 0,
                                                                units[b].weaponSlots[listCursor].item.id);
                                                        units[b].weaponSlots[listCursor].assign(units[b].job, listCursor, oldWeapon);
                                                        units[b].action = 0;
                                                    }
                                                    break;
                                                case 1:
                                                    // Slot 0 cannot be discarded. Later slots shift up
                                                    // one place and slot 4 is cleared, keeping the list
                                                    // packed toward slot 0.
                                                    if (listCursor != 0) {
                                                        message = units[b].weaponSlots[listCursor].item.name + " 已丢弃";
                                                        for (int slot = listCursor + 1; slot <= 4; slot++) {
                                                            units[b].weaponSlots[slot - 1].assign(units[b].job,
                                                                    (byte) (slot - 1), units[b].weaponSlots[slot].item.id);
                                                        }
                                                        units[b].weaponSlots[4].clear();
                                                        units[b].action = 0;
                                                        messagePending = true;
                                                        messageLines = GameMidlet.wrapText("无武器或道具", 160,
                                                                GameCanvas.font);
                                                    }
                                                    break;
                                                case 2:
                                                    // Kind 0 weapons cannot be stored. When
                                                    // storeItem returns false, the storage-full
                                                    // message is shown and the weapon stays in its slot.
                                                    if (units[b].weaponSlots[listCursor].item.kind != 0) {
                                                        if (storeItem(true, units[b].weaponSlots[listCursor].item.id)) {
                                                            messagePending = true;
                                                            message = units[b].weaponSlots[listCursor].item.name + " 已放入仓库";
                                                            if (listCursor != 0) {
                                                                for (int slot = listCursor + 1; slot <= 4; slot++) {
                                                                    units[b].weaponSlots[slot - 1].assign(units[b].job,
                                                                            (byte) (slot - 1),
                                                                            units[b].weaponSlots[slot].item.id);
                                                                }
                                                                units[b].weaponSlots[4].clear();
                                                                units[b].action = 0;
                                                                messageLines = GameMidlet.wrapText("无武器或道具", 160,
                                                                        GameCanvas.font);
                                                            }
                                                            break;
                                                        }
                                                        messagePending = true;
                                                        message = "武器仓库已满";
                                                    }
                                                    break;
                                                case 3:
                                                    units[b].action = 0;
                                                    break;
                                                default:
                                                    break;
                                            }
                                        }
                                    } else if (units[b].itemSlots[listCursor].item.id > 21
                                            && units[b].itemSlots[listCursor].item.id < 34) {
                                        switch (listOffset) {
                                            case 0:
                                                // use the item: work out which stat it raises
                                                if (units[b].itemSlots[listCursor].item.id < 31) {
                                                    hpGain = 0;
                                                    maxHpGain = 0;
                                                    defenseGain = 0;
                                                    strengthGain = 0;
                                                    magicGain = 0;
                                                    luckGain = 0;
                                                    skillGain = 0;
                                                    speedGain = 0;
                                                    // hp restore is cut at maxHp: hp 35 of 40 with a
                                                    // restore of 10 gives 5.
                                                    if (units[b].hp + units[b].itemSlots[listCursor].item.hpRestore > units[b].maxHp) {
                                                        hpGain = (byte) (units[b].maxHp - units[b].hp);
                                                    } else {
                                                        hpGain = units[b].itemSlots[listCursor].item.hpRestore;
                                                    }
                                                    // A stat bonus counts only while the result stays
                                                    // below 30, or below 80 for maxHp; otherwise that
                                                    // gain stays 0. Strength 25 + 3 = 28 is allowed, 27
                                                    // + 3 = 30 is not.
                                                    if (units[b].strength + units[b].itemSlots[listCursor].item.strengthBonus < 30
                                                            && units[b].itemSlots[listCursor].item.strengthBonus > 0) {
                                                        strengthGain = units[b].itemSlots[listCursor].item.strengthBonus;
                                                    }
                                                    if (units[b].maxHp + units[b].itemSlots[listCursor].item.maxHpBonus < 80
                                                            && units[b].itemSlots[listCursor].item.maxHpBonus > 0) {
                                                        maxHpGain = units[b].itemSlots[listCursor].item.maxHpBonus;
                                                    }
                                                    if (units[b].magic + units[b].itemSlots[listCursor].item.magicBonus < 30
                                                            && units[b].itemSlots[listCursor].item.magicBonus > 0) {
                                                        magicGain = units[b].itemSlots[listCursor].item.magicBonus;
                                                    }
                                                    if (units[b].skill + units[b].itemSlots[listCursor].item.skillBonus < 30
                                                            && units[b].itemSlots[listCursor].item.skillBonus > 0) {
                                                        skillGain = units[b].itemSlots[listCursor].item.skillBonus;
                                                    }
                                                    if (units[b].speed + units[b].itemSlots[listCursor].item.speedBonus < 30
                                                            && units[b].itemSlots[listCursor].item.speedBonus > 0) {
                                                        speedGain = units[b].itemSlots[listCursor].item.speedBonus;
                                                    }
                                                    if (units[b].defense + units[b].itemSlots[listCursor].item.defenseBonus < 30
                                                            && units[b].itemSlots[listCursor].item.defenseBonus > 0) {
                                                        defenseGain = units[b].itemSlots[listCursor].item.defenseBonus;
                                                    }
                                                    if (units[b].luck + units[b].itemSlots[listCursor].item.luckBonus < 30
                                                            && units[b].itemSlots[listCursor].item.luckBonus > 0) {
                                                        luckGain = units[b].itemSlots[listCursor].item.luckBonus;
                                                    }
                                                    // An item that would change nothing is not used up,
                                                    // and the screen stays open.
                                                    if (hpGain == 0 && maxHpGain == 0 && defenseGain == 0 && strengthGain == 0
                                                            && magicGain == 0 && luckGain == 0 && skillGain == 0
                                                            && speedGain == 0) {
                                                        break;
                                                    }
                                                    // The used item is removed by shifting later slots
                                                    // up and clearing slot 4. The screen then closes and
                                                    // the use effect (phase 15) applies the gain.
                                                    for (int slot = listCursor + 1; slot <= 4; slot++) {
                                                        units[b].itemSlots[slot - 1].assign(units[b].job, (byte) (slot - 1),
                                                                units[b].itemSlots[slot].item.id);
                                                    }
                                                    units[b].itemSlots[4].clear();
                                                    units[b].action = 0;
                                                    listOffset = 0;
                                                    confirmMode = true;
                                                    transitionPhase = 0;
                                                    pageOpen = true;
                                                    cursorIndex = 2;
                                                    cursorLocked = true;
                                                    firstTab = true;
                                                    scrollOffset = 0;
                                                    if (bestPath != null) {
                                                        bestPath.removeAllElements();
                                                    }
                                                    cursorLocked = false;
                                                    units[b].phase = 15;
                                                    units[b].effectFrame = 0;
                                                    message = "";
                                                }
                                                break;
                                            // Discarding clears the chosen slot first, then shifts
                                            // the later items up over it.
                                            case 1:
                                                message = units[b].itemSlots[listCursor].item.name + " 已丢弃";
                                                units[b].itemSlots[listCursor].clear();
                                                for (int slot = listCursor + 1; slot <= 4; slot++) {
                                                    units[b].itemSlots[slot - 1].assign(units[b].job, (byte) (slot - 1),
                                                            units[b].itemSlots[slot].item.id);
                                                }
                                                units[b].itemSlots[4].clear();
                                                units[b].action = 0;
                                                messagePending = true;
                                                messageLines = GameMidlet.wrapText("无武器或道具", 160, GameCanvas.font);
                                                break;
                                            case 2:
                                                // When storeItem returns false, the
                                                // storage-full message is shown and the item stays
                                                // in its slot.
                                                if (storeItem(false, units[b].itemSlots[listCursor].item.id)) {
                                                    messagePending = true;
                                                    message = units[b].itemSlots[listCursor].item.name + " 已放入仓库";
                                                    units[b].itemSlots[listCursor].clear();
                                                    for (int slot = listCursor + 1; slot <= 4; slot++) {
                                                        units[b].itemSlots[slot - 1].assign(units[b].job, (byte) (slot - 1),
                                                                units[b].itemSlots[slot].item.id);
                                                    }
                                                    units[b].itemSlots[4].clear();
                                                    messageLines = GameMidlet.wrapText("无武器或道具", 160, GameCanvas.font);
                                                    units[b].action = 0;
                                                    break;
                                                }
                                                messagePending = true;
                                                message = "道具仓库已满";
                                                break;
                                            case 3:
                                                units[b].action = 0;
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                    resetKeys();
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    case 15:
                        // effectFrame rises on even frames only and stops at 15.
                        if (units[b].effectFrame < 15 && animFrame % 2 == 0) {
                            units[b].effectFrame++;
                        }
                        // Gains are applied once, on the frame effectFrame reaches 12. Only the
                        // first non-zero one in the order hp, max hp, defense, strength, magic,
                        // luck, skill, speed takes effect and sets the message. hp is still capped
                        // at maxHp.
                        if (units[b].effectFrame == 12 && animFrame % 2 == 0) {
                            if (hpGain > 0) {
                                if (hpGain + units[activeUnit].hp > units[activeUnit].maxHp) {
                                    units[activeUnit].hp = units[activeUnit].maxHp;
                                } else {
                                    units[activeUnit].hp += hpGain;
                                }
                                message = "生命恢复";
                                break;
                            }
                            if (maxHpGain > 0) {
                                units[activeUnit].maxHp += maxHpGain;
                                message = "生命上限增加";
                                break;
                            }
                            if (defenseGain > 0) {
                                units[activeUnit].defense += defenseGain;
                                message = "防御增加";
                                break;
                            }
                            if (strengthGain > 0) {
                                units[activeUnit].strength += strengthGain;
                                message = "力量增加";
                                break;
                            }
                            if (magicGain > 0) {
                                units[activeUnit].magic += magicGain;
                                message = "魔力增加";
                                break;
                            }
                            if (luckGain > 0) {
                                units[activeUnit].luck += luckGain;
                                message = "幸运增加";
                                break;
                            }
                            if (skillGain > 0) {
                                units[activeUnit].skill += skillGain;
                                message = "技术增加";
                                break;
                            }
                            if (speedGain > 0) {
                                units[activeUnit].speed += speedGain;
                                message = "速度增加";
                            }
                        }
                        break;
                    default:
                        break;
                }
                // Losing unit 0 ends the game. The dialog opens with the game-over title and the
                // turn is kept from switching.
                if (units[0].phase == 13) {
                    gameOver = true;
                    chapterTitle = "游戏结束";
                    turnOver = false;
                }
                // Any player unit not in phase 1 or 13 holds the turn open. While endTurnRequested
                // is set, unfinished units no longer hold it.
                if (units[b].phase != 1 && !endTurnRequested && units[b].phase != 13) {
                    turnOver = false;
                }
                // With no unit active and all four move counters zero, key 0 or a confirm on an
                // empty tile opens the game menu. The map tile sheet reference is dropped and a
                // garbage collection requested before it appears.
                if (activeUnit == -1
                        && (keyStates[0] > 0 || unitMap[cursorTileRow][cursorTileCol] == -1
                        && (keyStates[18] > 0 || keyStates[11] > 0))
                        && state == 1 && !missionComplete && !gameOver && pendingDown == 0 && pendingRight == 0
                        && pendingUp == 0 && pendingLeft == 0) {
                    gameMenuOpen = true;
                    mapTileSheet = null;
                    System.gc();
                    cursor = 0;
                    menuPage = 0;
                    menuSlideFrame = 0;
                    resetKeys();
                }
            }
            // Provisional. The enemy loop below clears missionComplete if any enemy is not in
            // phase 13. With no enemies (lastUnitIndex below 10) it stays set.
            if (activeUnit == -1 && state == 1 && !gameOver) {
                missionComplete = true;
                chapterTitle = "任务完成";
            }
            for (byte b = 10; b <= lastUnitIndex; b++) {
                if (units[b].phase != 13) {
                    missionComplete = false;
                }
                switch (units[b].phase) {
                    case 5:
                        switch (units[b].action) {
                            case 1:
                                // Units of the waiting side that are in phase 5 still step their
                                // animations, on every third frame only.
                                if (animFrame % 3 == 0) {
                                    if (units[b].animStep < 15) {
                                        units[b].animStep++;
                                        // continue leaves the inner switch and goes to the next
                                        // unit; nothing in the loop body follows the switch.
                                        continue;
                                    }
                                    applyHealOrDamage((byte) 0, b, unitMap[units[b].targetTileRow][units[b].targetTileCol]);
                                    units[b].action = 2;
                                    units[b].animStep = 0;
                                }
                                continue;
                            case 3:
                                activeUnit = -1;
                                if (units[b].hp == 0) {
                                    unitMap[units[b].tileRow][units[b].tileCol] = -1;
                                    units[b].phase = 13;
                                } else {
                                    units[b].phase = 1;
                                }
                                units[b].animStep = 0;
                                units[unitMap[units[b].targetTileRow][units[b].targetTileCol]].phase = 0;
                                continue;
                            case 4:
                                if (animFrame % 3 == 0) {
                                    if (units[b].animStep < 5) {
                                        units[b].animStep++;
                                        continue;
                                    }
                                    activeUnit = -1;
                                    units[b].phase = 1;
                                    units[b].animStep = 0;
                                }
                                continue;
                            case 5:
                                if (units[b].animStep > 8) {
                                    backdropOffsetY = (byte) ~(animFrame % 2 * 5);
                                }
                                if (animFrame % 3 == 0) {
                                    if (units[b].animStep < 15) {
                                        units[b].animStep++;
                                        continue;
                                    }
                                    backdropOffsetY = 0;
                                    applyHealOrDamage((byte) 1, b, unitMap[units[b].targetTileRow][units[b].targetTileCol]);
                                    units[b].action = 2;
                                    units[b].animStep = 0;
                                }
                                continue;
                            default:
                                continue;
                        }
                    default:
                        break;
                }
            }
            // Player turn over. Sound 2 plays, surviving player units return to phase 0, and
            // turnCounter becomes odd. turnSwitched is raised, and the enemy branch runs only
            // while it is clear.
            if (turnOver) {
                if (GameMidlet.soundOn) {
                    GameCanvas.musicPlayer.play((byte) 2);
                    GameCanvas.musicPlayer.stop((byte) 2);
                    GameCanvas.musicPlayer.play((byte) -1);
                }
                endTurnRequested = false;
                cursorVisible = false;
                // Units in phase 13 are left as they are, so dead units stay off the board.
                for (byte b = 0; b <= lastPlayerIndex; b++) {
                    if (units[b].phase != 13) {
                        units[b].phase = 0;
                    }
                }
                turnSwitched = true;
                byte target = -1;
                byte idx = 10;
                // Only the first enemy that is neither phase -1 nor 13 is checked. The loop stops
                // after it whether or not findTargetInRange succeeds, and the view moves only if
                // that enemy has a target within 5.
                while (idx <= lastUnitIndex) {
                    if (units[idx].phase == -1 || units[idx].phase == 13) {
                        idx++;
                        continue;
                    }
                    if (findTargetInRange(idx, 5)) {
                        target = idx;
                    }
                    break;
                }
                if (target != -1) {
                    moveTo(units[target].tileRow, units[target].tileCol, cursorTileRow, cursorTileCol, (byte) 20);
                }
                turnCounter++;
                return;
            }
        } else if (turnCounter % 2 == 1 && !turnSwitched) {
            // odd turns: the enemy units act
            turnOver = true;
            enemiesDefeated = true;
            // Enemies act one at a time in index order. Phase 0 takes control only when activeUnit
            // is -1 and all four move counters are zero.
            for (byte b = 10; b <= lastUnitIndex; b++) {
                switch (units[b].phase) {
                    case -2:
                        // Phase -2 waits for the move counters to clear, then queues a move toward
                        // the nearest foe and goes on to phase 2.
                        if (pendingDown == 0 && pendingLeft == 0 && pendingUp == 0 && pendingRight == 0) {
                            if (findTargetInRange(b, 5)) {
                                queueMoveTowardNearestFoe(activeUnit);
                            }
                            // If that queued a move, the unit waits the full 8 ticks
                            // in phase 2 (effectFrame 0); otherwise it starts at 2 and waits 6.
                            if (pendingDown == 0 && pendingLeft == 0 && pendingRight == 0 && pendingUp == 0) {
                                units[b].effectFrame = 2;
                            } else {
                                units[b].effectFrame = 0;
                            }
                            units[b].phase = 2;
                            pathGoalCol = 0;
                            pathGoalRow = 0;
                        }
                        break;
                    case 0:
                        if (activeUnit == -1 && pendingDown == 0 && pendingLeft == 0 && pendingUp == 0 && pendingRight == 0) {
                            activeUnit = b;
                            // An enemy with nothing within range 5 ends its turn at once (phase
                            // 1).
                            if (findTargetInRange(b, 5)) {
                                markReachable(activeUnit);
                                if (units[b].tileRow != cursorTileRow || units[b].tileCol != cursorTileCol) {
                                    moveTo(units[b].tileRow, units[b].tileCol, cursorTileRow, cursorTileCol, (byte) 20);
                                }
                                units[b].phase = -2;
                                break;
                            }
                            units[b].phase = 1;
                            activeUnit = -1;
                        }
                        break;
                    case 2:
                        if (pendingDown == 0 && pendingLeft == 0 && pendingUp == 0 && pendingRight == 0) {
                            buildMovePath(b);
                            // The path is rebuilt each idle tick, and the move is committed once
                            // effectFrame reaches 8.
                            if (units[b].effectFrame < 8) {
                                units[b].effectFrame++;
                                break;
                            }
                            units[b].effectFrame = 0;
                            units[b].phase = 3;
                            // The cursor tile is the destination. As on the player side, the index
                            // is copied first, the old tile is cleared only if the unit moved, and
                            // the start tile is kept in walkOriginRow and walkOriginCol.
                            unitMap[cursorTileRow][cursorTileCol] = unitMap[units[b].tileRow][units[b].tileCol];
                            if (units[b].tileRow != cursorTileRow || units[b].tileCol != cursorTileCol) {
                                unitMap[units[b].tileRow][units[b].tileCol] = -1;
                            }
                            walkColDelta = 0;
                            walkRowDelta = 0;
                            walkOriginRow = units[b].tileRow;
                            walkOriginCol = units[b].tileCol;
                            units[b].tileRow = cursorTileRow;
                            units[b].tileCol = cursorTileCol;
                            units[b].walkUpStep = 0;
                            units[b].walkRightStep = 0;
                            units[b].walkDownStep = 0;
                            units[b].walkLeftStep = 0;
                            units[b].walkOffsetY = 0;
                            units[b].walkOffsetX = 0;
                            pathStep = 0;
                        }
                        break;
                    case 3:
                        if (walkRowDelta == 0 && walkColDelta == 0) {
                            if (pathStep < bestPath.size() && (units[b].tileRow != walkOriginRow || units[b].tileCol != walkOriginCol)) {
                                switch (Integer.parseInt(bestPath.elementAt(pathStep).toString())) {
                                    case 0:
                                        walkRowDelta--;
                                        break;
                                    case 1:
                                        walkColDelta++;
                                        break;
                                    case 2:
                                        walkRowDelta++;
                                        break;
                                    case 3:
                                        walkColDelta--;
                                        break;
                                    default:
                                        break;
                                }
                                pathStep++;
                            } else {
                                // The enemy's phase 4 takes no input and offers no undo, so the
                                // path is cleared here.
                                units[b].phase = 4;
                                cursorIndex = 0;
                                cursorLocked = true;
                                if (bestPath != null) {
                                    bestPath.removeAllElements();
                                }
                            }
                        }
                        if (walkRowDelta > 0) {
                            if (units[b].walkDownStep < 4) {
                                units[b].walkOffsetY += 6;
                                units[b].walkDownStep++;
                                break;
                            }
                            units[b].walkDownStep = 0;
                            walkRowDelta--;
                            tileAnimGrid[walkOriginRow + units[b].walkOffsetY / 24 - 1][walkOriginCol + units[b].walkOffsetX / 24] = 7;
                            break;
                        }
                        if (walkColDelta > 0) {
                            if (units[b].walkRightStep < 4) {
                                units[b].walkOffsetX += 6;
                                units[b].walkRightStep++;
                                break;
                            }
                            units[b].walkRightStep = 0;
                            walkColDelta--;
                            tileAnimGrid[walkOriginRow + units[b].walkOffsetY / 24][walkOriginCol + units[b].walkOffsetX / 24 - 1] = 7;
                            break;
                        }
                        if (walkRowDelta < 0) {
                            if (units[b].walkUpStep < 4) {
                                units[b].walkOffsetY -= 6;
                                units[b].walkUpStep++;
                                break;
                            }
                            units[b].walkUpStep = 0;
                            walkRowDelta++;
                            tileAnimGrid[walkOriginRow + units[b].walkOffsetY / 24 + 1][walkOriginCol + units[b].walkOffsetX / 24] = 7;
                            break;
                        }
                        if (walkColDelta < 0) {
                            if (units[b].walkLeftStep < 4) {
                                units[b].walkOffsetX -= 6;
                                units[b].walkLeftStep++;
                                break;
                            }
                            units[b].walkLeftStep = 0;
                            walkColDelta++;
                            tileAnimGrid[walkOriginRow + units[b].walkOffsetY / 24][walkOriginCol + units[b].walkOffsetX / 24 + 1] = 7;
                        }
                        break;
                    case 4:
                        // hasTarget decides between attacking (phase 5) and ending the turn.
                        if (units[b].hasTarget) {
                            refreshEquipment(b);
                            units[b].phase = 5;
                            units[b].action = 0;
                            units[b].animStep = 0;
                            cursorLocked = false;
                            break;
                        }
                        cursorLocked = false;
                        units[b].phase = 1;
                        activeUnit = -1;
                        break;
                    case 5:
                        switch (units[b].action) {
                            case 0:
                                // The defender is pointed back at this enemy before prepareCombat.
                                // autoPlay 0 plays the round on the map and holds the defender
                                // in phase 14.
                                units[unitMap[units[b].targetTileRow][units[b].targetTileCol]].targetTileRow = units[b].tileRow;
                                units[unitMap[units[b].targetTileRow][units[b].targetTileCol]].targetTileCol = units[b].tileCol;
                                prepareCombat(b, unitMap[units[b].targetTileRow][units[b].targetTileCol]);
                                if (autoPlay == 0) {
                                    units[b].combatState = 0;
                                    units[b].action = 1;
                                    units[unitMap[units[b].targetTileRow][units[b].targetTileCol]].combatState = 0;
                                    units[unitMap[units[b].targetTileRow][units[b].targetTileCol]].phase = 14;
                                } else if (!fadeOutPending) {
                                    fadeOutPending = true;
                                }
                                attackStep = 0;
                                units[b].animStep = 0;
                                break;
                            case 1:
                                if (units[b].combatState != -1) {
                                    playCombatRound(b, unitMap[units[b].targetTileRow][units[b].targetTileCol], false);
                                    break;
                                }
                                if (units[activeUnit].targetTileRow != cursorTileRow || units[activeUnit].targetTileCol != cursorTileCol) {
                                    moveTo(units[activeUnit].targetTileRow, units[activeUnit].targetTileCol,
                                            cursorTileRow, cursorTileCol, (byte) 20);
                                }
                                units[b].action = 3;
                                units[b].animStep = 0;
                                break;
                            case 2:
                                // Action 2 takes the unit on the target tile off the map.
                                units[unitMap[units[b].targetTileRow][units[b].targetTileCol]].phase = 13;
                                unitMap[units[b].targetTileRow][units[b].targetTileCol] = -1;
                                break;
                            case 3:
                                if (pendingDown == 0 && pendingRight == 0 && pendingUp == 0 && pendingLeft == 0) {
                                    // Roles are reversed: units[b] is the enemy, and experience
                                    // goes to the defending player unit. A dead enemy gives the
                                    // kill reward from its own score minus the player's; otherwise
                                    // the reward is 20 minus half the player's level.
                                    if (units[b].hp == 0) {
                                        expGain = 50 + (units[b].levelScore()
                                                - units[unitMap[units[b].targetTileRow][units[b].targetTileCol]].levelScore()) / 2;
                                        if (expGain < 20) {
                                            expGain = 20;
                                        } else if (expGain > 100) {
                                            expGain = 100;
                                        }
                                        // Clearing the dead enemy's tile is what later sends it to
                                        // phase 13, once the experience has been handed out.
                                        unitMap[units[b].tileRow][units[b].tileCol] = -1;
                                    } else {
                                        expGain = 20 - units[unitMap[units[b].targetTileRow][units[b].targetTileCol]].level / 2;
                                    }
                                    // A player unit that fell is removed, and the enemy ends its
                                    // turn with no experience step.
                                    if (units[unitMap[units[b].targetTileRow][units[b].targetTileCol]].hp == 0) {
                                        units[unitMap[units[b].targetTileRow][units[b].targetTileCol]].phase = 13;
                                        unitMap[units[b].targetTileRow][units[b].targetTileCol] = -1;
                                        activeUnit = -1;
                                        units[b].phase = 1;
                                        units[b].animStep = 0;
                                    } else {
                                        units[b].action = 7;
                                        units[b].animStep = 0;
                                    }
                                    // Only a defender still on the map is released from phase 14;
                                    // a cleared tile reads -1 and is skipped.
                                    if (autoPlay == 0 && unitMap[units[b].targetTileRow][units[b].targetTileCol] >= 0) {
                                        units[unitMap[units[b].targetTileRow][units[b].targetTileCol]].phase = 0;
                                    }
                                    units[b].hasTarget = false;
                                }
                                break;
                            case 4:
                                if (units[b].effectFrame < 23 && animFrame % 2 == 0) {
                                    units[b].effectFrame++;
                                    break;
                                }
                                if (animFrame % 2 == 0) {
                                    if (units[b].animStep < 5) {
                                        units[b].animStep++;
                                    } else {
                                        activeUnit = -1;
                                        units[b].phase = 1;
                                        units[b].animStep = 0;
                                    }
                                }
                                break;
                            case 5:
                                if (units[b].animStep > 8) {
                                    backdropOffsetY = (byte) ~(animFrame % 2 * 5);
                                }
                                if (animFrame % 3 == 0) {
                                    if (units[b].animStep < 15) {
                                        units[b].animStep++;
                                    } else {
                                        backdropOffsetY = 0;
                                        applyHealOrDamage((byte) 1, b, unitMap[units[b].targetTileRow][units[b].targetTileCol]);
                                        units[b].action = 2;
                                        units[b].animStep = 0;
                                    }
                                }
                                break;
                            case 6:
                                if (units[b].combatState != -1) {
                                    playCombatRound(b, unitMap[units[b].targetTileRow][units[b].targetTileCol], false);
                                    break;
                                }
                                if (!fadeInPending) {
                                    fadeInPending = true;
                                }
                                break;
                            case 7:
                                // the defending player unit receives the experience
                                if (animFrame % 2 == 0) {
                                    // Same pacing as the player side, but only on even frames, so
                                    // the hand-out and the pause take twice as long. Experience
                                    // and levels go to the unit on the target tile.
                                    if (expGain > -40) {
                                        if (expGain <= 0) {
                                            expGain -= 2;
                                        } else if (expGain > 0) {
                                            if (expGain > 5) {
                                                expGain -= 5;
                                                units[unitMap[units[b].targetTileRow][units[b].targetTileCol]].exp += 5;
                                            } else {
                                                expGain--;
                                                units[unitMap[units[b].targetTileRow][units[b].targetTileCol]].exp++;
                                            }
                                            if (units[unitMap[units[b].targetTileRow][units[b].targetTileCol]].exp >= 100) {
                                                units[unitMap[units[b].targetTileRow][units[b].targetTileCol]].exp = 0;
                                                units[unitMap[units[b].targetTileRow][units[b].targetTileCol]].level++;
                                                levelUp = true;
                                            }
                                        }
                                    } else if (levelUp) {
                                        units[b].action = 8;
                                        units[b].animStep = 0;
                                        levelUp = false;
                                        units[b].effectFrame = 0;
                                    } else {
                                        activeUnit = -1;
                                        // The enemy's own tile reads -1 only if it died in this
                                        // fight, which sends it to phase 13 instead of 1.
                                        if (unitMap[units[b].tileRow][units[b].tileCol] == -1) {
                                            units[b].phase = 13;
                                        } else {
                                            units[b].phase = 1;
                                        }
                                        units[b].animStep = 0;
                                        units[b].effectFrame = 0;
                                    }
                                }
                                break;
                            case 8:
                                if (animFrame % 2 == 0) {
                                    // The level-up applies to the player unit on the target tile,
                                    // not to this enemy.
                                    if (units[b].effectFrame < 22) {
                                        if (units[b].effectFrame == 11) {
                                            updateUnit(unitMap[units[b].targetTileRow][units[b].targetTileCol]);
                                        }
                                        units[b].effectFrame++;
                                    } else if (units[b].animStep < 40) {
                                        units[b].animStep++;
                                        if (units[b].animStep >= 4) {
                                            rollStatGain(unitMap[units[b].targetTileRow][units[b].targetTileCol], units[b].animStep);
                                        }
                                    } else {
                                        activeUnit = -1;
                                        if (unitMap[units[b].tileRow][units[b].tileCol] == -1) {
                                            units[b].phase = 13;
                                        } else {
                                            units[b].phase = 1;
                                        }
                                        units[b].animStep = 0;
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    case 6:
                        if (keyStates[14] > 0) {
                            if (units[b].action == 0) {
                                units[b].action = 1;
                            }
                            resetKeys();
                        }
                        if (keyStates[8] > 0) {
                            if (units[b].action == 1) {
                                units[b].action = 0;
                            }
                            resetKeys();
                        }
                        if (keyStates[18] <= 0 && keyStates[11] <= 0) {
                            break;
                        }
                        units[b].phase = 1;
                        activeUnit = -1;
                        resetKeys();
                        break;
                    case 7:
                        if (keyStates[8] > 0) {
                            if (listCursor == 0) {
                                listCursor = 7;
                            } else {
                                listCursor--;
                            }
                            resetKeys();
                        }
                        if (keyStates[14] > 0) {
                            if (listCursor == 7) {
                                listCursor = 0;
                            } else {
                                listCursor++;
                            }
                            resetKeys();
                        }
                        if (keyStates[10] > 0) {
                            if (listCursor > 3) {
                                listCursor -= 4;
                            } else {
                                listCursor += 4;
                            }
                            resetKeys();
                        }
                        if (keyStates[12] > 0) {
                            if (listCursor < 4) {
                                listCursor += 4;
                            } else {
                                listCursor -= 4;
                            }
                            resetKeys();
                        }
                        if (keyStates[18] <= 0 && keyStates[11] <= 0) {
                            break;
                        }
                        break;
                    default:
                        break;
                }
                if (units[b].phase != 13) {
                    enemiesDefeated = false;
                }
                if (units[b].phase != 1 && units[b].phase != 13) {
                    turnOver = false;
                }
            }
            for (byte b = 0; b <= lastPlayerIndex; b++) {
                switch (units[b].phase) {
                    case 5:
                        switch (units[b].action) {
                            case 1:
                                if (animFrame % 3 == 0) {
                                    if (units[b].animStep < 15) {
                                        units[b].animStep++;
                                        continue;
                                    }
                                    applyHealOrDamage((byte) 0, b, unitMap[units[b].targetTileRow][units[b].targetTileCol]);
                                    units[b].action = 2;
                                    units[b].animStep = 0;
                                }
                                continue;
                            case 2:
                                units[unitMap[units[b].targetTileRow][units[b].targetTileCol]].phase = 13;
                                unitMap[units[b].targetTileRow][units[b].targetTileCol] = -1;
                                continue;
                            case 3:
                                activeUnit = -1;
                                if (units[b].hp == 0) {
                                    unitMap[units[b].tileRow][units[b].tileCol] = -1;
                                    units[b].phase = 13;
                                } else {
                                    units[b].phase = 1;
                                }
                                units[b].animStep = 0;
                                // After this sequence the target is removed if its hp reached 0,
                                // otherwise it returns to phase 0.
                                if (units[unitMap[units[b].targetTileRow][units[b].targetTileCol]].hp == 0) {
                                    units[unitMap[units[b].targetTileRow][units[b].targetTileCol]].phase = 13;
                                    unitMap[units[b].targetTileRow][units[b].targetTileCol] = -1;
                                    continue;
                                }
                                units[unitMap[units[b].targetTileRow][units[b].targetTileCol]].phase = 0;
                                continue;
                            case 4:
                                if (animFrame % 3 == 0) {
                                    if (units[b].animStep < 5) {
                                        units[b].animStep++;
                                        continue;
                                    }
                                    activeUnit = -1;
                                    units[b].phase = 1;
                                    units[b].animStep = 0;
                                }
                                continue;
                            case 5:
                                if (units[b].animStep > 8) {
                                    backdropOffsetY = (byte) ~(animFrame % 2 * 5);
                                }
                                if (animFrame % 3 == 0) {
                                    if (units[b].animStep < 15) {
                                        units[b].animStep++;
                                        continue;
                                    }
                                    backdropOffsetY = 0;
                                    applyHealOrDamage((byte) 1, b, unitMap[units[b].targetTileRow][units[b].targetTileCol]);
                                    units[b].action = 2;
                                    units[b].animStep = 0;
                                }
                                continue;
                            default:
                                continue;
                        }
                    default:
                        break;
                }
            }
            // Enemy turn over once every enemy is in phase 1 or 13. If any enemy is outside phase
            // 13, sound 1 plays, surviving enemies return to phase 0, and the turn passes to the
            // player. If all are in phase 13, the mission is complete instead.
            if (turnOver) {
                if (!enemiesDefeated) {
                    if (GameMidlet.soundOn) {
                        GameCanvas.musicPlayer.play((byte) 1);
                        GameCanvas.musicPlayer.stop((byte) 1);
                        GameCanvas.musicPlayer.play((byte) -1);
                    }
                    for (byte b = 10; b <= lastUnitIndex; b++) {
                        if (units[b].phase != 13) {
                            units[b].phase = 0;
                        }
                    }
                    turnSwitched = true;
                    byte first = 0;
                    // The view goes to the first player unit that is neither phase -1 nor 13, or
                    // to unit 0 if none qualifies.
                    for (byte idx = 0; idx <= lastPlayerIndex; idx++) {
                        if (units[idx].phase != -1 && units[idx].phase != 13) {
                            first = idx;
                            break;
                        }
                    }
                    moveTo(units[first].tileRow, units[first].tileCol, cursorTileRow, cursorTileCol, (byte) 100);
                    turnCounter++;
                    return;
                }
                missionComplete = true;
                chapterTitle = "任务完成  ";
            }
        }
    }

    // 商店：0 选择武器/道具页，1 确认购买，2 浏览列表
    private void updateShopScreen(byte unitIndex) {
        // All input is ignored while a message is showing.
        if (!messagePending) {
            switch (menuStage) {
                case 0:
                    if (keyStates[4] > 0 || keyStates[10] > 0) {
                        firstTab = !firstTab;
                        if (firstTab) {
                            // The list shows 5 rows (cursor 0..4), so offset plus cursor runs
                            // 0..maxOffset+4. That is 0..20 on the weapon page and 0..8 on the
                            // item page, so the shop arrays must hold at least 21 and 9 entries.
                            maxOffset = 16;
                            listOffset = 0;
                            listCursor = 0;
                        } else {
                            maxOffset = 4;
                            listOffset = 0;
                            listCursor = 0;
                        }
                        resetKeys();
                    }
                    if (keyStates[5] > 0 || keyStates[12] > 0) {
                        firstTab = !firstTab;
                        if (firstTab) {
                            maxOffset = 16;
                            listOffset = 0;
                            listCursor = 0;
                        } else {
                            maxOffset = 4;
                            listOffset = 0;
                            listCursor = 0;
                        }
                        resetKeys();
                    }
                    if (keyStates[1] > 0) {
                        exitRequest = 1;
                        resetKeys();
                    }
                    if (keyStates[0] <= 0 && keyStates[18] <= 0 && keyStates[11] <= 0) {
                        break;
                    }
                    // Only the item page shows a wrapped description; the weapon page leaves
                    // message as it is.
                    if (!firstTab) {
                        message = shopItems[0].item.description;
                        messageLines = GameMidlet.wrapText(message, 160, GameCanvas.font);
                    }
                    menuStage = 2;
                    resetKeys();
                    break;
                case 1:
                    if (keyStates[4] > 0 || keyStates[10] > 0) {
                        confirmMode = !confirmMode;
                        resetKeys();
                    }
                    if (keyStates[5] > 0 || keyStates[12] > 0) {
                        confirmMode = !confirmMode;
                        resetKeys();
                    }
                    if (keyStates[1] > 0) {
                        menuStage = 2;
                        resetKeys();
                    }
                    if (keyStates[0] <= 0 && keyStates[18] <= 0 && keyStates[11] <= 0) {
                        break;
                    }
                    if (confirmMode) {
                        if (firstTab) {
                            // Money is taken only once the item has a place, first in the unit's
                            // slots and then in storage. When both are full, nothing is charged.
                            if (gold - shopWeapons[listOffset + listCursor].item.price >= 0) {
                                if (units[unitIndex].weaponSlots[4].item.id == 0) {
                                    gold -= shopWeapons[listOffset + listCursor].item.price;
                                    // Purchased weapons start filling at slot 1, so slot 0 is
                                    // never filled here, while purchased items start at slot 0.
                                    for (byte slot = 1; slot <= 4; slot++) {
                                        if (units[unitIndex].weaponSlots[slot].item.id == 0) {
                                            units[unitIndex].weaponSlots[slot].assign(units[unitIndex].job, slot, shopWeapons[listOffset + listCursor].item.id);
                                            break;
                                        }
                                    }
                                    // A direct purchase returns to browsing. A purchase sent to
                                    // storage, a full storage or short funds leave menuStage at 1.
                                    menuStage = 2;
                                    messagePending = true;
                                    message = "\u8d2d\u4e70\u6210\u529f";
                                } else if (storeItem(true, shopWeapons[listOffset + listCursor].item.id)) {
                                    gold -= shopWeapons[listOffset + listCursor].item.price;
                                    messagePending = true;
                                    message = "\u6b66\u5668\u680f\u5df2\u6ee1\u653e\u5165\u4ed3\u5e93";
                                } else {
                                    messagePending = true;
                                    message = "\u6b66\u5668\u680f\u4ed3\u5e93\u5df2\u6ee1";
                                }
                            } else {
                                messagePending = true;
                                message = "\u91d1\u94b1\u4e0d\u8db3";
                            }
                        } else if (gold - shopItems[listOffset + listCursor].item.price >= 0) {
                            if (units[unitIndex].itemSlots[4].item.id == 0) {
                                gold -= shopItems[listOffset + listCursor].item.price;
                                for (byte slot = 0; slot <= 4; slot++) {
                                    if (units[unitIndex].itemSlots[slot].item.id == 0) {
                                        units[unitIndex].itemSlots[slot].assign(units[unitIndex].job, slot, shopItems[listOffset + listCursor].item.id);
                                        break;
                                    }
                                }
                                menuStage = 2;
                                messagePending = true;
                                message = "\u8d2d\u4e70\u6210\u529f";
                            } else if (storeItem(false, shopItems[listOffset + listCursor].item.id)) {
                                gold -= shopItems[listOffset + listCursor].item.price;
                                messagePending = true;
                                message = "\u9053\u5177\u680f\u5df2\u6ee1\u653e\u5165\u4ed3\u5e93";
                            } else {
                                messagePending = true;
                                message = "\u9053\u5177\u680f\u4ed3\u5e93\u5df2\u6ee1";
                            }
                        } else {
                            messagePending = true;
                            message = "\u91d1\u94b1\u4e0d\u8db3";
                        }
                    } else {
                        menuStage = 2;
                    }
                    resetKeys();
                    break;
                case 2:
                    if (keyStates[1] > 0) {
                        menuStage = 0;
                        resetKeys();
                    }
                    if (keyStates[0] > 0 || keyStates[18] > 0 || keyStates[11] > 0) {
                        menuStage = 1;
                        resetKeys();
                    }
                    if (keyStates[2] > 0 || keyStates[8] > 0) {
                        // Moving up from the first row wraps to the last row of the last page, and
                        // moving down from there wraps back to the top.
                        if (listCursor == 0) {
                            if (listOffset == 0) {
                                listOffset = maxOffset;
                                listCursor = 4;
                            } else {
                                listOffset--;
                            }
                        } else {
                            listCursor--;
                        }
                        if (!firstTab) {
                            message = shopItems[listCursor + listOffset].item.description;
                            messageLines = GameMidlet.wrapText(message, 160, GameCanvas.font);
                        }
                        resetKeys();
                    }
                    if (keyStates[3] <= 0 && keyStates[14] <= 0) {
                        break;
                    }
                    if (listCursor == 4) {
                        if (listOffset == maxOffset) {
                            listOffset = 0;
                            listCursor = 0;
                        } else {
                            listOffset++;
                        }
                    } else {
                        listCursor++;
                    }
                    resetKeys();
                    if (!firstTab) {
                        message = shopItems[listCursor + listOffset].item.description;
                        messageLines = GameMidlet.wrapText(message, 160, GameCanvas.font);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    // 仓库：0 选择武器/道具页，1 浏览列表，2 取出/卖出/取消
    private void updateWarehouse(byte unitIndex) {
        if (!messagePending) {
            switch (menuStage) {
                case 0:
                    {
                        if (keyStates[4] > 0 || keyStates[10] > 0) {
                            firstTab = !firstTab;
                            resetKeys();
                        }
                        if (keyStates[5] > 0 || keyStates[12] > 0) {
                            firstTab = !firstTab;
                            resetKeys();
                        }
                        if (keyStates[1] > 0) {
                            exitRequest = 1;
                            resetKeys();
                        }
                        if (keyStates[0] <= 0 && keyStates[18] <= 0 && keyStates[11] <= 0) {
                            break;
                        }
                        if (firstTab) {
                            // With fewer than 5 entries there is nothing to scroll. Otherwise
                            // maxOffset is count - 4; for example, 7 weapons give 3.
                            if (storedWeaponCount < 5) {
                                maxOffset = 0;
                            } else {
                                maxOffset = (byte) (storedWeaponCount - 4);
                            }
                            // Entering the list always shows slot 0's description, even when
                            // storage is empty.
                            message = storedWeapons[0].item.description;
                        } else {
                            if (storedItemCount < 5) {
                                maxOffset = 0;
                            } else {
                                maxOffset = (byte) (storedItemCount - 4);
                            }
                            message = storedItems[0].item.description;
                        }
                        messageLines = GameMidlet.wrapText(message, 160, GameCanvas.font);
                        listOffset = 0;
                        listCursor = 0;
                        menuStage = 1;
                        resetKeys();
                        break;
                    }
                case 1:
                    if (keyStates[1] > 0) {
                        menuStage = 0;
                        resetKeys();
                    }
                    if (keyStates[0] > 0 || keyStates[18] > 0 || keyStates[11] > 0) {
                        // An empty slot cannot be opened for withdraw or sell.
                        if (firstTab && storedWeapons[listOffset + listCursor].item.id != 0 || !firstTab && storedItems[listOffset + listCursor].item.id != 0) {
                            menuStage = 2;
                            cursorIndex = 0;
                        }
                        resetKeys();
                    }
                    if (keyStates[2] > 0 || keyStates[8] > 0) {
                        if (listCursor == 0) {
                            if (listOffset == 0) {
                                // The cursor moves only onto slots holding an item (id > 0), so
                                // empty tail slots are never selected.
                                if (firstTab && storedWeapons[maxOffset + 4].item.id > 0 || !firstTab && storedItems[maxOffset + 4].item.id > 0) {
                                    listOffset = maxOffset;
                                    listCursor = 4;
                                }
                            } else if (firstTab && storedWeapons[listCursor - 1 + listOffset].item.id > 0 || !firstTab && storedItems[listCursor - 1 + listOffset].item.id > 0) {
                                listOffset--;
                            }
                        } else if (firstTab && storedWeapons[listCursor - 1 + listOffset].item.id > 0 || !firstTab && storedItems[listCursor - 1 + listOffset].item.id > 0) {
                            listCursor--;
                        }
                        if (firstTab) {
                            message = storedWeapons[listCursor + listOffset].item.description;
                        } else {
                            message = storedItems[listCursor + listOffset].item.description;
                        }
                        messageLines = GameMidlet.wrapText(message, 160, GameCanvas.font);
                        resetKeys();
                    }
                    if (keyStates[3] > 0 || keyStates[14] > 0) {
                        if (listCursor == 4) {
                            if (listOffset == maxOffset) {
                                if (firstTab && storedWeapons[0].item.id > 0 || !firstTab && storedItems[0].item.id > 0) {
                                    listOffset = 0;
                                    listCursor = 0;
                                }
                            } else if (firstTab && storedWeapons[listCursor + 1 + listOffset].item.id > 0 || !firstTab && storedItems[listCursor + 1 + listOffset].item.id > 0) {
                                listOffset++;
                            }
                        } else if (firstTab && storedWeapons[listCursor + 1 + listOffset].item.id > 0 || !firstTab && storedItems[listCursor + 1 + listOffset].item.id > 0) {
                            listCursor++;
                        }
                        resetKeys();
                        if (firstTab) {
                            message = storedWeapons[listCursor + listOffset].item.description;
                        } else {
                            message = storedItems[listCursor + listOffset].item.description;
                        }
                        messageLines = GameMidlet.wrapText(message, 160, GameCanvas.font);
                    }
                    if (keyStates[16] <= 0 && keyStates[17] <= 0) {
                        break;
                    }
                    confirmMode = !confirmMode;
                    resetKeys();
                    break;
                case 2:
                    // cursorIndex cycles through 0 withdraw, 1 sell and 2 cancel, wrapping at both
                    // ends.
                    if (keyStates[4] > 0 || keyStates[10] > 0) {
                        if (cursorIndex == 0) {
                            cursorIndex = 2;
                        } else {
                            cursorIndex--;
                        }
                        resetKeys();
                    }
                    if (keyStates[5] > 0 || keyStates[12] > 0) {
                        if (cursorIndex == 2) {
                            cursorIndex = 0;
                        } else {
                            cursorIndex++;
                        }
                        resetKeys();
                    }
                    if (keyStates[0] > 0 || keyStates[18] > 0 || keyStates[11] > 0) {
                        switch (cursorIndex) {
                            case 0:
                                if (firstTab) {
                                    if (withdrawItem(true, unitIndex, (byte) (listOffset + listCursor))) {
                                        messagePending = true;
                                    } else {
                                        messagePending = true;
                                        message = "\u4eba\u7269\u88c5\u5907\u680f\u6ee1";
                                    }
                                } else if (withdrawItem(false, unitIndex, (byte) (listOffset + listCursor))) {
                                    messagePending = true;
                                } else {
                                    messagePending = true;
                                    message = "\u4eba\u7269\u9053\u5177\u680f\u6ee1";
                                }
                                // The cursor returns to row 0, but listOffset is kept as it is.
                                listCursor = 0;
                                menuStage = 1;
                                break;
                            case 1:
                                {
                                    int salePrice;
                                    if (firstTab) {
                                        salePrice = sellStoredItem(true, (byte) (listOffset + listCursor));
                                    } else {
                                        salePrice = sellStoredItem(false, (byte) (listOffset + listCursor));
                                    }
                                    messagePending = true;
                                    message = "\u83b7\u5f97 " + salePrice + " \u91d1";
                                    // The sale (salePrice) is added to BattleMap.gold only
                                    // while that is below 2147480000, so any sale up to 3647
                                    // cannot overflow the int. The message reports the sale
                                    // either way.
                                    if (BattleMap.gold < 2147480000) {
                                        BattleMap.gold += salePrice;
                                    }
                                    listCursor = 0;
                                    menuStage = 1;
                                    break;
                                }
                            case 2:
                                menuStage = 1;
                                break;
                            default:
                                break;
                        }
                        resetKeys();
                    }
                    if (keyStates[1] > 0) {
                        menuStage = 1;
                        resetKeys();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    // 放入仓库，仓库已满时返回 false
    boolean storeItem(boolean weapon, byte itemId) {
        if (weapon) {
            if (storedWeaponCount < 20) {
                storedWeaponCount++;
                storedWeapons[storedWeaponCount - 1].assign((byte) -1, (byte) (storedWeaponCount - 1), itemId);
                return true;
            }
            return false;
        }
        if (storedItemCount < 30) {
            storedItemCount++;
            storedItems[storedItemCount - 1].assign((byte) -1, (byte) (storedItemCount - 1), itemId);
            return true;
        }
        return false;
    }

    // 从仓库移除一格，后面的往前移
    boolean removeStoredItem(boolean weapon, byte index) {
        if (weapon) {
            if (index < storedWeaponCount) {
                // Each slot takes the id of the slot after it, up to the old last entry. The slot
                // just past the last entry must exist and hold id 0 for the tail to end up empty.
                // For example, count 3 and index 1 copy slot 2 into 1 and slot 3 into 2. Storage
                // slots keep owner -1.
                for (byte k = index; k <= storedWeaponCount - 1; k++) {
                    storedWeapons[k].assign((byte) -1, k, storedWeapons[k + 1].item.id);
                }
                storedWeaponCount--;
                return true;
            }
            return false;
        }
        if (index < storedItemCount) {
            for (byte k = index; k <= storedItemCount - 1; k++) {
                storedItems[k].assign((byte) -1, k, storedItems[k + 1].item.id);
            }
            storedItemCount--;
            return true;
        }
        return false;
    }

    // 半价卖出仓库物品，返回所得金钱
    int sellStoredItem(boolean weapon, byte index) {
        if (weapon) {
            if (storedWeapons[index].item.id != 0) {
                // The price is read before removal, because removal shifts the next entry into
                // this index. Half price rounds down, so 75 gives 37. An empty slot (id 0) sells
                // for 0 and is left in place.
                int salePrice = storedWeapons[index].item.price / 2;
                removeStoredItem(weapon, index);
                return salePrice;
            }
            return 0;
        }
        if (storedItems[index].item.id != 0) {
            int salePrice = storedItems[index].item.price / 2;
            removeStoredItem(weapon, index);
            return salePrice;
        }
        return 0;
    }

    // 从仓库取出到人物身上，人物栏已满时返回 false
    boolean withdrawItem(boolean weapon, byte unitIndex, byte index) {
        if (weapon) {
            if (units[unitIndex].weaponSlots[4].item.id == 0) {
                for (byte slot = 0; slot <= 4; slot++) {
                    if (units[unitIndex].weaponSlots[slot].item.id == 0) {
                        units[unitIndex].weaponSlots[slot].assign(units[unitIndex].job, slot, storedWeapons[index].item.id);
                        message = storedWeapons[index].item.name + " \u5df2\u53d6\u51fa";
                        break;
                    }
                }
                removeStoredItem(weapon, index);
                return true;
            }
            return false;
        }
        if (units[unitIndex].itemSlots[4].item.id == 0) {
            for (byte slot = 0; slot <= 4; slot++) {
                if (units[unitIndex].itemSlots[slot].item.id == 0) {
                    units[unitIndex].itemSlots[slot].assign(units[unitIndex].job, slot, storedItems[index].item.id);
                    message = storedItems[index].item.name + " \u5df2\u53d6\u51fa";
                    break;
                }
            }
            removeStoredItem(weapon, index);
            return true;
        }
        return false;
    }

    // 预先算出一次交战的过程，结果按顺序写入 battleLog
    private void prepareCombat(byte attacker, byte defender) {
        if (battleLog != null) {
            battleLog.removeAllElements();
        }
        int critFlag = 0;
        int attackerHp = units[attacker].hp;
        int defenderHp = units[defender].hp;
        // Every roll seeds a fresh Random with the previous roll, so the whole exchange follows
        // from the starting randomSeed. Rolls fall in 0..99, except when nextInt returns
        // Integer.MIN_VALUE: Math.abs leaves it negative and the roll becomes -48, which passes
        // any critical check.
        byte firstRoll = (byte) (Math.abs(new Random(randomSeed).nextInt()) % 100);
        randomSeed = firstRoll;
        battleLog.addElement("t1");
        // The struck unit's tile is applied before every strike, so terrainDefense and
        // terrainAvoid always belong to whoever is being hit by that strike.
        applyTerrainBonus(terrain[units[defender].tileRow][units[defender].tileCol]);
        int firstDamage;
        // Job 6 heals instead of attacking. The amount is healPower() + 10, capped at the
        // target's missing HP. For example, maxHp 30, hp 24 and healPower 3 give 6, not 13.
        if (units[attacker].job == 6) {
            battleLog.addElement("2");
            firstDamage = units[attacker].healPower() + 10;
            if (firstDamage > units[defender].maxHp - units[defender].hp) {
                firstDamage = units[defender].maxHp - units[defender].hp;
            }
        } else {
            int baseDamage = getAttackPower(attacker, defender) - getDefensePower(defender, attacker);
            if (firstRoll <= getCritChance(attacker, defender)) {
                battleLog.addElement("1");
                // A critical triples the damage before terrain defense is taken off, and damage
                // never goes below 0. For example, attack 12 against defense 7 gives 5, so with
                // terrain defense 2 a critical does 13 and a normal hit does 3.
                firstDamage = baseDamage * 3 - terrainDefense;
                if (firstDamage < 0) {
                    firstDamage = 0;
                }
                critFlag = -1;
            } else {
                firstDamage = baseDamage - terrainDefense;
                if (firstDamage < 0) {
                    firstDamage = 0;
                }
                battleLog.addElement("0");
            }
        }
        battleLog.addElement(String.valueOf(firstDamage));
        byte firstHitRoll = (byte) (Math.abs(new Random(randomSeed).nextInt()) % 100);
        randomSeed = firstHitRoll;
        int hitResult;
        // A critical always lands. Other strikes miss when the roll exceeds getHitChance minus terrain
        // avoid; for example, 90 and 20 make rolls 71..99 misses.
        if (critFlag != -1 && firstHitRoll > getHitChance(attacker, defender) - terrainAvoid) {
            battleLog.addElement("-1");
            hitResult = 0;
        } else {
            battleLog.addElement("0");
            hitResult = 100;
        }
        // A landed heal ends the exchange at once, with no counter. A missed heal falls through to
        // the counter check like a normal attack.
        if (hitResult == 100) {
            if (units[attacker].job == 6) {
                battleLog.addElement("end");
                return;
            }
            defenderHp -= firstDamage;
        }
        if (defenderHp <= 0) {
            battleLog.addElement("die");
            return;
        }
        // 反击
        if (canReach(attacker, defender)) {
            applyTerrainBonus(terrain[units[attacker].tileRow][units[attacker].tileCol]);
            battleLog.addElement("t2");
            byte counterRoll = (byte) (Math.abs(new Random(randomSeed).nextInt()) % 100);
            randomSeed = counterRoll;
            int baseDamage = getAttackPower(defender, attacker) - getDefensePower(attacker, defender);
            int counterDamage;
            if (counterRoll <= getCritChance(defender, attacker)) {
                battleLog.addElement("1");
                counterDamage = baseDamage * 3 - terrainDefense;
                if (counterDamage < 0) {
                    counterDamage = 0;
                }
                hitResult = -1;
            } else {
                counterDamage = baseDamage - terrainDefense;
                if (counterDamage < 0) {
                    counterDamage = 0;
                }
                battleLog.addElement("0");
            }
            battleLog.addElement(String.valueOf(counterDamage));
            byte counterHitRoll = (byte) (Math.abs(new Random(randomSeed).nextInt()) % 100);
            randomSeed = counterHitRoll;
            // hitResult also serves as the critical marker here. It is 0 or 100 again after this
            // block, so the follow-up check below is not affected by a critical counter.
            if (hitResult != -1 && counterHitRoll > getHitChance(defender, attacker) - terrainAvoid) {
                battleLog.addElement("-1");
                hitResult = 0;
            } else {
                battleLog.addElement("0");
                hitResult = 100;
            }
            if (hitResult == 100) {
                attackerHp -= counterDamage;
            }
        }
        if (attackerHp > 0) {
            // 速度够快时再攻击一次
            if (units[attacker].speed + units[attacker].weaponSlots[0].item.speedModifier - 4 >= units[defender].speed) {
                battleLog.addElement("t1");
                applyTerrainBonus(terrain[units[defender].tileRow][units[defender].tileCol]);
                byte extraRoll = (byte) (Math.abs(new Random(randomSeed).nextInt()) % 100);
                randomSeed = extraRoll;
                int baseDamage = getAttackPower(attacker, defender) - getDefensePower(defender, attacker);
                int extraDamage;
                if (extraRoll <= getCritChance(attacker, defender)) {
                    battleLog.addElement("1");
                    extraDamage = baseDamage * 3 - terrainDefense;
                    if (extraDamage < 0) {
                        extraDamage = 0;
                    }
                    hitResult = -1;
                } else {
                    extraDamage = baseDamage - terrainDefense;
                    if (extraDamage < 0) {
                        extraDamage = 0;
                    }
                    battleLog.addElement("0");
                }
                battleLog.addElement(String.valueOf(extraDamage));
                byte extraHitRoll = (byte) (Math.abs(new Random(randomSeed).nextInt()) % 100);
                randomSeed = extraHitRoll;
                int extraHitResult;
                if (hitResult != -1 && extraHitRoll > getHitChance(attacker, defender) - terrainAvoid) {
                    battleLog.addElement("-1");
                    extraHitResult = 0;
                } else {
                    battleLog.addElement("0");
                    extraHitResult = 100;
                }
                if (extraHitResult == 100) {
                    defenderHp -= extraDamage;
                }
                if (defenderHp > 0) {
                    battleLog.addElement("end");
                } else {
                    battleLog.addElement("die");
                }
                return;
            }
            battleLog.addElement("end");
            return;
        }
        battleLog.addElement("die");
    }

    private void processUnitAction(byte unitIndex) {
        updateUnit(unitIndex);
    }

    // 递归寻找到 (pathGoalRow, pathGoalCol) 的最短路径，方向记录在 currentPath，最优结果复制到 bestPath
    void findPath(int row, int col, int movesLeft, int fromDirection) {
        // steps is raised on entry even for a rejected tile. The caller takes it back after each
        // child returns, so steps tracks the depth of currentPath.
        steps++;
        if (reachable[row][col] != -1 && movesLeft >= 0 && steps <= bestSteps && pathCost <= bestCost) {
            if (row == pathGoalRow && col == pathGoalCol) {
                bestCost = pathCost;
                bestSteps = steps;
                pathFound = true;
                if (bestPath != null) {
                    bestPath.removeAllElements();
                }
                for (byte k = 0; k < currentPath.size(); k++) {
                    bestPath.addElement(currentPath.elementAt(k));
                }
                return;
            }
            // Direction codes here are "0" for row-1, "2" for row+1, "3" for col-1 and "1" for col+1. Each
            // call passes the opposite code, so the search never steps straight back to the tile
            // it came from. Longer loops are cut only by the step and cost bounds.
            if (fromDirection != 0) {
                int remaining = movesLeft - moveCost(row - 1, col);
                if (remaining >= 0) {
                    pathCost += moveCost(row - 1, col);
                    currentPath.addElement("0");
                    findPath(row - 1, col, remaining, 2);
                    // The move is undone in reverse order so that currentPath and pathCost match
                    // this tile again before the next direction is tried.
                    currentPath.removeElementAt(currentPath.size() - 1);
                    pathCost -= moveCost(row - 1, col);
                    steps--;
                }
            }
            if (fromDirection != 2) {
                int remaining = movesLeft - moveCost(row + 1, col);
                if (remaining >= 0) {
                    pathCost += moveCost(row + 1, col);
                    currentPath.addElement("2");
                    findPath(row + 1, col, remaining, 0);
                    currentPath.removeElementAt(currentPath.size() - 1);
                    pathCost -= moveCost(row + 1, col);
                    steps--;
                }
            }
            if (fromDirection != 3) {
                int remaining = movesLeft - moveCost(row, col - 1);
                if (remaining >= 0) {
                    pathCost += moveCost(row, col - 1);
                    currentPath.addElement("3");
                    findPath(row, col - 1, remaining, 1);
                    currentPath.removeElementAt(currentPath.size() - 1);
                    pathCost -= moveCost(row, col - 1);
                    steps--;
                }
            }
            if (fromDirection != 1) {
                int remaining = movesLeft - moveCost(row, col + 1);
                if (remaining >= 0) {
                    pathCost += moveCost(row, col + 1);
                    currentPath.addElement("1");
                    findPath(row, col + 1, remaining, 3);
                    currentPath.removeElementAt(currentPath.size() - 1);
                    pathCost -= moveCost(row, col + 1);
                    steps--;
                }
            }
            return;
        }
    }

    // 计算单位可移动范围
    void markReachable(byte unitIndex) {
        // Bounds are inclusive: maxRow and maxCol are the last valid indexes.
        for (byte row = 0; row <= maxRow; row++) {
            for (byte col = 0; col <= maxCol; col++) {
                reachable[row][col] = -1;
            }
        }
        // Four passes run, each barring one direction at the start tile. After the first pass the
        // start is marked 1, so the later passes expand only when move exceeds 1.
        floodReachable(reachable, units[unitIndex].tileRow, units[unitIndex].tileCol, units[unitIndex].move, 1);
        floodReachable(reachable, units[unitIndex].tileRow, units[unitIndex].tileCol, units[unitIndex].move, 2);
        floodReachable(reachable, units[unitIndex].tileRow, units[unitIndex].tileCol, units[unitIndex].move, 4);
        floodReachable(reachable, units[unitIndex].tileRow, units[unitIndex].tileCol, units[unitIndex].move, 8);
    }

    /**
     * Bit codes 1, 2, 4 and 8 name the side a tile was entered from, unlike the string codes in
     * findPath. grid only ever holds -1 or 1, so a tile is expanded when first reached and again
     * only while more than 1 move remains.
     */
    public void floodReachable(byte[][] grid, int row, int col, int movesLeft, int fromDirection) {
        if (movesLeft > grid[row][col]) {
            grid[row][col] = 1;
            if (fromDirection != 1) {
                int remaining = movesLeft - moveCost(row - 1, col);
                if (remaining >= 0) {
                    // The neighbour is marked before the call, so it always counts as reachable,
                    // but the call expands it only with more than 1 move left.
                    reachable[row - 1][col] = 1;
                    floodReachable(grid, row - 1, col, remaining, 2);
                }
            }
            if (fromDirection != 2) {
                int remaining = movesLeft - moveCost(row + 1, col);
                if (remaining >= 0) {
                    reachable[row + 1][col] = 1;
                    floodReachable(grid, row + 1, col, remaining, 1);
                }
            }
            if (fromDirection != 4) {
                int remaining = movesLeft - moveCost(row, col - 1);
                if (remaining >= 0) {
                    reachable[row][col - 1] = 1;
                    floodReachable(grid, row, col - 1, remaining, 8);
                }
            }
            if (fromDirection != 8) {
                int remaining = movesLeft - moveCost(row, col + 1);
                if (remaining >= 0) {
                    reachable[row][col + 1] = 1;
                    floodReachable(grid, row, col + 1, remaining, 4);
                }
            }
            return;
        }
    }

	// Returns 1000 for tiles off the map or blocked by a unit, else the terrain cost.
	public int moveCost(int row, int col) {
		if (row < 0 || col < 0)
			return 1000;
		// maxRow and maxCol are the last valid indices, not counts, so row == maxRow is
		// still on the map.
		if (row > maxRow || col > maxCol)
			return 1000;
		// Indices 0..lastPlayerIndex form one side and higher indices the other. A mover is blocked
		// only by units of the opposing side, so it can pass over tiles held by its own side.
		// Empty tiles hold -1 and never block.
		if (activeUnit <= lastPlayerIndex) {
			if (unitMap[row][col] > lastPlayerIndex)
				return 1000;
		} else if (unitMap[row][col] <= lastPlayerIndex && unitMap[row][col] >= 0)
			return 1000;
		return terrainCost(terrain[row][col]);
	}

	int terrainCost(byte tile) {
		// Cost depends on the shared chapterIndex as well as the tile. Values 0-4 use one table,
		// 5-6 another and 7 a third; any other value makes every tile cost 1. A cost of 1000 marks
		// an impassable tile.
		switch (chapterIndex) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
			switch (tile) {
			case 7:
			case 8:
			case 9:
			case 16:
			case 17:
			case 18:
			case 19:
			case 21:
			case 22:
			case 24:
			case 25:
			case 26:
			case 27:
			case 28:
			case 47:
			case 50:
			case 51:
			case 52:
			case 53:
			case 55:
			case 56:
			case 57:
			case 58:
			case 59:
				return 1000;

			case 1:
			case 2:
			case 3:
			case 41:
			case 42:
			case 44:
				return 2;
			case 14:
			case 15:
			case 20:
			case 23:
			case 30:
			case 31:
			case 32:
			case 39:
				return 3;
			default:
				return 1;
			}

		case 5:
		case 6:
			switch (tile) {
			case 0:
			case 4:
			case 5:
			case 6:
			case 16:
			case 21:
			case 25:
			case 35:
				return 1000;
			case 22:
				return 2;
			default:
				return 1;
			}

		case 7:
			switch (tile) {
			case 6:
			case 7:
			case 14:
			case 15:
			case 23:
			case 24:
			case 25:
			case 26:
			case 27:
			case 29:
			case 30:
			case 31:
			case 33:
			case 34:
			case 35:
			case 37:
			case 38:
			case 39:
				return 1000;
			default:
				return 1;
			}
		}
		return 1;
	}

	/**
	 * Clears reachable and marks every tile in the unit's attack pattern, occupied or not, except job 6 with item 21, which marks only its targets.
	 * targetCount counts the marked tiles that hold a target, and canAct is true when there is at
	 * least one.
	 */
	void checkAttackTargets(byte unitIndex) {
		for (byte row = 0; row <= maxRow; ++row)
			for (byte col = 0; col <= maxCol; ++col)
				reachable[row][col] = 0;

		canAct = false;
		targetCount = 0;

		// Adjacent pattern; targets are units with an index above lastPlayerIndex.
		if (units[unitIndex].job == 0 || units[unitIndex].job == 2
				|| units[unitIndex].job == 3 || units[unitIndex].job == 4
				|| units[unitIndex].job == 5) {

			if (units[unitIndex].tileRow - 1 >= 0) {
				reachable[units[unitIndex].tileRow - 1][units[unitIndex].tileCol] = 1;
				if (unitMap[units[unitIndex].tileRow - 1][units[unitIndex].tileCol] != -1
						&& unitMap[units[unitIndex].tileRow - 1][units[unitIndex].tileCol] > lastPlayerIndex) {
					targetCount++;
					canAct = true;
				}
			}
			if (units[unitIndex].tileRow + 1 <= maxRow) {
				reachable[units[unitIndex].tileRow + 1][units[unitIndex].tileCol] = 1;
				if (unitMap[units[unitIndex].tileRow + 1][units[unitIndex].tileCol] != -1
						&& unitMap[units[unitIndex].tileRow + 1][units[unitIndex].tileCol] > lastPlayerIndex) {
					targetCount++;
					canAct = true;
				}
			}
			if (units[unitIndex].tileCol - 1 >= 0) {

				reachable[units[unitIndex].tileRow][units[unitIndex].tileCol - 1] = 1;
				if (unitMap[units[unitIndex].tileRow][units[unitIndex].tileCol - 1] != -1
						&& unitMap[units[unitIndex].tileRow][units[unitIndex].tileCol - 1] > lastPlayerIndex) {
					targetCount++;
					canAct = true;
				}
			}
			if (units[unitIndex].tileCol + 1 <= maxCol) {

				reachable[units[unitIndex].tileRow][units[unitIndex].tileCol + 1] = 1;
				if (unitMap[units[unitIndex].tileRow][units[unitIndex].tileCol + 1] != -1
						&& unitMap[units[unitIndex].tileRow][units[unitIndex].tileCol + 1] > lastPlayerIndex) {
					targetCount++;
					canAct = true;
				}
			}
		}
		// Same adjacent pattern, but the targets are units with index 0..lastPlayerIndex.
		if (units[unitIndex].job == 8 || units[unitIndex].job == 10
				|| units[unitIndex].job == 11 || units[unitIndex].job == 12
				|| units[unitIndex].job == 13) {

			if (units[unitIndex].tileRow - 1 >= 0) {
				reachable[units[unitIndex].tileRow - 1][units[unitIndex].tileCol] = 1;
				if (unitMap[units[unitIndex].tileRow - 1][units[unitIndex].tileCol] != -1
						&& unitMap[units[unitIndex].tileRow - 1][units[unitIndex].tileCol] <= lastPlayerIndex) {
					targetCount++;
					canAct = true;
				}
			}
			if (units[unitIndex].tileRow + 1 <= maxRow) {

				reachable[units[unitIndex].tileRow + 1][units[unitIndex].tileCol] = 1;
				if (unitMap[units[unitIndex].tileRow + 1][units[unitIndex].tileCol] != -1
						&& unitMap[units[unitIndex].tileRow + 1][units[unitIndex].tileCol] <= lastPlayerIndex) {
					targetCount++;
					canAct = true;
				}
			}
			if (units[unitIndex].tileCol - 1 >= 0) {

				reachable[units[unitIndex].tileRow][units[unitIndex].tileCol - 1] = 1;
				if (unitMap[units[unitIndex].tileRow][units[unitIndex].tileCol - 1] != -1
						&& unitMap[units[unitIndex].tileRow][units[unitIndex].tileCol - 1] <= lastPlayerIndex) {
					targetCount++;
					canAct = true;
				}
			}
			if (units[unitIndex].tileCol + 1 <= maxCol) {

				reachable[units[unitIndex].tileRow][units[unitIndex].tileCol + 1] = 1;
				if (unitMap[units[unitIndex].tileRow][units[unitIndex].tileCol + 1] != -1
						&& unitMap[units[unitIndex].tileRow][units[unitIndex].tileCol + 1] <= lastPlayerIndex) {
					targetCount++;
					canAct = true;
				}
			}
		}

		// Ring at distance 2: the four tiles two steps away in a straight line plus the four
		// diagonals. Types 2 and 5 also match the adjacent block above, so they get both rings and
		// targetCount adds across them.
		if (units[unitIndex].job == 1 || units[unitIndex].job == 2
				|| units[unitIndex].job == 5 || units[unitIndex].job == 7) {
			if (units[unitIndex].tileRow - 2 >= 0) {

				reachable[units[unitIndex].tileRow - 2][units[unitIndex].tileCol] = 1;
				if (unitMap[units[unitIndex].tileRow - 2][units[unitIndex].tileCol] != -1
						&& unitMap[units[unitIndex].tileRow - 2][units[unitIndex].tileCol] > lastPlayerIndex) {
					targetCount++;
					canAct = true;
				}
			}

			if (units[unitIndex].tileRow + 2 <= maxRow) {

				reachable[units[unitIndex].tileRow + 2][units[unitIndex].tileCol] = 1;
				if (unitMap[units[unitIndex].tileRow + 2][units[unitIndex].tileCol] != -1
						&& unitMap[units[unitIndex].tileRow + 2][units[unitIndex].tileCol] > lastPlayerIndex) {
					targetCount++;
					canAct = true;
				}
			}
			if (units[unitIndex].tileCol - 2 >= 0) {

				reachable[units[unitIndex].tileRow][units[unitIndex].tileCol - 2] = 1;
				if (unitMap[units[unitIndex].tileRow][units[unitIndex].tileCol - 2] != -1
						&& unitMap[units[unitIndex].tileRow][units[unitIndex].tileCol - 2] > lastPlayerIndex) {
					targetCount++;
					canAct = true;
				}
			}
			if (units[unitIndex].tileCol + 2 <= maxCol) {

				reachable[units[unitIndex].tileRow][units[unitIndex].tileCol + 2] = 1;
				if (unitMap[units[unitIndex].tileRow][units[unitIndex].tileCol + 2] != -1
						&& unitMap[units[unitIndex].tileRow][units[unitIndex].tileCol + 2] > lastPlayerIndex) {
					targetCount++;
					canAct = true;
				}
			}
			if (units[unitIndex].tileRow - 1 >= 0 && units[unitIndex].tileCol - 1 >= 0) {

				if (unitMap[units[unitIndex].tileRow - 1][units[unitIndex].tileCol - 1] != -1
						&& unitMap[units[unitIndex].tileRow - 1][units[unitIndex].tileCol - 1] > lastPlayerIndex) {
					targetCount++;
					canAct = true;
				}
				reachable[units[unitIndex].tileRow - 1][units[unitIndex].tileCol - 1] = 1;
			}

			if (units[unitIndex].tileRow + 1 <= maxRow
					&& units[unitIndex].tileCol + 1 <= maxCol) {

				if (unitMap[units[unitIndex].tileRow + 1][units[unitIndex].tileCol + 1] != -1
						&& unitMap[units[unitIndex].tileRow + 1][units[unitIndex].tileCol + 1] > lastPlayerIndex) {
					targetCount++;
					canAct = true;
				}
				reachable[units[unitIndex].tileRow + 1][units[unitIndex].tileCol + 1] = 1;
			}

			if (units[unitIndex].tileRow - 1 >= 0
					&& units[unitIndex].tileCol + 1 <= maxCol) {

				if (unitMap[units[unitIndex].tileRow - 1][units[unitIndex].tileCol + 1] != -1
						&& unitMap[units[unitIndex].tileRow - 1][units[unitIndex].tileCol + 1] > lastPlayerIndex) {
					targetCount++;
					canAct = true;
				}
				reachable[units[unitIndex].tileRow - 1][units[unitIndex].tileCol + 1] = 1;
			}

			if (units[unitIndex].tileRow + 1 <= maxRow
					&& units[unitIndex].tileCol - 1 >= 0) {

				if (unitMap[units[unitIndex].tileRow + 1][units[unitIndex].tileCol - 1] != -1
						&& unitMap[units[unitIndex].tileRow + 1][units[unitIndex].tileCol - 1] > lastPlayerIndex) {
					targetCount++;
					canAct = true;
				}
				reachable[units[unitIndex].tileRow + 1][units[unitIndex].tileCol - 1] = 1;
			}
		}

		// Distance-2 ring aimed at index 0..lastPlayerIndex. Types 10 and 13 also get the adjacent
		// pattern.
		if (units[unitIndex].job == 9 || units[unitIndex].job == 10
				|| units[unitIndex].job == 13 || units[unitIndex].job == 14) {

			if (units[unitIndex].tileRow - 2 >= 0) {

				reachable[units[unitIndex].tileRow - 2][units[unitIndex].tileCol] = 1;
				if (unitMap[units[unitIndex].tileRow - 2][units[unitIndex].tileCol] != -1
						&& unitMap[units[unitIndex].tileRow - 2][units[unitIndex].tileCol] <= lastPlayerIndex) {
					targetCount++;
					canAct = true;
				}
			}

			if (units[unitIndex].tileRow + 2 <= maxRow) {

				reachable[units[unitIndex].tileRow + 2][units[unitIndex].tileCol] = 1;
				if (unitMap[units[unitIndex].tileRow + 2][units[unitIndex].tileCol] != -1
						&& unitMap[units[unitIndex].tileRow + 2][units[unitIndex].tileCol] <= lastPlayerIndex) {
					targetCount++;
					canAct = true;
				}
			}
			if (units[unitIndex].tileCol - 2 >= 0) {

				reachable[units[unitIndex].tileRow][units[unitIndex].tileCol - 2] = 1;
				if (unitMap[units[unitIndex].tileRow][units[unitIndex].tileCol - 2] != -1
						&& unitMap[units[unitIndex].tileRow][units[unitIndex].tileCol - 2] <= lastPlayerIndex) {
					targetCount++;
					canAct = true;
				}
			}
			if (units[unitIndex].tileCol + 2 <= maxCol) {

				reachable[units[unitIndex].tileRow][units[unitIndex].tileCol + 2] = 1;
				if (unitMap[units[unitIndex].tileRow][units[unitIndex].tileCol + 2] != -1
						&& unitMap[units[unitIndex].tileRow][units[unitIndex].tileCol + 2] <= lastPlayerIndex) {
					targetCount++;
					canAct = true;
				}
			}
			if (units[unitIndex].tileRow - 1 >= 0 && units[unitIndex].tileCol - 1 >= 0) {

				if (unitMap[units[unitIndex].tileRow - 1][units[unitIndex].tileCol - 1] != -1
						&& unitMap[units[unitIndex].tileRow - 1][units[unitIndex].tileCol - 1] <= lastPlayerIndex) {
					targetCount++;
					canAct = true;
				}
				reachable[units[unitIndex].tileRow - 1][units[unitIndex].tileCol - 1] = 1;
			}

			if (units[unitIndex].tileRow + 1 <= maxRow
					&& units[unitIndex].tileCol + 1 <= maxCol) {

				if (unitMap[units[unitIndex].tileRow + 1][units[unitIndex].tileCol + 1] != -1
						&& unitMap[units[unitIndex].tileRow + 1][units[unitIndex].tileCol + 1] <= lastPlayerIndex) {
					targetCount++;
					canAct = true;
				}
				reachable[units[unitIndex].tileRow + 1][units[unitIndex].tileCol + 1] = 1;
			}

			if (units[unitIndex].tileRow - 1 >= 0
					&& units[unitIndex].tileCol + 1 <= maxCol) {

				if (unitMap[units[unitIndex].tileRow - 1][units[unitIndex].tileCol + 1] != -1
						&& unitMap[units[unitIndex].tileRow - 1][units[unitIndex].tileCol + 1] <= lastPlayerIndex) {
					targetCount++;
					canAct = true;
				}
				reachable[units[unitIndex].tileRow - 1][units[unitIndex].tileCol + 1] = 1;
			}

			if (units[unitIndex].tileRow + 1 <= maxRow
					&& units[unitIndex].tileCol - 1 >= 0) {

				if (unitMap[units[unitIndex].tileRow + 1][units[unitIndex].tileCol - 1] != -1
						&& unitMap[units[unitIndex].tileRow + 1][units[unitIndex].tileCol - 1] <= lastPlayerIndex) {
					targetCount++;
					canAct = true;
				}
				reachable[units[unitIndex].tileRow + 1][units[unitIndex].tileCol - 1] = 1;
			}
		}

		if (units[unitIndex].job == 6) {

			// With item id 21 in the first slot, every unit with index 0..lastPlayerIndex except
			// index 3 is a target anywhere on the map except the last row and column. Otherwise the adjacent pattern applies.
			if (units[unitIndex].weaponSlots[0].item.id == 21) {
				for (byte row = 0; row < maxRow; ++row) {
					for (byte col = 0; col < maxCol; ++col) {
						if (unitMap[row][col] != -1
								&& unitMap[row][col] <= lastPlayerIndex
								&& unitMap[row][col] != 3) {
							targetCount++;
							canAct = true;
							reachable[row][col] = 1;
						}
					}
				}
			} else {
				if (units[unitIndex].tileRow - 1 >= 0) {
					reachable[units[unitIndex].tileRow - 1][units[unitIndex].tileCol] = 1;
					if (unitMap[units[unitIndex].tileRow - 1][units[unitIndex].tileCol] != -1
							&& unitMap[units[unitIndex].tileRow - 1][units[unitIndex].tileCol] <= lastPlayerIndex) {
						targetCount++;
						canAct = true;
					}
				}
				if (units[unitIndex].tileRow + 1 <= maxRow) {
					reachable[units[unitIndex].tileRow + 1][units[unitIndex].tileCol] = 1;
					if (unitMap[units[unitIndex].tileRow + 1][units[unitIndex].tileCol] != -1
							&& unitMap[units[unitIndex].tileRow + 1][units[unitIndex].tileCol] <= lastPlayerIndex) {
						targetCount++;
						canAct = true;
					}
				}
				if (units[unitIndex].tileCol - 1 >= 0) {
					reachable[units[unitIndex].tileRow][units[unitIndex].tileCol - 1] = 1;
					if (unitMap[units[unitIndex].tileRow][units[unitIndex].tileCol - 1] != -1
							&& unitMap[units[unitIndex].tileRow][units[unitIndex].tileCol - 1] <= lastPlayerIndex) {
						targetCount++;
						canAct = true;
					}
				}
				if (units[unitIndex].tileCol + 1 <= maxCol) {
					reachable[units[unitIndex].tileRow][units[unitIndex].tileCol + 1] = 1;
					if (unitMap[units[unitIndex].tileRow][units[unitIndex].tileCol + 1] != -1
							&& unitMap[units[unitIndex].tileRow][units[unitIndex].tileCol + 1] <= lastPlayerIndex) {
						targetCount++;
						canAct = true;
					}
				}
			}
			// Only type 6 copies canAct into moved.
			units[unitIndex].moved = canAct;
		}
	}

	/**
	 * Mode 3 heals by the healAmount field, capped at maxHp. Mode 0 deals attack minus defense,
	 * and any other mode deals twice the attack minus defense. There is no damage when defense is
	 * not below the attack value, and health never goes under 0. Example: attack 5, defense 3 and
	 * health 10 leave 8 in mode 0 and 3 in the other modes.
	 */
	private void applyHealOrDamage(byte mode, byte sourceUnit, byte unit) {
		if (mode == 3) {
			if (units[unit].hp + healAmount > units[unit].maxHp) {
				units[unit].hp = units[unit].maxHp;
			} else
				units[unit].hp += healAmount;
		} else if (mode == 0) {
			if (units[unit].defense < units[sourceUnit].attack) {
				if (units[unit].hp + units[unit].defense
						- units[sourceUnit].attack > 0) {
					units[unit].hp += units[unit].defense
							- units[sourceUnit].attack;
				} else
					units[unit].hp = 0;
			}
		} else if (units[unit].defense < units[sourceUnit].attack * 2) {
			if (units[unit].hp + units[unit].defense - units[sourceUnit].attack
					* 2 > 0)
				units[unit].hp += units[unit].defense
						- units[sourceUnit].attack * 2;
			else
				units[unit].hp = 0;
		}
	}

	

	void chooseFirstMover(byte unitA, byte unitB) {
		byte rollA = 0;
		byte rollB = 0;

		// actingSide records who acts: 0 for unitA, 1 for unitB, -1 for neither. A type 6 unitA
		// never acts.
		if (units[unitA].job == 6)
			actingSide = -1;
		else if (units[unitA].phase == 0) {
			actingSide = 0;
			units[unitA].phase++;

		} else {
			rollA = (byte) (Math.abs(new Random(randomSeed).nextInt()) % 100);
			// Each roll reseeds from the previous result, so rollB depends only on rollA, and a
			// given seed always replays the same rolls.
			randomSeed = rollA;
			rollB = (byte) (Math.abs(new Random(randomSeed).nextInt()) % 100);
			// The first unit acts only if its roll is under its hitRate and also beats the second
			// unit's roll. Equal rolls win for neither side.
			if (rollA < units[unitA].hitRate && rollA > rollB
					&& units[unitA].phase == 1) {
				actingSide = 0;
				units[unitA].phase++;
			} else {
				if (units[unitB].phase == 0) {
					actingSide = 1;
					units[unitB].phase++;
				} else {
					if (rollB < units[unitB].hitRate && rollB > rollA
							&& units[unitB].phase == 1) {
						actingSide = 1;
					} else
						actingSide = -1; // none
				}
			}
		}
	}

	/**
	 * Each call deals a fixed 2 and lowers the attacker's attack by the same 2, so attack works as
	 * a damage budget spent over frames. When the target would reach 0, both the health and the
	 * budget drop to 0. Example: attack 6 against health 10 takes three calls and leaves health 4.
	 */
	private void applyDamageStep(byte attacker, byte target) {
		if (units[target].hp - 2 > 0) {
			units[target].hp -= 2;
			units[attacker].attack -= 2;
		} else {
			units[target].hp = 0;
			units[attacker].attack = 0;
		}
	}

	void resolveTurn(byte first, byte second, boolean attackerFirst) {
		byte rollA = 0;
		byte rollB = 0;

		if (attackerFirst) {
			if (units[first].phase == 0) {
				actingSide = 0;
				units[first].phase++;

			} else {
				rollA = (byte) (Math.abs(new Random(randomSeed)
						.nextInt()) % 100);
				randomSeed = rollA;
				rollB = (byte) (Math.abs(new Random(randomSeed)
						.nextInt()) % 100);
				if (rollA < units[first].hitRate && units[first].phase == 1) {
					actingSide = 0;
					units[first].phase++;
				} else {
					// Without canBattle, the second unit never answers once the first unit misses.
					if (!canBattle) {
						actingSide = -1; // none
					} else {
						if (units[second].phase == 0) {
							units[second].phase++;
							actingSide = 1;
						} else {
							if (rollB < units[second].hitRate
									&& rollB > rollA
									&& units[second].phase == 1) {
								actingSide = 1;
								units[second].phase++;
							} else
								actingSide = -1; // none
						}
					}
				}
			}

		} else {
			if (units[second].phase == 0) {
				actingSide = 1;
				units[second].phase++;

			} else {
				rollA = (byte) (Math.abs(new Random(randomSeed)
						.nextInt()) % 100);
				randomSeed = rollA;
				rollB = (byte) (Math.abs(new Random(randomSeed)
						.nextInt()) % 100);
				if (rollB < units[second].hitRate && units[second].phase == 1) {
					actingSide = 1;
					units[second].phase++;
				} else {
					if (!canBattle) {
						actingSide = -1; // none
					} else {
						if (units[first].phase == 0) {
							units[first].phase++;
							actingSide = 0;
						} else {
							if (rollA < units[first].hitRate && rollA > rollB
									&& units[first].phase == 1) {
								actingSide = 0;
								units[first].phase++;
							} else
								actingSide = -1; // none
						}
					}
				}
			}
		}
		// rollResult reads randomSeed without changing it, so both units get their outcome from
		// the same roll value.
		units[first].outcome = rollResult(first);
		units[second].outcome = rollResult(second);
		byte rollOne = (byte) (Math.abs(new Random(randomSeed)
				.nextInt()) % 100);
		randomSeed = rollOne;

		if (actingSide == 0) {
			// Only a plain result (outcome 0) from the acting unit can do this. If its initiative
			// minus the other unit's reach is below rollOne, the other unit's outcome becomes -1,
			// and applyAttackDamage then skips plain damage against that unit. Example: initiative
			// 60, reach 20 and rollOne 55 give 40 < 55, so the outcome is set to -1.
			if (units[first].initiative - units[second].reach < rollOne
					&& units[first].outcome == 0) {
				units[second].outcome = -1;
			}
		} else {
			if (units[second].initiative - units[first].reach < rollOne
					&& units[second].outcome == 0) {
				units[first].outcome = -1;
			}
		}
	}

	/**
	 * actingSide picks the direction: 0 means the attacker hits the defender, otherwise the defender
	 * hits the attacker. A nonzero outcome doubles attack and ignores the target's -1. Example:
	 * attack 4 doubled against defense 5 deals 3.
	 */
	void applyAttackDamage(byte attacker, byte defender) {
		if (actingSide == 0) {
			if (units[attacker].outcome == 0) {
				if (units[attacker].attack > units[defender].defense
						&& units[defender].outcome != -1) {
					if (units[defender].hp < units[attacker].attack
							- units[defender].defense) {
						units[defender].hp = 0;
					} else
						units[defender].hp -= (units[attacker].attack - units[defender].defense);
				}
			} else {
				if (units[attacker].attack * 2 > units[defender].defense)
					if (units[defender].hp < units[attacker].attack * 2
							- units[defender].defense) {
						units[defender].hp = 0;
					} else
						units[defender].hp -= (units[attacker].attack * 2 - units[defender].defense);
			}
		} else {
			if (units[defender].outcome == 0) {
				if (units[defender].attack > units[attacker].defense
						&& units[attacker].outcome != -1) {
					if (units[attacker].hp < units[defender].attack
							- units[attacker].defense) {
						units[attacker].hp = 0;
					} else
						units[attacker].hp -= units[defender].attack
								- units[attacker].defense;
				}
			} else {
				if (units[defender].attack * 2 > units[attacker].defense)
					if (units[attacker].hp < units[defender].attack * 2
							- units[attacker].defense) {
						units[attacker].hp = 0;
					} else
						units[attacker].hp -= units[defender].attack * 2
								- units[attacker].defense;
			}
		}
	}

	void playCombatRound(byte self, byte foe, boolean attackerFirst) {
		// The timer advances only on even animFrame values, so the 25-tick wait in states 2 and 3
		// spans about 50 calls.
		if (animFrame % 2 == 0)
			units[self].animStep++;
		switch (units[self].combatState) {
		case 0:
			commandIndex = 0;
			if (attackerFirst)
				actingSide = 0;
			else
				actingSide = 1;
			// With autoPlay set, the unit stays in state 0 and only raises fadeInPending. The
			// scripted sequence runs only when autoPlay is 0.
			if (autoPlay == 0) {
				units[self].animStep = 0;
				units[self].combatState = 1;
				units[foe].combatState = 1;
			} else
				fadeInPending = true;
			break;
		case 1:
			backdropOffsetY = 0;
			backdropOffsetX = 0;
			// The script must reach "end" or "die" before it runs out, since nothing checks
			// commandIndex against the Vector size.
			String command = battleLog.elementAt(commandIndex).toString();
			commandIndex++;
			if (command.equals("end") || command.equals("die")) {
				units[self].combatState = 4;
				units[foe].combatState = 4;
			}
			// "t1" is followed by three numbers: this unit's outcome, its attack, and the foe's
			// outcome. "t2" takes the same three with the roles swapped.
			if (command.equals("t1")) {
				units[self].outcome = (byte) Integer.parseInt(battleLog
						.elementAt(commandIndex).toString());
				commandIndex++;
				units[self].attack = (byte) Integer.parseInt(battleLog
						.elementAt(commandIndex).toString());
				commandIndex++;
				units[foe].outcome = (byte) Integer.parseInt(battleLog
						.elementAt(commandIndex).toString());
				units[self].combatState = 2;
				units[foe].combatState = 2;
			}
			if (command.equals("t2")) {
				units[foe].outcome = (byte) Integer.parseInt(battleLog
						.elementAt(commandIndex).toString());
				commandIndex++;
				units[foe].attack = (byte) Integer.parseInt(battleLog
						.elementAt(commandIndex).toString());
				commandIndex++;
				units[self].outcome = (byte) Integer.parseInt(battleLog
						.elementAt(commandIndex).toString());
				units[self].combatState = 3;
				units[foe].combatState = 3;
			}
			break;
		case 2:
			// From timer 19, every call spends part of the budget loaded by "t1" while it stays
			// positive. At timer 25 the next command is read.
			if (units[self].animStep >= 19) {
				if (units[self].attack > 0 && units[foe].outcome != -1) {
					applyDamageStep(self,foe);
				}
			}
			if (units[self].animStep == 25) {
				units[self].animStep = 0;
				units[self].combatState = 1;
				units[foe].combatState = 1;
			}
			break;
		case 3:
			if (units[self].animStep >= 19) {
				if (units[foe].attack > 0 && units[self].outcome != -1) {
					applyDamageStep(foe,self);

				}
			}
			if (units[self].animStep == 25) {
				units[self].animStep = 0;
				units[self].combatState = 1;
				units[foe].combatState = 1;
			}
			break;
		case 4:
			// The check is for equality, so this state acts once, when the timer reaches 10. Under
			// autoPlay it raises fadeOutPending instead of finishing both units.
			if (units[self].animStep == 10) {
				if (autoPlay == 0 ) {				
					units[self].combatState = -1;
					units[foe].combatState = -1;
				} else if(!fadeOutPending)
					fadeOutPending = true;
			}
			break;

		default:
			break;
		}
	}

	

	/**
	 * Below skillRate the result is 0 or 1 for most types and 1..3 for types 3, 5 and 6; otherwise
	 * it is 0. Example: skillRate 40 and roll 17 give 1, or 3 for type 5.
	 */
	byte rollResult(byte unitIndex) {
		byte roll = (byte) (Math.abs(new Random(randomSeed)
				.nextInt()) % 100);
		switch (units[unitIndex].job) {
		case 0:
		case 1:
		case 2:
		case 4:
		case 7:
		case 8:
		case 9:
		case 10:
		case 11:
		case 12:
		case 13:
		case 14:
			if (roll < units[unitIndex].skillRate)
				return (byte) (roll % 2);
			return 0;
		case 3:
		case 5:
		case 6:
			if (roll < units[unitIndex].skillRate)
				return (byte) (roll % 3 + 1);
			return 0;
		default:
			return 0;
		}

	}

	private void updateUnit(byte unitIndex) {
		// Only units of job 11 are reinitialised, and every type goes through the default branch.
		if (units[unitIndex].job == 11)
			switch (units[unitIndex].job) {
			default:
				units[unitIndex].setJob(units[unitIndex].job);
				break;
			}
	}

	// Sets each weapon slot up again for the unit's job, so the slot states follow the equipped weapon.
	private void refreshEquipment(byte unitIndex) {
		for (byte i = 0; i <= 4; i++) {
			units[unitIndex].weaponSlots[i].assign(units[unitIndex].job, i, units[unitIndex].weaponSlots[i].item.id);
		}
	}

	// ── Stat gain system ──
	void rollStatGain(byte leveledUnit, byte gainStep) {
		// percent roll, seeded by the previous result
		byte growthRoll = (byte) (Math.abs(new Random(statGainSeed).nextInt()) % 100);
		// growthRoll is 0 to 99, or -48 when nextInt returns Integer.MIN_VALUE. Storing it reseeds the next roll, and a success below replaces the
		// seed with the new counter value, so each roll depends on earlier results.
		statGainSeed = growthRoll;

		// Codes other than those listed leave every stat and counter unchanged, but the roll has
		// still reseeded statGainSeed.
		switch (gainStep) {
		case 6:
			// A growth value of g passes on g+1 of the 100 outcomes. A growth of 0 still succeeds
			// when growthRoll is 0, and 99 or more always succeeds.
			if (growthRoll <= units[leveledUnit].hpGrowth) {
				hpGain++;
				statGainSeed = hpGain;
				// The counter rises before it is added, so repeated successes between resets add
				// 1, then 2, then 3. Two hp successes raise hp and maxHp by 3 in total.
				units[leveledUnit].hp += hpGain;
				units[leveledUnit].maxHp += hpGain;
			}
			break;
		case 8:
			if (growthRoll <= units[leveledUnit].attackGrowth) { strengthGain++; statGainSeed = strengthGain; units[leveledUnit].strength += strengthGain; }
			break;
		case 10:
			if (growthRoll <= units[leveledUnit].defenseGrowth) { defenseGain++; statGainSeed = defenseGain; units[leveledUnit].defense += defenseGain; }
			break;
		case 12:
			if (growthRoll <= units[leveledUnit].magicGrowth) { magicGain++; statGainSeed = magicGain; units[leveledUnit].magic += magicGain; }
			break;
		case 14:
			if (growthRoll <= units[leveledUnit].resistanceGrowth) { resistanceGain++; statGainSeed = resistanceGain; units[leveledUnit].resistance += resistanceGain; }
			break;
		case 16:
			if (growthRoll <= units[leveledUnit].speedGrowth) { speedGain++; statGainSeed = speedGain; units[leveledUnit].speed += speedGain; }
			break;
		case 18:
			if (growthRoll <= units[leveledUnit].skillGrowth) { skillGain++; statGainSeed = skillGain; units[leveledUnit].skill += skillGain; }
			break;
		case 20:
			// Luck uses a strict comparison, so a growth of g passes on g outcomes and a growth of
			// 0 never succeeds.
			if (growthRoll < units[leveledUnit].luckGrowth) { luckGain++; statGainSeed = luckGain; units[leveledUnit].luck += luckGain; }
			break;
		// The counters persist across calls until this code clears them. Clearing them between
		// units keeps one unit's gains from inflating the next unit's.
		case 40: // reset all counters
			hpGain = 0;
			strengthGain = 0;
			defenseGain = 0;
			magicGain = 0;
			resistanceGain = 0;
			speedGain = 0;
			skillGain = 0;
			luckGain = 0;
			break;
		}
	}

	// movement cost of a terrain type for the unit's class
	int movementCost(byte movingUnit, byte terrainType) {
		// Every class from 0 to 7 shares one table. Any class or terrain value outside 0 to 7
		// yields a cost of 0.
		int terrainCost = 0;
		switch(units[movingUnit].job) {
		case 0:
			switch(terrainType) {
			case 0: terrainCost = 3; break;
			case 1: terrainCost = 1; break;
			case 2: terrainCost = 5; break;
			case 3: terrainCost = 1; break;
			case 4: terrainCost = 2; break;
			case 5: terrainCost = 5; break;
			case 6: terrainCost = 2; break;
			case 7: terrainCost = 3; break;
			}
			break;
		case 1:
			switch(terrainType) {
			case 0: terrainCost = 3; break;
			case 1: terrainCost = 1; break;
			case 2: terrainCost = 5; break;
			case 3: terrainCost = 1; break;
			case 4: terrainCost = 2; break;
			case 5: terrainCost = 5; break;
			case 6: terrainCost = 2; break;
			case 7: terrainCost = 3; break;
			}
			break;
		case 2:
			switch(terrainType) {
			case 0: terrainCost = 3; break;
			case 1: terrainCost = 1; break;
			case 2: terrainCost = 5; break;
			case 3: terrainCost = 1; break;
			case 4: terrainCost = 2; break;
			case 5: terrainCost = 5; break;
			case 6: terrainCost = 2; break;
			case 7: terrainCost = 3; break;
			}
			break;
		case 3:
			switch(terrainType) {
			case 0: terrainCost = 3; break;
			case 1: terrainCost = 1; break;
			case 2: terrainCost = 5; break;
			case 3: terrainCost = 1; break;
			case 4: terrainCost = 2; break;
			case 5: terrainCost = 5; break;
			case 6: terrainCost = 2; break;
			case 7: terrainCost = 3; break;
			}
			break;
		case 4:
			switch(terrainType) {
			case 0: terrainCost = 3; break;
			case 1: terrainCost = 1; break;
			case 2: terrainCost = 5; break;
			case 3: terrainCost = 1; break;
			case 4: terrainCost = 2; break;
			case 5: terrainCost = 5; break;
			case 6: terrainCost = 2; break;
			case 7: terrainCost = 3; break;
			}
			break;
		case 5:
			switch(terrainType) {
			case 0: terrainCost = 3; break;
			case 1: terrainCost = 1; break;
			case 2: terrainCost = 5; break;
			case 3: terrainCost = 1; break;
			case 4: terrainCost = 2; break;
			case 5: terrainCost = 5; break;
			case 6: terrainCost = 2; break;
			case 7: terrainCost = 3; break;
			}
			break;
		case 6:
			switch(terrainType) {
			case 0: terrainCost = 3; break;
			case 1: terrainCost = 1; break;
			case 2: terrainCost = 5; break;
			case 3: terrainCost = 1; break;
			case 4: terrainCost = 2; break;
			case 5: terrainCost = 5; break;
			case 6: terrainCost = 2; break;
			case 7: terrainCost = 3; break;
			}
			break;
		case 7:
			switch(terrainType) {
			case 0: terrainCost = 3; break;
			case 1: terrainCost = 1; break;
			case 2: terrainCost = 5; break;
			case 3: terrainCost = 1; break;
			case 4: terrainCost = 2; break;
			case 5: terrainCost = 5; break;
			case 6: terrainCost = 2; break;
			case 7: terrainCost = 3; break;
			}
			break;
		}
		return terrainCost;
	}

	// ── Range/terrain helpers ──
	// whether strikerUnit can hit struckUnit, by grid distance and strikerUnit's class
	boolean canReach(byte struckUnit, byte strikerUnit) {
		// Distance is Manhattan, in tiles. Classes 1, 7, 9 and 14 hit only at exactly
		// 2, so an adjacent foe is out of reach, and classes not listed never reach.
		int dist = BattleMap.abs(units[strikerUnit].tileRow - units[struckUnit].tileRow) + BattleMap.abs(units[strikerUnit].tileCol
				- units[struckUnit].tileCol);
		if (units[strikerUnit].job == 6)
			return false;
		if ((units[strikerUnit].job == 0 || units[strikerUnit].job == 3 || units[strikerUnit].job == 4
				|| units[strikerUnit].job == 8 || units[strikerUnit].job == 11 || units[strikerUnit].job == 12)
				&& dist <= 1)
			return true;
		if ((units[strikerUnit].job == 1 || units[strikerUnit].job == 7 || units[strikerUnit].job == 9 || units[strikerUnit].job == 14)
				&& dist == 2)
			return true;
		if ((units[strikerUnit].job == 2 || units[strikerUnit].job == 5 || units[strikerUnit].job == 10 || units[strikerUnit].job == 13)
				&& dist <= 2)
			return true;
		return false;
	}

	// screen position of a tile; the view stops scrolling near the map edges
	int screenY(byte row) {
		// Tiles are 24 pixels. Within three rows of the top edge or four rows of the bottom edge the view pins and the cursor
		// moves on screen instead. With cursorTileRow at 2, tile 4 lands at cursorBaseY + viewScrollY and tile
		// 2 lands 48 pixels before it.
		if (cursorTileRow <= 3)
			return cursorBaseY + (row - DISP_OFFSET) * 24 + viewScrollY;
		else if (cursorTileRow >= maxRow - DISP_OFFSET)
			return cursorBaseY + (row - (maxRow - DISP_OFFSET)) * 24 + viewScrollY;
		return cursorBaseY + (row - cursorTileRow) * 24 + viewScrollY;
	}

	/**
	 * Same rule as screenY, driven by cursorTileCol, maxCol, cursorBaseX and viewScrollX.
	 */
	int screenX(byte col) {
		if (cursorTileCol <= 3)
			return cursorBaseX + (col - DISP_OFFSET) * 24 + viewScrollX;
		else if (cursorTileCol >= maxCol - DISP_OFFSET)
			return cursorBaseX + (col - (maxCol - DISP_OFFSET)) * 24 + viewScrollX;
		return cursorBaseX + (col - cursorTileCol) * 24 + viewScrollX;
	}

	private void drawSprite(Graphics g, Image img, byte row, byte col) {
		int y = screenY(row);
		int x = screenX(col);
		// Sprites whose position falls outside these bounds are not drawn. The bounds let a partly
		// visible tile at the top or left edge still be drawn.
		if (y > -20 && y < 224 && x > -20 && x < 196)
			g.drawImage(img, x, y, 0);
	}

	// ── Helper methods ──
	public static int abs(int v) {
		return v >= 0 ? v : -v;
	}
	
	/**
	 * Terrain codes 2 to 4 collapse to 3, codes 12 to 14 collapse to 5, and every other code gives
	 * 0.
	 */
	int getTerrainType(byte row, byte col) {
		switch (terrain[row][col]) {
		case 2: case 3: case 4:
			return 3;
		case 12: case 13: case 14:
			return 5;
		default:
			return 0;
		}
	}


	// ── AI ──
	// picks the nearest enemy, the free tile next to it closest to this unit,
	// and the reachable tile closest to that one; queues the move toward it
	void queueMoveTowardNearestFoe(byte aiUnit) {
		// At least one unit in 0 to lastPlayerIndex must have a phase other than -1 and 13, or
		// target stays -1 and cannot index units. Distances are squared, so a candidate at 999 or
		// more is never chosen.
		byte target = -1;
		int minDist = 999;
		for (byte i = 0; i <= lastPlayerIndex; i++) {
			int squaredDist = (units[i].tileRow - units[aiUnit].tileRow) * (units[i].tileRow - units[aiUnit].tileRow) + 
				(units[i].tileCol - units[aiUnit].tileCol) * (units[i].tileCol - units[aiUnit].tileCol);
			if (minDist > squaredDist && units[i].phase != -1 && units[i].phase != 13) {
				minDist = squaredDist;
				target = i;
			}
		}
		int minCandDist = 9999;
		byte destRow = units[aiUnit].tileRow;
		byte destCol = units[aiUnit].tileCol;
		// If no free tile around the target qualifies, the goal stays on the target's own tile.
		byte goalRow = units[target].tileRow;
		byte goalCol = units[target].tileCol;
		
		// These classes hit only at distance 2 in canReach, so adjacent tiles are not offered to
		// them as goals.
		if (units[aiUnit].job != 1 && units[aiUnit].job != 7 && 
				units[aiUnit].job != 9 && units[aiUnit].job != 14) {
			if (units[target].tileRow - 1 >= 0 &&
					unitMap[units[target].tileRow - 1][units[target].tileCol] == -1) {
				int candDist = (units[aiUnit].tileRow - (units[target].tileRow - 1)) * 
							(units[aiUnit].tileRow - (units[target].tileRow - 1)) +
							(units[aiUnit].tileCol - units[target].tileCol) *
							(units[aiUnit].tileCol - units[target].tileCol);
				if (candDist < minCandDist) {
					minCandDist = candDist;
					goalRow = (byte) (units[target].tileRow - 1);
					goalCol = units[target].tileCol;
				}
			}
			// maxRow and maxCol serve as the last valid indices, not sizes, here and in the scan
			// below.
			if (units[target].tileRow + 1 <= maxRow &&
					unitMap[units[target].tileRow + 1][units[target].tileCol] == -1) {
				int candDist = (units[aiUnit].tileRow - (units[target].tileRow + 1)) * 
							(units[aiUnit].tileRow - (units[target].tileRow + 1)) +
							(units[aiUnit].tileCol - units[target].tileCol) *
							(units[aiUnit].tileCol - units[target].tileCol);
				if (candDist < minCandDist) {
					minCandDist = candDist;
					goalRow = (byte) (units[target].tileRow + 1);
					goalCol = units[target].tileCol;
				}
			}
			if (units[target].tileCol - 1 >= 0 &&
					unitMap[units[target].tileRow][units[target].tileCol - 1] == -1) {
				int candDist = (units[aiUnit].tileRow - units[target].tileRow) * 
							(units[aiUnit].tileRow - units[target].tileRow) +
							(units[aiUnit].tileCol - (units[target].tileCol - 1)) *
							(units[aiUnit].tileCol - (units[target].tileCol - 1));
				if (candDist < minCandDist) {
					minCandDist = candDist;
					goalRow = units[target].tileRow;
					goalCol = (byte) (units[target].tileCol - 1);
				}
			}
			if (units[target].tileCol + 1 <= maxCol &&
					unitMap[units[target].tileRow][units[target].tileCol + 1] == -1) {
				int candDist = (units[aiUnit].tileRow - units[target].tileRow) * 
							(units[aiUnit].tileRow - units[target].tileRow) +
							(units[aiUnit].tileCol - (units[target].tileCol + 1)) *
							(units[aiUnit].tileCol - (units[target].tileCol + 1));
				if (candDist < minCandDist) {
					minCandDist = candDist;
					goalRow = units[target].tileRow;
					goalCol = (byte) (units[target].tileCol + 1);
				}
			}
		}
		
		// attackRange 2 adds the tiles at Manhattan distance 2. An adjacent candidate found earlier
		// keeps its place on a tie, since only a strictly smaller distance replaces it.
		if (units[aiUnit].attackRange == 2) {
			if (units[target].tileRow - 2 >= 0 &&
					unitMap[units[target].tileRow - 2][units[target].tileCol] == -1) {
				int candDist = (units[aiUnit].tileRow - (units[target].tileRow - 2)) * 
							(units[aiUnit].tileRow - (units[target].tileRow - 2)) +
							(units[aiUnit].tileCol - units[target].tileCol) *
							(units[aiUnit].tileCol - units[target].tileCol);
				if (candDist < minCandDist) {
					minCandDist = candDist;
					goalRow = (byte) (units[target].tileRow - 2);
					goalCol = units[target].tileCol;
				}
			}
			if (units[target].tileRow - 1 >= 0 &&
					units[target].tileCol - 1 >= 0 &&
					unitMap[units[target].tileRow - 1][units[target].tileCol - 1] == -1) {
				int candDist = (units[aiUnit].tileRow - (units[target].tileRow - 1)) * 
							(units[aiUnit].tileRow - (units[target].tileRow - 1)) +
							(units[aiUnit].tileCol - (units[target].tileCol - 1)) *
							(units[aiUnit].tileCol - (units[target].tileCol - 1));
				if (candDist < minCandDist) {
					minCandDist = candDist;
					goalRow = (byte) (units[target].tileRow - 1);
					goalCol = (byte) (units[target].tileCol - 1);
				}
			}
			if (units[target].tileRow - 1 >= 0 &&
					units[target].tileCol + 1 <= maxCol &&
					unitMap[units[target].tileRow - 1][units[target].tileCol + 1] == -1) {
				int candDist = (units[aiUnit].tileRow - (units[target].tileRow - 1)) * 
							(units[aiUnit].tileRow - (units[target].tileRow - 1)) +
							(units[aiUnit].tileCol - (units[target].tileCol + 1)) *
							(units[aiUnit].tileCol - (units[target].tileCol + 1));
				if (candDist < minCandDist) {
					minCandDist = candDist;
					goalRow = (byte) (units[target].tileRow - 1);
					goalCol = (byte) (units[target].tileCol + 1);
				}
			}
			if (units[target].tileCol - 2 >= 0 &&
					unitMap[units[target].tileRow][units[target].tileCol - 2] == -1) {
				int candDist = (units[aiUnit].tileRow - units[target].tileRow) * 
							(units[aiUnit].tileRow - units[target].tileRow) +
							(units[aiUnit].tileCol - (units[target].tileCol - 2)) *
							(units[aiUnit].tileCol - (units[target].tileCol - 2));
				if (candDist < minCandDist) {
					minCandDist = candDist;
					goalRow = units[target].tileRow;
					goalCol = (byte) (units[target].tileCol - 2);
				}
			}
			if (units[target].tileCol + 2 <= maxCol &&
					unitMap[units[target].tileRow][units[target].tileCol + 2] == -1) {
				int candDist = (units[aiUnit].tileRow - units[target].tileRow) * 
							(units[aiUnit].tileRow - units[target].tileRow) +
							(units[aiUnit].tileCol - (units[target].tileCol + 2)) *
							(units[aiUnit].tileCol - (units[target].tileCol + 2));
				if (candDist < minCandDist) {
					minCandDist = candDist;
					goalRow = units[target].tileRow;
					goalCol = (byte) (units[target].tileCol + 2);
				}
			}
			if (units[target].tileRow + 1 <= maxRow &&
					units[target].tileCol - 1 >= 0 &&
					unitMap[units[target].tileRow + 1][units[target].tileCol - 1] == -1) {
				int candDist = (units[aiUnit].tileRow - (units[target].tileRow + 1)) * 
							(units[aiUnit].tileRow - (units[target].tileRow + 1)) +
							(units[aiUnit].tileCol - (units[target].tileCol - 1)) *
							(units[aiUnit].tileCol - (units[target].tileCol - 1));
				if (candDist < minCandDist) {
					minCandDist = candDist;
					goalRow = (byte) (units[target].tileRow + 1);
					goalCol = (byte) (units[target].tileCol - 1);
				}
			}
			if (units[target].tileRow + 1 <= maxRow &&
					units[target].tileCol + 1 <= maxCol &&
					unitMap[units[target].tileRow + 1][units[target].tileCol + 1] == -1) {
				int candDist = (units[aiUnit].tileRow - (units[target].tileRow + 1)) * 
							(units[aiUnit].tileRow - (units[target].tileRow + 1)) +
							(units[aiUnit].tileCol - (units[target].tileCol + 1)) *
							(units[aiUnit].tileCol - (units[target].tileCol + 1));
				if (candDist < minCandDist) {
					minCandDist = candDist;
					goalRow = (byte) (units[target].tileRow + 1);
					goalCol = (byte) (units[target].tileCol + 1);
				}
			}
			if (units[target].tileRow + 2 <= maxRow &&
					unitMap[units[target].tileRow + 2][units[target].tileCol] == -1) {
				int candDist = (units[aiUnit].tileRow - (units[target].tileRow + 2)) * 
							(units[aiUnit].tileRow - (units[target].tileRow + 2)) +
							(units[aiUnit].tileCol - units[target].tileCol) *
							(units[aiUnit].tileCol - units[target].tileCol);
				if (candDist < minCandDist) {
					minCandDist = candDist;
					goalRow = (byte) (units[target].tileRow + 2);
					goalCol = units[target].tileCol;
				}
			}
		}
		
		minCandDist = 9999;
		units[aiUnit].targetTileRow = units[target].tileRow;
		units[aiUnit].targetTileCol = units[target].tileCol;
		// Only tiles marked 1 in reachable and holding -1 in unitMap count. On equal distance the
		// first tile scanned wins, and if none qualifies, destRow and destCol keep the unit's current tile.
		for (byte i = 0; i <= maxRow; i++) {
			for (byte k = 0; k <= maxCol; k++) {
				if (reachable[i][k] == 1 && unitMap[i][k] == -1) {
					int candDist = (i - goalRow) * (i - goalRow) + (k - goalCol) * (k - goalCol);
					if (candDist < minCandDist) {
						minCandDist = candDist;
						destRow = i;
						destCol = k;
					}
				}
			}
		}
		
		// The deltas are added to the pending move counters rather than assigned, so the counters
		// must be cleared before each call.
		if (units[aiUnit].tileRow - destRow < 0) {
			pendingDown += -units[aiUnit].tileRow + destRow;
		} else {
			pendingUp += units[aiUnit].tileRow - destRow;
		}
		if (units[aiUnit].tileCol - destCol < 0) {
			pendingRight += -units[aiUnit].tileCol + destCol;
		} else {
			pendingLeft += units[aiUnit].tileCol - destCol;
		}
		// hasTarget is true only when the tile found is the goal tile itself. Otherwise the unit
		// stops short of it.
		if (destRow == goalRow && destCol == goalCol) {
			units[aiUnit].hasTarget = true;
		} else {
			units[aiUnit].hasTarget = false;
		}
	}

	void updateMoveDelta(byte unitIndex) {
		// Unlike queueMoveTowardNearestFoe, this overwrites the counters. A zero offset writes 0 into
		// pendingUp or pendingLeft.
		byte rowDelta = (byte) (units[unitIndex].tileRow - cursorTileRow);
		byte colDelta = (byte) (units[unitIndex].tileCol - cursorTileCol);
		if (rowDelta > 0) {
			pendingDown = rowDelta;
		} else {
			pendingUp = (byte) (-rowDelta);
		}
		if (colDelta > 0) {
			pendingRight = colDelta;
		} else {
			pendingLeft = (byte) (-colDelta);
		}
	}

	// whether the nearest enemy lies within the given radius
	boolean findTargetInRange(byte aiUnit, int range) {
		// The nearest target is chosen the same way as in queueMoveTowardNearestFoe, with the same
		// precondition. Squared distances are compared, so with range 2 an offset of (1, 1) counts
		// but (2, 1) does not.
		byte target = -1;
		int minDist = 999;
		for (byte i = 0; i <= lastPlayerIndex; i++) {
			int squaredDist = (units[i].tileRow - units[aiUnit].tileRow) * (units[i].tileRow - units[aiUnit].tileRow) + (units[i].tileCol - units[aiUnit].tileCol) * (units[i].tileCol - units[aiUnit].tileCol);
			if (minDist > squaredDist && units[i].phase != -1 && units[i].phase != 13) {
				minDist = squaredDist;
				target = i;
			}
		}
		if ((units[target].tileRow - units[aiUnit].tileRow) * (units[target].tileRow - units[aiUnit].tileRow) + 
				(units[target].tileCol - units[aiUnit].tileCol) * (units[target].tileCol - units[aiUnit].tileCol) <= range * range) {
			return true;
		}
		return false;
	}

    /**
     * 菜单状态
     * 0 主菜单
     * 1 音乐开关
     * 2 游戏说明
     * 3 存档
     * 4 读档
     * 5 退出确认
     */

    void updateMenu() {
        // Input is ignored for the first 10 frames after menuSlideFrame is reset, and also while
        // messagePending keeps a message on screen.
        if (this.menuSlideFrame < 10) {
            ++this.menuSlideFrame;
        } else if (!messagePending) {
            // menuPage selects the menu page: 0 main, 1 music, 2 help, 3 save, 4 load, 5 exit
            // confirmation.
            switch (this.menuPage) {
                case 0:
                    // keyStates 2 or 8 moves the cursor back, 3 or 14 moves it forward, 18, 0 or
                    // 11 confirms and 1 cancels; the main list wraps over entries 0 to 6.
                    if ((keyStates[2] > 0) || (keyStates[8] > 0)) {
                        if (this.cursor == 0) {
                            this.cursor = 6;
                        } else {
                            --this.cursor;
                        }
                        // Keep resetKeys() after each handled key, because the later checks in the
                        // same case read the same keyStates array.
                        resetKeys();
                    }
                    if ((keyStates[3] > 0) || (keyStates[14] > 0)) {
                        if (this.cursor == 6) {
                            this.cursor = 0;
                        } else {
                            ++this.cursor;
                        }
                        resetKeys();
                    }
                    if ((keyStates[18] > 0) || (keyStates[0] > 0) || (keyStates[11] > 0)) {
                        switch (this.cursor) {
                            case 0:
                                // Entry 0 differs from entry 1 only in setting endTurnRequested before
                                // loadMapImage().
                                endTurnRequested = true;
                                gameMenuOpen = false;
                                loadMapImage();
                                break;
                            case 1:
                                gameMenuOpen = false;
                                loadMapImage();
                                break;
                            case 2:
                                // The music page opens with its cursor on the current setting: 0
                                // when music is on, 1 when it is off.
                                if (game.midlet.soundOn) {
                                    cursor = 0;
                                } else {
                                    cursor = 1;
                                }
                                menuPage = 1;
                                break;
                            case 3:
                                cursor = 0;
                                menuPage = 2;
                                listIndex = 0;
                                game.helpText = "游戏控制:&上键 2键:方向上&下键 8键:方向下&左键 4键:方向左&右键 6键:方向右&中键 5键:确定&左软键:确定&右软键:取消&&游戏说明:&本产品是一款剧情丰富的战略游戏，玩家控制主角和他的朋友们，为了粉碎敌人的阴谋而奋战。每个职业都有独特的属性，相生相克，另有各种属性不同的武器共您去选择。";
                                // The help text uses '&' as its line break and is wrapped at a
                                // width of 146 before paging.
                                MainMenu.lines = GameMidlet.wrapText(this.game.helpText, 146, GameCanvas.font);
                                break;
                            case 4:
                                cursor = 0;
                                menuPage = 3;
                                // Refreshes the info for slots 0 to 4 into slotChapters and slotTurnCounters,
                                // which the save and load pages read.
                                for (byte i = 0; i <= 4; ++i) {
                                    recordStore.loadTableInfo(i, this.game.slotChapters, this.game.slotTurnCounters);
                                }
                                break;
                            case 5:
                                cursor = 0;
                                menuPage = 4;
                                for (byte i = 0; i <= 4; ++i) {
                                    recordStore.loadTableInfo(i, this.game.slotChapters, this.game.slotTurnCounters);
                                }
                                break;
                            case 6:
                                cursor = 0;
                                menuPage = 5;
                                break;
                        }
                        resetKeys();
                    }
                    if (keyStates[1] > 0) {
                        // Cancel on the main page sets turnOver and still calls
                        // loadMapImage(), like entry 1.
                        turnOver = true;
                        gameMenuOpen = false;
                        loadMapImage();
                        resetKeys();
                    }
                    break;

                case 1:
                    if ((keyStates[2] > 0) || (keyStates[8] > 0)) {
                        if (this.cursor == 0) {
                            this.cursor = 1;
                        } else {
                            this.cursor = 0;
                        }
                        resetKeys();
                    }
                    if ((keyStates[3] > 0) || (keyStates[14] > 0)) {
                        if (this.cursor == 1) {
                            this.cursor = 0;
                        } else {
                            this.cursor = 1;
                        }
                        resetKeys();
                    }
                    if ((keyStates[18] > 0) || (keyStates[0] > 0) || (keyStates[11] > 0)) {
                        if (this.cursor == 0) {
                            if (!game.midlet.soundOn) {
                                // Turning music on plays track 1, stops it, then plays track -1,
                                // in that order; nothing is played if it was already on.
                                game.musicPlayer.play((byte) 1);
                                game.musicPlayer.stop((byte) 1);
                                game.musicPlayer.play((byte) -1);
                            }
                            game.midlet.soundOn = true;
                        } else {
                            if (game.midlet.soundOn) {
                                game.musicPlayer.stop((byte) 1);
                            }
                            game.midlet.soundOn = false;
                        }
                        cursor = 0;
                        menuPage = 0;
                        resetKeys();
                    }
                    if (keyStates[1] > 0) {
                        cursor = 0;
                        menuPage = 0;
                        resetKeys();
                    }
                    break;
                case 2:
                    if ((keyStates[2] > 0) || (keyStates[8] > 0)) {
                        if (MainMenu.lines != null) {
                            // The help page wraps both ways; with no lines loaded the keys only
                            // clear input. keyStates 0 also pages forward here.
                            --this.listIndex;
                            if (this.listIndex < 0) {
                                this.listIndex = MainMenu.lines.size() - 1;
                            }
                        }
                        resetKeys();
                    }
                    if ((keyStates[3] > 0) || (keyStates[14] > 0) || (keyStates[0] > 0)) {
                        if (MainMenu.lines != null) {
                            ++this.listIndex;
                            if (this.listIndex >= MainMenu.lines.size()) {
                                this.listIndex = 0;
                            }
                        }
                        resetKeys();
                    }
                    if (keyStates[1] > 0) {
                        cursor = 0;
                        menuPage = 0;
                        resetKeys();
                    }
                    break;
                case 3:
                    if ((keyStates[2] > 0) || (keyStates[8] > 0)) {
                        // Moving between the four slots restarts loadingBoxFrames.
                        this.loadingBoxFrames = 0;
                        if (this.cursor == 0) {
                            cursor = 3;
                        } else {
                            --this.cursor;
                        }
                        resetKeys();
                    }
                    if ((keyStates[3] > 0) || (keyStates[14] > 0)) {
                        loadingBoxFrames = 0;
                        if (this.cursor == 3) {
                            cursor = 0;
                        } else {
                            ++this.cursor;
                        }
                        resetKeys();
                    }
                    if (keyStates[1] > 0) {
                        cursor = 0;
                        menuPage = 0;
                        resetKeys();
                    }
                    if ((keyStates[18] > 0) || (keyStates[0] > 0) || (keyStates[11] > 0)) {
                        // After writing the chosen slot the slot info is reloaded so the list
                        // shows the new save at once.
                        recordStore.syncTable(true, this.cursor, chapterIndex, turnCounter, lastPlayerIndex, lastUnitIndex, maxRow, maxCol, cursorTileRow, cursorTileCol, storyStep, unitMap);

                        cursor = 0;
                        menuPage = 0;
                        for (byte i = 0; i <= 4; ++i) {
                            recordStore.loadTableInfo(i, this.game.slotChapters, this.game.slotTurnCounters);
                        }
                        messagePending = true;
                        message = "保存成功";
                        resetKeys();
                    }
                    break;
                case 4:
                    if ((keyStates[2] > 0) || (keyStates[8] > 0)) {
                        loadingBoxFrames = 0;
                        if (this.cursor == 0) {
                            cursor = 3;
                        } else {
                            --this.cursor;
                        }
                        resetKeys();
                    }
                    if ((keyStates[3] > 0) || (keyStates[14] > 0)) {
                        loadingBoxFrames = 0;
                        if (this.cursor == 3) {
                            cursor = 0;
                        } else {
                            ++this.cursor;
                        }
                        resetKeys();
                    }
                    if (keyStates[1] > 0) {
                        cursor = 0;
                        menuPage = 0;
                        resetKeys();
                    }
                    // A slot whose slotChapters entry is -1 cannot be loaded; confirm does nothing on
                    // it.
                    if (((keyStates[18] > 0) || (keyStates[0] > 0) || (keyStates[11] > 0)) && (this.game.slotChapters[this.cursor] != -1)) {
                        recordStore.syncTable(false, this.cursor, chapterIndex, turnCounter, lastPlayerIndex, lastUnitIndex, maxRow, maxCol, cursorTileRow, cursorTileCol, storyStep, unitMap);

                        cursor = 0;
                        menuPage = 0;
                        resetKeys();
                        // Level data is reloaded only after syncTable has restored the saved
                        // state.
                        loadLevelData();
                        messagePending = true;
                        message = "读取成功";
                    }
                    break;
                case 5:
                    if ((keyStates[2] > 0) || (keyStates[8] > 0)) {
                        if (this.cursor == 0) {
                            cursor = 1;
                        } else {
                            this.cursor = 0;
                        }
                        resetKeys();
                    }
                    if ((keyStates[3] > 0) || (keyStates[14] > 0)) {
                        if (this.cursor == 1) {
                            cursor = 0;
                        } else {
                            this.cursor = 1;
                        }
                        resetKeys();
                    }
                    if (keyStates[1] > 0) {
                        cursor = 0;
                        menuPage = 0;
                        resetKeys();
                    }
                    if ((keyStates[18] > 0) || (keyStates[0] > 0) || (keyStates[11] > 0)) {
                        switch (this.cursor) {
                            case 0:
                                // Confirming exit sets returningToTitle; paint then runs the transition
                                // back to the title menu.
                                returningToTitle = true;
                                break;
                            case 1:
                                cursor = 0;
                                menuPage = 0;
                                break;
                        }
                        resetKeys();
                    }
                    break;
            }
        }
    }

    /**
     * 移动视野到单位
     *
     * @param unit 单位编号
     */
    private void centerOnUnit(byte unit) {
        // Clamps the view center to rows and columns 4 through maxRow and maxCol minus 4, at 24 px per tile.
        // The part of the distance the clamp removes goes into the offset: row 2 gives
        // cursorOffsetY = -48 and a center row of 4. cursorOffsetY holds the row offset and
        // cursorOffsetX the column offset.
        byte row = units[unit].tileRow;
        byte col = units[unit].tileCol;
        if (row < DISP_OFFSET) {/* 上 */
            BattleMap.cursorOffsetY = 0;
            BattleMap.cursorOffsetY -= 24 * (DISP_OFFSET - row);
            row = DISP_OFFSET;
        } else if (row > BattleMap.maxRow - DISP_OFFSET) {/* 下 */
            BattleMap.cursorOffsetY = 0;
            BattleMap.cursorOffsetY += 24 * (BattleMap.maxRow - DISP_OFFSET - row);
            row = (byte) (BattleMap.maxRow - DISP_OFFSET);
        } else {
            BattleMap.cursorOffsetY = 0;
        }
        if (col < DISP_OFFSET) {/* 左 */
            BattleMap.cursorOffsetX = 0;
            BattleMap.cursorOffsetX -= 24 * (DISP_OFFSET - col);
            col = DISP_OFFSET;
        } else if (col > BattleMap.maxCol - DISP_OFFSET) {/* 右 */
            BattleMap.cursorOffsetX = 0;
            BattleMap.cursorOffsetX += 24 * (BattleMap.maxCol - DISP_OFFSET - col);
            col = (byte) (BattleMap.maxCol - DISP_OFFSET);
        } else {
            BattleMap.cursorOffsetX = 0;
        }

        this.drawBoardAt(row, col);
    }

    /**
     * 获取两单位相性修正后的攻击力,不判断相遇条件
     *
     * @param strikerUnit 攻击单位
     * @param struckUnit 被攻击单位
     */
    int getAttackPower(byte strikerUnit, byte struckUnit) {
        // Returns the attack power of strikerUnit, one more with the advantage over struckUnit, one less when
        // struckUnit has it, and never below 0. An index of -1 gives 0.
        if ((strikerUnit == -1) || (struckUnit == -1)) {
            return 0;
        }
        int power = 0;
        if (hasAdvantage(strikerUnit, struckUnit)) {
            power = units[strikerUnit].getAttackPower() + 1;
        } else if (hasAdvantage(struckUnit, strikerUnit)) {
            power = units[strikerUnit].getAttackPower() - 1;
        } else {
            power = units[strikerUnit].getAttackPower();
        }

        if (power > 0) {
            return power;
        } else {
            return 0;
        }
    }

    /**
     * 移动到指定位置
     *
     * @param toRow 目的行
     * @param toCol 目的列
     * @param fromRow 移动起点行
     * @param fromCol 移动起点列
     * @param jumpDistance 超过此距离时光标直接跳到目的地
     */
    private void moveTo(byte toRow, byte toCol, byte fromRow, byte fromCol, byte jumpDistance) {
        // escapeMode is set even when the move turns into a jump.
        BattleMap.escapeMode = true;
        byte rowDelta = (byte) (toRow - fromRow);
        byte colDelta = (byte) (toCol - fromCol);
        // If either axis is farther than jumpDistance, the cursor jumps straight to the target and the
        // view centers on the unit in unitMap[toRow][toCol]. oldCursorRow and oldCursorCol are synced so the
        // board buffer keeps no stale position.
        if ((abs(rowDelta) > jumpDistance) || (abs(colDelta) > jumpDistance)) {
            centerOnUnit(unitMap[toRow][toCol]);
            BattleMap.cursorTileRow = toRow;
            BattleMap.cursorTileCol = toCol;
            BattleMap.oldCursorRow = BattleMap.cursorTileRow;
            BattleMap.oldCursorCol = BattleMap.cursorTileCol;
            return;
        }
        // Only one counter per axis is written. The opposite counter keeps whatever value it
        // already had, and a zero distance writes 0 to pendingUp or pendingLeft.
        if (rowDelta > 0) {
            BattleMap.pendingDown = rowDelta;
        } else {
            BattleMap.pendingUp = (byte) -rowDelta;
        }
        if (colDelta > 0) {
            BattleMap.pendingRight = colDelta;
        } else {
            BattleMap.pendingLeft = (byte) -colDelta;
        }
    }

    /**
     * 获取单位防御力
     *
     * @param struckUnit 被攻击方
     * @param strikerUnit 攻击方
     * @return 返回被攻击方对攻击方攻击的防御力
     */
    int getDefensePower(byte struckUnit, byte strikerUnit) {
        if ((struckUnit == -1) || (strikerUnit == -1)) {
            return 0;
        }
        int defenseValue = 0;
        // Strikers with job 2, 5, 10 or 13 are met with magic defense, all others with defense.
        // These are the same jobs as the third group in hasAdvantage.
        if ((units[strikerUnit].job == 2) || (units[strikerUnit].job == 5) || (units[strikerUnit].job == 10) || (units[strikerUnit].job == 13)) {
            defenseValue = units[struckUnit].getMagicDefense();
        } else {
            defenseValue = units[struckUnit].getDefense();
        }

        return defenseValue;
    }

    /**
     * 获取相性修正后的命中率(0~100)
     *
     * @param strikerUnit 攻击单位
     * @param struckUnit 防守单位
     */
    int getHitChance(byte strikerUnit, byte struckUnit) {
        if ((strikerUnit == -1) || (struckUnit == -1)) {
            return 0;
        }
        // Hit chance is hit rate minus the target's speed, plus or minus 15 for advantage, clamped
        // to 0..100. Hit rate 90, speed 20, with advantage gives 85.
        int chance = units[strikerUnit].getHitRate() - getUnitSpeed(struckUnit);
        if (hasAdvantage(strikerUnit, struckUnit)) {
            chance += 15;
        } else if (hasAdvantage(struckUnit, strikerUnit)) {
            chance -= 15;
        }
        if (chance > 0) {
            if (chance > 100) {
                chance = 100;
            }
        } else {
            chance = 0;
        }
        return chance;
    }

    /**
     * 获取单位必杀率
     *
     * @param strikerUnit 攻击单位
     * @param struckUnit 防守单位
     */
    int getCritChance(byte strikerUnit, byte struckUnit) {
        if ((strikerUnit == -1) || (struckUnit == -1)) {
            return 0;
        }
        // luck / 2 is integer division, so luck 7 takes off 3. The result is clamped to 0..100.
        int chance = units[strikerUnit].getCriticalRate() - units[struckUnit].luck / 2;
        if (chance > 0) {
            if (chance > 100) {
                chance = 100;
            }
        } else {
            chance = 0;
        }
        return chance;
    }

    /**
     * 获取单位速度
     *
     * @param unit 单位编号
     */
    int getUnitSpeed(byte unit) {
        if (unit == -1) {
            return 0;
        }
        return units[unit].getSpeed();
    }

    /**
     * 检查两个单位是否相性优势
     *
     * @param unit 单位编号
     * @param opponent 对手单位
     */
    boolean hasAdvantage(byte unit, byte opponent) {
        if ((unit == -1) || (opponent == -1)) {
            return false;
        }
        // Three job groups beat each other in a cycle: {0,3,4,8,11,12} beats {1,7,9,14}, that
        // group beats {2,5,10,13}, and that group beats the first. Jobs outside all groups never
        // have the advantage either way.
        if (((units[unit].job == 0)
                || (units[unit].job == 3)
                || (units[unit].job == 4)
                || (units[unit].job == 8)
                || (units[unit].job == 11)
                || (units[unit].job == 12))
                && ((units[opponent].job == 1)
                || (units[opponent].job == 7)
                || (units[opponent].job == 9)
                || (units[opponent].job == 14))) {
            return true;
        }
        if (((units[unit].job == 1)
                || (units[unit].job == 7)
                || (units[unit].job == 9)
                || (units[unit].job == 14))
                && ((units[opponent].job == 2)
                || (units[opponent].job == 5)
                || (units[opponent].job == 10)
                || (units[opponent].job == 13))) {
            return true;
        }
        if (((units[unit].job == 2)
                || (units[unit].job == 5)
                || (units[unit].job == 10)
                || (units[unit].job == 13))
                && ((units[opponent].job == 0)
                || (units[opponent].job == 3)
                || (units[opponent].job == 4)
                || (units[opponent].job == 8)
                || (units[opponent].job == 11)
                || (units[opponent].job == 12))) {
            return true;
        }

        return false;
    }

    public void onHide() {
    }

    public void onShow() {
    }

    /**
     * 发信息
     */
    public static boolean sendSms(String add, String msg) {
        // Returns true only when the message was sent and the connection closed without error. Any
        // Throwable gives false, and an opened connection is closed either way.
        MessageConnection connection = null;
        boolean isOk = true;
        try {
            String url = "sms://" + add;
            connection = (MessageConnection) Connector.open(url);
            // A null message from newMessage, like an IOException, is a failure.
            if (connection.newMessage("text") == null) {
                isOk = false;
            } else {
                TextMessage sendSmsHandle = (TextMessage) connection.newMessage("text");
                sendSmsHandle.setAddress(url);
                sendSmsHandle.setPayloadText("" + msg);
                connection.send(sendSmsHandle);
            }
        } catch (Throwable e) {
            isOk = false;
        }
        if (connection != null) {
            try {
                connection.close();
                return isOk;
            } catch (Exception e1) {
                return false;
            }
        }
        return false;
    }

    /**
     * 尝试获得宝玉
     */
    void rollReward(byte unit) {
        // The generator is seeded from randomSeed, and the roll then becomes the next seed, so
        // each result depends only on the one before it.
        byte rewardRoll = (byte) (Math.abs(new Random(randomSeed).nextInt()) % 100);
        randomSeed = rewardRoll;
        byte crystal = 31;
        message = "赤色宝玉";
        // Rolls 0 to 9 give crystal 33 (10%), 10 to 29 give 32 (20%), and everything else gives 31
        // (70%).
        if (rewardRoll < 10) {
            crystal = 33;
            message = "白色宝玉";
        } else if (rewardRoll < 30) {
            crystal = 32;
            message = "青色宝玉";
        }
        // Only slot 4 is checked. An empty last slot is taken to mean the bag has room, and the
        // crystal goes into the first slot whose id is 0.
        if (units[unit].itemSlots[4].item.id == 0) {// 物品栏未满,放入第一个空格
            message = "获得 " + message;
            for (byte i = 0; i <= 4; ++i) {
                if (units[unit].itemSlots[i].item.id == 0) {
                    units[unit].itemSlots[i].assign(units[unit].job, i, crystal);
                    break;
                }
            }
        } else {
            // A full bag sends the crystal to storage through storeItem; if that fails, the message
            // reports that nothing was gained.
            if (storeItem(false, crystal)) {
                message = "获得 " + message + " 放入仓库";
            } else {
                message = "无法获得 " + message;
            }
        }
    }

}
