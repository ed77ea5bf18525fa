/*
 * Static bridge between the Unity side and Android UI and system services. Most methods post work
 * to UnityPlayer.currentActivity through runOnUiThread and return at once, so they give the caller
 * no result; answers reach Unity only through UnityPlayer.UnitySendMessage in showRateDialog.
 * Shared static state is progressDialog, which allows one progress overlay at a time,
 * videoIsPlaying, set when a video starts, and mainView, set by AGMainGameActivity.
 * StartObbDownload requires the current activity to be an AGMainGameActivity.
 */
package com.tellenex.androidnative;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.core.app.ActivityCompat;
import androidx.core.app.ShareCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.unity3d.player.UnityPlayer;
import com.unity3d.plugin.downloader.UnityDownloaderService;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Locale;

public class NativeAPI
{
	/**
	 * Set true by ShowVideo before the player activity starts; nothing in this class sets it back
	 * to false.
	 */
	public static boolean videoIsPlaying = false;
	
	public static void ShowProgressCircle()
	{
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				// Checked on the UI thread, where the dialog is created and dismissed.
				if (progressDialog != null)
					return;
				// A transparent, untitled, device-default themed dialog leaves only the spinner
				// drawn over the game.
				progressDialog = new Dialog(new ContextThemeWrapper(UnityPlayer.currentActivity,android.R.style.Theme_DeviceDefault));
				Window window = progressDialog.getWindow();
				window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				// The dialog window does not take key input focus, and clearing FLAG_DIM_BEHIND
				// keeps the game behind it undimmed.
				window.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
				window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
				// requestFeature must come before setContentView on the dialog, or the framework
				// throws.
				window.requestFeature(Window.FEATURE_NO_TITLE);
				RelativeLayout progressLayout =	new RelativeLayout(new ContextThemeWrapper(UnityPlayer.currentActivity,android.R.style.Theme_DeviceDefault));
				ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				progressLayout.setLayoutParams(layoutParams);
				progressDialog.setContentView(progressLayout);
				progressLayout.setVisibility(View.VISIBLE);
				ProgressBar progressWidget =new ProgressBar(new ContextThemeWrapper(UnityPlayer.currentActivity,android.R.style.Theme_DeviceDefault));
				RelativeLayout.LayoutParams itemPars	= new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				itemPars.addRule(RelativeLayout.CENTER_IN_PARENT);
				progressWidget.setLayoutParams(itemPars);
				progressWidget.setIndeterminate(true);
				progressLayout.addView(progressWidget);
				progressWidget.setVisibility(View.VISIBLE);
				progressDialog.setCanceledOnTouchOutside(false);
				// Neither back nor an outside touch closes it; only HideProgressCircle dismisses
				// it.
				progressDialog.setCancelable(false);
				progressDialog.setOwnerActivity(UnityPlayer.currentActivity);
				progressDialog.show();
			}
		});
	}
	
	public static void HideProgressCircle()
	{
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				// With no dialog shown this does nothing; clearing the field lets the next
				// ShowProgressCircle build a new one.
				if (progressDialog == null)
					return;
				progressDialog.dismiss();
				progressDialog = null;
				}
			});
	}
	
	public static String getCurrentLanguage()
	{
		String ln = Locale.getDefault().getLanguage();
		String cn = Locale.getDefault().getCountry();		
		// Language "en" with country "US" gives "en-US"; an empty country gives just "en".
		return ln + (!cn.isEmpty() ? "-" + cn : "");
	}
	
	public static void showRateDialog(final String title, final String text, final String pos, 
	final String later, final String cancel, final String cbclass, final String callback)
	{
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
		   public void run() {
		   Activity activity = UnityPlayer.currentActivity;
		   
		   AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(title);
			builder.setMessage(text);
			// Each button sends its own label as the message to method callback on Unity object
			// cbclass, so Unity tells the buttons apart only by label text.
			builder.setPositiveButton(pos, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					UnityPlayer.UnitySendMessage(cbclass, callback, pos);
				}
			});
			builder.setNeutralButton(later, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					UnityPlayer.UnitySendMessage(cbclass, callback, later);
				}
			});
			// An empty cancel label omits the negative button, leaving two buttons.
			if(!cancel.isEmpty())
			{
				builder.setNegativeButton(cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						UnityPlayer.UnitySendMessage(cbclass, callback, cancel);
					}
				});
			}
			builder.create().show();
		 }
		});
	}
	
	public static void showMessageBox(final String title, final String text, final String button)
	{
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
		   public void run() {
		   Activity activity = UnityPlayer.currentActivity;
		   
		   AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(title);
			builder.setMessage(text);
			// A null listener makes the button only dismiss the dialog; nothing is reported back.
			builder.setPositiveButton(button, null);
			builder.create().show();
		 }
		});
	}
	
	public static int getScreenOffTimeout()
	{
		// Value in milliseconds; 0 when the setting is absent.
		return Settings.System.getInt(UnityPlayer.currentActivity.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 0);
	}
	
	public static int getAPILevel()
	{
		return Build.VERSION.SDK_INT;
	}
	
	public static void ShowVideo(final String fileName, final String subsFile, final String skip, final String callback, final float volLeft)
	{
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
		   public void run() {
			// Arguments travel as extras under FILE, SUBSFILE, SKIP, CALLBACK and VOLUME, a float,
			// so the receiving activity must read the same keys.
			Intent intent = new Intent(UnityPlayer.currentActivity, VideoPlayer.class);			
			intent.putExtra("FILE", fileName);
			intent.putExtra("SUBSFILE", subsFile);
			intent.putExtra("SKIP", skip);
			intent.putExtra("CALLBACK", callback);
			intent.putExtra("VOLUME", volLeft);			
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			videoIsPlaying = true;
			UnityPlayer.currentActivity.startActivity(intent);			
		 }
		});
	}
	
	/**
	 * Reads only the first line of /proc/meminfo, e.g. "MemTotal:  3891234 kB"; stripping label,
	 * unit and spaces leaves "3891234", a size in kilobytes. If reading fails, load stays null and
	 * parseInt throws NumberFormatException to the caller.
	 */
	public static int getTotalRAM() {
		RandomAccessFile reader = null;
		String load = null;
		try {
			reader = new RandomAccessFile("/proc/meminfo", "r");
			load = reader.readLine();
			reader.close();
			load = load.replace("MemTotal:", "");
			load = load.replace("kB", "");
			load = load.replace(" ", "");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return Integer.parseInt(load);
	}
	
	public static volatile UnityPlayer mainView;
	/**
	 * Non-null exactly while a progress dialog is shown; only set and cleared on the UI thread.
	 */
	public static volatile Dialog progressDialog = null;
	
	public static void ShareImage(final String path, final String text)
	{
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
		   public void run() {
		   try
		   {
			   File file = new File(path);
			   
	
			   // A missing file shares nothing and logs nothing.
			   if(file.exists())
			   {
				   // The authority is the package name plus ".fileprovider" and must match a
				   // FileProvider declared with a path covering the file, or getUriForFile throws
				   // and the catch logs it.
				   android.net.Uri uri = FileProvider.getUriForFile(UnityPlayer.currentActivity,
						   UnityPlayer.currentActivity.getPackageName() + ".fileprovider",
						   file);
				   
				   // setDataAndType replaces the "text/html" type, so the sent intent has type
				   // image/png; the read grant lets the chosen app open the content URI.
				   Intent shareIntent = ShareCompat.IntentBuilder.from(UnityPlayer.currentActivity)
						   .setStream(uri)
						   .setType("text/html")
						   .getIntent()
						   .setAction(Intent.ACTION_SEND)
						   .setDataAndType(uri, "image/png")
						   .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				   // text is only the chooser title; it is not attached to the shared intent.
				   UnityPlayer.currentActivity.startActivity(Intent.createChooser(shareIntent, text));
			   }
		   }
		   catch(Exception ex)
		   {
			   Log.i("TelleNex", "Failed to share image: " + ex.getMessage());
		   }
		  }
		 });
	}
	
	
	public static void ShareText(final String title, final String msg)
	{
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
		   public void run() {
		   try
		   {			
			   Intent intent = new Intent();
			   intent.setAction(Intent.ACTION_SEND);
			   intent.setType("text/plain");
			   intent.putExtra(Intent.EXTRA_SUBJECT, title);
			   intent.putExtra(Intent.EXTRA_TEXT, msg);
			   // msg serves as both the shared body and the chooser title.
			   UnityPlayer.currentActivity.startActivity(Intent.createChooser(intent, msg));
		   }
		   catch(Exception ex)
		   {
			   Log.i("TelleNex", "Failed to share message: " + ex.getMessage());
		   }
		  }
		 });
	}
	
	public static void SendMail(final String[] email, final String subject, 
								final String text, final String willshare)
	{
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
		   public void run() {
		   try
		   {			
			   Intent intent = new Intent(Intent.ACTION_SEND); 
			   intent.setData(Uri.parse("mailto:"));
			   intent.putExtra(Intent.EXTRA_EMAIL, email);
			   intent.putExtra(Intent.EXTRA_SUBJECT, subject);
			   intent.putExtra(Intent.EXTRA_TEXT, text);
			   // setType clears the mailto data set above, so the sent intent carries only the
			   // text/plain type.
			   intent.setType("text/plain");
			   
			   if(!willshare.isEmpty())
			   {
				   File file = new File(willshare);
				   // The URI is built before the existence check, so a path outside the provider's
				   // configured paths throws and the whole mail is skipped to the log.
				   android.net.Uri uri = FileProvider.getUriForFile(UnityPlayer.currentActivity,
						   UnityPlayer.currentActivity.getPackageName() + ".fileprovider",
						   file);
				   
					if(file.exists())					
					{
						intent.putExtra(Intent.EXTRA_STREAM,uri);
						// setFlags replaces all intent flags with this read grant.
						intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					}
			   }
			   
			   // When no app can handle the intent, nothing happens and nothing is logged.
			   if (intent.resolveActivity(UnityPlayer.currentActivity.getPackageManager()) != null)
			   {
				   UnityPlayer.currentActivity.startActivity(intent);
			   }
		   }
		   catch(Exception ex)
		   {
			   Log.i("TelleNex", "Failed to send mail: " + ex.getMessage());
		   }
		  }
		 });
	}
	
	/**
	 * Stores the key and salt in the downloader service's static fields before the download
	 * starts, so the service sees them. On the UI thread, if the OBB location is writable, it
	 * deletes the main expansion file named for the current versionCode; any error there is
	 * ignored and the download still starts through AGMainGameActivity.
	 */
	public static void StartObbDownload(final String key, final byte[] salt)
	{
		UnityDownloaderService.BASE64_PUBLIC_KEY = key;
		UnityDownloaderService.SALT = salt;
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run() {
			if(com.google.android.vending.expansion.downloader.Helpers.canWriteOBBFile(UnityPlayer.currentActivity))
			{
				try {
					 Context ctx = UnityPlayer.currentActivity;
					 String obbFileName = com.google.android.vending.expansion.downloader.Helpers.generateSaveFileName(ctx, com.google.android.vending.expansion.downloader.Helpers.getExpansionAPKFileName(ctx, true, ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode));
					 Log.i("TelleNex", "Can write obb: " + obbFileName);
					 com.google.android.vending.expansion.downloader.Helpers.deleteFile(obbFileName);
				} catch (Exception ex) {}
			}
			((AGMainGameActivity)UnityPlayer.currentActivity).StartObbDownload();
			}});
	}
	
	/**
	 * Reports the grant as 1 or 0 rather than a boolean.
	 */
	public static int IsStoragePermissionGranted()
	{
		if (ContextCompat.checkSelfPermission(UnityPlayer.currentActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
			return 1;
		return 0;
	}
	
	public static void ShowStoragePermissionRequest()
	{		
		// Asks only when not yet granted, with request code 1.
		if(IsStoragePermissionGranted() != 1)
			ActivityCompat.requestPermissions(UnityPlayer.currentActivity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
	}
}
