import java.util.Vector;

public class BattleScreen extends GameScreen {
    public byte direction;
    public Vector activeRects = new Vector<>();
    public int pendingIndex = -1;
    public byte conditionIndex;
    public byte phase = -1;
    public static short frameCounter;
    public static byte phase2;
    public static boolean advancePending;
    public static boolean hasTarget;
    public Vector activeEffects = new Vector<>();
    public Vector effects = new Vector<>();
    public boolean[] activeTimers = new boolean[2];
    public boolean shaking;
    public boolean hovering;
    public short dialogTimer;
    public byte fadeCounter;
    public boolean dragging;
    public byte effectType;
    public byte endFrame;
    public static Cursor gameState;
    public byte mode2;
    public boolean hintShown = false;

    // Runs one step of a scripted event; sets event.done once the event has finished.
    private void runEvent(Controller event) {
        MapObject actor = null;
        int i;
        switch(event.type) {
            case 0:
                if (event.args[0] != 0) {
                    for(i = 0; i < gameState.map.objects.length; ++i) {
                        if (gameState.map.objects[i].id == event.args[1]) {
                            actor = gameState.map.objects[i];
                            break;
                        }
                    }
                } else {
                    actor = heroes[event.args[1]];
                }

                if (actor != null) {
                    if (actor.scriptTimer == -1) {
                        actor.scriptTimer = (short)event.args[5];
                    }

                    actor.repeatMode = (byte)event.args[7];
                    actor.setAction((byte)event.args[8], false);
                    actor.setDirection((byte)event.args[2]);
                    if (event.args[3] == 0) {
                        actor.setState((byte)0, false);
                        if (actor.scriptTimer == 0 && actor.frame == 0) {
                            event.done = true;
                        } else if (actor.scriptTimer == -1) {
                            event.done = true;
                        }
                    } else if (actor.state != 1) {
                        actor.setState((byte)1, false);
                    } else {
                        actor.refreshState();
                    }

                    if (!hasTarget && !event.done) {
                        actor.setAnimation((byte)event.args[4], (byte)event.args[6]);
                        break;
                    }

                    if (hasTarget) {
                        // Skipping: walk the whole distance at once
                        for(i = 0; i < event.args[3]; ++i) {
                            if (16 / actor.speed <= 0) {
                                actor.step();
                            } else {
                                for(int j = 0; j < 16 / actor.speed; ++j) {
                                    actor.step();
                                }
                            }
                        }

                        actor.setState((byte)0, false);
                        event.done = true;
                    }

                    actor.setAction(actor.defaultAction, false);
                    actor.scriptTimer = -1;
                    if (actor.repeatMode == 0) {
                        actor.setAnimation((byte)-1, (byte)-1);
                    } else {
                        actor.setAnimation((byte)event.args[4], (byte)event.args[6]);
                        actor.frame = SoundPlayer.instance.animationLength(actor.spriteId, actor.animId) - 1;
                    }
                } else {
                    event.done = true;
                }
                break;
            case 1:
                if (event.args[0] != 0) {
                    for(i = 0; i < gameState.map.objects.length; ++i) {
                        if (gameState.map.objects[i].id == event.args[1]) {
                            actor = gameState.map.objects[i];
                            break;
                        }
                    }
                } else {
                    actor = heroes[event.args[1]];
                }

                if (actor != null) {
                    if (hasTarget) {
                        actor.setPosition((short)event.args[2], (short)event.args[3]);
                        if (actor.kind == 0 && actor.id == activeHero) {
                            // Center the view on the leader, clamped to the map
                            Camera.viewX = (short)(actor.px - 320 + 8);
                            if (Camera.viewX < 0) {
                                Camera.viewX = 0;
                            } else if (Camera.viewX + 640 > gameState.map.width) {
                                Camera.viewX = (short)Math.max(0, gameState.map.width - 640);
                            }

                            Camera.viewY = (short)(actor.py - 180 + 8);
                            if (Camera.viewY < 0) {
                                Camera.viewY = 0;
                            } else if (Camera.viewY + 360 > gameState.map.height) {
                                Camera.viewY = (short)Math.max(0, gameState.map.height - 360);
                            }
                        }

                        actor.setAction(actor.defaultAction, false);
                        actor.setDirection((byte)event.args[4]);
                        actor.setState((byte)0, true);
                        actor.path = (int[][])null;
                        event.done = true;
                    } else if (actor.path == null) {
                        if (actor.isAt(actor.tileX * 16, actor.tileY * 16)) {
                            actor.setAction((byte)event.args[5], false);
                            actor.setDestination((short)event.args[2], (short)event.args[3]);
                            actor.findPath();
                            actor.setState((byte)1, true);
                        }
                    } else if (actor.pathStep >= actor.path.length) {
                        actor.setAction(actor.defaultAction, false);
                        actor.setDirection((byte)event.args[4]);
                        actor.setState((byte)0, true);
                        actor.path = (int[][])null;
                        event.done = true;
                        return;
                    } else {
                        actor.setDirection((byte)actor.path[actor.pathStep][2]);
                        actor.setAnimation((byte)-1, (byte)-1);
                        actor.followPath();
                    }
                } else {
                    event.done = true;
                }
                break;
            case 2:
                if (event.args[0] != 0) {
                    Block.active[event.args[1]] = true;
                    if (event.args[8] == 1) {
                        Block.blocking[event.args[1]] = true;
                    } else {
                        Block.blocking[event.args[1]] = false;
                    }

                    for(i = 0; i < gameState.map.objects.length; ++i) {
                        if (gameState.map.objects[i].id == event.args[1]) {
                            actor = gameState.map.objects[i];
                            break;
                        }
                    }
                } else {
                    if (!heroes[event.args[1]].visible) {
                        if (!heroes[event.args[1]].inParty) {
                            SoundPlayer.instance.load("/s/" + heroes[event.args[1]].spriteId + ".otr", heroes[event.args[1]].spriteId);
                        }

                        heroes[event.args[1]].visible = true;
                    }

                    actor = heroes[event.args[1]];
                    if (event.args[2] == -1 || event.args[3] == -1) {
                        event.done = true;
                        return;
                    }
                }

                if (actor != null) {
                    actor.setPosition((short)event.args[2], (short)event.args[3]);
                    if (actor.scriptTimer == -1) {
                        actor.scriptTimer = (short)event.args[5];
                    }

                    actor.repeatMode = (byte)event.args[7];
                    if (actor.scriptTimer == 0 && actor.frame == 0) {
                        event.done = true;
                    } else if (actor.scriptTimer == -1) {
                        event.done = true;
                    }

                    if (!hasTarget && !event.done) {
                        actor.setAnimation((byte)event.args[4], (byte)event.args[6]);
                    } else {
                        if (hasTarget) {
                            event.done = true;
                        }

                        actor.scriptTimer = -1;
                        if (actor.repeatMode == 0) {
                            actor.setAnimation((byte)-1, (byte)-1);
                        } else {
                            actor.setAnimation((byte)event.args[4], (byte)event.args[6]);
                            actor.frame = SoundPlayer.instance.animationLength(actor.spriteId, actor.animId) - 1;
                        }
                    }
                } else {
                    event.done = true;
                }
                break;
            case 3:
                if (event.args[0] == 0) {
                    if (heroes[event.args[1]].visible) {
                        if (!heroes[event.args[1]].inParty) {
                            SoundPlayer.instance.unload(heroes[event.args[1]].spriteId);
                        }

                        heroes[event.args[1]].visible = false;
                    }
                } else {
                    Block.active[event.args[1]] = false;
                    if (event.args[2] == 1) {
                        Block.blocking[event.args[1]] = true;
                    } else {
                        Block.blocking[event.args[1]] = false;
                    }
                }

                event.done = true;
                break;
            case 4:
                short leaderTileX = heroes[activeHero].tileX;
                short leaderTileY = heroes[activeHero].tileY;
                short leaderX = heroes[activeHero].px;
                short leaderY = heroes[activeHero].py;
                short leaderDirection = (short)heroes[activeHero].direction;
                i = 0;

                for(int argIndex = 0; argIndex < event.args.length; ++argIndex) {
                    if (event.args[argIndex] >= 0) {
                        partyOrder[i] = (short)event.args[argIndex];
                        ++i;
                        if (i >= partySize) {
                            break;
                        }
                    }
                }

                activeHero = partyOrder[0];
                heroes[activeHero].target = -1;
                if (!heroes[activeHero].visible) {
                    heroes[activeHero].visible = true;
                }

                for(int member = 0; member < partySize; ++member) {
                    heroes[partyOrder[member]].tileX = leaderTileX;
                    heroes[partyOrder[member]].tileY = leaderTileY;
                    heroes[partyOrder[member]].px = leaderX;
                    heroes[partyOrder[member]].py = leaderY;
                    heroes[partyOrder[member]].setDirection((byte)leaderDirection);
                    heroes[partyOrder[member]].setState((byte)0, true);
                    heroes[partyOrder[member]].resetFollow();
                }

                event.done = true;
                break;
            case 5:
                if (!heroes[event.args[0]].inParty) {
                    partyOrder[partySize] = (short)event.args[0];
                    heroes[partyOrder[partySize]].inParty = heroes[partyOrder[partySize]].joined = true;
                    if (!heroes[partyOrder[partySize]].visible) {
                        SoundPlayer.instance.load("/s/" + heroes[partyOrder[partySize]].spriteId + ".otr", heroes[partyOrder[partySize]].spriteId);
                    }

                    // Place the new member on the last member's trail, or on the last member itself
                    if (heroes[partyOrder[partySize - 1]].trail[heroes[partyOrder[partySize - 1]].trailIndex][1] != -1) {
                        heroes[partyOrder[partySize]].px = heroes[partyOrder[partySize - 1]].trail[heroes[partyOrder[partySize - 1]].trailIndex][1];
                        heroes[partyOrder[partySize]].py = heroes[partyOrder[partySize - 1]].trail[heroes[partyOrder[partySize - 1]].trailIndex][2];
                        heroes[partyOrder[partySize]].setDirection((byte)heroes[partyOrder[partySize - 1]].trail[heroes[partyOrder[partySize - 1]].trailIndex][0]);
                        heroes[partyOrder[partySize]].tileX = (short)(heroes[partyOrder[partySize]].px / 16);
                        heroes[partyOrder[partySize]].tileY = (short)(heroes[partyOrder[partySize]].py / 16);
                    } else {
                        heroes[partyOrder[partySize]].tileX = heroes[partyOrder[partySize - 1]].tileX;
                        heroes[partyOrder[partySize]].tileY = heroes[partyOrder[partySize - 1]].tileY;
                        heroes[partyOrder[partySize]].px = heroes[partyOrder[partySize - 1]].px;
                        heroes[partyOrder[partySize]].py = heroes[partyOrder[partySize - 1]].py;
                        heroes[partyOrder[partySize]].setDirection(heroes[partyOrder[partySize - 1]].direction);
                    }

                    heroes[partyOrder[partySize]].setState((byte)0, true);
                    ++partySize;
                    ++gold;
                }

                event.done = true;
                break;
            case 6:
                int slot = 0;

                while(slot < partySize) {
                    if (partyOrder[slot] == event.args[0]) {
                        heroes[partyOrder[slot]].resetFollow();
                        heroes[partyOrder[slot]].inParty = heroes[partyOrder[slot]].joined = false;
                        if (!heroes[partyOrder[slot]].visible) {
                            SoundPlayer.instance.unload(heroes[partyOrder[slot]].spriteId);
                        }

                        --gold;
                        if (slot < partySize - 1) {
                            for(int j = slot; j < partySize - 1; ++j) {
                                partyOrder[j] = partyOrder[j + 1];
                            }
                        }

                        --partySize;
                        break;
                    }

                    ++slot;
                }

                activeHero = partyOrder[0];
                event.done = true;
                break;
            case 7:
                heroes[event.args[0]].applyStatus((byte)event.args[1], 5);
                switch(event.args[1]) {
                    case 1:
                        heroes[event.args[0]].slowTimer = 100;
                        break;
                    case 2:
                        heroes[event.args[0]].silenceTimer = 100;
                        break;
                    case 3:
                        heroes[event.args[0]].blindTimer = 100;
                        break;
                    case 4:
                    default:
                        break;
                    case 5:
                        heroes[event.args[0]].canMove = false;
                }

                event.done = true;
                break;
            case 8:
                if (!hasTarget) {
                    this.loadDialog(story, (short)event.args[0], "/bin/dialog" + event.args[1] + ".bin");
                    this.beginDialog();
                    this.onTap(this.selectedIndex, (byte)4);
                }

                event.done = true;
                break;
            case 9:
                if (!hasTarget) {
                    this.loadDialog(story, (short)event.args[0], "/bin/dialog" + event.args[1] + ".bin");
                    pageIndex = (byte)event.args[2];
                    matchIndex = (short)event.args[3];
                    arena = (short)event.args[4];
                    maType = 0;
                    ac_init = 0;
                    animFrame = 0;
                    this.selectedRow[2] = this.selectedRow[1] = this.selectedRow[0] = 0;
                    Renderer.instance.setPalette(new int[]{0, 2039583, 3355443, 4671303, 6052956, 7368816, 8750469, 10066329, 11382189, 12763842, 14079702, 16777215});
                    this.onTap(this.selectedIndex, (byte)6);
                }

                event.done = true;
                break;
            case 10:
                if (!hasTarget) {
                    this.loadDialog(story, (short)event.args[0], "/bin/dialog" + event.args[1] + ".bin");
                    this.onTap(this.selectedIndex, (byte)5);
                }

                event.done = true;
                break;
            case 11:
                if (event.args[2] <= 0) {
                    event.done = true;
                    return;
                }

                // Without a speed this is a plain wait of args[2] steps
                if (event.args[1] <= 0) {
                    if (hasTarget) {
                        event.done = true;
                        return;
                    }

                    --event.args[2];
                    if (event.args[2] <= 0) {
                        event.done = true;
                    }

                    return;
                }

                if (event.firstRun) {
                    event.state[0] = Camera.viewX;
                    event.state[1] = Camera.viewY;
                    event.state[2] = event.args[1];
                    event.state[3] = event.state[2] * event.args[2];
                    event.firstRun = false;
                }

                if (!hasTarget && event.state[3] <= 0) {
                    event.done = true;
                    return;
                }

                // Scroll the view in the given direction, slowing down near the end
                while(event.state[3] > 0) {
                    if (event.state[3] <= event.args[1] * 2) {
                        event.state[2] -= event.state[2] / 2;
                    }

                    switch(event.args[0]) {
                        case 0:
                        case 2:
                            event.state[1] += event.state[2] * GameData.dy[event.args[0]];
                            if (event.state[1] >= 0 && event.state[1] <= gameState.map.height - 360) {
                                Camera.viewY = (short)event.state[1];
                            }

                            event.state[3] -= Math.abs(event.state[2] * GameData.dy[event.args[0]]);
                            break;
                        case 1:
                        case 3:
                            event.state[0] += event.state[2] * GameData.dx[event.args[0]];
                            if (event.state[0] >= 0 && event.state[0] <= gameState.map.width - 640) {
                                Camera.viewX = (short)event.state[0];
                            }

                            event.state[3] -= Math.abs(event.state[2] * GameData.dx[event.args[0]]);
                            break;
                    }

                    if (!hasTarget) {
                        return;
                    }
                }

                event.done = true;
                break;
            case 12:
                short[] levelArgs = new short[3];

                for(int k = 0; k < levelArgs.length; ++k) {
                    levelArgs[k] = (short)event.args[k + 1];
                }

                this.loadLevel(true, !hasTarget, event.args[4], event.args[5], event.args[6], event.args[0], levelArgs);
                event.done = true;
                break;
            case 13:
                this.moveUnitTo((short)event.args[0], (short)event.args[1]);
                if (!this.hintShown && event.args[0] == 5 && !GameData.flags[1]) {
                    this.hintShown = true;
                    this.startBattle((byte)1);
                }

                for(int member = 0; member < partySize; ++member) {
                    heroes[partyOrder[member]].warpTo((short)event.args[2], (short)event.args[3], (short)-1, (short)-1, (byte)event.args[4]);
                }

                heroes[activeHero].target = -1;
                app.controller.show(this, app.brandedApp, (byte)3, !hasTarget);
                event.done = true;
                GameScreen.buttonImage = null;
                GameScreen.containerImage = null;
                GameScreen.backgroundImage = null;
                GameScreen.panelImage = null;
                break;
            case '\u000e':
                int conditionMap = event.args[4] == -1 ? gameState.mapIndex : event.args[4];
                if (heroIndex == -1) {
                    GameData.mapStates[conditionMap][6] = (byte)((event.args[0] == 1 ? 7 : 0) + event.args[1]);
                    if (GameData.mapStates[conditionMap][6] % 7 >= 5) {
                        GameData.mapStates[conditionMap][7] = (byte)event.args[2];
                    } else if (GameData.mapStates[conditionMap][6] % 7 >= 4 && conditionMap == gameState.mapIndex) {
                        loadImages(uiImages, new int[]{28}, "n");
                    }

                    heroIndex = event.args[3];
                    if (heroIndex == -1) {
                        event.done = true;
                        return;
                    }
                }

                if (hasTarget) {
                    event.done = true;
                    GameData.mapStates[conditionMap][6] = 0;
                    heroIndex = -1;
                } else {
                    if (heroIndex == 0) {
                        event.done = true;
                    }

                    if (event.done) {
                        GameData.mapStates[conditionMap][6] = 0;
                        heroIndex = -1;
                    }
                }
                break;
            case '\u000f':
                if (hasTarget) {
                    event.done = true;
                    return;
                }

                if (event.firstRun) {
                    Bullet newEffect = new Bullet();
                    newEffect.id = (short)(frameCounter + phase2 + -1);
                    this.activeEffects.addElement(newEffect);
                    newEffect.x = (short)(event.args[0] * 16);
                    newEffect.y = (short)(event.args[1] * 16);
                    newEffect.spriteId = (short)event.args[2];
                    newEffect.animId = (byte)event.args[3];
                    newEffect.duration = (short)event.args[4];
                    newEffect.layer = (byte)event.args[5];
                    SoundPlayer.instance.load("/s/" + newEffect.spriteId + ".otr", newEffect.spriteId);
                    newEffect.active = true;
                    event.firstRun = false;
                }

                for(int k = 0; k < this.activeEffects.size(); ++k) {
                    Bullet effect = (Bullet)this.activeEffects.elementAt(k);
                    if (frameCounter + phase2 + -1 == effect.id) {
                        if (effect.duration == 0) {
                            event.done = true;
                        }

                        if (event.done) {
                            effect.active = false;
                        }

                        return;
                    }
                }

                return;
            case '\u0010':
                if (!hasTarget) {
                    previousIndex = this.selectedIndex;
                    switch(event.args[0]) {
                        case 0:
                            selectItemAt(event.args[1]);
                            this.onTap(this.selectedIndex, (byte)10);
                            break;
                        case 1:
                            this.clearMoveState();
                            this.onTap(this.selectedIndex, (byte)14);
                            break;
                        case 2:
                            this.initMovementRange();
                            this.onTap(this.selectedIndex, (byte)21);
                    }
                }

                event.done = true;
                break;
            case '\u0011':
                switch(event.args[1]) {
                    case 0:
                        if (event.args[0] == 0) {
                            Camera.money = Camera.money - event.args[2] < 0 ? 0 : Camera.money - event.args[2];
                        } else {
                            Camera.money += event.args[2];
                        }
                        break;
                    case 1:
                        if (event.args[0] == 0) {
                            for(i = 0; i < event.args[2]; ++i) {
                                this.removeItem((short)event.args[3]);
                            }
                        } else {
                            for(i = 0; i < event.args[2]; ++i) {
                                this.addItem((short)event.args[3]);
                            }
                        }
                        break;
                    case 2:
                        if (event.args[0] == 0) {
                            Camera.points = (short)(Camera.points - event.args[2] < 0 ? 0 : Camera.points - event.args[2]);
                        } else {
                            Camera.points += event.args[2];
                        }
                }

                event.done = true;
                break;
            case '\u0012':
                int targetMap = event.args[2] == -1 ? gameState.mapIndex : event.args[2];
                if (event.args[0] == 0) {
                    if (GameData.mapStates[targetMap][2] != event.args[1]) {
                        GameData.mapStates[targetMap][2] = (byte)event.args[1];
                        if (this.soundEnabled && targetMap == gameState.mapIndex) {
                            this.musicIndex = GameData.mapStates[targetMap][2];
                            this.playTrack(this.musicIndex, -1);
                        }
                    }
                } else if (GameData.mapStates[targetMap][1] != event.args[1]) {
                    SoundPlayer.instance.unload(397);
                    unloadImages(uiImages, new int[]{7, 9, 29});
                    GameData.mapStates[targetMap][1] = (byte)event.args[1];
                    switch(GameData.mapStates[gameState.mapIndex][1]) {
                        case 1:
                            SoundPlayer.instance.load("/s/397.otr", 397);
                            break;
                        case 2:
                            loadImages(uiImages, new int[]{7}, "n");
                            break;
                        case 3:
                            loadImages(uiImages, new int[]{9}, "n");
                            break;
                        case 4:
                            loadImages(uiImages, new int[]{29}, "n");
                    }
                }

                event.done = true;
                break;
            case '\u0013':
                if (event.args[0] >= 0) {
                    for(i = 0; i < event.args[1]; ++i) {
                        if (((Camera)heroes[event.args[0]]).level < GameData.limits[22]) {
                            heroes[event.args[0]].levelUp();
                        }
                    }
                } else {
                    for(i = 0; i < heroes.length; ++i) {
                        for(int j = 0; j < event.args[1]; ++j) {
                            if (((Camera)heroes[i]).level < GameData.limits[22]) {
                                heroes[i].levelUp();
                            }
                        }
                    }
                }

                event.done = true;
                break;
            case '\u0014':
                this.playTrack(1, -1);
                frameCount = 0;
                Renderer.instance.setPalette(new int[]{0, 2039583, 3355443, 4671303, 6052956, 7368816, 8750469, 10066329, 11382189, 12763842, 14079702, 16777215});
                this.onTap(this.selectedIndex, (byte)9);
                event.done = true;
                break;
            case '\u0015':
                if (event.args[0] != 0) {
                    for(i = 0; i < gameState.map.objects.length; ++i) {
                        if (gameState.map.objects[i].id == event.args[1]) {
                            actor = gameState.map.objects[i];
                            break;
                        }
                    }
                } else {
                    actor = heroes[event.args[1]];
                }

                if (actor != null) {
                    actor.emoteType = (byte)(event.args[2] + -1);
                    if (actor.emoteTimer == -1) {
                        actor.emoteFrame = 0;
                        actor.emoteTimer = (short)event.args[3];
                        if (actor.emoteTimer == -1) {
                            event.done = true;
                            return;
                        }
                    }

                    if (actor.emoteTimer == 0 && actor.emoteFrame == 0) {
                        event.done = true;
                    }

                    if (!hasTarget && !event.done) {
                        return;
                    }

                    if (hasTarget) {
                        event.done = true;
                    }

                    actor.emoteType = -1;
                    actor.emoteFrame = 0;
                    actor.emoteTimer = -1;
                } else {
                    event.done = true;
                }
                break;
            case '\u0016':
                byte sign = -1;
                if (event.args[0] == 0) {
                    sign = -1;
                } else {
                    sign = 1;
                }

                Camera hero = heroes[event.args[1]];
                switch(event.args[2]) {
                    case 0:
                        hero.rank = (byte)(sign * event.args[3]);
                        if (hero.rank < 0) {
                            hero.rank = 0;
                        }
                        break;
                    case 1:
                        hero.level += sign * event.args[3];
                        hero.level = (byte)Math.max(0, Math.min(hero.level, GameData.limits[22]));
                        break;
                    case 2:
                        hero.hp += sign * event.args[3];
                        hero.hp = Math.max(0, Math.min(hero.hp, hero.maxHp));
                        break;
                    case 3:
                        hero.mp += sign * event.args[3];
                        hero.mp = Math.max(0, Math.min(hero.mp, hero.maxMp));
                        break;
                    case 4:
                        hero.stats[2] += sign * event.args[3];
                        break;
                    case 5:
                        hero.stats[3] += sign * event.args[3];
                        break;
                    case 6:
                        hero.stats[4] += sign * event.args[3];
                        break;
                    case 7:
                        hero.stats[5] += sign * event.args[3];
                        break;
                    case 8:
                        hero.stats[6] += sign * event.args[3];
                        break;
                    case 9:
                        hero.stats[7] += sign * event.args[3];
                        break;
                    case 10:
                        hero.exp += sign * event.args[3];
                        if (hero.exp < 0) {
                            hero.exp = 0;
                        }
                        break;
                    case 11:
                        Camera.sharedPoints += sign * event.args[3];
                        if (Camera.sharedPoints < 0) {
                            Camera.sharedPoints = 0;
                        }
                }

                hero.recalculate();
                event.done = true;
                break;
            case '\u0017':
                if (event.args[0] == 1) {
                    for(i = 0; i < gameState.map.objects.length; ++i) {
                        if (gameState.map.objects[i].category == 1) {
                            Block.active[gameState.map.objects[i].id] = true;
                            Block.blocking[gameState.map.objects[i].id] = true;
                        }
                    }
                } else {
                    for(i = 0; i < gameState.map.objects.length; ++i) {
                        if (gameState.map.objects[i].category == 1) {
                            Block.active[gameState.map.objects[i].id] = false;
                            Block.blocking[gameState.map.objects[i].id] = false;
                        }
                    }
                }

                event.done = true;
                break;
            case '\u0018':
                if (hasTarget) {
                    event.done = true;
                    return;
                }

                if (event.firstRun) {
                    Bullet newMarker = new Bullet();
                    newMarker.id = (short)(frameCounter + phase2 + -1);
                    this.effects.addElement(newMarker);
                    newMarker.x = (short)(event.args[0] * 16 + 8);
                    newMarker.y = (short)(event.args[1] * 16 + 8);
                    newMarker.spriteId = (short)event.args[2];
                    newMarker.animId = (byte)event.args[3];
                    newMarker.duration = (short)event.args[4];
                    newMarker.layer = (byte)event.args[5];
                    SoundPlayer.instance.load("/s/" + newMarker.spriteId + ".otr", newMarker.spriteId);
                    newMarker.active = true;
                    event.firstRun = false;
                }

                for(i = 0; i < this.effects.size(); ++i) {
                    Bullet marker = (Bullet)this.effects.elementAt(i);
                    if (frameCounter + phase2 + -1 == marker.id) {
                        if (marker.duration == 0) {
                            event.done = true;
                        }

                        if (event.done) {
                            marker.active = false;
                        }

                        return;
                    }
                }

                return;
            case '\u0019':
                for(i = 0; i < 3; ++i) {
                    Block.anchors[event.args[0]][i] = (short)event.args[i + 1];
                }

                Block.facing[event.args[0]] = (byte)event.args[4];
                event.done = true;
                break;
            case '\u001a':
                // Pan the view towards a tile, clamped to the map
                if (event.firstRun) {
                    event.state[0] = Camera.viewX;
                    event.state[1] = Camera.viewY;
                    event.state[2] = event.args[2];
                    int targetX = event.args[0] * 16 + 8;
                    int targetY = event.args[1] * 16 + 8;
                    event.state[3] = targetX - 320 < 0 ? 0 : targetX - 320;
                    event.state[4] = targetY - 180 < 0 ? 0 : targetY - 180;
                    if (gameState.map.width >= 640) {
                        event.state[3] = event.state[3] + 640 > gameState.map.width ? gameState.map.width - 640 : event.state[3];
                    } else {
                        event.state[3] = event.state[3] + 640 > gameState.map.width ? 0 : event.state[3];
                    }

                    if (gameState.map.height >= 360) {
                        event.state[4] = event.state[4] + 360 > gameState.map.height ? gameState.map.height - 360 : event.state[4];
                    } else {
                        event.state[4] = event.state[4] + 360 > gameState.map.height ? 0 : event.state[4];
                    }

                    event.firstRun = false;
                }

                if (hasTarget) {
                    Camera.viewX = (short)event.state[3];
                    Camera.viewY = (short)event.state[4];
                    event.done = true;
                    return;
                }

                int offsetX = event.state[0] - event.state[3];
                int offsetY = event.state[1] - event.state[4];
                if (offsetX == 0 && offsetY == 0) {
                    Camera.viewX = (short)event.state[3];
                    Camera.viewY = (short)event.state[4];
                    event.done = true;
                } else {
                    int signX = offsetX < 0 ? 1 : -1;
                    int signY = offsetY < 0 ? 1 : -1;
                    int moveX = signX * event.state[2] * Math.abs(offsetX) / Renderer.sqrt(offsetX * offsetX + offsetY * offsetY);
                    int moveY = signY * event.state[2] * Math.abs(offsetY) / Renderer.sqrt(offsetX * offsetX + offsetY * offsetY);
                    if (offsetX != 0) {
                        moveX = signX * Math.max(1, Math.abs(moveX));
                    }

                    if (offsetY != 0) {
                        moveY = signY * Math.max(1, Math.abs(moveY));
                    }

                    int deltaX = (byte)signX * Math.min(Math.abs(moveX), Math.abs(offsetX));
                    int deltaY = (byte)signY * Math.min(Math.abs(moveY), Math.abs(offsetY));
                    if (offsetX != 0) {
                        event.state[0] += deltaX;
                        event.state[0] = event.state[0] < 0 ? 0 : event.state[0];
                        Camera.viewX = (short)(event.state[0] + 640 > gameState.map.width ? gameState.map.width - 640 : event.state[0]);
                    }

                    if (offsetY != 0) {
                        event.state[1] += deltaY;
                        event.state[1] = event.state[1] < 0 ? 0 : event.state[1];
                        Camera.viewY = (short)(event.state[1] + 360 > gameState.map.height ? gameState.map.height - 360 : event.state[1]);
                    }
                }
                break;
            case '\u001b':
                if (event.args[1] == 0) {
                    this.shaking = event.args[0] == 0;
                    if (this.shaking) {
                        this.dialogTimer = (short)(360 / event.args[2]);
                    }
                } else if (hasTarget) {
                    this.shaking = event.args[0] == 0;
                    if (this.shaking) {
                        this.dialogTimer = (short)(360 / event.args[2]);
                    }
                } else {
                    this.activeTimers[0] = true;
                    this.hovering = event.args[0] == 0;
                    this.fadeCounter = (byte)(this.hovering ? 0 : 11);
                    this.dialogTimer = (short)(360 / event.args[2]);
                    this.onTap(this.selectedIndex, (byte)8);
                }

                event.done = true;
                break;
            case '\u001c':
                GameData.switches[event.args[0]] = event.args[1] == 1;
                event.done = true;
                break;
            case '\u001d':
                if (!hasTarget) {
                    this.activeTimers[1] = true;
                    this.dragging = event.args[0] == 0;
                    this.effectType = (byte)event.args[1];
                    if (this.effectType == 0) {
                        this.effectType = (byte)Renderer.random(1, 4);
                    }

                    switch(this.effectType) {
                        case 1:
                            this.endFrame = (byte)(this.dragging ? 0 : 36);
                            break;
                        case 2:
                            this.endFrame = (byte)(this.dragging ? 0 : 21);
                            break;
                        case 3:
                            this.endFrame = (byte)(this.dragging ? 0 : 36);
                            break;
                        case 4:
                            this.endFrame = (byte)(this.dragging ? 0 : 21);
                    }

                    this.onTap(this.selectedIndex, (byte)8);
                }

                event.done = true;
                break;
            case '\u001e':
                if (event.args[0] == 0) {
                    Camera.partyMerged = false;
                    heroes[activeHero].setAction((byte)4, true);
                    heroes[activeHero].setDirection(heroes[activeHero].direction);
                    if (event.args[1] == 0) {
                        for(i = 0; i < partySize; ++i) {
                            if (partyOrder[i] != activeHero) {
                                heroes[partyOrder[i]].visible = true;
                                heroes[partyOrder[i]].setDirection(heroes[activeHero].direction);
                                heroes[partyOrder[i]].tileX = heroes[activeHero].tileX;
                                heroes[partyOrder[i]].tileY = heroes[activeHero].tileY;
                                heroes[partyOrder[i]].px = heroes[activeHero].px;
                                heroes[partyOrder[i]].py = heroes[activeHero].py;
                                heroes[partyOrder[i]].setState((byte)0, true);
                            }

                            heroes[partyOrder[i]].resetFollow();
                        }
                    } else {
                        for(i = 0; i < partySize; ++i) {
                            heroes[partyOrder[i]].resetFollow();
                        }
                    }
                } else {
                    Camera.partyMerged = true;
                    heroes[activeHero].setAction((byte)8, true);
                    heroes[activeHero].setDirection(heroes[activeHero].direction);
                    if (event.args[1] == 0) {
                        for(i = 0; i < partySize; ++i) {
                            if (partyOrder[i] != activeHero) {
                                heroes[partyOrder[i]].visible = false;
                            }
                        }
                    }
                }

                heroes[activeHero].setAnimation((byte)-1, (byte)-1);
                event.done = true;
                break;
            case '\u001f':
                if (!hasTarget) {
                    mapState.reset();
                    mapState.kind = (byte)event.args[0];
                    mapState.params = new short[2];
                    mapState.params[0] = (short)event.args[1];
                    mapState.params[1] = (short)event.args[2];
                    this.loadDialog(mapState, (short)event.args[3], "/bin/dialog" + event.args[4] + ".bin");
                    previousIndex = this.selectedIndex;
                    mapState.active = true;
                    switch(mapState.kind) {
                        case 0:
                            mapState.configure(Tables.rows[1][2]);
                            this.initTradeMenu();
                            this.onTap(this.selectedIndex, (byte)34);
                            break;
                        case 1:
                            mapState.configure(Tables.rows[2][2]);
                            this.initMovementRange();
                            this.onTap(this.selectedIndex, (byte)21);
                            break;
                        case 2:
                            mapState.configure(Tables.rows[3][2]);
                            this.clearMoveState();
                            this.onTap(this.selectedIndex, (byte)14);
                            break;
                        case 3:
                            mapState.configure(Tables.rows[4][2]);
                            this.initPickMenu();
                            this.onTap(this.selectedIndex, (byte)42);
                    }
                }

                event.done = true;
        }

    }
}
