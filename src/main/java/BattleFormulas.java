/**
 * The battle's numbers: hit, critical and evasion rolls, damage and healing amounts, rewards and
 * level-ups. Everything reads the effective stats on MapObject (attack, defense, magic, resist,
 * agility, luck), so heroes and enemies go through the same rules.
 */
public class BattleFormulas {

    /**
     * Critical chance in percent: 5 plus a quarter of luck, at most 50. A luck of 20 gives 10
     * percent.
     */
    public static boolean rollCritical(MapObject attacker) {
        int chance = Math.min(50, 5 + attacker.luck / 4);
        return Renderer.randomInt(0, 99) < chance;
    }

    /**
     * Evasion chance in percent: 3 plus a fifth of agility, at most 40. A hidden unit (slot 4)
     * dodges twice as often, since that status is meant to keep it out of harm's way.
     */
    public static boolean rollEvade(MapObject target) {
        int chance = 3 + target.agility / 5;
        if (target.slots[4][0] == 1) {
            chance *= 2;
        }
        return Renderer.randomInt(0, 99) < Math.min(40, chance);
    }

    /**
     * Formula 0: twice the attack less the defense, spread by up to 10 percent either way. A
     * critical adds half again; a defending target (isAnimating keeps the defend pose) takes half.
     * Attack 30 against defense 20 gives about 40. The result is at least 1.
     */
    public static int physicalDamage(MapObject attacker, MapObject target, boolean critical) {
        int value = attacker.attack * 2 - target.defense;
        return finish(value, target, critical);
    }

    /**
     * Formula 1: the physical amount scaled by power percent, so power 150 hits half again as
     * hard as a plain attack.
     */
    public static int scaledDamage(MapObject attacker, MapObject target, short power, boolean critical) {
        int value = (attacker.attack * 2 - target.defense) * power / 100;
        return finish(value, target, critical);
    }

    /**
     * Formula 2: power percent of the target's maxHp, at least 1; 25 against maxHp 400 gives 100.
     * It ignores stats, so it works the same on strong and weak targets.
     */
    public static int percentOf(MapObject target, short power) {
        return Math.max(1, target.maxHp * power / 100);
    }

    /**
     * Formula 3: power plus twice the magic less the resist, spread by up to 10 percent. Healing
     * moves use it too, so power carries most of the amount.
     */
    public static int magicDamage(MapObject attacker, MapObject target, short power, boolean critical) {
        int value = power + attacker.magic * 2 - target.resist;
        int spread = Math.max(1, value / 10);
        value += Renderer.randomInt(-spread, spread);
        if (critical) {
            value += value / 2;
        }
        return Math.max(1, value);
    }

    private static int finish(int value, MapObject target, boolean critical) {
        int spread = Math.max(1, value / 10);
        value += Renderer.randomInt(-spread, spread);
        if (critical) {
            value += value / 2;
        }
        if (target.isAnimating) {
            value /= 2;
        }
        return Math.max(1, value);
    }

    /**
     * Gold won: the sum of every enemy's gold value. The heroes are passed so that a party can be
     * rewarded by its size; each living hero beyond the first adds a tenth.
     */
    public static int totalReward(Camera[] heroes, Actor[] enemies) {
        int gold = 0;
        for (int i = 0; i < enemies.length; i++) {
            gold += enemies[i].goldValue;
        }
        int living = 0;
        for (int i = 0; i < heroes.length; i++) {
            if (heroes[i].isSolid) {
                living++;
            }
        }
        if (living > 1) {
            gold += gold * (living - 1) / 10;
        }
        return gold;
    }

    /**
     * Experience per living hero: the enemies' total experience shared among the living heroes,
     * at least 1. Three enemies worth 30 each and two living heroes give 45 each.
     */
    public static int calcPartySteps(Actor[] enemies, int livingHeroes) {
        int exp = 0;
        for (int i = 0; i < enemies.length; i++) {
            exp += enemies[i].expValue;
        }
        return Math.max(1, exp / Math.max(1, livingHeroes));
    }

    /**
     * Total experience a hero needs to stand at level: 20 * (level - 1) * level, so level 2 needs
     * 40, level 3 needs 120 and level 10 needs 1800.
     */
    public static int expToReach(int level) {
        return 20 * (level - 1) * level;
    }

    /**
     * Level-ups the hero's experience now pays for, without raising the level itself: Battle
     * shows one level screen per owed level and calls levelUp for each. It stops at the level cap
     * (GameData.levelThreshold[22]).
     */
    public static int expForLevel(Camera hero) {
        int owed = 0;
        while (hero.level + owed < GameData.levelThreshold[22]
                && hero.experience >= expToReach(hero.level + owed + 1)) {
            owed++;
        }
        return owed;
    }

    /**
     * Per-turn damage of a slot-2 (poison) status: value percent of the unit's maxHp, at least 1.
     * A value of 10 on maxHp 300 takes 30 each turn.
     */
    public static int applyLevelGain(short value, MapObject unit) {
        return Math.max(1, unit.maxHp * value / 100);
    }
}
