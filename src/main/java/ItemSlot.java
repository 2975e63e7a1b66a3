/**
 * One weapon or item slot. owner is the job of the unit holding the slot, or -1 for shop and
 * storage slots. item is never null; an empty slot holds the item with id 0.
 */
public class ItemSlot {

    public Item item;

    public ItemSlot(byte owner, byte index, byte itemId) {
        assign(owner, index, itemId);
    }

    /**
     * Loads the item with this id and works out its kind for the owner's job:
     * 0 = empty, or the weapon in slot 0 (already equipped: cannot be equipped again or stored),
     * 1 = can be equipped/used/stored, 2 = a weapon this job cannot use (shown grey).
     * Shop and storage slots (job -1) give 1 for every non-empty entry.
     */
    public void assign(byte ownerJob, byte index, byte itemId) {
        item = new Item(itemId);
        if (item.id == 0) {
            item.kind = 0;
        } else if (item.id <= 21 && ownerJob >= 0) {
            if (!canUse(ownerJob, item.id)) {
                item.kind = 2;
            } else if (index == 0) {
                item.kind = 0;
            } else {
                item.kind = 1;
            }
        } else {
            item.kind = 1;
        }
    }

    public void clear() {
        item = new Item((byte) 0);
    }

    // Weapon groups by job: swords/axes 1-6, bows 7-12, tomes 13-18, staves 19-21.
    private static boolean canUse(byte job, byte weaponId) {
        switch (job) {
            case 1: case 7: case 9: case 14:
                return weaponId >= 7 && weaponId <= 12;
            case 2: case 5: case 10: case 13:
                return weaponId >= 13 && weaponId <= 18;
            case 6:
                return weaponId >= 19 && weaponId <= 21;
            default:
                // 0, 3, 4, 8, 11, 12
                return weaponId >= 1 && weaponId <= 6;
        }
    }
}
