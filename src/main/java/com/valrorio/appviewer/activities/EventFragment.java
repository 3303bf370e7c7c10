/*
 * Shows one event's details: a header image, a coloured date circle that adds the event to the
 * device calendar, the title, an HTML description and a list of follow-up links. Each resume shows
 * the progress bar and fetches the event by the id in the arguments. If a name was also passed, a
 * second request loads other events with that name. Every redraw is posted as an UpdateViewEvent
 * that is handled on the main thread. That handler fills the views, refreshes the LinksAdapter and
 * plays the entry animation. The adapter reads the same event and eventsWithSameName fields to
 * decide which rows exist.
 */
package com.valrorio.appviewer.activities;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.R;
import com.valrorio.appviewer.events.BaseEvent;
import com.valrorio.appviewer.events.ChangeToolbarEvent;
import com.valrorio.appviewer.events.OpenLinkEvent;
import com.valrorio.appviewer.events.ProgressBarEvent;
import com.valrorio.appviewer.models.Event;
import com.valrorio.appviewer.models.Link;
import com.valrorio.appviewer.models.WhitelabelPlacemark;
import com.valrorio.appviewer.requests.EventRequest;
import com.valrorio.appviewer.requests.EventsRequest;
import com.valrorio.appviewer.requests.WhitelabelPlacemarkRequest;
import com.valrorio.appviewer.utils.Dates;
import com.valrorio.appviewer.utils.Html;
import com.valrorio.appviewer.utils.Validator;
import com.valrorio.appviewer.utils.views.ViewUtils;
import com.valrorio.meridian.Meridian;
import com.valrorio.meridian.internal.analytics.MeridianAnalytics;
import com.valrorio.meridian.internal.util.Strings;
import com.valrorio.meridian.requests.MeridianRequest;
import com.bumptech.glide.Glide;

import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class EventFragment extends BaseEventedMainActivityFragment {

	/**
	 * Argument keys: the event id is always set by both factories, the name only by the
	 * two-argument one.
	 */
	private static final String EVENT_ID = "EVENT_ID";
	private static final String EVENT_NAME = "EVENT_NAME";
	/**
	 * Date patterns handed to Dates.formatDate; the 12-hour one joins hours, minutes and an AM/PM
	 * marker without a space.
	 */
	private static final String SDF_TIME_24 = "HH:mm";
	private static final String SDF_TIME_12 = "hh:mmaa";
	private static final String SDF_DATE = "MMM d";
	private static final String SDF_DAY = "d";
	private static final String SDF_DAY_WEEK = "EEEE";
	/**
	 * One decelerating interpolator shared by all three entry animations.
	 */
	private static final Interpolator INTERPOLATOR = new DecelerateInterpolator();

	RelativeLayout imageAndDivider;
	ImageView imageView;
	View imageViewTint, imageBorder;
	RelativeLayout circle;
	RelativeLayout eventInfo;
	TextView eventTitle, eventDayOfWeek, eventDay, eventTime, eventDescription;
	View eventTitleSeparator;
	RelativeLayout eventMoreInfoLinks;
	RecyclerView eventLinks;

	LinksAdapter adapter;

	/**
	 * Kept so that the next onResume can cancel a request that is still in flight before it starts
	 * a new one.
	 */
	private EventRequest eventRequest;
	private EventsRequest eventsAtPlacemarkRequest;
	/**
	 * Last event loaded; it survives across resumes, so a returning fragment can redraw at once
	 * while the fresh copy loads.
	 */
	private Event event;
	/**
	 * Other events with the same name, minus the current one; null until the second request
	 * succeeds, which the adapter treats as no rows.
	 */
	private List<Event> eventsWithSameName;

	@Override
	protected ChangeToolbarEvent getToolbarStyle() {
		return ChangeToolbarEvent.forStyle(ChangeToolbarEvent.ToolbarStyle.SOLID);
	}

	@Override
	protected void cancelRequests() {
		super.cancelRequests();
	}

	/**
	 * A new fragment has no arguments yet, so the null check always creates the Bundle that
	 * carries the id.
	 */
	public static EventFragment newInstance(@NonNull String eventId) {
		EventFragment eventFragment = new EventFragment();
		Bundle args = eventFragment.getArguments();
		if (args == null) {
			args = new Bundle();
		}
		args.putString(EVENT_ID, eventId);
		eventFragment.setArguments(args);
		return eventFragment;
	}

	/**
	 * Passing a name makes onResume also query same-name events and list them as links.
	 */
	public static EventFragment newInstance(@NonNull String eventId, @NonNull String eventName) {
		EventFragment eventFragment = new EventFragment();
		Bundle args = eventFragment.getArguments();
		if (args == null) {
			args = new Bundle();
		}
		args.putString(EVENT_ID, eventId);
		args.putString(EVENT_NAME, eventName);
		eventFragment.setArguments(args);
		return eventFragment;
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_event, container, false);
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		imageAndDivider = (RelativeLayout) view.findViewById(R.id.fe_image_and_divider);
		imageView = (ImageView) view.findViewById(R.id.fe_image);
		imageViewTint = view.findViewById(R.id.fe_image_tint);
		imageBorder = view.findViewById(R.id.fe_divider);
		circle = (RelativeLayout) view.findViewById(R.id.fe_circle);
		eventInfo = (RelativeLayout) view.findViewById(R.id.fe_event_info);
		eventTitle = (TextView) view.findViewById(R.id.fe_title);
		eventDescription = (TextView) view.findViewById(R.id.fe_description);
		eventDayOfWeek = (TextView) view.findViewById(R.id.fe_event_day_of_week);
		eventDay = (TextView) view.findViewById(R.id.fe_event_day);
		eventTime = (TextView) view.findViewById(R.id.fe_event_time);
		eventTitleSeparator = view.findViewById(R.id.fe_title_separator);
		eventMoreInfoLinks = (RelativeLayout) view.findViewById(R.id.fe_more_info);
		eventLinks = (RecyclerView) view.findViewById(R.id.fe_links);
		// The links list is set up empty here; rows appear only once onUpdateViewEvent has an
		// event and calls notifyDataSetChanged.
		eventLinks.setLayoutManager(new LinearLayoutManager(getContext()));
		adapter = new LinksAdapter();
		eventLinks.setAdapter(adapter);

		int primaryColor = MeridianApplication.getCurrentApp().getAppTheme().getPrimaryColor();
		imageBorder.setBackgroundColor(primaryColor);

		// Alpha 204 of 255 makes the circle about 80% opaque in the theme's primary colour.
		int translucentPrimaryColor = Color.argb(204, Color.red(primaryColor), Color.green(primaryColor), Color.blue(primaryColor));
		// Assumes the circle's layout background is a GradientDrawable, so only its fill colour
		// changes and its shape stays.
		GradientDrawable circleBackground = (GradientDrawable)circle.getBackground();
		circleBackground.setColor(translucentPrimaryColor);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			circle.setBackground(circleBackground);
		} else {
			circle.setBackgroundDrawable(circleBackground);
		}
	}

	@Override
	public void onResume() {
		// The progress bar stays up until a listener hides it; a failed first request hides it
		// without any redraw.
		ProgressBarEvent.show().post();

		if (eventRequest != null) {
			eventRequest.cancel();
		}
		if (eventsAtPlacemarkRequest != null) {
			eventsAtPlacemarkRequest.cancel();
		}

		// A cached event from an earlier visit is redrawn right away, and the request below then
		// refreshes it.
		if (event != null) {
			// We've been here before
			new UpdateViewEvent().post();
		}

		eventRequest = new EventRequest.Builder()
				.setAppKey(MeridianApplication.getCurrentAppKey())
				.setEventId(getArguments().getString(EVENT_ID))
				.setListener(new MeridianRequest.Listener<Event>() {
					@Override
					public void onResponse(final Event event) {
						// Stored before any redraw is posted, since onUpdateViewEvent and the
						// adapter dereference this field.
						EventFragment.this.event = event;
						if (!Strings.isNullOrEmpty(getArguments().getString(EVENT_NAME))) {
							// With a name argument, the view waits for the second request, so the
							// links list is complete on its first draw.
							eventsAtPlacemarkRequest = new EventsRequest.Builder()
									.setAppKey(MeridianApplication.getCurrentAppKey())
									.setEventName(getArguments().getString(EVENT_NAME))
									.setListener(new MeridianRequest.Listener<List<Event>>() {
										@Override
										public void onResponse(List<Event> events) {
											// Drops the current event from the results so it is
											// not linked to itself; the list is then kept as the
											// adapter's source.
											events.remove(event);
											eventsWithSameName = events;
											new UpdateViewEvent().post();
											ProgressBarEvent.hide().post();
										}
									})
									.setErrorListener(new MeridianRequest.ErrorListener() {
										@Override
										public void onError(Throwable throwable) {
											// The event is still drawn, without same-name links.
											LOG.e("Error retrieving events at the same venue", throwable);
											new UpdateViewEvent().post();
											ProgressBarEvent.hide().post();
										}
									})
									.build();
							eventsAtPlacemarkRequest.sendRequest();
						} else {
							new UpdateViewEvent().post();
							ProgressBarEvent.hide().post();
						}

						// The analytics screen path is "event/", then the id, "/" and the name.
						MeridianAnalytics.screen("event/" + event.getId() + "/" + event.getName());
					}
				})
				.setErrorListener(new MeridianRequest.ErrorListener() {
					@Override
					public void onError(Throwable throwable) {
						LOG.e("Error retrieving the page", throwable);
						ProgressBarEvent.hide().post();
					}
				})
				.build();
		eventRequest.sendRequest();
		super.onResume();
	}

	/**
	 * Moves the image block up by one image height, moves the circle up by two, and hides the info
	 * panel, ready for animateViews. Before layout the image height is 0, so nothing moves.
	 */
	private void prepareViewsForAnimation() {
		imageAndDivider.setTranslationY(-imageView.getHeight());
		circle.setTranslationY(-2*imageView.getHeight());
		eventInfo.setAlpha(0f);
	}

	private void animateViews() {
		circle.setVisibility(View.VISIBLE);
		imageAndDivider.setVisibility(View.VISIBLE);
		eventInfo.setVisibility(View.VISIBLE);

		// The circle's target offset is the image block height minus half the circle height. For
		// example, a 300px block and a 100px circle give 250px.
		float circleTranslation = imageAndDivider.getHeight() - circle.getHeight()/2;

		// Only the last animation calls start(); the first two start on their own on the next
		// frame. Timeline: image slides 100–500 ms, circle 300–800 ms, info fades in 800–1200 ms.
		imageAndDivider.animate().translationY(0f).setDuration(400).setStartDelay(100).setInterpolator(INTERPOLATOR);
		circle.animate().translationY(circleTranslation).setDuration(500).setStartDelay(300).setInterpolator(INTERPOLATOR);
		eventInfo.animate().alpha(1f).setDuration(400).setStartDelay(800).setInterpolator(INTERPOLATOR).start();
	}

	/**
	 * Runs on the main thread and is posted only after event has been set, so event is non-null
	 * here. Each call resets the views and replays the whole animation.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onUpdateViewEvent(UpdateViewEvent ev) {
		prepareViewsForAnimation();

		// UPDATE TITLE
		setTitle(event.getName());

		// SHOW BACKGROUND IMAGE
		if (Validator.isURLValid(event.getImageUrl())) {
			Glide.with(getContext().getApplicationContext())
					.load(event.getImageUrl())
					.into(imageView);
			imageViewTint.setBackgroundColor(getResources().getColor(R.color.transparent));
		} else {
			Glide.with(getContext().getApplicationContext())
					.load(MeridianApplication.getCurrentApp().getAppFeatured().getImageUrl())
					.into(imageView);
			imageViewTint.setBackgroundColor(ViewUtils.alphaColor(MeridianApplication.getCurrentApp().getAppTheme().getPrimaryColor(), 75));
		}

		// EVENT TITLE
		eventTitle.setText(event.getName());

		// EVENT DESCRIPTION
		if (!Strings.isNullOrEmpty(event.getDescription())) {
			eventDescription.setVisibility(View.VISIBLE);
			eventTitleSeparator.setVisibility(View.VISIBLE);
			eventDescription.setText(Html.fromHtmlWithBulletPoints(event.getDescription()));
			eventDescription.setMovementMethod(LinkMovementMethod.getInstance());
		} else {
			eventTitleSeparator.setVisibility(View.GONE);
			eventDescription.setVisibility(View.GONE);
		}

		// EVENT TIME
		String[] eventDayTimeStrings = getEventTimeString(event);
		eventDayOfWeek.setText(eventDayTimeStrings[0]);
		eventDay.setText(eventDayTimeStrings[1]);
		eventTime.setText(eventDayTimeStrings[2]);

		circle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Opens the device calendar's insert screen pre-filled with this event. Begin and
				// end times go in as epoch milliseconds, and only when those dates exist.
				Intent intent = new Intent(Intent.ACTION_INSERT);
				intent.setType("vnd.android.cursor.item/event");
				intent.putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, event.isAllDay());
				if (event.getStartDate() != null) {
					intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, event.getStartDate().getTime());
				}
				if (event.getEndDate() != null) {
					intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, event.getEndDate().getTime());
				}
				intent.putExtra(CalendarContract.Events.TITLE, event.getName());
				// The custom app URI is the app's own URL scheme plus "://events/" and the id, so
				// the calendar entry can point back to this event.
				intent.putExtra(CalendarContract.Events.CUSTOM_APP_URI, getString(R.string.url_scheme) + "://events/" + event.getId());
				intent.putExtra(CalendarContract.Events.CUSTOM_APP_PACKAGE, getActivity().getPackageName());
				intent.putExtra(CalendarContract.Events.CUSTOM_APP_URI, getString(R.string.url_scheme) + "://events/" + event.getId());
				startActivity(intent);
			}
		});

		// EVENT LINKS
		if (Validator.isURLValid(event.getUrl()) || !Strings.isNullOrEmpty(event.getPlacemarkId())
				|| (eventsWithSameName != null && !eventsWithSameName.isEmpty())) {
			eventMoreInfoLinks.setVisibility(View.VISIBLE);
			adapter.notifyDataSetChanged();
		}

		// FADE IN EVERYTHING
		animateViews();
	}

	/**
	 * Dates are upper-cased for the fragment's own header.
	 */
	private String[] getEventTimeString(Event event) {
		return getEventTimeString(event, true);
	}

	/**
	 * Returns {day of week, date, time}. An event with no end date or one that ends the same day
	 * shows its weekday and a single date. A timed event also shows start time, or "start - end"
	 * when an end exists; all-day leaves the time empty. A multi-day event shows no weekday or
	 * time, only a date range. The upperCase flag affects only the single-day branch; ranges are
	 * always upper-cased.
	 */
	private String[] getEventTimeString(Event event, boolean upperCase) {
		String[] strings = new String[3];
		if (event.getEndDate() == null || Dates.isSameDay(event.getStartDate(), event.getEndDate())) {
			strings[0] = Dates.formatDate(event.getStartDate(), SDF_DAY_WEEK);
			strings[1] = Dates.formatDate(event.getStartDate(), SDF_DATE);
			if (upperCase) strings[1] = strings[1].toUpperCase();
			if (event.isAllDay()) {
				strings[2] = "";
			} else {
				String timePattern;
				if (DateFormat.is24HourFormat(getContext())) {
					timePattern = SDF_TIME_24;
				} else {
					timePattern = SDF_TIME_12;
				}

				// The pattern follows the device's 12/24-hour setting, e.g. a 14:00–16:00 event in
				// 24-hour mode shows "14:00 - 16:00".
				strings[2] = Dates.formatDate(event.getStartDate(), timePattern)
						+ (event.getEndDate() != null ? " - " + Dates.formatDate(event.getEndDate(), timePattern) : "");
			}
		} else {
			strings[0] = "";
			// Within one month the month is written once, e.g. the 3rd to the 5th shows the
			// start's month and day, then only "5". Across months, both dates show their month.
			if (Dates.isSameMonth(event.getStartDate(), event.getEndDate())) {
				// Same month, different day
				strings[1] = Dates.formatDate(event.getStartDate(), SDF_DATE).toUpperCase() + " - "
						+ Dates.formatDate(event.getEndDate(), SDF_DAY).toUpperCase();
			} else {
				strings[1] = Dates.formatDate(event.getStartDate(), SDF_DATE).toUpperCase() + " - "
						+ Dates.formatDate(event.getEndDate(), SDF_DATE).toUpperCase();
			}
			strings[2] = "";
		}
		return strings;
	}

	/**
	 * Marker posted on the event bus to ask for a redraw, which onUpdateViewEvent handles on the
	 * main thread.
	 */
	private class UpdateViewEvent extends BaseEvent {
	}

	/**
	 * Rows come in a fixed order: directions, show on map, website, then one row per same-name
	 * event. Each of the first three is present only when its has…() check passes.
	 */
	public class LinksAdapter extends RecyclerView.Adapter<LinksAdapter.ViewHolder> {

		private static final int TYPE_DIRECTIONS_TO_HERE = 0;
		private static final int TYPE_SHOW_ON_MAP = 1;
		private static final int TYPE_MORE_INFO = 2;
		private static final int TYPE_LINK = 3;

		@Override
		public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_event_links_item, parent, false);
			return new ViewHolder(v);
		}

		/**
		 * Walks the optional rows in order, using up one position for each one present. For
		 * example, with directions and map both present, position 2 is the website row if there is
		 * a URL, otherwise the first same-name event.
		 */
		@Override
		public int getItemViewType(int position) {
			if (hasDirectionsTo()) {
				if (position == 0) {
					return TYPE_DIRECTIONS_TO_HERE;
				} else {
					position--;
				}
			}

			if (hasShowOnMap()) {
				if (position == 0) {
					return TYPE_SHOW_ON_MAP;
				} else {
					position--;
				}
			}

			if (hasMoreInfo() && position == 0) {
				return TYPE_MORE_INFO;
			}

			return TYPE_LINK;
		}

		@Override
		public void onBindViewHolder(ViewHolder holder, int position) {
			int viewType = getItemViewType(position);
			if (viewType == TYPE_DIRECTIONS_TO_HERE) {
				// Directions to
				holder.linkIcon.setImageResource(R.drawable.ic_directions);
				if (!Strings.isNullOrEmpty(event.getPlacemarkName())) {
					Spannable getDirectionsText = new SpannableString(getString(R.string.fe_directions_to));
					Spannable getDirectionsPlacemarkName = new SpannableString(event.getPlacemarkName());
					getDirectionsPlacemarkName.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.material_grey_600)),
							0, getDirectionsPlacemarkName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					// The second line, holding the placemark name, is greyed by a colour span over
					// the whole name.
					holder.linkName.setText(TextUtils.concat(getDirectionsText, "\n", getDirectionsPlacemarkName));

				}
				holder.rippleView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						new WhitelabelPlacemarkRequest.Builder()
								.setAppKey(MeridianApplication.getCurrentAppKey())
								.setPlacemarkId(event.getPlacemarkId())
								.setListener(new MeridianRequest.Listener<WhitelabelPlacemark>() {
									@Override
									public void onResponse(WhitelabelPlacemark placemark) {
										OpenLinkEvent.link(Link.forDirectionsToPlacemark(placemark)).post();
									}
								})
								.setErrorListener(new MeridianRequest.ErrorListener() {
									@Override
									public void onError(Throwable throwable) {
										showGenericError();
									}
								})
								.build().sendRequest();
					}
				});
			} else if (viewType == TYPE_SHOW_ON_MAP) {
				// Show on map
				holder.linkIcon.setImageResource(R.drawable.ic_placemark);
				if (!Strings.isNullOrEmpty(event.getPlacemarkName())) {
					Spannable viewOnMapText = new SpannableString(getString(R.string.fe_view_on_map));
					Spannable placemarkName = new SpannableString(event.getPlacemarkName());
					placemarkName.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.material_grey_600)),
							0, placemarkName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					holder.linkName.setText(TextUtils.concat(viewOnMapText, "\n", placemarkName));
				}
				holder.rippleView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						new WhitelabelPlacemarkRequest.Builder()
								.setAppKey(MeridianApplication.getCurrentAppKey())
								.setPlacemarkId(event.getPlacemarkId())
								.setListener(new MeridianRequest.Listener<WhitelabelPlacemark>() {
									@Override
									public void onResponse(WhitelabelPlacemark placemark) {
										OpenLinkEvent.link(Link.forShowOnMapPlacemark(placemark)).post();
									}
								})
								.setErrorListener(new MeridianRequest.ErrorListener() {
									@Override
									public void onError(Throwable throwable) {
										showGenericError();
									}
								})
								.build().sendRequest();
					}
				});
			} else if (viewType == TYPE_MORE_INFO) {
				// More info link
				holder.linkName.setText(getString(R.string.fe_visit_website));
				holder.linkIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_link));
				holder.rippleView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Opens the event's URL in the browser, titled with the event name.
						OpenLinkEvent.link(Link.forWebpage(event.getName(), event.getUrl(), Link.Mode.BROWSER)).post();
					}
				});
			} else if (viewType == TYPE_LINK) {
				// Event linked to this one
				if (hasDirectionsTo()) {
					position--;
				}
				if (hasShowOnMap()) {
					position--;
				}
				if (hasMoreInfo()) {
					position--;
				}

				final Event eventToLink = eventsWithSameName.get(position);
				// Dates are kept in their formatted case here, not upper-cased. An empty time
				// string, as for all-day or multi-day events, shows the all-day label instead.
				String[] eventDayTimeStrings = getEventTimeString(eventToLink, false);
				Spannable dayText = new SpannableString(eventDayTimeStrings[1]);
				Spannable timeText = new SpannableString(!Strings.isNullOrEmpty(eventDayTimeStrings[2]) ? eventDayTimeStrings[2] : getString(R.string.event_allday));
				timeText.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.material_grey_600)), 0, timeText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				holder.linkName.setText(TextUtils.concat(dayText, "\n", timeText));
				holder.linkIcon.setImageResource(R.drawable.ic_calendar);
				holder.rippleView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Opens the linked event by id and name, not the current one.
						OpenLinkEvent.link(Link.forEvent(eventToLink.getId(), eventToLink.getName())).post();
					}
				});
			}
		}

		/**
		 * Must match getItemViewType's counting: one row per passing optional check, plus one per
		 * same-name event. For example, directions, map, URL and 2 events give 5 rows.
		 */
		@Override
		public int getItemCount() {
			int items = 0;

			if (hasDirectionsTo()) items++;
			if (hasShowOnMap()) items++;
			if (hasMoreInfo()) items++;
			if (eventsWithSameName != null) items += eventsWithSameName.size();

			return items;
		}

		/**
		 * Checks event for null because the adapter is attached in onViewCreated, before any event
		 * has loaded.
		 */
		private boolean hasMoreInfo() {
			return (event != null && Validator.isURLValid(event.getUrl()));
		}

		/**
		 * Needs a placemark id, maps enabled in the shared Meridian settings and a non-empty map
		 * list in the current app.
		 */
		private boolean hasShowOnMap() {
			return (event != null && !Strings.isNullOrEmpty(event.getPlacemarkId())
					&& Meridian.getShared().showMaps()
					&& MeridianApplication.getCurrentApp().getMaps() != null
					&& !MeridianApplication.getCurrentApp().getMaps().isEmpty());
		}

		/**
		 * Uses the same conditions as hasShowOnMap, so the directions row appears exactly when the
		 * map row does.
		 */
		private boolean hasDirectionsTo() {
			return (event != null && !Strings.isNullOrEmpty(event.getPlacemarkId())
					&& Meridian.getShared().showMaps()
					&& MeridianApplication.getCurrentApp().getMaps() != null
					&& !MeridianApplication.getCurrentApp().getMaps().isEmpty());

		}

		public class ViewHolder extends RecyclerView.ViewHolder {

			View rippleView;
			ImageView linkIcon;
			TextView linkName;

			ViewHolder(View v) {
				super(v);
				// The whole inflated row is the click target; icon and label are tinted with the
				// theme's secondary colour.
				rippleView = v;
				linkIcon = (ImageView) v.findViewById(R.id.fe_link_icon);
				ViewUtils.tintImageView(linkIcon, MeridianApplication.getCurrentApp().getAppTheme().getSecondaryColor());
				linkName = (TextView) v.findViewById(R.id.fe_link_tv);
				linkName.setTextColor(MeridianApplication.getCurrentApp().getAppTheme().getSecondaryColor());
			}
		}
	}
}
