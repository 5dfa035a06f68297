/*
 * Keeps one SoundPlayer per key in a CellMap, creating it on the first acquire and returning the
 * same player afterwards. release frees the player and drops its entry. The state field drives the
 * rest: stop sets it to 0, pauseAll stops players in state 2 and marks them 1, and resumeAll
 * restarts only players in state 1.
 */
package unnamed;

import java.util.Enumeration;

public final class PlayerCache {

	CellMap cache = new CellMap();

	public final SoundPlayer acquire(String uri, boolean streaming) {
		if(uri==null) return null;
		SoundPlayer target;
		// The streaming flag counts only when the player is created; a later acquire with another
		// flag returns the cached player.
		if((target=(SoundPlayer)cache.get(uri))==null) {
			target = new SoundPlayer(uri, streaming);
			cache.put(uri, target);
		}
		return target;
	}
	public final void release(String key) {
		SoundPlayer sp;
		if((sp=(SoundPlayer)cache.get(key))!=null) {
			sp.release();
			cache.remove(key); //free reference
		}
	}
	/** Stops the player kept under key. */
	public final void stop(String key) {
		SoundPlayer sound = (SoundPlayer)cache.get(key);
		if(sound!=null&&sound.player!=null&&sound.state==2) {
			try {
				sound.player.stop();
			} catch(Exception e) {
			}
			sound.state = 0;
		}
	}
	public final void stopAll() {
		Enumeration elements = cache.elements();
		while(elements.hasMoreElements()) {
			SoundPlayer sound = (SoundPlayer)elements.nextElement();
			if(SoundPlayer.enabled
					&&sound.player!=null&&sound.player.getState()==400) { //started
				try {
					sound.player.stop();
					sound.state = 0;
				} catch(Exception e) {
				}
			}
		}
	}
	public final void pauseAll() {
		Enumeration elements = cache.elements();
		while(elements.hasMoreElements()) {
			SoundPlayer sound = (SoundPlayer)elements.nextElement();
			if(SoundPlayer.enabled&&sound.state==2&&sound.player!=null) {
				try {
					sound.player.stop();
					// State 1 marks a paused player, so resumeAll restarts it while stopped ones
					// (0) stay silent.
					sound.state = 1;
				} catch(Exception e) {
				}
			}
		}
	}
	public final void resumeAll() {
		Enumeration elements = cache.elements();
		while(elements.hasMoreElements()) {
			SoundPlayer sound = (SoundPlayer)elements.nextElement();
			if(SoundPlayer.enabled&&sound.state==1) {
				// loopMode 1 restarts looping, any other value plays once.
				if(sound.loopMode==1) {
					sound.playLoop();
				} else {
					sound.playOnce();
				}
			}
		}
	}

}
