package com.game.VGirl3;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LoveLetterTest {

    /** Her letter is scored by the answers picked: each blank's answers are worth 1 to 5; the sum * 2 / 4 goes to her stat 4. */
    @Test
    public void fillingTheBlanksWithHerFavouritesAndSendingRaisesHerStatByTen() throws Exception {
        GameHarness game = PhoneSteps.toMap();
        PhoneSteps.useItem(game, PhoneSteps.PHONE, "Phone 3");
        game.press(GameHarness.DOWN);
        game.press(GameHarness.FIRE); // SMS
        PhoneSteps.waitRunning(game, "Phone SMS");
        game.press(GameHarness.FIRE); // Love Letter
        PhoneSteps.waitRunning(game, "Love Letter");
        // Read only once Love Letter is running and before any answer is picked.
        int before = MainCanvas.tamaStatValues[4];
        game.press(GameHarness.FIRE); // closes the how-to dialog
        // DOWN presses from each blank's first answer. Four blanks at 5 points give 20, and 20 * 2
        // / 4 = 10.
        int[] best = { 2, 4, 1, 2 }; // c. floating, e. rose, b. kiss, c. heart: 5 points each
        for (int blank = 0; blank < best.length; blank++) {
            for (int i = 0; i < best[blank]; i++) {
                game.press(GameHarness.DOWN);
            }
            game.press(GameHarness.FIRE);
        }
        game.press(GameHarness.SOFT_RIGHT); // Send
        game.press(GameHarness.FIRE); // the result
        PhoneSteps.waitRunning(game, "Score");
        assertEquals(before + 10, MainCanvas.tamaStatValues[4]);
    }
}
