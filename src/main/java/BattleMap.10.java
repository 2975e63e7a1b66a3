import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BattleMap implements Screen {
   Image[] gameIcons;
   Image[] itemIcons;
   public static int frameCount;
   public static byte unitCount;
   public static byte cursorFrame;//光标帧
   public static byte[][] tileMap;
   public static Unit[] units;
   public static byte currentPlayer;//当前行动出击单位
   public static byte turn;//回合
   public static byte sortieCount;//出击单位数目
   public static byte cursorTileY;
   public static byte cursorTileX;
   byte menuSelected;
   public static byte autoPlay;
   int menuOffset;
   public static String bannerText;
   boolean commandEnabled;
   public static boolean showBanner = false;
   String enterTX = "";

   /**
    * Up to three icons are drawn from windows of slot that overlap. Each picks one of six frames
    * from slot mod 6 and is shifted 100 pixels per skill. For example, slot 14 falls in all three
    * windows and draws frames 4, 2 and 0.
    */
   void drawSkillIcons(Graphics g, byte skill, byte slot) {
      if(slot>=10&&slot<=16) {
         GameMidlet.drawFrame(g, this.gameIcons[0], 15+100*skill, 90, 20, 20, (slot+2)%6);
      }

      if(slot>=12&&slot<=18) {
         GameMidlet.drawFrame(g, this.gameIcons[0], 35+100*skill, 110, 20, 20, slot%6);
      }

      if(slot>=14) {
         GameMidlet.drawFrame(g, this.gameIcons[0], 30+100*skill, 100, 20, 20, (slot-2)%6);
      }

   }

   /**
    * Draws only when idx-base is in 0..5, which is the number of frames in the strip. Other values
    * draw nothing.
    */
   void drawIconAt(Graphics g, int x, int y, byte idx, byte base) {
      if(idx-base>=0&&idx-base<=5) {
         GameMidlet.drawFrame(g, this.gameIcons[0], x, y, 20, 20, idx-base);
      }

   }

   void drawStatusMenu(Graphics g, byte menu) {
      int xShift = 30+2*GameCanvas.charWidth;
      int yShift = 10+3*(GameCanvas.charHeight+2);
      int yPos = 20;
      // menuOffset slides the panel in elevenths of its width. At 0 it sits at x=5, and at 11 it
      // sits at x=5+xShift.
      int xPos2 = 5+this.menuOffset*xShift/11;
      // Panel style depends on whether the menu value is within the sortie units (0..sortieCount).
      if(menu<=sortieCount) {
         GameMidlet.drawPanel(g, xPos2, yPos, xShift, yShift, MainMenu.panelImage, true);
      } else {
         GameMidlet.drawPanel(g, xPos2, yPos, xShift, yShift, MainMenu.panelImage, false);
      }

      // The selected entry is drawn twice: a shadow at (+16,+7), then the main text 2 pixels up
      // and left of it. Unselected entries are drawn once at the shadow position.
      if(menuSelected==0) {
         g.setColor(10053120);
         g.drawString("\u72b6\u6001", 16+xPos2, yPos+7, 0);
         g.setColor(16777215);
         g.drawString("\u72b6\u6001", 14+xPos2, yPos+5, 0);
      } else {
         g.setColor(16777215);
         g.drawString("\u72b6\u6001", 16+xPos2, yPos+7, 0);
      }

      if(menuSelected==1) {
         g.setColor(10053120);
         g.drawString("\u9053\u5177", 16+xPos2, yPos+7+(GameCanvas.charHeight+2), 0);
         g.setColor(16777215);
         g.drawString("\u9053\u5177", 14+xPos2, yPos+5+(GameCanvas.charHeight+2), 0);
      } else {
         g.setColor(16777215);
         g.drawString("\u9053\u5177", 16+xPos2, yPos+7+(GameCanvas.charHeight+2), 0);
      }

      if(menuSelected==2) {
         g.setColor(10053120);
         g.drawString("\u8fd4\u56de", 16+xPos2, yPos+7+2*(GameCanvas.charHeight+2), 0);
         g.setColor(16777215);
         g.drawString("\u8fd4\u56de", 14+xPos2, yPos+5+2*(GameCanvas.charHeight+2), 0);
      } else {
         g.setColor(16777215);
         g.drawString("\u8fd4\u56de", 16+xPos2, yPos+7+2*(GameCanvas.charHeight+2), 0);
      }

      // The cursor icon alternates between two x positions every 3 frames of cursorFrame, so it
      // nudges 2 pixels back and forth.
      if(cursorFrame%6<3) {
         drawHudIcon(g, xPos2, yPos+7+menuSelected*(GameCanvas.charHeight+2), 9);
      } else {
         drawHudIcon(g, 2+xPos2, yPos+7+menuSelected*(GameCanvas.charHeight+2), 9);
      }

      // The arrows sit at the bottom corners of a 176x204 screen. 166 is 176 minus the 10-pixel
      // arrow frame width.
      GameMidlet.drawFrame(g, MainMenu.scrollArrow, 0, 204-MainMenu.scrollArrow.getHeight(), 10, 8, 1);
      GameMidlet.drawFrame(g, MainMenu.scrollArrow, 166, 204-MainMenu.scrollArrow.getHeight(), 10, 8, 0);
   }

   void drawCommandMenu(Graphics g, byte menuFrame) {
      int xShift = 30+2*GameCanvas.charWidth;
      // The panel is sized for six rows, each charHeight+2 high, plus 10 pixels of padding.
      int yShift = 10+6*(GameCanvas.charHeight+2);
      int yPos = 13;
      int xPos2 = 5+this.menuOffset*xShift/11;
      // The panel style alternates with turn parity.
      if(turn%2==0) {
         GameMidlet.drawPanel(g, xPos2, yPos, xShift, yShift, MainMenu.panelImage, true);
      } else {
         GameMidlet.drawPanel(g, xPos2, yPos, xShift, yShift, MainMenu.panelImage, false);
      }

      int yColor;
      if(this.commandEnabled) {
         yColor = 16777215;
      } else {
         yColor = 7960953;
      }

      // yColor only reaches the first entry when it is unselected. Every later row sets its own
      // colour before drawing, so commandEnabled does not grey them.
      g.setColor(yColor);
      String cMbg;
      // Class 6 shows a different label in the first row. The row position and highlight are the
      // same as for other classes.
      if(this.units[this.currentPlayer].unitClass==6) {
         cMbg = "\u6cbb\u7597";
         if(menuSelected==0) {
            g.setColor(10053120);
            g.drawString(cMbg, 16+xPos2, yPos+7, 0);
            g.setColor(16777215);
            g.drawString(cMbg, 14+xPos2, yPos+5, 0);
         } else {
            g.drawString(cMbg, 16+xPos2, yPos+7, 0);
         }
      } else {
         cMbg = "\u653b\u51fb";
         if(menuSelected==0) {
            g.setColor(10053120);
            g.drawString(cMbg, 16+xPos2, yPos+7, 0);
            g.setColor(16777215);
            g.drawString(cMbg, 14+xPos2, yPos+5, 0);
         } else {
            g.drawString(cMbg, 16+xPos2, yPos+7, 0);
         }
      }

      if(menuSelected==1) {
         g.setColor(10053120);
         g.drawString("\u72b6\u6001", 16+xPos2, yPos+7+(GameCanvas.charHeight+2), 0);
         g.setColor(16777215);
         g.drawString("\u72b6\u6001", 14+xPos2, yPos+5+(GameCanvas.charHeight+2), 0);
      } else {
         g.setColor(16777215);
         g.drawString("\u72b6\u6001", 16+xPos2, yPos+7+(GameCanvas.charHeight+2), 0);
      }

      if(menuSelected==2) {
         g.setColor(10053120);
         g.drawString("\u9053\u5177", 16+xPos2, yPos+7+2*(GameCanvas.charHeight+2), 0);
         g.setColor(16777215);
         g.drawString("\u9053\u5177", 14+xPos2, yPos+5+2*(GameCanvas.charHeight+2), 0);
      } else {
         g.setColor(16777215);
         g.drawString("\u9053\u5177", 16+xPos2, yPos+7+2*(GameCanvas.charHeight+2), 0);
      }

      if(menuSelected==3) {
         g.setColor(10053120);
         g.drawString("\u5546\u5e97", 16+xPos2, yPos+7+3*(GameCanvas.charHeight+2), 0);
         g.setColor(16777215);
         g.drawString("\u5546\u5e97", 14+xPos2, yPos+5+3*(GameCanvas.charHeight+2), 0);
      } else {
         g.setColor(16777215);
         g.drawString("\u5546\u5e97", 16+xPos2, yPos+7+3*(GameCanvas.charHeight+2), 0);
      }

      if(menuSelected==4) {
         g.setColor(10053120);
         g.drawString("\u4ed3\u5e93", 16+xPos2, yPos+7+4*(GameCanvas.charHeight+2), 0);
         g.setColor(16777215);
         g.drawString("\u4ed3\u5e93", 14+xPos2, yPos+5+4*(GameCanvas.charHeight+2), 0);
      } else {
         g.setColor(16777215);
         g.drawString("\u4ed3\u5e93", 16+xPos2, yPos+7+4*(GameCanvas.charHeight+2), 0);
      }

      if(menuSelected==5) {
         g.setColor(10053120);
         g.drawString("\u5f85\u673a", 16+xPos2, yPos+7+5*(GameCanvas.charHeight+2), 0);
         g.setColor(16777215);
         g.drawString("\u5f85\u673a", 14+xPos2, yPos+5+5*(GameCanvas.charHeight+2), 0);
      } else {
         g.setColor(16777215);
         g.drawString("\u5f85\u673a", 16+xPos2, yPos+7+5*(GameCanvas.charHeight+2), 0);
      }

      if(cursorFrame%6<3) {
         drawHudIcon(g, xPos2, yPos+7+menuSelected*(GameCanvas.charHeight+2), 9);
      } else {
         drawHudIcon(g, 2+xPos2, yPos+7+menuSelected*(GameCanvas.charHeight+2), 9);
      }

      GameMidlet.drawFrame(g, MainMenu.scrollArrow, 0, 204-MainMenu.scrollArrow.getHeight(), 10, 8, 1);
      GameMidlet.drawFrame(g, MainMenu.scrollArrow, 166, 204-MainMenu.scrollArrow.getHeight(), 10, 8, 0);
   }

   /**
    * xPos is used as an index into units, not as a coordinate. Everything here is drawn at fixed
    * positions in the bottom strip of the screen.
    */
   void drawUnitDetails(Graphics g, byte xPos) {
      g.setColor(10053120);
      g.drawString(this.units[xPos].name, 44, 172, 0);
      g.setColor(16777215);
      g.drawString(this.units[xPos].name, 42, 170, 0);
      drawClassLabel(g, this.units[xPos].unitClass, 93, 171);
      drawIcon(g, 42, 187, 0, 0, 0, 176, 204);
      drawItemHeader(g, xPos, 82, 189);
      drawHudIcon(g, 132, 188, 7);
      GameMidlet.drawNumber(g, this.itemIcons[6], 154, 189, this.units[xPos].level, 0, 0, 176, 204);
      drawSpriteFrame(g, 16, 179, this.units[xPos].appearance);
   }

   /**
    * Bars are drawn at one pixel per point, in two strips: up to 40 at x, and the rest at x+40.
    * For example, maxValue 55 draws 40 pixels and then 15 pixels. The fill is drawn the same way
    * on top of the background bar. A currentValue of 0 or below draws no fill.
    */
   void drawStatsAt(Graphics g, byte currentValue, byte maxValue, int x, int y) {
      if(maxValue<=40) {
         GameMidlet.drawFrame(g, this.itemIcons[12], x, y, maxValue, 6, 0);
      } else {
         GameMidlet.drawFrame(g, this.itemIcons[12], x, y, 40, 6, 0);
         GameMidlet.drawFrame(g, this.itemIcons[12], x+40, y, maxValue-40, 6, 0);
      }

      if(currentValue<=40) {
         if(currentValue>0) {
            GameMidlet.drawFrame(g, this.itemIcons[11], x, y, currentValue, 6, 0);
         }
      } else {
         GameMidlet.drawFrame(g, this.itemIcons[11], x, y, 40, 6, 0);
         GameMidlet.drawFrame(g, this.itemIcons[11], x+40, y, currentValue-40, 6, 0);
      }

   }

   /**
    * Only classes 0..14 get a label, and any other value draws nothing. Classes 8, 9, 10 and 12
    * reuse the labels of 0, 1, 2 and 4.
    */
   void drawClassLabel(Graphics g, byte unitClass, int xPos, int yPos) {
      g.setColor(16776960);
      switch(unitClass) {
      case 0:
         g.drawString("\u6218\u58eb", xPos, yPos, 0);
         break;
      case 1:
         g.drawString("\u5f13\u7bad\u624b", xPos, yPos, 0);
         break;
      case 2:
         g.drawString("\u9b54\u6cd5\u5e08", xPos, yPos, 0);
         break;
      case 3:
         g.drawString("\u5723\u6218\u58eb", xPos, yPos, 0);
         break;
      case 4:
         g.drawString("\u72c2\u6218\u58eb", xPos, yPos, 0);
         break;
      case 5:
         g.drawString("\u9b54\u5bfc\u5e08", xPos, yPos, 0);
         break;
      case 6:
         g.drawString("\u4fee\u5973", xPos, yPos, 0);
         break;
      case 7:
         g.drawString("\u795e\u7bad\u624b", xPos, yPos, 0);
         break;
      case 8:
         g.drawString("\u6218\u58eb", xPos, yPos, 0);
         break;
      case 9:
         g.drawString("\u5f13\u7bad\u624b", xPos, yPos, 0);
         break;
      case 10:
         g.drawString("\u9b54\u6cd5\u5e08", xPos, yPos, 0);
         break;
      case 11:
         g.drawString("\u9a91\u58eb", xPos, yPos, 0);
         break;
      case 12:
         g.drawString("\u72c2\u6218\u58eb", xPos, yPos, 0);
         break;
      case 13:
         g.drawString("\u9ed1\u6cd5\u5e08", xPos, yPos, 0);
         break;
      case 14:
         g.drawString("\u72d9\u51fb\u624b", xPos, yPos, 0);
      }

   }

   void drawUnitCard(Graphics g, byte unitIdx, boolean flip) {
      // Indices up to and including sortieCount use one fill colour, and all later units use the
      // other.
      if(unitIdx>sortieCount) {
         g.setColor(11016730);
      } else {
         g.setColor(2249633);
      }

      int panelWidth = 30;
      // The card sits 25 pixels below the unit's tile when flipped and 35 pixels above it
      // otherwise.
      int flipOffset = flip?25:-35;
      g.fillRect(screenX(this.units[unitIdx].tileX)-10, screenY(this.units[unitIdx].tileY)+flipOffset, 40, 22);
      drawItemHeader(g, unitIdx, screenX(this.units[unitIdx].tileX), screenY(this.units[unitIdx].tileY)+flipOffset+2);
      g.setColor(2312057);
      g.fillRoundRect(screenX(this.units[unitIdx].tileX)-8, screenY(this.units[unitIdx].tileY)+15+flipOffset, 35, 4, 6, 6);
      g.setColor(16760371);
      // The fill width is 35*hp/maxHp with integer division. For example, hp 7 and maxHp 20 gives
      // 245/20 = 12 pixels. A maxHp of 0 throws ArithmeticException.
      g.fillRoundRect(screenX(this.units[unitIdx].tileX)-8, screenY(this.units[unitIdx].tileY)+15+flipOffset, 35*this.units[unitIdx].hp/this.units[unitIdx].maxHp, 4, 6, 6);
   }

   void drawUnitStats(Graphics g, byte unitIdx) {
      this.drawPiece(g, this.units[unitIdx].unitClass, (byte)0, this.units[unitIdx].appearance, this.units[unitIdx].frame, this.screenX(this.units[unitIdx].tileX), this.screenY(this.units[unitIdx].tileY));
      // The HUD icon goes 10 pixels below the unit's tile origin.
      drawHudIcon(g, screenX(this.units[unitIdx].tileX), screenY(this.units[unitIdx].tileY)+10, 2);
   }

   // draws the unit at the cursor tile, shifted by its own offset
   void drawUnitAt(Graphics g, byte unitIdx) {
      this.drawPiece(g, this.units[unitIdx].unitClass, (byte)0, this.units[unitIdx].appearance, this.units[unitIdx].frame, this.screenX(this.cursorTileX)+this.units[unitIdx].offsetX, this.screenY(this.cursorTileY)+this.units[unitIdx].offsetY);
   }

   /**
    * The pose comes from active: below 10 is idle, 20..22 uses row 3, and any other value uses row
    * 2. Row 2 uses a fixed frame per class. Classes 4 and 12 use the unit's own frame in row 3. A
    * class outside 0..14 draws no piece, but the badge check below still runs.
    */
   void drawUnitAction(Graphics g, byte unitIdx, byte active) {
      switch(this.units[unitIdx].unitClass) {
      case 0:
         if(active==0) {
            this.drawUnitIdle(g, unitIdx);
         } else if(active<10) {
            this.drawUnitIdle(g, unitIdx);
         } else if(active>=20&&active<=22) {
            this.drawPiece(g, (byte)0, (byte)3, this.units[unitIdx].appearance, (byte)0, this.screenX(this.units[unitIdx].tileX), this.screenY(this.units[unitIdx].tileY));
         } else {
            this.drawPiece(g, (byte)0, (byte)2, this.units[unitIdx].appearance, (byte)2, this.screenX(this.units[unitIdx].tileX), this.screenY(this.units[unitIdx].tileY));
         }
         break;
      case 1:
         if(active<10) {
            this.drawUnitIdle(g, unitIdx);
         } else if(active>=20&&active<=22) {
            this.drawPiece(g, (byte)1, (byte)3, this.units[unitIdx].appearance, (byte)0, this.screenX(this.units[unitIdx].tileX), this.screenY(this.units[unitIdx].tileY));
         } else {
            this.drawPiece(g, (byte)1, (byte)2, this.units[unitIdx].appearance, (byte)0, this.screenX(this.units[unitIdx].tileX), this.screenY(this.units[unitIdx].tileY));
         }
         break;
      case 2:
         if(active<10) {
            this.drawUnitIdle(g, unitIdx);
         } else if(active>=20&&active<=22) {
            this.drawPiece(g, (byte)2, (byte)3, this.units[unitIdx].appearance, (byte)0, this.screenX(this.units[unitIdx].tileX), this.screenY(this.units[unitIdx].tileY));
         } else {
            this.drawPiece(g, (byte)2, (byte)2, this.units[unitIdx].appearance, (byte)0, this.screenX(this.units[unitIdx].tileX), this.screenY(this.units[unitIdx].tileY));
         }
         break;
      case 3:
         if(active<10) {
            this.drawUnitIdle(g, unitIdx);
         } else if(active>=20&&active<=22) {
            this.drawPiece(g, (byte)3, (byte)3, this.units[unitIdx].appearance, (byte)0, this.screenX(this.units[unitIdx].tileX), this.screenY(this.units[unitIdx].tileY));
         } else {
            this.drawPiece(g, (byte)3, (byte)2, this.units[unitIdx].appearance, (byte)6, this.screenX(this.units[unitIdx].tileX), this.screenY(this.units[unitIdx].tileY));
         }
         break;
      case 4:
         if(active<10) {
            this.drawUnitIdle(g, unitIdx);
         } else if(active>=20&&active<=22) {
            this.drawPiece(g, (byte)4, (byte)3, this.units[unitIdx].appearance, this.units[unitIdx].frame, this.screenX(this.units[unitIdx].tileX), this.screenY(this.units[unitIdx].tileY));
         } else {
            this.drawPiece(g, (byte)4, (byte)2, this.units[unitIdx].appearance, (byte)2, this.screenX(this.units[unitIdx].tileX), this.screenY(this.units[unitIdx].tileY));
         }
         break;
      case 5:
         if(active<10) {
            this.drawUnitIdle(g, unitIdx);
         } else if(active>=20&&active<=22) {
            this.drawPiece(g, (byte)5, (byte)3, this.units[unitIdx].appearance, (byte)0, this.screenX(this.units[unitIdx].tileX), this.screenY(this.units[unitIdx].tileY));
         } else {
            this.drawPiece(g, (byte)5, (byte)2, this.units[unitIdx].appearance, (byte)0, this.screenX(this.units[unitIdx].tileX), this.screenY(this.units[unitIdx].tileY));
         }
         break;
      case 6:
         if(active<10) {
            this.drawUnitIdle(g, unitIdx);
         } else if(active>=20&&active<=22) {
            this.drawPiece(g, (byte)6, (byte)3, this.units[unitIdx].appearance, (byte)0, this.screenX(this.units[unitIdx].tileX), this.screenY(this.units[unitIdx].tileY));
         } else {
            this.drawPiece(g, (byte)6, (byte)2, this.units[unitIdx].appearance, (byte)0, this.screenX(this.units[unitIdx].tileX), this.screenY(this.units[unitIdx].tileY));
         }
         break;
      case 7:
         if(active<10) {
            this.drawUnitIdle(g, unitIdx);
         } else if(active>=20&&active<=22) {
            this.drawPiece(g, (byte)7, (byte)3, this.units[unitIdx].appearance, (byte)0, this.screenX(this.units[unitIdx].tileX), this.screenY(this.units[unitIdx].tileY));
         } else {
            this.drawPiece(g, (byte)7, (byte)2, this.units[unitIdx].appearance, (byte)0, this.screenX(this.units[unitIdx].tileX), this.screenY(this.units[unitIdx].tileY));
         }
         break;
      case 8:
         if(active<10) {
            this.drawUnitIdle(g, unitIdx);
         } else if(active>=20&&active<=22) {
            this.drawPiece(g, (byte)8, (byte)3, this.units[unitIdx].appearance, (byte)0, this.screenX(this.units[unitIdx].tileX), this.screenY(this.units[unitIdx].tileY));
         } else {
            this.drawPiece(g, (byte)8, (byte)2, this.units[unitIdx].appearance, (byte)3, this.screenX(this.units[unitIdx].tileX), this.screenY(this.units[unitIdx].tileY));
         }
         break;
      case 9:
         if(active<10) {
            this.drawUnitIdle(g, unitIdx);
         } else if(active>=20&&active<=22) {
            this.drawPiece(g, (byte)9, (byte)3, this.units[unitIdx].appearance, (byte)0, this.screenX(this.units[unitIdx].tileX), this.screenY(this.units[unitIdx].tileY));
         } else {
            this.drawPiece(g, (byte)9, (byte)2, this.units[unitIdx].appearance, (byte)0, this.screenX(this.units[unitIdx].tileX), this.screenY(this.units[unitIdx].tileY));
         }
         break;
      case 10:
         if(active<10) {
            this.drawUnitIdle(g, unitIdx);
         } else if(active>=20&&active<=22) {
            this.drawPiece(g, (byte)10, (byte)3, this.units[unitIdx].appearance, (byte)0, this.screenX(this.units[unitIdx].tileX), this.screenY(this.units[unitIdx].tileY));
         } else {
            this.drawPiece(g, (byte)10, (byte)2, this.units[unitIdx].appearance, (byte)0, this.screenX(this.units[unitIdx].tileX), this.screenY(this.units[unitIdx].tileY));
         }
         break;
      case 11:
         if(active<10) {
            this.drawUnitIdle(g, unitIdx);
         } else if(active>=20&&active<=22) {
            this.drawPiece(g, (byte)11, (byte)3, this.units[unitIdx].appearance, (byte)0, this.screenX(this.units[unitIdx].tileX), this.screenY(this.units[unitIdx].tileY));
         } else {
            this.drawPiece(g, (byte)11, (byte)2, this.units[unitIdx].appearance, (byte)7, this.screenX(this.units[unitIdx].tileX), this.screenY(this.units[unitIdx].tileY));
         }
         break;
      case 12:
         if(active<10) {
            this.drawUnitIdle(g, unitIdx);
         } else if(active>=20&&active<=22) {
            this.drawPiece(g, (byte)12, (byte)3, this.units[unitIdx].appearance, this.units[unitIdx].frame, this.screenX(this.units[unitIdx].tileX), this.screenY(this.units[unitIdx].tileY));
         } else {
            this.drawPiece(g, (byte)12, (byte)2, this.units[unitIdx].appearance, (byte)3, this.screenX(this.units[unitIdx].tileX), this.screenY(this.units[unitIdx].tileY));
         }
         break;
      case 13:
         if(active<10) {
            this.drawUnitIdle(g, unitIdx);
         } else if(active>=20&&active<=22) {
            this.drawPiece(g, (byte)13, (byte)3, this.units[unitIdx].appearance, (byte)0, this.screenX(this.units[unitIdx].tileX), this.screenY(this.units[unitIdx].tileY));
         } else {
            this.drawPiece(g, (byte)13, (byte)2, this.units[unitIdx].appearance, (byte)0, this.screenX(this.units[unitIdx].tileX), this.screenY(this.units[unitIdx].tileY));
         }
         break;
      case 14:
         if(active<10) {
            this.drawUnitIdle(g, unitIdx);
         } else if(active>=20&&active<=22) {
            this.drawPiece(g, (byte)14, (byte)3, this.units[unitIdx].appearance, (byte)0, this.screenX(this.units[unitIdx].tileX), this.screenY(this.units[unitIdx].tileY));
         } else {
            this.drawPiece(g, (byte)14, (byte)2, this.units[unitIdx].appearance, (byte)0, this.screenX(this.units[unitIdx].tileX), this.screenY(this.units[unitIdx].tileY));
         }
      }

      // The badge type is the same value as active, and the badge only draws for types 1..3. Those
      // values also take the idle branch above, so a badge only appears over an idle unit.
      if(this.units[unitIdx].status==1) {
         drawUnitBadge(g, unitIdx, active);
      }

   }

   /**
    * Types 1, 2 and 3 draw gameIcons 3, 4 and 5, 12 pixels above the tile. Any other type draws
    * nothing.
    */
   void drawUnitBadge(Graphics g, byte unitIdx, byte type) {
      switch(type) {
      case 1:
         g.drawImage(this.gameIcons[3], this.screenX(this.units[unitIdx].tileX), this.screenY(this.units[unitIdx].tileY)-12, 0);
         break;
      case 2:
         g.drawImage(this.gameIcons[4], this.screenX(this.units[unitIdx].tileX), this.screenY(this.units[unitIdx].tileY)-12, 0);
         break;
      case 3:
         g.drawImage(this.gameIcons[5], this.screenX(this.units[unitIdx].tileX), this.screenY(this.units[unitIdx].tileY)-12, 0);
      }

   }

   /**
    * Drawing order matters: background first, then map, then banner and the move link, so later
    * layers overlay earlier ones.
    */
   private void paintPanel(Graphics g) {
      drawBackground(g);
      paintMap(g);
      // The banner stays up until drawSlidingBanner reports it has finished. Then showBanner is
      // cleared, so the banner is not drawn again until it is set once more.
      if(showBanner && drawSlidingBanner(g, 0, 68, 176, bannerText, true)) {
         showBanner = false;
      }

      // link the acting unit's tile with its destination tile; direction alternates by turn
      if(currentPlayer != -1 && this.units[currentPlayer].action != -1 && autoPlay == 0) {
         if(turn % 2 == 0) {
            drawPair(g, this.tileMap[this.units[currentPlayer].tileY][this.units[currentPlayer].tileX], this.tileMap[this.units[currentPlayer].destY][this.units[currentPlayer].destX]);
         } else {
            drawPair(g, this.tileMap[this.units[currentPlayer].destY][this.units[currentPlayer].destX], this.tileMap[this.units[currentPlayer].tileY][this.units[currentPlayer].tileX]);
         }
      }

   }
}
