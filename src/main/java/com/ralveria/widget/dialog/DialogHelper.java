/*
 * Keeps at most one dialog open at a time, on the context set last: each show dismisses the
 * previous dialog before displaying the new one. The key listener is read when a dialog is built,
 * so callers set it before showing; its button and back-key callbacks run on the UI thread.
 */
package com.ralveria.widget.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.ralveria.widget.dialog.callback.DialogItemClickListener;
import com.ralveria.widget.dialog.callback.DialogKeyListener;

/**
 * Shows one dialog at a time; the back key closes it and calls backDismiss().
 */
public class DialogHelper {
  /**
   * Must be an activity for dialogs to show; StaticFunction.setActivity sets it.
   */
  private Context mContext;
  private DialogKeyListener mKeyListener;
  private DialogItemClickListener mItemClickListener;
  private Dialog mDialog;

  public void setContext(Context context) {
    mContext = context;
  }

  public void setDialogKeyListener(DialogKeyListener listener) {
    mKeyListener = listener;
  }

  public void setDialogItemClickListener(DialogItemClickListener listener) {
    mItemClickListener = listener;
  }

  /** 两个按钮的对话: 确定 -> operation(), 另一个 -> cancle() */
  public void showDialogTwoButton(String title, String message, String okText, String cancelText) {
    // Captured now, so a listener set later does not affect this dialog.
    final DialogKeyListener listener = mKeyListener;
    show(new AlertDialog.Builder(mContext).setTitle(title).setMessage(message)
        .setPositiveButton(okText, new DialogInterface.OnClickListener() {
          @Override public void onClick(DialogInterface dialog, int which) {
            listener.operation();
          }
        })
        .setNegativeButton(cancelText, new DialogInterface.OnClickListener() {
          @Override public void onClick(DialogInterface dialog, int which) {
            listener.cancle();
          }
        }).create());
  }

  /** 进度对话, 0-100 */
  public void showDialogProgress(String title, String message, int progress) {
    ProgressDialog dialog = new ProgressDialog(mContext);
    dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    dialog.setMax(100);
    dialog.setTitle(title);
    dialog.setMessage(message);
    dialog.setProgress(progress);
    show(dialog);
  }

  public void setProgress(int progress) {
    // Ignored unless the open dialog is a progress dialog.
    if (mDialog instanceof ProgressDialog) {
      ((ProgressDialog) mDialog).setProgress(progress);
    }
  }

  public void hideDialog() {
    if (mDialog != null) {
      mDialog.dismiss();
      // Cleared so a second call does nothing.
      mDialog = null;
    }
  }

  private void show(Dialog dialog) {
    // Runs first, so a replaced dialog is dismissed rather than cancelled and fires no
    // backDismiss.
    hideDialog();
    final DialogKeyListener listener = mKeyListener;
    // Only cancelling, as by the back key, reaches backDismiss; button clicks and hideDialog
    // dismiss without cancelling.
    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
      @Override public void onCancel(DialogInterface d) {
        listener.backDismiss(); // 返回键
      }
    });
    mDialog = dialog;
    dialog.show();
  }
}
