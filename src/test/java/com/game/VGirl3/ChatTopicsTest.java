package com.game.VGirl3;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.al.game.events.GameContext;

public class ChatTopicsTest {

    @Test
    public void withThreeTopicsDownStopsAtTheLastAndTheListIsStillDrawn() throws Exception {
        final GameHarness game = PhoneSteps.toMap();
        // Nine content entries, three for each letter.
        final String[] chat = { "G\n-1\nA\n1", "G\n-1\nB\n2", "G\n-1\nC\n3", "Q\n1\nQa\n4", "Q\n2\nQb\n5", "Q\n3\nQc\n6",
                "A\n4\nAa\n-1", "A\n5\nAb\n-1", "A\n6\nAc\n-1" };
        // the phone's answer to Request Phone Chat, with three topics, while the map closes for it
        game.whileLoopWaits(new Runnable() {
            public void run() {
                // The map is closed and the answers posted in one wait of the loop, so they arrive
                // together while the map closes.
                game.canvas.resetLayerNamed(RoomMapScreen.screenName);
                String[] tag = { "Phone Chat" };
                game.canvas.postMessage(new GameContext(1, "Phone Chat", "ChatRoom\n3\n3\n3\n".getBytes(), tag));
                for (int i = 0; i < chat.length; i++) {
                    game.canvas.postMessage(new GameContext(1, "Request Phone Chat Content", chat[i].getBytes(), tag));
                }
            }
        });
        PhoneSteps.waitRunning(game, "Phone Chat");
        game.press(GameHarness.FIRE); // closes the how-to dialog
        // Five presses on three topics: the choice must stop at the last one.
        for (int i = 0; i < 5; i++) {
            game.press(GameHarness.DOWN);
        }
        // Lets a frame draw the list.
        Thread.sleep(300);
        // 35 + 2 + 17 * 2 + 8 = 79, a row inside the third topic.
        int row = 35 + 2 + 17 * 2 + 8; // the third of the list's rows, 17 pixels high below the frame's top at 35
        // The chosen row's colour at x 200.
        assertEquals("the third topic is shown chosen", 0xDCF7FF, game.pixel(200, row));
    }
}
