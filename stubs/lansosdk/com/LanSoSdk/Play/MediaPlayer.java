/*
 * Stand-in for the LanSo video player SDK (com.LanSoSdk.Play), which no registry serves: only
 * what PlayVideoActivity and VideoShow call. It plays through android.media.MediaPlayer on the
 * SurfaceView's holder and raises the SDK's event codes from that player's state: 259 Buffering,
 * 260 Playing, 261 Paused, 262 Stopped, 265 EndReached, 266 EncounteredError, 268
 * PositionChanged (once, when the prepared video starts).
 */
package com.LanSoSdk.Play;

import android.content.Context;
import android.net.Uri;
import android.view.SurfaceView;

public class MediaPlayer {

	public interface EventListener {
		void onEvent(Event event);
	}

	public interface onVideoSizeChangedListener {
		void onVideoSizeChanged(MediaPlayer mediaplayer, int width, int height);
	}

	public interface onHardwareAccelerationErrorListener {
		void eventHardwareAccelerationError();
	}

	public static class Event {
		public final int type;
		private final float buffering;

		Event(int type, float buffering) {
			this.type = type;
			this.buffering = buffering;
		}

		public float getBuffering() {
			return buffering;
		}
	}

	private final Context context;
	private final android.media.MediaPlayer player = new android.media.MediaPlayer();
	private EventListener eventListener;
	private onVideoSizeChangedListener sizeListener;
	private boolean prepared, preparing, failed;

	public MediaPlayer(Context context) {
		this.context = context;
		player.setOnPreparedListener(new android.media.MediaPlayer.OnPreparedListener() {
			public void onPrepared(android.media.MediaPlayer mp) {
				prepared = true;
				preparing = false;
				play();
				event(268, 0);
			}
		});
		player.setOnBufferingUpdateListener(new android.media.MediaPlayer.OnBufferingUpdateListener() {
			public void onBufferingUpdate(android.media.MediaPlayer mp, int percent) {
				event(259, percent);
			}
		});
		player.setOnCompletionListener(new android.media.MediaPlayer.OnCompletionListener() {
			public void onCompletion(android.media.MediaPlayer mp) {
				event(265, 0);
			}
		});
		player.setOnErrorListener(new android.media.MediaPlayer.OnErrorListener() {
			public boolean onError(android.media.MediaPlayer mp, int what, int extra) {
				failed = true;
				event(266, 0);
				return true;
			}
		});
		player.setOnVideoSizeChangedListener(new android.media.MediaPlayer.OnVideoSizeChangedListener() {
			public void onVideoSizeChanged(android.media.MediaPlayer mp, int width, int height) {
				if (sizeListener != null) {
					sizeListener.onVideoSizeChanged(MediaPlayer.this, width, height);
				}
			}
		});
	}

	private void event(int type, float buffering) {
		if (eventListener != null) {
			eventListener.onEvent(new Event(type, buffering));
		}
	}

	public void setVideoView(SurfaceView view) {
		player.setDisplay(view.getHolder());
	}

	public void setDataSource(Uri uri) {
		try {
			player.setDataSource(context, uri);
		} catch (Exception e) {
			failed = true;
		}
	}

	/** The SDK's software-decoding choice; android.media.MediaPlayer picks its own decoder. */
	public void setDataSource(Uri uri, boolean softwareCodec) {
		setDataSource(uri);
	}

	public void setEventListener(EventListener listener) {
		eventListener = listener;
	}

	public void setOnVideoSizeChangedListener(onVideoSizeChangedListener listener) {
		sizeListener = listener;
	}

	public void removeOnVideoSizeChangedListener() {
		sizeListener = null;
	}

	/** android.media.MediaPlayer reports no such error. */
	public void setOnHardwareAccelerationErrorListener(onHardwareAccelerationErrorListener listener) {
	}

	/** The surface is laid out by the caller. */
	public void setWindowSize(int width, int height) {
	}

	public void play() {
		if (failed) {
			event(266, 0);
		} else if (prepared) {
			player.start();
			event(260, 0);
		} else if (!preparing) {
			preparing = true;
			event(259, 0);
			player.prepareAsync();
		}
	}

	public void pause() {
		if (prepared && player.isPlaying()) {
			player.pause();
			event(261, 0);
		}
	}

	public void stop() {
		if (prepared) {
			player.stop();
			prepared = false;
			event(262, 0);
		}
	}

	public void release() {
		player.release();
	}

	public boolean isPlaying() {
		return prepared && player.isPlaying();
	}

	public long getTime() {
		return prepared ? player.getCurrentPosition() : 0;
	}

	public long getLength() {
		return prepared ? player.getDuration() : 0;
	}

	public void setTime(long time) {
		if (prepared) {
			player.seekTo((int) time);
		}
	}
}
