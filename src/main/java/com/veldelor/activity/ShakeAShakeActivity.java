/*
 * Runs a shake screen built from a shake listener, a two-sample sound pool and a vibrator. On a
 * shake, detection stops, the two halves of the picture slide apart and back, and the first sound
 * plays. Two seconds later the second sound plays and the stored-video list screen opens. The
 * sounds load on a worker thread into soundPoolMap under keys 0 and 1. onResume and onPause start
 * and stop detection, and onDestroy closes the asset descriptors and releases the pool.
 */
package com.veldelor.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.bradedex.tutor.R;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.veldelor.common.ScreenStopManager;
import com.veldelor.listener.ShakeListener;

import java.io.IOException;
import java.util.HashMap;

public class ShakeAShakeActivity extends Activity
{
	@ViewInject(R.id.shake_a_shake_back_btn)
	private ImageButton imgBtnShakeAShakeBack;

	@ViewInject(R.id.shakeImgUp)
	private RelativeLayout mImgUp;
	@ViewInject(R.id.shakeImgDown)
	private RelativeLayout mImgDn;
	/**
	 * Created in onCreate and recreated in onResume if null; start and stop are driven by the
	 * lifecycle and by each shake.
	 */
	private ShakeListener mShakeListener = null;
	private Vibrator mVibrator;
	private SoundPool sndPool;
	private AssetFileDescriptor shakeSoundFd;
	private AssetFileDescriptor matchSoundFd;
	/**
	 * Maps key 0 to the shake sample and key 1 to the match sample, holding the IDs SoundPool.load
	 * returns. If a shake comes before loading finishes there is no entry, and the try/catch
	 * around each play absorbs the exception.
	 */
	@SuppressLint("UseSparseArrays")
	private HashMap<Integer, Integer> soundPoolMap = new HashMap<Integer, Integer>();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.shake_a_shake);
		ViewUtils.inject(this);
		ScreenStopManager.getScreenStopManager().pushActivity(this);
		imgBtnShakeAShakeBack.setImageDrawable(this.getResources().getDrawable(R.drawable.back_bg));
		imgBtnShakeAShakeBack.setOnClickListener(new ShakeOnClickListener());
		mVibrator = (Vibrator) getApplication().getSystemService(VIBRATOR_SERVICE);
		loadSound();
		mShakeListener = new ShakeListener(this);
		mShakeListener.setOnShakeListener(new ShakeListener.OnShakeListener()
		{
			public void onShake()
			{
				startAnim();
				// Stops detection so the same gesture cannot restart the sequence; onResume starts
				// it again after the list screen is left.
				mShakeListener.stop();

				try
				{
					// Arguments are sample, left and right volume 1, priority 0, no loop, and
					// playback rate 1.2.
					sndPool.play(soundPoolMap.get(0), 1, 1, 0, 0, 1.2f);
				} catch (Exception e)
				{
					e.printStackTrace();
				}
				// The 2000 ms delay equals the two 1000 ms animation legs, so the list opens once
				// both halves are back in place.
				new Handler().postDelayed(new Runnable()
				{
					@SuppressLint("ShowToast")
					@Override
					public void run()
					{
						try
						{
							sndPool.play(soundPoolMap.get(1), 1, 1, 0, 0, 1f);
							Intent intent = new Intent(ShakeAShakeActivity.this, ShakeAShakeListview.class);
							startActivity(intent);
							mVibrator.cancel();
						} catch (Exception e)
						{
							e.printStackTrace();
						}
					}
				}, 2000);
			}
		});
	}

	private void loadSound()
	{
		// At most 2 streams play at once, on the system stream; the final 5 is the source-quality
		// argument.
		sndPool = new SoundPool(2, AudioManager.STREAM_SYSTEM, 5);
		// Opening the asset files and decoding the samples run off the UI thread; the descriptors
		// are kept in fields so onDestroy can close them.
		new Thread()
		{
			@Override
			public void run()
			{
				try
				{
					shakeSoundFd = getAssets().openFd("sound/shake_sound_male.mp3");
					matchSoundFd = getAssets().openFd("sound/shake_match.mp3");
					soundPoolMap.put(0, sndPool.load(shakeSoundFd, 1));
					soundPoolMap.put(1, sndPool.load(matchSoundFd, 1));
				} catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * Each half makes two moves measured in its own height: the upper half moves up 0.5, then
	 * after a 1000 ms offset moves down 0.5, a net offset of 0. The lower half mirrors this
	 * downward then upward, so the picture splits and closes over 2000 ms.
	 */
	public void startAnim()
	{
		AnimationSet animup = new AnimationSet(true);
		TranslateAnimation mytranslateanimup0 = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF,
				0f,Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF,
				-0.5f);

		mytranslateanimup0.setDuration(1000);
		TranslateAnimation mytranslateanimup1 = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF,
				0f,Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF,
				0.5f);

		mytranslateanimup1.setDuration(1000);
		mytranslateanimup1.setStartOffset(1000);
		animup.addAnimation(mytranslateanimup0);
		animup.addAnimation(mytranslateanimup1);
		mImgUp.startAnimation(animup);

		AnimationSet animdn = new AnimationSet(true);
		TranslateAnimation mytranslateanimdn0 = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF,
				0f,Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF,
				0.5f);
		mytranslateanimdn0.setDuration(1000);
		final TranslateAnimation mytranslateanimdn1 = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF,
				0f,Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF,
				-0.5f);
		mytranslateanimdn1.setDuration(1000);
		mytranslateanimdn1.setStartOffset(1000);
		animdn.addAnimation(mytranslateanimdn0);
		animdn.addAnimation(mytranslateanimdn1);
		mImgDn.startAnimation(animdn);
	}

	public void startVibrato()
	{
		// The pattern alternates off and on times: wait 500 ms, vibrate 200, wait 500, vibrate
		// 200; a repeat index of -1 plays it once.
		mVibrator.vibrate(new long[]
		{ 500, 200, 500, 200 }, -1);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		if (mShakeListener == null)
		{
			mShakeListener = new ShakeListener(this);
		}
		mShakeListener.start();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Leaving the screen stops detection; onResume starts it again.
		if (mShakeListener != null)
		{
			mShakeListener.stop();
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		try
		{
			shakeSoundFd.close();
			matchSoundFd.close();
		} catch (IOException e)
		{
			e.printStackTrace();
		}
		if (mVibrator != null)
		{
			mVibrator.cancel();
		}
		// Releasing the pool frees the loaded samples, and the map of their IDs is then cleared.
		sndPool.release();
		if (soundPoolMap != null)
		{
			soundPoolMap.clear();
		}
		if (mShakeListener != null)
		{
			mShakeListener.stop();
		}
		ScreenStopManager.getScreenStopManager().popActivity(this);
	}

	private class ShakeOnClickListener implements View.OnClickListener
	{
		public void onClick(View arg0)
		{
			switch (arg0.getId())
			{
				case R.id.shake_a_shake_back_btn:
					finish();
					break;
			}
		}
	}
}
