/*
 * Builds a POST to /api/sharing/users/me/photo whose body is the raw bytes of the photo read
 * through the ContentResolver, authenticated as the current user, and returns the URL the server
 * gives the stored photo. Both the body and its content type are looked up from the Uri each time
 * they are asked for, so the context and Uri must be set before build.
 */
package com.valrorio.meridian.locationsharing;

import android.content.Context;
import android.net.Uri;

import com.android.volley.Request.Method;
import com.valrorio.meridian.requests.MeridianRequest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uploads a photo for the current user, read from its content Uri; answers the photo's URL.
 */
public class UploadPhotoRequest extends LocationSharingRequest<String> {

    private final Context context;
    private final Uri photoUri;

    private UploadPhotoRequest(Builder builder) {
        super(builder, Method.POST, "/users/me/photo");
        context = builder.context;
        photoUri = builder.photoUri;
    }

    public void sendUploadRequest() {
        sendRequest();
    }

    @Override
    protected byte[] getBody() {
        // The whole photo is held in memory, read in 8 KB chunks; try-with-resources closes the
        // stream, and an IOException becomes IllegalStateException.
        try (InputStream in = context.getContentResolver().openInputStream(photoUri)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    protected String getBodyContentType() {
        String type = context.getContentResolver().getType(photoUri);
        // A Uri whose type the resolver does not know is sent as image/jpeg.
        return type != null ? type : "image/jpeg";
    }

    @Override
    protected String parseJSON(JSONObject json) throws JSONException {
        // An answer without "photo_url" throws JSONException.
        return json.getString("photo_url");
    }

    public static class Builder extends MeridianRequest.Builder<String, UploadPhotoRequest, Builder> {
        private Context context;
        private Uri photoUri;

        public Builder setContext(Context context) {
            this.context = context;
            return this;
        }

        public Builder setPhotoUri(Uri photoUri) {
            this.photoUri = photoUri;
            return this;
        }

        @Override
        public UploadPhotoRequest build() {
            return new UploadPhotoRequest(this);
        }
    }
}
