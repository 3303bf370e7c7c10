/*
 * Shows a map screen that can open on a given map, on one placemark, on one tracked tag, or with a
 * pending directions destination, depending on which static factory filled the arguments bundle.
 * onCreate reads those arguments and any saved route, onCreateView binds the map view and
 * registers this fragment as its map, marker and directions listener, and onResume starts deferred
 * directions, a friend-location poll and tag updates that onPause stops again. Directions take two
 * steps: startDirections(destination) finds a source from the device location or a search screen,
 * then the two-argument startDirections builds and calculates the route. Map loads feed a history
 * of map keys used by back handling, restart the tag stream and refresh the toolbar dropdown.
 * Friend positions arrive through the event bus and are diffed against the markers already drawn.
 */
package com.valrorio.appviewer.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.format.DateUtils;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.R;
import com.valrorio.appviewer.events.BaseEvent;
import com.valrorio.appviewer.events.ChangeTitleEvent;
import com.valrorio.appviewer.events.ChangeToolbarEvent;
import com.valrorio.appviewer.events.ExpandPickerEvent;
import com.valrorio.appviewer.events.OpenLinkEvent;
import com.valrorio.appviewer.events.ToolbarDropdownEvent;
import com.valrorio.appviewer.models.Link;
import com.valrorio.appviewer.models.WhitelabelTagMarker;
import com.valrorio.appviewer.utils.Validator;
import com.valrorio.appviewer.utils.WhitelabelPrefsManager;
import com.valrorio.appviewer.utils.collections.Lists;
import com.valrorio.appviewer.utils.glide.CropCircleTransformation;
import com.valrorio.appviewer.utils.log.WhitelabelLogger;
import com.valrorio.meridian.Meridian;
import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.editor.Placemark;
import com.valrorio.meridian.internal.util.Dev;
import com.valrorio.meridian.internal.util.Strings;
import com.valrorio.meridian.location.DefaultOrientationDetector;
import com.valrorio.meridian.location.LocationRequest;
import com.valrorio.meridian.location.MeridianLocation;
import com.valrorio.meridian.location.MeridianOrientation;
import com.valrorio.meridian.location.OrientationDetector;
import com.valrorio.meridian.locationsharing.Friend;
import com.valrorio.meridian.locationsharing.LocationSharing;
import com.valrorio.meridian.locationsharing.LocationSharingException;
import com.valrorio.meridian.locationsharing.LocationSharingUtils;
import com.valrorio.meridian.maps.MapOptions;
import com.valrorio.meridian.maps.MapView;
import com.valrorio.meridian.maps.Marker;
import com.valrorio.meridian.maps.PlacemarkMarker;
import com.valrorio.meridian.maps.PlacemarkMarkerOptions;
import com.valrorio.meridian.maps.Transaction;
import com.valrorio.meridian.maps.directions.Directions;
import com.valrorio.meridian.maps.directions.DirectionsDestination;
import com.valrorio.meridian.maps.directions.DirectionsResponse;
import com.valrorio.meridian.maps.directions.DirectionsSource;
import com.valrorio.meridian.maps.directions.Route;
import com.valrorio.meridian.maps.directions.TransportType;
import com.valrorio.meridian.search.SearchActivity;
import com.valrorio.meridian.tags.TagBeacon;
import com.valrorio.meridian.tags.TagMarker;
import com.valrorio.meridian.tags.TagStream;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MapFragment extends BaseEventedMainActivityFragment implements
	MapView.MarkerEventListener, MapView.DirectionsEventListener, MapView.MapEventListener, TagStream.Listener, OrientationDetector.Listener
{
    private final static WhitelabelLogger LOG = WhitelabelLogger.forTag("MapFragment").andFeature(WhitelabelLogger.Feature.MAPS);

    private static final String CONTROLS_OPTIONS_KEY = "meridian.mapOptions";
    private final static String MAP_KEY = "meridian.MapKey";
    private static final String APP_KEY = "meridian.AppKey";
	private static final String FROM_KEY = "meridian.FromKey";
	private static final String PENDING_DESTINATION_KEY = "meridian.PendingDestinationKey";
    private static final String PLACEMARK_KEY = "meridian.PlacemarkKey";
    private static final String TAG_MAC_KEY = "meridian.TagMacKey";
	private static final String ROUTE_KEY = "meridian.RouteKey";
	private static final String ROUTE_STEP_KEY = "meridian.RouteStepKey";
	private static final String ROUTE_REROUTE_KEY = "meridian.RouteReroute";
	/**
	 * The string hash is masked to its low eight bits, so the request code always lies in 0..255
	 * and stays within the range fragments may use for startActivityForResult.
	 */
	private static final int SOURCE_REQUEST_CODE = "meridian.source_request".hashCode() & 0xff;
    /**
     * Options handed to the map view; onCreate fills it from the arguments or saved state, and
     * onCreateView replaces it before applying it.
     */
    private MapOptions mapOptions = null;
    private EditorKey mapKey;
    private EditorKey appKey;
	private EditorKey placemarkKey;
    private MapView mapView;
    private TagStream tagStream;
    /**
     * Tag markers already created, keyed by beacon, so later tag updates move an existing marker
     * instead of adding a second one.
     */
    private final HashMap<TagBeacon,WhitelabelTagMarker> tagMarkers = new HashMap<>();
    /**
     * When non-empty, only the beacon with this MAC is drawn, and it is selected and scrolled to
     * when its marker is first created.
     */
    private String tagMac;

    /**
     * History of loaded map keys: onMapLoadFinish appends the current map, and onCreateView and
     * onBackButtonPressed pop from the end to restore an earlier map.
     */
    private LinkedList<EditorKey> mapKeysLinkedList = new LinkedList<>();
	/**
	 * Destination whose directions are deferred until the fragment is attached and resumed;
	 * onResume starts them, and both startDirections overloads clear it once they run.
	 */
	private DirectionsDestination pendingDestination;
	private DirectionsSource fromItem;
	/**
	 * Route being shown; set when a directions response arrives or is restored from saved state,
	 * and cleared when directions close. checkOrientation and the toolbar style depend on it.
	 */
	private Route savedRoute;
	private int savedRouteStepIndex = 0;
	private Directions directions;
    private boolean isNavigating;
	/**
	 * Set by onDirectionsReroute and consumed by the next Directions build, which resets it to
	 * false after passing it on.
	 */
	private boolean isRerouting = false;
	private LocationRequest locationRequest;
	private OrientationDetector orientationDetector;

	/**
	 * A restored route keeps the current toolbar style (null); otherwise a solid toolbar is
	 * requested.
	 */
	@Override protected ChangeToolbarEvent getToolbarStyle() {
		return savedRoute == null ? ChangeToolbarEvent.forStyle(ChangeToolbarEvent.ToolbarStyle.SOLID) : null;
	}

	public static MapFragment newInstance(EditorKey mapKey) {
		return newInstance(mapKey, MapOptions.getDefaultOptions());
	}

	/**
	 * The map key must carry its parent app key, which is stored as APP_KEY; null options fall
	 * back to the defaults.
	 */
	public static MapFragment newInstance(@NonNull EditorKey mapKey, MapOptions options) {
		MapFragment f = new MapFragment();
		Bundle bundle = f.getArguments();
		if (bundle == null) {
			bundle = new Bundle();
		}
		if (mapKey == null || mapKey.getParent() == null) throw new IllegalArgumentException("MapKey must not be null and must have parent.");
		bundle.putSerializable(MAP_KEY, mapKey);
		bundle.putSerializable(APP_KEY, mapKey.getParent());
		bundle.putSerializable(CONTROLS_OPTIONS_KEY, options == null ? MapOptions.getDefaultOptions() : options);
		f.setArguments(bundle);
		return f;
	}

	public static MapFragment newInstance(EditorKey appKey, DirectionsDestination pendingDestination) {
		return newInstance(appKey, null, pendingDestination, MapOptions.getDefaultOptions());
	}

	public static MapFragment newInstance(EditorKey appKey, DirectionsSource fromItem, DirectionsDestination pendingDestination) {
        return newInstance(appKey, fromItem, pendingDestination, MapOptions.getDefaultOptions());
    }

	/**
	 * The map key is derived only when the destination is a placemark key, taken as that
	 * placemark's parent; for other destinations MAP_KEY stays absent and onCreateView falls back
	 * to the app's default map.
	 */
	public static MapFragment newInstance(@NonNull EditorKey appKey, DirectionsSource fromItem, @NonNull DirectionsDestination pendingDestination, MapOptions options) {
		MapFragment f = new MapFragment();
		Bundle bundle = f.getArguments();
		if (bundle == null) {
			bundle = new Bundle();
		}
        if (appKey == null) throw new IllegalArgumentException("appKey must not be null.");
        bundle.putSerializable(APP_KEY, appKey);
		if (pendingDestination instanceof DirectionsDestination.PlacemarkKey) {
			bundle.putSerializable(MAP_KEY, ((DirectionsDestination.PlacemarkKey)pendingDestination).getPlacemarkKey().getParent());
		}
        bundle.putSerializable(CONTROLS_OPTIONS_KEY, options == null ? MapOptions.getDefaultOptions() : options);
		if (fromItem != null) {
			bundle.putSerializable(FROM_KEY, fromItem);
		}
		if (pendingDestination == null) throw new IllegalArgumentException("pendingDestination must not be null.");
		bundle.putSerializable(PENDING_DESTINATION_KEY, pendingDestination);
		f.setArguments(bundle);
		return f;
	}

	/**
	 * Only the placemark key is stored; onCreate derives the map key as its parent and the app key
	 * as its grandparent.
	 */
	public static MapFragment newInstanceForPlacemark(EditorKey placemarkKey) {
		MapFragment f = new MapFragment();
		Bundle bundle = f.getArguments();
		if (bundle == null) {
			bundle = new Bundle();
		}
		if (placemarkKey == null) throw new IllegalArgumentException("placemarkKey must not be null");
		bundle.putSerializable(PLACEMARK_KEY, placemarkKey);
		f.setArguments(bundle);
		return f;
	}

    /**
     * Opens the map focused on a single tag; the destination is optional here, unlike the
     * directions factory.
     */
    public static MapFragment newInstanceForTag(@NonNull EditorKey mapKey, String tagMac, DirectionsDestination pendingDestination) {
        MapFragment f = new MapFragment();
        Bundle bundle = f.getArguments();
        if (bundle == null) {
            bundle = new Bundle();
        }
        if (mapKey == null || mapKey.getParent() == null) throw new IllegalArgumentException("MapKey must not be null and must have parent.");
        bundle.putSerializable(MAP_KEY, mapKey);
        bundle.putSerializable(APP_KEY, mapKey.getParent());
        if (tagMac == null) throw new IllegalArgumentException("tag must not be null");
        bundle.putSerializable(TAG_MAC_KEY, tagMac);
        if (pendingDestination != null) bundle.putSerializable(PENDING_DESTINATION_KEY, pendingDestination);
        f.setArguments(bundle);
        return f;
    }

	public MapOptions getMapOptions() {
		// Returns a copy of the stored options so callers cannot change them in place; otherwise
		// the view's options, otherwise defaults.
		return mapOptions != null ? new MapOptions(mapOptions) : mapView != null ? mapView.getOptions() : MapOptions.getDefaultOptions();
	}

	/**
	 * Merges the given options into the stored ones through set, creating defaults first, then
	 * pushes the result to the view if it exists.
	 */
	public void setMapOptions(MapOptions options) {
		if (mapOptions == null) mapOptions = MapOptions.getDefaultOptions();
		mapOptions.set(options);
		if (mapView != null) mapView.setOptions(mapOptions);
	}

	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appKey = (EditorKey) getArguments().getSerializable(APP_KEY);
		mapKey = (EditorKey) getArguments().getSerializable(MAP_KEY);
		placemarkKey = (EditorKey) getArguments().getSerializable(PLACEMARK_KEY);
		// A placemark key overrides whatever app and map keys were in the arguments, since it
		// fully determines both.
		if (placemarkKey != null) {
			appKey = placemarkKey.getParent().getParent();
			mapKey = placemarkKey.getParent();
		}
        tagMac = (String) getArguments().getSerializable(TAG_MAC_KEY);
		mapOptions = (MapOptions) getArguments().getSerializable(CONTROLS_OPTIONS_KEY);
		if (mapOptions == null) mapOptions = MapOptions.getDefaultOptions();
		// State saved by onSaveInstanceState takes precedence over the arguments for the route,
		// step index, reroute flag and options.
		if (savedInstanceState != null) {
			savedRoute = (Route) savedInstanceState.getSerializable(ROUTE_KEY);
			savedRouteStepIndex = savedInstanceState.getInt(ROUTE_STEP_KEY, 0);
			isRerouting = savedInstanceState.getBoolean(ROUTE_REROUTE_KEY, false);
			MapOptions savedOptions = (MapOptions) savedInstanceState.getSerializable(CONTROLS_OPTIONS_KEY);
			if (savedOptions != null) {
				mapOptions = savedOptions;
			}
		}
		// With a restored route the source and destination arguments are ignored, so recreating
		// the fragment does not start a fresh directions request on top of the route being shown.
		if (savedRoute == null) {
			if (getArguments().getSerializable(FROM_KEY) != null) {
				fromItem = (DirectionsSource) getArguments().getSerializable(FROM_KEY);
			}
			if (getArguments().getSerializable(PENDING_DESTINATION_KEY) != null) {
				pendingDestination = (DirectionsDestination) getArguments().getSerializable(PENDING_DESTINATION_KEY);
			}
		}
		// The detector reports back through onOrientationRight and onOrientationWrong once
		// checkOrientation feeds it route steps.
		orientationDetector = new DefaultOrientationDetector();
		orientationDetector.setListener(this);
    }

	@Override public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Route details are saved only while a route is on the map; onCreate reads missing keys
		// back as null, 0 and false.
		if (mapView != null && mapView.getRoute() != null) {
			outState.putSerializable(ROUTE_KEY, mapView.getRoute());
			outState.putInt(ROUTE_STEP_KEY, mapView.getRouteStepIndex());
			outState.putBoolean(ROUTE_REROUTE_KEY, isRerouting);
		}
		outState.putSerializable(CONTROLS_OPTIONS_KEY, mapOptions == null && mapView != null ? mapView.getOptions() : mapOptions);
	}

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	View v = null;
    	try {
    		// When inflation fails, the cause chain is walked to its innermost throwable. If that
    		// is the map view's OpenGL-unsupported error, the fragment removes itself and returns
    		// a null view; any other failure is rethrown.
    		v = inflater.inflate(R.layout.fragment_map, container, false);
    	} catch (InflateException e) {
			Throwable cause = e;
			Throwable bottomThrowable = e;
    		while(cause != null) {
				bottomThrowable = cause;
    			cause = cause.getCause();
    		}
    		if (bottomThrowable instanceof MapView.OpenGLNotSupportedException) {
				getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
    		} else {
    			throw e;
    		}
    	}
		if (v != null) {
			mapView = (MapView) v.findViewById(R.id.fm_mapview);
			mapView.setMapEventListener(this);
			mapView.setDirectionsEventListener(this);
			mapView.setMarkerEventListener(this);
			// Without an app key from the arguments, the current application's app is used.
			if (appKey == null) appKey = EditorKey.forApp(MeridianApplication.getCurrentAppId());
			mapView.setAppKey(appKey);
			// If maps were loaded before the view was destroyed, the last one is restored and
			// popped, because onMapLoadFinish adds it back when it loads; an empty history throws
			// and leaves mapKey as set in onCreate.
			try {
				mapKey = mapKeysLinkedList.getLast();
				mapKeysLinkedList.removeLast();
			} catch (NoSuchElementException ex) { }
			// With no key from history or arguments, the current app's default map is shown.
			if (mapKey == null) {
				mapKey = EditorKey.forMap(MeridianApplication.getCurrentApp().getDefaultMap().getKey().getId(), MeridianApplication.getCurrentAppId());
			}
			mapView.setMapKey(mapKey);
            // The view always receives fresh default options with the map label and level control
            // hidden and the app theme's primary color as accent; these replace the options
            // onCreate read.
            MapOptions tempMapOptions = MapOptions.getDefaultOptions();
            tempMapOptions.HIDE_MAP_LABEL = true;
            tempMapOptions.HIDE_LEVELS_CONTROL = true;
            tempMapOptions.ACCENT_COLOR = MeridianApplication.getCurrentApp().getAppTheme().getPrimaryColor();
            mapOptions = tempMapOptions;
            if (mapOptions == null) {
				mapOptions = mapView.getOptions();
			} else {
				mapView.setOptions(mapOptions);
			}
		}
        return v;
    }

    @Override public void onResume() {
        super.onResume();
        if (mapView != null) {

            // Showing the user's location follows the stored location permission preference on
            // every resume.
            mapView.setShowsUserLocation(WhitelabelPrefsManager.shared().getAllowLocation());
            ChangeTitleEvent.title(getString(R.string.maps)).post();
            mapView.onResume();
			// Deferred directions start here: with a known source the route is requested directly,
			// otherwise a source is looked up first.
			if (pendingDestination != null) {
				if (fromItem != null) {
					onSourceResult(pendingDestination, fromItem);
				} else {
					startDirections(pendingDestination);
				}
			}
            // Friend polling runs only when location sharing is enabled for the app, a friends
            // user exists and the upload service is running. The task fires immediately and then
            // every 5000 ms, and each result is posted as a RenderFriendsEvent so drawing happens
            // on the main thread.
            if (MeridianApplication.getCurrentApp().isLocationSharingEnabled() && MeridianApplication.getFriendsUser() != null) {
                if (LocationSharing.shared().isUploadingServiceRunning()) {
                    friendsTimer = new Timer();
                    friendsTimerTask = new TimerTask() {
                        @Override public void run() {
                            LocationSharing.shared().getFriends(new LocationSharing.Callback<List<Friend>>() {
                                @Override public void onSuccess(List<Friend> friends) {
                                    new RenderFriendsEvent(friends).post();
                                }

                                @Override public void onError(LocationSharingException lse) {
                                    LOG.e("Error retrieving friends", lse);
                                }
                            });
                        }
                    };
                    friendsTimer.schedule(friendsTimerTask, new Date(), 5000);
                }
            }
            if (tagStream != null) {
                tagStream.startUpdatingTags();
            }
        }
    }

    @Override
    public void onPause() {
        // Both the timer and its task are cancelled and dropped so the next onResume creates new
        // ones, and tag updates stop until then.
        if (mapView != null) {
            mapView.onPause();
        }
        super.onPause();
        if (friendsTimer != null) {
            friendsTimer.cancel();
            friendsTimer = null;
        }
        if (friendsTimerTask != null) {
            friendsTimerTask.cancel();
            friendsTimerTask = null;
        }
        if (tagStream != null) {
            tagStream.stopUpdatingTags();
        }
	    ToolbarDropdownEvent.hide().post();
    }

    /**
     * Bus event carrying one poll result from the timer thread to onRenderFriendsEvent on the main
     * thread.
     */
    private class RenderFriendsEvent extends  BaseEvent {
        List<Friend> friends;

        RenderFriendsEvent(List<Friend> friends) {
            this.friends = friends;
        }

        public List<Friend> getFriends() {
            return friends;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRenderFriendsEvent(RenderFriendsEvent ev) {
        List<Friend> friends = ev.getFriends();
        // When the map or friend list is missing, the markers are cleared and nothing is drawn.
        if (mapView == null || mapView.getMapKey() == null || friends == null) {
            if (friendMarkers != null) {
                friendMarkers.clear();
            }
            return;
        }

        // Populate friends to remove
        List<Friend> friendsToRemove = Lists.filter(friendsList, new Lists.IPredicate<Friend>() {
            @Override
            public boolean apply(Friend f) {
                return !friends.contains(f) || !f.isInSameMapAndSharing(mapView.getMapKey());
            }
        });

        // Get the markers by the friends ids to remove
        List<Marker> markersToRemove = new ArrayList<Marker>();
        // Only friends that actually have a marker add to the removal transaction; each is also
        // dropped from friendMarkers.
        for (Friend friend: friendsToRemove) {
            if (friendMarkers.get(friend.getKey()) != null) {
                markersToRemove.add(friendMarkers.get(friend.getKey()));
                friendMarkers.remove(friend.getKey());
            }
        }

        // Commit transaction removing the necessary markers
        if (!markersToRemove.isEmpty()) {
            // Removal is committed without animation so departed friends disappear at once.
            mapView.commitTransaction(new Transaction.Builder()
                    .setType(Transaction.Type.REMOVE)
                    .setAnimationDuration(0)
                    .addMarkers(markersToRemove).build());
        }

        // Remove already removed friends
        friends.removeAll(friendsToRemove);

        // Get friends to add
        List<Friend> friendsToAdd = Lists.filter(friends, new Lists.IPredicate<Friend>() {
            @Override
            public boolean apply(Friend f) {
                return friendMarkers.get(f.getKey()) == null && f.isInSameMapAndSharing(mapView.getMapKey());
            }
        });

        // Add new FriendMakers
        for (Friend friendToAdd: friendsToAdd) {
            // A marker is created only when the friend's location map key equals the shown map's
            // key.
            if (friendToAdd.getLocation().getMapKey().equals(mapView.getMapKey())) {
                friendMarkers.put(friendToAdd.getKey(), new FriendMarker(getActivity(), friendToAdd));
            }
        }

        // Get the friends to update. Update their position.
        List<Friend> friendsToUpdate = Lists.filter(friends, new Lists.IPredicate<Friend>() {
            @Override
            public boolean apply(Friend f) {
                return friendsList.contains(f) && f.isInSameMapAndSharing(mapView.getMapKey());
            }
        });

        // Update friends already existing friends position
        for (Friend friendToUpdate: friendsToUpdate) {
            friendMarkers.get(friendToUpdate.getKey()).setPosition(
                    friendToUpdate.getLocation().getX().intValue(),
                    friendToUpdate.getLocation().getY().intValue());
        }

        // If there are any friend markers, commit them to the map
        if (!friendMarkers.isEmpty()) {
            // Every friend marker still present is committed again with a 250 ms animation, so
            // moved markers glide to their new positions.
            mapView.commitTransaction(new Transaction.Builder()
                    .setAnimationDuration(250)
                    .addMarkers(friendMarkers.values()).build());
        }

        friendsList = friends;
        // The level picker receives the friends grouped by map, so friends on other levels can be
        // indicated there.
        if (mapView.getLevelPickerControl() != null) {
            mapView.getLevelPickerControl().showFriends(LocationSharingUtils.friendsByMap(friends));
        }
    }

    @Override public void onStop() {
        super.onStop();
        // A pending current-location request is cancelled when the fragment stops, so its
        // callbacks do not start directions for a stopped screen.
        if (locationRequest != null && locationRequest.isRunning()) {
            locationRequest.cancel();
        }
    }

    @Override protected boolean onBackButtonPressed() {
        // The current map sits last in the history, so it is dropped first. For example, with
        // history M1, M2 showing M2, back drops M2, switches to M1 and pops it too, since loading
        // M1 appends it again. A further back finds the history empty and defers to the base
        // class.
        if (mapKeysLinkedList != null && !mapKeysLinkedList.isEmpty()) {
            mapKeysLinkedList.removeLast();
        }

        boolean rval;
        try {
            EditorKey mapKey = mapKeysLinkedList.getLast();
            mapView.setMapKey(mapKey);
            mapKeysLinkedList.removeLast();
            rval = true;
        } catch (NoSuchElementException ex) {
            rval = super.onBackButtonPressed();
        }

        return rval;
    }

	/**
	 * Cancels any directions in progress, then finds a source for the destination. If a location
	 * request is already running, nothing further happens. A detached fragment only stores the
	 * destination for onResume.
	 */
	public void startDirections(final DirectionsDestination destination) {
		if (directions != null) {
			directions.cancel();
		}
		if (locationRequest != null && locationRequest.isRunning()) {
			return;
		}
		fromItem = null;
		if (getActivity() == null) {
			pendingDestination = destination;
		} else {
			pendingDestination = null;
			mapView.onDirectionsRequestStart();
			// The current position is requested only when both Bluetooth and location services are
			// on; otherwise, or when no location comes back, or on any error except cancellation,
			// the user picks a source in the search screen.
			if (Dev.isBluetoothEnabled(getContext()) && Dev.isLocationEnabled(getContext())) {
				locationRequest = LocationRequest.requestCurrentLocation(getActivity(), appKey, new LocationRequest.LocationRequestListener() {
					@Override
					public void onResult(MeridianLocation location) {
						if (location == null) {
							startSearchActivity(destination);
						} else {
							// A found location becomes the source as a point on the map where it
							// was measured.
							MapFragment.this.onSourceResult(destination,DirectionsSource.forMapPoint(location.getMapKey(), location.getPoint()));
						}
					}

					@Override
					public void onError(LocationRequest.ErrorType errorType) {
						if (errorType != LocationRequest.ErrorType.CANCELED) {
							startSearchActivity(destination);
						}
					}
				});
			} else {
				startSearchActivity(destination);
			}
		}
	}

	private void startSearchActivity(DirectionsDestination destination) {
		// The destination travels in the intent so onActivityResult can read it back with the
		// chosen source; its search exclusions are passed to the search screen.
		Intent intent = SearchActivity.createIntent(getActivity(), appKey, destination == null ? null : destination.getSearchExclusions());
		intent.putExtra(PENDING_DESTINATION_KEY, destination);
		startActivityForResult(intent, SOURCE_REQUEST_CODE);
	}

	/**
	 * Builds and calculates a route from source to destination using the app key, the
	 * accessibility-based transport type and the current reroute flag. As in the other overload, a
	 * detached fragment only stores the destination.
	 */
	private void startDirections(final DirectionsDestination destination, DirectionsSource source) {
		if (directions != null) {
			directions.cancel();
		}
		if (getActivity() == null) {
			pendingDestination = destination;
		} else {
			pendingDestination = null;
			directions = new Directions.Builder()
					.setAppKey(appKey)
					.setDestination(destination)
					.setListener(new Directions.DirectionsRequestListener() {
						@Override
						public void onDirectionsRequestStart() {
							mapView.onDirectionsRequestStart();
						}

						@Override
						public void onDirectionsRequestComplete(DirectionsResponse directionsResponse) {
							// The first route of the response is kept as savedRoute and its step
							// index starts at 0, so orientation checks and state saving follow the
							// shown route.
							savedRoute = directionsResponse.getRoutes().get(0);
							savedRouteStepIndex = 0;
							mapView.onDirectionsRequestComplete(directionsResponse);
						}

						@Override
						public void onDirectionsRequestError(Throwable tr) {
							mapView.onDirectionsRequestError(tr);
						}

						@Override
						public void onDirectionsRequestCanceled() {
							mapView.onDirectionsRequestCanceled();
						}
					}).setTransportType(shouldUseAccessiblePaths() ? TransportType.ACCESSIBLE : TransportType.WALKING)
					.setReroute(isRerouting).setSource(source)
					.build();
			// The reroute flag has already been passed to the builder, so it is reset before
			// calculating and the next request counts as a normal one.
			isRerouting = false;
			directions.calculate();
		}
	}

	@Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == SOURCE_REQUEST_CODE) {
			if (resultCode == Activity.RESULT_OK) {
				// The source comes from the chosen placemark: an invalid placemark is addressed by
				// its key, any other by its x and y on its parent map.
				DirectionsDestination destination = (DirectionsDestination) data.getSerializableExtra(PENDING_DESTINATION_KEY);
				Placemark placemark = SearchActivity.getSearchResult(data).getPlacemark();
				onSourceResult(destination, placemark.isInvalid() ? DirectionsSource.forPlacemarkKey(placemark.getKey()) : DirectionsSource.forMapPoint(placemark.getKey().getParent(), new PointF(placemark.getX(), placemark.getY())));
			} else if (resultCode == 99) {
				if (pendingDestination != null && getFragmentManager().getBackStackEntryCount() > 0) {
					getFragmentManager().popBackStackImmediate();
				}
			}
			// The map view is told the directions request was cancelled for any result of the
			// source search.
			mapView.onDirectionsRequestCanceled();
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Single point where a chosen source meets its destination; onResume and onActivityResult both
	 * pass through here.
	 */
	protected void onSourceResult(DirectionsDestination destination, DirectionsSource source) {
		startDirections(destination, source);
	}

	private boolean shouldUseAccessiblePaths() {
		return MapView.isAccessible(getActivity());
	}

	/**
	 * Selecting a placemark that links to another map switches the view to that map and consumes
	 * the event; other markers return false.
	 */
	@Override
	public boolean onMarkerSelect(Marker selectedMarker) {
		if (selectedMarker instanceof PlacemarkMarker) {
			EditorKey mapKey = ((PlacemarkMarker) selectedMarker).getPlacemark().getRelatedMapKey();
			if (mapView != null && mapKey != null) {
				mapView.setMapKey(mapKey);
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean onMarkerDeselect(Marker deselectedMarker) {
		return false;
	}

	/**
	 * Only the placemark this fragment was opened for gets a custom marker, and only when it is
	 * hidden on the map. It is unhidden, drawn with the options' font size and given weight 100;
	 * every other placemark gets null here.
	 */
	@Override
	public Marker markerForPlacemark(Placemark placemark) {
		if (placemarkKey != null && placemarkKey.equals(placemark.getKey()) && placemark.isHideOnMap()) {
			placemark.setHideOnMap(false);
			if (PlacemarkMarker.isDrawable(getContext(), placemark)) {
				PlacemarkMarkerOptions placemarkMarkerOptions = PlacemarkMarkerOptions.fromPlacemark(placemark);
				placemarkMarkerOptions.setTextSizeInDP(getMapOptions().PLACEMARK_FONT_SIZE);
				PlacemarkMarker marker = new PlacemarkMarker.Builder(getContext(), placemark)
						.setPlacemarkMarkerOptions(placemarkMarkerOptions)
						.build();
				marker.setWeight(100);
				return marker;
			}
		}
		return null;
	}

    @Override
    public void onTagsUpdated(List<TagBeacon> tags) {
        LOG.d("we got %s tags", tags.size());
        // Reflects only the last beacon handled in the loop, so the focus step below runs only
        // when that beacon's marker was just created.
        boolean newMarker = false;
        if (Strings.isNullOrEmpty(tagMac) && (!Meridian.getShared().showTags() || placemarkKey != null)) return;
        LOG.d("Showing them");
        WhitelabelTagMarker focusMarker = null;
        Transaction.Builder transaction = new Transaction.Builder()
                .setType(Transaction.Type.UPDATE);
        for(TagBeacon tag : tags) {
            if (!Strings.isNullOrEmpty(tagMac) && !tag.getMac().equals(tagMac)) continue;
            if (!tag.getMapId().equals(mapView.getMapKey().getId())) continue;
            WhitelabelTagMarker currentMarker = tagMarkers.get(tag);

			if (currentMarker == null) {
                // A detached fragment has no context to build markers with, so the whole update is
                // dropped.
                if (getContext() == null) return; // fragment is no longer attached
                currentMarker = new WhitelabelTagMarker(getContext(), tag, getActivity());
                tagMarkers.put(tag, currentMarker);
                newMarker = true;
            } else {
                PointF point = tag.getLocation().getPoint();
                currentMarker.setPosition(point.x, point.y);
                newMarker = false;
            }
            if (!Strings.isNullOrEmpty(tagMac)) {
                 focusMarker = currentMarker;
            }

            transaction.addMarker(currentMarker);
		}
        if (mapView != null && transaction.getSize() > 0) {
            mapView.commitTransaction(transaction.build());
            if (newMarker && focusMarker != null) {
                final WhitelabelTagMarker marker = focusMarker;
                // The focus step selects the marker and scrolls to it. A rectangle of the view's
                // size is centered on the origin, for example 1080 by 1920 becomes -540,-960 to
                // 540,960, mapped through the inverse of the screen-to-map transform, then moved
                // to the marker's position shifted 100 units left.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mapView.onMarkerClick(marker);
                        RectF rect = new RectF(0f, 0f, mapView.getWidth(), mapView.getHeight());
                        rect.offset(-rect.width() / 2, -rect.height() / 2);
                        Matrix matrix = new Matrix();
                        mapView.getCurrentScreenToMapTransform().invert(matrix);
                        matrix.mapRect(rect);
                        rect.offset(marker.getPosition()[0] - 100f, marker.getPosition()[1]);
                        mapView.scrollToRect(rect, true);
                    }
                });
            }
        }
    }

    @Override
    public void onTagsRemoved(List<TagBeacon> tags) {
        if (Strings.isNullOrEmpty(tagMac) && (!Meridian.getShared().showTags() || placemarkKey != null)) return;
        Transaction.Builder transaction = new Transaction.Builder()
                .setType(Transaction.Type.REMOVE);
        for(TagBeacon tag : tags) {
            if (!Strings.isNullOrEmpty(tagMac) && !tag.getMac().equals(tagMac)) continue;
            WhitelabelTagMarker marker = tagMarkers.get(tag);
			if (marker != null) {
				transaction.addMarker(marker);
			}
        }
        if (mapView != null) {
			mapView.commitTransaction(transaction.build());
		}
    }

    /**
     * Placemark and tag callouts post an OpenLinkEvent for the item's detail screen and return
     * true; other markers return false.
     */
    @Override public boolean onCalloutClick(Marker selectedMarker) {
		boolean open = true;
    	if (selectedMarker instanceof PlacemarkMarker) {
			PlacemarkMarker pMarker = (PlacemarkMarker) selectedMarker;
			OpenLinkEvent.link(Link.forPlacemark(pMarker.getPlacemark().getName(), pMarker.getPlacemark().getKey().getId())).post();
		} else if (selectedMarker instanceof TagMarker) {
			LOG.d("Opening link to Tag fragment");
			TagBeacon tagBeacon = ((TagMarker)selectedMarker).getTagBeacon();
			OpenLinkEvent.link(Link.forTag(tagBeacon.getTitle(), tagBeacon.getMac())).post();
        } else {
			open = false;
		}
        return open;
    }

	@Override
    public void onMapLoadStart() {
        // Friend markers belong to the previous map, so they are cleared; the next poll draws
        // those on the new map.
        if (friendMarkers != null) {
            friendMarkers.clear();
        }
        LOG.d("Tag tracking enabled? %s", MeridianApplication.getCurrentApp().isTagTrackingEnabled());
        // A new tag stream starts when tag tracking is enabled, the fragment is not for a
        // placemark and tags are shown, or whenever a tag MAC is set. The old stream is stopped
        // and the tag markers are cleared first so markers from the previous map are not reused.
        if (MeridianApplication.getCurrentApp().isTagTrackingEnabled() && (placemarkKey == null && Meridian.getShared().showTags()) || !Strings.isNullOrEmpty(tagMac)) {
            if (tagStream != null) {
                tagStream.stopUpdatingTags();
            }
            tagMarkers.clear();
            tagStream = new TagStream.Builder()
                    .setMapKey(mapKey)
                    .setListener(this)
                    .build();
            tagStream.startUpdatingTags();
        } else {
            tagStream = null;
        }
    }

	@Override public void onMapLoadFinish() {
        // Appends each loaded map to the history that onCreateView and onBackButtonPressed pop
        // from.
        mapKeysLinkedList.add(mapView.getMapKey());
        setupLevelPicker();
	}

	@Override
	public void onPlacemarksLoadFinish() {
		// For a placemark-focused fragment, finds that placemark's marker once placemarks are
		// loaded, selects it and scrolls to it with the same rectangle steps as the tag focus,
		// stopping at the first match.
		if (placemarkKey != null && mapView != null && mapView.getAllMarkers() != null) {
			for (Marker marker : mapView.getAllMarkers()) {
				if ((marker instanceof  PlacemarkMarker) && placemarkKey.equals(((PlacemarkMarker)marker).getPlacemark().getKey())) {
					mapView.onMarkerClick(marker);
					RectF rect = new RectF(0f, 0f, mapView.getWidth(), mapView.getHeight());
					rect.offset(-rect.width()/2, -rect.height()/2);
					Matrix matrix = new Matrix();
					mapView.getCurrentScreenToMapTransform().invert(matrix);
					matrix.mapRect(rect);
					rect.offset(marker.getPosition()[0] - 100f, marker.getPosition()[1]);
					mapView.scrollToRect(rect, true);
					break;
				}
			}
		}
	}

	@Override public void onMapRenderFinish() { }

	@Override public void onMapLoadFail(Throwable e) {
		// The error dialog is shown only while the fragment is attached; the toolbar is refreshed
		// either way.
		if (isAdded()) {
			new AlertDialog.Builder(getActivity())
	                .setTitle(getString(R.string.wl_error))
	                .setMessage(getString(R.string.mr_error_invalid_map))
	                .setIcon(android.R.drawable.ic_dialog_alert)
	                .setPositiveButton(R.string.mr_ok, null)
	                .show();
		}
        setupLevelPicker();
	}

	private void setupLevelPicker() {
		// Posts the map's group name and map name to the toolbar dropdown; nothing is posted
		// before map info exists.
		if (mapView.getMapInfo() != null) {
	        ToolbarDropdownEvent.toolbar(mapView.getMapInfo().getGroupName(),
	        		mapView.getMapInfo().getName()).post();
	    }
	}

	@Override
	public void onMapTransformChange(Matrix matrix) {

	}

	@Override
	public boolean onLocationButtonClick() {
		return false;
	}

	@Override
	public void onDirectionsReroute() {
		// The flag set here reaches the Directions builder once a new source is found, so the
		// request to the same destination is marked as a reroute.
		isRerouting = true;
		startDirections(directions.getDestination());
	}

	/**
	 * Inner listener consulted before this fragment's own directions handling. Every method
	 * returns false or does nothing, so each delegating check falls through to the fragment's
	 * handling.
	 */
	private MapView.DirectionsEventListener directionsListener = new MapView.DirectionsEventListener() {
		@Override
		public boolean onDirectionsClick(Marker marker) {
			return false;
		}

		@Override
		public boolean onDirectionsStart() {
			return false;
		}

		@Override
		public boolean onRouteStepIndexChange(int index) {
			return false;
		}

		@Override
		public boolean onDirectionsError(Throwable throwable) {
			return false;
		}

		@Override
		public boolean onDirectionsClosed() {
			return false;
		}

		@Override
		public void onUseAccessiblePathsChange() {

		}

		@Override
		public void onDirectionsReroute() {

		}
	};

	/**
	 * Turns the marker into a destination and starts directions from the current location. A
	 * placemark uses its key when invalid, otherwise its point on its parent map; friend and tag
	 * markers use the marker's position on their location's map. The click is never reported as
	 * consumed.
	 */
	@Override
	public boolean onDirectionsClick(Marker selectedMarker) {
		if (directionsListener != null && directionsListener.onDirectionsClick(selectedMarker)) {
			return true;
		}
		if (selectedMarker instanceof PlacemarkMarker) {
			Placemark p = ((PlacemarkMarker)selectedMarker).getPlacemark();
			if (p.isInvalid()) {
				startDirections(DirectionsDestination.forPlacemarkKey(p.getKey()));
			} else {
				startDirections(DirectionsDestination.forMapPoint(p.getKey().getParent(), new PointF(p.getX(), p.getY())));
			}
		} else if (selectedMarker instanceof FriendMarker) {
            Friend friend = ((FriendMarker)selectedMarker).getFriend();
            if (friend != null && friend.getLocation() != null) {
                startDirections(DirectionsDestination.forMapPoint(friend.getLocation().getMapKey(), new PointF(selectedMarker.getPosition()[0], selectedMarker.getPosition()[1])));
            }
		} else if (selectedMarker instanceof TagMarker) {
            TagBeacon tagBeacon = ((TagMarker)selectedMarker).getTagBeacon();
            if (tagBeacon != null) {
				MeridianLocation location = tagBeacon.getLocation();
				if (location != null) {
					startDirections(DirectionsDestination.forMapPoint(location.getMapKey(), new PointF(selectedMarker.getPosition()[0], selectedMarker.getPosition()[1])));
				}
            }
        }
		return false;
	}

	@Override
	public boolean onDirectionsStart() {
		// Marks navigation as active, which blocks onExpandPickerEvent from opening the level
		// picker.
		isNavigating = true;
		return directionsListener != null && directionsListener.onDirectionsStart();
	}

	@Override
	public boolean onRouteStepIndexChange(int index) {
		if (directionsListener != null && directionsListener.onRouteStepIndexChange(index)) {
			return true;
		}
		// Tracks the current step so checkOrientation compares against it.
		savedRouteStepIndex = index;
		return false;
	}

	@Override
	public boolean onDirectionsClosed() {
		// Clears the route both here and on the map, resets the detector and hides any
		// reorientation banner. Because the inner listener returns false, this returns true.
		isNavigating = false;
		savedRoute = null;
		if (mapView != null) {
			mapView.setRoute(null, 0);
		}
		if (orientationDetector != null) {
			orientationDetector.reset();
			if (mapView != null) {
				mapView.hideBannerMessage(null);
			}
		}
		return (directionsListener != null && !directionsListener.onDirectionsClosed());
	}

	@Override
	public boolean onDirectionsError(Throwable throwable) {
		isNavigating = false;
		return directionsListener != null && directionsListener.onDirectionsError(throwable);
	}

	MeridianLocation lastLocation;
	MeridianOrientation lastOrientation;
	@Override
	public void onLocationUpdated(MeridianLocation location) {
		// Each location or orientation update stores the latest value and re-runs the orientation
		// check with both.
		lastLocation = location;
		checkOrientation();
	}

	@Override
	public void onOrientationUpdated(MeridianOrientation orientation) {
		lastOrientation = orientation;
		checkOrientation();
	}

	@Override
	public void onUseAccessiblePathsChange() {
		if (directionsListener != null) {
			directionsListener.onUseAccessiblePathsChange();
		}
		if (directions != null) {
			// A changed accessibility setting rebuilds the current request from the old one with
			// the new transport type and calculates it again.
			directions = new Directions.Builder(directions)
					.setTransportType(shouldUseAccessiblePaths() ? TransportType.ACCESSIBLE : TransportType.WALKING)
					.build();
			directions.calculate();
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onExpandPickerEvent (ExpandPickerEvent ev) {
		// The picker is not expanded during navigation.
		if (mapView != null && !isNavigating) {
			mapView.expandPicker();
		}
	}

	private void checkOrientation() {
		// Checks run only while a route is shown, comparing the latest location and orientation
		// with the route's current step.
		if (orientationDetector != null && savedRoute != null) {
			orientationDetector.checkOrientation(lastLocation, lastOrientation, savedRoute.getSteps().get(savedRouteStepIndex));
		}
	}

	@Override
	public void onOrientationRight() {
		// Banners change only while the fragment is visible: the right orientation hides the
		// banner with a finished message, the wrong one shows a reorientation prompt.
		if (mapView != null && isVisible()) {
			mapView.hideBannerMessage(getString(R.string.mr_reorient_finished));
		}
	}

	@Override
	public void onOrientationWrong() {
		if (mapView != null && isVisible()) {
			mapView.showBannerMessage(getString(R.string.mr_reorient_yourself));
		}
	}

    /**
     * Polling timer and task created in onResume and cancelled and cleared in onPause.
     */
    Timer friendsTimer;
    TimerTask friendsTimerTask;
    /**
     * Friends drawn by the last onRenderFriendsEvent, used as the "before" side of the next diff.
     */
    private List<Friend> friendsList = new ArrayList<>();
    private List<FriendMarker> friendsMarker = new ArrayList<>();

    /**
     * Friend markers keyed by friend key, shared between the diff, onMapLoadStart and the
     * directions click handling.
     */
    Map<String, Marker> friendMarkers = new HashMap<>(); // Map of friends markers on screen

    /**
     * Map marker for one friend, placed at the friend's location rounded to integers, with no pin
     * or collision and an avatar loaded lazily by getBitmap.
     */
    private class FriendMarker extends Marker {
        private static final int SIZE_AVATAR_DP = 40;
        private Friend friend;
        private Bitmap bitmap;
		private Context context;

        public FriendMarker(Context context, Friend friend) {
            super(friend.getLocation().getX().intValue(), friend.getLocation().getY().intValue());
            this.friend = friend;
            // The application context is kept so the marker does not hold on to the activity.
            this.context = context.getApplicationContext();
			setWeight(1.1F);
            setName(friend.getFullName());
        }

        @Override
        public boolean showsPinMarker() {
            return false;
        }

        public Friend getFriend() {
            return friend;
        }

        @Override
        public boolean getCollision() {
            return false;
        }

        @Override
        public String getCalloutDetails() {
            final int MAX_AGE = 60 * 30; // 30 minutes
            long seconds;
            // Age in seconds of the friend's last location. Without a timestamp, or when the
            // friend is not sharing, it defaults to 3600, which is past the 1800 s limit and so
            // reads as not available.
            if (friend.getLocation() != null && friend.getLocation().getTimestamp() != null && friend.isSharing()) {
                seconds = Math.round((new Date().getTime() - friend.getLocation().getTimestamp().getTime()) / 1000.0);
            } else {
                seconds = 60 * 60; // default to 60 minutes
            }
            String text;
            // Over 30 minutes reads as not available, under a minute as now, and anything between
            // as a relative time with minute resolution. For example, 90 s gives a relative span
            // against the current time; 59.6 s rounds to 60 and also takes the relative branch.
            if (seconds > MAX_AGE) {
                text = getString(R.string.friends_location_sharing_location_not_available);
            } else if (seconds < 60) { // Less than 60 seconds
                text = getString(R.string.friends_location_sharing_now);
            } else {
                try {
                    text = DateUtils.getRelativeTimeSpanString(
                            friend.getLocation().getTimestamp().getTime(), System.currentTimeMillis(), 60000).toString();
                } catch (Exception ex) {
                    LOG.e("Error getting time span", ex);
					text = getString(R.string.friends_location_sharing_location_not_available);
                }
            }
            return text;
        }

        public String getFriendId() {
            return friend.getKey();
        }

        @Override
        public Bitmap getBitmap() {
            // Once an avatar has loaded, it is cached and returned directly.
            if (bitmap != null) {
                return bitmap;
            }
            // A valid photo URL is loaded asynchronously on the UI thread and null is returned
            // until it arrives. On arrival the bitmap is stored and invalidate(true) asks for a
            // redraw, so the next call returns the cached bitmap.
            if (Validator.isURLValid(friend.getPhotoUrl())) {
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Glide.with(getContext().getApplicationContext())
								.load(friend.getPhotoUrl())
								.asBitmap()
								.centerCrop()
								.transform(new CropCircleTransformation(Glide.get(getActivity().getApplicationContext()).getBitmapPool(), Dev.get().dpToPix(2.0f)))
								.into(new SimpleTarget<Bitmap>(Math.round(Dev.get().dpToPix(SIZE_AVATAR_DP * 4)), Math.round(Dev.get().dpToPix(SIZE_AVATAR_DP * 4))) {
									@Override
									public void onResourceReady(final Bitmap bitmap, GlideAnimation glideAnimation) {
										FriendMarker.this.bitmap = Bitmap.createScaledBitmap(bitmap,
												Math.round(Dev.get().dpToPix(SIZE_AVATAR_DP)),
												Math.round(Dev.get().dpToPix(SIZE_AVATAR_DP)),
												false);
										invalidate(true);
									}
								});
					}
				});
				return null;
            } else {
				// Without a photo, an initials bitmap at 40 dp in the theme's primary color is
				// drawn, encoded to PNG bytes and passed through Glide so the same circle crop is
				// applied; the result is cached and a redraw is requested as above.
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Bitmap originalBitmap = friend.getInitialsBitmap(Dev.get().dpToPix(SIZE_AVATAR_DP),
								Dev.get().dpToPix(SIZE_AVATAR_DP),
								Dev.get().dpToPix(12 * 2),
								MeridianApplication.getCurrentApp().getAppTheme().getPrimaryColor());
						ByteArrayOutputStream stream = new ByteArrayOutputStream();
						originalBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
						Glide
								.with(getContext().getApplicationContext())
								.fromBytes()
								.load(stream.toByteArray())
								.bitmapTransform(new CropCircleTransformation(Glide.get(getActivity().getApplicationContext()).getBitmapPool(), Dev.get().dpToPix(2.0f)))
								.into(new SimpleTarget<GlideDrawable>(Dev.get().dpToPix(SIZE_AVATAR_DP), Dev.get().dpToPix(SIZE_AVATAR_DP)) {
									@Override
									public void onResourceReady(GlideDrawable drawable, GlideAnimation glideAnimation) {
										bitmap = ((GlideBitmapDrawable)drawable).getBitmap();
										invalidate(true);
									}
								});
					}
				});
				return null;
            }
        }
    }
}
