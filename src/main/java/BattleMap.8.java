import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Battle map screen. Most of its state is static and shared through the class rather than through
 * an instance.
 */
public class BattleMap implements Screen
{
	GameCanvas game;
	Image[] iconImages;
	public static int cursorOffsetX;
	/**
	 * Slides between -150 and 0 in steps of 15. drawAttributes moves it one step per call.
	 */
	int scrollOffset;
	public static int cursorX2;
	public static int cursorOffsetY;
	public static int mapSize;
	public static byte selectedIndex;
	public static Unit[] units;
	/**
	 * -1 means no unit is active.
	 */
	public static byte activeUnit;
	boolean canMove;
	String text = "";
	boolean musicOn;
	byte num;
	byte num2;
	public static byte animFrame;
	byte num3;
	byte cursorCol2;
	byte dragX;
	byte equipmentSlot5;
	byte equipmentSlot6;
	byte equipmentSlot7;
	byte equipmentSlot8;
	/**
	 * This is a byte, so after 127 it wraps to -128. Round numbers above 64 then come out
	 * negative.
	 */
	public static byte turnCounter;
	public static Image cornerImage;
	
	private void drawAttributes(final Graphics graphics, final int n, final int n2, final int n3, final byte b) {
        graphics.setClip(4, 60, 100, 148);
        graphics.setColor(10053120);
        final GameCanvas game = this.game;
        // Each title is drawn twice: first in the dark color 2 pixels down and right, then in
        // white on top as a shadow.
        graphics.drawString("基本属性", (105 - GameCanvas.font.stringWidth("基本属性")) / 2, n2 - 21, 0);
        graphics.setColor(16777215);
        final GameCanvas game2 = this.game;
        graphics.drawString("基本属性", (105 - GameCanvas.font.stringWidth("基本属性")) / 2 - 2, n2 - 23, 0);
        this.drawIcon(graphics, n, n2, 1, 4, 60, 100, 140);
        this.drawIcon(graphics, n, n2 + n3, 2, 4, 60, 100, 140);
        this.drawIcon(graphics, n, n2 + n3 * 2, 3, 4, 60, 100, 140);
        this.drawIcon(graphics, n, n2 + n3 * 3, 4, 4, 60, 100, 140);
        this.drawIcon(graphics, n, n2 + n3 * 4, 5, 4, 60, 100, 140);
        this.drawIcon(graphics, n, n2 + n3 * 5, 6, 4, 60, 100, 140);
        this.drawIcon(graphics, n, n2 + n3 * 6, 7, 4, 60, 100, 140);
        // Each bar adds the bonus from item slot 0 to the base value, and constitution has no
        // bonus. The bar fills value * 2 pixels over a 60-pixel track: strength 12 plus bonus 3
        // fills 30 pixels. Values above 30 run past the track.
        this.drawBar(graphics, n + 30, 6 + n2, 30, BattleMap.units[b].strength + BattleMap.units[b].items[0].bonus.strength);
        this.drawBar(graphics, n + 30, 6 + n2 + n3, 30, BattleMap.units[b].magic + BattleMap.units[b].items[0].bonus.magic);
        this.drawBar(graphics, n + 30, 6 + n2 + n3 * 2, 30, BattleMap.units[b].skill + BattleMap.units[b].items[0].bonus.skill);
        this.drawBar(graphics, n + 30, 6 + n2 + n3 * 3, 30, BattleMap.units[b].defense + BattleMap.units[b].items[0].bonus.defense);
        this.drawBar(graphics, n + 30, 6 + n2 + n3 * 4, 30, BattleMap.units[b].luck + BattleMap.units[b].items[0].bonus.luck);
        this.drawBar(graphics, n + 30, 6 + n2 + n3 * 5, 30, BattleMap.units[b].speed + BattleMap.units[b].items[0].bonus.speed);
        this.drawBar(graphics, n + 30, 6 + n2 + n3 * 6, 30, BattleMap.units[b].constitution);
        // The base value sits at x + 57. A separator frame at +7 and the bonus at +14 are drawn
        // only when the bonus is above zero. The bar above still includes a bonus of zero or less.
        GameMidlet.drawClippedNumber(graphics, this.iconImages[6], n + 57, 3 + n2, BattleMap.units[b].strength, 4, 60, 100, 140);
        if (BattleMap.units[b].items[0].bonus.strength > 0) {
            GameMidlet.drawClippedFrame(graphics, this.iconImages[6], n + 57 + 7, 3 + n2, 6, 9, 11, 4, 60, 100, 140);
            GameMidlet.drawClippedNumber(graphics, this.iconImages[6], n + 57 + 14, 3 + n2, BattleMap.units[b].items[0].bonus.strength, 4, 60, 100, 140);
        }
        GameMidlet.drawClippedNumber(graphics, this.iconImages[6], n + 57, 3 + n2 + n3, BattleMap.units[b].magic, 4, 60, 100, 140);
        if (BattleMap.units[b].items[0].bonus.magic > 0) {
            GameMidlet.drawClippedFrame(graphics, this.iconImages[6], n + 57 + 7, 3 + n2 + n3, 6, 9, 11, 4, 60, 100, 140);
            GameMidlet.drawClippedNumber(graphics, this.iconImages[6], n + 57 + 14, 3 + n2 + n3, BattleMap.units[b].items[0].bonus.magic, 4, 60, 100, 140);
        }
        GameMidlet.drawClippedNumber(graphics, this.iconImages[6], n + 57, 3 + n2 + n3 * 2, BattleMap.units[b].skill, 4, 60, 100, 140);
        if (BattleMap.units[b].items[0].bonus.skill > 0) {
            GameMidlet.drawClippedFrame(graphics, this.iconImages[6], n + 57 + 7, 3 + n2 + n3 * 2, 6, 9, 11, 4, 60, 100, 140);
            GameMidlet.drawClippedNumber(graphics, this.iconImages[6], n + 57 + 14, 3 + n2 + n3 * 2, BattleMap.units[b].items[0].bonus.skill, 4, 60, 100, 140);
        }
        GameMidlet.drawClippedNumber(graphics, this.iconImages[6], n + 57, 3 + n2 + n3 * 3, BattleMap.units[b].defense, 4, 60, 100, 140);
        if (BattleMap.units[b].items[0].bonus.defense > 0) {
            GameMidlet.drawClippedFrame(graphics, this.iconImages[6], n + 57 + 7, 3 + n2 + n3 * 3, 6, 9, 11, 4, 60, 100, 140);
            GameMidlet.drawClippedNumber(graphics, this.iconImages[6], n + 57 + 14, 3 + n2 + n3 * 3, BattleMap.units[b].items[0].bonus.defense, 4, 60, 100, 140);
        }
        GameMidlet.drawClippedNumber(graphics, this.iconImages[6], n + 57, 3 + n2 + n3 * 4, BattleMap.units[b].luck, 4, 60, 100, 140);
        if (BattleMap.units[b].items[0].bonus.luck > 0) {
            GameMidlet.drawClippedFrame(graphics, this.iconImages[6], n + 57 + 7, 3 + n2 + n3 * 4, 6, 9, 11, 4, 60, 100, 140);
            GameMidlet.drawClippedNumber(graphics, this.iconImages[6], n + 57 + 14, 3 + n2 + n3 * 4, BattleMap.units[b].items[0].bonus.luck, 4, 60, 100, 140);
        }
        GameMidlet.drawClippedNumber(graphics, this.iconImages[6], n + 57, 3 + n2 + n3 * 5, BattleMap.units[b].speed, 4, 60, 100, 140);
        if (BattleMap.units[b].items[0].bonus.speed > 0) {
            GameMidlet.drawClippedFrame(graphics, this.iconImages[6], n + 57 + 7, 3 + n2 + n3 * 5, 6, 9, 11, 4, 60, 100, 140);
            GameMidlet.drawClippedNumber(graphics, this.iconImages[6], n + 57 + 14, 3 + n2 + n3 * 5, BattleMap.units[b].items[0].bonus.speed, 4, 60, 100, 140);
        }
        GameMidlet.drawClippedNumber(graphics, this.iconImages[6], n + 57, 3 + n2 + n3 * 6, BattleMap.units[b].constitution, 4, 60, 100, 140);
        graphics.setColor(10053120);
        final GameCanvas game3 = this.game;
        // This shadow is offset only 2 pixels down, with no sideways offset.
        graphics.drawString("战\u6597属性", (105 - GameCanvas.font.stringWidth("战\u6597属性")) / 2, n2 + 130, 0);
        graphics.setColor(16777215);
        final GameCanvas game4 = this.game;
        graphics.drawString("战\u6597属性", (105 - GameCanvas.font.stringWidth("战\u6597属性")) / 2, n2 + 128, 0);
        // The second block starts 150 pixels below the first. Numbers sit 3 pixels lower than
        // their icons here too.
        this.drawIcon(graphics, n, 150 + n2, 8, 4, 60, 100, 140);
        this.drawIcon(graphics, n, 150 + n2 + n3, 9, 4, 60, 100, 140);
        this.drawIcon(graphics, n, 150 + n2 + n3 * 2, 10, 4, 60, 100, 140);
        this.drawIcon(graphics, n, 150 + n2 + n3 * 3, 11, 4, 60, 100, 140);
        this.drawIcon(graphics, n, 150 + n2 + n3 * 4, 6, 4, 60, 100, 140);
        this.drawIcon(graphics, n, 150 + n2 + n3 * 5, 14, 4, 60, 100, 140);
        this.drawIcon(graphics, n, 150 + n2 + n3 * 6, 12, 4, 60, 100, 140);
        if (BattleMap.units[b].unitClass != 6) {
            GameMidlet.drawClippedNumber(graphics, this.iconImages[6], n + 57, 153 + n2, BattleMap.units[b].attack(), 4, 60, 100, 140);
            GameMidlet.drawClippedNumber(graphics, this.iconImages[6], n + 57, 153 + n2 + n3, BattleMap.units[b].hitRate(), 4, 60, 100, 140);
            GameMidlet.drawClippedNumber(graphics, this.iconImages[6], n + 57, 153 + n2 + n3 * 2, BattleMap.units[b].critRate(), 4, 60, 100, 140);
        }
        else {
            // this class has no values here, so placeholder marks are drawn instead
            GameMidlet.drawClippedFrame(graphics, this.iconImages[6], n + 50, 153 + n2, 6, 9, 12, 0, 0, 176, 204);
            GameMidlet.drawClippedFrame(graphics, this.iconImages[6], n + 57, 153 + n2, 6, 9, 12, 0, 0, 176, 204);
            GameMidlet.drawClippedFrame(graphics, this.iconImages[6], n + 50, 153 + n2 + n3, 6, 9, 12, 0, 0, 176, 204);
            GameMidlet.drawClippedFrame(graphics, this.iconImages[6], n + 57, 153 + n2 + n3, 6, 9, 12, 0, 0, 176, 204);
            GameMidlet.drawClippedFrame(graphics, this.iconImages[6], n + 50, 153 + n2 + n3 * 2, 6, 9, 12, 0, 0, 176, 204);
            GameMidlet.drawClippedFrame(graphics, this.iconImages[6], n + 57, 153 + n2 + n3 * 2, 6, 9, 12, 0, 0, 176, 204);
        }
        GameMidlet.drawClippedNumber(graphics, this.iconImages[6], n + 57, 153 + n2 + n3 * 3, BattleMap.units[b].avoidRate(), 4, 60, 100, 140);
        GameMidlet.drawClippedNumber(graphics, this.iconImages[6], n + 57, 153 + n2 + n3 * 4, BattleMap.units[b].attackSpeed(), 4, 60, 100, 140);
        GameMidlet.drawClippedNumber(graphics, this.iconImages[6], n + 57, 153 + n2 + n3 * 5, BattleMap.units[b].movement(), 4, 60, 100, 140);
        // These four classes show the pair 1, separator, 2 in place of attackRange.
        if (BattleMap.units[b].unitClass == 2 || BattleMap.units[b].unitClass == 5 || BattleMap.units[b].unitClass == 10 || BattleMap.units[b].unitClass == 13) {
            // these classes show a range from 1 to 2
            GameMidlet.drawClippedNumber(graphics, this.iconImages[6], n + 43, 153 + n2 + n3 * 6, 1, 4, 60, 100, 140);
            GameMidlet.drawFrame(graphics, this.iconImages[6], n + 50, 153 + n2 + n3 * 6, 6, 9, 13);
            GameMidlet.drawClippedNumber(graphics, this.iconImages[6], n + 57, 153 + n2 + n3 * 6, 2, 4, 60, 100, 140);
        }
        else {
            GameMidlet.drawClippedNumber(graphics, this.iconImages[6], n + 57, 153 + n2 + n3 * 6, BattleMap.units[b].attackRange, 4, 60, 100, 140);
        }
        // slide the panel in or out
        if (this.canMove) {
            // Steps of 15 land exactly on 0 and -150 only if the offset starts on a multiple of
            // 15. From -140, for example, it ends at 10.
            if (this.scrollOffset < 0) {
                this.scrollOffset += 15;
            }
        }
        else if (this.scrollOffset > -150) {
            this.scrollOffset -= 15;
        }
        // Restore the full-screen clip, because the same Graphics is used for drawing after this
        // panel.
        graphics.setClip(0, 0, 176, 204);
    }
    
    /**
     * Every icon is a 25 by 13 frame from iconImages[7], clipped to the given rectangle.
     */
    private void drawIcon(final Graphics graphics, final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final int n7) {
        GameMidlet.drawClippedFrame(graphics, this.iconImages[7], n, n2, 25, 13, n3, n4, n5, n6, n7);
    }
    
    /**
     * Three layers are drawn in order: a shadow offset by 2 pixels, a track n3 * 2 wide, and a
     * fill n4 * 2 wide. Both widths are doubled, so n4 equal to n3 fills the track exactly.
     */
    private void drawBar(final Graphics graphics, final int n, final int n2, final int n3, final int n4) {
        graphics.setColor(5524807);
        graphics.fillRoundRect(n + 2, n2 + 2, n3 * 2, 3, 5, 5);
        graphics.setColor(6909348);
        graphics.fillRoundRect(n, n2, n3 * 2, 3, 5, 5);
        graphics.setColor(15592359);
        graphics.fillRoundRect(n, n2, n4 * 2, 3, 5, 5);
    }
    
    /**
     * b picks the text block. Case 0 is a yes/no prompt, and the other cases draw a two-line stat
     * description. Any other value draws nothing, but the color is still set.
     */
    void drawDescription(final Graphics graphics, final byte b) {
        graphics.setColor(16777215);
        switch (b) {
            case 0: {
                graphics.drawString("是\u5426使用", 67, 94, 0);
                graphics.drawString("是", 75, 120, 0);
                graphics.drawString("否", 75, 150, 0);
                break;
            }
            case 1: {
                graphics.drawString("属性说明", 67, 94, 0);
                graphics.drawString("人物攻击能", 64, 115, 0);
                graphics.drawString("力值", 64, 130, 0);
                break;
            }
            // Same text as case 1, plus an empty fourth line.
            case 36: {
                graphics.drawString("属性说明", 67, 94, 0);
                graphics.drawString("人物攻击能", 64, 115, 0);
                graphics.drawString("力值", 64, 130, 0);
                graphics.drawString("", 64, 145, 0);
                break;
            }
            case 37: {
                graphics.drawString("属性说明", 67, 94, 0);
                graphics.drawString("人物防御能", 64, 115, 0);
                graphics.drawString("力值", 64, 130, 0);
                break;
            }
            case 38: {
                graphics.drawString("属性说明", 67, 94, 0);
                graphics.drawString("人物命中能", 64, 115, 0);
                graphics.drawString("力值", 64, 130, 0);
                break;
            }
            case 39: {
                graphics.drawString("属性说明", 67, 94, 0);
                graphics.drawString("人物躲闪能", 64, 115, 0);
                graphics.drawString("力值", 64, 130, 0);
                break;
            }
            case 40: {
                graphics.drawString("属性说明", 67, 94, 0);
                graphics.drawString("人物必杀能", 64, 115, 0);
                graphics.drawString("力值", 64, 130, 0);
                break;
            }
            case 41: {
                graphics.drawString("属性说明", 67, 94, 0);
                graphics.drawString("人物速度能", 64, 115, 0);
                graphics.drawString("力值", 64, 130, 0);
                break;
            }
            case 42: {
                graphics.drawString("属性说明", 67, 94, 0);
                graphics.drawString("人物移动能", 64, 115, 0);
                graphics.drawString("力值", 64, 130, 0);
                break;
            }
        }
    }
    
    void drawCursor(final Graphics graphics) {
        // The cursor alternates images every 6 frames over a 12-frame cycle.
        if (BattleMap.animFrame % 12 > 5) {
            // The -1 test must come first, so that units is never indexed with -1 when no unit is
            // active.
            if (BattleMap.activeUnit == -1 || BattleMap.units[BattleMap.activeUnit].actionState != 5 || BattleMap.units[BattleMap.activeUnit].actionStep != 0) {
                // Images 4 and 5 replace 0 and 1 only while the active unit is in actionState 5 at
                // actionStep 0.
                graphics.drawImage(this.iconImages[0], BattleMap.cursorX2 + BattleMap.cursorOffsetX, this.mapSize + BattleMap.cursorOffsetY, 0);
            }
            else {
                graphics.drawImage(this.iconImages[4], BattleMap.cursorX2 + BattleMap.cursorOffsetX, this.mapSize + BattleMap.cursorOffsetY, 0);
            }
        }
        else if (BattleMap.activeUnit == -1 || BattleMap.units[BattleMap.activeUnit].actionState != 5 || BattleMap.units[BattleMap.activeUnit].actionStep != 0) {
            graphics.drawImage(this.iconImages[1], BattleMap.cursorX2 + BattleMap.cursorOffsetX, this.mapSize + BattleMap.cursorOffsetY, 0);
        }
        else {
            graphics.drawImage(this.iconImages[5], BattleMap.cursorX2 + BattleMap.cursorOffsetX, this.mapSize + BattleMap.cursorOffsetY, 0);
        }
    }
    
    private void drawTurnBanner(final Graphics graphics) {
        if (BattleMap.turnCounter % 2 == 0) {
            // Even counters are the player's turns and odd ones the enemy's, and each pair makes
            // one round: counters 0 and 1 show round 1, counters 4 and 5 show round 3.
            if (this.drawSlidingBanner(graphics, 0, 62, 176, "我方第  " + (BattleMap.turnCounter / 2 + 1) + "  回合", true)) {
                // musicOn is cleared only when drawSlidingBanner reports true.
                this.musicOn = false;
            }
        }
        else if (this.drawSlidingBanner(graphics, 0, 62, 176, "敌方第  " + (BattleMap.turnCounter / 2 + 1) + "  回合", false)) {
            this.musicOn = false;
        }
    }
    
    void drawLevelUp(final Graphics graphics, final byte b, final byte b2) {
        // Icons form two columns at x 34 and 97, with rows 15 pixels apart. Each number is drawn 2
        // pixels below its icon.
        GameMidlet.drawPanel(graphics, 23, 28, 130, 105, MainMenu.panelStyle, true);
        this.drawIcon(graphics, 34, 68, 0, 0, 0, 176, 204);
        this.drawIcon(graphics, 34, 83, 1, 0, 0, 176, 204);
        this.drawIcon(graphics, 34, 98, 3, 0, 0, 176, 204);
        this.drawIcon(graphics, 34, 113, 6, 0, 0, 176, 204);
        this.drawIcon(graphics, 97, 68, 2, 0, 0, 176, 204);
        this.drawIcon(graphics, 97, 83, 4, 0, 0, 176, 204);
        this.drawIcon(graphics, 97, 98, 5, 0, 0, 176, 204);
        this.drawIcon(graphics, 97, 113, 7, 0, 0, 176, 204);
        graphics.setColor(16777215);
        final GameCanvas game = this.game;
        graphics.drawString("等级", (176 - GameCanvas.font.stringWidth("等级")) / 2 - 8, 32, 0);
        graphics.setColor(16777215);
        final GameCanvas game2 = this.game;
        graphics.drawString("升级！", (176 - GameCanvas.font.stringWidth("升级！")) / 2 + 5, 51, 0);
        GameMidlet.drawClippedNumber(graphics, this.iconImages[6], 66, 70, BattleMap.units[b].maxHp, 0, 0, 176, 204);
        GameMidlet.drawClippedNumber(graphics, this.iconImages[6], 66, 85, BattleMap.units[b].strength, 0, 0, 176, 204);
        GameMidlet.drawClippedNumber(graphics, this.iconImages[6], 66, 100, BattleMap.units[b].skill, 0, 0, 176, 204);
        GameMidlet.drawClippedNumber(graphics, this.iconImages[6], 66, 115, BattleMap.units[b].speed, 0, 0, 176, 204);
        GameMidlet.drawClippedNumber(graphics, this.iconImages[6], 129, 70, BattleMap.units[b].magic, 0, 0, 176, 204);
        GameMidlet.drawClippedNumber(graphics, this.iconImages[6], 129, 85, BattleMap.units[b].defense, 0, 0, 176, 204);
        GameMidlet.drawClippedNumber(graphics, this.iconImages[6], 129, 100, BattleMap.units[b].luck, 0, 0, 176, 204);
        GameMidlet.drawClippedNumber(graphics, this.iconImages[6], 129, 115, BattleMap.units[b].constitution, 0, 0, 176, 204);
        final Image image = this.iconImages[6];
        final GameCanvas game3 = this.game;
        final int n = (176 - GameCanvas.font.stringWidth("等级")) / 2;
        final GameCanvas game4 = this.game;
        // The title above is shifted 8 pixels left of centre, but this x starts from the unshifted
        // centre. That leaves a 16-pixel gap after the title text.
        GameMidlet.drawClippedNumber(graphics, image, n + GameCanvas.font.stringWidth("等级") + 8, 34, BattleMap.units[b].level, 0, 0, 176, 204);
        // Stat gains are drawn only once b2 passes 10, and only for gains above zero. Rows follow
        // the stat numbers above: num is maxHp, num2 strength, cursorCol2 skill, dragX speed, and
        // equipmentSlot5 to equipmentSlot8 are magic, defense, luck and constitution.
        if (b2 > 10) {
            // The gain icons move 2 pixels up and down every 4 frames. The gain numbers below stay
            // at a fixed height.
            if (BattleMap.animFrame % 8 > 3) {
                if (this.num > 0) {
                    this.drawHudIcon(graphics, 72, 70, 20);
                }
                if (this.num2 > 0) {
                    this.drawHudIcon(graphics, 72, 85, 20);
                }
                if (this.cursorCol2 > 0) {
                    this.drawHudIcon(graphics, 72, 100, 20);
                }
                if (this.dragX > 0) {
                    this.drawHudIcon(graphics, 72, 115, 20);
                }
                if (this.equipmentSlot5 > 0) {
                    this.drawHudIcon(graphics, 135, 70, 20);
                }
                if (this.equipmentSlot6 > 0) {
                    this.drawHudIcon(graphics, 135, 85, 20);
                }
                if (this.equipmentSlot7 > 0) {
                    this.drawHudIcon(graphics, 135, 100, 20);
                }
                if (this.equipmentSlot8 > 0) {
                    this.drawHudIcon(graphics, 135, 115, 20);
                }
            }
            else {
                if (this.num > 0) {
                    this.drawHudIcon(graphics, 72, 68, 20);
                }
                if (this.num2 > 0) {
                    this.drawHudIcon(graphics, 72, 83, 20);
                }
                if (this.cursorCol2 > 0) {
                    this.drawHudIcon(graphics, 72, 98, 20);
                }
                if (this.dragX > 0) {
                    this.drawHudIcon(graphics, 72, 113, 20);
                }
                if (this.equipmentSlot5 > 0) {
                    this.drawHudIcon(graphics, 135, 68, 20);
                }
                if (this.equipmentSlot6 > 0) {
                    this.drawHudIcon(graphics, 135, 83, 20);
                }
                if (this.equipmentSlot7 > 0) {
                    this.drawHudIcon(graphics, 135, 98, 20);
                }
                if (this.equipmentSlot8 > 0) {
                    this.drawHudIcon(graphics, 135, 113, 20);
                }
            }
            if (this.num > 0) {
                GameMidlet.drawClippedNumber(graphics, this.iconImages[6], 82, 70, this.num, 0, 0, 176, 204);
            }
            if (this.num2 > 0) {
                GameMidlet.drawClippedNumber(graphics, this.iconImages[6], 82, 85, this.num2, 0, 0, 176, 204);
            }
            if (this.cursorCol2 > 0) {
                GameMidlet.drawClippedNumber(graphics, this.iconImages[6], 82, 100, this.cursorCol2, 0, 0, 176, 204);
            }
            if (this.dragX > 0) {
                GameMidlet.drawClippedNumber(graphics, this.iconImages[6], 82, 115, this.dragX, 0, 0, 176, 204);
            }
            if (this.equipmentSlot5 > 0) {
                GameMidlet.drawClippedNumber(graphics, this.iconImages[6], 145, 70, this.equipmentSlot5, 0, 0, 176, 204);
            }
            if (this.equipmentSlot6 > 0) {
                GameMidlet.drawClippedNumber(graphics, this.iconImages[6], 145, 85, this.equipmentSlot6, 0, 0, 176, 204);
            }
            if (this.equipmentSlot7 > 0) {
                GameMidlet.drawClippedNumber(graphics, this.iconImages[6], 145, 100, this.equipmentSlot7, 0, 0, 176, 204);
            }
            if (this.equipmentSlot8 > 0) {
                GameMidlet.drawClippedNumber(graphics, this.iconImages[6], 145, 115, this.equipmentSlot8, 0, 0, 176, 204);
            }
        }
    }
    
    void drawExpBar(final Graphics graphics, final byte b) {
        final int n = 30 + GameCanvas.charHeight;
        // The panel is n = 30 + charHeight pixels tall and placed at (176 - n) / 2. With
        // charHeight 16, n is 46 and the top is at 65. It is 118 wide starting at x 29, leaving 29
        // pixels on each side of a 176-pixel screen.
        GameMidlet.drawPanel(graphics, 29, (176 - n) / 2, 118, n, MainMenu.panelStyle, true);
        graphics.setColor(16250772);
        final GameCanvas game = this.game;
        graphics.drawString("经验", (118 - GameCanvas.font.stringWidth("经验")) / 2 + 29, (176 - n) / 2 + 9, 0);
        graphics.setColor(5253120);
        graphics.fillRoundRect(37, (176 - n) / 2 + 18 + GameCanvas.charWidth, 100, 7, 4, 6);
        graphics.setColor(16760371);
        // The fill is exp pixels wide over a 100-pixel track, so exp 100 fills the track. It sits
        // 1 pixel inside the track at the top and bottom.
        graphics.fillRoundRect(37, (176 - n) / 2 + 19 + GameCanvas.charWidth, BattleMap.units[b].exp, 5, 4, 6);
    }
}
