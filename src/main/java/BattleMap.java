import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BattleMap implements Screen {
	
	public static boolean stateFlag = false;  
	static BattleMap instance = null; //游戏实例
	
	GameCanvas game; // 主画面
	Hero actionSet;
	byte pauseTimer;
	Image background3;
	RecordStoreManager mapView;
	Image overlay, background;
	Image[] iconImages2, frames;
	public static Image badge;
	Image background2;
	Image[] iconImages;
	
	int scrollX, scrollY;
	byte defaultSlotState, slotType;
	public static int cursorOffsetX, cursorOffsetY, cursorX2, mapSize;
	public static byte cursorCol, lastCol, selectedIndex, dirtyFlag, state, moveRight, animDown, moveLeft, animUp, moveDown,
		animRight, moveUp, animLeft, animFrame;
	public static byte[][] terrain, tileMap;
	byte[][] reachable;
	public static byte[][] blockGrid;
	public static Graphics screenGraphics;
	public static byte[] keyStates;
	public static Unit[] units;
	int charWidth;
	int frame, timer;
	byte fadeLevel;
	public static byte activeUnit, turnCounter;
	boolean exitRequested2;
	public static byte activeCount, lastUnitIndex, mapWidth, mapHeight, battleX, battleY, attackRange, cursorX;
	byte goalX, goalY;
	byte cursorIndex;
	boolean dirty;
	public static byte autoPlay;
	long randomSeed;
 	byte lootFlag, ammo, health;
	boolean stepDone, stepSkipped;
	byte healPending, attackCount, cursorRow;
	byte cursorCol2, dragX, equipmentSlot5, equipmentSlot6, equipmentSlot7, equipmentSlot8;
	byte cursor2;
	boolean uiFlag, confirmPending2;
	byte cursor;
	byte action;
	byte idleFrames;
	int cameraX, scrollOffset;
	boolean enemyPhaseActive;
	boolean firstLoad, battleStarted, expanding;
	boolean inputEnabled;
	byte holdTimer;
	boolean blank;
	public static int levelOffset;
	int bestCost, currentCost;
	public static byte difficulty, searchStep;
	public static Vector bestPath, closedList;
	boolean pathFound;
	public static Vector effects;
	public static String message;
	int listIndex=0;
	public static int frameCount = 0;
	int turnStep=0;
	boolean canAct;
	byte captureStep, lastSlot;
	boolean canMove, confirmMode;
	byte transitionPhase, income;
	boolean autoMode;
	Vector commands;
	int sequenceIndex, commandIndex;
	byte counter;
	ItemSlot[] equipSlots, enemySlots;
	public static ItemSlot[] playerSlots, bag;
	public static int gold=0;
	byte phaseStep, phaseTarget;
	boolean messagePending;
	public static int kills;
	byte tickCount = 0;
	public static boolean eventActive = false;
	public static boolean eventDone = false;
	public static boolean actionPending = false;
	public static boolean chestOpened = false;
	public static byte actionIndex;
	String chapterTitle = "";
	String text = "";
	public static boolean levelLoaded;
	public static byte turnPhase;
	public static String statusText = "";
	public static byte equipCount, bagCount;
	public static Image cornerImage;
	public static String promptText;
	boolean exitRequested, dialogOpen;
	public static boolean fastAnim;
	public static byte rowShift, columnShift;
	byte animStep, animPhase;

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
	 * Must only run after startGame, because every array here is dereferenced without a null
	 * check. Static fields outlive the instance, so they are cleared here to let System.gc()
	 * reclaim images and grids.
	 */
	public void release() {
		byte step = 0;
	    
	    setLoadStep((byte) (step + 5));
	    mapView = null;
	    background3 = null;
	    overlay = null;
	    if(badge!=null) badge = null;
	    background2 = null;
	    // These loop bounds assume iconImages2 has at least 6 entries, frames 17 and iconImages
	    // 18.
	    for (byte i = 0; i <= 5; i++)
	    	iconImages2[i] = null;
	    iconImages2 = null;
	    
	    setLoadStep((byte) (step + 10));
	    background = null;
	    for (byte i = 0; i <= 16; i++)
	    	frames[i] = null;
	    frames = null;
	    for (byte i = 0; i <= 17; i++)
	    	iconImages[i] = null;
	    iconImages = null;
	    
	    setLoadStep((byte) (step + 15));
	    bestPath = null;
	    closedList = null;
	    commands = null;
	    cornerImage = null;
	    keyStates = null;

	    setLoadStep((byte) (step + 20));
	    terrain = null;
	    tileMap = null;
	    reachable = null;
	    blockGrid = null;

	    setLoadStep((byte) (step + 25));
	    // Only indices 0..20 of the 22 playerSlots and 0..30 of the 32 bag entries are cleared
	    // here. The whole arrays are dropped just below anyway.
	    for (byte i = 0; i <= 20; i++)
	    	playerSlots[i] = null;
	    for (byte i = 0; i <= 30; i++)
	    	bag[i] = null;
	    playerSlots = null;
	    bag = null;
	    equipSlots = null;
	    enemySlots = null;
	    for (byte i = 0; i <= 42; i++) {
	  	  units[i] = null;
	    }
	    units = null;
	    actionSet = null;

	    setLoadStep((byte) (step + 30));
		// The menu scene is switched to before the collection runs.
		game.showMenuScene();
		
		System.gc();
		
		
	}
	// 初始化装备栏项
	void initSlots() {
		// Entries 0..20 are filled and index 21 stays null.
		equipSlots = new ItemSlot[22];
	    for (byte i = 1; i <= 21; i++) {
	    	equipSlots[i - 1] = new ItemSlot((byte) -1, i, i);
	    }
	    enemySlots = new ItemSlot[10];
	    for (byte i = 1; i <= 9; i++) {
	    	// The third argument continues the numbering after the equipment slots: i=1 gives 22
	    	// and i=9 gives 30.
	    	enemySlots[i - 1] = new ItemSlot((byte) -1, i, (byte) (i + 21));
	    }
	}
	
	//开始游戏
	public void startGame() {
		bagCount = 0;
		equipCount = 0;
		levelLoaded = false;
		pauseTimer = 0;
		rowShift = 0;
		columnShift = 0;
		fastAnim = false;
		game.frameDelay = 15;
		chestOpened = false;
		actionPending = false;
		kills = 0;
		messagePending = false;
		commandIndex = 0;
		sequenceIndex = 0;
		income = 0;
		canMove = true;
		confirmMode = true;
		autoMode = true;
		transitionPhase = 0;
		captureStep = 0;
		lastSlot = 0;
		canAct = true;
		state = 2;
		bestPath = new Vector();
		closedList = new Vector();
		commands = new Vector();
		mapView = new RecordStoreManager();
		expanding = true;
		inputEnabled = true;
		activeUnit = -1;
		turnCounter = 0;
		turnPhase = 0;
		moveUp = 0;
		moveDown = 0;
		moveLeft = 0;
		moveRight = 0;
		animLeft = 0;
		animRight = 0;
		animUp = 0;
		animDown = 0;
		scrollY = 0;
		scrollX = 0;
		cursorOffsetY = 0;
		cursorOffsetX = 0;
		cursorX2 = 76;
		mapSize = 72;
		firstLoad = true;
		levelOffset = 0;
		confirmPending2 = false;
		keyStates = new byte[20];
		terrain = new byte[25][25];
		tileMap = new byte[25][25];
		reachable = new byte[25][25];
		blockGrid = new byte[25][25];
		// playerSlots and bag must exist before resetSlots fills them.
		playerSlots = new ItemSlot[22];
		bag = new ItemSlot[32];
		actionSet = new Hero();
		initSlots();
		resetSlots((byte)-1);
	    resetKeys();
	    createBuffer();
	    units = new Unit[43];
	    for (byte i = 0; i <= 42; i++) {
	    	units[i] = new Unit();
	    }
	    
		// A nextScreen of -1 means a new game from chapter 0. Any other value resumes the saved
		// chapter with that index.
		if (game.nextScreen == -1) {
			actionIndex = 0;
		} else {
			actionIndex = game.nextScreen;
		}

		setupChapter(actionIndex); 
		
		// On resume the map image is loaded later, by loadLevelData.
		if (game.nextScreen == -1) {
			loadMapImage();
		}
		loadImages();
		loadLevel(actionIndex);
		// 继续已保存的关卡
		if (game.nextScreen != -1) {
			mapView.syncTable(false, game.nextScreen, actionIndex, turnCounter, activeCount, lastUnitIndex, mapWidth, mapHeight, cursorCol,
					selectedIndex, levelOffset, tileMap);
			loadLevelData(); 
			game.nextScreen = -1;
			state = 1;
		}
	}


	
	void loadLevelData() {
		// The terrain file is named after the chapter, for example chapter 3 reads "3.dat".
		loadGrid(terrain, Integer.toString(actionIndex) + ".dat");	
		clearGrid(reachable); 	
		clearGrid(blockGrid); 
		loadMapImage();    
	    drawBoardAt(cursorCol, selectedIndex); 
	}
	
	//循环关卡
	void nextChapter() {
		bagCount = 0;
		equipCount = 0;
		levelLoaded = false;
		rowShift = 0;
		columnShift = 0;
		levelLoaded = false;
		fastAnim = false;
		game.frameDelay = 15;
		chestOpened = false;
		actionPending = false;
		kills = 0;
		messagePending = false;
		commandIndex = 0;
		sequenceIndex = 0;
		income = 0;
		canMove = true;
		confirmMode = true;
		autoMode = true;
		transitionPhase = 0;
		captureStep = 0;
		lastSlot = 0;
		canAct = true;
		state = 2;
		expanding = true;
		inputEnabled = true;
		activeUnit = -1;
		turnCounter = 0;
		turnPhase = 0;
		moveUp = 0;
		moveDown = 0;
		moveLeft = 0;
		moveRight = 0;
		animLeft = 0;
		animRight = 0;
		animUp = 0;
		animDown = 0;
		scrollY = 0;
		scrollX = 0;
		cursorOffsetY = 0;
		cursorOffsetX = 0;
		cursorX2 = 76;
		mapSize = 72;
		firstLoad = true;
		levelOffset = 0;
		confirmPending2 = false;
		// Past chapter 7, setupChapter hits its default case and keeps the previous chapter's
		// sizes and positions.
		actionIndex++;
		setupChapter(actionIndex);
		loadMapImage();    
		loadLevel(actionIndex);
	}
	private void loadMapImage() {
		// Chapters 5 and 6 share map1, chapter 7 uses map2, and every other index uses map0.
		switch (actionIndex) {
			case 5:
			case 6:		
				badge = null;
				badge = GameMidlet.loadImage(badge, "/map1.png");
				break;
			case 7:
				badge = null;
				badge = GameMidlet.loadImage(badge, "/map2.png");
				break;
			default:
				badge = null;
				badge = GameMidlet.loadImage(badge, "/map0.png");
		}
	}
	
	
	private void  resetSlots(byte b) {
		// Only 20 of the 22 playerSlots and 30 of the 32 bag entries are filled, so the last two
		// of each stay null.
		for (byte i = 1; i <= 20; i++)
	    	playerSlots[i - 1] = new ItemSlot(b, (byte) (i - 1), (byte) 0);
	    for (byte i = 1; i <= 30; i++)
	    	bag[i - 1] = new ItemSlot(b, (byte) (i - 1), (byte) 0);
	}
	private void applyTemplate(byte b) {
	    // This loop runs equipCount + 1 times, so equipCount is used as the last index. With
	    // equipCount 0, slot 0 is still set up. equipCount must stay at or below 19 and bagCount
	    // at or below 29, or the loops reach null entries.
	    for (byte i = 1; i <= equipCount + 1; i++) {
	    	playerSlots[i - 1].setup(units[b].type, (byte) (i - 1), playerSlots[i - 1].item.value);
	    }
	    for (byte i = 1; i <= bagCount + 1; i++) {
	    	bag[i - 1].setup(units[b].type, (byte) (i - 1), bag[i - 1].item.value);
	    }
	}
	private void setupChapter(byte index) {
  	  exitRequested = false;
  	  dialogOpen = false;
  	
  	  // In every chapter lastCol starts equal to cursorCol and dirtyFlag equal to selectedIndex.
  	  // Maps are square and at most 21 wide, which fits the 25x25 grids.
  	  switch (index) {
  	 	
  		case 0: 
  		activeCount = 2;
  		lastUnitIndex = 21;
  		mapWidth = 16;
  		mapHeight = 16;
  		chapterTitle = "初章 命运的开始";
  		text = "敌人全灭 , 法恩必须存活.";
  		lastCol = 11;
  		cursorCol = 11;
  		dirtyFlag = 7;
  		selectedIndex = 7;
  		levelOffset = -3;
  		break;
  		case 1: 
  		activeCount = 4;
  		lastUnitIndex = 31;
  		mapWidth = 21;
  		mapHeight = 21;
  		chapterTitle = "第一章 神的仆人";
  		text = "敌人全灭 , 法恩必须存活.";
  		lastCol = 10;
  		cursorCol = 10;
  		dirtyFlag = 4;
  		selectedIndex = 4;
  		levelOffset = 0;
  		break;
  		case 2:
  		activeCount = 4;
  		lastUnitIndex = 41;
  		mapWidth = 21;
  		mapHeight = 21;
  		chapterTitle = "第二章 不详的预感";
  		text = "敌人全灭 , 法恩必须存活.";
  		lastCol = 17;
  		cursorCol = 17;
  		dirtyFlag = 17;
  		selectedIndex = 17;
  		levelOffset = 0;
  		break;
  		case 3: 
  		activeCount = 4;
  		lastUnitIndex = 31;
  		mapWidth = 21;
  		mapHeight = 21;
  		chapterTitle = "第三章 幻影暗杀团";
  		text = "敌人全灭 , 法恩必须存活.";
  		lastCol = 16;
  		cursorCol = 16;
  		dirtyFlag = 4;
  		selectedIndex = 4;
  		levelOffset = 0;
  		break;
  		case 4: 
  		activeCount = 4;
  		lastUnitIndex = 41;
  		mapWidth = 21;
  		mapHeight = 21;
  		chapterTitle = "第四章 乌利斯的阴影";
  		text = "敌人全灭 , 法恩必须存活.";
  		lastCol = 14;
  		cursorCol = 14;
  		dirtyFlag = 4;
  		selectedIndex = 4;
  		levelOffset = -10;
  		break;
  		case 5:
  		activeCount = 4;
  		lastUnitIndex = 35;
  		mapWidth = 21;
  		mapHeight = 21;
  		chapterTitle = "第五章 勇者之剑";
  		text = "敌人全灭 , 法恩必须存活.";
  		lastCol = 5;
  		cursorCol = 5;
  		dirtyFlag = 16;
  		selectedIndex = 16;
  		levelOffset = 0;
  		break;
  		case 6: 
  		activeCount = 4;
  		lastUnitIndex = 39;
  		mapWidth = 21;
  		mapHeight = 21;
  		chapterTitle = "第六章 黑暗的力量";
  		text = "敌人全灭 , 法恩必须存活.";
  		lastCol = 17;
  		cursorCol = 17; 
  		dirtyFlag = 17;
  		selectedIndex = 17;
  		levelOffset = -3;
  		break;
  		case 7: 
  		activeCount = 4;
  		lastUnitIndex = 21;
  		mapWidth = 19;
  		mapHeight = 19;
  		chapterTitle = "终章 血的封印";
  		text = "敌人全灭 , 法恩必须存活.";
  		lastCol = 15;
  		cursorCol = 15;
  		dirtyFlag = 10;
  		selectedIndex = 10;
  		levelOffset = 0;
  		break;
  		default:
  		break;
  	  }
		// This runs even for an unknown index, using whatever activeCount and lastUnitIndex were
		// left from before.
		initStage( activeCount, lastUnitIndex);
	}

}
