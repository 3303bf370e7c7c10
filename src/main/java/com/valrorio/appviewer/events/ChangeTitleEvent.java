/*
 * Carries a new title; the private constructor forces creation through title(), which stores the
 * string as given, null included.
 */
package com.valrorio.appviewer.events;

public class ChangeTitleEvent extends BaseEvent {
  private String title;

  private ChangeTitleEvent() {
    // Empty
  }

  public static ChangeTitleEvent title(String title) {
    ChangeTitleEvent event = new ChangeTitleEvent();
    event.title = title;
    return event;
  }

  public String getTitle() {
    return title;
  }
}
