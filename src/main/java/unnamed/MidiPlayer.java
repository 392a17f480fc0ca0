/*
 * Wraps one looping MIDI Player loaded from a classpath resource. load closes any earlier player,
 * then realizes, prefetches and sets the volume; play starts only from PREFETCHED (300). A volume
 * of 0 or less makes play close the player. resume reloads the stored path when a player exists
 * but is not STARTED (400).
 */
package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MidiPlayer {
	public Player player;
	public String resourcePath;
	public VolumeControl volumeControl;
	public int volume;

	public MidiPlayer() {
		player = null;
		volumeControl = null;
	}

	public final void load(String path) {
		stop();
		try {
			resourcePath = path;
			player = Manager.createPlayer(getClass().getResourceAsStream(path), "audio/midi");
			if (player != null && player.getState() != 0) {
				player.realize();
				player.prefetch();
			}
			applyVolume();
		} catch (Exception e) {
		}
	}

	public final void applyVolume() {
		if (player != null) {
			volumeControl = (VolumeControl) player.getControl("VolumeControl");
			// Volume is scaled by 25 onto the 0 to 100 level range, so volume 4 gives full level.
			volumeControl.setLevel(volume * 25);
		}
	}

	public final void play() {
		if (volume <= 0) {
			stop();
			return;
		}
		try {
			if (player != null && player.getState() == 300) {
				player.setLoopCount(-1);
				player.start();
			}
		} catch (Exception e) {
		}
	}

	public final void stop() {
		if (player != null) {
			player.close();
			player = null;
			System.gc();
			// Clearing the path here means resume after stop does nothing, because player is then
			// null.
			resourcePath = null;
		}
	}

	public final void resume() {
		if (player != null && player.getState() != 400) {
			if (volume > 0) {
				load(resourcePath);
			}
		}
	}
}
