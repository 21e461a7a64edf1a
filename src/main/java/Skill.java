/**
 * One move step of a SkillGroup: the effect animations it plays, whom it hurts or helps, and how
 * the acting unit walks to it. Records come from /bin/skill.bin in GameScreen2.readSkill, in this
 * field order: command, hasCounter, primaryEffect, effectKind, secondaryEffect, targetScope,
 * resultPhase, primaryPlacement. The id is the record's position in the file.
 */
public class Skill {
    public short id;
    /**
     * Where the acting unit walks before the move: 0 stays home, 1 next to the target, 2 the field
     * centre (320,210), 3 the centre column at the target's row.
     */
    public byte command;
    /** True when the move has a primary (caster-side) effect that plays before the hit. */
    public boolean hasCounter;
    /** Caster-side effect animation id, /s/<id>.otr. */
    public short primaryEffect;
    /** 0 hostile (subtracts hp, hurt pose), 1 support (adds hp, capped at maxHp). */
    public byte effectKind;
    /** Target-side effect animation id; its hit frames apply the damage. */
    public short secondaryEffect;
    /** 0 one target, 1 or 2 several; 2 also draws the secondary effect once for the whole side. */
    public byte targetScope;
    /** Screen effect on a hit: 1 to 3 flash, 4 corner overlay, 7 shake. */
    public byte resultPhase;
    /** 2 draws the primary effect once at the middle slot of the acting side. */
    public byte primaryPlacement;
}
