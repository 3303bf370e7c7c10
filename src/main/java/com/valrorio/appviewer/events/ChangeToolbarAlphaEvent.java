/*
 * Carries a toolbar alpha value as a float; percentage() stores it unchecked, so any range check
 * is left to the subscriber.
 */
package com.valrorio.appviewer.events;

public class ChangeToolbarAlphaEvent extends BaseEvent {
  private float percentage;

  private ChangeToolbarAlphaEvent() {
    // Empty
  }

  public static ChangeToolbarAlphaEvent percentage(float percentage) {
    ChangeToolbarAlphaEvent event = new ChangeToolbarAlphaEvent();
    event.percentage = percentage;
    return event;
  }

  public float getPercentage() {
    return percentage;
  }
}
