/*
 * Alternates running queued main-looper tasks with short sleeps, so that results posted by the
 * update workers reach the UI. It stops once an installer intent is started, the activity finishes
 * or about ten seconds of sleeping pass.
 */
package com.ralveria;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * Not a test: runs the app in its host against the update server on this machine, prints its
 * dialogs and log, and presses -Dkey (ok, cancel or back) on the update dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRun {
  @Test public void run() throws Exception {
    ShadowLog.stream = System.out;
    // Any key other than ok or back presses the negative button.
    String key = System.getProperty("key", "ok");
    // setup runs onCreate, which starts the update check at once.
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    Dialog shown = null;
    String printed = "";
    Intent installer = null;
    for (int i = 0; i < 500 && installer == null && !activity.isFinishing(); i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(20);
      Dialog dialog = ShadowDialog.getLatestDialog();
      if (dialog instanceof ProgressDialog && dialog.isShowing()) {
        String text = "[dialog] " + shadowOf(dialog).getTitle() + " " + ((ProgressDialog) dialog).getProgress() + "%";
        // Prints a progress line only when the title or percent changed since the last print.
        System.out.print(text.equals(printed) ? "" : text + "\n");
        printed = text;
      } else if (dialog instanceof AlertDialog && dialog != shown && dialog.isShowing()) {
        AlertDialog alert = (AlertDialog) (shown = dialog);
        System.out.println("[dialog] " + shadowOf(alert).getTitle() + " / " + shadowOf(alert).getMessage()
            + " [" + alert.getButton(AlertDialog.BUTTON_POSITIVE).getText() + "] ["
            + alert.getButton(AlertDialog.BUTTON_NEGATIVE).getText() + "], pressing " + key);
        if (key.equals("back")) {
          // Cancels the dialog, which reaches the listener's backDismiss.
          alert.onBackPressed();
        } else {
          alert.getButton(key.equals("ok") ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
        }
      }
      // Robolectric hands each started intent out once, so a non-null value ends the loop.
      installer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }
    System.out.println(installer != null ? "[installer] " + installer
        : activity.isFinishing() ? "[activity finished]" : "[no installer started]");
  }
}
