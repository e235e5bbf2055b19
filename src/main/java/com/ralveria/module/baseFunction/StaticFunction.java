/*
 * Holds process-wide static references that other code reads back: the application context, the
 * current activity, a lazily created main-looper Handler and a lazily created shared DialogHelper.
 * Setting the activity also retargets that DialogHelper, so dialogs follow whichever activity was
 * set last.
 */
package com.ralveria.module.baseFunction;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.ralveria.widget.dialog.DialogHelper;

/**
 * App-wide context, current activity, UI handler and dialog helper.
 */
public class StaticFunction {
  private static Context mContext;
  private static Activity mActivity;
  private static Handler mHandler;
  private static DialogHelper mDialogHelper;

  public static Context getContext() {
    return mContext;
  }

  public static void setContext(Context context) {
    mContext = context;
  }

  public static Activity getActivity() {
    return mActivity;
  }

  /** The dialogs are shown on the current activity. */
  public static void setActivity(Activity activity) {
    mActivity = activity;
    getDialogHelper().setContext(activity);
  }

  public static Handler getHandler() {
    if (mHandler == null) {
      // Bound to the main looper so worker threads can post UI work through it.
      mHandler = new Handler(Looper.getMainLooper()); // 主UI线程
    }
    return mHandler;
  }

  public static DialogHelper getDialogHelper() {
    if (mDialogHelper == null) {
      mDialogHelper = new DialogHelper();
    }
    return mDialogHelper;
  }
}
