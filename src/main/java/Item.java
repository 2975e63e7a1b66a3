/**
 * One weapon or item, loaded from the table below by id. Id 0 is the empty item, 1..21 are
 * weapons (1-6 swords/axes, 7-12 bows, 13-18 tomes, 19-21 staves), 22..30 are consumables sold in
 * the shop and 31..33 are gems that can only be sold. kind is filled in by ItemSlot.assign.
 */
public class Item {

    public byte id;
    public String name;
    public String description;
    public int price;
    // weapon values; power, accuracy and critical are shown on the weapon page
    public byte power;
    public byte accuracy;
    public byte critical;
    public byte speedModifier;
    public byte healPower;
    // consumable values; the caps (below 30, maxHp below 80) are applied by the callers
    public byte hpRestore;
    public byte strengthBonus;
    public byte maxHpBonus;
    public byte magicBonus;
    public byte skillBonus;
    public byte speedBonus;
    public byte defenseBonus;
    public byte luckBonus;
    // 0 = empty slot or the equipped weapon (slot 0), 1 = can be equipped/used, 2 = weapon the
    // owner's job cannot use
    public byte kind;

    private static final String[] NAMES = {
        "",
        "铁剑", "铁斧", "钢剑", "钢斧", "银剑", "宝剑",
        "短弓", "长弓", "铁弓", "钢弓", "银弓", "强弓",
        "火之书", "雷之书", "风之书", "冰之书", "光之书", "暗之书",
        "木杖", "治疗杖", "圣杖",
        "药草", "伤药", "生命果", "力量果", "魔力果", "技术果", "速度果", "防御果", "幸运果",
        "赤色宝玉", "青色宝玉", "白色宝玉"
    };

    private static final int[] PRICES = {
        0,
        500, 700, 1200, 1600, 2500, 4000,
        500, 700, 1200, 1600, 2500, 4000,
        600, 800, 1300, 1700, 2600, 4200,
        400, 1000, 3000,
        50, 200, 1500, 1500, 1500, 1500, 1500, 1500, 1500,
        1000, 2000, 4000
    };

    // power, accuracy, critical, speedModifier, healPower, hpRestore,
    // strength, maxHp, magic, skill, speed, defense, luck
    private static final byte[][] DATA = {
        { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
        // 1-6 swords and axes
        { 5, 80, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
        { 6, 82, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
        { 8, 84, 5, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
        { 9, 86, 5, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
        { 11, 88, 10, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
        { 13, 90, 15, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
        // 7-12 bows
        { 4, 82, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
        { 5, 84, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
        { 7, 86, 5, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
        { 8, 88, 5, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
        { 10, 90, 10, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
        { 12, 92, 15, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
        // 13-18 tomes
        { 4, 80, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
        { 5, 82, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
        { 7, 84, 5, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
        { 8, 86, 5, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
        { 10, 88, 10, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
        { 12, 90, 15, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
        // 19-21 staves
        { 0, 0, 0, 0, 5, 0, 0, 0, 0, 0, 0, 0, 0 },
        { 0, 0, 0, 0, 10, 0, 0, 0, 0, 0, 0, 0, 0 },
        { 0, 0, 0, 0, 15, 0, 0, 0, 0, 0, 0, 0, 0 },
        // 22-23 potions, 24-30 permanent stat boosters
        { 0, 0, 0, 0, 0, 10, 0, 0, 0, 0, 0, 0, 0 },
        { 0, 0, 0, 0, 0, 25, 0, 0, 0, 0, 0, 0, 0 },
        { 0, 0, 0, 0, 0, 0, 0, 5, 0, 0, 0, 0, 0 },
        { 0, 0, 0, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0 },
        { 0, 0, 0, 0, 0, 0, 0, 0, 2, 0, 0, 0, 0 },
        { 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 0, 0, 0 },
        { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 0, 0 },
        { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 0 },
        { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2 },
        // 31-33 gems, sell value only
        { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
        { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
        { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }
    };

    // An id outside 0..33 (e.g. a damaged save) loads the empty item.
    Item(byte itemId) {
        if (itemId < 0 || itemId >= NAMES.length) {
            itemId = 0;
        }
        id = itemId;
        name = NAMES[itemId];
        price = PRICES[itemId];
        byte[] d = DATA[itemId];
        power = d[0];
        accuracy = d[1];
        critical = d[2];
        speedModifier = d[3];
        healPower = d[4];
        hpRestore = d[5];
        strengthBonus = d[6];
        maxHpBonus = d[7];
        magicBonus = d[8];
        skillBonus = d[9];
        speedBonus = d[10];
        defenseBonus = d[11];
        luckBonus = d[12];
        description = describe();
    }

    // One plain line built from the values above.
    private String describe() {
        if (id == 0) {
            return "无武器或道具";
        }
        if (id <= 6) {
            return "剑斧类武器,攻击+" + power + ".";
        }
        if (id <= 12) {
            return "弓类武器,攻击+" + power + ".";
        }
        if (id <= 18) {
            return "魔法书,攻击+" + power + ".";
        }
        if (id <= 21) {
            return "治疗杖,治疗+" + healPower + ".";
        }
        if (hpRestore > 0) {
            return "回复生命" + hpRestore + ".";
        }
        if (maxHpBonus > 0) {
            return "生命上限永久+" + maxHpBonus + ".";
        }
        if (strengthBonus > 0) {
            return "力量永久+" + strengthBonus + ".";
        }
        if (magicBonus > 0) {
            return "魔力永久+" + magicBonus + ".";
        }
        if (skillBonus > 0) {
            return "技术永久+" + skillBonus + ".";
        }
        if (speedBonus > 0) {
            return "速度永久+" + speedBonus + ".";
        }
        if (defenseBonus > 0) {
            return "防御永久+" + defenseBonus + ".";
        }
        if (luckBonus > 0) {
            return "幸运永久+" + luckBonus + ".";
        }
        return "宝石,不能使用,可以卖钱.";
    }
}
