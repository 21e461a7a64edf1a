/**
 * Story-wide locks that scripts set.
 */
public class Progress {
	/** While set, the teleport to the special place is refused. */
	public static boolean moveLocked;
}
