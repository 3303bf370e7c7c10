/*
 * Reports a changed setting by its name, with an optional untyped new value attached through
 * value().
 */
package com.valrorio.appviewer.events;

import com.valrorio.meridian.internal.util.Strings;

public class SettingChangeEvent extends BaseEvent {
  private String settingName;
  private Object newValue;

  private SettingChangeEvent() {
    // Empty
  }

  public static final SettingChangeEvent setting(String settingName) {
    SettingChangeEvent settingChangeEvent = new SettingChangeEvent();
    settingChangeEvent.settingName = settingName;
    return settingChangeEvent;
  }

  /**
   * Returns this, so setting(name).value(v).post() can be chained; if value() is never called, the
   * new value stays null.
   */
  public SettingChangeEvent value(Object newValue) {
    this.newValue = newValue;
    return this;
  }

  public String getSettingName() {
    return settingName;
  }

  public Object getNewValue() {
    return newValue;
  }

  /**
   * Refuses to post an event without a name. setting(null) or setting("") builds without error,
   * but post() then throws IllegalStateException before anything reaches the bus.
   */
  @Override
  public void post() {
    if(Strings.isNullOrEmpty(settingName)) {
      throw new IllegalStateException("Setting has to have a name in order to post this event");
    }
    super.post();
  }
}
