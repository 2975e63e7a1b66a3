/*
 * Plays chapter 0 from a new game through the keys in a fixed order. Every player unit stands by
 * so the enemies move and attack, and the in-battle menu then toggles sound and pages help. A save
 * to slot 1 is made, the battle is changed and a round passed, and loading restores it; finally
 * the menu returns to the title and the same slot is loaded from there. The static menu, map and
 * saved snapshot are shared, so each test depends on the state the one before leaves. battle()
 * turns the saved part of the game into a string, so a save and a load can be compared whole.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Chapter 0 from the program's start: the enemy's turn after the player's units stand by, and the
 * in-battle menu (end turn, sound, help, save, load, back to the title, then 载入进度 on the title).
 * The tests run in name order on one emulator.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TurnAndMenuTest extends Phone {

    static MainMenu menu;
    static BattleMap map;
    /**
     * Snapshot taken in test c just before saving; test d compares the battle loaded from the
     * title against it.
     */
    static String saved;

    @BeforeClass
    public static void startChapter0() throws Exception {
        menu = titleMenu();
        map = newGame(menu);
    }

    /** Steps from the enemy's tile to the nearest player unit. */
    static int distance(Unit e) {
        // Starts at 99 and drops to the nearest player; steps are the Manhattan distance, e.g. a
        // player at 3,4 and an enemy at 5,7 are 2 + 3 = 5 apart.
        int d = 99;
        for (int p = 0; p <= BattleMap.lastPlayerIndex; p++) {
            Unit u = BattleMap.units[p];
            d = Math.min(d, Math.abs(u.tileRow - e.tileRow) + Math.abs(u.tileCol - e.tileCol));
        }
        return d;
    }

    /** What a save holds: each unit's cell, hp, exp, looks and slots, the map, gold, turn, chapter. */
    static String battle() {
        StringBuilder s = new StringBuilder();
        // Every unit's cell, hp, exp, looks and first five weapon and item ids, then every unitMap
        // cell, then gold, turn and chapter; two calls give equal strings only if all of these
        // match.
        for (int i = 0; i <= BattleMap.lastUnitIndex; i++) {
            Unit u = BattleMap.units[i];
            s.append(u.tileRow + "," + u.tileCol + " " + u.hp + "/" + u.exp + " " + u.appearance + u.attackRange);
            for (int k = 0; k < 5; k++) {
                s.append(" " + u.weaponSlots[k].item.id + "/" + u.itemSlots[k].item.id);
            }
            s.append('\n');
        }
        for (int row = 0; row <= BattleMap.maxRow; row++) {
            for (int col = 0; col <= BattleMap.maxCol; col++) {
                s.append(BattleMap.unitMap[row][col] + " ");
            }
        }
        return s + "gold " + BattleMap.gold + " turn " + BattleMap.turnCounter + " chapter " + BattleMap.chapterIndex;
    }

    /** Opens the in-battle menu (unless it is open), moves to the entry and confirms it. */
    static void menuEntry(final int entry, final int page) throws InterruptedException {
        // Presses SOFT1 until the menu is open; each loop pass then moves the cursor one entry, UP
        // for entry 6 and DOWN otherwise, until it sits on entry.
        pressUntil("SOFT1", () -> map.gameMenuOpen);
        while (map.cursor != entry) {
            final int c = map.cursor;
            pressUntil(entry == 6 ? "UP" : "DOWN", () -> map.cursor != c);
        }
        // Done when the entry's page shows or the menu closes; end turn passes page -1, which
        // never matches, so it finishes on the menu closing.
        pressUntil("SELECT", () -> map.menuPage == page || !map.gameMenuOpen);
    }

    /** The enemy banner, the enemies' moves, then the player's banner with turn counter next. */
    static void enemyTurn(final int next) throws InterruptedException {
        // The turn counter rises once when the enemy's turn begins and again when the player's
        // returns, so for next 2 the enemy banner shows at 1 and the player's at 2.
        waitFor("enemy banner", () -> BattleMap.turnCounter == next - 1 && map.turnSwitched);
        waitFor("enemy banner cleared", () -> !map.turnSwitched);
        waitFor("player's turn", () -> BattleMap.turnCounter == next && map.turnSwitched);
        waitFor("player banner cleared", () -> !map.turnSwitched);
        // Every player unit must be back in phase 0 when the player's turn returns.
        for (int p = 0; p <= BattleMap.lastPlayerIndex; p++) {
            assertEquals(0, BattleMap.units[p].phase);
        }
    }

    @Test
    public void a_standByHandsTheTurnToTheEnemy() throws Exception {
        // Each enemy's distance to the nearest player unit before the turn, indexed like units;
        // enemies start at index 10.
        int[] before = new int[BattleMap.lastUnitIndex + 1];
        for (int i = 10; i <= BattleMap.lastUnitIndex; i++) {
            before[i] = distance(BattleMap.units[i]);
        }
        for (int p = 0; p <= BattleMap.lastPlayerIndex; p++) {
            final Unit u = BattleMap.units[p];
            cursorTo(u.tileRow, u.tileCol);
            pressUntil("SELECT", () -> u.phase == 2);
            pressUntil("SELECT", () -> u.phase == 4);
            // Entry 5 of the command menu stands the unit by.
            while (map.cursorIndex != 5) {
                final int c = map.cursorIndex;
                pressUntil("DOWN", () -> map.cursorIndex != c);
            }
            // The last one to stand by ends the turn, which puts the units back to phase 0.
            pressUntil("SELECT", () -> u.phase == 1 || BattleMap.turnCounter == 1);
        }
        enemyTurn(2);
        boolean closer = false;
        int exp = 0;
        for (int i = 10; i <= BattleMap.lastUnitIndex; i++) {
            // Passes if any enemy both got closer and ended within 2 steps of a player unit.
            closer |= distance(BattleMap.units[i]) < before[i] && distance(BattleMap.units[i]) <= 2;
        }
        // A positive exp total across the player units is what shows an attack took place.
        for (int p = 0; p <= BattleMap.lastPlayerIndex; p++) {
            exp += BattleMap.units[p].exp;
        }
        assertTrue("an enemy came into range", closer);
        assertTrue("a player unit was attacked", exp > 0);
    }

    @Test
    public void b_soundAndHelp() throws Exception {
        // Entry 2 opens the sound page; tracing the two picks, cursor 1 turns sound off and cursor
        // 0 turns it on, so the first pick flips soundOn and the second restores it.
        final boolean sound = GameMidlet.soundOn;
        menuEntry(2, 1);
        pressUntil("UP", () -> map.cursor == (sound ? 1 : 0));
        pressUntil("SELECT", () -> map.menuPage == 0 && GameMidlet.soundOn != sound);
        menuEntry(2, 1);
        pressUntil("UP", () -> map.cursor == (sound ? 0 : 1));
        pressUntil("SELECT", () -> map.menuPage == 0 && GameMidlet.soundOn == sound);
        // Entry 3 is help, opening at list index 0; DOWN and UP move it one step each, and two
        // backs close the page and then the menu.
        menuEntry(3, 2);
        assertEquals(0, map.listIndex);
        pressUntil("DOWN", () -> map.listIndex == 1);
        pressUntil("UP", () -> map.listIndex == 0);
        pressUntil("SOFT2", () -> map.menuPage == 0);
        pressUntil("SOFT2", () -> !map.gameMenuOpen);
    }

    @Test
    public void c_saveEndTurnAndLoad() throws Exception {
        // Gold of 345 and 贝瑞娜 in the last column put values into the snapshot that the later
        // changes and the load must carry back.
        BattleMap.gold = 345;
        place(2, BattleMap.units[2].tileRow, BattleMap.maxCol); // set-up: 贝瑞娜 in the last column
        menuEntry(4, 3);
        pressUntil("DOWN", () -> map.cursor == 1);
        // The snapshot is taken before SELECT saves to slot 1, so it matches what is written; the
        // slot then records chapter 0 and turn 2.
        saved = battle();
        pressUntil("SELECT", () -> BattleMap.messagePending && "保存成功".equals(BattleMap.message));
        assertEquals(0, menu.game.slotChapters[1]);
        assertEquals(2, menu.game.slotTurnCounters[1]);
        waitFor("banner done", () -> !BattleMap.messagePending);
        // After the save, gold is zeroed and the first unit's first item slot cleared, and entry 0
        // ends the turn; the full round takes the counter from 2 through 3 to 4.
        BattleMap.gold = 0;
        BattleMap.units[0].itemSlots[0].clear();
        menuEntry(0, -1);
        assertTrue(!map.gameMenuOpen);
        enemyTurn(4);
        // Entry 5 loads from slot 1; the snapshot must match the saved one again, gold, items and
        // turn included.
        menuEntry(5, 4);
        pressUntil("DOWN", () -> map.cursor == 1);
        pressUntil("SELECT", () -> BattleMap.messagePending && "读取成功".equals(BattleMap.message));
        assertEquals(saved, battle());
        waitFor("banner done", () -> !BattleMap.messagePending);
        pressUntil("SOFT2", () -> !map.gameMenuOpen);
    }

    @Test
    public void d_backToTitleAndLoadFromThere() throws Exception {
        // Entry 6 returns to the title; its confirm cursor starts at 0, and SELECT there leads to
        // the title.
        menuEntry(6, 5);
        assertEquals(0, map.cursor);
        press("SELECT");
        waitFor("title", () -> menu.game.currentScreen == menu && menu.screenState == 1);
        pressUntil("DOWN", () -> menu.screenState == 2);
        // On the title menu UP reaches index 1, which opens the slot list at index 0; DOWN picks
        // slot 1, the one saved in test c.
        pressUntil("UP", () -> menu.menuIndex == 1);
        pressUntil("SELECT", () -> menu.screenState == 3 && menu.menuIndex == 0);
        pressUntil("DOWN", () -> menu.menuIndex == 1);
        press("SELECT");
        // Loading from the title sets slotToLoad back to -1 once the battle is in play, and the
        // battle must equal the saved snapshot.
        waitFor("battle", () -> menu.game.currentScreen == map && menu.game.slotToLoad == -1
                && BattleMap.state == 1);
        assertEquals(saved, battle());
    }
}
