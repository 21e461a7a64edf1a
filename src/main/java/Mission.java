/**
 * One mission record of /bin/mission.bin (GameScreen2.loadMissions), an element of
 * BattleScreen.frameSets, plus its run-time state (active, counter).
 *
 * A mission becomes active when `threshold` other missions have linked to it. While active, its
 * conditions are checked (by the area rectangles it adds, by talking to its record, or by all
 * checks); once all hold it runs: the party is moved (moveUnit, moveTarget; -1 stays), then its
 * results are applied, a result's script runs, and it finishes.
 */
public class Mission {
	/** The record's index in the file, three times. */
	public short id;

	public short sourceId;

	public short displayId;

	/** 1: shown on the world map as a hint. */
	public byte kind;

	/** 1: active from the start of a new game. */
	public byte autoStart;

	/** 0: its world-map hint is an object marker, otherwise a label. */
	public byte type;

	public byte conditionCount;

	/**
	 * [n][6]: [0] type; type 0: talk to record [2] on map [1]; type 1: stand in the area
	 * [2],[3] (tile x, y) [4],[5] (width, height) of map [1]; type 2: hero [1] at [2],[3];
	 * type 3: inside [1],[2],[3].
	 */
	public short conditions[][];

	/** The record this mission ties (-1 none), its map, and its state while tied (1-based). */
	public short spriteId = -1;

	public short mapId = -1;

	public byte stateValue;

	/** Where the party is moved when it runs (map pair); -1 stays on the current map. */
	public short moveUnit = -1;

	public short moveTarget = -1;

	/** Links needed to become active. */
	public byte threshold = 1;

	/** 1: shown in the mission log (together with enabled). */
	public byte listed = 1;

	public byte enabled = 1;

	/**
	 * How results apply: 0 every row; 1 the row the player picks; 2 every row whose result
	 * condition holds; 3 the last row whose result condition holds.
	 */
	public byte resultMode;

	public byte spawnCount;

	/**
	 * [n][3]: [0] the mission this row links to (-1 none, itself keeps this one active), [1] the
	 * script id and [2] the script file run for it. In mode 1 the rows are the player's choices,
	 * labelled by [0].
	 */
	public short results[][];

	/** The same array as results, under the names BattleScreen's choice panels read (set by loadMissions). */
	public short cells[][], parts[][], entries[][];

	/** [n][3] for modes 2 and 3, one per result: [0] type, [1], [2] its values; null otherwise. */
	public short resultConditions[][];

	public byte markerCount;

	/**
	 * [n][2] layout changes while the mission is active: map [0] is loaded with layout [1]
	 * (MapView.loadNpc).
	 */
	public short markers[][];

	public byte dropCount;

	/** [n][4] script-slot changes when it finishes: map [0], record [1] (-1 none), script [2], state [3]. */
	public short spriteChanges[][];

	/** Run-time: 1 while active. */
	public byte active;

	/** Run-time: links received while inactive. */
	public int counter;
}
