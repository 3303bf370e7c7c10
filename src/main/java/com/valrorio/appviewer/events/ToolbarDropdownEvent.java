/*
 * Shows or hides the toolbar dropdown along with building and map names.
 */
package com.valrorio.appviewer.events;

public class ToolbarDropdownEvent extends BaseEvent {
  boolean show;
  String mapName;
  String buildingName;

  private ToolbarDropdownEvent() {
    // Empty
  }

  /**
   * Mind the argument order: building comes first and map second, while the fields are declared
   * the other way round.
   */
  public static ToolbarDropdownEvent toolbar(String building, String map) {
    ToolbarDropdownEvent event = new ToolbarDropdownEvent();
    event.show = true;
    event.buildingName = building;
    event.mapName = map;
    return event;
  }

  /**
   * A hide event leaves both names null.
   */
  public static ToolbarDropdownEvent hide() {
    ToolbarDropdownEvent event = new ToolbarDropdownEvent();
    event.show = false;
    return event;
  }

  public String getBuildingName() {
    return buildingName;
  }

  public String getMapName() {
    return mapName;
  }

  public boolean isShow() {
    return show;
  }
}
