/*
 * Shows the app's preference screen and wires each preference to the shared prefs manager and the
 * Meridian SDK, posting a SettingChangeEvent after most changes so other components can react. A
 * hidden debug section is added only when the persisted debug-unlocked flag is set. While that
 * flag is not set, a shake detector runs, and seven taps on the version row plus two shakes within
 * one activity instance set the flag and recreate the activity. The recreated onCreate then loads
 * the debug preference files. Preferences are looked up and bound in onPostCreate, after onCreate
 * has added every resource, and onResume refreshes default values from the prefs manager.
 */
package com.valrorio.appviewer.activities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.Toast;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.R;
import com.valrorio.appviewer.events.RestartAppEvent;
import com.valrorio.appviewer.events.SettingChangeEvent;
import com.valrorio.appviewer.utils.ShakeDetector;
import com.valrorio.appviewer.utils.WhitelabelPrefsManager;
import com.valrorio.appviewer.utils.WhitelabelUtils;
import com.valrorio.appviewer.utils.log.WhitelabelLogger;
import com.valrorio.meridian.Meridian;
import com.valrorio.meridian.campaigns.CampaignsService;
import com.valrorio.meridian.internal.debug.CampaignDebugActivity;
import com.valrorio.meridian.internal.util.Sku;
import com.valrorio.meridian.internal.util.Strings;
import com.valrorio.meridian.requests.MeridianRequest;

import java.util.Locale;

import net.hockeyapp.android.FeedbackManager;

public class SettingsActivity extends PreferenceActivity {
	private static final String PREF_VERSION = "pref_version";
	/**
	 * Delay, in milliseconds, between the restart toast and the hard-restart event posted after an
	 * environment change.
	 */
	private static final int RESTART_TIMEOUT = 2000;
    private static final WhitelabelLogger LOG = WhitelabelLogger.forTag("SettingsActivity");

	CheckBoxPreference allowLocation;
	CheckBoxPreference allowNotifications;
	ListPreference endpoint;
	CheckBoxPreference useSimulatedLocation;
    EditTextPreference setRouteSnapDistance;
    CheckBoxPreference showTags;
	
	/**
	 * Only created while debug mode is locked; onDestroy stops and clears it.
	 */
	ShakeDetector shakeDetector;
	/**
	 * Taps on the version row and shakes heard by this activity instance; both start at 0 on every
	 * creation, so recreate() resets them and the unlock must be completed within one instance.
	 */
	int clicksCounter = 0;
	int shakesCounter = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.prefs);

		// Debug resources must be added here, before onPostCreate looks up their preferences; the
		// debug lookups there run under the same check, so they only look for preferences that
		// were added.
		if (isDebugMenuUnlocked()) {
			addPreferencesFromResource(R.xml.debug_prefs);
			addPreferencesFromResource(R.xml.debug_campaigns);
			if (!Strings.isNullOrEmpty("")) {
				FeedbackManager.register(this, "", null);
			}
		} else {
			// Shake listening is set up only while locked, since shakes count only toward
			// unlocking.
			shakeDetector = new ShakeDetector(new ShakeDetector.Listener() {
				@Override
				public void hearShake() {
					shakesCounter++;
					unlockDebugMode();
				}
			});

			SensorManager sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
			shakeDetector.start(sensorManager);
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		// The version row is bound first; its click listener drives the tap half of the unlock.
		setVersionName();

		allowLocation = (CheckBoxPreference) findPreference("pref_location");
		allowLocation.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// Returning true lets the checkbox keep its new state too; the value is also
				// copied into the prefs manager and broadcast as a SettingChangeEvent keyed by the
				// preference key.
				WhitelabelPrefsManager.shared().setAllowLocation((boolean) newValue);
				SettingChangeEvent.setting("pref_location").value(newValue).post();
				return true;
			}
		});
		
		allowNotifications = (CheckBoxPreference) findPreference("pref_notifications");
		allowNotifications.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				WhitelabelPrefsManager.shared().setAllowNotifications((boolean) newValue);
				SettingChangeEvent.setting("pref_notifications").value(newValue).post();
				return true;
			}
		});
		// The notifications row is hidden when push is not enabled, but the field stays assigned,
		// so onResume can still use it.
		if (!WhitelabelUtils.isPushEnabled()) {
			getPreferenceScreen().removePreference(allowNotifications);
		}

		if (isDebugMenuUnlocked()) {
			if (!Strings.isNullOrEmpty("")) {
				findPreference("pref_feedback").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						FeedbackManager.showFeedbackActivity(SettingsActivity.this);
						return true;
					}
				});
			}
			
			endpoint = (ListPreference) findPreference("pref_environment");
			endpoint.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					// Choosing the environment already active (compared ignoring case) changes
					// nothing; any other value updates the stored environment, points the SDK's
					// API and tags base URIs at the manager's new values, and schedules a hard
					// restart RESTART_TIMEOUT ms later.
					if (!((String)newValue).equalsIgnoreCase(WhitelabelPrefsManager.shared().getEnvironment().toString())) {
						WhitelabelPrefsManager.shared().setEnvironment((String)newValue);
						Meridian.getShared().setAPIBaseUri(WhitelabelPrefsManager.shared().getAPIBaseUri());
						Meridian.getShared().setTagsBaseUri(WhitelabelPrefsManager.shared().getTagsAPIBaseUri());
						WhitelabelPrefsManager.shared().setEnvironment((String)newValue);
						Toast.makeText(SettingsActivity.this, "Restarting Application", Toast.LENGTH_SHORT).show();
						// The Handler binds to the calling thread's looper, the main thread for
						// preference callbacks, so the restart event is posted there after the
						// delay.
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								RestartAppEvent.hardRestart().post();
							}
						}, RESTART_TIMEOUT);
					}
					// Returning true in every case lets the list keep the chosen entry, even when
					// it matched the current environment.
					return true;
				}
			});
			
			useSimulatedLocation = (CheckBoxPreference) findPreference("pref_simulated_location");
			// The checkbox is seeded from the SDK rather than from stored prefs, so it shows what
			// the SDK currently enforces.
			useSimulatedLocation.setChecked(Meridian.getShared().shouldForceSimulatedLocation());
			useSimulatedLocation.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					Meridian.getShared().setForceSimulatedLocation((boolean) newValue);
					SettingChangeEvent.setting("pref_simulated_location").value(newValue).post();
					return true;
				}
			});

            setRouteSnapDistance = (EditTextPreference) findPreference("pref_route_snap_distance");
            // The summary shows the SDK's current distance; for example, 25 becomes "25 meters".
            setRouteSnapDistance.setSummary(String.format(Locale.getDefault(), "%d meters", Meridian.getShared().getRouteSnapDistance()));
			setRouteSnapDistance.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Empty or non-numeric text, for example "abc" or "", is refused and the
                    // distance is kept.
                    int distance;
                    try {
                        distance = Integer.valueOf((String) newValue);
                    } catch (NumberFormatException e) {
                        return false;
                    }
                    // The summary and the SDK are updated from the parsed int, while the event
                    // carries the raw text, for example "30" as a String.
                    setRouteSnapDistance.setSummary(String.format(Locale.getDefault(), "%d meters", distance));
					Meridian.getShared().setRouteSnapDistance(distance);
					SettingChangeEvent.setting("pref_route_snap_distance").value(newValue).post();
					return true;
				}
			});

            showTags = (CheckBoxPreference) findPreference("pref_show_tags");
            showTags.setChecked(Meridian.getShared().showTags());
            // When the SKU doesn't allow tags, the box is shown greyed out but still reflects the
            // SDK's value.
            if (!Sku.getShared().showTags()) {
                showTags.setEnabled(false);
            }
            showTags.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    Meridian.getShared().setShowTags((boolean) newValue);
                    SettingChangeEvent.setting("pref_show_tags").value(newValue).post();
                    return true;
                }
            });

            // Monitoring is stopped before the campaigns are reset and restarted in both the
            // success and the error callback, so it resumes whatever the reset's outcome.
            findPreference("pref_key_debug_campaign_clear")
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						CampaignsService.stopMonitoring(SettingsActivity.this, true);
						CampaignsService.resetAllCampaigns(
							SettingsActivity.this, MeridianApplication.getCurrentAppKey(),
							new MeridianRequest.Listener<Void>() {
								@Override
								public void onResponse(Void aVoid) {
									Toast.makeText(SettingsActivity.this, "Timeouts Cleared!", Toast.LENGTH_SHORT).show();
									CampaignsService.startMonitoring(SettingsActivity.this, MeridianApplication.getCurrentAppKey());
								}
							},
							new MeridianRequest.ErrorListener() {
								@Override
								public void onError(Throwable throwable) {
									Toast.makeText(SettingsActivity.this, "Failed to Reset!", Toast.LENGTH_SHORT).show();
									CampaignsService.startMonitoring(SettingsActivity.this, MeridianApplication.getCurrentAppKey());
								}
							}
						);
						return true;
					}
				});

			// Opens the campaign debug screen with the current app key and whether user
			// notifications are enabled.
			findPreference("pref_key_debug_campaigns")
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {

						final Intent intent = new Intent(getApplicationContext(), CampaignDebugActivity.class);
						intent.putExtra("EDITOR_KEY_EXTRA",
								   MeridianApplication.getCurrentAppKey());
						intent.putExtra("NOTIFICATIONS_ACTIVE_EXTRA",
								   WhitelabelUtils.areUserNotificationsEnabled());
						SettingsActivity.this.startActivity(intent);
						return true;
					}
				});
		}
	}

	@Override
	protected void onResume() {
		// allowLocation and allowNotifications were bound in onPostCreate, which runs before
		// onResume, so they are non-null here; only their default values are refreshed from the
		// prefs manager.
		allowLocation.setDefaultValue(WhitelabelPrefsManager.shared().getAllowLocation());
		allowNotifications.setDefaultValue(WhitelabelPrefsManager.shared().getAllowNotifications());
		// endpoint is looked up only when debug mode is unlocked, so it is null otherwise.
		if (isDebugMenuUnlocked() && endpoint != null) {
			endpoint.setDefaultValue(WhitelabelPrefsManager.shared().getEnvironment());
		}
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stopping the detector releases the accelerometer, and dropping the listener stops shakes
		// that arrive after destroy from reaching this activity.
		if (shakeDetector != null) {
			shakeDetector.stop();
			shakeDetector.setListener(null);
			shakeDetector = null;
		}
	}

	private void setVersionName() {
		// If the package lookup throws, the summary falls back to the bare app name; otherwise,
		// for app name "Viewer", versionName "2.1" and versionCode 40, it reads "Viewer 2.1 (40)".
		String version = getString(R.string.app_name);
		try {
			PackageInfo packageInfo = getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0);
			version = String.format("%s %s (%s)", version, packageInfo.versionName, packageInfo.versionCode);
		} catch (Throwable t) {
			LOG.wtf("PackageManager couldn't find app package", t);
		}
		
		Preference versionPref = findPreference(PREF_VERSION);
		versionPref.setSummary(version);
		versionPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Each tap counts toward the seven needed; the unlock check runs after every tap
				// and every shake, so whichever arrives last completes it.
				clicksCounter++;
				unlockDebugMode();
				return true;
			}
		});
	}

	private void unlockDebugMode() {
		// Both thresholds must be met; for example, 7 taps and 1 shake do nothing until a second
		// shake arrives. After the unlock, recreate() builds no detector, so shakesCounter stays 0
		// and this check cannot pass again.
		if (clicksCounter >= 7 && shakesCounter >= 2) {
			Toast.makeText(this, "Debug mode unlocked", Toast.LENGTH_LONG).show();
			WhitelabelPrefsManager.shared().setDebugModeUnlocked(true);
			recreate();
		}
	}

	/**
	 * Reads the persisted flag, so the unlocked state carries over to later launches.
	 */
	private boolean isDebugMenuUnlocked() {
		return WhitelabelPrefsManager.shared().isDebugModeUnlocked();
	}
}
