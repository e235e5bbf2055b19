/*
 * Receives an event source, its typed outcome and a text message.
 */
package com.ralveria.module.event;

public interface EventCallback {
  void onEventCallback(Event event, EventType eventType, String message);
}
