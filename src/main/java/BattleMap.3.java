import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BattleMap implements Screen {
    GameCanvas game;

    Image[] frames;
    Image[] iconImages;
    
    public static int mapSize;
    public static byte cursorCol;
    public static byte selectedIndex;
    public static byte state;
    public static byte moveRight;
    public static byte animFrame;
    public static byte[][] terrain;
    public static byte[][] tileMap;
    byte[][] reachable;
    public static byte[][] blockGrid;

    

    int charWidth;

    public static byte activeUnit;

    public static byte turnCounter;

    public static byte mapWidth;
    public static byte mapHeight;

    byte cursorIndex;
    long randomSeed;
    byte cursorCol2;
    byte cursor2;
    boolean confirmPending2;

    byte cursor;
    boolean musicOn;
    public static int levelOffset;
    public static Vector effects;

    public static String message;
    boolean canMove;

    byte counter;
    public static ItemSlot[] equipment;
    public static ItemSlot[] bag;

    byte bonus;
    boolean confirmPending;

    public static int kills;

    public static boolean escapeMode = false;

    public static boolean messagePending = false;

    public static boolean actionPending = false;

    public static boolean chestOpened = false;

    public static byte actionIndex;

    String chapterTitle = "";

    /** 屏幕通知文字 */
    String text = "";

    public static boolean levelLoaded;

    public static byte cursorFrame;

    public static String message2 = "";

    public static byte equipCount;

    public static byte bagCount;

    boolean exitRequested;
    boolean dialogOpen;

    //加载地图数据
    public void loadGrid(byte[][] grid, String path) {
        // Any failure inside the read loop is caught and only logged, which leaves the grid partly
        // overwritten. This covers a missing resource and a size in the file larger than the
        // array. The caller gets no signal.
        try {
            java.io.InputStream is = this.getClass().getResourceAsStream(path);
            // First two bytes: width and height
            int w = is.read();
            int h = is.read();
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    // Grids are indexed [x][y], column first, here and in clearGrid and loadLevel.
                    // Bytes run row by row, so x varies fastest in the file.
                    grid[x][y] = (byte) is.read();
                }
            }
            is.close();
        } catch (Exception e) {
            System.out.println("io exception");
        }
    }

    private void clearGrid(byte[][] grid) {
        // The bounds come from the static mapWidth and mapHeight, not from the array. They must be
        // set for the current map before this runs, and every grid passed in needs at least
        // (mapWidth + 1) x (mapHeight + 1) cells.
        int rows = mapHeight + 1;
        int cols = mapWidth + 1;
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < cols; col++) {
                // -1 marks an empty cell. Every level places only values of 0 and up.
                grid[col][row] = -1;
            }
        }
    }

    public void loadLevel(byte level) {
        switch (level) {
            case 0:
                // Terrain is read from its resource only when game.nextScreen is -1. Otherwise the
                // existing terrain is kept, while tileMap is still rebuilt below.
                if (game.nextScreen == -1) {
                    loadGrid(terrain, "0.dat"); // 加载地形数据
                }

                clearGrid(tileMap);
                // Values placed per level fall into two runs: a low one below 5 and one counting
                // up from 10. No level places 5 to 9.
                tileMap[5][8] = 0;
                tileMap[5][7] = 1;
                tileMap[5][9] = 2;
                tileMap[10][7] = 10;
                tileMap[10][6] = 11;
                tileMap[11][7] = 12;
                tileMap[11][6] = 13;
                tileMap[10][9] = 14;
                tileMap[10][10] = 15;
                tileMap[11][9] = 16;
                tileMap[11][10] = 17;
                tileMap[13][7] = 18;
                tileMap[14][7] = 19;
                tileMap[13][8] = 20;
                tileMap[14][8] = 21;
                break;
            case 1:
                if (game.nextScreen == -1) {
                    loadGrid(terrain, "1.dat");
                }

                clearGrid(tileMap);
                tileMap[9][4] = 1;
                tileMap[10][4] = 0;
                tileMap[11][4] = 2;
                tileMap[12][6] = 3;
                tileMap[13][6] = 4;
                tileMap[10][8] = 10;
                tileMap[11][8] = 11;
                tileMap[10][9] = 12;
                tileMap[11][9] = 13;
                tileMap[8][9] = 14;
                tileMap[8][10] = 15;
                tileMap[7][9] = 16;
                tileMap[7][10] = 17;
                tileMap[12][13] = 18;
                tileMap[11][13] = 19;
                tileMap[12][14] = 20;
                tileMap[11][14] = 21;
                tileMap[9][17] = 22;
                tileMap[9][18] = 23;
                tileMap[8][17] = 24;
                tileMap[8][18] = 25;
                tileMap[5][17] = 26;
                tileMap[5][18] = 27;
                tileMap[5][19] = 28;
                tileMap[3][17] = 29;
                tileMap[3][19] = 30;
                tileMap[3][18] = 31;
                break;
            case 2:
                if (game.nextScreen == -1) {
                    loadGrid(terrain, "2.dat");
                }

                clearGrid(tileMap);
                tileMap[2][3] = 1;
                tileMap[4][3] = 0;
                tileMap[3][3] = 2;
                tileMap[2][2] = 3;
                tileMap[2][4] = 4;
                tileMap[4][8] = 10;
                tileMap[5][8] = 11;
                tileMap[8][2] = 12;
                tileMap[8][3] = 13;
                tileMap[9][2] = 14;
                tileMap[9][3] = 15;
                tileMap[10][6] = 16;
                tileMap[10][7] = 17;
                tileMap[11][6] = 18;
                tileMap[11][7] = 19;
                tileMap[13][5] = 20;
                tileMap[13][6] = 21;
                tileMap[14][5] = 22;
                tileMap[14][6] = 23;
                tileMap[13][2] = 24;
                tileMap[13][3] = 25;
                tileMap[14][2] = 26;
                tileMap[14][3] = 27;
                tileMap[6][18] = 28;
                tileMap[6][19] = 29;
                tileMap[7][18] = 30;
                tileMap[7][19] = 31;
                tileMap[10][16] = 32;
                tileMap[10][17] = 33;
                tileMap[11][16] = 34;
                tileMap[11][17] = 35;
                tileMap[14][19] = 36;
                tileMap[14][20] = 37;
                tileMap[15][19] = 38;
                tileMap[15][20] = 39;
                tileMap[19][18] = 40;
                tileMap[19][19] = 41;
                break;
            case 3:
                if (game.nextScreen == -1) {
                    loadGrid(terrain, "3.dat");
                }

                clearGrid(tileMap);
                tileMap[16][4] = 0;
                tileMap[15][4] = 1;
                tileMap[17][4] = 2;
                tileMap[17][3] = 3;
                tileMap[17][5] = 4;
                tileMap[14][4] = 10;
                tileMap[14][2] = 11;
                tileMap[14][1] = 12;
                tileMap[13][1] = 13;
                tileMap[13][2] = 14;
                tileMap[12][6] = 15;
                tileMap[12][7] = 16;
                tileMap[11][6] = 17;
                tileMap[11][7] = 18;
                tileMap[4][6] = 19;
                tileMap[3][6] = 20;
                tileMap[2][6] = 21;
                tileMap[3][15] = 22;
                tileMap[4][15] = 23;
                tileMap[5][15] = 24;
                tileMap[11][16] = 25;
                tileMap[11][17] = 26;
                tileMap[11][18] = 27;
                tileMap[12][16] = 28;
                tileMap[12][17] = 29;
                tileMap[12][18] = 30;
                tileMap[16][15] = 31;
                break;
            case 4:
                if (game.nextScreen == -1) {
                    loadGrid(terrain, "4.dat");
                }

                clearGrid(tileMap);
                tileMap[14][3] = 0;
                tileMap[16][3] = 1;
                tileMap[15][2] = 2;
                tileMap[15][3] = 3;
                tileMap[15][4] = 4;
                tileMap[18][3] = 10;
                tileMap[18][2] = 11;
                tileMap[19][2] = 12;
                tileMap[19][3] = 13;
                tileMap[11][2] = 14;
                tileMap[11][3] = 15;
                tileMap[10][2] = 16;
                tileMap[10][3] = 17;
                tileMap[5][2] = 18;
                tileMap[5][3] = 19;
                tileMap[5][4] = 20;
                tileMap[2][7] = 21;
                tileMap[2][8] = 22;
                tileMap[2][9] = 23;
                tileMap[2][13] = 24;
                tileMap[2][14] = 25;
                tileMap[3][13] = 26;
                tileMap[3][14] = 27;
                tileMap[2][17] = 28;
                tileMap[2][18] = 29;
                tileMap[8][10] = 30;
                tileMap[8][11] = 31;
                tileMap[9][10] = 32;
                tileMap[9][11] = 33;
                tileMap[16][9] = 34;
                tileMap[16][10] = 35;
                tileMap[16][11] = 36;
                tileMap[17][9] = 37;
                tileMap[17][10] = 38;
                tileMap[17][11] = 39;
                tileMap[20][14] = 40;
                tileMap[17][14] = 41;
                break;
            case 5:
                if (game.nextScreen == -1) {
                    loadGrid(terrain, "5.dat");
                }

                clearGrid(tileMap);
                tileMap[5][16] = 0;
                tileMap[5][15] = 1;
                tileMap[4][16] = 2;
                tileMap[4][15] = 3;
                tileMap[3][15] = 4;
                tileMap[2][17] = 10;
                tileMap[2][18] = 11;
                tileMap[2][14] = 12;
                tileMap[2][13] = 13;
                tileMap[10][11] = 14;
                tileMap[10][12] = 15;
                tileMap[11][11] = 16;
                tileMap[11][12] = 17;
                tileMap[13][11] = 18;
                tileMap[13][12] = 19;
                tileMap[14][11] = 20;
                tileMap[14][12] = 21;
                tileMap[10][16] = 22;
                tileMap[10][17] = 23;
                tileMap[11][16] = 24;
                tileMap[11][17] = 25;
                tileMap[10][5] = 26;
                tileMap[11][5] = 27;
                tileMap[10][4] = 28;
                tileMap[11][4] = 29;
                tileMap[5][6] = 30;
                tileMap[5][7] = 31;
                tileMap[5][8] = 32;
                tileMap[5][9] = 33;
                tileMap[3][8] = 34;
                tileMap[3][7] = 35;
                break;
            case 6:
                if (game.nextScreen == -1) {
                    loadGrid(terrain, "6.dat");
                }

                clearGrid(tileMap);
                tileMap[5][3] = 0;
                tileMap[5][2] = 1;
                tileMap[4][3] = 2;
                tileMap[4][2] = 3;
                tileMap[3][3] = 4;
                tileMap[5][6] = 10;
                tileMap[6][6] = 11;
                tileMap[2][6] = 12;
                tileMap[2][7] = 13;
                tileMap[3][14] = 14;
                tileMap[4][14] = 15;
                tileMap[3][15] = 16;
                tileMap[4][15] = 17;
                tileMap[7][18] = 18;
                tileMap[8][18] = 19;
                tileMap[9][18] = 20;
                tileMap[9][12] = 21;
                tileMap[9][13] = 22;
                tileMap[10][12] = 23;
                tileMap[10][13] = 24;
                tileMap[9][7] = 25;
                tileMap[9][8] = 26;
                tileMap[10][7] = 27;
                tileMap[10][8] = 28;
                tileMap[17][2] = 29;
                tileMap[17][3] = 30;
                tileMap[17][6] = 31;
                tileMap[16][6] = 32;
                tileMap[15][6] = 33;
                tileMap[15][12] = 34;
                tileMap[16][12] = 35;
                tileMap[17][12] = 36;
                tileMap[16][15] = 37;
                tileMap[17][15] = 38;
                tileMap[17][18] = 39;
                break;
            case 7:
                if (game.nextScreen == -1) {
                    loadGrid(terrain, "7.dat");
                }

                clearGrid(tileMap);
                tileMap[15][10] = 0;
                tileMap[16][10] = 1;
                tileMap[16][9] = 2;
                tileMap[17][10] = 3;
                tileMap[16][11] = 4;
                tileMap[13][6] = 10;
                tileMap[13][5] = 11;
                tileMap[13][13] = 12;
                tileMap[13][14] = 13;
                tileMap[10][5] = 14;
                tileMap[10][6] = 15;
                tileMap[10][14] = 16;
                tileMap[10][15] = 17;
                tileMap[8][9] = 18;
                tileMap[8][10] = 19;
                tileMap[8][11] = 20;
                tileMap[4][10] = 21;
                break;
        }

        // Same guard as the terrain load. reachable and blockGrid are reset, and the board
        // redrawn, only on that path. A level number above 7 skips the switch but still reaches
        // this.
        if (game.nextScreen == -1) {
            clearGrid(reachable);
            clearGrid(blockGrid);

            drawBoardAt(cursorCol, selectedIndex);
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
                    dispatchAction();
                } else {
                    updateAndScroll();
                    dispatchAction();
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
                if (!confirmPending2) {
                    if (!messagePending) {
                        updateAndScroll();
                        updateBattle();
                    }
                    break;
                }
                updateMenu();
                break;
        }
    }

    private void setScrollOffset(byte index) {
        // This sets the starting value of levelOffset for the chosen action. drawMessages then
        // advances it by one per finished banner or transition. An index outside 0..7 keeps the
        // previous offset.
        switch (index) {
            case 0:
                levelOffset = 89;
                break;
            case 1:
                levelOffset = 160;
                break;
            case 2:
                levelOffset = 125;
                break;
            case 3:
                levelOffset = 55;
                break;
            case 4:
                levelOffset = 65;
                break;
            case 5:
                levelOffset = 40;
                break;
            case 6:
                levelOffset = 83;
                break;
            case 7:
                levelOffset = 60;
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
                paintPanel(g);
                if (musicOn) {
                    this.drawTurnBanner(g);
                }
                if (confirmPending2) {
                    this.drawMenu(g);
                    if (confirmPending && this.game.drawTransition(g, false)) {
                        confirmPending = false;
                        this.game.resetTransition();
                        this.game.pendingAction = 1;
                        if (this.game.midlet.soundEnabled) {
                            this.game.engine.stop((byte) 1);
                        }
                    }
                }
                // With both exitRequested and dialogOpen set, state ends as 7, because the
                // dialogOpen check runs second. The x argument centres nothing exactly: a 4-char
                // title at charWidth 12 gives (204 - 48) / 3 = 52.
                if ((exitRequested || dialogOpen) && drawSlidingBanner(g, 0, (204 - chapterTitle.length() * charWidth) / 3, 176, chapterTitle, true)) {
                    if (exitRequested) {
                        state = 3;
                        setScrollOffset(actionIndex);
                    }
                    if (dialogOpen) {
                        state = 7;
                    }
                    // The music call depends on the turn's parity: even turns pass 1 and odd turns
                    // pass 2.
                    if (turnCounter % 2 == 0) {
                        if (this.game.midlet.soundEnabled) {
                            this.game.engine.stop((byte) 1);
                        }
                    } else {
                        if (this.game.midlet.soundEnabled) {
                            this.game.engine.stop((byte) 2);
                        }
                    }
                }
                return;
            case 7:
                paintPanel(g);
                drawHud(g);
                if (this.game.drawTransition(g, false)) {
                    this.game.resetTransition();
                    this.game.pendingAction = 1;
                    if (this.game.midlet.soundEnabled) {
                        this.game.engine.stop((byte) 0);
                    }
                }
                break;
            case 2:
                g.setColor(0);
                g.fillRect(0, 0, 176, 204);
                // The chapter title is shown over a black screen. When the banner finishes, the
                // next step is state 0, whose transition then leads to state 3.
                if (drawSlidingBanner(g, 0, (204 - chapterTitle.length() * charWidth) / 3, 176, chapterTitle, true)) {
                    state = 0;
                }
                break;
            case 3:
                drawBackground(g);
                paintMap(g);
                drawMessages(g);
                drawHud(g);
                redrawForMode(g, levelOffset);
                break;
            case 4:
                drawBackground(g);
                paintMap(g);
                drawHud(g);
                if (drawSlidingBanner(g, 0, 68, 176, text, true)) {
                    state = 1;
                    if (this.game.midlet.soundEnabled) {
                        // The engine mode is 1 only for this stop call and is set to -1 right
                        // after it. The whole sequence is skipped when sound is off.
                        this.game.engine.setMode((byte) 1);
                        this.game.engine.stop((byte) 1);
                        this.game.engine.setMode((byte) -1);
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
        g.fillRect(0, 0, 176, 204);

        // 绘制三个框框分区
        GameMidlet.drawPanel(g, 5, 11, 166, 31, MainMenu.panelStyle, true, 0); // 顶部标题栏
        GameMidlet.drawPanel(g, 5, 48, 166, 110, MainMenu.panelStyle, false, 1); // 中间列表框

        GameMidlet.drawPanel(g, 5, 160, 166, 42, MainMenu.panelStyle, false, 0); // 底部描述栏

        // bonus selects the warehouse step. 0 is the title with both tab icons, 1 is the item list
        // with a row cursor, and 2 is the list plus the take/sell/back buttons.
        switch (bonus) {
            case 0:
                g.setColor(0xFFFFFF);
                // canMove picks the list. When true it shows equipment with a capacity of 20, and
                // when false the bag with a capacity of 30. The counter is drawn as count,
                // separator, capacity.
                if (canMove) { // 武器仓库
                    if (animFrame%6 > 2) { // 动态箭头图标
                        drawHudIcon(g, 85, 22, 9);
                    } else {
                        drawHudIcon(g, 83, 22, 9);
                    }
                    // 标题文字
                    g.drawString("武器仓库", (176 - this.game.font.stringWidth("武器仓库")) / 2, 102, 0);
                   
                } else {
                     if (animFrame%6 > 2) { // 动态箭头图标
                        drawHudIcon(g, 130, 22, 9);
                    } else {
                        drawHudIcon(g, 128, 22, 9);
                    }
                    g.drawString("道具仓库", (176 - this.game.font.stringWidth("道具仓库")) / 2, 102, 0);
                    
                }
                g.drawImage(iconImages[16], 102, 18, 0);
                g.drawImage(iconImages[17], 147, 18, 0);
                break;
            case 1:
                if (canMove) { // 武器仓库
                    GameMidlet.drawNumber(g, iconImages[6], 20, 25, equipCount, 0, 0, 176, 204);
                    GameMidlet.drawFrame(g, iconImages[6], 27, 25, 6, 9, 10);
                    GameMidlet.drawNumber(g, iconImages[6], 41, 25, 20, 0, 0, 176, 204);
                    drawHudIcon(g, 85, 22, 9);
                } else {
                    GameMidlet.drawNumber(g, iconImages[6], 20, 25, bagCount, 0, 0, 176, 204);
                    GameMidlet.drawFrame(g, iconImages[6], 27, 25, 6, 9, 10);
                    GameMidlet.drawNumber(g, iconImages[6], 41, 25, 30, 0, 0, 176, 204);
                    drawHudIcon(g, 130, 22, 9);
                }
                g.drawImage(iconImages[16], 102, 18, 0);
                g.drawImage(iconImages[17], 147, 18, 0);
                g.setColor(0xFFFFFF); // 字体颜色
                
                // Five rows are shown starting at index counter. The array in use must hold at
                // least counter + 5 slots. Slots whose item id is 0 or less are left blank but
                // still take a row.
                for (byte row = 0; row <= 4; row++) { // 遍历五栏
                    if (canMove) {
                        if (equipment[counter + row].item.id > 0) {
                            drawHudIcon(g, 85, 22, 9);
                            g.drawImage(iconImages[16], 102, 18, 0);
                            // 物品名称
                            g.drawString(equipment[counter + row].item.name, 51, 57 + 20 * row, 0);
                            GameMidlet.drawNumber(g, iconImages[6], 149, 62 + 20 * row, equipment[counter + row].item.value, 0, 0, 176, 204);
                        }
                    } else {
                        if (bag[counter + row].item.id > 0) {
                            drawHudIcon(g, 130, 22, 9);
                             g.drawImage(iconImages[17], 147, 18, 0);
                            // 物品名称
                            g.drawString(bag[counter + row].item.name, 51, 57 + 20 * row, 0);
                            GameMidlet.drawNumber(g, iconImages[6], 149, 62 + 20 * row, bag[counter + row].item.value, 0, 0, 176, 204);
                        }
                    }
                }
                // 选择框
                if (animFrame%6 > 2) { // 动态箭头图标
                    // The row cursor sits at 60 + cursor2 * 20, in line with the rows above, so
                    // cursor2 is meant to stay in 0..4. The 2 px shift makes it blink.
                    drawHudIcon(g, 20, 60 + cursor2 * 20, 9);
                } else {
                    drawHudIcon(g, 18, 60 + cursor2 * 20, 9);
                }

                drawTextLines(g, 5, 160, 170, 42, 12, 162);
                break;
            case 2:
                if (canMove) { // 武器仓库
                    GameMidlet.drawNumber(g, iconImages[6], 20, 25, equipCount, 0, 0, 176, 204);
                    GameMidlet.drawFrame(g, iconImages[6], 27, 25, 6, 9, 10);
                    GameMidlet.drawNumber(g, iconImages[6], 41, 25, 20, 0, 0, 176, 204);
                    drawHudIcon(g, 85, 22, 9);
                } else {
                    GameMidlet.drawNumber(g, iconImages[6], 20, 25, bagCount, 0, 0, 176, 204);
                    GameMidlet.drawFrame(g, iconImages[6], 27, 25, 6, 9, 10);
                    GameMidlet.drawNumber(g, iconImages[6], 41, 25, 30, 0, 0, 176, 204);
                    drawHudIcon(g, 130, 22, 9);
                }
                g.drawImage(iconImages[16], 102, 18, 0);
                g.drawImage(iconImages[17], 147, 18, 0);

                // In this step the list text is drawn in black.
                g.setColor(0x000000);

                for (byte row = 0; row <= 4; row++) { // 遍历五栏
                    if (canMove) {
                        if (equipment[counter + row].item.id > 0) {
                            drawHudIcon(g, 85, 22, 9);
                            g.drawImage(iconImages[16], 102, 18, 0);
                            // 物品名称
                            g.drawString(equipment[counter + row].item.name, 51, 57 + 20 * row, 0);
                            GameMidlet.drawNumber(g, iconImages[6], 149, 62 + 20 * row, equipment[counter + row].item.value, 0, 0, 176, 204);
                        }
                    } else {
                        if (bag[counter + row].item.id > 0) {
                            drawHudIcon(g, 130, 22, 9);
                            g.drawImage(iconImages[17], 147, 18, 0);
                            // 物品名称
                            g.drawString(bag[counter + row].item.name, 51, 57 + 20 * row, 0);
                            GameMidlet.drawNumber(g, iconImages[6], 149, 62 + 20 * row, bag[counter + row].item.value, 0, 0, 176, 204);
                        }
                    }
                }

                // Here the row cursor is drawn without blinking. Only the button cursor below
                // animates, which shows that focus is on the buttons.
                drawHudIcon(g, 20, 60 + cursor2 * 20, 9);
                
                // 按钮部分
                g.setColor(0xFFFFFF);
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
        if (messagePending && drawSlidingBanner(g, 0, 68, 176, message, true)) {
            messagePending = false;
        }
    }

    // 绘制消息气泡面板
    private void drawMessages(Graphics g) {
        if (levelLoaded) {
           g.setColor(0x000000);
           g.fillRect(0, 0, 176, 204);
           int width = this.game.font.stringWidth(message2);
           int w = width + 4;
           int h = this.game.charHeight + 9;
           // The box is sized to the text: 4 px wider than the string and charHeight + 9 tall.
           // With charHeight 12 it is 21 px, and the text is drawn at (6, 6).
           GameMidlet.drawBox(g, 0, -1, w, h, MainMenu.panelStyle, true);
           g.setColor(0xFFFFFF); // 字体颜色
           g.drawString(message2, 6 , 6, 0);
        }

        // Each of the three finishing events below advances levelOffset by exactly one, and clears
        // its own flag so it fires once.
        if (messagePending && drawSlidingBanner(g, 0, 68, 176, message, true)) {
            messagePending = false;
            levelOffset++;
        }

        if (actionPending && this.game.drawTransition(g, false)) {
            this.game.resetTransition();
            actionPending = false;
            // levelLoaded turns on the full black message2 screen at the top of this method from
            // the next frame on.
            levelLoaded = true;
            levelOffset++;
        }

        if (chestOpened && this.game.drawTransition(g, true)) {
            this.game.resetTransition();
            chestOpened = false;
            levelOffset++;
        }

    }

    private void drawLoadingBar(Graphics g) {

        int lineHeight = 0;
        lineHeight += this.game.charHeight;
        lineHeight += 4;
        // lineHeight is charHeight + 4 and is centred in a 35 px strip. With charHeight 12 the box
        // y is 169 + 19 / 2 = 178. The text start is 180 - kills, so raising kills scrolls the
        // text up.
        drawTextLines(g, 40, 169 + (35 - lineHeight) / 2, 131, lineHeight - 1, 40,
                (171 + (35 - lineHeight) / 2) - this.kills);
        // Any cursorFrame above 12 restarts at 9.
        if (cursorFrame > 12) {
            cursorFrame = 9;
        }
        GameMidlet.drawFrame(g, frames[16], 16, 179, 12, 12, cursorFrame);
        // The down arrow shows only when kills is a multiple of lineHeight - 3. With charHeight 12
        // that is every 13.
        if (kills % (lineHeight - 3) == 0) {
            if (animFrame % 6 > 2) {
                GameMidlet.drawFrame(g, MainMenu.scrollArrow, 164, 192, 10, 8, 2);
            } else {
                GameMidlet.drawFrame(g, MainMenu.scrollArrow, 164, 194, 10, 8, 2);
            }
        }
    }

}
