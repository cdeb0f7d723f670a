/*
 * Keeps one animated actor's state and draws and advances it each frame. The constructor loads an
 * image and an act sheet by sprite id and copies their parts. resetAction then picks a first
 * sequence through setAction, which chooses frameList from sequences by type, action and
 * direction. Per frame the caller runs update (advance frameIndex, move, switch action), interact
 * (overlap tests against the hero) and draw (shadow, then frame parts). Most effects reach other
 * actors through shared GameCanvas statics such as hero, trail, heroBob, shaking, needsInit,
 * switchPressed and the boss target fields.
 */
package unnamed;

import game.DOGMIDlet;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ActorSprite {
    /**
     * Picks /spr/n<id>.png and /act/n<id>.act; id 0 is handled as the hero throughout (heroBob
     * offset, input, tile probe, hit test, vibration).
     */
    public int spriteId;
    /**
     * Behaviour code tested in setAction, update, draw and interact; it decides the sequence
     * layout, the movement and which collisions apply.
     */
    public int type;
    public Image image;
    /**
     * Indexed by currentFrame; a null entry draws nothing.
     */
    public AnimFrame[] frames;
    /**
     * pieces[layer][index] holds the source rectangle of one frame part; pieceCounts[layer] bounds
     * the index and draw stops at the first part past it.
     */
    public HitBox[][] pieces;
    public int[] pieceCounts;
    public int width;
    public int height;
    /**
     * Frame ids of the running sequence, set by setAction and read at frameIndex by draw and
     * drawOverlay.
     */
    public int[] frameList;
    public int frameIndex;
    public AnimSequence[] sequences;
    /**
     * World position; screenX and screenY add the camera offset passed to draw.
     */
    public int posX;
    public int posY;
    /**
     * Directions run 1-4. Input maps heldUp to 1, heldRight to 2, heldDown to 3 and heldLeft to 4.
     */
    public byte direction = 1;
    /**
     * Only draw and drawOverlay write these, so update's type 7 off-screen test and pushFromEdge
     * see the values from the last draw.
     */
    public int screenX;
    public int screenY;
    /**
     * Repeat count for type 10 patrol steps and the speed passed to stepSprite.
     */
    public int speed = 2;
    /**
     * Direction of movement used by the hero's tile probe in update; setDirection writes it
     * together with direction, and 0 means no probe cell is computed.
     */
    public byte moveDir;
    public boolean alive = true;
    /**
     * Counts draws except in GameCanvas.state 18; setAction zeroes it, and many update branches
     * advance a frame only when its low bit is clear, which halves their frame rate.
     */
    public long tick;
    /**
     * patrolIndex wraps at patrolCycle.length but reads patrolDirs, so patrolDirs must hold at
     * least as many entries as patrolCycle.
     */
    public byte[] patrolDirs;
    public int[] patrolCycle;
    public int patrolIndex;
    /**
     * Pixels per step for moveStep, the hero's probe, type 10 patrol and stepSprite.
     */
    public int stepSize = 1;
    /**
     * Current action code; for type 13 it runs 6 to 12, and setAction chooses frameList from it.
     */
    public int action = 0;
    public int currentFrame;
    /**
     * Subtracted from posY and cleared when a type 12 actor resets on needsInit.
     */
    public int jumpOffset;
    /**
     * Added to posY on every type 7 update, so a nonzero value makes the flyer drift vertically.
     */
    public int gravity;
    /**
     * Only needed inside the constructor; it is cleared after its arrays are copied.
     */
    public Sheet actFile;
    /**
     * Arena points for the type 13 boss: (leftX, midY), (midX, topY), (rightX, midY) and (midX,
     * bottomY) are the four points its diagonal moves in action 12 end on.
     */
    public int topY = 80;
    public int midY = 170;
    public int bottomY = 260;
    public int leftX = 80;
    public int rightX = 260;
    public int midX = 170;
    /**
     * Step counts passed to steerHero while walking, moveHero during action 2 and moveHero during
     * action 4.
     */
    public static byte WALK_STEPS = 6;
    public static byte LUNGE_STEPS = 8;
    public static byte DASH_STEPS = 15;

    /**
     * Any exception while loading is swallowed, leaving image or the sheet fields null;
     * resetAction then selects the first sequence.
     */
    public ActorSprite(int id, int type, int param) {
        this.spriteId = id;
        this.type = type;
        // Type 3 starts dead, and because setAction ignores dead actors, resetAction below leaves
        // frameList unset for it.
        if (type == 3) {
            this.alive = false;
        }
        try {
            this.image = GameCanvas.loadCachedImage("/spr/n" + id + ".png");
            this.actFile = GameCanvas.loadSheet("/act/n" + id + ".act");
        } catch (Exception ignored) {
        }

        if (this.actFile != null) {
            this.pieceCounts = this.actFile.pieceCounts;
            this.pieces = this.actFile.pieces;
            this.frames = this.actFile.frames;
            this.sequences = this.actFile.sequences;
            this.width = this.actFile.width;
            this.height = this.actFile.height;
        }

        // The frame, piece and sequence arrays stay referenced from the fields above after the
        // sheet itself is dropped.
        this.actFile = null;
        this.resetAction();
    }

    /**
     * Restarts animation: frameIndex and tick go to 0 and the shared heroBob is cleared. The index
     * into sequences depends on type. Example for the default layout of five sequences per
     * direction: direction 3, action 2 gives 2 + 2 * 5 = 12.
     */
    public final void setAction(byte newAction) {
        // Dead actors and type 1 keep their current frameList, so revive an actor before calling
        // this.
        if (!alive || type == 1) return;
        this.frameIndex = 0;
        this.tick = 0L;
        GameCanvas.heroBob = 0;
        this.action = newAction;
        // Type 13 uses seven sequences per direction starting at action 6; action 9 facing
        // direction 2 gives 9 - 6 + 7 = 10.
        if (this.type == 13) {
            this.frameList = this.sequences[newAction - 6 + (this.direction - 1) * 7].frameIds;
        } else if (this.type == 2) {
            this.frameList = this.sequences[newAction > 0 ? 1 : 0].frameIds;
        } else if (this.type != 3 && this.type != 6 && this.type != 10) {
            if (this.type != 4 && this.type != 5 && this.type != 8) {
                if (this.type == 7) {
                    // Type 7 masks the action to 0-7, type 11 to 0-1 and type 12 takes it modulo
                    // 3, so the action chooses the sequence directly.
                    this.frameList = this.sequences[newAction & 0x7].frameIds;
                } else if (this.type == 11) {
                    this.frameList = this.sequences[newAction & 0x1].frameIds;
                } else if (this.type == 12) {
                    this.frameList = this.sequences[newAction % 3].frameIds;
                } else if (this.action == 5 && spriteId == 0) {
                    if (GameCanvas.vibraOn && GameCanvas.vibraAvailable) {
                        DOGMIDlet.display.vibrate(100);
                    }
                    this.frameList = this.sequences[this.sequences.length - 1].frameIds;
                } else {
                    // Default layout: five sequences per direction, as in the example above.
                    this.frameList = this.sequences[newAction + (this.direction - 1) * 5].frameIds;
                }
            } else {
                // Types 4, 5 and 8 play sequence 0 for every action.
                this.frameList = this.sequences[0].frameIds;
            }
        } else {
            this.frameList = this.sequences[this.direction - 1].frameIds;
        }
    }

    /**
     * Types 6 and 10 start in action 1 (moving), type 13 in its first action 6, all others in idle
     * 0.
     */
    public final void resetAction() {
        if (this.type == 6 || this.type == 10) {
            setAction((byte) 1);
        } else if (this.type == 13) {
            setAction((byte) 6);
        } else {
            setAction((byte) 0);
        }
    }

    /**
     * Draws a shadow where the type calls for one, then each part of the current frame, at
     * position plus the given offset.
     */
    public final void draw(Graphics g, int offsetX, int offsetY) {
        // tick is counted here rather than in update, so tick-gated animation stalls while state
        // is 18.
        if (GameCanvas.state != 18) {
            tick++;
        }
        // Sprite 11 is hidden while timerOn is false, though tick still advanced above.
        if (spriteId == 11 && !GameCanvas.timerOn) {
            return;
        }
        this.screenX = this.posX + offsetX;
        this.screenY = this.posY + offsetY;
        // Only the hero bobs; heroBob is written in update by a type 2 actor in action 2.
        if (spriteId == 0) {
            this.screenY += GameCanvas.heroBob;
        }
        // Type 1 never has a frameList, so it always shows frame 0.
        if (this.type == 1) {
            this.currentFrame = 0;
        } else {
            if (frameIndex < this.frameList.length) {
                this.currentFrame = frameList[frameIndex];
            }
            // A ground shadow is drawn for type 0, for type 2 when idle and for type 6 except
            // sprites 28 and 29; of the rest, only type 13 draws its own shadow below.
            if ((this.type != 2 || action != 0) && this.type != 0 && (this.type != 6 || (spriteId == 28 || spriteId == 29))) {
                if (this.type == 13) {
                    // boss shadow; grows as the boss drops onto its target
                    g.setColor(3431029);
                    // While dropping in action 9 the shadow sits at the landing row and grows as
                    // the gap closes: gap 100 gives size 0, gap 50 gives 20 by 8, gap 0 the full
                    // 40 by 16, kept centred by the matching x and y shift.
                    if (action == 9) {
                        int dropDistance;
                        if ((dropDistance = GameCanvas.bossTargetY - posY) <= 100) {
                            g.fillArc(this.screenX + width / 2 - 20 + 20 * dropDistance / 100, GameCanvas.bossTargetY + offsetY + height / 2 - 8 + 8 * dropDistance / 100, 40 - 40 * dropDistance / 100, 16 - 16 * dropDistance / 100, 0, 360);
                        }
                    } else if (action != 8) {
                        // Nothing is drawn while the boss rises in action 8; any other action uses
                        // a full 40 by 16 ellipse centred on the boss.
                        g.fillArc(this.screenX + width / 2 - 20, this.screenY + height / 2 - 8, 40, 16, 0, 360);
                    }
                }
            } else {
                // ground shadow, tinted per level
                if (GameCanvas.level == 5) {
                    g.setColor(3431029);
                } else if (GameCanvas.level == 4) {
                    g.setColor(57788645);
                } else {
                    g.setColor(9599064);
                }

                // The hero's shadow is widened by 3 px per side and shifted 3 px against the
                // facing; during action 2 after its first frame the margin drops to 1 with no
                // shift.
                int inset = 0;
                int shift = 0;
                if (spriteId == 0) {
                    inset = 3;
                    if (direction == 4) {
                        shift = 3;
                    }
                    if (direction == 2) {
                        shift = -3;
                    }
                    if (action == 2 && frameIndex != 0) {
                        inset = 1;
                        shift = 0;
                    }
                }
                // Example: a 20 by 10 hero facing 4 at (100, 50) gets an ellipse at (97, 47) sized
                // 32 by 16.
                g.fillArc(this.screenX - inset * 2 + shift, this.screenY - inset, width + inset * 4, height + inset * 2, 0, 360);
            }
        }

        AnimFrame frame;
        // Each part names a layer, a piece index, an offset and a transform; parts wholly off
        // screen are culled before drawing.
        if ((frame = this.frames[this.currentFrame]) != null) {
            for (int part = 0; part < frame.partCount; ++part) {
                int layer = frame.partLayers[part];
                int pieceIndex;
                // A piece index beyond its layer's count ends drawing of the whole frame, not just
                // this part.
                if ((pieceIndex = frame.partIndices[part]) >= this.pieceCounts[layer]) return;
                HitBox piece = this.pieces[layer][pieceIndex];
                if (this.screenX + frame.partX[part] + piece.width >= 0 && this.screenX + frame.partX[part] < GameCanvas.screenWidth && this.screenY + frame.partY[part] + piece.height >= 0 && this.screenY + frame.partY[part] < GameCanvas.screenHeight) {
                    // Layer 0 comes from this actor's image; layer 1 comes from shadowImage for
                    // type 0 or the bullet's image for type 13 and is skipped for other types;
                    // other layers are not drawn.
                    if (layer == 0) {
                        GameCanvas.drawRegion(g, image, piece.x, piece.y, piece.width, piece.height, frame.partTransforms[part], this.screenX + frame.partX[part], this.screenY + frame.partY[part], 0);
                    } else if (this.type == 0 && layer == 1) {
                        GameCanvas.drawRegion(g, GameCanvas.shadowImage, piece.x, piece.y, piece.width, piece.height, frame.partTransforms[part], this.screenX + frame.partX[part], this.screenY + frame.partY[part], 0);
                    } else if (this.type == 13 && layer == 1) {
                        GameCanvas.drawRegion(g, GameCanvas.bullet.image, piece.x, piece.y, piece.width, piece.height, frame.partTransforms[part], this.screenX + frame.partX[part], this.screenY + frame.partY[part], 0);
                    }
                }
            }
        }
    }

    /**
     * Draws only layer 1 parts, from this actor's own image, with no shadow and without advancing
     * tick.
     */
    public final void drawOverlay(Graphics g, int x, int y) {
        this.screenX = this.posX + x;
        this.screenY = this.posY + y;
        // Unlike draw there is no bounds check here, so frameIndex must be inside frameList.
        this.currentFrame = this.frameList[this.frameIndex];
        AnimFrame frame;
        if ((frame = this.frames[this.currentFrame]) != null) {
            for (int part = 0; part < frame.partCount; ++part) {
                int layer = frame.partLayers[part];
                int pieceIndex;
                if ((pieceIndex = frame.partIndices[part]) >= this.pieceCounts[layer]) return;
                HitBox piece = this.pieces[layer][pieceIndex];
                // Same off-screen cull as draw, with the layer test added so other parts are
                // skipped.
                if (this.screenX + frame.partX[part] + piece.width >= 0 && this.screenX + frame.partX[part] < GameCanvas.screenWidth && this.screenY + frame.partY[part] + piece.height >= 0 && this.screenY + frame.partY[part] < GameCanvas.screenHeight && layer == 1) {
                    GameCanvas.drawRegion(g, image, piece.x, piece.y, piece.width, piece.height, frame.partTransforms[part], this.screenX + frame.partX[part], this.screenY + frame.partY[part], 0);
                }
            }
        }
    }

    /**
     * Advances one update: animation step, movement and action changes, with a branch per action
     * code.
     */
    public final void update() {
        if (type == 1 || !alive) return;

        // The boss stays frozen until bossActive is set.
        if (type == 13 && !GameCanvas.bossActive) {
            return;
        } else if (type == 7) {
            // Type 7 flies across the screen, advancing a frame every other tick and looping its
            // sequence.
            if ((this.tick & 0x1L) == 0L) {
                ++this.frameIndex;
            }

            if (this.frameIndex >= this.sequences[this.action].frameCount) {
                this.frameIndex = 0;
            }

            // Speed is 7, or 5 when the action is odd; actions below 4 move left and the rest
            // right. Example: action 1 moves posX by -5, action 5 by +5.
            this.posX -= (7 - (this.action & 0x1) * 2) * (this.action < 4 ? 1 : -1);
            this.posY += this.gravity;
            // Leaving the screen by more than 30 px sideways or 20 px vertically kills it; the
            // test uses screenX and screenY from the last draw.
            if (this.screenX >= -30 && this.screenX <= GameCanvas.screenWidth + 30 && this.screenY >= -20 && this.screenY <= GameCanvas.screenHeight + 20) {
                if ((GameCanvas.random.nextInt() & 0xF) == 0) {
                    // Since action & 6 is even, (action & 6) ^ ((action & 6) + 1) is 1, so this
                    // flips the low bit: a 1 in 16 chance per update to switch, for example,
                    // action 2 to 3 and speed 7 to 5.
                    setAction((byte) (this.action & 0x6 ^ (this.action & 0x6) + 1 ^ this.action));
                }
            } else {
                this.alive = false;
            }
        } else {
            // On a level restart a type 12 actor stops the shake, drops its jump offset and
            // returns to idle.
            if (this.type == 12 && GameCanvas.needsInit) {
                GameCanvas.shaking = false;
                this.posY -= this.jumpOffset;
                this.jumpOffset = 0;
                setAction((byte) 0);
            }
            // The hero checks the tile ahead, except while dying after the first tick of that
            // action.
            if (this.spriteId == 0 && (action != 5 || tick <= 1L)) {
                // probe the tile the hero is heading into
                int x = this.posX;
                int y = this.posY;
                int cell = 0;
                // Probe point: one step above posY, at the horizontal centre for moveDir 1 and 3,
                // or 2 px left (moveDir 2) or right (moveDir 4) of centre at half height.
                int probeY = y - this.stepSize;
                switch (this.moveDir) {
                    case 1:
                    case 3:
                        cell = GameCanvas.cellIndex(x + (width >> 1), probeY);
                        break;
                    case 2:
                        cell = GameCanvas.cellIndex(x - 2 + (width >> 1), probeY + (height >> 1));
                        break;
                    case 4:
                        cell = GameCanvas.cellIndex(x + 2 + (width >> 1), probeY + (height >> 1));
                        break;
                    default:
                        break;
                }

                // Stepping onto a hazard while checkTrap is false and not in action 2 starts the
                // trail effect at the hero's position, stops the hero and kills it.
                if (GameCanvas.isHazardTile(cell) && !GameCanvas.checkTrap() && action != 2) {
                    GameCanvas.trail.alive = true;
                    GameCanvas.trail.direction = 1;
                    GameCanvas.trail.posX = this.posX;
                    GameCanvas.trail.posY = this.posY;
                    GameCanvas.trail.setAction((byte) 0);
                    // setAction has to run before alive is cleared, because it returns at once for
                    // dead actors.
                    setAction((byte) 0);
                    this.alive = false;
                    if (GameCanvas.vibraOn && GameCanvas.vibraAvailable) {
                        DOGMIDlet.display.vibrate(100);
                    }
                }
            }

            switch (action) {
                case 0:
                    // Idle animation steps on every other global frame, every fourth for sprite
                    // 10, and on every update for type 3 other than sprite 16.
                    if ((GameCanvas.frame & (spriteId == 10 ? 3 : 1)) == 0 || type == 3 && spriteId != 16) {
                        ++this.frameIndex;
                    }

                    // At the end of the sequence: type 3 effects die, type 5 dies and releases
                    // input, the rest loop.
                    if (this.frameIndex >= this.sequences[this.action].frameCount) {
                        if (this.type == 3) {
                            this.alive = false;
                            // When sprite 11's effect ends with the hero dead, a restart is
                            // requested and timeLeft drops by one unless already negative.
                            if (this.spriteId == 11 && !GameCanvas.hero.alive) {
                                GameCanvas.needsInit = true;
                                if (GameCanvas.timeLeft >= 0) {
                                    --GameCanvas.timeLeft;
                                }
                            }
                        } else if (this.type == 5) {
                            this.alive = false;
                            GameCanvas.inputLocked = false;
                        } else {
                            this.frameIndex = 0;
                        }
                    }

                    // The idle hero turns to a held key, with right, left, down and up checked in
                    // that order, then starts walking; a win shows victory first.
                    if (this.spriteId == 0) {
                        if (GameCanvas.won) {
                            GameCanvas.showVictory();
                            GameCanvas.frameDelay = 70;
                            return;
                        }

                        if (GameCanvas.heldRight || GameCanvas.heldLeft || GameCanvas.heldDown || GameCanvas.heldUp) {
                            if (GameCanvas.heldRight) {
                                direction = 2;
                            } else if (GameCanvas.heldLeft) {
                                direction = 4;
                            } else if (GameCanvas.heldDown) {
                                direction = 3;
                            } else if (GameCanvas.heldUp) {
                                direction = 1;
                            }

                            this.setAction((byte) 1);
                            return;
                        }
                    } else if (this.type == 12 && GameCanvas.switchPressed && (GameCanvas.hero.posY - this.posY) < GameCanvas.screenHeight && GameCanvas.hero.posY > this.posY && Math.abs(GameCanvas.hero.posX - this.posX) < GameCanvas.screenWidth >> 1) {
                        this.setAction((byte) 1);
                        GameCanvas.shaking = true;
                        GameCanvas.switchPressed = false;
                        return;
                    }

                    return;
                case 1:
                    // Action 1 advances a frame on every update.
                    ++this.frameIndex;
                    // Type 9 is left out here and returns to idle further down instead of looping.
                    if (this.type != 9 && this.frameIndex >= this.sequences[this.action].frameCount) {
                        if (this.type == 10) {
                            ++this.patrolIndex;
                            // At each cycle end a type 10 patroller moves to its next patrol step,
                            // wrapping at patrolCycle.length.
                            if (this.patrolIndex >= this.patrolCycle.length) {
                                this.patrolIndex = 0;
                            }

                            // Direction and frameList are set directly instead of through
                            // setAction, so tick and frameIndex are not reset here.
                            this.direction = this.patrolDirs[this.patrolIndex];
                            this.frameList = this.sequences[this.direction - 1].frameIds;
                            // The shared trail effect is started at the patroller when it is on
                            // screen and the trail is not already running.
                            if (GameCanvas.isOnScreen(this) && !GameCanvas.trail.alive) {
                                GameCanvas.trail.alive = true;
                                GameCanvas.trail.direction = 1;
                                GameCanvas.trail.posX = this.posX;
                                GameCanvas.trail.posY = this.posY;
                                GameCanvas.trail.setAction((byte) 0);
                            }
                        }

                        this.frameIndex = 0;
                    }

                    // The walking hero keeps steering while any direction key is held and goes
                    // idle otherwise.
                    if (this.spriteId == 0) {
                        if (GameCanvas.heldRight || GameCanvas.heldLeft || GameCanvas.heldDown || GameCanvas.heldUp) {
                            DOGMIDlet.game.steerHero(WALK_STEPS);
                            return;
                        }

                        this.setAction((byte) 0);
                        return;
                    }

                    if (this.type == 9) {
                        if (this.frameIndex >= this.sequences[this.action].frameCount) {
                            this.setAction((byte) 0);
                        }

                        return;
                    } else {
                        // Type 10 moves speed steps of stepSize per update; for example speed 2
                        // and stepSize 1 give 2 px.
                        if (this.type == 10) {
                            this.moveDir = this.direction;
                            // Here 1 adds to posY, 2 subtracts from posX, 3 subtracts from posY
                            // and 4 adds to posX.
                            for (int i = 0; i < this.speed; ++i) {
                                switch (this.direction) {
                                    case 1:
                                        this.posY += this.stepSize;
                                        break;
                                    case 2:
                                        this.posX -= this.stepSize;
                                        break;
                                    case 3:
                                        this.posY -= this.stepSize;
                                        break;
                                    case 4:
                                        this.posX += this.stepSize;
                                }
                            }

                            return;
                        } else if (this.type == 11) {
                            if (GameCanvas.needsInit) {
                                this.setAction((byte) 0);
                            }

                            return;
                        }

                        // Types 12 and sprite 29 step twice as far; for example stepSize 2 gives a
                        // step length of 4.
                        int stepLength = this.stepSize * (this.type != 12 && this.spriteId != 29 ? 1 : 2);
                        GameCanvas.stepSprite(this, direction, speed, stepLength);
                        return;
                    }
                case 2:
                    // The hero's action 2 pushes it away from its facing by LUNGE_STEPS each
                    // update until the sequence ends, stepping frames on every other global frame.
                    if (this.spriteId == 0) {
                        if ((GameCanvas.frame & 0x1) == 0) {
                            ++this.frameIndex;
                        }

                        if (this.frameIndex >= this.sequences[this.action].frameCount) {
                            this.setAction((byte) 0);
                            return;
                        }

                        // The push goes opposite to the facing, so facing 2 moves the hero in
                        // direction 4.
                        DOGMIDlet.game.moveHero(oppositeDirection(direction), LUNGE_STEPS);
                        return;
                    } else if (this.type == 12) {
                        ++this.frameIndex;
                        if (this.frameIndex >= this.sequences[this.action].frameCount) {
                            this.setAction((byte) 0);
                            return;
                        }

                        return;
                    } else {
                        // Other actors loop action 2 while the hero stays alive.
                        if ((this.tick & 0x1L) == 0L) {
                            ++this.frameIndex;
                        }

                        if (this.frameIndex >= this.sequences[this.action].frameCount) {
                            this.frameIndex = 0;
                        }

                        // The frame index doubles as the hero's vertical bob while the hero is
                        // idle.
                        if (GameCanvas.hero.action == 0) {
                            GameCanvas.heroBob = this.frameIndex;
                        } else {
                            GameCanvas.heroBob = 0;
                        }

                        // When the hero dies, this actor switches to action 1.
                        if (!GameCanvas.hero.alive) {
                            this.setAction((byte) 1);
                        }

                        return;
                    }
                case 3:
                    // Frames advance every other tick, or every tick when facing 1.
                    if ((this.tick & 0x1L) == 0L || this.direction == 1) {
                        ++this.frameIndex;
                    }

                    // The length check uses the five-per-direction index from setAction's default
                    // layout.
                    if (this.frameIndex >= this.sequences[action + (this.direction - 1) * 5].frameCount) {
                        this.frameIndex = 0;
                    }

                    return;
                case 4:
                    // Action 4 pushes the hero away from its facing by DASH_STEPS every update
                    // until the sequence ends.
                    ++this.frameIndex;
                    DOGMIDlet.game.moveHero(oppositeDirection(direction), DASH_STEPS);
                    if (this.frameIndex >= this.sequences[this.action].frameCount) {
                        this.setAction((byte) 0);
                    }

                    return;
                case 5:
                    // Type 6 in action 5 travels in a straight line and dies once off screen.
                    if (this.type == 6) {
                        switch (this.direction) {
                            case 1:
                                // The step is 18 + 2 * frameIndex; this branch never advances
                                // frameIndex, and setAction leaves it at 0, giving 18 px.
                                this.posY += 18 + this.frameIndex * 2;
                                break;
                            case 2:
                                this.posX -= 18 + this.frameIndex * 2;
                                break;
                            case 3:
                                this.posY -= 18 + this.frameIndex * 2;
                                break;
                            case 4:
                                this.posX += 18 + this.frameIndex * 2;
                        }

                        if (!GameCanvas.isOnScreen(this)) {
                            this.alive = false;
                        }

                        return;
                    } else {
                        // Dying or pickup animation: frames advance every other tick and are
                        // counted against the last sequence, which is the hero's death sequence.
                        if ((this.tick & 0x1L) == 0L) {
                            ++this.frameIndex;
                        }

                        if (this.frameIndex >= this.sequences[this.sequences.length - 1].frameCount) {
                            // When the hero's death ends, a restart is requested and timeLeft
                            // drops by one unless already negative.
                            if (this.spriteId == 0) {
                                GameCanvas.needsInit = true;
                                if (GameCanvas.timeLeft >= 0) {
                                    --GameCanvas.timeLeft;
                                }
                            } else if (this.type == 2) {
                                this.alive = false;
                            }
                        }

                        return;
                    }
                case 6:
                    // Boss idle: loops its animation and decides the next move.
                    if ((this.tick & 0x1L) == 0L) {
                        ++this.frameIndex;
                    }

                    if (this.frameIndex >= this.sequences[this.action - 6].frameCount) {
                        this.frameIndex = 0;
                    }

                    // Waiting at the aim point, the boss acts only when tick is a multiple of 32.
                    if (this.posY == GameCanvas.aimY && this.posX == GameCanvas.aimX) {
                        if ((this.tick & 0x1FL) == 0L) {
                            GameCanvas.bossHit = false;
                            // With bossHp 2 the boss faces 1 and keeps the current target;
                            // otherwise a random direction 1-4 picks a landing point: 1 is (aimX,
                            // bottomY), 2 is (leftX, midY), 3 is (aimX, topY), 4 is (rightX,
                            // midY).
                            if (GameCanvas.bossHp == 2) {
                                this.direction = 1;
                            } else {
                                this.direction = (byte) ((GameCanvas.random.nextInt() & 0x3) + 1);
                                switch (this.direction) {
                                    case 1:
                                        GameCanvas.bossTargetX = GameCanvas.aimX;
                                        GameCanvas.bossTargetY = this.bottomY;
                                        break;
                                    case 2:
                                        GameCanvas.bossTargetX = this.leftX;
                                        GameCanvas.bossTargetY = this.midY;
                                        break;
                                    case 3:
                                        GameCanvas.bossTargetX = GameCanvas.aimX;
                                        GameCanvas.bossTargetY = this.topY;
                                        break;
                                    case 4:
                                        GameCanvas.bossTargetX = this.rightX;
                                        GameCanvas.bossTargetY = this.midY;
                                }
                            }

                            this.setAction((byte) 7);
                        }

                        return;
                    } else if (GameCanvas.bossHp == 1 && !GameCanvas.bossHit) {
                        if (this.posY >= this.bottomY) {
                            this.direction = (byte) (2 + (GameCanvas.random.nextInt() & 0x1));
                        }

                        if (this.posX >= this.rightX) {
                            this.direction = (byte) (1 + (GameCanvas.random.nextInt() & 0x1));
                        }

                        if (this.posX <= this.leftX) {
                            this.direction = (byte) (3 + (GameCanvas.random.nextInt() & 0x1));
                        }

                        if (this.posY <= this.topY) {
                            this.direction = (byte) (1 + (GameCanvas.random.nextInt() & 0x1) * 3);
                        }

                        this.setAction((byte) 12);
                        return;
                    } else {
                        // In every other case the boss heads back toward the aim point.
                        this.setAction((byte) 7);
                        GameCanvas.bossTargetX = GameCanvas.aimX;
                        GameCanvas.bossTargetY = GameCanvas.aimY;
                        return;
                    }
                case 7:
                    // Wind-up before jumping: when it ends the boss starts rising.
                    if ((this.tick & 0x1L) == 0L) {
                        ++this.frameIndex;
                    }

                    if (this.frameIndex >= this.sequences[this.action - 6].frameCount) {
                        this.setAction((byte) 8);
                        // At the aim point with bossHp 2, chasing stops and the landing point is
                        // derived from bossX, bossY and aimImage's size, less half the boss's own
                        // size.
                        if (GameCanvas.bossHp == 2 && this.posY == GameCanvas.aimY && this.posX == GameCanvas.aimX) {
                            GameCanvas.bossChase = false;
                            GameCanvas.bossTargetX = GameCanvas.bossX + GameCanvas.aimImage.getWidth() - width / 2;
                            GameCanvas.bossTargetY = GameCanvas.bossY + GameCanvas.aimImage.getHeight() / 6 - height / 2;
                        }
                    }

                    return;
                case 8:
                    // Rises 16 px per update while looping its animation.
                    if ((this.tick & 0x1L) == 0L) {
                        ++this.frameIndex;
                    }

                    if (this.frameIndex >= this.sequences[this.action - 6].frameCount) {
                        this.frameIndex = 0;
                    }

                    this.posY -= 16;
                    // Once above -16 the boss moves horizontally to bossTargetX while off screen
                    // and starts dropping.
                    if (this.posY < -16) {
                        this.posX = GameCanvas.bossTargetX;
                        this.setAction((byte) 9);
                    }

                    return;
                case 9:
                    // Action 9 drops 16 px per update toward bossTargetY.
                    if ((this.tick & 0x1L) == 0L) {
                        ++this.frameIndex;
                    }

                    if (this.frameIndex >= this.sequences[this.action - 6].frameCount) {
                        this.frameIndex = 0;
                    }

                    this.posY += 16;
                    // Falls 16 px per update and snaps to bossTargetY. For example, from -20 to 260
                    // that takes 18 updates, reaching 268 before the clamp.
                    if (this.posY > GameCanvas.bossTargetY) {
                        // The landing snaps to the target, starts action 10, vibrates if enabled
                        // and shakes the screen.
                        this.posY = GameCanvas.bossTargetY;
                        this.setAction((byte) 10);
                        if (GameCanvas.vibraOn && GameCanvas.vibraAvailable) {
                            DOGMIDlet.display.vibrate(100);
                        }

                        GameCanvas.shaking = true;
                    }

                    return;
                case 10:
                    // Landing: once the sequence ends, the boss goes idle at the aim point or when
                    // bossHp is 1, and to action 11 otherwise.
                    if ((this.tick & 0x1L) == 0L) {
                        ++this.frameIndex;
                    }

                    if (this.frameIndex >= this.sequences[this.action - 6].frameCount) {
                        if (this.posY == GameCanvas.aimY && this.posX == GameCanvas.aimX || GameCanvas.bossHp == 1) {
                            this.setAction((byte) 6);
                        } else {
                            this.setAction((byte) 11);
                        }
                    }

                    // This test reads the new action's sequence when the line above just switched;
                    // shaking stops from the halfway frame, for example frame 4 of 8.
                    if (this.frameIndex >= this.sequences[this.action - 6].frameCount >> 1) {
                        GameCanvas.shaking = false;
                    }

                    return;
                case 11:
                    // Recovery: at the end the boss idles and resumes chasing.
                    if ((this.tick & 0x1L) == 0L) {
                        ++this.frameIndex;
                    }

                    if (this.frameIndex >= this.sequences[this.action - 6].frameCount) {
                        this.setAction((byte) 6);
                        GameCanvas.bossChase = true;
                    }

                    return;
                case 12:
                    // diagonal move between the four corner points
                    ++this.frameIndex;
                    // A frame advances on every update and the sequence loops.
                    if (this.frameIndex >= this.sequences[this.action - 6].frameCount) {
                        this.frameIndex = 0;
                    }

                    // Each branch moves 4 px diagonally per update until both coordinates reach
                    // its end point, then snaps there and idles. Example: from (260, 170) with
                    // direction 1, 23 updates reach (168, 262), which snaps to (170, 260).
                    switch (this.direction) {
                        case 1:
                            if (this.posY <= this.midY && this.posX < this.midX) {
                                this.posX -= 4;
                                this.posY += 4;
                                if (this.posX <= this.leftX && this.posY >= this.midY) {
                                    this.posX = this.leftX;
                                    this.posY = this.midY;
                                    this.setAction((byte) 6);
                                }
                            } else {
                                this.posX -= 4;
                                this.posY += 4;
                                if (this.posX <= this.midX && this.posY >= this.bottomY) {
                                    this.posX = this.midX;
                                    this.posY = this.bottomY;
                                    this.setAction((byte) 6);
                                }
                            }
                            break;
                        case 2:
                            if (this.posY <= this.midY && this.posX > this.midX) {
                                this.posX -= 4;
                                this.posY -= 4;
                                if (this.posX <= this.midX && this.posY <= this.topY) {
                                    this.posX = this.midX;
                                    this.posY = this.topY;
                                    this.setAction((byte) 6);
                                }
                            } else {
                                this.posX -= 4;
                                this.posY -= 4;
                                if (this.posX <= this.leftX && this.posY <= this.midY) {
                                    this.posX = this.leftX;
                                    this.posY = this.midY;
                                    this.setAction((byte) 6);
                                }
                            }
                            break;
                        case 3:
                            if (this.posY >= this.midY && this.posX > this.midX) {
                                this.posX += 4;
                                this.posY -= 4;
                                if (this.posX >= this.rightX && this.posY <= this.midY) {
                                    this.posX = this.rightX;
                                    this.posY = this.midY;
                                    this.setAction((byte) 6);
                                }
                            } else {
                                this.posX += 4;
                                this.posY -= 4;
                                if (this.posX >= this.midX && this.posY <= this.topY) {
                                    this.posX = this.midX;
                                    this.posY = this.topY;
                                    this.setAction((byte) 6);
                                }
                            }
                            break;
                        case 4:
                            if (this.posY >= this.midY && this.posX < this.midX) {
                                this.posX += 4;
                                this.posY += 4;
                                if (this.posX >= this.midX && this.posY >= this.bottomY) {
                                    this.posX = this.midX;
                                    this.posY = this.bottomY;
                                    this.setAction((byte) 6);
                                }
                            } else {
                                this.posX += 4;
                                this.posY += 4;
                                if (this.posX >= this.rightX && this.posY >= this.midY) {
                                    this.posX = this.rightX;
                                    this.posY = this.midY;
                                    this.setAction((byte) 6);
                                }
                            }
                    }
            }

        }
    }

    /**
     * Maps 1 to 3, 2 to 4 and back; any other value gives 1.
     */
    private static int oppositeDirection(int dir) {
        switch (dir) {
            case 1:
                return 3;
            case 2:
                return 4;
            case 3:
                return 1;
            case 4:
                return 2;
            default:
                return 1;
        }
    }

    /**
     * Collision pass; which boxes are compared with the hero depends on type, and a hero already
     * in action 5 is left alone.
     */
    public final void interact() {
        AnimFrame frame;
        // Type 8 kills the hero when its attack box overlaps the hero; frames without an attack
        // box are harmless.
        if (this.type == 8 && GameCanvas.hero.action != 5) {
            if ((frame = this.frames[this.currentFrame]).hasAttackBox && GameCanvas.overlapsHero(frame.attackBox.x + this.posX, frame.attackBox.y + this.posY, frame.attackBox.width, frame.attackBox.height)) {
                GameCanvas.hero.setAction((byte) 5);
            }

        } else if (this.type == 11 && this.action == 0 && GameCanvas.hero.action != 5 && GameCanvas.overlapsHero((frame = this.frames[this.currentFrame]).bodyBox.x + this.posX, frame.bodyBox.y + this.posY, frame.bodyBox.width, frame.bodyBox.height)) {
            // An idle type 11 switch touched by the hero's overlap with its body box is pressed;
            // the pending press later starts a nearby type 12 actor in update.
            this.setAction((byte) 1);
            GameCanvas.switchPressed = true;
        } else {
            // For the remaining listed types, both must be vertically aligned per isAligned,
            // except sprites 29 and 30.
            if (this.type == 0 || this.type == 2 || this.type == 6 || this.type == 10 || this.type == 12 || this.type == 13) {
                if (GameCanvas.hero.action == 5) {
                    return;
                }

                if (!GameCanvas.isAligned(this.posY, height, GameCanvas.hero.posY, GameCanvas.hero.height) && this.spriteId != 29 && this.spriteId != 30) {
                    return;
                }

                // The hero only attacks: its attack box, when the frame has one, is passed to
                // hitEnemies.
                if (this.spriteId == 0) {
                    if ((frame = this.frames[this.currentFrame]).hasAttackBox) {
                        GameCanvas.hitEnemies(frame.attackBox.x + this.posX, frame.attackBox.y + this.posY, frame.attackBox.width, frame.attackBox.height);
                    }

                    return;
                }

                AnimFrame current;
                // An idle type 2 pickup, other than sprite 10, is collected on body overlap;
                // action 5 then plays its second sequence and update removes it when that ends.
                if (this.type == 2 && this.action == 0 && this.spriteId != 10) {
                    boolean touched = GameCanvas.overlapsHero((frame = this.frames[this.currentFrame]).bodyBox.x + this.posX, frame.bodyBox.y + this.posY, frame.bodyBox.width, frame.bodyBox.height);
                    if (touched) {
                        // Sprite 6 adds one to score, sprite 7 adds one to timeLeft and sprite 8
                        // stores its position and the hero's facing in savedX, savedY and
                        // savedDir.
                        if (this.spriteId == 6) {
                            ++GameCanvas.score;
                        } else if (this.spriteId == 7) {
                            ++GameCanvas.timeLeft;
                        } else if (this.spriteId == 8) {
                            GameCanvas.savedX = this.posX;
                            GameCanvas.savedY = this.posY;
                            GameCanvas.savedDir = GameCanvas.hero.direction;
                        }

                        this.setAction((byte) 5);
                    }

                } else if (this.type == 12 && this.action == 1) {
                    // A falling type 12 actor kills the hero on body overlap.
                    if (GameCanvas.overlapsHero((current = this.frames[this.currentFrame]).bodyBox.x + this.posX, current.bodyBox.y + this.posY, current.bodyBox.width, current.bodyBox.height)) {
                        GameCanvas.hero.setAction((byte) 5);
                    }

                } else {
                    current = this.frames[this.currentFrame];
                    // Types 6 and 10 kill the hero on body overlap unless they are in action 5.
                    if ((this.type == 6 || this.type == 10) && this.action != 5 && GameCanvas.overlapsHero(current.bodyBox.x + this.posX, current.bodyBox.y + this.posY, current.bodyBox.width, current.bodyBox.height)) {
                        GameCanvas.hero.setAction((byte) 5);
                    }

                    // The boss hurts only in actions 7, 10 and 12 with no hit pending, using its
                    // bounds widened by 10 px per side and 8 px top and bottom.
                    if (this.type == 13 && !GameCanvas.bossHit && (this.action == 7 || this.action == 10 || this.action == 12) && GameCanvas.hero.overlapsRect(this.posX - 10, this.posY - 8, width + 20, height + 16)) {
                        GameCanvas.hero.setAction((byte) 5);
                    }
                }
            }
        }
    }

    /**
     * Takes one moveStep in dir only when the actor stays inside the given screen bounds; 1 also
     * needs 16 px below minY, and 1 and 4 need posY or posX above stepSize, so the position stays
     * positive.
     */
    public final void pushFromEdge(int dir, int minX, int minY, int maxX, int maxY) {

        switch (dir) {
            case 1:
                if (this.screenY > minY + 16 && this.posY > this.stepSize) {
                    this.moveStep(dir);
                }
                break;
            case 2:
                if (this.screenX + width < maxX) {
                    this.moveStep(dir);
                }
                break;
            case 3:
                if (this.screenY + height < maxY) {
                    this.moveStep(dir);
                }
                break;
            case 4:
                if (this.screenX > minX && this.posX > this.stepSize) {
                    this.moveStep(dir);
                }
        }

    }

    /**
     * Moves one stepSize in the input mapping: 1 up, 2 right, 3 down, 4 left.
     */
    public final void moveStep(int dir) {
        switch (dir) {
            case 1:
                this.posY -= this.stepSize;
                break;
            case 2:
                this.posX += this.stepSize;
                break;
            case 3:
                this.posY += this.stepSize;
                break;
            case 4:
                this.posX -= this.stepSize;
        }

    }

    /**
     * Sets moveDir and direction together; values outside 1-4 change nothing.
     */
    public final void setDirection(int dir) {
        switch (dir) {
            case 1:
                this.moveDir = 1;
                this.direction = 1;
                return;
            case 2:
                this.moveDir = 2;
                this.direction = 2;
                return;
            case 3:
                this.moveDir = 3;
                this.direction = 3;
                return;
            case 4:
                this.moveDir = 4;
                this.direction = 4;
            default:
        }
    }

    /**
     * Faces the reverse of dir through setDirection, so moveDir follows too; other values change
     * nothing.
     */
    public final void setOppositeDirection(int dir) {
        switch (dir) {
            case 1:
                this.setDirection(3);
                return;
            case 2:
                this.setDirection(4);
                return;
            case 3:
                this.setDirection(1);
                return;
            case 4:
                this.setDirection(2);
            default:
        }
    }

    /**
     * Overlap with the actor's full width and height; comparisons are strict, so a rectangle
     * ending at x = 10 does not touch an actor at posX 10.
     */
    public final boolean overlapsRect(int x, int y, int w, int h) {
        return x + w > this.posX && x < this.posX + width && y + h > this.posY && y < this.posY + height;
    }

    /**
     * Same strict test against a box offset from the position by offX and offY, sized boxW by boxH
     * instead of width by height.
     */
    public final boolean overlapsOffsetRect(int x, int y, int w, int h, int offX, int offY, int boxW, int boxH) {
        return x + w > this.posX + offX && x < this.posX + offX + boxW && y + h > this.posY + offY && y < this.posY + offY + boxH;
    }
}
