/**
 * The script slot of one map record (a person or object), kept in BattleScreen.loadedSprites by
 * record id for the whole game: which mission the record is tied to, and which script runs when
 * the party talks to it while no mission is tied. Missions tie and untie records (assign) and
 * change their scripts when they finish (change).
 */
public class Slot {
	/** The record's own id. */
	public short id;

	/** The map the record stands on; -1 until its layout or a mission names it. */
	public short mapId = -1;

	/** The mission tied to the record, or -1. */
	public short mission = -1;

	/** The record's script: id and file number of /bin/event<file>.bin; -1 none. */
	public short command = -1;

	public byte argument = -1;

	/** The record's state while a mission is tied (its marker action), -1 none. */
	public byte state = -1;

	/** A mission changed the script, so the layout's script no longer applies. */
	public boolean changed;

	public Slot(short id) {
		this.id = id;
	}

	/** Ties the record to a mission in a state, or unties it with mission -1. */
	public void assign(short rec, short map, short mission, byte state) {
		this.id = rec;
		this.mapId = map;
		this.mission = mission;
		this.state = state;
	}

	/** A finished mission gives the record script `value` (same file) and a new state. */
	public void change(short rec, short map, short value, byte state) {
		this.id = rec;
		this.mapId = map;
		this.command = value;
		this.state = state;
		this.changed = true;
	}

	/** The layout's script, taken until a mission changes it. */
	public void init(short command, byte argument) {
		if (!this.changed) {
			this.command = command;
			this.argument = argument;
		}
	}

	/** The tied mission, or -1. */
	public short getPlayerIndex() {
		return this.mission;
	}

	/** The script id. */
	public short getCommand() {
		return this.command;
	}

	/** The script file number. */
	public byte getArgument() {
		return this.argument;
	}
}
