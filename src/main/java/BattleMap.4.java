import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BattleMap implements Screen {

    GameCanvas canvas;
    Image bg;
    Image frameImage;
    Image[] faceImages;
    Image[] tileImages;
    Image backImage;
    Image[] uiImages;
    public static int timer;
    public static byte selectedIndex;
    public static byte animFrame;
    public static Graphics bufferGraphics;
    public static byte[] keyStates;
    public static Unit[] units;
    public static byte activeCount;
    public static String message;
    byte cursor;
    boolean weaponShop;
    boolean confirmMode;
    byte counter;
    ItemSlot[] weaponSlots;
    ItemSlot[] itemSlots;
    public static int gold = 0;
    byte shopState;
    public static boolean messagePending = false;
    public static byte mode;
    String text = "";

    // Redraws the loading bar only at the load steps listed for the current mode.
    private void redrawForMode(Graphics g, int coord) {
        switch (mode) {
            case 0:
                if (coord == 1 || coord == 3 || coord == 5 || coord == 7 || coord == 9
                        || coord == 11 || coord == 13 || coord == 15 || coord == 17 || coord == 19
                        || coord == 27 || coord == 30 || coord == 56 || coord == 58 || coord == 60
                        || coord == 62 || coord == 64 || coord == 66 || coord == 76 || coord == 79
                        || coord == 82 || coord == 85 || coord == 92 || coord == 94 || coord == 96
                        || coord == 98 || coord == 100 || coord == 102 || coord == 104 || coord == 106
                        || coord == 108 || coord == 110 || coord == 112 || coord == 114 || coord == 116
                        || coord == 118 || coord == 120 || coord == 122 || coord == 124 || coord == 126
                        || coord == 128 || coord == 130) {
                    drawLoadingBar(g);
                }
                break;
            case 1:
                if (coord == 8 || coord == 11 || coord == 16 || coord == 42 || coord == 49
                        || coord == 52 || coord == 55 || coord == 58 || coord == 61 || coord == 64
                        || coord == 67 || coord == 70 || coord == 73 || coord == 76 || coord == 79
                        || coord == 82 || coord == 87 || coord == 92 || coord == 95 || coord == 98
                        || coord == 101 || coord == 104 || coord == 107 || coord == 110 || coord == 116
                        || coord == 121 || coord == 124 || coord == 127 || coord == 130 || coord == 133
                        || coord == 136 || coord == 139 || coord == 142 || coord == 145 || coord == 148
                        || coord == 151 || coord == 154 || coord == 157 || coord == 163 || coord == 165
                        || coord == 167 || coord == 169 || coord == 171 || coord == 173 || coord == 175
                        || coord == 177 || coord == 179 || coord == 181 || coord == 183 || coord == 185
                        || coord == 187 || coord == 189 || coord == 191 || coord == 193 || coord == 195) {
                    drawLoadingBar(g);
                }
                break;
            case 2:
                if (coord == 6 || coord == 9 || coord == 12 || coord == 17 || coord == 19
                        || coord == 21 || coord == 23 || coord == 25 || coord == 27 || coord == 29
                        || coord == 31 || coord == 33 || coord == 38 || coord == 40
                        || coord == 55 || coord == 57 || coord == 59 || coord == 61 || coord == 63
                        || coord == 65 || coord == 74 || coord == 77 || coord == 80 || coord == 49
                        || coord == 82 || coord == 88 || coord == 90 || coord == 96 || coord == 101
                        || coord == 104 || coord == 107 || coord == 110 || coord == 119 || coord == 122
                        || coord == 128 || coord == 130 || coord == 132 || coord == 134 || coord == 136
                        || coord == 138 || coord == 140 || coord == 142 || coord == 144 || coord == 146
                        || coord == 148 || coord == 150 || coord == 152 || coord == 154) {
                    drawLoadingBar(g);
                }
                break;
            case 3:
                if (coord == 12 || coord == 15 || coord == 20 || coord == 23 || coord == 29 || coord == 31
                        || coord == 58 || coord == 60 || coord == 62 || coord == 64 || coord == 66) {
                    drawLoadingBar(g);
                }
                break;
            case 4:
                if (coord == 2 || coord == 5 || coord == 8 || coord == 11 || coord == 14 || coord == 17
                        || coord == 20 || coord == 23 || coord == 57 || coord == 60 || coord == 68 || coord == 70
                        || coord == 72 || coord == 74 || coord == 76 || coord == 78 || coord == 80 || coord == 82
                        || coord == 84 || coord == 86 || coord == 88) {
                    drawLoadingBar(g);
                }
                break;
            case 5:
                if (coord == 13 || coord == 16 || coord == 19 || coord == 32 || coord == 35 || coord == 43 || coord == 45 || coord == 47 || coord == 49) {
                    drawLoadingBar(g);
                }
                break;
            case 6:
                if (coord == -2 || coord == 12 || coord == 16 || coord == 19 || coord == 22 || coord == 25 || coord == 28 || coord == 31
                        || coord == 34 || coord == 66 || coord == 69 || coord == 72 || coord == 75 || coord == 79 || coord == 86 || coord == 88
                        || coord == 90 || coord == 92 || coord == 94 || coord == 96) {
                    drawLoadingBar(g);
                }
                break;
            case 7:
                if (coord == 2 || coord == 5 || coord == 8 || coord == 11 || coord == 14 || coord == 17 || coord == 20 || coord == 23 || coord == 26
                        || coord == 29 || coord == 32 || coord == 36 || coord == 39 || coord == 42 || coord == 63 || coord == 65 || coord == 67
                        || coord == 69 || coord == 71 || coord == 73 || coord == 75 || coord == 77 || coord == 79 || coord == 81 || coord == 83
                        || coord == 85 || coord == 87 || coord == 89 || coord == 91 || coord == 93 || coord == 95 || coord == 57) {
                    drawLoadingBar(g);
                }
                break;
        }
    }

    private void drawShopScreen(Graphics g, byte color) {
        g.setColor(0);
        g.fillRect(0, 0, 176, 204);
        GameMidlet.a(g, 5, 11, 166, 31, MainMenu.panelImage, true, 0);
        GameMidlet.a(g, 5, 48, 166, 110, MainMenu.panelImage, false, 1);
        GameMidlet.a(g, 5, 160, 166, 42, MainMenu.panelImage, false, 0);
        GameMidlet.a(g, uiImages[6], 47, 25, gold, 0, 0, 176, 204);

        // 16776960 is 0xFFFF00 (yellow), 16777215 is 0xFFFFFF (white) and 65280 is 0x00FF00
        // (green).
        g.setColor(16776960);
        g.drawString("\u91d1", 57, 20, 0);
        switch (shopState) {
            case 0:
                g.setColor(16777215);
                if (weaponShop) {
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
                g.drawImage(uiImages[16], 102, 18, 0);
                g.drawImage(uiImages[17], 147, 18, 0);
                GameMidlet.a(g, MainMenu.scrollArrow, 0, 204 - MainMenu.scrollArrow.getHeight(), 10, 8, 1);
                GameMidlet.a(g, MainMenu.scrollArrow, 166, 204 - MainMenu.scrollArrow.getHeight(), 10, 8, 0);
                break;
            case 1:
                g.setColor(0);
                // Reads slots counter to counter + 4, so the slot array must hold at least counter
                // + 5 entries. cursor must stay within 0 to 4, since it both offsets the row and
                // picks the item at counter + cursor.
                for (byte i = 0; i <= 4; i = (byte) (i + 1)) {
                    if (weaponShop) {
                        g.drawString(weaponSlots[counter + i].unit.name, 51, 57 + 20 * i, 0);
                        GameMidlet.a(g, uiImages[6], 141, 62 + 20 * i, weaponSlots[counter + i].unit.iconIndex, 0, 0, 176, 204);
                    } else {
                        g.drawString(itemSlots[counter + i].unit.name, 51, 57 + 20 * i, 0);
                        GameMidlet.a(g, uiImages[6], 141, 62 + 20 * i, itemSlots[counter + i].unit.iconIndex, 0, 0, 176, 204);
                    }
                }
                // Rows are 20 pixels apart, so the cursor for row 3 sits at y 60 + 3 * 20 = 120.
                drawHudIcon(g, 20, 60 + cursor * 20, 9);
                g.setColor(16777215);
                g.drawString("是否购买", 10, 162, 0);
                g.setColor(65280);
                if (weaponShop) {
                    g.drawString(weaponSlots[counter + cursor].unit.name, 10, 164 + GameCanvas.lineOffset, 0);
                } else {
                    g.drawString(itemSlots[counter + cursor].unit.name, 10, 164 + GameCanvas.lineOffset, 0);
                }
                g.setColor(16777215);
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
                g.setColor(16777215);
                for (byte i = 0; i <= 4; i = (byte) (i + 1)) {
                    if (weaponShop) {
                        drawHudIcon(g, 85, 22, 9);
                        g.drawImage(uiImages[16], 102, 18, 0);
                        g.drawString(weaponSlots[counter + i].unit.name, 51, 57 + 20 * i, 0);
                        GameMidlet.a(g, uiImages[6], 149, 62 + 20 * i, weaponSlots[counter + i].unit.iconIndex, 0, 0, 176, 204);
                    } else {
                        drawHudIcon(g, 130, 22, 9);
                        g.drawImage(uiImages[17], 147, 18, 0);
                        g.drawString(itemSlots[counter + i].unit.name, 51, 57 + 20 * i, 0);
                        GameMidlet.a(g, uiImages[6], 141, 62 + 20 * i, itemSlots[counter + i].unit.iconIndex, 0, 0, 176, 204);
                    }
                }
                if (weaponShop) {
                    drawIcon(g, 12, 175, 8, 5, 170, 170, 35);
                    GameMidlet.a(g, uiImages[6], 47, 178, weaponSlots[counter + cursor].unit.selected,
                           5, 170, 170, 35);
                    drawIcon(g, 62, 175, 10, 5, 170, 170, 35);
                    GameMidlet.a(g, uiImages[6], 97, 178, weaponSlots[counter + cursor].unit.classIndex,
                           5, 170, 170, 35);
                    drawIcon(g, 112, 175, 9, 5, 170, 170, 35);
                    GameMidlet.a(g, uiImages[6], 147, 178, weaponSlots[counter + cursor].unit.weapon,
                           5, 170, 170, 35);
                } else {
                    drawTextLines(g, 5, 160, 170, 42, 12, 162);
                }
                if (animFrame % 6 > 2) {
                    drawHudIcon(g, 20, 60 + cursor * 20, 9);
                } else {
                    drawHudIcon(g, 18, 60 + cursor * 20, 9);
                }
                GameMidlet.a(g, MainMenu.scrollArrow, 0, 204 - MainMenu.scrollArrow.getHeight(), 10, 8, 1);
                GameMidlet.a(g, MainMenu.scrollArrow, 166, 204 - MainMenu.scrollArrow.getHeight(), 10, 8, 0);
                break;
        }
        // The banner is drawn every frame while a message is pending. Once drawSlidingBanner
        // returns true, the flag clears and the shop moves to the browse state.
        if (messagePending && drawSlidingBanner(g, 0, 68, 176, message, true)) {
            messagePending = false;
            shopState = 2;
        }
    }

    public void setKeyDown(int keyCode) {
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

    public void setKeyUp(int keyCode) {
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
     * Stores the step in canvas.score and then calls startResultScene, so each call reports
     * progress through the canvas.
     */
    void setLoadStep(int step) {
        canvas.score = step;
        canvas.startResultScene();
    }

    // Loads the images from the packed resource files, reporting progress after each step.
    void loadImages() {
        // Progress starts at 10 and rises by one per step, then jumps straight to 100 once
        // everything is read. Steps do not map one-to-one to images: two tiles share one step and
        // some steps load nothing.
        int i = 10;
        setLoadStep(i);

        // Only some slots of these arrays are filled below. uiImages 8, 11, 12, 13 and 18 and
        // tileImages 4, 5, 7 and 12 to 15 stay null, so any code drawing them must load them
        // elsewhere first.
        this.tileImages = new Image[17];
        setLoadStep(++i);

        setLoadStep(++i);

        this.uiImages = new Image[19];
        setLoadStep(++i);

        setLoadStep(++i);

        setLoadStep(++i);

        this.faceImages = new Image[6];
        setLoadStep(++i);

        InputStream stream = getClass().getResourceAsStream("/3.s");
        setLoadStep(++i);
        this.backImage = GameMidlet.a(this.backImage, 0, stream);
        setLoadStep(++i);
        this.uiImages[7] = GameMidlet.a(this.uiImages[7], 0, stream);
        setLoadStep(++i);
        this.uiImages[15] = GameMidlet.a(this.uiImages[15], 0, stream);
        setLoadStep(++i);
        this.uiImages[9] = GameMidlet.a(this.uiImages[9], 0, stream);
        setLoadStep(++i);
        this.uiImages[17] = GameMidlet.a(this.uiImages[17], 0, stream);
        setLoadStep(++i);
        this.uiImages[6] = GameMidlet.a(this.uiImages[6], 0, stream);
        setLoadStep(++i);
        this.frameImage = GameMidlet.a(this.frameImage, 0, stream);
        setLoadStep(++i);
        this.uiImages[5] = GameMidlet.a(this.uiImages[5], 0, stream);
        setLoadStep(++i);
        this.uiImages[4] = GameMidlet.a(this.uiImages[4], 0, stream);
        // Each image is read from the current position of the shared stream, so these reads must
        // stay in this exact order; moving or dropping one shifts every later image into the wrong
        // slot.
        setLoadStep(++i);
        this.uiImages[3] = GameMidlet.a(this.uiImages[3], 0, stream);
        setLoadStep(++i);
        this.uiImages[2] = GameMidlet.a(this.uiImages[2], 0, stream);
        setLoadStep(++i);
        this.uiImages[1] = GameMidlet.a(this.uiImages[1], 0, stream);
        setLoadStep(++i);
        this.uiImages[0] = GameMidlet.a(this.uiImages[0], 0, stream);
        setLoadStep(++i);
        // Both tiles are read before the next progress step, so one step covers two images.
        this.tileImages[16] = GameMidlet.a(this.tileImages[16], 0, stream);
        this.tileImages[11] = GameMidlet.a(this.tileImages[11], 0, stream);
        setLoadStep(++i);
        this.tileImages[10] = GameMidlet.a(this.tileImages[10], 0, stream);
        setLoadStep(++i);
        this.tileImages[9] = GameMidlet.a(this.tileImages[9], 0, stream);
        setLoadStep(++i);
        this.tileImages[8] = GameMidlet.a(this.tileImages[8], 0, stream);
        setLoadStep(++i);
        this.tileImages[6] = GameMidlet.a(this.tileImages[6], 0, stream);
        setLoadStep(++i);
        this.tileImages[3] = GameMidlet.a(this.tileImages[3], 0, stream);
        setLoadStep(++i);
        this.tileImages[2] = GameMidlet.a(this.tileImages[2], 0, stream);
        setLoadStep(++i);
        this.tileImages[1] = GameMidlet.a(this.tileImages[1], 0, stream);
        setLoadStep(++i);
        this.tileImages[0] = GameMidlet.a(this.tileImages[0], 0, stream);
        setLoadStep(++i);
        this.uiImages[10] = GameMidlet.a(this.uiImages[10], 0, stream);
        setLoadStep(++i);
        this.uiImages[14] = GameMidlet.a(this.uiImages[14], 0, stream);
        // Two progress steps in a row with nothing read between them.
        setLoadStep(++i);
        setLoadStep(++i);
        this.uiImages[16] = GameMidlet.a(this.uiImages[16], 0, stream);
        setLoadStep(++i);
        // A new stream replaces the first one, so the face images come from "/4.s" in the order 4,
        // 3, 2, 1, 0, 5.
        stream = getClass().getResourceAsStream("/4.s");
        this.faceImages[4] = GameMidlet.a(this.faceImages[4], 0, stream);
        setLoadStep(++i);
        this.faceImages[3] = GameMidlet.a(this.faceImages[3], 0, stream);
        setLoadStep(++i);
        this.faceImages[2] = GameMidlet.a(this.faceImages[2], 0, stream);
        setLoadStep(++i);
        this.faceImages[1] = GameMidlet.a(this.faceImages[1], 0, stream);
        setLoadStep(++i);
        this.faceImages[0] = GameMidlet.a(this.faceImages[0], 0, stream);
        setLoadStep(++i);
        this.faceImages[5] = GameMidlet.a(this.faceImages[5], 0, stream);
        // A failed close is ignored because every image has already been read by this point.
        try {
            stream.close();
        } catch (IOException ignored) {
        }
        stream = null;

        // Forces the final value to 100 whatever the counter had reached, so the last report
        // always shows completion.
        setLoadStep(i = 100);

        canvas.showMenuScene();
    }

    /**
     * Clears slots 0 to 19, so keyStates needs at least 20 entries even though the key handlers
     * only use 0 to 18.
     */
    public static void resetKeys() {
        for (byte i = 0; i <= 19; i = (byte) (i + 1)) {
            keyStates[i] = -1;
        }
    }

    private void createBuffer() {
        // The off-screen buffer is 216 by 216, larger than the 176 by 204 area the shop draws. Its
        // Graphics is kept in a static field, so every user shares this single buffer.
        this.bg = Image.createImage(216, 216);
        bufferGraphics = this.bg.getGraphics();
    }

    /**
     * Coordinates are cast to byte, so values outside -128 to 127 wrap. Facing -1 with frame and
     * step count 0 puts the sprite back at rest on its new cell.
     */
    public static void initSprite(int index, int gridX, int gridY) {
        units[index].gridX = (byte) gridX;
        units[index].gridY = (byte) gridY;
        units[index].facing = -1;
        units[index].frame = 0;
        units[index].stepCount = 0;
    }

    /**
     * Every stat is cast to byte, so values above 127 wrap negative, e.g. hp 200 is stored as -56.
     */
    private void configureSprite(Unit[] unitList, int index, int gridX, int gridY, int moveRange, int attack, int defense, int hitRate, int speed, int level, int hp, int mp, int exp, int baseSkill, String name, int classIndex, int weapon, int armor, int facing, int frame, int stepCount, int item, int skill, int team, int action) {

        units[index].selected = false;
        // The animation is set only for indexes up to activeCount, and item doubles as the
        // animation id.
        if (index <= activeCount) {
            units[index].setAnim((byte) item);
        }
        Unit unit = units[index];
        unitList[index].id = 0;
        unit.power = 0;
        units[index].gridX = (byte) gridX;
        units[index].gridY = (byte) gridY;
        // The move limit and the move range both start from the same value.
        units[index].moveLimit = (byte) moveRange;
        units[index].moveRange = (byte) moveRange;
        units[index].attack = (byte) attack;
        units[index].defense = (byte) defense;
        units[index].hitRate = (byte) hitRate;
        units[index].speed = (byte) speed;
        units[index].level = (byte) level;
        units[index].hp = (byte) hp;
        units[index].mp = (byte) mp;
        units[index].exp = (byte) exp;
        units[index].skill = (byte) baseSkill;
        units[index].classIndex = (byte) classIndex;
        // The class name is looked up from the byte-cast class index, so it always matches the
        // stored classIndex.
        units[index].className = RecordStoreManager.getClassName((byte) classIndex);
        units[index].weapon = (byte) weapon;
        units[index].armor = (byte) armor;
        units[index].facing = (byte) facing;
        units[index].frame = (byte) frame;
        units[index].stepCount = (byte) stepCount;
        units[index].item = (byte) item;
        units[index].skill = (byte) skill;
        units[index].team = (byte) team;
        units[index].action = (byte) action;
    }
}
