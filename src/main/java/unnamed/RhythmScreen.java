/*
 * Runs a level's play screen as a state machine over `phase`: a timed loading splash, an intro,
 * then alternating spin rounds (phase 1) and falling-beat rounds (phase 2), joined by track
 * transitions (3) and closed by an end banner (6), a record message (7) and a summary (4).
 * `enterMode` picks the mode, `run` loads the round, `update` feeds keys to `updateGame` each
 * frame, and `render` calls `paintGame` once `roundLoaded` is set. Every transition must go
 * through `setPhase`, which resets that phase's counters and calls `layoutSprites`; that in turn
 * needs the tracks and sprites that `startRound` loads. `clearState` disposes those assets, so it
 * may only run after a round has loaded.
 */
package unnamed;

import com.meantime.j2me.MIDletController;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;

/** 节奏游戏的核心画面。 */
public final class RhythmScreen extends TextScreen implements Runnable {

  /**
   * Dispatches a mode request: 0 starts `param` as a new level, 4 reloads the current level, 3
   * returns from a menu to the saved phase as play mode 1, and 2, 5, 6 and 7 open menus 2, 7, 8
   * and 9. Other values only toggle `active`.
   */
  public final void enterMode(int mode, int param) {
    super.active = true;
    super.mode = mode;
    switch (super.mode) {
      case 0:
        startLevel(param);
        break;
      case 2:
        MIDletController.getInstance().canvas.showMenu(2);
        break;
      case 3:
        phase = returnPhase;
        super.mode = 1;
        break;
      case 4:
        restoreLevel(getLevelId());
        break;
      case 5:
        MIDletController.getInstance().canvas.showMenu(7);
        break;
      case 6:
        MIDletController.getInstance().canvas.showMenu(8);
        break;
      case 7:
        MIDletController.getInstance().canvas.showMenu(9);
        break;
      default:
        break;
    }
    // `active` stays true only when `running` is set, so `update` and `render` skip frames until
    // `run` clears it at its end.
    if (!super.running) super.active = false;
  }

  private BvgImage loadingBg;
  private Image icon;
  /**
   * Minimum splash time in milliseconds; `startRound` waits until this much time has passed since
   * `startTime`.
   */
  private static long splashDelay = 3000L;
  /**
   * -1 (set by `resetLevel`) means the splash assets are not loaded yet; `run` then stamps the
   * load start time here.
   */
  private long startTime;

  /**
   * Guards `render` and `restoreLevel`: it is true only between the end of `startRound` and
   * `clearState`.
   */
  private boolean roundLoaded;
  /**
   * 0 intro, 1 spin, 2 beats, 3 transition, 4 summary, 5 paused, 6 end banner, 7 record message, 8
   * loading (set by `startLevel`).
   */
  public int phase;
  /**
   * Phase that was active when phase 6 began; 0 means the banner follows the intro, otherwise it
   * closes the level.
   */
  private int savedPhase;
  /**
   * Phase to restore when leaving pause; `enterPause` sets it to 0 when an exit was requested.
   */
  private int returnPhase;
  /**
   * Set once the level has no more segments; `updateGame` then forces phase 6, and `tickTimer`
   * stops counting.
   */
  private boolean finished;
  private int frameCount;
  private int minutes;
  private int seconds;
  private int centis;
  /**
   * Elapsed-time total that `tickTimer` grows by 9 per counting frame; a result below `goal` is
   * treated as a new record.
   */
  private int progress;
  /**
   * Target loaded from `GameResources.getGoal` in phase 0; it is compared with `progress` in
   * phases 6 and 7.
   */
  private int goal;
  private LevelData levelData;
  private String message;
  private String[] messageLines;
  private int progressSnapshot;
  private int goalSnapshot;
  private int nextSegment;
  /**
   * Speed value shown in the HUD. In spins it is set from the zone grade (80 to 200); in beat
   * rounds it moves by ±40 or ±60 and is clamped to 60..360.
   */
  private int gauge;
  private Image scoreIcon;
  private Image headerIcon;
  private boolean blink;
  private BvgImage endGameBg;
  private int roundBonus;
  private int scoreValue;
  private int direction;
  /**
   * Distance built up during a spin: each frame adds `gauge / 20`, and the spin ends when this
   * reaches `threshold`.
   */
  private int accumulated;
  private int threshold;
  private int side;
  /**
   * Spin pointer step, clamped to 0..`pointerMax`; it starts at the midpoint because `pointerMax`
   * is twice its start value.
   */
  private int pointer;
  private int pointerMax;
  private int pointerPos;
  /**
   * Zone bands begin at x 30 and are 10 wide, so `zoneA`..`zoneE` become 40, 50, 60, 70 and 80 in
   * phase 0.
   */
  private int zoneWidth;
  private int zoneStart;
  private int zoneA;
  private int zoneB;
  private int zoneC;
  private int zoneD;
  private int zoneE;
  private Image arrowImage;
  private Image dialImage;
  private boolean flashOn;
  private long flashStart;
  private int flashTicks;
  private boolean perfectHit;
  private boolean goodHit;
  private boolean okHit;
  private boolean missHit;
  /**
   * Stays true only while every spin frame lands in zone 0; `gainPendingB` also tolerates zone 2.
   * These flags pick `hitCount` or `missCount` when the spin ends.
   */
  private boolean gainPendingA;
  private boolean gainPendingB;
  private int perfectCount;
  private int goodCount;
  private int bestStreak;
  private int streak;
  private int hitCount;
  private int missCount;
  private int bonusAccum;
  /**
   * Required key per beat (1, 3, 4 or 6 match `keyForInput`); 5 is never drawn.
   */
  private int[] keyTargets;
  /**
   * Y position of each beat. Beats start at 109 and move up by `beatStep` per frame; a hit beat is
   * set to -1.
   */
  private int[] beatPositions;
  /**
   * Index of the oldest unresolved beat, or -1 while every visible beat is resolved and the next
   * one has not appeared yet.
   */
  private int nextBeat;
  /**
   * Highest beat index released so far; it grows each time `beatTimer` reaches `beatInterval`.
   */
  private int visibleBeat;
  private int beatInterval;
  private int beatTimer;
  /**
   * Ends the current spin or beat round. The round then runs five finishing frames before
   * `setPhase(3)`.
   */
  private boolean finishedRound;
  private int beatStep;
  private boolean inRound;
  private int combo;
  private int bestCombo;
  private int currentStreak;
  private int beatPerfectCount;
  private int bonus;
  private int beatGoodCount;
  private Image beatSheet;
  private Image keySheet;
  private boolean perfectFlash;
  private boolean goodFlash;
  private boolean okFlash;
  private boolean missFlash;
  private int flashTimer;
  /**
   * Intro frames before it advances without a key press; `endLimit` does the same for the record
   * message.
   */
  private static int roundLimit = 30;
  private static int endLimit = 20;
  /**
   * Selects the track pair, speed, reversal and mirroring in `layoutSprites`: 0 straight, 1–2
   * curve, 3–6 straight-to-curve; even values above 0 reverse.
   */
  private int animState;
  private BvgImage cLcurveTrack;
  private BvgImage cStraightTrack;
  private BvgImage cStraightLcurveTrack;
  private BvgImage tLcurveTrack;
  private BvgImage tStraightTrack;
  private BvgImage tStraightLcurveTrack;
  /**
   * Aliases of two of the six loaded track images, chosen by `layoutSprites`. `updateGame`
   * advances both, and the result from `trackB` ends phase 3.
   */
  private BvgImage trackA;
  private BvgImage trackB;
  private BvgImage bannerBg;
  private Sprite activeSprite;
  private Sprite secondarySprite;
  private Sprite bandSprite;
  private Image groundStrip;
  private Image logo;
  private Sprite idleSprite = null;
  private Sprite leftSprite = null;
  private Sprite rightSprite = null;
  private Sprite wideSprite = null;
  private Image scrollStrip;
  /**
   * Horizontal scroll of the level strip. `advanceScroll` keeps it in 0..width-1 of `scrollStrip`.
   */
  private int scrollOffset;
  private int scrollSpeed = 3;
  /**
   * Two-frame animation used for the active and secondary sprites.
   */
  private static final int[] frameSequence = {0, 1};

  /**
   * First loads the splash background and level icon, so that `paintLoading` can draw them. For
   * modes 0 and 4 it then loads the round, and finally it releases `update` and `render` by
   * clearing `active`.
   */
  public final void run() {
    if (startTime < 0) {
      loadingBg = new BvgImage("loading_bg.bvg", 1);
      icon = LevelData.getLevelIcon(getLevelId());
      startTime = System.currentTimeMillis();
    }

    // Mode 0 (new level) and mode 4 (restore) load the round once; setting mode 1 keeps later
    // calls from loading again.
    if (super.mode == 0 || super.mode == 4) {
      super.mode = 1;
      startRound();
    }
    // Clearing this lets `update` and `render` run, which only happens after `startRound` has set
    // `roundLoaded`.
    super.active = false;
  }

  /**
   * Frees the splash assets. It needs `loadingBg` to be non-null, so it must follow the first half
   * of `run`.
   */
  public final void onLoaded() {
    icon = null;
    loadingBg.dispose();
    loadingBg = null;
  }

  public final void unload(int nextScreen) {
    clearState();
  }

  /**
   * Reads keys once to check for pause, then again for the game itself, skipping everything while
   * loading (`active`) or paused (phase 5).
   */
  public final void update() {
    if (super.active) {
      return;
    }
    int keys = MIDletController.getInstance().canvas.readKeys(false);
    if (super.mode == 1 && phase != 5) {
      // The second key read passes true only during spin phase 1, where the pointer reacts to keys
      // every frame.
      boolean repeat = false;
      if (phase == 1) {
        repeat = true;
      }
      // 软键：暂停并打开菜单
      if (phase != 5 && phase != 7 && phase != 4 && phase != 0
          && ((keys & 0x1000) != 0 || (keys & 0x4000) != 0)) {
        pause();
        MIDletController.getInstance().canvas.showMenu(2);
      }
      // Pausing sets phase 5 but `updateGame` is still called this frame; its phase-5 case does
      // nothing beyond the timers and tracks.
      updateGame(MIDletController.getInstance().canvas.readKeys(repeat));
    }
  }

  /**
   * Until `run` has loaded the splash (`startTime` still negative), only the base loading screen
   * is drawn.
   */
  public final void paintLoading(Graphics g) {
    if (startTime < 0) {
      super.paintLoading(g);
      return;
    }
    int levelId = getLevelId();
    String title = LevelData.getLevelTitle(levelId);
    String info;
    // The singular count text is chosen only when the level number string is exactly "1".
    if (LevelData.getLevelNumber(levelId).equals("1")) {
      info = GameResources.texts[GameResources.TXT_COUNT_PREFIX]
          + LevelData.getLevelNumber(levelId)
          + GameResources.texts[GameResources.TXT_COUNT_SINGULAR];
    } else {
      info = GameResources.texts[GameResources.TXT_COUNT_PREFIX]
          + LevelData.getLevelNumber(levelId)
          + GameResources.texts[GameResources.TXT_COUNT_PLURAL];
    }
    loadingBg.draw(g);
    g.drawImage(icon, 2, 20, 20);
    super.paintLoading(g);
    // Centres the title on x 66, half of the 132-pixel width used throughout; anchor 20 is
    // TOP|LEFT.
    TextScreen.drawText(0, title, 66 - TextScreen.getTextWidth(0, title) / 2, 50, 20, g);
    int infoY = 50 + (TextScreen.getLineHeight(0) + TextScreen.getLetterSpacing(0));
    // Wraps the count text to 118 pixels and draws the lines one line-height below the title.
    String[] lines = TextScreen.wrapText(0, info, 118);
    TextScreen.drawLines(0, lines, 7, infoY, 0, lines.length, 20, g);
  }

  /**
   * Draws the game only in play mode 1 and only after `startRound` has finished loading.
   */
  public final void render(Graphics g) {
    if (super.active) {
      return;
    }
    switch (super.mode) {
      case 1:
        if (roundLoaded) {
          paintGame(g);
        }
        break;
      default:
        break;
    }
  }

  /**
   * Phase 8 marks loading, so a pause during the load reloads the level in `exitPause`. The
   * `a.dat` data is opened only around `resetLevel`.
   */
  private void startLevel(int levelId) {
    phase = 8;
    levelData = new LevelData(levelId);
    GameResources.openData("a.dat");
    resetLevel();
    GameResources.closeData();
    MIDletController.getInstance().canvas.clearEvents();
  }

  /**
   * A negative `startTime` makes `run` and `paintLoading` treat the splash assets as not yet
   * loaded.
   */
  private void resetLevel() {
    startTime = -1;
    start();
  }

  /**
   * Disposes the previous round only if one was loaded, because `clearState` calls `dispose` on
   * every track and background image.
   */
  private void restoreLevel(int levelId) {
    if (roundLoaded) {
      clearState();
    }
    levelData = new LevelData(levelId);
    GameResources.openData("a.dat");
    resetLevel();
    GameResources.closeData();
  }

  public final void pause() {
    enterPause();
  }

  public final void resume() {
    exitPause();
  }

  /**
   * Releases the round's images, sprites, fonts and resources. After this `levelData` is null, so
   * `getLevelId` cannot be called until a new level is created.
   */
  public final void clearState() {
    phase = 0;
    roundLoaded = false;
    messageLines = null;
    levelData = null;
    scoreIcon = null;
    headerIcon = null;
    arrowImage = null;
    dialImage = null;
    keyTargets = null;
    beatPositions = null;
    beatSheet = null;
    keySheet = null;
    endGameBg.dispose();
    bannerBg.dispose();
    cLcurveTrack.dispose();
    cStraightTrack.dispose();
    cStraightLcurveTrack.dispose();
    endGameBg = null;
    bannerBg = null;
    cLcurveTrack = null;
    cStraightTrack = null;
    cStraightLcurveTrack = null;
    tLcurveTrack.dispose();
    tStraightTrack.dispose();
    tStraightLcurveTrack.dispose();
    tLcurveTrack = null;
    tStraightTrack = null;
    tStraightLcurveTrack = null;
    trackA.dispose();
    trackB.dispose();
    trackA = null;
    trackB = null;
    activeSprite = null;
    secondarySprite = null;
    bandSprite = null;
    scrollStrip = null;
    groundStrip = null;
    logo = null;
    idleSprite = null;
    leftSprite = null;
    rightSprite = null;
    wideSprite = null;
    TextScreen.unloadFont(2);
    TextScreen.unloadFont(3);
    GameResources.unloadAll();
  }

  public final int getLevelId() {
    return levelData.levelId;
  }

  /**
   * Loads the tracks, images and fonts for the level with `a.dat` open, and zeroes the score
   * counters. It waits out the splash delay, then enters the intro.
   */
  public final void startRound() {
    levelData.reset();
    GameResources.openData("a.dat");
    loadBvgAssets();
    loadImages();
    GameResources.closeData();
    finished = false;
    message = null;
    nextSegment = 0;
    gauge = 0;
    accumulated = 0;
    progress = 0;
    goal = 0;
    minutes = 0;
    seconds = 0;
    centis = 0;
    hitCount = 0;
    missCount = 0;
    combo = 0;
    bonusAccum = 0;
    bonus = 0;
    roundBonus = 0;
    scoreValue = 0;
    TextScreen.loadFont(2, true);
    TextScreen.loadFont(3, true);
    // Busy-waits until `splashDelay` (3000 ms) has passed since `startTime`, so the splash stays
    // up at least that long even when loading is fast.
    for (long currentTimeMillis = System.currentTimeMillis(); currentTimeMillis
        - startTime < splashDelay; currentTimeMillis = System.currentTimeMillis()) {
    }
    setPhase(0);
    // paint draws the game only once roundLoaded is set, after all assets and fonts exist.
    roundLoaded = true;
  }

  /**
   * Resets `frameCount` and `blink`, then prepares the new phase. Inside the switch `phase` still
   * holds the previous phase, which cases 3 and 6 rely on; it is assigned only afterwards.
   */
  private void setPhase(int newPhase) {
    frameCount = 0;
    blink = false;
    switch (newPhase) {
      case 0:
        MIDletController.getInstance().canvas.clearEvents();
        progressSnapshot = 0;
        goalSnapshot = 0;
        goal = GameResources.getGoal(getLevelId());
        progress = 0;
        message = null;
        animState = 0;
        gauge = 80;
        messageLines = TextScreen.wrapText(0, GameResources.texts[GameResources.TXT_INTRO], 124);
        headerIcon = levelData.getHeaderImage();
        // With width 10 and start 30 the zones chain 40, 50, 60, 70, 80, so `judgeZone` grades
        // 60..70 best and the bands on either side worse.
        zoneWidth = 10;
        zoneStart = 0x1e;
        zoneA = zoneWidth + zoneStart;
        zoneB = zoneWidth + zoneA;
        zoneC = zoneWidth + zoneB;
        zoneD = zoneWidth + zoneC;
        zoneE = zoneWidth + zoneD;
        missHit = false;
        okHit = false;
        goodHit = false;
        perfectHit = false;
        okFlash = false;
        goodFlash = false;
        perfectFlash = false;
        missFlash = false;
        break;
      case 1:
        threshold = levelData.getTotal();
        accumulated = 0;
        finishedRound = false;
        perfectHit = false;
        goodHit = false;
        okHit = false;
        missHit = false;
        flashTicks = 0;
        flashStart = System.currentTimeMillis();
        side = levelData.getSide();
        // The direction sign follows the side, but only its absolute value is used for the pointer
        // range. For example, an offset of 5 gives pointer 5 and `pointerMax` 10.
        direction = side == 0 ? levelData.getOffset() : -levelData.getOffset();
        pointer = Math.abs(direction);
        pointerMax = 2 * Math.abs(direction);
        // 66 (0x42) is the pointer position at the midpoint: 5 * 72 / 10 + 30 = 66, inside the
        // best zone.
        pointerPos = 0x42;
        roundBonus = 0;
        gainPendingA = true;
        gainPendingB = true;
        streak = 0;
        bestStreak = 0;
        perfectCount = 0;
        goodCount = 0;
        // Side 0 uses curve state 1 and side 1 uses the reversed curve, state 2.
        animState = side == 0 ? 1 : 2;
        gauge = 80;
        break;
      case 2:
        finishedRound = false;
        perfectFlash = false;
        goodFlash = false;
        okFlash = false;
        missFlash = false;
        flashTimer = 0;
        initBeats();
        roundBonus = 0;
        inRound = true;
        currentStreak = 0;
        bestCombo = 0;
        beatGoodCount = 0;
        beatPerfectCount = 0;
        gauge = 80;
        animState = 0;
        break;
      case 3:
        // Reads the next segment value. The value 126 leads to a beat round, with mirrored
        // transition states 5 or 6; any other value takes a new side and leads to a spin.
        if (levelData.hasMoreBeats()) {
          headerIcon = levelData.getHeaderImage();
          int nextValue;
          if ((nextValue = levelData.nextBeatValue()) == 126) {
            animState = side == 0 ? 5 : 6;
            gauge = 80;
          } else {
            side = levelData.getSide();
            // Uses the straight-to-curve transition only after a beat round, because `phase` still
            // holds the old phase here.
            if (phase == 2) {
              animState = side == 0 ? 3 : 4;
              gauge = 80;
            }
          }
          nextSegment = nextValue;
          break;
        } else {
          // With no values left, updateGame moves to phase 6 on the next frame.
          finished = true;
        }
        break;
      case 4:
        progressSnapshot = progress;
        goalSnapshot = goal;
        saveResult();
        break;
      case 6:
        // Records the phase that led into the end banner, which `updateEnd` and `tickTimer` read.
        savedPhase = phase;
        break;
      case 7: {
        int bestScore = GameResources.getBestScore(getLevelId());
        // On a record it plays sound 1 and stores `progress` as the best. The finish message is
        // set only when `goal` equals the stored best read before saving.
        if (progress < goal) {
          MIDletController.getSoundPlayer().playSfx(1);
          GameResources.saveBestScore(getLevelId(), progress);
          if (goal == bestScore) {
            message = LevelData.getFinishMessage();
          }
        }
        break;
      }
      default:
        break;
    }
    phase = newPhase;
    // Runs after `phase` is updated, so the sprite layout matches the new phase.
    layoutSprites(1);
  }

  /**
   * Restarts the beat lane with beat 0 already in motion: interval 55 and step 6 release a beat
   * every 10 frames at first, because 6 * 10 = 60 ≥ 55.
   */
  private void initBeats() {
    int i = 0;
    visibleBeat = 0;
    nextBeat = 0;
    beatInterval = 0x37;
    beatTimer = 0;
    beatStep = 6;
    keyTargets = levelData.getKeyTargets();
    beatPositions = new int[keyTargets.length];
    for (; i < beatPositions.length; i++) {
      // Every beat starts at y 109, below the 49..90 hit window.
      beatPositions[i] = 0x6d;
    }
  }

  /**
   * Adds a round bonus into the running total of its minigame; other phases add nothing.
   */
  private void addScore() {
    switch (phase) {
      case 1:
        // For example, 3 perfect, 2 good and a best streak of 4 give 18. This is added to
        // bonusAccum, and roundBonus keeps this round's share.
        roundBonus = perfectCount * 2 + goodCount * 2 + bestStreak * 2;
        bonusAccum += roundBonus;
        return;
      case 2:
        // For example, 4 perfect, 1 good and a best combo of 4 give 8 + 2 + 8 = 18 toward `bonus`.
        roundBonus = beatPerfectCount * 2 + beatGoodCount * 2 + bestCombo * 2;
        bonus += roundBonus;
        return;
      default:
        return;
    }
  }

  /**
   * Computes and stores the level score, then marks the level done.
   */
  private void saveResult() {
    // For example, a beat count of 1000, progress 900, 5 hits, combo 5 and bonuses 18 and 10 give
    // 200 + 10 + 10 + 28 = 248. A negative result is stored as 0.
    scoreValue = (LevelData.getBeatCount(levelData.levelId) - progress) * 2 + hitCount * 2
        + combo * 2 + (bonusAccum + bonus);
    if (scoreValue < 0)
      scoreValue = 0;
    GameData.saveScore(scoreValue);
    GameData.markDone(getLevelId());
  }

  /**
   * Chooses the track pair and the sprites for the current `animState`, `phase` and `side`.
   * `setPhase` calls it with `s` = 1, so `trackA` runs at 1 or 2 and `trackB` at 1.
   */
  private void layoutSprites(int s) {
    try {
      setScrollSpeed(3);
      int tSp = s, tSsp = s;
      boolean flipT = false, flipS = false;

      // States 3 to 6 double `trackA`'s speed; states 2, 4 and 6 reverse both tracks.
      switch (animState) {
        case 0:
          trackA = tStraightTrack;
          trackB = cStraightTrack;
          break;
        case 1:
          trackA = tLcurveTrack;
          trackB = cLcurveTrack;
          break;
        case 2:
          trackA = tLcurveTrack;
          trackB = cLcurveTrack;
          flipT = true;
          flipS = true;
          break;
        case 3:
          trackA = tStraightLcurveTrack;
          trackB = cStraightLcurveTrack;
          tSp *= 2;
          break;
        case 4:
          trackA = tStraightLcurveTrack;
          trackB = cStraightLcurveTrack;
          tSp *= 2;
          flipT = true;
          flipS = true;
          break;
        case 5:
          trackA = tStraightLcurveTrack;
          trackB = cStraightLcurveTrack;
          tSp *= 2;
          break;
        case 6:
          trackA = tStraightLcurveTrack;
          trackB = cStraightLcurveTrack;
          tSp *= 2;
          flipT = true;
          flipS = true;
          break;
        default:
          break;
      }

      trackA.speed = tSp;
      trackB.speed = tSsp;
      trackA.setReverse(flipT);
      trackB.setReverse(flipS);

      // Only the transitions into a beat round (states 5 and 6) mirror the tracks.
      switch (animState) {
        case 5:
        case 6:
          trackA.setMirrored(true);
          trackB.setMirrored(true);
          break;
        default:
          trackA.setMirrored(false);
          trackB.setMirrored(false);
          break;
      }

      int mirrorFlag = 0;

      // Idle phases use the idle sprite. The spin uses a left and right pair chosen by side, and
      // the transition uses the wide sprite.
      switch (phase) {
        case 0:
        case 2:
        case 6:
        case 7:
          activeSprite = idleSprite;
          bandSprite.setFrame(0);
          break;
        case 1:
          // On side 0 the sprite roles swap and the band and secondary sprite are mirrored
          // (transform 2 is TRANS_MIRROR). `mirrorFlag` then mirrors the active sprite too.
          if (side == 1) {
            bandSprite.setTransform(0);
            secondarySprite = leftSprite;
            activeSprite = rightSprite;
            secondarySprite.setTransform(0);
            activeSprite.setTransform(0);
            secondarySprite.setFrameSequence(frameSequence);
            bandSprite.setFrame(2);
          } else if (side == 0) {
            secondarySprite = rightSprite;
            activeSprite = leftSprite;
            secondarySprite.setTransform(0);
            activeSprite.setTransform(0);
            secondarySprite.setTransform(2);
            bandSprite.setTransform(2);
            secondarySprite.setFrameSequence(frameSequence);
            bandSprite.setFrame(2);
            mirrorFlag = 1;
          }
          secondarySprite.setPosition(0x61, 0x8f);
          break;
        case 3:
          bandSprite.setFrame(1);
          activeSprite = wideSprite;
          activeSprite.setTransform(0);
          if (side == 0) {
            bandSprite.setTransform(2);
            mirrorFlag = 1;
          } else {
            bandSprite.setTransform(0);
          }
          break;
        case 4:
          activeSprite = idleSprite;
          bandSprite.setFrame(0);
          break;
        default:
          break;
      }

      // The active sprite sits at the left edge; the spin's secondary sprite was placed at x 97.
      activeSprite.setPosition(0, 0x8f);
      activeSprite.setFrameSequence(frameSequence);
      if (mirrorFlag != 0) activeSprite.setTransform(2);
      else activeSprite.setTransform(0);
      return;
    } catch (IllegalArgumentException e) {
      e.printStackTrace();
    }
  }

  /**
   * Keeps an existing `returnPhase` when already paused, so a second pause does not save 5 as the
   * phase to return to.
   */
  public final void enterPause() {
    if (phase != 5) {
      returnPhase = phase;
      phase = 5;
    }
    // A pending exit request makes the later resume restart from the intro.
    if (MIDletController.getInstance().canvas.exitRequested) {
      MIDletController.getInstance().canvas.clearEvents();
      returnPhase = 0;
      phase = 5;
    }
  }

  /** Called when game resumes from pause. Handles screen transition back. */
  public final void exitPause() {
    phase = returnPhase;
    if (phase == 6 || phase == 1 || phase == 2 || phase == 3) {
      MIDletController.getInstance().canvas.showMenu(2);
    }
    // A pause during loading resumes by reloading the level. The id is read first because
    // `clearState` nulls `levelData`.
    if (phase == 8) {
      int cid = levelData.levelId;
      clearState();
      startLevel(cid);
    }
  }

  /** 每帧更新（输入与动画）。 */
  public final void updateGame(int keys) {
    // Checked before the phase dispatch, so the frame after the last segment goes straight to the
    // end banner.
    if (finished && phase != 6 && phase != 4 && phase != 7) {
      setPhase(6);
    }
    // Sprite animation, the timer and both tracks advance every frame regardless of phase; only
    // the result from `trackB` is kept, to end phase 3.
    nextFrames();
    tickTimer();
    trackA.advance();
    boolean done = trackB.advance();
    switch (phase) {
      case 0:
        tickIntro(keys);
        break;
      case 1:
        updateSpin(keys);
        break;
      case 2:
        updateRound(keys);
        break;
      case 3:
        updateResult(keys, done);
        break;
      case 4:
        updateSummary(keys);
        break;
      case 5:
        break;
      case 6:
        updateEnd();
        break;
      case 7:
        updateMessage(keys);
        return;
      default:
        break;
    }
  }

  /**
   * Loads all six track variants so that `layoutSprites` can switch between them without loading
   * during play.
   */
  private void loadBvgAssets() {
    tStraightTrack = new BvgImage("t_straight.bvg", 4);
    tLcurveTrack = new BvgImage("t_lcurve.bvg", 4);
    tStraightLcurveTrack = new BvgImage("t_straight_lcurve.bvg", 4);
    cStraightTrack = new BvgImage("c_straight.bvg", 4);
    cLcurveTrack = new BvgImage("c_lcurve.bvg", 4);
    cStraightLcurveTrack = new BvgImage("c_straight_lcurve.bvg", 4);
    bannerBg = new BvgImage("banner.bvg", 2);
    endGameBg = new BvgImage("end_game_bg.bvg", 1);
  }

  /**
   * Leaves the intro on any key or after 30 frames, through the end banner, which then starts the
   * first beat round because `savedPhase` is 0.
   */
  private void tickIntro(int keys) {
    frameCount++;
    if (keys != 0 || frameCount > roundLimit) {
      setPhase(6);
    }
  }

  /**
   * Runs the beat round. Once all beats are resolved it waits for the hit flashes to clear, then
   * counts five frames before scoring.
   */
  private void updateRound(int keys) {
    if (finishedRound) {
      if (!perfectFlash && !goodFlash && !okFlash) {
        // `inRound` stays true only if no beat was graded below perfect, so a clean round adds 5
        // to `combo` across the five finishing frames.
        if (inRound)
          combo++;
        blink = !blink;
        frameCount++;
        if (frameCount % 5 == 0) {
          MIDletController.getSoundPlayer().playSfx(4);
          addScore();
          setPhase(3);
        }
      }
    } else {
      updateBeats(keys);
      // Clamps the gauge to 60..360 and maps it to the beat release interval: for example, 80
      // gives 55 (a beat every 10 frames) and above 330 gives 20 (every 4 frames).
      if (gauge > 360) {
        gauge = 360;
      } else if (gauge < 60) {
        gauge = 60;
      }
      if (gauge >= 0) {
        if (gauge <= 130) {
          beatInterval = 55;
        } else if (gauge <= 200) {
          beatInterval = 45;
        } else if (gauge <= 270) {
          beatInterval = 35;
        } else if (gauge <= 330) {
          beatInterval = 25;
        } else {
          beatInterval = 20;
        }
      }
    }
    // Moves the beats from the one just before `nextBeat` up to `visibleBeat`, so a missed beat
    // keeps rising until it leaves the drawn area.
    if (nextBeat >= 0) {
      for (int skip = nextBeat > 0 ? nextBeat - 1 : nextBeat; skip <= visibleBeat; skip++) {
        beatPositions[skip] -= beatStep;
      }
    }
    beatTimer += beatStep;
    // A hit flash lasts 5 frames before all flash flags clear.
    if (perfectFlash || goodFlash || okFlash || missFlash) {
      flashTimer++;
      if (flashTimer > 4) {
        perfectFlash = false;
        goodFlash = false;
        okFlash = false;
        missFlash = false;
        flashTimer = 0;
      }
    }
  }

  /**
   * Runs the spin. The pointer drifts one step per frame unless the side's keys push it back, and
   * each frame grades the pointer's zone and adds `gauge / 20` to the distance.
   */
  private void updateSpin(int keys) {
    advanceScroll();
    if (finishedRound) {
      perfectHit = false;
      goodHit = false;
      okHit = false;
      missHit = false;
      // Each of the five finishing frames adds one: an all-perfect spin gives `hitCount` +5, while
      // a spin that only also touched zone 2 gives `missCount` +5.
      if (gainPendingA) {
        hitCount++;
      } else if (gainPendingB) {
        missCount++;
      }
      blink = !blink;
      frameCount++;
      if (frameCount % 5 == 0) {
        MIDletController.getSoundPlayer().playSfx(4);
        addScore();
        setPhase(3);
      }
    } else {
      int shift;
      // On side 1, holding the keys raises the pointer and releasing lets it fall; side 0 works
      // the other way round.
      if (side == 1) {
        if ((keys & 0x200000) != 0 || (keys & 0x40000) != 0
            || (keys & GameCanvas.RIGHT_PRESSED) != 0) {
          pointer++;
        } else {
          pointer--;
        }
      } else if ((keys & 0x10000) != 0 || (keys & 0x80000) != 0
          || (keys & GameCanvas.LEFT_PRESSED) != 0) {
        pointer--;

      } else {
        pointer++;
      }
      if (pointer > pointerMax) {
        pointer = pointerMax;
      } else if (pointer < 0) {
        pointer = 0;
      }
      // Maps the pointer onto x 30..102; for example, pointer 7 of 10 gives 7 * 72 / 10 + 30 = 80,
      // the start of zone E.
      pointerPos = (pointer * 72 / pointerMax + 0x1e);
      applyResult(judgeZone());
      // A perfect zone (gauge 200) adds 10 per frame, so a threshold of 200 takes 20 frames; a
      // miss (80) adds 4.
      accumulated += gauge / 20;
      // Both tracks shift with the pointer; at the midpoint 117 - 149 = -32, giving an offset of
      // 32.
      if (side == 1) {
        shift = (pointer * 234 / pointerMax) - 149;
      } else {
        shift = ((pointer * 234 / pointerMax) - 234) + 85;
      }
      trackA.offset = -shift;
      trackB.offset = -shift;
      if (accumulated >= threshold) {
        finishedRound = true;
      }
    }
    updateFlash();
  }

  /** Blinks the direction hint during the first two seconds of a spin. */
  private void updateFlash() {
    long currentTimeMillis = System.currentTimeMillis();
    flashTicks++;
    if (currentTimeMillis - flashStart <= 2000) {
      if (flashTicks % 2 == 0) {
        flashOn = !flashOn;
      }
    } else {
      clearFlash();
    }
  }

  private void clearFlash() {
    flashOn = false;
  }

  /**
   * Waits for `trackB` to finish its transition, then starts a beat round for segment value 126 or
   * a spin otherwise.
   */
  private void updateResult(int keys, boolean done) {
    advanceScroll();
    if (done) {
      if (nextSegment == 126) {
        setPhase(2);
      } else {
        setPhase(1);
      }
    }
  }

  /**
   * On any key it changes the canvas state, stores `progress` as the best when below the level
   * goal, and flushes the data.
   */
  private void updateSummary(int keys) {
    frameCount++;
    if (keys == 0)
      return;
    MIDletController.getInstance().canvas.changeState(1, 7, -1);
    int goalValue = GameResources.getGoal(getLevelId());
    if (progress < goalValue) {
      GameResources.saveBestScore(getLevelId(), progress);
    }
    GameResources.flushData();
  }

  /**
   * After the banner animation ends, it goes to the first beat round after the intro, to the
   * record message when `progress` beat `goal`, or else to the summary.
   */
  private void updateEnd() {
    if (bannerBg.advance()) {
      if (savedPhase == 0) {
        setPhase(2);
      } else if (progress < goal) {
        setPhase(7);
      } else {
        setPhase(4);
      }
    }
  }

  /**
   * Leaves the record message on any key or after 20 frames.
   */
  private void updateMessage(int keys) {
    frameCount++;
    if (keys != 0 || frameCount > endLimit) {
      setPhase(4);
    }
  }

  /**
   * Releases a new beat when the timer allows, then resolves `nextBeat`: a beat above y 49 is
   * missed automatically, and a key press grades it when the beat is inside the window and the key
   * matches its target.
   */
  private void updateBeats(int keys) {
    int advance = 0;
    // Releases beats only up to the last index, and re-arms `nextBeat` if it was waiting at -1.
    if (visibleBeat < keyTargets.length - 1 && beatTimer >= beatInterval) {
      visibleBeat++;
      if (nextBeat == -1) {
        nextBeat = visibleBeat;
      }
      beatTimer = 0;
    }
    if (nextBeat >= 0) {
      if (beatPositions[nextBeat] < 49) {
        advance = 1;
        registerHit(4);
      } else {
        if ((keys & 0x10000) != 0 || (keys & 0x40000) != 0 || (keys & 0x80000) != 0
            || (keys & 0x200000) != 0) {
          int hitPos = beatPositions[nextBeat];
          // A press outside 49..90 or with the wrong key is ignored rather than counted as a miss.
          if (hitPos >= 49 && hitPos < 91
              && keyForInput(keys) == keyTargets[nextBeat]) {
            advance = 1;
            int grade = 3;
            // Grades by height: 49..54 perfect (0), 55..60 good (1), 61..90 grade 3.
            if (hitPos < 55) {
              grade = 0;
            } else if (hitPos >= 55 && hitPos < 61) {
              grade = 1;
            } else if (hitPos >= 61) {
              grade = 3;
            }
            // Moving a hit beat to -1 keeps it off screen, since `paintBeats` draws only positions
            // of 37 or more.
            beatPositions[nextBeat] = -1;
            registerHit(grade);
          }
        }
      }
      if (advance != 0) {
        nextBeat++;
        if (nextBeat >= keyTargets.length) {
          finishedRound = true;
        } else if (nextBeat > visibleBeat) {
          // Once every released beat is resolved, -1 makes the next release become the new
          // `nextBeat`.
          nextBeat = -1;
        }
      }
    }
  }

  /**
   * Updates the streak and the flash for a grade and moves the gauge. Only perfect keeps `inRound`
   * true and counts toward `bestCombo`.
   */
  private void registerHit(int grade) {
    int sfx = -1;
    perfectFlash = false;
    goodFlash = false;
    okFlash = false;
    missFlash = false;
    flashTimer = 0;
    int dx;
    int dy;
    if (grade == 0) {
      beatPerfectCount++;
      currentStreak++;
      if (currentStreak > bestCombo) {
        bestCombo = currentStreak;
      }
      dy = 0x3c;
      dx = 0x3c;
      perfectFlash = true;
      sfx = 3;
    } else {
      inRound = false;
      currentStreak = 0;
      if (grade == 4) {
        dx = -60;
        dy = -60;
        missFlash = true;
      } else if (grade == 3) {
        dx = -60;
        dy = -40;
        okFlash = true;
      } else {
        beatGoodCount++;
        dx = -40;
        dy = 40;
        goodFlash = true;
        sfx = 3;
      }
    }
    // Above 330 every grade uses its `dx` change, so even a good hit lowers the gauge by 40; at or
    // below 330 a perfect adds 60 and a good adds 40.
    if (gauge > 330) {
      gauge += dx;
    } else {
      gauge += dy;
    }
    MIDletController.getSoundPlayer().playSfx(sfx);
  }

  /**
   * Grades `pointerPos`: 60..70 gives 0, 50..59 or 71..80 give 1, 40..49 or 81..90 give 2, and
   * anything else gives 3. Shared edges go to the better grade because it is tested first.
   */
  private int judgeZone() {
    int zone = 3;
    int x;
    if ((x = pointerPos) >= zoneC && x <= zoneC + zoneWidth) {
      zone = 0;
    } else if ((x >= zoneD && x <= zoneD + zoneWidth)
        || (x >= zoneB && x <= zoneB + zoneWidth)) {
      zone = 1;
    } else if ((x >= zoneE && x <= zoneE + zoneWidth)
        || (x >= zoneA && x <= zoneA + zoneWidth)) {
      zone = 2;
    }
    return zone;
  }

  /** Applies the zone the pointer is in: sets the hit flags and updates streaks and the gauge. */
  private void applyResult(int result) {
    perfectHit = false;
    goodHit = false;
    okHit = false;
    missHit = false;
    if (result == 3) {
      // A miss clears both pending flags and drops the gauge to 80; zone 2 clears only
      // `gainPendingA`, and zone 1 clears both while still building the streak.
      gainPendingA = false;
      gainPendingB = false;
      streak = 0;
      gauge = 80;
      MIDletController.getSoundPlayer().playSfx(2);
      missHit = true;
    } else if (result == 2) {
      gainPendingA = false;
      streak = 0;
      gauge = 120;
      okHit = true;
    } else if (result == 1) {
      gainPendingA = false;
      gainPendingB = false;
      goodCount++;
      streak++;
      if (streak > bestStreak) {
        bestStreak = streak;
      }
      gauge = 160;
      goodHit = true;
    } else {
      perfectCount++;
      streak++;
      if (streak > bestStreak) {
        bestStreak = streak;
      }
      gauge = 200;
      perfectHit = true;
    }
  }

  /**
   * Maps the first matching key bit, in fixed order, to the lane code stored in `keyTargets`; -1
   * matches no beat.
   */
  private int keyForInput(int keys) {
    int key = -1;
    if ((keys & 0x10000) != 0) {
      key = 1;
    } else if ((keys & 0x40000) != 0) {
      key = 3;
    } else if ((keys & 0x80000) != 0) {
      key = 4;
    } else if ((keys & 0x200000) != 0) {
      key = 6;
    }
    return key;
  }

  /**
   * Layers the background, tracks, scroll strip and HUD, then the sprites and the phase overlay.
   * In phase 6 the sprites are drawn after the banner so that they stay on top of it.
   */
  public final void paintGame(Graphics g) {
    paintBackground(g);
    trackA.draw(g);
    trackB.draw(g);
    paintScroll(g);

    paintHud(g);
    if (phase != 6) {
      paintSprites(g);
    }
    switch (phase) {
      case 0:
        paintIntro(g);
        break;
      case 1:
        paintFeedback(g);
        paintArrow(g);
        break;
      case 2:
        paintFeedback(g);
        paintBeats(g);
        break;
      case 4:
        paintSummary(g);
        break;
      case 6:
        paintEnd(g);
        break;
      case 7:
        paintMessage(g);
        break;
      default:
        break;
    }
    if (phase == 6) {
      paintSprites(g);
    }
  }

  /**
   * Intro overlay: the level name, then the wrapped intro text, both centred on x 66 (anchor 17 is
   * TOP|HCENTER).
   */
  private void paintIntro(Graphics g) {
    endGameBg.draw(g);
    TextScreen.drawText(0, LevelData.getLevelName(getLevelId()), 0x42, 5, 17, g);
    TextScreen.drawLines(
        0, messageLines, 0x42, 0x1f, 0, messageLines.length, 17, g);
  }

  /**
   * The lane band takes the flash colour on even flash frames, so it blinks for the 5-frame flash.
   */
  private void paintBeats(Graphics g) {
    if (perfectFlash && flashTimer % 2 == 0) {
      g.setColor(0x50b400);
    } else if (goodFlash && flashTimer % 2 == 0) {
      g.setColor(0xffb400);
    } else if (okFlash && flashTimer % 2 == 0) {
      g.setColor(0xdd0a0f);
    } else if (missFlash && flashTimer % 2 == 0) {
      g.setColor(0x909090);
    } else {
      g.setColor(0xc4e2fb);
    }
    g.fillRect(0, 0x30, 132, 14);
    // Draws the four 12-pixel key icons at x 18, 45, 72 and 99, matching the lane x positions
    // below.
    GameResources.drawRegion(g, keySheet, 0, 0, 0xc, 0xc, 0, 0x12, 0x31, 20);
    GameResources.drawRegion(g, keySheet, 0xc, 0, 0xc, 0xc, 0, 0x2d, 0x31, 20);
    GameResources.drawRegion(g, keySheet, 0x18, 0, 0xc, 0xc, 0, 0x48, 0x31, 20);
    GameResources.drawRegion(g, keySheet, 0x24, 0, 0xc, 0xc, 0, 0x63, 0x31, 20);
    if (nextBeat >= 0) {
      int height = beatSheet.getHeight();
      int i = beatSheet.getWidth() / 3;
      // Draws the same range of beats that `updateRound` moves, skipping lane 5 and beats above y
      // 37.
      for (int skip = nextBeat > 0 ? nextBeat - 1 : nextBeat; skip <= visibleBeat; skip++) {
        int position = beatPositions[skip];
        int lane;
        if ((lane = keyTargets[skip]) != 5 && position >= 37) {
          int frameX = 20, laneX = 0, k = 0;
          // Picks the sprite frame by height: 0 at or beyond y 103 and at 37..42, 10 at 97..102
          // and 43..48, 20 elsewhere.
          if (position < 103 && (position < 37 || position >= 43)) {
            if ((position >= 97 && position < 103) || (position >= 43 && position < 49)) {
              frameX = 10;
            }
          } else {
            frameX = 0;
          }
          // Lanes 1, 4, 6 and 3 sit at x 19, 46, 73 and 100, each with its own transform index.
          switch (lane) {
            case 1:
              k = 2;
              laneX = 0x13;
              break;
            case 3:
              k = 0;
              laneX = 100;
              break;
            case 4:
              k = 3;
              laneX = 46;
              break;
            case 6:
              k = 1;
              laneX = 73;
              break;
            default:
              break;
          }
          GameResources.drawRegion(g, beatSheet, frameX, 0, i, height, k, laneX, position, 20);
        }
      }
    }
  }

  /**
   * Draws the dial across x 66, the pointer arrow and, while `flashOn`, a circled key hint on the
   * left for side 0 or on the right for side 1.
   */
  private void paintArrow(Graphics g) {    //交互按钮
    // The 18-pixel hint circle sits 6 pixels outside the dial on either side.
    final int leftX = 0x42 - dialImage.getWidth() - 6 - 18;
    final int rightX = 0x42 + dialImage.getWidth() + 6;
    int arcY = 0x3b + dialImage.getHeight() / 2 - 9;
    int textY = arcY + 9 - TextScreen.getLineHeight(0) / 2;

    g.drawImage(dialImage, 0x42 - dialImage.getWidth(), 0x3b, 20);
    GameResources.drawRegion(
        g, dialImage, 0, 0, dialImage.getWidth(), dialImage.getHeight(), 2, 0x42, 0x3b, 20);
    // Anchor 3 (HCENTER|VCENTER) centres the arrow on `pointerPos`.
    g.drawImage(arrowImage, pointerPos, 0x37, 3);
    g.setColor(0x37719b);
    if (flashOn) {
      if (side == 0) {
        g.fillArc(leftX, arcY, 18, 18, 0, 360);
        TextScreen.drawText(
            0, "4", leftX + 9 - TextScreen.getCharWidth(0, '4') / 2, textY, 20, g);
      } else {
        g.fillArc(rightX, arcY, 18, 18, 0, 360);
        TextScreen.drawText(
            0, "6", rightX + 9 - TextScreen.getCharWidth(0, '6') / 2, textY, 20, g);
      }
    }
  }

  /** Results screen: level name, the round's figures and the total score. */
  private void paintSummary(Graphics g) {
    endGameBg.draw(g);
    TextScreen.drawText(0, LevelData.getLevelName(getLevelId()), 0x42, 5, 17, g);

    TextScreen.drawText(0,
        GameResources.texts[GameResources.TXT_RESULT]
            + levelData.getScoreText(getLevelId(), progress),
        66, 20, 17, g);

    TextScreen.drawText(0,
        GameResources.texts[GameResources.TXT_TIME]
            + GameResources.formatNumber(progressSnapshot),
        66, 31, 17, g);

    TextScreen.drawText(0,
        GameResources.texts[GameResources.TXT_GOAL]
            + GameResources.formatNumber(goalSnapshot),
        66, 42, 17, g);

    TextScreen.drawText(0,
        GameResources.texts[GameResources.TXT_SCORE] + scoreValue, 66, 53, 17, g);
  }

  /** Best-score message popup that appears when a new record is set. */
  private void paintMessage(Graphics g) {
    endGameBg.draw(g);
    TextScreen.drawText(0, LevelData.getLevelName(getLevelId()), 0x42, 5, 17, g);
    // The record line shows on even frames only, so it blinks.
    if (frameCount % 2 == 0) {
      TextScreen.drawText(0, GameResources.texts[GameResources.TXT_NEW_RECORD], 0x42, 0x1a, 17, g);
    }
    if (message != null) {
      String[] lines =
          TextScreen.wrapText(0, message + GameResources.texts[GameResources.TXT_RECORD_SUFFIX], 0x7f);
      TextScreen.drawLines(0, lines, 0x42, 0x25, 0, lines.length, 17, g);
    }
  }

  private void paintEnd(Graphics g) {
    bannerBg.draw(g);
  }

  /**
   * Loads the images for the round. The band, idle, left, right and wide sheets are split into
   * equal frames (three for the band, two for the others) to build their sprites.
   */
  private void loadImages() {
    scoreIcon = GameResources.loadImage(12);
    dialImage = GameResources.loadImage(13);
    arrowImage = GameResources.loadImage(14);
    beatSheet = GameResources.loadImage(15);
    keySheet = GameResources.loadImage(16);
    scrollStrip = LevelData.getScrollImage(getLevelId());
    groundStrip = GameResources.loadImage(7);
    logo = GameResources.loadImage(46);
    Image bandImage = GameResources.loadImage(8);
    bandSprite = new Sprite(bandImage, bandImage.getWidth() / 3, bandImage.getHeight());
    bandSprite.setPosition(35, 144);
    bandSprite.setFrameSequence(new int[] {0, 1, 2});
    Image idleImage = GameResources.loadImage(6);
    idleSprite = new Sprite(idleImage, idleImage.getWidth() / 2, idleImage.getHeight());
    Image leftImage = GameResources.loadImage(10);
    leftSprite = new Sprite(leftImage, leftImage.getWidth() / 2, leftImage.getHeight());
    Image rightImage = GameResources.loadImage(11);
    rightSprite = new Sprite(rightImage, rightImage.getWidth() / 2, rightImage.getHeight());
    Image wideImage = GameResources.loadImage(9);
    wideSprite = new Sprite(wideImage, wideImage.getWidth() / 2, wideImage.getHeight());
  }

  /**
   * Draws the strip bottom-aligned at y 133, once with anchor 24 (TOP|RIGHT) and again with anchor
   * 20 (TOP|LEFT) while the offset is under 132.
   */
  private void paintScroll(Graphics g) {
    int stripY = 133 - scrollStrip.getHeight();
    GameResources.drawRegion(g, scrollStrip, 0, 0, scrollStrip.getWidth(), scrollStrip.getHeight(),
        0, scrollOffset, stripY, 24);
    if (scrollOffset < 132) {
      GameResources.drawRegion(g, scrollStrip, 0, 0, scrollStrip.getWidth(),
          scrollStrip.getHeight(), 0, scrollOffset, stripY, 20);
    }
  }

  /**
   * Idle phases draw a mirrored copy of the active sprite at x 97 and a plain copy at x 0. The
   * spin draws its secondary sprite, and the transition shows the two frames swapped by side.
   */
  private void paintSprites(Graphics g) {
    if (phase != 2 && phase != 0 && phase != 4 && phase != 7 && phase != 5 && phase != 6) {
      if (phase == 1) {
        secondarySprite.paint(g);
      } else if (phase == 3) {
        int frameAfter;
        int frameBefore;
        // Side 0 draws frame 0 on the right and frame 1 on the left; side 1 does the opposite.
        if (side == 0) {
          frameAfter = 1;
          frameBefore = 0;
        } else {
          frameAfter = 0;
          frameBefore = 1;
        }
        activeSprite.setFrame(frameBefore);
        activeSprite.setPosition(97, 143);
        activeSprite.paint(g);
        activeSprite.setFrame(frameAfter);
      }
    } else {
      activeSprite.setTransform(2);
      activeSprite.setPosition(97, 143);
      activeSprite.paint(g);
      activeSprite.setTransform(0);
    }
    activeSprite.setPosition(0, 143);
    activeSprite.paint(g);
    int height = groundStrip.getHeight();
    GameResources.drawRegion(g, groundStrip, 0, 0, groundStrip.getWidth(), height, 0, 0, 142, 20);
    GameResources.drawRegion(g, groundStrip, 0, 0, groundStrip.getWidth(), height, 2, 66, 142, 20);
    g.drawImage(logo, 52, 148, 20);
    bandSprite.setPosition(35, 144);
    bandSprite.paint(g);
  }

  /**
   * Sky over y 0..132, ground from y 133 to 175.
   */
  private void paintBackground(Graphics g) {
    g.setColor(0x8bceff);
    g.fillRect(0, 0, 132, 133);
    g.setColor(0x778735);
    g.fillRect(0, 133, 132, 43);
  }

  /**
   * Wraps the scroll in both directions: with width 132, offset 130 at speed 3 becomes 133 % 132 =
   * 1, and offset 1 at speed -3 becomes -2 + 132 = 130.
   */
  private void advanceScroll() {
    scrollOffset += scrollSpeed;
    if (scrollOffset > 0) {
      scrollOffset %= scrollStrip.getWidth();
    } else {
      scrollOffset += scrollStrip.getWidth();
    }
  }

  /**
   * The secondary sprite is animated only in the spin, the only phase that draws it.
   */
  private void nextFrames() {
    activeSprite.nextFrame();
    if (phase == 1) {
      secondarySprite.nextFrame();
    }
  }

  /** Draws the top HUD bar with the gauge and the timer. */
  private void paintHud(Graphics g) {
    g.setColor(0x162c3d);
    g.fillRect(0, 0, 132, 19);
    g.setColor(0x488bbd);
    g.fillRect(0, 0, 132, 18);
    g.setColor(0x162c3d);
    g.fillRect(2, 2, 128, 14);
    // Scales the gauge onto a 54-pixel bar: 360 fills it and 80 gives 80 * 54 / 360 = 12.
    int barWidth = gauge * 54 / 360;
    g.setColor(0xffebbf);
    g.fillRect(0x4b, 3, barWidth, 1);
    g.setColor(0xfebb30);
    g.fillRect(0x4b, 4, barWidth, 2);
    g.setColor(0xd89201);
    g.fillRect(0x4b, 6, barWidth, 1);
    g.setColor(0x162c3d);
    g.fillArc(0x2c, 0, 40, 40, 0, 360);
    g.setColor(0x8bceff);
    g.fillArc(0x2b, 1, 42, 40, 0, 360);
    g.setColor(0xe2e2e2);
    g.fillRect(0xe, 4, 1, 2);
    g.fillRect(0x1b, 4, 1, 2);
    g.fillRect(0x1d, 4, 1, 2);
    g.drawImage(headerIcon, 0x34, 4, 20);
    g.drawImage(scoreIcon, 0x6a, 8, 20);
    String prefix = "";
    // Pads the gauge to three digits (80 becomes "080") and the timer fields to two.
    if (gauge <= 9) {
      prefix = "00";
    } else if (gauge <= 99) {
      prefix = "0";
    }
    TextScreen.drawText(3, prefix + gauge, 0x69, 8, 24, g);
    prefix = "";
    if (minutes <= 9) {
      prefix = "0";
    }
    TextScreen.drawText(2, prefix + minutes, 4, 5, 20, g);
    prefix = "";
    if (seconds <= 9) {
      prefix = "0";
    }
    TextScreen.drawText(2, prefix + seconds, 0x11, 5, 20, g);
    prefix = "";
    if (centis <= 9) {
      prefix = "0";
    }
    TextScreen.drawText(2, prefix + centis, 0x1f, 5, 20, g);
  }

  /**
   * Picks one label by priority: a beat grade-3 flash or a spin miss gives the bad label, then
   * good, then perfect, then a beat miss, then a spin zone 2.
   */
  private void paintFeedback(Graphics g) {
    String label = null;
    int labelColor = 0;
    if (okFlash || missHit) {
      label = GameResources.texts[GameResources.TXT_BAD];
      labelColor = 0xdd0a0f;
    } else if (goodFlash || goodHit) {
      label = GameResources.texts[GameResources.TXT_GOOD];
      labelColor = 0xffb400;
    } else if (perfectFlash || perfectHit) {
      label = GameResources.texts[GameResources.TXT_PERFECT];
      labelColor = 0x50b400;
    } else if (missFlash) {
      labelColor = 0x909090;
      label = GameResources.texts[GameResources.TXT_MISS];
    } else if (okHit) {
      labelColor = 0xf19806;
      label = GameResources.texts[GameResources.TXT_OK];
    }
    if (null != label) {
      g.setColor(labelColor);
      // Draws a box 6 pixels wider than the label, ending at y 48 just above the beat band.
      g.fillRect(
          0x42 - (TextScreen.getTextWidth(0, label) + 6) / 2,
          0x30 - (TextScreen.getLineHeight(0) + 2),
          TextScreen.getTextWidth(0, label) + 6,
          TextScreen.getLineHeight(0) + 2);
      TextScreen.drawText(0, label, 0x42, 0x30 - TextScreen.getLineHeight(0) - 1, 17, g);
    }
  }

  /**
   * Counts time during play phases 1–3 and, after play, during the end banner; the intro, summary
   * and record message do not count.
   */
  private void tickTimer() {
    if ((!finished && phase != 0 && phase != 6) || (phase == 6 && savedPhase != 0)) {
      // Adds 9 per frame while below 99, so the field goes 0, 9, ..., 99 over 12 frames and then
      // wraps to 0 with `seconds` +1; `progress` gains 99 per second shown.
      if (centis < 99) {
        if (centis > 99) {
          centis += centis % 99;
          progress += centis % 99;
        } else {
          centis += 9;
          progress += 9;
        }
      } else {
        centis = 0;
        if (seconds < 59) {
          seconds++;
        } else {
          seconds = 0;
          minutes++;
        }
      }
    }
  }

  /** Sets the scroll speed, reversed when facing side 1. */
  private void setScrollSpeed(int speed) {
    if (side == 1) {
      speed = -speed;
    }
    scrollSpeed = speed;
  }
}
