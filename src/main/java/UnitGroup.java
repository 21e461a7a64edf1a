/**
 * The element type of BattleScreen's `groups` field, which nothing fills: the running script's
 * records are the ScriptEvent array `actors`.
 */
public class UnitGroup {
}
