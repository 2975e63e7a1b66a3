import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BattleMap implements Screen {
    Image background;
    public static Image badge;
    Image[] frames;
    Image background2;
    Image[] iconImages;

    public static int mapSize;
    public static byte selectedIndex;
    public static byte animFrame;
    public static byte[][] tileMap;
    public static Unit[] units;

    byte lootFlag;

    byte health;
    byte ammo;
    byte armor;
    byte evadeBase;

    boolean actionDone;
    public static byte actionIndex;

    String text = "";

    /**
     * When actionIndex is above 7 or negative, nothing is drawn. health and ammo shift every
     * background tile by the same amount.
     */
    void drawBackground2(Graphics graphics) {
        switch (actionIndex) {
            case 3:
            case 2:
            case 1:
            case 0:
            case 4:
                graphics.setColor(8968191);
                graphics.fillRect(0, 0, 176, 90);
                // The 176×130 black fill covers the 176×90 fill above it, so once actionDone is
                // set only black shows.
                if (actionDone) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 176, 130);
                } else {
                    graphics.drawImage(background, 0 + health, 72 + ammo, 0);
                }
                break;
            case 5:
            case 6:
                if(actionDone){
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 176, 130);
                    break;
                }
                graphics.drawImage(background, 0 + health, -2 + ammo, 0);
                graphics.drawImage(background, 0 + health,  35+ ammo, 0);
                graphics.drawImage(background, 0 + health,  72+ ammo, 0);
                break;
            case 7:
                if(actionDone){
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 176, 130);
                    break;
                }
                graphics.drawImage(background,  0+ health,  0+ammo, 0);
                graphics.drawImage(background,  0+ health,  36+ammo, 0);
                graphics.drawImage(background, 0 + health,  72+ ammo, 0);
                // These fills leave only the middle 120 px (x 28 to 148) of the top 75 rows
                // visible. They must come after the tiles so that they cover them.
                graphics.setColor(0);
                graphics.fillRect(0, 0, 28, 75);
                graphics.fillRect(148, 0, 28, 75);

                break;
        }
    }

    /*
     * Draws the two units of a pair; lootFlag decides whose state and animation step drive the drawing.
     */
    void drawPair(Graphics graphics, byte index, byte enemyIndex) {
        // lootFlag picks the driving unit, either index or enemyIndex. Its state chooses the
        // layout and its animStep is passed to every draw call, even for a defeated partner's
        // marker. States outside 0 to 4 draw neither unit.
        if (lootFlag == 0) {
            switch (units[index].state) {
                case 4:
                case 1:
                case 0:
                    if (units[index].hitPoints > 0) {
                        drawUnitIdle(graphics, index);
                    } else {
                        drawRangeMarker(graphics, screenX(units[index].tileX), screenY(units[index].tileY), units[index].animStep, (byte)1);
                    }
                    if (units[enemyIndex].hitPoints > 0) {
                        drawUnitIdle(graphics, enemyIndex);
                    } else {
                        drawRangeMarker(graphics, screenX(units[enemyIndex].tileX), screenY(units[enemyIndex].tileY), units[index].animStep, (byte)1);
                    }
                    break;

                // In state 2 the driving unit acts and its partner is drawn plainly. State 3 swaps
                // those roles.
                case 2:
                    drawUnit(graphics, enemyIndex, units[index].animStep);
                    drawUnitAction(graphics, index, units[index].animStep);
                    break;
                case 3:
                    drawUnit(graphics, index, units[index].animStep);
                    drawUnitAction(graphics, enemyIndex, units[index].animStep);
                    break;
                default:
                    break;

            }
        } else {
            switch (units[enemyIndex].state) {
                case 4:
                case 1:
                case 0:
                    if (units[index].hitPoints > 0) {
                        drawUnitIdle(graphics, index);
                    } else {
                        drawRangeMarker(graphics, screenX(units[index].tileX), screenY(units[index].tileY), units[enemyIndex].animStep, (byte)1);
                    }

                    if (units[enemyIndex].hitPoints > 0) {
                        drawUnitIdle(graphics, enemyIndex);
                    } else {
                        drawRangeMarker(graphics, screenX(units[enemyIndex].tileX), screenY(units[enemyIndex].tileY), units[enemyIndex].animStep, (byte)1);
                    }
                    break;

                case 2:
                    drawUnit(graphics, index, units[enemyIndex].animStep);
                    drawUnitAction(graphics, enemyIndex, units[enemyIndex].animStep);
                    break;
                case 3:
                    drawUnit(graphics, enemyIndex, units[enemyIndex].animStep);
                    drawUnitAction(graphics, index, units[enemyIndex].animStep);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The third parameter, despite its name, receives an animation step from drawPair, not a unit
     * index. Steps above 20 for a unit whose attackType is -1 draw frame 2 with facing+2, offset
     * by (+3, −3). All other steps pick frame 0 or 1 and may nudge x.
     */
    void drawUnit(Graphics graphics, byte index, byte enemyIndex) {

        if ((units[index].attackType == -1) && (enemyIndex > 20)) {
            drawUnitSprite(graphics, units[index].spriteId, (byte) 2, units[index].colorIndex, (byte) (units[index].facing + 2), screenX(units[index].tileX) + 3, screenY(units[index].tileY) - 3);
        } else {
            int i2 = 0;
            int i3;
            // Steps 20 and 21 shift the sprite 2 px right and 2 px left. Every other step leaves x
            // unchanged.
            if (enemyIndex == 20) {
                i3 = 2;
            } else if (enemyIndex == 21) {
                i3 = -2;
            } else {
                i3 = 0;
            }
            // Step % 8 above 2 gives frame 0, otherwise frame 1. For example, step 11 gives 11 % 8
            // = 3, so frame 0; step 9 gives 1, so frame 1.
            if (enemyIndex % 8 > 2) {
                drawUnitSprite(graphics, units[index].spriteId, (byte) 0, units[index].colorIndex, units[index].facing, screenX(units[index].tileX) + i3, screenY(units[index].tileY));
            } else {
                drawUnitSprite(graphics, units[index].spriteId, (byte) 1, units[index].colorIndex, units[index].facing, screenX(units[index].tileX) + i3, screenY(units[index].tileY));
            }
            // Only steps from 20 up get the extra icon, and it is drawn at the unit's unshifted
            // tile position.
            if (enemyIndex >= 20) {
                drawIconAt(graphics, screenX(units[index].tileX), screenY(units[index].tileY), enemyIndex, (byte)20);
            }
        }

        // tileMap holds unit indexes, so the target tile must contain a valid unit index. The card
        // goes on one side when this unit is level with or below that target unit, and on the
        // other side when it is above.
        if (units[index].tileY >= units[tileMap[units[index].targetTileX][units[index].targetTileY]].tileY) {
            drawUnitCard(graphics, index, true);
        } else {
            drawUnitCard(graphics, index, false);
        }
    }

    void drawUnitIdle(Graphics graphics, byte index) {
        // animFrame % 8 above 3 shows frame 0 for values 4 to 7 and frame 1 for 0 to 3, so the
        // sprite flips every four ticks. animFrame is a byte. Negative values give a remainder of
        // 0 or less, so they always show frame 1.
        if (animFrame % 8 > 3) {
            drawUnitSprite(graphics, units[index].spriteId,(byte)0, units[index].colorIndex, units[index].facing, screenX(units[index].tileX), screenY(units[index].tileY));
        } else {
            drawUnitSprite(graphics,units[index].spriteId, (byte)1, units[index].colorIndex, units[index].facing, screenX(units[index].tileX), screenY(units[index].tileY));
        }
    }

    /**
     * The clip window exposes one cell of a sprite sheet, and the sheet is drawn shifted by the
     * offset. For example, with offset −5 and width 7, sheet columns 5 to 11 appear at x.
     * Afterwards the clip is reset to the full 176×204 screen, so any clip the caller had set is
     * lost.
     */
    private void drawClippedImage(Graphics graphics, Image image, int x, int y, int width, int height, int offsetX, int offsetY) {
        graphics.setClip(x, y, width, height);
        graphics.drawImage(image, x + offsetX, y + offsetY, 0);
        graphics.setClip(0, 0, 176, 204);
    }

    /**
     * This draws the whole image with a Graphics.drawRegion transform, then clips it the same way
     * as drawClippedImage. The offsets apply to the transformed image, so a mirrored cell's offset
     * is measured from the mirrored sheet's left edge. The clip is also reset to the full screen.
     */
    private void drawScaledRegion(Graphics graphics, Image image, int x, int y, int width, int height, int offsetX, int offsetY, int transform) {
        graphics.setClip(x, y, width, height);
        graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x + offsetX, y + offsetY, 0);
        graphics.setClip(0, 0, 176, 204);
    }

    private void drawRegionAt(Graphics graphics, Image image, int x, int y, int transform) {
        graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, 0);
    }


    private void drawBadge(Graphics graphics, int x, int y, int size) {
        // When no badge is loaded, nothing is drawn.
        if (badge != null) {
            GameMidlet.drawFrame(graphics, badge, x, y, 24, 24, size);
        }
    }




    /**
     * Both values are reset first, so terrain costs other than 1, 2 or 3 leave them at 0. tile is
     * cast to byte, so values above 127 wrap to negative costs.
     */
    void setLevelCounts(int tile) {
        armor = 0;
        evadeBase = 0;
        switch (terrainCost((byte) tile)) {
            case 1:
                armor = 0;
                evadeBase = 0;
                break;
            case 2:
                armor = 1;
                evadeBase = 5;
                break;
            case 3:
                armor = 2;
                evadeBase = 5;
                break;
        }
    }

    private void drawLevelPanel(Graphics graphics, int level) {
        // This must run before the drawNumber calls, which read armor and evadeBase as set here.
        setLevelCounts(level);
        drawIcon(graphics, 44, 185, 6, 0, 0, 176, 204);
        GameMidlet.drawFrame(graphics, iconImages[6], 74, 187, 6, 9, 11);
        GameMidlet.drawNumber(graphics, iconImages[6], 84, 187, armor, 0, 0, 176, 204);
        drawIcon(graphics, 98, 185, 11, 0, 0, 176, 208);
        GameMidlet.drawFrame(graphics, iconImages[6], 128, 187, 6, 9, 11);
        GameMidlet.drawNumber(graphics, iconImages[6], 138, 187, evadeBase, 0, 0, 176, 204);
    }

    private void drawCursor(Graphics graphics, int x, int y, int size) {
        // Each size clips a larger square of iconImages[14]. Sizes 4 and 5 take cells from lower
        // rows. Any other size draws nothing.
        switch (size) {
            case 0:
                drawClippedImage(graphics, iconImages[14], x, y, 5, 5, 0, 0);
                break;
            case 1:
                drawClippedImage(graphics, iconImages[14], x, y, 7, 7, -5, 0);
                break;
            case 2:
                drawClippedImage(graphics, iconImages[14], x, y, 9, 9, -12, 0);
                break;
            case 3:
                drawClippedImage(graphics, iconImages[14], x, y, 12, 12, -21, 0);
                break;
            case 4:
                drawClippedImage(graphics, iconImages[14], x, y, 12, 12, -14, -11);
                break;
            case 5:
                drawClippedImage(graphics, iconImages[14], x, y, 14, 14, 0, -9);

                break;
        }
    }

    private void drawHudIcon(Graphics graphics, int x, int y, int index) {
        // Cases 2 and 8 draw the same cell. Cases 3, 4 and 6 draw cells transformed by drawRegion,
        // so their offsets are measured on the rotated or mirrored sheet. Indexes not listed,
        // including 18 and 19, draw nothing.
        switch (index) {
            case 2:
                drawClippedImage(graphics, iconImages[2], x, y, 11, 11, -19, 0);
                break;
            case 3:
                drawScaledRegion(graphics, iconImages[2], x, y, 14, 8, 0, 0,4);
                break;
            case 4:
                drawScaledRegion(graphics, iconImages[2], x, y, 14, 8, 0, -136,7);
                break;
            case 5:
                drawClippedImage(graphics, iconImages[2], x, y, 8, 14, 0, 0);
                break;
            case 6:
                drawScaledRegion(graphics, iconImages[2], x, y, 8, 14, -136, 0,2);
                break;
            case 7:
                drawClippedImage(graphics, iconImages[2], x, y, 11, 11, -8, 0);
                break;
            case 8:
                drawClippedImage(graphics, iconImages[2], x, y, 11, 11, -19, 0);
                break;
            case 9:
                drawClippedImage(graphics, iconImages[2], x, y, 17, 11, -30, 0);
                break;
            case 10:
                drawClippedImage(graphics, iconImages[2], x, y, 11, 11, -47, 0);
                break;
            case 11:
                drawClippedImage(graphics, iconImages[2], x, y, 11, 11, -58, 0);
                break;
            case 12:
                drawClippedImage(graphics, iconImages[2], x, y, 11, 11, -69, 0);
                break;
            case 13:
                drawClippedImage(graphics, iconImages[2], x, y, 11, 11, -80, 0);
                break;
            case 14:
                drawClippedImage(graphics, iconImages[2], x, y, 11, 11, -91, 0);
                break;
            case 15:
                drawClippedImage(graphics, iconImages[2], x, y, 11, 11, -102, 0);
                break;
            case 16:
                drawClippedImage(graphics, iconImages[2], x, y, 11, 11, -113, 0);
                break;
            case 17:
                drawClippedImage(graphics, iconImages[2], x, y, 11, 11, -124, 0);
                break;
            case 20:
                drawClippedImage(graphics, iconImages[2], x, y, 9, 8, -135, 0);
                break;
        }
    }

    private void drawBoardIcon(Graphics graphics, int x, int y, int index) {

        // Each odd case mirrors the even case before it with transform 2. Its offset equals 77 −
        // that case's offset − width; for example, case 1 uses 77 − 0 − 15 = 62, and case 9 uses
        // 77 − 53 − 13 = 11. Indexes outside 0 to 11 draw nothing.
        switch (index) {
            case 0:
                drawClippedImage(graphics, background2, x, y, 15, 10, 0, 0);
                break;
            case 1:
                drawScaledRegion(graphics, background2, x, y, 15, 10, -62, 0, 2);
                break;
            case 2:
                drawClippedImage(graphics, background2, x, y, 6, 15, -15, 0);
                break;
            case 3:
                drawScaledRegion(graphics, background2, x, y, 6, 15, -56, 0, 2);
                break;
            case 4:
                drawClippedImage(graphics, background2, x, y, 17, 15, -21, 0);
                break;
            case 5:
                drawScaledRegion(graphics, background2, x, y, 17, 15, -39, 0, 2);
                break;
            case 6:
                drawClippedImage(graphics, background2, x, y, 15, 17, -38, 0);
                break;
            case 7:
                drawScaledRegion(graphics, background2, x, y, 15, 17, -24, 0, 2);
                break;
            case 8:
                drawClippedImage(graphics, background2, x, y, 13, 11, -53, 0);
                break;
            case 9:
                drawScaledRegion(graphics, background2, x, y, 13, 11, -11, 0, 2);
                break;
            case 10:
                drawClippedImage(graphics, background2, x, y, 11, 13, -66, 0);
                break;
            case 11:
                drawScaledRegion(graphics, background2, x, y, 11, 13, 0, 0, 2);
                break;
        }

    }

    private  void drawSpriteFrame2(Graphics graphics, int x, int y, int index) {

        // For indexes 0 to 59, the sheet is frames[index / 4] and the cell is index % 4 across it.
        // For example, 27 selects frames[6], fourth cell, at offset −67. Indexes 60 to 68 and
        // above 84 draw nothing.
        switch (index) {
            case 0:
                drawClippedImage(graphics, frames[0], x, y, 23, 29, 0, 0);
                break;
            case 1:
                drawClippedImage(graphics, frames[0], x, y, 23, 28, -23, 0);
                break;
            case 2:
                drawClippedImage(graphics, frames[0], x, y, 23, 30, -46, 0);
                break;
            case 3:
                drawClippedImage(graphics, frames[0], x, y, 30, 29, -69, 0);
                break;
            case 4:
                drawClippedImage(graphics, frames[1], x, y, 23, 28, 0, 0);
                break;
            case 5:
                drawClippedImage(graphics, frames[1], x, y, 23, 27, -23, 0);
                break;
            case 6:
                drawClippedImage(graphics, frames[1], x, y, 24, 36, -46, 0);
                break;
            case 7:
                drawClippedImage(graphics, frames[1], x, y, 25, 36, -70, 0);
                break;
            case 8:
                drawClippedImage(graphics, frames[2], x, y, 22, 28, 0, 0);
                break;
            case 9:
                drawClippedImage(graphics, frames[2], x, y, 22, 27, -22, 0);
                break;
            case 10:
                drawClippedImage(graphics, frames[2], x, y, 22, 32, -44, 0);
                break;
            case 11:
                drawClippedImage(graphics, frames[2], x, y, 27, 28, -66, 0);
                break;
            case 12:
                drawClippedImage(graphics, frames[3], x, y, 22, 29, 0, 0);
                break;
            case 13:
                drawClippedImage(graphics, frames[3], x, y, 22, 28, -22, 0);
                break;
            case 14:
                drawClippedImage(graphics, frames[3], x, y, 23, 28, -44, 0);
                break;
            case 15:
                drawClippedImage(graphics, frames[3], x, y, 32, 28, -67, 0);
                break;
            case 16:
                drawClippedImage(graphics, frames[4], x, y, 23, 33, 0, 0);
                break;
            case 17:
                drawClippedImage(graphics, frames[4], x, y, 23, 31, -23, 0);
                break;
            case 18:
                drawClippedImage(graphics, frames[4], x, y, 23, 33, -46, 0);
                break;
            case 19:
                drawClippedImage(graphics, frames[4], x, y, 30, 31, -69, 0);
                break;
            case 20:
                drawClippedImage(graphics, frames[5], x, y, 22, 27, 0, 0);
                break;
            case 21:
                drawClippedImage(graphics, frames[5], x, y, 22, 26, -22, 0);
                break;
            case 22:
                drawClippedImage(graphics, frames[5], x, y, 22, 26, -44, 0);
                break;
            case 23:
                drawClippedImage(graphics, frames[5], x, y, 31, 28, -66, 0);
                break;
            case 24:
                drawClippedImage(graphics, frames[6], x, y, 22, 29, 0, 0);
                break;
            case 25:
                drawClippedImage(graphics, frames[6], x, y, 22, 28, -22, 0);
                break;
            case 26:
                drawClippedImage(graphics, frames[6], x, y, 23, 29, -44, 0);
                break;
            case 27:
                drawClippedImage(graphics, frames[6], x, y, 27, 31, -67, 0);
                break;
            case 28:
                drawClippedImage(graphics, frames[7], x, y, 24, 35, 0, 0);
                break;
            case 29:
                drawClippedImage(graphics, frames[7], x, y, 24, 34, -24, 0);
                break;
            case 30:
                drawClippedImage(graphics, frames[7], x, y, 24, 36, -48, 0);
                break;
            case 31:
                drawClippedImage(graphics, frames[7], x, y, 24, 36, -72, 0);
                break;
            case 32:
                drawClippedImage(graphics, frames[8], x, y, 23, 29, 0, 0);
                break;
            case 33:
                drawClippedImage(graphics, frames[8], x, y, 23, 28, -23, 0);
                break;
            case 34:
                drawClippedImage(graphics, frames[8], x, y, 23, 30, -46, 0);
                break;
            case 35:
                drawClippedImage(graphics, frames[8], x, y, 30, 29, -69, 0);
                break;
            case 36:
                drawClippedImage(graphics, frames[9], x, y, 23, 28, 0, 0);
                break;
            case 37:
                drawClippedImage(graphics, frames[9], x, y, 23, 27, -23, 0);
                break;
            case 38:
                drawClippedImage(graphics, frames[9], x, y, 24, 36, -46, 0);
                break;
            case 39:
                drawClippedImage(graphics, frames[9], x, y, 25, 36, -70, 0);
                break;
            case 40:
                drawClippedImage(graphics, frames[10], x, y, 22, 28, 0, 0);
                break;
            case 41:
                drawClippedImage(graphics, frames[10], x, y, 22, 27, -22, 0);
                break;
            case 42:
                drawClippedImage(graphics, frames[10], x, y, 22, 32, -44, 0);
                break;
            case 43:
                drawClippedImage(graphics, frames[10], x, y, 27, 28, -66, 0);
                break;
            case 44:
                drawClippedImage(graphics, frames[11], x, y, 22, 29, 0, 0);
                break;
            case 45:
                drawClippedImage(graphics, frames[11], x, y, 22, 28, -22, 0);
                break;
            case 46:
                drawClippedImage(graphics, frames[11], x, y, 23, 28, -44, 0);
                break;
            case 47:
                drawClippedImage(graphics, frames[11], x, y, 32, 28, -67, 0);
                break;
            case 48:
                drawClippedImage(graphics, frames[12], x, y, 23, 33, 0, 0);
                break;
            case 49:
                drawClippedImage(graphics, frames[12], x, y, 23, 31, -23, 0);
                break;
            case 50:
                drawClippedImage(graphics, frames[12], x, y, 23, 33, -46, 0);
                break;
            case 51:
                drawClippedImage(graphics, frames[12], x, y, 30, 31, -69, 0);
                break;
            case 52:
                drawClippedImage(graphics, frames[13], x, y, 22, 27, 0, 0);
                break;
            case 53:
                drawClippedImage(graphics, frames[13], x, y, 22, 26, -22, 0);
                break;
            case 54:
                drawClippedImage(graphics, frames[13], x, y, 22, 26, -44, 0);
                break;
            case 55:
                drawClippedImage(graphics, frames[13], x, y, 31, 28, -66, 0);
                break;
            case 56:
                drawClippedImage(graphics, frames[14], x, y, 24, 35, 0, 0);
                break;
            case 57:
                drawClippedImage(graphics, frames[14], x, y, 24, 34, -24, 0);
                break;
            case 58:
                drawClippedImage(graphics, frames[14], x, y, 24, 36, -48, 0);
                break;
            case 59:
                drawClippedImage(graphics, frames[14], x, y, 24, 36, -72, 0);
                break;
            case 69:
                drawClippedImage(graphics, frames[15], x, y, 23, 29, 0, 0);
                break;
            case 70:
                drawClippedImage(graphics, frames[15], x, y, 23, 28, -23, 0);
                break;
            case 71:
                drawClippedImage(graphics, frames[15], x, y, 22, 28, -46, 0);
                break;
            case 72:
                drawClippedImage(graphics, frames[15], x, y, 22, 29, -68, 0);
                break;
            case 73:
                drawClippedImage(graphics, frames[15], x, y, 23, 33, -90, 0);
                break;
            case 74:
                drawClippedImage(graphics, frames[15], x, y, 22, 27, -113, 0);
                break;
            case 75:
                drawClippedImage(graphics, frames[15], x, y, 22, 29, -135, 0);
                break;
            case 76:
                drawClippedImage(graphics, frames[15], x, y, 24, 35, -157, 0);
                break;
            // cases 77-84 draw the sheet mirrored
            case 77:
                drawScaledRegion(graphics, frames[15], x, y, 23, 29, -158, 0, 2);
                break;
            case 78:
                drawScaledRegion(graphics, frames[15], x, y, 23, 28, -135, 0, 2);
                break;
            case 79:
                drawScaledRegion(graphics, frames[15], x, y, 22, 28, -113, 0, 2);
                break;
            case 80:
                drawScaledRegion(graphics, frames[15], x, y, 22, 29, -91, 0, 2);
                break;
            case 81:
                drawScaledRegion(graphics, frames[15], x, y, 23, 33, -68, 0, 2);
                break;
            case 82:
                drawScaledRegion(graphics, frames[15], x, y, 22, 27, -46, 0, 2);
                break;
            case 83:
                drawScaledRegion(graphics, frames[15], x, y, 22, 29, -24, 0, 2);
                break;
            case 84:
                drawScaledRegion(graphics, frames[15], x, y, 24, 35, 0, 0, 2);
                break;
        }
    }
}
