/*
 * Carries an inbox message count; the private constructor means it can only be built through
 * count(), and it is posted via BaseEvent.
 */
package com.valrorio.appviewer.events;

public class ChangeInboxCountEvent extends BaseEvent {

  private int messagesCount;

  private ChangeInboxCountEvent() {

  }

  public static ChangeInboxCountEvent count(int count) {
    ChangeInboxCountEvent ev = new ChangeInboxCountEvent();
    ev.messagesCount = count;
    return ev;
  }

  public int getMessagesCount() {
    return messagesCount;
  }
}
