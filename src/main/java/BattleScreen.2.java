import java.util.Vector;

public class BattleScreen extends GameScreen
{
	public byte direction;

	public Mission[] frameSets;	// 任务帧数据

	public Vector activeIds   = new Vector();	// 已激活的任务索引列表
	public Vector activeRects = new Vector();	// 碰撞检测区域列表
	public int activeRectIndex = -1;

	public static Slot[] loadedSprites = new Slot[GameData.limits[7]];			// 已加载的图片数据槽
	public static short activeLayer = -1;	// 当前激活的任务索引

	
	boolean keepActive;		// 结果指向自身时保留任务的激活状态
	public byte conditionIndex;
	public byte phase = -1;	// 当前执行阶段
	public short[] itemIds;					// 排序后的已激活任务ID列表
	public static byte phase2;
	public static boolean advancePending;
	public static boolean exitPending;
	public byte action;
	public int eventIndex;
	public boolean hostAssigned;
	public static Block currentBoard;
	public static Cursor gameState;
	public boolean hiddenUnlocked;
	public boolean hiddenTriggered; // 是否触发了隐藏任务的标志
	private void processStep()
	{
		if (advanceCounters())
		{
			// When the current item no longer exists, the list is rebuilt and the selection
			// returns to the first cell, or to null when the list is empty.
			if (!containsItem(currentItem))
			{
				filterItemsByKind(0);
				Renderer.initList(1, 230, 273, GameData.listBounds[0], GameData.listBounds[1], filteredItems.size());
				selectedItem = 0;
				selectedGroup = 0;
				scrollStep = 0;
				if (selectedItem * Renderer.columns + selectedGroup < filteredItems.size())
				{
					currentItem = (Item)filteredItems.elementAt(selectedItem * Renderer.columns + selectedGroup);
					Renderer.setPanel(0, sprites[6][currentItem.iconId], (int[][][])null, 0, 84);
				}
				else
				{
					currentItem = null;
				}
			}
			if (mapState.pending)
			{
				// Leaves the pending state only once the position is inside; otherwise the other
				// message keeps showing.
				if (Renderer.isInside(mapState.position[0], mapState.position[1], 0))
				{
					mapState.pending = false;
                    mapState.show(Tables.entries[4][0]);
				}
				else
				{
                    mapState.show(Tables.entries[4][3]);
				}
			}
			onTap(selectedIndex, (byte)42);
		}
	}
	private void processIdle()
	{
		if (advanceCounters())
		{
			onTap(selectedIndex, (byte)64);
		}
	}
	private void advanceFrame()
	{
		ended = true;
        // direction counts 0 to 21, so the event fires on every 22nd call and the count starts
        // over.
        if (++direction > 21)
		{
            direction = 0;
            // The record is saved before level is replaced and the next event is raised.
            saveRecord(focusedRow);
            level = GameData.levelTable[7];
			onTap(selectedIndex, (byte)76);
		}
	}

	private void advanceFrameQuiet() {
		ended = true;
        if (++direction > 21)
		{
            direction = 0;
			onTap(selectedIndex, (byte)73);
		}
	}
	/**
	 * Resets eventIndex so the new host starts from its first event.
	 */
	public void setHost(GameScreen2 param1)
	{
		owner = param1;
        eventIndex = 0;
		hostAssigned = true;
	}
	/**
	 * Releases the sounds and images this screen holds, then asks for collection so the next
	 * screen has room to load.
	 */
	public void update()
    {
        for (int i = 0; i < heroes.length; i++)
        {
            SoundPlayer.instance.release(heroes[i].x);
        }
        if (gameState.extraLayer != null)
        {
            for (int i = 0; i < gameState.extraLayer.units.length; i++)
            {
                SoundPlayer.instance.release(gameState.extraLayer.units[i].x);
            }
            gameState.extraLayer = null;
        }
        gameState.layerData = null;
        gameState.layerCache = null;
        SoundPlayer.instance.release(399);
        int[] ids = {7, 9, 19, 22, 27, 28, 29, 38, 39};
        clearImages(uiImages, ids);
        SoundPlayer.instance.release(397);
        SoundPlayer.instance.release(393);
        System.gc();
    }
	/**
	 * Events in the listed set release their previous resources before finishEvent loads the new
	 * ones; the others only load.
	 */
	public void onKeyInput(byte event, byte param2)
    {
        switch (param2)
        {
            case 0:
            case 1:
            case 3:
            case 10:
            case 32:
            case 33:
            case 34:
            case 42:
            case 64:
            case 71:
            case 72:
                this.beginEvent(event);
        }
        this.finishEvent(param2);
    }

    public void beginEvent(byte event)
    {
        int[] ids;
        switch (event)
        {
            case 6:
                switch (mode)
                {
                    case 1:
                        ids = new int[]{stageIndex};
                        this.clearImages(backgroundImages, ids);
                        break;
                    case 2:
                        SoundPlayer.instance.release(stageIndex);
                        break;
                    default:
                        break;
                }
                break;
            case 33:
                ids = new int[]{38, 39};
                this.clearImages(uiImages, ids);
                break;
            case 72:
                ids = new int[]{27, 53, 54};
                this.clearImages(uiImages, ids);
                break;
            case 32:
                ids = new int[]{27, 55, 56};
                this.clearImages(uiImages, ids);
                break;
            case 10:
                ids = new int[]{4, 5, 10, 19, 27, 32};
                this.clearImages(uiImages, ids);
                break;
            case 42:
                ids = new int[]{4, 5, 10, 19, 25, 27, 32};
                this.clearImages(uiImages, ids);
                break;
            case 4:
            case 30:
                this.screenBuffer = null;
                ids = new int[]{34};
                this.clearImages(uiImages, ids);
                // The id is cleared to -1 so the sound is not released twice.
                SoundPlayer.instance.release(story.soundId);
                story.soundId = -1;
                break;
            case 34:
                ids = new int[]{4, 5, 10, 17, 19, 20, 27, 31, 32, 33, 48, 49};
                this.clearImages(uiImages, ids);
                break;
            case 64:
                ids = new int[]{1, 4, 5, 11, 19, 27, 31, 32};
                this.clearImages(uiImages, ids);
                break;
            case 2:
                ids = new int[]{13, 35};
                this.clearImages(uiImages, ids);
                break;
            case 71:
                ids = new int[]{27, 30};
                this.clearImages(uiImages, ids);
                break;
            case 77:
            case 73:
                ids = new int[]{19, 22};
                this.clearImages(uiImages, ids);
                break;
            case 21:
                ids = new int[]{19, 27};
                this.clearImages(uiImages, ids);
                break;
            case 14:
                ids = new int[]{4, 5, 10, 19, 23, 27, 32, 36, 37};
                this.clearImages(uiImages, ids);
                break;
            case 26:
                ids = new int[]{4, 5, 10, 19, 27, 32};
                this.clearImages(uiImages, ids);
                break;
            case 28:
                this.releaseBounds();
                break;
        }
    }

    public void finishEvent(byte event)
    {
        int[] ids;
        var i = 0;
        switch (event)
        {
            case 6:
                switch (mode)
                {
                    case 1:
                        ids = new int[]{stageIndex};
                        this.loadImages(backgroundImages, ids, "cg");
                        break;
                    case 2:
                        SoundPlayer.instance.load(new StringBuffer().append("/s/").append(stageIndex).append(".otr").toString(), stageIndex);
                        break;
                    default:
                        break;
                }
                // The panel is reset before new story pages are set; in mode 0 the text starts at
                // 160 instead of 96.
                Renderer.resetPanel(1);
                Renderer.setPanel(1, (int[][])null, story.pages[story.current], 0, (mode == 0 ? 10 : 6) * 16);
                break;
            case 32:
                ids = new int[]{27, 55, 56};
                this.loadImages(uiImages, ids, "n");
                break;
            case 72:
                ids = new int[]{27, 53, 54};
                this.loadImages(uiImages, ids, "n");
                break;
            case 33:
                ids = new int[]{38, 39};
                this.loadImages(uiImages, ids, "n");
                break;
            case 10:
                ids = new int[]{4, 5, 10, 19, 27, 32};
                this.loadImages(uiImages, ids, "n");
                break;
            case 42:
                ids = new int[]{4, 5, 10, 19, 25, 27, 32};
                this.loadImages(uiImages, ids, "n");
                break;
            case 4:
            case 30:
                // 半透明黑色遮罩
                this.screenBuffer = new int[33280];
                for (i = 0; i < this.screenBuffer.length; i++)
                {
                    this.screenBuffer[i] = -872415232;
                }
                ids = new int[]{34};
                this.loadImages(uiImages, ids, "n");
                // Sound id is 301 plus the speaker column of the current story entry.
                playSound((short)(301 + story.info[story.current][2]));
                Renderer.begin(1);
                Renderer.showMessage(story.pages[story.current][story.page], 616, 32, 0);
                Renderer.setState(1);
                Renderer.setCursor(0);
                break;
            case 34:
                ids = new int[]{4, 5, 10, 17, 19, 20, 27, 31, 32, 33, 48, 49};
                this.loadImages(uiImages, ids, "n");
                break;
            case 64:
                ids = new int[]{1, 4, 5, 11, 19, 27, 31, 32};
                this.loadImages(uiImages, ids, "n");
                break;
            case 2:
                ids = new int[]{13, 35};
                this.loadImages(uiImages, ids, "n");
                break;
            case 71:
                ids = new int[]{27, 30};
                this.loadImages(uiImages, ids, "n");
                break;
            case 73:
            case 77:
                ids = new int[]{19, 22};
                this.loadImages(uiImages, ids, "n");
                break;
            case 21:
                ids = new int[]{19, 27};
                this.loadImages(uiImages, ids, "n");
                break;
            case 14:
                ids = new int[]{4, 5, 10, 19, 23, 27, 32, 36, 37};
                this.loadImages(uiImages, ids, "n");
                break;
            case 26:
                ids = new int[]{4, 5, 10, 19, 27, 32};
                this.loadImages(uiImages, ids, "n");
                break;
            case 28:
                this.computeUnitBounds();
                break;
        }
    }

    public void drawRecordPreview(int param1)
	{
		int[] _loc2_ = null;
		// Marks the mission active and registers it; the matching removal happens in
		// finishMission, so both must stay in step.
		frameSets[param1].active = (byte)1;
		activeIds.addElement(new Integer(param1));
		for (int i = 0; i < frameSets[param1].conditions.length; i++)
		{
			if ((int)frameSets[param1].conditions[i][0] == (int)1)
			{
				// Condition type 1 stores an area in 16-pixel tiles; the box is widened by one
				// tile on every side. For x=3, w=2: left = 3*16-16 = 32, right = 32+2*16+16 = 80.
				int _loc3_ = frameSets[param1].conditions[i][2] * 16 - 16;
				int _loc4_ = frameSets[param1].conditions[i][3] * 16 - 16;
				int _loc5_ = _loc3_ + frameSets[param1].conditions[i][4] * 16 + 16;
				int _loc6_ = _loc4_ + frameSets[param1].conditions[i][5] * 16 + 16;
				// Rect layout is [condition arg, left, top, right, bottom, mission index];
				// activeRectIndex points into activeRects by position.
				_loc2_ = new int[6];
				_loc2_[0] = frameSets[param1].conditions[i][1];
				_loc2_[1] = _loc3_;
				_loc2_[2] = _loc4_;
				_loc2_[3] = _loc5_;
				_loc2_[4] = _loc6_;
				_loc2_[5] = param1;
				activeRects.addElement(_loc2_);
			}
		}
	}
	/**
	 * A negative argument tests every active mission and stops at the first that fires; otherwise
	 * only the given mission is tested, with board (type 0) conditions allowed.
	 */
	public void createPlayer(int param1)
	{
		int i;
		if (param1 < 0)
		{
			for (i = 0; i < activeIds.size(); i++)
			{
				if (this.checkTrigger(((Integer)activeIds.elementAt(i)).intValue(), false))
				{
					heroes[activeHero].setState((byte)0, true);
					return;
				}
			}
		}
		else
		{
			if (checkTrigger(param1, true))
			{
				heroes[activeHero].setState((byte)0, true);
			}
		}
	}
	private void setPhase(byte type)
	{
		phase = type;
	}
	public short lastTrigger;//最近检查的任务索引
	/**
	 * A mission fires only when every condition counts as met; the count must reach
	 * conditions.length, so a mission with no conditions fires at once.
	 */
	private boolean checkTrigger(int param1, boolean param2)
	{
		var _loc3_ = 0;
		lastTrigger = (short)param1;
		var i = 0;
		while (i < frameSets[param1].conditions.length)
		{
			switch (frameSets[param1].conditions[i][0])
			{
				// Board conditions only count when param2 is true, so a scan of all active
				// missions can never satisfy them.
				case 0:
					if (param2 && frameSets[param1].conditions[i][1] == gameState.mapId && currentBoard != null && frameSets[param1].conditions[i][2] == currentBoard.spriteId)
					{
						_loc3_++;
					}
					break;
				case 1://是否在激活区域内
					// Any entered area counts; this does not check which rect activeRectIndex
					// refers to.
					if (activeRectIndex >= 0)
					{
						_loc3_++;
					}
					break;
				case 2:
					if (Renderer.isUnitAt(heroes[frameSets[param1].conditions[i][1]], frameSets[param1].conditions[i][2], frameSets[param1].conditions[i][3]))
					{
						_loc3_++;
					}
					break;
				case 3:
					if (Renderer.isInside(frameSets[param1].conditions[i][1], frameSets[param1].conditions[i][2], frameSets[param1].conditions[i][3]))
					{
						_loc3_++;
					}
					break;
			}
			i++;
		}
		if (_loc3_ >= frameSets[param1].conditions.length)//全部满足触发事件
		{
			// While the hidden mission is unlocked and the flag is unset, the mission is not
			// started and a battle begins instead; false keeps the caller from changing the hero
			// state.
			if (hiddenUnlocked && !GameData.flags[1])
			{
				hiddenTriggered = true;
			startBattle((byte)1);
				return false;
			}
			else
			{
				// activeLayer and phase 0 hand the mission to stepPhase.
				activeLayer = (short)param1;
			setPhase((byte)0);
				onTap(selectedIndex, (byte)1);
				return true;
			}
		}
		else if (param2 && heroes[activeHero].moveCount >= (byte)1 && currentBoard != null)
		{
			handleCommand(loadedSprites[currentBoard.spriteId].eventId(), loadedSprites[currentBoard.spriteId].eventArg());
		}
		// The area hit is consumed whether or not the mission fired, so it must be re-entered to
		// count again.
		if (activeRectIndex >= 0)
		{
			activeRectIndex = -1;
		}
		return false;
	}
	/**
	 * Returns true when some result links back to this mission, which keeps it active in
	 * finishMission.
	 */
	private boolean applyResults(int index)
	{
		boolean _loc1_ = false;
		switch (frameSets[index].resultMode)
		{
			case 0:
				for (int i = 0; i < frameSets[index].results.length; i++)
				{
					conditionIndex = (byte)i;
					if (advanceLinked(index, frameSets[index].results[i][0]))
					{
						_loc1_ = true;
					}
				}
				break;
			case 1:
				// Mode 1 takes the player's choice as the result row, then clears the choice for
				// the next menu.
				conditionIndex = (byte)selectedItem;
				if (this.advanceLinked(index, frameSets[index].results[selectedItem][0]))
				{
					_loc1_ = true;
				}
				selectedItem = 0;
				break;
			case 2:
				// Mode 2 applies every result whose condition holds; conditionIndex ends on the
				// last match, and that row drives start2 in phase 3.
				for (int i = 0; i < frameSets[index].resultConditions.length; i++)
				{
					switch (frameSets[index].resultConditions[i][0])
					{
						case 0:
						case 1:
							// Types 0 and 1 are area tests and pass their type as the third
							// argument; higher types select hero (type - 2).
							if (Renderer.isInside(frameSets[index].resultConditions[i][1], frameSets[index].resultConditions[i][2], frameSets[index].resultConditions[i][0]))
							{
								conditionIndex = (byte)i;
								if (this.advanceLinked(index, frameSets[index].results[i][0]))
								{
									_loc1_ = true;
								}
							}
							break;
						default:
							if (Renderer.isUnitAt(heroes[frameSets[index].resultConditions[i][0] - 2], frameSets[index].resultConditions[i][1], frameSets[index].resultConditions[i][2]))
							{
								conditionIndex = (byte)i;
								if (this.advanceLinked(index, frameSets[index].results[i][0]))
								{
									_loc1_ = true;
								}
							}
					}
				}
				break;
			case 3:
				// 从后往前检查，只执行第一个满足的结果
				var _loc2_ = false;
				// Checking from the end gives later rows priority; _loc2_ stops the loop after the
				// first match.
				for (var i = frameSets[index].resultConditions.length - 1; i >= 0; i--)
				{
					switch (frameSets[index].resultConditions[i][0])
					{
						case 0:
						case 1:
							if (Renderer.isInside(frameSets[index].resultConditions[i][1], frameSets[index].resultConditions[i][2], frameSets[index].resultConditions[i][0]))
							{
								_loc2_ = true;
								conditionIndex = (byte)i;
								if (this.advanceLinked(index, frameSets[index].results[i][0]))
								{
									_loc1_ = true;
								}
							}
							break;
						default:
							if (Renderer.isUnitAt(heroes[frameSets[index].resultConditions[i][0] - 2], frameSets[index].resultConditions[i][1], frameSets[index].resultConditions[i][2]))
							{
								_loc2_ = true;
								conditionIndex = (byte)i;
								if (this.advanceLinked(index, frameSets[index].results[i][0]))
								{
									_loc1_ = true;
								}
								break;
							}
							// Reached only when the unit test fails for this row.
							for (var k = 0; k < watchedMissions.length; k++)
							{
								if (index == watchedMissions[k])
								{
									System.out.println("11111111111");
									watchTimer = 0;
									watchFlag = true;
								}
							}
							break;
					}
					if (_loc2_)
					{
						break;
					}
				}
		}
		return _loc1_;
	}
	private void finishMission(int param1)
	{
		if (!keepActive)
		{
			frameSets[param1].active = (byte)0;	// 清除激活状态

			if (frameSets[param1].spriteId >= 0)
			{
				// Clears the sprite's link to this mission before any other active mission may
				// reclaim it below.
				loadedSprites[frameSets[param1].spriteId].assign(frameSets[param1].spriteId, frameSets[param1].mapId, (short) -1, (byte)-1);

				if (gameState.mapId == frameSets[param1].mapId)
				{
					for (int _loc2_ = 0; _loc2_ < gameState.scene.units.length; _loc2_++)
					{
						if (gameState.scene.units[_loc2_].spriteId == frameSets[param1].spriteId)
						{
							gameState.scene.units[_loc2_].stateIndex = -1;
							gameState.scene.units[_loc2_].timer = 0;
							break;
						}
					}
				}
			}

			// Removes only the first match; the active rect removed is the one last entered, not
			// one looked up by mission index.
			for (int i = 0; i < activeIds.size(); i++)
			{
				if (((Integer)activeIds.elementAt(i)).intValue() != param1)
					continue;

				activeIds.removeElementAt(i);

				if (activeRectIndex >= 0)
				{
					activeRects.removeElementAt(activeRectIndex);
					activeRectIndex = -1;
				}
				break;
			}

			// 由仍激活的同一图片任务恢复其状态
			for (int i = activeIds.size() - 1; i >= 0; i--)
			{
				int id = ((Integer) activeIds.elementAt(i));

				if (frameSets[id].spriteId < 0 ||
						frameSets[id].mapId != frameSets[param1].mapId ||
						frameSets[id].spriteId != frameSets[param1].spriteId)
					continue;

				// stateValue is stored one-based; subtracting 1 gives the unit's state index, so 0
				// gives -1, the same as the cleared value.
				loadedSprites[frameSets[id].spriteId].assign(frameSets[id].spriteId, frameSets[id].mapId, (short) id, (byte)(frameSets[id].stateValue - 1));

				if (gameState.mapId == frameSets[id].mapId)
				{
					for (int k = 0; k < gameState.scene.units.length; k++)
					{
						if (gameState.scene.units[k].spriteId == frameSets[id].spriteId)
						{
							gameState.scene.units[k].stateIndex = (byte)(frameSets[id].stateValue - 1);
							gameState.scene.units[k].timer = 0;
							break;
						}
					}
				}
				break;
			}

			// Rows with -1 in column 1 mean no sprite change.
			for (int i = 0; i < frameSets[param1].spriteChanges.length; i++)
			{
				if (frameSets[param1].spriteChanges[i][1] != -1)
				{
					loadedSprites[frameSets[param1].spriteChanges[i][1]].change(frameSets[param1].spriteChanges[i][1],
							frameSets[param1].spriteChanges[i][0],
							frameSets[param1].spriteChanges[i][2],
							(byte)frameSets[param1].spriteChanges[i][3]);
				}
			}
		}
		else
		{
			// Kept missions stay listed, but the area hit is still consumed.
			activeRectIndex = -1;
		}
	}
	/**
	 * Phases run in order 0 move, 1/2 apply results, 3 start the linked script, 4 finish; each
	 * call advances one step and phase -1 means idle.
	 */
	public void stepPhase(int index)
	{
		switch (phase)
		{
			case 0://移动特定位置
			moveUnitTo(frameSets[index].moveUnit, frameSets[index].moveTarget);
				// Only choice missions (mode 1) stop at phase 1 to show a menu first.
				if (frameSets[index].resultMode != 1)
				{
					setPhase((byte)2);
				}
				else
				{
					setPhase((byte)1);
					if (selectedIndex == 1)
					{
						prepareChoice();
						onTap(selectedIndex, (byte)2);
					}
				}
				break;
			case 1:
			case 2:
				// keepActive must be set here, before finishMission reads it in phase 4.
				keepActive = applyResults(index);
				setPhase((byte)3);
				break;
			case 3:
				// conditionIndex selects the row set by applyResults; it is reset so the next
				// mission starts at row 0.
				if (frameSets[index].results.length > 0)
				{
					this.start2(frameSets[index].results[conditionIndex][1], (byte)frameSets[index].results[conditionIndex][2]);
					conditionIndex = 0;
				}
				setPhase((byte)4);
				break;
			case 4:
				finishMission(index);
				keepActive = false;
				activeLayer = -1;
				phase = -1;
				onTap(selectedIndex, (byte)0);
				break;
		}
	}
	/**
	 * Negative target means no link; a self-link returns true so the mission stays active; any
	 * other target only counts toward its own activation.
	 */
	private boolean advanceLinked(int param1,int param2)
	{
		if (param2 < 0)
		{
			return false;
		}
		else if (param2 == param1)
		{
			return true;
		}
		else
		{
			// Targets already active are not counted again.
			if (frameSets[param2].active == 0)
			{
				frameSets[param2].counter++;
				if (frameSets[param2].counter >= frameSets[param2].threshold)
				{
					if (param2 == 11)
					{
						hiddenUnlocked = true;
					}
					// Counter restarts so a later activation needs the full threshold again.
					frameSets[param2].counter = 0;
					drawRecordPreview(param2);
					if (frameSets[param2].spriteId >= 0)
					{
						loadedSprites[frameSets[param2].spriteId].assign(frameSets[param2].spriteId, frameSets[param2].mapId, (short)param2, (byte)(frameSets[param2].stateValue - 1));
						if (gameState.mapId == frameSets[param2].mapId)
						{
							for (var _loc3_ = 0; _loc3_ < gameState.scene.units.length; _loc3_++)
							{
								if (gameState.scene.units[_loc3_].spriteId == frameSets[param2].spriteId)
								{
									gameState.scene.units[_loc3_].stateIndex = (byte)(frameSets[param2].stateValue - 1);
									gameState.scene.units[_loc3_].timer = 0;
									break;
								}
							}
						}
					}
				}
			}
			return false;
		}
	}
	/**
	 * Builds itemIds from active missions that are both listed and enabled, in ascending id order;
	 * the first pass sizes the array exactly.
	 */
	private void sortActive()
	{
		int _loc1_ = 0;
		for (int i = 0; i < activeIds.size(); i++)
		{
			int _loc2_ = (Integer)activeIds.elementAt(i);
			if ((int)frameSets[_loc2_].listed == (int)1 && (int)frameSets[_loc2_].enabled == (int)1)
			{
				_loc1_++;
			}
		}
		itemIds = new short[_loc1_];
		var _loc3_ = 0;
		for (int i = 0; i < activeIds.size(); i++)
		{
			int _loc2_ = (Integer)activeIds.elementAt(i);
			if ((int)frameSets[_loc2_].listed == (int)1 && (int)frameSets[_loc2_].enabled == (int)1 && itemIds.length > 0)
			{
				itemIds[_loc3_] = (short)_loc2_;
				_loc3_++;
			}
		}
		// 插入排序
		for (int i = 1; i < itemIds.length; i++)
		{
			short _loc2_ = itemIds[i];
			// Shifts larger ids right until the slot for _loc2_ is found; j == 0 places it at the
			// front when it is the smallest.
			for (int j = i - 1; j >= 0; j--)
			{
				if ((int)_loc2_ >= (int)itemIds[j])
				{
					itemIds[j + 1] = _loc2_;
					break;
				}
				itemIds[j + 1] = itemIds[j];
				if (j == 0)
				{
					itemIds[0] = _loc2_;
				}
			}
		}
	}
	/**
	 * -1 in either argument means the result has no script; nothing starts and false is returned.
	 */
	public boolean start2(short param1,byte param2)
	{
		if (param1 == -1 || param2 == -1)
		{
			return false;
		}
		else
		{
			this.parseEvents(param1,param2);
			// Script state is reset before onTap so the new script starts from its first step.
			phase2 = 1;
			advancePending = false;
			exitPending = false;
			onTap(selectedIndex, (byte)3);
			return true;
		}
	}
}
