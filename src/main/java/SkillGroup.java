/**
 * A usable skill as the player sees it (its name and description are sprites[2] and sprites[3] at
 * the same index): up to frames.length steps, each naming one Skill move, plus a cost, a target
 * rule and a status applied after the last step. Records come from /bin/skillGroup.bin in
 * GameScreen2.readSkillGroup, in this field order: id, stepCount, targetSide, targetMode, element,
 * frames, mpCost, statusType, statusChance, statusValue, statusTurns.
 */
public class SkillGroup {
    public short id;
    /** Number of rows of frames that the skill actually uses, one move step each. */
    public byte stepCount;
    /** 0 aims at the opponents of the user, any other value at the user's own side. */
    public byte targetSide;
    /** 1 hits every eligible unit of the target side, otherwise one chosen unit. */
    public byte targetMode;
    public byte element;
    /**
     * One row per step: {move id into GameData.moves, power, formula, attacker pose}. The formula
     * is 0 physical, 1 scaled, 2 percent of the target, 3 magic, 99 or 100 the target's maxHp.
     */
    public short[][] frames;
    /** GameScreen2's name for frames; readSkillGroup sets both to the rows it reads. */
    public short[][] levels;
    public short mpCost;
    /** Status applied to the chosen targets after the last step; type 6 means none. */
    public byte statusType;
    /** Percent chance of the status, rolled against 0..99. */
    public byte statusChance;
    public short statusValue;
    public byte statusTurns;
}
