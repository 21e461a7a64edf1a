/**
 * A person or object standing on the map (an NPC, a sign, a chest, a monster group), placed by
 * the map's layout. Its id (mapId) is its record number: it indexes BattleScreen.loadedSprites
 * (its script slot) and the static tables below, which outlive the map, so a script can hide or
 * move a record while its map is not loaded. `side` is 1, so no hero-only rule of MapObject
 * applies to it.
 */
public class Block extends MapObject {
	/** Shown on its map, by record; script events 2, 3 and 23 switch it. */
	public static boolean active[];

	/** Stops the party while shown, by record. */
	public static boolean blocking[];

	/**
	 * A place set by script event 25, by record: {map, tileX, tileY}, map -1 for none. The
	 * record stands there, facing facing[record], whenever that map is loaded.
	 */
	public static short anchors[][];

	public static byte facing[];

	/** The monster records a monster group (team 1) fights with, by record. */
	public static short blockTiles[][];

	/** By kind: the kind turns about on its own while idle. */
	public static boolean passable[] = { false, true, true, true };

	/** 1: switched on and off together by script event 23. */
	public byte category;

	/** 0: idles whenever it is shown; 1: only while its switch is on, and rests while off. */
	public byte mode;

	public byte kind;

	/** 1: a monster group whose drops the drop list shows. */
	public byte team;

	/** The action of the mission marker (animation 393) shown over it; -1 none. */
	public byte effect = -1;

	/** Ticks until it next turns; 0 holds it still, as after being talked to. */
	public short timer;

	/** Turns left in this idle spell. */
	public byte count;

	/** The layout's idle period and number of turns, restored while it rests. */
	public short idleTicks;

	public byte idleTurns;

	private int markerFrame;

	static {
		int n = GameData.gameArgs[7] > 0 ? GameData.gameArgs[7] : 1;
		active = new boolean[n];
		blocking = new boolean[n];
		anchors = new short[n][3];
		facing = new byte[n];
		blockTiles = new short[n][];
		for (int i = 0; i < n; i++) {
			active[i] = true;
			blocking[i] = true;
			anchors[i][0] = -1;
			blockTiles[i] = new short[0];
		}
	}

	public Block() {
		this.side = 1;
		setSpeed((byte) 4, true);
	}

	/** Stands it on a tile facing dir, at rest with its idle spell armed. */
	public void placeAt(short tileX, short tileY, byte dir) {
		setTile(tileX, tileY);
		setDirection(dir);
		setState((byte) 0, true);
		recharge();
	}

	/** The scripts' name for setState. */
	public void startAnimation(byte state, boolean store) {
		setState(state, store);
	}

	/** True while it is shown on the map. */
	public boolean isShown() {
		return (this.mapId < 0) || (this.mapId >= active.length) || active[this.mapId];
	}

	/** One idle tick: after `timer` ticks it turns a quarter clockwise, `count` times. */
	public void fire() {
		this.timer--;
		if (this.timer <= 0) {
			setDirection((byte) ((this.direction + 1) % 4));
			setAnimation((byte) -1, (byte) -1);
			this.count--;
			this.timer = (this.count > 0) ? this.idleTicks : 0;
		}
	}

	/** Re-arms the idle spell while it rests, so it starts over when shown again. */
	public void recharge() {
		this.timer = this.idleTicks;
		this.count = this.idleTurns;
	}

	/**
	 * Draws it at its place (its animation's anchor is the tile's bottom centre), then what
	 * stands over it. A script hold (scriptTimer) runs down once per finished cycle; with
	 * repeatMode set the last frame is held instead of starting over.
	 */
	public void drawBack() {
		if (!isShown() || !this.isVisible) {
			return;
		}
		int next = SoundPlayer.sounds.drawAnim(this.posX - Camera.cameraX + 8, this.posY - Camera.cameraY + 16,
				this.spriteId, this.frameSet, this.frameTicks, this.frameVariant == 1);
		if (next == 0) {
			if (this.scriptTimer > 0) {
				this.scriptTimer--;
			}
			if (this.repeatMode != 0) {
				next = this.frameTicks;
			}
		}
		this.frameTicks = next;
		drawFront();
	}

	/** Draws only what stands over it: the emote balloon and the mission marker. */
	public void drawFront() {
		if (!isShown()) {
			return;
		}
		checkCollision(this.routeId);
		if (this.effect >= 0) {
			this.markerFrame = SoundPlayer.sounds.drawAnim(this.posX - Camera.cameraX + 8,
					this.posY - Camera.cameraY - 8, 393, this.effect, this.markerFrame, false);
		}
	}
}
