/*
 * Parses a subtitle script into timed cues and shows them on a TextView while a MediaPlayer plays.
 * The constructor reads every cue up front; Start stores the player and launches a background
 * thread that polls the play position and posts text changes to the view's UI thread; Stop clears
 * the player, sets the thread's stop flag and waits for it to end. Stop before any Start only logs
 * and returns.
 */
package com.tellenex.androidnative;

import android.media.MediaPlayer;
import android.util.Log;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;

public class SubtitlesBridge {
	
	protected TextView subtitles = null;
	protected MediaPlayer videoPlayer = null;
	
	public class SubItem
	{
		public float showTime;
		public float hideTime;
		public String text;		
	}
	
	protected ArrayList<SubItem> subsTexts = new ArrayList<SubItem>();
	
	/**
	 * Each cue is "#show#seconds", "#txt#first line", any continuation lines, then
	 * "#hide#seconds". E.g. "#show#1.5", "#txt#Hello", "World", "#hide#3" gives showTime 1.5, text
	 * "Hello\nWorld", hideTime 3.8. A cue is added only when its #hide# line is reached, and a
	 * malformed number throws NumberFormatException out of the constructor, since only IOException
	 * is caught.
	 */
	public SubtitlesBridge(TextView sub, BufferedReader reader)
	{
		subtitles = sub;
		try {
			while(true)
			{
				String line = reader.readLine();
				if(line == null)break;
				SubItem sitem = new SubItem();
				// Without a #show# prefix the line is consumed and showTime stays 0.
				if(line.startsWith("#show#"))
				{
					sitem.showTime = Float.parseFloat(line.substring(6));
				}
				line = reader.readLine();
				// The line after the show line must start with #txt#; otherwise the cue is dropped
				// and the loop reads onward.
				if(line != null && line.startsWith("#txt#"))
				{
					sitem.text = line.substring(5);	
					while(true)
					{
						line = reader.readLine();
						if(line == null)break;
						if(line.startsWith("#hide#"))
						{
							// Adds 0.8 s, so "#hide#3" keeps the cue up until 3.8 s.
							sitem.hideTime = Float.parseFloat(line.substring(6)) + 0.8f;
							subsTexts.add(sitem);
							break;
						}
						else						
						{
							sitem.text = sitem.text + "\n" + line;
						}
					}
				}
			}
		} catch(IOException ex) {
			ex.printStackTrace();
		}
	}
	
	void ShowSub(final String txt)
	{
		if(subtitles != null)
		{
			// Posted to the view's thread because this runs on the animator thread.
			subtitles.post(new Runnable() {
				public void run() {
					subtitles.setText(txt); 
			}});
		}
	}
	
	public void HideSubImmediate()
	{
		if(subtitles != null)
		{
			// Sets the text directly, unlike HideSub, so the caller must be on the view's UI
			// thread.
			subtitles.setText(""); 
		}
	}
	
	void HideSub()
	{
		// Posted on every poll with no active cue, not only when a cue ends.
		ShowSub("");
	}
	
	public void Start(MediaPlayer vp)
	{
		Log.d("Subtitles", "Starting thread.");
		videoPlayer = vp;
		// Each Start creates a new thread; any earlier one is not stopped here.
		animator = new SubtitlesAnimatorThread();
		animator.start();
	}
	
	public void Stop()
	{
		videoPlayer = null;
		if(animator == null)
		{
			Log.d("Subtitles", "Thread was not started.");
			return;
		}
		try{
			Log.d("Subtitles", "Stopping thread...");
			if(animator.isAlive())
			{
				// The flag is checked only at the top of the loop, so join can wait through one
				// 100 ms sleep plus a poll.
				animator.shouldStop = true;
				animator.join();
			}
			Log.d("Subtitles", "Thread was stopped");
		} catch(InterruptedException ex)
		{
			ex.printStackTrace();		
		}
	}
	
	SubtitlesAnimatorThread animator = null;
	
	class SubtitlesAnimatorThread extends Thread
	{
		public volatile boolean shouldStop = false;		
		
		public void run()
		{
			int lastSub = -1;
			try
			{
				// Polls every 100 ms; the first cue whose open window holds the position wins, and
				// lastSub keeps the same cue from being set again while it stays shown.
				while(!shouldStop)
				{
					int pos = videoPlayer.getCurrentPosition();
					boolean hide = true;
					for(int i = 0; i < subsTexts.size(); i++)
					{
						// Position 1500 ms becomes 1.5 s; with the strict comparisons a cue with
						// showTime 1.5 shows only after 1.5 s.
						float time = pos / 1000.0f;
						if(time > subsTexts.get(i).showTime && time < subsTexts.get(i).hideTime)
						{
							if(lastSub != i)
							{
								ShowSub(subsTexts.get(i).text);
								lastSub = i;
							}
							hide = false;
							break;
						}
					}
					if(hide)
					{
						HideSub();
						// Resetting lets a cue shown before be set again when its window is
						// re-entered.
						lastSub = -1;
					}
					sleep(100);
				}
			} catch(Exception ex)
			{
				// Any exception, including an interrupt during sleep, ends the thread after
				// printing the trace.
				ex.printStackTrace();				
			}			
		}		
	}
}
