/*
 * Builds the shared helpers for one activity, sets the static language flag from the device
 * locale, reads the app's label into settings and gives this install an id kept in the "game"
 * preferences. Utility must exist before the id is read, since the id lives in its preferences.
 */
package jp.selvevik_globalClass;

import android.app.Activity;

import java.util.Locale;
import java.util.UUID;

/**
 * What the game's parts share: its activity, helpers, settings and this install's id.
 */
public class AppGlobal {

    public static class Settings {
        //空のときはサーバー認証をしない
        public String serverKey = "";
        public String appName;
        public String serverUrl = "http://127.0.0.1:8765/";
    }

    //日本語/英語のメッセージ切替
    public static boolean isJapanese;

    public Activity activity;
    public Utility utility;
    public TaskQueue taskQueue;
    public GameHelper gameHelper;
    public Settings settings = new Settings();
    public String uuid;
    public String packageName;

    public AppGlobal(Activity activity) {
        this.activity = activity;
        isJapanese = Locale.getDefault().getLanguage().equals(Locale.JAPANESE.getLanguage());
        utility = new Utility(activity);
        taskQueue = new TaskQueue();
        gameHelper = new GameHelper(this);
        packageName = activity.getPackageName();
        settings.appName = activity.getApplicationInfo().loadLabel(activity.getPackageManager()).toString();

        // Drawn once and stored, so later constructions reuse the same id instead of drawing a new
        // one.
        uuid = utility.preferences.getString("uuid", null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            utility.preferences.edit().putString("uuid", uuid).apply();
        }
    }
}
