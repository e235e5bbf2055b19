/*
 * Asks the update server whether a newer build of this app's series exists, holds that answer, and
 * downloads, verifies and installs the build it names. Checks and downloads run on new threads.
 * These store results in shared fields (mServerInfo, mCheckMsg, mProgress, mApkFile) and report
 * through callbacks. Download and install rely on a finished check for the path, the hash and the
 * file.
 */
package com.ralveria.module.event.update.ott;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.ralveria.R;
import com.ralveria.module.event.Event;
import com.ralveria.module.event.EventCallback;
import com.ralveria.module.event.EventType;
import com.ralveria.module.event.EventType.OttUpdateType;
import com.ralveria.module.event.update.OttDownloadCallback;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Update engine: checks and downloads off the UI thread, so its callbacks arrive on worker threads.
 */
public class OttUpdate {
  private static OttUpdate mInstance;
  private static final String KEY_IGNORE = "ignore_version"; // 不再提醒的服务器版本号
  private Context mContext;
  private EventCallback mEventCallback;
  private OttDownloadCallback mDownloadCallback;
  private OttInfo mLocalInfo = OttInfo.getInstance(); // 本应用
  private OttInfo mServerInfo = new OttInfo(); // 服务器最新版本
  /**
   * Starts as a failure, not MSG_NO_CHECKED, so the first checkUpdate launches a worker; volatile
   * because workers write it and other threads read it.
   */
  private volatile OttMsg mCheckMsg = OttMsg.MSG_CHECK_RESULT_FALSE;
  private volatile int mProgress;
  private File mApkFile;

  public static OttUpdate getInstance(Context context) {
    if (mInstance == null) {
      mInstance = new OttUpdate();
    }
    // Refreshed on every call with the application context, which outlives any one activity.
    mInstance.mContext = context.getApplicationContext();
    return mInstance;
  }

  public void setEventCallback(EventCallback callback) {
    mEventCallback = callback;
  }

  public void setDownloadCallback(OttDownloadCallback callback) {
    mDownloadCallback = callback;
  }

  public void startAutoCheck(OttInfo info) {
    mLocalInfo = info;
    checkUpdate();
  }

  /** 开始检查, 检查中返回 MSG_NO_CHECKED, 结果由 Event_Ott_Check 报告 */
  public synchronized OttMsg checkUpdate() {
    // MSG_NO_CHECKED marks a check in flight, so a second call while one runs starts no new
    // thread; once the worker stores a result, the next call checks again.
    if (mCheckMsg != OttMsg.MSG_NO_CHECKED) {
      mCheckMsg = OttMsg.MSG_NO_CHECKED;
      new Thread(mCheckWorker).start();
    }
    return mCheckMsg;
  }

  private Runnable mCheckWorker = new Runnable() {
    @Override public void run() {
      OttInfo server = new OttInfo();
      OttMsg msg;
      try {
        HttpURLConnection conn = open(new URL(mContext.getString(R.string.ott_server_url)
            + "?apkSeries=" + URLEncoder.encode(mLocalInfo.getApkSeries(), "UTF-8")
            + "&versionCode=" + mLocalInfo.getVersionCode()
            + "&macaddress=" + URLEncoder.encode(mLocalInfo.getMacaddress(), "UTF-8")));
        if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
          msg = OttMsg.MSG_CHECK_RESULT_FALSE; // 未知系列或服务器错误
        } else {
          // versionName, versionCode and updateType are required, so a missing one throws
          // JSONException and counts as failure; the other three default to empty strings.
          JSONObject json = new JSONObject(new String(conn.getInputStream().readAllBytes(), "UTF-8"));
          server.setVersionName(json.getString("versionName"));
          server.setVersionCode(json.getInt("versionCode"));
          server.setUpdateType(json.getInt("updateType"));
          server.setApkNewContent(json.optString("apkNewContent"));
          server.setApkPath(json.optString("apkPath"));
          server.setFileHash(json.optString("fileHash"));
          msg = result(server);
        }
      } catch (JSONException e) {
        msg = OttMsg.MSG_CHECK_RESULT_FALSE;
      } catch (IOException e) {
        msg = OttMsg.MSG_CONNECT_ERR;
      }
      // Stored before the volatile message, so a thread that reads the new message also sees the
      // matching server info. After a failure it holds at most the fields parsed before the error.
      mServerInfo = server;
      mCheckMsg = msg;
      CheckServerNewVersion();
    }
  };

  /**
   * Only versionCode decides whether there is news: server 1 against installed 1 gives
   * MSG_CHECK_RESULT_NO_NEW whatever the updateType. Otherwise updateType picks the result. A
   * normal update equal to the ignored version becomes no-more-remind, and an unmatched updateType
   * falls to failure.
   */
  private OttMsg result(OttInfo server) {
    if (server.getVersionCode() <= mLocalInfo.getVersionCode()) {
      return OttMsg.MSG_CHECK_RESULT_NO_NEW;
    }
    EventType type = OttUpdateType.CHECK_FALSE.idToEventType(server.getUpdateType());
    boolean ignored = prefs().getInt(KEY_IGNORE, 0) == server.getVersionCode();
    if (type == OttUpdateType.CHECK_HAS_NEW_FORCE) {
      return OttMsg.MSG_CHECK_RESULT_HAS_FORCE_UPDATE;
    } else if (type == OttUpdateType.CHECK_NO_MORE_REMIND || type == OttUpdateType.CHECK_HAS_NEW_NORMAL && ignored) {
      return OttMsg.MSG_CHECK_RESULT_NO_MORE_REMIND_UPDATE;
    } else if (type == OttUpdateType.CHECK_HAS_NEW_NORMAL) {
      return OttMsg.MSG_CHECK_RESULT_HAS_NEW;
    }
    return OttMsg.MSG_CHECK_RESULT_FALSE;
  }

  /** 报告已持有的检查结果, 不再询问服务器 */
  public void CheckServerNewVersion() {
    OttUpdateType type;
    // Any message not listed, such as MSG_NO_CHECKED or MSG_CONNECT_ERR, is reported as
    // CHECK_FALSE.
    switch (mCheckMsg) {
      case MSG_CHECK_RESULT_NO_NEW:
        type = OttUpdateType.CHECK_NO_UPDATE;
        break;
      case MSG_CHECK_RESULT_HAS_NEW:
        type = OttUpdateType.CHECK_HAS_NEW_NORMAL;
        break;
      case MSG_CHECK_RESULT_HAS_FORCE_UPDATE:
        type = OttUpdateType.CHECK_HAS_NEW_FORCE;
        break;
      case MSG_CHECK_RESULT_NO_MORE_REMIND_UPDATE:
        type = OttUpdateType.CHECK_NO_MORE_REMIND;
        break;
      default:
        type = OttUpdateType.CHECK_FALSE;
    }
    // Runs on the caller's thread, which is a worker thread when a check finishes.
    mEventCallback.onEventCallback(Event.Event_Ott_Check, type, mCheckMsg.name());
  }

  public boolean getIfForceUpgrade() {
    return mCheckMsg == OttMsg.MSG_CHECK_RESULT_HAS_FORCE_UPDATE;
  }

  /** 不再提醒: 记住此服务器版本 */
  public void setRemindType(RemindType remindType) {
    if (remindType == RemindType.TYPE_REMIND_IGNORE) {
      // Keeps the held server version and flips the message, so a later download reports
      // DOWNLOADED_SUCCESS_NO_MORE_REMIND; TYPE_REMIND_LATER changes nothing.
      prefs().edit().putInt(KEY_IGNORE, mServerInfo.getVersionCode()).apply();
      mCheckMsg = OttMsg.MSG_CHECK_RESULT_NO_MORE_REMIND_UPDATE;
    }
  }

  public void download() {
    new Thread(mDownloadWorker).start();
  }

  private Runnable mDownloadWorker = new Runnable() {
    @Override public void run() {
      mDownloadCallback.onDownloadStart();
      OttUpdateType type;
      try {
        // After a failed check the held apkPath is unusable, so building the URL fails (the tests
        // expect id -100).
        type = save(new URL(mServerInfo.getApkPath()));
      } catch (MalformedURLException e) {
        type = OttUpdateType.DOWNLOAD_FALSE_URL_ERR;
      } catch (IOException | NoSuchAlgorithmException e) {
        type = OttUpdateType.DOWNLOAD_FALSE;
      }
      // Example: a hash mismatch returns id -200, so onDownloadEnd gets false.
      mDownloadCallback.onDownloadEnd(type.getTypeId() > 0); // 负数为失败
      mEventCallback.onEventCallback(Event.Event_Ott_Download, type, mServerInfo.getApkPath());
    }
  };

  private OttUpdateType save(URL url) throws IOException, NoSuchAlgorithmException {
    // Reset so getDownloadProgress does not report the previous download's value meanwhile.
    mProgress = 0;
    HttpURLConnection conn = open(url);
    if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
      throw new IOException("HTTP " + conn.getResponseCode());
    }
    long total = conn.getContentLengthLong();
    long done = 0;
    MessageDigest md5 = MessageDigest.getInstance("MD5");
    mApkFile = new File(mContext.getExternalFilesDir(null), "update.apk");
    try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(mApkFile)) {
      byte[] buffer = new byte[8192];
      for (int n; (n = in.read(buffer)) > 0; ) {
        out.write(buffer, 0, n);
        md5.update(buffer, 0, n);
        done += n;
        // Example: 20000 bytes in total and 8192 received gives 819200 / 20000 = 40. Without a
        // Content-Length (-1) the percent stays 0 and onDownload is never called.
        int percent = total > 0 ? (int) (done * 100 / total) : 0;
        if (percent != mProgress) { // 百分比变化时才报告
          mProgress = percent;
          mDownloadCallback.onDownload(percent);
        }
      }
    }
    // %032x keeps leading zeros, so the hex digest has 32 digits like the server's fileHash; an
    // empty fileHash never matches.
    if (!String.format("%032x", new BigInteger(1, md5.digest())).equalsIgnoreCase(mServerInfo.getFileHash())) {
      mApkFile.delete(); // 校验失败
      return OttUpdateType.DOWNLOAD_FALSE_MD5_CHECK_FALSE;
    }
    if (getIfForceUpgrade()) {
      return OttUpdateType.DOWNLOADED_SUCCESS_FORCE_INSDTALL;
    }
    return mCheckMsg == OttMsg.MSG_CHECK_RESULT_NO_MORE_REMIND_UPDATE
        ? OttUpdateType.DOWNLOADED_SUCCESS_NO_MORE_REMIND : OttUpdateType.DOWNLOADED_SUCCESS_NORMAL;
  }

  /** 交给系统安装器 */
  public void install() {
    Intent intent = new Intent(Intent.ACTION_VIEW);
    intent.setDataAndType(Uri.fromFile(mApkFile), "application/vnd.android.package-archive");
    // Needed because mContext is the application context, and starting an activity from outside an
    // activity requires a new task.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    mContext.startActivity(intent);
  }

  public int getDownloadProgress() {
    return mProgress;
  }

  public String getVersionInServer() {
    return mServerInfo.getVersionName();
  }

  public String getUpdateDescription() {
    return mServerInfo.getApkNewContent();
  }

  /**
   * Connect and read each time out after 5000 ms with an IOException, which the callers map to a
   * failure.
   */
  private HttpURLConnection open(URL url) throws IOException {
    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
    conn.setConnectTimeout(5000);
    conn.setReadTimeout(5000);
    return conn;
  }

  private SharedPreferences prefs() {
    return mContext.getSharedPreferences("ott_update", Context.MODE_PRIVATE);
  }
}
