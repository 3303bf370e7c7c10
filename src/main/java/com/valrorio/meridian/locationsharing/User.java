/*
 * Holds a location-sharing account, converts it to and from JSON text, the form in which it is
 * passed in intents, and draws a placeholder avatar from the name's initials. toJSON and fromJSON
 * round-trip all four fields; only the key is required when reading.
 */
package com.valrorio.meridian.locationsharing;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A location-sharing user. The password is known only locally, to the user who created it.
 */
public class User {

    private String key;
    private String fullName;
    private String password;
    private String photoURL;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPhotoURL() {
        return photoURL;
    }

    public void setPhotoURL(String photoURL) {
        this.photoURL = photoURL;
    }

    public String toJSON() {
        try {
            // JSONObject.put removes the key for a null value, so null fields are left out and
            // fromJSON reads them back as null.
            return new JSONObject().put("key", key).put("full_name", fullName)
                    .put("password", password).put("photo_url", photoURL).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public static User fromJSON(String json) throws JSONException {
        return fromJSON(new JSONObject(json));
    }

    static User fromJSON(JSONObject json) throws JSONException {
        User user = new User();
        // getString throws JSONException when "key" is missing, so such a record is rejected.
        user.key = json.getString("key");
        user.fullName = json.optString("full_name", null);
        user.password = json.optString("password", null);
        user.photoURL = json.optString("photo_url", null);
        return user;
    }

    public Bitmap getInitialsBitmap(int width, int height, int textSize, int color) {
        return initialsBitmap(fullName, width, height, textSize, color);
    }

    /** A circle of the given colour with the name's initials in white. */
    static Bitmap initialsBitmap(String name, int width, int height, int textSize, int color) {
        StringBuilder initials = new StringBuilder();
        if (name != null) {
            // Trimming first keeps leading spaces from making an empty first word; "ada king
            // lovelace" gives "AK", and a null or blank name leaves the initials empty, so only
            // the circle is drawn.
            for (String word : name.trim().split("\\s+")) {
                if (!word.isEmpty() && initials.length() < 2) initials.append(Character.toUpperCase(word.charAt(0)));
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        canvas.drawCircle(width / 2f, height / 2f, Math.min(width, height) / 2f, paint);
        paint.setColor(Color.WHITE);
        paint.setTextSize(textSize);
        paint.setTextAlign(Paint.Align.CENTER);
        // ascent is negative and descent positive, so subtracting half their sum centres the text
        // vertically; with ascent -30 and descent 8 the baseline sits 11 px below the centre.
        canvas.drawText(initials.toString(), width / 2f, height / 2f - (paint.descent() + paint.ascent()) / 2, paint);
        return bitmap;
    }
}
