import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BattleMap implements Screen {
	GameCanvas game;
	Image background3;
	Image overlay;
	Image[] iconImages2;
	Image[] iconImages;
	public static int stageIndex;
	/**
	 * cursorCol is the cursor's row and selectedIndex its column, as
	 * tileMap[cursorCol][selectedIndex] uses them.
	 */
	public static byte cursorCol;
	public static byte selectedIndex;
	public static byte menuIndex;
	public static byte state;
	public static byte menuSize;
	public static byte scrollOffset;
	public static byte animFrame;
	public static byte[][] terrain;
	public static byte[][] tileMap;
	byte[][] reachable;
	public static byte[][] blockGrid;
	public static Unit[] units;
	/**
	 * activeUnit is an index into units, or -1 when no unit is acting. Indices up to activeCount
	 * get drawUnitStats and the true panel in several places.
	 */
	public static byte activeUnit;
	public static byte turnCounter;
	public static byte activeCount;
	public static byte mapWidth;
	public static byte mapHeight;
	public static byte phase;
	public static byte autoPlay;
	boolean paused;
	byte selection;
	boolean busy;
	boolean confirmPending2;
	boolean firstLoad;
	public static Vector bestPath;
	public static String message;
	int timer;
	public static boolean actionPending = false;
	public static boolean chestOpened = false;
	public static byte stage;
	String title = "";
	public static byte result;
	public static String info = "";
	public static Image portrait;
	public static boolean fastAnim;

	/**
	 * The clip is reset to the full 176x204 screen, not to whatever clip was set before.
	 */
	private void drawClippedImage(Graphics g, int x, int y, int w, int h,
			int dx, int dy) {
		g.setClip(x, y, w, h);
		g.drawImage(background3, x + dx, y + dy, 0);
		g.setClip(0, 0, 176, 204);
	}

	/**
	 * This draws four nested outlines in three colours, each 1 px further in.
	 */
	private void drawBorder(Graphics g, int x, int y, int w, int h) {
		g.setColor(4864554);
		g.drawRect(x, y, w - 1, h);
		g.drawRect(x + 1, y + 1, w - 3, h - 2);
		g.setColor(16314311);
		g.drawRect(x + 2, y + 2, w - 5, h - 4);
		g.setColor(11576950);
		g.drawRect(x + 3, y + 3, w - 7, h - 8);
	}

	void paintMap(Graphics g) {
		if (activeUnit != -1) {
			byte col;
			byte row;
			switch (units[activeUnit].action) {
				case -3:
				case 2:
					// mapWidth and mapHeight are the last valid indices, so loops run to them
					// inclusive and the grids need one more slot in each dimension.
					for (row = 0; row <= mapWidth; ++row) {
						for (col = 0; col <= mapHeight; ++col) {
							if (reachable[row][col] == 1) {
								drawSprite(g, overlay, row, col);
							}
						}
					}
					break;
				case 5:
					switch (units[activeUnit].subAction) {
						case 0:
							for (row = 0; row <= mapWidth; ++row) {
								for (col = 0; col <= mapHeight; ++col) {
									if (reachable[row][col] == 1) {
										drawSprite(g, overlay, row, col);
									}
								}
							}
					}
			}
		}

		byte row;
		for (row = 0; row < mapWidth + 1; ++row) {
			for (byte col = 0; col < mapHeight + 1; ++col) {
				// blocked-tile animation steps down every third frame
				if (blockGrid[row][col] >= 0) {
					// The value counts down to -1. Once it is negative, drawTileAnim draws nothing
					// and the decrement stops.
					if (animFrame % 3 == 0) {
						--blockGrid[row][col];
					}

					drawTileAnim(g, row, col);
				} else {
					drawTileAnim(g, row, col);
				}

				// prevent drawing units offscreen
				if (tileMap[row][col] >= 0
						&& (abs(row - cursorCol) < 7 && abs(col - selectedIndex) < 7)) {
					// tileMap holds a unit index, or -1 for an empty tile. For actions 4 and 5
					// only the listed subActions draw, and only while ready is -1 and hp is
					// positive. Other states are left to the active-unit pass below.
					switch (units[tileMap[row][col]].action) {
						case -2:
						case 0:
							if (fastAnim && units[(tileMap[row][col])].animTick > 0) {
								drawMovingUnit(g, tileMap[row][col]);
							} else {
								drawUnitIdle(g, tileMap[row][col]);
							}
							break;
						case 1:
							drawUnitStats(g, tileMap[row][col]);
							break;
						case 4:
						case 5:
							switch (units[(tileMap[row][col])].subAction) {
								case 0:
									if (units[(tileMap[row][col])].ready == -1
											&& units[(tileMap[row][col])].hp > 0) {
										drawUnitIdle(g, tileMap[row][col]);
									}
									break;
								case 1:
									if (units[(tileMap[row][col])].ready == -1
											&& units[(tileMap[row][col])].hp > 0) {
										drawUnitIdle(g, tileMap[row][col]);
									}
									break;
								case 3:
									if (units[(tileMap[row][col])].ready == -1
											&& units[(tileMap[row][col])].hp > 0) {
										drawUnitIdle(g, tileMap[row][col]);
									}
									break;
								case 6:
								case 7:
								case 8:
								case 11:
									if (units[(tileMap[row][col])].ready == -1
											&& units[(tileMap[row][col])].hp > 0) {
										drawUnitIdle(g, tileMap[row][col]);
									}
							}
							break;
						case 14:
							if (units[(tileMap[row][col])].ready == -1
									&& units[(tileMap[row][col])].hp > 0) {
								drawUnitIdle(g, tileMap[row][col]);
							}
					}
				}
			}
		}

		if (firstLoad) {
			drawCursor(g);
		}

		// For these actions the border, cursor panel and menu icon are drawn here, before the
		// active unit's page or panel, so that page paints over them. The block further down
		// covers every other action and draws them after the active unit instead.
		if (activeUnit != -1
				&& (units[activeUnit].action == 6 || units[activeUnit].action == 7
				|| units[activeUnit].action == -5 || units[activeUnit].action == -6 || units[activeUnit].action == 5
				&& units[activeUnit].subAction == 0)) {
			if (activeUnit == -1) {
				drawBorder(g, 0, 0, 176, 204);
			} else if (units[activeUnit].action != 6 && units[activeUnit].action != 7) {
				drawBorder(g, 0, 0, 176, 204);
			}

			if ((activeUnit == -1 || activeUnit != -1
					&& units[activeUnit].action != 6 && units[activeUnit].action != 7)
					&& state == 1) {
				drawCursorInfo(g);
			}

			drawMenuIcon(g);
		}

		if (activeUnit != -1) {
			switch (units[activeUnit].action) {
				case -6:
				case 7:
					if (units[activeUnit].action == -5 && activeUnit <= activeCount) {
						drawUnitStats(g, activeUnit);
					} else {
						drawUnitIdle(g, activeUnit);
					}
					drawItemDetail(g, activeUnit);
					break;
				case -5:
				case 6:
					if (units[activeUnit].action == -5 && activeUnit <= activeCount) {
						drawUnitStats(g, activeUnit);
					} else {
						drawUnitIdle(g, activeUnit);
					}
					drawCharacterPage(g, activeUnit);
					break;
				case -4:
				case -3:
					if (activeUnit <= activeCount) {
						drawUnitStats(g, activeUnit);
					} else {
						drawUnitIdle(g, activeUnit);
					}
					if (units[activeUnit].action == -4) {
						drawStatusMenu(g, activeUnit);
					}
					break;
				case 2:
					if (!bestPath.isEmpty()) {
						// bestPath holds directions as text: 0 is up (row - 1), 1 is right (col +
						// 1), 2 is down (row + 1) and 3 is left (col - 1), walked from the unit's
						// own tile. A unit at row 4, col 5 with path "1","2" marks (4,6) then
						// (5,6), and only the last step gets the arrowhead. A non-numeric entry
						// makes parseInt throw.
						int pathRow = units[activeUnit].row;
						int pathCol = units[activeUnit].col;
						for (byte step = 0; step < bestPath.size(); ++step) {
							int direction = Integer.parseInt(bestPath.elementAt(step)
									.toString());
							switch (direction) {
								case 0:
									--pathRow;
									break;
								case 1:
									++pathCol;
									break;
								case 2:
									++pathRow;
									break;
								case 3:
									--pathCol;
									break;
							}

							if (step == bestPath.size() - 1) {
								drawDirectionHint(g, pathRow, pathCol, direction, true);
							} else {
								drawDirectionHint(g, pathRow, pathCol, direction, false);
							}
						}
					}

					drawUnitIdle(g, activeUnit);
					break;
				case 3:
					drawUnitAt(g, activeUnit);
					break;
				case 4:
					drawUnitIdle(g, activeUnit);
					break;
				case 5:
					switch (units[activeUnit].subAction) {
						case 0:
							drawUnitIdle(g, activeUnit);
							if (turnCounter % 2 == 0) {
								drawUnitPanels(g, activeUnit);
							}
							break;
						case 1:
						case 3:
						case 6:
						case 11:
							if (units[activeUnit].ready == -1
									&& units[activeUnit].hp > 0) {
								drawUnitIdle(g, activeUnit);
							}
							break;
						case 7:
							if (units[activeUnit].hp > 0) {
								drawUnitIdle(g, activeUnit);
							}

							if (turnCounter % 2 == 1) {
								// Odd turns show the target's bar, found through tileMap at
								// targetRow/targetCol. Even turns show the acting unit's.
								drawExpBar(g,
										tileMap[units[activeUnit].targetRow][units[activeUnit].targetCol]);
							} else {
								drawExpBar(g, activeUnit);
							}
							break;
						case 8:
							if (turnCounter % 2 == 1) {
								// Below animTick 22 the range tiles show, and from 22 on the
								// level-up effect. Odd turns draw at the target, even turns at the
								// acting unit.
								if (units[activeUnit].animTick >= 22) {
									drawLevelUp(
											g,
											tileMap[units[activeUnit].targetRow][units[activeUnit].targetCol],
											units[activeUnit].effectTick);
								} else {
									drawRangeTiles(g, screenX((byte) units[activeUnit].targetCol), screenY((byte) units[activeUnit].targetRow), units[activeUnit].animTick);
								}
							} else if (units[activeUnit].animTick >= 22) {
								drawLevelUp(g, activeUnit, units[activeUnit].effectTick);
							} else {
								drawRangeTiles(g, screenX(units[activeUnit].col),
										screenY(units[activeUnit].row), units[activeUnit].animTick);
							}
							break;
						case 9:
							drawUnitMoves(g,
									tileMap[units[activeUnit].targetRow][units[activeUnit].targetCol],
									(byte) 12, units[activeUnit].effectTick);
							if (units[activeUnit].effectTick < 6 || units[activeUnit].effectTick > 12) {
								// Frame 3 shows while effectTick is 6 to 12, frame 2 otherwise.
								drawPiece(g, (byte) 6, (byte) 2, units[activeUnit].direction,
										(byte) 0, screenX(units[activeUnit].col),
										screenY(units[activeUnit].row));
							} else {
								drawPiece(g, (byte) 6, (byte) 3, units[activeUnit].direction,
										(byte) 0, screenX(units[activeUnit].col),
										screenY(units[activeUnit].row));
							}

							// This waits until effectTick reaches 20 and the banner reports done,
							// then recentres on the unit and hands back to subAction 3 with
							// effectTick cleared.
							if (units[activeUnit].effectTick >= 20 && drawSlidingBanner(g, 0, 68, 176, message, true)) {
								if (units[activeUnit].row != cursorCol
										|| units[activeUnit].col != selectedIndex) {
									moveTo(units[activeUnit].row, units[activeUnit].col,
											cursorCol, selectedIndex, (byte) 20);
								}
								units[activeUnit].subAction = 3;
								units[activeUnit].effectTick = 0;
							}
							break;
						case 10:
							drawUnitIdle(g, activeUnit);
							// The unit's fields are reset before activeUnit becomes -1, because
							// after that units[activeUnit] can no longer be indexed.
							if (units[activeUnit].animTick == 10) {
								if (drawSlidingBanner(g, 0, 68, 176, message, true)) {
									units[activeUnit].action = 1;
									units[activeUnit].effectTick = 0;
									units[activeUnit].animTick = 0;
									activeUnit = -1;
								}
							}
							break;
					}
					break;
				case 15:
					drawUnitMoves(g, activeUnit, (byte) 0, units[activeUnit].animTick);
					if (units[activeUnit].animTick >= 15
							&& drawSlidingBanner(g, 0, 68, 176, message, true)) {
						// As above, action is set before activeUnit is cleared.
						units[activeUnit].action = 1;
						activeUnit = -1;
					}
			}
		}
		// This is the complement of the earlier border block. Only actions other than 6, 7, -5, -6
		// and 5 with subAction 0 reach here, so the border and cursor panel land on top of the
		// active unit.
		if (activeUnit == -1
				|| activeUnit != -1 && units[activeUnit].action != 6
				&& units[activeUnit].action != 7 && units[activeUnit].action != -5
				&& units[activeUnit].action != -6
				&& (units[activeUnit].action != 5 || units[activeUnit].subAction != 0)) {
			if (activeUnit == -1) {
				drawBorder(g, 0, 0, 176, 204);
			} else if (units[activeUnit].action != 6 && units[activeUnit].action != 7) {
				drawBorder(g, 0, 0, 176, 204);
			}

			if ((activeUnit == -1 || activeUnit != -1
					&& units[activeUnit].action != 6 && units[activeUnit].action != 7)
					&& state == 1) {
				drawCursorInfo(g);
			}
		}

		drawMenuIcon(g);
		if (activeUnit != -1) {
			switch (units[activeUnit].action) {
				case 4:
					if (activeUnit <= activeCount) {
						drawCommandMenu(g, units[activeUnit].kind);
					}
					break;
				case 5:
					switch (units[activeUnit].subAction) {
						case 0:
							// Once the transition finishes, both the acting unit and its target
							// get ready 0 and subAction moves to 6. Until then control falls
							// through to the shared break.
							if (autoPlay == 1 && actionPending && game.drawTransition(g, false)) {
								game.resetTransition();
								actionPending = false;
								units[activeUnit].ready = 0;
								units[activeUnit].subAction = 6;
								units[tileMap[units[activeUnit].targetRow][units[activeUnit].targetCol]].ready = 0;
								if (turnCounter % 2 == 0) {
									if (GameMidlet.soundEnabled) {
										if (GameMidlet.soundEnabled) {
										}
									}
								} else if (GameMidlet.soundEnabled) {
								}
								break;
							}
						case 1:
						case 2:
						case 3:
						case 4:
						case 5:
						case 7:
						case 8:
						case 9:
						case 10:
						default:
							break;
						case 6:
							// After the second transition the view recentres on the acting unit on
							// even turns and on its target on odd turns, then subAction returns to
							// 3.
							if (autoPlay == 1 && chestOpened && game.drawTransition(g, true)) {
								game.resetTransition();
								chestOpened = false;
								if (turnCounter % 2 == 0) {
									if (units[activeUnit].row != cursorCol || units[activeUnit].col != selectedIndex) {
										moveTo(units[activeUnit].row, units[activeUnit].col,
												cursorCol, selectedIndex, (byte) 20);
									}
								} else if (units[activeUnit].targetRow != cursorCol
										|| units[activeUnit].targetCol != selectedIndex) {
									moveTo((byte) units[activeUnit].targetRow, (byte) units[activeUnit].targetCol,
											cursorCol, selectedIndex, (byte) 20);
								}

								units[activeUnit].subAction = 3;
								units[activeUnit].effectTick = 0;
							}
					}
			}

		}
	}

	/**
	 * The piece shifts 2 px left and right on alternate animTicks to shake, while the icon overlay
	 * stays unshifted.
	 */
	private void drawMovingUnit(Graphics g, byte unitIndex) {
		int offset;
		// shake sideways on alternate ticks
		if (units[unitIndex].animTick % 2 == 0) {
			offset = -2;
		} else {
			offset = 2;
		}

		drawPiece(g, units[unitIndex].kind, (byte) 0, units[unitIndex].direction,
				units[unitIndex].team, screenX(units[unitIndex].col) + offset,
				screenY(units[unitIndex].row));
		drawIconAt(g, screenX(units[unitIndex].col), screenY(units[unitIndex].row),
				units[unitIndex].animTick, (byte) 2);
	}

	void drawMenuIcon(Graphics g) {
		if (confirmPending2) {
			GameMidlet.drawFrame(g, MainMenu.scrollArrow, 0, 204 - MainMenu.scrollArrow.getHeight(), 10, 8, 1);
			GameMidlet.drawFrame(g, MainMenu.scrollArrow, 166, 204 - MainMenu.scrollArrow.getHeight(), 10, 8, 0);
		} else if (activeUnit == -1) {
			GameMidlet.drawFrame(g, MainMenu.scrollArrow, 0, 204 - MainMenu.scrollArrow.getHeight(), 10, 8, 1);
		}

	}

	/**
	 * The overlay frame is tick - 1 - startTick, and only frames 0 to 6 draw. With startTick 12,
	 * ticks 13 to 19 show frames 0 to 6.
	 */
	private void drawUnitMoves(Graphics g, byte unitIndex, byte startTick, byte tick) {
		drawUnitIdle(g, unitIndex);
		if (tick - 1 - startTick >= 0 && tick - 1 - startTick <= 6) {
			GameMidlet.drawFrame(g, iconImages[15], screenX(units[unitIndex].col) + 2,
					screenY(units[unitIndex].row) + 5, 16, 16, tick - 1 - startTick);
		}

	}

	/**
	 * Units with index above activeCount get the false panel, the rest the true one.
	 */
	private void drawHud(Graphics g) {
		if (activeUnit > activeCount) {
			GameMidlet.drawPanel(g, 0, 164, 176, 40, MainMenu.panelImage, false);
		} else {
			GameMidlet.drawPanel(g, 0, 164, 176, 40, MainMenu.panelImage, true);
		}

	}

	/**
	 * The panel flag is true for units with index up to activeCount. On odd turns an empty tile
	 * always gets false. The lower half shows terrain for an empty tile, otherwise the occupant's
	 * details.
	 */
	private void drawCursorInfo(Graphics g) {
		if (turnCounter % 2 == 0) {
			if (tileMap[cursorCol][selectedIndex] > activeCount) {
				GameMidlet.drawPanel(g, 0, 164, 175, 40, MainMenu.panelImage, false);
			} else {
				GameMidlet.drawPanel(g, 0, 164, 175, 40, MainMenu.panelImage, true);
			}
		} else if (tileMap[cursorCol][selectedIndex] <= activeCount && tileMap[cursorCol][selectedIndex] != -1) {
			GameMidlet.drawPanel(g, 0, 164, 175, 40, MainMenu.panelImage, true);
		} else {
			GameMidlet.drawPanel(g, 0, 164, 175, 40, MainMenu.panelImage, false);
		}

		if (tileMap[cursorCol][selectedIndex] == -1
				&& (tileMap[cursorCol][selectedIndex] == -1
				|| activeUnit == 1 || units[activeUnit].action == 6
				|| units[activeUnit].action == 7 || units[activeUnit].action == 5)) {
			drawBadge(g, 10, 172, terrain[cursorCol][selectedIndex]);
			drawLevelPanel(g, terrain[cursorCol][selectedIndex]);
		} else {
			drawUnitDetails(g, tileMap[cursorCol][selectedIndex]);
		}
	}

	/**
	 * The blockGrid value picks the sprite. A value of 0 sits 2 px high at frame 3. Values 1 to 7
	 * sink 2 px per step (4 sits 6 px down) while the frame runs 3,2,2,1,1,0,0, and 6 and 7 also
	 * shift 3 px right. Values outside 0..7 draw nothing. tileX is the row, so it feeds screenY.
	 */
	private void drawTileAnim(Graphics g, byte tileX, byte tileY) {
		switch (blockGrid[tileX][tileY]) {
			case 0:
				GameMidlet.drawFrame(g, iconImages2[2], screenX(tileY), screenY(tileX) - 2, 15, 13, 3);
				break;
			case 1:
				GameMidlet.drawFrame(g, iconImages2[2], screenX(tileY),
						screenY(tileX), 15, 13, 3);
				break;
			case 2:
				GameMidlet.drawFrame(g, iconImages2[2], screenX(tileY),
						screenY(tileX) + 2, 15, 13, 2);
				break;
			case 3:
				GameMidlet.drawFrame(g, iconImages2[2], screenX(tileY),
						screenY(tileX) + 4, 15, 13, 2);
				break;
			case 4:
				GameMidlet.drawFrame(g, iconImages2[2], screenX(tileY),
						screenY(tileX) + 6, 15, 13, 1);
				break;
			case 5:
				GameMidlet.drawFrame(g, iconImages2[2], screenX(tileY),
						screenY(tileX) + 8, 15, 13, 1);
				break;
			case 6:
				GameMidlet.drawFrame(g, iconImages2[2], screenX(tileY) + 3, screenY(tileX) + 10, 15, 13, 0);
				break;
			case 7:
				GameMidlet.drawFrame(g, iconImages2[2], screenX(tileY) + 3, screenY(tileX) + 12, 15, 13, 0);
				break;
		}
	}

	/**
	 * Each step paints a bar in the tile it enters and another in the tile it came from, so
	 * consecutive steps join into one line. The arrowhead goes only on the final tile.
	 */
	private void drawDirectionHint(Graphics g, int tileX, int tileY, int direction, boolean arrowed) {
		g.setColor(14745682);
		int screenYPos = screenY((byte) tileX);
		int screenXPos = screenX((byte) tileY);

		switch (direction) {
			case 0:
				g.fillRect(screenXPos + 8, screenYPos + 12, 8, 12);
				if (arrowed) {
					drawRegionAt(g, iconImages[3], screenXPos + 2,
							screenYPos + 6, 0);
				}
				g.fillRect(screenXPos + 8, screenY((byte)(tileX + 1)), 8, 12);
				break;
			case 1:
				g.fillRect(screenXPos, screenYPos + 8, 12, 8);
				if (arrowed) {
					drawRegionAt(g, iconImages[3], screenXPos + 6, screenYPos + 2, 7);
				}
				g.fillRect(screenX((byte)(tileY - 1)) + 12, screenYPos + 8, 12, 8);
				break;
			case 2:
				g.fillRect(screenXPos + 8, screenYPos, 8, 12);
				if (arrowed) {
					drawRegionAt(g, iconImages[3], screenXPos + 2, screenYPos + 8, 1);
				}
				g.fillRect(screenXPos + 8, screenY((byte)(tileX - 1)) + 12, 8, 12);
				break;
			case 3:
				g.fillRect(screenXPos + 12, screenYPos + 8, 12, 8);
				if (arrowed) {
					drawRegionAt(g, iconImages[3], screenXPos + 8, screenYPos + 2, 4);
				}
				g.fillRect(screenX((byte)(tileY + 1)), screenYPos + 8, 12, 8);
				break;
		}

	}

}
