/*
 * Describes a toolbar change. forStyle() supplies the required style, and optional chained setters
 * for the burger and the icon theme each return the same instance, so
 * forStyle(SOLID).iconsTheme(LIGHT).post() builds and posts the event in one expression.
 */
package com.valrorio.appviewer.events;

public class ChangeToolbarEvent extends BaseEvent {
  public enum IconsTheme { DARK, LIGHT }
  public enum ToolbarStyle { SOLID, TRANSLUCENT, TRANSLUCENT_NO_TITLE, NO_TOOLBAR }

  /**
   * Stays false unless collapseBurger(true) is called.
   */
  private boolean collapsedBurger = false;
  private ToolbarStyle newToolbarStyle;
  /**
   * Stays null unless iconsTheme() is called, so subscribers must handle the null case.
   */
  private IconsTheme iconsTheme;

  private ChangeToolbarEvent(ToolbarStyle toolbarStyle) {
    this.newToolbarStyle = toolbarStyle;
  }

  public static ChangeToolbarEvent forStyle(ToolbarStyle toolbarStyle) {
    return new ChangeToolbarEvent(toolbarStyle);
  }

  public ChangeToolbarEvent collapseBurger(boolean collapse) {
    collapsedBurger = collapse;
    return this;
  }

  public ChangeToolbarEvent iconsTheme(IconsTheme iconsTheme) {
    this.iconsTheme = iconsTheme;
    return this;
  }

  public boolean isCollapsedBurger() {
    return collapsedBurger;
  }

  public ToolbarStyle getNewToolbarStyle() {
    return newToolbarStyle;
  }

  public IconsTheme getIconsTheme() {
    return iconsTheme;
  }
}
