/*
 * Holds a theme read from JSON: six string settings filled by fromJSON, two of which can also be
 * read back as parsed Android colour ints. The colour getters parse on each call instead of
 * caching, and fall back to 0 when the stored string is empty, null or not parseable. The other
 * getters return the stored strings unchanged.
 */
package com.valrorio.appviewer.app;

import android.graphics.Color;

import com.valrorio.appviewer.utils.log.WhitelabelLogger;
import com.valrorio.meridian.internal.util.Strings;

import org.json.JSONObject;

public class AppTheme {

  private static final WhitelabelLogger LOG = WhitelabelLogger.forTag("AppTheme");

  private String primaryColor;
  private String secondaryColor;
  private String titleColor;
  private String innerStyle;
  private String outerStyle;
  private String logoUrl;


  /**
   * optString turns a missing key into an empty string, so a theme built here holds empty strings
   * rather than nulls for absent keys, and the colour getters treat those as having no colour.
   */
  public static AppTheme fromJSON(JSONObject jsonObject) {
    LOG.d("JSON for the theme: %s", jsonObject);
    AppTheme appTheme = new AppTheme();
    appTheme.setPrimaryColor(jsonObject.optString("primary_color"));
    appTheme.setSecondaryColor(jsonObject.optString("secondary_color"));
    appTheme.setTitleColor(jsonObject.optString("title_color"));
    appTheme.setInnerStyle(jsonObject.optString("inner_style"));
    appTheme.setOuterStyle(jsonObject.optString("outer_style"));
    appTheme.setLogoUrl(jsonObject.optString("logo_url"));
    return appTheme;
  }

  /**
   * Returns 0 both for an empty or null string and for one Color.parseColor rejects, so "#FF0000"
   * gives 0xFFFF0000 while an unparseable value logs a warning and gives 0. Because 0 is also the
   * int for "#00000000", callers cannot tell a missing colour from a fully transparent one.
   */
  public int getPrimaryColor() {
    int primary = 0;
    if(Strings.isNullOrEmpty(primaryColor)) {
      LOG.w("Primary color is empty or null!");
    } else {
      try {
        primary = Color.parseColor(primaryColor);
      } catch (Exception e) {
        LOG.w("Error trying to parse color %s", primaryColor);
      }
    }
    return primary;
  }

  public String getPrimaryColorString() {
    return primaryColor;
  }

  public void setPrimaryColor(String primaryColor) {
    this.primaryColor = primaryColor;
  }

  /**
   * Same rule as getPrimaryColor, applied to secondaryColor.
   */
  public int getSecondaryColor() {
    int secondary = 0;
    if(Strings.isNullOrEmpty(secondaryColor)) {
      LOG.w("Secondary color is empty or null!");
    } else {
      try {
        secondary = Color.parseColor(secondaryColor);
      } catch (Exception e) {
        LOG.w("Error trying to parse color %s", secondaryColor);
      }
    }
    return secondary;
  }

  public String getSecondaryColorString() {
    return secondaryColor;
  }

  public void setSecondaryColor(String secondaryColor) {
    this.secondaryColor = secondaryColor;
  }

  /**
   * Unlike the two colours above, the title colour is returned as the raw string and is never
   * parsed.
   */
  public String getTitleColor() {
    return titleColor;
  }

  public void setTitleColor(String titleColor) {
    this.titleColor = titleColor;
  }

  public String getInnerStyle() {
    return innerStyle;
  }

  public void setInnerStyle(String innerStyle) {
    this.innerStyle = innerStyle;
  }

  public String getOuterStyle() {
    return outerStyle;
  }

  public void setOuterStyle(String outerStyle) {
    this.outerStyle = outerStyle;
  }

  public String getLogoUrl() {
    return logoUrl;
  }

  public void setLogoUrl(String logoUrl) {
    this.logoUrl = logoUrl;
  }

  @Override
  public String toString() {
    return "AppTheme{" +
        "primaryColor='" + primaryColor + '\'' +
        ", secondaryColor='" + secondaryColor + '\'' +
        ", titleColor='" + titleColor + '\'' +
        ", innerStyle='" + innerStyle + '\'' +
        ", outerStyle='" + outerStyle + '\'' +
        ", logoUrl='" + logoUrl + '\'' +
        '}';
  }
}
