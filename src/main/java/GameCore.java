/*
 * Keeps the game's shared state in static fields and runs the per-frame helpers that read it.
 * Loading is incremental: each accepted call to loadNextResource handles one numbered step,
 * creating images, sprite sheets, effect registrations, MIDI players and then the language
 * strings. Steps 81 to 98 read from the stream that step 80 opens, so the steps must run in
 * ascending order. During play, updateCamera eases cameraX and cameraY toward a point set by
 * playerShip, updateEnemySpawns fills free slots of the ships and flyers pools near the player,
 * and playMusic starts, stops or swaps the players created at steps 60 and 65. drawNumber,
 * boxesOverlap and randomInt are small helpers; randomInt, and through it updateEnemySpawns,
 * depends on the Random seeded in the static block at the end.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Every member is static, so the screens, the loader and the game objects all share one copy of
 * each field and there is no per-instance state.
 */
public final class GameCore {

    public static boolean softKeysSwapped = true;
    public static int borderSize = 32;
    public static int screenWidth = 176;
    public static int screenHeight = 208;
    /**
     * Computed once during class initialization from the starting sizes: 176 - 32 = 144 here and
     * 208 - 32 = 176 below. A later change to screenWidth or screenHeight does not update either
     * value.
     */
    public static int playWidth = screenWidth - borderSize;
    public static int playHeight = screenHeight - borderSize;
    /**
     * These three objects are built as the class initializes, in field order, before the static
     * block at the end runs. wrapText and the loader's effect registrations rely on menuScreen and
     * effects already existing.
     */
    public static MenuScreen menuScreen = new MenuScreen();
    public static GameScreen gameScreen = new GameScreen();
    public static EffectManager effects = new EffectManager();
    public static Image tileImage;
    public static Image magmaTileImage;
    public static Image waterTileImage;
    public static Image spaceTileImage;
    public static Image backgroundImage;
    public static Image magmaParallaxImage;
    public static Image waterParallaxImage;
    public static Image spaceParallaxImage;
    public static int backgroundColor;
    public static int[] backgroundColors = {16484114, 74073, 0};
    public static int mapWidth = 128;
    public static int mapHeight = 64;
    /**
     * Indexed [column][row], so tileMap.length is the 128 columns and tileMap[0].length is the 64
     * rows. updateEnemySpawns checks against exactly those two lengths before it reads a cell.
     */
    public static int[][] tileMap = new int[mapWidth][mapHeight];
    /**
     * Same [column][row] shape as tileMap, 128 by 64.
     */
    public static boolean[][] tileVisited = new boolean[mapWidth][mapHeight];
    /**
     * Built at load step 77. Its blocked array is indexed by the values stored in tileMap, so
     * every value placed in tileMap must be a valid index there. updateEnemySpawns reads it on
     * each spawn round outside mode 2, so spawning cannot work before that step has run.
     */
    public static LevelData tileSet;
    /**
     * Top-left corner of the view in map pixels. updateCamera keeps both values at or above 0, and
     * it also keeps cameraX at or below cameraMaxX whenever that limit is non-zero.
     */
    public static int cameraX;
    public static int cameraY;
    /**
     * Fixed-size enemy pools whose entries start as null and are filled elsewhere. A slot whose
     * type is -1 is free for updateEnemySpawns to reuse. ships[0] is also read there: its
     * direction sets the spawn side, and its y sets the height of some wave members.
     */
    public static Enemy[] ships = new Enemy[21];
    public static Enemy[] flyers = new Enemy[5];
    /**
     * updateCamera and updateEnemySpawns read its x, y and direction on every call, so it must be
     * set before either of them runs.
     */
    public static Enemy playerShip;
    public static Image splashTHQImage;
    public static Image splashTHQ2Image;
    public static Image blockImage;
    public static AnimatedSprite iconSprites;
    public static Image logoImage;
    public static Image splashImage;
    public static AnimatedSprite arrowSprites;
    public static AnimatedSprite tickCrossSprites;
    /**
     * Both buffers are built during class initialization at 240 by 208, which is 64 px wider than
     * the starting screen. A later change to screenWidth does not resize them.
     */
    public static Image buffer1 = Image.createImage(screenWidth + 64, screenHeight);
    public static Image buffer2 = Image.createImage(screenWidth + 64, screenHeight);
    public static Image hudImage;
    public static Image hudJetpackImage;
    public static AnimatedSprite diamondSprites;
    public static AnimatedSprite boss1Sprites;
    public static Image boss1Image;
    public static Image goodParticleImage;
    public static Image evilParticleImage;
    public static Image bounceParticleImage;
    public static AnimatedSprite laser3Sprites;
    public static AnimatedSprite turricanSprites;
    public static AnimatedSprite sphereSprites;
    public static AnimatedSprite rotationSprites;
    public static AnimatedSprite badguy1Sprites;
    public static AnimatedSprite badguy2Sprites;
    public static AnimatedSprite badguy3Sprites;
    public static AnimatedSprite badguy4Sprites;
    public static AnimatedSprite badguy5Sprites;
    public static AnimatedSprite powerupSprites;
    public static AnimatedSprite powerupBlockSprites;
    public static AnimatedSprite powerupDroneSprites;
    public static AnimatedSprite explosion32Sprites;
    public static AnimatedSprite explosion16Sprites;
    public static AnimatedSprite smokeSprites;
    public static AnimatedSprite laser1Sprites;
    public static AnimatedSprite laser2Sprites;
    public static Image laser1Image;
    /**
     * These ids are the values returned by the EffectManager add methods at load steps 17, 52 to
     * 54 and 73. Until those steps run, they keep Java's default of 0.
     */
    public static int laser1EffectId;
    public static int laser2EffectId;
    public static int laser3EffectId;
    public static int laser1FlashId;
    public static int goodParticleId;
    public static int evilParticleId;
    public static int evilParticleAltId;
    public static int bounceParticleId;
    public static int explosion32LargeId;
    public static int explosion32Id;
    public static int explosion16Id;
    public static int shipModelId;
    public static int smokeId;
    public static int healthBarId;
    public static int energyBarId;
    public static AnimatedSprite squadronSmallSprites;
    public static AnimatedSprite spaceshipSprites;
    public static AnimatedSprite mineSprites;
    public static AnimatedSprite squadronLargeSprites;
    public static AnimatedSprite squadronMedSprites;
    public static Image shipDroneImage;
    public static Image verticalMissileImage;
    public static Image missileSiloImage;
    public static Image alienCruiserImage;
    public static AnimatedSprite missileSiloSprites;
    public static AnimatedSprite starTypeSprites;
    public static AnimatedSprite shooterBossShellSprites;
    public static AnimatedSprite shooterBossGutsSprites;
    /**
     * Set to screenWidth in the static block, which runs after all the field initializers.
     */
    public static int screenRight;
    public static int pendingState;
    public static boolean isLeftHeld;
    public static boolean isRightHeld;
    public static boolean isUpHeld;
    public static boolean isDownHeld;
    public static boolean isFireHeld;
    public static boolean isAltLeftSoftKeyHeld;
    public static boolean isLeftSoftKeyHeld;
    public static boolean isRightSoftKeyHeld;
    public static boolean isStarHeld;
    public static long startTime;
    public static boolean isLoaded;
    /**
     * Output slot for menuScreen.wrapText. wrapText and wrapTextSmall below return whatever
     * reference this field holds right after that call, and the loader stores each returned
     * reference at once in its own field.
     */
    public static String[] textResult = null;
    /**
     * 42 vertices of three coordinates each, with every coordinate between -5173 and 5173,
     * followed by a row of three 32767 values. The rows of faces refer to these vertices by index,
     * from 0 to 41.
     */
    public static short vertices[][] = {
        {
            -2703, -10, 4391
        }, {
            10, -10, 5162
        }, {
            -1584, 2570, 4176
        }, {
            10, 4380, 2714
        }, {
            1606, 2570, 4176
        }, {
            2724, -10, 4391
        }, {
            -4166, 1584, 2581
        }, {
            -4380, 2703, 0
        }, {
            -2570, 4166, 1595
        }, {
            -2570, 4166, -1595
        }, {
            10, 4380, -2714
        }, {
            10, 5152, 0
        }, {
            2592, 4166, 1595
        }, {
            2592, 4166, -1595
        }, {
            4402, 2703, 0
        }, {
            4187, 1584, 2581
        }, {
            5173, -10, 0
        }, {
            4402, -2724, 0
        }, {
            4187, -1606, 2581
        }, {
            4187, 1584, -2581
        }, {
            2724, -10, -4391
        }, {
            4187, -1606, -2581
        }, {
            1606, 2570, -4176
        }, {
            -1584, 2570, -4176
        }, {
            -2703, -10, -4391
        }, {
            10, -10, -5162
        }, {
            -1584, -2592, -4176
        }, {
            10, -4402, -2714
        }, {
            1606, -2592, -4176
        }, {
            2592, -4187, -1595
        }, {
            10, -5173, 0
        }, {
            10, -4402, 2714
        }, {
            2592, -4187, 1595
        }, {
            -2570, -4187, -1595
        }, {
            -4380, -2724, 0
        }, {
            -2570, -4187, 1595
        }, {
            -4166, -1606, 2581
        }, {
            -1584, -2592, 4176
        }, {
            1606, -2592, 4176
        }, {
            -5152, -10, 0
        }, {
            -4166, 1584, -2581
        }, {
            -4166, -1606, -2581
        }, {
            32767, 32767, 32767
        }
    };
    /**
     * Each row names three vertex indices followed by two zeros. The last row is three 32767
     * values, the same as the last row of vertices, shipVertices and shipFaces.
     */
    public static short faces[][] = {
        {
            0, 1, 2, 0, 0
        }, {
            3, 2, 4, 0, 0
        }, {
            5, 4, 1, 0, 0
        }, {
            2, 1, 4, 0, 0
        }, {
            0, 2, 6, 0, 0
        }, {
            7, 6, 8, 0, 0
        }, {
            3, 8, 2, 0, 0
        }, {
            6, 2, 8, 0, 0
        }, {
            7, 8, 9, 0, 0
        }, {
            10, 9, 11, 0, 0
        }, {
            3, 11, 8, 0, 0
        }, {
            9, 8, 11, 0, 0
        }, {
            3, 12, 11, 0, 0
        }, {
            10, 11, 13, 0, 0
        }, {
            14, 13, 12, 0, 0
        }, {
            11, 12, 13, 0, 0
        }, {
            3, 4, 12, 0, 0
        }, {
            14, 12, 15, 0, 0
        }, {
            5, 15, 4, 0, 0
        }, {
            12, 4, 15, 0, 0
        }, {
            14, 15, 16, 0, 0
        }, {
            17, 16, 18, 0, 0
        }, {
            5, 18, 15, 0, 0
        }, {
            16, 15, 18, 0, 0
        }, {
            14, 16, 19, 0, 0
        }, {
            20, 19, 21, 0, 0
        }, {
            17, 21, 16, 0, 0
        }, {
            19, 16, 21, 0, 0
        }, {
            10, 13, 22, 0, 0
        }, {
            20, 22, 19, 0, 0
        }, {
            14, 19, 13, 0, 0
        }, {
            22, 13, 19, 0, 0
        }, {
            10, 22, 23, 0, 0
        }, {
            24, 23, 25, 0, 0
        }, {
            20, 25, 22, 0, 0
        }, {
            23, 22, 25, 0, 0
        }, {
            24, 25, 26, 0, 0
        }, {
            27, 26, 28, 0, 0
        }, {
            20, 28, 25, 0, 0
        }, {
            26, 25, 28, 0, 0
        }, {
            27, 28, 29, 0, 0
        }, {
            17, 29, 21, 0, 0
        }, {
            20, 21, 28, 0, 0
        }, {
            29, 28, 21, 0, 0
        }, {
            27, 29, 30, 0, 0
        }, {
            31, 30, 32, 0, 0
        }, {
            17, 32, 29, 0, 0
        }, {
            30, 29, 32, 0, 0
        }, {
            27, 30, 33, 0, 0
        }, {
            34, 33, 35, 0, 0
        }, {
            31, 35, 30, 0, 0
        }, {
            33, 30, 35, 0, 0
        }, {
            34, 35, 36, 0, 0
        }, {
            0, 36, 37, 0, 0
        }, {
            31, 37, 35, 0, 0
        }, {
            36, 35, 37, 0, 0
        }, {
            0, 37, 1, 0, 0
        }, {
            5, 1, 38, 0, 0
        }, {
            31, 38, 37, 0, 0
        }, {
            1, 37, 38, 0, 0
        }, {
            31, 32, 38, 0, 0
        }, {
            5, 38, 18, 0, 0
        }, {
            17, 18, 32, 0, 0
        }, {
            38, 32, 18, 0, 0
        }, {
            7, 39, 6, 0, 0
        }, {
            0, 6, 36, 0, 0
        }, {
            34, 36, 39, 0, 0
        }, {
            6, 39, 36, 0, 0
        }, {
            7, 40, 39, 0, 0
        }, {
            34, 39, 41, 0, 0
        }, {
            24, 41, 40, 0, 0
        }, {
            39, 40, 41, 0, 0
        }, {
            7, 9, 40, 0, 0
        }, {
            24, 40, 23, 0, 0
        }, {
            10, 23, 9, 0, 0
        }, {
            40, 9, 23, 0, 0
        }, {
            27, 33, 26, 0, 0
        }, {
            24, 26, 41, 0, 0
        }, {
            34, 41, 33, 0, 0
        }, {
            26, 33, 41, 0, 0
        }, {
            32767, 32767, 32767
        }
    };
    /**
     * 105 entries: the same 15 values repeated seven times, more than the 80 faces.
     * waterFaceColors and spaceFaceColors repeat the same 15-entry cycle.
     */
    public static final int magmaFaceColors[] = {
        6686208, 8783360, 4589056, 4587520, 6566912, 5247232, 6571008, 7749632, 8388608, 4456448, 
        8388608, 6571008, 6566912, 8783360, 7811588, 6686208, 8783360, 4589056, 4587520, 6566912, 
        5247232, 6571008, 7749632, 8388608, 4456448, 8388608, 6571008, 6566912, 8783360, 7811588, 
        6686208, 8783360, 4589056, 4587520, 6566912, 5247232, 6571008, 7749632, 8388608, 4456448, 
        8388608, 6571008, 6566912, 8783360, 7811588, 6686208, 8783360, 4589056, 4587520, 6566912, 
        5247232, 6571008, 7749632, 8388608, 4456448, 8388608, 6571008, 6566912, 8783360, 7811588, 
        6686208, 8783360, 4589056, 4587520, 6566912, 5247232, 6571008, 7749632, 8388608, 4456448, 
        8388608, 6571008, 6566912, 8783360, 7811588, 6686208, 8783360, 4589056, 4587520, 6566912, 
        5247232, 6571008, 7749632, 8388608, 4456448, 8388608, 6571008, 6566912, 8783360, 7811588, 
        6686208, 8783360, 4589056, 4587520, 6566912, 5247232, 6571008, 7749632, 8388608, 4456448, 
        8388608, 6571008, 6566912, 8783360, 7811588
    };
    public static final int waterFaceColors[] = {
        1638, 1670, 1606, 70, 13412, 4432, 17508, 16502, 128, 68, 
        128, 17508, 13412, 1670, 12919, 1638, 1670, 1606, 70, 13412, 
        4432, 17508, 16502, 128, 68, 128, 17508, 13412, 1670, 12919, 
        1638, 1670, 1606, 70, 13412, 4432, 17508, 16502, 128, 68, 
        128, 17508, 13412, 1670, 12919, 1638, 1670, 1606, 70, 13412, 
        4432, 17508, 16502, 128, 68, 128, 17508, 13412, 1670, 12919, 
        1638, 1670, 1606, 70, 13412, 4432, 17508, 16502, 128, 68, 
        128, 17508, 13412, 1670, 12919, 1638, 1670, 1606, 70, 13412, 
        4432, 17508, 16502, 128, 68, 128, 17508, 13412, 1670, 12919, 
        1638, 1670, 1606, 70, 13412, 4432, 17508, 16502, 128, 68, 
        128, 17508, 13412, 1670, 12919
    };
    public static final int spaceFaceColors[] = {
        6702694, 6702726, 6702662, 6701126, 6702180, 6701392, 6702180, 6701174, 6701184, 6701124, 
        6701184, 6702180, 6702180, 6702726, 6701687, 6702694, 6702726, 6702662, 6701126, 6702180, 
        6701392, 6702180, 6701174, 6701184, 6701124, 6701184, 6702180, 6702180, 6702726, 6701687, 
        6702694, 6702726, 6702662, 6701126, 6702180, 6701392, 6702180, 6701174, 6701184, 6701124, 
        6701184, 6702180, 6702180, 6702726, 6701687, 6702694, 6702726, 6702662, 6701126, 6702180, 
        6701392, 6702180, 6701174, 6701184, 6701124, 6701184, 6702180, 6702180, 6702726, 6701687, 
        6702694, 6702726, 6702662, 6701126, 6702180, 6701392, 6702180, 6701174, 6701184, 6701124, 
        6701184, 6702180, 6702180, 6702726, 6701687, 6702694, 6702726, 6702662, 6701126, 6702180, 
        6701392, 6702180, 6701174, 6701184, 6701124, 6701184, 6702180, 6702180, 6702726, 6701687, 
        6702694, 6702726, 6702662, 6701126, 6702180, 6701392, 6702180, 6701174, 6701184, 6701124, 
        6701184, 6702180, 6702180, 6702726, 6701687
    };
    /**
     * Seven vertices, indices 0 to 6, then a 32767 row. Load step 54 passes this table, together
     * with shipFaces and shipColors, to effects.addModelEffect and keeps the returned id in
     * shipModelId.
     */
    public static final short shipVertices[][] = {
        {
            48, -1026, 507
        }, {
            -480, 485, 315
        }, {
            72, -1434, -236
        }, {
            -312, 1181, -524
        }, {
            336, -666, -1172
        }, {
            672, -162, 939
        }, {
            72, 1301, 723
        }, {
            32767, 32767, 32767
        }
    };
    /**
     * Eleven faces in the same layout as faces, three indices and two zeros, with every index in
     * the range 0 to 6 of shipVertices.
     */
    public static final short shipFaces[][] = {
        {
            0, 1, 2, 0, 0
        }, {
            2, 1, 3, 0, 0
        }, {
            2, 3, 4, 0, 0
        }, {
            2, 5, 0, 0, 0
        }, {
            5, 6, 0, 0, 0
        }, {
            1, 0, 6, 0, 0
        }, {
            5, 2, 4, 0, 0
        }, {
            4, 3, 5, 0, 0
        }, {
            3, 1, 6, 0, 0
        }, {
            5, 5, 6, 0, 0
        }, {
            6, 5, 3, 0, 0
        }, {
            32767, 32767, 32767
        }
    };
    /**
     * 27 entries that cycle through four values, except that the last entry repeats the first
     * value of the cycle. There are more entries than the 11 faces in shipFaces.
     */
    public static final int shipColors[] = {
        16711680, 12615680, 12582912, 8404992, 16711680, 12615680, 12582912, 8404992, 16711680, 12615680, 
        12582912, 8404992, 16711680, 12615680, 12582912, 8404992, 16711680, 12615680, 12582912, 8404992, 
        16711680, 12615680, 12582912, 8404992, 16711680, 12615680, 16711680
    };
    /**
     * The static block switches on all of these audio options. Nothing plays until playMusic
     * starts a player.
     */
    public static boolean isAmbientOn;
    public static boolean isMusicEnabled;
    public static boolean isEffectsOn;
    public static boolean isMenuMusicOn;
    public static boolean isMusicPlaying;
    /**
     * Starts at -5 in the static block, which is none of 0, 1 or -1. So the first playMusic call
     * with a real track takes the stop-and-record path, and only a later call with the same track
     * starts playback.
     */
    public static int currentMusicTrack;
    public static Player bgMusicPlayer;
    public static Player bossMusicPlayer;
    /**
     * Counts down by one on each playMusic call, and while it is above zero playMusic does nothing
     * else. The static block sets it to 5.
     */
    public static int musicStartDelay;
    /**
     * Working values for drawNumber. remaining holds the digits not yet drawn, and digit holds the
     * fraction part scaled to one decimal digit. They are static, so each drawNumber call
     * overwrites the values of the one before.
     */
    public static long digit;
    public static long remaining;
    public static int digitFrame;
    public static AnimatedSprite numberSprites;
    public static int digitIndex;
    /**
     * Created in the static block. randomInt reads it, so it is ready before any spawn round runs.
     */
    public static Random random;
    /**
     * Working flags of boxesOverlap. They keep the last call's values after it returns.
     */
    public static boolean xSignMatch;
    public static boolean ySignMatch;
    /**
     * Easing state for updateCamera. Each target is where that axis is heading, each step is the
     * move chosen on this call, and each dist is the absolute gap before moving. cameraMaxX is an
     * upper bound on cameraX that applies only when non-zero, and cameraOffsetY is added to the
     * vertical target.
     */
    public static int targetCameraX;
    public static int cameraStepX;
    public static int cameraDistX;
    public static int cameraMaxX;
    public static int targetCameraY;
    public static int cameraStepY;
    public static int cameraDistY;
    public static int cameraOffsetY;
    /**
     * spawnTimer counts updateEnemySpawns calls up to spawnInterval. burstCounter counts spawn
     * rounds up to burstLimit, and the round that passes the limit gets the special wave.
     */
    public static int spawnInterval;
    public static int spawnTimer;
    public static int attackPattern;
    public static int burstCounter;
    public static int burstLimit;
    /**
     * The spawn point in map pixels and the tile cell it falls in, both worked out afresh on each
     * spawn round.
     */
    public static int spawnX;
    public static int spawnY;
    public static int tileX;
    public static int tileY;
    public static boolean spawnPointFound;
    /**
     * Index of the next loader step. loadNextResource adds 1 after every call that gets past the
     * isLoading guard, whether or not the step loaded anything.
     */
    public static int loadStep = 0;
    /**
     * Set while a step runs, so an overlapping call returns false without advancing loadStep.
     */
    private static boolean isLoading = false;
    /**
     * Opened at load step 80 and read by steps 81 to 98. langReader wraps langStream directly.
     */
    public static InputStream langStream;
    public static DataInputStream langReader;

    /**
     * Drives the two MIDI players made at load steps 60 and 65: track 0 uses bgMusicPlayer and
     * track 1 uses bossMusicPlayer. Changing track takes two calls. The first stops both players
     * and records the track, and the next call with the same track rewinds it and starts it. A
     * track of -1 stops playback if anything is playing and otherwise does nothing.
     */
    public static void playMusic(int track) {
        // After start-up, the first five calls only count down. With musicStartDelay at 5, calls
        // one to five return here, call six stops both players and records the track, and call
        // seven starts it.
        if (musicStartDelay > 0) {
            musicStartDelay--;
            return;
        }
        // Gets past this test only when music is on or still playing, and the call either names a
        // track or something is playing. With music off and silent, or with track -1 and nothing
        // playing, the call has no effect.
        if ((isMusicPlaying || isMusicEnabled) && (track != -1 || isMusicPlaying)) {
            // Restart path: the requested track is already the recorded one, and if it is already
            // playing there is nothing to do.
            if (isMusicEnabled && currentMusicTrack == track && track != -1) {
                if (isMusicPlaying && isMusicEnabled) {
                    return;
                }
                if (isMusicEnabled) {
                    // Only tracks 0 and 1 have a player. Any other recorded track falls out of the
                    // switch and returns without sound.
                    switch (currentMusicTrack) {
                        case 0:
                            try {
                                // Both players are stopped before the chosen one starts, so only
                                // the requested track is left running. Each call sits in its own
                                // try, so a failure in one does not skip the rest.
                                bgMusicPlayer.stop();
                            } catch (MediaException e) { }
                            try {
                                bossMusicPlayer.stop();
                            } catch (MediaException e) { }
                            try {
                                // A loop count of -1 means loop forever in the media API.
                                // setLoopCount can throw IllegalStateException rather than
                                // MediaException, which the broader catch also covers.
                                bgMusicPlayer.setLoopCount(-1);
                            } catch (Exception e) { }
                            try {
                                // Rewinds, so a restarted track begins at its start rather than
                                // where it was stopped.
                                bgMusicPlayer.setMediaTime(0L);
                            } catch (MediaException e) { }
                            try {
                                bgMusicPlayer.start();
                                // isMusicPlaying is set only once start returns without error. A
                                // failed start leaves it false, so the next call with the same
                                // track tries again.
                                isMusicPlaying = true;
                                return;
                            } catch (MediaException e) {
                                return;
                            }

                        // Same sequence as track 0, but it loops, rewinds and starts
                        // bossMusicPlayer.
                        case 1:
                            try {
                                bgMusicPlayer.stop();
                            } catch (MediaException e) { }
                            try {
                                bossMusicPlayer.stop();
                            } catch (MediaException e) { }
                            try {
                                bossMusicPlayer.setLoopCount(-1);
                            } catch (Exception e) { }
                            try {
                                bossMusicPlayer.setMediaTime(0L);
                            } catch (MediaException e) { }
                            try {
                                bossMusicPlayer.start();
                                isMusicPlaying = true;
                                return;
                            } catch (MediaException e) {
                                return;
                            }
                    }
                }
                return;
            }
            // Stop-and-record path. It is reached when the track differs from the recorded one,
            // when track is -1, or when music has been switched off while playing. Both players
            // stop and isMusicPlaying is cleared.
            try {
                bgMusicPlayer.stop();
            }
            catch (MediaException e) { }
            try {
                bossMusicPlayer.stop();
            }
            catch (MediaException e) { }
            isMusicPlaying = false;
            // Only a real track with music enabled is recorded. For -1, or when music is disabled,
            // currentMusicTrack keeps the old track, so a later call with that track goes straight
            // to the restart path.
            if (isMusicEnabled && track != -1) {
                currentMusicTrack = track;
                return;
            }
        } else {
            return;
        }
    }

    /**
     * Draws the lowest count decimal digits of value through numberSprites, one frame per digit.
     * It starts with the units digit at x + spacing * count and steps left by spacing. A shorter
     * value is padded with leading zeros, and digits above count are not drawn. Value 42 with
     * count 3 draws 0 4 2.
     */
    public static void drawNumber(Graphics g, int x, int y, int count, int spacing, int value) {
        // value is widened to long, so the multiply by 1677722 cannot overflow for any int. After
        // each shift, remaining keeps the upper digits that have not been drawn yet.
        remaining = value;
        digitIndex = 0;
        do {
            if (digitIndex >= count) {
                return;
            }
            // multiply by ~2^24/10 and split: the low 24 bits give the next decimal digit
            remaining *= 1677722L;
            // 1677722 is 2^24/10 rounded up, and the rounding direction matters. For value 42:
            // 42 × 1677722 = 70464324, whose high part (>> 24) is 4 and whose low 24 bits are
            // 3355460. Then 3355460 × 10 >> 24 gives 2. Rounded down to 1677721, the low part would
            // be 3355418, which gives 1 instead of 2.
            digit = remaining & 0xffffffL;
            digit *= 10L;
            digit >>= 24;
            remaining >>= 24;
            digitFrame = (int) digit;
            numberSprites.setFrame(digitFrame);
            // With count 3 and spacing 8, the units digit lands at x + 24, the tens at x + 16 and
            // the hundreds at x + 8, so nothing is drawn at x itself.
            numberSprites.draw(g, x + spacing * count - digitIndex * spacing, y);
            digitIndex++;
        } while(true);
    }

    /**
     * Returns a value from 0 to modulus - 1 for a positive modulus. Java's % keeps the sign of
     * nextInt(), so a raw -7 with modulus 10 becomes -7 + 10 = 3. A modulus of 0 throws
     * ArithmeticException.
     */
    public static int randomInt(int modulus) {
        int result = random.nextInt() % modulus;
        if (result < 0) {
            result += modulus;
        }
        return result;
    }

    /**
     * Pairs left..right with otherLeft..otherRight and top..bottom with otherTop..otherBottom.
     * Each flag starts true and toggles once per test that passes, so it stays true when both of
     * its tests pass or neither does. For ordered ranges (left <= right, otherLeft <= otherRight),
     * that means the two ranges overlap by more than a single point, or all four values are equal.
     * The result needs this for both pairs; ranges that only touch at an end give false.
     */
    public static boolean boxesOverlap(int left, int right, int top, int bottom, int otherLeft, int otherRight, int otherTop, int otherBottom) {
        xSignMatch = true;
        ySignMatch = true;
        // Example: x ranges 0..10 and 5..20 pass both tests, toggle twice and stay true. 0..10
        // against 10..20 fails the test 10 > 10, toggles once and ends false.
        if (right > otherLeft) {
            xSignMatch = !xSignMatch;
        }
        if (left < otherRight) {
            xSignMatch = !xSignMatch;
        }
        if (bottom > otherTop) {
            ySignMatch = !ySignMatch;
        }
        if (top < otherBottom) {
            ySignMatch = !ySignMatch;
        }
        if (xSignMatch && ySignMatch) {
            return true;
        }
        return false;
    }

    /**
     * Moves cameraX and cameraY part of the way toward a target set from playerShip on each call.
     * The step grows with the gap but never exceeds it, so the camera closes in without
     * overshooting: a gap of 30 shrinks to 20, 12, 6, 2, 1 and 0 over six calls. The two axes are
     * handled independently with the same step table.
     */
    public static void updateCamera() {
        // Direction 0 puts the player 32 px from the left edge, leaving most of the view to the
        // right. Any other direction puts the player 32 px from the right edge.
        if (playerShip.direction == 0) {
            targetCameraX = playerShip.x - 32;
        } else {
            targetCameraX = (playerShip.x + 32) - screenWidth;
        }
        cameraDistX = Math.abs(cameraX - targetCameraX);
        if (cameraDistX > 80) {
            cameraStepX = 16;
        } else if (cameraDistX > 64) {
            cameraStepX = 14;
        } else if (cameraDistX > 48) {
            cameraStepX = 12;
        } else if (cameraDistX > 24) {
            cameraStepX = 10;
        } else if (cameraDistX > 16) {
            cameraStepX = 8;
        } else if (cameraDistX > 8) {
            cameraStepX = 6;
        } else if (cameraDistX > 4) {
            cameraStepX = 4;
        } else if (cameraDistX > 2) {
            cameraStepX = 2;
        } else {
            cameraStepX = 1;
        }
        if (cameraX > targetCameraX) {
            cameraX -= cameraStepX;
        } else if (cameraX < targetCameraX) {
            cameraX += cameraStepX;
        }
        // The clamp to 0 runs last, so it wins over cameraMaxX. There is no upper limit on cameraY
        // here.
        if (cameraMaxX != 0 && cameraX > cameraMaxX) {
            cameraX = cameraMaxX;
        }
        if (cameraX < 0) {
            cameraX = 0;
        }
        // With the 208 px screen, screenHeight >> 1 is 104 and screenHeight >> 3 is 26. So with a
        // zero cameraOffsetY the player sits 130 px below the top of the view, five eighths of the
        // way down.
        targetCameraY = (playerShip.y - (screenHeight >> 1)) - (screenHeight >> 3) + cameraOffsetY;
        cameraDistY = Math.abs(cameraY - targetCameraY);
        if (cameraDistY > 80) {
            cameraStepY = 16;
        } else if (cameraDistY > 64) {
            cameraStepY = 14;
        } else if (cameraDistY > 48) {
            cameraStepY = 12;
        } else if (cameraDistY > 24) {
            cameraStepY = 10;
        } else if (cameraDistY > 16) {
            cameraStepY = 8;
        } else if (cameraDistY > 8) {
            cameraStepY = 6;
        } else if (cameraDistY > 4) {
            cameraStepY = 4;
        } else if (cameraDistY > 2) {
            cameraStepY = 2;
        } else {
            cameraStepY = 1;
        }
        if (cameraY > targetCameraY) {
            cameraY -= cameraStepY;
        } else if (cameraY < targetCameraY) {
            cameraY += cameraStepY;
        }
        if (cameraY < 0) {
            cameraY = 0;
        }
    }

    /**
     * Does nothing while cameraMaxX is non-zero. Each round fills only slots whose type is -1, so
     * an occupied slot skips that member of the wave rather than replacing it. Slots up to
     * ships[10] and flyers[2] must already hold Enemy objects.
     */
    public static void updateEnemySpawns() {
        if (cameraMaxX != 0) {
            return;
        }
        // spawnTimer has to pass spawnInterval, so a round happens every spawnInterval + 1 calls;
        // an interval of 0 means every call.
        if (++spawnTimer <= spawnInterval) {
            return;
        }
        spawnTimer = 0;
        // When gameScreen.mode is 2, the terrain search is skipped and the wave always uses the
        // fixed point 1936, 128.
        if (gameScreen.mode != 2) {
            spawnPointFound = false;
            // The wave starts one screen width from the player, 176 px at the start-up size: to
            // the right when ships[0].direction is 0 and to the left otherwise, and 8 px above the
            // player.
            if (ships[0].direction == 0) {
                spawnX = playerShip.x + screenWidth;
            } else {
                spawnX = playerShip.x - screenWidth;
            }
            spawnY = playerShip.y - 8;
            // Tries up to six points, each 35 px higher than the last, for a tile tileSet does not
            // mark blocked. If all six are blocked the round is skipped, and spawnTimer has already
            // been reset, so the next try waits a full interval.
            for (int attempt = 0; attempt < 6; attempt++) {
                // (v * 2048) >> 16 is v / 32 rounded down: spawnX 400 gives 819200 >> 16 = 12.
                // Negative values round toward minus infinity and are turned away by the bounds
                // check below.
                tileX = (spawnX * 2048) >> 16;
                tileY = (spawnY * 2048) >> 16;
                // A point outside the map, or in column 0 or row 0, ends the whole round at once
                // instead of trying a higher point. Stepping up 35 px at a time can reach row 0
                // this way.
                if (tileX <= 0 || tileY <= 0 || tileX >= tileMap.length || tileY >= tileMap[0].length) {
                    return;
                }
                if (!tileSet.blocked[tileMap[tileX][tileY]]) {
                    spawnPointFound = true;
                    break;
                }
                spawnY -= 35;
            }
            if (!spawnPointFound) {
                return;
            }
        } else {
            spawnX = 1936;
            spawnY = 128;
        }
        // In the jetpack section the burst round brings ships[7] and the other rounds bring three
        // flyers. With burstLimit 3, rounds one to three spawn flyers, round four spawns ships[7],
        // and the count starts over.
        if (gameScreen.jetpackSection) {
            if (++burstCounter > burstLimit) {
                burstCounter = 0;
                // Spawned enemies get direction 1 when ships[0].direction is 0 and direction 0
                // otherwise. The wave offsets grow toward the side the wave spawns on.
                if (ships[0].direction == 0) {
                    if (ships[7].type == -1) {
                        ships[7].spawn(7, spawnX, spawnY, 1);
                    }
                } else if (ships[7].type == -1) {
                    ships[7].spawn(7, spawnX, spawnY, 0);
                }
            } else if (ships[0].direction == 0) {
                // The three flyers sit 0, 128 and 192 px further from the player, and the last two
                // sit 8 and 16 px higher.
                if (flyers[0].type == -1) {
                    flyers[0].spawn(2, spawnX, spawnY, 1);
                }
                if (flyers[1].type == -1) {
                    flyers[1].spawn(2, spawnX + 128, spawnY - 8, 1);
                }
                if (flyers[2].type == -1) {
                    flyers[2].spawn(2, spawnX + 192, spawnY - 16, 1);
                }
            } else {
                if (flyers[0].type == -1) {
                    flyers[0].spawn(2, spawnX, spawnY, 0);
                }
                if (flyers[1].type == -1) {
                    flyers[1].spawn(2, spawnX - 128, spawnY - 8, 0);
                }
                if (flyers[2].type == -1) {
                    flyers[2].spawn(2, spawnX - 192, spawnY - 16, 0);
                }
            }
        } else {
            // Outside the jetpack section the burst round forces pattern -1, and other rounds draw
            // from 0 to 9. Patterns 1, 3 and 5 come 3 times in 10, patterns 7 and 8 twice in 10,
            // and the default wave 5 times in 10, for 0, 2, 4, 6 and 9.
            if (++burstCounter > burstLimit) {
                burstCounter = 0;
                attackPattern = -1;
            } else {
                attackPattern = randomInt(10);
            }
            switch (attackPattern) {
                // Three ships of type 1. The second and third take their heights from ships[0].y,
                // 72 and 80 px above it, not from spawnY.
                default:
                    if (ships[0].direction == 0) {
                        if (ships[1].type == -1) {
                            ships[1].spawn(1, spawnX, spawnY, 1);
                        }
                        if (ships[2].type == -1) {
                            ships[2].spawn(1, spawnX + 128, ships[0].y - 72, 1);
                        }
                        if (ships[3].type == -1) {
                            ships[3].spawn(1, spawnX + 192, ships[0].y - 80, 1);
                        }
                    } else {
                        if (ships[1].type == -1) {
                            ships[1].spawn(1, spawnX, spawnY, 0);
                        }
                        if (ships[2].type == -1) {
                            ships[2].spawn(1, spawnX - 128, ships[0].y - 72, 0);
                        }
                        if (ships[3].type == -1) {
                            ships[3].spawn(1, spawnX - 192, ships[0].y - 80, 0);
                        }
                    }
                    break;

                // Patterns 7 and 8 spawn in direction 1 whichever way ships[0] faces, and ships[8]
                // appears 16 px further along x than ships[10].
                case 7:
                case 8:
                    if (ships[8].type == -1) {
                        ships[8].spawn(4, spawnX + 16, spawnY, 1);
                    }
                    if (ships[10].type == -1) {
                        ships[10].spawn(3, spawnX, spawnY, 1);
                    }
                    break;

                case -1:
                    if (ships[0].direction == 0) {
                        if (ships[7].type == -1) {
                            ships[7].spawn(7, spawnX, spawnY, 1);
                        }
                    } else if (ships[7].type == -1) {
                        ships[7].spawn(7, spawnX, spawnY, 0);
                    }
                    break;

                // ships[6] appears 64 px above the spawn point. Like patterns 7 and 8, this wave
                // always uses direction 1.
                case 1:
                case 3:
                case 5:
                    if (ships[6].type == -1) {
                        ships[6].spawn(5, spawnX, spawnY - 64, 1);
                    }
                    if (ships[10].type == -1) {
                        ships[10].spawn(3, spawnX, spawnY, 1);
                    }
                    break;
            }
        }
    }

    /**
     * Runs one numbered loading step per call and reports when all are done. Steps without a case,
     * such as 0, 3, 5 or 13, still count, so loadStep rises by 1 on each accepted call. The method
     * first returns true on the call that handles step 100, which is the 101st accepted call. Any
     * Exception in a step is swallowed: that step's fields keep their old values and loading moves
     * on.
     */
    public static boolean loadNextResource() {
        // A call that arrives while another step is in progress returns false and leaves loadStep
        // unchanged.
        if (isLoading) {
            return false;
        }
        isLoading = true;
        try {
            switch (loadStep) {
                case 1:
                    // Image.createImage with a path reads a PNG from the application's resources.
                    // If a file is missing, the IOException it throws ends the step through the
                    // catch at the bottom.
                    splashTHQImage = Image.createImage("/splashTHQ.png");
                    splashTHQ2Image = Image.createImage("/splashTHQ2.png");
                    splashImage = Image.createImage("/splash.png");
                    break;

                case 2:
                    logoImage = Image.createImage("/logoTurrican.png");
                    break;

                case 4:
                    arrowSprites = new AnimatedSprite("/arrows.png", 2, 1, 8, 8);
                    tickCrossSprites = new AnimatedSprite("/tickcross.png", 1, 3, 16, 16);
                    break;

                case 6:
                    // A blank mutable image the size of the starting screen. Step 24 later points
                    // backgroundImage at the magma parallax instead.
                    backgroundImage = Image.createImage(176, 208);
                    break;

                case 7:
                    turricanSprites = new AnimatedSprite("/turrican.png", 6, 3, 32, 41, 16, 40);
                    turricanSprites.frameTable = (new int[][]{
                        {
                            0
                        }, {
                            1
                        }, {
                            2
                        }, {
                            3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 
                            13, 14, 15, 16
                        }, new int[0], new int[0], {
                            2
                        }
                    });
                    turricanSprites.setSequence(0);
                    break;

                case 8:
                    sphereSprites = new AnimatedSprite("/turrican_sphere.png", 4, 1, 21, 21, 11, 20);
                    sphereSprites.frameTable = (new int[][]{
                        {
                            0, 1, 2, 3
                        }
                    });
                    sphereSprites.setSequence(0);
                    break;

                case 9:
                    badguy1Sprites = new AnimatedSprite("/badguy1.png", 6, 1, 27, 21, 14, 20);
                    badguy1Sprites.frameTable = ((new int[][]{
                        {
                            0, 0, 1, 1, 2, 2, 3, 3
                        }, {
                            4, 4, 4, 5, 5, 5
                        }
                    }));
                    badguy1Sprites.setSequence(0);
                    break;

                case 10:
                    badguy2Sprites = new AnimatedSprite("/badguy2.png", 2, 1, 26, 22, 13, 11);
                    badguy2Sprites.frameTable = (new int[][]{
                        {
                            0, 0, 0, 1, 1, 1
                        }
                    });
                    badguy2Sprites.setSequence(0);
                    break;

                case 11:
                    badguy3Sprites = new AnimatedSprite("/badguy3.png", 1, 1, 24, 22, 12, 16);
                    break;

                case 12:
                    badguy4Sprites = new AnimatedSprite("/badguy4.png", 4, 1, 16, 16, 8, 15);
                    break;

                case 14:
                    boss1Image = Image.createImage("/boss1a.png");
                    boss1Sprites = new AnimatedSprite("/boss1b.png", 2, 1, 73, 61, 72, 60);
                    break;

                case 15:
                    rotationSprites = new AnimatedSprite("/turricanRotation.png", 8, 4, 32, 41, 15, 40);
                    break;

                case 16:
                    badguy5Sprites = new AnimatedSprite("/badguy5.png", 4, 1, 14, 19, 8, 9);
                    badguy5Sprites.frameTable = (new int[][]{
                        {
                            0, 0, 1, 1, 2, 2, 3, 3
                        }
                    });
                    badguy5Sprites.setSequence(0);
                    break;

                case 17:
                    smokeSprites = new AnimatedSprite("/tur_smoke.png", 6, 1, 16, 16, 8, 8);
                    smokeSprites.frameTable = (new int[][]{
                        {
                            0, 1, 2, 3, 4, 5
                        }
                    });
                    smokeSprites.setFrame(0);
                    // Registered right after the sheet is built, so the id kept in smokeId refers
                    // to this sheet.
                    smokeId = effects.addSpriteEffect(7, smokeSprites, 0, 16);
                    break;

                case 18:
                    powerupSprites = new AnimatedSprite("/powerup.png", 5, 1, 14, 13, 7, 7);
                    break;

                case 19:
                    powerupBlockSprites = new AnimatedSprite("/powerupBlock.png", 1, 1, 22, 17, 11, 8);
                    break;

                case 20:
                    powerupDroneSprites = new AnimatedSprite("/powerupDrone.png", 1, 1, 23, 21, 11, 10);
                    break;

                case 21:
                    // tileImage starts as the magma tiles. The water and space tile images loaded
                    // here and at step 23 wait in their own fields.
                    magmaTileImage = Image.createImage("/tilesPlatformMAGMA.png");
                    tileImage = magmaTileImage;
                    waterTileImage = Image.createImage("/tilesPlatformWATER.png");
                    break;

                case 22:
                    waterTileImage = Image.createImage("/tilesPlatformWATER.png");
                    break;

                case 23:
                    spaceTileImage = Image.createImage("/tilesPlatformSPACE.png");
                    break;

                case 24:
                    magmaParallaxImage = Image.createImage("/parallaxMAGMA.png");
                    // Replaces the blank image from step 6 as the current background.
                    backgroundImage = magmaParallaxImage;
                    break;

                case 25:
                    waterParallaxImage = Image.createImage("/parallaxWATER.png");
                    break;

                case 26:
                    spaceParallaxImage = Image.createImage("/parallaxSPACE.png");
                    break;

                case 27:
                    blockImage = Image.createImage("/block.png");
                    break;

                case 28:
                    // drawNumber draws with this sheet, so this step must run before any
                    // drawNumber call.
                    numberSprites = new AnimatedSprite("/numbers.png", 10, 1, 7, 12, 0, 0);
                    break;

                case 29:
                    iconSprites = new AnimatedSprite("/icons.png", 3, 1, 24, 24, 0, 0);
                    break;

                case 31:
                    verticalMissileImage = Image.createImage("/tur_verticalmissile01.png");
                    break;

                case 32:
                    missileSiloImage = Image.createImage("/tur_missilesilo_artic.png");
                    break;

                case 33:
                    alienCruiserImage = Image.createImage("/tur_aliencruiser02.png");
                    break;

                case 34:
                    missileSiloSprites = new AnimatedSprite("/tur_missilesilo.png", 5, 1, 24, 8, 12, 4);
                    missileSiloSprites.setFrame(0);
                    break;

                case 35:
                    starTypeSprites = new AnimatedSprite("/tur_startypes.png", 6, 1, 8, 8, 4, 4);
                    break;

                case 36:
                    shipDroneImage = Image.createImage("/tur_shipdrone_typeD.png");
                    break;

                case 37:
                    // Lists frames 0 to 3 with each repeated 19 times, 76 entries in all. The
                    // squadron sheets at steps 39 to 41 use the same table.
                    mineSprites = new AnimatedSprite("/tur_mine_typeA.png", 4, 0, 16, 16, 8, 8);
                    mineSprites.frameTable = ((new int[][]{
                        {
                            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 
                            0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 
                            1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 
                            1, 1, 1, 1, 1, 1, 1, 1, 2, 2, 
                            2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 
                            2, 2, 2, 2, 2, 2, 2, 3, 3, 3, 
                            3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 
                            3, 3, 3, 3, 3, 3
                        }
                    }));
                    mineSprites.setSequence(0);
                    break;

                case 38:
                    spaceshipSprites = new AnimatedSprite("/tur_spaceship.png", 5, 1, 32, 16, 16, 8);
                    // Three sequences. The second and third each show one frame three times and
                    // then another frame 29 times, 32 entries each.
                    spaceshipSprites.frameTable = ((new int[][]{
                        {
                            2
                        }, {
                            1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 
                            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 
                            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 
                            0, 0
                        }, {
                            3, 3, 3, 4, 4, 4, 4, 4, 4, 4, 
                            4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 
                            4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 
                            4, 4
                        }
                    }));
                    spaceshipSprites.setSequence(0);
                    break;

                case 39:
                    squadronLargeSprites = new AnimatedSprite("/squadron_large.png", 4, 0, 24, 16, 12, 8);
                    squadronLargeSprites.frameTable = (new int[][]{
                        {
                            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 
                            0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 
                            1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 
                            1, 1, 1, 1, 1, 1, 1, 1, 2, 2, 
                            2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 
                            2, 2, 2, 2, 2, 2, 2, 3, 3, 3, 
                            3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 
                            3, 3, 3, 3, 3, 3
                        }
                    });
                    break;

                case 40:
                    squadronMedSprites = new AnimatedSprite("/squadron_med.png", 4, 0, 24, 16, 12, 8);
                    squadronMedSprites.frameTable = (new int[][]{
                        {
                            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 
                            0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 
                            1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 
                            1, 1, 1, 1, 1, 1, 1, 1, 2, 2, 
                            2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 
                            2, 2, 2, 2, 2, 2, 2, 3, 3, 3, 
                            3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 
                            3, 3, 3, 3, 3, 3
                        }
                    });
                    break;

                case 41:
                    squadronSmallSprites = new AnimatedSprite("/squadron_small.png", 4, 0, 16, 16, 8, 8);
                    squadronSmallSprites.frameTable = (new int[][]{
                        {
                            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 
                            0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 
                            1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 
                            1, 1, 1, 1, 1, 1, 1, 1, 2, 2, 
                            2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 
                            2, 2, 2, 2, 2, 2, 2, 3, 3, 3, 
                            3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 
                            3, 3, 3, 3, 3, 3
                        }
                    });
                    break;

                case 42:
                    shooterBossShellSprites = new AnimatedSprite("/shooterboss_shell.png", 1, 2, 96, 44, 48, 22);
                    break;

                case 43:
                    shooterBossGutsSprites = new AnimatedSprite("/shooterboss_guts.png", 3, 1, 36, 21, 18, 10);
                    shooterBossGutsSprites.frameTable = (new int[][]{
                        {
                            0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 
                            2, 2, 1, 1, 1, 1
                        }
                    });
                    // falls through

                case 48:
                    goodParticleImage = Image.createImage("/tur_goodparticle.png");
                    break;

                case 49:
                    evilParticleImage = Image.createImage("/tur_evilparticle.png");
                    break;

                case 50:
                    bounceParticleImage = Image.createImage("/tur_bounceparticle.png");
                    break;

                case 52:
                    explosion16Sprites = new AnimatedSprite("/tur_explosion16x.png", 8, 1, 16, 16, 8, 8);
                    explosion16Sprites.frameTable = ((new int[][]{
                        {
                            0, 1, 2, 3, 4, 5, 6, 7
                        }
                    }));
                    explosion16Sprites.setFrame(0);
                    explosion16Id = effects.addSpriteEffect(3, explosion16Sprites, 0, 12);
                    break;

                case 53:
                    explosion32Sprites = new AnimatedSprite("/tur_explosion32x.png", 8, 1, 32, 32, 16, 16);
                    explosion32Sprites.frameTable = (new int[][]{
                        {
                            0, 1, 2, 3, 4, 5, 6, 7
                        }
                    });
                    explosion32Sprites.setFrame(0);
                    explosion32Id = effects.addSpriteEffect(3, explosion32Sprites, 0, 16);
                    break;

                case 54:
                    // This step only registers effects on assets from earlier steps:
                    // explosion32Sprites from step 53 and the particle images from steps 43 to 50.
                    // It passes whatever those fields hold, which is null if their step failed.
                    explosion32LargeId = effects.addSpriteEffect(3, explosion32Sprites, 0, 24);
                    goodParticleId = effects.addImageEffect(27, goodParticleImage);
                    evilParticleId = effects.addImageEffect(27, evilParticleImage);
                    evilParticleAltId = effects.addImageEffect(31, evilParticleImage);
                    bounceParticleId = effects.addImageEffect(27, bounceParticleImage);
                    shipModelId = effects.addModelEffect(11, shipVertices, shipFaces, shipColors);
                    // The ids of these five beam registrations are not kept. Of the beams, only
                    // the health and energy bars below store their ids.
                    effects.addBeamEffect(7, 0, 20, 5, 255, 255, 0, 255, 0, 0, 32);
                    effects.addBeamEffect(3, 0, 5, 50, 0, 0, 0, 255, 255, 255, 32);
                    effects.addBeamEffect(3, 1, 5, 50, 0, 0, 0, 255, 255, 255, 32);
                    effects.addBeamEffect(3, 2, 5, 50, 0, 0, 0, 255, 255, 255, 32);
                    effects.addBeamEffect(3, 3, 5, 50, 0, 0, 0, 255, 255, 255, 32);
                    healthBarId = effects.addBeamEffect(7, 4, 5, 50, 255, 255, 0, 255, 0, 0, 32);
                    energyBarId = effects.addBeamEffect(7, 4, 5, 50, 0, 150, 59, 50, 255, 50, 32);
                    break;

                case 57:
                    diamondSprites = new AnimatedSprite("/diamond.png", 1, 1, 16, 17, 8, 17);
                    break;

                case 60:
                    try {
                        // The null check means a repeated step leaves an existing player alone.
                        // realize and prefetch acquire resources up front, a loop count of -1
                        // repeats forever, and the volume is set to 60 on the 0 to 100
                        // VolumeControl scale. playMusic stops this player and bossMusicPlayer on
                        // each track change, so both players must exist by then.
                        if (bgMusicPlayer == null) {
                            bgMusicPlayer = Manager.createPlayer(TurricanMidlet.instance.getClass().getResourceAsStream("/theme.mid"), "audio/midi");
                            bgMusicPlayer.realize();
                            bgMusicPlayer.prefetch();
                            bgMusicPlayer.setLoopCount(-1);
                            bgMusicPlayer.setMediaTime(0L);
                            VolumeControl vc = (VolumeControl) ((Controllable) bgMusicPlayer).getControl("javax.microedition.media.control.VolumeControl");
                            vc.setLevel(60);
                        }
                    } catch (MediaException e) {
                    } catch (IOException e) {
                    }
                    break;

                case 65: // Load boss stage music
                    try {
                        // Same setup as step 60, for the player that playMusic uses for track 1.
                        if (bossMusicPlayer == null) {
                            bossMusicPlayer = Manager.createPlayer(TurricanMidlet.instance.getClass().getResourceAsStream("/boss.mid"), "audio/midi");
                            bossMusicPlayer.realize();
                            bossMusicPlayer.prefetch();
                            bossMusicPlayer.setLoopCount(-1);
                            bossMusicPlayer.setMediaTime(0L);
                            VolumeControl vc = (VolumeControl) ((Controllable) bossMusicPlayer).getControl("javax.microedition.media.control.VolumeControl");
                            vc.setLevel(60);
                        }
                    } catch (MediaException e) {
                    } catch (IOException e) {
                    }
                    break;

                case 73:
                    laser1Sprites = new AnimatedSprite("/laser1.png", 1, 1, 48, 8, 24, 4);
                    laser1Sprites.frameTable = (new int[][]{
                        {
                            0
                        }
                    });
                    laser1Sprites.setFrame(0);
                    laser2Sprites = new AnimatedSprite("/laser2.png", 1, 1, 48, 20, 24, 10);
                    laser2Sprites.frameTable = (new int[][]{
                        {
                            0
                        }
                    });
                    laser2Sprites.setFrame(0);
                    laser3Sprites = new AnimatedSprite("/laser3.png", 1, 1, 42, 34, 21, 17);
                    laser3Sprites.frameTable = (new int[][]{
                        {
                            0
                        }
                    });
                    laser3Sprites.setFrame(0);
                    // laser1.png is loaded twice: once as a one-frame sheet for laser1EffectId and
                    // once as a plain image for laser1FlashId.
                    laser1Image = Image.createImage("/laser1.png");
                    laser1FlashId = effects.addImageEffectAt(1051, laser1Image, 24, 8);
                    laser1EffectId = effects.addSpriteEffectAt(1563, laser1Sprites, 0, 24, 24, 16);
                    laser2EffectId = effects.addSpriteEffectAt(1563, laser2Sprites, 0, 24, 48, 32);
                    laser3EffectId = effects.addSpriteEffectAt(1563, laser3Sprites, 0, 24, 64, 48);
                    break;

                case 74:
                    hudImage = Image.createImage("/hud.png");
                    break;

                case 75:
                    hudJetpackImage = Image.createImage("/hud_jetpack.png");
                    break;

                case 77:
                    // Receives mapWidth and mapHeight, the same sizes tileMap was built with.
                    tileSet = new LevelData(mapWidth, mapHeight, 7, 7, 32, 32, 18, 36, 52);
                    break;

                case 80:
                    // Language file loading
                    try {
                        // The file is chosen by
                        // TurricanCanvas.languageCodes[TurricanCanvas.languageIndex]. An index
                        // outside that array, or any other exception while opening, falls back to
                        // /lang/en.lng. Steps 81 to 98 then read langReader strictly in order.
                        langStream = menuScreen.getClass().getResourceAsStream("/lang/" + TurricanCanvas.languageCodes[TurricanCanvas.languageIndex] + ".lng");
                        new InputStreamReader(langStream);
                        langReader = new DataInputStream(langStream);
                    } catch (Exception ex) {
                        // If the English file cannot be opened either, the exception ends the step
                        // through the outer catch and langReader is not replaced.
                        langStream = menuScreen.getClass().getResourceAsStream("/lang/en.lng");
                        new InputStreamReader(langStream);
                        langReader = new DataInputStream(langStream);
                    }
                    break;

                case 81:
                    // Steps 81 to 98 read 87 strings in all, 41 of them here. Java evaluates array
                    // initializer elements left to right, so each readUTF takes the next string in
                    // the order written. That is 7 strings for the first group after its blank
                    // entry, then 4, 3, 1, 4, 15, 4 and 3. Each is a length-prefixed modified
                    // UTF-8 string, as DataInputStream.readUTF expects.
                    MenuScreen.menuLabels = new String[][][]{
                        {{""}, wrapText(langReader.readUTF()), wrapText(langReader.readUTF()),
                            wrapText(langReader.readUTF()), wrapText(langReader.readUTF()),
                            wrapText(langReader.readUTF()), wrapText(langReader.readUTF()),
                            wrapText(langReader.readUTF())},
                        {wrapText(langReader.readUTF()), wrapText(langReader.readUTF()),
                            wrapText(langReader.readUTF()), wrapText(langReader.readUTF())},
                        {wrapText(langReader.readUTF()), wrapText(langReader.readUTF()), wrapText(langReader.readUTF())},
                        {wrapText(langReader.readUTF())},
                        {wrapText(langReader.readUTF()), wrapText(langReader.readUTF()),
                            wrapText(langReader.readUTF()), wrapText(langReader.readUTF())},
                        {wrapText(langReader.readUTF()), wrapText(langReader.readUTF()),
                            wrapText(langReader.readUTF()), wrapText(langReader.readUTF()),
                            wrapText(langReader.readUTF()), wrapText(langReader.readUTF()),
                            wrapText(langReader.readUTF()), wrapText(langReader.readUTF()),
                            wrapText(langReader.readUTF()), wrapText(langReader.readUTF()),
                            wrapText(langReader.readUTF()), wrapText(langReader.readUTF()),
                            wrapText(langReader.readUTF()), wrapText(langReader.readUTF()),
                            wrapText(langReader.readUTF())},
                        {wrapText(langReader.readUTF()), wrapText(langReader.readUTF()),
                            wrapText(langReader.readUTF()), wrapText(langReader.readUTF())},
                        {wrapText(langReader.readUTF()), wrapText(langReader.readUTF()), wrapText(langReader.readUTF())}
                    };
                    break;

                case 82:
                    // 15 strings in this step: three difficulty names, three stage titles, the
                    // quick play title and eight soft key labels.
                    MenuScreen.difficultyNames = new String[]{
                        langReader.readUTF(), langReader.readUTF(), langReader.readUTF()
                    };
                    GameScreen.stageTitles = new String[]{
                        langReader.readUTF(), langReader.readUTF(),
                        langReader.readUTF()
                    };
                    GameScreen.quickPlayTitle = langReader.readUTF();
                    MenuScreen.softKeyLabels = new String[]{
                        langReader.readUTF(), langReader.readUTF(),
                        langReader.readUTF(), langReader.readUTF(), langReader.readUTF(),
                        langReader.readUTF(), langReader.readUTF(), langReader.readUTF()
                    };
                    break;

                case 83:
                    MenuScreen.quitQuestion = langReader.readUTF();
                    break;

                case 84:
                    MenuScreen.storyText = wrapText(langReader.readUTF());
                    break;

                case 85:
                    MenuScreen.platformStagesText = wrapText(langReader.readUTF());
                    break;

                case 86:
                    MenuScreen.jetpackText = wrapText(langReader.readUTF());
                    break;

                case 87:
                    MenuScreen.shooterStagesText = wrapText(langReader.readUTF());
                    break;

                case 88:
                    MenuScreen.challengesText = wrapText(langReader.readUTF());
                    break;

                case 89:
                    // Steps 89 to 91 wrap with the small font at the wider width. The other
                    // wrapped texts use wrapText.
                    MenuScreen.aboutText = wrapTextSmall(langReader.readUTF());
                    break;

                case 90:
                    wrapTextSmall(langReader.readUTF()); // Unused string
                    break;

                case 91:
                    MenuScreen.helpTexts = wrapTextSmall(langReader.readUTF());
                    break;

                case 92:
                    GameScreen.pauseKeyLabel = langReader.readUTF();
                    GameScreen.mapKeyLabel = langReader.readUTF();
                    break;

                case 93:
                    GameScreen.firstRunTitle = langReader.readUTF();
                    GameScreen.secondRunTitle = langReader.readUTF();
                    break;

                case 94:
                    GameScreen.survivalText = langReader.readUTF();
                    GameScreen.timeTrialText = langReader.readUTF();
                    GameScreen.shooterScoreText = langReader.readUTF();
                    break;

                case 95:
                    GameScreen.firstRunWinsText = langReader.readUTF();
                    GameScreen.secondRunWinsText = langReader.readUTF();
                    GameScreen.tieText = langReader.readUTF();
                    GameScreen.failedText = langReader.readUTF();
                    break;

                case 96:
                    // Nine strings are read in this step, and only eight are stored.
                    GameScreen.bestScoreLabel = langReader.readUTF();
                    GameScreen.newBestLabel = langReader.readUTF();
                    langReader.readUTF(); // Unused string
                    GameScreen.magmaWorldTitle = langReader.readUTF();
                    GameScreen.waterWorldTitle = langReader.readUTF();
                    GameScreen.spaceWorldTitle = langReader.readUTF();
                    GameScreen.platformStageLabel = langReader.readUTF();
                    GameScreen.shooterStageLabel = langReader.readUTF();
                    GameScreen.deepSpaceStageLabel = langReader.readUTF();
                    break;

                case 97:
                    GameScreen.endingText = wrapText(langReader.readUTF());
                    break;

                case 98:
                    MenuScreen.controlsText = wrapText(langReader.readUTF());
                    break;
            }

        } catch (Exception e) {
        }
        // Reached even when a step threw, so one bad step does not stall loading.
        isLoading = false;
        loadStep++;
        // loadStep has already moved past the step just run, so this is true from the call that
        // handled step 100 onward.
        return loadStep > 100;
    }

    /**
     * At the initial 176 px screen this wraps to 144 px in boldFont; screenWidth is read on each
     * call. The returned array is whatever textResult holds once menuScreen.wrapText returns.
     */
    private static String[] wrapText(String text) {
        menuScreen.wrapText(text, screenWidth - 32, MenuScreen.boldFont);
        return textResult;
    }

    /**
     * At the initial 176 px screen this wraps to 152 px in smallFont, 8 px wider than wrapText.
     * Like wrapText, it returns textResult after the call.
     */
    private static String[] wrapTextSmall(String text) {
        menuScreen.wrapText(text, screenWidth - 24, MenuScreen.smallFont);
        return textResult;
    }

    static {
        // Runs after every field initializer above, so screenWidth already holds 176 here.
        screenRight = screenWidth;
        isLoaded = false;
        isAmbientOn = true;
        isMusicEnabled = true;
        isEffectsOn = true;
        isMenuMusicOn = true;
        isMusicPlaying = false;
        currentMusicTrack = -5;
        musicStartDelay = 5;
        // The clock value is ORed with a fixed mask, so the mask's bits are always set in the seed
        // and only the other bits vary between launches.
        random = new Random(System.currentTimeMillis() | 0xface0ffL);
    }

}
