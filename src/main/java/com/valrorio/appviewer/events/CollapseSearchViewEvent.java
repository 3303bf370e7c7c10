/*
 * Carries no data; the event's type alone is the message, and get() returns a new instance on each
 * call.
 */
package com.valrorio.appviewer.events;

public class CollapseSearchViewEvent extends BaseEvent {
  private CollapseSearchViewEvent() {
    // Empty
  }

  public static CollapseSearchViewEvent get() {
    return new CollapseSearchViewEvent();
  }
}
