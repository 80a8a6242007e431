/*
 * Stand-in for the cocos2d-x engine's sound helper (the engine is not rebuilt here): it keeps the
 * context that the engine's sound players would use.
 */
package org.CocosDenshion.lib;

import android.content.Context;

public class CocosDenshionHelper {

    private static Context sContext = null;

    public static void init(Context context) {
        sContext = context;
    }
}
