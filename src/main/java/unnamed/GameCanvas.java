/*
 * Runs the game on one full-screen canvas. The constructor starts a loop thread that, on each
 * pass, handles at most one queued key, may run one line of the loaded script, updates play
 * effects, repaints and then sleeps out the rest of frameDelay. The byte state selects both the
 * key handling in handleKey and the drawing in paint, from the intro and menus through level
 * select, briefing, play, dialog, pause, results and credits. Scripts under "/sd/" build each
 * level one command at a time, and mode decides when the next command may run. Play data sits in
 * static fields, paint also updates sprites and counters, and a record store keeps unlocked levels
 * and best scores.
 */
package unnamed;

import game.DOGMIDlet;

import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends BaseCanvas implements Runnable {
    /**
     * Current screen or phase. handleKey and paint switch on it, and run updates play effects only
     * in 11. Setting it to -1 ends the loop thread and stops refresh and handleKey from
     * repainting.
     */
    public static byte state;
    /**
     * State that the settings, help, about and exit screens go back to: 101 when opened from the
     * title, 18 when opened from the in-game menu.
     */
    public byte returnState;
    /**
     * State that hideNotify interrupted. In pause state 99, key 5 restores it, except that play
     * (11) goes to the in-game menu instead.
     */
    public byte savedState;
    /**
     * Target length of one loop pass in milliseconds; run sleeps for whatever time the frame's
     * work left over. It starts at 70, and hitEnemies raises it to 200 once the boss runs out of
     * hit points, which slows the final frames.
     */
    public static int frameDelay;

    public static Random random = new Random();

    public static int tickCount;
    /**
     * When this is set during play (state 11), the next loop pass either ends the run as game
     * over, if timeLeft is below zero, or puts the hero back at savedX, savedY facing savedDir
     * through scrollMap. It then clears the flag.
     */
    public static boolean needsInit = false;

    /**
     * Denominator of the loading bar. loadScript sets it to the index of the first script line
     * starting with '2', or to the line count if there is none. The bar is cut at scriptIndex *
     * screenWidth / loadProgress, so with 8 lines and a screen 176 px wide, four lines run fill 88
     * px.
     */
    public int loadProgress;

    public static Image headImage;
    public static Image spaceImage;
    public static Image redNumImage;
    public static Image yellowNumImage;
    public static Image rectImage;
    public static Image arrowImage;
    public static Image fireImage;
    public static Image aimImage;
    public static Image bossHeadImage;
    public static Image bossHpImage;
    public static Image introImage;
    public static Image[] uiIcons;
    public static Image bgImage;
    public static Image okButtonImage;
    public static Image loadImage;
    public static Image titleImage;
    public static Image tileImage;
    public static Image chooseImage;
    public static Image introArrowImage;
    public static Image shadowImage;
    public static Image mcImage;
    public static Image mcBgImage;
    public static Image mcNumImage;
    public static Image vibraImage;
    public static Image soundImage;
    public static Image pointImage;
    public static Image overImage;
    public static Image[] introFrames;
    public static Image rainImage;
    public static Image talkImage;
    public static Image cursorImage;
    public static Image introPointImage;
    public static Image exitImage;
    /**
     * Tile sheet of the current level, cut into 16 px tiles by loadLevel.
     */
    public Image mapImage;

    /**
     * Raw map file bytes. They are kept after loadLevel because isWalkable reads cell bytes
     * straight from them: the base byte at 2 + 2 * cell and the top byte right after it, past the
     * two size bytes.
     */
    public static byte[] mapData;

    public static ActorSprite hero;
    public static ActorSprite bullet;
    public static ActorSprite trail;
    public static ActorSprite hitEffect;
    /**
     * Slots 0 to 3 hold the hero, bullet, trail and hit effect. spawnSprite appends after them,
     * and spriteCount is the number of used slots. clearCache swaps in a 256-slot array, which is
     * the bound that spawnSprite checks.
     */
    public static ActorSprite[] sprites = new ActorSprite[172];
    public static int spriteCount;

    /**
     * Camera offsets in pixels, zero or negative: a map point x is drawn at x + mapOffsetX.
     * canScroll keeps mapOffsetX between screenWidth - mapCols * 16 and 0, and does the same for
     * Y.
     */
    public static int mapOffsetX;
    public static int mapOffsetY;

    /**
     * Script names tied to map cells, parallel to triggerCells. moveHero nulls an entry once its
     * script has run, so findTrigger skips it afterwards.
     */
    public String[] triggerNames;
    public int[] triggerCells;

    public static int mapCols;
    public static int mapRows;
    public int tileW;
    public int tileH;

    public static byte cacheCount;

    /**
     * Image cache held as parallel key and image arrays, searched linearly by loadCachedImage.
     * cacheCount is the number of filled slots, and clearCache empties the cache between levels.
     */
    public static byte cacheCapacity = 30;
    public static String[] cacheKeys = new String[GameCanvas.cacheCapacity];
    public static Image[] cacheImages = new Image[GameCanvas.cacheCapacity];
    public int dataPos;
    public static int frame;
    public static int tick;
    /**
     * Cell that held the hero's center on the previous move step. moveHero fires a trigger only
     * when the current cell differs from it, so standing on a trigger cell does not run its script
     * again.
     */
    public int lastCell;

    /**
     * Tile ids that count as hazards. loadLevel reads them from listed cells, and isHazardTile and
     * the level 5 fire overlay compare base tiles against them.
     */
    public static int[] hazardIds;

    public String[] menuItems;
    public int menuIndex;
    /**
     * Index of the next script line for runScript. loadScript resets it, and the loading screen
     * uses it as the numerator of its bar.
     */
    private static int scriptIndex;
    private static Vector scriptLines;

    /**
     * Script gate. 3 lets runScript execute one line per frame. 4 holds the script while a level
     * loads, the camera is replayed, a sprite spawns or a dialog is open. 5 marks a finished
     * script, and it is the only mode in which moveHero fires triggers.
     */
    public static int mode;

    /**
     * Sheet cache of parallel keys and parsed Sheet objects, filled by loadSheet. clearCache
     * resets sheetCount and the key array.
     */
    public static byte sheetCount;
    public static String[] sheetKeys = new String[20];
    public static Sheet[] sheets = new Sheet[20];
    private static int topRow;

    /**
     * Absolute key code stored by keyPressed and read by the loop thread when keyPending is set. A
     * second press before the loop reads it replaces the first.
     */
    public static int lastPressed;

    public static int lastReleased;
    private static SoundPlayer soundPlayer = null;
    public long fireTime;

    /**
     * Time counter, shown in the HUD as one or two yellow digits. If it is below zero when
     * needsInit is handled, the run ends as game over.
     */
    public static int timeLeft;

    public static int score;
    /**
     * Hero pixel position and facing, saved by resumeGame when play starts. The needsInit path
     * replays the camera to this spot.
     */
    public static int savedX;
    public static int savedY;
    public static byte savedDir;

    public String[] dialogLines;
    public int dialogIndex;

    public boolean flyersOn;
    public ActorSprite flyerA;
    public ActorSprite flyerB;

    public static int heroBob;

    /**
     * Time the current trap closed, stamped by checkTrap. After trapDelay milliseconds (3000) the
     * trap is switched to action 1.
     */
    public static long trapTime;

    public static int trapDelay = 3000;

    public static boolean timerOn;

    public static int level;

    public static boolean switchPressed;

    public static boolean shaking;

    /**
     * Vertical offsets added to the play view's y position. stepSprite resets bounceIndex to 0,
     * and run advances it one entry per frame until it rests on the final 0. The view therefore
     * moves by 5, 10, 5, 0 and -5 px over five frames.
     */
    public static int[] bounceOffsets = {5, 10, 5, 0, -5, 0};

    public static int bounceIndex;

    public int shakeX;
    public int shakeY;

    public static boolean bossActive;

    public static int bossX;

    public static int bossY;

    public static int bossTargetX;

    public static int bossTargetY;

    /**
     * Boss hit points, reset to 3 for each level. At 2 the aim marker appears and chases the hero;
     * at 0 the boss dies and won is set. The HUD shows them as pips.
     */
    public static int bossHp = 3;

    /**
     * Set by hitEnemies once a hit on the boss lands. While it is set, further overlaps with the
     * boss are not counted.
     */
    public static boolean bossHit;

    /**
     * Map position of the aim marker drawn by drawSprites. hitEnemies places it on the hero when
     * bossHp drops to 2. While bossChase is set, run moves it 4 px per axis per frame toward the
     * hero.
     */
    public static int aimX;

    public static int aimY;

    public static boolean bossChase;

    public String[] briefingLines;
    public String[] pageLines;

    public int briefingScroll;

    public int pageScroll;
    /**
     * Number of playable levels, 1 to 5. It bounds the level-select cursor, decides how many rows
     * are revealed there and is stored as record byte 0.
     */
    public int unlocked = 1;

    /**
     * On the results screen, the score shown so far, which paint raises by one point per frame
     * until it reaches score. On the title screen it counts star-key presses instead.
     */
    public int displayScore;

    public static boolean won;

    /**
     * Y position of the first credits line in state 103; paint moves it up one pixel per frame.
     */
    public static int creditsY;

    public static boolean soundOn;

    public static boolean vibraOn = true;

    public static boolean savedSound;

    public static boolean savedVibra;

    public static boolean vibraAvailable;
    /**
     * Selected settings row: 0 for sound, 1 for vibration. Row 1 can be chosen only when
     * vibraAvailable is set.
     */
    public int settingsSel;

    /**
     * Top edge of the title menu label, 50 px above the bottom of the screen.
     */
    public int bottomY;

    /**
     * Folder inserted between "/sd/" and the script name in loadScript. The constructor sets it to
     * empty.
     */
    public static String basePath;

    /**
     * True when the app property checked in the constructor is present. Without it, the title menu
     * skips item 1 and the exit prompt quits straight away instead of showing screen 97.
     */
    public static boolean hasUrl;
    /**
     * Saved record layout: byte 0 is unlocked, and bytes 1 to 5 hold the best score of each level,
     * each stored as one byte.
     */
    public byte[] recordData;

    public boolean talkLeft;

    public int[] levelScores;

    public static GameCanvas instance = null;

    public IntroScene intro;

    /**
     * Falling leaves on level 4. Each leaf has a position and a type from 0 to 2 that indexes
     * leafSize for the square's size in pixels. updateLeaves moves them and drawLeaves draws them.
     */
    public int[] leafX;

    public int[] leafY;

    public int[] leafType;

    public int[] leafSize;

    /**
     * Wind speed that the leaves drift toward. updateLeaves moves windNow one unit toward it every
     * 4 frames.
     */
    public int windTarget;

    public boolean firstPaint;

    /**
     * Current x of the sliding sound graphic on the settings screen, with vibraSlide doing the
     * same for vibration. paint moves each one 16 px per frame toward its on or off position.
     */
    public int soundSlide;

    public int vibraSlide;

    public int barHeight;

    /**
     * Intro progress marker that showNotify checks while the intro (state 100) runs. Values 1, 3
     * and 5 rewind frame to 0, 11 and 31, and set the marker to 0, 2 and 4.
     */
    public static int resumeState = 0;

    public int windNow;

    /**
     * Sets up the canvas, loads saved progress and starts the loop thread at the intro (state 100)
     * with a 70 ms frame. Record store failures are swallowed, which leaves unlocked at 1 and
     * every score at 0.
     */
    public GameCanvas() {
        recordData = new byte[6];

        levelScores = new int[5];
        intro = null;

        leafX = new int[20];
        leafY = new int[20];
        leafType = new int[20];

        leafSize = new int[]{2, 2, 3};

        firstPaint = false;
        soundSlide = 0;
        vibraSlide = 0;
        barHeight = 26;

        setFullScreenMode(true);
        instance = this;
        intro = new IntroScene();
        basePath = "";

        if (DOGMIDlet.instance.getAppProperty("URL_ECAP_GMG") == null) {
            hasUrl = false;
        } else {
            hasUrl = true;
        }

        // The first tune is prepared here but not started. The intro's sound prompt starts it when
        // the player chooses sound on.
        soundPlayer = new SoundPlayer();
        soundPlayer.play("/sound/sound0.mid", 0);

        screenWidth = getWidth();
        screenHeight = getHeight();

        bottomY = screenHeight - 50;

        // On the first run no records exist, so record 1 is added with unlocked and zero scores.
        // Later runs read record 1 back, and saveRecords overwrites that same record id.
        try {
            RecordStore store;
            if ((store = RecordStore.openRecordStore("DOG", true)).getNumRecords() > 0) {
                recordData = store.getRecord(1);
                unlocked = recordData[0];

                for (int k = 0; k < 5; ++k) {
                    levelScores[k] = recordData[k + 1];
                }
            } else {
                recordData[0] = (byte) unlocked;

                for (int k = 0; k < 5; ++k) {
                    levelScores[k] = 0;
                }

                store.addRecord(recordData, 0, recordData.length);
            }

            store.closeRecordStore();
        } catch (Exception ex) {
        }

        // The thread starts after the fields above are set, because run and paint read them
        // straight away.
        state = 100;
        frameDelay = 70;
        (new Thread(this)).start();
    }

    /**
     * Loads the title script 0.sd, whose A line fills menuItems, and the title images, then enters
     * state 101. Images shared with other screens load only when they are null. The point, choose
     * and arrow images are reloaded each time, because picking a level drops the choose, intro
     * point and intro arrow images.
     */
    public final void showTitle() {
        System.gc();
        menuIndex = 0;
        displayScore = 0;
        initScriptLines();
        loadScript("0.sd");

        // Coming back from level select (110) keeps the music that is playing. Otherwise the title
        // tune is loaded, and paint starts it on the first title frame (firstPaint) when sound is
        // on.
        if (state != 110) {
            soundPlayer.play("/sound/m.mid", 0);
        }

        firstPaint = true;
        introFrames = new Image[2];

        for (int k = 0; k < introFrames.length; ++k) {
            introFrames[k] = loadImageFile("/" + k + ".png");
        }

        if (okButtonImage == null) {
            okButtonImage = loadImageFile("/ui/ox.png");
        }

        if (loadImage == null) {
            loadImage = loadImageFile("/ui/load.png");
        }

        if (tileImage == null) {
            tileImage = loadImageFile("/ui/help.png");
        }

        if (vibraImage == null) {
            vibraImage = loadImageFile("/ui/vibra.png");
        }

        if (soundImage == null) {
            soundImage = loadImageFile("/ui/sound.png");
        }

        pointImage = loadImageFile("/ui/point.png");
        introPointImage = loadImageFile("/intro/point.png");
        chooseImage = loadImageFile("/intro/ch.png");
        introArrowImage = loadImageFile("/intro/arrow.png");
        state = 101;
    }

    /**
     * Enters the credits screen 103. It loads the victory picture and the vic.sd script, stops the
     * music and places the text at the bottom edge so paint can scroll it up.
     */
    public static void showVictory() {
        frame = 0;
        introImage = loadImageFile("/intro/vic.png");
        DOGMIDlet.game.loadScript("vic.sd");
        creditsY = screenHeight;
        soundPlayer.stop();
        state = 103;
    }

    /**
     * Body of the loop thread, which runs until state is -1. refresh blocks until paint has run,
     * so one pass draws one frame, and the sleep pads the pass to frameDelay.
     */
    public final void run() {
        while (state != -1) {
            long startTime = System.currentTimeMillis();

            // At most one input per pass: a pending press is handled, and a pending release waits
            // for a later pass.
            if (keyPending) {
                keyPending = false;
                handleKey(lastPressed);
            } else if (releasePending) {
                releaseFire();
            }

            // runScript runs at most one script line per pass, and only while mode is 3.
            runScript();
            // frame stops in the in-game menu (18), so animation driven by frame freezes there,
            // while tick keeps counting for the menu's own animation.
            if (state != 18) {
                ++frame;
            }

            ++tick;
            switch (state) {
                case 11:
                    if (needsInit) {
                        // Game over: play the end tune if sound is on, keep the best score for
                        // this level, save, drop level data and HUD images, and show state 102.
                        if (timeLeft < 0) {
                            if (soundOn) {
                                soundPlayer.release();
                                soundPlayer.play("/sound/o.mid", 0);
                                soundPlayer.start(false);
                            }

                            // level is 1-based, so level 2 writes levelScores[1].
                            if (levelScores[level - 1] < score) {
                                levelScores[level - 1] = score;
                            }

                            saveRecords();
                            tick = 0;
                            clearCache();
                            freeImages();
                            overImage = loadImageFile("/ui/over.png");
                            state = 102;
                            break;
                        }

                        // Level 4 places its leaves again when the hero is restored.
                        if (level == 4) {
                            for (int k = 0; k < 20; ++k) {
                                leafX[k] = randomRange(0, screenWidth);
                                leafY[k] = randomRange(0, screenHeight);
                                leafType[k] = randomRange(0, 3);
                                windTarget = random.nextInt() % 2 == 0 ? 0 : random.nextInt() % 10;
                            }
                        }

                        // rebuildBuffer makes the next paint redraw the whole scroll buffer,
                        // because scrollMap jumps the camera without incremental redraws. The hero
                        // is put at the origin first because scrollMap replays the camera starting
                        // from zero.
                        rebuildBuffer = true;
                        hero.posX = 0;
                        hero.posY = 0;
                        scrollMap(savedX, savedY, false);
                        hero.direction = savedDir;
                        hero.alive = true;
                        hero.setAction((byte) 0);
                        needsInit = false;
                    }

                    // Move the bounce on by one entry per frame until it rests on the last offset.
                    if (bounceIndex < bounceOffsets.length - 1) {
                        ++bounceIndex;
                    }

                    // the aim marker follows the hero while the boss is down to two hit points
                    if (bossActive && bossHp == 2 && bossChase) {
                        int centerX = hero.posX + hero.width / 2;
                        int centerY = hero.posY + hero.height / 2;
                        // The target is aimX plus the image width, where the marker's two mirrored
                        // halves meet, and a sixth of the image height, which is half of one of
                        // its three frames. A gap of more than 3 px moves the marker 4 px: a hero
                        // center at 100 against a target at 90 raises aimX by 4.
                        int targetX = aimX + aimImage.getWidth();
                        int targetY = aimY + aimImage.getHeight() / 6;
                        if (centerX - targetX > 3 || centerX - targetX < -3) {
                            aimX += centerX > targetX ? 4 : -4;
                        }

                        if (centerY - targetY > 3 || centerY - targetY < -3) {
                            aimY += centerY > targetY ? 4 : -4;
                        }
                    }

                    // A flying pair launches every 256 frames, and only when both flyer sprites
                    // are down. spawnDir is 0, 2, 4 or 6. Below 4 the pair starts 30 px past the
                    // right edge, otherwise 30 px left of the screen; subtracting mapOffsetX turns
                    // that into map coordinates.
                    if ((frame & 255) == 0 && flyersOn && !flyerA.alive && !flyerB.alive) {
                        flyerA.alive = true;
                        byte spawnDir = (byte) ((random.nextInt() & 3) << 1);
                        flyerA.setAction(spawnDir);
                        flyerA.posX = (spawnDir < 4 ? screenWidth + 30 : -30) - mapOffsetX;
                        // The height is a random 0 to 127 px on screens taller than 140 px, or 0
                        // to 63 px otherwise, plus 30, and is then turned into map coordinates.
                        flyerA.posY = (random.nextInt() >>> 1 & (screenHeight > 140 ? 127 : 63)) + 30 - mapOffsetY;
                        // Java's % keeps the sign of the random value, so gravity ranges from -2
                        // to 2.
                        flyerA.gravity = random.nextInt() % 3;
                        // (spawnDir & 3) > 1 is true for 2 and 6, so only those directions bring a
                        // second flyer. It starts 15 px nearer the screen than the first and 20 px
                        // higher, with action 0 or 4.
                        if ((spawnDir & 3) > 1) {
                            flyerB.alive = true;
                            flyerB.setAction((byte) (spawnDir & 4));
                            flyerB.posX = flyerA.posX - (spawnDir < 4 ? 15 : -15);
                            flyerB.posY = flyerA.posY - 20;
                            flyerB.gravity = flyerA.gravity;
                        }
                    }

                    if (level == 4) {
                        updateLeaves();
                        // Every 64 frames a new wind target is picked: 0 half of the time,
                        // otherwise -9 to 9, following the sign of the random value.
                        if ((frame & 63) == 0) {
                            windTarget = random.nextInt() % 2 == 0 ? 0 : random.nextInt() % 10;
                        }
                    }

                    ++tickCount;
                    break;
                default:
                    break;
            }

            refresh();

            try {
                // If the pass took longer than frameDelay, the argument is negative and
                // Thread.sleep throws IllegalArgumentException. The catch lets the next pass start
                // at once.
                Thread.sleep(frameDelay - (System.currentTimeMillis() - startTime));
            } catch (Exception ex) {
            }
        }

    }

    /**
     * Switches to state 99 when the app is hidden, except from the intro, the sound prompt (96),
     * the briefing or an existing pause. The player state is captured before stopping, so the
     * resume key restarts music only if it was playing.
     */
    public final void hideNotify() {
        if (state != 96 && state != 100 && state != 109 && state != 99) {
            savedState = state;
            state = 99;
            soundPlayer.playerState = soundPlayer.player.getState();
            if (soundPlayer != null && soundPlayer.player.getState() == Player.STARTED) {
                soundPlayer.stop();
            }
        }

        if (state == 111 && frame < 50) {
            frame = 56;
        }

    }

    /**
     * When the app becomes visible again while the intro (state 100) runs, frame is set to a
     * restart point chosen by resumeState.
     */
    public final void showNotify() {
        if (state == 100) {
            if (resumeState == 1) {
                frame = 0;
                resumeState = 0;
            }

            if (resumeState == 3) {
                frame = 11;
                resumeState = 2;
            }

            if (resumeState == 5) {
                frame = 31;
                resumeState = 4;
            }
        }

    }

    /**
     * Shows the loading screen, which locks input, before loading anything, then creates the four
     * fixed sprites fresh. HUD images kept in static fields load only when they are null, so they
     * stay loaded across levels until freeImages clears them.
     */
    private void loadGameImages() {
        enterLoading();
        System.gc();
        hero = new ActorSprite(0, 0, 0);
        bullet = new ActorSprite(9, 3, 1);
        trail = new ActorSprite(11, 3, 2);
        hitEffect = new ActorSprite(16, 3, 3);
        if (headImage == null) {
            headImage = loadImageFile("/ui/head.png");
        }

        if (spaceImage == null) {
            spaceImage = loadImageFile("/ui/space.png");
        }

        if (redNumImage == null) {
            redNumImage = loadImageFile("/ui/rnum.png");
        }

        if (yellowNumImage == null) {
            yellowNumImage = loadImageFile("/ui/ynum.png");
        }

        if (rectImage == null) {
            rectImage = loadImageFile("/ui/rect.png");
        }

        if (arrowImage == null) {
            arrowImage = loadImageFile("/ui/arrow.png");
        }

        if (bgImage == null) {
            bgImage = loadImageFile("/ui/bg.png");
            // The cursor image is tied to bgImage and reloads together with it.
            cursorImage = loadImageFile("/ui/bg0.png");
        }

        if (uiIcons == null) {
            uiIcons = new Image[5];

            for (int k = 0; k < 5; ++k) {
                uiIcons[k] = loadImageFile("/ui/i" + (k + 1) + ".png");
            }
        }

        if (titleImage == null) {
            titleImage = loadImageFile("/ui/ma.png");
        }

        if (shadowImage == null) {
            shadowImage = loadImageFile("/spr/shadow.png");
        }

    }

    /**
     * Returns the image for key. On a miss it loads the image into the next free slot and retries
     * once if the loader gave null. The key is stored even when both loads fail, so later calls
     * for it return the empty slot without loading again.
     */
    public static Image loadCachedImage(String key) {
        int found = -1;

        for (int k = 0; k < cacheCount; ++k) {
            if (key.compareTo(cacheKeys[k]) == 0) {
                found = k;
                break;
            }
        }

        if (found == -1) {
            cacheKeys[cacheCount] = key;

            try {
                cacheImages[cacheCount] = loadImageFile(key);
                if (cacheImages[cacheCount] == null) {
                    cacheImages[cacheCount] = loadImageFile(key);
                }
            } catch (Exception ex) {
            }

            ++cacheCount;
            return cacheImages[cacheCount - 1];
        } else {
            return cacheImages[found];
        }
    }

    /**
     * Returns the parsed Sheet for key, reading and parsing the file on first use. When the file
     * can't be read, nothing is stored and null is returned, so a later call tries again.
     */
    public static Sheet loadSheet(String key) {
        for (int k = 0; k < sheetCount; ++k) {
            if (key.compareTo(sheetKeys[k]) == 0) {
                return sheets[k];
            }
        }

        byte[] data;
        if ((data = readFile(key)) != null) {
            sheetKeys[sheetCount] = key;
            sheets[sheetCount] = new Sheet(data);
            ++sheetCount;
            return sheets[sheetCount - 1];
        } else {
            return null;
        }
    }

    /**
     * Reads the next map byte and advances dataPos; loadLevel's parse depends on calls coming in
     * file order.
     */
    private byte readByte() {
        byte value = mapData[this.dataPos];
        ++this.dataPos;
        return value;
    }

    /**
     * Drops level data: spawned sprites, the image and sheet caches, the fire and aim images, the
     * map bytes and the scroll buffer. sprites becomes a new 256-slot array, so the caller must
     * put the hero and the other fixed sprites back, as loadLevel does right after.
     */
    private void clearCache() {
        for (int k = 4; k < spriteCount; ++k) {
            sprites[k] = null;
        }

        sprites = new ActorSprite[256];
        cacheKeys = new String[cacheCapacity];
        cacheImages = new Image[cacheCapacity];
        cacheCount = 0;
        sheetKeys = new String[20];
        sheetCount = 0;
        fireImage = null;
        aimImage = null;
        mapData = null;
        bufferImage = null;
        mapImage = null;
        System.gc();
    }

    /**
     * Loads map file "/map" + first and tile image "/map" + second, and resets all level state.
     * The map file is read in order: two unsigned bytes for cols and rows, then cols*rows cell
     * pairs (base tile, top tile) in row order. Next come a count with (cell, transform) triples
     * for the base layer, the same for the top layer, then named trigger cells, hazard cells and
     * spawn cells. Cells are 16-bit big-endian indices equal to row * mapCols + col.
     */
    private boolean loadLevel(String first, String second) {
        // The tune is chosen by the character at index 1 of first: a first of "a3" would play
        // "/sound/3.mid".
        soundPlayer.play("/sound/" + first.substring(1, 2) + ".mid", 0);
        mode = 4;
        clearCache();
        spriteCount = 4;
        score = 0;
        flyersOn = false;
        timerOn = true;
        triggerNames = null;
        bossActive = false;
        won = false;
        // Parking bounceIndex on the last entry (0) starts the level without a bounce.
        bounceIndex = bounceOffsets.length - 1;
        bossHp = 3;
        shaking = false;
        sprites[0] = hero;
        sprites[1] = bullet;
        sprites[2] = trail;
        sprites[3] = hitEffect;
        hero.resetAction();
        this.dataPos = 0;
        mapData = readFile("/map" + first);
        // & 255 reads the sizes as unsigned, so a map can be up to 255 cells on each side.
        mapCols = this.readByte() & 255;
        mapRows = this.readByte() & 255;
        this.tileW = 16;
        this.tileH = 16;
        tileIds = new byte[mapCols][mapRows];
        topTileIds = new byte[mapCols][mapRows];
        tileAttrs = new byte[mapCols][mapRows];

        for (int row = 0; row < mapRows; ++row) {
            for (int col = 0; col < mapCols; ++col) {
                // Cell bytes may be negative. Math.abs gives the tile id used for drawing, while
                // isWalkable reads the sign from the raw bytes in mapData to block the cell. An id
                // of 0 means no tile.
                tileIds[col][row] = (byte) Math.abs(mapData[this.dataPos]);
                ++this.dataPos;
                topTileIds[col][row] = (byte) Math.abs(mapData[this.dataPos]);
                ++this.dataPos;
            }
        }

        int baseCount = this.readByte() & 255;
        byte[] pair = new byte[2];

        for (int k = 0; k < baseCount; ++k) {
            pair[0] = this.readByte();
            pair[1] = this.readByte();
            int cellValue;
            // Cell 45 on a 20-column map is column 5, row 2.
            int cellX = (cellValue = pair[0] << 8 | pair[1] & 255) % mapCols;
            int cellY = cellValue / mapCols;
            byte attr = this.readByte();
            // Base-layer transforms go in the low 3 bits of tileAttrs, which the drawing code
            // reads back with & 7.
            tileAttrs[cellX][cellY] += attr;
        }

        int topCount = this.readByte() & 255;

        for (int k = 0; k < topCount; ++k) {
            pair[0] = this.readByte();
            pair[1] = this.readByte();
            int cellValue;
            int cellX = (cellValue = pair[0] << 8 | pair[1] & 255) % mapCols;
            int cellY = cellValue / mapCols;
            byte attr = this.readByte();
            // Top-layer transforms are shifted above bit 3 and read back with >> 3.
            tileAttrs[cellX][cellY] += attr << 3;
        }

        // Each trigger record is a 16-bit cell, a length byte, then that many bytes of script
        // name, decoded with the platform's default encoding.
        byte nameCount = this.readByte();
        this.triggerNames = new String[nameCount];
        this.triggerCells = new int[nameCount];

        for (int k = 0; k < nameCount; ++k) {
            int cell = this.readByte() << 8 | this.readByte() & 255;
            byte nameLen = this.readByte();
            this.triggerCells[k] = cell;
            String name = new String(mapData, this.dataPos, nameLen);
            this.dataPos += nameLen;
            this.triggerNames[k] = name;
        }

        // Each listed cell contributes its tile id. Every cell with one of these ids is a hazard
        // tile (isHazardTile) and gets the fire overlay on level 5.
        byte hazardCount;
        hazardIds = new int[hazardCount = this.readByte()];

        for (int k = 0; k < hazardCount; ++k) {
            int cell = this.readByte() << 8 | this.readByte() & 255;
            hazardIds[k] = tileIds[cell % mapCols][cell / mapCols];
        }

        // Each listed cell spawns sprite 6, of type 2.
        byte spawnCount = this.readByte();

        for (int k = 0; k < spawnCount; ++k) {
            int cell = this.readByte() << 8 | this.readByte() & 255;
            this.spawnSprite(6, 2, cell % mapCols, cell / mapCols);
        }

        try {
            this.mapImage = Image.createImage("/map" + second);
        } catch (Exception ex) {
        }

        // The tile sheet is cut into a 16 px grid, and tileSrcX and tileSrcY give each tile's
        // source corner at index id - 1. On a sheet 10 tiles wide, id 13 is index 12, with its
        // source at (32, 16).
        int imgCols = this.mapImage.getWidth() >> 4;
        int imgRows = this.mapImage.getHeight() >> 4;
        tilesPerRow = imgCols;
        int tileCount = imgCols * imgRows;
        tileSrcX = new int[tileCount];
        tileSrcY = new int[tileCount];

        for (int row = 0; row < imgRows; ++row) {
            for (int col = 0; col < imgCols; ++col) {
                tileSrcX[row * imgCols + col] = col << 4;
                tileSrcY[row * imgCols + col] = row << 4;
            }
        }

        // The view has one more tile than fits on screen, to cover partial tiles: a 176 x 208
        // screen gives 12 columns and 14 rows.
        viewCols = (screenWidth >> 4) + 1;
        viewRows = (screenHeight >> 4) + 1;
        if (useBuffer) {
            // The shift binds more loosely than +, so the buffer is (viewCols + 1) * 16 px wide
            // and (viewRows - topRow + 1) * 16 px tall. That is 208 x 240 px on a 176 x 208 screen
            // with topRow 0.
            bufferImage = Image.createImage(viewCols + 1 << 4, viewRows - topRow + 1 << 4);
            bufferGraphics = bufferImage.getGraphics();
            bufferGraphics.setColor(0);
            rebuildBuffer = true;
            tilesPerRow = this.mapImage.getWidth() >> 4;
        }

        // Mode 3 lets the script go on with the lines after the D command.
        mode = 3;
        return true;
    }

    /**
     * Returns the index of a trigger on cell that has not fired yet, or -1. Entries nulled after
     * firing are skipped.
     */
    private int findTrigger(int cell) {
        for (int k = 0; k < triggerCells.length; ++k) {
            if (cell == triggerCells[k] && triggerNames[k] != null) {
                return k;
            }
        }

        return -1;
    }

    /**
     * Keys 5, 6 and KEY_NUM5 select, compared as absolute values.
     */
    private static boolean isSelectKey(int key) {
        int abs;
        return (abs = Math.abs(key)) == 6 || abs == KEY_NUM5 || abs == 5;
    }

    /**
     * Runs on the event thread and only queues the key for the loop thread. Presses are dropped on
     * the loading screen (13) and while input is locked during play.
     */
    public final void keyPressed(int key) {
        if (state == 13) {
            return;
        }

        if (inputLocked && state == 11) {
            return;
        }

        lastPressed = Math.abs(key);
        System.out.println(lastPressed);
        keyPending = true;
    }

    /**
     * Applies one key to the current state on the loop thread. Codes arrive as absolute values, so
     * a negative device code acts like its positive twin; the number and star keys come as
     * Canvas's KEY_ codes.
     */
    private void handleKey(int key) {
        if (state == 13) {
            return;
        }

        l1:
        switch (state) {
            case 11:
                // During play, device codes 1 to 4 and number keys 2, 8, 4 and 6 set the held
                // flags that steerHero reads. They stay set until a key is released, because
                // releaseFire clears all four.
                switch (key) {
                    case 1:
                    case KEY_NUM2:
                        heldDown = true;
                        break;
                    case 2:
                    case KEY_NUM8:
                        heldUp = true;
                        break;
                    case 3:
                    case KEY_NUM4:
                        heldRight = true;
                        break;
                    case 4:
                    case KEY_NUM6:
                        heldLeft = true;
                        break;
                    // Select starts a charge (action 3) only from idle and stamps fireTime;
                    // releaseFire compares the length of the hold against 250 ms.
                    case 5:
                    case KEY_NUM5:
                        if (hero.action == 0) {
                            hero.setAction((byte) 3);
                            fireTime = System.currentTimeMillis();
                        }
                        break;
                    case 6:
                        goToMenu();
                        break;
                    default:
                        break;
                }
                break;
            case 14:
                // Key 7 moves the dialog on two lines at a time. After the last pair it closes the
                // dialog, sets mode 3 so the script resumes, and returns to play. Five lines are
                // shown as pairs starting at 0, 2 and 4.
                if (key == 7) {
                    if (dialogIndex < dialogLines.length - 2) {
                        dialogIndex += 2;
                    } else {
                        dialogLines = null;
                        mode = 3;
                        state = 11;
                        refresh();
                    }
                }
                break;
            case 18:
                switch (key) {
                    case 1:
                    case KEY_NUM2:
                        --menuIndex;
                        if (menuIndex < 0) {
                            menuIndex = menuItems.length - 1;
                        }
                        break;
                    case 2:
                    case KEY_NUM8:
                        ++menuIndex;
                        if (menuIndex > menuItems.length - 1) {
                            menuIndex = 0;
                        }
                        break;
                    // Key 7 resumes play and restarts the music when sound is on.
                    case 7:
                        state = 11;
                        if (soundOn) {
                            soundPlayer.start(true);
                        }
                        break;
                    default:
                        break;
                }

                // Codes 5, 6 and KEY_NUM5 choose the highlighted item: 0 resume, 1 settings, 2
                // help, 3 about, 4 exit prompt. The three sub-screens come back here through
                // returnState 18.
                if (isSelectKey(key)) {
                    switch (menuIndex) {
                        case 0:
                            state = 11;
                            if (soundOn) {
                                soundPlayer.start(true);
                            }
                            break l1;
                        case 1:
                            this.settingsSel = 0;
                            loadScript("set.sd");
                            savedSound = soundOn;
                            savedVibra = vibraOn;
                            state = 104;
                            // Each slide starts at its rest position. When enabled, that is on
                            // screen at (screenWidth - imageWidth / 2) / 2; when disabled, it is
                            // that value minus half the screen width and half the image width. For
                            // a 176 px screen and a 64 px image that gives 72 when on and -48 when
                            // off.
                            vibraSlide = vibraAvailable ? (screenWidth - vibraImage.getWidth() / 2) / 2 : (screenWidth - vibraImage.getWidth() / 2) / 2 - screenWidth / 2 - vibraImage.getWidth() / 2;
                            soundSlide = soundOn ? (screenWidth - soundImage.getWidth() / 2) / 2 : (screenWidth - soundImage.getWidth() / 2) / 2 - screenWidth / 2 - soundImage.getWidth() / 2;
                            returnState = 18;
                            break l1;
                        case 2:
                            loadScript("help.sd");
                            state = 105;
                            returnState = 18;
                            pageScroll = 0;
                            break l1;
                        case 3:
                            loadScript("about.sd");
                            state = 106;
                            returnState = 18;
                            pageScroll = 0;
                            break l1;
                        case 4:
                            soundPlayer.stop();
                            loadScript("exit.sd");
                            state = 107;
                            returnState = 18;
                            break l1;
                        default:
                            break l1;
                    }
                }
                break;
            case 95:
                // Leave prompt: 7 goes back to the title, and 6 opens DOGMIDlet.instance.url and
                // closes the app.
                if (key == 7) {
                    showTitle();
                }

                if (key == 6) {
                    DOGMIDlet.instance.gotoURL(DOGMIDlet.instance.url);
                    state = -1;
                    DOGMIDlet.exit();
                }
                break;
            case 96:
                // Sound prompt: 7 turns sound off, 6 turns it on, and both continue to the title.
                if (key == 7) {
                    soundOn = false;
                    showTitle();
                }

                if (key == 6) {
                    soundOn = true;
                    showTitle();
                }
                break;
            case 97:
                if (key == 7) {
                    state = -1;
                    DOGMIDlet.exit();
                }

                if (key == 6) {
                    DOGMIDlet.instance.gotoURL(DOGMIDlet.instance.url);
                    state = -1;
                    DOGMIDlet.exit();
                }
                break;
            case 99:
                // Only raw code 5 resumes. Play goes to the in-game menu instead of straight back,
                // and other states are restored. The music restarts only for the listed states,
                // and only if it was playing when the app was hidden (playerState, captured in
                // hideNotify).
                if (key == 5) {
                    if (savedState == 11) {
                        goToMenu();
                    } else {
                        state = savedState;
                    }

                    if (soundOn && (state == 101 || state == 104 || state == 110 || state == 105 || state == 106 || state == 111 || state == 14) && soundPlayer != null && soundPlayer.playerState == Player.STARTED) {
                        soundPlayer.start(true);
                    }
                }
                break;
            case 100:
                // Intro step 24 waits for the sound choice; key 6 also starts the prepared music.
                if (intro.step == 24) {
                    if (key == 7) {
                        soundOn = false;
                        intro.step++;
                    }

                    if (key == 6) {
                        soundOn = true;
                        intro.step++;
                        soundPlayer.start(false);
                    }
                }
                break;
            case 101:
                switch (key) {
                    // Moving the cursor resets tick so the selected item's animation starts fresh.
                    case 1:
                    case 3:
                    case KEY_NUM2:
                    case KEY_NUM4:
                        tick = 0;
                        --menuIndex;
                        // Without the URL property, item 1 is skipped in both directions: from
                        // item 2, moving up lands on 0.
                        if (!hasUrl && menuIndex == 1) {
                            --menuIndex;
                        }

                        if (menuIndex < 0) {
                            menuIndex = menuItems.length - 1;
                        }
                        break;
                    case 2:
                    case 4:
                    case KEY_NUM6:
                    case KEY_NUM8:
                        tick = 0;
                        ++menuIndex;
                        if (!hasUrl && menuIndex == 1) {
                            ++menuIndex;
                        }

                        if (menuIndex > menuItems.length - 1) {
                            menuIndex = 0;
                        }
                        break;
                    // Five presses of the star key on the title open all five levels.
                    case KEY_STAR:
                        ++displayScore;
                        if (displayScore >= 5) {
                            unlocked = 5;
                        }
                        break;
                    default:
                        break;
                }

                if (isSelectKey(key)) {
                    switch (menuIndex) {
                        // Item 0 goes to level select (110) after dropping the title frames.
                        case 0:
                            introFrames = null;
                            System.gc();
                            state = 110;
                            timeLeft = 2;
                            break l1;
                        case 1:
                            state = 95;
                            break l1;
                        case 2:
                            this.settingsSel = 0;
                            loadScript("set.sd");
                            savedSound = soundOn;
                            savedVibra = vibraOn;
                            state = 104;
                            vibraSlide = vibraAvailable ? (screenWidth - vibraImage.getWidth() / 2) / 2 : (screenWidth - vibraImage.getWidth() / 2) / 2 - screenWidth / 2 - vibraImage.getWidth() / 2;
                            soundSlide = soundOn ? (screenWidth - soundImage.getWidth() / 2) / 2 : (screenWidth - soundImage.getWidth() / 2) / 2 - screenWidth / 2 - soundImage.getWidth() / 2;
                            returnState = 101;
                            break l1;
                        case 3:
                            loadScript("help.sd");
                            state = 105;
                            returnState = 101;
                            pageScroll = 0;
                            break l1;
                        case 4:
                            loadScript("about.sd");
                            state = 106;
                            returnState = 101;
                            pageScroll = 0;
                            break l1;
                        case 5:
                            soundPlayer.stop();
                            loadScript("exit.sd");
                            state = 107;
                            returnState = 101;
                            // Returns without the repaint at the end; the next loop pass draws the
                            // exit prompt.
                            return;
                        default:
                            break l1;
                    }
                }
                break;
            case 102:
                if (isSelectKey(key)) {
                    // Game over: select stops the music if it is playing and goes back to the
                    // title through the loading screen.
                    if (soundPlayer != null && soundPlayer.player.getState() == Player.STARTED) {
                        soundPlayer.stop();
                    }

                    resetToTitle();
                }
                break;
            case 103:
                // End of the credits: keep the best score for level 5, save, and return to the
                // title.
                if (isSelectKey(key)) {
                    soundPlayer.stop();
                    introImage = null;
                    pageLines = null;
                    if (levelScores[4] < score) {
                        levelScores[4] = score;
                    }

                    saveRecords();
                    resetToTitle();
                }
                break;
            case 104:
                // Settings: up picks sound, down picks vibration when it is available, and left or
                // right toggles the picked setting. 6 confirms and 7 cancels, restoring the values
                // saved on entry. Both reload the calling menu's script so menuItems holds its
                // names again, then go back through returnState. Other keys leave the screen open.
                switch (key) {
                    case 1:
                    case KEY_NUM2:
                        this.settingsSel = 0;
                        break l1;
                    case 2:
                    case KEY_NUM8:
                        if (vibraAvailable) {
                            this.settingsSel = 1;
                        }
                        break l1;
                    case 3:
                    case 4:
                    case KEY_NUM4:
                    case KEY_NUM6:
                        if (this.settingsSel == 0) {
                            soundOn = !soundOn;
                        } else if (this.settingsSel == 1) {
                            vibraOn = !vibraOn;
                        }
                        break l1;
                    // Confirming from the title also starts or stops the music to match the new
                    // sound setting.
                    case 6:
                        if (returnState == 101) {
                            loadScript("0.sd");
                            if (soundOn && soundPlayer.player.getState() != Player.STARTED) {
                                soundPlayer.start(true);
                                break;
                            }

                            if (!soundOn) {
                                soundPlayer.stop();
                            }
                            break;
                        }

                        loadScript("00.sd");
                        break;
                    case 7:
                        if (returnState == 101) {
                            loadScript("0.sd");
                        } else {
                            loadScript("00.sd");
                        }

                        soundOn = savedSound;
                        vibraOn = savedVibra;
                        break;
                    default:
                        break l1;
                }

                state = returnState;
                break;
            case 105:
            case 106: {
                // Lines per page are (screenHeight - 80) / 20 - 1, which is 5 on a 208 px screen.
                // A move down that would start past the last line is undone.
                int pageSize = (screenHeight - 80) / 20 - 1;
                switch (key) {
                    case 1:
                    case KEY_NUM2:
                        pageScroll -= pageSize;
                        if (pageScroll < 0) {
                            pageScroll = 0;
                        }
                        break;
                    case 2:
                    case KEY_NUM8:
                        pageScroll += pageSize;
                        if (pageScroll >= pageLines.length) {
                            pageScroll -= pageSize;
                        }
                        break;
                    case 7:
                        pageLines = null;
                        state = returnState;
                        break;
                    default:
                        break;
                }
                break;
            }
            case 107:
                // Exit prompt from the title: 7 goes back, and 6 quits, first showing the farewell
                // screen 97 when the URL property exists. From the in-game menu: 7 returns to that
                // menu, and 6 abandons the level and goes to the title.
                if (returnState == 101) {
                    if (key == 7) {
                        showTitle();
                    }

                    if (key == 6) {
                        if (hasUrl) {
                            try {
                                exitImage = Image.createImage("/t/exit.png");
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                            state = 97;
                            break;
                        }

                        state = -1;
                        DOGMIDlet.exit();
                    }
                    break;
                }

                if (key == 7) {
                    goToMenu();
                }

                if (key == 6) {
                    resetToTitle();
                }
                break;
            case 109: {
                // The briefing's page size leaves room for the picture at the top of the screen.
                int pageSize = (screenHeight - introImage.getHeight() - 15) / 20 - 1;
                switch (key) {
                    case 1:
                    case KEY_NUM2:
                        this.briefingScroll -= pageSize;
                        if (this.briefingScroll < 0) {
                            this.briefingScroll = 0;
                        }
                        break;
                    case 2:
                    case KEY_NUM8:
                        this.briefingScroll += pageSize;
                        if (this.briefingScroll >= this.briefingLines.length) {
                            this.briefingScroll -= pageSize;
                        }
                        break;
                    default:
                        break;
                }

                // Select starts the level: free the briefing, load the play images, then run the
                // script n.sd for level n = menuIndex + 1.
                if (isSelectKey(key)) {
                    introImage = null;
                    briefingLines = null;
                    loadGameImages();
                    loadScript("" + (menuIndex + 1) + ".sd");
                }
                break;
            }
            case 110:
                // Level select: the cursor moves over the unlocked levels, from 0 to unlocked - 1.
                switch (key) {
                    case 1:
                    case KEY_NUM2:
                        if (menuIndex > 0) {
                            --menuIndex;
                            tick = 0;
                        }
                        break;
                    case 2:
                    case KEY_NUM8:
                        if (menuIndex < unlocked - 1) {
                            ++menuIndex;
                            tick = 0;
                        }
                        break;
                    default:
                        break;
                }

                // Select frees the level-select images, releases the music and opens the briefing
                // (109) with the picture and script for the chosen level, for example
                // "/intro/2.png" and "i2.sd" for the second row.
                if (isSelectKey(key)) {
                    soundPlayer.release();
                    chooseImage = null;
                    introPointImage = null;
                    introArrowImage = null;
                    System.gc();
                    state = 109;
                    this.briefingScroll = 0;
                    introImage = loadImageFile("/intro/" + (menuIndex + 1) + ".png");
                    loadScript("i" + (menuIndex + 1) + ".sd");
                    break;
                }

                if (key == 7) {
                    showTitle();
                    System.gc();
                }
                break;
            case 111:
                if (isSelectKey(key)) {
                    // The first select skips the count-up by setting displayScore to score. The
                    // next select, with the two equal, saves progress and goes to level select.
                    if (displayScore == score) {
                        soundPlayer.release();
                        soundPlayer.play("/sound/m.mid", 0);
                        if (soundOn) {
                            soundPlayer.start(true);
                        }

                        loadProgress = 0;
                        state = 13;
                        repaint();
                        mcImage = null;
                        mcBgImage = null;
                        mcNumImage = null;
                        System.gc();
                        // Finishing level 2 with unlocked at 2 opens level 3, and menuIndex =
                        // level puts the cursor on that next row.
                        if (unlocked < level + 1) {
                            unlocked = level + 1;
                        }

                        if (levelScores[level - 1] < score) {
                            levelScores[level - 1] = score;
                        }

                        saveRecords();
                        introPointImage = loadImageFile("/intro/point.png");
                        chooseImage = loadImageFile("/intro/ch.png");
                        introArrowImage = loadImageFile("/intro/arrow.png");
                        state = 110;
                        menuIndex = level;
                        break;
                    }

                    displayScore = score;
                }
                break;
            default:
                break;
        }

        if (state != -1) {
            repaint();
        }
    }

    /**
     * Queues a release for the loop thread; releases are ignored while input is locked.
     */
    public final void keyReleased(int key) {
        if (inputLocked) {
            return;
        }

        lastReleased = Math.abs(key);
        releasePending = true;
    }

    /**
     * Handles a queued key release on the loop thread: it ends movement, finishes a charge, then
     * clears the held flags.
     */
    private void releaseFire() {
        if (hero != null) {
            // In action 1, a positive hero.tick returns early with releasePending still set, so
            // the release is tried again on later passes.
            if (hero.action == 1) {
                if (hero.tick <= 0L) {
                    return;
                }

                hero.setAction((byte) 0);
                releasePending = false;
            }

            // A charge held for more than 250 ms fires: the bullet starts at the hero's position,
            // facing the same way. A shorter press plays action 2 instead and sets frame to 1.
            if (hero.action == 3) {
                if (System.currentTimeMillis() - fireTime > 250L) {
                    hero.setAction((byte) 4);
                    bullet.alive = true;
                    bullet.direction = hero.direction;
                    bullet.posX = hero.posX;
                    bullet.posY = hero.posY;
                    bullet.setAction((byte) 0);
                } else {
                    hero.setAction((byte) 2);
                    frame = 1;
                }
            }
        }

        // Clearing all four held flags means that releasing any key stops movement.
        releasePending = false;
        heldLeft = false;
        heldRight = false;
        heldUp = false;
        heldDown = false;
    }

    /**
     * Overwrites record 1 with unlocked and the five best scores, each cast to a byte. Failures
     * are swallowed.
     */
    private void saveRecords() {
        try {
            RecordStore store = RecordStore.openRecordStore("DOG", true);

            recordData[0] = (byte) unlocked;
            for (int k = 0; k < 5; ++k) {
                recordData[k + 1] = (byte) levelScores[k];
            }

            store.setRecord(1, recordData, 0, recordData.length);
            store.closeRecordStore();
        } catch (Exception ex) {
        }
    }

    /**
     * serviceRepaints blocks until paint has run, which ties the logic done in paint to the loop
     * passes. Nothing is drawn once state is -1.
     */
    private void refresh() {
        if (state == -1) {
            return;
        } else {
            repaint();
            serviceRepaints();
        }
    }

    /**
     * Takes `steps` steps along axisDir and returns false if any step was blocked. First, the
     * cell under the hero's center is checked for a named trigger. A trigger fires only after the
     * current script has finished (mode 5), and only when the hero has just entered the cell, not
     * while standing on it.
     */
    public final boolean moveHero(int axisDir, int steps) {
        hero.setOppositeDirection(axisDir);
        // The trigger test uses the cell under the hero's center before the move.
        int cell = cellIndex(hero.posX + (hero.width >> 1), hero.posY + (hero.height >> 1));
        int entry;
        if ((entry = findTrigger(cell)) != -1 && lastCell != cell && mode == 5) {
            loadScript(triggerNames[entry] + ".sd");

            // A trigger name placed on several cells runs once: the other cells with the same name
            // are disarmed as well.
            for (int k = 0; k < triggerCells.length; ++k) {
                if (triggerNames[k] != null && k != entry && triggerNames[k].equals(triggerNames[entry])) {
                    triggerNames[k] = null;
                }
            }

            triggerNames[entry] = null;
            mode = 3;
        }

        boolean ok = true;

        // A blocked step does not end the loop. Later steps are still tried, and the result
        // reports whether any step failed.
        for (int step = 0; step < steps; ++step) {
            lastCell = cell;
            if (canMove(hero)) {
                this.moveCamera(axisDir);
            } else {
                ok = false;
            }
        }

        return ok;
    }

    /**
     * Moves the hero only when exactly one held flag is set, then sets its facing. The
     * flag-to-move-and-facing pairs are 4 and 2, 2 and 4, 1 and 3, and 3 and 1. With no flag or
     * several flags set, all four are cleared and the hero goes idle.
     */
    public final void steerHero(int steps) {
        if (heldRight && !heldLeft && !heldDown && !heldUp) {
            this.moveHero(4, steps);
            hero.direction = 2;
        } else if (heldLeft && !heldRight && !heldDown && !heldUp) {
            this.moveHero(2, steps);
            hero.direction = 4;
        } else if (heldDown && !heldRight && !heldLeft && !heldUp) {
            this.moveHero(1, steps);
            hero.direction = 3;
        } else if (heldUp && !heldRight && !heldLeft && !heldDown) {
            this.moveHero(3, steps);
            hero.direction = 1;
        } else {
            heldLeft = false;
            heldRight = false;
            heldUp = false;
            heldDown = false;
            hero.setAction((byte) 0);
        }
    }

    /**
     * Tests one step along sprite.moveDir. For vertical moves the middle of the leading edge must
     * be walkable; every move probes both leading corners. If one corner is blocked while the
     * other is free, moveCamera nudges the camera toward the free side so the hero slides round
     * the corner, and the step fails. The hero is then kept inside the map, and finally the step
     * is tested against solid sprites.
     */
    private boolean canMove(ActorSprite sprite) {
        if (sprite.spriteId == 0 && sprite.screenX + sprite.speed > screenWidth - sprite.width && heldLeft) {
            return false;
        }

        int x = sprite.posX;
        int y = sprite.posY;
        switch (sprite.moveDir) {
            case 1: {
                y += sprite.stepSize;
                if (!isWalkable(cellIndex(x + (sprite.width >> 1), y + sprite.height))) {
                    return false;
                }

                // With the right corner blocked and the left one free, the nudge goes one way;
                // with the left corner blocked, it goes the other way. Either way the step fails.
                if (!isWalkable(cellIndex(x + sprite.width, y + sprite.height))) {
                    if (isWalkable(cellIndex(x, y + sprite.height))) {
                        moveCamera(4);
                    }

                    return false;
                }

                if (!isWalkable(cellIndex(x, y + sprite.height))) {
                    moveCamera(2);
                    return false;
                }
                break;
            }
            case 2: {
                if (!isWalkable(cellIndex(x -= sprite.stepSize, y))) {
                    if (isWalkable(cellIndex(x, y + sprite.height))) {
                        moveCamera(3);
                    }

                    return false;
                }

                if (!isWalkable(cellIndex(x, y + sprite.height))) {
                    moveCamera(1);
                    return false;
                }
                break;
            }
            case 3: {
                y -= sprite.stepSize;
                if (!isWalkable(cellIndex(x + (sprite.width >> 1), y))) {
                    return false;
                }

                if (!isWalkable(cellIndex(x, y))) {
                    if (isWalkable(cellIndex(x + sprite.width, y))) {
                        moveCamera(2);
                    }

                    return false;
                }

                if (!isWalkable(cellIndex(x + sprite.width, y))) {
                    moveCamera(4);
                    return false;
                }
                break;
            }
            case 4: {
                if (!isWalkable(cellIndex((x += sprite.stepSize) + sprite.width, y))) {
                    if (isWalkable(cellIndex(x + sprite.width, y + sprite.height))) {
                        moveCamera(3);
                    }

                    return false;
                }

                if (!isWalkable(cellIndex(x + sprite.width, y + sprite.height))) {
                    moveCamera(1);
                    return false;
                }
                break;
            }
            default:
                break;
        }

        // Only the hero (spriteId 0) is held inside the map, tested at the probed position.
        if (sprite.spriteId == 0 && (y + sprite.height >= mapRows << 4 || y <= 0 || x < 0 || x + sprite.width >= mapCols << 4)) {
            return false;
        } else {
            return collidesSprites(sprite);
        }
    }

    /**
     * Returns true when the sprite's next position is clear of on-screen, alive, solid sprites.
     * Type 1 and spriteId 10 block with their full rectangle; type 12 blocks with its frame hit
     * box, and only in action 0.
     */
    private static boolean collidesSprites(ActorSprite sprite) {
        int x = sprite.posX;
        int y = sprite.posY;
        switch (sprite.moveDir) {
            case 1:
                y += sprite.stepSize;
                break;
            case 2:
                x -= sprite.stepSize;
                break;
            case 3:
                y -= sprite.stepSize;
                break;
            case 4:
                x += sprite.stepSize;
                break;
            default:
                break;
        }

        for (int k = 0; k < spriteCount; ++k) {
            ActorSprite other;
            if (!(other = sprites[k]).equals(sprite) && isOnScreen(other) && other.alive && sprite.alive && (other.type == 1 || other.type == 12 || other.spriteId == 10)) {
                if ((other.type == 1 || other.spriteId == 10) && other.overlapsRect(x, y, sprite.width, sprite.height)) {
                    return false;
                }

                if (other.type == 12 && other.action == 0) {
                    AnimFrame animFrame = other.frames[other.currentFrame];
                    if (other.overlapsOffsetRect(x, y, sprite.width, sprite.height, animFrame.hitBox.x, animFrame.hitBox.y, animFrame.hitBox.width, animFrame.hitBox.height)) {
                        return false;
                    }
                }
            }
        }

        return true;
    }

    /**
     * Draws the current state. During play it then updates the sprites, and several screens also
     * advance their animation here.
     */
    public final void paint(Graphics graphics) {
        graphics.setFont(font);
        switch (state) {
            case 11:
            case 14:
            case 18: {
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                // While shaking in play, each offset is 0 to -4 px per frame. The bounce offset
                // adds to y in all three states.
                shakeY = (shaking && state == 11 ? -(random.nextInt() >>> 1) % 5 : 0) + bounceOffsets[bounceIndex];
                shakeX = shaking && state == 11 ? -(random.nextInt() >>> 1) % 5 : 0;

                // With useBuffer the map comes from the wrapping scroll buffer; otherwise each
                // visible base tile is drawn directly.
                if (useBuffer) {
                    drawScrollingMap();
                    drawMapBuffer(graphics);
                } else {
                    viewCol = -mapOffsetX >> 4;
                    viewRow = -mapOffsetY >> 4;

                    for (int y = viewRow; y < viewRow + viewRows; ++y) {
                        for (int x = viewCol; x < viewCol + viewCols; ++x) {
                            if (y < mapRows && x < mapCols && y >= 0 && x >= 0) {
                                tileValue = tileIds[x][y];
                                if (tileValue != 0) {
                                    // Tile id v comes from sheet index v - 1: with 10 tiles per
                                    // row, id 13 is drawn from (32, 16).
                                    drawRegion(graphics, mapImage, (tileValue - 1) % tilesPerRow << 4, (tileValue - 1) / tilesPerRow << 4, tileW, tileH, tileAttrs[x][y], (x << 4) + mapOffsetX + shakeX, (y << 4) + mapOffsetY + shakeY, 20);
                                }
                            }
                        }
                    }
                }

                drawTopLayer(graphics);
                drawSprites(graphics);

                // selection sort of sprite indices by vertical position, drawing each one as it is placed
                int spriteTotal;
                int[] order = new int[spriteTotal = spriteCount];
                int[] orderIdx = new int[spriteTotal];
                int sorting = 1;
                // Slot 0 is seeded with the hero's top edge, while the other sprites use their
                // vertical middle. On the first outer pass (sorting set), the keys for the rest
                // are filled in as they are compared.
                order[0] = sprites[0].posY;
                orderIdx[0] = 0;

                // Each outer pass swaps the smallest remaining key into slot i and draws that
                // sprite right away, so sprites lower on the screen are drawn later and overlap
                // those above them.
                for (int i = 0; i <= spriteTotal - 1; ++i) {
                    if (i < spriteTotal - 1) {
                        int minY = order[i];
                        int minIdx = orderIdx[i];
                        int minPos = i;

                        for (int j = i + 1; j < spriteTotal; ++j) {
                            if (sorting != 0) {
                                ActorSprite next = sprites[j];
                                order[j] = next.posY + next.height / 2;
                                orderIdx[j] = j;
                            }

                            if (order[j] < minY) {
                                minY = order[j];
                                minIdx = orderIdx[j];
                                minPos = j;
                            }
                        }

                        sorting = 0;
                        order[minPos] = order[i];
                        order[i] = minY;
                        orderIdx[minPos] = orderIdx[i];
                        orderIdx[i] = minIdx;
                    }

                    ActorSprite sp;
                    // Types 4, 5, 7 and 9, and type-2 sprites not in action 0, are left out here.
                    // They are drawn by drawSprites, the next loop or the flyer block.
                    if ((sp = sprites[orderIdx[i]]) != null && sp.alive && isOnScreen(sp) && (sp.type != 2 || sp.action == 0) && sp.type != 4 && sp.type != 5 && sp.type != 7 && sp.type != 9) {
                        sp.draw(graphics, mapOffsetX + shakeX, mapOffsetY + shakeY);
                    }
                }

                // Type-2 sprites in an action other than 0, and alive type-5 sprites, are drawn
                // after the sorted pass, on top of it.
                for (int k = 4; k < spriteCount; ++k) {
                    if (sprites[k].type == 2 && isOnScreen(sprites[k]) && sprites[k].action != 0 && sprites[k].alive || sprites[k].type == 5 && sprites[k].alive) {
                        sprites[k].draw(graphics, mapOffsetX + shakeX, mapOffsetY + shakeY);
                    }
                }

                // On level 5 the top layer is drawn here, above the sprites, because drawTopLayer
                // draws fire on that level instead.
                if (level == 5) {
                    for (int y = viewRow; y < viewRow + viewRows; ++y) {
                        for (int x = viewCol; x < viewCol + viewCols; ++x) {
                            if (y < mapRows && x < mapCols && y >= 0 && x >= 0) {
                                tileValue = topTileIds[x][y];
                                if (tileValue != 0) {
                                    drawRegion(graphics, mapImage, (tileValue - 1) % tilesPerRow << 4, (tileValue - 1) / tilesPerRow << 4, tileW, tileH, tileAttrs[x][y] >> 3, (x << 4) + mapOffsetX + shakeX, (y << 4) + mapOffsetY + shakeY, 20);
                                }
                            }
                        }
                    }
                }

                if (flyersOn) {
                    if (flyerA.alive) {
                        flyerA.draw(graphics, mapOffsetX + shakeX, mapOffsetY + shakeY);
                    }

                    if (flyerB.alive) {
                        flyerB.draw(graphics, mapOffsetX + shakeX, mapOffsetY + shakeY);
                    }
                }

                if (level == 2) {
                    // Rain covers the screen with one third of rainImage, chosen by frame % 3.
                    for (int i = 0; i < screenWidth / (rainImage.getWidth() / 3) + 1; ++i) {
                        for (int j = 0; j < screenHeight / (rainImage.getHeight() / 3) + 1; ++j) {
                            drawRegion(graphics, rainImage, frame % 3 * rainImage.getWidth() / 3, 0, rainImage.getWidth() / 3, rainImage.getHeight(), 0, i * rainImage.getWidth() / 3, j * rainImage.getHeight(), 20);
                        }
                    }

                    // Lightning: white fills the view when tick % 128 is 0 or 2.
                    if ((tick & 127) == 0 || (tick & 127) == 2) {
                        graphics.setColor(16777215);
                        graphics.fillRect(0, 0, screenWidth, screenHeight);
                    }
                } else if (level == 4) {
                    drawLeaves(graphics);
                }

                graphics.drawImage(spaceImage, 10, 3, 20);
                graphics.drawImage(spaceImage, screenWidth - spaceImage.getWidth() - 10, 3, 20);
                drawRegion(graphics, headImage, 0, 0, headImage.getWidth() >> 1, headImage.getHeight(), 0, 0, 0, 20);
                drawRegion(graphics, headImage, headImage.getWidth() >> 1, 0, headImage.getWidth() >> 1, headImage.getHeight(), 0, screenWidth - headImage.getWidth() / 2, 0, 20);
                // Digits are cut from a strip of ten. timeLeft 37 draws digit 3 then 7; below 10 a
                // single digit is drawn.
                if (timeLeft >= 10) {
                    drawRegion(graphics, yellowNumImage, timeLeft / 10 * yellowNumImage.getWidth() / 10, 0, yellowNumImage.getWidth() / 10, yellowNumImage.getHeight(), 0, headImage.getWidth() / 2 + 5, 5, 20);
                    drawRegion(graphics, yellowNumImage, timeLeft % 10 * yellowNumImage.getWidth() / 10, 0, yellowNumImage.getWidth() / 10, yellowNumImage.getHeight(), 0, headImage.getWidth() / 2 + yellowNumImage.getWidth() / 10 + 5, 5, 20);
                } else {
                    drawRegion(graphics, yellowNumImage, timeLeft % 10 * yellowNumImage.getWidth() / 10, 0, yellowNumImage.getWidth() / 10, yellowNumImage.getHeight(), 0, headImage.getWidth() / 2 + 5, 5, 20);
                }

                // The score is right-aligned in up to three red digits: 105 fills the three slots
                // with 1, 0 and 5.
                if (score >= 100) {
                    drawRegion(graphics, redNumImage, score / 100 * redNumImage.getWidth() / 10, 0, redNumImage.getWidth() / 10, redNumImage.getHeight(), 0, screenWidth - headImage.getWidth() / 2 - redNumImage.getWidth() / 10 * 3, 5, 20);
                }

                if (score >= 10) {
                    drawRegion(graphics, redNumImage, score / 10 % 10 * redNumImage.getWidth() / 10, 0, redNumImage.getWidth() / 10, redNumImage.getHeight(), 0, screenWidth - headImage.getWidth() / 2 - redNumImage.getWidth() / 5, 5, 20);
                }

                drawRegion(graphics, redNumImage, score % 10 * redNumImage.getWidth() / 10, 0, redNumImage.getWidth() / 10, redNumImage.getHeight(), 0, screenWidth - headImage.getWidth() / 2 - redNumImage.getWidth() / 10, 5, 20);
                if (level == 5 && bossActive) {
                    graphics.drawImage(bossHeadImage, 5, screenHeight - bossHeadImage.getHeight() - 10, 20);

                    for (int i = 0; i < bossHp; ++i) {
                        graphics.drawImage(bossHpImage, 35 + i * 15, screenHeight - bossHeadImage.getHeight() - 10 + 22, 20);
                    }
                }

                // Dialog: two lines starting at dialogIndex in a box at the bottom, a speaker
                // picture on the side chosen by talkLeft while the boss is active, and an animated
                // pair of arrows.
                if (state == 14) {
                    drawRoundBox(graphics, 0, screenHeight - 54, screenWidth, 50);
                    graphics.setColor(3158256);
                    if (dialogIndex < dialogLines.length) {
                        graphics.drawString(dialogLines[dialogIndex], 3, screenHeight - 49, 20);
                    }

                    if (dialogIndex + 1 < dialogLines.length) {
                        graphics.drawString(dialogLines[dialogIndex + 1], 3, screenHeight - 29, 20);
                    }

                    if (bossActive) {
                        drawRegion(graphics, talkImage, talkLeft ? 0 : talkImage.getWidth() / 2, 0, talkImage.getWidth() / 2, talkImage.getHeight(), 0, talkLeft ? 5 : screenWidth - 5 - talkImage.getWidth() / 2, screenHeight - 55 - talkImage.getHeight(), 20);
                    }

                    drawRegion(graphics, arrowImage, frame / 3 % 3 * (arrowImage.getWidth() / 3), 0, arrowImage.getWidth() / 3, arrowImage.getHeight(), 0, screenWidth - 15, screenHeight - 30, 20);
                    drawRegion(graphics, arrowImage, frame / 3 % 3 * (arrowImage.getWidth() / 3), 0, arrowImage.getWidth() / 3, arrowImage.getHeight(), Sprite.TRANS_MIRROR, screenWidth - 15 + arrowImage.getWidth() / 3 - 1, screenHeight - 30, 20);
                } else {
                    drawRegion(graphics, titleImage, 0, 0, titleImage.getWidth(), titleImage.getHeight(), Sprite.TRANS_MIRROR_ROT180, 3, screenHeight - titleImage.getHeight() - 6, 20);
                }

                // The in-game menu (18) goes on and covers the play view just drawn with its own
                // screen.
                if (state != 18) {
                    break;
                }

                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                // The menu centers bgImage, with the title image above it and a rotated copy
                // below, both bobbing 1 px every other tick.
                int left = screenWidth - bgImage.getWidth() >> 1;
                int top = screenHeight - bgImage.getHeight() >> 1;
                graphics.drawImage(bgImage, left, top, 20);
                graphics.drawImage(titleImage, screenWidth - titleImage.getWidth() >> 1, top - titleImage.getHeight() - 10 + (tick / 2 & 1), 20);
                drawRegion(graphics, titleImage, 0, 0, titleImage.getWidth(), titleImage.getHeight(), Sprite.TRANS_MIRROR_ROT180, screenWidth - titleImage.getWidth() >> 1, top + bgImage.getHeight() + 10 + (tick / 2 & 1), 20);
                // Menu icon layout by item index: position, frame count and cursor offsets inside
                // bgImage.
                int[] slotX = {38, 81, 36, 84, 50};
                int[] slotY = {-10, 16, 45, 63, 88};
                int[] slotFrames = {4, 5, 4, 1, 3};
                int[] slotOffX = {0, 40, 0, 40, 10};
                int[] slotOffY = {0, 24, 48, 73, 99};
                graphics.drawImage(cursorImage, left + slotOffX[menuIndex], top + slotOffY[menuIndex], 20);

                for (int k = 0; k < menuItems.length; ++k) {
                    if (k != menuIndex) {
                        drawRegion(graphics, uiIcons[k], 0, 0, uiIcons[k].getWidth() / slotFrames[k], uiIcons[k].getHeight(), 0, left + slotX[k], top + slotY[k], 20);
                    } else if (k == 3) {
                        graphics.drawImage(uiIcons[k], left + slotX[k], top + slotY[k] - (tick >> 1) % 3 + 2, 20);
                    } else {
                        int frameIdx = (tick >> 1) % slotFrames[k];
                        drawRegion(graphics, uiIcons[k], frameIdx * (uiIcons[k].getWidth() / slotFrames[k]), 0, uiIcons[k].getWidth() / slotFrames[k], uiIcons[k].getHeight(), 0, left + slotX[k], top + slotY[k], 20);
                    }
                }

                graphics.setColor(86, 150, 180);
                graphics.fillRoundRect(0, screenHeight - 26, screenWidth, 22, 5, 5);
                graphics.setColor(16777215);
                if (menuItems != null) {
                    graphics.drawString(menuItems[menuIndex], screenWidth - font.stringWidth(menuItems[menuIndex]) >> 1, screenHeight - 25 + (20 - font.getHeight()) / 2 + 1, 20);
                }

                drawRegion(graphics, okButtonImage, 0, 0, okButtonImage.getWidth() / 3, okButtonImage.getHeight(), 0, 5, screenHeight - 25, 20);
                drawRegion(graphics, okButtonImage, okButtonImage.getWidth() / 3, 0, okButtonImage.getWidth() / 3, okButtonImage.getHeight(), 0, screenWidth - okButtonImage.getWidth() / 3 - 5, screenHeight - 25, 20);
                break;
            }
            case 13:
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                graphics.setColor(16777215);
                // Anchors: 17 is TOP|HCENTER, 20 is TOP|LEFT, 33 is BOTTOM|HCENTER, 36 is
                // BOTTOM|LEFT, 40 is BOTTOM|RIGHT, and 3 is centered both ways. The bar appears
                // only when loadProgress is above 3.
                graphics.drawString("加载中...", screenWidth >> 1, screenHeight / 2 - 20, 17);
                if (loadProgress > 3) {
                    graphics.setClip(0, 0, screenWidth, screenHeight);

                    for (int k = 0; k < screenWidth / 32 + 1; ++k) {
                        drawRegion(graphics, loadImage, 0, 0, loadImage.getWidth() >> 1, loadImage.getHeight(), 0, k * 32, screenHeight - 25, 20);
                        drawRegion(graphics, loadImage, loadImage.getWidth() >> 1, 0, loadImage.getWidth() >> 1, loadImage.getHeight(), 0, k * 32 + 16, screenHeight - 30, 20);
                    }

                    graphics.setColor(0);
                    // Black covers the bar beyond scriptIndex * screenWidth / loadProgress. The
                    // hero's sequence 16 runs at that edge, drawn from piece set 0 only.
                    graphics.fillRect(scriptIndex * screenWidth / loadProgress, screenHeight - 30, screenWidth, 30);
                    if (hero != null) {
                        int frameNum = hero.sequences[16].frameIds[frame % hero.sequences[16].frameIds.length];
                        AnimFrame animFrame;
                        if ((animFrame = hero.frames[frameNum]) != null) {
                            for (int k = 0; k < animFrame.partCount; ++k) {
                                int pieceSet = animFrame.partLayers[k];
                                int pieceIdx;
                                if ((pieceIdx = animFrame.partIndices[k]) >= hero.pieceCounts[pieceSet]) {
                                    break;
                                }

                                HitBox piece = hero.pieces[pieceSet][pieceIdx];
                                if (pieceSet == 0) {
                                    drawRegion(graphics, hero.image, piece.x, piece.y, piece.width, piece.height, animFrame.partTransforms[k], scriptIndex * screenWidth / loadProgress + animFrame.partX[k] - 20, screenHeight - 50 + animFrame.partY[k], 20);
                                }
                            }
                        }
                    }
                }
                break;
            case 95:
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                graphics.setColor(16777215);
                graphics.drawString("是否退出游戏", screenWidth >> 1, (screenHeight >> 1) - 20, 17);
                graphics.drawString("访问更多精彩", screenWidth >> 1, screenHeight >> 1, 17);
                graphics.drawString("游戏频道？", screenWidth >> 1, (screenHeight >> 1) + 20, 17);
                graphics.drawString("是", 0, screenHeight, 36);
                graphics.drawString("否", screenWidth, screenHeight, 40);
                break;
            case 96:
            case 107:
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                graphics.setColor(16777215);
                if (pageLines != null) {
                    graphics.drawString(pageLines[0], screenWidth >> 1, (screenHeight >> 1) - 20, 17);
                    if (pageLines.length > 1) {
                        graphics.drawString(pageLines[1], screenWidth >> 1, screenHeight >> 1, 17);
                    }
                }

                drawRegion(graphics, okButtonImage, 0, 0, okButtonImage.getWidth() / 3, okButtonImage.getHeight(), 0, 5, screenHeight - 25 + 1, 20);
                drawRegion(graphics, okButtonImage, okButtonImage.getWidth() / 3, 0, okButtonImage.getWidth() / 3, okButtonImage.getHeight(), 0, screenWidth - okButtonImage.getWidth() / 3 - 5, screenHeight - 25 + 1, 20);
                break;
            case 97:
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                graphics.drawImage(exitImage, screenWidth >> 1, screenHeight >> 1, 3);
                graphics.setColor(16777215);
                graphics.drawString("更多精彩游戏", screenWidth >> 1, (screenHeight >> 1) - 20, 17);
                graphics.drawString("尽在游戏频道", screenWidth >> 1, screenHeight >> 1, 17);
                graphics.drawString("wap.portal.example", screenWidth >> 1, (screenHeight >> 1) + 20, 17);
                graphics.drawString("确定", 0, screenHeight, 36);
                graphics.drawString("退出", screenWidth, screenHeight, 40);
                break;
            case 99:
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                graphics.setColor(16777215);
                graphics.drawString("按中心键继续", screenWidth >> 1, screenHeight >> 1, 33);
                break;
            case 100:
                intro.draw(graphics);
                break;
            case 101:
                // The first title paint after showTitle starts the music when sound is on.
                if (firstPaint) {
                    if (soundOn) {
                        soundPlayer.start(true);
                    }

                    firstPaint = false;
                }

                drawTitle(graphics);
                break;
            case 102:
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                graphics.drawImage(overImage, (screenWidth - overImage.getWidth()) / 2, (screenHeight - overImage.getHeight()) / 2, 20);
                if (hero != null) {
                    // Game over plays the hero's last sequence at half speed and holds its final
                    // frame.
                    int seqPos = tick >> 1;
                    int[] lastSeq = hero.sequences[hero.sequences.length - 1].frameIds;
                    int frameNum = lastSeq[seqPos >= lastSeq.length ? lastSeq.length - 1 : seqPos];
                    AnimFrame animFrame;
                    if ((animFrame = hero.frames[frameNum]) != null) {
                        for (int k = 0; k < animFrame.partCount; ++k) {
                            int pieceSet = animFrame.partLayers[k];
                            int pieceIdx;
                            if ((pieceIdx = animFrame.partIndices[k]) >= hero.pieceCounts[pieceSet]) {
                                break;
                            }

                            HitBox piece = hero.pieces[pieceSet][pieceIdx];
                            if (pieceSet == 0) {
                                drawRegion(graphics, hero.image, piece.x, piece.y, piece.width, piece.height, animFrame.partTransforms[k], (screenWidth >> 1) - hero.width + animFrame.partX[k], screenHeight - 50 + animFrame.partY[k], 20);
                            }
                        }
                    }
                }
                break;
            case 103:
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                graphics.drawImage(introImage, (screenWidth - introImage.getWidth()) / 2, 5, 20);
                graphics.setClip(0, 10 + introImage.getHeight(), screenWidth, screenHeight - 20 - introImage.getHeight());
                graphics.setColor(16777215);

                for (int k = 0; k < pageLines.length; ++k) {
                    graphics.drawString(pageLines[k], 15, creditsY + k * 22, 20);
                }

                // Once the text has climbed until its bottom, estimated at 20 px per line, is
                // above the picture, it starts again from the bottom edge.
                --creditsY;
                if (creditsY + pageLines.length * 20 < introImage.getHeight()) {
                    creditsY = screenHeight;
                }

                graphics.setClip(0, 0, screenWidth, screenHeight);
                break;
            case 104:
                for (int i = 0; i < screenWidth / tileImage.getWidth() + 1; ++i) {
                    for (int j = 0; j < screenHeight / tileImage.getHeight() + 1; ++j) {
                        graphics.drawImage(tileImage, i * tileImage.getWidth(), j * tileImage.getHeight(), 20);
                    }
                }

                // Each setting's graphic slides 16 px per frame toward its on or off position and
                // stops there.
                if (soundOn && soundSlide < (screenWidth - soundImage.getWidth() / 2) / 2) {
                    soundSlide += 16;
                    if (soundSlide > (screenWidth - soundImage.getWidth() / 2) / 2) {
                        soundSlide = (screenWidth - soundImage.getWidth() / 2) / 2;
                    }
                }

                if (!soundOn && soundSlide > (screenWidth - soundImage.getWidth() / 2) / 2 - screenWidth / 2 - soundImage.getWidth() / 2) {
                    soundSlide -= 16;
                    if (soundSlide < (screenWidth - soundImage.getWidth() / 2) / 2 - screenWidth / 2 - soundImage.getWidth() / 2) {
                        soundSlide = (screenWidth - soundImage.getWidth() / 2) / 2 - screenWidth / 2 - soundImage.getWidth() / 2;
                    }
                }

                drawRegion(graphics, soundImage, 0, 0, soundImage.getWidth() >> 1, soundImage.getHeight(), 0, soundSlide, 20, 20);
                drawRegion(graphics, soundImage, soundImage.getWidth() / 2, 0, soundImage.getWidth() >> 1, soundImage.getHeight(), 0, soundSlide + screenWidth / 2 + soundImage.getWidth() / 2 + 8, 20, 20);
                if (vibraAvailable) {
                    if (vibraOn && vibraSlide < (screenWidth - vibraImage.getWidth() / 2) / 2) {
                        vibraSlide += 16;
                        if (vibraSlide > (screenWidth - vibraImage.getWidth() / 2) / 2) {
                            vibraSlide = (screenWidth - vibraImage.getWidth() / 2) / 2;
                        }
                    }

                    if (!vibraOn && vibraSlide > (screenWidth - vibraImage.getWidth() / 2) / 2 - screenWidth / 2 - vibraImage.getWidth() / 2) {
                        vibraSlide -= 16;
                        if (vibraSlide < (screenWidth - vibraImage.getWidth() / 2) / 2 - screenWidth / 2 - vibraImage.getWidth() / 2) {
                            vibraSlide = (screenWidth - vibraImage.getWidth() / 2) / 2 - screenWidth / 2 - vibraImage.getWidth() / 2;
                        }
                    }

                    drawRegion(graphics, vibraImage, 0, 0, vibraImage.getWidth() >> 1, vibraImage.getHeight(), 0, vibraSlide, 80, 20);
                    drawRegion(graphics, vibraImage, vibraImage.getWidth() / 2, 0, vibraImage.getWidth() >> 1, vibraImage.getHeight(), 0, vibraSlide + screenWidth / 2 + vibraImage.getWidth() / 2, 80, 20);
                }

                // Pointers mark the selected row, placed 60 px apart.
                drawRegion(graphics, pointImage, 0, 0, pointImage.getWidth(), pointImage.getHeight(), 0, 20, 30 + this.settingsSel * 60, 20);
                drawRegion(graphics, pointImage, 0, 0, pointImage.getWidth(), pointImage.getHeight(), Sprite.TRANS_MIRROR, screenWidth - pointImage.getWidth() - 20, 30 + this.settingsSel * 60, 20);
                graphics.setColor(86, 150, 180);
                graphics.fillRoundRect(0, screenHeight - 26, screenWidth, barHeight, 5, 5);
                graphics.setColor(16777215);
                if (menuItems != null) {
                    graphics.drawString(menuItems[this.settingsSel], screenWidth - font.stringWidth(menuItems[this.settingsSel]) >> 1, screenHeight - 25 + (barHeight - font.getHeight()) / 2, 20);
                }

                drawRegion(graphics, okButtonImage, 0, 0, okButtonImage.getWidth() / 3, okButtonImage.getHeight(), 0, 5, screenHeight - 25 + 1, 20);
                drawRegion(graphics, okButtonImage, okButtonImage.getWidth() / 3, 0, okButtonImage.getWidth() / 3, okButtonImage.getHeight(), 0, screenWidth - okButtonImage.getWidth() / 3 - 5, screenHeight - 25 + 1, 20);
                break;
            case 105:
            case 106: {
                for (int i = 0; i < screenWidth / tileImage.getWidth() + 1; ++i) {
                    for (int j = 0; j < screenHeight / tileImage.getHeight() + 1; ++j) {
                        graphics.drawImage(tileImage, i * tileImage.getWidth(), j * tileImage.getHeight(), 20);
                    }
                }

                graphics.setColor(2151745);
                graphics.fillRoundRect(5, 20, screenWidth - 10, screenHeight - 50, 20, 20);
                graphics.setColor(4823743);
                graphics.fillRoundRect(0, screenHeight - 26, screenWidth, 20, 5, 5);
                graphics.setColor(0);
                int pageSize = (screenHeight - 80) / 20 - 1;
                if (pageLines != null) {
                    for (int k = 0; k < pageSize && k + pageScroll < pageLines.length; ++k) {
                        graphics.drawString(pageLines[k + pageScroll], 15, 30 + k * 22, 0);
                    }

                    // Page n of m: 12 lines at 5 per page make 3 pages, and pageScroll 5 is page
                    // 2. Up and down arrows appear when earlier or later pages exist.
                    graphics.drawString("" + (pageScroll / pageSize + 1) + "/" + (pageLines.length / pageSize + (pageLines.length % pageSize > 0 ? 1 : 0)), screenWidth >> 1, screenHeight - 25 + (20 - font.getHeight()) / 2, 17);
                    if (pageScroll > 0) {
                        drawRegion(graphics, okButtonImage, okButtonImage.getWidth() / 3 * 2, 0, okButtonImage.getWidth() / 3, okButtonImage.getHeight() / 2, 0, 10, screenHeight - 25 + 1 + (tick / 2 & 1), 20);
                    }

                    if (pageScroll / pageSize + 1 != pageLines.length / pageSize + (pageLines.length % pageSize > 0 ? 1 : 0)) {
                        drawRegion(graphics, okButtonImage, okButtonImage.getWidth() / 3 * 2, okButtonImage.getHeight() / 2, okButtonImage.getWidth() / 3, okButtonImage.getHeight() / 2, 0, 10, screenHeight - 25 + 1 + okButtonImage.getHeight() / 2 + (tick / 2 & 1), 20);
                    }
                }

                drawRegion(graphics, okButtonImage, okButtonImage.getWidth() / 3, 0, okButtonImage.getWidth() / 3, okButtonImage.getHeight(), 0, screenWidth - okButtonImage.getWidth() / 3 - 5, screenHeight - 25 + 1, 20);
                break;
            }
            case 109: {
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                graphics.drawImage(introImage, (screenWidth - introImage.getWidth()) / 2, 5, 20);
                graphics.setColor(86, 150, 180);
                graphics.fillRoundRect(0, screenHeight - 26, screenWidth, 20, 5, 5);
                graphics.setColor(16777215);
                int pageSize = (screenHeight - introImage.getHeight() - 15) / 20 - 1;
                if (briefingLines != null) {
                    for (int k = 0; k < pageSize && k + this.briefingScroll < this.briefingLines.length; ++k) {
                        graphics.drawString(this.briefingLines[k + this.briefingScroll], 10, introImage.getHeight() + 10 + k * 22, 0);
                    }

                    graphics.setColor(0);
                    graphics.drawString("" + (this.briefingScroll / pageSize + 1) + "/" + (this.briefingLines.length / pageSize + (this.briefingLines.length % pageSize > 0 ? 1 : 0)), screenWidth - 30 + 1, screenHeight - 25 + (20 - font.getHeight()) / 2 + 1, 20);
                    graphics.setColor(16777215);
                    graphics.drawString("" + (this.briefingScroll / pageSize + 1) + "/" + (this.briefingLines.length / pageSize + (this.briefingLines.length % pageSize > 0 ? 1 : 0)), screenWidth - 30, screenHeight - 25 + (20 - font.getHeight()) / 2, 20);
                    if (this.briefingScroll > 0) {
                        drawRegion(graphics, okButtonImage, okButtonImage.getWidth() / 3 * 2, 0, okButtonImage.getWidth() / 3, okButtonImage.getHeight() / 2, 0, screenWidth / 2 - okButtonImage.getWidth() / 6, screenHeight - 25 + (tick / 2 & 1), 20);
                    }

                    if (this.briefingScroll / pageSize + 1 != this.briefingLines.length / pageSize + (this.briefingLines.length % pageSize > 0 ? 1 : 0)) {
                        drawRegion(graphics, okButtonImage, okButtonImage.getWidth() / 3 * 2, okButtonImage.getHeight() / 2, okButtonImage.getWidth() / 3, okButtonImage.getHeight() / 2, 0, screenWidth / 2 - okButtonImage.getWidth() / 6, screenHeight - 25 + okButtonImage.getHeight() / 2 + (tick / 2 & 1), 20);
                    }
                }

                drawRegion(graphics, okButtonImage, 0, 0, okButtonImage.getWidth() / 3, okButtonImage.getHeight(), 0, 5, screenHeight - 25, 20);
                break;
            }
            case 110: {
                for (int i = 0; i < screenWidth / tileImage.getWidth() + 2; ++i) {
                    for (int j = 0; j < screenHeight / tileImage.getHeight() + 2; ++j) {
                        graphics.drawImage(tileImage, i * tileImage.getWidth() - frame % tileImage.getWidth(), j * tileImage.getHeight() - frame % tileImage.getHeight(), 20);
                    }
                }

                graphics.setColor(86, 150, 180);
                graphics.fillRoundRect(0, screenHeight - 20, screenWidth, 20, 5, 5);
                // Row tops of the level list in chooseImage. The clip reveals the unlocked part of
                // the second quarter (unlocked 3 shows it down to y 184). The selected row then
                // flashes the third or fourth quarter depending on the tick phase.
                int[] rowTops = {0, 72, 130, 184, 240, 296};
                drawRegion(graphics, chooseImage, 0, 0, chooseImage.getWidth() >> 2, chooseImage.getHeight(), 0, screenWidth - chooseImage.getWidth() / 4, 0, 20);
                graphics.setClip(0, 0, screenWidth, rowTops[unlocked]);
                drawRegion(graphics, chooseImage, chooseImage.getWidth() >> 2, 0, chooseImage.getWidth() >> 2, chooseImage.getHeight(), 0, screenWidth - chooseImage.getWidth() / 4, 0, 20);
                graphics.setClip(0, rowTops[menuIndex], screenWidth, rowTops[menuIndex + 1] - rowTops[menuIndex]);
                if ((tick & 63) > 20 && (tick & 63) < 42) {
                    drawRegion(graphics, chooseImage, chooseImage.getWidth() >> 1, 0, chooseImage.getWidth() >> 2, chooseImage.getHeight(), 0, screenWidth - chooseImage.getWidth() / 4, 0, 20);
                } else if ((tick & 63) >= 42) {
                    drawRegion(graphics, chooseImage, chooseImage.getWidth() / 4 * 3, 0, chooseImage.getWidth() >> 2, chooseImage.getHeight(), 0, screenWidth - chooseImage.getWidth() / 4, 0, 20);
                }

                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.drawImage(introArrowImage, 20, rowTops[menuIndex] + 10, 0);
                // Three medal positions per level, shown for best scores of at least 60, at least
                // 85 and exactly 100.
                int[][] hotspots = {{13, 5}, {17, 30}, {23, 54}, {17, 74}, {17, 93}, {16, 113}, {11, 131}, {7, 150}, {4, 169}, {9, 188}, {15, 206}, {20, 224}, {2, 237}, {7, 258}, {11, 279}};

                for (int k = 0; k < 5; ++k) {
                    if (levelScores[k] >= 60) {
                        drawRegion(graphics, introPointImage, 0, 0, introPointImage.getWidth() / 3, introPointImage.getHeight(), 0, 89 + hotspots[k * 3][0], hotspots[k * 3][1], 20);
                    }

                    if (levelScores[k] >= 85) {
                        drawRegion(graphics, introPointImage, introPointImage.getWidth() / 3, 0, introPointImage.getWidth() / 3, introPointImage.getHeight(), 0, 89 + hotspots[k * 3 + 1][0], hotspots[k * 3 + 1][1], 20);
                    }

                    if (levelScores[k] == 100) {
                        drawRegion(graphics, introPointImage, introPointImage.getWidth() / 3 * 2, 0, introPointImage.getWidth() / 3, introPointImage.getHeight(), 0, 89 + hotspots[k * 3 + 2][0], hotspots[k * 3 + 2][1], 20);
                    }
                }

                drawRegion(graphics, okButtonImage, 0, 0, okButtonImage.getWidth() / 3, okButtonImage.getHeight(), 0, 5, screenHeight - 20, 20);
                drawRegion(graphics, okButtonImage, okButtonImage.getWidth() / 3, 0, okButtonImage.getWidth() / 3, okButtonImage.getHeight(), 0, screenWidth - okButtonImage.getWidth() / 3 - 5, screenHeight - 20, 20);
                break;
            }
            case 111:
                // Results intro: random blobs for frames 0 to 49 (during the first 20 frames only
                // when frame is a multiple of 4), black for frames 50 to 54, then the tally
                // screen.
                if (frame < 50) {
                    if (frame <= 20 && (frame & 3) != 0) {
                        break;
                    }

                    int cx = (random.nextInt() >>> 1) % screenWidth;
                    int cy = (random.nextInt() >>> 1) % screenHeight;
                    graphics.fillArc(cx, cy, 31, 31, 0, 360);
                    graphics.fillArc(cx + 2, cy - 11, 15, 15, 0, 360);
                    graphics.fillArc(cx + 22, cy - 26, 15, 15, 0, 360);
                    graphics.fillArc(cx + 34, cy - 2, 15, 15, 0, 360);
                    int cx2 = (random.nextInt() >>> 1) % screenWidth;
                    int cy2 = (random.nextInt() >>> 1) % screenHeight;
                    graphics.fillArc(cx2, cy2, 41, 41, 0, 360);
                    graphics.fillArc(cx2 - 27, cy2 - 7, 19, 19, 0, 360);
                    graphics.fillArc(cx2 + 18, cy2 - 24, 19, 19, 0, 360);
                    graphics.fillArc(cx2 - 15, cy2 - 26, 19, 19, 0, 360);
                    break;
                }

                if (frame < 55) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    break;
                }

                for (int i = 0; i < screenWidth / tileImage.getWidth() + 2; ++i) {
                    for (int j = 0; j < screenHeight / tileImage.getHeight() + 2; ++j) {
                        graphics.drawImage(tileImage, i * tileImage.getWidth() - frame % tileImage.getWidth(), j * tileImage.getHeight() - frame % tileImage.getHeight(), 20);
                    }
                }

                graphics.drawImage(mcImage, screenWidth, screenHeight, 40);
                if (okButtonImage != null) {
                    drawRegion(graphics, okButtonImage, 0, 0, okButtonImage.getWidth() / 3, okButtonImage.getHeight(), 0, 5, screenHeight - 25 + 1, 20);
                }

                drawRegion(graphics, mcBgImage, 0, 0, mcBgImage.getWidth(), mcBgImage.getHeight() >> 1, 0, 20, 20, 20);
                drawRegion(graphics, mcBgImage, 0, mcBgImage.getHeight() >> 1, mcBgImage.getWidth(), mcBgImage.getHeight() >> 1, 0, 60, 20, 20);
                if (displayScore >= 100) {
                    drawRegion(graphics, mcNumImage, displayScore / 100 * mcNumImage.getWidth() / 10, 0, mcNumImage.getWidth() / 10, mcNumImage.getHeight(), 0, 100, 23, 20);
                }

                if (displayScore >= 10) {
                    drawRegion(graphics, mcNumImage, displayScore / 10 % 10 * mcNumImage.getWidth() / 10, 0, mcNumImage.getWidth() / 10, mcNumImage.getHeight(), 0, 100 + mcNumImage.getWidth() / 10, 23, 20);
                }

                drawRegion(graphics, mcNumImage, displayScore % 10 * mcNumImage.getWidth() / 10, 0, mcNumImage.getWidth() / 10, mcNumImage.getHeight(), 0, 100 + mcNumImage.getWidth() / 10 * 2, 23, 20);
                // Count-up: one point per paint until displayScore reaches score.
                if (displayScore < score) {
                    ++displayScore;
                }
                break;
            default:
                break;
        }

        // Play logic runs in paint: alive sprites, and the hero in any case, are updated, and
        // sprites on screen interact.
        if (state == 11) {
            for (int k = 0; k < spriteCount; ++k) {
                if (sprites[k].alive || k == 0) {
                    sprites[k].update();
                }

                if (isOnScreen(sprites[k])) {
                    sprites[k].interact();
                }
            }
        }

    }

    /**
     * Draws the top tile layer on other levels, or the animated fire on hazard tiles on level 5.
     */
    private void drawTopLayer(Graphics graphics) {
        if (level != 5) {
            for (int y = viewRow; y < viewRow + viewRows; ++y) {
                for (int x = viewCol; x < viewCol + viewCols; ++x) {
                    // On level 2 the top layer appears on alternate columns, which swap each
                    // frame.
                    if (y < mapRows && x < mapCols && y >= 0 && x >= 0 && (level != 2 || (frame + x & 1) == 0)) {
                        tileValue = topTileIds[x][y];
                        if (tileValue != 0) {
                            drawRegion(graphics, mapImage, (tileValue - 1) % tilesPerRow << 4, (tileValue - 1) / tilesPerRow << 4, tileW, tileH, tileAttrs[x][y] >> 3, (x << 4) + mapOffsetX + shakeX, (y << 4) + mapOffsetY + shakeY, 20);
                        }
                    }
                }
            }
            return;
        }

        // Fire shows for 12 of every 16 frames, its row (frame & 15) >> 2 stepping through 0, 1
        // and 2. Hazard ids above 30 use the left column; the others use the column at x 16.
        if ((frame & 15) < 12) {
            for (int y = viewRow; y < viewRow + viewRows; ++y) {
                for (int x = viewCol; x < viewCol + viewCols; ++x) {
                    if (y < mapRows && x < mapCols && y >= 0 && x >= 0) {
                        for (int k = 0; k < hazardIds.length; ++k) {
                            if (hazardIds[k] == tileIds[x][y]) {
                                if (hazardIds[k] > 30) {
                                    drawRegion(graphics, fireImage, 0, (frame & 15) >> 2 << 4, tileW, tileH, 0, (x << 4) + mapOffsetX + shakeX, (y << 4) + mapOffsetY + shakeY, 20);
                                } else {
                                    drawRegion(graphics, fireImage, 16, (frame & 15) >> 2 << 4, tileW, tileH, 0, (x << 4) + mapOffsetX + shakeX, (y << 4) + mapOffsetY + shakeY, 20);
                                }
                            }
                        }
                    }
                }
            }
        }

    }

    /**
     * Types 4 and 9 are drawn here, below the sorted sprites, and type 8 gets its overlay. While
     * the boss has 2 hit points, the aim marker is drawn as one half plus its mirror.
     */
    private void drawSprites(Graphics graphics) {
        for (int k = 4; k < spriteCount; ++k) {
            if (isOnScreen(sprites[k])) {
                if (sprites[k].type != 4 && sprites[k].type != 9) {
                    if (sprites[k].type == 8) {
                        sprites[k].drawOverlay(graphics, mapOffsetX + shakeX, mapOffsetY + shakeY);
                    }
                } else {
                    sprites[k].draw(graphics, mapOffsetX + shakeX, mapOffsetY + shakeY);
                }
            }
        }

        if (bossActive && bossHp == 2) {
            drawRegion(graphics, aimImage, 0, frame % 3 * aimImage.getHeight() / 3, aimImage.getWidth(), aimImage.getHeight() / 3, 0, aimX + mapOffsetX, aimY + mapOffsetY, 20);
            drawRegion(graphics, aimImage, 0, frame % 3 * aimImage.getHeight() / 3, aimImage.getWidth(), aimImage.getHeight() / 3, Sprite.TRANS_MIRROR, aimX + mapOffsetX + aimImage.getWidth() - 1, aimY + mapOffsetY, 20);
        }

    }

    /**
     * Tests strict overlap of the rectangle x, y, w, h with the hero's current hit box in map
     * coordinates, so touching edges do not count. A 10 x 10 box at (0, 0) does not overlap a hit
     * box at (10, 0).
     */
    public static boolean overlapsHero(int x, int y, int w, int h) {
        HitBox hitBox;
        int hx = (hitBox = hero.frames[hero.currentFrame].hitBox).x + hero.posX;
        int hy = hitBox.y + hero.posY;
        int hw = hitBox.width;
        int hh = hitBox.height;
        return x > hx - w && x < hx + hw && y > hy - h && y < hy + hh;
    }

    /**
     * True when the centers of the spans a..a+b and c..c+d are within 8 px. With a 10 and b 20 the
     * center is 20, with c 25 and d 6 it is 28, so the difference of -8 passes.
     */
    public static boolean isAligned(int a, int b, int c, int d) {
        int diff;
        return (diff = a + (b >> 1) - c - (d >> 1)) >= -8 && diff <= 8;
    }

    /**
     * Tests the rectangle against enemies from the last slot down to 1, skipping the hero. A
     * type-6 sprite other than spriteId 29, not already in action 5, is knocked into action 5
     * facing the hero's direction. The boss (type 13) loses a hit point unless bossHit is set.
     * Each hit shows the hit effect centered on the target's top.
     */
    public static void hitEnemies(int x, int y, int w, int h) {
        for (int k = spriteCount - 1; k > 0; --k) {
            ActorSprite sp;
            HitBox hitBox = (sp = sprites[k]).frames[sp.currentFrame].hitBox;
            if (sp.type == 6 && sp.spriteId != 29 && sp.action != 5 || sp.type == 13 && !bossHit) {
                int hx = hitBox.x + sp.posX;
                int hy = hitBox.y + sp.posY;
                int hw = hitBox.width;
                int hh = hitBox.height;
                if (x > hx - w && x < hx + hw && y > hy - h && y < hy + hh) {
                    if (sp.type == 13) {
                        --bossHp;
                        // At 2 hit points the aim marker starts on the hero. At 0 the loop slows
                        // to 200 ms, the boss is removed and won is set.
                        if (bossHp == 2) {
                            aimX = hero.posX;
                            aimY = hero.posY;
                        }

                        if (bossHp <= 0) {
                            frameDelay = 200;
                            sp.alive = false;
                            won = true;
                        }

                        bossHit = true;
                    } else {
                        sp.setAction((byte) 5);
                        sp.direction = hero.direction;
                    }

                    hitEffect.alive = true;
                    hitEffect.direction = 1;
                    hitEffect.posX = sp.posX + sp.width / 2 - hitEffect.width / 2;
                    hitEffect.posY = sp.posY + 1;
                    hitEffect.setAction((byte) 0);
                }
            }
        }

    }

    /**
     * Moves sp by amount along dir, steps times, and adds the distance to jumpOffset. When the leg
     * length in patrolCycle is reached, the next leg starts, wrapping to the first, with its own
     * direction and frames. A 2-tile leg (32 px) moved 2 px per step ends after 16 steps. Type 12
     * instead ends the screen shake, starts a bounce and switches to action 2.
     */
    public static void stepSprite(ActorSprite sp, int dir, int steps, int amount) {
        sp.moveDir = (byte) dir;

        for (int k = 0; k < steps; ++k) {
            switch (sp.moveDir) {
                case 1:
                    sp.posY += amount;
                    break;
                case 2:
                    sp.posX -= amount;
                    break;
                case 3:
                    sp.posY -= amount;
                    break;
                case 4:
                    sp.posX += amount;
                    break;
                default:
                    break;
            }

            sp.jumpOffset += amount;
        }

        if (sp.jumpOffset >= sp.patrolCycle[sp.patrolIndex]) {
            if (sp.type == 12) {
                shaking = false;
                bounceIndex = 0;
                sp.setAction((byte) 2);
                return;
            }

            ++sp.patrolIndex;
            if (sp.patrolIndex >= sp.patrolCycle.length) {
                sp.patrolIndex = 0;
            }

            sp.jumpOffset = 0;
            sp.direction = sp.patrolDirs[sp.patrolIndex];
            sp.frameList = sp.sequences[sp.direction - 1].frameIds;
        }
    }

    /**
     * Reads the raw map bytes: base at 2 + 2 * cell and top at 3 + 2 * cell, after the two size
     * bytes. A negative byte blocks the cell, and so does an empty cell with both bytes zero. Cell
     * 45 reads bytes 92 and 93.
     */
    private static boolean isWalkable(int cell) {
        if (cell > mapCols * mapRows) {
            return false;
        } else if (mapData[(cell << 1) + 2] < 0) {
            return false;
        } else if (mapData[(cell << 1) + 3] < 0) {
            return false;
        } else if (mapData[(cell << 1) + 2] == 0 && mapData[(cell << 1) + 3] == 0) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * True when the cell's base tile id is one of hazardIds.
     */
    public static boolean isHazardTile(int cell) {
        int x = cell % mapCols;
        int y = cell / mapCols;

        for (int k = 0; k < hazardIds.length; ++k) {
            if (hazardIds[k] == tileIds[x][y]) {
                return true;
            }
        }

        return false;
    }

    /**
     * Looks for a type-9 trap, not in action 1, whose hit box contains the hero. A trap in action
     * 0 closes (action 2) and trapTime is stamped. A closed trap is set to action 1 after
     * trapDelay ms, or when the hero is on the first frame of action 2. Returns true while the
     * hero is inside such a trap.
     */
    public static boolean checkTrap() {
        for (int k = 4; k < spriteCount; ++k) {
            if (sprites[k].type == 9 && sprites[k].action != 1) {
                AnimFrame animFrame = sprites[k].frames[sprites[k].currentFrame];
                // The hero must lie inside the trap's hit box horizontally, start below the trap's
                // top edge and end above the bottom of its hit box.
                if (hero.posX >= animFrame.hitBox.x + sprites[k].posX && hero.posX + hero.width <= animFrame.hitBox.x + sprites[k].posX + animFrame.hitBox.width && hero.posY > sprites[k].posY && hero.posY + hero.height <= animFrame.hitBox.y + sprites[k].posY + animFrame.hitBox.height) {
                    if (sprites[k].action == 0) {
                        sprites[k].setAction((byte) 2);
                        trapTime = System.currentTimeMillis();
                    } else if (System.currentTimeMillis() - trapTime > trapDelay || hero.action == 2 && hero.frameIndex == 0) {
                        sprites[k].setAction((byte) 1);
                    }

                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Cell index of a pixel: x 40, y 70 on a 20-column map is row 4, column 2, which is cell 82.
     */
    public static int cellIndex(int x, int y) {
        return (y >> 4) * mapCols + (x >> 4);
    }

    /**
     * Visibility test with a 40 px margin on the left, on the right and below; the top edge has no
     * margin.
     */
    public static boolean isOnScreen(ActorSprite sp) {
        return sp.posX + sp.width + 40 > -mapOffsetX && sp.posX - 40 < -mapOffsetX + screenWidth && sp.posY + sp.height > -mapOffsetY && sp.posY - 40 < -mapOffsetY + screenHeight;
    }

    private static boolean isFacingCenter(int dir) {
        int heroCenterX = hero.posX + mapOffsetX + hero.width / 2;
        int heroCenterY = hero.posY + mapOffsetY;
        int midX = screenWidth >> 1;
        int midY = (screenHeight >> 1) + 16;
        if (dir == 2) {
            if (heroCenterX < midX) {
                return false;
            }
        } else if (dir == 4) {
            if (heroCenterX > midX) {
                return false;
            }
        } else if (dir == 3) {
            if (heroCenterY < midY) {
                return false;
            }
        } else if (dir == 1 && heroCenterY > midY) {
            return false;
        }

        return true;
    }

    /**
     * True when moving the camera by amount keeps the map covering the screen. With 40 columns of
     * 16 px and a 176 px screen, mapOffsetX stays between -464 and 0.
     */
    private boolean canScroll(int dir, int amount) {
        switch (dir) {
            case 1:
                if (mapOffsetY + amount <= 0) {
                    return true;
                }

                return false;
            case 2:
                if (mapOffsetX - amount >= screenWidth - mapCols * tileW) {
                    return true;
                }

                return false;
            case 3:
                if (mapOffsetY - amount >= screenHeight - mapRows * tileH) {
                    return true;
                }

                return false;
            case 4:
                if (mapOffsetX + amount <= 0) {
                    return true;
                }

                return false;
            default:
                return true;
        }
    }

    /**
     * Dir 2 lowers mapOffsetX, moving the view toward larger map x; 4 raises it; 3 lowers
     * mapOffsetY; and 1 raises it.
     */
    private static void scrollCamera(int dir, int amount) {
        switch (dir) {
            case 1:
                mapOffsetY += amount;
                break;
            case 2:
                mapOffsetX -= amount;
                break;
            case 3:
                mapOffsetY -= amount;
                break;
            case 4:
                mapOffsetX += amount;
                break;
            default:
                break;
        }

    }

    /**
     * When the hero is past the screen middle and the map has room, the camera scrolls and
     * hero.moveStep moves the hero by the same amount, which keeps it in place on screen.
     * Otherwise the hero moves on screen through pushFromEdge, with the screen rectangle as the
     * bounds.
     */
    private void moveCamera(int dir) {
        if (isFacingCenter(dir)) {
            if (this.canScroll(dir, hero.stepSize)) {
                scrollCamera(dir, hero.stepSize);
                hero.moveStep(dir);
            } else {
                hero.pushFromEdge(dir, 0, 0, screenWidth, screenHeight);
            }
        } else {
            hero.pushFromEdge(dir, 0, 0, screenWidth, screenHeight);
        }

    }

    /**
     * Places camera and hero by replaying moves from the origin in 16 px steps. With inTiles the
     * arguments are tiles. Without it they are pixels, and a count that is not a multiple of 16 is
     * reached in whole steps: 40 gives three steps, 48 px. Mode 4 holds the script meanwhile.
     */
    private void scrollMap(int x, int y, boolean inTiles) {
        mode = 4;
        mapOffsetY = 0;
        mapOffsetX = 0;
        hero.resetAction();
        int savedStep = hero.stepSize;
        // While replaying, each moveCamera call moves one tile; the hero's own step size is
        // restored afterwards.
        hero.stepSize = tileW;

        for (int k = 0; k < x * (inTiles ? this.tileW : 1); k += hero.stepSize) {
            this.moveCamera(2);
        }

        hero.stepSize = tileH;

        for (int k = 0; k < y * (inTiles ? tileH : 1); k += hero.stepSize) {
            this.moveCamera(3);
        }

        hero.stepSize = savedStep;
        mode = 3;
    }

    /**
     * Wraps the text to fit the box and opens dialog state 14. Mode 4 holds the script until key 7
     * closes the dialog.
     */
    private void showDialog(String text) {
        state = 14;
        dialogLines = wrapText(text, screenWidth - 25);
        dialogIndex = 0;
        mode = 4;
        repaint();
    }

    /**
     * Drops the HUD and level images, then the level caches through clearCache.
     */
    private static void freeImages() {
        headImage = null;
        spaceImage = null;
        redNumImage = null;
        yellowNumImage = null;
        rectImage = null;
        arrowImage = null;
        fireImage = null;
        aimImage = null;
        bossHeadImage = null;
        bossHpImage = null;
        talkImage = null;
        rainImage = null;
        bgImage = null;
        cursorImage = null;
        uiIcons = null;
        titleImage = null;
        shadowImage = null;
        DOGMIDlet.game.clearCache();
        System.gc();
    }

    /**
     * Shows the loading screen first, then frees the music, level data and fixed sprites before
     * showTitle rebuilds the title.
     */
    private void resetToTitle() {
        state = 13;
        refresh();
        soundPlayer.release();
        mapImage = null;
        triggerNames = null;
        freeImages();
        mapData = null;
        hero = null;
        bullet = null;
        trail = null;
        hitEffect = null;
        overImage = null;
        System.gc();
        showTitle();
    }

    /**
     * Adds a sprite at cell (cellX, cellY), or returns null once 256 sprites exist. The new sprite
     * gets spriteCount, after the increment, as its third argument. Type 7 adds a hidden pair
     * instead and returns the second sprite.
     */
    private ActorSprite spawnSprite(int spriteId, int type, int cellX, int cellY) {
        if (spriteCount >= 256) {
            return null;
        } else {
            mode = 4;
            ++spriteCount;
            sprites[spriteCount - 1] = new ActorSprite(spriteId, type, spriteCount);
            sprites[spriteCount - 1].posX = cellX << 4;
            sprites[spriteCount - 1].posY = cellY << 4;
            if (sprites[spriteCount - 1].type == 6) {
                // Type 6 is centered on its cell: a sprite 32 px wide at cell x 3 gets x 48 - 8 =
                // 40.
                sprites[spriteCount - 1].posX -= sprites[spriteCount - 1].width / 2 - 8;
                sprites[spriteCount - 1].posY -= sprites[spriteCount - 1].height / 2 - 8;
            } else if (sprites[spriteCount - 1].type == 13) {
                // The boss is offset by 8 px, its start position is kept in bossX and bossY, and
                // the aim image is loaded.
                sprites[spriteCount - 1].posX += 8;
                sprites[spriteCount - 1].posY += 8;
                bossX = sprites[spriteCount - 1].posX;
                bossY = sprites[spriteCount - 1].posY;
                aimImage = loadImageFile("/ui/aim.png");
            } else if (sprites[spriteCount - 1].type == 10) {
                // Type 10 is centered on a 32 px block, using its width for both axes.
                sprites[spriteCount - 1].posX += 16 - sprites[spriteCount - 1].width / 2;
                sprites[spriteCount - 1].posY += 16 - sprites[spriteCount - 1].width / 2;
            } else if (sprites[spriteCount - 1].type == 7) {
                // Type 7 is the flyer pair for run's periodic launch: two hidden slots held in
                // flyerA and flyerB.
                flyersOn = true;
                flyerA = sprites[spriteCount - 1];
                flyerA.alive = false;
                ++spriteCount;
                sprites[spriteCount - 1] = new ActorSprite(spriteId, type, spriteCount);
                flyerB = sprites[spriteCount - 1];
                flyerB.alive = false;
            }

            mode = 3;
            return sprites[spriteCount - 1];
        }
    }

    /**
     * Loading screen with input locked, painted at once so it shows during slow loads.
     */
    private void enterLoading() {
        state = 13;
        inputLocked = true;
        refresh();
    }

    /**
     * Starts play: turns the music on if enabled, and saves the hero's current position and facing
     * for later restores.
     */
    private void resumeGame() {
        if (soundOn) {
            soundPlayer.start(true);
        }

        savedX = hero.posX;
        savedY = hero.posY;
        savedDir = hero.direction;
        state = 11;
    }

    private static void initScriptLines() {
        scriptLines = new Vector();
    }

    private boolean loadScript(String name) {
        String path = "/sd/" + basePath + name;
        loadProgress = 0;
        if (path == null) {
            return false;
        } else {
            mode = 4;
            String text = readText(path) + '\n';
            int k = 0;
            int start = 0;
            scriptIndex = 0;
            scriptLines.removeAllElements();

            for (int pos = 0; pos < text.length(); ++pos) {
                if (text.charAt(pos) == '\n') {
                    String line = text.substring(start, pos).trim();
                    start = pos;
                    if (line.trim().length() > 0) {
                        // The first line starting with '2' marks the end of the loading bar's
                        // range; without such a line the whole script is the range.
                        if (line.charAt(0) == '2' && loadProgress == 0) {
                            loadProgress = scriptLines.size();
                        }

                        scriptLines.addElement(line);
                    }
                }
            }

            if (loadProgress == 0) {
                loadProgress = scriptLines.size();
            }

            System.gc();
            mode = 3;
            return true;
        }
    }

    /**
     * Runs one script command chosen by its first character; fields are read by position. A: menu
     * items (count, then names). B: loading screen. C: start play. D: load level (map, tile
     * image). E: spawn (id, type, cell x, cell y, leg count, then a direction letter and a length
     * in tiles per leg). F: place the camera, in tiles. G: face L, R, U or D. H: dialog text and
     * side. I: level number. J: briefing text. K and N: page text. L: boss on. M: results screen.
     * Any other first character does nothing.
     */
    private boolean runScriptLine(String line) {
        int count;
        switch (line.charAt(0)) {
            case 'A':
                count = parseIntField(line, 1);
                menuItems = new String[count];

                for (int k = 0; k < count; ++k) {
                    menuItems[k] = parseStringField(line, k + 2);
                }
                break;
            case 'B':
                parseStringField(line, 1);
                enterLoading();
                break;
            case 'C':
                resumeGame();
                break;
            case 'D':
                this.loadLevel(parseStringField(line, 1), parseStringField(line, 2));
                break;
            case 'E':
                ActorSprite sp = spawnSprite(parseIntField(line, 1), parseIntField(line, 2), parseIntField(line, 3), parseIntField(line, 4));
                // Patrol legs: a leg of "R" and 3 sends the sprite right for 3 tiles, 48 px. The
                // first leg also sets its facing and frames.
                if ((count = parseIntField(line, 5)) > 0) {
                    sp.patrolDirs = new byte[count];
                    sp.patrolCycle = new int[count];

                    for (int k = 0; k < count; ++k) {
                        String dirText;
                        if ((dirText = parseStringField(line, 6 + k * 2)).equals("L")) {
                            sp.patrolDirs[k] = 2;
                        } else if (dirText.equals("R")) {
                            sp.patrolDirs[k] = 4;
                        } else if (dirText.equals("U")) {
                            sp.patrolDirs[k] = 3;
                        } else if (dirText.equals("D")) {
                            sp.patrolDirs[k] = 1;
                        }

                        if (k == 0) {
                            sp.direction = sp.patrolDirs[0];
                            sp.frameList = sp.sequences[sp.direction - 1].frameIds;
                        }

                        sp.patrolCycle[k] = parseIntField(line, 7 + k * 2) << 4;
                    }
                }
                break;
            case 'F':
                scrollMap(parseIntField(line, 1), parseIntField(line, 2), true);
                break;
            case 'G':
                String dirText;
                if ((dirText = parseStringField(line, 1)).equals("L")) {
                    hero.setDirection(2);
                } else if (dirText.equals("R")) {
                    hero.setDirection(4);
                } else if (dirText.equals("U")) {
                    hero.setDirection(3);
                } else if (dirText.equals("D")) {
                    hero.setDirection(1);
                }
                break;
            case 'H':
                showDialog(parseStringField(line, 1));
                talkLeft = parseBoolField(line, 2);
                break;
            case 'I':
                level = parseIntField(line, 1);
                // Levels 3 and 5 turn the timer off. Level 5 loads the boss HUD, talk and fire
                // images, level 2 loads rain, and level 4 places the leaves.
                if (level == 3 || level == 5) {
                    timerOn = false;
                }

                if (level == 5) {
                    fireImage = loadImageFile("/map/yj.png");
                    bossHeadImage = loadImageFile("/ui/bosshead.png");
                    bossHpImage = loadImageFile("/ui/bosshp.png");
                    talkImage = loadImageFile("/ui/talk.png");
                }

                if (level == 2) {
                    rainImage = loadImageFile("/map/rain.png");
                }

                if (level == 4) {
                    for (int k = 0; k < 20; ++k) {
                        leafX[k] = randomRange(0, screenWidth);
                        leafY[k] = randomRange(0, screenHeight);
                        leafType[k] = randomRange(0, 3);
                        windTarget = random.nextInt() % 2 == 0 ? 0 : random.nextInt() % 10;
                    }
                }
                break;
            case 'J':
                briefingLines = wrapText(parseStringField(line, 1), screenWidth - 20);
                break;
            case 'K':
                pageLines = wrapText(parseStringField(line, 1), screenWidth - 30);
                break;
            case 'L':
                bossActive = true;
                break;
            case 'M':
                loadProgress = 0;
                mcImage = loadImageFile("/ui/mc.png");
                mcBgImage = loadImageFile("/ui/mc2.png");
                mcNumImage = loadImageFile("/ui/mcnum.png");
                displayScore = 0;
                state = 111;
                frame = 0;
                break;
            case 'N':
                pageLines = wrapText(parseStringField(line, 1), screenWidth - 30);
                break;
            default:
                break;
        }

        return true;
    }

    /**
     * Runs one script line when mode is 3. Past the last line it sets mode 5, empties the lines
     * and zeroes loadProgress, which also hides the loading bar.
     */
    private void runScript() {
        if (mode == 3) {
            if (scriptIndex < scriptLines.size()) {
                runScriptLine((String) scriptLines.elementAt(scriptIndex));
                ++scriptIndex;
            } else {
                mode = 5;
                scriptLines.removeAllElements();
                loadProgress = 0;
            }
        }

    }

    /**
     * Opens the in-game menu (18): cursor at the top, item names from 00.sd, music stopped.
     */
    private void goToMenu() {
        menuIndex = 0;
        loadScript("00.sd");
        if (soundPlayer != null) {
            soundPlayer.stop();
        }

        state = 18;
    }

    /**
     * Dialog box: white fill with a black rounded outline.
     */
    private static void drawRoundBox(Graphics graphics, int x, int y, int w, int h) {
        graphics.setColor(16777215);
        graphics.fillRoundRect(x, y, w, h, 8, 8);
        graphics.setColor(0);
        graphics.drawRoundRect(x, y, w, h, 8, 8);
    }

    /**
     * Random int in [min, max), or -1 when the range is empty: randomRange(-1, 2) gives -1, 0 or
     * 1.
     */
    private static int randomRange(int min, int max) {
        return max <= min ? -1 : min + Math.abs(random.nextInt()) % (max - min);
    }

    /**
     * Wind moves one step toward windTarget every 4 frames. Each leaf drifts by windNow - 1 to
     * windNow + 1 px and falls 1 px per frame. A leaf leaving one side re-enters on the other, in
     * the top three quarters of the screen. Leaves that fall below the screen restart at the top
     * only when calm.
     */
    private void updateLeaves() {
        if (this.windNow < this.windTarget && (frame & 3) == 0) {
            ++this.windNow;
        }

        if (this.windNow > this.windTarget && (frame & 3) == 0) {
            --this.windNow;
        }

        for (int k = 0; k < 20; ++k) {
            // With windNow at 3, the drift is 2, 3 or 4 px.
            int drift = randomRange(this.windNow - 1, this.windNow + 2);
            this.leafX[k] += drift;
            ++this.leafY[k];
            if (leafX[k] < -10) {
                leafX[k] = randomRange(screenWidth, screenWidth + 10);
                leafY[k] = randomRange(0, screenHeight * 3 >> 2);
                leafType[k] = randomRange(0, 3);
            } else if (leafX[k] > screenWidth + 10) {
                leafX[k] = randomRange(-10, 0);
                leafY[k] = randomRange(0, screenHeight * 3 >> 2);
                leafType[k] = randomRange(0, 3);
            } else if (leafY[k] > screenHeight + 5 && this.windTarget == 0) {
                leafX[k] = randomRange(0, screenWidth);
                leafY[k] = randomRange(-10, 0);
                leafType[k] = randomRange(0, 3);
            }
        }

    }

    /**
     * Leaves are white squares of 2, 2 or 3 px, depending on their type.
     */
    private void drawLeaves(Graphics graphics) {
        graphics.setColor(16777215);

        for (int k = 0; k < 20; ++k) {
            graphics.fillRect(this.leafX[k], this.leafY[k], this.leafSize[this.leafType[k]], this.leafSize[this.leafType[k]]);
        }

    }

    // the map buffer wraps around; only the columns and rows that scrolled into view are redrawn
    private void drawScrollingMap() {
        // Rebuild: reset the slot maps to identity, redraw the whole buffer at the current view
        // and clear the wrap offsets.
        if (rebuildBuffer) {
            mapBufCols = new int[this.viewCols + 1];
            mapBufRows = new int[this.viewRows + 1];
            wrapCount = mapBufCols.length;

            for (int k = 0; k < wrapCount; ++k) {
                mapBufCols[k] = k;
            }

            wrapCount = mapBufRows.length;

            for (int k = 0; k < wrapCount; ++k) {
                mapBufRows[k] = k;
            }

            viewCol = -mapOffsetX >> 4;
            viewRow = -mapOffsetY >> 4;
            redrawMapBuffer();
            wrapRow = 0;
            wrapCol = 0;
            rebuildBuffer = false;
            return;
        }

        // Tiles scrolled since the last redraw; when both are zero, the buffer is reused
        // unchanged.
        deltaX = (-mapOffsetX >> 4) - lastViewCol;
        deltaY = (-mapOffsetY >> 4) - lastViewRow;
        if (deltaX != 0 || deltaY != 0) {
            int drawnCols = 0;
            viewCol = -mapOffsetX >> 4;
            if (deltaX > 0) {
                wrapCount = this.viewRows + 1;

                for (int k = 0; k < deltaX; ++k) {
                    // Columns that scrolled in are redrawn into the buffer slots that scrolled
                    // out, found through mapBufCols, and each slot is cleared to black first. Base
                    // tiles use the low 3 attribute bits. The top layer is baked in only on level
                    // 5, because drawTopLayer draws it every frame on the other levels.
                    int bufX = findColumn(deltaX - 1 - k) << 4;
                    int col = viewCol + this.viewCols - drawnCols;
                    bufferGraphics.fillRect(bufX, 0, tileW, bufferImage.getHeight());
                    if (col >= 0 && col < mapCols) {
                        for (int row = topRow; row < wrapCount; ++row) {
                            if (viewRow + mapBufRows[row] >= 0 && viewRow + mapBufRows[row] < mapRows) {
                                tileValue = tileIds[col][viewRow + mapBufRows[row]];
                                if (tileValue != 0) {
                                    drawRegion(bufferGraphics, mapImage, tileSrcX[tileValue - 1], tileSrcY[tileValue - 1], tileW, tileH, tileAttrs[col][viewRow + mapBufRows[row]] & 7, bufX, (row << 4) - topRow * 16, 20);
                                }

                                tileValue = topTileIds[col][viewRow + mapBufRows[row]];
                                if (tileValue != 0 && level == 5) {
                                    drawRegion(bufferGraphics, mapImage, tileSrcX[tileValue - 1], tileSrcY[tileValue - 1], tileW, tileH, tileAttrs[col][viewRow + mapBufRows[row]] >> 3, bufX, (row << 4) - topRow * 16, 20);
                                }
                            }
                        }
                    }

                    ++drawnCols;
                }

                wrapCount = mapBufCols.length;
                // wrapCol is the split point used by drawMapBuffer; the slot map is then rotated
                // by deltaX.
                wrapCol = (wrapCol + 1) % wrapCount;

                for (int k = 0; k < wrapCount; ++k) {
                    mapBufCols[k] = (mapBufCols[k] + wrapCount - deltaX) % wrapCount;
                }

                lastViewCol = viewCol;
            } else if (deltaX < 0) {
                wrapCount = this.viewRows + 1;

                for (int k = this.viewCols; k > this.viewCols + deltaX; --k) {
                    int bufX = findColumn(this.viewCols + deltaX + 1 + drawnCols) << 4;
                    int col = viewCol + drawnCols;
                    bufferGraphics.fillRect(bufX, 0, tileW, bufferImage.getHeight());
                    if (col >= 0 && col < mapCols) {
                        for (int row = topRow; row < wrapCount; ++row) {
                            if (viewRow + mapBufRows[row] >= 0 && viewRow + mapBufRows[row] < mapRows) {
                                tileValue = tileIds[col][viewRow + mapBufRows[row]];
                                if (tileValue != 0) {
                                    drawRegion(bufferGraphics, mapImage, tileSrcX[tileValue - 1], tileSrcY[tileValue - 1], tileW, tileH, tileAttrs[col][viewRow + mapBufRows[row]] & 7, bufX, (row << 4) - topRow * 16, 20);
                                }

                                tileValue = topTileIds[col][viewRow + mapBufRows[row]];
                                if (tileValue != 0 && level == 5) {
                                    drawRegion(bufferGraphics, mapImage, tileSrcX[tileValue - 1], tileSrcY[tileValue - 1], tileW, tileH, tileAttrs[col][viewRow + mapBufRows[row]] >> 3, bufX, (row << 4) - topRow * 16, 20);
                                }
                            }
                        }
                    }

                    ++drawnCols;
                }

                wrapCount = mapBufCols.length;
                wrapCol = (wrapCol + wrapCount - 1) % wrapCount;

                for (int k = 0; k < wrapCount; ++k) {
                    mapBufCols[k] = (mapBufCols[k] - deltaX) % wrapCount;
                }

                lastViewCol = viewCol;
            }

            // Rows are handled the same way, after the columns.
            viewRow = -mapOffsetY >> 4;
            int drawnRows = 0;
            if (deltaY > 0) {
                wrapCount = this.viewCols + 1;

                for (int k = 0; k < deltaY; ++k) {
                    int bufY = findRow(deltaY - 1 - k) << 4;
                    int row = viewRow + this.viewRows - drawnRows;
                    bufferGraphics.fillRect(0, bufY, bufferImage.getWidth(), tileH);
                    if (row >= 0 && row < mapRows) {
                        for (int col = 0; col < wrapCount; ++col) {
                            if (viewCol + mapBufCols[col] >= 0 && viewCol + mapBufCols[col] < mapCols) {
                                tileValue = tileIds[viewCol + mapBufCols[col]][row];
                                if (tileValue != 0) {
                                    drawRegion(bufferGraphics, mapImage, tileSrcX[tileValue - 1], tileSrcY[tileValue - 1], tileW, tileH, tileAttrs[viewCol + mapBufCols[col]][row] & 7, col << 4, bufY, 20);
                                }

                                tileValue = topTileIds[viewCol + mapBufCols[col]][row];
                                if (tileValue != 0 && level == 5) {
                                    drawRegion(bufferGraphics, mapImage, tileSrcX[tileValue - 1], tileSrcY[tileValue - 1], tileW, tileH, tileAttrs[viewCol + mapBufCols[col]][row] >> 3, col << 4, bufY, 20);
                                }
                            }
                        }
                    }

                    ++drawnRows;
                }

                wrapCount = mapBufRows.length;
                wrapRow = (wrapRow + 1) % wrapCount;

                for (int k = 0; k < wrapCount; ++k) {
                    mapBufRows[k] = (mapBufRows[k] + wrapCount - deltaY) % wrapCount;
                }

                lastViewRow = viewRow;
                return;
            }

            if (deltaY < 0) {
                wrapCount = this.viewCols + 1;

                for (int k = this.viewRows; k > this.viewRows + deltaY; --k) {
                    int bufY = findRow(this.viewRows + deltaY + 1 + drawnRows) << 4;
                    int row = viewRow + drawnRows;
                    bufferGraphics.fillRect(0, bufY, bufferImage.getWidth(), tileH);
                    if (row >= 0 && row < mapRows) {
                        for (int col = 0; col < wrapCount; ++col) {
                            if (viewCol + mapBufCols[col] >= 0 && viewCol + mapBufCols[col] < mapCols) {
                                tileValue = tileIds[viewCol + mapBufCols[col]][row];
                                if (tileValue != 0) {
                                    drawRegion(bufferGraphics, mapImage, tileSrcX[tileValue - 1], tileSrcY[tileValue - 1], tileW, tileH, tileAttrs[viewCol + mapBufCols[col]][row] & 7, col << 4, bufY, 20);
                                }

                                tileValue = topTileIds[viewCol + mapBufCols[col]][row];
                                if (tileValue != 0 && level == 5) {
                                    drawRegion(bufferGraphics, mapImage, tileSrcX[tileValue - 1], tileSrcY[tileValue - 1], tileW, tileH, tileAttrs[viewCol + mapBufCols[col]][row] >> 3, col << 4, bufY, 20);
                                }
                            }
                        }
                    }

                    ++drawnRows;
                }

                wrapCount = mapBufRows.length;
                wrapRow = (wrapRow + wrapCount - 1) % wrapCount;

                for (int k = 0; k < wrapCount; ++k) {
                    mapBufRows[k] = (mapBufRows[k] - deltaY) % wrapCount;
                }

                lastViewRow = viewRow;
            }
        }
    }

    private int findColumn(int target) {
        for (int k = 0; k < mapBufCols.length; ++k) {
            if (mapBufCols[k] == target) {
                return k;
            }
        }

        return -1;
    }

    private int findRow(int target) {
        for (int k = 0; k < mapBufRows.length; ++k) {
            if (mapBufRows[k] == target) {
                return k;
            }
        }

        return -1;
    }

    /**
     * Clears and redraws the whole buffer for the current view, then records that view as the last
     * one drawn.
     */
    private void redrawMapBuffer() {
        Graphics graphics = bufferImage.getGraphics();
        graphics.setColor(0);
        graphics.fillRect(0, topRow * 16, bufferImage.getWidth(), bufferImage.getHeight());
        int cols = this.viewCols + 1;
        int rows = this.viewRows + 1;

        for (int col = 0; col < cols; ++col) {
            if (viewCol + col >= 0 && viewCol + col < mapCols) {
                for (int row = topRow; row < rows; ++row) {
                    if (viewRow + row >= 0 && viewRow + row < mapRows) {
                        tileValue = tileIds[viewCol + col][viewRow + row];
                        pixelX = col << 4;
                        pixelY = (row << 4) - topRow * 16;
                        if (tileValue != 0) {
                            srcX = (tileValue - 1) % tilesPerRow << 4;
                            srcY = (tileValue - 1) / tilesPerRow << 4;
                            drawRegion(graphics, mapImage, srcX, srcY, tileW, tileH, tileAttrs[viewCol + col][viewRow + row] & 7, pixelX, pixelY, 20);
                        }

                        tileValue = topTileIds[viewCol + col][viewRow + row];
                        if (tileValue != 0 && level == 5) {
                            srcX = (tileValue - 1) % tilesPerRow << 4;
                            srcY = (tileValue - 1) / tilesPerRow << 4;
                            drawRegion(graphics, mapImage, srcX, srcY, tileW, tileH, tileAttrs[viewCol + col][viewRow + row] >> 3, pixelX, pixelY, 20);
                        }
                    }
                }
            }
        }

        lastViewCol = viewCol;
        lastViewRow = viewRow;
    }

    /**
     * Draws the buffer at the sub-tile scroll offset: a mapOffsetX of -37 gives drawLeft = 32 - 37
     * = -5.
     */
    private void drawMapBuffer(Graphics graphics) {
        drawLeft = mapOffsetX + (-mapOffsetX >> 4 << 4);
        drawTop = mapOffsetY + (-mapOffsetY >> 4 << 4) + topRow * 16;
        drawLeft += shakeX;
        drawTop += shakeY;
        // Once the buffer has wrapped, its parts are drawn in swapped order, split at the wrap
        // line with clips; when both axes have wrapped, four quadrants are drawn.
        if (wrapCol == 0 && wrapRow == 0) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.drawImage(bufferImage, drawLeft, drawTop, 20);
        } else if (wrapRow == 0) {
            // The split is where the buffer's first wrapped column lands on screen: with 13 buffer
            // columns, wrapCol 2 and drawLeft -5, it is (13 - 2) * 16 - 5 = 171.
            int split = (this.viewCols + 1 - wrapCol << 4) + drawLeft;
            graphics.setClip(0, 0, split, screenHeight);
            graphics.drawImage(bufferImage, drawLeft - (wrapCol << 4), drawTop, 20);
            graphics.setClip(split, 0, screenWidth - split, screenHeight);
            graphics.drawImage(bufferImage, split, drawTop, 20);
        } else if (wrapCol == 0) {
            int split = (this.viewRows + 1 - wrapRow << 4) + drawTop;
            graphics.setClip(0, 0, screenWidth, split);
            graphics.drawImage(bufferImage, drawLeft, drawTop - (wrapRow << 4), 20);
            graphics.setClip(0, split, screenWidth, screenHeight - split);
            graphics.drawImage(bufferImage, drawLeft, split, 20);
        } else {
            splitX = (this.viewCols + 1 - wrapCol << 4) + drawLeft;
            splitY = (this.viewRows + 1 - wrapRow << 4) + drawTop;
            splitSrcX = drawLeft - (wrapCol << 4);
            splitSrcY = drawTop - (wrapRow << 4);
            graphics.setClip(0, 0, splitX, splitY);
            graphics.drawImage(bufferImage, splitSrcX, splitSrcY, 20);
            graphics.setClip(splitX, 0, screenWidth - splitX, splitY);
            graphics.drawImage(bufferImage, splitX, splitSrcY, 20);
            graphics.setClip(0, splitY, splitX, screenHeight - splitY);
            graphics.drawImage(bufferImage, splitSrcX, splitY, 20);
            graphics.setClip(splitX, splitY, screenWidth - splitX, screenHeight - splitY);
            graphics.drawImage(bufferImage, splitX, splitY, 20);
        }

        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Title screen: white background, a centered picture, then the menu label.
     */
    private void drawTitle(Graphics graphics) {
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        if (introFrames[0] != null) {
            graphics.drawImage(introFrames[0], screenWidth - introFrames[0].getWidth() >> 1, screenHeight - introFrames[0].getHeight() >> 1, 0);
        }

        drawMenu(graphics, menuIndex);
    }

    /**
     * introFrames[1] holds six labels stacked vertically, and a clip one label tall at bottomY
     * shows the label for index. On a 120 px strip each label is 20 px, so index 2 draws the strip
     * 40 px higher. Without that image, the item's name is drawn as text.
     */
    private void drawMenu(Graphics graphics, int index) {
        if (introFrames[1] != null) {
            graphics.setClip(screenWidth - introFrames[1].getWidth() >> 1, bottomY, introFrames[1].getWidth(), introFrames[1].getHeight() / 6);
            graphics.drawImage(introFrames[1], screenWidth - introFrames[1].getWidth() >> 1, bottomY - index * introFrames[1].getHeight() / 6, 0);
            return;
        }

        graphics.setColor(5702403);
        graphics.drawString(menuItems[index], screenWidth - font.stringWidth(menuItems[menuIndex]) >> 1, bottomY, 0);
    }
}
