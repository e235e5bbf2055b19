/*
 * Builds one AppUpdate at construction from the context StaticFunction holds at that moment, and
 * hands out that same instance.
 */
package com.ralveria.module.event;

import com.ralveria.module.baseFunction.StaticFunction;
import com.ralveria.module.event.update.AppUpdate;

public class EventManager {
  private AppUpdate mUpdate; // 升级管理器;

  public EventManager() {
    mUpdate = new AppUpdate(StaticFunction.getContext());
  }

  public AppUpdate getAppUpdate(){
    return mUpdate;
  }


}
