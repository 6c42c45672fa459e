package com.al.game.events;

import java.io.ByteArrayInputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Keeps the game's MIDI sounds by their resource path and plays them, one at
 * a time.
 */
public class SoundManager {

	private final Hashtable sounds = new Hashtable();

	private final Hashtable players = new Hashtable();

	private Player playing;

	/**
	 * Keeps the MIDI data of a sound under its path.
	 */
	public synchronized void save(String key, byte[] data) {
		if (data != null) {
			sounds.put(key, data);
		}
	}

	/**
	 * Prepares the player of a saved sound.
	 * 
	 * @return The player, or null when the sound can't be played.
	 */
	public synchronized Player load(String key) {
		// A player is made once per key and kept; a failed one is closed and not kept, so the next
		// load tries again.
		Player player = (Player) players.get(key);
		if (player == null && sounds.get(key) != null) {
			try {
				player = Manager.createPlayer(new ByteArrayInputStream(
						(byte[]) sounds.get(key)), "audio/midi");
				player.prefetch();
				players.put(key, player);
			} catch (Exception e) {
				System.err.println("Sound " + key + ": " + e);
				if (player != null) {
					player.close();
				}
				return null;
			}
		}
		return player;
	}

	/**
	 * Plays a saved sound in place of the one playing.
	 * 
	 * @param loopCount
	 *            How many times to play it; -1 loops until stopped.
	 */
	public synchronized void play(String key, boolean enabled, int volume,
			int loopCount) {
		// Stops first even when sound is off, so turning it off silences what is playing.
		stop();
		if (!enabled) {
			return;
		}
		Player player = load(key);
		if (player == null) {
			return;
		}
		try {
			player.setLoopCount(loopCount);
			VolumeControl control = (VolumeControl) player
					.getControl("VolumeControl");
			if (control != null) {
				control.setLevel(volume);
			}
			player.start();
			// Set only once start succeeded.
			playing = player;
		} catch (Exception e) {
			System.err.println("Sound " + key + ": " + e);
		}
	}

	/**
	 * Stops the sound playing.
	 */
	public synchronized void stop() {
		if (playing != null) {
			try {
				playing.stop();
				// Rewinds the kept player, so its next play starts from the beginning.
				playing.setMediaTime(0);
			} catch (Exception e) {
			}
			playing = null;
		}
	}

	/**
	 * Stops and frees every sound.
	 */
	public synchronized void release() {
		stop();
		for (Enumeration e = players.elements(); e.hasMoreElements();) {
			((Player) e.nextElement()).close();
		}
		players.clear();
		// The data goes too, so a sound must be saved again before it can play.
		sounds.clear();
	}
}
