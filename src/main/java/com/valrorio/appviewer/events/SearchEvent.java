/*
 * Carries a search query and whether it came from voice input.
 */
package com.valrorio.appviewer.events;

public class SearchEvent extends BaseEvent {
  private String query;
  private boolean fromVoice;

  public String getQuery() {
    return query;
  }

  public boolean isFromVoice() {
    return fromVoice;
  }

  private SearchEvent(String query, boolean fromVoice) {
    this.query = query;
    this.fromVoice = fromVoice;
  }

  public static SearchEvent forQuery(String query) {
    return new SearchEvent(query, false);
  }

  /**
   * Same as forQuery but with fromVoice true; the query is stored as given, with no trimming and
   * no null check.
   */
  public static SearchEvent forQueryFromVoice(String query) {
    return new SearchEvent(query, true);
  }
}
