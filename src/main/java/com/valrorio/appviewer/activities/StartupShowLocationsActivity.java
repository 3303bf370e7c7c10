/*
 * Shows every app in the application-wide location list, which StartupActivity's search fills, as
 * a tappable list. Tapping a row shows a loading dialog and posts an OpenLocationEvent for that
 * app. The event carries a listener that closes the dialog and, on failure, shows an error. When
 * the activity was started with link data, the event also asks to open that page. If the device is
 * offline whenever the screen starts, a RestartAppEvent is posted.
 */
package com.valrorio.appviewer.activities;

import android.app.ProgressDialog;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.R;
import com.valrorio.appviewer.app.App;
import com.valrorio.appviewer.events.OpenLocationEvent;
import com.valrorio.appviewer.events.RestartAppEvent;
import com.valrorio.appviewer.utils.WhitelabelUtils;
import com.valrorio.appviewer.utils.glide.CropCircleTransformation;
import com.valrorio.appviewer.utils.views.Dialogs;
import com.valrorio.appviewer.utils.views.RippleView;
import com.valrorio.meridian.internal.analytics.MeridianAnalytics;
import com.bumptech.glide.Glide;

public class StartupShowLocationsActivity extends BaseActivity {

    RecyclerView locationsList;
    LocationsAdapter adapter;

    ImageView sslLogoImageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_startup_show_locations);

        sslLogoImageView = (ImageView)findViewById(R.id.ssl_logo);
        if (MeridianApplication.getAppType() == MeridianApplication.AppType.MULTIPLE_LOCATION) {
            // Looks up the drawable named "organization" at run time; getIdentifier returns 0 when
            // it does not exist, and the layout's own image is kept.
            int logoId = getResources().getIdentifier("organization", "drawable", getPackageName());
            if (logoId != 0) {
                sslLogoImageView.setImageDrawable(getResources().getDrawable(logoId));
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs after onCreate has set the content view, so the list view can be found here.
        locationsList = (RecyclerView)findViewById(R.id.ssl_list);
        locationsList.setHasFixedSize(true);
        locationsList.setLayoutManager(new LinearLayoutManager(this));
        adapter = new LocationsAdapter();
        locationsList.setAdapter(adapter);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (!WhitelabelUtils.isConnected(this)) {
            // Offline at any start means the list can no longer be relied on, so the app is asked
            // to restart instead.
            RestartAppEvent.restart().post();
        }
    }

    @Override
    protected void onResume() {
        MeridianAnalytics.screen("organization");
        super.onResume();
    }

    /**
     * Reads MeridianApplication.getAllLocations on every bind and count instead of holding its own
     * data, so rows and positions follow that list.
     */
    public class LocationsAdapter extends RecyclerView.Adapter<LocationsAdapter.ViewHolder> {
        @Override
        public LocationsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ViewHolder(getLayoutInflater().inflate(R.layout.activity_startup_show_locations_item, parent, false));
        }

        @Override
        public void onBindViewHolder(final LocationsAdapter.ViewHolder holder, int position) {
            final App app = MeridianApplication.getAllLocations().get(position);
            ((GradientDrawable) holder.image.getBackground()).setColor(app.getAppTheme().getPrimaryColor());
            // Loads with the application context, so the image request is not tied to this
            // activity's lifecycle.
            Glide.with(holder.image.getContext().getApplicationContext())
                    .load(app.getAppTheme().getLogoUrl())
                    .bitmapTransform(new CropCircleTransformation(Glide.get(holder.image.getContext()).getBitmapPool()))
                    .fitCenter()
                    .into(holder.image);
            holder.name.setText(app.getAppInfo().getName());

            holder.rv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final ProgressDialog loadingDialog = Dialogs.loadingDialog(StartupShowLocationsActivity.this, getString(R.string.loading_location));
                    loadingDialog.show();

                    OpenLocationEvent.Listener l = new OpenLocationEvent.Listener() {
                        @Override
                        public void onSuccess() {
                            // Checking isShowing makes dismissal happen once, and on failure the
                            // error appears only if the loading dialog was still open.
                            if (loadingDialog.isShowing()) {
                                loadingDialog.dismiss();
                            }
                        }

                        @Override
                        public void onFailure() {
                            if (loadingDialog.isShowing()) {
                                loadingDialog.dismiss();
                                Dialogs.message(holder.rv.getContext(), getString(R.string.wl_error), getString(R.string.loading_location_error)).show();
                            }
                        }
                    };
                    // Passes the launch link on, so the chosen app opens that page.
                    if (getIntent() != null && getIntent().getData() != null) {
                        OpenLocationEvent.forAppKey(app.getAppInfo().getAppKey(), l).openPage(getIntent().getData()).post();
                    } else {
                        OpenLocationEvent.forAppKey(app.getAppInfo().getAppKey(), l).post();
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return MeridianApplication.getAllLocations().size();
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            RippleView rv;
            ImageView image;
            TextView name;

            ViewHolder(View v) {
                super(v);
                // The item layout's root view must be a RippleView, since the cast and click
                // handling depend on it.
                rv = (RippleView)v;
                image = (ImageView) v.findViewById(R.id.ssl_location_icon);
                name = (TextView) v.findViewById(R.id.ssl_location_name);
            }
        }
    }

}
