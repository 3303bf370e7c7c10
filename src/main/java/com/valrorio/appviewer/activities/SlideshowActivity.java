/*
 * Full-screen, swipeable viewer for the slides of one page, opened with a page id and a starting
 * slide index in its intent extras. Each onResume requests the page, and the response comes back
 * through the event bus as an UpdateUIEvent handled on the main thread. That handler fills the
 * slide list shared with the pager adapter and jumps to the starting index. Swiping posts an empty
 * UpdateUIEvent that only refreshes the position shown in the title. A missing app key, an empty
 * page id or a failed request closes the activity.
 */
package com.valrorio.appviewer.activities;

import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.R;
import com.valrorio.appviewer.events.BaseEvent;
import com.valrorio.appviewer.models.Page;
import com.valrorio.appviewer.models.Slide;
import com.valrorio.appviewer.requests.PageRequest;
import com.valrorio.meridian.internal.util.Strings;
import com.valrorio.meridian.requests.MeridianRequest;
import com.bumptech.glide.Glide;
import com.github.chrisbanes.photoview.PhotoView;

import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SlideshowActivity extends BaseEventedActivity {

	/**
	 * Intent extra keys; SlideshowFragment fills both when a thumbnail is tapped.
	 */
	public static final String PAGE_ID = "PAGE_ID";
	public static final String CURRENT_IMAGE = "CURRENT_IMAGE";

	ViewPager viewPager;
	SlideshowPagerAdapter adapter;
	int currentImage;
	String pageId;
	/**
	 * Null until the first page arrives; the adapter reports zero items while it is null.
	 */
	List<Slide> slides;

	/**
	 * Carries a loaded page, or null when posted only to refresh the title after a swipe.
	 */
	private class UpdateUIEvent extends BaseEvent {
		Page page;

		UpdateUIEvent(Page page) {
			this.page = page;
		}

		UpdateUIEvent() {
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_slideshow);

		Toolbar toolbar = (Toolbar) findViewById(R.id.as_toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		toolbar.setBackgroundColor(MeridianApplication.getCurrentApp().getAppTheme().getPrimaryColor());
		toolbar.setTitleTextColor(getResources().getColor(R.color.white));


		// Tint the toolbar's image buttons (such as the up arrow) white
		for(int i = 0; i < toolbar.getChildCount(); i++) {
			View v = toolbar.getChildAt(i);
			if (v instanceof ImageButton) {
				((ImageButton) v).getDrawable().setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_IN);
			}
		}

		viewPager = (ViewPager) findViewById(R.id.as_pager);
		adapter = new SlideshowPagerAdapter(getApplicationContext());
		viewPager.setAdapter(adapter);
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				// Posted with no page, so the handler keeps the current slides and only updates
				// the title to the new position.
				new UpdateUIEvent().post();
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		pageId = getIntent().getStringExtra(PAGE_ID);
		// Defaults to the first slide when the extra is absent.
		currentImage = getIntent().getIntExtra(CURRENT_IMAGE, 0);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Without an app key no page can be requested, so the activity closes.
		if (MeridianApplication.getCurrentApp().getAppInfo().getAppKey() == null) {
			finish();
		} else {

			if (Strings.isNullOrEmpty(pageId)) {
				finish();
				return;
			}

			// The request is sent on every resume, so returning to the activity reloads the page.
			new PageRequest.Builder()
					.setAppKey(MeridianApplication.getCurrentAppKey())
					.setPageId(pageId)
					.setListener(new MeridianRequest.Listener<Page>() {
						@Override
						public void onResponse(Page page) {
							new UpdateUIEvent(page).post();
						}
					})
					.setErrorListener(new MeridianRequest.ErrorListener() {
						@Override
						public void onError(Throwable throwable) {
							LOG.e("Error loading page", throwable);
							finish();
						}
					})
					.build()
					.sendRequest();
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onUpdateUIEvent(UpdateUIEvent ev) {
		// Only a loaded page replaces the slides; the pager then moves to the intent's starting
		// index, after notifyDataSetChanged so that item exists.
		if (ev.page != null) {

			slides = ev.page.getSlides();
			adapter.notifyDataSetChanged();
			viewPager.setCurrentItem(currentImage);
		}
		if (slides != null) {
			// The title receives a 1-based position and the slide count; for example, the third of
			// 8 slides gives 3 and 8.
			setTitle(getString(R.string.slideshow_showing, (viewPager.getCurrentItem() + 1), slides.size()));
		}
	}

	class SlideshowPagerAdapter extends PagerAdapter {
		Context context;
		LayoutInflater layoutInflater;

		public SlideshowPagerAdapter(Context context) {
			this.context = context;
			layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			// Zero until slides are loaded, so the pager builds no items before the page arrives.
			return slides != null ? slides.size() : 0;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// The object compared here is the one instantiateItem returned, cast to
			// RelativeLayout.
			return view == ((RelativeLayout) object);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View itemView = layoutInflater.inflate(R.layout.activity_slideshow_item, container, false);
			RelativeLayout rl = (RelativeLayout) itemView.findViewById(R.id.as_container);
			PhotoView iv = (PhotoView) itemView.findViewById(R.id.as_image);
			// Glide loads the slide URL asynchronously into the zoomable PhotoView, using the
			// application context passed to the adapter.
			Glide.with(context).load(slides.get(position).getUrl()).into(iv);

			TextView tv = (TextView) itemView.findViewById(R.id.as_caption);
			tv.setText(slides.get(position).getCaption());

			container.addView(rl);
			return itemView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Removes the item's view when the pager discards it.
			container.removeView((RelativeLayout) object);
		}
	}
}
