/*
 * Gives each event outcome an integer id through a shared interface, so one callback parameter can
 * carry either network or update results. Each enum maps an id back to a constant by scanning its
 * own values.
 */
package com.ralveria.module.event;

public interface EventType {
  int getTypeId();

  /**
   * Called on any constant, it searches that constant's whole enum, not just the receiver.
   */
  EventType idToEventType(int typeId);

  enum NetType implements EventType {
    NetType_On_Line(0), // 联网
    NetType_Off_Line(1); // 断网

    private int typeId;

    NetType(int typeId) {
      this.typeId = typeId;
    }

    public int getTypeId() {
      return this.typeId;
    }

    public EventType idToEventType(int typeId) {
      for (NetType netType : NetType.values()) {
        if (netType.getTypeId() == typeId) {
          return netType;
        }
      }
      // An unmatched id yields null, so callers must check before using the result.
      return null;
    }

  }
  enum OttUpdateType implements EventType {
    DOWNLOADED_SUCCESS_NORMAL(0x01), // 下载成功,一般版本
    DOWNLOADED_SUCCESS_FORCE_INSDTALL(0x02), // 下载成功,强制版本
    DOWNLOADED_SUCCESS_NO_MORE_REMIND(0x03), // 下载成功,不会提醒, 只更新

    /**
     * Every failure id is negative and every success or check id is positive, so the sign alone
     * separates the outcomes.
     */
    DOWNLOAD_FALSE_URL_ERR(-100), // 下载失败,下载地址异常
    DOWNLOAD_FALSE_MD5_CHECK_FALSE(-200), // 下载失败,校验失败
    DOWNLOAD_FALSE(-0x01), // 下载失败

    CHECK_NO_UPDATE(0x04), // 检查版本, 无更新
    CHECK_HAS_NEW_NORMAL(0x05), // 检查版本, 有新版本, 一般
    CHECK_HAS_NEW_FORCE(0x06), // 检查版本, 有新版本, 强制
    CHECK_NO_MORE_REMIND(0x07), // 检查版本, 有新版本, 不会提醒, 只更新
    CHECK_FALSE(-0x02); // 检查版本, 失败


    private int typeId;

    OttUpdateType(int typeId) {
      this.typeId = typeId;
    }

    public int getTypeId() {
      return this.typeId;
    }

    public EventType idToEventType(int typeId) {
      for (OttUpdateType type : values()) {
        if (type.getTypeId() == typeId) {
          return type;
        }
      }
      // Returns null for ids outside this enum, such as 0 or 8.
      return null;
    }
  }

}
