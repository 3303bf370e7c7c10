/*
 * Requests an app restart. restart() and hardRestart() differ only in the hardReset flag, which
 * the latter sets to true.
 */
package com.valrorio.appviewer.events;

public class RestartAppEvent extends BaseEvent {

  private boolean hardReset;

  private RestartAppEvent(boolean hardReset) {
    this.hardReset = hardReset;
  }

  public static RestartAppEvent restart() {
    return new RestartAppEvent(false);
  }

  public static RestartAppEvent hardRestart() {
    return new RestartAppEvent(true);
  }

  public boolean isHardReset() {
    return hardReset;
  }
}
