/*
 * Grid of slide thumbnails for one page, built from a page id and a tabbed flag stored in the
 * fragment arguments. On every resume it shows the progress bar and requests the page, and the
 * response is posted as a PageRequestEvent handled on the main thread. That handler hides the
 * progress bar and, on the first load only, refreshes the grid and sets the title unless the
 * fragment is tabbed. Tapping a thumbnail opens SlideshowActivity at that slide's position.
 */
package com.valrorio.appviewer.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.R;
import com.valrorio.appviewer.events.BaseEvent;
import com.valrorio.appviewer.events.ChangeToolbarEvent;
import com.valrorio.appviewer.events.ProgressBarEvent;
import com.valrorio.appviewer.models.Page;
import com.valrorio.appviewer.models.Slide;
import com.valrorio.appviewer.requests.PageRequest;
import com.valrorio.appviewer.utils.views.ViewUtils;
import com.valrorio.meridian.requests.MeridianRequest;
import com.bumptech.glide.Glide;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SlideshowFragment extends BaseEventedMainActivityFragment {

	/**
	 * Shared with SlideAdapter, which counts and binds slides from it; null until the first
	 * response.
	 */
	Page page;

	SlideAdapter adapter = new SlideAdapter();
	/**
	 * When true, the page name is not set as the title.
	 */
	boolean tabbed;

	RecyclerView imageList;

	PageRequest pageRequest;

	private static final String PAGE_ID = "pageId";
	private static final String TABBED = "TABBED";

	/**
	 * Wraps the request result so it reaches the main-thread subscriber through the event bus.
	 */
	private class PageRequestEvent extends BaseEvent {
		Page page;

		PageRequestEvent(Page page) {
			this.page = page;
		}
	}

	/**
	 * Shortcut for the non-tabbed case.
	 */
	public static SlideshowFragment newInstance(@NonNull String pageId) {
		return newInstance(pageId, false);
	}

	public static SlideshowFragment newInstance(@NonNull String pageId, boolean tabbed) {
		SlideshowFragment slideshowFragment = new SlideshowFragment();
		// A newly built fragment has no arguments, so a new Bundle is normally created here.
		Bundle args = slideshowFragment.getArguments();
		if (args == null) {
			args = new Bundle();
		}
		args.putString(PAGE_ID, pageId);
		args.putBoolean(TABBED, tabbed);
		slideshowFragment.setArguments(args);
		return slideshowFragment;
	}

	@Override
	protected ChangeToolbarEvent getToolbarStyle() {
		return ChangeToolbarEvent.forStyle(ChangeToolbarEvent.ToolbarStyle.SOLID);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_slideshow, container, false);
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		tabbed = getArguments().getBoolean(TABBED);

		imageList = (RecyclerView) view.findViewById(R.id.fs_list);
		imageList.setHasFixedSize(true);
		// Two columns on phones, four where the isTablet resource is true.
		int spanCount = 2;
		if (view.getResources().getBoolean(R.bool.isTablet)) {
			spanCount = 4;
		}
		imageList.setLayoutManager(new GridLayoutManager(getActivity(), spanCount, GridLayoutManager.VERTICAL, false));
		imageList.setAdapter(adapter);
	}

	@Override
	public void onResume() {
		String pageId = getArguments().getString(PAGE_ID);

		// Every resume shows the progress bar and sends a fresh request; both the response handler
		// and the error callback hide it again.
		ProgressBarEvent.show().post();

		pageRequest = new PageRequest.Builder()
				.setAppKey(MeridianApplication.getCurrentAppKey())
				.setPageId(pageId)
				.setListener(new MeridianRequest.Listener<Page>() {
					@Override
					public void onResponse(Page page) {
						new PageRequestEvent(page).post();
					}
				})
				.setErrorListener(new MeridianRequest.ErrorListener() {
					@Override
					public void onError(Throwable throwable) {
						ProgressBarEvent.hide().post();
					}
				})
				.build();
		pageRequest.sendRequest();

		super.onResume();
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onPageRequestEvent(PageRequestEvent ev) {
		// page is replaced on every response, but the title and notifyDataSetChanged run only
		// while firstTimeLoadingFragment is set; it is then cleared, so later reloads don't
		// refresh the grid here.
		this.page = ev.page;

		ProgressBarEvent.hide().post();
		if (this.page != null && firstTimeLoadingFragment) {
			if (!tabbed) {
				setTitle(page.getName());
			}
			adapter.notifyDataSetChanged();
			firstTimeLoadingFragment = false;
		}
	}

	public class SlideAdapter extends RecyclerView.Adapter<SlideAdapter.ViewHolder> {

		@Override
		public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			RelativeLayout v = (RelativeLayout) LayoutInflater.from(parent.getContext())
					.inflate(R.layout.fragment_slideshow_item, parent, false);
			return new ViewHolder(v);
		}

		@Override
		public void onBindViewHolder(final ViewHolder holder, final int position) {
			// Binding assumes page and its slides are non-null, which getItemCount ensures by
			// returning 0 until both exist.
			Slide slide = page.getSlides().get(position);

			ViewUtils.tintBackground(holder.container, MeridianApplication.getCurrentApp().getAppTheme().getPrimaryColor());

			// Loads through the application context, so the image request is not tied to the
			// fragment's lifecycle.
			Glide.with(holder.imageView.getContext().getApplicationContext())
					.load(slide.getUrl())
					.into(holder.imageView);
			holder.container.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// page is checked again at click time; the extras give SlideshowActivity the
					// page id and this slide's position, which it uses as its starting index.
					if (page != null) {
						Intent slideShowIntent = new Intent(holder.container.getContext(), SlideshowActivity.class);
						slideShowIntent.putExtra(SlideshowActivity.PAGE_ID, page.getId());
						slideShowIntent.putExtra(SlideshowActivity.CURRENT_IMAGE, position);
						startActivity(slideShowIntent);
					}
				}
			});
		}

		@Override
		public int getItemCount() {
			// Zero while no page or no slide list is loaded.
			return page != null && page.getSlides() != null ? page.getSlides().size() : 0;
		}

		/**
		 * Holds the tinted container, which also receives clicks, and the thumbnail image view.
		 */
		public class ViewHolder extends RecyclerView.ViewHolder {
			public RelativeLayout container;
			public ImageView imageView;

			public ViewHolder(RelativeLayout v) {
				super(v);
				container = v;
				imageView = (ImageView) v.findViewById(R.id.fsi_image);
			}
		}
	}
}
