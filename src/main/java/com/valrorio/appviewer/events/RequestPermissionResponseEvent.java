/*
 * Carries the request code and the per-permission grant results of a permission request as a
 * BaseEvent. Instances are made only through the static response factory, which stores both values
 * as given, and the getters return the same array that was passed in.
 */
package com.valrorio.appviewer.events;

/**
 * The answer to a permission request, handed from the activity to its fragments.
 */
public class RequestPermissionResponseEvent extends BaseEvent {

  private final int requestCode;
  private final int[] grantResults;

  private RequestPermissionResponseEvent(int requestCode, int[] grantResults) {
    this.requestCode = requestCode;
    this.grantResults = grantResults;
  }

  /**
   * Use this instead of the private constructor; it passes both values through unchanged.
   */
  public static RequestPermissionResponseEvent response(int requestCode, int[] grantResults) {
    return new RequestPermissionResponseEvent(requestCode, grantResults);
  }

  public int getRequestCode() {
    return requestCode;
  }

  public int[] getGrantResults() {
    return grantResults;
  }
}
