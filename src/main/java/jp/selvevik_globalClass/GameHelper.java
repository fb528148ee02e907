/*
 * Links the game to the shared settings and storage: purchase and grant callbacks log, and a
 * bought item leaves a flag in preferences. Request subclasses collect form values with put and
 * take the server URL from register; send then posts the values on a new thread and reports back
 * through onSuccess or onFailure on the main thread. The static context set by the constructor
 * lets localize work without an instance.
 */
package jp.selvevik_globalClass;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

public class GameHelper {

    /**
     * Static and overwritten by each new GameHelper; until one exists, localize returns its text
     * unchanged.
     */
    private static Context appContext;
    private final AppGlobal global;

    public GameHelper(AppGlobal global) {
        this.global = global;
        appContext = global.activity.getApplicationContext();
    }

    /**
     * The app's string resource of that name, or the text itself where there is none.
     */
    public static String localize(String text) {
        // getIdentifier gives 0 when no string resource has that name, e.g. localize("OK") returns
        // "OK" itself unless a string named OK exists.
        int id = appContext == null ? 0 : appContext.getResources().getIdentifier(text, "string", appContext.getPackageName());
        return id == 0 ? text : appContext.getString(id);
    }

    public static int parseInt(String text) {
        // Leading and trailing whitespace is ignored, e.g. " 12 " gives 12; other non-numbers
        // throw NumberFormatException.
        return Integer.parseInt(text.trim());
    }

    //=============================================================================================
    // アイテム付与 (ゲームは設定から読む)
    //=============================================================================================

    /**
     * kind: 0 bought, 1 restored
     */
    public void onItemPurchased(int itemNo, int kind) {
        DebugLog.log("game", "onItemPurchased itemNo:", itemNo, "kind:", kind);
        // Saved under purchased plus the number, e.g. item 1 sets purchased1 to 1, whatever the
        // kind.
        global.utility.saveInt("purchased" + itemNo, 1);
    }

    public void onItemGranted(String itemId, int pos) {
        DebugLog.log("game", "onItemGranted itemId:", itemId, "pos:", pos);
    }

    public void sendEvent(String name, String a, String b) {
        DebugLog.log("event", name, a, b);
    }

    public void register(Request request) {
        // Must run before send: without it serverUrl stays null, the URL starts with "null", and
        // the MalformedURLException ends in onFailure.
        request.serverUrl = global.settings.serverUrl;
    }

    //=============================================================================================
    // サーバー通信
    //=============================================================================================
    public abstract static class Request {

        public static class Response {
            public String body;

            public String getString(String separator, int index) {
                // Pattern.quote makes the separator literal, e.g. body "OK|5" with "|" and index 1
                // gives "5"; a missing index throws ArrayIndexOutOfBoundsException.
                return body.split(Pattern.quote(separator))[index];
            }

            public int getInt(String separator, int index) {
                return parseInt(getString(separator, index));
            }
        }

        public final Response response = new Response();
        private final String path;
        private final StringBuilder params = new StringBuilder();
        private String serverUrl;

        public Request(String path) {
            this.path = path;
        }

        public Request put(String key, Object value) {
            // Builds a form body, e.g. put("a", 1).put("b", "x y") gives a=1&b=x+y; a null value
            // is sent as null.
            if (params.length() > 0) {
                params.append('&');
            }
            params.append(URLEncoder.encode(key, StandardCharsets.UTF_8)).append('=')
                    .append(URLEncoder.encode(String.valueOf(value), StandardCharsets.UTF_8));
            return this;
        }

        /**
         * Posts the values to the server off the UI thread, then calls onSuccess or onFailure on the UI thread.
         */
        public void send() {
            // Bound to the main looper, so the callbacks run on the UI thread whatever thread
            // called send.
            final Handler handler = new Handler(Looper.getMainLooper());
            new Thread(new Runnable() {
                @Override
                public void run() {
                    boolean ok = false;
                    try {
                        // Plain concatenation, so serverUrl needs its trailing slash, as the
                        // default has.
                        HttpURLConnection connection = (HttpURLConnection) new URL(serverUrl + path).openConnection();
                        connection.setConnectTimeout(10000);
                        connection.setReadTimeout(10000);
                        // Turning output on makes HttpURLConnection send a POST.
                        connection.setDoOutput(true);
                        try (OutputStream out = connection.getOutputStream()) {
                            out.write(params.toString().getBytes(StandardCharsets.UTF_8));
                        }
                        // Only 200 counts: other codes leave response.body unread and lead to
                        // onFailure, as does any IOException such as a refused connection.
                        if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                            try (InputStream in = connection.getInputStream()) {
                                response.body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                            }
                            ok = true;
                        }
                    } catch (IOException e) {
                        DebugLog.log("request", path, e);
                    }
                    final boolean success = ok;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (success) {
                                onSuccess();
                            } else {
                                onFailure();
                            }
                        }
                    });
                }
            }).start();
        }

        public abstract void onSuccess();

        public abstract void onFailure();
    }
}
