/**
 * Constants with equal values, such as the two BYTE_CONST_NINE entries, are independent; changing
 * one leaves the other alone.
 */
public class GameConstants {

    public final static String SCORE_KEY = "SCORE";
    public final static String SOUND_KEY = "SOUND";
    public final static String RECORD_KEY = "GAMERECORD";
    public final static String RECORD1_KEY = "GAMERECORD1";
    public final static String RECORD2_KEY = "GAMERECORD2";
    public final static String RECORD3_KEY = "GAMERECORD3";
    public final static String RECORD4_KEY = "GAMERECORD4";
    public final static String RECORD5_KEY = "GAMERECORD5";

    public final static byte STATE_0 = 0;
    public final static byte STATE_1 = 1;
    public final static byte STATE_2 = 2;
    public final static byte STATE_3 = 3;

    /**
     * Logical screen size the scenes lay out against. The centring of images and the story wrap
     * width (176 - 30 = 146) are computed from these.
     */
    public final static int SCREEN_WIDTH = 176;
    public final static int SCREEN_HEIGHT = 204;
    public final static String HEAL_LABEL = "治疗";
    public final static String ATTACK_LABEL = "攻击";
    public final static String STATUS_LABEL = "状态";
    public final static String ITEM_LABEL = "道具";
    public final static String STANDBY_LABEL = "待机";
    public final static String DEFEND_LABEL = "防御";
    public final static String CRITICAL_LABEL = "必杀";
    public final static String LIFE_LABEL = "生命";
    public final static String EXP_LABEL = "经验";
    public final static String HIT_LABEL = "命中";
    public final static String DODGE_LABEL = "躲闪";
    public final static String MOVE_LABEL = "移动";
    public final static String SPEED_LABEL = "速度";
    public final static String LEVEL_LABEL = "等级";
    public final static String PLAYER_TURN_LABEL = "我方回合";
    public final static String ENEMY_TURN_LABEL = "敌方回合";
    public final static byte BYTE_CONST_TWO = 2;
    public final static byte BYTE_CONST_TWENTY_FOUR = 24;
    public final static byte BYTE_CONST_NINE = 9;
    public final static byte BYTE_CONST_NINE_SECOND = 9;
    public final static byte BYTE_CONST_TWENTY_ONE = 21;
    public final static byte BYTE_CONST_TWENTY_ONE_SECOND = 21;
    public final static byte BYTE_CONST_THREE = 3;
    public final static byte BYTE_CONST_THREE_SECOND = 3;
    public final static byte BYTE_CONST_THREE_THIRD = 3;
    /**
     * Colours are 0xRRGGBB values for Graphics.setColor(int); for example, COLOR_DARK_BLUE 0x2c5a
     * is 0x002C5A, with a red component of zero.
     */
    public final static int COLOR_WHITE = 0xffffff;
    public final static int COLOR_GRAY = 0x8c96a5;
    public final static int COLOR_LIGHT_GRAY = 0xc6cfd6;
    public final static int COLOR_DARK_BLUE = 0x2c5a;
    public final static int COLOR_STEEL_BLUE = 0x255994;
    public final static int COLOR_CRIMSON = 0xe10052;
    public final static int INT_CONST_TWELVE = 12;
    public final static int COLOR_NAVY = 0x0F529E;
    public final static int COLOR_DARK_RED = 0xA01119;
    public final static int COLOR_KHAKI = 0xB0A676;
    public final static int COLOR_CREAM = 0xf8efc7;
    public final static int COLOR_BROWN = 0x4a3a2a;

}
