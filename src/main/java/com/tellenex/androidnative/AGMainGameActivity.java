/*
 * Extends the Unity player activity and forwards each lifecycle callback to an
 * ActivityProxyObjectHelper, which relays it to proxy classes named in this activity's manifest
 * meta-data. onCreate publishes the Unity player view to NativeAPI.mainView and builds the helper;
 * every later override calls proxyHelper, so they rely on onCreate having stored it. Start-type
 * callbacks call super first and stop, save and new-intent callbacks call the helper first. An
 * optional UnityDownloader exists only after StartObbDownload and then follows onStop and
 * onResume.
 */
package com.tellenex.androidnative;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;

import com.android.app.Activity.Viewloge;
import com.unity3d.player.UnityPlayerActivity;
import com.unity3d.plugin.downloader.UnityDownloader;

public class AGMainGameActivity extends UnityPlayerActivity
{
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Starts with no downloader so onStop and onResume skip it until StartObbDownload creates
		// one.
		obbDownloader = null;
		// Exposes the Unity player view through the static NativeAPI.mainView field.
		NativeAPI.mainView = this.mUnityPlayer;
		try
		{
			// Built after super.onCreate because its onCreate reads this activity's meta-data; the
			// catch lets the game run on without proxies if setup throws.
			proxyHelper = new ActivityProxyObjectHelper(this);
			proxyHelper.onCreate(savedInstanceState);
		}
		catch (Exception ex)
		{
			Log.i("TelleNex", "Failed to create proxyHelper: " + ex.getMessage());
		}
		
		Viewloge.c(this, 27529);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		proxyHelper.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	protected void onNewIntent(Intent intent) 
	{
		// Proxies see the new intent before the base class handles it.
		proxyHelper.onNewIntent(intent);
		super.onNewIntent(intent);
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		proxyHelper.onStart();
		Viewloge.c(this, 27529);
	}
	
	@Override
	protected void onStop()
	{
		proxyHelper.onStop();
		super.onStop();
		if (obbDownloader != null)
		{
			obbDownloader.onStop();
		}
	}
	
	@Override
	protected void onDestroy()
	{
		proxyHelper.onDestroy();
		super.onDestroy();
	}
	
	@Override
	protected void onRestart()
	{
		super.onRestart();
		proxyHelper.onRestart();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		proxyHelper.onPause();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		proxyHelper.onResume();
		if (obbDownloader != null)
		{
			obbDownloader.onResume();
		}
	}
	
	@Override
	public void onBackPressed() 
	{
		// super.onBackPressed is never called, so the back key does only what the proxy classes
		// do, and with no proxies it does nothing.
		proxyHelper.onBackPressed();
	}
	
	public void onSaveInstanceState(Bundle savedInstanceState) 
	{
		// Proxies write into the bundle before the base class saves its own state.
		proxyHelper.onSaveInstanceState(savedInstanceState);
		super.onSaveInstanceState(savedInstanceState);
	}
	
	public void onRestoreInstanceState(Bundle savedInstanceState) 
	{
		super.onRestoreInstanceState(savedInstanceState);
		proxyHelper.onRestoreInstanceState(savedInstanceState);
	}
	
	public void onConfigurationChanged (Configuration newConfig) 
	{
		super.onConfigurationChanged(newConfig);
		proxyHelper.onConfigurationChanged(newConfig);
	}
	
	public void StartObbDownload()
	{
		// Replaces any earlier downloader; NativeAPI.StartObbDownload casts the current activity
		// to this class and calls this method.
		obbDownloader = new UnityDownloader(this);
		obbDownloader.StartService();
	}
	
	ActivityProxyObjectHelper proxyHelper;	
	UnityDownloader obbDownloader;
	
}
