/*
 * Runs a MIDP game canvas. The constructor starts a background thread, and that thread runs a loop
 * of about 100 ms per frame. Each frame handles input bits, steps a loading transition, acts on
 * the integer `state` (splash, brand logos, menus, demo screen, gameplay) and then repaints
 * synchronously. `paint` switches on the same `state` values to draw each screen. Menus report
 * choices back through `onPositionChanged`, which swaps `currentMenu` and `state`. Static helpers
 * cover record-store saves, localized string tables, word wrapping, pak-archive resource loading
 * and MIDI playback. Most state is static, so only one instance can work at a time.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * Most members are static and reached through `instance`, so the most recently built `Game` is the
 * one that `repaintScreen` and `loadStrings` act on.
 */
public final class Game extends Display implements Runnable, CommandListener, PositionListener {
   private static Menu optionsMenu;
   private static String pendingUrl;
   private boolean pendingPause;
   /**
    * When set, the next loop pass clears all input and, unless `state` is 4 or 11, a transition is
    * running or no strings are loaded, saves `state` in `savedState` and switches to state 4.
    */
   public static boolean keyPending;
   public static boolean running;
   public static boolean frozen;
   /**
    * Slot of the last looping sound passed to `playSound`, kept even while music is off; -1 means
    * none. `isSoundFinished` restarts it.
    */
   public static int currentSound = -1;
   private static boolean vibrateOn = false;
   public static boolean musicOn = true;
   private GameContext scene;
   private static javax.microedition.lcdui.Display display;
   public static Main midlet;
   private static Game instance;
   private static Random random = new Random();
   public static int frameCount;
   private int lastTickMs;
   public static FrameImage[] hudSprites;
   /**
    * Screen selector read by both `run` and `paint`; it is -1 until `run` sets 0, and `initGame`
    * runs on the first pass in state 0.
    */
   public static int state = -1;
   private static int savedState;
   public static int showFps;
   /**
    * Fade overlay phase: -1 means no overlay, 0 means progress climbs toward 800, and any other
    * value means progress falls to 0 and then resets the stage to -1.
    */
   public static int splashStage = -1;
   /**
    * Fade progress in milliseconds of frame time, kept between 0 and 800 by `advanceSplash`.
    */
   public static int splashProgress = 0;
   private Image splashImage = null;
   private static boolean showingLogo = true;
   public static int bottomY;
   private static boolean paused;
   public static boolean skipIntro;
   private static boolean wideScreen;
   private static boolean firstPaint = true;
   private static long lastFrameMs;
   /**
    * Last accepted frame interval; a gap longer than one second is replaced by this value instead
    * of being stored.
    */
   private static long frameDelta;
   /**
    * Read from an app property in `initGame`; 0 (also the value when parsing fails) turns off the
    * stall check in `run`.
    */
   private static long idleThresholdMs;
   private String fpsText;
   private long lastFrameTime = 0L;
   /**
    * Gameplay frames counted while the scene is in phase 0 and an ad state is set; it is compared
    * against `demoLimit`.
    */
   private static int demoTicks;
   /**
    * Frame budget from the demo-time property: seconds times 1000 divided by 60, or 500 when the
    * property is absent or unreadable.
    */
   private static int demoLimit;
   public static boolean adPending;
   private static int brandIndex;
   private static FrameImage brandSprite;
   private boolean brandShowing = false;
   private static int scrollX;
   private static int scrollWidth;
   private FrameImage splashSprite;
   private Menu langMenu;
   private String[] langNames;
   public static boolean softKeysSwapped;
   /**
    * True while the loading screen with progress bar replaces normal drawing and updating.
    */
   private static boolean transitioning;
   /**
    * Set when a transition has finished but loading tips are on screen; the loop then waits for
    * key bit 16 before ending it.
    */
   private static boolean transitionReady;
   private static int transitionWidth;
   /**
    * Bar position and target are percentages held in 10-bit fixed point, so 100 percent is 100 <<
    * 10 = 102400.
    */
   private static int transitionPos;
   private static int transitionTarget;
   /**
    * Fixed-point amount added to `transitionPos` on each `stepTransition` call; 1024 is one
    * percent.
    */
   private static int transitionStep;
   private static String[] loadingTips;
   public static Menu currentMenu;
   private static Menu mainMenu;
   private static Menu soundMenu;
   private static Menu vibrateMenu;
   private static Menu settingsMenu;
   public static Menu pauseMenu;
   private static Menu quitMenu;
   private static Menu aboutMenu;
   private static Menu levelSelect;
   private static Menu levelDetail;
   private static Menu resumeConfirm;
   public static Menu upsellMenu;
   private static int selectedLevel;
   private static int menuY;
   private static int menuTop;
   private static boolean showingDialog;
   private static String upsellUrl;
   private static int upsellMode;
   public static boolean showGman;
   public static FrameImage gmanSprite;
   public static boolean specialItemFocused;
   public static boolean longTextAllowed;
   public static boolean resumeDone;
   static boolean aboutShown = false;
   static boolean mboxShown = false;
   private static int launchCount;
   /**
    * Three save-slot summaries in the byte format that `buildLevelLabels` reads; a zero-length
    * array marks an empty slot.
    */
   private static byte[][] levelData;
   public static String[] langStrings;
   /**
    * Bits of keys currently held down, set by `keyPressed` and cleared by `keyReleased` or
    * `releaseKey`.
    */
   public static int pressedKeys;
   /**
    * Bits pressed but not yet consumed; `consumeKey` and `consumeFire` clear every bit at once on
    * a match.
    */
   public static int pendingKeys;
   /**
    * Mapped bit of the last key pressed, used for auto-repeat while it stays down.
    */
   private static int heldKey;
   private static int holdTime;
   /**
    * Delay before the held key is re-added to `pendingKeys`: 500 ms after a press, then 100 ms for
    * each repeat.
    */
   private static int holdThreshold;
   public static int lastKeyCode;
   private static int savedClipX;
   private static int savedClipY;
   private static int savedClipW;
   private static int savedClipH;
   private static boolean soundReady = false;
   public static boolean soundMuted = false;
   private static Player menuMusic = null;
   private static int demoMode;
   private static String demoUrl;
   private static FrameImage demoSprite;
   private static Menu demoMenu;
   private static int demoLevel;
   private static Player[] players;
   private static Player currentPlayer;
   /**
    * Pak entry id of each sound row; `soundLoops` gives the same row's loop flag.
    */
   private static int[] soundResIds = new int[]{5, 0, 0, 0, 3, 4};
   private static boolean[] soundLoops = new boolean[]{true, true, true, true, true, false};
   /**
    * Maps a public sound index to a row of `soundResIds`; a value of 6 or more (past the six rows)
    * means the index has no sound. For example, index 5 maps to 6 and so is missing, while index
    * 10 maps to row 5, entry 4, played once.
    */
   private static int[] soundSlots = new int[]{0, 1, 2, 3, 4, 6, 7, 8, 9, 10, 5};
   /**
    * Volume level from 1 to 10; `setVolume` converts it to a percentage for the player.
    */
   private static int volume = 5;
   private static DataInputStream pakStream;
   private static int[] pakIds;
   private static byte[][] pakData;
   /**
    * Number of the pak file now cached in `pakIds` and `pakData`, or -1 when none is loaded.
    */
   private static int pakIndex = -1;

   public Game(Main midlet) {
      try {
         // Swaps the dimensions so `screenWidth` is always the shorter side and the game lays out
         // in portrait.
         if (screenWidth > screenHeight) {
            int t = screenWidth;
            screenWidth = screenHeight;
            screenHeight = t;
         }

         // The play area starts as the full height; the code bounds menus and gameplay by
         // `bottomY` instead of `screenHeight`.
         bottomY = screenHeight;
      } catch (Exception e) {
         e.printStackTrace();
      }

      Game.midlet = midlet;
      instance = this;
      display = javax.microedition.lcdui.Display.getDisplay(midlet);
      display.setCurrent(this);
      this.setFullScreenMode(true);
      // The thread is started last so `instance` and `display` are set before `run` calls
      // `repaintScreen` or loads strings through `instance`.
      Thread thread = new Thread(this);
      thread.start();
   }

   public final void showNotify() {
      setMode(1);
      // While paused, the pause screen is only repainted; the normal show handling waits until
      // `keyPressed` clears `paused`.
      if (paused) {
         this.repaint();
      } else {
         super.showNotify();
      }
   }

   /**
    * Main loop. It shows the logo for three seconds, then updates and repaints about every 100 ms
    * until `running` turns false, and finally shuts the MIDlet down.
    */
   public final void run() {
      // `paint` draws the logo screen while `showingLogo` is true; the sleep keeps it up for three
      // seconds.
      if (showingLogo) {
         this.repaint();

         try {
            Thread.sleep(3000L);
         } catch (InterruptedException ex) {
            ex.printStackTrace();
         }

         showingLogo = false;
         this.splashImage = null;
      }

      // Strings load before the loop starts, so `getLocalizedText` rarely needs to load them
      // lazily.
      loadStrings("/lang.dat");
      running = true;
      state = 0;
      lastFrameMs = System.currentTimeMillis();
      frameDelta = 1000L;

      while (running) {
         long frameStart = System.currentTimeMillis();
         long elapsed = frameStart - lastFrameMs;
         lastFrameMs = frameStart;
         // `dt` is measured from `lastFrameTime`, which is 0 before the first frame, so the first
         // reading is very large and gets clamped below.
         int dt = (int)(frameStart - this.lastFrameTime);
         if (showFps == 1) {
            // Builds an FPS string with two decimals: for dt = 105, 1000 / 105 = 9 and (1000 %
            // 105) * 100 / 105 = 52, giving "9.52"; a value under 10 gets an extra ".0".
            int hundredths = ((1000 % dt) * 100) / dt;
            this.fpsText = (1000 / dt) + (hundredths < 10 ? ".0" : ".") + hundredths;
         }

         // Game logic always advances by 100 to 120 ms per frame whatever the real interval, so a
         // fast device does not speed the game up and a long stall does not jump it ahead.
         if (dt > 120) {
            dt = 120;
         } else if (dt < 100) {
            dt = 100;
         }

         this.lastFrameTime = frameStart;
         // A real gap longer than the idle threshold is treated as the app having been suspended,
         // and `hideNotify` pauses it.
         if (idleThresholdMs > 0L && elapsed > idleThresholdMs) {
            this.hideNotify();
         }

         if (elapsed > 1000L) {
            elapsed = frameDelta;
         }

         frameDelta = elapsed;

         try {
            if (keyPending) {
               keyPending = false;
               if (state != 11) {
                  clearKeys();
                  if (state != 4 && !transitioning && langStrings != null) {
                     savedState = state;
                     state = 4;
                  }
               }
            }

            if (!frozen) {
               try {
                  if (adPending) {
                     new Interstitial(screenWidth, screenHeight, this, midlet);
                  }

                  if (transitioning) {
                     // After loading has finished with tips on screen, key bit 16 ends the
                     // transition; until then each frame moves the bar on by one step.
                     if (transitionReady && consumeFire()) {
                        transitioning = false;
                        loadingTips = null;
                     } else {
                        stepTransition();
                     }
                  } else {
                     if (this.pendingPause) {
                        if (splashStage != -1) {
                           setValue(6, splashStage);
                           setValue(5, splashStage);
                        }

                        // Calls `setMode(2)` once per frame, and keeps retrying on later frames
                        // for as long as it returns 0.
                        this.pendingPause = setMode(2) == 0;
                     }

                     // Auto-repeat: with `dt` of at least 100 ms, a key held for 500 ms fires once
                     // more, and after that it fires on every frame while `holdThreshold` is 100.
                     if (heldKey != 0) {
                        holdTime += dt;
                        if (holdTime >= holdThreshold) {
                           pendingKeys |= heldKey;
                           holdTime -= holdThreshold;
                           holdThreshold = 100;
                        }
                     }

                     switch (state) {
                        // State 0 runs `initGame` once, which moves to another state, and then
                        // falls through to the shared `break`.
                        case 0:
                           this.initGame();
                        case 1:
                        case 3:
                        case 6:
                        case 7:
                        case 8:
                        case 9:
                        case 11:
                        case 12:
                        case 13:
                        default:
                           break;
                        case 2:
                           // Key bit 16 on the splash screen cancels the fade and opens the main
                           // menu.
                           if (consumeFire()) {
                              splashStage = -1;
                              showMenu(mainMenu);
                           }

                           advanceSplash(dt);
                           break;
                        case 4:
                           // The state-4 screen waits for key bit 16, then restores the saved
                           // state and starts a fresh `GameTickThread`.
                           if (consumeKey(16, true)) {
                              state = savedState;
                              clearKeys();
                              skipIntro = false;
                              (new GameTickThread(this)).start();
                           }
                           break;
                        case 5:
                           this.updateBrandSequence();
                           advanceSplash(dt);
                           break;
                        case 10:
                           currentMenu.update(dt);
                           break;
                        case 30:
                           updateDemoMenu(dt);
                           break;
                        case 40:
                           this.scene = null;
                           // Demo mode 4 is chosen when the pause menu was on screen and 3
                           // otherwise; without a demo level the menu is shown directly.
                           int demoKey = currentMenu == pauseMenu ? 4 : 3;
                           if (hasDemoLevel()) {
                              setDemoMode(demoKey);
                           } else {
                              state = 10;
                           }
                           break;
                        case 100:
                           this.scene.tick(dt);
                           advanceSplash(dt);
                           // During phase 0 with an ad state set, each frame adds to `demoTicks`;
                           // once the count passes `demoLimit`, an interstitial is queued and the
                           // game returns to the menu.
                           if (this.scene.phase == 0 && Interstitial.adState != 0 && demoTicks++ > demoLimit) {
                              adPending = true;
                              this.resetToMenu();
                           }
                     }
                  }

                  // The counter drives the blink patterns in `paint`; an exception thrown earlier
                  // in the frame skips it, but the frame still repaints.
                  ++frameCount;
               } catch (Exception e) {
               }

               repaintScreen();
            }

            // Pads each frame to about 100 ms: 30 ms of work gives a 70 ms sleep, and 90 ms or
            // more of work still yields 10 ms to other threads.
            long s = System.currentTimeMillis() - frameStart;
            if (s < 90L) {
               Thread.sleep(100L - s);
            } else {
               Thread.sleep(10L);
            }
         } catch (Exception e) {
         }
      }

      // Runs after `running` turns false, from a menu choice, a demo key or `stopRunning`.
      setMode(1);
      midlet.destroyApp(true);
      midlet.notifyDestroyed();
   }

   /**
    * Draws the current screen: the first call only toggles full-screen mode; later calls draw, in
    * order of priority, the logo, a landscape warning, the pause text, the loading transition, or
    * the screen for `state`.
    */
   public final void paint(Graphics g) {
      if (firstPaint) {
         // Leaving full-screen mode for half a second and then re-entering it forces the canvas to
         // resize before real drawing starts.
         this.setFullScreenMode(false);

         try {
            Thread.sleep(500L);
         } catch (Exception e) {
         }

         this.setFullScreenMode(true);
         firstPaint = false;
         this.repaint();
      } else if (showingLogo) {
         g.setColor(0);
         g.fillRect(0, 0, screenWidth, screenHeight);
         g.setColor(0xffffff);
         g.drawString(getLocalizedText(263, false), screenWidth / 2, screenHeight / 2, 17);

         try {
            this.splashImage = Image.createImage("/carrier.png");
            if (this.splashImage != null) {
               g.setColor(0xffffff);
               g.fillRect(0, 0, screenWidth, screenHeight);
               g.drawImage(this.splashImage, screenWidth >> 1, screenHeight >> 1, 3);
            }
         } catch (Exception e) {
         }
      } else if (this.getWidth() > this.getHeight()) {
         g.setColor(0);
         g.setClip(0, 0, 800, 800);
         g.fillRect(0, 0, 800, 800);
         g.setColor(0xff0000);
         g.drawString(getLocalizedText(263, false), this.getWidth() / 2, this.getHeight() / 2, 17);
         wideScreen = true;
         this.hideNotify();
      } else {
         if (wideScreen) {
            wideScreen = false;
         }

         if (paused) {
            int oldColor = g.getColor();
            fillBackground(g, 0);
            GameFont.drawText(0, g, getLocalizedText(33, false), screenWidth >> 1, bottomY - GameFont.lineHeights[0] >> 1, 17);
            g.setColor(oldColor);
         } else if (transitioning) {
            // Resetting `lastFrameMs` here keeps time spent loading from counting as a frame gap,
            // which would otherwise trip the idle pause in `run`.
            lastFrameMs = System.currentTimeMillis();
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            // With no strings loaded yet, a plain "..." is shown and input is dropped.
            if (langStrings == null) {
               clearKeys();
               g.setColor(0xffffff);
               GameFont.drawText(0, g, "...", screenWidth >> 1, bottomY - GameFont.lineHeights[0] >> 1, 17);
            } else {
               int tipY = screenHeight - (GameFont.lineHeights[3] << 1);
               int barY = screenHeight - GameFont.lineHeights[0];
               if (screenHeight <= 128) {
                  tipY = screenHeight - 6;
                  barY = screenHeight - 4;
               }

               if (loadingTips != null && transitionReady) {
                  // Bit 4 of `frameCount` blinks the prompt: shown for 4 frames out of every 8.
                  if ((frameCount & 4) != 0) {
                     GameFont.drawText(0, g, getLocalizedText(265, false), screenWidth / 2, tipY, 33);
                  }
               } else {
                  GameFont.drawText(0, g, getLocalizedText(32, false), screenWidth / 2, tipY, 33);
                  // Bar x comes from the fixed-point percentage: with `screenWidth` 240, width 60
                  // and pos 51200 (50 percent), 51200 * 300 / 100 = 153600, >> 10 gives 150, and
                  // subtracting 30 gives 120; so the bar sweeps from just off the left edge to
                  // past the right edge.
                  drawGradientBar(g, 0xffffff, 0, (transitionPos * (screenWidth + transitionWidth) / 100 >> 10) - transitionWidth / 2, barY, transitionWidth, 2);
               }

               if (loadingTips != null) {
                  int textY = GameFont.lineHeights[3];
                  if (bottomY <= 128) {
                     textY = 1;
                  }

                  for (int i = 0; i < loadingTips.length; ++i) {
                     GameFont.drawText(3, g, loadingTips[i], screenWidth / 2, textY, 17);
                     textY += GameFont.lineHeights[3] + 7;
                  }
               }
            }
         } else {
            try {
               switch (state) {
                  case 2:
                     fillBackground(g, 0x573769);
                     // The highlight band moves 10 px per paint and, after passing the right edge,
                     // restarts two screen widths off the left edge, which leaves a pause between
                     // sweeps.
                     drawGradientBar(g, 0xffffff, 0x573769, scrollX, 0, scrollWidth, screenHeight / 3);
                     scrollX += 10;
                     if (scrollX >= screenWidth) {
                        scrollX = -screenWidth << 1;
                     }

                     this.splashSprite.draw(g, screenWidth >> 1, screenHeight >> 1, 3);
                     if (hasDemoLevel()) {
                        GameFont.drawText(0, g, langStrings[222], screenWidth >> 1, bottomY - GameFont.lineHeights[0] >> 1, 17);
                     }

                     // Bits 4 and 8 of `frameCount` hide the prompt for 4 frames out of every 16.
                     if ((frameCount & 12) != 0) {
                        GameFont.drawText(0, g, langStrings[265], screenWidth >> 1, screenHeight - 15, 33);
                     }

                     drawSplashFade(g);
                     break;
                  case 3:
                  case 40:
                     fillBackground(g, 0);
                     GameFont.drawText(0, g, langStrings == null ? "..." : langStrings[32], screenWidth >> 1, bottomY - GameFont.lineHeights[0] >> 1, 17);
                     break;
                  case 4:
                     fillBackground(g, 0);
                     GameFont.drawText(0, g, langStrings[33], screenWidth >> 1, bottomY - GameFont.lineHeights[0] >> 1, 17);
                     break;
                  case 5:
                     fillBackground(g, 0);
                     if (brandSprite != null) {
                        brandSprite.draw(g, screenWidth - brandSprite.width >> 1, screenHeight - brandSprite.height >> 1);
                     }

                     drawSplashFade(g);
                     break;
                  case 10:
                     g.setClip(0, 0, screenWidth, bottomY);
                     if (this.scene != null) {
                        this.scene.paint(g);
                        drawSplashFade(g);
                     } else if (this.splashSprite != null) {
                        fillBackground(g, 0x573769);
                        this.splashSprite.draw(g, screenWidth >> 1, bottomY >> 1, 3);
                     } else {
                        fillBackground(g, 0);
                     }

                     // A dialog is drawn over the menu it belongs to, so that menu (its back menu,
                     // or else its confirm menu) is painted first.
                     if (showingDialog) {
                        if (currentMenu.backMenu != null) {
                           currentMenu.backMenu.paint(g, 0, 0);
                        } else if (currentMenu.confirmMenu != null) {
                           currentMenu.confirmMenu.paint(g, 0, 0);
                        }
                     }

                     currentMenu.paint(g, 0, 0);
                     break;
                  case 30:
                     fillBackground(g, 0);
                     demoMenu.paint(g, 0, 0);
                     int hudY = bottomY - GameFont.lineHeights[3] - 1;
                     int leftAnchor;
                     int rightAnchor;
                     int leftText;
                     int rightText;
                     // Anchors are `Graphics` flags: 20 is LEFT|TOP and 24 is RIGHT|TOP; swapped
                     // soft keys mirror both labels to the other edges.
                     if (softKeysSwapped) {
                        leftAnchor = 24;
                        rightAnchor = 20;
                        leftText = screenWidth - 1;
                        rightText = 1;
                     } else {
                        leftAnchor = 20;
                        rightAnchor = 24;
                        leftText = 1;
                        rightText = screenWidth - 1;
                     }

                     if (demoMode == 2) {
                        GameFont.drawText(3, g, getLocalizedText(276, false), leftText, hudY, leftAnchor);
                        GameFont.drawText(3, g, getLocalizedText(277, false), rightText, hudY, rightAnchor);
                     } else if (demoMode == 3 || demoMode == 4) {
                        // The left label for opening the demo link is shown only when the demo
                        // level is 2 and a link was configured.
                        if (demoLevel == 2 && demoUrl != null) {
                           GameFont.drawText(3, g, getLocalizedText(278, false), leftText, hudY, leftAnchor);
                        }

                        GameFont.drawText(3, g, getLocalizedText(275, false), rightText, hudY, rightAnchor);
                     }
                     break;
                  case 100:
                     g.setClip(0, 0, screenWidth, bottomY);
                     this.scene.paint(g);
                     drawSplashFade(g);
               }
            } catch (Exception e) {
            }

            // Drawn last so the FPS text is not covered by the screen; the anchor 36 is
            // LEFT|BOTTOM, placed just above the soft-key icons.
            if (showFps == 1) {
               g.setColor(0xffffff);
               g.drawString(String.valueOf(this.fpsText), 0, bottomY - hudSprites[0].height, 36);
            }
         }
      }
   }

   /**
    * Moves fade progress by `dt`: stage 0 climbs and stops at 800; any other stage falls, and at 0
    * it resets the stage to -1 so the overlay stops drawing.
    */
   private static void advanceSplash(int dt) {
      if (splashStage != -1) {
         if (splashStage == 0) {
            splashProgress += dt;
            if (splashProgress > 800) {
               splashProgress = 800;
            }
         } else {
            splashProgress -= dt;
            if (splashProgress <= 0) {
               splashProgress = 0;
               splashStage = -1;
            }
         }
      }
   }

   /**
    * Draws the fade overlay as a black ARGB fill whose alpha byte is blended from 0 to 255 by
    * progress out of 800.
    */
   private static void drawSplashFade(Graphics g) {
      if (splashStage != -1) {
         int alpha = GameContext.blendColor(0, 255, splashProgress, 800) << 24;
         fillRectColor(g, alpha, 0, 0, screenWidth, screenHeight);
      }
   }

   /**
    * One-time startup run from state 0: it cuts the HUD sprite sheet, reads app properties, loads
    * saved settings and slots, and then shows either the language chooser or the music question.
    */
   private void initGame() {
      GameFont.initMetrics();
      setTransition(true);

      try {
         FrameImage hudSheet = new FrameImage(readPakEntry(65549));
         // The sheet is one row of five equal cells; for a 100 px wide sheet each cell is 20 px
         // and the loop makes five sprites.
         int cellWidth = hudSheet.width / 5;
         int cellHeight = hudSheet.height;
         int columns = hudSheet.width / cellWidth;
         int rows = hudSheet.height / cellHeight;
         FrameImage[] sprites = new FrameImage[columns * rows];
         int index = 0;

         for (int row = 0; row < rows; ++row) {
            for (int col = 0; col < columns; ++col) {
               sprites[index++] = new FrameImage(hudSheet, col * cellWidth, row * cellHeight, cellWidth, cellHeight);
            }
         }

         hudSprites = sprites;
      } catch (Exception e) {
      }

      try {
         Menu.loadResources();
      } catch (Exception e) {
      }

      setMode(0);
      setValue(5, 0);
      // A soft-key position property of exactly "1" swaps the left and right soft-key labels.
      String swap = getAppProperty("ms-skPos");
      if (swap != null) {
         softKeysSwapped = swap.equals("1");
      }

      String idleProp = getAppProperty("Glu-Idle-Threshold");

      try {
         idleThresholdMs = Integer.parseInt(idleProp);
      } catch (Exception e) {
         idleThresholdMs = 0L;
      }

      String demoTime = getAppProperty("DANGLE_DEMO_TIME");

      try {
         // Seconds become a frame budget: 30 gives 30 * 1000 / 60 = 500.
         demoLimit = (Integer.parseInt(demoTime) * 1000) / 60;
      } catch (Exception e) {
         demoLimit = 500;
      }

      String cheats = getAppProperty("Glu-Cheats-Enable");
      if (cheats != null) {
         GameContext.cheatsEnabled = cheats.equals("true");
      }

      // Mode 1 only reads the demo level and demo link properties; it does not change `state`.
      setDemoMode(1);
      // All three slots start empty so that a missing or short store still leaves valid arrays for
      // `buildLevelLabels`.
      levelData = new byte[3][0];
      this.loadRecord(0);
      this.loadRecord(1);
      // The count is raised in memory only; it reaches the store the next time slot 0 is saved.
      ++launchCount;
      String multiLang = getAppProperty("ms-multiLang");
      if (multiLang != null) {
         // A value of "1" reads multi.dat: an int count, then that many menu labels, then that
         // many language file names. Any other value is used directly as a language file name.
         if (multiLang.equals("1")) {
            try {
               byte[] data = readResource("multi.dat", false);
               ByteArrayInputStream bais = new ByteArrayInputStream(data);
               DataInputStream dis = new DataInputStream(bais);
               int count = dis.readInt();
               String[] labels = new String[count];
               this.langNames = new String[count];

               int i;
               for (i = 0; i < count; ++i) {
                  labels[i] = dis.readUTF();
               }

               for (i = 0; i < count; ++i) {
                  this.langNames[i] = dis.readUTF();
               }

               // The chosen entry's index picks the file name in `langNames` when
               // `onPositionChanged` handles `langMenu`.
               this.langMenu = Menu.createTitleMenu(null, labels, screenWidth, bottomY, 0, true);
               this.langMenu.listener = this;
               showMenu(this.langMenu);
               bais.close();
               dis.close();
               System.gc();
            } catch (Exception e) {
            }
         } else {
            this.loadLanguage(multiLang);
            showMenu(settingsMenu);
         }
      } else {
         this.loadLanguage("lang.dat");
         showMenu(settingsMenu);
      }

      // In the language-menu path, `loadLanguage` starts another transition later and
      // `onPositionChanged` ends it after the choice.
      setTransition(false);
   }

   /**
    * Builds a new scene for gameplay, or for loading a saved slot when `fresh` is false. With a
    * demo level, the demo intro screen (mode 2) comes first and gameplay starts from there.
    */
   private void startGameplay(boolean fresh) {
      setTransition(true);
      setMode(1);
      this.splashSprite = null;
      this.scene = new GameContext(this, fresh);
      if (hasDemoLevel()) {
         setDemoMode(2);
      } else {
         state = 100;
      }

      setTransition(false);
   }

   /**
    * Tears down the scene and returns to the main menu behind a loading bar. Setting state 40 last
    * makes the next loop pass choose between the demo screen and the menu.
    */
   public final void resetToMenu() {
      setTransition(true);
      // Jumps the bar to 50 percent with steps of 10240, which is 10 percent per step in fixed
      // point.
      setTransitionStep(50, 10240);
      GameContext.reset();
      this.scene = null;
      pauseMenu = null;
      this.loadSplashSprite();
      setTransitionTarget(100);
      setValue(5, 0);
      setValue(3, 0);
      showMenu(mainMenu);
      state = 40;
      setTransition(false);
      clearKeys();
   }

   /**
    * Starts the brand-logo screen; progress at 800 in stage 0 makes the first
    * `updateBrandSequence` call load brand0.png at once.
    */
   private void startBrandSequence() {
      brandIndex = 0;
      clearKeys();
      state = 5;
      this.brandShowing = true;
      splashStage = 0;
      splashProgress = 800;
      this.updateBrandSequence();
   }

   /**
    * Drives the brand logos: when a fade in stage 0 completes, the next brandN.png is loaded and
    * the overlay clears. Two seconds after each load, the overlay fades back in. A missing image,
    * a load error or key bit 64 switches to the splash screen (state 2).
    */
   private void updateBrandSequence() {
      boolean showSplash = false;
      if (consumeKey(64, true)) {
         showSplash = true;
      } else if (this.brandShowing) {
         if (splashStage == 0) {
            if (splashProgress >= 800) {
               try {
                  brandSprite = null;
                  String path = "brand" + brandIndex + ".png";
                  byte[] bytes = readResource(path, false);
                  if (bytes != null) {
                     brandSprite = new FrameImage(bytes);
                  }

                  if (brandSprite == null) {
                     showSplash = true;
                  }

                  ++brandIndex;
                  // Only the difference from a later `currentTimeMillis` cast matters, so
                  // truncating to int is enough for the two-second check.
                  this.lastTickMs = (int)System.currentTimeMillis();
               } catch (Exception e) {
                  showSplash = true;
               }

               splashStage = 1;
            }
         } else if (splashStage == -1) {
            this.brandShowing = false;
         }
      } else {
         int now = (int)System.currentTimeMillis();
         if (now - this.lastTickMs >= 2000) {
            splashStage = 0;
            splashProgress = 0;
            this.brandShowing = true;
         }
      }

      if (showSplash) {
         brandSprite = null;
         this.loadSplashSprite();
         splashStage = 1;
         splashProgress = 800;
         scrollWidth = screenWidth / 5;
         scrollX = -scrollWidth;
         setValue(3, 0);
         clearKeys();
         state = 2;
      }
   }

   /**
    * Fills both the whole screen and the play area above `bottomY` with one colour.
    */
   public static void fillBackground(Graphics g, int color) {
      g.setColor(color);
      g.fillRect(0, 0, screenWidth, screenHeight);
      g.fillRect(0, 0, screenWidth, bottomY);
   }

   private void loadSplashSprite() {
      try {
         this.splashSprite = new FrameImage(readResource("splash.png", false));
      } catch (Exception e) {
      }
   }

   /**
    * Replaces the string table with the one in `langFile` and rebuilds the menus that use it. The
    * transition started here is ended by the caller.
    */
   private void loadLanguage(String langFile) {
      setTransition(true);
      // `loadStrings` does nothing while a table is loaded, so clearing it forces the new file to
      // be read.
      langStrings = null;
      loadStrings("/" + langFile);

      try {
         setText(1, langStrings[0]);
      } catch (Exception e) {
      }

      // Upper-cased strings need the fonts reloaded, presumably for the changed glyph set.
      if (upperCaseStrings) {
         GameFont.loadFont(0);
         GameFont.loadFont(1);
         GameFont.loadFont(2);
         GameFont.loadFont(3);
      }

      this.buildMenus();
   }

   /**
    * Draws soft-key icons at the bottom corners: bit 1 (or, failing that, bit 4) puts sprite 1 (or
    * 3) on the right, and bit 2 (or 8) puts sprite 0 (or 2) on the left; `softKeysSwapped` mirrors
    * both sides.
    */
   public static void drawSoftKeys(Graphics g, int keys) {
      int rightX = screenWidth - hudSprites[0].width - 1;
      int y = bottomY - hudSprites[0].height;
      if ((keys & 1) != 0) {
         hudSprites[1].draw(g, softKeysSwapped ? 1 : rightX, y);
      } else if ((keys & 4) != 0) {
         hudSprites[3].draw(g, softKeysSwapped ? 1 : rightX, y);
      }

      if ((keys & 2) != 0) {
         hudSprites[0].draw(g, softKeysSwapped ? rightX : 1, y);
      } else if ((keys & 8) != 0) {
         hudSprites[2].draw(g, softKeysSwapped ? rightX : 1, y);
      }
   }

   public static void setTransition(boolean start) {
      setTransition(start, false);
   }

   /**
    * Starting resets the bar to 0 percent at one percent per step, unless a transition is already
    * running. When the second flag is set, it also picks one of texts 46 to 51 at random, fills in
    * key names and wraps it as loading tips. Ending jumps the bar to 100 percent and either waits
    * for key bit 16 (if tips are shown) or finishes at once.
    */
   public static void setTransition(boolean start, boolean clearInput) {
      if (start) {
         if (!transitioning) {
            transitionReady = false;
            transitionWidth = screenWidth / 4;
            transitionTarget = 0;
            transitionPos = 0;
            transitionStep = 1024;
            if (clearInput) {
               loadingTips = wrapText(getLocalizedText(46 + randomPositive(6), true), screenWidth, 3);
            }

            // In state 3 the fields are reset but the loading screen is not turned on.
            if (state != 3) {
               transitioning = true;
               repaintScreen();
            }
         }
      } else {
         transitionTarget = 100 << 10;
         transitionPos = transitionTarget;
         if (loadingTips != null) {
            transitionReady = true;
            clearKeys();
         } else {
            stepTransition();
            transitioning = false;
         }
      }
   }

   public static void setTransitionStep(int target, int step) {
      if (transitioning) {
         transitionStep = step;
         setTransitionTarget(target);
      }
   }

   /**
    * Moves the bar's start to the old target and sets a new target in percent; for example, 50
    * becomes 51200.
    */
   public static void setTransitionTarget(int target) {
      if (transitioning) {
         transitionPos = transitionTarget;
         transitionTarget = target << 10;
         stepTransition();
      }
   }

   /**
    * Advances the bar one step toward its target and repaints at once; loading code calls this
    * between steps so the bar moves while the loop thread is busy.
    */
   private static void stepTransition() {
      if (transitioning) {
         transitionPos += transitionStep;
         if (transitionPos > transitionTarget) {
            transitionPos = transitionTarget;
         }

         repaintScreen();
      }
   }

   /**
    * Draws vertical lines outward from x + width / 2, one on each side per step, so the bar spans
    * about twice `width`; the colour blends from `fromColor` at the centre toward `toColor` at the
    * edges.
    */
   private static void drawGradientBar(Graphics g, int fromColor, int toColor, int x, int y, int width, int height) {
      int centerX = x + width / 2;

      for (int i = 0; i < width; ++i) {
         g.setColor(GameContext.blendColor(fromColor, toColor, i, width));
         g.fillRect(centerX - i, y, 1, height);
         g.fillRect(centerX + i, y, 1, height);
      }
   }

   /**
    * Builds the main, options, vibrate, settings and sound menus from the current string table.
    * `onPositionChanged` matches items with `==`, so each item must be the same `String` object as
    * its `langStrings` entry.
    */
   private void buildMenus() {
      String[] yesNo = new String[]{langStrings[30], langStrings[31]};
      String upsell = getAppProperty("ms-upSell");
      if (upsell != null) {
         // Upsell mode 2 needs a link; without one it falls back to mode 0.
         upsellMode = Integer.valueOf(upsell);
      }

      if (upsellMode != 0) {
         upsellUrl = getAppProperty("ms-upSellUrl");
         if (upsellMode == 2 && upsellUrl == null) {
            upsellMode = 0;
         }

         String flash = getAppProperty("ms-upSellFlash");
         if (flash != null) {
            showGman = flash.equals("1");
         }

         if (showGman) {
            try {
               gmanSprite = new FrameImage(readResource("gman.png", false));
            } catch (Exception e) {
            }
         }
      }

      Vector options = new Vector();
      int offset = 1;
      if (hasDemoLevel()) {
         // With a demo level, the first entry shows text 222 but keeps the slot `langStrings[4]`,
         // so the identity check for starting a game still matches.
         langStrings[4] = langStrings[222];
      }

      for (int i = 4; i <= 9; ++i) {
         options.addElement(langStrings[i]);
      }

      // The optional demo entry goes first, and `offset` then moves the upsell entry after the
      // first game entry either way; for example, with a demo, the list is 273, 222, 5…9 and the
      // upsell goes at index 2.
      if (hasDemoLevel()) {
         String label = (String)getOptionalLabel(0);
         if (label != null) {
            options.insertElementAt(label, 0);
         }

         ++offset;
      }

      if (upsellMode != 0) {
         options.insertElementAt(langStrings[223], offset);
      }

      String[] array = new String[options.size()];

      for (int i = 0; i < array.length; ++i) {
         array[i] = (String)options.elementAt(i);
      }

      // The main menu sits in the lower part of the play area, leaving room for two rows of
      // soft-key icons.
      menuY = bottomY * 3 / 4 - (hudSprites[0].height << 1);
      menuTop = bottomY * 5 / 8;
      mainMenu = Menu.createTitleMenu(null, array, screenWidth, menuY, 0, true);
      mainMenu.setPosition(screenWidth / 2, menuTop, 3);
      mainMenu.listener = this;
      optionsMenu = Menu.createTitleMenu(langStrings[268], yesNo, screenWidth, bottomY, 0, true);
      optionsMenu.listener = this;
      vibrateMenu = Menu.createTitleMenu(langStrings[9], yesNo, screenWidth, bottomY, 0, true);
      vibrateMenu.listener = this;
      settingsMenu = Menu.createTitleMenu(langStrings[29], yesNo, screenWidth, bottomY, 0, true);
      settingsMenu.listener = this;
      this.buildSoundMenu();
   }

   /**
    * The single item shows text 26 while music is on and 25 while it is off; selecting it swaps
    * the item between them.
    */
   private void buildSoundMenu() {
      String[] options = new String[1];
      options[0] = langStrings[musicOn ? 26 : 25];
      soundMenu = Menu.createTitleMenu(langStrings[6], options, screenWidth, bottomY, 0, true);
      soundMenu.listener = this;
   }

   /**
    * Makes `menu` the active menu and switches to state 10; a null menu is ignored. Any preview
    * tune from the pause menu is stopped after a short delay and released.
    */
   public static void showMenu(Menu menu) {
      if (menu != null) {
         showingDialog = false;
         currentMenu = menu;
         menu.resetFade();
         if (menuMusic != null) {
            try {
               Thread.sleep(100L);
               menuMusic.stop();
            } catch (Exception e) {
            }
         }

         if (menuMusic != null) {
            try {
               menuMusic.close();
               menuMusic = null;
            } catch (Exception e) {
            }
         }

         state = 10;
      }
   }

   private void showAboutMenu(Menu backMenu) {
      String[] labels = new String[]{langStrings[15], langStrings[16], langStrings[17]};
      aboutMenu = Menu.createTitleMenu(langStrings[7], labels, screenWidth, bottomY, 0, true);
      aboutMenu.listener = this;
      aboutMenu.backMenu = backMenu;
      showMenu(aboutMenu);
   }

   /**
    * Menu callback. `menu` is identified by object identity and the item by string identity. Type
    * 64 events act on the selected item, and type 128 events usually drop the menu reference or go
    * back.
    */
   public final void onPositionChanged(Menu menu, int index, int type) {
      String label = menu.items[index];
      if (menu == mainMenu) {
         if (type == 64) {
            if (label == langStrings[4]) {
               // Resets the ad-frame counter only once it has started counting.
               if (demoTicks > 1) {
                  demoTicks = 0;
               }

               Interstitial.dismiss();
               this.startGameplay(true);
            } else if (label == langStrings[5]) {
               Interstitial.dismiss();
               levelDetail = Menu.createTableMenu(label, buildLevelLabels(levelData), true);
               levelDetail.backMenu = menu;
               levelDetail.listener = this;
               showMenu(levelDetail);
            } else if (label == langStrings[262]) {
               running = false;
            } else if (label == langStrings[6]) {
               soundMenu.backMenu = menu;
               showMenu(soundMenu);
            } else if (label == langStrings[7]) {
               this.showAboutMenu(menu);
            } else if (label == langStrings[8]) {
               mboxShown = true;
               getAppProperty("MIDlet-Version");
               String api = getAppProperty("GLU-Mbox");
               if (api != null) {
                  api.equals("mbox");
               }

               // The message body comes from `Main.appStrings` under `Main.mboxKey` rather than
               // from the language table.
               Menu mboxMenu = Menu.createMessageMenu(langStrings[8], null, (String)Main.appStrings.get(Main.mboxKey), screenWidth, bottomY, 0, true);
               mboxMenu.backMenu = menu;
               showMenu(mboxMenu);
            } else if (label == langStrings[9]) {
               // The vibrate question opens with the second answer preselected.
               vibrateMenu.selectedIndex = 1;
               vibrateMenu.backMenu = menu;
               showMenu(vibrateMenu);
            }

            // Mode 2 hands the upsell link to `setText(0, …)`; any other mode shows text 224 in a
            // dialog that returns to the main menu.
            if (label == langStrings[223]) {
               if (upsellMode == 2 && upsellUrl != null) {
                  String url = getAppProperty("ms-upSellUrl");
                  if (url != null) {
                     try {
                        setText(0, url);
                     } catch (Exception e) {
                     }
                  }
               } else {
                  Menu dialog = createDialog(langStrings[223], getLocalizedText(224, false), mainMenu, null);
                  dialog.backMenu = menu;
                  showMenu(dialog);
               }
            }

            if (hasDemoLevel() && label == getOptionalLabel(0)) {
               onOptionalAction(0);
            }
         }
      } else if (menu == pauseMenu) {
         if (type == 64) {
            if (label == langStrings[6]) {
               soundMenu.backMenu = menu;
               try {
                  if (menuMusic == null) {
                     // The tune is only created here; `showMenu` stops and closes it the next time
                     // any menu is shown, including the sound menu opened just below.
                     menuMusic = Manager.createPlayer(this.getClass().getResourceAsStream("/soundon.mid"), "audio/midi");
                  }
               } catch (Exception e) {
               }

               showMenu(soundMenu);
            } else if (label == langStrings[2]) {
               // The quit confirmation opens with the second answer preselected, so the default
               // does not reset the game.
               quitMenu = Menu.createTitleMenu(langStrings[14], new String[]{langStrings[30], langStrings[31]}, screenWidth, bottomY, 0, true);
               quitMenu.listener = this;
               quitMenu.backMenu = menu;
               quitMenu.selectedIndex = 1;
               showMenu(quitMenu);
            } else if (label == langStrings[10]) {
               if (this.scene != null) {
                  levelSelect = Menu.createTableMenu(label, buildLevelLabels(levelData), false);
                  levelSelect.backMenu = menu;
                  levelSelect.listener = this;
                  showMenu(levelSelect);
               }
            } else if (label == langStrings[11]) {
               if (this.scene != null) {
                  Menu statusMenu = Menu.createStatusMenu(this.scene);
                  statusMenu.backMenu = menu;
                  showMenu(statusMenu);
               }
            } else if (label == langStrings[7]) {
               this.showAboutMenu(menu);
            } else if (label == langStrings[269]) {
               // Feeds key code -7 back through `keyPressed` as if that key had been pressed.
               this.keyPressed(-7);
            }
         } else if (type == 128) {
            // Backing out of the pause menu retries `setMode(2)` every 200 ms until it returns
            // nonzero, then drops the pause menu.
            do {
               try {
                  Thread.sleep(200L);
               } catch (Exception e) {
               }

               if (splashStage != -1) {
                  setValue(6, splashStage);
                  setValue(5, splashStage);
               }
            } while (setMode(2) == 0);

            pauseMenu = null;
         }
      } else if (menu == aboutMenu) {
         if (type == 64) {
            aboutShown = true;
            String tip;
            if (label == langStrings[15]) {
               tip = (String)Main.appStrings.get(Main.helpKey);
               String portrait;
               // When the portrait property exists and a portrait note is present, the note is put
               // above the help text.
               if (getAppProperty("screen-portrait") != null && (portrait = (String)Main.appStrings.get(Main.portraitKey)) != null) {
                  tip = portrait + "\n\n" + tip;
               }

               showMenu(createDialog(langStrings[15], tip, menu, null));
            } else if (label == langStrings[16]) {
               showMenu(createDialog(langStrings[16], (String)Main.appStrings.get(Main.infoKey1) + (String)Main.appStrings.get(Main.infoKey2), menu, null));
            } else if (label == langStrings[17]) {
               showMenu(createDialog(langStrings[17], (String)Main.appStrings.get(Main.infoKey3), menu, null));
            }
         } else if (type == 128) {
            aboutMenu = null;
         }
      } else if (menu == quitMenu) {
         if (type == 64) {
            if (label == langStrings[30]) {
               this.resetToMenu();
            } else {
               showMenu(menu.backMenu);
            }

            quitMenu = null;
         } else if (type == 128) {
            quitMenu = null;
         }
      } else if (menu == upsellMenu) {
         if (type == 64) {
            if (label == langStrings[30]) {
               levelSelect = Menu.createTableMenu(getLocalizedText(10, false), buildLevelLabels(levelData), false);
               levelSelect.cancelable = true;
               levelSelect.listener = this;
               showMenu(levelSelect);
            } else {
               state = 100;
            }

            upsellMenu = null;
         } else if (type == 128) {
            upsellMenu = null;
         }
      } else if (menu == levelSelect) {
         if (type == 64) {
            if (this.scene != null) {
               selectedLevel = index;
               // An occupied slot first asks for confirmation, with the second answer preselected;
               // an empty slot saves straight away.
               if (levelData[index].length != 0) {
                  resumeConfirm = Menu.createTitleMenu(getLocalizedText(21, false), new String[]{langStrings[30], langStrings[31]}, screenWidth, bottomY, 0, true);
                  resumeConfirm.listener = this;
                  resumeConfirm.backMenu = menu;
                  resumeConfirm.selectedIndex = 1;
                  showMenu(resumeConfirm);
                  showingDialog = true;
               } else {
                  this.showLevelDetail(menu, selectedLevel);
               }
            }
         } else if (type == 128) {
            levelSelect = null;
         }
      } else if (menu == resumeConfirm) {
         // The first answer saves into the chosen slot; the second answer, or any type 128 event,
         // returns to the slot list.
         if (label == langStrings[30] && type == 64) {
            this.showLevelDetail(menu.backMenu, selectedLevel);
         } else if (label == langStrings[31] && type == 64 || type == 128) {
            showMenu(menu.backMenu);
         }

         resumeConfirm = null;
      } else if (menu == levelDetail) {
         // Only an occupied slot loads: a new scene is built with `fresh` false, then its state is
         // read from record `index + 2`.
         if (type == 64 && levelData[index].length != 0) {
            this.startGameplay(false);
            this.loadRecord(index + 2);
         }

         if (type == 64 || type == 128) {
            levelDetail = null;
         }
      } else if (menu == soundMenu) {
         if (type == 64) {
            if (label == langStrings[26]) {
               setMode(1);
               musicOn = false;
               menu.setItem(langStrings[25]);
            } else if (label == langStrings[25]) {
               musicOn = true;
               menu.setItem(langStrings[26]);
               // Turning music on from the pause menu uses `setValue`; elsewhere it retries
               // `setMode(2)` every 200 ms until it returns nonzero.
               if (menu.backMenu == pauseMenu) {
                  setValue(3, 10);
               } else {
                  do {
                     try {
                        Thread.sleep(200L);
                     } catch (Exception e) {
                     }

                     if (splashStage != -1) {
                        setValue(6, splashStage);
                        setValue(5, splashStage);
                     }
                  } while (setMode(2) == 0);
               }
            } else if (label == langStrings[23]) {
               vibrateOn = false;
               menu.setItem(langStrings[24]);
            } else if (label == langStrings[24]) {
               vibrateOn = true;
               menu.setItem(langStrings[23]);
            }
         }
      } else if (menu != vibrateMenu && menu != optionsMenu) {
         // The start-up music question sets `musicOn`, rebuilds the sound menu so its item
         // matches, and moves on to the brand logos.
         if (menu == settingsMenu) {
            if (label == langStrings[30]) {
               musicOn = true;
               this.buildSoundMenu();
               this.startBrandSequence();
            } else if (label == langStrings[31]) {
               musicOn = false;
               this.buildSoundMenu();
               this.startBrandSequence();
            }
         } else if (menu == this.langMenu) {
            // `langMenu` rows line up with `langNames` read from multi.dat; the names are dropped
            // once a language is chosen.
            this.loadLanguage(this.langNames[this.langMenu.selectedIndex]);
            this.langNames = null;
            showMenu(settingsMenu);
            setTransition(false);
         }
      } else if (label == langStrings[30] && type == 64) {
         running = false;
      } else if (label == langStrings[31] && type == 64 || type == 128) {
         pendingUrl = null;
         showMenu(mainMenu);
      }

      if (hasDemoLevel() && menu == getOptionalLabel(1)) {
         onOptionalAction(1);
      }
   }

   /**
    * Saves the running scene into `level`: its progress goes to record `level + 2` and its summary
    * to `levelData` and record 1. The slot table is then refreshed and a message shown over
    * `prev`.
    */
   private void showLevelDetail(Menu prev, int level) {
      this.saveRecord(level + 2);

      try {
         levelData[level] = this.scene.saveState();
      } catch (Exception e) {
      }

      this.saveRecord(1);
      prev.columns = buildLevelLabels(levelData);
      Menu confirm = Menu.createMessageMenu(null, null, getLocalizedText(13, false), screenWidth, bottomY / 2, 0, true);
      confirm.confirmMenu = prev;
      showMenu(confirm);
      showingDialog = true;
   }

   /**
    * Returns a 3 by 3 table indexed [field][slot]. For an occupied slot the fields are: text 20
    * with %U replaced by the first byte, the text chosen by the next short, and "$ " plus the
    * following int. Empty slots show text 19 and blanks; an exception leaves the remaining cells
    * null.
    */
   private static String[][] buildLevelLabels(byte[][] data) {
      String[][] rows = new String[3][3];

      try {
         for (int i = 0; i < 3; ++i) {
            if (data[i].length == 0) {
               rows[0][i] = getLocalizedText(19, false);
               rows[1][i] = "";
               rows[2][i] = "";
            } else {
               ByteArrayInputStream bais = new ByteArrayInputStream(data[i]);
               DataInputStream dis = new DataInputStream(bais);
               rows[0][i] = getTextWithName(20, String.valueOf(dis.read()));
               short levelId = dis.readShort();
               rows[1][i] = getLocalizedText(levelId, false);
               rows[2][i] = "$ " + dis.readInt();
               bais.close();
               dis.close();
               System.gc();
            }
         }
      } catch (Exception e) {
      }

      return rows;
   }

   private static Menu createDialog(String title, String message, Menu back, Menu previous) {
      Menu dialog = Menu.createMessageMenu(title, null, message, screenWidth, bottomY, 0, true);
      dialog.backMenu = back;
      dialog.confirmMenu = null;
      return dialog;
   }

   public final void commandAction(Command cmd, Displayable display) {
   }

   /**
    * Reads store record `slot + 1`, since record ids start at 1. Slot 0 holds the launch count and
    * vibrate flag, slot 1 the three summaries with one-byte length prefixes, and slot 2 and up a
    * scene's saved state. Nothing is read when the store has `slot` records or fewer.
    */
   private void loadRecord(int slot) {
      RecordStore rs = null;

      try {
         rs = RecordStore.openRecordStore("SW", true);
         // Fresh stores have fewer records than slots, so the missing slots keep their defaults.
         if (rs.getNumRecords() > slot) {
            byte[] data = rs.getRecord(slot + 1);
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bais);
            if (slot == 0) {
               launchCount = dis.readInt();
               vibrateOn = dis.readBoolean();
            } else if (slot == 1) {
               for (int i = 0; i < 3; ++i) {
                  int length = dis.read();
                  levelData[i] = new byte[length];
                  dis.read(levelData[i]);
               }
            } else if (slot >= 2 && this.scene != null) {
               this.scene.loadState(data);
            }

            dis.close();
            bais.close();
            System.gc();
         }

         rs.closeRecordStore();
      } catch (Exception e) {
         closeStore(rs);
      }
   }

   /**
    * Writes the slot's bytes into record `slot + 1` in the same layouts `loadRecord` reads, and
    * reports failure as false.
    */
   public final boolean saveRecord(int slot) {
      RecordStore rs = null;

      try {
         rs = RecordStore.openRecordStore("SW", true);
         ByteArrayOutputStream baos = new ByteArrayOutputStream();
         DataOutputStream dos = new DataOutputStream(baos);
         int i;
         if (slot == 0) {
            dos.writeInt(launchCount);
            dos.writeBoolean(vibrateOn);
         } else if (slot == 1) {
            for (i = 0; i < 3; ++i) {
               // `write(int)` keeps only the low byte, so each summary must be under 256 bytes to
               // read back with `read()`.
               dos.write(levelData[i].length);
               dos.write(levelData[i]);
            }
         } else if (slot >= 2) {
            dos.write(this.scene.getProgress());
         }

         byte[] data = baos.toByteArray();
         dos.close();
         baos.close();
         // Pad the store with empty records up to the requested slot
         if (rs.getNumRecords() <= slot) {
            // Record ids are handed out in order, so padding keeps `slot + 1` as the id: a store
            // holding 1 record that saves slot 3 gets empty records 2 and 3 and the data in record
            // 4.
            for (i = rs.getNumRecords(); i <= slot; ++i) {
               if (i == slot) {
                  rs.addRecord(data, 0, data.length);
               } else {
                  rs.addRecord(new byte[0], 0, 0);
               }
            }
         } else {
            rs.setRecord(slot + 1, data, 0, data.length);
         }

         rs.closeRecordStore();
         return true;
      } catch (Exception e) {
         closeStore(rs);
         return false;
      }
   }

   // Closes a store that an error left open
   private static void closeStore(RecordStore rs) {
      try {
         rs.closeRecordStore();
      } catch (Exception e) {
      }
   }

   /**
    * Loads a string table made of an int count followed by that many UTF strings, upper-casing
    * each if required. It does nothing while a table is already loaded, and a failed read leaves
    * the partly filled array in place.
    */
   private static void loadStrings(String file) {
      if (langStrings == null) {
         try {
            InputStream stream = instance.getClass().getResourceAsStream(file);
            DataInputStream dis = new DataInputStream(stream);
            langStrings = new String[dis.readInt()];

            for (int i = 0; i < langStrings.length; ++i) {
               langStrings[i] = dis.readUTF();
               if (upperCaseStrings) {
                  langStrings[i] = langStrings[i].toUpperCase();
               }
            }

            stream.close();
            dis.close();
            System.gc();
         } catch (Exception e) {
         }

      }
   }

   public static String getText(int index) {
      return getLocalizedText(index, false);
   }

   /**
    * Loads the default table if none is loaded. An index past the end gives "No text: " plus the
    * index. With `replaceKeys`, the first %K0, %K1 and so on are replaced by the matching
    * `keyNames`.
    */
   private static String getLocalizedText(int index, boolean replaceKeys) {
      if (langStrings == null) {
         loadStrings("/lang.dat");
      }

      if (langStrings != null && index < langStrings.length) {
         String text = langStrings[index];
         if (replaceKeys) {
            for (int i = 0; i < keyNames.length; ++i) {
               text = replaceFirst(text, "%K" + i, keyNames[i]);
            }
         }

         return text;
      } else {
         return "No text: " + index;
      }
   }

   public static String getTextWithName(int index, String name) {
      // Only the first %U is replaced.
      return replaceFirst(new String(getLocalizedText(index, false)), "%U", name);
   }

   private static String replaceFirst(String text, String token, String value) {
      int pos;
      if ((pos = text.indexOf(token)) != -1) {
         text = text.substring(0, pos) + value + text.substring(pos + token.length());
      }

      return text;
   }

   /**
    * Splits text into lines no wider than `maxWidth` by adding one word at a time and measuring
    * with font 3. Newlines force a break, a word that does not fit moves to the next line, and a
    * single word too wide for any line is cut to its longest prefix that fits.
    */
   public static String[] wrapText(String text, int maxWidth, int fontId) {
      Vector lines = new Vector();
      int start = 0;
      int len = text.length();
      String lastLine = null;

      while (true) {
         int end = start;
         int newline = text.indexOf('\n', start);

         while (true) {
            int prevEnd = end;
            String previousLine = lastLine;
            end = findWordEnd(text, end);
            // A newline inside the next word ends the line there; the newline itself is skipped
            // after the line is stored.
            if (newline > -1 && newline < end) {
               end = newline;
            }

            lastLine = text.substring(start, end).trim();
            if (GameFont.measureTextPlain(3, lastLine) > maxWidth) {
               if (prevEnd == start) {
                  // A single word is too wide: cut it to the longest prefix that fits
                  for (int i = lastLine.length() - 1; i > 0; --i) {
                     String trimmed = lastLine.substring(0, i);
                     if (GameFont.measureText(3, trimmed) <= maxWidth) {
                        end = prevEnd + i;
                        lastLine = trimmed;
                        break;
                     }
                  }
               } else {
                  // The added word overflowed, so the line is reset to the text it had before and
                  // that word starts the next line.
                  end = prevEnd;
                  lastLine = previousLine;
               }
            } else if (end == newline) {
               ++end;
            } else if (end < len) {
               // The line still fits and text remains, so another word is tried.
               continue;
            }

            lines.addElement(lastLine);
            start = end;
            // Text remains, so the outer loop starts the next line from `end`; otherwise the
            // collected lines are returned.
            if (end < len) {
               break;
            }

            String[] result = new String[lines.size()];
            lines.copyInto(result);
            return result;
         }
      }
   }

   /**
    * Returns the index just past the next word. A CJK character is a word by itself; otherwise the
    * word runs through the next space, or to the end of the text, and stops early before any CJK
    * character inside it.
    */
   private static int findWordEnd(String text, int start) {
      if (isCjkChar(text.charAt(start))) {
         return start + 1;
      } else {
         int end;
         for (; (end = text.indexOf(' ', start)) == 0; ++start) {
         }

         if (end == -1) {
            end = text.length();
         } else {
            ++end;
         }

         for (int i = start + 1; i < end; ++i) {
            if (isCjkChar(text.charAt(i))) {
               return i;
            }
         }

         return end;
      }
   }

   /**
    * True for the range from CJK Radicals up to the start of Hangul Syllables, for CJK
    * Compatibility Ideographs, and for Halfwidth and Fullwidth Forms; text in these ranges can
    * break between any two characters.
    */
   private static boolean isCjkChar(int value) {
      return value >= 0x2e80 && value < 0xac00
         || value >= 0xf900 && value < 0xfb00
         || value >= 0xff00 && value < 0xffe0;
   }

   /**
    * Reads a JAD or manifest property and strips surrounding spaces; it returns null when the
    * property is absent.
    */
   private static String getAppProperty(String key) {
      String value;
      if ((value = midlet.getAppProperty(key)) != null) {
         value = value.trim();
      }

      return value;
   }

   public static int randomBelow(int limit) {
      // The sign follows `nextInt`, so the result lies between -(limit - 1) and limit - 1.
      return random.nextInt() % limit;
   }

   public static int randomPositive(int limit) {
      // Result lies between 0 and limit - 1.
      return Math.abs(random.nextInt() % limit);
   }

   public static boolean consumeKeyPress(int key) {
      return consumeKey(key, true);
   }

   /**
    * On a match, every pending bit is cleared, not only `key`, so one press is handled by only one
    * check per frame. With `remove`, auto-repeat of that key also stops.
    */
   public static boolean consumeKey(int key, boolean remove) {
      if ((pendingKeys & key) != 0) {
         pendingKeys = 0;
         if (remove && heldKey == key) {
            heldKey = 0;
         }

         return true;
      } else {
         return false;
      }
   }

   /**
    * Consumes key bit 16 and drops every other pending, held and repeating key as well.
    */
   private static boolean consumeFire() {
      if ((pendingKeys & 16) != 0) {
         pendingKeys = 0;
         clearKeys();
         return true;
      } else {
         return false;
      }
   }

   public static void clearKeys() {
      pendingKeys = pressedKeys = 0;
      heldKey = 0;
   }

   public static void releaseKey(int key) {
      pressedKeys &= ~key;
      pendingKeys &= ~key;
      if (key == heldKey) {
         heldKey = 0;
      }
   }

   public final void pointerPressed(int x, int y) {
   }

   public final void pointerDragged(int x, int y) {
   }

   /**
    * A tap clears all key state after a short delay; there is no other pointer handling.
    */
   public final void pointerReleased(int x, int y) {
      try {
         Thread.sleep(30L);
      } catch (Exception e) {
      }

      clearKeys();
   }

   public final int getHeight() {
      return super.getHeight();
   }

   public final int getWidth() {
      return super.getWidth();
   }

   /**
    * Ignores input while in landscape or while an ad is pending, and ignores codes 0, -8, -10 and
    * -12. While paused, only a key that maps to bit 16 resumes, and that press counts as input
    * only in state 4. Codes -36 and -37 are dropped.
    */
   public final void keyPressed(int keyCode) {
      if (!wideScreen && !adPending) {
         if (keyCode != 0 && keyCode != -8 && keyCode != -10 && keyCode != -12) {
            if (paused) {
               if (this.mapKeyCode(keyCode) != 16) {
                  return;
               }

               keyPending = false;
               paused = false;
               this.showNotify();
               if (state != 4) {
                  return;
               }
            }

            if (keyCode != -36 && keyCode != -37) {
               try {
                  int mapped = this.mapKeyCode(keyCode);
                  // A press both marks the key as held and queues it, and then starts the 500 ms
                  // auto-repeat delay.
                  pressedKeys |= mapped;
                  pendingKeys |= mapped;
                  heldKey = mapped;
                  holdTime = 0;
                  holdThreshold = 500;
                  lastKeyCode = keyCode;
               } catch (Exception e) {
               }

               // These codes also clear the flags set when the about or message screens were
               // opened.
               if (keyCode == -7 || keyCode == 22 || keyCode == -22) {
                  if (aboutShown) {
                     aboutShown = false;
                  }

                  if (mboxShown) {
                     mboxShown = false;
                  }
               }

            }
         }
      }
   }

   public final void keyReleased(int keyCode) {
      if (!wideScreen && !adPending) {
         if (keyCode != 0 && keyCode != -8 && keyCode != -10 && keyCode != -12) {
            try {
               int mapped = this.mapKeyCode(keyCode);
               pressedKeys &= ~mapped;
               if (mapped == heldKey) {
                  heldKey = 0;
               }
            } catch (Exception e) {
            }
         }
      }
   }

   /**
    * `serviceRepaints` blocks until `paint` has run, so a repaint during loading shows up before
    * the next load step.
    */
   private static void repaintScreen() {
      instance.repaint();
      instance.serviceRepaints();
   }

   // Swaps the PLTE chunk of a PNG image for the given chunk bytes
   public static byte[] replacePngPalette(byte[] png, byte[] plte) {
      // Default is the usual PLTE type offset: the 8-byte signature plus the 25-byte IHDR chunk,
      // plus the 4-byte length of the next chunk, gives 37.
      int plteOffset = 37;

      for (int i = 0; i < png.length - 4; ++i) {
         // Bytes 80, 76, 84, 69 spell "PLTE" in ASCII, the chunk type right after the chunk's
         // length field.
         if (png[i] == 80 && png[i + 1] == 76 && png[i + 2] == 84 && png[i + 3] == 69) {
            plteOffset = i;
            break;
         }
      }

      int lengthOffset = plteOffset - 4;
      int oldLength = (png[lengthOffset] & 0xff) << 24 | (png[lengthOffset + 1] & 0xff) << 16 | (png[lengthOffset + 2] & 0xff) << 8 | png[lengthOffset + 3] & 0xff;
      // A chunk's full size is its data length plus 12 bytes of length, type and CRC; `plte` must
      // therefore be a whole chunk including those fields.
      oldLength += 12;
      byte[] output = new byte[png.length - oldLength + plte.length];
      System.arraycopy(png, 0, output, 0, lengthOffset);
      System.arraycopy(plte, 0, output, lengthOffset, plte.length);
      System.arraycopy(png, lengthOffset + oldLength, output, lengthOffset + plte.length, png.length - (lengthOffset + oldLength));
      return output;
   }

   public static void stopRunning() {
      running = false;
   }

   /**
    * Holds a single saved clip, so calls do not nest: a second save overwrites the first.
    */
   public static void saveClip(Graphics g) {
      savedClipX = g.getClipX();
      savedClipY = g.getClipY();
      savedClipW = g.getClipWidth();
      savedClipH = g.getClipHeight();
   }

   public static void restoreClip(Graphics g) {
      g.setClip(savedClipX, savedClipY, savedClipW, savedClipH);
   }

   /**
    * Reads `name`.sprite, whose first 4 bytes `openResource` skips: a byte each for frame count,
    * frame width and frame height, then one (source index, flip) byte pair per frame. The sources
    * are cells cut left to right, top to bottom from `name`.png, or separate `name`_i.png files if
    * the sheet is missing. Errors are rethrown unchecked.
    */
   public static FrameImage[] loadSpriteSheet(String name) {
      try {
         InputStream dis = openResource(name + ".sprite");
         int frameCount = dis.read();
         int frameW = dis.read();
         int frameH = dis.read();
         FrameImage[] frames = new FrameImage[frameCount];
         FrameImage[] rows = new FrameImage[frameCount];
         FrameImage sheet = null;

         try {
            sheet = new FrameImage(name + ".png");
         } catch (Exception e) {
         }

         if (sheet != null) {
            int columns = sheet.width / frameW;
            int rowCount = sheet.height / frameH;
            int index = 0;

            for (int row = 0; row < rowCount; ++row) {
               for (int col = 0; col < columns; ++col) {
                  rows[index] = new FrameImage(sheet, col * frameW, row * frameH, frameW, frameH);
                  ++index;
               }
            }
         } else {
            try {
               for (int i = 0; i < frameCount; ++i) {
                  rows[i] = new FrameImage(name + "_" + i + ".png");
               }
            } catch (Exception e) {
            }
         }

         for (int i = 0; i < frameCount; ++i) {
            int frameNum = dis.read();
            int flip = dis.read();
            frames[i] = new FrameImage(rows[frameNum], flip);
         }

         dis.close();
         System.gc();
         return frames;
      } catch (Throwable t) {
         throw rethrow(t);
      }
   }

   /**
    * Pauses when the canvas is hidden or when `run` or `paint` calls it; `keyPressed` resumes on a
    * key that maps to bit 16.
    */
   public final void hideNotify() {
      super.hideNotify();
      paused = true;
      setMode(1);
      this.repaint();
   }

   /**
    * Mode 1 reads the demo level and link properties, each only once. Modes 2, 3 and 4 build the
    * demo message screen with demo.png and switch to state 30; other values only store the mode.
    */
   public static void setDemoMode(int mode) {
      demoMode = mode;
      String level;
      if (demoMode == 1) {
         level = getAppProperty("ms-demoMode");
         if (level != null) {
            demoLevel = Integer.valueOf(level);
         }

         if (demoUrl == null) {
            demoUrl = getAppProperty("ms-demoUrl");
         }
      } else if (demoMode == 3 || demoMode == 4 || demoMode == 2) {
         if (demoSprite == null) {
            byte[] data = readResource("demo.png", false);

            try {
               demoSprite = new FrameImage(data);
            } catch (Exception e) {
            }
         }

         if (demoMode == 2) {
            // Mode 2 is the intro before play. Modes 3 and 4 are the screen shown after play,
            // whose text depends on whether the demo link is available.
            demoMenu = Menu.createMessageMenu(langStrings[222], demoSprite, getLocalizedText(272, false), screenWidth, bottomY - (GameFont.lineHeights[3] << 1), 0, true);
         } else if (demoLevel == 2 && demoUrl != null) {
            demoMenu = Menu.createMessageMenu(langStrings[274], demoSprite, getLocalizedText(270, false), screenWidth, bottomY - (GameFont.lineHeights[3] << 1), 0, true);
         } else {
            demoMenu = Menu.createMessageMenu(langStrings[274], demoSprite, getLocalizedText(271, false), screenWidth, bottomY - (GameFont.lineHeights[3] << 1), 0, true);
         }

         demoMenu.setPosition(screenWidth / 2, bottomY / 2, 3);
         state = 30;
      }

   }

   public static boolean hasDemoLevel() {
      return demoLevel != 0;
   }

   /**
    * Index 0 returns the table's own string object, so the identity checks in `onPositionChanged`
    * match the menu item built from it.
    */
   private static Object getOptionalLabel(int index) {
      switch (index) {
         case 0:
            return getLocalizedText(273, false);
         default:
            return null;
      }
   }

   private static void onOptionalAction(int index) {
      switch (index) {
         case 0:
            // Demo level 2 with a link passes the link to `setText(0, …)`; otherwise a message
            // screen returns to the main menu.
            if (demoLevel == 2 && demoUrl != null) {
               try {
                  setText(0, demoUrl);
               } catch (Exception e) {
               }
            } else {
               Menu menu = Menu.createMessageMenu(getLocalizedText(273, false), demoSprite, getLocalizedText(271, false), screenWidth, bottomY, 0, true);
               menu.backMenu = mainMenu;
               showMenu(menu);
            }
         case 1:
         default:
      }
   }

   /**
    * Mode 2: key bit 64 or 16 starts play and bit 128 ends the loop. Modes 3 and 4: bit 64 or 16
    * passes the demo link on when demo level 2 has one, and bit 128 returns to the main menu.
    */
   private static void updateDemoMenu(int dt) {
      if (demoMode != 3 && demoMode != 4) {
         if (demoMode == 2) {
            if (consumeKey(64, true)) {
               state = 100;
            } else if (consumeKey(16, true)) {
               state = 100;
            } else if (consumeKey(128, true)) {
               running = false;
            }
         }
      } else if (consumeKey(64, true) || consumeKey(16, true)) {
         if (demoLevel == 2 && demoUrl != null) {
            try {
               setText(0, demoUrl);
            } catch (Exception e) {
            }
         }
      } else if (consumeKey(128, true)) {
         showMenu(mainMenu);
      }

      if (demoMenu != null) {
         demoMenu.update(dt);
      }

   }

   public static void allocPlayers() {
      // Must run before any other sound call, since they all index `players` without a null check
      // on the array.
      players = new Player[soundResIds.length];
   }

   /**
    * Creates a realized and prefetched MIDI player for the sound's row from its pak entry, once
    * per row; missing sounds and load errors are ignored.
    */
   public static void loadSound(int index) {
      try {
         int resIdx = soundSlots[index];
         if (resIdx < soundResIds.length && players[resIdx] == null) {
            byte[] data = readPakEntry(soundResIds[resIdx]);
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            players[resIdx] = Manager.createPlayer(bais, "audio/midi");
            players[resIdx].realize();
            players[resIdx].prefetch();
         }
      } catch (Exception e) {
      }

   }

   public static void unloadSound(int index) {
      int resIdx = soundSlots[index];

      try {
         if (resIdx < soundResIds.length && players[resIdx] != null) {
            players[resIdx].close();
            players[resIdx] = null;
         }
      } catch (Exception e) {
      }

   }

   /**
    * Several indexes share a row, so the row is closed once and later calls find it null.
    */
   public static void unloadAllSounds() {
      for (int i = 0; i < soundSlots.length; ++i) {
         unloadSound(i);
      }

   }

   /**
    * Clamps the level to 1 through 10; it applies the change to the playing sound as a percentage,
    * so level 5 becomes 50.
    */
   public static void setVolume(int level) {
      if (level < 1) {
         level = 1;
      } else if (level > 10) {
         level = 10;
      }

      if (volume != level) {
         volume = level;
         if (currentPlayer != null) {
            try {
               VolumeControl vol = (VolumeControl)currentPlayer.getControl("VolumeControl");
               if (vol != null) {
                  vol.setLevel(level * 100 / 10);
               }
            } catch (Exception e) {
            }

         }
      }
   }

   public static int getVolume() {
      return volume;
   }

   /**
    * A looping row is recorded as `currentSound` even when music is off or the game is frozen.
    * Playback stops any previous sound and restarts from the beginning, looping forever for rows
    * marked to loop and once otherwise.
    */
   public static void playSound(int index) {
      int resIdx = soundSlots[index];
      if (resIdx < soundResIds.length && players[resIdx] != null) {
         if (soundLoops[resIdx]) {
            currentSound = resIdx;
         }

         if (musicOn && !frozen) {
            try {
               stopSound();
               currentPlayer = players[resIdx];
               currentPlayer.setLoopCount(soundLoops[resIdx] ? -1 : 1);
               currentPlayer.setMediaTime(0L);
               currentPlayer.start();
            } catch (Exception e) {
            }

         }
      }
   }

   public static void stopSound() {
      try {
         if (currentPlayer != null) {
            currentPlayer.stop();
            currentPlayer = null;
         }
      } catch (Exception e) {
      }

   }

   /**
    * Restarts the recorded looping sound and reports whether its player reached STARTED. It
    * returns true when music is off or no sound is recorded.
    */
   public static boolean isSoundFinished() {
      int sound = currentSound;
      if (musicOn && sound != -1) {
         playSound(sound);
         if (currentPlayer != null && currentPlayer.getState() == Player.STARTED) {
            return true;
         } else {
            return false;
         }
      } else {
         return true;
      }
   }

   public static boolean isSoundMissing(int index) {
      int resIdx = soundSlots[index];
      return resIdx >= soundResIds.length;
   }

   // Low 16 bits are the entry index, high 16 bits the pak number (0 = loose .res file)
   public static byte[] readPakEntry(int rawId) {
      // Steps the loading bar on each read so long loads still move it. Example: 0x00020005 reads
      // entry 5 of pak 2; a value below 0x10000 such as 5 reads the loose file 5.res after
      // skipping its 4-byte header.
      if (rawId == -1) {
         return null;
      } else {
         stepTransition();
         int entryId = rawId & 0xffff;
         int pakId = rawId >> 16 & 0xffff;
         byte[] data = null;

         try {
            if (pakId == 0) {
               data = readResource(entryId + ".res", true);
            } else {
               // Only one pak is cached at a time, so reading entries from alternating paks
               // reloads a whole pak on each switch.
               if (pakIndex != pakId) {
                  loadPak(pakId);
               }

               data = pakData[entryId];
            }
         } catch (Exception e) {
         }

         return data;
      }
   }

   /**
    * Looks the name's `hashCode` up in the cached pak, then loads paks 1 to 7 in turn until one
    * holds it; afterwards the cache holds the last pak tried. It returns null if no pak has the
    * name.
    */
   public static byte[] findPakBytes(String name) {
      byte[] result = null;
      int index = findPakIndex(name.hashCode());
      if (index == -1) {
         for (int i = 1; i <= 7; ++i) {
            if (i != pakIndex) {
               loadPak(i);
               index = findPakIndex(name.hashCode());
               if (index != -1) {
                  break;
               }
            }
         }
      }

      if (index != -1) {
         result = readPakEntry(index);
      }

      return result;
   }

   /**
    * Opens a loose resource after its 4-byte header. If that fails, for example because the
    * resource is absent and the stream is null, it falls back to the pak copy, which is read
    * without skipping any bytes.
    */
   public static InputStream openResource(String name) {
      InputStream stream = null;

      try {
         stepTransition();
         stream = midlet.getClass().getResourceAsStream("/" + name);
         stream.skip(4L);
      } catch (Exception e) {
         stream = new ByteArrayInputStream(findPakBytes(name));
      }

      return stream;
   }

   /**
    * Returns the combined id `readPakEntry` expects (pak number in the high 16 bits, entry in the
    * low), or -1; for example, entry 7 of pak 3 gives 0x30007.
    */
   public static int findPakIndex(int nameHash) {
      if (pakIndex == -1) {
         return -1;
      } else {
         for (int i = 0; i < pakIds.length; ++i) {
            if (pakIds[i] == nameHash) {
               return pakIndex << 16 | i;
            }
         }

         return -1;
      }
   }

   /**
    * Reads a whole resource one byte at a time, optionally skipping a 4-byte header, and returns
    * null on any failure.
    */
   static byte[] readResource(String filename, boolean skipHeader) {
      byte[] data = null;

      try {
         ByteArrayOutputStream baos = new ByteArrayOutputStream();
         InputStream stream = midlet.getClass().getResourceAsStream("/" + filename);
         if (skipHeader) {
            stream.skip(4L);
         }

         int c;
         while ((c = stream.read()) != -1) {
            baos.write(c);
         }

         stream.close();
         data = baos.toByteArray();
      } catch (Exception e) {
      }

      return data;
   }

   // Pak layout: entry count, then (name hash, offset, size) per entry, then the entry bytes
   private static void loadPak(int pakNum) {
      if (pakIndex != -1) {
         pakIndex = -1;
         pakIds = null;
         pakData = null;

         try {
            if (pakStream != null) {
               pakStream.close();
               pakStream = null;
            }
         } catch (Exception e) {
         }
      }

      // The pak number is recorded before reading, so a read that fails part way still counts as
      // the loaded pak.
      pakIndex = pakNum;
      pakStream = new DataInputStream(midlet.getClass().getResourceAsStream("/" + pakNum + ".pak"));

      try {
         short count = pakStream.readShort();
         int[] offsets = new int[count];
         int[] sizes = new int[count];
         pakIds = new int[count];

         for (int i = 0; i < count; ++i) {
            pakIds[i] = pakStream.readInt();
            offsets[i] = pakStream.readInt();
            sizes[i] = pakStream.readInt();
         }

         pakData = new byte[count][];

         // Entries are read back to back in table order, and the whole pak stays in memory until
         // another pak replaces it.
         for (int i = 0; i < count; ++i) {
            pakData[i] = new byte[sizes[i]];
            pakStream.readFully(pakData[i]);
         }

         pakStream.close();
         pakStream = null;
         System.gc();
      } catch (Exception e) {
      }

   }

   static GameContext getScene(Game game) {
      return game.scene;
   }

   /**
    * Throws any `Throwable` without declaring it, because the generic cast is not checked at run
    * time. Callers write `throw rethrow(t)` only to mark that the path ends there.
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
