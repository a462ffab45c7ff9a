/*
 * Plays short Nokia tone sequences and vibration through a lazily created singleton. A tone plays
 * only while soundEnabled is set and the player is not stopped. The constructor starts out
 * stopped, so restart must run before any tone plays. playSound starts a new Sound when nothing is
 * playing and otherwise cuts in only for a strictly higher priority.
 */
package game;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;

public class SoundPlayer {

	public static SoundPlayer instance;
	public static boolean soundEnabled = true;
	private volatile boolean stopped;

	public volatile boolean vibrationEnabled = true;
	private volatile int currentPriority;
	private Sound player;

	/**
	 * Tone data passed as Sound.FORMAT_TONE.
	 */
	private static final byte hitSound[] = { 2, 74, 58, 81, -47, -107, -51, -48,
			4, 0 };
	private static final byte emptySound[] = new byte[0];
	private static final byte startSound[] = new byte[] { 2, 74, 58, 81, -47,
			-107, -51, -48, 4, 0, 27, 24, 70, 5, 96, 98, 10, 35, 4, -106, -126,
			-120, -80, 0, 0 };
	private static final byte noneSound[] = new byte[0];

	public SoundPlayer() {
		stopped = true;
		currentPriority = 0;
		player = null;
	}

	public static SoundPlayer getInstance() {
		if (instance == null) {
			instance = new SoundPlayer();
		}
		return instance;
	}

	boolean canPlaySound() {
		return true;
	}

	boolean canVibrate() {
		return true;
	}

	/**
	 * Synchronized so stopSound and restart can be called from different threads.
	 */
	private synchronized void setStopped(boolean stop) {
		stopped = stop;
	}

	void stopSound() {
		setStopped(true);
		if (player != null) {
			player.stop();
		}
	}

	public void restart() {
		if (soundEnabled) {
			setStopped(false);
		}
	}

	public void playSound(int priority, byte[] wave) {
		if (!soundEnabled || stopped || !canPlaySound()) {
			return;
		}
		try {
			// A new Sound is built when nothing is playing, whatever its priority.
			if (player == null || player.getState() != Sound.SOUND_PLAYING) {
				player = new Sound(wave, Sound.FORMAT_TONE);
				// Plays the tone with a loop count of 2.
				player.play(2);
				currentPriority = priority;
				return;
			}
			// While a start tone (priority 1) plays, a hit (2) cuts in, but another start tone is
			// dropped.
			if (priority > currentPriority) {
				player.stop();
				player.init(wave, Sound.FORMAT_TONE);
				player.play(2);
				currentPriority = priority;
			}
		} catch (Exception ex) {
			// A failure resets the priority, so a later request is not blocked by a sound that may
			// no longer play.
			currentPriority = 0;
		}
	}

	public void playStart() {
		playSound(1, startSound);
	}

	public void playNone() {
		playSound(1, noneSound);
	}

	public void playSilence() {
		playSound(1, emptySound);
	}

	public void clearSound() {
	}

	public void playHit() {
		playSound(2, hitSound);
	}

	public void vibrate() {
		try {
			if (vibrationEnabled) {
				// Vibrates at strength 100 for 200 ms.
				DeviceControl.startVibra(100, 200);
			}
		} catch (Exception e) {
			System.out.println("vibrate err!");
		}
	}
}
