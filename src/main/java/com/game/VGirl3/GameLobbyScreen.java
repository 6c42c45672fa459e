/*
 * Runs a lobby screen as a state machine, where `state` selects what paint draws and how
 * keyPressed and onSoftKey react. onStart clears the cursors, reads localized labels from the
 * "-gamelobby" text resource and then unloads it, loads the arrow and bullet images, and sets the
 * soft key labels for the starting state. In the menu state the fire key copies the highlighted
 * menu index straight into `state`, so menu order must match states 0 to 4. The leaderboard,
 * stats, rating and recommend lists all share scrollOffset, and resetCursors clears it whenever a
 * sub-screen is entered. Soft keys return to the menu, move to a reply state, or pass control
 * elsewhere through MainCanvas.handleMessage and then reset this layer.
 */
package com.game.VGirl3;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.al.game.Scene;
import com.al.game.events.GameContext;
import com.al.game.events.TextResource;

public class GameLobbyScreen extends Scene {
   private String playerName = "noname";
   private Image arrowsImage;
   private Image bulletImage;
   private Vector pendingItems = null;
   private Vector chatLog = null;
   private final int STATE_START = 0;
   private final int COLOR_WHITE = 16777215;
   private final int COLOR_BORDER_LIGHT = 11645104;
   private final int COLOR_BORDER_MID = 9867144;
   private final int COLOR_BORDER_DARK = 3684408;
   private final int COLOR_FILL = 5936377;
   private final int COLOR_HIGHLIGHT = 12763854;
   private final int COLOR_CURSOR_BAR = 2860767;
   private final int COLOR_ROW_HIGHLIGHT = 14282751;
   /**
    * Holds x, y, width and height of the title box; drawTitleBar rewrites width and height on
    * every paint from the label width.
    */
   private final int[] titleBounds = new int[]{4, 35, 0, 0};
   /**
    * Index 0 and 1 are the two title box outlines, 2 its fill, and 3 and 4 the pair of lines that
    * run from the box to the right screen edge.
    */
   private final int[] titleColors = new int[]{0, 13431038, 2391204, COLOR_WHITE, 2055602};
   /**
    * Index 0 is the panel background, 1 its inner outline, and 2 and 3 the alternating row stripes
    * used by panel style 2.
    */
   private final int[] panelColors = new int[]{1069200, 11061497, 283033, 30903};
   private final int STATE_LEADERBOARD = 0;
   private final int STATE_MY_STATS = 1;
   private final int STATE_RATE_GAME = 2;
   private final int STATE_RECOMMEND = 3;
   private final int STATE_RESERVED = 4;
   private final int STATE_MENU = 5;
   private final int STATE_RATE_REPLY = 6;
   private final int STATE_RECOMMEND_LIST = 7;
   private final int STATE_JOIN = 8;
   private final int STATE_JOINED = 9;
   private final int STATE_WELCOME_BACK = 10;
   private final int STATE_ERROR = 11;
   public static String gameTitle = "Game Lobby";
   /**
    * Starts as the menu state, but the constructor always overwrites it with its argument.
    */
   private int state = 5;
   private int menuIndex = 0;
   /**
    * Must not exceed menuLabels.length, because drawMenu indexes menuLabels up to menuCount - 1.
    */
   private int menuCount = 5;
   private String statusMessage = "";
   /**
    * Sets the window size of the leaderboard, stats and rating lists and the stripe count, so it
    * also sets stripe height: (215 - 4) / 7 = 30 px.
    */
   private int visibleRows = 7;
   private int visibleRecommendRows = 5;
   private int textPaddingX = 10;
   private int textOffsetY = 12;
   /**
    * Sets the vertical step between text rows. It is separate from the 30 px stripe height
    * computed from visibleRows.
    */
   private int rowHeight = 29;
   private int cursorHeight = 20;
   /**
    * Width and height of the main panel drawn at panelOrigin.
    */
   private final int[] panelSize;
   private final int[] recommendPanelSize;
   private String pendingInput;
   /**
    * Starts empty, so the recommend list draws no entries and its scroll limit 0 - 5 is negative,
    * which keeps scrollOffset at 0.
    */
   private String[] recommendList;
   private final int[] panelOrigin;
   private final int[] recommendOrigin;
   private final int titleHeight;
   /**
    * Width and height of the clip rectangle each stats row is drawn into; text wider than 200 px
    * scrolls on the selected row.
    */
   private int[] marqueeClip;
   private int rowCursor;
   /**
    * X position of the scrolling text on the selected stats row, moved by one pixel per paint.
    */
   private int marqueeX;
   private String lobbyTitle;
   private String joinLobbyLabel;
   private String[] menuLabels;
   private String leaderboardTitle;
   private String myStatsTitle;
   private String[] myStatsLabels;
   /**
    * Read by drawMyStats and drawScrollArrows; the constructor points it at the same array as
    * myStatsLabels.
    */
   private String[] marqueeLabels;
   private String rateGameTitle;
   private String[] rateGameLabels;
   private String[] rateGameReplies;
   private String recommendTitle;
   private String recommendLabel;
   private String[] recommendLines;
   private String joinSuccessLabel;
   private String welcomeBackLabel;
   private String errorMsg;
   /**
    * Ten leaderboard names, all blank here, shown seven at a time.
    */
   private String[] nickEntries;
   /**
    * Index of the first entry shown in whichever list is active; shared by every scrolling state.
    */
   private int scrollOffset;
   /**
    * Row of the rating highlight inside the visible window, so the chosen label is
    * rateGameLabels[scrollOffset + rateCursor].
    */
   private int rateCursor;
   private String homeUrl;

   /**
    * Sets the fixed layout geometry and allocates the label arrays that loadLabels fills.
    * stateParam picks the first screen, for example 8 for join or 10 for welcome back.
    */
   public GameLobbyScreen(int stateParam) {
      super(gameTitle);
      this.panelSize = new int[]{230, 215};
      this.recommendPanelSize = new int[]{230, 130};
      this.pendingInput = "";
      this.recommendList = new String[0];
      this.panelOrigin = new int[]{5, 70};
      this.recommendOrigin = new int[]{5, 140};
      this.titleHeight = 25;
      this.marqueeClip = new int[]{200, 20};
      this.rowCursor = 0;
      this.menuLabels = new String[5];
      this.myStatsLabels = new String[7];
      // Aliased rather than copied, so the stats labels that loadLabels writes into myStatsLabels
      // are the ones drawMyStats shows.
      this.marqueeLabels = this.myStatsLabels;
      this.rateGameLabels = new String[10];
      this.rateGameReplies = new String[2];
      this.nickEntries = new String[]{"", "", "", "", "", "", "", "", "", ""};
      this.scrollOffset = 0;
      this.rateCursor = 0;
      this.homeUrl = "http://www.google.com";
      this.state = stateParam;
   }

   /**
    * Order matters: loadLabels must fill the arrays before the first paint, and the soft labels
    * are popped and pushed last.
    */
   protected void onStart() {
      this.resetCursors();
      this.loadLabels();

      // If an image fails to load the exception is dropped and the image field stays null.
      try {
         this.arrowsImage = Image.createImage("/avatar_arrows.png");
         this.bulletImage = Image.createImage("/chat_bullet.jpg");
      } catch (Exception e) {
      }

      ((MainCanvas)this.getStage()).popSoftLabels();
      // Menu state shows the Menu label on the left; join (8) and joined (9) show Ok and welcome
      // back (10) shows Next on the right. Any other state is left with no labels pushed.
      if (this.state == 5) {
         ((MainCanvas)this.getStage()).pushSoftLabels(MainCanvas.softKeyMenu, (String)null);
      } else if (this.state == 8) {
         ((MainCanvas)this.getStage()).pushSoftLabels((String)null, MainCanvas.softKeyOk);
      } else if (this.state == 9) {
         ((MainCanvas)this.getStage()).pushSoftLabels((String)null, MainCanvas.softKeyOk);
      } else if (this.state == 10) {
         ((MainCanvas)this.getStage()).pushSoftLabels((String)null, MainCanvas.softKeyNext);
      }

   }

   /**
    * Puts the screen back to the top of a list with no status text; called on start and before
    * each menu selection.
    */
   private void resetCursors() {
      this.scrollOffset = 0;
      this.rateCursor = 0;
      this.rowCursor = 0;
      this.statusMessage = "";
   }

   /**
    * Every getText call must come between load and unload. If load throws IOException, the trace
    * is printed and the lookups still run.
    */
   private void loadLabels() {
      TextResource resources = this.getStage().getMidlet().getResourceLoader();

      try {
         resources.load("-gamelobby");
      } catch (IOException e) {
         e.printStackTrace();
      }

      this.lobbyTitle = resources.getText("LOBBY_TITLE");
      this.joinLobbyLabel = resources.getText("JOIN_LOBBY_LABEL");
      this.menuLabels[0] = resources.getText("LOBBY_OPTION_LABEL[0]");
      this.menuLabels[1] = resources.getText("LOBBY_OPTION_LABEL[1]");
      this.menuLabels[2] = resources.getText("LOBBY_OPTION_LABEL[2]");
      this.menuLabels[3] = resources.getText("LOBBY_OPTION_LABEL[3]");
      this.menuLabels[4] = resources.getText("LOBBY_OPTION_LABEL[4]");
      this.leaderboardTitle = resources.getText("LEADERBOARD_TITLE");
      this.myStatsTitle = resources.getText("MY_STATS_TITLE");
      this.myStatsLabels[0] = resources.getText("MY_STATS_LABEL[0]");
      this.myStatsLabels[1] = resources.getText("MY_STATS_LABEL[1]");
      this.myStatsLabels[2] = resources.getText("MY_STATS_LABEL[2]");
      this.myStatsLabels[3] = resources.getText("MY_STATS_LABEL[3]");
      this.myStatsLabels[4] = resources.getText("MY_STATS_LABEL[4]");
      this.myStatsLabels[5] = resources.getText("MY_STATS_LABEL[5]");
      this.myStatsLabels[6] = resources.getText("MY_STATS_LABEL[6]");
      this.rateGameTitle = resources.getText("RATE_GAME_TITLE");
      this.rateGameLabels[0] = resources.getText("RATE_GAME_LABEL[0]");
      this.rateGameLabels[1] = resources.getText("RATE_GAME_LABEL[1]");
      this.rateGameLabels[2] = resources.getText("RATE_GAME_LABEL[2]");
      this.rateGameLabels[3] = resources.getText("RATE_GAME_LABEL[3]");
      this.rateGameLabels[4] = resources.getText("RATE_GAME_LABEL[4]");
      this.rateGameLabels[5] = resources.getText("RATE_GAME_LABEL[5]");
      this.rateGameLabels[6] = resources.getText("RATE_GAME_LABEL[6]");
      this.rateGameLabels[7] = resources.getText("RATE_GAME_LABEL[7]");
      this.rateGameLabels[8] = resources.getText("RATE_GAME_LABEL[8]");
      this.rateGameLabels[9] = resources.getText("RATE_GAME_LABEL[9]");
      this.rateGameReplies[0] = resources.getText("RATE_GAME_REPLY_LABEL[0]");
      this.rateGameReplies[1] = resources.getText("RATE_GAME_REPLY_LABEL[1]");
      this.recommendTitle = resources.getText("RECOMMEND_TITLE");
      this.recommendLabel = resources.getText("RECOMMEND_LABEL");
      // Splits the recommend reply into lines no wider than 200 px, which drawRecommendList draws
      // one per row.
      this.recommendLines = MainCanvas.getFontRenderer().wrapText(resources.getText("RECOMMEND_LABEL_REPLY"), 200);
      this.joinSuccessLabel = resources.getText("JOIN_LOBBY_SUCCESS_LABEL");
      this.welcomeBackLabel = resources.getText("WELCOME_BACK_LABEL");
      this.errorMsg = resources.getText("ERROR_MSG");
      resources.unload();
   }

   /**
    * Drops the images and label arrays and asks for garbage collection so their memory can be
    * reclaimed while the scene is stopped.
    */
   public void onStop() {
      super.onStop();
      this.arrowsImage = null;
      this.bulletImage = null;
      this.menuLabels = null;
      this.rateGameLabels = null;
      this.rateGameReplies = null;
      this.recommendLines = null;
      this.nickEntries = null;
      System.gc();
   }

   /**
    * Changes only the state; the cursors and soft key labels are left as they are.
    */
   public void setLobbyState(int stateParam) {
      this.state = stateParam;
   }

   /**
    * Soft key type -7 is dispatched on the label text it carries, while type -6 always leaves for
    * the main menu and resets this layer.
    */
   protected void onSoftKey(int typeParam, String labelParam) {
      if (typeParam == -7) {
         if (labelParam.equals(MainCanvas.softKeyBack)) {
            this.state = 5;
            this.menuIndex = 0;
            ((MainCanvas)this.getStage()).popSoftLabels();
            ((MainCanvas)this.getStage()).pushSoftLabels(MainCanvas.softKeyMenu, (String)null);
         } else if (labelParam.equals(MainCanvas.softKeySend)) {
            // Send moves the rating screen (2) to its reply (6) and the recommend screen (3) to
            // its list (7). Either way the soft keys become Ok only.
            if (this.state == 2) {
               this.state = 6;
            } else if (this.state == 3) {
               this.state = 7;
            }

            ((MainCanvas)this.getStage()).popSoftLabels();
            ((MainCanvas)this.getStage()).pushSoftLabels((String)null, MainCanvas.softKeyOk);
         } else if (labelParam.equals(MainCanvas.softKeyOk)) {
            // Ok in state 8 opens the nick name screen and in state 9 the main menu. In any other
            // state, such as 6, 7 or 11, it returns to the lobby menu at entry 0.
            if (this.state == 8) {
               ((MainCanvas)this.getStage()).handleMessage(GameContext.forName("Nick Name"));
               // After control is handed off, this layer is reset by its own name.
               this.getStage().resetLayerNamed(this.getName());
            } else if (this.state == 9) {
               ((MainCanvas)this.getStage()).handleMessage(GameContext.forName("Main Menu"));
               this.getStage().resetLayerNamed(this.getName());
            } else {
               this.state = 5;
               this.menuIndex = 0;
               ((MainCanvas)this.getStage()).popSoftLabels();
               ((MainCanvas)this.getStage()).pushSoftLabels(MainCanvas.softKeyMenu, (String)null);
            }
         } else if (labelParam.equals(MainCanvas.softKeyNext) && this.state == 10) {
            ((MainCanvas)this.getStage()).handleMessage(GameContext.forName("Main Menu"));
            this.getStage().resetLayerNamed(this.getName());
         }
      } else if (typeParam == -6) {
         ((MainCanvas)this.getStage()).handleMessage(GameContext.forName("Main Menu"));
         this.getStage().resetLayerNamed(this.getName());
      }

   }

   /**
    * Key -1 moves up and -2 moves down in the list of the current state, and -5 in the menu
    * selects the highlighted entry. States without a case ignore keys.
    */
   protected void keyPressed(int wParam, long lParam) {
      switch(this.state) {
      case 0:
         if (wParam == -1) {
            // Both tests reduce to scrollOffset <= 0, so the list stops at its first entry.
            if (this.scrollOffset <= 0 || this.scrollOffset == 0) {
               break;
            }

            --this.scrollOffset;
         } else if (wParam == -2 && this.scrollOffset < this.nickEntries.length - this.visibleRows) {
            ++this.scrollOffset;
         }
         break;
      case 1:
         if (wParam == -1) {
            // Any selection move restarts the marquee at the text's left edge: 5 + 10 + 5 = 20.
            this.marqueeX = this.panelOrigin[0] + this.textPaddingX + 5;
            // The cursor moves inside the window first, and the list scrolls only when the cursor
            // is already on the top or bottom row.
            if (this.rowCursor <= 0 || this.rowCursor == 0) {
               if (this.scrollOffset <= 0 || this.scrollOffset == 0) {
                  break;
               }

               --this.scrollOffset;
            } else {
               --this.rowCursor;
            }
         } else if (wParam == -2) {
            this.marqueeX = this.panelOrigin[0] + this.textPaddingX + 5;
            if (this.rowCursor < this.visibleRows - 1) {
               ++this.rowCursor;
            } else if (this.scrollOffset < this.myStatsLabels.length - this.visibleRows) {
               ++this.scrollOffset;
            }
         }
         break;
      case 2:
         if (wParam == -1) {
            if (this.rateCursor <= 0 || this.rateCursor == 0) {
               if (this.scrollOffset <= 0 || this.scrollOffset == 0) {
                  break;
               }

               --this.scrollOffset;
            } else {
               --this.rateCursor;
            }
         } else if (wParam == -2) {
            if (this.rateCursor < this.visibleRows - 1) {
               ++this.rateCursor;
            } else if (this.scrollOffset < this.rateGameLabels.length - this.visibleRows) {
               ++this.scrollOffset;
            }
         }
         break;
      case 5:
         if (wParam == -1) {
            if (this.menuIndex <= 0 || this.menuIndex == 0) {
               break;
            }

            --this.menuIndex;
         } else if (wParam == -2) {
            // Keeps menuIndex in 0..menuCount - 1 with no wrap-around.
            if (this.menuIndex < this.menuCount - 1) {
               ++this.menuIndex;
            }
         } else if (wParam == -5) {
            // Reset before the state changes so the chosen sub-screen opens at its top with the
            // cursor on row 0.
            this.resetCursors();
            // the selected menu entry becomes the new state
            this.state = this.menuIndex;
            // Leaderboard (0) and stats (1) get Back on the right, and rating (2) and recommend
            // (3) get Send, which onSoftKey turns into a reply state.
            switch(this.state) {
            case 0:
               ((MainCanvas)this.getStage()).popSoftLabels();
               ((MainCanvas)this.getStage()).pushSoftLabels(MainCanvas.softKeyMenu, MainCanvas.softKeyBack);
               break;
            case 1:
               ((MainCanvas)this.getStage()).popSoftLabels();
               ((MainCanvas)this.getStage()).pushSoftLabels(MainCanvas.softKeyMenu, MainCanvas.softKeyBack);
               break;
            case 2:
               ((MainCanvas)this.getStage()).popSoftLabels();
               ((MainCanvas)this.getStage()).pushSoftLabels(MainCanvas.softKeyMenu, MainCanvas.softKeySend);
               break;
            case 3:
               ((MainCanvas)this.getStage()).popSoftLabels();
               ((MainCanvas)this.getStage()).pushSoftLabels(MainCanvas.softKeyMenu, MainCanvas.softKeySend);
               break;
            case 4:
               // Selecting entry 4 ends the MIDlet.
               VGirl3MIDlet.getInstance().notifyDestroyed();
            }
         }
         break;
      case 7:
         if (wParam == -1) {
            if (this.scrollOffset <= 0 || this.scrollOffset == 0) {
               break;
            }

            --this.scrollOffset;
         } else if (wParam == -2 && this.scrollOffset < this.recommendList.length - this.visibleRecommendRows) {
            ++this.scrollOffset;
         }
      }

   }

   /**
    * Empty, because the only animation, the stats marquee, advances inside paint.
    */
   public void update() {
   }

   /**
    * Clears the layer and draws the top bar, then draws the screen for the current state; state 4
    * and unknown states show only the bar.
    */
   public void paint(Graphics graphicsParam) {
      graphicsParam.setColor(MainCanvas.COLOR_BACKGROUND);
      graphicsParam.fillRect(0, 0, this.getWidth2(), this.getLayerHeight());
      ((MainCanvas)this.getStage()).drawTopBar(graphicsParam);
      switch(this.state) {
      case 0:
         this.drawLeaderboard(graphicsParam, this.leaderboardTitle);
         this.drawScrollArrows(graphicsParam);
         break;
      case 1:
         this.drawMyStats(graphicsParam, this.myStatsTitle);
         this.drawScrollArrows(graphicsParam);
         break;
      case 2:
         this.drawRateGame(graphicsParam, this.rateGameTitle);
         this.drawScrollArrows(graphicsParam);
         break;
      case 3:
         this.drawRecommend(graphicsParam, this.recommendTitle);
         break;
      case 4:
      default:
         break;
      case 5:
         this.drawMenu(graphicsParam, this.lobbyTitle);
         break;
      case 6:
         this.drawStatusMessage(graphicsParam);
         break;
      case 7:
         this.drawRecommendList(graphicsParam, this.recommendTitle);
         this.drawScrollArrows(graphicsParam);
         break;
      case 8:
         this.drawJoinLobby(graphicsParam, this.lobbyTitle);
         break;
      case 9:
         this.drawStatusMessage(graphicsParam);
         break;
      case 10:
         this.drawWelcomeBack(graphicsParam, this.lobbyTitle);
         break;
      case 11:
         this.drawStatusMessage(graphicsParam);
      }

   }

   /**
    * The label is centred on the screen, (width - textWidth) / 2, one row below the first text
    * line: y = 70 + 12 + 29 = 111.
    */
   private void drawJoinLobby(Graphics graphicsParam, String labelParam) {
      this.drawTitleBar(graphicsParam, labelParam);
      MainCanvas.getFontRenderer().drawString(graphicsParam, this.joinLobbyLabel, (this.getWidth2() - MainCanvas.getFontRenderer().stringWidth(this.joinLobbyLabel)) / 2, this.panelOrigin[1] + this.textOffsetY + this.rowHeight, 20);
   }

   /**
    * Same layout as the join screen, with the user name on a second row at y = 70 + 12 + 58 = 140.
    */
   private void drawWelcomeBack(Graphics graphicsParam, String labelParam) {
      this.drawTitleBar(graphicsParam, labelParam);
      MainCanvas.getFontRenderer().drawString(graphicsParam, this.welcomeBackLabel, (this.getWidth2() - MainCanvas.getFontRenderer().stringWidth(this.welcomeBackLabel)) / 2, this.panelOrigin[1] + this.textOffsetY + this.rowHeight, 20);
      MainCanvas.getFontRenderer().drawString(graphicsParam, MainCanvas.userName, (this.getWidth2() - MainCanvas.getFontRenderer().stringWidth(MainCanvas.userName)) / 2, this.panelOrigin[1] + this.textOffsetY + this.rowHeight * 2, 20);
   }

   /**
    * The panel is drawn first, then each highlight and label, and the title bar last so it sits on
    * top.
    */
   private void drawMenu(Graphics graphicsParam, String labelParam) {
      this.drawPanel(graphicsParam, this.panelOrigin, this.panelSize, 1);

      for(int i = 0; i < this.menuCount; ++i) {
         if (i == this.menuIndex) {
            graphicsParam.setColor(this.COLOR_HIGHLIGHT);
            // Highlight y is 70 + 12 - 2 + 29 * i, so entry 2 gives y = 138 with a 20 px tall
            // rounded bar.
            graphicsParam.fillRoundRect(this.panelOrigin[0] + 6, this.panelOrigin[1] + this.textOffsetY - 2 + this.rowHeight * i, this.panelSize[0] - 10, this.cursorHeight, 3, 3);
         }

         // Labels are centred within the panel width rather than the screen and then shifted right
         // by textPaddingX.
         MainCanvas.getFontRenderer().drawString(graphicsParam, this.menuLabels[i], (this.panelSize[0] - MainCanvas.getFontRenderer().stringWidth(this.menuLabels[i])) / 2 + this.textPaddingX, this.panelOrigin[1] + this.textOffsetY + this.rowHeight * i, 20);
      }

      this.drawTitleBar(graphicsParam, labelParam);
   }

   /**
    * Style 1 draws a layered frame (white fill, black outline, inset fill and two inset outlines).
    * Style 2 adds row stripes to a filled frame, and style 3 is the plain filled frame; any other
    * value draws nothing.
    */
   private void drawPanel(Graphics graphicsParam, int[] originParam, int[] sizeParam, int styleParam) {
      if (styleParam == 1) {
         graphicsParam.setColor(this.COLOR_WHITE);
         graphicsParam.fillRect(originParam[0], originParam[1], sizeParam[0], sizeParam[1]);
         graphicsParam.setColor(0);
         graphicsParam.drawRect(originParam[0], originParam[1], sizeParam[0], sizeParam[1]);
         graphicsParam.setColor(this.COLOR_BORDER_LIGHT);
         graphicsParam.drawRect(originParam[0] + 2, originParam[1] + 2, sizeParam[0] - 4, sizeParam[1] - 4);
         graphicsParam.setColor(this.COLOR_FILL);
         graphicsParam.fillRect(originParam[0] + 2, originParam[1] + 2, sizeParam[0] - 4, sizeParam[1] - 4);
         graphicsParam.setColor(this.COLOR_BORDER_MID);
         graphicsParam.drawRect(originParam[0] + 3, originParam[1] + 3, sizeParam[0] - 6, sizeParam[1] - 6);
         graphicsParam.setColor(this.COLOR_BORDER_DARK);
         graphicsParam.drawRect(originParam[0] + 4, originParam[1] + 4, sizeParam[0] - 8, sizeParam[1] - 8);
      } else if (styleParam == 2) {
         graphicsParam.setColor(this.panelColors[0]);
         graphicsParam.fillRect(originParam[0], originParam[1], sizeParam[0], sizeParam[1]);
         graphicsParam.setColor(this.panelColors[1]);
         graphicsParam.drawRect(originParam[0] + 1, originParam[1] + 1, sizeParam[0] - 3, sizeParam[1] - 3);

         // alternating row stripes
         for(int i = 0; i < this.visibleRows; ++i) {
            if (i % 2 == 0) {
               graphicsParam.setColor(this.panelColors[2]);
            } else {
               graphicsParam.setColor(this.panelColors[3]);
            }

            // Stripe height comes from integer division, (215 - 4) / 7 = 30, so stripe i starts at
            // y = 72 + 30 * i.
            graphicsParam.fillRect(originParam[0] + 2, originParam[1] + 2 + (sizeParam[1] - 4) / this.visibleRows * i, sizeParam[0] - 4, (sizeParam[1] - 4) / this.visibleRows);
         }
      } else if (styleParam == 3) {
         graphicsParam.setColor(this.panelColors[0]);
         graphicsParam.fillRect(originParam[0], originParam[1], sizeParam[0], sizeParam[1]);
         graphicsParam.setColor(this.panelColors[1]);
         graphicsParam.drawRect(originParam[0] + 1, originParam[1] + 1, sizeParam[0] - 3, sizeParam[1] - 3);
      }

   }

   /**
    * The title box is as wide as the label plus 10 px and always 25 px tall, so its width changes
    * with each label.
    */
   private void drawTitleBar(Graphics graphicsParam, String labelParam) {
      this.titleBounds[2] = MainCanvas.getFontRenderer().stringWidth(labelParam) + 10;
      this.titleBounds[3] = 25;
      graphicsParam.setColor(this.titleColors[3]);
      // The two lines sit at mid-height of the box, y = 35 + 25 / 2 = 47 and 48, and extend to the
      // layer width.
      graphicsParam.drawLine(this.titleBounds[0] + this.titleBounds[2], this.titleBounds[1] + this.titleBounds[3] / 2, this.getWidth2(), this.titleBounds[1] + this.titleBounds[3] / 2);
      graphicsParam.setColor(this.titleColors[4]);
      graphicsParam.drawLine(this.titleBounds[0] + this.titleBounds[2], this.titleBounds[1] + this.titleBounds[3] / 2 + 1, this.getWidth2(), this.titleBounds[1] + this.titleBounds[3] / 2 + 1);
      graphicsParam.setColor(this.titleColors[0]);
      graphicsParam.drawRect(this.titleBounds[0], this.titleBounds[1], this.titleBounds[2], this.titleBounds[3]);
      graphicsParam.setColor(this.titleColors[1]);
      graphicsParam.drawRect(this.titleBounds[0] + 1, this.titleBounds[1] + 1, this.titleBounds[2] - 2, this.titleBounds[3] - 2);
      graphicsParam.setColor(this.titleColors[2]);
      graphicsParam.fillRect(this.titleBounds[0] + 2, this.titleBounds[1] + 2, this.titleBounds[2] - 3, this.titleBounds[3] - 3);
      // Text is centred in the box, with its top at 35 + (25 - font height) / 2 + 2; anchor 0 is
      // treated by MIDP as top-left.
      MainCanvas.getFontRenderer().drawString(graphicsParam, labelParam, this.titleBounds[0] + (this.titleBounds[2] - MainCanvas.getFontRenderer().stringWidth(labelParam)) / 2, this.titleBounds[1] + (this.titleBounds[3] - MainCanvas.getFontRenderer().getHeight()) / 2 + 2, 0);
   }

   /**
    * Draws visibleRows entries from scrollOffset, numbered from 1 by absolute index, so offset 3
    * shows "4." to "10.". Relies on keyPressed keeping scrollOffset + visibleRows within
    * nickEntries.
    */
   private void drawLeaderboard(Graphics graphicsParam, String labelParam) {
      this.drawTitleBar(graphicsParam, labelParam);
      this.drawPanel(graphicsParam, this.panelOrigin, this.panelSize, 2);
      int i = 0;

      for(int j = this.scrollOffset; j < this.scrollOffset + this.visibleRows; ++j) {
         MainCanvas.getFontRenderer().drawString(graphicsParam, (j + 1 + ". " + this.nickEntries[j]), this.panelOrigin[0] + this.textPaddingX, this.panelOrigin[1] + this.textOffsetY + this.rowHeight * i, 20);
         ++i;
      }

   }

   /**
    * Highlights the rateCursor stripe under the text, and numbers rows in descending order: entry
    * j gets length - j, so j = 0 shows "10." and j = 9 shows "1.".
    */
   private void drawRateGame(Graphics graphicsParam, String labelParam) {
      this.drawTitleBar(graphicsParam, labelParam);
      this.drawPanel(graphicsParam, this.panelOrigin, this.panelSize, 2);
      graphicsParam.setColor(this.COLOR_ROW_HIGHLIGHT);
      graphicsParam.fillRect(this.panelOrigin[0] + 2, this.panelOrigin[1] + 2 + (this.panelSize[1] - 4) / this.visibleRows * this.rateCursor, this.panelSize[0] - 4, (this.panelSize[1] - 4) / this.visibleRows);
      int i = 0;

      for(int j = this.scrollOffset; j < this.scrollOffset + this.visibleRows; ++j) {
         MainCanvas.getFontRenderer().drawString(graphicsParam, (this.rateGameLabels.length - j + ". " + this.rateGameLabels[j]), this.panelOrigin[0] + this.textPaddingX, this.panelOrigin[1] + this.textOffsetY + this.rowHeight * i, 20);
         ++i;
      }

   }

   /**
    * Shows only the title and one centred prompt; pressing Send then moves on to the list screen.
    */
   private void drawRecommend(Graphics graphicsParam, String labelParam) {
      this.drawTitleBar(graphicsParam, labelParam);
      MainCanvas.getFontRenderer().drawString(graphicsParam, this.recommendLabel, (this.getWidth2() - MainCanvas.getFontRenderer().stringWidth(this.recommendLabel)) / 2, this.panelOrigin[1] + this.textOffsetY + this.rowHeight, 20);
   }

   /**
    * The wrapped reply lines are drawn from the main panel's text rows, and the entries are drawn
    * in the smaller panel starting at y = 140 + 15 with a 20 px step.
    */
   private void drawRecommendList(Graphics graphicsParam, String labelParam) {
      this.drawTitleBar(graphicsParam, labelParam);
      this.drawPanel(graphicsParam, this.recommendOrigin, this.recommendPanelSize, 3);

      for(int k = 0; k < this.recommendLines.length; ++k) {
         MainCanvas.getFontRenderer().drawString(graphicsParam, this.recommendLines[k], (this.getWidth2() - MainCanvas.getFontRenderer().stringWidth(this.recommendLines[k])) / 2, this.panelOrigin[1] + this.textOffsetY + this.rowHeight * k, 20);
      }

      int i = 0;
      // At most five entries are shown. When there are fewer, the loop runs over the whole list,
      // which assumes scrollOffset is 0, as keyPressed keeps it.
      if (this.recommendList.length > this.visibleRecommendRows) {
         for(int j = this.scrollOffset; j < this.scrollOffset + this.visibleRecommendRows; ++j) {
            MainCanvas.getFontRenderer().drawString(graphicsParam, this.recommendList[j], (this.getWidth2() - MainCanvas.getFontRenderer().stringWidth(this.recommendList[j])) / 2, this.recommendOrigin[1] + 15 + 20 * i, 20);
            ++i;
         }
      } else {
         for(int j = this.scrollOffset; j < this.scrollOffset + this.recommendList.length; ++j) {
            MainCanvas.getFontRenderer().drawString(graphicsParam, this.recommendList[j], (this.getWidth2() - MainCanvas.getFontRenderer().stringWidth(this.recommendList[j])) / 2, this.recommendOrigin[1] + 15 + 20 * i, 20);
            ++i;
         }
      }

   }

   /**
    * Each row draws a bullet, narrows the clip to a 200 x 20 box, draws the label and restores the
    * full clip, so long labels are cut off at the box edge.
    */
   private void drawMyStats(Graphics graphicsParam, String labelParam) {
      this.drawTitleBar(graphicsParam, labelParam);
      this.drawPanel(graphicsParam, this.panelOrigin, this.panelSize, 3);
      graphicsParam.setColor(this.COLOR_CURSOR_BAR);
      graphicsParam.fillRect(this.panelOrigin[0] + 2, this.panelOrigin[1] + 2 + (this.panelSize[1] - 4) / this.visibleRows * this.rowCursor, this.panelSize[0] - 4, (this.panelSize[1] - 4) / this.visibleRows);
      int index = 0;

      for(int i = this.scrollOffset; i < this.scrollOffset + this.visibleRows; ++i) {
         graphicsParam.drawImage(this.bulletImage, this.panelOrigin[0] + 5, this.panelOrigin[1] + this.textOffsetY + this.rowHeight * index, 20);
         // Clip box starts at x = 5 + 10 + 5 = 20, just right of the bullet, at the row's text y.
         graphicsParam.setClip(this.panelOrigin[0] + this.textPaddingX + 5, this.panelOrigin[1] + this.textOffsetY + this.rowHeight * index, this.marqueeClip[0], this.marqueeClip[1]);
         // the selected row scrolls its text when it is wider than the clip area
         if (this.rowCursor == index && MainCanvas.getFontRenderer().stringWidth(this.marqueeLabels[i]) > this.marqueeClip[0]) {
            // The label moves left one pixel per paint until its right end passes the clip's left
            // edge (marqueeX <= 20 - width). It then restarts at 20 + 200 = 220 and enters from
            // the right; on the frame of the jump nothing is drawn.
            if (this.marqueeX > this.panelOrigin[0] + this.textPaddingX + 5 - MainCanvas.getFontRenderer().stringWidth(this.marqueeLabels[i])) {
               MainCanvas.getFontRenderer().drawString(graphicsParam, this.marqueeLabels[i], this.marqueeX, this.panelOrigin[1] + this.textOffsetY + this.rowHeight * index, 20);
               --this.marqueeX;
            } else {
               this.marqueeX = this.panelOrigin[0] + this.textPaddingX + 5 + this.marqueeClip[0];
            }
         } else {
            MainCanvas.getFontRenderer().drawString(graphicsParam, this.marqueeLabels[i], this.panelOrigin[0] + this.textPaddingX + 5, this.panelOrigin[1] + this.textOffsetY + this.rowHeight * index, 20);
         }

         ++index;
         // Restored on every row, so later rows and later drawing are not limited to this row's
         // clip box.
         graphicsParam.setClip(0, 0, this.getWidth2(), this.getLayerHeight());
      }

   }

   /**
    * State 6 frames the chosen rating between two reply lines, state 9 shows the join message and
    * user name, and state 11 shows an error line. Other states draw nothing here.
    */
   private void drawStatusMessage(Graphics graphicsParam) {
      if (this.state == 6) {
         MainCanvas.getFontRenderer().drawString(graphicsParam, this.rateGameReplies[0], (this.getWidth2() - MainCanvas.getFontRenderer().stringWidth(this.rateGameReplies[0])) / 2, this.panelOrigin[1] + this.textOffsetY, 20);
         // The chosen index is scrollOffset + rateCursor and is numbered like drawRateGame: offset
         // 1 with cursor 2 gives index 3, shown as "7.".
         MainCanvas.getFontRenderer().drawString(graphicsParam, this.rateGameLabels.length - (this.scrollOffset + this.rateCursor) + ". " + this.rateGameLabels[this.scrollOffset + this.rateCursor], (this.getWidth2() - MainCanvas.getFontRenderer().stringWidth(this.rateGameLabels.length - (this.scrollOffset + this.rateCursor) + ". " + this.rateGameLabels[this.scrollOffset + this.rateCursor])) / 2, this.panelOrigin[1] + this.textOffsetY + this.rowHeight, 20);
         MainCanvas.getFontRenderer().drawString(graphicsParam, this.rateGameReplies[1], (this.getWidth2() - MainCanvas.getFontRenderer().stringWidth(this.rateGameReplies[1])) / 2, this.panelOrigin[1] + this.textOffsetY + this.rowHeight * 2, 20);
      } else if (this.state == 9) {
         MainCanvas.getFontRenderer().drawString(graphicsParam, this.joinSuccessLabel, (this.getWidth2() - MainCanvas.getFontRenderer().stringWidth(this.joinSuccessLabel)) / 2, this.panelOrigin[1] + this.textOffsetY, 20);
         MainCanvas.getFontRenderer().drawString(graphicsParam, MainCanvas.userName, (this.getWidth2() - MainCanvas.getFontRenderer().stringWidth(MainCanvas.userName)) / 2, this.panelOrigin[1] + this.textOffsetY + this.rowHeight, 20);
      } else if (this.state == 11) {
         // A non-empty statusMessage is shown in place of errorMsg; resetCursors empties it, so
         // errorMsg shows by default.
         if (this.statusMessage.length() > 0) {
            MainCanvas.getFontRenderer().drawString(graphicsParam, this.statusMessage, (this.getWidth2() - MainCanvas.getFontRenderer().stringWidth(this.statusMessage)) / 2, this.panelOrigin[1] + this.textOffsetY + this.rowHeight, 20);
         } else {
            MainCanvas.getFontRenderer().drawString(graphicsParam, this.errorMsg, (this.getWidth2() - MainCanvas.getFontRenderer().stringWidth(this.errorMsg)) / 2, this.panelOrigin[1] + this.textOffsetY + this.rowHeight, 20);
         }
      }

   }

   /**
    * The up arrow is drawn above the panel when scrollOffset > 0, and the down arrow below it when
    * more entries remain, using the same limits as keyPressed. State 7 uses the recommend panel's
    * position and its five-row window.
    */
   private void drawScrollArrows(Graphics graphicsParam) {
      if (this.state != 7) {
         if (this.scrollOffset > 0) {
            graphicsParam.drawImage(this.arrowsImage, this.getWidth2() / 2 - this.arrowsImage.getWidth() / 2, this.panelOrigin[1] - this.arrowsImage.getHeight(), 20);
         }

         if (this.state == 0) {
            if (this.scrollOffset < this.nickEntries.length - this.visibleRows) {
               // Transform 1 is the MIDP Sprite mirror-rotate-180 transform, which flips the arrow
               // image top to bottom so it points the other way.
               graphicsParam.drawRegion(this.arrowsImage, 0, 0, this.arrowsImage.getWidth(), this.arrowsImage.getHeight(), 1, this.getWidth2() / 2 - this.arrowsImage.getWidth() / 2, this.panelOrigin[1] + this.panelSize[1], 20);
            }
         } else if (this.state == 1) {
            if (this.scrollOffset < this.marqueeLabels.length - this.visibleRows) {
               graphicsParam.drawRegion(this.arrowsImage, 0, 0, this.arrowsImage.getWidth(), this.arrowsImage.getHeight(), 1, this.getWidth2() / 2 - this.arrowsImage.getWidth() / 2, this.panelOrigin[1] + this.panelSize[1], 20);
            }
         } else if (this.state == 2 && this.scrollOffset < this.rateGameLabels.length - this.visibleRows) {
            graphicsParam.drawRegion(this.arrowsImage, 0, 0, this.arrowsImage.getWidth(), this.arrowsImage.getHeight(), 1, this.getWidth2() / 2 - this.arrowsImage.getWidth() / 2, this.panelOrigin[1] + this.panelSize[1], 20);
         }
      } else {
         if (this.scrollOffset > 0) {
            graphicsParam.drawImage(this.arrowsImage, this.getWidth2() / 2 - this.arrowsImage.getWidth() / 2, this.recommendOrigin[1] - this.arrowsImage.getHeight(), 20);
         }

         if (this.scrollOffset < this.recommendList.length - this.visibleRecommendRows) {
            graphicsParam.drawRegion(this.arrowsImage, 0, 0, this.arrowsImage.getWidth(), this.arrowsImage.getHeight(), 1, this.getWidth2() / 2 - this.arrowsImage.getWidth() / 2, this.recommendOrigin[1] + this.recommendPanelSize[1], 20);
         }
      }

   }
}
