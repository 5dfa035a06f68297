package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class SoundPlayer implements PlayerListener {

	private TextBuffer resourceName = TextBuffer.create();

	public Player player;
	public int state;
	public int loopMode;
	private boolean preload;

	public static boolean enabled = true;

	private static String wavContentType;
	private static String midiContentType;

	static {
		// The first supported type containing "wav" or "midi" is used; if none matches, the type
		// is null and that format never gets a player.
		String[] types = Manager.getSupportedContentTypes(null);
		// A host that lists no content types at all (MicroEmulator) is given the standard ones.
		if (types.length == 0) types = new String[] { "audio/x-wav", "audio/midi" };

		wavContentType = findContentType(types, "wav");
		midiContentType = findContentType(types, "midi");
	}

	private static String findContentType(String[] types, String substr) {
		int count = types.length;

		for (int i = 0; i < count; i++) {
			if (types[i].indexOf(substr) != -1) {
				return types[i];
			}
		}

		return null;
	}

	public SoundPlayer(String name, boolean preLoad) {
		preload = preLoad;
		resourceName.set(name);

		if (preload) {
			createPlayer();
		}
	}

	private void createPlayer() {
		// The name is looked up as a classpath resource; a missing file is logged and player stays
		// null.
		InputStream is = resourceName.getClass().getResourceAsStream(resourceName.toString());
		if (is == null) {
			SysUtil.logError("Error: Can not find resource file: '" + resourceName + "'");
			return;
		}

		String mediaType = null;
		// Only .wav and .mid names get a player; any other extension leaves player null.
		if (resourceName.indexOf(".wav", 0) != -1) {
			mediaType = wavContentType;
		} else if (resourceName.indexOf(".mid", 0) != -1) {
			mediaType = midiContentType;
		}

		if (mediaType != null) {
			try {
				player = Manager.createPlayer(is, mediaType);
				if (player != null) {
					player.realize();
					player.prefetch();
					player.addPlayerListener(this);
				}
			} catch (Exception e) {
				// Read file error or unsupported media
			}
		}
	}

	private void closePlayer() {
		if (player != null) {
			player.removePlayerListener(this);
			player.close();
			player = null;
		}
	}

	public final void release() {
		closePlayer();
		if (resourceName != null) {
			resourceName.release();
			resourceName = null;
		}
	}

	public final void playOnce() {
		// Without preloading a player is made only when none is kept from an earlier call.
		if (!preload && player == null) {
			createPlayer();
		}

		// State 2 means playing; it is cleared only at the end of media in play-once mode.
		if (!enabled || player == null || state == 2) {
			// Either we do not play the sound,
			// or the sound failed to load,
			// or it's already playing.
			return;
		}

		player.setLoopCount(1);
		try {
			// If the player is already in this state, then this method call is ignored.
			player.start();
			state = 2;  // playing
			loopMode = 0;
		} catch (Exception e) {
		}
	}

	public final void playLoop() {
		if (!preload && player == null) {
			createPlayer();
		}

		if (!enabled || player == null || state == 2) {
			return;
		}

		// -1 makes the player loop until stopped.
		player.setLoopCount(-1);
		try {
			player.start();
			state = 2;  // playing
			loopMode = 1;
		} catch (Exception e) {
		}
	}

	public final void playerUpdate(Player player, String event, Object data) {
		if (event == PlayerListener.END_OF_MEDIA) {
			if (loopMode == 0) {
				// mark as stopped state if playOnce mode.
				state = 0;
			}
			// Without preloading, the player is closed after each play and rebuilt on the next
			// play call.
			if (!preload) {
				closePlayer();
			}
		} else if (event == PlayerListener.STOPPED) {
			if (!preload) {
				closePlayer();
			}
		}
	}
}
