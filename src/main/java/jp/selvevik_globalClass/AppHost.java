/*
 * Holds the Context that MainActivity passes to StringTable for loading resources.
 */
package jp.selvevik_globalClass;

import android.content.Context;

/**
 * The context that the game's tables read their resources through.
 */
public class AppHost {
    public Context context;

    public AppHost(Context context) {
        this.context = context;
    }
}
