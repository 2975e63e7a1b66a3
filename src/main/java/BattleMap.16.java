import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BattleMap implements Screen {

	// screen offsets of the map view
	int scrollX;
	int scrollY;
	public static int cursorX2;
	public static int battleY;

	public static byte cursorCol;
	public static byte selectedIndex;
	public static byte moveRight;
	public static byte moveLeft;
	public static byte moveDown;
	public static byte moveUp;

	// Terrain / battle map state
	public static byte[][] terrain;
	public static byte[][] tileMap;
	byte[][] reachable;
	public static Unit[] units;
	public static byte activePlayerCount;
	public static byte col_cnt;
	public static byte row_cnt;
	public static byte BattleBackStatus;
	long randnum;

	// stat gain counters, raised on each successful growth roll
	byte hpGain;
	byte attackGain;
	byte defenseGain;
	byte magicGain;
	byte resistanceGain;
	byte speedGain;
	byte skillGain;
	byte luckGain;

	boolean move;
	String text = "";

	// ── Stat gain system ──
	void rollStatGain(byte b, byte c) {
		// percent roll, seeded by the previous result
		byte n = (byte) (Math.abs(new Random(randnum).nextInt()) % 100);
		// n is always 0 to 99. Storing it reseeds the next roll, and a success below replaces the
		// seed with the new counter value, so each roll depends on earlier results.
		randnum = n;

		// Codes other than those listed leave every stat and counter unchanged, but the roll has
		// still reseeded randnum.
		switch (c) {
		case 0x06:
			// A growth value of g passes on g+1 of the 100 outcomes. A growth of 0 still succeeds
			// when n is 0, and 99 or more always succeeds.
			if (n <= units[b].hpGrowth) {
				hpGain++;
				randnum = hpGain;
				// The counter rises before it is added, so repeated successes between resets add
				// 1, then 2, then 3. Two hp successes raise hp and maxHp by 3 in total.
				units[b].hp += hpGain;
				units[b].maxHp += hpGain;
			}
			break;
		case 0x08:
			if (n <= units[b].attackGrowth) { attackGain++; randnum = attackGain; units[b].attack += attackGain; }
			break;
		case 0x0A:
			if (n <= units[b].defenseGrowth) { defenseGain++; randnum = defenseGain; units[b].defense += defenseGain; }
			break;
		case 0x0C:
			if (n <= units[b].magicGrowth) { magicGain++; randnum = magicGain; units[b].magic += magicGain; }
			break;
		case 0x0E:
			if (n <= units[b].resistanceGrowth) { resistanceGain++; randnum = resistanceGain; units[b].resistance += resistanceGain; }
			break;
		case 0x10:
			if (n <= units[b].speedGrowth) { speedGain++; randnum = speedGain; units[b].speed += speedGain; }
			break;
		case 0x12:
			if (n <= units[b].skillGrowth) { skillGain++; randnum = skillGain; units[b].skill += skillGain; }
			break;
		case 0x14:
			// Luck uses a strict comparison, so a growth of g passes on g outcomes and a growth of
			// 0 never succeeds.
			if (n < units[b].luckGrowth) { luckGain++; randnum = luckGain; units[b].luck += luckGain; }
			break;
		// The counters persist across calls until this code clears them. Clearing them between
		// units keeps one unit's gains from inflating the next unit's.
		case 0x28: // reset all counters
			hpGain = 0;
			attackGain = 0;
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
	int movementCost(byte b, byte c) {
		// Every class from 0 to 7 shares one table. Any class or terrain value outside 0 to 7
		// yields a cost of 0.
		int terrainCost = 0;
		switch(units[b].classType) {
		case 0:
			switch(c) {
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
			switch(c) {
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
			switch(c) {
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
			switch(c) {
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
			switch(c) {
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
			switch(c) {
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
			switch(c) {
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
			switch(c) {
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
	// whether unit c can hit unit b, by grid distance and c's class
	boolean canReach(byte b, byte c) {
		// Distance is Manhattan, in tiles. Classes 0x01, 0x07, 0x09 and 0x0E hit only at exactly
		// 2, so an adjacent foe is out of reach, and classes not listed never reach.
		int dist = BattleMap.abs(units[c].gridY - units[b].gridY) + BattleMap.abs(units[c].gridX
				- units[b].gridX);
		if (units[c].classType == 0x06)
			return false;
		if ((units[c].classType == 0x00 || units[c].classType == 0x03 || units[c].classType == 0x04
				|| units[c].classType == 0x08 || units[c].classType == 0x0B || units[c].classType == 0x0C)
				&& dist <= 0x01)
			return true;
		if ((units[c].classType == 0x01 || units[c].classType == 0x07 || units[c].classType == 0x09 || units[c].classType == 0x0E)
				&& dist == 0x02)
			return true;
		if ((units[c].classType == 0x02 || units[c].classType == 0x05 || units[c].classType == 0x0A || units[c].classType == 0x0D)
				&& dist <= 0x02)
			return true;
		return false;
	}

	// screen position of a tile; the view stops scrolling near the map edges
	int screenY(byte b) {
		// Tiles are 24 pixels. Within three columns of either edge the view pins and the cursor
		// moves on screen instead. With cursorCol at 2, tile 4 lands at battleY + scrollX and tile
		// 2 lands 48 pixels before it.
		if (cursorCol <= 0x03)
			return battleY + (b - 0x03 - 0x01) * 0x18 + scrollX;
		else if (cursorCol >= col_cnt - 0x03 - 0x01)
			return battleY + (b - (col_cnt - 0x03 - 0x01)) * 0x18 + scrollX;
		return battleY + (b - cursorCol) * 0x18 + scrollX;
	}

	/**
	 * Same rule as screenY, driven by selectedIndex, row_cnt, cursorX2 and scrollY.
	 */
	int screenX(byte b) {
		if (selectedIndex <= 0x03)
			return cursorX2 + (b - 0x03 - 0x01) * 0x18 + scrollY;
		else if (selectedIndex >= row_cnt - 0x03 - 0x01)
			return cursorX2 + (b - (row_cnt - 0x03 - 0x01)) * 0x18 + scrollY;
		return cursorX2 + (b - selectedIndex) * 0x18 + scrollY;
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
	int getTerrainType(byte b, byte c) {
		switch (terrain[b][c]) {
		case 2: case 3: case 4:
			return 3;
		case 12: case 13: case 14:
			return 5;
		default:
			return 0;
		}
	}


	// ── AI method implementations ──
	// picks the nearest enemy, the free tile next to it closest to this unit,
	// and the reachable tile closest to that one; queues the move toward it
	void stepTowardTarget(byte b) {
		// At least one unit in 0 to activePlayerCount must have a state other than -1 and 0x0D, or
		// target stays -1 and cannot index units. Distances are squared, so a candidate at 999 or
		// more is never chosen.
		byte target = -1;
		int minDist = 999;
		for (byte i = 0; i <= activePlayerCount; i++) {
			int d = (units[i].gridY - units[b].gridY) * (units[i].gridY - units[b].gridY) + 
				(units[i].gridX - units[b].gridX) * (units[i].gridX - units[b].gridX);
			if (minDist > d && units[i].state != -1 && units[i].state != 0x0D) {
				minDist = d;
				target = i;
			}
		}
		int minRange = 9999;
		byte tx = units[b].gridY;
		byte ty = units[b].gridX;
		// If no free tile around the target qualifies, the goal stays on the target's own tile.
		byte px = units[target].gridY;
		byte py = units[target].gridX;
		
		// These classes hit only at distance 2 in canReach, so adjacent tiles are not offered to
		// them as goals.
		if (units[b].classType != 0x01 && units[b].classType != 0x07 && 
				units[b].classType != 0x09 && units[b].classType != 0x0E) {
			if (units[target].gridY - 1 >= 0 &&
					tileMap[units[target].gridY - 1][units[target].gridX] == -1) {
				int candDist = (units[b].gridY - (units[target].gridY - 1)) * 
							(units[b].gridY - (units[target].gridY - 1)) +
							(units[b].gridX - units[target].gridX) *
							(units[b].gridX - units[target].gridX);
				if (candDist < minRange) {
					minRange = candDist;
					px = (byte) (units[target].gridY - 1);
					py = (byte) units[target].gridX;
				}
			}
			// col_cnt and row_cnt serve as the last valid indices, not sizes, here and in the scan
			// below.
			if (units[target].gridY + 1 <= col_cnt &&
					tileMap[units[target].gridY + 1][units[target].gridX] == -1) {
				int candDist = (units[b].gridY - (units[target].gridY + 1)) * 
							(units[b].gridY - (units[target].gridY + 1)) +
							(units[b].gridX - units[target].gridX) *
							(units[b].gridX - units[target].gridX);
				if (candDist < minRange) {
					minRange = candDist;
					px = (byte) (units[target].gridY + 1);
					py = (byte) units[target].gridX;
				}
			}
			if (units[target].gridX - 1 >= 0 &&
					tileMap[units[target].gridY][units[target].gridX - 1] == -1) {
				int candDist = (units[b].gridY - units[target].gridY) * 
							(units[b].gridY - units[target].gridY) +
							(units[b].gridX - (units[target].gridX - 1)) *
							(units[b].gridX - (units[target].gridX - 1));
				if (candDist < minRange) {
					minRange = candDist;
					px = (byte) units[target].gridY;
					py = (byte) (units[target].gridX - 1);
				}
			}
			if (units[target].gridX + 1 <= row_cnt &&
					tileMap[units[target].gridY][units[target].gridX + 1] == -1) {
				int candDist = (units[b].gridY - units[target].gridY) * 
							(units[b].gridY - units[target].gridY) +
							(units[b].gridX - (units[target].gridX + 1)) *
							(units[b].gridX - (units[target].gridX + 1));
				if (candDist < minRange) {
					minRange = candDist;
					px = (byte) units[target].gridY;
					py = (byte) (units[target].gridX + 1);
				}
			}
		}
		
		// rangeType 2 adds the tiles at Manhattan distance 2. An adjacent candidate found earlier
		// keeps its place on a tie, since only a strictly smaller distance replaces it.
		if (units[b].rangeType == 0x02) {
			if (units[target].gridY - 2 >= 0 &&
					tileMap[units[target].gridY - 2][units[target].gridX] == -1) {
				int candDist = (units[b].gridY - (units[target].gridY - 2)) * 
							(units[b].gridY - (units[target].gridY - 2)) +
							(units[b].gridX - units[target].gridX) *
							(units[b].gridX - units[target].gridX);
				if (candDist < minRange) {
					minRange = candDist;
					px = (byte) (units[target].gridY - 2);
					py = (byte) units[target].gridX;
				}
			}
			if (units[target].gridY - 1 >= 0 &&
					units[target].gridX - 1 >= 0 &&
					tileMap[units[target].gridY - 1][units[target].gridX - 1] == -1) {
				int candDist = (units[b].gridY - (units[target].gridY - 1)) * 
							(units[b].gridY - (units[target].gridY - 1)) +
							(units[b].gridX - (units[target].gridX - 1)) *
							(units[b].gridX - (units[target].gridX - 1));
				if (candDist < minRange) {
					minRange = candDist;
					px = (byte) (units[target].gridY - 1);
					py = (byte) (units[target].gridX - 1);
				}
			}
			if (units[target].gridY - 1 >= 0 &&
					units[target].gridX + 1 <= row_cnt &&
					tileMap[units[target].gridY - 1][units[target].gridX + 1] == -1) {
				int candDist = (units[b].gridY - (units[target].gridY - 1)) * 
							(units[b].gridY - (units[target].gridY - 1)) +
							(units[b].gridX - (units[target].gridX + 1)) *
							(units[b].gridX - (units[target].gridX + 1));
				if (candDist < minRange) {
					minRange = candDist;
					px = (byte) (units[target].gridY - 1);
					py = (byte) (units[target].gridX + 1);
				}
			}
			if (units[target].gridX - 2 >= 0 &&
					tileMap[units[target].gridY][units[target].gridX - 2] == -1) {
				int candDist = (units[b].gridY - units[target].gridY) * 
							(units[b].gridY - units[target].gridY) +
							(units[b].gridX - (units[target].gridX - 2)) *
							(units[b].gridX - (units[target].gridX - 2));
				if (candDist < minRange) {
					minRange = candDist;
					px = (byte) units[target].gridY;
					py = (byte) (units[target].gridX - 2);
				}
			}
			if (units[target].gridX + 2 <= row_cnt &&
					tileMap[units[target].gridY][units[target].gridX + 2] == -1) {
				int candDist = (units[b].gridY - units[target].gridY) * 
							(units[b].gridY - units[target].gridY) +
							(units[b].gridX - (units[target].gridX + 2)) *
							(units[b].gridX - (units[target].gridX + 2));
				if (candDist < minRange) {
					minRange = candDist;
					px = (byte) units[target].gridY;
					py = (byte) (units[target].gridX + 2);
				}
			}
			if (units[target].gridY + 1 <= col_cnt &&
					units[target].gridX - 1 >= 0 &&
					tileMap[units[target].gridY + 1][units[target].gridX - 1] == -1) {
				int candDist = (units[b].gridY - (units[target].gridY + 1)) * 
							(units[b].gridY - (units[target].gridY + 1)) +
							(units[b].gridX - (units[target].gridX - 1)) *
							(units[b].gridX - (units[target].gridX - 1));
				if (candDist < minRange) {
					minRange = candDist;
					px = (byte) (units[target].gridY + 1);
					py = (byte) (units[target].gridX - 1);
				}
			}
			if (units[target].gridY + 1 <= col_cnt &&
					units[target].gridX + 1 <= row_cnt &&
					tileMap[units[target].gridY + 1][units[target].gridX + 1] == -1) {
				int candDist = (units[b].gridY - (units[target].gridY + 1)) * 
							(units[b].gridY - (units[target].gridY + 1)) +
							(units[b].gridX - (units[target].gridX + 1)) *
							(units[b].gridX - (units[target].gridX + 1));
				if (candDist < minRange) {
					minRange = candDist;
					px = (byte) (units[target].gridY + 1);
					py = (byte) (units[target].gridX + 1);
				}
			}
			if (units[target].gridY + 2 <= col_cnt &&
					tileMap[units[target].gridY + 2][units[target].gridX] == -1) {
				int candDist = (units[b].gridY - (units[target].gridY + 2)) * 
							(units[b].gridY - (units[target].gridY + 2)) +
							(units[b].gridX - units[target].gridX) *
							(units[b].gridX - units[target].gridX);
				if (candDist < minRange) {
					minRange = candDist;
					px = (byte) (units[target].gridY + 2);
					py = (byte) units[target].gridX;
				}
			}
		}
		
		minRange = 9999;
		units[b].targetY = units[target].gridY;
		units[b].targetX = units[target].gridX;
		// Only tiles marked 1 in reachable and holding -1 in tileMap count. On equal distance the
		// first tile scanned wins, and if none qualifies, tx and ty keep the unit's current tile.
		for (byte i = 0; i <= col_cnt; i++) {
			for (byte k = 0; k <= row_cnt; k++) {
				if (reachable[i][k] == 1 && tileMap[i][k] == -1) {
					int candDist = (i - px) * (i - px) + (k - py) * (k - py);
					if (candDist < minRange) {
						minRange = candDist;
						tx = i;
						ty = k;
					}
				}
			}
		}
		
		// The deltas are added to the pending move counters rather than assigned, so the counters
		// must be cleared before each call.
		if (units[b].gridY - tx < 0) {
			moveRight += -units[b].gridY + tx;
		} else {
			moveLeft += units[b].gridY - tx;
		}
		if (units[b].gridX - ty < 0) {
			moveDown += -units[b].gridX + ty;
		} else {
			moveUp += units[b].gridX - ty;
		}
		// inPosition is true only when the tile found is the goal tile itself. Otherwise the unit
		// stops short of it.
		if (tx == px && ty == py) {
			units[b].inPosition = true;
		} else {
			units[b].inPosition = false;
		}
	}

	void updateMoveDelta(byte b) {
		// Unlike stepTowardTarget, this overwrites the counters. A zero offset writes 0 into
		// moveLeft or moveUp.
		byte dx = (byte) (units[b].gridY - cursorCol);
		byte dy = (byte) (units[b].gridX - selectedIndex);
		if (dx > 0) {
			moveRight = dx;
		} else {
			moveLeft = (byte) (-dx);
		}
		if (dy > 0) {
			moveDown = dy;
		} else {
			moveUp = (byte) (-dy);
		}
	}

	// whether the nearest enemy lies within the given radius
	boolean isTargetInRange(byte b, int range) {
		// The nearest target is chosen the same way as in stepTowardTarget, with the same
		// precondition. Squared distances are compared, so with range 2 an offset of (1, 1) counts
		// but (2, 1) does not.
		byte target = -1;
		int minDist = 999;
		for (byte i = 0; i <= activePlayerCount; i++) {
			int d = (units[i].gridY - units[b].gridY) * (units[i].gridY - units[b].gridY) + (units[i].gridX - units[b].gridX) * (units[i].gridX - units[b].gridX);
			if (minDist > d && units[i].state != -1 && units[i].state != 0x0D) {
				minDist = d;
				target = i;
			}
		}
		if ((units[target].gridY - units[b].gridY) * (units[target].gridY - units[b].gridY) + 
				(units[target].gridX - units[b].gridX) * (units[target].gridX - units[b].gridX) <= range * range) {
			return true;
		}
		return false;
	}
}
