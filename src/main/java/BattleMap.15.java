import java.util.Random;
import java.util.Vector;

public class BattleMap implements Screen {

	public static int mapSize;

	public static byte selectedIndex;
	public static byte animFrame;

	public static byte[][] terrain;
	/**
	 * Holds a unit index per tile, or -1 when the tile is empty.
	 */
	public static byte[][] tileMap;
	/**
	 * Set to 1 by computeReachable for tiles in the current attack pattern.
	 */
	byte[][] reachable;
	public static Unit[] units;
	public static byte activeUnit;
	public static byte activeCount;
	public static byte mapWidth;
	public static byte mapHeight;
	public static byte autoPlay;
	long randomSeed;
	/**
	 * Who acts in the current exchange: 0, 1, or -1 for neither.
	 */
	byte lootFlag;
	byte ammo;
	byte health;
	boolean canBattle;
	boolean canAct;
	byte lastSlot;
	Vector commands;
	int commandIndex;
	public static boolean actionPending = false;
	public static boolean chestOpened = false;
	public static byte actionIndex;
	String text = "";
	byte direction;

	// Returns 1000 for tiles off the map or blocked by a unit, else the terrain cost.
	public int moveCost(int col, int row) {
		if (col < 0 || row < 0)
			return 1000;
		// mapWidth and mapHeight are the last valid indices, not counts, so col == mapWidth is
		// still on the map.
		if (col > mapWidth || row > mapHeight)
			return 1000;
		// Indices 0..activeCount form one side and higher indices the other. A mover is blocked
		// only by units of the opposing side, so it can pass over tiles held by its own side.
		// Empty tiles hold -1 and never block.
		if (activeUnit <= activeCount) {
			if (tileMap[col][row] > activeCount)
				return 1000;
		} else if (tileMap[col][row] <= activeCount && tileMap[col][row] >= 0)
			return 1000;
		return terrainCost(terrain[col][row]);
	}

	int terrainCost(byte tile) {
		// Cost depends on the shared actionIndex as well as the tile. Values 0-4 use one table,
		// 5-6 another and 7 a third; any other value makes every tile cost 1. A cost of 1000 marks
		// an impassable tile.
		switch (actionIndex) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
			switch (tile) {
			case 7:
			case 8:
			case 9:
			case 16:
			case 17:
			case 18:
			case 19:
			case 21:
			case 22:
			case 24:
			case 25:
			case 26:
			case 27:
			case 28:
			case 47:
			case 50:
			case 51:
			case 52:
			case 53:
			case 55:
			case 56:
			case 57:
			case 58:
			case 59:
				return 1000;

			case 1:
			case 2:
			case 3:
			case 41:
			case 42:
			case 44:
				return 2;
			case 14:
			case 15:
			case 20:
			case 23:
			case 30:
			case 31:
			case 32:
			case 39:
				return 3;
			default:
				return 1;
			}

		case 5:
		case 6:
			switch (tile) {
			case 0:
			case 4:
			case 5:
			case 6:
			case 16:
			case 21:
			case 25:
			case 35:
				return 1000;
			case 22:
				return 2;
			default:
				return 1;
			}

		case 7:
			switch (tile) {
			case 6:
			case 7:
			case 14:
			case 15:
			case 23:
			case 24:
			case 25:
			case 26:
			case 27:
			case 29:
			case 30:
			case 31:
			case 33:
			case 34:
			case 35:
			case 37:
			case 38:
			case 39:
				return 1000;
			default:
				return 1;
			}
		}
		return 1;
	}

	/**
	 * Clears reachable and marks every tile in the unit's attack pattern, occupied or not.
	 * lastSlot counts the marked tiles that hold a target, and canAct is true when there is at
	 * least one.
	 */
	void computeReachable(byte unitIndex) {
		for (byte col = 0; col <= mapWidth; ++col)
			for (byte row = 0; row <= mapHeight; ++row)
				reachable[col][row] = 0;

		canAct = false;
		lastSlot = 0;

		// Adjacent pattern; targets are units with an index above activeCount.
		if (units[unitIndex].type == 0 || units[unitIndex].type == 2
				|| units[unitIndex].type == 3 || units[unitIndex].type == 4
				|| units[unitIndex].type == 5) {

			if (units[unitIndex].col - 1 >= 0) {
				reachable[units[unitIndex].col - 1][units[unitIndex].row] = 1;
				if (tileMap[units[unitIndex].col - 1][units[unitIndex].row] != -1
						&& tileMap[units[unitIndex].col - 1][units[unitIndex].row] > activeCount) {
					lastSlot++;
					canAct = true;
				}
			}
			if (units[unitIndex].col + 1 <= mapWidth) {
				reachable[units[unitIndex].col + 1][units[unitIndex].row] = 1;
				if (tileMap[units[unitIndex].col + 1][units[unitIndex].row] != -1
						&& tileMap[units[unitIndex].col + 1][units[unitIndex].row] > activeCount) {
					lastSlot++;
					canAct = true;
				}
			}
			if (units[unitIndex].row - 1 >= 0) {

				reachable[units[unitIndex].col][units[unitIndex].row - 1] = 1;
				if (tileMap[units[unitIndex].col][units[unitIndex].row - 1] != -1
						&& tileMap[units[unitIndex].col][units[unitIndex].row - 1] > activeCount) {
					lastSlot++;
					canAct = true;
				}
			}
			if (units[unitIndex].row + 1 <= mapHeight) {

				reachable[units[unitIndex].col][units[unitIndex].row + 1] = 1;
				if (tileMap[units[unitIndex].col][units[unitIndex].row + 1] != -1
						&& tileMap[units[unitIndex].col][units[unitIndex].row + 1] > activeCount) {
					lastSlot++;
					canAct = true;
				}
			}
		}
		// Same adjacent pattern, but the targets are units with index 0..activeCount.
		if (units[unitIndex].type == 8 || units[unitIndex].type == 10
				|| units[unitIndex].type == 11 || units[unitIndex].type == 12
				|| units[unitIndex].type == 13) {

			if (units[unitIndex].col - 1 >= 0) {
				reachable[units[unitIndex].col - 1][units[unitIndex].row] = 1;
				if (tileMap[units[unitIndex].col - 1][units[unitIndex].row] != -1
						&& tileMap[units[unitIndex].col - 1][units[unitIndex].row] <= activeCount) {
					lastSlot++;
					canAct = true;
				}
			}
			if (units[unitIndex].col + 1 <= mapWidth) {

				reachable[units[unitIndex].col + 1][units[unitIndex].row] = 1;
				if (tileMap[units[unitIndex].col + 1][units[unitIndex].row] != -1
						&& tileMap[units[unitIndex].col + 1][units[unitIndex].row] <= activeCount) {
					lastSlot++;
					canAct = true;
				}
			}
			if (units[unitIndex].row - 1 >= 0) {

				reachable[units[unitIndex].col][units[unitIndex].row - 1] = 1;
				if (tileMap[units[unitIndex].col][units[unitIndex].row - 1] != -1
						&& tileMap[units[unitIndex].col][units[unitIndex].row - 1] <= activeCount) {
					lastSlot++;
					canAct = true;
				}
			}
			if (units[unitIndex].row + 1 <= mapHeight) {

				reachable[units[unitIndex].col][units[unitIndex].row + 1] = 1;
				if (tileMap[units[unitIndex].col][units[unitIndex].row + 1] != -1
						&& tileMap[units[unitIndex].col][units[unitIndex].row + 1] <= activeCount) {
					lastSlot++;
					canAct = true;
				}
			}
		}

		// Ring at distance 2: the four tiles two steps away in a straight line plus the four
		// diagonals. Types 2 and 5 also match the adjacent block above, so they get both rings and
		// lastSlot adds across them.
		if (units[unitIndex].type == 1 || units[unitIndex].type == 2
				|| units[unitIndex].type == 5 || units[unitIndex].type == 7) {
			if (units[unitIndex].col - 2 >= 0) {

				reachable[units[unitIndex].col - 2][units[unitIndex].row] = 1;
				if (tileMap[units[unitIndex].col - 2][units[unitIndex].row] != -1
						&& tileMap[units[unitIndex].col - 2][units[unitIndex].row] > activeCount) {
					lastSlot++;
					canAct = true;
				}
			}

			if (units[unitIndex].col + 2 <= mapWidth) {

				reachable[units[unitIndex].col + 2][units[unitIndex].row] = 1;
				if (tileMap[units[unitIndex].col + 2][units[unitIndex].row] != -1
						&& tileMap[units[unitIndex].col + 2][units[unitIndex].row] > activeCount) {
					lastSlot++;
					canAct = true;
				}
			}
			if (units[unitIndex].row - 2 >= 0) {

				reachable[units[unitIndex].col][units[unitIndex].row - 2] = 1;
				if (tileMap[units[unitIndex].col][units[unitIndex].row - 2] != -1
						&& tileMap[units[unitIndex].col][units[unitIndex].row - 2] > activeCount) {
					lastSlot++;
					canAct = true;
				}
			}
			if (units[unitIndex].row + 2 <= mapHeight) {

				reachable[units[unitIndex].col][units[unitIndex].row + 2] = 1;
				if (tileMap[units[unitIndex].col][units[unitIndex].row + 2] != -1
						&& tileMap[units[unitIndex].col][units[unitIndex].row + 2] > activeCount) {
					lastSlot++;
					canAct = true;
				}
			}
			if (units[unitIndex].col - 1 >= 0 && units[unitIndex].row - 1 >= 0) {

				if (tileMap[units[unitIndex].col - 1][units[unitIndex].row - 1] != -1
						&& tileMap[units[unitIndex].col - 1][units[unitIndex].row - 1] > activeCount) {
					lastSlot++;
					canAct = true;
				}
				reachable[units[unitIndex].col - 1][units[unitIndex].row - 1] = 1;
			}

			if (units[unitIndex].col + 1 <= mapWidth
					&& units[unitIndex].row + 1 <= mapHeight) {

				if (tileMap[units[unitIndex].col + 1][units[unitIndex].row + 1] != -1
						&& tileMap[units[unitIndex].col + 1][units[unitIndex].row + 1] > activeCount) {
					lastSlot++;
					canAct = true;
				}
				reachable[units[unitIndex].col + 1][units[unitIndex].row + 1] = 1;
			}

			if (units[unitIndex].col - 1 >= 0
					&& units[unitIndex].row + 1 <= mapHeight) {

				if (tileMap[units[unitIndex].col - 1][units[unitIndex].row + 1] != -1
						&& tileMap[units[unitIndex].col - 1][units[unitIndex].row + 1] > activeCount) {
					lastSlot++;
					canAct = true;
				}
				reachable[units[unitIndex].col - 1][units[unitIndex].row + 1] = 1;
			}

			if (units[unitIndex].col + 1 <= mapWidth
					&& units[unitIndex].row - 1 >= 0) {

				if (tileMap[units[unitIndex].col + 1][units[unitIndex].row - 1] != -1
						&& tileMap[units[unitIndex].col + 1][units[unitIndex].row - 1] > activeCount) {
					lastSlot++;
					canAct = true;
				}
				reachable[units[unitIndex].col + 1][units[unitIndex].row - 1] = 1;
			}
		}

		// Distance-2 ring aimed at index 0..activeCount. Types 10 and 13 also get the adjacent
		// pattern.
		if (units[unitIndex].type == 9 || units[unitIndex].type == 10
				|| units[unitIndex].type == 13 || units[unitIndex].type == 14) {

			if (units[unitIndex].col - 2 >= 0) {

				reachable[units[unitIndex].col - 2][units[unitIndex].row] = 1;
				if (tileMap[units[unitIndex].col - 2][units[unitIndex].row] != -1
						&& tileMap[units[unitIndex].col - 2][units[unitIndex].row] <= activeCount) {
					lastSlot++;
					canAct = true;
				}
			}

			if (units[unitIndex].col + 2 <= mapWidth) {

				reachable[units[unitIndex].col + 2][units[unitIndex].row] = 1;
				if (tileMap[units[unitIndex].col + 2][units[unitIndex].row] != -1
						&& tileMap[units[unitIndex].col + 2][units[unitIndex].row] <= activeCount) {
					lastSlot++;
					canAct = true;
				}
			}
			if (units[unitIndex].row - 2 >= 0) {

				reachable[units[unitIndex].col][units[unitIndex].row - 2] = 1;
				if (tileMap[units[unitIndex].col][units[unitIndex].row - 2] != -1
						&& tileMap[units[unitIndex].col][units[unitIndex].row - 2] <= activeCount) {
					lastSlot++;
					canAct = true;
				}
			}
			if (units[unitIndex].row + 2 <= mapHeight) {

				reachable[units[unitIndex].col][units[unitIndex].row + 2] = 1;
				if (tileMap[units[unitIndex].col][units[unitIndex].row + 2] != -1
						&& tileMap[units[unitIndex].col][units[unitIndex].row + 2] <= activeCount) {
					lastSlot++;
					canAct = true;
				}
			}
			if (units[unitIndex].col - 1 >= 0 && units[unitIndex].row - 1 >= 0) {

				if (tileMap[units[unitIndex].col - 1][units[unitIndex].row - 1] != -1
						&& tileMap[units[unitIndex].col - 1][units[unitIndex].row - 1] <= activeCount) {
					lastSlot++;
					canAct = true;
				}
				reachable[units[unitIndex].col - 1][units[unitIndex].row - 1] = 1;
			}

			if (units[unitIndex].col + 1 <= mapWidth
					&& units[unitIndex].row + 1 <= mapHeight) {

				if (tileMap[units[unitIndex].col + 1][units[unitIndex].row + 1] != -1
						&& tileMap[units[unitIndex].col + 1][units[unitIndex].row + 1] <= activeCount) {
					lastSlot++;
					canAct = true;
				}
				reachable[units[unitIndex].col + 1][units[unitIndex].row + 1] = 1;
			}

			if (units[unitIndex].col - 1 >= 0
					&& units[unitIndex].row + 1 <= mapHeight) {

				if (tileMap[units[unitIndex].col - 1][units[unitIndex].row + 1] != -1
						&& tileMap[units[unitIndex].col - 1][units[unitIndex].row + 1] <= activeCount) {
					lastSlot++;
					canAct = true;
				}
				reachable[units[unitIndex].col - 1][units[unitIndex].row + 1] = 1;
			}

			if (units[unitIndex].col + 1 <= mapWidth
					&& units[unitIndex].row - 1 >= 0) {

				if (tileMap[units[unitIndex].col + 1][units[unitIndex].row - 1] != -1
						&& tileMap[units[unitIndex].col + 1][units[unitIndex].row - 1] <= activeCount) {
					lastSlot++;
					canAct = true;
				}
				reachable[units[unitIndex].col + 1][units[unitIndex].row - 1] = 1;
			}
		}

		if (units[unitIndex].type == 6) {

			// With item kind 21 in the first slot, every unit with index 0..activeCount except
			// index 3 is a target anywhere on the map. Otherwise the adjacent pattern applies.
			if (units[unitIndex].slots[0].item.kind == 21) {
				for (byte col = 0; col < mapWidth; ++col) {
					for (byte row = 0; row < mapHeight; ++row) {
						if (tileMap[col][row] != -1
								&& tileMap[col][row] <= activeCount
								&& tileMap[col][row] != 3) {
							lastSlot++;
							canAct = true;
							reachable[col][row] = 1;
						}
					}
				}
			} else {
				if (units[unitIndex].col - 1 >= 0) {
					reachable[units[unitIndex].col - 1][units[unitIndex].row] = 1;
					if (tileMap[units[unitIndex].col - 1][units[unitIndex].row] != -1
							&& tileMap[units[unitIndex].col - 1][units[unitIndex].row] <= activeCount) {
						lastSlot++;
						canAct = true;
					}
				}
				if (units[unitIndex].col + 1 <= mapWidth) {
					reachable[units[unitIndex].col + 1][units[unitIndex].row] = 1;
					if (tileMap[units[unitIndex].col + 1][units[unitIndex].row] != -1
							&& tileMap[units[unitIndex].col + 1][units[unitIndex].row] <= activeCount) {
						lastSlot++;
						canAct = true;
					}
				}
				if (units[unitIndex].row - 1 >= 0) {
					reachable[units[unitIndex].col][units[unitIndex].row - 1] = 1;
					if (tileMap[units[unitIndex].col][units[unitIndex].row - 1] != -1
							&& tileMap[units[unitIndex].col][units[unitIndex].row - 1] <= activeCount) {
						lastSlot++;
						canAct = true;
					}
				}
				if (units[unitIndex].row + 1 <= mapHeight) {
					reachable[units[unitIndex].col][units[unitIndex].row + 1] = 1;
					if (tileMap[units[unitIndex].col][units[unitIndex].row + 1] != -1
							&& tileMap[units[unitIndex].col][units[unitIndex].row + 1] <= activeCount) {
						lastSlot++;
						canAct = true;
					}
				}
			}
			// Only type 6 copies canAct into moved.
			units[unitIndex].moved = canAct;
		}
	}

	/**
	 * Mode 3 heals by the direction field, capped at maxHealth. Mode 0 deals attack minus defense,
	 * and any other mode deals twice the attack minus defense. There is no damage when defense is
	 * not below the attack value, and health never goes under 0. Example: attack 5, defense 3 and
	 * health 10 leave 8 in mode 0 and 3 in the other modes.
	 */
	private void applyMovePenalty(byte mode, byte other, byte unit) {
		if (mode == 3) {
			if (units[unit].health + direction > units[unit].maxHealth) {
				units[unit].health = units[unit].maxHealth;
			} else
				units[unit].health += direction;
		} else if (mode == 0) {
			if (units[unit].defense < units[other].attack) {
				if (units[unit].health + units[unit].defense
						- units[other].attack > 0) {
					units[unit].health += units[unit].defense
							- units[other].attack;
				} else
					units[unit].health = 0;
			}
		} else if (units[unit].defense < units[other].attack * 2) {
			if (units[unit].health + units[unit].defense - units[other].attack
					* 2 > 0)
				units[unit].health += units[unit].defense
						- units[other].attack * 2;
			else
				units[unit].health = 0;
		}
	}

	

	void chooseFirstMover(byte unitA, byte unitB) {
		byte rollA = 0;
		byte rollB = 0;

		// lootFlag records who acts: 0 for unitA, 1 for unitB, -1 for neither. A type 6 unitA
		// never acts.
		if (units[unitA].type == 6)
			lootFlag = -1;
		else if (units[unitA].phase == 0) {
			lootFlag = 0;
			units[unitA].phase++;

		} else {
			rollA = (byte) (Math.abs(new java.util.Random(randomSeed).nextInt()) % 100);
			// Each roll reseeds from the previous result, so rollB depends only on rollA, and a
			// given seed always replays the same rolls.
			randomSeed = rollA;
			rollB = (byte) (Math.abs(new java.util.Random(randomSeed).nextInt()) % 100);
			// The first unit acts only if its roll is under its hitRate and also beats the second
			// unit's roll. Equal rolls win for neither side.
			if (rollA < units[unitA].hitRate && rollA > rollB
					&& units[unitA].phase == 1) {
				lootFlag = 0;
				units[unitA].phase++;
			} else {
				if (units[unitB].phase == 0) {
					lootFlag = 1;
					units[unitB].phase++;
				} else {
					if (rollB < units[unitB].hitRate && rollB > rollA
							&& units[unitB].phase == 1) {
						lootFlag = 1;
					} else
						lootFlag = -1; // none
				}
			}
		}
	}

	/**
	 * Each call deals a fixed 2 and lowers the attacker's attack by the same 2, so attack works as
	 * a damage budget spent over frames. When the target would reach 0, both the health and the
	 * budget drop to 0. Example: attack 6 against health 10 takes three calls and leaves health 4.
	 */
	private void applyCounterDamage(byte attacker, byte target) {
		if (units[target].health - 2 > 0) {
			units[target].health -= 2;
			units[attacker].attack -= 2;
		} else {
			units[target].health = 0;
			units[attacker].attack = 0;
		}
	}

	void resolveTurn(byte first, byte second, boolean attackerFirst) {
		byte rollA = 0;
		byte rollB = 0;

		if (attackerFirst) {
			if (units[first].phase == 0) {
				lootFlag = 0;
				units[first].phase++;

			} else {
				rollA = (byte) (Math.abs(new java.util.Random(randomSeed)
						.nextInt()) % 100);
				randomSeed = rollA;
				rollB = (byte) (Math.abs(new java.util.Random(randomSeed)
						.nextInt()) % 100);
				if (rollA < units[first].hitRate && units[first].phase == 1) {
					lootFlag = 0;
					units[first].phase++;
				} else {
					// Without canBattle, the second unit never answers once the first unit misses.
					if (!canBattle) {
						lootFlag = -1; // none
					} else {
						if (units[second].phase == 0) {
							units[second].phase++;
							lootFlag = 1;
						} else {
							if (rollB < units[second].hitRate
									&& rollB > rollA
									&& units[second].phase == 1) {
								lootFlag = 1;
								units[second].phase++;
							} else
								lootFlag = -1; // none
						}
					}
				}
			}

		} else {
			if (units[second].phase == 0) {
				lootFlag = 1;
				units[second].phase++;

			} else {
				rollA = (byte) (Math.abs(new java.util.Random(randomSeed)
						.nextInt()) % 100);
				randomSeed = rollA;
				rollB = (byte) (Math.abs(new java.util.Random(randomSeed)
						.nextInt()) % 100);
				if (rollB < units[second].hitRate && units[second].phase == 1) {
					lootFlag = 1;
					units[second].phase++;
				} else {
					if (!canBattle) {
						lootFlag = -1; // none
					} else {
						if (units[first].phase == 0) {
							units[first].phase++;
							lootFlag = 0;
						} else {
							if (rollA < units[first].hitRate && rollA > rollB
									&& units[first].phase == 1) {
								lootFlag = 0;
								units[first].phase++;
							} else
								lootFlag = -1; // none
						}
					}
				}
			}
		}
		// rollResult reads randomSeed without changing it, so both units get their outcome from
		// the same roll value.
		units[first].outcome = rollResult(first);
		units[second].outcome = rollResult(second);
		byte rollOne = (byte) (Math.abs(new java.util.Random(randomSeed)
				.nextInt()) % 100);
		randomSeed = rollOne;

		if (lootFlag == 0) {
			// Only a plain result (outcome 0) from the acting unit can do this. If its initiative
			// minus the other unit's reach is below rollOne, the other unit's outcome becomes -1,
			// and applyAttackDamage then skips plain damage against that unit. Example: initiative
			// 60, reach 20 and rollOne 55 give 40 < 55, so the outcome is set to -1.
			if (units[first].initiative - units[second].reach < rollOne
					&& units[first].outcome == 0) {
				units[second].outcome = -1;
			}
		} else {
			if (units[second].initiative - units[first].reach < rollOne
					&& units[second].outcome == 0) {
				units[first].outcome = -1;
			}
		}
	}

	/**
	 * lootFlag picks the direction: 0 means the attacker hits the defender, otherwise the defender
	 * hits the attacker. A nonzero outcome doubles attack and ignores the target's -1. Example:
	 * attack 4 doubled against defense 5 deals 3.
	 */
	void applyAttackDamage(byte attacker, byte defender) {
		if (lootFlag == 0) {
			if (units[attacker].outcome == 0) {
				if (units[attacker].attack > units[defender].defense
						&& units[defender].outcome != -1) {
					if (units[defender].health < units[attacker].attack
							- units[defender].defense) {
						units[defender].health = 0;
					} else
						units[defender].health -= (units[attacker].attack - units[defender].defense);
				}
			} else {
				if (units[attacker].attack * 2 > units[defender].defense)
					if (units[defender].health < units[attacker].attack * 2
							- units[defender].defense) {
						units[defender].health = 0;
					} else
						units[defender].health -= (units[attacker].attack * 2 - units[defender].defense);
			}
		} else {
			if (units[defender].outcome == 0) {
				if (units[defender].attack > units[attacker].defense
						&& units[attacker].outcome != -1) {
					if (units[attacker].health < units[defender].attack
							- units[attacker].defense) {
						units[attacker].health = 0;
					} else
						units[attacker].health -= units[defender].attack
								- units[attacker].defense;
				}
			} else {
				if (units[defender].attack * 2 > units[attacker].defense)
					if (units[attacker].health < units[defender].attack * 2
							- units[attacker].defense) {
						units[attacker].health = 0;
					} else
						units[attacker].health -= units[defender].attack * 2
								- units[attacker].defense;
			}
		}
	}

	void stepState(byte self, byte foe, boolean attackerFirst) {
		// The timer advances only on even animFrame values, so the 25-tick wait in states 2 and 3
		// spans about 50 calls.
		if (animFrame % 2 == 0)
			units[self].timer++;
		switch (units[self].state) {
		case 0:
			commandIndex = 0;
			if (attackerFirst)
				lootFlag = 0;
			else
				lootFlag = 1;
			// With autoPlay set, the unit stays in state 0 and only raises chestOpened. The
			// scripted sequence runs only when autoPlay is 0.
			if (autoPlay == 0) {
				units[self].timer = 0;
				units[self].state = 1;
				units[foe].state = 1;
			} else
				chestOpened = true;
			break;
		case 1:
			ammo = 0;
			health = 0;
			// The script must reach "end" or "die" before it runs out, since nothing checks
			// commandIndex against the Vector size.
			String command = commands.elementAt(commandIndex).toString();
			commandIndex++;
			if (command.equals("end") || command.equals("die")) {
				units[self].state = 4;
				units[foe].state = 4;
			}
			// "t1" is followed by three numbers: this unit's outcome, its attack, and the foe's
			// outcome. "t2" takes the same three with the roles swapped.
			if (command.equals("t1")) {
				units[self].outcome = (byte) Integer.parseInt(commands
						.elementAt(commandIndex).toString());
				commandIndex++;
				units[self].attack = (byte) Integer.parseInt(commands
						.elementAt(commandIndex).toString());
				commandIndex++;
				units[foe].outcome = (byte) Integer.parseInt(commands
						.elementAt(commandIndex).toString());
				units[self].state = 2;
				units[foe].state = 2;
			}
			if (command.equals("t2")) {
				units[foe].outcome = (byte) Integer.parseInt(commands
						.elementAt(commandIndex).toString());
				commandIndex++;
				units[foe].attack = (byte) Integer.parseInt(commands
						.elementAt(commandIndex).toString());
				commandIndex++;
				units[self].outcome = (byte) Integer.parseInt(commands
						.elementAt(commandIndex).toString());
				units[self].state = 3;
				units[foe].state = 3;
			}
			break;
		case 2:
			// From timer 19, every call spends part of the budget loaded by "t1" while it stays
			// positive. At timer 25 the next command is read.
			if (units[self].timer >= 19) {
				if (units[self].attack > 0 && units[foe].outcome != -1) {
					applyCounterDamage(self,foe);
				}
			}
			if (units[self].timer == 25) {
				units[self].timer = 0;
				units[self].state = 1;
				units[foe].state = 1;
			}
			break;
		case 3:
			if (units[self].timer >= 19) {
				if (units[foe].attack > 0 && units[self].outcome != -1) {
					applyCounterDamage(foe,self);

				}
			}
			if (units[self].timer == 25) {
				units[self].timer = 0;
				units[self].state = 1;
				units[foe].state = 1;
			}
			break;
		case 4:
			// The check is for equality, so this state acts once, when the timer reaches 10. Under
			// autoPlay it raises actionPending instead of finishing both units.
			if (units[self].timer == 10) {
				if (autoPlay == 0 ) {				
					units[self].state = -1;
					units[foe].state = -1;
				} else if(actionPending == false)
					actionPending = true;
			}
			break;

		default:
			break;
		}
	}

	

	/**
	 * Below skillRate the result is 0 or 1 for most types and 1..3 for types 3, 5 and 6; otherwise
	 * it is 0. Example: skillRate 40 and roll 17 give 1, or 3 for type 5.
	 */
	byte rollResult(byte unitIndex) {
		byte roll = (byte) (Math.abs(new java.util.Random(randomSeed)
				.nextInt()) % 100);
		switch (units[unitIndex].type) {
		case 0:
		case 1:
		case 2:
		case 4:
		case 7:
		case 8:
		case 9:
		case 10:
		case 11:
		case 12:
		case 13:
		case 14:
			if (roll < units[unitIndex].skillRate)
				return (byte) (roll % 2);
			return 0;
		case 3:
		case 5:
		case 6:
			if (roll < units[unitIndex].skillRate)
				return (byte) (roll % 3 + 1);
			return 0;
		default:
			return 0;
		}

	}

	private void updateUnit(byte unitIndex) {
		// Only units of kind 11 are reinitialised, and every type goes through the default branch.
		if (units[unitIndex].kind == 11)
			switch (units[unitIndex].type) {
			default:
				units[unitIndex].initType(units[unitIndex].type);
				break;
			}
	}
}
