/*
 * Base for app events: post() hands the event itself to the default EventBus instance.
 */
package com.valrorio.appviewer.events;

import org.greenrobot.eventbus.EventBus;

public abstract class BaseEvent {
  public void post() {
    EventBus eventBus = EventBus.getDefault();
    eventBus.post(this);
  }
}
