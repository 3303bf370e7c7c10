package com.valrorio.appviewer.activities;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.R;
import com.valrorio.appviewer.app.App;
import com.valrorio.appviewer.events.ChangeToolbarEvent;
import com.valrorio.appviewer.events.OpenLinkEvent;
import com.valrorio.appviewer.models.Link;
import com.valrorio.appviewer.utils.Validator;

/**
 * The location's home: its featured image and links, then the ways to its search, map,
 * amenities, account and friends that the location enables.
 */
public class HomeFragment extends BaseMainActivityFragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        App app = MeridianApplication.getCurrentApp();
        ImageView image = (ImageView) view.findViewById(R.id.home_image);
        image.setBackgroundColor(app.getAppTheme().getPrimaryColor());
        String imageUrl = Validator.isURLValid(app.getAppFeatured().getImageUrl()) ? app.getAppFeatured().getImageUrl() : app.getAppTheme().getLogoUrl();
        if (Validator.isURLValid(imageUrl)) {
            Glide.with(getContext().getApplicationContext()).load(imageUrl).fitCenter().into(image);
        }

        LinearLayout links = (LinearLayout) view.findViewById(R.id.home_links);
        for (Link link : app.getAppFeatured().getLinks()) {
            addLink(inflater, links, link.getTitle(), link);
        }
        addLink(inflater, links, getString(R.string.search), Link.search());
        if (app.getDefaultMap() != null) {
            addLink(inflater, links, getString(R.string.maps), Link.map(getString(R.string.maps)));
            addLink(inflater, links, getString(R.string.amenities), Link.amenities());
        }
        if (app.isAccountEnabled()) {
            addLink(inflater, links, getString(R.string.account_account), Link.account());
        }
        if (app.isLocationSharingEnabled()) {
            addLink(inflater, links, getString(R.string.section_friends_title), Link.friends());
        }
        return view;
    }

    private void addLink(LayoutInflater inflater, LinearLayout links, String title, final Link link) {
        TextView row = (TextView) inflater.inflate(R.layout.fragment_home_link, links, false);
        row.setText(title);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OpenLinkEvent.link(link).post();
            }
        });
        links.addView(row);
    }

    @Override
    public void onResume() {
        super.onResume();
        setTitle(MeridianApplication.getCurrentApp().getAppInfo().getName());
    }

    @Override
    protected ChangeToolbarEvent getToolbarStyle() {
        return ChangeToolbarEvent.forStyle(ChangeToolbarEvent.ToolbarStyle.SOLID);
    }
}
