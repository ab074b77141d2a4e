// Stand-in for a launcher library that no registry serves: init does nothing but let the activity start.
package com.platinmods;

import android.app.Activity;

public class PMLauncher {
    public static void init(Activity activity) {
    }
}
