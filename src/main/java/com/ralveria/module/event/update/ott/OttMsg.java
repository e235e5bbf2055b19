/*
 * Labels the stages and results of an update check with integer codes. The only negative code is
 * the connection error, and the positive codes run one after another from 0x64 to 0x69.
 */
package com.ralveria.module.event.update.ott;

public enum OttMsg {
  MSG_CONNECT_ERR(-0x01), // 错误,网络连接错误
  MSG_NO_CHECKED(0x64), // 向服务器请求了, 还未收到服务器的应答
  MSG_CHECK_RESULT_NO_NEW(0x65), // 无更新
  MSG_CHECK_RESULT_HAS_NEW(0x66), // 有新版本,一般
  MSG_CHECK_RESULT_HAS_FORCE_UPDATE(0x67), // 有新版本,强制
  MSG_CHECK_RESULT_NO_MORE_REMIND_UPDATE(0x68), // 下载安装, 不再提醒
  MSG_CHECK_RESULT_FALSE(0x69); // 服务器错误

  private int num;

  OttMsg(int num) {
    this.num = num;
  }

  public int getMsgNum() {
    return this.num;
  }

  /**
   * Scans every constant and returns null for a code outside the set, such as 0x6A.
   */
  public OttMsg getOttMsg(int num) {
    for (OttMsg msg : OttMsg.values()) {
      if (msg.getMsgNum() == num) {
        return msg;
      }
    }
    return null;
  }
}
