/**
 * One unit on the battle map (43 are created, 0..9 player side, 10..42 enemies). Fields are
 * written directly by BattleMap and RecordStoreManager; weaponSlots[0] is the equipped weapon.
 */
public class Unit {

    // job 0..14; magic jobs are 2, 5, 10, 13 and job 6 is the healer
    public byte job;
    // tileRow is the 1st index of unitMap, tileCol the 2nd; targetTileRow/targetTileCol the fight partner's tile
    public byte tileRow;
    public byte tileCol;
    public byte targetTileRow;
    public byte targetTileCol;

    // stats
    public byte hp;
    public byte maxHp;
    public byte strength;
    public byte magic;
    public byte skill;
    public byte speed;
    public byte luck;
    public byte defense;
    public byte resistance;
    public byte move;
    public byte level;
    public byte exp;
    public byte attackRange;
    public byte maxMp;

    // identity and graphics
    public byte characterId;
    public String name = "";
    public byte appearance;
    public byte frame;
    public byte facing;
    public byte stepCount;
    public byte armor;
    public byte power;
    public boolean selected;
    public byte team;
    public byte status;
    public byte statusTurns;
    public byte acted;

    // state machine and animation counters
    public byte phase;
    public byte action;
    public byte combatState = -1; // -1 while the unit is not in an exchange
    public byte animStep;
    public byte effectFrame;
    public byte walkDownStep;
    public byte walkRightStep;
    public byte walkUpStep;
    public byte walkLeftStep;
    public int walkOffsetY;
    public int walkOffsetX;
    public boolean hasTarget;
    public boolean moved;

    // combat replay values (attack is the per-strike damage budget, not strength)
    public byte outcome;
    public byte attack;
    public byte initiative;
    public byte reach;
    public byte hitRate;
    public byte skillRate;

    // growth rates in percent, set by setJob
    public byte hpGrowth;
    public byte attackGrowth;
    public byte defenseGrowth;
    public byte magicGrowth;
    public byte resistanceGrowth;
    public byte speedGrowth;
    public byte skillGrowth;
    public byte luckGrowth;

    // weapon ids 1..21 and item ids 22..33, five slots each
    public ItemSlot[] weaponSlots;
    public ItemSlot[] itemSlots;

    public Unit() {
        weaponSlots = new ItemSlot[5];
        itemSlots = new ItemSlot[5];
        for (byte k = 0; k < 5; k++) {
            weaponSlots[k] = new ItemSlot((byte) -1, k, (byte) 0);
            itemSlots[k] = new ItemSlot((byte) -1, k, (byte) 0);
        }
    }

    // Stores the job and sets the growth rates of its group.
    public void setJob(byte job) {
        this.job = job;
        switch (job) {
            case 1: case 7: case 9: case 14:
                // archers
                setGrowths(55, 35, 25, 5, 40, 55, 35);
                break;
            case 2: case 5: case 10: case 13:
                // mages
                setGrowths(45, 5, 15, 55, 35, 40, 30);
                break;
            case 6:
                // healer
                setGrowths(45, 5, 15, 50, 40, 30, 50);
                break;
            default:
                // 0, 3, 4, 8, 11, 12: melee
                setGrowths(70, 50, 40, 5, 35, 30, 30);
                break;
        }
        resistanceGrowth = 0;
    }

    private void setGrowths(int hpG, int attackG, int defenseG, int magicG,
            int speedG, int skillG, int luckG) {
        hpGrowth = (byte) hpG;
        attackGrowth = (byte) attackG;
        defenseGrowth = (byte) defenseG;
        magicGrowth = (byte) magicG;
        speedGrowth = (byte) speedG;
        skillGrowth = (byte) skillG;
        luckGrowth = (byte) luckG;
    }

    public int levelScore() {
        return level;
    }

    public int healPower() {
        return magic + level / 2 + weaponSlots[0].item.healPower;
    }

    // attack power: strength (magic for jobs 2, 5, 10, 13) plus the equipped weapon's power
    public int getAttackPower() {
        if (job == 2 || job == 5 || job == 10 || job == 13) {
            return magic + weaponSlots[0].item.power;
        }
        return strength + weaponSlots[0].item.power;
    }

    // defence
    public int getDefense() {
        return defense;
    }

    // magic defence
    public int getMagicDefense() {
        return magic;
    }

    // hit rate: weapon accuracy plus skill
    public int getHitRate() {
        return weaponSlots[0].item.accuracy + skill;
    }

    // critical rate: the equipped weapon's critical
    public int getCriticalRate() {
        return weaponSlots[0].item.critical;
    }

    // evade: speed
    public int getSpeed() {
        return speed;
    }
}
