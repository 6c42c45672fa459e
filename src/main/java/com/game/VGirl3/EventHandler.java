/*
 * Routes named game events to one of three places and reports the outcome as a byte status: a
 * minigame launch message, a request queued on the midlet's network listener, or a message posted
 * back to the view or scene. handleEvent first drops any event whose name it has already recorded,
 * then matches the name against fixed groups. Server requests go through sendRequest, which sets
 * shared headers, including an id from nextReferenceId, before queuing the message and optionally
 * starting the listener. The list of seen names and the reference counter are static and shared by
 * all callers, so a name is handled again only after clearSeenEvents.
 */
package com.game.VGirl3;

import com.al.VGirl3.core.MiniGame;
import com.al.VGirl3.collectmoney.CollectMoneyScene;
import com.al.VGirl3.collectmoney.KissScene;
import com.al.VGirl3.collectmoney.WeightLiftingScreen;
import com.al.VGirl3.bubblebath.BubbleBathScreen;
import com.al.VGirl3.bugs.BugGameScreen;
import com.al.VGirl3.dart.DartScene;
import com.al.VGirl3.driving.GameScene;
import com.al.VGirl3.exboy.ExBoyScene;
import com.al.VGirl3.exboy.MotorcycleMenu;
import com.al.VGirl3.scuba.ScubaScreen;
import com.al.VGirl3.scuba.SkiScreen;
import com.al.VGirl3.scuba.SpeedFlyScreen;
import com.al.VGirl3.pipe.PipeGameScreen;
import com.al.VGirl3.bullriding.BullRidingScene;
import com.al.VGirl3.bullriding.SurfingScreen;
import com.al.VGirl3.shaving.ShavingScene;

import com.al.game.GameView;
import com.al.game.Scene;
import com.al.game.events.GameContext;

import java.util.Random;
import java.util.Vector;


public class EventHandler {
    /**
     * Return codes of handleEvent. STATUS_DEFAULT has the same value 0 as STATUS_MOVIE, so a
     * caller comparing against either one cannot tell them apart.
     */
    public static final byte STATUS_MOVIE = 0;
    public static final byte STATUS_HANDLED = 1;
    public static final byte STATUS_REQUEST_SENT = 2;
    public static final byte STATUS_IGNORED = 3;
    public static final byte STATUS_DEFAULT = STATUS_MOVIE;

    /**
     * Counter for the next reference id. Once the modulus is set it stays within 1 to
     * referenceIdModulus-1, and each advance skips 0.
     */
    private static int sequenceCounter = 1;
    private static int referenceIdDigits = 3;
    /**
     * Starts at 1 and becomes 10 to the power referenceIdDigits (1000 for 3 digits) on the first
     * nextReferenceId call. That loop runs only while sessionSuffix is null.
     */
    private static int referenceIdModulus = 1;
    private static String sessionSuffix = null;
    private static int sessionSuffixDigits = 2;
    /**
     * Names of every event passed to handleEvent since the last clear, including events that ended
     * up ignored. Vector.contains matches them with equals.
     */
    private static Vector seenEvents = new Vector();

    // Rolling counter digits followed by a random suffix chosen once per session.
    private static String nextReferenceId() {
        // A null suffix marks the first call, and the modulus and suffix are set together here.
        // Resetting only sessionSuffix to null would multiply the already-raised modulus by 1000
        // again.
        if (sessionSuffix == null) {
            for (int i = 0; i < referenceIdDigits; i++)
                referenceIdModulus *= 10;
            int i=1;
            for (int j=0; j<sessionSuffixDigits; j++)
            {
                i*=10;
            }
            // Adding i puts a leading 1 in front so that zero padding survives the substring. For
            // example, a random 7 gives 7 % 100 + 100 = 107, and dropping the first character
            // leaves "07".
            sessionSuffix = String.valueOf(Math.abs(new Random().nextInt()) % i + i);
            sessionSuffix = sessionSuffix.substring(1,1+sessionSuffixDigits);
        }
        // Uses the same padding trick: counter 7 plus 1000 is "1007", and substring(1,4) gives
        // "007". With suffix "42" the id is "00742".
        String str = String.valueOf(sequenceCounter +
                referenceIdModulus);
        str = str.substring(1, 1+referenceIdDigits) + sessionSuffix;
        // The advance wraps at the modulus. 999 becomes 1000 % 1000 = 0, which max lifts to 1, so
        // a counter of 0 is never issued.
        sequenceCounter = Math.max(1, (sequenceCounter + 1) %
                                   referenceIdModulus);
        return str;
    }

    /**
     * Stamps headers onto the midlet listener, then queues msg. The operator, language and device
     * headers are fixed strings, and the others come from MainCanvas statics, the app property and
     * the view's virtual time. Every call uses up one reference id. The casts require view to be a
     * MainCanvas whose midlet is a VGirl3MIDlet.
     */
    private static void sendRequest(GameContext msg, GameView view, boolean start) {
        ((VGirl3MIDlet) view.getMidlet()).getListener().addHeader("Operator-id", "1033");
        ((VGirl3MIDlet) view.getMidlet()).getListener().addHeader("Language-id", "1");
        ((VGirl3MIDlet) view.getMidlet()).getListener().addHeader("Device-id", "202");
        ((VGirl3MIDlet) view.getMidlet()).getListener().addHeader("Msisdn", MainCanvas.versionString);
        ((VGirl3MIDlet) view.getMidlet()).getListener().addHeader("User-Name", MainCanvas.userName);
        ((VGirl3MIDlet) view.getMidlet()).getListener().addHeader("User-id", MainCanvas.userId+"");
        ((VGirl3MIDlet) view.getMidlet()).getListener().addHeader("MIDlet-Version", view.getMidlet().getAppProperty("MIDlet-Version"));
        ((VGirl3MIDlet) view.getMidlet()).getListener().addHeader("Virtual-time", ((MainCanvas) view).getVirtualTime()+"");
        ((VGirl3MIDlet) view.getMidlet()).getListener().addHeader("Reference-id", nextReferenceId());
        ((VGirl3MIDlet) view.getMidlet()).getListener().addRequest(msg);
        // With start false the request is only queued: neither the loading screen nor the listener
        // is touched. With start true the loading screen takes its progress from the listener
        // before the listener is started.
        if (start) {
            System.out.println("send request "+msg.getName());
            ((MainCanvas) view).getLoadingScreen().setProgressSource(((VGirl3MIDlet) view.getMidlet()).getListener());
            ((VGirl3MIDlet) view.getMidlet()).getListener().start();
        }
    }

    /**
     * Empties the seen-name list so every event name can be handled once more. Until this is
     * called, each name is accepted only the first time it arrives.
     */
    public static void clearSeenEvents() {
        seenEvents.removeAllElements();
    }

    /**
     * Returns one of the STATUS constants. The view must be a MainCanvas, because it is cast
     * unconditionally for logging and in sendRequest.
     */
    public static byte handleEvent(GameContext msg, Scene scene, GameView view) {
        if (seenEvents.contains(msg.getName())) {
            return STATUS_IGNORED;
        }
        seenEvents.addElement(msg.getName());
        System.out.println("[UIEventHandler]event name: " + msg.getName());
        ((MainCanvas) view).logDebug("*" + msg.getName());
        // Names in this list skip every branch below and fall to the end of the method, where they
        // are sent with the listener started and reported as STATUS_HANDLED. The five final-result
        // names are built from FINAL_RESULT_LABELS indices 0 to 4.
        if (!msg.getName().equals("Request Login") &&
            !msg.getName().equals("Request Game List") &&
            !msg.getName().equals("Request Movie") &&
            !msg.getName().equals("Request Email Box") &&
            !msg.getName().equals("Request Generate Email") &&
            !msg.getName().equals("Request Gallery") &&
            !msg.getName().equals("Request Calendar") &&
            !msg.getName().equals("Request Map") &&
            !msg.getName().equals("Request Email Status Update") &&
            !msg.getName().equals("Request SMS Box Inbox") &&
            !msg.getName().equals("Request SMS Status Update") &&
            !msg.getName().equals("Request Locker") &&
            !msg.getName().equals("Request Phone Chat") &&
            !msg.getName().equals("Request Good Minigame Result") &&
            !msg.getName().equals("Request Bad Minigame Result") &&
            !msg.getName().equals("Request Set Girl") &&
            !msg.getName().equals("Request Minigame Introduction") &&
            !msg.getName().equals("Request Date Miss") &&
            !msg.getName().equals("Request " + MainCanvas.FINAL_RESULT_LABELS[0]) &&
            !msg.getName().equals("Request " + MainCanvas.FINAL_RESULT_LABELS[1]) &&
            !msg.getName().equals("Request " + MainCanvas.FINAL_RESULT_LABELS[2]) &&
            !msg.getName().equals("Request " + MainCanvas.FINAL_RESULT_LABELS[3]) &&
            !msg.getName().equals("Request " + MainCanvas.FINAL_RESULT_LABELS[4]) &&
            !msg.getName().equals("Request Arcade") &&
            !msg.getName().equals("Request Love Letter")
        ) {
            // These two names are queued with start false and reported as STATUS_REQUEST_SENT, so
            // the listener is not started for them here.
            if (!msg.getName().equals("Request SMS Sync") && !
                msg.getName().equals("Request Next Minigame Details")) {
                // These three are sent with the listener started but report STATUS_REQUEST_SENT,
                // whereas the listed names above report STATUS_HANDLED.
                if (!msg.getName().equals("Request Email Sync") && !
                    msg.getName().equals("Request UnLocked scene") && !
                    msg.getName().equals("Request Score Sync")) {
                    if (msg.getName().equals("Request Minigame")) {
                        // readInt takes the minigame number, and rewind is called right after so
                        // msg can be read from its start again if sendRequest forwards it below.
                        int mgNum = msg.readInt();
                        msg.rewind();
                        GameContext msg1 = null;
                        // Each known number selects a display name plus image and sound path
                        // tables. Several minigames share one class and choose a row by index:
                        // bubble bath 16 and 23 use rows 0 and 1, dart 22 and 26 use rows 0 and 1,
                        // and kissing 33 to 35 use rows 0 to 2.
                        if (mgNum == 29) {
                            msg1 = MiniGame.buildMinigameMessage(mgNum,
                                "ExBoyFriend", ExBoyScene.imagePaths,
                                ExBoyScene.soundPaths);
                        }
                        else if (mgNum == 24) {
                            msg1 = MiniGame.buildMinigameMessage(mgNum,
                                "MotoFight", MotorcycleMenu.frameImagePaths,
                                MotorcycleMenu.midiPaths);
                        }
                        else if (mgNum == 16) {
                            msg1 = MiniGame.buildMinigameMessage(mgNum,
                                "BubbleBathArielle",
                                BubbleBathScreen.bubbleFrameNames[0],
                                BubbleBathScreen.bubbleMusicNames[0]);
                        }
                        else if (mgNum == 23) {
                            msg1 = MiniGame.buildMinigameMessage(mgNum,
                                "BubbleBathBree",
                                BubbleBathScreen.bubbleFrameNames[1],
                                BubbleBathScreen.bubbleMusicNames[1]);
                        }
                        else if (mgNum == 20) {
                            msg1 = MiniGame.buildMinigameMessage(mgNum,
                                "Bugs", BugGameScreen.imagePaths,
                                BugGameScreen.soundPaths);
                        }
                        else if (mgNum == 27) {
                            msg1 = MiniGame.buildMinigameMessage(mgNum,
                                "BullRiding", BullRidingScene.bullFrameNames,
                                BullRidingScene.bgMusicNames);
                        }
                        else if (mgNum == 19) {
                            msg1 = MiniGame.buildMinigameMessage(mgNum,
                                "Surfing", SurfingScreen.frameFiles,
                                SurfingScreen.bgmFiles);
                        }
                        else if (mgNum == 22) {
                            msg1 = MiniGame.buildMinigameMessage(mgNum,
                                "DartBree", DartScene.girlFramePaths[0],
                                DartScene.girlMusicPaths[0]);
                        }
                        else if (mgNum == 26) {
                            msg1 = MiniGame.buildMinigameMessage(mgNum,
                                "DartChloe", DartScene.girlFramePaths[1],
                                DartScene.girlMusicPaths[1]);
                        }
                        else if (mgNum == 28) {
                            msg1 = MiniGame.buildMinigameMessage(mgNum,
                                "PipeMaster", PipeGameScreen.pipeImageNames,
                                PipeGameScreen.pipeMusicNames);
                        }
                        else if (mgNum == 25) {
                            msg1 = MiniGame.buildMinigameMessage(mgNum,
                                "Shaving",
                                ShavingScene.shavingFrameNames,
                                ShavingScene.soundFiles);
                        }
                        else if (mgNum == 31) {
                            msg1 = MiniGame.buildMinigameMessage(mgNum,
                                "CollectMoney", CollectMoneyScene.IMAGE_PATHS,
                                CollectMoneyScene.MUSIC_PATHS);
                        }
                        else if (mgNum == 32) {
                            msg1 = MiniGame.buildMinigameMessage(mgNum,
                                "Barbell", WeightLiftingScreen.IMAGE_PATHS,
                                WeightLiftingScreen.MIDI_PATHS);
                        }
                        else if (mgNum == 33) {
                            msg1 = MiniGame.buildMinigameMessage(mgNum,
                                "KissingArielle", KissScene.kissImagePaths[0],
                                KissScene.kissSoundPaths[0]);
                        }
                        else if (mgNum == 34) {
                            msg1 = MiniGame.buildMinigameMessage(mgNum,
                                "KissingBree", KissScene.kissImagePaths[1],
                                KissScene.kissSoundPaths[1]);
                        }
                        else if (mgNum == 35) {
                            msg1 = MiniGame.buildMinigameMessage(mgNum,
                                "KissingChloe", KissScene.kissImagePaths[2],
                                KissScene.kissSoundPaths[2]);
                        }
                        else if (mgNum == 18) {
                            msg1 = MiniGame.buildMinigameMessage(mgNum,
                                "SpeedFly", SpeedFlyScreen.speedFlyImages,
                                SpeedFlyScreen.musicFiles);
                        } else if (mgNum == 17) {
                            msg1 = MiniGame.buildMinigameMessage(mgNum,
                                "SkiGame", SkiScreen.skiImagePaths,
                                SkiScreen.skiMusicPaths);
                        } else if (mgNum >= 1 && mgNum <= 15) {
                            msg1 = MiniGame.buildMinigameMessage(mgNum,
                                "Driving", GameScene.stageImages[0],
                                GameScene.stageMusic[0]);
                        } else if (mgNum == 30) {
                            msg1 = MiniGame.buildMinigameMessage(mgNum,
                                "Scuba", ScubaScreen.frameFiles,
                                ScubaScreen.backgroundTracks);
                        } else if (mgNum == 21) {
                            msg1 = MiniGame.buildMinigameMessage(mgNum,
                                "Racing", GameScene.stageImages[1],
                                GameScene.stageMusic[1]);
                        }
                        // A number outside the known set, such as 0 or 36, leaves msg1 null, so
                        // the original request goes to the server instead. In both cases the
                        // method reports STATUS_HANDLED.
                        if (msg1 != null) {
                            view.postMessage(msg1);
                        }
                        else {
                            sendRequest(msg, view, true);
                        }
                        return STATUS_HANDLED;
                    }
                    else if (msg.getName().equals("Phone SMS") ||
                             msg.getName().equals("Phone 3") ||
                             msg.getName().equals("Locker") ||
                             msg.getName().equals("Computer 1") ||
                             msg.getName().equals("Computer Email") ||
                             msg.getName().equals("Gallery") ||
                             msg.getName().equals("Main Menu") ||
                             msg.getName().equals("Score") ||
                             msg.getName().equals("Restart") ||
                             msg.getName().equals("Error") ||
                             msg.getName().equals("Choose Girl") ) {
                        // These local navigation names are handed back to the view unchanged and
                        // are not sent to the server.
                        view.postMessage(msg);
                        return STATUS_HANDLED;
                    }
                    else if (msg.getName().equals("Main Menu") ||
                             msg.getName().equals("Map")
                            || msg.getName().equals("End Game")) {
                        // "Map" and "End Game" are posted to the view in the same way and report
                        // STATUS_HANDLED.
                        view.postMessage(msg);
                        return STATUS_HANDLED;
                    }
                    else if (msg.getName().equals("Movie")) {
                        // "Movie" is posted like the navigation events but is the only branch that
                        // returns STATUS_MOVIE.
                        view.postMessage(msg);
                        return STATUS_MOVIE;
                    }
                    else if (msg.getName().equals("SMS Content")) {
                        // Content events are delivered directly to the current scene when it is a
                        // MessageScreen and then report STATUS_REQUEST_SENT. Otherwise they are
                        // dropped as STATUS_IGNORED, yet their name stays recorded in seenEvents.
                        if (scene instanceof MessageScreen) {
                            ( (MessageScreen) scene).receiveMessage(msg);
                            return STATUS_REQUEST_SENT;
                        }
                        return STATUS_IGNORED;
                    }
                    else if (msg.getName().equals("Calendar Content")) {
                        // Calendar content follows the same rule as SMS content: it is delivered
                        // only to a MessageScreen, and otherwise it is ignored while its name
                        // stays recorded.
                        if (scene instanceof MessageScreen) {
                            ( (MessageScreen) scene).receiveMessage(msg);
                            return STATUS_REQUEST_SENT;
                        }
                        return STATUS_IGNORED;
                    }
                    else if (msg.getName().equals("Email Content")) {
                        // Email content follows the same delivery rule as the two content events
                        // above.
                        if (scene instanceof MessageScreen) {
                            ( (MessageScreen) scene).receiveMessage(msg);
                            return STATUS_REQUEST_SENT;
                        }
                        return STATUS_IGNORED;
                    }
                }
                else {
                    sendRequest(msg, view, true);
                    return STATUS_REQUEST_SENT;
                }
            }
            else {
                sendRequest(msg, view, false);
                return STATUS_REQUEST_SENT;
            }
            // A name that matches no branch ends here: it is ignored, but it stays recorded as
            // seen.
            return STATUS_IGNORED;
        }
        // When the current scene is named "Score", a "Request Phone Chat" sets the primary flag
        // and a "Request Love Letter" sets the secondary flag before sending. A null scene or any
        // other scene skips this.
        if (scene != null) {
            if (scene.getName().equals("Score")) {
                if (msg.getName().equals("Request Phone Chat")) {
                    MainCanvas.setPrimaryFlag(true);
                } else if (msg.getName().equals("Request Love Letter")) {
                    MainCanvas.setSecondaryFlag(true);
                }
            }
        }
        sendRequest(msg, view, true);
        return STATUS_HANDLED;
    }
}
