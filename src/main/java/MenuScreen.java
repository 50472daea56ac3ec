/*
 * Runs the game's menus as a page state machine. menuState picks the page and menuItem the cursor;
 * the key handlers change both, and paint draws whatever they describe on the next frame. List
 * pages take their text from menuLabels. Text pages show GameCore.textResult, which wrapText fills
 * or which is pointed at a static text array, and they scroll either by key or by themselves.
 * After a level, handleResult and handleConfirm record scores, unlock stages and choose the next
 * page. Settings and the stage grid are saved to and loaded from two record stores.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * The static label and text arrays are used without null checks, so they must be filled before any
 * page that shows them is painted.
 */
public final class MenuScreen {
   public static Font largeBoldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
   public static Font boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
   public static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
   public static Font proportionalFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
   /**
    * Page id. On list pages it also indexes menuLabels. Page 3 and pages 100 and up are text pages
    * that draw GameCore.textResult instead.
    */
   public int menuState;
   /**
    * On list pages this is a 1-based index into menuLabels[menuState], because entry 0 is the page
    * title. On text pages paint recomputes it as the index of the first visible line, or uses it
    * as the first line to draw.
    */
   public int menuItem;
   private boolean isMainMenu = true;
   /**
    * These three are set together when the quit prompt opens from the main page. Select on page
    * 200 quits only when savedMode is 0 and savedItem is 7, and back uses all three to restore the
    * page and cursor.
    */
   private int savedMode = -1;
   private int savedItem = -1;
   private int savedPage = -1;
   /**
    * Page and item that back from the options page (2) returns to, so the same options page can
    * serve both the main menu and the pause menu.
    */
   public int returnPage;
   public int returnItem;
   /**
    * Help item whose text is open on page 100, so back can put the cursor on that item again.
    */
   public int selectedLevel;
   /**
    * Indexed [page][entry][line]. Entry 0 is the title, and each later entry is one selectable
    * item that may span several lines.
    */
   public static String[][][] menuLabels;
   public static String[] difficultyNames;
   public static String[] storyText;
   public static String[] controlsText;
   public static String[] platformStagesText;
   public static String[] jetpackText;
   public static String[] shooterStagesText;
   public static String[] challengesText;
   public static String[] aboutText;
   public static String[] helpTexts;
   public static String quitQuestion;
   private int hudLeftIndex = -1;
   private int hudRightIndex = -1;
   public static String[] softKeyLabels;
   private RecordStore recordStore = null;
   private int readPos;
   private int writePos;
   /**
    * Shared by both slots. Slot 0 needs 12 bytes per grid cell, so 256 bytes hold at most 21
    * cells; a larger grid throws inside saveRecord and the save is dropped by its catch.
    */
   private byte[] recordBuffer = new byte[256];
   /**
    * Scratch holders for readIntAt, kept as fields rather than locals.
    */
   private int byte0;
   private int byte1;
   private int byte2;
   private int byte3;
   private int scrollCount;
   /**
    * Scroll bar sizes. For list pages they are recomputed from a 64-pixel track centred at y 116;
    * for text pages, from listHeight centred on scrollCenterY.
    */
   private int scrollBarLength = 64;
   private int scrollStep;
   private int topY = 60;
   /**
    * Read once at construction, so screenHeight must already be set when this object is built.
    */
   private int bottomY = GameCore.screenHeight - 24;
   /**
    * Midpoint of the text area. On a 208-pixel screen bottomY is 184, so this is (124 >> 1) + 60 =
    * 122.
    */
   private int scrollCenterY = ((this.bottomY - this.topY) >> 1) + this.topY;
   private final int listHeight = this.bottomY - this.topY;
   public int scrollY;
   /**
    * Set in the constructor as the number of bold-font lines that fit between topY and bottomY,
    * minus one.
    */
   private int visibleRows;
   public int animFrame;
   public int scrollOffset;
   /**
    * Twelve-step cycle of 0 to 3 pixels that makes the scroll arrows bob. bounceIndex advances
    * once per painted scroll bar.
    */
   public int[] bounceOffsets = new int[]{0, 0, 1, 1, 2, 2, 3, 3, 2, 2, 1, 1};
   public int bounceIndex = 0;
   /**
    * Colours are packed RGB ints passed to Graphics.setColor(int).
    */
   public static int barShadowColor = 2892288;
   public static int barColor = 8019712;
   public static int barHighlightColor = 16767062;
   public static int dimShadowColor = 2236979;
   public static int dimTextColor = 3355477;
   public static int textColor = 14540287;
   public static int titleColor = 13421772;
   private int itemIndex;
   private int offsetIndex;
   private int textY;
   /**
    * Six neighbouring positions drawn in the shadow colour before the main text, giving a halo on
    * all sides.
    */
   private int[][] shadowOffsets = new int[][]{{-1, -1}, {1, -1}, {-1, 1}, {1, 1}, {-1, 0}, {1, 0}};
   /**
    * Only two diagonal copies, giving a lighter outline for long scrolling text.
    */
   private int[][] outlineOffsets = new int[][]{{-1, -1}, {1, 1}};
   /**
    * Cleared after each handled key on list pages and by onSelectKey, and set again by enableInput
    * and the constructor.
    */
   public boolean inputActive;
   private int pendingState;
   /**
    * True on text pages. It switches up/down from moving the cursor to scrolling, and switches
    * paint from the item scroll bar to the text scroll bar.
    */
   private boolean popupActive;
   private int scanIndex;
   private int lastSpaceIndex;
   private int lineStart;
   private boolean wrapDone = false;
   private boolean lineFull;
   private boolean forceBreak;
   private boolean listScrollable;
   /**
    * Each wrapped line uses a start/end pair, plus one more slot when it was cut mid-word, and the
    * list ends with -1. Text needing more than 300 slots throws inside wrapText, whose catch then
    * leaves GameCore.textResult unchanged.
    */
   private int[] lineBreaks = new int[300];
   private int breakCount;
   private int lineCount;
   /**
    * Y of the first text line on text pages. The auto-scrolling pages decrease it by one each
    * frame, and the up/down keys move it by 2.
    */
   private int scrollPosition;
   /**
    * Set by openPauseMenu and cleared by resume or by leaving for the main menu. While it is set,
    * the options page keeps its cursor on item 1 and difficulty cannot change.
    */
   private boolean isGamePaused;
   /**
    * One-shot flag read and cleared by startLevel.
    */
   public boolean skipBackdrop = false;
   private String scoreHeader;

   public MenuScreen() {
      this.inputActive = true;
      this.menuState = 0;
      this.menuItem = 1;
      // With a 16-pixel bold font and a 208-pixel screen: 124 / 16 = 7, minus 1 gives 6 rows.
      this.visibleRows = (this.bottomY - this.topY) / boldFont.getHeight() - 1;
   }

   public final void loadAllRecords() {
      // Slot 0 fills the stage grid and slot 1 the settings. The grid arrays in GameScreen must
      // already be allocated, because slot 0 writes into them by index.
      this.loadRecord(0);
      this.loadRecord(1);
   }

   /**
    * Slot 0 stores the grid row by row as three little-endian ints per cell: tileAvailable,
    * tileScores, diamondCounts. Slot 1 stores five bytes: the three sound flags as 0 or 1, then
    * difficulty and languageIndex. Each slot has its own store named "TurricanRMS" plus the slot
    * number, with the data in record 1, the id addRecord gives the first record of a new store.
    */
   private void saveRecord(int slot) {
      try {
         // Both slots rebuild the buffer from offset 0, and writePos ends up as the byte count to
         // store.
         this.writePos = 0;
         switch(slot) {
         case 0:
            for(int row = 0; row < GameScreen.tileAvailable.length; ++row) {
               for(int col = 0; col < GameScreen.tileAvailable[0].length; ++col) {
                  this.writeIntAt(GameScreen.tileAvailable[row][col], this.writePos);
                  this.writePos += 4;
                  this.writeIntAt(GameScreen.tileScores[row][col], this.writePos);
                  this.writePos += 4;
                  this.writeIntAt(GameScreen.diamondCounts[row][col], this.writePos);
                  this.writePos += 4;
               }
            }
            break;
         case 1:
            if (GameCore.isMusicEnabled) {
               this.recordBuffer[this.writePos++] = 1;
            } else {
               this.recordBuffer[this.writePos++] = 0;
            }

            if (GameCore.isAmbientOn) {
               this.recordBuffer[this.writePos++] = 1;
            } else {
               this.recordBuffer[this.writePos++] = 0;
            }

            if (GameCore.isEffectsOn) {
               this.recordBuffer[this.writePos++] = 1;
            } else {
               this.recordBuffer[this.writePos++] = 0;
            }

            this.recordBuffer[this.writePos++] = (byte)GameScreen.difficultyLevel;
            // Only one byte is stored, so languageIndex must stay within -128..127 to read back the
            // same.
            this.recordBuffer[this.writePos++] = (byte)TurricanCanvas.languageIndex;
            break;
         default:
            break;
         }

         this.recordStore = RecordStore.openRecordStore("TurricanRMS" + slot, true);
         // A fresh store gets the bytes as its first record; later saves overwrite record 1 in
         // place.
         if (this.recordStore.getNumRecords() == 0) {
            this.recordStore.addRecord(this.recordBuffer, 0, this.writePos);
         } else {
            this.recordStore.setRecord(1, this.recordBuffer, 0, this.writePos);
         }

         this.recordStore.closeRecordStore();
      } catch (Exception e) {
      }

   }

   /**
    * Returns true when the slot was parsed. The catch covers a missing store, because
    * openRecordStore with false throws when the store does not exist, as well as a record too
    * large for the buffer.
    */
   private boolean loadRecord(int slot) {
      try {
         this.recordStore = RecordStore.openRecordStore("TurricanRMS" + slot, false);
         if (this.recordStore.getNumRecords() == 0) {
            this.recordStore.closeRecordStore();
         } else {
            // Copies record 1 into the start of recordBuffer; any bytes after its length keep what
            // was there before.
            this.recordStore.getRecord(1, this.recordBuffer, 0);
            this.recordStore.closeRecordStore();
         }

         this.readPos = 0;
         switch(slot) {
         case 0:
            for(int row = 0; row < GameScreen.tileAvailable.length; ++row) {
               for(int col = 0; col < GameScreen.tileAvailable[0].length; ++col) {
                  // Reads in the same cell order and field order that saveRecord writes, so both
                  // loops must change together.
                  GameScreen.tileAvailable[row][col] = this.readIntAt(this.readPos);
                  this.readPos += 4;
                  GameScreen.tileScores[row][col] = this.readIntAt(this.readPos);
                  this.readPos += 4;
                  GameScreen.diamondCounts[row][col] = this.readIntAt(this.readPos);
                  this.readPos += 4;
               }
            }
            break;
         case 1:
            // Only a stored 1 turns a flag on; any other byte reads as off.
            GameCore.isMusicEnabled = this.recordBuffer[this.readPos++] == 1;
            GameCore.isAmbientOn = this.recordBuffer[this.readPos++] == 1;
            GameCore.isEffectsOn = this.recordBuffer[this.readPos++] == 1;
            // Bytes are signed in Java, so a stored value reads back in the range -128 to 127.
            GameScreen.difficultyLevel = this.recordBuffer[this.readPos++];
            TurricanCanvas.languageIndex = this.recordBuffer[this.readPos++];
            break;
         default:
            break;
         }

         return true;
      } catch (Exception e) {
         // a missing settings store gets created with the current values
         if (slot != 0) {
            this.saveRecord(slot);
         }

         return false;
      }
   }

   /**
    * Little-endian: 300 is stored as bytes 44, 1, 0, 0.
    */
   private void writeIntAt(int value, int offset) {
      this.recordBuffer[offset] = (byte)(value & 255);
      this.recordBuffer[offset + 1] = (byte)(value >> 8 & 255);
      this.recordBuffer[offset + 2] = (byte)(value >> 16 & 255);
      this.recordBuffer[offset + 3] = (byte)(value >> 24 & 255);
   }

   /**
    * Undoes writeIntAt. An offset past the buffer end throws, and the catch returns 0 for that
    * int.
    */
   private int readIntAt(int offset) {
      try {
         this.byte0 = this.recordBuffer[offset];
         this.byte1 = this.recordBuffer[offset + 1];
         this.byte2 = this.recordBuffer[offset + 2];
         this.byte3 = this.recordBuffer[offset + 3];
         // Java bytes are signed, so adding 256 turns each byte into 0 to 255 before it is
         // shifted. A stored 255 reads as -1 and becomes 255 here.
         if (this.byte0 < 0) {
            this.byte0 += 256;
         }

         if (this.byte1 < 0) {
            this.byte1 += 256;
         }

         if (this.byte2 < 0) {
            this.byte2 += 256;
         }

         if (this.byte3 < 0) {
            this.byte3 += 256;
         }

         // Shifting byte3 into the top bits restores negative values: four 255 bytes give
         // -16777216 + 16711680 + 65280 + 255 = -1.
         return (this.byte3 << 24) + (this.byte2 << 16) + (this.byte1 << 8) + this.byte0;
      } catch (Exception e) {
         return 0;
      }
   }

   public final void paint(Graphics g) {
      // Called on every frame while a menu is painted.
      GameCore.playMusic(0);
      // Counts isStarHeld signals seen on the main page or the pause page. The tenth one switches
      // to page 7, and isMainMenu records whether back from page 7 goes to the main page or the
      // pause page.
      if ((this.menuState == 0 || this.menuState == 4) && GameCore.isStarHeld) {
         // Cleared so that one signal counts once. animFrame is reused as the counter.
         GameCore.isStarHeld = false;
         if (++this.animFrame > 9) {
            this.animFrame = 0;
            if (this.menuState == 0) {
               this.isMainMenu = true;
               this.menuState = 7;
               this.menuItem = 1;
            } else {
               this.isMainMenu = false;
               this.menuState = 7;
               this.menuItem = 1;
            }
         }
      }

      // These are softKeyLabels indices for the two bottom captions, with -1 meaning no caption.
      // The switch below picks them for each page.
      this.hudLeftIndex = -1;
      this.hudRightIndex = -1;
      // Debug output on every frame.
      System.out.println("menuPAGE===" + this.menuState);
      switch(this.menuState) {
      case 0:
         this.hudRightIndex = 0;
         break;
      case 2:
         this.hudLeftIndex = 1;
         this.hudRightIndex = 5;
         break;
      case 3:
      case 201:
         this.hudLeftIndex = 1;
         break;
      case 5:
         this.hudLeftIndex = 1;
         if (this.menuItem < 7) {
            this.hudRightIndex = 0;
         }
         break;
      case 100:
         this.hudLeftIndex = 1;
         break;
      case 101:
      case 102:
      case 204:
         this.hudRightIndex = 2;
         break;
      case 200:
         this.hudLeftIndex = 4;
         this.hudRightIndex = 3;
         break;
      case 202:
         this.hudLeftIndex = 1;
         this.hudRightIndex = 2;
         break;
      default:
         this.hudLeftIndex = 1;
         this.hudRightIndex = 0;
      }

      // Page 204 draws the ending text over a live game scene, so the game screen is advanced and
      // rendered on each menu frame. Every other page starts from a black screen with the splash
      // image centred.
      if (this.menuState == 204) {
         GameCore.gameScreen.update();
         GameCore.gameScreen.render(g);
      } else {
         g.setColor(0, 0, 0);
         g.fillRect(0, 0, GameCore.screenWidth, GameCore.screenHeight);
         if (GameCore.splashImage != null) {
            g.drawImage(GameCore.splashImage, GameCore.screenWidth >> 1, GameCore.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
         }
      }

      if (GameCore.logoImage != null) {
         // Subtraction binds tighter than the shift, so the logo is centred: on a 176-pixel screen
         // a 120-pixel logo lands at x 28.
         g.drawImage(GameCore.logoImage, GameCore.screenWidth - GameCore.logoImage.getWidth() >> 1, 0, Graphics.TOP | Graphics.LEFT);
      }

      g.setFont(boldFont);
      System.out.println(this.menuState);
      // Pages 3 and 201–203 switch to the small font and then fall through into the page-204 code,
      // so all five share the auto-scroll drawing. Page 204 keeps the bold font.
      switch(this.menuState) {
      case 3:
      case 201:
      case 202:
      case 203:
         g.setFont(smallFont);
      case 204:
         this.listScrollable = true;

         try {
            g.setClip(0, this.topY, GameCore.screenWidth, this.bottomY - this.topY);
            // The post-decrement draws at the current position and leaves the text one pixel
            // higher for the next frame, so these pages scroll by themselves at one pixel per
            // frame.
            this.scrollY = this.scrollPosition--;
            // the text scrolls upwards and starts over once the last line has left the view
            for(int line = this.menuItem; line < GameCore.textResult.length; ++line) {
               // The band starts 20 pixels above topY so that a line sliding out at the top is
               // still drawn, clipped, until it has fully left.
               if (this.scrollY > this.topY - 20 && this.scrollY < this.bottomY) {
                  this.drawOutlinedText(g, GameCore.textResult[line], 13, this.scrollY, Graphics.TOP | Graphics.LEFT, 0, 16777215);
               }

               // Line spacing always uses the bold font height, even when the small font is
               // drawing.
               this.scrollY += boldFont.getHeight() + 2;
               if (line == GameCore.textResult.length - 1 && this.scrollY < this.topY - 20) {
                  this.scrollPosition = this.bottomY;
               }

               // Lines below the text area are not visited, which keeps long texts cheap to draw.
               if (this.scrollY > this.bottomY) {
                  break;
               }
            }
         } catch (Exception e) {
         }

         // Clip reset so the captions and scroll bar can draw outside the text area.
         g.setClip(0, 0, GameCore.screenWidth, GameCore.screenHeight);
         break;
      case 100:
      case 101:
      case 102:
         this.listScrollable = true;

         try {
            g.setClip(0, this.topY, GameCore.screenWidth, this.bottomY - this.topY);
            // These pages do not scroll by themselves; only onUpKey and onDownKey move
            // scrollPosition.
            this.scrollY = this.scrollPosition;
            // Rebuilt on every frame as the index of the first line inside the band, which the
            // scroll bar and onDownKey then read.
            this.menuItem = -1;
            for(int line = 0; line < GameCore.textResult.length; ++line) {
               if (this.scrollY > this.topY - 20 && this.scrollY < this.bottomY) {
                  this.drawOutlinedText(g, GameCore.textResult[line], 13, this.scrollY, Graphics.TOP | Graphics.LEFT, 0, 16777215);
                  if (this.menuItem == -1) {
                     this.menuItem = line;
                  }
               }

               this.scrollY += boldFont.getHeight() + 2;
               if (this.scrollY > this.bottomY) {
                  break;
               }
            }
         } catch (Exception e) {
         }

         g.setClip(0, 0, GameCore.screenWidth, GameCore.screenHeight);
         break;
      case 200:
         this.listScrollable = true;

         try {
            g.setClip(0, this.topY, GameCore.screenWidth, this.bottomY - this.topY);
            this.scrollY = this.scrollPosition;
            this.menuItem = -1;
            for(int line = 0; line < GameCore.textResult.length; ++line) {
               if (this.scrollY > this.topY - 20 && this.scrollY < this.bottomY) {
                  // Same as pages 100–102, but each line is centred horizontally, for the quit
                  // question.
                  this.drawOutlinedText(g, GameCore.textResult[line], GameCore.screenWidth / 2, this.scrollY, Graphics.TOP | Graphics.HCENTER, 0, 16777215);
                  if (this.menuItem == -1) {
                     this.menuItem = line;
                  }
               }

               this.scrollY += boldFont.getHeight() + 2;
               if (this.scrollY > this.bottomY) {
                  break;
               }
            }
         } catch (Exception e) {
         }

         g.setClip(0, 0, GameCore.screenWidth, GameCore.screenHeight);
         break;
      default:
         // The title (entry 0) is centred at y 76 and the selected entry at y 116, so only one
         // item is visible at a time and the scroll bar shows which one.
         this.drawMenuItems(g, this.menuState, 0, 76);
         this.drawMenuItems(g, this.menuState, this.menuItem, 116);
         if (this.menuState == 0) {
            // The main page also draws a fixed heading over its title position.
            this.drawTitle(g, "主菜单", 76);
         }
      }

      if (this.menuState == 2) {
         // Item 2 shows the current difficulty name. Otherwise the sprite shows frame 0 only when
         // item 1 is selected and music is on, and frame 1 in every other case.
         if (this.menuItem == 2) {
            this.drawShadowedText(g, difficultyNames[GameScreen.difficultyLevel], GameCore.screenWidth >> 1, GameCore.screenHeight - 16, Graphics.BOTTOM | Graphics.HCENTER, 0, 16777215);
         } else {
            if (this.menuItem == 1 && GameCore.isMusicEnabled) {
               GameCore.tickCrossSprites.setFrame(0);
            } else {
               GameCore.tickCrossSprites.setFrame(1);
            }

            GameCore.tickCrossSprites.draw(g, (GameCore.screenWidth >> 1) - 8, GameCore.screenHeight - 32);
         }
      }

      if (!this.popupActive) {
         // No item scroll bar on the options page while paused, since the cursor cannot leave item
         // 1 there.
         if (!this.isGamePaused || this.menuState != 2) {
            this.scrollOffset = 0;

            try {
               // Number of selectable items, not counting the title entry.
               this.scrollCount = menuLabels[this.menuState].length - 1;
            } catch (Exception e) {
               this.scrollCount = -1;
            }

            // Integer division keeps the bar a whole number of steps. With 7 items the step is 9
            // and the bar 63 pixels long. Each list page needs at least one item besides its
            // title, because 64 / 0 would throw here.
            this.scrollStep = 64 / this.scrollCount;
            this.scrollBarLength = this.scrollStep * this.scrollCount;
            g.setColor(barShadowColor);
            g.fillRect(2, 116 + this.scrollOffset - (this.scrollBarLength >> 1) - 1, 8, this.scrollBarLength + 2);
            g.setColor(barColor);
            g.fillRect(3, 116 + this.scrollOffset - (this.scrollBarLength >> 1), 6, this.scrollBarLength);
            g.setColor(barHighlightColor);
            // The highlight is one step long and moves down one step per item: item 3 of 7 sits 18
            // pixels below the top of the bar.
            g.fillRect(3, 116 + this.scrollOffset - (this.scrollBarLength >> 1) + (this.menuItem - 1) * this.scrollStep, 6, this.scrollStep);
            // The up arrow is hidden on the first item and the down arrow on the last, although
            // the cursor still wraps around at both ends.
            if (this.menuItem > 1) {
               GameCore.arrowSprites.setFrame(0);
               GameCore.arrowSprites.draw(g, 2, 116 + this.scrollOffset - (this.scrollBarLength >> 1) - 10 - this.bounceOffsets[this.bounceIndex]);
            }

            if (this.menuItem != menuLabels[this.menuState].length - 1) {
               GameCore.arrowSprites.setFrame(1);
               GameCore.arrowSprites.draw(g, 2, 116 + this.scrollOffset + (this.scrollBarLength >> 1) + 2 + this.bounceOffsets[this.bounceIndex]);
            }

            ++this.bounceIndex;
            if (this.bounceIndex >= this.bounceOffsets.length) {
               this.bounceIndex = 0;
            }
         }
      } else if (this.menuState != 3 && this.menuState != 201 && this.menuState != 202 && this.menuState != 203 && this.menuState != 204) {
         try {
            this.scrollCount = GameCore.textResult.length;
         } catch (Exception e) {
            this.scrollCount = -1;
         }

         if (this.scrollCount > this.visibleRows) {
            if (this.scrollCount >= this.visibleRows) {
               // Always taken inside the outer check. It turns the count into the number of
               // possible first-visible lines: 20 lines with 6 rows gives 15 positions.
               this.scrollCount -= this.visibleRows - 1;
            }

            // Continuing the example, a 124-pixel text area gives a step of 124 / 15 = 8 and a bar
            // 120 pixels long.
            this.scrollStep = this.listHeight / this.scrollCount;
            this.scrollBarLength = this.scrollStep * this.scrollCount;
            g.setColor(barShadowColor);
            g.fillRect(2, this.scrollCenterY - (this.scrollBarLength >> 1) - 1, 8, this.scrollBarLength + 2);
            g.setColor(barColor);
            g.fillRect(3, this.scrollCenterY - (this.scrollBarLength >> 1), 6, this.scrollBarLength);
            g.setColor(barHighlightColor);
            // menuItem is 0-based here, because on these pages it is the first visible line rather
            // than a menu entry.
            g.fillRect(3, this.scrollCenterY - (this.scrollBarLength >> 1) + this.menuItem * this.scrollStep, 6, this.scrollStep);
            if (this.menuItem != 0 || this.menuItem == 0 && this.scrollPosition < this.topY) {
               GameCore.arrowSprites.setFrame(0);
               GameCore.arrowSprites.draw(g, 2, this.scrollCenterY - (this.scrollBarLength >> 1) - 10 - this.bounceOffsets[this.bounceIndex]);
            }

            // The down arrow shows until the first visible line reaches the start of the last full
            // page.
            if (this.menuItem < GameCore.textResult.length - this.visibleRows) {
               GameCore.arrowSprites.setFrame(1);
               GameCore.arrowSprites.draw(g, 2, this.scrollCenterY + (this.scrollBarLength >> 1) + 2 + this.bounceOffsets[this.bounceIndex]);
            }

            ++this.bounceIndex;
            if (this.bounceIndex >= this.bounceOffsets.length) {
               this.bounceIndex = 0;
            }
         }
      }

      if (this.menuState == 5) {
         int iconX = GameCore.screenWidth >> 1;
         int iconY = GameCore.screenHeight - 32;
         // Help items 7 to 14 show a picture instead of opening text. Items 9 to 13 pick frames 0
         // to 4 of one sprite set.
         switch(this.menuItem) {
         case 7:
            GameCore.powerupDroneSprites.draw(g, iconX, iconY);
            break;
         case 8:
            GameCore.powerupBlockSprites.draw(g, iconX, iconY);
            break;
         case 9:
         case 10:
         case 11:
         case 12:
         case 13:
            GameCore.powerupSprites.setFrame(this.menuItem - 9);
            GameCore.powerupSprites.draw(g, iconX, iconY);
            break;
         case 14:
            GameCore.diamondSprites.draw(g, iconX, iconY);
         }
      }

      // Both captions use the proportional small font.
      g.setFont(proportionalFont);
      // softKeysSwapped swaps the sides. When it is set, hudLeftIndex is drawn bottom right (anchor
      // 40 is BOTTOM|RIGHT) and hudRightIndex bottom left (anchor 36 is BOTTOM|LEFT).
      if (GameCore.softKeysSwapped) {
         if (this.hudLeftIndex != -1) {
            this.drawShadowedText(g, softKeyLabels[this.hudLeftIndex], GameCore.screenWidth - 2, GameCore.screenHeight - 2, Graphics.BOTTOM | Graphics.RIGHT, 0, 16777215);
         }

         if (this.hudRightIndex != -1) {
            this.drawShadowedText(g, softKeyLabels[this.hudRightIndex], 2, GameCore.screenHeight - 2, Graphics.BOTTOM | Graphics.LEFT, 0, 16777215);
         }
      } else {
         if (this.hudLeftIndex != -1) {
            this.drawShadowedText(g, softKeyLabels[this.hudLeftIndex], 2, GameCore.screenHeight - 2, Graphics.BOTTOM | Graphics.LEFT, 0, 16777215);
         }

         if (this.hudRightIndex != -1) {
            this.drawShadowedText(g, softKeyLabels[this.hudRightIndex], GameCore.screenWidth - 2, GameCore.screenHeight - 2, Graphics.BOTTOM | Graphics.RIGHT, 0, 16777215);
         }
      }

   }

   private void drawMenuItems(Graphics g, int page, int entry, int centerY) {
      // Vertically centres the entry's block of lines on centerY. With 2 lines and a 16-pixel font
      // the block is 36 pixels, so drawing starts 18 pixels above centerY.
      this.textY = centerY - (menuLabels[page][entry].length * (boldFont.getHeight() + 2) >> 1);

      for(this.itemIndex = 0; this.itemIndex < menuLabels[page][entry].length; ++this.itemIndex) {
         // The title entry uses the dimmer halo and title colours; a selected item uses the
         // stronger pair.
         if (entry == 0) {
            g.setColor(dimTextColor);
         } else {
            g.setColor(dimShadowColor);
         }

         for(this.offsetIndex = 0; this.offsetIndex < this.shadowOffsets.length; ++this.offsetIndex) {
            g.drawString(menuLabels[page][entry][this.itemIndex], (GameCore.screenWidth >> 1) + this.shadowOffsets[this.offsetIndex][0], this.textY + this.shadowOffsets[this.offsetIndex][1], Graphics.TOP | Graphics.HCENTER);
         }

         if (entry == 0) {
            g.setColor(titleColor);
         } else {
            g.setColor(textColor);
         }

         g.drawString(menuLabels[page][entry][this.itemIndex], GameCore.screenWidth >> 1, this.textY, Graphics.TOP | Graphics.HCENTER);
         this.textY += boldFont.getHeight() + 2;
      }

   }

   private void drawTitle(Graphics g, String text, int centerY) {
      // Centres one line on centerY, using the same line height as drawMenuItems so that the
      // heading lines up with a one-line title.
      this.textY = centerY - (boldFont.getHeight() + 2 >> 1);
      g.setColor(titleColor);
      g.drawString(text, GameCore.screenWidth >> 1, this.textY, Graphics.TOP | Graphics.HCENTER);
      this.textY += boldFont.getHeight() + 2;
   }

   /**
    * Draws text in the shadow colour at each of the six shadowOffsets, then draws the text itself
    * on top.
    */
   public final void drawShadowedText(Graphics g, String text, int x, int y, int anchor, int shadowColor, int color) {
      g.setColor(shadowColor);

      for(this.offsetIndex = 0; this.offsetIndex < this.shadowOffsets.length; ++this.offsetIndex) {
         g.drawString(text, x + this.shadowOffsets[this.offsetIndex][0], y + this.shadowOffsets[this.offsetIndex][1], anchor);
      }

      g.setColor(color);
      g.drawString(text, x, y, anchor);
   }

   /**
    * Same as drawShadowedText but with only the two diagonal outlineOffsets.
    */
   private void drawOutlinedText(Graphics g, String text, int x, int y, int anchor, int shadowColor, int color) {
      g.setColor(shadowColor);

      for(this.offsetIndex = 0; this.offsetIndex < this.outlineOffsets.length; ++this.offsetIndex) {
         g.drawString(text, x + this.outlineOffsets[this.offsetIndex][0], y + this.outlineOffsets[this.offsetIndex][1], anchor);
      }

      g.setColor(color);
      g.drawString(text, x, y, anchor);
   }

   public final void onUpKey() {
      // Moving the cursor happens first. The scroll step below applies only to text pages, where
      // moveCursorUp changes nothing once listScrollable is set.
      this.moveCursorUp();
      if (!this.popupActive) {
         // On list pages the key is consumed: both the input flag and the held flag are cleared.
         // On text pages they are left as they are.
         this.inputActive = false;
         GameCore.isUpHeld = false;
      } else {
         if (this.listScrollable) {
            // Moves the text down by 2 pixels, undone if that would put the first line below topY.
            // From 60, a step to 62 is taken back to 60.
            this.scrollPosition += 2;
            if (this.scrollPosition > this.topY) {
               this.scrollPosition -= 2;
            }
         }

      }
   }

   public final void onDownKey() {
      this.moveCursorDown();
      if (!this.popupActive) {
         this.inputActive = false;
         GameCore.isDownHeld = false;
      } else {
         // Scrolls the text up by 2 pixels unless the first visible line has reached the start of
         // the last full page; with 20 lines and 6 rows, scrolling stops once menuItem is 14.
         if (this.listScrollable && this.menuItem < GameCore.textResult.length) {
            this.scrollPosition -= 2;
            if (GameCore.textResult.length > this.visibleRows) {
               if (this.menuItem >= GameCore.textResult.length - this.visibleRows) {
                  this.scrollPosition += 2;
               }
            } else {
               // Always true in this branch. A text that fits within visibleRows undoes the step
               // at once and never scrolls.
               if (GameCore.textResult.length <= this.visibleRows) {
                  this.scrollPosition += 2;
                  return;
               }

               if (this.menuItem >= GameCore.textResult.length - 1) {
                  this.scrollPosition += 2;
               }
            }
         }

      }
   }

   public final void onSelectKey() {
      // Acts on the page and item as they were before the select.
      this.handleSelect();
      this.inputActive = false;
   }

   public final void enableInput() {
      this.inputActive = true;
   }

   private void handleSelect() {
      System.out.println("select");
      switch(this.menuState) {
      case 0:
         // Main page. Item 1 starts a random stage from GameCore.randomInt in mode 0. Item 2
         // enters the campaign. Item 3 opens the challenge page with both run scores reset. Item 4
         // opens options with a return to item 4. Item 5 opens help, and item 6 the scrolling
         // about text.
         switch(this.menuItem) {
         case 1:
            GameScreen.mode = 0;
            GameScreen.stageIndex = GameCore.randomInt(5);
            GameScreen.worldIndex = GameCore.randomInt(2);
            this.startLevel();
            break;
         case 2:
            GameScreen.mode = 1;
            GameCore.gameScreen.enterState(3);
            TurricanCanvas.state = 6;
            break;
         case 3:
            this.menuState = 6;
            this.menuItem = 1;
            GameScreen.firstRunScore = 0;
            GameScreen.secondRunScore = 0;
            GameScreen.finishedRuns = 0;
            break;
         case 4:
            this.returnPage = 0;
            this.returnItem = 4;
            this.menuState = 2;
            this.menuItem = 1;
            break;
         case 5:
            this.menuState = 5;
            this.menuItem = 1;
            break;
         case 6:
            GameCore.textResult = aboutText;
            this.menuState = 3;
            this.menuItem = 0;
            this.popupActive = true;
            this.scrollPosition = this.bottomY;
            break;
         case 7:
            this.savedMode = 0;
            this.savedItem = this.menuItem;
            this.savedPage = 0;
            // Width is the screen minus 14, matching text drawn from x 13.
            this.wrapText(quitQuestion, GameCore.screenWidth - 14, boldFont);
            this.popupActive = true;
            this.menuState = 200;
            this.menuItem = 0;
            // The question is shown near the top of the text area rather than scrolling in from
            // the bottom.
            this.scrollPosition = this.topY + 5;
            break;
         case 8:
            this.isMainMenu = true;
            this.menuState = 7;
            this.menuItem = 1;
            break;
         default:
            break;
         }

         return;
      case 1:
         switch(this.menuItem) {
         case 1:
            GameCore.gameScreen.enterState(3);
            TurricanCanvas.state = 6;
            break;
         case 2:
            GameScreen.worldIndex = 0;
            GameScreen.stageIndex = 2;
            this.startLevel();
            break;
         case 3:
            GameCore.gameScreen.enterState(1);
            TurricanCanvas.state = 6;
            break;
         case 4:
            GameCore.gameScreen.enterState(2);
            TurricanCanvas.state = 6;
            break;
         default:
            break;
         }

         return;
      case 2:
         switch(this.menuItem) {
         case 1:
            // The toggle is ignored while musicStartDelay is non-zero. Each toggle sets a new
            // delay: 20 after turning music off and 10 after turning it on.
            if (GameCore.musicStartDelay == 0) {
               GameCore.isMusicEnabled = !GameCore.isMusicEnabled;
               if (!GameCore.isMusicEnabled) {
                  GameCore.playMusic(-1);
                  GameCore.musicStartDelay = 20;
               } else {
                  GameCore.playMusic(0);
                  GameCore.musicStartDelay = 10;
               }
            }
            break;
         case 2:
            if (!this.isGamePaused) {
               // Cycles 0, 1, 2, then back to 0, and is locked while the game is paused.
               ++GameScreen.difficultyLevel;
               if (GameScreen.difficultyLevel > 2) {
                  GameScreen.difficultyLevel = 0;
               }
            }
            break;
         default:
            break;
         }

         return;
      case 3:
         return;
      case 4:
         switch(this.menuItem) {
         case 1:
            // Resumes the canvas state stored by openPauseMenu.
            TurricanCanvas.state = this.pendingState;
            this.isGamePaused = false;
            break;
         case 2:
            // Options opened from the pause page return to pause item 2.
            this.returnPage = 4;
            this.returnItem = 2;
            this.menuState = 2;
            this.menuItem = 1;
            break;
         case 3:
            this.menuState = 0;
            this.menuItem = 1;
            this.isGamePaused = false;
            break;
         case 4:
            this.menuState = 7;
            this.isMainMenu = false;
            this.menuItem = 1;
            break;
         default:
            break;
         }

         return;
      case 5:
         switch(this.menuItem) {
         case 1:
            GameCore.textResult = storyText;
            break;
         case 2:
            GameCore.textResult = controlsText;
            break;
         case 3:
            GameCore.textResult = platformStagesText;
            break;
         case 4:
            GameCore.textResult = jetpackText;
            break;
         case 5:
            GameCore.textResult = shooterStagesText;
            break;
         case 6:
            GameCore.textResult = challengesText;
            break;
         default:
            break;
         }

         // Items 1 to 6 open their text at the top of page 100. Later items only show an icon in
         // paint and do nothing on select.
         if (this.menuItem < 7) {
            this.selectedLevel = this.menuItem;
            this.menuState = 100;
            this.menuItem = 0;
            this.popupActive = true;
            this.scrollPosition = this.topY;
            return;
         }
         break;
      case 6:
         // Each challenge sets its mode, world and stage, then shows the intro text for the next
         // run on page 101. Mode 4 picks stage 0 or 4 from a random draw below or at least 5 out
         // of 10.
         switch(this.menuItem) {
         case 1:
            GameScreen.mode = 2;
            GameScreen.worldIndex = 0;
            GameScreen.stageIndex = 1;
            break;
         case 2:
            GameScreen.mode = 3;
            GameScreen.worldIndex = GameCore.randomInt(3);
            GameScreen.stageIndex = 1 + GameCore.randomInt(3);
            break;
         case 3:
            GameScreen.mode = 4;
            GameScreen.worldIndex = GameCore.randomInt(3);
            if (GameCore.randomInt(10) < 5) {
               GameScreen.stageIndex = 0;
            } else {
               GameScreen.stageIndex = 4;
            }
            break;
         default:
            break;
         }

         this.showResultText();
         return;
      case 7:
         switch(this.menuItem) {
         case 1:
            GameScreen.worldIndex = 0;
            GameScreen.stageIndex = 1;
            this.startLevel();
            break;
         case 2:
            GameScreen.worldIndex = 0;
            GameScreen.stageIndex = 2;
            this.startLevel();
            break;
         default:
            break;
         }

         return;
      case 100:
         return;
      case 101:
         // Select on the intro page starts the run. Modes 2 and 3 use game state 0 and mode 4 uses
         // state 1.
         switch(GameScreen.mode) {
         case 2:
            GameCore.gameScreen.enterState(0);
            TurricanCanvas.state = 6;
            break;
         case 3:
            GameCore.gameScreen.enterState(0);
            TurricanCanvas.state = 6;
            break;
         case 4:
            GameCore.gameScreen.enterState(1);
            TurricanCanvas.state = 6;
            break;
         default:
            break;
         }

         return;
      case 102:
         switch(GameScreen.mode) {
         case 2:
         case 3:
         case 4:
            this.menuState = 0;
            this.menuItem = 3;
            this.popupActive = false;
            break;
         default:
            break;
         }

         return;
      case 200:
         // Only the quit prompt opened from main item 7 saves the grid and settings and then sets
         // canvas state 10; select from any other origin does nothing.
         if (this.savedMode == 0 && this.savedItem == 7) {
            this.saveRecord(0);
            this.saveRecord(1);
            TurricanCanvas.state = 10;
         }

         return;
      case 201:
         // Moves on to the scrolling help texts, restarting from the bottom of the area.
         this.menuState = 202;
         GameCore.textResult = helpTexts;
         this.menuItem = 0;
         this.popupActive = true;
         this.scrollPosition = this.bottomY;
         return;
      case 202:
         this.menuState = 0;
         this.menuItem = 6;
         this.popupActive = false;
         this.scrollPosition = this.bottomY;
         return;
      case 204:
         this.menuState = 0;
         this.menuItem = 2;
         this.popupActive = false;
         return;
      default:
         this.inputActive = false;
         break;
      }
   }

   public final void handleBack() {
      System.out.println("back");
      // Each page goes back to the page and item it was opened from.
      switch(this.menuState) {
      case 1:
         this.menuState = 0;
         this.menuItem = 1;
         break;
      case 2:
         this.menuState = this.returnPage;
         this.menuItem = this.returnItem;
         // Settings are saved each time the options page is left, from either the main menu or the
         // pause menu.
         this.saveRecord(1);
         break;
      case 3:
      case 201:
      case 202:
      case 203:
         this.menuState = 0;
         this.menuItem = 6;
         this.popupActive = false;
         break;
      case 4:
         // Same as choosing resume on the pause page.
         TurricanCanvas.state = this.pendingState;
         this.isGamePaused = false;
         break;
      case 5:
         this.menuState = 0;
         this.menuItem = 5;
         break;
      case 6:
         this.menuState = 0;
         this.menuItem = 3;
         break;
      case 7:
         if (this.isMainMenu) {
            // The flag is cleared, so a later visit to page 7 must set it again.
            this.isMainMenu = false;
            this.menuState = 0;
            this.menuItem = 1;
         } else {
            this.menuState = 4;
            this.menuItem = 1;
         }
         break;
      case 100:
         this.menuState = 5;
         this.menuItem = this.selectedLevel;
         this.popupActive = false;
         break;
      case 200:
         this.menuState = this.savedPage;
         this.menuItem = 1;
         this.popupActive = false;
         // Restores the cursor to main item 2 or 7 when the prompt came from one of them; any
         // other origin lands on item 1.
         if (this.savedMode == 0) {
            switch(this.savedItem) {
            case 2:
               this.menuItem = 2;
               break;
            case 7:
               this.menuItem = 7;
               break;
            default:
               break;
            }
         }
         break;
      default:
         break;
      }

   }

   private void moveCursorUp() {
      // Text pages that do not scroll by key move the line index directly, clamped at 0.
      if (this.popupActive && !this.listScrollable) {
         --this.menuItem;
         if (this.menuItem < 0) {
            this.menuItem = 0;
            return;
         }
      } else if (!this.popupActive) {
         // Up is ignored on the options page while paused.
         if (this.isGamePaused && this.menuState == 2) {
            return;
         }

         --this.menuItem;
         // Wraps from item 1 to the last item, skipping the title entry. With 8 entries, up from
         // item 1 goes to item 7.
         if (this.menuItem < 1) {
            this.menuItem = menuLabels[this.menuState].length - 1;
         }
      }

   }

   private void moveCursorDown() {
      if (this.popupActive && !this.listScrollable) {
         ++this.menuItem;
         if (this.menuItem > GameCore.textResult.length - 1) {
            this.menuItem = GameCore.textResult.length - 1;
            return;
         }
      } else if (!this.popupActive) {
         if (this.isGamePaused && this.menuState == 2) {
            // While paused, down is pinned to item 1, so only the first option can be reached from
            // the pause menu.
            ++this.menuItem;
            if (this.menuItem > 1) {
               this.menuItem = 1;
               return;
            }
         } else {
            ++this.menuItem;
            // Wraps from the last item back to item 1.
            if (this.menuItem > menuLabels[this.menuState].length - 1) {
               this.menuItem = 1;
            }
         }
      }

   }

   /**
    * Opens the pause page. state is the canvas state that resume or back returns to, and
    * isGamePaused locks the options reached from here until the pause page is left.
    */
   public final void openPauseMenu(int state) {
      this.pendingState = state;
      this.menuState = 4;
      this.menuItem = 1;
      this.popupActive = false;
      this.isGamePaused = true;
   }

   // Splits text into lines no wider than maxWidth; "^" forces a line break.
   // lineBreaks holds start/end pairs, -5 marks a word cut mid-way and -1 ends the list.
   public final void wrapText(String text, int maxWidth, Font font) {
      try {
         this.scanIndex = 0;
         this.lastSpaceIndex = 0;
         this.lineStart = 0;
         this.wrapDone = false;
         this.lineCount = 0;
         this.breakCount = 0;

         while(!this.wrapDone) {
            // A space records the last break point and is skipped without any width check.
            if (text.substring(this.scanIndex, this.scanIndex + 1).equals(" ")) {
               this.lastSpaceIndex = this.scanIndex++;
            } else if (text.substring(this.scanIndex, this.scanIndex + 1).equals("^")) {
               this.lastSpaceIndex = this.scanIndex;
               this.forceBreak = true;
            } else if (font.stringWidth(text.substring(this.lineStart, this.scanIndex)) < maxWidth) {
               if (this.scanIndex + 1 < text.length()) {
                  ++this.scanIndex;
               } else {
                  this.lineFull = true;
                  this.wrapDone = true;
               }
            } else {
               this.lineFull = true;
            }

            if (this.lineFull || this.forceBreak) {
               this.lineBreaks[this.breakCount++] = this.lineStart;
               ++this.lineCount;
               if (this.forceBreak) {
                  // A forced break ends the line at "^" and starts the next one just after it. Two
                  // in a row give an empty line: "A^^B" wraps to "A", "", "B".
                  this.lineBreaks[this.breakCount++] = this.scanIndex;
                  if (this.scanIndex + 1 < text.length()) {
                     ++this.scanIndex;
                  }

                  this.forceBreak = false;
                  this.lineStart = this.scanIndex;
               } else if (this.wrapDone) {
                  // The final line runs to the end of the text, and -1 ends the list.
                  this.lineBreaks[this.breakCount++] = this.scanIndex + 1;
                  this.lineBreaks[this.breakCount++] = -1;
               } else if (this.lastSpaceIndex <= this.lineStart) {
                  this.lineBreaks[this.breakCount++] = this.scanIndex;
                  this.lineBreaks[this.breakCount++] = -5;
                  this.lineStart = this.scanIndex;
               } else {
                  // The next line starts at the space, which the trim in the second pass removes.
                  this.lineBreaks[this.breakCount++] = this.lastSpaceIndex;
                  this.lineStart = this.lastSpaceIndex;
               }

               this.lineFull = false;
            }
         }

         // lineCount now equals the number of start/end pairs, so the array fits exactly.
         GameCore.textResult = new String[this.lineCount];
         this.lineCount = 0;
         this.breakCount = 0;
         this.wrapDone = false;

         while(this.lineBreaks[this.breakCount] != -1) {
            if (this.lineBreaks[this.breakCount] == -5) {
               // A -5 marker takes one slot and leaves the previous line's text as it is.
               GameCore.textResult[this.lineCount - 1] = GameCore.textResult[this.lineCount - 1] + "";
               ++this.breakCount;
            } else {
               // Trimming drops the space at the start or end of a line produced by a word break.
               GameCore.textResult[this.lineCount++] = text.substring(this.lineBreaks[this.breakCount], this.lineBreaks[this.breakCount + 1]).trim();
               this.breakCount += 2;
            }
         }
      } catch (Exception e) {
      }

   }

   /**
    * The header is firstRunTitle before the first run and secondRunTitle before the second,
    * followed by a blank line ("^^") and the text for the mode.
    */
   private void showResultText() {
      switch(GameScreen.mode) {
      case 2:
         if (GameScreen.finishedRuns == 0) {
            this.wrapText(GameScreen.firstRunTitle + "^^" + GameScreen.survivalText, GameCore.screenWidth - 14, boldFont);
         } else {
            this.wrapText(GameScreen.secondRunTitle + "^^" + GameScreen.survivalText, GameCore.screenWidth - 14, boldFont);
         }
         break;
      case 3:
         if (GameScreen.finishedRuns == 0) {
            this.wrapText(GameScreen.firstRunTitle + "^^" + GameScreen.timeTrialText, GameCore.screenWidth - 14, boldFont);
         } else {
            this.wrapText(GameScreen.secondRunTitle + "^^" + GameScreen.timeTrialText, GameCore.screenWidth - 14, boldFont);
         }
         break;
      case 4:
         if (GameScreen.finishedRuns == 0) {
            this.wrapText(GameScreen.firstRunTitle + "^^" + GameScreen.shooterScoreText, GameCore.screenWidth - 14, boldFont);
         } else {
            this.wrapText(GameScreen.secondRunTitle + "^^" + GameScreen.shooterScoreText, GameCore.screenWidth - 14, boldFont);
         }
         break;
      default:
         break;
      }

      // The intro page sits near the top, and select on it starts the run.
      this.menuState = 101;
      this.menuItem = 0;
      this.popupActive = true;
      this.scrollPosition = this.topY + 2;
   }

   public final void startLevel() {
      // Stage 0 uses game state 1 and stage 4 uses state 2, both going straight to canvas state 6.
      // Stages 1 to 3 use state 0, render the game into buffer1, paint the menu into buffer2
      // unless skipBackdrop is set, and go to canvas state 9.
      switch(GameScreen.stageIndex) {
      case 0:
         GameCore.gameScreen.enterState(1);
         TurricanCanvas.state = 6;
         break;
      case 1:
      case 2:
      case 3:
         GameCore.gameScreen.enterState(0);
         if (!this.skipBackdrop) {
            this.paint(GameCore.buffer2.getGraphics());
         }

         GameCore.gameScreen.render(GameCore.buffer1.getGraphics());
         TurricanCanvas.state = 9;
         break;
      case 4:
         GameCore.gameScreen.enterState(2);
         TurricanCanvas.state = 6;
         break;
      default:
         break;
      }

      this.skipBackdrop = false;
      // Stamped for every stage, including ones outside 0 to 4 that start nothing.
      GameCore.startTime = System.currentTimeMillis();
   }

   /**
    * Challenge modes 2 to 4 are played twice and compared. Mode 3 ranks the lower score higher,
    * the other modes the higher one. Mode 1 records campaign progress, and mode 0 just
    * returns to the menu.
    */
   public final void handleResult() {
      if (GameScreen.mode >= 2) {
         TurricanCanvas.state = 2;
         if (GameScreen.mode == 3) {
            // A score of -1 marks a failed run and becomes 1000, which loses to any finished time.
            // Otherwise the time taken is stored: timeLeft 120 gives 300 - 120 = 180.
            if (GameScreen.score != -1) {
               GameScreen.score = 300 - GameScreen.timeLeft;
            } else {
               GameScreen.score = 1000;
            }
         }

         // After the first run, showResultText sees finishedRuns as 1 and so shows the header for
         // the second run.
         if (GameScreen.finishedRuns == 0) {
            GameScreen.firstRunScore = GameScreen.score;
            ++GameScreen.finishedRuns;
            this.showResultText();
            return;
         }

         GameScreen.secondRunScore = GameScreen.score;
         // firstRunWinsText when the first run wins, secondRunWinsText when the second run wins,
         // tieText on a tie.
         if (GameScreen.firstRunScore > GameScreen.secondRunScore && GameScreen.mode != 3 || GameScreen.firstRunScore < GameScreen.secondRunScore && GameScreen.mode == 3) {
            this.scoreHeader = GameScreen.firstRunWinsText;
         } else if (GameScreen.secondRunScore > GameScreen.firstRunScore && GameScreen.mode != 3 || GameScreen.secondRunScore < GameScreen.firstRunScore && GameScreen.mode == 3) {
            this.scoreHeader = GameScreen.secondRunWinsText;
         } else {
            this.scoreHeader = GameScreen.tieText;
         }

         // The result lines are joined with "^" so that wrapText puts each title and score on its
         // own line, with a blank line after the verdict.
         this.scoreHeader = this.scoreHeader + "^^" + GameScreen.firstRunTitle;
         // A score of -1, or 1000 in mode 3, prints failedText in place of a number.
         if (GameScreen.firstRunScore != -1 && (GameScreen.firstRunScore != 1000 || GameScreen.mode != 3)) {
            this.scoreHeader = this.scoreHeader + "^" + GameScreen.firstRunScore;
         } else {
            this.scoreHeader = this.scoreHeader + "^" + GameScreen.failedText;
         }

         this.scoreHeader = this.scoreHeader + "^" + GameScreen.secondRunTitle;
         if (GameScreen.secondRunScore != -1 && (GameScreen.secondRunScore != 1000 || GameScreen.mode != 3)) {
            this.scoreHeader = this.scoreHeader + "^" + GameScreen.secondRunScore;
         } else {
            this.scoreHeader = this.scoreHeader + "^" + GameScreen.failedText;
         }

         this.wrapText(this.scoreHeader, GameCore.screenWidth - 14, boldFont);
         this.menuState = 102;
         this.menuItem = 0;
         this.popupActive = true;
         this.scrollPosition = this.topY + 2;
      } else if (GameScreen.mode == 0) {
         this.menuState = 0;
         this.menuItem = 1;
         GameCore.pendingState = 0;
         TurricanCanvas.state = 5;
      } else {
         if (GameScreen.mode == 1) {
            // Each cell keeps the best score and the most diamonds. A new best score also moves
            // the grid selection to this cell.
            if (GameScreen.score > GameScreen.tileScores[GameScreen.worldIndex][GameScreen.stageIndex]) {
               GameScreen.tileScores[GameScreen.worldIndex][GameScreen.stageIndex] = GameScreen.score;
               GameScreen.selectedRow = GameScreen.worldIndex;
               GameScreen.selectedCol = GameScreen.stageIndex;
            }

            if (GameScreen.stageDiamonds > GameScreen.diamondCounts[GameScreen.worldIndex][GameScreen.stageIndex]) {
               GameScreen.diamondCounts[GameScreen.worldIndex][GameScreen.stageIndex] = GameScreen.stageDiamonds;
            }

            this.skipBackdrop = true;
            // A finished cell holds at least 2 plus the difficulty, so clearing it on difficulty 1
            // stores 3, and a later run on difficulty 0 leaves that 3 in place.
            if (2 + GameScreen.difficultyLevel > GameScreen.tileAvailable[GameScreen.worldIndex][GameScreen.stageIndex]) {
               GameScreen.tileAvailable[GameScreen.worldIndex][GameScreen.stageIndex] = 2 + GameScreen.difficultyLevel;
            }

            if (GameScreen.stageIndex < 4) {
               ++GameScreen.stageIndex;
               // The next stage in the row is raised from 0 to 1 and is otherwise left as it is.
               if (GameScreen.tileAvailable[GameScreen.worldIndex][GameScreen.stageIndex] == 0) {
                  GameScreen.tileAvailable[GameScreen.worldIndex][GameScreen.stageIndex] = 1;
               }
            } else {
               // After the fifth stage, column 0 of the next row is opened if it exists. Finishing
               // row 2 goes to the ending screen instead of back to the menu.
               if (GameScreen.worldIndex < GameScreen.tileAvailable.length - 1 && GameScreen.tileAvailable[GameScreen.worldIndex + 1][0] == 0) {
                  GameScreen.tileAvailable[GameScreen.worldIndex + 1][0] = 1;
               }

               if (GameScreen.worldIndex == 2) {
                  this.enterEndScreen();
                  return;
               }
            }

            GameCore.pendingState = 0;
            TurricanCanvas.state = 5;
         }

      }
   }

   public final void handleConfirm() {
      if (GameScreen.mode >= 2) {
         // Modes 3 and 4 record the run as failed with -1; mode 2 keeps its current score.
         if (GameScreen.mode > 2) {
            GameScreen.score = -1;
         }

         this.handleResult();
      } else {
         // Modes 0 and 1 return straight to main item 1.
         this.menuState = 0;
         this.menuItem = 1;
         this.popupActive = false;
         GameCore.pendingState = 0;
         TurricanCanvas.state = 5;
      }

   }

   /**
    * Scrolls endingText over the game picture, starting just below the list. Select then goes to
    * main menu item 2.
    */
   private void enterEndScreen() {
      GameCore.gameScreen.enterState(4);
      GameCore.textResult = GameScreen.endingText;
      this.menuState = 204;
      this.menuItem = 0;
      this.popupActive = true;
      // The first line starts just below the clipped area and scrolls in from the bottom.
      this.scrollPosition = this.bottomY + 2;
      TurricanCanvas.state = 2;
   }
}
