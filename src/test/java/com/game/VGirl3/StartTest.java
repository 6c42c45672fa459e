package com.game.VGirl3;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class StartTest {

    @Test
    public void splashThenMainMenuThenStartLeadsToTheNicknameForm() throws Exception {
        final GameHarness game = GameHarness.toMainMenu();
        game.press(GameHarness.FIRE);
        game.waitFor("nickname form", new GameHarness.Condition() {
            public boolean holds() {
                return game.display().getCurrent() instanceof javax.microedition.lcdui.Form;
            }
        });
    }
}
