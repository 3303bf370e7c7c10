/*
 * Supplies HockeyApp crash handling settings and a plain-text description sent with crash reports.
 * getDescription writes fixed app and SDK fields first. Then, only when a current app is loaded,
 * it adds location, organization, map and facility details, writing null or empty in place of
 * missing sections. The constructor's context is used only to read the app label.
 */
package com.valrorio.appviewer.utils;

import android.content.Context;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.app.AppInfo;
import com.valrorio.appviewer.models.Facility;
import com.valrorio.appviewer.models.Organization;
import com.valrorio.meridian.Meridian;
import com.valrorio.meridian.maps.MapInfo;

import java.util.List;

import net.hockeyapp.android.CrashManagerListener;

public class MeridianHockeyCrashManagerListener extends CrashManagerListener {
	private Context context;

	public MeridianHockeyCrashManagerListener(Context context) {
		this.context = context;
	}

	@Override
	public boolean ignoreDefaultHandler() {
		return false;
	}

	@Override
	public boolean shouldAutoUploadCrashes() {
		return true;
	}

	@Override
	public String getDescription() {
		StringBuilder desc = new StringBuilder();
		desc.append("Meridian Application Info")
				.append("\n")
				.append("-------------------------")
				.append("\n\n");
		// Any exception from here on is caught and its message appended, so a failure partway
		// still returns the text written before it.
		try {
			desc.append("Whitelabel version: ").append("1.0.0").append(" (").append(10000).append(")").append("\n");
			desc.append("SDK version: ").append(Meridian.getShared().getSDKVersion()).append("\n");
			desc.append("App Name: ").append(context.getApplicationInfo().loadLabel(context.getPackageManager())).append("\n\n");
			desc.append("\n");
			desc.append("SDK").append("\n");
			desc.append("Editor Token: ");
			String editorToken = Meridian.getShared().getEditorToken();
			// Only a slice of the token goes into the report: the six characters ending one before
			// the last, e.g. a 20-character token gives indices 13 to 18.
			if (editorToken != null) {
				desc.append("...")
						.append(editorToken.substring(editorToken.length() - 7, editorToken.length() - 1));
			} else {
				desc.append("null");
			}
			desc.append("\n");
			desc.append("API Base Url: ").append(Meridian.getShared().getAPIBaseUri()).append("\n");
			desc.append("Tags Base Url: ").append(Meridian.getShared().getTagsBaseUri()).append("\n");
			desc.append("AppMaker Enabled: ").append(Meridian.getShared().appMakerEnabled()).append("\n");
			desc.append("Campaigns Enabled: ").append(Meridian.getShared().campaignsEnabled()).append("\n");
			desc.append("Show Blue Dot: ").append(Meridian.getShared().showBlueDot()).append("\n");
			desc.append("Show Compass: ").append(Meridian.getShared().showCompass()).append("\n");
			desc.append("Show Maps: ").append(Meridian.getShared().showMaps()).append("\n");
			desc.append("Show Tags: ").append(Meridian.getShared().showTags()).append("\n");
			desc.append("\n");

			// All app, organization, map and facility details are skipped when
			// getCurrentApp(false) returns null.
			if (MeridianApplication.getCurrentApp(false) != null) {
				desc.append("Location Info").append("\n");
				AppInfo appInfo = MeridianApplication.getCurrentApp().getAppInfo();
				if (appInfo != null) {
					desc.append("Location Id: ").append(appInfo.getAppKey().getId()).append("\n");
					desc.append("Location Name: ").append(appInfo.getName()).append("\n");
					desc.append("Published: ").append(appInfo.isPublished()).append("\n");
					desc.append("Locked: ").append(appInfo.isLocked()).append("\n");
					desc.append("Incomplete: ").append(appInfo.isIncomplete()).append("\n");
					desc.append("Location Sharing Enabled: ").append(appInfo.isLocationSharingEnabled()).append("\n");
				} else {
					desc.append("appinfo is null").append("\n");
				}
				desc.append("\n");

				desc.append("Organization Info").append("\n");
				Organization org = MeridianApplication.getCurrentApp().getOrganization();
				if (org != null) {
					desc.append("Org id: ").append(org.getId()).append("\n");
					desc.append("Org name: ").append(org.getName()).append("\n");
					desc.append("Account enabled: ").append(org.isAccountEnabled()).append("\n");
					desc.append("Location Sharing enabled: ").append(org.isLocationSharingEnabled()).append("\n");
				} else {
					desc.append("organization is null").append("\n");
				}
				desc.append("\n");

				desc.append("Maps").append("\n");
				List<MapInfo> maps = MeridianApplication.getCurrentApp().getMaps();
				// Each map contributes five lines, and a null group key prints as null instead of
				// throwing.
				if (maps != null && !maps.isEmpty())
					for (MapInfo map: maps) {
						desc.append("Map ").append(map.getKey().getId()).append(" - ").append(map.getName()).append("\n");
						desc.append("Group ").append(map.getGroupKey() != null ? map.getGroupKey().getId() : "null").append(" - ").append(map.getGroupName()).append("\n");
						desc.append("Default: ").append(map.isDefaultMap()).append("\n");
						desc.append("Invalid: ").append(map.isInvalid()).append("\n");
						desc.append("Outdoor: ").append(map.isOutdoor()).append("\n");
					}
				else {
					// Null and empty lists are told apart in the report.
					desc.append("maps is ").append(maps == null ? "null" : "empty").append("\n");
				}
				desc.append("\n");

				desc.append("Facilities").append("\n");
				List<Facility> facilities = MeridianApplication.getCurrentApp().getFacilities();
				if (facilities != null && !facilities.isEmpty()) {
					for (Facility facility : facilities) {
						desc.append("Facility: ").append(facility.getName()).append("\n");
					}
				} else {
					desc.append("facilities is ").append(facilities == null ? "null" : "empty").append("\n");
				}
			}
		} catch (Throwable t) {
			desc.append("\n");
			desc.append(t.getMessage());
			desc.append("\n");
		}

		return desc.toString();
	}
}
