/*
 * Carries whether the menu is expanded and whether the change comes from the search screen.
 */
package com.valrorio.appviewer.events;

public class ChangeMenuEvent extends BaseEvent {
  private boolean expanded;
  private boolean searchScreen;

  private ChangeMenuEvent(boolean expanded, boolean searchScreen) {
    this.expanded = expanded;
    this.searchScreen = searchScreen;
  }

  public static ChangeMenuEvent expanded(boolean expanded) {
    return new ChangeMenuEvent(expanded, false);
  }

  /**
   * Same as expanded() but sets searchScreen to true, so subscribers can tell the two sources
   * apart.
   */
  public static ChangeMenuEvent expandedForSearchScreen(boolean expanded) {
    return new ChangeMenuEvent(expanded, true);
  }

  public boolean isExpanded() {
    return expanded;
  }

  public boolean isSearchScreen() {
    return searchScreen;
  }
}
