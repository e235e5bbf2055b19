/*
 * Names event sources with fixed integer ids that travel with an EventType through EventCallback.
 */
package com.ralveria.module.event;

public enum Event {
  Event_Ott_Check(0x0), // ota检查
  Event_Ott_Download(0x01), // ota下载
  Event_Net(0x02);

  private int id;

  Event(int id) {
    this.id = id;
  }


  public int getEventId() {
    return id;
  }

  /**
   * Scans every constant and returns null for an unknown id, such as 3.
   */
  public Event idToEvent(int id) {
    for (Event event : Event.values()) {
      if (event.getEventId() == id) {
        return event;
      }
    }
    return null;
  }
}
