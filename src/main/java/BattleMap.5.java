import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Map screen that draws terrain cells and pieces into a 176x204 view; the static fields are shared
 * by every instance.
 */
public class BattleMap implements Screen
{
  /**
   * The board window is 9x9 cells of 24 px, 216 px square, which is larger than the 176x204 view,
   * so its edges fall outside it.
   */
  private static final byte DISP_COLS = 9;
  /**
   * Cells between the window's top-left corner and its centre cell; 4 is half of 9 rounded down.
   */
  private static final byte DISP_OFFSET = 4;
  private static final byte DISP_ROWS = 9;
  private static final int VIEW_WIDTH = 176;
  private static final int VIEW_HEIGHT = 204;

  Game game;
  Image background3;
  Image[] iconImages2;
  int scrollX;
  int scrollY;
  public static int state;
  public static byte selectedIndex;
  
  /** map tile grid */
  public static byte[][] terrain;
  /** graphics the map tiles are drawn to */
  public static Graphics screen;
  /**
   * Banner opening step, 0 when closed and at most 13 when fully open.
   */
  byte fadeLevel;
  /** map dimension in cells */
  public static byte mapHeight;
  /**
   * The banner is in its opening phase.
   */
  boolean expanding;
  /**
   * While the banner is open this also marks the hold phase; the banner clears it when the hold
   * ends.
   */
  boolean inputEnabled;
  /**
   * Counts frames of the hold phase, from 0 up to 16.
   */
  byte holdTimer;
  String text = "";
  /** column offset, in tiles, of the wrapped background image */
  public static byte columnShift;
  /** row offset, in tiles, of the wrapped background image */
  public static byte rowShift;
  
  
  /**
   * Draws one piece at cell position x, y. The type picks the piece kind and the pose its variant.
   * Each pose has its own fixed pixel offsets. Pose -1 uses spriteFrame + 26 and a second-layer
   * frame from its own range. An unknown type or pose draws nothing. Only types 0, 3, 4, 8, 11 and
   * 12 use iconIndex.
   */
  void drawPiece(Graphics graphics, byte type, byte pose, byte spriteFrame, byte iconIndex, int x, int y)
  {
    // Sprites sit 13 px above the cell position, and the cull test below uses this lifted y.
    y -= 13;
    // Skips pieces more than 20 px outside the 176x204 view. 196 is 176 + 20 and 224 is 204 + 20.
    if ((y <= -20) || (y >= 224) || (x <= -20) || (x >= 196)) {
      return;
    }
    switch (type)
    {
    case 0: 
      switch (pose)
      {
      case -1: 
        // The layer drawn later lands on top, so here the second-layer frame covers the sprite
        // frame.
        drawSpriteFrame(graphics, x + 8, y, spriteFrame + 26);
        
        drawSpriteFrame2(graphics, x, y + 9, 69);
        
        drawBoardIcon(graphics, x + 11, y + 20, iconIndex);
        break;
      case 0: 
        drawSpriteFrame(graphics, x + 8, y, spriteFrame);
        
        drawSpriteFrame2(graphics, x, y + 9, 0);
        
        drawBoardIcon(graphics, x + 11, y + 20, iconIndex);
        break;
      case 1: 
        drawSpriteFrame(graphics, x + 8, y + 1, spriteFrame);
        
        drawSpriteFrame2(graphics, x, y + 10, 1);
        
        drawBoardIcon(graphics, x + 11, y + 21, iconIndex);
        break;
      case 2: 
        drawSpriteFrame(graphics, x + 7, y + 1, spriteFrame);
        
        drawSpriteFrame2(graphics, x, y + 7, 2);
        
        drawBoardIcon(graphics, x + 1, y - 1, iconIndex);
        break;
      case 3: 
        drawSpriteFrame(graphics, x + 15, y + 3, spriteFrame);
        
        drawSpriteFrame2(graphics, x + 5, y + 9, 3);
        

        // In pose 3 these types draw iconImages2[1] directly instead of the board icon, so
        // iconImages2 needs at least two entries.
        graphics.drawImage(this.iconImages2[1], x + 28, y + 9, 0);
      }
      break;
    case 1: 
      switch (pose)
      {
      case -1: 
        drawSpriteFrame(graphics, x + 8, y + 3, spriteFrame + 26);
        
        drawSpriteFrame2(graphics, x, y + 10, 70);
        
        break;
      case 0: 
        drawSpriteFrame(graphics, x + 8, y + 3, spriteFrame);
        
        drawSpriteFrame2(graphics, x, y + 10, 4);
        
        break;
      case 1: 
        drawSpriteFrame(graphics, x + 8, y + 4, spriteFrame);
        
        drawSpriteFrame2(graphics, x, y + 11, 5);
        
        break;
      case 2: 
        drawSpriteFrame(graphics, x + 6, y + 2, spriteFrame);
        
        drawSpriteFrame2(graphics, x, y + 2, 6);
        
        break;
      case 3: 
        drawSpriteFrame(graphics, x + 7, y + 2, spriteFrame);
        
        drawSpriteFrame2(graphics, x, y + 2, 7);
      }
      break;
    case 2: 
      switch (pose)
      {
      case -1: 
        drawSpriteFrame(graphics, x + 6, y, spriteFrame + 26);
        
        drawSpriteFrame2(graphics, x, y + 9, 71);
        
        break;
      case 0: 
        drawSpriteFrame(graphics, x + 6, y, spriteFrame);
        

        drawSpriteFrame2(graphics, x, y + 9, 8);
        
        break;
      case 1: 
        drawSpriteFrame(graphics, x + 6, y + 1, spriteFrame);
        
        drawSpriteFrame2(graphics, x, y + 10, 9);
        
        break;
      case 2: 
        // The order is reversed here, so the sprite frame lands on top of the second layer.
        drawSpriteFrame2(graphics, x - 3, y + 6, 10);
        

        drawSpriteFrame(graphics, x + 2, y + 1, spriteFrame);
        break;
      case 3: 
        drawSpriteFrame(graphics, x + 6, y, spriteFrame);
        

        drawSpriteFrame2(graphics, x, y + 9, 11);
      }
      break;
    case 3: 
      switch (pose)
      {
      case -1: 
        drawSpriteFrame(graphics, x + 6, y + 1, spriteFrame + 26);
        
        drawSpriteFrame2(graphics, x, y + 9, 72);
        
        drawBoardIcon(graphics, x + 4, y + 22, iconIndex);
        break;
      case 0: 
        drawSpriteFrame(graphics, x + 6, y + 1, spriteFrame);
        
        drawSpriteFrame2(graphics, x, y + 9, 12);
        

        drawBoardIcon(graphics, x + 4, y + 22, iconIndex);
        break;
      case 1: 
        drawSpriteFrame(graphics, x + 6, y + 2, spriteFrame);
        
        drawSpriteFrame2(graphics, x, y + 10, 13);
        
        drawBoardIcon(graphics, x + 4, y + 23, iconIndex);
        break;
      case 2: 
        drawSpriteFrame(graphics, x + 6, y + 3, spriteFrame);
        
        drawSpriteFrame2(graphics, x, y + 11, 14);
        

        drawBoardIcon(graphics, x - 10, y + 3, iconIndex);
        break;
      case 3: 
        drawSpriteFrame(graphics, x + 13, y + 3, spriteFrame);
        

        drawSpriteFrame2(graphics, x, y + 11, 15);
        

        graphics.drawImage(this.iconImages2[1], x + 26, y + 10, 0);
        break;
      case 4: 
        drawSpriteFrame(graphics, x + 6, y + 3, spriteFrame);
        

        drawSpriteFrame2(graphics, x, y + 10, 66);
        
        // Poses 4 to 6 exist only for types 3 and 4; other types draw nothing for them.
        drawBoardIcon(graphics, x - 10, y + 3, iconIndex);
        break;
      case 5: 
        drawSpriteFrame(graphics, x + 14, y + 1, spriteFrame);
        

        drawSpriteFrame2(graphics, x - 5, y + 9, 67);
        

        drawBoardIcon(graphics, x + 28, y + 19, iconIndex);
        break;
      case 6: 
        drawSpriteFrame(graphics, x + 15, y + 3, spriteFrame);
        

        drawSpriteFrame2(graphics, x - 5, y + 11, 68);
        

        drawBoardIcon(graphics, x + 27, y + 20, iconIndex);
      }
      break;
    case 4: 
      switch (pose)
      {
      case -1: 
        drawSpriteFrame(graphics, x + 8, y + 1, spriteFrame + 26);
        
        drawSpriteFrame2(graphics, x, y + 6, 73);
        
        drawBoardIcon(graphics, x + 12, y + 23, iconIndex);
        break;
      case 0: 
        drawSpriteFrame(graphics, x + 8, y + 1, spriteFrame);
        
        drawSpriteFrame2(graphics, x, y + 6, 16);
        

        drawBoardIcon(graphics, x + 12, y + 23, iconIndex);
        break;
      case 1: 
        drawSpriteFrame(graphics, x + 8, y + 2, spriteFrame);
        
        drawSpriteFrame2(graphics, x, y + 8, 17);
        

        drawBoardIcon(graphics, x + 12, y + 24, iconIndex);
        break;
      case 2: 
        drawSpriteFrame(graphics, x + 8, y + 3, spriteFrame);
        
        drawSpriteFrame2(graphics, x, y + 6, 18);
        

        drawBoardIcon(graphics, x, y, iconIndex);
        break;
      case 3: 
        drawSpriteFrame(graphics, x + 15, y + 4, spriteFrame);
        

        drawSpriteFrame2(graphics, x, y + 8, 19);
        

        graphics.drawImage(this.iconImages2[1], x + 24, y + 8, 0);
        break;
      case 4: 
        drawSpriteFrame(graphics, x + 18, y, spriteFrame);
        
        drawSpriteFrame2(graphics, x, y - 11, 60);
        
        break;
      case 5: 
        drawSpriteFrame(graphics, x + 8, y + 2, spriteFrame);
        
        drawSpriteFrame2(graphics, x, y + 5, 62);
        
        break;
      case 6: 
        drawSpriteFrame(graphics, x + 8, y + 2, spriteFrame);
        
        drawSpriteFrame2(graphics, x - 5, y + 6, 61);
        
        break;
      case 7: 
        drawSpriteFrame2(graphics, x, y, 63);
        
        break;
      case 8: 
        drawSpriteFrame2(graphics, x, y, 64);
        
        break;
      case 9: 
        drawSpriteFrame2(graphics, x, y, 65);
      }
      break;
    case 5: 
      switch (pose)
      {
      case -1: 
        // In this pose the second layer is drawn first, so the sprite frame covers it.
        drawSpriteFrame2(graphics, x, y + 10, 74);
        
        drawSpriteFrame(graphics, x + 5, y, spriteFrame + 26);
        
        break;
      case 0: 
        drawSpriteFrame(graphics, x + 5, y, spriteFrame);
        
        drawSpriteFrame2(graphics, x, y + 10, 20);
        
        break;
      case 1: 
        drawSpriteFrame(graphics, x + 5, y + 1, spriteFrame);
        
        drawSpriteFrame2(graphics, x, y + 11, 21);
        
        break;
      case 2: 
        drawSpriteFrame(graphics, x + 5, y + 1, spriteFrame);
        
        drawSpriteFrame2(graphics, x, y + 11, 22);
        
        break;
      case 3: 
        drawSpriteFrame(graphics, x + 5, y, spriteFrame);
        
        drawSpriteFrame2(graphics, x - 6, y + 9, 23);
        
        break;
      default: 
        break;
      }
      break;
    case 6: 
      switch (pose)
      {
      case -1: 
        drawSpriteFrame(graphics, x + 5, y, spriteFrame + 26);
        
        drawSpriteFrame2(graphics, x, y + 8, 75);
        
        break;
      case 0: 
        drawSpriteFrame(graphics, x + 5, y, spriteFrame);
        
        drawSpriteFrame2(graphics, x, y + 8, 24);
        
        break;
      case 1: 
        drawSpriteFrame(graphics, x + 5, y + 1, spriteFrame);
        
        drawSpriteFrame2(graphics, x, y + 9, 25);
        
        break;
      case 2: 
        drawSpriteFrame(graphics, x + 5, y, spriteFrame);
        
        drawSpriteFrame2(graphics, x - 1, y + 8, 26);
        
        break;
      case 3: 
        drawSpriteFrame(graphics, x + 5, y, spriteFrame);
        
        drawSpriteFrame2(graphics, x - 2, y + 5, 27);
        
        break;
      default: 
        break;
      }
      break;
    case 7: 
      switch (pose)
      {
      case -1: 
        drawSpriteFrame(graphics, x + 9, y + 4, spriteFrame + 26);
        
        drawSpriteFrame2(graphics, x, y + 4, 76);
        
        break;
      case 0: 
        drawSpriteFrame(graphics, x + 9, y + 3, spriteFrame);
        
        drawSpriteFrame2(graphics, x, y + 3, 28);
        
        break;
      case 1: 
        drawSpriteFrame(graphics, x + 9, y + 4, spriteFrame);
        
        drawSpriteFrame2(graphics, x, y + 4, 29);
        
        break;
      case 2: 
        drawSpriteFrame(graphics, x + 6, y + 3, spriteFrame);
        
        drawSpriteFrame2(graphics, x, y + 2, 30);
        
        break;
      case 3: 
        drawSpriteFrame(graphics, x + 6, y + 3, spriteFrame);
        
        drawSpriteFrame2(graphics, x, y + 2, 31);
        
        break;
      default: 
        break;
      }
      break;
    case 8: 
      switch (pose)
      {
      case -1: 
        // Sprite frames 24 and 25 need a different x offset than the other frames of this type.
        if ((spriteFrame == 25) || (spriteFrame == 24)) {
          drawSpriteFrame(graphics, x + 6, y, spriteFrame + 26);
        } else {
          drawSpriteFrame(graphics, x + 5, y, spriteFrame + 26);
        }
        drawSpriteFrame2(graphics, x, y + 9, 77);
        
        drawBoardIcon(graphics, x - 3, y + 21, iconIndex);
        break;
      case 0: 
        if ((spriteFrame == 25) || (spriteFrame == 24)) {
          drawSpriteFrame(graphics, x + 6, y, spriteFrame);
        } else {
          drawSpriteFrame(graphics, x + 4, y, spriteFrame);
        }
        drawSpriteFrame2(graphics, x, y + 9, 32);
        
        drawBoardIcon(graphics, x - 3, y + 21, iconIndex);
        break;
      case 1: 
        if ((spriteFrame == 25) || (spriteFrame == 24)) {
          drawSpriteFrame(graphics, x + 6, y + 1, spriteFrame);
        } else {
          drawSpriteFrame(graphics, x + 4, y + 1, spriteFrame);
        }
        drawSpriteFrame2(graphics, x, y + 10, 33);
        
        drawBoardIcon(graphics, x - 3, y + 22, iconIndex);
        break;
      case 2: 
        if ((spriteFrame == 25) || (spriteFrame == 24)) {
          drawSpriteFrame(graphics, x + 5, y + 2, spriteFrame);
        } else {
          drawSpriteFrame(graphics, x + 7, y + 2, spriteFrame);
        }
        drawSpriteFrame2(graphics, x, y + 8, 34);
        
        drawBoardIcon(graphics, x + 16, y, iconIndex);
        break;
      case 3: 
        if ((spriteFrame == 25) || (spriteFrame == 24)) {
          drawSpriteFrame(graphics, x + 3, y + 2, spriteFrame);
        } else {
          drawSpriteFrame(graphics, x + 1, y + 2, spriteFrame);
        }
        drawSpriteFrame2(graphics, x - 7, y + 10, 35);
        

        // Types 8, 11 and 12 draw iconImages2[1] in pose 3 through drawRegionAt.
        drawRegionAt(graphics, this.iconImages2[1], x - 21, y + 10, 2);
      }
      break;
    case 9: 
      switch (pose)
      {
      case -1: 
        drawSpriteFrame(graphics, x + 4, y + 4, spriteFrame + 26);
        
        drawSpriteFrame2(graphics, x, y + 11, 78);
        
        break;
      case 0: 
        drawSpriteFrame(graphics, x + 4, y + 4, spriteFrame);
        
        drawSpriteFrame2(graphics, x, y + 11, 36);
        
        break;
      case 1: 
        drawSpriteFrame(graphics, x + 4, y + 5, spriteFrame);
        
        drawSpriteFrame2(graphics, x, y + 12, 37);
        
        break;
      case 2: 
        drawSpriteFrame(graphics, x + 8, y + 2, spriteFrame);
        
        drawSpriteFrame2(graphics, x, y + 2, 38);
        
        break;
      case 3: 
        drawSpriteFrame(graphics, x + 8, y + 2, spriteFrame);
        
        drawSpriteFrame2(graphics, x, y + 2, 39);
        
        break;
      default: 
        break;
      }
      break;
    case 10: 
      switch (pose)
      {
      case -1: 
        drawSpriteFrame(graphics, x + 6, y + 1, spriteFrame + 26);
        
        drawSpriteFrame2(graphics, x, y + 10, 79);
        
        break;
      case 0: 
        drawSpriteFrame(graphics, x + 6, y + 1, spriteFrame);
        
        drawSpriteFrame2(graphics, x, y + 10, 40);
        
        break;
      case 1: 
        drawSpriteFrame(graphics, x + 6, y + 2, spriteFrame);
        
        drawSpriteFrame2(graphics, x, y + 11, 41);
        
        break;
      case 2: 
        drawSpriteFrame(graphics, x + 9, y + 1, spriteFrame);
        
        drawSpriteFrame2(graphics, x + 3, y + 7, 42);
        
        break;
      case 3: 
        drawSpriteFrame(graphics, x + 6, y + 1, spriteFrame);
        
        drawSpriteFrame2(graphics, x - 4, y + 10, 43);
        
        break;
      default: 
        break;
      }
      break;
    case 11: 
      switch (pose)
      {
      case -1: 
        drawSpriteFrame(graphics, x + 6, y, spriteFrame + 26);
        
        drawSpriteFrame2(graphics, x, y + 9, 80);
        
        drawBoardIcon(graphics, x + 2, y + 23, iconIndex);
        break;
      case 0: 
        drawSpriteFrame(graphics, x + 6, y, spriteFrame);
        
        drawSpriteFrame2(graphics, x, y + 9, 44);
        

        drawBoardIcon(graphics, x + 2, y + 23, iconIndex);
        break;
      case 1: 
        drawSpriteFrame(graphics, x + 6, y + 1, spriteFrame);
        
        drawSpriteFrame2(graphics, x, y + 10, 45);
        

        drawBoardIcon(graphics, x + 2, y + 24, iconIndex);
        break;
      case 2: 
        drawSpriteFrame(graphics, x + 10, y + 1, spriteFrame);
        
        drawSpriteFrame2(graphics, x, y + 10, 46);
        

        drawBoardIcon(graphics, x + 19, y, iconIndex);
        break;
      case 3: 
        drawSpriteFrame(graphics, x + 4, y + 3, spriteFrame);
        
        drawSpriteFrame2(graphics, x - 8, y + 11, 47);
        

        drawRegionAt(graphics, this.iconImages2[1], x - 22, y + 7, 2);
      }
      break;
    case 12: 
      switch (pose)
      {
      case -1: 
        // Sprite frame 20 sits one pixel further left than the other frames of this type.
        if (spriteFrame == 20) {
          drawSpriteFrame(graphics, x + 4, y + 1, spriteFrame + 26);
        } else {
          drawSpriteFrame(graphics, x + 5, y + 1, spriteFrame + 26);
        }
        drawSpriteFrame2(graphics, x, y + 6, 81);
        

        drawBoardIcon(graphics, x - 1, y + 23, iconIndex);
        break;
      case 0: 
        if (spriteFrame == 20) {
          drawSpriteFrame(graphics, x + 4, y + 1, spriteFrame);
        } else {
          drawSpriteFrame(graphics, x + 5, y + 1, spriteFrame);
        }
        drawSpriteFrame2(graphics, x, y + 6, 48);
        

        drawBoardIcon(graphics, x - 1, y + 23, iconIndex);
        break;
      case 1: 
        if (spriteFrame == 20) {
          drawSpriteFrame(graphics, x + 4, y + 2, spriteFrame);
        } else {
          drawSpriteFrame(graphics, x + 5, y + 2, spriteFrame);
        }
        drawSpriteFrame2(graphics, x, y + 8, 49);
        

        drawBoardIcon(graphics, x - 1, y + 24, iconIndex);
        break;
      case 2: 
        drawSpriteFrame(graphics, x + 5, y + 3, spriteFrame);
        
        drawSpriteFrame2(graphics, x, y + 6, 50);
        

        drawBoardIcon(graphics, x + 16, y, iconIndex);
        break;
      case 3: 
        drawSpriteFrame(graphics, x - 1, y + 1, spriteFrame);
        
        drawSpriteFrame2(graphics, x - 7, y + 7, 51);
        

        drawRegionAt(graphics, this.iconImages2[1], x - 22, y + 8, 2);
        break;
      default: 
        break;
      }
      break;
    case 13: 
      switch (pose)
      {
      case -1: 
        drawSpriteFrame(graphics, x + 6, y + 2, spriteFrame + 26);
        
        drawSpriteFrame2(graphics, x, y + 12, 82);
        
        break;
      case 0: 
        drawSpriteFrame(graphics, x + 6, y + 2, spriteFrame);
        
        drawSpriteFrame2(graphics, x, y + 12, 52);
        
        break;
      case 1: 
        drawSpriteFrame(graphics, x + 6, y + 3, spriteFrame);
        
        drawSpriteFrame2(graphics, x, y + 13, 53);
        
        break;
      case 2: 
        drawSpriteFrame(graphics, x + 6, y + 3, spriteFrame);
        
        drawSpriteFrame2(graphics, x, y + 13, 54);
        
        break;
      case 3: 
        drawSpriteFrame(graphics, x + 5, y + 2, spriteFrame);
        
        drawSpriteFrame2(graphics, x - 3, y + 11, 55);
        
        break;
      default: 
        break;
      }
      break;
    case 14: 
      switch (pose)
      {
      case -1: 
        drawSpriteFrame(graphics, x + 4, y + 3, spriteFrame + 26);
        
        drawSpriteFrame2(graphics, x, y + 3, 84);
        
        break;
      case 0: 
        drawSpriteFrame(graphics, x + 4, y + 3, spriteFrame);
        
        drawSpriteFrame2(graphics, x, y + 3, 56);
        
        break;
      case 1: 
        drawSpriteFrame(graphics, x + 4, y + 4, spriteFrame);
        
        drawSpriteFrame2(graphics, x, y + 4, 57);
        
        break;
      case 2: 
        drawSpriteFrame(graphics, x + 7, y + 1, spriteFrame);
        
        drawSpriteFrame2(graphics, x, y + 2, 58);
        
        break;
      case 3: 
        drawSpriteFrame(graphics, x + 7, y + 1, spriteFrame);
        
        drawSpriteFrame2(graphics, x, y + 2, 59);
        
        break;
      default: 
        break;
      }
      break;
    default: 
      break;
    }
  }
  
  /**
   * Draws the 9x9 window of terrain cells whose centre is row, col. The window spans row - 4 to
   * row + 4 and col - 4 to col + 4.
   */
  private void drawBoardAt(byte row, byte col)
  {
    // Clamps the centre so the window's first row and column are never below 0. Both axes are
    // clamped against mapHeight, so the grid is treated as square.
    if (row < 4) {
      row = DISP_OFFSET;
    }
    // This clamp runs after the lower one, so it wins when mapHeight is below 8.
    if (row > mapHeight - 4) {
      row = (byte)(mapHeight - 4);
    }
    if (col < 4) {
      col = DISP_OFFSET;
    }
    if (col > mapHeight - 4) {
      col = (byte)(mapHeight - 4);
    }
    // The clip covers 9 * 24 = 216 px in each direction.
    screen.setClip(0, 0, DISP_COLS * 24, DISP_ROWS * 24);
    for (byte r = 0; r < DISP_ROWS; r = (byte)(r + 1)) {
      for (byte c = 0; c < DISP_COLS; c = (byte)(c + 1))
      {
        drawBadge(screen, c * 24, r * 24, terrain[(row - DISP_OFFSET + r)][(col - DISP_OFFSET + c)]);
        // The clip is set again after every cell, so each cell starts from the full window area
        // whatever drawBadge leaves behind.
        screen.setClip(0, 0, DISP_COLS * 24, DISP_ROWS * 24);
      }
    }
  }
  
  /**
   * Draws a banner that opens, stays for a while and closes again.
   * Returns true once a full cycle has finished.
   */
  boolean drawSlidingBanner(Graphics graphics_, int x, int y, int width, String label, boolean sunkenStyle)
  {
    // The band grows from its vertical middle by whole steps of the fade level. For example, with
    // a lineHeight of 14 the height is 24 and each step is 1 px up and 2 px tall. At level 6 the
    // band starts at y + 6 and is 12 px tall. If height is below 12 the step is 0 and the band
    // stays invisible.
    int height = 10 + Game.lineHeight;
    // The clip limits the label to the part of the band that is open.
    graphics_.setClip(x, y + height / 2 - height / 2 / 12 * this.fadeLevel, VIEW_WIDTH, height / 12 * this.fadeLevel);
    if (sunkenStyle) {
      graphics_.setColor(1004190);
    } else {
      graphics_.setColor(10490137);
    }
    graphics_.fillRect(x, y + height / 2 - height / 2 / 12 * this.fadeLevel, VIEW_WIDTH, height / 12 * this.fadeLevel);
    graphics_.setColor(16777215);

    Game game = this.game;
    // The label is centred across the full view width.
    graphics_.drawString(label, (VIEW_WIDTH - Game.font.stringWidth(label)) / 2, y + 5, 0);

    drawDividerLines(graphics_, x, y + height / 2 - height / 2 / 12 * this.fadeLevel, VIEW_WIDTH, true);
    // The bottom lines start 4 px above the band's lower edge. The bottom style draws at y + 1 to
    // y + 3, so its three lines end on the band's last row and mirror the top ones.
    drawDividerLines(graphics_, x, y + height / 2 - height / 2 / 12 * this.fadeLevel + height / 12 * this.fadeLevel - 4, VIEW_WIDTH, false);
    graphics_.setClip(0, 0, VIEW_WIDTH, VIEW_HEIGHT);
    // The state moves one step per call. Starting with both flags true and fadeLevel 0, one full
    // cycle takes 45 calls: 13 opening, 1 switch, 16 holding, 1 switch, 13 closing, and 1 that
    // returns true. If the flags start otherwise, the cycle begins in a later phase.
    if (this.expanding)
    {
      if (this.fadeLevel <= 12)
        this.fadeLevel = ((byte)(this.fadeLevel + 1));
      else {
        // Starts the hold from zero for every cycle.
        this.holdTimer = 0;
        this.expanding = false;
      }
    }
    else if (this.inputEnabled)
    {
      if (this.holdTimer <= 15) {
        this.holdTimer = ((byte)(this.holdTimer + 1));
      } else {
        this.inputEnabled = false;
      }
    }
    else if (this.fadeLevel > 0)
    {
      this.fadeLevel = ((byte)(this.fadeLevel - 1));
    }
    else
    {
      // Sets both flags again so the next call starts a new cycle.
      this.expanding = true;
      this.inputEnabled = true;
      return true;
    }
    return false;
  }
  
  /**
   * Draws three 1-px lines. The top style draws at y to y + 2, and the bottom style draws at y + 1
   * to y + 3 with its colours in reverse order.
   */
  private void drawDividerLines(Graphics graphics_, int x, int y, int width, boolean topStyle)
  {
    if (topStyle)
    {
      graphics_.setColor(4864554);
      graphics_.drawLine(x, y, x + width, y);
      
      graphics_.setColor(16314311);
      graphics_.drawLine(x, y + 1, x + width, y + 1);
      
      graphics_.setColor(11576950);
      graphics_.drawLine(x, y + 2, x + width, y + 2);
    }
    else
    {
      graphics_.setColor(11576950);
      graphics_.drawLine(x, y + 1, x + width, y + 1);
      
      graphics_.setColor(16314311);
      graphics_.drawLine(x, y + 2, x + width, y + 2);
      
      graphics_.setColor(4864554);
      graphics_.drawLine(x, y + 3, x + width, y + 3);
    }
  }
  
  /** Draws the background image, split into up to four pieces when it is shifted. */
  void drawBackground(Graphics backgroundGraphics)
  {
    // Clears the view first so parts the image does not cover show no leftovers.
    backgroundGraphics.setColor(0);
    
    backgroundGraphics.fillRect(0, 0, VIEW_WIDTH, VIEW_HEIGHT);
    // The image is placed at (-20 + scrollY, -24 + scrollX): its x comes from scrollY and its y
    // from scrollX.
    if ((columnShift == 0) && (rowShift == 0))
    {
      backgroundGraphics.drawImage(this.background3, -20 + this.scrollY, -24 + this.scrollX, 0);
    }
    else if (columnShift == 0)
    {
      // The image is split into two horizontal bands. For example, with rowShift 2 the top piece
      // is 168 px tall and drawn with vertical offset -48, and a 48 px piece with offset 0 goes
      // 168 px below it. Shifts must not exceed 9, or 9 - shift turns the piece sizes negative.
      drawClippedImage(backgroundGraphics, -20 + this.scrollY, -24 + this.scrollX, DISP_COLS * 24, 24 * (9 - rowShift), 0, -24 * rowShift);

      drawClippedImage(backgroundGraphics, -20 + this.scrollY, -24 + this.scrollX + 24 * (9 - rowShift), DISP_COLS * 24, 24 * rowShift, 0, 0);
    }
    else if (rowShift == 0)
    {
      // The image is split into two vertical bands. For example, with columnShift 3 the left piece
      // is 144 px wide with horizontal offset -72, and a 72 px piece with offset 0 goes 144 px to
      // its right.
      drawClippedImage(backgroundGraphics, -20 + this.scrollY, -24 + this.scrollX, 24 * (9 - columnShift), DISP_ROWS * 24, -24 * columnShift, 0);

      drawClippedImage(backgroundGraphics, -20 + this.scrollY + 24 * (9 - columnShift), -24 + this.scrollX, 24 * columnShift, DISP_ROWS * 24, 0, 0);
    }
    else
    {
      // When both shifts are set, the image is drawn in four quadrants. Each quadrant takes the
      // width and horizontal offset of its column side and the height and vertical offset of its
      // row side.
      drawClippedImage(backgroundGraphics, -20 + this.scrollY, -24 + this.scrollX, 24 * (9 - columnShift), 24 * (9 - rowShift), -24 * columnShift, -24 * rowShift);

      drawClippedImage(backgroundGraphics, -20 + this.scrollY + 24 * (9 - columnShift), -24 + this.scrollX + 24 * (9 - rowShift), 24 * columnShift, 24 * rowShift, 0, 0);

      drawClippedImage(backgroundGraphics, -20 + this.scrollY + 24 * (9 - columnShift), -24 + this.scrollX, 24 * columnShift, 24 * (9 - rowShift), 0, -24 * rowShift);

      drawClippedImage(backgroundGraphics, -20 + this.scrollY, -24 + this.scrollX + 24 * (9 - rowShift), 24 * (9 - columnShift), 24 * rowShift, -24 * columnShift, 0);
    }
  }
}
