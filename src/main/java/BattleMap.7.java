import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BattleMap implements Screen {
    GameCanvas game;
    Image[] iconImages;

    public static int mapSize;

    public static byte selectedIndex;

    public static byte animFrame;

    public static Unit[] units;

    public static byte turnCounter;

    public static byte activeCount;
    byte cursor2; //二级菜单核心选择变量

    int scrollOffset; //武器装备界面偏移量

    public static String message;
    boolean canMove;
    boolean confirmMode;
    byte transitionPhase; //阶段切换过渡变量

    byte income;
    byte counter;

    public static boolean messagePending;
    String text = "";



    /**
     * Draws the equipment/item page for units[idx]. All body content waits until transitionPhase
     * is 0; until then only the sliding panels are drawn.
     */
    void drawItemDetail(Graphics g, byte idx) {
        // scrollOffset moves from 0 to -180 in steps of 20. At -180 the equipment column sits at
        // 25-180+45 = -110, outside the clip, and the item column sits at 25-180+176+49 = 70.
        int i = 25 + scrollOffset; //x轴
        int j = 85; //y轴
        int rowH = 15;
        int offsetXMsg = 12;
        // income slides from 0 to -40, which moves the bottom text block up. At -40 the stat row
        // lands at 137, above the 175 clip top, and the text starts at 169.
        int offsetYMsg = 169 + income;
        // Panels are drawn with flip true for indices up to activeCount and false beyond it.
        boolean flip = 1 == 1;
        if (idx > activeCount)
            flip = 1 == 0;
        GameMidlet.drawPanel(g, 0, 164, 175, 40, MainMenu.panelImage, flip);
        // While transitionPhase grows, the three panels slide left and up at different rates.
        GameMidlet.drawPanel(g, 0 - transitionPhase * 17, 55, 175, 109, MainMenu.panelImage, flip);
        GameMidlet.drawPanel(g, 0, -1 - transitionPhase * 5, 175, 56, MainMenu.panelImage, flip);
        if (transitionPhase == 0) {
            // animFrame % 8 > 3 swaps between two poses every 4 frames. The same test gives the
            // bobbing arrows below.
            if (animFrame % 8 > 3) {
                drawPiece(g, units[idx].classId, (byte) 0, units[idx].paletteId, units[idx].teamId, 10, 20);
            } else
                drawPiece(g, units[idx].classId, (byte) 1, units[idx].paletteId, units[idx].teamId, 10, 20);
            g.setColor(0x996600);
            // The name is drawn twice, offset by 2 px in brown and then in white, to form a
            // shadow.
            g.drawString(units[idx].name, 37, 10, 0);
            g.setColor(0xffffff);
            g.drawString(units[idx].name, 35, 8, 0);
            drawClassLabel(g, units[idx].classId, 35, 29);
            drawIcon(g, 85, 17, 0, 0, 0, 176, 204);
            GameMidlet.drawNumber(g, iconImages[6], 125, 19, units[idx].hp, 0, 0, 176, 204);
            GameMidlet.drawFrame(g, iconImages[6], 132, 19, 6, 9, 10);
            GameMidlet.drawNumber(g, iconImages[6], 145, 19, units[idx].maxHp, 0, 0, 176, 204);

            drawHudIcon(g, 85, 36, 7);
            GameMidlet.drawNumber(g, iconImages[6], 105, 37, units[idx].level, 0, 0, 176, 204);
            drawIcon(g, 117, 35, 13, 0, 0, 176, 204);
            GameMidlet.drawNumber(g, iconImages[6], 155, 37, units[idx].exp, 0, 0, 176, 204);
            // Each scroll arrow shows only once the column slide has fully stopped at an end stop.
            if (scrollOffset == 0) {
                if (animFrame % 8 > 3) {
                    drawHudIcon(g, 161, 102, 6);
                } else
                    drawHudIcon(g, 163, 102, 6);
            }
            if (scrollOffset == -180) {
                if (animFrame % 8 > 3) {
                    drawHudIcon(g, 10, 102, 5);
                } else
                    drawHudIcon(g, 8, 102, 5);
            }
            drawSlotLists(g, i, j, rowH, idx);
            if (units[idx].menuState == 0 && (scrollOffset == 0 || scrollOffset == -180)) {

                if (animFrame % 6 > 2) {
                    // The cursor sits beside row cursor2 (0..4) of the five slot rows.
                    drawHudIcon(g, 29, -1 + j + rowH * cursor2, 9);
                } else
                    drawHudIcon(g, 30, -1 + j + rowH * cursor2, 9);
            }

            if (units[idx].menuState == 0) {
                if (canMove) {
                    if (units[idx].equipSlots[cursor2].item.type != 0) {
                        // This clip limits the stat row to the bottom panel. With income at -40 it
                        // falls above the clip and is hidden.
                        g.setClip(5, 175, 170, 32);
                        drawStatRow(g, offsetXMsg, offsetYMsg + 8, idx, cursor2);
                        // The full 176x204 clip is restored before drawing the text lines.
                        g.setClip(0, 0, 176, 204);
                        drawTextLines(g, 5, 170, 170, 42, offsetXMsg, offsetYMsg + 40);
                    } else {
                        drawTextLines(g, 5, 170, 170, 42, offsetXMsg, 170);
                    }

                    // income changes by 10 per repaint, so the 0 to -40 slide takes 4 frames.
                    if (confirmMode) {
                        if (income < 0)
                            income += 10;
                    } else if (income > -40)
                        income -= 10;
                } else {
                    drawTextLines(g, 5, 169, 166, 42, offsetXMsg, offsetYMsg);
                }
                GameMidlet.drawFrame(g, MainMenu.scrollArrow, 0, 204 - 40 - MainMenu.scrollArrow.getHeight(), 10, 8, 1);
                GameMidlet.drawFrame(g, MainMenu.scrollArrow, 166, 204 - 40 - MainMenu.scrollArrow.getHeight(), 10, 8, 0);
            } else {

                g.setColor(0xffffff);
                if (canMove) {
                    // "装备" is greyed for slot 0 when its item state is 0 or 2.
                    if (cursor2 == 0 && (units[idx].equipSlots[cursor2].item.state == 0 || units[idx].equipSlots[cursor2].item.state == 2)) {
                        g.setColor(0x666666);
                    }
                    // The four buttons are each 44 px wide (4*44 = 176) and are centred
                    // horizontally and inside the 35 px bar.
                    g.drawString("装备", (44 - GameCanvas.font.stringWidth("装备")) / 2, 169 + (35 - GameCanvas.charHeight) / 2, 0);
                    g.drawString("丢弃", 44 + (44 - GameCanvas.font.stringWidth("丢弃")) / 2, 169 + (35 - GameCanvas.charHeight) / 2, 0);
                    g.drawString("仓库", 88 + (44 - GameCanvas.font.stringWidth("仓库")) / 2, 169 + (35 - GameCanvas.charHeight) / 2, 0);
                    g.setColor(0xffffff);
                    g.drawString("返回", 44 * 3 + (44 - GameCanvas.font.stringWidth("返回")) / 2, 169 + (35 - GameCanvas.charHeight) / 2, 0);
                } else {
                    // Item types above 30 grey out "使用".
                    if (units[idx].itemSlots[cursor2].item.type > 30) {
                        g.setColor(0x666666);
                    }
                    g.drawString("使用", (44 - GameCanvas.font.stringWidth("装备")) / 2, 169 + (35 - GameCanvas.charHeight) / 2, 0);
                    g.setColor(0xffffff);
                    g.drawString("丢弃", 44 + (44 - GameCanvas.font.stringWidth("丢弃")) / 2, 169 + (35 - GameCanvas.charHeight) / 2, 0);
                    g.drawString("仓库", 88 + (44 - GameCanvas.font.stringWidth("仓库")) / 2, 169 + (35 - GameCanvas.charHeight) / 2, 0);
                    g.drawString("返回", 44 * 3 + (44 - GameCanvas.font.stringWidth("返回")) / 2, 169 + (35 - GameCanvas.charHeight) / 2, 0);
                }

                if (animFrame % 6 > 2) {
                    // counter picks the button, and counter*176/4 is its left edge. For example,
                    // counter 2 gives 88.
                    drawHudIcon(g, counter * 176 / 4, 179, 9);
                } else
                    drawHudIcon(g, 2 + counter * 176 / 4, 179, 9);

                GameMidlet.drawFrame(g, MainMenu.scrollArrow, 0, 204 - MainMenu.scrollArrow.getHeight(), 10, 8, 1);
                GameMidlet.drawFrame(g, MainMenu.scrollArrow, 166, 204 - MainMenu.scrollArrow.getHeight(), 10, 8, 0);
            }

            if (messagePending) {
                // The banner flag is cleared only when drawSlidingBanner reports it has finished.
                if (drawSlidingBanner(g, 0, 68, 176, message, true)) {
                    messagePending = false;
                }
            }
        }
    }

    /**
     * The counter parameter here is a slot index and shadows the field of the same name. Icons and
     * numbers are clipped to the bottom panel, with columns 50 px apart.
     */
    private void drawStatRow(Graphics g, int x, int y, byte charIdx, byte counter) {
        int clipX = 5;
        int clipY = 170;
        int clipW = 170;
        int clipH = 35;
        drawIcon(g, x, y, 8, clipX, clipY, clipW, clipH);
        GameMidlet.drawNumber(g, iconImages[6], x + 35, y + 3, units[charIdx].equipSlots[counter].item.power, clipX, clipY, clipW, clipH);
        drawIcon(g, x + 50, y, 10, clipX, clipY, clipW, clipH);
        GameMidlet.drawNumber(g, iconImages[6], x + 85, y + 3, units[charIdx].equipSlots[counter].item.accuracy, clipX, clipY, clipW, clipH);
        drawIcon(g, x + 100, y, 9, clipX, clipY, clipW, clipH);
        GameMidlet.drawNumber(g, iconImages[6], x + 135, y + 3, units[charIdx].equipSlots[counter].item.critical, clipX, clipY, clipW, clipH);
    }

    /**
     * Both columns are drawn every frame, one screen width (176) apart. scrollOffset decides which
     * one is visible.
     */
    private void drawSlotLists(Graphics g, int x, int y, int rowH, byte charIdx) {
        // This clip confines the columns to the middle panel, so the off-screen column does not
        // spill over.
        g.setClip(5, 56, 166, 109);
        //装备状态
        g.setColor(0x996600);
        g.drawString("武器装备", x + 42, y - 18, 0);
        g.setColor(0xffffff);
        g.drawString("武器装备", x + 40, y - 20, 0);

        drawEquipSlot(g, x + 45, y, charIdx, (byte) 0);
        drawEquipSlot(g, x + 45, y + rowH, charIdx, (byte) 1);

        drawEquipSlot(g, x + 45, y + rowH * 2, charIdx, (byte) 2);

        drawEquipSlot(g, x + 45, y + rowH * 3, charIdx, (byte) 3);

        drawEquipSlot(g, x + 45, y + rowH * 4, charIdx, (byte) 4);


        //物品道具

        g.setColor(0x996600);
        g.drawString("物品道具", x + 46 + 176, y - 18, 0);
        g.setColor(0xffffff);
        g.drawString("物品道具", x + 44 + 176, y - 20, 0);

        drawItemName(g, x + 176 + 49, y, charIdx, (byte) 0);
        drawItemName(g, x + 176 + 49, y + rowH, charIdx, (byte) 1);

        drawItemName(g, x + 176 + 49, y + rowH * 2, charIdx, (byte) 2);

        drawItemName(g, x + 176 + 49, y + rowH * 3, charIdx, (byte) 3);

        drawItemName(g, x + 176 + 49, y + rowH * 4, charIdx, (byte) 4);

        //在装备栏与物品栏之间滑动
        if (canMove) {
            // The slide advances one step per repaint. That means 9 frames to cover 180 px, and it
            // stops exactly on 0 or -180.
            if (scrollOffset < 0)
                scrollOffset += 20;
        } else if (scrollOffset > -180)
            scrollOffset -= 20;
        g.setClip(0, 0, 176, 204);
    }

    private void drawItemName(Graphics g, int x, int y, byte charIdx, byte idx) {
        // Item types 31, 32 and 33 are shown in green.
        if (units[charIdx].itemSlots[idx].item.type == 31 ||
                units[charIdx].itemSlots[idx].item.type == 32 ||
                units[charIdx].itemSlots[idx].item.type == 33) {
            g.setColor(0x00ff00);
        } else
            g.setColor(0xffffff);
        g.drawString(units[charIdx].itemSlots[idx].item.name, x, y, 0);
    }

    private void drawEquipSlot(Graphics g, int x, int y, byte charIdx, byte idx) {
        // State 2 is checked first, so its grey overrides the type colours below.
        if (units[charIdx].equipSlots[idx].item.state == 2) {
            g.setColor(0x666666);
        } else if (units[charIdx].equipSlots[idx].item.type == 6 || units[charIdx].equipSlots[idx].item.type == 12
                || units[charIdx].equipSlots[idx].item.type == 18) {

            g.setColor(0xcc33cc);
        } else if (units[charIdx].equipSlots[idx].item.type == 4 || units[charIdx].equipSlots[idx].item.type == 5
                || units[charIdx].equipSlots[idx].item.type == 10
                || units[charIdx].equipSlots[idx].item.type == 11
                || units[charIdx].equipSlots[idx].item.type == 16
                || units[charIdx].equipSlots[idx].item.type == 17
                || units[charIdx].equipSlots[idx].item.type == 21) {
            g.setColor(0xffff00);
        } else
            g.setColor(0xffffff);
        g.drawString(units[charIdx].equipSlots[idx].item.name, x, y, 0);
    }


    /**
     * Draws hp, a separator frame, then maxHp, starting at x.
     */
    void drawItemHeader(Graphics g, byte idx, int x, int y) {
        GameMidlet.drawNumber(g, iconImages[6], x, y, units[idx].hp, 0, 0, 176, 204);

        GameMidlet.drawFrame(g, iconImages[6], x + 7, y, 6, 9, 10);
        GameMidlet.drawNumber(g, iconImages[6], x + 20, y, units[idx].maxHp, 0, 0, 176, 204);
    }

    /**
     * Draws the character page. Here scrollOffset ends at 0 and -150, and the slide itself is
     * driven elsewhere.
     */
    void drawCharacterPage(Graphics g, byte idx) {
        int i = 7; //x轴
        int j = 90 + scrollOffset; //y轴
        int rowH = 15;
        boolean flip = 1 == 1;
        // During a transition, cursor info is drawn first so the sliding panels paint over it.
        if (transitionPhase != 0)
            drawCursorInfo(g);
        if (idx > activeCount)
            flip = 1 == 0;
        // The left (105 px) and right (70 px) panels slide apart in opposite directions.
        GameMidlet.drawPanel(g, 0 - transitionPhase * 10, 55, 105, 148, MainMenu.panelImage, flip);
        GameMidlet.drawPanel(g, 105 + transitionPhase * 7, 55, 70, 148, MainMenu.panelImage, flip);
        GameMidlet.drawPanel(g, 0, -1 - transitionPhase * 5, 175, 56, MainMenu.panelImage, flip);
        if (transitionPhase == 0) {
            if (animFrame % 8 > 3) {
                drawPiece(g, units[idx].classId, (byte) 0, units[idx].paletteId, units[idx].teamId, 10, 20);
            } else
                drawPiece(g, units[idx].classId, (byte) 1, units[idx].paletteId, units[idx].teamId, 10, 20);
            g.setColor(0x996600);
            g.drawString(units[idx].name, 37, 10, 0);
            g.setColor(0xffffff);
            g.drawString(units[idx].name, 35, 8, 0);
            drawClassLabel(g, units[idx].classId, 35, 29);
            drawIcon(g, 85, 17, 0, 0, 0, 176, 204);
            drawItemHeader(g, idx, 125, 19);
            drawHudIcon(g, 85, 36, 7);
            GameMidlet.drawNumber(g, iconImages[6], 105, 37, units[idx].level, 0, 0, 176, 204);
            drawIcon(g, 117, 35, 13, 0, 0, 176, 204);
            GameMidlet.drawNumber(g, iconImages[6], 155, 37, units[idx].exp, 0, 0, 176, 204);
            // When menuState is not 1, one arrow at a time marks which end stop the list has
            // reached.
            if (units[idx].menuState != 1) {
                if (scrollOffset == 0) {
                    if (animFrame % 8 > 3) {
                        drawHudIcon(g, 48, 195, 4);
                    } else
                        drawHudIcon(g, 48, 197, 4);
                }
                if (scrollOffset == -150) {
                    if (animFrame % 8 > 3) {
                        drawHudIcon(g, 48, 58, 3);
                    } else
                        drawHudIcon(g, 48, 60, 3);
                }
            } else {
                if (scrollOffset == 0 || scrollOffset == -150) {
                    if (animFrame % 8 > 3) {
                        drawHudIcon(g, 13, 80, 3);
                    } else
                        drawHudIcon(g, 13, 81, 3);


                    if (animFrame % 8 > 3) {
                        drawHudIcon(g, 13, 196, 4);
                    } else
                        drawHudIcon(g, 13, 195, 4);
                    g.setColor(0x996600);
                    // When menuState is 1, the highlight box follows row cursor2. It starts at y
                    // 89, which is 1 px above j when there is no scroll.
                    g.fillRoundRect(7, 89 + rowH * cursor2, 27, 14, 3, 3);
                }
            }

            drawAttributes(g, i, j, rowH, idx);
            drawTextLines(g, 104 + 5, 68, 70, 144, 104 + 7, 68);
        }
        // The arrows are drawn even while transitionPhase is non-zero.
        GameMidlet.drawFrame(g, MainMenu.scrollArrow, 0, 204 - MainMenu.scrollArrow.getHeight(), 10, 8, 1);
        GameMidlet.drawFrame(g, MainMenu.scrollArrow, 166, 204 - MainMenu.scrollArrow.getHeight(), 10, 8, 0);
    }

}
