/*
 * Checks GameContext's stream format and its field reader. One test writes two messages and reads
 * both back. The first has two tags and a payload that nests another context holding binary bytes;
 * the second is a bare named message. The other test reads typed fields in turn from a joined
 * payload, reads past the end, and rewinds. Both rely on field reads splitting the payload exactly
 * where join put it together.
 */
package com.al.game.events;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

public class GameContextTest {

    @Test
    public void writeAllAndReadAllKeepNamesFieldsNestedRecordsAndTags() throws Exception {
        // The zero byte and 0xFF are not text, so the asserts pass only if the nested data comes
        // back byte for byte.
        byte[] image = { 10, 0, (byte) 0xFF, 10 }; // binary, with '\n' inside
        GameContext nested = new GameContext(1, "Image", image, null);
        // The payload holds three fields: a string, the nested context's raw bytes, and a number.
        byte[] payload = GameContext.join(new byte[][] { "Chloe".getBytes(), nested.getRawData(), "3".getBytes() });
        GameContext[] sent = { new GameContext(2, "Movie", payload, new String[] { "Movie", "online" }),
                GameContext.forName("Request Map") };

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        GameContext.writeAll(new DataOutputStream(bytes), sent);
        GameContext[] got = GameContext.readAll(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));

        assertEquals(2, got.length);
        assertEquals(2, got[0].getId());
        assertEquals("Movie", got[0].getName());
        // Tags come back in order, one per call, then null once they run out.
        assertEquals("Movie", got[0].nextTag());
        assertEquals("the route goes on", "online", got[0].nextTag());
        assertNull(got[0].nextTag());
        // The channel read here equals the route's last tag, "online".
        assertEquals("online", got[0].getChannel());
        assertEquals("Chloe", got[0].readString());
        // The nested record is read whole, so the readInt that follows lands on "3".
        GameContext image2 = got[0].readContext();
        assertEquals("Image", image2.getName());
        assertArrayEquals(image, image2.getData());
        assertEquals(3, got[0].readInt());
        assertEquals("Request Map", got[1].getName());
        // A context made by forName has no data and no tags.
        assertNull(got[1].getData());
        assertNull(got[1].nextTag());
    }

    @Test
    public void fieldsAreReadInOrderRewoundAndEmptyPastTheEnd() {
        // There are four fields. The last joins "text" and "4" with the separator itself, so it
        // reads back as two fields.
        byte[] payload = GameContext.join(new byte[][] { "7".getBytes(), GameContext.toBytes(true),
                "1000".getBytes(), ("text" + GameContext.getSeparator() + "4").getBytes() });
        GameContext message = new GameContext(1, "Calendar Content", payload, null);
        assertEquals(7, message.readInt());
        assertTrue(message.readBoolean());
        assertEquals(1000L, message.readLong());
        // skip passes over "text" without parsing it.
        message.skip();
        assertEquals("4", message.readString());
        // Past the end, a string read gives null, an int read gives 0 and a context read gives
        // null, with no exception.
        assertNull(message.readString());
        assertEquals(0, message.readInt());
        assertNull(message.readContext());

        // rewind moves the read position back to the first field, so "7" is read again.
        message.rewind();
        assertEquals(7, message.readInt());
        assertFalse(new GameContext(1, "x", GameContext.toBytes(false), null).readBoolean());
    }
}
