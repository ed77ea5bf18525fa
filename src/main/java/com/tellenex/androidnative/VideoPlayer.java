/*
 * An Activity that plays one video through a MediaPlayer on a SurfaceView from its layout, with
 * optional subtitles and a skip button, and reports back to Unity when playback stops. onCreate
 * starts asynchronous preparation, onPrepared starts playback and subtitles, and surfaceCreated
 * attaches the display. Every way out goes through endVideo, which releases the player and
 * finishes the activity.
 */
package com.tellenex.androidnative;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.unity3d.player.UnityPlayer;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * Plays the video that NativeAPI.ShowVideo names: FILE at VOLUME on both channels, the SUBSFILE
 * cues through SubtitlesBridge and a skip button labelled SKIP (none when SKIP is empty). When the
 * video ends or is skipped it clears NativeAPI.videoIsPlaying, sends an empty message to Unity at
 * CALLBACK, given as "GameObject.Method", and finishes.
 */
public class VideoPlayer extends Activity implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, SurfaceHolder.Callback
{
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The layout and view ids are looked up by name at run time through Helpers, so resources
		// named video_player, video_skip, video_subtitles and video_surface must exist in the app.
		setContentView(Helpers.getLayoutResource(this, "video_player"));
		Intent intent = getIntent();
		callback = intent.getStringExtra("CALLBACK");
		float volume = intent.getFloatExtra("VOLUME", 1.0f);

		String skip = intent.getStringExtra("SKIP");
		Button skipButton = (Button) findViewById(Helpers.getIdResource(this, "video_skip"));
		// A missing or empty SKIP hides the button with GONE, so it takes no layout space.
		if (skip == null || skip.isEmpty())
		{
			skipButton.setVisibility(View.GONE);
		}
		else
		{
			skipButton.setText(skip);
			skipButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					endVideo();
				}
			});
		}

		String subsFile = intent.getStringExtra("SUBSFILE");
		// A missing or unreadable subtitles file is only logged, and playback goes on with
		// subtitles left null.
		if (subsFile != null && !subsFile.isEmpty())
		{
			TextView subtitlesView = (TextView) findViewById(Helpers.getIdResource(this, "video_subtitles"));
			try (BufferedReader reader = new BufferedReader(new FileReader(subsFile)))
			{
				subtitles = new SubtitlesBridge(subtitlesView, reader);
			}
			catch (IOException ex)
			{
				Log.i("TelleNex", "No subtitles: " + ex.getMessage());
			}
		}

		((SurfaceView) findViewById(Helpers.getIdResource(this, "video_surface"))).getHolder().addCallback(this);
		player = new MediaPlayer();
		try
		{
			player.setDataSource(intent.getStringExtra("FILE"));
			player.setVolume(volume, volume);
			player.setOnPreparedListener(this);
			player.setOnCompletionListener(this);
			// Preparation runs in the background; onPrepared is called when it is done and starts
			// playback.
			player.prepareAsync();
		}
		catch (IOException ex)
		{
			// A data source that cannot be opened ends the activity at once, with the same Unity
			// callback as a normal end.
			Log.i("TelleNex", "Failed to play video: " + ex.getMessage());
			endVideo();
		}
	}

	public void onPrepared(MediaPlayer mp)
	{
		mp.start();
		// subtitles is null when no file was given or it could not be read.
		if (subtitles != null)
		{
			subtitles.Start(mp);
		}
	}

	public void onCompletion(MediaPlayer mp)
	{
		endVideo();
	}

	public void surfaceCreated(SurfaceHolder holder)
	{
		// player is null once endVideo has released it, so a surface that arrives after the end is
		// ignored.
		if (player != null)
		{
			player.setDisplay(holder);
		}
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}

	public void surfaceDestroyed(SurfaceHolder holder) {}

	/**
	 * Stops and hides the subtitles first so no cue stays on screen, then releases the player and
	 * clears the playing flag.
	 */
	void endVideo()
	{
		if (subtitles != null)
		{
			subtitles.Stop();
			subtitles.HideSubImmediate();
		}
		if (player != null)
		{
			player.release();
			player = null;
		}
		NativeAPI.videoIsPlaying = false;
		// CALLBACK is split at its last dot: Menu.OnVideoEnd gives object Menu and method
		// OnVideoEnd. A null callback, no dot or a leading dot (index 0) sends nothing.
		int dot = callback == null ? -1 : callback.lastIndexOf('.');
		if (dot > 0)
		{
			UnityPlayer.UnitySendMessage(callback.substring(0, dot), callback.substring(dot + 1), "");
		}
		// Runs whether or not a message was sent.
		finish();
	}

	/**
	 * Set up in onCreate: player becomes null after release, subtitles stays null without a
	 * subtitles file, and callback may be null.
	 */
	MediaPlayer player;
	SubtitlesBridge subtitles;
	String callback;
}
