import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The player's turn in chapter 0 from the program's start: the map and cursor, a move and its
 * undo, an attack, the combat rules, a heal, the status and item pages and standby. The tests run
 * in name order on one emulator; lines marked "set-up" arrange a situation by code.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayerTurnTest extends Phone {

    static BattleMap map;
    static Unit[] u;

    @BeforeClass
    public static void startChapter0() throws Exception {
        final MainMenu menu = titleMenu();
        map = newGame(menu);
        u = BattleMap.units;
    }

    /** Picks unit i, confirms its own tile and waits for the command menu to take keys. */
    static void menuOf(final int i) throws InterruptedException {
        cursorTo(u[i].tileRow, u[i].tileCol);
        pressUntil("SELECT", () -> u[i].phase == 2);
        pressUntil("SELECT", () -> u[i].phase == 4);
        waitFor("command menu", () -> map.scrollOffset == 0);
    }

    /** Moves the command menu's cursor to entry e and confirms it. */
    static void entry(int e, Condition c) throws InterruptedException {
        while (map.cursorIndex != e) {
            final int k = map.cursorIndex;
            pressUntil("DOWN", () -> map.cursorIndex != k);
        }
        pressUntil("SELECT", c);
    }

    /** Confirms 攻击/治疗 and waits for the cursor to jump to the target on (row, col). */
    static void aim(final int i, final int row, final int col) throws InterruptedException {
        assertEquals(0, map.cursorIndex);
        pressUntil("SELECT", () -> u[i].phase == 5);
        waitFor("cursor on the target", () -> BattleMap.cursorTileRow == row && BattleMap.cursorTileCol == col
                && map.scrollOffset >= 7);
    }

    /** Aims at (row, col) and confirms the target. */
    static void strike(final int i, final int row, final int col) throws InterruptedException {
        aim(i, row, col);
        pressUntil("SELECT", () -> u[i].action != 0);
        waitFor("action over", () -> u[i].phase == 1 && BattleMap.activeUnit == -1);
    }

    static String view() {
        return map.viewScrollY + " " + map.viewScrollX + " " + BattleMap.rowShift + " " + BattleMap.columnShift;
    }

    static int clamp(int v) {
        return Math.max(0, Math.min(100, v));
    }

    @Test
    public void a_unitsStandOnTheMapAndTheCursorScrollsIt() throws Exception {
        assertTrue(BattleMap.lastPlayerIndex == 2 && BattleMap.lastUnitIndex == 21);
        for (int i = 0; i <= BattleMap.lastUnitIndex; i = i == BattleMap.lastPlayerIndex ? 10 : i + 1) {
            assertEquals(u[i].name, i, BattleMap.unitMap[u[i].tileRow][u[i].tileCol]);
        }
        cursorTo(5, 8);
        final String before = view();
        press("RIGHT");
        waitFor("cursor right", () -> BattleMap.cursorTileCol == 9);
        assertFalse(before.equals(view()));
    }

    @Test
    public void b_unitMovesAndBackReturnsIt() throws Exception {
        cursorTo(5, 8);
        pressUntil("SELECT", () -> u[0].phase == 2);
        cursorTo(7, 8);
        pressUntil("SELECT", () -> u[0].phase >= 3);
        waitFor("walked", () -> u[0].phase == 4 && u[0].tileRow == 7);
        assertTrue(BattleMap.unitMap[7][8] == 0 && BattleMap.unitMap[5][8] == -1);
        waitFor("command menu", () -> map.scrollOffset == 0);
        pressUntil("SOFT2", () -> u[0].phase == 2);
        assertTrue(u[0].tileRow == 5 && BattleMap.unitMap[5][8] == 0 && BattleMap.unitMap[7][8] == -1);
        pressUntil("SOFT2", () -> u[0].phase == 0 && BattleMap.activeUnit == -1);
    }

    @Test
    public void c_attackLowersHpAndRaisesExp() throws Exception {
        place(10, 6, 8); // set-up: a bandit next to 法恩
        map.randomSeed = 1; // set-up: rolls whose first strike lands
        menuOf(0);
        strike(0, 6, 8);
        assertTrue(u[10].hp < u[10].maxHp && u[0].exp > 0);
    }

    @Test
    public void d_rulesHitAdvantageReachAndDeath() throws Exception {
        // hit: hit rate minus the target's speed (法恩 and a bandit are both melee)
        assertEquals(u[0].getHitRate() - u[10].getSpeed(), map.getHitChance((byte) 0, (byte) 10));
        // advantage: melee 玛斯卡 > archer bandit > a mage (set-up: spare unit 3) > melee
        u[3].setJob((byte) 2);
        u[3].magic = 8;
        u[3].weaponSlots[0].assign((byte) 2, (byte) 0, (byte) 13);
        byte[] ring = {1, 13, 3, 1};
        for (int k = 0; k < 3; k++) {
            byte w = ring[k];
            byte l = ring[k + 1];
            assertEquals(u[w].getAttackPower() + 1, map.getAttackPower(w, l));
            assertEquals(Math.max(0, u[l].getAttackPower() - 1), map.getAttackPower(l, w));
            assertEquals(clamp(u[w].getHitRate() - u[l].getSpeed() + 15), map.getHitChance(w, l));
            assertEquals(clamp(u[l].getHitRate() - u[w].getSpeed() - 15), map.getHitChance(l, w));
        }
        // reach: canReach(struck, striker); melee at 1, bows only at 2, staves never
        assertTrue(map.canReach((byte) 10, (byte) 0));
        assertTrue(map.canReach((byte) 1, (byte) 2));
        assertFalse(map.canReach((byte) 0, (byte) 2));
        assertFalse(map.canReach((byte) 2, (byte) 1));
        u[3].setJob((byte) 6);
        assertFalse(map.canReach((byte) 3, (byte) 3));
        // death: the last hp taken leaves the bandit in phase 13 and its cell empty, and back
        // in the loot step that follows does not reopen the menu
        u[10].hp = 1; // set-up, and 法恩 may act again
        u[0].phase = 0;
        map.randomSeed = 1;
        menuOf(0);
        aim(0, 6, 8);
        pressUntil("SELECT", () -> u[0].action != 0);
        waitFor("experience", () -> u[0].action == 7);
        map.randomSeed = 9; // set-up: a loot roll of 17, 250 gold
        waitFor("loot", () -> u[0].action == 10 && u[0].effectFrame == 10);
        press("SOFT2");
        waitFor("action over", () -> u[0].phase == 1 && BattleMap.activeUnit == -1);
        assertTrue(u[10].phase == 13 && BattleMap.unitMap[6][8] == -1);
        // gems: a loot roll of 39 (seed 21) gives a gem, not always the same one (set-up:
        // 贝瑞娜 loots the fallen bandit again and again)
        Set<Byte> gems = new HashSet<>();
        map.targetUnit = 10;
        u[2].effectFrame = 10;
        u[2].action = 10;
        u[2].phase = 5;
        for (int n = 0; n < 40; n++) {
            for (int k = 0; k < 5; k++) {
                u[2].itemSlots[k].clear();
            }
            map.randomSeed = 21;
            u[2].effectFrame = 0;
            waitFor("gem", () -> u[2].effectFrame == 10);
            gems.add(u[2].itemSlots[0].item.id);
        }
        u[2].phase = 0;
        u[2].action = 0;
        u[2].effectFrame = 0;
        assertTrue(gems.toString(), gems.size() > 1);
    }

    @Test
    public void e_healRaisesHp() throws Exception {
        u[2].setJob((byte) 6); // set-up: 贝瑞娜 a healer with a staff, 法恩 hurt
        u[2].weaponSlots[0].assign((byte) 6, (byte) 0, (byte) 19);
        u[0].hp = 5;
        menuOf(2);
        strike(2, 5, 8);
        assertTrue(u[0].hp > 5);
        // An empty tile in reach can't be confirmed (set-up: she may act again from 2,1, and 法恩
        // stands beside her until she aims)
        place(2, 2, 1);
        place(0, 1, 1);
        u[2].phase = 0;
        menuOf(2);
        aim(2, 1, 1);
        place(0, 5, 8);
        press("SELECT");
        Thread.sleep(300);
        assertTrue(u[2].phase == 5 && u[2].action == 0);
        pressUntil("SOFT2", () -> u[2].phase == 4);
        waitFor("command menu", () -> map.scrollOffset == 0);
        entry(5, () -> u[2].phase == 1);
        place(2, 5, 9);
    }

    @Test
    public void f_statusItemsAndStandby() throws Exception {
        u[1].hp = 10; // set-up: 玛斯卡 hurt, 法恩 may act again
        u[0].phase = 0;
        menuOf(1);
        entry(1, () -> u[1].phase == 6);
        waitFor("status page", () -> map.transitionPhase == 0);
        pressUntil("SOFT2", () -> u[1].phase == 4 && map.cursorIndex == 1);
        entry(2, () -> u[1].phase == 7);
        waitFor("weapon page", () -> map.transitionPhase == 0 && map.firstTab);
        pressUntil("RIGHT", () -> !map.firstTab);
        assertEquals(22, u[1].itemSlots[0].item.id);
        pressUntil("SELECT", () -> u[1].action == 1);
        pressUntil("SELECT", () -> u[1].phase == 15);
        waitFor("herb used", () -> u[1].phase == 1 && u[1].hp > 10);
        assertEquals(0, u[1].itemSlots[1].item.id);
        // 待机: 法恩 is done, and with every unit done the turn passes to the enemies
        menuOf(0);
        entry(5, () -> BattleMap.turnCounter == 1 && BattleMap.activeUnit == -1);
    }
}
