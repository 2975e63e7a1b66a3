import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Battle screen; most state is static so other screens can read the selected unit, the unit list
 * and the maps.
 */
public class BattleMap implements Screen {
    GameCanvas game;
    byte pauseTimer;
    Image[] iconImages2;
    Image[] iconImages;
    public static int mapSize;
    public static byte selectedIndex;
    public static byte animFrame;
    public static byte[][] terrain;
    public static byte[][] tileMap;
    public static Unit[] units;
    byte cursor;
    byte action;
    byte idleFrames;
    int scrollOffset;
    public static String message;
    public static boolean messagePending = false;
    String text = "";
    byte armor;
    byte evadeBase;

    /**
     * Draws two sliding stat panels: the top one for the unit at unitIndex, the bottom one for the
     * unit whose index tileMap holds at that unit's posRow/posCol. scrollOffset << 3 is the slide
     * distance in pixels, so each step moves both panels 8 px: the top panel grows downward and
     * the bottom one rises from y 204.
     */
    void drawUnitPanels(Graphics canvas, byte unitIndex) {
        int y1 = 0;
        GameMidlet.drawPanel(canvas, 0, y1, 176, (scrollOffset << 3), MainMenu.backgroundImage, true);
        GameMidlet.drawPanel(canvas, 0, 204 - (scrollOffset << 3), 176, (scrollOffset << 3), MainMenu.backgroundImage, false);
        canvas.setColor(10053120);
        // The name is drawn twice, 2 px apart, and the second string lands on top, so the first
        // call must stay first.
        canvas.drawString(units[(int) unitIndex].name, 4, (scrollOffset << 3) - 47, 0);
        canvas.setColor(16777215);
        canvas.drawString(units[(int) unitIndex].name, 2, (scrollOffset << 3) - 49, 0);
        drawClassLabel(canvas, units[(int) unitIndex].unitClass, 4, (scrollOffset << 3) - 32);
        drawIcon(canvas, 54, (scrollOffset << 3) - 51, 8, 0, 0, 176, 204);
        drawIcon(canvas, 113, (scrollOffset << 3) - 51, 10, 0, 0, 176, 204);
        drawIcon(canvas, 54, (scrollOffset << 3) - 35, 6, 0, 0, 176, 204);
        drawIcon(canvas, 113, (scrollOffset << 3) - 35, 9, 0, 0, 176, 204);
        drawIcon(canvas, 54, (scrollOffset << 3) - 18, 0, 0, 0, 176, 204);

        // Skipped for class 6; otherwise shown only when this unit's y plus its first weapon's hp,
        // minus the opposing unit's y, is at least 4.
        if (units[(int) unitIndex].unitClass != 6 && (units[(int) unitIndex].y + units[(int) unitIndex].weapons[0].stats.hp - units[(int) tileMap[units[(int) unitIndex].posRow][units[(int) unitIndex].posCol]].y) >= 4) {

            // animFrame % 8 > 3 switches every 4 ticks, so the marker bobs by 2 px.
            if (animFrame % 8 > 3) {
                GameMidlet.drawClippedFrame(canvas, iconImages[6], 5, (scrollOffset << 3) - 15, 6, 9, 14, 0, 0, 176, 204);
                GameMidlet.drawClippedNumber(canvas, iconImages[6], 12, (scrollOffset << 3) - 15, 2, 0, 0, 176, 204);
            } else {
                GameMidlet.drawClippedFrame(canvas, iconImages[6], 5, (scrollOffset << 3) - 17, 6, 9, 14, 0, 0, 176, 204);
                GameMidlet.drawClippedNumber(canvas, iconImages[6], 12, (scrollOffset << 3) - 17, 2, 0, 0, 176, 204);
            }

        }

        // Advantage is tested in both directions, so at most one arrow shows; the bottom panel
        // swaps the arrows.
        if (hasAdvantage(unitIndex, tileMap[units[(int) unitIndex].posRow][units[(int) unitIndex].posCol])) {
            drawArrow(canvas, true, 36, (scrollOffset << 3) - 16);
        } else if (hasAdvantage(tileMap[units[(int) unitIndex].posRow][units[(int) unitIndex].posCol], unitIndex)) {
            drawArrow(canvas, false, 36, (scrollOffset << 3) - 16);
        }

        drawItemHeader(canvas, unitIndex, 90, (scrollOffset << 3) - 15);

        // setLevelCounts runs with a terrain cell before each figure that uses evadeBase or armor.
        // Hit and evade use the posRow/posCol cell, while damage and defense use the
        // gridRow/gridCol cell.
        setLevelCounts(terrain[units[(int) unitIndex].posRow][units[(int) unitIndex].posCol]);
        GameMidlet.drawClippedNumber(canvas, iconImages[6], 94, (scrollOffset << 3) - 48, getPathCost(unitIndex, tileMap[units[(int) unitIndex].posRow][units[(int) unitIndex].posCol]), 0, 0, 176, 204);

        int evade = (int) getMoveScore(unitIndex, tileMap[units[(int) unitIndex].posRow][units[(int) unitIndex].posCol]) - evadeBase;

        // evadeBase can exceed the move score; the shown value is clamped at 0 so no negative
        // number is drawn.
        if (evade < 0) {
            evade = 0;
        }

        GameMidlet.drawClippedNumber(canvas, iconImages[6], 153, (scrollOffset << 3) - 48, evade, 0, 0, 176, 204);

        setLevelCounts(terrain[units[(int) unitIndex].gridRow][units[(int) unitIndex].gridCol]);
        GameMidlet.drawClippedNumber(canvas, iconImages[6], 94, (scrollOffset << 3) - 32, getDamage(unitIndex, tileMap[units[(int) unitIndex].posRow][units[(int) unitIndex].posCol]) + armor, 0, 0, 176, 204);
        GameMidlet.drawClippedNumber(canvas, iconImages[6], 153, (scrollOffset << 3) - 32, getDefenseScore(unitIndex, tileMap[units[(int) unitIndex].posRow][units[(int) unitIndex].posCol]), 0, 0, 176, 204);

        canvas.setColor(10053120);
        // The bottom panel repeats the top layout for the opposing unit, with getPathCost,
        // getMoveScore, getDamage and getDefenseScore called with their arguments swapped.
        canvas.drawString(units[(int) tileMap[units[(int) unitIndex].posRow][units[(int) unitIndex].posCol]].name, 4, 234 - (scrollOffset << 3), 0);
        canvas.setColor(16777215);
        canvas.drawString(units[(int) tileMap[units[(int) unitIndex].posRow][units[(int) unitIndex].posCol]].name, 2, 236 - (scrollOffset << 3), 0);
        drawClassLabel(canvas, units[(int) tileMap[units[(int) unitIndex].posRow][units[(int) unitIndex].posCol]].unitClass, 4, 218 - (scrollOffset << 3));
        drawIcon(canvas, 54, 226 - (scrollOffset << 3), 8, 0, 0, 176, 204);
        drawIcon(canvas, 113, 226 - (scrollOffset << 3), 10, 0, 0, 176, 204);
        drawIcon(canvas, 54, 243 - (scrollOffset << 3), 6, 0, 0, 176, 204);
        drawIcon(canvas, 113, 243 - (scrollOffset << 3), 9, 0, 0, 176, 204);
        drawIcon(canvas, 54, 209 - (scrollOffset << 3), 0, 0, 0, 176, 204);

        if (hasAdvantage(tileMap[units[(int) unitIndex].posRow][units[(int) unitIndex].posCol], unitIndex)) {
            drawArrow(canvas, true, 36, 210 - (scrollOffset << 3));
        } else if (hasAdvantage(unitIndex, tileMap[units[(int) unitIndex].posRow][units[(int) unitIndex].posCol])) {
            drawArrow(canvas, false, 36, 210 - (scrollOffset << 3));
        }

        drawItemHeader(canvas, (byte) tileMap[units[(int) unitIndex].posRow][units[(int) unitIndex].posCol], 90, 212 - (scrollOffset << 3));

        // If the opposing unit can't reach this one, placeholder frames fill both digit positions
        // (x and x-7) of hit, evade and defense. Damage is still drawn.
        if (canReach(unitIndex, (byte) tileMap[units[(int) unitIndex].posRow][units[(int) unitIndex].posCol]) == true) {
            GameMidlet.drawClippedNumber(canvas, iconImages[6], 94, 229 - (scrollOffset << 3), getPathCost((byte) tileMap[units[(int) unitIndex].posRow][units[(int) unitIndex].posCol], unitIndex), 0, 0, 176, 204);
            // This uses the gridRow/gridCol cell, so the bottom evade goes with that terrain
            // rather than with posRow/posCol.
            setLevelCounts(terrain[units[(int) unitIndex].gridRow][units[(int) unitIndex].gridCol]);

            evade = (int) getMoveScore((byte) tileMap[units[(int) unitIndex].posRow][units[(int) unitIndex].posCol], unitIndex) - evadeBase;

            if (evade < 0) {
                evade = 0;
            }

            GameMidlet.drawClippedNumber(canvas, iconImages[6], 153, 229 - (scrollOffset << 3), evade, 0, 0, 176, 204);
            GameMidlet.drawClippedNumber(canvas, iconImages[6], 153, 246 - (scrollOffset << 3), getDefenseScore((byte) tileMap[units[(int) unitIndex].posRow][units[(int) unitIndex].posCol], unitIndex), 0, 0, 176, 204);
        } else {
            GameMidlet.drawClippedFrame(canvas, iconImages[6], 94, 229 - (scrollOffset << 3), 6, 9, 12, 0, 0, 176, 204);
            GameMidlet.drawClippedFrame(canvas, iconImages[6], 87, 229 - (scrollOffset << 3), 6, 9, 12, 0, 0, 176, 204);
            GameMidlet.drawClippedFrame(canvas, iconImages[6], 153, 229 - (scrollOffset << 3), 6, 9, 12, 0, 0, 176, 204);
            GameMidlet.drawClippedFrame(canvas, iconImages[6], 146, 229 - (scrollOffset << 3), 6, 9, 12, 0, 0, 176, 204);
            GameMidlet.drawClippedFrame(canvas, iconImages[6], 153, 246 - (scrollOffset << 3), 6, 9, 12, 0, 0, 176, 204);
            GameMidlet.drawClippedFrame(canvas, iconImages[6], 146, 246 - (scrollOffset << 3), 6, 9, 12, 0, 0, 176, 204);
        }

        setLevelCounts((terrain[units[(int) unitIndex].posRow][units[(int) unitIndex].posCol]));
        GameMidlet.drawClippedNumber(canvas, iconImages[6], 94, 246 - (scrollOffset << 3), getDamage((byte) tileMap[units[(int) unitIndex].posRow][units[(int) unitIndex].posCol], unitIndex) + armor, 0, 0, 176, 204);
    }

    /**
     * facingLeft picks the image; the frame alternates every 3 ticks (animFrame % 6).
     */
    private void drawArrow(Graphics canvas, boolean facingLeft, int x, int y) {
        if (facingLeft == true) {
            if (animFrame % 6 > 2) {
                GameMidlet.drawFrame(canvas, iconImages[9], x, y, 7, 9, 0);
            } else {
                GameMidlet.drawFrame(canvas, iconImages[9], x, y, 7, 9, 1);
            }
        } else if (animFrame % 6 > 2) {
            GameMidlet.drawFrame(canvas, iconImages[10], x, y, 7, 9, 0);
        } else {
            GameMidlet.drawFrame(canvas, iconImages[10], x, y, 7, 9, 1);
        }
    }

    int listIndex = 0;

    void drawMenu(Graphics canvas) {
        String str = "";
        // Seven menu rows plus 24 px of padding. With charHeight 12: (12 + 1) * 7 + 24 = 115.
        int menuH = (GameCanvas.charHeight + 1) * 7 + 24;
        // The panel settles a quarter of the free height from the top: (204 - 115) / 4 = 22.
        int y = (204 - menuH) / 4;

        if (action == 2) {
            GameMidlet.drawPanel(canvas, 0, 0, 175, 203, MainMenu.backgroundImage, true);
        } else {
            // The panel slides in over idleFrames 0..10. With menuH 115 and y 22, its top is 0 -
            // 93 = -93 at frame 0 and 115 - 93 = 22 at frame 10.
            GameMidlet.drawPanel(canvas, (176 - (4 * GameCanvas.charWidth + 40)) / 2, idleFrames * menuH / 10 - (menuH - y), 4 * GameCanvas.charWidth + 40, menuH, MainMenu.backgroundImage, true);
        }

        // Labels appear only once the slide has finished.
        if (idleFrames == 10) {
            // action picks the sub-screen: 0 main list, 1 sound on/off, 2 scrolling help text, 3
            // save, 4 load, 5 confirm return.
            switch (action) {
                case 0:
                    canvas.setColor(16777215);
                    str = "\u56de\u5408\u7ed3\u675f";
                    canvas.drawString(str, (176 - GameCanvas.font.stringWidth(str)) / 2, y + 12, 0);
                    str = "\u8fd4\u56de\u6e38\u620f";
                    canvas.drawString(str, (176 - GameCanvas.font.stringWidth(str)) / 2, y + 12 + (GameCanvas.charHeight + 1) * 1, 0);
                    str = "\u97f3\u6548\u8bbe\u7f6e";
                    canvas.drawString(str, (176 - GameCanvas.font.stringWidth(str)) / 2, y + 12 + (GameCanvas.charHeight + 1) * 2, 0);
                    str = "\u6e38\u620f\u5e2e\u52a9";
                    canvas.drawString(str, (176 - GameCanvas.font.stringWidth(str)) / 2, y + 12 + (GameCanvas.charHeight + 1) * 3, 0);
                    str = "\u4fdd\u5b58\u8fdb\u5ea6";
                    canvas.drawString(str, (176 - GameCanvas.font.stringWidth(str)) / 2, y + 12 + (GameCanvas.charHeight + 1) * 4, 0);
                    str = "\u8bfb\u53d6\u8fdb\u5ea6";
                    canvas.drawString(str, (176 - GameCanvas.font.stringWidth(str)) / 2, y + 12 + (GameCanvas.charHeight + 1) * 5, 0);
                    str = "\u8fd4\u56de\u83dc\u5355";
                    canvas.drawString(str, (176 - GameCanvas.font.stringWidth(str)) / 2, y + 12 + (GameCanvas.charHeight + 1) * 6, 0);

                    if (animFrame % 8 < 4) {
                        // The cursor's x comes from the width of the last label drawn, so it lines
                        // up with the others only while all labels have the same width. Its row is
                        // cursor * (charHeight + 1).
                        drawHudIcon(canvas, (176 - GameCanvas.font.stringWidth(str)) / 2 - 15, y + 12 + (GameCanvas.charHeight + 1) * cursor, 9);
                    } else {
                        drawHudIcon(canvas, (176 - GameCanvas.font.stringWidth(str)) / 2 - 16, y + 12 + (GameCanvas.charHeight + 1) * cursor, 9);
                    }
                    break;
                case 1:
                    canvas.setColor(16777215);
                    str = "\u97f3\u6548\u8bbe\u7f6e";
                    canvas.drawString(str, (176 - GameCanvas.font.stringWidth(str)) / 2, menuH / 4 + y - GameCanvas.charHeight / 2, 0);
                    str = "开";
                    canvas.drawString(str, (176 - GameCanvas.font.stringWidth(str)) / 2, menuH / 2 + y - GameCanvas.charHeight / 2, 0);
                    str = "关";
                    canvas.drawString(str, (176 - GameCanvas.font.stringWidth(str)) / 2, menuH / 4 * 3 + y - GameCanvas.charHeight / 2, 0);
                    if (animFrame % 8 < 4) {
                        // Rows sit at quarters of menuH: the title at 1/4, options at 2/4 and 3/4.
                        // So cursor 0 selects the first option and cursor 1 the second.
                        drawHudIcon(canvas, (176 - GameCanvas.font.stringWidth(str)) / 2 - 15, menuH / 4 * (cursor + 2) + y - GameCanvas.charHeight / 2, 9);
                    } else {
                        drawHudIcon(canvas, (176 - GameCanvas.font.stringWidth(str)) / 2 - 16, menuH / 4 * (cursor + 2) + y - GameCanvas.charHeight / 2, 9);
                    }
                    break;
                case 2:
                    // Clipped so the text cannot draw over the frame; the full clip is restored
                    // after the loop.
                    canvas.setClip(5, 5, 166, 194);

                    if (MainMenu.lines != null) {
                        canvas.setColor(16777215);
                        int y1 = 20;

                        // Shows up to 10 lines starting at listIndex, and stops early at the end
                        // of the list.
                        for (int j = 0; j < 10 && listIndex + j < MainMenu.lines.size(); j++) {
                            canvas.drawString((String) MainMenu.lines.elementAt(listIndex + j), 18, y1, 0);
                            y1 += GameCanvas.charHeight + 2;
                        }

                    }

                    canvas.setClip(0, 0, 176, 204);

                    if (animFrame % 6 < 3) {
                        drawHudIcon(canvas, 82, 1, 3);
                        drawHudIcon(canvas, 82, 192, 4);
                    } else {
                        drawHudIcon(canvas, 82, 2, 3);
                        drawHudIcon(canvas, 82, 191, 4);
                    }

                    GameMidlet.drawFrame(canvas, MainMenu.scrollArrow, 0, 204 - MainMenu.scrollArrow.getHeight(), 10, 8, 1);
                    GameMidlet.drawFrame(canvas, MainMenu.scrollArrow, 166, 204 - MainMenu.scrollArrow.getHeight(), 10, 8, 0);
                    break;
                case 3:
                    drawSaveLoadScreen(canvas, false);
                    break;
                case 4:
                    drawSaveLoadScreen(canvas, true);
                    break;
                case 5:
                    canvas.setColor(16777215);
                    str = "返回菜单";
                    canvas.drawString(str, (176 - GameCanvas.font.stringWidth(str)) / 2, menuH / 4 + y - GameCanvas.charHeight / 2, 0);
                    str = "是";
                    canvas.drawString(str, (176 - GameCanvas.font.stringWidth(str)) / 2, menuH / 2 + y - GameCanvas.charHeight / 2, 0);
                    str = "否";
                    canvas.drawString(str, (176 - GameCanvas.font.stringWidth(str)) / 2, menuH / 4 * 3 + y - GameCanvas.charHeight / 2, 0);
                    if (animFrame % 8 < 4) {
                        drawHudIcon(canvas, (176 - GameCanvas.font.stringWidth(str)) / 2 - 15, menuH / 4 * (cursor + 2) + y - GameCanvas.charHeight / 2, 9);
                    } else {
                        drawHudIcon(canvas, (176 - GameCanvas.font.stringWidth(str)) / 2 - 16, menuH / 4 * (cursor + 2) + y - GameCanvas.charHeight / 2, 9);
                    }
                    break;
            }
        }

        // The banner stays pending until drawSlidingBanner reports that it has finished.
        if (messagePending) {

            if (drawSlidingBanner(canvas, 0, 68, 176, message, true) == true) {
                messagePending = false;
            }

        }
    }

    /**
     * Four slots share the 174 px below the 30 px header. Each slot is 174 / 4 = 43 px in integer
     * math, giving tops at 30, 73, 117 and 160.
     */
    void drawSaveLoadScreen(Graphics graphics, boolean isLoad) {
        String str = "";
        graphics.setColor(1004190);
        graphics.fillRect(0, 0, 176, 204);
        GameMidlet.drawPanel(graphics, 0, 0, 175, 30, MainMenu.backgroundImage, true);
        graphics.setColor(16250772);
        str = "读取记录";

        if (isLoad == false) {
            str = "保存记录";
        }

        graphics.drawString(str, (176 - GameCanvas.font.stringWidth(str)) >> 1, (30 - GameCanvas.charHeight) >> 1, 0);
        byte i = 0;

        while (i <= 3) {
            if (i == cursor) {
                // The selected slot shows a short loading animation before its contents appear
                if (pauseTimer < 6) {
                    pauseTimer++;
                }

                if (pauseTimer < 6) {
                    GameMidlet.drawBox(graphics, 22, 30 + i * 174 / 4 + 4, 132, 34, false);
                    graphics.setColor(16777215);
                    str = "读取中...";
                    graphics.drawString(str, (176 - GameCanvas.font.stringWidth(str)) >> 1, 30 + i * 174 / 4 + (43 - GameCanvas.charHeight) / 2, 0);
                } else {
                    GameMidlet.drawBox(graphics, 0, 30 + cursor * 174 / 4, 175, 43, true);

                    // -1 in bufferA marks an empty slot.
                    if (game.bufferA[cursor] == -1) {
                        graphics.setColor(16777215);
                        str = "空";
                        graphics.drawString(str, (176 - GameCanvas.font.stringWidth(str)) >> 1, 30 + cursor * 174 / 4 + (43 - GameCanvas.charHeight) / 2, 0);
                    } else {
                        graphics.setColor(16777215);
                        // Two stored steps make one shown number, counted from 1: bufferB 0 or 1
                        // shows 1, and 5 shows 3.
                        str = new StringBuffer().append("第 ").append((int) game.bufferB[cursor] / 2 + 1).append(" 回合").toString();
                        graphics.drawString(str, (176 - GameCanvas.font.stringWidth(str)) >> 1, 30 + cursor * 174 / 4 + 21 + (21 - GameCanvas.charHeight) / 2, 0);
                        str = MainMenu.chapterTitle(game.bufferA[cursor]);
                        graphics.drawString(str, (176 - GameCanvas.font.stringWidth(str)) >> 1, 30 + cursor * 174 / 4 + 1 + (21 - GameCanvas.charHeight) / 2, 0);
                    }

                    if (animFrame % 8 < 4) {
                        drawHudIcon(graphics, (176 - GameCanvas.font.stringWidth(str)) / 2 - 20 - 4, 30 + cursor * 174 / 4 + 15, 9);
                    } else {
                        drawHudIcon(graphics, (176 - GameCanvas.font.stringWidth(str)) / 2 - 22, 30 + cursor * 174 / 4 + 15, 9);
                    }
                }
            } else {
                GameMidlet.drawBox(graphics, 44, 30 + i * 174 / 4 + 9, 88, 25, false);
                graphics.setColor(16777215);
                str = new StringBuffer().append("记录 ").append(i + 1).toString();
                graphics.drawString(str, (176 - GameCanvas.font.stringWidth(str)) >> 1, 30 + i * 174 / 4 + (43 - GameCanvas.charHeight) / 2, 0);
            }

            i++;
        }

        GameMidlet.drawFrame(graphics, MainMenu.scrollArrow, 0, 204 - MainMenu.scrollArrow.getHeight(), 10, 8, 1);
        GameMidlet.drawFrame(graphics, MainMenu.scrollArrow, 166, 204 - MainMenu.scrollArrow.getHeight(), 10, 8, 0);
    }

    /**
     * Draws iconImages2[3..5] for ascStep - descStep = 0..2 and nothing outside that window. For
     * example, with descStep 12 the image shows during phases 12 to 14.
     */
    void drawPhaseImage(Graphics graphics, int x, int y, byte ascStep, byte descStep) {

        if (ascStep - descStep < 0 || ascStep - descStep > 2) {
            return;
        }

        graphics.drawImage(iconImages2[3 + ascStep - descStep], x, y, 0);
    }

    /**
     * Frames advance every two steps (0-1 → 0, 2-3 → 1, 4-5 → 2, 6 → 3), and the marker rises 1 px
     * per step. It is drawn only while the difference is 0..6, so the default case is never drawn.
     */
    void drawRangeMarker(Graphics graphics, int x, int y, byte ascStep, byte descStep) {
        byte frame = 0;

        switch (ascStep - descStep) {
            case 0:
            case 1:
                frame = 0;
                break;

            case 2:
            case 3:
                frame = 1;
                break;

            case 4:
            case 5:
                frame = 2;
                break;

            case 6:
                frame = 3;
                break;

           default:
                frame = 3;
                break;
        }

        if (ascStep - descStep < 0 || ascStep - descStep > 6) {
            return;
        }

        GameMidlet.drawFrame(graphics, iconImages2[2], x, y - (ascStep - descStep), 15, 13, frame);
    }

    /**
     * During phases 12..19 the attacking unit is drawn with variant 2 and frame + 2, slightly
     * offset. Otherwise an unmounted unit shows only the phase image (from phase 20) and the
     * marker (from phase 22). A mounted unit alternates variants 0 and 1 every 4 ticks, with the
     * image from phase 12 and the marker from phase 16.
     */
    void drawLeftUnit(Graphics graphics, byte unitIndex, boolean isAttacker, byte phase) {

        if (isAttacker == true && phase > 11 && phase < 20) {
            drawPiece(graphics, units[(int) unitIndex].unitClass, (byte) 2, units[(int) unitIndex].x, (byte) (units[(int) unitIndex].frame + 2), 17, 97);
        } else if (units[(int) unitIndex].mounted == 0) {
            drawPhaseImage(graphics, 20, 95, phase, (byte) 20);
            drawRangeMarker(graphics, 20, 100, phase, (byte) 22);
        } else {
            if (animFrame % 8 > 3) {
                drawPiece(graphics, units[(int) unitIndex].unitClass, (byte) 0, units[(int) unitIndex].x, units[(int) unitIndex].frame, 20, 100);
            } else {
                drawPiece(graphics, units[(int) unitIndex].unitClass, (byte) 1, units[(int) unitIndex].x, units[(int) unitIndex].frame, 20, 100);
            }

            drawPhaseImage(graphics, 20, 95, phase, (byte) 12);
            drawRangeMarker(graphics, 20, 105, phase, (byte) 16);
        }
    }

    /**
     * Mirror of drawLeftUnit for the right side, drawn at x 125 to 135.
     */
    void drawRightUnit(Graphics graphics, byte unitIndex, boolean isDefender, byte phase) {

        if (isDefender == true && phase > 11 && phase < 20) {
            drawPiece(graphics, units[(int) unitIndex].unitClass, (byte) 2, units[(int) unitIndex].x, (byte) (units[(int) unitIndex].frame + 2), 133, 97);
        } else if (units[(int) unitIndex].mounted == 0) {
            drawPhaseImage(graphics, 125, 95, phase, (byte) 20);
            drawRangeMarker(graphics, 135, 100, phase, (byte) 22);
        } else {
            if (animFrame % 8 > 3) {
                drawPiece(graphics, units[(int) unitIndex].unitClass, (byte) 0, units[(int) unitIndex].x, units[(int) unitIndex].frame, 130, 100);
            } else {
                drawPiece(graphics, units[(int) unitIndex].unitClass, (byte) 1, units[(int) unitIndex].x, units[(int) unitIndex].frame, 130, 100);
            }

            drawPhaseImage(graphics, 125, 95, phase, (byte) 12);
            drawRangeMarker(graphics, 135, 105, phase, (byte) 16);
        }
    }

    /**
     * side 0 draws at x 20 and side 1 at x 130. Only threat - offset = 0..2 draws anything.
     */
    void drawStatusIcon(Graphics graphics, byte side, byte offset, byte threat) {
        switch (threat - offset) {
            case 0:
                graphics.drawImage(iconImages2[3], 20 + side * 110, 95, 0);
                break;
            case 1:
                graphics.drawImage(iconImages2[4], 20 + side * 110, 95, 0);
                break;
            case 2:
                graphics.drawImage(iconImages2[5], 20 + side * 110, 95, 0);
                break;
        }
    }

    // Each sprite starts its own animation at a different step of the offset
    void drawRangeTiles(Graphics canvas, int x, int y, byte offset) {

        // Each sprite lives for six offset steps (local step 0..5). All sprites share y + 27 -
        // offset * 3, so they rise 3 px per step. Start steps are 0, 1, 3, 4, 5, 6 and 8 to 12, so
        // the last one disappears after offset 17.
        if (offset >= 0 && offset <= 5) {
            drawCursor(canvas, x + 12, y + 27 - offset * 3, (int) offset);
        }

        if (offset - 1 >= 0 && offset - 1 <= 5) {
            drawCursor(canvas, x, y + 27 - offset * 3, offset - 1);
        }

        if (offset - 3 >= 0 && offset - 3 <= 5) {
            drawCursor(canvas, x + 6, y + 27 - offset * 3, offset - 3);
        }

        if (offset - 4 >= 0 && offset - 4 <= 5) {
            drawCursor(canvas, x + 9, y + 27 - offset * 3, offset - 4);
        }

        if (offset - 5 >= 0 && offset - 5 <= 5) {
            drawCursor(canvas, x + 3, y + 27 - offset * 3, offset - 5);
        }

        if (offset - 6 >= 0 && offset - 6 <= 5) {
            drawCursor(canvas, x + 3, y + 27 - offset * 3, offset - 6);
        }

        if (offset - 8 >= 0 && offset - 8 <= 5) {
            drawCursor(canvas, x + 10, y + 27 - offset * 3, offset - 8);
        }

        if (offset - 9 >= 0 && offset - 9 <= 5) {
            drawCursor(canvas, x + 2, y + 27 - offset * 3, offset - 9);
        }

        if (offset - 10 >= 0 && offset - 10 <= 5) {
            drawCursor(canvas, x + 9, y + 27 - offset * 3, offset - 10);
        }

        if (offset - 11 >= 0 && offset - 11 <= 5) {
            drawCursor(canvas, x + 8, y + 27 - offset * 3, offset - 11);
        }

        if (offset - 12 >= 0 && offset - 12 <= 5) {
            drawCursor(canvas, x + 5, y + 27 - offset * 3, offset - 12);
        }
    }

}
