/*
 * Holds a token pair with an absolute expiry time and drives login and token refresh against the
 * organization's login URL. login and loginWithToken send a request and report the outcome through
 * one listener, passing null on failure. refreshToken reads the stored session from
 * WhitelabelPrefsManager and then either clears it and posts a RestartAppEvent, or refreshes it
 * and hands the new session to MeridianApplication. Instances come from fromJSON, the Builder or
 * the setters.
 */
package com.valrorio.appviewer.user;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.events.LoggedInEvent;
import com.valrorio.appviewer.events.RestartAppEvent;
import com.valrorio.appviewer.requests.OrganizationLoginRefreshRequest;
import com.valrorio.appviewer.requests.OrganizationLoginRequest;
import com.valrorio.appviewer.utils.Validator;
import com.valrorio.appviewer.utils.WhitelabelPrefsManager;
import com.valrorio.appviewer.utils.log.WhitelabelLogger;
import com.valrorio.meridian.internal.util.Strings;
import com.valrorio.meridian.locationsharing.LocationSharing;
import com.valrorio.meridian.requests.MeridianRequest;

import java.io.UnsupportedEncodingException;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class UserSession {
	public static final String MERIDIAN_OAUTH_CLIENT_ID = "meridian";
	/**
	 * Counted in seconds, since fromJSON multiplies expires_in by 1000 to get milliseconds.
	 */
	private static final int MERIDIAN_DEFAULT_TOKEN_EXPIRATION = 7200; // 2 hours
	private static final WhitelabelLogger LOG = WhitelabelLogger.forTag("UserSession");

	String accessToken;
	String refreshToken;
	long expiresAt;

	private UserSession(){}

	/**
	 * Returns null when access_token is missing, while refresh_token may be null. Expiry is
	 * absolute wall-clock time, e.g. expires_in 3600 read at time T gives T + 3,600,000 ms.
	 */
	public static UserSession fromJSON(JSONObject obj){
		try {
			UserSession session = new UserSession();
			session.setAccessToken(obj.getString("access_token"));
			session.setRefreshToken(obj.optString("refresh_token", null));
			long timeNow = System.currentTimeMillis();
			long expiresIn = obj.optLong("expires_in", MERIDIAN_DEFAULT_TOKEN_EXPIRATION);
			session.setExpiresAt(timeNow + (expiresIn*1000));
			return session;
		} catch (JSONException ignored){
			return null;
		}
	}

	/**
	 * Does nothing at all without a listener; otherwise the listener gets the new session, or null
	 * both when the login URL is invalid (synchronously, before any request) and when the request
	 * fails.
	 */
	public static void login(final Context context, String username, String password, final MeridianRequest.Listener<UserSession> listener){
		if(listener == null) { return; }

		if (!Validator.isURLValid(MeridianApplication.getCurrentApp().getOrganization().getLoginURL())) {
			LOG.e("Invalid login URL");
			listener.onResponse(null);
			return;
		}

		new OrganizationLoginRequest.Builder()
				.setContext(context)
				.setURL(MeridianApplication.getCurrentApp().getOrganization().getLoginURL())
				.setUsername(username)
				.setPassword(password)
				.setListener(new MeridianRequest.Listener<UserSession>() {
					@Override
					public void onResponse(UserSession response) {
						listener.onResponse(response);
					}
				})
				.setErrorListener(new MeridianRequest.ErrorListener() {
					@Override
					public void onError(Throwable e) {
						LOG.e("Error logging user in", e);
						listener.onResponse(null);
					}
				})
				.build()
				.sendRequest();
	}

	/**
	 * Unlike login, an invalid login URL returns here without calling the listener, so the caller
	 * gets no callback in that case.
	 */
	public static void loginWithToken(Context context, String refreshToken, final MeridianRequest.Listener<UserSession> listener){
		if(listener == null || !Validator.isURLValid(MeridianApplication.getCurrentApp().getOrganization().getLoginURL())){
			return;
		}

		new OrganizationLoginRefreshRequest.Builder()
				.setContext(context)
				.setURL(MeridianApplication.getCurrentApp().getOrganization().getLoginURL())
				.setRefreshToken(refreshToken)
				.setListener(new MeridianRequest.Listener<UserSession>() {
					@Override
					public void onResponse(UserSession response) {
						listener.onResponse(response);
					}
				})
				.setErrorListener(new MeridianRequest.ErrorListener() {
					@Override
					public void onError(Throwable e) {
						LOG.e("Error logging user in", e);
						listener.onResponse(null);
					}
				})
				.build()
				.sendRequest();
	}

	public static void refreshToken(Context context){
		refreshToken(context, null);
	}

	public static void refreshToken(Context context, final RefreshTokenListener listener){
		// Expired means expiresAt is at or before now. This branch runs when the refresh token is
		// empty or the session has expired, and the listener is not called anywhere inside it.
		if(Strings.isNullOrEmpty(WhitelabelPrefsManager.shared().getUserSession().getRefreshToken()) || WhitelabelPrefsManager.shared().getUserSession().getExpiresAt() <= System.currentTimeMillis()){
			// A refresh token that is present but expired: wipe the session, and the friends user
			// too if location sharing is on, then restart the app.
			if(!Strings.isNullOrEmpty(WhitelabelPrefsManager.shared().getUserSession().getRefreshToken())){
				WhitelabelPrefsManager.shared().cleanUserSession();
				if(MeridianApplication.getCurrentApp().isLocationSharingEnabled()){
					WhitelabelPrefsManager.shared().setFriendsUser(null);
					LocationSharing.shared().setCurrentUser(null);
				}
				RestartAppEvent.restart().post();
			} else if (MeridianApplication.getCurrentApp().isLocationSharingEnabled() && LocationSharing.shared().getCurrentUser() != null) {
				for (String key : WhitelabelPrefsManager.shared().getAssociations().values()) {
					if (LocationSharing.shared().getCurrentUser().getKey().equals(key)) {
						WhitelabelPrefsManager.shared().setFriendsUser(null);
						LocationSharing.shared().setCurrentUser(null);
					}
				}
			}
		} else if(!Strings.isNullOrEmpty(WhitelabelPrefsManager.shared().getUserSession().getRefreshToken())) {
			// Token present and not yet expired: refresh it over the network, which is the only
			// path that reports to the listener.
			loginWithToken(context, WhitelabelPrefsManager.shared().getUserSession().getRefreshToken(), new MeridianRequest.Listener<UserSession>() {
				@Override
				public void onResponse(UserSession response) {
					// loginWithToken's error path delivers null, so a failed refresh ends the
					// session and calls error before the restart is posted.
					if(response == null) {
						WhitelabelPrefsManager.shared().cleanUserSession();
						if(MeridianApplication.getCurrentApp().isLocationSharingEnabled()){
							WhitelabelPrefsManager.shared().setFriendsUser(null);
							LocationSharing.shared().setCurrentUser(null);
						}
						if (listener != null) {
							listener.error();
						}
						RestartAppEvent.restart().post();
					} else {
						MeridianApplication.setUserSession(response);
						LoggedInEvent.loggedIn().post();
						if (listener != null) {
							listener.success();
						}
					}
				}
			});
		}

	}

	/**
	 * Name-based UUIDs give the same result for the same id on every call; only when the telephony
	 * device id is also null does a random UUID come back, which differs each call.
	 * UnsupportedEncodingException from the "utf8" charset name is rethrown unchecked.
	 */
	public static UUID getDeviceId(Context context){
		final String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		try {
			// An ANDROID_ID equal to this one literal is not used; the telephony device id is
			// tried instead.
			if (!"9774d56d682e549c".equals(androidId)) {
				return UUID.nameUUIDFromBytes(androidId.getBytes("utf8"));
			} else {
				final String deviceId = ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
				return deviceId!=null ? UUID.nameUUIDFromBytes(deviceId.getBytes("utf8")) : UUID.randomUUID();
			}
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}
	public String getAccessToken() {
		return accessToken;
	}
	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}
	public String getRefreshToken() {
		return refreshToken;
	}
	public void setRefreshToken(String refreshToken) {
		this.refreshToken = refreshToken;
	}
	public long getExpiresAt() {
		return expiresAt;
	}
	public void setExpiresAt(long expiresAt) {
		this.expiresAt = expiresAt;
	}

	@Override
	public String toString() {
		return "UserSession{" +
				"accessToken='" + accessToken + '\'' +
				", refreshToken='" + refreshToken + '\'' +
				", expiresAt=" + expiresAt +
				'}';
	}

	/**
	 * build returns the builder's single instance, so calling a setter after build also changes
	 * the session already returned.
	 */
	public static class Builder {
		UserSession userSession = new UserSession();
		public Builder(){
		}
		public Builder accessToken(String accessToken) {
			userSession.accessToken = accessToken;
			return this;
		}

		public Builder refreshToken(String refreshToken) {
			userSession.refreshToken = refreshToken;
			return this;
		}

		public Builder expiresAt(long expiresAt) {
			userSession.expiresAt = expiresAt;
			return this;
		}

		public UserSession build(){
			return userSession;
		}
	}

	/**
	 * Called only after a network refresh: error when it failed and the session was cleared,
	 * success once the new session has been stored.
	 */
	public interface RefreshTokenListener {
		void error();
		void success();
	}

}
