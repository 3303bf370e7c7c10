/*
 * Shows the details of one placemark. On each start it fetches the placemark by id, then resolves
 * its "page/" links into page data, then fetches the events tied to the placemark. Only when that
 * events request finishes, whether it succeeds or fails, does updateView fill in the header image,
 * title, HTML description, event rows and action list and run the entry animation. The map name
 * for the location line is fetched alongside this chain and is shown whenever it arrives. The
 * inner adapter puts optional action rows (directions, show on map, website, email, phone) ahead
 * of the placemark's links. Pending requests are held in fields so cancelRequests can stop any
 * that are still in flight.
 */
package com.valrorio.appviewer.activities;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.R;
import com.valrorio.appviewer.events.ChangeToolbarEvent;
import com.valrorio.appviewer.events.OpenLinkEvent;
import com.valrorio.appviewer.events.ProgressBarEvent;
import com.valrorio.appviewer.events.RequestPermissionResponseEvent;
import com.valrorio.appviewer.models.Event;
import com.valrorio.appviewer.models.Link;
import com.valrorio.appviewer.models.Page;
import com.valrorio.appviewer.models.WhitelabelPlacemark;
import com.valrorio.appviewer.requests.EventsRequest;
import com.valrorio.appviewer.requests.PagesRequest;
import com.valrorio.appviewer.requests.WhitelabelPlacemarkRequest;
import com.valrorio.appviewer.utils.Html;
import com.valrorio.appviewer.utils.Validator;
import com.valrorio.appviewer.utils.views.Dialogs;
import com.valrorio.appviewer.utils.views.IconView;
import com.valrorio.appviewer.utils.views.RippleView;
import com.valrorio.appviewer.utils.views.ViewUtils;
import com.valrorio.meridian.Meridian;
import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.internal.analytics.MeridianAnalytics;
import com.valrorio.meridian.internal.util.Strings;
import com.valrorio.meridian.maps.MapInfo;
import com.valrorio.meridian.requests.MapInfoRequest;
import com.valrorio.meridian.requests.MeridianRequest;
import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;

public class PlacemarkFragment extends BaseEventedMainActivityFragment {
	/**
	 * Argument key under which newInstance stores the placemark id and from which onStart reads it
	 * back.
	 */
	private static final String PLACEMARK_ID = "PLACEMARK_ID";

	/**
	 * One decelerating interpolator shared by every entry animation in animateViews.
	 */
	private static final Interpolator INTERPOLATOR = new DecelerateInterpolator();
	/**
	 * Attached to linksList in onCreateView. The placemark response gives it the placemark, and
	 * updateView sets its row flags before notifying it.
	 */
	PlacemarkSectionsAdapter adapter = new PlacemarkSectionsAdapter();
	/**
	 * Page ids taken from links shaped "page/<id>". loadLinks fills it and sends them in one
	 * PagesRequest, and both handlers of that request clear it so checkAndUpdateUI finds it empty
	 * and moves on to events.
	 */
	List<String> linksToPages = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * Null until the placemark request succeeds; updateView does nothing while it is null.
	 */
	private WhitelabelPlacemark placemark;
	private WhitelabelPlacemarkRequest placemarkRequest;
	private MapInfoRequest mapInfoRequest;
	private PagesRequest pagesRequest;
	private EventsRequest eventsRequest;

	/**
	 * Events returned for this placemark. It stays null if the events request fails, and then
	 * updateView adds no event rows.
	 */
	private List<Event> moreEvents;

	RelativeLayout imageViewContainer, imageViewFullscreenContainer;
	ImageView imageView, imageViewFullscreen;
    View imageViewTintLayer;
	RelativeLayout moreEventsContainer;
	View moreEventsDivider;
	IconView placemarkIcon;
	WebView placemarkDesc;
	TextView placemarkTitle, placemarkLocation;
	LinearLayout titleLocationContainer;
	RecyclerView linksList;
	View lineSeparator, linksDescriptionSeparator, titleLocationSeparator;

	@Override
	protected ChangeToolbarEvent getToolbarStyle() {
		return ChangeToolbarEvent.forStyle(ChangeToolbarEvent.ToolbarStyle.SOLID);
	}

	@Override
	protected void cancelRequests() {
		if (placemarkRequest != null) {
			placemarkRequest.cancel();
		}
		if (mapInfoRequest != null) {
			mapInfoRequest.cancel();
		}
		if (pagesRequest != null) {
			pagesRequest.cancel();
		}
		if (eventsRequest != null) {
			eventsRequest.cancel();
		}
		super.cancelRequests();
	}

	/**
	 * Reuses the fragment's arguments bundle if one exists, otherwise creates one, then stores the
	 * id. onStart reads the id from these arguments, so the fragment is meant to be created
	 * through this method.
	 */
	public static PlacemarkFragment newInstance(@NonNull String placemarkId) {
		PlacemarkFragment placemarkFragment = new PlacemarkFragment();
		Bundle args = placemarkFragment.getArguments();
		if (args == null) {
			args = new Bundle();
		}

		args.putString(PLACEMARK_ID, placemarkId);
		placemarkFragment.setArguments(args);

		return placemarkFragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// Looks up every view the fragment later fills or animates. updateView and the request
		// callbacks use these fields, so they must be bound before onStart sends any request.
		View view = inflater.inflate(R.layout.fragment_placemark, container, false);

		imageViewContainer = (RelativeLayout) view.findViewById(R.id.fplk_image_container);
		imageView = (ImageView) view.findViewById(R.id.fplk_image);

        imageViewFullscreenContainer = (RelativeLayout) view.findViewById(R.id.fplk_image_fullscreen_container);
        imageViewFullscreen = (ImageView) view.findViewById(R.id.fplk_image_fullscreen);

        imageViewTintLayer = view.findViewById(R.id.fplk_image_tint_layer);

		placemarkIcon = (IconView) view.findViewById(R.id.fplk_icon);
		placemarkIcon.setStrokeColor(getResources().getColor(R.color.white));

		lineSeparator = view.findViewById(R.id.fplk_divider);
		titleLocationContainer = (LinearLayout) view.findViewById(R.id.fplk_name_and_location_container);
		placemarkTitle = (TextView) view.findViewById(R.id.fplk_name);
		placemarkLocation = (TextView) view.findViewById(R.id.fplk_location);
		titleLocationSeparator = view.findViewById(R.id.fplk_name_location_separator);
		linksDescriptionSeparator = view.findViewById(R.id.fplk_links_description_separator);
		placemarkDesc = (WebView) view.findViewById(R.id.fplk_description);

		moreEventsContainer = (RelativeLayout) view.findViewById(R.id.fe_more_events_list_container);
		moreEventsDivider = view.findViewById(R.id.fe_more_events_divider);

		linksList = (RecyclerView) view.findViewById(R.id.fplk_links);
		// Fixed size tells the RecyclerView that changes to its items do not change its own size,
		// which lets it skip relayout of the list container.
		linksList.setHasFixedSize(true);
		linksList.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
		linksList.setAdapter(adapter);
		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Runs the whole load each time the fragment starts. The progress bar shown here is hidden
		// after the events request finishes, or after the placemark request fails.
		final String placemarkId = getArguments().getString(PLACEMARK_ID);

		ProgressBarEvent.show().post();

		// A placemark request still held from an earlier start is cancelled so only one response
		// can update the fragment.
		if (placemarkRequest != null) {
			placemarkRequest.cancel();
		}

		// The location line stays hidden until loadMap's response fills it in and shows it.
		titleLocationSeparator.setVisibility(View.GONE);
		placemarkLocation.setVisibility(View.GONE);

		placemarkRequest = new WhitelabelPlacemarkRequest.Builder()
				.setAppKey(MeridianApplication.getCurrentAppKey())
				.setPlacemarkId(placemarkId)
				.setListener(new MeridianRequest.Listener<WhitelabelPlacemark>() {
					@Override public void onResponse(WhitelabelPlacemark pmk) {
						// The placemark is stored and handed to the adapter before loadLinks,
						// because loadLinks, checkAndUpdateUI and updateView all read it.
						placemark = pmk;

						adapter.setPlacemark(placemark);
						// The analytics screen name is "placemark/<id>/<name>", falling back to
						// the type name when the name is empty. For example, id 42 with an empty
						// name and type "Cafe" gives "placemark/42/Cafe".
						MeridianAnalytics.screen( "placemark/" + placemark.getKey().getId() + "/" +
								(!Strings.isNullOrEmpty(placemark.getName()) ? placemark.getName() : placemark.getTypeName()));

						loadLinks();

						// The map lookup runs only when the placemark has a map id, and it runs
						// independently of the links and events chain.
						if (!Strings.isNullOrEmpty(placemark.getMapId())) {
							loadMap(placemark.getMapId());
						}

						placemarkRequest = null;
					}
				}).setErrorListener(new MeridianRequest.ErrorListener() {
					// On failure only the progress bar is hidden; no links, events or view update
					// follow.
					@Override public void onError(Throwable t) {
						LOG.d("Error getting the placemark", t);
						ProgressBarEvent.hide().post();
					}
				})
				.build();

		placemarkRequest.sendRequest();

    }

    /**
     * Collects page ids from links whose URL starts with "page/". When there are no links, or no
     * page links, it goes straight to checkAndUpdateUI; otherwise one PagesRequest for all the ids
     * must finish first. linksToPages is only appended to here and relies on the request handlers
     * to empty it.
     */
    private void loadLinks() {
	    if (!placemark.getLinks().isEmpty()) {
		    for (Link link : placemark.getLinks()) {
			    if (isItAPageLink(link)) {
				    linksToPages.add(getPageIdFromLink(link));
			    }
		    }

		    if (linksToPages.isEmpty()) {
			    checkAndUpdateUI();
		    } else if (!linksToPages.isEmpty()) {
                pagesRequest = new PagesRequest.Builder()
                        .setAppKey(MeridianApplication.getCurrentAppKey())
                        .setPagesIds(linksToPages.toArray(new String[0]))
                        .setListener(new MeridianRequest.Listener<List<Page>>() {
	                        @Override public void onResponse(List<Page> linkedPages) {
		                        // Each page link is matched by id to a returned page and rewritten
		                        // in place with that page's id, name, type, URL, mode and login
		                        // flag, and is marked as a PAGE kind. Links with no matching page
		                        // stay unchanged. The adapter reads these same link objects, so it
		                        // shows the updated values.
		                        for (Link link : placemark.getLinks()) {
			                        if (isItAPageLink(link)) {
				                        String linkId = getPageIdFromLink(link);
				                        for (Page lPage : linkedPages) {
					                        if (lPage.getId().equals(linkId)) {
						                        link.setId(lPage.getId());
						                        link.setName(lPage.getName());
						                        link.setPageType(lPage.getType());
						                        link.setUrl(lPage.getUrl());
						                        link.setKind(Link.Kind.PAGE);
						                        link.setMode(lPage.getMode());
						                        link.setRequiresLogin(lPage.requiresLogin());
					                        // Stops at the first page whose id matches.
					                        break;
				                        }
			                        }
		                        }
	                        }

	                        // Clearing comes before checkAndUpdateUI because that method only
	                        // sends the events request when the list is empty.
	                        linksToPages.clear();
	                        checkAndUpdateUI();
	                        pagesRequest = null;
                    }
                }).setErrorListener(new MeridianRequest.ErrorListener() {
			                        // On error the page links keep their "page/" form, but loading
			                        // carries on to the events request.
			                        @Override public void onError(Throwable throwable) {
				                        LOG.e("Error getting the placemarks", throwable);
				                        linksToPages.clear();
				                        checkAndUpdateUI();
			                        }
		                        })
		                        .build();

                pagesRequest.sendRequest();


            }
        } else {
	        checkAndUpdateUI();
        }
    }

    private void loadMap(String mapId) {
        // The map key is built from the placemark's map id together with the current app id.
        EditorKey mapKey = EditorKey.forMap(mapId, MeridianApplication.getCurrentAppId());
        mapInfoRequest = new MapInfoRequest.Builder()
                .setMapKey(mapKey)
                .setListener(new MeridianRequest.Listener<MapInfo>() {
	                @Override public void onResponse(MapInfo mapInfo) {
		                // An invalid map only logs a warning, and the location line stays hidden.
		                if (mapInfo.isInvalid()) {
			                LOG.w("Map is marked as invalid, probably due to missing image or GPS reference points.");
		                } else {
			                // The location reads "Group - Map", or just the map name when there is
			                // no group. For example, group "Floor 1" and map "West" give "Floor 1
			                // - West".
			                if (Strings.isNullOrEmpty(mapInfo.getGroupName())) {
				                placemarkLocation.setText(mapInfo.getName());
			                } else {
				                placemarkLocation.setText(mapInfo.getGroupName() + " - " + mapInfo.getName());
			                }

			                titleLocationSeparator.setVisibility(View.VISIBLE);
			                placemarkLocation.setVisibility(View.VISIBLE);
                            mapInfoRequest = null;
                        }
	                }
                }).setErrorListener(new MeridianRequest.ErrorListener() {
                    // On error the location line stays hidden.
                    @Override public void onError(Throwable tr) {
                        LOG.e("Error loading map data", tr);
                    }
                }).build();
                mapInfoRequest.sendRequest();
            }

	private boolean isItAPageLink(Link link) {
		return link.getUrl().startsWith("page/");
	}

	/**
	 * Returns everything after the first "page/". For example, "page/abc123" gives "abc123". It is
	 * called only on URLs that pass isItAPageLink, so the prefix sits at index 0.
	 */
	private String getPageIdFromLink(Link link) {
		return link.getUrl().substring(link.getUrl().indexOf("page/") + "page/".length());
	}

	/**
	 * Last step of the load chain: it does nothing while page ids are still pending, and otherwise
	 * requests the placemark's events. Both outcomes run updateView and hide the progress bar, but
	 * only success stores the events.
	 */
	private void checkAndUpdateUI() {
		if (linksToPages.isEmpty()) {
			eventsRequest = new EventsRequest.Builder()
					.setAppKey(MeridianApplication.getCurrentAppKey())
					.setPlacemarkId(placemark.getKey().getId())
					.setListener(new MeridianRequest.Listener<List<Event>>() {
						@Override
						public void onResponse(List<Event> events) {
							moreEvents = events;
							updateView();
							ProgressBarEvent.hide().post();
							eventsRequest = null;
						}
					}).setErrorListener(new MeridianRequest.ErrorListener() {
				@Override
				public void onError(Throwable throwable) {
					LOG.e("Error requesting events", throwable);
					updateView();
					ProgressBarEvent.hide().post();
				}
			}).build();
			eventsRequest.sendRequest();
			}
	    }

	/**
	 * Only when firstTimeLoadingFragment is set, this shifts views upward by multiples of the
	 * image height and makes the description and events transparent, so animateViews can slide and
	 * fade them into place. For example, an image height of 300 puts the image at -300, the title
	 * container at -600 minus its own height, and the links at -900. Later updates skip this, and
	 * their animations then start from offsets already at zero.
	 */
	private void prepareViewsForAnimation() {
		if (firstTimeLoadingFragment) {
			imageView.setTranslationY(-imageView.getHeight());
            imageViewTintLayer.setTranslationY(-imageView.getHeight());
			placemarkIcon.setTranslationY(-imageView.getHeight());
			lineSeparator.setTranslationY(-imageView.getHeight());
			titleLocationContainer.setTranslationY((-imageView.getHeight() * 2) - titleLocationContainer.getHeight());
			linksDescriptionSeparator.setTranslationY(-imageView.getHeight() * 3);
			linksList.setTranslationY(-imageView.getHeight() * 3);
			placemarkDesc.setAlpha(0f);
			moreEventsContainer.setAlpha(0f);
		}
	}

	/**
	 * Makes the views visible, then animates them back to zero offset in stages. The header pieces
	 * start at 100 ms, the separator at 200 ms and the title at 300 ms. The links and their
	 * separator start at 400 ms and run for 700 ms. The description fades in at 800 ms and the
	 * events at 900 ms. ViewPropertyAnimator starts on its own without start(), so only two calls
	 * use it explicitly.
	 */
	private void animateViews() {
		imageView.setVisibility(View.VISIBLE);
		placemarkIcon.setVisibility(View.VISIBLE);
		linksList.setVisibility(View.VISIBLE);
		lineSeparator.setVisibility(View.VISIBLE);
		titleLocationContainer.setVisibility(View.VISIBLE);
		linksDescriptionSeparator.setVisibility(View.VISIBLE);
		moreEventsContainer.setVisibility(View.VISIBLE);

		imageView.animate().translationY(0).setDuration(400).setStartDelay(100).setInterpolator(INTERPOLATOR);
		imageViewTintLayer.animate().translationY(0).setDuration(400).setStartDelay(100).setInterpolator(INTERPOLATOR);
		placemarkIcon.animate().translationY(0).setDuration(400).setStartDelay(100).setInterpolator(INTERPOLATOR);
		lineSeparator.animate().translationY(0).setDuration(400).setStartDelay(200).setInterpolator(INTERPOLATOR);
		titleLocationContainer.animate().translationY(0).setDuration(400).setStartDelay(300).setInterpolator(INTERPOLATOR);
		linksList.animate().translationY(0).setDuration(700).setStartDelay(400).setInterpolator(INTERPOLATOR);
		linksDescriptionSeparator.animate().translationY(0).setDuration(700).setStartDelay(400).setInterpolator(INTERPOLATOR);
		placemarkDesc.animate().alpha(1f).setDuration(400).setStartDelay(800).setInterpolator(INTERPOLATOR).start();
		moreEventsContainer.animate().alpha(1f).setDuration(400).setStartDelay(900).setInterpolator(INTERPOLATOR).start();
	}

	private void updateView() {
		if (placemark != null) {
			// Directions need maps to be enabled in the shared Meridian instance and the app to
			// have at least one map; show on map needs only the maps. These flags change the
			// adapter's count and row types, so they are set before notifyDataSetChanged below.
			adapter.setHasDirectionsToHere(Meridian.getShared().showMaps() && MeridianApplication.getCurrentApp().getMaps() != null && !MeridianApplication.getCurrentApp().getMaps().isEmpty());
			adapter.setHasShowOnMap(MeridianApplication.getCurrentApp().getMaps() != null && !MeridianApplication.getCurrentApp().getMaps().isEmpty());
			adapter.setHasURL(Validator.isURLValid(placemark.getUrl()));
			adapter.setHasEmail(Validator.isEmailValid(placemark.getEmail()));
			adapter.setHasPhoneNumber(!Strings.isNullOrEmpty(placemark.getPhone()));

			// Offsets are applied before content is set, so the views start out of place when
			// animateViews runs.
			prepareViewsForAnimation();

			if (!Strings.isNullOrEmpty(placemark.getName())) {
				setTitle(placemark.getName());
			} else {
				setTitle(placemark.getTypeName());
			}

			// With a valid image URL and the "full_page" layout, the regular header is hidden and
			// the image loads uncropped into the fullscreen view. Any other layout loads it
			// center-cropped into the regular image. Glide uses the application context and is
			// skipped when the fragment has no context.
			if (Validator.isURLValid(placemark.getImageURL())) {
                if("full_page".equals(placemark.getImageLayout())) {
                    imageViewContainer.setVisibility(View.GONE);
                    imageViewFullscreenContainer.setVisibility(View.VISIBLE);
                    if (getContext() != null) {
                        Glide.with(getContext().getApplicationContext())
                                .load(placemark.getImageURL())
                                .into(imageViewFullscreen);
                    }
                } else if (getContext() != null) {
                    Glide.with(getContext().getApplicationContext())
                            .load(placemark.getImageURL())
                            .centerCrop()
                            .into(imageView);
                }
                imageViewTintLayer.setVisibility(View.GONE);
            } else {
				// Without a placemark image, the app's featured image becomes the backdrop. The
				// facility type's label is shown in uppercase in the icon when it has a string id.
				// The tint layer takes the theme's secondary color.
				if (getContext() != null && Validator.isURLValid(MeridianApplication.getCurrentApp().getAppFeatured().getImageUrl())) {
					Glide.with(getContext().getApplicationContext())
							.load(MeridianApplication.getCurrentApp().getAppFeatured().getImageUrl())
							.centerCrop()
							.into(imageView);
				}
                int iconStringId = placemark.getFacilityType().getStringId(getActivity());
                if (iconStringId > 0) {
                    placemarkIcon.setText(getString(iconStringId).toUpperCase());
                }
                imageViewTintLayer.setBackgroundColor(MeridianApplication.getCurrentApp().getAppTheme().getSecondaryColor());
            }

			// Theme colors are applied on every update, so a change in the current app's theme
			// shows on the next load.
			ViewUtils.tintBackground(lineSeparator, MeridianApplication.getCurrentApp().getAppTheme().getPrimaryColor());
			titleLocationContainer.setBackgroundColor(MeridianApplication.getCurrentApp().getAppTheme().getSecondaryColor());

			if (!Strings.isNullOrEmpty(placemark.getName())) {
				placemarkTitle.setText(placemark.getName());
			} else {
				placemarkTitle.setText(placemark.getTypeName());
			}


			// The adapter is refreshed only after its flags above are set, so count and row types
			// agree.
			adapter.notifyDataSetChanged();

            if (!Strings.isNullOrEmpty(placemark.getDescription())) {
                // The description is passed through Html.getFromFile and loaded into the WebView
                // as UTF-8 HTML.
                final String text = Html.getFromFile(placemarkDesc.getContext(), placemark.getDescription());

	            placemarkDesc.loadData(text, "text/html; charset=utf-8", "utf-8");
                placemarkDesc.setVisibility(View.VISIBLE);
                // The divider is made INVISIBLE rather than GONE when there is no description, so
                // it keeps its space. The first event row is anchored BELOW it.
                moreEventsDivider.setVisibility(View.VISIBLE);
            } else {
                placemarkDesc.setVisibility(View.GONE);
                moreEventsDivider.setVisibility(View.INVISIBLE);
            }

            // Rows from an earlier update are removed; the divider stays first.
            moreEventsContainer.removeViews(1, moreEventsContainer.getChildCount() - 1);
            if (moreEvents != null && !moreEvents.isEmpty()) {
	            // Rows get ids 1, 2, 3 and so on in order, and each row is placed BELOW the
	            // previous id; the first row goes below the divider. For example, with three
	            // events row 2 sits below 1 and row 3 below 2. The ids restart at 1 on each update
	            // because the old rows were removed above.
	            int lastAddedEventId = 0;

	            for (final Event event : moreEvents) {
		            RelativeLayout eventRow = (RelativeLayout) LayoutInflater.from(moreEventsContainer.getContext()).inflate(R.layout.fragment_event_more_events_item, moreEventsContainer, false);

		            TextView eventName = (TextView) eventRow.findViewById(R.id.fe_more_events_name);
		            eventName.setText(event.getName());

		            TextView eventDescription = (TextView) eventRow.findViewById(R.id.fe_more_events_description);

		            // The event's date string is preferred as the subtitle. When it is empty, the
		            // event description converted from HTML with bullet points is used instead.
		            String eventDesc = event.dateStringForEvent(moreEventsContainer.getContext(), true);
		            if (Strings.isNullOrEmpty(eventDesc)) {
			            eventDescription.setText(Html.fromHtmlWithBulletPoints(event.getDescription()));
		            } else {
			            eventDescription.setText(eventDesc);
		            }

		            if (lastAddedEventId > 0) {
			            ((RelativeLayout.LayoutParams) eventRow.getLayoutParams()).addRule(RelativeLayout.BELOW, lastAddedEventId);
		            } else {
			            ((RelativeLayout.LayoutParams) eventRow.getLayoutParams()).addRule(RelativeLayout.BELOW, moreEventsDivider.getId());
		            }

		            lastAddedEventId++;
		            eventRow.setId(lastAddedEventId);

		            // Tapping a row opens the event through an OpenLinkEvent built from the
		            // event's id and name.
		            eventRow.setOnClickListener(new View.OnClickListener() {
			            @Override
			            public void onClick(View v) {
				            OpenLinkEvent.link(Link.forEvent(event.getId(), event.getName())).post();
			            }
		            });

		            moreEventsContainer.addView(eventRow);
	            }

	            moreEventsContainer.setVisibility(View.VISIBLE);
            }

            animateViews();
            // Clearing the flag after the first animation keeps later updates from resetting the
            // offsets.
            firstTimeLoadingFragment = false;

			// With no action rows and no links, the separator is hidden but still keeps its space.
			if (adapter.getItemCount() == 0) {
				linksDescriptionSeparator.setVisibility(View.INVISIBLE);
			}
        }
	}

	/**
	 * Handles the result of the permission request made in makeACall. The call is retried only for
	 * request code 202 with a granted first result; a denial or an empty result does nothing.
	 */
	@Subscribe public void onRequestPermissionResponseEvent(RequestPermissionResponseEvent ev) {
		if (ev.getRequestCode() == 202 && ev.getGrantResults().length > 0 && ev.getGrantResults()[0] == PackageManager.PERMISSION_GRANTED) {
            if (getContext() != null) {
                makeACall(getContext());
            }
		}
	}

	/**
	 * Without CALL_PHONE it requests the permission and returns, and the call resumes in
	 * onRequestPermissionResponseEvent. With the permission it starts ACTION_CALL on a "tel:" URI
	 * of the trimmed phone number, which places the call directly.
	 */
	private void makeACall(Context context) {
		if (ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CALL_PHONE}, 202);
		} else {
			final String uri = "tel:" + placemark.getPhone().trim();

			Intent intent = new Intent(Intent.ACTION_CALL);
			intent.setData(Uri.parse(uri));
			context.startActivity(intent);
		}
	}

    /**
     * Rows are up to five action rows in a fixed order (directions, show on map, website, email,
     * phone), followed by one row per placemark link. getItemCount, getItemViewType and
     * onBindViewHolder must all follow this same order.
     */
    public class PlacemarkSectionsAdapter extends RecyclerView.Adapter<PlacemarkSectionsAdapter.ViewHolder> {
        private static final int TYPE_LINK = 0;
        private static final int TYPE_PHONE = 1;
        private static final int TYPE_EMAIL = 2;
        private static final int TYPE_DIRECTIONS_TO_HERE = 3;
        private static final int TYPE_SHOW_ON_MAP = 4;
        private static final int TYPE_WEBSITE = 5;

        /**
         * All flags start false, so until updateView sets them the list shows only links.
         */
        private boolean hasDirectionsToHere = false;
        private boolean hasShowOnMap = false;
        private boolean hasURL = false;
        private boolean hasEmail = false;
        private boolean hasPhoneNumber = false;
        /**
         * Set through setPlacemark; while it is null the count is 0.
         */
        private WhitelabelPlacemark placemark = null;

        /**
         * Holds the ripple row along with its icon and label, which onBindViewHolder fills.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            public RippleView rv;
            public ImageView sectionIcon;
            public TextView sectionName;


            public ViewHolder(RippleView rv) {
                super(rv);
                this.rv = rv;
                this.sectionIcon = (ImageView) rv.findViewById(R.id.fpli_section_icon);
                this.sectionName = (TextView) rv.findViewById(R.id.fpli_section_name);

            }
        }

        public void setPlacemark(WhitelabelPlacemark placemark) {
            this.placemark = placemark;
        }

        public void setHasDirectionsToHere(boolean hasDirectionsToHere) {
            this.hasDirectionsToHere = hasDirectionsToHere;
        }

        public void setHasShowOnMap(boolean hasShowOnMap) {
            this.hasShowOnMap = hasShowOnMap;
        }

        public void setHasEmail(boolean hasEmail) {
            this.hasEmail = hasEmail;
        }

        public void setHasPhoneNumber(boolean hasPhoneNumber) {
            this.hasPhoneNumber = hasPhoneNumber;
        }

        public void setHasURL(boolean hasURL) {
            this.hasURL = hasURL;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            final Context context = holder.rv.getContext();

            int viewType = getItemViewType(position);

            // The directions and show-on-map rows post an OpenLinkEvent built from the placemark.
            if (viewType == TYPE_DIRECTIONS_TO_HERE) {
                holder.sectionName.setText(context.getString(R.string.fplk_get_directions));
                holder.sectionIcon.setImageResource(R.drawable.ic_directions);

                holder.rv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        OpenLinkEvent.link(Link.forDirectionsToPlacemark(placemark)).post();
                    }
                });
            } else if (viewType == TYPE_SHOW_ON_MAP) {
                holder.sectionName.setText(context.getString(R.string.fplk_show_on_map));
                holder.sectionIcon.setImageResource(R.drawable.ic_placemark);

                holder.rv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        OpenLinkEvent.link(Link.forShowOnMapPlacemark(placemark)).post();
                    }
                });
            } else if (viewType == TYPE_WEBSITE) {
                holder.sectionName.setText(context.getString(R.string.fplk_visit_website));
                holder.sectionIcon.setImageResource(R.drawable.ic_link);

                holder.rv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The website row opens the placemark's URL in browser mode, titled by the
                        // placemark's name.
                        OpenLinkEvent.link(Link.forWebpage(placemark.getName(), placemark.getUrl(), Link.Mode.BROWSER)).post();
                    }
                });
            } else if (viewType == TYPE_EMAIL) {
                holder.sectionName.setText(context.getString(R.string.fplk_send_email));
                holder.sectionIcon.setImageResource(R.drawable.ic_mail);

                holder.rv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // ACTION_SEND with type message/rfc822, wrapped in a chooser, lets the
                        // user pick a mail app. The recipient is the placemark's email and the
                        // subject and body are empty.
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("message/rfc822");

                        String[] emailTo = new String[] { placemark.getEmail() };
                        intent.putExtra(Intent.EXTRA_EMAIL, emailTo);

                        intent.putExtra(Intent.EXTRA_SUBJECT, "");
                        intent.putExtra(Intent.EXTRA_TEXT, "");

                        v.getContext().startActivity(Intent.createChooser(intent, v.getContext().getString(R.string.fplk_send_email)));
                    }
                });
            } else if (viewType == TYPE_PHONE) {
                holder.sectionName.setText(context.getString(R.string.fplk_call));
                holder.sectionIcon.setImageResource(R.drawable.ic_phone);

                holder.rv.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
	                    // On tablets the number is shown in a dialog with only a close button, and
	                    // the close string is used for the title as well. On other devices
	                    // makeACall dials it.
	                    if (context.getResources().getBoolean(R.bool.isTablet)) {
		                    Dialogs.message(context, context.getString(R.string.fpd_close), placemark.getPhone().trim(), context.getString(R.string.fpd_close), new Dialogs.Callback() {
			                    @Override public void onPositiveButton(DialogInterface dialog, int which) {
				                    dialog.dismiss();
			                    }
		                    }).show();
	                    } else {
							makeACall(context);
	                    }
                    }
                });
            } else {
				// The link index is the position minus one for each enabled action row. For
				// example, with directions, website and phone enabled, position 3 is link 0 and
				// position 5 is link 2.
				if (hasDirectionsToHere) {
					position--;
				}
				if (hasShowOnMap) {
					position--;
				}
				if (hasURL) {
					position--;
				}
				if (hasEmail) {
					position--;
				}
				if (hasPhoneNumber) {
					position--;
				}

				final Link link = placemark.getLinks().get(position);

				final String name = !Strings.isNullOrEmpty(link.getName()) ? link.getName() : link.getTitle();
				holder.sectionName.setText(name);
				// getResources here belongs to the enclosing fragment.
				holder.sectionIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_link));

	            // Links whose URL passes URLUtil.isValidUrl are set to open as a web page in the
	            // browser. The change is made on the shared link object on every bind.
	            if (URLUtil.isValidUrl(link.getUrl())) {
		            link.setKind(Link.Kind.PAGE);
		            link.setPageType(Page.Type.WEBPAGE);
		            link.setMode(Link.Mode.BROWSER);
	            }

				holder.rv.setOnClickListener(new View.OnClickListener() {
					@Override public void onClick(View view) {
						OpenLinkEvent.link(link).post();
					}
				});
            }

            // Label and icon both take the theme's secondary color on each bind.
            holder.sectionName.setTextColor(MeridianApplication.getCurrentApp().getAppTheme().getSecondaryColor());

            ViewUtils.tintImageView(holder.sectionIcon, MeridianApplication.getCurrentApp().getAppTheme().getSecondaryColor());
        }


        @Override
        public PlacemarkSectionsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Each row is inflated as a RippleView, which the ViewHolder needs for click handling.
            RippleView rv = (RippleView) LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_placemark_list_item, parent, false);
            ViewHolder vh = new ViewHolder(rv);

            return vh;
        }

        @Override
        public int getItemViewType(int position) {
            if (hasDirectionsToHere) {
                if (position == 0) {
                    return TYPE_DIRECTIONS_TO_HERE;
                } else {
                    position--;
                }
            }

            if (hasShowOnMap) {
                if (position == 0) {
                    return TYPE_SHOW_ON_MAP;
                } else {
                    position--;
                }
            }

            if (hasURL) {
                if (position == 0) {
                    return TYPE_WEBSITE;
                } else {
                    position--;
                }
            }

            if (hasEmail) {
                if (position == 0) {
                    return TYPE_EMAIL;
                } else {
                    position--;
                }
            }

            if (hasPhoneNumber) {
                if (position == 0) {
                    return TYPE_PHONE;
                }
            }

            return TYPE_LINK;
        }


        @Override
        public int getItemCount() {
            if (placemark != null) {
                int size = placemark.getLinks().size();
                if (hasDirectionsToHere) size++;
                if (hasShowOnMap) size++;
                if (hasURL) size++;
                if (hasPhoneNumber) size++;
                if (hasEmail) size++;
                return size;
            } else {
                return 0;
            }
        }
    }
}
