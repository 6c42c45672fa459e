/*
 * Checks that TextResource looks keys up in the section it loaded, returns an unknown key as it
 * is, falls back to the bare key after unload, and throws IOException for a section it cannot
 * find.
 */
package com.al.game.events;

import static org.junit.Assert.assertEquals;

import java.io.IOException;

import org.junit.Test;

public class TextResourceTest {

    @Test
    public void aSectionsKeyGivesItsTextAndAMissingKeyItself() throws Exception {
        TextResource texts = new TextResource(1);
        texts.load("-label");
        assertEquals("Menu", texts.getText("SOFTKEY_MENU"));
        assertEquals("NO_SUCH_KEY", texts.getText("NO_SUCH_KEY"));
        texts.unload();
        // After unload a known key comes back as it is, the same as a missing one.
        assertEquals("SOFTKEY_MENU", texts.getText("SOFTKEY_MENU"));
    }

    @Test(expected = IOException.class)
    public void aMissingSectionFails() throws Exception {
        new TextResource(1).load("-nosuchsection");
    }
}
