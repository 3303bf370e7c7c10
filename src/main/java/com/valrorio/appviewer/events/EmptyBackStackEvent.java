/*
 * Signal event with no data; empty() builds a new instance on each call.
 */
package com.valrorio.appviewer.events;

public class EmptyBackStackEvent extends BaseEvent {
  private EmptyBackStackEvent() {
    // Empty
  }

  public static EmptyBackStackEvent empty() {
    return new EmptyBackStackEvent();
  }
}
