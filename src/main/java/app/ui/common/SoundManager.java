/*
 * Plays sound effects through one static SoundPool. loadSounds builds the pool and starts loading
 * every resource in soundResIds. init reads the music stream volume and the "sounds" preference,
 * and playSound plays an index once its sample has finished loading. The instance methods pause,
 * resume and release act on that same static pool. After release, the next playSound rebuilds
 * everything from appContext.
 */
package app.ui.common;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.preference.PreferenceManager;

import jp.co.evneren.game.gcpuzzle.AppSettings;
import jp.co.evneren.game.gcpuzzle.R;

public class SoundManager {
	/**
	 * Stays false until init runs, so playSound is silent before that.
	 */
	public static Boolean enabled = false;

	public static Context appContext;
	public static SoundPool soundPool;
	
	/**
	 * A 0..1 fraction that is used for both the left and right channels.
	 */
	public static float volume = 0.5f;

	// bit 0x8000 marks a sound that is still loading
	public static int[] soundIds = null;
	/**
	 * Keeps each slot's id as it was when loading started, including the 0x8000 flag; the load
	 * listener changes only soundIds.
	 */
	public static int[] soundStates = null;
	
	/**
	 * Positions here are the indices that playSound takes; the -1 slots load nothing and keep -1
	 * in soundIds.
	 */
	public static final int[] soundResIds = new int[]{
		-1, R.raw.se_button, R.raw.se_tm_count, R.raw.se_mistake, 
		-1, R.raw.se_msg_close, R.raw.se_msg_open, R.raw.se_dialog, R.raw.se_mode_disp, 
		R.raw.se_place, R.raw.se_first_move, R.raw.se_good, -1,-1,
	};
	
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
  public static void loadSounds(Context context) {
		// Both branches cap playback at 8 simultaneous streams.
		if (Build.VERSION.SDK_INT < 21) {
			soundPool = new SoundPool(8, AudioManager.STREAM_MUSIC, 0);
		} else {
			AudioAttributes audioAttributes = new AudioAttributes.Builder()  
			   .setUsage(AudioAttributes.USAGE_GAME)  
			   .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)  
			   .build();  
			soundPool = new SoundPool.Builder().setAudioAttributes(audioAttributes)  
			   .setMaxStreams(8)  
			   .build();
		}
		soundIds = new int[soundResIds.length];
		soundStates = new int[soundResIds.length];
		soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
			@Override
			public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
				// A status of 0 means the load succeeded; a failed sample keeps its 0x8000 flag,
				// so its slot never plays.
				if (status == 0) {
					for (int i = 0; i < soundIds.length; i++) {
						// Matches on the low 15 bits and clears the flag, which marks that slot as
						// ready.
						if ((soundIds[i] & 0x7FFF) == sampleId) {
							soundIds[i] &= 0x7FFF;
							return;
						}
					}
				}
			}
		});
		for (int i = 0; i < soundResIds.length; i++) {
			if (soundResIds[i] > 0) {
				try {
					// OR-ing 0x8000 keeps the slot silent until the listener reports that the load
					// is complete.
					soundIds[i] = soundPool.load(context, soundResIds[i], 1) | 0x8000;
				} catch (NullPointerException e) {
					soundIds[i] = -1;
				}
			} else {
				soundIds[i] = soundResIds[i];
			}
			soundStates[i] = soundIds[i];
		}
	}
	public static void init(Context context) {
		appContext = context;
		AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		float maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		float fractionalValue = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		// The volume becomes a 0..1 fraction, for example 7 of 15 gives 0.47.
		fractionalValue /= maxVolume;
		volume = fractionalValue;

		enabled = AppSettings.firstLaunch;
		// enabled ends up as the stored "sounds" preference, which is true when it has never been
		// set.
		enabled = PreferenceManager.getDefaultSharedPreferences(appContext).getBoolean("sounds", true);
	}
	public static void playSound(int index) {
		if (!enabled)
			return;
		// Null arrays, for example after release, trigger a full reload and a fresh reading of the
		// volume and preference.
		if (soundIds == null || soundStates == null) {
			loadSounds(appContext);
			init(appContext);
		}
		// Skips slots that are still loading, and also the -1 slots, because -1 has bit 0x8000
		// set.
		if ((soundIds[index] & 0x8000) != 0) 
			return;
		try {
			// Priority 1, no loop, and normal playback rate.
			soundPool.play(soundIds[index], volume, volume, 1, 0, 1f);
		} catch (NullPointerException e) {
		}
	}
	/** Pauses the pool's streams. */
	public void pause() {
		if (soundPool != null)
			soundPool.autoPause();
	}
	/** Resumes the streams that pause() paused. */
	public void resume() {
		if (soundPool != null)
			soundPool.autoResume();
	}
	/** Releases the pool; the next playSound loads the sounds again. */
	public void release() {
		if (soundPool != null)
			soundPool.release();
		soundPool = null;
		// Nulling the arrays is what makes the next playSound reload.
		soundIds = null;
		soundStates = null;
	}
	/**
	 * Loads the sounds but does not call init, so enabled and volume keep their earlier values.
	 */
	public SoundManager(Context context) {
		appContext = context;
		loadSounds(context);
	}
}
