/**
 * A pool of objects handed out by number; a new game empties it and restarts the numbering.
 */
public class SlotPool {
	public static Object slots[];

	/** Objects held. */
	public static int count;

	/** The number the next object gets. */
	public static int nextId;
}
