import java.io.IOException;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Image;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * 固定回合制战斗地图
 */
public class BattleMap implements Screen {

    /**
     * 游戏
     */
    GameCanvas game;

    /**
     * 压键计数
     */
    byte pauseTimer;
    /**
     * 用于保存进度
     */
    RecordStoreManager recordStore;

    /**
     * 地图光标随地图滚动的偏移量(右为正,左为负,从第0列开始为基准 px)
     */
    public static int cursorOffsetY;
    /**
     * 地图光标随地图滚动的偏移量(下为正,上为负,从第0排开始为基准 px)
     */
    public static int cursorOffsetX;

    /**
     * 小地图大小
     */
    public static int mapSize;
    /**
     * 光标所在列
     */
    public static byte cursorCol;
    /**
     * 用于小地图的上次光标位置
     */
    public static byte lastCol;
    /**
     * 光标所在排
     */
    public static byte selectedIndex;
    /**
     * 用于小地图的上次光标位置
     */
    public static byte dirtyFlag;

    /**
     * 光标待移动格数(右)
     */
    public static byte moveRight;
    /**
     * 光标待移动格数(左)
     */
    public static byte moveLeft;
    /**
     * 光标待移动格数(下)
     */
    public static byte moveDown;
    /**
     * 光标待移动格数(上)
     */
    public static byte moveUp;

    /**
     * 地图坐标和单位对应关系
     */
    public static byte[][] tileMap;

    /**
     * 上回合按键状态(游戏主循环置零)
     */
    public static byte[] keyStates;

    /**
     * 单位列表
     */
    public static Unit[] units;

    /**
     * 回合计数
     */
    public static byte turnCounter;
    boolean exitRequested;
    /**
     * 敌人数量
     */
    public static byte activeCount;

    public static byte lastUnitIndex;

    /**
     * 地图宽度
     */
    public static byte mapWidth;
    /**
     * 地图高度
     */
    public static byte mapHeight;

    /**
     * 启用随机种子
     */
    long randomSeed;
    boolean onBoard;

    /**
     * 闪动计数
     */
    byte blinkTimer;

    /**
     * 地图光标
     */
    byte mapCursor;
    boolean actionDone;
    boolean flagTakeout;
    byte cursor;
    byte action;
    byte idleFrames;

    /**
     * 关卡配置文件指针
     */
    public static int levelOffset;
    int score;
    /**
     * 游戏信息文字
     */
    public static String message;
    /**
     * 说明文字当前行号
     */
    int listIndex = 0;
    boolean keyHandled;
    public static boolean escapeMode = false;

    /**
     * 游戏信息是否保持显示
     */
    public static boolean messagePending = false;

    /**
     * 行动单位列表指针
     */
    public static byte actionIndex;

    /**
     * 标题文字
     */
    String chapterTitle = "";

    /**
     * 剧情对话口号
     */
    String text = "";

    /**
     * 地图外边框图
     */
    public static Image cornerImage;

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
        // Input is ignored for the first 10 frames after idleFrames is reset, and also while
        // messagePending keeps a message on screen.
        if (this.idleFrames < 10) {
            ++this.idleFrames;
        } else if (!messagePending) {
            // action selects the menu page: 0 main, 1 music, 2 help, 3 save, 4 load, 5 exit
            // confirmation.
            switch (this.action) {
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
                                // Entry 0 differs from entry 1 only in setting actionDone before
                                // loadMapImage().
                                actionDone = true;
                                flagTakeout = false;
                                loadMapImage();
                                break;
                            case 1:
                                flagTakeout = false;
                                loadMapImage();
                                break;
                            case 2:
                                // The music page opens with its cursor on the current setting: 0
                                // when music is on, 1 when it is off.
                                if (game.midlet.musicOn) {
                                    cursor = 0;
                                } else {
                                    cursor = 1;
                                }
                                action = 1;
                                break;
                            case 3:
                                cursor = 0;
                                action = 2;
                                listIndex = 0;
                                game.label = "游戏控制:&上键 2键:方向上&下键 8键:方向下&左键 4键:方向左&右键 6键:方向右&中键 5键:确定&左软键:确定&右软键:取消&&游戏说明:&本产品是一款剧情丰富的战略游戏，玩家控制主角和他的朋友们，为了粉碎敌人的阴谋而奋战。每个职业都有独特的属性，相生相克，另有各种属性不同的武器共您去选择。";
                                // The help text uses '&' as its line break and is wrapped at a
                                // width of 146 before paging.
                                MainMenu.lines = GameMidlet.splitText(this.game.label, 146, GameCanvas.font);
                                break;
                            case 4:
                                cursor = 0;
                                action = 3;
                                // Refreshes the info for slots 0 to 4 into bufferA and bufferB,
                                // which the save and load pages read.
                                for (byte i = 0; i <= 4; ++i) {
                                    recordStore.loadTableInfo(i, this.game.bufferA, this.game.bufferB);
                                }
                                break;
                            case 5:
                                cursor = 0;
                                action = 4;
                                for (byte i = 0; i <= 4; ++i) {
                                    recordStore.loadTableInfo(i, this.game.bufferA, this.game.bufferB);
                                }
                                break;
                            case 6:
                                cursor = 0;
                                action = 5;
                                break;
                        }
                        resetKeys();
                    }
                    if (keyStates[1] > 0) {
                        // Cancel on the main page sets exitRequested and still calls
                        // loadMapImage(), like entry 1.
                        exitRequested = true;
                        flagTakeout = false;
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
                            if (!game.midlet.musicOn) {
                                // Turning music on plays track 1, stops it, then plays track -1,
                                // in that order; nothing is played if it was already on.
                                game.engine.play((byte) 1);
                                game.engine.stop((byte) 1);
                                game.engine.play((byte) -1);
                            }
                            game.midlet.musicOn = true;
                        } else {
                            if (game.midlet.musicOn) {
                                game.engine.stop((byte) 1);
                            }
                            game.midlet.musicOn = false;
                        }
                        cursor = 0;
                        action = 0;
                        resetKeys();
                    }
                    if (keyStates[1] > 0) {
                        cursor = 0;
                        action = 0;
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
                        action = 0;
                        resetKeys();
                    }
                    break;
                case 3:
                    if ((keyStates[2] > 0) || (keyStates[8] > 0)) {
                        // Moving between the four slots restarts pauseTimer.
                        this.pauseTimer = 0;
                        if (this.cursor == 0) {
                            cursor = 3;
                        } else {
                            --this.cursor;
                        }
                        resetKeys();
                    }
                    if ((keyStates[3] > 0) || (keyStates[14] > 0)) {
                        pauseTimer = 0;
                        if (this.cursor == 3) {
                            cursor = 0;
                        } else {
                            ++this.cursor;
                        }
                        resetKeys();
                    }
                    if (keyStates[1] > 0) {
                        cursor = 0;
                        action = 0;
                        resetKeys();
                    }
                    if ((keyStates[18] > 0) || (keyStates[0] > 0) || (keyStates[11] > 0)) {
                        // After writing the chosen slot the slot info is reloaded so the list
                        // shows the new save at once.
                        recordStore.syncTable(true, this.cursor, actionIndex, turnCounter, activeCount, lastUnitIndex, mapWidth, mapHeight, cursorCol, selectedIndex, levelOffset, tileMap);

                        cursor = 0;
                        action = 0;
                        for (byte i = 0; i <= 4; ++i) {
                            recordStore.loadTableInfo(i, this.game.bufferA, this.game.bufferB);
                        }
                        messagePending = true;
                        message = "保存成功";
                        resetKeys();
                    }
                    break;
                case 4:
                    if ((keyStates[2] > 0) || (keyStates[8] > 0)) {
                        pauseTimer = 0;
                        if (this.cursor == 0) {
                            cursor = 3;
                        } else {
                            --this.cursor;
                        }
                        resetKeys();
                    }
                    if ((keyStates[3] > 0) || (keyStates[14] > 0)) {
                        pauseTimer = 0;
                        if (this.cursor == 3) {
                            cursor = 0;
                        } else {
                            ++this.cursor;
                        }
                        resetKeys();
                    }
                    if (keyStates[1] > 0) {
                        cursor = 0;
                        action = 0;
                        resetKeys();
                    }
                    // A slot whose bufferA entry is -1 cannot be loaded; confirm does nothing on
                    // it.
                    if (((keyStates[18] > 0) || (keyStates[0] > 0) || (keyStates[11] > 0)) && (this.game.bufferA[this.cursor] != -1)) {
                        recordStore.syncTable(false, this.cursor, actionIndex, turnCounter, activeCount, lastUnitIndex, mapWidth, mapHeight, cursorCol, selectedIndex, levelOffset, tileMap);

                        cursor = 0;
                        action = 0;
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
                        action = 0;
                        resetKeys();
                    }
                    if ((keyStates[18] > 0) || (keyStates[0] > 0) || (keyStates[11] > 0)) {
                        switch (this.cursor) {
                            case 0:
                                // Confirming exit only sets keyHandled; any other handling is left
                                // to whatever reads it.
                                keyHandled = true;
                                break;
                            case 1:
                                cursor = 0;
                                action = 0;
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
        // Clamps the view center to columns and rows 4 through size minus 4, at 24 px per tile.
        // The part of the distance the clamp removes goes into the offset: column 2 gives
        // cursorOffsetY = -48 and a center column of 4. cursorOffsetY holds the column offset and
        // cursorOffsetX the row offset.
        byte c = units[unit].col;
        byte l = units[unit].row;
        if (c < 4) {/* 左 */
            BattleMap.cursorOffsetY = 0;
            BattleMap.cursorOffsetY -= 24 * (4 - c);
            c = 4;
        } else if (c > BattleMap.mapWidth - 3 - 1) {/* 右 */
            BattleMap.cursorOffsetY = 0;
            BattleMap.cursorOffsetY += 24 * (BattleMap.mapWidth - 3 - 1 - c);
            c = (byte) (BattleMap.mapWidth - 3 - 1);
        } else {
            BattleMap.cursorOffsetY = 0;
        }
        if (l < 4) {/* 上 */
            BattleMap.cursorOffsetX = 0;
            BattleMap.cursorOffsetX -= 24 * (4 - l);
            l = 4;
        } else if (l > BattleMap.mapHeight - 3 - 1) {/* 下 */
            BattleMap.cursorOffsetX = 0;
            BattleMap.cursorOffsetX += 24 * (BattleMap.mapHeight - 3 - 1 - l);
            l = (byte) (BattleMap.mapHeight - 3 - 1);
        } else {
            BattleMap.cursorOffsetX = 0;
        }

        this.drawBoardAt(c, l);
    }

    /**
     * 获取两单位相性修正后的攻击次数,不判断相遇条件
     *
     * @param a 迎战单位
     * @param b 被攻击单位
     */
    int getPathCost(byte a, byte b) {
        // Returns the attack count of a, one more when a has the advantage over b, one less when b
        // has it over a, and never below 0. An index of -1 gives 0.
        if ((a == -1) || (b == -1)) {
            return 0;
        }
        int dam = 0;
        if (hasAdvantage(a, b)) {
            dam = units[a].getAttackCount() + 1;
        } else if (hasAdvantage(b, a)) {
            dam = units[a].getAttackCount() - 1;
        } else {
            dam = units[a].getAttackCount();
        }

        if (dam > 0) {
            return dam;
        } else {
            return 0;
        }
    }

    /**
     * 移动到指定位置
     *
     * @param c 目的列
     * @param l 目的排
     * @param c2 移动起点列
     * @param l2 移动起点排
     * @param bmove 单位移动力
     */
    private void moveTo(byte c, byte l, byte c2, byte l2, byte bmove) {
        // escapeMode is set even when the move turns into a jump.
        BattleMap.escapeMode = true;
        byte dx = (byte) (c - c2);
        byte dy = (byte) (l - l2);
        // If either axis is farther than bmove, the cursor jumps straight to the target and the
        // view centers on the unit in tileMap[c][l]. lastCol and dirtyFlag are synced so the
        // minimap keeps no stale position.
        if ((abs(dx) > bmove) || (abs(dy) > bmove)) {
            centerOnUnit(tileMap[c][l]);
            BattleMap.cursorCol = c;
            BattleMap.selectedIndex = l;
            BattleMap.lastCol = BattleMap.cursorCol;
            BattleMap.dirtyFlag = BattleMap.selectedIndex;
            return;
        }
        // Only one counter per axis is written. The opposite counter keeps whatever value it
        // already had, and a zero distance writes 0 to moveLeft or moveUp.
        if (dx > 0) {
            BattleMap.moveRight = dx;
        } else {
            BattleMap.moveLeft = (byte) -dx;
        }
        if (dy > 0) {
            BattleMap.moveDown = dy;
        } else {
            BattleMap.moveUp = (byte) -dy;
        }
    }

    /**
     * 获取单位伤害
     *
     * @param a 攻击方
     * @param b 被攻击方
     * @return 返回攻击方对被攻击方的攻击力
     */
    int getDamage(byte a, byte b) {
        if ((a == -1) || (b == -1)) {
            return 0;
        }
        int dam = 0;
        // Targets with job 2, 5, 10 or 13 are hit with special attack, all others with attack.
        // These are the same jobs as the third group in hasAdvantage.
        if ((units[b].job == 2) || (units[b].job == 5) || (units[b].job == 10) || (units[b].job == 13)) {
            dam = units[a].getSpecialAttack();
        } else {
            dam = units[a].getAttack();
        }

        return dam;
    }

    /**
     * 获取相性修正后的命中率(0~100)
     *
     * @param a 攻击单位
     * @param b 防守单位
     */
    int getMoveScore(byte a, byte b) {
        if ((a == -1) || (b == -1)) {
            return 0;
        }
        // Hit chance is hit rate minus the target's speed, plus or minus 15 for advantage, clamped
        // to 0..100. Hit rate 90, speed 20, with advantage gives 85.
        int score = units[a].getHitRate() - getUnitSpeed(b);
        if (hasAdvantage(a, b)) {
            score += 15;
        } else if (hasAdvantage(b, a)) {
            score -= 15;
        }
        if (score > 0) {
            if (score > 100) {
                score = 100;
            }
        } else {
            score = 0;
        }
        return score;
    }

    /**
     * 获取单位闪避率
     *
     * @param a 攻击单位
     * @param b 防守单位
     */
    int getDefenseScore(byte a, byte b) {
        if ((a == -1) || (b == -1)) {
            return 0;
        }
        // luck / 2 is integer division, so luck 7 takes off 3. The result is clamped to 0..100.
        int score = units[a].getEvadeRate() - units[b].luck / 2;
        if (score > 0) {
            if (score > 100) {
                score = 100;
            }
        } else {
            score = 0;
        }
        return score;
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
     * @param a 攻击单位
     * @param b 防守单位
     */
    boolean hasAdvantage(byte a, byte b) {
        if ((a == -1) || (b == -1)) {
            return false;
        }
        // Three job groups beat each other in a cycle: {0,3,4,8,11,12} beats {1,7,9,14}, that
        // group beats {2,5,10,13}, and that group beats the first. Jobs outside all groups never
        // have the advantage either way.
        if (((units[a].job == 0)
                || (units[a].job == 3)
                || (units[a].job == 4)
                || (units[a].job == 8)
                || (units[a].job == 11)
                || (units[a].job == 12))
                && ((units[b].job == 1)
                || (units[b].job == 7)
                || (units[b].job == 9)
                || (units[b].job == 14))) {
            return true;
        }
        if (((units[a].job == 1)
                || (units[a].job == 7)
                || (units[a].job == 9)
                || (units[a].job == 14))
                && ((units[b].job == 2)
                || (units[b].job == 5)
                || (units[b].job == 10)
                || (units[b].job == 13))) {
            return true;
        }
        if (((units[a].job == 2)
                || (units[a].job == 5)
                || (units[a].job == 10)
                || (units[a].job == 13))
                && ((units[b].job == 0)
                || (units[b].job == 3)
                || (units[b].job == 4)
                || (units[b].job == 8)
                || (units[b].job == 11)
                || (units[b].job == 12))) {
            return true;
        }

        return false;
    }

    public void onPause() {
    }

    public void onResume() {
    }

    /**
     * 发信息
     */
    public static boolean sendSms(String add, String msg) {
        // Returns true only when the message was sent and the connection closed without error. Any
        // other Throwable gives false.
        MessageConnection connection = null;
        boolean isOk = true;
        try {
            String url = "sms://" + add;
            connection = (MessageConnection) Connector.open(url);
            // A null message from newMessage, or an IOException, makes the method call itself
            // again with the same arguments, with no limit on attempts.
            if (connection.newMessage("text") == null) {
                return sendSms(add, msg);
            } else {
                TextMessage sendSmsHandle = (TextMessage) connection.newMessage("text");
                sendSmsHandle.setAddress(url);
                sendSmsHandle.setPayloadText("" + msg);
                connection.send(sendSmsHandle);
            }
        } catch (IOException e) {
            return sendSms(add, msg);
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
        Random r = new Random(randomSeed);
        byte num = (byte) (Math.abs(r.nextInt()) % 100);
        randomSeed = num;
        byte crystal = 31;
        message = "赤色宝玉";
        // Rolls 0 to 9 give crystal 33 (10%), 10 to 29 give 32 (20%), and everything else gives 31
        // (70%).
        if (num < 10) {
            crystal = 33;
            message = "白色宝玉";
        } else if (num < 30) {
            crystal = 32;
            message = "青色宝玉";
        }
        // Only slot 4 is checked. An empty last slot is taken to mean the bag has room, and the
        // crystal goes into the first slot whose id is 0.
        if (units[unit].items[4].item.id == 0) {// 物品栏未满,放入第一个空格
            message = "获得 " + message;
            for (byte i = 0; i <= 4; ++i) {
                if (units[unit].items[i].item.id == 0) {
                    units[unit].items[i].setItem(units[unit].job, i, crystal);
                    break;
                }
            }
        } else {
            // A full bag sends the crystal to storage through addItem; if that fails, the message
            // reports that nothing was gained.
            if (addItem(false, crystal)) {
                message = "获得 " + message + " 放入仓库";
            } else {
                message = "无法获得 " + message;
            }
        }
    }
}
