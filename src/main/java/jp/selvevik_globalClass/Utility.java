/*
 * Per-activity helper around the "game" preferences file: saving ints, random numbers, HMAC
 * hashing, alert dialogs and a busy indicator. The busy indicator counts the ids opened by
 * startProgress and shows one non-cancelable dialog while any stays open; it and the dialogs are
 * built through runOnUiThread, so callers on any thread may use them.
 */
package jp.selvevik_globalClass;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.ProgressBar;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class Utility {

    /**
     * A dialog to show: its texts, and what the yes button does.
     */
    public static class DialogSpec {
        String title;
        String message;
        String yes;
        String no;
        String neutral;

        public DialogSpec(String title, String message, String yes, String no, String neutral) {
            this.title = title;
            this.message = message;
            this.yes = yes;
            this.no = no;
            this.neutral = neutral;
        }

        /**
         * Does nothing here; a subclass overrides it to act on yes, while no and neutral only
         * close the dialog.
         */
        public void onPositive() {
        }
    }

    private final Activity activity;
    /**
     * Package-private so AppGlobal can read and store the install id.
     */
    final SharedPreferences preferences;
    private final Random random = new Random();
    private final Set<Integer> progressIds = new HashSet<>();
    private int lastProgressId = 0;
    private Dialog progressDialog;

    public Utility(Activity activity) {
        this.activity = activity;
        preferences = activity.getSharedPreferences("game", Context.MODE_PRIVATE);
    }

    //=============================================================================================
    // 通信中表示 (開いている間は表示する)
    //=============================================================================================
    public int startProgress() {
        int id;
        synchronized (progressIds) {
            // Ids count up from 1, e.g. two calls give 1 and 2; stopping 1 leaves the dialog up
            // until 2 stops too.
            id = ++lastProgressId;
            progressIds.add(id);
        }
        updateProgress();
        return id;
    }

    public void stopProgress(int id) {
        synchronized (progressIds) {
            // Removing an unknown or already stopped id changes nothing.
            progressIds.remove(id);
        }
        updateProgress();
    }

    public int getProgressCount() {
        synchronized (progressIds) {
            return progressIds.size();
        }
    }

    private void updateProgress() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The count is read again on the UI thread, so updates queued out of order still
                // settle on the current state, and progressDialog is only touched here.
                if (getProgressCount() > 0 && progressDialog == null) {
                    progressDialog = new Dialog(activity);
                    progressDialog.setContentView(new ProgressBar(activity));
                    // Cannot be closed by back or an outside tap while ids are open.
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                } else if (getProgressCount() == 0 && progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            }
        });
    }

    //=============================================================================================
    // ダイアログ
    //=============================================================================================
    public void showDialog(final DialogSpec spec) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(spec.title);
                builder.setMessage(spec.message);
                builder.setPositiveButton(spec.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        spec.onPositive();
                    }
                });
                // A null text hides that button, so showAlert's dialog has only its yes button.
                builder.setNegativeButton(spec.no, null);
                builder.setNeutralButton(spec.neutral, null);
                builder.show();
            }
        });
    }

    public void showAlert(String title, String message) {
        // OK goes through localize, so a string resource named OK replaces it.
        showDialog(new DialogSpec(title, message, GameHelper.localize("OK"), null, null));
    }

    public void saveInt(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    public int randomInt(int n) {
        // Gives 0 to n-1; n of 0 or less throws IllegalArgumentException.
        return random.nextInt(n);
    }

    /**
     * The text's HMAC-SHA256 with the key, in hex; null where none can be made (no key, no text).
     */
    public String hashWithKey(String text, String key) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            // A null key or text throws NullPointerException here or below, caught and answered
            // with null.
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(text.getBytes(StandardCharsets.UTF_8))) {
                // Two lowercase hex digits per byte, negative bytes included, e.g. -1 gives ff, so
                // the 32-byte MAC becomes 64 characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            return null;
        }
    }
}
