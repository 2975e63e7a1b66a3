/**
 * Battle screen. The unit table and the stage selector are static, so every instance of this
 * screen shares one set of units and one current stage.
 */
public class BattleMap implements Screen {
    public static int HighLightSize;
    public static byte level;
    public static byte ExpMove;
    /**
     * Unit table shared by all stages. initStage only writes indices 0–4 and 10–41, so the array
     * must hold at least 42 entries or stages 2 and 4 throw ArrayIndexOutOfBoundsException.
     * Indices 5–9 are never set here.
     */
    public static Unit[] sprites;
    boolean show;
    public static int totalCol;
    /**
     * Chooses which case of initStage runs. Only 0–7 place units; any other value leaves the table
     * exactly as it was.
     */
    public static byte MoveStep;
    String text = "";
    public static String DialogText = "";

    // Places and equips the units of the stage selected by MoveStep.
    private void initStage(byte n, byte difficulty) {
        // The switch has no default. A MoveStep outside 0–7 configures nothing, and the previous
        // stage's units stay in place. Each case only overwrites the indices it names, so higher
        // indices keep whatever an earlier stage left in them.
        switch (MoveStep) {
            case 0: {
                // Stage 0 is the only case that builds units 0–2 with configureSprite. Later
                // stages pass them to initSprite instead of rebuilding them, so whatever this
                // stage gives them carries forward.
                this.configureSprite(sprites, 0, 0, 0, 25, 7, 8, 4, 6, 9, 7, 5, 0, 1, "\u6cd5\u6069", 0, 0, 4, -1, 0, 0, 3, 1, 1, 0);
                // Each equip or item assignment passes the unit's own profile. It is placed after
                // the configureSprite call for that index; keep that order when adding units.
                sprites[0].equipSlots[0].assign(sprites[0].profile, (byte)0, (byte)1);
                sprites[0].itemSlots[0].assign(sprites[0].profile, (byte)0, (byte)22);
                sprites[0].itemSlots[1].assign(sprites[0].profile, (byte)1, (byte)22);
                this.configureSprite(sprites, 1, 0, 0, 30, 7, 4, 0, 5, 3, 8, 4, 0, 1, "\u739b\u65af\u5361", 1, 3, 0, -1, 0, 0, 0, 1, 1, 3);
                sprites[1].equipSlots[0].assign(sprites[1].profile, (byte)0, (byte)1);
                sprites[1].itemSlots[0].assign(sprites[1].profile, (byte)0, (byte)22);
                sprites[1].itemSlots[1].assign(sprites[1].profile, (byte)1, (byte)22);
                this.configureSprite(sprites, 2, 0, 0, 22, 5, 11, 3, 9, 1, 5, 6, 0, 2, "\u8d1d\u745e\u5a1c", 2, 2, 0, -1, 0, 0, 1, 2, 1, 2);
                // For this unit the item slots are filled before the equipment slot. The slots are
                // separate arrays indexed 0 and 1, and the other party members fill them in the
                // opposite order.
                sprites[2].itemSlots[0].assign(sprites[2].profile, (byte)0, (byte)22);
                sprites[2].itemSlots[1].assign(sprites[2].profile, (byte)1, (byte)22);
                sprites[2].equipSlots[0].assign(sprites[2].profile, (byte)0, (byte)7);
                this.configureSprite(sprites, 10, 0, 0, 25, 5, 4, 0, 5, 0, 4, 5, 0, 1, "\u5c71\u8d3c", 6, 24, 1, -1, 0, 0, 8, 1, 1, 10);
                // In stage 0 each enemy gets updateActorFrame right after its configureSprite,
                // instead of in a loop at the end. Party units 0–2 get no updateActorFrame call in
                // any case here.
                this.updateActorFrame((byte)10);
                this.configureSprite(sprites, 11, 0, 0, 25, 5, 4, 0, 5, 0, 4, 5, 0, 1, "\u5c71\u8d3c", 6, 24, 1, -1, 0, 0, 8, 1, 1, 10);
                this.updateActorFrame((byte)11);
                this.configureSprite(sprites, 12, 0, 0, 25, 5, 4, 0, 5, 0, 4, 5, 0, 1, "\u5c71\u8d3c", 6, 24, 1, -1, 0, 0, 8, 1, 1, 10);
                this.updateActorFrame((byte)12);
                // Units 13 and 17 use a different argument row from the other basic enemies of
                // this stage (10–12, 14–16, 18–20 share one row). Enemies run from 10 to 21, 12
                // units in all.
                this.configureSprite(sprites, 13, 0, 0, 20, 4, 7, 3, 8, 1, 3, 6, 0, 2, "\u5c71\u8d3c", 6, 22, 1, -1, 0, 0, 9, 2, 1, 11);
                this.updateActorFrame((byte)13);
                this.configureSprite(sprites, 14, 0, 0, 25, 5, 4, 0, 5, 0, 4, 5, 0, 1, "\u5c71\u8d3c", 6, 24, 1, -1, 0, 0, 8, 1, 1, 10);
                this.updateActorFrame((byte)14);
                this.configureSprite(sprites, 15, 0, 0, 25, 5, 4, 0, 5, 0, 4, 5, 0, 1, "\u5c71\u8d3c", 6, 24, 1, -1, 0, 0, 8, 1, 1, 10);
                this.updateActorFrame((byte)15);
                this.configureSprite(sprites, 16, 0, 0, 25, 5, 4, 0, 5, 0, 4, 5, 0, 1, "\u5c71\u8d3c", 6, 24, 1, -1, 0, 0, 8, 1, 1, 10);
                this.updateActorFrame((byte)16);
                this.configureSprite(sprites, 17, 0, 0, 20, 4, 7, 3, 8, 1, 3, 6, 0, 2, "\u5c71\u8d3c", 6, 22, 1, -1, 0, 0, 9, 2, 1, 11);
                this.updateActorFrame((byte)17);
                this.configureSprite(sprites, 18, 0, 0, 25, 5, 4, 0, 5, 0, 4, 5, 0, 1, "\u5c71\u8d3c", 6, 24, 1, -1, 0, 0, 8, 1, 1, 10);
                this.updateActorFrame((byte)18);
                this.configureSprite(sprites, 19, 0, 0, 25, 5, 4, 0, 5, 0, 4, 5, 0, 1, "\u5c71\u8d3c", 6, 24, 1, -1, 0, 0, 8, 1, 1, 10);
                this.updateActorFrame((byte)19);
                this.configureSprite(sprites, 20, 0, 0, 25, 5, 4, 0, 5, 0, 4, 5, 0, 1, "\u5c71\u8d3c", 6, 24, 1, -1, 0, 0, 8, 1, 1, 10);
                this.updateActorFrame((byte)20);
                // Last enemy of stage 0. It is the only enemy in this stage given equipment.
                this.configureSprite(sprites, 21, 0, 0, 35, 10, 9, 0, 6, 0, 5, 5, 0, 1, "\u5c71\u8d3c\u5934", 5, 25, 1, -1, 0, 0, 8, 1, 5, 13);
                sprites[21].equipSlots[0].assign(sprites[21].profile, (byte)0, (byte)2);
                break;
            }
            case 1: {
                // From stage 1 on, existing party members are passed to initSprite rather than
                // configured again, so the setup from earlier stages is kept.
                this.initSprite(0, 0, 0);
                this.initSprite(1, 0, 0);
                this.initSprite(2, 0, 0);
                // Units 3 and 4 are configured here for the first time and are equipped right
                // after. From stage 2 on they are handled like 0–2.
                this.configureSprite(sprites, 3, 0, 0, 22, 2, 1, 5, 5, 8, 5, 5, 0, 1, "\u7ef4\u62c9", 3, 1, 0, -1, 0, 0, 6, 1, 1, 1);
                sprites[3].itemSlots[0].assign(sprites[3].profile, (byte)0, (byte)22);
                sprites[3].equipSlots[0].assign(sprites[3].profile, (byte)0, (byte)19);
                this.configureSprite(sprites, 4, 0, 0, 25, 2, 3, 8, 7, 4, 6, 6, 0, 2, "\u585e\u65af", 4, 4, 0, -1, 0, 0, 2, 2, 1, 4);
                sprites[4].equipSlots[0].assign(sprites[4].profile, (byte)0, (byte)13);
                sprites[4].itemSlots[0].assign(sprites[4].profile, (byte)0, (byte)22);
                // Sets current to maximum for the three returning units only. It follows
                // initSprite so this value is what those calls leave behind. Units 3 and 4 were
                // just configured and are not reset here.
                sprites[0].current = sprites[0].maximum;
                sprites[1].current = sprites[1].maximum;
                sprites[2].current = sprites[2].maximum;
                // The highest index, 31, is configured first. The update loop below must still
                // cover it, so its bound stays 31.
                this.configureSprite(sprites, 31, 0, 0, 40, 15, 12, 3, 6, 4, 9, 5, 0, 1, "\u5c71\u8d3c\u5934", 7, 22, 1, -1, 0, 0, 11, 1, 10, 11);
                this.configureSprite(sprites, 26, 0, 0, 28, 8, 4, 0, 5, 3, 5, 5, 0, 1, "\u5c71\u8d3c", 6, 24, 1, -1, 0, 0, 8, 1, 3, 10);
                this.configureSprite(sprites, 27, 0, 0, 28, 8, 4, 0, 5, 3, 5, 5, 0, 1, "\u5c71\u8d3c", 6, 24, 1, -1, 0, 0, 8, 1, 3, 10);
                this.configureSprite(sprites, 28, 0, 0, 34, 9, 5, 1, 5, 3, 5, 5, 0, 1, "\u5c71\u8d3c", 6, 24, 1, -1, 0, 0, 8, 1, 5, 10);
                this.configureSprite(sprites, 29, 0, 0, 25, 6, 9, 3, 7, 1, 4, 6, 0, 2, "\u5c71\u8d3c", 6, 18, 1, -1, 0, 0, 9, 2, 3, 5);
                this.configureSprite(sprites, 30, 0, 0, 25, 6, 9, 3, 7, 1, 4, 6, 0, 2, "\u5c71\u8d3c", 6, 18, 1, -1, 0, 0, 9, 2, 3, 5);
                this.configureSprite(sprites, 22, 0, 0, 28, 8, 4, 0, 5, 3, 4, 5, 0, 1, "\u5c71\u8d3c", 6, 24, 1, -1, 0, 0, 8, 1, 3, 10);
                this.configureSprite(sprites, 23, 0, 0, 34, 9, 5, 0, 5, 3, 5, 5, 0, 1, "\u5c71\u8d3c", 6, 24, 1, -1, 0, 0, 8, 1, 5, 10);
                this.configureSprite(sprites, 24, 0, 0, 25, 6, 9, 3, 7, 1, 4, 6, 0, 2, "\u5c71\u8d3c", 6, 18, 1, -1, 0, 0, 9, 2, 3, 5);
                this.configureSprite(sprites, 25, 0, 0, 25, 6, 9, 3, 7, 1, 4, 6, 0, 2, "\u5c71\u8d3c", 6, 18, 1, -1, 0, 0, 9, 2, 3, 5);
                this.configureSprite(sprites, 19, 0, 0, 28, 8, 4, 0, 5, 3, 5, 5, 0, 1, "\u5c71\u8d3c", 6, 24, 1, -1, 0, 0, 8, 1, 3, 10);
                this.configureSprite(sprites, 18, 0, 0, 34, 9, 5, 1, 5, 3, 5, 5, 0, 1, "\u5c71\u8d3c", 6, 24, 1, -1, 0, 0, 8, 1, 5, 10);
                this.configureSprite(sprites, 21, 0, 0, 25, 6, 9, 3, 7, 1, 4, 6, 0, 2, "\u5c71\u8d3c", 6, 18, 1, -1, 0, 0, 9, 2, 3, 5);
                this.configureSprite(sprites, 20, 0, 0, 28, 8, 4, 0, 5, 3, 5, 5, 0, 1, "\u5c71\u8d3c", 6, 24, 1, -1, 0, 0, 8, 1, 3, 10);
                this.configureSprite(sprites, 14, 0, 0, 28, 8, 4, 0, 5, 3, 5, 5, 0, 1, "\u5c71\u8d3c", 6, 24, 1, -1, 0, 0, 8, 1, 3, 10);
                this.configureSprite(sprites, 15, 0, 0, 28, 8, 4, 0, 5, 3, 5, 5, 0, 1, "\u5c71\u8d3c", 6, 24, 1, -1, 0, 0, 8, 1, 3, 10);
                this.configureSprite(sprites, 16, 0, 0, 34, 9, 5, 0, 5, 3, 5, 5, 0, 1, "\u5c71\u8d3c", 6, 24, 1, -1, 0, 0, 8, 1, 5, 10);
                this.configureSprite(sprites, 17, 0, 0, 25, 6, 9, 3, 7, 1, 4, 6, 0, 2, "\u5c71\u8d3c", 6, 18, 1, -1, 0, 0, 9, 2, 3, 5);
                this.configureSprite(sprites, 10, 0, 0, 28, 8, 4, 0, 5, 3, 5, 5, 0, 1, "\u5c71\u8d3c", 6, 24, 1, -1, 0, 0, 8, 1, 3, 10);
                this.configureSprite(sprites, 11, 0, 0, 28, 8, 4, 0, 5, 3, 5, 5, 0, 1, "\u5c71\u8d3c", 6, 24, 1, -1, 0, 0, 8, 1, 3, 10);
                this.configureSprite(sprites, 12, 0, 0, 34, 8, 4, 0, 5, 3, 5, 5, 0, 1, "\u5c71\u8d3c", 6, 24, 1, -1, 0, 0, 8, 1, 5, 10);
                this.configureSprite(sprites, 13, 0, 0, 25, 6, 9, 3, 7, 1, 4, 6, 0, 2, "\u5c71\u8d3c", 6, 18, 1, -1, 0, 0, 9, 2, 3, 5);
                // Runs only after every enemy slot is configured, because the calls above set
                // indices out of order (31 first, then 26–30, 22–25 and so on). The bound matches
                // the highest index used: 10..31 is 22 units. The counter is a byte, so a bound of
                // 127 or more could never be exceeded and the loop would not end.
                for (byte i = 10; i <= 31; ++i) {
                    this.updateActorFrame(i);
                }
                // Equipment for this stage's enemies is assigned after the update loop, and only
                // to indices 26–31. The other enemies get no equipSlots assignment in this stage.
                sprites[31].equipSlots[0].assign(sprites[31].profile, (byte)0, (byte)2);
                sprites[30].equipSlots[0].assign(sprites[30].profile, (byte)0, (byte)8);
                sprites[29].equipSlots[0].assign(sprites[29].profile, (byte)0, (byte)8);
                sprites[28].equipSlots[0].assign(sprites[28].profile, (byte)0, (byte)2);
                sprites[27].equipSlots[0].assign(sprites[27].profile, (byte)0, (byte)2);
                sprites[26].equipSlots[0].assign(sprites[26].profile, (byte)0, (byte)2);
                break;
            }
            case 2: {
                this.initSprite(0, 0, 0);
                this.initSprite(1, 0, 0);
                this.initSprite(2, 0, 0);
                this.initSprite(3, 0, 0);
                this.initSprite(4, 0, 0);
                // From stage 2 on, all five party units 0–4 have current set to maximum after
                // their initSprite calls.
                sprites[0].current = sprites[0].maximum;
                sprites[1].current = sprites[1].maximum;
                sprites[2].current = sprites[2].maximum;
                sprites[3].current = sprites[3].maximum;
                sprites[4].current = sprites[4].maximum;
                // Enemies take indices 10–41 here, 32 units. Index 41 is the highest slot any
                // stage uses.
                this.configureSprite(sprites, 10, 0, 0, 35, 10, 7, 2, 6, 4, 6, 5, 0, 1, "\u58eb\u5175", 9, 20, 1, -1, 0, 0, 8, 1, 8, 7);
                this.configureSprite(sprites, 11, 0, 0, 35, 10, 7, 2, 6, 4, 6, 5, 0, 1, "\u58eb\u5175", 9, 20, 1, -1, 0, 0, 8, 1, 8, 7);
                this.configureSprite(sprites, 12, 0, 0, 35, 10, 7, 2, 6, 4, 6, 5, 0, 1, "\u58eb\u5175", 9, 20, 1, -1, 0, 0, 8, 1, 8, 7);
                this.configureSprite(sprites, 13, 0, 0, 35, 10, 7, 2, 6, 4, 6, 5, 0, 1, "\u58eb\u5175", 9, 20, 1, -1, 0, 0, 8, 1, 8, 7);
                this.configureSprite(sprites, 14, 0, 0, 30, 8, 12, 4, 9, 2, 5, 6, 0, 2, "\u58eb\u5175", 9, 18, 1, -1, 0, 0, 9, 2, 8, 5);
                this.configureSprite(sprites, 15, 0, 0, 30, 8, 12, 4, 9, 2, 5, 6, 0, 2, "\u58eb\u5175", 9, 18, 1, -1, 0, 0, 9, 2, 8, 5);
                this.configureSprite(sprites, 16, 0, 0, 35, 10, 7, 2, 6, 4, 6, 5, 0, 1, "\u58eb\u5175", 9, 20, 1, -1, 0, 0, 8, 1, 8, 7);
                this.configureSprite(sprites, 17, 0, 0, 35, 10, 7, 2, 6, 4, 6, 5, 0, 1, "\u58eb\u5175", 9, 20, 1, -1, 0, 0, 8, 1, 8, 7);
                this.configureSprite(sprites, 18, 0, 0, 30, 8, 12, 4, 9, 2, 5, 6, 0, 2, "\u58eb\u5175", 9, 18, 1, -1, 0, 0, 9, 2, 8, 5);
                this.configureSprite(sprites, 19, 0, 0, 30, 8, 12, 4, 9, 2, 5, 6, 0, 2, "\u58eb\u5175", 9, 18, 1, -1, 0, 0, 9, 2, 8, 5);
                this.configureSprite(sprites, 20, 0, 0, 35, 10, 7, 2, 6, 4, 6, 5, 0, 1, "\u58eb\u5175", 9, 20, 1, -1, 0, 0, 8, 1, 8, 7);
                this.configureSprite(sprites, 21, 0, 0, 35, 10, 7, 2, 6, 4, 6, 5, 0, 1, "\u58eb\u5175", 9, 20, 1, -1, 0, 0, 8, 1, 8, 7);
                this.configureSprite(sprites, 22, 0, 0, 30, 8, 12, 4, 9, 2, 5, 6, 0, 2, "\u58eb\u5175", 9, 18, 1, -1, 0, 0, 9, 2, 8, 5);
                this.configureSprite(sprites, 23, 0, 0, 30, 8, 12, 4, 9, 2, 5, 6, 0, 2, "\u58eb\u5175", 9, 18, 1, -1, 0, 0, 9, 2, 8, 5);
                this.configureSprite(sprites, 24, 0, 0, 35, 10, 7, 2, 6, 4, 6, 5, 0, 1, "\u58eb\u5175", 9, 20, 1, -1, 0, 0, 8, 1, 8, 7);
                this.configureSprite(sprites, 25, 0, 0, 35, 10, 7, 2, 6, 4, 6, 5, 0, 1, "\u58eb\u5175", 9, 20, 1, -1, 0, 0, 8, 1, 8, 7);
                this.configureSprite(sprites, 26, 0, 0, 30, 8, 12, 4, 9, 2, 5, 6, 0, 2, "\u58eb\u5175", 9, 18, 1, -1, 0, 0, 9, 2, 8, 5);
                this.configureSprite(sprites, 27, 0, 0, 30, 8, 12, 4, 9, 2, 5, 6, 0, 2, "\u58eb\u5175", 9, 18, 1, -1, 0, 0, 9, 2, 8, 5);
                this.configureSprite(sprites, 28, 0, 0, 35, 10, 7, 2, 6, 4, 6, 5, 0, 1, "\u58eb\u5175", 9, 20, 1, -1, 0, 0, 8, 1, 8, 7);
                this.configureSprite(sprites, 29, 0, 0, 35, 10, 7, 2, 6, 4, 6, 5, 0, 1, "\u58eb\u5175", 9, 20, 1, -1, 0, 0, 8, 1, 8, 7);
                this.configureSprite(sprites, 30, 0, 0, 30, 8, 12, 4, 9, 2, 5, 6, 0, 2, "\u58eb\u5175", 9, 18, 1, -1, 0, 0, 9, 2, 8, 5);
                this.configureSprite(sprites, 31, 0, 0, 30, 8, 12, 4, 9, 2, 5, 6, 0, 2, "\u58eb\u5175", 9, 18, 1, -1, 0, 0, 9, 2, 8, 5);
                this.configureSprite(sprites, 32, 0, 0, 35, 10, 7, 2, 6, 4, 6, 5, 0, 1, "\u58eb\u5175", 9, 20, 1, -1, 0, 0, 8, 1, 8, 7);
                this.configureSprite(sprites, 33, 0, 0, 35, 5, 4, 0, 5, 3, 4, 5, 0, 1, "\u58eb\u5175", 9, 20, 1, -1, 0, 0, 8, 1, 8, 7);
                this.configureSprite(sprites, 34, 0, 0, 30, 8, 12, 4, 9, 2, 5, 6, 0, 2, "\u58eb\u5175", 9, 18, 1, -1, 0, 0, 9, 2, 8, 5);
                this.configureSprite(sprites, 35, 0, 0, 30, 8, 12, 4, 9, 2, 5, 6, 0, 2, "\u58eb\u5175", 9, 18, 1, -1, 0, 0, 9, 2, 8, 5);
                this.configureSprite(sprites, 36, 0, 0, 35, 10, 7, 2, 6, 4, 6, 5, 0, 1, "\u58eb\u5175", 9, 20, 1, -1, 0, 0, 8, 1, 8, 7);
                this.configureSprite(sprites, 37, 0, 0, 35, 10, 7, 2, 6, 4, 6, 5, 0, 1, "\u58eb\u5175", 9, 20, 1, -1, 0, 0, 8, 1, 8, 7);
                this.configureSprite(sprites, 38, 0, 0, 30, 8, 12, 4, 9, 2, 5, 6, 0, 2, "\u58eb\u5175", 9, 18, 1, -1, 0, 0, 9, 2, 8, 5);
                this.configureSprite(sprites, 39, 0, 0, 30, 8, 12, 4, 9, 2, 5, 6, 0, 2, "\u58eb\u5175", 9, 18, 1, -1, 0, 0, 9, 2, 8, 5);
                this.configureSprite(sprites, 40, 0, 0, 40, 13, 9, 2, 6, 4, 7, 5, 0, 1, "\u526f\u5b98", 9, 20, 1, -1, 0, 0, 8, 1, 10, 7);
                this.configureSprite(sprites, 41, 0, 0, 45, 15, 12, 3, 5, 3, 8, 5, 0, 1, "\u5c06\u519b", 8, 21, 5, -1, 0, 0, 11, 1, 15, 8);
                // The bound 41 matches the last configureSprite call above. Adding a unit past 41
                // needs both this bound and the size of the table raised.
                for (byte i = 10; i <= 41; ++i) {
                    this.updateActorFrame(i);
                }
                // Only units 32–41 get equipment in this stage.
                sprites[32].equipSlots[0].assign(sprites[32].profile, (byte)0, (byte)2);
                sprites[33].equipSlots[0].assign(sprites[33].profile, (byte)0, (byte)2);
                sprites[34].equipSlots[0].assign(sprites[34].profile, (byte)0, (byte)8);
                sprites[35].equipSlots[0].assign(sprites[35].profile, (byte)0, (byte)8);
                sprites[36].equipSlots[0].assign(sprites[36].profile, (byte)0, (byte)2);
                sprites[37].equipSlots[0].assign(sprites[37].profile, (byte)0, (byte)2);
                sprites[38].equipSlots[0].assign(sprites[38].profile, (byte)0, (byte)8);
                sprites[39].equipSlots[0].assign(sprites[39].profile, (byte)0, (byte)8);
                sprites[40].equipSlots[0].assign(sprites[40].profile, (byte)0, (byte)2);
                sprites[41].equipSlots[0].assign(sprites[41].profile, (byte)0, (byte)2);
                break;
            }
            case 3: {
                this.initSprite(0, 0, 0);
                this.initSprite(1, 0, 0);
                this.initSprite(2, 0, 0);
                this.initSprite(3, 0, 0);
                this.initSprite(4, 0, 0);
                sprites[0].current = sprites[0].maximum;
                sprites[1].current = sprites[1].maximum;
                sprites[2].current = sprites[2].maximum;
                sprites[3].current = sprites[3].maximum;
                sprites[4].current = sprites[4].maximum;
                // Stage 3 enemies occupy 10–31, 22 units. The update loop bound below must match
                // 31.
                this.configureSprite(sprites, 10, 0, 0, 35, 13, 9, 2, 9, 3, 6, 5, 0, 1, "\u58eb\u5175", 11, 20, 1, -1, 0, 0, 8, 1, 10, 7);
                this.configureSprite(sprites, 11, 0, 0, 35, 13, 9, 1, 9, 3, 6, 5, 0, 1, "\u58eb\u5175", 10, 20, 1, -1, 0, 0, 8, 1, 10, 7);
                this.configureSprite(sprites, 12, 0, 0, 35, 13, 9, 1, 9, 3, 6, 5, 0, 1, "\u58eb\u5175", 10, 20, 1, -1, 0, 0, 8, 1, 10, 7);
                this.configureSprite(sprites, 13, 0, 0, 30, 5, 12, 10, 13, 2, 4, 5, 0, 1, "\u58eb\u5175", 10, 18, 1, -1, 0, 0, 10, 1, 10, 5);
                this.configureSprite(sprites, 14, 0, 0, 30, 10, 13, 3, 15, 1, 4, 6, 0, 2, "\u58eb\u5175", 10, 18, 1, -1, 0, 0, 9, 2, 10, 5);
                this.configureSprite(sprites, 15, 0, 0, 30, 10, 13, 3, 15, 1, 4, 6, 0, 2, "\u58eb\u5175", 10, 18, 1, -1, 0, 0, 9, 2, 10, 5);
                this.configureSprite(sprites, 16, 0, 0, 35, 13, 9, 1, 9, 3, 6, 5, 0, 1, "\u58eb\u5175", 10, 20, 1, -1, 0, 0, 8, 1, 10, 7);
                this.configureSprite(sprites, 17, 0, 0, 35, 13, 9, 1, 9, 3, 6, 5, 0, 1, "\u58eb\u5175", 10, 20, 1, -1, 0, 0, 8, 1, 10, 7);
                this.configureSprite(sprites, 18, 0, 0, 30, 4, 12, 10, 13, 2, 4, 5, 0, 2, "\u58eb\u5175", 10, 18, 1, -1, 0, 0, 10, 2, 10, 5);
                this.configureSprite(sprites, 19, 0, 0, 30, 10, 13, 3, 15, 1, 4, 6, 0, 2, "\u58eb\u5175", 10, 18, 1, -1, 0, 0, 9, 2, 10, 5);
                this.configureSprite(sprites, 20, 0, 0, 35, 13, 9, 1, 9, 3, 6, 5, 0, 1, "\u58eb\u5175", 10, 20, 1, -1, 0, 0, 8, 1, 10, 7);
                this.configureSprite(sprites, 21, 0, 0, 35, 13, 9, 1, 9, 3, 6, 5, 0, 1, "\u58eb\u5175", 10, 20, 1, -1, 0, 0, 8, 1, 10, 7);
                this.configureSprite(sprites, 22, 0, 0, 30, 10, 13, 3, 15, 1, 4, 6, 0, 2, "\u58eb\u5175", 10, 18, 1, -1, 0, 0, 9, 2, 10, 5);
                this.configureSprite(sprites, 23, 0, 0, 30, 10, 13, 3, 15, 1, 4, 6, 0, 2, "\u58eb\u5175", 10, 18, 1, -1, 0, 0, 9, 2, 10, 5);
                this.configureSprite(sprites, 24, 0, 0, 38, 13, 9, 1, 10, 3, 6, 5, 0, 1, "\u58eb\u5175", 10, 20, 1, -1, 0, 0, 8, 1, 10, 7);
                this.configureSprite(sprites, 25, 0, 0, 38, 13, 9, 1, 10, 3, 6, 5, 0, 1, "\u58eb\u5175", 10, 20, 1, -1, 0, 0, 8, 1, 10, 7);
                this.configureSprite(sprites, 26, 0, 0, 32, 10, 13, 3, 15, 1, 4, 6, 0, 2, "\u58eb\u5175", 10, 18, 1, -1, 0, 0, 9, 2, 10, 5);
                this.configureSprite(sprites, 27, 0, 0, 30, 4, 12, 10, 11, 2, 4, 5, 0, 2, "\u58eb\u5175", 10, 18, 1, -1, 0, 0, 10, 2, 10, 5);
                this.configureSprite(sprites, 28, 0, 0, 38, 13, 9, 1, 10, 3, 6, 5, 0, 1, "\u58eb\u5175", 10, 20, 1, -1, 0, 0, 8, 1, 10, 7);
                this.configureSprite(sprites, 29, 0, 0, 38, 13, 9, 1, 10, 3, 6, 5, 0, 1, "\u58eb\u5175", 10, 20, 1, -1, 0, 0, 8, 1, 10, 7);
                this.configureSprite(sprites, 30, 0, 0, 32, 10, 13, 3, 15, 1, 4, 6, 0, 2, "\u58eb\u5175", 10, 18, 1, -1, 0, 0, 9, 2, 10, 5);
                this.configureSprite(sprites, 31, 0, 0, 40, 17, 10, 3, 11, 1, 7, 5, 0, 2, "\u58eb\u5175", 11, 21, 5, -1, 0, 0, 11, 2, 20, 8);
                for (byte i = 10; i <= 31; ++i) {
                    this.updateActorFrame(i);
                }
                // Only five enemies (10, 17, 28, 29, 31) get equipment here. The rest keep
                // whatever equipSlots state they had.
                sprites[10].equipSlots[0].assign(sprites[10].profile, (byte)0, (byte)2);
                sprites[17].equipSlots[0].assign(sprites[17].profile, (byte)0, (byte)3);
                sprites[28].equipSlots[0].assign(sprites[28].profile, (byte)0, (byte)2);
                sprites[29].equipSlots[0].assign(sprites[29].profile, (byte)0, (byte)2);
                sprites[31].equipSlots[0].assign(sprites[31].profile, (byte)0, (byte)4);
                break;
            }
            case 4: {
                this.initSprite(0, 0, 0);
                this.initSprite(1, 0, 0);
                this.initSprite(2, 0, 0);
                this.initSprite(3, 0, 0);
                this.initSprite(4, 0, 0);
                sprites[0].current = sprites[0].maximum;
                sprites[1].current = sprites[1].maximum;
                sprites[2].current = sprites[2].maximum;
                sprites[3].current = sprites[3].maximum;
                sprites[4].current = sprites[4].maximum;
                // Stage 4 fills 10–41 again, 32 units, so it relies on the same minimum table size
                // as stage 2.
                this.configureSprite(sprites, 10, 0, 0, 40, 15, 11, 4, 10, 5, 7, 5, 0, 1, "\u58eb\u5175", 9, 20, 1, -1, 0, 0, 8, 1, 15, 7);
                this.configureSprite(sprites, 11, 0, 0, 40, 15, 11, 4, 10, 5, 7, 5, 0, 1, "\u58eb\u5175", 9, 20, 1, -1, 0, 0, 8, 1, 15, 7);
                this.configureSprite(sprites, 12, 0, 0, 35, 12, 15, 6, 17, 3, 6, 6, 0, 1, "\u58eb\u5175", 9, 20, 1, -1, 0, 0, 9, 2, 15, 7);
                this.configureSprite(sprites, 13, 0, 0, 35, 12, 15, 6, 17, 3, 6, 6, 0, 1, "\u58eb\u5175", 9, 20, 1, -1, 0, 0, 9, 2, 15, 7);
                this.configureSprite(sprites, 14, 0, 0, 33, 7, 11, 12, 15, 4, 5, 5, 0, 2, "\u58eb\u5175", 9, 18, 1, -1, 0, 0, 10, 2, 15, 5);
                this.configureSprite(sprites, 15, 0, 0, 33, 7, 11, 12, 15, 4, 5, 5, 0, 2, "\u58eb\u5175", 9, 18, 1, -1, 0, 0, 9, 2, 15, 5);
                this.configureSprite(sprites, 16, 0, 0, 40, 15, 11, 4, 10, 5, 7, 5, 0, 1, "\u58eb\u5175", 9, 20, 1, -1, 0, 0, 8, 1, 15, 7);
                this.configureSprite(sprites, 17, 0, 0, 40, 15, 11, 4, 10, 5, 7, 5, 0, 1, "\u58eb\u5175", 9, 20, 1, -1, 0, 0, 8, 1, 15, 7);
                this.configureSprite(sprites, 18, 0, 0, 35, 12, 15, 6, 17, 3, 5, 6, 0, 2, "\u58eb\u5175", 9, 18, 1, -1, 0, 0, 9, 2, 15, 5);
                this.configureSprite(sprites, 19, 0, 0, 35, 12, 15, 6, 17, 3, 5, 6, 0, 2, "\u58eb\u5175", 9, 18, 1, -1, 0, 0, 9, 2, 15, 5);
                this.configureSprite(sprites, 20, 0, 0, 40, 15, 11, 4, 10, 5, 7, 5, 0, 1, "\u58eb\u5175", 9, 20, 1, -1, 0, 0, 8, 1, 15, 7);
                this.configureSprite(sprites, 21, 0, 0, 40, 15, 11, 4, 10, 5, 7, 5, 0, 1, "\u58eb\u5175", 9, 20, 1, -1, 0, 0, 8, 1, 15, 7);
                this.configureSprite(sprites, 22, 0, 0, 33, 7, 11, 12, 15, 4, 5, 5, 0, 2, "\u58eb\u5175", 9, 18, 1, -1, 0, 0, 10, 2, 15, 5);
                this.configureSprite(sprites, 23, 0, 0, 35, 12, 15, 6, 17, 3, 5, 6, 0, 2, "\u58eb\u5175", 9, 18, 1, -1, 0, 0, 9, 2, 15, 5);
                this.configureSprite(sprites, 24, 0, 0, 40, 15, 11, 4, 10, 5, 7, 5, 0, 1, "\u58eb\u5175", 9, 20, 1, -1, 0, 0, 8, 1, 15, 7);
                this.configureSprite(sprites, 25, 0, 0, 40, 15, 11, 4, 10, 5, 7, 5, 0, 1, "\u58eb\u5175", 9, 20, 1, -1, 0, 0, 8, 1, 15, 7);
                this.configureSprite(sprites, 26, 0, 0, 35, 12, 15, 6, 17, 3, 5, 6, 0, 2, "\u58eb\u5175", 9, 20, 1, -1, 0, 0, 9, 2, 15, 5);
                this.configureSprite(sprites, 27, 0, 0, 35, 12, 15, 6, 17, 3, 5, 6, 0, 2, "\u58eb\u5175", 9, 20, 1, -1, 0, 0, 9, 2, 15, 5);
                this.configureSprite(sprites, 28, 0, 0, 40, 15, 11, 4, 10, 5, 7, 5, 0, 1, "\u58eb\u5175", 9, 20, 1, -1, 0, 0, 8, 1, 15, 7);
                this.configureSprite(sprites, 29, 0, 0, 40, 15, 11, 4, 10, 5, 7, 5, 0, 1, "\u58eb\u5175", 9, 20, 1, -1, 0, 0, 8, 1, 15, 7);
                this.configureSprite(sprites, 30, 0, 0, 35, 12, 15, 6, 17, 3, 5, 6, 0, 2, "\u58eb\u5175", 9, 20, 1, -1, 0, 0, 9, 2, 15, 5);
                this.configureSprite(sprites, 31, 0, 0, 35, 12, 15, 6, 17, 3, 5, 6, 0, 2, "\u58eb\u5175", 9, 20, 1, -1, 0, 0, 9, 2, 15, 5);
                this.configureSprite(sprites, 32, 0, 0, 40, 15, 11, 4, 10, 5, 7, 5, 0, 1, "\u58eb\u5175", 9, 20, 1, -1, 0, 0, 8, 1, 15, 7);
                this.configureSprite(sprites, 33, 0, 0, 40, 15, 11, 4, 10, 5, 7, 5, 0, 1, "\u58eb\u5175", 9, 20, 1, -1, 0, 0, 8, 1, 15, 7);
                this.configureSprite(sprites, 34, 0, 0, 35, 12, 15, 6, 17, 3, 5, 6, 0, 2, "\u58eb\u5175", 9, 18, 1, -1, 0, 0, 9, 2, 15, 5);
                this.configureSprite(sprites, 35, 0, 0, 35, 12, 15, 6, 17, 3, 5, 6, 0, 2, "\u58eb\u5175", 9, 18, 1, -1, 0, 0, 9, 2, 15, 5);
                this.configureSprite(sprites, 36, 0, 0, 40, 15, 11, 4, 10, 5, 7, 5, 0, 1, "\u58eb\u5175", 9, 20, 1, -1, 0, 0, 8, 1, 15, 7);
                this.configureSprite(sprites, 37, 0, 0, 40, 15, 11, 4, 10, 5, 7, 5, 0, 1, "\u58eb\u5175", 9, 20, 1, -1, 0, 0, 8, 1, 15, 7);
                this.configureSprite(sprites, 38, 0, 0, 35, 9, 12, 13, 15, 3, 5, 6, 0, 2, "\u58eb\u5175", 9, 18, 1, -1, 0, 0, 10, 2, 15, 5);
                this.configureSprite(sprites, 39, 0, 0, 35, 9, 12, 13, 15, 3, 5, 6, 0, 2, "\u58eb\u5175", 9, 18, 1, -1, 0, 0, 10, 2, 15, 5);
                this.configureSprite(sprites, 40, 0, 0, 42, 16, 12, 4, 11, 4, 8, 5, 0, 1, "\u526f\u5b98", 9, 20, 1, -1, 0, 0, 8, 1, 18, 7);
                this.configureSprite(sprites, 41, 0, 0, 45, 19, 14, 5, 12, 5, 9, 5, 0, 1, "\u5c06\u519b", 12, 21, 5, -1, 0, 0, 11, 1, 20, 8);
                for (byte i = 10; i <= 41; ++i) {
                    this.updateActorFrame(i);
                }
                // Equipment goes only to 12, 13, 26, 27 and 38–41. The assignments follow the
                // update loop.
                sprites[12].equipSlots[0].assign(sprites[12].profile, (byte)0, (byte)8);
                sprites[13].equipSlots[0].assign(sprites[13].profile, (byte)0, (byte)8);
                sprites[26].equipSlots[0].assign(sprites[26].profile, (byte)0, (byte)8);
                sprites[27].equipSlots[0].assign(sprites[27].profile, (byte)0, (byte)8);
                sprites[38].equipSlots[0].assign(sprites[38].profile, (byte)0, (byte)14);
                sprites[39].equipSlots[0].assign(sprites[39].profile, (byte)0, (byte)14);
                sprites[40].equipSlots[0].assign(sprites[40].profile, (byte)0, (byte)2);
                sprites[41].equipSlots[0].assign(sprites[41].profile, (byte)0, (byte)2);
                break;
            }
            case 5: {
                this.initSprite(0, 0, 0);
                this.initSprite(1, 0, 0);
                this.initSprite(2, 0, 0);
                this.initSprite(3, 0, 0);
                this.initSprite(4, 0, 0);
                sprites[0].current = sprites[0].maximum;
                sprites[1].current = sprites[1].maximum;
                sprites[2].current = sprites[2].maximum;
                sprites[3].current = sprites[3].maximum;
                sprites[4].current = sprites[4].maximum;
                // Stage 5 fills 10–35, 26 units. Indices 36–41 are not touched here.
                this.configureSprite(sprites, 10, 0, 0, 45, 17, 15, 6, 12, 5, 8, 5, 0, 1, "\u58eb\u5175", 9, 20, 1, -1, 0, 0, 8, 1, 18, 7);
                this.configureSprite(sprites, 11, 0, 0, 45, 17, 15, 6, 12, 5, 8, 5, 0, 1, "\u58eb\u5175", 9, 20, 1, -1, 0, 0, 8, 1, 18, 7);
                this.configureSprite(sprites, 12, 0, 0, 45, 17, 15, 6, 12, 5, 8, 5, 0, 1, "\u58eb\u5175", 9, 20, 1, -1, 0, 0, 8, 1, 18, 7);
                this.configureSprite(sprites, 13, 0, 0, 45, 17, 15, 6, 12, 5, 8, 5, 0, 1, "\u58eb\u5175", 9, 20, 1, -1, 0, 0, 8, 1, 18, 7);
                this.configureSprite(sprites, 14, 0, 0, 40, 13, 16, 7, 19, 4, 7, 6, 0, 2, "\u58eb\u5175", 9, 18, 1, -1, 0, 0, 9, 2, 18, 5);
                this.configureSprite(sprites, 15, 0, 0, 40, 13, 16, 7, 19, 4, 7, 6, 0, 2, "\u58eb\u5175", 9, 18, 1, -1, 0, 0, 9, 2, 18, 5);
                this.configureSprite(sprites, 16, 0, 0, 45, 17, 15, 6, 12, 5, 8, 5, 0, 1, "\u58eb\u5175", 9, 20, 1, -1, 0, 0, 8, 1, 18, 7);
                this.configureSprite(sprites, 17, 0, 0, 45, 17, 15, 6, 12, 5, 8, 5, 0, 1, "\u58eb\u5175", 9, 20, 1, -1, 0, 0, 8, 1, 18, 7);
                this.configureSprite(sprites, 18, 0, 0, 40, 9, 14, 13, 16, 7, 6, 5, 0, 2, "\u58eb\u5175", 9, 18, 1, -1, 0, 0, 10, 2, 18, 5);
                this.configureSprite(sprites, 19, 0, 0, 40, 9, 14, 13, 16, 7, 6, 5, 0, 2, "\u58eb\u5175", 9, 18, 1, -1, 0, 0, 10, 2, 18, 5);
                this.configureSprite(sprites, 20, 0, 0, 45, 17, 15, 6, 12, 5, 8, 5, 0, 1, "\u58eb\u5175", 9, 20, 1, -1, 0, 0, 8, 1, 18, 7);
                this.configureSprite(sprites, 21, 0, 0, 45, 17, 15, 6, 12, 5, 8, 5, 0, 1, "\u58eb\u5175", 9, 20, 1, -1, 0, 0, 8, 1, 18, 7);
                this.configureSprite(sprites, 22, 0, 0, 40, 13, 16, 7, 19, 4, 7, 6, 0, 2, "\u58eb\u5175", 9, 18, 1, -1, 0, 0, 9, 2, 18, 5);
                this.configureSprite(sprites, 23, 0, 0, 40, 13, 16, 7, 19, 4, 7, 6, 0, 2, "\u58eb\u5175", 9, 18, 1, -1, 0, 0, 9, 2, 18, 5);
                this.configureSprite(sprites, 24, 0, 0, 45, 17, 15, 6, 12, 5, 8, 5, 0, 1, "\u58eb\u5175", 9, 20, 1, -1, 0, 0, 8, 1, 18, 7);
                this.configureSprite(sprites, 25, 0, 0, 45, 17, 15, 6, 12, 5, 8, 5, 0, 1, "\u58eb\u5175", 9, 20, 1, -1, 0, 0, 8, 1, 18, 7);
                this.configureSprite(sprites, 26, 0, 0, 40, 9, 14, 13, 16, 7, 6, 5, 0, 2, "\u58eb\u5175", 9, 18, 1, -1, 0, 0, 10, 2, 18, 5);
                this.configureSprite(sprites, 27, 0, 0, 40, 9, 14, 13, 16, 7, 6, 5, 0, 2, "\u58eb\u5175", 9, 18, 1, -1, 0, 0, 10, 2, 18, 5);
                this.configureSprite(sprites, 28, 0, 0, 45, 17, 15, 6, 12, 5, 8, 5, 0, 1, "\u58eb\u5175", 9, 20, 1, -1, 0, 0, 8, 1, 18, 7);
                this.configureSprite(sprites, 29, 0, 0, 45, 17, 15, 6, 12, 5, 8, 5, 0, 1, "\u58eb\u5175", 9, 20, 1, -1, 0, 0, 8, 1, 18, 7);
                this.configureSprite(sprites, 30, 0, 0, 40, 9, 14, 13, 16, 7, 6, 5, 0, 2, "\u58eb\u5175", 9, 18, 1, -1, 0, 0, 10, 2, 18, 5);
                this.configureSprite(sprites, 31, 0, 0, 40, 9, 14, 13, 16, 7, 6, 5, 0, 2, "\u58eb\u5175", 9, 18, 1, -1, 0, 0, 10, 2, 18, 5);
                this.configureSprite(sprites, 32, 0, 0, 45, 17, 15, 6, 12, 5, 8, 5, 0, 1, "\u58eb\u5175", 9, 20, 1, -1, 0, 0, 8, 1, 18, 7);
                this.configureSprite(sprites, 33, 0, 0, 45, 17, 15, 6, 12, 5, 8, 5, 0, 1, "\u58eb\u5175", 9, 20, 1, -1, 0, 0, 8, 1, 18, 7);
                this.configureSprite(sprites, 34, 0, 0, 48, 18, 17, 7, 11, 5, 9, 5, 0, 2, "\u58eb\u5175", 9, 18, 1, -1, 0, 0, 8, 1, 20, 5);
                this.configureSprite(sprites, 35, 0, 0, 50, 20, 17, 7, 13, 6, 10, 5, 0, 2, "\u5c06\u519b", 12, 21, 5, -1, 0, 0, 11, 1, 20, 8);
                // The bound 35 matches the last configured index. Slots above it keep the state
                // left by earlier stages.
                for (byte i = 10; i <= 35; ++i) {
                    this.updateActorFrame(i);
                }
                // Only the last unit, 35, is equipped in this stage.
                sprites[35].equipSlots[0].assign(sprites[35].profile, (byte)0, (byte)3);
                break;
            }
            case 6: {
                this.initSprite(0, 0, 0);
                this.initSprite(1, 0, 0);
                this.initSprite(2, 0, 0);
                this.initSprite(3, 0, 0);
                this.initSprite(4, 0, 0);
                sprites[0].current = sprites[0].maximum;
                sprites[1].current = sprites[1].maximum;
                sprites[2].current = sprites[2].maximum;
                sprites[3].current = sprites[3].maximum;
                sprites[4].current = sprites[4].maximum;
                // Stage 6 fills 10–39, 30 units. Indices 40 and 41 are not touched.
                this.configureSprite(sprites, 10, 0, 0, 50, 20, 17, 7, 13, 6, 10, 5, 0, 1, "\u58eb\u5175", 13, 20, 1, -1, 0, 0, 8, 1, 20, 7);
                this.configureSprite(sprites, 11, 0, 0, 50, 20, 17, 7, 13, 6, 10, 5, 0, 1, "\u58eb\u5175", 13, 20, 1, -1, 0, 0, 8, 1, 20, 7);
                this.configureSprite(sprites, 12, 0, 0, 50, 20, 17, 7, 13, 6, 10, 5, 0, 1, "\u58eb\u5175", 13, 20, 1, -1, 0, 0, 8, 1, 20, 7);
                this.configureSprite(sprites, 13, 0, 0, 50, 20, 17, 7, 13, 6, 10, 5, 0, 1, "\u58eb\u5175", 13, 20, 1, -1, 0, 0, 8, 1, 20, 7);
                this.configureSprite(sprites, 14, 0, 0, 45, 15, 20, 11, 18, 9, 8, 6, 0, 2, "\u58eb\u5175", 13, 18, 1, -1, 0, 0, 9, 2, 20, 5);
                this.configureSprite(sprites, 15, 0, 0, 45, 15, 20, 11, 18, 9, 8, 6, 0, 2, "\u58eb\u5175", 13, 18, 1, -1, 0, 0, 9, 2, 20, 5);
                this.configureSprite(sprites, 16, 0, 0, 50, 20, 17, 7, 13, 6, 10, 5, 0, 1, "\u58eb\u5175", 13, 20, 1, -1, 0, 0, 8, 1, 20, 7);
                this.configureSprite(sprites, 17, 0, 0, 50, 20, 17, 7, 13, 6, 10, 5, 0, 1, "\u58eb\u5175", 13, 20, 1, -1, 0, 0, 8, 1, 20, 7);
                this.configureSprite(sprites, 18, 0, 0, 45, 9, 18, 17, 21, 5, 7, 5, 0, 2, "\u58eb\u5175", 13, 18, 1, -1, 0, 0, 10, 2, 20, 5);
                this.configureSprite(sprites, 19, 0, 0, 45, 9, 18, 17, 21, 5, 7, 5, 0, 2, "\u58eb\u5175", 13, 18, 1, -1, 0, 0, 10, 2, 20, 5);
                this.configureSprite(sprites, 20, 0, 0, 45, 9, 18, 17, 21, 5, 7, 5, 0, 1, "\u58eb\u5175", 13, 20, 1, -1, 0, 0, 9, 2, 20, 7);
                this.configureSprite(sprites, 21, 0, 0, 50, 20, 17, 7, 13, 6, 10, 5, 0, 1, "\u58eb\u5175", 13, 20, 1, -1, 0, 0, 8, 1, 20, 7);
                this.configureSprite(sprites, 22, 0, 0, 45, 15, 20, 11, 18, 9, 8, 6, 0, 2, "\u58eb\u5175", 13, 18, 1, -1, 0, 0, 9, 2, 20, 5);
                this.configureSprite(sprites, 23, 0, 0, 45, 15, 20, 11, 18, 9, 8, 6, 0, 2, "\u58eb\u5175", 13, 18, 1, -1, 0, 0, 9, 2, 20, 5);
                this.configureSprite(sprites, 24, 0, 0, 50, 20, 17, 7, 13, 6, 10, 5, 0, 1, "\u58eb\u5175", 13, 20, 1, -1, 0, 0, 8, 1, 20, 7);
                this.configureSprite(sprites, 25, 0, 0, 50, 20, 17, 7, 13, 6, 10, 5, 0, 1, "\u58eb\u5175", 13, 20, 1, -1, 0, 0, 8, 1, 20, 7);
                this.configureSprite(sprites, 26, 0, 0, 45, 15, 20, 11, 18, 9, 8, 6, 0, 2, "\u58eb\u5175", 13, 18, 1, -1, 0, 0, 9, 2, 20, 5);
                this.configureSprite(sprites, 27, 0, 0, 45, 12, 20, 11, 18, 9, 8, 6, 0, 2, "\u58eb\u5175", 13, 18, 1, -1, 0, 0, 9, 2, 20, 5);
                this.configureSprite(sprites, 28, 0, 0, 50, 20, 17, 7, 13, 6, 10, 5, 0, 1, "\u58eb\u5175", 13, 20, 1, -1, 0, 0, 8, 1, 20, 7);
                this.configureSprite(sprites, 29, 0, 0, 50, 20, 17, 7, 13, 6, 10, 5, 0, 1, "\u58eb\u5175", 13, 20, 1, -1, 0, 0, 8, 1, 20, 7);
                this.configureSprite(sprites, 30, 0, 0, 45, 15, 20, 11, 18, 9, 8, 6, 0, 2, "\u58eb\u5175", 13, 20, 1, -1, 0, 0, 9, 2, 20, 7);
                this.configureSprite(sprites, 31, 0, 0, 45, 15, 20, 11, 18, 9, 8, 6, 0, 2, "\u58eb\u5175", 13, 20, 1, -1, 0, 0, 9, 2, 20, 7);
                this.configureSprite(sprites, 32, 0, 0, 45, 9, 18, 17, 21, 5, 7, 5, 0, 1, "\u58eb\u5175", 13, 18, 1, -1, 0, 0, 10, 2, 20, 5);
                this.configureSprite(sprites, 33, 0, 0, 45, 9, 18, 17, 21, 5, 7, 5, 0, 1, "\u58eb\u5175", 13, 18, 1, -1, 0, 0, 10, 1, 20, 5);
                this.configureSprite(sprites, 34, 0, 0, 45, 9, 18, 17, 21, 5, 7, 5, 0, 2, "\u58eb\u5175", 13, 18, 1, -1, 0, 0, 10, 2, 20, 5);
                this.configureSprite(sprites, 35, 0, 0, 45, 9, 18, 17, 21, 5, 7, 5, 0, 2, "\u58eb\u5175", 13, 18, 1, -1, 0, 0, 10, 2, 20, 5);
                this.configureSprite(sprites, 36, 0, 0, 50, 20, 17, 7, 13, 6, 10, 5, 0, 1, "\u58eb\u5175", 13, 20, 1, -1, 0, 0, 8, 1, 20, 7);
                this.configureSprite(sprites, 37, 0, 0, 50, 20, 17, 7, 13, 6, 10, 5, 0, 1, "\u58eb\u5175", 13, 20, 1, -1, 0, 0, 8, 1, 20, 7);
                this.configureSprite(sprites, 38, 0, 0, 45, 9, 18, 17, 21, 5, 7, 5, 0, 2, "\u58eb\u5175", 13, 18, 1, -1, 0, 0, 10, 2, 20, 5);
                this.configureSprite(sprites, 39, 0, 0, 55, 22, 19, 12, 18, 12, 13, 5, 0, 2, "\u58eb\u5175", 12, 21, 5, -1, 0, 0, 11, 1, 25, 8);
                // Bound 39 is the last configured index of this stage.
                for (byte i = 10; i <= 39; ++i) {
                    this.updateActorFrame(i);
                }
                // Only unit 39 is equipped in this stage.
                sprites[39].equipSlots[0].assign(sprites[39].profile, (byte)0, (byte)5);
                break;
            }
            case 7: {
                this.initSprite(0, 0, 0);
                this.initSprite(1, 0, 0);
                this.initSprite(2, 0, 0);
                this.initSprite(3, 0, 0);
                this.initSprite(4, 0, 0);
                sprites[0].current = sprites[0].maximum;
                sprites[1].current = sprites[1].maximum;
                sprites[2].current = sprites[2].maximum;
                sprites[3].current = sprites[3].maximum;
                sprites[4].current = sprites[4].maximum;
                // Stage 7 fills enemy slots 10–21 only, 12 units. Unlike the other stages, this
                // case has no updateActorFrame loop.
                this.configureSprite(sprites, 10, 0, 0, 65, 20, 25, 15, 19, 10, 15, 5, 0, 1, "\u58eb\u5175", 13, 20, 1, -1, 0, 0, 8, 1, 25, 7);
                this.configureSprite(sprites, 11, 0, 0, 60, 18, 30, 20, 25, 12, 12, 6, 0, 1, "\u58eb\u5175", 13, 20, 1, -1, 0, 0, 9, 2, 25, 7);
                this.configureSprite(sprites, 12, 0, 0, 65, 20, 25, 15, 19, 10, 15, 5, 0, 1, "\u58eb\u5175", 13, 20, 1, -1, 0, 0, 8, 1, 25, 7);
                this.configureSprite(sprites, 13, 0, 0, 60, 18, 30, 20, 25, 12, 12, 6, 0, 1, "\u58eb\u5175", 13, 20, 1, -1, 0, 0, 9, 2, 25, 7);
                this.configureSprite(sprites, 14, 0, 0, 60, 10, 23, 25, 30, 15, 11, 5, 0, 2, "\u58eb\u5175", 13, 18, 1, -1, 0, 0, 10, 2, 25, 5);
                this.configureSprite(sprites, 15, 0, 0, 60, 10, 23, 25, 30, 15, 11, 5, 0, 2, "\u58eb\u5175", 13, 18, 1, -1, 0, 0, 10, 2, 25, 5);
                this.configureSprite(sprites, 16, 0, 0, 65, 20, 25, 15, 19, 10, 15, 5, 0, 1, "\u58eb\u5175", 13, 20, 1, -1, 0, 0, 8, 1, 25, 7);
                this.configureSprite(sprites, 17, 0, 0, 65, 20, 25, 15, 19, 10, 15, 5, 0, 1, "\u58eb\u5175", 13, 20, 1, -1, 0, 0, 8, 1, 25, 7);
                this.configureSprite(sprites, 18, 0, 0, 60, 10, 23, 25, 30, 15, 11, 5, 0, 2, "\u58eb\u5175", 13, 18, 1, -1, 0, 0, 10, 2, 25, 5);
                this.configureSprite(sprites, 19, 0, 0, 60, 10, 23, 25, 30, 15, 11, 5, 0, 2, "\u58eb\u5175", 13, 18, 1, -1, 0, 0, 9, 2, 25, 5);
                this.configureSprite(sprites, 20, 0, 0, 60, 10, 23, 25, 30, 15, 11, 5, 0, 1, "\u58eb\u5175", 13, 18, 1, -1, 0, 0, 10, 2, 25, 5);
                this.configureSprite(sprites, 21, 0, 0, 70, 25, 30, 20, 25, 20, 20, 5, 0, 1, "\u5361\u585e", 14, 21, 5, -1, 0, 0, 11, 1, 30, 8);
                // Second initSprite call for unit 21. It comes after that unit's configureSprite,
                // and it is the last setup call for this index before equipment is assigned.
                this.initSprite(21, 4, 10);
                // Units 0–4 already went through initSprite with (0, 0) at the top of this case.
                // These calls run later, so their arguments are the last ones applied to the
                // party.
                this.initSprite(0, 15, 10);
                this.initSprite(1, 16, 10);
                this.initSprite(2, 16, 9);
                this.initSprite(3, 17, 10);
                this.initSprite(4, 16, 11);
                // Every enemy of this stage, 10–21, gets an equipSlots assignment. Each one comes
                // after that unit's configureSprite and, for 21, after its second initSprite call.
                sprites[21].equipSlots[0].assign(sprites[21].profile, (byte)0, (byte)6);
                sprites[20].equipSlots[0].assign(sprites[20].profile, (byte)0, (byte)17);
                sprites[19].equipSlots[0].assign(sprites[19].profile, (byte)0, (byte)11);
                sprites[18].equipSlots[0].assign(sprites[18].profile, (byte)0, (byte)16);
                sprites[17].equipSlots[0].assign(sprites[17].profile, (byte)0, (byte)4);
                sprites[16].equipSlots[0].assign(sprites[16].profile, (byte)0, (byte)5);
                sprites[15].equipSlots[0].assign(sprites[15].profile, (byte)0, (byte)15);
                sprites[14].equipSlots[0].assign(sprites[14].profile, (byte)0, (byte)15);
                sprites[13].equipSlots[0].assign(sprites[13].profile, (byte)0, (byte)10);
                sprites[12].equipSlots[0].assign(sprites[12].profile, (byte)0, (byte)4);
                sprites[11].equipSlots[0].assign(sprites[11].profile, (byte)0, (byte)9);
                sprites[10].equipSlots[0].assign(sprites[10].profile, (byte)0, (byte)3);
                break;
            }
        }
    }
}
