/*
 * Asks to open a location identified either by an editor key or by a domain string. A link or a
 * page to open there can be added, and a callback for the outcome can be attached. Each factory
 * sets only one identifier and leaves the other null, so subscribers must check which one is
 * present.
 */
package com.valrorio.appviewer.events;

import android.net.Uri;

import com.valrorio.appviewer.models.Link;
import com.valrorio.meridian.editor.EditorKey;

public class OpenLocationEvent extends BaseEvent {

  private EditorKey appKey;
  private String domain;
  private Link link;
  private Uri pageUri;
  private Listener listener;

  public interface Listener {
    void onSuccess();
    void onFailure();
  }

  public static OpenLocationEvent forAppKey(EditorKey appKey) {
    // Delegates with a null listener, so getListener() returns null for events built this way.
    return forAppKey(appKey, null);
  }

  public static OpenLocationEvent forAppKey(EditorKey appKey, Listener listener) {
    OpenLocationEvent ev = new OpenLocationEvent();
    ev.appKey = appKey;
    ev.listener = listener;
    return ev;
  }

  /**
   * No listener can be attached on this path, so getListener() is always null here.
   */
  public static OpenLocationEvent forAppDomain(String appDomain) {
    OpenLocationEvent ev = new OpenLocationEvent();
    ev.domain = appDomain;
    return ev;
  }

  /**
   * Both chained setters return this, and one event can carry both a link and a page.
   */
  public OpenLocationEvent openLink(Link link) {
    this.link = link;
    return this;
  }

  public OpenLocationEvent openPage(Uri pageUri) {
    this.pageUri = pageUri;
    return this;
  }

  private OpenLocationEvent() {
    // Empty
  }

  public Link getLink() {
    return link;
  }

  public EditorKey getAppKey() {
    return appKey;
  }

  public String getDomain() {
    return domain;
  }

  public Uri getPageUri() {
    return pageUri;
  }

  public Listener getListener() {
    return listener;
  }
}
