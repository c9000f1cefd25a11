/*
 * Streams the engine's sound through an AudioTrack that init builds or rebuilds from the current
 * settings. The engine fills one of two buffers, the byte array or the direct buffer, picked by
 * the low-latency setting read in init. write then sends exactly one frame from that buffer. When
 * sound is off or the track fails to build, every playback call becomes a no-op.
 */
package com.dormevex.common;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.Build;

import com.dormevex.johngba.R;

import java.nio.ByteBuffer;

/**
 * Plays the engine's sound: 44.1 kHz, 16-bit stereo, one frame (735 samples) per write. With
 * low latency the engine writes into a direct buffer and the track asks for the low-latency path.
 */
public class EmuAudio {
	public static final int PREF_SOUND_ENABLE = R.string.pref_key_sound_enable;
	public static final int PREF_SOUND_LOW_LATENCY = R.string.pref_key_sound_low_latency;
	public static final boolean DEF_SOUND_ENABLE = true;
	public static final boolean DEF_SOUND_LOW_LATENCY = false;

	private static final int SAMPLE_RATE = 44100;
	private static final int FRAME_SAMPLES = SAMPLE_RATE / 60;
	/**
	 * Four bytes per sample (two channels of 16 bits): 735 * 4 = 2940 bytes per frame.
	 */
	private static final int BUFFER_LEN = FRAME_SAMPLES * 4;

	private AudioTrack mTrack = null;
	private boolean mLowLatency = DEF_SOUND_LOW_LATENCY;
	private byte[] mBuffer = new byte[BUFFER_LEN];
	private ByteBuffer mNativeBuffer = ByteBuffer.allocateDirect(BUFFER_LEN);

	public EmuAudio(Context context) {
	}

	public static void setDefaultPreferences(Context context) {
		EmuPreferences.setDefBoolean(context, PREF_SOUND_ENABLE, DEF_SOUND_ENABLE);
		EmuPreferences.setDefBoolean(context, PREF_SOUND_LOW_LATENCY, DEF_SOUND_LOW_LATENCY);
	}

	public byte[] getBuffer() {
		return mBuffer;
	}

	public ByteBuffer getNativeBuffer() {
		return mNativeBuffer;
	}

	public int getBufferLen() {
		return BUFFER_LEN;
	}

	/**
	 * Creates and starts the track when sound is on.
	 */
	public void init(Context context) {
		// Releasing first makes init safe to call again, e.g. after a setting changes, without
		// leaking the old track.
		uninit();
		if (!EmuPreferences.getBoolean(context, PREF_SOUND_ENABLE, DEF_SOUND_ENABLE)) {
			return;
		}
		mLowLatency = EmuPreferences.getBoolean(context, PREF_SOUND_LOW_LATENCY,
				DEF_SOUND_LOW_LATENCY);
		
		int minSize = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_STEREO,
				AudioFormat.ENCODING_PCM_16BIT);
		// With a minimum below these, low latency buffers 2 frames (5880 bytes) and normal mode 4
		// frames (11760 bytes).
		int size = Math.max(minSize, BUFFER_LEN * (mLowLatency ? 2 : 4));
		try {
			AudioTrack.Builder builder = new AudioTrack.Builder()
					.setAudioAttributes(new AudioAttributes.Builder()
							.setUsage(AudioAttributes.USAGE_GAME)
							.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
					.setAudioFormat(new AudioFormat.Builder()
							.setSampleRate(SAMPLE_RATE)
							.setEncoding(AudioFormat.ENCODING_PCM_16BIT)
							.setChannelMask(AudioFormat.CHANNEL_OUT_STEREO).build())
					.setTransferMode(AudioTrack.MODE_STREAM)
					.setBufferSizeInBytes(size);
			// The performance mode is only available from Android O onward; older versions get a
			// normal track.
			if (mLowLatency && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				builder.setPerformanceMode(AudioTrack.PERFORMANCE_MODE_LOW_LATENCY);
			}
			mTrack = builder.build();
			mTrack.play();
		} catch (Exception e) {
			mTrack = null;
		}
	}

	public void uninit() {
		if (mTrack != null) {
			mTrack.release();
			mTrack = null;
		}
	}

	public boolean isAudioLowLatency() {
		return mLowLatency;
	}

	public boolean isAvailable() {
		return mTrack != null;
	}

	public void pause() {
		if (mTrack != null) {
			mTrack.pause();
			// Flushing discards the queued samples, so resume does not replay stale sound.
			mTrack.flush();
		}
	}

	public void resume() {
		if (mTrack != null) {
			mTrack.play();
		}
	}

	public void reset() {
		if (mTrack != null) {
			mTrack.flush();
		}
	}

	/**
	 * Writes one frame of samples from the buffer the engine filled; blocks while the track is
	 * full.
	 */
	public void write() {
		// The field is read once, so the null check and the write use the same track.
		AudioTrack track = mTrack;
		if (track == null) {
			return;
		}
		if (mLowLatency) {
			// clear sets the position back to 0, so each write reads the frame from the start of
			// the buffer.
			mNativeBuffer.clear();
			track.write(mNativeBuffer, BUFFER_LEN, AudioTrack.WRITE_BLOCKING);
		} else {
			track.write(mBuffer, 0, BUFFER_LEN);
		}
	}
}
