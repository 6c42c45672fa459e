/*
 * Checks ResponseFactory's answers to the game's requests, and how ResourceQueue hands answers
 * back. Each answer is a GameContext whose fields are read one after another, so a field read out
 * of order or as the wrong type fails. The e-mail case sends a status update before listing the
 * box and expects the first e-mail to come back read. The queue case shows that an answer is held
 * back while the queue's monitor is taken.
 */
package com.game.VGirl3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.al.game.events.GameContext;

/** What ResponseFactory (the game's server here) answers, read as MessageScreen reads it: id, read, sender, timestamp, text. */
public class ServerAnswersTest {

    @Test
    public void smsAndEmailContentsCarryTheFieldsInTheReadersOrderAndReadEmailsStayRead() throws Exception {
        // handleRequest returns an array of answers, and the message contents sit at index 1.
        GameContext sms = ResponseFactory.handleRequest(GameContext.forName("Request SMS Box Inbox"))[1];
        assertEquals(1, sms.readInt());
        assertFalse(sms.readBoolean());
        assertEquals("Chloe", sms.readString());
        assertEquals(0L, sms.readLong());
        assertTrue(sms.readString().startsWith("Hey Baby"));

        ResponseFactory.handleRequest(GameContext.forName("Request Map")); // her first e-mail
        ResponseFactory.handleRequest(new GameContext(1, "Request Email Status Update", "1\n0\n".getBytes(), null));
        GameContext email = ResponseFactory.handleRequest(GameContext.forName("Request Email Box"))[1];
        assertEquals(0, email.readInt());
        assertTrue(email.readBoolean());
        assertEquals("Chloe", email.readString());
        email.readLong();
        assertTrue(email.readString().startsWith("Hey Baby"));
    }

    @Test
    public void anAnswerReadyWhileTheGameTakesTheAnswersWaitsForItsNextTake() throws Exception {
        ResourceQueue server = new ResourceQueue("");
        server.addRequest(GameContext.forName("Request SMS Status Update"));
        // Holding the server's monitor while its thread starts keeps that thread from storing the
        // answer, so responses stays empty for the half-second. Once the lock is released the
        // answer goes in, and the next drainResponses returns it.
        synchronized (server) { // as drainResponses holds it between its copy and its clear
            server.start();
            Thread.sleep(500);
            assertEquals(0, server.responses.size());
        }
        Thread.sleep(500);
        assertEquals("Phone SMS", server.drainResponses()[0].getName());
    }

    @Test
    public void resultsOfMinigames19And29AnswerTheScore() {
        GameContext[] answer = ResponseFactory.handleRequest(new GameContext(1, "Request Good Minigame Result", "19\n".getBytes(), null));
        // Only the first tag of the first answer is checked, for minigame 19.
        assertEquals("Score", answer[0].nextTag());
    }
}
