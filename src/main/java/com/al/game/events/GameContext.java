package com.al.game.events;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A message between the game and its server: an id, a name, a payload and
 * the tags naming the scene it is for.
 * <p>
 * The payload is a list of fields separated by '\n' and read in order through
 * a cursor: text, numbers and booleans ("1"/"0") as text, and nested whole
 * messages (images, sounds, follow-up actions) in their serialized form, as
 * given by {@link #getRawData()}.
 */
public class GameContext {

	/**
	 * Text fields can't hold '\n', but nested messages are read by their length prefixes, so their
	 * bytes may.
	 */
	private static final char SEPARATOR = '\n';

	private final int id;

	private final String name;

	private final byte[] data;

	private final String[] tags;

	/** Read position in the payload. */
	private int cursor;

	/** The next tag of the route. */
	private int tagIndex;

	public GameContext(int id, String name, byte[] data, String[] tags) {
		this.id = id;
		this.name = name;
		this.data = data;
		this.tags = tags;
	}

	/**
	 * @return A message with this name and no payload.
	 */
	public static GameContext forName(String name) {
		return new GameContext(1, name, null, null);
	}

	/**
	 * @return The parts joined into one payload, separated by '\n'.
	 */
	public static byte[] join(byte[][] parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < parts.length; i++) {
			// The separator goes only between parts, and a null part is an empty field: {"a",
			// null, "b"} gives "a\n\nb".
			if (i > 0) {
				out.write(SEPARATOR);
			}
			if (parts[i] != null) {
				out.write(parts[i], 0, parts[i].length);
			}
		}
		return out.toByteArray();
	}

	/**
	 * @return The field a boolean is written as.
	 */
	public static byte[] toBytes(boolean value) {
		return (value ? "1" : "0").getBytes();
	}

	/**
	 * @return The field separator.
	 */
	public static String getSeparator() {
		return String.valueOf(SEPARATOR);
	}

	/**
	 * URL-encodes the text, as UTF-8.
	 */
	public static String encode(String s) {
		StringBuffer out = new StringBuffer();
		byte[] bytes;
		try {
			bytes = s.getBytes("UTF-8");
		} catch (IOException e) {
			bytes = s.getBytes();
		}
		for (int i = 0; i < bytes.length; i++) {
			int b = bytes[i] & 0xFF;
			if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z')
					|| (b >= '0' && b <= '9') || b == '-' || b == '_'
					|| b == '.' || b == '*') {
				out.append((char) b);
			} else if (b == ' ') {
				out.append('+');
			} else {
				out.append('%');
				// Setting bit 8 gives three hex digits, so the two kept have a leading zero: 0x0A
				// gives "10a", then "0A".
				out.append(Integer.toHexString(0x100 | b).substring(1)
						.toUpperCase());
			}
		}
		return out.toString();
	}

	/**
	 * Writes the messages, their count first.
	 */
	public static void writeAll(DataOutputStream out, GameContext[] messages)
			throws IOException {
		out.writeInt(messages.length);
		for (int i = 0; i < messages.length; i++) {
			messages[i].write(out);
		}
		out.flush();
	}

	/**
	 * Reads the messages written by {@link #writeAll}.
	 */
	public static GameContext[] readAll(DataInputStream in) throws IOException {
		GameContext[] messages = new GameContext[in.readInt()];
		for (int i = 0; i < messages.length; i++) {
			messages[i] = read(in);
		}
		return messages;
	}

	private void write(DataOutputStream out) throws IOException {
		out.writeInt(id);
		// A null name is written as "" and reads back as "". A length or count of -1 marks null
		// data or tags, which read back as null, unlike an empty array.
		out.writeUTF(name == null ? "" : name);
		out.writeInt(data == null ? -1 : data.length);
		if (data != null) {
			out.write(data);
		}
		out.writeInt(tags == null ? -1 : tags.length);
		for (int i = 0; tags != null && i < tags.length; i++) {
			out.writeUTF(tags[i]);
		}
	}

	private static GameContext read(DataInputStream in) throws IOException {
		int id = in.readInt();
		String name = in.readUTF();
		byte[] data = null;
		int length = in.readInt();
		if (length >= 0) {
			data = new byte[length];
			in.readFully(data);
		}
		String[] tags = null;
		int count = in.readInt();
		if (count >= 0) {
			tags = new String[count];
			for (int i = 0; i < count; i++) {
				tags[i] = in.readUTF();
			}
		}
		return new GameContext(id, name, data, tags);
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	/**
	 * The tags are the message's route: each call gives the next scene it is
	 * for, so that a scene handing the message on sends it further.
	 * 
	 * @return The scene this message is for next, or null.
	 */
	public synchronized String nextTag() {
		// Synchronized, so two callers never get the same tag.
		return tags == null || tagIndex >= tags.length ? null : tags[tagIndex++];
	}

	public String[] getTags() {
		return tags;
	}

	/**
	 * @return The last tag, or "" when there is none.
	 */
	public String getChannel() {
		return tags == null || tags.length == 0 ? "" : tags[tags.length - 1];
	}

	/**
	 * @return The payload.
	 */
	public byte[] getData() {
		return data;
	}

	/**
	 * @return The whole message, serialized, to be nested in a payload.
	 */
	public byte[] getRawData() {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			write(new DataOutputStream(bytes));
		} catch (IOException e) {
			// Not thrown by a byte array.
		}
		return bytes.toByteArray();
	}

	/**
	 * Moves the cursor back to the first field.
	 */
	public synchronized void rewind() {
		cursor = 0;
	}

	/**
	 * @return The next text field, or null past the end of the payload.
	 */
	public synchronized String readString() {
		// A cursor equal to the length still yields a field, so an empty payload or one ending in
		// '\n' has a last empty field.
		if (data == null || cursor > data.length) {
			return null;
		}
		int start = cursor;
		while (cursor < data.length && data[cursor] != SEPARATOR) {
			cursor++;
		}
		String field;
		try {
			field = new String(data, start, cursor - start, "UTF-8");
		} catch (IOException e) {
			field = new String(data, start, cursor - start);
		}
		// Steps over the separator; after the last field the cursor is length + 1, which marks the
		// end.
		cursor++;
		return field;
	}

	/**
	 * Skips the next field.
	 */
	public void skip() {
		readString();
	}

	/**
	 * @return The next field as an int, or 0 past the end of the payload.
	 */
	public int readInt() {
		String field = readString();
		// An empty or non-numeric field throws NumberFormatException.
		return field == null ? 0 : Integer.parseInt(field.trim());
	}

	/**
	 * @return The next field as a long, or 0 past the end of the payload.
	 */
	public long readLong() {
		String field = readString();
		return field == null ? 0 : Long.parseLong(field.trim());
	}

	/**
	 * @return Whether the next field is "1".
	 */
	public boolean readBoolean() {
		// Any other text, and the end of the payload, read as false.
		return "1".equals(readString());
	}

	/**
	 * @return The nested message at the cursor, or null past the end.
	 */
	public synchronized GameContext readContext() {
		if (data == null || cursor >= data.length) {
			return null;
		}
		ByteArrayInputStream bytes = new ByteArrayInputStream(data, cursor,
				data.length - cursor);
		try {
			GameContext nested = read(new DataInputStream(bytes));
			// Moves past the message and its separator: with 100 bytes, cursor 10 and a 40-byte
			// message, 50 bytes stay available and the cursor becomes 51.
			cursor = data.length - bytes.available() + 1;
			return nested;
		} catch (IOException e) {
			// A truncated nested message ends the reading: later reads give null or 0.
			cursor = data.length + 1;
			return null;
		}
	}

	/**
	 * @return The query string form, name=...&data=...
	 */
	public String toString() {
		// The payload is decoded with the platform charset, unlike in readString.
		return "name=" + name + "&data="
				+ (data == null ? "" : new String(data));
	}
}
