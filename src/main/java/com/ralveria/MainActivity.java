/*
 * Records the application context and this activity for the shared helpers. Then it copies the
 * installed package's version code, version name and package name into the shared OttInfo and
 * starts the automatic update check with it.
 */
package com.ralveria;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.ralveria.module.baseFunction.StaticFunction;
import com.ralveria.module.event.EventManager;
import com.ralveria.module.event.update.ott.OttInfo;

/**
 * Launcher: fills this app's OttInfo and starts the update check.
 */
public class MainActivity extends Activity {
  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // These must be set before the update check, whose dialogs are built on the activity set here.
    StaticFunction.setContext(getApplicationContext());
    StaticFunction.setActivity(this);
    OttInfo info = OttInfo.getInstance();
    try {
      PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
      info.setVersionCode(packageInfo.versionCode);
      info.setVersionName(packageInfo.versionName);
    } catch (PackageManager.NameNotFoundException e) {
      throw new IllegalStateException(e);
    }
    info.setApkSeries(getPackageName());
    new EventManager().getAppUpdate().startAutoCheck(info);
  }
}
