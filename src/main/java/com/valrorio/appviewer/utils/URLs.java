package com.valrorio.appviewer.utils;

public class URLs {
	/**
	 * Returns the path segment after key plus one separator, e.g. url "/user/abc/x" with key
	 * "user" gives "abc"; null if either argument is empty, key is absent or nothing follows it.
	 */
	public static String getValue(String url, String key){
		String ret = null;
		if(!Strings.isNullOrEmpty(url) && !Strings.isNullOrEmpty(key)){
			if(url.contains(key) && url.indexOf(key) + key.length() < url.length()){
				// The +1 skips the character after the key, assumed to be '/' or '='.
				int loc = url.indexOf(key) + key.length() + 1;
				String value = url.substring(loc);
				if(value.contains("/")){
					loc = value.indexOf("/");
					value = value.substring(0,loc);
				}
				ret = value;
			}
		}
		return ret;
	}
}
