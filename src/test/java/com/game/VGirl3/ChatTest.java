package com.game.VGirl3;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ChatTest {

    @Test
    public void aTopicHerAnswerEndThenTheResultRaisesHerStatsOnTheScoreScreen() throws Exception {
        GameHarness game = PhoneSteps.toMap();
        PhoneSteps.useItem(game, PhoneSteps.PHONE, "Phone 3");
        game.press(GameHarness.FIRE); // Chat
        PhoneSteps.waitRunning(game, "Phone Chat");
        // Copied before the chat, since stats are static and changed in place.
        int[] before = (int[]) MainCanvas.tamaStatValues.clone();
        game.press(GameHarness.FIRE); // closes the how-to dialog
        game.press(GameHarness.FIRE); // the first topic: my line...
        game.press(GameHarness.FIRE); // ...her answer...
        game.press(GameHarness.FIRE); // ...shown whole
        game.press(GameHarness.FIRE); // back to the topics
        game.press(GameHarness.SOFT_RIGHT); // End
        game.press(GameHarness.FIRE); // the result
        PhoneSteps.waitRunning(game, "Score");
        // Stat 1, the one a saved "TamaChat" fills, rises by 2 for one topic.
        assertEquals(before[1] + 2, MainCanvas.tamaStatValues[1]);
    }
}
