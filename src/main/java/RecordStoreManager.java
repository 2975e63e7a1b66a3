/*
 * Saves and restores game state in MIDP record stores, always through record 1 and the shared
 * buffer field, opening the store afresh on every call. Each save slot has a store named "table"
 * plus the slot number. loadTableInfo reads just its first two bytes into caller arrays. syncTable
 * either restores BattleMap's static state from that record or packs that state, the passed header
 * values and unitMap into the buffer and writes it. The "score" store mirrors eight bytes with
 * GameCanvas.bufferC through loadScore and syncScore, and getUnitName rebuilds unit names, which
 * are never saved.
 */
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

public class RecordStoreManager {
    /**
     * Each method opens its store with create true, so a missing store is made empty rather than
     * failing, and reassigns this field.
     */
    public RecordStore recordStore;
    public RecordStore rs;
    /**
     * Loads replace this array with the one getRecord returns, while every write here sends its
     * first 2700 bytes, so it must stay at least that long.
     */
    public byte[] buffer;

    public RecordStoreManager() {
        // 2700 is the fixed record length every write in this class uses; the whole table layout,
        // tile map included, has to fit inside it.
        buffer = new byte[2700];
        recordStore = null;
        rs = null;
    }

    // Stores val little-endian in the four bytes of buffer starting at off.
    private void writeInt(int off, int val) {
        for (int i = off; i < off + 4; i++) {
            // Byte k of val goes to off+k, so val 0x01020304 written at off 6 gives 04, 03, 02, 01
            // in bytes 6 to 9.
            buffer[i] = (byte) ((val >> (8 * (i - off))) & 0xFF);
        }
    }

    /**
     * Sets chapters[slot] and turnCounters[slot] from bytes 0 and 1 of the slot's record, or
     * both to -1 when the store has no record. Opening with create true makes an empty store for
     * an unused slot. Both arrays need more than slot entries.
     */
    public final void loadTableInfo(byte slot, byte[] chapters, byte[] turnCounters) {
        boolean isNew;
        try {
            // Slot 2 opens store "table2"; whether any record exists, not its contents, decides if
            // the slot counts as used.
            recordStore = RecordStore.openRecordStore("table" + String.valueOf(slot), true);
            isNew = (recordStore.getNumRecords() == 0);
            if (isNew) {
                chapters[slot] = -1;
                turnCounters[slot] = -1;
            } else {
                // Byte 0 is the chapter and byte 1 the turn counter, the first two header bytes
                // that syncTable writes.
                buffer = recordStore.getRecord(1);
                chapters[slot] = buffer[0];
                turnCounters[slot] = buffer[1];
            }
            recordStore.closeRecordStore();
        } catch (RecordStoreException e) {
            System.out.println(e.toString());
        }
    }

    // Loads the slot into BattleMap when a record exists and saving is not forced; otherwise saves the given state.
    public final void syncTable(boolean forceSave, byte slot, byte chapterIndex, byte turnCounter, byte lastPlayerIndex, byte lastUnitIndex, byte maxRow, byte maxCol, byte cursorTileRow, byte cursorTileCol, int storyStep, byte[][] unitMap) {
        try {
            recordStore = RecordStore.openRecordStore("table" + String.valueOf(slot), true);
            // forceSave true always writes. With false, an existing record is loaded and an empty
            // store is written from the arguments, so a first call with false still creates the
            // save.
            boolean load = !forceSave && recordStore.getNumRecords() != 0;
            if (load) {
                buffer = recordStore.getRecord(1);
                // Layout: bytes 0-5 are the header and 6-9 hold storyStep. Unit i then fills bytes
                // 10+37i through 42+37i. The map fields start right after the last unit's bytes.
                BattleMap.chapterIndex = buffer[0];
                BattleMap.turnCounter = buffer[1];
                BattleMap.lastPlayerIndex = buffer[2];
                BattleMap.lastUnitIndex = buffer[3];
                BattleMap.cursorTileRow = buffer[4];
                BattleMap.cursorTileCol = buffer[5];
                BattleMap.oldCursorRow = BattleMap.cursorTileRow;
                BattleMap.oldCursorCol = BattleMap.cursorTileCol;
                // Little-endian 32-bit, but the top byte is masked to its low four bits. Only 0 to
                // 2^28-1 reads back intact, e.g. 0x12345678 returns as 0x02345678. The same holds
                // for cursorOffsetY, cursorOffsetX, cursorBaseX, cursorBaseY and gold.
                BattleMap.storyStep = 0 | (buffer[9]) & 15;
                BattleMap.storyStep = (BattleMap.storyStep << 8) | ((buffer[8]) & 255);
                BattleMap.storyStep = (BattleMap.storyStep << 8) | ((buffer[7]) & 255);
                BattleMap.storyStep = (BattleMap.storyStep << 8) | ((buffer[6]) & 255);
                byte unitIdx = 0;
                // Bounds are inclusive and lastUnitIndex comes from byte 3 just read, so a stored
                // 2 restores units 0, 1 and 2; BattleMap.units needs that many entries.
                while (unitIdx <= BattleMap.lastUnitIndex) {
                    BattleMap.units[unitIdx].team = buffer[10 + unitIdx * 37];
                    BattleMap.units[unitIdx].level = buffer[11 + unitIdx * 37];
                    BattleMap.units[unitIdx].job = buffer[12 + unitIdx * 37];
                    BattleMap.units[unitIdx].hp = buffer[13 + unitIdx * 37];
                    BattleMap.units[unitIdx].maxHp = buffer[14 + unitIdx * 37];
                    BattleMap.units[unitIdx].strength = buffer[15 + unitIdx * 37];
                    BattleMap.units[unitIdx].defense = buffer[16 + unitIdx * 37];
                    BattleMap.units[unitIdx].skill = buffer[17 + unitIdx * 37];
                    BattleMap.units[unitIdx].luck = buffer[18 + unitIdx * 37];
                    BattleMap.units[unitIdx].defense = buffer[19 + unitIdx * 37];
                    BattleMap.units[unitIdx].move = buffer[20 + unitIdx * 37];
                    BattleMap.units[unitIdx].exp = buffer[21 + unitIdx * 37];
                    BattleMap.units[unitIdx].magic = buffer[22 + unitIdx * 37];
                    BattleMap.units[unitIdx].maxMp = buffer[23 + unitIdx * 37];
                    BattleMap.units[unitIdx].speed = buffer[24 + unitIdx * 37];
                    BattleMap.units[unitIdx].status = buffer[25 + unitIdx * 37];
                    BattleMap.units[unitIdx].statusTurns = buffer[26 + unitIdx * 37];
                    BattleMap.units[unitIdx].facing = buffer[27 + unitIdx * 37];
                    BattleMap.units[unitIdx].phase = buffer[28 + unitIdx * 37];
                    BattleMap.units[unitIdx].acted = buffer[29 + unitIdx * 37];
                    BattleMap.units[unitIdx].characterId = buffer[30 + unitIdx * 37];
                    // The record holds no names; an id outside 0 to 14 leaves the unit with an
                    // empty name.
                    BattleMap.units[unitIdx].name = RecordStoreManager.getUnitName(BattleMap.units[unitIdx].characterId);
                    BattleMap.units[unitIdx].tileRow = buffer[31 + unitIdx * 37];
                    BattleMap.units[unitIdx].tileCol = buffer[32 + unitIdx * 37];
                    BattleMap.units[unitIdx].setJob(BattleMap.units[unitIdx].job);
                    byte slotIdx = 0;
                    // Weapon and item bytes alternate: slot s uses 33+2s and 34+2s plus the unit's
                    // 37*i, so for unit 1 the slot 4 item byte is 34+37+8 = 79.
                    while (slotIdx <= 4) {
                        BattleMap.units[unitIdx].weaponSlots[slotIdx].assign(BattleMap.units[unitIdx].job, slotIdx, buffer[33 + unitIdx * 37 + slotIdx * 2]);
                        BattleMap.units[unitIdx].itemSlots[slotIdx].assign(BattleMap.units[unitIdx].job, slotIdx, buffer[34 + unitIdx * 37 + slotIdx * 2]);
                        slotIdx = (byte) (slotIdx + 1);
                    }
                    unitIdx = (byte) (unitIdx + 1);
                }
                // With lastUnitIndex 0 the fields fall as follows: maxRow 43, maxCol 44,
                // cursorOffsetY 45-48, cursorOffsetX 49-52, cursorBaseX 53-56, cursorBaseY 57-60,
                // stored weapons 61-80, stored items 81-110, gold 111-114, counts 115-116, tiles from 117. Each
                // further unit shifts all of these by 37.
                BattleMap.maxRow = buffer[35 + BattleMap.lastUnitIndex * 37 + 8];
                BattleMap.maxCol = buffer[36 + BattleMap.lastUnitIndex * 37 + 8];
                // Each four-byte value is rebuilt from its highest byte down, shifting left by 8
                // each step, which undoes writeInt's order; for lastUnitIndex 0 the high byte here
                // is 48.
                BattleMap.cursorOffsetY = (0 | ((buffer[40 + BattleMap.lastUnitIndex * 37 + 8]) & 15));
                BattleMap.cursorOffsetY = (BattleMap.cursorOffsetY << 8) | ((buffer[39 + BattleMap.lastUnitIndex * 37 + 8]) & 255);
                BattleMap.cursorOffsetY = (BattleMap.cursorOffsetY << 8) | ((buffer[38 + BattleMap.lastUnitIndex * 37 + 8]) & 255);
                BattleMap.cursorOffsetY = (BattleMap.cursorOffsetY << 8) | ((buffer[37 + BattleMap.lastUnitIndex * 37 + 8]) & 255);
                BattleMap.cursorOffsetX = (0 | ((buffer[44 + BattleMap.lastUnitIndex * 37 + 8]) & 15));
                BattleMap.cursorOffsetX = (BattleMap.cursorOffsetX << 8) | ((buffer[43 + BattleMap.lastUnitIndex * 37 + 8]) & 255);
                BattleMap.cursorOffsetX = (BattleMap.cursorOffsetX << 8) | ((buffer[42 + BattleMap.lastUnitIndex * 37 + 8]) & 255);
                BattleMap.cursorOffsetX = (BattleMap.cursorOffsetX << 8) | ((buffer[41 + BattleMap.lastUnitIndex * 37 + 8]) & 255);
                BattleMap.cursorBaseX = (0 | ((buffer[48 + BattleMap.lastUnitIndex * 37 + 8]) & 15));
                BattleMap.cursorBaseX = (BattleMap.cursorBaseX << 8) | ((buffer[47 + BattleMap.lastUnitIndex * 37 + 8]) & 255);
                BattleMap.cursorBaseX = (BattleMap.cursorBaseX << 8) | ((buffer[46 + BattleMap.lastUnitIndex * 37 + 8]) & 255);
                BattleMap.cursorBaseX = (BattleMap.cursorBaseX << 8) | ((buffer[45 + BattleMap.lastUnitIndex * 37 + 8]) & 255);
                BattleMap.cursorBaseY = (0 | ((buffer[52 + BattleMap.lastUnitIndex * 37 + 8]) & 15));
                BattleMap.cursorBaseY = (BattleMap.cursorBaseY << 8) | ((buffer[51 + BattleMap.lastUnitIndex * 37 + 8]) & 255);
                BattleMap.cursorBaseY = (BattleMap.cursorBaseY << 8) | ((buffer[50 + BattleMap.lastUnitIndex * 37 + 8]) & 255);
                BattleMap.cursorBaseY = (BattleMap.cursorBaseY << 8) | ((buffer[49 + BattleMap.lastUnitIndex * 37 + 8]) & 255);
                // Offsets are saved as magnitudes; the sign follows from which half of the map the cursor is in.
                if (BattleMap.cursorTileRow < BattleMap.maxRow / 2) {
                    // Example: with maxRow 20 and cursorTileRow 5, 5 < 10 makes the offset negative.
                    // At cursorTileRow 10 it stays positive, whatever sign it had when saved.
                    BattleMap.cursorOffsetY = -BattleMap.cursorOffsetY;
                }
                // Integer division sets the split: with maxCol 15 the half is 7, so column 6 gives
                // a negative offset and column 7 a positive one.
                if (BattleMap.cursorTileCol < BattleMap.maxCol / 2) {
                    BattleMap.cursorOffsetX = -BattleMap.cursorOffsetX;
                }
                byte storedWeaponIdx = 0;
                while (storedWeaponIdx < 20) {
                    // 53+8 = 61 places the 20 stored weapon bytes right after cursorBaseY. The stored item base
                    // 54+8+19 = 81 follows the last stored weapon byte.
                    BattleMap.storedWeapons[storedWeaponIdx].assign((byte) -1, storedWeaponIdx, buffer[53 + BattleMap.lastUnitIndex * 37 + 8 + storedWeaponIdx]);
                    storedWeaponIdx = (byte) (storedWeaponIdx + 1);
                }
                byte storedItemIdx = 0;
                while (storedItemIdx < 30) {
                    // Base 54+8+19 = 81 plus 37*lastUnitIndex; with lastUnitIndex 1, stored item 0
                    // is read from byte 118.
                    BattleMap.storedItems[storedItemIdx].assign((byte) -1, storedItemIdx, buffer[54 + BattleMap.lastUnitIndex * 37 + 8 + 19 + storedItemIdx]);
                    storedItemIdx = (byte) (storedItemIdx + 1);
                }
                // 55+8+19+29 = 111 + 37*lastUnitIndex, right after the 30 stored item bytes.
                int offset = 55 + BattleMap.lastUnitIndex * 37 + 8 + 19 + 29;
                BattleMap.gold = (0 | ((buffer[offset + 3]) & 15));
                BattleMap.gold = (BattleMap.gold << 8) | ((buffer[offset + 2]) & 255);
                BattleMap.gold = (BattleMap.gold << 8) | ((buffer[offset + 1]) & 255);
                BattleMap.gold = (BattleMap.gold << 8) | ((buffer[offset]) & 255);
                offset += 4;
                // These shifts are not in the record, so a load always resets them to 0.
                BattleMap.columnShift = 0;
                BattleMap.rowShift = 0;
                // Single bytes right after gold: bytes 115 and 116 when lastUnitIndex is 0.
                BattleMap.storedWeaponCount = buffer[offset];
                BattleMap.storedItemCount = buffer[offset + 1];
                offset += 2;
                byte row = 0;
                // Tile (row,col) is read from offset + row*(maxCol+1) + col, with both bounds
                // inclusive. The save loop uses the same formula, so the two must change together.
                while (row <= BattleMap.maxRow) {
                    byte col = 0;
                    while (col <= BattleMap.maxCol) {
                        // With maxCol 9, tile (2,3) is read from offset + 2*10 + 3 = offset + 23.
                        BattleMap.unitMap[row][col] = buffer[offset + row * (BattleMap.maxCol + 1) + col];
                        col++;
                    }
                    row++;
                }
            } else {
                // The header comes from the arguments, not BattleMap; lastUnitIndex, maxRow and
                // maxCol set every offset below, and load reads them back from these bytes first,
                // so both sides compute the same layout.
                buffer[0] = chapterIndex;
                buffer[1] = turnCounter;
                buffer[2] = lastPlayerIndex;
                buffer[3] = lastUnitIndex;
                buffer[4] = cursorTileRow;
                buffer[5] = cursorTileCol;
                writeInt(6, storyStep);
                byte unitIdx = 0;
                // Unit data, cursor values, stored lists, gold and counts come from BattleMap
                // itself; only the header fields and the tiles come from the arguments.
                while (unitIdx <= lastUnitIndex) {
                    buffer[10 + unitIdx * 37] = BattleMap.units[unitIdx].team;
                    buffer[11 + unitIdx * 37] = BattleMap.units[unitIdx].level;
                    buffer[12 + unitIdx * 37] = BattleMap.units[unitIdx].job;
                    buffer[13 + unitIdx * 37] = BattleMap.units[unitIdx].hp;
                    buffer[14 + unitIdx * 37] = BattleMap.units[unitIdx].maxHp;
                    buffer[15 + unitIdx * 37] = BattleMap.units[unitIdx].strength;
                    buffer[16 + unitIdx * 37] = BattleMap.units[unitIdx].defense;
                    buffer[17 + unitIdx * 37] = BattleMap.units[unitIdx].skill;
                    buffer[18 + unitIdx * 37] = BattleMap.units[unitIdx].luck;
                    buffer[19 + unitIdx * 37] = BattleMap.units[unitIdx].defense;
                    buffer[20 + unitIdx * 37] = BattleMap.units[unitIdx].move;
                    buffer[21 + unitIdx * 37] = BattleMap.units[unitIdx].exp;
                    buffer[22 + unitIdx * 37] = BattleMap.units[unitIdx].magic;
                    buffer[23 + unitIdx * 37] = BattleMap.units[unitIdx].maxMp;
                    buffer[24 + unitIdx * 37] = BattleMap.units[unitIdx].speed;
                    buffer[25 + unitIdx * 37] = BattleMap.units[unitIdx].status;
                    buffer[26 + unitIdx * 37] = BattleMap.units[unitIdx].statusTurns;
                    buffer[27 + unitIdx * 37] = BattleMap.units[unitIdx].facing;
                    buffer[28 + unitIdx * 37] = BattleMap.units[unitIdx].phase;
                    buffer[29 + unitIdx * 37] = BattleMap.units[unitIdx].acted;
                    buffer[30 + unitIdx * 37] = BattleMap.units[unitIdx].characterId;
                    buffer[31 + unitIdx * 37] = BattleMap.units[unitIdx].tileRow;
                    buffer[32 + unitIdx * 37] = BattleMap.units[unitIdx].tileCol;
                    byte slotIdx = 0;
                    while (slotIdx <= 4) {
                        // Only each slot's item id is stored, and every slot must hold an item
                        // object because its id is read without a check; load rebuilds the slot
                        // through assign with the job, slot and id.
                        buffer[33 + unitIdx * 37 + slotIdx * 2] = BattleMap.units[unitIdx].weaponSlots[slotIdx].item.id;
                        buffer[34 + unitIdx * 37 + slotIdx * 2] = BattleMap.units[unitIdx].itemSlots[slotIdx].item.id;
                        slotIdx = (byte) (slotIdx + 1);
                    }
                    unitIdx = (byte) (unitIdx + 1);
                }
                buffer[35 + lastUnitIndex * 37 + 8] = maxRow;
                buffer[36 + lastUnitIndex * 37 + 8] = maxCol;
                // An offset of -3 is written as 3; load gives it back its sign from the cursor's
                // half of the map, not from this value.
                if (BattleMap.cursorOffsetY < 0) {
                    writeInt(37 + lastUnitIndex * 37 + 8, -BattleMap.cursorOffsetY);
                } else {
                    writeInt(37 + lastUnitIndex * 37 + 8, BattleMap.cursorOffsetY);
                }
                if (BattleMap.cursorOffsetX < 0) {
                    writeInt(41 + lastUnitIndex * 37 + 8, -BattleMap.cursorOffsetX);
                } else {
                    writeInt(41 + lastUnitIndex * 37 + 8, BattleMap.cursorOffsetX);
                }
                writeInt(45 + lastUnitIndex * 37 + 8, BattleMap.cursorBaseX);
                writeInt(49 + lastUnitIndex * 37 + 8, BattleMap.cursorBaseY);
                byte storedWeaponIdx = 0;
                while (storedWeaponIdx < 20) {
                    buffer[53 + lastUnitIndex * 37 + 8 + storedWeaponIdx] = BattleMap.storedWeapons[storedWeaponIdx].item.id;
                    storedWeaponIdx = (byte) (storedWeaponIdx + 1);
                }
                byte storedItemIdx = 0;
                while (storedItemIdx < 30) {
                    buffer[54 + lastUnitIndex * 37 + 8 + 19 + storedItemIdx] = BattleMap.storedItems[storedItemIdx].item.id;
                    storedItemIdx = (byte) (storedItemIdx + 1);
                }
                // Must equal the load's offset, 111 + 37*lastUnitIndex, followed by gold, the two
                // counts and the tiles in the same order.
                int offset = 55 + lastUnitIndex * 37 + 8 + 19 + 29;
                writeInt(offset, BattleMap.gold);
                offset += 4;
                buffer[offset] = BattleMap.storedWeaponCount;
                buffer[offset + 1] = BattleMap.storedItemCount;
                offset += 2;
                byte row = 0;
                // With lastUnitIndex 0 and maxRow = maxCol = 19, the 400 tile bytes fill 117 to
                // 516; in general 117 + 37*lastUnitIndex + (maxRow+1)*(maxCol+1) must not exceed
                // 2700, or the packing throws and nothing is saved.
                while (row <= maxRow) {
                    byte col = 0;
                    while (col <= maxCol) {
                        buffer[offset + row * (maxCol + 1) + col] = unitMap[row][col];
                        col++;
                    }
                    row++;
                }
                // A fresh store's first added record gets id 1, the id every later getRecord and
                // setRecord here uses. All 2700 bytes go out, so bytes past this layout keep
                // whatever an earlier load or save left in buffer.
                if (recordStore.getNumRecords() == 0) {
                    recordStore.addRecord(buffer, 0, 2700);
                } else {
                    recordStore.setRecord(1, buffer, 0, 2700);
                }
            }
        } catch (Exception e) {
            // Any failure is only printed; in the load branch, BattleMap fields set before the
            // failure stay set, and in the save branch the record is left as it was.
            System.out.println(e.toString());
        } finally {
            // Closed on failure too, so a full store is not left open.
            try {
                recordStore.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Ids 0 to 14 map to fixed names; any other id falls through the switch and returns an empty
     * string.
     */
    public static String getUnitName(byte characterId) {
        String result = "";
        switch (characterId) {
            case 0:
                result = "法恩";
                break;
            case 1:
                result = "玛斯卡";
                break;
            case 2:
                result = "贝瑞娜";
                break;
            case 3:
                result = "维拉";
                break;
            case 4:
                result = "塞斯";
                break;
            case 5:
                result = "山贼头";
                break;
            case 6:
                result = "山贼";
                break;
            case 7:
                result = "拉古达";
                break;
            case 8:
                result = "拉斐尔";
                break;
            case 9:
                result = "士兵";
                break;
            case 10:
                result = "杀手";
                break;
            case 11:
                result = "暗杀者";
                break;
            case 12:
                result = "艾维尔";
                break;
            case 13:
                result = "亡灵";
                break;
            case 14:
                result = "卡塞";
        }
        return result;
    }

    public final void loadScore() {
        try {
            recordStore = RecordStore.openRecordStore("score", true);
            // An empty store gets no record here: only buffer bytes 0 to 7 are zeroed, and bufferC
            // keeps whatever it held.
            boolean empty = (recordStore.getNumRecords() == 0);
            if (empty) {
                byte i = 0;
                while (i <= 7) {
                    buffer[i] = 0;
                    i++;
                }
            } else {
                buffer = recordStore.getRecord(1);
                byte i = 0;
                while (i <= 7) {
                    // Only the first eight bytes of the record reach the shared bufferC.
                    GameCanvas.bufferC[i] = buffer[i];
                    i++;
                }
            }
            recordStore.closeRecordStore();
        } catch (RecordStoreFullException e) {
            System.out.println(e.toString());
        } catch (RecordStoreNotFoundException e) {
            System.out.println(e.toString());
        } catch (RecordStoreException e) {
            System.out.println(e.toString());
        }
    }

    /**
     * param true always writes bufferC[0..7]. With false, an existing record is loaded into
     * bufferC, and an empty store gets bufferC written. All record store exceptions are dropped
     * silently, and the store is closed either way.
     */
    public final void syncScore(boolean param) {
        try {
            recordStore = RecordStore.openRecordStore("score", true);
            boolean load = !param && recordStore.getNumRecords() != 0;
            if (load) {
                buffer = recordStore.getRecord(1);
                GameCanvas.bufferC[0] = buffer[0];
                GameCanvas.bufferC[1] = buffer[1];
                GameCanvas.bufferC[2] = buffer[2];
                GameCanvas.bufferC[3] = buffer[3];
                GameCanvas.bufferC[4] = buffer[4];
                GameCanvas.bufferC[5] = buffer[5];
                GameCanvas.bufferC[6] = buffer[6];
                GameCanvas.bufferC[7] = buffer[7];
            } else {
                buffer[0] = GameCanvas.bufferC[0];
                buffer[1] = GameCanvas.bufferC[1];
                buffer[2] = GameCanvas.bufferC[2];
                buffer[3] = GameCanvas.bufferC[3];
                buffer[4] = GameCanvas.bufferC[4];
                buffer[5] = GameCanvas.bufferC[5];
                buffer[6] = GameCanvas.bufferC[6];
                buffer[7] = GameCanvas.bufferC[7];
                // Only eight bytes carry data, but the full 2700-byte buffer is stored, as in the
                // table saves.
                if (recordStore.getNumRecords() == 0) {
                    recordStore.addRecord(buffer, 0, 2700);
                } else {
                    recordStore.setRecord(1, buffer, 0, 2700);
                }
            }
        } catch (RecordStoreFullException e) {
        } catch (RecordStoreNotFoundException e2) {
        } catch (RecordStoreException e3) {
        } finally {
            try {
                recordStore.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }
}
