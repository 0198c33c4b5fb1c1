/*
 * Plays game sounds and vibration on static state shared by the whole game. The size constructor
 * has to run first: it allocates per-sound arrays, loads every clip from /sound.dat into memory,
 * and restores the sound and vibration flags from the "GameEffect" record store. play stores the
 * request in pendingIndex and pendingLoop and starts a worker thread with the play runnable, which
 * stops every player, prepares the requested one if needed and starts it. Turning sound off starts
 * the stop runnable the same way. playThread stays set for one second after each worker's job, and
 * requests made while it is set are ignored.
 */
import com.nokia.mid.ui.DeviceControl;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundManager implements Runnable {

	/**
	 * Indexed by each sound's type byte; the empty entry at 2 belongs to sounds that are never
	 * played, and index 3 is TYPE_AMR.
	 */
	private static final String[] MIME_TYPES = new String[] {
			"audio/midi",
			"audio/x-wav",
			"",
			"audio/amr" };

	/**
	 * Defaults, replaced by loadSettings when saved values exist.
	 */
	private static boolean soundEnabled = true;
	private static boolean vibrationEnabled = false;	
	
	
	// MIME type index of each sound; 2 marks a sound that is never played
	private static byte[] soundData;
	// -1 until detected from the first sound; 1 when entries carry no type byte, else 0
	private static byte format = -1;
	
	/**
	 * The request being played, copied from pendingIndex and pendingLoop inside startPlayback.
	 */
	private static int currentIndex;
	private static boolean currentLoop;
	/**
	 * Non-null while a worker runs, including its one-second sleep.
	 */
	private static Thread playThread;
	
	
	/**
	 * Level passed to VolumeControl.setLevel, 0 to 100.
	 */
	private static int volume;
	
	/**
	 * Slots allocated by the constructor; stopAll walks all of them.
	 */
	private static short count;
	private static int pendingIndex;
	private static boolean pendingLoop;
	/**
	 * One stream per clip over soundBuffers, reset before each use so a new player reads from the
	 * start.
	 */
	private static ByteArrayInputStream[] streams;
	private static byte[][] soundBuffers;
	private static Player[] players;
	
  private static final int TYPE_AMR = 3;
	
  /**
   * Chooses what run does: 0 plays, 1 stops.
   */
  private byte kind;

  /**
   * Two shared runnables, created once, that every worker thread runs.
   */
  private static Runnable playRunnable;
	private static Runnable stopRunnable;

	static {
		playRunnable = new SoundManager((byte) 0);
		stopRunnable = new SoundManager((byte) 1);
	}

	/**
	 * The entry count in /sound.dat must not exceed size, or the array stores throw inside
	 * loadSounds' catch and later sounds are left unloaded. Settings load after the sounds.
	 */
	protected SoundManager(short size) {
		volume = 100;
		count = size;
		soundData = new byte[size];
		streams = new ByteArrayInputStream[size];
		soundBuffers = new byte[size][];
		players = new Player[size];
		loadSounds();
		loadSettings();
	}

	// Loads all sounds from /sound.dat
	private static void loadSounds() {
		try {
			// Layout: an int count, then count + 1 int offsets, then the entries back to back;
			// entry k spans offsets[k + 1] - offsets[k] bytes.
			DataInputStream datastream = SaveStore.openResource("/sound.dat");
			int entryCount = datastream.readInt();
			int[] offsets = new int[entryCount + 1];
			for (int k = 0; k < entryCount + 1; k++) {
				offsets[k] = datastream.readInt();
			}
		
			for (int k = 0; k < entryCount; k++) {
					if (format == 1) {
							soundData[k] = 2;
							soundBuffers[k] = new byte[(offsets[k + 1] - offsets[k])];
							datastream.read(soundBuffers[k]);
					} else {
								// Typed entries start with a type byte. Example: offsets 8 and 108
								// give a type byte plus a 99-byte clip.
								soundData[k] = datastream.readByte();
								soundBuffers[k] = new byte[(offsets[k + 1] - offsets[k]) - 1];
								datastream.read(soundBuffers[k]);
					}
					// Format is decided once, from the first entry: a type-2 clip starting with
					// the two marker bytes switches to untyped mode, and its buffer gets a leading
					// 2 byte. Every later entry is then read whole and typed 2.
					if (format == -1) {
						if ((soundData[k] == 2)
								&& (soundBuffers[k][0] == 74) && (soundBuffers[k][1] == 58)) {
							byte[] ringtoneData = new byte[soundBuffers[k].length + 1]; 
							ringtoneData[0] = 2;
							System.arraycopy(soundBuffers[k], 0, ringtoneData, 1, soundBuffers[k].length);
							soundBuffers[k] = ringtoneData;
							format = 1;
						} else {
							format = 0;
						}
					}
					streams[k] = new ByteArrayInputStream(soundBuffers[k]);
			
			}
			// Any read error ends loading silently, leaving the remaining slots null.
			datastream.close();
		} catch (Exception exception) {}
	}

	// Creates and realizes the player for one sound.
	private static synchronized void prepare(int index) {
		try {
				// Type-2 sounds get no player. On a failure, players[index] keeps its old value.
				if (soundData[index] == 2) return;
				streams[index].reset();
				players[index] = Manager.createPlayer(streams[index], MIME_TYPES[soundData[index]]);
				players[index].realize();
		} catch (Exception exception) {}
	}

	// Plays a sound given an index.
	public static synchronized void play(int index, boolean loop) {
		// Ignored while sound is off or for a negative index.
		if ((!soundEnabled) || (index < 0)) return;

			if (!soundEnabled) return;
			
			if (soundData[index] != 2) {
				 // Only one worker at a time; a request arriving while one runs or sleeps is
				 // ignored.
				 if(playThread == null) { 
					pendingIndex = index;
					pendingLoop = loop;
					playThread = new Thread(playRunnable);
					playThread.start();
				}
			}
	}

	// Stops all sounds from playing.
	private static void stopAll() {
		try {
			for (int k = 0; k < count; k++) {
					// Stops and deallocates players but does not close them, so startPlayback can
					// reuse them without recreating them.
					if ((soundData[k] != 2) && (players[k] != null) && (players[k].getState() != Player.CLOSED)) {
						players[k].stop();
						players[k].deallocate();
					}
			}
		} catch (Exception exception) {}
	}

	private static synchronized void startStopThread() {
		// Shares the playThread guard with play, so a stop request is also ignored while a worker
		// runs.
		if (playThread == null) {
			playThread = new Thread(stopRunnable);
			playThread.start();
		}
	}

	public static void vibrate() {
		if (vibrationEnabled) {
			try {
					// Vibrates at level 100 for 200 ms, only when vibration is on.
					DeviceControl.startVibra(100, 200L);
			} catch (Exception e) {}
		}
	}

	private static void loadSettings() {
		// Record 1 holds the sound flag and record 2 the vibration flag. A new store gets 1 then 0
		// in that order, so the record ids match, and sound stays on and vibration off.
		if (SaveStore.exists("GameEffect")) {
			byte[] soundDat = SaveStore.readRecord("GameEffect", 1);
			byte[] vibrateDat = SaveStore.readRecord("GameEffect", 2);

			setSoundEnabled(soundDat[0] != 0);
			setVibrationEnabled(vibrateDat[0] != 0);
		} else { // default values
			    SaveStore.create("GameEffect");
			byte record[] = new byte[]{1};
		    SaveStore.addRecord("GameEffect", record);
		    record = new byte[]{0};
		    SaveStore.addRecord("GameEffect", record);
		}    
	}

	public static boolean isSoundEnabled() {
		return soundEnabled;
	}

	public static void setSoundEnabled(boolean enabled) {
		    // Saved before the flag changes; turning sound off also starts the stop worker so
		    // players are halted.
		    SaveStore.writeRecord("GameEffect", 1, new byte[]{(byte) (enabled ? 1 : 0)});
		
		soundEnabled = enabled;
		if (!enabled) startStopThread();
	}

	private static void setVibrationEnabled(boolean enabled) {
	    SaveStore.writeRecord("GameEffect", 2, new byte[]{(byte) (enabled ? 1 : 0)});
		
		vibrationEnabled = enabled;
	}

	private static synchronized void startPlayback() {
		// Stops everything first so only one clip plays at a time.
		stopAll();

		currentIndex = pendingIndex;
		currentLoop = pendingLoop;
		// A missing or closed player is rebuilt; other players are reused.
		if ((players[currentIndex] == null) || (players[currentIndex].getState() == Player.CLOSED)) {
			prepare(currentIndex);
		}

		try {
				streams[currentIndex].reset();
				players[currentIndex].prefetch();
				// AMR players are not rewound with setMediaTime; other types are restarted from
				// time zero.
				if (soundData[currentIndex] != TYPE_AMR) {
					players[currentIndex].setMediaTime(0L); 
				}
		} catch (Exception exception) {
			// A failure to prefetch or rewind only triggers a garbage collection; playback is
			// still attempted.
			System.gc();
		}

		// A sound with no player (none could be made for its type) is skipped.
		if (players[currentIndex] == null) return;

		// Loop count -1 repeats forever, 1 plays once; it is set only when the player is not
		// already started.
		if (players[currentIndex].getState() != Player.STARTED) {
			players[currentIndex].setLoopCount(currentLoop ? -1 : 1);
		}

		VolumeControl vc = (VolumeControl) players[currentIndex]
				.getControl("VolumeControl");
		if (vc != null) {
			vc.setLevel(volume);
		}

		try {
			// A start failure is likewise answered with a garbage collection.
			players[currentIndex].start();
		} catch (Exception exception1) {
			System.gc();
		}
	}

	private SoundManager(byte kind) {
		this.kind = kind;
	}

	// kind 0 plays the pending sound, kind 1 stops all sounds
	public void run() {
		switch (kind) {
		case 0:
			startPlayback();
			break;
		case 1:
			stopAll();
			break;
		}
		// The one-second sleep keeps playThread set, which spaces out requests coming from play
		// and startStopThread.
		try {
			Thread.sleep(1000L);
		} catch (Exception exception) {}
		playThread = null;
	}

}
