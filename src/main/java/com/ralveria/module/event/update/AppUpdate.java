/*
 * Connects OttUpdate to the UI. It receives check and download events, turns check results into an
 * upgrade prompt and download progress into a progress dialog, and installs after a successful
 * download. Dialog work is posted to the StaticFunction handler. Button handlers finish the
 * activity when the upgrade is forced and otherwise store a remind choice. StaticFunction must
 * already hold a context when this is built, because OttUpdate.getInstance receives it.
 */
package com.ralveria.module.event.update;

import android.content.Context;

import com.ralveria.module.baseFunction.StaticFunction;
import com.ralveria.module.event.Event;
import com.ralveria.module.event.EventCallback;
import com.ralveria.module.event.EventType;
import com.ralveria.module.event.update.ott.OttInfo;
import com.ralveria.module.event.update.ott.OttUpdate;
import com.ralveria.module.event.update.ott.RemindType;
import com.ralveria.module.utils.LogHelper;
import com.ralveria.widget.dialog.callback.DialogKeyListener;

public class AppUpdate {
  private String TAG = "xlh*AppUpdate";
  private OttUpdate mOttUpdate;

  public AppUpdate(Context context) {
    mOttUpdate = OttUpdate.getInstance(context);
    // Field initializers run before this constructor body, so the callbacks registered here are
    // already non-null.
    mOttUpdate.setEventCallback(mEventCallback);
    mOttUpdate.setDownloadCallback(mDownloadCallback);
  }

  /**
   * Handles the upgrade prompt. When the upgrade is forced, back or the left button exits the app;
   * otherwise back stores remind-later and the left button stores ignore. The confirm button
   * starts the download.
   */
  private DialogKeyListener mUpdateKeyListener = new DialogKeyListener() {
    @Override public void backDismiss() {
      if (mOttUpdate.getIfForceUpgrade()) { // 强制升级 - 退出应用
        StaticFunction.getActivity().finish();
      } else {
        setRemindType(RemindType.TYPE_REMIND_LATER); // 稍后提醒
      }
    }

    @Override public void operation() {
      // Queues the download on the handler instead of running it inside the key callback.
      StaticFunction.getHandler().post(mRetryWorker);
    } // 立即升级,下载处理

    @Override public void cancle() {
      LogHelper.debugLog(TAG, "cancle force=" + mOttUpdate.getIfForceUpgrade());
      if (mOttUpdate.getIfForceUpgrade()) { // 强制升级, 退出应用
        StaticFunction.getActivity().finish();
      } else {
        setRemindType(RemindType.TYPE_REMIND_IGNORE); // 不再提醒
      }
    }
  };
  /**
   * Follows the same exit-or-remind rules as the prompt, but confirm does nothing while a download
   * is running.
   */
  private DialogKeyListener mDownloadKeyListener = new DialogKeyListener() {
    @Override public void backDismiss() {
      if (mOttUpdate.getIfForceUpgrade()) { // 强制升级 - 退出应用
        StaticFunction.getActivity().finish();
      } else {
        setRemindType(RemindType.TYPE_REMIND_LATER); // 稍后提醒
      }
    }

    @Override public void operation() {
    } // 下载中, 不做处理

    @Override public void cancle() {
      LogHelper.debugLog(TAG, "cancle force=" + mOttUpdate.getIfForceUpgrade());
      if (mOttUpdate.getIfForceUpgrade()) { // 强制升级, 退出应用
        StaticFunction.getActivity().finish();
      } else {
        setRemindType(RemindType.TYPE_REMIND_IGNORE); // 不再提醒
      }
    }
  };

  /**
   * Shared by the confirm button and reTry, so removeCallbacks in reTry also cancels a download
   * that confirm queued but that has not yet run.
   */
  private Runnable mRetryWorker = new Runnable() {
    @Override public void run() {
      downlaod(); // 重试, 下载;
    }
  };
  private Runnable mCheckWorker = new Runnable() {
    @Override public void run() {
      check();
    }
  };
  private Runnable mProgressWorker = new Runnable() {
    @Override public void run() {
      progress();
    }
  };
  private EventCallback mEventCallback = new EventCallback() {
    @Override public void onEventCallback(Event event, EventType eventType, String message) {
      LogHelper.debugLog(TAG, "mEventCallback event=" + event.getEventId() + "/eventType=" + eventType.getTypeId());
      if (event == Event.Event_Ott_Download) { // 更新的下载, 安装, 或者对话, 由本类负责
        // The cast requires update events to carry an OttUpdateType; any other EventType here
        // would throw ClassCastException.
        performOttUpdate((EventType.OttUpdateType)eventType);
      } else if (event == Event.Event_Ott_Check) { // 检查结果
        performOttCheck((EventType.OttUpdateType)eventType);
      }
    }
  };
  private OttDownloadCallback mDownloadCallback = new OttDownloadCallback() {
    @Override public void onDownloadStart() {
      showDownloadDialog(); // 下载开始了, 开始显示对话 - 下载中
    }

    @Override public void onDownload(final int progressValue) {
      // Each progress value is posted on its own; because the parameter is final, the Runnable can
      // capture it.
      StaticFunction.getHandler().post(new Runnable() {
        @Override public void run() {
          StaticFunction.getDialogHelper().setProgress(progressValue); // 更新进度
        }
      });
    }

    @Override public void onDownloadEnd(boolean success) {
      // Only a failure hides the dialog here; on success the dialog stays open.
      if (!success) { // 失败时, 直接隐藏对话
        StaticFunction.getHandler().post(new Runnable() { // 更新界面的动作放至主UI线程
          @Override public void run() {
            StaticFunction.getDialogHelper().hideDialog();
          }
        });
      }
      LogHelper.debugLog(TAG, "onDownloadEnd success=" + success);
    }
  };

  private void performOttCheck(EventType.OttUpdateType updateType) {
    LogHelper.debugLog(TAG, "performOttCheck type=" + updateType);
    // Only the two new-version results open a prompt. For example, CHECK_HAS_NEW_FORCE (6) shows
    // it with an exit label. No-update, no-remind and failure results do nothing.
    switch (updateType) {
      case CHECK_NO_UPDATE: // 无更新
        break;
      case CHECK_HAS_NEW_NORMAL: // 有更新, 一般版本
        showUpdateDialog(false); // 弹出升级对话提示
        break;
      case CHECK_HAS_NEW_FORCE:// 有更新, 强制版本
        showUpdateDialog(true); // 弹出升级对话提示
        break;
      default:
        break;
    }
  }

  private void performOttUpdate(EventType.OttUpdateType eventType) {
    LogHelper.debugLog(TAG, "performOttUpdate type=" + eventType.getTypeId());
    // 下载相关的对话和进度更新,已在前面处理.
    switch (eventType) {
      case DOWNLOADED_SUCCESS_NORMAL: // 可安装,一般版本
        install();
        break;
      case DOWNLOADED_SUCCESS_FORCE_INSDTALL: // 可安装, 强制版本
        install();
        break;
    }
  }

  /** 用户操作 */
  private void setRemindType(RemindType remindType) {
    mOttUpdate.setRemindType(remindType);
  }

  /** 向服务器检查是否有新版本 */
  public void check() {
    // Runs the check for its side effects; every returned value leads to the same return.
    switch (mOttUpdate.checkUpdate()) {
      default:
        return;
    }
  }

  /** 失败之后, 延时重试下载 */
  public void reTry() {
    StaticFunction.getHandler().removeCallbacks(mRetryWorker);
    // Because pending posts of the same worker are removed first, repeated calls within 1500 ms
    // result in one download.
    StaticFunction.getHandler().postDelayed(mRetryWorker, 1500);
  }

  /** 显示下载进度对话 */
  public void showDownloadDialog() {
    LogHelper.debugLog(TAG, "showDowloadDialog version=" + getVersionName());
    // With no activity there is nothing to show a dialog on, so the request is dropped before
    // anything is posted.
    if (StaticFunction.getActivity() == null) {
      return;
    }
    StaticFunction.getHandler().post(new Runnable() {
      @Override
      public void run() {
        StaticFunction.getDialogHelper().setDialogKeyListener(mDownloadKeyListener);
        // Clears any item listener left over from an earlier dialog, so only the download key
        // listener reacts.
        StaticFunction.getDialogHelper().setDialogItemClickListener(null);
        StaticFunction.getDialogHelper().showDialogProgress("升级提示", "", 0);
      }
    });
  }
  /** 显示升级对话 */
  public void showUpdateDialog(final boolean isForce) {
    if (StaticFunction.getActivity() == null) {
      return;
    }else {
      LogHelper.debugLog(TAG,"showUpdateDialog version=" + getVersionName() + "/updateNote=" + getUpdateNote());
    }
      StaticFunction.getHandler().post(new Runnable() {
        @Override
        public void run() {
          String version = getVersionName();
          String updateNote = getUpdateNote();
          // Points the dialog helper at the current activity before building the prompt.
          StaticFunction.getDialogHelper().setContext(StaticFunction.getActivity());
          StaticFunction.getDialogHelper().setDialogKeyListener(mUpdateKeyListener);
          StaticFunction.getDialogHelper().setDialogItemClickListener(null);
          // The label follows isForce, while pressing it runs cancle, which checks OttUpdate's
          // force flag.
          String leftText = isForce ? "退出游戏" : "不再提醒";
          StaticFunction.getDialogHelper().showDialogTwoButton(version, updateNote, "立即升级", leftText);
        }
      });
  }

  /** 下载 */
  public void downlaod() {
    mOttUpdate.download();
  }

  /** 更新进度 */
  public void progress() {
    LogHelper.debugLog(TAG, "progress getProgress=" + getProgress());
    // Unlike onDownload, this does not post, so it touches the dialog on the caller's thread.
    StaticFunction.getDialogHelper().setProgress(getProgress());
  }

  /** 安装 */
  public void install() {
    LogHelper.debugLog(TAG, "install");
    mOttUpdate.install();
  }

  public void startAutoCheck(OttInfo info) {
    // A null info is ignored and no automatic check starts.
    if (info != null) {
      mOttUpdate.startAutoCheck(info);
    }
  }

  // 当前应用运行之中, 进行检查升级
  public void startCheck(OttInfo info) {
    // Passes the server version query to OttUpdate.
    mOttUpdate.CheckServerNewVersion();
  }

  public int getProgress() {
    return mOttUpdate.getDownloadProgress();
  }

  public String getVersionName() {
    return mOttUpdate.getVersionInServer();
  }

  public String getUpdateNote() {
    return mOttUpdate.getUpdateDescription();
  }
}
