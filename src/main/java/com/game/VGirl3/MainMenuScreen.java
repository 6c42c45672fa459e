/*
 * Runs the title menu as a scene. Five option avatars ride a ring of ten screen slots, and the
 * avatar parked on slot 0 is the option the fire key triggers: start or continue, exit, help,
 * about, or options. keyPressed only shifts target slots and sets a direction; update then
 * animates the avatars toward those targets at two ticks per slot and pulses a highlight colour.
 * paint draws the carousel or the help, about or options view, chosen by the helpOpen, aboutOpen
 * and optionsOpen flags that input and drawing share, and onSoftKey clears those flags to return
 * to the carousel.
 */
package com.game.VGirl3;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.al.game.Scene;
import com.al.game.events.GameContext;
import com.al.game.events.TextResource;

/**
 * Expects the stage to call, in order, the constructor, onStart, repeated update and paint calls
 * with key events, and finally onStop. Menu texts stay null until onStart, and after onStop the
 * image, array and text fields are null, so the scene must not be painted or given keys again.
 */
public class MainMenuScreen extends Scene {

    /**
     * 各模块的图标与文字位置
     */
    private int[][][] regionTable =
    {
        {{0, 0, 89, 23}, {0, 23, 66, 17}},
        {{89, 1, 79, 21}, {66, 23, 59, 17}},
        {{233, 1, 38, 22}, {172, 24, 29, 17}},
        {{271, 1, 52, 21}, {202, 23, 38, 17}},
        {{323, 0, 64, 28}, {241, 23, 48, 23}},
        {{387, 0, 109, 25}, {289, 28, 75, 18}},
        {{169, 2, 64, 19}, {125, 24, 47, 15}},
    };
    /**
     * 各模块的头像位置
     */
    private int[][] headRegions =
    {
        {0, 0, 33, 37},
        {33, 0, 47, 51},
        {80, 0, 62, 68},
    };
    /**
     * 头像的移动槽
     */
    private int[][] slotPositions =
    {
        {85, 200},
        {60, 190},
        {34, 176},
        {53, 158},
        {72, 140},
        {104, 140},
        {135, 140},
        {147, 158},
        {160, 176},
        {134, 190},
    };
    private final int[] helpOrigin =
    {
        5, 40
    };
    private final int[] helpSize =
    {
        230, 220
    };
    private final int itemSpacing = 20;//行间距
    private final int stepCount = 2;
    private final int pageSize = 8;//页面行数
    /**
     * Subtracted from the slot coordinates only when the constructor seeds avatarPos; with {0, 0}
     * the avatars start exactly on their slots.
     */
    private int[] offset =
    {
        0, 0
    };//图片幕布位移
    /**
     * Top of the help title list; paintHelp starts the rows 10 px below it.
     */
    private int listTop = 70;
    /**
     * Lifts the help content box this many pixels above its vertically centred position in
     * layoutContent.
     */
    private int listPadding = 15;//内容偏移量
    private Image background;
    private Image avatarSheet;
    /**
     * The head drawn for the avatar on the front slot; its width and height also position the
     * front caption.
     */
    private Image avatarImage;
    /**
     * Rebuilt by update on every tick from avatarImage and colorCurrent. It is null until the
     * first update, and paintMain draws it for the front avatar.
     */
    private Image avatarFrame;
    private Image spriteSheet;
    /**
     * 各头像的x轴和y轴
     */
    private int[][] avatarPos = new int[5][2];
    /**
     * Slot of each avatar. The indices map to the actions dispatched in keyPressed: 0 start, 1
     * exit, 2 help, 3 about, 4 options. The slots must stay distinct, because paintMain draws only
     * the first avatar it finds on each slot.
     */
    private byte[] currentSlots =
    {
        0, 2, 4, 6, 8
    };//当前槽位
    /**
     * Slot each avatar is heading to. It equals currentSlots when the carousel is idle and sits
     * one slot away while moveDir is nonzero.
     */
    private byte[] targetSlots =
    {
        0, 2, 4, 6, 8
    };//目标槽位
    /**
     * Bounds every loop over the per-avatar arrays, so it must match the length of currentSlots.
     */
    private byte avatarCount = 5;//有效槽位个数
    /**
     * Highest slot index. Stepping past it wraps to 0, and stepping below 0 wraps back to it.
     */
    private byte slotMax = 9;//最大槽位
    /**
     * Drawing order for paintMain. The back row comes first so nearer heads overlap farther ones,
     * and the row index also selects the headRegions entry. Slot 0 is absent because a separate
     * loop draws the front avatar last.
     */
    private byte[][] slotGroups =
    {
        {4, 5, 6},
        {2, 3, 7, 8},
        {1, 9}
    };//后、中、前排
    /**
     * Counts ticks from 1 to animDuration within the current one-slot step and resets to 0 when
     * the step lands.
     */
    private int animTick = 0;//滞后
    /**
     * Ticks per slot step. Per-tick deltas are divided by this value and truncated, so the last
     * tick snaps to the exact slot position instead of adding a delta.
     */
    private int animDuration = 2;//腾道
    /**
     * 1 after key -3, -1 after key -4, and 0 when idle; both move keys are ignored while it is
     * nonzero.
     */
    private int moveDir = 0;//移动方向
    private int colorDim = 0xff;
    private int colorBright = 0xff8040;//橙亮
    /**
     * Walks between colorDim and colorBright over colorDuration ticks, then reverses. update
     * passes it to applySkin on every tick.
     */
    private int colorCurrent = colorDim;//当前颜色
    private int colorTarget = colorBright;//目标颜色
    private int colorTick = 0;//颜色滞后
    private int colorDuration = 3;//颜色腾道
    private final int modeNone = 0;
    private final int modeOne = 1;
    private final int modeTwo = 2;
    private final int modeThree = 3;
    private final int modeFour = 4;
    private final int modeFive = 5;
    private final int continueCaption = 6;
    public String helpTitleText;
    public String[] helpTitles = new String[8];
    public String[] helpContents = new String[8];
    private boolean optionsOpen = false;
    private int optionCursor = 0;
    public String onLabel;
    public String offLabel;
    public String optionTitle;
    private final int[] optionBox =
    {
        5, 60
    };//菜单
    private final int[] optionSize =
    {
        230, 110
    };//菜单框
    public String[] optionItems = new String[2];//声音、振动
    private boolean helpOpen = false;
    private boolean helpContentOpen = false;
    private int helpCursor = 0;
    /**
     * Row pitch shared by the help list, the option rows and the help content, set once in the
     * constructor from the font.
     */
    private int lineHeight;
    private int contentTop = 0;//帮助内容坐标
    /**
     * Wrapped text of the open help topic; null until the first topic is opened.
     */
    private String[] contentLines = null;
    private int helpScroll;
    /**
     * First visible content line. keyPressed keeps it at most contentLines.length - 8.
     */
    private int contentScroll;
    public String aboutTitle;
    public String aboutContent;
    private Image arrowImage;//箭头
    private boolean aboutOpen = false;
    private String[] aboutLines;//关于
    /**
     * First visible about line, kept between 0 and aboutLines.length - aboutVisibleLines.
     */
    private int aboutScroll = 0;
    private int aboutVisibleLines = 0;
    /**
     * Width and height of the about text area passed to UiPainter.drawList; the constructor fills
     * it in.
     */
    private int[] aboutBox = new int[2];//关于框
    private int[] centerPos = new int[2];//屏幕中央
    private int[] aboutTitlePos = new int[]//关于内容位置
            {
                10, 50
            };
    private int[] titlePos = new int[]//关于框位置
            {
                4, 20
            };
    private final int[] aboutSize =
    {
        230, 260
    };//关于框
    /**
     * Selects the fire action for avatar 0 (nickname or login versus resume) and whether avatar 0
     * shows the continue caption.
     */
    private boolean isFirstRun = false;
    public static String menuName = "MainMenu";

    /**
     * Loads the four scene images from the classpath root by prefixing "/" to each name. A failure
     * in this block is swallowed and leaves the affected field null; the arrow image loads
     * separately and only prints its error.
     */
    public MainMenuScreen(String bgImageName, String headImageSheet, String headImageName, String spriteSheet, boolean isFirst)
    {
        super(menuName);
        try
        {
            this.background = Image.createImage(new StringBuffer("/").append(bgImageName).toString());
            this.avatarSheet = Image.createImage(new StringBuffer("/").append(headImageSheet).toString());
            this.avatarImage = Image.createImage(new StringBuffer("/").append(headImageName).toString());
            this.spriteSheet = Image.createImage(new StringBuffer("/").append(spriteSheet).toString());
        } catch (Exception e)
        {
        }
        //头像效果
        this.avatarSheet = applySkin(this.avatarSheet, colorDim);
        try
        {
            //箭头
            arrowImage = Image.createImage("/avatar_arrows.png");
        } catch (IOException e)
        {
            e.printStackTrace();
        }
        // Adds UiPainter padding and 2 extra pixels to the font height to get the spacing between
        // rows.
        lineHeight = MainCanvas.getFontRenderer().getHeight() + UiPainter.padding + 2;
        isFirstRun = isFirst;
        // Offsets that would centre the 230x260 about frame on the layer.
        centerPos[0] = (getWidth2() - aboutSize[0]) / 2;//center
        centerPos[1] = (getLayerHeight() - aboutSize[1]) / 2;
        // Example: aboutBox[0] = 230 - 10 = 220, and aboutBox[1] = 260 + c - 5 - (20 + c + 10) =
        // 225 for any centre offset c, because centerPos[1] cancels out.
        aboutBox[0] = aboutSize[0] - 2 * 5;
        aboutBox[1] = aboutSize[1] + centerPos[1] - 5 - (itemSpacing + centerPos[1] + 10);
        // Places each avatar on its starting slot: avatar 0 at slot 0 (85, 200), avatar 1 at slot
        // 2 (34, 176), and so on up to avatar 4 at slot 8.
        for (int i = 0; i < currentSlots.length; i++)
        {
            for (int j = 0; j < 2; j++)
            {
                avatarPos[i][j] = slotPositions[currentSlots[i]][j] - offset[j];
            }
        }
        // Number of rows that fit in the 225 px about area, according to UiPainter; keyPressed
        // uses it to clamp about scrolling.
        aboutVisibleLines = UiPainter.rowsFit(aboutBox[1]);
    }

    protected void onStart()
    {
        loadTexts();
    }

    /**
     * Reads two bundles in sequence: "-blink" for the help and about texts, then "-label" for the
     * option labels. Each bundle is unloaded before the next one loads. A failed load is only
     * printed, and getText is still called afterward.
     */
    private void loadTexts()
    {
        TextResource mgr = this.getStage().getMidlet().getResourceLoader();
        try
        {
            mgr.load("-blink");
        } catch (IOException e)
        {
            e.printStackTrace();
        }
        helpTitleText = mgr.getText("HELP_TITLE");
        helpTitles[0] = mgr.getText("HELP_OPTION_LABEL[0]");
        helpTitles[1] = mgr.getText("HELP_OPTION_LABEL[1]");
        helpTitles[2] = mgr.getText("HELP_OPTION_LABEL[2]");
        helpTitles[3] = mgr.getText("HELP_OPTION_LABEL[3]");
        helpTitles[4] = mgr.getText("HELP_OPTION_LABEL[4]");
        helpTitles[5] = mgr.getText("HELP_OPTION_LABEL[5]");
        helpTitles[6] = mgr.getText("HELP_OPTION_LABEL[6]");
        helpTitles[7] = mgr.getText("HELP_OPTION_LABEL[7]");
        helpContents[0] = mgr.getText("HELP_OPTION_CONTENT[0]");
        helpContents[1] = mgr.getText("HELP_OPTION_CONTENT[1]");
        helpContents[2] = mgr.getText("HELP_OPTION_CONTENT[2]");
        helpContents[3] = mgr.getText("HELP_OPTION_CONTENT[3]");
        helpContents[4] = mgr.getText("HELP_OPTION_CONTENT[4]");
        helpContents[5] = mgr.getText("HELP_OPTION_CONTENT[5]");
        helpContents[6] = mgr.getText("HELP_OPTION_CONTENT[6]");
        helpContents[7] = mgr.getText("HELP_OPTION_CONTENT[7]");
        aboutTitle = mgr.getText("ABOUT_TITLE");
        aboutContent = mgr.getText("ABOUT_CONTENT");
        mgr.unload();
        try
        {
            mgr.load("-label");
        } catch (IOException e)
        {
            e.printStackTrace();
        }
        onLabel = mgr.getText("MENU_ON_LABEL");
        offLabel = mgr.getText("MENU_OFF_LABEL");
        optionTitle = mgr.getText("MENU_OPTION_TITLE");
        optionItems[0] = mgr.getText("MENU_OPTION_ITEM[0]");
        optionItems[1] = mgr.getText("MENU_OPTION_ITEM[1]");
        mgr.unload();
    }

    public void onStop()
    {
        super.onStop();
        background = null;
        avatarSheet = null;
        avatarImage = null;
        avatarFrame = null;
        spriteSheet = null;
        arrowImage = null;
        currentSlots = null;
        targetSlots = null;
        contentLines = null;
        aboutLines = null;
        aboutBox = null;
        centerPos = null;
        aboutTitlePos = null;
        titlePos = null;
        helpTitleText = null;
        helpTitles = null;
        helpContents = null;
        aboutTitle = null;
        aboutContent = null;
        onLabel = null;
        offLabel = null;
        optionTitle = null;
        optionItems = null;
        System.gc();
    }

    /**
     * Centres the help content box vertically, sizing it as 10 rows when there are more than 8
     * lines. Example with layer height 320 and lineHeight 16: 12 lines give 160 - 80 - 15 = 65,
     * and 4 lines give 160 - 32 - 15 = 113. Needs contentLines to be set, so it runs only after a
     * topic is wrapped.
     */
    public void layoutContent()
    {
        if (contentLines.length > 8)
        {
            contentTop = getLayerHeight() / 2 - 10 * lineHeight / 2 - listPadding;
        } else
        {
            contentTop = getLayerHeight() / 2 - contentLines.length * lineHeight / 2 - listPadding;
        }
    }

    public void keyPressed(int key, long id)//动作
    {
        // The carousel handles the key only when no overlay is open; otherwise the first open
        // flag, checked in the order options, help, about, takes it.
        if (!this.helpOpen && !this.aboutOpen && !this.optionsOpen)
        {
            if (key == -5)
            {
                // Fire acts on whichever avatar currently occupies slot 0. The chain tests avatars
                // in index order, and distinct slots mean at most one can match.
                if (currentSlots[0] == 0)//开始游戏
                {
                    try
                    {
                        int next = 0;
                        // On the first run, a missing user id (-1) sends the nickname event;
                        // otherwise the stage is asked to log in.
                        if (isFirstRun)
                        {
                            if (MainCanvas.userId == -1)
                            {
                                ((MainCanvas) getStage()).handleMessage(GameContext.forName("Nick Name"));
                            } else
                            {
                                ((MainCanvas) getStage()).requestLogin(this);
                            }
                        } else
                        {
                            // On later runs the order of preference is a paused minigame, then the
                            // caller panel, then the map. The map branch tidies the menu layer
                            // only when handleEvent returns 1, and any exception in this block is
                            // swallowed.
                            if (((MainCanvas) getStage()).hasActiveMinigame())
                            {
                                getStage().popSoftLabels();
                                getStage().resetLayerNamed(getName());
                                ((MainCanvas) getStage()).resumeActiveMinigame();
                            } else if (((MainCanvas) getStage()).hasCallerPanel())
                            {
                                ((MainCanvas) getStage()).restoreCallerPanel();
                                getStage().resetLayerNamed(getName());
                            } else if (EventHandler.handleEvent(GameContext.forName("Map"), this, getStage()) == 1)
                            {
                                getStage().popSoftLabels();
                                getStage().resetLayerNamed(getName());
                            }
                        }
                    } catch (Exception e)
                    {
                    }
                } else if (currentSlots[1] == 0)//退出
                {
                    getStage().getMidlet().notifyDestroyed();
                } else if (currentSlots[2] == 0)//帮助
                {
                    // Each overlay pops the carousel's soft-key labels and pushes a menu-only set;
                    // onSoftKey with -6 pops it again.
                    helpOpen = true;
                    getStage().popSoftLabels();
                    getStage().pushSoftLabels(MainCanvas.softKeyMenu, null);
                } else if (currentSlots[3] == 0)
                { //关于
                    getStage().popSoftLabels();
                    getStage().pushSoftLabels(MainCanvas.softKeyMenu, null);
                    aboutOpen = true;
                    // The version suffix stays empty if reading the property throws. Otherwise it
                    // follows the about text after line breaks.
                    String appVersion = "";
                    try
                    {
                        appVersion = new StringBuffer().append("\n \n Version: ").append(getStage().getMidlet().getAppProperty("MIDlet-Version")).toString();
                    } catch (Exception e)
                    {
                    }
                    // Wraps the text to the screen width minus 40 px of margins and the stage's
                    // inset; the number of resulting lines limits about scrolling.
                    aboutLines = MainCanvas.getFontRenderer().wrapText(MainCanvas.replaceNewlines(new StringBuffer().append(aboutContent).append("\n").append(appVersion).toString()), getWidth2() - 4 * 10 - ((MainCanvas) getStage()).wrapInset);
                } else if (currentSlots[4] == 0)
                { //选项
                    optionsOpen = true;
                    getStage().popSoftLabels();
                    getStage().pushSoftLabels(MainCanvas.softKeyMenu, null);
                }
            } else if (key == -3)//右移
            {
                // Example for -3: targets {0, 2, 4, 6, 8} become {1, 3, 5, 7, 9}, and update then
                // carries them on to {2, 4, 6, 8, 0}, bringing avatar 4 (options) to the front.
                // Key -4 goes {9, 1, 3, 5, 7} and then {8, 0, 2, 4, 6}, bringing avatar 1 (exit)
                // to the front.
                if (moveDir == 0)
                {
                    moveDir = 1;
                    for (int i = 0; i < avatarCount; i++)
                    {
                        if (targetSlots[i] == slotMax)
                        {
                            targetSlots[i] = 0;
                        } else
                        {
                            targetSlots[i]++;
                        }
                    }
                }
            } else if (key == -4)//左移
            {
                if (moveDir == 0)
                {
                    moveDir = -1;
                    for (int i = 0; i < avatarCount; i++)
                    {
                        if (targetSlots[i] == 0)
                        {
                            targetSlots[i] = slotMax;
                        } else
                        {
                            targetSlots[i]--;
                        }
                    }
                }
            } else if (key == 42)//保存
            {
                ((MainCanvas) getStage()).saveState();
            }
        } else if (this.optionsOpen)
        {
            // Up and down clamp the cursor to the two rows. Fire toggles sound on row 0 or
            // vibration on row 1 through the stage, and paintOptions reads the static flags back.
            switch (key)
            {
                case -1://上移
                    if (--optionCursor < 0)
                    {
                        optionCursor = 0;
                    }
                    break;
                case -2://下移
                    if (++optionCursor >= optionItems.length)
                    {
                        optionCursor = optionItems.length - 1;
                    }
                    break;
                case -5://选项切换
                    if (optionCursor == 0)
                    {
                        ((MainCanvas) getStage()).setSoundOn(!MainCanvas.isSoundOn);
                    } else if (optionCursor == 1)
                    {
                        ((MainCanvas) getStage()).setVibrateOn(!MainCanvas.isVibrateOn);
                    }
                    break;
            }
        } else if (this.helpOpen)//帮助
        {
            switch (key)
            {
                case -1://上移
                    // While the title list is shown, up and down move the cursor within 0 to 7 and
                    // drag helpScroll along so the cursor stays inside the 8-row window. While a
                    // topic is shown, they scroll its lines instead.
                    if (!helpContentOpen)
                    {
                        helpCursor = (helpCursor == 0) ? 0 : (helpCursor - 1);
                        if (helpScroll > helpCursor)
                        {
                            helpScroll--;
                        }
                    } else
                    {
                        if (contentScroll > 0)
                        {
                            contentScroll--;
                        }
                    }
                    break;
                case -2://下移
                    if (!helpContentOpen)
                    {
                        helpCursor = (helpCursor == helpTitles.length - 1) ? helpTitles.length - 1 : helpCursor + 1;
                        if (helpCursor - helpScroll >= 8)
                        {
                            helpScroll++;
                        }
                    } else
                    {
                        // Stops once the last 8 lines are visible; for example, with 12 lines
                        // contentScroll stops at 4.
                        if (contentScroll + 8 < contentLines.length)
                        {
                            contentScroll++;
                        }
                    }
                    break;
                case -5://帮助
                    // Fire opens a topic only from the list; pressing it again while the topic is
                    // shown does nothing.
                    if (!helpContentOpen)
                    {
                        helpContentOpen = true;
                        // The 40 px narrower wrap width leaves room for the 20 px left text margin
                        // that paintHelp uses.
                        contentLines = MainCanvas.getFontRenderer().wrapText(helpContents[helpCursor], getWidth2() - 4 * 10);
                        layoutContent();
                        getStage().popSoftLabels();
                        // The topic view adds a back label, which onSoftKey handles through key
                        // -7.
                        getStage().pushSoftLabels(MainCanvas.softKeyMenu, MainCanvas.softKeyBack);
                    }
                    break;
            }
        } else if (this.aboutOpen)
        {
            if (key == -1)//上移
            {
                aboutScroll = (aboutScroll == 0) ? 0 : aboutScroll - 1;
            } else if (key == -2)//下移
            {
                // Does nothing when every line fits. Otherwise it stops at lines minus visible
                // rows; for example, 15 lines with 10 visible stop at 5.
                if (aboutVisibleLines < aboutLines.length)
                {
                    aboutScroll = (aboutScroll == aboutLines.length - aboutVisibleLines) ? aboutLines.length - aboutVisibleLines : aboutScroll + 1;
                }
            }
        }
    }

    protected void onSoftKey(int key, String menu)
    {
        // Key -7 only steps from an open help topic back to the help list, keeping helpCursor so
        // the same title stays selected.
        if (key == -7)
        {
            if (helpOpen && helpContentOpen)
            {
                contentScroll = 0;
                helpContentOpen = false;
                getStage().popSoftLabels();
                getStage().pushSoftLabels(MainCanvas.softKeyMenu, null);
            }
        } else if (key == -6)
        {
            // Key -6 closes every overlay at once and resets the cursors and scrolls. One pop
            // balances the push made on opening, because opening a topic also pops before it
            // pushes.
            if (helpOpen || helpContentOpen || aboutOpen || optionsOpen)
            {
                getStage().popSoftLabels();
                this.aboutOpen = false;
                this.optionsOpen = false;
                this.helpOpen = false;
                this.helpContentOpen = false;
                this.helpCursor = 0;
                this.helpScroll = 0;
                this.aboutScroll = 0;
            }
        }
    }

    public Image applySkin(Image tex, int skinColor)
    {
        return tex;
    }

    public void update()//状态变化
    {
        /**
         * 移动头像
         */
        if (moveDir != 0)
        {
            // Example for avatar 0 moving from slot 0 toward slot 1 at (60, 190): tick 1 adds (60
            // - 85) / 2 = -12 and (190 - 200) / 2 = -5, giving (73, 195). Tick 2 snaps it to (60,
            // 190) and sets current to 1.
            animTick++;
            if (animTick != animDuration)
            {
                for (int i = 0; i < avatarCount; i++)
                {
                    avatarPos[i][0] += (slotPositions[targetSlots[i]][0] - slotPositions[currentSlots[i]][0]) / animDuration;
                    avatarPos[i][1] += (slotPositions[targetSlots[i]][1] - slotPositions[currentSlots[i]][1]) / animDuration;
                }
            } else
            {
                animTick = 0;
                for (int i = 0; i < avatarCount; i++)
                {
                    currentSlots[i] = targetSlots[i];
                    avatarPos[i][0] = slotPositions[targetSlots[i]][0];
                    avatarPos[i][1] = slotPositions[targetSlots[i]][1];
                    // Landing on an odd slot sets the next target one slot further in the same
                    // direction; landing on an even slot ends the move. All avatars start on even
                    // slots and shift together, so they share parity and end at the same tick.
                    if (targetSlots[i] % 2 == 1)//奇数槽位继续移动 1 3 5 7 9
                    {
                        if (moveDir == 1)
                        {
                            if (targetSlots[i] == slotMax)
                            {
                                targetSlots[i] = 0;
                            } else
                            {
                                targetSlots[i]++;
                            }
                        } else if (moveDir == -1)
                        {
                            if (targetSlots[i] == 0)
                            {
                                targetSlots[i] = slotMax;
                            } else
                            {
                                targetSlots[i]--;
                            }
                        }
                    } else
                    {
                        moveDir = 0;
                    }
                }
            }
        }
        /**
         * 渐变色
         */
        colorTick++;
        // The last tick of each colour phase snaps to the target and swaps it, so the colour
        // alternates every colorDuration ticks.
        if (colorTick != colorDuration)
        {
            if (colorTarget == colorDim)
            {
                // Heading to dim adds (0xff - 0xff8040) / 3 = -5581419 on each of the two partial
                // ticks; heading to bright adds +5581419.
                colorCurrent += (colorTarget - colorBright) / colorDuration;
            } else//橙亮
            {
                colorCurrent += (colorTarget - colorDim) / colorDuration;
            }
        } else
        {
            colorTick = 0;
            colorCurrent = colorTarget;
            if (colorCurrent == colorDim)
            {
                colorTarget = colorBright;//橙亮
            } else
            {
                colorTarget = colorDim;
            }
        }
        this.avatarFrame = applySkin(avatarImage, colorCurrent);
    }

    public void paint(Graphics g)//绘图
    {
        // Help wins if more than one flag is set, then about, then options, and the carousel draws
        // when none is set.
        if (helpOpen)
        {
            paintHelp(g);
        } else if (aboutOpen)
        {
            paintAbout(g);
        } else if (optionsOpen)
        {
            paintOptions(g);
        } else
        {
            paintMain(g);
        }
    }

    /**
     * Clears the layer and draws the framed list. Row i sits at y = 60 + i * (110 - 20) / 2 + 30,
     * that is 90 and 135, and each highlight starts 2 px above its text.
     */
    private void paintOptions(Graphics g)
    {
        int height = getLayerHeight();
        g.setColor(MainCanvas.COLOR_BACKGROUND);
        g.fillRect(0, 0, getWidth2(), height);
        UiPainter.drawBox(g, optionTitle, optionBox, optionSize, 20);
        for (int i = 0; i < optionItems.length; i++)
        {
            if (i == optionCursor)
            {
                g.setColor(MainCanvas.COLOR_HIGHLIGHT);
                g.fillRoundRect(optionBox[0] + 5 + 1, (optionBox[1] + i * (optionSize[1] - itemSpacing) / optionItems.length + itemSpacing + 10) - 2, optionSize[0] - 2 * 5 - 2, lineHeight, 3, 3);
            }
            // Row 0 appends the on or off label for sound and row 1 does the same for vibration;
            // any other row shows its bare label. Text is centred at x = 11 + 115 - width / 2.
            if (MainCanvas.isSoundOn && i == 0)//声音开
            {
                MainCanvas.getFontRenderer().setColor(MainCanvas.softKeyColors[1]);
                MainCanvas.getFontRenderer().drawString(g, new StringBuffer().append(optionItems[i]).append(onLabel).toString(), (optionBox[0] + 5 + 1) + optionSize[0] / 2 - MainCanvas.getFontRenderer().stringWidth(new StringBuffer().append(optionItems[i]).append(onLabel).toString()) / 2, optionBox[1] + i * (optionSize[1] - itemSpacing) / optionItems.length + itemSpacing + 10, 20);
            } else if (!MainCanvas.isSoundOn && i == 0)//声音关
            {
                MainCanvas.getFontRenderer().setColor(MainCanvas.softKeyColors[1]);
                MainCanvas.getFontRenderer().drawString(g, new StringBuffer().append(optionItems[i]).append(offLabel).toString(), (optionBox[0] + 5 + 1) + optionSize[0] / 2 - MainCanvas.getFontRenderer().stringWidth(new StringBuffer().append(optionItems[i]).append(offLabel).toString()) / 2, optionBox[1] + i * (optionSize[1] - itemSpacing) / optionItems.length + itemSpacing + 10, 20);
            } else if (MainCanvas.isVibrateOn && i == 1)//振动开
            {
                MainCanvas.getFontRenderer().setColor(MainCanvas.softKeyColors[1]);
                MainCanvas.getFontRenderer().drawString(g, new StringBuffer().append(optionItems[i]).append(onLabel).toString(), (optionBox[0] + 5 + 1) + optionSize[0] / 2 - MainCanvas.getFontRenderer().stringWidth(new StringBuffer().append(optionItems[i]).append(onLabel).toString()) / 2, optionBox[1] + i * (optionSize[1] - itemSpacing) / optionItems.length + itemSpacing + 10, 20);
            } else if (!MainCanvas.isVibrateOn && i == 1)//振动关
            {
                MainCanvas.getFontRenderer().setColor(MainCanvas.softKeyColors[1]);
                MainCanvas.getFontRenderer().drawString(g, new StringBuffer().append(optionItems[i]).append(offLabel).toString(), (optionBox[0] + 5 + 1) + optionSize[0] / 2 - MainCanvas.getFontRenderer().stringWidth(new StringBuffer().append(optionItems[i]).append(offLabel).toString()) / 2, optionBox[1] + i * (optionSize[1] - itemSpacing) / optionItems.length + itemSpacing + 10, 20);
            } else
            {
                MainCanvas.getFontRenderer().setColor(MainCanvas.softKeyColors[1]);
                MainCanvas.getFontRenderer().drawString(g, optionItems[i], (optionBox[0] + 5 + 1) + optionSize[0] / 2 - MainCanvas.getFontRenderer().stringWidth(optionItems[i]) / 2, optionBox[1] + i * (optionSize[1] - itemSpacing) / optionItems.length + itemSpacing + 10, 20);
            }
        }
    }

    /**
     * Centres the background on the stage, then draws the depth rows back to front and the front
     * avatar last, so nearer heads overlap farther ones.
     */
    private void paintMain(Graphics g)//背景
    {
        /**
         * 背景
         */
        g.drawImage(background, (getStage().getWidth() - background.getWidth()) / 2, (getStage().getHeight() - background.getHeight()) / 2, 20);
        int i = 0;
        int j = 0;
        for (i = 0; i < slotGroups.length; i++)
        {
            for (j = 0; j < slotGroups[i].length; j++)
            {
                for (int k = 0; k < avatarCount; k++)
                {
                    // Each caption is centred horizontally on its head, with its top at the head's
                    // vertical midpoint. The break stops after the first avatar found on the slot.
                    if (currentSlots[k] == slotGroups[i][j])
                    {
                        /**
                         * 头像背景
                         */
                        g.drawRegion(avatarSheet, headRegions[i][0], headRegions[i][1], headRegions[i][2], headRegions[i][3], 0, avatarPos[k][0], avatarPos[k][1], 20);
                        /**
                         * 背景文字
                         */
                        if (isFirstRun == false && k == 0)
                        {
                            g.drawRegion(spriteSheet, regionTable[continueCaption][1][0], regionTable[continueCaption][1][1], regionTable[continueCaption][1][2], regionTable[continueCaption][1][3], 0, (avatarPos[k][0] + headRegions[i][2] / 2) - regionTable[continueCaption][1][2] / 2, avatarPos[k][1] + headRegions[i][3] / 2, 20);
                        } else
                        {
                            g.drawRegion(spriteSheet, regionTable[k][1][0], regionTable[k][1][1], regionTable[k][1][2], regionTable[k][1][3], 0, (avatarPos[k][0] + headRegions[i][2] / 2) - regionTable[k][1][2] / 2, avatarPos[k][1] + headRegions[i][3] / 2, 20);
                        }
                        break;
                    }
                }
            }
        }
        /**
         * 进场前面
         */
        for (i = 0; i < avatarCount; i++)
        {
            // The front avatar is drawn from avatarFrame, which carries the pulsing colour, rather
            // than from a sheet region, and it uses the larger [0] caption.
            if (currentSlots[i] == 0)
            {
                g.drawImage(avatarFrame, avatarPos[i][0], avatarPos[i][1], 20);
                //前景文字
                if (isFirstRun == false && i == 0)
                {
                    g.drawRegion(spriteSheet, regionTable[continueCaption][0][0], regionTable[continueCaption][0][1], regionTable[continueCaption][0][2], regionTable[continueCaption][0][3], 0, avatarPos[i][0] + avatarImage.getWidth() / 2 - regionTable[continueCaption][0][2] / 2, (avatarPos[i][1] + avatarImage.getHeight() / 2), 20);
                } else
                {
                    g.drawRegion(spriteSheet, regionTable[i][0][0], regionTable[i][0][1], regionTable[i][0][2], regionTable[i][0][3], 0, avatarPos[i][0] + avatarImage.getWidth() / 2 - regionTable[i][0][2] / 2, (avatarPos[i][1] + avatarImage.getHeight() / 2), 20);
                }
            }
        }
    }

    /**
     * Draws the 230x260 frame at titlePos and the lines from aboutScroll inside aboutBox at (10,
     * 50), then the soft keys over them.
     */
    private void paintAbout(Graphics g)//关于
    {
        MainCanvas.getFontRenderer().setColor(MainCanvas.softKeyColors[0]);
        UiPainter.drawBox(g, aboutTitle, titlePos, aboutSize, 20);
        UiPainter.drawList(g, aboutLines, aboutScroll, aboutTitlePos, aboutBox);
        ((MainCanvas) getStage()).drawSoftKeys(g);
    }

    private void paintHelp(Graphics g)//帮助
    {
        UiPainter.drawBox(g, helpTitleText, helpOrigin, helpSize, 20);
        // Always draws eight title rows starting at helpScroll, so helpTitles must hold at least
        // helpScroll + 8 entries.
        for (int i = 0; i < 8; i++)
        {
            if (helpScroll + i == helpCursor)
            {
                g.setColor(MainCanvas.COLOR_HIGHLIGHT);
                g.fillRoundRect((helpOrigin[0] + 5 + 1), (listTop + 10 + i * lineHeight) - 2, helpSize[0] - 2 * 5 - 2, lineHeight, 3, 3);
                g.setColor(0xffffff);
                g.drawRoundRect((helpOrigin[0] + 5 + 1), (listTop + 10 + i * lineHeight) - 2, helpSize[0] - 2 * 5 - 2, lineHeight, 3, 3);
            }
            MainCanvas.getFontRenderer().setColor(MainCanvas.softKeyColors[1]);
            MainCanvas.getFontRenderer().drawString(g, helpTitles[helpScroll + i], (getWidth2() - MainCanvas.getFontRenderer().stringWidth(helpTitles[helpScroll + i])) / 2, listTop + 10 + i * lineHeight, 20);
        }
        // Scrollbar track at x = 5 + 230 - 3 - 5 = 227, eight rows tall. With 8 titles the thumb
        // is one lineHeight tall at helpCursor * lineHeight, so it marks the selected row.
        int liftPosY = helpCursor * (lineHeight * 8 / helpTitles.length);
        int liftHeight = lineHeight * 8 / helpTitles.length;
        g.setColor(0xffffff);
        g.fillRect((helpOrigin[0] + helpSize[0]) - 3 - 5, listTop + 10, 3, lineHeight * 8);
        g.setColor(0x5a94f9);
        g.fillRect((helpOrigin[0] + helpSize[0]) - 3 - 5, (listTop + 10) + liftPosY, 3, liftHeight);
        if (helpContentOpen)//帮助内容
        {
            // The box height is capped at 8 rows plus 40 px, matching the at most 8 lines drawn
            // below.
            if (contentLines.length > 8)
            {
                UiPainter.drawBox(g, helpTitles[helpCursor], new int[]{10, contentTop}, new int[]{getWidth2() - 4 * 5, 8 * lineHeight + 4 * 10}, 20);
            } else
            {
                UiPainter.drawBox(g, helpTitles[helpCursor], new int[]{10, contentTop}, new int[]{getWidth2() - 4 * 5, contentLines.length * lineHeight + 4 * 10}, 20);
            }
            for (int j = 0; j < contentLines.length; j++)
            {
                if (j < 8)
                {
                    // The up arrow sits above the box when lines are hidden above. The down arrow,
                    // drawn with transform 1 (mirror rotated 180, a vertical flip), sits below the
                    // box when lines remain below.
                    if (contentScroll > 0)
                    {
                        g.drawImage(arrowImage, getWidth2() / 2 - arrowImage.getWidth() / 2, contentTop - arrowImage.getHeight(), 20);
                    }
                    if (contentScroll + 8 < contentLines.length)
                    {
                        g.drawRegion(arrowImage, 0, 0, arrowImage.getWidth(), arrowImage.getHeight(), 1, getWidth2() / 2 - arrowImage.getWidth() / 2, contentTop + 8 * lineHeight + 4 * 10, 20);
                    }
                    MainCanvas.getFontRenderer().setColor(MainCanvas.softKeyColors[1]);
                    // Text starts at x = 20 and y = contentTop + 32 + j * lineHeight, taking lines
                    // from contentScroll onward.
                    MainCanvas.getFontRenderer().drawString(g, contentLines[contentScroll + j], 2 * 10, (contentTop + 2 * 10 + 10) + j * lineHeight + 2, 20);
                }
            }
        }
        ((MainCanvas) getStage()).drawTopBar(g);
        ((MainCanvas) getStage()).drawSoftKeys(g);
    }
}
