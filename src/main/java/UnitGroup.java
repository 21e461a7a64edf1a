/**
 * The element type of BattleScreen's `groups` field, which nothing fills: the running script's
 * records are the Controller array `actors`.
 */
public class UnitGroup {
}
