import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Image;

/**
 * Battle-map screen: unit picking, movement, action menus, combat, experience, level-ups and loot
 * for both sides, advanced tick by tick.
 */
public class BattleMap implements Screen {
    GameCanvas game;
    Image background3;
    public static Image badge;
    byte direction;
    byte defaultSlotState;
    public static int mapSize;
    public static byte cursorCol;
    public static byte selectedIndex;
    public static byte dirtyFlag;
    public static byte state;
    public static byte moveRight;
    public static byte moveLeft;
    public static byte moveDown;
    public static byte animRight;
    public static byte moveUp;
    public static byte animFrame;
    public static byte[][] tileMap;
    byte[][] reachable;
    public static byte[][] blockGrid;
    public static byte[] keyStates;
    public static Unit[] units;
    byte fadeLevel;
    public static byte activeUnit;
    public static byte turnCounter;
    boolean exitRequested2;
    public static byte activeCount;
    public static byte lastUnitIndex;
    public static byte battleX;
    public static byte battleY;
    public static byte attackRange;
    public static byte cursorX;
    byte pickedCol;
    byte pickedRow;
    byte cursorIndex;
    boolean dirty;
    public static byte battleMode;
    long randomSeed;
    byte attackStep;
    byte flashOffset;
    boolean levelUp;
    byte hpGain;
    byte maxHpGain;
    byte defenseGain;
    byte strengthGain;
    byte magicGain;
    byte extraGain;
    byte luckGain;
    byte skillGain;
    byte speedGain;
    byte cursor2;
    boolean endTurnRequested;
    boolean menuRequested;
    byte menuCursor;
    byte menuTop;
    byte menuFrame;
    int expGain;
    int scrollOffset;
    boolean enemiesDefeated;
    boolean firstLoad;
    boolean turnSwitched;
    public static int globalCounter;
    int tickCount;
    public static byte pathStep;
    public static Vector movePath;
    public static Vector effects;
    public static String message;
    int infoScroll = 0;
    boolean canAttack;
    byte targetCursor;
    boolean canMove;
    boolean confirmMode;
    byte transitionPhase;
    byte counter;
    boolean autoMode;
    Vector itemList;
    int stepTimer;
    byte optionCursor;
    AnimEffect[] frontEffects;
    AnimEffect[] backEffects;
    public static int gold = 0;
    byte listLimit;
    public static boolean showNotice = false;
    public static boolean battleScenePending = false;
    public static boolean magicPending = false;
    public static byte sceneType;
    String chapterTitle = "";
    String subTitle = "";
    public static byte levelIndex;
    public static String statusText = "";
    public static byte modeIndex;
    public static Image iconImage;
    boolean missionComplete;
    boolean dialogOpen;
    public static boolean paused;

    /**
     * Advances the battle by one tick. Even values of turnCounter run the player side and odd
     * values the enemy side. A side ends its turn only when each of its units is in phase 1 or 13;
     * its survivors are then put back to phase 0 and turnCounter moves on. Indices 0..activeCount
     * are player units and 10..lastUnitIndex enemies. tileMap holds a unit index per tile, or -1
     * when empty, and a unit whose hp hits 0 leaves tileMap and goes to phase 13.
     */
    private void updateBattle() {
        if (units[0].phase == 13) {
            dialogOpen = true;
            chapterTitle = "游戏结束";
        }
        // even turns: the player's units act
        if (turnCounter % 2 == 0) {
            firstLoad = true;
            exitRequested2 = true;
            for (byte b = 0; b <= lastUnitIndex; b++) {
                byte shownPhase = units[b].phase;
                // During the player turn an enemy (index above activeCount) idle in phase 0 is
                // treated as phase 1 here. It can then be picked and inspected like a player unit
                // that has already acted. Only the local copy changes; the enemy's own phase stays
                // 0.
                if (b > activeCount && units[b].phase == 0) {
                    shownPhase = (byte) (units[b].phase + 1);
                }
                switch (shownPhase) {
                    case -6:
                        // Info screens slide. Opening sets transitionPhase to 10 with autoMode
                        // true, and it counts down to 0 before keys are read. Backing out clears
                        // autoMode, it counts back up to 10, and the unit then returns to the menu
                        // on the entry that opened the screen.
                        if (transitionPhase > 0 && autoMode) {
                            transitionPhase = (byte) (transitionPhase - 1);
                        } else if (autoMode == false) {
                            if (transitionPhase < 10) {
                                transitionPhase = (byte) (transitionPhase + 1);
                            } else {
                                counter = 0;
                                confirmMode = true;
                                transitionPhase = 0;
                                autoMode = true;
                                units[b].phase = -4;
                                cursorIndex = 1;
                                dirty = true;
                                canMove = true;
                                scrollOffset = 0;
                            }
                        } else {
                            switch (units[b].action) {
                                case 0:
                                    // canMove picks the page: true shows weapon slots, false item
                                    // slots. The description under cursor2 is shown again on every
                                    // change.
                                    if (keyStates[4] > 0 || keyStates[10] > 0) {
                                        canMove = true;
                                        message = units[activeUnit].weaponSlots[cursor2].item.description;
                                        effects = GameMidlet.showMessage(message, 160, GameCanvas.font);
                                        resetKeys();
                                    }
                                    if (keyStates[5] > 0 || keyStates[12] > 0) {
                                        counter = 0;
                                        confirmMode = true;
                                        canMove = false;
                                        message = units[activeUnit].equipSlots[cursor2].item.description;
                                        effects = GameMidlet.showMessage(message, 160, GameCanvas.font);
                                        resetKeys();
                                    }
                                    // cursor2 wraps over the five slots, 0..4.
                                    if (keyStates[2] > 0 || keyStates[8] > 0) {
                                        if (cursor2 == 0) {
                                            cursor2 = 4;
                                        } else {
                                            cursor2 = (byte) (cursor2 - 1);
                                        }
                                        if (canMove) {
                                            message = units[activeUnit].weaponSlots[cursor2].item.description;
                                        } else {
                                            message = units[activeUnit].equipSlots[cursor2].item.description;
                                        }
                                        effects = GameMidlet.showMessage(message, 160, GameCanvas.font);
                                        resetKeys();
                                    }
                                    if (keyStates[3] > 0 || keyStates[14] > 0) {
                                        if (cursor2 == 4) {
                                            cursor2 = 0;
                                        } else {
                                            cursor2 = (byte) (cursor2 + 1);
                                        }
                                        if (canMove) {
                                            message = units[activeUnit].weaponSlots[cursor2].item.description;
                                        } else {
                                            message = units[activeUnit].equipSlots[cursor2].item.description;
                                        }
                                        effects = GameMidlet.showMessage(message, 160, GameCanvas.font);
                                        resetKeys();
                                    }
                                    if (keyStates[1] > 0) {
                                        autoMode = false;
                                        resetKeys();
                                    }
                                    // confirmMode toggles only on the weapon page, over a
                                    // non-empty slot.
                                    if ((keyStates[16] > 0 || keyStates[17] > 0) && units[activeUnit].weaponSlots[cursor2].item.id != 0 && canMove) {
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
                        if (transitionPhase > 0 && autoMode) {
                            transitionPhase = (byte) (transitionPhase - 1);
                        } else if (autoMode == false) {
                            if (transitionPhase < 10) {
                                transitionPhase = (byte) (transitionPhase + 1);
                            } else {
                                transitionPhase = 0;
                                autoMode = true;
                                units[b].phase = -4;
                                cursorIndex = 0;
                                dirty = true;
                                canMove = true;
                                scrollOffset = 0;
                                units[b].action = 0;
                            }
                        } else {
                            switch (units[b].action) {
                                case 0:
                                    if (keyStates[2] > 0 || keyStates[8] > 0) {
                                        canMove = true;
                                        message = "说明&人物基本属性.";
                                        effects = GameMidlet.showMessage(message, 50, GameCanvas.font);
                                        resetKeys();
                                    }
                                    if (keyStates[3] > 0 || keyStates[14] > 0) {
                                        canMove = false;
                                        message = "说明&人物战斗属性.";
                                        effects = GameMidlet.showMessage(message, 50, GameCanvas.font);
                                        resetKeys();
                                    }
                                    if (keyStates[1] > 0) {
                                        autoMode = false;
                                        resetKeys();
                                    }
                                    if (keyStates[11] > 0 || keyStates[18] > 0 || keyStates[0] > 0) {
                                        units[b].action = 1;
                                        cursor2 = 0;
                                        resetKeys();
                                    }
                                    break;
                                case 1:
                                    // cursor2 wraps over the seven stat entries, 0..6.
                                    if (keyStates[2] > 0 || keyStates[8] > 0) {
                                        if (cursor2 == 0) {
                                            cursor2 = 6;
                                        } else {
                                            cursor2 = (byte) (cursor2 - 1);
                                        }
                                        resetKeys();
                                    }
                                    if (keyStates[3] > 0 || keyStates[14] > 0) {
                                        if (cursor2 == 6) {
                                            cursor2 = 0;
                                        } else {
                                            cursor2 = (byte) (cursor2 + 1);
                                        }
                                        resetKeys();
                                    }
                                    switch (cursor2) {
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
                                    effects = GameMidlet.showMessage(message, 58, GameCanvas.font);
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
                                    effects = GameMidlet.showMessage(message, 50, GameCanvas.font);
                                    infoScroll = 0;
                                    transitionPhase = 10;
                                    autoMode = true;
                                    break;
                                case 1:
                                    canMove = true;
                                    units[b].phase = -6;
                                    units[b].action = 0;
                                    units[b].animStep = 0;
                                    scrollOffset = 0;
                                    if (scrollOffset == 0) {
                                        message = units[activeUnit].weaponSlots[0].item.description;
                                    } else {
                                        message = units[activeUnit].equipSlots[0].item.description;
                                    }
                                    effects = GameMidlet.showMessage(message, 160, GameCanvas.font);
                                    transitionPhase = 10;
                                    infoScroll = 0;
                                    autoMode = true;
                                    cursor2 = 0;
                                    counter = 0;
                                    break;
                                case 2:
                                    // Closing the inspection puts an enemy back to phase 0 and a
                                    // player unit back to phase 1, undoing the mapping made at the
                                    // top of this loop.
                                    if (b > activeCount) {
                                        units[b].phase = 0;
                                    } else {
                                        units[b].phase = 1;
                                    }
                                    activeUnit = -1;
                                    dirty = false;
                                    break;
                                default:
                                    break;
                            }
                            resetKeys();
                        }
                        // The back key returns to phase -3 without ending the inspection.
                        if (keyStates[1] > 0) {
                            units[b].phase = -3;
                            dirty = false;
                            resetKeys();
                        }
                        break;
                    case -3:
                        // While inspecting, confirm opens the menu after an 11-tick delay, and the
                        // back key ends the inspection and frees activeUnit.
                        if (keyStates[18] > 0 || keyStates[11] > 0 || keyStates[0] > 0) {
                            dirty = true;
                            scrollOffset = -11;
                            units[b].phase = -4;
                            cursorIndex = 0;
                            resetKeys();
                        }
                        if (keyStates[1] > 0) {
                            if (b > activeCount) {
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
                        // dialogOpen is set.
                        if (cursorCol == units[b].tileX && selectedIndex == units[b].tileY
                                && (keyStates[18] > 0 || keyStates[11] > 0) && activeUnit == -1 && !missionComplete
                                && !dialogOpen) {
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
            for (byte b = 0; b <= activeCount; b++) {
                switch (units[b].phase) {
                    case 0:
                        // Picking a unit to move also needs state 1. The cursor tile is kept in
                        // pickedCol and pickedRow.
                        if (cursorCol == units[b].tileX && selectedIndex == units[b].tileY
                                && (keyStates[18] > 0 || keyStates[11] > 0) && activeUnit == -1 && !missionComplete
                                && !dialogOpen && state == 1) {
                            units[b].phase = 2;
                            activeUnit = b;
                            markReachable(activeUnit);
                            resetKeys();
                            pickedCol = cursorCol;
                            pickedRow = selectedIndex;
                        }
                        break;
                    case 2:
                        if (keyStates[1] > 0) {
                            if (movePath != null) {
                                movePath.removeAllElements();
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
                        // empty (tileMap below 0) or the unit's own tile, so a unit can act
                        // without moving.
                        if (reachable[cursorCol][selectedIndex] == 1 && (tileMap[cursorCol][selectedIndex] < 0
                                || units[b].tileX == cursorCol && units[b].tileY == selectedIndex)) {
                            units[b].phase = 3;
                            // Copy the unit's index to the destination before clearing the origin.
                            // When the unit stays on its own tile both cells are the same, and
                            // clearing the origin would erase the unit from tileMap.
                            tileMap[cursorCol][selectedIndex] = tileMap[units[b].tileX][units[b].tileY];
                            if (units[b].tileX != cursorCol || units[b].tileY != selectedIndex) {
                                tileMap[units[b].tileX][units[b].tileY] = -1;
                            }
                            // attackRange and cursorX keep the start tile. The move can then be
                            // undone from the action menu, and the walk below can work out which
                            // tile was just left. battleX and battleY hold the one tile step in
                            // progress.
                            battleY = 0;
                            battleX = 0;
                            attackRange = units[b].tileX;
                            cursorX = units[b].tileY;
                            units[b].tileX = cursorCol;
                            units[b].tileY = selectedIndex;
                            units[b].stepXMinus = 0;
                            units[b].stepYPlus = 0;
                            units[b].stepXPlus = 0;
                            units[b].stepYMinus = 0;
                            units[b].offsetY = 0;
                            units[b].offsetX = 0;
                            pathStep = 0;
                        }
                        resetKeys();
                        break;
                    case 3:
                        // walk the stored path one tile at a time
                        if (battleX == 0 && battleY == 0) {
                            // A new step is read only after the previous one finished, with
                            // battleX and battleY both zero. Path codes: 0 is one tile in -x, 1 is
                            // +y, 2 is +x and 3 is -y. When the unit did not change tile, or the
                            // path is used up, the walk ends.
                            if (pathStep < movePath.size() && (units[b].tileX != attackRange || units[b].tileY != cursorX)) {
                                switch (Integer.parseInt(movePath.elementAt(pathStep).toString())) {
                                    case 0:
                                        battleX--;
                                        break;
                                    case 1:
                                        battleY++;
                                        break;
                                    case 2:
                                        battleX++;
                                        break;
                                    case 3:
                                        battleY--;
                                        break;
                                    default:
                                        break;
                                }
                                pathStep++;
                            } else {
                                // Arrived. The action menu (phase 4) opens after an 11-tick delay.
                                // The cursor starts on entry 0 only when checkAttackTargets left
                                // canAttack set.
                                units[b].phase = 4;
                                dirty = true;
                                scrollOffset = -11;
                                checkAttackTargets(b);
                                if (canAttack) {
                                    cursorIndex = 0;
                                } else {
                                    cursorIndex = 1;
                                }
                            }
                        }
                        // Each tile takes 4 ticks of 6 pixels, 24 pixels per tile. Only one axis
                        // moves per tick, and that direction's step counter is reset once the tile
                        // is done.
                        if (battleX > 0) {
                            if (units[b].stepXPlus < 4) {
                                units[b].offsetX += 6;
                                units[b].stepXPlus++;
                                break;
                            }
                            units[b].stepXPlus = 0;
                            battleX--;
                            // offsetX is now a multiple of 24, so offsetX / 24 tiles have been
                            // crossed, and minus one gives the tile just left. Moving right from
                            // column 5: after one tile offsetX is 24 and column 5 is marked; after
                            // two it is 48 and column 6 is marked.
                            blockGrid[attackRange + units[b].offsetX / 24 - 1][cursorX + units[b].offsetY / 24] = 7;
                            break;
                        }
                        if (battleY > 0) {
                            if (units[b].stepYPlus < 4) {
                                units[b].offsetY += 6;
                                units[b].stepYPlus++;
                                break;
                            }
                            units[b].stepYPlus = 0;
                            battleY--;
                            blockGrid[attackRange + units[b].offsetX / 24][cursorX + units[b].offsetY / 24 - 1] = 7;
                            break;
                        }
                        if (battleX < 0) {
                            if (units[b].stepXMinus < 4) {
                                units[b].offsetX -= 6;
                                units[b].stepXMinus++;
                                break;
                            }
                            units[b].stepXMinus = 0;
                            battleX++;
                            // Leftward the offset is negative. After one tile offsetX is -24, -24
                            // / 24 is -1, and 5 - 1 + 1 = 5 marks the tile just left.
                            blockGrid[attackRange + units[b].offsetX / 24 + 1][cursorX + units[b].offsetY / 24] = 7;
                            break;
                        }
                        if (battleY < 0) {
                            if (units[b].stepYMinus < 4) {
                                units[b].offsetY -= 6;
                                units[b].stepYMinus++;
                                break;
                            }
                            units[b].stepYMinus = 0;
                            battleY++;
                            blockGrid[attackRange + units[b].offsetX / 24][cursorX + units[b].offsetY / 24 + 1] = 7;
                        }
                        break;
                    case 4:
                        if (scrollOffset < 0) {
                            scrollOffset++;
                            break;
                        }
                        // The back key undoes the move. The unit returns to its start tile in
                        // tileMap and in its own fields, the reachable marks are rebuilt, and
                        // phase 2 lets the player pick again.
                        if (keyStates[1] > 0) {
                            units[b].phase = 2;
                            if (attackRange != units[b].tileX || cursorX != units[b].tileY) {
                                tileMap[attackRange][cursorX] = tileMap[units[b].tileX][units[b].tileY];
                                tileMap[units[b].tileX][units[b].tileY] = -1;
                            }
                            units[b].tileX = attackRange;
                            units[b].tileY = cursorX;
                            markReachable(activeUnit);
                            dirty = false;
                            scrollOffset = 0;
                            resetKeys();
                        }
                        if (keyStates[8] > 0 || keyStates[2] > 0) {
                            // Entry 0 is skipped when nothing can be attacked. Moving back from 1
                            // then wraps to 5, and moving forward from 5 lands on 1. Entries: 0
                            // opens targeting (phase 5), 1 status, 2 items, 3 and 4 change state,
                            // 5 finishes the unit.
                            if (cursorIndex != 0 && (canAttack || cursorIndex != 1)) {
                                cursorIndex--;
                            } else {
                                cursorIndex = 5;
                            }
                            resetKeys();
                        }
                        if (keyStates[14] > 0 || keyStates[3] > 0) {
                            if (cursorIndex == 5) {
                                if (canAttack) {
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
                                units[b].targetX = units[b].tileX;
                                units[b].targetY = units[b].tileY;
                                dirty = false;
                                targetCursor = 0;
                                break;
                            case 1:
                                canMove = true;
                                units[b].phase = 6;
                                units[b].animStep = 0;
                                units[b].action = 0;
                                scrollOffset = 0;
                                if (scrollOffset == 0) {
                                    message = "说明&人物基本属性.";
                                } else {
                                    message = "说明&人物战斗属性.";
                                }
                                effects = GameMidlet.showMessage(message, 58, GameCanvas.font);
                                infoScroll = 0;
                                transitionPhase = 10;
                                autoMode = true;
                                break;
                            case 2:
                                canMove = true;
                                units[b].phase = 7;
                                units[b].action = 0;
                                units[b].animStep = 0;
                                scrollOffset = 0;
                                if (scrollOffset == 0) {
                                    message = units[activeUnit].weaponSlots[0].item.description;
                                } else {
                                    message = units[activeUnit].equipSlots[0].item.description;
                                }
                                effects = GameMidlet.showMessage(message, 160, GameCanvas.font);
                                transitionPhase = 10;
                                infoScroll = 0;
                                autoMode = true;
                                cursor2 = 0;
                                counter = 0;
                                break;
                            case 3:
                                listLimit = 16;
                                optionCursor = 0;
                                cursor2 = 0;
                                canMove = true;
                                state = 5;
                                break;
                            case 4:
                                openItemMenu(b);
                                optionCursor = 0;
                                cursor2 = 0;
                                canMove = true;
                                state = 6;
                                break;
                            // Finishing without acting clears the path and marks the unit done
                            // (phase 1).
                            case 5:
                                if (movePath != null) {
                                    movePath.removeAllElements();
                                }
                                dirty = false;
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
                        // Backing out to the menu is refused while the action is 1, 3, 6, 7, 8, 9
                        // or 11, or while battleScenePending is set. These cover the combat round,
                        // resolution, experience, level-up and heal steps, so once an attack is
                        // confirmed it runs to the end.
                        if (keyStates[1] > 0 && units[b].action != 1 && units[b].action != 3 && units[b].action != 7
                                && units[b].action != 6 && units[b].action != 8 && !battleScenePending
                                && units[b].action != 9 && units[b].action != 11) {
                            units[b].phase = 4;
                            if (canAttack) {
                                cursorIndex = 0;
                            } else {
                                cursorIndex = 1;
                            }
                            dirty = true;
                            scrollOffset = -11;
                            resetKeys();
                        }
                        // A confirm needs a tile marked 1 in reachable. Most units need an enemy
                        // index there (above activeCount). Job 6 instead needs an index of
                        // activeCount or less, and heals (action 9) rather than fights.
                        if ((keyStates[18] > 0 || keyStates[11] > 0) && tileMap[cursorCol][selectedIndex] > activeCount
                                && reachable[cursorCol][selectedIndex] == 1 && units[b].job != 6
                                || units[b].job == 6 && (keyStates[18] > 0 || keyStates[11] > 0)
                                && tileMap[cursorCol][selectedIndex] <= activeCount
                                && reachable[cursorCol][selectedIndex] == 1) {
                            switch (units[b].action) {
                                case 0:
                                    units[b].targetX = cursorCol;
                                    units[b].targetY = selectedIndex;
                                    // Attacker and defender record each other's tile before
                                    // prepareCombat, so either side can find the other through
                                    // tileMap later.
                                    units[tileMap[units[b].targetX][units[b].targetY]].targetX = units[b].tileX;
                                    units[tileMap[units[b].targetX][units[b].targetY]].targetY = units[b].tileY;
                                    prepareCombat(b, tileMap[units[b].targetX][units[b].targetY]);
                                    // battleMode 0 plays the fight on the map (action 1) and holds
                                    // the defender in phase 14. Any other mode only raises
                                    // battleScenePending once.
                                    if (units[b].job == 6) {
                                        units[b].action = 9;
                                        units[b].animStep = 0;
                                    } else if (battleMode == 0) {
                                        units[b].action = 1;
                                        units[b].combatState = 0;
                                        units[tileMap[units[b].targetX][units[b].targetY]].combatState = 0;
                                        units[tileMap[units[b].targetX][units[b].targetY]].phase = 14;
                                    } else if (!battleScenePending) {
                                        battleScenePending = true;
                                    }
                                    attackStep = 0;
                                    units[b].targetX = units[tileMap[cursorCol][selectedIndex]].tileX;
                                    units[b].targetY = units[tileMap[cursorCol][selectedIndex]].tileY;
                                    units[b].animStep = 0;
                                    if (movePath != null) {
                                        movePath.removeAllElements();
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
                                    playCombatRound(tileMap[units[b].tileX][units[b].tileY],
                                            tileMap[units[b].targetX][units[b].targetY], true);
                                    break;
                                }
                                if (units[b].tileX != units[b].targetX || units[b].tileY != units[b].targetY) {
                                    scrollCamera(units[b].tileX, units[b].tileY, cursorCol, selectedIndex, (byte) 20);
                                }
                                units[b].action = 3;
                                units[b].animStep = 0;
                                break;
                            case 3:
                                // Resolution waits until moveRight, moveDown, moveLeft and moveUp
                                // are all zero.
                                if (moveRight == 0 && moveDown == 0 && moveLeft == 0 && moveUp == 0) {
                                    defaultSlotState = 0;
                                    // Keep the target's index before its tile can be set to -1
                                    // below. The loot step (action 10) still reads the defeated
                                    // unit's hp and first weapon through defaultSlotState after it
                                    // has left tileMap.
                                    defaultSlotState = tileMap[units[b].targetX][units[b].targetY];
                                    if (units[tileMap[units[b].targetX][units[b].targetY]].hp == 0 && units[b].hp != 0) {
                                        units[tileMap[units[b].targetX][units[b].targetY]].phase = 13;
                                        // Kill reward is 50 plus half the level-score gap, held to
                                        // 20..100. Target score 30 against own 10 gives 50 + 10 =
                                        // 60. Own 100 against target 0 gives 0, which is raised to
                                        // 20. Integer division truncates, so a gap of -3 counts as
                                        // -1.
                                        expGain = 50 + (units[tileMap[units[b].targetX][units[b].targetY]].levelScore()
                                                - units[b].levelScore()) / 2;
                                        if (expGain < 20) {
                                            expGain = 20;
                                        } else if (expGain > 100) {
                                            expGain = 100;
                                        }
                                        tileMap[units[b].targetX][units[b].targetY] = -1;
                                    } else {
                                        // Without a kill the reward is 20 minus half the unit's
                                        // level, with no floor. Level 10 gives 15 and level 40
                                        // gives 0. From level 42 up the value is negative, which
                                        // the hand-out step treats as nothing to give.
                                        expGain = 20 - units[b].level / 2;
                                    }
                                    // An attacker that died leaves tileMap and frees activeUnit. A
                                    // survivor goes on to the experience step.
                                    if (units[b].hp == 0) {
                                        tileMap[units[b].tileX][units[b].tileY] = -1;
                                        units[b].phase = 13;
                                        activeUnit = -1;
                                    } else {
                                        units[b].action = 7;
                                    }
                                    units[b].animStep = 0;
                                    // A defender still on the map (index 10 or more) is released
                                    // from phase 14 to phase 0. A defeated one was already cleared
                                    // to -1 above and is skipped.
                                    if (battleMode == 0 && tileMap[units[b].targetX][units[b].targetY] >= 10) {
                                        units[tileMap[units[b].targetX][units[b].targetY]].phase = 0;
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
                                    // % and * bind tighter than ^. So for non-negative animFrame
                                    // this is -1 ^ 0 = -1 on even frames and -1 ^ 5 = -6 on odd
                                    // ones, alternating once the charge passes step 8.
                                    flashOffset = (byte) (0xffffffff ^ animFrame % 2 * 5);
                                }
                                if (animFrame % 2 == 0) {
                                    if (units[b].animStep < 15) {
                                        units[b].animStep++;
                                    } else {
                                        flashOffset = 0;
                                        startEffect((byte) 1, b, tileMap[units[b].targetX][units[b].targetY]);
                                        units[b].action = 2;
                                        units[b].animStep = 0;
                                    }
                                }
                                break;
                            case 6:
                                if (units[b].combatState != -1) {
                                    playCombatRound(tileMap[units[b].tileX][units[b].tileY],
                                            tileMap[units[b].targetX][units[b].targetY], true);
                                    break;
                                }
                                if (!magicPending) {
                                    magicPending = true;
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
                                    // the stats raised at frame 11. animStep then counts to 40 and
                                    // shows the raised stats from step 4, and the loot step
                                    // follows.
                                    if (units[b].effectFrame < 22) {
                                        if (units[b].effectFrame == 11) {
                                            applyLevelUp(b);
                                        }
                                        units[b].effectFrame++;
                                    } else if (units[b].animStep < 40) {
                                        units[b].animStep++;
                                        if (units[b].animStep >= 4) {
                                            showLevelUpStat(b, units[b].animStep);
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
                                        direction = 0;
                                    }
                                    if (units[b].animStep < 25) {
                                        units[b].animStep++;
                                    }
                                    if (units[b].animStep == 18) {
                                        // Heal amount is magic + level / 2 + the first weapon's
                                        // healPower, cut so hp never passes maxHp. Magic 8, level
                                        // 6 and healPower 10 give 21, but a target at 30/40 gets
                                        // 10. The amount is kept in direction for the message at
                                        // step 19.
                                        direction = (byte) (units[b].magic + units[b].level / 2
                                                + units[b].weaponSlots[0].item.healPower);
                                        if (units[tileMap[units[b].targetX][units[b].targetY]].hp + direction
                                                >= units[tileMap[units[b].targetX][units[b].targetY]].maxHp) {
                                            direction = (byte) (units[tileMap[units[b].targetX][units[b].targetY]].maxHp
                                                    - units[tileMap[units[b].targetX][units[b].targetY]].hp);
                                        }
                                    }
                                    if (units[b].animStep == 19) {
                                        message = units[tileMap[units[b].targetX][units[b].targetY]].name
                                                + " 生命恢复 " + direction;
                                    }
                                    if (units[b].animStep == 24) {
                                        startEffect((byte) 3, b, tileMap[units[b].targetX][units[b].targetY]);
                                    }
                                }
                                break;
                            case 10:
                                // loot from a defeated enemy
                                if (units[b].effectFrame != 10) {
                                    // Loot needs the target's hp to be 0 or less and the acting
                                    // unit not to be job 6. Otherwise, and on an empty roll, the
                                    // unit ends its action in phase 1 and frees activeUnit.
                                    if (units[defaultSlotState].hp <= 0 && units[b].job != 6) {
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
                                            message = units[defaultSlotState].weaponSlots[0].item.name;
                                            // Slots are kept packed toward slot 0, because
                                            // removals shift the rest up and clear slot 4. An
                                            // empty last slot therefore means a free slot, and the
                                            // loop fills the first empty one. A full bag falls
                                            // back to storeInWarehouse; if that returns false the
                                            // drop is lost and the message says so.
                                            if (units[b].weaponSlots[4].item.id == 0) {
                                                message = "获得 " + message;
                                                for (byte slot = 0; slot <= 4; slot++) {
                                                    if (units[b].weaponSlots[slot].item.id == 0) {
                                                        units[b].weaponSlots[slot].set(units[b].job, slot,
                                                                units[defaultSlotState].weaponSlots[0].item.id);
                                                        break;
                                                    }
                                                }
                                            } else if (storeInWarehouse(true, units[defaultSlotState].weaponSlots[0].item.id)) {
                                                message = "获得 " + message + " 放入仓库";
                                            } else {
                                                message = "无法获得 " + message;
                                            }
                                            units[b].effectFrame = 10;
                                        } else if (roll < 40) {
                                            // A second roll picks the gem: below 10 gives id 33,
                                            // 10-29 gives id 32, anything else keeps id 31. This
                                            // roll also replaces randomSeed.
                                            byte gemRoll = (byte) (Math.abs(new Random(randomSeed).nextInt()) % 100);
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
                                            if (units[b].equipSlots[4].item.id == 0) {
                                                message = "获得 " + message;
                                                for (byte slot = 0; slot <= 4; slot++) {
                                                    if (units[b].equipSlots[slot].item.id == 0) {
                                                        units[b].equipSlots[slot].set(units[b].job, slot, (byte) gemId);
                                                        break;
                                                    }
                                                }
                                            } else if (storeInWarehouse(false, (byte) gemId)) {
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
                        if (transitionPhase > 0 && autoMode) {
                            transitionPhase--;
                            break;
                        }
                        if (!autoMode) {
                            if (transitionPhase < 10) {
                                transitionPhase++;
                                break;
                            }
                            transitionPhase = 0;
                            autoMode = true;
                            units[b].phase = 4;
                            if (canAttack) {
                                cursorIndex = 0;
                            } else {
                                cursorIndex = 1;
                            }
                            dirty = true;
                            canMove = true;
                            scrollOffset = 0;
                            break;
                        }
                        switch (units[b].action) {
                            case 0:
                                if (keyStates[2] > 0 || keyStates[8] > 0) {
                                    canMove = true;
                                    message = "说明&人物基本属性.";
                                    effects = GameMidlet.showMessage(message, 58, GameCanvas.font);
                                    resetKeys();
                                }
                                if (keyStates[3] > 0 || keyStates[14] > 0) {
                                    canMove = false;
                                    message = "说明&人物战斗属性.";
                                    effects = GameMidlet.showMessage(message, 58, GameCanvas.font);
                                    resetKeys();
                                }
                                if (keyStates[1] > 0) {
                                    autoMode = false;
                                    resetKeys();
                                }
                                if (keyStates[11] <= 0 && keyStates[18] <= 0 && keyStates[0] <= 0) {
                                    break;
                                }
                                units[b].action = 1;
                                cursor2 = 0;
                                resetKeys();
                                break;
                            case 1:
                                if (keyStates[2] > 0 || keyStates[8] > 0) {
                                    if (cursor2 == 0) {
                                        cursor2 = 6;
                                    } else {
                                        cursor2--;
                                    }
                                    resetKeys();
                                }
                                if (keyStates[3] > 0 || keyStates[14] > 0) {
                                    if (cursor2 == 6) {
                                        cursor2 = 0;
                                    } else {
                                        cursor2++;
                                    }
                                    resetKeys();
                                }
                                switch (cursor2) {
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
                                effects = GameMidlet.showMessage(message, 58, GameCanvas.font);
                                break;
                            default:
                                break;
                        }
                        break;
                    case 7:
                        if (transitionPhase > 0 && autoMode) {
                            transitionPhase--;
                            break;
                        }
                        if (!autoMode) {
                            if (transitionPhase < 10) {
                                transitionPhase++;
                                break;
                            }
                            counter = 0;
                            confirmMode = true;
                            transitionPhase = 0;
                            autoMode = true;
                            units[b].phase = 4;
                            cursorIndex = 2;
                            dirty = true;
                            canMove = true;
                            scrollOffset = 0;
                            break;
                        }
                        // While a discard or storage notice is shown, the item screen takes no
                        // input.
                        if (!showNotice) {
                            switch (units[b].action) {
                                case 0:
                                    if (keyStates[4] > 0 || keyStates[10] > 0) {
                                        canMove = true;
                                        message = units[activeUnit].weaponSlots[cursor2].item.description;
                                        effects = GameMidlet.showMessage(message, 160, GameCanvas.font);
                                        resetKeys();
                                    }
                                    if (keyStates[5] > 0 || keyStates[12] > 0) {
                                        counter = 0;
                                        confirmMode = true;
                                        canMove = false;
                                        message = units[activeUnit].equipSlots[cursor2].item.description;
                                        effects = GameMidlet.showMessage(message, 160, GameCanvas.font);
                                        resetKeys();
                                    }
                                    if (keyStates[2] > 0 || keyStates[8] > 0) {
                                        if (cursor2 == 0) {
                                            cursor2 = 4;
                                        } else {
                                            cursor2--;
                                        }
                                        if (canMove) {
                                            message = units[activeUnit].weaponSlots[cursor2].item.description;
                                        } else {
                                            message = units[activeUnit].equipSlots[cursor2].item.description;
                                        }
                                        effects = GameMidlet.showMessage(message, 160, GameCanvas.font);
                                        resetKeys();
                                    }
                                    if (keyStates[3] > 0 || keyStates[14] > 0) {
                                        if (cursor2 == 4) {
                                            cursor2 = 0;
                                        } else {
                                            cursor2++;
                                        }
                                        if (canMove) {
                                            message = units[activeUnit].weaponSlots[cursor2].item.description;
                                        } else {
                                            message = units[activeUnit].equipSlots[cursor2].item.description;
                                        }
                                        effects = GameMidlet.showMessage(message, 160, GameCanvas.font);
                                        resetKeys();
                                    }
                                    if (keyStates[1] > 0) {
                                        // Leaving the item screen calls refreshEquipment before
                                        // the slide-out starts.
                                        refreshEquipment(b);
                                        autoMode = false;
                                        resetKeys();
                                    }
                                    if (keyStates[11] > 0 || keyStates[18] > 0 || keyStates[0] > 0) {
                                        // Only weapon ids 1..21 on the weapon page (canMove true)
                                        // and item ids 22..33 on the item page open the option
                                        // list. Empty slots (id 0) are ignored.
                                        if (canMove && units[b].weaponSlots[cursor2].item.id > 0
                                                && units[b].weaponSlots[cursor2].item.id < 22
                                                || !canMove && units[b].equipSlots[cursor2].item.id > 21
                                                && units[b].equipSlots[cursor2].item.id < 34) {
                                            units[b].action = 1;
                                            optionCursor = 0;
                                        }
                                        resetKeys();
                                    }
                                    if (keyStates[16] <= 0 && keyStates[17] <= 0
                                            || units[activeUnit].weaponSlots[cursor2].item.id == 0 || !canMove) {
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
                                        if (optionCursor == 0) {
                                            optionCursor = 3;
                                        } else {
                                            optionCursor--;
                                        }
                                        resetKeys();
                                    }
                                    if (keyStates[5] > 0 || keyStates[12] > 0) {
                                        if (optionCursor == 3) {
                                            optionCursor = 0;
                                        } else {
                                            optionCursor++;
                                        }
                                        resetKeys();
                                    }
                                    if (keyStates[11] <= 0 && keyStates[18] <= 0 && keyStates[0] <= 0) {
                                        break;
                                    }
                                    int slotIndex = 0;
                                    if (canMove) {
                                        if (units[b].weaponSlots[cursor2].item.id > 0
                                                && units[b].weaponSlots[cursor2].item.id < 22) {
                                            switch (optionCursor) {
                                                case 0:
                                                    // equip: swap the chosen weapon into the first slot
                                                    if (cursor2 != 0 && units[b].weaponSlots[cursor2].item.kind != 2
                                                            && units[b].weaponSlots[cursor2].item.kind != 0) {
                                                        byte oldWeapon = units[b].weaponSlots[0].item.id;
                                                        units[b].weaponSlots[0].set(units[b].job, (byte) 0,
                                                                units[b].weaponSlots[cursor2].item.id);
                                                        units[b].weaponSlots[cursor2].set(units[b].job, cursor2, oldWeapon);
                                                        units[b].action = 0;
                                                    }
                                                    break;
                                                case 1:
                                                    // Slot 0 cannot be discarded. Later slots shift up
                                                    // one place and slot 4 is cleared, keeping the list
                                                    // packed toward slot 0.
                                                    if (cursor2 != 0) {
                                                        message = units[b].weaponSlots[cursor2].item.name + " 已丢弃";
                                                        for (int slot = cursor2 + 1; slot <= 4; slot++) {
                                                            units[b].weaponSlots[slot - 1].set(units[b].job,
                                                                    (byte) (slot - 1), units[b].weaponSlots[slot].item.id);
                                                        }
                                                        units[b].weaponSlots[4].clear();
                                                        units[b].action = 0;
                                                        showNotice = true;
                                                        effects = GameMidlet.showMessage("无武器或道具", 160,
                                                                GameCanvas.font);
                                                    }
                                                    break;
                                                case 2:
                                                    // Kind 0 weapons cannot be stored. When
                                                    // storeInWarehouse returns false, the storage-full
                                                    // message is shown and the weapon stays in its slot.
                                                    if (units[b].weaponSlots[cursor2].item.kind != 0) {
                                                        if (storeInWarehouse(true, units[b].weaponSlots[cursor2].item.id)) {
                                                            showNotice = true;
                                                            message = units[b].weaponSlots[cursor2].item.name + " 已放入仓库";
                                                            if (cursor2 != 0) {
                                                                for (int slot = cursor2 + 1; slot <= 4; slot++) {
                                                                    units[b].weaponSlots[slot - 1].set(units[b].job,
                                                                            (byte) (slot - 1),
                                                                            units[b].weaponSlots[slot].item.id);
                                                                }
                                                                units[b].weaponSlots[4].clear();
                                                                units[b].action = 0;
                                                                effects = GameMidlet.showMessage("无武器或道具", 160,
                                                                        GameCanvas.font);
                                                            }
                                                            break;
                                                        }
                                                        showNotice = true;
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
                                    } else if (units[b].equipSlots[cursor2].item.id > 21
                                            && units[b].equipSlots[cursor2].item.id < 34) {
                                        switch (optionCursor) {
                                            case 0:
                                                // use the item: work out which stat it raises
                                                if (units[b].equipSlots[cursor2].item.id < 31) {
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
                                                    if (units[b].hp + units[b].equipSlots[cursor2].item.hpRestore > units[b].maxHp) {
                                                        hpGain = (byte) (units[b].maxHp - units[b].hp);
                                                    } else {
                                                        hpGain = units[b].equipSlots[cursor2].item.hpRestore;
                                                    }
                                                    // A stat bonus counts only while the result stays
                                                    // below 30, or below 80 for maxHp; otherwise that
                                                    // gain stays 0. Strength 25 + 3 = 28 is allowed, 27
                                                    // + 3 = 30 is not.
                                                    if (units[b].strength + units[b].equipSlots[cursor2].item.strengthBonus < 30
                                                            && units[b].equipSlots[cursor2].item.strengthBonus > 0) {
                                                        strengthGain = units[b].equipSlots[cursor2].item.strengthBonus;
                                                    }
                                                    if (units[b].maxHp + units[b].equipSlots[cursor2].item.maxHpBonus < 80
                                                            && units[b].equipSlots[cursor2].item.maxHpBonus > 0) {
                                                        maxHpGain = units[b].equipSlots[cursor2].item.maxHpBonus;
                                                    }
                                                    if (units[b].magic + units[b].equipSlots[cursor2].item.magicBonus < 30
                                                            && units[b].equipSlots[cursor2].item.magicBonus > 0) {
                                                        magicGain = units[b].equipSlots[cursor2].item.magicBonus;
                                                    }
                                                    if (units[b].skill + units[b].equipSlots[cursor2].item.skillBonus < 30
                                                            && units[b].equipSlots[cursor2].item.skillBonus > 0) {
                                                        skillGain = units[b].equipSlots[cursor2].item.skillBonus;
                                                    }
                                                    if (units[b].speed + units[b].equipSlots[cursor2].item.speedBonus < 30
                                                            && units[b].equipSlots[cursor2].item.speedBonus > 0) {
                                                        speedGain = units[b].equipSlots[cursor2].item.speedBonus;
                                                    }
                                                    if (units[b].defense + units[b].equipSlots[cursor2].item.defenseBonus < 30
                                                            && units[b].equipSlots[cursor2].item.defenseBonus > 0) {
                                                        defenseGain = units[b].equipSlots[cursor2].item.defenseBonus;
                                                    }
                                                    if (units[b].luck + units[b].equipSlots[cursor2].item.luckBonus < 30
                                                            && units[b].equipSlots[cursor2].item.luckBonus > 0) {
                                                        luckGain = units[b].equipSlots[cursor2].item.luckBonus;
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
                                                    for (int slot = cursor2 + 1; slot <= 4; slot++) {
                                                        units[b].equipSlots[slot - 1].set(units[b].job, (byte) (slot - 1),
                                                                units[b].equipSlots[slot].item.id);
                                                    }
                                                    units[b].equipSlots[4].clear();
                                                    units[b].action = 0;
                                                    counter = 0;
                                                    confirmMode = true;
                                                    transitionPhase = 0;
                                                    autoMode = true;
                                                    cursorIndex = 2;
                                                    dirty = true;
                                                    canMove = true;
                                                    scrollOffset = 0;
                                                    if (movePath != null) {
                                                        movePath.removeAllElements();
                                                    }
                                                    dirty = false;
                                                    units[b].phase = 15;
                                                    units[b].effectFrame = 0;
                                                    message = "";
                                                }
                                                break;
                                            // Discarding clears the chosen slot first, then shifts
                                            // the later items up over it.
                                            case 1:
                                                message = units[b].equipSlots[cursor2].item.name + " 已丢弃";
                                                units[b].equipSlots[cursor2].clear();
                                                for (int slot = cursor2 + 1; slot <= 4; slot++) {
                                                    units[b].equipSlots[slot - 1].set(units[b].job, (byte) (slot - 1),
                                                            units[b].equipSlots[slot].item.id);
                                                }
                                                units[b].equipSlots[4].clear();
                                                units[b].action = 0;
                                                showNotice = true;
                                                effects = GameMidlet.showMessage("无武器或道具", 160, GameCanvas.font);
                                                break;
                                            case 2:
                                                // When storeInWarehouse returns false, the
                                                // storage-full message is shown and the item stays
                                                // in its slot.
                                                if (storeInWarehouse(false, units[b].equipSlots[cursor2].item.id)) {
                                                    showNotice = true;
                                                    message = units[b].equipSlots[cursor2].item.name + " 已放入仓库";
                                                    units[b].equipSlots[cursor2].clear();
                                                    for (int slot = cursor2 + 1; slot <= 4; slot++) {
                                                        units[b].equipSlots[slot - 1].set(units[b].job, (byte) (slot - 1),
                                                                units[b].equipSlots[slot].item.id);
                                                    }
                                                    units[b].equipSlots[4].clear();
                                                    effects = GameMidlet.showMessage("无武器或道具", 160, GameCanvas.font);
                                                    units[b].action = 0;
                                                    break;
                                                }
                                                showNotice = true;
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
                        // Gains are applied at effectFrame 12. Only the first non-zero one in the
                        // order hp, max hp, defense, strength, magic, luck, skill, speed takes
                        // effect and sets the message. hp is still capped at maxHp.
                        if (units[b].effectFrame == 12) {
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
                    dialogOpen = true;
                    chapterTitle = "游戏结束";
                    exitRequested2 = false;
                }
                // Any player unit not in phase 1 or 13 holds the turn open. While endTurnRequested
                // is set, unfinished units no longer hold it.
                if (units[b].phase != 1 && !endTurnRequested && units[b].phase != 13) {
                    exitRequested2 = false;
                }
                // With no unit active and all four move counters zero, key 0 or a confirm on an
                // empty tile opens the game menu. The badge image reference is dropped and a
                // garbage collection requested before it appears.
                if (activeUnit == -1
                        && (keyStates[0] > 0 || tileMap[cursorCol][selectedIndex] == -1
                        && (keyStates[18] > 0 || keyStates[11] > 0))
                        && state == 1 && !missionComplete && !dialogOpen && moveRight == 0 && moveDown == 0
                        && moveLeft == 0 && moveUp == 0) {
                    menuRequested = true;
                    badge = null;
                    System.gc();
                    menuCursor = 0;
                    menuTop = 0;
                    menuFrame = 0;
                    resetKeys();
                }
            }
            // Provisional. The enemy loop below clears missionComplete if any enemy is not in
            // phase 13. With no enemies (lastUnitIndex below 10) it stays set.
            if (activeUnit == -1 && state == 1 && !dialogOpen) {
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
                                    startEffect((byte) 0, b, tileMap[units[b].targetX][units[b].targetY]);
                                    units[b].action = 2;
                                    units[b].animStep = 0;
                                }
                                continue;
                            case 3:
                                activeUnit = -1;
                                if (units[b].hp == 0) {
                                    tileMap[units[b].tileX][units[b].tileY] = -1;
                                    units[b].phase = 13;
                                } else {
                                    units[b].phase = 1;
                                }
                                units[b].animStep = 0;
                                units[tileMap[units[b].targetX][units[b].targetY]].phase = 0;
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
                                    flashOffset = (byte) (0xffffffff ^ animFrame % 2 * 5);
                                }
                                if (animFrame % 3 == 0) {
                                    if (units[b].animStep < 15) {
                                        units[b].animStep++;
                                        continue;
                                    }
                                    flashOffset = 0;
                                    startEffect((byte) 1, b, tileMap[units[b].targetX][units[b].targetY]);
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
            if (exitRequested2) {
                if (GameMidlet.soundEnabled) {
                    GameCanvas.soundPlayer.load((byte) 2);
                    GameCanvas.soundPlayer.play((byte) 2);
                    GameCanvas.soundPlayer.load((byte) -1);
                }
                endTurnRequested = false;
                firstLoad = false;
                // Units in phase 13 are left as they are, so dead units stay off the board.
                for (byte b = 0; b <= activeCount; b++) {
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
                    scrollCamera(units[target].tileX, units[target].tileY, cursorCol, selectedIndex, (byte) 20);
                }
                turnCounter++;
                return;
            }
        } else if (turnCounter % 2 == 1 && !turnSwitched) {
            // odd turns: the enemy units act
            exitRequested2 = true;
            enemiesDefeated = true;
            // Enemies act one at a time in index order. Phase 0 takes control only when activeUnit
            // is -1 and all four move counters are zero.
            for (byte b = 10; b <= lastUnitIndex; b++) {
                switch (units[b].phase) {
                    case -2:
                        // Phase -2 waits for the move counters to clear, then marks the attack
                        // range and goes on to phase 2.
                        if (moveRight == 0 && moveUp == 0 && moveLeft == 0 && moveDown == 0) {
                            if (findTargetInRange(b, 5)) {
                                markAttackRange(activeUnit);
                            }
                            // If marking the range started a move, the unit waits the full 8 ticks
                            // in phase 2 (effectFrame 0); otherwise it starts at 2 and waits 6.
                            if (moveRight == 0 && moveUp == 0 && moveDown == 0 && moveLeft == 0) {
                                units[b].effectFrame = 2;
                            } else {
                                units[b].effectFrame = 0;
                            }
                            units[b].phase = 2;
                            pickedRow = 0;
                            pickedCol = 0;
                        }
                        break;
                    case 0:
                        if (activeUnit == -1 && moveRight == 0 && moveUp == 0 && moveLeft == 0 && moveDown == 0) {
                            activeUnit = b;
                            // An enemy with nothing within range 5 ends its turn at once (phase
                            // 1).
                            if (findTargetInRange(b, 5)) {
                                markReachable(activeUnit);
                                if (units[b].tileX != cursorCol || units[b].tileY != selectedIndex) {
                                    scrollCamera(units[b].tileX, units[b].tileY, cursorCol, selectedIndex, (byte) 20);
                                }
                                units[b].phase = -2;
                                break;
                            }
                            units[b].phase = 1;
                            activeUnit = -1;
                        }
                        break;
                    case 2:
                        if (moveRight == 0 && moveUp == 0 && moveLeft == 0 && moveDown == 0) {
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
                            // the start tile is kept in attackRange and cursorX.
                            tileMap[cursorCol][selectedIndex] = tileMap[units[b].tileX][units[b].tileY];
                            if (units[b].tileX != cursorCol || units[b].tileY != selectedIndex) {
                                tileMap[units[b].tileX][units[b].tileY] = -1;
                            }
                            battleY = 0;
                            battleX = 0;
                            attackRange = units[b].tileX;
                            cursorX = units[b].tileY;
                            units[b].tileX = cursorCol;
                            units[b].tileY = selectedIndex;
                            units[b].stepXMinus = 0;
                            units[b].stepYPlus = 0;
                            units[b].stepXPlus = 0;
                            units[b].stepYMinus = 0;
                            units[b].offsetX = 0;
                            units[b].offsetY = 0;
                            pathStep = 0;
                        }
                        break;
                    case 3:
                        if (battleX == 0 && battleY == 0) {
                            if (pathStep < movePath.size() && (units[b].tileX != attackRange || units[b].tileY != cursorX)) {
                                switch (Integer.parseInt(movePath.elementAt(pathStep).toString())) {
                                    case 0:
                                        battleX--;
                                        break;
                                    case 1:
                                        battleY++;
                                        break;
                                    case 2:
                                        battleX++;
                                        break;
                                    case 3:
                                        battleY--;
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
                                dirty = true;
                                if (movePath != null) {
                                    movePath.removeAllElements();
                                }
                            }
                        }
                        if (battleX > 0) {
                            if (units[b].stepXPlus < 4) {
                                units[b].offsetX += 6;
                                units[b].stepXPlus++;
                                break;
                            }
                            units[b].stepXPlus = 0;
                            battleX--;
                            blockGrid[attackRange + units[b].offsetX / 24 - 1][cursorX + units[b].offsetY / 24] = 7;
                            break;
                        }
                        if (battleY > 0) {
                            if (units[b].stepYPlus < 4) {
                                units[b].offsetY += 6;
                                units[b].stepYPlus++;
                                break;
                            }
                            units[b].stepYPlus = 0;
                            battleY--;
                            blockGrid[attackRange + units[b].offsetX / 24][cursorX + units[b].offsetY / 24 - 1] = 7;
                            break;
                        }
                        if (battleX < 0) {
                            if (units[b].stepXMinus < 4) {
                                units[b].offsetX -= 6;
                                units[b].stepXMinus++;
                                break;
                            }
                            units[b].stepXMinus = 0;
                            battleX++;
                            blockGrid[attackRange + units[b].offsetX / 24 + 1][cursorX + units[b].offsetY / 24] = 7;
                            break;
                        }
                        if (battleY < 0) {
                            if (units[b].stepYMinus < 4) {
                                units[b].offsetY -= 6;
                                units[b].stepYMinus++;
                                break;
                            }
                            units[b].stepYMinus = 0;
                            battleY++;
                            blockGrid[attackRange + units[b].offsetX / 24][cursorX + units[b].offsetY / 24 + 1] = 7;
                        }
                        break;
                    case 4:
                        // hasTarget decides between attacking (phase 5) and ending the turn.
                        if (units[b].hasTarget) {
                            refreshEquipment(b);
                            units[b].phase = 5;
                            units[b].action = 0;
                            units[b].animStep = 0;
                            dirty = false;
                            break;
                        }
                        dirty = false;
                        units[b].phase = 1;
                        activeUnit = -1;
                        break;
                    case 5:
                        switch (units[b].action) {
                            case 0:
                                // The defender is pointed back at this enemy before prepareCombat.
                                // battleMode 0 plays the round on the map and holds the defender
                                // in phase 14.
                                units[tileMap[units[b].targetX][units[b].targetY]].targetX = units[b].tileX;
                                units[tileMap[units[b].targetX][units[b].targetY]].targetY = units[b].tileY;
                                prepareCombat(b, tileMap[units[b].targetX][units[b].targetY]);
                                if (battleMode == 0) {
                                    units[b].combatState = 0;
                                    units[b].action = 1;
                                    units[tileMap[units[b].targetX][units[b].targetY]].combatState = 0;
                                    units[tileMap[units[b].targetX][units[b].targetY]].phase = 14;
                                } else if (!battleScenePending) {
                                    battleScenePending = true;
                                }
                                attackStep = 0;
                                units[b].animStep = 0;
                                break;
                            case 1:
                                if (units[b].combatState != -1) {
                                    playCombatRound(b, tileMap[units[b].targetX][units[b].targetY], false);
                                    break;
                                }
                                if (units[activeUnit].targetX != cursorCol || units[activeUnit].targetY != selectedIndex) {
                                    scrollCamera((byte) units[activeUnit].targetX, (byte) units[activeUnit].targetY,
                                            cursorCol, selectedIndex, (byte) 20);
                                }
                                units[b].action = 3;
                                units[b].animStep = 0;
                                break;
                            case 2:
                                // Action 2 takes the unit on the target tile off the map.
                                units[tileMap[units[b].targetX][units[b].targetY]].phase = 13;
                                tileMap[units[b].targetX][units[b].targetY] = -1;
                                break;
                            case 3:
                                if (moveRight == 0 && moveDown == 0 && moveLeft == 0 && moveUp == 0) {
                                    // Roles are reversed: units[b] is the enemy, and experience
                                    // goes to the defending player unit. A dead enemy gives the
                                    // kill reward from its own score minus the player's; otherwise
                                    // the reward is 20 minus half the player's level.
                                    if (units[b].hp == 0) {
                                        expGain = 50 + (units[b].levelScore()
                                                - units[tileMap[units[b].targetX][units[b].targetY]].levelScore()) / 2;
                                        if (expGain < 20) {
                                            expGain = 20;
                                        } else if (expGain > 100) {
                                            expGain = 100;
                                        }
                                        // Clearing the dead enemy's tile is what later sends it to
                                        // phase 13, once the experience has been handed out.
                                        tileMap[units[b].tileX][units[b].tileY] = -1;
                                    } else {
                                        expGain = 20 - units[tileMap[units[b].targetX][units[b].targetY]].level / 2;
                                    }
                                    // A player unit that fell is removed, and the enemy ends its
                                    // turn with no experience step.
                                    if (units[tileMap[units[b].targetX][units[b].targetY]].hp == 0) {
                                        units[tileMap[units[b].targetX][units[b].targetY]].phase = 13;
                                        tileMap[units[b].targetX][units[b].targetY] = -1;
                                        activeUnit = -1;
                                        units[b].phase = 1;
                                        units[b].animStep = 0;
                                    } else {
                                        units[b].action = 7;
                                        units[b].animStep = 0;
                                    }
                                    // Only a defender still on the map is released from phase 14;
                                    // a cleared tile reads -1 and is skipped.
                                    if (battleMode == 0 && tileMap[units[b].targetX][units[b].targetY] >= 0) {
                                        units[tileMap[units[b].targetX][units[b].targetY]].phase = 0;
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
                                    flashOffset = (byte) (0xffffffff ^ animFrame % 2 * 5);
                                }
                                if (animFrame % 3 == 0) {
                                    if (units[b].animStep < 15) {
                                        units[b].animStep++;
                                    } else {
                                        flashOffset = 0;
                                        startEffect((byte) 1, b, tileMap[units[b].targetX][units[b].targetY]);
                                        units[b].action = 2;
                                        units[b].animStep = 0;
                                    }
                                }
                                break;
                            case 6:
                                if (units[b].combatState != -1) {
                                    playCombatRound(b, tileMap[units[b].targetX][units[b].targetY], false);
                                    break;
                                }
                                if (!magicPending) {
                                    magicPending = true;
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
                                                units[tileMap[units[b].targetX][units[b].targetY]].exp += 5;
                                            } else {
                                                expGain--;
                                                units[tileMap[units[b].targetX][units[b].targetY]].exp++;
                                            }
                                            if (units[tileMap[units[b].targetX][units[b].targetY]].exp >= 100) {
                                                units[tileMap[units[b].targetX][units[b].targetY]].exp = 0;
                                                units[tileMap[units[b].targetX][units[b].targetY]].level++;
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
                                        if (tileMap[units[b].tileX][units[b].tileY] == -1) {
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
                                            applyLevelUp(tileMap[units[b].targetX][units[b].targetY]);
                                        }
                                        units[b].effectFrame++;
                                    } else if (units[b].animStep < 40) {
                                        units[b].animStep++;
                                        if (units[b].animStep >= 4) {
                                            showLevelUpStat(tileMap[units[b].targetX][units[b].targetY], units[b].animStep);
                                        }
                                    } else {
                                        activeUnit = -1;
                                        if (tileMap[units[b].tileX][units[b].tileY] == -1) {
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
                            if (cursor2 == 0) {
                                cursor2 = 7;
                            } else {
                                cursor2--;
                            }
                            resetKeys();
                        }
                        if (keyStates[14] > 0) {
                            if (cursor2 == 7) {
                                cursor2 = 0;
                            } else {
                                cursor2++;
                            }
                            resetKeys();
                        }
                        if (keyStates[10] > 0) {
                            if (cursor2 > 3) {
                                cursor2 -= 4;
                            } else {
                                cursor2 += 4;
                            }
                            resetKeys();
                        }
                        if (keyStates[12] > 0) {
                            if (cursor2 < 4) {
                                cursor2 += 4;
                            } else {
                                cursor2 -= 4;
                            }
                            resetKeys();
                        }
                        if (keyStates[18] <= 0 && keyStates[11] <= 0) {
                            break;
                        }
                        byte chosen = cursor2;
                        break;
                    default:
                        break;
                }
                if (units[b].phase != 13) {
                    enemiesDefeated = false;
                }
                if (units[b].phase != 1 && units[b].phase != 13) {
                    exitRequested2 = false;
                }
            }
            for (byte b = 0; b <= activeCount; b++) {
                switch (units[b].phase) {
                    case 5:
                        switch (units[b].action) {
                            case 1:
                                if (animFrame % 3 == 0) {
                                    if (units[b].animStep < 15) {
                                        units[b].animStep++;
                                        continue;
                                    }
                                    startEffect((byte) 0, b, tileMap[units[b].targetX][units[b].targetY]);
                                    units[b].action = 2;
                                    units[b].animStep = 0;
                                }
                                continue;
                            case 2:
                                units[tileMap[units[b].targetX][units[b].targetY]].phase = 13;
                                tileMap[units[b].targetX][units[b].targetY] = -1;
                                continue;
                            case 3:
                                activeUnit = -1;
                                if (units[b].hp == 0) {
                                    tileMap[units[b].tileX][units[b].tileY] = -1;
                                    units[b].phase = 13;
                                } else {
                                    units[b].phase = 1;
                                }
                                units[b].animStep = 0;
                                // After this sequence the target is removed if its hp reached 0,
                                // otherwise it returns to phase 0.
                                if (units[tileMap[units[b].targetX][units[b].targetY]].hp == 0) {
                                    units[tileMap[units[b].targetX][units[b].targetY]].phase = 13;
                                    tileMap[units[b].targetX][units[b].targetY] = -1;
                                    continue;
                                }
                                units[tileMap[units[b].targetX][units[b].targetY]].phase = 0;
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
                                    flashOffset = (byte) (0xffffffff ^ animFrame % 2 * 5);
                                }
                                if (animFrame % 3 == 0) {
                                    if (units[b].animStep < 15) {
                                        units[b].animStep++;
                                        continue;
                                    }
                                    flashOffset = 0;
                                    startEffect((byte) 1, b, tileMap[units[b].targetX][units[b].targetY]);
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
            if (exitRequested2) {
                if (!enemiesDefeated) {
                    if (GameMidlet.soundEnabled) {
                        GameCanvas.soundPlayer.load((byte) 1);
                        GameCanvas.soundPlayer.play((byte) 1);
                        GameCanvas.soundPlayer.load((byte) -1);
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
                    for (byte idx = 0; idx <= activeCount; idx++) {
                        if (units[idx].phase != -1 && units[idx].phase != 13) {
                            first = idx;
                            break;
                        }
                    }
                    scrollCamera(units[first].tileX, units[first].tileY, cursorCol, selectedIndex, (byte) 100);
                    turnCounter++;
                    return;
                }
                missionComplete = true;
                chapterTitle = "任务完成  ";
            }
        }
    }
}
