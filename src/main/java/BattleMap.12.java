import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Battle screen that keeps a 9x9 ring buffer of 24 px tiles. The cursor stays at the buffer centre
 * except within four tiles of a map edge, where the cursor moves instead of the map.
 */
public class BattleMap implements Screen {
  public static boolean refreshPending = false;
  Hero battleEngine;
  Image[] images;
  int scrollOffsetY;
  int scrollOffsetX;
  public static int cursorOffsetY;
  public static int cursorOffsetX;
  public static int tickCount;
  public static byte cursorRow;
  public static byte drawnRow;
  public static byte cursorCol;
  public static byte drawnCol;
  public static byte playerTurn;
  public static byte pendingDown;
  public static byte downStep;
  public static byte pendingUp;
  public static byte upStep;
  public static byte pendingRight;
  public static byte rightStep;
  public static byte pendingLeft;
  public static byte leftStep;
  public static byte moveFlag;
  public static byte[][] tileMap;
  public static byte[][] unitMap;
  byte[][] rangeMap;
  public static Graphics mapGraphics;
  public static byte[] keyStates;
  public static Unit[] units;
  public static byte selectedUnit;
  public static byte animFrame;
  public static byte lastAllyIndex;
  public static byte rowCount;
  public static byte colCount;
  public static byte actionFrame;
  public static byte actionTimer;
  public static byte originRow;
  public static byte originCol;
  byte pathRow;
  byte pathCol;
  boolean menuOpen;
  byte menuIndex;
  boolean busy;
  boolean dialogOpen;
  byte direction;
  boolean animating;
  int bestCost;
  int pathLength;
  public static byte pathLimit;
  public static byte pathCount;
  public static Vector pathSteps;
  public static Vector pathNodes;
  boolean pathFound;
  public static Vector textLines;
  int textScroll = 0;
  byte targetIndex;
  byte targetCount;
  int timer;
  public static boolean autoJump = false;
  public static byte stage;
  String text = "";
  public static String message = "";
  boolean popupOpen;
  boolean eventRunning;
  // ring-buffer offsets of the off-screen tile buffer
  public static byte bufferCol;
  public static byte bufferRow;

  // Draws one 12x12 frame of the icon strip; frames 13-25 and 39-51 are mirrored
  private void drawIcon(Graphics graphics, int x, int y, int icon) {
    // Frames 0-25 come from the top 12 px strip of images[16] and 26-51 from the strip below.
    // Mirrored frame n reuses the cell of frame 25 - n (or 77 - n). Widths and offsets vary per
    // frame, for example frame 3 is 11 px at 36 and frame 4 starts at 47. Any other value draws
    // nothing.
    switch (icon) {
      case 0:
        drawRegion(graphics, images[16], x, y, 12, 12, 0, 0);
        break;
      case 1:
        drawRegion(graphics, images[16], x, y, 12, 12, -12, 0);
        break;
      case 2:
        drawRegion(graphics, images[16], x, y, 12, 12, -24, 0);
        break;
      case 3:
        drawRegion(graphics, images[16], x, y, 11, 12, -36, 0);
        break;
      case 4:
        drawRegion(graphics, images[16], x, y, 12, 12, -47, 0);
        break;
      case 5:
        drawRegion(graphics, images[16], x, y, 12, 12, -60, 0);
        break;
      case 6:
        drawRegion(graphics, images[16], x, y, 12, 12, -72, 0);
        break;
      case 7:
        drawRegion(graphics, images[16], x, y, 12, 12, -84, 0);
        break;
      case 8:
        drawRegion(graphics, images[16], x, y, 12, 12, -96, 0);
        break;
      case 9:
        drawRegion(graphics, images[16], x, y, 12, 12, -108, 0);
        break;
      case 10:
        drawRegion(graphics, images[16], x, y, 12, 12, -120, 0);
        break;
      case 11:
        drawRegion(graphics, images[16], x, y, 12, 12, -132, 0);
        break;
      case 12:
        drawRegion(graphics, images[16], x, y, 12, 12, -144, 0);
        break;
      case 13:
        drawRegion(graphics, images[16], x, y, 12, 12, -144, 0, 2);
        break;
      case 14:
        drawRegion(graphics, images[16], x, y, 12, 12, -132, 0, 2);
        break;
      case 15:
        drawRegion(graphics, images[16], x, y, 12, 12, -120, 0, 2);
        break;
      case 16:
        drawRegion(graphics, images[16], x, y, 11, 12, -109, 0, 2);
        break;
      case 17:
        drawRegion(graphics, images[16], x, y, 12, 12, -97, 0, 2);
        break;
      case 18:
        drawRegion(graphics, images[16], x, y, 12, 12, -84, 0, 2);
        break;
      case 19:
        drawRegion(graphics, images[16], x, y, 12, 12, -72, 0, 2);
        break;
      case 20:
        drawRegion(graphics, images[16], x, y, 12, 12, -60, 0, 2);
        break;
      case 21:
        drawRegion(graphics, images[16], x, y, 12, 12, -48, 0, 2);
        break;
      case 22:
        drawRegion(graphics, images[16], x, y, 12, 12, -36, 0, 2);
        break;
      case 23:
        drawRegion(graphics, images[16], x, y, 12, 12, -24, 0, 2);
        break;
      case 24:
        drawRegion(graphics, images[16], x, y, 12, 12, -12, 0, 2);
        break;
      case 25:
        drawRegion(graphics, images[16], x, y, 12, 12, 0, 0, 2);
        break;
      case 26:
        drawRegion(graphics, images[16], x, y, 12, 12, 0, -12);
        break;
      case 27:
        drawRegion(graphics, images[16], x, y, 12, 12, -12, -12);
        break;
      case 28:
        drawRegion(graphics, images[16], x, y, 12, 12, -24, -12);
        break;
      case 29:
        drawRegion(graphics, images[16], x, y, 11, 12, -36, -12);
        break;
      case 30:
        drawRegion(graphics, images[16], x, y, 12, 12, -47, -12);
        break;
      case 31:
        drawRegion(graphics, images[16], x, y, 12, 12, -60, -12);
        break;
      case 32:
        drawRegion(graphics, images[16], x, y, 12, 12, -72, -12);
        break;
      case 33:
        drawRegion(graphics, images[16], x, y, 12, 12, -84, -12);
        break;
      case 34:
        drawRegion(graphics, images[16], x, y, 12, 12, -96, -12);
        break;
      case 35:
        drawRegion(graphics, images[16], x, y, 12, 12, -108, -12);
        break;
      case 36:
        drawRegion(graphics, images[16], x, y, 12, 12, -120, -12);
        break;
      case 37:
        drawRegion(graphics, images[16], x, y, 12, 12, -132, -12);
        break;
      case 38:
        drawRegion(graphics, images[16], x, y, 12, 12, -144, -12);
        break;
      case 39:
        drawRegion(graphics, images[16], x, y, 12, 12, -144, -12, 2);
        break;
      case 40:
        drawRegion(graphics, images[16], x, y, 12, 12, -132, -12, 2);
        break;
      case 41:
        drawRegion(graphics, images[16], x, y, 12, 12, -120, -12, 2);
        break;
      case 42:
        drawRegion(graphics, images[16], x, y, 11, 12, -109, -12, 2);
        break;
      case 43:
        drawRegion(graphics, images[16], x, y, 12, 12, -97, -12, 2);
        break;
      case 44:
        drawRegion(graphics, images[16], x, y, 12, 12, -84, -12, 2);
        break;
      case 45:
        drawRegion(graphics, images[16], x, y, 9, 11, -73, -13, 2);
        break;
      case 46:
        drawRegion(graphics, images[16], x, y, 11, 12, -61, -12, 2);
        break;
      case 47:
        drawRegion(graphics, images[16], x, y, 12, 12, -48, -12, 2);
        break;
      case 48:
        drawRegion(graphics, images[16], x, y, 12, 12, -36, -12, 2);
        break;
      case 49:
        drawRegion(graphics, images[16], x, y, 12, 12, -24, -12, 2);
        break;
      case 50:
        drawRegion(graphics, images[16], x, y, 12, 12, -12, -12, 2);
        break;
      case 51:
        drawRegion(graphics, images[16], x, y, 12, 12, 0, -12, 2);
        break;
      default:
        break;
    }
  }

  // Redraws the buffer edges that came into view after the cursor moved
  private void redrawScrolled(byte row, byte col, byte oldRow, byte oldCol) {
    int direction = -1;
    int diagonal;
    if (col - oldCol < 0 && row - oldRow < 0) {
      diagonal = 4;
    } else if (col - oldCol > 0 && row - oldRow < 0) {
      diagonal = 5;
    } else if (col - oldCol < 0 && row - oldRow > 0) {
      diagonal = 6;
    } else if (col - oldCol > 0 && row - oldRow > 0) {
      diagonal = 7;
    } else {
      diagonal = -1;
    }
    switch (diagonal) {
      case 4:
        // The column is drawn first, against the row before the vertical step. It must run while
        // bufferRow still matches that row. drawTopRow then shifts bufferRow and reads the
        // bufferCol the column draw has just advanced.
        drawLeftColumn(mapGraphics, col, (byte) (row + 1));
        drawTopRow(mapGraphics, col, row);
        break;
      case 5:
        drawRightColumn(mapGraphics, col, (byte) (row + 1));
        drawTopRow(mapGraphics, col, row);
        break;
      case 6:
        drawLeftColumn(mapGraphics, col, (byte) (row - 1));
        drawBottomRow(mapGraphics, col, row);
        break;
      case 7:
        drawRightColumn(mapGraphics, col, (byte) (row - 1));
        drawBottomRow(mapGraphics, col, row);
        break;
      default:
        break;
    }
    if (diagonal < 4 || diagonal > 7) {
      int straight;
      if (col - oldCol > 0) {
        straight = 1;
      } else if (col - oldCol < 0) {
        straight = 3;
      } else if (row - oldRow > 0) {
        straight = 2;
      } else if (row - oldRow < 0) {
        straight = 0;
      } else {
        straight = -1;
      }
      switch (straight) {
        case 0:
          drawTopRow(mapGraphics, col, row);
          break;
        case 1:
          drawRightColumn(mapGraphics, col, row);
          break;
        case 2:
          drawBottomRow(mapGraphics, col, row);
          break;
        case 3:
          drawLeftColumn(mapGraphics, col, row);
          break;
        default:
          break;
      }
    }
  }

  private void drawRightColumn(Graphics graphics, byte col, byte row) {
    int top;
    // This is the cursor's screen row inside the 9-row window, which starts at map row - top. It
    // is 4 (centred) away from the edges. Near the bottom, with rowCount 20 and row 18, top is 8 -
    // 2 = 6 and the window starts at map row 12.
    if (row > 0 && row < 4) {
      top = row;
    } else if (row < rowCount && row >= rowCount - 3) {
      top = 8 - (rowCount - row);
    } else {
      top = 4;
    }
    int offset = 0;
    for (byte bufRow = bufferRow; bufRow < 9; bufRow++) {
      // Slots are filled from bufferRow down to 8 and then from 0 up, so the map rows run in order
      // around the ring. The new column sits 4 columns right of the cursor.
      drawTile(graphics, 24 * bufferCol, 24 * bufRow, tileMap[row - top + offset][col + 4]);
      offset++;
    }
    for (byte bufRow = 0; bufRow < bufferRow; bufRow++) {
      drawTile(graphics, 24 * bufferCol, 24 * bufRow, tileMap[row - top + offset][col + 4]);
      offset++;
    }
    // The slot just written becomes the rightmost, so the leftmost moves one slot on, wrapping 8
    // to 0.
    if (bufferCol > 7) {
      bufferCol = 0;
    } else {
      bufferCol++;
    }
  }

  private void drawLeftColumn(Graphics graphics, byte col, byte row) {
    int top;
    if (row >= 0 && row < 4) {
      top = row;
    } else if (row < rowCount && row >= rowCount - 3) {
      top = 8 - (rowCount - row);
    } else {
      top = 4;
    }
    int offset = 0;
    for (byte bufRow = bufferRow; bufRow < 9; bufRow++) {
      if (bufferCol == 0) {
        // The new left column goes into the slot just before the leftmost one, wrapping from slot
        // 0 to slot 8 at x 192. That is the slot of the column scrolling out on the right.
        drawTile(graphics, 192, 24 * bufRow, tileMap[row - top + offset][col - 4]);
      } else {
        drawTile(graphics, 24 * (bufferCol - 1), 24 * bufRow, tileMap[row - top + offset][col - 4]);
      }
      offset++;
    }
    for (byte bufRow = 0; bufRow < bufferRow; bufRow++) {
      if (bufferCol == 0) {
        drawTile(graphics, 192, 24 * bufRow, tileMap[row - top + offset][col - 4]);
      } else {
        drawTile(graphics, 24 * (bufferCol - 1), 24 * bufRow, tileMap[row - top + offset][col - 4]);
      }
      offset++;
    }
    if (bufferCol < 1) {
      bufferCol = 8;
    } else {
      bufferCol--;
    }
  }

  private void drawTopRow(Graphics graphics, byte col, byte row) {
    int left;
    if (col >= 0 && col < 4) {
      left = col;
    } else if (col < colCount && col >= colCount - 3) {
      left = 8 - (colCount - col);
    } else {
      left = 4;
    }
    int offset = 0;
    for (byte bufCol = bufferCol; bufCol < 9; bufCol++) {
      if (bufferRow == 0) {
        // The new top row is 4 rows above the cursor. It goes into the slot above bufferRow, which
        // wraps to slot 8 (y 192), and bufferRow then moves onto it.
        drawTile(graphics, bufCol * 24, 192, tileMap[row - 4][col - left + offset]);
      } else {
        drawTile(graphics, bufCol * 24, (bufferRow - 1) * 24, tileMap[row - 4][col - left + offset]);
      }
      offset++;
    }
    for (byte bufCol = 0; bufCol < bufferCol; bufCol++) {
      if (bufferRow == 0) {
        drawTile(graphics, bufCol * 24, 192, tileMap[row - 4][col - left + offset]);
      } else {
        drawTile(graphics, bufCol * 24, (bufferRow - 1) * 24, tileMap[row - 4][col - left + offset]);
      }
      offset++;
    }
    if (bufferRow < 1) {
      bufferRow = 8;
    } else {
      bufferRow--;
    }
  }

  private void drawBottomRow(Graphics graphics, byte col, byte row) {
    int left;
    if (col >= 0 && col < 4) {
      left = col;
    } else if (col <= colCount && col >= colCount - 3) {
      left = 8 - (colCount - col);
    } else {
      left = 4;
    }
    int offset = 0;
    for (byte bufCol = bufferCol; bufCol < 9; bufCol++) {
      drawTile(graphics, bufCol * 24, bufferRow * 24, tileMap[row + 4][col - left + offset]);
      offset++;
    }
    for (byte bufCol = 0; bufCol < bufferCol; bufCol++) {
      drawTile(graphics, bufCol * 24, bufferRow * 24, tileMap[row + 4][col - left + offset]);
      offset++;
    }
    if (bufferRow > 7) {
      bufferRow = 0;
    } else {
      bufferRow++;
    }
  }

  // Picks the next cursor target from input or target cycling and steps the cursor toward it
  private void updateCursor() {
    // Target cycling runs only when no cursor steps are queued, for an allied unit in state 5
    // phase 0. A jump therefore finishes before the next one is chosen.
    if (pendingDown == 0 && pendingRight == 0 && pendingUp == 0 && pendingLeft == 0 && selectedUnit != -1
        && units[selectedUnit].state == 5 && units[selectedUnit].phase == 0 && selectedUnit <= lastAllyIndex) {
      byte found = 0;
      byte targetRow = 0;
      byte targetCol = 0;
      for (byte row = 0; row < rowCount; row++) {
        for (byte col = 0; col <= colCount; col++) {
          if (units[selectedUnit].type == 6) {
            // Type 6 targets other allied units in range. Every other type targets units with an
            // index above lastAllyIndex. Matches are counted in row-major order, and targetIndex
            // picks the nth.
            if (rangeMap[row][col] == 1 && unitMap[row][col] <= lastAllyIndex && unitMap[row][col] != -1) {
              if (found == targetIndex) {
                targetRow = row;
                targetCol = col;
              }
              found++;
            }
          } else if (rangeMap[row][col] == 1 && unitMap[row][col] > lastAllyIndex) {
            if (found == targetIndex) {
              targetRow = row;
              targetCol = col;
            }
            found++;
          }
        }
      }
      // The target is chosen with the current targetIndex before a key changes it. The cursor
      // heads there, and a new index only takes effect on the next idle call.
      units[selectedUnit].targetRow = targetRow;
      units[selectedUnit].targetCol = targetCol;
      // Keys 3, 14, 4 and 10 step back through the targets and take precedence. Keys 2, 8, 5 and
      // 12 step forward. Both wrap around targetCount.
      if (keyStates[3] <= 0 && keyStates[14] <= 0 && keyStates[4] <= 0 && keyStates[10] <= 0) {
        if (keyStates[2] > 0 || keyStates[8] > 0 || keyStates[5] > 0 || keyStates[12] > 0) {
          if (targetIndex == targetCount - 1) {
            targetIndex = 0;
          } else {
            targetIndex++;
          }
          updateTargetInfo();
        }
      } else {
        if (targetIndex == 0) {
          targetIndex = (byte) (targetCount - 1);
        } else {
          targetIndex--;
        }
        updateTargetInfo();
      }
      if (cursorRow != targetRow) {
        if (cursorRow - targetRow > 0) {
          pendingUp += cursorRow - targetRow;
        } else {
          pendingDown += targetRow - cursorRow;
        }
      }
      if (cursorCol != targetCol) {
        if (cursorCol - targetCol > 0) {
          pendingLeft += cursorCol - targetCol;
        } else {
          pendingRight += targetCol - cursorCol;
        }
      }
    } else if (pendingDown == 0 && pendingRight == 0 && pendingUp == 0 && pendingLeft == 0 && playerTurn == 1 && animFrame % 2 == 0
        && (selectedUnit == -1 || selectedUnit != -1 && (units[selectedUnit].state != 5 || units[selectedUnit].phase == 0) && units[selectedUnit].state != 15)) {
      autoJump = false;
      // At most one step is queued per sample, with priority down, up, right, left. Key 16 is read
      // only when none of those keys is held.
      if (keyStates[3] <= 0 && keyStates[14] <= 0) {
        if (keyStates[2] <= 0 && keyStates[8] <= 0) {
          if (keyStates[5] <= 0 && keyStates[12] <= 0) {
            if (keyStates[4] <= 0 && keyStates[10] <= 0) {
              if (keyStates[16] > 0) {
                // jump to the next unit in idle state
                autoJump = true;
                // The search starts after the unit under the cursor. An empty tile (-1) or an
                // enemy index makes it start from unit 0.
                int unitIndex = unitMap[cursorRow][cursorCol];
                byte tries = 0;
                // Only units not in state 0 count as tries. After lastAllyIndex + 1 of them it
                // gives up without moving. The first idle unit found ends the loop.
                while (tries <= lastAllyIndex) {
                  unitIndex++;
                  if (unitIndex > lastAllyIndex) {
                    unitIndex = 0;
                  }
                  if (units[unitIndex].state != 0) {
                    tries++;
                    continue;
                  }
                  if (units[unitIndex].row - cursorRow > 0) {
                    pendingDown += units[unitIndex].row - cursorRow;
                  } else {
                    pendingUp += cursorRow - units[unitIndex].row;
                  }
                  if (units[unitIndex].col - cursorCol > 0) {
                    pendingRight += units[unitIndex].col - cursorCol;
                    break;
                  }
                  pendingLeft += cursorCol - units[unitIndex].col;
                  break;
                }
              }
            } else {
              pendingLeft++;
            }
          } else {
            pendingRight++;
          }
        } else {
          pendingUp++;
        }
      } else {
        pendingDown++;
      }
    }
    // Each tile takes four ticks. Three of them move 8 px (cursor on screen) or 6 px (map scroll),
    // and the fourth changes cursorRow. The map scrolls only for rows 4 to rowCount - 5.
    if (pendingDown > 0) {
      if (cursorRow >= rowCount - 4 && cursorRow < rowCount - 1) {
        if (downStep < 3) {
          cursorOffsetY += 8;
          downStep++;
        } else {
          downStep = 0;
          cursorRow++;
          drawnRow = cursorRow;
          pendingDown--;
        }
      } else if (cursorRow < rowCount - 4 && cursorRow >= 4) {
        if (downStep < 3) {
          scrollOffsetY -= 6;
          downStep++;
        } else {
          downStep = 0;
          // The row is recorded before the increment here but after it at 534 and 554. The
          // mismatch is what makes updateMap shift the tile buffer in the middle zone. At the
          // edges the two already match, so the buffer stays put and only the cursor moves on
          // screen.
          drawnRow = cursorRow;
          cursorRow++;
          pendingDown--;
        }
      } else if (cursorRow < 4 && cursorRow > 0) {
        if (downStep < 3) {
          cursorOffsetY += 8;
          downStep++;
        } else {
          downStep = 0;
          cursorRow++;
          drawnRow = cursorRow;
          pendingDown--;
        }
      } else {
        // A step that cannot be taken is still consumed, so a queued move never stalls. Rows 1 to
        // rowCount - 1 are the range this method moves within.
        pendingDown--;
      }
    }
    if (pendingUp > 0) {
      if (cursorRow > rowCount - 4 && cursorRow < rowCount) {
        if (upStep < 3) {
          cursorOffsetY -= 8;
          upStep++;
        } else {
          upStep = 0;
          cursorRow--;
          drawnRow = cursorRow;
          pendingUp--;
        }
      } else if (cursorRow > 4) {
        if (upStep < 3) {
          scrollOffsetY += 6;
          upStep++;
        } else {
          upStep = 0;
          drawnRow = cursorRow;
          cursorRow--;
          pendingUp--;
        }
      } else if (cursorRow > 1) {
        if (upStep < 3) {
          cursorOffsetY -= 8;
          upStep++;
        } else {
          upStep = 0;
          cursorRow--;
          drawnRow = cursorRow;
          pendingUp--;
        }
      } else {
        // Up requests at row 1 or above are dropped here, so upward moves stop at row 1.
        pendingUp--;
      }
    }
    if (pendingRight > 0) {
      if (cursorCol < colCount - 1 && cursorCol >= colCount - 4) {
        if (rightStep < 3) {
          cursorOffsetX += 8;
          rightStep++;
        } else {
          rightStep = 0;
          cursorCol++;
          drawnCol = cursorCol;
          pendingRight--;
        }
      } else if (cursorCol < colCount - 4 && cursorCol >= 4) {
        if (rightStep < 3) {
          scrollOffsetX -= 6;
          rightStep++;
        } else {
          rightStep = 0;
          drawnCol = cursorCol;
          cursorCol++;
          pendingRight--;
        }
      } else if (cursorCol > 0 && cursorCol < 4) {
        if (rightStep < 3) {
          cursorOffsetX += 8;
          rightStep++;
        } else {
          rightStep = 0;
          cursorCol++;
          drawnCol = cursorCol;
          pendingRight--;
        }
      } else {
        pendingRight--;
      }
    }
    if (pendingLeft > 0) {
      if (cursorCol > colCount - 4 && cursorCol < colCount) {
        if (leftStep < 3) {
          cursorOffsetX -= 8;
          leftStep++;
        } else {
          leftStep = 0;
          cursorCol--;
          drawnCol = cursorCol;
          pendingLeft--;
        }
      } else if (cursorCol > 4) {
        if (leftStep < 3) {
          scrollOffsetX += 6;
          leftStep++;
        } else {
          leftStep = 0;
          drawnCol = cursorCol;
          cursorCol--;
          pendingLeft--;
        }
      } else if (cursorCol > 1) {
        if (leftStep < 3) {
          cursorOffsetX -= 8;
          leftStep++;
        } else {
          leftStep = 0;
          cursorCol--;
          drawnCol = cursorCol;
          pendingLeft--;
        }
      } else {
        pendingLeft--;
      }
    }
  }

  private void updateMap() {
    if (!menuOpen && !dialogOpen && !animating && !popupOpen && !eventRunning) {
      updateCursor();
    }
    if (cursorRow != drawnRow || cursorCol != drawnCol) {
      redrawScrolled(cursorRow, cursorCol, drawnRow, drawnCol);
      drawnRow = cursorRow;
      drawnCol = cursorCol;
      // After redrawScrolled has shifted the buffer by a whole tile, the partial scroll of up to
      // 18 px (three 6 px ticks) is dropped. Otherwise the view would be offset twice.
      scrollOffsetY = 0;
      scrollOffsetX = 0;
    }
  }

  // Draws up to 10 lines of textLines starting at textScroll
  void drawTextLines(Graphics graphics, int x, int y, int width, int height, int textX, int textY) {
    // The white colour and the clip stay set on graphics after return. With textLines null,
    // nothing is drawn but the clip is still applied.
    graphics.setColor(16777215);
    graphics.setClip(x, y, width, height);
    if (textLines != null) {
      int lineY = textY;
      for (int line = 0; line < 10 && textScroll + line < textLines.size(); line++) {
        // An anchor of 0 is treated by MIDP as TOP|LEFT.
        graphics.drawString((String) textLines.elementAt(textScroll + line), textX, lineY, 0);
        lineY += GameCanvas.fontHeight + 1;
      }
    }
  }

  /**
   * The last argument depends on the unit type group, and for three groups on whether stage is
   * past 4. Types not listed keep their current animation.
   */
  private void resetAnimation(byte unitIndex) {
    if (units[unitIndex].type != 0 && units[unitIndex].type != 3 && units[unitIndex].type != 4 && units[unitIndex].type != 8) {
      if (units[unitIndex].type != 1 && units[unitIndex].type != 7 && units[unitIndex].type != 9) {
        if (units[unitIndex].type != 2 && units[unitIndex].type != 5 && units[unitIndex].type != 10) {
          if (units[unitIndex].type == 6) {
            units[unitIndex].sprites[0].setAnimation(units[unitIndex].type, (byte) 0, (byte) 19);
          } else if (units[unitIndex].type != 11 && units[unitIndex].type != 12) {
            if (units[unitIndex].type == 13) {
              units[unitIndex].sprites[0].setAnimation(units[unitIndex].type, (byte) 0, (byte) 14);
            } else if (units[unitIndex].type == 14) {
              units[unitIndex].sprites[0].setAnimation(units[unitIndex].type, (byte) 0, (byte) 8);
            }
          } else {
            units[unitIndex].sprites[0].setAnimation(units[unitIndex].type, (byte) 0, (byte) 2);
          }
        } else if (stage > 4) {
          units[unitIndex].sprites[0].setAnimation(units[unitIndex].type, (byte) 0, (byte) 14);
        } else {
          units[unitIndex].sprites[0].setAnimation(units[unitIndex].type, (byte) 0, (byte) 13);
        }
      } else if (stage > 4) {
        units[unitIndex].sprites[0].setAnimation(units[unitIndex].type, (byte) 0, (byte) 8);
      } else {
        units[unitIndex].sprites[0].setAnimation(units[unitIndex].type, (byte) 0, (byte) 7);
      }
    } else if (stage > 4) {
      units[unitIndex].sprites[0].setAnimation(units[unitIndex].type, (byte) 0, (byte) 1);
    } else {
      units[unitIndex].sprites[0].setAnimation(units[unitIndex].type, (byte) 0, (byte) 1);
    }
  }

  public static void startMove(byte unitIndex, int fromRow, int fromCol, int toRow, int toCol) {
    units[unitIndex].state = 3;
    actionTimer = 0;
    actionFrame = 0;
    originRow = (byte) fromRow;
    originCol = (byte) fromCol;
    // The unit's row and col already hold the destination while it moves. The start is kept in
    // originRow and originCol, and the step offsets are cleared so the animation begins at the
    // origin.
    units[unitIndex].row = (byte) toRow;
    units[unitIndex].col = (byte) toCol;
    units[unitIndex].stepX = 0;
    units[unitIndex].stepY = 0;
    units[unitIndex].frame = 0;
    units[unitIndex].frameTimer = 0;
    Unit unit = units[unitIndex];
    units[unitIndex].offsetX = 0;
    unit.offsetY = 0;
    pathLimit = 0;
  }

  private void runStageScript() {
    switch (stage) {
      case 0:
        battleEngine.runStage0();
        break;
      case 1:
        battleEngine.runStage1();
        break;
      case 2:
        battleEngine.runStage2();
        break;
      case 3:
        battleEngine.runStage3();
        break;
      case 4:
        battleEngine.runStage4();
        break;
      case 5:
        battleEngine.runStage5();
        break;
      case 6:
        battleEngine.runStage6();
        break;
      case 7:
        battleEngine.runStage7();
        break;
      default:
        break;
    }
    // Stage scripts can only request a refresh by setting refreshPending. It is applied once after
    // the script and then cleared. A stage outside 0-7 runs no script but still applies a pending
    // refresh.
    if (refreshPending) {
      refresh();
      refreshPending = false;
    }
  }

  // Recomputes paths from the unit to the cursor tile, once per new cursor tile
  private void findPaths(int unitIndex) {
    // Paths are rebuilt only for an in-range tile not held by this unit, and only when the tile
    // differs from the last search.
    if (rangeMap[cursorRow][cursorCol] == 1 && unitMap[cursorRow][cursorCol] != unitIndex && (pathRow != cursorRow || pathCol != drawnCol)) {
      pathRow = cursorRow;
      pathCol = cursorCol;
      if (pathSteps != null) {
        pathSteps.removeAllElements();
      }
      if (pathNodes != null) {
        pathNodes.removeAllElements();
      }
      pathFound = false;
      pathLimit = 100;
      bestCost = 1000;
      // pathCount and pathLength restart for each of the four start directions. pathFound,
      // bestCost, pathSteps and pathNodes are set once before the loop, so they carry across all
      // four searches.
      for (byte dir = 0; dir <= 3; dir++) {
        pathCount = 0;
        pathLength = 0;
        searchPath((int) units[unitIndex].row, (int) units[unitIndex].col, (int) units[unitIndex].moveRange, (int) dir);
      }
    }
  }
}
