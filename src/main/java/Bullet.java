/**
 * An effect animation a script puts on the map (events 15 and 24): it plays /s/<spriteId>.otr
 * action animId at a point for `duration` cycles, and the event that owns it (id) ends once the
 * duration has run out.
 */
public class Bullet {
	/** The index of the script record that owns it. */
	public short id;

	/** Map position in pixels. */
	public short x;

	public short y;

	/** The animation id, released when the script's group ends. */
	public short spriteId;

	public byte animId;

	/** Cycles left to play: counted down per finished cycle; -1 plays forever. */
	public short duration;

	/** 1: drawn mirrored. */
	public byte layer;

	/** Cleared when its event is done; a finished effect is no longer drawn. */
	public boolean active;

	private int frame;

	/**
	 * Draws the current frame. Event 15 effects (sorted with the people, atPoint false) stand on
	 * their tile like a person, anchored at its bottom centre; event 24 effects (atPoint true) are
	 * drawn at their point, the tile's centre.
	 */
	public void draw(boolean atPoint) {
		if (!this.active) {
			return;
		}
		int ax = this.x - Camera.cameraX + (atPoint ? 0 : 8);
		int ay = this.y - Camera.cameraY + (atPoint ? 0 : 16);
		this.frame = SoundPlayer.sounds.drawAnim(ax, ay, this.spriteId, this.animId, this.frame, this.layer == 1);
		if ((this.frame == 0) && (this.duration > 0)) {
			this.duration--;
		}
	}
}
