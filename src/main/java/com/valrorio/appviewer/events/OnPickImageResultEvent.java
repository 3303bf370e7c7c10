/*
 * Carries the Uri of a picked image; the public constructor and the photoUri() factory build
 * identical events.
 */
package com.valrorio.appviewer.events;

import android.net.Uri;

public class OnPickImageResultEvent extends BaseEvent {
  private Uri photoUri;

  public OnPickImageResultEvent(Uri photoUri) {
    this.photoUri = photoUri;
  }

  public static OnPickImageResultEvent photoUri(Uri uri) {
    return new OnPickImageResultEvent(uri);
  }

  public Uri getPhotoUri() {
    return photoUri;
  }
}
