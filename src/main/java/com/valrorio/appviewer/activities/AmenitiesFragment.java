/*
 * Shows a screen of amenities in one vertical list. With no category argument it lists the app's
 * facilities, one row per category, and a tapped row posts a link event for that category. With a
 * category it sends a facilities request. The response is wrapped in an UpdateUIEvent and posted
 * on the event bus, and onUpdateUIEvent then sets the title and swaps in a category adapter on the
 * main thread. That adapter shows one "nearest" row per distinct placemark type name, followed by
 * one row per placemark.
 */
package com.valrorio.appviewer.activities;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.R;
import com.valrorio.appviewer.events.BaseEvent;
import com.valrorio.appviewer.events.ChangeToolbarEvent;
import com.valrorio.appviewer.events.OpenLinkEvent;
import com.valrorio.appviewer.models.Facility;
import com.valrorio.appviewer.models.Link;
import com.valrorio.appviewer.models.WhitelabelPlacemark;
import com.valrorio.appviewer.requests.FacilitiesRequest;
import com.valrorio.appviewer.utils.collections.Lists;
import com.valrorio.appviewer.utils.views.RippleView;
import com.valrorio.meridian.editor.Placemark;
import com.valrorio.meridian.internal.analytics.MeridianAnalytics;
import com.valrorio.meridian.internal.util.Strings;
import com.valrorio.meridian.requests.MeridianRequest;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AmenitiesFragment extends BaseEventedMainActivityFragment {

	/**
	 * Bundle keys written by newInstance and read back in onResume.
	 */
	private static final String ARGS_TYPE = "type";
	private static final String ARGS_CATEGORY = "category";

	RecyclerView recyclerView;
	Facility.Type facilityType;
	/**
	 * Holds only the most recent request so that cancelRequests can stop it. It stays null until a
	 * category is given.
	 */
	FacilitiesRequest request;
	String category;

	/**
	 * Carries a request result from the network listener to the main-thread subscriber.
	 * translatedCategory and category stay null when no facility matches facilityType.
	 */
	static class UpdateUIEvent extends BaseEvent {
		List<WhitelabelPlacemark> placemarks;
		String translatedCategory;
		String category;
	}

	public static AmenitiesFragment newInstance(Facility.Type type, String category) {
		AmenitiesFragment fragment = new AmenitiesFragment();

		// A freshly built fragment normally has no arguments yet, so a new Bundle is made and then
		// attached.
		Bundle args = fragment.getArguments();
		if (args == null) {
			args = new Bundle();
		}

		args.putSerializable(ARGS_TYPE, type);
		args.putString(ARGS_CATEGORY, category);

		fragment.setArguments(args);
		return fragment;
	}

	@Override protected ChangeToolbarEvent getToolbarStyle() {
		return ChangeToolbarEvent.forStyle(ChangeToolbarEvent.ToolbarStyle.SOLID);
	}

	@Override protected void cancelRequests() {
		// Null when the screen showed the plain facility list, because no request was ever sent.
		if (request != null) {
			request.cancel();
		}
		super.cancelRequests();
	}

	@Override public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_amenities, container, false);
		recyclerView = (RecyclerView) view.findViewById(R.id.fa_amenities);
		recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));
		return view;
	}

	@Override public void onResume() {
		super.onResume();
		// Arguments are read again on every resume, so each resume with a category sends a new
		// request.
		facilityType = getArguments() != null ? (Facility.Type) getArguments().getSerializable(ARGS_TYPE) : null;
		category = getArguments() != null ? getArguments().getString(ARGS_CATEGORY) : null;

		// Null or empty category: lists the facilities already held by the app, with no network
		// call.
		if (Strings.isNullOrEmpty(category)) {
			setTitle(getString(R.string.amenities));
			recyclerView.setAdapter(new AmenitiesAdapter(MeridianApplication.getCurrentApp().getFacilities()));
			MeridianAnalytics.screen("facilities");
			return;
		}

		request = new FacilitiesRequest.Builder()
				.setAppKey(MeridianApplication.getCurrentAppKey())
				.setCategory(category)
				.setListener(new MeridianRequest.PageListener<List<WhitelabelPlacemark>>() {
					@Override public void onResponse(List<WhitelabelPlacemark> placemarks) {
						UpdateUIEvent uiEvent = new UpdateUIEvent();
						uiEvent.placemarks = placemarks;

						// The first facility whose type equals the argument type supplies the
						// title text and the category string. If no facility matches, both values
						// stay null.
						for (Facility facility : MeridianApplication.getCurrentApp().getFacilities()) {
							if (facility.getType() == facilityType) {
								uiEvent.translatedCategory = facility.getName();
								uiEvent.category = facilityType.toString();
								break;
							}
						}

						MeridianAnalytics.screen("facilities/"+category);
						// Posting the result instead of touching views here leaves all view
						// updates to onUpdateUIEvent.
						uiEvent.post();
					}

					@Override public void onComplete() {
                        LOG.d("complete");
                    }
                })
                .setErrorListener(new MeridianRequest.ErrorListener() {
                    @Override public void onError(Throwable ex) {
                        LOG.e("Error loading amenities", ex);
                    }
                })
                .build();

		request.sendRequest();
	}

	/**
	 * MAIN thread mode makes the bus deliver on the UI thread, which is needed to set the title
	 * and the adapter.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onUpdateUIEvent(UpdateUIEvent uiEvent) {
		setTitle(uiEvent.translatedCategory);
		// The application context is passed in, and the adapter only uses it to format the
		// "nearest" row text.
		recyclerView.setAdapter(new AmenitiesCategoryAdapter(recyclerView.getContext().getApplicationContext(), uiEvent.placemarks, uiEvent.translatedCategory, uiEvent.category));
	}

	public static class AmenitiesAdapter extends RecyclerView.Adapter<AmenitiesAdapter.ViewHolder> {
		protected List<Facility> dataset;
		/**
		 * Keyed by category, so facilities that share a category collapse into one row. That row
		 * keeps its first position but takes the last type seen. Example: (Food,t1), (Food,t2),
		 * (Rest,t3) gives two rows: Food→t2, then Rest→t3.
		 */
		protected LinkedHashMap<String, Facility.Type> displayedValues = new LinkedHashMap<>();

		public AmenitiesAdapter(List<Facility> dataset) {
			this.dataset = dataset;

			if (dataset != null) {
				for (Facility f : dataset) {
					displayedValues.put(f.getCategory(), f.getType());
				}
			}
		}

		@Override
		public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			RelativeLayout rl = (RelativeLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_amenities_list_item, parent, false);
			return new ViewHolder(rl);
		}

		@Override
		public int getItemCount() {
			return displayedValues != null ? displayedValues.size() : 0;
		}

		@Override
		public void onBindViewHolder(ViewHolder holder, int position) {
			// Keys and values are copied into lists on every bind so they can be indexed by
			// position. Both follow the same insertion order, so category and type always belong
			// to the same entry.
			final String category = new ArrayList<>(displayedValues.keySet()).get(position);
			final Facility.Type type = new ArrayList<>(displayedValues.values()).get(position);
			holder.sectionNameTV.setText(category);
			holder.sectionNameTV.setTextColor(MeridianApplication.getCurrentApp().getAppTheme().getSecondaryColor());
			holder.rl.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Opens the chosen category. This new fragment then takes the request branch
					// of onResume.
					OpenLinkEvent.link(Link.forAmenitiesCategory(null,type,category)).post();
				}
			});
		}

		public class ViewHolder extends RecyclerView.ViewHolder {

			TextView sectionNameTV;
			RelativeLayout rl;

			public ViewHolder(RelativeLayout rl) {
				super(rl);
				this.rl = rl;
				this.sectionNameTV = (TextView) rl.findViewById(R.id.fa_amenity_name);
			}
		}
	}

	/**
	 * Rows 0 to categoryNames.size()-1 are "nearest" rows, and the rows after them are the
	 * placemarks in dataset order. Example: two "Cafe" placemarks and one "ATM" placemark give 2
	 * nearest rows + 3 placemark rows = 5 rows, and position 3 maps to dataset index 1.
	 */
	public static class AmenitiesCategoryAdapter extends RecyclerView.Adapter<AmenitiesCategoryAdapter.ViewHolder> {
		Context context;
		List<String> categoryTypes;
		List<String> categoryNames;
		List<WhitelabelPlacemark> dataset;

		public AmenitiesCategoryAdapter(Context context, List<WhitelabelPlacemark> dataset, String translatedCategory, String category) {
			this.context = context;
			this.dataset = dataset;
			categoryTypes = Lists.newArrayList();
			categoryNames = Lists.newArrayList();
			// A null or empty result still shows one "nearest" row, built from the event's
			// strings, which may be null.
			if (dataset == null || dataset.isEmpty()) {
				categoryTypes.add(category);
				categoryNames.add(translatedCategory);
			} else {
				for (Placemark placemark : dataset) {
					// Deduplicates by type name. The type comes from the first placemark with that
					// name, which keeps the two lists parallel.
					if (!categoryNames.contains(placemark.getTypeName())) {
						categoryTypes.add(placemark.getType().toString());
						categoryNames.add(placemark.getTypeName());
					}
				}
			}
		}

		@Override
		public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			RippleView rl = (RippleView) LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_amenities_list_item, parent, false);
			return new ViewHolder(rl);
		}

		@Override
		public int getItemCount() {
			// dataset and categoryNames together set the row count. A null dataset leaves only the
			// single fallback row.
			return dataset != null ? dataset.size() + categoryNames.size() : categoryNames.size();
		}

		@Override
		public void onBindViewHolder(ViewHolder holder, final int position) {
			if (position < categoryNames.size()) {
				holder.sectionNameTV.setText(context.getString(R.string.amenities_nearest, categoryNames.get(position)));
				holder.sectionNameTV.setTextColor(MeridianApplication.getCurrentApp().getAppTheme().getSecondaryColor());
				holder.rl.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// position is captured when the row is bound, so the same index picks the
						// name and the type from the parallel lists.
						OpenLinkEvent.link(Link.forNearestAmenity(categoryNames.get(position), categoryTypes.get(position))).post();
					}
				});
			} else {
				// Subtracting the number of nearest rows turns the adapter position into a dataset
				// index.
				final Placemark placemark = dataset.get(position - categoryNames.size());
				holder.sectionNameTV.setText(placemark.getName());
				holder.sectionNameTV.setTextColor(MeridianApplication.getCurrentApp().getAppTheme().getSecondaryColor());
				holder.rl.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Opens one placemark, identified by its name and the id of its key.
						OpenLinkEvent.link(Link.forPlacemark(placemark.getName(), placemark.getKey().getId())).post();
					}
				});
			}
		}

		public class ViewHolder extends RecyclerView.ViewHolder {

			TextView sectionNameTV;
			RippleView rl;

			public ViewHolder(RippleView rl) {
				super(rl);
				this.rl = rl;
				this.sectionNameTV = (TextView) rl.findViewById(R.id.fa_amenity_name);
			}
		}
	}

}
