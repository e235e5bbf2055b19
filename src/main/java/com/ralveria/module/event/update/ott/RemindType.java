package com.ralveria.module.event.update.ott;

/**
 * 用户对升级提示的选择
 */
public enum RemindType {
  /**
   * Only TYPE_REMIND_IGNORE changes anything in setRemindType.
   */
  TYPE_REMIND_LATER, // 稍后提醒
  TYPE_REMIND_IGNORE // 不再提醒
}
