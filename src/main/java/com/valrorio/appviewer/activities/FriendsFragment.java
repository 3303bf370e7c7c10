/*
 * Shows the friends user's friends grouped by location, with buttons to create an invite and to
 * start or pause sharing the device's own location, all through the shared LocationSharing
 * singleton. Private marker events are posted on the event bus and handled on the main thread by
 * the @Subscribe methods: RetrieveInvitesEvent reloads friends and then invites,
 * CheckSharingButtonEvent restyles the sharing button, and Start/StopSharingEvent begin or end
 * location posting. The end of posting is reported back through the LocationSharing.Listener
 * callbacks onPostingLocationUpdatesStarted and onPostingLocationUpdatesStopped. While resumed, a
 * timer posts a refresh every five seconds. The adapter flattens the grouped friends map into a
 * buttons row followed by a header and its friends for each location.
 */
package com.valrorio.appviewer.activities;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.ShareCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.R;
import com.valrorio.appviewer.app.App;
import com.valrorio.appviewer.events.BaseEvent;
import com.valrorio.appviewer.events.ChangeToolbarEvent;
import com.valrorio.appviewer.events.OpenLinkEvent;
import com.valrorio.appviewer.events.OpenLocationEvent;
import com.valrorio.appviewer.models.Link;
import com.valrorio.appviewer.services.LocationSharingService;
import com.valrorio.appviewer.utils.Strings;
import com.valrorio.appviewer.utils.Validator;
import com.valrorio.appviewer.utils.glide.CropCircleTransformation;
import com.valrorio.appviewer.utils.glide.GrayscaleTransformation;
import com.valrorio.appviewer.utils.log.WhitelabelLogger;
import com.valrorio.appviewer.utils.views.Dialogs;
import com.valrorio.appviewer.utils.views.ViewUtils;
import com.valrorio.meridian.internal.analytics.MeridianAnalytics;
import com.valrorio.meridian.internal.util.Dev;
import com.valrorio.meridian.locationsharing.Friend;
import com.valrorio.meridian.locationsharing.Invite;
import com.valrorio.meridian.locationsharing.Location;
import com.valrorio.meridian.locationsharing.LocationSharing;
import com.valrorio.meridian.locationsharing.LocationSharingException;
import com.valrorio.meridian.locationsharing.LocationSharingUtils;
import com.valrorio.meridian.maps.directions.DirectionsDestination;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Friends list page.
 * Displays the list of friends.
 */
@SuppressWarnings({"UnusedDeclaration", "SameParameterValue"})
public class FriendsFragment extends BaseEventedMainActivityFragment implements LocationSharing.Listener {

	// Argument key for an invite to accept; onStart reads it once and then clears the arguments.
	private static final String ARG_INVITE_KEY = "INVITE_KEY";

	private static final WhitelabelLogger LOG = WhitelabelLogger.forTag("FriendsFragment").andFeature(WhitelabelLogger.Feature.LOCATION_SHARING);

	public static FriendsFragment newInstance() {
		return new FriendsFragment();
	}

	// An empty or null key is treated by onStart the same as no invite and only triggers a list
	// refresh.
	public static FriendsFragment newInstance(String inviteKey) {
		FriendsFragment fragment = new FriendsFragment();
		Bundle args = new Bundle();
		args.putString(ARG_INVITE_KEY, inviteKey);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	protected ChangeToolbarEvent getToolbarStyle() {
		return ChangeToolbarEvent.forStyle(ChangeToolbarEvent.ToolbarStyle.SOLID);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup parent, @Nullable Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_friends, parent, false);

		setTitle("Friends"); //TODO: translate
		setHasOptionsMenu(true);

		pullToRefresh = (SwipeRefreshLayout)rootView.findViewById(R.id.friends_refresh);
		// A pull posts the same refresh the timer posts; the spinner is turned off in every
		// success and error branch of onRetrieveInvitesEvent.
		pullToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			public void onRefresh() {
				new RetrieveInvitesEvent().post();
			}
		});

		friendsList = (RecyclerView) rootView.findViewById(R.id.friends_list);
		friendsList.setLayoutManager(new LinearLayoutManager(friendsList.getContext()));
		friendsList.setHasFixedSize(true);
		// With no item animator, the full rebinds caused by notifyDataSetChanged on every
		// five-second refresh are applied without change animations.
		friendsList.setItemAnimator(null);
		friendsAdapter = new FriendsAdapter();
		// Stable ids come from getItemId: 0 for the buttons row, the position for a header and the
		// hash of the friend key for a friend row.
		friendsAdapter.setHasStableIds(true);
		friendsList.setAdapter(friendsAdapter);

		return rootView;
	}

	@Override
	public void onStart() {
		super.onStart();

		// Registers for the listener callbacks such as onPostingLocationUpdatesStarted; the
		// listener is removed again in onDestroy.
		LocationSharing.shared().addListener(this);
		// The app key is set before any of the LocationSharing calls below are made.
		LocationSharing.shared().setAppKey(MeridianApplication.getCurrentAppKey());

		// Without a friends user nothing is loaded here; only the Link.friends(0) link is posted.
		if (MeridianApplication.getFriendsUser() == null) {
			OpenLinkEvent.link(Link.friends(0)).post();
		} else {
			MeridianAnalytics.screen("Friends");

			if (getArguments() != null && !Strings.isNullOrEmpty(getArguments().getString(ARG_INVITE_KEY))) {
				String inviteKey = getArguments().getString(ARG_INVITE_KEY);
				// Clearing the arguments stops a later onStart from accepting the same invite a
				// second time.
				getArguments().clear();

				final Dialog loading = Dialogs.loadingDialog(
						getActivity(),
						getString(R.string.friends_location_sharing_accepting_invite));
				loading.show();
				// On success the new friend is announced with an UNDO action, own location sharing
				// is started and the list is reloaded.
				LocationSharing.shared().acceptInvite(inviteKey, new LocationSharing.Callback<Friend>() {
					@Override
					public void onSuccess(final Friend newFriend) {
						loading.dismiss();
						// The snackbar needs the view, which is gone once the user has left.
						if (newFriend != null && getView() != null) {
							Snackbar snackbar = Snackbar.make(
									getView(),
									getString(R.string.friends_location_sharing_is_now_friend, newFriend.getFullName()),
									Snackbar.LENGTH_LONG)
									.setAction("UNDO", new View.OnClickListener() {
										@Override
										public void onClick(View view) {
											// The undo passes a null callback, so the removal
											// shows up in the list only at the next refresh.
											LocationSharing.shared().removeFriend(newFriend.getKey(), null);
										}
									});
							snackbar.show();
						}

						// StartSharingEvent does nothing when the upload service is already
						// running, so accepting while sharing just keeps sharing.
						new StartSharingEvent().post();
						new RetrieveInvitesEvent().post();
					}

					@Override
					public void onError(LocationSharingException lse) {
						// need to manually check if the fragment is still attached, since this
						// callback can still be called if the component is removed and getView == null
						// is not enough, the fragment can still have "isAdded = true" and in that case
						// the getActivity will still be valid and the getString should succeed
						if (isAdded()) {
							loading.dismiss();
							String error = getString(R.string.wl_error_generic);
							if (getActivity() != null && !Strings.isNullOrEmpty(lse.getErrorCode())) {
								// The server error code picks a localized message, e.g. code "X_Y"
								// looks up the string resource friends_location_sharing_error_x_y;
								// getIdentifier returns 0 when no such resource exists, which
								// keeps the generic message.
								String cleanErrorCode = "friends_location_sharing_error_" + lse.getErrorCode().toLowerCase();
								int errorResourceId = getResources().getIdentifier(cleanErrorCode, "string", pullToRefresh.getContext().getPackageName());
								if (errorResourceId != 0) {
									error = getString(errorResourceId);
								}
							}
							Dialogs.message(
									getActivity(),
									getString(R.string.wl_error),
									error).show();
						}
					}
				});
			} else {
				new RetrieveInvitesEvent().post();
			}
			// The button may not exist yet if the buttons row has not been bound;
			// onCheckSharingButtonEvent checks for that.
			new CheckSharingButtonEvent().post();
		}

	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		LocationSharing.shared().removeListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// A cancelled Timer or TimerTask cannot be scheduled again, so onPause drops both and a
		// fresh pair is built here on each resume.
		if (refreshListTimer == null) {
			refreshListTimer = new Timer();
		}
		if (refreshListTimerTask == null) {
			refreshListTimerTask = new TimerTask() {
				@Override
				public void run() {
					new RetrieveInvitesEvent().post();
				}
			};
		}
		// The first run is immediate (new Date()), then every 5000 ms; the task runs on the
		// Timer's own thread and only posts the event, whose handler runs on the main thread.
		refreshListTimer.schedule(refreshListTimerTask, new Date(), 5000);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Both are cancelled and nulled here so the refresh stops while paused and onResume builds
		// new ones.
		refreshListTimer.cancel();
		refreshListTimer = null;
		refreshListTimerTask.cancel();
		refreshListTimerTask = null;
	}

	@Override
	public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// The profile item is added only when a friends user exists and either accounts are
		// disabled for the app or there is no user session.
		if (MeridianApplication.getFriendsUser() != null
				&& (!MeridianApplication.getCurrentApp().isAccountEnabled() || MeridianApplication.getUserSession() == null)) {
			inflater.inflate(R.menu.friends, menu);

			final MenuItem menuItem = menu.findItem(R.id.action_profile);
			// A valid photo URL is loaded and cropped to a circle at 50dp; otherwise an initials
			// bitmap in the theme's primary colour is used instead.
			if (Validator.isURLValid(MeridianApplication.getFriendsUser().getPhotoURL())) {
				Glide.with(getContext().getApplicationContext())
						.load(MeridianApplication.getFriendsUser().getPhotoURL())
						.asBitmap()
						.transform(new CropCircleTransformation(Glide.get(getActivity().getApplicationContext()).getBitmapPool()))
						.into(new SimpleTarget<Bitmap>(
								Math.round(Dev.get().dpToPix(50.0f)),
								Math.round(Dev.get().dpToPix(50.0f))) {
							@Override
							public void onResourceReady(Bitmap bitmap, GlideAnimation anim) {
								// The load finishes asynchronously, so the icon is set only if the
								// fragment still has an activity.
								if (getActivity() != null) {
									menuItem.setIcon(new BitmapDrawable(getActivity().getResources(), bitmap));
								}
							}
						});
			} else {
				Bitmap initialsBitmap = MeridianApplication.getFriendsUser().getInitialsBitmap(
						Dev.get().dpToPix(50.0f),
						Dev.get().dpToPix(50.0f),
						Dev.get().dpToPix(24.0f),
						MeridianApplication.getCurrentApp().getAppTheme().getPrimaryColor());
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				// The initials bitmap is encoded to PNG bytes so it can go through Glide's
				// fromBytes pipeline and get the same circle transformation; PNG is lossless, so
				// the quality value of 100 has no effect.
				initialsBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
				Glide.with(getContext().getApplicationContext())
						.fromBytes()
						.load(stream.toByteArray())
						.bitmapTransform(new CropCircleTransformation(Glide.get(getContext()).getBitmapPool(), Dev.get().dpToPix(2.0f)))
						.into(new SimpleTarget<GlideDrawable>(
								Dev.get().dpToPix(50.0f),
								Dev.get().dpToPix(50.0f)) {
							@Override
							public void onResourceReady(GlideDrawable glideDrawable, GlideAnimation anim) {
								if (getActivity() != null) {
									// The cast relies on the decoded PNG being handed back by
									// Glide as a GlideBitmapDrawable.
									menuItem.setIcon(new BitmapDrawable(getActivity().getResources(), ((GlideBitmapDrawable) glideDrawable).getBitmap()));
								}
							}
						});
			}
		}
	}

	// Returns true only for the profile item; any other item returns false and is left to other
	// handlers.
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_profile) {
			// Opens the account page when accounts are enabled and a session exists, and
			// Link.friends(1) in every other case.
			if (MeridianApplication.getCurrentApp().isAccountEnabled() && MeridianApplication.getUserSession() != null) {
				OpenLinkEvent.link(Link.account()).post();
			} else {
				OpenLinkEvent.link(Link.friends(1)).post();
			}
			return true;
		}

		return false;
	}

	// Two calls are chained: friends are fetched first, and only after they succeed are invites
	// fetched, so a failed friends call never reaches the invite step.
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onRetrieveInvitesEvent(RetrieveInvitesEvent ev) {
		LocationSharing.shared().getFriends(new LocationSharing.Callback<List<Friend>>() {
			@Override
			public void onSuccess(final List<Friend> retrievedFriends) {
				// The old map is emptied, then replaced by the grouping from
				// sortFriendsByBuilding, whose keys are the location ids the adapter walks.
				friends.clear();
				friends = LocationSharingUtils.sortFriendsByBuilding(retrievedFriends);
				friendsAdapter.notifyDataSetChanged();

				if (retrievedFriends == null || retrievedFriends.isEmpty()) {
					// noFriendsMessage is assigned only when the adapter creates the buttons row.
					noFriendsMessage.setVisibility(View.VISIBLE);
				} else {
					noFriendsMessage.setVisibility(View.GONE);
				}
				LocationSharing.shared().getInvites(new LocationSharing.Callback<List<Invite>>() {
					@Override
					public void onSuccess(List<Invite> invites) {
						pullToRefresh.setRefreshing(false);
						// The sharing button is enabled when there is at least one friend or one
						// pending invite, e.g. no friends and one invite still enables it.
						if ((friends != null && !friends.isEmpty()) || (invites != null && !invites.isEmpty())) {
							startSharing.setEnabled(true);
						} else {
							startSharing.setEnabled(false);
						}
						new CheckSharingButtonEvent().post();
						// The hint to start sharing appears at most once per fragment instance,
						// and only while not uploading with at least one friend; it uses the
						// activity's content view rather than getView.
						if (!LocationSharing.shared().isUploadingServiceRunning() && friends != null && !friends.isEmpty() && !startSharingMessageShown && getActivity() != null) {
							Snackbar.make(getActivity().findViewById(android.R.id.content), getString(R.string.friends_location_sharing_share_to_see), Snackbar.LENGTH_LONG)
									.setAction("OK", new View.OnClickListener() {
										@Override
										public void onClick(View v) {
										}
									})
									.show();
							startSharingMessageShown = true;
						}
					}

					@Override
					public void onError(LocationSharingException lse) {
						pullToRefresh.setRefreshing(false);
						LOG.e("Error retrieving invites", lse);
					}
				});
			}

			@Override
			public void onError(LocationSharingException lse) {
				pullToRefresh.setRefreshing(false);
				LOG.e("Error retrieving friends", lse);
			}
		});

	}

	// The relative compound drawable calls need API level 17, hence the target annotation.
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onCheckSharingButtonEvent(CheckSharingButtonEvent ev) {
		if (startSharing != null) {
			// Text and start icon show the action the button will take: pause while uploading,
			// resume otherwise.
			if (LocationSharing.shared().isUploadingServiceRunning()) {
				startSharing.setCompoundDrawablesRelativeWithIntrinsicBounds(getActivity().getResources().getDrawable(R.drawable.ic_friends_pausesharing), null, null, null);
				startSharing.setText(getString(R.string.friends_location_sharing_pause_sharing));
			} else {
				startSharing.setCompoundDrawablesRelativeWithIntrinsicBounds(getActivity().getResources().getDrawable(R.drawable.ic_friends_resumesharing), null, null, null);
				startSharing.setText(getString(R.string.friends_location_sharing_resume_sharing));
			}
			int tintColor;
			// Colour: enabled and uploading is red, enabled and not uploading is the theme's
			// primary colour, disabled is gray.
			if (startSharing.isEnabled()) {
				if (LocationSharing.shared().isUploadingServiceRunning()) {
					tintColor = getResources().getColor(R.color.md_red_500);
				} else {
					tintColor = MeridianApplication.getCurrentApp().getAppTheme().getPrimaryColor();
				}
			} else {
				tintColor = Color.GRAY;
			}
			startSharing.setTextColor(tintColor);
			// Index 0 of the relative drawables is the start drawable set just above, so the icon
			// takes the same tint as the text.
			ViewUtils.tintDrawable(startSharing.getCompoundDrawablesRelative()[0], tintColor);
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onStartSharingEvent(StartSharingEvent ev) {
		// The loading dialog is kept in startSharingDialog and is dismissed when the listener
		// reports that posting has started.
		if (!LocationSharing.shared().isUploadingServiceRunning()) {
			startSharingDialog = Dialogs.loadingDialog(getActivity(), getString(R.string.friends_location_sharing_starting_location_sharing_service));
			startSharingDialog.show();
			LocationSharing.shared().startPostingLocationUpdates(getActivity());
		}
	}

	// Listener callback after posting starts; all rows are rebound so avatars switch from
	// grayscale to colour, the button is restyled and the ongoing notification is posted.
	public void onPostingLocationUpdatesStarted() {
		if (startSharingDialog != null) {
			// The dialog is dismissed only while attached, but its reference is cleared in every
			// case.
			if (isAdded()) {
				startSharingDialog.dismiss();
			}
			startSharingDialog = null;
		}

		friendsAdapter.notifyDataSetChanged();
		new CheckSharingButtonEvent().post();
		doNotificationWhenAdded();
	}

	// Polls on a background Timer every 500 ms, starting after 500 ms, until the fragment is
	// added, then posts the notification once.
	private void doNotificationWhenAdded() {
		final Timer timer = new Timer();
		final TimerTask task = new TimerTask() {
			@Override
			public void run() {
				if (isAdded() == true) {
					// The timer is cancelled before posting, so the task does not fire again on
					// the next 500 ms tick.
					timer.cancel();
					doNotification();
				}
			}
		};
		timer.schedule(task, 500, 500);
	}

	private void doNotification() {
		// An optional "ic_notification" drawable in the app's package is used when present;
		// getIdentifier returns 0 when it is missing and the launcher icon is used.
		int icon = getResources().getIdentifier("ic_notification", "drawable", getActivity().getPackageName());
		if (icon == 0) {
			icon = R.drawable.ic_launcher;
		}
		NotificationManager notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification is ongoing and not auto-cancelled, has a pause action backed by
		// LocationSharing's stop intent, and opens MainActivity when tapped.
		Notification notification = new NotificationCompat.Builder(getActivity().getApplicationContext())
				.setContentTitle(getString(R.string.friends_location_sharing_notification_sharing_location))
				.setContentText(getString(R.string.friends_location_sharing_notification_sharing_location_explain))
				.addAction(R.drawable.ic_friends_pausesharing, getString(R.string.friends_location_sharing_pause_sharing), LocationSharing.shared().getStopPendingIntent(getActivity().getApplicationContext()))
				.setOngoing(true)
				.setContentIntent(PendingIntent.getActivity(getActivity().getApplicationContext(), NOTIFICATION_ID, new Intent(getActivity(), MainActivity.class), 0))
				.setStyle(new NotificationCompat.BigTextStyle().bigText(getString(R.string.friends_location_sharing_notification_sharing_location_explain)))
				.setSmallIcon(icon)
				.setWhen(System.currentTimeMillis())
				.setAutoCancel(false)
				.build();
		// NOTIFICATION_ID is used both as the PendingIntent request code and as the notification
		// id, so a repeated call replaces the same notification.
		notificationManager.notify(NOTIFICATION_ID, notification);
		if (isAdded()) {
			// The location sharing service is started with the current app key only if the
			// fragment is still attached, since getActivity is needed for it.
			getActivity().startService(LocationSharingService.getIntent(getActivity().getApplicationContext(), MeridianApplication.getCurrentAppKey()));
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onStopSharingEvent(StopSharingEvent ev) {
		// Mirrors onStartSharingEvent: nothing happens unless the upload service is running.
		if (LocationSharing.shared().isUploadingServiceRunning()) {
			stopSharingDialog = Dialogs.loadingDialog(getActivity(), getString(R.string.friends_location_sharing_stopping_sharing));
			stopSharingDialog.show();
			LocationSharing.shared().stopPostingLocationUpdates(getActivity());
		}
	}

	// Listener callback after posting stops; rows are rebound so avatars go grayscale and names
	// grey, and the button is restyled.
	public void onPostingLocationUpdatesStopped() {
		if (stopSharingDialog != null) {
			stopSharingDialog.dismiss();
			stopSharingDialog = null;
		}
		friendsAdapter.notifyDataSetChanged();
		new CheckSharingButtonEvent().post();
	}

	@SuppressWarnings("FieldCanBeLocal")
	RecyclerView friendsList;
	@SuppressWarnings("FieldCanBeLocal")
	AppCompatButton createInvite;
	@SuppressWarnings("FieldCanBeLocal")
	AppCompatButton startSharing;
	SwipeRefreshLayout pullToRefresh;
	TextView noFriendsMessage;
	FriendsAdapter friendsAdapter;
	Timer refreshListTimer;
	TimerTask refreshListTimerTask;
	// Friends grouped by location key; every position calculation in the adapter walks this map.
	Map<String, List<Friend>> friends = new HashMap<>();
	// Set after the start-sharing hint is shown once and not reset anywhere in this class.
	boolean startSharingMessageShown;
	Dialog startSharingDialog, stopSharingDialog;
	// Used both as the notification id and as the request code of its content intent.
	public static final int NOTIFICATION_ID = 1234321;

	// Asks for confirmation first; only the positive button calls removeFriend, and an error is
	// only logged.
	private void removeFriend(Context context, final Friend friend) {
		Dialogs.message(
				context,
				getString(R.string.friends_location_sharing_remove_friend),
				getString(R.string.friends_location_sharing_remove_sure),
				getString(R.string.friends_location_sharing_remove),
				new Dialogs.Callback() {
					@Override
					public void onPositiveButton(DialogInterface dialog, int which) {
						LocationSharing.shared().removeFriend(friend.getKey(), new LocationSharing.Callback<Void>() {
							@Override
							public void onSuccess(Void result) {
								// The snackbar and the following refresh both happen only while
								// the fragment still has its view.
								if (getView() != null) {
									Snackbar snackbar = Snackbar.make(getView(), getString(R.string.friends_location_sharing_remove_success), Snackbar.LENGTH_LONG)
											.setAction(getString(R.string.friends_location_sharing_undo).toUpperCase(), new View.OnClickListener() {
												@Override
												public void onClick(View view) {
												}
											});
									snackbar.show();
									new RetrieveInvitesEvent().post();
								}
							}

							@Override
							public void onError(LocationSharingException lse) {
								LOG.e("Error removing friend", lse);
							}
						});
					}
				}).show();
	}

	// Builds the "last seen" text: e.g. a timestamp 90 s old exceeds one minute and gives a
	// relative span at minute resolution ("1 minute ago").
	private String getLastTimeSeen(Location friendLocation) {
		StringBuilder timeSeen = new StringBuilder();
		// A timestamp at most 60000 ms old, or one in the future, shows the "now" string instead.
		if (System.currentTimeMillis() - friendLocation.getTimestamp().getTime() > DateUtils.MINUTE_IN_MILLIS && friendLocation.getTimestamp().getTime() <= System.currentTimeMillis()) {
			timeSeen.append(DateUtils.getRelativeTimeSpanString(
					friendLocation.getTimestamp().getTime(),
					System.currentTimeMillis(),
					DateUtils.MINUTE_IN_MILLIS));
		} else {
			timeSeen.append(getString(R.string.friends_location_sharing_now));
		}
		return timeSeen.toString();
	}

	// Position 0 is the buttons row; after it, each location key with a non-null list contributes
	// a header row and then its friends. E.g. for {appId: [A, B], "b2": [C]}: 0 buttons, 1 header
	// appId, 2 A, 3 B, 4 header b2, 5 C.
	class FriendsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

		private final int TYPE_HEADER = 0;
		private final int TYPE_FRIEND = 1;
		private final int TYPE_BUTTONS = 2;

		/**
		 * creates an intent to share the invite and fires it.
		 *
		 * @param invite the invite to share.
		 */
		private void shareInvite(Invite invite){
			// The shared text is the localized message with the app name, a space and the invite's
			// share URL; the intent is started directly, and sharing is then started as well.
			Intent shareIntent = ShareCompat.IntentBuilder.from(getActivity())
					.setText(getString(R.string.friends_location_sharing_want_to_share, getString(R.string.app_name)) + " " + invite.getShareUrl())
					.setType("text/plain")
					.getIntent();
			startActivity(shareIntent);
			new StartSharingEvent().post();
		}

		class FriendViewHolder extends RecyclerView.ViewHolder {
			ImageView avatar;
			TextView name;
			TextView info;
			View container;
			/**
			 * Cache of what the holder currently shows, so the avatar is reloaded only when the
			 * friend or the sharing state changes.
			 */
			String friendKey;
			boolean sharingLocation;

			FriendViewHolder(View v) {
				super(v);
				container = v;
				avatar = (ImageView) v.findViewById(R.id.friends_list_item_avatar);
				name = (TextView) v.findViewById(R.id.friends_list_item_name);
				info = (TextView) v.findViewById(R.id.friends_list_item_location);
			}
		}

		/**
		 * With the example map, position 5 gives index 4; appId's header brings it to 3, which is
		 * not below 2 so it drops to 1; b2's header brings it to 0, giving C. Returns null if the
		 * position lies past every list.
		 */
		public Friend getFriend(int position) {
			int friendIndex = position - 1;	// first one is not a friend, it is the header
			Friend theOne = null;
			for (String key : getSortedKeys()) {
				List<Friend> friendsForThisLocation = friends.get(key);
				if (friendsForThisLocation == null) {
					continue;
				}
				// minus 1 for section header
				friendIndex = friendIndex - 1;
				if (friendIndex >= friendsForThisLocation.size()) {
					friendIndex = friendIndex - friendsForThisLocation.size();
				} else {
					theOne = friendsForThisLocation.get(friendIndex);
					break;
				}
			}
			return theOne;
		}

		/**
		 * Keys in natural string order, with the current app id always first and "no_location"
		 * always last; either may be absent from the map, and callers skip keys whose list is
		 * null.
		 */
		public List<String> getSortedKeys() {
			Set<String> keysSet = new HashSet<>(friends.keySet());
			keysSet.remove(MeridianApplication.getCurrentAppId());
			keysSet.remove("no_location");

			List<String> keysList = new ArrayList<>(keysSet);
			Collections.sort(keysList);
			keysList.add(0, MeridianApplication.getCurrentAppId());
			keysList.add("no_location");
			return keysList;
		}

		/**
		 * Walks the same layout as getFriend: e.g. position 4 gives index 3; appId subtracts its
		 * header and 2 friends to reach 0, so b2 is the key.
		 */
		public String getHeaderTitle(int position) {
			int friendIndex = position - 1;	// first one is not a friend, it is the header
			String finalKey = "";
			for (String key : getSortedKeys()) {
				List<Friend> friendsForThisLocation = friends.get(key);
				if (friendsForThisLocation == null) {
					continue;
				}
				if (friendIndex == 0) {
					finalKey = key;
					break;
				} else {
					friendIndex = friendIndex - 1;	// minus the header
					friendIndex = friendIndex - friendsForThisLocation.size();
				}
			}

			String header = "";

			// No matching key gives an empty title; "no_location" gets the "not available" text;
			// any other key is matched against the ids of the known locations, and stays empty if
			// none match.
			if (Strings.isNullOrEmpty(finalKey)) {
				header = "";
			} else if ("no_location".equals(finalKey)) {
				header = getString(R.string.friends_location_sharing_location_not_available);
			} else {
				for (App app : MeridianApplication.getAllLocations()) {
					if (app.getAppInfo().getAppKey().getId().equals(finalKey)) {
						header = app.getAppInfo().getName();
						break;
					}
				}
			}

			return header;
		}

		/**
		 * With the example map, position 4 reaches index 0 exactly at key b2 and is a header;
		 * position 5 stops inside b2's list and is a friend.
		 */
		@Override
		public int getItemViewType(int position) {
			int type = TYPE_FRIEND;
			if (position == 0) {
				type = TYPE_BUTTONS;
			} else {
				int friendIndex = position - 1;	// first one is not a friend, it is the header
				for (String key : getSortedKeys()) {
					if (friendIndex == 0) {
						type = TYPE_HEADER;
						break;
					}
					if (friends.get(key) != null) {
						friendIndex = friendIndex - 1;	// minus the header
						if (friendIndex < friends.get(key).size()) {
							break;
						} else {
							friendIndex = friendIndex - friends.get(key).size();
						}
					}
				}
			}
			return type;
		}

		@Override
		public long getItemId(int position) {
			long id;
			if(position == 0){
				id = 0;
			}else if (getItemViewType(position) == TYPE_HEADER) {
				id = position;
			} else {
				// Friend ids are the hash of the friend key, widened to a long, so a friend keeps
				// its id when it moves position.
				id = getFriend(position).getKey().hashCode();
			}

			return id;
		}

		@Override
		public int getItemCount() {
			// The count walks the map's keys directly rather than getSortedKeys, but counts the
			// same rows: 1 + (1 + 2) + (1 + 1) = 6 for the example map.
			int count = 1;	// createInvite + startSharing buttons
			if (friends != null) {
				for (String key : friends.keySet()) {
					if (friends.get(key) != null) {
						count++;	// header
						count += friends.get(key).size();
					}
				}
			}
			return count;
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			RecyclerView.ViewHolder viewHolder;
			if(viewType == TYPE_BUTTONS){
				View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_friends_header, parent, false);
				viewHolder = new ButtonsViewHolder(v);
			} else if (viewType == TYPE_HEADER) {
				RelativeLayout rl = (RelativeLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_event_list_section_title, parent, false);
				viewHolder = new HeaderViewHolder(rl);
			} else {
				View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_friends_item, parent, false);
				viewHolder = new FriendViewHolder(v);
			}
			return viewHolder;
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder theHolder, int position) {
			if(getItemViewType(position) == TYPE_BUTTONS){
				// buttons - already binded on holder set-up
			}else if (getItemViewType(position) == TYPE_HEADER) {
				HeaderViewHolder h = (HeaderViewHolder)theHolder;
				h.sectionName.setText(getHeaderTitle(position));
				h.sectionName.setTextColor(MeridianApplication.getCurrentApp().getAppTheme().getPrimaryColor());
				// The separator is hidden on the first header, which sits right below the buttons
				// row.
				if (position == 1) {
					h.separator.setVisibility(View.INVISIBLE);
				} else {
					h.separator.setVisibility(View.VISIBLE);
				}
			} else {
				final FriendViewHolder holder = (FriendViewHolder)theHolder;
				final Friend friend = getFriend(position);
				// The avatar load is skipped when this holder already shows this friend in the
				// current sharing state, which keeps the five-second refresh from reloading every
				// image.
				if (holder.friendKey == null || !holder.friendKey.equals(friend.getKey()) || holder.sharingLocation != LocationSharing.shared().isUploadingServiceRunning()) {
					holder.friendKey = friend.getKey();
					holder.sharingLocation = LocationSharing.shared().isUploadingServiceRunning();
					if (Validator.isURLValid(friend.getPhotoUrl())) {
						// Avatars are in colour while the device is uploading its location and
						// grayscale while it is not.
						if(LocationSharing.shared().isUploadingServiceRunning()){
							Glide.with(holder.avatar.getContext().getApplicationContext())
									.load(friend.getPhotoUrl())
									.bitmapTransform(new CropCircleTransformation(Glide.get(holder.avatar.getContext()).getBitmapPool()))
									.into(holder.avatar);
						}else{
							Glide.with(holder.avatar.getContext().getApplicationContext())
									.load(friend.getPhotoUrl())
									.bitmapTransform(new GrayscaleTransformation(Glide.get(holder.avatar.getContext()).getBitmapPool()))
									.into(holder.avatar);
						}
					} else {
						// Without a photo URL an initials bitmap at 48dp is encoded to PNG bytes
						// and run through Glide for the same circle or grayscale treatment.
						Bitmap initialsBitmap = friend.getInitialsBitmap(
								Dev.get().dpToPix(48.0f),
								Dev.get().dpToPix(48.0f),
								Dev.get().dpToPix(24.0f),
								MeridianApplication.getCurrentApp().getAppTheme().getPrimaryColor());
						ByteArrayOutputStream stream = new ByteArrayOutputStream();
						initialsBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
						if (LocationSharing.shared().isUploadingServiceRunning()) {
							Glide.with(getActivity().getApplicationContext())
									.fromBytes()
									.load(stream.toByteArray())
									.bitmapTransform(new CropCircleTransformation(Glide.get(holder.avatar.getContext()).getBitmapPool(), Dev.get().dpToPix(2.0f)))
									.dontAnimate()
									.into(new SimpleTarget<GlideDrawable>() {
										@Override
										public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> glideAnimation) {
											holder.avatar.setImageBitmap(((GlideBitmapDrawable) resource).getBitmap());
										}
									});
						} else {
							Glide.with(getActivity().getApplicationContext())
									.fromBytes()
									.load(stream.toByteArray())
									.bitmapTransform(new GrayscaleTransformation(Glide.get(holder.avatar.getContext()).getBitmapPool()))
									.dontAnimate()
									.into(new SimpleTarget<GlideDrawable>() {
										@Override
										public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> glideAnimation) {
											holder.avatar.setImageBitmap(((GlideBitmapDrawable) resource).getBitmap());
										}
									});
						}
					}
				}
				// Name, info and click handling are set on every bind, unlike the avatar.
				holder.name.setText(friend.getFullName());
				if (LocationSharing.shared().isUploadingServiceRunning()) {
					holder.name.setTextColor(getResources().getColor(R.color.black));
					String info = "";
					// The last-seen text shows only when the friend shares and has a location; an
					// empty text hides the info line.
					if (friend.getLocation() != null && friend.isSharing()) {
						info = getLastTimeSeen(friend.getLocation());
					}
					holder.info.setText(info);
					if (Strings.isNullOrEmpty(info)) {
						holder.info.setVisibility(View.GONE);
					} else {
						holder.info.setVisibility(View.VISIBLE);
					}
					// A sharing friend offers map, directions and remove; a friend who does not
					// share offers only remove.
					if (friend.isSharing()) {
						holder.container.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Dialogs.multipleOptions(holder.container.getContext(), new String[]{
												getString(R.string.friends_location_sharing_show_on_map),
												getString(R.string.friends_location_sharing_directions_to, friend.getFullName()),
												getString(R.string.friends_location_sharing_remove_friend)
										},
										new Dialogs.MultipleChoiceListener() {
											@Override
											public void onOption(int option) {
												switch (option) {
													case 0:
														// With a known map key the map link opens on that
														// map; otherwise only the friend's name is passed.
														if (friend.getLocation() != null && friend.getLocation().getMapKey() != null) {
															LOG.d("Creating link with mapKey %s", friend.getLocation().getMapKey());
															OpenLinkEvent.link(Link.map(friend.getFullName(), friend.getLocation().getMapKey())).post();
														} else {
															OpenLinkEvent.link(Link.map(friend.getFullName())).post();
														}
														break;
													case 1:
														// Directions are shown within the current app only
														// when the friend's map belongs to it. Otherwise the
														// friend's location app is opened. Without a known
														// map the friend is looked for as on the map above.
														if (friend.getLocation() == null || friend.getLocation().getMapKey() == null) {
															OpenLinkEvent.link(Link.map(friend.getFullName())).post();
														} else if (MeridianApplication.getCurrentAppKey().equals(friend.getLocation().getMapKey().getParent())) {
															// Coordinates go through intValue before becoming a
															// PointF, so any fractional part is dropped, e.g.
															// 12.7 becomes 12.
															OpenLinkEvent.link(Link.map(friend.getFullName(), friend.getLocation().getMapKey(), DirectionsDestination.forMapPoint(friend.getLocation().getMapKey(), new PointF(friend.getLocation().getX().intValue(), friend.getLocation().getY().intValue())))).post();
														} else {
															OpenLocationEvent.forAppKey(friend.getLocation().getMapKey().getParent()).post();
														}
														break;
													case 2:
														removeFriend(holder.container.getContext(), friend);
														break;
												}
											}
										}).show();
							}
						});
					} else {
						holder.container.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Dialogs.multipleOptions(holder.container.getContext(), new String[]{
												getString(R.string.friends_location_sharing_remove_friend)
										},
										new Dialogs.MultipleChoiceListener() {
											@Override
											public void onOption(int option) {
												switch (option) {
													case 0:
														removeFriend(holder.container.getContext(), friend);
														break;
												}
											}
										}).show();
							}
						});
					}
				} else {
					// While this device is not sharing, names are grey, the info line is hidden
					// and remove is the only option.
					holder.name.setTextColor(getResources().getColor(R.color.material_grey_600));
					holder.info.setVisibility(View.GONE);
					holder.container.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Dialogs.multipleOptions(holder.container.getContext(), new String[]{
											getString(R.string.friends_location_sharing_remove_friend)
									},
									new Dialogs.MultipleChoiceListener() {
										@Override
										public void onOption(int option) {
											switch (option) {
												case 0:
													removeFriend(holder.container.getContext(), friend);
													break;
											}
										}
									}).show();
						}
					});
				}
			}
		}

		/**
		 * Creating this row is what assigns the fragment's createInvite, startSharing and
		 * noFriendsMessage fields.
		 */
		class ButtonsViewHolder extends RecyclerView.ViewHolder {
			ButtonsViewHolder(View v){
				super(v);

				createInvite = (AppCompatButton)v.findViewById(R.id.friends_create_invite);
				startSharing = (AppCompatButton)v.findViewById(R.id.friends_start_sharing);

				createInvite.setTextColor(MeridianApplication.getCurrentApp().getAppTheme().getPrimaryColor());
				ViewUtils.tintDrawable(createInvite.getCompoundDrawables()[0], MeridianApplication.getCurrentApp().getAppTheme().getPrimaryColor());
				ViewUtils.tintBackground(createInvite, getResources().getColor(R.color.white));
				createInvite.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// An invite needs Bluetooth on; otherwise a message is shown and no invite
						// is created.
						if (!Dev.get().isBluetoothEnabled(getActivity())) {
							Dialogs.message(getActivity(), getString(R.string.friends_location_sharing_share_your_location), getString(R.string.friends_location_sharing_turn_ble_on)).show();
							return;
						}
						final Dialog loadingInvite = Dialogs.loadingDialog(getActivity(), getString(R.string.friends_location_sharing_creating_invite));
						loadingInvite.show();
						// The invite is shared, and the loading dialog dismissed, only while
						// attached, since shareInvite calls getActivity itself.
						LocationSharing.shared().createInvite(new LocationSharing.Callback<Invite>() {
							@Override
							public void onSuccess(Invite invite) {
								if (isAdded()) {
									shareInvite(invite);
									loadingInvite.dismiss();
								}
							}

							@Override
							public void onError(LocationSharingException lse) {
								LOG.e("Error creating invite", lse);
								if (isAdded()) {
									loadingInvite.dismiss();
									Dialogs.message(getActivity(), getString(R.string.wl_error), getString(R.string.wl_error_generic)).show();
								}
							}
						});
					}
				});

				ViewUtils.tintBackground(startSharing, getResources().getColor(R.color.white));
				startSharing.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The button toggles: it stops sharing while uploading, and otherwise
						// needs Bluetooth on before posting StartSharingEvent.
						if (LocationSharing.shared().isUploadingServiceRunning()) {
							new StopSharingEvent().post();
						} else {
							if (!Dev.get().isBluetoothEnabled(getActivity())) {
								Dialogs.message(getActivity(), getString(R.string.friends_location_sharing_share_your_location), getString(R.string.friends_location_sharing_turn_ble_on)).show();
								return;
							}
							new StartSharingEvent().post();
						}
					}
				});

				noFriendsMessage = (TextView)v.findViewById(R.id.friends_no_friends);

			}
		}

		/**
		 * Header row; onBindViewHolder sets its title and colour and hides the separator for the
		 * first header.
		 */
		class HeaderViewHolder extends RecyclerView.ViewHolder {
			public TextView sectionName;
			public View separator;

			public HeaderViewHolder(RelativeLayout rl) {
				super(rl);
				separator = rl.findViewById(R.id.fel_section_separator);
				sectionName = (TextView) rl.findViewById(R.id.fel_section_name);
			}
		}

	}

	// Marker events for the event bus; each is handled by exactly one @Subscribe method of this
	// class, here onStartSharingEvent.
	private static class StartSharingEvent extends BaseEvent {
	}

	private static class StopSharingEvent extends BaseEvent {
	}

	// Handled by onRetrieveInvitesEvent, which reloads friends first and then invites.
	private static class RetrieveInvitesEvent extends BaseEvent {
	}
	
	// Handled by onCheckSharingButtonEvent, which restyles the sharing button to the current
	// upload state.
	private static class CheckSharingButtonEvent extends BaseEvent {
	}

}
