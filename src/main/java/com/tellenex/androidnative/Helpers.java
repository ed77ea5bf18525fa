/*
 * Resolves resource ids by name at runtime through Resources.getIdentifier in this app's package,
 * with one shortcut per resource type. getIdentifier returns 0 when nothing matches, so callers
 * must check for 0 before using an id.
 */
package com.tellenex.androidnative;

import android.content.Context;

public class Helpers
{ 
	/**
	 * No instances; every member is static.
	 */
	private Helpers() {}
	
    public static int getResource(Context ctx, String className, String resourceName)
    { 
        // className is passed as the resource type, so ("string", "app_name") yields the id of
        // @string/app_name.
        return ctx.getResources().getIdentifier(resourceName, className, ctx.getPackageName()); 
    }

    public static int getStringResource(Context ctx, String resourceName)
    { 
    	return getResource(ctx, "string", resourceName); 
    }

    public static int getLayoutResource(Context ctx, String resourceName)
    { 
    	return getResource(ctx, "layout", resourceName); 
    }

    public static int getIdResource(Context ctx, String resourceName)
    { 
    	return getResource(ctx, "id", resourceName); 
    }

    public static int getDrawableResource(Context ctx, String resourceName)
    { 
    	return getResource(ctx, "drawable", resourceName); 
    }

    public static int getRawResource(Context ctx, String resourceName)
    { 
    	return getResource(ctx, "raw", resourceName); 
    }

}
