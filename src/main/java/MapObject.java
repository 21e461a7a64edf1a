/*
 * Holds the map and battle state of one moving object: pixel and tile position, facing, speed,
 * animation choice and battle stats. setDirection turns the speed and facing into a per-tick pixel
 * step. advance applies that step, clamps it to the map and recomputes the tile, and it scrolls
 * the shared Camera first when the object is the active hero. findPath fills the static pathQueue,
 * then copyPath turns it into this object's path and empties the queue, so the two must run in
 * that order. Because pathQueue is static, every object shares one route buffer.
 */
import java.util.Enumeration;
import java.util.Vector;

public abstract class MapObject {
	/**
	 * Side 0 combined with mapId equal to GameScreen.activeHero marks the controlled hero; camera
	 * scrolling, trigger checks, mounted frames and the board search depend on that pair.
	 */
	public byte side;

	public short mapId;

	public byte state;

	/**
	 * Top-left pixel of a 16x16 footprint; adding 8 gives the centre used in the overlap tests,
	 * and advance keeps it within 0 to map size minus 16.
	 */
	public short posX;

	public short posY;

	public byte frameTimer;

	public int waitTicks;

	public int spawnX;

	public int spawnY;

	public int spawnFlags;

	public byte animStep;

	public byte animPhase;

	public byte animIndex;

	public int moveTicks;

	public int idleTicks;

	public short prevX;

	public short prevY;

	public short animFrame;

	public short hitWidth;

	public short hitHeight;

	public short hitOffsetX;

	public short hitOffsetY;

	public short lookX;

	public short lookY;

	public short lookRange;

	public short viewDistance;

	public short waypoints[][];

	public byte dirLock;

	public short targetX;

	public short targetY;

	public short homeX;

	public short homeY;

	public short stepDx;

	public short stepDy;

	public boolean frozen;

	public boolean isVisible;

	public boolean isSolid;

	public boolean canCollide;

	public boolean isDead;

	/**
	 * Five rows of {flag, value, counter}; resetSlots restores each to {0, -1, 0}, and setSlot
	 * overwrites them.
	 */
	public byte slots[][] = {
		{ 0, -1, 0 }, { 0, -1, 0 }, { 0, -1, 0 }, { 0, -1, 0 }, { 0, -1, 0 }
	};

	public short fallbackX;

	public short fallbackY;

	public int resetCounter;

	public boolean isMoving;

	public byte walkSpeed;

	public boolean isAnimating;

	public short targetNpcId;

	public byte frameSet;

	public byte frameVariant;

	public short lastEventId;

	public byte lastDirection;

	public int frameTicks;

	public short tileX;

	public short tileY;

	public byte direction;

	public byte speed;

	public byte storedSpeed;

	public byte stepX;

	public byte stepY;

	public byte routeId;

	public int collisionResult;

	public short stuckTimer;

	// A script's hold on the object's animation: cycles still to play, -1 none. The object's draw
	// runs it down at the end of each cycle.
	public short scriptTimer = -1;

	// 0: the animation starts over at its end; otherwise its last frame is held.
	public byte repeatMode;

	static Vector pathQueue;

	/**
	 * Rows of {tileX, tileY, direction} built by copyPath; row 0 is the start tile, which is why
	 * pathIndex begins at 1.
	 */
	public int path[][];

	public int pathIndex;

	// Battle values shared by heroes (Camera) and enemies (Actor): Battle reads them through
	// MapObject references, so they live here rather than in the subclasses.
	public int hp;

	public int maxHp;

	public int mp;

	public int maxMp;

	public byte level;

	// Effective battle stats read by BattleFormulas: an Actor copies them from its monster record,
	// a Camera works them out from its base stats and equipment. (speed is the walking speed, so
	// the battle stat is agility.)
	public int attack;

	public int defense;

	public int magic;

	public int resist;

	public int agility;

	public int luck;

	// Id of the unit's .otr animation: loaded as /s/<spriteId>.otr and drawn with drawAnim.
	public short spriteId;

	/**
	 * Sets the battle home point. The drawn battle position (targetX/targetY) starts there, so a
	 * unit placed at (185,210) is drawn there until it walks.
	 */
	public void place(int x, int y) {
		this.homeX = (short) x;
		this.homeY = (short) y;
		this.targetX = this.homeX;
		this.targetY = this.homeY;
	}

	public MapObject()
	{
		isVisible = true;
		isSolid = true;
		canCollide = true;
		// -1 here means none: no target NPC, no event, no route and no running stuck timer.
		targetNpcId = -1;
		lastEventId = -1;
		routeId = -1;
		stuckTimer = -1;
	}

	/**
	 * Only the speed changes; stepX and stepY keep their old values until setDirection runs again.
	 */
	public void setSpeed(byte speed, boolean store) {
		this.speed = speed;
		if (store) {
			this.storedSpeed = this.speed;
		}
	}

	public void setDirection(byte direction) {
		this.direction = direction;
		// The step is speed times the facing's unit offset, so speed 4 moves 4 pixels per tick
		// along that axis and 0 along the other.
		this.stepX = (byte) (speed * GameData.dirDx[this.direction]);
		this.stepY = (byte) (speed * GameData.dirDy[this.direction]);
	}

	/**
	 * The view is 640x360 and scrolls only while the object sits past the middle (172 down, 312
	 * across) in its travel direction and the camera is not yet at the edge. The result is clamped
	 * to 0..map size minus view; with a map 1000 wide, maxX is 360, so 350+16 becomes 360. On a
	 * map narrower than the view, maxX is negative and no horizontal scroll happens.
	 */
	public void scrollCamera(byte dir, int dx, int dy) {
		int maxX = BattleScreen.gameState.map.width - 640;
		int maxY = BattleScreen.gameState.map.height - 360;
		switch (dir) {
			case 0:
				if ((this.posY - Camera.cameraY <= 172) && (Camera.cameraY > 0)) {
					Camera.cameraY += dy;
					Camera.cameraY = (Camera.cameraY < 0) ? 0 : Camera.cameraY;
				}
				break;
			case 1:
				if ((this.posX - Camera.cameraX >= 312) && (Camera.cameraX < maxX)) {
					Camera.cameraX += dx;
					Camera.cameraX = (Camera.cameraX > maxX) ? (short) maxX : Camera.cameraX;
				}
				break;
			case 2:
				if ((this.posY - Camera.cameraY >= 172) && (Camera.cameraY < maxY)) {
					Camera.cameraY += dy;
					Camera.cameraY = (Camera.cameraY > maxY) ? (short) maxY : Camera.cameraY;
				}
				break;
			case 3:
				if ((this.posX - Camera.cameraX <= 312) && (Camera.cameraX > 0)) {
					Camera.cameraX += dx;
					Camera.cameraX = (Camera.cameraX < 0) ? 0 : Camera.cameraX;
				}
		}
	}

	public void advance() {
		if ((this.side == 0)
				&& (this.mapId == GameScreen.activeHero)) {
			// The scroll test uses the position from before this tick's move.
			scrollCamera(this.direction, this.stepX, this.stepY);
		}
		this.posX += this.stepX;
		this.posY += this.stepY;
		int maxX = BattleScreen.gameState.map.width - 16;
		int maxY = BattleScreen.gameState.map.height - 16;
		// With a map 320 wide, maxX is 304, so a posX of 300 plus a step of 8 stops at 304.
		this.posX = (short) ((this.posX < 0) ? 0 : ((this.posX > maxX) ? maxX : this.posX));
		this.posY = (short) ((this.posY < 0) ? 0 : ((this.posY > maxY) ? maxY : this.posY));
		this.tileX = (short) (this.posX / 16);
		this.tileY = (short) (this.posY / 16);
	}

	public void updateWithTriggers() {
		if (this.state == 1) {
			advance();
			// In this mode, the actor at index frameCounter+phase2-1 loses one from args[3] every
			// 16/speed ticks; at speed 4, that is every fourth tick.
			if (GameScreen.game.missions.selectedIndex == 3) {
				this.frameTimer++;
				if (this.frameTimer >= 16 / this.speed) {
					this.frameTimer = 0;
					GameScreen.game.missionManager.actors[BattleScreen.frameCounter
							+ BattleScreen.phase2 - 1].args[3]--;
				}
			}
			if ((this.side == 0)
					&& (this.mapId == GameScreen.activeHero)
					&& (GameScreen.game.missions.selectedIndex != 3)) {
				// Each rect is {stageKey, left, top, right, bottom, arg} with inclusive bounds on
				// posX/posY. Every match calls createPlayer, so several can fire in one tick, and
				// the last match is left in activeRectIndex.
				for (int scriptIdx = 0; scriptIdx < GameScreen.game.missionManager.activeRects
						.size(); scriptIdx++) {
					int trigger[] = (int[]) (int[]) GameScreen.game.missionManager.activeRects
							.elementAt(scriptIdx);
					if ((trigger[0] == BattleScreen.gameState.stageKey)
							&& (this.posX + 0 >= trigger[1])
							&& (this.posX + 0 <= trigger[3])
							&& (this.posY + 0 >= trigger[2])
							&& (this.posY + 0 <= trigger[4])) {
						GameScreen.game.missionManager.activeRectIndex = scriptIdx;
						GameScreen.game.missionManager.createPlayer(trigger[5]);
					}
				}
			}
		}
	}

	public void updateAlongPath() {
		if (this.state == 1) {
			advance();
			// The index moves on only when the object stands exactly on the grid at the current
			// path tile, meaning both pixel coordinates are multiples of 16.
			if ((this.tileX == path[this.pathIndex][0])
					&& (this.tileY == path[this.pathIndex][1]) && (this.posX % 16 == 0)
					&& (this.posY % 16 == 0)) {
				this.pathIndex++;
			}
		}
	}

	/**
	 * Takes one step per call, closing the x gap before the y gap. It returns true only on a call
	 * that finds the object already there, so a caller loops until true. From (32,48) toward
	 * (0,48) at speed 4, it faces 3, moves to (28,48) and returns false.
	 */
	public boolean moveToward(int targetX, int targetY) {
		if ((this.posX == targetX) && (this.posY == targetY)) {
			return true;
		}
		if (this.posX != targetX) {
			setDirection((this.posX - targetX > 0) ? (byte) 3 : (byte) 1);
			setAnimation((byte) -1, (byte) -1);
			if ((this.side == 0)
					&& (this.mapId == GameScreen.activeHero)) {
				scrollCamera(this.direction, this.stepX, this.stepY);
			}
			this.posX += this.stepX;
			this.tileX = (short) (this.posX / 16);
			this.tileY = (short) (this.posY / 16);
		} else {
			setDirection((this.posY - targetY > 0) ? (byte) 0 : (byte) 2);
			setAnimation((byte) -1, (byte) -1);
			if ((this.side == 0)
					&& (this.mapId == GameScreen.activeHero)) {
				scrollCamera(this.direction, this.stepX, this.stepY);
			}
			this.posY += this.stepY;
			this.tileX = (short) (this.posX / 16);
			this.tileY = (short) (this.posY / 16);
		}
		return false;
	}

	public void setTile(short tileX, short tileY) {
		this.tileX = tileX;
		this.tileY = tileY;
		this.posX = (short) (this.tileX * 16);
		this.posY = (short) (this.tileY * 16);
	}

	public void setState(byte state, boolean store) {
		// For the active hero, entering state 1 clears missionManager.decreasing and entering
		// state 0 sets it; other states leave it alone.
		if ((this.mapId == GameScreen.activeHero)
				&& (state == 1)) {
			GameScreen.game.missionManager.decreasing = false;
		} else if ((this.mapId == GameScreen.activeHero)
				&& (state == 0)) {
			GameScreen.game.missionManager.decreasing = true;
		}
		this.state = state;
		if (store) {
			setAnimation((byte) -1, (byte) -1);
		}
	}

	/**
	 * Two values other than -1 are taken as given. Otherwise the set follows state and facing:
	 * walking uses 3-5 and standing uses 0-2. Left and right share a set, with variant 0 for right
	 * and 1 for left, while up and down keep the old variant. A mounted active hero adds 6, so
	 * walking left while mounted gives set 9, variant 1.
	 */
	public void setAnimation(byte set, byte variant) {
		if ((set != -1) && (variant != -1)) {
			this.frameSet = set;
			this.frameVariant = variant;
		} else {
			if (this.state == 1) {
				switch (this.direction) {
					case 0:
						this.frameSet = 4;
						break;
					case 1:
						this.frameSet = 3;
						this.frameVariant = 0;
						break;
					case 2:
						this.frameSet = 5;
						break;
					case 3:
						this.frameSet = 3;
						this.frameVariant = 1;
						break;
				}
			} else {
				switch (this.direction) {
					case 0:
						this.frameSet = 1;
						break;
					case 1:
						this.frameSet = 0;
						this.frameVariant = 0;
						break;
					case 2:
						this.frameSet = 2;
						break;
					case 3:
						this.frameSet = 0;
						this.frameVariant = 1;
				}
			}
			if ((this.side == 0)
					&& (this.mapId == GameScreen.activeHero)
					&& (Camera.mounted)) 
				this.frameSet += 6;
		}
	}

	/**
	 * Returns true when the next step is blocked. A mounted active hero is never blocked.
	 * Otherwise a shown blocking record wins before the tile check.
	 */
	public boolean canMove() {
		if ((this.side == 0)
				&& (this.mapId == GameScreen.activeHero)
				&& (Camera.mounted)) {
			return false;
		}
		// The active hero also stops at a shown, blocking record, which becomes the board it can
		// talk to; walking clear of every record drops the board.
		if ((this.side == 0) && (this.mapId == GameScreen.activeHero)) {
			BattleScreen.currentBoard = null;
			for (int i = 0; i < BattleScreen.gameState.map.units.length; i++) {
				Block b = BattleScreen.gameState.map.units[i];
				// A record whose mapId falls outside Block.blocking counts as blocking.
				if (b.isShown() && (b.mapId < 0 || b.mapId >= Block.blocking.length || Block.blocking[b.mapId])
						&& isCloseTo(b, this.stepX, this.stepY)) {
					BattleScreen.currentBoard = b;
					return true;
				}
			}
		}
		return isNearFreeTile(true);
	}

	/**
	 * Returns true when an impassable tile among the 3x3 around the current tile overlaps the
	 * object's centre, shifted by one step when flip is set. The flat index can wrap into the next
	 * row at a map edge, but that tile's centre is then far away and fails the distance test. At
	 * (32,32) with step (4,0), the centre is (44,40), and tile (3,2) centred at (56,40) is 12
	 * away, so it counts if it is impassable.
	 */
	public boolean isNearFreeTile(boolean flip) {
		int pos[] = { this.posX + 0 + 8
				+ (flip ? this.stepX : 0),
				this.posY + 0 + 8
				+ (flip ? this.stepY : 0) };
		for (int dy = -1; dy < 2; dy++) {
			for (int dx = -1; dx < 2; dx++) {
				if (((this.tileX + (this.tileY * BattleScreen.gameState.map.columns)
						+ (dy * BattleScreen.gameState.map.columns) + dx >= 0)
						&& (this.tileX + (this.tileY * BattleScreen.gameState.map.columns)
						+ (dy * BattleScreen.gameState.map.columns) + dx) < BattleScreen.gameState.map.passable.length)
						&& (!BattleScreen.gameState.map.passable[(this.tileX + (this.tileY 
							* BattleScreen.gameState.map.columns) + (dy * BattleScreen.gameState.map.columns) + dx)])) {
					int tilePos[] = {
							((this.tileX + (this.tileY * BattleScreen.gameState.map.columns)
							+ (dy * BattleScreen.gameState.map.columns) + dx) 
							% BattleScreen.gameState.map.columns)
							* 16 + 8,
							((this.tileX + (this.tileY * BattleScreen.gameState.map.columns)
							+ (dy * BattleScreen.gameState.map.columns) + dx) 
							/ BattleScreen.gameState.map.columns)
							* 16 + 8 };
					if ((Math.abs(pos[0] - tilePos[0]) < 16)
							&& (Math.abs(pos[1] - tilePos[1]) < 16)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Strict < 16 on both axes: two 16x16 boxes that only touch edges do not count.
	 */
	public boolean isCloseTo(MapObject o, byte offsetX, byte offsetY) {
		return (Math.abs(o.posX + 0 + 8
				- (this.posX + 0 + 8 + offsetX)) < 16)
				&& (Math.abs(o.posY + 0 + 8
				- (this.posY + 0 + 8 + offsetY)) < 16);
	}

	// Floods decreasing distances outward from the current tile, then walks back
	// from the target along rising values, queueing the route start-first.
	public void findPath(short targetX, short targetY) {
		byte rows = BattleScreen.gameState.map.rows;
		byte cols = BattleScreen.gameState.map.columns;
		short d[][] = (short[][]) new short[rows][cols];
		short startX = this.tileX;
		short startY = this.tileY;
		// Tiles that are never reached stay 0. The start gets the largest value, and each flooded
		// neighbour gets one less.
		short maxDist = (short) Math.min(cols * rows, 32767);
		short node[] = { startX, startY };
		// The queue is cleared first, because every object shares it.
		pathQueue.removeAllElements();
		pathQueue.addElement(node);
		d[startY][startX] = maxDist;
		while (!pathQueue.isEmpty()) {
			node = (short[]) (short[]) pathQueue.elementAt(0);
			for (int dir = 0; dir < 4; dir++) {
				// A tile at 1 or below has no smaller value left to hand on.
				if (d[node[1]][node[0]] <= 1) {
					continue;
				}
				short nx = (short) (node[0] + GameData.dirDx[dir]);
				short ny = (short) (node[1] + GameData.dirDy[dir]);
				if ((nx < 0) || (nx >= cols) || (ny < 0) || (ny >= rows)) {
					continue;
				}
				if (!BattleScreen.gameState.map.passable[ny * cols + nx]) {
					continue;
				}
				// A tile is requeued only when this route gives it a higher value than it already
				// has.
				if (d[node[1]][node[0]] - 1 <= d[ny][nx]) {
					continue;
				}
				d[ny][nx] = (short) (d[node[1]][node[0]] - 1);
				short next[] = new short[2];
				next[0] = nx;
				next[1] = ny;
				pathQueue.addElement(next);
			}
			pathQueue.removeElementAt(0);
		}
		node = new short[2];
		node[0] = 0;
		node[1] = 0;
		node[0] = targetX;
		node[1] = targetY;
		// The target goes in first and each earlier tile is inserted before it, so the queue ends
		// up ordered from start to target. On an open 10x10 map, moving from (2,2) to (4,2) floods
		// 100, 99, 98 and yields [(2,2),(3,2),(4,2)].
		pathQueue.insertElementAt(node, 0);
		while ((startX != targetX) || (startY != targetY)) {
			for (int dir = 0; dir < 4; dir++) {
				short nx = (short) (targetX + GameData.dirDx[dir]);
				short ny = (short) (targetY + GameData.dirDy[dir]);
				if ((nx < 0) || (nx >= cols) || (ny < 0) || (ny >= rows)) {
					continue;
				}
				// Unreached tiles are skipped, and the next tile back must be exactly one higher
				// than the current one.
				if (d[ny][nx] <= 0) {
					continue;
				}
				if (((Math.abs(nx - targetX) != 1) || (ny - targetY != 0))
						&& ((Math.abs(ny - targetY) != 1) || (nx - targetX != 0))) {
					continue;
				}
				if (d[ny][nx] - d[targetY][targetX] != 1) {
					continue;
				}
				targetX = nx;
				targetY = ny;
				node = new short[2];
				node[0] = targetX;
				node[1] = targetY;
				pathQueue.insertElementAt(node, 0);
				break;
			}
		}
		d = (short[][]) null;
	}

	/**
	 * Each row's direction comes from its predecessor: x up gives 1, y up gives 2, x down gives 3
	 * and y down gives 0; the first row keeps the current facing. The earlier example gives
	 * (2,2,facing), (3,2,1), (4,2,1).
	 */
	public void copyPath() {
		int length = pathQueue.size();
		this.path = new int[length][3];
		Enumeration e = pathQueue.elements();
		for (int pathIdx = 0; (pathIdx < length) && (e.hasMoreElements());
				pathIdx++) {
			short node[] = (short[]) (short[]) e.nextElement();
			this.path[pathIdx][0] = node[0];
			this.path[pathIdx][1] = node[1];
			if (pathIdx == 0) {
				this.path[pathIdx][2] = this.direction;
			} else if (this.path[pathIdx - 1][0] < this.path[pathIdx][0]) {
				this.path[pathIdx][2] = 1;
			} else if (this.path[(pathIdx - 1)][1] < this.path[pathIdx][1]) {
				this.path[pathIdx][2] = 2;
			} else if (this.path[(pathIdx - 1)][0] > this.path[pathIdx][0]) {
				this.path[pathIdx][2] = 3;
			} else if (this.path[(pathIdx - 1)][1] > this.path[pathIdx][1]) {
				this.path[pathIdx][2] = 0;
			}
		}
		pathQueue.removeAllElements();
		this.pathIndex = 1;
	}

	/** Finds and takes the route to the destination tile that setTarget stored in targetX/targetY. */
	public void findPath() {
		findPath(this.targetX, this.targetY);
		copyPath();
	}

	/**
	 * Applies the current state again, as when a script asks a walking object to keep walking
	 * after changing its speed or direction; the animation set is left as it is.
	 */
	public void refreshState() {
		setState(this.state, false);
	}

	public void setTarget(short x, short y) {
		this.targetX = x;
		this.targetY = y;
	}

	public void setFrame(byte frameSet) {
		this.frameSet = frameSet;
		this.frameTicks = 0;
	}

	/**
	 * Moves the battle draw point (targetX/targetY) toward the given point by about 20 pixels per
	 * call along the straight line, and returns true only once it is there. Each moving axis gets
	 * at least 1 pixel, so a short axis still advances when its scaled share rounds to 0. Each
	 * axis gets at most its remaining gap, so with 3 pixels left it lands exactly.
	 */
	public boolean moveTowardTarget(int targetX, int targetY) {
		int dx = this.targetX - targetX;
		int dy = this.targetY - targetY;
		if ((dx == 0) && (dy == 0)) {
			this.targetX = (short) targetX;
			this.targetY = (short) targetY;
			return true;
		}
		int xDir = dx < 0 ? 1 : -1;
		int yDir = dy < 0 ? 1 : -1;
		this.stepDx = (short) (xDir * 20 * Math.abs(dx)
				/ Renderer.isqrt(dx * dx + dy * dy));
		this.stepDy = (short) (yDir * 20 * Math.abs(dy)
				/ Renderer.isqrt(dx * dx + dy * dy));
		if (dx != 0) {
			this.stepDx = (short) (xDir * Math.max(1,
					Math.abs(this.stepDx)));
		}
		if (dy != 0) {
			this.stepDy = (short) (yDir * Math.max(1,
					Math.abs(this.stepDy)));
		}
		this.stepDx = (short) (xDir
				* Math.min(Math.abs(this.stepDx), Math.abs(dx)));
		this.stepDy = (short) (yDir
				* Math.min(Math.abs(this.stepDy), Math.abs(dy)));
		if (dx != 0) {
			this.targetX = (short) (this.targetX + this.stepDx);
		}
		if (dy != 0) {
			this.targetY = (short) (this.targetY + this.stepDy);
		}
		return false;
	}

	/**
	 * Code 0 sets rows 2-4 to {0, b, 0}; codes 1-5 set row code-1 to {1, b, 0}; any other code
	 * changes nothing. b is cut to a byte.
	 */
	public void setSlot(byte a, int b) {
		switch (a) {
			case 0:
				this.slots[2][0] = (this.slots[3][0] = this.slots[4][0] = 0);
				this.slots[2][1] = (this.slots[3][1] = this.slots[4][1] = (byte) b);
				this.slots[2][2] = (this.slots[3][2] = this.slots[4][2] = 0);
				break;
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
				this.slots[(a - 1)][0] = 1;
				this.slots[(a - 1)][1] = (byte) b;
				this.slots[(a - 1)][2] = 0;
		}
	}

	public void resetSlots() {
		for (int i = 0; i < this.slots.length; i++) {
			this.slots[i][0] = 0;
			this.slots[i][1] = -1;
			this.slots[i][2] = 0;
		}
		this.fallbackX = (this.fallbackY = 0);
		this.resetCounter = 0;
	}

	public void checkCollision(byte collisionBox) {
		if (collisionBox < 0) {
			return;
		}
		// The previous result is passed back in, and the new one replaces it. The draw is centred
		// on the object in screen space.
		this.collisionResult = SoundPlayer.sounds.drawAnim(this.posX - Camera.cameraX + 8,
				this.posY - Camera.cameraY + 8, 399, collisionBox,
				this.collisionResult, false);
		// A positive stuckTimer counts down only on ticks whose result is 0.
		if ((this.stuckTimer > 0) && (this.collisionResult == 0)) {
			this.stuckTimer = ((short) (this.stuckTimer - 1));
		}
	}

	static {
		pathQueue = new Vector();
	}

	// The script events' names for setState, advance, setTile, moveToward, setTarget and
	// updateAlongPath; each does exactly what the call it names does.
	public void setAnimation(byte state, boolean store) {
		// The second argument's type picks the overload: a boolean reaches this state setter,
		// while two bytes reach the frame setter.
		setState(state, store);
	}

	/**
	 * Another name for setState as well.
	 */
	public void act(byte state, boolean store) {
		setState(state, store);
	}

	public void step() {
		advance();
	}

	public void setPosition(short tileX, short tileY) {
		setTile(tileX, tileY);
	}

	public boolean isAt(int targetX, int targetY) {
		return moveToward(targetX, targetY);
	}

	public void setDestination(short x, short y) {
		setTarget(x, y);
	}

	public void followPath() {
		updateAlongPath();
	}
}
