/*
 * Asks for a progress bar to be shown or hidden; show() and hide() each build a new event with the
 * flag set to true or false, and isShow() reads it back.
 */
package com.valrorio.appviewer.events;

public class ProgressBarEvent extends BaseEvent {
  private boolean show;

  private ProgressBarEvent() {
    // Empty
  }

  public static ProgressBarEvent show() {
    ProgressBarEvent ev = new ProgressBarEvent();
    ev.show = true;
    return ev;
  }

  public static ProgressBarEvent hide() {
    ProgressBarEvent ev = new ProgressBarEvent();
    ev.show = false;
    return ev;
  }

  public boolean isShow() {
    return show;
  }
}
