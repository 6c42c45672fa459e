/*
 * Shows one in-game list screen whose layout and behaviour are chosen by its layer name. The names
 * cover mail, SMS and calendar lists, the Locker, Arcade and Gallery lock lists, the computer and
 * phone menus, and a plain list for any other name. Records arrive as GameContext items through
 * onMessage or onResponse and are stored until the count read in the constructor is reached, and
 * then the layer is shown. onStart reads the stored records to build labels, icons and images, and
 * paintList draws the matching layout. keyPressed, onSoftKey and onAction turn keys into events
 * sent through EventHandler. Opening an unread message marks it read and queues it, and the -7
 * soft key later reports the queue in a status event.
 */
package com.game.VGirl3;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.al.game.MenuScreen;
import com.al.game.events.GameContext;
import com.al.game.events.LoadingProgress;
import com.al.game.events.TextRenderer;
import com.al.game.events.TextResource;

/**
 * Reports its own build progress through getLoadingPercent, which onStart raises in steps from 10
 * to 100 as it loads text, images and layout.
 */
public class MessageScreen extends MenuScreen implements LoadingProgress {
    /**
     * Records received for this screen, in arrival order. Each is read field by field and then
     * rewound, so a later pass reads it again from its first field. onStop sets this to null.
     */
    private Vector items = new Vector();
    /**
     * Shared list texts filled elsewhere. Index 0 is the mail list title, 1 the default title and
     * 2 the calendar title. Index 3 is the invitation dialog title, and 4 to 6 are the header
     * labels of an opened message.
     */
    public static String[] listMessages = new String[7];
    /**
     * Placeholder tokens that formatTimestamp swaps for formatted times inside calendar texts.
     */
    private static final String driveTimeText = MainCanvas.toUtf8("(drive time)");
    private static final String dateTimeText = MainCanvas.toUtf8("(date time)");
    /**
     * Subtracted from a calendar time to give the drive time used by formatTimestamp.
     */
    private static final int timeWindow = 120;
    /**
     * Invitation texts indexed first by selected girl minus one, then by the date index from the
     * canvas. loadInvitationText fills them, and each ends with the player's name.
     */
    public String[][] invitationMessages = new String[3][5];
    /**
     * Lock captions indexed by item state: 0 for rows named Empty, 1 for the others.
     */
    public String[] lockStrings = new String[2];
    public String dialogueIntro;
    /**
     * Tab captions for the panel layout, chosen in drawCalendarPanel: 0 for Email Box, 1 for
     * either SMS box, 2 for Calendar, 3 for Game List.
     */
    public String[] dialogueMessages = new String[4];
    private final int[] menuSize = new int[]{200, 260};
    private final int rowCount;
    private final int[] textWidthLimits;
    private final int maxTextWidth;
    private final int[] dialogSize;
    private final String[] lockImagePaths;
    private final int[] lockIconPos;
    private final int[] lockRowOffsets;
    private final int[] lockKnobPos;
    private final int[] lockKnobOffsets;
    private final int[] listBoxPos;
    private final int[] listBoxSize;
    private final int[] listRowOffsets;
    private final int[] selectionColors;
    private final int[] circlePos;
    private final int[] circleRowOffsets;
    private final int[] circleSize;
    private final int[] circleColors;
    private final int[] labelPos;
    private final int[] labelOffsets;
    private final String[] galleryLockImagePaths;
    private final int[][] galleryImageSizes;
    private final String[] arcadeLockImagePaths;
    private final int[][] arcadeImageSizes;
    private final int[] calendarBoxPos;
    private final int[] calendarBoxPad;
    private final int[] calendarBoxColors;
    private final int[] panelPos;
    private final int[] panelDims;
    private final int[] panelColors;
    private final int[] rowSize;
    /**
     * Row height of the panel lists: 20, or 26 once onStart has met a read mail record.
     */
    private int rowHeight;
    private final int[] arrowPos;
    private final int[] arrowBoxSize;
    private final int[] arrowColors;
    private final int[] arrowTriPos;
    private final int[] arrowTriSize;
    private final int[] sendIconPos;
    private final String[] emailHeaderImagePaths;
    private final int[] avatarPos;
    private final String[] emailImagePaths;
    private final int[] titlePos;
    private final int lineHeight;
    private final String[] columnImagePaths;
    private final String phoneImagePath;
    private final int[] backIconPos;
    private final int[] listStartPos;
    private final int[] rowIconPos;
    private final int rowSpacing;
    private final int rowStep;
    private final int[] headerPos;
    private final int headerPad;
    private final int[] headerColors;
    private final int textInset;
    private final int textX;
    private final String[] smsImagePaths;
    /**
     * Number of rows drawn by drawMailList and the length of unreadFlags. It is the record count
     * for Computer 1 and fixed at 2 for the phone and Computer Email menus.
     */
    private int entryCount;
    /**
     * Record count at which handleItem shows the layer. The constructor reads it, and it stays 0
     * when that read fails.
     */
    private int expectedCount;
    private String listTitle;
    /**
     * Record shown in the preview dialog, or null while the list is shown. A non-null value
     * switches key handling and onAction into preview mode.
     */
    private GameContext openMessage;
    /**
     * Message body split into lines that fit the preview width; set by receiveMessage and cleared
     * when the preview closes.
     */
    private String[] wrappedLines;
    /**
     * Index of the first wrapped line shown. keyPressed keeps it between 0 and the line count
     * minus visibleLines, and drawMessagePreview lowers it when a draw fails.
     */
    private volatile int textScroll;
    /**
     * Number of text lines that fit the preview area, recomputed on every paint and read by the
     * key handler to bound scrolling.
     */
    private volatile int visibleLines;
    private int loadingPercent;
    /**
     * Event passed to EventHandler when -7 is pressed with no queued read messages.
     */
    private GameContext sourceMessage;
    /**
     * Images whose meaning depends on the screen name; each branch of onStart fills its own set
     * and the matching painter indexes it.
     */
    private Image[] images;
    /**
     * One entry per record: 0 for an item named Empty, 1 otherwise. It selects the lock caption,
     * the gallery or arcade image and the lock knob position.
     */
    private int[] itemStates;
    private final int offsetA;
    private final int offsetB;
    private final int offsetC;
    private final int offsetD;
    /**
     * Messages opened while unread, in opening order; onSoftKey sends their ids in a status
     * update.
     */
    private Vector pendingMessages;
    /**
     * True while the invitation dialog waits for the Send soft key.
     */
    private boolean awaitingAck;
    /**
     * True while the dated or rejected notice is shown; keys then go only to the dialog.
     */
    private boolean awaitingReply;
    private Image msgIcon;
    /**
     * One entry per menu row, telling whether the blinking msg icon is drawn. onStart sets it from
     * the sync flags that updateEmailStatus maintains.
     */
    private boolean[] unreadFlags;
    /**
     * Counts paints modulo blinkPeriod. The icon shows in the first half of the period, frames 0
     * to 2 of 6.
     */
    private int blinkFrame;
    private int blinkPeriod;
    /**
     * Extra vertical space per row in the lock list layouts. It is 0 here, so rows are 52 pixels
     * apart.
     */
    private int rowGap;

    /**
     * Reads two strings from the data. The first is skipped and the second is parsed as the
     * expected record count. If either read or the parse fails, the count stays 0, and handleItem
     * then never shows the layer itself, because the size it checks after adding is at least 1.
     */
    public MessageScreen(GameContext data, String name, GameContext item) {
        this.rowCount = 5;
        // Widths in pixels. Subjects are cut to under 63, then padded past 79 so messages line up
        // in one column. Messages are cut to under 116.
        this.textWidthLimits = new int[]{63, 79, 116};
        this.maxTextWidth = 220;
        this.dialogSize = new int[]{230, 200};
        this.lockImagePaths = new String[]{"/lockhead.png", "/lockbody.png"};
        this.lockIconPos = new int[]{24, 52};
        this.lockRowOffsets = new int[]{0, 52};
        this.lockKnobPos = new int[]{28, 36};
        this.lockKnobOffsets = new int[]{11, 49};
        this.listBoxPos = new int[]{52, 43};
        this.listBoxSize = new int[]{177, 32};
        this.listRowOffsets = new int[]{0, 52};
        // Lock list colours: 0 fills the selected row, 1 fills the other rows, 2 outlines every
        // row.
        this.selectionColors = new int[]{24996, 8637437, 13421772};
        this.circlePos = new int[]{11, 34};
        this.circleRowOffsets = new int[]{0, 52};
        this.circleSize = new int[]{49, 49};
        this.circleColors = new int[]{15790320, 0, 16759996};
        this.labelPos = new int[]{138, 46};
        this.labelOffsets = new int[]{0, 14};
        this.galleryLockImagePaths = new String[]{"/gallery_lock.png", "/gallery_unlock.png"};
        this.galleryImageSizes = new int[][]{new int[]{37, 42}, new int[]{68, 40}};
        this.arcadeLockImagePaths = new String[]{"/arcade_lock.png", "/arcade_unlock.png"};
        this.arcadeImageSizes = new int[][]{new int[]{32, 31}, new int[]{32, 31}};
        this.calendarBoxPos = new int[]{3, 35};
        this.calendarBoxPad = new int[]{8, 6};
        this.calendarBoxColors = new int[]{0, 13496575, 2389924, 15792383, 1990066};
        this.panelPos = new int[]{4, 63};
        this.panelDims = new int[]{232, 145};
        this.panelColors = new int[]{0, 16777215, 10270680};
        this.rowSize = new int[]{230, 24};
        this.rowHeight = 20;
        this.arrowPos = new int[]{4, 224};
        this.arrowBoxSize = new int[]{140, 41};
        this.arrowColors = new int[]{0, 16777215, 9867144, 11645104};
        this.arrowTriPos = new int[]{140, 14};
        this.arrowTriSize = new int[]{8, 8};
        this.sendIconPos = new int[]{164, 225};
        this.emailHeaderImagePaths = new String[]{"/emailHeader_240x320_arielle.png", "/emailHeader_240x320_bree.png", "/emailHeader_240x320_chloe.png"};
        this.avatarPos = new int[]{24, 242};
        this.emailImagePaths = new String[]{"/email.png", "/calender.png", "/email_invitation.png", "/email_inbox.png"};
        this.titlePos = new int[]{48, 230};
        this.lineHeight = 16;
        this.columnImagePaths = new String[]{"/column.png", "/row.png", "/blue_box.png", "/green_box.png"};
        this.phoneImagePath = "/phone.png";
        this.backIconPos = new int[]{20, 42};
        this.listStartPos = new int[]{32, 65};
        this.rowIconPos = new int[]{56, 46};
        this.rowSpacing = 48;
        // Vertical distance between menu rows: 48 plus 10, which is 58.
        this.rowStep = this.rowSpacing + 10;
        this.headerPos = new int[]{0, 269};
        // Height of the grey footer band in drawMailList: 269 minus 248, which is 21 pixels.
        this.headerPad = this.headerPos[1] - 248;
        this.headerColors = new int[]{0, 10066329};
        this.textInset = 13;
        // Label x for menu rows: 105 plus the 13 pixel icon inset, which is 118.
        this.textX = 105 + this.textInset;
        this.smsImagePaths = new String[]{"/SMS.png", "/sms_createMessage.png", "/sms_inbox.png", "/sms_outbox.png"};
        this.expectedCount = 0;
        this.offsetA = 0;
        this.offsetB = 0;
        this.offsetC = 0;
        this.offsetD = 0;
        this.pendingMessages = new Vector();
        this.blinkFrame = 0;
        this.blinkPeriod = 6;
        this.rowGap = 0;
        setName(name);
        this.sourceMessage = item;
        try {
            data.readString();
            // The first string is read and discarded so that the second one can be parsed as the
            // count.
            this.expectedCount = Integer.parseInt(data.readString());
        } catch (Exception e) {
        }
        setVisible(false);
    }

    public int getCount() {
        return this.expectedCount;
    }

    protected void onMessage(GameContext data) {
        handleItem(data);
    }

    protected void onResponse(GameContext item) {
        handleItem(item);
    }

    /**
     * A record whose name equals this screen's name is a request to show the screen again. The
     * stored records are rewound and the Menu and Back soft keys restored, and that record is not
     * stored. Any other record is appended. The layer is shown only when the count equals
     * expectedCount exactly, so records beyond that count are stored without showing it again.
     */
    public void handleItem(GameContext data) {
        if (data.getName().equals(getName())) {
            for (int i = 0; i < this.items.size(); i++) {
                ((GameContext) this.items.elementAt(i)).rewind();
            }
            setDrawable(true);
            setEnabled(true);
            getStage().popSoftLabels();
            getStage().pushSoftLabels(MainCanvas.softKeyMenu, MainCanvas.softKeyBack);
            return;
        }
        this.items.addElement(data);
        if (this.items.size() == this.expectedCount) {
            setDrawable(true);
            setEnabled(true);
            getStage().showLayer(getName());
        }
    }

    /**
     * Loads two text resources in turn and copies what it needs from each before unloading it. A
     * failed load only prints its stack trace, and the texts are then read from the loader as it
     * stands.
     */
    private void loadInvitationText() {
        TextResource menuText = getStage().getMidlet().getResourceLoader();
        String name = MainCanvas.userName;
        try {
            menuText.load("-blink");
        } catch (IOException e2) {
            e2.printStackTrace();
        }
        // Rows follow the selected girl and columns the date index. The player's name is appended
        // here, so the dialog text needs no later formatting.
        this.invitationMessages[0][0] = new StringBuffer().append(menuText.getText("INVITATION_MESSAGE[0][0]")).append(name).toString();
        this.invitationMessages[0][1] = new StringBuffer().append(menuText.getText("INVITATION_MESSAGE[0][1]")).append(name).toString();
        this.invitationMessages[0][2] = new StringBuffer().append(menuText.getText("INVITATION_MESSAGE[0][2]")).append(name).toString();
        this.invitationMessages[0][3] = new StringBuffer().append(menuText.getText("INVITATION_MESSAGE[0][3]")).append(name).toString();
        this.invitationMessages[0][4] = new StringBuffer().append(menuText.getText("INVITATION_MESSAGE[0][4]")).append(name).toString();
        this.invitationMessages[1][0] = new StringBuffer().append(menuText.getText("INVITATION_MESSAGE[1][0]")).append(name).toString();
        this.invitationMessages[1][1] = new StringBuffer().append(menuText.getText("INVITATION_MESSAGE[1][1]")).append(name).toString();
        this.invitationMessages[1][2] = new StringBuffer().append(menuText.getText("INVITATION_MESSAGE[1][2]")).append(name).toString();
        this.invitationMessages[1][3] = new StringBuffer().append(menuText.getText("INVITATION_MESSAGE[1][3]")).append(name).toString();
        this.invitationMessages[1][4] = new StringBuffer().append(menuText.getText("INVITATION_MESSAGE[1][4]")).append(name).toString();
        this.invitationMessages[2][0] = new StringBuffer().append(menuText.getText("INVITATION_MESSAGE[2][0]")).append(name).toString();
        this.invitationMessages[2][1] = new StringBuffer().append(menuText.getText("INVITATION_MESSAGE[2][1]")).append(name).toString();
        this.invitationMessages[2][2] = new StringBuffer().append(menuText.getText("INVITATION_MESSAGE[2][2]")).append(name).toString();
        this.invitationMessages[2][3] = new StringBuffer().append(menuText.getText("INVITATION_MESSAGE[2][3]")).append(name).toString();
        this.invitationMessages[2][4] = new StringBuffer().append(menuText.getText("INVITATION_MESSAGE[2][4]")).append(name).toString();
        menuText.unload();
        try {
            menuText.load("-label");
        } catch (IOException e3) {
            e3.printStackTrace();
        }
        // From here on the texts come from the second resource: the lock captions, the panel intro
        // line and the four tab captions.
        this.lockStrings[0] = menuText.getText("LOCK_STRING[0]");
        this.lockStrings[1] = menuText.getText("LOCK_STRING[1]");
        this.dialogueIntro = menuText.getText("DIALOGUE_INTRO");
        this.dialogueMessages[0] = menuText.getText("DIALOGUE_MESSAGE[0]");
        this.dialogueMessages[1] = menuText.getText("DIALOGUE_MESSAGE[1]");
        this.dialogueMessages[2] = menuText.getText("DIALOGUE_MESSAGE[2]");
        this.dialogueMessages[3] = menuText.getText("DIALOGUE_MESSAGE[3]");
        menuText.unload();
    }

    /**
     * Builds the list for the current name. Labels and icons come from the stored records, and
     * each record is rewound after reading so that painting and onAction can read it again.
     * onAction calls this again when a preview closes, so labels and read icons are rebuilt from
     * records that receiveMessage has updated.
     */
    public void onStart() {
        loadInvitationText();
        this.loadingPercent = 10;
        super.onStart();
        this.loadingPercent = 20;
        TextRenderer font = MainCanvas.getFontRenderer();
        Image[] icons = null;
        String[] itemLabels;
        // With no records, a single blank label keeps the list non-empty, and icons stays null.
        if (this.items.size() > 0) {
            itemLabels = new String[this.items.size()];
            icons = new Image[this.items.size()];
        } else {
            itemLabels = new String[1];
            itemLabels[0] = " ";
        }
        this.loadingPercent = 30;
        // Mail-style lists. Each record holds an int, a read flag, a subject, a time and a
        // message, read in that order.
        if (getName().equals("Email Box") || getName().equals("SMS Box Inbox") || getName().equals("SMS Box Outbox") || getName().equals("Calendar")) {
            Image unreadIcon = null;
            Image readIcon = null;
            this.images = new Image[2];
            int infoIndex = 0;
            this.listTitle = listMessages[0];
            // Calendar rows have no read icons, and they use the calendar image in place of the
            // mail image.
            if (getName().equals("Calendar")) {
                infoIndex = 1;
                this.listTitle = listMessages[2];
            } else {
                try {
                    unreadIcon = Image.createImage("/unreadMail.png");
                    readIcon = Image.createImage("/readMail.png");
                } catch (Exception e) {
                }
            }
            try {
                // The header image is chosen by selectedGirl, which must be 1 to 3 to index the
                // three header paths. A failed load leaves its slot null.
                this.images[0] = Image.createImage(this.emailHeaderImagePaths[MainCanvas.selectedGirl - 1]);
                this.images[1] = Image.createImage(this.emailImagePaths[infoIndex]);
            } catch (Exception e2) {
            }
            for (int i = 0; i < this.items.size(); i++) {
                ((GameContext) this.items.elementAt(i)).readInt();
                boolean read = ((GameContext) this.items.elementAt(i)).readBoolean();
                String subject = ((GameContext) this.items.elementAt(i)).readString();
                long time = ((GameContext) this.items.elementAt(i)).readLong();
                String timeText = ((MainCanvas) getStage()).formatTime(time);
                String message = ((GameContext) this.items.elementAt(i)).readString();
                if (getName().equals("Calendar")) {
                    // A calendar row is a leading space, the formatted time, five spaces and the
                    // message with its placeholders filled. It is then cut two characters at a
                    // time until it is under 220 pixels wide.
                    String weekday = formatTimestamp(message, time);
                    itemLabels[i] = new StringBuffer().append(" ").append(timeText).append("     ").append(weekday).toString();
                    while (font.stringWidth(itemLabels[i]) >= 220) {
                        itemLabels[i] = itemLabels[i].substring(0, itemLabels[i].length() - 2);
                    }
                } else {
                    // Example: a subject 90 pixels wide loses two characters per pass until it is
                    // under 63. It then gains spaces until it is wider than 79, so the message
                    // appended next starts near the same x in every row.
                    while (font.stringWidth(subject) >= this.textWidthLimits[0]) {
                        subject = subject.substring(0, subject.length() - 2);
                    }
                    while (font.stringWidth(message) >= this.textWidthLimits[2]) {
                        message = message.substring(0, message.length() - 2);
                    }
                    while (font.stringWidth(subject) <= this.textWidthLimits[1]) {
                        subject = new StringBuffer().append(subject).append(" ").toString();
                    }
                    itemLabels[i] = new StringBuffer().append(subject).append(message).toString();
                    // Read rows get the read icon and unread rows the unread icon. Any read row
                    // also sets rowHeight to 26, and that value sizes the panel below.
                    if (read) {
                        icons[i] = readIcon;
                        this.rowHeight = 26;
                    } else {
                        icons[i] = unreadIcon;
                    }
                }
                ((GameContext) this.items.elementAt(i)).rewind();
            }
            // Recomputes the sync flags from the read flags of the records just listed.
            updateEmailStatus();
        } else if (getName().equals("Locker") || getName().equals("Arcade") || getName().equals("Gallery")) {
            // Lock lists have blank labels; what each row shows comes from itemStates and the two
            // images.
            this.itemStates = new int[this.items.size()];
            this.images = new Image[2];
            try {
                if (getName().equals("Locker")) {
                    this.images[0] = Image.createImage(this.lockImagePaths[0]);
                    this.images[1] = Image.createImage(this.lockImagePaths[1]);
                } else if (getName().equals("Gallery")) {
                    this.images[0] = Image.createImage(this.galleryLockImagePaths[0]);
                    this.images[1] = Image.createImage(this.galleryLockImagePaths[1]);
                    // While the gallery hint is pending, a dialog is shown. Soft keys are ignored,
                    // and the next key only dismisses it.
                    if (MainCanvas.galleryHintPending) {
                        ((MainCanvas) getStage()).showDialog(MainCanvas.blinkGameMapTitle, MainCanvas.blinkGalleryContent);
                    }
                } else if (getName().equals("Arcade")) {
                    this.images[0] = Image.createImage(this.arcadeLockImagePaths[0]);
                    this.images[1] = Image.createImage(this.arcadeLockImagePaths[1]);
                }
            } catch (Exception e3) {
            }
            for (int i = 0; i < this.items.size(); i++) {
                if (((GameContext) this.items.elementAt(i)).getName().equals("Empty")) {
                    this.itemStates[i] = 0;
                } else {
                    this.itemStates[i] = 1;
                }
                itemLabels[i] = " ";
            }
        } else if (getName().equals("Computer 1")) {
            // Images 0 to 3 are the row backgrounds and the two selection boxes, and 4 onward are
            // the row icons. drawMailList uses image index row plus 4, so up to four rows have
            // icons here.
            this.images = new Image[8];
            try {
                this.images[0] = Image.createImage(this.columnImagePaths[0]);
                this.images[1] = Image.createImage(this.columnImagePaths[1]);
                this.images[2] = Image.createImage(this.columnImagePaths[2]);
                this.images[3] = Image.createImage(this.columnImagePaths[3]);
                this.images[4] = Image.createImage(this.emailImagePaths[0]);
                this.images[5] = Image.createImage(this.emailImagePaths[1]);
                this.images[6] = Image.createImage(this.arcadeLockImagePaths[1]);
                this.images[7] = Image.createImage(this.galleryLockImagePaths[0]);
            } catch (Exception e4) {
            }
            // Computer 1 draws one row per record.
            this.entryCount = this.items.size();
            for (int i = 0; i < this.entryCount; i++) {
                itemLabels[i] = ((GameContext) this.items.elementAt(i)).readString();
                ((GameContext) this.items.elementAt(i)).rewind();
            }
        } else if (getName().equals("Phone 3")) {
            this.images = new Image[6];
            try {
                this.images[0] = Image.createImage(this.columnImagePaths[0]);
                this.images[1] = Image.createImage(this.columnImagePaths[1]);
                this.images[2] = Image.createImage(this.columnImagePaths[2]);
                this.images[3] = Image.createImage(this.columnImagePaths[3]);
                this.images[4] = Image.createImage("/phone.png");
                this.images[5] = Image.createImage(this.smsImagePaths[0]);
            } catch (Exception e5) {
            }
            for (int i = 0; i < this.items.size(); i++) {
                itemLabels[i] = ((GameContext) this.items.elementAt(i)).readString();
                ((GameContext) this.items.elementAt(i)).rewind();
            }
            // The two phone menus and Computer Email draw two rows, with images 4 and 5 as their
            // icons.
            this.entryCount = 2;
        } else if (getName().equals("Phone SMS")) {
            this.images = new Image[7];
            try {
                this.images[0] = Image.createImage(this.columnImagePaths[0]);
                this.images[1] = Image.createImage(this.columnImagePaths[1]);
                this.images[2] = Image.createImage(this.columnImagePaths[2]);
                this.images[3] = Image.createImage(this.columnImagePaths[3]);
                this.images[4] = Image.createImage(this.smsImagePaths[0]);
                this.images[5] = Image.createImage(this.smsImagePaths[1]);
                this.images[6] = Image.createImage(this.smsImagePaths[2]);
            } catch (Exception e6) {
            }
            this.entryCount = 2;
            for (int i = 0; i < this.items.size(); i++) {
                itemLabels[i] = ((GameContext) this.items.elementAt(i)).readString();
                ((GameContext) this.items.elementAt(i)).rewind();
            }
        } else if (getName().equals("Computer Email")) {
            this.images = new Image[6];
            try {
                this.images[0] = Image.createImage(this.columnImagePaths[0]);
                this.images[1] = Image.createImage(this.columnImagePaths[1]);
                this.images[2] = Image.createImage(this.columnImagePaths[2]);
                this.images[3] = Image.createImage(this.columnImagePaths[3]);
                this.images[4] = Image.createImage(this.emailImagePaths[2]);
                this.images[5] = Image.createImage(this.emailImagePaths[3]);
            } catch (Exception e7) {
            }
            this.entryCount = 2;
            for (int i = 0; i < this.items.size(); i++) {
                itemLabels[i] = ((GameContext) this.items.elementAt(i)).readString();
                ((GameContext) this.items.elementAt(i)).rewind();
            }
        } else {
            // Any other name gives a plain list labelled with the first string of each record.
            this.images = new Image[2];
            try {
                this.images[0] = Image.createImage(this.emailHeaderImagePaths[0]);
                this.images[1] = Image.createImage(this.emailImagePaths[0]);
            } catch (Exception e8) {
            }
            this.listTitle = listMessages[1];
            for (int i = 0; i < this.items.size(); i++) {
                itemLabels[i] = ((GameContext) this.items.elementAt(i)).readString();
                ((GameContext) this.items.elementAt(i)).rewind();
            }
        }
        this.loadingPercent = 50;
        // Panel layouts get the panel size and the others the 200 by 260 menu size. This first
        // call only sets a size from which the number of visible rows is measured.
        if (getName().equals("Email Box") || getName().equals("Calendar") || getName().equals("SMS Box Inbox") || getName().equals("SMS Box Outbox") || getName().equals("Game List")) {
            setItemLayout(this.panelDims[0], this.panelDims[1], 3);
        } else {
            setItemLayout(this.menuSize[0], this.menuSize[1], 3);
        }
        setPadding(getPadding());
        // Example: if getMenuHeight returns 260 and padding plus font height is 16, 260 divided by
        // 16 is 16. Minus 1 gives 15 rows and a menu height of 240.
        int visibleCount = (getMenuHeight() / (getPadding() + font.getHeight())) - 1;
        int menuHeight = visibleCount * (getPadding() + font.getHeight());
        if (getName().equals("Email Box") || getName().equals("Calendar") || getName().equals("SMS Box Inbox") || getName().equals("SMS Box Outbox") || getName().equals("Game List")) {
            // Panel lists show five rows of rowHeight, 20 or 26 pixels each, with the list at the
            // panel's top-left corner.
            setItemLayout(this.panelDims[0], this.rowHeight * 5, 3);
            setMenuPos(this.panelPos[0], this.panelPos[1]);
        } else {
            setItemLayout(this.menuSize[0], menuHeight, 3);
            // Centres the menu horizontally and, with one item height taken off, vertically. On a
            // 240 pixel wide stage, x is 20.
            setMenuPos((getStage().getWidth() - this.menuSize[0]) / 2, ((getStage().getHeight() - this.menuSize[1]) - getItemHeight()) / 2);
        }
        this.loadingPercent = 70;
        // Hands the labels and icons built above to the base list. The painters later read them
        // back through getItems and getIcons.
        init(getName(), itemLabels, icons, null, 1, true, font);
        if (getName().equals("Email Box") || getName().equals("Calendar") || getName().equals("Game List") || getName().equals("SMS Box Inbox") || getName().equals("SMS Box Outbox")) {
            setItemHeight(this.rowSize[1]);
        } else if (getName().equals("Computer 1") || getName().equals("Computer Email") || getName().equals("Phone 3") || getName().equals("Phone SMS")) {
            setItemHeight(this.rowSize[1]);
            try {
                this.msgIcon = Image.createImage("/msg.png");
            } catch (Exception e9) {
            }
            // One flag per drawn row, and at most one row blinks. That is row 0 of Computer 1
            // while mail sync is on, row 1 of Computer Email while mail sync is on, or row 1 of
            // either phone menu while SMS sync is on.
            this.unreadFlags = new boolean[this.entryCount];
            if (getName().equals("Computer 1") && RoomMapScreen.emailSyncEnabled) {
                this.unreadFlags[0] = true;
            } else if (getName().equals("Computer Email") && RoomMapScreen.emailSyncEnabled) {
                this.unreadFlags[1] = true;
            } else if (getName().equals("Phone 3") && RoomMapScreen.smsSyncEnabled) {
                this.unreadFlags[1] = true;
            } else if (getName().equals("Phone SMS") && RoomMapScreen.smsSyncEnabled) {
                this.unreadFlags[1] = true;
            }
            this.blinkFrame = 0;
        }
        // An empty list keeps the index range set by the base class, since there is no valid last
        // index.
        if (this.items.size() > 0) {
            setIndexRange(0, this.items.size() - 1);
        }
        this.loadingPercent = 100;
    }

    /**
     * Releases every stored record, image and text so the collector can reclaim them. It expects
     * images to have been set by an earlier onStart.
     */
    protected void onStop() {
        super.onStop();
        if (this.items != null) {
            this.items.removeAllElements();
        }
        this.items = null;
        this.openMessage = null;
        this.wrappedLines = null;
        this.listTitle = null;
        this.sourceMessage = null;
        for (int i = 0; i < this.images.length; i++) {
            this.images[i] = null;
        }
        this.images = null;
        this.itemStates = null;
        this.pendingMessages.removeAllElements();
        this.pendingMessages = null;
        this.invitationMessages = null;
        this.lockStrings = null;
        this.dialogueIntro = null;
        this.dialogueMessages = null;
        System.gc();
    }

    /**
     * Progress polled during loading; onStart sets it from 10 to 100.
     */
    public int getLoadingPercent() {
        return this.loadingPercent;
    }

    /**
     * Reads only the int and read flag of each record and rewinds it at once. allRead starts true,
     * so an empty list counts as all read. Email Box sets emailSyncEnabled, and SMS Box Inbox sets
     * smsSyncEnabled, to whether any record is unread; other names change nothing. These flags
     * make a menu row blink in another screen's onStart.
     */
    private void updateEmailStatus() {
        boolean allRead = true;
        for (int i = 0; i < this.items.size(); i++) {
            ((GameContext) this.items.elementAt(i)).readInt();
            boolean read = ((GameContext) this.items.elementAt(i)).readBoolean();
            ((GameContext) this.items.elementAt(i)).rewind();
            allRead &= read;
        }
        if (getName().equals("Email Box")) {
            RoomMapScreen.emailSyncEnabled = !allRead;
        } else if (getName().equals("SMS Box Inbox")) {
            RoomMapScreen.smsSyncEnabled = !allRead;
        }
    }

    /**
     * Soft keys are ignored while the gallery hint is up, and in any state other than 4 or 5. -6
     * opens the caller panel. -7, when no caller panel is open, either confirms the invitation or
     * leaves the screen.
     */
    protected void onSoftKey(int event, String text) {
        if (!MainCanvas.galleryHintPending || !getName().equals("Gallery")) {
            if (getState() == 4 || getState() == 5) {
                if (event == -6) {
                    ((MainCanvas) getStage()).openCallerPanel(this);
                    return;
                }
                if (event == -7 && !((MainCanvas) getStage()).hasCallerPanel()) {
                    // Confirming the invitation: awaitingAck is still true during onAction. The
                    // selected Request Generate Email record therefore skips its own branch and is
                    // sent through the general handleEvent branch, and the flag is cleared
                    // afterwards.
                    if (this.awaitingAck) {
                        onAction(getName(), null);
                        this.awaitingAck = false;
                        return;
                    }
                    // After any message was read, leaving sends a status event in place of the
                    // source event.
                    if (this.pendingMessages.size() > 0) {
                        int i = 0;
                        // The payload is the queue size followed by each queued id, each ending in
                        // a newline. For example, ids 3 and 7 give 2, 3 and 7 on three lines. Each
                        // message is rewound first so that readInt returns its id.
                        String status = new StringBuffer().append("").append(this.pendingMessages.size()).append("\n").toString();
                        while (i < this.pendingMessages.size()) {
                            ((GameContext) this.pendingMessages.elementAt(i)).rewind();
                            status = new StringBuffer().append(status).append(((GameContext) this.pendingMessages.elementAt(i)).readInt()).append("\n").toString();
                            i++;
                        }
                        // Any screen other than Email Box, the SMS boxes included, reports as an
                        // SMS Status Update.
                        String value = new StringBuffer().append("Request ").append(getName().equals("Email Box") ? "Email Status Update" : "SMS Status Update").toString();
                        byte[] data = status.getBytes();
                        EventHandler.handleEvent(new GameContext(1, value, data, null), this, getStage());
                        getStage().popSoftLabels();
                        getStage().resetLayerNamed(getName());
                    } else {
                        // With nothing read, leaving sends the event given to the constructor.
                        EventHandler.handleEvent(this.sourceMessage, this, getStage());
                        getStage().popSoftLabels();
                        getStage().resetLayerNamed(getName());
                    }
                }
            }
        }
    }

    /**
     * While the gallery hint is up, any key clears it. While a dialog awaits a confirmation or a
     * notice is shown, only -1 and -2 reach the dialog. In the preview, -1 and -2 scroll and any
     * other key closes it. Lock lists and Calendar accept only -1, -2 and -5, and other lists pass
     * every key to the base class.
     */
    protected void keyPressed(int code, long duration) {
        if (MainCanvas.galleryHintPending && getName().equals("Gallery")) {
            MainCanvas.galleryHintPending = false;
            ((MainCanvas) getStage()).closeDialog();
        } else if (this.awaitingAck || this.awaitingReply) {
            if (code == -1 || code == -2) {
                ((MainCanvas) getStage()).dialogKeyPressed(code, duration);
            }
        } else if (getState() == 4 || getState() == 5) {
            if (this.openMessage != null) {
                if (code == -1) {
                    if (this.textScroll > 0) {
                        this.textScroll--;
                    }
                } else if (code != -2) {
                    onAction(null, null);
                } else {
                    // Scrolling down stops once the last line is visible. With 12 wrapped lines
                    // and 8 visible, textScroll goes up to 4.
                    if (this.wrappedLines.length > this.visibleLines + this.textScroll) {
                        this.textScroll++;
                    }
                }
            } else if (getName().equals("Locker") || getName().equals("Arcade") || getName().equals("Gallery") || getName().equals("Calendar")) {
                if (code == -1) {
                    super.keyPressed(code, duration);
                } else if (code == -2) {
                    super.keyPressed(code, duration);
                } else if (code == -5) {
                    onAction(null, null);
                }
            } else {
                super.keyPressed(code, duration);
            }
        }
    }

    /**
     * Nothing happens outside states 4 and 5. In preview mode this closes the preview and rebuilds
     * the list. Otherwise the selected record is acted on unless it is named Empty. Exceptions are
     * swallowed, so a failed event leaves the screen as it was.
     */
    public void onAction(String text, String message) {
        if (getState() == 4 || getState() == 5) {
            if (this.openMessage != null) {
                this.openMessage = null;
                this.wrappedLines = null;
                this.visibleLines = 0;
                System.gc();
                // Rebuilds the labels so that a message just read now shows the read icon.
                onStart();
            } else if (this.items.size() > 0 && !((GameContext) this.items.elementAt(getSelectedIndex())).getName().equals("Empty")) {
                ((MainCanvas) getStage()).closeDialog();
                try {
                    if (((GameContext) this.items.elementAt(getSelectedIndex())).getName().equals("Request Gallery")) {
                        byte result = EventHandler.handleEvent((GameContext) this.items.elementAt(getSelectedIndex()), this, getStage());
                        // Result 0, or any result on the Gallery screen, hides and disables this
                        // layer. Result 1 resets the layer and restores the previous soft keys.
                        if (result == 0 || getName().equals("Gallery")) {
                            setDrawable(false);
                            setEnabled(false);
                        } else if (result == 1) {
                            getStage().popSoftLabels();
                            getStage().resetLayerNamed(getName());
                        } else if (result == 0) {
                            getStage().hideLayer(getName());
                        }
                    } else if (((GameContext) this.items.elementAt(getSelectedIndex())).getName().equals("Request Generate Email") && !this.awaitingAck) {
                        // Before game end with date status -1, a date index other than -1 shows
                        // that invitation and sets awaitingAck, with the Menu and Send soft keys;
                        // index -1 does nothing. Any other date status shows the dated notice.
                        // After game end the reject notice is shown. Both notices set
                        // awaitingReply.
                        int inviteIndex = ((MainCanvas) getStage()).getDateIndex();
                        if (!MainCanvas.isGameEnd) {
                            if (((MainCanvas) getStage()).getDateStatus() == -1) {
                                if (inviteIndex != -1) {
                                    ((MainCanvas) getStage()).showDialog(listMessages[3], MainCanvas.replaceNewlines(this.invitationMessages[MainCanvas.selectedGirl - 1][inviteIndex]));
                                    this.awaitingAck = true;
                                    this.awaitingReply = false;
                                    getStage().popSoftLabels();
                                    getStage().pushSoftLabels(MainCanvas.softKeyMenu, MainCanvas.softKeySend);
                                    return;
                                }
                                return;
                            }
                            ((MainCanvas) getStage()).showDialog(MainCanvas.blinkDateTitle, MainCanvas.blinkComputerDatedContent);
                            this.awaitingReply = true;
                            getStage().popSoftLabels();
                            getStage().pushSoftLabels(MainCanvas.softKeyMenu, MainCanvas.softKeyBack);
                        } else {
                            ((MainCanvas) getStage()).showDialog(MainCanvas.blinkDateTitle, MainCanvas.blinkComputerRejectContent);
                            this.awaitingReply = true;
                            getStage().popSoftLabels();
                            getStage().pushSoftLabels(MainCanvas.softKeyMenu, MainCanvas.softKeyBack);
                        }
                    } else if (getName().equals("Arcade") && ((GameContext) this.items.elementAt(getSelectedIndex())).getName().equals("Request Minigame")) {
                        // The minigame flag is set before the event is sent, whatever the result.
                        MainCanvas.pendingNewMinigame = true;
                        byte result = EventHandler.handleEvent((GameContext) this.items.elementAt(this.getSelectedIndex()), this, getStage());
                        if (result == 1) {
                            getStage().popSoftLabels();
                            getStage().resetLayerNamed(getName());
                        }
                    } else if (getName().equals("Game List") && ((GameContext) this.items.elementAt(getSelectedIndex())).getName().equals("Request Minigame")) {
                        MainCanvas.pendingNewMinigame = true;
                        GameContext event = (GameContext) this.items.elementAt(getSelectedIndex());
                        // Reads the minigame id and sends a new Request Minigame event whose
                        // payload is that id followed by a newline; for example, id 4 gives the
                        // bytes of 4 and a newline.
                        int minigameId = event.readInt();
                        if (EventHandler.handleEvent(new GameContext(1, "Request Minigame", new StringBuffer().append("").append(minigameId).append("\n").toString().getBytes(), null), this, getStage()) == 1) {
                            getStage().popSoftLabels();
                            getStage().resetLayerNamed(getName());
                        }
                    } else {
                        byte result = EventHandler.handleEvent((GameContext) this.items.elementAt(getSelectedIndex()), this, getStage());
                        // Locker and Gallery always hide after sending. Other screens hide on
                        // result 0 and reset on result 1.
                        if (result == 0 || getName().equals("Gallery") || getName().equals("Locker")) {
                            setDrawable(false);
                            setEnabled(false);
                        } else if (result == 1) {
                            getStage().popSoftLabels();
                            getStage().resetLayerNamed(getName());
                        } else if (result == 0) {
                            getStage().hideLayer(getName());
                        }
                    }
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * Opens a record in the preview. It reads the fields, fills the placeholders for Calendar
     * Content, wraps the text and rewinds the record for drawMessagePreview. An unread
     * non-calendar message that is not yet queued replaces the selected list record with a copy
     * whose read flag is 1. The sync flags are then recomputed and the original record is queued
     * for the status update.
     */
    public void receiveMessage(GameContext data) {
        this.openMessage = data;
        int id = this.openMessage.readInt();
        boolean isRead = this.openMessage.readBoolean();
        String sender = this.openMessage.readString();
        long timestamp = this.openMessage.readLong();
        String message = this.openMessage.readString();
        this.textScroll = 0;
        if (data.getName().equals("Calendar Content")) {
            message = formatTimestamp(message, timestamp);
        }
        // The wrap width is dialogSize[1], which is 200, minus the canvas's wrapInset.
        this.wrappedLines = MainCanvas.getFontRenderer().wrapText(message, this.dialogSize[1] - ((MainCanvas) getStage()).wrapInset);
        this.openMessage.rewind();
        if (!data.getName().equals("Calendar Content") && !isRead && !this.pendingMessages.contains(data)) {
            try {
                // The copy keeps the fields in read order, one per line: id, flag, sender, time,
                // message. It is addressed to this screen's name and stored at the selected index,
                // so the opened record must be the selected one.
                this.items.setElementAt(new GameContext(1, data.getName(), new StringBuffer().append(id).append("\n").append(1).append("\n").append(sender).append("\n").append(timestamp).append("\n").append(message).toString().getBytes("UTF-8"), new String[]{getName()}), getSelectedIndex());
            } catch (UnsupportedEncodingException ex) {
                // Retries with the charset name UTF8 if UTF-8 is not recognised. If both fail,
                // only the stack trace is printed; the flags are still recomputed and the message
                // still queued.
                try {
                    this.items.setElementAt(new GameContext(1, data.getName(), new StringBuffer().append(id).append("\n").append(1).append("\n").append(sender).append("\n").append(timestamp).append("\n").append(message).toString().getBytes("UTF8"), new String[]{getName()}), getSelectedIndex());
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
            updateEmailStatus();
            this.pendingMessages.addElement(data);
        }
    }

    /**
     * Each row has an outlined box filled by selection and a filled, outlined 49 pixel circle. The
     * label and the caption for the row's state are centred on x 138. Row i is 52 times i pixels
     * lower, so row 2's box starts at y 43 plus 104, which is 147.
     */
    private void drawLockList(Graphics g) {
        String[] labels = getItems();
        for (int i = 0; i < this.itemStates.length; i++) {
            g.setColor(this.selectionColors[2]);
            g.drawRect(this.listBoxPos[0], this.listBoxPos[1] + (this.listRowOffsets[1] * i) + (this.rowGap * i), this.listBoxSize[0], this.listBoxSize[1]);
            if (super.getSelectedIndex() == i) {
                g.setColor(this.selectionColors[0]);
            } else {
                g.setColor(this.selectionColors[1]);
            }
            g.fillRect(this.listBoxPos[0], this.listBoxPos[1] + (this.listRowOffsets[1] * i) + (this.rowGap * i), this.listBoxSize[0], this.listBoxSize[1]);
            g.setColor(this.circleColors[0]);
            g.fillArc(this.circlePos[0], this.circlePos[1] + (this.circleRowOffsets[1] * i) + (this.rowGap * i), this.circleSize[0], this.circleSize[1], 0, 360);
            g.setColor(this.circleColors[1]);
            g.drawArc(this.circlePos[0], this.circlePos[1] + (this.circleRowOffsets[1] * i) + (this.rowGap * i), this.circleSize[0], this.circleSize[1], 0, 360);
            MainCanvas.getFontRenderer().setColor(MainCanvas.softKeyColors[0]);
            MainCanvas.getFontRenderer().drawString(g, labels[i], this.labelPos[0] - (MainCanvas.getFontRenderer().stringWidth(labels[i]) / 2), this.labelPos[1] + (this.circleRowOffsets[1] * i) + (this.rowGap * i), 0);
            // The state caption is drawn 14 pixels below the label.
            MainCanvas.getFontRenderer().drawString(g, this.lockStrings[this.itemStates[i]], this.labelPos[0] - (MainCanvas.getFontRenderer().stringWidth(this.lockStrings[this.itemStates[i]]) / 2), this.labelPos[1] + (this.circleRowOffsets[1] * i) + this.labelOffsets[1] + (this.rowGap * i) + 0, 0);
        }
    }

    /**
     * Draws nothing unless a message is open. The header fields are read on every paint and the
     * record is rewound at the end, so this relies on receiveMessage having left it rewound.
     */
    private void drawMessagePreview(Graphics g) {
        if (this.openMessage != null) {
            // Centres the 230 by 200 dialog; on a 240 by 320 stage it starts at 5, 60.
            int[] boxPos = {(getStage().getWidth() - this.dialogSize[0]) / 2, (getStage().getHeight() - this.dialogSize[1]) / 2};
            int textX2 = boxPos[0] + 5;
            int textY = boxPos[1];
            UiPainter.drawBox(g, null, boxPos, this.dialogSize, 10);
            int textX3 = textX2 + 3;
            int textY2 = textY + MainCanvas.getFontRenderer().getHeight();
            MainCanvas.getFontRenderer().setColor(MainCanvas.softKeyColors[1]);
            this.openMessage.readInt();
            this.openMessage.readBoolean();
            String sender = this.openMessage.readString();
            String receivedAt = ((MainCanvas) getStage()).formatTime(this.openMessage.readLong());
            this.openMessage.readString();
            if (this.openMessage.getName().equals("Calendar Content")) {
                // Calendar header: the calendar image with the time beside it. The body starts one
                // item height lower.
                g.drawImage(this.images[1], textX3, textY2, 20);
                MainCanvas.getFontRenderer().drawString(g, receivedAt, textX3 + ((this.images[1].getWidth() * 3) / 2), textY2, 20);
                textY2 += getItemHeight();
            } else {
                // Mail header: the selected row's icon with three label lines beside it, spaced
                // font height minus 3 apart. The body starts two item heights lower.
                g.drawImage(getIcons()[getSelectedIndex()], textX3, textY2, 20);
                MainCanvas.getFontRenderer().drawString(g, listMessages[4], textX3 + ((getIcons()[getSelectedIndex()].getWidth() * 3) / 2), textY2, 20);
                MainCanvas.getFontRenderer().drawString(g, new StringBuffer().append(listMessages[5]).append(sender).toString(), textX3 + ((getIcons()[getSelectedIndex()].getWidth() * 3) / 2), textY2 + (MainCanvas.getFontRenderer().getHeight() - 3), 20);
                int textX4 = (boxPos[0] + 5) + 3;
                MainCanvas.getFontRenderer().drawString(g, new StringBuffer().append(listMessages[6]).append(receivedAt).toString(), textX4 + ((getIcons()[getSelectedIndex()].getWidth() * 3) / 2), textY2 + (2 * (MainCanvas.getFontRenderer().getHeight() - 3)), 20);
                textY2 += (2 * getItemHeight()) + 0;
                textX3 = textX4;
            }
            int[] textPos = {textX3, textY2};
            // The text area is 230 minus 16 wide. Its height is the dialog height minus 10 minus
            // the header height already used.
            int[] textSize = {(this.dialogSize[0] - 6) - 10, (this.dialogSize[1] - 10) - (textY2 - boxPos[1])};
            this.visibleLines = UiPainter.rowsFit(textSize[1]);
            // Scroll back until the text fits the dialog.
            while (true) {
                try {
                    UiPainter.drawList(g, this.wrappedLines, this.textScroll, textPos, textSize);
                } catch (Exception e) {
                    // If drawing at the current scroll fails, the scroll is lowered and the draw
                    // retried. At scroll 0 the failure is dropped and painting goes on.
                    if (this.textScroll > 0) {
                        this.textScroll--;
                        continue;
                    }
                }
                this.openMessage.rewind();
                return;
            }
        }
    }

    /**
     * Menu layout for the computer and phone screens: a footer band, the header image and one row
     * per entry.
     */
    private void drawMailList(Graphics g) {
        String[] labels = getItems();
        g.setColor(this.headerColors[0]);
        // Black one pixel lines at y 269 and 291 enclose a grey band 21 pixels high.
        g.fillRect(this.headerPos[0], this.headerPos[1], getWidth2(), 1);
        g.fillRect(this.headerPos[0], this.headerPos[1] + this.headerPad + 1, getWidth2(), 1);
        g.setColor(this.headerColors[1]);
        g.fillRect(this.headerPos[0], this.headerPos[1] + 1, getWidth2(), this.headerPad);
        g.drawImage(this.images[0], this.backIconPos[0], this.backIconPos[1], 20);
        int i = 0;
        int maxTextWidth2 = 0;
        while (i < this.entryCount) {
            if (MainCanvas.getFontRenderer().stringWidth(labels[i]) > maxTextWidth2) {
                maxTextWidth2 = MainCanvas.getFontRenderer().stringWidth(labels[i]);
            }
            i++;
        }
        for (int i2 = 0; i2 < this.entryCount; i2++) {
            // Each row is 58 pixels below the one before. The row image is at y 65 plus 58i and
            // the selection box at 46 plus 58i, so row 1's box is at y 104. The selected row gets
            // images[3], the others images[2].
            g.drawImage(this.images[1], this.listStartPos[0], this.listStartPos[1] + (this.rowStep * i2), 20);
            if (super.getSelectedIndex() == i2) {
                g.drawImage(this.images[3], this.rowIconPos[0], this.rowIconPos[1] + (this.rowStep * i2), 20);
            } else {
                g.drawImage(this.images[2], this.rowIconPos[0], this.rowIconPos[1] + (this.rowStep * i2), 20);
            }
            // The icon and text are centred vertically in the 48 pixel row space.
            g.drawImage(this.images[i2 + 4], this.rowIconPos[0] + this.textInset, this.rowIconPos[1] + (this.rowStep * i2) + ((this.rowSpacing - this.images[i2 + 4].getHeight()) / 2), 20);
            MainCanvas.getFontRenderer().setColor(MainCanvas.softKeyColors[0]);
            MainCanvas.getFontRenderer().drawString(g, labels[i2], this.textX, this.rowIconPos[1] + (this.rowStep * i2) + ((this.rowSpacing - MainCanvas.getFontRenderer().getHeight()) / 2), 20);
            if (this.unreadFlags[i2]) {
                // The counter advances once per blinking row per paint, so with one blinking row
                // the icon shows for 3 paints in every 6.
                if (this.blinkFrame < this.blinkPeriod / 2) {
                    g.drawImage(this.msgIcon, this.rowIconPos[0] + (this.images[3].getWidth() - ((this.msgIcon.getWidth() * 3) / 2)), this.rowIconPos[1] + (this.rowStep * i2) + ((this.rowSpacing - this.msgIcon.getHeight()) / 2), 20);
                }
                this.blinkFrame = (this.blinkFrame + 1) % this.blinkPeriod;
            }
        }
    }

    /**
     * Draws the panel layout used by the mail, SMS, Calendar and Game List screens. It consists of
     * a caption tab, the ruled list panel with its title row, a footer box with a pointer, the
     * header image and two lines of text. The caption is chosen from getTitle.
     */
    private void drawCalendarPanel(Graphics g) {
        String dialogueText = null;
        if (getTitle().equals("Email Box")) {
            dialogueText = this.dialogueMessages[0];
        } else if (getTitle().equals("SMS Box Inbox") || getTitle().equals("SMS Box Outbox")) {
            dialogueText = this.dialogueMessages[1];
        } else if (getTitle().equals("Calendar")) {
            dialogueText = this.dialogueMessages[2];
        } else if (getTitle().equals("Game List")) {
            dialogueText = this.dialogueMessages[3];
        }
        // The tab is the caption width plus 8 wide and the font height plus 6 tall. Two coloured
        // lines run from its right edge to the screen edge at its middle height.
        int boxHeight = MainCanvas.getFontRenderer().getHeight() + this.calendarBoxPad[1];
        int lineY = this.calendarBoxPos[1] + ((MainCanvas.getFontRenderer().getHeight() + this.calendarBoxPad[1]) / 2);
        int boxWidth = MainCanvas.getFontRenderer().stringWidth(dialogueText) + this.calendarBoxPad[0];
        g.setColor(this.calendarBoxColors[3]);
        g.drawLine(this.calendarBoxPos[0] + this.calendarBoxPad[0] + MainCanvas.getFontRenderer().stringWidth(dialogueText), lineY, getWidth2(), lineY);
        g.setColor(this.calendarBoxColors[4]);
        g.drawLine(this.calendarBoxPos[0] + this.calendarBoxPad[0] + MainCanvas.getFontRenderer().stringWidth(dialogueText), lineY + 1, getWidth2(), lineY + 1);
        g.setColor(this.calendarBoxColors[0]);
        g.drawRect(this.calendarBoxPos[0], this.calendarBoxPos[1], boxWidth, boxHeight);
        g.setColor(this.calendarBoxColors[1]);
        g.drawRect(this.calendarBoxPos[0] + 1, this.calendarBoxPos[1] + 1, boxWidth - 2, boxHeight - 2);
        g.setColor(this.calendarBoxColors[2]);
        g.fillRect(this.calendarBoxPos[0] + 2, this.calendarBoxPos[1] + 2, boxWidth - 3, boxHeight - 3);
        MainCanvas.getFontRenderer().setColor(MainCanvas.softKeyColors[0]);
        MainCanvas.getFontRenderer().drawString(g, dialogueText, this.calendarBoxPos[0] + 1 + (this.calendarBoxPad[0] / 2), (((this.calendarBoxPos[1] + 1) + (this.calendarBoxPad[1] / 2)) - (-1)) + 0, 0);
        g.setColor(this.panelColors[1]);
        g.fillRect(this.panelPos[0], this.panelPos[1], this.panelDims[0], this.panelDims[1]);
        g.setColor(this.panelColors[2]);
        g.fillRect(this.panelPos[0] + 1, this.panelPos[1] + 1, this.rowSize[0], this.rowSize[1] - 1);
        g.setColor(this.panelColors[0]);
        g.drawRect(this.panelPos[0] + 1, this.panelPos[1] + 1, this.panelDims[0] - 3, this.panelDims[1] - 3);
        // Five divider lines, 24 pixels apart, at y 62 plus 24i: 86, 110, 134, 158 and 182.
        for (int i = 1; i <= 5; i++) {
            g.drawLine(this.panelPos[0] + 1, (this.panelPos[1] - 1) + (this.rowSize[1] * i), this.panelPos[0] + this.rowSize[0], (this.panelPos[1] - 1) + (this.rowSize[1] * i));
        }
        int[] listPos = {getMenuX() + 2, getMenuY()};
        int itemTextX = listPos[0] + 3 + 5;
        int itemTextY = listPos[1] + 0 + getPadding() + 2 + 3;
        MainCanvas.getFontRenderer().setColor(MainCanvas.softKeyColors[1]);
        MainCanvas.getFontRenderer().drawString(g, listTitle, itemTextX, itemTextY, 20);
        // Items start one item height below the title row.
        listPos[1] = listPos[1] + getItemHeight();
        int itemIndex2 = getScrollOffset();
        // Rows are drawn from the scroll offset for as long as each row's bottom stays within the
        // panel height below the menu top, plus one pixel.
        while (itemIndex2 < getItemCount() && listPos[1] + getItemHeight() <= this.panelDims[1] + getMenuY() + 1) {
            if (getSelectedIndex() == itemIndex2) {
                g.setColor(MainCanvas.COLOR_HIGHLIGHT);
                g.fillRect(listPos[0], listPos[1], this.rowSize[0] - 2, this.rowSize[1] - 1);
            }
            // Calendar rows never get icons, even if icons exist.
            if (!getName().equals("Calendar") && getIcons() != null && getIcons()[itemIndex2] != null) {
                g.drawImage(getIcons()[itemIndex2], listPos[0] + getPadding(), listPos[1] + getPadding() + ((getItemHeight() - getIcons()[itemIndex2].getHeight()) / 2), 16 | 4);
            }
            MainCanvas.getFontRenderer().setColor(MainCanvas.softKeyColors[1]);
            // When a row has an icon, its text is shifted right by the icon width plus three
            // paddings.
            MainCanvas.getFontRenderer().drawString(g, getItems()[itemIndex2], listPos[0] + (getIcons() == null || getIcons()[itemIndex2] == null ? 0 : (getIcons()[itemIndex2].getWidth() + (3 * getPadding()))), listPos[1] + ((getItemHeight() - MainCanvas.getFontRenderer().getHeight()) / 2), 20);
            listPos[1] = listPos[1] + getItemHeight();
            itemIndex2++;
        }
        // Footer box with bevelled edges and a triangle pointer. The white triangle drawn inside
        // the black one leaves a black outline.
        g.setColor(this.arrowColors[0]);
        g.drawRect(this.arrowPos[0], this.arrowPos[1], this.arrowBoxSize[0], this.arrowBoxSize[1]);
        g.setColor(this.arrowColors[2]);
        g.drawRect(this.arrowPos[0] + 1, this.arrowPos[1] + 1, this.arrowBoxSize[0] - 2, this.arrowBoxSize[1] - 2);
        g.setColor(this.arrowColors[3]);
        g.drawRect(this.arrowPos[0] + 2, this.arrowPos[1] + 1, this.arrowBoxSize[0] - 3, this.arrowBoxSize[1] - 3);
        g.setColor(this.arrowColors[1]);
        g.fillRect(this.arrowPos[0] + 3, this.arrowPos[1] + 1, this.arrowBoxSize[0] - 3, this.arrowBoxSize[1] - 3);
        g.setColor(this.arrowColors[0]);
        g.fillTriangle(this.arrowPos[0] + this.arrowTriPos[0], this.arrowPos[1] + this.arrowTriPos[1], this.arrowPos[0] + this.arrowTriPos[0], this.arrowPos[1] + this.arrowTriPos[1] + this.arrowTriSize[1], this.arrowPos[0] + this.arrowTriPos[0] + this.arrowTriSize[0], this.arrowPos[1] + this.arrowTriPos[1] + this.arrowTriSize[1]);
        g.setColor(this.arrowColors[1]);
        g.fillTriangle(this.arrowPos[0] + this.arrowTriPos[0], this.arrowPos[1] + this.arrowTriPos[1] + 1, this.arrowPos[0] + this.arrowTriPos[0], (this.arrowPos[1] + this.arrowTriPos[1] + this.arrowTriSize[1]) - 1, (this.arrowPos[0] + this.arrowTriPos[0] + this.arrowTriSize[0]) - 3, (this.arrowPos[1] + this.arrowTriPos[1] + this.arrowTriSize[1]) - 1);
        // images[1] is centred on 24, 242. The two text lines go at y 230 and 246.
        g.drawImage(this.images[1], this.avatarPos[0] - (this.images[1].getWidth() / 2), this.avatarPos[1] - (this.images[1].getHeight() / 2), 0);
        String str = new StringBuffer().append(dialogueText).append("!").toString();
        MainCanvas.getFontRenderer().setColor(MainCanvas.softKeyColors[1]);
        MainCanvas.getFontRenderer().drawString(g, dialogueIntro, this.titlePos[0], this.titlePos[1] + 0, 0);
        // The second line is the caption in lower case with an exclamation mark.
        MainCanvas.getFontRenderer().drawString(g, str.toLowerCase(), this.titlePos[0], this.titlePos[1] + this.lineHeight, 0);
        g.drawImage(this.images[0], this.sendIconPos[0], this.sendIconPos[1], 0);
    }

    /**
     * Clears the screen and draws the layout for the name, then the preview and the top bar. Any
     * pending dialog is drawn last, so it lies over everything else.
     */
    protected void paintList(Graphics g) {
        g.setColor(MainCanvas.COLOR_BACKGROUND);
        g.fillRect(0, 0, getStage().getWidth(), getStage().getHeight());
        if (getName().equals("Locker")) {
            drawLockList(g);
            for (int i = 0; i < this.itemStates.length; i++) {
                g.drawImage(this.images[1], this.lockIconPos[0], this.lockIconPos[1] + (this.lockRowOffsets[1] * i) + (this.rowGap * i), 0);
                // Knob position by state: Empty rows (state 0) draw it at 28, 36 plus 52i. Other
                // rows move it 11 right and 3 up, since 52 times (i minus 1) plus 49 is 52i minus
                // 3.
                g.drawImage(this.images[0], this.lockKnobPos[0] + (this.itemStates[i] == 1 ? this.lockKnobOffsets[0] : 0), this.lockKnobPos[1] + ((this.lockRowOffsets[1] * (i - 1)) + (this.itemStates[i] == 1 ? this.lockKnobOffsets[1] : this.lockRowOffsets[1])) + (this.rowGap * i), 0);
            }
        } else if (getName().equals("Gallery")) {
            drawLockList(g);
            for (int i = 0; i < this.itemStates.length; i++) {
                // The image for the state is centred in the 49 pixel circle. The 37 by 42 locked
                // image is offset 6, 3 and the 68 by 40 unlocked one minus 9, 4.
                g.drawImage(this.images[this.itemStates[i]], this.circlePos[0] + ((this.circleSize[0] - this.galleryImageSizes[this.itemStates[i]][0]) / 2), this.circlePos[1] + ((this.circleSize[1] - this.galleryImageSizes[this.itemStates[i]][1]) / 2) + (this.circleRowOffsets[1] * i) + (this.rowGap * i), 0);
            }
        } else if (getName().equals("Arcade")) {
            drawLockList(g);
            for (int i = 0; i < this.itemStates.length; i++) {
                // Both arcade images are 32 by 31, so the offset is 8, 9 in either state.
                g.drawImage(this.images[this.itemStates[i]], this.circlePos[0] + ((this.circleSize[0] - this.arcadeImageSizes[this.itemStates[i]][0]) / 2), this.circlePos[1] + ((this.circleSize[1] - this.arcadeImageSizes[this.itemStates[i]][1]) / 2) + (this.circleRowOffsets[1] * i) + (this.rowGap * i), 0);
            }
        } else if (getName().equals("Computer 1") || getName().equals("Phone 3") || getName().equals("Computer Email") || getName().equals("Phone SMS")) {
            drawMailList(g);
        } else {
            drawCalendarPanel(g);
        }
        drawMessagePreview(g);
        ((MainCanvas) getStage()).drawTopBar(g);
        if ((MainCanvas.galleryHintPending && getName().equals("Gallery")) || this.awaitingAck || this.awaitingReply) {
            ((MainCanvas) getStage()).drawDialog(g);
        }
    }

    // Fills in the date-time and drive-time placeholders of a calendar text.
    private String formatTimestamp(String text, long time) {
        // Date placeholders get the time itself. Drive placeholders get the time minus 120,
        // clamped at 0, so 500 gives 380 and 100 gives 0.
        return replaceText(replaceText(text, dateTimeText, ((MainCanvas) getStage()).formatTime(time)), driveTimeText, ((MainCanvas) getStage()).formatTime(Math.max(0, time - timeWindow)));
    }

    /**
     * Replaces the first occurrence and recurses while the token remains, so every occurrence is
     * replaced. With token (x) and replacement y, A(x)B(x) becomes AyB(x) and then AyBy. Text
     * without the token is returned unchanged.
     */
    private String replaceText(String source, String token, String replacement) {
        StringBuffer sb = new StringBuffer();
        int index = source.indexOf(token);
        if (index < 0) {
            return source;
        }
        sb.append(source.substring(0, index));
        sb.append(replacement);
        sb.append(source.substring(index + token.length(), source.length()));
        if (sb.toString().indexOf(token) >= 0) {
            return replaceText(sb.toString(), token, replacement);
        }
        return sb.toString();
    }
}
