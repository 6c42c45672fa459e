/*
 * Plays a new game from the main menu. It cancels the nickname form, then submits an empty name
 * and a real one, chooses a girl, watches the welcome movie and reaches the room map. It ends by
 * opening her first e-mail from the computer. Its waits poll the display's current screen, layers
 * by name or class, and one screen pixel.
 */
package com.game.VGirl3;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;

import org.junit.Test;

public class NewGameTest {

    @Test
    public void nicknameLoginGirlWelcomeMovieAndRoomMap() throws Exception {
        final GameHarness game = GameHarness.toMainMenu();
        // Records a pixel of the menu so the return after Cancel can be checked by the menu being
        // drawn, not only by the canvas being current.
        final int menu = game.pixel(120, 10);
        game.press(GameHarness.FIRE);
        game.waitFor("nickname form", new GameHarness.Condition() {
            public boolean holds() {
                return game.display().getCurrent() instanceof Form;
            }
        });
        game.answerForm("", Command.CANCEL);
        game.waitFor("the main menu again", new GameHarness.Condition() {
            public boolean holds() {
                return game.display().getCurrent() == game.canvas && game.pixel(120, 10) == menu;
            }
        });

        game.press(GameHarness.FIRE);
        game.waitFor("nickname form", new GameHarness.Condition() {
            public boolean holds() {
                return game.display().getCurrent() instanceof Form;
            }
        });
        // Kept so that the refusal can be told apart from the first form, since both are Forms.
        final Form first = (Form) game.display().getCurrent();
        game.answerForm("", Command.OK);
        game.waitFor("the name refused", new GameHarness.Condition() {
            public boolean holds() {
                return game.display().getCurrent() instanceof Form && game.display().getCurrent() != first;
            }
        });
        assertEquals(2, ((Form) game.display().getCurrent()).size()); // the field and the error text
        Thread.sleep(300); // a player reads it: the game's frame that refused the name ends before the next answer

        game.answerForm("Tom", Command.OK);
        game.waitFor("choose a girl", new GameHarness.Condition() {
            public boolean holds() throws Exception {
                return game.layer("Choose Girl") != null;
            }
        });
        // One RIGHT and then SOFT_RIGHT choose the girl; the assertion below expects girl 2.
        game.press(GameHarness.RIGHT);
        game.press(GameHarness.SOFT_RIGHT);
        game.waitFor("welcome movie", new GameHarness.Condition() {
            public boolean holds() throws Exception {
                return game.layerOf(ContentPlayer.class) != null;
            }
        });
        assertEquals(2, MainCanvas.selectedGirl);
        game.press(GameHarness.SOFT_RIGHT);
        game.waitFor("room map", new GameHarness.Condition() {
            public boolean holds() throws Exception {
                return game.layer(RoomMapScreen.screenName) != null;
            }
        });
        // The second, non-empty answer is the name that was kept.
        assertEquals("Tom", MainCanvas.userName);

        PhoneSteps.waitRunning(game, RoomMapScreen.screenName);
        PhoneSteps.useItem(game, PhoneSteps.COMPUTER, "Computer 1"); // after the map's hint and the computer's tip
        game.press(GameHarness.FIRE); // E-mail
        PhoneSteps.waitRunning(game, "Computer Email");
        game.press(GameHarness.DOWN);
        game.press(GameHarness.FIRE); // Mailbox
        PhoneSteps.waitRunning(game, "Email Box");
        // No map request is made here, unlike EmailTest: a new game's own map brings this e-mail.
        game.press(GameHarness.FIRE); // her first e-mail
        // GameHarness.get searches superclasses, so the field declared on MessageScreen is found
        // from the mailbox layer.
        assertEquals("Hey Baby", ((String[]) GameHarness.get(game.layer("Email Box"), "wrappedLines"))[0].substring(0, 8));
    }
}
