package com.ralveria.widget.dialog.callback;

/**
 * 对话按键回调
 */
public interface DialogKeyListener {
  /**
   * Called on cancel only; hideDialog's dismiss never triggers it.
   */
  void backDismiss(); // 返回键关闭对话

  void operation(); // 确定按钮

  void cancle(); // 取消按钮
}
