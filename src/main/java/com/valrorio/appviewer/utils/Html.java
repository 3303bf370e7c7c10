/*
 * Converts HTML strings to styled text for display and fills an HTML asset template. fromHtml
 * first strips two empty-paragraph markers by plain substring removal, then parses with Android's
 * Html and trims trailing whitespace. fromHtmlWithBulletPoints skips the stripping and renders
 * list items as tab-indented bullets, while getFromFile loads text_template.html and substitutes
 * the theme color and the body.
 */
package com.valrorio.appviewer.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Build;
import android.text.Editable;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.utils.log.WhitelabelLogger;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.XMLReader;

public class Html {
	private static final WhitelabelLogger LOG = WhitelabelLogger.forTag("Html");
	public static final String P_NBSP = "<p>&nbsp;</p>";
	/**
	 * The literal holds a backslash before the slash, so it matches that escaped form and not a
	 * plain <p><br></p>.
	 */
	public static final String P_BR = "<p><br><\\/p>";

	public static class Builder {
		private List<String> tags = new ArrayList<>();

		public Builder addTag(String tag) {
			tags.add(tag);
			return this;
		}

		public List<String> getList() {
			return tags;
		}
	}

	/**
	 * Removes each entry as literal text, not as a pattern, in list order; null or empty input
	 * gives an empty string.
	 */
	public static String removeTags(List<String> removableWords, String input) {
		if (Strings.isNullOrEmpty(input)) {
			return "";
		}
		String s = input;
		for(String rm : removableWords) {
			s = s.replace(rm, "");
		}
		return s;
	}

	public static String removeAllTags(String input) {
		if (Strings.isNullOrEmpty(input)) {
			return "";
		}

		String s = input;
		s = removeTags(new Html.Builder()
						.addTag(P_NBSP)
						.addTag(P_BR)
						.getList(),
				s);
		return s;
	}

	public static CharSequence fromHtml(String htmlContent) {
		CharSequence sequence;
		htmlContent = removeAllTags(htmlContent);
		sequence = android.text.Html.fromHtml(htmlContent);
		return trimTrailingWhitespace(sequence);
	}

	public static CharSequence fromHtmlWithBulletPoints(String htmlContent) {
		CharSequence sequence;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			sequence = android.text.Html.fromHtml(htmlContent, android.text.Html.FROM_HTML_MODE_LEGACY, null, new HtmlBulletPointHandler());
		} else {
			sequence = android.text.Html.fromHtml(htmlContent, null, new HtmlBulletPointHandler());
		}
		return  trimTrailingWhitespace(sequence);
	}

	/**
	 * Passed to Android's parser so that each opening li starts a new tab-indented bullet line and
	 * each closing ul ends with a newline.
	 */
	private static class HtmlBulletPointHandler implements android.text.Html.TagHandler {
		@Override
		public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
			if (tag.equals("ul"))  {
				if(!opening) {
					output.append("\n");
				}
			}
			if (tag.equals("li")) {
				if (opening) {
					output.append("\n\t"+			//go on a newline and some tabs
							"\u2022");	//and a bullet
				}
			}
		}
	}

	/**
	 * Walks back from the end, e.g. "ab" followed by a space and a newline stops at index 1 and
	 * returns "ab". Input made only of whitespace returns an empty sequence, and null returns "".
	 */
	public static CharSequence trimTrailingWhitespace(CharSequence source) {
		if (source == null) {
			return "";
		}
		int i = source.length();

		// loop back to the first non-whitespace character
		while (--i >= 0 && Character.isWhitespace(source.charAt(i))) {
		}

		return source.subSequence(0, i + 1);
	}

	/**
	 * Returns null if reading the asset or any replacement throws. $color is replaced before the
	 * body is inserted, so a $color inside bodyHtml stays as written.
	 */
	public static String getFromFile(final Context context, String bodyHtml) {
		String html = null;
		try {
			AssetManager manager = context.getAssets();
			InputStream in = manager.open("text_template.html");

			int size = in.available();
			byte[] buffer = new byte[size];
			in.read(buffer);
			in.close();

			// Decoded with the platform default charset.
			String htmlFormat = new String(buffer);

			html = htmlFormat.replace("$color", MeridianApplication.getCurrentApp().getAppTheme().getSecondaryColorString()).replace("$text", bodyHtml);

		} catch (Throwable t) {
			LOG.e("Error trying to open asset", t);
		}
		return html;
	}
}
