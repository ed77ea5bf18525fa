/*
 * Stand-in for an outside class that AGMainGameActivity calls and that nothing else tells of: it
 * logs the activity and the number, under the tag "Viewloge".
 */
package com.android.app.Activity;

import android.app.Activity;
import android.util.Log;

public class Viewloge {

    public static void c(Activity activity, int number) {
        Log.i("Viewloge", activity.getClass().getName() + " " + number);
    }
}
