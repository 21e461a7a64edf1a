/**
 * One event record of a running script (/bin/event<n>.bin), built by BattleScreen.parseEvents and
 * run by runEvent once per tick until it is done. Records run in groups: a record whose delay is
 * 0 or more joins the group before it and starts after that many ticks; a negative delay starts
 * a new group.
 */
public class ScriptEvent {
	/** Event type 0..31. */
	public short type;

	/** Ticks to wait before the first run; negative starts a new group. */
	public int delay;

	/** Ticks waited so far. */
	public int counter;

	/** The event may be skipped: skip mode stays on across it. */
	public boolean flag;

	/** The arguments in file order; a walk (type 0) counts its tiles down in args[3]. */
	public int args[];

	/** Working values of events that run over many ticks (camera slides and pans). */
	public int state[] = new int[5];

	/** The first run's set-up is still to do. */
	public boolean firstRun = true;

	public boolean done;
}
