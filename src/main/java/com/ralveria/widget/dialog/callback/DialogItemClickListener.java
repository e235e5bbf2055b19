/*
 * Set on DialogHelper through setDialogItemClickListener, which only stores the listener.
 */
package com.ralveria.widget.dialog.callback;

/**
 * 对话列表项点击回调
 */
public interface DialogItemClickListener {
  void onItemClick(int position);
}
