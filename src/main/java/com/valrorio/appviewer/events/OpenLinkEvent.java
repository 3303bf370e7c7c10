/*
 * Asks for a Link to be opened. link() builds the event, and chained setters that return the same
 * instance add where it came from and a redirect target.
 */
package com.valrorio.appviewer.events;

import android.view.View;

import com.valrorio.appviewer.models.Link;

public class OpenLinkEvent extends BaseEvent {

  Link link;
  Link redirectToLink;
  /**
   * The view that triggered the open; stays null unless fromView() is called.
   */
  View fromView;
  boolean fromSearch;

  private OpenLinkEvent() {
    // Empty
  }

  public static OpenLinkEvent link(Link link) {
    OpenLinkEvent openLinkEvent = new OpenLinkEvent();
    openLinkEvent.link = link;
    return openLinkEvent;
  }

  /**
   * Only ever sets the flag to true; once set, it cannot be cleared.
   */
  public OpenLinkEvent fromSearch() {
    fromSearch = true;
    return this;
  }
  public OpenLinkEvent redirectTo(Link link) {
    this.redirectToLink = link;
    return this;
  }
  public OpenLinkEvent fromView(View fromView) {
    this.fromView = fromView;
    return this;
  }

  public Link getLink() {
    return link;
  }

  public View getFromView() {
    return fromView;
  }

  public boolean isFromSearch() {
    return fromSearch;
  }
}
