/*
 * Finds proxy classes through this activity's manifest meta-data: an entry whose string value
 * matches "UnityPlayerActivityProxy" ignoring case has its key loaded as a class name. Each
 * lifecycle method then looks up a public method of the same name and parameter types on every
 * loaded class by reflection and invokes it with a null receiver, so proxies must declare these as
 * public static methods. onCreate must run first, since it alone fills the list; before that every
 * other method loops over nothing. Failures are swallowed per class, so a proxy lacking a method
 * or throwing is skipped and the rest still run.
 */
package com.tellenex.androidnative;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class ActivityProxyObjectHelper
{
	/**
	 * Meta-data value that marks an entry's key as a proxy class name; "unityplayeractivityproxy"
	 * also matches because the comparison ignores case.
	 */
	public static final String metaDataValue = "UnityPlayerActivityProxy";

	public ActivityProxyObjectHelper(Activity context)
	{
		_context = context;
	}

	protected void onCreate(Bundle savedInstanceState)
	{
		try
		{
			// GET_META_DATA is needed for metaData to be filled; when the activity declares no
			// meta-data, ai.metaData is null and the NullPointerException handler below logs it.
			ActivityInfo ai = _context.getPackageManager().getActivityInfo(_context.getComponentName(), PackageManager.GET_META_DATA);

			for(String key : ai.metaData.keySet())
			{
				// A failure on one entry skips only that entry and the loop goes on.
				try
				{
					Object value = ai.metaData.get(key);
					if(value instanceof String)
					{
						if(((String)value).equalsIgnoreCase(metaDataValue))
						{
							try
							{
								// The key must be a fully qualified class name; a key
								// "com.example.MyProxy" with value "UnityPlayerActivityProxy"
								// loads that class and adds it to the list.
								Class<?> cls = Class.forName(key);
								_proxyClasses.add(cls);
								Log.i("TelleNex", "found Activity proxy class: " + cls);
							}
							catch (ClassNotFoundException e)
							{
								Log.e("TelleNex", "no proxy class found for " + key);
							}
						}
					}
				}
				catch (Exception ex) {}
			}
		}
		catch (PackageManager.NameNotFoundException ex)
		{
			Log.i("TelleNex", "Failed to load meta-data, NameNotFound: " + ex.getMessage());
		}
		catch (NullPointerException ex)
		{
			Log.e("TelleNex", "Failed to load meta-data, NullPointer: " + ex.getMessage());
		}

		// Runs even when meta-data loading failed; the list is then empty and nothing is called.
		for(Class<?> cls : _proxyClasses)
		{
			try
			{
				// getMethod finds only public methods; a missing one throws NoSuchMethodException,
				// and an instance method fails on the null receiver, both ignored by the catch.
				Method method = cls.getMethod("onCreate", Bundle.class);
				method.invoke(null, savedInstanceState);
			}
			catch (Exception ex) {}
		}
	}

	protected void onNewIntent(Intent intent)
	{
		for(Class<?> cls : _proxyClasses)
		{
			try
			{
				Method method = cls.getMethod("onNewIntent", Intent.class);
				method.invoke(null, intent);
			}
			catch (Exception ex) {}
		}
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		for(Class<?> cls : _proxyClasses)
		{
			try
			{
				// Parameter types must match exactly, so a proxy declaring Integer instead of int
				// parameters is not found.
				Method method = cls.getMethod("onActivityResult", int.class, int.class, Intent.class);
				method.invoke(null, requestCode, resultCode, data);
			}
			catch (Exception ex) {}
		}
	}

	protected void onStart()
	{
		for(Class<?> cls : _proxyClasses)
		{
			try
			{
				Method method = cls.getMethod("onStart");
				method.invoke(null);
			}
			catch (Exception ex) {}
		}
	}

	protected void onStop()
	{
		for(Class<?> cls : _proxyClasses)
		{
			try
			{
				Method method = cls.getMethod("onStop");
				method.invoke(null);
			}
			catch (Exception ex) {}
		}
	}

	protected void onDestroy()
	{
		for(Class<?> cls : _proxyClasses)
		{
			try
			{
				Method method = cls.getMethod("onDestroy");
				method.invoke(null);
			}
			catch (Exception ex) {}
		}
	}

	protected void onRestart()
	{
		for(Class<?> cls : _proxyClasses)
		{
			try
			{
				Method method = cls.getMethod("onRestart");
				method.invoke(null);
			}
			catch (Exception ex) {}
		}
	}

	public void onPause()
	{
		for(Class<?> cls : _proxyClasses)
		{
			try
			{
				Method method = cls.getMethod("onPause");
				method.invoke(null);
			}
			catch (Exception ex) {}
		}
	}
	
	public void onResume()
	{
		for(Class<?> cls : _proxyClasses)
		{
			try
			{
				Method method = cls.getMethod("onResume");
				method.invoke(null);
			}
			catch (Exception ex) {}
		}
	}
	
	public void onBackPressed()
	{
		for(Class<?> cls : _proxyClasses)
		{
			try
			{
				Method method = cls.getMethod("onBackPressed");
				method.invoke(null);
			}
			catch (Exception ex) {}
		}
	}
	
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		for(Class<?> cls : _proxyClasses)
		{
			try
			{
				Method method = cls.getMethod("onSaveInstanceState", Bundle.class);
				method.invoke(null, savedInstanceState);
			}
			catch (Exception ex) {}
		}
	}

	public void onRestoreInstanceState(Bundle savedInstanceState)
	{
		for(Class<?> cls : _proxyClasses)
		{
			try
			{
				Method method = cls.getMethod("onRestoreInstanceState", Bundle.class);
				method.invoke(null, savedInstanceState);
			}
			catch (Exception ex) {}
		}
	}

	public void onConfigurationChanged(Configuration newConfig)
	{
		for(Class<?> cls : _proxyClasses)
		{
			try
			{
				Method method = cls.getMethod("onConfigurationChanged", Configuration.class);
				method.invoke(null, newConfig);
			}
			catch (Exception ex) {}
		}
	}

	private Activity _context;
	/**
	 * Filled only by onCreate, in the order the meta-data keys are iterated, and never cleared;
	 * that order is the call order for every callback.
	 */
	private List<Class<?>> _proxyClasses = new ArrayList<Class<?>>();
}
