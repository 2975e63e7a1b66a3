import java.util.Random;
import java.util.Vector;

public class BattleMap implements Screen {
    GameCanvas game;
    public static int mode;
    public static byte phase;
    public static byte exitRequest;
    public static byte[][] terrain;
    byte[][] reachGrid;
    public static byte[] keys;
    public static Unit[] units;
    public static byte mapMaxX;
    public static byte mapMaxY;
    byte targetX;
    byte targetY;
    byte optionIndex;
    long randomSeed;
    byte subState;
    byte listCursor;
    byte selection;
    int bestCost;
    int pathCost;
    public static byte bestSteps;
    public static byte steps;
    public static Vector bestPath;
    public static Vector currentPath;
    boolean pathFound;
    public static Vector textLines;
    public static String message;
    boolean weaponTab;
    boolean confirmYes;
    Vector battleLog;
    byte listOffset;
    ItemSlot[] shopWeapons;
    ItemSlot[] shopItems;
    public static ItemSlot[] storedWeapons;
    public static ItemSlot[] storedItems;
    public static int money = 0;
    byte maxOffset;
    byte menuStage;
    public static boolean showingMessage = false;
    String caption = "";
    public static byte storedWeaponCount;
    public static byte storedItemCount;
    byte terrainDefense;
    byte terrainAvoid;

    // 商店：0 选择武器/道具页，1 确认购买，2 浏览列表
    private void handleShopInput(byte unitIndex) {
        // All input is ignored while a message is showing.
        if (!showingMessage) {
            switch (menuStage) {
                case 0:
                    if (keys[4] > 0 || keys[10] > 0) {
                        weaponTab = !weaponTab;
                        if (weaponTab) {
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
                        clearKeys();
                    }
                    if (keys[5] > 0 || keys[12] > 0) {
                        weaponTab = !weaponTab;
                        if (weaponTab) {
                            maxOffset = 16;
                            listOffset = 0;
                            listCursor = 0;
                        } else {
                            maxOffset = 4;
                            listOffset = 0;
                            listCursor = 0;
                        }
                        clearKeys();
                    }
                    if (keys[1] > 0) {
                        exitRequest = 1;
                        clearKeys();
                    }
                    if (keys[0] <= 0 && keys[18] <= 0 && keys[11] <= 0) {
                        break;
                    }
                    // Only the item page shows a wrapped description; the weapon page leaves
                    // message as it is.
                    if (!weaponTab) {
                        message = shopItems[0].item.description;
                        textLines = GameMidlet.wrapText(message, 160, GameCanvas.font);
                    }
                    menuStage = 2;
                    clearKeys();
                    break;
                case 1:
                    if (keys[4] > 0 || keys[10] > 0) {
                        confirmYes = !confirmYes;
                        clearKeys();
                    }
                    if (keys[5] > 0 || keys[12] > 0) {
                        confirmYes = !confirmYes;
                        clearKeys();
                    }
                    if (keys[1] > 0) {
                        menuStage = 2;
                        clearKeys();
                    }
                    if (keys[0] <= 0 && keys[18] <= 0 && keys[11] <= 0) {
                        break;
                    }
                    if (confirmYes) {
                        if (weaponTab) {
                            // Money is taken only once the item has a place, first in the unit's
                            // slots and then in storage. When both are full, nothing is charged.
                            if (money - shopWeapons[listOffset + listCursor].item.price >= 0) {
                                if (units[unitIndex].weapons[4].item.id == 0) {
                                    money -= shopWeapons[listOffset + listCursor].item.price;
                                    // Purchased weapons start filling at slot 1, so slot 0 is
                                    // never filled here, while purchased items start at slot 0.
                                    for (byte slot = 1; slot <= 4; slot++) {
                                        if (units[unitIndex].weapons[slot].item.id == 0) {
                                            units[unitIndex].weapons[slot].set(units[unitIndex].id, slot, shopWeapons[listOffset + listCursor].item.id);
                                            break;
                                        }
                                    }
                                    // A direct purchase returns to browsing. A purchase sent to
                                    // storage, a full storage or short funds leave menuStage at 1.
                                    menuStage = 2;
                                    showingMessage = true;
                                    message = "\u8d2d\u4e70\u6210\u529f";
                                } else if (storeItem(true, shopWeapons[listOffset + listCursor].item.id)) {
                                    money -= shopWeapons[listOffset + listCursor].item.price;
                                    showingMessage = true;
                                    message = "\u6b66\u5668\u680f\u5df2\u6ee1\u653e\u5165\u4ed3\u5e93";
                                } else {
                                    showingMessage = true;
                                    message = "\u6b66\u5668\u680f\u4ed3\u5e93\u5df2\u6ee1";
                                }
                            } else {
                                showingMessage = true;
                                message = "\u91d1\u94b1\u4e0d\u8db3";
                            }
                        } else if (money - shopItems[listOffset + listCursor].item.price >= 0) {
                            if (units[unitIndex].items[4].item.id == 0) {
                                money -= shopItems[listOffset + listCursor].item.price;
                                for (byte slot = 0; slot <= 4; slot++) {
                                    if (units[unitIndex].items[slot].item.id == 0) {
                                        units[unitIndex].items[slot].set(units[unitIndex].id, slot, shopItems[listOffset + listCursor].item.id);
                                        break;
                                    }
                                }
                                menuStage = 2;
                                showingMessage = true;
                                message = "\u8d2d\u4e70\u6210\u529f";
                            } else if (storeItem(false, shopItems[listOffset + listCursor].item.id)) {
                                money -= shopItems[listOffset + listCursor].item.price;
                                showingMessage = true;
                                message = "\u9053\u5177\u680f\u5df2\u6ee1\u653e\u5165\u4ed3\u5e93";
                            } else {
                                showingMessage = true;
                                message = "\u9053\u5177\u680f\u4ed3\u5e93\u5df2\u6ee1";
                            }
                        } else {
                            showingMessage = true;
                            message = "\u91d1\u94b1\u4e0d\u8db3";
                        }
                    } else {
                        menuStage = 2;
                    }
                    clearKeys();
                    break;
                case 2:
                    if (keys[1] > 0) {
                        menuStage = 0;
                        clearKeys();
                    }
                    if (keys[0] > 0 || keys[18] > 0 || keys[11] > 0) {
                        menuStage = 1;
                        clearKeys();
                    }
                    if (keys[2] > 0 || keys[8] > 0) {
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
                        if (!weaponTab) {
                            message = shopItems[listCursor + listOffset].item.description;
                            textLines = GameMidlet.wrapText(message, 160, GameCanvas.font);
                        }
                        clearKeys();
                    }
                    if (keys[3] <= 0 && keys[14] <= 0) {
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
                    clearKeys();
                    if (!weaponTab) {
                        message = shopItems[listCursor + listOffset].item.description;
                        textLines = GameMidlet.wrapText(message, 160, GameCanvas.font);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    // 仓库：0 选择武器/道具页，1 浏览列表，2 取出/卖出/取消
    private void handleStorageInput(byte unitIndex) {
        if (!showingMessage) {
            switch (menuStage) {
                case 0:
                    {
                        if (keys[4] > 0 || keys[10] > 0) {
                            weaponTab = !weaponTab;
                            clearKeys();
                        }
                        if (keys[5] > 0 || keys[12] > 0) {
                            weaponTab = !weaponTab;
                            clearKeys();
                        }
                        if (keys[1] > 0) {
                            exitRequest = 1;
                            clearKeys();
                        }
                        if (keys[0] <= 0 && keys[18] <= 0 && keys[11] <= 0) {
                            break;
                        }
                        if (weaponTab) {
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
                        textLines = GameMidlet.wrapText(message, 160, GameCanvas.font);
                        listOffset = 0;
                        listCursor = 0;
                        menuStage = 1;
                        clearKeys();
                        break;
                    }
                case 1:
                    if (keys[1] > 0) {
                        menuStage = 0;
                        clearKeys();
                    }
                    if (keys[0] > 0 || keys[18] > 0 || keys[11] > 0) {
                        // An empty slot cannot be opened for withdraw or sell.
                        if (weaponTab && storedWeapons[listOffset + listCursor].item.id != 0 || !weaponTab && storedItems[listOffset + listCursor].item.id != 0) {
                            menuStage = 2;
                            optionIndex = 0;
                        }
                        clearKeys();
                    }
                    if (keys[2] > 0 || keys[8] > 0) {
                        if (listCursor == 0) {
                            if (listOffset == 0) {
                                // The cursor moves only onto slots holding an item (id > 0), so
                                // empty tail slots are never selected.
                                if (weaponTab && storedWeapons[maxOffset + 4].item.id > 0 || !weaponTab && storedItems[maxOffset + 4].item.id > 0) {
                                    listOffset = maxOffset;
                                    listCursor = 4;
                                }
                            } else if (weaponTab && storedWeapons[listCursor - 1 + listOffset].item.id > 0 || !weaponTab && storedItems[listCursor - 1 + listOffset].item.id > 0) {
                                listOffset--;
                            }
                        } else if (weaponTab && storedWeapons[listCursor - 1 + listOffset].item.id > 0 || !weaponTab && storedItems[listCursor - 1 + listOffset].item.id > 0) {
                            listCursor--;
                        }
                        if (weaponTab) {
                            message = storedWeapons[listCursor + listOffset].item.description;
                        } else {
                            message = storedItems[listCursor + listOffset].item.description;
                        }
                        textLines = GameMidlet.wrapText(message, 160, GameCanvas.font);
                        clearKeys();
                    }
                    if (keys[3] > 0 || keys[14] > 0) {
                        if (listCursor == 4) {
                            if (listOffset == maxOffset) {
                                if (weaponTab && storedWeapons[0].item.id > 0 || !weaponTab && storedItems[0].item.id > 0) {
                                    listOffset = 0;
                                    listCursor = 0;
                                }
                            } else if (weaponTab && storedWeapons[listCursor + 1 + listOffset].item.id > 0 || !weaponTab && storedItems[listCursor + 1 + listOffset].item.id > 0) {
                                listOffset++;
                            }
                        } else if (weaponTab && storedWeapons[listCursor + 1 + listOffset].item.id > 0 || !weaponTab && storedItems[listCursor + 1 + listOffset].item.id > 0) {
                            listCursor++;
                        }
                        clearKeys();
                        if (weaponTab) {
                            message = storedWeapons[listCursor + listOffset].item.description;
                        } else {
                            message = storedItems[listCursor + listOffset].item.description;
                        }
                        textLines = GameMidlet.wrapText(message, 160, GameCanvas.font);
                    }
                    if (keys[16] <= 0 && keys[17] <= 0) {
                        break;
                    }
                    confirmYes = !confirmYes;
                    clearKeys();
                    break;
                case 2:
                    // optionIndex cycles through 0 withdraw, 1 sell and 2 cancel, wrapping at both
                    // ends.
                    if (keys[4] > 0 || keys[10] > 0) {
                        if (optionIndex == 0) {
                            optionIndex = 2;
                        } else {
                            optionIndex--;
                        }
                        clearKeys();
                    }
                    if (keys[5] > 0 || keys[12] > 0) {
                        if (optionIndex == 2) {
                            optionIndex = 0;
                        } else {
                            optionIndex++;
                        }
                        clearKeys();
                    }
                    if (keys[0] > 0 || keys[18] > 0 || keys[11] > 0) {
                        switch (optionIndex) {
                            case 0:
                                if (weaponTab) {
                                    if (withdrawItem(true, unitIndex, (byte) (listOffset + listCursor))) {
                                        showingMessage = true;
                                    } else {
                                        showingMessage = true;
                                        message = "\u4eba\u7269\u88c5\u5907\u680f\u6ee1";
                                    }
                                } else if (withdrawItem(false, unitIndex, (byte) (listOffset + listCursor))) {
                                    showingMessage = true;
                                } else {
                                    showingMessage = true;
                                    message = "\u4eba\u7269\u9053\u5177\u680f\u6ee1";
                                }
                                // The cursor returns to row 0, but listOffset is kept as it is.
                                listCursor = 0;
                                menuStage = 1;
                                break;
                            case 1:
                                {
                                    int gold;
                                    if (weaponTab) {
                                        gold = sellStoredItem(true, (byte) (listOffset + listCursor));
                                    } else {
                                        gold = sellStoredItem(false, (byte) (listOffset + listCursor));
                                    }
                                    showingMessage = true;
                                    message = new StringBuffer().append("\u83b7\u5f97 ").append(gold).append(" \u91d1")
                                            .toString();
                                    // Gold is added only while money is below 2147480000, so any
                                    // sale up to 3647 cannot overflow the int. The message reports
                                    // the gold either way.
                                    if (money < 2147480000) {
                                        money += gold;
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
                        clearKeys();
                    }
                    if (keys[1] > 0) {
                        menuStage = 1;
                        clearKeys();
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
                storedWeapons[storedWeaponCount - 1].set((byte) -1, (byte) (storedWeaponCount - 1), itemId);
                return true;
            }
            return false;
        }
        if (storedItemCount < 30) {
            storedItemCount++;
            storedItems[storedItemCount - 1].set((byte) -1, (byte) (storedItemCount - 1), itemId);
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
                    storedWeapons[k].set((byte) -1, k, storedWeapons[k + 1].item.id);
                }
                storedWeaponCount--;
                return true;
            }
            return false;
        }
        if (index < storedItemCount) {
            for (byte k = index; k <= storedItemCount - 1; k++) {
                storedItems[k].set((byte) -1, k, storedItems[k + 1].item.id);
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
                int gold = storedWeapons[index].item.price / 2;
                removeStoredItem(weapon, index);
                return gold;
            }
            return 0;
        }
        if (storedItems[index].item.id != 0) {
            int gold = storedItems[index].item.price / 2;
            removeStoredItem(weapon, index);
            return gold;
        }
        return 0;
    }

    // 从仓库取出到人物身上，人物栏已满时返回 false
    boolean withdrawItem(boolean weapon, byte unitIndex, byte index) {
        if (weapon) {
            if (units[unitIndex].weapons[4].item.id == 0) {
                for (byte slot = 0; slot <= 4; slot++) {
                    if (units[unitIndex].weapons[slot].item.id == 0) {
                        units[unitIndex].weapons[slot].set(units[unitIndex].id, slot, storedWeapons[index].item.id);
                        message = new StringBuffer().append(storedWeapons[index].item.name).append(" \u5df2\u53d6\u51fa").toString();
                        break;
                    }
                }
                removeStoredItem(weapon, index);
                return true;
            }
            return false;
        }
        if (units[unitIndex].items[4].item.id == 0) {
            for (byte slot = 0; slot <= 4; slot++) {
                if (units[unitIndex].items[slot].item.id == 0) {
                    units[unitIndex].items[slot].set(units[unitIndex].id, slot, storedItems[index].item.id);
                    message = new StringBuffer().append(storedItems[index].item.name).append(" \u5df2\u53d6\u51fa").toString();
                    break;
                }
            }
            removeStoredItem(weapon, index);
            return true;
        }
        return false;
    }

    // 预先算出一次交战的过程，结果按顺序写入 battleLog
    private void simulateBattle(byte attacker, byte defender) {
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
        applyTerrain(terrain[units[defender].x][units[defender].y]);
        int firstDamage;
        // Unit id 6 heals instead of attacking. The amount is healPower() + 10, capped at the
        // target's missing HP. For example, maxHp 30, hp 24 and healPower 3 give 6, not 13.
        if (units[attacker].id == 6) {
            battleLog.addElement("2");
            firstDamage = units[attacker].healPower() + 10;
            if (firstDamage > units[defender].maxHp - units[defender].hp) {
                firstDamage = units[defender].maxHp - units[defender].hp;
            }
        } else {
            int baseDamage = attackPower(attacker, defender) - defensePower(defender, attacker);
            if (firstRoll <= critRate(attacker, defender)) {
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
        // A critical always lands. Other strikes miss when the roll exceeds hitRate minus terrain
        // avoid; for example, 90 and 20 make rolls 71..99 misses.
        if (critFlag != -1 && firstHitRoll > hitRate(attacker, defender) - terrainAvoid) {
            battleLog.addElement("-1");
            hitResult = 0;
        } else {
            battleLog.addElement("0");
            hitResult = 100;
        }
        // A landed heal ends the exchange at once, with no counter. A missed heal falls through to
        // the counter check like a normal attack.
        if (hitResult == 100) {
            if (units[attacker].id == 6) {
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
        if (canCounter(attacker, defender)) {
            applyTerrain(terrain[units[attacker].x][units[attacker].y]);
            battleLog.addElement("t2");
            byte counterRoll = (byte) (Math.abs(new Random(randomSeed).nextInt()) % 100);
            randomSeed = counterRoll;
            int baseDamage = attackPower(defender, attacker) - defensePower(attacker, defender);
            int counterDamage;
            if (counterRoll <= critRate(defender, attacker)) {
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
            if (hitResult != -1 && counterHitRoll > hitRate(defender, attacker) - terrainAvoid) {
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
            if (units[attacker].speed + units[attacker].weapons[0].item.speedModifier - 4 >= units[defender].speed) {
                battleLog.addElement("t1");
                applyTerrain(terrain[units[defender].x][units[defender].y]);
                byte extraRoll = (byte) (Math.abs(new Random(randomSeed).nextInt()) % 100);
                randomSeed = extraRoll;
                int baseDamage = attackPower(attacker, defender) - defensePower(defender, attacker);
                int extraDamage;
                if (extraRoll <= critRate(attacker, defender)) {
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
                if (hitResult != -1 && extraHitRoll > hitRate(attacker, defender) - terrainAvoid) {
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
        processUnit(unitIndex);
    }

    // 递归寻找到 (targetX, targetY) 的最短路径，方向记录在 currentPath，最优结果复制到 bestPath
    void findPath(int x, int y, int movesLeft, int fromDirection) {
        // steps is raised on entry even for a rejected tile. The caller takes it back after each
        // child returns, so steps tracks the depth of currentPath.
        steps++;
        if (reachGrid[x][y] != -1 && movesLeft >= 0 && steps <= bestSteps && pathCost <= bestCost) {
            if (x == targetX && y == targetY) {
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
            // Direction codes here are "0" for x-1, "2" for x+1, "3" for y-1 and "1" for y+1. Each
            // call passes the opposite code, so the search never steps straight back to the tile
            // it came from. Longer loops are cut only by the step and cost bounds.
            if (fromDirection != 0) {
                int remaining = movesLeft - moveCost(x - 1, y);
                if (remaining >= 0) {
                    pathCost += moveCost(x - 1, y);
                    currentPath.addElement("0");
                    findPath(x - 1, y, remaining, 2);
                    // The move is undone in reverse order so that currentPath and pathCost match
                    // this tile again before the next direction is tried.
                    currentPath.removeElementAt(currentPath.size() - 1);
                    pathCost -= moveCost(x - 1, y);
                    steps--;
                }
            }
            if (fromDirection != 2) {
                int remaining = movesLeft - moveCost(x + 1, y);
                if (remaining >= 0) {
                    pathCost += moveCost(x + 1, y);
                    currentPath.addElement("2");
                    findPath(x + 1, y, remaining, 0);
                    currentPath.removeElementAt(currentPath.size() - 1);
                    pathCost -= moveCost(x + 1, y);
                    steps--;
                }
            }
            if (fromDirection != 3) {
                int remaining = movesLeft - moveCost(x, y - 1);
                if (remaining >= 0) {
                    pathCost += moveCost(x, y - 1);
                    currentPath.addElement("3");
                    findPath(x, y - 1, remaining, 1);
                    currentPath.removeElementAt(currentPath.size() - 1);
                    pathCost -= moveCost(x, y - 1);
                    steps--;
                }
            }
            if (fromDirection != 1) {
                int remaining = movesLeft - moveCost(x, y + 1);
                if (remaining >= 0) {
                    pathCost += moveCost(x, y + 1);
                    currentPath.addElement("1");
                    findPath(x, y + 1, remaining, 3);
                    currentPath.removeElementAt(currentPath.size() - 1);
                    pathCost -= moveCost(x, y + 1);
                    steps--;
                }
            }
            return;
        }
    }

    // 计算单位可移动范围
    void computeReachable(byte unitIndex) {
        // Bounds are inclusive: mapMaxX and mapMaxY are the last valid indexes.
        for (byte x = 0; x <= mapMaxX; x++) {
            for (byte y = 0; y <= mapMaxY; y++) {
                reachGrid[x][y] = -1;
            }
        }
        // Four passes run, each barring one direction at the start tile. After the first pass the
        // start is marked 1, so the later passes expand only when move exceeds 1.
        floodReachable(reachGrid, units[unitIndex].x, units[unitIndex].y, units[unitIndex].move, 1);
        floodReachable(reachGrid, units[unitIndex].x, units[unitIndex].y, units[unitIndex].move, 2);
        floodReachable(reachGrid, units[unitIndex].x, units[unitIndex].y, units[unitIndex].move, 4);
        floodReachable(reachGrid, units[unitIndex].x, units[unitIndex].y, units[unitIndex].move, 8);
    }

    /**
     * Bit codes 1, 2, 4 and 8 name the side a tile was entered from, unlike the string codes in
     * findPath. grid only ever holds -1 or 1, so a tile is expanded when first reached and again
     * only while more than 1 move remains.
     */
    public void floodReachable(byte[][] grid, int x, int y, int movesLeft, int fromDirection) {
        if (movesLeft > grid[x][y]) {
            grid[x][y] = 1;
            if (fromDirection != 1) {
                int remaining = movesLeft - moveCost(x - 1, y);
                if (remaining >= 0) {
                    // The neighbour is marked before the call, so it always counts as reachable,
                    // but the call expands it only with more than 1 move left.
                    reachGrid[x - 1][y] = 1;
                    floodReachable(grid, x - 1, y, remaining, 2);
                }
            }
            if (fromDirection != 2) {
                int remaining = movesLeft - moveCost(x + 1, y);
                if (remaining >= 0) {
                    reachGrid[x + 1][y] = 1;
                    floodReachable(grid, x + 1, y, remaining, 1);
                }
            }
            if (fromDirection != 4) {
                int remaining = movesLeft - moveCost(x, y - 1);
                if (remaining >= 0) {
                    reachGrid[x][y - 1] = 1;
                    floodReachable(grid, x, y - 1, remaining, 8);
                }
            }
            if (fromDirection != 8) {
                int remaining = movesLeft - moveCost(x, y + 1);
                if (remaining >= 0) {
                    reachGrid[x][y + 1] = 1;
                    floodReachable(grid, x, y + 1, remaining, 4);
                }
            }
            return;
        }
    }
}
