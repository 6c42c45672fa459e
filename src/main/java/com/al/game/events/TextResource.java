package com.al.game.events;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

/**
 * The game's string table, loaded one section at a time. Section "-label"
 * is read from the resource "/localization-label.txt": UTF-8 lines of the
 * form KEY=value; lines starting with # are comments.
 */
public class TextResource {

	private final Hashtable texts = new Hashtable();

	/**
	 * @param languageId
	 *            The language of the texts; the game ships one (1).
	 */
	public TextResource(int languageId) {
	}

	/**
	 * Adds the texts of a section to those loaded.
	 */
	public synchronized void load(String section) throws IOException {
		String path = "/localization" + section + ".txt";
		InputStream in = getClass().getResourceAsStream(path);
		if (in == null) {
			throw new IOException(path + " not found");
		}
		try {
			InputStreamReader reader = new InputStreamReader(in, "UTF-8");
			StringBuffer line = new StringBuffer();
			int c;
			do {
				c = reader.read();
				if (c == '\n' || c == -1) {
					addLine(line.toString());
					line.setLength(0);
				} else if (c != '\r') {
					line.append((char) c);
				}
			} while (c != -1);
		} finally {
			in.close();
		}
	}

	private void addLine(String line) {
		int equals = line.indexOf('=');
		if (equals > 0 && !line.startsWith("#")) {
			texts.put(line.substring(0, equals), line.substring(equals + 1));
		}
	}

	/**
	 * @return The text of the key in the loaded section, or the key itself.
	 */
	public synchronized String getText(String key) {
		Object text = texts.get(key);
		return text == null ? key : (String) text;
	}

	/**
	 * Drops the loaded texts.
	 */
	public synchronized void unload() {
		texts.clear();
	}
}
