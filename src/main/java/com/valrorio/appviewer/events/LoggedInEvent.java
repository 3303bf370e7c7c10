/*
 * Login signal that may or may not carry credentials.
 */
package com.valrorio.appviewer.events;

public class LoggedInEvent extends BaseEvent {
  private String username, password;

  private LoggedInEvent() {
    // Empty
  }

  private LoggedInEvent(String username, String password) {
    this.username = username;
    this.password = password;
  }

  /**
   * Leaves username and password null, so subscribers must check for null before using them.
   */
  public static LoggedInEvent loggedIn() {
    return new LoggedInEvent();
  }

  public static LoggedInEvent loggedIn(String username, String password) {
    return new LoggedInEvent(username, password);
  }

  public String getUsername() {
    return username;
  }

  public String getPassword() {
    return password;
  }
}
