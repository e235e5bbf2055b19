/*
 * Exercises the update flow end to end under Robolectric against OttServer serving a temporary
 * folder. Each case publishes a version, starts MainActivity and reads the outcome from the app's
 * log lines and dialogs. Because results arrive from worker threads, each wait idles the main
 * looper between short sleeps.
 */
package com.ralveria;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import com.ralveria.module.event.Event;
import com.ralveria.module.event.EventManager;
import com.ralveria.module.event.EventType.NetType;
import com.ralveria.module.event.EventType.OttUpdateType;
import com.ralveria.module.event.update.AppUpdate;
import com.ralveria.module.event.update.ott.OttInfo;
import com.ralveria.module.event.update.ott.OttMsg;
import com.ralveria.stubs.OttServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
  /**
   * Serves as the server's folder and is cleared after each test.
   */
  @Rule public TemporaryFolder folder = new TemporaryFolder();
  private HttpServer server;
  private MainActivity activity;
  /**
   * Index of the first log line not yet examined; kept across waits within one test.
   */
  private int seenLogs;

  @Before public void setUp() throws Exception {
    server = OttServer.start(folder.getRoot(), 8090);
  }

  @After public void tearDown() {
    server.stop(0);
  }

  /** Publishes a version of this app's series (the manifest's versionCode is 1). */
  private void publish(int versionCode, int updateType) throws Exception {
    // The server derives fileHash from the apk at check time, so rewriting the apk afterwards
    // makes the download fail its hash check. The apk's text names the version, so the installed
    // file can be checked.
    Files.writeString(folder.getRoot().toPath().resolve("com.ralveria.properties"), "versionName=1." + versionCode
        + "\nversionCode=" + versionCode + "\nupdateType=" + updateType + "\napkNewContent=notes");
    Files.writeString(apk().toPath(), "apk " + versionCode);
  }

  private File apk() {
    return new File(folder.getRoot(), "com.ralveria.apk");
  }

  private void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  private void waitFor(BooleanSupplier condition) throws InterruptedException {
    // At most 500 rounds of 20 ms, then fails if the condition is still false.
    for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
      idle();
      Thread.sleep(20);
    }
    assertTrue(condition.getAsBoolean());
  }

  /** Waits for the app's next log line that starts with prefix and returns the rest. */
  private String waitLog(String prefix) throws InterruptedException {
    String[] found = new String[1];
    waitFor(() -> {
      List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
      // Stops at the first match and leaves seenLogs just past it, so earlier unmatched lines are
      // skipped for good and the next waitLog finds only a later line.
      for (; found[0] == null && seenLogs < logs.size(); seenLogs++) {
        if (logs.get(seenLogs).msg.startsWith(prefix)) {
          found[0] = logs.get(seenLogs).msg.substring(prefix.length());
        }
      }
      return found[0] != null;
    });
    return found[0];
  }

  /** Starts the app and returns its check result. */
  private String start() throws InterruptedException {
    // Each call builds a fresh activity whose onCreate starts a new check.
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    return waitLog("performOttCheck type=");
  }

  private boolean dialogShowing() {
    Dialog dialog = ShadowDialog.getLatestDialog();
    return dialog != null && dialog.isShowing();
  }

  private AlertDialog waitUpdateDialog(String title, String cancelText) throws InterruptedException {
    waitFor(this::dialogShowing);
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    assertEquals(title, shadowOf(dialog).getTitle());
    assertEquals("notes", shadowOf(dialog).getMessage());
    assertEquals("立即升级", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
    assertEquals(cancelText, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
    return dialog;
  }

  private void press(AlertDialog dialog, int button) {
    dialog.getButton(button).performClick();
    idle();
  }

  private void back(AlertDialog dialog) {
    dialog.onBackPressed();
    idle();
  }

  /** Downloads through a new AppUpdate, as EventManager builds it, and returns the result's id. */
  private String download() throws InterruptedException {
    new EventManager().getAppUpdate().downlaod();
    return waitLog("performOttUpdate type=");
  }

  private Intent installer() {
    return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
  }

  /**
   * versionCode 1 equals the installed 1, so there is no update despite updateType 5. Then type 7
   * reports no-more-remind without a dialog, type 5 shows a normal dialog titled with the
   * versionName, and type 6 shows a forced one with the quit text on its negative button.
   */
  @Test public void checkShowsDialogByUpdateType() throws Exception {
    publish(1, 5);
    assertEquals("CHECK_NO_UPDATE", start());
    publish(2, 7);
    assertEquals("CHECK_NO_MORE_REMIND", start());
    assertFalse(dialogShowing());
    publish(2, 5);
    assertEquals("CHECK_HAS_NEW_NORMAL", start());
    waitUpdateDialog("1.2", "不再提醒");
    publish(3, 6);
    assertEquals("CHECK_HAS_NEW_FORCE", start());
    waitUpdateDialog("1.3", "退出游戏");
  }

  /**
   * Nothing published draws a 404, updateType 9 maps to no type, and a stopped server gives a
   * connect error; all three report CHECK_FALSE and leave the activity running.
   */
  @Test public void checkFailuresShowNoDialog() throws Exception {
    assertEquals("CHECK_FALSE", start()); // unknown series
    publish(2, 9);
    assertEquals("CHECK_FALSE", start()); // unknown updateType
    server.stop(0);
    assertEquals("CHECK_FALSE", start()); // unreachable
    assertFalse(dialogShowing());
    assertFalse(activity.isFinishing());
  }

  /**
   * On a normal update, back means remind later, so the next start shows the dialog again. The
   * negative button stores version 2 as ignored, and that covers only version 2, so version 3
   * prompts again. On a forced update, both back and the negative button finish the activity.
   */
  @Test public void updateDialogKeys() throws Exception {
    publish(2, 5);
    start();
    back(waitUpdateDialog("1.2", "不再提醒")); // remind later
    assertFalse(dialogShowing());
    assertFalse(activity.isFinishing());
    assertEquals("CHECK_HAS_NEW_NORMAL", start());
    press(waitUpdateDialog("1.2", "不再提醒"), AlertDialog.BUTTON_NEGATIVE);
    assertFalse(activity.isFinishing());
    assertEquals("CHECK_NO_MORE_REMIND", start());
    publish(3, 5);
    assertEquals("CHECK_HAS_NEW_NORMAL", start());

    publish(3, 6);
    start();
    back(waitUpdateDialog("1.3", "退出游戏"));
    assertTrue(activity.isFinishing());
    start();
    press(waitUpdateDialog("1.3", "退出游戏"), AlertDialog.BUTTON_NEGATIVE);
    assertTrue(activity.isFinishing());
  }

  /**
   * The positive button shows the progress dialog, downloads with id 1 and starts the installer on
   * the downloaded bytes. A forced check downloads with id 2 and installs; a no-more-remind check
   * downloads with id 3 and starts no installer.
   */
  @Test public void okDownloadsAndInstalls() throws Exception {
    publish(2, 5);
    start();
    press(waitUpdateDialog("1.2", "不再提醒"), AlertDialog.BUTTON_POSITIVE);
    waitFor(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog);
    ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
    assertEquals("升级提示", shadowOf(progress).getTitle());
    assertEquals("1", waitLog("performOttUpdate type="));
    waitLog("install");
    waitFor(() -> progress.getProgress() == 100);
    assertEquals(100, new EventManager().getAppUpdate().getProgress());
    Intent intent = installer();
    assertEquals(Intent.ACTION_VIEW, intent.getAction());
    assertEquals("application/vnd.android.package-archive", intent.getType());
    assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.getFlags());
    assertEquals("apk 2", Files.readString(new File(intent.getData().getPath()).toPath()));

    publish(3, 6); // forced
    start();
    assertEquals("2", download());
    waitLog("install");
    assertEquals("apk 3", Files.readString(new File(installer().getData().getPath()).toPath()));

    publish(3, 7); // no more remind: downloaded, not installed
    start();
    assertEquals("3", download());
    assertNull(installer());
  }

  /**
   * A rewritten apk fails the hash (-200) and its file is deleted, a deleted apk draws a 404 (-1),
   * and a failed check leaves no usable path (-100); none of them starts an installer.
   */
  @Test public void downloadFailuresInstallNothing() throws Exception {
    publish(2, 5);
    start();
    Files.writeString(apk().toPath(), "changed");
    assertEquals("-200", download());
    assertFalse(new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "update.apk").exists());
    apk().delete();
    assertEquals("-1", download());
    server.stop(0);
    start();
    assertEquals("-100", download()); // a failed check holds no apkPath
    waitFor(() -> !dialogShowing());
    assertNull(installer());
  }

  /**
   * Two reTry calls in a row schedule one download: after 1499 ms the next main-looper task is 1
   * ms away, and running it shows the download dialog once.
   */
  @Test public void reTryDownloadsOnceAfterDelay() throws Exception {
    publish(2, 5);
    start();
    AppUpdate update = new EventManager().getAppUpdate();
    update.reTry();
    update.reTry();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1499));
    assertEquals(SystemClock.uptimeMillis() + 1, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
    waitLog("install");
    assertEquals(1, ShadowLog.getLogs().stream().filter(log -> log.msg.startsWith("showDowloadDialog")).count());
  }

  /**
   * After a check held the normal answer for version 2, startCheck reports that answer and shows
   * its dialog again, though the server now offers a forced version 3.
   */
  @Test public void startCheckReportsHeldAnswer() throws Exception {
    publish(2, 5);
    start();
    back(waitUpdateDialog("1.2", "不再提醒"));
    publish(3, 6);
    new EventManager().getAppUpdate().startCheck(OttInfo.getInstance());
    assertEquals("CHECK_HAS_NEW_NORMAL", waitLog("performOttCheck type="));
    waitUpdateDialog("1.2", "不再提醒");
  }

  /**
   * The lookups are called on an unrelated constant and still return the constant with the given
   * id, or null for an unknown id.
   */
  @Test public void idLookups() {
    assertEquals(Event.Event_Ott_Download, Event.Event_Net.idToEvent(1));
    assertNull(Event.Event_Net.idToEvent(9));
    assertEquals(NetType.NetType_Off_Line, NetType.NetType_On_Line.idToEventType(1));
    assertNull(NetType.NetType_On_Line.idToEventType(5));
    assertEquals(OttUpdateType.DOWNLOAD_FALSE_MD5_CHECK_FALSE, OttUpdateType.CHECK_FALSE.idToEventType(-200));
    assertNull(OttUpdateType.CHECK_FALSE.idToEventType(0));
    assertEquals(OttMsg.MSG_CHECK_RESULT_HAS_NEW, OttMsg.MSG_CONNECT_ERR.getOttMsg(0x66));
    assertNull(OttMsg.MSG_CONNECT_ERR.getOttMsg(0));
  }
}
